/*
 * Produces requests on demand; the shared EMPTY instance's createRequest always returns null.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Request;

public interface RequestFactory
{
  Request createRequest() throws IOException;

  RequestFactory EMPTY = new RequestFactory()
  {
    @Override
    public Request createRequest()
    {
      return null;
    }
  };
}
