/*
 * A date section header for the thread list that stands for one calendar day. The constructor
 * formats the date as a yyyyMMdd number, which is used as the item key and for equality, and
 * computes a sort key at the end of that day. The header shows the original date as relative time
 * text from DateFormats, in a medium Roboto font.
 */
package com.pelmezo.android.fullcloud.fragment.threadlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelmezo.android.fullcloud.util.DateFormats;
import com.pelmezo.android.fullcloud.util.FontUtils;
import com.mojing.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateHeaderItem extends SortableHeaderItem {
    /**
     * A yyyyMMdd string read as a long: year Y, month M and day D give Y*10000 + M*100 + D, so
     * keys order like days and any two dates on the same day share a key.
     */
    public long dateKey;
    /**
     * Sort key returned by getSortKey, set in the constructor.
     */
    long timeMillis;
    Date date;

    @Override
    public boolean equals(Object inObject) {
        if (inObject instanceof DateHeaderItem) {
            DateHeaderItem inItem = (DateHeaderItem) inObject;
            // Equality uses the day key, unlike the sort-key equality of SortableHeaderItem, so
            // two headers for the same day are equal.
            return inItem.dateKey == this.dateKey;
        }
        return false;
    }

    public DateHeaderItem(Date date) {
        this.date = date;
        // SimpleDateFormat uses the default time zone, so the day boundaries are local ones.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String keyString = dateFormat.format(date);
        this.dateKey = Long.valueOf(keyString);
        // Used as the sort key when the parse below fails.
        this.timeMillis = date.getTime();
        try {
            // sort by the end of the header's day
            this.timeMillis = dateFormat.parse(keyString).getTime();
            this.timeMillis = this.timeMillis + 24 * 3600000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getItemKey() {
        return this.dateKey;
    }

    @Override
    public long getSortKey() {
        return this.timeMillis;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.contact_header;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new DateHeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        DateHeaderViewHolder viewHolder = (DateHeaderViewHolder) holder;

        Date date = this.date;
        viewHolder.dateView.getContext();
        // Formats the full original date, not the start of the day.
        String dateString = DateFormats.getRelativeTime(date);
        viewHolder.dateView.setText(dateString);
        FontUtils.applyFont(viewHolder.dateView, "fonts/Roboto/Roboto-Medium.ttf");

    }

    @Override
    public String toString() {
        return super.toString() + " || Header || " + this.dateKey;
    }

    static final class DateHeaderViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        TextView dateView;

        DateHeaderViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            // Passes true for the library's sticky-header flag.
            super(view, adapter, true);
            dateView = (TextView) view.findViewById(R.id.contact_header);
        }
    }
}
