/*
 * Opens OneHymnActivity from the main list and checks its text views, web view and buttons after
 * each click or gesture. Section counts come from hymn_content minus the chorus entry, so hymn 1
 * has 3 sections, hymn 3 has two and hymn 4 has four. Flings are passed straight to the activity's
 * simpleOnGestureListener rather than through touch dispatch. The landscape test keeps one
 * controller so that it can apply two configuration changes to the same activity.
 */
package com.calmefen.tjc_hymn_cn;

import static com.calmefen.tjc_hymn_cn.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** One hymn: lyrics, sections, zoom, hymn buttons, the three views and landscape. */
@RunWith(RobolectricTestRunner.class)
public class OneHymnTest {

	@Test
	public void tapping_a_row_opens_section_one_with_the_chorus() {
		OneHymnActivity hymn = open_hymn(main(), 2).get();
		assertEquals("3 旷野清泉", text(hymn, R.id.TextView01));
		// Hymn index 2 has the chorus plus two sections, so the counter shows "1/2".
		assertEquals("1/2", text(hymn, R.id.TextViewSec));
		// Each <br> in the data becomes a line break, and the chorus follows the section after a
		// blank line.
		assertEquals("行过旷野路漫长，\n忽见晨光照山岗。\n\n清泉涌流，\n解我干渴。", text(hymn, R.id.TextView02).trim());
	}

	@Test
	public void section_buttons_and_flings_stay_within_bounds() {
		OneHymnActivity hymn = open_hymn(main(), 0).get();
		// Pressing left at section 1 stays at 1/3 rather than wrapping.
		click(hymn, R.id.ButtonSecLeft);
		assertEquals("1/3", text(hymn, R.id.TextViewSec));
		// Three presses from section 1 reach section 3, and the third press is held at the end.
		for (int i = 0; i < 3; i++) {
			click(hymn, R.id.ButtonSecRight);
		}
		assertEquals("3/3", text(hymn, R.id.TextViewSec));
		assertTrue(text(hymn, R.id.TextView02).startsWith("夜幕低垂"));

		// A move from x 100 to 300 with positive velocity goes back one section.
		fling(hymn, 100, 300, 900); // rightwards: previous section
		assertEquals("2/3", text(hymn, R.id.TextViewSec));
		// A 50-pixel move leaves the section unchanged, while the 200-pixel moves around it do
		// count.
		fling(hymn, 300, 250, -900); // too short
		assertEquals("2/3", text(hymn, R.id.TextViewSec));
		// The second leftward fling is held at the last section.
		fling(hymn, 300, 100, -900);
		fling(hymn, 300, 100, -900);
		assertEquals("3/3", text(hymn, R.id.TextViewSec));
	}

