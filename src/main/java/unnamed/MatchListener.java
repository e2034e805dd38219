package unnamed;

import com.obnezo.mw.sdk.data.MWMatch;

import java.util.ArrayList;

/**
 * Receives the results that RequestManager delivers. Calls arrive while RequestManager holds its
 * lock.
 */
public interface MatchListener {

    /**
     * Callback, which is called when matches are received from the backend.
     * The matches are sent in the parameters.
     *
     * @param matches a List of MWMatch objects representing the matches for
     *            the input. Refer to {@link com.obnezo.mw.sdk.data.MWMatch}
     *            for more documentation.
     */
    void onMatchesReceived(String msgId, ArrayList<MWMatch> matches);

    /**
     * Callback, which is called when a request is failed to be processed on the
     * backend.
     */
    void onRequestFailed(String msgId);
}
