/*
 * Uploads one file as a multipart POST with the session token and reports the first attachment the
 * server returns. The constructor does all the work: it picks a body from the URI scheme, builds
 * the form part named file and enqueues the call, so creating the object starts the upload.
 * Callbacks run on OkHttp's worker thread, not the main thread, and the temp picture for the URI
 * is deleted on both failure and response.
 */
package com.pelmezo.android.fullcloud.network;

import android.net.Uri;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.parser.AttachmentListParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;

public final class FileUploader {
  /**
   * Kept for the callbacks, which delete its temp picture and pass it to AttachmentListParser.
   */
  final Uri fileUri;
  final NetworkCallback<Attachment> callback;

  public FileUploader(Uri uri, final NetworkCallback<Attachment> callback) throws FileNotFoundException {
    this.fileUri = uri;
    this.callback = callback;

    Uri fileFk = fileUri;
    String mimeType = Util.getMimeType(fileFk);
    // The name from Util.getUriNameAndSize becomes the multipart filename.
    final String fileName = Util.getUriNameAndSize(fileFk).first;

    RequestBody requestBody;

    String scheme = fileFk.getScheme();

    // A URI with no scheme, or a file URI, is read from its path; any other scheme, such as
    // content, is opened through the content resolver.
    if(scheme == null || scheme.equals("file")) {
      File file = new File(fileFk.getPath());
      requestBody = RequestBody.create(MediaType.parse(mimeType), file);
    } else {
      // Opened here, before the call; a FileNotFoundException escapes the constructor and no
      // request is sent.
      final InputStream inputStream = Mailtime.getInstance().getContentResolver().openInputStream(fileFk);
      final MediaType mediaType = MediaType.parse(mimeType);
      // Streams the content URI's data into the request
      requestBody = new RequestBody() {
        @Override
        public final MediaType contentType() {
          return mediaType;
        }

        // The length is unknown: available() is only an estimate, and a short one fails the upload.
        @Override
        public final long contentLength() {
          return -1;
        }

        @Override
        public final void writeTo(BufferedSink sink) throws IOException {
          Source source = null;
          try {
            source = Okio.source(inputStream);
            sink.writeAll(source);
          } finally {
            // The stream is closed after the first write, so this body cannot be written a second
            // time.
            okhttp3.internal.Util.closeQuietly(source);
          }
        }
      };
    }

    MultipartBody multipartBody = new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addPart(MultipartBody.Part.createFormData("file", fileName, requestBody))
        .build();

    Request request = new Request.Builder()
        .url("https://api.service.example/files")
        .header("Authorization", Session.getInstance().getBasicAuthAccessToken())
        .method("POST", multipartBody)
        .build();

    // A temp picture is deleted once the upload has read it, when the call ends.
    OkHttpClients.getDefaultClient().newCall(request).enqueue(new Callback() {
      @Override
      public final void onFailure(Call call, IOException e) {
        Util.deleteTempPic(fileUri);
        callback.onError(new Exception("Http error"));
      }

      @Override
      public final void onResponse(Call call, Response response) throws IOException {
        Util.deleteTempPic(fileUri);
        // An empty body reports the same "Http error" as a network failure.
        String body = response.body().string();

        if(TextUtils.isEmpty(body)) {
          callback.onError(new Exception("Http error"));
        } else {
          try {
            List<Attachment> attachments = new AttachmentListParser(fileUri).parseAttachments(body);
            // Only the first parsed attachment is delivered; an empty list becomes an error.
            if(attachments.isEmpty()) {
              callback.onError(new Exception("no file attached"));
            } else {
              callback.onSuccess(attachments.get(0));
            }
          } catch(JSONException e) {
            callback.onError(new Exception("Json error"));
          }
        }
      }
    });
  }
}