	private static void fling(OneHymnActivity hymn, float from_x, float to_x, float velocity_x) {
		// Both events keep y within 10 pixels, so only the horizontal distance and velocity vary
		// between calls. The last argument is the vertical velocity.
		hymn.simpleOnGestureListener.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from_x, 200, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to_x, 210, 0), velocity_x, 10);
	}

	@Test
	public void zoom_changes_the_lyric_size_and_toasts_at_its_bounds() {
		OneHymnActivity hymn = open_hymn(main(), 0).get();
		TextView lyric = (TextView) hymn.findViewById(R.id.TextView02);
		float size = lyric.getTextSize();
		View zoom_in = zoom_button(hymn, "zoomIn"), zoom_out = zoom_button(hymn, "zoomOut");

		zoom_in.performClick();
		// Each zoom step changes the text size by 5 pixels.
		assertEquals(size + 5, lyric.getTextSize(), 0.01);
		// After seven steps up, 35 pixels in all, there is no toast yet. The eighth press shows
		// the maximum toast and leaves the size at +35.
		for (int i = 0; i < 6; i++) {
			zoom_in.performClick();
		}
		assertNotEquals("已经放至最大", ShadowToast.getTextOfLatestToast());
		zoom_in.performClick();
		assertEquals("已经放至最大", ShadowToast.getTextOfLatestToast());
		assertEquals(size + 35, lyric.getTextSize(), 0.01);

		// Thirteen steps down from +35 would reach -30, but the size stops at -25 and the minimum
		// toast appears.
		for (int i = 0; i < 13; i++) {
			zoom_out.performClick();
		}
		assertEquals("已经缩至最小", ShadowToast.getTextOfLatestToast());
		assertEquals(size - 25, lyric.getTextSize(), 0.01);
	}

	private static View zoom_button(OneHymnActivity hymn, String name) {
		// ZoomControls builds its buttons with the platform ids zoomIn and zoomOut, which are
		// looked up by name in the android package.
		return hymn.findViewById(R.id.zoomControls_lyric).findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
	}

	@Test
	public void hymn_buttons_move_by_one_and_stop_at_the_ends() {
		OneHymnActivity hymn = open_hymn(main(), 0).get();
		click(hymn, R.id.ButtonSecRight);
		// Pressing left on hymn 1 is held there, and the section stays 2/3 because the hymn did
		// not change.
		click(hymn, R.id.ButtonHymnLeft);
		assertEquals("1 晨光颂赞", text(hymn, R.id.TextView01));
		assertEquals("2/3", text(hymn, R.id.TextViewSec));

		click(hymn, R.id.ButtonHymnRight);
		assertEquals("2 恩典长河", text(hymn, R.id.TextView01));
		// Moving to another hymn resets the view to its section 1.
		assertEquals("1/2", text(hymn, R.id.TextViewSec));
		for (int i = 0; i < 4; i++) {
			click(hymn, R.id.ButtonHymnRight);
		}
		assertEquals("5 归家之路", text(hymn, R.id.TextView01));
		click(hymn, R.id.ButtonHymnLeft);
		assertEquals("4 平安小舟", text(hymn, R.id.TextView01));
		// Hymn index 3 has four sections.
		assertEquals("1/4", text(hymn, R.id.TextViewSec));
	}

	@Test
	public void change_view_cycles_lyrics_notation_staff() {
		OneHymnActivity hymn = open_hymn(main(), 0).get();
		click(hymn, R.id.imageButton_change_view);
		String notation = page(hymn);
		// Only fragments of the generated HTML are matched, so surrounding markup can change
		// without breaking the test.
		assertTrue(notation, notation.contains("<tr style=\"height:10px\"><td>1</td><td>2</td><td>3</td><td>1</td><td rowspan=2><img src=\"file:///android_asset/L2.png\"></td></tr>"));
		assertTrue(notation, notation.contains("<td>照</td><td>窗</td><td>前</td><td><img src=\"file:///android_asset/bar.png\"></td></tr></table><br><table"));
		assertEquals("1 晨光颂赞", text(hymn, R.id.TextView01));

		click(hymn, R.id.imageButton_change_view);
		// The staff view loads the GIF whose name comes from midi_name.
		assertTrue(page(hymn).contains("<img src=\"file:///android_asset/staff_h001.gif\">"));
		click(hymn, R.id.imageButton_change_view);
		// The third click returns to lyrics, and the section is still 1/3.
		assertEquals("1/3", text(hymn, R.id.TextViewSec));

		for (int i = 0; i < 4; i++) {
			click(hymn, R.id.ButtonHymnRight);
		}
		click(hymn, R.id.imageButton_change_view); // hymn 5 has no CSV
		// The notation view falls back to placeholder text.
		assertTrue(page(hymn).contains("正在制作中…"));
	}

	private static String page(OneHymnActivity hymn) {
		// Reads the HTML last passed to loadDataWithBaseURL.
		return shadowOf((WebView) hymn.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void landscape_shows_the_panel_and_a_rotation_keeps_the_hymn() {
		ActivityController<OneHymnActivity> controller = open_hymn(main(), 3);
		OneHymnActivity hymn = controller.get();
		click(hymn, R.id.ButtonSecRight);

		RuntimeEnvironment.setQualifiers("+land");
		// assertSame shows that the activity handled the change itself instead of being recreated.
		controller.configurationChange();
		assertSame(hymn, controller.get());
		assertNotNull(hymn.findViewById(R.id.imageView_panel));
		assertEquals("4 平安小舟", text(hymn, R.id.TextView01));
		assertEquals("2/4", text(hymn, R.id.TextViewSec));
		// Landscape opens with the panel shown and its arrow_right icon.
		assertEquals(R.drawable.arrow_right, image(hymn.getWindow().getDecorView(), R.id.imageView_panel));

		click(hymn, R.id.imageView_panel);
		// Tapping the panel hides the player buttons, so their width is 0, and flips the icon.
		assertEquals(0, hymn.findViewById(R.id.ButtonMidi).getWidth());
		assertEquals(R.drawable.arrow_left, image(hymn.getWindow().getDecorView(), R.id.imageView_panel));
		click(hymn, R.id.imageView_panel);
		assertTrue(hymn.findViewById(R.id.ButtonMidi).getWidth() > 0);

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		// Portrait has no panel view, and section 2/4 survives both changes.
		assertNull(hymn.findViewById(R.id.imageView_panel));
		assertEquals("2/4", text(hymn, R.id.TextViewSec));
	}
}
