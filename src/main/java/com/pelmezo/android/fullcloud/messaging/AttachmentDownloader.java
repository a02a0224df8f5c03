/*
 * Queues attachment downloads with the system DownloadManager and remembers which ones it queued.
 * Each enqueue records the attachment's mMailFileId with its target path in pendingDownloads.
 * isDownloadPending reads that map, and removeCompletedDownloads drops entries whose file now
 * exists, so an entry stays pending until that method runs. The current attachment is a separate
 * static slot that callers set and read.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.util.AttachmentUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class AttachmentDownloader {

    private static Attachment currentAttachment;

    /**
     * Maps mMailFileId to the absolute target path; a second download of the same id replaces the
     * earlier path.
     */
    private static Map<String, String> pendingDownloads = new HashMap<>();

    public static long downloadAttachment(Context context, Attachment entity) {
        return downloadToFile(context, entity);
    }

    public static long downloadToFile(Context context, Attachment entity) {
        File targetFile = new File(AttachmentUtils.attachmentPath(baseName(entity.mFileName)));
        return enqueueDownloadRequest(context, entity, true, targetFile);
    }

    /**
     * Drops any directory part, so "dir/report.pdf" gives "report.pdf"; null stays null.
     */
    private static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        return new File(fileName).getName();
    }

    /**
     * Each request carries the session's basic auth token as the Authorization header. Only
     * visible downloads ask for a notification that stays after completion; others keep the
     * DownloadManager default. Returns the id DownloadManager assigns to the request.
     */
    private static long enqueueDownloadRequest(Context context, Attachment entity, boolean isVisible, File targetFile) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(Attachment.getDownloadUrl(entity.mMailFileId)));
        pendingDownloads.put(entity.mMailFileId, targetFile.getAbsolutePath());
        downloadRequest.addRequestHeader("Authorization", Session.getInstance().getBasicAuthAccessToken());
        downloadRequest.setTitle(entity.mFileName);
        downloadRequest.setMimeType(entity.getContentType());
        if (isVisible) {
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        downloadRequest.setDestinationUri(Uri.fromFile(targetFile));
        return downloadManager.enqueue(downloadRequest);
    }

    /**
     * Prefixes the file id to the base name, so id "a1" and "report.pdf" give "a1report.pdf",
     * keeping same-named attachments of different files apart.
     */
    public static long downloadToTempFile(Context context, Attachment entity) {
        File targetFile = new File(AttachmentUtils.attachmentPath(entity.mMailFileId + baseName(entity.mFileName)));
        return enqueueDownloadRequest(context, entity, false, targetFile);
    }

    public static boolean isDownloadPending(Attachment attachment) {
        return pendingDownloads.containsKey(attachment.mMailFileId);
    }

    /**
     * Uses the iterator's own remove so entries can be dropped while walking the map.
     */
    public static void removeCompletedDownloads () {
        Iterator<Map.Entry<String, String>> iter = pendingDownloads.entrySet().iterator();
        while (iter.hasNext()) {
            File targetFile = new File(iter.next().getValue());
            if (targetFile.exists()) {
                iter.remove();
            }
        }
    }

    public static boolean isExternalStorageMounted() {
        return TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());
    }

    public static Attachment getCurrentAttachment() {
        return currentAttachment;
    }

    public static void setCurrentAttachment(Attachment attachment) {
        currentAttachment = attachment;
    }
}
