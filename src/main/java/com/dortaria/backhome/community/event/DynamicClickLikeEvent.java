/*
 * Event for a like click on a dynamic, carrying the resulting like status as an int.
 */
package com.dortaria.backhome.community.event;

public class DynamicClickLikeEvent extends BaseDynamicEvent {
    public int likeStatus;

    public DynamicClickLikeEvent(String dynamicId, int likeStatus, String userId) {
        super(dynamicId, userId);
        this.likeStatus = likeStatus;
    }
}
