package com.dortaria.backhome.teacher.api;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.parent.api.result.BabyClassmateResponse;
import com.dortaria.backhome.parent.api.result.BabyCourseTableResponse;
import com.dortaria.backhome.parent.api.result.BabyRecipesResponse;
import com.dortaria.backhome.parent.api.result.BabyTeacherListResponse;
import com.dortaria.backhome.parent.api.result.BabyWorkListResponse;
import com.dortaria.backhome.teacher.api.request.CourseTableEditRequest;
import com.dortaria.backhome.teacher.api.result.ApplyToJoinClassCountResponse;
import com.dortaria.backhome.teacher.api.result.ApplyToJoinClassListResponse;
import com.dortaria.backhome.teacher.api.result.ClassAttendanceConfigResponse;
import com.dortaria.backhome.teacher.api.result.ClassAuthCodeResponse;
import com.dortaria.backhome.teacher.api.result.ClassListResponse;
import com.dortaria.backhome.teacher.api.result.ClassStudentDetailResponse;
import com.dortaria.backhome.teacher.api.result.ClassStudentParentListResponse;
import com.dortaria.backhome.teacher.api.result.StudentAttendanceDetailResponse;
import com.dortaria.backhome.teacher.api.result.StudentAttendanceResponse;
import com.dortaria.backhome.teacher.api.result.StudentDynamicResponse;
import com.dortaria.backhome.teacher.api.result.StudentKindergartenAttendanceDetailResponse;
import com.dortaria.backhome.teacher.api.result.StudentKindergartenAttendanceResponse;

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
 * Description:教师接口类
 */
public interface TeacherApi {

    //获取班级的授权码
    @GET("/api/v1/teacher/class/{classId}/authCode")
    Observable<ClassAuthCodeResponse> getClassAuthCode(@Path(value = "classId") String classId, @Query(value = "token") String token);

    //申请加入幼儿园
    @FormUrlEncoded
    @POST("/api/v1/teacher/school/apply")
    Observable<BaseResponse> applyToJoinSchool(@Query(value = "token") String token, @Field(value = "authCode") String authCode);

    //获取班级列表
    @GET("/api/v1/teacher/class/list")
    Observable<ClassListResponse> getClassList(@Query(value = "token") String token);

    //获取老师列表
    @GET("/api/v1/teacher/class/{classId}/teacher")
    Observable<BabyTeacherListResponse> getClassTeacherList(@Path(value = "classId") String classId, @Query(value = "token") String token);

    //获取班级里指定学生的详情
    @GET("/api/v1/teacher/student/{studentId}/view")
    Observable<ClassStudentDetailResponse> getClassStudentDetail(@Path(value = "studentId") String studentId, @Query(value = "token") String token);

    //获取班级学生的班牌列表
    @GET("/api/v1/teacher/class/{classId}/student/index")
    Observable<BabyClassmateResponse> getClassStudentList(@Path(value = "classId") String classId, @Query(value = "page") int page, @Query(value = "token") String token);

    //删除指定的班级学生
    @DELETE("/api/v1/teacher/student/{studentId}/remove")
    Observable<BaseResponse> deleteClassStudent(@Path(value = "studentId") String studentId, @Query(value = "token") String token);

    //修改指定的班级学生的坐标或学号
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/teacher/student/{studentId}/modify")
    Observable<BaseResponse> modifyClassStudentPositionOrSeatNumber(@Path(value = "studentId") String studentId, @Query(value = "token") String token, @Body Map<String, Object> reqBody);

    //获取班级里指定学生的家长列表
    @GET("/api/v1/teacher/student/{studentId}/parents")
    Observable<ClassStudentParentListResponse> getClassStudentParentList(@Path(value = "studentId") String studentId, @Query(value = "token") String token);

    //获取班级里的学生的班级动态时间轴
    @GET("/api/v1/teacher/class/{classId}/dynamic")
    Observable<StudentDynamicResponse> getStudentDynamicList(@Path(value = "classId") String classId, @Query(value = "page") int page, @Query(value = "token") String token);

    //获取班级全部学生的考勤记录(幼儿园)
    @GET("/api/v1/teacher/class/{classId}/clock")
    Observable<StudentKindergartenAttendanceResponse> getStudentKindergartenAttendance(@Path(value = "classId") String classId, @Query(value = "date") String date, @Query(value = "token") String token);

