/*
 * Feeds a ViewPager its pages straight from a shared list of views. Each page's title comes from
 * the history_pages string array at the same position.
 */
package com.jalnolia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

import java.util.List;

/**
 * The pages of a history screen: the list, then the chart. Keeps the caller's list, which the
 * screen refills before it calls refresh().
 */
public class MyPageAdapter extends PagerAdapter {

	private final List<View> pages;

	public MyPageAdapter(List<View> pages) {
		this.pages = pages;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// A view can have only one parent, so a page still attached elsewhere is detached before
		// it is added.
		if (page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page after refresh(), so a refilled
		// list shows up.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The array needs an entry for each page position.
		return BaseApplication.appResources.getStringArray(R.array.history_pages)[position];
	}
}
