package com.taltario.camp.apptracker;

/**
 * Wrapper for the project's resources.
 */
public final class R {

  private R() {}

  public static final class string {
    public static final int apptracker_api_url_clientlog = 2131886171;

    public static final int apptracker_api_url_key_clientlog = 2131886172;

    private string() {}
  }
}
