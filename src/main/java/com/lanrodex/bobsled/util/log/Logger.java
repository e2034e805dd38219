package com.lanrodex.bobsled.util.log;

/**
 * A basic logging interface.
 * <p>
 * Mimics the Android Log class.
 */
public interface Logger
{
    /**
     * Verbose log event.
     *
     * @param tag
     * @param msg
     */
    public void v(String tag, String msg);

    /**
     * Debug log event.
     *
     * @param tag
     * @param msg
     */
    public void d(String tag, String msg);

    /**
     * Info log event.
     *
     * @param tag
     * @param msg
     */
    public void i(String tag, String msg);

    /**
     * Warning log event.
     *
     * @param tag
     * @param msg
     */
    public void w(String tag, String msg);

    /**
     * Error log event.
     *
     * @param tag
     * @param msg
     */
    public void e(String tag, String msg);
}
