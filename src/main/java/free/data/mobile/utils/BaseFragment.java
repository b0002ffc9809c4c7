package free.data.mobile.utils;

import android.support.v4.app.Fragment;

// Every page of the main screen; cleanup() frees what the page holds when it is left.
public class BaseFragment extends Fragment {

	public void cleanup() {
	}
}
