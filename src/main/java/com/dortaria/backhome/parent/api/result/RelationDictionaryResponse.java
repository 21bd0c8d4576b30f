/*
 * Declares a reply whose payload is a flat map of string keys to string values, with no members of
 * its own.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.Map;

@NotProguard
public class RelationDictionaryResponse extends BaseResponse<Map<String,String>> {
}
