/*
 * Generic host activity that shows a single fragment whose class name is passed in the launching
 * Intent under FRAGMENT_CLASS. initControl creates that fragment by reflection and adds it to
 * R.id.fragmentContainer, and finish removes it before handing over to BaseActivity.finish.
 */
package com.zenmebex.common.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

import com.zenmebex.common.R;

public class FragmentActivity extends BaseActivity {
    public static final String FRAGMENT_CLASS = "fragment_clazz";
    public static final String PKG_PATH = "pkg_path";

    @Override
    public int getLayoutId() {
        return R.layout.fragment_activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initControl() {
        Intent intent = getIntent();
        String fragmentName = intent.getStringExtra(FRAGMENT_CLASS);
        // A missing class name, an unknown class, or one with no accessible no-argument
        // constructor all end in IllegalArgumentException, which aborts onCreate.
        if (fragmentName == null) {
            throw new IllegalArgumentException();
        }
        try {
            Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) Class.forName(fragmentName);
            FragmentManager fragmentManager = getFragmentManager();

            // After recreation the FragmentManager has already restored the fragment, so a new one
            // is added only when the container is empty.
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
            if (fragment == null) {
                fragment = fragmentClass.newInstance();
                fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
            }
        } catch (ClassNotFoundException | java.lang.InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void finish() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        // The container may be empty if initControl failed, so removal happens only when a
        // fragment is present.
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        super.finish();
    }
}
