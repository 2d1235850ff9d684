/*
 * Holds the sign-up terms screen's view ids as static constants, each one an alias of its
 * generated R.id value.
 */
package com.zalrotix.seoulbus;

/** The view ids that the older sign-up terms screen (login/TermsAndConditionsActivity) looks up. */
public final class ViewIds {

  public static final int defaultToolbar = R.id.default_toolbar;
  public static final int back_button = R.id.back_button;
  public static final int allAgreeWrapper = R.id.all_agree_wrapper;
  public static final int serviceAgreeWrapper = R.id.service_agree_wrapper;
  public static final int privacyAgreeWrapper = R.id.privacy_agree_wrapper;
  public static final int userLocationAgreeWrapper = R.id.user_location_agree_wrapper;
  public static final int confirmWrapper = R.id.confirm_wrapper;

  /**
   * Private, so the class offers only its constants and cannot be instantiated from outside.
   */
  private ViewIds() {}
}
