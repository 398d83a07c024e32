/*
 * Retrofit calls that register this device with a PUT and report client errors with a POST; both
 * take a map body and return the raw reply.
 */
package com.talteria.android.network.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface DeviceService {

    @PUT("user/register_device")
    Call<ResponseBody> registerDevice(@Body Map<String, Object> params);

    @POST("user/report_android_client_error")
    Call<ResponseBody> reportClientError(@Body Map<String, Object> body);
}
