/*
 * Retrofit calls for sync, poll and reminders. sync takes a prebuilt RequestBody that is sent as
 * is, while poll takes a map that the converter serializes.
 */
package com.talteria.android.network.api;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SyncService {

    @POST("user/sync")
    Call<ResponseBody> sync(@Body RequestBody body);

    @POST("user/poll")
    Call<ResponseBody> poll(@Body Map<String, Object> body);

    @GET("user/reminders")
    Call<ResponseBody> getAllReminders();
}
