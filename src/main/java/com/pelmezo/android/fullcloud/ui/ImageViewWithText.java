/*
 * Shows an avatar image with a text overlay of initials, switching between a bundled placeholder
 * drawable, the initials and a remote image loaded through Fresco. Every constructor runs
 * initViews, which inflates the layout and finds the two child views that the other methods use.
 * bindAvatar picks a placeholder by index and fills in the initials. When the contact has an
 * avatar URL, it starts a Fresco load whose listener hides the initials on success and restores
 * the placeholder and initials on failure. showAvatarWithText does the same with a URL, drawable
 * and text supplied by the caller.
 */
package com.pelmezo.android.fullcloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelmezo.android.fullcloud.model.Contact;
import com.pelmezo.android.fullcloud.util.ContactSyncManager;
import com.pelmezo.android.fullcloud.library.Util;
import com.mojing.android.R;

public class ImageViewWithText extends RelativeLayout {

    private SimpleDraweeView avatar;
    private TextView initials;

    public ImageViewWithText(Context context) {
        super(context);
        initViews();
    }

    public ImageViewWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ImageViewWithText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void bindParticipant(Contact participant, boolean useDefaultAvatar) {
        // The sync state is looked up from the contact's email and decides which avatar URL the
        // contact reports.
        bindAvatar(participant, ContactSyncManager.isSynced(participant.mEmail), useDefaultAvatar);
    }

