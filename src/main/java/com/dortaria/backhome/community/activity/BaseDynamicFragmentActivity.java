/*
 * Forwards the same five community events from the global EventBus to abstract hooks, for screens
 * extending BaseAppFragmentActivity. It registers in onCreate and unregisters in onDestroy, and
 * each subscriber passes its event's fields unchanged to one hook on the main thread. Unlike
 * BaseDynamicActivity, none of its subscriptions is sticky.
 */
package com.dortaria.backhome.community.activity;

import android.os.Bundle;

import com.dortaria.backhome.BaseAppFragmentActivity;
import com.dortaria.backhome.community.event.DynamicClickLikeEvent;
import com.dortaria.backhome.community.event.DynamicCommentDeletedEvent;
import com.dortaria.backhome.community.event.DynamicCreatedEvent;
import com.dortaria.backhome.community.event.DynamicDeletedEvent;
import com.dortaria.backhome.community.event.DynamicDetailChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseDynamicFragmentActivity extends BaseAppFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only events posted after registering reach the abstract hooks; earlier ones are not
        // replayed here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // This must stay paired with the register call in onCreate. Otherwise the bus keeps
        // delivering to a destroyed activity and holds on to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicLikeCountChanged(DynamicClickLikeEvent event) {
        updateLikeCount(event.dynamicId, event.likeStatus, event.userId);
    }

    public abstract void updateLikeCount(String dynamicId, int likeStatus, String userId);

    /**
     * Not sticky, so a detail change posted while this screen was not yet registered is missed.
     * Subclasses must load fresh data themselves on start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicDetailChanged(DynamicDetailChangedEvent event) {
        updateDetail(event.dynamicId, event.userId);
    }

    public abstract void updateDetail(String dynamicId, String userId);

    /**
     * deletedPosition arrives exactly as the poster set it. The hook has to check it against its
     * own list before using it as an index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicDeleted(DynamicDeletedEvent event) {
        removeDynamic(event.dynamicId, event.deletedPosition, event.userId);
    }

    public abstract void removeDynamic(String dynamicId, int deletedPosition, String userId);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicCreated(DynamicCreatedEvent event) {
        addDynamic(event.dynamicId, event.dynamicType, event.userId);
    }

    public abstract void addDynamic(String dynamicId, int dynamicType, String userId);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicCommentDeleted(DynamicCommentDeletedEvent event) {
        removeComment(event.dynamicId, event.commentId, event.commentPosition, event.userId);
    }

    public abstract void removeComment(String dynamicId, String commentId, int commentPosition, String userId);
}
