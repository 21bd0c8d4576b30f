package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.Map;

/**
 * 设置学生职位
 *
 */
@NotProguard
public class StudentPositionResponse extends BaseResponse<Map<String, String>> {
}
