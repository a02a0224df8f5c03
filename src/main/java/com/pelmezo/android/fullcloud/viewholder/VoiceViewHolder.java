/*
 * Binds one voice message into a recycled RecyclerView row and plays it on tap. bind sets the time
 * header from the previous message and styles the bubble, play button and text by whether
 * mMessageId is empty. When the voice file exists locally, bind sizes the bubble from the recorded
 * duration; otherwise it asks VoiceManager to download the file. A tap starts playback and swaps
 * the play button to an animated icon until playback stops, and subclasses can change that icon
 * through getPlayingIcon.
 */
package com.pelmezo.android.fullcloud.viewholder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmezo.android.fullcloud.fragment.ConversationFragment;
import com.pelmezo.android.fullcloud.messaging.MessageHelper;
import com.pelmezo.android.fullcloud.model.Attachment;
import com.pelmezo.android.fullcloud.model.Message;
import com.pelmezo.android.fullcloud.util.Logger;
import com.pelmezo.android.fullcloud.util.VoiceManager;
import com.pelmezo.android.fullcloud.widget.BoundedLinearLayout;
import com.mojing.android.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Non-final, with context, bubbleView and voiceDurationView protected and so visible to
 * subclasses.
 */
public class VoiceViewHolder extends RecyclerView.ViewHolder {
    protected final Context context;

    private final View playButton;
    private final TextView participantUpdateView;
    private final TextView sendTimeView;
    protected final LinearLayout bubbleView;
    protected final TextView voiceDurationView;

    private final ConversationFragment.MessageListener listener;
    /**
     * Not final and null-checked in bind, so a layout without indicator_failed is tolerated.
     */
    private View indicatorFailedView;

    public VoiceViewHolder(final View itemView, final ConversationFragment.MessageListener listener){
        super(itemView);
        context = itemView.getContext();

        participantUpdateView = (TextView) itemView.findViewById(R.id.participant_update_info);
        sendTimeView = (TextView) itemView.findViewById(R.id.send_time);
        bubbleView = (LinearLayout) itemView.findViewById(R.id.chat_bubble);
        playButton = itemView.findViewById(R.id.btn_play_voice);
        voiceDurationView = (TextView) itemView.findViewById(R.id.voice_duration);
        indicatorFailedView = itemView.findViewById(R.id.indicator_failed);

        this.listener = listener;
    }

