/*
 * Receives a call's outcome, either its failure exception or its response.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public interface ResponseCallback
{
  void onFailure(Call call, IOException e);

  void onResponse(Call call, Response response) throws IOException;
}
