/*
 * Numeric error codes, grouped by thousands: 1000s general and I/O, 2000s cipher and key handling,
 * 3000s connection and protocol, 4000s database, 5000s policy, key, file, license and server,
 * 6000s arguments and state. Several names are aliases sharing one value, so a code compared by
 * number cannot tell an alias from the name it copies.
 */
package com.alrilio.japi.cipher;

public class ErrorCode {
	/**
	 * The fields are static but not final, so an assignment at runtime changes the code for every
	 * caller.
	 */
	static public int ERR_GENERAL = 1000;
	static public int ERR_NULL_POINTER = 1001;
	static public int ERR_IO = 1002;
	static public int ERR_ENCODING = 1003;
	static public int ERR_TIMEOUT_BASE = 1004;
	static public int ERR_READ = 1005;
	static public int ERR_CONFIG = 1100;

	static public int ERR_CIPHER_INIT = 2000;
	static public int ERR_CIPHER_OPERATION = 2001;
	static public int ERR_ALGORITHM = 2002;
	static public int ERR_PADDING = 2003;
	static public int ERR_BLOCK_SIZE = 2004;
	static public int ERR_IV = 2005;
	static public int ERR_KEY = 2006;
	static public int ERR_PROVIDER = 2007;
	static public int INVALID_KEY = 2008;
	static public int DECRYPT_FAILED = 2009;
	static public int ERR_HASH = 2010;
	/**
	 * Aliases copy the value when the class is initialised; a later change to ERR_ALGORITHM would
	 * not reach NO_SUCH_ALGORITHM.
	 */
	static public int NO_SUCH_ALGORITHM = ERR_ALGORITHM;
	static public int BAD_PADDING = ERR_PADDING;
	static public int ILLEGAL_BLOCK_SIZE = ERR_BLOCK_SIZE;
	static public int KEY_ERROR = ERR_KEY;

	static public int ERR_CONNECTION = 3000;
	static public int ERR_AUTH = 3001;
	/**
	 * ERR_LENGTH aliases this code, and CipherContext throws it for a bad key or IV length.
	 */
	static public int ERR_INVALID_LENGTH = 3002;
	static public int ERR_SESSION = 3003;
	static public int ERR_PROTOCOL = 3004;
	static public int ERR_LENGTH = ERR_INVALID_LENGTH;

	static public int ERR_DATABASE = 4000;
	static public int ERR_QUERY = 4001;
	static public int ERR_RESULT = 4002;

	static public int ERR_POLICY = 5000;
	static public int ERR_KEY_NOT_FOUND = 5001;
	static public int ERR_KEY_EXPIRED = 5002;
	static public int ERR_POLICY_NOT_FOUND = 5003;
	static public int ERR_FILE = 5004;
	static public int ERR_FILE_FORMAT = 5005;
	static public int ERR_LICENSE = 5006;
	static public int ERR_TIMEOUT = 5007;
	static public int ERR_SERVER = 5008;
	static public int ENCRYPT_NOT_ALLOWED = 5009;
	static public int DECRYPT_NOT_ALLOWED = 5010;
	static public int PRODUCT_INFO_ERROR = 5011;
	static public int POLICY_ERROR = ERR_POLICY;
	static public int KEY_NOT_FOUND = ERR_KEY_NOT_FOUND;

	static public int ERR_PARAMETER = 6000;
	static public int ERR_ARGUMENT = 6001;
	static public int ERR_STATE = 6002;
	static public int ERR_UNSUPPORTED = 6003;
	static public int INVALID_FORMAT = 6004;
	static public int INSUFFICIENT_DATA = 6005;
	static public int INVALID_ARGUMENT = ERR_ARGUMENT;
	static public int INVALID_PARAMETER = ERR_PARAMETER;
	static public int UNSUPPORTED_TYPE = ERR_UNSUPPORTED;
}
