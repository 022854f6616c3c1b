/*
 * Runs the game in the Egret native runtime, handing it the preload folder passed in the
 * "preloadPath" intent extra, then shows the runtime's root layout.
 */
package com.zenvaRia;

import android.app.Activity;
import android.os.Bundle;

import org.egret.egretnativeandroid.EgretNativeAndroid;

public class MainActivity extends Activity {
    private EgretNativeAndroid nativeAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);
        // Set before initialize, which reads it.
        nativeAndroid.config.preloadPath = getIntent().getStringExtra("preloadPath");
        nativeAndroid.initialize(Define.gameUrl);
        setContentView(nativeAndroid.getRootFrameLayout());
    }
}
