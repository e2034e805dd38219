package com.lanrodex.bobsled.util.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FilterLoggerTest
{
    private final List<String> mEvents = new ArrayList<String>();

    private final Logger mRecorder = new Logger()
    {
        public void v(String tag, String msg) { mEvents.add("v " + msg); }
        public void d(String tag, String msg) { mEvents.add("d " + msg); }
        public void i(String tag, String msg) { mEvents.add("i " + msg); }
        public void w(String tag, String msg) { mEvents.add("w " + msg); }
        public void e(String tag, String msg) { mEvents.add("e " + msg); }
    };

    @Test
    public void priorityFilterPassesItsLevelAndAbove()
    {
        FilterLogger logger = new FilterLogger(new PriorityBasedLogFilter(LogFilter.WARN), mRecorder);
        logger.v("T", "1");
        logger.d("T", "2");
        logger.i("T", "3");
        logger.w("T", "4");
        logger.e("T", "5");
        assertEquals("[w 4, e 5]", mEvents.toString());
    }
}
