package com.lanrodex.bobsled.sdk;

/**
 * Declares four callbacks, one taking a reason string, for an implementer.
 */
public interface UIUpdateDelegate {
  public void updateUIOutCall(String reason);
  public void updateUIInCall();
  
  public void finishActivity();
  public void postTofacebookWall();
}
