/*
 * Keeps playlist membership in one SQLite table. Every add inserts a new row, so adding the same
 * hymn twice counts it twice in that playlist.
 */
package com.calmefen.tjc_hymn_cn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The playlists: one Playlist row per hymn added, _NAME being the playlist's stored name
 * ("_NEW_PLAYLIST" until it is renamed) and _HYMN the hymn index.
 */
public class PlaylistDBHelper extends SQLiteOpenHelper {

	public PlaylistDBHelper(Context context) {
		super(context, "playlist.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, _NAME TEXT, _HYMN INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Opens the database for each insert and closes it afterwards. The name is bound as a
	 * parameter, so quotes in a playlist name need no escaping.
	 */
	public void add(String name, int hymn) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("INSERT INTO Playlist (_NAME, _HYMN) VALUES (?, ?);", new Object[] { name, hymn });
		db.close();
	}
}
