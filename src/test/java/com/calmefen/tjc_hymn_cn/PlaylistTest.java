/*
 * Covers the playlist flow through PlaylistDBHelper rows and PlaylistIndexActivity. It checks
 * hymns added from the list's long press, the list's add mode and a hymn's menu; renaming the new
 * playlist through the save dialog; and walking a named playlist in OneHymnActivity. Tests that
 * only need existing data insert rows through PlaylistDBHelper directly. playlists() builds a
 * fresh index screen whose onResume fills the list from the table.
 */
package com.calmefen.tjc_hymn_cn;

import static com.calmefen.tjc_hymn_cn.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding to the new playlist, renaming it, and walking a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static ActivityController<PlaylistIndexActivity> playlists() {
		return Robolectric.buildActivity(PlaylistIndexActivity.class).setup().visible();
	}

	private static String row_text(PlaylistIndexActivity screen, int position) {
		// Joins the name and total with a space, for example "新播放清单 共3首".
		return text(row(screen, position), R.id.textView_playlist_index_name) + " "
				+ text(row(screen, position), R.id.textView_playlist_index_total);
	}

	@Test
	public void hymns_added_three_ways_count_in_the_new_playlist() throws Exception {
		TjcHymnActivity main = main();
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		list.getOnItemLongClickListener().onItemLongClick(list, row(main, 0), 0, 0);
		// Item 0 of the long-press dialog adds the hymn. Its toast uses different quote marks from
		// the other two ways, and each toast is matched exactly.
		assertEquals("已增加至“新播放清单”中！", toast_of(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));

		menu(main, "加至播放清单");
		// In add-to-playlist mode, the row's download button shows the add icon.
		assertEquals(R.drawable.add, image(row(main, 1), R.id.imageButton_download));
		assertEquals("已增加至「新播放清单」中！", toast_of(() -> row(main, 1).findViewById(R.id.imageButton_download).performClick()));

		OneHymnActivity hymn = open_hymn(main, 2).get();
		assertEquals("已增加至「新播放清单」中！", toast_of(() -> menu(hymn, "加至播放清单")));

		// Three rows, one each from the long press, the add button and the hymn menu.
		assertEquals("新播放清单 共3首", row_text(playlists().get(), 0));
	}

	@Test
	public void save_renames_the_new_playlist_and_cancel_keeps_it() {
		new PlaylistDBHelper(app()).add("_NEW_PLAYLIST", 1);
		new PlaylistDBHelper(app()).add("_NEW_PLAYLIST", 2);
		PlaylistIndexActivity screen = playlists().get();

		row(screen, 0).findViewById(R.id.imageButton_save_playlist).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel closes the dialog and leaves the single new-playlist row unchanged.
		dialog.findViewById(R.id.button_rename_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, ((ListView) screen.findViewById(R.id.ListViewPlaylist)).getCount());

		row(screen, 0).findViewById(R.id.imageButton_save_playlist).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText_rename_name)).setText("晚祷");
		// Renaming moves both rows to "晚祷", so the new playlist drops to 0 and the named one
		// appears below it.
		dialog.findViewById(R.id.button_rename_ok).performClick();
		assertEquals("新播放清单 共0首", row_text(screen, 0));
		assertEquals("晚祷 共2首", row_text(screen, 1));
	}

	@Test
	public void tapping_a_playlist_walks_it_in_order_without_the_player_buttons() {
		// Hymn indexes in insertion order: "4 平安小舟", "2 恩典长河", "5 归家之路".
		int[] hymns = { 3, 1, 4 };
		for (int hymn : hymns) {
			new PlaylistDBHelper(app()).add("晚祷", hymn);
		}
		PlaylistIndexActivity screen = playlists().get();
		ListView list = (ListView) screen.findViewById(R.id.ListViewPlaylist);
		list.performItemClick(row(screen, 1), 1, 1);
		OneHymnActivity hymn = started(screen, OneHymnActivity.class).get();

		assertEquals("4 平安小舟", text(hymn, R.id.TextView01));
		// In playlist mode the MIDI and MP3 buttons are hidden, with zero width.
		assertEquals(0, hymn.findViewById(R.id.ButtonMidi).getWidth());
		assertEquals(0, hymn.findViewById(R.id.ButtonMp3).getWidth());
		// Pressing left at the first entry stays there.
		click(hymn, R.id.ButtonHymnLeft);
		assertEquals("4 平安小舟", text(hymn, R.id.TextView01));
		click(hymn, R.id.ButtonHymnRight);
		assertEquals("2 恩典长河", text(hymn, R.id.TextView01));
		click(hymn, R.id.ButtonHymnRight);
		click(hymn, R.id.ButtonHymnRight);
		assertEquals("5 归家之路", text(hymn, R.id.TextView01));
		// Hymn index 4 has three sections and opens at section 1.
		assertEquals("1/3", text(hymn, R.id.TextViewSec));
		// Left steps back by playlist position, to entry 1, rather than to the hymn numbered
		// before.
		click(hymn, R.id.ButtonHymnLeft);
		assertEquals("2 恩典长河", text(hymn, R.id.TextView01));
	}

	@Test
	public void tapping_the_empty_new_playlist_opens_nothing() {
		PlaylistIndexActivity screen = playlists().get();
		ListView list = (ListView) screen.findViewById(R.id.ListViewPlaylist);
		// With no rows the query returns nothing, so no activity starts and is_playlist_mode stays
		// false.
		list.performItemClick(row(screen, 0), 0, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(app().is_playlist_mode);
	}
}
