/*
 * Full-screen swipeable image viewer. Callers fill a Builder, and onCreate reads its intent extras
 * back to set up a ViewPager whose adapter loads each URL with Glide into a zoomable PhotoView,
 * alongside a row of dots kept in step with the selected page. currentPos, updated by the page
 * listener, decides which URL the save, long-press and recognize actions work on. Saving first
 * requests write-storage permission, and only the onGranted callback starts the download, which
 * streams the file to external storage and asks the media scanner to index it. A long press opens
 * a dialog whose recognize option appears once the image has been decoded as a QR code, with
 * results cached per URL until the activity is destroyed.
 */
package com.dortaria.backhome.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.api.DownloadApiService;
import com.dortaria.backhome.common.network.listener.DownloadProgressHandler;
import com.dortaria.backhome.common.network.listener.ProgressHelper;
import com.dortaria.backhome.common.network.listener.ProgressInfo;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.widget.QRImageDialog;
import com.dortaria.lib.base.MyActivityManager;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ImageUtil;
import com.dortaria.lib.base.util.SDCardUtil;
import com.dortaria.lib.base.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;

import io.reactivex.Observable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * 图片浏览器
 */

public class ImagePagerActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
        PermissionUtil.OnPermissionResultListener, QRImageDialog.OnDialogClickListener {

    private static final String TAG = "ImagePagerActivity";

    /**
     * Extra keys shared by Builder.buildIntent and getIntentData; both sides must use the same
     * names for the values to arrive.
     */
    public static final String INTENT_IMAGE_URLS = "imgurls";
    public static final String INTENT_POSITION = "position";
    public static final String INTENT_IMAGE_SIZE = "imagesize";
    public static final String INTENT_SHOW_SAVE_BUTTON = "show_save_button";
    public static final String INTENT_SUPPORT_LONG_CLICK = "support_long_click";
    public static final String INTENT_BUNDLE = "bundle";

    private ArrayList<String> imgUrls;
    private int currentPos;
    /**
     * startPos is fixed at launch and used only to select the first page and dot, while currentPos
     * follows swipes and drives saving and recognition.
     */
    private int startPos;
    public ImageSize imageSize;
    private boolean showSaveButton;
    private boolean supportLongClick;
    private QRImageDialog qrImageDialog;

    /**
     * One dot view per image, indexed like imgUrls, so a page position maps directly to its dot.
     */
    private final List<View>guideViewList = new ArrayList<>();

    /**
     * Progress spinner for saving, separate from the per-page spinners the adapter creates.
     */
    private ProgressBar pbLoading;

    /**
     * 保存已识别的二维码，避免多次识别，浪费时间
     * */
    private final Map<String,String> recognitionResult = new HashMap<>();

    /**
     * buildIntent validates the builder and may throw; the same bundle is passed as start options
     * and, when non-null, is also put into the intent as an extra.
     */
    public static void startImagePagerActivity(Builder builder) {
        ActivityCompat.startActivity(builder.context, builder.buildIntent(), builder.bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyActivityManager.getInstance().addActivity(this);
        this.setContentView(R.layout.activity_imagepager);

        pbLoading = findViewById(R.id.pb_loading);
        pbLoading.setVisibility(View.GONE);

        final ViewPager mViewPager = findViewById(R.id.view_pager);
        final LinearLayout guideGroup = findViewById(R.id.guideGroup);
        final View ivDownload = findViewById(R.id.iv_download);
        ivDownload.setOnClickListener(this);

        // Must run before the adapter is built, since imgUrls and imageSize are only set here; if
        // the intent is null they stay null and the adapter shows no pages.
        getIntentData();
        ImageAdapter adapter = new ImageAdapter(this);
        adapter.setImageUrls(imgUrls);
        adapter.setImageSize(imageSize);
        mViewPager.setAdapter(adapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentPos is the single place the visible page is recorded, so later save and
                // long-press actions pick the right URL.
                currentPos = position;
                for (int i = 0; i < guideViewList.size(); i++) {
                    guideViewList.get(i).setSelected(i == position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // guideViewList is still empty at this point, so any page-selected callback caused by this
        // call changes no dot; addGuideView marks the start dot itself.
        mViewPager.setCurrentItem(startPos);
        addGuideView(guideGroup, startPos, imgUrls);
        // The save button defaults to visible when the extra is missing, matching the Builder's
        // default of true.
        ivDownload.setVisibility(showSaveButton ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Drops cached QR results so they never outlive this screen.
        recognitionResult.clear();
        super.onDestroy();
        MyActivityManager.getInstance().finishActivity(this);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults: position 0, save button shown, long-press off; imageSize is null when the
            // caller set none.
            startPos = intent.getIntExtra(INTENT_POSITION, 0);
            currentPos = startPos;
            imgUrls = intent.getStringArrayListExtra(INTENT_IMAGE_URLS);
            imageSize = (ImageSize) intent.getSerializableExtra(INTENT_IMAGE_SIZE);
            showSaveButton = intent.getBooleanExtra(INTENT_SHOW_SAVE_BUTTON, true);
            supportLongClick = intent.getBooleanExtra(INTENT_SUPPORT_LONG_CLICK, false);
        }
    }

    /**
     * Builds one 6dp square dot per URL, for example three URLs with startPos 1 give three dots
     * with only the middle one selected; a null or empty list adds nothing.
     */
    private void addGuideView(LinearLayout guideGroup, int startPos, ArrayList<String> imgUrl) {
        if (null != imgUrl && imgUrl.size() > 0) {
            // Only the list is reset here; views already in guideGroup are not removed.
            guideViewList.clear();
            int dotSize = DensityUtil.dp2px(this,6);
            for (int i = 0; i < imgUrl.size(); i++) {
                View dot = new View(this);
                dot.setBackgroundResource(R.drawable.selector_guide_bg);
                dot.setSelected(i == startPos);
                LinearLayout.LayoutParams linearParams =
                        new LinearLayout.LayoutParams(dotSize, dotSize);
                // Margins are in pixels, so the 10-pixel left gap is not scaled by density the way
                // the dot size is.
                linearParams.setMargins(10,0,0,0);
                guideGroup.addView(dot, linearParams);
                guideViewList.add(dot);
            }
        }
    }

    /**
     * Serializable so it can travel as an intent extra from Builder to getIntentData.
     */
    public static class ImageSize implements Serializable {

        private int width;
        private int height;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * Creates each page on demand from imageUrls; the returned page object is the inflated layout
     * itself, which isViewFromObject relies on.
     */
    private class ImageAdapter extends PagerAdapter {

        private List<String> imageUrls = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;
        /**
         * Holds the overlay created for the most recently instantiated page; the Glide target
         * below is the local PhotoView, which shadows this field.
         */
        private ImageView imageView = null;
        private ImageSize imageSize;

        ImageAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public void setImageUrls(List<String> imgUrls){
            // A null list is ignored, so the empty list from the initializer stays and getCount
            // returns 0.
            if (imgUrls != null){
                this.imageUrls = imgUrls;
            }
        }

        void setImageSize(ImageSize imageSize){
            this.imageSize = imageSize;
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup view, int position) {
            // Inflated unattached, because the pager requires this method to add the view itself,
            // which the addView at the end of this method does.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            PhotoView imageView = imageLayout.findViewById(R.id.image);
            // Transition names exist only from Lollipop on; the name lets the page act as the
            // target of a shared-element transition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageView.setTransitionName(getString(R.string.transition_image_detail));
            }

            // The long-press listener is attached only when the caller asked for it, so without it
            // the QR dialog can never open.
            if(supportLongClick){
                imageView.setOnLongClickListener(ImagePagerActivity.this);
            }

            // Tapping the photo closes the viewer.
            imageView.setOnPhotoTapListener((view2, x, y) -> ((Activity) context).finish());

            // When a fixed size was given, a centred, center-cropped ImageView of exactly that
            // width and height is layered on top of the PhotoView in the same frame.
            if(imageSize != null) {
                this.imageView = new ImageView(context);
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imageSize.getWidth(), imageSize.getHeight());
                imageParams.gravity = Gravity.CENTER;
                this.imageView.setLayoutParams(imageParams);
                this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ((FrameLayout) imageLayout).addView(this.imageView);
            }
            // Spinner is added last, so it sits above the image until Glide reports success or
            // failure.
            final ProgressBar spinner = new ProgressBar(context);
            FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            spinnerParams.gravity = Gravity.CENTER;
            spinner.setLayoutParams(spinnerParams);

            ((FrameLayout) imageLayout).addView(spinner);

            final View item = imageLayout;

            // Throws IndexOutOfBoundsException if position exceeds the list, which the pager
            // avoids by keeping within getCount.
            String url = imageUrls.get(position);

            spinner.setVisibility(View.VISIBLE);
            RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    .fitCenter().placeholder(R.mipmap.ic_placeholder)
                    .error(R.mipmap.ic_error)
                    .priority(Priority.NORMAL);
            // Caches both source and transformed data, shows a 10% size thumbnail first, and swaps
            // placeholder and error images in around the full load.
            Glide.with(context).load(url).apply(requestOptions).thumbnail(0.1f).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    spinner.setVisibility(View.GONE);
                    ((FrameLayout)item).removeView(spinner);
                    // Returning false in both callbacks lets Glide still set the error drawable or
                    // the loaded image on the target; the listener only clears the spinner.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    spinner.setVisibility(View.GONE);
                    ((FrameLayout)item).removeView(spinner);
                    return false;
                }
            }).into(imageView);

            // Index 0 places the new page behind the container's existing children.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes exactly the layout that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity check works because instantiateItem returns the page view itself as its key
            // object.
            return view.equals(object);
        }

        /**
         * No adapter state is saved or restored, so pages are rebuilt from imageUrls after
         * recreation.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }


    /**
     * Fluent builder for the launch intent; only a context and a non-empty URL list are required.
     */
    public static class Builder{

        private Context context;
        private List<String> imageUrls = new ArrayList<>();
        private int position;
        private ImageSize imageSize;
        /**
         * Defaults to true, matching the fallback in getIntentData.
         */
        private boolean showSaveButton = true;
        private boolean supportLongClick;
        private Bundle bundle;

        /**
         * Checks preconditions before building anything and throws IllegalArgumentException on a
         * missing context or a null or empty list; position is not range-checked.
         */
        private Intent buildIntent(){
            if (context == null) {
                throw new IllegalArgumentException("context cannot be null");
            }
            if (imageUrls == null || imageUrls.isEmpty()){
                throw new IllegalArgumentException("image list cannot be null or empty");
            }
            Intent intent= new Intent(context, ImagePagerActivity.class);
            // Copied into a new ArrayList because the extra requires that type and the caller's
            // list may be any List.
            intent.putStringArrayListExtra(INTENT_IMAGE_URLS, new ArrayList<>(imageUrls));
            intent.putExtra(INTENT_POSITION, position);
            intent.putExtra(INTENT_IMAGE_SIZE, imageSize);
            intent.putExtra(INTENT_SHOW_SAVE_BUTTON, showSaveButton);
            intent.putExtra(INTENT_SUPPORT_LONG_CLICK, supportLongClick);
            if(bundle != null) intent.putExtra(INTENT_BUNDLE, bundle);
            return intent;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setImageUrls(List<String> imageUrls) {
            this.imageUrls = imageUrls;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setImageSize(ImageSize imageSize) {
            this.imageSize = imageSize;
            return this;
        }

        public Builder setShowSaveButton(boolean showSaveButton) {
            this.showSaveButton = showSaveButton;
            return this;
        }

        public Builder setSupportLongClick(boolean supportLongClick) {
            this.supportLongClick = supportLongClick;
            return this;
        }

        public Builder setBundle(Bundle bundle) {
            this.bundle = bundle;
            return this;
        }

    }

    @Override
    public void onClick(final View v) {
        // Only the download button is handled; other ids fall through untouched.
        switch (v.getId()) {
            case R.id.iv_download:
                // Storage is checked before asking for permission; downloadImage runs only from
                // onGranted, after the permission result.
                if (SDCardUtil.isSDCardAvailable()) {
                    PermissionUtil.requestPermissions(this, this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else {
                    ToastUtil.show(this, R.string.common_str_no_sdcard);
                }
                break;
            default:break;
        }
    }

    /**
     * Saves the current page's image to external storage, rechecking availability because the
     * permission round trip may take time.
     */
    private void downloadImage() {
        if (SDCardUtil.isSDCardAvailable()) {
            final String url = imgUrls.get(currentPos);
            // Target folder is the School subfolder of the external storage root, created below if
            // missing.
            final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/School";
            if (!TextUtils.isEmpty(url)) {
                // Takes the text after the last slash, so a URL ending in /a/b/photo.jpg yields
                // photo.jpg; with no slash, lastIndexOf returns -1 and the whole URL is used.
                final String filename = url.substring(url.lastIndexOf("/") + 1);

                File dir = new File(dirPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Registers on a shared singleton, so this handler replaces any earlier one;
                // pbLoading shows until a progress update reports done.
                ProgressHelper.getInstance().setProgressHandler(new DownloadProgressHandler() {
                    @Override
                    protected void onProgress(ProgressInfo progressInfo) {
                        pbLoading.setVisibility(progressInfo.done ? View.GONE : View.VISIBLE);
                    }
                });
                RetrofitManager.getInstance().get(DownloadApiService.class)
                        .downloadFile(imgUrls.get(currentPos))
                        .compose(RxUtil.compose(ImagePagerActivity.this))
                        .map(responseBody -> {
                            BufferedInputStream is = null;
                            BufferedOutputStream os = null;

                            // An existing file with the same name in the folder is overwritten.
                            File file = new File(dirPath, filename);
                            try {
                                is = new BufferedInputStream(responseBody.byteStream());
                                os = new BufferedOutputStream(new FileOutputStream(file));
                                // Copies the response in 1024-byte chunks until read returns -1 at
                                // end of stream.
                                byte[] data = new byte[1024];
                                int len;
                                while ((len = is.read(data)) != -1) {
                                    os.write(data, 0, len);
                                }
                                os.flush();
                            } catch (IOException e) {
                                // IOException is wrapped so the failure reaches the error callback
                                // below instead of returning a partial file.
                                throw new Exception(e);
                            } finally {
                                // Both streams are closed even after a failure; closing the output
                                // also flushes anything left in its buffer.
                                if (is != null) {
                                    is.close();
                                }
                                if (os != null) {
                                    os.close();
                                }
                            }
                            return file;
                        })
                        .subscribe(file -> {
                            pbLoading.setVisibility(View.GONE);
                            Intent scannerIntent = new Intent();
                            // Asks the media scanner to index the new file so it shows up in
                            // gallery apps.
                            scannerIntent.setAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                            scannerIntent.setData(Uri.fromFile(file));
                            sendBroadcast(scannerIntent);
                            ToastUtil.show(this, "图片已保存至" + file.getParent() + "文件夹");
                        }, e -> {
                            // Any failure in the download or the copy ends here, hiding the
                            // progress bar and showing a toast.
                            Timber.tag(TAG).e(e);
                            pbLoading.setVisibility(View.GONE);
                            ToastUtil.show(this, "图片下载失败");
                        });
            }
        } else {
            ToastUtil.show(this, R.string.common_str_no_sdcard);
        }
    }

    /**
     * Called by PermissionUtil after the write permission is granted; this is the only place
     * downloadImage is started.
     */
    @Override
    public void onGranted(List<String> permissions) {
        downloadImage();
    }

    /**
     * Returning true consumes the long press. The dialog opens at once, while QR recognition may
     * finish later and update it through the callbacks.
     */
    @Override
    public boolean onLongClick(View v) {
        // Created once and reused, so repeat long presses share one dialog.
        if(qrImageDialog == null){
            qrImageDialog = new QRImageDialog(this,this);
        }
        // Recognize stays hidden until the current image is known to hold a QR code.
        qrImageDialog.setRecognizeVisible(false);

        String url = imgUrls.get(currentPos);

        // A cached result means this URL was already decoded successfully, so the option is shown
        // without decoding again.
        if(recognitionResult.containsKey(url)){
            qrImageDialog.setRecognizeVisible(true);
        }else{
            // Loads the image, converts it to a bitmap, then decodes it; the nested subscription
            // is required because parseQRCode itself returns an observable.
            ImageLoader.loadImageWithTarget(ImagePagerActivity.this, url, new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    Observable.just(resource)
                            .map(ImageUtil::drawableToBitmap)
                            .compose(RxUtil.compose(ImagePagerActivity.this))
                            .subscribe(bitmap -> ImageUtil.parseQRCode(bitmap).compose(RxUtil.compose(ImagePagerActivity.this))
                            .subscribe(result -> {
                                // Only non-empty results are cached, so images without a code are
                                // decoded again on every long press.
                                if (!TextUtils.isEmpty(result)) {
                                    recognitionResult.put(url, result);
                                    // The dialog may have been closed before decoding finished;
                                    // only an open dialog is updated.
                                    if(qrImageDialog != null && qrImageDialog.isShowing())
                                        qrImageDialog.setRecognizeVisible(true);
                                } else {
                                    if(qrImageDialog != null && qrImageDialog.isShowing())
                                        qrImageDialog.setRecognizeVisible(false);
                                }
                            }, e -> {
                                if(qrImageDialog != null && qrImageDialog.isShowing())
                                    qrImageDialog.setRecognizeVisible(false);
                                Timber.tag(TAG).e(e);
                            }), e -> {
                        // Errors from loading or converting the image are shown as a toast, unlike
                        // decode errors, which only hide the option.
                        ToastUtil.show(ImagePagerActivity.this, e.getMessage());
                        Timber.tag(TAG).e(e);
                    });
                }
            });
        }
        qrImageDialog.show();
        return true;
    }

    /**
     * Dialog save follows the same storage check and permission path as the download button.
     */
    @Override
    public void onSave() {
        if (SDCardUtil.isSDCardAvailable()) {
            PermissionUtil.requestPermissions(this, this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            ToastUtil.show(this, R.string.common_str_no_sdcard);
        }
    }

    /**
     * Shows the decoded text for the current image, from the cache when present.
     */
    @Override
    public void onRecognize() {
        String url = imgUrls.get(currentPos);
        if(recognitionResult.containsKey(url)){
            ToastUtil.show(ImagePagerActivity.this, recognitionResult.get(url));
        }else{
            // Without a cached result the image is decoded again; unlike onLongClick, a result
            // found here is only shown, not stored.
            ImageLoader.loadImageWithTarget(ImagePagerActivity.this, url, new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    Observable.just(resource)
                            .map(ImageUtil::drawableToBitmap)
                            .compose(RxUtil.compose(ImagePagerActivity.this))
                            .subscribe(bitmap -> ImageUtil.parseQRCode(bitmap).compose(RxUtil.compose(ImagePagerActivity.this))
                            .subscribe(result -> {
                                // An empty result shows a fixed fallback message instead of the
                                // decoded text.
                                if (!TextUtils.isEmpty(result)) {
                                    ToastUtil.show(ImagePagerActivity.this, result);
                                }else{
                                    ToastUtil.show(ImagePagerActivity.this,"无法识别");
                                }
                            }, e -> {
                                // A decode error hides the recognize option if the dialog is still
                                // open.
                                if(qrImageDialog != null && qrImageDialog.isShowing())
                                    qrImageDialog.setRecognizeVisible(false);
                                Timber.tag(TAG).e(e);
                            }), e -> {
                        ToastUtil.show(ImagePagerActivity.this, e.getMessage());
                        Timber.tag(TAG).e(e);
                    });
                }
            });
        }
    }
}
