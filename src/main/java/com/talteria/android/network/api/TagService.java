/*
 * Retrofit GET that fetches all tags as a raw reply.
 */
package com.talteria.android.network.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface TagService {

    @GET("tags")
    Call<ResponseBody> getAllTags();
}
