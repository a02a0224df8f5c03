/*
 * Checks that VideoPlayerActivity, under a Japanese language and region, loads the video whose URI
 * ends in "/ja.mp4" and finishes itself when playback completes.
 */
package com.pelmezo.android.fullcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.mojing.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ConvVideoPlayerTest {

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseUsersGetTheJapaneseVideoAndTheScreenClosesAtTheEnd() {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.VideoView));
        assertTrue(video.getVideoURIString(), video.getVideoURIString().endsWith("/ja.mp4"));
        // The activity's own completion listener is called directly with null to stand for the end
        // of playback; the activity must then be finishing.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
