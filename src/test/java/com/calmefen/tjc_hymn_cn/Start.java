/*
 * Finds the launcher activity whose label equals the application's label and builds it with that
 * launch intent. It then prints each laid-out row of the main list and draws the window into a
 * bitmap saved as a PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package com.calmefen.tjc_hymn_cn;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test; the default test run leaves it out): boots the app under Robolectric
 * through the manifest's launcher activity, as Android would, prints the rows of the main screen
 * and saves the screen as target/screens/main.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher entry a user taps: the one labelled with the app's name (播放清单 is the other)
		PackageManager pm = app.getPackageManager();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Class<? extends Activity> launcher = null;
		for (ResolveInfo entry : pm.queryIntentActivities(launch, 0)) {
			// If no entry matches, launcher stays null and building the activity fails. If several
			// match, the last one wins.
			if (entry.loadLabel(pm).equals(app.getApplicationInfo().loadLabel(pm))) {
				launcher = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			}
		}
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

		System.out.println(app.getClass().getSimpleName() + " started " + launcher.getSimpleName());
		ListView list = (ListView) activity.findViewById(R.id.ListView01);
		// Only rows that were laid out are counted here, so rows below the screen are not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println(row_text(list.getChildAt(i)).trim());
		}

		View decor = activity.getWindow().getDecorView();
		// The width and height are only known after visible() has laid out the window.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File png = new File("target/screens/main.png");
		// This creates the missing folders; if they already exist, it does nothing.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as " + png.getPath());
	}

	/**
	 * Walks the row's views depth first and joins every TextView's text with a trailing space. A
	 * row holding "12" and a title gives "12 title ", which is trimmed when printed. Views that
	 * are not text add nothing.
	 */
	private static String row_text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		String text = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += row_text(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}
}
