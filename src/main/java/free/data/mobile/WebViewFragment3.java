/*
 * Shows a page inside the main activity's WebView, loading either a preset startUrl or the stored
 * offer URL, depending on flags the caller sets before onCreateView. With useLoadTimer set, a
 * background TimeoutTask polls while timerRunning is true. A Handler runnable clears inGracePeriod
 * 9 seconds after the last time load progress passed 98. Once grace ends, the task stops loading,
 * shows an error toast and presses back. Store links go to an external activity and all other
 * links load in the same view. Back handling walks the WebView history unless the timer is in use.
 */
package free.data.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.PreferenceStore;

public class WebViewFragment3 extends BaseFragment {

	WebView webView;
	PreferenceStore prefs;
	TimeoutTask timeoutTask;
	public boolean urlPreset;
	public boolean useLoadTimer;
	public boolean clearHistoryOnBack;
    /**
     * Written on the UI thread and read by TimeoutTask's background loop, hence volatile.
     */
    private volatile boolean timerRunning;
	public String startUrl;
    private String pageTitle;
	public boolean isCustomPage;
    private Handler handler;
    /**
     * Set true when the timer starts and cleared only by graceRunnable.
     */
    private volatile boolean inGracePeriod;
    private Runnable graceRunnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prefs = new PreferenceStore(getActivity());
		LayoutInflater inf = getActivity().getLayoutInflater();
		View view = inf.inflate(R.layout.fragment_webview, null);
		webView = (WebView) view.findViewById(R.id.webview);

		// The timer is used only for preset URLs. A custom page loads nothing here and leaves
		// loading to other code.
		if(urlPreset) {
			webView.loadUrl(startUrl);
			if(useLoadTimer)
				startTimeoutTask();

		} else {
			if(!isCustomPage)
				webView.loadUrl(prefs.getOfferUrl());
		}

		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		ProgressChromeClient client = new ProgressChromeClient();
		webView.setWebChromeClient(client);

		((MainFragmentActivity) getActivity()).showProgress();
		((MainFragmentActivity)getActivity()).adManager.hideAll();
        if(pageTitle != null)
        getActivity().setTitle(pageTitle);

		return view;
	}

    public void setPageTitle(String title) {
        pageTitle = title;
    }

    /**
     * Each call cancels the pending runnable and posts a new one, so grace ends 9 s after the
     * latest call. Progress passing 98 at 0 s and at 4 s ends grace at 13 s.
     */
    private void resetGraceTimer() {
        if(handler == null) {
            handler = new Handler();
        }
        try {
            handler.removeCallbacks(graceRunnable);
        } catch (Exception e) {

        }
        graceRunnable =new Runnable() {
            @Override
            public void run() {
                inGracePeriod = false;
            }
        };

        handler.postDelayed(graceRunnable, 9 * 1000);
    }

    private void startTimeoutTask() {
        timerRunning    = true;
        inGracePeriod = true;

        // At most one task per fragment instance. Later calls only reset the flags, which the
        // running loop reads.
        if(timeoutTask == null){
            timeoutTask = new TimeoutTask();
            timeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	class TimeoutTask extends AsyncTask<Void , Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Spins without sleeping until the timer is cleared, by grace ending, onPause or a
			// store link, or until the fragment detaches.
			while(timerRunning && getActivity()!= null) {
				if(!inGracePeriod) {
					// Cleared before posting so the UI action is queued only once.
					timerRunning = false;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.stopLoading();
							((MainFragmentActivity)getActivity()).hideProgress();
							Toast.makeText(getActivity(), getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
							((MainFragmentActivity)getActivity()).onBackPressed();
						}
					});
				}
			}

			return null;
		}
	}


	public boolean handleBack() {
        ((MainFragmentActivity)getActivity()).hideProgress();

        // With the load timer on, history is never walked and false tells the caller to handle
        // back itself.
        if (webView.canGoBack() && !useLoadTimer) {
            if (clearHistoryOnBack) {
                WebBackForwardList history = webView.copyBackForwardList();
                // Stepping back by the current index lands on the first entry; an index of 3 gives
                // goBackOrForward(-3).
                int lastEntryInd = -history.getCurrentIndex();
                webView.goBackOrForward(lastEntryInd);
                return true;

            } else {
                webView.goBack();
                return true;
            }
        }

        return false;
    }

	/**
	 * Client for managing progress.
	 *
	 */
	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged (WebView view, int progress){
			// Progress above 98 counts as loaded. With the timer on it restarts the grace
			// countdown instead of hiding the spinner.
			if(progress > 98 && !useLoadTimer){
				if(getActivity() != null) {
                    ((MainFragmentActivity)getActivity()).hideProgress();
                }
			} else if(useLoadTimer && progress > 98) {
                resetGraceTimer();
            }
			super.onProgressChanged(view, progress);
		}
	}

	/**
	 * Client for handling URLs shown in web view
	 *
	 */
	public class WebPageClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(getActivity() != null) {
                handleBack();
			Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			if(getActivity() != null) {
				// Store URLs open outside the WebView; timed and clear-history pages also leave
				// this screen and stop the timer.
				if (urlNewString.contains("market://") || urlNewString.contains("://play.google.com")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urlNewString));
						startActivity(intent);

                        if (useLoadTimer || clearHistoryOnBack) {
                            getActivity().onBackPressed();
                            timerRunning = false;
                        }
					}catch(Exception ignored) {

					}
				} else {
                    ((MainFragmentActivity)getActivity()).showProgress();
                    view.loadUrl(urlNewString);
                }
			}

			// Always true, because every navigation is either handed off or loaded explicitly
			// above.
			return true;
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity)getActivity()).hideViews();
        MainFragmentActivity.typedBackStack = true;
        MainFragmentActivity.webViewVisible =true;
    }

    @Override
    public void onPause() {
        super.onPause();
        MainFragmentActivity.typedBackStack = false;
        MainFragmentActivity.webViewVisible = false;
        // Ends TimeoutTask's loop when the fragment pauses.
        timerRunning        = false;
    }

    @Override
    public void cleanup() {
        // Errors are ignored because the activity may already be gone during cleanup.
        try {
            if(webView != null) {
                webView.stopLoading();
            }

            ((MainFragmentActivity)getActivity()).hideProgress();
        } catch(Exception ignored){
        }
    }
}
