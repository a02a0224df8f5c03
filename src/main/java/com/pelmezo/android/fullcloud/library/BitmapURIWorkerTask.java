/*
 * Decodes an image from a content Uri on a background thread, scaled down toward a requested size,
 * and shows it in an ImageView if that view still exists. The constructor stores the inputs,
 * doInBackground hands them to BitmapUtil.decodeSampledBitmapFromUri, and onPostExecute receives
 * its result on the UI thread.
 */
package com.pelmezo.android.fullcloud.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class BitmapURIWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    public Uri mImageURI;
    public int mReqWidth;
    public int mReqHeight;
    public Context mContext;

    public BitmapURIWorkerTask(ImageView imageView, Context context, Uri imageURI, int reqWidth, int reqHeight) {

        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        mContext = context;
        mImageURI = imageURI;
        mReqWidth = reqWidth;
        mReqHeight = reqHeight;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Void... params) {

        try {
            // A FileNotFoundException yields null, which onPostExecute skips, so the view keeps
            // whatever it showed before.
            return BitmapUtil.decodeSampledBitmapFromUri(mContext, mImageURI, mReqWidth, mReqHeight);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {

        if (imageViewReference != null && bitmap != null) {
            // get() returns null once the view has been garbage collected, and the bitmap is then
            // dropped.
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
