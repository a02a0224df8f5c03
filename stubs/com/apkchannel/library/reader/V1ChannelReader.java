// Stand-in for the APK channel library's v1 reader (not served here): the channel is the APK's zip
// comment; null when the file is no zip or has no comment.
package com.apkchannel.library.reader;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class V1ChannelReader {

    public static String readChannel(File apkFile) {
        if (apkFile == null || !apkFile.isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apkFile)) {
            String comment = zip.getComment();
            return comment == null || comment.trim().isEmpty() ? null : comment.trim();
        } catch (IOException e) {
            return null;
        }
    }
}
