/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * one account, kept in memory.
 */
package free.data.mobile.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class User {
	private static final SecureRandom RANDOM = new SecureRandom();

	public final String id;
	public final String email;
	public String password;
	public final String referralCode;

	// the session of the last sign-in: tokens of 32 characters, new at each sign-in
	public String authToken;
	public String accessToken;
	public String loginKey;

	// balances
	public int reward;				// coin balance ("reward", "currentBalance")
	public double amount;			// wallet money ("amount", see amountText)
	public int totalData;			// data balance in MB ("total_data")
	public int totalEarned;			// coins earned in all ("totalRewards", "total_rewrds", the level)
	public int dataEarned;			// MB earned in all ("fileSize")
	public int pendingReward;		// coins of tasks started, not yet credited ("pandingBalance")
	public int bonusLeft;			// ("bonusLeft")
	public int referralIncome;		// coins earned through referred users ("referalIncome")
	public int notifications;		// new notifications, handed out (and cleared) at sign-in

	// profile
	public String userName;
	public String age = "";
	public String mobile = "0";		// "0" = none
	public String paypalEmail = "";
	public String profileImage = "";
	public String payoutPassword = "";	// "" = secure payout mode off
	public String payoutVerificationType = "";
	public String referredBy = "";		// the referrer's user id, "" = none
	public int goalId;
	public int goalMoney;
	public int goalReward;
	public String paymentType = "";

	/**
	 * Records of the other areas by kind, each a JSON object. Shared kinds (dates are "yyyy-MM-dd HH:mm:ss"):
	 * "tasks" (one per install offer started: deviceTracId, campaignKey, packageName, appName, imageUrl,
	 * clientTrackingUrl, reward, totalReward, category, timeOpenedApp, createDate, status start/complete/fail,
	 * postBack); "retention" (one per installed app with retention days: campId, packageName, appName, imageUrl,
	 * maxDay, totalMojo, createDate, retention_data [ {id, day, reward, status start/complete/fail, due} ]);
	 * "earnings" (every credit: appName, reward, mode, date); "payouts" (id, mode, amount, coins, source,
	 * status, date); "data" (free data earned: appName, data in MB, date).
	 * User details count the "payouts" records and add up their numeric "amount"; a referred user
	 * with "earnings" records counts as an active referral.
	 */
	private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();

	public User(String id, String email, String password) {
		this.id = id;
		this.email = email;
		this.password = password;
		this.referralCode = id;		// numeric, as the app's referrer field takes digits
		this.userName = email.indexOf('@') > 0 ? email.substring(0, email.indexOf('@')) : email;
	}

	public List<JSONObject> records(String kind) {
		List<JSONObject> list = records.get(kind);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			records.put(kind, list);
		}
		return list;
	}

	/** Adds earned coins to the balance and to the coins earned in all. */
	public void credit(int coins) {
		reward += coins;
		totalEarned += coins;
	}

	/** Credits coins earned by a job and keeps its "earnings" record. */
	public void earn(int coins, String appName, String mode) throws Exception {
		credit(coins);
		records("earnings").add(new JSONObject().put("appName", appName).put("reward", coins).put("mode", mode)
				.put("date", now()));
	}

	/** The date of a record: "yyyy-MM-dd HH:mm:ss". */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** The wallet money as the app shows it: "25" or "25.50". */
	public String amountText() {
		return amount == Math.floor(amount) ? String.valueOf((long) amount) : String.format(Locale.US, "%.2f", amount);
	}

	/** A new sign-in: new tokens, so the tokens of an earlier sign-in are refused. */
	public void newSession() {
		authToken = token();
		accessToken = token();
		loginKey = token();
	}

	private static String token() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b & 0xff));
		}
		return text.toString();
	}
}
