package free.data.mobile.utils;

// One row of the payout (recharge) history or of the earnings history.
public class Offer {
	private String id;
	private String point;
	private String date;
	private String mode;
	private String amount;
	private String source;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCoins() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAppName() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
