/*
 * Copies two fields of an Attachment into a request body; id keeps its field name as the key,
 * while contentId is written as content_id.
 */
package com.pelmezo.android.fullcloud.network.retrofit.params;

import com.google.gson.annotations.SerializedName;
import com.pelmezo.android.fullcloud.model.Attachment;

/**
 * One uploaded file of a message sent: the file id the upload gave, and the content id an inline
 * image is referred to by in the body.
 */
public class AttachmentParams {

  private String id;
  @SerializedName("content_id") private String contentId;

  public AttachmentParams(Attachment attachment) {
    id = attachment.mMailFileId;
    contentId = attachment.mContentId;
  }
}
