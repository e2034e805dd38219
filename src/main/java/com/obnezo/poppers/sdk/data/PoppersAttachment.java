package com.obnezo.poppers.sdk.data;

import com.google.gson.annotations.SerializedName;

public class PoppersAttachment {
	//Direct URL of the attachment.
  public String url;
  
  //Mime Type. e.g.: image/jpg
  @SerializedName("content_type")
  public String contentType;
  
  /**
   * Null when the JSON omits thumbnail_url.
   */
  @SerializedName("thumbnail_url")
  public String thumbnailUrl;

  public PoppersAttachment() {
  }
}
