/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * sign-in / sign-up ("mojo/login.json", read by ResponseParser.parseLogin) and the user's details
 * ("mojo/user_details.json", read by ResponseParser.parseUserDetails).
 */
package free.data.mobile.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountEndpoints {

	public static void register(final BackendServer server) {
		server.register("mojo/login.json", false, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User none, Map<String, String> form, BackendServer.Request req) throws Exception {
				String email = form.get("email") == null ? "" : form.get("email").trim();
				String password = form.get("password") == null ? "" : form.get("password");
				if (email.length() == 0 || password.length() == 0) {
					return BackendServer.error("Please enter your e-mail and password.");
				}
				JSONObject settings = server.catalogue().getJSONObject("settings");
				User user = server.userByEmail(email);
				String message;
				if (user == null) {
					user = server.addUser(email, password);
					user.payoutVerificationType = settings.optString("payoutVerificationType");
					JSONObject bonus = settings.getJSONObject("signup_bonus");
					user.credit(bonus.optInt("reward"));
					user.amount += bonus.optDouble("amount", 0);
					user.totalData += bonus.optInt("data");
					user.dataEarned += bonus.optInt("data");
					message = "Welcome to Free Data Mobile!";
				} else if (!user.password.equals(password)) {
					return BackendServer.error("Wrong password for " + user.email + ".");
				} else {
					message = "Welcome back!";
				}
				user.newSession();

				JSONObject answer = BackendServer.ok(message);
				answer.put("userId", user.id);
				answer.put("referralCode", user.referralCode);
				answer.put("userName", user.userName);
				answer.put("reward", user.reward);
				answer.put("amount", user.amountText());
				answer.put("auth_token", user.authToken);
				answer.put("token", user.accessToken);
				answer.put("loginKey", user.loginKey);
				answer.put("recharge", settings.getString("recharge"));
				answer.put("active_api", settings.getString("active_api"));
				answer.put("payoutVerificationType", user.payoutVerificationType);
				answer.put("referralReward", settings.getString("referralReward"));
				answer.put("referalUser", user.referredBy.length() > 0 ? "1" : "0");
				answer.put("isSecure", user.payoutPassword.length() > 0 ? "1" : "0");
				answer.put("menu_data", server.catalogue().getJSONArray("menu_data"));
				answer.put("currency_code", settings.getString("currency_code"));
				answer.put("total_data", String.valueOf(user.totalData));
				answer.put("min_recharge", settings.getInt("min_recharge"));
				answer.put("notification", String.valueOf(user.notifications));
				user.notifications = 0;
				return answer;
			}
		});

		server.register("mojo/user_details.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject level = level(server.catalogue().getJSONArray("levels"), user.totalEarned);
				int payoutTotal = 0;
				for (JSONObject payout : user.records("payouts")) {
					payoutTotal += (int) Math.round(payout.optDouble("amount", 0));
				}
				int referrals = 0, activeReferrals = 0;
				for (User other : server.users()) {
					if (other.referredBy.equals(user.id)) {
						referrals++;
						if (!other.records("earnings").isEmpty()) {
							activeReferrals++;
						}
					}
				}

				JSONObject answer = BackendServer.ok("");
				answer.put("currentBalance", user.reward);
				answer.put("amount", user.amountText());
				answer.put("userEmail", user.email);
				answer.put("totalRewards", user.totalEarned);
				answer.put("NoOfPayout", user.records("payouts").size());
				answer.put("totalPayout", payoutTotal);
				answer.put("level_id", level.getInt("id"));
				answer.put("profileImage", user.profileImage);
				answer.put("lavel_name", level.getString("name"));
				answer.put("level_point", user.totalEarned);
				answer.put("referalIncome", user.referralIncome);
				answer.put("total_referals", referrals);
				answer.put("active_referals", activeReferrals);
				answer.put("total_rewrds", user.totalEarned);
				answer.put("pandingBalance", user.pendingReward);
				answer.put("bonusLeft", user.bonusLeft);
				answer.put("fileSize", user.dataEarned + " MB");
				answer.put("referralStatus", user.referredBy.length() > 0 ? "1" : "0");
				answer.put("total_data", String.valueOf(user.totalData));
				answer.put("goalId", user.goalId);
				answer.put("goalMoney", user.goalMoney);
				answer.put("goalReward", user.goalReward);
				answer.put("paymentType", user.paymentType);
				answer.put("icon", user.profileImage);
				answer.put("userMobile", user.mobile);
				answer.put("payPalEmail", user.paypalEmail);
				answer.put("age", user.age);
				answer.put("userName", user.userName);
				answer.put("isSecure", user.payoutPassword.length() > 0 ? "1" : "0");
				answer.put("checkPassword", user.password.length() > 0 ? "1" : "0");
				answer.put("recharge", server.catalogue().getJSONObject("settings").getString("recharge"));
				return answer;
			}
		});
	}

	/** The highest level whose points the coins earned in all reach. */
	static JSONObject level(JSONArray levels, int points) throws Exception {
		JSONObject level = levels.getJSONObject(0);
		for (int i = 1; i < levels.length(); i++) {
			if (levels.getJSONObject(i).getInt("points") <= points) {
				level = levels.getJSONObject(i);
			}
		}
		return level;
	}
}
