package com.alrilio.japi.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

    public static final String NL = System.getProperty("line.separator");

    /**
     * null인 문자열을 빈 문자열로 바꾼다.
     * 
     * @param  value null 여부를 판단할 문자열 값
     * @return 문자열 값이 null인 경우 void를 반환
     */
    public static String null2void(String value) {
        return null2void(value, "");
    }

    public static String null2void(String value, String replace) {
        return (value == null) ? replace : value;
    }

    public static String null2void(Throwable te) {
        String msg = te.getMessage();
        msg = null2void(msg, te.getLocalizedMessage());
        return null2void(msg, te.toString());
    }

    /**
     * 예외 클래스의 스택 트레이스 문자열을 반환한다.
     * 
     * @param     exception
     * @return    스택 트레이스 문자열
     */
    public static String toString(Throwable exception) {
        StringWriter log = new StringWriter();
        exception.printStackTrace(new PrintWriter(log));
        return log.toString();
    }

    /**
     * 반복적인 문자열을 생성한다.
     * Generates a String containing repeated occurrences of a character.
     * 
     * @param repeat  number of times to repeat str
     * @param character  the character to repeat
     * @return a String containing character repeated n times
     */
    public static String repeatCharacters(int repeat, char character) {
        char[] repeated = new char[repeat];

        for (int i = 0; i < repeat; i++)
            repeated[i] = character;

        return new String(repeated);
    }

    /**
     * 예외 클래스의 문자열을 파일로 기록한다.
     * 
     * @param	te	예외 객체
     */
    public static String writeTempFile(Throwable te) {
        return writeTempFile(toString(te).getBytes());
    }

    public static boolean existTempFile() {
        String path = System.getProperty("java.io.tmpdir");
        File file = new File(path, "MagicDBAPI.log");
        return file.exists();
    }

    /**
     * 임시 파일로 기록한다.
     * 파일명은 MagicDBAPI.log 이며, 파일이 이미 있을 때만 기록한다.
     * 이때, 기존파일의 내용을 지우지 않고 이어서 기록한다.
     * 
     * @param 	buff	기록할 내용
     * @return	기록한 파일의 정규 경로(파일명 포함)
     */
    public static String writeTempFile(byte[] buff) {
        String tmpDir = MDBUtils.getTempDir();
        File temp = new File(tmpDir, "MagicDBAPI.log");
        if (temp.exists()) {
            writeTempFile(temp, buff);
        }
        try {
            return temp.getCanonicalPath();
        } catch (IOException ie) {
            return new StringBuffer(String.valueOf(tmpDir)).append(File.separator).append(temp.getName()).toString();
        }
    }

    /**
     * 파일에 내용을 기록한다. 이때 파일 내용은 지우지 않고 이어서 기록한다.
     *
     * @param 	temp	임시 파일
     * @param	buff	기록할 내용
     */
    public static void writeTempFile(File temp, byte[] buff) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(temp, true);
            fos.write(buff);
            fos.write(NL.getBytes());
            fos.close();
        } catch(Throwable ex) {
        }
    }

    public static String debugString(String msg) {
        StringBuffer sb = new StringBuffer()
                .append(System.currentTimeMillis()).append(" ").append(msg);
        return sb.toString();
    }
    
    /**
     * 문자열의 길이를 체크하여 문자열 길이의 반만큼을 제외한 나머지를 '*'로 마스킹한다.
     *
     * @param	str	마스킹할 문자열
     * @return	마스킹된 문자열
     */
    public static String applyMask(String str) {
    	if (str == null) return null;
    	int size = str.length() / 2;
    	if (size < 1) {
    		size = 1;
    	}
        StringBuffer sb = new StringBuffer() 
        	.append("(?<=.{").append(size).append("}).");
        return str.replaceAll(sb.toString(), "*");
    }
}
