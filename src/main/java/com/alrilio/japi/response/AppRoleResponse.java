package com.alrilio.japi.response;

import com.alrilio.japi.io.MDBDataOutputStream;
import com.alrilio.japi.util.HashGenerator;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <pre>
 *  	(8/1)   AppRole 조작
 * </pre>
 * 
 */
public class AppRoleResponse extends BaseResponse {

	public final static short typeCode = packOpcode(8, 1);
	private List roles;

	/**
	 * (1) 제어 패킷 본체 문자열로부터 패킷 객체를 만드는 생성자.
	 * 
	 * @param content
	 * @throws IOException
	 */
	public AppRoleResponse(byte[] content) throws IOException {
		this(new String(content, "euc-kr"));
	}

	/**
	 * (2) 제어 패킷 본체 문자열로부터 패킷 객체를 만드는 생성자.
	 * 
	 * @param content
	 * @throws IOException
	 */
	public AppRoleResponse(String content) throws IOException {
		this(content.split("\\$"));
	}

	/**
	 * (3) 제어 패킷 본체 문자열에서 파라미터 값을 추출해서 초기 값을 설정하는 생성자.
	 * 
	 * @param params
	 * @throws IOException
	 */
	public AppRoleResponse(String[] params) throws IOException {

		// The list is created before parsing, so a failure packet leaves it empty rather than null
		// and getRoleCount returns 0. verifyHash runs before any field is read.
		this.roles = new LinkedList();

		// 추출한 데이터 값의 유효성을 검증한다.
		verifyHash(params);

		int array_n = 0;

		// params[0] is always the result. On success, every later element but the
		// closing hash becomes a role, in order.
		setResult(params[array_n++]);

		// A failure packet needs a second field. With only the result, the error lookup throws
		// ArrayIndexOutOfBoundsException.
		if ("ok".equals(getResult())) {
			// Success 패킷일 경우

			for (int i = array_n; i < params.length - 1; i++) {
				this.roles.add(params[i]);
			}

		} else {
			// Failure 패킷일 경우

			parseError(params[array_n++]);
		}

	}

	/**
	 * <pre>
	 * 패킷 종류를 나타내는 문자열을 반환한다.
	 * 
	 * AppRole 응답 패킷을 나타내는 문자열을 반환한다.
	 * </pre>
	 * 
	 * @return String if this packet name or your packet name.
	 */
	public String getName() {
		return "ResAppRole";
	}

	/**
	 * Response 패킷을 나타내는 opcode(조작)를 반환한다.
	 */
	public short getOpcode() {
		return typeCode;
	}

	/**
	 * <pre>
	 * AppRole목록을 삭제한다.
	 * </pre>
	 */
	public void clearRoles() {
		this.roles.clear();
	}

	/**
	 * <pre>
	 * i번째 AppRole값을 반환한다.
	 * 
	 * </pre>
	 * 
	 * @param i
	 * @return String
	 */
	public String getRole(int i) {
		// Throws IndexOutOfBoundsException outside 0..getRoleCount()-1.
		return (String) roles.get(i);
	}

	/**
	 * <pre>
	 * AppRole목록 개수를 반환한다.
	 * 
	 * </pre>
	 * 
	 * @return int
	 */
	public int getRoleCount() {
		return roles.size();
	}

	/**
	 * <pre>
	 * Response/Success 패킷의 객체를 출력한다.
	 * 
	 *  Result$Role$Role$...$ 를 쓰고, 그 해시값(Base64 부호화)을 이어서 쓴다.
	 * 
	 *  Result            : ok
	 *  
	 *  Role              : AppRole 값
	 * </pre>
	 * 
	 * @param os
	 * @exception IOException
	 */
	protected void writeSuccess(MDBDataOutputStream os) throws IOException {

		try {
			StringBuffer buf = new StringBuffer();
			buf.append(getResult()).append('$');

			// Roles "a" and "b" give "ok$a$b$". With no roles, only "ok$" is written before the
			// hash.
			for (Iterator i = this.roles.iterator(); i.hasNext();) {
				buf.append(i.next()).append('$');
			}

			// The hash covers exactly these bytes, so anything appended after this point would not
			// be covered.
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
	 * AppRoleResponse 객체를 문자열로 변환해서 반환한다.
	 * </pre>
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();

		if ("ok".equals(getResult())) {
			buf.append("[").append(getClass().getName()).append("] ");
			buf.append("result=").append(getResult()).append(",");
			buf.append("data=").append(this.roles);

		} else {
			buf.append("[").append(getClass().getName()).append("] ");
			buf.append("errno=").append(getErrno()).append(",");
			buf.append("errmsg=").append(getErrmsg());
		}

		return buf.toString();
	}
}
