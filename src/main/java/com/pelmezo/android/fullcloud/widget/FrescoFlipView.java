/*
 * Builds an avatar as a two-child ViewFlipper. Child 0 stacks a placeholder image, a centred white
 * initials label and a circular Fresco photo; child 1 holds the selected mark. flip chooses the
 * child with a 150 ms cross-fade, and setFrontText and setFrontImage set the front's fallback.
 * setImageUri loads the photo through a controller whose AvatarControllerListener hides the
 * initials once the photo arrives, or restores them if the load fails. The listener reaches into
 * the view's private frontText and draweeView, so the view and its listener share that state.
 */
package com.pelmezo.android.fullcloud.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pelmezo.android.fullcloud.library.Util;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.ui.ImageViewWithText;
import com.mojing.android.R;

/**
 * A round avatar with two sides: the front shows the contact (initials over a placeholder, covered
 * by the photo once it loads into draweeView); the back shows the "selected" mark. flip(true)
 * turns to the back.
 */
public class FrescoFlipView extends ViewFlipper {
    public final SimpleDraweeView draweeView;
    private final ImageView frontImage;
    private final TextView frontText;
    /**
     * Shared by every switch: the fade-in is for the child that appears and the fade-out for the
     * one that leaves. setMainAnimationDuration changes both.
     */
    private final Animation inAnimation = new AlphaAnimation(0f, 1f);
    private final Animation outAnimation = new AlphaAnimation(1f, 0f);

    public FrescoFlipView(Context context) {
        this(context, null);
    }

    public FrescoFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout front = new FrameLayout(context);
        frontImage = new ImageView(context);
        frontImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The -1 sizes are MATCH_PARENT, so all three front layers fill the frame. Each later
        // layer is drawn above the earlier ones, so the photo covers the initials, which cover the
        // placeholder.
        front.addView(frontImage, new FrameLayout.LayoutParams(-1, -1));
        frontText = new TextView(context);
        frontText.setGravity(Gravity.CENTER);
        frontText.setTextColor(Color.WHITE);
        frontText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        front.addView(frontText, new FrameLayout.LayoutParams(-1, -1));
        draweeView = new SimpleDraweeView(context);
        draweeView.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        front.addView(draweeView, new FrameLayout.LayoutParams(-1, -1));
        addView(front, new LayoutParams(-1, -1));

        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.avatar_selected);
        back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Added second, so it is child 1, the index flip(true) shows.
        addView(back, new LayoutParams(-1, -1));

        setMainAnimationDuration(150);
        setInAnimation(inAnimation);
        setOutAnimation(outAnimation);
    }

    public void setMainAnimationDuration(int duration) {
        inAnimation.setDuration(duration);
        outAnimation.setDuration(duration);
    }

    /** Shows the back ("selected") side when true, the avatar otherwise. */
    public void flip(boolean showBack) {
        int child = showBack ? 1 : 0;
        // setDisplayedChild is called only on a change, so a repeated flip to the same side
        // doesn't replay the fade.
        if (getDisplayedChild() != child) {
            setDisplayedChild(child);
        }
    }

    public void setFrontText(String text) {
        // Clearing the controller drops any loaded photo, which would otherwise stay drawn above
        // the new initials.
        draweeView.setController(null);
        frontText.setText(text);
        frontText.setVisibility(View.VISIBLE);
    }

    public void setFrontImage(int resId) {
        frontImage.setImageResource(resId);
    }

    /** Loads the photo over the front; the initials stay until it shows. */
    public void setImageUri(String uri) {
        // Passing the old controller lets Fresco reuse it. The listener gets no contact, so a
        // failed load only clears the photo and shows the current initials.
        draweeView.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setControllerListener(new AvatarControllerListener(this, null))
                .setUri(Uri.parse(uri))
                .build());
    }

    /**
     * Hides the initials once the photo is set; on failure drops the photo and shows the
     * contact's initials over its placeholder (when a contact is given).
     */
    public static class AvatarControllerListener extends BaseControllerListener<ImageInfo> {
        private final FrescoFlipView view;
        private final Contact contact;

        public AvatarControllerListener(FrescoFlipView view, Contact contact) {
            this.view = view;
            this.contact = contact;
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            // A null ImageInfo leaves the initials visible.
            if (imageInfo != null) {
                view.frontText.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            // Clearing the controller removes the failed photo layer. Without a contact, the text
            // and placeholder already set stay as they are.
            view.draweeView.setController(null);
            view.frontText.setVisibility(View.VISIBLE);
            if (contact != null) {
                view.frontText.setText(contact.getInitials());
                // The placeholder resource is picked from the contact's email through
                // Util.getAvatarId.
                view.setFrontImage(ImageViewWithText.getAvatarResource(Util.getAvatarId(contact.mEmail)));
            }
        }
    }
}
