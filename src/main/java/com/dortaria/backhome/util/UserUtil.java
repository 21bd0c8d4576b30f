/*
 * Keeps the signed-in user's session data (token, phone, role choice, profile JSON, avatar and a
 * profile update time) in a key-value store reached through SPUtil with the context from
 * ContextHolder. Each getter casts the stored object to the type its setter writes, so a key must
 * always be written with one type or the cast throws ClassCastException. Role name and value are
 * saved together. The profile is kept as a JSON string. clearAllUserInfo removes the keys so that
 * later reads fall back to each getter's default.
 */
package com.dortaria.backhome.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.lib.base.util.JSONUtil;
import com.dortaria.lib.base.util.SPUtil;

public class UserUtil {
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_IS_LOGIN = "islogin";
    private static final String KEY_USER_PHONE = "phone";
    private static final String KEY_USER_CHECKED = "user_checked";

    /**
     * Public, unlike the other keys, so it can be used outside this class.
     */
    public static final String KEY_USER_TYPE_VALUE_SELECTED = "user_type_value_selected";

    private static final String KEY_USER_TYPE_NAME_SELECTED = "user_type_name_selected";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_USER_AVATAR = "user_avatar";

    private static final String KEY_USER_INFO_UPDATE_TIMESTAMP = "user_info_update_timestamp";

    public static String getUserToken(){
        // With no saved token this yields an empty string, so a missing token shows as empty
        // rather than null.
        String saveUserTokenValue = (String) SPUtil.get(ContextHolder.getContext(), KEY_USER_TOKEN, "");
        return saveUserTokenValue;
    }

    public static void saveUserToken(@NonNull String tokenValue){
        SPUtil.put(ContextHolder.getContext(),KEY_USER_TOKEN,tokenValue);
    }

    public static void removeUserToken(){
        SPUtil.remove(ContextHolder.getContext(),KEY_USER_TOKEN);
    }
    public static boolean isUserChecked(){
        boolean isChecked = (Boolean) SPUtil.get(ContextHolder.getContext(), KEY_USER_CHECKED, false);
        return isChecked;
    }

    public static void saveUserChecked(boolean checked){
        SPUtil.put(ContextHolder.getContext(), KEY_USER_CHECKED,checked);
    }

    /**
     * Name and value go into two separate entries, and getUserRoleTypeDisplay and getUserRoleType
     * each read back only their own entry.
     */
    public static void saveUserRoleType(@NonNull String roleType,int roleValue){
        SPUtil.put(ContextHolder.getContext(), KEY_USER_TYPE_NAME_SELECTED,roleType);
        SPUtil.put(ContextHolder.getContext(), KEY_USER_TYPE_VALUE_SELECTED,roleValue);
    }

    public static String getUserRoleTypeDisplay(){
        // With nothing saved, the display name falls back to the localized
        // main_popup_role_type_parent string, while getUserRoleType falls back to 1.
        String role_type = (String) SPUtil.get(ContextHolder.getContext(), KEY_USER_TYPE_NAME_SELECTED,ContextHolder.getContext().getString(R.string.main_popup_role_type_parent));
        return role_type;
    }

    public static int getUserRoleType(){
        int role_value = (int) SPUtil.get(ContextHolder.getContext(), KEY_USER_TYPE_VALUE_SELECTED,1);
        return role_value;
    }

    public static void saveUserInfoJSON(@NonNull UserInfo userInfoJSON){
        SPUtil.put(ContextHolder.getContext(),KEY_USER_INFO,JSONUtil.toJson(userInfoJSON));
    }

    public static UserInfo getUserInfo(){
        String jsonData = (String) SPUtil.get(ContextHolder.getContext(), KEY_USER_INFO, "");
        // No stored JSON gives null; otherwise the result is whatever JSONUtil parses from the
        // string.
        if (TextUtils.isEmpty(jsonData)){
            return null;
        }
        UserInfo userInfo = JSONUtil.fromJson(jsonData,UserInfo.class);
        return userInfo;
    }

    /**
     *
     * @return 用户的 id_type，没有拿到数据时返回0
     */
    public static int getUserIdType(){
        String jsonData = (String) SPUtil.get(ContextHolder.getContext(), KEY_USER_INFO, "");
        // The value 0 covers two cases: no stored JSON, or JSONUtil.fromJson returning null;
        // otherwise the id_type field of the parsed profile is returned.
        if (TextUtils.isEmpty(jsonData)){
            return 0;
        }
        UserInfo userInfo = JSONUtil.fromJson(jsonData,UserInfo.class);
        if (userInfo != null){
            return userInfo.id_type;
        }
        return 0;
    }

    public static String getUserAvatar(){
        String userAvatar = (String) SPUtil.get(ContextHolder.getContext(), KEY_USER_AVATAR, "");
        // TextUtils.isEmpty also treats a null stored value as empty, so the method returns ""
        // instead of null in both cases.
        if (TextUtils.isEmpty(userAvatar)){
            return  "";
        }
        return userAvatar;
    }

    public static void saveUserAvatar(String avatar){
        SPUtil.put(ContextHolder.getContext(), KEY_USER_AVATAR, avatar);
    }

    /**
     * Removes each key this class defines, including the login flag and update timestamp;
     * afterwards getters return their defaults, e.g. getUserRoleType gives 1 and getUserInfo gives
     * null.
     */
    public static void clearAllUserInfo(){
            SPUtil.remove(ContextHolder.getContext(),KEY_USER_TOKEN);
            SPUtil.remove(ContextHolder.getContext(), KEY_USER_CHECKED);
            SPUtil.remove(ContextHolder.getContext(), KEY_USER_IS_LOGIN);

        SPUtil.remove(ContextHolder.getContext(), KEY_USER_PHONE);

            SPUtil.remove(ContextHolder.getContext(), KEY_USER_TYPE_NAME_SELECTED);
            SPUtil.remove(ContextHolder.getContext(), KEY_USER_TYPE_VALUE_SELECTED);

            SPUtil.remove(ContextHolder.getContext(), KEY_USER_TYPE_NAME_SELECTED);
            SPUtil.remove(ContextHolder.getContext(), KEY_USER_TYPE_VALUE_SELECTED);

        SPUtil.remove(ContextHolder.getContext(), KEY_USER_INFO);
        SPUtil.remove(ContextHolder.getContext(), KEY_USER_INFO_UPDATE_TIMESTAMP);
        SPUtil.remove(ContextHolder.getContext(), KEY_USER_AVATAR);
    }

    public static String getUserPhone() {
        return (String) SPUtil.get(ContextHolder.getContext(), KEY_USER_PHONE,"");
    }

    public static void saveUserPhone(String phone) {
        SPUtil.put(ContextHolder.getContext(), KEY_USER_PHONE,phone);
    }

    public static void setUserLogin(boolean isUserLogin){
        SPUtil.put(ContextHolder.getContext(), KEY_USER_IS_LOGIN,isUserLogin);
    }

    public static long getUserInfoLastUpdateTimestamp() {
        // With no saved timestamp the default is the current time, so now minus this value is
        // about 0 and a missing timestamp reads as a fresh update.
        return  (long) SPUtil.get(ContextHolder.getContext(),KEY_USER_INFO_UPDATE_TIMESTAMP,System.currentTimeMillis());
    }

    public static void saveUserInfoLastUpdateTimestamp(long currentTimestamp) {
        SPUtil.put(ContextHolder.getContext(),KEY_USER_INFO_UPDATE_TIMESTAMP,currentTimestamp);
    }
}
