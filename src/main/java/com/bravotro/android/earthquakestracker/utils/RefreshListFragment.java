package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list fragment that has a swipe-to-refresh layout at its root.
 */
public class RefreshListFragment extends ListFragment {

	private SwipeRefreshLayout refreshLayout;

	private static boolean canScrollUp(ListView listView) {

		return android.support.v4.view.ViewCompat.canScrollVertically(listView, -1);
	}

	/**
	 * Sets the color scheme of the underlying refresh layout.
	 */
	protected void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
		// refreshLayout exists only after onCreateView. Until then these setters do nothing and
		// isRefreshing returns false.
		if (refreshLayout != null) {
			refreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
		}
	}

	/**
	 * Sets a listener for refresh requests.
	 */
	protected void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(listener);
		}
	}

	/**
	 * Starts or stops the refreshing animation.
	 * 
	 * @param refreshing Indicates if the animation should run.
	 */
	public void setRefreshing(boolean refreshing) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(refreshing);
		}
	}

	public boolean isRefreshing() {
		if (refreshLayout != null) {
			return refreshLayout.isRefreshing();
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(
				com.bravotro.android.earthquakestracker.R.layout.list_fragment, container, false);
		// The inflated list becomes the child of a ScrollAwareRefreshLayout, which is returned as
		// the fragment's root view. The -1, -1 arguments are MATCH_PARENT width and height.
		refreshLayout = new ScrollAwareRefreshLayout(v.getContext());
		refreshLayout.addView(v, -1, -1);
		refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return refreshLayout;
	}

	/**
	 * A refresh layout that only allows a refresh when the ListView
	 * is scrolled to the top.
	 */
	private class ScrollAwareRefreshLayout extends SwipeRefreshLayout {

		public ScrollAwareRefreshLayout(Context context) {
			super(context);
		}

		@Override
		public boolean canChildScrollUp() {
			boolean ret = false;
			// Returns true only when the list is visible and canScrollUp reports true. It returns
			// false if the layout is not yet set or the list lookup throws.
			try {
				if (RefreshListFragment.this.refreshLayout == null) {
					return false;
				}
				ListView lv = RefreshListFragment.this.getListView();
				if (lv.getVisibility() == View.VISIBLE && canScrollUp(lv)) {
					ret = true;
				}
			} catch (IllegalStateException e) {
				// the list view may not be available yet
			}

			return ret;
		}
	}

}
