package com.lanrodex.bobsled.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lanrodex.bobsled.util.log.FileBasedLogger;
import com.lanrodex.bobsled.util.log.FilterLogger;
import com.lanrodex.bobsled.util.log.LogFilter;
import com.lanrodex.bobsled.util.log.Logger;
import com.lanrodex.bobsled.util.log.MultiLogger;
import com.lanrodex.bobsled.util.log.PriorityBasedLogFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's log: the same calls as android.util.Log. Until setupInContext has run, events go to
 * android.util.Log only. Afterwards they also go to two rotating files in the app's files
 * directory (LOG_PATH_PATTERN + ".0" is the newer, ".1" the older), which WatsonReport sends with a
 * call report.
 */
public final class Log
{
    /**
     * True when the app is built debuggable (read from the application info by setupInContext).
     * Debug builds also keep verbose and debug events in the files.
     */
    public static boolean DEBUG = false;

    /**
     * Path of the log files without the generation suffix; null until setupInContext has run.
     */
    public static String LOG_PATH_PATTERN = null;

    private static final String LOG_FILE_NAME = "bobsled.log";

    /**
     * Each of the two files holds up to 128 KB, so both together fit the 256 KB a report carries.
     */
    private static final int LOG_FILE_LIMIT = 128 * 1024;
    private static final int LOG_FILE_COUNT = 2;

    private static final Logger ANDROID_LOGGER = new AndroidLogger();

    private static volatile Logger sLogger = ANDROID_LOGGER;

    private Log()
    {
    }

    /**
     * Adds the file loggers for this context's files directory. Calling it again for the same
     * directory changes nothing, so the provider and the application may both call it.
     */
    public static synchronized void setupInContext(Context context)
    {
        if (context == null)
        {
            return;
        }
        final ApplicationInfo info = context.getApplicationInfo();
        DEBUG = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        final String path = new File(context.getFilesDir(), LOG_FILE_NAME).getAbsolutePath();
        if (path.equals(LOG_PATH_PATTERN))
        {
            return;
        }

        final List<Logger> loggers = new ArrayList<Logger>(2);
        loggers.add(ANDROID_LOGGER);
        try
        {
            // The pattern has no %g, so FileHandler numbers the files path.0 and path.1.
            FileBasedLogger fileLogger = new FileBasedLogger(path, LOG_FILE_LIMIT, LOG_FILE_COUNT);
            // the file logger's java.util.logging logger (named by the path) writes to the file
            // only; the events reach logcat through ANDROID_LOGGER already
            java.util.logging.Logger.getLogger(path).setUseParentHandlers(false);
            int level = DEBUG ? LogFilter.VERBOSE : LogFilter.INFO;
            loggers.add(new FilterLogger(new PriorityBasedLogFilter(level), fileLogger));
            LOG_PATH_PATTERN = path;
        }
        catch (IOException e)
        {
            android.util.Log.e("Log", "Failed to open the log file " + path, e);
        }
        sLogger = new MultiLogger(loggers);
    }

    /**
     * Writes what the file loggers hold to the files.
     */
    public static void flush()
    {
        final Logger logger = sLogger;
        if (logger instanceof MultiLogger)
        {
            ((MultiLogger) logger).flush();
        }
    }

    public static void v(String tag, String msg)
    {
        sLogger.v(tag, msg);
    }

    public static void d(String tag, String msg)
    {
        sLogger.d(tag, msg);
    }

    public static void i(String tag, String msg)
    {
        sLogger.i(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        sLogger.w(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        sLogger.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        sLogger.e(tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
    }

    /**
     * Hands every event to android.util.Log.
     */
    private static class AndroidLogger implements Logger
    {
        @Override
        public void v(String tag, String msg)
        {
            android.util.Log.v(tag, msg);
        }

        @Override
        public void d(String tag, String msg)
        {
            android.util.Log.d(tag, msg);
        }

        @Override
        public void i(String tag, String msg)
        {
            android.util.Log.i(tag, msg);
        }

        @Override
        public void w(String tag, String msg)
        {
            android.util.Log.w(tag, msg);
        }

        @Override
        public void e(String tag, String msg)
        {
            android.util.Log.e(tag, msg);
        }
    }
}
