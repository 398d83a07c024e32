/*
 * Retrofit PUT that updates one journal, with its id in the path and a map as the body.
 */
package com.talteria.android.network.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface JournalService {

    @PUT("journals/{journalId}")
    Call<ResponseBody> updateJournal(@Path("journalId") long journalId, @Body Map<String, Object> body);
}
