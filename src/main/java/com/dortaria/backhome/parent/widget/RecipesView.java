package com.dortaria.backhome.parent.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 一天的食谱：标题（日期 星期），然后每一餐的名称和菜品表格；没有食谱时显示空布局。
 * 数据通过 OnDataSetListener 读取，G 为一天，C 为一餐
 */
public class RecipesView<G, C> extends LinearLayout {

    // 菜品表格每行的列数
    private static final int DISH_COLUMN_COUNT = 3;

    private OnDataSetListener<G, C> onDataSetListener;

    public RecipesView(Context context) {
        super(context);
        init();
    }

    public RecipesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    public void setOnDataSetListener(OnDataSetListener<G, C> onDataSetListener) {
        this.onDataSetListener = onDataSetListener;
    }

    /**
     * Rebuilds all children from the group, so a recycled view shows only the new day. The listener
     * must be set first.
     */
    public void setData(G group) {
        if (onDataSetListener == null) {
            throw new IllegalStateException("call setOnDataSetListener before setData");
        }
        removeAllViews();
        Context context = getContext();

        TextView groupTitleView = createTitleView(context, onDataSetListener.formatGroupTitle(group), 16, R.color.c_333333);
        groupTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(groupTitleView);

        if (onDataSetListener.isGroupEmpty(group)) {
            int emptyLayoutRes = onDataSetListener.getEmptyLayoutRes();
            if (emptyLayoutRes != 0) {
                LayoutInflater.from(context).inflate(emptyLayoutRes, this, true);
            }
            return;
        }

        int childCount = onDataSetListener.countChildren(group);
        for (int i = 0; i < childCount; i++) {
            C child = onDataSetListener.getChildAt(group, i);
            addView(createTitleView(context, onDataSetListener.formatChildTitle(child), 14, R.color.c_666666));

            RecipesGridView dishesView = new RecipesGridView(context);
            dishesView.setColumnCount(DISH_COLUMN_COUNT);
            dishesView.setCellHeight(DensityUtil.dp2px(context, 36));
            dishesView.setCellTextSize(DensityUtil.sp2px(context, 13));
            dishesView.setCellTextColor(ContextCompat.getColor(context, R.color.c_333333));
            dishesView.setSeparateLineStrokeSize(1);
            dishesView.setSeparateLineColor(ContextCompat.getColor(context, R.color.c_E0E0E0));
            List<String> dishes = onDataSetListener.getChildContents(child);
            dishesView.setData(dishes != null ? dishes : new ArrayList<>());
            addView(dishesView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView createTitleView(Context context, String text, int textSizeSp, int colorRes) {
        TextView titleView = new TextView(context);
        int padding = DensityUtil.dp2px(context, 10);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        titleView.setTextColor(ContextCompat.getColor(context, colorRes));
        titleView.setText(text);
        titleView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return titleView;
    }

    /**
     * 提供一天食谱（G）与一餐（C）的数据
     */
    public interface OnDataSetListener<G, C> {
        @LayoutRes
        int getEmptyLayoutRes();

        String formatGroupTitle(G group);

        int countChildren(G group);

        C getChildAt(G group, int position);

        String formatChildTitle(C child);

        List<String> getChildContents(C child);

        boolean isGroupEmpty(G group);
    }
}
