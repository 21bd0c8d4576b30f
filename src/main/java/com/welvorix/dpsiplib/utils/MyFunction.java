package com.welvorix.dpsiplib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Base64;


import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyFunction {
    public static boolean enabled = true;
    public final static String PHONE_STATE_ACTION = "android.intent.action.PHONE_STATE";
    public final static String APP_OFFLINE_ACTION = "com.action.welvorix.appOffline";
    public final static String APP_ONLINE_ACTION = "com.action.welvorix.appOnline";
    public final static String NEW_CALL_IN_ACTION = "com.action.welvorix.newCallin";
    public final static String CALL_HANGUP_ACTION = "com.action.welvorix.callHangup";
    public final static String LOGIN_OK_ACTION = "com.action.welvorix.loginok";
    public static boolean flagM = false;

    public static final String CMD_A = "ta";
    public static final String CMD_B = "gsfnl";
    public static final String CMD_C = "gsfnla";
    public static final String CMD_D = "sf";
    public static final String CMD_E = "sfa";
    public static int counter = 1;
    public static long startTime;
    public static long endTime;

    public static final String CMD_G = "ol";
    public static final String CMD_H = "ola";
    public static final String CMD_I = "cl";
    public static final String CMD_J = "cla";

    public static final String CMD_K = "gcnl";
    public static final String CMD_L = "gcnla";
    public static final String CMD_M = "gsp";
    public static final String CMD_N = "gspa";

    public static final String CMD_O = "sc";
    public static final String CMD_P = "sca";

    public static final String CMD_Q = "ghl";
    public static final String CMD_R = "ghla";
    public static final String CMD_S = "ghp";
    public static final String CMD_T = "t";
    public static final String CMD_U = "ghpa";
    public static final String CMD_V = "shs";
    public static final String CMD_W = "shsa";
    public static final String CMD_X = "gmrn";
    public static final String CMD_Y = "gmrna";
    public static final String CMD_Z = "smr";
    public static final String CMD_JQ = "ghc";
    public static final String CMD_JR = "ghca";
    public static int status = 0;


    public static boolean isIpAddress(String value) {
        if (value == null || value.length() == 0) {
            return true;
        } else if (value.length() < 7) {
            return false;
        }

        value = value.trim();
        boolean flag = false;
        if (value.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            String tmp[] = value.split("\\.");
            if (Integer.parseInt(tmp[0]) < 255)
                if (Integer.parseInt(tmp[1]) < 255)
                    if (Integer.parseInt(tmp[2]) < 255)
                        if (Integer.parseInt(tmp[3]) < 255)
                            flag = true;
        }

        return flag;
    }

    /**
     * These are native methods, so the library providing them must be loaded before any call,
     * otherwise UnsatisfiedLinkError is thrown.
     */
    public static native String AesBase64Decode(String input, int flag);

    public static native String AesEncode2Base64(String input, int flag);

    /**
     * Decodes the first flag characters of input (callers pass input.length()) with
     * android.util.Base64; null if they are not valid Base64.
     */
    public static byte[] Base64Decode(String input, int flag) {
        byte[] bytes = input.getBytes();
        try {
            return Base64.decode(bytes, 0, Math.min(flag, bytes.length), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encodes the first flag bytes of input with android.util.Base64, on one line.
     */
    public static String Base64Encode(byte[] input, int flag) {
        return Base64.encodeToString(input, 0, Math.min(flag, input.length), Base64.NO_WRAP);
    }

    public static native String GetAesRandom();

    public static native void setAesRandom(String key, int len);

    public static String serverAddress = "server.example:8086";
    public static String valueQ;
    public static String valueR;
    public static String valueS;
    public static String valueT;
    public static String valueU;
    public static String valueV;

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    public static final String CMD_LOGIN = "login";

    public final static String LOGIN_RESULT_SUCCESS = "success";
    public static Map<Integer, String> codeMessages = new HashMap<Integer, String>();


    /**
     * Creates the directory on the first call, but a failure of mkdirs is ignored, so the returned
     * path may not exist. The path ends with '/', ready for a file name to be appended.
     */
    public static String getLogDirectory() {
        String path1 = "/mnt/sdcard/digides/log/";
        File file = new File(path1);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path1;
    }

    public static String formatNow() {
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMhhmmssyyyy");
        String dateNowStr = formatter.format(now);
        return dateNowStr;
    }

    /**
     * Returns null if the package info lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            name = info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }


    /**
     * Runtime.exec(String) splits the command on whitespace with no shell, so quotes, pipes and
     * redirection are not interpreted. waitFor blocks the calling thread until the process exits.
     * Returns the exit code, or -1 if starting or waiting fails.
     */
    public static int execCommand(String cmd) {
        DPLog.logInfo("exec " + cmd);
        int ret = -1;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            ret = process.waitFor();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }
}
