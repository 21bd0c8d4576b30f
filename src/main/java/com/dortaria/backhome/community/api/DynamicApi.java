/*
 * Declares the community feed's HTTP calls as a Retrofit interface: each method maps to one
 * request and returns an RxJava Observable that emits the decoded response, which is BaseResponse
 * or a subclass carrying a typed payload. Every call sends the session token as a query parameter,
 * and list calls page through results with an int page index. Retrofit's Observables are cold, so
 * no request goes out until subscription, and each new subscription sends the request again, which
 * matters for the POST and DELETE calls.
 */
package com.dortaria.backhome.community.api;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.community.api.result.DynamicDetailResponse;
import com.dortaria.backhome.community.api.result.DynamicLikeResponse;
import com.dortaria.backhome.community.api.result.DynamicListResponse;
import com.dortaria.backhome.community.api.result.DynamicMessageListResponse;
import com.dortaria.backhome.community.api.result.PersonalDynamicResponse;
import com.dortaria.backhome.community.api.result.PublishDynamicResponse;
import com.dortaria.backhome.community.api.result.TopicListResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface DynamicApi {

    /**
     * Each path starts with a slash, so Retrofit resolves it against the host root of the base URL
     * and drops any path the base URL carries. Each entry of extras becomes one more query
     * parameter beside page and type, so callers can add filters without a new method.
     */
    @GET("/api/v1/post/refresh")
    Observable<DynamicListResponse> refreshDynamics(@Query("page") int page,
                                                    @Query("type") int type,
                                                    @QueryMap Map<String, String> extras,
                                                    @Query("token") String token);

    @GET("/api/v1/post/topic")
    Observable<TopicListResponse> getTopics(@Query("type") int type,
                                            @Query("token") String token);

    /**
     * Hits the same endpoint as getNoticePage; this variant also sends pageSize, while
     * getNoticePage omits it.
     */
    @GET("/api/v1/post/notice")
    Observable<DynamicMessageListResponse> getNotices(@Query("time") String time,
                                                      @Query("page") int page,
                                                      @Query("pageSize") int pageSize,
                                                      @Query("token") String token);

    /**
     * Retrofit URL-encodes topicId before substituting it into the path, as it does for the other
     * path ids below.
     */
    @GET("/api/v1/post/topic/{topicId}/detail")
    Observable<DynamicListResponse> getTopicDynamics(@Path("topicId") String topicId,
                                                     @Query("page") int page,
                                                     @Query("token") String token);

    @GET("/api/v1/post/detail/{id}")
    Observable<DynamicDetailResponse> getDynamicDetail(@Path("id") String id,
                                                       @Query("token") String token);

    /**
     * The headers mark the body as JSON; the map is handed to the Retrofit instance's body
     * converter, so its keys must be the field names the server expects.
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/post/{id}/comment")
    Observable<BaseResponse> addComment(@Path("id") String id,
                                        @Body Map<String,String> req,
                                        @Query("token") String token);

    /**
     * On success the payload holds a single int id.
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/post/publish")
    Observable<PublishDynamicResponse> publishDynamic(@Body Map<String, Object> req,
                                                      @Query("token") String token);

    @GET("/api/v1/post/notice")
    Observable<DynamicMessageListResponse> getNoticePage(@Query("time") String time,
                                                         @Query("page") int page,
                                                         @Query("token") String token);

    /**
     * A GET on the like path; the payload carries only a total.
     */
    @GET("/api/v1/post/{id}/like")
    Observable<DynamicLikeResponse> getDynamicLikes(@Path("id") String id,
                                                    @Query("token") String token);

    /**
     * The body maps each key to a list of integers, converted as JSON like the other POST bodies.
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/notice/clear")
    Observable<BaseResponse> clearNotices(@Body Map<String, List<Integer>> req,
                                          @Query("token") String token);

    /**
     * Returns the user's profile together with one page of that user's posts.
     */
    @GET("/api/v1/user/home/{id}")
    Observable<PersonalDynamicResponse> getUserDynamics(@Path("id") String id,
                                                        @Query("page") int page,
                                                        @Query("token") String token);

    /**
     * Because the Observable is cold, subscribing twice sends the delete twice.
     */
    @DELETE("/api/v1/post/{id}/delete")
    Observable<BaseResponse> deleteDynamic(@Path("id") String id,
                                           @Query("token") String token);

    @DELETE("/api/v1/comment/{id}/delete")
    Observable<BaseResponse> deleteComment(@Path("id") String id,
                                           @Query("token") String token);

}
