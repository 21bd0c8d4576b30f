package com.dortaria.lib.base.util;

import java.util.regex.Pattern;

/**
 * 描述：格式校验工具
 */
public class PatternUtil {

    /**
     * 11-digit mainland mobile number.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * 15-digit (old, all digits) or 18-digit (last may be X) resident ID number.
     */
    private static final Pattern ID_CARD_15 = Pattern.compile("^[1-9]\\d{5}\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}$");
    private static final Pattern ID_CARD_18 = Pattern.compile("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$");
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CARD_CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private PatternUtil() {
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE_NUMBER.matcher(text).matches();
    }

    /**
     * A 15-digit ID number with a valid birth date part, or an 18-digit one whose last character
     * matches its check code (GB 11643).
     */
    public static boolean isIdCardNumber(String text) {
        if (text == null) {
            return false;
        }
        if (ID_CARD_15.matcher(text).matches()) {
            return true;
        }
        if (!ID_CARD_18.matcher(text).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (text.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        return Character.toUpperCase(text.charAt(17)) == ID_CARD_CHECK_CODES[sum % 11];
    }
}
