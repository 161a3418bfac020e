/* Stand-in for the station framework (see README): the lock of a door. */
package com.tridiumx.accessDriver;

import com.tridiumx.accessDriver.enums.BUnlockScheduleEnum;
import javax.baja.control.BControlPoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;

/** The lock of a door: its schedule and threat-level inputs, and the output they give. */
public class BAccessStrike extends BControlPoint {
  private static final BStatusBoolean NULL_FALSE = new BStatusBoolean(false, BStatus.nullStatus);
  /** Declared properties. */
  public static final Property unlockSchedule = declare(BAccessStrike.class, "unlockSchedule", NULL_FALSE),
      overrideSchedule = declare(BAccessStrike.class, "overrideSchedule", NULL_FALSE),
      scheduleOperation = declare(BAccessStrike.class, "scheduleOperation", BUnlockScheduleEnum.normal),
      threatLevelGroup = declare(BAccessStrike.class, "threatLevelGroup", BInteger.make(-1)),
      scheduleLockdownThreatLevel =
          declare(BAccessStrike.class, "scheduleLockdownThreatLevel", BInteger.make(-1)),
      activeLevel = declare(BAccessStrike.class, "activeLevel", BPriorityLevel.fallback);

  /** Unlock schedule input. */
  public BStatusBoolean getUnlockSchedule() { return (BStatusBoolean) get(unlockSchedule); }

  /** Sets the unlock schedule input. */
  public void setUnlockSchedule(BStatusBoolean v) { set(unlockSchedule, v); }

  /** Override schedule input (a non-null value suppresses the unlock schedule). */
  public BStatusBoolean getOverrideSchedule() { return (BStatusBoolean) get(overrideSchedule); }

  /** Sets the override schedule input. */
  public void setOverrideSchedule(BStatusBoolean v) { set(overrideSchedule, v); }

  /** How the unlock schedule applies. */
  public BUnlockScheduleEnum getScheduleOperation() { return (BUnlockScheduleEnum) get(scheduleOperation); }

  /** Sets how the unlock schedule applies. */
  public void setScheduleOperation(BUnlockScheduleEnum v) { set(scheduleOperation, v); }

  /** Active threat level of the group feeding the strike, -1 for none. */
  public int getThreatLevelGroup() { return getInt(threatLevelGroup); }

  /** Sets the active threat level input. */
  public void setThreatLevelGroup(int v) { setInt(threatLevelGroup, v); }

  /** Threat level at and above which the schedule is held off, -1 for none. */
  public int getScheduleLockdownThreatLevel() { return getInt(scheduleLockdownThreatLevel); }

  /** Sets the lockdown threat level. */
  public void setScheduleLockdownThreatLevel(int v) { setInt(scheduleLockdownThreatLevel, v); }

  /** Priority level driving the strike. */
  public BPriorityLevel getActiveLevel() { return (BPriorityLevel) get(activeLevel); }

  /** True when the unlock schedule is on, not overridden and not held by a lockdown threat level. */
  public boolean getScheduled() {
    BStatusBoolean u = getUnlockSchedule();
    int tl = getThreatLevelGroup();
    int lock = getScheduleLockdownThreatLevel();
    return u.getValue() && !u.getStatus().isNull() && getOverrideSchedule().getStatus().isNull()
        && !(tl >= 0 && lock >= 0 && tl >= lock);
  }

  /** Output: unlocked (true) while scheduled. */
  public BStatusBoolean getOut() { return new BStatusBoolean(getScheduled()); }
}
