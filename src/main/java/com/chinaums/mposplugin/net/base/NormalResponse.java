/*
 * Decides success from two code pairs: respCode, when present, takes priority over errCode for
 * both the error flag and the reported code, and respInfo takes priority over errInfo for the
 * message.
 */
package com.chinaums.mposplugin.net.base;

import org.apache.commons.lang3.StringUtils;

public abstract class NormalResponse extends BaseResponse {
  public String errInfo;
  public String errCode;
  public String respInfo;
  public String respCode;

  public NormalResponse() {
  }

  @Override
  public boolean hasError() {
    // A blank errCode throws even when respCode is set. Otherwise a respCode of "05" gives an
    // error whatever errCode holds, and a blank respCode with errCode "0000" gives success.
    if (StringUtils.isBlank(errCode)) {
      throw new RuntimeException("没有响应码");
    } else {
      if (StringUtils.isNotBlank(respCode) && !"00".equals(this.respCode)) {
        return true;
      } else {
        return !"0000".equals(this.errCode);
      }
    }
  }

  @Override
  public String getErrorCode() {
    if (StringUtils.isNotBlank(this.respCode)) {
      return this.respCode;
    } else if (StringUtils.isNotBlank(this.errCode)) {
      return this.errCode;
    } else {
      return "?";
    }
  }

  @Override
  public String getErrorMsg() {
    if (StringUtils.isNotBlank(this.respInfo)) {
      return this.respInfo;
    } else if (StringUtils.isNotBlank(this.errInfo)) {
      return this.errInfo;
    } else {
      return "UNKNOWN";
    }
  }
}
