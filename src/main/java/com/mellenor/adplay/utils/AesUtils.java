/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and returns Base64 text, and decrypts
 * such text back to UTF-8 strings. The instance methods take the key and IV from the fields of the
 * shared instance. The static Encrypt and the three-argument decrypt take them from the caller.
 * Key and IV strings are turned into bytes and used directly, so text only round-trips when both
 * sides use the same key and IV strings.
 */
package com.mellenor.adplay.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密工具类
 */
public class AesUtils {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AesUtils aes;

    private AesUtils() {
    }

    public static AesUtils getInstance() {
        if (aes == null) {
            aes = new AesUtils();
        }
        return aes;
    }

    /**
     * Key and IV for encrypt and decrypt(String). As bytes, the key must be 16, 24 or 32 long and
     * the IV 16 long, or cipher init throws.
     */
    private String sKey = "REPLACE_ME_KEY16";
    private String ivParameter = "REPLACE_ME_IV_16";

    /**
     * aes加密
     */
    public static String Encrypt(String message, String sKey, String ivParameter) throws Exception {
        // A null key or one whose length is not 16 returns null before any cipher work. The IV
        // length is not checked here, so a wrong-length IV shows up as an exception from init.
        if (null == sKey)
            return null;
        // 判断Key是否为16位
        if (sKey.length() != 16) {
            return null;
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
        // getBytes uses the default charset, so an ASCII key of 16 characters gives 16 bytes,
        // which is AES-128.
        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());//使用CBC模式，需要一个向量iv
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(message.getBytes("utf-8"));

        // Base64.DEFAULT inserts line breaks and a trailing newline; decrypt also decodes with
        // DEFAULT, which skips that whitespace.
        return new String(Base64.encodeToString(encrypted, Base64.DEFAULT));
    }


    /**
     * Turns each byte into two letters, high nibble first, each nibble added to 'a'. Example: 0x3F
     * gives "dp" (3 gives 'd', 15 gives 'p'). The masks with 0xF keep negative bytes in range, and
     * the result is always twice the byte count.
     */
    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }

        return strBuf.toString();
    }

    /**
     * Encrypts a sample string with the shared key and IV, decrypts it back, and prints both
     * results with the time each step took.
     */
    public static void main(String[] args) throws Exception {
        // 需要加密的字串
        String cSrc = "123456";
        // 加密
        long lStart = System.currentTimeMillis();
        String enString = AesUtils.getInstance().encrypt(cSrc);
        System.out.println("加密后的字串是：" + enString);

        long lUseTime = System.currentTimeMillis() - lStart;
        System.out.println("加密耗时：" + lUseTime + "毫秒");
        // 解密
        lStart = System.currentTimeMillis();
        String DeString = AesUtils.getInstance().decrypt(enString);
        System.out.println("解密后的字串是：" + DeString);
        lUseTime = System.currentTimeMillis() - lStart;
        System.out.println("解密耗时：" + lUseTime + "毫秒");
    }

    /**
     * 加密
     */
    public String encrypt(String sSrc) throws Exception {

        // Same cipher settings as Encrypt but with no key-length check, so a bad key surfaces as
        // an exception from init rather than as null.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());//使用CBC模式，需要一个向量iv
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));

        return new String(Base64.encodeToString(encrypted, Base64.DEFAULT));//结果以BASE64编码返回
    }


    /**
     * 解密，失败时返回 null
     */
    public String decrypt(String sSrc) throws Exception {
        // Any failure is caught here, including bad Base64, a wrong key or IV, or bad padding in
        // doFinal. The key bytes here are ASCII while encrypt uses the default charset, and both
        // give the same bytes for an ASCII key.
        try {
            byte[] raw = sKey.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted1 = Base64.decode(sSrc, Base64.DEFAULT);//先用base64解码
            byte[] original = cipher.doFinal(encrypted1);
            String originalString = new String(original, "utf-8");
            return originalString;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 使用指定的 key 和 iv 解密，失败时返回 null
     */
    public String decrypt(String sSrc, String sKey, String ivParameter) throws Exception {
        // Same steps as decrypt(String), but the parameters shadow the instance fields, so the
        // shared key and IV are not used.
        try {
            byte[] raw = sKey.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted1 = Base64.decode(sSrc, Base64.DEFAULT);//先用base64解码
            byte[] original = cipher.doFinal(encrypted1);
            String originalString = new String(original, "utf-8");
            return originalString;
        } catch (Exception ex) {
            return null;
        }
    }

}
