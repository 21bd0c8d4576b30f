/*
 * Lays out a grid of chosen images followed by an add button, with each image showing a delete
 * icon in its corner. The cell size depends on the view's width, which is unknown until layout.
 * Either onMeasure, with an exact width, or the one-time global layout listener records maxWidth
 * and calls setList again. setList works out the cell size and layout params, then initView
 * rebuilds every row. Taps on images, delete icons and the add button go through one listener
 * class that tells them apart by view tag. It reports a tap on the add button as either onAdd or
 * onLimitReached.
 */
package com.dortaria.backhome.community.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiImageSelectorView extends LinearLayout {

    private static final String TAG = "MultiImageSelectorView";

    /**
     * 图片间距
     */
    private float imageSpacing = 8;
    /**
     * 图片最大数量
     */
    private int imageMaxCount = 9;
    private static final int DEFAULT_IMAGE_MAX_COUNT = 9;
    /**
     * 添加图片的资源ID
     */
    private int addImageResId = R.mipmap.xy_tianjiatu;
    private static final int DEFAULT_ADD_IMAGE_RES_ID = R.mipmap.xy_tianjiatu;
    /**
     * 达到最大数后，是否显示添加按钮
     */
    private boolean showAddImageOnMaximum = true;
    /**
     * 删除图片的资源ID
     */
    private int deleteImageResId = R.mipmap.shanchutupian;
    private static final int DEFAULT_DELETE_IMAGE_RES_ID = R.mipmap.shanchutupian;
    /**
     * 删除图标尺寸
     */
    private int deleteImageSize;
    /**
     * 一行显示图片数
     */
    private int perRowCount = 4;
    /**
     * 单个图片imageview宽高适配
     */
    private LayoutParams rowParam;
    /**
     * The first cell in each row has no left margin.
     */
    private LayoutParams moreColumnFirstParam;
    /**
     * Every other cell is shifted right by pxImagePadding, which gives the gap between columns.
     */
    private LayoutParams morePicParam;
    /**
     * 单个图片宽高：px
     */
    private int pxMoreWH = 0;
    /**
     * 图片间距：px
     */
    private int pxImagePadding = DensityUtil.dp2px(getContext(), imageSpacing);
    /**
     * 图片路径列表
     */
    private List<String> imageList;
    /**
     * 传自外面的onItemClickListener
     */
    private OnItemClickListener onItemClickListener;
    /**
     * 当前控件的最大可用宽度
     */
    private int maxWidth;

    private static final int DEFAULT_IMAGE_SPACING = 8;
    private static final int DEFAULT_PER_ROW_COUNT = 4;

    public interface OnItemClickListener {
        void onImageClick(View view, int position);

        void onDeleteClick(View view, int position);

        void onAdd(View addButton);

        void onLimitReached();
    }

    public MultiImageSelectorView(Context context) {
        super(context);
        initAttrs(context, null);
        init();
    }

    public MultiImageSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    /**
     * Width is unknown until the first layout. This listener runs once, removes itself, records
     * the width and rebuilds with any list set before then, or a new empty list.
     */
    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                maxWidth = getWidth();
                // Rebuilds with the stored list now that maxWidth is known.
                setList(imageList != null ? imageList : new ArrayList<String>());
            }
        });
    }

    /**
     * 初始化属性
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultiImageSelectorView);
            imageSpacing = typedArray.getDimension(R.styleable.MultiImageSelectorView_misvImageSpacing, DEFAULT_IMAGE_SPACING);
            // The spacing in pixels is read from the same attribute as imageSpacing; when the
            // attribute is absent it falls back to 8 dp.
            pxImagePadding = typedArray.getDimensionPixelSize(R.styleable.MultiImageSelectorView_misvImageSpacing, pxImagePadding);
            imageMaxCount = typedArray.getInt(R.styleable.MultiImageSelectorView_misvImageMaxCount, DEFAULT_IMAGE_MAX_COUNT);
            addImageResId = typedArray.getResourceId(R.styleable.MultiImageSelectorView_misvAddImage, DEFAULT_ADD_IMAGE_RES_ID);
            perRowCount = typedArray.getInt(R.styleable.MultiImageSelectorView_misvPerRowCount, DEFAULT_PER_ROW_COUNT);
            deleteImageResId = typedArray.getResourceId(R.styleable.MultiImageSelectorView_misvDeleteImage, DEFAULT_DELETE_IMAGE_RES_ID);
            // With attributes the delete icon defaults to 15 dp; without attributes the else
            // branch sets 3 dp.
            deleteImageSize = (int) typedArray.getDimension(R.styleable.MultiImageSelectorView_misvDeleteImageSize, DensityUtil.dp2px(context, 15));
            typedArray.recycle();
        } else {
            //default value
            deleteImageSize = DensityUtil.dp2px(context, 3);
        }
    }

    /**
     * 设置图片，开发者主要调用此方法
     */
    public void setList(List<String> imageList) throws IllegalArgumentException {
        // The list is kept by reference, so later changes by the caller only show up after setList
        // runs again.
        if (imageList == null) {
            throw new IllegalArgumentException("imageList is null...");
        }
        this.imageList = imageList;
        if (maxWidth > 0) { // 宽度未知时不初始化
            // Splits the width left after the gaps evenly between the columns; for example, 1000
            // px, a 24 px gap and 4 columns give (1000 - 72) / 4 = 232 px.
            pxMoreWH = (maxWidth - pxImagePadding * (perRowCount - 1)) / perRowCount;
            initImageLayoutParams();
        }
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures only while the width is still unknown, and rebuilds only if images are already
        // set.
        if (maxWidth == 0) { // 宽度已知无需测量
            int width = measureWidth(widthMeasureSpec);
            if (width > 0) {
                maxWidth = width;
                if (imageList != null && imageList.size() > 0) {
                    setList(imageList);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only an EXACTLY spec gives a positive width here; other modes give 0 or less, leaving the
     * width to the layout listener.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 0;
        switch (specMode) {
            case MeasureSpec.AT_MOST: // 最多指定大小
                result = Math.min(0, specSize);
                break;
            case MeasureSpec.EXACTLY: // 确切的大小
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * 初始化每个imageView的宽高适配
     */
    private void initImageLayoutParams() {
        moreColumnFirstParam = new LayoutParams(pxMoreWH, pxMoreWH);
        morePicParam = new LayoutParams(pxMoreWH, pxMoreWH);
        morePicParam.setMargins(pxImagePadding, 0, 0, 0);
        rowParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        removeAllViews();
        // Until the width is known, a single empty View stands in for the grid.
        if (maxWidth == 0) {
            addView(new View(getContext()));
            return;
        }
        int imageCount = imageList.size() + 1; // 多出一个位置放添加按钮
        // This is the ceiling of imageCount / perRowCount; for example, 5 images make 6 slots,
        // which fill 2 rows of 4.
        int rowCount = (imageCount / perRowCount) + (imageCount % perRowCount > 0 ? 1 : 0);
        for (int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setLayoutParams(rowParam);
            if (i != 0) {
                rowLayout.setPadding(0, pxImagePadding, 0, 0);
            }
            // A full final row keeps perRowCount columns; otherwise it takes the remainder, so 6
            // slots give 2 cells in the last row.
            int columnCount = imageCount % perRowCount == 0 ? perRowCount : imageCount % perRowCount;
            if (i != rowCount - 1) {
                columnCount = perRowCount;
            }
            addView(rowLayout);
            int rowOffset = i * perRowCount;
            for (int j = 0; j < columnCount; j++) {
                int position = j + rowOffset;
                if (position == imageCount - 1) {//最后一个放“+”
                    // The add cell is left out only when the list is at the limit and
                    // showAddImageOnMaximum is false.
                    if (imageList.size() < imageMaxCount || showAddImageOnMaximum)
                        rowLayout.addView(createAddImageView(position));
                } else {
                    rowLayout.addView(createImageView(position));
                }
            }
        }
    }

    /**
     * 创建行中每个ImageView并给其赋值与设置点击监听器
     *
     * @return 返回每个单独的ImageView
     */
    private View createImageView(final int position) {
        String loc = imageList.get(position);
        OnClickImageListener listener = new OnClickImageListener(position);
        RelativeLayout moreLayout = new RelativeLayout(getContext());
        // Chooses the layout params by column: the first column has no left margin and the others
        // do.
        moreLayout.setLayoutParams(position % perRowCount == 0 ? moreColumnFirstParam : morePicParam);
        ColorFilterImageView moreImage = new ColorFilterImageView(getContext());
        moreImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        parms.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The image is inset by half the icon size on every side, so the top-right delete icon
        // sits across its corner.
        int padding = deleteImageSize / 2;
        parms.setMargins(padding, padding, padding, padding);
        moreImage.setLayoutParams(parms);
        moreLayout.addView(moreImage);
        ImageView delete = new ImageView(getContext());
        RelativeLayout.LayoutParams parmsDelete = new RelativeLayout.LayoutParams(deleteImageSize, deleteImageSize);
        parmsDelete.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        delete.setLayoutParams(parmsDelete);
        delete.setImageResource(deleteImageResId);
        delete.setOnClickListener(listener);
        // This tag is how OnClickImageListener tells a delete tap from an image tap.
        delete.setTag("delete");
        moreLayout.addView(delete);
        // The id and tag come from the path's hashCode, so two equal paths give equal ids.
        moreLayout.setId(loc.hashCode());
        moreLayout.setTag(String.valueOf(loc.hashCode()));
        moreLayout.setOnClickListener(listener);

        // Loads the image with corners rounded to 4 dp.
        ImageLoader.loadImageRoundRect(moreImage, loc, DensityUtil.dp2px(getContext(), 4));

        return moreLayout;
    }

    private View createAddImageView(final int position) {
        RelativeLayout moreLayout = new RelativeLayout(getContext());
        moreLayout.setLayoutParams(position % perRowCount == 0 ? moreColumnFirstParam : morePicParam);
        ImageView moreImage = new ImageView(getContext());
        moreImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        parms.addRule(RelativeLayout.CENTER_IN_PARENT);
        int padding = deleteImageSize / 2;
        parms.setMargins(padding, padding, padding, padding);
        moreImage.setLayoutParams(parms);
        moreLayout.addView(moreImage);
        // This tag sends the tap to the add branch of the click listener.
        moreLayout.setTag("add");
        moreLayout.setOnClickListener(new OnClickImageListener(position));

        moreImage.setImageResource(addImageResId);
        return moreLayout;
    }

    /**
     * 是否点击了添加图片按钮
     */
    public boolean isClickOnAddImageIcon(int position) {
        // The add cell always sits at index imageList.size(), just after the last image.
        return position == imageList.size();
    }

    /**
     * 设置是否在添加图片按钮到达限制个数后继续显示
     */
    public void setShowAddImageOnMaximum(boolean showIcon) {
        // Takes effect at the next rebuild through setList.
        showAddImageOnMaximum = showIcon;
    }

    /**
     * 图片、删除按钮及添加按钮的点击监听
     */
    private class OnClickImageListener implements OnClickListener {
        /**
         * The slot index captured when the cell was built; it is passed back to the listener
         * unchanged.
         */
        private int position;

        OnClickImageListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // Image cells carry their hash string as the tag, so they fall through to
                // onImageClick.
                String tag = (String) v.getTag();
                if (TextUtils.equals("delete", tag)) {
                    onItemClickListener.onDeleteClick(v, position);
                } else if (TextUtils.equals("add", tag)) {
                    // At or above imageMaxCount, a tap on the add cell reports onLimitReached
                    // instead of onAdd.
                    if (imageList.size() >= imageMaxCount) {
                        onItemClickListener.onLimitReached();
                    } else {
                        onItemClickListener.onAdd(v);
                    }
                } else {
                    onItemClickListener.onImageClick(v, position);
                }
            }
        }
    }
}
