package com.alrilio.japi;

import com.alrilio.japi.aria.HsmApiCipher;
import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.aria.ProviderLoader;
import com.alrilio.japi.log.MDBLogger;
import com.alrilio.japi.cipher.CipherContext;
import com.alrilio.japi.cipher.CryptoLogEntry;
import com.alrilio.japi.cipher.EventRecord;
import com.alrilio.japi.cipher.ErrorCode;
import com.alrilio.japi.cipher.ProductInfo;
import com.alrilio.japi.cipher.UserAccess;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.packet.PolicyPacket;
import com.alrilio.japi.packet.RequestPacket;
import com.alrilio.japi.net.UdpSender;
import com.alrilio.japi.io.DecryptingInputStream;
import com.alrilio.japi.mgr.PolicyFile;
import com.alrilio.japi.mgr.policyManager;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;
import com.alrilio.japi.util.HmacUtil;
import com.alrilio.japi.util.CommonUtil;
import com.alrilio.japi.util.PbkdfHelper;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.ByteArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Static entry point for policy-based encryption, decryption, hashing and masking. Every behaviour
 * switch below is a static field. The static initializer fills them once from policyManager, and
 * after that only setCharset changes charSet.
 */
public class MagicDBAPI {
   public static final String DEFAULT_CHARSET = "utf-8";
   public static final String DEFAULT_FILE_POLICY_NAME = "SOLLEDEX_POLICY";
   public static final String DEFAULT_FILE_KEY_NAME = "SOLLEDEX_KEY";
   /**
    * Every String and byte conversion in this class uses this name, so text encrypted under one
    * charset must be decrypted under the same one. Because it is public, it can also be reassigned
    * without the check that setCharset does.
    */
   public static String charSet;
   private static boolean rightTrimEnabled;
   /**
    * Compared ignoring case against "RINS" (digits only, via encryptNum) and "MOLIT_RESURVEY"
    * (13-character values only). Any other value, including the empty default, selects
    * encryptFull.
    */
   private static String peculiarMode;
   private static boolean returnOriginalOnError;
   /**
    * When false, null and empty strings are returned untouched before any policy lookup. When
    * true, several paths go on and encrypt an empty byte range.
    */
   private static boolean allowNullValues;
   private static boolean statisticsAll;
   /**
    * 0 returns an F-padded value without a leading '[' unchanged. 1, the default, rejects it with
    * INVALID_FORMAT. 2 prints a warning and returns it unchanged.
    */
   private static int squareBracketCheckMode;
   private static String localHostAddress;
   private static String initError;

   public static InputStream getNewCipherInputStream(int mode, String policyAlias, InputStream is) throws InvalidKeyException, InvalidAlgorithmParameterException {
      return new DecryptingInputStream(mode, policyAlias, is);
   }

   public static byte[] encrypt(String cryptType, byte[] keyBytes, byte[] ivBytes, byte[] data) throws Exception {
      CipherEngine cc = ProviderLoader.getCipher(cryptType, ivBytes != null ? ivBytes.length : 0);
      cc.setParams(new KeyAndIvHolder(keyBytes, ivBytes));
      return cc.encrypt(data != null ? data : new byte[0]);
   }

   public static byte[] decrypt(String cryptType, byte[] keyBytes, byte[] ivBytes, byte[] data) throws Exception {
      CipherEngine cc = ProviderLoader.getCipher(cryptType, ivBytes != null ? ivBytes.length : 0);
      cc.setParams(new KeyAndIvHolder(keyBytes, ivBytes));
      return cc.decrypt(data != null ? data : new byte[0]);
   }

   public static String encrypt(String alias, String data, String trimType) throws MDBException {
      // The trimType is honoured only for RINS and the default mode. MOLIT_RESURVEY ignores it.
      if ("RINS".equalsIgnoreCase(peculiarMode)) {
         return encryptNum(alias, data, trimType);
      } else if ("MOLIT_RESURVEY".equalsIgnoreCase(peculiarMode)) {
         return encrypt_must_thirteen(alias, data);
      } else {
         return encryptFull(alias, data, trimType);
      }
   }

   /**
    * When statisticsAll is set, a packet is built up front as a success with flag 'S'. It is
    * switched to 'F' on failure and sent in the finally block either way.
    */
   public static String encrypt(String alias, String data) throws MDBException {
      RequestPacket packet = null;

      try {
         if (statisticsAll) {
            PolicyPacket policy = new PolicyPacket();
            policy.setPolicy(alias);
            policy.setClientIp(localHostAddress);
            policy.setUser("*");
            policy.setApp("*");
            policy.setTable("*");
            policy.setField("*");
            policy.setQueryType("*");
            packet = new RequestPacket(policy);
            packet.setType('E');
            // Every packet built in this class carries code 0 on success and 1 on failure.
            packet.setCode(0L);
            packet.setFlag('S');
            packet.setMessage("SUCCESS");
         }

         if ("RINS".equalsIgnoreCase(peculiarMode)) {
            return encryptNum(alias, data);
         } else if ("MOLIT_RESURVEY".equalsIgnoreCase(peculiarMode)) {
            return encrypt_must_thirteen(alias, data);
         } else {
            return encryptFull(alias, data);
         }
      } catch (MDBException ex) {
         if (MDBUtils.isExist(packet)) {
            packet.setFlag('F');
            packet.setCode(1L);
            packet.setErrorMessage(ex);
         }

         // The failure is written to a temp file before being rethrown, so callers still see the
         // original exception.
         StringUtil.writeTempFile(ex);
         throw ex;
      } finally {
         if (statisticsAll && MDBUtils.isExist(packet)) {
            // A failed send is only written to a temp file, so it never replaces the return value
            // or the exception in flight.
            try {
               UdpSender sender = new UdpSender();
               sender.sendPayload(packet, 52000);
            } catch (IOException ioe) {
               StringUtil.writeTempFile(ioe);
            }
         }

      }
   }

   public static String encrypt(String alias, String data, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      try {
         if ("RINS".equalsIgnoreCase(peculiarMode)) {
            return encryptNum(alias, data);
         } else if ("MOLIT_RESURVEY".equalsIgnoreCase(peculiarMode)) {
            return encrypt_must_thirteen(alias, data);
         } else {
            return encryptFull(alias, data, clientIp, user, app, table, field, queryType);
         }
      } catch (MDBException ex) {
         StringUtil.writeTempFile(ex);
         throw ex;
      }
   }

   public static String encrypt(String alias, String data, String trimType, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      if ("RINS".equalsIgnoreCase(peculiarMode)) {
         return encryptNum(alias, data);
      } else if ("MOLIT_RESURVEY".equalsIgnoreCase(peculiarMode)) {
         return encrypt_must_thirteen(alias, data);
      } else {
         return encryptFull(alias, data, trimType, clientIp, user, app, table, field, queryType);
      }
   }

   public static String encrypt_must_thirteen(String alias, String data) throws MDBException {
      // Only values of exactly 13 characters are encrypted. "8001011234567" is encrypted, while
      // "80010112345" and null come back unchanged.
      return data != null && data != "" && data.length() != 0 ? (data.length() != 13 ? data : encryptFull(alias, data)) : data;
   }

