/*
 * Shows another user's profile. onCreate reads the user id and dynamic type from the launching
 * intent and checks them before base setup runs; it then looks up views, attaches listeners and
 * fetches the user detail over the network, which fills in the avatar, nickname with gender icon,
 * name, phone and a horizontal image strip. All clicks go through onClick, dispatched by view id.
 * The overflow icon shows a popup whose two entries get their listeners in onInflate. The remark
 * row opens an editor for a result that onActivityResult writes back, and both the dynamic row and
 * a tap on the image strip open PersonalDynamicActivity with the same id and type.
 */
package com.dortaria.backhome.community.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.SetRemarkActivity;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.config.DynamicParamConfig;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PopupWindowHelper;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ToastUtil;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

/**
 * @description 个人详情页面
 */

public class PersonalInformationActivity extends BaseAppActivity implements View.OnTouchListener, CommonPopupWindow.ViewInterface {
    private static final String TAG = "PersonalInformation";
    /**
     * onActivityResult matches this code to tell the remark editor's result apart from others.
     */
    private static final int REQUEST_CODE_REMARK = 100;

    /*“个人信息”*/
    private RecyclerView dynamicRecyclerView;
    /**
     * Created by PopupWindowHelper on the first tap of the more icon and stored again on each
     * later tap. The popup's entries get listeners only in onInflate, so their onClick cases run
     * only after this field is set.
     */
    private CommonPopupWindow popupWindow;
    private TextView nickNameView, nameView, phoneView, remarkView;
    /**
     * Sized once in initViews and attached to the right of the nickname according to the gender
     * code.
     */
    private Drawable boyDrawable, girlDrawable;
    /*“修改备注”*/
    private View remarkLayout;
    private String userId;
    private int dynamicType;
    private ImageView headImageView, moreImageView;
    /*“查看个人动态”*/
    private View dynamicLayout;
    /*“关注”*/
    private Button attentionButton;

    /**
     * Extra keys must match those read in onCreate. A null userId, or a dynamicType other than
     * TYPE_SCHOOL or TYPE_HOUSEHOLD, makes onCreate throw.
     */
    public static void start(Context context, @NonNull String userId, int dynamicType) {
        Intent intent = new Intent(context, PersonalInformationActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("dynamic_type", dynamicType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are checked before super.onCreate, so a bad launch fails before any base-class
        // setup runs.
        userId = getIntent().getStringExtra("user_id");
        if (userId == null) {
            throw new NullPointerException("userId cannot be null");
        }
        // The -1 default makes a missing extra fail the type check below.
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != DynamicParamConfig.TYPE_SCHOOL && dynamicType != DynamicParamConfig.TYPE_HOUSEHOLD) {
            throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
        }
        // initViews reads dynamicType, so the fields above must be set before it runs.
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        loadData();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_personal_information;
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.community_personal_detail_information_title));

        /*“个人信息”*/
        moreImageView = (ImageView) findViewById(R.id.iv_right);
        headImageView = (ImageView) findViewById(R.id.iv_head);
        nickNameView = (TextView) findViewById(R.id.tv_nick);
        nameView = (TextView) findViewById(R.id.tv_name);

        remarkLayout = findViewById(R.id.rl_remark);
        dynamicLayout = findViewById(R.id.rl_dynamic);

        // School profiles hide the "view dynamics" row; household profiles show it.
        if (dynamicType == DynamicParamConfig.TYPE_SCHOOL) {
            dynamicLayout.setVisibility(View.GONE);
        } else {
            dynamicLayout.setVisibility(View.VISIBLE);
        }

        remarkView = (TextView) findViewById(R.id.tv_remark);
        phoneView = (TextView) findViewById(R.id.tv_phone);

        dynamicRecyclerView = (RecyclerView) findViewById(R.id.rv_dynamic);
        dynamicRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        dynamicRecyclerView.addItemDecoration(new SpaceItemDecoration(0, DensityUtil.dp2px(this, 5), SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Horizontal));

        // Taps on the strip are handled by onTouch instead of item clicks.
        dynamicRecyclerView.setClickable(false);

        /*“关注”*/
        attentionButton = (Button) findViewById(R.id.btn_send_or_pay_attention_to);

