/*
 * A participant tagged with its role in a message (from, to, cc or bcc), used to label people by
 * role and sort them in role order.
 */
package com.pelmezo.android.fullcloud.datastructure;

import com.mojing.android.R;

public class DrawerPeople extends Participant implements Comparable {
    public static final int TYPE_FROM = 0;
    public static final int TYPE_TO = 1;
    public static final int TYPE_CC = 2;
    public static final int TYPE_BCC = 3;
    private int mType;

    public DrawerPeople(Participant participant, int type) {
        // Copies name, email and default background id from the given participant.
        super(participant.getName(), participant.getEmail(), participant.getDefaultBackgroundId());
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Maps the role to its label string resource; any value other than 0 to 3 throws
     * IllegalArgumentException.
     */
    public int getTypeLabelRes() {
        switch (mType) {
            case TYPE_FROM:
                return R.string.from_tag;
            case TYPE_TO:
                return R.string.to_tag;
            case TYPE_CC:
                return R.string.cc_tag;
            case TYPE_BCC:
                return R.string.bcc_tag;

        }
        throw new IllegalArgumentException("Unknown type");
    }

    public void setType(int type) {
        this.mType = type;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the Participant parts match and the role is the same.
        return super.equals(o) && o instanceof DrawerPeople && ((DrawerPeople) o).getType() == mType;
    }

    @Override
    public int compareTo(Object another) {
        // Orders by role value: from, to, cc, then bcc; an argument that is not a DrawerPeople
        // throws ClassCastException.
        DrawerPeople anotherPeople = (DrawerPeople) another;
        return this.getType() - anotherPeople.getType();
    }
}
