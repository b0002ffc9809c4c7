package free.data.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import free.data.mobile.R;

/**
 * Dialog with the app's own title bar; callers add their content to R.id.content_frame.
 * A negative width is a LayoutParams constant (WRAP_CONTENT, MATCH_PARENT), a positive one a fraction of the screen width.
 */
public class CustomAlertDialog extends Dialog {

	private float width;
	private TextView titleView;

	public CustomAlertDialog(Context context, float width, int backgroundColorRes, boolean cancelable) {
		super(context);
		this.width = width;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		titleView = (TextView) findViewById(R.id.dialogTitle);
		getWindow().setBackgroundDrawableResource(backgroundColorRes);
		setCancelable(cancelable);
		applyLayout();
	}

	// sizes the window to the width given at construction
	public void applyLayout() {
		int layoutWidth = (int) width;
		if (width > 0) {
			layoutWidth = (int) (getContext().getResources().getDisplayMetrics().widthPixels * width);
		}
		getWindow().setLayout(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(Html.fromHtml(title.toString()));
		titleView.setVisibility(View.VISIBLE);
	}
}
