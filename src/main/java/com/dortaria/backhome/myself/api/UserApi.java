package com.dortaria.backhome.myself.api;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.myself.api.result.CheckOrderResponse;
import com.dortaria.backhome.myself.api.result.FunctionDetailResponse;
import com.dortaria.backhome.myself.api.result.FunctionListResponse;
import com.dortaria.backhome.myself.api.result.IdCardOcrResponse;
import com.dortaria.backhome.myself.api.result.LoginResponse;
import com.dortaria.backhome.myself.api.result.PlaceOrderResponse;
import com.dortaria.backhome.myself.api.result.RegisterResponse;
import com.dortaria.backhome.myself.api.result.ServiceListResponse;
import com.dortaria.backhome.myself.api.result.ServiceTypeResponse;
import com.dortaria.backhome.myself.api.result.TradingItemResponse;
import com.dortaria.backhome.myself.api.result.TradingListResponse;
import com.dortaria.backhome.myself.api.result.UserInfoResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 用户中心API(包含用户功能、用户订单)
 */
public interface UserApi {

    /**
     * 用户登录API
     *
     * POST /api/v1/auth/login
     *
     * @param phone 手机号码
     * @param password 密码
     */
    @FormUrlEncoded
    @POST("/api/v1/auth/login")
    Observable<LoginResponse> login(@Field("phone") String phone, @Field("password") String password);

    /**
     * 发送验证码API
     *
     * GET /api/v1/captcha/send
     *
     * @param phone 手机号码
     * @param verifyKey 行为验证码验证成功之后返回的key
     * @param tpl 模板
     */
    @GET("/api/v1/captcha/send")
    Observable<BaseResponse> sendCaptcha(@Query("phone") String phone, @Query("verifyKey") String verifyKey,
                                         @Query("tpl") String tpl);

    /**
     * 根据token获取用户详情
     *
     * GET /api/v1/user/detail
     *
     * @param token 用户token
     */
    @GET("/api/v1/user/detail")
    Observable<UserInfoResponse> getUserDetail(@Query("token") String token);

    /**
     * 根据用户id，获取用户详情
     *
     * GET /api/v1/user/detail/{id}
     *
     * @param id 用户的id
     */
    @GET("/api/v1/user/detail/{id}")
    Observable<UserInfoResponse>  getUserDetailById(@Path("id") String id, @Query("token") String token);

    /**
     * 获取类型列表（对应服务类型）
     *
     * GET /api/v1/providerClass
     *
     */
    @GET("/api/v1/providerClass")
    Observable<ServiceTypeResponse> getServiceTypes(@Query("type") int typeId, @Query("token") String token);

    /**
     *
     * GET /api/v1/provider
     *
     * 分页获取服务列表
     *
     * @param classId 服务分类id
     * @param page 页数
     *
     */
    @GET("/api/v1/provider")
    Observable<ServiceListResponse> getServiceList(@Query("token") String token, @Query("class_id") int classId, @Query("page") int page);

    /**
     * 获取项目套餐
     *
     * GET /api/v1/packages
     *
     * @param babyId 宝宝ID
     * @param page 页码
     */
    @GET("/api/v1/packages")
    Observable<FunctionListResponse> getPackages(@Query("baby_id") String babyId, @Query("page") int page,
                                                 @Query("token") String token);

    /**
     *
     * GET /api/v1/packagesShow
     *
     * 课程套餐详情
     * @param babyId    宝宝id
     * @param packageId 课程套餐id
     * @param token     认证token
     */
    @GET("/api/v1/packagesShow")
    Observable<FunctionDetailResponse> getPackageDetail(@Query("baby_id") String babyId, @Query("p_id") String packageId,
                                                        @Query("token") String token);

    /**
     * 获取待支付交易详情
     *
     * GET /api/v1/tradingShow
     *
     * @param tradingId 交易Id
     * @param token token 认证编号
     */
    @GET("/api/v1/tradingShow")
    Observable<TradingItemResponse> getTradingItem(@Query("p_id") String tradingId, @Query("token") String token);

    /**
     * 获取交易详情列表
     *
     * 接口
     * GET /api/v1/tradingList
     *
     * @param page 分页页数
     * @param token 认证token
     */
    @GET("/api/v1/tradingList")
    Observable<TradingListResponse> getTradingList(@Query("page") int page, @Query("token") String token);

    /**
     * 下单(记录订单，等待支付）
     *
     * GET /api/v1/unifiedorder
     *
     */
    @GET("/api/v1/unifiedorder")
    Observable<PlaceOrderResponse> placeOrder(@Query("baby_id") String babyId, @Query("p_id") String packageId,
                                              @Query("pay_type") String payType, @Query("token") String token);

    /**
     * 获取交易单状态
     *
     * GET /api/v1/checkOrder
     *
     * @param orderId 第三方交易单号
     * @param token token
     */
    @GET("/api/v1/checkOrder")
    Observable<CheckOrderResponse> checkOrder(@Query("order_id") String orderId, @Query("token") String token);


    /**
     * 修改用户信息
     *
     * POST /api/v1/user/modify
     *
     * @param token 用户token
     * @param data 待上传的用户信息
     *
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/user/modify")
    Observable<BaseResponse> modifyUserInfo(@Query("token") String token, @Body Map<String, Object> data);

    /**
     * 修改用户单个字段
     *
     * POST /api/v1/user/modify
     *
     * @param token 用户token
     * @param data 待上传的用户信息
     *
     * nickname 昵称
     * signature 个性签名
     * avatar 头像，注意：这里应该是图片地址
     * gender 性别（1为男，2为女）
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/user/modify")
    Observable<BaseResponse> modifyUserFields(@Query("token") String token, @Body Map<String, String> data);

    /**
     * 意见反馈
     *
     * POST /api/v1/user/feedback
     *
     * @param token 用户token
     * @param data 反馈类型、内容和图片地址
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/user/feedback")
    Observable<BaseResponse> submitFeedback(@Query("token") String token, @Body Map<String, Object> data);

    /**
     * 注册API
     *
     * POST /api/v1/auth/register
     *
     * @param data 注册信息
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/auth/register")
    Observable<RegisterResponse> register(@Body Map<String, String> data);

    /**
     * 身份证Ocr识别
     *
     * POST /api/v1/user/idcardocr
     *
     * @param token 用户token
     * @param path 图片数据
     * @param type 正反面
     */
    @FormUrlEncoded
    @POST("/api/v1/user/idcardocr")
    Observable<IdCardOcrResponse> uploadIdCardOcr(@Query("token") String token, @Field("path") String path,
                                                  @Field("type") String type);

    /**
     * 修改用户密码
     *
     * POST /api/v1/user/passwordModify
     *
     * @param token 用户token
     * @param data 密码信息
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/user/passwordModify")
    Observable<BaseResponse> modifyPassword(@Query("token") String token, @Body Map<String, String> data);

    /**
     * 重置用户密码
     *
     * POST /api/v1/auth/passwordReset
     * @param data 重置信息
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/auth/passwordReset")
    Observable<BaseResponse> resetPassword(@Body Map<String, String> data);


    /**
     * 用户认证
     *
     * POST /api/v1/user/auth
     *
     * @param token 用户token
     * @param data 认证信息
     */
    @Headers({"Content-Type:application/json", "Accept:application/json"})
    @POST("/api/v1/user/auth")
    Observable<BaseResponse> authenticateUser(@Query("token") String token, @Body Map<String, String> data);

}
