package com.pelmezo.android.fullcloud.viewholder;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mojing.android.R;

public final class LoadingViewHolder extends RecyclerView.ViewHolder {
    public final TextView noDataText;
    public final SimpleDraweeView loadingProgressBar;
    public final View root;

    /**
     * Footer row with a no-data text and a progress view. The progress controller is built once
     * here, not on each bind.
     */
    public LoadingViewHolder(View view) {
        super(view);
        this.root = view;
        this.noDataText = (TextView) view.findViewById(R.id.no_data_text);
        this.loadingProgressBar = (SimpleDraweeView) view.findViewById(R.id.loading_progress_bar);
        // controller that shows the bundled loading resource
        com.facebook.drawee.c.b_2 controllerBuilder = com.facebook.drawee.a.a.b_2.a()
                .a(Uri.parse("res://" + view.getContext().getPackageName() + "/2131231137"));
        controllerBuilder.i_3 = true;
        this.loadingProgressBar.setController(((com.facebook.drawee.a.a.d_2) controllerBuilder).b());
    }
}
