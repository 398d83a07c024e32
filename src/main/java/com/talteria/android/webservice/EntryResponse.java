/*
 * Maps the server's entry reply onto Java fields through Gson's SerializedName keys, and inherits
 * the error object and isSuccess from ApiResponse. The nested Entry holds the server's values plus
 * two transient local ids. Gson neither reads nor writes those ids, so they only ever hold what
 * the caller sets.
 */
package com.talteria.android.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of entry calls: {"entry":{...}}. Times are in seconds.
 */
public class EntryResponse extends ApiResponse {

    @SerializedName("entry")
    private Entry mEntry;

    /**
     * Null when the reply has no entry key, as in an error reply.
     */
    public Entry getEntry() {
        return mEntry;
    }

    /**
     * A key missing from the JSON leaves its field at the Java default: 0 for numbers, false for
     * flags and null for strings.
     */
    public static class Entry {
        @SerializedName("id")
        private long mRemoteId;
        @SerializedName("journal_id")
        private long mJournalId;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("richtext_body")
        private String mBody;
        @SerializedName("locked")
        private boolean mLocked;
        @SerializedName("is_encrypted")
        private boolean mEncrypted;
        /**
         * Seconds: compare with millisecond clocks only after multiplying by 1000, so 90 s becomes
         * 90000 ms.
         */
        @SerializedName("modified")
        private long mModified;
        @SerializedName("created")
        private long mCreated;
        @SerializedName("opened")
        private long mOpened;
        /**
         * Holds password_hash exactly as the server sends it; nothing in this class checks or
         * computes it.
         */
        @SerializedName("password_hash")
        private String mPassword;
        @SerializedName("password_hint")
        private String mPasswordHint;
        /**
         * An int kept as sent; 0 when the key is absent.
         */
        @SerializedName("append_index")
        private int mAppendIndex;
        /**
         * shared, is_public, is_read_only, is_submitted and is_received are read independently of
         * each other, and each is false when absent.
         */
        @SerializedName("shared")
        private boolean mShared;
        @SerializedName("is_public")
        private boolean mPublic;
        @SerializedName("is_read_only")
        private boolean mReadOnly;
        @SerializedName("is_submitted")
        private boolean mSubmitted;
        @SerializedName("is_received")
        private boolean mReceived;
        // The local ids are not sent by the server; the caller sets them before the merge.
        private transient Long mLocalId;
        /**
         * Primitive, so it reads 0 until setLocalJournalId is called; unlike mLocalId it has no
         * null state.
         */
        private transient long mLocalJournalId;

        public long getRemoteId() {
            return mRemoteId;
        }

        public long getJournalId() {
            return mJournalId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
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

        public long getOpened() {
            return mOpened;
        }

        public String getPassword() {
            return mPassword;
        }

        public String getPasswordHint() {
            return mPasswordHint;
        }

        public int getAppendIndex() {
            return mAppendIndex;
        }

        public boolean isShared() {
            return mShared;
        }

        public boolean isPublic() {
            return mPublic;
        }

        public boolean isReadOnly() {
            return mReadOnly;
        }

        public boolean isSubmitted() {
            return mSubmitted;
        }

        public boolean isReceived() {
            return mReceived;
        }

        /**
         * Null and any value of 0 or less both mean no local row: null gives false, 0 gives false,
         * 12 gives true.
         */
        public boolean hasLocalId() {
            return mLocalId != null && mLocalId > 0;
        }

        public Long getLocalId() {
            return mLocalId;
        }

        public void setLocalId(Long localId) {
            mLocalId = localId;
        }

        public long getLocalJournalId() {
            return mLocalJournalId;
        }

        public void setLocalJournalId(long localJournalId) {
            mLocalJournalId = localJournalId;
        }
    }
}
