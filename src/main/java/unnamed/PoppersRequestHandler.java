/*
 * Runs on the looper it is given and turns each incoming Message into one server call through a
 * PoppersClient built from the service's server URL and app key. handleMessage unpacks a
 * PoppersRequest from the message data and dispatches on reqType to a handler. Each handler reads
 * its string arguments from the same Bundle, builds a JSON body or message object, and makes the
 * call. Every handler ends in sendResponse, which returns the original request and its
 * PoppersResponse through the request's ResultReceiver. Arguments that fail to parse as JSON are
 * answered locally with a 600 response and never reach the server.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.app.PoppersResponse;
import com.obnezo.poppers.sdk.data.PoppersAttachment;
import com.obnezo.poppers.sdk.data.PoppersMessage;
import com.obnezo.poppers.sdk.service.PoppersService;

import java.util.List;

/**
 * Handler that processes poppers requests one by one on its looper
 * and sends exactly one response for each request.
 */
public final class PoppersRequestHandler extends Handler {
  /**
   * Set true just before dispatch and false after it; it is only written on the looper thread.
   */
  public boolean busy = false;
  /**
   * Created once per handler, so every request handled by this instance shares one client and its
   * server settings.
   */
  private PoppersClient api;

  public PoppersRequestHandler(@NonNull PoppersService service, @NonNull Looper looper) {
    super(looper);
    api = new PoppersClient(service.serverUrl, service.appKey);
  }

  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);

    Bundle inputBundle = msg.getData();
    // The class loader must be set before getParcelable; otherwise the Bundle cannot resolve the
    // PoppersRequest class when unparcelling data that crossed processes.
    inputBundle.setClassLoader(PoppersRequest.class.getClassLoader());
    final PoppersRequest poppersRequest = inputBundle.getParcelable("poppersrequest");
    // A message with no request is dropped: no response is sent and busy is left unchanged.
    if (poppersRequest == null) {
      return;
    }

    busy = true;

    // Only messages with what == 16 are dispatched. Any other what, or a reqType outside 1 to 15,
    // sets and clears busy without sending a response, so the caller's ResultReceiver hears
    // nothing.
    switch (msg.what) {
      case 16:
        switch (poppersRequest.reqType) {
          case 1:
            handleCreateInstance(poppersRequest, inputBundle);
            break;
          case 2:
            handlePublish(poppersRequest, inputBundle);
            break;
          case 3:
            handleSendEvent(poppersRequest, inputBundle);
            break;
          case 4:
            handlePostTextMessage(poppersRequest, inputBundle);
            break;
          case 5:
            handlePostAttachmentMessage(poppersRequest, inputBundle);
            break;
          case 6:
            handleGetUserData(poppersRequest, inputBundle);
            break;
          case 7:
            handleSetUserData(poppersRequest, inputBundle);
            break;
          case 8:
            handleGetCommonData(poppersRequest, inputBundle);
            break;
          case 9:
            handleSetCommonData(poppersRequest, inputBundle);
            break;
          case 10:
            handleGetAppData(poppersRequest, inputBundle);
            break;
          case 11:
            handleSetAppData(poppersRequest, inputBundle);
            break;
          case 12:
            handleSetRunState(poppersRequest, inputBundle);
            break;
          case 13:
            handleGetInstanceInfo(poppersRequest, inputBundle);
            break;
          case 14:
            handleGetAppDescription(poppersRequest, inputBundle);
            break;
          case 15:
            handleGetAppDescriptions(poppersRequest);
            break;
          default:
            //unsupported reqeust type
            break;
        }
        break;
      default:
        break;
    }
    busy = false;
  }

  /**
   * Optional fields are added only when present, so absent Bundle keys are left out of the body
   * rather than sent as null. A jsondata string that fails to parse ends the request with a 600
   * response, while a missing one just omits config. The keys are renamed on the way: run_state
   * becomes state and clientreference becomes client_ref.
   */
  private void handleCreateInstance(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String applicationId = bundle.getString("applicationid");
    String conversationId = bundle.getString("conversationid");
    String runState = bundle.getString("run_state");
    String target = bundle.getString("target");
    String size = bundle.getString("size");
    String clientRef = bundle.getString("clientreference");
    String jsonData = bundle.getString("jsondata");

    JsonObject config = null;
    if (jsonData != null) {
      config = PoppersUtils.parseObject(jsonData);
      if (config == null) {
        sendResponse(request, new PoppersResponse(600, "invalid config json: " + jsonData));
        return;
      }
    }

    JsonObject obj = new JsonObject();
    if (config != null) {
      obj.add("config", config);
    }
    if (runState != null) {
      obj.addProperty("state", runState);
    }
    if (target != null) {
      obj.addProperty("target", target);
    }
    if (size != null) {
      obj.addProperty("size", size);
    }
    if (clientRef != null) {
      obj.addProperty("client_ref", clientRef);
    }

    // The client call returns the finished response and the looper handles one message at a time,
    // so later requests queue until this one is answered.
    PoppersResponse result = api.createInstance(applicationId, conversationId, obj);

    sendResponse(request, result);
  }

  /**
   * Builds the same target, size and client_ref body as instance creation, but without config or
   * state; an empty object is sent when none are present.
   */
  private void handlePublish(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String target = bundle.getString("target");
    String size = bundle.getString("size");
    String clientRef = bundle.getString("clientreference");

    JsonObject obj = new JsonObject();
    if (target != null) {
      obj.addProperty("target", target);
    }
    if (size != null) {
      obj.addProperty("size", size);
    }
    if (clientRef != null) {
      obj.addProperty("client_ref", clientRef);
    }
    PoppersResponse result = api.publish(instanceId, obj);

    sendResponse(request, result);
  }

  /**
   * Unlike instance creation, jsondata is required here: a null parse result returns a 600 error
   * naming the input.
   */
  private void handleSendEvent(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String jsonData = bundle.getString("jsondata");
    JsonObject jsonEvent = PoppersUtils.parseObject(jsonData);
    if (jsonEvent == null) {
      sendResponse(request, new PoppersResponse(600, "invalid json data: " + jsonData));
      return;
    }
    PoppersResponse result = api.sendEvent(instanceId, jsonEvent);

    sendResponse(request, result);
  }

  private void handlePostTextMessage(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String textMessage = bundle.getString("textmessage");
    String clientRef = bundle.getString("clientreference");

    // Only body and clientRef are set; the attachment path below fills attachment instead and
    // leaves body unset.
    PoppersMessage msg = new PoppersMessage();
    msg.body = textMessage;
    msg.clientRef = clientRef;

    PoppersResponse result = api.postTextMessage(instanceId, msg);
    sendResponse(request, result);
  }

  private void handlePostAttachmentMessage(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String attachmentUrl = bundle.getString("attachmenturl");
    String attachmentContentType = bundle.getString("attachmentcontenttype");
    String clientRef = bundle.getString("clientreference");

    // The attachment carries only a URL and a content type; this handler sends no file content.
    PoppersAttachment attachment = new PoppersAttachment();
    attachment.url = attachmentUrl;
    attachment.contentType = attachmentContentType;

    PoppersMessage msg = new PoppersMessage();
    msg.attachment = attachment;
    msg.clientRef = clientRef;

    PoppersResponse result = api.postAttachmentMessage(instanceId, msg);
    sendResponse(request, result);
  }

  private void handleGetUserData(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String jsonData = bundle.getString("jsondata");

    // jsondata must parse as a list of key strings, and a null result yields a 600 "invalid keys"
    // response. The same check guards the common data and app data reads.
    List<String> keys = PoppersUtils.parseStringList(jsonData);
    if (keys == null) {
      sendResponse(request, new PoppersResponse(600, "invalid keys: " + jsonData));
      return;
    }
    PoppersResponse result = api.getUserData(instanceId, keys);
    sendResponse(request, result);
  }

  private void handleSetUserData(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String jsonData = bundle.getString("jsondata");
    // Writes take a JSON object rather than a key list; the same parse-or-600 rule is used for the
    // common data and app data writes.
    JsonObject obj = PoppersUtils.parseObject(jsonData);
    if (obj == null) {
      sendResponse(request, new PoppersResponse(600, "invalid json data: " + jsonData));
      return;
    }
    PoppersResponse result = api.setUserData(instanceId, obj);
    sendResponse(request, result);
  }

  private void handleGetCommonData(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String jsonData = bundle.getString("jsondata");
    List<String> keys = PoppersUtils.parseStringList(jsonData);
    if (keys == null) {
      sendResponse(request, new PoppersResponse(600, "invalid keys: " + jsonData));
      return;
    }
    PoppersResponse result = api.getCommonData(instanceId, keys);
    sendResponse(request, result);
  }

  private void handleSetCommonData(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String jsonData = bundle.getString("jsondata");
    JsonObject obj = PoppersUtils.parseObject(jsonData);
    if (obj == null) {
      sendResponse(request, new PoppersResponse(600, "invalid json data: " + jsonData));
      return;
    }
    PoppersResponse result = api.setCommonData(instanceId, obj);
    sendResponse(request, result);
  }

  private void handleGetAppData(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String jsonData = bundle.getString("jsondata");
    List<String> keys = PoppersUtils.parseStringList(jsonData);
    if (keys == null) {
      sendResponse(request, new PoppersResponse(600, "invalid keys: " + jsonData));
      return;
    }
    PoppersResponse result = api.getAppData(instanceId, keys);
    sendResponse(request, result);
  }

  private void handleSetAppData(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String jsonData = bundle.getString("jsondata");
    JsonObject obj = PoppersUtils.parseObject(jsonData);
    if (obj == null) {
      sendResponse(request, new PoppersResponse(600, "invalid json data: " + jsonData));
      return;
    }
    PoppersResponse result = api.setAppData(instanceId, obj);
    sendResponse(request, result);
  }

  /**
   * Run state, instance info and app description requests pass their Bundle values straight to the
   * client with no local checks, even when a value is null.
   */
  private void handleSetRunState(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    String runState = bundle.getString("run_state");
    PoppersResponse result = api.setRunState(instanceId, runState);
    sendResponse(request, result);
  }

  private void handleGetInstanceInfo(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String instanceId = bundle.getString("instanceid");
    PoppersResponse result = api.getInstanceInfo(instanceId);
    sendResponse(request, result);
  }

  private void handleGetAppDescription(@NonNull PoppersRequest request, @NonNull Bundle bundle) {
    String applicationId = bundle.getString("applicationid");
    PoppersResponse result = api.getAppDescription(applicationId);
    sendResponse(request, result);
  }

  /**
   * The only handler that needs no Bundle arguments.
   */
  private void handleGetAppDescriptions(@NonNull PoppersRequest request) {
    PoppersResponse result = api.getAppDescriptions();
    sendResponse(request, result);
  }

  /**
   * Without a ResultReceiver the response is discarded. Otherwise the request and the response are
   * both sent back under result code 1, so the receiver can pair them.
   */
  private static void sendResponse(@NonNull PoppersRequest poppersRequest, @NonNull PoppersResponse response) {
    if(poppersRequest.resultReceiver != null) {
      Bundle outputBundle = new Bundle();
      outputBundle.putParcelable("poppersrequest", poppersRequest);
      outputBundle.putParcelable("poppersresponse", response);

      poppersRequest.resultReceiver.send(1, outputBundle);
    }
  }

}
