/*
 * Common base for dynamic events, carrying the affected dynamic's id and the acting user's id.
 */
package com.dortaria.backhome.community.event;

public abstract class BaseDynamicEvent {
    public String dynamicId;
    public String userId;

    public BaseDynamicEvent(String dynamicId, String userId) {
        this.dynamicId = dynamicId;
        this.userId = userId;
    }
}
