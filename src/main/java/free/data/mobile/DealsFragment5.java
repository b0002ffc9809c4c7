/*
 * Fetches the user's deals from the server with the stored tokens and shows each deal's image in a
 * two-column grid. Tapping a cell opens that deal's web link in an in-app web view. The fetch runs
 * in one of two cases: the view is created while the page is already visible, or setMenuVisibility
 * later reports the page visible while the list is still empty. The fragment's deals list is the
 * same object the adapter holds, so the response handler refills it in place and then notifies the
 * adapter. An empty result or a non-success status hides the grid and shows a message card.
 */
package free.data.mobile;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.PreferenceStore;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DealsFragment5 extends BaseFragment {

    private RecyclerView dealsList;

    private DealsAdapter adapter;
    private PreferenceStore prefs;
    /**
     * Shared with the adapter and filled in place rather than replaced, so the adapter only sees
     * new data after notifyDataSetChanged.
     */
    private ArrayList<JSONObject> deals;
    /**
     * Built in onCreateView and read by onBindViewHolder. The placeholder drawable shows while an
     * image loads and when a deal has no image URL. Images fade in over 300 ms and are cached in
     * memory and on disk.
     */
    private DisplayImageOptions imageOptions;
    /**
     * The message card and its text replace the grid when the deals list is empty or the server
     * reports a non-success status.
     */
    private TextView msgText;
    private CardView msgCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_deals, null);

        prefs = new PreferenceStore(getActivity());

        deals = new ArrayList<>();

        adapter = new DealsAdapter(deals);

        dealsList = (RecyclerView) v.findViewById(R.id.dealsRV);
        msgCard = (CardView) v.findViewById(R.id.msgCV);
        msgText = (TextView) v.findViewById(R.id.msgTV);

        // Two columns, so five deals give three rows with a single cell in the last row.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);

        dealsList.setLayoutManager(manager);
        dealsList.setAdapter(adapter);

        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.mojologo_header)
                .showImageForEmptyUri(R.drawable.mojologo_header)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

        if (isMenuVisible()) {  // created as the visible page: setMenuVisibility came before its view
            loadDeals();
        }

        return v;
    }

    /**
     * Shows the activity's progress indicator, then posts the access token, auth token and user id
     * to the base URL joined with the shop path. Needs onCreateView to have run first, since the
     * callback uses the list, adapter, message views and prefs.
     */
    private void loadDeals() {

        ((MainFragmentActivity) getActivity()).showProgress();

        ApiClient client = new ApiClient();

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("token", prefs.getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        nameValuePairs.add(new BasicNameValuePair("userId", prefs.getUserId()));

        String url = prefs.getBaseUrl() + prefs.getShopUrl();

        client.post(getActivity(), url, nameValuePairs, new ResponseHandler() {
            @Override
            public void onResponse(String response) {

                // The fragment may have been detached while the request was in flight. Returning
                // here skips every view and activity call, including hiding progress.
                if (getActivity() == null) {
                    return;
                }

                if (response != null) {

                    try {

                        JSONObject resObj = new JSONObject(response);
                        // A status of "1" means success, with deals under "response". A status of
                        // "2" shows the session-expired alert. Any other value shows the fallback
                        // card plus the server's message.
                        String status = resObj.getString("status");

                        if (status.equals("1")) {

                            JSONArray dealsObj = resObj.getJSONArray("response");

                            // Empties the shared list before refilling it, so repeated loads do
                            // not duplicate entries.
                            deals.removeAll(deals);

                            for (int i = 0; i < dealsObj.length(); i++) {
                                deals.add(dealsObj.getJSONObject(i));
                            }

                            // A successful reply with an empty array shows the no-deals message
                            // instead of the grid.
                            if (deals.size() == 0) {
                                msgCard.setVisibility(View.VISIBLE);
                                msgText.setText("No deals are available in your region currently.");
                                dealsList.setVisibility(View.GONE);
                            } else {
                                msgCard.setVisibility(View.GONE);
                                dealsList.setVisibility(View.VISIBLE);
                            }

                            adapter.notifyDataSetChanged();

                        } else if (status.equals("2")) {

                            AlertUtils.showSessionExpired(getActivity());

                        } else {

                            msgCard.setVisibility(View.VISIBLE);
                            msgText.setText("We are working to bring amazing shops for you.");
                            dealsList.setVisibility(View.GONE);

                            // optString yields an empty string when the reply has no message key.
                            AlertUtils.showMessage(getActivity(), resObj.optString("message"), true);
                        }

                    } catch (Exception e) {
                        // Malformed JSON or a missing status or response key lands here. A generic
                        // alert is shown and progress is still hidden below.
                        LogUtils.logWarning(e.getMessage());
                        AlertUtils.showMessage(getActivity(), getString(R.string.something_wrong_msg), true);
                    }

                } else {
                    // A null response is treated as a connectivity failure.
                    AlertUtils.showNoInternet(getActivity());
                }

                ((MainFragmentActivity) getActivity()).hideProgress();
            }
        });
    }

    /**
     * A pager calls this when the page becomes current or stops being current. A non-null adapter
     * means onCreateView has already run, so the list and views exist. Loading happens only while
     * the list is empty: a page that got zero deals retries each time it becomes visible, while a
     * filled page keeps its data.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible && adapter != null) {
            if (deals.size() == 0) {
                loadDeals();
            }
            // Expects any parent fragment to be a FrontPageFragment, otherwise the cast throws.
            // Its other-offers label is hidden whenever this page becomes visible.
            FrontPageFragment frontFrag = (FrontPageFragment) getParentFragment();
            if (frontFrag != null && frontFrag.newTabFragment != null) {
                frontFrag.newTabFragment.otherOffersTextView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void cleanup() {
    }

    /**
     * Renders the shared deals list, one image cell per deal, using the fragment's activity,
     * resources and image options.
     */
    class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.DealViewHolder> {

        private ArrayList<JSONObject> deals;

        public DealsAdapter(ArrayList<JSONObject> deals) {
            this.deals = deals;
        }

        @Override
        public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each cell is built in code as a white, centred LinearLayout holding one ImageView.
            // Its padding equals a title text-size dimension converted to pixels.
            LinearLayout root = new LinearLayout(getActivity());
            root.setGravity(Gravity.CENTER);

            int px = (int) getResources().getDimension(R.dimen.abc_text_size_title_material);
            root.setPadding(px, px, px, px);

            ImageView shopIV = new ImageView(getActivity());
            shopIV.setAdjustViewBounds(true);
            shopIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The view holder finds the image by this id.
            shopIV.setId(R.id.typeIV);

            root.addView(shopIV, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            root.setBackgroundColor(Color.WHITE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // A 3 px right margin and a 4 px bottom margin leave thin gaps between neighbouring
            // grid cells.
            layoutParams.setMargins(0, 0, 3, 4);
            root.setLayoutParams(layoutParams);

            return new DealViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return deals.size();
        }

        @Override
        public void onBindViewHolder(final DealViewHolder holder, int position) {

            final JSONObject deal = deals.get(position);

            // A deal without image_url gives an empty string, which the options map to the
            // placeholder drawable.
            ImageLoader.getInstance().displayImage(deal.optString("image_url"), holder.image, imageOptions);

            // The listener is set on every bind, so a recycled cell opens the link of the deal it
            // currently shows.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens web_link in a WebViewFragment with its progress overlay enabled. A
                    // missing key gives an empty URL.
                    WebViewFragment webView = new WebViewFragment();
                    webView.progressOverlay = true;
                    webView.url = deal.optString("web_link");

                    ((MainFragmentActivity) getActivity()).showFragment(webView, false);
                }
            });

        }


        /**
         * Holds the cell root, which takes clicks, and its image view, which receives the loaded
         * image.
         */
        class DealViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            ImageView image;

            public DealViewHolder(View itemView) {
                super(itemView);

                root = (LinearLayout) itemView;
                image = (ImageView) itemView.findViewById(R.id.typeIV);

            }
        }

    }
}
