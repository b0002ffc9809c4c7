package free.data.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import free.data.mobile.MainFragmentActivity;
import free.data.mobile.R;
import free.data.mobile.view.CustomAlertDialog;

import java.util.Date;

/**
 * Shows a rate-the-app dialog and persists the choices in package-named preferences under the
 * APPIRATER_ keys.
 */
public class BalanceAlert {

    private Date firstUseDate;
    private Date reminderDate;
    private int useCount;
    private int sigEventCount;
    private int currentVersion;
    private boolean ratedCurrentVersion;
    private boolean declinedToRate;
    private Context context;

    public BalanceAlert(Context context) {
        this.context = context;
        loadPrefs();
    }

    /**
     * The dialog is shown on every call whatever isRate holds, and true is always returned.
     */
    public boolean show(boolean isRate) {

        return showIfNeeded(isRate);
    }

    private boolean showIfNeeded(boolean isRate) {

        return showDialog();
    }

    private boolean showDialog() {

        // Stays "unknown" if the package cannot be looked up.
        CharSequence appName = "unknown";
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            appName = context.getPackageManager().getApplicationLabel(info);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        final CustomAlertDialog dialog = new CustomAlertDialog(context,
                ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, false);

        // The context must be an Activity, because its layout inflater is used.
        View v = ((Activity) context).getLayoutInflater().inflate(R.layout.appirater, null);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.content_frame);
        layout.addView(v);

        dialog.setTitle(context.getString(R.string.rate_mojo));

        TextView messageText = (TextView) dialog.findViewById(R.id.appirater_message_area);
        messageText.setText(String.format(context.getString(R.string.APPIRATER_MESSAGE), appName));

        Button rateButton = (Button) dialog.findViewById(R.id.appirater_rate_button);
        rateButton.setText(String.format(context.getString(R.string.APPIRATER_RATE_BUTTON), appName));

        Button laterButton = (Button) dialog.findViewById(R.id.appirater_rate_later_button);
        Button cancelButton = (Button) dialog.findViewById(R.id.appirater_cancel_button);

        rateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Uri uri = Uri.parse(String.format("market://details?id=%s", context.getPackageName()));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);

                context.startActivity(goToMarket);
                // Only the rated flag changes. All other stored fields are rewritten with the
                // values loaded at construction.
                ratedCurrentVersion = true;
                savePrefs();

                new PreferenceStore(context).setReviewGiven(true);

                dialog.dismiss();

            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sets only a static flag on the activity and persists nothing, so it lasts as
                // long as the process.
                MainFragmentActivity.rateLaterClicked = true;
                dialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Stored, unlike "later", so the choice survives restarts.
                declinedToRate = true;
                savePrefs();

                dialog.dismiss();

            }
        });

        dialog.show();

        return true;
    }

    private void loadPrefs() {
        Resources resources = context.getResources();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Fields are read only when the first-use key exists. Otherwise dates stay null, counts
        // zero and flags false.
        if (prefs.contains("APPIRATER_FIRST_USE_DATE")) {
            long tempLong;
            tempLong = prefs.getLong("APPIRATER_FIRST_USE_DATE", -1);
            // -1 marks an absent date, matching what savePrefs writes for null.
            if (-1 != tempLong) {
                firstUseDate = new Date(tempLong);
            }

            tempLong = prefs.getLong("APPIRATER_REMINDER_REQUEST_DATE", -1);
            if (-1 != tempLong) {
                reminderDate = new Date(tempLong);
            }

            useCount = prefs.getInt("APPIRATER_USE_COUNT", 0);
            sigEventCount = prefs.getInt("APPIRATER_SIG_EVENT_COUNT", 0);

            currentVersion = prefs.getInt("APPIRATER_CURRENT_VERSION", 0);
            ratedCurrentVersion = prefs.getBoolean("APPIRATER_RATED_CURRENT_VERSION", false);

            declinedToRate = prefs.getBoolean("APPIRATER_DECLINED_TO_RATE", false);
        }
    }

    private void savePrefs() {
        Resources resources = context.getResources();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("APPIRATER_FIRST_USE_DATE", (firstUseDate != null ? firstUseDate.getTime() : -1));

        editor.putLong("APPIRATER_REMINDER_REQUEST_DATE", (reminderDate != null ? reminderDate.getTime() : -1));

        editor.putInt("APPIRATER_USE_COUNT", useCount);
        editor.putInt("APPIRATER_SIG_EVENT_COUNT", sigEventCount);

        editor.putInt("APPIRATER_CURRENT_VERSION", currentVersion);
        editor.putBoolean("APPIRATER_RATED_CURRENT_VERSION", ratedCurrentVersion);

        editor.putBoolean("APPIRATER_DECLINED_TO_RATE", declinedToRate);

        // commit writes synchronously on the calling thread.
        editor.commit();
    }


}
