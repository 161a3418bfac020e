/* Stand-in for the station framework (see README): a card reader of a door. */
package com.tridiumx.accessDriver;

import javax.baja.sys.BComponent;

/** A card reader, a child of its door. */
public class BAccessReader extends BComponent {
}
