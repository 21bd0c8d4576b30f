/*
 * Shows a centred popup for one comment, offering copy and, for the comment's author only, delete.
 * The caller supplies the current user id, the comment and a listener. onCreate inflates the
 * layout, sizes the window, then wires the two buttons. Copy places the comment text on the
 * clipboard and toasts. Delete hands the comment id to the listener, and either choice closes the
 * dialog.
 */
package com.dortaria.backhome.community.widget;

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
import com.dortaria.backhome.community.api.result.CommentBean;
import com.dortaria.lib.base.util.ClipBoardUtil;
import com.dortaria.lib.base.util.ScreenUtil;
import com.dortaria.lib.base.util.ToastUtil;

public class CommentDialog extends Dialog implements View.OnClickListener {


    private Context context;
    /**
     * Compared with the comment author's user_id to decide whether the delete option is shown.
     */
    private int currentUserId;
    private OnDialogClickListener listener;
    private CommentBean comment;

    public interface OnDialogClickListener {
        void onDelete(String commentId);
    }

    public CommentDialog(@NonNull Context context, int currentUserId, @NonNull CommentBean comment, @NonNull OnDialogClickListener listener) {
        // The theme comes from R.style.commentDialog, which sets the dialog's window appearance.
        super(context, R.style.commentDialog);
        this.context = context;
        this.currentUserId = currentUserId;
        this.comment = comment;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comment);
        setDialogSize();
        setupButtons();
    }

    private void setDialogSize() {
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            int screenWidth = ScreenUtil.getScreenWidth(context);
            // The width is 65% of the screen, truncated; for example, a 1080 px screen gives 702
            // px.
            lp.width = (int) (screenWidth * 0.65);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }
    }

    private void setupButtons() {
        TextView tv_copy = (TextView) findViewById(R.id.tv_copy);
        tv_copy.setOnClickListener(this);
        TextView tv_delete = (TextView) findViewById(R.id.tv_delete);
        // Delete is visible only when the viewer wrote the comment; comment.user must be non-null
        // here or this throws.
        if (comment != null && currentUserId == comment.user.user_id) {
            tv_delete.setVisibility(View.VISIBLE);
        } else {
            tv_delete.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is GONE; a gone view receives no taps.
        tv_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_copy:
                if (comment != null) {
                    // Copies only the comment body, not the author name.
                    ClipBoardUtil.copy(context, comment.content);
                    ToastUtil.show(context, R.string.common_str_copy_success);
                }
                // Dismisses after every copy tap, including when comment is null.
                dismiss();
                break;
            case R.id.tv_delete:
                if (listener != null) {
                    // comment_id is turned into a String for the listener whatever its declared
                    // type.
                    listener.onDelete(String.valueOf(comment.comment_id));
                }
                dismiss();
                break;
        }
    }
}
