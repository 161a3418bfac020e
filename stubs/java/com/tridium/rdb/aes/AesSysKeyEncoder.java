/* Stand-in for the station framework (see README): AES text encryption under a given key. */
package com.tridium.rdb.aes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM text encryption under a key; the sealed text is Base64 of IV and ciphertext. */
public class AesSysKeyEncoder {
  private static final SecureRandom RANDOM = new SecureRandom();
  private final SecretKey key;

  /** Encoder under the key. */
  public AesSysKeyEncoder(SecretKey key) { this.key = key; }

  /** Seals a text. */
  public String encrypt(String text) {
    byte[] iv = new byte[12];
    RANDOM.nextBytes(iv);
    byte[] ct = run(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
    byte[] out = Arrays.copyOf(iv, 12 + ct.length);
    System.arraycopy(ct, 0, out, 12, ct.length);
    return Base64.getEncoder().encodeToString(out);
  }

  /** Opens a text sealed by encrypt under the same key. */
  public String decrypt(String sealed) {
    byte[] in = Base64.getDecoder().decode(sealed);
    byte[] pt = run(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 12), Arrays.copyOfRange(in, 12, in.length));
    return new String(pt, StandardCharsets.UTF_8);
  }

  private byte[] run(int mode, byte[] iv, byte[] data) {
    try {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(mode, key, new GCMParameterSpec(128, iv));
      return c.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("AES failed: " + e, e);
    }
  }
}
