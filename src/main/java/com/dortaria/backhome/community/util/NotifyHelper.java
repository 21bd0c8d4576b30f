/*
 * Refreshes three badge counts for the current user and reports each one through a NotifyCallback.
 * The baby-invite count is requested only for the "parent" identity, and the class-join count only
 * for "teacher". For any other identity the callback gets 0 for that count at once, before any
 * network result. The new-notice check is always sent, using the timestamp saved by DynamicHelper.
 * The three requests run independently, so their callbacks can arrive in any order. A failed
 * request is only logged and does not reach the callback.
 */
package com.dortaria.backhome.community.util;

import android.text.TextUtils;

import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.DynamicMessageListResponse;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyInviteCountResponse;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ApplyToJoinClassCountResponse;

import java.util.List;

import timber.log.Timber;

public class NotifyHelper {

    private static final String TAG = "NotifyHelper";

    /**
     * key is not read in this method. callback is also passed to RxUtil.compose for each request,
     * and every call into it is guarded against null.
     */
    public static void refreshNotifications(String identity, String key, NotifyCallback callback) {

        if (TextUtils.equals(identity, "parent")) {
            RetrofitManager.getInstance().get(ParentApi.class)
                    .getBabyInviteCount(GlobalTokenHolder.getToken())
                    .compose(RxUtil.<BabyInviteCountResponse>compose(callback))
                    .subscribe(response -> {
                        // A failed response code, missing data or a count of zero all report 0.
                        if (response != null && response.code == 0 && response.data != null && response.data.count > 0) {
                            if (callback != null) {
                                callback.onBabyInviteCount(response.data.count);
                            }
                        } else {
                            if (callback != null) {
                                callback.onBabyInviteCount(0);
                            }
                        }
                    }, e -> Timber.tag(TAG).e(e));
        } else {
            if (callback != null) {
                callback.onBabyInviteCount(0);
            }
        }

        if (TextUtils.equals(identity, "teacher")) {
            RetrofitManager.getInstance().get(TeacherApi.class)
                    .getApplyToJoinClassCount(GlobalTokenHolder.getToken())
                    .compose(RxUtil.<ApplyToJoinClassCountResponse>compose(callback))
                    .subscribe(response -> {
                        // Sums the counts of all returned entries, so entries of 2 and 3 report 5.
                        // An empty or failed response reports 0.
                        int count = 0;
                        if (response != null && response.code == 0 && response.data != null && !response.data.isEmpty()) {
                            List<ApplyToJoinClassCountResponse.DataBean> dataBeans = response.data;
                            for (ApplyToJoinClassCountResponse.DataBean dataBean : dataBeans) {
                                count += dataBean.count;
                            }
                            if (callback != null) {
                                callback.onApplyToJoinClassCount(count);
                            }
                        } else {
                            if (callback != null) {
                                callback.onApplyToJoinClassCount(0);
                            }
                        }
                    }, e -> Timber.tag(TAG).e(e));
        } else {
            if (callback != null) {
                callback.onApplyToJoinClassCount(0);
            }
        }

        // Asks for notices newer than the saved timestamp, or with an empty string when none is
        // saved; any returned item means a new message exists.
        RetrofitManager.getInstance().get(DynamicApi.class)
                .getNotices(DynamicHelper.getMessageTimestamp(), 1, 1, GlobalTokenHolder.getToken())
                .compose(RxUtil.<DynamicMessageListResponse>compose(callback))
                .subscribe(response -> {
                    if (response != null && response.code == 0 && response.data != null && response.data.items != null && !response.data.items.isEmpty()) {
                        if (callback != null) {
                            callback.onNewDynamicMessage(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onNewDynamicMessage(false);
                        }
                    }
                }, e -> Timber.tag(TAG).e(e));
    }

    /**
     * onStart and onFinish are not called here; the callback object is handed to RxUtil.compose.
     */
    public interface NotifyCallback {
        void onBabyInviteCount(int count);

        void onNewDynamicMessage(boolean hasNewDynamic);

        void onApplyToJoinClassCount(int count);

        void onStart();

        void onFinish();
    }
}
