/*
 * Loads client-side encryption policies and access rules, caches them in static maps, and enforces
 * them before cipher work. The configuration is read lazily from a conf file that getBaseDirPath
 * locates through a chain of fallbacks; howToGetPolicy in that file chooses whether policies come
 * from an integrated file (1), separate files (2), a list of remote servers (3) or a PolicyFile
 * (4). buildPolicyKey resolves a policy header and its key policy and turns them into a
 * CipherContext, which getPolicy hands out and freePolicy puts back into a per-policy pool. The
 * check methods test user, IP, MAC and application access plus date, time and weekday windows,
 * report each failure to a server and then rethrow it. The access caches use keys of the form
 * "policy][value", and that prefix decides both whether a policy's rules count as loaded and what
 * releasePolicy(String) removes.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.aria.ProviderLoader;
import com.alrilio.japi.exception.DateExpirationException;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.cipher.IpAccess;
import com.alrilio.japi.cipher.CipherContext;
import com.alrilio.japi.cipher.ErrorCode;
import com.alrilio.japi.cipher.AppAccess;
import com.alrilio.japi.cipher.KeyPolicy;
import com.alrilio.japi.cipher.Policy;
import com.alrilio.japi.cipher.PolicyConfig;
import com.alrilio.japi.cipher.ServerInfo;
import com.alrilio.japi.cipher.UserAccess;
import com.alrilio.japi.cipher.MacAccess;
import com.alrilio.japi.net.NetworkInterfaceWrapper;
import com.alrilio.japi.util.CommonUtil;
import com.alrilio.japi.util.DateUtil;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.NetworkAddresses;
import com.alrilio.japi.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * All members are static, so every caller in the process shares the same configuration, caches and
 * context pool; each cache is guarded by synchronizing on the map object itself.
 */
public class policyManager {

	/**
	 * Fixed configuration directories, used only as a later fallback in getBaseDirPath, chosen by
	 * whether MDBUtils reports a Windows host.
	 */
	public static final String BASE_DIR_ON_WINDOWS = "C:/ProgramData/SolleDex/conf/";
	public static final String BASE_DIR_ON_LINUX = "/usr/local/SolleDex/conf/";
	
	/**
	 * A howToGetPolicy of 0 marks this object as not yet loaded, and every getter below then calls
	 * loadConfig while holding this object's monitor.
	 */
	private static PolicyConfig config = new PolicyConfig();

	private static String configFileName = "SolleDex.conf";

	/**
	 * Supplies the current time for verifyTimeRange, formatted with the pattern "HHmm".
	 */
	private static final DateUtil dateUtil = new DateUtil("HHmm");
	
	/**
	 * Policy headers keyed by policy name; an entry is added by buildPolicyKey and removed by
	 * releasePolicy.
	 */
	private static HashMap policyCache = new HashMap();

	/**
	 * Key policies keyed by the policy's keyName, so policies that share a keyName also share one
	 * KeyPolicy entry.
	 */
	private static HashMap keyPolicyCache = new HashMap();

	/**
	 * User rules keyed "policyName][userName", for example "P1][alice", plus "P1][*" for a
	 * wildcard rule.
	 */
	private static HashMap userAccessCache = new HashMap();
	
	/**
	 * Application rules keyed "name][value" and searched with a lowercased application name.
	 */
	private static HashMap appAccessCache = new HashMap();
	
	/**
	 * IP rules keyed "name][value" and matched against the exact address string.
	 */
	private static HashMap ipAccessCache = new HashMap();
	
	/**
	 * MAC rules keyed "name][value" with the value lowercased when it is stored.
	 */
	private static HashMap macAccessCache = new HashMap();
	
	/**
	 * Pool of idle contexts: policy name maps to an inner map from a context's random name to the
	 * context itself.
	 */
	private static HashMap policyKeyCache = new HashMap();
	
	/**
	 * Holds the sentinel "UNDEFINED" until setBaseDirPath or getBaseDirPath stores a real
	 * directory; once set it is never reset.
	 */
	private static String baseDirPath = "UNDEFINED";
	
	/**
	 * Upper bound on the server slots tried in remote mode; getServerInfo returning null ends the
	 * loop earlier.
	 */
	private static int maxServers = 10;
	
	/**
	 * When false, checkIpAC skips the MAC check for every policy.
	 */
	private static boolean macCheckEnabled = true;

	/**
	 * Names of policies whose key policy lacks a valid date or an expired date; buildPolicyKey
	 * maintains this set and checkIpAC skips the MAC check for them.
	 */
	private static final HashSet macCheckExemptPolicies = new HashSet();

	/**
	 * Loaded by name once in getBaseDirPath and then reused.
	 */
	static Class policyLoaderClass;
		
