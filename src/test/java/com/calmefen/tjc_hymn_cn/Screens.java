/*
 * Drives the app's activities under Robolectric the way a user reaches them. The main screen is
 * built, a list row is clicked, and the intent the click starts is turned into the next activity.
 * Options are picked by menu title, and text, image resource ids and toasts are read back. Every
 * helper relies on Robolectric's single main looper: idle() runs the work queued on it. row and
 * click call idle() so that list rows are laid out and click effects have run before anything is
 * read.
 */
package com.calmefen.tjc_hymn_cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: the screens as a user reaches them, taps, menus and the toasts that follow. */
final class Screens {

	static TjcHymnApp app() {
		return (TjcHymnApp) RuntimeEnvironment.getApplication();
	}

	static TjcHymnActivity main() {
		return Robolectric.buildActivity(TjcHymnActivity.class).setup().visible().get();
	}

	/** The activity that from started last, brought up as Android would. */
	static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		// Robolectric removes the intent from its queue here, so each started activity can be
		// checked only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type.getSimpleName());
		}
		// Building from the captured intent lets the new activity read the extras the click put in
		// it.
		return Robolectric.buildActivity(type, intent).setup().visible();
	}

	/** Taps the main list's row at position and opens the hymn screen. */
	static ActivityController<OneHymnActivity> open_hymn(TjcHymnActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		// The position is passed as both the position and the row id.
		list.performItemClick(row(main, position), position, position);
		return started(main, OneHymnActivity.class);
	}

	static View row(Activity activity, int position) {
		idle();
		ListView list = (ListView) activity.findViewById(activity instanceof TjcHymnActivity ? R.id.ListView01 : R.id.ListViewPlaylist);
		// getChildAt counts only rows on screen, so the adapter position is shifted by the first
		// visible one: position 12 with row 10 on top is child 2. A row off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void menu(Activity activity, String title) {
		// A fresh menu is filled on every call, so titles reflect the activity's current state.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findMenuItem(title));
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static int image(View parent, int id) {
		// This is the resource id the drawable was loaded from, not the drawable itself.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs action and returns the toast it shows, waiting up to 5 s for work off the UI thread. */
	static String toast_of(Runnable action) throws InterruptedException {
		int shown = ShadowToast.shownToastCount();
		action.run();
		// 500 rounds of 10 ms give the 5 s limit. Idling each round runs a toast posted back to
		// the main looper.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(10);
			idle();
		}
		// Comparing counts rather than texts keeps an older toast with the same text from passing
		// as this one. Null means nothing was shown in time.
		return ShadowToast.shownToastCount() == shown ? null : ShadowToast.getTextOfLatestToast();
	}
}
