/*
 * Passes events whose priority is at least the given level and ignores tag and message. With level
 * WARN (5), w and e pass, while v, d and i are dropped.
 */
package com.lanrodex.bobsled.util.log;

public class PriorityBasedLogFilter implements LogFilter
{
    private final int mLevel;

    public PriorityBasedLogFilter(int level)
    {
        mLevel = level;
    }

    @Override
    public boolean match(int priority, String tag, String msg)
    {
        return (priority >= mLevel);
    }
}
