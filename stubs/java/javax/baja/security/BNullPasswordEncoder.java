/* Stand-in for the station framework (see README): the encoder of an empty password. */
package javax.baja.security;

/** The encoder of an empty password: keeps nothing. */
public class BNullPasswordEncoder extends BAbstractPasswordEncoder {
  /** True. */
  @Override public boolean isReversible() { return true; }

  /** "none". */
  @Override public String getEncodingType() { return "none"; }

  /** The empty text. */
  @Override public String encode(String text) { return ""; }

  /** The empty text. */
  @Override public String decode(String encoded) { return ""; }
}
