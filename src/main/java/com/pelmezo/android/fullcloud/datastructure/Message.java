/*
 * Represents a full mail message: ShortMessage's header data plus the raw body, a visible body,
 * the account id and an importance flag. The Parcel constructor and writeToParcel handle the
 * superclass part first and then these four fields, in the same order. embedCidImages rewrites
 * inline cid image references in the body so that they point at the matching attachments.
 */
package com.pelmezo.android.fullcloud.datastructure;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.Mailtime;

import java.io.File;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Message extends ShortMessage implements Parcelable {

	public static final Creator<Message> CREATOR = new Creator<Message>() {

		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}

	};

	private String mBody;
	private String mVisibleBody;
	private String accountId;
	private boolean important;

	public Message(long localMessageId, String messageId, String accountId, String threadId,
				   List<Tag> tags, List<Participant> from,
				   List<Participant> toReceipients,
				   List<Participant> ccRecipients,
				   List<Participant> bccRecipients,
				   long date, String subject,
				   List<MailFile> files,
				   String snippet,
				   String mailBody, String visibleMailBody, boolean unread, boolean important) {
		super(localMessageId, messageId, threadId, tags,  from, toReceipients, ccRecipients, bccRecipients,
				date, subject, files, snippet, unread
		);
		mBody = mailBody;
		mVisibleBody = visibleMailBody;
		this.accountId = accountId;
		this.important = important;
	}


	public Message(Parcel source) {
		super(source);
		mBody = source.readString();
		mVisibleBody = source.readString();
		accountId = source.readString();
		// Importance travels as an int, 1 for true; any other value reads back as false.
		important = source.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeString(mBody);
		dest.writeString(mVisibleBody);
		dest.writeString(accountId);
		dest.writeInt(important?1:0);
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String mBody) {
		this.mBody = mBody;
	}

	public String getVisibleBody() {
		return mVisibleBody;
	}

	/**
	 * Parses the body as HTML with Jsoup and makes sure a package-named directory exists on
	 * external storage. For each img whose src starts with cid:, it replaces the src with the
	 * matching file's id followed by its name when getFileById finds one. A null or empty body is
	 * returned unchanged.
	 */
	public static String embedCidImages(Message aMessage)
	{
		String origBody = aMessage.getBody();

		if (!TextUtils.isEmpty(origBody)) {
			String context = origBody;

			Document htmlDoc = Jsoup.parse(context);
			File externalStorageDirectory = new File(Environment.getExternalStorageDirectory() + "/" + Mailtime.getInstance().getPackageName());
			if (!externalStorageDirectory.exists()) {
				externalStorageDirectory.mkdir();
			}

			// point "cid:" image sources to the matching attachment
			Elements allImages = htmlDoc.select("img");
			for (Element image : allImages)
			{
				String imageSrc = image.attr("src");
				if ( imageSrc.startsWith("cid:"))
				{
					// Only the text between the first and second colon is used as the id, so
					// cid:part1:x looks up part1, while a bare cid: splits into a single element
					// and is skipped.
					String[] split = imageSrc.split(":");
					if ( split.length > 1 ) {
						MailFile fileById = aMessage.getFileById(split[1]);
						if ( fileById != null ) {
							image.attr("src", fileById.getMailFileId()+fileById.getFileName());
						}
					}
				}
			}
			// Jsoup serialises the whole normalised document, so a body fragment comes back
			// wrapped in html, head and body elements.
			return htmlDoc.html();
		}

		return origBody;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("id: ");
		builder.append(this.getMessageId());
		builder.append(", threadId: ");
		builder.append(this.getThreadId());
		builder.append(", subject: ");
		builder.append(this.getSubject());
		builder.append(", mVisibleBody: ");
		builder.append(mVisibleBody);
		builder.append(", from: ");
		builder.append(this.getFirstParticipant());
		return builder.toString();
	}

	public String getAccountId() { return accountId; }
}
