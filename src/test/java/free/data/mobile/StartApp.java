package free.data.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import free.data.mobile.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do (not a test; see README):
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Demail=... -Dpassword=...]
 * Runs the server replacement, launches SplashScreen, prints the texts of the screen it lands on and writes
 * a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer server = AppRun.startServer();
		try {
			Activity screen = AppRun.start(null);
			String email = System.getProperty("email", "");
			if (email.length() > 0 && screen instanceof LoginActivity) {
				Activity main = AppRun.signIn((LoginActivity) screen, email, System.getProperty("password", ""));
				screen = main != null ? main : screen;
			}
			View root = screen.getWindow().getDecorView();
			System.out.println("=== " + screen.getClass().getSimpleName() + " ===\n" + AppRun.texts(root) + AppRun.message());

			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			File file = new File("target/start.png");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("picture: " + file.getAbsolutePath());
		} finally {
			AppRun.stopServer(server);
		}
	}
}
