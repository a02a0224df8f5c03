/*
 * Sizes images for display. decodeSampledBitmapFromUri reads a Uri once for dimensions only, gets
 * a reduction factor from calculateInSampleSize, then reads it again for pixels; setImageViewSize
 * fits a Fresco view's layout size to known image dimensions.
 */
package com.pelmezo.android.fullcloud.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.GridLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class BitmapUtil {

    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri imageURI, int reqWidth, int reqHeight) throws FileNotFoundException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The Uri is opened twice because the bounds pass consumes the first stream; each stream
        // is closed in finally even if decoding throws.
        InputStream stream = context.getContentResolver().openInputStream(imageURI);
        try {
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            Util.close(stream);
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        stream = context.getContentResolver().openInputStream(imageURI);
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            Util.close(stream);
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Each ratio is rounded up and floored at 1, and the larger is used so both bounds are
        // met: a 4000x3000 image with 1000x1000 requested gives 3 and 4, so 4.
        int heightRatio = Math.max(1, (int) Math.ceil((double) height / (double) reqHeight));
        int widthRatio = Math.max(1, (int) Math.ceil((double) width / (double) reqWidth));
        inSampleSize = Math.max(heightRatio, widthRatio);

        return inSampleSize;
    }

    public static void setImageViewSize(ImageInfo bitmap, int mMaxWidth, SimpleDraweeView imageView, Context context) {
        // For example a mMaxWidth of 1080 with an aspect ratio of 0.5625 gives 1080 / 0.5625 * 0.5
        // = 960.
        int maxHeight = (int)(mMaxWidth / Util.getScreenAspectRatio(context) * 0.5);
        double ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        int[] imageDim = new int[2];
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // A landscape image narrower than mMaxWidth gets a square box of its own width, so
            // 600x400 is laid out at 600x600; a wider one scales to mMaxWidth, so 2000x1000 with
            // 1000 gives 1000x500.
            if (bitmap.getWidth() < mMaxWidth) {
                imageDim[0] = bitmap.getWidth();
                imageDim[1] = imageDim[0];
            } else {

                imageDim[0] = mMaxWidth;
                imageDim[1] = (int) (imageDim[0] / ratio);
            }
        } else {
            if (bitmap.getHeight() < maxHeight) {
                imageDim[0] = bitmap.getWidth();
                imageDim[1] = bitmap.getHeight();
            } else {

                imageDim[1] = maxHeight;
                imageDim[0] = (int) (imageDim[1] * ratio);
            }
        }

        // The cast requires the view's parent to be a GridLayout.
        GridLayout.LayoutParams params = (GridLayout.LayoutParams) imageView.getLayoutParams();
        params.width = imageDim[0];
        params.height = imageDim[1];

        imageView.setLayoutParams(params);
    }
}
