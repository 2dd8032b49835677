/*
 * Shared constants for the chatbot: the API base address, a default app configuration held as JSON
 * text, a price, payment type codes, preference key names and agreement page links.
 */
package com.zalnorex.chatbot.network;

public class Constants {

    /**
     * Not final, so it can be reassigned at runtime, and the static field means every reader sees
     * the new value.
     */
    public static String BASEURL = "https://api.example/";
    /**
     * A JSON object in text form with a version, a payment flag, contact fields and QR image
     * links.
     */
    public static String APP_CONFIG_STR = "{\n\t\t\"version\": \"1.1.2\",\n\t\t\"wxpay\": 1,\n\t\t\"qq\": \"\",\n\t\t\"wx\": \"100000000000\",\n\t\t\"vipwx\": \"https://work.weixin.qq.com/kfid/YOUR_KF_ID\",\n\t\t\"wxQrcode\": \"https://chat.example/tupian-4.26/weifufei.png\",\n\t\t\"vipWxQrcode\": \"https://chat.example/tupian-4.26/fufei.png\",\n\t\t\"phone\": \"0000-00000000\"\n\t}";
    /**
     * Held as a string, so it must be parsed before any arithmetic.
     */
    public static String PAY_VIP_PRICE = "39";
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String PRODUCT_NUM = "0025";
    public static final int PAYTYPE_WEIXIN = 1;
    public static final int PAYTYPE_ALI = 2;

    /**
     * Starts as null, since no value is set here.
     */
    public static String requestName;

    /**
     * Key names for saved preferences such as VIP status, send count and order number.
     */
    public static final String SPF_USERINFO = "spf_userinfo";
    public static final String SPF_ISVIP = "spf_isvip";
    public static final String SPF_SENDCOUNT = "spf_sendcount";
    public static final String SPF_PRIVACY = "spf_privacy";
    public static final String SPF_FIRST_ENTER = "spf_first_enter";
    public static final String SPF_ORDERNO = "spf_orderno";

    public static final String URL_TERMS = "https://docs.example/agreement/chat_bxt_terms.html";
    public static final String URL_PRIVACY = "https://docs.example/agreement/chat_bxt_privacy.html";


}
