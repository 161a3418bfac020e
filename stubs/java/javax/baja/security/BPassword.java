/* Stand-in for the station framework (see README): a password kept under a reversible encoder. */
package javax.baja.security;

import com.tridium.rdb.aes.AesSysKeyEncoder;
import java.security.SecureRandom;
import javax.baja.sys.BSimple;
import javax.crypto.spec.SecretKeySpec;

/** A password: kept AES-encrypted under a key made per JVM run; empty gives the null encoder. */
public final class BPassword extends BSimple {
  private static final BAbstractPasswordEncoder AES = new Aes();
  private final BAbstractPasswordEncoder enc;
  private final String encoded;

  private BPassword(BAbstractPasswordEncoder enc, String text) {
    this.enc = enc;
    encoded = enc.encode(text);
  }

  /** Password of a text. */
  public static BPassword make(String text) {
    return text == null || text.isEmpty() ? new BPassword(new BNullPasswordEncoder(), "") : new BPassword(AES, text);
  }

  /** The encoder keeping the text. */
  public BAbstractPasswordEncoder getPasswordEncoder() { return enc; }

  /** Name of the encoding. */
  public String getEncodingType() { return enc.getEncodingType(); }

  /** The text, decoded. */
  public String getValue() { return enc.decode(encoded); }

  @Override public String toString() { return "<" + getEncodingType() + ">"; }

  private static final class Aes extends BAbstractPasswordEncoder {
    private final AesSysKeyEncoder aes;

    Aes() {
      byte[] k = new byte[16];
      new SecureRandom().nextBytes(k);
      aes = new AesSysKeyEncoder(new SecretKeySpec(k, "AES"));
    }

    @Override public boolean isReversible() { return true; }

    @Override public String getEncodingType() { return "AES"; }

    @Override public String encode(String text) { return aes.encrypt(text); }

    @Override public String decode(String encoded) { return aes.decrypt(encoded); }
  }
}
