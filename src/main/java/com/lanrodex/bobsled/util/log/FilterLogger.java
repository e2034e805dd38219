package com.lanrodex.bobsled.util.log;

/**
 * Logger wrapper that applies a filter to choose which events to forward to a logger.
 * <p>
 * See {@link LogFilter} and {@link PriorityBasedLogFilter}.
 */
public class FilterLogger implements Logger
{
    private final LogFilter mFilter;
    private final Logger mLogger;

    /**
     * Applies a filter to a logger. The filter decides whether an event is
     * logged or not.
     *
     * @param filter
     * @param log Logger that will get each new event if it passes the filter.
     */
    public FilterLogger(LogFilter filter, Logger log)
    {
        mFilter = filter;
        mLogger = log;
    }

    /**
     * Each method passes its own LogFilter priority, so the filter sees the level along with the
     * tag and message.
     */
    @Override
    public void v(String tag, String msg)
    {
        if (mFilter.match(LogFilter.VERBOSE, tag, msg))
        {
            mLogger.v(tag, msg);
        }
    }

    @Override
    public void d(String tag, String msg)
    {
        if (mFilter.match(LogFilter.DEBUG, tag, msg))
        {
            mLogger.d(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg)
    {
        if (mFilter.match(LogFilter.INFO, tag, msg))
        {
            mLogger.i(tag, msg);
        }
    }

    @Override
    public void w(String tag, String msg)
    {
        if (mFilter.match(LogFilter.WARN, tag, msg))
        {
            mLogger.w(tag, msg);
        }
    }

    @Override
    public void e(String tag, String msg)
    {
        if (mFilter.match(LogFilter.ERROR, tag, msg))
        {
            mLogger.e(tag, msg);
        }
    }

    /**
     * Only a directly wrapped FileBasedLogger is flushed. Any other wrapped logger, including a
     * nested wrapper, is left as is.
     */
    public void flush()
    {
        if (mLogger instanceof FileBasedLogger)
        {
            FileBasedLogger logger = (FileBasedLogger) mLogger;
            logger.flush();
        }
    }
}
