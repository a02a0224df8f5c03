/*
 * Plays a tutorial video full screen in landscape, choosing the stream by the device locale. A
 * progress dialog that cannot be cancelled covers buffering until the player reports it is
 * prepared, and then playback starts. When the video ends, the activity finishes.
 */
package com.pelmezo.android.fullcloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mojing.android.R;

import java.util.Locale;

public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_video_player);
        final VideoView video = (VideoView) findViewById(R.id.VideoView);
        if (video != null) {
            // The user cannot dismiss this dialog; onPrepared is the only place it is closed.
            final ProgressDialog mProgress = new ProgressDialog(this);
            mProgress.setTitle("MailTime Tutorial Streaming");
            mProgress.setMessage("Buffering...");
            mProgress.setIndeterminate(false);
            mProgress.setCancelable(false);
            mProgress.show();
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(video);

            // if possible, provide chs cht jpn kor. else provide eng.
            final Uri videoUri;
            // Locale.equals needs an exact match of language and country. zh_CN and zh_TW pick the
            // Chinese videos, but zh_HK falls back to English. Japanese and Korean match on the
            // language alone, so ja_JP and ko_KR get their videos.
            Locale locale = getResources().getConfiguration().locale;
            if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                // ZH-CN
                videoUri = Uri.parse("https://s3.cn-north-1.amazonaws.com.cn/mailtime-video-chs/chs.mp4");
            } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                // ZH-TW
                videoUri = Uri.parse("https://s3-ap-northeast-1.amazonaws.com/mailtime-video-tokyo/cht.mp4");
            } else if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                // JA
                videoUri = Uri.parse("https://s3-ap-northeast-1.amazonaws.com/mailtime-video-tokyo/ja.mp4");
            } else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
                // KO
                videoUri = Uri.parse("https://s3-ap-northeast-1.amazonaws.com/mailtime-video-tokyo/kr.mp4");
            } else {
                // other
                videoUri = Uri.parse("https://s3-us-west-2.amazonaws.com/mailtime-video-oregon/en.mp4");
            }

            video.setMediaController(mediaController);
            video.setVideoURI(videoUri);
            video.requestFocus();
            // Dismissing the dialog here rather than after setVideoURI keeps it up for the whole
            // buffering time.
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mProgress.dismiss();
                    video.start();
                }
            });

        }
        // Finishing on completion returns the user to whichever screen opened the tutorial.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        video.start();
    }
}
