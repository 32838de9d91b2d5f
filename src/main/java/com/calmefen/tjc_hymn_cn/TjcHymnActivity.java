/*
 * Lists every hymn whose title or any content line contains the text typed in the filter box. A
 * tapped hymn opens in OneHymnActivity after the current hymn, section and section count are set
 * on the shared application object. A long press offers adding the hymn to the _NEW_PLAYLIST
 * playlist or downloading its MP3. The options menu switches the row adapter between download and
 * add-to-playlist modes through flags on the application object, and Back leaves those modes one
 * at a time before clearing the filter. populate_list rebuilds the shared index list and a fresh
 * adapter on each filter change.
 */
package com.calmefen.tjc_hymn_cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class TjcHymnActivity extends Activity {
	TjcHymnApp app;

	Context context;
    TjcHymnBaseAdapter adapter;
	/**
	 * These values are passed as group ids, not item ids, and onOptionsItemSelected switches on
	 * getGroupId to match them.
	 */
	private static final int ABOUT = Menu.NONE + 0;
	private static final int DOWNLOAD_MP3 = Menu.NONE + 1;
	private static final int ADD_PLAYLIST = Menu.NONE + 2;
	/**
	 * Filtered list of hymn indices, one map per row under "hymn_index". The adapter reads this
	 * same list, so position n here is row n on screen.
	 */
	final ArrayList<HashMap<String, Integer>> cur_table_list = new ArrayList<HashMap<String, Integer>>();
	PlaylistDBHelper playlist_db = null;

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		app = (TjcHymnApp) getApplication();
		app.get_sd_path();

		context = this;
		app.is_digit = false;

		playlist_db = new PlaylistDBHelper(this);
		
		EditText filterText = (EditText) findViewById(R.id.editText1);
		filterText.addTextChangedListener(filterTextWatcher);
		filterText.clearFocus();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		populate_list();

		ListView listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Rows follow the filtered order, so position is mapped back to a hymn index. If
				// the filter leaves hymns 3 and 7, position 1 opens hymn 7.
				int hymn_index = cur_table_list.get(position).get("hymn_index");
				
				// Set app hymn attributes
				app.cur_hymn = hymn_index;
				app.cur_section = 1;
				// The section count is one less than the number of content entries, so 5 entries
				// give 4.
				app.cur_total_section = app.hymn_content[hymn_index].length-1;
				app.is_playlist_mode = false;
				
				// Load one hymn
				Intent intent = new Intent(TjcHymnActivity.this,
						OneHymnActivity.class);
				startActivity(intent);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// Stored before the dialog so that either choice acts on the pressed hymn.
				app.cur_hymn = cur_table_list.get(pos).get("hymn_index");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("功能表");
                
                String[] types = { "新增至播放清单", "下载mp3" };
                
                builder.setItems(types, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case 0:
                                	
                                	// _NEW_PLAYLIST is the name that the playlist screen's rename
                                	// replaces.
                                	playlist_db.add("_NEW_PLAYLIST", app.cur_hymn);
                                	Toast.makeText(context,
                                			"已增加至“新播放清单”中！", 
											Toast.LENGTH_SHORT).show();
                                	break;
                                case 1:
                                	app.download_mp3(context);
                                	break;
                                }
                                dialog.dismiss();
                        }
                });
                builder.show();
                
				// Returning true consumes the long press so the item click does not also fire.
				return true;
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(ABOUT, Menu.NONE, 0, "关于").setIcon(R.drawable.about);
		menu.add(DOWNLOAD_MP3, Menu.NONE, 0, "下载MP3").setIcon(R.drawable.download);
		menu.add(ADD_PLAYLIST, Menu.NONE, 0, "加至播放清单").setIcon(R.drawable.playlist_icon);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getGroupId()) {

		case ABOUT:
			intent = new Intent(this, About.class);
			startActivity(intent);

			break;
		case DOWNLOAD_MP3:
			app.is_download_mode = true;
			app.is_add_playlist_mode = false;
			
			adapter.notifyDataSetChanged();
			break;
		case ADD_PLAYLIST:
			app.is_download_mode = false;
			app.is_add_playlist_mode = true;
			
			adapter.notifyDataSetChanged();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back undoes one level per press: download mode first, then add-to-playlist mode, then a
		// filter with non-blank text. Only when none of these applies does the default Back
		// handling run. A filter holding only spaces is left as it is.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (app.is_download_mode) {
				app.is_download_mode = false; 
				adapter.notifyDataSetChanged();
				
				return true;
			} else if (app.is_add_playlist_mode) {
				app.is_add_playlist_mode = false; 
				adapter.notifyDataSetChanged();
				
				return true;
			} else {
				EditText filterText = (EditText) findViewById(R.id.editText1);
				if (filterText.getText().toString().trim().length() > 0) {
					filterText.getText().clear();
					populate_list();
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			populate_list();
		}
	};

	public void populate_list() {

		int i, j;

		// Cleared in place because the field is final and the previous adapter holds the same
		// list.
		if (!cur_table_list.isEmpty()) {
			cur_table_list.clear();
		}
		EditText filterText = (EditText) findViewById(R.id.editText1);
		String keyword = filterText.getText().toString();
		// Matching is a case-sensitive substring test, and an empty keyword is contained in every
		// string, so all hymns are listed. A hymn whose title misses is still added once if any
		// content line matches, because the inner loop breaks after the first hit.
		for (i = 0; i < app.hymn_name.length; ++i) {
			if (!app.hymn_name[i].contains(keyword)) {
				for (j = 0; j < app.hymn_content[i].length; ++j)
					if (app.hymn_content[i][j].contains(keyword)) {
						HashMap<String, Integer> temp = new HashMap<String, Integer>();
						temp.put("hymn_index", i);
						cur_table_list.add(temp);
						break;
					}

			} else {
				HashMap<String, Integer> temp = new HashMap<String, Integer>();
				temp.put("hymn_index", i);
				cur_table_list.add(temp);
			}
		}

		ListView listView = (ListView) findViewById(R.id.ListView01);
		// A new adapter is made on every call and stored in the field, which the row adapter's
		// handlers use to refresh the current list.
		adapter = new TjcHymnBaseAdapter(TjcHymnActivity.this, cur_table_list);
		listView.setAdapter(adapter);
	}
	
	public int dp_to_pixel(int dp) {
		
	    Resources r = getResources();
	    // applyDimension multiplies by the screen density and the cast truncates, so 40 dp at
	    // density 1.5 gives 60 px.
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		
	    return px;
	}
}
