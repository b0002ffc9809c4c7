package free.data.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import free.data.mobile.server.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test plumbing: runs the app in Robolectric against the server replacement, as its users run it.
 * Robolectric's main looper is paused and AsyncTasks run on real threads: every wait idles the main looper.
 */
public class AppRun {
	public static final long TIMEOUT_MS = 15000;
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<Activity, ActivityController<? extends Activity>>();

	/** A condition to wait for. */
	public interface Check {
		boolean holds();
	}

	/**
	 * Robolectric plugin (src/test/resources/META-INF/services): Parse keeps its set-up in statics that outlive a
	 * test, so it is cleared before each test's MyApplication initializes it again.
	 */
	public static class ParseReset implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			try {
				Class<?> parse = Class.forName("com.parse.Parse", true, Thread.currentThread().getContextClassLoader());
				Field queue = parse.getDeclaredField("eventuallyQueue");	// its own destroy() fails on it
				queue.setAccessible(true);
				queue.set(null, null);
				Method destroy = parse.getDeclaredMethod("destroy");
				destroy.setAccessible(true);
				destroy.invoke(null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts the server replacement on 127.0.0.1 at the port of the base_url setting. */
	public static BackendServer startServer() {
		return BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
	}

	/**
	 * A content provider answering every query with one row, column = value (set before use): the contact or the
	 * picture a picker's result points at. Its call() answers the media scan of the camera's file.
	 */
	public static class OneRow extends ContentProvider {
		public static String column, value;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {column});
			cursor.addRow(new Object[] {value});
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Lets the app's background work finish, then stops the server replacement (null: nothing). */
	public static void stopServer(BackendServer server) {
		try {
			settle();
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	/** Launches SplashScreen with the given intent's extras (null: from the launcher), settles and returns the screen it goes on to. */
	public static Activity start(Intent intent) {
		Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
		if (intent != null) {
			splash.putExtras(intent);
		}
		Activity next = follow(Robolectric.buildActivity(SplashScreen.class, splash).setup().get());
		settle();
		return next;
	}

	/** Starts the app, signs in (the server signs up an unknown e-mail) and returns the main screen, settled. */
	public static MainFragmentActivity startSignedIn(String email, String password) {
		Activity screen = start(null);
		return screen instanceof MainFragmentActivity ? (MainFragmentActivity) screen : signIn((LoginActivity) screen, email, password);
	}

	/** Types e-mail and password into the sign-in screen, taps sign-in, settles; the main screen it opens, or null. */
	public static MainFragmentActivity signIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.emailET)).setText(email);
		((EditText) login.findViewById(R.id.passwordET)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		settle();
		Activity next = follow(login);
		settle();
		return next instanceof MainFragmentActivity ? (MainFragmentActivity) next : null;
	}

	/** Creates, starts, resumes and shows the activity the intent names. */
	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The user leaves for another app and comes back: the activity (launched here) stops, restarts and resumes; settled. */
	public static void comeBack(Activity activity) {
		controllers.get(activity).pause().stop().restart().resume();
		settle();
	}

	/** Launches the activity that `from` started last (consuming it), or null when it started none. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : launch(next);
	}

	/** Idles the main looper until no AsyncTask runs or waits and nothing is due on the main thread. */
	public static void settle() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] quiet = {0};
		waitFor("background tasks to finish", new Check() {
			@Override
			public boolean holds() {
				boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
						|| !shadowOf(Looper.getMainLooper()).isIdle();
				quiet[0] = busy ? 0 : quiet[0] + 1;
				return quiet[0] >= 3;
			}
		});
	}

	/** Idles the main looper until the check holds; fails naming `what` after TIMEOUT_MS. */
	public static void waitFor(String what, Check check) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** What the app last told the user: the texts of the dialog showing, if any, then the latest toast's text. */
	public static String message() {
		StringBuilder text = new StringBuilder();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append(texts(dialog.getWindow().getDecorView()));
		}
		String toast = ShadowToast.getTextOfLatestToast();
		return text.append(toast == null ? "" : toast).toString();
	}

	/** The texts of the visible views under root, one a line (an empty field shows its hint in brackets). */
	public static String texts(View root) {
		StringBuilder text = new StringBuilder();
		collect(root, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView field = (TextView) view;
			if (field.getText().length() > 0) {
				text.append(field.getText()).append('\n');
			} else if (field.getHint() != null) {
				text.append('[').append(field.getHint()).append("]\n");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}
