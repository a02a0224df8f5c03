/*
 * Contact tagged as from, to, cc or bcc. equals also requires the same type, and compareTo sorts
 * by type.
 */
package com.pelmezo.android.fullcloud.model;

public final class TypedParticipant extends Contact implements Comparable {
  public static final int TYPE_FROM = 0;
  public static final int TYPE_TO = 1;
  public static final int TYPE_CC = 2;
  public static final int TYPE_BCC = 3;

  public int mType; // from, to, cc or bcc

  public TypedParticipant(Contact contact, int type) {
    super(contact.mName, contact.mEmail, contact.avatarId);
    this.mType = type;
  }

  @Override
  public final boolean equals(Object o) {
    return super.equals(o) && (o instanceof TypedParticipant) && (((TypedParticipant) o).mType == this.mType);
  }

  @Override
  public final int compareTo(Object other) {
    TypedParticipant o = (TypedParticipant) other;
    // Example: a cc participant against a to participant gives 2 − 1 = 1, so from sorts first and
    // bcc last.
    return mType - o.mType;
  }
}
