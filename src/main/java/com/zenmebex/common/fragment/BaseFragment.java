package com.zenmebex.common.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/**
 * Fragment基类: inflates getLayoutId(), injects the @ViewInject fields and @Event handlers from
 * that view, then, once the view stands in the activity (initControl may look its views up through
 * getActivity()), calls initControl.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // x.view().inject(this, inflater, container) inflates only a @ContentView layout, which
        // these fragments do not declare, so the views are injected from the inflated root.
        x.view().inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initControl();
    }

    public abstract int getLayoutId();

    public abstract void initControl();
}
