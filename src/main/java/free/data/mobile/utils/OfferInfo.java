package free.data.mobile.utils;

// One social task (1 facebook, 2 twitter, 3 gplus, 4 share) of the NEW tab.
public class OfferInfo {
	public int socialId;
	public String typeName;
	public String description;
	public boolean publish;
	public String shareText;
	public String shareImage;
	public String imageUrl;
}
