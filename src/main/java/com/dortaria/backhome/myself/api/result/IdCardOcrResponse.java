/*
 * Response whose IdData payload holds identity-card text fields as plain strings: id_number, name,
 * sex, address, birth, authority and valid_date, with no parsing or validation of any of them.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.io.Serializable;

@NotProguard
public class IdCardOcrResponse extends BaseResponse<IdCardOcrResponse.IdData> {

    @NotProguard
    public class IdData implements Serializable {
        public String id_number;
        public String name;
        public String sex;
        public String address;
        public String birth;
        public String authority;
        public String valid_date;
    }
}
