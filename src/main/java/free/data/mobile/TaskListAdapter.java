/*
 * Feeds an expandable recycler list in which each group row is a Goal and each group's children
 * are looked up in childrenByGroup by that goal's type id rather than by position. Tapping a group
 * of type 1, 16 or 18 toggles it open or closed in place. Tapping any other group collapses the
 * open one and passes the click to the fragment. Child rows show a Campaign, or an OfferInfo for
 * type 18. Tapping a child reports the group's type through ReportTypeTask, then opens a social
 * screen or an offer description, or records the campaign in PreferenceStore, posts a click-start
 * request on a background thread and opens a tracking link or store page. selectedPosition is
 * shared by the bind code and the click handlers and marks the one highlighted group.
 */
package free.data.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.levelupstudio.recyclerview.ExpandableRecyclerView;

import free.data.mobile.utils.AppState;
import free.data.mobile.utils.Campaign;
import free.data.mobile.utils.Goal;
import free.data.mobile.utils.OfferInfo;
import free.data.mobile.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TaskListAdapter extends ExpandableRecyclerView.ExpandableAdapter {

    /**
     * The fragment's activity. The handlers cast it to Activity and MainFragmentActivity, so it
     * must be a MainFragmentActivity.
     */
    private Context context;
    /**
     * Group rows, indexed by group position.
     */
    private ArrayList<Goal> items;
    private TaskListFragment fragment;
    /**
     * Keyed by Goal type id, not by position. Values hold Campaign objects, or OfferInfo objects
     * for type 18, which bindChildView casts accordingly.
     */
    private LinkedHashMap<Integer,ArrayList<?>> childrenByGroup;
    private PreferenceStore prefs;
    /**
     * Position of the last group tapped, written only by the group click handler.
     */
    public int lastClickedPosition;
    /**
     * Group currently highlighted or expanded, or -1 when none. The constructor and reset() set it
     * to 0.
     */
    private int selectedPosition = -1;
    /**
     * Used for both group and child icons: the logo drawable shows while loading and for an empty
     * URL, bitmaps are cached in memory and on disk, and images fade in over 300 ms.
     */
    private DisplayImageOptions imageOptions;

    @Override
    public ExpandableRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is 0 for every group and 1 for every child, from the two view-type methods
        // below.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    protected void onBindGroupViewHolder(ExpandableRecyclerView.ViewHolder viewholder, int groupPosition) {
        // The cast holds because onCreateViewHolder only ever returns ItemViewHolder.
        bindGroupView((ItemViewHolder) viewholder, groupPosition);
    }

    @Override
    protected void onBindChildViewHolder(ExpandableRecyclerView.ViewHolder viewholder, int groupPosition, int childPosition) {
        bindChildView((ItemViewHolder) viewholder, groupPosition, childPosition);
    }


    public TaskListAdapter(TaskListFragment fragment, ArrayList<Goal> items,LinkedHashMap<Integer,ArrayList<?>> childrenByGroup) {
        this.context = fragment.getActivity();
        this.items = items;
        this.childrenByGroup = childrenByGroup;
        this.fragment = fragment;
        this.prefs = new PreferenceStore(context);
        lastClickedPosition = 0;
        // Overrides the -1 initializer so the first group starts highlighted.
        selectedPosition = 0;

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mojologo_header)
                .showImageForEmptyUri(R.drawable.mojologo_header)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

    }

    // back to the first group, as the list starts: the open group closes
    public void reset() {
        // Collapses only when some group is marked, since -1 is not a valid position.
        if (selectedPosition >= 0)
            fragment.taskList.collapseGroup(selectedPosition);
        lastClickedPosition = 0;
        selectedPosition = 0;
    }

    protected ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        // Group rows and child rows use different layouts, and ItemViewHolder looks up different
        // views for each.
        if(viewType == 0) {     // group view
            view = inflater.inflate(R.layout.task_row_layout, parent, false);
        }else {
            view = inflater.inflate(R.layout.list_row_layout2, parent, false);
        }
        return new ItemViewHolder(view,viewType);
    }

    @Override
    protected int getGroupItemViewType (int groupPosition)
    {
        // Must stay 0 to match the group branch in inflateViewHolder and ItemViewHolder.
        return 0;
    }

    @Override
    protected int getChildItemViewType (int groupPosition, int childPosition)
    {
        // Must stay 1 to match the child branch in inflateViewHolder and ItemViewHolder.
        return 1;
    }

    /**
     * Return the size of group items to be displayed.
     */
    @Override
    public int getGroupCount() {

        return items.size();
    }

    /**
     * Returns the number of children in a particular group.
     */
    @Override
    public int getChildCount(int groupPosition) {
        // Out-of-range positions, and groups whose type id has no entry, report 0 children. For
        // example, group 2 with type id 16 returns childrenByGroup.get(16).size().
        if(items.size()  > groupPosition && groupPosition>=0)
        {
            int itemId = items.get(groupPosition).getTypeId();

            if(childrenByGroup.containsKey(itemId))
                return childrenByGroup.get(itemId).size(); // number of child items for group item
        }
        return 0;
    }

    /**
     * Return the child object (can be anything) at a particular position of group in adapter.
     */
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the group position is past the end or the child index is past that
        // group's list.
        if(getGroupCount() > groupPosition){
            int itemId = getGroup(groupPosition).getTypeId();

            if(childrenByGroup.containsKey(itemId) && childrenByGroup.get(itemId).size() > childPosition)
                return childrenByGroup.get(itemId).get(childPosition);
        }
        return null;
    }

    /**
     * Return the group object at particular index.
     */
    public Goal getGroup(int position) {
        // Positions past the end give null, which bindGroupView treats as nothing to bind.
        return (items.size() > position)?items.get(position):null;
    }


    @Override
    public long getGroupId (int groupPosition)
    {
        // Every group reports the same id, 0.
        return 0L;
    }

    protected void bindGroupView(final ItemViewHolder holder, final int groupPosition) {
        Goal eachRow = getGroup(groupPosition);
        if(eachRow != null) {
            // Highlight state is set on every bind because holders are recycled between rows.
            if(selectedPosition == groupPosition) {
                holder.dummyLayout.setSelected(true);
                holder.arrowIcon.setSelected(true);
            } else {
                holder.dummyLayout.setSelected(false);
                holder.arrowIcon.setSelected(false);
            }

            holder.descText.setText(eachRow.description);
            ImageLoader.getInstance().displayImage(eachRow.getIconUrl(), holder.offerwallIcon,imageOptions);

            holder.taskRowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(fragment.taskList.acceptsClicks()) {
                        // The type id is read from the static PreferenceStore.goals at the same
                        // position, so that list has to line up with items.
                        int itemRowId=PreferenceStore.goals.get(groupPosition).getTypeId();
                        // Only these three types expand in place; every other type is handed to
                        // the fragment below.
                        if(itemRowId == 1 || itemRowId == 16 || itemRowId ==18) {
                            // A missing list for this type only shows a toast; the group is still
                            // toggled.
                            if(!PreferenceStore.listsById.containsKey(itemRowId)){
                                Toast.makeText(context, context.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
                            }

                            // The clicked view is taskRowLayout, and its child at index 1 carries
                            // the selected state.
                            RelativeLayout rl = (RelativeLayout) (view);

                            // Closes the previously open group first, so at most one group is open
                            // at a time.
                            if (selectedPosition >=0) {
                                fragment.taskList.collapseGroup(selectedPosition);

                                notifyDataSetChanged();
                            }

                            // The holder's selected state reflects whether this row was the marked
                            // one at its last bind. Tapping open group 3 collapses it and leaves
                            // selectedPosition at -1. Tapping group 5 while 3 is open collapses 3,
                            // expands 5 and sets selectedPosition to 5.
                            if (holder.dummyLayout.isSelected()) {
                                holder.dummyLayout.setSelected(false);
                                holder.arrowIcon.setSelected(false);
                                rl.getChildAt(1).setSelected(false);
                                selectedPosition= -1;

                            } else {
                                fragment.taskList.expandGroup(groupPosition);

                                notifyDataSetChanged();
                                holder.dummyLayout.setSelected(true);
                                rl.getChildAt(1).setSelected(true);
                                selectedPosition = groupPosition;
                            }
                        } else {
                            // For non-expanding types, the open group is closed unless it is this
                            // one, and the fragment receives the whole goal list plus this
                            // position.
                            if(selectedPosition>=0 && selectedPosition!=groupPosition)
                                fragment.taskList.collapseGroup(selectedPosition);

                            fragment.onTaskSelected(PreferenceStore.goals, groupPosition);
                            selectedPosition = groupPosition;
                        }
                        lastClickedPosition = groupPosition;
                    }
                }
            }
            );
        }
    }


    protected void bindChildView(ItemViewHolder holder, final int groupPosition,final int childPosition) {

        // Positions past the end of items bind nothing.
        if(items.size() > groupPosition) {
            final int itemId = items.get(groupPosition).getTypeId();
            Object child =getChild(groupPosition, childPosition);
            final Campaign currentOffer;
            final OfferInfo offerInfo;
            // With no child, the row keeps whatever a recycled holder last showed.
            if(child == null) {
                currentOffer = null;
                offerInfo = null;
                return;
            } else {
                if(itemId == 18) {      // social offers
                    offerInfo = (OfferInfo)child;
                    currentOffer = null;
                } else {
                    // Every type other than 18 is cast to Campaign, so a different object under
                    // such a key throws ClassCastException.
                    currentOffer = (Campaign) child;
                    offerInfo = null;
                }
            }

            // These defaults leave the title, reward and icon empty for OfferInfo rows.
            String detailString = "";
            String rewardString = "";
            String appTitle = "";
            String offerIconUrl = "";
            if(currentOffer != null) {
                detailString = currentOffer.appDesc;
                rewardString = currentOffer.reward;
                appTitle = currentOffer.appName;
                offerIconUrl = currentOffer.imageUrl;

                holder.rewardText.setVisibility(View.VISIBLE);
                holder.appText.setVisibility(View.VISIBLE);
                // The data label shows only when fileSize is non-blank and appInstallData is "1".
                // For example, fileSize "5MB" gives "GET 5MB FREE".
                if(currentOffer.fileSize.trim().length() > 0 && currentOffer.appInstallData.equals("1")) {
                    holder.dataText.setVisibility(View.VISIBLE);
                    holder.dataText.setText("GET "+currentOffer.fileSize+" FREE");
                } else {
                    holder.dataText.setVisibility(View.GONE);
                }
                if(currentOffer.hasRetention) {
                    holder.retentionText.setVisibility(View.VISIBLE);
                    holder.retentionText.setText(currentOffer.retentionText);
                } else {
                    holder.retentionText.setVisibility(View.GONE);
                }
                // The button reads Open when the stored selection has status "start" and its
                // campaign id equals this offer's campaignKey.
                if ("start".equals(prefs.getSelStatus()) && prefs.getSelCampId().equals(currentOffer.campaignKey)) {
                    holder.selectButton.setText(" "+this.context.getString(R.string.open) +" ");
                } else {
                    holder.selectButton.setText(currentOffer.buttonText);
                }

                // Type 16 overrides the settings above: retention text is hidden and the button
                // always reads Open.
                if (itemId == 16) {
                    holder.retentionText.setVisibility(View.GONE);
                    holder.selectButton.setText(this.context.getString(R.string.open));
                }

            } else if(offerInfo != null) {
                detailString = offerInfo.description;
                offerIconUrl = offerInfo.imageUrl;
                // Social rows show only the description, icon and an Open button, so the
                // Campaign-only views are hidden.
                holder.selectButton.setText(this.context.getString(R.string.open));
                holder.retentionText.setVisibility(View.GONE);
                holder.rewardText.setVisibility(View.GONE);
                holder.appText.setVisibility(View.GONE);
                holder.dataText.setVisibility(View.GONE);
            }

            // A null description becomes empty so trim() cannot fail.
            detailString = (detailString == null) ? "" : detailString;
            holder.detailsText.setText(detailString.trim());
            holder.appText.setText(appTitle);

            // A stored currency code that is non-empty and not "mojo" (case-insensitive) is
            // prefixed to the reward and parsed as HTML. Otherwise the coin drawable is placed
            // left of the plain reward.
            if(!prefs.getCurrencyCode().equalsIgnoreCase("mojo") && !prefs.getCurrencyCode().equals("")) {
                holder.rewardText.setText(Html.fromHtml(prefs.getCurrencyCode() + " " + rewardString));
            }  else {
                holder.rewardText.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.menu_coin), null, null, null);
                holder.rewardText.setText(rewardString);
            }

            final Campaign finalCurrentOffer = currentOffer;
            final OfferInfo finalOfferInfo = offerInfo;
            holder.parentLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Social offers carry no package, so the empty string stands in for the
                    // tracking comparison.
                    String packageName = (finalCurrentOffer!=null)?finalCurrentOffer.packageName:"";
                    // Every child tap reports the group's type in the background, before any
                    // branching.
                    new ReportTypeTask().execute(items.get(groupPosition).type);

                    if(itemId == 18) {      // social offers
                        // socialId values 1 to 4 pick a social type. Any other value leaves
                        // SocialFragment.socialType as it was, while loginType is always set.
                        switch (finalOfferInfo.socialId) {
                            case 1:
                                SocialFragment.socialType = "facebook";
                                break;
                            case 2:
                                SocialFragment.socialType = "twitter";
                                break;
                            case 3:
                                SocialFragment.socialType = "gplus";
                                break;
                            case 4:
                                SocialFragment.socialType = "share";
                                break;
                        }
                        SocialFragment.loginType = finalOfferInfo.socialId;
                        ((MainFragmentActivity)context).showFragment(new SocialFragment(), true);

                    } else {

                        // While tracking another package, taps are refused with a toast. Tapping
                        // the offer already being tracked continues.
                        if (prefs.isTracking() && !packageName.equals(prefs.getSelPackageName())) {
                            Toast.makeText(context, context.getString(R.string.complete_current_task), Toast.LENGTH_LONG).show();
                        } else {
                            // Type 1 opens the description screen and starts no tracking here.
                            if (itemId == 1) {
                                OfferDescFragment offerDescFragment = new OfferDescFragment();
                                offerDescFragment.offer = finalCurrentOffer;
                                ((MainFragmentActivity)context).showFragment(offerDescFragment, true);

                            } else {

                                // The tracking id joins user id, campaign key, current time in
                                // milliseconds and a string resource with hyphens. It is stored
                                // and then substituted into the click URL below.
                                final String generatedTrackingId = prefs.getUserId() + "-" + finalCurrentOffer.campaignKey + "-" + System.currentTimeMillis() + "-" + context.getString(R.string.mojo_clone_number);
                                prefs.setSelTrackingUrl(generatedTrackingId);
                                // An existing tracked selection is never overwritten; repeat taps
                                // on the tracked offer only get a fresh tracking id. A reward that
                                // is not numeric makes Float.parseFloat throw here.
                                if (!prefs.isTracking()) {
                                    prefs.setSelPackageName(finalCurrentOffer.packageName);
                                    prefs.setSelCampId(finalCurrentOffer.campaignKey);
                                    prefs.setSelCampReward(Float.parseFloat(finalCurrentOffer.reward));
                                }

                                // The click-start request runs on its own thread. Because it reads
                                // the preferences at run time, it sends the values stored just
                                // above.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final TelephonyManager tm = (TelephonyManager) ((Activity) context).getSystemService(Context.TELEPHONY_SERVICE);

                                        String deviceId = tm.getDeviceId();
                                        String deviceName = Build.MANUFACTURER;
                                        String deviceModel = Build.MODEL;

                                        // Falls back to ANDROID_ID when the telephony device id is
                                        // null.
                                        deviceId = (deviceId == null) ? Settings.Secure.getString(((Activity) context).getContentResolver(), Settings.Secure.ANDROID_ID) : deviceId;
                                        String code = tm.getSimCountryIso();
                                        String countryCode = "";
                                        // An empty SIM country falls back to the country of the
                                        // current locale.
                                        if (code == "" || code.length() == 0) {
                                            Locale locale = ((Activity) context).getResources().getConfiguration().locale;
                                            countryCode = locale.getCountry();
                                        } else {
                                            countryCode = code;
                                        }
                                        ArrayList<NameValuePair> nameValuePairs = new ArrayList();
                                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                                        params.add(new BasicNameValuePair("deviceName", deviceName));
                                        params.add(new BasicNameValuePair("deviceModel", deviceModel));
                                        params.add(new BasicNameValuePair("imei", deviceId));

                                        params.add(new BasicNameValuePair("userId", prefs.getUserId()));
                                        params.add(new BasicNameValuePair("campId", prefs.getSelCampId()));
                                        params.add(new BasicNameValuePair("location", countryCode));
                                        params.add(new BasicNameValuePair("status", prefs.getSelStatus()));
                                        params.add(new BasicNameValuePair("token", prefs.getAccessToken()));
                                        params.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
                                        // uniqueId is sent only when a tracking id is stored.
                                        if (!prefs.getSelTrackingUrl().equals(""))
                                            params.add(new BasicNameValuePair("uniqueId", prefs.getSelTrackingUrl()));

                                        HttpClient httpClient = new DefaultHttpClient();
                                        try {
                                            // Posts the form to base URL plus click-start path.
                                            // The response body is read and discarded, errors are
                                            // only printed, and the connection manager is shut
                                            // down in every case.
                                            HttpPost httpPost = new HttpPost(prefs.getBaseUrl() + prefs.getClickStartUrl());
                                            httpPost.setEntity(new UrlEncodedFormEntity(params));

                                            HttpResponse httpResponse = httpClient.execute(httpPost);
                                            HttpEntity httpEntity = httpResponse.getEntity();
                                            String response = EntityUtils.toString(httpEntity);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            httpClient.getConnectionManager().shutdown();
                                        }
                                    }
                                }).start();

                                // A non-empty client tracking URL is opened after placeholder
                                // substitution. Otherwise the store page for the selected package
                                // opens.
                                if (finalCurrentOffer.clientTrackingUrl.length() > 0) {
                                    try {
                                        // Both {click_id} and [click_id] become the tracking id,
                                        // and {google_aid} becomes the stored advertising id. For
                                        // example, "...?sub={click_id}" becomes
                                        // "...?sub=<userId>-<campaignKey>-<millis>-<resource>".
                                        String clickUrl = finalCurrentOffer.clientTrackingUrl.replace("{click_id}", prefs.getSelTrackingUrl()).replace("[click_id]", prefs.getSelTrackingUrl());
                                        clickUrl = clickUrl.replace("{google_aid}", prefs.getGoogleAdvertisementId());
                                        Uri uri = Uri.parse(clickUrl);

                                        // webLink 1 sends the URL to an external viewer; any other
                                        // value loads it through AppState.
                                        if (finalCurrentOffer.webLink == 1) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                            context.startActivity(browserIntent);
                                        } else {
                                            AppState.getInstance(context).loadUrl(clickUrl);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(((Activity) context), context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    // Uses the stored package, which matches this offer's: while
                                    // tracking, only a matching package passes the check above,
                                    // and otherwise it was just stored.
                                    Uri uri = Uri.parse("market://details?id=" + prefs.getSelPackageName());

                                    try {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                        ((Activity) context).startActivity(browserIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(((Activity) context), context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }


                    }
                }
            });

            // With no icon URL the image view is left untouched, so a recycled holder keeps its
            // old image.
            if(holder.rowIcon != null && offerIconUrl != null && offerIconUrl.trim().length() > 0) {
                ImageLoader.getInstance().displayImage(offerIconUrl, holder.rowIcon, imageOptions);
            }
        }
    }

    /**
     * One holder class serves both layouts. Only the fields for its view type are looked up, and
     * the rest stay null.
     */
    public static class ItemViewHolder extends ExpandableRecyclerView.ViewHolder {

        RelativeLayout taskRowLayout;
        RelativeLayout dummyLayout;
        ImageView offerwallIcon;
        ImageView arrowIcon;
        TextView descText;

        TextView rewardText, dataText, detailsText, selectButton, appText, retentionText;
        ImageView rowIcon;
        LinearLayout parentLayout;

        public ItemViewHolder(View itemView, int viewType) {
            super(itemView);

            if(viewType == 0) {
                taskRowLayout = (RelativeLayout) itemView.findViewById(R.id.taskRowRL);
                dummyLayout = (RelativeLayout) itemView.findViewById(R.id.dummyRL);
                offerwallIcon = (ImageView) itemView.findViewById(R.id.offerwallIV);
                arrowIcon = (ImageView) itemView.findViewById(R.id.arrowIV);
                descText = (TextView) itemView.findViewById(R.id.descTV);
            } else {
                rewardText = (TextView) itemView.findViewById(R.id.tvreward);
                dataText = (TextView) itemView.findViewById(R.id.dataTV);
                detailsText = (TextView) itemView.findViewById(R.id.tvDetails);
                selectButton = (TextView) itemView.findViewById(R.id.btSelect);
                rowIcon = (ImageView) itemView.findViewById(R.id.row_icon);
                appText = (TextView) itemView.findViewById(R.id.tvApp);
                retentionText = (TextView) itemView.findViewById(R.id.retentionTV);
                parentLayout = (LinearLayout) itemView.findViewById(R.id.parentLL);
            }
        }
    }


    /**
     * Posts the user id, the group type passed as params[0] and both tokens to base URL plus
     * offer-wall path. The response is read and discarded, and errors are only printed.
     */
    class ReportTypeTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("userId", prefs.getUserId()));
                postParameters.add(new BasicNameValuePair("type", params[0]));

                postParameters.add(new BasicNameValuePair("token", prefs.getAccessToken()));
                postParameters.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));

                HttpPost httpPost = new HttpPost(prefs.getBaseUrl() + prefs.getOfferWallUrl());
                httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity httpEntity = httpResponse.getEntity();
                String response = EntityUtils.toString(httpEntity);
            }catch(Exception e){
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
