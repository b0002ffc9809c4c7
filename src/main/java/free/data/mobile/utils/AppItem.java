package free.data.mobile.utils;

// One app of the social screen's list.
public class AppItem {
	public int id;
	public String appName;
	public String appDesc;
	public String reward;
	public String shareTitle;
	public String shareImageUrl;
	public String iconUrl;
}
