package free.data.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import free.data.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PreferenceStore {
	public static ArrayList<Goal> goals = new ArrayList<Goal>();
	public static final LinkedHashMap<Integer, ArrayList<?>> listsById = new LinkedHashMap<Integer, ArrayList<?>>();
	public static final ArrayList<Offer> payouts = new ArrayList<Offer>();
	public static ArrayList<Offer> earnings = new ArrayList<Offer>();
	public static final ArrayList<AppItem> socialApps = new ArrayList<AppItem>();
	public static final ArrayList<OfferInfo> socialTasks = new ArrayList<OfferInfo>();
	public static final ArrayList<LinkedHashMap<String, Object>> rechargeGroups = new ArrayList<LinkedHashMap<String, Object>>();
	public static final ArrayList<LinkedHashMap<String, Object>> filteredRechargeGroups = new ArrayList<LinkedHashMap<String, Object>>();
	public static String specialCampImageUrl = "";
	public static String specialCampPSUrl = "";
	public static String specialCampTrackingUrl = "";

	private static String baseUrl;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public PreferenceStore(Context context) {
		this.context = context;
		baseUrl = context.getString(R.string.base_url);
		prefs = context.getSharedPreferences("MojoSession", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public void reloadPrefs(Context context) {
		prefs = context.getSharedPreferences("MojoSession", Context.MODE_MULTI_PROCESS);
		editor = prefs.edit();
	}

	/** Sign-out: forgets the stored user details and the user's lists. */
	public void clear() {
		editor.clear().commit();
		goals.clear();
		listsById.clear();
		payouts.clear();
		earnings.clear();
		socialApps.clear();
		socialTasks.clear();
		rechargeGroups.clear();
		filteredRechargeGroups.clear();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public static String getSupportUrl() {
		return baseUrl + "mojo/support.html";
	}

	public String getCloneCampUrl() {
		return baseUrl + "mojo/clone_camp.html?sub_id=";
	}

	public String getVideoCampUrl() {
		return baseUrl + "mojo/video_camp.html?sub_id=";
	}

	public String getToken() {
		return getAccessToken();
	}

	public String getServerMessage() {
		return getMessage();
	}

	public String getLocalCountry() {
		return prefs.getString("currentCountry", "");
	}

	public String getSpecialCampId() {
		return getSelCampId();
	}

	public int getSpecialCampPoints() {
		return (int) getSelCampReward();
	}

	public String getPictureFilePath() {
		return new File(context.getExternalFilesDir(null), "profile.jpg").getPath();
	}

	public void addPayout(Offer offer) {
		payouts.add(offer);
	}

	public String getAccessToken() {
		return prefs.getString("accessToken", "");
	}

	public void setAccessToken(String value) {
		editor.putString("accessToken", value).commit();
	}

	public String getAuthToken() {
		return prefs.getString("authToken", "");
	}

	public void setAuthToken(String value) {
		editor.putString("authToken", value).commit();
	}

	public String getMessage() {
		return prefs.getString("message", "");
	}

	public void setMessage(String value) {
		editor.putString("message", value).commit();
	}

	public String getNotification() {
		return prefs.getString("notification", "");
	}

	public void setNotification(String value) {
		editor.putString("notification", value).commit();
	}

	public int getNotificationCount() {
		return prefs.getInt("notificationCount", 0);
	}

	public void setNotificationCount(int value) {
		editor.putInt("notificationCount", value).commit();
	}

	public String getTabsArray() {
		return prefs.getString("tabsArray", "[]");
	}

	public void setTabsArray(String value) {
		editor.putString("tabsArray", value).commit();
	}

	public String getUserId() {
		return prefs.getString("userId", "");
	}

	public void setUserId(String value) {
		editor.putString("userId", value).commit();
	}

	public String getAge() {
		return prefs.getString("age", "");
	}

	public void setAge(String value) {
		editor.putString("age", value).commit();
	}

	public String getCurrencyCode() {
		return prefs.getString("currencyCode", "");
	}

	public void setCurrencyCode(String value) {
		editor.putString("currencyCode", value).commit();
	}

	public String getDataUsage() {
		return prefs.getString("dataUsage", "");
	}

	public void setDataUsage(String value) {
		editor.putString("dataUsage", value).commit();
	}

	public String getEmail() {
		return prefs.getString("email", "");
	}

	public void setEmail(String value) {
		editor.putString("email", value).commit();
	}

	public String getGoogleAdvertisementId() {
		return prefs.getString("googleAdvertisementId", "");
	}

	public void setGoogleAdvertisementId(String value) {
		editor.putString("googleAdvertisementId", value).commit();
	}

	public String getMRupeeMobNum() {
		return prefs.getString("mRupeeMobNum", "");
	}

	public void setMRupeeMobNum(String value) {
		editor.putString("mRupeeMobNum", value).commit();
	}

	public String getPayoutEmailId() {
		return prefs.getString("payoutEmailId", "");
	}

	public void setPayoutEmailId(String value) {
		editor.putString("payoutEmailId", value).commit();
	}

	public String getPayoutEmailUserId() {
		return prefs.getString("payoutEmailUserId", "");
	}

	public void setPayoutEmailUserId(String value) {
		editor.putString("payoutEmailUserId", value).commit();
	}

	public String getPayoutMobileId() {
		return prefs.getString("payoutMobileId", "");
	}

	public void setPayoutMobileId(String value) {
		editor.putString("payoutMobileId", value).commit();
	}

	public String getPayoutMobileNum() {
		return prefs.getString("payoutMobileNum", "");
	}

	public void setPayoutMobileNum(String value) {
		editor.putString("payoutMobileNum", value).commit();
	}

	public String getPayoutVerificationType() {
		return prefs.getString("payoutVerificationType", "");
	}

	public void setPayoutVerificationType(String value) {
		editor.putString("payoutVerificationType", value).commit();
	}

	public String getPaypalEmail() {
		return prefs.getString("paypalEmail", "");
	}

	public void setPaypalEmail(String value) {
		editor.putString("paypalEmail", value).commit();
	}

	public String getProfileImage() {
		return prefs.getString("profileImage", "");
	}

	public void setProfileImage(String value) {
		editor.putString("profileImage", value).commit();
	}

	public String getReferralCode() {
		return prefs.getString("referralCode", "");
	}

	public void setReferralCode(String value) {
		editor.putString("referralCode", value).commit();
	}

	public String getUserMobileNum() {
		return prefs.getString("userMobileNum", "");
	}

	public void setUserMobileNum(String value) {
		editor.putString("userMobileNum", value).commit();
	}

	public String getUserName() {
		return prefs.getString("userName", "");
	}

	public void setUserName(String value) {
		editor.putString("userName", value).commit();
	}

	public boolean isPasswordSet() {
		return prefs.getBoolean("passwordSet", false);
	}

	public void setPasswordSet(boolean value) {
		editor.putBoolean("passwordSet", value).commit();
	}

	public boolean isPayoutSecured() {
		return prefs.getBoolean("payoutSecured", false);
	}

	public void setPayoutSecured(boolean value) {
		editor.putBoolean("payoutSecured", value).commit();
	}

	public boolean isReferer() {
		return prefs.getBoolean("referer", false);
	}

	public void setReferer(boolean value) {
		editor.putBoolean("referer", value).commit();
	}

	public float getDeductTotalReward() {
		return prefs.getFloat("deductTotalReward", 0);
	}

	public void setDeductTotalReward(float value) {
		editor.putFloat("deductTotalReward", value).commit();
	}

	public int getMinRecharge() {
		return prefs.getInt("minRecharge", 0);
	}

	public void setMinRecharge(int value) {
		editor.putInt("minRecharge", value).commit();
	}

	public int getRewards() {
		return prefs.getInt("rewards", 0);
	}

	public void setRewards(int value) {
		editor.putInt("rewards", value).commit();
	}

	public int getSelectedGoalId() {
		return prefs.getInt("selectedGoalId", 0);
	}

	public void setSelectedGoalId(int value) {
		editor.putInt("selectedGoalId", value).commit();
	}

	public String getTotalData() {
		return prefs.getString("totalData", "0");
	}

	public void setTotalData(String value) {
		editor.putString("totalData", value).commit();
	}

	public String getUserBalance() {
		return prefs.getString("userBalance", "");
	}

	public void setUserBalance(String value) {
		editor.putString("userBalance", value).commit();
	}

	public String getSavedData() {
		return prefs.getString("savedData", "[]");
	}

	public void setSavedData(String value) {
		editor.putString("savedData", value).commit();
	}

	public String getSelCampId() {
		return prefs.getString("selCampId", "");
	}

	public void setSelCampId(String value) {
		editor.putString("selCampId", value).commit();
	}

	public float getSelCampReward() {
		return prefs.getFloat("selCampReward", 0);
	}

	public void setSelCampReward(float value) {
		editor.putFloat("selCampReward", value).commit();
	}

	public int getSelPackageCat() {
		return prefs.getInt("selPackageCat", 0);
	}

	public void setSelPackageCat(int value) {
		editor.putInt("selPackageCat", value).commit();
	}

	public String getSelPackageName() {
		return prefs.getString("selPackageName", "");
	}

	public void setSelPackageName(String value) {
		editor.putString("selPackageName", value).commit();
	}

	public String getSelStatus() {
		return prefs.getString("selStatus", "");
	}

	public void setSelStatus(String value) {
		editor.putString("selStatus", value).commit();
	}

	public String getSelTrackingUrl() {
		return prefs.getString("selTrackingUrl", "");
	}

	public void setSelTrackingUrl(String value) {
		editor.putString("selTrackingUrl", value).commit();
	}

	public String getSpecialCampName() {
		return prefs.getString("specialCampName", "");
	}

	public void setSpecialCampName(String value) {
		editor.putString("specialCampName", value).commit();
	}

	public String getSpecialCampUrl() {
		return prefs.getString("specialCampUrl", "");
	}

	public void setSpecialCampUrl(String value) {
		editor.putString("specialCampUrl", value).commit();
	}

	public String getSpecialCampImage() {
		return prefs.getString("specialCampImage", "");
	}

	public void setSpecialCampImage(String value) {
		editor.putString("specialCampImage", value).commit();
	}

	public boolean isChecking() {
		return prefs.getBoolean("checking", false);
	}

	public void setChecking(boolean value) {
		editor.putBoolean("checking", value).commit();
	}

	public boolean isTracking() {
		return prefs.getBoolean("tracking", false);
	}

	public void setTracking(boolean value) {
		editor.putBoolean("tracking", value).commit();
	}

	public boolean isAcharyaRechargeVisible() {
		return prefs.getBoolean("acharyaRechargeVisible", false);
	}

	public void setAcharyaRechargeVisible(boolean value) {
		editor.putBoolean("acharyaRechargeVisible", value).commit();
	}

	public boolean isInternationalRechargeVisible() {
		return prefs.getBoolean("internationalRechargeVisible", false);
	}

	public void setInternationalRechargeVisible(boolean value) {
		editor.putBoolean("internationalRechargeVisible", value).commit();
	}

	public boolean isReviewGiven() {
		return prefs.getBoolean("reviewGiven", false);
	}

	public void setReviewGiven(boolean value) {
		editor.putBoolean("reviewGiven", value).commit();
	}

	public String getEarnedReferrals() {
		return prefs.getString("earnedReferrals", "");
	}

	public void setEarnedReferrals(String value) {
		editor.putString("earnedReferrals", value).commit();
	}

	public String getFriendReferred() {
		return prefs.getString("friendReferred", "");
	}

	public void setFriendReferred(String value) {
		editor.putString("friendReferred", value).commit();
	}

	public String getInactiveFriend() {
		return prefs.getString("inactiveFriend", "");
	}

	public void setInactiveFriend(String value) {
		editor.putString("inactiveFriend", value).commit();
	}

	public String getShareText() {
		return prefs.getString("shareText", "");
	}

	public void setShareText(String value) {
		editor.putString("shareText", value).commit();
	}

	public String getShareUrl() {
		return prefs.getString("shareUrl", "");
	}

	public void setShareUrl(String value) {
		editor.putString("shareUrl", value).commit();
	}

	public String getOfferUrl() {
		return prefs.getString("offerUrl", "");
	}

	public void setOfferUrl(String value) {
		editor.putString("offerUrl", value).commit();
	}

	public void setLoginKey(String value) {
		editor.putString("loginKey", value).commit();
	}

	public void setCurrentCountry(String value) {
		editor.putString("currentCountry", value).commit();
	}

	public void setGoalId(int value) {
		editor.putInt("goalId", value).commit();
	}

	public void setGoalMoney(int value) {
		editor.putInt("goalMoney", value).commit();
	}

	public void setGoalReward(int value) {
		editor.putInt("goalReward", value).commit();
	}

	public void setIconUrl(String value) {
		editor.putString("iconUrl", value).commit();
	}

	public void setLevelId(int value) {
		editor.putInt("levelId", value).commit();
	}

	public void setLevelName(String value) {
		editor.putString("levelName", value).commit();
	}

	public void setLevelPoint(int value) {
		editor.putInt("levelPoint", value).commit();
	}

	public void setPaymentType(String value) {
		editor.putString("paymentType", value).commit();
	}

	public void setReferalUser(boolean value) {
		editor.putBoolean("referalUser", value).commit();
	}

	public void setReferralReward(String value) {
		editor.putString("referralReward", value).commit();
	}

	public void setActiveReferrals(int value) {
		editor.putInt("activeReferrals", value).commit();
	}

	public void setBonus(int value) {
		editor.putInt("bonus", value).commit();
	}

	public void setNoOfPayouts(int value) {
		editor.putInt("noOfPayouts", value).commit();
	}

	public void setPendingBalance(int value) {
		editor.putInt("pendingBalance", value).commit();
	}

	public void setReferralIncome(int value) {
		editor.putInt("referralIncome", value).commit();
	}

	public void setTotalBalance(int value) {
		editor.putInt("totalBalance", value).commit();
	}

	public void setTotalPayout(int value) {
		editor.putInt("totalPayout", value).commit();
	}

	public void setTotalReferrals(int value) {
		editor.putInt("totalReferrals", value).commit();
	}

	public void setTotalRewards(int value) {
		editor.putInt("totalRewards", value).commit();
	}

	public void setSelPackageTime(int value) {
		editor.putInt("selPackageTime", value).commit();
	}

	public void setRechargeVisible(boolean value) {
		editor.putBoolean("rechargeVisible", value).commit();
	}

	public void setTasksLoaded(boolean value) {
		editor.putBoolean("tasksLoaded", value).commit();
	}

	public String getAboutUrl() {
		return prefs.getString("aboutUrl", "");
	}

	public void setAboutUrl(String value) {
		editor.putString("aboutUrl", value).commit();
	}

	public void setAdscendMediaUrl(String value) {
		editor.putString("adscendMediaUrl", value).commit();
	}

	public void setAdworksUrl(String value) {
		editor.putString("adworksUrl", value).commit();
	}

	public String getPpUrl() {
		return prefs.getString("ppUrl", "");
	}

	public void setPpUrl(String value) {
		editor.putString("ppUrl", value).commit();
	}

	public String getTcUrl() {
		return prefs.getString("tcUrl", "");
	}

	public void setTcUrl(String value) {
		editor.putString("tcUrl", value).commit();
	}

	public String getAppDetailsUrl() {
		return "mojo/app_details.json";
	}

	public String getCampHistUrl() {
		return "mojo/camp_hist.json";
	}

	public String getChangePicUrl() {
		return "mojo/change_pic.json";
	}

	public String getClickStartUrl() {
		return "mojo/click_start.json";
	}

	public String getCompletedRetentionUrl() {
		return "mojo/completed_retention.json";
	}

	public String getCompletedTaskUrl() {
		return "mojo/completed_task.json";
	}

	public String getCouponUrl() {
		return "mojo/coupon.json";
	}

	public String getDataHistoryUrl() {
		return "mojo/data_history.json";
	}

	public String getDataRechargePlanUrl() {
		return "mojo/data_recharge_plan.json";
	}

	public String getEarningCheckUrl() {
		return "mojo/earning_check.json";
	}

	public String getEarningPendingUrl() {
		return "mojo/earning_pending.json";
	}

	public String getEarningTryAgainUrl() {
		return "mojo/earning_try_again.json";
	}

	public String getForgotPwUrl() {
		return "mojo/forgot_pw.json";
	}

	public String getFreeDataUrl() {
		return "mojo/free_data.json";
	}

	public String getGiftcardOtpUrl() {
		return "mojo/giftcard_otp.json";
	}

	public String getInProgressRetentionUrl() {
		return "mojo/in_progress_retention.json";
	}

	public String getMissingMojoUrl() {
		return "mojo/missing_mojo.json";
	}

	public String getMobileConfirmationUrl() {
		return "mojo/mobile_confirmation.json";
	}

	public String getOfferWallUrl() {
		return "mojo/offer_wall.json";
	}

	public String getPasswordUpdateUrl() {
		return "mojo/password_update.json";
	}

	public String getPayoutHistoryUrl() {
		return "mojo/payout_history.json";
	}

	public String getPayoutMainUrl() {
		return "mojo/payout_main.json";
	}

	public String getPayoutOtpUrl() {
		return "mojo/payout_otp.json";
	}

	public String getPayoutUrl() {
		return "mojo/payout.json";
	}

	public String getProfileUrl() {
		return "mojo/profile.json";
	}

	public String getRechargeAmountUrl() {
		return "mojo/recharge_amount.json";
	}

	public String getRechargeMobileUrl() {
		return "mojo/recharge_mobile.json";
	}

	public String getRechargeOperatorUrl() {
		return "mojo/recharge_operator.json";
	}

	public String getRedeemDataUrl() {
		return "mojo/redeem_data.json";
	}

	public String getReferralUrl() {
		return "mojo/referral.json";
	}

	public String getRegisterDeviceUrl() {
		return "mojo/register_device.json";
	}

	public String getRetentionCheckListUrl() {
		return "mojo/retention_check_list.json";
	}

	public String getRetentionManualUrl() {
		return "mojo/retention_manual.json";
	}

	public String getRetentionUpdateListUrl() {
		return "mojo/retention_update_list.json";
	}

	public String getSecurePwdUrl() {
		return "mojo/secure_pwd.json";
	}

	public String getSendDataUrl() {
		return "mojo/send_data.json";
	}

	public String getShopUrl() {
		return "mojo/shop.json";
	}

	public String getSocialListUrl() {
		return "mojo/social_list.json";
	}

	public String getSocialUserUrl() {
		return "mojo/social_user.json";
	}

	public String getStartFreeDataUrl() {
		return "mojo/start_free_data.json";
	}

	public String getTaskClickPath() {
		return "mojo/task_click.json";
	}

	public String getTaskListPath() {
		return "mojo/task_list.json";
	}

	public String getUpdateEmailUrl() {
		return "mojo/update_email.json";
	}

	public String getUpdateNameUrl() {
		return "mojo/update_name.json";
	}

	public String getLoginUrl() {
		return "mojo/login.json";
	}

	public String getUserDetailsUrl() {
		return "mojo/user_details.json";
	}

	public String getShareClaimUrl() {
		return "mojo/share_claim.json";
	}

	public String getAboutPageUrl() {
		return "mojo/about.json";
	}
}
