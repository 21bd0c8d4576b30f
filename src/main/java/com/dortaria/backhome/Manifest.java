/*
 * Holds the name of one app-defined permission as a string constant.
 */
package com.dortaria.backhome;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.dortaria.backhome.permission.JPUSH_MESSAGE";
  }
}
