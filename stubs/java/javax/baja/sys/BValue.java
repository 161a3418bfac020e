/* Stand-in for the station framework (see README): a value a slot can hold. */
package javax.baja.sys;

/** A value a slot can hold. */
public abstract class BValue extends BObject {
}
