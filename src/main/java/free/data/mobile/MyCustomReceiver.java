/*
 * Handles a push broadcast whose action is the package name plus ".UPDATE_STATUS" and parses its
 * JSON payload. When the payload carries an "adstuck_val" message, it logs an install-count event,
 * starts the main activity's refresh, adds the payload with a timestamp to the stored notification
 * history and posts a system notification. On Jelly Bean and later, showNotification downloads the
 * payload's icon on an AsyncTask. Its onPostExecute, on the main thread, builds a custom big-view
 * notification if the image decoded and a big-text one if it did not. Older releases use
 * showCompatNotification. In every path the integer "case" picks the tap target: the splash
 * screen, a URL, a store page, the splash screen with a campaign id, or the splash screen with a
 * deep-link URL.
 */
package free.data.mobile;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.ParseAnalytics;

import free.data.mobile.utils.PreferenceStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MyCustomReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			// Broadcasts with any other action are ignored. A null action throws here, and the
			// outer catch swallows it.
			if (intent.getAction().equals(
					context.getPackageName() + ".UPDATE_STATUS")) {
			
				// These two steps run for every matching broadcast, even one whose payload turns
				// out to have no message. They flag the payment history screen to reload and empty
				// the shared earnings list.
				PayHistoryFragment.reload=true;
				PreferenceStore.earnings.removeAll(PreferenceStore.earnings);
				JSONObject json;

				// A missing extra or malformed JSON leaves an empty object. That object has no
				// "adstuck_val" key, so processing ends quietly.
				try {
					String jsonData = intent.getExtras().getString("com.parse.Data");
					json = new JSONObject(jsonData);
				} catch (Exception e) {
					json = new JSONObject();
					e.printStackTrace();
				}

				// Only payloads with a message text produce the analytics event, the history entry
				// and the notification.
				if (json.has("adstuck_val")) {
					PreferenceStore settings = new PreferenceStore(context);
					
					// The event is logged only when "appInstalledCount" is present and not blank
					// after trimming.
					if(json.has("appInstalledCount") && json.optString("appInstalledCount").trim().length()>0){
						 Answers.getInstance().logCustom(new CustomEvent("App Installations").
								 putCustomAttribute("UserID", settings.getUserId()).
								 putCustomAttribute("AppInstalledCount", json.optString("appInstalledCount")).
								 putCustomAttribute("UserEmail", settings.getEmail()));
					}
					
					// The static activity reference is null when the main screen is not alive, and
					// the refresh is skipped then.
					if (MainFragmentActivity.instance != null) {
						MainFragmentActivity.instance.new UpdateTask().execute();
					}
					
					// The date goes into the JSON before it is serialised, so each stored entry
					// records when it arrived. The format is month, day, two-digit year and
					// 12-hour time with an AM/PM marker, in the default locale.
					json.put("date", new SimpleDateFormat("MMM dd yy hh:mm aaa", Locale.getDefault()).format(new Date()));
					settings.setNotificationCount(settings.getNotificationCount()+1);
					// History is one string with entries joined by "<<>>". An empty store gets the
					// bare JSON; otherwise the separator and the new entry are appended, so stored
					// "A" plus new "B" becomes "A<<>>B".
					String notifications=settings.getNotification();
					settings.setNotification((notifications.equals("")?"":(notifications+"<<>>"))+json.toString());
					
					// The key was checked above. The opt calls below fall back to 0 or empty text,
					// so a missing "case" means case 0 and a missing "id" means notification id 0.
					String msg = json.getString("adstuck_val");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						showNotification(context, json.optInt("case"), json.optString("customdata"), msg, json.optString("icon"),json.optString("button_one"),json.optString("button_two"),json.optString("campaign_id"),json.optInt("id"));
					} else {
						// The compat method takes the message before the URL, the reverse of
						// showNotification's parameter order.
						showCompatNotification(context, json.optInt("case"), msg, json.optString("customdata"),json.optString("campaign_id"),json.optInt("id"));
					}
				}
			}
		} catch (Exception e) {
			// Exceptions from the synchronous steps are printed and dropped. Errors inside the
			// AsyncTask callbacks happen later, outside this catch.
			e.printStackTrace();
		}

	}

	 /**
	  * Builds a base notification at once, then fetches imageUrl off the main thread; the bitmap
	  * decides between a custom expanded view and a big-text fallback. notificationId is the id
	  * given to notify, so a later payload with the same id replaces the earlier notification.
	  * Cases 3 and 4 also use it as the PendingIntent request code.
	  */
	 @SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotification(final Context context,final int notificationCase, final String url,
			final String msg,final String imageUrl,final String firstButtonText,final String secondButtonText,final String campId,final int notificationId) {
		 
		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// From Lollipop on, the material icon and the dark-blue color field are used; earlier
		// releases get the older icon.
		Notification baseNotification;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			baseNotification = new Notification.Builder(context)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(msg)
			.setSmallIcon(R.drawable.app_icon_material)
			.setVibrate(new long[] {500,500})
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setAutoCancel(true)
			.build();
			baseNotification.color=context.getResources().getColor(R.color.dark_blue);
		}else{
			baseNotification = new Notification.Builder(context)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(msg)
			.setSmallIcon(R.drawable.app_icon)
			.setVibrate(new long[] {500,500})
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setAutoCancel(true)
			.build();
		}

		// doInBackground downloads and decodes the image, then onPostExecute posts the
		// notification on the main thread. execute() passes no arguments because the URL and all
		// other inputs are captured from the final parameters.
		new AsyncTask<String, Integer, Bitmap>() {
			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(Bitmap bitmap) {

				// With an image, only baseNotification's expanded view is replaced. Its collapsed
				// view keeps the title and message set by the builder.
				if (bitmap != null) {
					Intent intent = null;
					RemoteViews contentView = null;
					switch (notificationCase) {
					// Case 0 shows the image and message in the normal layout, and a tap opens the
					// splash screen.
					case 0:
						contentView = new RemoteViews(context.getPackageName(),
								R.layout.notif_normal_case);
						contentView.setBitmap(R.id.imageView, "setImageBitmap",
								bitmap);
						contentView.setTextViewText(R.id.title, msg);
						intent = new Intent(context, SplashScreen.class);
						PendingIntent intentNormalCase = PendingIntent
								.getActivity(context, 0, intent, 0);
						baseNotification.contentIntent = intentNormalCase;
						break;
					// Case 1 uses the same layout, but a tap opens the payload's "customdata" text
					// as a URI with ACTION_VIEW.
					case 1:
						contentView = new RemoteViews(context.getPackageName(),
								R.layout.notif_normal_case);
						contentView.setBitmap(R.id.imageView, "setImageBitmap",
								bitmap);
						contentView.setTextViewText(R.id.title, msg);
						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						PendingIntent intentUrl = PendingIntent.getActivity(
								context, 0, intent, 0);
						baseNotification.contentIntent = intentUrl;
						break;
					// Case 2 shows the two payload labels. The first opens a store listing and the
					// second opens the app; a tap anywhere else also opens the store listing.
					case 2:

						contentView = new RemoteViews(context.getPackageName(),
								R.layout.notif_boarding_pass);
						contentView.setTextViewText(R.id.origin_text_view,
								firstButtonText);
						contentView.setTextViewText(R.id.destination_text_view,
								secondButtonText);
						contentView.setTextViewText(R.id.title, msg);
						contentView.setBitmap(R.id.imageView, "setImageBitmap",
								bitmap);
						Uri uri = Uri.parse("http://app.example/");
						uri = (Build.MANUFACTURER
								.equalsIgnoreCase("amazon")) ? Uri
								.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.app")
								: Uri.parse("market://details?id="
										+ context.getPackageName());
						intent = new Intent(Intent.ACTION_VIEW, uri);
						contentView.setOnClickPendingIntent(
								R.id.origin_text_view,
								PendingIntent.getActivity(context, 0, intent,
										0));
						Intent appIntent = new Intent(context, SplashScreen.class);
						contentView.setOnClickPendingIntent(
								R.id.destination_text_view,
								PendingIntent.getActivity(context, 0, appIntent,
										0));
						baseNotification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
						break;
						
					// Case 3 opens the splash screen with the campaign id extra. With
					// notificationId as request code and FLAG_UPDATE_CURRENT, each id gets its own
					// PendingIntent, and a reused one gets fresh extras.
					case 3:
						contentView = new RemoteViews(context.getPackageName(),
								R.layout.notif_normal_case);
						contentView.setBitmap(R.id.imageView, "setImageBitmap",
								bitmap);
						contentView.setTextViewText(R.id.title, msg);
						intent = new Intent(context, SplashScreen.class);
						intent.putExtra("campId", campId);
						PendingIntent intentCampaign = PendingIntent
						.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						baseNotification.contentIntent = intentCampaign;
						break;
						
					// Case 4 works like case 3, but the extra is "deepLinkUrl", holding the
					// payload's "customdata" value.
					case 4:
						contentView = new RemoteViews(context.getPackageName(),
								R.layout.notif_normal_case);
						contentView.setBitmap(R.id.imageView, "setImageBitmap",
								bitmap);
						contentView.setTextViewText(R.id.title, msg);
						intent = new Intent(context, SplashScreen.class);
						intent.putExtra("deepLinkUrl", url);
						PendingIntent intentDeepLink = PendingIntent
						.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						baseNotification.contentIntent = intentDeepLink;
						break;
						
					}

					// Reports an app-open to Parse analytics with the tap intent chosen in the
					// switch.
					ParseAnalytics.trackAppOpenedInBackground(intent);

					// Assigning flags replaces every flag the builder set, leaving
					// FLAG_AUTO_CANCEL alone.
					baseNotification.flags = Notification.FLAG_AUTO_CANCEL;
					// The custom layout becomes the expanded view, shown when the user expands the
					// notification.
					baseNotification.bigContentView = contentView;

					notificationManager.notify(notificationId, baseNotification);
				} else {
					// Reached when no bitmap came back, for example when the icon URL is empty,
					// malformed or unreachable. A new notification with BigTextStyle then shows
					// the full message instead of a custom view.
					Notification normalNotification;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						normalNotification = new Notification.Builder(context)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(msg)
						.setSmallIcon(R.drawable.app_icon_material)
						.setVibrate(new long[] {500,500})
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setStyle(new Notification.BigTextStyle().bigText(msg))
						.setAutoCancel(true)
						.build();
						normalNotification.color=context.getResources().getColor(R.color.dark_blue);
					}else{
						normalNotification = new Notification.Builder(context)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(msg)
						.setSmallIcon(R.drawable.app_icon)
						.setVibrate(new long[] {500,500})
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setStyle(new Notification.BigTextStyle().bigText(msg))
						.setAutoCancel(true)
						.build();
					}

					// Same tap targets as the image branch, without custom views.
					Intent intent = null;
					switch (notificationCase) {
					case 0:
						intent = new Intent(context, SplashScreen.class);

						normalNotification.contentIntent = PendingIntent
								.getActivity(context, 0, intent, 0);
						break;
					case 1:

						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						normalNotification.contentIntent = PendingIntent
								.getActivity(context, 0, intent, 0);
						break;
					case 2:
						Uri uri = Uri.parse("http://app.example/");
						uri = (Build.MANUFACTURER
								.equalsIgnoreCase("amazon")) ? Uri
								.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.app")
								: Uri.parse("market://details?id="
										+ context.getPackageName());
						intent = new Intent(Intent.ACTION_VIEW, uri);
						normalNotification.contentIntent = PendingIntent
								.getActivity(context, 0, intent, 0);

						break;
	
					case 3:
						intent = new Intent(context, SplashScreen.class);
						intent.putExtra("campId", campId);
						normalNotification.contentIntent = PendingIntent
						.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						break;
						
					case 4:
						intent = new Intent(context, SplashScreen.class);
						intent.putExtra("deepLinkUrl", url);
						normalNotification.contentIntent = PendingIntent
						.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						break;
						
					}

					ParseAnalytics.trackAppOpenedInBackground(intent);

					normalNotification.flags = Notification.FLAG_AUTO_CANCEL;

					notificationManager.notify(notificationId, normalNotification);

				}

				super.onPostExecute(bitmap);
			}

			// Runs off the main thread. A malformed URL or an I/O error is printed and yields
			// null. A stream that BitmapFactory cannot decode also gives null, which sends
			// onPostExecute to the text-only branch.
			@Override
			protected Bitmap doInBackground(String... args) {
				try {
					InputStream in = (InputStream) new URL(imageUrl).getContent();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					return bitmap;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();

	}

	/**
	 * Builds a plain NotificationCompat notification with the same five tap targets, for releases
	 * before Jelly Bean. Vibration, the default sound and the flags are then set on the
	 * notification object before it is posted under notificationId.
	 */
	public static void showCompatNotification(Context context,final int notificationCase, final String msg, final String url,String campId,int notificationId) {

		int icon = R.drawable.app_icon_material;
		// The timestamp shown on the notification, taken when this method runs.
		long when = System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = msg;

		// Stays null for a case value outside 0–4, and the notification then has no tap action.
		PendingIntent contentIntent = null;
		Intent intent = null;
		switch (notificationCase) {
		case 0:
			intent = new Intent(context, SplashScreen.class);
			contentIntent = PendingIntent
					.getActivity(context, 0, intent, 0);
			break;
		case 1:

			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			contentIntent = PendingIntent
					.getActivity(context, 0, intent, 0);
			break;
		case 2:
			Uri uri = Uri.parse("http://app.example/");
			uri = (Build.MANUFACTURER.equalsIgnoreCase("amazon")) ? Uri
					.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.app")
					: Uri.parse("market://details?id="
							+ context.getPackageName());
			intent = new Intent(Intent.ACTION_VIEW, uri);
			contentIntent = PendingIntent
					.getActivity(context, 0, intent, 0);

			break;
		
		case 3:
			intent = new Intent(context, SplashScreen.class);
			intent.putExtra("campId", campId);
			contentIntent = PendingIntent
			.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
			
		case 4:
			intent = new Intent(context, SplashScreen.class);
			intent.putExtra("deepLinkUrl", url);
			contentIntent = PendingIntent
			.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
			
		}

		ParseAnalytics.trackAppOpenedInBackground(intent);

		Notification notification = new NotificationCompat.Builder(context)
				.setContentIntent(contentIntent).setSmallIcon(icon)
				.setTicker(msg).setWhen(when).setAutoCancel(true)
				.setContentTitle(contentTitle).setContentText(contentText)
				.build();

		// Fields set after build override the builder's values.
		notification.vibrate = new long[] { 500, 500 };
		notification.sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The flags replace the builder's flags with auto-cancel plus show-lights.
		notification.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;

		notificationManager.notify(notificationId, notification);

	}

}
