/*
 * Maps attachments to local storage paths and to display resources. Paths are built under the
 * external storage root, and a file's extension comes from the text after its last dot. A MIME
 * content type selects an icon and a background color. Both lookups first test the top-level type
 * (image, video or audio), then match the whole string against fixed lists of PDF,
 * word-processing, presentation and spreadsheet types, and fall back to an "other" resource. The
 * icon lookup also takes a download state and returns the gray variant whenever that state is not
 * EXISTS.
 */
package com.pelmezo.android.fullcloud.util;

import android.os.Environment;
import android.support.annotation.ColorRes;
import android.text.TextUtils;

import com.mojing.android.R;

public final class AttachmentUtils {

    /**
     * Download state of an attachment. fileIconRes only checks for EXISTS, so NOT_FOUND and
     * DOWNLOADING both give gray icons.
     */
    public enum AttachmentState {EXISTS, NOT_FOUND, DOWNLOADING}

    /**
     * Builds the full path of a named attachment. For example, root /storage/x and name a.pdf give
     * /storage/x/MoJing/Attachments/a.pdf; the name is used as given.
     */
    public static String attachmentPath(String filename) {
        return String.format("%s/%s/%s",
                Environment.getExternalStorageDirectory().getAbsoluteFile(),
                "MoJing/Attachments",
                filename);
    }

    /**
     * Directory form of the same location, ending in a slash so a file name can be appended
     * directly.
     */
    public static String attachmentDirectory() {
        return String.format("/%s/%s/",
                Environment.getExternalStorageDirectory().getAbsoluteFile(),
                "MoJing/Attachments");
    }

    /**
     * Returns the lowercased text after the last dot. Report.Final.PDF gives pdf, a name ending in
     * a dot gives an empty string, and a name with no dot gives null.
     */
    public static String fileExtension(String filename) {
        if (filename.lastIndexOf(".") == -1) {
            return null;
        } else {
            return filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
        }
    }

    /**
     * Picks a drawable for a content type and download state. Each category has a colored icon for
     * EXISTS and a gray one for NOT_FOUND or DOWNLOADING.
     */
    public static int fileIconRes(String contentType, AttachmentState attachmentExists) {
        // An empty or null content type cannot be classified, so it gets the generic icon.
        if (TextUtils.isEmpty(contentType)) {
            if (attachmentExists.equals(AttachmentState.EXISTS)) {
                return R.drawable.others;
            } else {
                return R.drawable.others_gray;
            }
        }

        // Only the part before the first slash decides the media branches; for image/png, types[0]
        // is image. A type with no slash yields a one-element array holding the whole string.
        String[] types = contentType.split("/");


        // Any image subtype matches here, so image/png and image/jpeg share one icon.
        if (TextUtils.equals(types[0], "image")) {
            if (attachmentExists.equals(AttachmentState.EXISTS)) {
                return R.drawable.image;
            } else {
                return R.drawable.image_gray;
            }
        } else if (TextUtils.equals(types[0], "video")) {
            if (attachmentExists.equals(AttachmentState.EXISTS)) {
                return R.drawable.video;
            } else {
                return R.drawable.video_gray;
            }
        } else if (TextUtils.equals(types[0], "audio")) {
            if (attachmentExists.equals(AttachmentState.EXISTS)) {
                return R.drawable.music_sound;
            } else {
                return R.drawable.music_sound_gray;
            }

        } else {
            // Other types are matched on the whole string with case-sensitive equality, so a
            // spelling such as application/PDF falls through to default.
            switch (contentType) {
                case "application/pdf":
                    if (attachmentExists.equals(AttachmentState.EXISTS)) {
                        return R.drawable.pdf;
                    } else {
                        return R.drawable.pdf_gray;
                    }
                // Word-processing formats, including Pages, share the word icon.
                case "application/x-iwork-pages-sffpages":// .pages
                case "application/msword":// .doc
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": // .docx
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.template": //.dotx
                case "application/vnd.ms-word.document.macroenabled.12": //.docm
                case "application/vnd.ms-word.template.macroenabled.12": //.dotm
                    if (attachmentExists.equals(AttachmentState.EXISTS)) {
                        return R.drawable.word;
                    } else {
                        return R.drawable.word_gray;
                    }
                // Presentation formats, including Keynote, share the presentation icon.
                case "application/x-iwork-keynote-sffkey":// .key
                case "application/vnd.ms-powerpoint.slideshow.macroEnabled.12": //.ppsm
                case "application/vnd.ms-powerpoint.template.macroEnabled.12": // .potm
                case "application/vnd.ms-powerpoint.presentation.macroEnabled.12": // .pptm
                case "application/vnd.ms-powerpoint.addin.macroEnabled.12": // .ppam
                case "application/vnd.openxmlformats-officedocument.presentationml.slideshow":// .ppsx
                case "application/vnd.openxmlformats-officedocument.presentationml.template": //.potx
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation": //.pptx
                case "application/vnd.ms-powerpoint": // .ppt
                    if (attachmentExists.equals(AttachmentState.EXISTS)) {
                        return R.drawable.ppt;
                    } else {
                        return R.drawable.ppt_gray;
                    }
                // Spreadsheet formats, including Numbers, share the spreadsheet icon.
                case "application/x-iwork-numbers-sffnumbers":// .numbers
                case "application/vnd.ms-excel.sheet.binary.macroEnabled.12": // .xlsb
                case "application/vnd.ms-excel.template.macroenabled.12": // .xltm
                case "application/vnd.ms-excel.sheet.macroenabled.12": // .xlsm
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.template": // .xltx
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": // .xlsx
                case "application/vnd.ms-excel":// .xls
                    if (attachmentExists.equals(AttachmentState.EXISTS)) {
                        return R.drawable.excel;
                    } else {
                        return R.drawable.excel_gray;
                    }
                // Unlisted types such as text/plain or application/zip get the generic icon.
                default:
                    if (attachmentExists.equals(AttachmentState.EXISTS)) {
                        return R.drawable.others;
                    } else {
                        return R.drawable.others_gray;
                    }
            }

        }
    }


