/*
 * Lists deals fetched from a remote feed in a vertical RecyclerView and opens a DealDetailFragment
 * for the tapped one. The fragment owns a single ArrayList that its DealsAdapter holds by
 * reference. loadDeals refills that list in place and then calls notifyDataSetChanged. Loading
 * starts in onCreateView when the fragment is already the visible page, or in setMenuVisibility
 * once the page becomes visible with an empty list. A message card replaces the RecyclerView when
 * the feed reports failure or returns no offers.
 */
package free.data.mobile;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealsFragment2 extends BaseFragment {

    private PreferenceStore session;
    private RecyclerView dealsList;

    /**
     * Shared with the adapter as its items list. Assigning a new list here, instead of changing
     * this one's contents, would leave the adapter showing the old list.
     */
    private ArrayList<JSONObject> deals;
    private DealsAdapter adapter;
    private DisplayImageOptions imageOptions;
    private CardView messageCard;
    private TextView messageText;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.frag_deals, null);
        session = new PreferenceStore(getActivity());
        // One options object serves every row: the header logo while loading or for an empty URL,
        // memory and disk caching, EXIF orientation and a 300 ms fade-in.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mojologo_header)
                .showImageForEmptyUri(R.drawable.mojologo_header)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();


        messageCard = (CardView) view.findViewById(R.id.msgCV);
        messageText = (TextView) view.findViewById(R.id.msgTV);
        dealsList = (RecyclerView)view.findViewById(R.id.dealsRV);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        dealsList.setLayoutManager(llm);

        deals = new ArrayList<>();
        adapter = new DealsAdapter(deals);
        dealsList.setAdapter(adapter);

        if (isMenuVisible()) {  // created as the visible page: setMenuVisibility came before its view
            loadDeals();
        }

        return view;
    }

    /**
     * Shows the activity's progress indicator, requests the feed and handles the reply in a
     * callback. The callback hides the indicator again only while the fragment is still attached.
     */
    private void loadDeals() {
        final MainFragmentActivity mainFragmentActivity = ((MainFragmentActivity) getActivity());
        mainFragmentActivity.showProgress();
        ApiClient apiClient = new ApiClient();

        // aff_id joins the stored user id and the clone number with an underscore. User 42 and
        // clone number 7 give "?aff_id=42_7&im=25" after the feed URL.
        String url = getString(R.string.deals_feed_url)+"?aff_id="+session.getUserId()+"_"+getString(R.string.mojo_clone_number)+"&im=25";

        apiClient.get(getActivity(), url, new ResponseHandler() {
            @Override
            public void onResponse(String response) {
                // A null activity means the fragment was detached before the reply arrived. The
                // whole reply is then skipped, including hiding the progress indicator.
                if (getActivity() != null) {
                    // A null response is treated as no connectivity rather than as an empty feed.
                    if (response != null) {
                        try {
                            JSONObject res = new JSONObject(response);
                            if (res.getBoolean("success")) {
                                JSONArray dealsArray = res.getJSONArray("offers");
                                // Empties the shared list before refilling it, so a repeated load
                                // replaces the rows instead of appending to them.
                                deals.removeAll(deals);
                                for (int i = 0; i < dealsArray.length(); i++) {
                                    JSONObject dealObject = dealsArray.getJSONObject(i);
                                    deals.add(dealObject);
                                }
                                // A successful reply with an empty offers array shows the no-deals
                                // text. Any offers hide the card and show the list again, which
                                // undoes an earlier empty or failed state.
                                if (deals.size() == 0) {
                                    messageCard.setVisibility(View.VISIBLE);
                                    messageText.setText("No deals are available in your region currently.");
                                    dealsList.setVisibility(View.GONE);
                                } else {
                                    messageCard.setVisibility(View.GONE);
                                    dealsList.setVisibility(View.VISIBLE);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // When success is false the previous rows stay in the list, but
                                // the list is hidden behind the message card.
                                messageCard.setVisibility(View.VISIBLE);
                                messageText.setText("We are working to bring amazing deals for you.");
                                dealsList.setVisibility(View.GONE);
                            }

                        } catch (Exception e) {
                            // A malformed body or a missing success or offers key is logged and
                            // reported with a generic alert.
                            LogUtils.logWarning(e.getMessage());
                            AlertUtils.showMessage(getActivity(), getString(R.string.something_wrong_msg), true);
                        }
                    } else {
                        AlertUtils.showNoInternet(getActivity());
                    }
                    ((MainFragmentActivity) getActivity()).hideProgress();
                }
            }
        });
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible && adapter != null) {
            if (deals.size() == 0) {
                loadDeals();
            }
            // When this page is shown, the parent's newTabFragment hides its otherOffersTextView.
            // The parent or its newTabFragment may be absent, so both are checked.
            FrontPageFragment tab = (FrontPageFragment) getParentFragment();
            if (tab != null && tab.newTabFragment != null) {
                tab.newTabFragment.otherOffersTextView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void cleanup() {
    }

    class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.DealViewHolder> {

        /**
         * The constructor replaces this with the fragment's deals list, so both refer to the same
         * list.
         */
        ArrayList<JSONObject> items = new ArrayList<>();

        public DealsAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }

        public void bindDeal (DealViewHolder holder, int position){
            // Only the first row shows its message card. Rows are recycled, so every other
            // position must hide the card explicitly.
            if (position == 0) {
                holder.messageCard.setVisibility(View.VISIBLE);
            } else {
                holder.messageCard.setVisibility(View.GONE);
            }
            final JSONObject deal = items.get(position);

            try {
                // Same parsing as DealDetailFragment.loadDeal. A missing key or a malformed desc2
                // throws, and the catch leaves the rest of this row unbound.
                JSONObject meta = new JSONObject(deal.getString("desc2"));

                String dealImage = deal.getString("image_url").replace("/thumb/", "/original/");
                ImageLoader.getInstance().displayImage(dealImage, holder.dealImage, imageOptions);
                holder.descView.setText(deal.optString("desc1"));
                holder.nameView.setText(meta.optString("merchant_name"));
                holder.timeView.setText(deal.optString("updated_at"));
                holder.discountView.setText(meta.optString("off_percent")+"% off");
                String originalPrice= meta.optString("original_price");

                String textPrice = "<small>"+originalPrice+"</small>/<b>"+meta.optString("current_price")+"</b>";
                holder.priceView.setText(Html.fromHtml(textPrice), TextView.BufferType.SPANNABLE);

                Spannable spannable = (Spannable) holder.priceView.getText();
                // The strike covers the original price, which opens the text once fromHtml strips
                // the tags. "1200" and "999" give "1200/999", with the first four characters
                // struck.
                spannable.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.dealCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The card is disabled for 2000 ms, so a second tap in that time does not
                        // push another detail screen.
                        v.setEnabled(false);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (v != null) {
                                    v.setEnabled(true);
                                }
                            }
                        }, 2000);

                        DealDetailFragment dealDetailsFrag = new DealDetailFragment();
                        // The detail fragment reads this object in onViewCreated, so it must be
                        // set before showFragment.
                        dealDetailsFrag.deal = deal;
                        ((MainFragmentActivity) getActivity()).showFragment(dealDetailsFrag, false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logInfo(e.getMessage());
            }
        }
        public DealViewHolder createHolder (ViewGroup parent,int viewType){

            View v = getActivity().getLayoutInflater().inflate(R.layout.custom_frag_deals, null);
            return new DealViewHolder(v);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(DealViewHolder holder, int position) {
            bindDeal(holder, position);
        }

        @Override
        public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Looks up each row view once, so bindDeal can write to them without repeated findViewById
         * calls.
         */
        class DealViewHolder extends RecyclerView.ViewHolder {
            CardView messageCard;
            CardView dealCard;
            ImageView dealImage;
            ImageView favIcon;
            TextView nameView;
            TextView descView;
            TextView discountView;
            TextView timeView;
            TextView priceView;

            public DealViewHolder(View itemView) {
                super(itemView);
                messageCard = (CardView) itemView.findViewById(R.id.messageCV);
                dealCard = (CardView) itemView.findViewById(R.id.dealsCV);
                dealImage = (ImageView)itemView.findViewById(R.id.dealIV);
                descView = (TextView) itemView.findViewById(R.id.dealDesc1);
                discountView = (TextView) itemView.findViewById(R.id.dealDesc2);
                timeView = (TextView) itemView.findViewById(R.id.dealTime);
                favIcon = (ImageView) itemView.findViewById(R.id.dealFav);
                nameView = (TextView) itemView.findViewById(R.id.dealName);
                priceView = (TextView) itemView.findViewById(R.id.dealsPrice);
            }
        }



    }
}
