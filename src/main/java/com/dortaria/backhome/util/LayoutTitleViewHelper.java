package com.dortaria.backhome.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortaria.backhome.R;

/**
 * 处理通用标题栏（layout_title）：标题文字、返回按钮、右侧按钮
 */
public class LayoutTitleViewHelper {

    private LayoutTitleViewHelper() {
    }

    /**
     * Sets the title text and makes the back view finish the activity. The right button is left as
     * the layout declares it.
     */
    public static void handleSimpleTitleView(final Activity activity, String title) {
        TextView titleView = (TextView) activity.findViewById(R.id.tv_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        View backView = activity.findViewById(R.id.iv_back);
        if (backView != null) {
            backView.setOnClickListener(v -> activity.finish());
        }
    }

    /**
     * As above, and shows the right button with rightText; a click on it goes to the callback.
     */
    public static void handleSimpleTitleView(Activity activity, String title, String rightText, final SimpleCallbackAdapter callback) {
        handleSimpleTitleView(activity, title);
        Button rightButton = (Button) activity.findViewById(R.id.btn_right);
        if (rightButton != null) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(rightText);
            rightButton.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onClickRightView(v);
                }
            });
        }
    }

    /**
     * 标题栏事件回调，按需重写
     */
    public static class SimpleCallbackAdapter {
        public void onClickRightView(View view) {
        }
    }
}