    //获取班级的考勤规则
    @GET("/api/v1/teacher/class/{classId}/clockConfig")
    Observable<ClassAttendanceConfigResponse> getClassAttendanceConfig(@Path(value = "classId") String classId, @Query(value = "token") String token);

    //修改班级的考勤规则
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/teacher/class/{classId}/clockConfig")
    Observable<BaseResponse> modifyClassAttendanceConfig(@Path(value = "classId") String classId, @Body Map<String, String> reqBody, @Query(value = "token") String token);

    //获取班级全部学生的考勤记录
    @GET("/api/v1/teacher/class/{classId}/clock")
    Observable<StudentAttendanceResponse> getStudentAttendance(@Path(value = "classId") String classId, @Query(value = "date") String date, @Query(value = "type") String type, @Query(value = "token") String token);

    //获取指定学生的考勤记录(幼儿园)
    @GET("/api/v1/teacher/student/{studentId}/clock")
    Observable<StudentKindergartenAttendanceDetailResponse> getStudentKindergartenAttendanceDetail(@Path(value = "studentId") String studentId, @Query(value = "date") String date, @Query(value = "token") String token);

    //获取指定学生的考勤记录
    @GET("/api/v1/teacher/student/{studentId}/clock")
    Observable<StudentAttendanceDetailResponse> getStudentAttendanceDetail(@Path(value = "studentId") String studentId, @Query(value = "date") String date, @Query(value = "token") String token);

    //修改指定考勤记录的考勤状态
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/teacher/student/{studentId}/clock/{clockId}/modify")
    Observable<BaseResponse> modifyStudentAttendanceStatus(@Path(value = "studentId") String studentId, @Path(value = "clockId") String clockId, @Query(value = "token") String token, @Body Map<String, Integer> reqBody);

    //获取班级学生的作业列表
    @GET("/api/v1/teacher/class/{classId}/work")
    Observable<BabyWorkListResponse> getStudentWorkList(@Path(value = "classId") String classId, @Query(value = "date") String date, @Query(value = "token") String token);

    //给班级学生布置作业
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/teacher/work/assign")
    Observable<BaseResponse> assignWork(@Query(value = "token") String token, @Body Map<String, Object> paramsMap);

    //删除指定的作业
    @GET("/api/v1/teacher/work/del/{Id}")
    Observable<BaseResponse> deleteStudentWork(@Path(value = "Id") String workId, @Query(value = "token") String token);

    //获取课程表
    @GET("/api/v1/teacher/class/{classId}/schedule/view")
    Observable<BabyCourseTableResponse> getCourseTable(@Path(value = "classId") String classId, @Query(value = "token") String token);

    //编辑课程表
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/teacher/class/{classId}/schedule/modify")
    Observable<BaseResponse> editCourseTable(@Path(value = "classId") String classId, @Query(value = "token") String token, @Body CourseTableEditRequest reqBody);

    //获取幼儿园食谱
    @GET("/api/v1/teacher/school/recipe")
    Observable<BabyRecipesResponse> getSchoolRecipes(@Query(value = "week") String week, @Query(value = "token") String token);

    /**
     * @param location 地址
     * @param token    token
     */
    @GET("/api/v1/police/callPolice")
    Observable<BaseResponse> callPolice(@Query(value = "location") String location, @Query(value = "token") String token);

    /**
     * 获取入班请求记录的数量
     *
     * @param token token
     */
    @GET("/api/v1/teacher/class/apply/count")
    Observable<ApplyToJoinClassCountResponse> getApplyToJoinClassCount(@Query(value = "token") String token);

    /**
     * 获取入班请求记录的列表
     *
     * @param classId 班级id
     * @param token   token
     */
    @GET("/api/v1/teacher/class/{classId}/apply/list")
    Observable<ApplyToJoinClassListResponse> getApplyToJoinClassList(@Path(value = "classId") String classId, @Query(value = "token") String token);

    /**
     * 同意入班
     *
     * @param ids   需要通过的请求记录的ID列表（,号分隔）
     * @param token token
     */
    @GET("/api/v1/teacher/class/apply/pass")
    Observable<BaseResponse> agreeToPassApplyToJoinClass(@Query(value = "ids") String ids, @Query(value = "token") String token);

    /**
     * 删除申请入班记录
     *
     * @param ids   需要删除的请求记录的ID列表（,号分隔）
     * @param token token
     */
    @DELETE("/api/v1/teacher/class/apply/del")
    Observable<BaseResponse> deleteApplyToJoinClassRecord(@Query(value = "ids") String ids, @Query(value = "token") String token);
}
