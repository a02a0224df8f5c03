/*
 * Holds one mail attachment's metadata and passes it between Android components as a Parcelable:
 * local Uri, file name, server file id, size, content type and embedding details. An attachment is
 * built in one of three ways: from a local Uri before upload, from server-supplied values once
 * uploaded, or from a Parcel written by writeToParcel in the same field order. getContentType
 * refines a generic octet-stream type from the file name's extension. Equality rests on name,
 * content type and size alone.
 */
package com.pelmezo.android.fullcloud.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.network.OkHttpClients;

public final class Attachment implements Parcelable {
    /**
     * Null marker for mEmbeddedIn when the attachment is not embedded; the field starts with this
     * value and the Uri constructor resets to it.
     */
    public static final String EMBEDDED_IN_NA = null;
    public static final String EMBEDDED_IN_MESSAGE = "message";
    public static final String EMBEDDED_IN_THREAD = "thread";

    public Uri mUri;
    public String mFileName;
    public String mMailFileId;
    /**
     * Set false by the Uri constructor and true by the server-values constructor; the Parcel
     * constructor restores whatever was written.
     */
    public boolean mUploaded;
    private String mContentType;
    private long mSize;

    public String mEmbeddedIn = EMBEDDED_IN_NA;
    public String mContentId;

    public boolean mInlineAttachment = false;

    public Attachment() {
    }

    /**
     * Reads the MIME type, display name and size from the Uri through Util. The file has no server
     * id yet, so mMailFileId is null and mUploaded false, and the content id starts as an empty
     * string rather than null.
     */
    public Attachment(Uri uri) {
        mContentType = Util.getMimeType(uri);
        Pair<String, Long> nameAndSize = Util.getUriNameAndSize(uri);
        mFileName = nameAndSize.first;
        mMailFileId = null;
        mSize = nameAndSize.second;
        mUri = uri;
        mUploaded = false;
        mContentId = "";
        mEmbeddedIn = EMBEDDED_IN_NA;
        mInlineAttachment = false;
    }

    /**
     * Builds an attachment the server already holds, so mUploaded is always true; the content id
     * and embedding marker are taken as given, null included.
     */
    public Attachment(String contentType, String fileName, String mailFileId, long size, Uri contentUri, String contentId, String embeddedIn, boolean inlineAttachment) {
        mContentType = contentType;
        mFileName = fileName;
        mMailFileId = mailFileId;
        mSize = size;
        mUri = contentUri;
        mUploaded = true;
        mContentId = contentId;
        mEmbeddedIn = embeddedIn;
        mInlineAttachment = inlineAttachment;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
     * field in one method without the other shifts every later read.
     */
    public Attachment(Parcel in) {
        mContentType = in.readString();
        mFileName = in.readString();
        mMailFileId = in.readString();
        mSize = in.readLong();
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mUploaded = in.readByte() != 0;
        mContentId = in.readString();
        mEmbeddedIn = in.readString();
        mInlineAttachment = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContentType);
        dest.writeString(mFileName);
        dest.writeString(mMailFileId);
        dest.writeLong(mSize);
        dest.writeParcelable(mUri, flags);
        // Booleans travel as a single byte, 1 or 0, and the Parcel constructor treats any non-zero
        // byte as true.
        dest.writeByte((byte) (mUploaded ? 1 : 0));
        dest.writeString(mContentId);
        dest.writeString(mEmbeddedIn);
        dest.writeByte((byte)(mInlineAttachment ? 1 : 0));
    }

