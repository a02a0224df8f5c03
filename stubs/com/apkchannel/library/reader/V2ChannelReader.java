// Stand-in for the APK channel library's v2 reader (not served here): it reads no APK signing
// block, so it finds no v2 channel and the v1 reader is asked.
package com.apkchannel.library.reader;

import java.io.File;

public final class V2ChannelReader {

    public static String readChannel(File apkFile) {
        return null;
    }
}
