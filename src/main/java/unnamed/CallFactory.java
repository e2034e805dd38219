package unnamed;

import okhttp3.Call;

/**
 * A single method through which callers obtain each Call.
 */
public interface CallFactory {
  Call newCall();
}
