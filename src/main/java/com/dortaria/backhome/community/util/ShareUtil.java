/*
 * Builds bottom-anchored popup windows that span the screen width and shows them over the
 * activity's content view. Each method builds a CommonPopupWindow only when the one passed in is
 * null, shows it, and returns it. A caller that keeps the returned window and passes it back gets
 * the same window again without rebuilding it.
 */
package com.dortaria.backhome.community.util;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortaria.backhome.R;
import com.dortaria.backhome.widget.CommonPopupWindow;

public class ShareUtil {
    /**
     * The share popup's five entries, four share targets and cancel, all go to one listener, which
     * must tell them apart by view id.
     */
    public static CommonPopupWindow createSharePopup(Activity activity, CommonPopupWindow shareWindow, View.OnClickListener listener) {
        if (shareWindow == null) {
            // The layout is inflated only to measure its natural height; that view is then
            // dropped, and the builder inflates the layout again from the resource id.
            View share = LayoutInflater.from(activity).inflate(R.layout.menu_bottom_share, null);
            share.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            shareWindow = new CommonPopupWindow.Builder(activity)
                    .setLayoutRes(R.layout.menu_bottom_share)
                    .setSize(ViewGroup.LayoutParams.MATCH_PARENT, share.getMeasuredHeight())
                    .setAnimationStyle(R.style.popupAnimUp)
                    .setViewInterface((view, layoutResId) -> {
                        switch (layoutResId) {
                            case R.layout.menu_bottom_share:
                                View shareToWechat = view.findViewById(R.id.tv_share_to_wechat);
                                View shareToQQ = view.findViewById(R.id.tv_share_to_qq);
                                View shareToWeibo = view.findViewById(R.id.tv_share_to_weibo);
                                View shareToMoment = view.findViewById(R.id.tv_share_to_moments);
                                View cancelShare = view.findViewById(R.id.btn_share_cancel);

                                shareToWechat.setOnClickListener(listener);
                                shareToQQ.setOnClickListener(listener);
                                shareToWeibo.setOnClickListener(listener);
                                shareToMoment.setOnClickListener(listener);
                                cancelShare.setOnClickListener(listener);
                                break;
                            default:
                                break;
                        }
                    }).build();
        }

        // The window is shown on every call, including when an existing window is reused, at the
        // bottom of the content view with no offset.
        shareWindow.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        return shareWindow;
    }

    /**
     * Works like createSharePopup for any layout: the caller's viewInterface wires the views, and
     * 0.6 is passed to setAlpha.
     */
    public static CommonPopupWindow createLayoutPopup(Activity activity, CommonPopupWindow popupWindow, @LayoutRes int layoutRes, CommonPopupWindow.ViewInterface viewInterface) {
        if (popupWindow == null) {
            // Measured with unspecified specs, so the popup height is the layout's natural height.
            View share = LayoutInflater.from(activity).inflate(layoutRes, null);
            share.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            popupWindow = new CommonPopupWindow.Builder(activity)
                    .setLayoutRes(layoutRes)
                    .setSize(ViewGroup.LayoutParams.MATCH_PARENT, share.getMeasuredHeight())
                    .setAnimationStyle(R.style.popupAnimUp)
                    .setAlpha(0.6f)
                    .setViewInterface(viewInterface).build();
        }

        // Shown on every call, whether the window was just built or passed in.
        popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        return popupWindow;
    }
}
