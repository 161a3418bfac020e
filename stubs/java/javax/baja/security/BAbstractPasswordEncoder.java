/* Stand-in for the station framework (see README): how a password is kept. */
package javax.baja.security;

import javax.baja.sys.BObject;

/** How a password is kept. */
public abstract class BAbstractPasswordEncoder extends BObject {
  /** True when the text can be read back. */
  public abstract boolean isReversible();

  /** Name of the encoding. */
  public abstract String getEncodingType();

  /** Encodes a text. */
  public abstract String encode(String text);

  /** Decodes an encoded text. */
  public abstract String decode(String encoded);
}
