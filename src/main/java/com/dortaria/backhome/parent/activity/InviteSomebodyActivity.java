/*
 * Shows the family members linked to one baby and lets the user call them, open their profiles or
 * remove them. onCreate reads the baby id and the create-by-self flag from the launching intent,
 * builds the list view, then requests the member list from the server. Each successful load
 * refills the shared dataList, and refreshAdapter either builds the adapter around that list on
 * the first call or just notifies it afterwards. A row delete sends a server request first and
 * removes the local row only when that request succeeds. The title bar's right action opens
 * InviteFamilyMemberActivity for the same baby.
 */
package com.dortaria.backhome.parent.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.activity.PersonalInformationActivity;
import com.dortaria.backhome.community.widget.SwipeLayout;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyParentListResponse;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * 类描述：邀请家人和好友
 */

public class InviteSomebodyActivity extends BaseAppActivity {
    private static final String TAG = "InviteSomebodyActivity";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_invite_somebody;
    }

    private String babyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate. A missing or empty baby id fails at once with
        // a NullPointerException, so callers must pass one through launch.
        babyId = getIntent().getStringExtra("baby_id");
        if (TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty");
        }
        // When the extra is absent the flag defaults to false, which turns off swipe-to-delete on
        // every row.
        createBySelf=getIntent().getBooleanExtra("create_by_self",false);
        super.onCreate(savedInstanceState);
        initView();
        loadParentList();
    }

    private RecyclerView recyclerView;
    /**
     * This one list instance is the adapter's backing data. It is cleared and refilled in place
     * rather than replaced, so the adapter created in refreshAdapter always sees the current rows.
     */
    private final List<BabyParentListResponse.DataBean> dataList = new ArrayList<>();
    private CommonRecyclerViewAdapter<BabyParentListResponse.DataBean> adapter;
    /**
     * Read in each row's convert to decide whether the row can be swiped open to show its delete
     * button.
     */
    private boolean createBySelf;//true:主动，false：被动

    private void initView() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_invite_title), getString(R.string.baby_invite),
                new LayoutTitleViewHelper.SimpleCallbackAdapter(){

                    @Override
                    public void onClickRightView(View v) {
                        // Opens the invite screen for the same baby id this screen was launched
                        // with.
                        InviteFamilyMemberActivity.start(InviteSomebodyActivity.this,babyId);
                    }
                });
        recyclerView = findViewById(R.id.rv_member);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Adds a 10dp gap between rows along the vertical axis and no gap across it.
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 10.0f), 0,
                SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void loadParentList() {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class)
                .getParentList(babyId,GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBeans -> {
                    LoadDialog.dismiss();
                    // The list is cleared before refilling so that a repeated load cannot
                    // duplicate rows. A null or empty response leaves it empty, and refreshAdapter
                    // then shows the empty view.
                    dataList.clear();
                    if(dataBeans!=null&&!dataBeans.isEmpty()) {
                        dataList.addAll(dataBeans);
                    }
                    refreshAdapter();
                },throwable -> {
                    // On failure dataList and the adapter are left as they were, and only the
                    // error message is shown.
                    Timber.tag(TAG).e(throwable,"onError: ");
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    private void refreshAdapter() {
        // The adapter is created lazily on the first successful load, wrapping dataList. Later
        // loads only call notifyDataSetChanged because the adapter already holds the same list.
        if(adapter==null){
            adapter=new CommonRecyclerViewAdapter<BabyParentListResponse.DataBean>(this,
                    R.layout.item_invite_member_list, dataList) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, BabyParentListResponse.DataBean e, int position) {
                    ((SwipeLayout)holder.getConvertView()).setSwipeEnable(createBySelf);
                    // One listener per bind dispatches on the clicked view's id and captures this
                    // row's item and holder.
                    View.OnClickListener listener=v->{
                        switch (v.getId()){
                            case R.id.iv_dial:
                                IntentUtil.dialPhone(InviteSomebodyActivity.this,e.phone);
                                break;
                            case R.id.iv_delete:
                                ((SwipeLayout)holder.getConvertView()).quickClose();
                                final String parentId = String.valueOf(e.user_id);
                                // The adapter position is captured at click time and passed
                                // through, so deleteParent removes that index when the server
                                // confirms.
                                deleteParent(babyId,parentId, holder.getAdapterPosition());
                                break;
                            case R.id.iv_head:
                            case R.id.ll_info:
                                // The holder reports NO_POSITION while its row is being removed or
                                // rebound; the click is ignored so that dataList is never indexed
                                // with -1.
                                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                                    break;
                                }
                                PersonalInformationActivity.start(InviteSomebodyActivity.this,
                                        String.valueOf(dataList.get(holder.getAdapterPosition()).user_id), 2);
                                break;

                            default:break;
                        }
                    };

                    ImageLoader.loadImageCircle((ImageView)holder.getView(R.id.iv_head),e.avatar);

                    holder.setText(R.id.tv_name,e.name);
                    holder.setText(R.id.tv_relation,e.relation);
                    holder.setOnClickListener(R.id.iv_delete,listener);
                    holder.setOnClickListener(R.id.iv_dial,listener);
                    holder.setOnClickListener(R.id.iv_head,listener);
                    holder.setOnClickListener(R.id.ll_info,listener);
                }
            };
            recyclerView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
        // The empty view follows dataList, so it shows when a load returns nothing.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_member, dataList.isEmpty());
    }

    /**
     * Removes one member on the server. On success it drops index pos from dataList, animates the
     * removal with notifyItemRemoved, and shows the empty view if that was the last row. On error
     * the list is left unchanged.
     */
    private void deleteParent(String babyId,final String parentId,final int pos) {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class)
                .deleteParent(babyId,parentId,GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(baseResponse -> {
                    LoadDialog.dismiss();
                    dataList.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_member, dataList.isEmpty());
                },throwable -> {
                    Timber.d(throwable,"onError: ");
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Writes the two extras under the same keys that onCreate reads.
     */
    public static void launch(Context context,String babyId,boolean createBySelf) {
        Intent intent = new Intent(context, InviteSomebodyActivity.class);
        intent.putExtra("baby_id",babyId);
        intent.putExtra("create_by_self",createBySelf);
        context.startActivity(intent);
    }
}
