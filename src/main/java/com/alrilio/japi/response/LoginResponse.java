package com.alrilio.japi.response;

import com.alrilio.japi.packet2.Credentials;
import com.alrilio.japi.aria.AriaProviderCipher;
import com.alrilio.japi.aria.CipherEngine;
import com.alrilio.japi.aria.KeyIvPair;
import com.alrilio.japi.aria.PasswordDecoder;
import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.ByteArrayUtil;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.KeyDerivation;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;

import java.io.IOException;

/**
 * 
 * <pre>
 * 
 * Response/Success/UserLogin 을 응답하는 페이로드.
 * 
 *  Result$Sess$ 를 쓰고, 그 해시값(Base64 부호화)을 이어서 쓴다.
 * 
 *   Result : Result String (자세한 값은 errno를 참고)
 * 	 
 *   Sess : 암호화된 로그인 세션 정보 (Base64 부호화)
 * </pre>
 * 
 */
public class LoginResponse extends BaseResponse implements KeyIvPair {

	public final static short typeCode = packOpcode(0, 1);
	
	/**
	 * Holds the Base64-decoded Sess field. It stays null when that field was empty or the packet
	 * was a failure.
	 */
	private byte[] session;
	private byte[] iv;
	private byte[] key;

	
	public LoginResponse() {
	
	}
	
	
	/**
	 * (1) 제어 패킷 본체 문자열로부터 패킷 객체를 만드는 생성자. 
	 * 
	 * @param content
	 * @throws IOException
	 */
	public LoginResponse(byte[] content) throws IOException {
		this(new String(content, "euc-kr"));
	}
	
	/**
	 * (2) 제어 패킷 본체 문자열로부터 패킷 객체를 만드는 생성자. 
	 * 
	 * @param content
	 * @throws IOException
	 */
	public LoginResponse(String content) throws IOException {
		this(content.split("\\$"));
	}
	
	
	/**
	 * (3) 제어 패킷 본체 문자열에서 파라미터 값을 추출해서 초기 값을 설정하는 생성자.
	 * 
	 * @param params
	 * @throws IOException
	 */
	public LoginResponse(String[] params) throws IOException {
		
		//추출한 데이터 값의 유효성을 검증한다.
		verifyHash(params);
		
		int array_n = 0;
		
		// Success reads the Sess field next, and failure reads the error text. A missing second
		// field throws ArrayIndexOutOfBoundsException.
		setResult(params[array_n++]);
		
		if("ok".equals(getResult())) {
			// Success 패킷일 경우
			
			//추출한 세션 값을 Base64 디코딩하여 설정한다.
			decodeSession(params[array_n++]);
			
		} else {
			// Failure 패킷일 경우
			
			parseError(params[array_n++]);
		}
		
	}

	/** 
	 * <pre>
	 * 패킷 종류를 나타내는 문자열을 반환한다.
	 * 
	 * 로그인 응답 패킷을 나타내는 문자열을 반환한다.
	 * 
	 * </pre>
	 * @return String if this packet name or your packet name.
	 */
	public String getName() {
		return "ResLogin";
	}

	/**
	 * Response 패킷을 나타내는 opcode(조작)를 반환한다. 
	 */
	public short getOpcode() {
		return typeCode;
	}
	
	/**
	 * <pre>
	 * 세션 키 값을 반환한다.
	 * </pre>
	 * @return byte[] if attribute exists or null.
	 */
	protected byte[] getSession() {
		return this.session;
	}
	
	/**
	 * <pre>
	 * 세션 키 값을 Base64 디코딩하여 설정한다.
	 * </pre>
	 * 
	 * @param sess
	 */
	private void decodeSession(String sess) throws IOException {
		
		// An empty Sess leaves session null, which makes writeSuccess throw later.
		if(MDBUtils.isExist(sess)) {
			this.session = Base64.decodeBase64(sess.getBytes());
		}
		
	}
	
	/**
	 * The fields are stored crosswise. setKeyInfo puts the pair's key into iv and its IV into key,
	 * and these getters read them back crosswise, so a pair passed through setKeyInfo returns its
	 * original key and IV. Used alone, setIv feeds getKey and setKey feeds getIv.
	 */
	public byte[] getKey() {
		return this.iv;
	}
	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public byte[] getIv() {
		return this.key;
	}
	public void setKey(byte[] key) {
		this.key = key;
	}
	
