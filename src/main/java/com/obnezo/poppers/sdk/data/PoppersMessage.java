package com.obnezo.poppers.sdk.data;

import com.google.gson.annotations.SerializedName;

public class PoppersMessage {
  //message text
  public String body;
  
  /**
   * Sent as client_ref; null when the JSON lacks that key.
   */
  @SerializedName("client_ref")
  public String clientRef;
  
  //attachment for this message
  public PoppersAttachment attachment;
  
  public PoppersMessage() {
  }
}
