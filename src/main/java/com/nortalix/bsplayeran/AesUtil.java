/*
 * Encrypts and decrypts strings with AES, producing and accepting ciphertext as uppercase hex.
 * encrypt and decrypt derive a 128-bit key from the password with PBKDF2 and a random salt. The
 * salt is created once, stored as a preference and cached in a static field, so ciphertext only
 * decrypts where the same salt is stored. decryptRaw skips derivation and uses a key built
 * directly from the password's bytes. Strings become bytes and back with the platform default
 * charset.
 */
package com.nortalix.bsplayeran;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

  /**
   * Base64 salt shared by every call; null until the first derivation reads the preference, which
   * is not read again afterwards.
   */
  private static String cachedSalt = null;
  
  public static String encrypt ( String pPassword, String pPlain ) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    return bytesToHex( aesEncrypt( deriveKey( pPassword), pPlain.getBytes() ) );  
  }

  public static String decrypt ( String pPassword, String pEnc ) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    return new String( aesDecrypt( deriveKey( pPassword), hexToBytes( pEnc)) );
  }

  public static String decryptRaw( String pPassword, String pEnc) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    return new String( aesDecrypt( makeIv(pPassword.getBytes()), hexToBytes( pEnc)) );   
  }
  
  /**
   * Builds a key from the decimal text of every second password byte, indexes 0 to 14, cut to 16
   * characters; a byte of 97, for example, contributes "97". Cipher.init in aesDecrypt accepts the
   * result only when it reaches 16 bytes, so the sampled bytes must give at least 16 characters.
   */
  private static byte[] makeIv(byte[] pPwd)
  {
    String sIv = "";
    
    for( int i = 0, j = 0; j < pPwd.length && j < 16; i++, j+=2 )
      sIv += (int)pPwd[j];

    if( sIv.length() > 16 )
      sIv = sIv.substring(0, 16);
    
    return sIv.getBytes();
  }
  
  private static byte[] deriveKey(String pPassword) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    short iterations = 100;
    short keySize = 128;
    
    // An empty preference means no salt exists yet, so one is generated and saved for all later
    // calls.
    if( cachedSalt == null )
      cachedSalt = BSPMisc.getStringPref(BPApplication.getAppContext(), "prfsaenckey", "");    

    byte[] salt;
    
    if( cachedSalt.isEmpty() )
    {
      SecureRandom random = new SecureRandom();
      salt = new byte[16];
      random.nextBytes(salt);
      cachedSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
      BSPMisc.setStringPref(BPApplication.getAppContext(), "prfsaenckey", cachedSalt);
    }
    else
      salt = Base64.decode(cachedSalt, Base64.NO_WRAP);
    
    PBEKeySpec spec = new PBEKeySpec(pPassword.toCharArray(), salt, iterations, keySize);
    
    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES").getEncoded();
  }
  
  private static byte[] aesEncrypt(byte[] keyBytes, byte[] pPlain) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    SecretKey key = new SecretKeySpec(keyBytes, "AES");    
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init( Cipher.ENCRYPT_MODE, key );
    
    return cipher.doFinal( pPlain );
  }
  
  private static byte[] aesDecrypt(byte[] keyBytes, byte[] pEncrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    SecretKey key = new SecretKeySpec(keyBytes, "AES");
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    
    cipher.init( Cipher.DECRYPT_MODE, key );
    
    return cipher.doFinal(pEncrypted);
  }
  
  public static byte[] hexToBytes(String pIn)
  {
    // An odd-length string drops its last character, and a non-hex pair throws
    // NumberFormatException; "FF" parses to 255, which byteValue turns into byte -1.
    byte[] outBytes = new byte[pIn.length()/2];
    
    for( int i = 0, n = outBytes.length; i < n; i++ )
      outBytes[i] = Integer.valueOf( pIn.substring( i*2, i*2 + 2), 16).byteValue();
    
    return outBytes;
  }
  
  public static String bytesToHex(byte[] pIn)
  {
    // Null input gives an empty string rather than an exception.
    if( pIn == null )
      return "";
    
    StringBuffer strBuff = new StringBuffer(2*pIn.length);
    
    for( int i = 0; i < pIn.length; i++ )
      appendHex(strBuff, pIn[i]);
    
    return strBuff.toString();
  }
  
  private static void appendHex( StringBuffer pSb, byte pB )
  {
    // Masking after the shift removes sign extension: byte -1 (0xFF) gives index 15 twice,
    // producing "FF".
    pSb.append( "0123456789ABCDEF".charAt( (pB >> 4) & 0x0f) ).append( "0123456789ABCDEF".charAt(pB & 0x0f) );
  }
}
