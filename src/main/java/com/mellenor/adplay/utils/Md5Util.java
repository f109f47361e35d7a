/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or null for null or empty
 * input.
 */
package com.mellenor.adplay.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

public static String md5(String string) {
      if (string == null) {
          return null;
      }
      String alg = "MD5";
      String tempStr = "";
      if (!"".equals(string)) {
          try {
              MessageDigest instance = MessageDigest.getInstance(alg);
              // The bytes come from the default charset.
              byte[] digest = instance.digest(string.getBytes());
              for (byte b : digest) {
                  int shortstr = b & 0xff;
                  // toHexString drops the leading zero, so 0x0a would give "a". Padding it to "0a"
                  // keeps every byte at two characters.
                  if (Integer.toHexString(shortstr).length() == 1) {
                      tempStr += "0";
                  }
                  tempStr += Integer.toHexString(shortstr);
              }
              return tempStr;
          } catch (NoSuchAlgorithmException e) {
              e.printStackTrace();
              return null;
          }
      }
      return null;
  }

}
