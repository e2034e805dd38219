package unnamed;

import com.obnezo.mw.sdk.data.MWMatch;

/**
 * Callback that receives one MWMatch per call.
 */
public interface MatchListener2 {
  void onMatch(MWMatch match);
}
