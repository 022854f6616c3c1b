/*
 * Robolectric tests drive the launcher flow end to end: DelFileActivity asks the version,
 * LaunchActivity opens the game at once when the stored version matches and otherwise downloads
 * and unzips it first, and MainActivity runs it. Each test starts GameServers with a version and a
 * zip on the local login and file ports, launches through launch(), and waits with next() for the
 * activity opened. clean() wipes the game folder before each test and stopServers() frees the
 * ports after it, so no test sees another's files or servers.
 */
package com.zenvaRia;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * Folder the game is expected to be unzipped into; assertOpensGame checks its parent,
     * /sdcard/egretGame/, as the preload path.
     */
    private static final String PRELOAD = "/sdcard/egretGame/http/127.0.0.1#0A8887/";
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServers servers;

    @Before
    public void clean() throws Exception {
        // Deletes the whole game folder on the host file system, so files left by an earlier test
        // can't satisfy later asserts.
        new ProcessBuilder("rm", "-rf", "/sdcard/egretGame").start().waitFor();
    }

    @After
    public void stopServers() {
        if (servers != null) {
            // Stops both servers so the next test can bind ports 8888 and 8887 again.
            servers.stop();
        }
    }

    @Test
    public void startAsksTheVersionThenShowsTheLaunchScreen() throws Exception {
        servers = new GameServers("1.0", zip("index.js"));
        LaunchActivity launch = launch();
        // DelFileActivity keeps the reply in static fields, and launch() waits for its hand-off,
        // so these prove the request was answered first.
        assertEquals(200, DelFileActivity.code);
        assertEquals("1.0", DelFileActivity.content);
        assertNotNull(launch.findViewById(R.id.tv));
        assertNotNull(launch.findViewById(R.id.down_pb));
    }

    @Test
    public void updateDownloadsUnzipsStoresTheVersionAndOpensTheGame() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The second entry climbs above the folder: PRELOAD plus "../evil.js" resolves to
        // /sdcard/egretGame/http/evil.js, which must not be written.
        servers = new GameServers("2.0", zip("js/main.js", "../evil.js"));
        LaunchActivity launch = launch();
        assertOpensGame(next(launch));
        assertEquals("js/main.js", new String(Files.readAllBytes(new File(PRELOAD + "js/main.js").toPath())));
        assertFalse(new File("/sdcard/egretGame/http/evil.js").exists());
        // The downloaded archive is removed once unzipped.
        assertFalse(new File(PRELOAD + "game.zip").exists());
        // The server's version is saved in app-private storage only after the install.
        assertEquals("2.0", new FileHelper(app).read(LaunchActivity.FILENAME));
        assertEquals("下载完成，正在为您解压！", ((TextView) launch.findViewById(R.id.tv)).getText().toString());
        assertTrue(((ProgressBar) launch.findViewById(R.id.down_pb)).getProgress() > 0);
    }

    @Test
    public void aCutShortZipIsNotInstalledAndTheNextStartReplacesIt() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        byte[] game = zip("index.js");
        // Serves only the first 40 bytes of the zip, so the archive can't be unzipped whole.
        servers = new GameServers("6.0", Arrays.copyOf(game, 40));
        LaunchActivity launch = launch();
        // No activity should open, so next() can't be used to wait; a fixed pause lets the failed
        // download finish before checking.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(launch).getNextStartedActivity());
        // Nothing saved, so the next start still treats the game as out of date.
        assertNull(new FileHelper(app).read(LaunchActivity.FILENAME));

        servers.stop();
        // Same version with the full zip: because no version was stored, the new start downloads
        // again and installs it.
        servers = new GameServers("6.0", game);
        assertOpensGame(next(launch()));
        assertEquals("index.js", new String(Files.readAllBytes(new File(PRELOAD + "index.js").toPath())));
        assertEquals("6.0", new FileHelper(app).read(LaunchActivity.FILENAME));
    }

    @Test
    public void upToDateOpensTheGameAtOnce() throws Exception {
        // Stored version equals the served one, so no download should happen and the game folder
        // is never created.
        new FileHelper(app).save(LaunchActivity.FILENAME, "3.0");
        servers = new GameServers("3.0", zip("index.js"));
        assertOpensGame(next(launch()));
        assertFalse(new File("/sdcard/egretGame").exists());
    }

    @Test
    public void noServerStaysOnTheLaunchScreen() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // No servers are started, so the version request fails and LaunchActivity must open
        // nothing and write nothing.
        LaunchActivity launch = launch();
        assertNotEquals(200, DelFileActivity.code);
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertFalse(new File("/sdcard/egretGame").exists());
    }

    @Test
    public void storagePermissionStartsTheDownloadOnlyOnceGranted() throws Exception {
        servers = new GameServers("5.0", zip("index.js"));
        LaunchActivity launch = launch();
        // Without a grant, launching asks for permission with request code 111.
        assertEquals(111, shadowOf(launch).getLastRequestedPermission().requestCode);
        // Called directly to read which permissions it asks for.
        LaunchActivity.verifyStoragePermissions(launch);
        String[] storage = shadowOf(launch).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), Arrays.asList(storage));

        // A denied result must not start the download; the short pause gives any download that did
        // start time to write files.
        launch.onRequestPermissionsResult(1, storage, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        Thread.sleep(300);
        assertFalse(new File(PRELOAD + "index.js").exists());
        // Granting starts the download, which ends by opening the game.
        launch.onRequestPermissionsResult(1, storage, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertOpensGame(next(launch));
        assertTrue(new File(PRELOAD + "index.js").exists());
    }

    @Test
    public void playRunsThePreloadedGameInTheEgretRuntime() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("preloadPath", "/sdcard/egretGame/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The runtime's root layout shows the URL and the preload path it was given, one per line,
        // proving both reached it.
        assertEquals(Define.gameUrl + "\n/sdcard/egretGame/", ((TextView) root.getChildAt(0)).getText().toString());
    }

    /** Starts the app from its launcher, and the activity that the launcher opens. */
    private LaunchActivity launch() throws Exception {
        // DelFileActivity must hand off to LaunchActivity; its intent is reused to build the
        // launch screen.
        Intent next = next(Robolectric.buildActivity(DelFileActivity.class).setup().get());
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
    }

    /** Waits for the next activity that `from` opens (not a permission request), running the main looper. */
    private static Intent next(Activity from) throws Exception {
        // Up to 200 tries 50 ms apart, about 10 seconds, because activities are opened from
        // background threads.
        for (int i = 0; i < 200; i++) {
            // Runs posted main-thread work so activities started through it are recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Skips intents without a component, such as permission requests.
            if (intent != null && intent.getComponent() != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity opened");
    }

    private static void assertOpensGame(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/sdcard/egretGame/", intent.getStringExtra("preloadPath"));
    }

    /** A zip whose entries hold their own names. */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the zip's central directory before the
        // bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }
}
