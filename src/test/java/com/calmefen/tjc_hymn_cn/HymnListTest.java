/*
 * Checks the main list built from hymn_name, the filter over titles and lyrics, and the main
 * menu's path to About. Each test starts a fresh main activity, so filter text never carries over
 * between tests.
 */
package com.calmefen.tjc_hymn_cn;

import static com.calmefen.tjc_hymn_cn.Screens.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main list, its filter and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class HymnListTest {

	@Test
	public void list_shows_every_hymn_as_number_and_title() {
		TjcHymnActivity main = main();
		assertEquals(5, ((ListView) main.findViewById(R.id.ListView01)).getCount());
		// Row 3 comes from hymn_name index 3, "4 平安小舟", split at its space into number and title.
		assertEquals("4", text(row(main, 3), R.id.textView_hymn_num));
		assertEquals("平安小舟", text(row(main, 3), R.id.textView_hymn_name));
	}

	@Test
	public void filter_keeps_titles_and_lyrics_and_back_clears_it() {
		TjcHymnActivity main = main();
		EditText box = (EditText) main.findViewById(R.id.editText1);
		ListView list = (ListView) main.findViewById(R.id.ListView01);

		box.setText("晨光"); // title of hymn 1, a lyric line of hymn 3
		// Both matches stay in hymn order.
		assertEquals(2, list.getCount());
		assertEquals("晨光颂赞", text(row(main, 0), R.id.textView_hymn_name));
		assertEquals("旷野清泉", text(row(main, 1), R.id.textView_hymn_name));

		box.setText("火星");
		assertEquals(0, list.getCount());

		// While the filter holds text, back is consumed: it empties the box, and all five rows
		// return.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("", box.getText().toString());
		assertEquals(5, list.getCount());
	}

	@Test
	public void main_menu_about_shows_name_and_version() {
		TjcHymnActivity main = main();
		menu(main, "关于");
		About about = started(main, About.class).get();
		assertEquals("赞美诗歌", text(about, R.id.textView_about_name));
		// startsWith accepts any text after "版本 1.0".
		assertTrue(text(about, R.id.textView_about_version).startsWith("版本 1.0"));
	}
}
