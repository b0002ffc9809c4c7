/*
 * Shows a non-cancelable progress dialog with an embedded WebView, loads a URL into it, and runs a
 * background watchdog that reports failure unless the page hands off to a store link in time. A
 * single static instance is shared, and getInstance replaces its context on every call. That
 * context is cast to MainFragmentActivity. ProgressChromeClient clears waiting ten seconds after
 * the load reaches near completion. The watchdog then stops loading, dismisses the dialog, shows a
 * toast and, unless cancel was called, navigates back. A store-link redirect opens externally and
 * sets connecting to false, which ends the watchdog loop.
 */
package free.data.mobile.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import free.data.mobile.MainFragmentActivity;
import free.data.mobile.R;

public class AppState {
    public static AppState instance;
    ConnectionWatchdogTask watchdog;
    private Context context;
    private Dialog dialog;
    private WebView webView;
    /**
     * Volatile because the watchdog thread reads these flags while UI-thread callbacks write them.
     * connecting keeps the watchdog loop alive, waiting stays true until the delayed reset runs,
     * and cancelled suppresses the back navigation.
     */
    private volatile boolean connecting, waiting, cancelled;
    private Handler handler;
    private Runnable resetRunnable;

    private AppState() {


    }

    /**
     * Creates the instance on first call. Every call replaces the context, so toasts, casts and
     * the watchdog use the latest caller's context.
     */
    public static AppState getInstance(Context context) {
        if (instance == null) {
            instance = new AppState();
        }

        instance.context = context;
        return instance;
    }

    public AppState loadUrl(String url) {
        // The dialog and WebView are built once, with the context current at that moment, and are
        // reused by every later load.
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_progress_dialog);
            dialog.setCancelable(false);

            TextView text = (TextView) dialog.findViewById(R.id.message);
            text.setText(context.getString(R.string.please_wait) + "...");
            ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progress);
            progress.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

            webView = (WebView) dialog.findViewById(R.id.webview);
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }

        // The dialog stands in for the activity's own progress indicator, so that indicator is
        // hidden here.
        if (context != null) {
            ((MainFragmentActivity) context).hideProgress();
        }

        // Both clients are replaced on every load, so each load's callbacks drive this instance's
        // timers and flags.
        webView.setWebViewClient(new LoadErrorClient());
        webView.getSettings().setJavaScriptEnabled(true);

        ProgressChromeClient chromeClient = new ProgressChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(url);

        // Clearing the reference makes startWatchdog always launch a new task. Any earlier task
        // reads the same shared flags.
        watchdog = null;
        startWatchdog();

        // cancelled is reset on every load, so a cancel issued before loadUrl does not carry into
        // the new load.
        cancelled = false;
        return instance;
    }

    /**
     * Only sets a flag, which is read when the watchdog fires. The failure toast still appears,
     * but back navigation is skipped.
     */
    public AppState cancel() {
        cancelled = true;
        return instance;
    }

    /**
     * With force set, only the pending reset is removed and waiting stays as it is. Without force,
     * the pending reset is replaced by a new one that clears waiting after the delay. The handler
     * is created on first call and bound to the looper of the calling thread.
     */
    private void scheduleTimeout(boolean force) {
        if (handler == null) {
            handler = new Handler();
        }

        if (force) {
            try {
                handler.removeCallbacks(resetRunnable);
            } catch (Exception e) {
            }
        } else {
            try {
                handler.removeCallbacks(resetRunnable);
            } catch (Exception e) {
            }

            resetRunnable = new Runnable() {
                @Override
                public void run() {
                    waiting = false;
                }
            };
            // 10 * 1000 ms is ten seconds, measured from the latest call with force unset.
            handler.postDelayed(resetRunnable, 10 * 1000);
        }
    }

    private void startWatchdog() {
        // Both flags are raised before the task starts, so its loop neither exits nor fires at
        // once.
        connecting = true;
        waiting = true;

        if (watchdog == null) {
            watchdog = new ConnectionWatchdogTask();
            // Runs on the shared thread pool rather than AsyncTask's default serial executor, so
            // this long-lived loop does not hold up tasks queued there.
            watchdog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    class ConnectionWatchdogTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return runWatchdog(params);
        }

        /**
         * Spins without sleeping while a context is set. Once waiting is false, it sets connecting
         * to false and posts the failure handling to the UI thread, and the check below then ends
         * the loop. If a store redirect has already set connecting to false, the loop ends with no
         * toast.
         */
        protected Void runWatchdog(Void... voids) {
            while (context != null) {
                if (!waiting) {
                    connecting = false;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.stopLoading();

                            dismissDialog();
                            Toast.makeText(context, "Unable to connect server please try again.", Toast.LENGTH_LONG).show();
                            // After cancel the user stays on the current screen. Otherwise the
                            // activity goes back.
                            if (!cancelled) {
                                ((MainFragmentActivity) context).onBackPressed();
                            }
                        }
                    });
                }

                if (!connecting) {
                    break;
                }
            }

            return null;
        }
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress of 99 or 100 counts as loaded. Each such report restarts the ten-second
            // timer, so the countdown runs from the last one.
            if (newProgress > 98) {
                scheduleTimeout(false);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    public class LoadErrorClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only dismisses the dialog and shows a toast. connecting is left unchanged, so the
            // watchdog keeps running until waiting clears.
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissDialog();
            if (context != null) {
                Toast.makeText(context, "Cannot get server response.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (context != null) {
                if (url.contains("market://") || url.contains("://play.google.com")) {
                    try {
                        scheduleTimeout(true);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                        dismissDialog();
                        connecting = false;
                    } catch (Exception e) {
                        dismissDialog();
                        connecting = false;
                        Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    scheduleTimeout(true);
                    view.loadUrl(url);
                }
            }

            return true;
        }
    }
}
