/*
 * Bridges community events from the global EventBus to abstract hooks that subclass screens
 * implement. Registration in onCreate and unregistration in onDestroy bound delivery to the
 * activity's lifetime. Each subscriber unpacks its event's fields and passes them unchanged to the
 * matching abstract method on the main thread. The detail-change subscription is the only sticky
 * one of the five.
 */
package com.dortaria.backhome.community.activity;

import android.os.Bundle;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.community.event.DynamicClickLikeEvent;
import com.dortaria.backhome.community.event.DynamicCommentDeletedEvent;
import com.dortaria.backhome.community.event.DynamicCreatedEvent;
import com.dortaria.backhome.community.event.DynamicDeletedEvent;
import com.dortaria.backhome.community.event.DynamicDetailChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseDynamicActivity extends BaseAppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detail-change subscription is sticky, so the latest such event already posted is
        // delivered during this call. That hook can therefore run before the subclass's onCreate
        // finishes and before its views exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching hooks while the screen
        // tears down. Without it, the bus would keep a reference to the destroyed activity and
        // keep calling its hooks.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN mode runs the hook on the UI thread even when the event is posted from a background
     * thread, so subclasses may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicLikeCountChanged(DynamicClickLikeEvent event) {
        updateLikeCount(event.dynamicId, event.likeStatus, event.userId);
    }

    public abstract void updateLikeCount(String dynamicId, int likeStatus, String userId);

    /**
     * Because the bus keeps the last posted detail event, every later instance of a subclass
     * receives that same event on registering unless it is removed from the bus. updateDetail
     * should therefore tolerate an event it has already applied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDynamicDetailChanged(DynamicDetailChangedEvent event) {
        updateDetail(event.dynamicId, event.userId);
    }

    public abstract void updateDetail(String dynamicId, String userId);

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
