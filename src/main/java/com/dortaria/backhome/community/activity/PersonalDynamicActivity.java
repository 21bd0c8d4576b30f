/*
 * Shows one user's posts in a refreshable, paged list headed by that user's profile card, and lets
 * the signed-in owner change the cover picture. onCreate reads a user id and a circle type of 1 or
 * 2 from the intent, builds the views, then loadDynamics fetches page 1. Each response is merged
 * into the shared items list, where row 0 is reserved for the header and later rows are posts, and
 * setupAdapter pushes that list to a position-keyed adapter wrapped in a LoadMoreWrapper.
 * Swipe-refresh and retry reload from page 1, while the wrapper's load-more callback asks for the
 * next page until noMoreData is set. A cover change runs through a chain of callbacks: cover tap,
 * permission grant, image picker, cropper, upload, then a profile update.
 */
package com.dortaria.backhome.community.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.PersonalDynamicResponse.DataBean;
import com.dortaria.backhome.community.api.result.UserBean;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.ImageCropHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.MultiItemTypeAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.base.ItemViewDelegate;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.MediaUtil;
import com.isseiaoki.simplecropview.CropImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import timber.log.Timber;

public class PersonalDynamicActivity extends BaseDynamicActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        PermissionUtil.OnPermissionResultListener, LoadMoreWrapper.OnLoadListener {
    /**
     * Tag under which the network failures below are logged with Timber.
     */
    private static final String TAG = "PersonalDynamicActivity";

    /**
     * Id of the profile whose posts are listed; compared as a string with the signed-in user's id
     * to tell one's own page from someone else's.
     */
    private String userId;

    /**
     * 校园圈或者家政圈
     */
    private int dynamicType;

    /**
     * Request codes that let onActivityResult tell the picker's result from the cropper's; the
     * picker's result starts the cropper with the second code.
     */
    private static final int REQUEST_PICK_IMAGE = 100;
    private static final int REQUEST_CROP_IMAGE = 101;

    private SwipeRefreshLayout refreshLayout;
    private View messageButton;
    private RecyclerView recyclerView;

    /**
     * Row 0 is the header (a UserBean, or a plain Object when the server sent no user) and rows 1
     * onward are posts. The adapter is built on this same list, so changes here show after a
     * notify call.
     */
    private final List<Object> items = new ArrayList<>();
    private MultiItemTypeAdapter<Object> adapter;
    private LoadMoreWrapper loadMoreWrapper;

    /**
     * Last user object from the server, and the same instance stored at row 0; onClick uses it to
     * check ownership before allowing a cover change.
     */
    private UserBean profileUser;

    /**
     * Last page number the server reported; a load-more requests the page after it.
     */
    private int currentPage = 1;
    /**
     * Set once a page comes back short or without posts; load-more then stops requesting.
     */
    private boolean noMoreData;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_personal_dynamic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are checked before the base class's onCreate runs, so a bad launch throws at
        // once; a missing or empty user id throws here.
        userId = getIntent().getStringExtra("user_id");
        if (TextUtils.isEmpty(userId)) {
            throw new NullPointerException("user cannot be null or empty");
        }

