/*
 * Loads encrypted policy and permission files, plus a plain server properties file, into
 * configuration objects. Each file loader first calls readDecryptedPolicyFile. That method reads
 * the file line by line, decrypts each line starting with '[' (Base64 SEED/CBC ciphertext) using a
 * key and IV from deriveKey, passes other non-comment lines through, and joins everything with
 * CRLF. The loader then rescans that text, skipping '#' lines and lines of two characters or
 * fewer, splits each line on '=' or '|' and copies the fields into Policy, KeyPolicy or access
 * objects. loadServerConfig reads a Properties file directly and checks the settings each HOWTOGET
 * mode requires. All methods are static and share no state; argument checks throw
 * ERR_NULL_POINTER, and later failures in the public methods are rewrapped as ERR_GENERAL.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.MagicDBAPI;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.cipher.PolicyConfig;
import com.alrilio.japi.cipher.ErrorCode;
import com.alrilio.japi.cipher.ServerInfo;
import com.alrilio.japi.cipher.AppAccess;
import com.alrilio.japi.cipher.IpAccess;
import com.alrilio.japi.cipher.KeyPolicy;
import com.alrilio.japi.cipher.MacAccess;
import com.alrilio.japi.cipher.Policy;
import com.alrilio.japi.cipher.UserAccess;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SolleDex policy file를 읽어서 OO 설계된 객체를 반환하는 클래스이다.
 *
 */
public class PolicyFileReader {

	/**
	 * User가 지정한 Key 또는 Policy Name과 일치하는 항목을 Policy File로 부터 찾는다. 
	 *
	 * @param fullPath  lookup 파일의 전체 경로 (파일명 포함).
	 * @param policyName 일치 여부를 체크할 항목의 이름을 나타낸다. 
	 * @param keyType key type을 기술한다. "POL" 이면 Policy Name과 일치하는지 검사하고, 그 외에는 Key Name과 일치하는지 검사한다.
	 * 
	 * @return  user 항목과 일치하는 Policy 또는 KeyPolicy 객체가 반환된다. 없다면 exception이 발생한다.
	 * @throws  MDBException
	 */
	public static Object loadPolicyEntry(String fullPath, String policyName, String keyType) throws MDBException {
		BufferedReader reader = null;
		String readLine = null;
		String parsedLine = "";
		String[] parsedLine1 = null;
		String keyLength = "";
		String algMode = "";
		String algName = "";
		int policyNumber = 0;
		Policy policy = null;
		KeyPolicy keyPolicy = null;
		// Holds every key=value pair in the file. A later line with the same key overwrites an
		// earlier one, so the last definition wins.
		HashMap map = new HashMap();

		// The length check also rejects an empty path, so a file is never opened for an empty
		// name.
		if(fullPath == "" || fullPath == null || fullPath.length() < 1)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Policy file full path is null.");

		if(policyName == "" || policyName == null || policyName.length() < 1)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "policyName is null.");

		//POLICY_NUM=2
		//POLICY_NAME-1=a
		//ENC_TYPE-1=a
		//PLAIN_LEN-1=12
		//RESULT_TYPE-1=ANY
		//POLICY_NAME-2=b
		//ENC_TYPE-2=b
		//PLAIN_LEN-2=15
		//RESULT_TYPE-2=NULL
		//#comment

