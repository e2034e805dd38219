/*
 * Base listener with empty callbacks, so a subclass overrides only the overload it needs.
 */
package unnamed;

import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.app.PoppersResponse;

public class PoppersListener {

  public void onResponse(PoppersRequest request, PoppersResponse response) { }

  public void onResponse(String reqRef, PoppersResponse response) { }

}
