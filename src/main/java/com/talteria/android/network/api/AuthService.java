/*
 * Retrofit calls for log-in, free sign-up and account upgrade. Each posts a map as the JSON body
 * and parses the reply as a LoginResponse.
 */
package com.talteria.android.network.api;

import com.talteria.android.webservice.LoginResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthService {

    @POST("user/login")
    Call<LoginResponse> login(@Body Map<String, Object> params);

    @POST("user/free_signup")
    Call<LoginResponse> freeSignup(@Body Map<String, Object> params);

    @POST("user/upgrade_existing_account")
    Call<LoginResponse> upgradeExistingAccount(@Body Map<String, Object> request);
}
