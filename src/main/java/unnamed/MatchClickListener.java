/*
 * Single-method callback that receives one MWMatch.
 */
package unnamed;

import com.obnezo.mw.sdk.data.MWMatch;

public interface MatchClickListener {
  void onMatch(MWMatch match);
}
