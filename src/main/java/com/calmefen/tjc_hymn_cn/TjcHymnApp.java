/*
 * Holds the state that all screens share for one process: the built-in hymn texts, the current
 * hymn and section, the view flags, the playlist position and a single MediaPlayer. prepare_midi
 * and prepare_mp3 both release any current player through stop_mplayer before making a new one, so
 * at most one player exists at a time. MP3 downloads run on a worker thread, write under a
 * temporary name in sd_path, and report back on the main thread. get_sd_path must run before any
 * MP3 path is built, because sd_path is null until then.
 */
package com.calmefen.tjc_hymn_cn;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Application state shared by the activities: the hymn data, the current hymn and view, the
 * list modes, the playlist position, the MP3 folder and the one media player.
 */
public class TjcHymnApp extends Application {
	/**
	 * cur_hymn indexes hymn_name, hymn_content and midi_name alike, so the three arrays must keep
	 * the same length and order.
	 */
	int cur_hymn;
	/**
	 * Sections count from 1, because entry 0 of hymn_content holds the chorus.
	 */
	int cur_section;
	int cur_total_section;
	/** 0 lyrics, 1 numbered notation, 2 staff. */
	int cur_mode;
	int zoom;
	int playlist_cur_position;
	boolean has_border;
	boolean is_digit;
	boolean is_playlist_mode;
	boolean is_download_mode;
	boolean is_add_playlist_mode;
	/** The playlist's stored name. */
	String cur_playlist;
	/**
	 * play_failed shows its toasts on this context, so it must be set before prepare_midi or
	 * prepare_mp3 can fail.
	 */
	Context OneHymnActivityContext;
	/** The MP3 folder, ending with a separator. */
	String sd_path;
	MediaPlayer mediaPlayer;
	/** Base URL of the MP3 server (R.string.mp3_server_url), ending with "/". */
	String mp3_server;

	/** "<number> <title>", one space. */
	String[] hymn_name = {
			"1 晨光颂赞",
			"2 恩典长河",
			"3 旷野清泉",
			"4 平安小舟",
			"5 归家之路" };

	/** Entry 0 is the chorus shown under every section (may be empty); entries 1.. the sections. */
	String[][] hymn_content = {
			{ "哈利路亚！赞美我主，<br>一切荣耀归主名。",
			  "清晨晨光照窗前，<br>我心醒来向主言。",
			  "日间劳苦虽繁忙，<br>主的同在是力量。",
			  "夜幕低垂星闪烁，<br>安然躺卧主怀中。" },
			{ "",
			  "恩典如河长流淌，<br>洗净心中的忧伤。",
			  "河水清清永不息，<br>滋润枯干的土地。" },
			{ "清泉涌流，<br>解我干渴。",
			  "行过旷野路漫长，<br>忽见晨光照山岗。",
			  "泉水甘甜润心田，<br>疲乏的人得新力。" },
			{ "有主同在，<br>风浪也平静。",
			  "小舟航行在海上，<br>狂风骤起浪涛响。",
			  "门徒惊慌齐呼喊，<br>主在船尾安然眠。",
			  "主起斥责风和浪，<br>海面顿时变平常。",
			  "今日我心若惊慌，<br>仰望救主得安康。" },
			{ "归家，归家，<br>天父等我归家。",
			  "离家已久心疲倦，<br>远方灯火在眼前。",
			  "父亲远远就看见，<br>跑来相迎抱我肩。",
			  "穿上新袍戴戒指，<br>家中欢乐满筵席。" } };

	/** Base name of each hymn's assets (.csv, .mid, staff_*.gif) and of its MP3. */
	String[] midi_name = { "h001", "h002", "h003", "h004", "h005" };

	@Override
	public void onCreate() {
		super.onCreate();
		// Later code reads this field, not the resource, so assigning the field redirects every
		// stream and download.
		mp3_server = getString(R.string.mp3_server_url);
	}

	public void get_sd_path() {
		// mkdirs returns false when the folder already exists. Its result is ignored, and sd_path
		// is set either way.
		File dir = new File(Environment.getExternalStorageDirectory(), "tjc_hymn_cn");
		dir.mkdirs();
		sd_path = dir.getPath() + File.separator;
	}

