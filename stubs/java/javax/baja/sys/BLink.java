/* Stand-in for the station framework (see README): a link, kept as a slot of its target. */
package javax.baja.sys;

import javax.baja.naming.BOrd;

/** A link from a source component's slot into a slot of the component holding it; no values flow. */
public class BLink extends BComplex {
  private final BOrd sourceOrd;
  private final String sourceSlot;
  private final String targetSlot;
  private final boolean enabled;

  /** A link from sourceOrd.sourceSlot into targetSlot. */
  public BLink(BOrd sourceOrd, String sourceSlot, String targetSlot, boolean enabled) {
    this.sourceOrd = sourceOrd;
    this.sourceSlot = sourceSlot;
    this.targetSlot = targetSlot;
    this.enabled = enabled;
  }

  /** Ord of the source component. */
  public BOrd getSourceOrd() { return sourceOrd; }

  /** Source slot name. */
  public String getSourceSlotName() { return sourceSlot; }

  /** Target slot name. */
  public String getTargetSlotName() { return targetSlot; }

  /** The source component resolved from the station root, or null. */
  public BComponent getSourceComponent() {
    BObject o = sourceOrd.resolve(Sys.getStation(), null).get();
    return o instanceof BComponent ? (BComponent) o : null;
  }

  @Override public String toString() {
    return sourceOrd + "." + sourceSlot + " -> " + targetSlot + (enabled ? "" : " (disabled)");
  }
}
