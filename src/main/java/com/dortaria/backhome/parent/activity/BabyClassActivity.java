/*
 * Shows the class name passed by start above a collapsible child row. Tapping the class row
 * animates the child container's height between 40dp and 0. expanded flips only when an animation
 * ends, which is also when the arrow icon changes, and taps during a running animation are
 * ignored. The two buttons open CheckTeacherOrStudentActivity for this baby.
 */
package com.dortaria.backhome.parent.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.lib.base.util.DensityUtil;

public class BabyClassActivity extends BaseAppActivity {
    private String babyId;
    private String className;

    private View classRow;
    private ImageView arrowView;
    private View studentButton;
    private View teacherButton;
    private View childContainer;

    /**
     * Starts true, so the first toggle collapses the container from 40dp to 0.
     */
    private boolean expanded = true;

    private ValueAnimator childAnimator;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_baby_class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        babyId = getIntent().getStringExtra("baby_id");
        className = getIntent().getStringExtra("class_name");
        // Both extras are required; either one being empty throws before super.onCreate runs.
        if (TextUtils.isEmpty(babyId) || TextUtils.isEmpty(className)) {
            throw new NullPointerException("babyId and className cannot be null or empty");
        }

        super.onCreate(savedInstanceState);

        setupViews();
        setupListeners();
    }

    private void setupViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_class));

        classRow = findViewById(R.id.rl_class_item);
        TextView classView = (TextView) findViewById(R.id.tv_class);
        classView.setText(className);

        arrowView = (ImageView) findViewById(R.id.iv_arrow);
        childContainer = findViewById(R.id.ll_child_item);

        studentButton = findViewById(R.id.tv_see_student);
        teacherButton = findViewById(R.id.tv_see_teacher);
    }

    private void setupListeners() {
        classRow.setOnClickListener(this);
        studentButton.setOnClickListener(this);
        teacherButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == classRow) {
            toggleChildList();
        } else if (v == studentButton) {
            // The student and teacher calls differ only in their third argument: 2 here and 1
            // below.
            CheckTeacherOrStudentActivity.start(this, 1, 2, false, babyId, 2);
        } else if (v == teacherButton) {
            CheckTeacherOrStudentActivity.start(this, 1, 1, false, babyId, 2);
        } else {
            super.onClick(v);
        }
    }

    private void toggleChildList() {
        // Ignoring taps mid-animation keeps expanded in step with the height, since it flips only
        // when the animation ends.
        if (childAnimator != null && childAnimator.isRunning()) {
            return;
        }
        int dp40 = DensityUtil.dp2px(this, 40f);
        int start;
        int end;
        if (expanded) {
            start = dp40;
            end = 0;
        } else {
            start = 0;
            end = dp40;
        }

        ValueAnimator animator = ValueAnimator.ofInt(start, end).setDuration(200);
        animator.addUpdateListener(animation -> {
            // Each frame writes the animated height straight into the layout params and requests a
            // layout pass; a collapse runs from 40dp in pixels down to 0 over 200ms.
            childContainer.getLayoutParams().height = (Integer) animation.getAnimatedValue();
            childContainer.requestLayout();
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Toggled here rather than at the start, so the arrow is set from the finished
                // state.
                expanded = !expanded;
                if (expanded) {
                    arrowView.setImageResource(R.mipmap.xy_xiangshang);
                } else {
                    arrowView.setImageResource(R.mipmap.xy_xiangxia);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Kept so the next tap can check whether this animation is still running.
        childAnimator = animator;
        animator.start();
    }

    public static void start(Context context, String babyId, String className) {
        Intent intent = new Intent(context, BabyClassActivity.class);
        intent.putExtra("baby_id", babyId);
        intent.putExtra("class_name", className);
        context.startActivity(intent);
    }
}
