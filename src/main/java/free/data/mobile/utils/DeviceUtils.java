/*
 * Static Android helpers for a connectivity check, package lookups, dp-to-pixel conversion, root
 * and emulator heuristics, and hiding the soft keyboard. isNetworkConnected also records the
 * active network type in a shared static field that other code can read afterwards. isRooted
 * relies on canExecute to run shell lookups, and isEmulator reads hidden system properties through
 * getSystemProperty.
 */
package free.data.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceUtils {
	/**
	 * Starts as TYPE_WIFI, and each isNetworkConnected call overwrites it with the active type, or
	 * -1 when not connected, so readers see the latest check.
	 */
	public static int networkType = ConnectivityManager.TYPE_WIFI;
	
	public static boolean isNetworkConnected(Context context) {
		boolean connected;
		ConnectivityManager connectivityManager = 
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// A network that is still connecting counts as connected here.
		connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
			
		if (connected) {
			networkType = activeNetworkInfo.getType();
		} else {
			networkType = -1;
		}
		
		return connected;
	}
	
	public static boolean isPackageInstalled(String pkgName, Context context) {
		boolean isInstalled = true;
		PackageManager pm = context.getPackageManager();
		try {
			// Only the thrown NameNotFoundException matters here; the returned info is discarded.
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e) {
		    isInstalled = false;
		}
		return isInstalled;
	}
	
	public static int dpToPx(Context context, float dp) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the int cast rounds to nearest. For example, 3dp at density 1.5 gives
	    // 4.5 + 0.5 = 5.0, which is 5px.
	    return (int) (dp * scale + 0.5f);
	}
	
	public static String getInstallDate(String packageName, String dateFormat, Context context)
    {
        String dateText = "";
        
        try {
            // An unknown package or an invalid pattern is printed and leaves dateText as "".
            long firstInstallTime = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
            Date firstInstallDate = new Date(firstInstallTime);
            
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            
            dateText = dateFormatter.format(firstInstallDate);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return dateText;
    }
	
	public static boolean isRooted() {
		String buildTags = android.os.Build.TAGS;
		// The checks run cheapest first, and the first hit returns true, so su lookups start a
		// process only when the build tags and the file check fail.
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}

		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return true;
			}
		} catch (Exception e1) {
			// ignore
		}

		return (canExecute("/system/xbin/which su") || canExecute("/system/bin/which su") || canExecute("which su"));
	}

	// true when the command ran and succeeded (which finds su)
	private static boolean canExecute(String command) {
		boolean retval = false;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			// waitFor blocks until the command exits; a failed exec is swallowed, leaving false.
			retval = process.waitFor() == 0;
		} catch (Exception e) {
			// ignore
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return retval;
	}
	
	public static Boolean isEmulator(final Context context) {
		Boolean emulator;
		try {
			// Any exception here, including a missing class, method or a null property value,
			// falls to the catch, which reports an emulator.
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Each test that matches reports an emulator, and later tests are skipped.
			if (getSystemProperty(systemProperties, "ro.secure").equalsIgnoreCase("0")) {
				emulator = true;
			} else if (getSystemProperty(systemProperties, "ro.kernel.qemu").equalsIgnoreCase("1")) {
				emulator = true;
			} else if (Build.PRODUCT.contains("sdk")) {
				emulator = true;
			} else if (Build.MODEL.contains("sdk")) {
				emulator = true;
			} else if (telephonyManager.getSimOperatorName() != null && telephonyManager.getSimOperatorName().equals("Android")) {
				emulator = true;
			} else if (telephonyManager.getNetworkOperatorName() != null && telephonyManager.getNetworkOperatorName().equals("Android")) {
				emulator = true;
			} else if (!Build.BOARD.equals("unknown") && !Build.BRAND.equals("generic")
					&& !Build.DEVICE.equals("generic") && !Build.FINGERPRINT.equals("generic\u2020\u2020")
					&& !Build.HARDWARE.equals("goldfish") && !Build.ID.equals("FRF91")
					&& !Build.MANUFACTURER.equals("FRF91") && !Build.MODEL.equals("sdk") && !Build.PRODUCT.equals("sdk")
					&& !Build.SERIAL.equals("null") && !Build.PRODUCT.equals("test-keys")
					&& !Build.PRODUCT.equals("android-build")) {
				// A device counts as real only when none of the listed Build values match; any
				// single match falls through to true.
				emulator = false;
			} else {
				emulator = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			emulator = true;
		}
		return emulator;
	}
	
	public static String getSystemProperty(Class<?> c, String key) 
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Looks up a public get(String) on c by reflection, invokes it with key, and casts the
		// result; reflection errors propagate to the caller.
		return (String) c.getMethod("get", String.class).invoke(c, key);
	}
	
	public static void hideKeyboard(Activity activity) {
		// Does nothing when the activity is null or no view has focus.
		if(activity != null) {
	        View view = activity.getCurrentFocus();
	        if (view != null) {
	            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        }
		}
    }
}
