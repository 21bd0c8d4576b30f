// Stand-in for Tencent Location SDK (com.tencent.map.geolocation): the options of a location request.
package com.tencent.map.geolocation;

public final class TencentLocationRequest {

    private int requestLevel;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }
}
