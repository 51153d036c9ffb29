/*
 * Pairs a request carrying a box id, update and force flags and a list of card public key details
 * with a response that adds nothing to NormalResponse, so success is judged only by respCode and
 * errCode.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.AppInfo;
import com.chinaums.mposplugin.model.CardPublicKeyDetail;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

import java.util.List;

public class UpdateDeviceRidOrAidAction {

  public static class Request extends BaseRequest {
    public String msgType = "71000556";
    public String orderSource = AppInfo.getPlatform();
    public String boxId;
    public String isUpdated;
    public List<CardPublicKeyDetail> keyList;
    public String isForce;

    @Override
    public String getFunctionCode() {
      return "81010004";
    }

    @Override
    public int[] getRequestingMsg() {
      // Replaces the default progress message resource that BaseRequest returns.
      return new int[] { R.string.umsmpospi_pos_activing };
    }
  }

  public static class Response extends NormalResponse {
  }
}
