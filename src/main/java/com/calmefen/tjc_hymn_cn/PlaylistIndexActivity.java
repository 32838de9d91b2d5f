/*
 * Rebuilds the playlist list from the Playlist table and starts a tapped playlist in
 * OneHymnActivity. populate_list runs in onResume, so adds and renames made on other screens show
 * when the user returns. The unsaved playlist's row comes first even when its count is zero. A tap
 * fills the shared TjcHymnApp fields that the hymn screen reads, and only then starts that screen.
 */
package com.calmefen.tjc_hymn_cn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The playlists: first the new playlist ("_NEW_PLAYLIST"), then each named one, with their hymn
 * counts. Tapping one opens its first hymn in playlist mode.
 */
public class PlaylistIndexActivity extends Activity {
	TjcHymnApp app;
	PlaylistDBHelper playlist_db = null;
	/** One map per row: "playlist_index_name" and "playlist_index_total" shown, "playlist_name" stored. */
	final ArrayList<HashMap<String, String>> playlist_list = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_index);

		app = (TjcHymnApp) getApplication();
		// Creates the MP3 folder if needed and sets app.sd_path.
		app.get_sd_path();
		playlist_db = new PlaylistDBHelper(this);

		ListView listView = (ListView) findViewById(R.id.ListViewPlaylist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A list position indexes playlist_list directly, because populate_list builds the
				// adapter from this same list in the same order.
				String name = playlist_list.get(position).get("playlist_name");
				SQLiteDatabase db_read = playlist_db.getReadableDatabase();
				// Only the first returned row is used, and it gives the hymn opened first. A
				// playlist with no rows returns nothing, so no field is set and no activity
				// starts.
				Cursor db_cursor = db_read.rawQuery("SELECT _HYMN FROM Playlist WHERE _NAME = ? ;", new String[] { name });
				if (db_cursor.moveToFirst()) {
					app.is_playlist_mode = true;
					app.cur_playlist = name;
					app.playlist_cur_position = 0;
					app.cur_hymn = db_cursor.getInt(0);
					app.cur_section = 1;
					// Entry 0 of hymn_content is the chorus, so the section count is the length
					// minus one. For example, hymn index 3 has 5 entries and so 4 sections.
					app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
					startActivity(new Intent(PlaylistIndexActivity.this, OneHymnActivity.class));
				}
				db_cursor.close();
				db_read.close();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		populate_list();
	}

	public void populate_list() {
		playlist_list.clear();
		SQLiteDatabase db_read = playlist_db.getReadableDatabase();
		// COUNT(*) always returns exactly one row, so moveToFirst needs no check here.
		Cursor db_cursor = db_read.rawQuery("SELECT COUNT(*) FROM Playlist WHERE _NAME = ? ;", new String[] { "_NEW_PLAYLIST" });
		db_cursor.moveToFirst();
		add_row("_NEW_PLAYLIST", "新播放清单", db_cursor.getInt(0));
		db_cursor.close();

		// Grouping by name gives one row per saved playlist. ORDER BY MIN(_id) lists them by when
		// their first hymn was inserted.
		db_cursor = db_read.rawQuery("SELECT _NAME, COUNT(*) FROM Playlist WHERE _NAME <> ? GROUP BY _NAME ORDER BY MIN(_id);",
				new String[] { "_NEW_PLAYLIST" });
		while (db_cursor.moveToNext()) {
			// A named playlist shows its stored name unchanged, unlike the new playlist, which
			// shows a fixed label.
			add_row(db_cursor.getString(0), db_cursor.getString(0), db_cursor.getInt(1));
		}
		db_cursor.close();
		db_read.close();

		ListView listView = (ListView) findViewById(R.id.ListViewPlaylist);
		listView.setAdapter(new PlaylistIndexBaseAdapter(this, playlist_list));
	}

	private void add_row(String name, String shown_name, int total) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("playlist_name", name);
		row.put("playlist_index_name", shown_name);
		// For example, a total of 3 gives "共3首".
		row.put("playlist_index_total", "共" + total + "首");
		playlist_list.add(row);
	}

	/** Converts dp to pixels using the display density, truncating toward zero. */
	public int dp_to_pixel(int dp) {

		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

		return px;
	}
}
