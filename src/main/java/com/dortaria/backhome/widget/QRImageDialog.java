/*
 * Dialog that offers to save an image and, optionally, to recognize it, each as a tappable label.
 * onCreate sets the layout, sizes the window and hides the recognize option. A tap on either
 * option calls the matching listener method and then closes the dialog.
 */
package com.dortaria.backhome.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.lib.base.util.ScreenUtil;

public class QRImageDialog extends Dialog implements View.OnClickListener {


    private OnDialogClickListener listener;
    private View recognizeView;

    private Context context;

    public QRImageDialog(@NonNull Context context, @NonNull OnDialogClickListener listener) {
        // Uses the commentDialog style resource for the window.
        super(context, R.style.commentDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qr_image);
        initWindow();
        initViews();
    }

    private void initWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The width is 65% of the screen width, so 1080 px gives 702 px; the height is left
            // unchanged.
            layoutParams.width = (int) (ScreenUtil.getScreenWidth(context) * 0.65);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(layoutParams);
        }
    }

    private void initViews() {
        TextView tvSave = findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);
        recognizeView = findViewById(R.id.tv_recognize);
        // Stays hidden until setRecognizeVisible(true) is called after the dialog has been
        // created.
        recognizeView.setVisibility(View.GONE);
        recognizeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both options close the dialog even when the listener is null.
        switch (view.getId()) {
            case R.id.tv_recognize:
                if (listener != null) {
                    listener.onRecognize();
                }
                dismiss();
                break;
            case R.id.tv_save:
                if (listener != null) {
                    listener.onSave();
                }
                dismiss();
                break;
            default:break;
        }
    }

    /**
     * recognizeView is found only in onCreate, which runs when the dialog is first shown or
     * created. Before that this call does nothing, and onCreate hides the view anyway, so call it
     * after show.
     */
    public void setRecognizeVisible(boolean visible){
        if (null != recognizeView) {
            recognizeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public interface OnDialogClickListener {
        /**识别*/
        void onRecognize();

        /**保存*/
        void onSave();
    }
}
