/*
 * Retrofit multipart PUT that uploads a journal cover image. The ids go in the path, the client
 * name goes in the query string, and the image is sent as one part.
 */
package com.talteria.android.network.api;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MediaService {

    @Multipart
    @PUT("journals/{journalId}/journal_cover/{coverId}")
    Call<ResponseBody> uploadJournalCover(@Path("journalId") long journalId, @Path("coverId") long coverId,
                                          @Query("client") String client, @Part MultipartBody.Part image);
}
