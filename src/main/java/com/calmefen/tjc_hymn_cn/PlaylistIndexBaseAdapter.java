/*
 * Shows each playlist as a row with its name and total, read from string maps under the keys
 * "playlist_index_name" and "playlist_index_total". Rows are recycled through a ViewTag stored on
 * the row view. Only the first row shows a save button. Tapping it opens a rename dialog that
 * writes the entered name over the playlist stored as _NEW_PLAYLIST, then asks the owning activity
 * to rebuild its list.
 */
package com.calmefen.tjc_hymn_cn;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistIndexBaseAdapter extends BaseAdapter {
	private LayoutInflater myInflater;
	/**
	 * Held by reference rather than copied, so the activity's changes to this list appear once the
	 * adapter is notified or replaced.
	 */
	private ArrayList<HashMap<String, String>> list = null;
	PlaylistIndexActivity context;
	
	/**
	 * Caches the four child views of a row so a recycled row skips the findViewById lookups.
	 */
	public class ViewTag {
		TextView  name;
		TextView  total;
		ImageView icon;
		ImageButton save;
		
		public ViewTag(TextView nameView, TextView totalView, 
				       ImageView iconView, ImageButton saveView) {
			name = nameView;
			total = totalView;
			icon = iconView;
			save = saveView;
		}
	}
	
	public PlaylistIndexBaseAdapter(PlaylistIndexActivity c,
			                        ArrayList<HashMap<String, String>> l) {
		myInflater = LayoutInflater.from(c);
		list = l;
		context = c;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id does not follow a playlist when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag view;
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.custom_row_table_playlist_index, null);
			
			view = new ViewTag((TextView) convertView.findViewById(R.id.textView_playlist_index_name), 
					           (TextView) convertView.findViewById(R.id.textView_playlist_index_total),
					           (ImageView) convertView.findViewById(R.id.imageView_playlist_icon),
					           (ImageButton) convertView.findViewById(R.id.imageButton_save_playlist));
			convertView.setTag(view);
			
		} else {
			view = (ViewTag) convertView.getTag();
		}
		
		view.name.setText(list.get(position).get("playlist_index_name"));
		view.total.setText(list.get(position).get("playlist_index_total"));
		
		// Sizes go through the activity's dp conversion, so 40 dp becomes 80 px on a screen of
		// density 2.
		view.icon.getLayoutParams().width = context.dp_to_pixel(40);
		view.icon.getLayoutParams().height = context.dp_to_pixel(40);
		view.save.getLayoutParams().height = context.dp_to_pixel(40);
		
		// Only row 0 gets a visible save button. Other rows keep the button at zero width, so it
		// takes no space.
		if (position == 0) {
			view.save.getLayoutParams().width = context.dp_to_pixel(40);
			view.save.setOnClickListener(new ImageButton_save());
		} else {
			view.save.getLayoutParams().width = 0;
		}
		
		// Leaving the button unfocusable lets the list row itself still receive item clicks.
		view.save.setFocusable(false);
		
		return convertView;
	}
	
	class ImageButton_save implements View.OnClickListener {
		
		public void onClick(View arg0) {
			LayoutInflater factory = LayoutInflater
            .from(context);
			
			final View dialog_view = factory.inflate(R.layout.dialog_rename, null);
			AlertDialog.Builder alert_builder = 
				new AlertDialog.Builder(context);
			alert_builder.setTitle("重新命名");
			alert_builder.setMessage("请输入播放清单名称");
			alert_builder.setView(dialog_view);
			
			final AlertDialog dialog_rename = alert_builder.create();
			dialog_rename.show();
			
			Button   button_rename_ok = (Button) dialog_rename.findViewById(R.id.button_rename_ok);
			Button   button_rename_cancel = (Button) dialog_rename.findViewById(R.id.button_rename_cancel);
			final EditText text_rename_name = (EditText) dialog_rename.findViewById(R.id.editText_rename_name);
			// The field is prefilled with "playlist", so tapping OK without typing stores that
			// name.
			text_rename_name.setText("playlist");
			
			button_rename_ok.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					String new_item_name = text_rename_name.getText().toString();
					dialog_rename.dismiss();
					
					// Renames every row whose _NAME is _NEW_PLAYLIST. The new name is bound as a
					// parameter, so quotes typed into it are stored as text. If no such row
					// exists, nothing changes.
					SQLiteDatabase db_write = context.playlist_db.getWritableDatabase();
					db_write.execSQL("UPDATE Playlist SET _NAME = ? WHERE _NAME = '_NEW_PLAYLIST';", new Object[] { new_item_name });
					db_write.close();
					
					// Reloads the activity's list after the database is closed, so the renamed
					// playlist shows.
					context.populate_list();
				}
			});
			
			button_rename_cancel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					dialog_rename.dismiss();
				}
			});
		}
	}
}
