/*
 * Turns objects into Java serialization bytes and back, through files, streams, byte arrays or
 * Base64 text. The File and byte[] overloads open a stream and hand it to the stream overloads,
 * which do the work and close that stream. read always closes it, and write closes it once the
 * ObjectOutputStream has been created.
 */
package com.alrilio.japi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializeUtil {

    public static String objectToString(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(obj, bos);
        return new String(com.dreamsecurity.jcaos.util.encoders.Base64.encode(bos.toByteArray()));
    }
    
    public static Object stringToObject(String str) throws IOException, ClassNotFoundException {
        // Expects text in the form objectToString produces: Base64 of serialized bytes.
        byte[] buff = Base64.decodeBase64(str);
        return read(buff);
    }

    public static void write(Object obj, File file) throws IOException {
        // FileOutputStream truncates an existing file, and the stream is closed by the stream
        // overload.
        write(obj, new FileOutputStream(file));
    }
    
    
    
    public static void write(Object obj, OutputStream out) throws IOException {
        ObjectOutputStream ou = null;
        try {
            ou = new ObjectOutputStream(out);
            ou.writeObject(obj);
            ou.flush();
        } finally {
            if (ou != null) {
                ou.close();
            }
        }
    }

    public static Object read(File file) throws IOException, ClassNotFoundException {
        return read(new FileInputStream(file));
    }
    
public static Object read(byte[] buff) throws IOException, ClassNotFoundException {
        
        return read(new ByteArrayInputStream(buff));
    }
    
    public static Object read(InputStream inStream) throws IOException, ClassNotFoundException {
        ObjectInputStream oos = null;

        try {
            oos = new ObjectInputStream(inStream);
            // Returns only the first object. Its class must be loadable, or ClassNotFoundException
            // is thrown.
            return oos.readObject();
        } finally {
            if (oos != null) {
                oos.close();
            } else {
                // If the ObjectInputStream constructor fails, for example on input without a
                // serialization header, the raw stream is still closed here.
                inStream.close();
            }
        }
    }
	
}
