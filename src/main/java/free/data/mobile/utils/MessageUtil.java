package free.data.mobile.utils;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class MessageUtil {

	public static void showMessage(Context context, View view, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	// an input field shows the error on itself; any other view (a button) gets a toast
	public static void showFieldError(Context context, View field, String message) {
		if (field instanceof EditText) {
			field.requestFocus();
			((EditText) field).setError(message);
		} else {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	public static void swapViews(View hide, View show) {
		hide.setVisibility(View.GONE);
		show.setVisibility(View.VISIBLE);
	}

	// digits of a contact's number, without the country code the field's label already shows
	public static String formatPhoneNumber(String rawNumber, String countryPrefix) {
		String number = rawNumber.replaceAll("[^0-9]", "");
		String code = countryPrefix.replaceAll("[^0-9]", "");
		if (code.length() > 0 && number.startsWith(code) && rawNumber.trim().startsWith("+")) {
			number = number.substring(code.length());
		} else if (code.length() == 0 && number.length() > 10) {
			number = number.substring(number.length() - 10);	// domestic: the ten digits without +91 or a leading 0
		}
		return number;
	}
}
