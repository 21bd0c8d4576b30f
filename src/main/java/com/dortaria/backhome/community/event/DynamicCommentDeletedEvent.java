/*
 * Event for a deleted comment, carrying the comment id and its position alongside the dynamic and
 * user ids from the base class.
 */
package com.dortaria.backhome.community.event;

public class DynamicCommentDeletedEvent extends BaseDynamicEvent {
    public String commentId;
    public int commentPosition;

    public DynamicCommentDeletedEvent(String dynamicId, String commentId, int commentPosition, String userId) {
        super(dynamicId, userId);
        this.commentId = commentId;
        this.commentPosition = commentPosition;
    }
}
