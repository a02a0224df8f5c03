package com.pelmezo.android.fullcloud.network;

import android.net.Uri;
import android.text.TextUtils;

import c.aa;
import c.ab;
import c.ac;
import c.v;
import c.w;
import c.z;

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

/**
 * Starts the multipart upload in the constructor. The first parsed attachment is passed to the
 * callback.
 */
public final class FileUploader {
  final Uri fileUri;
  final NetworkCallback<Attachment> callback;

  public FileUploader(Uri uri, final NetworkCallback<Attachment> callback) throws FileNotFoundException {
    this.fileUri = uri;
    this.callback = callback;

    Uri fileFk = fileUri;
    String mimeType = Util.getMimeType(fileFk);
    // This name becomes the file name of the multipart part.
    final String fileName = Util.getUriNameAndSize(fileFk).first;

    ab requestBody;

    String scheme = fileFk.getScheme();

    // A null scheme or a file: URI is read straight from disk. Any other scheme, such as content:,
    // is streamed through the ContentResolver.
    if(scheme == null || scheme.equals("file")) {
      File file = new File(fileFk.getPath());
      requestBody = ab.a(v.a(mimeType), file);
    } else {
      // Throws FileNotFoundException before anything is sent if the URI cannot be opened.
      final InputStream inputStream = Mailtime.getInstance().getContentResolver().openInputStream(fileFk);
      final v mediaType = v.a(mimeType);
      // Streams the content URI's data into the request
      requestBody = new ab() {
        @Override
        public final v a() {
          return mediaType;
        }

        // The reported length is the stream's available() estimate, which is not necessarily the
        // full size. It is 0 if that call throws.
        @Override
        public final long b() {
          try {
            return inputStream.available();
          } catch(IOException e) {
            return 0;
          }
        }

        @Override
        public final void a(d.d_2 sink) throws IOException {
          // The source is closed even when the copy fails.
          d.t source = null;
          try {
            source = d.m.a(inputStream);
            sink.a(source);
          } finally {
            com.squareup.okhttp.internal.Util.closeQuietly(source);
          }
        }
      };
    }

    w multipartBody = new w.a_2()
        .a(w.e)
        .a(w.b_2.a("file", fileName, requestBody))
        .a();

    aa request = new aa.a_2()
        .a("https://api.service.example/files")
        .b("Authorization", Session.getInstance().getBasicAuthAccessToken())
        .a("POST", multipartBody)
        .a();

    z.a(OkHttpClients.getDefaultClient(), request, false).a(new c.f_2() {
      // These callbacks run on the network callback thread, not the main thread as in ApiRequest.
      @Override
      public final void a(c.e_2 call, IOException e) {
        callback.onError(new Exception("Http error"));
      }

      @Override
      public final void a(c.e_2 call, ac response) throws IOException {
        String body = response.g.d();

        // An empty body counts as a failure whatever the status code.
        if(TextUtils.isEmpty(body)) {
          callback.onError(new Exception("Http error"));
        } else {
          try {
            List<Attachment> attachments = new AttachmentListParser(fileUri).parseAttachments(body);
            // Only the first attachment is reported. An empty list is an error.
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

    Util.deleteTempPic(fileUri);
  }
}