    public static final Creator<Attachment> CREATOR = new Creator() {
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Places the file id into the files download path and passes the result through
     * OkHttpClients.backendUrl; for id "f1" the path ends in /files/f1/download.
     */
    public static String getDownloadUrl(String fileId) {
        String accountId = Session.getInstance().getCurrentUser().mAccount.mAccountId;
        return OkHttpClients.backendUrl("https://api.backend.example/files/" + fileId + "/download");
    }

    /**
     * Returns the content type, guessed from the file extension when the stored
     * type is the generic octet-stream.
     */
    public String getContentType() {
        // Only the exact generic type application/octet-stream is refined; any other stored value,
        // null included, is returned unchanged at the end.
        if (TextUtils.equals("application/octet-stream", mContentType)) {
            String fileName = mFileName;
            int index = fileName.contains(".") ? fileName.lastIndexOf(".") : -1;
            if (index != -1) {
                String suffix = fileName.substring(index + 1).toUpperCase();
                switch (suffix) {
                    case "HTM":
                    case "HTML":
                        return "text/html";

                    case "JS":
                        return "application/javascript";
                    case "JSON":
                        return "application/json";

                    case "TXT":
                        return "text/plain";
                    case "PDF":
                        return "application/pdf";
                    case "KEY":
                        return "application/x-iwork-keynote-sffkey";
                    case "PAGES":
                        return "application/x-iwork-pages-sffpages";
                    case "NUMBERS":
                        return "application/x-iwork-numbers-sffnumbers";
                    case "ZIP":
                        return "application/zip";
                    case "GZ":
                        return "application/x-gzip";
                    case "BZ2":
                        return "application/x-bzip2";
                    case "RAR":
                        return "application/x-rar-compressed";
                    case "GTAR":
                        return "application/x-gtar";
                    case "CPIO":
                        return "application/x-cpio";
                    case "TAR":
                        return "application/x-tar";
                    case "SHAR":
                        return "application/x-shar";
                    case "DOC":
                        return "application/msword";
                    case "DOCX":
                        return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    case "DOTX":
                        return "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
                    case "DOCM":
                        return "application/vnd.ms-word.document.macroenabled.12";
                    case "DOTM":
                        return "application/vnd.ms-word.template.macroenabled.12";
                    case "PPT":
                        return "application/vnd.ms-powerpoint";
                    case "PPTX":
                        return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                    case "POTX":
                        return "application/vnd.openxmlformats-officedocument.presentationml.template";
                    case "PPSX":
                        return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
                    case "PPAM":
                        return "application/vnd.ms-powerpoint.addin.macroEnabled.12";
                    case "PPTM":
                        return "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
                    case "POTM":
                        return "application/vnd.ms-powerpoint.template.macroEnabled.12";
                    case "PPSM":
                        return "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
                    case "XLS":
                        return "application/vnd.ms-excel";
                    case "XLSX":
                        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    case "XLTX":
                        return "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
                    case "XLSM":
                        return "application/vnd.ms-excel.sheet.macroenabled.12";
                    case "XLTM":
                        return "application/vnd.ms-excel.template.macroenabled.12";
                    case "XLAM":
                        return "application/vnd.ms-excel.addin.macroEnabled.12";
                    case "XLSB":
                        return "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
                    case "BMPF":
                        return "image/*";
                    case "JPEG":
                        return "image/*";
                    case "PNG":
                        return "image/*";
                    case "TIF":
                        return "image/*";
                    case "TIFF":
                        return "image/*";
                    case "GIF":
                        return "image/*";
                    case "BMP":
                        return "image/*";
                    case "JPG":
                        return "image/*";
                    case "MP3":
                        return "audio/*";
                    case "MP4":
                    case "MPEG":
                    case "MPG":
                    case "MOV":
                    case "M4V":
                        return "video/*";
                    default:
                        return "*/*";
                }
            }
            return "*/*";
        }
        return mContentType;
    }


    public String getSizeLabel() {
        // Integer division by 1000 truncates the size: 2,599 bytes shows as "2 KB" and anything
        // under 1,000 bytes as "0 KB".
        return String.valueOf(mSize / 1000) + " KB";
    }

    @Override
    public boolean equals(Object obj) {
        // Two attachments match when file name, stored content type and size agree. Uri, file id,
        // content id and upload state are ignored, so the same file picked twice compares equal.
        if (!(obj instanceof Attachment)) {
            return false;
        } else if (obj == this) {
            return true;
        } else {
            Attachment other = (Attachment) obj;
            return TextUtils.equals(other.mFileName, mFileName)
                    && TextUtils.equals(other.mContentType, mContentType)
                    && other.mSize == mSize;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, concatenated into one string, so equal
        // attachments share a hash; a null name or type contributes the text "null".
        return (mFileName + mContentType + mSize).hashCode();
    }
}
