package free.data.mobile.utils;

// One campaign (install or click offer) of the NEW tab, the free-data tab and the in-progress list.
public class Campaign {
	public String campaignKey = "";
	public String appName = "";
	public int category;
	public String packageName = "";
	public String reward = "";
	public String totalReward = "";
	public int timeOpenedApp;
	public String pSUrl = "";
	public String imageUrl = "";
	public String clientTrackingUrl = "";
	public String shareText = "";
	public boolean hasRetention;
	public String retentionText = "";
	public String fileSize = "";
	public String appDesc = "";
	public int webLink;
	public String appInstallData = "";
	public String buttonText = "";
	public String finalButtonText = "";
	public String dialogText = "";
	public boolean needsDetails;	// only the key is known: OfferDescFragment loads the rest

	// special campaign (TaskListFragment -> CampaignDetailFragment)
	public String name = "";
	public String points = "";
	public String url = "";
	public String message = "";
	public String title = "";
	public String note = "";
	public boolean isSpecialCamp;
}
