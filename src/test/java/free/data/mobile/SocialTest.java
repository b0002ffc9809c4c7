package free.data.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import free.data.mobile.server.BackendServer;
import free.data.mobile.server.User;
import free.data.mobile.utils.OfferInfo;
import free.data.mobile.utils.PreferenceStore;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The social share tasks of each network, opened as the task list's social group opens them. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private BackendServer server;
	private MainFragmentActivity main;
	private User user;
	private int coins;

	@Before
	public void signIn() {
		AccessToken.setCurrentAccessToken(null);
		server = AppRun.startServer();
		main = AppRun.startSignedIn("sue@example.com", "secret6");
		user = server.userByEmail("sue@example.com");
		coins = user.reward;
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void facebookSignInRegistersTheUserAndTheShareIsCredited() throws Exception {
		View row = open("facebook", 1);
		assertEquals("Like us on Facebook", ((TextView) row.findViewById(R.id.tvApp)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.btSelect).getVisibility());
		tap(row.findViewById(R.id.login_button));
		assertEquals("facebook", user.records("social").get(0).getString("socialType"));

		row = open("facebook", 1);		// back on the screen, signed in: the share button shows
		tap(row.findViewById(R.id.btSelect));
		assertEquals(coins + 15, user.reward);
		assertTrue(AppRun.message().startsWith("You earned 15 coins for \"Like us on Facebook\"."));
	}

	@Test
	public void twitterSignInRegistersTheUserAndTheTweetIsCredited() throws Exception {
		tap(open("twitter", 2).findViewById(R.id.btSelect));
		JSONObject account = user.records("social").get(0);
		assertEquals("twitter", account.getString("socialType"));
		assertEquals("0", account.getString("friendsCount"));

		ShadowActivity.IntentForResult tweet = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, tweet.intent.getAction());
		assertTrue(tweet.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Free recharges and data with Free Data Mobile http://127.0.0.1:"));
		shadowOf(main).receiveResult(tweet.intent, Activity.RESULT_OK, null);
		AppRun.settle();
		assertEquals(coins + 10, user.reward);
	}

	@Test
	public void googlePlusShareWithTheTasksImageIsCredited() {
		tap(open("gplus", 3).findViewById(R.id.btSelect));
		AppRun.waitFor("the Google+ share", new AppRun.Check() {
			@Override
			public boolean holds() {
				return shadowOf(main).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("image/jpg", share.intent.getType());
		assertNotNull(share.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(main).receiveResult(share.intent, Activity.RESULT_OK, null);
		AppRun.settle();
		assertEquals(coins + 10, user.reward);
	}

	@Test
	public void plainShareIsCreditedOnceAndOffersTheInviteLink() {
		View row = open("share", 4);
		tap(row.findViewById(R.id.btSelect));
		assertEquals(coins + 5, user.reward);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String link = "https://play.google.com/store/apps/details?id=free.data.mobile&referrer=" + user.referralCode;
		assertTrue(AppRun.message(), AppRun.message().contains(link));
		dialog.findViewById(R.id.dialogOkBtn).performClick();
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Join me on Free Data Mobile and earn free recharges:\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));

		tap(row.findViewById(R.id.btSelect));		// claimed twice
		assertEquals(coins + 5, user.reward);
		assertTrue(AppRun.message().startsWith("You have already claimed the reward for \"Invite your friends\"."));
		open("share", 4);
		assertEquals(main.getString(R.string.notask_available), AppRun.texts(page().getView()).trim());
	}

	@Test
	public void leavingBeforeTheAnswersArriveKeepsTheAppRunning() {
		open("facebook", 1).findViewById(R.id.login_button).performClick();
		main.onBackPressed();
		AppRun.settle();
		open("share", 4).findViewById(R.id.btSelect).performClick();
		main.onBackPressed();		// left before the server answers
		AppRun.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));	// the buttons' 5 s waits end
		assertEquals(coins + 5, user.reward);

		main.showFragment(new SocialFragment(), true);
		main.getSupportFragmentManager().executePendingTransactions();		// the screen opens and asks for its list
		main.onBackPressed();
		AppRun.settle();
	}

	/** Opens the social screen as the task list's social group does; its first row (null when it lists none). */
	private View open(String socialType, int loginType) {
		boolean listed = false;		// the task list's social group has its row (TaskListAdapter: socialId -> network)
		for (Object task : PreferenceStore.listsById.get(18)) {
			listed |= ((OfferInfo) task).socialId == loginType;
		}
		assertTrue(socialType, listed);
		SocialFragment.socialType = socialType;
		SocialFragment.loginType = loginType;
		main.showFragment(new SocialFragment(), true);
		AppRun.settle();
		ListView list = (ListView) ((android.view.ViewGroup) page().getView()).getChildAt(0);
		shadowOf(list).populateItems();
		return list.getChildCount() == 0 ? null : list.getChildAt(0);
	}

	private android.support.v4.app.Fragment page() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static void tap(View view) {
		view.performClick();
		AppRun.settle();
	}
}
