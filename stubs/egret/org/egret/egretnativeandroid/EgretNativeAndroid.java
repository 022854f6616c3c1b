// Stand-in for the Egret Native runtime, which no registry serves: it runs no game; its root
// layout shows the game URL and the preload folder it was handed.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class EgretNativeAndroid {
    public static class Config {
        public String preloadPath;
    }

    public final Config config = new Config();
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public void initialize(String gameUrl) {
        TextView text = new TextView(rootFrameLayout.getContext());
        text.setText(gameUrl + "\n" + config.preloadPath);
        rootFrameLayout.addView(text);
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }
}
