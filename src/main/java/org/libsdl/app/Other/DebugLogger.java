/*
 * Mirrors each log call to logcat, to an in-memory overlay text kept newest-first, and to a
 * per-day file in the app's external log directory. Init opens the file, and nothing reaches disk
 * until it succeeds; until then file lines wait in mFileCache. writeLog feeds every sink. The
 * overlay keeps the last 100 lines in both mOverlayLogs and the shared AppConfig.g_dbg_text
 * builder. File lines are batched and written when the ten-minute interval has passed, when the
 * overlay overflows, or on Close. Every public entry point is synchronized on the class, so the
 * static buffers are changed by one thread at a time.
 */
package org.libsdl.app.Other;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import org.libsdl.app.AppConfig;

public class DebugLogger {
    /**
     * Holds the newest line at the front and stays in step with AppConfig.g_dbg_text, so the
     * oldest entry can be found and cut from that text once the count passes MAX_OVERLAY_LOG.
     */
    private static final ArrayDeque<String> mOverlayLogs = new ArrayDeque<>();
    /**
     * Null until Init succeeds and again after Close; flushFileLog does nothing while it is null,
     * so cached lines are held, not dropped.
     */
    private static BufferedWriter mWriter;
    private static final int MAX_OVERLAY_LOG = 100;
    private static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Holds file lines waiting to be written; it is cleared only after a successful write, so a
     * failed write keeps them for the next attempt.
     */
    private static final StringBuilder mFileCache = new StringBuilder();
    /**
     * Starts at 0, so the first writeLog call flushes at once and the ten-minute interval counts
     * from there.
     */
    private static long mLastFileFlushTime = 0;
    private static final long FILE_FLUSH_INTERVAL = 10 * 60 * 1000; // ms


    /**
     * Returns true at once if a writer is already open. Otherwise it appends to log/yyyy_MM_dd.txt
     * under the external files directory after a start banner, so every start on the same day adds
     * to one file. A missing context, a missing or uncreatable directory, or an I/O failure
     * returns false and leaves mWriter null.
     */
    public static synchronized boolean Init() {
        try {
            if (mWriter != null) return true;
            Context context = AppConfig.sdlActivity;
            if (context == null) {
                Log.e("J-TEST", "Context is null");
                return false;
            }
            File base = context.getExternalFilesDir(null);
            if (base == null) {
                Log.e("J-TEST", "External files directory is null");
                return false;
            }
            File dir = new File(base, "log"); // /storage/emulated/0/Android/data/<包名>/files/log
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e("J-TEST", "Failed to create log directory: " + dir.getAbsolutePath());
                    return false;
                }
            }
            if (!dir.isDirectory()) {
                Log.e("J-TEST", "Log path is not a directory: " + dir.getAbsolutePath());
                return false;
            }

