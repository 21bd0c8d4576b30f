/*
 * A PopupWindow assembled by a Builder: Builder fills PopupParams, build creates the window, apply
 * pushes content, size, touch, focus, alpha and animation into it through PopupController, and the
 * content view is then measured so getWidth and getHeight report its natural size. Each overridden
 * show method dims the host activity window to alpha 0.6 and dismiss sets it back to 1.0, which
 * requires the context to be an Activity.
 */
package com.dortaria.backhome.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class CommonPopupWindow extends PopupWindow {
    /**
     * Holds the content view and applies settings to this same window.
     */
    private final PopupController controller;
    private Context context;
    private WindowManager windowManager;
    private View maskView;

    @Override
    public int getWidth() {
        // Returns the content size measured in build, not the width given to setWidth, so the
        // value is usable before showing even with WRAP_CONTENT.
        return controller.contentView.getMeasuredWidth();
    }

    @Override
    public int getHeight() {
        return controller.contentView.getMeasuredHeight();
    }

    private CommonPopupWindow(Context context) {
        this.context = context;
        this.controller = new PopupController(context, this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initWindowType();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initWindowType() {
        // setWindowLayoutType exists only from API 23, hence the version check; earlier versions
        // keep the default popup layout type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
        // Restores full opacity after the window is gone, undoing the dimming of the show methods.
        controller.setWindowAlpha(1.0f);
    }

    /**
     * 在指定视图控件下方显示
     *
     * @param anchor
     */
    @Override
    public void showAsDropDown(View anchor) {
        // Dims the activity before showing; an alpha set through Builder.setAlpha is overwritten
        // here.
        controller.setWindowAlpha(0.6f);
        super.showAsDropDown(anchor);
    }

    /**
     * 在指定视图控件下方按xoff,yoff偏移显示
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        controller.setWindowAlpha(0.6f);
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        controller.setWindowAlpha(0.6f);
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    /**
     * 相对于父控件的位置（通过设置 Gravity.CENTER 等），在指定坐标（相对于屏幕左上角）处开始显示
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        controller.setWindowAlpha(0.6f);
        super.showAtLocation(parent, gravity, x, y);
    }


    private void showMask(IBinder token) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = token;
        params.windowAnimations = android.R.style.Animation_Toast;
        maskView = new View(context);
        maskView.setBackgroundColor(0x7f000000);
        maskView.setFitsSystemWindows(false);
        maskView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                removeMask();
                return true;
            } else {
                return false;// onKey 落穿
            }
        });
        windowManager.addView(maskView, params);
    }

    private void removeMask() {
        if (maskView != null) {
            windowManager.removeViewImmediate(maskView);
            maskView = null;
        }
    }


    public PopupWindow getPopupWindow() {
        // popupWindow is this same instance, passed in by the constructor.
        return this.controller.popupWindow;
    }


    private static class PopupController {
        /**
         * Set by applyContent; null until the Builder applies a layout or view.
         */
        View contentView;
        private int layoutRes;
        private View customView;
        private PopupWindow popupWindow;
        private Context context;

        PopupController(Context context, PopupWindow popupWindow) {
            this.context = context;
            this.popupWindow = popupWindow;
        }


        public void setLayoutRes(int layoutRes) {
            // Layout resource and custom view are exclusive; the last setter wins.
            this.customView = null;
            this.layoutRes = layoutRes;
            applyContent();
        }

        public void setCustomView(View view) {
            this.customView = view;
            this.layoutRes = 0;
            applyContent();
        }

        /**
         * 设置布局
         */
        private void applyContent() {
            if (layoutRes != 0) {
                // Inflated with no parent, so the root's layout_ attributes are not applied; size
                // comes from setSize instead.
                contentView = LayoutInflater.from(context).inflate(layoutRes, null);
            } else if (customView != null) {
                contentView = customView;
            }
            popupWindow.setContentView(contentView);//设置PopupWindow显示的内容
        }


        private void setSize(int width, int height) {
            // Either side being 0 makes both WRAP_CONTENT: setSize(300, 0) wraps in both
            // directions.
            if (width == 0 || height == 0) {
                popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                popupWindow.setWidth(width);
                popupWindow.setHeight(height);
            }
        }
        void setWindowAlpha(float alpha) {
            // Throws ClassCastException when the context is not an Activity. Alpha dims the whole
            // activity window, not just the area behind the popup.
            Activity activity = (Activity) context;
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.alpha = alpha;
            window.setAttributes(layoutParams);
        }
        private void setAnimationStyle(int animationStyle) {
            popupWindow.setAnimationStyle(animationStyle);
        }
        private void setTouchable(boolean touchable) {
            //不给背景颜色就获取不到焦点，返回键、点击区域外关闭Popupwindow都不起作用。
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(touchable);//点击区域外关闭PopupWindow
            // Focus follows the same flag as outside touch here; apply then sets it from the focusable setting.
            popupWindow.setFocusable(touchable);//内部获取焦点
        }

        static class PopupParams {
            Context context;
            int layoutRes;
            View view;
            int width;
            int height;
            float alpha;
            int animStyle;
            boolean outsideTouchable = true;
            /**
             * Outside touch and focus default to true; width and height default to 0, meaning wrap
             * content.
             */
            boolean focusable = true;
            boolean alphaEnabled;
            boolean animStyleEnabled;

            PopupParams(Context context) {
                this.context = context;
            }


            /**
             * Order matters: content first so later settings act on it, and setFocusable after
             * setTouchable so the focusable flag overrides the focus setTouchable sets.
             */
            void apply(PopupController popupController) {
                if (view != null) {
                    popupController.setCustomView(view);
                } else {
                    if (layoutRes == 0) {
                        // Thrown when neither a view nor a layout resource was given.
                        throw new IllegalArgumentException("PopupView's contentView is null");
                    }
                    popupController.setLayoutRes(layoutRes);
                }

                popupController.setSize(width, height);
                popupController.setTouchable(outsideTouchable);
                popupController.popupWindow.setFocusable(focusable);
                if (alphaEnabled) {
                    // Applied to the activity at build time, before the popup is shown.
                    popupController.setWindowAlpha(alpha);
                }
                if (animStyleEnabled) {
                    popupController.setAnimationStyle(animStyle);
                }
            }
        }
    }

    public static class Builder {

        private final PopupController.PopupParams params;
        private ViewInterface viewInterface;

        public Builder(Context context) {
            params = new PopupController.PopupParams(context);
        }

        /**
         * Clears the custom view so apply uses the resource.
         */
        public Builder setLayoutRes(int layoutRes) {
            this.params.view = null;
            this.params.layoutRes = layoutRes;
            return this;
        }

        /**
         * Clears the layout resource so apply uses this view; a null view with no resource makes
         * apply throw.
         */
        public Builder setCustomView(View customView) {
            this.params.view = customView;
            this.params.layoutRes = 0;
            return this;
        }

        public Builder setViewInterface(ViewInterface viewListener) {
            this.viewInterface = viewListener;
            return this;
        }

        public Builder setSize(int width, int height) {
            params.width = width;
            params.height = height;
            return this;
        }

        /**
         * Enables the alpha step in apply; without this call apply leaves the activity alpha
         * unchanged.
         */
        public Builder setAlpha(float alpha) {
            params.alphaEnabled = true;
            params.alpha = alpha;
            return this;
        }



        public Builder setOutsideTouchable(boolean touchable) {
            params.outsideTouchable = touchable;
            return this;
        }

        public Builder setAnimationStyle(int animStyle) {
            params.animStyleEnabled = true;
            params.animStyle = animStyle;
            return this;
        }

        /**
         * Applied after the touch settings, so it decides focus regardless of setOutsideTouchable.
         */
        public Builder setFocusable(boolean focusable) {
            params.focusable = focusable;
            return this;
        }

        public CommonPopupWindow build() {
            // Uses the context captured by the Builder; it must be an Activity for the alpha
            // calls.
            CommonPopupWindow commonPopupWindow = new CommonPopupWindow(params.context);
            // Must run before the callback and measurement, since both read contentView.
            params.apply(commonPopupWindow.controller);
            //通过布局资源创建时回调viewInterface
            if (viewInterface != null && params.layoutRes != 0)
                viewInterface.onInflate(commonPopupWindow.controller.contentView, params.layoutRes);
            measureView(commonPopupWindow.controller.contentView);//应该在这里才去进行测量,控件的getWidth,getHeight才会有值
            return commonPopupWindow;
        }

        private void measureView(View contentView) {
            // UNSPECIFIED with size 0 lets the content take its preferred size in both directions.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            contentView.measure(spec, spec);
        }

    }

    public interface ViewInterface {
        /**
         * Receives the inflated content view and its resource id, only for popups built from a
         * layout resource.
         */
        void onInflate(View view, int layoutRes);
    }

}
