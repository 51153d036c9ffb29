package com.chinaums.mposplugin.model;

/**
 * IC卡公钥（RID）或应用（AID）参数的一条
 */
public class CardPublicKeyDetail {
    public String rid;
    public String keyIndex;
    public String modulus;
    public String exponent;
    public String expireDate;
}
