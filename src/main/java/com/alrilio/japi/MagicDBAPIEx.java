/*
 * Adapts MagicDBAPI's encryption, decryption and hashing to Oracle LOBs and to Java number and
 * date values, using only static methods with no shared state. Encrypting into a LOB creates a
 * session-duration temporary BLOB or CLOB on the caller's connection, writes the ciphertext into
 * it and returns it. Decrypting or hashing first reads the whole LOB into memory. Numbers are
 * serialized big-endian with DataOutputStream, transformed as bytes, and read back as the same
 * type. Date values go through Api_LongEnc or Api_LongDec in whole seconds. The LOB encrypt and
 * decrypt operations and the int, long, float and double operations each have a second form that
 * forwards six extra string settings unchanged.
 */
package com.alrilio.japi;

import com.alrilio.japi.cipher.ErrorCode;
import com.alrilio.japi.exception.MDBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * <p>
 * Description:
 * 抽象API类 <br>
 * 此类是JAVA 扩展接口类，<br>
 * 有涉及到数据库类型的定义，目前是Oracle。 <br>
 * <p>
 * 
 */

public class MagicDBAPIEx
{
    /**
     * 传入清文字节数组,返回加密后传入数据库的oracle.sql.BLOB类型密文字节数组
     * @param pubkey String 公钥
     * @param content byte[] 数据字节数组
     * @param conn Connection 数据库连接实例
     * @throws MDBException
     * @return BLOB 密文数据的BLOB类型
     */
    public static BLOB Api_bytesEncToBlob(String pubkey, byte[] content, Connection conn) throws MDBException
    {
        // A null payload returns null before the connection is checked, so a null content with a
        // null connection does not throw.
        if (content == null)
        {
            return null;
        }
        // Any non-null payload needs a connection, because the temporary LOB is created on it; a
        // null connection becomes ERR_NULL_POINTER.
        if (conn == null)
        {
            throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Connection is null");
        }
        // blob stays null until createTemporary succeeds, and the catch blocks test this to decide
        // whether there is a temporary LOB to release.
        BLOB blob = null;
        OutputStream out = null;
        try
        {
            // blob initialization
            blob = BLOB.createTemporary(conn, true, oracle.sql.BLOB.DURATION_SESSION);
            blob.open(BLOB.MODE_READWRITE);
            out = blob.getBinaryOutputStream();
            // The whole ciphertext from encryptBin is written in one call, so the LOB ends up as
            // long as the ciphertext, not the plaintext.
            out.write(MagicDBAPI.encryptBin(pubkey, content));
            out.flush();
            // Flushing and closing the stream before closing the LOB ensures every written byte is
            // in the LOB when its open/close pair ends.
            out.close();
            // On success the temporary LOB is not freed here: it lives for the session and is
            // handed to the caller, who owns its release.
            blob.close();
        }
        catch (SQLException e)
        {
            // On failure the temporary LOB is freed so the session does not keep it; an error
            // while freeing is swallowed so the original failure is what gets reported.
            if (blob != null)
            {
                try
                {
                    blob.freeTemporary();
                    blob = null;
                }
                catch (SQLException e1)
                {}
            }
            // Database errors map to ERR_UNSUPPORTED and I/O errors below map to ERR_GENERAL; each
            // carries the cause's message and stack trace.
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        catch (IOException e)
        {
            if (blob != null)
            {
                try
                {
                    blob.freeTemporary();
                    blob = null;
                }
                catch (SQLException e1)
                {}
            }
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
        return blob;
    }

    /**
     * 传入清文字节数组,返回加密后传入数据库的oracle.sql.BLOB类型密文字节数组
     * 其余参数原样传给 MagicDBAPI.encryptBin
     * @param pubkey String 公钥
     * @param content byte[] 数据字节数组
     * @param conn Connection 数据库连接实例
     * @throws MDBException
     * @return BLOB 密文数据的BLOB类型
     */
    public static BLOB Api_bytesEncToBlob(String pubkey, byte[] content, Connection conn, String isFrontEncSize,
            String fillNum, String lowend, String highend,String EncSizes,String MinEncSizes) throws MDBException
    {
        // Same steps, ownership and error mapping as the three-argument form; only the encryptBin
        // call differs.
        if (content == null)
        {
            return null;
        }
        if (conn == null)
        {
            throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Connection is null");
        }
        BLOB blob = null;
        OutputStream out = null;
        try
        {
            // blob initialization
            blob = BLOB.createTemporary(conn, true, oracle.sql.BLOB.DURATION_SESSION);
            blob.open(BLOB.MODE_READWRITE);
            out = blob.getBinaryOutputStream();
            // The six settings reach encryptBin in the order received, with no checking in this
            // method.
            out.write(MagicDBAPI.encryptBin(pubkey, content, isFrontEncSize, fillNum, lowend, highend, EncSizes, MinEncSizes));
            out.flush();
            out.close();
            blob.close();
        }
        catch (SQLException e)
        {
            if (blob != null)
            {
                try
                {
                    blob.freeTemporary();
                    blob = null;
                }
                catch (SQLException e1)
                {}
            }
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        catch (IOException e)
        {
            if (blob != null)
            {
                try
                {
                    blob.freeTemporary();
                    blob = null;
                }
                catch (SQLException e1)
                {}
            }
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
        return blob;
    }

    /**
     * 传入oracle.sql.BLOB类型的字节数组,返回清文的字节数组
     * 
     * @param pubkey String 公钥
     * @param blob BLOB BLOB类型数据字节数组
     * @throws MDBException
     * @return byte[] 清文的字节数组
     */
    public static byte[] Api_blobDecToBytes(String pubkey, BLOB blob) throws MDBException
    {
        // A null LOB maps to null, mirroring the null-in, null-out rule of the encrypt side.
        if (blob == null)
        {
            return null;
        }
        byte[] content = null;
        try
        {
            // LOB positions start at 1, so getBytes(1, length) reads the entire LOB into memory in
            // one call; the long length is narrowed to int, so this path covers LOBs of up to
            // Integer.MAX_VALUE bytes.
            content = MagicDBAPI.decryptBin(pubkey, blob.getBytes(1, (int) blob.length()));
        }
        catch (SQLException e)
        {
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        return content;
    }

    /**
     * 传入oracle.sql.BLOB类型的字节数组,返回清文的字节数组
     * 其余参数原样传给 MagicDBAPI.decryptBin
     * @param pubkey String 公钥
     * @param blob BLOB BLOB类型数据字节数组
     * @throws MDBException
     * @return byte[] 清文的字节数组
     */
    public static byte[] Api_blobDecToBytes(String pubkey, BLOB blob, String isFrontEncSize, String fillNum,
            String lowend, String highend,String EncSizes,String MinEncSizes) throws MDBException
    {
        if (blob == null)
        {
            return null;
        }
        byte[] content = null;
        try
        {
            // Reads the whole LOB the same way and forwards the six settings to decryptBin in
            // order.
            content = MagicDBAPI.decryptBin(pubkey, blob.getBytes(1, (int) blob.length()), isFrontEncSize, fillNum, lowend, highend, EncSizes, MinEncSizes);
        }
        catch (SQLException e)
        {
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        return content;
    }

    /**
     * 传入清文字符串,返回加密后传入数据库的oracle.sql.CLOB类型密文字符
     * 
     * @param pubkey String 公钥
     * @param content String 数据字符串
     * @param conn Connection 数据库连接实例
     * @throws MDBException
     * @return CLOB 密文数据的CLOB类型
     */
    public static CLOB Api_stringEncToClob(String pubkey, String content, Connection conn) throws MDBException
    {
        // Null text yields a null CLOB before the connection is checked, as in the BLOB writer.
        if (content == null)
        {
            return null;
        }
        if (conn == null)
        {
            throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Connection is null");
        }
        CLOB clob = null;
        Writer writer = null;
        try
        {
            // clob initialization
            clob = CLOB.createTemporary(conn, true, oracle.sql.CLOB.DURATION_SESSION);
            clob.open(CLOB.MODE_READWRITE);
            writer = clob.getCharacterOutputStream();
            // The three-argument form uses MagicDBAPI.encrypt, while the overload below uses
            // encryptFull; the CLOB reader uses decrypt in both of its forms.
            writer.write(MagicDBAPI.encrypt(pubkey, content));
            writer.flush();
            writer.close();
            clob.close();
        }
        catch (SQLException e)
        {
            // Same release-then-rethrow handling as the BLOB writer: free the temporary CLOB,
            // ignore a failing free, and report the original error.
            if (clob != null)
            {
                try
                {
                    clob.freeTemporary();
                    clob = null;
                }
                catch (SQLException e1)
                {}
            }
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        catch (IOException e)
        {
            if (clob != null)
            {
                try
                {
                    clob.freeTemporary();
                    clob = null;
                }
                catch (SQLException e1)
                {}
            }
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
        return clob;
    }

    /**
     * 传入清文字符串,返回加密后传入数据库的oracle.sql.CLOB类型密文字符
     * 其余参数原样传给 MagicDBAPI.encryptFull
     * @param pubkey String 公钥
     * @param content String 数据字符串
     * @param conn Connection 数据库连接实例
     * @throws MDBException
     * @return CLOB 密文数据的CLOB类型
     */
    public static CLOB Api_stringEncToClob(String pubkey, String content, Connection conn, String isFrontEncSize,
            String fillNum, String lowend, String highend,String EncSizes,String MinEncSizes) throws MDBException
    {
        if (content == null)
        {
            return null;
        }
        if (conn == null)
        {
            throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Connection is null");
        }
        CLOB clob = null;
        Writer writer = null;
        try
        {
            // clob initialization
            clob = CLOB.createTemporary(conn, true, oracle.sql.CLOB.DURATION_SESSION);
            clob.open(CLOB.MODE_READWRITE);
            writer = clob.getCharacterOutputStream();
            // This overload calls encryptFull rather than encrypt and passes the six settings in
            // order.
            writer.write(MagicDBAPI.encryptFull(pubkey, content, isFrontEncSize, fillNum, lowend, highend, EncSizes, MinEncSizes));
            writer.flush();
            writer.close();
            clob.close();
        }
        catch (SQLException e)
        {
            if (clob != null)
            {
                try
                {
                    clob.freeTemporary();
                    clob = null;
                }
                catch (SQLException e1)
                {}
            }
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        catch (IOException e)
        {
            if (clob != null)
            {
                try
                {
                    clob.freeTemporary();
                    clob = null;
                }
                catch (SQLException e1)
                {}
            }
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
        return clob;
    }

    /**
     * 传入oracle.sql.CLOB类型的字符,返回清文的字符
     * 
     * @param pubkey String 公钥
     * @param clob CLOB CLOB类型数据字符串
     * @throws MDBException
     * @return String 解密后的清文字符串
     */
    public static String Api_clobDecToString(String pubkey, CLOB clob) throws MDBException
    {
        // A null CLOB decrypts to an empty string, whereas the BLOB decrypt path returns null.
        if (clob == null)
        {
            return "";
        }
        StringBuffer strbuf = new StringBuffer();
        try
        {
            StringBuffer msgBuffer = new StringBuffer();
            Reader reader = clob.getCharacterStream();
            // The CLOB is read in chunks of up to 1024 chars until read returns -1, and only len
            // chars are appended each time; for example, a 2500-char CLOB may arrive as 1024, 1024
            // and 452.
            char[] c = new char[1024];
            int len = 0;
            while ((len = reader.read(c, 0, 1024)) != -1)
            {
                msgBuffer.append(c, 0, len);
            }
            reader.close();
            // Decryption needs the complete ciphertext, so it runs only after the whole CLOB is
            // buffered.
            strbuf.append(MagicDBAPI.decrypt(pubkey, msgBuffer.toString()));
        }
        catch (IOException e)
        {
            // Reader failures map to ERR_GENERAL and CLOB access failures map to ERR_UNSUPPORTED.
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
        catch (SQLException e)
        {
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        return strbuf.toString();
    }

    /**
     * 传入oracle.sql.CLOB类型的字符,返回清文的字符
     * 其余参数原样传给 MagicDBAPI.decrypt
     * @param pubkey String 公钥
     * @param clob CLOB CLOB类型数据字符串
     * @throws MDBException
     * @return String 解密后的清文字符串
     */
    public static String Api_clobDecToString(String pubkey, CLOB clob, String isFrontEncSize, String fillNum,
            String lowend, String highend,String EncSizes,String MinEncSizes) throws MDBException
    {
        // A null CLOB again gives an empty string, as in the two-argument form.
        if (clob == null)
        {
            return "";
        }
        StringBuffer strbuf = new StringBuffer();
        try
        {
            StringBuffer msgBuffer = new StringBuffer();
            Reader reader = clob.getCharacterStream();
            char[] c = new char[1024];
            int len = 0;
            while ((len = reader.read(c, 0, 1024)) != -1)
            {
                msgBuffer.append(c, 0, len);
            }
            reader.close();
            // The six settings are forwarded to decrypt in order, after the whole CLOB has been
            // buffered.
            strbuf.append(MagicDBAPI.decrypt(pubkey, msgBuffer.toString(), isFrontEncSize, fillNum, lowend, highend, EncSizes, MinEncSizes));
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
        catch (SQLException e)
        {
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        return strbuf.toString();
    }

    /**
     * 传入数据库的oracle.sql.BLOB类型的字节数组,返回HASH过后的摘要
     * 
     * @param pubkey String 公钥
     * @param blob BLOB 待HASH的BLOB类型数据
     * @throws MDBException
     * @return String 经过HASH过后最终获取的摘要
     */
    public static String Api_blobHash(String pubkey, BLOB blob) throws MDBException
    {
        // A null LOB hashes to an empty string rather than throwing.
        if (blob == null)
        {
            return "";
        }
        StringBuffer strbuf = new StringBuffer();
        try
        {
            // The entire BLOB content, read from position 1, is hashed in one call to hashBin.
            strbuf.append(MagicDBAPI.hashBin(pubkey, blob.getBytes(1, (int) blob.length())));
        }
        catch (SQLException e)
        {
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        return strbuf.toString();
    }

    /**
     * 传入数据库的oracle.sql.CLOB类型的字符,返回HASH过后的摘要
     * 
     * @param pubkey String 公钥
     * @param clob CLOB 待HASH的CLOB类型数据字符串
     * @throws MDBException
     * @return String 经过HASH过后最终获取的摘要
     */
    public static String Api_clobHash(String pubkey, CLOB clob) throws MDBException
    {
        // A null CLOB also yields an empty string.
        if (clob == null)
        {
            return "";
        }
        StringBuffer strbuf = new StringBuffer();
        try
        {
            // The length is narrowed to int, and a buffer of exactly that many chars is filled by
            // one getChars call from position 1, so the whole CLOB is held in memory before
            // hashing.
            long lob_size = (int) clob.length();
            char[] buffer = new char[(int) lob_size];
            StringBuffer msgBuffer = new StringBuffer();

            long pos = 1;
            pos = clob.getChars(pos, (int) lob_size, buffer);// get chars use to char array
            msgBuffer.append(buffer);
            // CLOB text goes to MagicDBAPI.hash, while BLOB content goes to hashBin.
            strbuf.append(MagicDBAPI.hash(pubkey, msgBuffer.toString()));
        }
        catch (SQLException e)
        {
            throw new MDBException(ErrorCode.ERR_UNSUPPORTED, e.getMessage(), e.getStackTrace());
        }
        return strbuf.toString();
    }

    /**
     * Integer类型数据加密
     * 
     * @param pubkey String 公钥
     * @param content int 需要加密的int数据
     * @return int 加密后的密文int数据
     * @throws MDBException
     */
    public static int Api_IntEnc(String pubkey, int content) throws MDBException
    {
        byte[] bytes = null;
        // writeInt emits exactly 4 big-endian bytes, so 258 becomes 00 00 01 02, and numberEnc
        // transforms that array.
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeInt(content);
            bytes = b.toByteArray();
            bytes = MagicDBAPI.numberEnc(pubkey, bytes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // readInt consumes the first 4 bytes of numberEnc's output and ignores any further
            // bytes; an output shorter than 4 bytes raises EOFException, which is reported as
            // ERR_GENERAL.
            return in.readInt();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Integer类型数据加密
     * 其余参数原样传给 MagicDBAPI.numberEnc
     * @param pubkey String 公钥
     * @param content int 需要加密的int数据
     * @return int 加密后的密文int数据
     * @throws MDBException
     */
    public static int Api_IntEnc(String pubkey, int content, String fillNum,String lowend, String highend,
            String EncSizes,String MinEncSizes,String ExistEncSizes) throws MDBException
    {
    	
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeInt(content);
            bytes = b.toByteArray();
            // The six settings go to numberEnc in order; the byte handling matches the
            // two-argument form.
            bytes = MagicDBAPI.numberEnc(pubkey, bytes, fillNum, lowend, highend, EncSizes, MinEncSizes, ExistEncSizes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readInt();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Integer类型数据解密
     * 
     * @param pubkey String 公钥
     * @param content int 需要解密的int数据
     * @return int 解密后的int数据
     * @throws MDBException
     */
    public static int Api_IntDec(String pubkey, int content) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeInt(content);
            bytes = b.toByteArray();
            // Decryption mirrors Api_IntEnc: the int's 4 big-endian bytes go through numberDec,
            // and the first 4 bytes of the result become the returned int.
            bytes = MagicDBAPI.numberDec(pubkey, bytes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readInt();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Integer类型数据解密
     * 其余参数原样传给 MagicDBAPI.numberDec
     * @param pubkey String 公钥
     * @param content int 需要解密的int数据
     * @return int 解密后的int数据
     * @throws MDBException
     */
    public static int Api_IntDec(String pubkey, int content, String fillNum,String lowend, String highend,
            String EncSizes,String MinEncSizes,String ExistEncSizes) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeInt(content);
            bytes = b.toByteArray();
            // Same as above, with the six settings forwarded to numberDec in order.
            bytes = MagicDBAPI.numberDec(pubkey, bytes, fillNum, lowend, highend, EncSizes, MinEncSizes, ExistEncSizes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readInt();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * sql.timestamp类型数据加密
     * 
     * @param pubkey String 公钥
     * @param content Timestamp 需要加密的Timestamp数据
     * @return Timestamp 加密后的sql.timestamp数据
     * @throws MDBException
     */
    public static Timestamp Api_DateEnc(String pubkey, Timestamp content) throws MDBException
    {
        // A null content fails here with NullPointerException, before any encryption.
        long contentTime = content.getTime();
        // Integer division drops the milliseconds, so 1500 ms becomes 1 s; before 1970 the
        // division rounds toward zero, so -1500 ms becomes -1 s.
        long time = contentTime / 1000;
        // The mask keeps bits 0 to 35 and bit 37 of the encrypted seconds and clears all other
        // bits, so the result is never negative and never above 0x2FFFFFFFFF; for example, an
        // encrypted value of -1 becomes 0x2FFFFFFFFF.
        long enctime = Api_LongEnc(pubkey, time) & 0x2FFFFFFFFFL;
        // Scaling back by 1000 makes every result a whole second.
        return new Timestamp(enctime * 1000);
    }

    /**
     * sql.time类型数据加密
     * 
     * @param pubkey String 公钥
     * @param content Time 需要加密的sql.time数据
     * @return Time 加密后的sql.time数据
     * @throws MDBException
     */
    public static Time Api_DateEnc(String pubkey, Time content) throws MDBException
    {
        // Same whole-second, masked conversion as the Timestamp overload.
        return new Time((Api_LongEnc(pubkey, content.getTime() / 1000) & 0x2FFFFFFFFFL) * 1000);
    }

    /**
     * sql.Date类型数据加密
     * 
     * @param pubkey String 公钥
     * @param content Date 需要加密的sql.Date数据
     * @return Date 加密后的sql.Date数据
     * @throws MDBException
     */
    public static Date Api_DateEnc(String pubkey, Date content) throws MDBException
    {
        // The sql.Date result is built in the same way, so its millisecond value is whatever the
        // masked seconds give and is not normalized to midnight.
        return new Date((Api_LongEnc(pubkey, content.getTime() / 1000) & 0x2FFFFFFFFFL) * 1000);
    }

    /**
     * util.Date类型加密
     * 
     * @param pubkey String 公钥
     * @param content Date 需要加密的Date数据
     * @return util.Date 加密后的Date数据
     * @throws MDBException
     */
    public static java.util.Date Api_DateEnc(String pubkey, java.util.Date content) throws MDBException
    {
        // The java.util.Date form also drops milliseconds and applies the same mask before scaling
        // back.
        return new java.util.Date((Api_LongEnc(pubkey, (content.getTime() / 1000)) & 0x2FFFFFFFFFL) * 1000);
    }

    /**
     * LongEnc类型加密
     * 
     * @param pubkey String 公钥
     * @param content long 需要加密的 long 数据
     * @return long 加密后的 long 数据
     * @throws MDBException
     */
    public static long Api_LongEnc(String pubkey, long content) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            // writeLong emits 8 big-endian bytes, so 1 becomes 00 00 00 00 00 00 00 01; readLong
            // takes the first 8 bytes of numberEnc's output, and an output shorter than 8 bytes
            // ends in EOFException, reported as ERR_GENERAL.
            c.writeLong(content);
            bytes = b.toByteArray();
            bytes = MagicDBAPI.numberEnc(pubkey, bytes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readLong();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * LongEnc类型加密
     * 其余参数原样传给 MagicDBAPI.numberEnc
     * @param pubkey String 公钥
     * @param content long 需要加密的 long 数据
     * @return long 加密后的 long 数据
     * @throws MDBException
     */
    public static long Api_LongEnc(String pubkey, long content, String fillNum,String lowend, String highend,
            String EncSizes,String MinEncSizes,String ExistEncSizes) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeLong(content);
            bytes = b.toByteArray();
            // The six settings are forwarded to numberEnc in order; otherwise this works like the
            // two-argument form.
            bytes = MagicDBAPI.numberEnc(pubkey, bytes, fillNum, lowend, highend, EncSizes, MinEncSizes, ExistEncSizes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readLong();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * sql.timestamp类型数据解密
     * 
     * @param pubkey String 公钥
     * @param content Timestamp 需要解密的Timestamp数据
     * @return Timestamp 解密后的sql.timestamp数据
     * @throws MDBException
     */
    public static Timestamp Api_DateDec(String pubkey, Timestamp content) throws MDBException
    {
        // Decryption also works in whole seconds: the milliseconds are dropped, Api_LongDec
        // decrypts the seconds, and the result is masked as on the encrypt side before scaling by
        // 1000.
        return new Timestamp((Api_LongDec(pubkey, content.getTime() / 1000) & 0x2FFFFFFFFFL) * 1000);
    }

    /**
     * sql.time类型数据解密
     * 
     * @param pubkey String 公钥
     * @param content Time 需要解密的sql.time数据
     * @return Time 解密后的sql.time数据
     * @throws MDBException
     */
    public static Time Api_DateDec(String pubkey, Time content) throws MDBException
    {
        return new Time((Api_LongDec(pubkey, content.getTime() / 1000) & 0x2FFFFFFFFFL) * 1000);
    }

    /**
     * sql.Date类型数据解密
     * 
     * @param pubkey String 公钥
     * @param content Date 需要解密的sql.Date数据
     * @return Date 解密后的sql.date数据
     * @throws MDBException
     */
    public static Date Api_DateDec(String pubkey, Date content) throws MDBException
    {
        return new Date((Api_LongDec(pubkey, content.getTime() / 1000) & 0x2FFFFFFFFFL) * 1000);
    }

    /**
     * util.Date类型数据解密
     * 
     * @param pubkey String 公钥
     * @param content Date 需要解密的Date数据
     * @return util.Date 解密后的Date数据
     * @throws MDBException
     */
    public static java.util.Date Api_DateDec(String pubkey, java.util.Date content) throws MDBException
    {
        // Same seconds, decrypt and mask path; a null content throws NullPointerException at
        // getTime.
        return new java.util.Date((Api_LongDec(pubkey, content.getTime() / 1000) & 0x2FFFFFFFFFL) * 1000);
    }

    /**
     * LongDec类型解密
     * 
     * @param pubkey String 公钥
     * @param content long 需要解密的 long 数据
     * @return long 解密后的 long 数据
     * @throws MDBException
     */
    public static long Api_LongDec(String pubkey, long content) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeLong(content);
            bytes = b.toByteArray();
            // Mirror of Api_LongEnc using numberDec: 8 big-endian bytes go in, and the first 8
            // bytes of the result are read back as a long.
            bytes = MagicDBAPI.numberDec(pubkey, bytes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readLong();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * LongDec类型解密
     * 其余参数原样传给 MagicDBAPI.numberDec
     * @param pubkey String 公钥
     * @param content long 需要解密的 long 数据
     * @return long 解密后的 long 数据
     * @throws MDBException
     */
    public static long Api_LongDec(String pubkey, long content, String fillNum,String lowend, String highend,
            String EncSizes,String MinEncSizes,String ExistEncSizes) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeLong(content);
            bytes = b.toByteArray();
            // The six settings are forwarded to numberDec in order.
            bytes = MagicDBAPI.numberDec(pubkey, bytes, fillNum, lowend, highend, EncSizes, MinEncSizes, ExistEncSizes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readLong();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Float类型加密
     * 
     * @param pubkey String 公钥
     * @param content float 需要加密的浮点数据
     * @return float 加密后的浮点数据
     * @throws MDBException
     */
    public static float Api_FloatEnc(String pubkey, float content) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            // floatToRawIntBits keeps NaN bit patterns unchanged, so the 4 bytes written are the
            // float's exact bit layout; for example, 1.0f becomes 3F 80 00 00.
            c.writeInt(Float.floatToRawIntBits(content));
            bytes = b.toByteArray();
            bytes = MagicDBAPI.numberEnc(pubkey, bytes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // readFloat reinterprets the first 4 transformed bytes as a float, so the result can
            // be any bit pattern, including NaN or infinity.
            return in.readFloat();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Float类型加密
     * 其余参数原样传给 MagicDBAPI.numberEnc
     * @param pubkey String 公钥
     * @param content float 需要加密的浮点数据
     * @return float 加密后的浮点数据
     * @throws MDBException
     */
    public static float Api_FloatEnc(String pubkey, float content, String fillNum,String lowend, String highend,
            String EncSizes,String MinEncSizes,String ExistEncSizes) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeInt(Float.floatToRawIntBits(content));
            bytes = b.toByteArray();
            // The six settings are forwarded to numberEnc in order.
            bytes = MagicDBAPI.numberEnc(pubkey, bytes, fillNum, lowend, highend, EncSizes, MinEncSizes, ExistEncSizes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readFloat();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Float类型解密
     * 
     * @param pubkey String 公钥
     * @param content float 需要解密的Float数据
     * @return float 解密后的Float数据
     * @throws MDBException
     */
    public static float Api_FloatDec(String pubkey, float content) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeInt(Float.floatToRawIntBits(content));
            bytes = b.toByteArray();
            // Decryption sends the float's raw 4 bytes through numberDec and reinterprets the
            // first 4 bytes of the result.
            bytes = MagicDBAPI.numberDec(pubkey, bytes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readFloat();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Float类型解密
     * 其余参数原样传给 MagicDBAPI.numberDec
     * @param pubkey String 公钥
     * @param content float 需要解密的Float数据
     * @return float 解密后的Float数据
     * @throws MDBException
     */
    public static float Api_FloatDec(String pubkey, float content, String fillNum,String lowend, String highend,
            String EncSizes,String MinEncSizes,String ExistEncSizes) throws MDBException
    {
        byte[] bytes = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream(4);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeInt(Float.floatToRawIntBits(content));
            bytes = b.toByteArray();
            // The six settings are forwarded to numberDec in order.
            bytes = MagicDBAPI.numberDec(pubkey, bytes, fillNum, lowend, highend, EncSizes, MinEncSizes, ExistEncSizes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readFloat();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Double类型加密，前两个字节保持不变，只加密后六个字节
     * 
     * @param pubkey String 公钥
     * @param content double 需要加密的浮点数据
     * @return double 加密后的浮点数据
     * @throws MDBException
     */
    public static double Api_DoubleEnc(String pubkey, double content) throws MDBException
    {
        byte[] bytes = null;
        // These starting values are replaced from the serialized bytes before they are read.
        byte vHead = 0x7f, vTail = 0x7f;
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            // The raw bits are written big-endian, so bytes 0 and 1 hold the sign, the 11-bit
            // exponent and the top 4 mantissa bits. Those two bytes stay in clear and only bytes
            // 2 to 7 pass through numberEnc. For 1.0 the bytes are 3F F0 00 00 00 00 00 00, so
            // 3F F0 survives unchanged.
            c.writeLong(Double.doubleToRawLongBits(content));
            bytes = b.toByteArray();
            // Bytes 2 to 7 are copied out so that only they pass through the cipher.
            byte[] cipher = new byte[6];
            System.arraycopy(bytes, 2, cipher, 0, cipher.length);
            // numberEnc must return at least 6 bytes, because the copy below takes exactly 6; a
            // shorter array raises ArrayIndexOutOfBoundsException, which is not wrapped in
            // MDBException.
            cipher = MagicDBAPI.numberEnc(pubkey, cipher);
            vHead = bytes[0];
            vTail = bytes[1];
            // The result is rebuilt as the two clear head bytes followed by the 6 transformed
            // bytes and then read as a double, so the sign and exponent of the input stay visible
            // in the output.
            bytes = new byte[8];
            bytes[0] = vHead;
            bytes[1] = vTail;
            System.arraycopy(cipher, 0, bytes, 2, 6);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readDouble();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Double类型加密，前两个字节保持不变，只加密后六个字节
     * 其余参数原样传给 MagicDBAPI.numberEnc
     * @param pubkey String 公钥
     * @param content double 需要加密的浮点数据
     * @return double 加密后的浮点数据
     * @throws MDBException
     */
    public static double Api_DoubleEnc(String pubkey, double content, String fillNum,String lowend, String highend,
            String EncSizes,String MinEncSizes,String ExistEncSizes) throws MDBException
    {
        byte[] bytes = null;
        byte vHead = 0x7f, vTail = 0x7f;
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeLong(Double.doubleToRawLongBits(content));
            bytes = b.toByteArray();
            byte[] cipher = new byte[6];
            System.arraycopy(bytes, 2, cipher, 0, cipher.length);
            // Same head-preserving split as above, with the six settings forwarded to numberEnc.
            cipher = MagicDBAPI.numberEnc(pubkey, cipher, fillNum, lowend, highend, EncSizes, MinEncSizes, ExistEncSizes);
            vHead = bytes[0];
            vTail = bytes[1];
            bytes = new byte[8];
            bytes[0] = vHead;
            bytes[1] = vTail;
            System.arraycopy(cipher, 0, bytes, 2, 6);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readDouble();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Double类型解密，前两个字节保持不变，只解密后六个字节
     * 
     * @param pubkey String 公钥
     * @param content double 需要解密的浮点数据
     * @return double 解密后的浮点数据
     * @throws MDBException
     */
    public static double Api_DoubleDec(String pubkey, double content) throws MDBException
    {
        byte[] bytes = null;
        byte vHead = 0x7f, vTail = 0x7f;
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeLong(Double.doubleToRawLongBits(content));
            bytes = b.toByteArray();
            byte[] cipher = new byte[6];
            System.arraycopy(bytes, 2, cipher, 0, cipher.length);
            // Decryption splits the value the same way: bytes 0 and 1 are taken from the
            // ciphertext unchanged, matching the encrypt side that left them in clear, and only
            // bytes 2 to 7 go through numberDec.
            cipher = MagicDBAPI.numberDec(pubkey, cipher);
            vHead = bytes[0];
            vTail = bytes[1];
            bytes = new byte[8];
            bytes[0] = vHead;
            bytes[1] = vTail;
            // numberDec must return at least 6 bytes for this copy to succeed.
            System.arraycopy(cipher, 0, bytes, 2, 6);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readDouble();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Double类型解密，前两个字节保持不变，只解密后六个字节
     * 其余参数原样传给 MagicDBAPI.numberDec
     * @param pubkey String 公钥
     * @param content double 需要解密的浮点数据
     * @return double 解密后的浮点数据
     * @throws MDBException
     */
    public static double Api_DoubleDec(String pubkey, double content, String fillNum,String lowend, String highend,
            String EncSizes,String MinEncSizes,String ExistEncSizes) throws MDBException
    {
        byte[] bytes = null;
        byte vHead = 0x7f, vTail = 0x7f;
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream c = new DataOutputStream(b);
        try
        {
            c.writeLong(Double.doubleToRawLongBits(content));
            bytes = b.toByteArray();
            byte[] cipher = new byte[6];
            System.arraycopy(bytes, 2, cipher, 0, cipher.length);
            // The six settings are forwarded to numberDec; the split and rebuild work as in the
            // two-argument form.
            cipher = MagicDBAPI.numberDec(pubkey, cipher, fillNum, lowend, highend, EncSizes, MinEncSizes, ExistEncSizes);
            vHead = bytes[0];
            vTail = bytes[1];
            bytes = new byte[8];
            bytes[0] = vHead;
            bytes[1] = vTail;
            System.arraycopy(cipher, 0, bytes, 2, 6);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            return in.readDouble();
        }
        catch (IOException e)
        {
            throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
        }
    }
}
