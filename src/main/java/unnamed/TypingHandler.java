/*
 * Tracks which users are currently typing in each conversation, keeping the lists in storage.
 * Message 144 carries a conversation id and user id; it records or refreshes that user's timestamp
 * and schedules a 145 sweep one second later through HandlerManager.postToTyping. The sweep drops
 * users idle for over 5 seconds and schedules itself again while any conversation still has a
 * typer. Because postToTyping skips the post when a 145 is already queued, a stream of typing
 * notices leaves only one pending sweep.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TypingHandler extends ServiceHandler {

    TypingHandler(MessagingService inService, HandlerManager inManager, Looper looper) {
        super(inService, inManager, looper);
    }


    @Override
    public final void processMessage(Message msg) {
        switch (msg.what) {
            case 144:
                Bundle b = msg.getData();
                if (b != null) {
                    String convId = b.getString("int_convid");
                    String userId = b.getString("int_userid");

                    long t = System.currentTimeMillis();

                    StorageHandler s = MainActivity.getStorageHandler(this.service);

                    List<TypingUser> participants = s.getTypingUsers(convId);

                    // A user already in the list only gets a new timestamp, so each user appears
                    // once per conversation; the list is then written back whole.
                    TypingUser ptUser = null;
                    Iterator<TypingUser> iter = participants.iterator();
                    while (iter.hasNext()) {
                        TypingUser user = iter.next();
                        if (user.userId.equals(userId)) {
                            ptUser = user;
                            break;
                        }
                    }

                    if (ptUser == null) {
                        participants.add(new TypingUser(userId, t));
                    } else {
                        ptUser.timestamp = t;
                    }

                    s.setTypingUsers(convId, participants);

                    this.manager.postToTyping();
                }

                break;
            case 145:
                StorageHandler stor = MainActivity.getStorageHandler(this.service);

                HashMap<String, List<TypingUser>> ptMap = stor.getTypingUsersByConversation();
                // size starts as the number of conversations and drops by one for each list left
                // empty. For example, three conversations with two now empty give 1, so the sweep
                // is rescheduled; at 0 the chain stops until the next 144.
                int size = ptMap.size();

                Iterator<Map.Entry<String, List<TypingUser>>> iter = ptMap.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, List<TypingUser>> e = iter.next();

                    String key = e.getKey();

                    List<TypingUser> users = e.getValue();

                    Iterator<TypingUser> iterUser = users.iterator();

                    boolean hasChanged = false;
                    // drop typing users not updated for more than 5 seconds
                    long now = System.currentTimeMillis();
                    while (iterUser.hasNext()) {
                        TypingUser user = iterUser.next();

                        // A user stamped at 10000 ms survives the sweep at 15000 (a gap of 5000 is
                        // not over 5000) and is removed at 16000.
                        if (now - user.timestamp > 5000L) {
                            iterUser.remove();
                            hasChanged = true;
                        }
                    }

                    if (hasChanged) {
                        stor.setTypingUsers(key, users);
                    }

                    if (users.size() == 0) {
                        size--;
                    }
                }

                if (size > 0) {
                    this.manager.postToTyping();
                }

                break;
            default:
                new StringBuilder("Unknown message received: ").append(msg.what);
                break;
        }
    }
}
