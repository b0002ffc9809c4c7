/*
 * Shows the support page in a WebView built in code and keeps every link inside it by loading the
 * URL itself and returning true from shouldOverrideUrlLoading. The activity's progress indicator
 * is shown at creation and then driven by load progress. While resumed, the fragment sets two
 * static flags on MainFragmentActivity; onPause clears them and hides the progress. goBack lets
 * the caller step back through the WebView history first.
 */
package free.data.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.PreferenceStore;

public class WebViewFragment2 extends BaseFragment {

	WebView	webView;
	PreferenceStore prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		webView = new WebView(getActivity());
		prefs = new PreferenceStore(getActivity());
		webView.loadUrl(PreferenceStore.getSupportUrl());
		webView.setWebViewClient(new WebViewClient(){
			  @Override
			  public boolean shouldOverrideUrlLoading(WebView view, String url)
			  {
				 view.loadUrl(url);

				 return true;
			  }
			});
		ProgressChromeClient wcc = new ProgressChromeClient();
		webView.setWebChromeClient(wcc);
		((MainFragmentActivity)getActivity()).showProgress();

		return webView;

	}
	/**
	 * Returns true when it moved back a page in the WebView history and false when there was none,
	 * so the caller can handle the back press itself.
	 */
	public boolean goBack()
	{

			if (webView.canGoBack()) {
			       webView.goBack();
			       return true;
			   }
			return false;

	}
	@Override
	public void onResume()
	{
		super.onResume();
		MainFragmentActivity.typedBackStack = true;
		MainFragmentActivity.supportPageOpen = true;

	}
	@Override
	public void onPause()
	{
		super.onPause();
		MainFragmentActivity.typedBackStack = false;
		MainFragmentActivity.supportPageOpen = false;
		cleanup();
	}

	@Override
	public void cleanup() {
        try {
            ((MainFragmentActivity)getActivity()).hideProgress();
        } catch (Exception e){}

	}

	// Shows the progress indicator while the page loads and hides it once loading is nearly done
	public class ProgressChromeClient extends WebChromeClient {

	    @Override
	    public void onProgressChanged(WebView view, int newProgress) {

	        if(getActivity() == null)
	        {
	            super.onProgressChanged(view, newProgress);
	            return;
	        }
	        // Below 98 the indicator is shown and above 98 it is hidden; exactly 98 leaves it
	        // unchanged.
	        if(newProgress < 98)
	        	((MainFragmentActivity)getActivity()).showProgress();
	        else if (newProgress > 98){
	            ((MainFragmentActivity)getActivity()).hideProgress();
	        }

	        super.onProgressChanged(view, newProgress);
	    }
	}
}
