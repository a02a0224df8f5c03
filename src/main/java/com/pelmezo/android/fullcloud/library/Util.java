/*
 * Gathers static helpers for a mail client: JSON and Gson conversion, date strings, email checks,
 * content-URI and file handling, image loading and sharing through Fresco, mail-thread filtering,
 * avatar and snackbar setup, and sorting map entries by value. No instance or mutable state is
 * shared, so the methods can be called in any order. A few form chains: createFileIfNecessary
 * looks up a real path with getFilePath and otherwise copies the content through writeToTempFile,
 * createTempFile, copy and close. getFrescoBitmap decodes a cached or freshly fetched image and
 * hands it to shareImage, and shareFile takes its type from getMimeType.
 */
package com.pelmezo.android.fullcloud.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.relex.photodraweeview.PhotoDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    public static final int SECOND_MILLIS = 1000;
    /**
     * Name prefix that isTempPic and deleteTempPic test against the last path segment of a URI.
     */
    public static final String TEMP_FILENAME_PREFIX = "mailtime-file-";

    /**
     * Inflates the tab_indicator layout with no parent and casts its root to TextView, so that
     * layout's root must be a TextView or the cast throws. Passing null as the parent means no
     * parent layout params are applied.
     */
    public static View createIndicatorView(Context context, int labelResId) {

        TextView indicator = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_indicator, null, false);

        indicator.setText(labelResId);

        return indicator;
    }

    /**
     * Copies the stream and returns the size of the last chunk read.
     */
    public static int copy(final InputStream is,
            final OutputStream os) throws IOException {

            // Reads in 1024-byte chunks until read returns -1. For a 2500-byte stream whose reads
            // fill the buffer, the chunks are 1024, 1024 and 452, so 452 is returned rather than
            // the total.
            final byte[] buff = new byte[1024];
            int length = 0;
            int readBytes;

            while (-1 != (readBytes = is.read(buff))) {
                os.write(buff, 0, readBytes);
                length = readBytes;
            }

            // Flushes but closes neither stream; the caller owns both and must close them.
            os.flush();

            return length;
        }

    /**
     * Each contact becomes an object with "name" and "email" keys, in list order. A null or empty
     * list gives an empty array.
     */
    public static JSONArray participantsToJSONArray(List<Contact> participants) {

        JSONArray jsonArray = new JSONArray();
        if (participants == null || participants.isEmpty()) {
            return jsonArray;
        }

        for (Contact participant : participants) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", participant.mName);
                jsonObject.put("email", participant.mEmail);
            } catch (JSONException e) {
                // A JSONException from put is rethrown unchecked, so callers need no checked
                // handling.
                throw new IllegalArgumentException(e);
            }
            jsonArray.put(jsonObject);
        }


        return jsonArray;
    }

    /**
     * Copies the strings in order into a new array; a null or empty list yields an empty array,
     * never null.
     */
    public static JSONArray stringsToJSONArray(List<String> list) {

        JSONArray jsonArray = new JSONArray();

        if (list == null || list.isEmpty()) {
            return jsonArray;
        }

        for (String str : list) {
            jsonArray.put(str);
        }


        return jsonArray;
    }

    /**
     * True only when the URI has a last path segment that starts with TEMP_FILENAME_PREFIX; a null
     * URI gives false.
     */
    public static boolean isTempPic(Uri uri) {

        if (uri != null && uri.getLastPathSegment() != null) {

            if (uri.getLastPathSegment().startsWith(TEMP_FILENAME_PREFIX)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes only URIs that pass isTempPic, treating the URI path as a local file path. It
     * returns false when the name does not match or when File.delete fails.
     */
    public static boolean deleteTempPic(Uri uri) {

        if (!isTempPic(uri)) {
            return false;
        }

        File f = new File(uri.getPath());

        return f.delete();
    }

    /**
     * Returns the file behind the content URI if the media store reports a path that exists.
     * Otherwise it copies the content into a cache file, which can be null if that file could not
     * be created, or partly written if the copy failed.
     */
    public static File createFileIfNecessary(Context context, Uri uri) {

        String picturePath = getFilePath(context, uri);

        if (picturePath != null && new File(picturePath).exists()) {
            return new File(picturePath);
        } else {
            return writeToTempFile(context, uri);
        }
    }

    /**
     * A new formatter is built on each call, so callers never share a SimpleDateFormat, which is
     * not thread-safe. Locale.US keeps month abbreviations in English whatever the device locale.
     */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("MMM d", Locale.US);
    }

    public static SimpleDateFormat getDateWithYearFormat() {
        return new SimpleDateFormat("yyyy MMM d", Locale.US);
    }

    /**
     * Returns null when the object is null or the key is missing or holds JSON null. Otherwise
     * optString gives the value's string form, so a number 5 comes back as "5".
     */
    public static String getString(JSONObject jsonObject, String key) {

        if (jsonObject == null) {
            return null;
        }

        if (!jsonObject.isNull(key)) {
            return jsonObject.optString(key);
        }

        return null;
    }

    /**
     * Today's dates show only the 24-hour time, such as "14:05". Other dates show the abbreviated
     * month and day without a time.
     */
    public static String getDateString(Date date) {

        if (android.text.format.DateUtils.isToday(date.getTime())) {
            return new SimpleDateFormat("HH:mm").format(date);
        } else {
            return getDateFormat().format(date);
        }
    }

    /**
     * Always includes the 24-hour time; for dates other than today, the month-and-day string from
     * getDateFormat goes in front of it, separated by a space.
     */
    public static String getDateStringForMessageBundle(Date date) {
        long dateTime = date.getTime();

        String time = new SimpleDateFormat("HH:mm").format(date);

        if (android.text.format.DateUtils.isToday(dateTime)) {
            return time;
        }
        return getDateFormat().format(date) + " " + time;
    }

    /**
     * Always prefixes the time with year, month and day, whether or not the date is today.
     */
    public static String getDateStringWithYearForMessageBundle(Date date) {
        String time = new SimpleDateFormat("HH:mm").format(date);
        return getDateWithYearFormat().format(date) + " " + time;
    }

    public static boolean isValidEmailAddress(String email) {
        if (email == null) {
            return false;
        }

        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    public static void loadImageFitScreen(SimpleDraweeView draweeView, Attachment attachment, int screenWidth, Context context, LoadImageListener listener) {
        // Uses screenWidth for both sides, so the image is decoded to fit a square box as wide as
        // the screen.
        loadImageFitScreen(draweeView, attachment, screenWidth, screenWidth, context, listener);
    }

    public static void shareImage(Context context, Bitmap bitmap, String imageName) {
        // Inserting the bitmap into MediaStore writes a copy to the shared image collection, and
        // its returned content URI is what gets shared.
        String bitmapPath = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, imageName, null);
        Uri bitmapUri = Uri.parse(bitmapPath);
        shareImage(context, bitmapUri);
    }

    public static void shareFile(Context context, File file) {
        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared by the app or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The type is worked out from the file name's extension by getMimeType, not from the
        // content.
        shareIntent.setType(getMimeType(Uri.fromFile(file)));
        // Lets the receiving app read the provider URI without holding its own storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_image_to)));
    }

    public static void shareImage(Context context, Uri bitmapUri) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
        shareIntent.setType("image/*");
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_image_to)));
    }

    public static void loadImageFitScreen(final SimpleDraweeView draweeView,
                                           final Attachment attachment,
                                           int width,
                                           int height,
                                           Context context,
                                           final LoadImageListener listener) {
        // Uploaded attachments load from the server download URL built from mMailFileId; the rest
        // load from their local mUri.
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(attachment.mUploaded ? Uri.parse(Attachment.getDownloadUrl(attachment.mMailFileId)) : attachment.mUri);

        // Resizing to width by height lowers the decoded bitmap's memory. autoRotate applies the
        // image's stored orientation, and progressive rendering shows partial frames while
        // loading.
        request.setResizeOptions(new ResizeOptions(width, height));
        request.setProgressiveRenderingEnabled(true);
        request.setRotationOptions(RotationOptions.autoRotate());
        request.setCacheChoice(ImageRequest.CacheChoice.DEFAULT);

        ImageRequest imageRequest = request.build();

        BaseControllerListener listener1 = new BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {

            // A PhotoDraweeView needs the final image size to set up zooming, so update gets the
            // decoded width and height. A null imageInfo is ignored.
            @Override
            public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable animatable) {
                if (imageInfo == null) {
                    return;
                }

                if (draweeView instanceof PhotoDraweeView) {
                    PhotoDraweeView photoDraweeView = (PhotoDraweeView) draweeView;

                    if (photoDraweeView != null) {
                        photoDraweeView.update(imageInfo.getWidth(), imageInfo.getHeight());
                    }
                }
            }

            // Only failures reach the caller's listener; success is not reported to it.
            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);

                if (listener != null) {
                    listener.onLoadImageFailed();
                }
            }
        };

        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();

        // Passing the view's current controller lets Fresco reuse it rather than allocate a new
        // one.
        builder.setOldController(draweeView.getController());
        builder.setControllerListener(listener1);
        builder.setAutoPlayAnimations(true);
        builder.setImageRequest(imageRequest);

        com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) builder.build();

        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = null;
        // A NullPointerException from getHierarchy is swallowed, and a fresh default hierarchy is
        // built in its place.
        try {
            hierarchy = draweeView.getHierarchy();
        } catch (NullPointerException e) {}

        if (hierarchy == null) {
            hierarchy = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources()).build();
        }

        // Fade of 100 ms, a progress bar while loading and a gray placeholder. These are set on
        // the hierarchy before the controller is attached so the view starts in its loading state.
        hierarchy.setFadeDuration(100);

        hierarchy.setProgressBarImage(new ProgressBarDrawable());

        hierarchy.setPlaceholderImage(context.getResources().getDrawable(R.drawable.image_gray));

        draweeView.setHierarchy(hierarchy);
        draweeView.setController(controller);
    }
    /**
     * Shares an image by URI, preferring Fresco's disk cache. On a hit, the encoded bytes are
     * decoded here and shared at once. On a miss, a full fetch is started and the image is shared
     * when its bitmap arrives.
     */
    public static void getFrescoBitmap(final Context context,
                                 Uri imageUri,
                                 final String imageName) {
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
        requestBuilder.setCacheChoice(ImageRequest.CacheChoice.DEFAULT);
        ImageRequest imageRequest = requestBuilder.build();

        // The key must be computed from the same request settings Fresco used when caching, or the
        // lookup misses even for a loaded image.
        com.facebook.cache.common.CacheKey cacheKey = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, context);

        boolean isInCache = com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey);

        if (isInCache) {

            Logger.logDebug("cache hit!");

            com.facebook.binaryresource.BinaryResource resource = com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
            try {
                byte[] bitmapBytes = resource.read();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                shareImage(context, bitmap, imageName);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Logger.logDebug("cache not found!");

            com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> con =
                    Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context, ImageRequest.RequestLevel.FULL_FETCH, null);

            com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber subscriber =   new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    shareImage(context, bitmap, imageName);
                }

                // A failed fetch is dropped silently, so nothing is shared.
                @Override
                protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
                }
            };

            // CallerThreadExecutor runs the callback on whichever thread delivers the result, so
            // shareImage may run off the main thread.
            con.subscribe(subscriber, com.facebook.common.executors.CallerThreadExecutor.getInstance());
        }
    }

    /**
     * Callback that loadImageFitScreen uses only to report that an image failed to load.
     */
    public interface LoadImageListener {
        public void onLoadImageFailed();
    }



    /**
     * Loads the avatar URL and hides the initials when the contact allows an avatar. Otherwise it
     * shows a background chosen from the email's hash, with the initials on top, so one address
     * always gets the same color.
     */
    public static void loadPeopleAvatar(Contact contact, SimpleDraweeView avatar, TextView placeholder) {
        if (contact.isAvatarAllowed()) {
            placeholder.setVisibility(View.GONE);
            avatar.setImageURI(contact.getAllowedAvatarUrl());
        } else {
            avatar.setImageResource(ImageViewWithText.getAvatarResource(getAvatarId(contact.mEmail)));

            placeholder.setText(contact.getInitials());
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries only the media store DATA column. It returns null when the query gives no cursor,
     * the column is absent or there is no row, and the cursor is closed in every case.
     */
    private static String getFilePath(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.getColumnIndex(proj[0]);
            if (columnIndex == -1 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies the content behind the URI into a new file in the app cache directory. It returns
     * null only if an IOException is thrown before the file exists.
     */
    private static File writeToTempFile(Context context, Uri uri) {

        File tempFile = null;

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getContentResolver().openInputStream(uri);

            // The file name comes from createTempFile, not from TEMP_FILENAME_PREFIX.
            tempFile = createTempFile(context, "jpg");
            if (tempFile == null) {
                return null;
            }

            os = new FileOutputStream(tempFile);

            copy(is, os);
        } catch (IOException e) {
            // the temp file, if it was created, is returned as it is
        } finally {
            close(is);
            close(os);
        }

        return tempFile;
    }

    /**
     * Local paths take the name and length from the file system, and File.length gives 0 for a
     * missing file. Other schemes read DISPLAY_NAME and SIZE from the first row that the app's
     * content resolver returns.
     */
    public static Pair<String, Long> getUriNameAndSize(Uri returnUri) {

        String displayName;
        long sizeLong;

        if (returnUri.getScheme() == null || returnUri.getScheme().equals("file")) {
            File file = new File(returnUri.getPath());
            displayName = file.getName();
            sizeLong = file.length();
        } else {

            Cursor returnCursor =
                    Mailtime.getInstance().getContentResolver().query(returnUri, null, null, null, null);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

            returnCursor.moveToFirst();
            displayName = returnCursor.getString(nameIndex);
            sizeLong = returnCursor.getLong(sizeIndex);
        }

        return new Pair<String, Long>(displayName, sizeLong);
    }

    public static String getMimeType(Uri uri) {

        if (uri.getScheme() == null || uri.getScheme().equals("file")) {
            String uriStr = uri.toString();
            int posPoint = uriStr.lastIndexOf(".");
            if (!uriStr.contains(".")) {
                return "*/*";
            } else {
                String suffix = uriStr.substring(posPoint + 1).toUpperCase();
                switch (suffix) {
                    case "JPG":
                    case "JPEG":
                    case "PNG":
                    case "TIF":
                    case "TIFF":
                    case "GIF":
                    case "BMP":
                    case "BMPF":
                        return "image/*";

                    case "MP3":
                    case "3GP":
                        return "audio/*";

                    case "MP4":
                    case "MPEG":
                    case "MPG":
                    case "MOV":
                    case "M4V":
                        return "video/*";

                    case "PDF":
                        return "application/pdf";

                    case "XLS":
                        return "application/vnd.ms-excel";

                    case "XLSX":
                        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

                    case "PPT":
                        return "application/vnd.ms-powerpoint";

                    case "PPTX":
                        return "application/vnd.openxmlformats-officedocument.presentationml.presentation";

                    case "DOC":
                        return "application/msword";

                    case "DOCX":
                        return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

                    case "TXT":
                        return "text/plain";

                    case "HTML":
                    case "HTM":
                        return "text/html";

                    default:
                        return "*/*";
                }
            }

        } else {

            // Other schemes ask the app-wide content resolver, which can return null when the
            // provider reports no type.
            String mimeType =   Mailtime.getInstance().getContentResolver().getType(uri);

            return mimeType;
        }
    }

    /**
     * The file is created in the cache directory with a System.nanoTime prefix, so repeated calls
     * get distinct names. deleteOnExit marks it for removal when the VM exits normally.
     */
    private static File createTempFile(Context context, String ext) throws IOException {
        File dir = context.getCacheDir();
        File it = File.createTempFile(String.valueOf(System.nanoTime()), ext, dir);
        it.createNewFile();

        it.deleteOnExit();

        return it;
    }

    /**
     * Ignores null and prints any IOException instead of throwing, so one failed close in a
     * finally block does not stop the next close.
     */
    static void close(Closeable is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Integer division drops the milliseconds, so 1999 ms after the epoch gives 1.
     */
    public static long getCurrentUnixTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The Uri adapter writes each Uri as its string form, letting lists holding Uri fields turn
     * into JSON.
     */
    public static String listToString(List<?> list, Type classType) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new UriSerializer()).create();

        return gson.toJson(list, classType);
    }

    /**
     * A null or empty string returns null, not an empty list. The matching Uri deserializer
     * rebuilds Uri fields from the strings listToString wrote.
     */
    public static <T> List<T> stringToList(String string, Type classType) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new UriDeserializer()).create();

        if (TextUtils.isEmpty(string)) {
            return null;
        }

        return gson.fromJson(string, classType);
    }

    /**
     * Uses plain Gson with no Uri adapter, unlike listToString.
     */
    public static String objectToString(Object object) {
        Gson gson = new Gson();

        return gson.toJson(object);
    }

    /**
     * Null or empty input returns null; the caller casts the result to classType.
     */
    public static Object stringToObject(String string, Class<?> classType) {
        Gson gson = new Gson();

        if (TextUtils.isEmpty(string)) {
            return null;
        }

        return gson.fromJson(string, classType);
    }

    /**
     * Takes the text before the first "@" and checks it against the fixed names. The match is
     * exact and case-sensitive, so "NoReply" and "noreply2" do not match, and a null email throws.
     */
    public static boolean isNewsletterEmail(String email) {

        String[] emailParts = email.split("@");

        String localPart = emailParts[0];

        Set<String> newsLetterUsernames = new HashSet<String>();
        Collections.addAll(newsLetterUsernames,
                "no_reply",
                "noreply",
                "no-reply",
                "notifier",
                "donotreply",
                "do-not-reply",
                "invitations",
                "invite",
                "notify",
                "newsletter",
                "hello",
                "info",
                "support",
                "community",
                "digest-noreply",
                "updates",
                "auto-confirm",
                "alerts",
                "contact",
                "ship-confirm",
                "orders",
                "news-googleplay",
                "analytics-noreply",
                "welcome",
                "picks",
                "groups-noreply",
                "unsubscribe"
        );
        return newsLetterUsernames.contains(localPart);
    }

    /**
     * densityDpi over 160 gives the scale factor. At 320 dpi the factor is 2, so 10 dp becomes 20
     * px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * The inverse of convertDpToPixel: at 480 dpi the factor is 3, so 30 px becomes 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Width over height in pixels; a 1080 by 1920 portrait screen gives 0.5625.
     */
    public static float getScreenAspectRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return (float)metrics.widthPixels / metrics.heightPixels;
    }

    /**
     * Keeps only unread threads, in input order, in a new list.
     */
    public static List<MailThread> filterImportantThreads(List<MailThread> threads) {
        List<MailThread> result = new ArrayList<>();

        for (MailThread thread : threads) {
            if (thread.isUnread()) {
                result.add(thread);
            }
        }

        return result;
    }

    /**
     * Keeps only threads that are not unread, the exact complement of filterImportantThreads.
     */
    public static List<MailThread> filterNewsletterThreads(List<MailThread> threads) {
        List<MailThread> result = new ArrayList<>();

        for (MailThread thread : threads) {
            if (!thread.isUnread()) {
                result.add(thread);
            }
        }

        return result;
    }

    /**
     * A thread with no tags always counts. Tagged threads count when hasCurrentUserTagOrNone or
     * hasCurrentUserAltTag is true.
     */
    public static List<MailThread> filterInboxThreads(List<MailThread> threads) {
        List<MailThread> result = new ArrayList<>();

        for (MailThread thread : threads) {

            if (thread.mTags.isEmpty()) {
                result.add(thread);
                continue;
            }

            if (thread.hasCurrentUserTagOrNone() || thread.hasCurrentUserAltTag()) {
                result.add(thread);
            }
        }

        return result;
    }

    /**
     * Keeps threads that have at least one message and for which hasCurrentUserTag is true.
     */
    public static List<MailThread> filterTrashThreads(List<MailThread> threads) {
        List<MailThread> result = new ArrayList<>();

        for (MailThread thread : threads) {

            if (thread.getMessageCount() > 0 && thread.hasCurrentUserTag()) {
                result.add(thread);
            }

        }

        return result;
    }

    /**
     * Keeps threads that fail both tag checks, have at least one message and have more than one
     * participant, so a thread with one participant is never included.
     */
    public static List<MailThread> filterArchiveThreads(List<MailThread> threads) {
        List<MailThread> result = new ArrayList<>();

        for (MailThread thread : threads) {

            if (!thread.hasCurrentUserTagOrNone() && !thread.hasCurrentUserTag() && thread.getMessageCount() > 0) {

                if (thread.mParticipants.size() > 1) {
                    result.add(thread);
                }

            }

        }

        return result;
    }

    /**
     * The top-level type decides first, so any "image/...", "video/..." or "audio/..." gets its
     * generic icon. Only then is the full string matched exactly and case-sensitively, and any
     * other type falls back to the same icon as "application/json".
     */
    public static int getCorrectAttachmentAvatar(String mime) {
        // A value with no "/" leaves the whole string in splitMime[0]; a null mime throws here.
        String[] splitMime = mime.split("/");

        if (TextUtils.equals(splitMime[0], "image")) {
            return R.drawable.attachment_icon_picture;
        } else if (TextUtils.equals(splitMime[0], "video")) {
            return R.drawable.attachment_icon_film;
        } else if (TextUtils.equals(splitMime[0], "audio")) {
            return R.drawable.attachment_icon_sound;
        }

        switch (mime) {
            case "application/pdf":
                return R.drawable.attachment_icon_pdf;
            case "application/x-iwork-keynote-sffkey":
                return R.drawable.attachment_icon_keynote;
            case "application/x-iwork-pages-sffpages":
                return R.drawable.attachment_icon_pages;
            case "application/x-iwork-numbers-sffnumbers":
                return R.drawable.attachment_icon_numbers;
            case "application/x-shar":
            case "application/x-cpio":
            case "application/x-tar":
            case "application/x-gzip":
            case "application/x-bzip2":
            case "application/x-rar-compressed":
            case "application/zip":
            case "application/x-gtar":
                return R.drawable.attachment_icon_compressed;
            case "application/msword":
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.template":
            case "application/vnd.ms-word.document.macroenabled.12":
            case "application/vnd.ms-word.template.macroenabled.12":
                return R.drawable.attachment_icon_word;
            case "application/vnd.ms-powerpoint":
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
            case "application/vnd.openxmlformats-officedocument.presentationml.template":
            case "vnd.openxmlformats-officedocument.presentationml.slideshow":
            case "application/vnd.ms-powerpoint.addin.macroEnabled.12":
            case "application/vnd.ms-powerpoint.presentation.macroEnabled.12":
            case "application/vnd.ms-powerpoint.template.macroEnabled.12":
            case "application/vnd.ms-powerpoint.slideshow.macroEnabled.12":
                return R.drawable.attachment_icon_ppt;
            case "application/vnd.ms-excel":
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.template":
            case "application/vnd.ms-excel.sheet.macroenabled.12":
            case "application/vnd.ms-excel.template.macroenabled.12":
            case "application/vnd.ms-excel.sheet.binary.macroEnabled.12":
                return R.drawable.attachment_icon_excel;
            case "text/html":
            case "text/plain":
                return R.drawable.attachment_icon_text;
            case "application/javascript":
                return R.drawable.attachment_icon_js;
            case "application/json":
                return R.drawable.attachment_icon_json;
            default:
                return R.drawable.attachment_icon_json;
        }
    }

    /**
     * Turns a Uri into a JSON string of its toString form, used by listToString.
     */
    public static class UriSerializer implements JsonSerializer<Uri> {
        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    /**
     * Rebuilds a Uri with Uri.parse from a JSON string, the counterpart of UriSerializer, used by
     * stringToList.
     */
    public static class UriDeserializer implements JsonDeserializer<Uri> {
        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Uri.parse(json.getAsString());
        }
    }

    /**
     * Builds a Basic authorization header value from the username followed by a colon,
     * Base64-encoded without line breaks. An empty or null username gives an empty string.
     */
    public static String getBasicAuthToken(String username) {
        String token = "";
        if (!TextUtils.isEmpty(username)) {
            token = "Basic " + Base64.encodeToString((username+":").getBytes(), Base64.NO_WRAP);
        }
        return token;
    }

    /**
     * Needs both username and password to be non-empty; otherwise it returns an empty string
     * instead of a partial header.
     */
    public static String getBasicAuthToken(String username, String password) {
        String token = "";
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            token = "Basic " + Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP);
        }
        return token;
    }

    /**
     * @deprecated  Please use {@link #getAvatarId(String)} instead.
     */
    @Deprecated
    public static int getAvatarId() {
        // Random value from 0 to 8, so the same contact can get a different avatar on each call.
        return new Random().nextInt(9);
    }

    /**
     * An empty or null email is logged locally and to Crashlytics, then falls back to avatar 0.
     * For example, a hash code of -13 gives -13 % 9 = -4, and the absolute value is 4.
     */
    public static int getAvatarId(String email) {
        if (TextUtils.isEmpty(email)) {
            Logger.logWarning("empty email!");
            Crashlytics.log(Log.WARN, "Participant", "empty email!");
            return 0;
        }

        // The same email always gives the same avatar id, 0 to 8 (hashCode may be negative).
        return Math.abs(email.hashCode() % 9);
    }

    /**
     * Short snackbar whose message text is forced to white by finding the support library's
     * snackbar_text view inside it.
     */
    public static Snackbar getSnackBarWithCustomizeColor(View view, int textResId) {
        Snackbar snackBar = Snackbar.make(view, textResId, Snackbar.LENGTH_SHORT);

        View snackBarView = snackBar.getView();
        TextView textView = (TextView)snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        return snackBar;
    }

    /**
     * Builds the white-text snackbar from the string overload, then adds one action and the given
     * callback.
     */
    public static Snackbar getSnackBarWithCustomizeColor(View view, String text, @StringRes int actionTextResId, View.OnClickListener listener, @NonNull BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        Snackbar snackBar = getSnackBarWithCustomizeColor(view, text);
        snackBar.setAction(actionTextResId, listener);
        snackBar.addCallback(callback);
        return snackBar;
    }

    /**
     * Same as the resource-id overload but takes the message text directly.
     */
    public static Snackbar getSnackBarWithCustomizeColor(View view, String text) {
        Snackbar snackBar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);

        View snackBarView = snackBar.getView();
        TextView textView = (TextView)snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        return snackBar;
    }

    /**
     * Check whether the thread is main thread or not
     *
     * @return true if it's main thread, otherwise false
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


    /**
     * Sorts map entries by value in ascending order.
     *
     * Entries with equal values are all kept, ordered by key.
     */
    public static <K,V extends Comparable<? super V>> SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map) {
        // A TreeSet drops entries its comparator reports as equal, so ties on value fall back to
        // comparing the keys' String.valueOf forms. For {b=2, a=2, c=1} the order is c=1, a=2,
        // b=2. Two distinct keys with the same string form and the same value would still count as
        // one entry.
        SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
                new Comparator<Map.Entry<K,V>>() {
                    @Override public int compare(Map.Entry<K,V> e1, Map.Entry<K,V> e2) {
                        int res = e1.getValue().compareTo(e2.getValue());
                        return res != 0 ? res : String.valueOf(e1.getKey()).compareTo(String.valueOf(e2.getKey()));
                    }
                }
        );
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }

    /**
     * Sorts map entries by value in descending order.
     *
     * Entries with equal values are all kept, ordered by key.
     */
    public static <K,V extends Comparable<? super V>> SortedSet<Map.Entry<K,V>> entriesSortedByValuesInDescendingOrders(Map<K,V> map) {
        // Values are compared in reverse, while ties still order keys ascending by their string
        // form. For {b=2, a=2, c=1} the order is a=2, b=2, c=1.
        SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
                new Comparator<Map.Entry<K,V>>() {
                    @Override public int compare(Map.Entry<K,V> e1, Map.Entry<K,V> e2) {

                        int res = e1.getValue().compareTo(e2.getValue());

                        if (res != 0) {
                            res = -res;
                        } else {
                            // Equal values: the keys decide, so no entry is dropped.
                            res = String.valueOf(e1.getKey()).compareTo(String.valueOf(e2.getKey()));
                        }

                        return res;
                    }
                }
        );
        // The returned set is a new sorted set holding the map's entries; the map itself is not
        // reordered.
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }
}
