/*
 * A fixed ad row shown in a thread-list row. It is built with no thread and binds constant content
 * into the MailThreadItem holder. The description gets a bold span with a custom typeface on its
 * first four characters and a highlight color on its last twelve. The date, message count and
 * reply arrow are hidden, the ad label is shown, and the avatar shows a fixed drawable.
 */
package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.pelmezo.android.fullcloud.util.FontLoader;
import com.pelmezo.android.fullcloud.util.FontUtils;
import com.pelmezo.android.fullcloud.widget.StyledTypefaceSpan;
import com.mojing.android.R;

public final class LyftAdItem extends MailThreadItem {
    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, android.support.v7.widget.RecyclerView.ViewHolder holderParam, int position) {
        MailThreadViewHolder holder = (MailThreadViewHolder) holderParam;
        holder.titleText.setText(R.string.gmobi_demo_subject);

        String text = "Lyft - Car Sharing App \nInstall Now";
        SpannableStringBuilder textBuilder = new SpannableStringBuilder(text);
        Typeface lyftBoldFont = FontLoader.loadTypeface("fonts/Roboto/Roboto-Regular.ttf", holder.context);
        // Characters 0 to 4 of the text cover its first word; both spans use the same range.
        textBuilder.setSpan(new StyledTypefaceSpan("", lyftBoldFont), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // highlight the trailing "\nInstall Now"
        int activeColor = holder.context.getResources().getColor(com.mojing.android.R.color.mailtime_blue);
        // length − 12 to length covers the newline plus the 11 characters of "Install Now"; if the
        // text changes, both offsets have to be counted again.
        textBuilder.setSpan(new ForegroundColorSpan(activeColor), textBuilder.length() - 12, textBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        holder.descriptionText.setText(textBuilder);
        FontUtils.applyFont(holder.dateText, "fonts/Roboto/Roboto-Bold.ttf");
        FontUtils.applyFont(holder.titleText, "fonts/Roboto/Roboto-Bold.ttf");
        int unreadColor = holder.context.getResources().getColor(com.mojing.android.R.color.text_list_item_unread);
        holder.dateText.setTextColor(unreadColor);
        // The date view is styled first and then hidden, while the ad label takes its place.
        holder.dateText.setVisibility(View.GONE);
        holder.adText.setVisibility(View.VISIBLE);
        holder.countText.setVisibility(View.GONE);
        holder.replyArrow.setVisibility(View.GONE);
        holder.avatar.setFrontImage(R.drawable.lyft);
    }

    @Override
    public long getSortKey() {
        return super.getSortKey();
    }

    protected LyftAdItem() {
        // Passes null because the ad has no thread behind it.
        super(null);
    }
}
