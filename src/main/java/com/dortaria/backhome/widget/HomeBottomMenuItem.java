/*
 * Bottom-menu tab made of an icon and a label that switch between selected and unselected icons
 * and colors. The XML constructor keeps its TypedArray in a field so that each setSelected call
 * can read those attributes again. A tab built without attributes has no such array, and
 * setSelected then only records the flag. The plain setters write straight to the child views, and
 * a later setSelected overwrites the icon and color they set whenever the array exists.
 */
package com.dortaria.backhome.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;

public class HomeBottomMenuItem extends LinearLayout {

    private boolean isSelected;
    private ImageView itemIcon;
    private TextView  itemName;
    /**
     * Kept for the view's lifetime and not recycled here, since setSelected reads from it on every
     * call; null when the one-argument constructor is used.
     */
    private TypedArray ta;

    public HomeBottomMenuItem(Context context) {
        super(context);
        this.initView(context);
    }

    public HomeBottomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initView must run first because the attribute values are applied to the child views it
        // looks up.
        this.initView(context);
        ta = context.obtainStyledAttributes(attrs, R.styleable.HomeBottomMenuItem);
        Drawable itemSrc = ta.getDrawable(R.styleable.HomeBottomMenuItem_itemUnselectedIcon);
        itemIcon.setImageDrawable(itemSrc);
        String name = ta.getString(R.styleable.HomeBottomMenuItem_itemName);
        itemName.setText(name);
        // Falls back to the c_808080 color resource when itemUnselectedColor is absent.
        int color = ta.getColor(R.styleable.HomeBottomMenuItem_itemUnselectedColor, getResources().getColor(R.color.c_808080));
        itemName.setTextColor(color);
    }

    private void initView(Context context) {

        View.inflate(context, R.layout.item_home_bottom_tab, this);
        this.itemIcon = (ImageView)this.findViewById(R.id.iv_tab_icon);
        this.itemName = (TextView)this.findViewById(R.id.tv_tab_name);
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        // The flag is stored even when there are no attributes, so isSelected reflects the last
        // call in either case.
        this.isSelected = isSelected;
        if (ta == null) {
            return;
        }
        if (isSelected) {
            Drawable selectIcon = ta.getDrawable(R.styleable.HomeBottomMenuItem_itemSelectedIcon);
            itemIcon.setImageDrawable(selectIcon);
            // When the color attributes are absent, selecting falls back to c_FF0628 and
            // deselecting falls back to c_333333.
            int color = ta.getColor(R.styleable.HomeBottomMenuItem_itemSelectedColor, getResources().getColor(R.color.c_FF0628));
            itemName.setTextColor(color);
        } else {
            Drawable itemSrc = ta.getDrawable(R.styleable.HomeBottomMenuItem_itemUnselectedIcon);
            itemIcon.setImageDrawable(itemSrc);
            int color = ta.getColor(R.styleable.HomeBottomMenuItem_itemUnselectedColor, getResources().getColor(R.color.c_333333));
            itemName.setTextColor(color);
        }
    }

    public void setImageBitmap(Bitmap bm) {
        itemIcon.setImageBitmap(bm);
    }

    public void setImageDrawable(Drawable drawable) {
        itemIcon.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        itemIcon.setImageResource(resId);
    }

    public void setImageMatrix(Matrix matrix) {
        itemIcon.setImageMatrix(matrix);
    }

    public void setText(String name) {
        itemName.setText(name);
    }

    public void setTextColor(ColorStateList colors) {
        itemName.setTextColor(colors);
    }

    public void setTextColor(int color) {
        itemName.setTextColor(color);
    }

}
