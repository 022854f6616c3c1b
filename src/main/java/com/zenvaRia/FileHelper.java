package com.zenvaRia;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

public class FileHelper {
    private Context mContext;

    public FileHelper(Context mContext) {
        this.mContext = mContext;
    }

    /** save text into the app's private file */
    public void save(String filename, String filecontent) throws Exception {
        FileOutputStream output = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
        output.write(filecontent.getBytes());
        output.close();
    }

    /** return the saved text, or null when nothing was saved */
    public String read(String filename) throws Exception {
        File file = mContext.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        return LaunchActivity.ReadStream(mContext.openFileInput(filename));
    }
}
