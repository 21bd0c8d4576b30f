package com.dortaria.backhome.util;

import java.util.List;

abstract public class PermissionUtil$OnPermissionResultListener$$CC {
    static public void onDenied(PermissionUtil.OnPermissionResultListener listener, List permissions) {
        {
        }
    }
}
