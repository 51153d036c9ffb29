package com.chinaums.mposplugin.model;

/**
 * IC卡公钥（RID）或应用（AID）参数的一条
 */
public class CardPublicKeyDetail {
}
