/*
 * Writes log events to rotating files through java.util.logging. The constructor sets up a
 * FileHandler and attaches it to a logger named after the file. Each level method maps to a
 * java.util.logging level and logs "tag: msg", and flush pushes the handler's buffered output to
 * disk.
 */
package com.lanrodex.bobsled.util.log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/**
 * A Logger implementation that uses Java logging to write the data to a file on the
 * file system.
 */
public class FileBasedLogger implements Logger
{
    private FileHandler handler;
    private final java.util.logging.Logger mLogger;

    /**
     * filename is a FileHandler pattern, limit is the byte size per file and count is the number
     * of files rotated through. Opening the file can throw IOException.
     */
    public FileBasedLogger(String filename, int limit, int count) throws IOException
    {
        this.handler = new FileHandler(filename, limit, count);
        this.handler.setLevel(Level.ALL);
        this.handler.setEncoding("UTF-8");
        this.handler.setFormatter(new SimpleFormatter());

        // Loggers are cached by name, so a second instance with the same filename gets the same
        // logger and adds another handler to it. Records also still go to the parent handlers.
        mLogger = java.util.logging.Logger.getLogger(filename);
        mLogger.setLevel(Level.ALL);
        mLogger.addHandler(handler);
    }

    @Override
    public void v(String tag, String msg)
    {
        // Verbose maps to FINER and debug to FINE, below INFO. Both are still written because the
        // logger and handler levels are ALL.
        mLogger.log(Level.FINER, tag + ": " + msg);
    }

    @Override
    public void d(String tag, String msg)
    {
        mLogger.log(Level.FINE, tag + ": " + msg);
    }

    @Override
    public void i(String tag, String msg)
    {
        mLogger.log(Level.INFO, tag + ": " + msg);
    }

    @Override
    public void w(String tag, String msg)
    {
        mLogger.log(Level.WARNING, tag + ": " + msg);
    }

    @Override
    public void e(String tag, String msg)
    {
        mLogger.log(Level.SEVERE, tag + ": " + msg);
    }

    public void flush()
    {
        if (this.handler != null)
        {
            this.handler.flush();
        }
    }
}
