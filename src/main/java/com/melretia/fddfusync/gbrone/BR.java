/*
 * Integer ids 0 through 4 for bindable properties, matching the names in DataBinderMapperImpl's
 * id-to-name table.
 */
package com.melretia.fddfusync.gbrone;

public class BR {
  public static final int _all = 0;

  public static final int connectionStatus = 1;

  public static final int message = 2;

  public static final int progress = 3;

  public static final int smartDevice = 4;
}
