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

    public LoadingViewHolder(View view) {
        super(view);
        this.root = view;
        this.noDataText = (TextView) view.findViewById(R.id.no_data_text);
        this.loadingProgressBar = (SimpleDraweeView) view.findViewById(R.id.loading_progress_bar);
        // controller that shows the bundled loading resource
        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("res://" + view.getContext().getPackageName() + "/2131231137"));
        // Auto-play starts the animation as soon as the image loads, with no separate start call.
        controllerBuilder.setAutoPlayAnimations(true);
        this.loadingProgressBar.setController(controllerBuilder.build());
    }
}
