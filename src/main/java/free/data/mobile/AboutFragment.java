package free.data.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// The about page (drawer): the about, privacy policy and terms links the server gives, and the support page.
public class AboutFragment extends BaseFragment implements OnClickListener {

	private PreferenceStore prefs;
	private TextView aboutText, privacyText, termsText, supportText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.about_frag, null);

		prefs = new PreferenceStore(getActivity());

		aboutText = (TextView) v.findViewById(R.id.aboutTV);
		privacyText = (TextView) v.findViewById(R.id.privacyTV);
		termsText = (TextView) v.findViewById(R.id.termsTV);
		supportText = (TextView) v.findViewById(R.id.supportTV);
		aboutText.setOnClickListener(this);
		privacyText.setOnClickListener(this);
		termsText.setOnClickListener(this);
		supportText.setOnClickListener(this);

		loadAbout();

		return v;
	}

	private void loadAbout() {

		((MainFragmentActivity) getActivity()).showProgress();

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userId", prefs.getUserId()));
		nameValuePairs.add(new BasicNameValuePair("token", prefs.getAccessToken()));
		nameValuePairs.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));

		new ApiClient().post(getActivity(), prefs.getBaseUrl() + prefs.getAboutPageUrl(), nameValuePairs, new ResponseHandler() {
			@Override
			public void onResponse(String response) {

				if (getActivity() == null) {
					return;
				}
				((MainFragmentActivity) getActivity()).hideProgress();

				if (response == null) {
					AlertUtils.showNoInternet(getActivity());
					return;
				}
				ResponseParser parser = new ResponseParser();
				parser.parseAbout(response, getActivity());
				if (parser.status.equals("1")) {
					aboutText.setVisibility(View.VISIBLE);
					privacyText.setVisibility(View.VISIBLE);
					termsText.setVisibility(View.VISIBLE);
				} else if (parser.status.equals("2")) {
					AlertUtils.showSessionExpired(getActivity());
				} else {
					AlertUtils.showMessage(getActivity(), prefs.getMessage(), false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aboutTV:
			openLink(prefs.getAboutUrl(), aboutText);
			break;
		case R.id.privacyTV:
			openLink(prefs.getPpUrl(), privacyText);
			break;
		case R.id.termsTV:
			openLink(prefs.getTcUrl(), termsText);
			break;
		case R.id.supportTV:
			((MainFragmentActivity) getActivity()).showFragment(new WebViewFragment2(), true);
			break;
		}
	}

	private void openLink(String url, TextView row) {
		WebViewFragment webViewFragment = new WebViewFragment();
		webViewFragment.url = url;
		webViewFragment.title = row.getText().toString();
		((MainFragmentActivity) getActivity()).showFragment(webViewFragment, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).hideViews();
		getActivity().setTitle(getString(R.string.menu_about));
	}

	@Override
	public void cleanup() {
		try {
			((MainFragmentActivity) getActivity()).hideProgress();
		} catch (Exception e) {

		}
	}
}
