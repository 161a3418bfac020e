/* Stand-in for the station framework (see README): a node of the station tree. */
package javax.baja.sys;

import java.util.HashMap;
import java.util.Map;
import javax.baja.naming.BOrd;
import javax.baja.util.BFormat;

/** A node of the station tree, with slot display names, a slot path and a handle. */
public class BComponent extends BComplex {
  private static int handles;
  private int handle;
  private final Map<String, BFormat> displayNames = new HashMap<>();

  /** Sets the display name of a slot of this component. */
  public void setDisplayName(Property p, BFormat name, Object cx) { displayNames.put(p.getName(), name); }

  /** Display name of a slot of this component: the one set, else the slot name. */
  public String getDisplayName(Property p) {
    BFormat f = displayNames.get(p.getName());
    return f == null ? p.getName() : f.toString();
  }

  /** Removes the named slot and its display name. */
  @Override public void remove(String name) {
    super.remove(name);
    displayNames.remove(name);
  }

  /** Slot path from the root, e.g. {@code slot:/Services/AccessControlService}. */
  public String getSlotPath() {
    String s = "";
    for (BComplex c = this; c.getParent() != null; c = c.getParent()) s = "/" + c.getName() + s;
    return "slot:" + (s.isEmpty() ? "/" : s);
  }

  /** The slot path as an ord. */
  public BOrd getSlotPathOrd() { return BOrd.make(getSlotPath()); }

  /** Handle ord {@code h:<n>}; the handle is given on first use and kept for life. */
  public BOrd getHandleOrd() {
    if (handle == 0) handle = ++handles;
    return BOrd.make("h:" + handle);
  }

  @Override public String toString() { return getSlotPath(); }
}
