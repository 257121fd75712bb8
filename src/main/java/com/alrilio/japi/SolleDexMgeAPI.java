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
	 * 봉투 암호화. 이름은 output 파일의 이름을 사용한다.
	 * @param input
	 * @param output
	 * @param keyFile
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
	public static Marker encrypt(File input, File output, File keyFile)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException,
			InvalidKeySpecException, NoSuchProviderException,
			IllegalBlockSizeException, InvalidParameterSpecException,
			InvalidAlgorithmParameterException, IOException, ParsingException,
			NoSuchModeException, UseOrderException {

		// The name passed on is only the last path element of output, so for output
		// /data/out/a.enc it is "a.enc". A null output throws NullPointerException here, before
		// any file is read.
		return encrypt(input, output, keyFile, output.getName());
	}

	/**
	 * 봉투 암호화.
	 * @param in
	 * @param out
	 * @param keyFile
	 * @param fname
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
	 * @see  EnvelopeCipher#encryptFile(File,File,File,String)
	 */
	public static Marker encrypt(File in, File out, File keyFile, String fname) 
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException,
			InvalidKeySpecException, NoSuchProviderException,
			IllegalBlockSizeException, InvalidParameterSpecException,
			InvalidAlgorithmParameterException, IOException, ParsingException,
			NoSuchModeException, UseOrderException {
		
		// Every argument, fname included, goes unchanged to EnvelopeCipher.encryptFile. Its
		// Marker and its exceptions reach the caller as they are. Because fname is separate from
		// out, it may differ from the output file's real name.
		return EnvelopeCipher.encryptFile(in, out, keyFile, fname);
	}
	
	/**
	 * 봉투 암호화 with PolicyName. 이름은 output 파일의 이름을 사용한다.
	 * @param policyName
	 * @param input
	 * @param output
	 * @param keyFile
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
	public static Marker encrypt(String policyName, File input, File output,
			File keyFile) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, BadPaddingException,
			InvalidKeySpecException, NoSuchProviderException,
			IllegalBlockSizeException, InvalidParameterSpecException,
			InvalidAlgorithmParameterException, IOException, ParsingException,
			NoSuchModeException, UseOrderException {

		// This uses the same naming rule as the overload without a policy: the name is
		// output.getName(), so /data/out/a.enc gives "a.enc". A null output fails here.
		return encrypt(policyName, input, output, keyFile, output.getName());
	}

	/**
	 * 봉투 암호화 with PolicyName.
	 * @param policyName
	 * @param in
	 * @param out
	 * @param keyFile
	 * @param fname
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
	public static Marker encrypt(String policyName, File in, File out,
			File keyFile, String fname) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			BadPaddingException, InvalidKeySpecException,
			NoSuchProviderException, IllegalBlockSizeException,
			InvalidParameterSpecException, InvalidAlgorithmParameterException,
			IOException, ParsingException, NoSuchModeException, UseOrderException {
		// policyName is neither checked nor changed in this class. It goes first to
		// EnvelopeCipher.encryptWithPolicy, followed by the other arguments in the same order.
		return EnvelopeCipher.encryptWithPolicy(policyName, in, out, keyFile, fname);
	}

	/**
	 * 봉투 복호화.
	 * @param input
	 * @param output
	 * @param iv
	 * @param keyFile
	 * @param keyMarker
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
	 * @see EnvelopeCipher#decryptFile(File, File, byte[], File, File) 
	 */
	public static Marker decrypt(File input, File output, byte iv[],
			File keyFile, File keyMarker) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, NoSuchProviderException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException, ParsingException,
			NoSuchModeException, NotForUserException, AlgorithmException,
			ConfirmPasswordException {
		
		// Decryption takes no name argument. The iv array and the keyMarker file go unchanged to
		// EnvelopeCipher.decryptFile, and its Marker is returned as is.
		return EnvelopeCipher.decryptFile(input, output, iv, keyFile, keyMarker); 		
	}

	/**
	 * 봉투 복호화 with PolicyName.
	 * @param policyName
	 * @param input
	 * @param output
	 * @param iv
	 * @param keyFile
	 * @param keyMarker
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
	public static Marker decrypt(String policyName, File input, File output,
			byte iv[], File keyFile, File keyMarker) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, NoSuchProviderException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException, ParsingException,
			NoSuchModeException, NotForUserException, AlgorithmException,
			ConfirmPasswordException {

		// This is the same pass-through as decrypt without a policy, with policyName added first.
		// The order must match EnvelopeCipher.decryptWithPolicy.
		return EnvelopeCipher.decryptWithPolicy(policyName, input, output, iv, keyFile, keyMarker);
		
	}
}
