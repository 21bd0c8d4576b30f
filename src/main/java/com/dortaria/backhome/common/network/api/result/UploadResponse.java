/*
 * Response type for file uploads whose data is a string map; getPath reads the uploaded file's
 * path from that map.
 */
package com.dortaria.backhome.common.network.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.Map;

/**
 * 上传文件的基类
 */
@NotProguard
public class UploadResponse extends BaseResponse<Map<String,String>> {
    /**
     * Returns null when the data map has no "path" key.
     */
    public String getPath(){
        return data.get("path");
    }
}
