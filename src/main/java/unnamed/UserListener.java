package unnamed;

import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.User;

/**
 * Listener class for getting event and response callbacks from {@link UserService}
 */
public class UserListener
{
    /**
     * A response received
     *
     * @param result the response
     */
    public void onResponse(AppResponse result)
    {
    }

    /**
     * Status information received.
     *
     * @param status event status code
     * @param data   status data
     */
    public void onStatus(int status, String data)
    {
    }

    /**
     * Received user data is updated.
     *
     * @param user data
     */
    public void onUserUpdated(User user)
    {
    }
}
