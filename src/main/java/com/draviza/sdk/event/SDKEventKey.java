/*
 * Fixed integer ids for SDK events, kept as compile-time int constants so they can be compared
 * with == and used in switch cases or int arrays.
 */
package com.draviza.sdk.event;

public class SDKEventKey {
  /**
   * Every value here must stay distinct; two constants sharing an id could not be told apart by
   * code that compares ints.
   */
  public static final int SDK_EVENT = 0;
  public static final int ON_INIT_SUCCESS = 1;
  public static final int ON_INIT_FAILED = 2;
  public static final int ON_LOGIN_SUCCESS_USERID = 3;
  public static final int ON_LOGIN_SUCCESS = 4;
  public static final int ON_LOGIN_FAILED = 5;
  /**
   * The numbering skips values, such as 6 here and 10 to 12 before the logout ids; those gaps name
   * no event in this class.
   */
  public static final int ON_ORDER_PAY_SUCC = 7;
  public static final int ON_PAY_USER_EXIT = 8;
  public static final int ON_ORDER_PAY_FAIL = 9;
  public static final int ON_LOGOUT_SUCCESS = 13;
  public static final int ON_LOGOUT_FAILED = 14;
  public static final int ON_EXIT_SUCC = 15;
  public static final int ON_EXIT_CANCELED = 16;
  public static final int ON_ENTER_UI_FAILED = 19;
  public static final int ON_EXECUTE_SUCC = 20;
  public static final int ON_EXECUTE_FAILED = 21;
  public static final int ON_BRIDGE_MESSAGE = 22;

  /**
   * Later groups start at their own base values, 31, 42, 81 and 91, leaving room between ranges.
   */
  public static final int ON_SDK_CONFIG_INIT = 31;

  public static final int ON_SHOW_FLOAT_WINDOW = 32;
  public static final int ON_HIDDEN_FLOAT_WINDOW = 33;
  public static final int ON_REMOVE_FLOAT_WINDOW = 34;

  public static final int ON_FACEBOOK_SHARE_SUCCESS = 42;
  public static final int ON_FACEBOOK_SHARE_FAILED = 43;

  public static final int ON_IGAWORKS_FIRST = 81;
  public static final int ON_IGAWORKS_PURCHASE = 82;
  public static final int ON_IGWORKS_RETENTION = 83;
  public static final int ON_IGAWORKS_PUSH_OPEN = 84;
  public static final int ON_IGAWORKS_PUSH_CLOSE = 85;
  public static final int ON_IGAWORKS_NIGHT_PUSH_ENABLE = 86;

  public static final int ON_DEVICE_BIND_SUCCESS = 91;
  public static final int ON_DEVICE_BIND_FAIL = 92;

}
