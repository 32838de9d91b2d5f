/*
 * Each test starts an HttpServer on a free loopback port, opens the main screen and points
 * app.mp3_server at that server, so downloadAFile fetches over real HTTP. The tests then drive the
 * confirm dialogs, the menus and the long-press items, and check the toasts, the files in sd_path
 * and the row icons. The server is stopped after every test, which frees its port for the next
 * one.
 */
package com.calmefen.tjc_hymn_cn;

import static com.calmefen.tjc_hymn_cn.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** MP3 downloads from a local static file host serving stubs/, as the README's server does. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	HttpServer server;
	TjcHymnActivity main;
	TjcHymnApp app;

	@Before
	public void serve_stubs() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File("stubs" + exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A missing file answers 404, which downloadAFile treats as failure. An empty body is
			// sent with length -1, because sendResponseHeaders reads 0 as chunked.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		main = main();
		app = app();
		// Replaces the value that onCreate read from the string resource, so every download in
		// these tests goes to the local server.
		app.mp3_server = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop_server() {
		server.stop(0);
	}

	/**
	 * Reads the latest alert's message before pressing its positive button, then calls idle().
	 * Returning the message lets a test check which confirmation appeared.
	 */
	private static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}

	@Test
	public void download_mode_downloads_and_deletes_after_confirming() throws Exception {
		menu(main, "下载MP3");
		View button = row(main, 1).findViewById(R.id.imageButton_download);
		// A width above zero shows the button is laid out in download mode. The back-key check at
		// the end expects 0 once the mode is left.
		assertTrue(button.getWidth() > 0);
		assertEquals(R.drawable.download, image(row(main, 1), R.id.imageButton_download));

		button.performClick();
		// Row 1 is the second hymn, so the file saved is h002.mp3.
		assertEquals("MP3下载完成，您可以离线聆听了！", toast_of(() -> assertEquals("确定下载MP3吗？", confirm())));
		File mp3 = new File(app.sd_path + "h002.mp3");
		// Matching the stub's length shows the whole file was saved and renamed.
		assertEquals(new File("stubs/h002.mp3").length(), mp3.length());
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing()); // the progress dialog
		assertEquals(R.drawable.delete, image(row(main, 1), R.id.imageButton_download));

		row(main, 1).findViewById(R.id.imageButton_download).performClick();
		assertEquals("确定删除MP3吗？", confirm());
		assertFalse(mp3.exists());
		assertEquals(R.drawable.download, image(row(main, 1), R.id.imageButton_download));

		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, row(main, 1).findViewById(R.id.imageButton_download).getWidth());
	}

	@Test
	public void long_press_and_hymn_menu_download_their_hymn() throws Exception {
		ListView list = (ListView) main.findViewById(R.id.ListView01);
		// Position 2 is hymn index 2, whose file is h003. Item 1 of the long-press dialog is the
		// download entry.
		list.getOnItemLongClickListener().onItemLongClick(list, row(main, 2), 2, 2);
		assertEquals("MP3下载完成，您可以离线聆听了！",
				toast_of(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)));
		assertTrue(new File(app.sd_path + "h003.mp3").exists());

		OneHymnActivity hymn = open_hymn(main, 4).get();
		assertEquals("MP3下载完成，您可以离线聆听了！", toast_of(() -> menu(hymn, "下载MP3")));
		assertTrue(new File(app.sd_path + "h005.mp3").exists());
		// Exactly two files means no ".download" file was left behind.
		assertEquals(2, new File(app.sd_path).list().length);
	}

	@Test
	public void no_network_or_a_missing_file_saves_nothing() throws Exception {
		OneHymnActivity hymn = open_hymn(main, 0).get();
		// Appending "missing/" makes the server answer 404, so downloadAFile fails and nothing is
		// renamed.
		app.mp3_server += "missing/";
		assertEquals("下载档案失败！", toast_of(() -> menu(hymn, "下载MP3")));

		// A null active network makes haveInternet false, so the download stops before any request
		// is made.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("无网路连线，请检查您的网路设定！", toast_of(() -> menu(hymn, "下载MP3")));
		// Neither failure leaves any file in the folder, temporary or final.
		assertEquals(0, new File(app.sd_path).list().length);
	}
}
