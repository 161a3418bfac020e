/* Stand-in for the station framework (see README): root of all station objects. */
package javax.baja.sys;

/** Root of all station objects. */
public abstract class BObject {
}
