/*
 * Starts the scanner activity for a result, then reads the scanned text from the Intent that
 * onActivityResult receives.
 */
package com.dortaria.backhome.util;

import android.app.Activity;
import android.content.Intent;

import com.dortaria.backhome.common.ZBarQRCodeScannerActivity;

/**
 * Function: 工具类用来帮助我们用最少的代码实现扫码操作和取得结果
 */
public class ZBarQRCodeScanHelper {

    public static void openQRScanner(Activity mActivity,int requestCode) {
        ZBarQRCodeScannerActivity.showThisActivityForResult(mActivity,requestCode);
    }

    public static String obtainScanResult(int resultCode, Intent data) {
        String resultContent = null;
        // Any result code other than RESULT_OK, such as a cancel, returns null.
        if (resultCode == Activity.RESULT_OK){
            resultContent = data.getStringExtra("scan_result");
        }
        return resultContent;
    }
}
