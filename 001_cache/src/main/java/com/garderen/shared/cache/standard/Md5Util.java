package com.garderen.shared.cache.standard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, used to name the files of a {@link HashedFileSystemBackingStore}.
 */
public final class Md5Util {

  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  private Md5Util() {
  }

  /**
   * @param text the text to digest, as UTF-8
   * @return the MD5 digest of the text
   */
  public static byte[] md5Digest(String text) {
    try {
      return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this checked exception is not expected and is
      // rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param digest the bytes of a digest
   * @return the digest as lower case hexadecimal digits
   */
  public static String hexifyDigest(byte[] digest) {
    StringBuilder sb = new StringBuilder(digest.length << 1);
    for (byte b : digest) {
      // The mask is needed because a byte is signed and keeps its sign when shifted; 0xab, stored
      // as -85, gives "ab".
      sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
    }
    return sb.toString();
  }
}
