/*
 * Event for a deleted dynamic, carrying the position of the deleted entry along with the dynamic
 * and user ids.
 */
package com.dortaria.backhome.community.event;

public class DynamicDeletedEvent extends BaseDynamicEvent {
    public int deletedPosition;

    public DynamicDeletedEvent(String dynamicId, int deletedPosition, String userId) {
        super(dynamicId, userId);
        this.deletedPosition = deletedPosition;
        this.dynamicId = dynamicId;
    }
}
