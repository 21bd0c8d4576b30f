/*
 * Event signalling that a dynamic's details changed, carrying only the base ids.
 */
package com.dortaria.backhome.community.event;

public class DynamicDetailChangedEvent extends BaseDynamicEvent {
    public DynamicDetailChangedEvent(String dynamicId, String userId) {
        super(dynamicId, userId);
    }
}
