/*
 * Retrofit endpoint declarations for the parent side of the app. They cover managing a user's
 * children, their relatives and invitations, and reading each child's class, school, timetable,
 * recipes, homework, attendance, classmates and dynamic list. Every method sends the session token
 * as the token query parameter. Each returns an RxJava Observable of a typed reply, or of
 * BaseResponse where only the outcome matters. Child, invite, user and student ids are String
 * parameters while the result classes expose them as ints, so callers convert them with
 * String.valueOf. Each path starts with a slash, so Retrofit resolves it from the host root of the
 * base URL and drops any path the base URL carries.
 */
package com.dortaria.backhome.parent.api;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.parent.api.result.AdvertisingPictureResponse;
import com.dortaria.backhome.parent.api.result.BabyAttendanceResponse;
import com.dortaria.backhome.parent.api.result.BabyClassmateResponse;
import com.dortaria.backhome.parent.api.result.BabyCourseTableResponse;
import com.dortaria.backhome.parent.api.result.BabyDetailResponse;
import com.dortaria.backhome.parent.api.result.BabyInviteCountResponse;
import com.dortaria.backhome.parent.api.result.BabyInviteListResponse;
import com.dortaria.backhome.parent.api.result.BabyListResponse;
import com.dortaria.backhome.parent.api.result.BabyParentListResponse;
import com.dortaria.backhome.parent.api.result.BabyRecipesResponse;
import com.dortaria.backhome.parent.api.result.BabySchoolInfoResponse;
import com.dortaria.backhome.parent.api.result.BabyTeacherListResponse;
import com.dortaria.backhome.parent.api.result.BabyWorkListResponse;
import com.dortaria.backhome.parent.api.result.NotifyResponse;
import com.dortaria.backhome.teacher.api.result.ClassStudentDetailResponse;
import com.dortaria.backhome.teacher.api.result.ClassStudentParentListResponse;
import com.dortaria.backhome.teacher.api.result.StudentDynamicResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation, and the annotations, not the method names, decide the verb
 * and URL. GET and DELETE calls put every value in the path or query string. addBaby,
 * inviteSomeone and applyToJoinClass are form posts: their Field values go url-encoded in the
 * body, while the token stays in the query. modifyBabyInfo sends its map as the body through the
 * configured converter, with JSON content-type and accept headers. A null Query or Field value is
 * left out of the request. A null Path value makes Retrofit throw before anything is sent. int
 * page values are always sent.
 */
public interface ParentApi {

    /**
     * Takes no child id, only the token. The reply is a single img and url pair rather than a
     * list.
     */
    @GET("/api/v1/providerImg")
    Observable<AdvertisingPictureResponse> getAdvertisingPicture(
            @Query("token") String token
    );

    /**
     * 接受邀请
     */
    @GET("/api/v1/baby/invite/{inviteId}/consent")
    Observable<BaseResponse> agreeToTheInvitation(
            @Path("inviteId") String inviteId,
            @Query("token") String token
    );

    /**
     * babyId fills the path segment and Retrofit percent-encodes it, so a slash inside it is sent
     * encoded rather than as a separator. The reply's DataBean carries the same id back as the int
     * baby_id.
     */
    @GET("/api/v1/baby/{babyId}/detail")
    Observable<BabyDetailResponse> getBabyDetail(
            @Path("babyId") String babyId,
            @Query("token") String token
    );

    /**
     * 删除邀请
     */
    @DELETE("/api/v1/baby/invite/{inviteId}/del")
    Observable<BaseResponse> deleteInvitation(
            @Path("inviteId") String inviteId,
            @Query("token") String token
    );

    /**
     * 删除宝贝家长
     */
    @DELETE("/api/v1/baby/{babyId}/parent/{userId}/del")
    Observable<BaseResponse> deleteParent(
            @Path("babyId") String babyId,
            @Path("userId") String userId,
            @Query("token") String token
    );

    /**
     * 添加宝贝
     */
    @FormUrlEncoded
    @POST("/api/v1/baby/add")
    Observable<BaseResponse> addBaby(
            @Query("token") String token,
            @Field("name") String name,
            @Field("gender") String gender,
            @Field("avatar") String avatar,
            @Field("birthday") String birthday,
            @Field("relation") String relation);

    /**
     * 获得宝贝列表
     */
    @GET("/api/v1/baby/myBaby")
    Observable<BabyListResponse> getBabyList(
            @Query("token") String token
    );

    /**
     * 获得宝贝老师列表
     */
    @GET("/api/v1/baby/{babyId}/teacher")
    Observable<BabyTeacherListResponse> getBabyTeacherList(
            @Path("babyId") String babyId,
            @Query("token") String token
    );

    /**
     * 获得宝贝家长列表  /{babyId}/parents
     */
    @GET("/api/v1/baby/{babyId}/parents")
    Observable<BabyParentListResponse> getParentList(
            @Path("babyId") String babyId,
            @Query("token") String token
    );

    /**
     * 获得课程表
     */
    @GET("/api/v1/baby/{babyId}/schedule")
    Observable<BabyCourseTableResponse> getCourseTable(
            @Path("babyId") String babyId,
            @Query("token") String token
    );

    /**
     * 给某人发出邀请
     *
     * @param name     邀请人姓名
     * @param phone    手机号
     * @param relation 关系
     */
    @FormUrlEncoded
    @POST("/api/v1/baby/{babyId}/invite")
    Observable<BaseResponse> inviteSomeone(
            @Path("babyId") String babyId,
            @Query("token") String token,
            @Field("name") String name,
            @Field("phone") String phone,
            @Field("relation") String relation);

