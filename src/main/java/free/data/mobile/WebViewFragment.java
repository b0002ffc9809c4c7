/*
 * Shows a web page for the url and title that a caller sets on the public fields, and handles
 * every navigation itself. UrlWebViewClient loads http links in place, hands market and other
 * non-http links to an ACTION_VIEW intent, and steps back in history on load errors.
 * ProgressChromeClient hides the activity's progress indicator as loading advances. onResume and
 * onPause raise and clear two static flags on MainFragmentActivity for as long as the page is
 * resumed.
 */
package free.data.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.PreferenceStore;

public class WebViewFragment extends BaseFragment {
    WebView webView;
    public String url;
    /**
     * When true, the progress indicator is hidden once loading passes 58 percent instead of
     * waiting for 99.
     */
    public boolean progressOverlay;
    public String title;
    PreferenceStore session;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        session = new PreferenceStore(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_webview,null);
        webView = (WebView) v.findViewById(R.id.webview);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        ProgressChromeClient progressChromeClient = new ProgressChromeClient();
        webView.setWebChromeClient(progressChromeClient);
        final MainFragmentActivity mainFragmentActivity = ((MainFragmentActivity) getActivity());
        mainFragmentActivity.adManager.hideAll();
        ((MainFragmentActivity) getActivity()).showProgress();
        // Without a url there is nothing to show, so the fragment backs out.
        if(url!=null)
            webView.loadUrl(url);
        else
            getActivity().onBackPressed();
        return v;
    }

    public class UrlWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (getActivity() != null) {
                // Steps back to the previous history entry if there is one, hides the indicator
                // either way, then reports the failure.
                goBackIfPossible();
                Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (getActivity() != null) {
                // Store links are checked before the http branch, since play.google.com links
                // start with http and would otherwise open inside the view.
                if (url.contains("market://") || url.contains("://play.google.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        // If no app can take the intent, startActivity throws before
                        // onBackPressed. The page then stays open and the error is ignored.
                        startActivity(intent);
                        getActivity().onBackPressed();
                    } catch (Exception e) {}
                } else if (url.startsWith("http")) {
                    ((MainFragmentActivity) getActivity()).showProgress();
                    view.loadUrl(url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        getActivity().onBackPressed();
                    } catch (Exception e) {

                    }
                }
            }
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideViews();
        getActivity().setTitle(title == null ? "" : title);
        // Both flags are static, so they describe whichever WebViewFragment was resumed last;
        // onPause clears them.
        MainFragmentActivity.typedBackStack = true;
        MainFragmentActivity.webViewOpen = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        MainFragmentActivity.typedBackStack = false;
        MainFragmentActivity.webViewOpen = false;
    }

    @Override
    public void cleanup() {
        // Everything sits in the try, so a call after detach, when getActivity() is null and
        // hideProgress throws, still returns quietly.
        try {
            if (webView != null) {
                webView.stopLoading();
            }
            ((MainFragmentActivity) getActivity()).hideProgress();
        } catch (Exception e) {

        }
    }

    public boolean goBackIfPossible() {
        ((MainFragmentActivity) getActivity()).hideProgress();
        boolean didGoBack = false;
        // Returns false when the view has no earlier page, leaving the fragment where it is.
        if (webView.canGoBack()) {
            webView.goBack();
            didGoBack = true;
        }
        return didGoBack;
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // With progressOverlay set, 60 percent already hides the indicator. Without it, the
            // indicator stays until progress reaches 99 or 100.
            if (progressOverlay && newProgress > 58){
                if(getActivity() != null)
                    ((MainFragmentActivity)getActivity()).hideProgress();
            }else if (newProgress > 98) {
                if(getActivity() != null)
                    ((MainFragmentActivity) getActivity()).hideProgress();
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
