package free.data.mobile.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TextStyler {

	public static void applyStyle(TextView view, Context context) {
		view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	public static void applyHeaderStyle(TextView view, Context context) {
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	public static void applyFont(TextView view, Context context) {
		view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	public static void applyBoldFont(TextView view, Context context) {
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}
}
