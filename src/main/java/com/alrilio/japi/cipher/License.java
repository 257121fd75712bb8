/*
 * Reads a Base64-encoded license file, parses its DER-style fields and checks an RSA signature
 * over them inside the constructor. findLicenseFile searches several locations in turn, and load
 * decodes the chosen file and hands a stream to the private constructor. The constructor reads the
 * fields in a fixed order and concatenates their content bytes as the signed data. Callers then
 * call validate, which checks the software and company names and then either the expiry date or
 * this host's IP addresses. The formatting methods only render the parsed fields.
 */
package com.alrilio.japi.cipher;

import com.alrilio.japi.exception.InvalidLicensePolicyException;
import com.alrilio.japi.exception.LicenseExpiredException;
import com.alrilio.japi.exception.NotSupportedException;
import com.alrilio.japi.io.VarIntInputStream;
import com.alrilio.japi.mgr.policyManager;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.DateUtil;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.NetworkAddresses;
import com.alrilio.japi.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class License {

	// RSA public key moduli (placeholder values): index 0 for JCAOS licenses, index 1 for all others
	private static final byte[][] publicModulus = {
		new byte[65],
		new byte[257]
	};

	/**
	 * BigInteger reads these bytes as a big-endian positive value, giving the exponent 65537.
	 */
	private static final byte[] publicExponent = { 1, 0, 1 };

	/**
	 * Taken from the outer SEQUENCE header; used only as the starting capacity of the signed-data
	 * buffer.
	 */
	private int length = 0;

	private String version = null;
	private String softwareName = null;
	private String companyName = null;

	private String serialNumber = null;
	private ArrayList hostIDInformation = new ArrayList();
	private ArrayList ipInformation = new ArrayList();
	/**
	 * When present, validate checks only this date and skips the IP rules.
	 */
	private String validity = null;

	private String signature = null;

	/**
	 * Fields are read strictly in order: outer SEQUENCE, four OCTET STRING text fields (version,
	 * software, company, serial), host IDs, IPs, validity, then the signature. If the first tag is
	 * not 0x30, the constructor returns with every field left at its default.
	 */
	private License(VarIntInputStream derInputStream) throws IOException, InvalidKeySpecException,
			NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		int type;
		if ((type = derInputStream.readByte()) == 0x30) {
			length = derInputStream.readVarLength();
		} else {
			return;
		}
		// Only the value bytes of each field are appended, in read order and without tags or
		// lengths. The signer must concatenate the same bytes the same way, or verification fails.
		ByteArrayOutputStream signatureBytes = new ByteArrayOutputStream(length);
		if ((type = derInputStream.readByte()) == 4) {
			byte[] data = derInputStream.readBytes();
			signatureBytes.write(data);
			version = new String(data);
		}
		if ((type = derInputStream.readByte()) == 4) {
			byte[] data = derInputStream.readBytes();
			signatureBytes.write(data);
			softwareName = new String(data);
		}
		if ((type = derInputStream.readByte()) == 4) {
			byte[] data = derInputStream.readBytes();
			signatureBytes.write(data);
			companyName = new String(data);
		}
		if ((type = derInputStream.readByte()) == 4) {
			byte[] data = derInputStream.readBytes();
			signatureBytes.write(data);
			serialNumber = new String(data);
		}
		// Host IDs come either as a SEQUENCE of OCTET STRINGs, read from a nested stream until a
		// tag other than 4 appears, or as a single OCTET STRING. Any other tag stops parsing with
		// NotSupportedException.
		type = derInputStream.readByte();
		switch (type) {
		case 0x30:
			VarIntInputStream hostIDInformationDerInputStream = new VarIntInputStream(new ByteArrayInputStream(
					derInputStream.readBytes()));
			while (hostIDInformationDerInputStream.readRawByte() == 4) {
				byte[] data = hostIDInformationDerInputStream.readBytes();
				signatureBytes.write(data);
				hostIDInformation.add(new String(data));
			}
			break;
		case 4:
			byte[] data = derInputStream.readBytes();
			signatureBytes.write(data);
			hostIDInformation.add(new String(data));
			break;
		default:
			throw new NotSupportedException("hostIDInformation");
		}
		// IP entries accept the same two encodings as host IDs.
		type = derInputStream.readByte();
		switch (type) {
		case 0x30:
			VarIntInputStream ipInformationDerInputStream = new VarIntInputStream(new ByteArrayInputStream(
					derInputStream.readBytes()));
			while (ipInformationDerInputStream.readRawByte() == 4) {
				byte[] data = ipInformationDerInputStream.readBytes();
				signatureBytes.write(data);
				ipInformation.add(new String(data));
			}
			break;
		case 4:
			byte[] data = derInputStream.readBytes();
			signatureBytes.write(data);
			ipInformation.add(new String(data));
			break;
		default:
			throw new NotSupportedException("hostIDInformation");
		}
		if ((type = derInputStream.readByte()) == 4) {
			byte[] data = derInputStream.readBytes();
			signatureBytes.write(data);
			validity = new String(data);
		}

		// Tag 3 (a BIT STRING) is rejected. Tag 4 holds the hex-encoded signature, whose own bytes
		// are never added to the signed data.
		switch (type = derInputStream.readByte()) {
		case 3:
			throw new NotSupportedException("Ability(OPTIONAL)");
		case 4:
			byte[] data = derInputStream.readBytes();
			signature = new String(data);

			// Key 0 is chosen only when the software name is exactly "JCAOS"; every other value
			// uses key 1. A failed check throws SecurityException, so no object is returned.
			boolean verify = verifySignature("JCAOS".equals(this.softwareName) ? 0 : 1, signatureBytes.toByteArray(),
					HexCodec.decode(data));
			if (!verify) {
				throw new SecurityException("Information modified.");
			}
			break;
		}
	}

	private boolean verifySignature(int keys, byte[] signatureBytes, byte[] signature) throws InvalidKeySpecException,
			NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		// Rebuilds the RSA public key from the chosen modulus and the shared exponent, then runs
		// SHA-1 with RSA verification over the concatenated field bytes.
		KeyFactory fact = KeyFactory.getInstance("RSA");
		PublicKey pubKey = fact.generatePublic(new RSAPublicKeySpec(new BigInteger(publicModulus[keys]), new BigInteger(
				publicExponent)));

		Signature sign = Signature.getInstance("SHA1withRSA");
		sign.initVerify(pubKey);
		sign.update(signatureBytes);
		return sign.verify(signature);
	}

	/**
	 * Runs the name check first, then either the date check or the IP check, never both.
	 */
	public void validate() throws ParseException, UnknownHostException {
		if (!MDBUtils.isExist(this.softwareName) || !MDBUtils.isExist(this.companyName)) {
			throw new LicenseExpiredException("Invalid license.");
		}
		// Passes when the software name is "JCAOS" or the company is "SolleDex"; it rejects only
		// when both differ.
		if (!"JCAOS".equals(this.softwareName) && !"SolleDex".equals(this.companyName)) {
			throw new LicenseExpiredException("The unauthorized license.");
		}
		if (MDBUtils.isExist(this.validity)) {
			DateUtil df = new DateUtil("yyyy-MM-dd");
			Date validityDate = df.parse(validity);
			// The license stays valid until one full day (86400000 ms) past the parsed validity
			// instant. If the parser returns the start of the named day, that whole day is still
			// accepted.
			if (System.currentTimeMillis() > validityDate.getTime() + 86400000L) {
				throw new LicenseExpiredException("The license expiration period has expired. - " + validity);
			}
		} else {
			// Without a validity date, at least one IP entry is required.
			if (ipInformation.size() <= 0) {
				throw new InvalidLicensePolicyException();
			} else {
				ArrayList hostIps = new ArrayList();
				ArrayList ifList = new ArrayList();
				NetworkAddresses.collectAddresses(hostIps, ifList);

				if (hostIps.size() <= 0) {
					throw new InvalidLicensePolicyException("Invalid IP address.");
				}
				boolean isValid = false;
				boolean isAllow = false;
				int licenseIpCount = ipInformation.size();
				// The outer loop stops at the first license entry that matches any host address.
				for (int i = 0; i < licenseIpCount && !isValid; i++) {
					String licenseIp = (String) ipInformation.get(i);

					// An entry counts as a range only when "~" appears after its first character.
					// "a~b" is split into inclusive bounds, and any text after a second "~" is
					// ignored.
					if (licenseIp.indexOf("~") > 0) {
						String[] ips = licenseIp.split("~");
						String beginIp = ips[0];
						String endIp = ips[1];

						int hostIpSize = hostIps.size();
						String ip;
						for (int j = 0; j < hostIpSize; j++) {
							ip = (String) hostIps.get(j);

							if (MDBUtils.isExist(ip)) {
								// isAllow records that at least one non-empty host address was
								// compared, so a mismatch is reported only when a comparison
								// actually took place.
								isAllow = true;

								isValid = isAddressInRange(ip, beginIp, endIp);
								if (isValid) {
									break;
								}
							}
						}

					} else if (MDBUtils.isExist(licenseIp)) {
						int hostIpSize = hostIps.size();
						for (int j = 0; j < hostIpSize; j++) {
							String hostIp = (String) hostIps.get(j);
							if (MDBUtils.isExist(hostIp)) {
								isAllow = true;

								// Plain text comparison, so two spellings of the same address do
								// not match.
								if (isValid = hostIp.equals(licenseIp)) {
									break;
								}
							}
						}
					}
				}
				if (!isValid && isAllow) {
					throw new InvalidLicensePolicyException("The IP address does not match. - " + hostIps
							+ ipInformation);
				}

				// Reached only when no validity date is set, so this rejects whenever no
				// comparison happened, for example when every host address is empty.
				if (!isAllow && !MDBUtils.isExist(this.validity)) {
					throw new InvalidLicensePolicyException();
				}
			}
		}
	}

	/**
	 * Same as load(findLicenseFile()); every search, parse or signature failure reaches the
	 * caller.
	 */
	public static License loadDefault() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		return load(findLicenseFile());
	}

	/**
	 * The whole file is read, Base64-decoded and parsed; the returned object has not yet been
	 * checked by validate.
	 */
	public static License load(File file) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		byte[] licenseFileBytes = Base64.decodeBase64(readFileBytes(file));

		return new License(new VarIntInputStream(new ByteArrayInputStream(licenseFileBytes)));
	}

	/**
	 * Catches every failure and returns an empty string instead of throwing.
	 */
	public static String getFilePath() {
		try {
			File lic = findLicenseFile();
			if (lic == null) {
				return "";
			}
			return lic.getCanonicalPath();
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Searches six places in order: the location MDBUtils.getFileLocation gives for this class,
	 * the policy base directory, a fixed per-OS conf directory, the user's home, the classpath
	 * resource, then the policy license path. Each miss is written out through
	 * StringUtil.writeTempFile and the search goes on; only the last step throws.
	 */
	public static File findLicenseFile() throws FileNotFoundException {
		try {
			File file = MDBUtils.getFileLocation(License.class, "jcaos.lic");

			if (file.exists() || file.isFile() || file.canRead()) {
				return file;
			}
			throw new FileNotFoundException("File not found - " + file.getCanonicalPath());
		} catch (FileNotFoundException e) {
			StringUtil.writeTempFile(StringUtil.null2void(e).getBytes());
		} catch (Throwable e) {
			StringUtil.writeTempFile(e);
		}

		try {
			String path = policyManager.getBaseDirPath();
			if (MDBUtils.isExist(path)) {
				File file = new File(path, "jcaos.lic");

				if (file.exists()) {
					return file;
				}
				throw new FileNotFoundException("File not found - " + file.getCanonicalPath());
			}
		} catch (FileNotFoundException e) {
			StringUtil.writeTempFile(StringUtil.null2void(e).getBytes());
		} catch (Throwable e) {
			StringUtil.writeTempFile(e);
		}

		try {
			String basedir = null;
			if (MDBUtils.isOnWindows()) {
				basedir = "C:/ProgramData/SolleDex/conf/";
			} else {
				basedir = "/usr/local/SolleDex/conf/";
			}
			File file = new File(basedir, "jcaos.lic");

			if (file.exists()) {
				return file;
			}
			throw new FileNotFoundException("File not found - " + file.getCanonicalPath());
		} catch (FileNotFoundException e) {
			StringUtil.writeTempFile(StringUtil.null2void(e).getBytes());
		} catch (Throwable e) {
			StringUtil.writeTempFile(e);
		}

		try {
			File file = new File(System.getProperty("user.home"), "jcaos.lic");

			if (file.exists()) {
				return file;
			}
			throw new FileNotFoundException("File not found - " + file.getCanonicalPath());
		} catch (FileNotFoundException e) {
			StringUtil.writeTempFile(StringUtil.null2void(e).getBytes());
		} catch (Throwable e) {
			StringUtil.writeTempFile(e);
		}

		try {
			// A missing resource makes getResource return null, so getPath throws
			// NullPointerException, and the catch below moves on to the final fallback. A found
			// path is URL-decoded (for example %20 becomes a space) and returned without an
			// existence check.
			String path = License.class.getClassLoader().getResource("jcaos.lic").getPath();

			if (path == null) {
				throw new FileNotFoundException("File not found - jcaos.lic");
			}
			return new File(java.net.URLDecoder.decode(path, "UTF-8"));
		} catch (Throwable ex) {
			try {
				String path = policyManager.getLicensePath();

				if (MDBUtils.isExist(path)) {
					File file = new File(path);

					if (file.exists()) {
						return file;
					}
					throw new FileNotFoundException("File not found - " + file.getCanonicalPath());
				}
			} catch (FileNotFoundException e) {
				StringUtil.writeTempFile(StringUtil.null2void(e).getBytes());
			} catch (Throwable e) {
				StringUtil.writeTempFile(e);
			}

			// Reached whenever the fallback path is empty, does not exist or throws.
			throw new FileNotFoundException("File not found - jcaos.lic");
		}
	}

	/**
	 * The buffer is sized from File.length() cast to int and filled by one read call. The stream
	 * is closed in finally even if read throws.
	 */
	protected static byte[] readFileBytes(File targetFile) throws IOException {
		FileInputStream fileInputStream = new FileInputStream(targetFile);
		byte[] licenseBytes = new byte[(int) targetFile.length()];

		try {
			fileInputStream.read(licenseBytes);
		} finally {
			fileInputStream.close();
		}

		return licenseBytes;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		return sb.append("Lincense [version=") //
				.append(version) //
				.append(", softwareName=") //
				.append(softwareName) //
				.append(", companyName=") //
				.append(companyName) //
				.append(", serialNumber=") //
				.append(serialNumber) //
				.append(", hostIDInformation=") //
				.append(hostIDInformation) //
				.append(", ipInformation=") //
				.append(ipInformation) //
				.append(", validity=") //
				.append(validity) //
				.append(", signature=") //
				.append(signature) //
				.append("]") //
				.toString();
	}

	/**
	 * Renders one field per line using StringUtil.NL, framed by separator rules; the version and
	 * signature are left out.
	 */
	public String formatInfo() {
		StringBuffer sb = new StringBuffer();

		return sb.append("=================================================").append(StringUtil.NL) //
			.append("Software name\t: ").append(softwareName) //
			.append(StringUtil.NL) //
			.append("Company name\t: ").append(companyName) //
			.append(StringUtil.NL) //
			.append("Serial number\t: ").append(serialNumber) //
			.append(StringUtil.NL) //
			.append("Host Info.\t: ").append(hostIDInformation) //
			.append(StringUtil.NL) //
			.append("IP address\t: ").append(ipInformation) //
			.append(StringUtil.NL) //
			.append("Validity date\t: ").append(validity) //
			.append(StringUtil.NL) //
			.append("=================================================").append(StringUtil.NL) //
			.toString();
	}

	/**
	 * Converts all three dotted addresses to numbers and includes both ends of the range.
	 */
	private boolean isAddressInRange(String ip, String beginIp, String endIp) {
		long ipNumber = toIpNumber(ip);
		long startIp = toIpNumber(beginIp);
		long endIpNumber = toIpNumber(endIp);

		if (ipNumber >= startIp && ipNumber <= endIpNumber) {
			return true;
		}
		return false;
	}

	private long toIpNumber(String ip) {
		if (ip.indexOf(".") > 0) {
			return parseIpAddress(ip);
		}
		return parseIpAddress(ip);
	}

	private long parseIpAddress(String ip) {
		String[] ips = ip.split("\\.");
		long total = 0;

		for (int i = 0; i < ips.length; ++i) {
			int k = Integer.parseInt(ips[i]);
			total += (k % 256) * Math.pow(256, 3 - i);
		}
		return total;
	}
}
