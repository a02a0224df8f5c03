/*
 * Lists up to 50 expanded threads older than now, optionally limited to some folders and to
 * important threads, with an authenticated GET parsed by ThreadListParser.
 */
package com.pelmezo.android.fullcloud.network;

import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Label;
import com.pelmezo.android.fullcloud.parser.ThreadListParser;

import java.util.Arrays;
import java.util.Iterator;

public final class ThreadListRequest extends AuthenticatedRequest {
  public ThreadListRequest(Label[] folders, boolean important, NetworkCallback callback) {
    super(0, buildThreadsUrl(folders, important), new ThreadListParser(), callback);
  }

  /**
   * Builds the URL by hand from UrlBuilder's segments and parameters; values are appended as they
   * are, with no URL encoding.
   */
  private static String buildThreadsUrl(Label[] folders, boolean important) {
    UrlBuilder urlBuilder = new UrlBuilder();

    urlBuilder.segments.add("threads");

    urlBuilder.addParam("limit", "50").addParam("view", "expanded");

    if(folders != null && folders.length > 0) {
      String[] ids = new String[folders.length];
      for (int n = 0; n < folders.length; n++) {
        ids[n] = folders[n].mId;
      }

      // Folder ids are joined with commas, e.g. ids a and b give in=a,b.
      urlBuilder.addParam("in", TextUtils.join(",", Arrays.asList(ids)));
    }

    urlBuilder.addParam("last_message_before", String.valueOf(Util.getCurrentUnixTimeStamp()));

    if(important) {
      urlBuilder.addParam("important", "true");
    }

    StringBuilder sb = new StringBuilder("https://api.service.example/");

    for (String segment : urlBuilder.segments) {
      sb.append(segment).append('/');
    }

    Iterator<String> i = urlBuilder.queryParams.keySet().iterator();

    while (i.hasNext()) {
      String key = i.next();
      // The first parameter gets '?' and the rest '&'; since queryParams is a HashMap, their order
      // is not fixed, e.g. .../threads/?view=expanded&limit=50&...
      if(sb.indexOf("?") == -1) {
        sb.append('?');
      } else {
        sb.append('&');
      }
      sb.append(key).append('=').append(urlBuilder.queryParams.get(key));
    }

    return sb.toString();
  }

  @Override
  protected final void addParams() {
  }
}
