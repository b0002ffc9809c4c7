package free.data.mobile.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;

import free.data.mobile.utils.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataUsageCalculatorServiceTest.UidTraffic.class)
public class DataUsageCalculatorServiceTest {

	private static final int GAME_UID = 10042;

	@Implements(TrafficStats.class)
	public static class UidTraffic {
		static volatile long rx, tx;
		static volatile int reads;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			reads++;
			return uid == GAME_UID ? rx : -1;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return uid == GAME_UID ? tx : -1;
		}
	}

	private ServiceController<DataUsageCalculatorService> controller;

	@After
	public void stopService() {
		if (controller != null) controller.destroy();
	}

	@Test
	public void addsNewTrafficOfRunningAppsAndMarksUninstalledOnes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.uid = GAME_UID;
		shadowOf(context.getPackageManager()).installPackage(game);
		UidTraffic.rx = 1200;
		UidTraffic.tx = 300;

		PreferenceStore prefs = new PreferenceStore(context);
		prefs.setSavedData("[[\"c1\",\"c2\"],"
				+ "{\"packageName\":\"com.example.game\",\"data\":500,\"last_data_count\":1000},"
				+ "{\"packageName\":\"com.removed.app\",\"data\":0,\"last_data_count\":0}]");

		controller = Robolectric.buildService(DataUsageCalculatorService.class).create();
		JSONObject gameData = waitFor(prefs, "last_data_count", 1500);
		assertEquals(500, gameData.getLong("data"));

		UidTraffic.tx = 600;
		gameData = waitFor(prefs, "data", 800);
		assertEquals(1800, gameData.getLong("last_data_count"));

		JSONArray saved = new JSONArray(prefs.getSavedData());
		assertEquals(1, saved.getJSONObject(2).getInt("isApp"));
		assertFalse(saved.getJSONObject(1).has("isApp"));

		// an entry without its last reading fails each round: the service still reads once a second, no busy loop
		prefs.setSavedData("[[\"c1\"],{\"packageName\":\"com.example.game\",\"data\":500}]");
		int reads = UidTraffic.reads;
		Thread.sleep(2000);
		assertTrue(UidTraffic.reads - reads + " reads in 2 s", UidTraffic.reads - reads <= 4);
	}

	private JSONObject waitFor(PreferenceStore prefs, String key, long value) throws Exception {
		JSONObject gameData = null;
		for (int i = 0; i < 100; i++) {
			gameData = new JSONArray(prefs.getSavedData()).getJSONObject(1);
			if (gameData.getLong(key) == value) break;
			Thread.sleep(100);
		}
		assertEquals(value, gameData.getLong(key));
		return gameData;
	}
}
