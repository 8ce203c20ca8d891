/*
 * Pager adapter backed by a list of title/fragment entries that are added in display order. Each
 * entry creates its fragment lazily from a class and optional argument Bundle and keeps only a
 * weak reference to it, so a new instance is built whenever the previous one has been collected.
 */
package com.zenmebex.common.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import com.zenmebex.common.fragment.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CommonViewPageAdapter extends FragmentPagerAdapter {
	private List<CommonViewPageAdapterItem> data = new ArrayList<>();

	public CommonViewPageAdapter(FragmentManager fm, Context context) {
		super(fm);
	}

	public void add(String title, Class<? extends Fragment> clazz) {
		add(title, clazz, null);
	}

	public void add(String title, Class<? extends Fragment> clazz, Bundle bundle) {
		add(new CommonViewPageAdapterItem(title, clazz, bundle));
	}

	public void add(String title, BaseFragment fragment) {
		add(new CommonViewPageAdapterItem(title, fragment));
	}

	public void add(CommonViewPageAdapterItem item) {
		data.add(item);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Instantiation failures are swallowed, so getItem returns null for a class that cannot be
		// created with its no-argument constructor.
		try {
			fragment = data.get(position).getFragment();
		} catch (Exception e) {
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Unlike getItem, an out-of-range position here throws from the list.
		return data.get(position).getTitle();
	}

	public class CommonViewPageAdapterItem {
		private String title;
		private Class<? extends Fragment> clazz;
		private Bundle bundle;
		/**
		 * Only a weak reference is held, so the pager's FragmentManager, not this item, keeps the
		 * fragment alive.
		 */
		private WeakReference<Fragment> instance = null;

		public CommonViewPageAdapterItem(String title,
				BaseFragment fragment) {
			this.title = title;
			this.clazz = fragment.getClass();
			// The fragment's own class and arguments are recorded so that an equivalent instance
			// can be rebuilt once the weak reference is cleared.
			this.bundle = fragment.getArguments();
			instance = new WeakReference<>(fragment);
		}

		public CommonViewPageAdapterItem(String title,
				Class<? extends Fragment> clazz, Bundle bundle) {
			this.title = title;
			this.clazz = clazz;
			this.bundle = bundle;
		}

		public String getTitle() {
			return title;
		}

		public Fragment getFragment() throws InstantiationException,
				IllegalAccessException {
			// Builds a new instance when none was created yet or the last one was garbage
			// collected, reapplying the saved Bundle when there is one.
			if (instance == null || instance.get() == null) {
				Fragment fragment = clazz.newInstance();
				if (bundle != null) {
					fragment.setArguments(bundle);
				}
				instance = new WeakReference<Fragment>(fragment);
			}
			return instance.get();
		}
	}

}
