/*
 * Declares the callbacks a feed list raises when the user interacts with one post. Each callback
 * receives the post's adapter position and its DynamicItemBean. The comment and image callbacks
 * also receive an index inside that post. DynamicHelper.bindDynamicItem wires the views of one row
 * to these methods.
 */
package com.dortaria.backhome.community.listener;

import com.dortaria.backhome.community.api.result.DynamicItemBean;
import com.dortaria.backhome.community.api.result.UserBean;

public interface OnDynamicOperationListener {

    void onShareClick(int position, DynamicItemBean bean);

    void onLikeClick(int position, DynamicItemBean bean);

    void onTopicClick(int position, DynamicItemBean bean);

    void onCommentClick(int position, DynamicItemBean bean);

    void onHeadClick(int position, DynamicItemBean bean);

    void onNameClick(int position, DynamicItemBean bean);

    void onMoreCommentClick(int position, DynamicItemBean bean);

    /**
     * commentPosition is the index of the tapped comment in the comment list view bound to
     * bean.comments.
     */
    void onCommentItemClick(int position, DynamicItemBean bean, int commentPosition);

    void onCommentItemLongClick(int position, DynamicItemBean bean, int commentPosition);

    /**
     * imagePosition is the index of the tapped picture in bean.image, not the post's position in
     * the feed.
     */
    void onImageClick(int position, DynamicItemBean bean, int imagePosition);

    void onCommentOperation(int position, DynamicItemBean bean, int commentPosition);

    /**
     * user is the UserBean that the comment list view reports for the tapped name inside a
     * comment.
     */
    void onCommentUserClick(int position, DynamicItemBean bean, int commentPosition, UserBean user);
}
