/*
 * Runs one YouTube query off the main thread and shows the result in the owning fragment.
 * doInBackground reads the SIM country code and the API key, then asks YoutubeApiClient for either
 * a search or the most popular list, depending on the first parameter entry. onPostExecute fills
 * the list or shows the empty view. Both completion paths reset fragment.searchTask so another
 * search may start.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;

import com.obnezo.app.youtube.YoutubeEntry;

import java.util.List;

final class YoutubeSearchTask extends AsyncTask<List<Object>, Object, List<YoutubeEntry>> {
  private YoutubeSearchFragment fragment;

  YoutubeSearchTask(YoutubeSearchFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  protected List<YoutubeEntry> doInBackground(List<Object>... params) {
    TelephonyManager manager =
        (TelephonyManager) MessagingManager.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
    String countryCode = manager.getSimCountryIso();
    if (countryCode != null) {
      // The country code is upper-cased; a null from the telephony manager is passed on as null.
      countryCode = countryCode.toUpperCase();
    }

    String apiKey = MessagingManager.getMetaData(fragment.getActivity(), "youtube_api_key");
    YoutubeApiClient client = new YoutubeApiClient(fragment.getContext());

    ApiResult result = null;
    // params[0] is the list built by startSearch: a Boolean flag first, then the query only when
    // the flag is false.
    boolean isPopular = ((Boolean) params[0].get(0)).booleanValue();
    if (!isPopular) {
      result = client.searchVideos((String) params[0].get(1), countryCode, apiKey);
    } else {
      result = client.fetchMostPopularVideos(countryCode, apiKey);
    }

    // A null or failed result becomes null, which onPostExecute shows as the empty view.
    return result != null && result.isSuccess() ? (List<YoutubeEntry>) result.getObject("youtubeentries") : null;
  }

  @Override
  protected void onPostExecute(List<YoutubeEntry> result) {
    // Views are updated only when the fragment is not paused, but searchTask is cleared either
    // way.
    if (!fragment.paused) {
      fragment.progressBar.setVisibility(View.GONE);

      fragment.adapter.clear();
      if (result != null && result.size() > 0) {
        fragment.emptyView.setVisibility(View.GONE);
        for (YoutubeEntry entry : result) {
          fragment.adapter.add(entry);
        }
      } else {
        fragment.emptyView.setVisibility(View.VISIBLE);
      }
    }

    fragment.searchTask = null;
  }

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected void onCancelled() {
    fragment.searchTask = null;
  }
}
