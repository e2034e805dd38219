/*
 * Answers match requests from the local store where it can and forwards the rest to the service.
 * For one message (what 1) or a list (what 2), stored messages are answered at once with their
 * saved matches. Unknown ones go to mService.dispatchMessage unless the request is local-only.
 * What 3 empties the store. Replies reach the request's resultReceiver with code 1 for matches and
 * code 2 for completion.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.mw.sdk.service.MWService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MwDeliveryHandler extends Handler {

  private MWService mService;

  public MwDeliveryHandler(MWService service, Looper looper) {
    super(looper);
    mService = service;
  }

  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);
    Bundle dataIn = msg.getData();
    MWRequest request = dataIn.getParcelable("mw_request");
    // Set only when this handler fully answers the request. A forwarded request stays open here,
    // so it must be finished by whatever handles the dispatched message.
    boolean done = false;
    if (request == null) {
      return;
    }

    // Answer from stored matches where possible, otherwise hand the request on to the service
    switch (msg.what) {
      case 1:
        double lat = dataIn.getDouble("lat");
        double lon = dataIn.getDouble("lon");
        boolean offlineOnly = dataIn.getBoolean("local");
        MWMessage message = dataIn.getParcelable("message");
        MwDatabaseHelper db = MwDatabaseHelper.getInstance(mService);

        if (db.hasMessage(message)) {
          replyMatches(request, message, db.getMatches(message));
          replyOk(request);
          done = true;
        } else if (!offlineOnly) {
          mService.dispatchMessage(msg);
        } else {
          replyOk(request);
          done = true;
        }
        break;

      case 2:
        lat = dataIn.getDouble("lat");
        lon = dataIn.getDouble("lon");
        offlineOnly = dataIn.getBoolean("local");
        List<MWMessage> messages = dataIn.getParcelableArrayList("message_list");
        db = MwDatabaseHelper.getInstance(mService);

        ArrayList<MWMessage> forServerMessages = new ArrayList<>();
        for (MWMessage m : messages) {
          if (db.hasMessage(m)) {
            replyMatches(request, m, db.getMatches(m));
          } else if (!offlineOnly) {
            forServerMessages.add(m);
          }
        }

        if (forServerMessages.size() > 0) {
          // Only the messages not found locally are passed on
          dataIn.putParcelableArrayList("message_list", forServerMessages);
          mService.dispatchMessage(msg);
        } else {
          replyOk(request);
          done = true;
        }
        break;

      case 3:
        db = MwDatabaseHelper.getInstance(mService);
        db.clearAll();
        replyOk(request);
        done = true;
        break;
    }

    if (done) {
      // Every path that sets done has already sent completion code 2.
      mService.finishRequest(msg.arg1);
    }
  }

  private static void replyOk(MWRequest request) {
    if (request.resultReceiver != null) {
      Bundle data = new Bundle();
      data.putParcelable("mw_request", request);
      request.resultReceiver.send(2, data);
    }
  }

  private static void replyMatches(MWRequest request, MWMessage message, ArrayList<MWMatch> matches) {
    if (request.resultReceiver != null) {
      // Sorts the caller's list in place, so the receiver gets the matches in MWMatch's natural
      // order.
      Collections.sort(matches);
      Bundle data = new Bundle();
      data.putString("message_id", message.id);
      data.putString("conversation_id", message.conversationId);
      data.putParcelableArrayList("mw_matches", matches);
      request.resultReceiver.send(1, data);
    }
  }

}