    /**
     * Background color for a content type, using the same classification as fileIconRes but
     * without a download state. When adding a type, change both lists so the icon and the color
     * agree.
     */
    @ColorRes
    public static int fileColorRes(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return R.color.bg_attachment_type_other;
        }

        String types[] = contentType.split("/");

        if (TextUtils.equals(types[0], "image")) {
            return R.color.bg_attachment_type_image;
        } else if (TextUtils.equals(types[0], "video")) {
            return R.color.bg_attachment_type_video;
        } else if (TextUtils.equals(types[0], "audio")) {
            return R.color.bg_attachment_type_sound;
        } else {
            // Full-string match for document types; these case lists mirror those in fileIconRes
            // one for one.
            switch (contentType) {
                case "application/pdf":
                    return R.color.bg_attachment_type_pdf;
                case "application/x-iwork-pages-sffpages":// .pages
                case "application/msword":// .doc
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": // .docx
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.template": //.dotx
                case "application/vnd.ms-word.document.macroenabled.12": //.docm
                case "application/vnd.ms-word.template.macroenabled.12": //.dotm
                    return R.color.bg_attachment_type_word;
                case "application/x-iwork-keynote-sffkey":// .key
                case "application/vnd.ms-powerpoint.slideshow.macroEnabled.12": //.ppsm
                case "application/vnd.ms-powerpoint.template.macroEnabled.12": // .potm
                case "application/vnd.ms-powerpoint.presentation.macroEnabled.12": // .pptm
                case "application/vnd.ms-powerpoint.addin.macroEnabled.12": // .ppam
                case "application/vnd.openxmlformats-officedocument.presentationml.slideshow":// .ppsx
                case "application/vnd.openxmlformats-officedocument.presentationml.template": //.potx
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation": //.pptx
                case "application/vnd.ms-powerpoint": // .ppt
                    return R.color.bg_attachment_type_ppt;
                case "application/x-iwork-numbers-sffnumbers":// .numbers
                case "application/vnd.ms-excel.sheet.binary.macroEnabled.12": // .xlsb
                case "application/vnd.ms-excel.template.macroenabled.12": // .xltm
                case "application/vnd.ms-excel.sheet.macroenabled.12": // .xlsm
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.template": // .xltx
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": // .xlsx
                case "application/vnd.ms-excel":// .xls
                    return R.color.bg_attachment_type_excel;
                default:
                    return R.color.bg_attachment_type_other;
            }

        }

    }

}
