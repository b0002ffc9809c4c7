/*
 * Maps a numeric type, set beforehand with setType, to a new fragment for MainFragmentActivity to
 * show. One eager instance holds url and type for every caller, so both must be set before
 * createPage. Several types give the same fragment with different starting options. Type 0 and
 * unlisted values such as 6 give null.
 */
package free.data.mobile.utils;

import android.net.Uri;

import free.data.mobile.FrontPageFragment;
import free.data.mobile.HelpFragment;
import free.data.mobile.HistoryFragment;
import free.data.mobile.MainFragmentActivity;
import free.data.mobile.ProfileFragment;
import free.data.mobile.ReportFragment;
import free.data.mobile.RetentionHistoryFragment;
import free.data.mobile.TaskListFragment;

public class DeepLinkNavigator {
    private static DeepLinkNavigator INSTANCE;

    static {
        INSTANCE = new DeepLinkNavigator();
    }
	/**
	 * Read only by type 13, which takes the task type from its path.
	 */
	public String url = "";
	private int type = 0;

	private DeepLinkNavigator () {}

	public static DeepLinkNavigator getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns null for the default type 0 and for unlisted values, so callers must handle null.
	 */
	public BaseFragment createPage(MainFragmentActivity activity) {
		BaseFragment fragment = null;
		switch (type) {
			case 1:
				fragment = new FrontPageFragment();
				break;
			case 2:
				fragment = new FrontPageFragment();
				break;
			case 3:
				fragment = new FrontPageFragment();
				FrontPageFragment front = (FrontPageFragment) fragment;
				// Front-page starting tabs are 2 for type 3, 3 for type 14 and 1 for type 16.
				// Types 1 and 2 keep the fragment's default.
				front.initialTab = 2;
				break;
			case 4:
				fragment = new ProfileFragment();
				break;
			case 5:
				fragment = new HistoryFragment();
				break;
			case 7:
				fragment = new HelpFragment();
				break;
			case 8:
				fragment = new HelpFragment();
				break;
			case 9:
				fragment = new HelpFragment();
				break;
			case 10:
				fragment  = new RetentionHistoryFragment();
				break;
			case 11:
				fragment  = new RetentionHistoryFragment();
				((RetentionHistoryFragment)fragment).showCompletedOnResume = true;
				break;
			case 12:
				fragment = new HistoryFragment();
				break;
			case 13:
				// the last path segment of the url selects the task type
				String temp = Uri.parse(url).getPath();		// without a query or fragment
				// For example, the path "/tasks/5" gives "5", so the pending type becomes 5, and
				// "/tasks/" gives "" and so -1. A non-numeric segment makes parseInt throw. The
				// static field is set before the fragment is created.
				temp = temp.substring(temp.lastIndexOf("/") + 1);
				TaskListFragment.pendingTaskType = Integer.parseInt(temp.equals("") ? "-1" : temp);

				fragment = new TaskListFragment();
				break;
			case 14:
				fragment = new FrontPageFragment();
				FrontPageFragment fFrontPageFragment = (FrontPageFragment) fragment;
				fFrontPageFragment.initialTab = 3;
				break;
			case 15:
				fragment = new ReportFragment();
				break;
			case 16:
				fragment = new FrontPageFragment();
				FrontPageFragment frontPageFragment = (FrontPageFragment) fragment;
				frontPageFragment.initialTab = 1;
				break;
			case 17:
				fragment = new ProfileFragment();
				break;
		}

		return fragment;
	}

	public void setType(int mType) {
		type = mType;
	}
}