	/**
	 * A pair that isExist rejects throws NullPointerException and leaves the current values in
	 * place.
	 */
	public void setKeyInfo(KeyIvPair keyInfo) {
		if(MDBUtils.isExist(keyInfo)) {
			setIv(keyInfo.getKey());
			setKey(keyInfo.getIv());
		} else {
			throw new NullPointerException("keyInfo is empty.");
		}
	}
	
	
	
	

	/**
	 * 
	 * <pre>
	 * 
	 * 서버로부터 받은 세션 키를 복호화하여 획득 한다.
	 * 
	 * 로그인 ID와 비밀번호로 만든 키로 세션을 복호화하고,
	 * 복호화한 값으로부터 키 정보를 설정한다.
	 * 
	 * </pre>
	 * 
	 * @throws IOException
	 */
	public void decryptSession(Credentials credentials) throws IOException {

		try {
			// The key material is the login ID bytes (default charset) followed by the decoded
			// password. The derived pair decrypts the session, and the plaintext is derived again
			// into the stored pair. A session from a successful packet is needed first.
			KeyIvPair keyInfo = KeyDerivation
					.deriveKeys(ByteArrayUtil.concat(credentials.getLoginId().getBytes(),
							PasswordDecoder.decodePassword(credentials.getPassword())));
			CipherEngine cipher = AriaProviderCipher.createDefault();
			cipher.setParams(keyInfo);
			setKeyInfo(KeyDerivation.deriveKeys(cipher.decrypt(getSession())));
		
		} catch(Throwable t) {
			// Any Throwable, Errors included, ends as an IOException. The caller gets only a
			// message, not the cause.
			StringUtil.writeTempFile(t);
			throw new IOException(new StringBuffer("Failed to decrypt the session that has been encrypted - ")
												.append(StringUtil.null2void(t)).toString());
		}
		

	}
	



	/**
	 * <pre>
	 *  Response/Success 패킷의 객체를 출력한다.
	 * 
	 *  Result$SESS$ 를 쓰고, 그 해시값(Base64 부호화)을 이어서 쓴다.
	 * 
	 *  Result            : ok
	 *  
	 *  SESS            : 세션 정보 (Base64 부호화)
	 * </pre>
	 * 
	 * @param os
	 * @exception IOException
	 */
	protected void writeSuccess(MDBDataOutputStream os) throws IOException {
		
		// This check sits outside the try, so it stays an IllegalArgumentException and nothing has
		// been written.
		if (!MDBUtils.isExist(getSession())) {
			throw new IllegalArgumentException("Session key is empty.");
		}
		
		try {

			StringBuffer buf = new StringBuffer();
			buf.append(getResult()).append('$');
			// Unchunked encoding keeps line breaks out of the '$'-separated body.
			buf.append(Base64.encodeBase64StringUnChunked(getSession())).append('$');
			
			byte[] src = buf.toString().getBytes("euc-kr");
			os.write(src);
			String hashCode = HashGenerator.genHashAsStringToBase64(src);
			os.writeBytes(hashCode);

		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		
	}
	
	
	/**
	 * <pre>
	 * LoginResponse 객체를 문자열로 변환해서 반환한다.
	 * 
	 *  result            : ok
	 *  
	 *  sess            : 세션  Key (Base64 부호화)
	 *  
	 *  iv            : IV 값 (Base64 부호화)
	 * 
	 *  key                : Key 값 (Base64 부호화)
	 * </pre>
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();

		String iv = "";
		String key = "";
		String session = "";
		
		if ("ok".equals(getResult())) {
			
			// If encoding fails, the exception text is returned instead of a partial description.
			try {
				
				iv = MDBUtils.isExist(this.iv) ? Base64.encodeBase64StringUnChunked(this.iv) : "";
				key = MDBUtils.isExist(this.key) ? Base64.encodeBase64StringUnChunked(this.key) : "";
				session = MDBUtils.isExist(this.session) ? Base64.encodeBase64StringUnChunked(this.session) : "";
				
				buf.append("[").append(getClass().getName()).append("] ");
				buf.append("result=").append(getResult()).append(",");
				buf.append("sess=").append(session).append(",");
				buf.append("iv=").append(iv).append(",");
				buf.append("key=").append(key);
			
			} catch(Exception e) {
				return StringUtil.null2void(e);
			}

		} else {
			buf.append("[").append(getClass().getName()).append("] ");
			buf.append("errno=").append(getErrno()).append(",");
			buf.append("errmsg=").append(getErrmsg());
		}

		return buf.toString();
	}

}
