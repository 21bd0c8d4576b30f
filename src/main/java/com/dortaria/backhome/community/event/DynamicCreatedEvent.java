/*
 * Event for a newly created dynamic, carrying its type code alongside the dynamic and user ids.
 */
package com.dortaria.backhome.community.event;

public class DynamicCreatedEvent extends BaseDynamicEvent {
    public int dynamicType;

    public DynamicCreatedEvent(String dynamicId, int dynamicType, String userId) {
        super(dynamicId, userId);
        this.dynamicType = dynamicType;
    }
}
