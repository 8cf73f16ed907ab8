// Stand-in for the cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity: a plain Activity with
// the members that this project calls on it. It renders nothing; the real engine is not rebuilt.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    private boolean mEnableVirtualButton = true;

    // The engine keeps the navigation buttons shown or hidden by this flag.
    public void setEnableVirtualButton(boolean value) {
        mEnableVirtualButton = value;
    }
}
