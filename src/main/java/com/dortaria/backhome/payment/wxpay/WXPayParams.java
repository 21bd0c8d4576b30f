package com.dortaria.backhome.payment.wxpay;

/**
 * Order parameters for a WeChat payment request, as signed by the server.
 */
public class WXPayParams {

    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String packageValue;
    public String sign;
}
