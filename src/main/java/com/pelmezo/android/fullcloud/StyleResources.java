/*
 * Gathers the generated styleable attribute arrays of the custom views under one holder class.
 * Neither the holder nor the nested class can be instantiated.
 */
package com.pelmezo.android.fullcloud;

import com.mojing.android.R;

/**
 * The styleable attribute arrays the custom views read (declared in values/attrs_conversation.xml,
 * in the index order the views use).
 */
public final class StyleResources {
    private StyleResources() {
    }

    public static final class StyleableAttrs {
        public static final int[] FlowLayout = R.styleable.FlowLayout;
        public static final int[] FlowLayout_Layout = R.styleable.FlowLayout_Layout;
        public static final int[] MailTimeProgressButton = R.styleable.MailTimeProgressButton;
        public static final int[] SpaceDividerView = R.styleable.SpaceDividerView;

        private StyleableAttrs() {
        }
    }
}
