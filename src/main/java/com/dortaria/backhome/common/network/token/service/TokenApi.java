/*
 * Retrofit service that sends a token as the "token" query parameter to the refresh endpoint and
 * emits the parsed TokenRefreshResponse as an RxJava Observable.
 */
package com.dortaria.backhome.common.network.token.service;

import com.dortaria.backhome.common.network.token.service.result.TokenRefreshResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TokenApi {

    @GET("/api/v1/auth/refreshToken")
    Observable<TokenRefreshResponse> refreshToken(@Query("token") String token);

}
