/*
 * Builds system intents for picking images, picking any files, or taking a photo, and starts them
 * from the given fragment so each result returns to it under its request code. Taking a photo
 * takes two steps: dispatchTakePictureIntent makes the target Uri and returns it, the caller keeps
 * it, and handleCameraPicture hands that same Uri back once the result arrives.
 */
package com.pelmezo.android.fullcloud.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Starts the pickers the composer attaches from: gallery (request 3), files (request 9) and camera
 * (request 2). The results come back to the fragment's onActivityResult.
 */
public final class UploadManager {

    private UploadManager() {
    }

    public static void dispatchChoosePictureIntent(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // With multiple selection allowed, the chosen documents can come back in the result's
        // ClipData instead of getData().
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fragment.startActivityForResult(intent, 3);
    }

    public static void dispatchFileChooserIntent(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fragment.startActivityForResult(intent, 9);
    }

    /**
     * Asks a camera app to write a picture into a new temp file (named with Util's temp prefix, so
     * it is deleted after upload) and returns that file's Uri, or null when no camera app exists.
     */
    public static Uri dispatchTakePictureIntent(Fragment fragment) {
        Context context = fragment.getContext();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Gives null, and starts nothing, when the fragment has no context (detached) or no app
        // can take a picture.
        if (context == null || intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            // Falls back to the internal cache when external storage is unavailable; either
            // directory must be covered by the FileProvider's configured paths, or getUriForFile
            // throws IllegalArgumentException.
            dir = context.getCacheDir();
        }
        File file = new File(dir, Util.TEMP_FILENAME_PREFIX + System.currentTimeMillis() + ".jpg");
        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        // The camera app gets the content Uri with read and write grants, while the caller gets a
        // file Uri for the same path.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(intent, 2);
        return Uri.fromFile(file);
    }

    /**
     * The picture the camera wrote (RESULT_OK): the temp file given to the camera.
     */
    public static Uri handleCameraPicture(Fragment fragment, Uri cameraUri) {
        return cameraUri;
    }
}
