/* Stand-in for the station framework (see README): a control point. */
package javax.baja.control;

import javax.baja.sys.BComponent;

/** A control point. */
public class BControlPoint extends BComponent {
}
