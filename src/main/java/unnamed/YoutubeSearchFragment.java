/*
 * Lists YouTube results for the query typed in its edit field, with a spinner and an empty view
 * around each search. startSearch launches a YoutubeSearchTask that fills adapter when it
 * completes. A non-null searchTask means a search is running, and the task clears it when it
 * finishes or is cancelled. A search starts on every resume and on the keyboard search action, and
 * onPause cancels the running task. The query text survives recreation through the "q" saved-state
 * key.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.obnezo.app.youtube.YoutubeEntry;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches YouTube videos and lists the results.
 */
public final class YoutubeSearchFragment extends ListFragment {
  YoutubeEntryAdapter adapter;
  private EditText filterEdit;
  /**
   * The host must implement YoutubeListener, or the cast in onAttach throws ClassCastException;
   * the adapter's share button calls it.
   */
  YoutubeListener listener;
  YoutubeSearchTask searchTask;
  View emptyView;
  ProgressBar progressBar;
  VideoType videoType;
  boolean paused;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    listener = (YoutubeListener) activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ListView listView = getListView();

    // The list starts empty; YoutubeSearchTask fills it.
    adapter = new YoutubeEntryAdapter(getActivity(), this, new ArrayList<YoutubeEntry>());
    setListAdapter(adapter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.youtube_fragment, parent, false);

    Bundle args = getArguments();
    if (args != null) {
      // Without arguments the type defaults to VIDEO.
      videoType = (VideoType) args.getSerializable("video_type");
    } else {
      videoType = VideoType.VIDEO;
    }

    filterEdit = (EditText) layout.findViewById(R.id.filter_youtube);
    emptyView = layout.findViewById(R.id.empty);
    progressBar = (ProgressBar) layout.findViewById(R.id.progressbar);

    if (savedInstanceState != null) {
      filterEdit.setText(savedInstanceState.getString("q"));
    }

    filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the IME search action is consumed; other actions return false so their default
        // handling runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          MainActivity.hideKeyboard(getActivity());
          VideoType videoType = YoutubeSearchFragment.this.videoType;
          startSearch();
          handled = true;
        }

        return handled;
      }
    });

    return layout;
  }

  @Override
  public void onResume() {
    super.onResume();

    paused = false;

    String filter = filterEdit.getText().toString();
    startSearch();
  }

  @Override
  public void onPause() {
    super.onPause();

    // While paused, a task that still completes leaves the views alone.
    paused = true;

    if (searchTask != null) {
      searchTask.cancel(true);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    String query = filterEdit.getText().toString();
    outState.putString("q", query);
  }

  final void startSearch() {
    // A request made while a search is running is ignored, so at most one task runs at a time.
    // Example: pressing search twice quickly starts one task, and the second press is dropped.
    if (searchTask == null) {
      adapter.clear();

      emptyView.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);

      String query = filterEdit.getText().toString();
      // The mode flag and the optional query reach the task together as its single varargs
      // element.
      List<Object> params = new ArrayList<Object>();

      // First entry tells whether to fetch the most popular videos instead of searching
      if (TextUtils.isEmpty(query)) {
        params.add(Boolean.valueOf(true));
      } else {
        params.add(Boolean.valueOf(false));
        params.add(query);
      }

      searchTask = new YoutubeSearchTask(this);
      // Runs on the thread pool executor instead of the default serial executor.
      searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
  }
}
