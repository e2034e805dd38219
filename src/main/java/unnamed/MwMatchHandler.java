/*
 * Fetches matches from the server for requests that were not answered locally, stores successful
 * results and reports back through the request's resultReceiver. handleMessage runs one message
 * (what 1) or each message of a list (what 2) through matchMessage. matchMessage sends code 1 with
 * the matches on every success. Afterwards the handler sends completion code 2, or error code 3
 * for the first failure. finishRequest runs at the end of handling for every message that carries
 * an MWRequest.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.app.MWRequestError;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.service.MWService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MwMatchHandler extends Handler {

  private MWService mService;
  private MatchRequest mMatchRequestHelper;

  /**
   * True from the start of handling a request until just before finishRequest.
   */
  public boolean handling;

  public MwMatchHandler(MWService service, Looper looper, String serverUrl, String apiKey) {
    super(looper);
    mService = service;
    mMatchRequestHelper = new MatchRequest(serverUrl, apiKey);
  }

  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);
    Bundle dataIn = msg.getData();
    MWRequest request = dataIn.getParcelable("mw_request");
    int requestHash = msg.arg1;
    if (request == null) {
      return;
    }

    handling = true;
    ResponseData serverResponse = null;
    switch (msg.what) {
      case 1:
        double lat = dataIn.getDouble("lat");
        double lon = dataIn.getDouble("lon");
        MWMessage message = dataIn.getParcelable("message");
        serverResponse = matchMessage(request, message, lat, lon);

        if (serverResponse.code == 200) {
          replyOk(request);
        } else {
          replyError(request, serverResponse, message.id);
        }
        break;

      case 2:
        lat = dataIn.getDouble("lat");
        lon = dataIn.getDouble("lon");
        List<MWMessage> messages = dataIn.getParcelableArrayList("message_list");
        String uniqueId = "";
        int size = messages.size();
        // An empty list completes with code 2 at once. serverResponse stays null here but is not
        // read on this path.
        if (size == 0) {
          replyOk(request);
        } else {
          // Stops at the first message the server fails to match
          for (MWMessage m : messages) {
            serverResponse = matchMessage(request, m, lat, lon);
            if (serverResponse.code != 200) {
              // Matches already sent for earlier messages stay delivered and stored. For example,
              // with [a, b, c] and b failing, a's matches are reported, c is never sent, and the
              // error names b.
              uniqueId = m.id;
              break;
            }
          }
          if (serverResponse.code == 200) {
            replyOk(request);
          } else {
            replyError(request, serverResponse, uniqueId);
          }
        }
        break;
    }

    handling = false;
    mService.finishRequest(requestHash);
  }

  private ResponseData matchMessage(MWRequest request, MWMessage message, double lat, double lon) {
    ResponseData response;
    ArrayList<MWMatch> matches;
    MwDatabaseHelper db = MwDatabaseHelper.getInstance(mService);
    response = mMatchRequestHelper.fetchMatches(message, lat, lon);
    switch (response.code) {
      case 200:
        // On 200, extras must hold an ArrayList of MWMatch under mw_matches; the cast is
        // unchecked.
        matches = (ArrayList<MWMatch>) response.extras.get("mw_matches");
        // The message is saved before its matches because each match row refers to the message id.
        db.saveMessage(message);
        db.saveMatches(matches);
        if (request.resultReceiver != null) {
          Collections.sort(matches);
          Bundle data = new Bundle();
          data.putString("message_id", message.id);
          data.putString("conversation_id", message.conversationId);
          data.putParcelableArrayList("mw_matches", matches);
          request.resultReceiver.send(1, data);
        }
        break;
    }
    // Non-200 responses store nothing and send nothing here; the caller turns them into an error
    // reply.
    return response;
  }

  private static void replyOk(MWRequest request) {
    if (request.resultReceiver != null) {
      Bundle data = new Bundle();
      data.putParcelable("mw_request", request);
      request.resultReceiver.send(2, data);
    }
  }

  private static void replyError(MWRequest request, ResponseData response, String messageUniqueId) {
    if (request.resultReceiver != null) {
      Bundle data = new Bundle();
      data.putParcelable("mw_request", request);
      data.putParcelable("request_error",
          new MWRequestError(response.code, response.message, response.exception, response.serverError));
      // Names the message that failed; for a list request this is the first one that failed.
      data.putString("message_id", messageUniqueId);
      request.resultReceiver.send(3, data);
    }
  }

}
