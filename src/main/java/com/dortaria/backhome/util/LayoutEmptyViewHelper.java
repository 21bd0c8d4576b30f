package com.dortaria.backhome.util;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.dortaria.backhome.R;

/**
 * 列表为空时，在列表的位置显示“暂无数据”
 */
public class LayoutEmptyViewHelper {

    private static final String EMPTY_TEXT = "暂无数据";
    private static final String EMPTY_VIEW_TAG_PREFIX = "layout_empty_view_";

    private LayoutEmptyViewHelper() {
    }

    public static void handleEmptyView(Activity activity, @IdRes int contentViewId, boolean empty) {
        if (activity == null) {
            return;
        }
        handleEmptyView(activity.findViewById(contentViewId), contentViewId, empty);
    }

    public static void handleEmptyView(Fragment fragment, @IdRes int contentViewId, boolean empty) {
        if (fragment == null || fragment.getView() == null) {
            return;
        }
        handleEmptyView(fragment.getView().findViewById(contentViewId), contentViewId, empty);
    }

    /**
     * The empty view is a TextView created once and put into the content view's parent at the
     * content view's index, with the same layout params; the two are shown in turn. A
     * SwipeRefreshLayout lays out only one child, so in that case the refresh layout itself is
     * swapped with the empty view.
     */
    private static void handleEmptyView(View contentView, int contentViewId, boolean empty) {
        if (contentView == null) {
            return;
        }
        View swappedView = contentView;
        ViewParent viewParent = contentView.getParent();
        if (viewParent instanceof SwipeRefreshLayout) {
            swappedView = (View) viewParent;
            viewParent = swappedView.getParent();
        }
        if (!(viewParent instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) viewParent;
        String tag = EMPTY_VIEW_TAG_PREFIX + contentViewId;
        View emptyView = parent.findViewWithTag(tag);
        if (empty) {
            if (emptyView == null) {
                emptyView = createEmptyView(parent, tag);
                parent.addView(emptyView, parent.indexOfChild(swappedView), swappedView.getLayoutParams());
            }
            swappedView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            swappedView.setVisibility(View.VISIBLE);
        }
    }

    private static TextView createEmptyView(ViewGroup parent, String tag) {
        TextView emptyView = new TextView(parent.getContext());
        emptyView.setTag(tag);
        emptyView.setText(EMPTY_TEXT);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        emptyView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.c_999999));
        return emptyView;
    }
}
