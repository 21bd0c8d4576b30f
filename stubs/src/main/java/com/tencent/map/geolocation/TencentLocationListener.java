// Stand-in for Tencent Location SDK (com.tencent.map.geolocation): receives fixes from TencentLocationManager.
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