   /**
    * Stream encryption checks neither access rules nor statistics. It does check expiry before any
    * bytes are processed.
    */
   public static void encrypt(String alias, InputStream inputStream, OutputStream outputStream) throws MDBException {
      CipherContext cc = policyManager.getPolicy(alias);
      if (cc == null) {
         MDBException ex = new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(alias).append(")").toString());

         try {
            MDBLogger.getInstance().logError(new StringBuffer("RESULT[FAIL](").append(ex.getMessage()).append(")").toString());
         } catch (Throwable t) {
            System.err.println(new StringBuffer("RESULT[FAIL](").append(ex.getMessage()).append(")").toString());
         }

         throw ex;
      } else {
         cc.assertNotExpired();
         // Mode 1 is passed on every encryption path in this class and mode 2 on every decryption
         // path.
         cc.doCipherStream(1, inputStream, outputStream);
      }
   }

   public static void encrypt(String policyAlias, Object obj, String property) throws MDBException {
      PropertyAccessor pd = new PropertyAccessor(obj, property);
      if (pd.isReady()) {
         try {
            pd.writeProperty(obj, encrypt(policyAlias, (String)pd.readProperty(obj)));
         } catch (MDBException ex) {
            throw ex;
         } catch (IllegalAccessException e) {
            throw new MDBException(e);
         } catch (Throwable t) {
            throw new MDBException(t);
         }
      }

   }

   /**
    * Only String values are replaced. Other values, and absent keys, leave the map untouched.
    */
   public static void encrypt(String policyAlias, Map map, Object key) throws MDBException {
      Object value = map.get(key);
      if (value instanceof String) {
         map.put(key, encrypt(policyAlias, (String)value));
      }

   }

   public static void encrypt(String policyAlias, List list) throws MDBException {
      if (MDBUtils.isExist(list)) {
         ListIterator it = list.listIterator();

         while(it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof String) {
               it.set(encrypt(policyAlias, (String)obj));
            }
         }
      }

   }

   public static void encrypt(String policyAlias, List list, String property) throws MDBException {
      if (MDBUtils.isExist(list)) {
         Iterator it = list.iterator();

         while(it.hasNext()) {
            Object bean = it.next();
            if (bean != null) {
               encrypt(policyAlias, bean, property);
            }
         }
      }

   }

   /**
    * The accessor is built once from clazz and reused for every element, so all non-null elements
    * are read and written through the same property.
    */
   public static void encrypt(String policyAlias, List list, Class clazz, String property) throws MDBException {
      PropertyAccessor pd = new PropertyAccessor(clazz, property);
      if (MDBUtils.isExist(list)) {
         Iterator it = list.iterator();

         while(it.hasNext()) {
            Object element = it.next();
            if (element != null) {
               try {
                  pd.writeProperty(element, encrypt(policyAlias, (String)pd.readProperty(element)));
               } catch (MDBException ex) {
                  throw ex;
               } catch (IllegalAccessException e) {
                  throw new MDBException(e);
               } catch (Throwable t) {
                  throw new MDBException(t);
               }
            }
         }
      }

   }

   /**
    * trimType "B" trims both ends, "L" leading spaces and "R" trailing spaces. Any other non-empty
    * code encrypts the data untrimmed.
    */
   public static String encryptFull(String policyAlias, String input, String trimType) throws MDBException {
      if (!allowNullValues && (input == "" || input == null || input.length() < 1)) {
         return input;
      } else if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
         if (trimType != "" && trimType != null && trimType.length() >= 1) {
            policyAlias = policyAlias.trim();
            String data = input;
            if ("B".equals(trimType)) {
               data = input.trim();
            } else if ("L".equals(trimType)) {
               data = CommonUtil.trimLeadingSpaces(input);
            } else if ("R".equals(trimType)) {
               data = CommonUtil.trimTrailingSpaces(input);
            }

            return encryptFull(policyAlias, data);
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "trimType is null.");
         }
      } else {
         throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
      }
   }

   public static String encryptFull(String policyAlias, String input) throws MDBException {
      String retVal = input;
      StringBuffer bss = new StringBuffer();
      byte[] cipher_input = null;
      byte[] suffixData = null;
      byte[] prefix = null;
      int rangeStart = 0;
      int rangeLen = 0;
      byte[] B64Value = null;
      byte[] strBytes = null;
      CipherContext cc = null;
      if (!allowNullValues && (input == "" || input == null || input.length() < 1)) {
         return input;
      } else if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
         policyAlias = policyAlias.trim();
         byte[] input_bytes;
         try {
            // An unknown charset returns the input unchanged, whatever returnOriginalOnError says.
            input_bytes = input != null ? input.getBytes(charSet) : null;
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return retVal;
         }

         try {
            cc = policyManager.getPolicy(policyAlias);
            if (cc == null) {
               MDBException ex = new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               ex.printStackTrace();
               if (returnOriginalOnError) {
                  return retVal;
               }

               throw ex;
            }

            // input_bytes is null only when allowNullValues let a null input through. With F
            // padding that case encrypts an empty range, giving '[' plus the encoding of an empty
            // ciphertext.
            int inputByteLen = input_bytes != null ? input_bytes.length : 0;
            int pos;
            if ("F".equals(cc.padding)) {
               // A value that already starts with '[' (byte 91) followed by Base64 characters is
               // taken as encrypted and returned as is. This keeps a second call from encrypting
               // twice.
               if (input_bytes != null && input_bytes.length > 0 && input_bytes[0] == 91 && CommonUtil.isBase64Range(input_bytes, 1, inputByteLen > 0 ? inputByteLen - 1 : 0)) {
                  return retVal;
               }

               prefix = "[".getBytes(charSet);
               rangeStart = 0;
               rangeLen = inputByteLen;
            } else if ("S".equals(cc.padding)) {
               // From here on cc.keyBits is used as a character count. Values not longer than it
               // are left in clear.
               if (inputByteLen <= cc.keyBits) {
                  return retVal;
               }

               // S padding keeps the first cc.keyBits characters in clear. The output is that
               // head, then '[', then the ciphertext of the rest. A negative split or a '['
               // already at the split point returns the input unchanged.
               pos = CommonUtil.skipCharacters(input_bytes, charSet, cc.keyBits);
               if (pos < 0 || input_bytes[pos] == 91) {
                  return retVal;
               }

               // One extra byte is allocated so the '[' can follow the clear head inside the same
               // prefix array.
               prefix = new byte[pos + 1];
               System.arraycopy(input_bytes, 0, prefix, 0, pos);
               prefix[pos] = 91;
               rangeStart = pos;
               rangeLen = inputByteLen - pos;
            } else if ("L".equals(cc.padding)) {
               if (inputByteLen <= cc.keyBits) {
                  return retVal;
               }

               pos = CommonUtil.lastBracketIndex(input_bytes, cc.blockSize, cc.keyBits, cc.cipherMode);
               // Any bracket position above 0 counts as already encrypted. Zero and negative
               // results go on to encrypt.
               if (pos > 0) {
                  return retVal;
               }

               // L padding encrypts the trailing cc.keyBits characters and keeps everything before
               // them as the clear head.
               pos = CommonUtil.skipCharactersBackward(input_bytes, charSet, cc.keyBits);
               if (pos < 0) {
                  return retVal;
               }

               prefix = new byte[pos + 1];
               System.arraycopy(input_bytes, 0, prefix, 0, pos);
               prefix[pos] = 91;
               rangeStart = pos;
               rangeLen = inputByteLen - pos;
            } else if ("G".equals(cc.padding)) {
               if (inputByteLen <= cc.keyBits) {
                  return retVal;
               }

               pos = CommonUtil.skipCharacters(input_bytes, charSet, cc.keyBits);
               // A stored head of multi-byte characters is longer in hex than pos * 2: its '['
               // ends hex that decodes to cc.keyBits characters.
               int stored = pos * 2;
               int bracket = CommonUtil.findBracket(input_bytes, cc.keyBits);
               if (pos >= 0 && bracket > stored && CommonUtil.isHexBytes(ByteArrayUtil.copyRange(input_bytes, 0, bracket))
                     && new String(HexCodec.decode(ByteArrayUtil.copyRange(input_bytes, 0, bracket)), charSet).length() == cc.keyBits) {
                  stored = bracket;
               }

               // The && binds tighter than ||. The value is returned when the split is negative,
               // or when a '[' already sits right after the hex prefix.
               if (pos < 0 || stored < inputByteLen && input_bytes[stored] == 91) {
                  return retVal;
               }

               // G padding stores the first pos bytes as hex, which is 2 * pos characters, then
               // '[', then the ciphertext of the whole input. Bytes "ABC" give the prefix
               // "414243[".
               byte[] Hex_value = HexCodec.encodeRange(input_bytes, 0, pos);
               prefix = new byte[Hex_value.length + 1];
               System.arraycopy(Hex_value, 0, prefix, 0, Hex_value.length);
               // Hex output of pos bytes is exactly 2 * pos long, so the '[' lands in the slot
               // allocated past it.
               prefix[pos * 2] = 91;
               rangeStart = 0;
               rangeLen = inputByteLen;
            } else if ("E".equals(cc.padding)) {
               if (inputByteLen <= cc.keyBits) {
                  return retVal;
               }

               if (input_bytes[0] == 91) {
                  return retVal;
               }

               prefix = "[".getBytes(charSet);
               rangeStart = 0;
               // E padding encrypts everything before the last cc.keyBits characters. Those
               // characters are appended in clear after the ciphertext.
               pos = CommonUtil.skipCharactersBackward(input_bytes, charSet, cc.keyBits);
               if (pos < 0) {
                  return retVal;
               }

               suffixData = new byte[inputByteLen - pos];
               System.arraycopy(input_bytes, pos, suffixData, 0, inputByteLen - pos);
               rangeLen = pos;
            } else if ("B".equals(cc.padding)) {
               if (inputByteLen <= cc.keyBits) {
                  return retVal;
               }

               if (input_bytes[0] == 91) {
                  return retVal;
               }

               // B padding encrypts only the first cc.keyBits characters. The rest follows the
               // ciphertext in clear, with no closing marker, which is why decryptBytes has to
               // search for the record end.
               pos = CommonUtil.skipCharacters(input_bytes, charSet, cc.keyBits);
               if (pos < 0) {
                  return retVal;
               }

               prefix = "[".getBytes(charSet);
               rangeStart = 0;
               rangeLen = pos;
               suffixData = new byte[inputByteLen - pos];
               System.arraycopy(input_bytes, pos, suffixData, 0, inputByteLen - pos);
            } else {
               // Any padding code other than F, S, L, G, E, B and R is rejected as
               // UNSUPPORTED_TYPE.
               if (!"R".equals(cc.padding)) {
                  MDBException ex = new MDBException(ErrorCode.UNSUPPORTED_TYPE, "unsupported encryption type");
                  ex.printStackTrace();
                  if (returnOriginalOnError) {
                     return retVal;
                  }

                  throw ex;
               }

               if (input_bytes != null && input_bytes.length > 0 && input_bytes[0] == 91) {
                  return retVal;
               }

               prefix = "[".getBytes(charSet);
               pos = 0;
               // R padding uses min(blockSize, 16) random characters, and decryption strips the
               // same count again.
               if (cc.blockSize > 16) {
                  pos = 16;
               } else {
                  pos = cc.blockSize;
               }

               // The random head and the input are joined into one buffer, so the whole of
               // strBytes is encrypted below instead of a range.
               strBytes = new byte[pos + inputByteLen];
               byte[] tmp = CommonUtil.randomString(pos).getBytes(charSet);
               System.arraycopy(tmp, 0, strBytes, 0, pos);
               System.arraycopy(input_bytes, 0, strBytes, pos, inputByteLen);
            }

            // The expiry check runs only after all the already-encrypted and too-short checks. A
            // value that returns early comes back even under an expired policy.
            cc.assertNotExpired();
            if ("R".equals(cc.padding)) {
               B64Value = cc.doCipher(1, strBytes);
            } else {
               // Every mode but R encrypts only rangeStart..rangeStart+rangeLen of the original
               // bytes. Prefix and suffix are added around the ciphertext afterwards.
               cipher_input = input_bytes != null ? input_bytes : new byte[0];
               B64Value = cc.doCipherRange(1, cipher_input, rangeStart, rangeLen);
            }

            bss.append(new String(prefix, charSet));
            // BASE64 and HEX are text encodings of the ciphertext. Any other cipherMode puts the
            // raw cipher bytes through charSet, which decryptBytes passes to doCipher undecoded.
            if ("BASE64".equals(cc.cipherMode)) {
               bss.append(new String(Base64.encodeBase64(B64Value), charSet));
            } else if ("HEX".equals(cc.cipherMode)) {
               bss.append(HexCodec.toHexString(B64Value));
            } else {
               bss.append(new String(B64Value, charSet));
            }

            if (suffixData != null) {
               bss.append(new String(suffixData, charSet));
            }

            retVal = bss.toString();
         } catch (MDBException ex) {
            int lastError = ex.getLastError();
            // For these error kinds cc is cleared so the finally block does not return this
            // context through freePolicy. Other errors still release it.
            if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
               cc = null;
            }

            ex.printStackTrace();
            if (returnOriginalOnError) {
               return input;
            }

            throw ex;
         } catch (InvalidKeyException e) {
            // Key and parameter failures also keep the context from being released.
            cc = null;
            MDBException ex = new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            ex.printStackTrace();
            if (returnOriginalOnError) {
               return retVal;
            }

            throw ex;
         } catch (InvalidAlgorithmParameterException e) {
            cc = null;
            MDBException ex = new MDBException(ErrorCode.INVALID_PARAMETER, e.getMessage(), e.getStackTrace());
            ex.printStackTrace();
            if (returnOriginalOnError) {
               return retVal;
            }

            throw ex;
         } catch (UnsupportedEncodingException e) {
            MDBException ex = new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            ex.printStackTrace();
            if (returnOriginalOnError) {
               return retVal;
            }

            throw ex;
         } catch (IllegalBlockSizeException e) {
            MDBException ex = new MDBException(ErrorCode.ILLEGAL_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
            ex.printStackTrace();
            if (returnOriginalOnError) {
               return retVal;
            }

            throw ex;
         } catch (BadPaddingException e) {
            MDBException ex = new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
            ex.printStackTrace();
            if (returnOriginalOnError) {
               return retVal;
            }

            throw ex;
         } finally {
            // freePolicy runs on every exit path that still holds a context, including the early
            // returns above.
            if (cc != null) {
               policyManager.freePolicy(cc);
            }

         }

         return retVal;
      } else {
         MDBException ex = new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         ex.printStackTrace();
         if (returnOriginalOnError) {
            return input;
         } else {
            throw ex;
         }
      }
   }

   public static String encryptFull(String policyAlias, String input, String trimType, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      // This overload has no allowNullValues check. Null and empty input always come back as
      // given.
      if (input != "" && input != null && input.length() >= 1) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            if (trimType != "" && trimType != null && trimType.length() >= 1) {
               policyAlias = policyAlias.trim();
               String data = input;
               if ("B".equals(trimType)) {
                  data = input.trim();
               } else if ("L".equals(trimType)) {
                  data = CommonUtil.trimLeadingSpaces(input);
               } else if ("R".equals(trimType)) {
                  data = CommonUtil.trimTrailingSpaces(input);
               }

               return encryptFull(policyAlias, data, clientIp, user, app, table, field, queryType);
            } else {
               throw new MDBException(ErrorCode.INVALID_ARGUMENT, "trimType is null.");
            }
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   /**
    * Builds the audit packet and the log line before encrypting, so both can record the failure if
    * encryptChecked throws.
    */
   public static String encryptFull(String policyAlias, String input, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      PolicyPacket logEntry = new PolicyPacket();
      logEntry.setPolicy(policyAlias);
      logEntry.setClientIp(clientIp);
      logEntry.setUser(user);
      logEntry.setApp(app);
      logEntry.setTable(table);
      logEntry.setField(field);
      logEntry.setQueryType(queryType);
      RequestPacket packet = new RequestPacket(logEntry);
      packet.setType('E');
      String callInfo = new StringBuffer("ENC: POLICY[").append(policyAlias).append("] IP[").append(clientIp).append("] USER[").append(user).append("] APP[").append(app).append("] TABLE[").append(table).append("] COLUMN[").append(field).append("] SQL[").append(queryType).append("] ").toString();

      try {
         String cipherText = encryptChecked(input, logEntry, packet);
         return cipherText;
      } catch (MDBException ex) {
         callInfo = new StringBuffer(String.valueOf(callInfo)).append("RESULT[FAIL](").append(StringUtil.null2void(ex)).append(")").toString();

         // If the logger itself throws, the line goes to stderr, so a logging fault never masks
         // the encryption error.
         try {
            MDBLogger.getInstance().logError(callInfo);
         } catch (Throwable t) {
            System.err.println(callInfo);
         }

         packet.setCode(1L);
         packet.setErrorMessage(ex);
         if (returnOriginalOnError) {
            return input;
         }

         throw ex;
      } finally {
         if (packet.getFlag() == 'S') {
            callInfo = new StringBuffer(String.valueOf(callInfo)).append("RESULT[SUCC]").toString();

            try {
               MDBLogger.getInstance().logDebug(callInfo);
            } catch (Throwable t) {
               System.out.println(callInfo);
            }
         }

         // The packet is sent on every outcome. An IOException from sending is logged and
         // swallowed.
         try {
            UdpSender sender = new UdpSender();
            sender.sendPayload(packet, 52000);
         } catch (IOException ioe) {
            try {
               MDBLogger.getInstance().logException(StringUtil.null2void(ioe), ioe);
            } catch (Throwable t) {
               System.err.println(StringUtil.null2void(ioe));
            }
         }

      }
   }

   /**
    * Checks the policy, the IP, user and app access rules and the encrypt permission, in that
    * order, before encrypting.
    */
   private static String encryptChecked(String input, CryptoLogEntry logEntry, EventRecord packet) throws MDBException {
      String retVal = "";
      if (!allowNullValues && (input == "" || input == null || input.length() < 1)) {
         return input;
      } else {
         CipherContext cc = null;
         String encKey = null;
         if (!MDBUtils.isExist(logEntry.getPolicy())) {
            MDBException ex = new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
            ex.printStackTrace();
            throw ex;
         } else {
            encKey = logEntry.getPolicy().trim();

            try {
               cc = policyManager.getPolicy(encKey);
               if (cc == null) {
                  MDBException ex = new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(encKey).append(")").toString());
                  ex.printStackTrace();
                  throw ex;
               }
            } catch (MDBException ex) {
               ex.printStackTrace();
               throw ex;
            } finally {
               // The context is freed straight away. This lookup only proves the policy exists,
               // and encryptFull fetches its own context.
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            try {
               policyManager.checkIpAC(encKey, logEntry.getClientIp());
               policyManager.checkUserAC(encKey, logEntry.getUser());
               policyManager.checkAppAC(encKey, logEntry.getApp());
            } catch (MDBException ex) {
               throw ex;
            }

            UserAccess acc = null;
            acc = policyManager.getUserAC(encKey, logEntry.getUser());
            // Encrypt permission "F" refuses encryption. Every other value allows it.
            if ("F".equals(acc.encryptPermission)) {
               throw new MDBException(ErrorCode.ENCRYPT_NOT_ALLOWED, "Does not allowed Encrypt Permission ");
            } else {
               try {
                  retVal = encryptFull(encKey, input);
                  packet.setCode(0L);
                  packet.setFlag('S');
                  packet.setMessage("SUCCESS");
                  return retVal;
               } catch (MDBException ex) {
                  throw ex;
               }
            }
         }
      }
   }

   /**
    * Non-digit input is returned unchanged before any trimming, so RINS mode encrypts only
    * all-digit values.
    */
   public static String encryptNum(String policyAlias, String input, String trimType) throws MDBException {
      if (input != "" && input != null && input.length() >= 1) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            if (trimType != "" && trimType != null && trimType.length() >= 1) {
               if (!CommonUtil.isDigits(input)) {
                  return input;
               } else {
                  policyAlias = policyAlias.trim();
                  String data = input;
                  if ("B".equals(trimType)) {
                     data = input.trim();
                  } else if ("L".equals(trimType)) {
                     data = CommonUtil.trimLeadingSpaces(input);
                  } else if ("R".equals(trimType)) {
                     data = CommonUtil.trimTrailingSpaces(input);
                  }

                  return encryptNum(policyAlias, data);
               }
            } else {
               throw new MDBException(ErrorCode.INVALID_ARGUMENT, "trimType is null.");
            }
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   /**
    * String-based version of the padding rules in encryptFull. Positions here are character
    * indexes into input, not byte offsets.
    */
   public static String encryptNum(String policyAlias, String input) throws MDBException {
      StringBuffer bss = new StringBuffer();
      byte[] cipher_input = null;
      byte[] suffixData = null;
      byte[] prefix = null;
      byte[] B64Value = null;
      CipherContext cc = null;
      if (input != "" && input != null && input.length() >= 1) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            if (!CommonUtil.isDigits(input)) {
               return input;
            } else {
               // With rightTrimEnabled, trailing spaces are dropped before the split positions are
               // computed.
               if (rightTrimEnabled) {
                  input = CommonUtil.trimTrailingSpaces(input);
               }

               try {
                  cc = policyManager.getPolicy(policyAlias);
                  if (cc == null) {
                     throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
                  }

                  String cipher_string;
                  int strPoint;
                  if ("F".equals(cc.padding)) {
                     if (input.charAt(0) == '[') {
                        return input;
                     }

                     prefix = "[".getBytes(charSet);
                     cipher_string = input;
                  } else if ("S".equals(cc.padding)) {
                     if (input.length() <= cc.keyBits) {
                        return input;
                     }

                     strPoint = cc.keyBits;
                     if (input.charAt(strPoint) == '[') {
                        return input;
                     }

                     // With keyBits 6, "8001011234567" becomes "800101[" followed by the
                     // ciphertext of "1234567".
                     cipher_string = input.substring(strPoint);
                     String incrypt_preString = input.substring(0, strPoint);
                     prefix = (new StringBuffer(String.valueOf(incrypt_preString))).append("[").toString().getBytes(charSet);
                  } else if ("L".equals(cc.padding)) {
                     int encoded_len = CommonUtil.computeEncodedLength(cc.blockSize, cc.keyBits, cc.cipherMode);
                     strPoint = input.length();
                     // A '[' found just before an encoded tail of length encoded_len marks a value that
                     // is already encrypted.
                     if (strPoint <= cc.keyBits || strPoint - encoded_len - 1 > 0 && input.charAt(strPoint - 1 - encoded_len) == '[') {
                        return input;
                     }

                     // With keyBits 7, "8001011234567" keeps "800101" in clear and encrypts
                     // "1234567".
                     cipher_string = input.substring(strPoint - cc.keyBits);
                     String incrypt_preString = input.substring(0, strPoint - cc.keyBits);
                     prefix = (new StringBuffer(String.valueOf(incrypt_preString))).append("[").toString().getBytes(charSet);
                  } else if ("G".equals(cc.padding)) {
                     strPoint = input.length();
                     if (strPoint <= cc.keyBits || cc.keyBits * 2 < strPoint && input.charAt(cc.keyBits * 2) == '[') {
                        return input;
                     }

                     cipher_string = input;
                     // With keyBits 2, input "1234" gets the clear prefix "3132[", and then the
                     // whole "1234" is encrypted.
                     String preString = HexCodec.toHexString(input.substring(0, cc.keyBits).getBytes());
                     prefix = (new StringBuffer(String.valueOf(preString))).append("[").toString().getBytes(charSet);
                  } else if ("E".equals(cc.padding)) {
                     strPoint = input.length();
                     if (strPoint <= cc.keyBits) {
                        return input;
                     }

                     if (input.charAt(0) == '[') {
                        return input;
                     }

                     prefix = "[".getBytes(charSet);
                     // With keyBits 7, "8001011234567" encrypts "800101" and appends "1234567" in
                     // clear.
                     suffixData = input.substring(strPoint - cc.keyBits).getBytes(charSet);
                     cipher_string = input.substring(0, strPoint - cc.keyBits);
                  } else if ("B".equals(cc.padding)) {
                     if (input.length() <= cc.keyBits) {
                        return input;
                     }

                     if (input.charAt(0) == '[') {
                        return input;
                     }

                     strPoint = cc.keyBits;
                     prefix = "[".getBytes(charSet);
                     // B padding encrypts the first cc.keyBits characters and appends the rest in
                     // clear.
                     cipher_string = input.substring(0, strPoint);
                     suffixData = input.substring(strPoint).getBytes(charSet);
                  } else {
                     if (!"R".equals(cc.padding)) {
                        throw new MDBException(ErrorCode.UNSUPPORTED_TYPE, "unsupported encryption type");
                     }

                     if (input.charAt(0) == '[') {
                        return input;
                     }

                     strPoint = 0;
                     if (cc.blockSize > 16) {
                        strPoint = 16;
                     } else {
                        strPoint = cc.blockSize;
                     }

                     prefix = "[".getBytes(charSet);
                     String randomStr = CommonUtil.randomString(strPoint);
                     cipher_string = (new StringBuffer(String.valueOf(randomStr))).append(input).toString();
                  }

                  cc.assertNotExpired();
                  cipher_input = cipher_string != null ? cipher_string.getBytes(charSet) : null;
                  B64Value = cc.doCipher(1, cipher_input);
                  bss.append(new String(prefix, charSet));
                  if ("BASE64".equals(cc.cipherMode)) {
                     bss.append(new String(Base64.encodeBase64(B64Value), charSet));
                  } else if ("HEX".equals(cc.cipherMode)) {
                     bss.append(HexCodec.toHexString(B64Value));
                  } else {
                     bss.append(new String(B64Value, charSet));
                  }

                  if (suffixData != null) {
                     bss.append(new String(suffixData, charSet));
                  }
               } catch (MDBException ex) {
                  int lastError = ex.getLastError();
                  if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                     cc = null;
                  }

                  throw ex;
               } catch (InvalidKeyException e) {
                  cc = null;
                  throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
               } catch (InvalidAlgorithmParameterException e) {
                  cc = null;
                  throw new MDBException(ErrorCode.INVALID_PARAMETER, e.getMessage(), e.getStackTrace());
               } catch (UnsupportedEncodingException e) {
                  throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
               } catch (IllegalBlockSizeException e) {
                  throw new MDBException(ErrorCode.ILLEGAL_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
               } catch (BadPaddingException e) {
                  throw new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
               } finally {
                  if (cc != null) {
                     policyManager.freePolicy(cc);
                  }

               }

               return bss.toString();
            }
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   /**
    * Mirrors the statistics handling of encrypt(alias, data). Decryption itself happens in
    * decryptString.
    */
   public static String decrypt(String policyAlias, String input) throws MDBException {
      RequestPacket packet = null;

      String retVal;
      try {
         if (statisticsAll) {
            PolicyPacket logEntry = new PolicyPacket();
            logEntry.setPolicy(policyAlias);
            logEntry.setClientIp(localHostAddress);
            logEntry.setUser("*");
            logEntry.setApp("*");
            logEntry.setTable("*");
            logEntry.setField("*");
            logEntry.setQueryType("*");
            packet = new RequestPacket(logEntry);
            packet.setType('D');
            packet.setCode(0L);
            packet.setFlag('S');
            packet.setMessage("SUCCESS");
         }

         retVal = decryptString(policyAlias, input);
         return retVal;
      } catch (MDBException ex) {
         if (MDBUtils.isExist(packet)) {
            packet.setFlag('F');
            packet.setCode(1L);
            packet.setErrorMessage(ex);
         }

         StringUtil.writeTempFile(ex);
         throw ex;
      } finally {
         if (statisticsAll && MDBUtils.isExist(packet)) {
            try {
               UdpSender sender = new UdpSender();
               sender.sendPayload(packet, 52000);
            } catch (IOException ioe) {
               StringUtil.writeTempFile(ioe);
            }
         }

      }
   }

   /**
    * Round-trips through charSet. If the charset is unknown, the input comes back unchanged.
    */
   private static String decryptString(String policyAlias, String input) throws MDBException {
      String retVal = input;
      if (input != "" && input != null && input.length() >= 1) {
         try {
            byte[] input_bytes = input.getBytes(charSet);
            byte[] decrypted_bytes = decryptBytes(policyAlias, input_bytes);
            retVal = new String(decrypted_bytes, charSet);
         } catch (MDBException ex) {
            if (returnOriginalOnError) {
               retVal = input;
            } else {
               throw ex;
            }
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            retVal = input;
         }
      }

      return retVal;
   }

   public static byte[] decrypt(String policyAlias, byte[] input_bytes, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      PolicyPacket logEntry = new PolicyPacket();
      logEntry.setPolicy(policyAlias);
      logEntry.setClientIp(clientIp);
      logEntry.setUser(user);
      logEntry.setApp(app);
      logEntry.setTable(table);
      logEntry.setField(field);
      logEntry.setQueryType(queryType);
      RequestPacket packet = new RequestPacket(logEntry);
      packet.setType('D');
      String callInfo = new StringBuffer("DEC: POLICY[").append(policyAlias).append("] IP[").append(clientIp).append("] USER[").append(user).append("] APP[").append(app).append("] TABLE[").append(table).append("] COLUMN[").append(field).append("] SQL[").append(queryType).append("] ").toString();

      try {
         byte[] decrypted = decrypt(input_bytes, logEntry, packet);
         return decrypted;
      } catch (MDBException ex) {
         callInfo = new StringBuffer(String.valueOf(callInfo)).append("RESULT[FAIL](").append(StringUtil.null2void(ex)).append(")").toString();

         try {
            MDBLogger.getInstance().logError(callInfo);
         } catch (Throwable t) {
            System.err.println(callInfo);
         }

         packet.setCode(1L);
         packet.setErrorMessage(ex);
         if (returnOriginalOnError) {
            return input_bytes;
         }

         throw ex;
      } finally {
         if (packet.getFlag() == 'S') {
            callInfo = new StringBuffer(String.valueOf(callInfo)).append("RESULT[SUCC]").toString();

            try {
               MDBLogger.getInstance().logDebug(callInfo);
            } catch (Throwable t) {
               System.out.println(callInfo);
            }
         }

         try {
            UdpSender sender = new UdpSender();
            sender.sendPayload(packet, 52000);
         } catch (IOException ioe) {
            try {
               MDBLogger.getInstance().logException(StringUtil.null2void(ioe), ioe);
            } catch (Throwable t) {
               System.err.println(StringUtil.null2void(ioe));
            }
         }

      }
   }

   /**
    * Decrypt permission "E" refuses, "C" returns the ciphertext as stored, and "M" returns a mask.
    * Anything else decrypts.
    */
   public static byte[] decrypt(byte[] input_bytes, CryptoLogEntry logEntry, EventRecord packet) throws MDBException {
      if (input_bytes != null && input_bytes.length >= 1) {
         CipherContext cc = null;
         String decKey = null;
         byte[] retVal = input_bytes;
         if (!MDBUtils.isExist(logEntry.getPolicy())) {
            MDBException ex = new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
            ex.printStackTrace();
            throw ex;
         } else {
            decKey = logEntry.getPolicy().trim();

            try {
               cc = policyManager.getPolicy(decKey);
               if (cc == null) {
                  MDBException ex = new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(decKey).append(")").toString());
                  ex.printStackTrace();
                  throw ex;
               }
            } catch (MDBException ex) {
               ex.printStackTrace();
               throw ex;
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            try {
               policyManager.checkIpAC(decKey, logEntry.getClientIp());
               policyManager.checkUserAC(decKey, logEntry.getUser());
               policyManager.checkAppAC(decKey, logEntry.getApp());
            } catch (MDBException ex) {
               throw ex;
            }

            UserAccess acc = policyManager.getUserAC(decKey, logEntry.getUser());
            if ("E".equals(acc.decryptPermission)) {
               throw new MDBException(ErrorCode.DECRYPT_NOT_ALLOWED, "Does not allowed Decrypt Permission ");
            } else if ("C".equals(acc.decryptPermission)) {
               packet.setCode(0L);
               packet.setFlag('S');
               packet.setMessage("DECRYPT PERMISSION IS CIPHER");
               return retVal;
            } else if ("M".equals(acc.decryptPermission)) {
               packet.setCode(0L);
               packet.setFlag('S');
               packet.setMessage("DECRYPT PERMISSION IS MASK");
               // The mask is as long as the ciphertext bytes, not the plaintext, and repeats only
               // the first character of maskValue.
               return StringUtil.repeatCharacters(input_bytes.length, acc.maskValue.charAt(0)).getBytes();
            } else {
               // This goes through decrypt(String, byte[]), which returns the input instead of
               // throwing when returnOriginalOnError is set.
               retVal = decrypt(decKey, input_bytes);
               packet.setCode(0L);
               packet.setFlag('S');
               packet.setMessage("SUCCESS");
               return retVal;
            }
         }
      } else {
         byte[] retVal = input_bytes;
         return retVal;
      }
   }

   public static byte[] decrypt(String policyAlias, byte[] input_bytes) throws MDBException {
      byte[] retVal = input_bytes;

      try {
         retVal = decryptBytes(policyAlias, input_bytes);
         return retVal;
      } catch (MDBException ex) {
         if (returnOriginalOnError) {
            retVal = input_bytes;
            return retVal;
         } else {
            throw ex;
         }
      }
   }

   private static byte[] decryptBytes(String policyAlias, byte[] input_bytes) throws MDBException {
      if (input_bytes != null && input_bytes.length >= 1) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();
            ByteArrayOutputStream bss = new ByteArrayOutputStream();
            byte[] prefixData = null;
            byte[] suffixData = null;
            byte[] decrypted = null;
            byte[] B64Value = null;
            byte[] cipher_input = null;
            CipherContext cc = null;

            try {
               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               // length is at least 1 here, because the outer check rejected null and empty arrays
               // before the policy lookup.
               int length = input_bytes.length;
               // "B" padding leaves this block as soon as one candidate record decrypts
               parse: {
                  if ("F".equals(cc.padding)) {
                     if (input_bytes[0] != '[') {
                        try {
                           // The default case throws for every mode except 0. The catch below
                           // turns mode 2 back into a plain return, so only mode 1 and other
                           // values actually propagate the error.
                           switch (squareBracketCheckMode) {
                              case 0:
                                 return input_bytes;
                              default:
                                 throw new MDBException(ErrorCode.INVALID_FORMAT, new StringBuffer("Invalid format string. Missing Left square bracket. - ").append(StringUtil.applyMask(new String(input_bytes))).toString());
                           }
                        } catch (MDBException ex) {
                           if (squareBracketCheckMode == 2) {
                              System.err.println(new StringBuffer("[WARN] ").append(StringUtil.toString(ex)).toString());
                              return input_bytes;
                           }

                           throw ex;
                        }
                     }

                     cipher_input = new byte[length - 1];
                     System.arraycopy(input_bytes, 1, cipher_input, 0, length - 1);
                  } else if ("S".equals(cc.padding)) {
                     if (length <= cc.keyBits) {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, new StringBuffer("Not enough length is String. - ").append(length).append(", ").append(cc.keyBits).toString());
                     }

                     int pos = CommonUtil.skipCharacters(input_bytes, charSet, cc.keyBits);
                     if (pos < 0 || input_bytes[pos] != '[') {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, "Invalid format string. Missing square bracket.");
                     }

                     // S padding keeps the first characters in clear before the '['. They are
                     // copied back ahead of the decrypted bytes.
                     prefixData = new byte[pos];
                     System.arraycopy(input_bytes, 0, prefixData, 0, pos);
                     cipher_input = new byte[length - pos - 1];
                     System.arraycopy(input_bytes, pos + 1, cipher_input, 0, length - pos - 1);
                  } else if ("L".equals(cc.padding)) {
                     if (length <= cc.keyBits) {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, new StringBuffer("Not enough length is String. - ").append(length).append(", ").append(cc.keyBits).toString());
                     }

                     int pos = CommonUtil.lastBracketIndex(input_bytes, cc.blockSize, cc.keyBits, cc.cipherMode);
                     if (pos < 0) {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, new StringBuffer("Invalid format string. Missing square bracket. - ").append(pos).toString());
                     }

                     prefixData = new byte[pos];
                     System.arraycopy(input_bytes, 0, prefixData, 0, pos);
                     cipher_input = new byte[length - pos - 1];
                     System.arraycopy(input_bytes, pos + 1, cipher_input, 0, length - pos - 1);
                  } else if ("G".equals(cc.padding)) {
                     // The clear prefix written by G padding is hex, so it takes 2 * cc.keyBits
                     // bytes before the '['. With keyBits 4 the value needs at least 9 bytes: 8
                     // hex digits and the bracket.
                     if (length <= cc.keyBits * 2) {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, new StringBuffer("Invalid length is String. - ").append(length).append(", ").append(cc.keyBits).toString());
                     }

                     int pos = CommonUtil.findBracket(input_bytes, cc.keyBits);
                     if (pos < 0 || input_bytes[pos] != '[') {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, "Invalid format string. Missing square bracket.");
                     }

                     // The hex prefix is not written back. The ciphertext after '[' covers the
                     // whole original value, so decrypting it alone restores the input.
                     cipher_input = new byte[length - pos - 1];
                     System.arraycopy(input_bytes, pos + 1, cipher_input, 0, length - pos - 1);
                  } else if ("E".equals(cc.padding)) {
                     if (length <= cc.keyBits || input_bytes[0] != '[') {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, "Invalid format string. Missing square bracket.");
                     }

                     // E padding keeps the last cc.keyBits characters in clear. Everything between
                     // the leading '[' at index 0 and pos is ciphertext, which is pos - 1 bytes.
                     int pos = CommonUtil.skipCharactersBackward(input_bytes, charSet, cc.keyBits);
                     suffixData = new byte[length - pos];
                     System.arraycopy(input_bytes, pos, suffixData, 0, length - pos);
                     cipher_input = new byte[pos - 1];
                     System.arraycopy(input_bytes, 1, cipher_input, 0, pos - 1);
                  } else if ("B".equals(cc.padding)) {
                     if (length > cc.keyBits && input_bytes[0] == '[') {
                        int start = 0;

                        // The only ways out of this loop are the break on a successful decrypt and
                        // the exceptions thrown by the checks inside the first try block.
                        while (true) {
                           int pos;
                           try {
                              // pos is the index of the last byte of the candidate record. Bytes
                              // 1..pos are decoded as ciphertext and bytes from pos + 1 on are
                              // kept as the clear suffix.
                              pos = CommonUtil.findRecordEnd(input_bytes, start, cc.blockSize, cc.keyBits, cc.cipherMode);
                              if (pos < 0) {
                                 throw new MDBException(ErrorCode.INVALID_FORMAT, new StringBuffer("Invalid format string. Missing square bracket. - ").append(pos).toString());
                              }

                              if (pos >= input_bytes.length) {
                                 throw new MDBException(ErrorCode.DECRYPT_FAILED, "Error decryption failure.");
                              }

                              suffixData = new byte[length - pos - 1];
                              System.arraycopy(input_bytes, pos + 1, suffixData, 0, length - pos - 1);
                              cipher_input = new byte[pos];
                              System.arraycopy(input_bytes, 1, cipher_input, 0, pos);
                              if ("BASE64".equals(cc.cipherMode)) {
                                 B64Value = Base64.decodeBase64(cipher_input);
                              } else if ("HEX".equals(cc.cipherMode)) {
                                 B64Value = HexCodec.decode(cipher_input);
                              } else {
                                 B64Value = cipher_input;
                              }
                           } catch (MDBException ex) {
                              throw ex;
                           } catch (Exception e) {
                              throw new MDBException(ErrorCode.DECRYPT_FAILED, StringUtil.null2void(e));
                           }

                           // Exceptions from doCipher are never reported here. Only the format and
                           // decoding checks above can end the search with an error.
                           try {
                              decrypted = cc.doCipher(2, B64Value);
                              break parse;
                           } catch (Exception e) {
                              // not a valid record yet, search for the next closing bracket
                              start = pos + 1;
                           }
                        }
                     }

                     // Reached only when the value is no longer than cc.keyBits bytes or does not
                     // start with '['. Such values come back unchanged, while the other paddings
                     // throw INVALID_FORMAT for the same cases.
                     return input_bytes;
                  } else {
                     if (!"R".equals(cc.padding)) {
                        throw new MDBException(ErrorCode.UNSUPPORTED_TYPE, "unsupported encryption type");
                     }

                     if (input_bytes[0] != '[') {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, "Invalid format string. Missing square bracket.");
                     }

                     cipher_input = new byte[length - 1];
                     System.arraycopy(input_bytes, 1, cipher_input, 0, length - 1);
                  }
               }

               if (prefixData != null) {
                  bss.write(prefixData);
               }

               // B padding has already decrypted inside the search loop. Running this block as
               // well would put plaintext through the cipher a second time.
               if (!"B".equals(cc.padding)) {
                  if ("BASE64".equals(cc.cipherMode)) {
                     if (!CommonUtil.isBase64Bytes(cipher_input)) {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, new StringBuffer("String does not match format 'base64': Invalid character found. - ").append(new String(cipher_input)).toString());
                     }

                     B64Value = Base64.decodeBase64(cipher_input);
                  } else if ("HEX".equals(cc.cipherMode)) {
                     if (!CommonUtil.isHexBytes(cipher_input)) {
                        throw new MDBException(ErrorCode.INVALID_FORMAT, "Invalid format string. not hexa string.");
                     }

                     B64Value = HexCodec.decode(cipher_input);
                  } else {
                     B64Value = cipher_input;
                  }

                  decrypted = cc.doCipher(2, B64Value);
               }

               // R padding put min(blockSize, 16) random characters in front of the plaintext
               // before encrypting, and that many bytes are dropped here. For example, a 16-byte
               // block drops 16, a 32-byte block still drops 16, and an 8-byte block drops 8.
               if ("R".equals(cc.padding)) {
                  int skip = 0;
                  if (cc.blockSize > 16) {
                     skip = 16;
                  } else {
                     skip = cc.blockSize;
                  }

                  if (decrypted != null) {
                     bss.write(decrypted, skip, decrypted.length - skip);
                  }
               } else if (decrypted != null) {
                  bss.write(decrypted);
               }

               if (suffixData != null) {
                  bss.write(suffixData);
               }

               return bss.toByteArray();
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } catch (InvalidKeyException e) {
               cc = null;
               (new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace())).printStackTrace();
               throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            } catch (InvalidAlgorithmParameterException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_PARAMETER, e.getMessage(), e.getStackTrace());
            } catch (UnsupportedEncodingException e) {
               throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            } catch (IllegalBlockSizeException e) {
               throw new MDBException(ErrorCode.ILLEGAL_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
            } catch (BadPaddingException e) {
               throw new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
            } catch (Exception e) {
               throw new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input_bytes;
      }
   }

   public static void decrypt(String policyAlias, Object obj, String property) throws MDBException {
      PropertyAccessor pd = new PropertyAccessor(obj.getClass(), property);
      if (pd.isReady()) {
         try {
            pd.writeProperty(obj, decrypt(policyAlias, (String)pd.readProperty(obj)));
         } catch (MDBException ex) {
            throw ex;
         } catch (IllegalAccessException e) {
            throw new MDBException(e);
         } catch (Throwable t) {
            throw new MDBException(t);
         }
      }

   }

   public static void decrypt(String policyAlias, Map map, Object key) throws MDBException {
      Object value = map.get(key);
      if (value instanceof String) {
         map.put(key, decrypt(policyAlias, (String)value));
      }

   }

   public static void decrypt(String policyAlias, List list) throws MDBException {
      if (MDBUtils.isExist(list)) {
         ListIterator it = list.listIterator();

         while(it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof String) {
               it.set(decrypt(policyAlias, (String)obj));
            }
         }
      }

   }

   public static void decrypt(String policyAlias, List list, String property) throws MDBException {
      if (MDBUtils.isExist(list)) {
         Iterator it = list.iterator();

         while(it.hasNext()) {
            Object bean = it.next();
            if (bean != null) {
               decrypt(policyAlias, bean, property);
            }
         }
      }

   }

   public static void decrypt(String policyAlias, List list, Class clazz, String property) throws MDBException {
      PropertyAccessor pd = new PropertyAccessor(clazz, property);
      if (MDBUtils.isExist(list)) {
         Iterator it = list.iterator();

         while(it.hasNext()) {
            Object element = it.next();
            if (element != null) {
               try {
                  pd.writeProperty(element, decrypt(policyAlias, (String)pd.readProperty(element)));
               } catch (MDBException ex) {
                  throw ex;
               } catch (IllegalAccessException e) {
                  throw new MDBException(e);
               } catch (Throwable t) {
                  throw new MDBException(t);
               }
            }
         }
      }

   }

   public static String decrypt(String policyAlias, String input, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      PolicyPacket logEntry = new PolicyPacket();
      logEntry.setPolicy(policyAlias);
      logEntry.setClientIp(clientIp);
      logEntry.setUser(user);
      logEntry.setApp(app);
      logEntry.setTable(table);
      logEntry.setField(field);
      logEntry.setQueryType(queryType);
      RequestPacket packet = new RequestPacket(logEntry);
      packet.setType('D');
      String callInfo = new StringBuffer("DEC: POLICY[").append(policyAlias).append("] IP[").append(clientIp).append("] USER[").append(user).append("] APP[").append(app).append("] TABLE[").append(table).append("] COLUMN[").append(field).append("] SQL[").append(queryType).append("] ").toString();

      try {
         String decrypted = decrypt(input, logEntry, packet);
         return decrypted;
      } catch (MDBException ex) {
         callInfo = new StringBuffer(String.valueOf(callInfo)).append("RESULT[FAIL](").append(StringUtil.null2void(ex)).append(")").toString();

         try {
            MDBLogger.getInstance().logError(callInfo);
         } catch (Throwable t) {
            System.err.println(callInfo);
         }

         packet.setCode(1L);
         packet.setErrorMessage(ex);
         if (returnOriginalOnError) {
            return input;
         }

         throw ex;
      } finally {
         if (packet.getFlag() == 'S') {
            callInfo = new StringBuffer(String.valueOf(callInfo)).append("RESULT[SUCC]").toString();

            try {
               MDBLogger.getInstance().logDebug(callInfo);
            } catch (Throwable t) {
               System.out.println(callInfo);
            }
         }

         try {
            UdpSender sender = new UdpSender();
            sender.sendPayload(packet, 52000);
         } catch (IOException ioe) {
            try {
               MDBLogger.getInstance().logException(StringUtil.null2void(ioe), ioe);
            } catch (Throwable t) {
               System.err.println(StringUtil.null2void(ioe));
            }
         }

      }
   }

   public static String decrypt(String input, CryptoLogEntry logEntry, EventRecord packet) throws MDBException {
      String retVal = "";
      if (input != "" && input != null && input.length() >= 1) {
         CipherContext cc = null;
         String decKey = null;
         if (!MDBUtils.isExist(logEntry.getPolicy())) {
            MDBException ex = new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
            ex.printStackTrace();
            throw ex;
         } else {
            decKey = logEntry.getPolicy().trim();

            try {
               cc = policyManager.getPolicy(decKey);
               if (cc == null) {
                  MDBException ex = new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(decKey).append(")").toString());
                  ex.printStackTrace();
                  throw ex;
               }
            } catch (MDBException ex) {
               ex.printStackTrace();
               throw ex;
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            try {
               policyManager.checkIpAC(decKey, logEntry.getClientIp());
               policyManager.checkUserAC(decKey, logEntry.getUser());
               policyManager.checkAppAC(decKey, logEntry.getApp());
            } catch (MDBException ex) {
               throw ex;
            }

            UserAccess acc = policyManager.getUserAC(decKey, logEntry.getUser());
            if ("E".equals(acc.decryptPermission)) {
               throw new MDBException(ErrorCode.DECRYPT_NOT_ALLOWED, "Does not allowed Decrypt Permission ");
            } else if ("C".equals(acc.decryptPermission)) {
               packet.setCode(0L);
               packet.setFlag('S');
               packet.setMessage("DECRYPT PERMISSION IS CIPHER");
               retVal = input;
               return retVal;
            } else if ("M".equals(acc.decryptPermission)) {
               packet.setCode(0L);
               packet.setFlag('S');
               packet.setMessage("DECRYPT PERMISSION IS MASK");
               // The mask length follows the stored ciphertext string. A 24-character ciphertext
               // gives 24 mask characters.
               return StringUtil.repeatCharacters(input.length(), acc.maskValue.charAt(0));
            } else {
               try {
                  // This goes through the two-argument decrypt, which sends its own statistics
                  // packet when statisticsAll is set.
                  retVal = decrypt(decKey, input);
                  packet.setCode(0L);
                  packet.setFlag('S');
                  packet.setMessage("SUCCESS");
                  return retVal;
               } catch (MDBException ex) {
                  throw ex;
               }
            }
         }
      } else {
         retVal = input;
         return retVal;
      }
   }

   /**
    * Unlike decryptBytes, format mismatches here return the input instead of throwing. A result
    * that is not all digits is also discarded in favour of the input.
    */
   public static String decryptNum(String policyAlias, String input) throws MDBException {
      String retVal = "";
      StringBuffer bss = new StringBuffer();
      String decrypted_string = null;
      byte[] cipher_input = null;
      byte[] suffixData = null;
      byte[] prefixData = null;
      byte[] B64Value = null;
      CipherContext cc = null;
      if (input != "" && input != null && input.length() >= 1) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();

            try {
               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               String cipher_string;
               int strPoint;
               if ("F".equals(cc.padding)) {
                  if (input.charAt(0) != '[') {
                     return input;
                  }

                  cipher_string = input.substring(1);
               } else if ("S".equals(cc.padding)) {
                  if (input.length() <= cc.keyBits) {
                     return input;
                  }

                  strPoint = cc.keyBits;
                  if (input.charAt(strPoint) != '[') {
                     return input;
                  }

                  prefixData = input.substring(0, strPoint).getBytes(charSet);
                  cipher_string = input.substring(strPoint + 1);
               } else if ("L".equals(cc.padding)) {
                  // encoded_len is the encoded length of one ciphertext. The '[' must sit just before
                  // the last encoded_len characters.
                  int encoded_len = CommonUtil.computeEncodedLength(cc.blockSize, cc.keyBits, cc.cipherMode);
                  strPoint = input.length();
                  if (strPoint <= encoded_len) {
                     return input;
                  }

                  if (input.charAt(strPoint - 1 - encoded_len) != '[') {
                     return input;
                  }

                  prefixData = input.substring(0, strPoint - encoded_len - 1).getBytes(charSet);
                  cipher_string = input.substring(strPoint - encoded_len);
               } else if ("G".equals(cc.padding)) {
                  strPoint = input.length();
                  if (strPoint <= cc.keyBits * 2 || input.charAt(cc.keyBits * 2) != '[') {
                     return input;
                  }

                  cipher_string = input.substring(cc.keyBits * 2 + 1);
               } else if ("E".equals(cc.padding)) {
                  strPoint = input.length();
                  if (strPoint <= cc.keyBits) {
                     return input;
                  }

                  if (input.charAt(0) != '[') {
                     return input;
                  }

                  suffixData = input.substring(strPoint - cc.keyBits).getBytes(charSet);
                  // The ciphertext lies between the leading '[' and the last cc.keyBits
                  // characters, which form the clear suffix.
                  cipher_string = input.substring(1, strPoint - cc.keyBits);
               } else if ("B".equals(cc.padding)) {
                  int encoded_len = CommonUtil.computeEncodedLength(cc.blockSize, cc.keyBits, cc.cipherMode);
                  if (input.length() <= encoded_len) {
                     return input;
                  }

                  if (input.charAt(0) != '[') {
                     return input;
                  }

                  // B padding keeps everything after the fixed-length encoded ciphertext as the
                  // clear suffix.
                  suffixData = input.substring(encoded_len + 1).getBytes(charSet);
                  cipher_string = input.substring(1, encoded_len + 1);
               } else {
                  if (!"R".equals(cc.padding)) {
                     throw new MDBException(ErrorCode.UNSUPPORTED_TYPE, "unsupported encryption type");
                  }

                  if (input.charAt(0) != '[') {
                     return input;
                  }

                  cipher_string = input.substring(1);
               }

               cipher_input = cipher_string != null ? cipher_string.getBytes(charSet) : null;
               if ("BASE64".equals(cc.cipherMode)) {
                  if (!CommonUtil.isBase64Bytes(cipher_input)) {
                     return input;
                  }

                  B64Value = Base64.decodeBase64(cipher_input);
               } else if ("HEX".equals(cc.cipherMode)) {
                  if (!CommonUtil.isHexBytes(cipher_input)) {
                     return input;
                  }

                  B64Value = HexCodec.decode(cipher_input);
               } else {
                  B64Value = cipher_input;
               }

               if (prefixData != null) {
                  bss.append(new String(prefixData, charSet));
               }

               byte[] decrypted = cc.doCipher(2, B64Value);
               decrypted_string = new String(decrypted, charSet);
               if ("R".equals(cc.padding)) {
                  strPoint = 0;
                  if (cc.blockSize > 16) {
                     strPoint = 16;
                  } else {
                     strPoint = cc.blockSize;
                  }

                  bss.append(decrypted_string.substring(strPoint));
               } else {
                  bss.append(decrypted_string);
               }

               if (suffixData != null) {
                  bss.append(new String(suffixData, charSet));
               }
            } catch (InvalidKeyException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            } catch (InvalidAlgorithmParameterException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_PARAMETER, e.getMessage(), e.getStackTrace());
            } catch (UnsupportedEncodingException e) {
               throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            } catch (IllegalBlockSizeException e) {
               throw new MDBException(ErrorCode.ILLEGAL_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
            } catch (BadPaddingException e) {
               throw new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            retVal = bss.toString();
            // Only an all-digit result is accepted. Anything else is treated as not
            // RINS-encrypted, and the input is returned.
            if (CommonUtil.isDigits(retVal)) {
               return retVal;
            } else {
               return input;
            }
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   /**
    * Hashes the charSet bytes under policyAlias and returns Base64. A null hash result gives an
    * empty string.
    */
   public static String hash(String policyAlias, String input) throws MDBException {
      String retVal = "";
      StringBuffer bss = new StringBuffer();
      if (input != "" && input != null && input.length() >= 1) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();

            try {
               byte[] input_bytes = input.getBytes(charSet);
               byte[] hashed_bytes = HashGenerator.genHash(policyAlias, input_bytes);
               if (hashed_bytes != null) {
                  bss.append(new String(Base64.encodeBase64(hashed_bytes)));
               }
            } catch (NoSuchAlgorithmException e) {
               throw new MDBException(ErrorCode.NO_SUCH_ALGORITHM, e.getMessage(), e.getStackTrace());
            } catch (UnsupportedEncodingException e) {
               throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            }

            retVal = bss.toString();
            return retVal;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Hash algorithm is null.");
         }
      } else {
         retVal = input;
         return retVal;
      }
   }

   public static byte[] hash(byte[] msg, String algorithm) throws MDBException {
      try {
         return (new HsmApiCipher()).digest(msg, algorithm);
      } catch (Throwable t) {
         throw new MDBException(t);
      }
   }

   /**
    * Null or empty input comes back as given, whatever allowNullValues says.
    */
   public static byte[] encryptBin(String policyAlias, byte[] input) throws MDBException {
      byte[] retVal = null;
      CipherContext cc = null;
      if (input != null && input.length != 0) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();

            byte[] result;
            try {
               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               cc.assertNotExpired();
               retVal = cc.doCipher(1, input);
               result = retVal;
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } catch (InvalidKeyException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            } catch (InvalidAlgorithmParameterException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_PARAMETER, e.getMessage(), e.getStackTrace());
            } catch (IllegalBlockSizeException e) {
               throw new MDBException(ErrorCode.ILLEGAL_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
            } catch (BadPaddingException e) {
               throw new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            return result;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   public static byte[] encryptBin(String policyAlias, byte[] input, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      byte[] retVal = null;
      CipherContext cc = null;
      // Access rules and encrypt permission are checked before a policy context is taken, so a
      // refused caller never holds one.
      if (!allowNullValues && (input == null || input.length == 0)) {
         return input;
      } else if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
         policyAlias = policyAlias.trim();

         byte[] result;
         try {
            policyManager.checkIpAC(policyAlias, clientIp);
            policyManager.checkUserAC(policyAlias, user);
            policyManager.checkAppAC(policyAlias, app);
            UserAccess acc = policyManager.getUserAC(policyAlias, user);
            if ("F".equals(acc.encryptPermission)) {
               throw new MDBException(ErrorCode.ENCRYPT_NOT_ALLOWED, "Does not allowed Encrypt Permission ");
            }

            cc = policyManager.getPolicy(policyAlias);
            if (cc == null) {
               throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
            }

            cc.assertNotExpired();
            retVal = cc.doCipher(1, input);
            result = retVal;
         } catch (MDBException ex) {
            int lastError = ex.getLastError();
            if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
               cc = null;
            }

            throw ex;
         } catch (InvalidKeyException e) {
            cc = null;
            throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
         } catch (InvalidAlgorithmParameterException e) {
            cc = null;
            throw new MDBException(ErrorCode.INVALID_PARAMETER, e.getMessage(), e.getStackTrace());
         } catch (IllegalBlockSizeException e) {
            throw new MDBException(ErrorCode.ILLEGAL_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
         } catch (BadPaddingException e) {
            throw new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
         } finally {
            if (cc != null) {
               policyManager.freePolicy(cc);
            }

         }

         return result;
      } else {
         throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
      }
   }

   public static byte[] decryptBin(String policyAlias, byte[] input) throws MDBException {
      byte[] retVal = null;
      CipherContext cc = null;
      if (input != null && input.length != 0) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();

            byte[] result;
            try {
               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               retVal = cc.doCipher(2, input);
               result = retVal;
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } catch (InvalidKeyException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            } catch (InvalidAlgorithmParameterException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_PARAMETER, e.getMessage(), e.getStackTrace());
            } catch (IllegalBlockSizeException e) {
               throw new MDBException(ErrorCode.ILLEGAL_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
            } catch (BadPaddingException e) {
               throw new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            return result;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         // Empty or null input comes back as given when allowNullValues is false, and as null when
         // it is true.
         return !allowNullValues ? input : null;
      }
   }

   public static byte[] decryptBin(String policyAlias, byte[] input, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      byte[] retVal = null;
      CipherContext cc = null;
      if (input != null && input.length != 0) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();

            byte[] result;
            try {
               policyManager.checkIpAC(policyAlias, clientIp);
               policyManager.checkUserAC(policyAlias, user);
               policyManager.checkAppAC(policyAlias, app);
               UserAccess acc = policyManager.getUserAC(policyAlias, user);
               if ("E".equals(acc.decryptPermission)) {
                  throw new MDBException(ErrorCode.DECRYPT_NOT_ALLOWED, "Does not allowed Decrypt Permission ");
               }

               // "C" returns the ciphertext and "M" a mask before any context is fetched, so
               // neither path touches the key.
               if ("C".equals(acc.decryptPermission)) {
                  return input;
               }

               if ("M".equals(acc.decryptPermission)) {
                  return StringUtil.repeatCharacters(input.length, acc.maskValue.charAt(0)).getBytes();
               }

               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               retVal = cc.doCipher(2, input);
               result = retVal;
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } catch (InvalidKeyException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_KEY, e.getMessage(), e.getStackTrace());
            } catch (InvalidAlgorithmParameterException e) {
               cc = null;
               throw new MDBException(ErrorCode.INVALID_PARAMETER, e.getMessage(), e.getStackTrace());
            } catch (IllegalBlockSizeException e) {
               throw new MDBException(ErrorCode.ILLEGAL_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
            } catch (BadPaddingException e) {
               throw new MDBException(ErrorCode.BAD_PADDING, e.getMessage(), e.getStackTrace());
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            return result;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   public static String hashBin(String policyAlias, byte[] input) throws MDBException {
      String retVal = "";
      StringBuffer bss = new StringBuffer();
      if (input != null && input.length != 0) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();

            try {
               byte[] hashed_bytes = HashGenerator.genHash(policyAlias, input);
               if (hashed_bytes != null) {
                  bss.append(new String(Base64.encodeBase64(hashed_bytes)));
               }
            } catch (NoSuchAlgorithmException e) {
               throw new MDBException(ErrorCode.NO_SUCH_ALGORITHM, e.getMessage(), e.getStackTrace());
            }

            retVal = bss.toString();
            return retVal;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Hash algorithm alias is null.");
         }
      } else {
         return "";
      }
   }

   /**
    * Returns the hex of the bytes of the first cc.keyBits characters. Input shorter than
    * cc.keyBits characters throws INSUFFICIENT_DATA.
    */
   public static String dataGrp(String policyAlias, String input) throws MDBException {
      String retVal = "";
      StringBuffer bss = new StringBuffer();
      CipherContext cc = null;
      byte[] input_bytes = null;
      if (input != "" && input != null && input.length() >= 1) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();

            try {
               input_bytes = input.getBytes(charSet);
            } catch (UnsupportedEncodingException e) {
               return input;
            }

            try {
               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               if (input.length() < cc.keyBits) {
                  throw new MDBException(ErrorCode.INSUFFICIENT_DATA, "The input data is not enough.");
               }

               // A value of exactly cc.keyBits characters is its own group.
               int pos = input.length() == cc.keyBits ? input_bytes.length : CommonUtil.skipCharacters(input_bytes, charSet, cc.keyBits);
               bss.append(HexCodec.toHexString(input_bytes, 0, pos));
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            retVal = bss.toString();
            return retVal;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   public static String dataGrp(String policyAlias, String input, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      String retVal = "";
      StringBuffer bss = new StringBuffer();
      CipherContext cc = null;
      byte[] input_bytes = null;
      if (input != "" && input != null && input.length() >= 1) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            policyAlias = policyAlias.trim();

            try {
               input_bytes = input.getBytes(charSet);
            } catch (UnsupportedEncodingException e) {
               return input;
            }

            try {
               policyManager.checkIpAC(policyAlias, clientIp);
               policyManager.checkUserAC(policyAlias, user);
               policyManager.checkAppAC(policyAlias, app);
               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               if (input.length() < cc.keyBits) {
                  throw new MDBException(ErrorCode.INSUFFICIENT_DATA, "The input data is not enough.");
               }

               // A value of exactly cc.keyBits characters is its own group.
               int pos = input.length() == cc.keyBits ? input_bytes.length : CommonUtil.skipCharacters(input_bytes, charSet, cc.keyBits);
               bss.append(HexCodec.toHexString(input_bytes, 0, pos));
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            retVal = bss.toString();
            return retVal;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   public static byte[] numberEnc(String policyAlias, byte[] input) throws MDBException {
      CipherContext cc = null;
      if (input != null && input.length != 0) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            // The output has exactly the input's length.
            byte[] output = new byte[input.length];
            policyAlias = policyAlias.trim();

            try {
               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               cc.assertNotExpired();
               // The cipher is chosen by the input's length in bits, so 4 bytes of input ask for a
               // 32-bit cipher.
               cc.getCipher(input.length * 8).encrypt(input, output);
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            return output;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   public static byte[] numberEnc(String policyAlias, byte[] input, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      CipherContext cc = null;
      if (input != null && input.length != 0) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            byte[] output = new byte[input.length];
            policyAlias = policyAlias.trim();

            try {
               policyManager.checkIpAC(policyAlias, clientIp);
               policyManager.checkUserAC(policyAlias, user);
               policyManager.checkAppAC(policyAlias, app);
               UserAccess acc = policyManager.getUserAC(policyAlias, user);
               if ("F".equals(acc.encryptPermission)) {
                  throw new MDBException(ErrorCode.ENCRYPT_NOT_ALLOWED, "Does not allowed Encrypt Permission ");
               }

               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               cc.assertNotExpired();
               cc.getCipher(input.length * 8).encrypt(input, output);

               return output;
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   public static byte[] numberDec(String policyAlias, byte[] input) throws MDBException {
      CipherContext cc = null;
      if (input != null && input.length != 0) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            byte[] output = new byte[input.length];
            policyAlias = policyAlias.trim();

            try {
               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               cc.getCipher(input.length * 8).decrypt(input, output);
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }

            return output;
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   public static byte[] numberDec(String policyAlias, byte[] input, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      CipherContext cc = null;
      if (input != null && input.length != 0) {
         if (policyAlias != "" && policyAlias != null && policyAlias.length() >= 1) {
            byte[] output = new byte[input.length];
            policyAlias = policyAlias.trim();

            try {
               policyManager.checkIpAC(policyAlias, clientIp);
               policyManager.checkUserAC(policyAlias, user);
               policyManager.checkAppAC(policyAlias, app);
               UserAccess acc = policyManager.getUserAC(policyAlias, user);
               if ("E".equals(acc.decryptPermission)) {
                  throw new MDBException(ErrorCode.DECRYPT_NOT_ALLOWED, "Does not allowed Decrypt Permission ");
               }

               // "C" and "M" return before the policy context is fetched, so the finally block has
               // nothing to free for them.
               if ("C".equals(acc.decryptPermission)) {
                  return input;
               }

               if ("M".equals(acc.decryptPermission)) {
                  return StringUtil.repeatCharacters(input.length, acc.maskValue.charAt(0)).getBytes();
               }

               cc = policyManager.getPolicy(policyAlias);
               if (cc == null) {
                  throw new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());
               }

               cc.getCipher(input.length * 8).decrypt(input, output);

               return output;
            } catch (MDBException ex) {
               int lastError = ex.getLastError();
               if (lastError == ErrorCode.POLICY_ERROR || lastError == ErrorCode.KEY_ERROR || lastError == ErrorCode.INVALID_PARAMETER || lastError == ErrorCode.ILLEGAL_BLOCK_SIZE) {
                  cc = null;
               }

               throw ex;
            } finally {
               if (cc != null) {
                  policyManager.freePolicy(cc);
               }

            }
         } else {
            throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
         }
      } else {
         return input;
      }
   }

   /**
    * Dispatches by runtime type. Only String, Timestamp, BigDecimal, Float, Double and byte[] are
    * accepted.
    */
   public static Object encryptObject(String policyAlias, Object obj) throws MDBException {
      if (obj == null) {
         throw new NullPointerException();
      } else if (obj instanceof String) {
         return encrypt(policyAlias, (String)obj);
      } else if (obj instanceof Timestamp) {
         return MagicDBAPIEx.Api_DateEnc(policyAlias, (Timestamp)obj);
      } else if (obj instanceof BigDecimal) {
         // A positive scale goes through the double path and any other scale through the long
         // path. For example, 12.50 (scale 2) becomes a Double and 125 (scale 0) a Long. longValue
         // keeps only the low 64 bits of larger values.
         return ((BigDecimal)obj).scale() > 0 ? (Object) new Double(MagicDBAPIEx.Api_DoubleEnc(policyAlias, ((BigDecimal)obj).doubleValue())) : new Long(MagicDBAPIEx.Api_LongEnc(policyAlias, ((BigDecimal)obj).longValue()));
      } else if (obj instanceof Float) {
         return new Float(MagicDBAPIEx.Api_FloatEnc(policyAlias, ((Float)obj).floatValue()));
      } else if (obj instanceof Double) {
         return new Double(MagicDBAPIEx.Api_DoubleEnc(policyAlias, ((Double)obj).doubleValue()));
      } else if (obj instanceof byte[]) {
         return encryptBin(policyAlias, (byte[])obj);
      } else {
         throw new IllegalArgumentException(new StringBuffer("Not supported object - ").append(obj.getClass().getName()).toString());
      }
   }

   public static Object encryptObject(String policyAlias, Object obj, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      if (obj instanceof String) {
         return encrypt(policyAlias, (String)obj, clientIp, user, app, table, field, queryType);
      } else if (obj instanceof Timestamp) {
         return MagicDBAPIEx.Api_DateEnc(policyAlias, (Timestamp)obj);
      } else if (obj instanceof BigDecimal) {
         return ((BigDecimal)obj).scale() > 0 ? (Object) new Double(MagicDBAPIEx.Api_DoubleEnc(policyAlias, ((BigDecimal)obj).doubleValue(), clientIp, user, app, table, field, queryType)) : new Long(MagicDBAPIEx.Api_LongEnc(policyAlias, ((BigDecimal)obj).longValue(), clientIp, user, app, table, field, queryType));
      } else if (obj instanceof Float) {
         return new Float(MagicDBAPIEx.Api_FloatEnc(policyAlias, ((Float)obj).floatValue(), clientIp, user, app, table, field, queryType));
      } else if (obj instanceof Double) {
         return new Double(MagicDBAPIEx.Api_DoubleEnc(policyAlias, ((Double)obj).doubleValue(), clientIp, user, app, table, field, queryType));
      } else if (obj instanceof byte[]) {
         return encryptBin(policyAlias, (byte[])obj, clientIp, user, app, table, field, queryType);
      } else if (obj == null) {
         throw new NullPointerException();
      } else {
         throw new IllegalArgumentException(new StringBuffer("Not supported object - ").append(obj.getClass().getName()).toString());
      }
   }

   /**
    * Stream decryption checks neither access rules nor expiry.
    */
   public static void decrypt(String policyAlias, InputStream inputStream, OutputStream outputStream) throws MDBException {
      CipherContext cc = policyManager.getPolicy(policyAlias);
      if (cc == null) {
         MDBException ex = new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());

         try {
            MDBLogger.getInstance().logError(new StringBuffer("RESULT[FAIL](").append(ex.getMessage()).append(")").toString());
         } catch (Throwable t) {
            System.err.println(new StringBuffer("RESULT[FAIL](").append(ex.getMessage()).append(")").toString());
         }

         throw ex;
      } else {
         cc.doCipherStream(2, inputStream, outputStream);
      }
   }

   public static Object decryptObject(String policyAlias, Object obj) throws MDBException {
      if (obj == null) {
         throw new NullPointerException();
      } else if (obj instanceof String) {
         return decrypt(policyAlias, (String)obj);
      } else if (obj instanceof Timestamp) {
         return MagicDBAPIEx.Api_DateDec(policyAlias, (Timestamp)obj);
      } else if (obj instanceof BigDecimal) {
         return ((BigDecimal)obj).scale() > 0 ? (Object) new Double(MagicDBAPIEx.Api_DoubleDec(policyAlias, ((BigDecimal)obj).doubleValue())) : new Long(MagicDBAPIEx.Api_LongDec(policyAlias, ((BigDecimal)obj).longValue()));
      } else if (obj instanceof Float) {
         return new Float(MagicDBAPIEx.Api_FloatDec(policyAlias, ((Float)obj).floatValue()));
      } else if (obj instanceof Double) {
         return new Double(MagicDBAPIEx.Api_DoubleDec(policyAlias, ((Double)obj).doubleValue()));
      } else if (obj instanceof byte[]) {
         return decryptBin(policyAlias, (byte[])obj);
      } else {
         throw new IllegalArgumentException(new StringBuffer("Not supported object - ").append(obj.getClass().getName()).toString());
      }
   }

   public static Object decryptObject(String policyAlias, Object obj, String clientIp, String user, String app, String table, String field, String queryType) throws MDBException {
      if (obj == null) {
         throw new NullPointerException();
      } else if (obj instanceof String) {
         return decrypt(policyAlias, (String)obj, clientIp, user, app, table, field, queryType);
      } else if (obj instanceof Timestamp) {
         return MagicDBAPIEx.Api_DateDec(policyAlias, (Timestamp)obj);
      } else if (obj instanceof BigDecimal) {
         return ((BigDecimal)obj).scale() > 0 ? (Object) new Double(MagicDBAPIEx.Api_DoubleDec(policyAlias, ((BigDecimal)obj).doubleValue(), clientIp, user, app, table, field, queryType)) : new Long(MagicDBAPIEx.Api_LongDec(policyAlias, ((BigDecimal)obj).longValue(), clientIp, user, app, table, field, queryType));
      } else if (obj instanceof Float) {
         return new Float(MagicDBAPIEx.Api_FloatDec(policyAlias, ((Float)obj).floatValue(), clientIp, user, app, table, field, queryType));
      } else if (obj instanceof Double) {
         return new Double(MagicDBAPIEx.Api_DoubleDec(policyAlias, ((Double)obj).doubleValue(), clientIp, user, app, table, field, queryType));
      } else if (obj instanceof byte[]) {
         return decryptBin(policyAlias, (byte[])obj, clientIp, user, app, table, field, queryType);
      } else {
         throw new IllegalArgumentException(new StringBuffer("Not supported object - ").append(obj.getClass().getName()).toString());
      }
   }

   public static String genKey(String algorithm, int keySize) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
      return genKey(algorithm, keySize, false);
   }

   public static String genKey(String policyName, String algorithm, int keySize) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
      return genKey(policyName, algorithm, keySize, false);
   }

   public static String genKey(String algorithm, int keySize, boolean overwrite) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
      return genKey("SOLLEDEX_POLICY", algorithm, keySize, overwrite);
   }

   /**
    * The file is always SOLLEDEX_POLICY.dat under the base directory, and policyName is written
    * into it. An existing file is deleted only when overwrite is true; otherwise the call throws.
    */
   public static String genKey(String policyName, String algorithm, int keySize, boolean overwrite) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, IOException {
      String baseDirPath = policyManager.getBaseDirPath();
      File file = new File(baseDirPath, new StringBuffer(String.valueOf("SOLLEDEX_POLICY")).append(".dat").toString());
      if (file.exists()) {
         if (overwrite) {
            file.delete();
         } else {
            throw new MDBException(new StringBuffer("The existing file exists. - ").append(file.getCanonicalPath()).toString());
         }
      }

      PolicyFile.createPolicyFile(file, policyName, "SOLLEDEX_KEY", algorithm, keySize);
      return new StringBuffer("Key file has been created. - ").append(file.getCanonicalPath()).toString();
   }

   public static byte[] hmac(String key, byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException {
      return hmac(key, data, 0, data != null ? data.length : 0);
   }

   public static byte[] hmac(String key, String algorithm, byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException {
      return hmac(key, algorithm, data, 0, data != null ? data.length : 0);
   }

   /**
    * Defaults the algorithm to HmacSHA256.
    */
   public static byte[] hmac(String key, byte[] data, int offset, int length) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException {
      return hmac(key, "HmacSHA256", data, offset, length);
   }

   public static byte[] hmac(String policyAlias, String algorithm, byte[] data, int offset, int length) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException {
      CipherContext cc = policyManager.getPolicy(policyAlias);
      if (cc == null) {
         MDBException ex = new MDBException(ErrorCode.KEY_NOT_FOUND, new StringBuffer("Key information is null (").append(policyAlias).append(")").toString());

         try {
            MDBLogger.getInstance().logError(new StringBuffer("RESULT[FAIL](").append(ex.getMessage()).append(")").toString());
         } catch (Throwable t) {
            System.err.println(new StringBuffer("RESULT[FAIL](").append(ex.getMessage()).append(")").toString());
         }

         throw ex;
      } else {
         KeyIvPair keyIvPair = cc.getKeyMaterial();
         if (keyIvPair != null) {
            byte[] hmacKey;
            // A negative block size counts as 0.
            int blockSize = Math.max(cc.blockSize, 0);
            int dataLength = data != null ? data.length : 0;
            // The fourth argument is 1024 + blockSize + data length. With blockSize 16 and 100
            // bytes of data that is 1140, so the derived key depends on the message length.
            hmacKey = PbkdfHelper.pbkdf2(algorithm, HashGenerator.genHash(keyIvPair.getIv()), HashGenerator.genHash(keyIvPair.getKey()), 1024 + blockSize + dataLength, blockSize);

            byte[] mac;
            try {
               mac = HmacUtil.hmac(HmacUtil.hmacAlgorithm(algorithm), hmacKey, data, offset, length);
            } finally {
               ByteArrayUtil.fill(hmacKey, (byte)0);
            }

            return mac;
         } else {
            // A policy without key material raises InvalidKeyException instead of MDBException.
            throw new InvalidKeyException(new StringBuffer("Key is empty. - ").append(policyAlias).toString());
         }
      }
   }

   public static int clearPolicies() {
      policyManager.releasePolicy();
      return 0;
   }

   public static int clearPolicy(String policyName) throws MDBException {
      if (policyName != "" && policyName != null && policyName.length() >= 1) {
         policyManager.releasePolicy(policyName);
         return 0;
      } else {
         throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
      }
   }

   public static String getVersionWithBaseDir() {
      // Format is version[baseDir], followed by [error] when static initialization or
      // installProvider recorded a failure.
      return new StringBuffer(String.valueOf(ProductInfo.getVersion())).append("[").append(policyManager.getBaseDirPath()).append("]").append(initError == null ? "" : new StringBuffer("[").append(initError).append("]").toString()).toString();
   }

   public static String getVersion() {
      return ProductInfo.shortDescription();
   }

   public static int clearPolicy(String policyName, String clientIp, String user, String app) throws MDBException {
      if (policyName != "" && policyName != null && policyName.length() >= 1) {
         policyManager.checkIpAC(policyName, clientIp);
         policyManager.checkUserAC(policyName, user);
         policyManager.checkAppAC(policyName, app);
         policyManager.releasePolicy(policyName);
         return 0;
      } else {
         throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Policy alias is null.");
      }
   }

   public static void setWorkingDir(String path) throws MDBException {
      if (path != "" && path != null) {
         policyManager.setBaseDirPath(path);
      } else {
         throw new MDBException(ErrorCode.INVALID_ARGUMENT, "Directory Pull Path is null.");
      }
   }

   public static String displayProduct() throws MDBException {
      try {
         return ProductInfo.describe();
      } catch (Exception e) {
         throw new MDBException(ErrorCode.PRODUCT_INFO_ERROR, e.getMessage(), e.getStackTrace());
      }
   }

   public static void setCharset(String charCodeName) throws UnsupportedCharsetException {
      // forName throws for an unknown or illegal name before charSet is assigned, so a bad name
      // leaves the old charset in place.
      Charset.forName(charCodeName);
      charSet = charCodeName;
   }

   public static void main(String[] args) throws Exception {
      try {
         System.out.println(displayProduct());
      } catch (Exception e) {
         System.err.println(new StringBuffer("Error: ").append(StringUtil.null2void(e)).toString());
         System.out.println(getVersion());
      }

   }

   public static String defaultProvider() {
      return "JCAOS";
   }

   /**
    * Returns false and records the error text in initError instead of throwing.
    */
   public static boolean installProvider() {
      try {
         return ProviderLoader.installProviders();
      } catch (Throwable t) {
         initError = StringUtil.writeTempFile(t);
         return false;
      }
   }

   static {
      // Defaults are set first, so any step below that fails leaves these values in force.
      charSet = "utf-8";
      rightTrimEnabled = true;
      peculiarMode = "";
      returnOriginalOnError = false;
      allowNullValues = false;
      statisticsAll = false;
      squareBracketCheckMode = 1;
      localHostAddress = "*";
      initError = null;

      // Provider installation, logger setup and policy settings each have their own try block. A
      // failure in one does not skip the others, but only the last failure stays in initError.
      try {
         ProviderLoader.installProviders();
      } catch (Throwable t) {
         initError = StringUtil.writeTempFile(t);
      }

      try {
         MDBLogger.configure(policyManager.getLogProperties());
      } catch (Throwable t) {
         initError = StringUtil.writeTempFile(t);
      }

      try {
         returnOriginalOnError = policyManager.getRetOrig();
         peculiarMode = policyManager.getPeculiarMode();
         allowNullValues = policyManager.getAllowNullValues();
         statisticsAll = policyManager.getStatisticsAll();
         localHostAddress = policyManager.getLocalHostAddress();
         // The encoding read from policyManager is not validated the way setCharset validates its
         // argument.
         charSet = policyManager.getEncoding();
         squareBracketCheckMode = policyManager.getCheckSquareBracket();
      } catch (Throwable t) {
         initError = StringUtil.writeTempFile(t);
      }

   }
}
