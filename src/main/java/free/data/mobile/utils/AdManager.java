/*
 * Binds the title-bar views of a MainFragmentActivity, routes their clicks to actions on that
 * activity, and switches which bar items are visible. create assigns the activity before calling
 * bindViews, because bindViews finds every view through it. One shared click listener compares the
 * tapped view against the stored references to choose an action. The title layout is kept in a
 * static field, so each new instance overwrites it for every caller. The back icon starts hidden,
 * and showBackButton and showMenuButton swap it with the menu icon.
 */
package free.data.mobile.utils;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import free.data.mobile.MainFragmentActivity;
import free.data.mobile.R;
import free.data.mobile.ReferralFragment;
import free.data.mobile.WalletPayoutScreen;

public class AdManager {
    public static RelativeLayout titleLayout;
    private MainFragmentActivity activity;
    private ImageView menuIcon, subMenuIcon, editIcon, backIcon;
    private TableRow walletRow, dataRow, referralRow;

    /**
     * The activity is set before bindViews runs, and bindViews resolves every view with
     * activity.findViewById, so the activity's content view must already hold these views when
     * this is called.
     */
    public static AdManager create(MainFragmentActivity activity) {
        AdManager ads = new AdManager();
        ads.activity = activity;
        ads.bindViews();

        return ads;
    }

    private void bindViews() {
        titleLayout = (RelativeLayout) activity.findViewById(R.id.llTitle);
        menuIcon = (ImageView) activity.findViewById(R.id.menuIV);
        walletRow = (TableRow) activity.findViewById(R.id.walletTR);
        dataRow = (TableRow) activity.findViewById(R.id.dataTR);
        referralRow = (TableRow) activity.findViewById(R.id.referralTR);
        subMenuIcon = (ImageView) activity.findViewById(R.id.subMenuIV);
        editIcon = (ImageView) activity.findViewById(R.id.editIV);
        backIcon = (ImageView) activity.findViewById(R.id.backIV);

        // The single listener serves six views and picks a branch by reference equality with the
        // bound fields. The edit icon is not handled here; its listener comes only from
        // setEditClickListener.
        View.OnClickListener cListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == menuIcon) {
                    activity.navDrawerFragment.toggleDrawer();
                } else if (v == walletRow) {
                    // The wallet screen is created on first use and stored on the activity, so
                    // later taps on either row reuse the same instance.
                    if (activity.walletScreen == null) {
                        activity.walletScreen = new WalletPayoutScreen();
                    }

                    // With enough balance the recharge dialog opens. Otherwise the balance dialog
                    // opens with false, while the data row's fallback passes true.
                    if (activity.hasEnoughBalance()) {
                        activity.walletScreen.showRechargeDialog(activity, null);
                    } else {
                        activity.walletScreen.showBalanceDialog(activity, false);
                    }
                } else if (v == dataRow) {
                    if (activity.walletScreen == null) {
                        activity.walletScreen = new WalletPayoutScreen();
                    }

                    // When isDataFull is true the wallet screen is started with initWithActivity.
                    // Otherwise the balance dialog opens with true.
                    if (activity.isDataFull()) {
                        activity.walletScreen.initWithActivity(activity);
                    } else {
                        activity.walletScreen.showBalanceDialog(activity, true);
                    }

                } else if (v == referralRow) {
                    activity.showFragment(new ReferralFragment(), true);
                } else if (v == subMenuIcon) {
                    showPopupMenu(v);
                } else if (v == backIcon) {
                    activity.onBackPressed();
                }
            }
        };

        menuIcon.setOnClickListener(cListener);
        walletRow.setOnClickListener(cListener);
        dataRow.setOnClickListener(cListener);
        referralRow.setOnClickListener(cListener);
        subMenuIcon.setOnClickListener(cListener);
        backIcon.setOnClickListener(cListener);

        // Only the back icon is hidden at bind time, so the menu icon shows until showBackButton
        // is called.
        backIcon.setVisibility(View.GONE);
    }

    /**
     * Edit mode hides the three rows and shows the edit and sub-menu icons. It does not touch the
     * menu or back icons.
     */
    public void showEditMode() {
        walletRow.setVisibility(View.GONE);
        dataRow.setVisibility(View.GONE);
        referralRow.setVisibility(View.GONE);
        editIcon.setVisibility(View.VISIBLE);
        subMenuIcon.setVisibility(View.VISIBLE);
    }

    public void hideAll() {
        walletRow.setVisibility(View.GONE);
        dataRow.setVisibility(View.GONE);
        referralRow.setVisibility(View.GONE);
        subMenuIcon.setVisibility(View.GONE);
        editIcon.setVisibility(View.GONE);
    }

    /**
     * Restores the rows and the sub-menu icon but hides the edit icon, so it reverses showEditMode
     * for the rows only.
     */
    public void showAll() {
        walletRow.setVisibility(View.VISIBLE);
        dataRow.setVisibility(View.VISIBLE);
        referralRow.setVisibility(View.VISIBLE);
        subMenuIcon.setVisibility(View.VISIBLE);
        editIcon.setVisibility(View.GONE);
    }

    /**
     * Until this is called, taps on the edit icon do nothing, because bindViews attaches no
     * listener to it.
     */
    public void setEditClickListener(View.OnClickListener clickListener) {
        editIcon.setOnClickListener(clickListener);
    }

    public void showBackButton() {
        backIcon.setVisibility(View.VISIBLE);
        menuIcon.setVisibility(View.GONE);
    }

    public void showMenuButton() {
        backIcon.setVisibility(View.GONE);
        menuIcon.setVisibility(View.VISIBLE);
    }

    /**
     * A new popup is built on each tap, anchored to the tapped view and filled from menu_main. The
     * activity's handleMenuItem result is returned, which tells the popup whether the selection
     * was consumed.
     */
    private void showPopupMenu(View v) {

        PopupMenu popupMenu = new PopupMenu(activity, v);

        popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return activity.handleMenuItem(item);
            }
        });

        popupMenu.show();

    }
}
