package com.lanrodex.bobsled.util.log;

public interface LogFilter
{
    /**
     * The values follow android.util.Log priorities, and a higher number is more severe.
     * PriorityBasedLogFilter relies on this ordering.
     */
    public static final int VERBOSE = 2; // android.util.Log.VERBOSE
    public static final int DEBUG   = 3; // android.util.Log.DEBUG
    public static final int INFO    = 4; // android.util.Log.INFO
    public static final int WARN    = 5; // android.util.Log.WARN
    public static final int ERROR   = 6; // android.util.Log.ERROR

    /**
     * @return true if the event should be logged
     */
    public boolean match(int priority, String tag, String msg);
}
