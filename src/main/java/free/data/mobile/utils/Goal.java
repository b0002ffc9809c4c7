package free.data.mobile.utils;

public class Goal {
	int version = 0;
	public String token = new String();
	String value = new String();
	public String prefix = "";
	
	public String getValue() {
		return value;
	}
	
	public int getVersion() {
		return version;
	}
}
