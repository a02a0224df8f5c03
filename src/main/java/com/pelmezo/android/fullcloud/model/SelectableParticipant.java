/*
 * Contact copy used in selection lists: it takes name, email and avatar id from the given contact
 * and tracks invited and accepted flags, with invited also backing isInvited and markInvited.
 */
package com.pelmezo.android.fullcloud.model;

public final class SelectableParticipant extends Contact {
  public boolean selected;
  public boolean invited;
  public boolean accepted;

  public boolean newlyAdded;

  public SelectableParticipant(Contact contact, boolean invited, boolean accepted) {
    super(contact.mName, contact.mEmail, contact.avatarId);
    this.invited = invited;
    this.accepted  = accepted;
  }

  public SelectableParticipant(Contact contact) {
    this(contact, false, false);
  }

  @Override
  public final boolean isInvited() {
    return invited;
  }

  @Override
  public final void markInvited() {
    invited = true;
  }
}
