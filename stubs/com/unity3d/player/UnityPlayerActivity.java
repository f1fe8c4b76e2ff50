/*
 * Stand-in for Unity's UnityPlayerActivity (Unity is an engine and is not rebuilt here): like
 * Unity's, it makes itself the current activity when created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike Unity's, this creates no player view.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
