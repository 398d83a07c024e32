/*
 * Retrofit calls on one entry, addressed by journal id and entry id in the path: update it, create
 * or remove its public link, and share it by email. Each reply comes back as an unparsed
 * ResponseBody.
 */
package com.talteria.android.network.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface EntryService {

    @PUT("journals/{journalId}/entries/{entryId}")
    Call<ResponseBody> updateEntry(@Path("journalId") long journalId, @Path("entryId") long entryId,
                                   @Body Map<String, Object> body);

    /**
     * Creating and removing the public link use the same path and differ only in POST versus
     * DELETE.
     */
    @POST("journals/{journalId}/entries/{entryId}/public_link")
    Call<ResponseBody> fetchPublicLink(@Path("journalId") long journalId, @Path("entryId") long entryId);

    @DELETE("journals/{journalId}/entries/{entryId}/public_link")
    Call<ResponseBody> disablePublicLink(@Path("journalId") long journalId, @Path("entryId") long entryId);

    @POST("journals/{journalId}/entries/{entryId}/share")
    Call<ResponseBody> shareEntryViaEmail(@Path("journalId") long journalId, @Path("entryId") long entryId,
                                          @Body Map<String, Object> params);
}
