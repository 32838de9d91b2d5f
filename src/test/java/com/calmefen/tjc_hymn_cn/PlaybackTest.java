/*
 * Checks the MIDI and MP3 buttons, their icons, and the automatic move to the next hymn or
 * playlist entry when a track completes. The media info provider gives every source a one-second
 * duration, so idling the main looper for 1000 ms ends the current track. Each test opens hymn 1
 * first, and the playlist test adds its rows through PlaylistDBHelper before opening the index
 * screen.
 */
package com.calmefen.tjc_hymn_cn;

import static com.calmefen.tjc_hymn_cn.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The MIDI and MP3 buttons on the host's MediaPlayer: every source plays for one second. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	OneHymnActivity hymn;
	TjcHymnApp app;

	@Before
	public void open_first_hymn() {
		// Every source, whether asset, path or URL, gets a 1000 ms duration and no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		hymn = open_hymn(main(), 0).get();
		app = app();
	}

	private int icon(int id) {
		return image(hymn.getWindow().getDecorView(), id);
	}

	@Test
	public void midi_plays_pauses_and_resumes() {
		click(hymn, R.id.ButtonMidi);
		// The first press prepares the shared app.mediaPlayer and starts it.
		assertTrue(app.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, icon(R.id.ButtonMidi));
		// The second press pauses, and the player is kept, so the third press resumes that same
		// player.
		click(hymn, R.id.ButtonMidi);
		assertFalse(app.mediaPlayer.isPlaying());
		assertEquals(R.drawable.midi, icon(R.id.ButtonMidi));
		click(hymn, R.id.ButtonMidi);
		assertTrue(app.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, icon(R.id.ButtonMidi));
	}

	@Test
	public void downloaded_mp3_plays_and_midi_stops_it() throws Exception {
		File mp3 = new File(app.sd_path + "h001.mp3");
		// Putting the stub in sd_path makes prepare_mp3 choose the local file over the server.
		Files.copy(new File("stubs/h001.mp3").toPath(), mp3.toPath());
		click(hymn, R.id.ButtonMp3);
		MediaPlayer mp3_player = app.mediaPlayer;
		assertTrue(mp3_player.isPlaying());
		// The data source is the local path, not a server URL.
		assertEquals(DataSource.toDataSource(mp3.getPath()), shadowOf(mp3_player).getDataSource());
		assertEquals(R.drawable.pause, icon(R.id.ButtonMp3));

		click(hymn, R.id.ButtonMidi);
		// END is the released state: stop_mplayer in prepare_midi released the MP3 player before
		// the MIDI one was made.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp3_player).getState());
		assertTrue(app.mediaPlayer.isPlaying());
		assertEquals(R.drawable.mp3, icon(R.id.ButtonMp3));
		assertEquals(R.drawable.pause, icon(R.id.ButtonMidi));
	}

	@Test
	public void mp3_not_downloaded_without_network_only_toasts() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no file and no network, prepare_mp3 fails, and play_failed shows the toast and
		// leaves mediaPlayer null. Both icons stay idle.
		assertEquals("无网路连线，请检查您的网路设定！", toast_of(() -> click(hymn, R.id.ButtonMp3)));
		assertNull(app.mediaPlayer);
		assertEquals(R.drawable.mp3, icon(R.id.ButtonMp3));
		assertEquals(R.drawable.midi, icon(R.id.ButtonMidi));
	}

	@Test
	public void completed_hymn_plays_the_next_until_the_last() {
		// Three steps reach hymn 4, the last but one.
		for (int i = 0; i < 3; i++) {
			click(hymn, R.id.ButtonHymnRight);
		}
		click(hymn, R.id.ButtonMidi);
		// One second completes hymn 4. Playback then moves to hymn 5 at section 1 and keeps
		// playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("5 归家之路", text(hymn, R.id.TextView01));
		assertEquals("1/3", text(hymn, R.id.TextViewSec));
		assertTrue(app.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, icon(R.id.ButtonMidi));

		// Completing the last hymn stops playback without wrapping, and the icon returns to midi.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("5 归家之路", text(hymn, R.id.TextView01));
		assertFalse(app.mediaPlayer.isPlaying());
		assertEquals(R.drawable.midi, icon(R.id.ButtonMidi));
	}

	@Test
	public void completed_hymn_in_a_playlist_plays_the_next_entry_until_the_last() {
		// The playlist holds hymn index 3, then hymn index 1, in insertion order.
		new PlaylistDBHelper(app).add("晚祷", 3);
		new PlaylistDBHelper(app).add("晚祷", 1);
		click(hymn, R.id.ButtonMidi);
		// Row 1 is the "晚祷" playlist, since row 0 is always the new playlist.
		PlaylistIndexActivity screen = Robolectric.buildActivity(PlaylistIndexActivity.class).setup().visible().get();
		((ListView) screen.findViewById(R.id.ListViewPlaylist)).performItemClick(row(screen, 1), 1, 1);
		started(screen, OneHymnActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Completion moves playlist_cur_position to 1, the entry for hymn index 1, "2 恩典长河".
		assertEquals(1, app.playlist_cur_position);
		assertEquals("2 恩典长河", text(hymn, R.id.TextView01));
		assertTrue(app.mediaPlayer.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The second completion is on the last entry, so playback stops and the hymn stays the
		// same.
		assertEquals("2 恩典长河", text(hymn, R.id.TextView01));
		assertFalse(app.mediaPlayer.isPlaying());
	}

	@Test
	public void another_hymn_restarts_playback() {
		click(hymn, R.id.ButtonMidi);
		MediaPlayer first = app.mediaPlayer;
		click(hymn, R.id.ButtonHymnRight);
		assertEquals("2 恩典长河", text(hymn, R.id.TextView01));
		// Changing hymn during playback creates a new player and keeps playing.
		assertNotSame(first, app.mediaPlayer);
		assertTrue(app.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, icon(R.id.ButtonMidi));
	}
}
