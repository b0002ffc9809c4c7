/*
 * Shows one gift offer page: a description and an image taken from the offerData map, whose
 * "value" entry holds a list of DealRequest objects and whose "imgUrl" entry holds an image
 * address. Tapping the image opens a payout dialog that reuses the settings dialog layout, hides
 * its settings rows and offers two choices. The first choice and the dialog image use the first
 * DealRequest in the list, and the second choice uses the second. A choice stores pending action 3
 * and the chosen deal on walletScreen, then calls PayoutHelper.checkPayout, and
 * walletScreen.requestGiftcardPayout runs only when that returns 0.
 */
package free.data.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

import free.data.mobile.utils.DealRequest;
import free.data.mobile.utils.PayoutHelper;
import free.data.mobile.utils.PreferenceStore;
import free.data.mobile.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GiftOfferFragment extends Fragment{

	/**
	 * Read in onCreateView and showPayoutOptions; "value" must hold a non-empty list of
	 * DealRequest, since element 0 is read without a size check.
	 */
	private LinkedHashMap<String, Object> offerData;
	private ImageView offerImage;
	private TextView descText;
	private WalletPayoutScreen walletScreen;
	private String offerTitle;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gift_pager_row, null);
		
		offerImage = (ImageView) v.findViewById(R.id.offerIV);
		descText = (TextView) v.findViewById(R.id.descTV);
		
		
		offerImage.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The unchecked cast relies on "value" holding DealRequest elements; the same list
				// object is handed over, so the dialog's options index into it directly.
				showPayoutOptions((ArrayList<DealRequest>) offerData.get("value"));
				
			}
		});
		
		
		// The description always comes from the first deal's decData, parsed as HTML; an empty
		// list would throw here.
		descText.setText(Html.fromHtml(((DealRequest)(((ArrayList<?>)offerData.get("value")).get(0))).decData));
		String imgUrl = (String) offerData.get("imgUrl");
		// A missing or blank image address skips loading, so the ImageView keeps whatever its
		// layout gives it.
		if (imgUrl != null && imgUrl.trim().length() > 0) {
			ImageLoader.getInstance().displayImage(imgUrl, offerImage, walletScreen.imageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// Bounds adjustment is switched on only once a bitmap has arrived, so the view
					// then sizes itself to the image's aspect ratio.
					offerImage.setAdjustViewBounds(true);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);

				}
			});
		}
		
		return v;
	}
	
	
	/**
	 * Builds and shows the payout dialog for the given deals; index 0 backs the first option and
	 * the image tap, and index 1 backs the second option.
	 */
	private void showPayoutOptions(final ArrayList<DealRequest> offers) {
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(),
				ViewGroup.LayoutParams.WRAP_CONTENT, R.color.white, false);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final View content = inflater.inflate(R.layout.settings_dialog, null);
		// The inflated settings_dialog content goes inside the dialog's content_frame, which is
		// why the lookups below search the dialog rather than content.
		LinearLayout contentFrame = (LinearLayout) dialog
				.findViewById(R.id.content_frame);
		contentFrame.addView(content);
		dialog.setTitle(getString(R.string.setting));

		((TextView) dialog.findViewById(R.id.tvChangePassword)).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tvChangeName)).setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.tvSecurePayout)).setVisibility(View.GONE);
		
		TextView header = (TextView) dialog.findViewById(R.id.dialogTitle);
		header.setText(getString(R.string.payout_options));
		final TextView title = (TextView) dialog.findViewById(R.id.textTitle);
		final ImageView dialogIV = (ImageView) dialog.findViewById(R.id.dialogIV);
		
		final TextView tvUpdateAge = (TextView) dialog.findViewById(R.id.tvUpdateAge);
		final TextView tvUpdateReferer = (TextView) dialog.findViewById(R.id.tvUpdateReferer);
		((TableRow) dialog.findViewById(R.id.tr)).setVisibility(View.VISIBLE);
		final PreferenceStore prefs = new PreferenceStore(getActivity());
		
		tvUpdateAge.setText(getString(R.string.get_this_free));
		tvUpdateReferer.setText(getString(R.string.fifty_off));
	
		
		dialogIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Opens the first deal's url in whichever app handles ACTION_VIEW; any
					// failure, such as no matching app or an empty list, is only printed and
					// leaves the dialog open.
					String url = offers.get(0).url;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		String imgUrl = (String) offerData.get("imgUrl");
		if (imgUrl != null && imgUrl.trim().length() > 0) {
			ImageLoader.getInstance().displayImage(imgUrl, dialogIV, walletScreen.imageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					dialogIV.setAdjustViewBounds(true);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);

				}
			});
		}
		
		title.setText(Html.fromHtml(offers.get(0).decData));
		
		
		tvUpdateAge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The size check guards offers.get(0); with an empty list the tap only closes the
				// dialog.
				if (offers.size() > 0) {
					final DealRequest offer = offers.get(0);
					// Disabling the option for 5000 ms blocks repeated taps from starting several
					// payout requests; the posted runnable enables it again.
					tvUpdateAge.setEnabled(false);
					tvUpdateAge.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							tvUpdateAge.setEnabled(true);
							
						}
					}, 5000);
					
					// Both options store pending action 3 and the chosen deal on walletScreen
					// before checkPayout, which is passed walletScreen; the payout is requested
					// here only when the check returns 0.
					walletScreen.pendingAction = 3;
					walletScreen.selectedOffer = offer;
					int response = PayoutHelper.checkPayout(getActivity(), prefs, walletScreen);
					if (response == 0) {
						walletScreen.requestGiftcardPayout(offer);
					}
				}
				dialog.dismiss();
			}
		});
		
		tvUpdateReferer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Needs at least two deals; with only one, this option does nothing but close the
				// dialog.
				if (offers.size() > 1) {
					final DealRequest offer = offers.get(1);
					tvUpdateReferer.setEnabled(false);
					tvUpdateReferer.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							tvUpdateReferer.setEnabled(true);
							
						}
					}, 5000);
					
					walletScreen.pendingAction = 3;
					walletScreen.selectedOffer = offer;
					int response = PayoutHelper.checkPayout(getActivity(), prefs, walletScreen);
					if (response == 0) {
						walletScreen.requestGiftcardPayout(offer);
					}
				}
				dialog.dismiss();
			}
		});
		

		dialog.show();

	}


	public String getOfferTitle() {
		return offerTitle;
	}

}
