package com.chinaums.mposplugin;

import com.baidu.location.BDLocation;

/**
 * 定位结果回调。收到的定位保存到 LocationHelper，子类在 super 之后处理；没有定位时 location 为 null。
 */
public class LocationCallback {
    public void onReceiveLocation(BDLocation location) {
        // A null location is stored too, which clears the previous fix.
        LocationHelper.update(location);
    }
}