    /**
     * 获得宝贝食谱
     *
     * @param babyId 宝贝id
     * @param week   周一的年月日
     */
    @GET("/api/v1/baby/{babyId}/recipe")
    Observable<BabyRecipesResponse> getBabyRecipes(
            @Path("babyId") String babyId,
            @Query("week") String week,
            @Query("token") String token
    );

    /**
     * 获得宝贝的作业列表
     *
     * @param babyId 宝贝id
     * @param date   日期
     */
    @GET("/api/v1/baby/{babyId}/work")
    Observable<BabyWorkListResponse> getBabyWorkList(
            @Path("babyId") String babyId,
            @Query("token") String token,
            @Query("date") String date);

    /**
     * 扫描二维码 /api/v1/scanqrcode
     */
    @GET("/api/v1/scanqrcode")
    Observable<BaseResponse> sendScanCode(
            @Query("baby_id") String babyId,
            @Query("key") String key,
            @Query("token") String token
    );

    /**
     * 宝贝申请加入班级
     */
    @FormUrlEncoded
    @POST("/api/v1/baby/{babyId}/classApply")
    Observable<BaseResponse> applyToJoinClass(
            @Path("babyId") String babyId,
            @Query("token") String token,
            @Field("authCode") String authCode);

    /**
     * 获得某个宝贝的考勤列表  /{babyId}/clock
     */
    @GET("/api/v1/baby/{babyId}/clock")
    Observable<BabyAttendanceResponse> getBabyAttendance(
            @Path("babyId") String babyId,
            @Query("date") String date,//格式 yyyy-MM-dd
            @Query("token") String token
    );

    /**
     * 获得孩子的邀请列表 /api/v1/baby/myInvite
     */
    @GET("/api/v1/baby/myInvite")
    Observable<BabyInviteListResponse> getBabyInviteList(
            @Query("token") String token
    );

    /**
     * 获得孩子的邀请数量 /api/v1/baby/inviteCount
     */
    @GET("/api/v1/baby/inviteCount")
    Observable<BabyInviteCountResponse> getBabyInviteCount(
            @Query("token") String token
    );

    /**
     * 修改宝贝信息
     */
    @Headers({
            "Content-Type:application/json",
            "Accept:application/json"
    })
    @POST("/api/v1/baby/{babyId}/modify")
    Observable<BaseResponse> modifyBabyInfo(
            @Path("babyId") String babyId,
            @Query("token") String token,
            @Body Map<String, String> body
    );

    /***
     * 获取宝贝的班级经费通知和学校通知的状态/api/v1/baby/{babyId}/bulletinStatus
     */
    @GET("/api/v1/baby/{babyId}/bulletinStatus")
    Observable<NotifyResponse> getNotify(
            @Path("babyId") String babyId,
            @Query("token") String token
    );

    /**
     * 获取班级同学列表 /api/v1/baby/{babyId}/classmate
     */
    @GET("/api/v1/baby/{babyId}/classmate")
    Observable<BabyClassmateResponse> getBabyClassmateInfo(
            @Path("babyId") String babyId,
            @Query("token") String token,
            @Query("page") int page
    );

    /**
     * 获取同学详情  /api/v1/baby/{babyId}/classmate/{studentId}/detail
     */
    @GET("/api/v1/baby/{babyId}/classmate/{studentId}/detail")
    Observable<ClassStudentDetailResponse> getBabyClassmateDetail(
            @Path("babyId") String babyId,
            @Path("studentId") String studentId,
            @Query("token") String token
    );

    /**
     * 获取孩子动态列表   /api/v1/baby/{baby_id}/dynamic
     */
    @GET("/api/v1/baby/{babyId}/dynamic")
    Observable<StudentDynamicResponse> getBabyDynamicList(
            @Path("babyId") String babyId,
            @Query("page") int page,
            @Query("token") String token
    );

    /**
     * 获得宝贝的学校信息
     */
    @GET("/api/v1/baby/{babyId}/school")
    Observable<BabySchoolInfoResponse> getSchoolInfo(
            @Path("babyId") String babyId,
            @Query("token") String token
    );

    /**
     * Overloads the per-child getSchoolInfo with the same name and reply type but a teacher path
     * and no babyId. The argument count alone picks the endpoint, so leaving out babyId still
     * compiles and calls this path instead.
     */
    @GET("/api/v1/teacher/school/info")
    Observable<BabySchoolInfoResponse> getSchoolInfo(
            @Query("token") String token
    );

    /**
     * Reuses the teacher-side ClassStudentParentListResponse, so both sides depend on that class's
     * shape. Both babyId and studentId are path values and must be non-null.
     */
    @GET("/api/v1/baby/{babyId}/classmate/{studentId}/parents")
    Observable<ClassStudentParentListResponse> getBabyClassmateParents(
            @Path("babyId") String babyId,
            @Path("studentId") String studentId,
            @Query("token") String token
    );

    /**
     * Sends a DELETE with the token in the query and no body. The outcome comes back only through
     * the plain BaseResponse.
     */
    @DELETE("/api/v1/baby/{babyId}/remove")
    Observable<BaseResponse> removeBaby(@Path("babyId") String babyId,
                                        @Query("token") String token);
}
