/*
 * Holds shared constants for role ids, role name strings and dynamic type codes, plus two marker
 * annotations that declare no members.
 */
package com.dortaria.backhome.community.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DynamicParamConfig {
    public @interface RoleType {
    }

    public final static int TEACHER_ROLE_ID = 2;
    public final static int PARENT_ROLE_ID = 1;

    /**
     * Source retention means this annotation is dropped at compile time and cannot be read at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DynamicType {

    }

    public final static String TEACHER = "teacher";
    public final static String PARENT = "parent";

    public final static int TYPE_HOUSEHOLD = 1;
    public final static int TYPE_SCHOOL = 2;
    public final static String ROLE_PARENT = "parent";
    public final static String ROLE_TEACHER = "teacher";
}
