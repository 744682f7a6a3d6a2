package com.kawaks;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the emulator (an engine, not rebuilt here): a plain activity that shows the ROM file it was given.
 */
public class MAME4all extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(getIntent().getStringExtra("filename"));
		setContentView(view);
	}
}
