/*
 * Lists social sharing tasks loaded from the server and lets the user complete each one by signing
 * in to Facebook, Twitter or Google Plus, posting, and then claiming the reward. onResume calls
 * loadTasks, which refills the static list behind SocialAdapter. Each row's button branches on the
 * static loginType to one of four paths: a Facebook share dialog, a Twitter login followed by the
 * tweet composer, a Google Plus image share, or a direct claim. Results return through SDK
 * callbacks or through onActivityResult by request code (141 tweet, 5533 Google sign-in
 * resolution, 5534 Google Plus post), and a successful post ends in submitTask. The Google client
 * is built in onCreateView so it exists before onStart connects it; sign_in_progress and
 * sign_in_required carry the sign-in state across the asynchronous connect, resolve and share
 * steps.
 */
package free.data.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.AppItem;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The fragment is its own Google API connection and failure listener, and also the callback for
 * the visible-people load that onConnected starts.
 */
public class SocialFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {

    /**
     * Preference wrapper that supplies the user id, tokens, server URLs and currency code. It is
     * created in onCreateView and replaced by a new instance on every getView call.
     */
    PreferenceStore session;
    /**
     * Facebook share dialog. It exists only after initFacebookShare ran, so shareLink (loginType
     * 1) needs socialType to have been "facebook" when the view was created; otherwise the call
     * throws, and the select handler catches and logs that.
     */
    private ShareDialog shareDialog;
    /**
     * Receives the activity results that onActivityResult forwards and routes them to the Facebook
     * share and login callbacks. It stays null unless socialType was "facebook" at view creation.
     */
    private CallbackManager callbackManager;
    /**
     * Twitter login button of the row most recently used for a Twitter share, kept so
     * onActivityResult can pass every result on to it.
     */
    private TwitterLoginButton twitterButton;

    private ListView listView;

    /**
     * Wraps PreferenceStore.socialApps directly, so changes to that static list appear after
     * notifyDataSetChanged.
     */
    private SocialAdapter adapter;
    /**
     * Centered message shown over the list when the loaded task list is empty, and hidden
     * otherwise.
     */
    private TextView emptyView;

    /**
     * Title and image URL of the task being shared to Google Plus. They are static so that the
     * background thread running shareImage reads the values stored by the row click handlers.
     */
    private static String shareTitle;
    private static String shareImageUrl;


    /**
     * Network key sent with every request; this class reads it but never assigns it. A null or
     * empty value makes onResume leave the screen, and "facebook" enables Facebook sharing in
     * onCreateView.
     */
    public static String socialType;
    /**
     * Picks the share flow for each row: 1 Facebook link share, 2 Twitter, 3 Google Plus image
     * share, 4 immediate claim. It also decides which login button a row shows. This class reads
     * it but never assigns it.
     */
    public static int loginType;

    /**
     * Id of the task chosen last, as a string, which submitTask sends. Each select click sets it
     * before any share flow starts, so later result handlers claim that row's task.
     */
    private String taskId;

    /**
     * Builds the whole view in code: a relative layout holding the task list and an empty-state
     * text. It also restores the sign-in state, creates the Google client and, for the Facebook
     * screen, sets up the share dialog.
     */
    @
    Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout containerLayout = new RelativeLayout(
            getActivity()
        );
        containerLayout.setBackgroundColor(
            getResources().getColor(R.color.light_grey)
        );
        listView = new ListView(getActivity());

        session = new PreferenceStore(getActivity());

        listView.setCacheColorHint(Color.TRANSPARENT);
        // The adapter is bound to the shared static list instead of a copy, which is what lets
        // loadTasks update the rows by refilling that list.
        adapter = new SocialAdapter(
            getActivity(),
            PreferenceStore.socialApps
        );
        listView.setAdapter(adapter);
        listView.setBackgroundColor(
            getResources().getColor(R.color.light_grey)
        );
        listView.setCacheColorHint(Color.TRANSPARENT);
        // A transparent divider whose height is the spacing dimension leaves gaps between rows
        // with no visible line; the same dimension pads the left, top and right, and the bottom
        // gets no padding.
        listView.setDivider(
            getActivity().getResources().getDrawable(
                android.R.color.transparent
            )
        );
        listView.setDividerHeight(
            (int) getResources().getDimension(
                R.dimen.abc_action_bar_icon_vertical_padding_material
            )
        );
        listView.setSelector(
            android.R.color.transparent
        );
        listView.setPadding(
            (int) getResources().getDimension(
                R.dimen.abc_action_bar_icon_vertical_padding_material
            ),
            (int) getResources().getDimension(
                R.dimen.abc_action_bar_icon_vertical_padding_material
            ),
            (int) getResources().getDimension(
                R.dimen.abc_action_bar_icon_vertical_padding_material
            ),
            0
        );

