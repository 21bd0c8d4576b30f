/*
 * Decodes the topic list, whose payload is a plain list of TopicBean.
 */
package com.dortaria.backhome.community.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class TopicListResponse extends BaseResponse<List<TopicBean>> {
}