		try {

			//		   IO error가 발생하거나 file이 없는 경우 exception이 발생한다.
			String decryptedContents = readDecryptedPolicyFile(fullPath);

			// 복호화된 내용을 한 줄씩 읽기 위해 Reader를 만든다.
			reader = new BufferedReader(new StringReader(decryptedContents));

			// The decrypted text is already CRLF-joined, so readLine yields one logical entry per
			// call and null at the end.
			readLine = reader.readLine() ;

			// EOF(읽을 내용이 없을 때)가 될 때까지 
			while(readLine != "" && readLine != null) {
				// 한 줄씩 읽어(#으로 시작하는 comment는 예외처리) map 안에 저장한다.
				parsedLine = readLine.trim();

				//'#'로 시작하지 않는 line만 parsing해 본다.
				if(!parsedLine.startsWith("#")) {

					// 길이가 2보다 큰 line만 data가 있다고 간주한다.
					if(parsedLine.length() > 2) {

						// Only lines that split into exactly two pieces are stored; a line whose
						// split gives any other count is silently dropped.
						parsedLine1 = CommonUtil.splitByRegex(parsedLine, "=");
						if(parsedLine1.length == 2) {
							map.put(parsedLine1[0].trim(), parsedLine1[1].trim());
						}
					}
				}

				readLine = reader.readLine() ;
			}

			// A file made only of comments or short lines leaves the map empty, which is reported
			// as a configuration error.
			if(map.isEmpty())
				throw new MDBException(ErrorCode.ERR_CONFIG, "Fail to get Policy Information from encFile.");

			// Entries are numbered 1..POLICY_NUM. If POLICY_NUM is missing, parseInt(null) throws
			// NumberFormatException, and the catch below turns it into ERR_GENERAL.
			policyNumber = Integer.parseInt((String) map.get("POLICY_NUM"));
			if(policyNumber < 1)
				throw new MDBException(ErrorCode.ERR_CONFIG, "Fail to get Policy Information from encFile.");

			// keyType "POL" selects the Policy branch. Any other value, including null, selects
			// the KeyPolicy branch.
			if("POL".equals(keyType)) {

				int cnt = 1;
				// Linear search by suffix, using the first match only. With POLICY_NUM=2 and
				// policyName "b": cnt=1 sees POLICY_NAME-1=a and moves on; cnt=2 matches, giving
				// ENC_TYPE-2=b, PLAIN_LEN-2=15 and RESULT_TYPE-2=NULL.
				while(cnt <= policyNumber) {

					if(!policyName.equals(map.get("POLICY_NAME-"+cnt))) {

						cnt++;
						continue;
					}

					policy = new Policy();

					policy.policyName = policyName;
					// This format has no separate key-name field, so the key name is set to the
					// policy name.
					policy.keyName = policyName;
					policy.encryptionType = (String) map.get("ENC_TYPE-"+cnt);
					// A missing or non-numeric PLAIN_LEN-n throws NumberFormatException, which
					// surfaces as ERR_GENERAL.
					policy.plainTextLength = Integer.parseInt((String) map.get("PLAIN_LEN-"+cnt));
					policy.resultType = (String) map.get("RESULT_TYPE-"+cnt);

					break;
				}

				// Reached when no POLICY_NAME-1..n equals the requested name.
				if(policy == null) {
					throw new MDBException(ErrorCode.ERR_CONFIG, "Policy Information does not exist.");
				}

				return policy;
			}
			else {

				int cnt = 1;
				while(cnt <= policyNumber) {
					
					// The match again uses POLICY_NAME-n. The key fields are then read from ALG-n,
					// KEYLEN-n, ALG_MODE-n, KEY-n, IV-n and PADDING-n with the same suffix.
					if(!policyName.equals(map.get(new StringBuffer("POLICY_NAME-").append(cnt).toString()))) {

						cnt++;
						continue;
					}

					keyPolicy = new KeyPolicy();

					keyPolicy.name = policyName; //policyName, keyName

					algName = (String) map.get(new StringBuffer("ALG-").append(cnt).toString());
					keyPolicy.algorithm = CommonUtil.parseAlgorithmName(algName);

					keyLength = (String) map.get(new StringBuffer("KEYLEN-").append(cnt).toString());
					// KEYLEN-n is mandatory: a missing value gives parseInt(null), which throws.
					keyPolicy.keyLength = Integer.parseInt(keyLength);

					algMode = (String) map.get(new StringBuffer("ALG_MODE-").append(cnt).toString());
					keyPolicy.algorithmMode = algMode;
					// Absent KEY-n, IV-n or PADDING-n keys simply leave null in the fields; they
					// are not treated as errors.
					keyPolicy.key = (String) map.get(new StringBuffer("KEY-").append(cnt).toString());
					keyPolicy.iv = (String) map.get(new StringBuffer("IV-").append(cnt).toString());
					keyPolicy.padding = (String) map.get(new StringBuffer("PADDING-").append(cnt).toString());
					
					break;
				}

				// Reached when no numbered entry carries the requested name.
				if(keyPolicy == null) {
					throw new MDBException(ErrorCode.ERR_CONFIG, "Key Policy Information does not exist.");
				}

				return keyPolicy;
			}

		} catch(Exception e) {
			// Every exception is rewrapped here with ERR_GENERAL, keeping the original message and
			// stack trace. This includes the ERR_CONFIG MDBExceptions thrown above and
			// ERR_IO/ERR_READ from the file reader.
			throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
		} finally {
			// stream close
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {}
			}
			// Runs after the return value is computed, so the returned object is unaffected by
			// clearing the map.
			if(!map.isEmpty()) {
				map.clear();
				map = null;
			}
		}

	}//FUNCION end

	/**
	 * Policy Name과 일치하는 Policy 정보를 policy file에서 찾아 반환하는 함수이다.
	 *
	 * @param fullPath  policy 파일의 전체 dir 경로 (파일명 포함).
	 * @param policyName 찾고자 하는 Policy 이름을 나타낸다.
	 * @return  일치하는 policy 항목을 찾으면 Policy 객체가 반환되고, 없다면 null이 반환된다.
	 * @exception  MDBException
	 */
	public static Policy findPolicyInfo(String fullPath, String policyName) throws MDBException {
		Policy entry = null;
		BufferedReader reader = null;
		String readLine = null;
		String parsedLine = "";
		String[] parsedLine1 = null;

		if(fullPath == "" || fullPath == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Policy file full path is null.");

		if(policyName == "" || policyName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Policy name is null.");

		try {

			// Unlike loadPolicyEntry, this reader expects one pipe-delimited entry per line and
			// returns null instead of throwing when nothing matches.
			String decryptedContents = readDecryptedPolicyFile(fullPath);
			reader = new BufferedReader(new StringReader(decryptedContents));

			readLine = reader.readLine() ;

			while(readLine != "" && readLine != null) {

				parsedLine = readLine.trim();

				if(!parsedLine.startsWith("#")) {

					if(parsedLine.length() > 2) { //same as "if(parsedLine.length() >= 3) {"

						// '|' is a regex metacharacter, so it is escaped to split on the literal
						// pipe.
						parsedLine1 = CommonUtil.splitByRegex(parsedLine, "\\|");
						//policyName(String)|keyName(String)|encryptionType(String)|plainTextLength(int)|resultType(String)

						if(parsedLine1.length >= 5) {

							// Lines with fewer than five fields are skipped and extra fields are
							// ignored. The first line whose first field equals the name wins. For
							// example, "A|B|C|16|D" gives policyName A, keyName B, encryptionType
							// C, length 16 and resultType D.
							if(policyName.equals(parsedLine1[0])) {

								entry = new Policy();

								entry.policyName = parsedLine1[0];
								entry.keyName = parsedLine1[1];
								entry.encryptionType = parsedLine1[2];
								// A non-numeric fourth field throws NumberFormatException,
								// reported as ERR_GENERAL.
								entry.plainTextLength = Integer.parseInt(parsedLine1[3]);
								entry.resultType = parsedLine1[4];

								break;
							}
						}
					}
				}
				readLine = reader.readLine() ;
			}

		} catch(Exception e) {

			throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
		} finally {
			// stream close
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {}
			}
		}

		// Null here means the file was read but no line's first field matched.
		return entry;
	}

	/**
	 * Key Name과 일치하는 Key Policy 객체를 key policy file로 부터 찾아 반환해 주는 함수이다.
	 *
	 * @param fullPath key policy 파일의 전체 dir 경로 (파일명 포함).
	 * @param keyName 찾고자 하는 Key Policy 이름을 나타낸다.
	 * @return  일치하는 Key 정보를 갖는 KeyPolicy 객체가 반환되고, 없다면 null이 반환된다.
	 * @exception  MDBException
	 */
	public static KeyPolicy findKeyPolicy(String fullPath, String keyName) throws MDBException {
		KeyPolicy entry = null;
		BufferedReader reader = null;
		String readLine = null;
		String parsedLine = "";
		String[] parsedLine1 = null;

		if(fullPath == "" || fullPath == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Key Policy file full path is null.");

		if(keyName == "" || keyName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Key name is null.");

		try {

			String decryptedContents = readDecryptedPolicyFile(fullPath);
			reader = new BufferedReader(new StringReader(decryptedContents));

			readLine = reader.readLine() ;

			// EOF(읽을 내용이 없을 때)가 될 때까지 
			while(readLine != "" && readLine != null) {

				// 한 줄씩 읽어(#으로 시작하는 comment는 예외처리) 일치하는 항목을 찾는다.
				parsedLine = readLine.trim();

				if(!parsedLine.startsWith("#")) {

					if(parsedLine.length() > 2) { //same as "if(parsedLine.length() >= 3) {

						// Seven pipe-delimited fields in the order shown below. The key and IV are
						// kept as the strings found in the file.
						parsedLine1 = CommonUtil.splitByRegex(parsedLine, "\\|");
						//name(String)|algorithm(String)|keyLength(int)|padding(String)|algorithmMode(String)|key(String)|iv(String)

						if(parsedLine1.length >= 7) {

							// Lines with fewer than seven fields are skipped; the first line whose
							// name field matches is used.
							if(keyName.equals(parsedLine1[0])) {

								entry = new KeyPolicy();

								entry.name = parsedLine1[0];
								entry.algorithm = CommonUtil.parseAlgorithmName(parsedLine1[1]);
								// The third field must be an integer or the whole call fails with
								// ERR_GENERAL.
								entry.keyLength = Integer.parseInt(parsedLine1[2]);
								entry.padding = parsedLine1[3];
								entry.algorithmMode = parsedLine1[4];
								entry.key = parsedLine1[5];
								entry.iv = parsedLine1[6];

								break;
							}
						}
					}
				}

				readLine = reader.readLine() ;
			}

		} catch(Exception e) {

			throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
		} finally {
			// stream close
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {}
			}
		}

		// Returns null when no line matched, rather than throwing.
		return entry;
	}

	/**
	 * IP 기반으로 접근을 제어하기 위한 Policy 객체들을 ip access permission file로 부터 읽어 반환해 주는 함수이다.
	 *
	 * @param fullPath ip access permission 파일의 전체 경로 (파일명 포함).
	 * @return  name 및 value 정보를 갖는 IpAccess 객체들이 List 형태로 반환된다.
	 * @exception  MDBException
	 */
	public static ArrayList loadIpAccessPermissions(String fullPath) throws MDBException {
		// Collects every qualifying line, not just one match. Order follows the file and duplicate
		// names are kept.
		ArrayList entries = new ArrayList();
		BufferedReader reader = null;
		String readLine = null;
		String parsedLine = "";
		String[] parsedLine1 = null;
		IpAccess entry = null;

		if(fullPath == "" || fullPath == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Ip Access Permission file full path is null.");

		try {

			String decryptedContents = readDecryptedPolicyFile(fullPath);
			reader = new BufferedReader(new StringReader(decryptedContents));

			readLine = reader.readLine() ;

			while(readLine != "" && readLine != null) {

				parsedLine = readLine.trim();

				if(!parsedLine.startsWith("#")) {

					if(parsedLine.length() > 2) { //same as "if(parsedLine.length() >= 3) {

						// Lines with at least two fields become entries; fields after the second
						// are ignored.
						parsedLine1 = CommonUtil.splitByRegex(parsedLine, "\\|");
						//name(String)|value(String)

						if(parsedLine1.length >= 2) {

							entry = new IpAccess();
							entry.name = parsedLine1[0];
							entry.value = parsedLine1[1];

							entries.add(entry);
						}
					}
				}

				readLine = reader.readLine() ;
			}

		} catch(Exception e) {

			throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
		} finally {
			// stream close
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {}
			}
		}

		// The result may be empty if the file has content but no line with two fields. A file with
		// no content at all is rejected earlier by readDecryptedPolicyFile.
		return entries;
	}

	/**
	 * MAC Address 기반으로 접근을 제어하기 위한 Policy 객체들을 mac access permission file로 부터 읽어 반환해 주는 함수이다.
	 *
	 * @param fullPath mac access permission 파일의 전체 경로 (파일명 포함).
	 * @return  name 및 value 정보를 갖는 MacAccess 객체들이 List 형태로 반환된다.
	 * @exception  MDBException
	 */
	public static ArrayList loadMacAccessPermissions(String fullPath) throws MDBException {
		// Same parsing as loadIpAccessPermissions, but each line produces a MacAccess entry.
		ArrayList entries = new ArrayList();
		BufferedReader reader = null;
		String readLine = null;
		String parsedLine = "";
		String[] parsedLine1 = null;
		MacAccess entry = null;

		if(fullPath == "" || fullPath == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "MAC Access Permission file full path is null.");

		try {

			String decryptedContents = readDecryptedPolicyFile(fullPath);
			reader = new BufferedReader(new StringReader(decryptedContents));

			readLine = reader.readLine() ;

			while(readLine != "" && readLine != null) {

				parsedLine = readLine.trim();

				if(!parsedLine.startsWith("#")) {

					if(parsedLine.length() > 2) { //same as "if(parsedLine.length() >= 3) {

						// Lines with at least two pipe-delimited fields become entries, in file
						// order.
						parsedLine1 = CommonUtil.splitByRegex(parsedLine, "\\|");
						//name(String)|value(String)

						if(parsedLine1.length >= 2) {

							entry = new MacAccess();
							entry.name = parsedLine1[0];
							entry.value = parsedLine1[1];

							entries.add(entry);
						}
					}
				}

				readLine = reader.readLine() ;
			}

		} catch(Exception e) {

			throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
		} finally {
			// stream close
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {}
			}
		}

		return entries;
	}

	/**
	 * user access permission 정보들을 읽어 반환해 주는 함수이다.
	 *
	 * @param fullPath user access permission 파일의 전체 경로 (파일명 포함).
	 * @return  user access permission 정보를 갖는 UserAccess 객체들이 List 형태로 반환된다.
	 * @exception  MDBException
	 */
	public static ArrayList loadUserAccessPermissions(String fullPath) throws MDBException {
		// Each line with at least ten pipe-delimited fields becomes one UserAccess. Shorter lines
		// are skipped without error.
		ArrayList entries = new ArrayList();
		BufferedReader reader = null;
		String readLine = null;
		String parsedLine = "";
		String[] parsedLine1 = null;
		UserAccess entry = null;

		if(fullPath == "" || fullPath == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "User Access Permission file full path is null.");

		try {

			String decryptedContents = readDecryptedPolicyFile(fullPath);
			reader = new BufferedReader(new StringReader(decryptedContents));

			readLine = reader.readLine() ;

			while(readLine != "" && readLine != null) {

				parsedLine = readLine.trim();

				if(!parsedLine.startsWith("#")) {

					if(parsedLine.length() > 2) { //same as "if(parsedLine.length() >= 3) {

						parsedLine1 = CommonUtil.splitByRegex(parsedLine, "\\|");

						if(parsedLine1.length >= 10) {

							entry = new UserAccess();

							// Field order is policy, user, encrypt permission, decrypt permission,
							// mask value, from/to date, from/to time, then week. All ten are kept
							// as raw strings, with no date or time parsing here.
							entry.policyName = parsedLine1[0];
							entry.userName = parsedLine1[1];
							entry.encryptPermission = parsedLine1[2];
							entry.decryptPermission = parsedLine1[3];
							entry.maskValue = parsedLine1[4];
							entry.validFromDate = parsedLine1[5];
							entry.validToDate = parsedLine1[6];
							entry.validFromTime = parsedLine1[7];
							entry.validToTime = parsedLine1[8];
							entry.permitWeek = parsedLine1[9];

							entries.add(entry);
						}
					}
				}

				readLine = reader.readLine() ;
			}

		} catch(Exception e) {

			throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
		} finally {
			// stream close
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {}
			}
		}

		return entries;
	}

	/**
	 * SolleDex 응용S/W 접근 permission 정보들을 읽어 반환해 주는 함수이다.
	 *
	 * @param fullPath application access permission 파일의 전체 경로 (파일명 포함).
	 * @return  SolleDex 응용S/W 접근 permission 정보를 갖는 AppAccess 객체들이 List 형태로 반환된다.
	 * @exception  MDBException
	 */
	public static ArrayList loadAppAccessPermissions(String fullPath) throws MDBException {
		// Same two-field parsing as the IP and MAC loaders, but each line produces an AppAccess
		// entry.
		ArrayList entries = new ArrayList();
		BufferedReader reader = null;
		String readLine = null;
		String parsedLine = "";
		String[] parsedLine1 = null;
		AppAccess entry = null;

		if(fullPath == "" || fullPath == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Application Access Permission file name is null.");

		try {

			String decryptedContents = readDecryptedPolicyFile(fullPath);
			reader = new BufferedReader(new StringReader(decryptedContents));

			readLine = reader.readLine() ;

			while(readLine != "" && readLine != null) {

				parsedLine = readLine.trim();

				if(!parsedLine.startsWith("#")) {

					if(parsedLine.length() > 2) { //same as "if(parsedLine.length() >= 3) {

						parsedLine1 = CommonUtil.splitByRegex(parsedLine, "\\|");
						//name(string)|value(string)

						if(parsedLine1.length >= 2) {

							// Only the first two fields are used; any further fields are ignored.
							entry = new AppAccess();
							entry.name = parsedLine1[0];
							entry.value = parsedLine1[1];

							entries.add(entry);
						}
					}
				}

				readLine = reader.readLine() ;
			}

		} catch(Exception e) {

			throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
		} finally {
			// stream close
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {}
			}
		}

		return entries;
	}

	/**
	 * @param workingDir Server 설정 파일이 존재하는 디렉토리 경로를 나타낸다. '/' 또는 '\\'로 끝나지 않으면 '/'가 추가된다.
	 * @param fileName  Server 설정 파일명을 나타낸다.
	 * @return  SolleDex Server 환경 설정 정보를 담고 있는 객체가 반환된다.
	 * @exception  MDBException
	 */
	public static PolicyConfig loadServerConfig(String workingDir, String fileName) throws MDBException {
		// Fields not assigned below keep whatever defaults PolicyConfig gives them.
		PolicyConfig config = new PolicyConfig();
		InputStream reader = null;
		Properties prop = null;
		int serverNum = 0;

		// An empty workingDir is accepted. It then gains a trailing '/', so the file is opened as
		// "/" + fileName.
		if(workingDir == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Working Directory Path is null.");

		if(fileName == "" || fileName == null || fileName.length() < 1)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Server Property file name is null.");

		try {
			// 전달된 Path(폴더)가 '/' 또는 '\\'로 종료되는지 체크하고, 
			// 아니면 '/'를 추가한다.
			if(!workingDir.endsWith("/") && !workingDir.endsWith("\\")) {
				workingDir = workingDir + "/";
			}
			
			prop = new Properties();

			// A missing file throws FileNotFoundException, which the catch below turns into
			// ERR_GENERAL.
			reader = new FileInputStream(new File(workingDir + fileName));

			prop.load(reader);

	        // One variable is reused for every property lookup in turn.
	        String logProperties = null;

			logProperties = prop.getProperty("LOGPROPERTIES");
			if(logProperties != "" && logProperties != null) {
				config.logProperties = logProperties.trim();
			}

			logProperties = prop.getProperty("HOWTOGET");
			if(logProperties != "" && logProperties != null) {
				// A non-numeric HOWTOGET fails the whole load. An absent one defaults to mode 3.
				config.howToGetPolicy = Integer.parseInt(logProperties.trim());
			}
			else {
				config.howToGetPolicy = 3;
			}

			// FILE_POLICY가 true이면 HOWTOGET을 4로 설정한다.
			if(config.howToGetPolicy != 4) {

				// FILE_POLICY=true (any case) forces mode 4 regardless of HOWTOGET. For example,
				// HOWTOGET=2 with FILE_POLICY=TRUE ends as 4, so the five file-name checks for
				// mode 2 are skipped.
				logProperties = prop.getProperty("FILE_POLICY");
				if(logProperties != "" && logProperties != null) {
					if("true".equalsIgnoreCase(logProperties.trim())) {
						config.howToGetPolicy = 4;
					}
				}
			}

			logProperties = prop.getProperty("FNAME_INTEGPOL");
			if(logProperties != "" && logProperties != null) {
				config.integratedFileName = logProperties.trim();
			}

			logProperties = prop.getProperty("FNAME_POLICY");
			if(logProperties != "" && logProperties != null) {
				config.policyFileName = logProperties.trim();
			}

			logProperties = prop.getProperty("FNAME_KEYPOL");
			if(logProperties != "" && logProperties != null) {
				config.keyPolicyFileName = logProperties.trim();
			}

			logProperties = prop.getProperty("FNAME_APPACP");
			if(logProperties != "" && logProperties != null) {
				config.appAPFileName = logProperties.trim();
			}

			logProperties = prop.getProperty("FNAME_IPAACP");
			if(logProperties != "" && logProperties != null) {
				config.ipAPFileName = logProperties.trim();
			}

			logProperties = prop.getProperty("FNAME_USRACP");
			if(logProperties != "" && logProperties != null) {
				config.userAPFileName = logProperties.trim();
			}

			logProperties = prop.getProperty("PECULIAR_MODE");
			if(logProperties != "" && logProperties != null) {
				// Upper-cased so later comparisons need not care about case; absent means the
				// empty string.
				config.peculiarMode = logProperties.trim().toUpperCase();
			}
			else {
				config.peculiarMode = "";
			}

			logProperties = prop.getProperty("ALLOW_NULL_VALUES");
			if(logProperties != "" && logProperties != null) {
				// Only "true", ignoring case, gives true; any other text or an absent key gives
				// false.
				config.allowNullValues = "true".equalsIgnoreCase(logProperties.trim()) ? true : false;
			}
			else {
				config.allowNullValues = false;
			}

			logProperties = prop.getProperty("LICENSE");
			if(logProperties != "" && logProperties != null) {
				config.licensePath = logProperties.trim();
			}
			else {
				config.licensePath = "";
			}

			logProperties = prop.getProperty("STATISTICS_ALL");
			if(logProperties != "" && logProperties != null) {
				config.statisticsAll = "true".equalsIgnoreCase(logProperties.trim()) ? true : false;
			}
			else {
				config.statisticsAll = false;
			}

			logProperties = prop.getProperty("ENCODING");
			if(logProperties != "" && logProperties != null) {
				config.encoding = logProperties.trim();
			}

			// Unlike the flags above, an absent PACKET_TRACE leaves the field at its default.
			logProperties = prop.getProperty("PACKET_TRACE");
			if(logProperties != "" && logProperties != null) {
				config.packetTrace = "true".equalsIgnoreCase(logProperties.trim()) ? true : false;
			}

			// "false" and "ignore" map to 0, "warn" maps to 2, and any other non-empty value maps
			// to 1. An absent key leaves the default untouched.
			logProperties = prop.getProperty("CHECK_SQUARE_BRACKET");
			if(logProperties != "" && logProperties != null) {

				if("false".equalsIgnoreCase(logProperties.trim())) {
					config.checkSquareBracket = 0;
				}
				else if("ignore".equalsIgnoreCase(logProperties.trim())) {
					config.checkSquareBracket = 0;
				}
				else if("warn".equalsIgnoreCase(logProperties.trim())) {
					config.checkSquareBracket = 2;
				}
				else {
					config.checkSquareBracket = 1;
				}
			}

			// G/W IP, Port 정보 settings
			logProperties = prop.getProperty("SERVER_NUM");
			if(logProperties != "" && logProperties != null) {
				// serverNum also bounds the loop below; a non-numeric value fails the load.
				serverNum = Integer.parseInt(logProperties.trim());

				config.serverCount = serverNum;
			}
			else {
				config.serverCount = 0;
			}

			// 번호를 두 자리(01, 02, ...)로 만든다.
			NumberFormat nf = NumberFormat.getInstance();
			// Pads the index to two digits, so server 1 reads IP01, PORT01 and SOCKET_TIMEOUT01.
			// Index 12 reads IP12.
			nf.setMaximumFractionDigits(0);
			nf.setMinimumFractionDigits(0);
			nf.setMinimumIntegerDigits(2);

			// The loop does not run when serverNum is 0 or negative. ID and PWD have no suffix, so
			// every server gets the same credentials. A missing IP, PORT or timeout leaves that
			// ServerInfo field at its default.
			for(int loop__ = 1; loop__ <= serverNum; loop__++) {

				ServerInfo serverInfo = new ServerInfo();

				//Gateway IP
				logProperties = prop.getProperty("IP"+nf.format(loop__));
				if(logProperties != "" && logProperties != null) {
					serverInfo.serverIp = logProperties.trim();
				}

				//Gateway PORT
				logProperties = prop.getProperty("PORT"+nf.format(loop__));
				if(logProperties != "" && logProperties != null) {
					serverInfo.serverPort = Integer.parseInt(logProperties.trim());
				}

				//Socket TimeOut
				logProperties = prop.getProperty("SOCKET_TIMEOUT"+nf.format(loop__));
				if(logProperties != "" && logProperties != null) {
					serverInfo.timeout = Integer.parseInt(logProperties.trim());
				}

				logProperties = prop.getProperty("ID");
				if(logProperties != "" && logProperties != null) {
					serverInfo.user = logProperties.trim();
				}

				logProperties = prop.getProperty("PWD");
				if(logProperties != "" && logProperties != null) {
					serverInfo.password = logProperties.trim();
				}

				// One entry is added per iteration, even if none of its keys were present.
				config.serverList.add(serverInfo);
			}

			// Only "true", ignoring case, enables this flag; anything else, including absence,
			// disables it.
			logProperties = prop.getProperty("ACC_IGNORE");
			if(logProperties != "" && logProperties != null) {
				if("true".equalsIgnoreCase(logProperties.trim())) {
					config.ignoreAccess = true;
				}
				else {
					config.ignoreAccess = false;
				}
			}
			else {
				config.ignoreAccess = false;
			}

			logProperties = prop.getProperty("RET_ORIG");
			if(logProperties != "" && logProperties != null) {
				if("true".equalsIgnoreCase(logProperties.trim())) {
					config.retOrig = true;
				}
				else {
					config.retOrig = false;
				}
			}
			else {
				config.retOrig = false;
			}

			// 필수 설정값 체크
			if(config.howToGetPolicy < 1 || config.howToGetPolicy > 4) {
				// HOWTOGET must end up in 1..4, otherwise the load fails.
				throw new Exception("Invalid Server Config Parameter (HOWTOGET) - " + config.howToGetPolicy);
			}

			//file을 사용하는 모드.
			if(config.howToGetPolicy == 1) {

				// Mode 1 needs only the integrated policy file name.
				if(config.integratedFileName != "" && config.integratedFileName != null && config.integratedFileName.length() >= 1) {}
				else {
					throw new Exception("Invalid Server Config Parameter (FNAME_INTEGPOL)");
				}
			}
			else if(config.howToGetPolicy == 2) {

				// Mode 2 needs all five separate file names. The first missing one is named in the
				// error.
				if(config.policyFileName != "" && config.policyFileName != null && config.policyFileName.length() >= 1) {}
				else {
					throw new Exception("Invalid Server Config Parameter (FNAME_POLICY)");
				}

				if(config.keyPolicyFileName != "" && config.keyPolicyFileName != null && config.keyPolicyFileName.length() >= 1) {}
				else {
					throw new Exception("Invalid Server Config Parameter (FNAME_KEYPOL)");
				}

				if(config.appAPFileName != "" && config.appAPFileName != null && config.appAPFileName.length() >= 1) {}
				else {
					throw new Exception("Invalid Server Config Parameter (FNAME_APPACP)");
				}

				if(config.ipAPFileName != "" && config.ipAPFileName != null && config.ipAPFileName.length() >= 1) {}
				else {
					throw new Exception("Invalid Server Config Parameter (FNAME_IPAACP)");
				}

				if(config.userAPFileName != "" && config.userAPFileName != null && config.userAPFileName.length() >= 1) {}
				else {
					throw new Exception("Invalid Server Config Parameter (FNAME_USRACP)");
				}
			}
			else if(config.howToGetPolicy == 3) {

				// Mode 3 needs at least one server; since the loop adds one entry per index, this
				// effectively requires SERVER_NUM >= 1. Mode 4 has no further checks.
				if(config.serverCount < 1 || config.serverCount != config.serverList.size()) {
					throw new Exception("Invalid Server Config Parameter");
				}
			}

			return config;
		} catch(Exception e) {
			// Both the validation Exceptions above and any parse or IO errors leave as
			// ERR_GENERAL.
			throw new MDBException(ErrorCode.ERR_GENERAL, e.getMessage(), e.getStackTrace());
		} finally {
			// stream close
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch(IOException e) {}
			}

			// The Properties object is cleared after the config has taken the values it needs.
			if(prop != null) {
				prop.clear();
				prop = null;
			}
		}
	}

	/**
	 * Derives keySize bytes by Base64-decoding the seed, hashing the decoded bytes with SHA-256
	 * and keeping the leading bytes. Sizes below 16 are rejected, and the 32-byte digest bounds
	 * the usable size from above. For keySize 16, bytes 0..15 of the hash are returned.
	 */
	private static byte[] deriveKey(String seed, int keySize) throws MDBException
	{
		MessageDigest digest = null;
		String algorithm = "SHA-256";
		byte[] output = null;

		if(seed == "" || seed == null || seed.length() < 1)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "input data is null");

		if(keySize < 16)
			throw new MDBException(ErrorCode.ERR_LENGTH, "invalid lenth");

		try {
			digest = MessageDigest.getInstance(algorithm);

			// The hash covers the decoded bytes, not the Base64 text, so changing the seed's
			// encoding changes the key.
			byte[] b64 = Base64.decodeBase64(seed.getBytes());

			byte[] hash = digest.digest(b64);

			if(hash == null)
				throw new MDBException(ErrorCode.ERR_HASH, "Fail to gen Hash value");

			output = new byte[keySize];
			if(output.length < keySize)
				throw new MDBException(ErrorCode.ERR_LENGTH, "output is samller than requested len");

			// The copy happens before the hash is scrambled, so the returned bytes are the plain
			// leading digest bytes.
			System.arraycopy(hash, 0, output, 0, keySize);

			// 복사가 끝난 hash 값을 뒤섞는다.
			swapKeyHalves(hash);

		} catch(NoSuchAlgorithmException e) {
			throw new MDBException(ErrorCode.ERR_CIPHER_INIT, e.getMessage(), e.getStackTrace());
		} finally {
			// Resets the digest on every exit path, including after an exception.
			if(digest != null) {
				digest.reset();
				digest = null;
			}
		}

		return output;
	}

	/**
	 * Swaps, in place, each even offset i of the first half with offset size+i. For a 32-byte
	 * array, size is 16, so pairs 0↔16, 2↔18, …, 14↔30 swap and odd offsets stay put. In an
	 * odd-length array the last byte is never touched.
	 */
	private static void swapKeyHalves(byte[] key)
	{
		int size = 0;
		byte temp = (byte) 0x00;

		// Null or empty input is a no-op, not an error.
		if(key == null || key.length < 1) return;

		size = key.length/2;

		for(int i = 0; i < size; i+=2) {
			temp = key[size+i+0];
			key[size+i+0] = key[i+0];
			key[i+0] = temp;
		}
	}

	/**
	 * Returns the file as text with CRLF after each kept line. Lines starting with '[' are
	 * decrypted, other non-empty lines that do not start with '#' are copied, and a result with no
	 * kept lines is rejected.
	 */
	private static String readDecryptedPolicyFile(String fullPath) throws MDBException
	{
		StringBuffer sb = new StringBuffer();
		String temp = "";
		RandomAccessFile reader = null;
		File f = null;
		byte[] b64 = null;

		if(fullPath == "" || fullPath == null || fullPath.length() < 1)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "To be decrypted File path is null.");

		f = new File(fullPath);
		// A directory or missing path fails here with ERR_IO, before any cipher setup.
		if(!f.isFile()) {
			throw new MDBException(ErrorCode.ERR_IO, new StringBuffer("The policy file does not exist. (").append(fullPath).append(")").toString());
		}

		try {
			// The provider is installed before the Cipher lookup that names it through
			// defaultProvider.
			MagicDBAPI.installProvider();

			// generate key
			byte[] key = deriveKey("TWFnaWNEQkFQSV5kcmVhbXNlY3VyaXR5XmtleXZhbA==", 16);
			// Key and IV are both 16 bytes derived from fixed seeds, so every policy file is
			// decrypted with the same pair.
			byte[] iv = deriveKey("TWFnaWNEQkFQSV5kcmVhbXNlY3VyaXR5Xml2dmFs", 16);

			// One cipher instance serves the whole file. Because doFinal returns it to its
			// initialized state, each '[' line is decrypted independently with the same IV.
			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", MagicDBAPI.defaultProvider());
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));

			// RandomAccessFile.readLine maps each byte to one char in the 0–255 range, which is
			// why plain lines are re-encoded as ISO-8859-1 below.
			reader = new RandomAccessFile(fullPath, "r");

			temp = "";
			b64 = null;

			temp = reader.readLine();
			while(temp != null) {

				// Comment and empty lines are dropped before any decryption. Decrypted text is not
				// rechecked here, but the callers skip '#' lines themselves.
				if(!temp.startsWith("#")) {
					if(temp.length() > 0) {

						// '['로 시작하는 line은 Base64로 인코딩된 암호문이다.
						if(temp.startsWith("[")) {
							// Everything after the leading '[' is treated as the Base64
							// ciphertext.
							b64 = Base64.decodeBase64(temp.substring(1));
							// The decrypted bytes become a String in the platform default charset.
							temp = new String(cipher.doFinal(b64));
							sb.append(temp).append("\r\n");

						}
						else {
							// Turns the byte-per-char line back into its raw bytes, then decodes
							// them with the default charset, the same way decrypted lines are
							// decoded.
							sb.append(new String(temp.getBytes("ISO-8859-1"))).append("\r\n");
						}
					}
				}

				temp = "";
				b64 = null;

				temp = reader.readLine();
			}
		} catch (NoSuchAlgorithmException e) {
			throw new MDBException(ErrorCode.ERR_CIPHER_INIT, e.getMessage(), e.getStackTrace());
		} catch (NoSuchProviderException e) {
			throw new MDBException(ErrorCode.ERR_PROVIDER, e.getMessage(), e.getStackTrace());
		} catch (NoSuchPaddingException e) {
			throw new MDBException(ErrorCode.ERR_PADDING, e.getMessage(), e.getStackTrace());
		} catch (InvalidKeyException e) {
			throw new MDBException(ErrorCode.ERR_KEY, e.getMessage(), e.getStackTrace());
		} catch (InvalidAlgorithmParameterException e) {
			throw new MDBException(ErrorCode.ERR_IV, e.getMessage(), e.getStackTrace());
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before its parent IOException, or the
			// IOException clause would take it.
			throw new MDBException(ErrorCode.ERR_IO, e.getMessage(), e.getStackTrace());
		} catch (IOException e) {
			throw new MDBException(ErrorCode.ERR_READ, e.getMessage(), e.getStackTrace());
		} catch (IllegalBlockSizeException e) {
			throw new MDBException(ErrorCode.ERR_BLOCK_SIZE, e.getMessage(), e.getStackTrace());
		} catch (BadPaddingException e) {
			throw new MDBException(ErrorCode.ERR_CIPHER_OPERATION, e.getMessage(), e.getStackTrace());
		} finally {
			try {
				if(reader != null) {
					reader.close();
					reader = null;
				}
			} catch (IOException e){}
		}

		// Rejects files holding only comments or blank lines, so callers never parse empty text.
		if(sb.length() < 1) {
			throw new MDBException(ErrorCode.ERR_CONFIG, "The policy file is empty.");
		}

		return sb.toString();
	}
	
}//CLASS end
