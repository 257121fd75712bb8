package com.alrilio.japi.response;

import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.MDBUtils;

import java.io.IOException;

/**
 * <pre>
 * ＜서버<U, Response> 연결 패킷＞
 * 
 * 서버와의 연결 수립을 위한 응답 패킷입니다.
 * </pre>
 */
public class ConnectionResponse extends BaseResponse {
	
	public final static short typeCode = packOpcode(0, 0);
	
	private String random;
	private String hash;
	
	/**
	 * Random and hash stay null, and writeBody with an "ok" result throws until setRandom is
	 * called.
	 */
	public ConnectionResponse() {
	}

	/**
	 * (1) 제어 패킷 본체 문자열로부터 패킷 객체를 만드는 생성자. 
	 * 
	 * @param content
	 * @throws IOException
	 */
	public ConnectionResponse(byte[] content) throws IOException {
		this(new String(content, "euc-kr"));
	}
	
	/**
	 * (2) 제어 패킷 본체 문자열로부터 패킷 객체를 만드는 생성자. 
	 * 
	 * @param content
	 * @throws IOException
	 */
	public ConnectionResponse(String content) throws IOException {
		this(content.split("\\$"));
	}
	
	/**
	 * (3) 제어 패킷 본체 문자열에서 파라미터 값을 추출해서 초기 값을 설정하는 생성자.
	 * 
	 * @param params
	 * @throws IOException
	 */
	public ConnectionResponse(String[] params) throws IOException {
		
		//추출한 데이터 값의 유효성을 검증한다.
		verifyHash(params);
		
		int array_n = 0;
		
		// Success needs three fields in order: result, random, hash. Failure needs result and
		// error text. Fewer fields throw ArrayIndexOutOfBoundsException.
		setResult(params[array_n++]);
		
		if(isOk()) {
			// Success 패킷일 경우
			
			setRandom(params[array_n++]);
			setHash(params[array_n++]);
	
		} else {
			// Failure 패킷일 경우
			
			parseError(params[array_n++]);
		}
		
	}
	
	/** 
	 * <pre>
	 * 패킷 종류를 나타내는 문자열을 반환한다.
	 * 
	 * 연결 응답 패킷을 나타내는 문자열을 반환한다.
	 * </pre>
	 * @return String if this packet name or your packet name.
	 */
	public String getName() {
		return "ResConnection";
	}

	/**
	 * Response 패킷을 나타내는 opcode(조작)를 반환한다. 
	 */
	public short getOpcode() {
		return typeCode;
	}
	
	/**
	 * <pre>
	 * 서버가 보낸 랜덤 값을 반환한다.
	 * </pre>
	 * @return String if attribute exists or null.
	 */
	public String getRandom() {
		return this.random;
	}

	protected void setRandom(String random) {
		this.random = random;
	}
	
	/**
	 * <pre>
	 * Hash 값을 반환한다.
	 * </pre>
	 * 
	 * @return 해시값
	 */
	public String getHash() {
		return this.hash;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * <pre>
	 * Response 패킷의 페이로드 객체를 출력한다.
	 * 
	 *  성공 시 Result$Random$, 실패 시 Result$Errmsg$ 를 쓰고,
	 *  그 해시값(Base64 부호화)을 이어서 쓴다.
	 * 
	 *  result : result String
	 * 
	 *  random : random String
	 * </pre>
	 */
	public void writeBody(MDBDataOutputStream os) throws IOException {
		
		// This check sits outside the try, so it stays an IllegalArgumentException instead of an
		// IOException, and nothing has been written yet.
		if (isOk() && !MDBUtils.isExist(getRandom())) {
			throw new IllegalArgumentException("Random is empty.");
		}

		// This replaces the base writeBody entirely. The received hash field is not written, only
		// result and random or errmsg.
		try {

			StringBuffer buf = new StringBuffer();
			buf.append(getResult()).append('$');

			if (isOk()) {
				buf.append(getRandom()).append('$');
			} else {
				buf.append(getErrmsg()).append('$');
			}

			// The hash covers exactly these bytes, so the two writes must use the same src.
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
	 * ConnectionResponse 객체를 문자열로 변환해서 반환한다.
	 * 
	 *  result : 서버가 응답한 결과값
	 *  random : 서버가 보낸 랜덤값
	 *  hash : 서버가 보낸 해시값
	 * </pre>
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();

		if("ok".equals(getResult())) {
			buf.append("[").append(getClass().getName()).append("] ");
			buf.append("result=").append(getResult()).append(",");
			buf.append("random=").append(getRandom()).append(",");
			buf.append("hash=").append(getHash());

		} else {
			buf.append("[").append(getClass().getName()).append("] ");
			buf.append("errno=").append(getErrno()).append(",");
			buf.append("errmsg=").append(getErrmsg());
		}

		return buf.toString();
	}
}
