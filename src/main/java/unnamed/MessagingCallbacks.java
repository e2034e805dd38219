package unnamed;

import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;

import java.util.List;

/**
 * A generalized callback overriding class to provide default (no-op) implementations of base request callbacks.
 */
public class MessagingCallbacks {
    /**
     * All callbacks default to doing nothing, so subclasses override only the ones they need.
     */
    public void onResponse(AppResponse resp) {
    }

    public void onContacts(List<Contact> relatedContact) {
    }

    public void onReady() {
    }

    public void onDeliveries(List<MessageDelivery> msgDelvs) {
    }
}
