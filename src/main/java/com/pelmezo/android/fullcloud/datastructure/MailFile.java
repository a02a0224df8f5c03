/*
 * Describes one mail attachment and carries it between Android components as a Parcelable. The
 * attachment is either a local file picked by URI and not yet uploaded, or a remote file built
 * from known metadata. getContentType falls back to guessMimeType when the stored type is the
 * generic octet-stream, mapping the file extension to a MIME string in two steps. shouldShowInline
 * decides visibility from the inline flag or from the embedding location. Equality and hashing use
 * only file name, stored content type and size, so two objects with different ids or URIs can
 * still be equal.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;

public class MailFile implements Parcelable {
    /**
     * Recreates instances through the Parcel constructor, which must read the fields in the exact
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<MailFile> CREATOR = new Parcelable.Creator() {
        public MailFile createFromParcel(Parcel source) {
            return new MailFile(source);
        }

        public MailFile[] newArray(int size) {
            return new MailFile[size];
        }
    };
    /**
     * The no-embedding value is null, so a file built from a URI has a null marker, and
     * shouldShowInline treats it as not embedded in the thread.
     */
    public static final String EMBEDDED_IN_NA = null;
    public static final String EMBEDDED_IN_MESSAGE = "message";
    public static final String EMBEDDED_IN_THREAD = "thread";
    /**
     * Supplied by the server or by the URI resolver; it may be the generic octet-stream type,
     * which getContentType replaces with a guess.
     */
    private String mContentType;
    private String mContentId;
    private String mFileName;
    private String mMailFileId;
    /**
     * Raw size; getSizeLabel divides it by 1000 to form a kilobyte label.
     */
    private long mSize;
    private Uri mUri;
    private String mEmbeddedIn = EMBEDDED_IN_NA;
    /**
     * Defaults to false; only the full constructor, the Parcel constructor and setInlineAttachment
     * can turn it on.
     */
    private boolean mInlineAttachment = false;
    
    // whether this attachment is already uploaded
    private boolean mUploaded;

    /**
     * Leaves every field at its Java default except the embedding marker and the inline flag set
     * at their declarations, so mUploaded is false and size is 0.
     */
    public MailFile() {
    }

    /**
     * Reads type, display name and size for a locally chosen URI through Util; the file has no
     * server id yet, so it starts not uploaded, with an empty content id and no embedding.
     */
    public MailFile(Uri one) {
        this.mContentType = Util.getMimeType(one);
        Pair displayNameSizePair = Util.getUriNameAndSize(one);
        // The pair from Util carries the display name first and the size second; the size is
        // unboxed from Long below.
        this.mFileName = (String)displayNameSizePair.first;
        this.mMailFileId = null;
        this.mSize = ((Long)displayNameSizePair.second).longValue();
        this.mUri = one;
        this.mUploaded = false;
        this.mContentId = "";
        mEmbeddedIn = EMBEDDED_IN_NA;
        mInlineAttachment = false;
    }

    /**
     * Reads type, name, id, size, URI, uploaded byte, content id, embedding and inline byte, in
     * that sequence; changing the order on only one side shifts every later field.
     */
    public MailFile(Parcel source) {
        this.mContentType = source.readString();
        this.mFileName = source.readString();
        this.mMailFileId = source.readString();
        this.mSize = source.readLong();
        this.mUri = (Uri)source.readParcelable(Uri.class.getClassLoader());
        this.mUploaded = source.readByte() != 0;
        this.mContentId = source.readString();
        mEmbeddedIn = source.readString();
        mInlineAttachment = source.readByte() != 0;
    }

    /**
     * Used for attachments that already exist remotely, so the uploaded flag is set to true here
     * regardless of the arguments.
     */
    public MailFile(String contentType, String fileName, String mailFileId, long size, Uri uri, String contentId, String embeddedIn, boolean inlineAttachment) {
        this.mContentType = contentType;
        this.mFileName = fileName;
        this.mMailFileId = mailFileId;
        this.mSize = size;
        this.mUri = uri;
        this.mUploaded = true;
        this.mContentId = contentId;
        mEmbeddedIn = embeddedIn;
        mInlineAttachment = inlineAttachment;
    }

    /**
     * Returns 0 because no file descriptors are flattened into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as single bytes, 1 for true and 0 for false, matching the byte checks
     * in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mContentType);
        dest.writeString(this.mFileName);
        dest.writeString(this.mMailFileId);
        dest.writeLong(this.mSize);
        // The URI is written as a nested Parcelable and read back with Uri's class loader.
        dest.writeParcelable(this.mUri, flags);
        dest.writeByte((byte)(this.mUploaded?1:0));
        dest.writeString(this.mContentId);
        dest.writeString((String) mEmbeddedIn);
        dest.writeByte((byte)(mInlineAttachment?1:0));
    }

    public String getFileName() {
        return this.mFileName;
    }

    public String getContentType() {
        // Only the exact octet-stream type triggers a guess from the file name; any other stored
        // value, including null, is returned as it is.
        return !TextUtils.equals("application/octet-stream", this.mContentType)?this.mContentType:guessMimeType(this.mFileName);
    }

    /**
     * Integer division by 1000 truncates, so 2500 gives "2 KB" and any size under 1000 gives "0
     * KB".
     */
    public String getSizeLabel() {
        return String.valueOf(this.mSize / 1000L) + " KB";
    }

    public String getMailFileId() {
        return this.mMailFileId;
    }

    public Uri getUri() {
        return this.mUri;
    }

    public boolean isUploaded() {
        return this.mUploaded;
    }

    public boolean isInlineAttachment() {
        return mInlineAttachment;
    }

    public void setInlineAttachment(boolean inlineAttachment) {
        mInlineAttachment = inlineAttachment;
    }

    /**
     * With only_inline_attachments set, the inline flag alone decides; otherwise a file is shown
     * unless it is marked as embedded in the thread, so files embedded in a message and unmarked
     * files are both shown.
     */
    public boolean shouldShowInline(boolean only_inline_attachments)
    {
        if ( only_inline_attachments )
        {
            return isInlineAttachment();
        }
        return !TextUtils.equals(EMBEDDED_IN_THREAD, this.getEmbeddedIn());
    }

    /**
     * Takes the text after the last dot as the extension, so report.final.pdf yields pdf and
     * archive.tar.gz yields gz.
     */
    private static String guessMimeType(String fileName) {
        if(fileName.contains(".")) {
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            String mimeType;
            // Starts at -1 so that an extension matching no case falls through to the wildcard
            // default in the second switch.
            byte typeIndex = -1;
            // The first switch maps the upper-cased extension to an index, which makes the match
            // case-insensitive; several extensions share one result, such as HTM and HTML.
            switch(extension.toUpperCase()) {
                case "BMP":
                    typeIndex = 43;
                    break;
                case "BMPF":
                    typeIndex = 44;
                    break;
                case "BZ2":
                    typeIndex = 11;
                    break;
                case "CPIO":
                    typeIndex = 7;
                    break;
                case "DOC":
                    typeIndex = 15;
                    break;
                case "DOCM":
                    typeIndex = 18;
                    break;
                case "DOCX":
                    typeIndex = 16;
                    break;
                case "DOTM":
                    typeIndex = 19;
                    break;
                case "DOTX":
                    typeIndex = 17;
                    break;
                case "GIF":
                    typeIndex = 42;
                    break;
                case "GTAR":
                    typeIndex = 13;
                    break;
                case "GZ":
                    typeIndex = 10;
                    break;
                case "HTML":
                    typeIndex = 2;
                    break;
                case "HTM":
                    typeIndex = 1;
                    break;
                case "JPEG":
                    typeIndex = 38;
                    break;
                case "JPG":
                    typeIndex = 37;
                    break;
                case "JS":
                    typeIndex = 35;
                    break;
                case "JSON":
                    typeIndex = 36;
                    break;
                case "KEY":
                    typeIndex = 4;
                    break;
                case "M4V":
                    typeIndex = 50;
                    break;
                case "MOV":
                    typeIndex = 49;
                    break;
                case "MP3":
                    typeIndex = 45;
                    break;
                case "MP4":
                    typeIndex = 46;
                    break;
                case "MPEG":
                    typeIndex = 47;
                    break;
                case "MPG":
                    typeIndex = 48;
                    break;
                case "NUMBERS":
                    typeIndex = 6;
                    break;
                case "PAGES":
                    typeIndex = 5;
                    break;
                case "PDF":
                    typeIndex = 3;
                    break;
                case "PNG":
                    typeIndex = 39;
                    break;
                case "POTM":
                    typeIndex = 26;
                    break;
                case "POTX":
                    typeIndex = 22;
                    break;
                case "PPAM":
                    typeIndex = 24;
                    break;
                case "PPSM":
                    typeIndex = 27;
                    break;
                case "PPSX":
                    typeIndex = 23;
                    break;
                case "PPT":
                    typeIndex = 20;
                    break;
                case "PPTM":
                    typeIndex = 25;
                    break;
                case "PPTX":
                    typeIndex = 21;
                    break;
                case "RAR":
                    typeIndex = 12;
                    break;
                case "SHAR":
                    typeIndex = 8;
                    break;
                case "TAR":
                    typeIndex = 9;
                    break;
                case "TIF":
                    typeIndex = 40;
                    break;
                case "TIFF":
                    typeIndex = 41;
                    break;
                case "TXT":
                    typeIndex = 0;
                    break;
                case "XLAM":
                    typeIndex = 33;
                    break;
                case "XLS":
                    typeIndex = 28;
                    break;
                case "XLSB":
                    typeIndex = 34;
                    break;
                case "XLSM":
                    typeIndex = 31;
                    break;
                case "XLSX":
                    typeIndex = 29;
                    break;
                case "XLTM":
                    typeIndex = 32;
                    break;
                case "XLTX":
                    typeIndex = 30;
                    break;
                case "ZIP":
                    typeIndex = 14;
            }

            // The second switch turns the index into a MIME string; image, video and MP3
            // extensions give wildcard subtypes rather than exact types.
            switch(typeIndex) {
                case 0:
                    mimeType = "text/plain";
                    return mimeType;
                case 1:
                case 2:
                    mimeType = "text/html";
                    return mimeType;
                case 3:
                    mimeType = "application/pdf";
                    return mimeType;
                case 4:
                    mimeType = "application/x-iwork-keynote-sffkey";
                    return mimeType;
                case 5:
                    mimeType = "application/x-iwork-pages-sffpages";
                    return mimeType;
                case 6:
                    mimeType = "application/x-iwork-numbers-sffnumbers";
                    return mimeType;
                case 7:
                    mimeType = "application/x-cpio";
                    return mimeType;
                case 8:
                    mimeType = "application/x-shar";
                    return mimeType;
                case 9:
                    mimeType = "application/x-tar";
                    return mimeType;
                case 10:
                    mimeType = "application/x-gzip";
                    return mimeType;
                case 11:
                    mimeType = "application/x-bzip2";
                    return mimeType;
                case 12:
                    mimeType = "application/x-rar-compressed";
                    return mimeType;
                case 13:
                    mimeType = "application/x-gtar";
                    return mimeType;
                case 14:
                    mimeType = "application/zip";
                    return mimeType;
                case 15:
                    mimeType = "application/msword";
                    return mimeType;
                case 16:
                    mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                    return mimeType;
                case 17:
                    mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
                    return mimeType;
                case 18:
                    mimeType = "application/vnd.ms-word.document.macroenabled.12";
                    return mimeType;
                case 19:
                    mimeType = "application/vnd.ms-word.template.macroenabled.12";
                    return mimeType;
                case 20:
                    mimeType = "application/vnd.ms-powerpoint";
                    return mimeType;
                case 21:
                    mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                    return mimeType;
                case 22:
                    mimeType = "application/vnd.openxmlformats-officedocument.presentationml.template";
                    return mimeType;
                case 23:
                    mimeType = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
                    return mimeType;
                case 24:
                    mimeType = "application/vnd.ms-powerpoint.addin.macroEnabled.12";
                    return mimeType;
                case 25:
                    mimeType = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
                    return mimeType;
                case 26:
                    mimeType = "application/vnd.ms-powerpoint.template.macroEnabled.12";
                    return mimeType;
                case 27:
                    mimeType = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
                    return mimeType;
                case 28:
                    mimeType = "application/vnd.ms-excel";
                    return mimeType;
                case 29:
                    mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                    return mimeType;
                case 30:
                    mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
                    return mimeType;
                case 31:
                    mimeType = "application/vnd.ms-excel.sheet.macroenabled.12";
                    return mimeType;
                case 32:
                    mimeType = "application/vnd.ms-excel.template.macroenabled.12";
                    return mimeType;
                case 33:
                    mimeType = "application/vnd.ms-excel.addin.macroEnabled.12";
                    return mimeType;
                case 34:
                    mimeType = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
                    return mimeType;
                case 35:
                    mimeType = "application/javascript";
                    return mimeType;
                case 36:
                    mimeType = "application/json";
                    return mimeType;
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                    // Every image extension collapses to one wildcard image type, so GIF, PNG and
                    // JPG cannot be told apart from this result.
                    mimeType = "image/*";
                    return mimeType;
                case 45:
                    mimeType = "audio/*";
                    return mimeType;
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                    mimeType = "video/*";
                    return mimeType;
                default:
                    // Covers index -1 from an unmatched extension, including the empty extension
                    // of a name that ends in a dot.
                    mimeType = "*/*";
                    return mimeType;
            }
        } else {
            // Reached when the name contains no dot at all.
            return "*/*";
        }
    }

    /**
     * Two files are equal when name, stored content type and size all match; id, URI, upload state
     * and embedding are ignored, and TextUtils.equals treats two null strings as equal.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof MailFile)) {
            return false;
        } else if(obj == this) {
            return true;
        } else {
            MailFile file = (MailFile)obj;
            return TextUtils.equals(file.mFileName, this.mFileName) && TextUtils.equals(file.mContentType, this.mContentType) && file.mSize == this.mSize;
        }
    }

    /**
     * Concatenates the same three fields that equals compares, so equal files hash alike; a null
     * string becomes "null" in the concatenation.
     */
    public int hashCode() {
        return (this.mFileName + this.mContentType + this.mSize).hashCode();
    }

    /**
     * Builds the download address by inserting the given file id between a fixed path prefix and a
     * download suffix.
     */
    public static String getDownloadUrl(String mailFileId) {
        Session.getInstance().getCurrentUser().getAccountId();
        String downloadHandle = "https://downloads.service.example/files/" + mailFileId + "/download";
        return downloadHandle;
    }

    public String getContentId() {
        return mContentId;
    }

    /**
     * Holds whatever the constructor or parcel supplied; shouldShowInline only compares it with
     * the thread value.
     */
    public String getEmbeddedIn() {
        return mEmbeddedIn;
    }
}