            String date = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault())
                    .format(new Date());
            String fileName = date + ".txt";
            File file = new File(dir, fileName);

            // Append mode keeps the earlier sessions of the same day in the file.
            mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));

            String appStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .format(new Date());
            mWriter.write("\n");
            mWriter.write("============================================================\n");
            mWriter.write("App Start Time : " + appStartTime + "\n");
            mWriter.write("============================================================\n");
            mWriter.flush();
            Log.i("J-TEST", "Log file initialized: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e("J-TEST", "Failed to create log file", e);
            // A writer opened before a later write failed is closed and nulled, so the next Init
            // retries from scratch.
            if (mWriter != null) {
                try {
                    mWriter.close();
                } catch (Exception ignored) {
                }
                mWriter = null;
            }
            return false;
        }
    }

    public static synchronized void d(String tag, String msg) {
        writeLog(Log.DEBUG, tag, msg);
    }

    public static synchronized void i(String tag, String msg) {
        writeLog(Log.INFO, tag, msg);
    }

    public static synchronized void w(String tag, String msg) {
        writeLog(Log.WARN, tag, msg);
    }

    public static synchronized void e(String tag, String msg) {
        writeLog(Log.ERROR, tag, msg);
    }

    public static synchronized void v(String tag, String msg) {
        writeLog(Log.VERBOSE, tag, msg);
    }

    /**
     * The stack trace is joined into the message, so the file and the overlay show it as extra
     * lines under one header while the overlay still counts it as one entry.
     */
    public static synchronized void e(String tag, String msg, Throwable tr) {
        writeLog(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    private static String levelChar(int level) {
        switch (level) {
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.VERBOSE:
                return "V";
            default:
                // Reached only for levels outside the five public methods; such lines skip logcat
                // but still go to the overlay and the file.
                return "?";
        }
    }

    private static synchronized void writeLog(int level, String tag, String msg) {
        switch (level) {
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
        }
        Date now = new Date();
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now);
        String shortTag = tag;
        // For example, tag J-NET shows as NET in the overlay line but stays J-NET in the file
        // line.
        if (tag.startsWith("J-")) {
            shortTag = tag.substring(2);
        }
        // OVERLAY：简短、紧凑（机位主界面）
        String overlayLine = time + " [" + levelChar(level) + "] " + shortTag + " " + msg;
        // FILE：完整格式
        String fileLine = mTimeFormat.format(now) + " [" + levelChar(level) + "] [" + tag + "] " + msg;
        updateOverlayLog(overlayLine);
        mFileCache.append(fileLine).append('\n');
        long nowTime = System.currentTimeMillis();
        // This is the only time-driven flush; with the interval at 600000 ms, lines can wait up to
        // ten minutes before reaching disk unless the overlay overflows or Close runs first.
        if (nowTime - mLastFileFlushTime >= FILE_FLUSH_INTERVAL) {
            flushFileLog();
            // The stamp moves even when flushFileLog wrote nothing because mWriter was null, so
            // lines logged before Init wait for the next interval or an overflow.
            mLastFileFlushTime = nowTime;
        }
    }

    private static void flushFileLog() {
        if (mWriter == null) return;
        if (mFileCache.length() == 0) return;
        try {
            mWriter.write(mFileCache.toString());
            mWriter.flush();
            mFileCache.setLength(0);
        } catch (IOException e) {
            Log.e("J-TEST", "flush log failed", e);
        }
    }

    private static void updateOverlayLog(String line) {
        mOverlayLogs.addFirst(line);
        // Inserts the line and then a newline at index line.length(), right after it, which keeps
        // the text newest-first with one line per entry.
        AppConfig.g_dbg_text.insert(0, line).insert(line.length(), '\n');
        // For example, the 101st entry makes the size 101. The oldest line is popped, and its text
        // plus its trailing newline are deleted. The file cache is flushed as well, so from then
        // on every new entry triggers a flush.
        if (mOverlayLogs.size() > MAX_OVERLAY_LOG) {
            String removed = mOverlayLogs.removeLast();
            // lastIndexOf takes the bottom-most match, which is the oldest copy when identical
            // lines repeat.
            int pos = AppConfig.g_dbg_text.lastIndexOf(removed);
            if (pos >= 0) {
                AppConfig.g_dbg_text.delete(pos, pos + removed.length() + 1);
            }
            flushFileLog();
        }
        if (AppConfig.g_dbg_overlay != null) {
            // The text is copied while the class lock is held, so the UI thread never reads the
            // builder while another log call edits it. The null check repeats inside the post
            // because the overlay may be gone by the time it runs.
            final String text = AppConfig.g_dbg_text.toString();
            AppConfig.sMainHandler.post(() -> {
                if (AppConfig.g_dbg_overlay != null) {
                    AppConfig.g_dbg_overlay.setText(text);
                }
            });
        }
    }

    public static synchronized void clear() {
        mOverlayLogs.clear();
        AppConfig.g_dbg_text.setLength(0);
        if (AppConfig.g_dbg_overlay != null) {
            AppConfig.sMainHandler.post(() -> {
                if (AppConfig.g_dbg_overlay != null) {
                    AppConfig.g_dbg_overlay.setText("");
                }
            });
        }
    }

    /**
     * Writes the lines still cached and the end time before closing. Nulling the writer in
     * finally lets Init open a new file even if close failed.
     */
    public static synchronized void Close() {
        // Clearing runs before the writer check, so the overlay empties even when no file was ever
        // opened.
        DebugLogger.clear();
        if (mWriter == null) return;
        try {
            String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                    .format(new Date());
            // Cached lines are written before the end banner so the file stays in time order.
            flushFileLog();
            mWriter.write("App End Time   : " + end + "\n");
            mWriter.flush();
            mWriter.close();
        } catch (Exception e) {
            Log.e("J-TEST", "Failed to close log file", e);
        } finally {
            mWriter = null;
            mOverlayLogs.clear();
        }
    }
}
