/* Stand-in for the station framework (see README): the type of a class. */
package javax.baja.sys;

/** The type of a class. */
public final class Type {
  private final Class<?> cls;

  /** Type of the given class. */
  public Type(Class<?> cls) { this.cls = cls; }

  /** Type spec: the class name without its leading B. */
  public String getTypeSpec() { return cls.getSimpleName().substring(1); }

  boolean is(Object o) { return cls.isInstance(o); }

  @Override public String toString() { return getTypeSpec(); }
}
