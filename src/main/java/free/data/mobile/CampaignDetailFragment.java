package free.data.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.Campaign;

// The special campaign a notification names (TaskListFragment's SpecialCampTask); its install goes on in OfferDescFragment.
public class CampaignDetailFragment extends BaseFragment {

	public Campaign campaign;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.campaign_detail_frag, null);

		ImageView imageView = (ImageView) v.findViewById(R.id.campImageIV);
		TextView nameView = (TextView) v.findViewById(R.id.campNameTV);
		TextView pointsView = (TextView) v.findViewById(R.id.campPointsTV);
		TextView startView = (TextView) v.findViewById(R.id.campStartTV);

		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mojologo_header)
				.showImageForEmptyUri(R.drawable.mojologo_header)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// title holds the answer's imageUrl (ResponseParser.parseCampaignDetail -> PreferenceStore.specialCampImageUrl)
		ImageLoader.getInstance().displayImage(campaign.title, imageView, imageOptions);
		nameView.setText(campaign.name);
		pointsView.setText(campaign.points + getString(R.string.mojos));

		startView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Campaign offer = new Campaign();
				offer.campaignKey = campaign.campaignKey;
				offer.needsDetails = true;

				OfferDescFragment offerDescFragment = new OfferDescFragment();
				offerDescFragment.offer = offer;
				((MainFragmentActivity) getActivity()).showFragment(offerDescFragment, true);
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).hideViews();
	}

	@Override
	public void cleanup() {
	}
}
