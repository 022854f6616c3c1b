package com.zenvaRia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;

public class DelFileActivity extends Activity {
    /**
     * Static, so the status outlives this activity instance; it stays 0 when no response arrives.
     */
    public static int code = 0;
    public static String content;//服务器上的游戏版本

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Network I/O runs on a worker thread because Android rejects network calls on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset first, so an exception leaves 0 instead of a status from an earlier run.
                code = 0;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(LaunchActivity.LOGIN_URL).openConnection();
                    code = conn.getResponseCode();
                    content = LaunchActivity.ReadStream(conn.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after success or failure alike, so LaunchActivity is always started.
                startActivity(new Intent(DelFileActivity.this, LaunchActivity.class));
            }
        }).start();
    }
}
