/*
 * Shows a wallet screen for a parent's children: a balance line, a horizontal row of babies, and
 * two four-column grids. The grids split a fixed set of services into those the selected baby may
 * use and those it may not. Loading runs as a chain: the baby list is fetched first, and the first
 * baby is selected. Its details are then fetched and cached by baby_id, and updateServiceLists
 * turns the detail's comma-separated permission codes into the two grids. Tapping another baby
 * changes selectedBaby and repeats the detail step, answered from the cache when possible.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.GlideImageConfigHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyDetailResponse;
import com.dortaria.backhome.parent.api.result.BabyListResponse;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.OptionViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.GridCellSpaceItemDecoration;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import timber.log.Timber;

public class MyWalletActivity extends BaseAppActivity {

    private static final String TAG = "MyWalletActivity";

    private TextView                    totalMoneyText;
    private RecyclerView                enabledServicesView;
    private RecyclerView                disabledServicesView;
    private RecyclerView                babyListView;
    private TextView                    serviceExpireDateText;

    private View mainLayout;
    private View enabledServicesLayout;
    private View disabledServicesLayout;

    private CommonRecyclerViewAdapter<OptionViewHelper.OptionItem> enabledServicesAdapter;
    private CommonRecyclerViewAdapter<OptionViewHelper.OptionItem> disabledServicesAdapter;
    private CommonRecyclerViewAdapter<BabyListResponse.DataBean>   babyAdapter;

    /**
     * The baby whose services are shown. It stays null until the list loads or a baby is tapped,
     * and every place that reads it checks for null first.
     */
    private BabyListResponse.DataBean selectedBaby;

    /**
     * These back the three adapters. They are cleared and refilled in place rather than replaced,
     * and the adapters are then told to rebind.
     */
    private final List<OptionViewHelper.OptionItem> enabledServices  = new ArrayList<>();
    private final List<OptionViewHelper.OptionItem> disabledServices = new ArrayList<>();
    private final List<BabyListResponse.DataBean>   babies           = new ArrayList<>();
    /**
     * Details keyed by baby_id, so switching back to a baby already seen draws its services
     * without another request. Entries are only ever added here, never removed.
     */
    private final SparseArray<BabyDetailResponse.DataBean> babyDetailCache = new SparseArray<>();
    /**
     * Holds the selected baby's permission codes as strings and is rebuilt on each
     * updateServiceLists call. Because it is a set, a code listed twice counts once.
     */
    private final Set<String> permissionIds    = new TreeSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
        initData();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_wallet;
    }

    private void initViews() {
        // The right-hand title action opens the balance detail list.
        LayoutTitleViewHelper.handleSimpleTitleView(this,
                getString(R.string.myself_wallet),
                getString(R.string.myself_my_wallet_balance_details),
                new LayoutTitleViewHelper.SimpleCallbackAdapter() {
            @Override
            public void onClickRightView(View view) {
                startActivity(new Intent(MyWalletActivity.this, BalanceDetailsListActivity.class));
            }
            });
        totalMoneyText = findViewById(R.id.tv_total_money);
        serviceExpireDateText = findViewById(R.id.tv_service_expire_date);
        enabledServicesView = findViewById(R.id.rv_services_enabled);
        disabledServicesView = findViewById(R.id.rv_services_disabled);
        babyListView = findViewById(R.id.rv_baby);
        // Both service grids use four columns with the same 25dp spacing. Nested scrolling is
        // turned off on all three lists, so they do not take part in nested scrolling with a
        // parent.
        enabledServicesView.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        enabledServicesView.addItemDecoration(new GridCellSpaceItemDecoration(4, DensityUtil.dp2px(this, 25f), false));
        enabledServicesView.setNestedScrollingEnabled(false);
        disabledServicesView.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        disabledServicesView.addItemDecoration(new GridCellSpaceItemDecoration(4, DensityUtil.dp2px(this, 25f), false));
        disabledServicesView.setNestedScrollingEnabled(false);
        // Babies sit in one horizontal row with 15dp gaps between items.
        babyListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        babyListView.addItemDecoration(
                new SpaceItemDecoration(0,
                        DensityUtil.dp2px(this, 15f),
                        SpaceItemDecoration.Model.Linear,
                        SpaceItemDecoration.Orientation.Horizontal));
        babyListView.setNestedScrollingEnabled(false);
        mainLayout = findViewById(R.id.ll_main);
        enabledServicesLayout = findViewById(R.id.ll_services_enabled);
        disabledServicesLayout = findViewById(R.id.ll_services_disabled);
    }

    private void setListeners() {
        // Only the disabled grid reacts to taps. Each tap offers to open the tapped service;
        // enabled services get no click handling here.
        disabledServicesView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(disabledServicesView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {
                new CommonConfirmDialog.ConfirmDialogBuilder(MyWalletActivity.this)
                        .setLayoutRes(R.layout.dialog_confirm)
                        .setTitleViewId(R.id.tv_dialog_title)
                        .setMessageViewId(R.id.tv_dialog_content)
                        .setPositiveButtonId(R.id.tv_positive_button)
                        .setNegativeButtonId(R.id.tv_negative_button)
                        .setMessage(R.string.myself_function_not_open)
                        .setTitleColor(getResources().getColor(R.color.c_333333))
                        .setTitleSize(16f)
                        .setTitle(R.string.myself_function_go_to_open_to_use)
                        .setMessageSize(14f)
                        .setMessageColor(getResources().getColor(R.color.c_999999))
                        .setBackground(getResources().getDrawable(R.drawable.bg_white_rounded_corner_dialog))
                        .setPositiveText(getString(R.string.myself_function_go_to_open))
                        .setPositiveBackgroundRes(R.color.white)
                        .setPositiveTextColor(getResources().getColor(R.color.c_FF0628))
                        .setPositiveTextSize(14F)
                        .setNegativeText(getString(R.string.common_str_cancel))
                        .setNegativeBackgroundRes(R.color.white)
                        .setNegativeTextColor(getResources().getColor(R.color.c_666666))
                        .setNegativeTextSize(14F)
                        .setOnClickListener((dialog1, which) -> {
                            // Confirm closes the dialog and opens OpenFunctionActivity with the
                            // selected baby's id and name. With no baby selected it only shows a
                            // toast. Cancel just closes the dialog.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog1.dismiss();
                                    if (selectedBaby != null) {
                                        OpenFunctionActivity.start(MyWalletActivity.this,
                                                selectedBaby.baby_id, selectedBaby.name);
                                    } else {
                                        showShortToast("请点击选择一个宝宝");
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog1.dismiss();
                                    break;
                            }
                        })
                        .setWidthRatio(0.8f)
                        .build()
                        .show();
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder viewHolder) {

            }
        });
        babyListView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(babyListView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {
                // NO_POSITION means the holder is not bound to an adapter position, for example
                // while the data is changing. In that case the tap is ignored rather than indexing
                // babies with -1.
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedBaby = babies.get(position);
                // Rebinding every row moves the highlight in convert from the old baby to the new
                // one before the details load.
                babyAdapter.notifyDataSetChanged();
                loadBabyDetail();
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder viewHolder) {

            }
        });
    }

    private void initData() {
        // The balance is set to a fixed 0.00, and nothing in this class changes it.
        totalMoneyText.setText("0.00");
        loadBabyList();
    }

    @SuppressLint("CheckResult")
    private void loadBabyList() {
        LoadDialog.show(this);
        RetrofitManager.getInstance()
                .get(ParentApi.class)
                .getBabyList(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(list -> {
                    LoadDialog.dismiss();
                    // The list is cleared first so a reload never keeps old entries. A null or
                    // empty answer hides the whole main layout.
                    babies.clear();
                    if (list != null && !list.isEmpty()) {
                        babies.addAll(list);
                        // An existing selection is kept. Otherwise the first baby is chosen before
                        // the adapter is built, so its row binds already highlighted while its
                        // details load.
                        if (selectedBaby == null) {
                            selectedBaby = babies.get(0);
                            loadBabyDetail();
                        }
                        refreshBabyAdapter();
                        mainLayout.setVisibility(View.VISIBLE);
                    } else {
                        mainLayout.setVisibility(View.GONE);
                    }
                }, throwable -> {
                    LoadDialog.dismiss();
                    Timber.tag(TAG).e(throwable);
                    showShortToast(throwable.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void loadBabyDetail() {
        if (selectedBaby == null) {
            return;
        }

        // A cache hit renders straight away. A miss fetches the details, stores them under the
        // response's baby_id, and then renders if that baby is still selected.
        BabyDetailResponse.DataBean babyDetail = babyDetailCache.get(selectedBaby.baby_id);
        // On a cache hit, updateServiceLists reads the entry itself by the selected id, so nothing
        // needs to be passed along.
        if (babyDetail != null) {
            updateServiceLists();
        } else {
            LoadDialog.show(this);
            RetrofitManager.getInstance()
                    .get(ParentApi.class)
                    .getBabyDetail(String.valueOf(selectedBaby.baby_id), GlobalTokenHolder.getToken())
                    .map(ResponseHandler::handleResponse)
                    .compose(RxUtil.compose(this))
                    .subscribe(response -> {
                        LoadDialog.dismiss();
                        babyDetailCache.put(response.baby_id, response);
                        // For example, if the user taps baby A and then baby B and A's answer
                        // arrives late, A is still cached, but B's grids are left as they are.
                        if (selectedBaby != null && selectedBaby.baby_id == response.baby_id) {
                            updateServiceLists();
                        }
                    }, throwable -> {
                        // On failure nothing is cached, so selecting the same baby again repeats
                        // the request.
                        LoadDialog.dismiss();
                        Timber.tag(TAG).e(throwable);
                        showShortToast(throwable.getMessage());
                    });
        }
    }

    /**
     * Rebuilds the two service lists from the cached detail of the selected baby. It is only
     * called after that detail has been put in the cache: on a cache hit, or right after storing a
     * response.
     */
    private void updateServiceLists() {
        if (selectedBaby == null) {
            return;
        }
        // All three collections are emptied first, so codes and items from the previous baby never
        // carry over.
        permissionIds.clear();
        enabledServices.clear();
        disabledServices.clear();
        BabyDetailResponse.DataBean babyDetail = babyDetailCache.get(selectedBaby.baby_id);
        // A baby without a school gets no service sections at all, and both lists stay empty.
        if (babyDetail.school == null) {
            enabledServicesLayout.setVisibility(View.GONE);
            disabledServicesLayout.setVisibility(View.GONE);
        } else {

            // The expiry line fills valid_time into a format string, or shows a fixed placeholder
            // when valid_time is empty.
            if (!TextUtils.isEmpty(babyDetail.valid_time)) {
                serviceExpireDateText.setText(getString(R.string.myself_my_wallet_services_expire_date, babyDetail.valid_time));
            } else {
                serviceExpireDateText.setText("无");
            }

            // Which items appear depends on whether the school's type is 1. The order of this list
            // is what the permission codes below refer to.
            List<OptionViewHelper.OptionItem> serviceItems =
                    OptionViewHelper.createOptionList(1, babyDetail.school.type == 1);

            List<OptionViewHelper.OptionItem> tempEnabledServices = new ArrayList<>(8);
            List<OptionViewHelper.OptionItem> tempDisabledServices = new ArrayList<>(8);

            if (!TextUtils.isEmpty(babyDetail.permissions)) {
                try {
                    // Codes are split on commas without trimming, so each one must equal
                    // String.valueOf of its 1-based position exactly.
                    String[] permissions = babyDetail.permissions.split(",");
                    permissionIds.addAll(new HashSet<>(Arrays.asList(permissions)));
                } catch (Exception e) {
                    Timber.tag(TAG).e(e);
                }

                // Permission codes are the 1-based positions of the service items
                int size = serviceItems.size();
                OptionViewHelper.OptionItem optionItem;
                // Example: with four items and permissions "1,3", items 0 and 2 are enabled and
                // items 1 and 3 are disabled. A code above the item count matches nothing.
                for (int i = 0; i < size; i++) {
                    optionItem = serviceItems.get(i);
                    int permissionCode = i + 1;
                    if (permissionIds.contains(String.valueOf(permissionCode))) {
                        tempEnabledServices.add(optionItem);
                    } else {
                        tempDisabledServices.add(optionItem);
                    }
                }
                // The split is built in temporary lists first and only then copied into the
                // adapter-backed lists.
                enabledServices.addAll(tempEnabledServices);
                disabledServices.addAll(tempDisabledServices);
            } else {
                // With an empty permissions string, every service is disabled.
                disabledServices.addAll(serviceItems);
            }
        }
        // This runs after every branch, so the grids and their section visibility always follow
        // the lists as just cleared or filled.
        refreshServiceAdapters();
    }

    /**
     * The adapter is built and attached on the first call. Later calls only call
     * notifyDataSetChanged.
     */
    private void refreshBabyAdapter() {
        if (babyAdapter == null) {
            babyAdapter = new CommonRecyclerViewAdapter<BabyListResponse.DataBean>(
                    MyWalletActivity.this, R.layout.item_my_wallet_baby, babies) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, BabyListResponse.DataBean homeBabyBean, int position) {
                    holder.setText(R.id.tv_name, homeBabyBean.name);
                    ImageView headView = (ImageView) holder.getView(R.id.iv_head);
                    // The highlight is decided at bind time by comparing baby_id with the current
                    // selection, which is why a selection change only needs a full rebind.
                    if (selectedBaby != null && homeBabyBean.baby_id == selectedBaby.baby_id) {
                        headView.setSelected(true);
                        holder.setTextColor(R.id.tv_name, ContextCompat.getColor(MyWalletActivity.this, R.color.c_FF0628));
                    } else {
                        headView.setSelected(false);
                        holder.setTextColor(R.id.tv_name, ContextCompat.getColor(MyWalletActivity.this, R.color.c_333333));
                    }
                    ImageLoader.loadImageCircle(headView, homeBabyBean.avatar);
                }
            };
            babyListView.setAdapter(babyAdapter);
        } else {
            babyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same build-once-then-notify pattern as the baby adapter, once for each grid. Both
     * grids bind items the same way: the icon gets 6dp rounded corners and the name is shown below
     * it.
     */
    private void refreshServiceAdapters() {
        if (enabledServicesAdapter == null) {
            enabledServicesAdapter = new CommonRecyclerViewAdapter<OptionViewHelper.OptionItem>(
                    this, R.layout.item_my_wallet_service, enabledServices
            ) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, OptionViewHelper.OptionItem optionItem, int position) {
                    ImageLoader.loadImage((ImageView) holder.getView(R.id.iv_service_icon),
                            optionItem.iconResId,
                            GlideImageConfigHolder.getRoundRectangleConfig(DensityUtil.dp2px(MyWalletActivity.this, 6f)));
                    holder.setText(R.id.tv_service_name, optionItem.text);
                }
            };
            enabledServicesView.setAdapter(enabledServicesAdapter);
        } else {
            enabledServicesAdapter.notifyDataSetChanged();
        }

        if (disabledServicesAdapter == null) {
            disabledServicesAdapter = new CommonRecyclerViewAdapter<OptionViewHelper.OptionItem>(
                    this, R.layout.item_my_wallet_service, disabledServices
            ) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, OptionViewHelper.OptionItem optionItem, int position) {
                    ImageLoader.loadImage((ImageView) holder.getView(R.id.iv_service_icon),
                            optionItem.iconResId,
                            GlideImageConfigHolder.getRoundRectangleConfig(DensityUtil.dp2px(MyWalletActivity.this, 6f)));
                    holder.setText(R.id.tv_service_name, optionItem.text);
                }
            };
            disabledServicesView.setAdapter(disabledServicesAdapter);
        } else {
            disabledServicesAdapter.notifyDataSetChanged();
        }
        // Each section is hidden when its list is empty. So a baby with every service enabled
        // shows no disabled section, and a baby with none enabled shows no enabled section.
        enabledServicesLayout.setVisibility(enabledServices.isEmpty() ? View.GONE : View.VISIBLE);
        disabledServicesLayout.setVisibility(disabledServices.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
