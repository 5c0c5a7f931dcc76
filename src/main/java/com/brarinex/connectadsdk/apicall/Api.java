/*
 * Declares the ConnectAd API as a Retrofit service. A client built with getClient fetches the ad
 * JSON at a full URL and has Gson map it into ApiResponse.
 */
package com.brarinex.connectadsdk.apicall;

import com.brarinex.connectadsdk.models.ApiResponse;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The ConnectAd API.
 */
public interface Api {
    @GET
    Call<ApiResponse> getAdResponse(@Url String url);

    static Api getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
    }
}
