/*
 * Describes a photo as the server sends it, read through Gson's SerializedName keys. PhotoResponse
 * itself adds no field to ApiResponse, so it reports only success or the error message. Photo
 * pairs the server id with a local id taken from the reply's client_id key.
 */
package com.talteria.android.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the photo upload, and the photo as the server describes it. Times are in seconds.
 */
public class PhotoResponse extends ApiResponse {

    public static class Photo {
        @SerializedName("id")
        private long mId;
        /**
         * A boxed Long, so a reply without client_id leaves this null rather than 0.
         */
        @SerializedName("client_id")
        private Long mLocalId;
        @SerializedName("entry_id")
        private long mEntryId;
        @SerializedName("caption")
        private String mCaption;
        @SerializedName("position")
        private long mPosition;
        @SerializedName("updated")
        private long mUpdated;
        /**
         * tray_url is read as the small image address and large_url as the large one.
         */
        @SerializedName("tray_url")
        private String mSmallUrl;
        @SerializedName("large_url")
        private String mLargeUrl;
        // The local entry id is not sent by the server.
        private transient long mLocalEntryId;

        public long getId() {
            return mId;
        }

        /**
         * Null, or a value of 0 or less, counts as no local id: client_id 9 gives true, while 0 or
         * an absent key gives false.
         */
        public boolean hasLocalId() {
            return mLocalId != null && mLocalId > 0;
        }

        public Long getLocalId() {
            return mLocalId;
        }

        public long getEntryId() {
            return mEntryId;
        }

        /**
         * Gson skips the transient field, so after parsing this returns 0.
         */
        public long getLocalEntryId() {
            return mLocalEntryId;
        }

        public String getCaption() {
            return mCaption;
        }

        public long getPosition() {
            return mPosition;
        }

        public long getUpdated() {
            return mUpdated;
        }

        public String getSmallUrl() {
            return mSmallUrl;
        }

        public String getLargeUrl() {
            return mLargeUrl;
        }
    }
}
