/*
 * Builds the main tabbed pager from a JSON tab list in PreferenceStore. onCreateView keeps the
 * tabs whose numeric id is at most maxTabId, storing their names as titles and their places in the
 * stored array in tabIndexes. The adapter's getItem reads the array again and picks a page
 * fragment by id. If the list cannot be read, two named fallback tabs are used and getItem picks
 * by position. The pager lives in a static field that onDestroyView clears only while it still
 * belongs to this instance's view.
 */
package free.data.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.PreferenceStore;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tabbed fragment hosting the deal pages
 */
public class FrontPageFragment extends BaseFragment {
	/**
	 * Tabs with a larger id are dropped. The same number is the offscreen page limit, keeping up
	 * to six pages on each side of the current one alive.
	 */
	private int maxTabId = 6;
	public static ViewPager pager;		// list holding fragments
	public FrontPagerAdapter pagerAdapter;
	public ArrayList<String> tabNames;		// names for all tabs
	private ArrayList<Integer> tabIndexes;		// for each name, its tab's place in the tabs array
	public TaskListFragment newTabFragment;
	public int initialTab;

	private PreferenceStore prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.front_page, null);
		prefs = new PreferenceStore(getActivity());

		pager = (ViewPager) view.findViewById(R.id.pager);

		tabNames = new ArrayList<>();
		tabIndexes = new ArrayList<>();

		try {
			JSONArray tabsArray = new JSONArray(prefs.getTabsArray());
			for(int i = 0; i < tabsArray.length(); i++) {
				JSONObject curTab = tabsArray.getJSONObject(i);

				// For ids "1", "2" and "7" at places 0, 1 and 2, the first two names are kept and
				// tabIndexes becomes [0, 1]. A non-numeric id throws and also leads to the
				// fallback.
				if(Integer.parseInt(curTab.getString("id")) <= maxTabId) {
					tabNames.add(curTab.optString("name"));
					tabIndexes.add(i);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			tabNames.add("NEW");
			tabNames.add("IN PROGRESS");
		}

		pagerAdapter = new FrontPagerAdapter(getChildFragmentManager(), tabNames);
		pager.setAdapter(pagerAdapter);
		pager.setOffscreenPageLimit(maxTabId);

		// set space between two pages
		final int tabMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(tabMargin);

		pager.post(new Runnable() {		// once the pager has built its pages: the tab shown loads as it becomes visible
			@Override
			public void run() {
				// ViewPager clamps an index past the last page to the last page, so a too-large
				// initialTab shows the final tab.
				pager.setCurrentItem(pagerAdapter.getCount() >= initialTab ? initialTab : pagerAdapter.getCount(), false);
			}
		});
		pager.setOffscreenPageLimit(maxTabId);
		((MainFragmentActivity) getActivity()).tabStrip.setViewPager(pager);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).showMainViews(true, true);

		if(newTabFragment != null) {
			newTabFragment.otherOffersTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter for view pager in this fragment
	 */
	public class FrontPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<String> titles;

		public FrontPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
			super(fm);
			this.titles = titles;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Fragment getItem(int position) {
			try {
				JSONArray tabsArray = new JSONArray(prefs.getTabsArray());
				JSONObject tabObject = tabsArray.getJSONObject(tabIndexes.get(position));
				String tabId = tabObject.getString("id");

				switch(tabId) {
					case "1": {		// NEW tab
						// Kept so DealsFragment3 and onResume can hide its other-offers text.
						newTabFragment = new TaskListFragment();
						return newTabFragment;
					}
					case "2": {
						return new DealsFragment4();
					}
					case "3": {
						return new DealsFragment2();
					}
					case "4": {
						return new DealsFragment5();
					}
					case "5": {
						return new DealsFragment2();
					}
					case "6": {
						return new DealsFragment3();
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();

				// Reached only when the stored array fails to parse here; positions 0 and 1 match
				// the two fallback names.
				switch(position) {
					case 0: {		// NEW tab
						newTabFragment = new TaskListFragment();
						return newTabFragment;
					}
					case 1: {		// IN PROGRESS tab
						return new DealsFragment4();
					}
				}
			}

			return null;
		}
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void onDestroyView() {
		if(pager == getView().findViewById(R.id.pager)) {
			pager = null;		// keeps no view of a page that is gone
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		try {
			// Clears the support Fragment's private child-manager field by reflection before the
			// normal detach; if the field is absent, the exception is only printed and detaching
			// goes on.
			Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			field.set(this, null);
		} catch(NoSuchFieldException e) {
			e.printStackTrace();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
		}
		super.onDetach();
	}
}
