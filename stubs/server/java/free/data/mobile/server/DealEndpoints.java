/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * deals, shops, free data, in-progress tasks and retention usage.
 *
 * The deals feed (setting deals_feed_url, an outside offer feed in the original), the shops and the free-data apps
 * come from data/server/deals.json, kept in the catalogue under "deals", "shops" and "free_data". A user's
 * running free-data offers are his "free_data" records (campaignKey, appName, use_data in MB, date); the
 * shared kinds "tasks", "retention" and "data" are described in User.
 */
package free.data.mobile.server;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealEndpoints {

	public static void register(final BackendServer server) {
		final JSONObject catalogue = server.catalogue();
		JSONObject data = BackendServer.loadData("deals.json");
		for (String key : new String[] {"deals", "shops", "free_data"}) {
			try {
				catalogue.put(key, data.get(key));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		// the deals feed as DealsFragment2 reads it: each deal's desc2 is a JSON text, click_url the deal's page
		server.register("deals/feed", false, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User none, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray deals = catalogue.getJSONArray("deals"), offers = new JSONArray();
				for (int i = 0; i < deals.length(); i++) {
					JSONObject deal = new JSONObject(deals.getJSONObject(i).toString());
					JSONObject meta = deal.getJSONObject("desc2");
					deal.put("desc2", meta.toString());
					deal.put("click_url", page(server, "deal-" + i, meta.getString("merchant_name"), deal.getString("desc1")));
					offers.put(deal);
				}
				return new JSONObject().put("success", true).put("offers", offers);
			}
		});

		server.register("mojo/shop.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray shops = catalogue.getJSONArray("shops"), tiles = new JSONArray();
				for (int i = 0; i < shops.length(); i++) {
					JSONObject shop = shops.getJSONObject(i);
					tiles.put(new JSONObject().put("image_url", shop.optString("image_url"))
							.put("web_link", page(server, "shop-" + i, shop.getString("name"), "Welcome to our shop.")));
				}
				return BackendServer.ok("").put("response", tiles);
			}
		});

		// the free-data apps, with the user's progress in those he started
		server.register("mojo/free_data.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray apps = catalogue.getJSONArray("free_data"), list = new JSONArray();
				for (int i = 0; i < apps.length(); i++) {
					JSONObject app = new JSONObject(apps.getJSONObject(i).toString());
					JSONObject running = find(user.records("free_data"), "campaignKey", app.getString("campaignKey"));
					app.put("start_camp", running == null ? 0 : 1).put("use_data", running == null ? 0 : running.getDouble("use_data"));
					list.put(app);
				}
				return BackendServer.ok("").put("response", list);
			}
		});

		server.register("mojo/start_free_data.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject app = find(catalogue.getJSONArray("free_data"), "campaignKey", form.get("campId"));
				if (app == null) {
					return BackendServer.error("This free data offer has ended.");
				}
				if (find(user.records("free_data"), "campaignKey", form.get("campId")) == null) {
					user.records("free_data").add(new JSONObject().put("campaignKey", form.get("campId"))
							.put("appName", app.getString("appName")).put("use_data", 0).put("date", User.now()));
				}
				return BackendServer.ok("Free data started for " + app.getString("appName") + ".");
			}
		});

		// the usage of the running apps, AES encrypted with the session's tokens: each whole MB used is credited
		server.register("mojo/send_data.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray usage;
				try {
					usage = new JSONArray(decrypt(form.get("rArraydata"), user.authToken.substring(0, 16), user.accessToken.substring(0, 16)).trim());
				} catch (Exception e) {
					return BackendServer.error("The data usage could not be read.");
				}
				int credited = 0;
				for (int i = 0; i < usage.length(); i++) {
					JSONObject app = usage.getJSONObject(i);
					JSONObject running = find(user.records("free_data"), "campaignKey", app.optString("campaignKey"));
					JSONObject offer = find(catalogue.getJSONArray("free_data"), "campaignKey", app.optString("campaignKey"));
					if (running == null || offer == null) {
						continue;
					}
					double used = running.getDouble("use_data");
					double now = Math.min(offer.getInt("data_size"), used + Double.parseDouble(app.optString("data", "0").replace(',', '.')));
					running.put("use_data", now);
					int mb = (int) now - (int) used;
					if (mb > 0) {
						user.totalData += mb;
						user.dataEarned += mb;
						credited += mb;
						user.records("data").add(new JSONObject().put("appName", offer.getString("appName")).put("data", mb).put("date", User.now()));
					}
				}
				return BackendServer.ok(credited + " MB added to your data.");
			}
		});

		// the In progress tab: install offers started and retention offers with days to come
		server.register("mojo/earning_pending.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray campaign = new JSONArray(), retention = new JSONArray();
				for (JSONObject task : user.records("tasks")) {
					if (task.optString("status").equals("start")) {
						campaign.put(task);
					}
				}
				for (JSONObject app : user.records("retention")) {
					JSONArray days = app.getJSONArray("retention_data"), shown = new JSONArray();
					int left = 0;
					for (int i = 0; i < days.length(); i++) {
						JSONObject day = new JSONObject(days.getJSONObject(i).toString());
						left += due(day) != null ? 1 : 0;
						shown.put(day.put("isClaim", Boolean.TRUE.equals(due(day)) ? "1" : "0"));
					}
					if (left > 0) {
						retention.put(new JSONObject(app.toString()).put("retention_data", shown).put("leftDay", left));
					}
				}
				return BackendServer.ok("").put("campaign", campaign).put("retention", retention);
			}
		});

		// "Verify" of a started install: an installed app goes to verification (postBack), else the offer can be tried again
		server.register("mojo/earning_check.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject task = find(user.records("tasks"), "campaignKey", form.get("campId"), "status", "start");
				if (task == null) {
					return BackendServer.error("This offer is not in progress.");
				}
				if (!"1".equals(form.get("isAppInstalled"))) {
					return new JSONObject().put("status", "3").put("message", task.getString("appName") + " is not installed.");
				}
				task.put("postBack", "1").put("appInstalledDate", form.get("appInstalledDate"));
				return BackendServer.ok("We are verifying your installation of " + task.getString("appName") + ".");
			}
		});

		// "Cancel & retry": the started install is dropped (its coins no longer pending) so that the offer can start again
		server.register("mojo/earning_try_again.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject task = find(user.records("tasks"), "deviceTracId", form.get("id"), "status", "start");
				if (task == null || !task.optString("campaignKey").equals(form.get("campId"))) {
					return BackendServer.error("This offer is not in progress.");
				}
				task.put("status", "fail");
				user.pendingReward -= task.optInt("reward");
				return BackendServer.ok("You can start " + task.getString("appName") + " again.");
			}
		});

		// claims retention days: each due day not yet claimed is credited once, while the app is installed
		server.register("mojo/retention_manual.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject app = find(user.records("retention"), "campId", form.get("campId"));
				if (app == null) {
					return BackendServer.error("This offer has no retention days.");
				}
				JSONArray claims = new JSONArray(form.get("rArray"));
				int coins = 0;
				for (int i = 0; i < claims.length(); i++) {
					JSONObject day = find(app.getJSONArray("retention_data"), "id", claims.getJSONObject(i).optString("id"));
					if (day != null && Boolean.TRUE.equals(due(day)) && claims.getJSONObject(i).optString("lastInstall").length() > 0) {
						day.put("status", "complete");
						user.earn(day.getInt("reward"), app.getString("appName"), "retention");
						coins += day.getInt("reward");
					}
				}
				if (coins == 0) {
					return BackendServer.error("There is no reward of " + app.getString("appName") + " to claim now.");
				}
				return BackendServer.ok(coins + " coins credited for keeping " + app.getString("appName") + ".");
			}
		});

		// the apps whose retention days are still to come, and their install state as the device reports it
		server.register("mojo/retention_check_list.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray apps = new JSONArray();
				for (JSONObject app : user.records("retention")) {
					JSONArray days = app.getJSONArray("retention_data");
					for (int i = 0; i < days.length(); i++) {
						if (due(days.getJSONObject(i)) != null) {
							apps.put(new JSONObject().put("packageName", app.getString("packageName")).put("id", app.getString("campId")));
							break;
						}
					}
				}
				return BackendServer.ok("").put("response", apps);
			}
		});

		server.register("mojo/retention_update_list.json", true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray states = new JSONArray(form.get("rArray"));
				for (int i = 0; i < states.length(); i++) {
					JSONObject state = states.getJSONObject(i);
					JSONObject app = find(user.records("retention"), "campId", state.optString("id"));
					if (app != null) {
						app.put("isAppInstalled", state.optString("isAppInstalled")).put("appInstalledDate", state.optString("appInstalledDate"))
								.put("checkDate", User.now());
					}
				}
				return BackendServer.ok("");
			}
		});
	}

	/** A retention day still to come: TRUE when it is due (claimable), FALSE before; null when complete or failed. */
	static Boolean due(JSONObject day) {
		if (!day.optString("status").equals("start")) {
			return null;
		}
		return day.optString("due").compareTo(User.now()) <= 0;
	}

	/** The first object of the list whose keys have the given values (key, value, key, value...), or null. */
	static JSONObject find(Object list, String... keyValues) throws Exception {
		JSONArray array = list instanceof JSONArray ? (JSONArray) list : new JSONArray((java.util.Collection<?>) list);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			boolean match = true;
			for (int k = 0; k < keyValues.length; k += 2) {
				match &= item.optString(keyValues[k]).equals(keyValues[k + 1]);
			}
			if (match) {
				return item;
			}
		}
		return null;
	}

	/** A page of the server's own, served at the address returned. */
	private static String page(BackendServer server, String name, String title, String text) throws Exception {
		String html = "<html><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
		return server.putFile(name + ".html", html.getBytes("UTF-8"));
	}

	/** The hex text AES/CBC encrypted (no padding: the app pads the text with spaces). */
	static String decrypt(String hex, String iv, String key) throws Exception {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
		return new String(cipher.doFinal(bytes), "UTF-8");
	}
}
