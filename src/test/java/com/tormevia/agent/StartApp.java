/*
 * Performs a launch run rather than asserting anything. It brings up the web API server, switches
 * Wi-Fi on, and opens whatever activity the package manager reports as the launcher. It then
 * writes what is on screen to standard output and to a PNG. Native graphics mode lets drawing into
 * a Bitmap produce real pixels.
 */
package com.tormevia.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.WebApiStandIn;

/**
 * The start: `mvn -B test -Dtest=StartApp` runs the app on Robolectric inside the stand-in LAN,
 * with the web API stand-in up. It launches the manifest's launcher activity, prints the screen's
 * text and the activities the app started, and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server starts first so that calls made during launch can reach it.
		WebApiStandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		AgentTestBase.setWifi(app, true);
		// The class comes from the launch intent, so changing the manifest's launcher activity
		// needs no change here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Runs work posted during setup before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen of " + screen.getClass().getSimpleName() + ":");
		View decor = screen.getWindow().getDecorView();
		printText(decor);
		// Each call removes one intent from the recorded queue, so the loop prints every started
		// activity once.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("Started: " + started);
		}
		// The bitmap is sized to the laid-out window; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screen.png");
	}

	/**
	 * Walks the view tree depth first, printing only shown TextViews that have text; buttons are
	 * TextViews too, so their labels appear.
	 */
	private static void printText(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printText(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
