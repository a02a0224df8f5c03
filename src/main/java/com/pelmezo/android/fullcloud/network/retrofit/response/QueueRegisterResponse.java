/*
 * Gson model for a queue registration reply. The top-level JSON "data" object maps into the inner
 * Data class, whose fields hold the user's queue position, the counts of users ahead and behind,
 * email details and account flags. JSON keys come from SerializedName rather than the Java field
 * names. Expose marks each field for Gson instances that skip unannotated fields.
 */
package com.pelmezo.android.fullcloud.network.retrofit.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueueRegisterResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * A non-static inner class, so building one outside Gson needs an enclosing
     * QueueRegisterResponse instance.
     */
    public class Data {

        /**
         * The ints and booleans stay 0 or false when the JSON omits their key, so a missing
         * position reads the same as position 0.
         */
        @SerializedName("current_position")
        @Expose
        private int currentPosition;
        @SerializedName("num_users_in_front")
        @Expose
        private int numUsersInFront;
        @SerializedName("num_users_behind")
        @Expose
        private int numUsersBehind;
        @SerializedName("master_email")
        @Expose
        private String masterEmail;
        /**
         * The element type is Object, so Gson fills this with whatever JSON values appear, such as
         * strings or maps. It stays null when the key is absent or null.
         */
        @SerializedName("logined_emails")
        @Expose
        private List<Object> loginedEmails = null;
        @SerializedName("has_shared")
        @Expose
        private boolean hasShared;
        @SerializedName("can_add_email")
        @Expose
        private boolean canAddEmail;
        @SerializedName("account_activated")
        @Expose
        private boolean accountActivated;

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public int getNumUsersInFront() {
            return numUsersInFront;
        }

        public void setNumUsersInFront(int numUsersInFront) {
            this.numUsersInFront = numUsersInFront;
        }

        public int getNumUsersBehind() {
            return numUsersBehind;
        }

        public void setNumUsersBehind(int numUsersBehind) {
            this.numUsersBehind = numUsersBehind;
        }

        public String getMasterEmail() {
            return masterEmail;
        }

        public void setMasterEmail(String masterEmail) {
            this.masterEmail = masterEmail;
        }

        /**
         * Returns the stored list itself, so a caller's changes show up in this object. Callers
         * must handle null.
         */
        public List<Object> getLoginedEmails() {
            return loginedEmails;
        }

        public void setLoginedEmails(List<Object> loginedEmails) {
            this.loginedEmails = loginedEmails;
        }

        public boolean isHasShared() {
            return hasShared;
        }

        public void setHasShared(boolean hasShared) {
            this.hasShared = hasShared;
        }

        public boolean isCanAddEmail() {
            return canAddEmail;
        }

        public void setCanAddEmail(boolean canAddEmail) {
            this.canAddEmail = canAddEmail;
        }

        public boolean isAccountActivated() {
            return accountActivated;
        }

        public void setAccountActivated(boolean accountActivated) {
            this.accountActivated = accountActivated;
        }

    }
}