	/**
	 * The first non-empty path wins: when baseDirPath is still "UNDEFINED" it is stored with a
	 * trailing separator added if missing, so "/opt/conf" becomes "/opt/conf/"; later calls, and
	 * calls made after getBaseDirPath has found a directory, change nothing and return the stored
	 * path.
	 */
	public static String setBaseDirPath(String baseDir) throws MDBException {
		String strBaseDirPath = "";
		if (baseDir == "" || baseDir == null || baseDir.length() < 1)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "policyDirFullPath is null.");
		synchronized (baseDirPath) {
			if ("UNDEFINED".equals(baseDirPath)) {
				if (baseDir.endsWith("/") || baseDir.endsWith("\\")) {
					baseDirPath = baseDir;
				} else {
					baseDirPath = new StringBuffer(baseDir).append("/").toString();
				}
			}
			strBaseDirPath = baseDirPath;
		}
		return strBaseDirPath;
	}

	/**
	 * Returns the mode that the fetch methods switch on: 1 integrated file, 2 separate files, 3
	 * remote servers, 4 PolicyFile. If the loaded file itself leaves the value at 0, each call
	 * reads the file again.
	 */
	public static int getHowToGetPolicy() throws MDBException {
		int i = 0;
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			i = config.howToGetPolicy;
		}
		return i;
	}
	
	/**
	 * Unlike the other getters it does not throw: a load failure is printed and the current
	 * logProperties field is returned anyway.
	 */
	public static String getLogProperties() {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				try {
					loadConfig();
				} catch (MDBException e) {
					e.printStackTrace();
				}
			str = config.logProperties;
		}
		return str;
	}

	public static String getIntegratedFileName() throws MDBException {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.integratedFileName;
		}
		return str;
	}

	public static String getPolicyFileName() throws MDBException {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.policyFileName;
		}
		return str;
	}

	public static String getKeyPolicyFileName() throws MDBException {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.keyPolicyFileName;
		}
		return str;
	}

	public static String getAppAPFileName() throws MDBException {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.appAPFileName;
		}
		return str;
	}

	public static String getIpAPFileName() throws MDBException {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.ipAPFileName;
		}
		return str;
	}

	public static String getUserAPFileName() throws MDBException {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.userAPFileName;
		}
		return str;
	}

	/**
	 * serverNum is zero-based and valid from 0 to serverCount - 1; outside that range it returns
	 * null, which the fetch loops use as the signal to stop. The result is a new object carrying
	 * the five fields, so callers that change it do not alter the shared server list.
	 */
	public static ServerInfo getServerInfo(int serverNum) throws MDBException {
		if (serverNum < 0)
			return null;
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			if (config.serverCount < serverNum + 1)
				return null;
			ServerInfo serverInfo = (ServerInfo)config.serverList.get(serverNum);
			ServerInfo copy = new ServerInfo();
			copy.serverIp = serverInfo.serverIp;
			copy.serverPort = serverInfo.serverPort;
			copy.timeout = serverInfo.timeout;
			copy.user = serverInfo.user;
			copy.password = serverInfo.password;
			return copy;
		}
	}

	public static boolean getRetOrig() throws MDBException {
		boolean flag = false;
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			flag = config.retOrig;
		}
		return flag;
	}

	public static String getPeculiarMode() throws MDBException {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.peculiarMode;
		}
		return str;
	}

	public static boolean getAllowNullValues() throws MDBException {
		boolean flag = false;
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			flag = config.allowNullValues;
		}
		return flag;
	}

	public static boolean getStatisticsAll() throws MDBException {
		boolean flag = false;
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			flag = config.statisticsAll;
		}
		return flag;
	}

	public static String getEncoding() throws MDBException {
		String str = "utf-8";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.encoding;
		}
		return str;
	}

	public static boolean isPacketTrace() throws MDBException {
		boolean flag = false;
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			flag = config.packetTrace;
		}
		return flag;
	}

	public static int getCheckSquareBracket() throws MDBException {
		int i = 1;
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			i = config.checkSquareBracket;
		}
		return i;
	}

	/**
	 * A loopback local address is replaced by the first address collected from the network
	 * interfaces, or by "*" when none is found; otherwise the local address string is returned
	 * directly.
	 */
	public static String getLocalHostAddress() throws UnknownHostException {
		InetAddress address = NetworkAddresses.getLocalAddress();
		if (address.isLoopbackAddress()) {
			ArrayList addressList = new ArrayList();
			NetworkAddresses.collectAddresses(addressList, null);
			String str = "*";
			if (addressList.size() > 0)
				str = (String)addressList.get(0);
			return str;
		}
		return address.getHostAddress();
	}

	public static String getLicensePath() throws MDBException {
		String str = "";
		synchronized (config) {
			if (config.howToGetPolicy == 0)
				loadConfig();
			str = config.licensePath;
		}
		return str;
	}

	/**
	 * Returns the cached directory once it is set; otherwise it tries each location below in order
	 * and stores the first one that holds a readable regular config file. Any Throwable in a step
	 * only moves on to the next step, and if all of them fail it throws ERR_QUERY.
	 */
	public static String getBaseDirPath() throws MDBException {
		synchronized (baseDirPath) {
			if (!"UNDEFINED".equals(baseDirPath))
				return baseDirPath;
			try {
				Class loaderClass = policyLoaderClass;
				if (loaderClass == null) {
					try {
						// A missing class turns into NoClassDefFoundError, which the outer catch
						// of Throwable handles by moving on to the fallbacks instead of ending the
						// call.
						loaderClass = Class.forName("com.alrilio.japi.f.a");
					} catch (ClassNotFoundException ex1) {
						throw new NoClassDefFoundError(ex1.getMessage());
					}
					policyLoaderClass = loaderClass;
				}

				// First choice: the config file located relative to the loaded class; a missing or
				// unreadable file throws FileNotFoundException, which also leads into the fallback
				// chain.
				File configFile = MDBUtils.getFileLocation(loaderClass, configFileName);
				if (!configFile.exists() || !configFile.isFile() || !configFile.canRead())
					throw new FileNotFoundException(new StringBuffer("File not found - ").append(configFile.getCanonicalPath()).toString());
				baseDirPath = MDBUtils.getParentFile(configFile).getCanonicalPath();
				return baseDirPath;
			} catch (Throwable th1) {
				// Next: the directory holding the code source of this class, such as the folder
				// that contains its jar.
				try {
					ProtectionDomain domain = policyManager.class.getProtectionDomain();
					CodeSource source = domain.getCodeSource();
					URL url = source.getLocation();
					String path = url.getPath();
					if (path == null)
						throw new MDBException(ErrorCode.ERR_PARAMETER, "Fail to get Copyright Class Path !");
					// Decodes percent-escapes in the URL path, so "%20" becomes a space before the
					// path is used as a file name.
					path = URLDecoder.decode(path, "UTF-8");
					File classpath = new File(path);
					String workDir = MDBUtils.getParent(classpath);
					if (workDir == null)
						throw new MDBException(ErrorCode.ERR_ARGUMENT, "Fail to get workDir Path !");
					File configFile = new File(workDir, configFileName);
					if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
						baseDirPath = MDBUtils.getParent(configFile);
						return baseDirPath;
					}
				} catch (Throwable th3) {
				}
				// Next: the fixed default directory for the operating system.
				try {
					String defaultDir;
					if (MDBUtils.isOnWindows()) {
						defaultDir = BASE_DIR_ON_WINDOWS;
					} else {
						defaultDir = BASE_DIR_ON_LINUX;
					}
					File baseDir = new File(defaultDir);
					File configFile = new File(baseDir, configFileName);
					if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
						// 1. default conf directory
						baseDirPath = MDBUtils.getParent(configFile);
						return baseDirPath;
					}
					// Next: the parent of that default directory.
					configFile = new File(MDBUtils.getParentFile(baseDir), configFileName);
					if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
						// 2. parent of the default conf directory
						baseDirPath = MDBUtils.getParentFile(configFile).getCanonicalPath();
						return baseDirPath;
					}
				} catch (Throwable th3) {
				}
				
				// Next: the config file directly in the user's home directory.
				try {
					String homePath = System.getProperty("user.home");
					File configFile = new File(homePath, configFileName);
					if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
						// 3. User home
						baseDirPath = MDBUtils.getParentFile(configFile).getCanonicalPath();
						return baseDirPath;
					}
				} catch (Throwable th3) {
				}
				try {
					// Next: the MDB_CONFIG_PATH system property, which may name the file itself or
					// the directory that holds it; when the property is unset, new File(null)
					// throws NullPointerException, which this step swallows.
					String configPath = System.getProperty("MDB_CONFIG_PATH");
					File configFile = new File(configPath);
					if (!configFile.isFile())
						configFile = new File(configPath, configFileName);
					if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
						// 4. MDB_CONFIG_PATH system property (file or directory)
						baseDirPath = MDBUtils.getParentFile(configFile).getCanonicalPath();
						return baseDirPath;
					}
				} catch (Throwable th) {
				}

				// Last: a classpath resource with the config file name; a missing resource gives a
				// null URL, and the resulting NullPointerException is swallowed the same way.
				try {
					ClassLoader loader = policyManager.class.getClassLoader();
					URL url = loader.getResource(configFileName);
					String path = url.getPath();
					if (path == null)
						throw new MDBException(ErrorCode.ERR_PARAMETER, "Fail to get Copyright Class Path !");

					path = URLDecoder.decode(path, "UTF-8");
					File classpath = new File(path);

					String workDir = MDBUtils.getParent(classpath);
					if (workDir == null)
						throw new MDBException(ErrorCode.ERR_ARGUMENT, "Fail to get workDir Path !");

					File configFile = new File(workDir, configFileName);
					if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
						baseDirPath = MDBUtils.getParent(configFile);
						return baseDirPath;
					}
				} catch (Throwable th3) {
				}
				throw new MDBException(ErrorCode.ERR_QUERY, new StringBuffer("File not found. - ").append(configFileName).toString());	
			}
		}
	}

	/**
	 * Checks out one idle context from the pool for this policy and removes it there, so two
	 * callers never get the same object; with no idle context it builds a fresh one. Callers hand
	 * it back through freePolicy.
	 */
	public static CipherContext getPolicy(String policyName) throws MDBException {
		
		CipherContext keyObj = null;
		if (policyName == "" || policyName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "policyName is null");
		
		if (policyKeyCache == null)
			return buildPolicyKey(policyName);
		synchronized (policyKeyCache) {
			HashMap keyMap = (HashMap)policyKeyCache.get(policyName);
			if (keyMap == null || keyMap.isEmpty())
				return buildPolicyKey(policyName);
			// Iterates over a copy of the key set so that removing an entry inside the loop does
			// not disturb the iteration.
			Vector keys = new Vector(keyMap.keySet());
			for (int i = 0; i < keys.size(); i++) {
				String key = (String)keys.get(i);
				keyObj = (CipherContext)keyMap.get(key);
				if (keyObj != null) {
					// The inner map is keyed by context name, so this removes exactly the entry
					// that was just read.
					keyMap.remove(keyObj.name);
					break;
				}
			}
			keys.clear();
			if (keyObj == null)
				keyObj = buildPolicyKey(policyName);
			return keyObj;
		}
	}

	/**
	 * Returns a context to the pool under its keyName, which buildPolicyKey sets to the policy
	 * name, and its random name. Freeing the same context twice leaves one entry, because the
	 * second put overwrites the first.
	 */
	public static void freePolicy(CipherContext keyObj) {
		
		if (keyObj == null)
			throw new NullPointerException("keyObj is null");
		if (policyKeyCache == null)
			policyKeyCache = new HashMap();
		synchronized (policyKeyCache) {
			HashMap keyMap = (HashMap)policyKeyCache.get(keyObj.keyName);
			if (keyMap == null) {
				keyMap = new HashMap();
				keyMap.put(keyObj.name, keyObj);
				policyKeyCache.put(keyObj.keyName, keyMap);
			} else {
				keyMap.put(keyObj.name, keyObj);
			}
		}
	}

	/**
	 * Clears the pool and the caches for every policy, so the next check or getPolicy loads
	 * everything again; configuration, baseDirPath and the MAC exemption set are left as they are.
	 */
	public static void releasePolicy() {
		
		if (policyKeyCache != null)
			synchronized (policyKeyCache) {
				Vector keys = new Vector(policyKeyCache.keySet());
				HashMap keyMap = null;
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					keyMap = (HashMap)policyKeyCache.get(key);
					// Inner maps that are already empty are skipped and stay in the pool map;
					// getPolicy treats them the same as a missing entry.
					if (keyMap == null || keyMap.size() < 1)
						continue;
					keyMap.clear();
					policyKeyCache.remove(key);
				}
				keys.clear();
			}
		if (policyCache != null)
			synchronized (policyCache) {
				policyCache.clear();
			}
		if (keyPolicyCache != null)
			synchronized (keyPolicyCache) {
				keyPolicyCache.clear();
			}
		if (userAccessCache != null)
			synchronized (userAccessCache) {
				userAccessCache.clear();
			}
		if (appAccessCache != null)
			synchronized (appAccessCache) {
				appAccessCache.clear();
			}

		if (ipAccessCache != null)
			synchronized (ipAccessCache) {
				ipAccessCache.clear();
			}

		if (macAccessCache != null)
			synchronized (macAccessCache) {
				macAccessCache.clear();
			}
	
	}

	/**
	 * Access entries are removed by their "policy][" prefix. The key policy is dropped only
	 * when this policy was in the policy cache, because its key name comes from there.
	 */
	public static void releasePolicy(String policyName) {

		// An empty or null name does nothing.
		if (policyName == "" || policyName == null)
			return;

		if (policyKeyCache != null)
			synchronized (policyKeyCache) {
				HashMap keyMap = (HashMap)policyKeyCache.get(policyName);
				if (keyMap != null) {
					keyMap.clear();
					policyKeyCache.remove(policyName);
				}
			}
		String keyName = "";
		// The header has to be read before it is removed, because its keyName is the only way to
		// find the matching key policy entry.
		if (policyCache != null)
			synchronized (policyCache) {
				Policy policy = (Policy)policyCache.get(policyName);
				if (policy != null) {
					keyName = policy.keyName;
					policyCache.remove(policyName);
				}
			}

		if (keyPolicyCache != null)
			synchronized (keyPolicyCache) {
				if (keyName != "" && keyName != null && keyPolicyCache.containsKey(keyName))
					keyPolicyCache.remove(keyName);
			}

		if (userAccessCache != null)
			synchronized (userAccessCache) {
				Vector keys = new Vector(userAccessCache.keySet());
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					// The separator keeps the match exact: releasing "P1" removes "P1][alice" but
					// not "P10][bob".
					if (key.startsWith(policyName + "]["))
						userAccessCache.remove(key);
				}
			}

		if (appAccessCache != null)
			synchronized (appAccessCache) {
				Vector keys = new Vector(appAccessCache.keySet());
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					if (key.startsWith(policyName + "]["))
						appAccessCache.remove(key);
				}
			}

		if (ipAccessCache != null)
			synchronized (ipAccessCache) {
				Vector keys = new Vector(ipAccessCache.keySet());
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					if (key.startsWith(policyName + "]["))
						ipAccessCache.remove(key);
				}
			}

		if (macAccessCache != null)
			synchronized (macAccessCache) {
				Vector keys = new Vector(macAccessCache.keySet());
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					if (key.startsWith(policyName + "]["))
						macAccessCache.remove(key);
				}
			}
	
	}

	/**
	 * Returns the permission fields of the matching user rule without checking the date, time or
	 * weekday windows; verifyUserAccess applies those. A wildcard rule "policy][*" takes
	 * precedence over a rule for the named user.
	 */
	public static UserAccess getUserAC(String policyName, String userName) throws MDBException {
		UserAccess entry = null;
		Vector wholeMap = null;
		ArrayList entryList = null;
		String key = "";
		if (policyName == "" || policyName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Policy Name is null.");
		if (userName == "" || userName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "User Name is null.");
		// Lookups use the lowercased name while stored keys use entry.userName exactly as loaded,
		// so a rule matches only if its name was stored in lowercase.
		String userId = userName.toLowerCase();
		if (userAccessCache == null)
			userAccessCache = new HashMap();
		synchronized (userAccessCache) {
			boolean exist = false;
			// If any key starts with "policyName][", the policy counts as loaded and no reload
			// happens.
			if (!userAccessCache.isEmpty()) {
				wholeMap = new Vector(userAccessCache.keySet());
				for (int i = 0; i < wholeMap.size(); i++) {
					key = (String)wholeMap.get(i);
					if (key.startsWith(policyName + "][")) {
						exist = true;
						break;
					}
				}
			}
			if (!exist) {
				// In mode 2 the whole file is loaded and cached, rules for other policies
				// included, so those policies count as loaded afterwards; modes other than 2 and 3
				// leave entryList null and end in the exception below.
				int type = getHowToGetPolicy();
				if (type == 2) {
					entryList = PolicyFileReader.loadUserAccessPermissions(getUserAPFileName());
				} else if (type == 3) {
					// Servers are tried in index order and the first non-null list wins; an
					// exception from one server only moves the loop to the next.
					for (int i = 0; i < maxServers; i++) {
						ServerInfo serverInfo = getServerInfo(i);
						if (serverInfo == null) 
							break;
						try {
							entryList = RemotePolicyClient.getUserAccessPermissions(serverInfo, policyName);
							if (entryList != null)
								break;
						} catch (Exception e) {
							continue;
						}
					}
				}
				// An empty list passes this check but caches nothing, so the lookup below fails
				// and the next call fetches again.
				if (entryList == null)
					throw new MDBException(new StringBuffer("Fail to get User_Access_Permission policy. - ").append(policyName).append("[").append(userId).append("]").toString());
				key = "";
				for (int i = 0; i < entryList.size(); i++) {
					entry = (UserAccess)entryList.get(i);
					// For example, policyName "P1" and userName "alice" become "P1][alice"; a
					// later entry with the same key replaces an earlier one.
					key = new StringBuffer(String.valueOf(entry.policyName)).append("][").append(entry.userName).toString();
					userAccessCache.put(key, entry); 
					key = ""; entry = null;
				} 
			} 
			key = new StringBuffer(String.valueOf(policyName)).append("][").append("*").toString();
			entry = (UserAccess)userAccessCache.get(key);
			// When the user is "*" the second lookup is skipped because it would use the same key.
			if (entry == null && !"*".equals(userId)) {
				key = new StringBuffer(String.valueOf(policyName)).append("][").append(userId).toString();
				entry = (UserAccess)userAccessCache.get(key);
			}
			// Only the three permission fields are copied into the returned object.
			if (entry != null) { 
				UserAccess permissions = new UserAccess();
				permissions.encryptPermission = entry.encryptPermission;
				permissions.decryptPermission = entry.decryptPermission;
				permissions.maskValue = entry.maskValue;
				entry = permissions;
			} 
		} 
		if (entry == null)
			throw new MDBException(ErrorCode.ERR_PROTOCOL, new StringBuffer("User Access Permisstion policy does not exist. - ").append(policyName).append("[").append(userId).append("]").toString());
		return entry;
	}

	/**
	 * Failures are reported through reportViolationToAnyServer and then rethrown unchanged. The same
	 * pattern is used in the other check and verify wrappers.
	 */
	public static void checkUserAC(String policyName, String userName) throws MDBException  {
		try {
			verifyUserAccess(policyName, userName);
		} catch (MDBException e) {
			RemotePolicyClient.reportViolationToAnyServer(new StringBuffer("Policy Error - ").append(e.getLastError()).toString(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Loads the rules the same way as getUserAC, finds the wildcard rule or the user's own rule,
	 * and then checks the date range, the time window and the weekday in that order; the first
	 * failure throws and nothing after it runs.
	 */
	private static void verifyUserAccess(String policyName, String userName) throws MDBException {
		UserAccess entry = null;
		ArrayList entryList = null;
		Vector wholeMap = null;
		String key = "";
		if (policyName == "" || policyName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Policy Name is null.");
		if (userName == "" || userName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "User Name is null.");
		String userId = userName.toLowerCase();
		if (userAccessCache == null)
			userAccessCache = new HashMap();
		synchronized (userAccessCache) {
			boolean exist = false;
			if (!userAccessCache.isEmpty()) {
				wholeMap = new Vector(userAccessCache.keySet());
				for (int i = 0; i < wholeMap.size(); i++) {
					key = (String)wholeMap.get(i);
					if (key.startsWith(policyName + "][")) {
						exist = true;
						break;
					}
				}
			}
			if (!exist) {
				int type = getHowToGetPolicy();
				if (type == 2) {
					entryList = PolicyFileReader.loadUserAccessPermissions(getUserAPFileName());
				} else if (type == 3) {
					for (int i = 0; i < maxServers; i++) {
						ServerInfo serverInfo = getServerInfo(i);
						if (serverInfo == null) 
							break;
						try {
							entryList = RemotePolicyClient.getUserAccessPermissions(serverInfo, policyName);
							if (entryList != null)
								break;
						} catch (Exception e) {
							continue;
						}
					}
				}
				if (entryList == null)
					throw new MDBException("Fail to get User_Access_Permission policy.");
				key = "";
				for (int i = 0; i < entryList.size(); i++) {
					entry = (UserAccess)entryList.get(i);
					key = new StringBuffer(String.valueOf(entry.policyName)).append("][").append(entry.userName).toString();
					userAccessCache.put(key, entry); 
					key = ""; entry = null;
				} 
			} 
			key = new StringBuffer(String.valueOf(policyName)).append("][").append("*").toString();
			entry = (UserAccess)userAccessCache.get(key);
			if (entry == null) {
				key = new StringBuffer(String.valueOf(policyName)).append("][").append(userId).toString();
				entry = (UserAccess)userAccessCache.get(key);
			}
			if (entry == null)
				throw new MDBException(new StringBuffer("User Access Permisstion policy does not exist. - ").append(policyName).append("[").append(userId).append("]").toString());
			if (!"*".equals(entry.userName) && !userId.equals(entry.userName))
				throw new MDBException(ErrorCode.ERR_POLICY, new StringBuffer("The User Name is not allowed. - ").append(policyName).append("[").append(userId).append("]").toString());
			// Each of these three checks reports its own failure to a server before rethrowing it.
			checkValidDate(entry.validFromDate, entry.validToDate);
			checkValidTime(entry.validFromTime, entry.validToTime);
			verifyWeekAccess(entry.permitWeek);
		} 
	}
	
	/**
	 * Runs the IP check and then the MAC check for the local interfaces, skipping the MAC check
	 * when it is disabled or when buildPolicyKey put this policy in the exemption set; a policy
	 * that has never been built is not exempt.
	 */
	public static void checkIpAC(String policyName, String ipAddress) throws MDBException {
		try {
			verifyIpAccess(policyName, ipAddress);
			if (macCheckEnabled && !isMacCheckExempt(policyName))
				checkMacAC(policyName);
		} catch (MDBException e) {
			RemotePolicyClient.reportViolationToAnyServer(new StringBuffer("Policy Error - ").append(e.getLastError()).toString(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Loads the IP rules like the user rules and allows the call when the policy has a "*" rule or
	 * a rule whose value equals ipAddress exactly; there is no range or mask matching.
	 */
	private static void verifyIpAccess(String policyName, String ipAddress) throws MDBException {
		IpAccess entry = null;
		ArrayList entryList = null;
		String key = "";
		Vector wholeMap = null;
		if (policyName == "" || policyName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Policy Name is null.");
		if (ipAddress == "" || ipAddress == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "IP Address is null.");
		if (ipAccessCache == null)
			ipAccessCache = new HashMap();
		synchronized (ipAccessCache) {
			boolean exist = false;
			if (!ipAccessCache.isEmpty()) {
				wholeMap = new Vector(ipAccessCache.keySet());
				for (int i = 0; i < wholeMap.size(); i++) {
					key = (String)wholeMap.get(i);
					if (key.startsWith(policyName + "][")) {
						exist = true;
						break;
					}
				}
			}
			if (!exist) {
				int type = getHowToGetPolicy();
				if (type == 2) {
					entryList = PolicyFileReader.loadIpAccessPermissions(getIpAPFileName());
				} else if (type == 3) {
					for (int i = 0; i < maxServers; i++) {
						ServerInfo serverInfo = getServerInfo(i);
						if (serverInfo == null) 
							break;
						try {
							entryList = RemotePolicyClient.getIpAccessPermissions(serverInfo, policyName);
							if (entryList != null)
								break;
						} catch (Exception e) {
							continue;
						}
					}
				}
				if (entryList == null)
					throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get Ip_Access_Permission policy.");
				key = "";
				for (int i = 0; i < entryList.size(); i++) {
					entry = (IpAccess)entryList.get(i);
					key = new StringBuffer(String.valueOf(entry.name)).append("][").append(entry.value).toString();
					ipAccessCache.put(key, entry); 
					key = ""; entry = null;
				}
			} 
			key = new StringBuffer(String.valueOf(policyName)).append("][").append("*").toString();
			entry = (IpAccess)ipAccessCache.get(key);
			if (entry == null) {
				key = new StringBuffer(String.valueOf(policyName)).append("][").append(ipAddress).toString();
				entry = (IpAccess)ipAccessCache.get(key);
				if (entry == null)
					throw new MDBException(ErrorCode.ERR_KEY_EXPIRED, new StringBuffer("The IP Address is not allowed. - ").append(ipAddress).toString());
			} 
		} 
	}

	/**
	 * Checks the MAC addresses collected from this host's network interfaces.
	 */
	public static void checkMacAC(String policyName) throws MDBException {
		checkMacAC(policyName, NetworkInterfaceWrapper.collectMacAddresses());
	}

	private static boolean isMacCheckExempt(String policyName) {
		synchronized (macCheckExemptPolicies) {
			return macCheckExemptPolicies.contains(policyName);
		}
	}

	/**
	 * Passes when any address in the list is allowed and stops at the first one that is. An empty
	 * list is never allowed and throws; a null list throws NullPointerException, which is not
	 * caught here and is not reported.
	 */
	public static void checkMacAC(String policyName, List macAddresses) throws MDBException {
		try {
			boolean allowed = false;
			Iterator<String> iterator = macAddresses.iterator();
			while (iterator.hasNext() && !allowed) {
				String mac = iterator.next();
				allowed = isMacAllowed(policyName, mac);
			}
			if (!allowed)
				throw new MDBException(ErrorCode.ERR_KEY_EXPIRED, new StringBuffer("The MAC Address is not allowed. - ").append(macAddresses).toString());
		} catch (MDBException e) {
			RemotePolicyClient.reportViolationToAnyServer(new StringBuffer("Policy Error - ").append(e.getLastError()).toString(), e.getMessage());
			throw e;
		} 
	}

	/**
	 * Returns a result instead of throwing on a miss, so checkMacAC can go on to the next address.
	 * Stored rule values are lowercased but macAddress is used as given, so callers must pass it
	 * in lowercase for it to match.
	 */
	private static boolean isMacAllowed(String policyName, String macAddress) throws MDBException {
		MacAccess entry = null;
		ArrayList entryList = null;
		String key = "";
		if (policyName == "" || policyName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Policy Name is null.");
		if (macAddress == "" || macAddress == null) 
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "MAC Address is null.");
		if (macAccessCache == null)
			macAccessCache = new HashMap();
		synchronized (macAccessCache) {
			boolean exist = false;
			if (!macAccessCache.isEmpty()) {
				Vector wholeMap = new Vector(macAccessCache.keySet());
				for (int i = 0; i < wholeMap.size(); i++) {
					key = (String)wholeMap.get(i);
					if (key.startsWith(policyName + "][")) {
						exist = true;
						break;
					}
				}
			}
			if (!exist) {
				int type = getHowToGetPolicy();
				if (type == 2) {
					entryList = PolicyFileReader.loadMacAccessPermissions(getIpAPFileName());
				} else if (type == 3) {
					for (int i = 0; i < maxServers; i++) {
						ServerInfo serverInfo = getServerInfo(i);
						if (serverInfo == null) 
							break;
						try {
							entryList = RemotePolicyClient.getMacAccessRules(serverInfo, policyName);
							if (entryList != null)
								break;
						} catch (Exception e) {
							continue;
						}
					}
				}
				if (entryList == null)
					throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get Mac_Access_Permission policy.");
				key = "";
				for (int i = 0; i < entryList.size(); i++) {
					entry = (MacAccess)entryList.get(i);
					key = new StringBuffer(String.valueOf(entry.name)).append("][").append(StringUtil.null2void(entry.value).toLowerCase()).toString();
					macAccessCache.put(key, entry); 
					key = ""; entry = null;
				}
			} 
			key = new StringBuffer(String.valueOf(policyName)).append("][").append("*").toString();
			entry = (MacAccess)macAccessCache.get(key);
			if (entry == null) {
				key = new StringBuffer(String.valueOf(policyName)).append("][").append(macAddress).toString();
				// Only the presence of the key matters; the MacAccess entry itself is not read.
				return macAccessCache.containsKey(key);
			} 
			return true;
		} 
	}

	public static void checkAppAC(String policyName, String appName) throws MDBException {
		try {
			verifyAppAccess(policyName, appName);
		} catch (MDBException e) {
			RemotePolicyClient.reportViolationToAnyServer(new StringBuffer("Policy Error - ").append(e.getLastError()).toString(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Allows the call when the policy has a "*" rule or a rule whose stored value equals the
	 * lowercased application name; stored values are not lowercased, so only lowercase rule values
	 * can match a named application.
	 */
	private static void verifyAppAccess(String policyName, String appName) throws MDBException {
		
		AppAccess entry = null;
		ArrayList entryList = null;
		String key = "";
		
		if (policyName == "" || policyName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Policy Name is null.");
		if (appName == "" || appName == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "Application Name is null.");
	
		String appNameLower = appName.toLowerCase();
		
		if (appAccessCache == null)
			appAccessCache = new HashMap();
		synchronized (appAccessCache) {
			Vector wholeMap; int i;
			boolean exist = false;
			if (!appAccessCache.isEmpty()) {
				wholeMap = new Vector(appAccessCache.keySet());
				for (i = 0; i < wholeMap.size(); i++) {
					key = (String)wholeMap.get(i);
					if (key.startsWith(policyName + "][")) {
						exist = true;
						break;
					}
				}
			} 
			if (!exist) {
				int type = getHowToGetPolicy();
				if (type == 2) {
					entryList = PolicyFileReader.loadAppAccessPermissions(getAppAPFileName());
				} else if (type == 3) {
					for (i = 0; i < maxServers; i++) {
						ServerInfo serverInfo = getServerInfo(i);
						if (serverInfo == null) 
							break;
						try {
							entryList = RemotePolicyClient.getAppAccessPermissions(serverInfo, policyName);
							if (entryList != null)
								break;
						} catch (Exception e) {
							continue;
						}
					}
				} 
				if (entryList == null)
					throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get App_Access_Permission policy.");
				key = "";
				for (i = 0; i < entryList.size(); i++) {
					entry = (AppAccess)entryList.get(i);
					key = new StringBuffer(String.valueOf(entry.name)).append("][").append(entry.value).toString();
					appAccessCache.put(key, entry);
					key = ""; entry = null;
				} 
			} 
			key = new StringBuffer(String.valueOf(policyName)).append("][").append("*").toString();
			entry = (AppAccess)appAccessCache.get(key);
			if (entry == null) {
				key = new StringBuffer(String.valueOf(policyName)).append("][").append(appNameLower).toString();
				entry = (AppAccess)appAccessCache.get(key);
				if (entry == null)
					throw new MDBException(ErrorCode.ERR_KEY_NOT_FOUND, "The Application Name is not allowed.");
			} 
		} 
	}

	/**
	 * Works in two cached stages, the policy header and then the key policy, and then builds a new
	 * CipherContext with a random 8-character name from both. Any failure throws, and nothing is
	 * cached for a stage that found nothing.
	 */
	private static CipherContext buildPolicyKey(String policyName) throws MDBException {
		
		Policy policy = null;
		KeyPolicy keyPolicy = null;
		CipherContext keyObj = null;
		MDBException error = null;
		PolicyFile policyFile = null;

		if (policyCache == null) 
			policyCache = new HashMap();
		policy = (Policy)policyCache.get(policyName);
		
		if (policy == null) {
			int type = getHowToGetPolicy();
			if (type == 1) {
				policy = (Policy)PolicyFileReader.loadPolicyEntry(getIntegratedFileName(), policyName, "POL");
			} else if (type == 2) {
				policy = PolicyFileReader.findPolicyInfo(getPolicyFileName(), policyName);
			} else if (type == 3) {
				// Only the last server tried decides the error: error is reset before each
				// attempt, so if server 0 throws and server 1 returns null, the "Policy does not
				// exist" error below is thrown instead of server 0's exception.
				for (int i = 0; i < maxServers; i++) {
					ServerInfo serverInfo = getServerInfo(i);
					// The loop also stops at the first slot whose server IP MDBUtils.isExist
					// rejects.
					if (serverInfo == null || !MDBUtils.isExist(serverInfo.serverIp)) 
						break;
					try {
						error = null;
						policy = RemotePolicyClient.getPolicy(serverInfo, policyName);
						if (policy != null)
							break;
					} catch (MDBException e) {
						error = e;
						continue;
					}
				}
				if (error != null)
					throw error;
			} else if (type == 4) {
				// policyFile is local, so within one call the key policy stage reuses the
				// PolicyFile created here; a header served from the cache makes that stage create
				// its own.
				if (policyFile == null) {
					policyFile = new PolicyFile();
					try {
						policyFile.savePolicy();
					} catch (FileNotFoundException e1) {
						// A missing file maps to ERR_QUERY and any other failure to ERR_DATABASE,
						// each carrying the cause's text.
						throw new MDBException(ErrorCode.ERR_QUERY, StringUtil.null2void(e1));
					} catch (Throwable th) {
						throw new MDBException(ErrorCode.ERR_DATABASE, StringUtil.null2void(th));
					}
				} 
				policy = policyFile.findHeader(policyName);
			} else {
				throw new MDBException(ErrorCode.ERR_STATE, "Unsupported Type (howToGetPolicy : Policy Information)");
			} 
			if (policy == null)
				throw new MDBException(ErrorCode.ERR_PROTOCOL, new StringBuffer("Policy does not exist! - ").append(policyName).append("(").append(type).append(")").toString());
			policyCache.put(policyName, policy);
		} 

		if (keyPolicyCache == null) 
			keyPolicyCache = new HashMap();
		// The cache is keyed by keyName, but modes 1, 3 and 4 fetch by policy name while mode 2
		// fetches by keyName.
		keyPolicy = (KeyPolicy)keyPolicyCache.get(policy.keyName);
		if (keyPolicy == null) {
			int type = getHowToGetPolicy();
			if (type == 1) {
				keyPolicy = (KeyPolicy)PolicyFileReader.loadPolicyEntry(getIntegratedFileName(), policyName, "KEYPOL");
			} else if (type == 2) {
				keyPolicy = PolicyFileReader.findKeyPolicy(getKeyPolicyFileName(), policy.keyName);
			} else if (type == 3) {
				for (int i = 0; i < maxServers; i++) {
					ServerInfo serverInfo = getServerInfo(i);
					if (serverInfo == null)
						break;
					try {
						keyPolicy = RemotePolicyClient.getKeyPolicy(serverInfo, policyName);
						if (keyPolicy != null)
							break;
					} catch (Exception e) {
						// Server failures are swallowed here, so when all servers fail the result
						// is the generic "Key Policy does not exist!" error.
						continue;
					}
				} 
			} else if (type == 4) {
				if (policyFile == null) {
					policyFile = new PolicyFile();
					try {
						policyFile.savePolicy();
					} catch (FileNotFoundException e1) {
						throw new MDBException(ErrorCode.ERR_QUERY, StringUtil.null2void(e1));
					} catch (Throwable th) {
						throw new MDBException(ErrorCode.ERR_DATABASE, StringUtil.null2void(th));
					}
				}
				keyPolicy = policyFile.findBody(policyName);
			} else {
				throw new MDBException(ErrorCode.ERR_STATE, "Unsupported Type (howToGetPolicy : keyPolicy Information)");
			}
			if (keyPolicy == null)
				throw new MDBException("Key Policy does not exist!");
			keyPolicyCache.put(policy.keyName, keyPolicy);
		} 
		try {
			keyObj = new CipherContext();
			// keyName carries the policy name because freePolicy and releasePolicy(String) use it
			// as the pool key.
			keyObj.keyName = policy.policyName;
			// The random name identifies this context inside the pool's inner map.
			keyObj.name = CommonUtil.randomString(8);
			// Whether both dates are present also decides MAC checking: with both, the policy
			// leaves the exemption set; with either missing, it joins the set and checkIpAC skips
			// its MAC check.
			if (MDBUtils.isExist(keyPolicy.validDate) && MDBUtils.isExist(keyPolicy.expiredDate)) {				
				keyObj.setExpiredDate(keyPolicy.validDate);
				keyObj.setValidDate(keyPolicy.expiredDate);
				synchronized (macCheckExemptPolicies) {
					macCheckExemptPolicies.remove(policyName);
				}
			} else {
				synchronized (macCheckExemptPolicies) {
					macCheckExemptPolicies.add(policyName);
				}
			}
			// The key and IV are cleared on the cached KeyPolicy object itself, which stays in
			// keyPolicyCache; the exception is mapped to ERR_SERVER below.
			if (keyObj.isValidDatePassed()) {
				keyPolicy.key = null;
				keyPolicy.iv = null;
				throw new DateExpirationException(new StringBuffer("Expiration date of the key it was expired - ").append(keyObj.getExpiredDate()).toString());
			}
			keyObj.setKey(HexCodec.parseHex(keyPolicy.key));
			keyObj.setIv(HexCodec.parseHex(keyPolicy.iv));
			keyObj.algorithm = keyPolicy.algorithm;
			keyObj.blockSize = keyPolicy.keyLength;
			keyObj.padding = policy.encryptionType;
			keyObj.keyBits = policy.plainTextLength;
			keyObj.cipherMode = policy.resultType;
			String paddingType = "";
			// PKCS5 and PKCS7 both map to PKCS5Padding, SSL and WTLS to SSLPadding, ONE to
			// HashPadding, and NONE as well as any unknown value to NoPadding.
			if ("PKCS5".equals(keyPolicy.padding) || "PKCS7".equals(keyPolicy.padding)) {
				paddingType = "PKCS5Padding";
			} else if ("SSL".equals(keyPolicy.padding) || "WTLS".equals(keyPolicy.padding)) {
				paddingType = "SSLPadding";
			} else if ("NONE".equals(keyPolicy.padding)) {
				paddingType = "NoPadding";
			} else if ("ONE".equals(keyPolicy.padding)) {
				paddingType = "HashPadding";
			} else {
				paddingType = "NoPadding";
			} 
			// Builds a transformation string such as "AES/CBC/PKCS5Padding" from the algorithm,
			// the key policy's mode and the mapped padding, and passes keyLength along with it.
			keyObj.cipherEngine = ProviderLoader.getCipher(new StringBuffer(String.valueOf(keyObj.algorithm)).append("/").append(keyPolicy.algorithmMode).append("/").append(paddingType).toString(), keyObj.blockSize);
		} catch (DateExpirationException e) {
			throw new MDBException(ErrorCode.ERR_SERVER, e.getMessage(), e.getStackTrace());
		} catch (IllegalStateException e) {
			// An IllegalStateException from building the context or getting the cipher is mapped
			// to ERR_SESSION.
			throw new MDBException(ErrorCode.ERR_SESSION, e.getMessage(), e.getStackTrace());
		}
		
		return keyObj;
	}

	/**
	 * Called only from the getters while they hold the config monitor. The fields are copied into
	 * the existing object rather than replacing it, because the getters lock on that object's
	 * identity.
	 */
	private static void loadConfig() throws MDBException {
		PolicyConfig nConfig = PolicyFileReader.loadServerConfig(getBaseDirPath(), configFileName);
		config.logProperties = nConfig.logProperties;
		config.howToGetPolicy = nConfig.howToGetPolicy;
		config.integratedFileName = nConfig.integratedFileName;
		config.policyFileName = nConfig.policyFileName;
		config.keyPolicyFileName = nConfig.keyPolicyFileName;
		config.appAPFileName = nConfig.appAPFileName;
		config.ipAPFileName = nConfig.ipAPFileName;
		config.userAPFileName = nConfig.userAPFileName;
		config.retOrig = nConfig.retOrig;
		config.peculiarMode = nConfig.peculiarMode;
		config.allowNullValues = nConfig.allowNullValues;
		config.licensePath = nConfig.licensePath;
		config.statisticsAll = nConfig.statisticsAll;
		config.encoding = nConfig.encoding;
		config.packetTrace = nConfig.packetTrace;
		config.checkSquareBracket = nConfig.checkSquareBracket;
		config.serverCount = nConfig.serverCount;
		// Clearing first keeps a repeated load from adding the same servers twice.
		config.serverList.clear();
		for (int i = 0; i < config.serverCount; i++)
			config.serverList.add(nConfig.serverList.get(i));
	}

	private static void checkValidDate(String fromDate, String toDate) throws MDBException {
		try {
			verifyDateRange(fromDate, toDate);
		} catch (MDBException e) {
			RemotePolicyClient.reportViolationToAnyServer(new StringBuffer("Policy Error - ").append(e.getLastError()).toString(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Both dates are in yyyyMMdd form; the start date is widened to the first second of its day
	 * and the end date to the last, so both days count as valid. A null date becomes the text
	 * "null 00:00:00", which fails to parse and is thrown as ERR_NULL_POINTER.
	 */
	private static void verifyDateRange(String fromDate, String toDate) throws MDBException {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		Date minDate = null, maxDate = null;
		try {
			Date currentDate = new Date();
			String s1 = new StringBuffer(String.valueOf(fromDate)).append(" 00:00:00").toString();
			String s2 = new StringBuffer(String.valueOf(toDate)).append(" 23:59:59").toString();
			minDate = formatter.parse(s1);
			maxDate = formatter.parse(s2);
			if (minDate.compareTo(currentDate) > 0)
				throw new MDBException(ErrorCode.ERR_POLICY_NOT_FOUND, "Current DATE is after the Valid From Date");
			if (maxDate.compareTo(currentDate) < 0)
				throw new MDBException(ErrorCode.ERR_POLICY_NOT_FOUND, "Current DATE is after the Valid To Date");
		} catch (ParseException e) {
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, e.getMessage(), e.getStackTrace());
		}
	}

	private static void checkValidTime(String fromTime, String toTime) throws MDBException {
		try {
			verifyTimeRange(fromTime, toTime);
		} catch (MDBException e) {
			RemotePolicyClient.reportViolationToAnyServer(new StringBuffer("Policy Error - ").append(e.getLastError()).toString(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Compares the times as strings against the current "HHmm" value, so both bounds must be four
	 * zero-padded digits: a window from "0900" to "1800" passes at "1230". A window that crosses
	 * midnight, such as "2200" to "0600", fails at every hour, and a null bound throws
	 * NullPointerException.
	 */
	private static void verifyTimeRange(String fromTime, String toTime) throws MDBException {
		String currentTime = dateUtil.getCurrentDateTime();
		if (fromTime.compareTo(currentTime) > 0)
			throw new MDBException(ErrorCode.ERR_FILE, "Current Time is before the Valid From Time");
		if (toTime.compareTo(currentTime) < 0)
			throw new MDBException(ErrorCode.ERR_FILE, "Current Time is after the Valid To Time");
	}

	private static void verifyWeekAccess(String strPermitWeek) throws MDBException {
		try {
			checkWeekDay(strPermitWeek);
		} catch (MDBException e) {
			RemotePolicyClient.reportViolationToAnyServer(new StringBuffer("Policy Error - ").append(e.getLastError()).toString(), e.getMessage());
			throw e;
		}
	}

	private static void checkWeekDay(String strPermitWeek) throws MDBException {
		// Only the character 'F' blocks a day; any other character at that position allows it.
		if (strPermitWeek == "" || strPermitWeek == null)
			throw new MDBException(ErrorCode.ERR_NULL_POINTER, "strPermitWeek is null");
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. So index 0 of the
		// string is Sunday. For example, "TTTTTTF" blocks only Saturday. A string shorter than the
		// current day's index plus one throws StringIndexOutOfBoundsException.
		if (strPermitWeek.charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1) == 'F')
			throw new MDBException(ErrorCode.ERR_FILE_FORMAT, "Current WEEK is not allowed.");
	}
}
