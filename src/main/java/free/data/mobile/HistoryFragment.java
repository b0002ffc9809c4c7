/*
 * Hosts a three-page ViewPager of history lists and binds it to a tab strip that belongs to the
 * hosting activity's layout. On creation it hides the activity's ads, refreshes balances and
 * builds the pager, whose adapter turns each title index into a PayHistoryFragment. The fragment
 * also listens to its own pager and logs page selections only when the pager last reported being
 * idle.
 */
package free.data.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment implements android.support.v4.view.ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private MainFragmentActivity activity;
	/**
	 * -1 matches no ViewPager state, so onPageSelected logs nothing until the pager has reported a
	 * scroll state.
	 */
	int scrollState = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.history_fragment, null);
		activity = ((MainFragmentActivity) getActivity());
		activity.adManager.hideAll();
		activity.updateBalances();
		setupPager(view);
		return view;
	}

	private void setupPager(View view) {
		this.pager = (ViewPager) view.findViewById(R.id.pager);
		int pageMargin = (int)getResources().getDimension(R.dimen.abc_action_bar_default_padding_material);
		pager.setPageMargin(pageMargin);
		ArrayList<String> titles = new ArrayList<String>();
		titles.add("EARNINGS");
		titles.add("RECHARGES");
		titles.add("EARNED DATA");
		// The child fragment manager is used because the pages are nested inside this fragment;
		// the titles list fixes the page count at three and supplies each tab label.
		HistoryPagerAdapter adapter = new HistoryPagerAdapter(getChildFragmentManager(), titles);
		this.pager.setAdapter(adapter);
		this.pager.addOnPageChangeListener(this);
		// The strip is looked up in the activity's layout, not this fragment's view, and kept on
		// the activity so onResume can make it visible again.
		activity.secondTabStrip = (PagerSlidingTabStrip) getActivity().findViewById(R.id.historyTabs);
		activity.secondTabStrip.setViewPager(pager);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if(scrollState == ViewPager.SCROLL_STATE_IDLE)
			switch(position){
			case 0: LogUtils.logInfo("HistoryFrag 0");break;
			case 1: LogUtils.logInfo("HistoryFrag 1");break;
			case 2: LogUtils.logInfo("HistoryFrag 2");break;
			default:break;		
			
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
	}

	class HistoryPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<String> titles;

		public HistoryPagerAdapter(FragmentManager fm, ArrayList<String> tabs) {
			super(fm);
			titles = tabs;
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
			// Positions 0 to 2 each give a new PayHistoryFragment whose "position" argument equals
			// the index, which picks its list; any other position returns null, but getCount never
			// exceeds three.
			PayHistoryFragment p = null;

			switch (position) {
			case 0: {
				p = new PayHistoryFragment();
				Bundle b = new Bundle();
				b.putInt("position", 0);
				p.setArguments(b);
				break;
			}
			case 1: {
				p = new PayHistoryFragment();
				Bundle b = new Bundle();
				b.putInt("position", 1);
				p.setArguments(b);
				break;
			}
			case 2: {
				p = new PayHistoryFragment();
				Bundle b = new Bundle();
				b.putInt("position", 2);
				p.setArguments(b);
				break;
			}
			}
			return p;
		}

	}
	@Override
	public void onResume()
	{
		super.onResume();
		((MainFragmentActivity)getActivity()).hideViews();
		activity.secondTabStrip.setVisibility(View.VISIBLE);

	}

	@Override
	public void cleanup() {
        // Any exception from reaching the activity, such as when the fragment is detached, is
        // ignored.
        try {
            ((MainFragmentActivity)getActivity()).hideProgress();
        } catch (Exception e){}
		
	}

}
