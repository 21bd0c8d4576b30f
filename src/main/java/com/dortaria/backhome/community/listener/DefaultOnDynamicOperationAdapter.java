/*
 * Provides the default reactions to taps on a feed post by implementing every callback of
 * OnDynamicOperationListener. Only the avatar, name, comment long-press and image callbacks act.
 * Avatar and name taps open PersonalInformationActivity for the post's author. A comment
 * long-press opens a CommentDialog, and an image tap opens ImagePagerActivity. The fromType value
 * is set through the constructor or setFromType and is passed to the profile screen on each avatar
 * or name tap.
 */
package com.dortaria.backhome.community.listener;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.ImagePagerActivity;
import com.dortaria.backhome.community.activity.PersonalInformationActivity;
import com.dortaria.backhome.community.api.result.DynamicItemBean;
import com.dortaria.backhome.community.api.result.UserBean;
import com.dortaria.backhome.community.widget.CommentDialog;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ToastUtil;

/**
 * 动态操作默认处理类
 */

public class DefaultOnDynamicOperationAdapter implements OnDynamicOperationListener {

    /**
     * Used to start activities, build dialogs and convert dp to pixels; it is held for the
     * adapter's whole lifetime.
     */
    private Context context;
    /**
     * Forwarded unchanged to PersonalInformationActivity.start; it stays 0 when the one-argument
     * constructor is used and setFromType is never called.
     */
    private int fromType;

    public DefaultOnDynamicOperationAdapter(@NonNull Context context) {
        this.context = context;
    }

    public DefaultOnDynamicOperationAdapter(@NonNull Context context, int fromType) {
        this.context = context;
        this.fromType = fromType;
    }

    /**
     * Does nothing by default; a subclass can override this and the other empty callbacks to react
     * to the event.
     */
    @Override
    public void onShareClick(int position, DynamicItemBean bean) {

    }

    @Override
    public void onLikeClick(int position, DynamicItemBean bean) {

    }

    @Override
    public void onTopicClick(int position, DynamicItemBean bean) {

    }

    @Override
    public void onCommentClick(int position, DynamicItemBean bean) {

    }

    @Override
    public void onHeadClick(int position, DynamicItemBean bean) {
        // bean.user must be non-null, or this throws; the numeric user_id is turned into its
        // decimal string, so 15 becomes "15".
        PersonalInformationActivity.start(context, String.valueOf(bean.user.user_id), fromType);
    }

    @Override
    public void onNameClick(int position, DynamicItemBean bean) {
        PersonalInformationActivity.start(context, String.valueOf(bean.user.user_id), fromType);
    }

    @Override
    public void onMoreCommentClick(int position, DynamicItemBean bean) {

    }

    @Override
    public void onCommentItemClick(int position, DynamicItemBean bean, int commentPosition) {

    }

    @Override
    public void onCommentItemLongClick(int position, DynamicItemBean bean, int commentPosition) {
        // The dialog is shown only when UserUtil returns the current user; otherwise the
        // long-press is ignored.
        UserInfo userInfo = UserUtil.getUserInfo();
        if (userInfo != null) {
            // The dialog gets the current user's id and the comment at commentPosition, which must
            // be a valid index into bean.comments; its callback shows a toast of the fixed prefix
            // followed by the string the dialog passes back.
            CommentDialog commentDialog = new CommentDialog(context, userInfo.user_id, bean.comments.get(commentPosition), s -> ToastUtil.show(context, "删除" + s));
            commentDialog.show();
        }
    }

    @Override
    public void onImageClick(int position, DynamicItemBean bean, int imagePosition) {
        // 40 dp is converted to pixels for the current screen, so a density of 3.0 gives 120 px,
        // used for both width and height.
        int height = DensityUtil.dp2px(context, 40.0F);
        ImagePagerActivity.ImageSize imageSize = new ImagePagerActivity.ImageSize(height, height);
        ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder()
                .setContext(context)
                .setImageUrls(bean.image)
                .setPosition(imagePosition)
                .setImageSize(imageSize)
                .setShowSaveButton(true)
                .setSupportLongClick(false));
    }

    @Override
    public void onCommentOperation(int position, DynamicItemBean bean, int commentPosition) {

    }

    /**
     * Changes the value used by later avatar and name taps only; a tap that has already run is
     * unaffected.
     */
    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    @Override
    public void onCommentUserClick(int position, DynamicItemBean bean, int commentPosition, UserBean user) {

    }
}
