package free.data.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsSession;

import free.data.mobile.LoginActivity;
import free.data.mobile.MyApplication;
import free.data.mobile.R;
import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.tasks.VerifyMobileTask;
import free.data.mobile.view.CustomAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AlertUtils {

	// the screen that started the mobile verification: handleVerified (Digits' callback) carries on there
	private static Context digitsContext;

	// a plain message with an OK button; cancelable: back/outside also closes it
	public static void showMessage(Context ctx, String message, boolean cancelable) {
		if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
			return;
		}
		new AlertDialog.Builder(ctx).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(R.string.ok, null).show();
	}

	public static void showNoInternet(Context ctx) {
		if (ctx != null) {
			showMessage(ctx, ctx.getString(R.string.no_internet_msg), true);
		}
	}

	public static void showSessionExpired(Context ctx) {
		if (ctx == null) {
			return;
		}
		signOut(ctx);
		Toast.makeText(ctx, ctx.getString(R.string.session_expired_msg), Toast.LENGTH_LONG).show();
	}

	public static void showLogoutConfirm(final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.logout_confirm_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						signOut(activity);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	// forgets what the signed-out user's session stored and opens the sign-in screen on a fresh task
	private static void signOut(Context ctx) {
		new PreferenceStore(ctx).clear();
		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(intent);
	}

	// shown already: [0] the Dialog, [1] the OK button, [2] a second button (GONE until the caller shows it)
	public static ArrayList<Object> showHtmlDialog(Context ctx, String html) {
		if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
			return null;
		}
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.html_dialog);
		((TextView) dialog.findViewById(R.id.dialogMessage)).setText(Html.fromHtml(html));
		View.OnClickListener dismissListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		Button okButton = (Button) dialog.findViewById(R.id.dialogOkBtn);
		Button secondButton = (Button) dialog.findViewById(R.id.dialogSecondBtn);
		okButton.setOnClickListener(dismissListener);
		secondButton.setOnClickListener(dismissListener);
		dialog.show();
		ArrayList<Object> result = new ArrayList<Object>();
		result.add(dialog);
		result.add(okButton);
		result.add(secondButton);
		return result;
	}

	// the picked date goes into target as "dd MMM yyyy", the form the history's missing-reward reports send
	public static void showDatePicker(Activity activity, final TextView target, int day, int month, int year) {
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(pickedYear, pickedMonth, pickedDay);
				target.setText(new SimpleDateFormat("dd MMM yyyy").format(calendar.getTime()));
			}
		}, year, month, day).show();
	}

	public static CustomAlertDialog createOfferDialog(Activity activity, String appName, String dataText,
			View.OnClickListener onStart) {
		CustomAlertDialog dialog = new CustomAlertDialog(activity, ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, true);
		dialog.setTitle(appName);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		TextView messageText = new TextView(activity);
		messageText.setText("Use " + dataText + " & Get " + dataText + " back");
		content.addView(messageText);
		Button startButton = new Button(activity);
		startButton.setText(R.string.get_this_free);
		startButton.setOnClickListener(onStart);
		content.addView(startButton);
		dialog.show();
		return dialog;
	}

	// the item, a description field and a button sending the missing-reward report with the item's keys
	public static void showReportDialog(final Activity activity, final LinkedHashMap<String, String> data,
			boolean fromPayout) {
		final CustomAlertDialog dialog = new CustomAlertDialog(activity, ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, true);
		dialog.setTitle(activity.getString(fromPayout ? R.string.report_missing_recharge : R.string.action_report));
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.content_frame);
		TextView itemText = new TextView(activity);
		itemText.setText(data.get("app_name") + "\n" + data.get("mojo") + "\n" + data.get("date"));
		content.addView(itemText);
		final EditText descriptionField = new EditText(activity);
		descriptionField.setHint(R.string.describe_problem);
		content.addView(descriptionField);
		Button reportButton = new Button(activity);
		reportButton.setText(R.string.report);
		content.addView(reportButton);
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceStore session = new PreferenceStore(activity);
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", session.getUserId()));
				for (String key : data.keySet()) {
					params.add(new BasicNameValuePair(key, data.get(key)));
				}
				params.add(new BasicNameValuePair("description", descriptionField.getText().toString()));
				params.add(new BasicNameValuePair("token", session.getAccessToken()));
				params.add(new BasicNameValuePair("auth_token", session.getAuthToken()));
				dialog.dismiss();
				new ApiClient().post(activity, session.getBaseUrl() + session.getMissingMojoUrl(), params,
						new ResponseHandler() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							String message = json.optString("message");
							if (json.optString("status").equals("2")) {
								showSessionExpired(activity);
							} else {
								if (json.optString("status").equals("1") && message.length() == 0) {
									message = activity.getString(R.string.missing_report_received);
								}
								showMessage(activity, message, true);
							}
						} catch (Exception e) {
							showNoInternet(activity);
						}
					}
				});
			}
		});
		dialog.show();
	}

	// asks for the mobile number and hands it to Digits; its callback (the app's when none is given) ends in handleVerified
	public static void showDigitsVerify(Context ctx, AuthCallback callback, String message) {
		digitsContext = ctx;
		final AuthCallback digitsCallback = (callback != null) ? callback
				: ((MyApplication) ctx.getApplicationContext()).getDigitsCallback();
		final EditText numberField = new EditText(ctx);
		numberField.setInputType(InputType.TYPE_CLASS_PHONE);
		numberField.setHint(R.string.enter_mobile_number);
		new AlertDialog.Builder(ctx).setMessage(message).setView(numberField)
				.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phoneNumber = numberField.getText().toString().trim();
						if (phoneNumber.length() > 0) {
							Digits.authenticate(digitsCallback, phoneNumber);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	// keeps the verified number as the payout mobile and confirms it with the server; confirmed, the payout that asked
	// for it resumes through GoogleSignIn's handler (PayoutHelper attached its wallet screen)
	public static void handleVerified(DigitsSession session, String phoneNumber) {
		final PreferenceStore prefs = new PreferenceStore(digitsContext);
		prefs.setPayoutMobileNum(phoneNumber);
		prefs.setPayoutMobileId(String.valueOf(session.getId()));
		new VerifyMobileTask(digitsContext) {
			@Override
			protected void handleResult(String result) {
				super.handleResult(result);
				try {
					if (new JSONObject(result).optString("status").equals("1")) {
						GoogleSignIn.instance.handler.sendEmptyMessage(1);
						return;
					}
				} catch (Exception e) {		// no answer: the task has told the user
				}
				prefs.setPayoutMobileNum("");	// not confirmed: the next payout asks for the number again
				prefs.setPayoutMobileId("");
			}
		}.execute();
	}
}
