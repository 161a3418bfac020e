/* Stand-in for the station framework (see README): a value made of named slots. */
package javax.baja.sys;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A value made of named slots in order: its classes' declared properties, then added ones. */
public abstract class BComplex extends BValue {
  private static final Map<Class<?>, List<Property>> DECLARED = new HashMap<>();
  private final Map<String, Property> props = new LinkedHashMap<>();
  private final Map<String, BValue> values = new HashMap<>();
  private BComplex parent;
  private Property inParent;

  /** Lays out the declared properties (superclass first) with copies of their defaults. */
  protected BComplex() {
    List<Class<?>> chain = new ArrayList<>();
    for (Class<?> c = getClass(); c != BComplex.class; c = c.getSuperclass()) chain.add(0, c);
    for (Class<?> c : chain) {
      for (Property p : DECLARED.getOrDefault(c, List.of())) {
        props.put(p.name, p);
        put(p, p.def instanceof BComplex ? ((BComplex) p.def).newCopy() : p.def);
      }
    }
  }

  /** Declares a property of class c with its default value and flags. */
  protected static Property declare(Class<?> c, String name, BValue def, int flags) {
    Property p = new Property(name, def, flags);
    DECLARED.computeIfAbsent(c, k -> new ArrayList<>()).add(p);
    return p;
  }

  /** Declares a property of class c with its default value. */
  protected static Property declare(Class<?> c, String name, BValue def) {
    return declare(c, name, def, 0);
  }

  /** Value of the named slot, or null. */
  public BValue get(String name) { return values.get(name); }

  /** Value of the slot. */
  public BValue get(Property p) { return values.get(p.name); }

  /** The named slot, or null. */
  public Property getProperty(String name) { return props.get(name); }

  /** All slots in order. */
  public Property[] getPropertiesArray() { return props.values().toArray(new Property[0]); }

  /** Sets the value of a slot. */
  public void set(Property p, BValue v) { put(p, v); }

  /** Adds a slot. */
  public Property add(String name, BValue v) { return add(name, v, 0); }

  /** Adds a slot with flags; the name must be free. */
  public Property add(String name, BValue v, int flags) {
    if (props.containsKey(name)) throw new IllegalArgumentException("slot '" + name + "' already exists");
    Property p = new Property(name, null, flags);
    props.put(name, p);
    put(p, v);
    return p;
  }

  /** Removes a slot. */
  public void remove(Property p) { remove(p.name); }

  /** Removes the named slot. */
  public void remove(String name) {
    props.remove(name);
    detach(values.remove(name));
  }

  /** Slot values that are instances of c, in slot order. */
  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> c) {
    List<T> out = new ArrayList<>();
    for (String n : props.keySet()) {
      if (c.isInstance(values.get(n))) out.add(c.cast(values.get(n)));
    }
    return out.toArray((T[]) Array.newInstance(c, 0));
  }

  /** The complex holding this one, or null. */
  public BComplex getParent() { return parent; }

  /** The slot holding this complex in its parent, or null. */
  public Property getPropertyInParent() { return inParent; }

  /** Name of the slot holding this complex, or null. */
  public String getName() { return inParent == null ? null : inParent.name; }

  /** A deep copy of the slots (a new instance of this class). */
  protected BComplex newCopy() {
    BComplex c;
    try {
      c = getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    for (Property p : props.values()) {
      BValue v = values.get(p.name);
      if (v instanceof BComplex) v = ((BComplex) v).newCopy();
      if (c.props.containsKey(p.name)) c.put(p, v);
      else c.add(p.name, v, p.flags);
    }
    return c;
  }

  /** String value of a BString slot. */
  protected String getString(Property p) { return ((BString) get(p)).getString(); }

  /** Sets a BString slot. */
  protected void setString(Property p, String s) { set(p, BString.make(s)); }

  /** Int value of a BInteger slot. */
  protected int getInt(Property p) { return ((BInteger) get(p)).getInt(); }

  /** Sets a BInteger slot. */
  protected void setInt(Property p, int i) { set(p, BInteger.make(i)); }

  private void put(Property p, BValue v) {
    detach(values.put(p.name, v));
    if (v instanceof BComplex) {
      ((BComplex) v).parent = this;
      ((BComplex) v).inParent = p;
    }
  }

  private static void detach(BValue v) {
    if (v instanceof BComplex) {
      ((BComplex) v).parent = null;
      ((BComplex) v).inParent = null;
    }
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    for (String n : props.keySet()) sb.append(sb.length() == 0 ? "" : ", ").append(n).append('=').append(values.get(n));
    return getClass().getSimpleName() + '{' + sb + '}';
  }
}
