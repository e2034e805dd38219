package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import okio.Sink;

/**
 * Delegates flushing and closing to the underlying sink.
 */
public final class BufferedOutput implements Closeable, Flushable
{
  /**
   * Every call is forwarded here.
   */
  private Sink sink;

  public BufferedOutput(Sink sink)
  {
    this.sink = sink;
  }

  @Override public void flush() throws IOException
  {
    sink.flush();
  }

  @Override public void close() throws IOException
  {
    sink.close();
  }
}
