/*
 * Holds one payment option as shown to the user: its display name, icon resource and pay type
 * code. Two instances are equal when all three fields match. The hash code mixes the same three
 * fields, so it stays consistent with equals.
 */
package com.dortaria.backhome.myself.pay;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

public class PaymentMethodBean {

    @NonNull
    public String name;
    @DrawableRes
    public int iconRes;
    @PaymentUtil.PayTypeValue
    public int payType;

    public PaymentMethodBean(@NonNull String name, @DrawableRes int iconRes, @PaymentUtil.PayTypeValue int payType) {
        this.name = name;
        this.iconRes = iconRes;
        this.payType = payType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        PaymentMethodBean bean = (PaymentMethodBean) obj;
        return iconRes == bean.iconRes
                && payType == bean.payType
                && name.equals(bean.name);
    }


    @Override
    public int hashCode() {
        // name is used without a null check here and in equals, so it must never be null.
        int result = name.hashCode();
        result = 31 * result + iconRes;
        result = 31 * result + payType;
        return result;
    }
}
