/*
 * Reads the distribution channel recorded in the installed APK. It tries the V2 reader first and
 * the V1 reader only if V2 finds nothing. The result goes into ChannelHelper's shared cache field
 * so later calls skip reading the file. An empty or missing channel is returned as PlayStore, but
 * the cache keeps the raw value.
 */
package com.pelmezo.android.fullcloud.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.apkchannel.library.helper.ChannelHelper;
import com.apkchannel.library.reader.V1ChannelReader;
import com.apkchannel.library.reader.V2ChannelReader;

import java.io.File;

public final class ChannelReader {
    /**
     * 读取渠道号
     */
    public static String getChannel(Context context) {
        if (ChannelHelper.channelCache == null) {
            String apkPath = ChannelHelper.getApkPath(context);
            File apkFile = new File(apkPath);
            System.out.println("try to read channel info from apk : " + apkFile.getAbsolutePath());

            // 先按新方式解析渠道号
            String channel = V2ChannelReader.readChannel(apkFile);
            Log.i("ChannelReaderUtil", "getChannelByV2 , channel = " + channel);

            if (channel == null) {// 若新方式找不到渠道号，再按老的方式解析
                String oldAgeApkPath = ChannelHelper.getApkPath(context);
                File oldAgeApkFile = new File(oldAgeApkPath);
                channel = V1ChannelReader.readChannel(oldAgeApkFile);
                Log.i("ChannelReaderUtil", "getChannelByV1 , channel = " + channel);
            }

            // A null result is stored as well, so the null check above passes again and the next
            // call repeats the file read.
            ChannelHelper.channelCache = channel;
        }

        String channel = ChannelHelper.channelCache;
        if (TextUtils.isEmpty(channel)) {
            channel = "PlayStore";
        }
        return channel;
    }
}
