/*
 * Drives message sending and formats messages for conversation screens. sendMessage registers a
 * message in a static in-memory pending list, then calls itself again: it uploads unsent
 * attachments one per pass through AttachmentUploadCallback, fetches a reply's original body when
 * it is missing, and finally posts the request. MessageSendSuccessCallback and
 * MessageSendFailureCallback take the message off the list, and hasFailed reads that list together
 * with the failToSend flag. The display helpers group messages by time, choose date headers, and
 * turn HTML bodies into trimmed, clickable text, showing a "view detail" label when a body holds
 * only inline placeholders.
 */
package com.pelmezo.android.fullcloud.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.View;

import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.database.MessageRecord;
import com.pelmezo.android.fullcloud.library.DataStore;
import com.pelmezo.android.fullcloud.library.MailTimeStore;
import com.pelmezo.android.fullcloud.library.Session;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.MailThread;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.model.RecipientList;
import com.pelmezo.android.fullcloud.network.FileUploader;
import com.pelmezo.android.fullcloud.network.retrofit.MailtimeAPIManager;
import com.pelmezo.android.fullcloud.network.retrofit.params.SendMessageParams;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.widget.WeakDrawableSpan;
import com.mojing.android.R;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class MessageHelper {
    public static final String noContentText;
    public static final String voiceMailText;
    public static final String forwardMessageText;
    public static final String attachmentCountFormat;
    static {
        // These strings are resolved once, when the class loads, so Mailtime.getInstance() must
        // already return the running application at that point.
        Context context = Mailtime.getInstance().getApplicationContext();
        noContentText = context.getString(R.string.no_content);
        voiceMailText = context.getString(R.string.voice_mail);
        forwardMessageText = context.getString(R.string.message_preview_forward_message);
        attachmentCountFormat = context.getString(R.string.num_of_attachment_format);
    }

    /**
     * -1 means the counter has not yet been seeded from the database; nextLocalMessageId replaces
     * it on its first call.
     */
    private static long lastLocalMessageId = -1;
    /**
     * Holds messages handed to sendMessage until a success or failure callback removes them,
     * matched with isSameMessage. A send that stops at onQueued or onBodyFetchFailed leaves its
     * message listed, so hasFailed keeps reporting it as not failed.
     */
    private static List<Message> pendingMessages = new ArrayList<>();

    public static final SpannableString viewDetailGreyText;

    public static final SpannableString viewDetailWhiteText;

    static {
        Context context = Mailtime.getInstance().getApplicationContext();

        String viewDetail = context.getString(R.string.view_detail);
        // Set the span to grey
        WeakDrawableSpan spanGrey = new WeakDrawableSpan(context, R.drawable.view_grey);
        // The drawable span covers the first of the two leading spaces, and the second space
        // separates the icon from the text. Bold italic runs from index 2 to the end, so a label
        // of length 11 is styled over 2..13.
        viewDetailGreyText = new SpannableString("  " + viewDetail);
        viewDetailGreyText.setSpan(spanGrey, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        viewDetailGreyText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 2, viewDetail.length() + 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Set the span to white
        WeakDrawableSpan spanWhite = new WeakDrawableSpan(context, R.drawable.view_white);
        // Same layout with the white icon; getDisplayBody uses this one for messages sent by
        // another account.
        viewDetailWhiteText = new SpannableString("  " + viewDetail);
        viewDetailWhiteText.setSpan(spanWhite, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        viewDetailWhiteText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 2, viewDetail.length() + 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * A null previous message always starts a group, and messages on different calendar days are
     * always split. On the same day a gap of 300000 ms or more splits them: 10:00:00 and 10:04:59
     * stay together, while 10:05:00 starts a new group. A negative gap on the same day stays in
     * the group.
     */
    public static boolean isNewTimeGroup(Message currentMessage, Message lastMessage) {
        if (lastMessage == null){
            return true;
        }
        Calendar currentMessageCalender = Calendar.getInstance();
        currentMessageCalender.setTime(new Date(currentMessage.getDateMillis()));

        Calendar lastMessageCalender = Calendar.getInstance();
        lastMessageCalender.setTime(new Date(lastMessage.getDateMillis()));
        if (currentMessageCalender.get(Calendar.YEAR) == lastMessageCalender.get(Calendar.YEAR) &&
                currentMessageCalender.get(Calendar.DAY_OF_YEAR) == lastMessageCalender.get(Calendar.DAY_OF_YEAR)) {
            // Same day: a new group starts after five minutes
            return currentMessage.getDateMillis() - lastMessage.getDateMillis() >= 300000L;
        }
        return true;
    }

    /**
     * The year is included when there is no previous message or the previous one falls in another
     * calendar year; otherwise the shorter format is used for the same instant.
     */
    public static String getDateHeader(Message currentMessage, Message lastMessage){
        boolean isDifferentYear = true;
        Calendar currentMessageCalender = Calendar.getInstance();
        currentMessageCalender.setTime(new Date(currentMessage.getDateMillis()));

        if (lastMessage != null) {
            Calendar lastMessageCalender = Calendar.getInstance();
            lastMessageCalender.setTime(new Date(lastMessage.getDateMillis()));
            isDifferentYear = currentMessageCalender.get(Calendar.YEAR) != lastMessageCalender.get(Calendar.YEAR);
        }
        if (isDifferentYear) {
            return Util.getDateStringWithYearForMessageBundle(currentMessageCalender.getTime());
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(currentMessage.getDateMillis());
            return Util.getDateStringForMessageBundle(cal.getTime());
        }
    }

    /**
     * A null content type is logged and counts as not an image. Any type starting with "image/",
     * such as "image/png", counts as one.
     */
    public static boolean isImageAttachment(Attachment file) {
        String contentType = file.getContentType();
        if (contentType == null)
        {
            Logger.logErrorToFile("contentType: " + "null");
        }
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isInlineImage(Attachment file) {
        return isImageAttachment(file);
    }

    /**
     * Traced: a null or empty body returns false, because the second assignment requires non-empty
     * text. The result is true only when the text disappears once the "[Inline Reply]" and
     * "[image: Inline image N]" placeholders are removed and there are no visible files. For
     * example, "[Inline Reply][image: Inline image 2]" with no files gives true.
     */
    private static boolean isBodyEmpty(Message message) {
        String bodyContent = message.mVisibleBody;
        boolean isReallyEmpty = TextUtils.isEmpty(bodyContent);
        String strippedBody = isReallyEmpty ? "" : bodyContent.replaceAll("\\[Inline Reply\\]", "").replaceAll("\\[image: Inline image \\d+\\]", "");
        // The body has text, but only inline placeholders
        isReallyEmpty = !isReallyEmpty && TextUtils.isEmpty(strippedBody);
        boolean noFiles = message.getVisibleFiles().isEmpty();
        return isReallyEmpty && noFiles;
    }

    @NonNull
    public static CharSequence getDisplayBody(Message message) {
        CharSequence result;
        // Placeholder-only bodies show the view-detail label. A null or empty body falls to the
        // next branch and yields null.
        if (isBodyEmpty(message)){
            if (!message.isSentByOtherAccount()){
                result = viewDetailGreyText;
            } else{
                result = viewDetailWhiteText;
            }
        } else if (TextUtils.isEmpty(message.mVisibleBody)) {
            result = null;
        } else {
            String originalBody = message.mVisibleBody;
            // Newlines become <br/> before HTML parsing, because the parser otherwise drops plain
            // line breaks. The EML test below checks the raw string, not the parsed text.
            String newBody = originalBody.replace("\n", "<br/>");
            Spanned spanned = Html.fromHtml(newBody);
            boolean isEML = originalBody.startsWith("<body><div>") && originalBody.endsWith("</div></body>");
            int startTrimIndex = 0;
            int endTrimIndex;
            // These two loops find the first and last characters that are not '\n'. A text made
            // only of newlines returns an empty string. For example, "\n\nHi\n" gives start 2 and
            // end 2, keeping "Hi".
            for (; startTrimIndex < spanned.length(); startTrimIndex++) {
                if ('\n' != spanned.charAt(startTrimIndex)) {
                    break;
                }
            }
            if (startTrimIndex >= spanned.length()) {
                return "";
            }
            for (endTrimIndex = spanned.length() - 1; endTrimIndex >= 0; endTrimIndex--) {
                if ('\n' != spanned.charAt(endTrimIndex)) {
                    break;
                }
            }
            if (endTrimIndex < 0) {
                return "";
            }
            // Link spans from HTML anchors are collected from spanned before Linkify runs, because
            // Linkify.addLinks with a nonzero mask removes existing URLSpans from the text it is
            // given. Each anchor then returns as a ClickableSpan over its original range that
            // opens the URL with ACTION_VIEW, while Linkify marks bare web addresses.
            URLSpan[] urlSpans = spanned.getSpans(0, spanned.length(), URLSpan.class);
            SpannableString spannedString = new SpannableString(spanned);
            Linkify.addLinks(spannedString, Linkify.WEB_URLS);
            for (final URLSpan span : urlSpans) {
                int end = spanned.getSpanEnd(span);
                int start = spanned.getSpanStart(span);
                spannedString.removeSpan(span);
                spannedString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                        view.getContext().startActivity(intent);
                    }
                }, start, end, 0);
            }
            // subSequence keeps the spans, shifted by the trim. With a start trim of 2, a link at
            // 5..9 moves to 3..7.
            CharSequence subText = spannedString.subSequence(startTrimIndex, endTrimIndex + 1);
            // For EML bodies, lines holding only spaces between two newlines first collapse to one
            // newline. Then any run of three or more newlines, possibly with whitespace between
            // them, becomes exactly two.
            if (isEML) {
                CharSequence firstTimeReplace = replaceBlankLines(subText, "\\n( )*\\n", "\n");
                result = replaceBlankLines(firstTimeReplace, "\\n((\\s)*\\n){2,}", "\n\n");
            } else {
                result = subText;
            }
        }
        return result;
    }

    /**
     * Splits the text on the regex, finds each block after the previous one to recover the
     * separator range, and replaces those ranges from last to first so the earlier indices stay
     * valid. Working on a SpannableStringBuilder keeps the spans. For example, "a\n \nb" with
     * "\\n( )*\\n" gives blocks "a" and "b" and range 1..4, producing "a\nb". With one block the
     * input is returned unchanged.
     */
    private static CharSequence replaceBlankLines(CharSequence text, String regex, String replacement) {
        SpannableStringBuilder resultText = new SpannableStringBuilder(text);
        String originalText = text.toString();
        String[] blocks = TextUtils.split(originalText, regex);
        if (blocks.length <= 1){
            return text;
        }

        List<Pair<Integer, Integer>> indexList = new ArrayList<>();;
        int start = blocks[0].length();
        for (int i = 1; i < blocks.length; ++i){
            if (-1 == originalText.substring(start).indexOf(blocks[i])){
                break;
            }
            int end = originalText.substring(start).indexOf(blocks[i]) + start;
            indexList.add(new Pair<>(start, end));
            start = end + blocks[i].length();
        }

        for (int i = indexList.size() - 1; i >= 0; --i){
            resultText.replace(indexList.get(i).first, indexList.get(i).second, replacement);
        }
        return resultText;
    }

    @NonNull
    public static String getSnippetText(MailThread mailThread){
        Message lastMessage = mailThread.getLastMessage();

        if (isBodyEmpty(lastMessage)) {
            return MessageHelper.noContentText;
        } else {
            return mailThread.mSnippet;
        }
    }

    /**
     * Argument order matters: whenever a has a server id, only server ids are compared. So a with
     * id "x" never matches a b with an empty id, even if their local ids are equal.
     */
    public static boolean isSameMessage(Message a, Message b) {
        if (!TextUtils.isEmpty(a.mMessageId)) {
            return TextUtils.equals(a.mMessageId, b.mMessageId);
        } else {
            return a.mLocalMessageId == b.mLocalMessageId;
        }
    }

    /**
     * Sent with the request as a flag: the message has visible files but no snippet text.
     */
    public static boolean isSnippetMissing(Message message) {
        return TextUtils.isEmpty(message.mSnippet) && !message.getVisibleFiles().isEmpty();
    }

    /**
     * Synchronized so concurrent callers get distinct values. The first call seeds the counter
     * with the largest localMessageId in Realm, or 0 when none exists, and each call then
     * increments it: a maximum of 41 yields 42, then 43.
     */
    public synchronized static long nextLocalMessageId() {
        if (-1 == lastLocalMessageId) {
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<MessageRecord> query = realm.where(MessageRecord.class);
            Number number = query.max("localMessageId");
            if (number != null) {
                lastLocalMessageId = number.longValue();
            } else {
                lastLocalMessageId = 0;
            }
        }
        return ++lastLocalMessageId;
    }

    /**
     * Only the first matching entry is removed.
     */
    public static void removePending(Message message) {
        Message toRemove = null;
        for (Message pendingMessage : pendingMessages) {
            if (isSameMessage(pendingMessage, message)) {
                toRemove = pendingMessage;
                break;
            }
        }
        if (toRemove != null) {
            pendingMessages.remove(toRemove);
        }
    }

    /**
     * <h1>Send message</h1>
     * This method is responsible to send a message to the server
     *
     * 1. Register the message as pending if it is not yet
     * 2. Retrieve the body text of the original message if needed
     * 3. Check if any attachment needs to be uploaded, if found, upload the first one and send again afterwards
     * 4. Send the message, upload attachments and send message will have their own call backs
     *
     * @param message message needs to be sent
     * @param thread original thread
     * @param callback callback
     */
    public static void sendMessage(final Message message, final MailThread thread,
                                   final MessageHelper.MessageSendCallback callback) {
        final String accountId = Session.getInstance().getCurrentUser().mAccount.mAccountId;
        // When sendMessage is re-entered after an upload or a body fetch, the message is already
        // pending, so it stays listed once.
        final Message pendingMessage = getPendingMessage(message);
        final Message originalMessage;
        if (pendingMessage == null) {
            // Not pending before, default behavior
            pendingMessages.add(message);
        }

        // If is a reply, find original message
        Message tempOriginalMessage = null;
        // The search for the original starts at the first thread message and switches to any
        // message dated after the current pick but strictly before the outgoing date. Dates 100,
        // 300, 200 with an outgoing date of 250 pick 200. If the first message is itself newer, it
        // stays the pick.
        if (thread != null && thread.mMessages != null && !thread.mMessages.isEmpty()) {
            long timestamp = message.mDate;
            tempOriginalMessage = thread.mMessages.get(0);
            for (int i = 0; i < thread.mMessages.size(); i++) {
                Message m = thread.mMessages.get(i);
                if (m.mDate < timestamp && m.mDate > tempOriginalMessage.mDate) {
                    tempOriginalMessage = m;
                }
            }
        }
        originalMessage = tempOriginalMessage;

        // The message is sent only when there is no original or the original's body is known. Each
        // pass uploads just the first unsent file and returns, so files go up one at a time before
        // the single send request. A missing file reaches the caller as an IllegalStateException.
        if (originalMessage == null || originalMessage.mBody != null) {
            for (Attachment file : message.mFiles) {
                if (!file.mUploaded) {
                    try {
                        new FileUploader(file.mUri, new AttachmentUploadCallback(message, thread, callback));
                    } catch (FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
            RecipientList recipientList = message.mContactList;
            // The request runs on the IO scheduler, and its result is delivered on the main thread
            // to the success or failure callback. Both callbacks remove the message from the
            // pending list.
            MailtimeAPIManager.getInstance()
                    .service.sendMessage(Util.getBasicAuthToken(accountId),
                            new SendMessageParams(thread, message.mLocalMessageId, message.mSubject,
                                    message.mBody, message.mSnippet, recipientList.mToList,
                                    recipientList.mCcList, recipientList.mBccList, message.mFiles, isSnippetMissing(message)))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MessageSendSuccessCallback(message, thread, callback), new MessageSendFailureCallback(message, thread, callback), new Action0() {
                @Override
                public void call() {
                    // Nothing to do on completion
                }
            });
        }
        // Body to be fetched before sending the message
        else if (TextUtils.isEmpty(originalMessage.mMessageId)) {
            // An original with no server id cannot be fetched, so nothing is sent and the message
            // stays pending.
            if (callback != null) {
                callback.onQueued();
            }
        } else {
            // The fetched body is stored on the original and spliced into the outgoing body in
            // place of the last "null" text, but only when that text sits after index 0: "Hi null"
            // becomes "Hi " plus the body. The resend then takes the send branch because the
            // original's body is no longer null.
            MailTimeStore.getInstance().fetchMessageBody(accountId, originalMessage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Message>() {
                        @Override
                        public void call(Message updatedOriginalMessage) {
                            Logger.logDebug("body = " + updatedOriginalMessage.mBody);
                            originalMessage.mBody = updatedOriginalMessage.mBody;
                            String messageBody = message.mBody;
                            int startIndex = messageBody.lastIndexOf("null");
                            if (startIndex > 0) {
                                String firstPart = messageBody.substring(0, startIndex);
                                String secondPart = messageBody.substring(startIndex + 4);
                                message.mBody = firstPart + originalMessage.mBody + secondPart;
                            }
                            sendMessage(message, thread, callback);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            t.printStackTrace();
                            // On 404 the empty body is also saved through DataStore, so later
                            // replies to that original skip the fetch. The "null" text is then
                            // spliced out and the message is resent. Any other error reports
                            // onBodyFetchFailed and leaves the message pending.
                            if (t instanceof retrofit2.HttpException
                                    && 404 == ((retrofit2.HttpException) t).code()) {
                                // Found a 404 error regarding original message could not be found
                                // In this case, set the original message to empty
                                originalMessage.mBody = "";
                                DataStore.getInstance().updateMessageAsync(originalMessage);
                                String messageBody = message.mBody;
                                int startIndex = messageBody.lastIndexOf("null");
                                if (startIndex > 0) {
                                    String firstPart = messageBody.substring(0, startIndex);
                                    String secondPart = messageBody.substring(startIndex + 4);
                                    message.mBody = firstPart + originalMessage.mBody + secondPart;
                                }
                                sendMessage(message, thread, callback);
                            } else {
                                if (callback != null) {
                                    callback.onBodyFetchFailed();
                                }
                            }
                        }
                    });
        }
    }


    /**
     * && binds tighter than ||. A message counts as failed when failToSend is set, or when it has
     * no server id and is not in the pending list.
     */
    public static boolean hasFailed(Message message) {
        return message.failToSend ||
                TextUtils.isEmpty(message.mMessageId) && null == getPendingMessage(message);
    }

    /**
     * The pending entry is passed first, so its server id decides the match.
     */
    private static Message getPendingMessage(Message message) {
        Message pendingMessage = null;
        for (Message pending : pendingMessages) {
            if (MessageHelper.isSameMessage(pending, message)) {
                pendingMessage = pending;
                break;
            }
        }
        return pendingMessage;
    }

    /**
     * onSent fires once the server accepts the message, before local storage finishes. onSendError
     * follows a failed request, onBodyFetchFailed follows a non-404 fetch error, and
     * onUploadFailed follows an upload error.
     */
    public interface MessageSendCallback {
        void onSent(Message message);

        void onSendError(Throwable t);

        void onBodyFetchFailed();

        void onUploadFailed();

        /**
         * The original message has no message id, so its body cannot be fetched.
         */
        void onQueued();
    }
}
