/*
 * Runs the user's profile screen. It fills labels from the PreferenceStore session, lets the user
 * edit the name and age in place, and opens dialogs for the password, referral code, secure mode,
 * payout email and profile picture. Each edit path fills the shared params list and then calls an
 * update, load or upload method, which posts through ApiClient and handles the reply in a
 * ResponseHandler callback. A reply status of "2" opens the session-expired alert, and a null
 * reply shows a no-internet or upload-failed message. Successful replies write to the session and
 * repaint through populateFields, which onResume also calls every time the screen returns.
 */
package free.data.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.MessageUtil;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.utils.ResponseParser;
import free.data.mobile.view.CustomAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves the profile rows, the picture, the add-referrer label and the share
 * label built in the referral dialog. onClick tells them apart by view id, so any view given one
 * of these ids and this listener gets the same handling.
 */
public class ProfileFragment extends BaseFragment implements OnClickListener{
	private ImageView pictureView;
	private TextView nameView,ageView,emailView,phoneView,dataUsageView,countryView;
	private EditText nameEdit,ageEdit;
	/**
	 * Request body shared by every network call here. Each caller replaces it with a new list and
	 * then calls the matching method, which hands the current list to ApiClient at once, so the
	 * list must be filled before that call.
	 */
	private ArrayList<NameValuePair> params;
	private boolean pictureChanged;
	/**
	 * Holds the cached profile values and the request credentials. populateFields reads from it,
	 * the response callbacks write to it, and updateReferrer's callback replaces it with a fresh
	 * instance.
	 */
	private PreferenceStore session;
	/**
	 * Built in onViewCreated and used by populateFields and the picture dialog, so both must run
	 * after onViewCreated has set it.
	 */
	private DisplayImageOptions imageOptions;
	/**
	 * Cast from the host in onCreateView, so this fragment can only be hosted by a
	 * MainFragmentActivity; any other host makes the cast throw ClassCastException.
	 */
	private MainFragmentActivity mainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null root means no layout params from the container are generated for
		// the root view.
		View view = inflater.inflate(R.layout.setting_fragment, null);
		session = new PreferenceStore(getActivity());
		mainActivity =  (MainFragmentActivity)getActivity();
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.parentLL);
		// Pads the bottom by the height the activity reports as its action bar, so the last rows
		// are not drawn under that bar.
		ll.setPadding(0, 0, 0, mainActivity.getActionBarHeight());
		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// While an image loads, and when the stored URL is empty, the profile placeholder drawable
		// is shown. Images are cached in memory and on disk, follow EXIF orientation, and fade in
		// over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.profile)
		.showImageForEmptyUri(R.drawable.profile)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		nameEdit = (EditText) view.findViewById(R.id.nameET);
		ageEdit = (EditText) view.findViewById(R.id.ageET);
		pictureView = (ImageView) view.findViewById(R.id.userIV);
		nameView = (TextView) view.findViewById(R.id.nameTV);
		ageView = (TextView) view.findViewById(R.id.ageTV);
		emailView = (TextView) view.findViewById(R.id.emailTV);
		phoneView = (TextView) view.findViewById(R.id.phoneNumTV);
		dataUsageView = (TextView) view.findViewById(R.id.dataUsageTV);
		countryView =(TextView)view.findViewById(R.id.countryTV);

		// Each clickable row sends its taps to onClick below, which switches on the view id.
		pictureView.setOnClickListener(this);
		((TableRow) view.findViewById(R.id.passwordTR)).setOnClickListener(this);
		((FrameLayout) view.findViewById(R.id.nameFL)).setOnClickListener(this);
		((TableRow) view.findViewById(R.id.ageTR)).setOnClickListener(this);
		((TextView) view.findViewById(R.id.referrerTV)).setOnClickListener(this);
		((TableRow) view.findViewById(R.id.secureModeTR)).setOnClickListener(this);
		((TableRow) view.findViewById(R.id.paypalSettingTR)).setOnClickListener(this);
		// Enter in either inline editor commits the open editor and closes it instead of adding a
		// new line. Only ACTION_DOWN is consumed, and the matching ACTION_UP returns false.
		View.OnKeyListener listener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					saveAndHideEditors();	// saves the editor showing
					return true;
				}
				return false;
			}
		};
		nameEdit.setOnKeyListener(listener);
		ageEdit.setOnKeyListener(listener);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Marks the host content as loaded and hides its other views. Edit-button clicks from the
		// ad manager are sent to this fragment's onClick, and the balances are refreshed before
		// edit mode is shown.
		mainActivity.contentLoaded = true;
		mainActivity.hideViews();
		mainActivity.adManager.setEditClickListener(this);
		mainActivity.updateBalances();
		mainActivity.adManager.showEditMode();
		// Repaints from the session on every resume, so values stored while the screen was away
		// appear without a network call.
		populateFields();
	}

	@Override
	public void onClick(View v) {
		// Each case opens a dialog or toggles an inline editor; unknown ids fall through with no
		// action.
		switch(v.getId()){
		case R.id.userIV:showPictureDialog();break;
		case R.id.passwordTR:showChangePasswordDialog();break;
		case R.id.nameFL:
			// Before the name editor opens, any open editor is committed, here the age one, so at
			// most one inline editor is visible. Tapping the row while the name editor is open
			// just commits and closes it.
			if(nameEdit.getVisibility()==View.GONE){
				saveAndHideEditors();
				MessageUtil.swapViews(nameView,nameEdit);
			}else{
				saveAndHideEditors();
			}
			break;
		case R.id.ageTR:
			// Works the same way for age. With the name editor open, tapping the age row saves the
			// name, closes its editor, and then opens the age editor.
			if(ageEdit.getVisibility()==View.GONE){
				saveAndHideEditors();
				MessageUtil.swapViews(ageView,ageEdit);
			}else{
				saveAndHideEditors();
			}break;
		case R.id.referrerTV:showReferralDialog();break;
		case R.id.secureModeTR:showSecureModeDialog();break;
		case R.id.paypalSettingTR:showPaypalDialog();break;
		// The share label built in showReferralDialog carries this id. It sends the referral
		// message, a space and the session referral code as plain text through the system chooser.
		case R.id.shareIV:
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
					getString(R.string.referal_msg) + " " + session.getReferralCode()), getString(R.string.share_txt)));
			break;
		}
	}

	/**
	 * Receives the results of the two intents started in showPictureSourceDialog, and both success
	 * paths end in uploadPicture.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10: camera capture, 11: gallery pick
		if (requestCode == 10) {
			// The camera was told to write to the session picture path through EXTRA_OUTPUT, so
			// that same path is uploaded and the returned intent is not read. A cancel shows the
			// generic error toast.
			if (resultCode == Activity.RESULT_OK) {
				pictureChanged = true;
				uploadPicture(session.getPictureFilePath());
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), getString(R.string.something_wrong_msg),
						Toast.LENGTH_LONG).show();
			}
		} else if ((requestCode == 11) && (resultCode == Activity.RESULT_OK)
				&& (data != null)) {
			pictureChanged = true;
			Uri selectedImage = data.getData();
			// Turns the picked content URI into a file path through the MediaStore DATA column,
			// because uploadPicture takes a path and not a URI.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String galleryFilePath = null;
			if (cursor != null) {
				// The cursor is closed in finally even if reading throws. A missing column (index
				// -1) or an empty result leaves the path null.
				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						galleryFilePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}
			// When no path can be found, for example a provider that offers no DATA column, the
			// user gets the invalid-image toast and nothing is uploaded.
			if (galleryFilePath != null) {
				uploadPicture(galleryFilePath);
			} else {
				Toast.makeText(getActivity(), getString(R.string.valid_image_msg), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Checks age first and then name. If both editors were visible, both are saved and each starts
	 * its own request; each request is posted before the next one refills params.
	 */
	private void saveAndHideEditors(){
		if(ageEdit.getVisibility()==View.VISIBLE){
			saveAge();
			// The editor is swapped back to its label even when the save is refused for empty
			// input, so the label keeps the old session value until a successful reply repaints
			// it.
			MessageUtil.swapViews(ageEdit,ageView);
			DeviceUtils.hideKeyboard(getActivity());
		}
		if(nameEdit.getVisibility()==View.VISIBLE){
			saveName();
			MessageUtil.swapViews(nameEdit, nameView);
			DeviceUtils.hideKeyboard(getActivity());
		}
	}

	@Override
	public void cleanup(){
		if(getActivity()!=null){
			((MainFragmentActivity)getActivity()).hideProgress();
		}
	}

	private void saveAge(){
		// An empty field shows the compulsory-fields toast and sends nothing.
		if(ageEdit.getText().toString().equals("")){
			Toast.makeText(getActivity(), getString(R.string.fields_compulsary_msg),
					Toast.LENGTH_LONG).show();
		}else{
			String age = ageEdit.getText().toString().trim();
			// The trimmed text is compared with the stored age and sent only if it differs.
			// Committing an unchanged age makes no request.
			if(!session.getAge().equals(age)){
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", session.getUserId()));
				params.add(new BasicNameValuePair("age", age));
				params.add(new BasicNameValuePair("token",session.getAccessToken()));
				params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
				updateAge(age);
			}
		}
	}

	private void saveName(){
		if(nameEdit.getText().toString().equals("")){
			Toast.makeText(getActivity(), getString(R.string.fields_compulsary_msg),
					Toast.LENGTH_LONG).show();
		}else{
			String name = nameEdit.getText().toString().trim();
			// The trimmed name is compared with the stored one, so an unchanged name makes no
			// request. On success updateName stores the trimmed value it receives.
			if(!session.getUserName().equals(name)){
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", session.getUserId()));
				params.add(new BasicNameValuePair("userName", nameEdit.getText().toString()));
				params.add(new BasicNameValuePair("token",session.getAccessToken()));
				params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
				updateName(name);
			}
		}
	}

	/**
	 * Builds the referral dialog in code. The custom_alert form area is emptied and filled with a
	 * row holding the code and a share label, with an add-referrer label below it.
	 */
	private void showReferralDialog(){
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(),
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, false);
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.custom_alert, null);
		((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(view);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.referral_details));
		LinearLayout dialogs = (LinearLayout) dialog.findViewById(R.id.dialogs);
		// Removes the layout's password fields so that only the views added below appear in the
		// form area.
		dialogs.removeAllViews();
		final Button closebtn = (Button) dialog.findViewById(R.id.btCancel);
		closebtn.setText("   " + getString(R.string.close) + "   ");
		closebtn.setEms(5);
		((Button) dialog.findViewById(R.id.btChange)).setVisibility(View.GONE);
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		TextView codeTV = new TextView(getActivity());
		codeTV.setText(getString(R.string.referral_code));
		codeTV.setTextColor(Color.BLACK);
		codeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(
				R.dimen.abc_action_bar_default_padding_material));
		int buttonPadding = (int) getResources().getDimension(
				R.dimen.abc_action_bar_subtitle_bottom_margin_material);
		int tvPadding = (int) getResources().getDimension(
				R.dimen.abc_action_bar_default_padding_material);
		TextView referralCodeView = new TextView(getActivity());
		referralCodeView.setText(session.getReferralCode());
		referralCodeView.setPadding(tvPadding, buttonPadding, tvPadding, buttonPadding);
		referralCodeView.setTextColor(Color.BLACK);
		referralCodeView.setBackgroundResource(android.R.drawable.editbox_background_normal);
		referralCodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(
				R.dimen.abc_action_bar_default_padding_material));
		TextView shareIV = new TextView(getActivity());
		shareIV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share, 0, 0, 0);
		shareIV.setText(R.string.share_txt);
		shareIV.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		shareIV.setBackgroundResource(R.drawable.selector_transparent_grey);
		// With R.id.shareIV as its id and the fragment as its listener, the share label is handled
		// by the fragment's onClick, and the dialog stays open while the chooser shows.
		shareIV.setId(R.id.shareIV);
		shareIV.setOnClickListener(this);
		LinearLayout.LayoutParams shareLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		shareLayoutParams.setMargins(buttonPadding, 0, 0, 0);
		ll.addView(codeTV,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(referralCodeView,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(shareIV,shareLayoutParams);
		TextView addRefererTV = new TextView(getActivity());
		// The label takes R.id.referrerTV, so the dialog's own listener below can pick it out by
		// id from the close button.
		addRefererTV.setId(R.id.referrerTV);
		addRefererTV.setText(R.string.add_referer);
		addRefererTV.setTextColor(Color.WHITE);
		addRefererTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(
				R.dimen.abc_action_bar_default_padding_material));
		addRefererTV.setBackgroundResource(R.drawable.setting_bg);
		addRefererTV.setEms(7);
		addRefererTV.setGravity(Gravity.CENTER);
		addRefererTV.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		LinearLayout.LayoutParams addRefererLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		addRefererLayoutParams.setMargins(0, tvPadding, 0, 0);
		addRefererLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		dialogs.addView(ll,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		dialogs.addView(addRefererTV,addRefererLayoutParams);
		// The dialog is shown before the listeners are attached. Clicks are handled on the main
		// thread, so none can arrive before this method returns.
		dialog.show();
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btCancel: dialog.dismiss();
				break;
				// Opens the add-referrer dialog and then dismisses this one.
				case R.id.referrerTV: 
					showAddReferralDialog();
					dialog.dismiss(); break;
				default:break;
				}
			}
		};
		closebtn.setOnClickListener(listener);
		// When the session already records a referrer, the label is renamed and greyed and gets no
		// listener, so it cannot open the add dialog again.
		if(session.isReferer()){
			addRefererTV.setText(getString(R.string.referer_added));
			addRefererTV.setBackgroundColor(Color.DKGRAY);
		} else {
			addRefererTV.setOnClickListener(listener);
		}
	}

	/**
	 * Reuses the custom_alert password fields. The first field takes the referrer code and the
	 * second field and its label are hidden.
	 */
	private void showAddReferralDialog(){
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, false);
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.custom_alert, null);
		((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(view);
		dialog.setTitle(getString(R.string.add_referer));
		((TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tvoldpass)).setText(getString(R.string.enter_referer_code));
		final EditText referrerET = (EditText) dialog.findViewById(R.id.etoldPass);
		// Phone-class input brings up a numeric keypad for the code.
		referrerET.setInputType(InputType.TYPE_CLASS_PHONE);
		referrerET.setText("");
		final Button changebtn = (Button) dialog.findViewById(R.id.btChange);
		changebtn.setText(getString(R.string.add));
		final Button closebtn = (Button) dialog.findViewById(R.id.btCancel);
		changebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled on press, so a second tap does nothing. It is enabled
				// again only when validation fails; a valid submit dismisses the dialog.
				changebtn.setEnabled(false);
				if(referrerET.getText().toString().equals("")){
					Toast.makeText(getActivity(), getString(R.string.fields_compulsary_msg),
							Toast.LENGTH_LONG).show();
					changebtn.setEnabled(true);
				}else{
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", session.getUserId()));
					params.add(new BasicNameValuePair("referral", referrerET.getText().toString()));
					params.add(new BasicNameValuePair("token",session.getAccessToken()));
					params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
					// updateReferrer posts params at once, so the list must be complete before
					// this call.
					updateReferrer();
					dialog.dismiss();
				}
			}
		});
		closebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Collects a payout email in the password_change layout. The old-password field holds the
	 * email, prefilled from the session, and the new-password field takes an account password.
	 */
	private void showPaypalDialog(){
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, false);
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.password_change, null);
		((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(view);
		dialog.setTitle(getString(R.string.paypal_details));
		final EditText paypalET = (EditText) dialog.findViewById(R.id.etoldPass);
		final EditText passwordET = (EditText) dialog.findViewById(R.id.etnewPass);
		final TextView passwordTV = (TextView)dialog.findViewById(R.id.tvnewpass);
		((TextView) dialog.findViewById(R.id.tvoldpass)).setText(getString(R.string.paypal_email));
		paypalET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		passwordET.setText("");
		paypalET.setText(session.getPaypalEmail());
		passwordTV.setText(getString(R.string.mojo_password));
		final Button submitBT = (Button) dialog.findViewById(R.id.btChange);
		final Button closebtn = (Button) dialog.findViewById(R.id.btCancel);
		submitBT.setText(getString(R.string.submit));
		// The password row shows only when payouts are secured. When it is hidden, the field still
		// goes into the request with the empty text set above.
		if(!session.isPayoutSecured()){
			passwordTV.setVisibility(View.GONE);
			passwordET.setVisibility(View.GONE);
		}
		submitBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is no validation here. The email is sent as typed and is saved to the
				// session only if the reply status is "1".
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_id", session.getUserId()));
				params.add(new BasicNameValuePair("paypalEmail", paypalET.getText().toString()));
				params.add(new BasicNameValuePair("password", passwordET.getText().toString()));
				params.add(new BasicNameValuePair("token", session.getAccessToken()));
				params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
				final String email = paypalET.getText().toString();
				updatePaypalEmail(email);
				dialog.dismiss();
			}
		});
		closebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Without a stored password, the old-password row and the forgot link are hidden, and the old
	 * password is sent from the hidden field as it stands.
	 */
	private void showChangePasswordDialog(){
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, false);
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.custom_alert, null);
		((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(view);
		dialog.setTitle(getString(R.string.change_password));
		final EditText oldPwd = (EditText) dialog.findViewById(R.id.etoldPass);
		final EditText newPwd = (EditText) dialog.findViewById(R.id.etnewPass);
		final Button changebtn = (Button) dialog.findViewById(R.id.btChange);
		final Button closebtn = (Button) dialog.findViewById(R.id.btCancel);
		TextView forgotTV = (TextView)dialog.findViewById(R.id.tvForgotPwd);
		if(session.isPasswordSet()){
			((TextView) dialog.findViewById(R.id.tvoldpass)).setVisibility(View.VISIBLE);
			oldPwd.setVisibility(View.VISIBLE);
			forgotTV.setVisibility(View.VISIBLE);
		} else{
			((TextView) dialog.findViewById(R.id.tvoldpass)).setVisibility(View.GONE);
			oldPwd.setVisibility(View.GONE);
			forgotTV.setVisibility(View.GONE);
		}
		// The forgot link closes this dialog and asks for confirmation in an HTML alert.
		// AlertUtils.showHtmlDialog returns the dialog, the OK button and the cancel button at
		// indexes 0, 1 and 2.
		forgotTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ArrayList<Object> alertObjects = AlertUtils.showHtmlDialog(getActivity(),getString(R.string.reset_password));
				final Button okButton = (Button)alertObjects.get(1);
				final Button cancelButton = (Button)alertObjects.get(2);
				final Dialog resetDialog = (Dialog)alertObjects.get(0);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setText(getString(R.string.cancel));
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						resetDialog.dismiss();
						// The reset email is read from the "Login" shared preferences, not from
						// the session. A missing entry sends an empty email.
						SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
						String email = sharedPreferences.getString("email", "");
						params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("email", email));
						params.add(new BasicNameValuePair("token",session.getAccessToken()));
						params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
						forgotPassword();
					}
				});
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						resetDialog.dismiss();
					}
				});
			}
		});
		changebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the new password is required, so an empty old password goes to the server
				// unchanged.
				if(newPwd.getText().toString().equals("")){
					Toast.makeText(getActivity(), getString(R.string.fields_compulsary_msg),
							Toast.LENGTH_LONG).show();
				}else{
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", session.getUserId()));
					params.add(new BasicNameValuePair("oPass", oldPwd.getText().toString()));
					params.add(new BasicNameValuePair("newPass", newPwd.getText().toString()));
					params.add(new BasicNameValuePair("token",session.getAccessToken()));
					params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
					changePassword();
					dialog.dismiss();
				}
			}
		});
		closebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Shows the current profile image with Cancel and Change buttons. Change dismisses this dialog
	 * and opens the source chooser.
	 */
	private void showPictureDialog(){
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, false);
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.custom_alert, null);
		((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(view);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.display_image));
		LinearLayout dialogs = (LinearLayout) dialog.findViewById(R.id.dialogs);
		// Hides the form area so that only the image and the buttons remain.
		dialogs.setVisibility(View.GONE);
		ImageView pictureIV = (ImageView)dialog.findViewById(R.id.userDPIV);
		final Button closebtn = (Button) dialog.findViewById(R.id.btCancel);
		closebtn.setText("   " + getString(R.string.cancel) + "   ");
		closebtn.setEms(5);
		final Button changebtn = (Button) dialog.findViewById(R.id.btChange);
		changebtn.setText("   " + getString(R.string.change) + "   ");
		changebtn.setEms(5);
		pictureIV.setVisibility(View.VISIBLE);
		// Uses the shared options, so an empty stored URL shows the placeholder drawable.
		ImageLoader.getInstance().displayImage(session.getProfileImage(), pictureIV, imageOptions);
		dialog.show();
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btCancel: dialog.dismiss();
				break;
				case R.id.btChange: dialog.dismiss();
				showPictureSourceDialog();
				break;
				default:break;
				}
			}
		};
		closebtn.setOnClickListener(listener);
		changebtn.setOnClickListener(listener);
	}

	/**
	 * Hides every form field and both default buttons of custom_alert, leaving only the camera and
	 * gallery buttons.
	 */
	private void showPictureSourceDialog(){
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				R.color.white, false);
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.custom_alert, null);
		((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(view);
		dialog.setTitle(getString(R.string.update_picture));
		((EditText) dialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		((EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tvoldpass)).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((Button) dialog.findViewById(R.id.btChange)).setVisibility(View.GONE);
		((Button) dialog.findViewById(R.id.btCancel)).setVisibility(View.GONE);
		dialog.show();
		Button btCam = (Button) dialog.findViewById(R.id.btCam);
		Button btGal = (Button) dialog.findViewById(R.id.btGal);
		btCam.setVisibility(View.VISIBLE);
		btGal.setVisibility(View.VISIBLE);
		btCam.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The capture target is the fixed session path, so onActivityResult can upload
				// that same path without reading the returned intent.
				String filePath = session.getPictureFilePath();
				Uri outputFileUri = Uri.fromFile(new File(filePath));
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				startActivityForResult(intent, 10);
				dialog.dismiss();
			}
		});
		btGal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A gallery pick returns a content URI, which onActivityResult resolves to a file
				// path.
				Intent i = new Intent(
						Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, 11);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The confirmation text depends on whether payouts are secured now. Confirming opens
	 * showSetPasswordDialog, which decides whether a password is needed.
	 */
	private void showSecureModeDialog(){
		final String message = session.isPayoutSecured() ? getString(R.string.stop_secure_mode):
			getString(R.string.start_secure_mode);
		ArrayList<Object> alertObjects = AlertUtils.showHtmlDialog(getActivity(),message);
		final Dialog dialog = (Dialog)alertObjects.get(0);
		final Button okButton = (Button)alertObjects.get(1);
		final Button cancelButton = (Button)alertObjects.get(2);
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		((TextView)dialog.findViewById(R.id.dialogTitle)).setText(getString(R.string.secure_mode));
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showSetPasswordDialog();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Builds the password-entry dialog but does not show it yet. An HTML alert comes first, and
	 * its OK button decides whether that dialog appears.
	 */
	private void showSetPasswordDialog(){
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(),
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, false);
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.custom_alert, null);
		((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(view);
		dialog.setTitle(getString(R.string.secure_application));
		((TextView) dialog.findViewById(R.id.tvoldpass)).setVisibility(View.GONE);
		((EditText) dialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		final EditText securePwd = (EditText) dialog.findViewById(R.id.etnewPass);
		((TextView) dialog.findViewById(R.id.tvnewpass)).setText(getString(R.string.enter_password));
		final Button setbtn = (Button) dialog.findViewById(R.id.btChange);
		final Button closebtn = (Button) dialog.findViewById(R.id.btCancel);
		setbtn.setText(getString(R.string.set));
		setbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty password shows a toast and leaves the dialog open for another try.
				if(securePwd.getText().toString().equals("")){
					if (getActivity() != null) {
						Toast.makeText(getActivity(), getString(R.string.fields_compulsary_msg),
								Toast.LENGTH_LONG).show();
					}
				}else{
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", session.getUserId()));
					params.add(new BasicNameValuePair("password", securePwd.getText().toString()));
					params.add(new BasicNameValuePair("token",session.getAccessToken()));
					params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
					updateSecureMode();
					dialog.dismiss();
				}
			}
		});
		closebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The alert text follows the direction of the change: the remove message when payouts are
		// secured, and the secure message otherwise.
		final String message;
		if(session.isPayoutSecured()){
			message = getString(R.string.remove_password_msg);
		}else{
			message = getString(R.string.secure_password_msg);
		}
		ArrayList<Object> alertObjects = AlertUtils.showHtmlDialog(getActivity(),message);
		final Dialog alertDialog = (Dialog)alertObjects.get(0);
		final Button okButton = (Button)alertObjects.get(1);
		final Button cancelButton = (Button)alertObjects.get(2);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(getString(R.string.cancel));
		okButton.setText(getString(R.string.ok));
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// If the account has a login password and payouts are not secured, the request is
				// sent at once with an empty password and no prompt. In every other case,
				// including when payouts are already secured, the entry dialog built above is
				// shown.
				if(session.isPasswordSet() && !session.isPayoutSecured()){
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", session.getUserId()));
					params.add(new BasicNameValuePair("password", ""));
					params.add(new BasicNameValuePair("token",session.getAccessToken()));
					params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
					updateSecureMode();
				}else{
					dialog.show();
				}
			}});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Fetches the whole profile again and repaints. It is called only from the non-expired path of
	 * updateSecureMode's reply.
	 */
	private void loadProfile(){
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", session.getUserId()));
		params.add(new BasicNameValuePair("token",session.getAccessToken()));
		params.add(new BasicNameValuePair("auth_token",session.getAuthToken()));
		mainActivity.showProgress();
		final ApiClient api = new ApiClient();
		api.post(getActivity(),session.getBaseUrl()+session.getProfileUrl(),params,
				new ResponseHandler(){
			@Override
			public void onResponse(String response){
				// Progress is hidden first, so it clears on every outcome.
				mainActivity.hideProgress();
				if(response!=null){
					ResponseParser parser = new ResponseParser();
					// The reply can arrive after the fragment has detached, so parsing and
					// repainting are skipped when there is no activity.
					if(getActivity()!=null){
						parser.parseProfile(response,getActivity());
						if(parser.status.equals("2")){
							AlertUtils.showSessionExpired(getActivity());
						}else{
							populateFields();
						}
					}
				}else{
					// Any exception from showNoInternet is printed instead of escaping the
					// callback.
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Posts the referral code. The reply's message and referal_updated fields go into the session,
	 * and the stored referrer flag decides how showReferralDialog draws its label next time.
	 */
	private void updateReferrer(){
		ApiClient api = new ApiClient();
		api.post(getActivity(),session.getBaseUrl()+session.getUpdateNameUrl(),params,
				new ResponseHandler(){
			@Override
			public void onResponse(String response){
				if(response!=null){
					session = new PreferenceStore(getActivity());
					JSONObject jobj;
					// status starts empty. If the reply cannot be parsed, the expired branch is
					// skipped and the message already in the session is toasted.
					String status = "";
					try {
						jobj = new JSONObject(response);
						session.setMessage(jobj.getString("message"));
						// optString returns an empty string for a missing key, so the referrer
						// flag becomes true only when the reply carries exactly "1", and false
						// otherwise.
						session.setReferer(jobj.optString("referal_updated").equals("1"));
						status = jobj.getString("status");
					} catch (Exception e) {
					}
					if(status.equals("2")){
						AlertUtils.showSessionExpired(getActivity());
					}else{
						if(getActivity()!= null){
							Toast.makeText(getActivity(), session.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				}else{
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * On status "1" the new age is stored in the session before the repaint. Any other status
	 * except "2" keeps the old age and only toasts the reply message.
	 */
	private void updateAge(final String age){
		ApiClient api = new ApiClient();
		api.post(getActivity(),session.getBaseUrl()+session.getUpdateNameUrl(),params,
				new ResponseHandler(){
			@Override
			public void onResponse(String response){
				if(response!=null){
					// Starting from an empty object means a reply that is not JSON gives an empty
					// status and message through optString, instead of failing later.
					JSONObject jobj = new JSONObject();
					try {
						jobj = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String status = jobj.optString("status");
					session.setMessage(jobj.optString("message"));
					if(status.equals("2")){
						AlertUtils.showSessionExpired(getActivity());
					} else{
						if(status.equals("1")){
							session.setAge(age);
							populateFields();
						}
						if (getActivity() != null) {
							Toast.makeText(getActivity(), session.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				}else {
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Works like updateAge for the user name. On status "1" it stores the trimmed name it was
	 * given and repaints.
	 */
	private void updateName(final String name){
		ApiClient api = new ApiClient();
		api.post(getActivity(),session.getBaseUrl()+session.getUpdateNameUrl(),params,
				new ResponseHandler(){
			@Override
			public void onResponse(String response){
				if(response!=null){
					JSONObject jobj = new JSONObject();
					try {
						jobj = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String status = jobj.optString("status");
					session.setMessage(jobj.optString("message"));
					if(status.equals("2")){
						AlertUtils.showSessionExpired(getActivity());
					} else{
						if(status.equals("1")){
							session.setUserName(name);
							populateFields();
						}
						if(getActivity() != null){
							Toast.makeText(getActivity(), session.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				}else {
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Unlike the toast-based updates, the result is shown in an HTML alert with the session
	 * message. The email is stored locally only on status "1".
	 */
	private void updatePaypalEmail(final String email){
		mainActivity.showProgress();
		ApiClient api = new ApiClient();
		api.post(getActivity(),session.getBaseUrl()+session.getUpdateEmailUrl(),params,
				new ResponseHandler(){
			@Override
			public void onResponse(String response){
				if(response!=null){
					ResponseParser parser = new ResponseParser();
					parser.parseResult(response,getActivity());
					if(parser.status.equals("2")){
						AlertUtils.showSessionExpired(getActivity());
					}else{
						// The alert shows whatever message the session holds after parseResult,
						// and its OK button only dismisses it.
						ArrayList<Object> alertObjects = AlertUtils.showHtmlDialog(getActivity(),session.getMessage());
						final Dialog dialog = (Dialog)alertObjects.get(0);
						Button okButton = (Button)alertObjects.get(1);
						okButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						if(parser.status.equals("1")){
							session.setPaypalEmail(email);
						}
					}
				}else {
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs after every branch, including no-internet, so the progress shown at the
				// start always clears.
				mainActivity.hideProgress();
			}
		});
	}

	/**
	 * Posts the old and new passwords. For any status except "2" the session message is toasted,
	 * and nothing local changes.
	 */
	private void changePassword() {
		ApiClient api = new ApiClient();
		api.post(getActivity(),session.getBaseUrl()+ session.getPasswordUpdateUrl(),params,
				new ResponseHandler(){
			@Override
			public void onResponse(String response){
				if(response!=null){
					ResponseParser parser = new ResponseParser();
					if(getActivity() != null){
						parser.parseResult(response,getActivity());
						if(parser.status.equals("2")){
							AlertUtils.showSessionExpired(getActivity());
						} else{
							if(getActivity() != null){
								Toast.makeText(getActivity(),session.getMessage(),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}else {
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Sends the password-reset request. No status is checked, so every non-null reply ends in a
	 * toast of the session message.
	 */
	private void forgotPassword(){
		ApiClient api = new ApiClient();
		api.post(getActivity(),session.getBaseUrl()+session.getForgotPwUrl(),params,
				new ResponseHandler(){
			@Override
			public void onResponse(String response){
				ResponseParser parser = new ResponseParser();
				if(response != null){
					parser.parseResult(response,getActivity());
					if(getActivity() != null){
						Toast.makeText(getActivity(),session.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}else {
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Sends the file at filePath through ApiClient.uploadImage without the params list. The reply
	 * is parsed as a full profile: status "2" shows the expired alert, "0" shows the session
	 * message, and anything else repaints.
	 */
	private void uploadPicture(String filePath){
		mainActivity.showProgress();
		ApiClient api = new ApiClient();
		api.uploadImage(getActivity(),filePath,
				new ResponseHandler(){
			@Override
			public void onResponse(String response){
				if(response != null){
					ResponseParser parser = new ResponseParser();
					if(getActivity() != null){
						parser.parseProfile(response,getActivity());
						if(parser.status.equals("2")){
							AlertUtils.showSessionExpired(getActivity());
						} else if(parser.status.equals("0")){
							AlertUtils.showMessage(getActivity(),session.getMessage(),false);
						} else{
							populateFields();
						}
					}
				}else{
					try {
						AlertUtils.showMessage(getActivity(),
								"Upload was unsuccessful. Please try again.",true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs after every branch, so the progress shown at the start always clears.
				mainActivity.hideProgress();
			}
		});
	}

	/**
	 * For any status except "2", the message is toasted and loadProfile runs. The secure-mode
	 * state shown next comes from that reload, not from a local change.
	 */
	private void updateSecureMode(){
		mainActivity.showProgress();
		ApiClient api = new ApiClient();
		api.post(getActivity(),session.getBaseUrl()+session.getSecurePwdUrl(),params,
				new ResponseHandler() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					JSONObject jobj = new JSONObject();
					try{
						jobj = new JSONObject(response);
					}catch (JSONException e) {
						e.printStackTrace();
					}
					String status= jobj.optString("status");
					session.setMessage(jobj.optString("message"));
					if(status.equals("2")){
						AlertUtils.showSessionExpired(getActivity());
					} else{
						if(getActivity() != null){
							Toast.makeText(getActivity(),session.getMessage(),
									Toast.LENGTH_LONG).show();
						}
						loadProfile();
					}
				}else {
					try {
						AlertUtils.showNoInternet(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mainActivity.hideProgress();
			}
		});
	}

	/**
	 * Copies each session value into both its label and its editor, so an editor always opens
	 * showing the stored value.
	 */
	private void populateFields(){
		nameView.setText(session.getUserName());
		nameEdit.setText(session.getUserName());
		ageView.setText(session.getAge());
		ageEdit.setText(session.getAge());
		dataUsageView.setText(session.getDataUsage());
		emailView.setText(session.getEmail());
		phoneView.setText(session.getUserMobileNum());
		ImageLoader.getInstance().displayImage(session.getProfileImage(), pictureView, imageOptions);
		// fall back to the raw country code when no display name is known
		String country = new Locale("", session.getLocalCountry()).getDisplayCountry().trim();
		// A Locale with an empty language and the stored region gives the region's name in the
		// device language. For example, "FR" shows "France" on an English device. An empty stored
		// code gives an empty name, and the fallback is then empty too.
		country = country.equals("") ? session.getLocalCountry():country;
		countryView.setText(country);
	}
}
