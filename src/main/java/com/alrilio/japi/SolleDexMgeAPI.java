package com.alrilio.japi;

import com.dreamsecurity.jcaos.exception.AlgorithmException;
import com.dreamsecurity.jcaos.exception.ConfirmPasswordException;
import com.dreamsecurity.jcaos.exception.NoSuchModeException;
import com.dreamsecurity.jcaos.exception.NotForUserException;
import com.dreamsecurity.jcaos.exception.ParsingException;
import com.dreamsecurity.jcaos.exception.UseOrderException;
import com.alrilio.japi.marker.Marker;
import com.alrilio.japi.util.envelope.EnvelopeCipher;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 봉투 암호화 관련 API
 */
public class SolleDexMgeAPI {

	/**
	 * 봉투 암호화. 저장되는 이름은 입력 파일의 이름을 사용한다.
	 * @param certFile the recipient's X.509 certificate
	 * @param inFile the file to encrypt
	 * @param outFile the envelope file to write
	 * @return Marker
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidParameterSpecException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws ParsingException
	 * @throws NoSuchModeException
	 * @throws UseOrderException 
	 * @see #encrypt(File, File, File, String)
	 */
	public static Marker encrypt(File certFile, File inFile, File outFile)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException,
			InvalidKeySpecException, NoSuchProviderException,
			IllegalBlockSizeException, InvalidParameterSpecException,
			InvalidAlgorithmParameterException, IOException, ParsingException,
			NoSuchModeException, UseOrderException {

		// The name stored is only the last path element of the input file, so for
		// /data/in/a.txt it is "a.txt".
		return encrypt(certFile, inFile, outFile, inFile.getName());
	}

	/**
	 * 봉투 암호화.
	 * @param certFile the recipient's X.509 certificate
	 * @param inFile the file to encrypt
	 * @param outFile the envelope file to write
	 * @param fileName the name stored in the envelope, under which decryption writes the file
	 * @return Marker
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidParameterSpecException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws ParsingException
	 * @throws NoSuchModeException
	 * @throws UseOrderException 
	 * @see  EnvelopeCipher#encryptFile2(File,File,File,String)
	 */
	public static Marker encrypt(File certFile, File inFile, File outFile, String fileName) 
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException,
			InvalidKeySpecException, NoSuchProviderException,
			IllegalBlockSizeException, InvalidParameterSpecException,
			InvalidAlgorithmParameterException, IOException, ParsingException,
			NoSuchModeException, UseOrderException {
		
		// Every argument goes unchanged to EnvelopeCipher.encryptFile2. Its Marker and its
		// exceptions reach the caller as they are.
		return EnvelopeCipher.encryptFile2(certFile, inFile, outFile, fileName);
	}
	
	/**
	 * 봉투 암호화 with PolicyName. 저장되는 이름은 입력 파일의 이름을 사용한다.
	 * @param policyName the policy whose cipher wraps the whole envelope file
	 * @param certFile the recipient's X.509 certificate
	 * @param inFile the file to encrypt
	 * @param outFile the envelope file to write
	 * @return Marker
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidParameterSpecException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws ParsingException
	 * @throws NoSuchModeException
	 * @throws UseOrderException 
	 * @see #encrypt(String, File, File, File, String)
	 */
	public static Marker encrypt(String policyName, File certFile, File inFile,
			File outFile) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException,
			InvalidKeySpecException, NoSuchProviderException,
			IllegalBlockSizeException, InvalidParameterSpecException,
			InvalidAlgorithmParameterException, IOException, ParsingException,
			NoSuchModeException, UseOrderException {

		// This uses the same naming rule as the overload without a policy: the name is
		// inFile.getName(), so /data/in/a.txt gives "a.txt".
		return encrypt(policyName, certFile, inFile, outFile, inFile.getName());
	}

	/**
	 * 봉투 암호화 with PolicyName.
	 * @param policyName the policy whose cipher wraps the whole envelope file
	 * @param certFile the recipient's X.509 certificate
	 * @param inFile the file to encrypt
	 * @param outFile the envelope file to write
	 * @param fileName the name stored in the envelope, under which decryption writes the file
	 * @return Marker
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidParameterSpecException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws ParsingException
	 * @throws NoSuchModeException
	 * @throws UseOrderException 
	 * @see  EnvelopeCipher#encryptWithPolicy(String,File,File,File,String)
	 */
	public static Marker encrypt(String policyName, File certFile, File inFile,
			File outFile, String fileName) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			BadPaddingException, InvalidKeySpecException,
			NoSuchProviderException, IllegalBlockSizeException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException,
			IOException, ParsingException, NoSuchModeException, UseOrderException {
		// policyName is neither checked nor changed in this class. It goes first to
		// EnvelopeCipher.encryptWithPolicy, followed by the other arguments in the same order.
		return EnvelopeCipher.encryptWithPolicy(policyName, certFile, inFile, outFile, fileName);
	}

	/**
	 * 봉투 복호화.
	 * @param certFile the holder's X.509 certificate
	 * @param privateKeyFile the holder's encrypted PKCS#8 private key
	 * @param password the private key's password
	 * @param inFile the envelope file to decrypt
	 * @param outDir the folder the file is written to, under the name stored in the envelope
	 * @return Marker
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws ParsingException
	 * @throws NoSuchModeException
	 * @throws NotForUserException
	 * @throws AlgorithmException
	 * @throws ConfirmPasswordException
	 * @see EnvelopeCipher#decryptFile2(File, File, byte[], File, File) 
	 */
	public static Marker decrypt(File certFile, File privateKeyFile, byte password[],
			File inFile, File outDir) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, NoSuchProviderException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException, ParsingException,
			NoSuchModeException, NotForUserException, AlgorithmException,
			ConfirmPasswordException {
		
		// Decryption takes no name argument: the file gets the name stored in the envelope. The
		// arguments go unchanged to EnvelopeCipher.decryptFile2, and its Marker is returned as is.
		return EnvelopeCipher.decryptFile2(certFile, privateKeyFile, password, inFile, outDir);
	}

	/**
	 * 봉투 복호화 with PolicyName.
	 * @param policyName the policy whose cipher wraps the whole envelope file
	 * @param certFile the holder's X.509 certificate
	 * @param privateKeyFile the holder's encrypted PKCS#8 private key
	 * @param password the private key's password
	 * @param inFile the envelope file to decrypt
	 * @param outDir the folder the file is written to, under the name stored in the envelope
	 * @return Marker
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws ParsingException
	 * @throws NoSuchModeException
	 * @throws NotForUserException
	 * @throws AlgorithmException
	 * @throws ConfirmPasswordException
	 * @see EnvelopeCipher#decryptWithPolicy(String, File, File, byte[], File, File)
	 */
	public static Marker decrypt(String policyName, File certFile, File privateKeyFile,
			byte password[], File inFile, File outDir) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, NoSuchProviderException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException, ParsingException,
			NoSuchModeException, NotForUserException, AlgorithmException,
			ConfirmPasswordException {

		// This is the same pass-through as decrypt without a policy, with policyName added first.
		// The order must match EnvelopeCipher.decryptWithPolicy.
		return EnvelopeCipher.decryptWithPolicy(policyName, certFile, privateKeyFile, password, inFile, outDir);
		
	}
}
