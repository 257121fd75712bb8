package com.alrilio.japi.response;

import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.StringUtil;

import java.io.IOException;

/**
 * 
 * <pre>
 *	 (0/2)   Logout 조작			
 * </pre>
 * 
 */
public class LogoutResponse extends BaseResponse {

	public final static short typeCode = packOpcode(0, 2);
	private String message;

	/**
	 * The message stays unset until setMessage is called.
	 */
	public LogoutResponse() {

	}

	/**
	 * (1) 제어 패킷 본체 문자열로부터 패킷 객체를 만드는 생성자.
	 * 
	 * @param content
	 * @throws IOException
	 */
	public LogoutResponse(byte[] content) throws IOException {
		this(new String(content, "euc-kr"));
	}

	/**
	 * (2) 제어 패킷 본체 문자열로부터 패킷 객체를 만드는 생성자.
	 * 
	 * @param content
	 * @throws IOException
	 */
	public LogoutResponse(String content) throws IOException {
		this(content.split("\\$"));
	}

	/**
	 * (3) 제어 패킷 본체 문자열에서 파라미터 값을 추출해서 초기 값을 설정하는 생성자.
	 * 
	 * @param params
	 * @throws IOException
	 */
	public LogoutResponse(String[] params) throws IOException {

		// 추출한 데이터 값의 유효성을 검증한다.
		verifyHash(params);

		int array_n = 0;

		// Fields are the result, then the message or error text. With only the result, the second
		// read throws ArrayIndexOutOfBoundsException. A '$' inside the message splits it, and only
		// the first piece is kept.
		setResult(params[array_n++]);

		if ("ok".equals(getResult())) {
			// Success 패킷일 경우
			setMessage(params[array_n++]);

		} else {
			// Failure 패킷일 경우

			parseError(params[array_n++]);
		}
	}

	/**
	 * <pre>
	 * 패킷 종류를 나타내는 문자열을 반환한다.
	 * 
	 * 로그아웃 응답 패킷을 나타내는 문자열을 반환한다.
	 * </pre>
	 * 
	 * @return String if this packet name or your packet name.
	 */
	public String getName() {
		return "ResLogout";
	}

	/**
	 * Response 패킷을 나타내는 opcode(조작)를 반환한다.
	 */
	public short getOpcode() {
		return typeCode;
	}

	/**
	 * 응답 메시지를 반환한다.
	 * 
	 * @return String
	 */
	public String getMessage() {
		return StringUtil.null2void(this.message);
	}

	/**
	 * 응답 메시지를 설정한다.
	 * 
	 * @param message
	 */
	protected void setMessage(String message) {
		this.message = message;
	}

	/**
	 * <pre>
	 *  Response/Success 패킷의 객체를 출력한다.
	 * 
	 *  Result$Mesg$ 를 쓰고, 그 해시값(Base64 부호화)을 이어서 쓴다.
	 * 
	 *  Result            : ok
	 *  
	 *  Mesg            : 응답 메시지  
	 * </pre>
	 * 
	 * @param os
	 * @exception IOException
	 */
	protected void writeSuccess(MDBDataOutputStream os) throws IOException {

		try {

			StringBuffer buf = new StringBuffer();
			buf.append(getResult()).append('$');
			// This goes through getMessage, so the value written and hashed matches what toString
			// shows.
			buf.append(getMessage()).append('$');
			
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
	 * LogoutResponse 객체를 문자열로 변환해서 반환한다.
	 * 
	 *  result            : ok
	 *  
	 *  mesg            : 응답 메시지  
	 * </pre>
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();

		if ("ok".equals(getResult())) {

			buf.append("[").append(getClass().getName()).append("] ");
			buf.append("result=").append(getResult()).append(",");
			buf.append("mesg=").append(getMessage());

		} else {
			buf.append("[").append(getClass().getName()).append("] ");
			buf.append("errno=").append(getErrno()).append(",");
			buf.append("errmsg=").append(getErrmsg());
		}

		return buf.toString();
	}

}
