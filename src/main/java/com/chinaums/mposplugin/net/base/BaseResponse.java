/*
 * Base for parsed responses: fromJsonString builds a subclass from JSON and keeps the source text.
 * The Parcelable support sends only the class name and that text, and the receiving side rebuilds
 * the object by parsing again. Subclasses decide success and error text through the three abstract
 * methods.
 */
package com.chinaums.mposplugin.net.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.chinaums.mposplugin.DebugLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class BaseResponse implements Parcelable {
  /**
   * 解析错误码
   */
  public abstract String getErrorCode();

  /**
   * 解析错误消息
   */
  public abstract String getErrorMsg();

  /**
   * 解析响应码，返回true代表有错，false代表没错
   */
  public abstract boolean hasError();

  private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  /**
   * 从JSON生成对象
   */
  public static <T extends BaseResponse> T fromJsonString(String jsonString, Class<T> cls) {
    T res = gson.fromJson(jsonString, cls);
    // Kept so writeToParcel can send the exact JSON; field changes made after parsing are not
    // carried across a parcel.
    res._rawJson = jsonString;
    return res;
  }

  public transient String _rawJson;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.getClass().getName());
    dest.writeString(_rawJson);
  }

  public static final Creator<BaseResponse> CREATOR = new Creator<BaseResponse>() {
    public BaseResponse createFromParcel(Parcel source) {
      String className = source.readString();
      String rawJsonString = source.readString();

      Class cls;
      try {
        cls = Class.forName(className);
      } catch (ClassNotFoundException e) {
        DebugLog.logError("反序列化出错：", e);
        // A class name that cannot be loaded in this process makes the parcel unpack to null
        // instead of throwing.
        return null;
      }

      return fromJsonString(rawJsonString, cls);
    }

    public BaseResponse[] newArray(int size) {
      return new BaseResponse[size];
    }
  };

}
