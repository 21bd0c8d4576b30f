/*
 * Static helpers that unwrap a BaseResponse in an API call chain. A null response becomes a plain
 * Exception with the localized network-error text. An unsuccessful response becomes an
 * ApiAccessException carrying its code and msg. A successful response passes on as its data or as
 * the whole response.
 */
package com.dortaria.backhome.common.network.util;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.exception.ApiAccessException;

/**
 * response统一处理
 */
public class ResponseHandler {

    /**
     * Throws even when called through reflection, so the class is only ever used through its
     * static methods.
     */
    private ResponseHandler() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 处理响应
     * @param response 响应
     * @param <T> 数据对象类型
     * @return 转换后的数据对象
     */
    public static <T> T handleResponse(BaseResponse<T> response) throws Exception {
        if (response == null) {
            throw new Exception(ContextHolder.getContext().getString(R.string.common_str_network_error));
        } else if (!response.isSuccessful()) {
            throw new ApiAccessException(response.code, response.msg);
        } else {
            return response.data;
        }
    }

    /**
     * 处理响应
     * @param response 响应
     * @return 响应对象
     */
    public static BaseResponse handleBaseResponse(BaseResponse response) throws Exception {
        // Same checks as handleResponse, for calls where the caller wants the envelope itself
        // rather than only its data.
        if (response == null) {
            throw new Exception(ContextHolder.getContext().getString(R.string.common_str_network_error));
        } else if (!response.isSuccessful()) {
            throw new ApiAccessException(response.code, response.msg);
        } else {
            return response;
        }
    }

}
