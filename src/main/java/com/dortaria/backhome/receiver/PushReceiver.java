/*
 * Handles JPush broadcast intents: it logs the extras, copies fields from the JSON extra into
 * instance fields, and then branches on the intent action. Only a notification-opened broadcast
 * does more than log: it picks an activity from the parsed push type and passes the parsed ids
 * along. parseExtras must run before that switch, because the switch reads only the fields that
 * parseExtras fills in. When the extra is missing, empty or not valid JSON, the fields keep
 * whatever they held before, which is null on a receiver that has not parsed anything yet.
 */
package com.dortaria.backhome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.notice.activity.SchoolNoticeDetailActivity;
import com.dortaria.backhome.parent.activity.BabyAttendanceCheckingActivity;
import com.dortaria.backhome.parent.activity.BabySchoolWorkActivity;
import com.dortaria.backhome.teacher.activity.StudentClassDynamicActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    /**
     * 推送类型 推送消息下发类型
     */
    private String pushType;
    /**
     * 宝宝id
     */
    private String babyId;
    /**
     * 时间
     */
    private String pushDate;
    /**
     * 类型
     */
    private String schoolType;
    /**
     * 身份
     */
    private String userRole;

    private String bulletinId;

    private String pushUrl;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (null == bundle) {
                return;
            }
            // describeExtras only builds a log string; routing depends on parseExtras alone.
            Timber.tag(TAG).d("[MyReceiver] onReceive - %s, extras: %s", intent.getAction(), describeExtras(bundle));
            parseExtras(bundle);
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Timber.tag(TAG).d("[MyReceiver] 接收Registration Id : %s", regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Timber.tag(TAG).d("[MyReceiver] 接收到推送下来的自定义消息: %s", bundle.getString("cn.jpush.android.MESSAGE"));
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Timber.tag(TAG).d("[MyReceiver] 接收到推送下来的通知");
                int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Timber.tag(TAG).d("[MyReceiver] 接收到推送下来的通知的ID: %s", notificationId);
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Timber.tag(TAG).d("[MyReceiver] 用户点击打开了通知");
                Intent i;
                // A null pushType is treated as empty, so it falls back to the login screen.
                switch (pushType == null ? "" : pushType) {
                    case "babyClock":// 打卡记录
                        i = new Intent(context, BabyAttendanceCheckingActivity.class);
                        i.putExtra("baby_id", babyId);
                        // The kindergarten flag is true only when school_type is exactly "1"; an
                        // empty or missing value gives false.
                        i.putExtra("kindergarten", TextUtils.equals("1", schoolType));
                        break;
                    case "babyWork":// 宝宝作业
                        // When school_type is "1", StudentClassDynamicActivity opens without a
                        // date. Any other value opens BabySchoolWorkActivity with the pushed date
                        // and a kindergarten flag of false.
                        if (TextUtils.equals("1", schoolType)) {
                            i = new Intent(context, StudentClassDynamicActivity.class);
                        } else {
                            i = new Intent(context, BabySchoolWorkActivity.class);
                            i.putExtra("date", pushDate);
                            i.putExtra("kindergarten", TextUtils.equals("1", schoolType));
                        }
                        i.putExtra("baby_id", babyId);
                        i.putExtra("user_type", 1);
                        break;
                    case "bulletin":// 公告
                        // optString returns "" for a missing key, so a bulletin push without role
                        // or bulletin_id ends here and no activity is started.
                        if (TextUtils.isEmpty(userRole) || TextUtils.isEmpty(bulletinId)) {
                            return;
                        }
                        i = new Intent(context, SchoolNoticeDetailActivity.class);
                        i.putExtra("notice_id", bulletinId);
                        i.putExtra("role", userRole);
                        i.putExtra("baby_id", babyId);
                        i.putExtra("url", pushUrl);
                        break;
                    default:
                        i = new Intent(context, LoginActivity.class);
                        break;
                }
                // A receiver's Context is not an Activity, so Android requires NEW_TASK to start
                // an activity from it. CLEAR_TOP removes any activities stacked above an existing
                // instance of the target.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Timber.tag(TAG).d("[MyReceiver] 用户收到到RICH PUSH CALLBACK: %s", bundle.getString("cn.jpush.android.EXTRA"));
            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Timber.d("[MyReceiver] %s connected state change to %s", intent.getAction(), connected);
            } else {
                Timber.tag(TAG).d("[MyReceiver] Unhandled intent - %s", intent.getAction());
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        }
    }


    private void parseExtras(Bundle bundle) {
        // Every key is visited, but only the JPush extra key changes state.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.EXTRA")) {
                // A missing or empty extra leaves all parsed fields unchanged.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Timber.tag(TAG).d("This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    // The payload nests a second JSON object as a string, for example
                    // {"type":"babyClock","data":"{\"baby_id\":\"7\"}"}. If "data" is absent,
                    // optString gives "" and this constructor throws. Because that happens before
                    // any assignment, no field is updated.
                    JSONObject jsonData = new JSONObject(json.optString("data"));
                    // The type comes from the top-level object. Every other field is read from the
                    // nested data object and becomes "" when its key is missing.
                    pushType = json.optString("type");
                    babyId = jsonData.optString("baby_id");
                    pushDate = jsonData.optString("date");
                    schoolType = jsonData.optString("school_type");
                    userRole = jsonData.optString("role");
                    bulletinId = jsonData.optString("bulletin_id");
                    pushUrl = jsonData.optString("url");
                } catch (JSONException e) {
                    Timber.tag(TAG).e("Get message extra JSON error!");
                }
            }
        }
    }

    /**
     * Builds one "key, value" line per extra, reading each value with the getter that matches how
     * that key is stored.
     */
    private static String describeExtras(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            switch (key) {
                case "cn.jpush.android.NOTIFICATION_ID":
                    // The notification id and connection flag are not strings, so they are read
                    // with getInt and getBoolean. getString would yield null for them.
                    sb.append("\nkey:").append(key).append(", value:").append(bundle.getInt(key));
                    break;
                case "cn.jpush.android.CONNECTION_CHANGE":
                    sb.append("\nkey:").append(key).append(", value:").append(bundle.getBoolean(key));
                    break;
                case "cn.jpush.android.EXTRA":
                    if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                        Timber.tag(TAG).d("This message has no Extra data");
                        // Inside the switch, continue moves the loop on to the next key, just as
                        // break would here.
                        continue;
                    }
                    try {
                        JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String myKey = it.next();
                            // Each top-level key of the extra JSON gets its own line, so the
                            // nested data object appears as one unparsed string.
                            sb.append("\nkey:").append(key).append(", value: [")
                                    .append(myKey).append(" - ").append(json.optString(myKey)).append("]");
                        }
                    } catch (JSONException e) {
                        Timber.tag(TAG).e("Get message extra JSON error!");
                    }
                    break;
                default:
                    // Every other key is assumed to hold a string; a value of another type logs as
                    // null.
                    sb.append("\nkey:").append(key).append(", value:").append(bundle.getString(key));
                    break;
            }
        }
        return sb.toString();
    }
}
