/*
 * Base for every outgoing request: the constructor fills client version, platform, device id, app
 * name and, unless location is hidden, the position fields, and subclasses add their own public
 * fields and a function code. toJsonString serializes the whole object, subclass fields included,
 * with one shared Gson instance. buildRiskInfo returns a device-fingerprint JSON without assigning
 * it, so riskInfo stays empty unless it is set separately.
 */
package com.chinaums.mposplugin.net.base;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.DeviceUtil;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.AppInfo;
import com.chinaums.mposplugin.DeviceConfig;
import com.chinaums.mposplugin.LocationHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest {

  // 版本号(终端发送)
  public String cliVer;
  // 设备类型(终端发送)
  public String dType;
  // 设备标示
  public String udid;
  // 经度(终端发送)
  public String locX;
  // 纬度(终端发送)
  public String locY;
  // 应用名
  public String appName;
  // 风控信息
  public String riskInfo;

  // 位置信息
  public String sourceLocation;

  public BaseRequest() {
    cliVer = AppInfo.getVersion();
    dType = AppInfo.getPlatform();
    udid = DeviceConfig.getDeviceId();
    // When AppConfig.hideLocation is set, longitude, latitude and sourceLocation are all sent as
    // empty strings rather than null, and the fingerprint map also gets an empty sourceLocation.
    locX = AppConfig.hideLocation ? "" : LocationHelper.getLongitude();
    locY = AppConfig.hideLocation ? "" : LocationHelper.getLatitude();
    appName = AppInfo.getAppName();
    sourceLocation = AppConfig.hideLocation ? "" : LocationHelper.getAddress();
    riskInfo = "";
  }

  /**
   * HTML escaping is disabled so characters such as <, > and & stay literal in the JSON instead of
   * becoming unicode escapes.
   */
  private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  /**
   * 校验失败时返回false
   */
  public boolean validate() {
    return true;
  }

  /**
   * 功能号
   */
  public abstract String getFunctionCode();

  /**
   * Transient, so Gson leaves it out of the JSON; it holds the last string toJsonString produced.
   */
  public transient String _rawJson;

  /**
   * 使用GSON把对象转成json字符串，以便发送网络消息
   */
  public String toJsonString() {
    _rawJson = gson.toJson(this);
    return _rawJson;
  }

  /**
   * 设备指纹信息
   */
  public String buildRiskInfo(String ip) {
    Map map = new HashMap();
    map.put("imei", DeviceConfig.getDeviceId());
    map.put("imsi", DeviceConfig.getImsi());
    map.put("wifimac", DeviceConfig.getWifiMac());
    map.put("ip", ip);

    map.put("root", DeviceUtil.isRoot() ? "1" : "0");
    map.put("xposed", DeviceUtil.isXposed(MyApplication.getContext()) ? "1" : "0");

    map.put("riskClientId", DeviceUtil.getRiskClientId(MyApplication.getContext()));//设备指纹
    map.put("sourceLocation", sourceLocation);//位置信息
    return gson.toJson(map);
  }

  /**
   * 这个请求请求时应该显示一个什么样的Message到界面上
   */
  public int[] getRequestingMsg() {
    return new int[] { R.string.umsmpospi_connectInternet };
  }
}
