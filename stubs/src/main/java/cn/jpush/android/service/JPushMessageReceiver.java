// Stand-in for JPush (cn.jpush.android.service): receives the operation results JPushInterface broadcasts
// (action cn.jpush.android.intent.RECEIVE_MESSAGE) and hands them to the subclass's callbacks.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_OPERATION = "cn.jpush.android.stub.OPERATION";
    public static final String EXTRA_ALIAS = "cn.jpush.android.stub.ALIAS";
    public static final String EXTRA_SEQUENCE = "cn.jpush.android.stub.SEQUENCE";
    public static final String EXTRA_ERROR_CODE = "cn.jpush.android.stub.ERROR_CODE";
    public static final String OPERATION_ALIAS = "alias";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE_MESSAGE.equals(intent.getAction())
                || !OPERATION_ALIAS.equals(intent.getStringExtra(EXTRA_OPERATION))) {
            return;
        }
        onAliasOperatorResult(context, new JPushMessage(intent.getStringExtra(EXTRA_ALIAS),
                intent.getIntExtra(EXTRA_SEQUENCE, 0), intent.getIntExtra(EXTRA_ERROR_CODE, 0)));
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
