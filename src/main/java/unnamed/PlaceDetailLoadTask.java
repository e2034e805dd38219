/*
 * Fetches one place's detail in the background using the stored session, then hands it to
 * PlaceDetailActivity and has the activity clear its task reference. The arguments must be the
 * place reference followed by the server URL, both strings.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.chat.PlaceDetailActivity;
import com.obnezo.sdk.data.Place;

/**
 * Background task to load poppers place detail.
 */
public final class PlaceDetailLoadTask extends AsyncTask {
    public PlaceDetailLoadTask(PlaceDetailActivity activity) {
        this.activity = activity;
    }

    private PlaceDetailActivity activity;

    @Override
    protected final Object doInBackground(Object[] args) {
        // Stays null when no stored session exists or the request does not succeed, so showPlace
        // receives null in those cases.
        Place result = null;
        // The place reference comes first and the server URL second.
        String placeReference = (String) args[0];
        String serverUrl = (String) args[1];
        // use stored credentials
        Session session = UserService.getStoredCredentials();
        if (session != null) {
            PlaceRequest request = new PlaceRequest(serverUrl, ClientUtils.userAgent(activity));
            ApiResult apiResult = request.getPlaceDetail(session, placeReference);
            if (apiResult.isSuccess()) {
                result = (Place) apiResult.getObject("place");
            }
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object object) {
        Place place = (Place) object;
        PlaceDetailActivity.showPlace(activity, place);
        PlaceDetailActivity.clearTask(activity);
    }

}
