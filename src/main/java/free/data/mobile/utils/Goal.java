/*
 * Data holder whose package-private version and value are read outside through getters; getTypeId
 * returns offerWallId and getIconUrl returns imageUrl.
 */
package free.data.mobile.utils;

public class Goal {
	int version = 0;
	public String token = "";
	String value = "";
	public String prefix = "";
	public int offerWallId;
	public String type;
	public String description;
	public String imageUrl;

	public int getTypeId() {
		return offerWallId;
	}

	public String getIconUrl() {
		return imageUrl;
	}
	
	public String getValue() {
		return value;
	}
	
	public int getVersion() {
		return version;
	}
}