    public void bind(final Message message, List<Message> messages) {
        // A tap on a failed message asks for deletion; otherwise the first visible file is played,
        // so the message needs at least one visible file, since get(0) throws on an empty list.
        View.OnClickListener onClickChatBubble = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (MessageHelper.hasFailed(message)) {
                        listener.onMessageDelete(message);
                    } else {
                        Attachment voiceAttach = message.getVisibleFiles().get(0);
                        String fileName = voiceAttach.mFileName;
                        if (!TextUtils.isEmpty(fileName)) {
                            try {
                                // If this block throws IOException, the file is treated as not
                                // ready: an error is logged, a toast is shown, and a download of
                                // the attachment is started.
                                String filePath = VoiceManager.resolveVoiceFilePath(fileName);
                                VoiceManager.startPlayback(filePath, new VoiceManager.PlaybackListener() {
                                    @Override
                                    public void onPlaybackStart() {
                                        Logger.logDebug("");
                                        playButton.setBackgroundResource(getPlayingIcon());
                                        ((AnimationDrawable) playButton.getBackground()).start();
                                    }

                                    @Override
                                    public void onPlaybackStop() {
                                        Logger.logDebug("");
                                        playButton.setBackgroundResource(R.drawable.record_play);
                                    }
                                }
                                );
                            } catch (IOException e) {
                                Logger.logErrorToFile("voice file not ready");
                                // This local shadows the context field, so the toast and the
                                // download use the play button's own context.
                                Context context = playButton.getContext();
                                Toast.makeText(context, R.string.voice_file_not_found, Toast.LENGTH_SHORT).show();
                                VoiceManager.downloadVoiceFile(context, voiceAttach);
                            }
                        }
                    }
                }
            }
        };
        bubbleView.setOnClickListener(onClickChatBubble);

        View.OnLongClickListener onChatBubbleLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null && !MessageHelper.hasFailed(message)) {
                    listener.onMessageReply(message);
                }
                // The long press is consumed even when no reply is made, so a long press on a
                // failed message does not also count as a tap that would delete it.
                return true;
            }
        };
        bubbleView.setOnLongClickListener(onChatBubbleLongClick);

        int position = messages.indexOf(message);
        // At position 0, or at -1 when the message is not in messages, previousMessage is null.
        Message previousMessage = position > 0 ? messages.get(position - 1) : null;

        // Sending time
        sendTimeView.setVisibility(MessageHelper.isNewTimeGroup(message, previousMessage) ? View.VISIBLE : View.GONE);
        sendTimeView.setText(MessageHelper.getDateHeader(message, previousMessage));

        // Participant update
        participantUpdateView.setVisibility(View.GONE);

        // Bubble background
        bubbleView.setBackgroundResource(TextUtils.isEmpty(message.mMessageId) ? R.drawable.bubble_pending_sm : R.drawable.bubble_out_sm);
        // An empty mMessageId shows record_sending on the button, the pending bubble and the
        // pending text colour; any other id shows record_play, bubble_out_sm and white text.
        playButton.setBackgroundResource(TextUtils.isEmpty(message.mMessageId) ? R.drawable.record_sending : R.drawable.record_play);

        // Bubble text color
        int textColorId = TextUtils.isEmpty(message.mMessageId) ? R.color.pending_text_color : android.R.color.white;
        voiceDurationView.setTextColor(context.getResources().getColor(textColorId));

        // Bubble width
        //根据语音长度，计算图尺长度
        final float voiceWidthWeightShort = bubbleView.getResources().getFraction(R.fraction.voice_bubble_width_weight_short, 1, 1);
        ((BoundedLinearLayout)bubbleView).setBoundedWidthWeight(voiceWidthWeightShort);

        final Attachment voiceAttach = message.getVisibleFiles().get(0);
        // Cleared first so a recycled row never shows the previous message's duration when no new
        // text is set below.
        voiceDurationView.setText("");
        String fileName = voiceAttach.mFileName;
        if (!TextUtils.isEmpty(fileName)) {
            String filePath = VoiceManager.resolveVoiceFilePath(fileName);
            // While the file is absent, each bind calls downloadVoiceFile again and the duration
            // text stays empty.
            if (new File(filePath).exists()) {
                String duration = VoiceManager.formatDuration(filePath, message.mVisibleBody);
                if (!TextUtils.isEmpty(duration)) {
                    String[] strings = duration.split(":");
                    // duration must be minutes and seconds split by a colon, both numeric: "01:45"
                    // gives 1*60+45 = 105 seconds and widens the bubble, while "00:29" gives 29
                    // and keeps the short width.
                    long seconds = Integer.valueOf(strings[0]) * 60 + Integer.valueOf(strings[1]);
                    //超过30秒，更长
                    if (seconds >= 30) {
                        final float voiceWidthWeightLong = bubbleView.getResources().getFraction(R.fraction.voice_bubble_width_weight_long, 1, 1);
                        ((BoundedLinearLayout)bubbleView).setBoundedWidthWeight(voiceWidthWeightLong);
                    }

                    voiceDurationView.setText(duration);
                } else {
                    // With no duration available, the attachment's size label is shown instead.
                    voiceDurationView.setText(voiceAttach.getSizeLabel());
                }
            } else {
                VoiceManager.downloadVoiceFile(context, voiceAttach);
            }
        }

        if (indicatorFailedView != null) {
            indicatorFailedView.setVisibility(MessageHelper.hasFailed(message) ? View.VISIBLE : View.GONE);
            indicatorFailedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMessageDelete(message);
                    }
                }
            });
        }
    }

    /**
     * Background for the play button during playback; it must be an animation drawable, because
     * onPlaybackStart casts it to AnimationDrawable.
     */
    protected int getPlayingIcon(){
        return R.drawable.playing_icon_white;
    }
}