        containerLayout.setLayoutParams(
            new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT
            )
        );
        containerLayout.addView(
            listView,
            new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT
            )
        );


        emptyView = new TextView(getActivity());

        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT
        );
        emptyView.setLayoutParams(
            tableLayoutParams
        );
        // Centered both ways, so the empty-state message sits in the middle of the screen.
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        emptyView.setTextColor(
            getResources().getColor(R.color.app_text_color)
        );
        // Starts hidden; loadTasks shows it only when the list comes back empty.
        emptyView.setVisibility(View.GONE);
        containerLayout.addView(
            emptyView
        );
        // Restores the sign-in state after the fragment is recreated; getInt falls back to 0
        // (idle) when the key is missing.
        if (savedInstanceState != null) {
            sign_in_progress = savedInstanceState.getInt(sign_in_progress_key, 0);
        }

        // Built here because onStart calls connect on it, and the fragment lifecycle runs
        // onCreateView before onStart.
        googleClient = buildGoogleClient();

        // Facebook setup happens only for the Facebook screen. On other screens callbackManager
        // and shareDialog stay null, and the null checks in onActivityResult and getView skip
        // them.
        if (socialType != null && socialType.equals("facebook")) {
            initFacebookShare();
        }

        return containerLayout;
    }


    /**
     * Hides any progress indicator left by a share flow or a pending request when the screen goes
     * to the background.
     */
    @
    Override

    public void onPause() {
        super.onPause();
        ((MainFragmentActivity) getActivity()).hideProgress();
    }


    /**
     * Hides the activity's other views, then either loads the tasks for the current network or
     * leaves the screen.
     */
    @
    Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideViews();

        // With no social type there is nothing to load, so the fragment pops itself when the back
        // stack holds at least one entry; with an empty back stack it stays and shows the existing
        // list.
        if (socialType == null || socialType.equals("")) {
            MainFragmentActivity activity = (MainFragmentActivity) getActivity();
            if (
                activity.getSupportFragmentManager().getBackStackEntryCount() >= 1
            ) {
                activity.popFragment();
            }
        } else {
            // Reloads on every resume, including each return from a share or sign-in activity
            // started here.
            loadTasks();
        }
        // Refreshes right away so that each row's login or share button matches the current login
        // state before the server reply arrives.
        adapter.notifyDataSetChanged();
    }


    /**
     * Requests the task list for socialType and refreshes the rows from the reply. Progress shows
     * now and hides when the reply arrives, provided the fragment is still attached.
     */
    private void loadTasks() {
        ((MainFragmentActivity) getActivity()).showProgress();
        // Empties the shared list in place. The adapter holds this same list object, so the list
        // has to be cleared rather than replaced.
        PreferenceStore.socialApps.removeAll(PreferenceStore.socialApps);

        ArrayList <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userId", session.getUserId()));
        nameValuePairs.add(new BasicNameValuePair("type", socialType));
        nameValuePairs.add(new BasicNameValuePair("token", session.getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

        ApiClient client = new ApiClient();
        client.post(getActivity(), session.getBaseUrl() + session.getSocialListUrl(), nameValuePairs, new ResponseHandler() {
            @
            Override
            public void onResponse(String response) {
                // A null response is treated as having no connection.
                if (response == null) {
                    try {
                        AlertUtils.showNoInternet(
                            getActivity()
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ResponseParser parser = new ResponseParser();
                    // The reply can arrive after the fragment has detached; getActivity is then
                    // null and the reply is dropped.
                    if (getActivity() != null) {
                        parser.parseApps(
                            getActivity(),
                            response
                        );
                        // Status "2" means the session expired. Every other status only refreshes
                        // the list with whatever parseApps left in it.
                        if (parser.status.equals("2")) {
                            AlertUtils.showSessionExpired(
                                getActivity()
                            );
                        } else if (parser.status.equals("1")) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        // This check runs for every status, so an expired session with no parsed
                        // rows also shows the empty message.
                        if (PreferenceStore.socialApps.size() <= 0) {
                            emptyView.setText(getString(R.string.notask_available));
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                }

                if (getActivity() != null)
                    ((MainFragmentActivity) getActivity()).hideProgress();
            }
        });
    }


    /**
     * Sends the signed-in social profile to the server. The arguments are positional: 0 full name,
     * 1 date of birth, 2 email, 3 friend count, 4 gender, 5 location; fewer than six makes the
     * array access throw. Callers pass "" for fields their network lacks, e.g. Facebook passes
     * (name, birthday, email, "", gender, "").
     */
    private void registerSocialUser(
        String... socialUserInfo
    ) {
        ArrayList <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
        nameValuePairs.add(
            new BasicNameValuePair("userId", session.getUserId())
        );
        nameValuePairs.add(
            new BasicNameValuePair("socialType", socialType)
        );
        nameValuePairs.add(
            new BasicNameValuePair("fullName", socialUserInfo[0])
        );
        nameValuePairs.add(
            new BasicNameValuePair("email", socialUserInfo[2])
        );
        nameValuePairs.add(
            new BasicNameValuePair("friendsCount", socialUserInfo[3])
        );
        nameValuePairs.add(
            new BasicNameValuePair("gender", socialUserInfo[4])
        );
        nameValuePairs.add(
            new BasicNameValuePair("location", socialUserInfo[5])
        );
        nameValuePairs.add(
            new BasicNameValuePair("dob", socialUserInfo[1])
        );

        nameValuePairs.add(new BasicNameValuePair("token", session.getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

        ApiClient client = new ApiClient();
        // The reply handler is empty, so the outcome of this request does not change anything on
        // screen.
        client.post(getActivity(), session.getBaseUrl() + session.getSocialUserUrl(), nameValuePairs, new ResponseHandler() {
            @
            Override
            public void onResponse(String response) {

            }
        });
    }


    /**
     * Overrides BaseFragment.cleanup. It hides progress and swallows the exception thrown when the
     * fragment has no activity or the activity is not a MainFragmentActivity.
     */
    @
    Override

    public void cleanup() {
        try {
            ((MainFragmentActivity) getActivity()).hideProgress();
        } catch (Exception e) {}
    }

    /**
     * Facebook login callback. getView attaches it to each row's LoginButton when callbackManager
     * exists; on success it fetches the profile and registers the user.
     */
    private FacebookCallback <LoginResult> facebookCallback = new FacebookCallback <LoginResult> () {
        @
        Override
        public void onSuccess(LoginResult loginResult) {
            handleLogin(loginResult);
        }

        // Builds a Graph "me" request with the new token, asks for the listed fields, and runs it
        // asynchronously; registration happens in the completion callback.
        public void handleLogin(
            LoginResult loginResult
        ) {
            GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @
                    Override
                    public void onCompleted(JSONObject json, GraphResponse response) {
                        if (json == null) {
                            return; // the request failed: nothing to register
                        }
                        // optString returns "" for any field the response lacks, so a missing
                        // email or birthday is sent as an empty value.
                        String name = json.optString("name");
                        String email = json.optString("email");
                        String gender = json.optString("gender");
                        String birthday = json.optString("birthday");
                        // This request yields no friend count or location, so those positions get
                        // "".
                        registerSocialUser(name, birthday, email, "", gender, "");
                    }
                }
            );
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,gender, birthday");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @
        Override
        public void onCancel() {
            Toast.makeText(
                getActivity(),
                "Facebook login cancelled",
                Toast.LENGTH_SHORT
            ).show();
        }

        @
        Override
        public void onError(FacebookException e) {
            Toast.makeText(
                getActivity(),
                "Facebook login failed. Try Again",
                Toast.LENGTH_SHORT
            ).show();
        }

    };


    /**
     * Initializes the Facebook SDK and creates the callback manager that onActivityResult feeds.
     * It then binds the share dialog's outcome to that manager: a completed share claims the
     * reward through submitTask, while a cancel or an error only shows a toast.
     */
    private void initFacebookShare() {
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(
            callbackManager,
            new FacebookCallback <Sharer.Result> () {
                @
                Override
                public void onSuccess(Sharer.Result result) {
                    handleShare(
                        result
                    );
                }

                public void handleShare(
                    Sharer.Result result
                ) {
                    submitTask();
                }

                @
                Override
                public void onCancel() {
                    Toast.makeText(
                        getActivity(),
                        "Facebook sharing cancelled.",
                        Toast.LENGTH_SHORT
                    ).show();
                }

                @
                Override
                public void onError(FacebookException error) {
                    Toast.makeText(
                        getActivity(),
                        "Sharing on Facebook failed. Try Again",
                        Toast.LENGTH_SHORT
                    ).show();
                }

            }
        );


    }

    /**
     * Opens the Facebook share dialog with a fixed app link, title and description. The outcome
     * arrives through the callback registered in initFacebookShare.
     */
    private void shareLink() {
        ShareLinkContent content = new ShareLinkContent.Builder().
        setContentTitle(getString(R.string.app_name)).
        setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=free.data.mobile")).setContentDescription("Earn recharges on the go.").build();
        shareDialog.show(content);
    }


    @
    Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 141 comes from the tweet composer, 5533 from the Google sign-in
        // resolution or error dialog, and 5534 from the Google Plus share intent.
        switch (requestCode) {
            case 141:
                if (resultCode == Activity.RESULT_OK) {
                    // The tweet composer reported success, so the task is claimed.
                    submitTask();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.sharing_failed), Toast.LENGTH_LONG).show();
                }

                break;
            case 5533:
                if (resultCode == Activity.RESULT_OK) {
                    // A resolved sign-in moves to state 1. If a share was waiting on it, the share
                    // now starts on a background thread, because shareImage downloads over the
                    // network.
                    sign_in_progress = 1;
                    if (sign_in_required) {
                        sign_in_required = false;
                        Thread t = new Thread(new Runnable() {
                            @
                            Override
                            public void run() {
                                shareImage();
                            }
                        });
                        t.start();
                    }
                } else {
                    // A cancelled or failed resolution returns to idle, so the next
                    // onConnectionFailed only stores its result and does not launch another
                    // resolution.
                    sign_in_progress = 0;
                }
                // Reconnect unless a connection attempt is already running
                if (!googleClient.isConnecting()) {
                    // Setting the flag again makes onConnected register the user once the new
                    // connection succeeds. Trace: a sign-in tap sets the flag, the resolution
                    // returns OK, the flag is cleared and the share thread starts, then the flag
                    // is set again and connect runs, and onConnected registers the user and clears
                    // the flag.
                    sign_in_required = true;
                    googleClient.connect();
                }
                break;
            case 5534:
                if (resultCode == Activity.RESULT_OK) {
                    // The Google Plus post succeeded, so the reward is claimed; any other result
                    // shows a not-posted message.
                    submitTask();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_not_posted), Toast.LENGTH_LONG).show();
                }
                break;
        }
        // Every result, whatever its request code, is also passed to the stored Twitter button and
        // to the Facebook callback manager.
        if (twitterButton != null) {
            twitterButton.onActivityResult(
                requestCode,
                resultCode,
                data
            );
        }


        if (callbackManager != null) {
            callbackManager.onActivityResult(
                requestCode,
                resultCode,
                data
            );
        }
    }

    /**
     * Claims the reward for taskId on the server. Status "2" means the session expired, "0" shows
     * a plain message, and any other status shows either a plain message or, when the reply has a
     * link, a dialog offering to share it. Progress hides after every reply, parse failures
     * included, because the hide comes after the try block.
     */
    public void submitTask() {

        ((MainFragmentActivity) getActivity()).showProgress();
        ArrayList <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
        nameValuePairs.add(
            new BasicNameValuePair("userId", session.getUserId())
        );
        nameValuePairs.add(
            new BasicNameValuePair("socialType", socialType)
        );
        nameValuePairs.add(
            new BasicNameValuePair("id", taskId)
        );
        nameValuePairs.add(new BasicNameValuePair("token", session.getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

        ApiClient client = new ApiClient();
        client.post(getActivity(), session.getBaseUrl() + session.getShareClaimUrl(), nameValuePairs, new ResponseHandler() {
            @
            Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (
                            json.getString("status").equals("2")
                        ) {
                            AlertUtils.showSessionExpired(
                                getActivity()
                            );
                        } else {
                            final String message = json.getString("message");

                            if (
                                json.getString("status").equals("0")
                            ) {
                                // An empty message falls back to the app name, so the alert never
                                // shows blank.
                                String alertMessage = message.equals("") ? getString(R.string.app_name) : message;
                                AlertUtils.showMessage(
                                    getActivity(),
                                    alertMessage,
                                    true
                                );
                            } else {
                                // optString gives "" when "link" is absent, so only a non-empty
                                // link leads to the share dialog. In that case "text" must also be
                                // present, or getString throws and the catch logs it with no
                                // dialog shown.
                                if (!json.optString("link").equals("")) {
                                    final String link = json.getString("link");
                                    final String text = json.getString("text") + "\n" + link;
                                    // With an empty message the dialog shows a default line that
                                    // ends in the link, and the link is appended again below it;
                                    // for example, link L gives "...: L" followed by "L".
                                    String msg = message.equals("") ? "MojoTheApp " + getString(R.string.share_txt) + ": " + link : message;

                                    // The returned list holds the dialog and its OK and Cancel
                                    // buttons at indexes 0, 1 and 2. When it is null, no buttons
                                    // are wired.
                                    ArrayList <Object> objs = AlertUtils.showHtmlDialog(
                                        getActivity(),
                                        msg + "\n" + link
                                    );
                                    if (objs != null) {
                                        final Dialog dialog = (Dialog) objs.get(0);
                                        Button btnOk = (Button) objs.get(1);
                                        Button btnCancel = (Button) objs.get(2);
                                        btnOk.setVisibility(View.VISIBLE);
                                        btnOk.setText(getString(R.string.share_txt));
                                        btnCancel.setVisibility(View.VISIBLE);
                                        btnCancel.setText(getString(R.string.cancel));

                                        btnOk.setOnClickListener(
                                            new View.OnClickListener() {
                                                @
                                                Override
                                                public void onClick(
                                                    View v
                                                ) {
                                                    // A plain-text ACTION_SEND lets any app that accepts
                                                    // text carry the server's text followed by the link.
                                                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                                                    i.setType("text/plain");
                                                    i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "MojoTheApp");
                                                    startActivity(i);
                                                    dialog.dismiss();
                                                }
                                            }
                                        );
                                        btnCancel.setOnClickListener(
                                            new View.OnClickListener() {
                                                @
                                                Override
                                                public void onClick(
                                                    View v
                                                ) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        );
                                    }
                                } else {

                                    AlertUtils.showMessage(
                                        getActivity(),
                                        message,
                                        true
                                    );
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AlertUtils.showNoInternet(
                        getActivity()
                    );
                }

                if (getActivity() != null)
                    ((MainFragmentActivity) getActivity()).hideProgress();
            }
        });
    }


    /**
     * Renders one row per task from the shared list, picks between the share button and the
     * network's login button, and wires every click flow.
     */
    class SocialAdapter extends ArrayAdapter <AppItem> {

        public SocialAdapter(Context context, ArrayList <AppItem> apps) {
            super(context, R.layout.list_row_social_layout, apps);
        }

        /**
         * Holds the row's views so they are looked up once per inflated row and reused when the
         * list recycles convertView.
         */
        private class ViewHolder {
            TextView titleView;
            TextView rewardView;
            TextView selectButton;
            TextView difficultyView;
            TextView detailsView;
            ImageView iconView;
            SignInButton signInButton;
            LoginButton loginButton;
            TwitterLoginButton twitterLoginButton;
        }

        /**
         * Icons are cached in memory and on disk, rotated according to EXIF data, and faded in
         * over 300 ms.
         */
        private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

        /**
         * Binds one row. Because the row views are recycled, every listener and visibility below
         * is set again on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            session = new PreferenceStore(getActivity());
            final AppItem app = getItem(position);
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_social_layout, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.tvApp);
                holder.rewardView = (TextView) convertView.findViewById(R.id.tvreward);
                holder.detailsView = (TextView) convertView.findViewById(R.id.tvDetails);
                holder.selectButton = (TextView) convertView.findViewById(R.id.btSelect);
                holder.iconView = (ImageView) convertView.findViewById(R.id.row_icon);
                holder.difficultyView = (TextView) convertView.findViewById(R.id.tvDifficulty);
                holder.difficultyView.setVisibility(View.GONE);

                holder.signInButton = (SignInButton) convertView.findViewById(R.id.sign_in_button);
                holder.loginButton = (LoginButton) convertView.findViewById(R.id.login_button);
                holder.twitterLoginButton = (TwitterLoginButton) convertView.findViewById(R.id.twitter_login_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hidden both when the row is created and on every bind, so a recycled row never shows
            // it.
            holder.difficultyView.setVisibility(View.GONE);
            holder.titleView.setText(app.appName);
            holder.detailsView.setText(app.appDesc);
            holder.selectButton.setText(getString(R.string.share_txt));
            // When the stored currency code is the app's coin code (compared without regard to
            // case) or empty, the reward shows with a coin icon. Otherwise the code is prefixed
            // and the text parsed as HTML; for example, code INR with reward 10 shows "INR 10".
            if (session.getCurrencyCode().equalsIgnoreCase("mojo") || session.getCurrencyCode().equals("")) {
                holder.rewardView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_coin), null, null, null);
                holder.rewardView.setText(app.reward);
            } else
                holder.rewardView.setText(Html.fromHtml(session.getCurrencyCode() + " " + app.reward));

            try {
                // Rows that need a login show that network's login button in place of the share
                // button: Google Plus when the client is not connected, Facebook when there is no
                // current access token. All other cases hide every login button, so Twitter rows
                // always show the share button and start the Twitter login from it.
                if (loginType == 3 && !googleClient.isConnected()) {
                    holder.signInButton.setVisibility(View.VISIBLE);
                    holder.selectButton.setVisibility(View.GONE);
                } else if (loginType == 1 && AccessToken.getCurrentAccessToken() == null) {
                    holder.loginButton.setVisibility(View.VISIBLE);
                    holder.selectButton.setVisibility(View.GONE);
                } else {
                    holder.signInButton.setVisibility(View.GONE);
                    holder.loginButton.setVisibility(View.GONE);
                    holder.twitterLoginButton.setVisibility(View.GONE);
                    holder.selectButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @
                    Override
                    public void onClick(
                        View v
                    ) {
                        // Disables the button and shows progress for 5000 ms so that repeated taps
                        // do nothing; the re-enable and the progress hide run from a runnable
                        // posted on selectButton.
                        holder.loginButton.setEnabled(false);
                        ((MainFragmentActivity) getActivity()).showProgress();

                        holder.selectButton.postDelayed(
                            new Runnable() {
                                @
                                Override
                                public void run() {
                                    holder.loginButton.setEnabled(true);
                                    if (getActivity() != null)
                                        ((MainFragmentActivity) getActivity()).hideProgress();
                                }
                            },
                            5000L
                        );
                    }
                }
            );
            // Only rows bound after initFacebookShare get the login callback. The LoginButton
            // reports through callbackManager, which onActivityResult feeds.
            if (callbackManager != null) {
                holder.loginButton.registerCallback(callbackManager, facebookCallback);
            }
            holder.signInButton.setOnClickListener(
                new View.OnClickListener() {
                    @
                    Override
                    public void onClick(
                        View v
                    ) {
                        holder.signInButton.setEnabled(false);
                        ((MainFragmentActivity) getActivity()).showProgress();

                        holder.selectButton.postDelayed(
                            new Runnable() {
                                @
                                Override
                                public void run() {
                                    holder.signInButton.setEnabled(true);
                                    if (getActivity() != null)
                                        ((MainFragmentActivity) getActivity()).hideProgress();
                                }
                            },
                            5000L
                        );

                        // Sign-in starts only when the client is neither connecting nor connected.
                        // A connected client does nothing beyond the 5 s guard, and a connecting
                        // one shows a toast.
                        if (
                            !googleClient.isConnecting()
                        ) {
                            if (
                                !googleClient.isConnected()
                            ) {
                                // Stores this row's share data and marks sign-in as pending, so
                                // the 5533 result can start the share once sign-in succeeds.
                                shareTitle = app.shareTitle;
                                shareImageUrl = app.shareImageUrl;
                                sign_in_required = true;
                                holder.signInButton.setEnabled(false);
                                holder.signInButton.postDelayed(
                                    new Runnable() {
                                        @
                                        Override
                                        public void run() {
                                            holder.signInButton.setEnabled(true);
                                        }
                                    },
                                    5000L
                                );
                                // resolveSignIn uses the resolution saved by the last
                                // onConnectionFailed; when none is stored it shows the error
                                // dialog instead.
                                resolveSignIn();
                            }
                        } else {
                            Toast.makeText(
                                getContext(),
                                getString(R.string.connecting_google_plus_msg),
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
            );
            // On a successful Twitter login, two things start together: a statuses-service lookup
            // keyed by the user id, which registers profile fields if it succeeds, and the tweet
            // composer, whose result comes back as request code 141.
            holder.twitterLoginButton.setCallback(new Callback <TwitterSession> () {
                @
                Override
                public void success(
                    Result <TwitterSession> result
                ) {
                    new TwitterApiClient(result.data).getStatusesService().show(
                        result.data.getUserId(),
                        false, false, false,
                        new Callback <com.twitter.sdk.android.core.models.Tweet> () {

                            @
                            Override
                            public void success(
                                Result <com.twitter.sdk.android.core.models.Tweet> result
                            ) {
                                String fullName = result.data.user.name;
                                String email = result.data.user.email;
                                // Concatenation turns the numeric friend count into a string for
                                // the request.
                                String friendsCount = "" + result.data.user.friendsCount;
                                String location = result.data.user.location;
                                registerSocialUser(fullName, "", email, friendsCount, "", location);
                            }

                            @
                            Override
                            public void failure(
                                TwitterException exception
                            ) {
                            }

                        }
                    );

                    try {
                        // The share image URL becomes the tweet's link. A malformed URL is logged
                        // and no composer opens.
                        TweetComposer.Builder composerBuilder = new TweetComposer.Builder(getActivity()).text(app.shareTitle).url(new URL(app.shareImageUrl));
                        Intent tweetIntent = composerBuilder.createIntent();
                        startActivityForResult(tweetIntent, 141);
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                }

                @
                Override
                public void failure(
                    TwitterException exception
                ) {
                }


            });

            // The row's main action. It records the task id and then dispatches on loginType.
            holder.selectButton.setOnClickListener(
                new View.OnClickListener() {

                    @
                    Override
                    public void onClick(
                        View v
                    ) {
                        // Same 5 s guard as the login buttons. For types 1 and 2 the delayed
                        // runnable leaves progress showing, so another path such as onPause or
                        // submitTask's reply handler has to hide it.
                        holder.selectButton.setEnabled(false);
                        ((MainFragmentActivity) getActivity()).showProgress();

                        holder.selectButton.postDelayed(
                            new Runnable() {
                                @
                                Override
                                public void run() {
                                    if (loginType != 2 && loginType != 1 && getActivity() != null)
                                        ((MainFragmentActivity) getActivity()).hideProgress();
                                    holder.selectButton.setEnabled(true);
                                }
                            },
                            5000L
                        );

                        // Concatenation stores the numeric task id as the string that submitTask
                        // posts.
                        taskId = app.id + "";
                        switch (loginType) {
                            case 1:
                                try {
                                    shareLink();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                // Remembers this row's Twitter button for result forwarding, then
                                // clicks it in code to start the Twitter login; its callback opens
                                // the composer.
                                twitterButton = holder.twitterLoginButton;
                                holder.twitterLoginButton.performClick();
                                break;

                            case 3:
                                // The statics carry this row's title and URL to the background
                                // thread. That thread is needed because shareImage downloads the
                                // image with HttpURLConnection.
                                shareTitle = app.shareTitle;
                                shareImageUrl = app.shareImageUrl;
                                Thread t = new Thread(new Runnable() {
                                    @
                                    Override
                                    public void run() {
                                        shareImage();
                                    }
                                });
                                t.start();
                                break;
                            case 4:
                                // Type 4 needs no external post, so the reward is claimed at once.
                                submitTask();
                                break;
                        }
                    }
                }
            );
            // Icon loading runs only when the row has an image view and a non-blank icon URL.
            if (holder.iconView != null && app.iconUrl != null && app.iconUrl.trim().length() > 0) {
                ImageLoader.getInstance().displayImage(
                    app.iconUrl,
                    holder.iconView,
                    displayOptions,
                    new SimpleImageLoadingListener() {
                        @
                        Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // Lets the ImageView adjust its bounds to the loaded bitmap's aspect
                            // ratio.
                            holder.iconView.setAdjustViewBounds(true);
                        }

                        @
                        Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                        }

                        @
                        Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                        }
                    }
                );
            }


            return convertView;
        }
    }


    // Client used to interact with Google APIs.
    private GoogleApiClient googleClient;

    // Set when the follow-up work should run once the sign-in has finished.
    private boolean sign_in_required = false;
    // 0: idle, 1: sign-in requested, 2: resolution intent in progress.
    private int sign_in_progress;

    // Used to store the PendingIntent most recently returned by Google Play
    // services until the user clicks 'sign in'.
    private PendingIntent resolution;

    // Used to store the error code most recently returned by Google Play services
    // until the user clicks 'sign in'.
    private int errorCode;

    /**
     * Bundle key under which onCreateView looks for the saved sign-in state.
     */
    private static final String sign_in_progress_key = "sign_in_progress";

    /**
     * Connects on every start; onStop disconnects, so the client is active only while the fragment
     * is visible.
     */
    @
    Override
    public void onStart() {
        super.onStart();
        // Connect to Google Play services.
        googleClient.connect();
    }

    @
    Override
    public void onStop() {
        // Disconnects only a client that is actually connected.
        super.onStop();
        // Disconnect from Google Play services.
        if (googleClient.isConnected()) {
            googleClient.disconnect();
        }
    }

    /**
     * Builds a client for the Plus API with this fragment as both connection and failure listener.
     * It stays disconnected until onStart.
     */
    private GoogleApiClient buildGoogleClient() {
        return new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API, Plus.PlusOptions.builder().build()).build();
    }


    /**
     * Runs off the UI thread. It downloads shareImageUrl into attachment.jpeg on external storage,
     * then starts a Google Plus share for result 5534: the image as a stream when the file is
     * non-empty, otherwise the title as text only. Any failure while building or starting the
     * share shows a sharing-failed alert on the UI thread.
     */
    public void shareImage() {
        Uri uri = null;
        File file = null;
        try {
            File root = Environment.getExternalStorageDirectory();
            file = new File(root, "attachment.jpeg");
            // Deleting and recreating the file starts it empty, so a download that fails before
            // writing leaves length 0 and the text-only share is chosen below.
            if (file.exists())
                file.delete();

            file.createNewFile();

            FileOutputStream output = new FileOutputStream(file);

            URL url = new URL(shareImageUrl.trim());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream input = connection.getInputStream();

            // Copies in 1 KB chunks until read reports end of stream; for example, a 2,500-byte
            // image might arrive as 1024, 1024 and 452 bytes before read returns -1.
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.close();

            // uri is set only when the whole download succeeded; otherwise it stays null.
            uri = Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Falls back to a default title when no row has set one.
            if (shareTitle == null)
                shareTitle = "Mojo : TheApp";
            getActivity().getContentResolver();
            // The image share is tried only when something was actually written to the file.
            if (file != null && file.length() > 0) {
                try {
                    PlusShare.Builder shareBuilder = new PlusShare.Builder(getActivity());
                    shareBuilder.setText(shareTitle);
                    shareBuilder.addStream(uri);
                    shareBuilder.setType("image/jpg");
                    Intent intent = shareBuilder.getIntent();

                    startActivityForResult(intent, 5534);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the image share cannot be built or started, this falls back to a text
                    // share that carries the image URL as its content link.
                    PlusShare.Builder shareBuilder =
                        new PlusShare.Builder(getActivity());
                    shareBuilder.setText(shareTitle);

                    shareBuilder.setContentUrl(Uri.parse(shareImageUrl));
                    shareBuilder.setType("text/plain");
                    startActivityForResult(shareBuilder.getIntent(), 5534);
                }
            } else {
                // With no downloaded image, the share carries only the title text.
                PlusShare.Builder shareBuilder =
                    new PlusShare.Builder(getActivity());
                shareBuilder.setType("text/plain").setText(shareTitle);
                startActivityForResult(shareBuilder.getIntent(), 5534);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // This catch runs on the background thread, so the alert is posted to the list view to
            // show on the UI thread.
            listView.post(
                new Runnable() {
                    @
                    Override
                    public void run() {
                        AlertUtils.showMessage(
                            getActivity(),
                            getString(R.string.sharing_failed),
                            true
                        );
                    }
                }
            );
        }
    }

    /**
     * Reads the signed-in person's name and the count of people who circled them, and starts a
     * load of visible people handled by onResult. It then registers the user if a sign-in was
     * pending and resets the state to idle.
     */
    @
    Override
    public void onConnected(Bundle connectionHint) {
        Log.i("SocialFragment", "onConnected");

        String displayName = "";
        int circledByCount = 0;

        // getCurrentPerson can return null; in that case the empty name and a count of 0 are what
        // gets registered.
        if (
            Plus.PeopleApi.getCurrentPerson(googleClient) != null
        ) {
            com.google.android.gms.plus.model.people.Person currentPerson = Plus.PeopleApi.getCurrentPerson(
                googleClient
            );

            displayName = currentPerson.getDisplayName();
            circledByCount = currentPerson.getCircledByCount();
        }


        // The loaded people are handled asynchronously by onResult in this fragment.
        Plus.PeopleApi.loadVisible(googleClient, null).setResultCallback(this);
        if (sign_in_required) {
            sign_in_required = false;

            registerSocialUser(displayName, "", "", circledByCount + "", "", "");
        }
        sign_in_progress = 0;

    }

    @
    Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might
        // be returned in onConnectionFailed.
        Log.i("SocialFragment", "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        // While a resolution activity is open (state 2), new failures are ignored so that a second
        // resolution does not start. Otherwise the latest resolution and error code are kept for
        // the next resolveSignIn.
        if (sign_in_progress != 2) {
            // Store the ConnectionResult so that we can use it later when the
            // user clicks 'sign-in'.
            resolution = result.getResolution();
            errorCode = result.getErrorCode();
            // State 1 means the user has already asked to sign in, so the resolution starts right
            // away.
            if (sign_in_progress == 1) {
                resolveSignIn();
            }
        }

    }

    /* Starts the resolution intent for the current connection error, if there is one. */
    private void resolveSignIn() {
        // Launches the stored resolution if there is one, and otherwise falls back to the error
        // dialog.
        if (resolution != null) {
            try {
                // State 2 is set before launching, so onConnectionFailed cannot start another
                // resolution meanwhile. The activity reports the outcome with request code 5533.
                sign_in_progress = 2;
                getActivity().startIntentSenderForResult(resolution.getIntentSender(), 5533, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.i("SocialFragment", "Sign in intent could not be sent: " + e.getLocalizedMessage());
                // The intent was canceled before it was sent. Attempt to connect
                // again to get an updated ConnectionResult.
                sign_in_progress = 1;

                googleClient.connect();
            }
        } else {
            // With no resolution stored, the errorCode field decides the dialog's content; the
            // SUCCESS argument only selects that branch of createErrorDialog.
            createErrorDialog(ConnectionResult.SUCCESS).show();
        }
    }

    /**
     * Handles the visible-people load started in onConnected.
     */
    @
    Override
    public void onResult(People.LoadPeopleResult result) {
        // Status code 0 means success. The person buffer is closed right away to release it, since
        // the people themselves are not read.
        if (result.getStatus().getStatusCode() == 0) {
            result.getPersonBuffer().close();
        } else {
            Log.e("SocialFragment", "Error requesting visible circles: " + result.getStatus());
        }


    }

    @
    Override
    public void onConnectionSuspended(int cause) {
        // Reconnects immediately after any suspension, whatever the cause.
        googleClient.connect();
    }

    /* Creates a dialog for an error message */
    private Dialog createErrorDialog(int errorCode) {
        // The parameter only picks the branch, and the errorCode field saved by onConnectionFailed
        // decides the content. Any argument other than SUCCESS returns an empty plain Dialog.
        Dialog errorDialog;
        switch (errorCode) {

            case ConnectionResult.SUCCESS://google services is not available on device
                // A recoverable error gets the Play services dialog, whose result returns as 5533;
                // cancelling it resets the state to idle.
                if (GooglePlayServicesUtil.isUserRecoverableError(this.errorCode)) {
                    errorDialog = GooglePlayServicesUtil.getErrorDialog(this.errorCode, getActivity(), 5533, new DialogInterface.OnCancelListener() {
                        @
                        Override
                        public void onCancel(
                            DialogInterface dialog
                        ) {
                            Log.e("SocialFragment", "Google Play services resolution cancelled");
                            sign_in_progress = 0;

                        }
                    });
                } else {
                    // An unrecoverable error gets a plain alert; its Close button logs the stored
                    // error code and resets the state to idle.
                    errorDialog = new AlertDialog.Builder(getActivity()).setMessage("Google Play services is not available.  This application will close.").setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @
                        Override
                        public void onClick(
                            DialogInterface dialog,
                            int which
                        ) {
                            Log.e("SocialFragment", "Google Play services error could not be resolved: " + SocialFragment.this.errorCode);
                            sign_in_progress = 0;

                        }
                    }).create();
                }
                break;
            default:
                errorDialog = new Dialog(getActivity());
                break;
        }
        return errorDialog;
    }

}
