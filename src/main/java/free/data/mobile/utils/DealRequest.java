package free.data.mobile.utils;

// One payout goal (gift card, product, recharge) of the wallet.
public class DealRequest {
	public int goalId;
	public String amount;
	public int goalReward;
	public String payMode;
	public String icon;
	public String goalType;
	public String decData;
	public String countryId;
	public String countryCode;
	public String notShow;
	public String url;
	public String currencyType;
}
