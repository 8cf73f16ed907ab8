/*
 * Is the app's activity: it calls setEnableVirtualButton(false) before the base onCreate runs, and
 * loads the native "glowburst" library when the class is first loaded.
 */
package com.zenvira.glowburst.free;

import android.os.Bundle;
import android.util.Log;

public class GlowBurst extends AdmobActivity {

	private static final String TAG = "glowburst";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Java::onCreate Initializing");
		super.setEnableVirtualButton(false);
		super.onCreate(savedInstanceState);

		if (!isTaskRoot()) {
			return;
		}
	}

    static {
        System.loadLibrary("glowburst");
    }

}
