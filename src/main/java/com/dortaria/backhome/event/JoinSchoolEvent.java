/*
 * Field-less class; an instance carries nothing beyond its type.
 */
package com.dortaria.backhome.event;

public class JoinSchoolEvent {
}
