/*
 * Checks whether the locally stored game version text matches the one held in
 * DelFileActivity.content, and either opens MainActivity at once or first downloads and unpacks a
 * game zip. The check reads a saved file through FileHelper. On a mismatch, downloadGameRes builds
 * a worker thread that streams the zip to disk and then extracts it beside itself. That thread is
 * only started once storage permission is granted, either at once or from
 * onRequestPermissionsResult. While it runs, the worker writes the fileSize and downLoadFileSize
 * fields and posts codes 0, 1 and 2 to a main-thread Handler, which reads those fields to drive
 * the progress bar. After a full extraction the new version text is saved and MainActivity is
 * launched, so the next start matches and skips the download.
 */
package com.zenvaRia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class LaunchActivity extends Activity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested with code 1 by verifyStoragePermissions; onRequestPermissionsResult starts the
     * worker thread only for that code.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Assigned by downloadGameRes but not started there; verifyStoragePermissions or
     * onRequestPermissionsResult starts it, and a Thread can be started only once.
     */
    private static Thread thread;
    private static String[] permissions = new String[]{// must be request(android6.0)
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static String LOGIN_URL = "http://"+ Define.server_ip +
            ":8888/login/getVersion";//登录匹配请求

    /**
     * Name of the FileHelper file holding the version text of the last fully extracted download.
     */
    public static String FILENAME = "重要文件请勿删";
    private static FileHelper fHelper = null;
    private Context mContext;
    ProgressBar pb;
    TextView tv;
    private String gameUrl= Define.gameUrl;
    private final String zipUrl = "http://" + Define.server_ip + ":8887/game2.zip";// zip压缩包的url
    /**
     * Passed to MainActivity as the "preloadPath" extra on both launch paths, and used as the root
     * of the download directory.
     */
    private final String preloadPath = "/sdcard/egretGame/";// 默认的预加载路径
    HttpURLConnection conn = null;
    int code = 0;

    /**
     * Written by the worker thread and read by the handler on the main thread; during download it
     * is the HTTP content length, which is -1 when the server sends none.
     */
    int fileSize;//文件长度
    String filename;//文件名字
    /**
     * Running byte count for the progress bar, shared by the download loop and then the extraction
     * loop.
     */
    int downLoadFileSize = 0;
    String fileEx,fileNa;//获取文件的后缀名,文件名
    /**
     * The handler was built on the main thread, so these codes are handled there and not on the
     * worker that sends them.
     */
    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        mContext = getApplicationContext();
        tv = findViewById(R.id.tv);
        pb = findViewById(R.id.down_pb);
         checkGameVersion();
    }


    /**
     * Acts only when DelFileActivity.code is 200; for any other code it neither launches nor
     * downloads, and only the permission check below runs.
     */
    private  synchronized void checkGameVersion() {
        final FileHelper helper = new FileHelper(mContext);
        try {
            if(DelFileActivity.code == 200){
                String fileContent = helper.read(FILENAME);//从文件中拿数据
                fHelper = helper;
            // A missing version file is treated the same as a mismatch, so the first run always
            // downloads.
            if(fileContent != null){
                if(fileContent.equals(DelFileActivity.content)){
                    Intent intent = new Intent();
                    // Clearing the task means the back button cannot return to this launch screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(LaunchActivity.this, MainActivity.class);
                    intent.putExtra("preloadPath", preloadPath);
                    startActivity(intent);
                }else{
                    preloadGame(DelFileActivity.content,helper);
                }
            }else{
                preloadGame(DelFileActivity.content,helper);
            }
                }

        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whichever branch was taken; request code 111 is not matched in
        // onRequestPermissionsResult and is passed to super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(permissions, 111);//请求用户授权
            }
        }

    }
    private void preloadGame(String fileContent,FileHelper helper) {
        String fileDir = preloadPath +getFileDirByUrl(gameUrl);//获取下载路径
        File file = new File(fileDir);
        if (!file.exists()) {
            // The directory must exist before FileOutputStream can create game.zip inside it.
            file.mkdirs();
        }
        downloadGameRes(zipUrl, fileDir,fileContent,helper);
    }
    private void downloadGameRes(final String url,
                                 final String filePath,final String fileContent,final FileHelper helper) {
        final String zipFilePath = filePath + "game.zip";
        final File zipFile = new File(zipFilePath);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper; a thread may prepare one only once.
                Looper.prepare();
                boolean isSuccess = true;

                InputStream is = null;
                FileOutputStream fos = null;
                HttpURLConnection connection = null;
                try {
                    URL httpUrl = new URL(url);
                    connection = (HttpURLConnection) httpUrl.openConnection();
                    // Any status other than 200 marks failure, so neither extraction nor launch
                    // happens.
                    if (connection.getResponseCode() == 200) {
                        is = connection.getInputStream();
                        fos = new FileOutputStream(zipFile);
                        fileSize = connection.getContentLength();
                        byte[] buf = new byte[4096];
                        int len = -1;
                        sendMsg(0);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            downLoadFileSize = downLoadFileSize + len;
                            // Posts one progress update for each chunk of up to 4096 bytes.
                            sendMsg(1);
                        }
                    } else {
                        isSuccess = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                } finally {
                    // A failure while closing is only logged and does not change isSuccess.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (isSuccess) {
                    sendMsg(2);
                    // Extraction runs on this same worker thread, so the UI stays responsive.
                    unzip(zipFile,fileContent,helper);

                }
                // Quitting before loop() makes loop() return at once instead of blocking the
                // thread.
                Looper.myLooper().quit();
                Looper.loop();
            }
        };
        thread = new Thread(runnable);
        verifyStoragePermissions(LaunchActivity.this);
    }

    /**
     * Extracts into the zip's own directory. On any failure it logs, closes the stream and returns
     * without saving the version text or launching, so the next version check still sees a
     * mismatch and downloads again.
     */
    private void unzip(File zipFile,final String fileContent,final FileHelper helper) {
        // Restarts the progress bar from zero for the extraction phase.
        downLoadFileSize = 0;
        String unzipFilePath = zipFile.getParent() + "/";
        ZipInputStream zis = null;
        try {
            InputStream fio = new FileInputStream(zipFile.getAbsolutePath());
            zis = new ZipInputStream(new BufferedInputStream(fio));

            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                BufferedOutputStream bos = null;
                try {
                    int len = -1;
                    byte[] buf = new byte[4096];
                    String fileName = entry.getName();
                    File extractFile = new File(unzipFilePath + fileName);
                    // skip entries that would be written outside the target directory
                    if (!extractFile.getCanonicalPath().startsWith(
                            new File(unzipFilePath).getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    if (fileName.endsWith("/")) {
                        extractFile.mkdirs();
                        continue;
                    }
                    // Creates parent folders for entries whose directories are not listed as
                    // separate entries.
                    File parent = new File(extractFile.getParent());
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(extractFile);
                    bos = new BufferedOutputStream(fos, 4096);
                    // The maximum is the whole archive's uncompressed total, so the bar spans
                    // every file. For example, entries of 300 and 700 bytes give a max of 1000 and
                    // progress 300 after the first file. The total is recomputed for each entry by
                    // reopening the zip.
                    fileSize =(int)getZipTrueSize(zipFile.getAbsolutePath());
                    sendMsg(0);
                    while ((len = zis.read(buf, 0, 4096)) != -1) {
                        bos.write(buf, 0, len);
                        downLoadFileSize = downLoadFileSize + len;
                        sendMsg(1);
                    }
                    // Sent after each extracted file, so the status text is set once per file.
                    sendMsg(2);
                    bos.flush();
                    bos.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (bos != null) {
                        bos.close();
                    }
                    // Rethrowing lets the outer catch abort the entire extraction after one bad
                    // entry.
                    throw e;
                }
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (Exception ce) {
                ce.printStackTrace();
            }
            return;
        }
        // The zip is removed only after every entry was extracted without an exception.
        zipFile.delete();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Saving the new version text here makes the next checkGameVersion call find a
                    // match and skip the download.
                    helper.save(FILENAME, fileContent);
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(LaunchActivity.this, MainActivity.class);
                    intent.putExtra("preloadPath", preloadPath);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static String getFileDirByUrl(String url) {
        String startString = url.substring(0, url.lastIndexOf('/') + 1);
        return startString.replaceFirst("://", "/").replace(":", "#0A");
    }
    /**
     * Code 0 sets the maximum and current progress, code 1 updates progress only, and code 2
     * switches the status text to the extraction message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        // The maximum is set before the progress so the value is measured against
                        // the new range.
                        pb.setMax(fileSize);
                        pb.setProgress(downLoadFileSize);
                        break;
                    case 1:
                        pb.setProgress(downLoadFileSize);
                        break;
                    case 2:
                        tv.setText("下载完成，正在为您解压！");
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    /** return content in an InputStream, in UTF-8 charset */
    public static String ReadStream(InputStream inStream) throws Exception {
        // Reads until read returns zero or less, and closes the stream itself.
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        // The one-argument String constructor decodes with the platform default charset.
        return new String(outStream.toByteArray());
    }
    /**
     * Sums each entry's uncompressed size; it returns 0 if the zip cannot be opened, and an entry
     * whose size is unknown adds -1.
     */
    public long getZipTrueSize(String zipPath) {
        long size = 0;
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipPath);
            for(Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();){
                ZipEntry entry = entries.nextElement();
                size += entry.getSize();
            }
            zf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * If permission is already held, the prepared thread starts immediately. Otherwise it asks
     * with code 1 and leaves the start to onRequestPermissionsResult. Any exception is only
     * logged.
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            // Check if we have write permission
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }else{
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // grantResults[0] is the answer for READ_EXTERNAL_STORAGE, the first entry of
            // PERMISSIONS_STORAGE; if it is denied, no download starts.
            if (grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                thread.start();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
