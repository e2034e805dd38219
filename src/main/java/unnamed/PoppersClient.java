/*
 * Thin wrappers over the inherited api calls. Each method builds a call from the current auth
 * header and the given ids or payload, then returns the result of executeCall. No method changes
 * its arguments or adds logic beyond joining key lists. The second executeCall argument is the
 * JSON or message body for the create, send-event, post and set calls. It is null for the reads,
 * publish and setRunState.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.obnezo.poppers.sdk.app.PoppersResponse;
import com.obnezo.poppers.sdk.data.PoppersMessage;

import java.util.List;

public class PoppersClient extends PoppersHttpClient {

  private static final String TAG = PoppersClient.class.getSimpleName();

  public PoppersClient(@NonNull String serverUrl, @NonNull String authHeader) {
    super(serverUrl, authHeader);
  }

  @NonNull
  public final PoppersResponse createInstance(@NonNull String applicationId,
                  @NonNull String conversationId, @NonNull JsonObject data) {

    // data is both sent with the call and passed to executeCall as its second argument.
    return executeCall(api.createInstance(
        getAuthHeader(),
        applicationId,
        conversationId,
        data
    ), data);
  }

  @NonNull
  public final PoppersResponse publish(@NonNull String instanceId, @NonNull JsonObject data) {

    // publish sends data but passes null as executeCall's second argument, unlike the other write
    // calls.
    return executeCall(api.publish(
        getAuthHeader(),
        instanceId,
        data
    ), null);
  }

  @NonNull
  public final PoppersResponse sendEvent(@NonNull String instanceId, @NonNull JsonObject datum) {

    return executeCall(api.sendEvent(
        getAuthHeader(),
        instanceId,
        datum
    ), datum);
  }

  @NonNull
  public final PoppersResponse postTextMessage(@NonNull String instanceId, @NonNull PoppersMessage message) {

    return executeCall(api.postTextMessage(
        getAuthHeader(),
        instanceId,
        message
    ), message);
  }

  @NonNull
  public final PoppersResponse postAttachmentMessage(
      @NonNull String instanceId, @NonNull PoppersMessage message) {

    return executeCall(api.postAttachmentMessage(
        getAuthHeader(),
        instanceId,
        message
    ), message);
  }

  @NonNull
  public final PoppersResponse getAppData(@NonNull String instanceId, @NonNull List<String> keys) {

    // Keys are sent as one comma-separated string: ["score", "level"] becomes "score,level", and
    // an empty list gives an empty string.
    return executeCall(api.getAppData(
        getAuthHeader(),
        instanceId,
        TextUtils.join(",", keys)
    ), null);
  }

  @NonNull
  public final PoppersResponse setAppData(@NonNull String instanceId, @NonNull JsonObject data) {

    return executeCall(api.setAppData(
        getAuthHeader(),
        instanceId,
        data
    ), data);
  }

  @NonNull
  public final PoppersResponse getCommonData(@NonNull String instanceId, @NonNull List<String> keys) {

    // Keys are joined with commas as in getAppData and are not escaped, so a key that contains a
    // comma reads as two keys.
    return executeCall(api.getCommonData(
        getAuthHeader(),
        instanceId,
        TextUtils.join(",", keys)
    ), null);
  }

  @NonNull
  public final PoppersResponse setCommonData(@NonNull String instanceId, @NonNull JsonObject data) {

    return executeCall(api.setCommonData(
        getAuthHeader(),
        instanceId,
        data
    ), data);
  }

  @NonNull
  public final PoppersResponse getUserData(@NonNull String instanceId, @NonNull List<String> keys) {

    return executeCall(api.getUserData(
        getAuthHeader(),
        instanceId,
        TextUtils.join(",", keys)
    ), null);
  }

  @NonNull
  public final PoppersResponse setUserData(@NonNull String instanceId, @NonNull JsonObject data) {

    return executeCall(api.setUserData(
        getAuthHeader(),
        instanceId,
        data
    ), data);
  }

  @NonNull
  public final PoppersResponse getInstanceInfo(@NonNull String instanceId) {

    return executeCall(api.getInstanceInfo(
        getAuthHeader(),
        instanceId
    ), null);
  }

  @NonNull
  public final PoppersResponse getAppDescription(@NonNull String applicationId) {

    return executeCall(api.getAppDescription(
        getAuthHeader(),
        applicationId
    ), null);
  }

  @NonNull
  public final PoppersResponse getAppDescriptions() {

    // Takes no id; the call carries only the auth header.
    return executeCall(api.getAppDescriptions(
        getAuthHeader()
    ), null);
  }

  @NonNull
  public final PoppersResponse setRunState(@NonNull String applicationId, @NonNull String state) {

    // state is passed as a plain string and is not checked against allowed values here.
    return executeCall(api.setRunState(
        getAuthHeader(),
        applicationId,
            state
    ), null);
  }

}
