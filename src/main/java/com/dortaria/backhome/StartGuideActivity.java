/*
 * Shows three full-screen guide images in a swipeable pager. Once the user is through them, it
 * records that the guide was seen and opens the main or login screen. start passes whether the
 * user is logged in, and initViews decodes each image once, wraps it in an ImageView and hands the
 * fixed list of views to the adapter. The guide ends either with a tap on the last page or with a
 * settled swipe past it, both through finishGuide. onDestroy recycles the decoded bitmaps.
 */
package com.dortaria.backhome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.widget.GuideViewPager;
import com.dortaria.lib.base.MyActivityManager;
import com.dortaria.lib.base.util.SPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * 启动页 引导界面
 */
public class StartGuideActivity extends Activity {
    private static final String TAG = "StartGuideActivity";

    private boolean isLogin;
    private GuideViewPager guideViewPager;
    private MyPagerAdapter pagerAdapter;

    /**
     * The page count follows this array's length, here three, so the last page index is 2.
     */
    private final int[] guideImages = new int[]
            {R.mipmap.guide_01, R.mipmap.guide_02, R.mipmap.guide_03};
    private final List<View> pageViews = new ArrayList<>();
    private int currentPosition = 0;
    /**
     * Holds every decoded bitmap so onDestroy can recycle them.
     */
    private final List<Bitmap> bitmaps = new ArrayList<>(guideImages.length);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyActivityManager.getInstance().addActivity(this);
        isLogin = getIntent().getBooleanExtra("is_login", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_guide);

        initViews();

    }

    public void initViews() {
        guideViewPager = (GuideViewPager) findViewById(R.id.vp_guide);
        // Position is the index of the tapped page; with three images, only a tap at index 2 or
        // higher ends the guide.
        guideViewPager.setOnClickGuideViewListener(position -> {
            if (position >= (guideImages.length - 1)) { // 最后一页图片显示完毕后，点击跳出
                finishGuide();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int imageId : guideImages) {
            Bitmap bitmap = decodeBitmap(this, imageId);
            bitmaps.add(bitmap);
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(params);
            iv.setImageBitmap(bitmap);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pageViews.add(iv);
        }

        pagerAdapter = new MyPagerAdapter();
        guideViewPager.setAdapter(pagerAdapter);
        guideViewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * viewpager滑动监听
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 0 is the idle state after a drag settles. If guideViewPager reports isNext
            // while the last settled page was the final one, the guide ends; otherwise the newly
            // settled index is stored for the next check.
            if (state == 0) {
                if (guideViewPager.isNext() && currentPosition == pagerAdapter.getCount() - 1) {
                    finishGuide();
                } else {
                    currentPosition = guideViewPager.getCurrentItem();
                }
            }
        }
    };

    /**
     * PagerAdapter 适配器
     */
    private class MyPagerAdapter extends PagerAdapter {
        /**
         * The page count is the size of pageViews. instantiateItem adds the stored view and
         * returns it as the page key, isViewFromObject compares by identity, and destroyItem
         * removes that same view, so paging never creates new views.
         */
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;

        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

    }


    @Override
    protected void onDestroy() {
        // Null or already recycled bitmaps are skipped, and an exception while recycling is logged
        // so the rest are still freed.
        final int size = bitmaps.size();
        for (int i = 0; i < size; i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    bitmap.recycle();
                } catch (Exception e) {
                    Timber.tag(TAG).e(e);
                }
            }
        }
        super.onDestroy();
        MyActivityManager.getInstance().finishActivity(this);
    }

    /**
     * 使用Options 减少占用
     *
     * @param ctx   上下文
     * @param resId 图片资源id
     * @return 解码后的图片
     */
    public static Bitmap decodeBitmap(Context ctx, int resId) {
        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, so a 1080 by 1920
        // image takes about 4.1 MB rather than 8.3 MB.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = ctx.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                // Closing in finally releases the stream whether or not decoding throws; a failure
                // to close is only logged.
                is.close();
            } catch (IOException e) {
                Timber.tag(TAG).e(e);
            }
        }
    }

    private void finishGuide() {
        // Cleared first, so startNext sends later launches past the guide.
        SPUtil.put(this, "is_guide", false);
        if (isLogin) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            // For a logged-out user, every tracked activity is finished before login opens, so
            // back cannot return to earlier screens.
            MyActivityManager.getInstance().finishAllActivities();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        finish();
    }

    public static void start(Context context, boolean isLogin) {
        Intent intent = new Intent(context, StartGuideActivity.class);
        intent.putExtra("is_login", isLogin);
        context.startActivity(intent);
    }
}
