/*
 * Wraps a Participant by copying its name, email and default background id, and adds selected,
 * invited, accepted and newly-added flags; the one-argument constructor starts the person as
 * neither invited nor accepted.
 */
package com.pelmezo.android.fullcloud.datastructure;

public class InvitablePeople extends Participant {

	private boolean 		selected;
	private boolean 		invited;
	private boolean 		accepted;

	private boolean			newlyAdded;

	public InvitablePeople(Participant user, boolean isInvited, boolean isAccepted){
		super(user.getName(), user.getEmail(), user.getDefaultBackgroundId());
		setInvited(isInvited);
		setAccepted(isAccepted);
	}

	public InvitablePeople(Participant user) {
		this(user, false, false);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}
	
	/**
	 * Overrides Participant's invitation flag with this class's own field.
	 */
	@Override
	public boolean isInvited() {
		return invited;
	}

	@Override
	public void setInvited(boolean invited) {
		this.invited = invited;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public boolean isNewlyAdded() {
		return newlyAdded;
	}

	public void setNewlyAdded(boolean newlyAdded) {
		this.newlyAdded = newlyAdded;
	}
}
