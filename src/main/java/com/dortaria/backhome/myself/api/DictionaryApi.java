package com.dortaria.backhome.myself.api;

import com.dortaria.backhome.parent.api.result.RelationDictionaryResponse;
import com.dortaria.backhome.teacher.api.result.StudentPositionResponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 数据字典API
 * （1）学员岗位字典
 * （2）宝宝关系字典
 *
 */

public interface DictionaryApi {

    /**
     * 获取学员岗位字典
     *
     * GET /api/v1/dict/studentPosition
     *
     */
    @GET("/api/v1/dict/studentPosition")
    Observable<StudentPositionResponse> getStudentPositionDictionary(@Query("token") String token);


    /**
     * 获取宝宝关系字典
     *
     * GET /api/v1/dict/babyRelation
     *
     */
    @GET("/api/v1/dict/babyRelation")
    Observable<RelationDictionaryResponse> getBabyRelationDictionary(@Query("token") String token);
}
