package com.alrilio.japi.response;

import com.alrilio.japi.packet2.Packet;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HashGenerator;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;

import java.io.IOException;

/**
 * Response 패킷 수신에서 공통적으로 사용되는 클래스.
 */
public abstract class BaseResponse extends Packet {
	
	/**
	 * Starts as "nok", so a response whose result is never set counts as a failure.
	 */
	private String result = "nok";
	private String errno;
	private String errmsg;

	/**
	 * Only the exact lowercase "ok" counts as success. "OK" or "ok " is a failure.
	 */
	public boolean isOk() {
		return "ok".equals(result);
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = StringUtil.null2void(result, "nok");
	}

	public String getErrno() {
		return errno;
	}

	public void setErrno(String errno) {
		this.errno = errno;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	/**
	 * Splits on " | " with the spaces. "E100 | bad input" gives errno "E100" and errmsg "bad
	 * input". Text without the separator becomes the errno, with errmsg "". An absent rawData
	 * leaves both fields unchanged.
	 */
	public void parseError(String rawData) {
		if(MDBUtils.isExist(rawData)) {
			setErrorFields(rawData.split(" \\| "));
		}
	}

	public void setErrorFields(String[] errors) {
		if (MDBUtils.isExist(errors)) {
			setErrno(errors.length > 0 ? StringUtil.null2void(errors[0]) : "");
			// Any pieces after the second are dropped.
			setErrmsg(errors.length > 1 ? StringUtil.null2void(errors[1]) : "");
		}
	}

	/**
	 * Every result other than "ok" is written as a failure packet.
	 */
	public void writeBody(MDBDataOutputStream os) throws IOException {
		if (!isOk()) {
			writeFailure(os);
		} else {
			writeSuccess(os);
		}
	}

	/**
	 * <pre>
	 * Response/Failure 패킷의 객체를 출력한다.
	 * 
	 * ・Response/Failure 패킷
	 * 
	 *  Result$Errmsg$ 를 쓰고, 그 해시값(Base64 부호화)을 이어서 쓴다.
	 * 
	 *  Result         : Result String (자세한 값은 errno를 참고)
	 *  
	 *  Errmsg         : Error message 
	 * </pre>
	 * 
	 * @param os
	 * @exception IOException
	 */
	protected void writeFailure(MDBDataOutputStream os) throws IOException {
		
		try {
			
			StringBuffer buf = new StringBuffer();
			buf.append(getResult()).append('$');
			// Errno is not written. A null errmsg is appended as the text "null".
			buf.append(getErrmsg()).append('$');
			
			byte[] src = buf.toString().getBytes("euc-kr");
			os.write(src);
			// The hash covers exactly the bytes just written, so both must come from the same src.
			String hashCode = HashGenerator.genHashAsStringToBase64(src);
			os.writeBytes(hashCode);
			
		} catch(Exception e) {
			throw new IOException(e.getMessage());
		}
		
	}
	
	/**
	 * <pre>
	 * Response/Success 패킷의 객체를 출력한다.
	 * 
	 * 하위 클래스에서 구현하며, 기본 구현은 지원하지 않는다.
	 * </pre>
	 * 
	 * @param os
	 * @exception IOException
	 */
	protected void writeSuccess(MDBDataOutputStream os) throws IOException {
		// A subclass that can hold an "ok" result must override this, or writeBody throws.
		throw new NotSupportedException("This method is not supported yet.");
	}
}
