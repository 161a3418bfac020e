/* Stand-in for the station framework (see README): an immutable value. */
package javax.baja.sys;

/** An immutable value. */
public abstract class BSimple extends BValue {
}
