/*
 * Shows one deal that a caller puts in the public deal field before the fragment is displayed.
 * onCreateView inflates the layout, calls the activity's adManager.hideAll and builds the image
 * options. onViewCreated binds the views and then calls loadDeal, or leaves the screen when no
 * deal was set. loadDeal fills the fields from the deal object and from the JSON string nested in
 * its desc2 key, and wires the buy button to open the deal's click_url in a WebViewFragment.
 */
package free.data.mobile;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.MessageUtil;

import org.json.JSONObject;

public class DealDetailFragment extends BaseFragment {
    private TextView nameView;
    private TextView desc1View;
    private TextView desc2View;
    private TextView priceView;
    private ImageView imageView;
    private TextView detailsView;
    private DisplayImageOptions imageOptions;
    private TextView buyView;

    /**
     * Must be set before the view is created; onViewCreated reads it once and backs out if it is
     * still null.
     */
    public JSONObject deal;
    private TextView timeView;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.deals_details_frag, null);
        final MainFragmentActivity mainFragmentActivity = ((MainFragmentActivity) getActivity());
        mainFragmentActivity.adManager.hideAll();
        // Shows the header logo while loading or when the URL is empty, caches in memory and on
        // disk, honours EXIF orientation and fades the image in over 300 ms.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mojologo_header)
                .showImageForEmptyUri(R.drawable.mojologo_header)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        LinearLayout parentLL = (LinearLayout) view.findViewById(R.id.parentLL);
        // The bottom padding equals the action bar height, so the end of the content sits above a
        // bar of that size.
        parentLL.setPadding(0, 0, 0, ((MainFragmentActivity)getActivity()).getActionBarHeight());

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        imageView = (ImageView) view.findViewById(R.id.dealIV);
        desc1View = (TextView) view.findViewById(R.id.dealDesc1);
        desc2View = (TextView) view.findViewById(R.id.dealDesc2);
        detailsView = (TextView) view.findViewById(R.id.dealDetails);
        timeView = (TextView) view.findViewById(R.id.dealTime);
        nameView = (TextView) view.findViewById(R.id.dealName);
        priceView = (TextView) view.findViewById(R.id.dealsPrice);
        buyView = (TextView) view.findViewById(R.id.buyTV);

        // The views must be bound first, because loadDeal writes into them.
        if (deal != null) {
            loadDeal();
        } else {
            MessageUtil.showMessage(this.getActivity(), view, "Please try again.");
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideViews();
        getActivity().setTitle("Deal Info");
    }

    private void loadDeal() {
        try {
            // desc2 holds a second JSON document as a string. If it or image_url is missing or
            // malformed, getString or the parser throws, and the catch below logs it. The screen
            // then stays unfilled and the buy button gets no listener.
            JSONObject meta = new JSONObject(deal.getString("desc2"));

            String dealImage = deal.getString("image_url").replace("/thumb/", "/original/");
            ImageLoader.getInstance().displayImage(dealImage, imageView, imageOptions);
            desc1View.setText(deal.optString("desc1"));
            nameView.setText(meta.optString("merchant_name"));
            timeView.setText(deal.optString("updated_at"));
            // optString yields an empty string for a missing key, so an absent off_percent shows
            // just "% off".
            desc2View.setText(meta.optString("off_percent")+"% off");
            String originalPrice= meta.optString("original_price");

            String textPrice = "<small>"+originalPrice+"</small>/<b>"+meta.optString("current_price")+"</b>";
            priceView.setText(Html.fromHtml(textPrice), TextView.BufferType.SPANNABLE);

            Spannable spannable = (Spannable) priceView.getText();
            // fromHtml drops the tags, so the text starts with the original price. For "1200" and
            // "999" the text reads "1200/999" and the strike covers the first four characters.
            spannable.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String details = meta.optString("detail");
            // Turns list markup into line breaks with an asterisk bullet:
            // "<ol><li>A</li><li>B</li></ol>" becomes "<br> *\tA<br> *\tB" before fromHtml renders
            // it.
            details = details.replace("</li>", "").replace("<li>", "<br> *\t").replace("<ol>", "").replace("</ol>", "").replace("<ol>", "");

            detailsView.setText(Html.fromHtml(details));

            buyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        WebViewFragment webViewFragment = new WebViewFragment();
                        // The title is read from nameView at tap time, so it is the merchant name
                        // set above, or empty when merchant_name was missing.
                        webViewFragment.url= deal.getString("click_url");
                        webViewFragment.title = nameView.getText().toString();
                        ((MainFragmentActivity) getActivity()).showFragment(webViewFragment, false);

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.logInfo(ex.getMessage());
        }
    }

    @Override
    public void cleanup() {
    }
}
