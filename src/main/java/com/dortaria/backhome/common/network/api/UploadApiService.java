/*
 * Declares a Retrofit multipart POST of a file part and named form parts, with the token as a
 * query parameter; the leading slash resolves the path against the base URL's host.
 */
package com.dortaria.backhome.common.network.api;

import com.dortaria.backhome.common.network.api.result.UploadResponse;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface UploadApiService {

    //上传头像
    @Multipart
    @POST("/api/v1/file/upload")
    Observable<UploadResponse> uploadAvatar(@Query("token") String token, @Part MultipartBody.Part file, @PartMap Map<String, RequestBody> map);
}
