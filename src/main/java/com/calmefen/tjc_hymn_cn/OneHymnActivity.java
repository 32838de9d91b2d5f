/*
 * Shows one hymn in one of three views, picked by app.cur_mode and screen orientation: mode 0
 * shows lyrics one section at a time, mode 1 builds an HTML table from a CSV asset in a WebView,
 * and mode 2 shows staff images in a WebView. Most state lives on the shared TjcHymnApp object
 * (cur_hymn, cur_section, cur_total_section, cur_mode, zoom, mediaPlayer, playlist fields). Each
 * change writes those fields and then calls showView to repaint. The call order is init_view, then
 * showView, then init: init_view picks the layout, showView fills it, and init wires the buttons.
 * Any setContentView must be followed by showView and init, because the old views and their
 * listeners are gone. Playback goes through app.prepare_midi or app.prepare_mp3, with this
 * activity as completion listener, which moves on to the next hymn.
 */
package com.calmefen.tjc_hymn_cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class OneHymnActivity extends Activity implements OnCompletionListener{
	/**
	 * These three values are used as menu group ids, not item ids; onOptionsItemSelected switches
	 * on getGroupId.
	 */
	private static final int ABOUT = 0;
	private static final int DOWNLOAD_MP3 = 1;
	private static final int ADD_PLAYLIST = 2;
	TjcHymnApp app;	
	/**
	 * Holds this activity so the anonymous click listeners can cast it to OnCompletionListener;
	 * inside those listeners, this would be the listener object itself.
	 */
	Context context;
	PlaylistDBHelper playlist_db = null;
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * Tells which source the player holds, even while paused: true for MIDI, false for MP3. It
	 * picks the button icons and the source that change_hymn and onCompletion restart. It starts
	 * false for each new instance of the activity.
	 */
	boolean is_playing_midi;
	/**
	 * Display size in pixels, read in init_view. Both values swap on rotation, which is why
	 * init_view runs again in onConfigurationChanged.
	 */
	int width, height;
	float init_x ;
	float init_y;
	float cur_x ;
	float cur_y ;
	/**
	 * Used only in landscape: true gives the side buttons WRAP_CONTENT width, false gives them
	 * width 0. The panel image toggles it.
	 */
	boolean show_panel;
	boolean is_landscape;
	/**
	 * Receives touches from the lyrics scroll view and text, and turns horizontal flings into
	 * section changes.
	 */
	private GestureDetector gestureScanner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		app = (TjcHymnApp)getApplication();
		// Publishes this activity on the application object.
		app.OneHymnActivityContext = this;
		show_panel = true;
		// Must come before any setContentView in init_view, because window features cannot be
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Instanciate a reference to the DBHelper class
		playlist_db = new PlaylistDBHelper(this);
		// Instanciate a gesture detector
        gestureScanner = new GestureDetector(this,simpleOnGestureListener); 
        
		// Initialize view and layout
		init_view();
		// Fills the layout that init_view just set; init then needs the views that exist at that
		// point.
		showView();
	    init();
		   
	}
	/**
	 * Picks one of six layouts from cur_mode (0, 1 or 2) and orientation. Portrait clears the
	 * fullscreen flag and landscape sets it. Any other cur_mode sets no layout.
	 */
	public void init_view() {
		
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();
		is_landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (app.cur_mode == 0) {
			if (!is_landscape) {			
				// Clear FLAG_FULLSCREEN
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.onehymn_lyrics_activity);			
			} else {
			   // Set full screen view
			   getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			   setContentView(R.layout.onehymn_lyrics_landscape_activity);
			}
		} else if (app.cur_mode == 1) {
			if (!is_landscape) {
				// Clear FLAG_FULLSCREEN
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.onehymn_digit_activity);
			} else {
			   // Set full screen view
			   getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
			   setContentView(R.layout.onehymn_digit_landscape_activity);
			}		
		} else if (app.cur_mode == 2) {
			if (!is_landscape) {
				// Clear FLAG_FULLSCREEN
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.onehymn_staff_activity);
			} else {
			   // Set full screen view
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.onehymn_staff_landscape_activity);
			}		
		} 
	
	}	
	public void showView() {

		// Mode 0 sizes the lyric text from the shorter side plus app.zoom. A 720x1280 portrait
		// screen with zoom 0 gives 720 / 15 = 48 px; the same screen in landscape uses height 720,
		// which also gives 48 px.
		if (app.cur_mode == 0) {

			TextView mTextView02 = (TextView) findViewById(R.id.TextView02);
			TextView mTextView_sec = (TextView) findViewById(R.id.TextViewSec);
			TextView mTextView01 = (TextView) findViewById(R.id.TextView01);
			// Set suitable text size of lyrics view
			
			if (is_landscape) {
				mTextView02.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 + app.zoom);
			} else {
				mTextView02.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 15 + app.zoom);
			}
			// Show section info
			mTextView_sec.setText((app.cur_section) + "/" + app.cur_total_section);

			// Each row of hymn_content holds sections at index 1 onward. Entry 0 is appended below
			// whichever section is shown, after two line breaks, and the whole text is rendered as
			// HTML.
			mTextView02.setText(Html.fromHtml(app.hymn_content[app.cur_hymn][app.cur_section] + "<br><br>"
					+ app.hymn_content[app.cur_hymn][0]));

			// Show hymn name
			mTextView01.setText(app.hymn_name[app.cur_hymn]);

		} else if (app.cur_mode == 1) {

			TextView mTextView01 = (TextView) findViewById(R.id.TextView01);
			mTextView01.setText(app.hymn_name[app.cur_hymn]);

			WebView mWebView = (WebView) findViewById(R.id.webView1);
			mWebView.getSettings().setBuiltInZoomControls(true);

			String hymn_digit_src = "";
			String table_head;

			// The same table opening is used at the start and again at every K marker, so all
			// tables on the page share the border or the plain white style.
			if (app.has_border) {

				table_head = "<table frame=\"border\" rules=\"all\">";
			} else {

				table_head = "<table style=\"color:#FFFFFF;\" cellpadding=\"0\">";
			}

			try {
				// Reads assets/<midi_name>.csv as UTF-8 and joins the lines with no separator. Row
				// structure therefore comes only from the markers, not from line breaks. A missing
				// asset raises IOException and shows the placeholder text in white.
				InputStreamReader reader = new InputStreamReader(getAssets().open(app.midi_name[app.cur_hymn] + ".csv"), "UTF-8");
				BufferedReader br = new BufferedReader(reader);
				String s = "";
				while ((s = br.readLine()) != null) {
					hymn_digit_src += s;
				}
				br.close();

			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				hymn_digit_src = "<font color=\"white\">正在制作中…</font>";

			}
			// Turns the markers into HTML: ",R" ends a row, "T," starts a 10px row, ",Ln" opens a
			// cell spanning n rows that shows Ln.png, ",X" is dropped, M...N wraps an asset name
			// in an img tag, and K closes the table and starts another. The comma-prefixed markers
			// must be replaced before the last step turns the remaining commas into cell breaks.
			// For example, "T,1,2,R" becomes <tr ...><td>1</td><td>2</td></tr>.
			String hymn_digit_content = hymn_digit_src.replaceAll(",R", "</td></tr>").replaceAll("T,", "<tr style=\"height:10px\"><td>")
					.replaceAll(",L7", "</td><td rowspan=7><img src=\"file:///android_asset/L7.png\">")
					.replaceAll(",L6", "</td><td rowspan=6><img src=\"file:///android_asset/L6.png\">")
					.replaceAll(",L5", "</td><td rowspan=5><img src=\"file:///android_asset/L5.png\">")
					.replaceAll(",L4", "</td><td rowspan=4><img src=\"file:///android_asset/L4.png\">")
					.replaceAll(",L3", "</td><td rowspan=3><img src=\"file:///android_asset/L3.png\">")
					.replaceAll(",L2", "</td><td rowspan=2><img src=\"file:///android_asset/L2.png\">").replaceAll(",X", "")
					.replaceAll("M", "<img src=\"file:///android_asset/")
					.replaceAll("N", ".png\">").replaceAll("K", "</table><br>" + table_head)
					.replaceAll(",", "</td><td>");

			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.loadDataWithBaseURL(null, "<html><body>" + table_head + hymn_digit_content + "</table><br><br><br><br></body></html>",
					"text/html", "UTF-8", null);
			// getScale returns a factor while setInitialScale takes a percent, so a scale of 1.5
			// gives 150 here. Mode 2 uses 50 times the scale, so staff images start at half that
			// size.
			int myscale = (int) (100 * mWebView.getScale());
			mWebView.setInitialScale(myscale);
		
		} else if (app.cur_mode == 2 ) {

        TextView mTextView01 = (TextView) findViewById(R.id.TextView01);
        WebView mWebView = (WebView)findViewById(R.id.webView1);
        mWebView.getSettings().setBuiltInZoomControls(true);
        String html_content ="";
              
				mTextView01.setText(app.hymn_name[app.cur_hymn]);
				
				// These hymns have their staff split across two images
				if (app.cur_hymn == 35 || app.cur_hymn == 36 || app.cur_hymn == 41 || app.cur_hymn == 50 || app.cur_hymn == 90 ||
						app.cur_hymn == 135 || app.cur_hymn == 198 || app.cur_hymn == 205 || app.cur_hymn == 210 || 
						app.cur_hymn == 275 || app.cur_hymn == 359 || app.cur_hymn == 371 || app.cur_hymn == 395 || app.cur_hymn == 396 ||
						app.cur_hymn == 412 || app.cur_hymn == 419 || app.cur_hymn == 461 || app.cur_hymn == 473 ) {
				html_content = "<html><body><img src=\"file:///android_asset/staff_" + app.midi_name[app.cur_hymn] + "-1.gif\"><br><img src=\"file:///android_asset/staff_" + app.midi_name[app.cur_hymn] + "-2.gif\"></body></html>";

				} else {
		
				// Every hymn not in the list above uses a single staff_<midi_name>.gif asset.
				html_content = "<html><body><img src=\"file:///android_asset/staff_" + app.midi_name[app.cur_hymn] + ".gif\"></body></html>";

				}
				
				mWebView.getSettings().setUseWideViewPort(true);
			mWebView.loadDataWithBaseURL(null, html_content,
						"text/html", "UTF-8", null);
				
			 int myscale = (int)( 50 * mWebView.getScale());
		       mWebView.setInitialScale(myscale);
       
		
		} 
		
	}
	/**
	 * Looks up the buttons of the current content view, attaches listeners and sizes them. It must
	 * run again after every setContentView, because the listeners belong to the views being
	 * replaced.
	 */
	public void init() {
		
		ImageButton button_hymn_back = (ImageButton) findViewById(R.id.ButtonHymnLeft);
		
		// Previous hymn OnClick
		button_hymn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In playlist mode, playlist_cur_position indexes the rows the query returns for
				// cur_playlist. Stepping back stops at position 0, and outside playlist mode at
				// hymn 0. Each move resets to section 1, with the total equal to the row length
				// minus 1; a row of 5 entries gives sections 1 to 4.
				if (app.is_playlist_mode == true ) {
				// The database is opened on each click and closed after the cursor, even when
				// nothing moves.
				SQLiteDatabase db_read = playlist_db.getReadableDatabase();
				Cursor db_cursor = db_read.rawQuery("SELECT _HYMN FROM Playlist WHERE _NAME = ? ;", new String[] { app.cur_playlist });
				if (app.playlist_cur_position > 0) {
					app.playlist_cur_position = app.playlist_cur_position - 1;
					db_cursor.moveToPosition(app.playlist_cur_position);
					app.cur_hymn = db_cursor.getInt(0);
					app.cur_section = 1;
					app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
					change_hymn();
					}
				db_cursor.close();
				db_read.close();
			
				} else {
					if (app.cur_hymn > 0) {
						app.cur_hymn = app.cur_hymn - 1;
						app.cur_section = 1;
						app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
						change_hymn();	
					}				
				}
			}
		});

		ImageButton button_hymn_next = (ImageButton) findViewById(R.id.ButtonHymnRight);
		// Next hymn OnClick
		button_hymn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.is_playlist_mode == true ) {
					SQLiteDatabase db_read = playlist_db.getReadableDatabase();
					Cursor db_cursor = db_read.rawQuery("SELECT _HYMN FROM Playlist WHERE _NAME = ? ;", new String[] { app.cur_playlist });
					
					// The last valid position is getCount() - 1; with 3 entries, positions run 0
					// to 2 and a press at 2 does nothing.
					if (app.playlist_cur_position < ( db_cursor.getCount() - 1)) {
						app.playlist_cur_position = app.playlist_cur_position + 1;
						db_cursor.moveToPosition(app.playlist_cur_position);
						app.cur_hymn = db_cursor.getInt(0);
						app.cur_section = 1;
						app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
						change_hymn();
					}
					db_cursor.close();
					db_read.close();
					
				} else {
					// Stops at the last index of hymn_name.
					if (app.cur_hymn < (app.hymn_name.length - 1)) {
						app.cur_hymn = app.cur_hymn + 1;
						app.cur_section = 1;
						app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
						change_hymn();					
					}
			
				}	
			}
		});

		ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
		button_midi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three cases: with no player, prepare MIDI and start; while playing, pause if
				// MIDI, else stop the MP3 and start MIDI; while paused, resume if MIDI, else stop
				// and start MIDI. If prepare_midi fails, the icons and is_playing_midi stay as
				// they were.
				if (app.mediaPlayer == null) {
					// prepare MIDI
					if (app.prepare_midi()) {
						app.mediaPlayer.start();
						// The completion listener is set after each successful prepare and start,
						// so onCompletion can advance to the next hymn.
						app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);
						ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
						button_midi.setImageResource(R.drawable.pause);
						is_playing_midi = true;
					}

				} else if (app.mediaPlayer.isPlaying()) {
					if (is_playing_midi) {
						app.mediaPlayer.pause();
						((ImageButton) findViewById(R.id.ButtonMidi)).setImageResource(R.drawable.midi);
					} else {

						// Stopping the MP3 also resets its icon before MIDI takes over the single
						// shared player.
						app.stop_mplayer();
						((ImageButton) findViewById(R.id.ButtonMp3)).setImageResource(R.drawable.mp3);
						if (app.prepare_midi()) {
							app.mediaPlayer.start();
							app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);
							ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
							button_midi.setImageResource(R.drawable.pause);
							is_playing_midi = true;
						}

					}
				} else {
					if (is_playing_midi) {
						app.mediaPlayer.start();

						ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
						button_midi.setImageResource(R.drawable.pause);
					} else {
						app.stop_mplayer();
						// prepare MIDI
						if (app.prepare_midi()) {
							app.mediaPlayer.start();
							app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);
							is_playing_midi = true;
							ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
							button_midi.setImageResource(R.drawable.pause);
						}

					}

				}
			}
		});

		ImageButton button_mp3 = (ImageButton) findViewById(R.id.ButtonMp3);
		button_mp3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the MIDI button with the sources swapped: start, pause or resume MP3,
				// and stop MIDI first when switching.
				if (app.mediaPlayer == null) {

					// prepare MP3
					if (app.prepare_mp3()) {
						
						app.mediaPlayer.start();
						app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);
						ImageButton button_mp3 = (ImageButton) findViewById(R.id.ButtonMp3);
						button_mp3.setImageResource(R.drawable.pause);
						is_playing_midi = false;
					}
				} else if (app.mediaPlayer.isPlaying()) {
					if (is_playing_midi) {
						app.stop_mplayer();
						((ImageButton) findViewById(R.id.ButtonMidi)).setImageResource(R.drawable.midi);
						if (app.prepare_mp3()) {
							app.mediaPlayer.start();
							app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);
							ImageButton button_mp3 = (ImageButton) findViewById(R.id.ButtonMp3);
							button_mp3.setImageResource(R.drawable.pause);
							is_playing_midi = false;
						}
					} else {
						app.mediaPlayer.pause();
						((ImageButton) findViewById(R.id.ButtonMp3)).setImageResource(R.drawable.mp3);
					}
				} else {
					if (is_playing_midi) {
						app.stop_mplayer();
						// prepare MP3
						if (app.prepare_mp3()) {
							app.mediaPlayer.start();
							app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);

							is_playing_midi = false;
							ImageButton button_mp3 = (ImageButton) findViewById(R.id.ButtonMp3);
							button_mp3.setImageResource(R.drawable.pause);
						}

					} else {
						app.mediaPlayer.start();
						ImageButton button_mp3 = (ImageButton) findViewById(R.id.ButtonMp3);
						button_mp3.setImageResource(R.drawable.pause);
					}

				}
			}

		});
		ImageButton button_change_view = (ImageButton)findViewById(R.id.imageButton_change_view);
		
		// Landscape stacks the buttons in a side column of five, so each gets height / 5; a height
		// of 720 gives 144 px. Playlist mode hides MIDI and MP3 by giving them height 0, and
		// splits the height into thirds among the other three.
		if (is_landscape) {
				
			// Resize the five buttons (button_hymn_back, button_hymn_next, button_midi, button_mp3, button_change_view)
			int button_h ;
			int button_w ;
			
			button_h = height / 5 ;
				
			// Set imageview on panel
			ImageView image_panel = (ImageView)findViewById(R.id.imageView_panel);
			if (show_panel) {
				button_w = LayoutParams.WRAP_CONTENT;
				image_panel.setImageResource(R.drawable.arrow_right);
			} else {
				// Width 0 collapses the whole button column when the panel is hidden.
				button_w = 0;
				image_panel.setImageResource(R.drawable.arrow_left);
			}
			if (app.is_playlist_mode) {		
				button_hymn_back.getLayoutParams().height= height / 3;
				button_hymn_next.getLayoutParams().height= height / 3;
				button_change_view.getLayoutParams().height = height / 3;
				button_midi.getLayoutParams().height= 0;
				button_mp3.getLayoutParams().height= 0;
			} else {
				button_hymn_back.getLayoutParams().height= button_h;
				button_hymn_next.getLayoutParams().height= button_h;
				button_midi.getLayoutParams().height= button_h;
				button_mp3.getLayoutParams().height= button_h;
				button_change_view.getLayoutParams().height = button_h;
			}
			
			button_hymn_back.getLayoutParams().width = button_w;
			button_hymn_next.getLayoutParams().width = button_w;
			button_midi.getLayoutParams().width = button_w;
			button_mp3.getLayoutParams().width = button_w;
			button_change_view.getLayoutParams().width = button_w;
		} else {
			
 
		    // Portrait places the buttons in a row: five at 20% of the width, or three at width /
		    // 3 in playlist mode (240 px each on a 720 px screen), with the MIDI and MP3 buttons
		    // at width 0.
		    if (app.is_playlist_mode ) {
		    	button_hymn_back.getLayoutParams().width= width / 3;
		    	button_hymn_next.getLayoutParams().width= width / 3;
		    	button_midi.getLayoutParams().width= 0;
		    	button_mp3.getLayoutParams().width= 0;
		    	button_change_view.getLayoutParams().width = width / 3;

		    } else {
		    	button_hymn_back.getLayoutParams().width= width * 20 / 100;
		    	button_hymn_next.getLayoutParams().width= width * 20 / 100;
		    	button_midi.getLayoutParams().width= width * 20 / 100;
		    	button_mp3.getLayoutParams().width= width * 20 / 100;
		    	button_change_view.getLayoutParams().width = width * 20 / 100;
		    }
		}
		// The buttons' parent is measured again only when asked, so a panel flip shows.
		button_change_view.requestLayout();
		

	
		
		if (app.cur_mode == 0) {
			// Zoom controls are wired only while the lyrics layout is shown.
			ZoomControls zoom = (ZoomControls)findViewById(R.id.zoomControls_lyric);
			zoom.setIsZoomInEnabled(true);
			zoom.setIsZoomOutEnabled(true);

			zoom.setOnZoomInClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (app.cur_mode == 0) {
						
						// In mode 0, zoom rises by 5 per press until it exceeds 30. If zoom holds
						// a multiple of 5, the top is 35, which on a 720 px portrait screen gives
						// 48 + 35 = 83 px text. A press past the limit only shows a toast.
						if (app.zoom > 30) {	
							
							Toast.makeText(getApplicationContext(), "已经放至最大", Toast.LENGTH_SHORT).show();
						} else {
							app.zoom += 5;
						
							showView();
						}
					
					} else if (app.cur_mode == 1) {
						WebView mWebView = (WebView) findViewById(R.id.webView1);					
					    mWebView.zoomIn();					
					} else if (app.cur_mode == 2) {
						WebView mWebView = (WebView) findViewById(R.id.webView1);					
					    mWebView.zoomIn();						
					}

				}

			});
			zoom.setOnZoomOutClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (app.cur_mode == 0) {
						
						// Zoom falls by 5 per press until it is below -20. For multiples of 5 the
						// bottom is -25, which gives 48 - 25 = 23 px on the same screen.
						if (app.zoom < -20) {
							Toast.makeText(getApplicationContext(), "已经缩至最小", Toast.LENGTH_SHORT).show();
						} else {
							app.zoom -= 5;
							showView();
						}
					
					} else if (app.cur_mode == 1) {
						WebView mWebView = (WebView) findViewById(R.id.webView1);
						mWebView.zoomOut();
						
					} else if (app.cur_mode == 2) {
						WebView mWebView = (WebView) findViewById(R.id.webView1);
						mWebView.zoomOut();
						
					}

				}

			});

		} 
		
		

		button_change_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Cycles the view 0 to 1 to 2 and back to 0, using the layout for the current
				// orientation. The window flags are left alone because the orientation has not
				// changed.
				if (app.cur_mode == 0) {
					app.cur_mode = 1;
					if (!is_landscape) {
					setContentView(R.layout.onehymn_digit_activity);
					} else {
					setContentView(R.layout.onehymn_digit_landscape_activity);
					}
					showView();
					init();

				} else if (app.cur_mode == 1) {
					app.cur_mode = 2;
					if (!is_landscape) {
					   setContentView(R.layout.onehymn_staff_activity);
					} else {
					   setContentView(R.layout.onehymn_staff_landscape_activity);
					}
					showView();
					init();
					
				} else if (app.cur_mode == 2) {
					app.cur_mode = 0;
					if (!is_landscape) {
					    setContentView(R.layout.onehymn_lyrics_activity);
					} else {
					    setContentView(R.layout.onehymn_lyrics_landscape_activity);
					}
					showView();				
					init();
					
				}
			}
		});
		
		// Landscape: Show/Hide the left panel
		if (is_landscape) {

			// The panel handle takes 30% of the height and 5% of the width. Tapping it flips
			// show_panel and rebuilds, so init recomputes the button widths.
			ImageView image_panel = (ImageView)findViewById(R.id.imageView_panel);
			image_panel.getLayoutParams().height = (int)(height * 0.3);
			image_panel.getLayoutParams().width = (int)(width * 0.05);
			image_panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (show_panel) {
						show_panel = false;
					}else {
						show_panel = true;
					}
					showView();				
					init();
				}
			});
		}
				
		if (app.cur_mode == 0) {

			TextView mTextView02 = (TextView) findViewById(R.id.TextView02);
			TextView mTextView_sec = (TextView) findViewById(R.id.TextViewSec);
			mTextView_sec.setTextColor(0xFFFFFF80);
			ImageButton button_back = (ImageButton) findViewById(R.id.ButtonSecLeft);
			button_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The section buttons stay within 1 to cur_total_section; a press at either
					// end does nothing.
					if (app.cur_section > 1) {
						app.cur_section = app.cur_section - 1;
						showView();
					}
				}
			});

			ImageButton button_next = (ImageButton) findViewById(R.id.ButtonSecRight);
			button_next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (app.cur_section < app.cur_total_section) {
						app.cur_section = app.cur_section + 1;
						showView();
					}
				}
			});
			
			// Scrolling gesture detector
			ScrollView mScrollView1 = (ScrollView)findViewById(R.id.scrollView1);
			// Both the scroll view and the text pass touches to the gesture detector. The listener
			// callbacks return false, so the touch is not consumed and vertical scrolling still
			// works.
			mScrollView1.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View view, MotionEvent e) {
			        return gestureScanner.onTouchEvent(e);
			    }
				});
			mTextView02.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View view, MotionEvent e) {
			        return gestureScanner.onTouchEvent(e);
			    }
				});


		   
			
		} else if (app.cur_mode == 1) { // Digit view
			WebView mWebView = (WebView) findViewById(R.id.webView1);
			// A transparent background lets the layout's own background show behind the page.
			mWebView.setBackgroundColor(0); // 0x00000000

		} else if (app.cur_mode == 2)	{ // Staff view
			WebView mWebView = (WebView) findViewById(R.id.webView1);
			mWebView.setBackgroundColor(0); // 0x00000000

		}
		
		// Set suitable buttons
	
		if (app.mediaPlayer == null ) {
			button_midi.setImageResource(R.drawable.midi);
			button_mp3.setImageResource(R.drawable.mp3);

		} else if (app.mediaPlayer.isPlaying()) {

			if (is_playing_midi) {
				button_midi.setImageResource(R.drawable.pause);
				button_mp3.setImageResource(R.drawable.mp3);
			
			} else {
				button_midi.setImageResource(R.drawable.midi);
				button_mp3.setImageResource(R.drawable.pause);
		
			}

		} else {	
			button_midi.setImageResource(R.drawable.midi);
			button_mp3.setImageResource(R.drawable.mp3);
		}

	}
	// Simple on gesture listener
	   GestureDetector.SimpleOnGestureListener simpleOnGestureListener 
	   = new GestureDetector.SimpleOnGestureListener() {
	    @Override           
	    public boolean onDown(MotionEvent e) {                              
	        return false;
	    }
	    @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	
	    	// A fling counts only when it moves more than 120 px horizontally and its horizontal
	    	// speed beats its vertical speed. For example, x going from 400 to 200 gives dist -200
	    	// and a negative velocityX, which moves to the next section. A rightward fling moves
	    	// to the previous one.
	    	int dist = (int)(e2.getX() - e1.getX());
	    	if (Math.abs(dist) > 120 && Math.abs(velocityX) > Math.abs(velocityY)) {
		    	   if (velocityX > 0) {
		    		   if (app.cur_section > 1) {
		    			   app.cur_section = app.cur_section - 1;
		    			   showView();
		    		   }
		    	   } else {
		    		   if (app.cur_section < app.cur_total_section) {
		    			   app.cur_section = app.cur_section + 1;
		    			   showView();
		    		   }
		    		   
		    	   }
	    	}
			return false;
		}

	};
	
	/**
	 * Call this after cur_hymn and the section fields are updated. A playing player is stopped and
	 * restarted with the same source for the new hymn, or its icon is reset if prepare fails. A
	 * paused player is only stopped. The listeners are not rewired, because the layout is
	 * unchanged.
	 */
	private void change_hymn() {
		if (app.mediaPlayer != null ) {
			if (app.mediaPlayer.isPlaying()) {
				app.stop_mplayer();
				if (is_playing_midi) {
					ImageButton button_midi = (ImageButton) findViewById(R.id.ButtonMidi);
					if (app.prepare_midi()) {
						button_midi.setImageResource(R.drawable.pause);
						app.mediaPlayer.start();
						app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);
					} else {
						button_midi.setImageResource(R.drawable.midi);
					}
				} else {
					ImageButton button_mp3 = (ImageButton) findViewById(R.id.ButtonMp3);
					if (app.prepare_mp3()) {
						button_mp3.setImageResource(R.drawable.pause);
						app.mediaPlayer.start();
						app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);

					} else {
						button_mp3.setImageResource(R.drawable.mp3);
					}
				}
			} else {
				app.stop_mplayer();
			}
		}
		showView();
	}
		
	
	/**
	 * In playlist mode the player keeps running after this activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// Stop Player
		if (!app.is_playlist_mode) {
			app.stop_mplayer();
		}
		// Destroy me
		super.onDestroy();
	}
	
	@Override 
	protected void onResume() { 
	    super.onResume();  
	    /* Keep the screen on while this Activity is in the foreground;
	     * the lock is released in onPause(). */ 
	    final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
	    // A new lock is made on each resume, so the release in onPause always matches the lock
	    // acquired last.
	    this.mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TJC HYMN"); 
	    this.mWakeLock.acquire(); 
	}

	@Override 
	protected void onPause() { 
	    this.mWakeLock.release();  
	    super.onPause(); 
	  } 
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        // Each item gets its own group id and item id Menu.NONE, which is why selection is matched
        // by group.
        menu.add(ABOUT, Menu.NONE, 0, "关于").setIcon(R.drawable.about);
        menu.add(DOWNLOAD_MP3, Menu.NONE, 0, "下载MP3").setIcon(R.drawable.download);
        menu.add(ADD_PLAYLIST, Menu.NONE, 0, "加至播放清单").setIcon(R.drawable.playlist_icon);
        return true;
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getGroupId()) {
        case ABOUT:
        	Intent intent=new Intent(this,About.class);
        	startActivity(intent);
            break;
        case DOWNLOAD_MP3:
        	// Download the current file
        	app.download_mp3(context);
            break;
        case ADD_PLAYLIST:
        	// Adds the current hymn to the playlist named _NEW_PLAYLIST.
        	playlist_db.add("_NEW_PLAYLIST", app.cur_hymn);
        	Toast.makeText(context, "已增加至「新播放清单」中！", Toast.LENGTH_SHORT).show();
        	break;
        }
		return super.onOptionsItemSelected(item);
	}
	
	// To observe the changes in screen orientation
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	    
		// Rebuilds in the same order as onCreate: init_view reads the swapped dimensions and picks
		// the new layout, then showView and init fill and wire it.
		init_view();
		showView();				
		init();
		
		super.onConfigurationChanged(newConfig); 
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// This advances to the next playlist entry in playlist mode, else cur_hymn by one, and
		// replays with the same source. After the last one, playback stops and only the icon is
		// reset.
		int next_hymn = -1;
		// A next_hymn of -1 means there is nothing further. The playlist position advances here
		// only when a next row exists.
		if (app.is_playlist_mode) {
			SQLiteDatabase db_read = playlist_db.getReadableDatabase();
			Cursor db_cursor = db_read.rawQuery("SELECT _HYMN FROM Playlist WHERE _NAME = ? ;", new String[] { app.cur_playlist });
			if (app.playlist_cur_position < ( db_cursor.getCount() - 1)) {
				app.playlist_cur_position = app.playlist_cur_position + 1;
				db_cursor.moveToPosition(app.playlist_cur_position);
				next_hymn = db_cursor.getInt(0);
			}
			db_cursor.close();
			db_read.close();
		} else if (app.cur_hymn < (app.hymn_name.length - 1)) {
			next_hymn = app.cur_hymn + 1;
		}
		if (next_hymn >= 0) {
			app.cur_hymn = next_hymn;
			app.cur_section = 1;
			app.cur_total_section = app.hymn_content[app.cur_hymn].length - 1;
			// The display moves to the new hymn before the same source is prepared for it.
			showView();
			if (is_playing_midi) {
				if (app.prepare_midi()) {
					app.mediaPlayer.start();
					app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);
				}
			} else {
				if (app.prepare_mp3()) {
					app.mediaPlayer.start();
					app.mediaPlayer.setOnCompletionListener((OnCompletionListener) context);
				}
			}
		} else {
			// At the end, nothing calls stop here; only the icon of the source that was playing
			// goes back to its play image.
			if (is_playing_midi) {
		
				((ImageButton) findViewById(R.id.ButtonMidi)).setImageResource(R.drawable.midi);
			} else {
				((ImageButton) findViewById(R.id.ButtonMp3)).setImageResource(R.drawable.mp3);
			}
		}
		
	}
	
}
