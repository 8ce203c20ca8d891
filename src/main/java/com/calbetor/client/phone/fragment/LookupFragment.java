/*
 * Supplies the lookup screen layout to the base fragment and sets up no controls after inflation.
 */
package com.calbetor.client.phone.fragment;

import com.zenmebex.common.fragment.BaseFragment;
import com.calbetor.client.phone.R;

public class LookupFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lookup;
    }

    @Override
    public void initControl() {

    }


}
