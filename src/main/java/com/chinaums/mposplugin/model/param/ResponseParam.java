/*
 * data and extra start as new, empty objects, so callers can set their fields without a null
 * check; sub_code_platform starts null.
 */
package com.chinaums.mposplugin.model.param;

import com.chinaums.mposplugin.model.param.data.ResponseData;
import com.chinaums.mposplugin.model.param.data.ResponseExtra;

/**
 * ums_response 的内容：交易数据、附加数据和子返回码来源
 */
public class ResponseParam {
    public ResponseData data = new ResponseData();
    public ResponseExtra extra = new ResponseExtra();
    public String sub_code_platform;
}
