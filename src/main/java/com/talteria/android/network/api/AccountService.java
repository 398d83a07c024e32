/*
 * Retrofit POST asking the server to delete the account; the reply is returned unparsed.
 */
package com.talteria.android.network.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;

public interface AccountService {

    @POST("user/request_account_deletion")
    Call<ResponseBody> requestAccountDeletion();
}