        // A missing extra defaults to -1, which fails the check for 1 or 2 below.
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != 2 && dynamicType != 1) {
            throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
        }

        super.onCreate(savedInstanceState);

        initViews();
        initListeners();

        loadInitialData();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.community_personal_dynamic));
        messageButton = findViewById(R.id.iv_message);

        UserInfo info = UserUtil.getUserInfo();
        // The message entry is shown only when the signed-in user is viewing their own page.
        if (info != null && TextUtils.equals(String.valueOf(info.user_id), userId)) {
            messageButton.setVisibility(View.VISIBLE);
        } else {
            messageButton.setVisibility(View.GONE);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        recyclerView = (RecyclerView) findViewById(R.id.rv_dynamic);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 20 dp gap between rows, converted to pixels.
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 20), 0,
                SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(this);
        // Taps go to this class's onClick, which switches on the view id.
        messageButton.setOnClickListener(this);
        recyclerView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                int position = vh.getAdapterPosition();
                // Row 0 is the header, so only positions 1 to items.size() - 1 open a post;
                // positions at or past items.size() have no post behind them and are ignored.
                if (position > 0 && position < items.size()) {
                    DataBean.PostBean.ItemBean item = (DataBean.PostBean.ItemBean) items.get(position);
                    DynamicDetailActivity.start(PersonalDynamicActivity.this, String.valueOf(item.post_id), dynamicType);
                }
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {

            }
        });
    }

    private void loadInitialData() {
        loadDynamics(true);
    }

    /**
     * Reloads with clearAll request page 1 and reset the paging state only once it arrives, so a
     * failed reload keeps the state of the rows still shown. Otherwise the next page is
     * currentPage + 1, and currentPage is then taken from the server's current_page rather than
     * counted locally.
     */
    private void loadDynamics(boolean clearAll) {
        // Example: after page 3 has loaded, a load-more asks for page 4, while any reload asks for
        // page 1.
        int requestPage = clearAll ? 1 : currentPage + 1;
        // The spinner is shown only for reloads; a load-more turns it off.
        refreshLayout.setRefreshing(clearAll);

        String token = GlobalTokenHolder.getToken();
        RetrofitManager.getInstance().get(DynamicApi.class)
                .getUserDynamics(userId, requestPage, token)
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(data -> {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    if (clearAll) {
                        items.clear();
                        noMoreData = false;
                        // Stays 0 only when the reply has no posts block, in which case noMoreData
                        // is also set below.
                        currentPage = 0;
                    }
                    if (data != null) {
                        if (data.userInfo != null) {
                            profileUser = data.userInfo;
                            // On a reload the list was just emptied, so the header is appended at
                            // index 0; on a load-more it replaces the current header in place, so
                            // posts keep starting at index 1.
                            if (clearAll && items.isEmpty()) {
                                items.add(data.userInfo);
                            } else {
                                items.set(0, data.userInfo);
                            }
                        } else {
                            // A plain Object keeps index 0 reserved when no user comes back; the
                            // header delegate binds nothing for it since it is not a UserBean.
                            if (clearAll && items.isEmpty()) {
                                items.add(new Object());
                            } else {
                                items.set(0, new Object());
                            }
                        }
                        if (data.posts != null) {
                            currentPage = data.posts.current_page;
                            // A short page ends paging: with page_size 10, a page of 7 posts sets
                            // noMoreData, while a full page of 10 allows one more request, which
                            // ends paging if it comes back empty.
                            noMoreData = data.posts.items == null || data.posts.items.size() < data.posts.page_size;
                            if (data.posts.items != null) {
                                items.addAll(data.posts.items);
                            }
                        } else {
                            // Without a posts block no further page is requested.
                            noMoreData = true;
                        }
                    }
                    // Runs even when data is null, so a reload that returns nothing shows the
                    // emptied list.
                    setupAdapter();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    // On failure the rows and paging state are left as they were; only the spinner
                    // stops and the message is shown.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    showShortToast(throwable.getMessage());
                });
    }

    private void setupAdapter() {
        // The adapter and wrapper are built once, on the first successful load; later loads reuse
        // them with the same items list.
        if (adapter == null) {
            // Delegates are chosen by position alone, not by item type: position 0 uses the header
            // layout and every later position the post layout, so each delegate checks the item's
            // type before binding.
            adapter = new MultiItemTypeAdapter<>(this, items);
            // 头布局
            adapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_personal_dynamic_header;
                }

                @Override
                public boolean isForViewType(Object item, int position) {
                    return position == 0;
                }

                @Override
                public void convert(CommonRecyclerViewHolder holder, Object item, int position) {
                    if (item instanceof UserBean) {
                        UserBean user = (UserBean) item;
                        ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), user.avatar);
                        // With no cover URL, the owner sees one built-in image and other visitors
                        // another.
                        if (TextUtils.isEmpty(user.cover_url)) {
                            UserInfo info = UserUtil.getUserInfo();
                            if (info != null && user.user_id == info.user_id) {
                                // 自己的主页
                                holder.setImageResource(R.id.iv_cover, R.mipmap.ic_cover);
                            } else {
                                // 别人的主页
                                holder.setImageResource(R.id.iv_cover, R.mipmap.gerendongtaiditu);
                            }
                        } else {
                            ImageLoader.loadImage((ImageView) holder.getView(R.id.iv_cover), user.cover_url);
                        }
                        // Falls back to the account name when no nickname is set.
                        holder.setText(R.id.tv_name, TextUtils.isEmpty(user.nickname) ? user.name : user.nickname);
                        holder.setText(R.id.tv_sign, user.signature);

                        // Both taps go to onClick; the cover tap only starts a cover change on
                        // one's own page.
                        holder.setOnClickListener(R.id.iv_head, PersonalDynamicActivity.this);
                        holder.setOnClickListener(R.id.iv_cover, PersonalDynamicActivity.this);
                    }
                }
            });

            // 动态列表
            adapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_personal_dynamic;
                }

                @Override
                public boolean isForViewType(Object item, int position) {
                    return position > 0;
                }

                @Override
                public void convert(CommonRecyclerViewHolder holder, Object item, int position) {
                    if (item instanceof DataBean.PostBean.ItemBean) {
                        DataBean.PostBean.ItemBean postItem = (DataBean.PostBean.ItemBean) item;
                        // created_time is parsed with a date-only pattern; a null result hides the
                        // date label.
                        Date date = DateTimeConverter.convertToDate(postItem.created_time, "yyyy-MM-dd");
                        TextView tvTime = (TextView) holder.getView(R.id.tv_time);

                        // Only the first post of each day shows its date, as decided by
                        // isNewDayItem.
                        if (date != null && isNewDayItem(holder)) {
                            tvTime.setText(formatDateSpan(date));
                            tvTime.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the label's space in the layout.
                            tvTime.setVisibility(View.INVISIBLE);
                        }

                        holder.setText(R.id.tv_dynamic_content, postItem.content);
                        int imageSize = postItem.image == null ? 0 : postItem.image.size();
                        // The count text is set even when it is hidden below; a null image list
                        // counts as 0.
                        holder.setText(R.id.tv_image_count, "共" + imageSize + "张");

                        if (postItem.image == null || postItem.image.isEmpty()) {
                            holder.setVisible(R.id.iv_dynamic_content, false);
                            holder.setVisible(R.id.tv_image_count, false);
                        } else {
                            holder.setVisible(R.id.iv_dynamic_content, true);
                            holder.setVisible(R.id.tv_image_count, true);
                            // Only the first image is loaded as a thumbnail; the count text gives
                            // the total.
                            ImageLoader.loadImage((ImageView) holder.getView(R.id.iv_dynamic_content), postItem.image.get(0));
                        }
                    }
                }
            });
        } else {
            // Passes the same list the adapter already holds.
            adapter.setData(items);
        }

        if (loadMoreWrapper == null) {
            loadMoreWrapper = new LoadMoreWrapper(this, adapter);
            loadMoreWrapper.setOnLoadListener(this);
            recyclerView.setAdapter(loadMoreWrapper);
        } else {
            // Redraws every row, header included, after new data.
            loadMoreWrapper.notifyDataSetChanged();
        }

        // Checked on every pass so the wrapper is told paging has ended.
        if (noMoreData) {
            loadMoreWrapper.showNoMoreData();
        }
    }

    private SpannableStringBuilder formatDateSpan(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, hence the + 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        String dayDisplay;
        // The day is padded to two digits, while the month is not.
        if (day < 10) {
            dayDisplay = "0" + day;
        } else {
            dayDisplay = String.valueOf(day);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Example: day 5 of month 3 gives "05 3月" on the first line, a CR LF break, then the year
        // followed by 年.
        builder.append(dayDisplay)
                .append(" ")
                .append(String.valueOf(month))
                .append("月\r\n")
                .append(String.valueOf(year))
                .append("年");
        // The single-argument AbsoluteSizeSpan size is in pixels, so 16 dp is converted first;
        // only the day digits get this size.
        AbsoluteSizeSpan daySize = new AbsoluteSizeSpan(DensityUtil.dp2px(this, 16));
        builder.setSpan(daySize, 0, dayDisplay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    // 与上一条动态不是同一天时显示日期
    private boolean isNewDayItem(RecyclerView.ViewHolder holder) {
        // A position of -1 (holder no longer bound) or 0 passes the first check and shows the
        // date.
        int position = holder.getAdapterPosition();
        if (position - 1 < 0) return true;
        Object itemCurrent = items.get(position);
        Object itemPrev = items.get(position - 1);
        // The first post, at position 1, follows the header, which is not a post, so it shows its
        // date.
        if (itemCurrent instanceof DataBean.PostBean.ItemBean &&
                itemPrev instanceof DataBean.PostBean.ItemBean) {
            DataBean.PostBean.ItemBean current = (DataBean.PostBean.ItemBean) itemCurrent;
            DataBean.PostBean.ItemBean prev = (DataBean.PostBean.ItemBean) itemPrev;
            Date currentDate = DateTimeConverter.convertToDate(current.created_time, "yyyy-MM-dd");
            Date prevDate = DateTimeConverter.convertToDate(prev.created_time, "yyyy-MM-dd");
            // An unparseable date on either side counts as a new day, so the label is shown rather
            // than lost.
            return currentDate == null || prevDate == null || !DateTimeConverter.isTheSameDay(currentDate, prevDate);
        }
        return true;
    }

    @Override
    public void onRetry() {
        // Retry restarts from page 1 rather than repeating the failed page.
        loadDynamics(true);
    }

    @Override
    public void onLoadMore() {
        // Repeats the end state instead of requesting another page.
        if (noMoreData) {
            loadMoreWrapper.showNoMoreData();
        } else {
            loadDynamics(false);
        }
    }

    @Override
    public void onRefresh() {
        loadDynamics(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_message:
                DynamicMessageListActivity.start(this, dynamicType);
                break;
            case R.id.iv_head:
                PersonalInformationActivity.start(this, userId, dynamicType);
                break;
            case R.id.iv_cover:
                UserInfo info = UserUtil.getUserInfo();
                // Only the signed-in owner of this page can start a cover change; before the first
                // load profileUser is null and the tap does nothing.
                if (info != null && profileUser != null && info.user_id == profileUser.user_id) {
                    // Camera permission is asked for too because the picker offers a camera
                    // option; onGranted continues the flow.
                    PermissionUtil.requestPermissions(this, this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA});
                }
                break;
            default:
                // Other ids go to the base activity.
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The picker returns its selection as a string list under "select_result"; with a
                // count of 1 only the first path is used.
                ArrayList<String> results = data.getStringArrayListExtra("select_result");
                if (results == null || results.isEmpty()) {
                    return;
                }
                // Free-form crop with compress quality 90 and output at most 1280 by 1280; its
                // result comes back with REQUEST_CROP_IMAGE.
                ImageCropHelper.startCropFree(this, results.get(0),
                        ImageCropHelper.ImageCropParamsBuilder.create()
                                .compressQuality(90)
                                .cropMode(CropImageView.CropMode.FREE)
                                .outputMaxSize(1280, 1280)
                                .build(),
                        REQUEST_CROP_IMAGE);
            }
        } else if (requestCode == REQUEST_CROP_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri uri = ImageCropHelper.onActivityResult(resultCode, data);
                if (uri == null) {
                    return;
                }
                String path = MediaUtil.getPathFromUri(this, uri);
                // The loading dialog opened here stays up through updateCover on success; every
                // failure branch here closes it.
                LoadDialog.show(this);
                UploadFileUtil.uploadImage(path)
                        .compose(RxUtil.compose(this))
                        .subscribe(response -> {
                            if (response != null) {
                                if (response.isSuccessful()) {
                                    // The server path is saved to the profile, and the local path
                                    // is kept to show the new cover without reloading.
                                    updateCover(response.getPath(), path);
                                } else {
                                    LoadDialog.dismiss();
                                }
                            } else {
                                LoadDialog.dismiss();
                            }
                        }, throwable -> {
                            LoadDialog.dismiss();
                            Timber.tag(TAG).e(throwable);
                            showShortToast(throwable.getMessage());
                        });
            }
        }
    }

    private void updateCover(String url, String path) {
        Map<String, String> params = new HashMap<>(1);
        params.put("cover", url);
        // Sends only the cover field, holding the uploaded file's server path.
        RetrofitManager.getInstance().get(UserApi.class)
                .modifyUserFields(GlobalTokenHolder.getToken(), params)
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    // After a load, row 0 is the same UserBean object as profileUser, so this
                    // change reaches both; only the header row is redrawn.
                    Object item = items.get(0);
                    if (item instanceof UserBean) {
                        ((UserBean) item).cover_url = path;
                        loadMoreWrapper.notifyItemChanged(0);
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    @Override
    public void onGranted(List<String> perms) {
        // Single selection with a camera option; the chosen path returns to onActivityResult under
        // REQUEST_PICK_IMAGE.
        MultiImageSelector.create()
                .showCamera(true)
                .count(1)
                .single()
                .start(this, REQUEST_PICK_IMAGE);
    }

    @Override
    public void updateDetail(String postId, String sender) {

    }

    @Override
    public void removeDynamic(String postId, int dynamicType, String sender) {
        // Skips events this class sent itself, identified by its simple class name as sender.
        if (TextUtils.equals(sender, getClass().getSimpleName())) {
            return;
        }
        // Removes the post locally without reloading; the header is never matched since it is not
        // a post.
        int position = indexOfPost(postId);
        if (position >= 0) {
            items.remove(position);
            loadMoreWrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void addDynamic(String postId, int dynamicType, String sender) {

    }

    /**
     * Linear scan for the first post whose post_id, turned into a string, equals postId; returns
     * -1 when none matches or the list is empty.
     */
    private int indexOfPost(String postId) {
        if (items.isEmpty()) return -1;
        for (int i = 0, len = items.size(); i < len; i++) {
            Object item = items.get(i);
            if (item instanceof DataBean.PostBean.ItemBean &&
                    TextUtils.equals(String.valueOf(((DataBean.PostBean.ItemBean) item).post_id), postId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void removeComment(String postId, String commentId, int dynamicType, String sender) {

    }

    @Override
    public void updateLikeCount(String postId, int dynamicType, String sender) {

    }

    /**
     * Launches this page; userId must be non-empty and dynamicType 1 or 2, or onCreate throws.
     */
    public static void start(Context context, String userId, int dynamicType) {
        Intent intent = new Intent(context, PersonalDynamicActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("dynamic_type", dynamicType);
        context.startActivity(intent);
    }
}
