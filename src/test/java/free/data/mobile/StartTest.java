package free.data.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import free.data.mobile.server.BackendServer;
import free.data.mobile.server.User;
import free.data.mobile.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private BackendServer server;

	@Before
	public void startServer() {
		server = AppRun.startServer();
	}

	@After
	public void stopServer() {
		AppRun.stopServer(server);
	}

	@Test
	public void startWithoutSessionLandsOnSignIn() {
		assertTrue(AppRun.start(null) instanceof LoginActivity);
	}

	@Test
	public void signInReachesMainScreenWithServerBalance() {
		User user = server.addUser("ann@example.com", "secret1");
		user.amount = 42;
		user.totalData = 150;

		MainFragmentActivity main = AppRun.startSignedIn("ann@example.com", "secret1");

		assertEquals("42", text(main, R.id.walletAmountTV));
		assertEquals("150 MB", text(main, R.id.dataAmountTV));
		assertEquals(user.accessToken, new PreferenceStore(main).getAccessToken());
		assertEquals("ann@example.com", main.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("email", ""));

		// UpdateTask brings the server's later balance into the title bar
		user.amount = 57.5;
		main.new UpdateTask().execute();
		AppRun.settle();
		assertEquals("57.50", text(main, R.id.walletAmountTV));
	}

	@Test
	public void emptyFieldShowsMessageAndSendsNothing() {
		LoginActivity login = (LoginActivity) AppRun.start(null);
		((EditText) login.findViewById(R.id.emailET)).setText("ann@example.com");
		login.findViewById(R.id.loginBtn).performClick();
		AppRun.settle();

		assertEquals(login.getString(R.string.fields_compulsary_msg), AppRun.message());
		assertTrue(server.requests.isEmpty());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		server.addUser("bob@example.com", "right");
		LoginActivity login = (LoginActivity) AppRun.start(null);

		assertNull(AppRun.signIn(login, "bob@example.com", "wrong"));
		assertTrue(AppRun.message(), AppRun.message().contains("Wrong password for bob@example.com."));
	}

	@Test
	public void staleAuthTokenEndsInSessionExpired() {
		MainFragmentActivity main = AppRun.startSignedIn("cat@example.com", "secret3");
		server.userByEmail("cat@example.com").newSession();		// signed in elsewhere: this session's tokens are refused

		main.new UpdateTask().execute();
		AppRun.settle();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", new PreferenceStore(main).getAuthToken());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
