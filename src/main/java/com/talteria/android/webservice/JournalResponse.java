/*
 * Maps the server's journal reply through Gson's SerializedName keys, with error handling
 * inherited from ApiResponse. Journal holds the server's values and one transient local row id.
 * Gson skips that id, so a caller can pair the server journal with a local one.
 */
package com.talteria.android.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of journal calls: {"journal":{...}}. Times are in seconds.
 */
public class JournalResponse extends ApiResponse {

    @SerializedName("journal")
    private Journal mJournal;

    /**
     * Null when the reply carries no journal key, as in an error reply.
     */
    public Journal getJournal() {
        return mJournal;
    }

    /**
     * Keys missing from the JSON leave defaults: 0, false or null.
     */
    public static class Journal {
        @SerializedName("id")
        private long mId;
        @SerializedName("name")
        private String mName;
        @SerializedName("is_locked")
        private boolean mLocked;
        @SerializedName("is_encrypted")
        private boolean mEncrypted;
        @SerializedName("modified")
        private long mModified;
        @SerializedName("created")
        private long mCreated;
        /**
         * updated is a key separate from modified and created; all three are kept as sent, in
         * seconds.
         */
        @SerializedName("updated")
        private long mUpdated;
        @SerializedName("password_hash")
        private String mPassword;
        @SerializedName("password_hint")
        private String mPasswordHint;
        /**
         * The two classroom flags are separate booleans. Both can be false, and nothing here
         * prevents both from being true.
         */
        @SerializedName("is_classroom_master")
        private boolean mIsMaster;
        @SerializedName("is_classroom_slave")
        private boolean mIsSlave;
        // The local row id is not sent by the server; the caller sets it before the merge.
        private transient Long mLocalId;

        public long getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public boolean getLocked() {
            return mLocked;
        }

        public boolean getEncrypted() {
            return mEncrypted;
        }

        public long getModified() {
            return mModified;
        }

        public long getCreated() {
            return mCreated;
        }

        public long getUpdated() {
            return mUpdated;
        }

        public String getPassword() {
            return mPassword;
        }

        public String getPasswordHint() {
            return mPasswordHint;
        }

        public boolean getIsMaster() {
            return mIsMaster;
        }

        public boolean getIsSlave() {
            return mIsSlave;
        }

        /**
         * A null id, or one of 0 or less, means there is no local row yet: 5 gives true, 0 gives
         * false.
         */
        public boolean hasLocalId() {
            return mLocalId != null && mLocalId > 0;
        }

        /**
         * May return null, unlike getId, which returns 0 for a missing id.
         */
        public Long getLocalId() {
            return mLocalId;
        }

        public void setLocalId(Long localId) {
            mLocalId = localId;
        }
    }
}
