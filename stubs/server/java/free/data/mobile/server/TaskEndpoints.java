/*
 * Server replacement (see BackendServer, which stands in for the app's backend that does not exist here):
 * the task list, offer walls, campaigns and install tracking. The catalogue is server/tasks.json: offer walls,
 * campaigns ("install" ones in campData, "click" ones in clickOffers; install ones may have retention days) and
 * the social offers. Taps and click-offer starts are the user's "clicks" records; install offers are his "tasks"
 * records (see User), credited once on "complete".
 */
package free.data.mobile.server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskEndpoints {
	/** The catalogue of the server running now (tests may change it to set up a case). */
	public static JSONObject catalogue;

	public static void register(final BackendServer server) {
		catalogue = BackendServer.loadData("tasks.json");
		// the page the offers' tracking URLs open: it hands on to the store page of the offer's app
		server.putFile("offer.html", catalogue.optString("offer_page").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// the offer walls' own pages (clone and video campaigns, Everbadge): plain pages of the walls
		for (String page : new String[] { "mojo/clone_camp.html", "mojo/video_camp.html", "offers/everbadge" }) {
			server.putFile(page, catalogue.optString("wall_page").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}

		register(server, "mojo/task_list.json", new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONArray walls = catalogue.getJSONArray("offer_walls");
				if (walls.length() == 0) {
					return BackendServer.error("No offers are available right now. Please come back later.");
				}
				JSONArray install = new JSONArray(), click = new JSONArray();
				JSONArray campaigns = catalogue.getJSONArray("campaigns");
				for (int i = 0; i < campaigns.length(); i++) {
					JSONObject camp = campaigns.getJSONObject(i);
					if (!completed(user, camp.getString("campaignKey"))) {
						(camp.getString("kind").equals("install") ? install : click).put(offer(camp));
					}
				}
				return BackendServer.ok("").put("response", withImages(walls)).put("campData", install)
						.put("clickOffers", click).put("social", withImages(catalogue.getJSONArray("social")));
			}
		});

		// taps on an offer wall (task_click), on an offer row (offer_wall) and click-offer starts (click_start)
		String[] clickPaths = {"mojo/task_click.json", "mojo/offer_wall.json", "mojo/click_start.json"};
		for (final String path : clickPaths) {
			register(server, path, new BackendServer.Endpoint() {
				@Override
				public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
					JSONObject click = new JSONObject().put("path", path).put("date", User.now());
					for (String key : new String[] {"type", "campId", "uniqueId"}) {
						click.putOpt(key, form.get(key));
					}
					user.records("clicks").add(click);
					return BackendServer.ok("");
				}
			});
		}

		// an install offer started: its "tasks" record
		register(server, "mojo/register_device.json", new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject camp = campaign(form.get("campId"));
				if (camp == null || completed(user, camp.getString("campaignKey"))) {
					return BackendServer.error("This offer is not available.");
				}
				JSONObject task = startedTask(user, camp.getString("campaignKey"));
				if (task == null) {
					task = offer(camp).put("status", "start").put("postBack", "0");
					user.records("tasks").add(task);
					user.pendingReward += camp.getInt("reward");
				}
				task.put("deviceTracId", form.get("uniqueId")).put("createDate", User.now());
				return BackendServer.ok("");
			}
		});

		register(server, "mojo/app_details.json", new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject camp = campaign(form.get("campId"));
				JSONObject app = DealEndpoints.find(server.catalogue().getJSONArray("free_data"), "campaignKey", form.get("campId"));
				if (camp == null && app != null) {	// a free-data app (DealEndpoints): no coins, its data once installed and used
					String data = app.getInt("data_size") + " MB";
					camp = new JSONObject(app.toString()).put("reward", 0).put("category", "0").put("timeOpenedApp", "0")
							.put("appDesc", "Install and use the app to get " + data + " back.").put("fileSize", data)
							.put("app_install_data", "1").put("final_button_text", "Install").put("retention_days", new JSONArray());
				}
				if (camp == null) {
					return BackendServer.error("This offer is not available.");
				}
				return offer(camp).put("status", "1").put("message", "").put("detailed_inst", camp.optString("detailed_inst"))
						.put("dialogText", camp.optString("dialogText")).put("retention_data", camp.getJSONArray("retention_days"));
			}
		});

		// the result of an install offer: "complete" credits the campaign's reward once, anything else credits nothing
		register(server, "mojo/completed_task.json", new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject camp = campaign(form.get("campId"));
				if (camp == null || completed(user, camp.getString("campaignKey"))) {
					return BackendServer.error("This offer is not in progress.");
				}
				JSONObject task = startedTask(user, camp.getString("campaignKey"));
				int reward = camp.getInt("reward");
				if (task == null) {
					task = offer(camp).put("createDate", User.now()).put("postBack", "0");
					user.records("tasks").add(task);
				} else {
					user.pendingReward -= reward;
				}
				if (!"complete".equals(form.get("status"))) {
					task.put("status", "fail");
					return BackendServer.ok("");
				}
				task.put("status", "complete");
				user.earn(reward, camp.getString("appName"), "App install");
				if (camp.optString("app_install_data").equals("1")) {	// the data the offer promises, its fileSize
					int mb = Integer.parseInt(camp.getString("fileSize").replaceAll("[^0-9]", ""));
					user.totalData += mb;
					user.dataEarned += mb;
				}
				JSONArray days = camp.getJSONArray("retention_days");
				if (days.length() > 0) {
					JSONArray retention = new JSONArray();
					int total = 0;
					for (int i = 0; i < days.length(); i++) {
						JSONObject day = days.getJSONObject(i);
						Calendar due = Calendar.getInstance();
						due.add(Calendar.DAY_OF_YEAR, day.getInt("day"));
						retention.put(new JSONObject().put("id", camp.getString("campaignKey") + "-" + day.getString("day"))
								.put("day", day.getString("day")).put("reward", day.getInt("mojo")).put("status", "start")
								.put("due", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(due.getTime())));
						total += day.getInt("mojo");
					}
					user.records("retention").add(new JSONObject().put("campId", camp.getString("campaignKey"))
							.put("packageName", camp.getString("packageName")).put("appName", camp.getString("appName"))
							.put("imageUrl", camp.optString("imageUrl")).put("maxDay", days.getJSONObject(days.length() - 1).getString("day"))
							.put("totalMojo", String.valueOf(total)).put("createDate", User.now()).put("retention_data", retention));
				}
				return BackendServer.ok(reward + " Mojos credited for " + camp.getString("appName") + ".");
			}
		});

		// the campaign a notification names: status "3" when the user has done it
		register(server, "mojo/special_camp.json", new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				JSONObject camp = campaign(form.get("campId"));
				if (camp == null || !camp.getString("kind").equals("install")) {
					return BackendServer.error("This offer has ended.");
				}
				if (completed(user, camp.getString("campaignKey"))) {
					return new JSONObject().put("status", "3").put("message", "You have completed this offer.");
				}
				return offer(camp).put("status", 1).put("message", "").put("reward", camp.getInt("reward"))
						.put("category", camp.getInt("category")).put("timeOpenedApp", camp.getInt("timeOpenedApp"));
			}
		});
	}

	/** Registers an endpoint of this area: its requests carry the session's access token too ("token"). */
	private static void register(BackendServer server, String path, final BackendServer.Endpoint endpoint) {
		server.register(path, true, new BackendServer.Endpoint() {
			@Override
			public JSONObject answer(User user, Map<String, String> form, BackendServer.Request req) throws Exception {
				if (!user.accessToken.equals(form.get("token"))) {
					return new JSONObject().put("status", "2").put("message", "Session expired");
				}
				return endpoint.answer(user, form, req);
			}
		});
	}

	/** A campaign as the app reads it (ResponseParser.parseCampaigns, OfferDescFragment's details). */
	static JSONObject offer(JSONObject camp) throws Exception {
		JSONObject offer = new JSONObject();
		for (String key : new String[] {"campaignKey", "appName", "packageName", "reward", "category", "timeOpenedApp",
				"appDesc", "fileSize", "app_install_data", "web_link", "clientTrackingUrl", "pSUrl", "imageUrl", "shareText",
				"retention_text", "button_text", "final_button_text"}) {
			offer.put(key, camp.opt(key) == null ? "" : camp.get(key));
		}
		int total = camp.getInt("reward");
		JSONArray days = camp.optJSONArray("retention_days");
		for (int i = 0; days != null && i < days.length(); i++) {
			total += days.getJSONObject(i).getInt("mojo");
		}
		return offer.put("web_link", camp.optInt("web_link")).put("retention", days != null && days.length() > 0 ? "1" : "0")
				.put("totalReward", String.valueOf(total));
	}

	static JSONObject campaign(String key) throws Exception {
		JSONArray campaigns = catalogue.getJSONArray("campaigns");
		for (int i = 0; i < campaigns.length(); i++) {
			if (campaigns.getJSONObject(i).getString("campaignKey").equals(key)) {
				return campaigns.getJSONObject(i);
			}
		}
		return null;
	}

	static boolean completed(User user, String campaignKey) {
		return task(user, campaignKey, "complete") != null;
	}

	static JSONObject startedTask(User user, String campaignKey) {
		return task(user, campaignKey, "start");
	}

	static JSONObject task(User user, String campaignKey, String status) {
		for (JSONObject task : user.records("tasks")) {
			if (task.optString("campaignKey").equals(campaignKey) && task.optString("status").equals(status)) {
				return task;
			}
		}
		return null;
	}

	/** Items with the three image addresses the app picks from by screen density (no images are served). */
	private static JSONArray withImages(JSONArray items) throws Exception {
		JSONArray copy = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			copy.put(new JSONObject(items.getJSONObject(i).toString()).put("imageurl_mdpi", "").put("imageurl_hdpi", "")
					.put("imageurl_xhdpi", ""));
		}
		return copy;
	}
}
