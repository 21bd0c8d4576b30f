package com.dortaria.backhome.adv.api;

import com.dortaria.backhome.adv.api.result.AdvResponse;

import io.reactivex.Observable;
import retrofit2.http.GET;

/**
 * 广告接口
 */
public interface AdvApi {

    /**
     * 获取闪屏广告
     */
    @GET("/api/v1/advert/splash")
    Observable<AdvResponse> getSchoolAdverts();
}
