/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * history, retention history, referral and profile. The histories list the user's "earnings", "payouts", "data"
 * and "retention" records (see User); the profile answers change the user's details and the files it was sent.
 */
package free.data.mobile.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryEndpoints {

	public static void register(final BackendServer server) {
		// earnings tab: the app reverses the list, so the oldest goes first
		server.register("mojo/camp_hist.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject earning : user.records("earnings")) {
					String[] date = date(earning.getString("date"), "dd-MM-yyyy HH:mm:ss").split(" ");
					String source = earning.optString("appName");
					list.put(new JSONObject().put("createdDate", date[0]).put("createTime", date[1])
							.put("rewardSource", source.length() > 0 ? source : earning.optString("mode"))
							.put("rewardAmount", earning.get("reward").toString()));
				}
				return BackendServer.ok("").put("CompleteDetail", list);
			}
		});

		// recharges tab: newest first; a payout of money shows its amount, one of coins its coins
		server.register("mojo/payout_history.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject payout : newestFirst(user.records("payouts"))) {
					double amount = payout.optDouble("amount", 0);
					String amountText = amount == Math.floor(amount) ? String.valueOf((long) amount)
							: String.format(Locale.US, "%.2f", amount);
					list.put(new JSONObject().put("pay_id", payout.get("id").toString()).put("pay_date", payout.getString("date"))
							.put("pay_point", payout.optInt("coins") > 0 ? String.valueOf(payout.optInt("coins")) : amountText)
							.put("pay_mode", payout.getString("mode")).put("pay_amount", amountText)
							.put("pay_source", payout.optString("source")));
				}
				return BackendServer.ok("").put("Payouts", list);
			}
		});

		// earned data tab
		server.register("mojo/data_history.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject data : newestFirst(user.records("data"))) {
					list.put(new JSONObject().put("create_date", date(data.getString("date"), "dd-MM-yyyy HH:mm:ss"))
							.put("app_name", data.optString("appName")).put("data", data.get("data").toString()));
				}
				return BackendServer.ok("").put("response", list);
			}
		});

		// retention history, in progress: the apps with days still to come; Claim shows when a day is due
		server.register("mojo/in_progress_retention.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject app : user.records("retention")) {
					JSONArray days = app.getJSONArray("retention_data");
					boolean open = false, claim = false;
					for (int i = 0; i < days.length(); i++) {
						open |= DealEndpoints.due(days.getJSONObject(i)) != null;
						claim |= Boolean.TRUE.equals(DealEndpoints.due(days.getJSONObject(i)));
					}
					if (!open) {
						continue;
					}
					long daysGone = (System.currentTimeMillis() - parse(app.getString("createDate")).getTime()) / 86400000L;
					list.put(new JSONObject().put("packageName", app.getString("packageName"))
							.put("campId", app.get("campId").toString()).put("maxDay", app.get("maxDay").toString())
							.put("totalMojo", app.get("totalMojo").toString())
							.put("leftDay", String.valueOf(Math.max(0, app.getInt("maxDay") - daysGone)))
							.put("isClaim", claim ? "1" : "0").put("imageUrl", app.optString("imageUrl"))
							.put("appName", app.getString("appName")).put("retention_data", days));
				}
				return BackendServer.ok(list.length() == 0 ? "You have no retention offers in progress." : "")
						.put("response", list);
			}
		});

		// retention history, completed: one row a day kept (complete) or missed (fail)
		server.register("mojo/completed_retention.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject app : newestFirst(user.records("retention"))) {
					JSONArray days = app.getJSONArray("retention_data");
					for (int i = 0; i < days.length(); i++) {
						JSONObject day = days.getJSONObject(i);
						if (!day.getString("status").equals("start")) {
							list.put(new JSONObject().put("appName", app.getString("appName"))
									.put("imageUrl", app.optString("imageUrl")).put("reward", day.get("reward").toString())
									.put("status", day.getString("status")).put("day", day.get("day").toString())
									.put("createDate", app.getString("createDate")));
						}
					}
				}
				return BackendServer.ok(list.length() == 0 ? "You have no completed retention offers." : "")
						.put("response", list);
			}
		});

		// referral screen: the counts of the users this one referred and the link carrying the referral code
		server.register("mojo/referral.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				int referred = 0, inactive = 0;
				for (User other : server.users()) {
					if (other.referredBy.equals(user.id)) {
						referred++;
						inactive += other.records("earnings").isEmpty() ? 1 : 0;
					}
				}
				String reward = server.catalogue().getJSONObject("settings").getString("referralReward");
				return BackendServer.ok("")
						.put("shareLink", "https://play.google.com/store/apps/details?id=free.data.mobile&referrer=<ReferralCode>")
						.put("shareText", "Get <b>" + reward + " Mojos</b> for every friend who joins with your code.")
						.put("friendReferred", "Friends referred: <b>" + referred + "</b>")
						.put("earnedReferrals", "Earned from referrals: <b>" + user.referralIncome + "</b>")
						.put("inactiveFriend", "Friends not active yet: <b>" + inactive + "</b>")
						.put("referralReward", reward);
			}
		});

		// the profile again (after a secure mode change)
		server.register("mojo/profile.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				return BackendServer.ok("").put("profileImage", user.profileImage)
						.put("isSecure", user.payoutPassword.length() > 0 ? "1" : "0");
			}
		});

		// one path, three changes: the referrer (referral), the name (userName) or the age (age)
		server.register("mojo/update_name.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				if (form.containsKey("referral")) {
					return addReferrer(server, user, form.get("referral").trim());
				} else if (form.containsKey("userName")) {
					String name = form.get("userName").trim();
					if (name.length() == 0) {
						return BackendServer.error("Please enter your name.");
					}
					user.userName = name;
					return BackendServer.ok("Your name has been changed.");
				}
				String age = form.get("age") == null ? "" : form.get("age").trim();
				if (!age.matches("[1-9][0-9]?")) {
					return BackendServer.error("Please enter a valid age.");
				}
				user.age = age;
				return BackendServer.ok("Your age has been changed.");
			}
		});

		server.register("mojo/update_email.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				String email = form.get("paypalEmail") == null ? "" : form.get("paypalEmail").trim();
				if (user.payoutPassword.length() > 0 && !user.payoutPassword.equals(form.get("password"))) {
					return BackendServer.error("Wrong password.");
				} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return BackendServer.error("Please enter a valid PayPal e-mail.");
				}
				user.paypalEmail = email;
				return BackendServer.ok("Your PayPal e-mail is now " + email + ".");
			}
		});

		server.register("mojo/password_update.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				String newPass = form.get("newPass") == null ? "" : form.get("newPass");
				if (!user.password.equals(form.get("oPass") == null ? "" : form.get("oPass"))) {
					return BackendServer.error("Your old password is wrong.");
				} else if (newPass.length() == 0) {
					return BackendServer.error("Please enter a new password.");
				}
				user.password = newPass;
				return BackendServer.ok("Your password has been changed.");
			}
		});

		// with no mail service here, the reset is kept as a record of the user
		server.register("mojo/forgot_pw.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				user.records("password_resets").add(new JSONObject().put("email", user.email).put("date", User.now()));
				return BackendServer.ok("A link to reset your password has been sent to " + user.email + ".");
			}
		});

		// secure payout mode: on with the password sent (none: the account's), off with the payout password
		server.register("mojo/secure_pwd.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				String password = form.get("password") == null ? "" : form.get("password");
				if (user.payoutPassword.length() > 0) {
					if (!user.payoutPassword.equals(password)) {
						return BackendServer.error("Wrong password.");
					}
					user.payoutPassword = "";
					return BackendServer.ok("Secure mode is off.");
				}
				user.payoutPassword = password.length() > 0 ? password : user.password;
				return BackendServer.ok("Secure mode is on: payouts ask for your password.");
			}
		});

		// the picture (multipart "uploadedfile"): kept and served, its address is the user's profile image
		server.register("mojo/change_pic.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				if (req.fileBytes == null || req.fileBytes.length == 0) {
					return BackendServer.error("Please choose a valid image.");
				}
				String type = req.fileName.contains(".") ? req.fileName.substring(req.fileName.lastIndexOf('.')) : ".jpg";
				user.profileImage = server.putFile("profile_" + user.id + "_" + System.currentTimeMillis() + type, req.fileBytes);
				return BackendServer.ok("Your picture has been changed.").put("profileImage", user.profileImage);
			}
		});
	}

	/** The referrer's code is added once; the referrer is credited the referral reward. */
	static JSONObject addReferrer(BackendServer server, User user, String code) throws Exception {
		User referrer = null;
		for (User other : server.users()) {
			referrer = other.referralCode.equalsIgnoreCase(code) ? other : referrer;
		}
		JSONObject answer;
		if (user.referredBy.length() > 0) {
			answer = BackendServer.error("You have already added a referrer.");
		} else if (referrer == user) {
			answer = BackendServer.error("You cannot add your own referral code.");
		} else if (referrer == null) {
			answer = BackendServer.error("The referral code " + code + " does not exist.");
		} else {
			int reward = server.catalogue().getJSONObject("settings").getInt("referralReward");
			user.referredBy = referrer.id;
			referrer.referralIncome += reward;
			referrer.earn(reward, "Referral: " + user.userName, "referral");
			answer = BackendServer.ok("Referrer added: " + referrer.userName + " thanks you!");
		}
		return answer.put("referal_updated", user.referredBy.length() > 0 ? "1" : "0");
	}

	static List<JSONObject> newestFirst(List<JSONObject> records) {
		List<JSONObject> list = new ArrayList<JSONObject>(records);
		Collections.reverse(list);
		return list;
	}

	static Date parse(String date) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
	}

	/** A record's date ("yyyy-MM-dd HH:mm:ss") in the given form. */
	static String date(String date, String form) throws Exception {
		return new SimpleDateFormat(form, Locale.US).format(parse(date));
	}
}
