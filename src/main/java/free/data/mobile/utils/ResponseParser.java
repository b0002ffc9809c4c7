/*
 * Turns JSON response strings from the server into app state. Most methods parse a body, copy its
 * fields into a freshly built PreferenceStore and its shared lists, and record the response's
 * status string in the public status field for the caller to read afterwards. Some results go to
 * screen objects instead: WalletPayoutScreen gets gift card groups and a country map,
 * RetentionHistoryFragment gets in-progress and completed retention rows, and DealsFragment4 gets
 * a merged history list. parseOfferWalls drives parseCampaigns and parseSocial over the same body,
 * and parseDeals drives parseDealGroup and then parseRechargeGroup. Parse failures usually put the
 * conn_failed string into the session message or the screen's message rather than throwing.
 */
package free.data.mobile.utils;

import android.content.Context;

import free.data.mobile.DealsFragment4;
import free.data.mobile.R;
import free.data.mobile.RetentionHistoryFragment;
import free.data.mobile.WalletPayoutScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Last status string read by whichever parse method ran most recently. Callers read it after a
     * call, and it keeps its initial text until some response supplies a status.
     */
    public String status = "status";
    /**
     * Rebuilt from the Context at the start of each parse method, so it refers to the store of the
     * most recent call. parseCampaigns and parseSocial reassign it even when they run inside
     * parseOfferWalls.
     */
    PreferenceStore session;

    /**
     * Returns true only when the response is non-null, parses, and has a status of 1; in that case
     * it copies the account fields into the store. The server message is saved before the status
     * check, so a rejected login still leaves its message for the caller to show. A JSON error
     * stores conn_failed instead, while a status that is not an integer throws
     * NumberFormatException out of the method.
     */
    public boolean parseLogin(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        boolean success = true;
        if (response != null) {
            try {
                JSONObject result = new JSONObject(response);
                status = result.getString("status");
                String message = result.getString("message");
                session.setMessage(message);
                if (Integer.parseInt(status) == 1) {
                    String userId = result.getString("userId");
                    session.setUserId(userId);
                    session.setReferralCode(result.getString("referralCode"));
                    session.setUserName(result.getString("userName"));
                    session.setRewards(result.getInt("reward"));
                    session.setUserBalance(result.getString("amount"));
                    session.setAuthToken(result.getString("auth_token"));
                    session.setLoginKey(result.getString("loginKey"));
                    // recharge must be exactly "1" to enable recharge. active_api sets one
                    // provider flag for "2" or "3", so at most one of the two is true.
                    session.setRechargeVisible(result.getString("recharge").equals("1"));
                    session.setAcharyaRechargeVisible(result.getString("active_api").equals("2"));
                    session.setInternationalRechargeVisible(result.getString("active_api").equals("3"));
                    // optString keys may be absent and then store an empty string. The getString
                    // keys around them instead make the whole call fail with conn_failed when
                    // missing, leaving the setters already run in place.
                    session.setPayoutVerificationType(result.optString("payoutVerificationType"));
                    session.setReferralReward(result.optString("referralReward"));
                    session.setReferalUser(result.optString("referalUser").equals("1"));
                    session.setPayoutSecured(result.getString("isSecure").equals("1"));
                    session.setTabsArray(result.getJSONArray("menu_data").toString());
                    session.setCurrencyCode(result.optString("currency_code"));
                    session.setReferralReward(result.optString("referralReward"));
                    session.setTotalData(result.optString("total_data"));
                    session.setMinRecharge(result.optInt("min_recharge"));
                    String notify = result.getString("notification");
                    // An empty notification string counts as zero.
                    if(notify.equals("")) {
                        notify = "0";
                    }
                    // Adds to the stored count instead of replacing it, e.g. a stored 3 plus
                    // notification "2" gives 5. A non-numeric value throws NumberFormatException.
                    session.setNotificationCount(session.getNotificationCount() + Integer.parseInt(notify));
                } else if (Integer.parseInt(status) == 2) {
                    success = false;
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Stores the server message, profile image and secured-payout flag. Every exception is
     * swallowed, so the fields set before a missing key stay updated and the later ones keep their
     * old values.
     */
    public void parseProfile(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        try {
            JSONObject result = new JSONObject(response);
            status = result.getString("status");
            String message = result.getString("message");

            session.setMessage(message);
            session.setProfileImage(result.getString("profileImage"));
            session.setPayoutSecured(result.getString("isSecure").equals("1"));
        } catch (Exception e) {
        }
    }

    /**
     * Copies the user's balance, referral, level, goal and contact fields into the store when the
     * response is non-null. Nothing is returned, so callers check the status field, which is set
     * before any other key is read.
     */
    public void parseUserDetails(String response, Context ctx) {

        session = new PreferenceStore(ctx);
        if (response != null) {
            try {
                LogUtils.logInfo(response);
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getString("status");
                session.setRewards(jsonObject.getInt("currentBalance"));
                session.setUserBalance(jsonObject.getString("amount"));
                session.setEmail(jsonObject.optString("userEmail"));
                session.setTotalBalance(jsonObject.getInt("totalRewards"));
                session.setNoOfPayouts(jsonObject.getInt("NoOfPayout"));
                session.setTotalPayout(jsonObject.getInt("totalPayout"));
                session.setLevelId(jsonObject.getInt("level_id"));
                session.setProfileImage(jsonObject.getString("profileImage"));
                session.setLevelName(jsonObject.getString("lavel_name"));
                session.setLevelPoint(jsonObject.getInt("level_point"));
                session.setReferralIncome(jsonObject.getInt("referalIncome"));
                session.setTotalReferrals(jsonObject.getInt("total_referals"));
                session.setActiveReferrals(jsonObject.getInt("active_referals"));
                session.setTotalRewards(jsonObject.getInt("total_rewrds"));
                session.setPendingBalance(jsonObject.getInt("pandingBalance"));
                session.setBonus(jsonObject.getInt("bonusLeft"));
                session.setDataUsage(jsonObject.optString("fileSize"));
                session.setReferer(jsonObject.getString("referralStatus").equals("1"));
                session.setTotalData(jsonObject.optString("total_data"));
                session.setGoalId(jsonObject.getInt("goalId"));
                session.setGoalMoney(jsonObject.getInt("goalMoney"));
                session.setGoalReward(jsonObject.getInt("goalReward"));
                session.setPaymentType(jsonObject.getString("paymentType"));
                session.setIconUrl(jsonObject.getString("icon"));
                // A mobile number of "0" from the server means none and is stored as an empty
                // string.
                String mrNum = jsonObject.getString("userMobile");
                mrNum = mrNum.equals("0") ? "" : mrNum;
                session.setMRupeeMobNum(mrNum);
                session.setPaypalEmail(jsonObject.getString("payPalEmail"));
                session.setAge(jsonObject.getString("age"));
                session.setUserName(jsonObject.getString("userName"));
                // Copies the value stored just above, so it must stay after setMRupeeMobNum to get
                // the cleaned number.
                session.setUserMobileNum(session.getMRupeeMobNum());
                session.setPayoutSecured(jsonObject.getString("isSecure").equals("1"));
                session.setPasswordSet(jsonObject.getString("checkPassword").equals("1"));
                session.setRechargeVisible(jsonObject.getString("recharge").equals("1")?true:false);
            } catch (JSONException e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles responses that carry only a message and a status. message is read first, so a body
     * without it leaves status at its previous value and stores conn_failed.
     */
    public void parseResult(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        if (response != null) {
            try {
                JSONObject result = new JSONObject(response);
                String message = result.getString("message");
                session.setMessage(message);
                status = result.getString("status");
            } catch (JSONException e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills session.goals with offer wall entries from the response array when status is "1",
     * after letting parseCampaigns and parseSocial pull campaign and social lists from the same
     * body. The goals list is created on first use and emptied on later calls, so each call
     * replaces the entries rather than appending to them.
     */
    public void parseOfferWalls(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        if (response != null) {
            try {
                String message = "";

                if (session.goals == null) {
                    session.goals = new ArrayList<Goal>();
                } else {
                    session.goals.removeAll(session.goals);
                }
                JSONObject result = new JSONObject(response);
                status = result.getString("status");
                message = result.getString("message");
                session.setMessage(message);

                if ((status.trim().equals("1"))) {
                    JSONArray arrayObj = result.getJSONArray("response");
                    // Parses campData for availableFor 1, which also starts the clickOffers pass
                    // for 16, and then social tasks. Both calls reparse the full response string
                    // and reassign session and status.
                    parseCampaigns(ctx, response, "campData",1);
                    //Parse Social
                    parseSocial(ctx, response, "social");
                    for (int i = 0; i < arrayObj.length(); i++) {
                        JSONObject jobj = arrayObj.getJSONObject(i);
                        Goal goal = new Goal();
                        goal.offerWallId = (jobj.getInt("offerWallId"));
                        goal.type = (jobj.getString("offerwallName"));
                        goal.description = jobj.getString("description");
                        // The dpi string resource picks which image size to read: 0 for mdpi, 1
                        // for hdpi, 2 for xhdpi. Any other value leaves imageUrl unset.
                        int resolutionType = Integer.parseInt(ctx.getResources().getString(R.string.dpi));
                        switch (resolutionType) {
                            case 0:
                                goal.imageUrl = jobj.getString("imageurl_mdpi");
                                break;

                            case 1:
                                goal.imageUrl = jobj.getString("imageurl_hdpi");
                                break;

                            case 2:
                                goal.imageUrl = jobj.getString("imageurl_xhdpi");
                                break;

                        }
                        // Only offer walls with id 23 or lower are kept; higher ids are parsed but
                        // dropped.
                        if(goal.offerWallId<=23)session.goals.add(goal);
                    }

                }
            } catch (JSONException e) {

                // A missing key or a non-1 parse failure ends the loop here, so goals may hold
                // only the entries parsed before the error.
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds session.socialTasks from the array under key and registers it in listsById under
     * 18. Missing fields fall back to optInt and optString defaults, but a missing image key for
     * the device's dpi throws. Every exception is only printed, which can leave the list partly
     * filled.
     */
    public void parseSocial(Context ctx, String response, String key) {
        session = new PreferenceStore(ctx);
        if (response != null) {
            try {
                JSONObject result = new JSONObject(response);
                status = result.optString("status");
                String message = result.optString("message");
                session.setMessage(message);
                JSONArray arrayObj = result.getJSONArray(key);
                // Cleared only after the array is found, so a body without key keeps the previous
                // tasks.
                session.socialTasks.removeAll(session.socialTasks);
                for (int i = 0; i < arrayObj.length(); i++) {
                    JSONObject jobj = arrayObj.getJSONObject(i);
                    OfferInfo info = new OfferInfo();
                    info.socialId = jobj.optInt("socialId");
                    info.typeName = jobj.optString("typeName");
                    info.description = jobj.optString("description");
                    // publish is true only for the number 1.
                    info.publish = jobj.optInt("publish") == 1;
                    info.shareText = jobj.optString("shareText");
                    info.shareImage = jobj.optString("shareImage");
                    int resolutionType = Integer.parseInt(ctx.getResources().getString(R.string.dpi));
                    switch (resolutionType) {
                        case 0:
                            info.imageUrl = jobj.getString("imageurl_mdpi");
                            break;

                        case 1:
                            info.imageUrl = jobj.getString("imageurl_hdpi");
                            break;

                        case 2:
                            info.imageUrl = jobj.getString("imageurl_xhdpi");
                            break;

                    }
                    // Keeps social ids up to 4. A missing socialId reads as 0, so such entries are
                    // kept too.
                    if (info.socialId <= 4) session.socialTasks.add(info);
                }
                // Puts the same list object into the map, so later clears and adds on socialTasks
                // also show through listsById.
                session.listsById.put(18, session.socialTasks);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces session.socialApps with one AppItem per entry of the response array. Every field is
     * optional, and any exception ends parsing silently with whatever items were added so far.
     */
    public void parseApps(Context ctx, String response) {
        session = new PreferenceStore(ctx);
        if (response != null) {
            try {
                JSONObject result = new JSONObject(response);
                status = result.optString("status");
                String message = result.optString("message");
                session.setMessage(message);
                JSONArray arrayObj = result.getJSONArray("response");
                // Cleared after the array lookup succeeds, so a body without response keeps the
                // previous apps.
                session.socialApps.removeAll(session.socialApps);
                for (int i = 0; i < arrayObj.length(); i++) {
                    JSONObject jobj = arrayObj.getJSONObject(i);
                    AppItem appItem = new AppItem();
                    appItem.id = jobj.optInt("id");
                    appItem.appDesc = jobj.optString("appDesc");
                    appItem.appName = jobj.optString("appName");
                    appItem.reward = jobj.optString("reward");
                    appItem.shareTitle = jobj.optString("shareText");
                    appItem.shareImageUrl = jobj.optString("shareImage");
                    appItem.iconUrl = jobj.optString("appIcon");
                    session.socialApps.add(appItem);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds a campaign list from the array under key and stores it in listsById under
     * availableFor. Returns false when the response is null or the JSON fails. When called with
     * availableFor 1 it then calls itself once for the clickOffers array with 16, whether the
     * first pass succeeded, hit a JSON error, or got a null response. The nested call uses 16, so
     * the recursion stops there.
     */
    public  boolean parseCampaigns(Context ctx, String response, String key, int availableFor) {
        boolean success = true;
        ArrayList<Campaign> list = new ArrayList<Campaign>();
        if (response != null) {
            try {
                // One Campaign is filled per entry and replaced after that entry is handled.
                Campaign camp = new Campaign();
                session = new PreferenceStore(ctx);
                JSONObject result = new JSONObject(response);
                status = result.getString("status");
                String message = result.optString("message");
                session.setMessage(message);
                if (status.trim().equals("1")) {
                    JSONArray arrayObj = result.getJSONArray(key);
                    for (int i = 0; i < arrayObj.length(); i++) {
                        JSONObject jobj = arrayObj.getJSONObject(i);
                        camp.appName = jobj.optString("appName");
                        camp.category = jobj.optInt("category");
                        camp.packageName = jobj.optString("packageName");
                        camp.reward = jobj.optString("reward");
                        camp.totalReward = jobj.optString("totalReward");
                        // Scaled by 1000, e.g. 30 becomes 30000; a missing value gives 0.
                        camp.timeOpenedApp = (jobj.optInt("timeOpenedApp") * 1000);

                        camp.campaignKey = jobj.optString("campaignKey");
                        camp.pSUrl = jobj.optString("pSUrl");
                        camp.imageUrl = jobj.optString("imageUrl");
                        camp.clientTrackingUrl = jobj.optString("clientTrackingUrl");
                        camp.shareText = jobj.optString("shareText");
                        camp.hasRetention = jobj.optString("retention").trim().equals("1");
                        camp.retentionText = jobj.optString("retention_text");
                        camp.fileSize = jobj.optString("fileSize");
                        camp.appDesc = jobj.optString("appDesc");
                        camp.webLink = jobj.optInt("web_link");
                        camp.appInstallData = jobj.optString("app_install_data");
                        camp.buttonText = jobj.optString("button_text");
                        camp.finalButtonText = jobj.optString("final_button_text");
                        // For the click offers pass, the total shown is just the per-item reward.
                        if(availableFor==16) camp.totalReward = ""+camp.reward;
                        // For ordinary lists, campaigns whose package is already installed are
                        // left out and their reward is added to the stored deducted total, e.g.
                        // 1.5 stored plus reward "2" gives 3.5. The click offers list keeps every
                        // entry. A reward that is not a float throws NumberFormatException, which
                        // the JSONException handler below does not catch.
                        if (!DeviceUtils.isPackageInstalled(camp.packageName, ctx) || availableFor == 16) {
                            list.add(camp);
                        } else {
                            float deductedReward = session.getDeductTotalReward();
                            session.setDeductTotalReward((deductedReward + Float.parseFloat(camp.reward)));
                        }
                        // A new object is needed before the next entry. Without it every list slot
                        // would hold the same Campaign carrying the last entry's fields.
                        camp = new Campaign();

                    }
                    // Stored only when status is "1"; otherwise the earlier list under this id
                    // stays.
                    session.listsById.put(availableFor, list);
                }
                // Chains the click offers pass onto the same response so both lists are rebuilt by
                // one call.
                if(availableFor==1){
                    parseCampaigns(ctx,response,"clickOffers",16);
                }
            } catch (JSONException e) {
                // The click offers pass still runs after a failed first pass, so the list under 16
                // gets its own attempt.
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
                if(availableFor==1){
                    parseCampaigns(ctx,response,"clickOffers",16);
                }
                success = false;
            }
        } else {
            // With a null response the nested call also sees null and returns false without
            // touching any list.
            if(availableFor==1){
                parseCampaigns(ctx,response,"clickOffers",16);
            }
            success = false;
        }
        return success;
    }

    /**
     * Replaces session.payouts with one Offer per entry under Payouts and returns true only when
     * every entry parsed. A null response or a JSON error returns false.
     */
    public boolean parsePayouts(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        boolean success = false;
        if (response != null) {
            try {

                JSONObject result = new JSONObject(response);
                status = result.getString("status");

                JSONArray arrayObj = result.getJSONArray("Payouts");
                // Cleared after the array lookup succeeds, so a body without Payouts keeps the old
                // list, while a failure inside the loop leaves it partly filled.
                session.payouts.removeAll(session.payouts);
                for (int i = 0; i < arrayObj.length(); i++) {
                    JSONObject jobj = arrayObj.getJSONObject(i);
                    Offer offer = new Offer();
                    offer.setId(jobj.getString("pay_id"));
                    offer.setPoint(jobj.getString("pay_point"));
                    offer.setDate(jobj.getString("pay_date"));
                    offer.setMode(jobj.getString("pay_mode"));
                    offer.setAmount(jobj.getString("pay_amount"));
                    // pay_source is the only optional field here.
                    offer.setSource(jobj.optString("pay_source"));
                    session.addPayout(offer);
                }
                success = true;
            } catch (JSONException e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Saves the selected goal, country, balance and secured flag. When status is "1" it then
     * rebuilds the wallet screen's gift card groups from deals and the recharge groups from
     * non_deals. countryMap is cleared first because both group parsers only add to it, and their
     * order fixes each country's type list, with the deals type before the recharges type. Any
     * exception is printed and ends the method.
     */
    public void parseDeals(Context ctx, String response, WalletPayoutScreen walletScreen) {
        session = new PreferenceStore(ctx);
        try {
            JSONObject result = new JSONObject(response);
            status = result.getString("status");
            String message = result.optString("message");
            session.setMessage(message);
            // Saved before the groups are parsed because both group parsers compare each goal id
            // against it to set MyGoal.
            session.setSelectedGoalId(result.getInt("setGoalId"));
            session.setCurrentCountry(result.getString("country"));
            session.setUserBalance(result.getString("amount"));
            session.setPayoutSecured(result.getString("isSecure").equals("1"));
            if (status.equals("1")) {
                walletScreen.countryMap.clear();
                JSONObject deals = result.getJSONObject("deals");
                // The country string is passed separately as the filter that decides which gift
                // card groups reach filteredGiftcards.
                parseDealGroup(deals, ctx, walletScreen,result.optString("country"));
                JSONObject nonDeals = result.getJSONObject("non_deals");
                parseRechargeGroup(nonDeals, ctx, walletScreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each named group of deal requests into a LinkedHashMap with keys value, name, imgUrl,
     * country and MyGoal. Every group is added to giftcards, and the groups matching country are
     * also added to filteredGiftcards. The toParse array names the keys of obj that hold groups,
     * in the order they are added. Both lists are emptied even when obj is null.
     */
    public void parseDealGroup(JSONObject obj, Context ctx, WalletPayoutScreen walletScreen,String country) {
        session = new PreferenceStore(ctx);
        walletScreen.giftcards.removeAll(walletScreen.giftcards);
        walletScreen.filteredGiftcards.removeAll(walletScreen.filteredGiftcards);
        if (obj != null) {
            try {
                JSONArray types = obj.getJSONArray("toParse");
                for (int x = 0; x < types.length(); x++) {
                    String index = types.getString(x);
                    JSONArray typeArray = obj.getJSONArray(index);
                    LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
                    ArrayList<DealRequest> dealRequests = new ArrayList<DealRequest>();
                    // A group's name, icon and country come from its last entry, because each pass
                    // of the inner loop overwrites them.
                    String text = "",imgUrl="",countryId="";
                    Boolean myGoal = false;
                    for (int i = 0; i < typeArray.length(); i++) {
                        JSONObject goalObj = typeArray.getJSONObject(i);
                        DealRequest dealRequest = new DealRequest();
                        dealRequest.goalId = Integer.parseInt(goalObj.getString("goalId"));
                        dealRequest.amount = goalObj.getString("goalMoney");
                        dealRequest.goalReward = Integer.parseInt(goalObj.getString("goalReward"));
                        dealRequest.payMode = goalObj.getString("paymentType");
                        dealRequest.icon = goalObj.getString("icon");
                        dealRequest.goalType = goalObj.getString("goalType");
                        dealRequest.decData = goalObj.getString("decData");
                        dealRequest.countryId = goalObj.getString("countryId");
                        dealRequest.countryCode = goalObj.getString("countryCode");
                        dealRequest.notShow = goalObj.optString("notShow");
                        dealRequest.url = goalObj.optString("siteurl");
                        dealRequest.currencyType = goalObj.optString("currencyType");
                        // Label example: goalType "Gift" with payMode "Card" gives "Gift Cards";
                        // when both are "Bank" it gives "Bank payout".
                        text = dealRequest.goalType.equals(dealRequest.payMode)?dealRequest.payMode+" payout":dealRequest.goalType+" "+dealRequest.payMode+"s";
                        imgUrl = dealRequest.icon;
                        countryId = dealRequest.countryId;
                        // MyGoal becomes true when any entry's goal id equals the stored selected
                        // goal.
                        if(session.getSelectedGoalId() == dealRequest.goalId){
                            myGoal = true;
                        }
                        dealRequests.add(dealRequest);
                    }
                    data.put("value", dealRequests);
                    data.put("name", text);
                    data.put("imgUrl", imgUrl);
                    data.put("country", countryId);
                    data.put("MyGoal", myGoal);
                    // countryMap holds a comma-joined list of types for each country id. The deals
                    // type is added at most once, and contains is a substring test on that joined
                    // string.
                    if(!walletScreen.countryMap.containsKey(countryId)) {
                        walletScreen.countryMap.put(countryId,walletScreen.giftsType);
                    }else{
                        if(!walletScreen.countryMap.get(countryId).contains(walletScreen.giftsType)) {
                            walletScreen.countryMap.put(countryId, walletScreen.countryMap.get(countryId) + "," + walletScreen.giftsType);
                        }
                    }

                    // A group is shown when the user's country code matches its first entry or its
                    // country id is Global, and the first entry's notShow text does not contain
                    // the country, e.g. notShow "US,GB" hides it for "GB". An empty group makes
                    // get(0) throw, and the catch below then skips the remaining groups.
                    if(country.equals(dealRequests.get(0).countryCode)||data.get("country").equals("Global")) {
                            if(!dealRequests.get(0).notShow.contains(country)) {
                                // The last group shown decides selectedCountry.
                                walletScreen.selectedCountry = dealRequests.get(0).countryId;
                                walletScreen.filteredGiftcards.add(data);
                            }
                    }
                    walletScreen.giftcards.add(data);
                }
            } catch (Exception e) {
                // Groups added before the error stay in both lists.
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the same grouping as parseDealGroup to recharge options. Every group goes into
     * session.rechargeGroups with no country filter, and its countries are tagged with the
     * recharges type in countryMap. filteredRechargeGroups is only emptied here.
     */
    public void parseRechargeGroup(JSONObject obj, Context ctx, WalletPayoutScreen walletScreen) {
        session = new PreferenceStore(ctx);
        session.filteredRechargeGroups.removeAll(session.filteredRechargeGroups);
        session.rechargeGroups.removeAll(session.rechargeGroups);
        if (obj != null) {
            try {
                JSONArray types = obj.getJSONArray("toParse");
                for (int x = 0; x < types.length(); x++) {
                    String index = types.getString(x);
                    JSONArray typeArray = obj.getJSONArray(index);
                    LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
                    ArrayList<DealRequest> dealRequests = new ArrayList<DealRequest>();
                    String text = "",imgUrl="",countryId="";
                    Boolean myGoal = false;
                    for (int i = 0; i < typeArray.length(); i++) {
                        JSONObject goalObj = typeArray.getJSONObject(i);
                        DealRequest dealRequest = new DealRequest();
                        dealRequest.goalId = Integer.parseInt(goalObj.getString("goalId"));
                        dealRequest.amount = goalObj.getString("goalMoney");
                        dealRequest.goalReward = Integer.parseInt(goalObj.getString("goalReward"));
                        dealRequest.payMode = goalObj.getString("paymentType");
                        dealRequest.icon = goalObj.getString("icon");
                        dealRequest.goalType = goalObj.getString("goalType");
                        dealRequest.decData = goalObj.getString("decData");
                        dealRequest.countryId = goalObj.getString("countryId");
                        // Unlike the deals parser, notShow is required here, so an entry without
                        // it stops the remaining groups.
                        dealRequest.notShow = goalObj.getString("notShow");
                        dealRequest.currencyType = goalObj.optString("currencyType");
                        text = dealRequest.goalType.equals(dealRequest.payMode)?dealRequest.payMode+" payout":dealRequest.goalType+" "+dealRequest.payMode+"s";
                        imgUrl = dealRequest.icon;
                        countryId = dealRequest.countryId;
                        if(session.getSelectedGoalId() == dealRequest.goalId){
                            myGoal = true;
                        }
                        dealRequests.add(dealRequest);
                    }
                    data.put("value", dealRequests);
                    data.put("name", text);
                    data.put("imgUrl", imgUrl);
                    data.put("country", countryId);
                    data.put("MyGoal", myGoal);
                    // Appends the recharges type after any type the deals pass wrote, e.g. a
                    // country already holding giftsType ends up with giftsType, a comma, then
                    // rechargesType.
                    if(!walletScreen.countryMap.containsKey(countryId)) {
                        walletScreen.countryMap.put(countryId,walletScreen.rechargesType);
                    }else{
                        if(!walletScreen.countryMap.get(countryId).contains(walletScreen.rechargesType)) {
                            walletScreen.countryMap.put(countryId, walletScreen.countryMap.get(countryId) + "," + walletScreen.rechargesType);
                        }
                    }
                    session.rechargeGroups.add(data);
                }
            } catch (Exception e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds session.earnings from CompleteDetail, joining each date and time with a space, and
     * returns true when the whole array parsed.
     */
    public boolean parseHistory(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        boolean success = false;
        if (response != null) {

            try {

                JSONObject result = new JSONObject(response);
                status = result.getString("status");
                JSONArray arrayObj = result.getJSONArray("CompleteDetail");
                // Cleared after the array lookup, so a body without CompleteDetail keeps the
                // previous earnings.
                session.earnings.removeAll(session.earnings);
                for (int i = 0; i < arrayObj.length(); i++) {
                    JSONObject jobj = arrayObj.getJSONObject(i);
                    Offer offer = new Offer();
                    offer.setDate(jobj.getString("createdDate") + " " + jobj.getString("createTime"));
                    offer.setMode(jobj.getString("rewardSource"));
                    offer.setPoint(jobj.getString("rewardAmount"));
                    session.earnings.add(offer);
                    offer = new Offer();
                }
                // Reversed after filling, so the list runs opposite to the server's order, e.g.
                // entries A, B, C are stored as C, B, A.
                Collections.reverse(session.earnings);
                success = true;
            } catch (JSONException e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Stores the about, privacy policy and terms URLs. status is read last, so a missing URL key
     * leaves status at its previous value while the URLs before it are already saved.
     */
    public void parseAbout(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        if (response != null) {
            try {
                JSONObject result = new JSONObject(response);
                session.setAboutUrl(result.getString("about"));
                session.setPpUrl(result.getString("privacyPolicyUrl"));
                session.setTcUrl(result.getString("termsconditionsUrl"));
                status = result.getString("status");
            } catch (JSONException e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the message, status and payout verification type; the type becomes an empty string
     * when absent.
     */
    public void parseVerification(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        if (response != null) {
            try {
                JSONObject result = new JSONObject(response);
                String message = result.getString("message");
                session.setMessage(message);
                status = result.getString("status");
                session.setPayoutVerificationType(result.optString("payoutVerificationType"));
            } catch (JSONException e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the server status as an int, or 0 for a null response or a JSON error. On status 1
     * it saves the chosen campaign's key, reward, category, package, name and URLs into the store.
     */
    public int parseCampaignDetail(String response, Context ctx) {
        session = new PreferenceStore(ctx);
        // This local shadows the status field, so the field is updated through this.status.
        int status = 0;
        if (response != null) {
            try {

                JSONObject result = new JSONObject(response);
                this.status = result.getString("status");
                String message = result.optString("message");
                session.setMessage(message);
                if (result.getInt("status") == 1) {

                    session.setMessage(result.getString("message"));
                    session.setSelCampId(result.getString("campaignKey"));
                    // reward must be an integer in the JSON and is stored as a float.
                    session.setSelCampReward((float) result.getInt("reward"));
                    session.setSelPackageCat(result.getInt("category"));
                    session.setSelPackageName(result.getString("packageName"));
                    session.setSpecialCampName(result.optString("appName"));
                    // Scaled by 1000 as in parseCampaigns, e.g. 45 becomes 45000.
                    session.setSelPackageTime(result.getInt("timeOpenedApp") * 1000);
                    // Resets the selection status to empty for the newly chosen campaign.
                    session.setSelStatus("");
                    session.specialCampImageUrl = result.getString("imageUrl");
                    session.specialCampPSUrl = result.getString("pSUrl");
                    session.specialCampTrackingUrl = result.getString("clientTrackingUrl");
                }
                // Read again after the detail block; if that block threw, the return value stays
                // 0.
                status = result.getInt("status");
            } catch (JSONException e) {
                session.setMessage(ctx.getString(R.string.conn_failed));
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Fills the fragment's in-progress list with one map per tracked app. Returns false when
     * context or result is null or empty, or when parsing fails. On bad input the status is forced
     * to "0", but on a parse failure only the message changes, so the status may already hold the
     * value read before the error.
     */
    public boolean parseRetentionList(Context context, String result, RetentionHistoryFragment fragment) {

        boolean success = true;
        if(context!=null&&result!=null&&result.length()>0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Cleared before the status check, so a status other than "1" leaves the list
                // empty.
                fragment.inProgressItems.removeAll(fragment.inProgressItems);
                fragment.inProgressStatus = jsonObject.getString("status");
                fragment.inProgressMessage = jsonObject.getString("message");
                if (fragment.inProgressStatus.equals("1")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("response");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String pgName = object.getString("packageName");
                        int rewardTotal = 0;
                        String mojoCompleted = "";
                        JSONArray retentionData = object.getJSONArray("retention_data");
                        // Sums the rewards of days marked complete, e.g. completed days of 5 and
                        // 10 give 15.
                        for (int j = 0; j < retentionData.length(); j++) {
                            JSONObject retentionDay = retentionData.getJSONObject(j);
                            if (retentionDay.getString("status").equals("complete")) {
                                rewardTotal += retentionDay.getInt("reward");
                                mojoCompleted = rewardTotal + "";
                            }
                        }
                        // The slash joins the completed sum to the total, so totalMojo reads like
                        // "15/50", or just "50" when no day is complete.
                        if (mojoCompleted.length() > 0) {
                            mojoCompleted += "/";
                        }
                        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                        map.put("campId", object.getString("campId"));
                        map.put("maxDay", object.getString("maxDay"));
                        map.put("totalMojo", mojoCompleted + object.getString("totalMojo"));
                        map.put("leftDay", object.getString("leftDay"));
                        map.put("isClaim", object.getString("isClaim"));
                        map.put("packageName", pgName);
                        map.put("imageUrl", object.getString("imageUrl"));
                        map.put("appName", object.getString("appName"));
                        // The date shown is the app's install date on this device, not a server
                        // value.
                        map.put("createDate", DeviceUtils.getInstallDate(pgName,"dd MMM yyyy",context));
                        // The raw day array is kept in the map as the JSONArray itself.
                        map.put("retention_data", retentionData);
                        fragment.inProgressItems.add(map);
                    }
                }
            } catch (Exception e) {
                fragment.inProgressMessage = context.getString(R.string.conn_failed);
                success = false;
            }
        }else {
            fragment.inProgressStatus = "0";
            success = false;
        }
        return success;
    }

    /**
     * Fills the fragment's completed list with one string map per rewarded day. Returns true
     * whenever the JSON parsed, even if status is not "1" and the list stays empty.
     */
    public boolean parseRewardHistory(Context context, String result, RetentionHistoryFragment fragment) {
        boolean success = false;
        if(context!=null&&result!=null&&result.length()>0&&fragment!=null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                fragment.completedItems.removeAll(fragment.completedItems);
                fragment.completedStatus = jsonObject.getString("status");
                fragment.completedMessage = jsonObject.getString("message");
                if (fragment.completedStatus.equals("1")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("response");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                        map.put("appName", object.getString("appName"));
                        map.put("imageUrl", object.getString("imageUrl"));
                        map.put("reward", object.getString("reward"));
                        map.put("status", object.getString("status"));
                        map.put("day", object.getString("day"));
                        String date = "";
                        // createDate arrives as year-month-day with a 12-hour clock time and is
                        // reformatted as day, short month name and year. A date that fails to
                        // parse is stored as an empty string, and the row is still added.
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            Date parsedDate = format.parse(object.getString("createDate"));
                            format = new SimpleDateFormat("dd MMM yyyy");
                            date = format.format(parsedDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        map.put("createDate", date);
                        fragment.completedItems.add(map);
                    }
                }
                success = true;
            } catch (Exception e) {
                // Only the message changes here; rows added before the error stay in the list.
                fragment.completedMessage = context.getString(R.string.conn_failed);
            }
        }else{
            // fragment may be null in this branch, so the status is only reset when there is one.
            if (fragment != null) {
                fragment.completedStatus = "0";
            }
        }
        return success;
    }

    /**
     * Merges campaign history (historyType "0") and retention history (historyType "1") into
     * fragment.deals, then asks the adapter to refresh. The list is cleared on the calling thread,
     * but each addition and the final refresh are posted with runOnUiThread. Posted tasks run in
     * the order they were posted, so the refresh follows the additions. When the fragment has no
     * activity, rows are skipped and no refresh happens.
     */
    public boolean parseHistoryList(Context context, String result, final DealsFragment4 fragment) {

        boolean success = true;
        if(context!=null&&result!=null&&result.length()>0&&fragment!=null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                fragment.status = jsonObject.getString("status");
                fragment.message = jsonObject.getString("message");
                fragment.deals.removeAll(fragment.deals);
                // The retention array is read only inside this branch, so any other status gives
                // an empty list and a refresh.
                if (fragment.status.equals("1")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("campaign");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                        map.put("historyType", "0");
                        map.put("deviceTracId", object.getString("deviceTracId"));
                        map.put("packageName", object.getString("packageName"));
                        map.put("campaignKey", object.getString("campaignKey"));
                        map.put("imageUrl", object.getString("imageUrl"));
                        map.put("appName", object.getString("appName"));
                        map.put("clientTrackingUrl", object.getString("clientTrackingUrl"));
                        map.put("totalReward", object.optString("totalReward"));
                        String reward = (object.getString("reward"));
                        String category = (object.getString("category"));
                        String timeOpenedApp = (object.getString("timeOpenedApp"));
                        // Empty reward, category or open-time strings become "0", so each map
                        // holds "0" instead of an empty string.
                        if(!(reward.length()>0))reward = "0";
                        map.put("reward", reward);
                        if(!(category.length()>0))category = "0";
                        map.put("category", category);
                        if(!(timeOpenedApp.length()>0))timeOpenedApp = "0";
                        map.put("timeOpenedApp", timeOpenedApp);

                        String date = "";
                        try {
                            // Here the server date is year-month-day only; a parse failure leaves
                            // createDate empty while the row is still kept.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            Date parsedDate = format.parse(object.getString("createDate"));
                            format = new SimpleDateFormat("dd MMM yyyy");
                            date = format.format(parsedDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        map.put("createDate", date);
                        map.put("status", object.getString("status"));
                        map.put("postBack", object.getString("postBack"));
                        if (fragment.getActivity() != null) {
                            // map is final so the posted task can add that same map later on the
                            // UI thread.
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.deals.add(map);
                                }
                            });

                        }
                    }
                    JSONArray retArray = jsonObject.getJSONArray("retention");
                    for (int i = 0; i < retArray.length(); i++) {
                        JSONObject object = retArray.getJSONObject(i);
                        final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                        map.put("historyType", "1");
                        String pgName = object.getString("packageName");
                        JSONArray retentionData = object.getJSONArray("retention_data");
                        int rewardTotal = 0;
                        String mojoCompleted = "";
                        for (int j = 0; j < retentionData.length(); j++) {
                            JSONObject retentionDay = retentionData.getJSONObject(j);
                            if (retentionDay.getString("status").equals("complete")) {
                                rewardTotal += retentionDay.getInt("reward");
                                mojoCompleted = rewardTotal + "";
                            }
                        }
                        if (mojoCompleted.length() > 0) {
                            mojoCompleted += "/";
                        }
                        map.put("campId", object.getString("campId"));
                        map.put("maxDay", object.getString("maxDay"));
                        map.put("totalMojo", object.getString("totalMojo"));
                        map.put("leftDay", object.getString("leftDay"));
                        map.put("packageName", pgName);
                        map.put("imageUrl", object.getString("imageUrl"));
                        map.put("appName", object.getString("appName"));
                        // The retention row's date is the app's install date on this device.
                        map.put("createDate", DeviceUtils.getInstallDate(pgName,"dd MMM yyyy",context));
                        map.put("retention_data", retentionData);
                        if (fragment.getActivity() != null) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.deals.add(map);
                                }
                            });

                        }
                    }
                }
                // Posted after every addition, so the adapter sees the full merged list when it
                // refreshes.
                if (fragment != null && fragment.getActivity() != null && fragment.adapter != null) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.adapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
                // fragment is non-null here because the enclosing branch checked it.
                fragment.message = context.getString(R.string.conn_failed);
                success = false;
            }
        }else {
            if (fragment != null) {
                fragment.status = "0";
            }
            success = false;
        }
        return success;
    }

}
