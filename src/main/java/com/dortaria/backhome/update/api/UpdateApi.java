/*
 * Declares the Retrofit GET for the version check; UpdateUtil.checkVersion calls it with "android"
 * and "school" and gets the reply as an Observable of VersionInfoResponse.
 */
package com.dortaria.backhome.update.api;

import com.dortaria.backhome.update.api.result.VersionInfoResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UpdateApi {

    /**
     * 检测版本升级
     *
     * @param app     ios, android
     * @param appType 学校school
     */
    @GET(value = "/api/app/version-info")
    Observable<VersionInfoResponse> checkUpdateVersion(@Query("app") String app,
                                                       @Query("appType") String appType);

}
