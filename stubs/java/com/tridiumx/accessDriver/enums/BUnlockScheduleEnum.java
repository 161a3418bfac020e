/* Stand-in for the station framework (see README): how a strike follows its unlock schedule. */
package com.tridiumx.accessDriver.enums;

import javax.baja.sys.BEnum;

/** How a strike follows its unlock schedule. */
public final class BUnlockScheduleEnum extends BEnum {
  /** Unlock while the schedule is on. */
  public static final BUnlockScheduleEnum normal = new BUnlockScheduleEnum(0, "normal");
  /** Unlock once a card is validated while the schedule is on. */
  public static final BUnlockScheduleEnum unlockOnFirstValidation = new BUnlockScheduleEnum(1, "unlockOnFirstValidation");

  private BUnlockScheduleEnum(int o, String t) { super(o, t); }
}
