/*
 * Shows the school's profile: cover, logo, name, address, phone and a horizontal strip of scene
 * photos. The user-type extra picks the request. Type 1 asks by baby id and token, type 2 by token
 * alone, and other values make no request. A successful load is kept in schoolInfo and bound to
 * the views. Later taps read schoolInfo: the phone text dials the school's number, and a photo
 * opens ImagePagerActivity on that image with a shared-element transition.
 */
package com.dortaria.backhome.parent.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.ImagePagerActivity;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabySchoolInfoResponse;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.IntentUtil;

import timber.log.Timber;

/**
 * 类描述：宝宝详情-学校简介
 */

public class SchoolIntroductionActivity extends BaseAppActivity {
    private static final String TAG = "SchoolIntroduction";

    private ImageView ivShare;
    private ImageView ivCover;
    private ImageView ivLogo;
    private TextView tvName;
    private TextView tvAddress;
    private TextView tvPhone;
    private RecyclerView rvOutdoorScene;

    private BabySchoolInfoResponse.DataBean schoolInfo;
    private int userType;
    private String babyId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_school_introduction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults to -1 when absent, which matches neither branch in loadSchoolInfo.
        userType = getIntent().getIntExtra("user_type", -1);
        babyId = getIntent().getStringExtra("baby_id");
        // Only user type 1 needs a baby id, because only that request is keyed by it.
        if (userType == 1 && TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty when userType == USER_TYPE_PARENT");
        }
        super.onCreate(savedInstanceState);
        initView();
        setListeners();
        loadSchoolInfo();
    }

    private void initView() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_school_introduction_title));
        ivShare = findViewById(R.id.iv_share);
        ivCover = findViewById(R.id.iv_cover);
        ivLogo = findViewById(R.id.iv_logo);
        tvName = findViewById(R.id.tv_name);
        tvAddress = findViewById(R.id.tv_address);
        tvPhone = findViewById(R.id.tv_phone);
        rvOutdoorScene = findViewById(R.id.baby_outdoor_scene);
        rvOutdoorScene.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvOutdoorScene.addItemDecoration(new SpaceItemDecoration(0, DensityUtil.dp2px(this, 10.0f),
                SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Horizontal));
    }

    private void setListeners() {
        // The activity itself is the click listener. Its onClick handles only tv_phone, so share
        // clicks go to super.onClick.
        ivShare.setOnClickListener(this);
        tvPhone.setOnClickListener(this);
        rvOutdoorScene.addOnItemTouchListener(
                new OnRecyclerViewItemClickListener(rvOutdoorScene) {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder vh) {
                        // A 40dp square size is passed to the image pager along with the photo
                        // list.
                        final int px = DensityUtil.dp2px(SchoolIntroductionActivity.this, 40.0f);
                        final ImagePagerActivity.ImageSize imageSize = new ImagePagerActivity.ImageSize(px, px);
                        // The shared element is the tapped item's image view. Its transition name
                        // matches the one set on every item in onBindViewHolder.
                        Bundle transitionBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(SchoolIntroductionActivity.this,
                                vh.itemView.findViewById(R.id.iv_school_outdoor_scene), getString(R.string.transition_image_detail)).toBundle();
                        ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder()
                                .setContext(SchoolIntroductionActivity.this)
                                .setImageUrls(schoolInfo.real_scene)
                                .setPosition(vh.getAdapterPosition())
                                .setImageSize(imageSize)
                                .setShowSaveButton(true)
                                .setSupportLongClick(false)
                                .setBundle(transitionBundle));
                    }

                    @Override
                    public void onItemLongClick(RecyclerView.ViewHolder vh) {
                    }
                }
        );
    }

    private void loadSchoolInfo() {
        LoadDialog.show(this);
        // Type 1 fetches the school of the given baby; type 2 uses the token-only overload.
        if (userType == 1) {
            RetrofitManager.getInstance().get(ParentApi.class)
                    .getSchoolInfo(babyId, GlobalTokenHolder.getToken())
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(dataBean -> {
                        LoadDialog.dismiss();
                        // A null body leaves schoolInfo unset and the views empty, so a later
                        // phone tap does nothing.
                        if (dataBean != null) {
                            schoolInfo = dataBean;
                            bindSchoolInfo(dataBean);
                        }
                    }, throwable -> {
                        Timber.tag(TAG).e(throwable, "onError: ");
                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    });
        } else if (userType == 2) {
            RetrofitManager.getInstance().get(ParentApi.class)
                    .getSchoolInfo(GlobalTokenHolder.getToken())
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(dataBean -> {
                        LoadDialog.dismiss();
                        if (dataBean != null) {
                            schoolInfo = dataBean;
                            bindSchoolInfo(dataBean);
                        }
                    }, throwable -> {
                        Timber.tag(TAG).e(throwable, "onError: ");
                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    });
        }

    }

    /**
     * Fills the header views from one response and builds a fresh adapter over its real_scene
     * list. Each call therefore replaces the photo strip.
     */
    private void bindSchoolInfo(BabySchoolInfoResponse.DataBean dataBean) {
        ImageLoader.loadImage(ivCover, dataBean.background);
        ImageLoader.loadImageCircle(ivLogo, dataBean.logo);

        tvName.setText(dataBean.name);
        // The address and phone are inserted into formatted string resources rather than shown
        // raw.
        tvAddress.setText(getString(R.string.baby_school_address, dataBean.address));
        tvPhone.setText(getString(R.string.baby_school_phone, dataBean.phone));

        CommonRecyclerViewAdapter<String> adapter = new CommonRecyclerViewAdapter<String>(this,
                R.layout.item_baby_school_outdoor_scene, dataBean.real_scene) {
            @Override
            protected void convert(CommonRecyclerViewHolder holder, String e, int position) {
                // Each photo is drawn with 4dp rounded corners.
                ImageLoader.loadImageRoundRect((ImageView) holder.getView(R.id.iv_school_outdoor_scene),
                        e, DensityUtil.dp2px(SchoolIntroductionActivity.this, 4.0f));
            }

            @Override
            public void onBindViewHolder(CommonRecyclerViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Transition names exist from API 21. Every item gets the same name so the pager's
                // image can match whichever one was tapped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.getView(R.id.iv_school_outdoor_scene)
                            .setTransitionName(SchoolIntroductionActivity.this
                                    .getString(R.string.transition_image_detail));
                }
            }
        };
        rvOutdoorScene.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_phone:
                // the school info may not have loaded yet (or loading failed)
                if (schoolInfo != null) {
                    IntentUtil.dialPhone(this,schoolInfo.phone);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * The baby id may be null when userType is 2, since onCreate checks it only for type 1.
     */
    public static void launch(Context context, int userType, String babyId) {
        Intent intent = new Intent(context, SchoolIntroductionActivity.class);
        intent.putExtra("user_type", userType);
        intent.putExtra("baby_id", babyId);
        context.startActivity(intent);
    }
}