    /**
     * Builds up to two letters, the first letter of each space-separated word in order, skipping
     * leading non-letters and words with no letter; "  jean-luc picard" gives "JP". With no name
     * the email's first character is used even if it is not a letter; with neither, the result is
     * "".
     */
    public static String initialsOf(String name, @NonNull String email) {
        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(email)) {
                return "";
            }
            return String.valueOf(email.charAt(0)).toUpperCase();
        }
        String[] splitted = name.split(" +");
        StringBuilder s = new StringBuilder();
        int len = 0;
        for (String ss : splitted) {
            for (int i = 0; i < ss.length(); i++) {
                if (Character.isLetter(ss.charAt(i))) {
                    s.append(ss.charAt(i));
                    len++;
                    break;
                }
            }
            // Stops once two letters are collected, so "Ana Maria Lopez" gives "AM".
            if (len >= 2) {
                break;
            }
        }
        return s.toString().toUpperCase();
    }

    public final void bindAvatar(Contact participant, boolean isSyncedFriend, boolean useDefaultAvatar) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = false;

        // With useDefaultAvatar the placeholder index is fixed at 7; otherwise Util.getAvatarId
        // picks it from the email.
        int avatarIndex = useDefaultAvatar ? 7 : Util.getAvatarId(participant.mEmail);

        // The placeholder is set first so something shows while any remote image is fetched.
        this.avatar.setImageResource(getAvatarResource(avatarIndex));
        String initialsText = initialsOf(participant.getDisplayName(), participant.mEmail);

        // If there is a name, show the initials
        if (TextUtils.isEmpty(initialsText)) {
            this.initials.setText("");
            this.initials.setVisibility(View.GONE);
        } else {
            this.initials.setText(initialsText);
            this.initials.setVisibility(View.VISIBLE);
        }

        if (participant.hasAvatar(isSyncedFriend)) {
            // An avatar flag with an empty URL is treated like no avatar: the placeholder stays
            // and the initials are forced visible.
            if (TextUtils.isEmpty(participant.getAvatarUrl(isSyncedFriend))) {
                // Without initials, fall back to the first letter of the email
                if (TextUtils.isEmpty(this.initials.getText())) {
                    this.initials.setText(String.valueOf(participant.mEmail.charAt(0)).toUpperCase());
                }
                this.initials.setVisibility(View.VISIBLE);
                int defresource = useDefaultAvatar ? 7 : Util.getAvatarId(participant.mEmail);
                this.avatar.setImageResource(getAvatarResource(defresource));
            } else {
                // A non-null final image hides the initials so they do not cover the photo; a
                // failure shows them again and restores the placeholder.
                BaseControllerListener controllerListener = new BaseControllerListener() {
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                        if (imageInfo != null) {
                            initials.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        initials.setVisibility(View.VISIBLE);
                        int defresource = useDefaultAvatar ? 7 : Util.getAvatarId(participant.mEmail);
                        avatar.setImageResource(getAvatarResource(defresource));
                    }
                };

                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                // Passing the current controller lets Fresco reuse it for this view instead of
                // building a fresh one on each bind.
                builder.setOldController(this.avatar.getController());
                builder.setControllerListener(controllerListener);
                PipelineDraweeController controller = (PipelineDraweeController) builder
                        .setUri(Uri.parse(participant.getAvatarUrl(isSyncedFriend))).build();
                this.avatar.setController(controller);
            }
        } else {
            // Without initials, fall back to the first letter of the email
            if (TextUtils.isEmpty(this.initials.getText())) {
                this.initials.setText(String.valueOf(participant.mEmail.charAt(0)).toUpperCase());
            }
            this.initials.setVisibility(View.VISIBLE);
            int defresource = useDefaultAvatar ? 7 : Util.getAvatarId(participant.mEmail);
            this.avatar.setImageResource(getAvatarResource(defresource));
        }
    }

    public final void showAvatarWithText(String imageUrl, @DrawableRes int id, @NonNull String text) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = false;

        // Temporarily set the image to a default bitmap as fetching might take a bit of time
        this.initials.setText(text);
        this.initials.setVisibility(VISIBLE);
        this.avatar.setImageResource(id);

        // A null or empty URL leaves the supplied drawable and text showing.
        if (!TextUtils.isEmpty(imageUrl)) {
            BaseControllerListener controllerListener = new BaseControllerListener() {
                @Override
                public void onFinalImageSet(String requestId, Object imageInfo, Animatable animatable) {
                    if (imageInfo != null) {
                        initials.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onFailure(String requestId, Throwable throwable) {
                    super.onFailure(requestId, throwable);
                    initials.setVisibility(View.VISIBLE);
                    avatar.setImageResource(id);
                }
            };

            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            builder.setOldController(this.avatar.getController());
            builder.setControllerListener(controllerListener);
            PipelineDraweeController controller = (PipelineDraweeController) builder
                    .setUri(Uri.parse(imageUrl)).build();
            this.avatar.setController(controller);
        }
    }


    /**
     * Called from each constructor; avatar and initials are null until it runs, so every other
     * method depends on it.
     */
    private void initViews() {
        inflate(getContext(), R.layout.image_view_with_text, this);
        this.avatar = (SimpleDraweeView) findViewById(R.id.conversation_avatar_image);
        this.initials = (TextView) findViewById(R.id.conversation_avatar_text);
    }

    /**
     * Each setImage overload shows a local image and hides the initials.
     */
    public void setImage(int resId) {
        avatar.setImageResource(resId);
        initials.setVisibility(GONE);
    }

    public void setImage(Drawable drawable) {
        avatar.setImageDrawable(drawable);
        initials.setVisibility(GONE);
    }

    public void setImage(Bitmap bitmap) {
        avatar.setImageBitmap(bitmap);
        initials.setVisibility(GONE);
    }

    /**
     * Maps 0 to 8 onto nine bundled drawables; any other index falls back to the first.
     */
    public static int getAvatarResource(int id) {
        switch (id) {
            case 0:
                return R.drawable.avatar1;
            case 1:
                return R.drawable.avatar2;
            case 2:
                return R.drawable.avatar3;
            case 3:
                return R.drawable.avatar4;
            case 4:
                return R.drawable.avatar5;
            case 5:
                return R.drawable.avatar6;
            case 6:
                return R.drawable.avatar7;
            case 7:
                return R.drawable.avatar8;
            case 8:
                return R.drawable.avatar9;
            default:
                return R.drawable.avatar1;
        }
    }
}
