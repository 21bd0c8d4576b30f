package com.welvorix.dpsiplib.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    public MD5Util() {
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, or "" if MD5 or UTF-8 is
     * unavailable.
     */
    public static String md5(String s) {
        String result = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = s.getBytes("UTF-8");
            md.update(bytes);
            bytes = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; ++i) {
                // 0xFF & turns the signed byte into 0..255. Single-digit values get a leading
                // zero, so 0x0a becomes "0a" and not "a".
                if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                    hexString.append("0");
                    hexString.append(Integer.toHexString(0xFF & bytes[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & bytes[i]));
                }
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }
}
