/*
 * Holds two int id constants whose values differ by one.
 */
package android.support.transition;

public final class R$id {
  public static final int transition_current_scene = 2131492874;
  
  public static final int transition_scene_layoutid_cache = 2131492875;
}
