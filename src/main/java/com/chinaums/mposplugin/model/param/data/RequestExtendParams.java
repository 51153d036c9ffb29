/*
 * Carries a free-form String-to-String extension map for a request, which stays null until a
 * caller assigns it.
 */
package com.chinaums.mposplugin.model.param.data;

import java.util.Map;

public class RequestExtendParams {
    public Map<String,String> extension;

    public Map getExtension() {
        return extension;
    }
}