	public boolean haveInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network, the result is null, which counts as offline.
		return info != null && info.isConnected();
	}

	public void stop_mplayer() {
		// With no player this does nothing. Afterwards mediaPlayer is always null.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/** Prepares the current hymn's MIDI asset; false, with a toast, when it can't. */
	public boolean prepare_midi() {
		stop_mplayer();
		try {
			// openFd throws for a missing asset or one stored compressed, and the IOException
			// branch below catches it.
			AssetFileDescriptor afd = getAssets().openFd(midi_name[cur_hymn] + ".mid");
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mediaPlayer.prepare();
			return true;
		} catch (IOException e) {
			return play_failed("无法播放MIDI！");
		}
	}

	/** Prepares the current hymn's downloaded MP3, else the server's when the network is up. */
	public boolean prepare_mp3() {
		stop_mplayer();
		String name = midi_name[cur_hymn] + ".mp3";
		String source = sd_path + name;
		// A downloaded file takes priority over streaming, so a hymn plays offline once
		// downloaded. For cur_hymn 0, the code first looks for sd_path + "h001.mp3".
		if (!new File(source).exists()) {
			if (!haveInternet()) {
				return play_failed("无网路连线，请检查您的网路设定！");
			}
			// Streams from the server, for example mp3_server + "h001.mp3".
			source = mp3_server + name;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(source);
			mediaPlayer.prepare();
			return true;
		} catch (IOException e) {
			return play_failed("无法播放MP3！");
		}
	}

	/**
	 * Releases any player created before the failure and leaves mediaPlayer null, the same state
	 * as when nothing was prepared.
	 */
	private boolean play_failed(String msg) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		Toast.makeText(OneHymnActivityContext, msg, Toast.LENGTH_SHORT).show();
		return false;
	}

	/** Saves the MP3 server's base URL + remote as sd_path + local; true only for the whole file. */
	public boolean downloadAFile(String remote, String local) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mp3_server + remote).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return false;
			}
			// getContentLength returns -1 when the server sends no length. In that case the check
			// below accepts any byte count.
			long length = conn.getContentLength(), saved = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(sd_path + local);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream. A return of 0 also ends this loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				saved += n;
			}
			out.close();
			in.close();
			// For example, a length of 5000 with only 4096 bytes saved returns false.
			return length < 0 || saved == length;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes the children first, because File.delete only removes an empty directory. listFiles
	 * returns null for a plain file, so a plain file is deleted directly.
	 */
	public void DeleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteRecursive(child);
			}
		}
		file.delete();
	}

	/** Downloads the current hymn's MP3 as TjcHymnBaseAdapter.download_mp3 does, on the given activity. */
	public void download_mp3(final Context context) {
		// cur_hymn is read once here, so changing hymn while the download runs does not change
		// which file is saved.
		final String name = midi_name[cur_hymn];
		if (!haveInternet()) {
			Toast.makeText(context, "无网路连线，请检查您的网路设定！", Toast.LENGTH_SHORT).show();
			return;
		}
		final ProgressDialog pDialog = new ProgressDialog(context);
		pDialog.setTitle("请稍候");
		pDialog.setMessage("下载中");
		pDialog.setCancelable(false);
		pDialog.show();

		// The worker thread cannot touch views, so the toast and the dialog dismissal are posted
		// to the main looper.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final String msg_str;
				// The file is saved as ".download" and renamed to ".mp3" only after a complete
				// transfer. So a ".mp3" file exists only when whole, and prepare_mp3 never picks
				// up a partial file.
				if (!downloadAFile(name + ".mp3", name + ".download")) {
					msg_str = "下载档案失败！";
				} else if (new File(sd_path, name + ".download").renameTo(new File(sd_path, name + ".mp3"))) {
					msg_str = "MP3下载完成，您可以离线聆听了！";
				} else {
					msg_str = "标案移动失败";
				}
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, msg_str, Toast.LENGTH_SHORT).show();
						pDialog.dismiss();
					}
				});
			}
		}.start();
	}
}
