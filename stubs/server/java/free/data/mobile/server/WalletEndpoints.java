/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * the wallet: data plans, recharges and payouts, from the catalogue in wallet.json and the user's balances.
 * Every payout checks the payout verification the user's payoutVerificationType asks for ("1" the Google account
 * of the user-info answer below, "2" the mobile number confirmed at mobile_confirmation), the payout password
 * (secure mode) and the balance, takes the amount off and keeps a "payouts" record.
 * With no SMS service here, the coupon payout's OTP is told in the answer's message.
 * "oauth2/userinfo" stands in for Google's user-info service: the id of the account named in the local token.
 */
package free.data.mobile.server;

import static free.data.mobile.server.DealEndpoints.find;

import com.digits.sdk.android.DigitsSession;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletEndpoints {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void register(final BackendServer server) {
		final JSONObject wallet = BackendServer.loadData("wallet.json");
		final Map<String, String> confirmedMobiles = new HashMap<String, String>();	// user id -> mobile
		final Map<String, JSONObject> pendingOtps = new HashMap<String, JSONObject>();	// user id -> goalId, mobile, otp
		final Map<String, Integer> couponsGiven = new HashMap<String, Integer>();		// goalId -> codes handed out

		server.register("mojo/data_recharge_plan.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				return BackendServer.ok("").put("response", wallet.getJSONArray("data_plans"));
			}
		});

		server.register("mojo/redeem_data.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject plan = find(wallet.getJSONArray("data_plans"), "id", form.get("plan_id"));
				if (plan == null) {
					return BackendServer.error("This data plan is not available.");
				}
				int mb = plan.getInt("data_in_mb");
				if (mb > user.totalData) {
					return BackendServer.error("You need " + mb + " MB of data for this plan; you have " + user.totalData + " MB.");
				}
				user.totalData -= mb;
				user.amount += plan.getDouble("data_price");
				return BackendServer.ok("Data redeemed.").put("main_balance", user.amountText())
						.put("total_data", String.valueOf(user.totalData));
			}
		});

		server.register("mojo/recharge_operator.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject country = wallet.getJSONObject("recharge").getJSONObject(wallet.getString("country"));
				JSONArray operators = new JSONArray();
				for (int i = 0; i < country.getJSONArray("operators").length(); i++) {
					JSONObject operator = country.getJSONArray("operators").getJSONObject(i);
					operators.put(new JSONObject().put("id", operator.getString("id")).put("name", operator.getString("name"))
							.put("country_id", wallet.getString("country")).put("check_mobile_accepted", "1"));
				}
				return BackendServer.ok("").put("prefix", country.getString("prefix")).put("operator_data",
						new JSONObject().put("response", new JSONObject().put("status", "ok").put("operators", operators)));
			}
		});

		server.register("mojo/recharge_amount.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject country = wallet.getJSONObject("recharge").getJSONObject(wallet.getString("country"));
				JSONObject operator = find(country.getJSONArray("operators"), "id", form.get("operator_id"));
				JSONObject response = new JSONObject().put("status", operator == null ? "error" : "ok");
				JSONArray values = new JSONArray();
				for (int i = 0; operator != null && i < operator.getJSONArray("values").length(); i++) {
					values.put(new JSONObject().put("operator_id", operator.getString("id")).put("check_mobile_accepted", "1")
							.put("operator_currency", country.getString("currency"))
							.put("operator_value", operator.getJSONArray("values").getString(i)));
				}
				return BackendServer.ok("").put("recharge_value", new JSONObject().put("response", response.put("values", values)));
			}
		});

		server.register("mojo/recharge_mobile.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject refused = refusal(user, form, confirmedMobiles);
				if (refused != null) {
					return refused;
				} else if (wrongPassword(user, form)) {
					return verificationType(BackendServer.error("Wrong payout password."), user);
				}
				String mobile = value(form, "mobile").replaceAll("[^0-9]", "");
				double amount = number(value(form, "amount"));
				if (mobile.length() < 7 || mobile.length() > 15 || value(form, "currency_code").length() == 0 && mobile.length() != 10) {
					return verificationType(BackendServer.error("Please enter a valid mobile number."), user);
				} else if (value(form, "operator").length() == 0 || !(amount > 0)) {
					return verificationType(BackendServer.error("Please choose an operator and an amount."), user);
				} else if (amount > user.amount) {
					return verificationType(BackendServer.error("Your wallet balance (" + user.amountText()
							+ ") is too low for a recharge of " + value(form, "amount") + "."), user);
				}
				JSONObject country = wallet.getJSONObject("recharge").getJSONObject(wallet.getString("country"));
				JSONObject operator = find(country.getJSONArray("operators"), "id", form.get("operator"));
				String source = mobile + " " + (operator != null ? operator.getString("name") : form.get("operator"))
						+ (value(form, "circle").length() > 0 ? " " + form.get("circle") : "");
				user.amount -= amount;
				user.records("payouts").add(payout(user, "recharge", amount, 0, source, "success"));
				return verificationType(BackendServer.ok("Recharge of " + value(form, "amount") + " to " + mobile
						+ " is successful."), user).put("amount", user.amountText());
			}
		});

		server.register("mojo/payout_main.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				return BackendServer.ok("").put("setGoalId", user.goalId).put("country", wallet.getString("country"))
						.put("amount", user.amountText()).put("isSecure", user.payoutPassword.length() > 0 ? "1" : "0")
						.put("deals", groups(wallet.getJSONObject("deals"))).put("non_deals", groups(wallet.getJSONObject("non_deals")));
			}
		});

		// a gift card / PayPal / Paytm payout, or the OTP step of a coupon payout (a "mobile" and no "goalType")
		server.register("mojo/payout.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject refused = refusal(user, form, confirmedMobiles);
				JSONObject goal = goal(wallet, form.get("goalId"));
				if (refused != null) {
					return refused;
				} else if (wrongPassword(user, form)) {
					return BackendServer.error("Wrong payout password.");
				} else if (goal == null) {
					return BackendServer.error("This payout is not available.");
				} else if (goal.getInt("goalReward") > user.reward) {
					return BackendServer.error("You need " + goal.getInt("goalReward") + " coins for this payout; you have "
							+ user.reward + ".");
				}
				String mode = goal.getString("paymentType");
				if (mode.equals("coupon")) {
					String mobile = value(form, "mobile");
					if (!mobile.matches("[0-9]{10}")) {
						return BackendServer.error("Please enter a valid 10 digit mobile number.");
					}
					String otp = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
					pendingOtps.put(user.id, new JSONObject().put("goalId", goal.getString("goalId")).put("mobile", mobile)
							.put("otp", otp));
					return BackendServer.ok("An OTP has been sent to " + mobile + ". Your OTP is " + otp + ".");
				}
				String account = value(form, "paypal_email").trim();
				if (mode.equals("paypal") && !account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return BackendServer.error("Please enter a valid PayPal e-mail.");
				} else if (mode.equals("Paytm") && !account.matches("[0-9]{10}|[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return BackendServer.error("Please enter the e-mail or 10 digit mobile number of your Paytm account.");
				}
				String source = goal.getString("goalType") + (account.length() > 0 ? " " + account : "");
				user.reward -= goal.getInt("goalReward");
				user.records("payouts").add(payout(user, value(form, "pay_mode"), goal.getDouble("goalMoney"),
						goal.getInt("goalReward"), source, "pending"));
				return BackendServer.ok("Your " + goal.getString("goalType") + " payout request has been received. "
						+ "It will reach you within 7 working days.");
			}
		});

		// the OTP of a coupon payout: the coupon
		server.register("mojo/giftcard_otp.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject refused = refusal(user, form, confirmedMobiles);
				JSONObject pending = pendingOtps.get(user.id);
				if (refused != null) {
					return refused;
				} else if (pending == null || !pending.getString("goalId").equals(form.get("goalId"))
						|| !pending.getString("mobile").equals(form.get("mobile"))) {
					return BackendServer.error("Please ask for an OTP first.");
				} else if (!pending.getString("otp").equals(value(form, "otp").trim())) {
					return BackendServer.error("Wrong OTP.");
				}
				JSONObject goal = goal(wallet, pending.getString("goalId"));
				JSONArray codes = goal.getJSONArray("codes");
				Integer given = couponsGiven.get(goal.getString("goalId"));
				given = given == null ? 0 : given;
				if (goal.getInt("goalReward") > user.reward) {
					return BackendServer.error("You need " + goal.getInt("goalReward") + " coins for this payout; you have "
							+ user.reward + ".");
				} else if (given >= codes.length()) {
					return BackendServer.error("Sorry, no " + goal.getString("goalType") + " coupons are left.");
				}
				pendingOtps.remove(user.id);
				couponsGiven.put(goal.getString("goalId"), given + 1);
				user.reward -= goal.getInt("goalReward");
				user.records("payouts").add(payout(user, "coupon", goal.getDouble("goalMoney"), goal.getInt("goalReward"),
						goal.getString("goalType") + " " + pending.getString("mobile"), "success"));
				return BackendServer.ok("Your " + goal.getString("goalType") + " coupon code is " + codes.getString(given)
						+ ". It has also been sent to " + pending.getString("mobile") + ".");
			}
		});

		// Digits verified the number (mobile_code: the id of the Digits stand-in's session): it becomes the payout mobile
		server.register("mojo/mobile_confirmation.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				String mobile = value(form, "mobile_verified");
				if (mobile.replaceAll("[^0-9]", "").length() < 10
						|| !String.valueOf(new DigitsSession(mobile).getId()).equals(form.get("mobile_code"))) {
					return new JSONObject().put("status", "3").put("message", "Please verify your mobile number again.");
				}
				confirmedMobiles.put(user.id, mobile);
				return BackendServer.ok("Your mobile number is verified.");
			}
		});

		server.register("oauth2/userinfo", false, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User none, Map<String, String> form, BackendServer.Request req) throws Exception {
				String account = accountOfToken(value(form, "access_token"));
				if (account == null) {
					return new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Invalid Credentials"));
				}
				return new JSONObject().put("id", googleId(account));
			}
		});
	}

	/** Status "3" when the payout verification the user's type asks for is missing from the form, else null. */
	static JSONObject refusal(User user, Map<String, String> form, Map<String, String> confirmedMobiles) throws Exception {
		String message = null;
		if (user.payoutVerificationType.equals("1") && (value(form, "emailVerified").length() == 0
				|| !googleId(form.get("emailVerified")).equals(form.get("mailVerifedCode")))) {
			message = "Please verify your Google account to get payouts.";
		} else if (user.payoutVerificationType.equals("2") && (value(form, "mobile_verified").length() == 0
				|| !form.get("mobile_verified").equals(confirmedMobiles.get(user.id)))) {
			message = "Please verify your mobile number to get payouts.";
		}
		return message == null ? null : verificationType(new JSONObject().put("status", "3").put("message", message), user);
	}

	/** Secure mode: the payout password must come with the payout. */
	static boolean wrongPassword(User user, Map<String, String> form) {
		return user.payoutPassword.length() > 0 && !user.payoutPassword.equals(form.get("password"));
	}

	static JSONObject verificationType(JSONObject answer, User user) throws Exception {
		return answer.put("payoutVerificationType", user.payoutVerificationType);
	}

	/** The Google account id the user-info service gives an account: digits of its name's SHA-256. */
	static String googleId(String account) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.toLowerCase(Locale.US).getBytes("UTF-8"));
		return new BigInteger(1, hash).toString().substring(0, 21);
	}

	/** The account name of a local token ("local." + URL-safe Base64 of the name), or null. */
	static String accountOfToken(String token) {
		try {
			return token.startsWith("local.") ? new String(java.util.Base64.getUrlDecoder().decode(token.substring(6)), "UTF-8") : null;
		} catch (Exception e) {
			return null;
		}
	}

	static JSONObject payout(User user, String mode, double amount, int coins, String source, String status) throws Exception {
		return new JSONObject().put("id", String.valueOf(user.records("payouts").size() + 1)).put("mode", mode)
				.put("amount", amount).put("coins", coins).put("source", source).put("status", status).put("date", User.now());
	}

	/** Catalogue groups as parseDeals reads them: { "toParse": [keys], key: [goals] }. */
	static JSONObject groups(JSONObject catalogue) throws Exception {
		JSONObject groups = new JSONObject();
		JSONArray keys = new JSONArray();
		for (Iterator<String> it = catalogue.keys(); it.hasNext(); ) {
			String key = it.next();
			JSONArray goals = new JSONArray();
			for (int i = 0; i < catalogue.getJSONArray(key).length(); i++) {
				JSONObject goal = new JSONObject(catalogue.getJSONArray(key).getJSONObject(i).toString());
				goal.remove("codes");
				goals.put(goal.put("icon", goal.optString("icon")));
			}
			keys.put(key);
			groups.put(key, goals);
		}
		return groups.put("toParse", keys);
	}

	static JSONObject goal(JSONObject wallet, String goalId) throws Exception {
		for (String part : new String[] {"deals", "non_deals"}) {
			JSONObject groups = wallet.getJSONObject(part);
			for (Iterator<String> it = groups.keys(); it.hasNext(); ) {
				JSONObject goal = find(groups.getJSONArray(it.next()), "goalId", goalId);
				if (goal != null) {
					return goal;
				}
			}
		}
		return null;
	}

	static String value(Map<String, String> form, String name) {
		return form.get(name) == null ? "" : form.get(name);
	}

	static double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
