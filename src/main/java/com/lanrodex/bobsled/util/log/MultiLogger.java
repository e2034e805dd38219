/*
 * Fans each event out to every logger in the list, in list order; an exception from one stops
 * delivery to those after it. flush reaches only FilterLogger entries, which in turn flush a
 * wrapped FileBasedLogger.
 */
package com.lanrodex.bobsled.util.log;

import java.util.Collections;
import java.util.List;

/**
 * Logger wrapper that forwards events to multiple loggers.
 */
public class MultiLogger implements Logger
{
    private final List<Logger> mLoggers;

    public MultiLogger(List<Logger> logs)
    {
        // unmodifiableList is a read-only view, so later changes the caller makes to logs still
        // show here.
        mLoggers = Collections.unmodifiableList(logs);
    }

    @Override
    public void v(String tag, String msg)
    {
        for (Logger log : mLoggers)
        {
            log.v(tag, msg);
        }
    }

    @Override
    public void d(String tag, String msg)
    {
        for (Logger log : mLoggers)
        {
            log.d(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg)
    {
        for (Logger log : mLoggers)
        {
            log.i(tag, msg);
        }
    }

    @Override
    public void w(String tag, String msg)
    {
        for (Logger log : mLoggers)
        {
            log.w(tag, msg);
        }
    }

    @Override
    public void e(String tag, String msg)
    {
        for (Logger log: mLoggers)
        {
            log.e(tag, msg);
        }
    }

    public void flush()
    {
        for (Logger log : mLoggers)
        {
            // A FileBasedLogger placed directly in the list is not flushed here; only one wrapped
            // in a FilterLogger is.
            if (log instanceof FilterLogger)
            {
                FilterLogger logger = (FilterLogger) log;
                logger.flush();
            }
        }
    }
}
