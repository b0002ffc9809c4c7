package free.data.mobile.reciever;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.IBinder;

import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUsageCalculatorService extends Service {

    public static volatile boolean stopped;
    private CalculatorThread calculatorThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stopped = false;
        calculatorThread = new CalculatorThread();
        calculatorThread.refreshRequested = true;
        calculatorThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!calculatorThread.isAlive()) {
            stopped = false;
            calculatorThread = new CalculatorThread();
            calculatorThread.refreshRequested = true;
            calculatorThread.start();
        } else {
            if (calculatorThread != null) {
                calculatorThread.refreshRequested = true;
            }
        }

        return START_STICKY;
    }

    class CalculatorThread extends Thread {
        boolean refreshRequested;

        @Override
        public void run() {
            if (!(DeviceUtils.isNetworkConnected(DataUsageCalculatorService.this))) {
                if (DeviceUtils.networkType != ConnectivityManager.TYPE_MOBILE) {
                    stopped = true;
                }
            }

            while (!stopped) {
                try {
                    updateUsageData(DataUsageCalculatorService.this, refreshRequested);
                    refreshRequested = false;
                    sleep(1000);
                } catch (Exception e) {
                    try {
                        sleep(1000);  // bad saved data fails at once: try again a second later, not in a busy loop
                    } catch (InterruptedException ie) {
                    }
                }
            }
            stopSelf();
        }
    }

    public void updateUsageData(Context context, boolean initializeData) throws JSONException {
        PreferenceStore session = new PreferenceStore(context);
        JSONArray jsonArray = new JSONArray(session.getSavedData());
        if (jsonArray.length() <= 1) {
            stopSelf();
        }

        for (int i = 1; i < jsonArray.length(); i++) {
            JSONObject appData = jsonArray.getJSONObject(i);

            String packageName = appData.optString("packageName");
            long latestReading = getAppDataUsage(context, packageName);

            if (latestReading != -1) {
                long lastSavedReading = appData.getLong("last_data_count");
                long totalData = appData.getLong("data");

                if (!initializeData) {
                    if (latestReading < lastSavedReading) {
                        appData.put("data", totalData + latestReading);
                    } else if (latestReading > lastSavedReading) {
                        appData.put("data", totalData + (latestReading - lastSavedReading));
                    }
                }

                appData.put("last_data_count", latestReading);
            } else {
                appData.put("isApp", 1);
            }

        }

        session.setSavedData(jsonArray.toString());
    }

    private long getAppDataUsage(Context context, String packageName) {
        long reading = -1;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
            long total = TrafficStats.getUidRxBytes(app.uid);
            total += TrafficStats.getUidTxBytes(app.uid);
            reading = total;

        } catch (PackageManager.NameNotFoundException e) {

        }

        return reading;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
    }
}
