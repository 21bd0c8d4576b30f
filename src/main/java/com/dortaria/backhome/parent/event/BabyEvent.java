/*
 * Carries one of four event type constants, checked at compile time by the EventType string
 * annotation, and an int value that stays 0 when the one-argument constructor is used.
 */
package com.dortaria.backhome.parent.event;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

public class BabyEvent {
    public static final String TYPE_CREATED = "type_created";
    public static final String TYPE_REMOVED = "type_removed";
    public static final String TYPE_MODIFIED = "type_modified";
    public static final String TYPE_INVITED = "type_invited";
    @EventType
    public String type;
    public int value;


    /**
     * The Integer is unboxed into the int field, so a null value throws here.
     */
    public BabyEvent(@EventType String type, @NonNull Integer value) {
        this.type = type;
        this.value = value;
    }
    public BabyEvent(@EventType String type){
        this.type = type;    }

    @StringDef({TYPE_CREATED, TYPE_REMOVED, TYPE_MODIFIED, TYPE_INVITED})
    @interface EventType {

    }
}
