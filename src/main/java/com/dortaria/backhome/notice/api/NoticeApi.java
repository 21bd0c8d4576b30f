/*
 * Retrofit declarations for the paged bulletin list. Both methods call the same path and return an
 * RxJava Observable; the second also sends a babyId query parameter.
 */
package com.dortaria.backhome.notice.api;

import com.dortaria.backhome.notice.api.result.NoticeListResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 包含：1.获取公告列表
 */
public interface NoticeApi {


    @GET("/api/v1/bulletin/list")
    Observable<NoticeListResponse> getNoticeList(
            @Query("token") String token,
            @Query("role") String role,
            @Query("page") int page);

    /**
     * Same request as getNoticeList, with babyId added to the query string.
     */
    @GET("/api/v1/bulletin/list")
    Observable<NoticeListResponse> getNoticeListByBaby(
            @Query("token") String token,
            @Query("role") String role,
            @Query("babyId") String babyId,
            @Query("page") int page);


}
