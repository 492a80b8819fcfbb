/*
 * Checks that starting the main screen opens a dated log file, that DebugLogger's i, w and e calls
 * go to two places, and that Close writes out what is still held back. The overlay text holds the
 * newest 100 lines, newest first, with the tag's "J-" prefix dropped. The file keeps full "[level]
 * [tag]" lines but lags behind the calls. The file name uses today's date as yyyy_MM_dd under the
 * app's external files "log" directory.
 */
package org.libsdl.app.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.AppConfig;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.TestApp;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {

    @Test
    public void mainScreenOpensDayFile_overlayKeepsNewestHundred_closeWritesEverything() throws Exception {
        // A main screen of an earlier test may still hold its own file.
        DebugLogger.Close();
        SDLActivity main = TestApp.startMain();
        File file = new File(main.getExternalFilesDir(null),
                "log/" + new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date()) + ".txt");
        assertTrue(read(file).contains("App Start Time : "));

        AppConfig.g_dbg_overlay = new TextView(main);
        // Exactly 100 lines fill the overlay to its cap.
        for (int i = 0; i < 100; i++) DebugLogger.i("J-SPL", "line " + i);
        String[] overlay = AppConfig.g_dbg_text.toString().split("\n");
        assertEquals(100, overlay.length);
        assertTrue(overlay[0].endsWith(" [I] SPL line 99"));
        // After 100 calls nothing from this batch has reached the file yet.
        assertFalse(read(file).contains("line 98"));

        DebugLogger.w("J-WEB", "line 100");
        overlay = AppConfig.g_dbg_text.toString().split("\n");
        assertEquals(100, overlay.length);
        assertTrue(overlay[0].endsWith(" [W] WEB line 100"));
        assertTrue(overlay[99].endsWith(" SPL line 1"));
        assertTrue(read(file).contains("[I] [J-SPL] line 98\n"));
        // The TextView is updated by work posted to the main looper, so the looper must run before
        // it matches the text buffer.
        TestApp.idle(10);
        assertEquals(AppConfig.g_dbg_text.toString(), AppConfig.g_dbg_overlay.getText().toString());

        DebugLogger.clear();
        assertEquals("", AppConfig.g_dbg_text.toString());
        DebugLogger.e("J-SPL", "last words");
        // A single error line is still held back after clear, until Close.
        assertFalse(read(file).contains("last words"));
        AppConfig.g_dbg_overlay = null;
        DebugLogger.Close();
        String log = read(file);
        assertTrue(log.contains("[E] [J-SPL] last words\n"));
        // Close writes the held-back lines before the end-time stamp.
        assertTrue(log.indexOf("App End Time") > log.indexOf("last words"));
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8; throws if the file was never created.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
