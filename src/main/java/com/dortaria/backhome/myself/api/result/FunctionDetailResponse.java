/*
 * BaseResponse whose data payload is one FunctionItem, with no added members.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;

public class FunctionDetailResponse extends BaseResponse<FunctionItem> {

}