        // setBounds is required because setCompoundDrawables draws with the drawable's bounds,
        // unlike the WithIntrinsicBounds variant.
        int radius = DensityUtil.dp2px(this, 14);
        boyDrawable = getResources().getDrawable(R.mipmap.xingbie_boy);
        boyDrawable.setBounds(0, 0, radius, radius);
        girlDrawable = getResources().getDrawable(R.mipmap.xingbie_girl);
        girlDrawable.setBounds(0, 0, radius, radius);
    }

    private void bindListeners() {
        /*“个人信息”*/
        remarkLayout.setOnClickListener(this);
        dynamicLayout.setOnClickListener(this);
        attentionButton.setOnClickListener(this);
        moreImageView.setOnClickListener(this);
        dynamicRecyclerView.setOnTouchListener(this);
    }

    private void loadData() {
        //获取用户信息
        requestUserInfo();
    }

    private void requestUserInfo() {
        // Both the success and the error consumer dismiss this dialog.
        LoadDialog.show(this);
        // ResponseHandler::handleResponse turns the BaseResponse into its UserInfo; a thrown error
        // reaches the second consumer, whose message is shown as a toast.
        RetrofitManager.getInstance()
                .get(UserApi.class)
                .getUserDetailById(userId, GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<UserInfo>>compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(new Consumer<UserInfo>() {
                    @Override
                    public void accept(@NonNull UserInfo userInfo) {
                        LoadDialog.dismiss();
                        // With a null user the views keep their layout defaults.
                        if (userInfo != null) {
                            showUserInfo(userInfo);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) {
                        Timber.tag(TAG).e(throwable);
                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    }
                });
    }

    private void showUserInfo(UserInfo info) {
        ImageLoader.loadImageCircle(headImageView, info.avatar);
        nickNameView.setText(info.nickname);

        // Gender code "1" shows the boy icon and "2" the girl icon; any other value, including
        // null, clears the icon, since TextUtils.equals accepts nulls.
        if (TextUtils.equals("1", info.gender)) {
            nickNameView.setCompoundDrawables(null, null, boyDrawable, null);
        } else if (TextUtils.equals("2", info.gender)) {
            nickNameView.setCompoundDrawables(null, null, girlDrawable, null);
        } else {
            nickNameView.setCompoundDrawables(null, null, null, null);
        }

        nameView.setText(info.name);

        phoneView.setText(info.phone);

        // A new adapter is built on each call over info.image; each entry is loaded into the
        // item's ImageView.
        CommonRecyclerViewAdapter adapter = new CommonRecyclerViewAdapter<String>(this, R.layout.item_personal_info_dynamic_image, info.image) {
            @Override
            protected void convert(CommonRecyclerViewHolder viewHolder, String item, int position) {
                ImageView imageView = viewHolder.getView(R.id.iv_dynamic_image);
                ImageLoader.loadImage(imageView, item);
            }
        };
        dynamicRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_right:
                // The helper receives the current popup and returns the one to keep; passing this
                // as ViewInterface makes it call onInflate when the layout is inflated.
                popupWindow = PopupWindowHelper.showPopupWindowAsDropDown(this, popupWindow, R.layout.popup_personal_detail, moreImageView, this);
                break;
            case R.id.rl_dynamic:
                //查看动态
                PersonalDynamicActivity.start(this, userId, dynamicType);
                break;
            case R.id.rl_remark:
                //设置备注
                SetRemarkActivity.start(this, "设置" + getString(R.string.baby_nick), remarkView.getText().toString(), "请输入" + getString(R.string.baby_nick), null, null, REQUEST_CODE_REMARK);
                break;
            case R.id.tv_cancel_attention:
                //取消关注
                ToastUtil.show(this, "取消关注");
                popupWindow.dismiss();
                break;
            case R.id.tv_shield:
                //屏蔽此人
                ToastUtil.show(this, "屏蔽此人");
                popupWindow.dismiss();
                break;
            default:
                // Ids not handled here are passed to the base activity.
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REMARK) {
            if (resultCode == RESULT_OK) {
                // Only a non-empty remark replaces the displayed one, so returning an empty value
                // keeps the old text.
                String newRemark = data.getStringExtra("content");
                if (!TextUtils.isEmpty(newRemark)) {
                    remarkView.setText(newRemark);
                }
            }
        }
    }

    @Override
    public void onInflate(View view, int layoutResId) {
        // Only the personal-detail popup gets listeners here, and both entries route to onClick.
        if (layoutResId == R.layout.popup_personal_detail) {
            View shieldView = view.findViewById(R.id.tv_shield);
            View cancelView = view.findViewById(R.id.tv_cancel_attention);

            shieldView.setOnClickListener(this);
            cancelView.setOnClickListener(this);
        }
    }

    /**
     * A touch on the image strip that ends in ACTION_UP without dragging opens the dynamic list,
     * and returning true consumes that up event. Every other event returns false, so the
     * RecyclerView still receives it and can scroll.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                && dynamicRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
            //查看动态
            PersonalDynamicActivity.start(this, userId, dynamicType);
            return true;
        }
        return false;
    }
}
