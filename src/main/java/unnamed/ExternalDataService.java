package unnamed;

import com.obnezo.app.MainActivity;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Service class listening to external data events.
 */
public final class ExternalDataService
{
    private MessagingManager appManager;
    private HashSet<UploadCall> listeners;
    private ResultListener eventListener;

    /**
     * Constructs the class
     *
     * @param manager reference instance
     */
    ExternalDataService(final MessagingManager manager)
    {
        appManager = manager;
        listeners = new HashSet<>();
        eventListener = new ResultListener()
        {
            public final void onResult(int eventId, HashMap<String, Object> eventData)
            {
                onEvent(eventId, eventData);
            }
        };
        // Registered at construction, so appManager.context must be set by then. Events are
        // serialized through the synchronized onEvent.
        MainActivity.getInstance(appManager.context).addListener(eventListener);
    }

    /**
     * Event callback.
     *
     * @param eventId   defines the event
     * @param eventData depending on the event
     */
    final synchronized void onEvent(int eventId, HashMap<String, Object> eventData)
    {
        // Only event 13 is matched; all other event ids are ignored.
        switch (eventId)
        {
            case 13:
                eventData.get("externaldata");
                for (UploadCall listener : listeners)
                {
                }
                break;
        }
    }
}
