/*
 * Builds the rows of the hymn list from a list of hymn indices. Depending on mode flags on the
 * application object, each row gets a button to download or delete that hymn's MP3 or to add it to
 * the _NEW_PLAYLIST playlist. Outside both modes the button is shrunk to zero width. A download
 * runs on a background thread that fetches to a .download file, renames it to .mp3, and posts a
 * status string to a Handler. The Handler shows a toast, refreshes the activity's current adapter
 * and closes the progress dialog. The static download_filename carries the chosen name from a
 * button handler into the dialog and thread that act on it.
 */
package com.calmefen.tjc_hymn_cn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TjcHymnBaseAdapter extends BaseAdapter {
	private LayoutInflater myInflater;
	private ArrayList<HashMap<String, Integer>> list = null;
	TjcHymnActivity context;
	TjcHymnApp app;
	/**
	 * Static, so one value is shared by every adapter instance; whichever delete or download was
	 * started last sets it.
	 */
	static String download_filename;
	/**
	 * One progress dialog per adapter, shown by download_mp3 and dismissed by the handler.
	 */
	ProgressDialog pDialog;
	
	public class ViewTag {
		TextView  hymn_num;
		TextView  hymn_name;
		ImageButton download;
		
		public ViewTag(TextView numView, TextView nameView, ImageButton downloadView) {
			hymn_num = numView;
			hymn_name = nameView;
			download = downloadView;
		}
	}
	
	public TjcHymnBaseAdapter(TjcHymnActivity c, ArrayList<HashMap<String, Integer>> l) {
		myInflater = LayoutInflater.from(c);
		list = l;
		context = c;
		app = (TjcHymnApp) context.getApplication();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag view;
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.custom_row_table_hymn, null);
			
			view = new ViewTag((TextView) convertView.findViewById(R.id.textView_hymn_num), 
					(TextView) convertView.findViewById(R.id.textView_hymn_name),
					(ImageButton) convertView.findViewById(R.id.imageButton_download));
			convertView.setTag(view);
			
		} else {
			view = (ViewTag) convertView.getTag();
		}
		
		int hymn_index = list.get(position).get("hymn_index");
		// The stored title is split on spaces: the first part is the number and the second is the
		// name, so "12 Grace" shows "12" and "Grace". Parts after a second space are not shown.
		String[] hymn_name_split = app.hymn_name[hymn_index].split(" ");
		view.hymn_num.setText(hymn_name_split[0]);
		view.hymn_name.setText(hymn_name_split[1]);
			
		if (app.is_download_mode) {
			
			// The row's button depends on whether sd_path plus the midi name plus ".mp3" exists:
			// delete if it does, download if not.
			File file_dest = new File(app.sd_path + app.midi_name[hymn_index] + ".mp3");
				 
				 if (file_dest.exists()) {
					view.download.setImageResource(R.drawable.delete);
					view.download.setOnClickListener(new ImageButton_delete(app.midi_name[hymn_index]));
				 } else {
					view.download.setImageResource(R.drawable.download);
					view.download.setOnClickListener(new ImageButton_download(app.midi_name[hymn_index]));
				 }
												
			view.download.getLayoutParams().width = context.dp_to_pixel(40);
			view.download.getLayoutParams().height = context.dp_to_pixel(40);
            
		} else if (app.is_add_playlist_mode) {
			view.download.setImageResource(R.drawable.add);
			view.download.setOnClickListener(new ImageButton_add_playlist(hymn_index));
							
			view.download.getLayoutParams().width = context.dp_to_pixel(40);
			view.download.getLayoutParams().height = context.dp_to_pixel(40);
		} else {
			// Outside both modes the button keeps its height but has zero width, so it takes no
			// row space.
			view.download.getLayoutParams().width = 0;
			view.download.getLayoutParams().height = context.dp_to_pixel(40);
		}
		
		view.download.setFocusable(false);
		// A recycled row is measured again only when asked, so the new width shows.
		view.download.requestLayout();
		
		return convertView;
	}
	
	class ImageButton_delete implements View.OnClickListener {
		private String file_name;
		
		ImageButton_delete(String name) {
			file_name = name;
		}
		
		public void onClick(View v) {
           DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   switch (which){
                   // Deletes the file named by download_filename, which onClick sets to this row's
                   // name just before the dialog is shown. The negative button reaches this
                   // listener too but matches no case.
                   case DialogInterface.BUTTON_POSITIVE:
                	   //Yes button clicked
                	   app.DeleteRecursive(new File(app.sd_path + download_filename + ".mp3"));
                	   // Goes through the activity's current adapter so the row switches back to
                	   // the download icon.
                	   context.adapter.notifyDataSetChanged();
                	   break;
                   }
               }
           };

           download_filename = file_name;
           
           AlertDialog.Builder builder = new AlertDialog.Builder(context);
           builder.setMessage("确定删除MP3吗？").setPositiveButton("确定", dialogClickListener)
               .setNegativeButton("取消", dialogClickListener).show();
       }
   }
	
	/**
	 * Checks the connection first. Without one, only a toast appears and no dialog or thread is
	 * started.
	 */
	public void download_mp3(String file_name) {
		
		download_filename = file_name;
		
		//Check if the Internet is available
		if (!app.haveInternet()) {
			Toast.makeText(context,
					"无网路连线，请检查您的网路设定！", 
					Toast.LENGTH_SHORT).show();
		} else {

			// Progress dialog
			pDialog = new ProgressDialog(context);
			pDialog.setTitle("请稍候");
			pDialog.setMessage("下载中");
			// Not cancelable, so the dialog stays until the handler dismisses it on any of the
			// three outcomes.
			pDialog.setCancelable(false);
			pDialog.show();

			new Thread() {
				public void run() {

					String msg_str;

					// downloadAFile receives the .mp3 name and the .download name. Only when it
					// returns true is the .download file in sd_path renamed, so the .mp3 name the
					// rows check for appears only after a reported success.
					if (!app.downloadAFile(download_filename+".mp3", download_filename+".download")) {
						msg_str = "Download_Fail";
                    } else {

                    	File root = new File (app.sd_path);
                    	File from      = new File(root, download_filename+".download");
                    	File to      = new File(root, download_filename+".mp3");
                    	boolean success = from.renameTo(to);
                    	if (success) {
                    		msg_str = "Download_Success";
                    	} else {
                    		msg_str = "Moving_File_Fail";
                    	}
                    }

					// The result goes through the handler because the toasts and the dialog are
					// touched on the thread that created them, not on this worker thread.
					Message msg = handler.obtainMessage(1, msg_str);
					handler.sendMessage(msg);

				}
			}.start();
		}
		
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the adapter, so
	 * handleMessage runs there. It reads only msg.obj, and the what value 1 is not checked.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	String msg_str = (String) msg.obj;
        	
        	if (msg_str.equals("Download_Fail")) {
        		Toast.makeText(context,
        				"下载档案失败！", 
						Toast.LENGTH_SHORT).show();
        	} else if (msg_str.equals("Download_Success")) {
                Toast.makeText(context,
        				"MP3下载完成，您可以离线聆听了！", 
						Toast.LENGTH_SHORT).show();
                // Only a successful download refreshes the list, turning that row's button into
                // delete.
                context.adapter.notifyDataSetChanged();
        	} else if (msg_str.equals("Moving_File_Fail")) {
    			Toast.makeText(context,
        				"标案移动失败", 
						Toast.LENGTH_SHORT).show();
    		}
        		
        	pDialog.dismiss();
        }
	};
	
	class ImageButton_download implements View.OnClickListener {
		private String file_name;
		
		ImageButton_download(String name) {
			file_name = name;
		}
		
		public void onClick(View v) {
           DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   switch (which){
                   case DialogInterface.BUTTON_POSITIVE:
                       //Yes button clicked
                       download_mp3(file_name);
                       break;

                   case DialogInterface.BUTTON_NEGATIVE:
                       //No button clicked
                       break;
                   }
               }
           };

           AlertDialog.Builder builder = new AlertDialog.Builder(context);
           builder.setMessage("确定下载MP3吗？").setPositiveButton("确定", dialogClickListener)
               .setNegativeButton("取消", dialogClickListener).show();
       }
   }
	
	class ImageButton_add_playlist implements View.OnClickListener {
		private int cur_hymn_index;
		
		ImageButton_add_playlist(int index) {
			cur_hymn_index = index;
		}
		
		public void onClick(View v) {
           // Adds the row's hymn to _NEW_PLAYLIST with no confirmation, the same call as the
           // long-press menu.
           context.playlist_db.add("_NEW_PLAYLIST", cur_hymn_index);
           
           Toast.makeText(context,
       			"已增加至「新播放清单」中！", 
				Toast.LENGTH_SHORT).show();
       }
   }
}
