/*
 * Shows the static about layout and reads no application state.
 */
package com.calmefen.tjc_hymn_cn;

import android.app.Activity;
import android.os.Bundle;

/** The About screen: the app's name and version text (layout about). */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
