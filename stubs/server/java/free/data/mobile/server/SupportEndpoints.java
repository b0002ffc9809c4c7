/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * the missing-reward report, social tasks, coupons and the about and support pages.
 * Coupons and the social tasks of each network come from support.json; reports ("reports") and the rewards
 * claimed once ("claims": a coupon by its code, a share by network and task id) are the user's records, the
 * coins go in through user.earn. The pages the app opens and the image of tasks and notifications are plain
 * files under "files/".
 */
package free.data.mobile.server;

import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportEndpoints {

	public static void register(final BackendServer server) {
		final JSONObject support = BackendServer.loadData("support.json");
		final String imageUrl;
		try {
			JSONObject pages = support.getJSONObject("pages");
			for (Iterator<String> names = pages.keys(); names.hasNext();) {
				String name = names.next();
				server.putFile(name, pages.getString(name).getBytes("UTF-8"));
			}
			// no extension: the JVM's URL.getContent() then hands back the stream, as Android's does
			imageUrl = server.putFile("image", Base64.getDecoder().decode(support.getString("image_png")));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read server/support.json", e);
		}
		final String files = imageUrl.substring(0, imageUrl.length() - "image".length());

		server.register("mojo/missing_mojo.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				if (value(form, "app_name").length() == 0) {
					return BackendServer.error("Please name the app whose reward is missing.");
				}
				JSONObject report = new JSONObject(form).put("date_reported", User.now());
				report.remove("token");
				report.remove("auth_token");
				List<JSONObject> reports = user.records("reports");
				reports.add(report);
				return BackendServer.ok("We have received your report #" + reports.size() + " about "
						+ report.getString("app_name") + " and will check it within 48 hours.");
			}
		});

		server.register("mojo/coupon.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				String code = value(form, "code").toUpperCase();
				JSONObject coupon = find(support.getJSONArray("coupons"), "code", code);
				if (coupon == null) {
					return BackendServer.error("The coupon code " + code + " is not valid.");
				}
				if (claimed(user, "coupon", code)) {
					return BackendServer.error("You have already used the coupon " + code + ".");
				}
				int coins = coupon.getInt("coins");
				user.earn(coins, "Coupon " + code, "coupon");
				claim(user, "coupon", code, coins);
				return BackendServer.ok("Coupon " + code + " applied: " + coins + " coins added to your balance.");
			}
		});

		server.register("mojo/social_list.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				String type = value(form, "type");
				JSONArray tasks = support.getJSONObject("social").optJSONArray(type);
				JSONArray open = new JSONArray();
				for (int i = 0; tasks != null && i < tasks.length(); i++) {
					JSONObject task = tasks.getJSONObject(i);
					if (!claimed(user, type, task.getString("id"))) {
						open.put(new JSONObject(task.toString()).put("shareImage", imageUrl).put("appIcon", imageUrl));
					}
				}
				return BackendServer.ok("").put("response", open);
			}
		});

		server.register("mojo/social_user.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				List<JSONObject> accounts = user.records("social");
				for (Iterator<JSONObject> it = accounts.iterator(); it.hasNext();) {
					if (it.next().optString("socialType").equals(value(form, "socialType"))) {
						it.remove();
					}
				}
				JSONObject account = new JSONObject(form).put("date", User.now());
				account.remove("token");
				account.remove("auth_token");
				accounts.add(account);
				return BackendServer.ok("");
			}
		});

		server.register("mojo/share_claim.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				String type = value(form, "socialType");
				JSONArray tasks = support.getJSONObject("social").optJSONArray(type);
				JSONObject task = tasks == null ? null : find(tasks, "id", value(form, "id"));
				if (task == null) {
					return BackendServer.error("This share task is not available.");
				}
				if (claimed(user, type, task.getString("id"))) {
					return BackendServer.error("You have already claimed the reward for \"" + task.getString("appName") + "\".");
				}
				int coins = task.getInt("reward");
				user.earn(coins, task.getString("appName"), "social");
				claim(user, type, task.getString("id"), coins);
				JSONObject answer = BackendServer.ok("You earned " + coins + " coins for \"" + task.getString("appName") + "\".");
				if (type.equals("share")) {	// the plain share: the app offers the text and the user's invite link to share
					answer.put("text", task.getString("shareText")).put("link", support.getString("share_link") + user.referralCode);
				}
				return answer;
			}
		});

		// open: the session check is made here, so that every answer carries the three keys parseAbout reads first
		server.register("mojo/about.json", false, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User none, Map<String, String> form, BackendServer.Request req) throws Exception {
				User user = server.userById(form.get("userId"));
				boolean signedIn = user != null && user.authToken != null && user.authToken.equals(form.get("auth_token"));
				JSONObject answer = signedIn ? BackendServer.ok("")
						: new JSONObject().put("status", "2").put("message", "Session expired");
				return answer.put("about", files + "about.html").put("privacyPolicyUrl", files + "privacy.html")
						.put("termsconditionsUrl", files + "terms.html");
			}
		});
	}

	private static String value(Map<String, String> form, String name) {
		return form.get(name) == null ? "" : form.get(name).trim();
	}

	private static JSONObject find(JSONArray list, String key, String value) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString(key).equalsIgnoreCase(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean claimed(User user, String kind, String key) {
		for (JSONObject claim : user.records("claims")) {
			if (claim.optString("kind").equals(kind) && claim.optString("key").equals(key)) {
				return true;
			}
		}
		return false;
	}

	private static void claim(User user, String kind, String key, int coins) throws Exception {
		user.records("claims").add(new JSONObject().put("kind", kind).put("key", key).put("reward", coins).put("date", User.now()));
	}
}
