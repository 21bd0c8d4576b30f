/*
 * Wraps a Dialog that shows a child's photo, name and title above a vertical list of attendance
 * records, each with a time and a role. The constructor fills every view once and sizes the window
 * to 70% of the screen width and 390 dp of height. showDialog, dismissDialog and cancelDialog
 * check isShowing first, so repeated calls do nothing. The close icon dismisses the dialog through
 * onClick.
 */
package com.dortaria.backhome.teacher.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.teacher.api.result.EnterOrOuterBean;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.List;

public class BabyAttendanceDialog implements View.OnClickListener {

    private Dialog dialog;

    public BabyAttendanceDialog(Context context, String title, String headPic, String name, List<EnterOrOuterBean> records) {
        dialog = new Dialog(context);
        // Inflated without a parent, so the root's layout params are not applied; the window size
        // set below decides the dialog's size.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_baby_attendance, null, false);
        view.findViewById(R.id.iv_close).setOnClickListener(this);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(title);

        ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
        ImageLoader.loadImageCircle(iv_head, headPic);

        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_name.setText(name);

        RecyclerView rv_record = (RecyclerView) view.findViewById(R.id.rv_record);
        rv_record.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        CommonRecyclerViewAdapter adapter = new CommonRecyclerViewAdapter<EnterOrOuterBean>(context, R.layout.item_baby_attendance_record_dialog, records) {
            @Override
            protected void convert(CommonRecyclerViewHolder holder, EnterOrOuterBean data, int position) {
                holder.setText(R.id.tv_time, data.time);
                holder.setText(R.id.tv_role, data.role);
                // Hides the connecting line on the last record. With three records, positions 0
                // and 1 show it and position 2 does not.
                holder.setVisible(R.id.view_vertical_line, position < records.size() - 1);
            }
        };
        rv_record.setAdapter(adapter);


        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background show in place of
            // the default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int widthOfScreen = context.getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Example: on a 1080 px wide screen the dialog is 756 px wide.
            layoutParams.width = (int) (widthOfScreen * 0.7);
            layoutParams.height = DensityUtil.dp2px(context, 390);
            window.setAttributes(layoutParams);
        }
    }

    public void dismissDialog() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    public void showDialog() {
        if (!dialog.isShowing()) dialog.show();
    }

    /**
     * Unlike dismiss, cancel also invokes any cancel listener set on the dialog before closing it.
     */
    public void cancelDialog() {
        if (dialog.isShowing()) dialog.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // The only handled id is the close icon, which dismisses the dialog directly.
                dialog.dismiss();
                break;
        }
    }
}
