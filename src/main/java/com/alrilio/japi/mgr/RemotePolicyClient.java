/*
 * Fetches policy settings, key material and access-permission lists from a remote server, and
 * reports policy violations to it. Each method that talks to the server builds its own
 * ServerSession and calls connectWithStoredSettings, login and one request, in that order, then
 * runs logout and disconnect in its finally block, so no session is shared between calls. Replies
 * are read by position: PolicyDataResponse items or role slots at fixed indexes. The checked
 * exceptions a session can raise are turned into MDBException with one ErrorCode per exception
 * type. reportViolationToAnyServer walks the servers policyManager returns until one accepts the
 * report.
 */
package com.alrilio.japi.mgr;

import com.alrilio.japi.response.UserRoleResponse;
import com.alrilio.japi.exception.MDBCRespErrorException;
import com.alrilio.japi.exception.MDBException;
import com.alrilio.japi.cipher.ErrorCode;
import com.alrilio.japi.cipher.ServerInfo;
import com.alrilio.japi.cipher.Policy;
import com.alrilio.japi.cipher.KeyPolicy;
import com.alrilio.japi.cipher.AppAccess;
import com.alrilio.japi.cipher.IpAccess;
import com.alrilio.japi.cipher.MacAccess;
import com.alrilio.japi.cipher.UserAccess;
import com.alrilio.japi.response.PolicyDataResponse;
import com.alrilio.japi.response.AppRoleResponse;
import com.alrilio.japi.response.IpRoleResponse;
import com.alrilio.japi.response.MacRoleResponse;
import com.alrilio.japi.util.Base64;
import com.alrilio.japi.util.CommonUtil;
import com.alrilio.japi.util.DateUtil;
import com.alrilio.japi.util.HexCodec;
import com.alrilio.japi.util.StringUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * All members are static, and the only state held between calls is dateUtil, so calls can be made
 * in any order and each one stands alone.
 */
public class RemotePolicyClient {
    /**
     * The one DateUtil instance used by every getKeyPolicy call to parse the validity and expiry
     * strings of a key.
     */
    private static DateUtil dateUtil = new DateUtil();

    /**
     * Delegates with displayHeader set to true, so this overload always prints the header line.
     */
    public static Policy getPolicy(ServerInfo serverInfo, String policyName) throws MDBException {
        return getPolicy(serverInfo, policyName, true);
    }
    
    /**
     * Even with displayHeader false the header is still printed when policyManager reports packet
     * tracing. The Policy is filled from items 0 to 4 of the reply, and the reply must still hold
     * at least 11 items.
     */
    public static Policy getPolicy(ServerInfo serverInfo, String policyName, boolean displayHeader) throws MDBException {
        ServerSession serverSession = null;
        PolicyDataResponse pdResponse = null;
        // Read once per call, so a change to the trace setting during the request does not affect
        // this call's header.
        boolean packetTrace = policyManager.isPacketTrace();
        if (displayHeader || packetTrace) {
            System.out.println("Get Policy info from server - " + serverInfo + ", policy=" + policyName + ", thread="
                    + Thread.currentThread().getName());
        }
        try {
            // Login must follow the connect, and the query must follow the login; requestPolicyData is
            // called on a logged-in session.
            serverSession = new ServerSession(serverInfo);
            serverSession.connectWithStoredSettings();
            serverSession.login();

            /*
             * query policy and get response
             */
            pdResponse = serverSession.requestPolicyData(policyName);

            // Items 5 and above are not read here, but a reply with fewer than 11 items is still
            // rejected. For example, a 10-item reply fails with ERR_PROTOCOL and a message that
            // includes "(10)". The finally block still closes the session.
            if (pdResponse.getItemCount() < 11)
                throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get Policy Information from server("
                        + pdResponse.getItemCount() + ") - " + policyName);

            /*
             * get policy name, key name, encryption type, plain text length & result type
             */
            Policy policy = new Policy();
            policy.policyName = pdResponse.getItem(0);
            policy.keyName = pdResponse.getItem(1);
            policy.encryptionType = pdResponse.getItem(2);
            // The plain-text length must be decimal text. A non-numeric item raises
            // NumberFormatException, which matches none of the catch clauses, so it leaves this
            // method unwrapped after cleanup.
            policy.plainTextLength = Integer.parseInt(pdResponse.getItem(3));
            policy.resultType = pdResponse.getItem(4);

            return policy;

        } catch (IOException ioe) {
            // Unlike the other methods, getPolicy passes the exception object itself to
            // StringUtil.null2void rather than getMessage(). Only this IOException branch also
            // appends the server, so the caller can tell which server failed.
            throw new MDBException(ErrorCode.ERR_GENERAL, StringUtil.null2void(ioe) + " - " + serverInfo, ioe.getStackTrace());

        } catch (NoSuchAlgorithmException nsae) {
            // Each checked exception type maps to a fixed ErrorCode. The caller sees that code,
            // the text and the original stack trace, but not the original exception.
            throw new MDBException(ErrorCode.ERR_CIPHER_INIT, StringUtil.null2void(nsae), nsae.getStackTrace());

        } catch (MDBCRespErrorException rpe) {
            throw new MDBException(ErrorCode.ERR_AUTH, StringUtil.null2void(rpe), rpe.getStackTrace());

        } catch (InvalidKeyException ike) {
            throw new MDBException(ErrorCode.ERR_INVALID_LENGTH, StringUtil.null2void(ike), ike.getStackTrace());

        } catch (NoSuchProviderException nspe) {
            throw new MDBException(ErrorCode.ERR_ALGORITHM, StringUtil.null2void(nspe), nspe.getStackTrace());

        } catch (NoSuchPaddingException nspe) {
            throw new MDBException(ErrorCode.ERR_PADDING, StringUtil.null2void(nspe), nspe.getStackTrace());

        } catch (InvalidAlgorithmParameterException iape) {
            throw new MDBException(ErrorCode.ERR_CIPHER_OPERATION, StringUtil.null2void(iape), iape.getStackTrace());

        } catch (IllegalStateException ise) {
            // IllegalStateException is unchecked. Catching it turns session-state failures into
            // ERR_SESSION, while other runtime exceptions pass through as they are.
            throw new MDBException(ErrorCode.ERR_SESSION, StringUtil.null2void(ise), ise.getStackTrace());

        } catch (IllegalBlockSizeException ibse) {
            throw new MDBException(ErrorCode.ERR_IV, StringUtil.null2void(ibse), ibse.getStackTrace());

        } catch (BadPaddingException bpe) {
            throw new MDBException(ErrorCode.ERR_BLOCK_SIZE, StringUtil.null2void(bpe), bpe.getStackTrace());

        } finally {
            // Logout and disconnect share one try, so if logout throws, disconnect is skipped. A
            // failure here is written to a temp file and never replaces the returned policy or the
            // exception already in flight.
            try {
                // serverSession is still null only when the ServerSession constructor threw. If
                // connect or login failed, logout is still attempted on the half-open session, and
                // any exception it throws is caught below.
                if (serverSession != null) {
                    serverSession.logout();
                    serverSession.disconnect();
                }
            } catch (Exception e) {
                // getPolicy records a cleanup failure through StringUtil.writeTempFile, while the
                // other methods here discard it.
                StringUtil.writeTempFile(e);
            }
            serverSession = null;
            // This runs after the return value has been computed, so the Policy already holds the
            // values it read before the reply's items are cleared.
            if (pdResponse != null)
                pdResponse.clearItems();
            pdResponse = null;
        }
    }

    /**
     * Sends the same requestPolicyData query as getPolicy, but passes keyName and reads items 1
     * and 5 to 12 instead of items 0 to 4. It prints no header, builds error text from
     * getMessage(), and silently drops cleanup failures.
     */
    public static KeyPolicy getKeyPolicy(ServerInfo serverInfo, String keyName) throws MDBException {
        ServerSession serverSession = null;
        PolicyDataResponse pdResponse = null;
        try {
            serverSession = new ServerSession(serverInfo);
            serverSession.connectWithStoredSettings();
            serverSession.login();

            /*
             * query policy and get response
             */
            pdResponse = serverSession.requestPolicyData(keyName);

            // The 11-item minimum covers every index read unconditionally below (1 and 5 to 10).
            // Unlike getPolicy, the error text here does not include the item count.
            if (pdResponse.getItemCount() < 11)
                throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get Key Policy Information from server");

            /*
             * get algorithm, keyLength, algorithmMode, padding, key & iv
             */
            KeyPolicy keyPolicy = new KeyPolicy();
            keyPolicy.name = pdResponse.getItem(1);
            // The algorithm item is normalised through CommonUtil.parseAlgorithmName before it is
            // stored, while mode and padding are kept exactly as sent.
            keyPolicy.algorithm = CommonUtil.parseAlgorithmName(pdResponse.getItem(5));
            // A non-numeric key length raises NumberFormatException, which is not caught and so
            // propagates unwrapped.
            keyPolicy.keyLength = Integer.parseInt(pdResponse.getItem(6));
            keyPolicy.algorithmMode = pdResponse.getItem(7);
            keyPolicy.padding = pdResponse.getItem(8);

            // The key and IV arrive Base64-encoded and are stored as hex text. The Base64 decode
            // must happen first, because HexCodec encodes the decoded bytes and not the Base64
            // string.
            keyPolicy.key = HexCodec.toHexString(Base64.decodeBase64(pdResponse.getItem(9)));
            keyPolicy.iv = HexCodec.toHexString(Base64.decodeBase64(pdResponse.getItem(10)));

            // Validity and expiry dates are parsed only when the reply has 13 items or more;
            // with 11 or 12 items both fields keep whatever KeyPolicy starts them with, and a date
            // that fails to parse surfaces as ERR_TIMEOUT_BASE.
            if (pdResponse.getItemCount() > 12) {
                // Uses the shared static dateUtil. A ParseException from either date is caught
                // below and reported as ERR_TIMEOUT_BASE.
                keyPolicy.validDate = dateUtil.parse(pdResponse.getItem(11));
                keyPolicy.expiredDate = dateUtil.parse(pdResponse.getItem(12));
            }
            return keyPolicy;

        } catch (NoSuchAlgorithmException nsae) {
            throw new MDBException(ErrorCode.ERR_CIPHER_INIT, nsae.getMessage(), nsae.getStackTrace());

        } catch (IOException ioe) {
            throw new MDBException(ErrorCode.ERR_GENERAL, ioe.getMessage(), ioe.getStackTrace());

        } catch (MDBCRespErrorException rpe) {
            throw new MDBException(ErrorCode.ERR_AUTH, rpe.getMessage(), rpe.getStackTrace());

        } catch (InvalidKeyException ike) {
            throw new MDBException(ErrorCode.ERR_INVALID_LENGTH, ike.getMessage(), ike.getStackTrace());

        } catch (NoSuchProviderException nspe) {
            throw new MDBException(ErrorCode.ERR_ALGORITHM, nspe.getMessage(), nspe.getStackTrace());

        } catch (NoSuchPaddingException nspe) {
            throw new MDBException(ErrorCode.ERR_PADDING, nspe.getMessage(), nspe.getStackTrace());

        } catch (InvalidAlgorithmParameterException iape) {
            throw new MDBException(ErrorCode.ERR_CIPHER_OPERATION, iape.getMessage(), iape.getStackTrace());

        } catch (IllegalStateException ise) {
            throw new MDBException(ErrorCode.ERR_SESSION, ise.getMessage(), ise.getStackTrace());

        } catch (IllegalBlockSizeException ibse) {
            throw new MDBException(ErrorCode.ERR_IV, ibse.getMessage(), ibse.getStackTrace());

        } catch (BadPaddingException bpe) {
            throw new MDBException(ErrorCode.ERR_BLOCK_SIZE, bpe.getMessage(), bpe.getStackTrace());

        } catch (ParseException pe) {
            // Only getKeyPolicy parses dates, so it is the only method here with a ParseException
            // branch.
            throw new MDBException(ErrorCode.ERR_TIMEOUT_BASE, pe.getMessage(), pe.getStackTrace());

        } finally {
            // Logout and disconnect share one try, so a logout failure skips disconnect, and the
            // exception is swallowed without any record.
            try {
                if (serverSession != null) {
                    serverSession.logout();
                    serverSession.disconnect();
                }
            } catch (Exception e) {
                // noop
            }
            serverSession = null;
            if (pdResponse != null)
                pdResponse.clearItems();
            pdResponse = null;
        }
    }

    /**
     * Reads a user-permission list in which role 0 holds the record count and each record takes 11
     * consecutive slots starting at slot 1. The result is a raw ArrayList of UserAccess, or null
     * when the count is 0 or negative.
     */
    public static ArrayList getUserAccessPermissions(ServerInfo serverInfo, String policyName) throws MDBException {
        ArrayList aulist = null;
        ServerSession serverSession = null;
        UserRoleResponse rResponse = null;
        try {
            serverSession = new ServerSession(serverInfo);
            serverSession.connectWithStoredSettings();
            serverSession.login();

            /*
             * query policy and get response
             */
            rResponse = serverSession.requestUserRole(policyName);

            // Twelve roles are exactly the count slot plus one full 11-slot record, so even a
            // reply that declares zero users must carry 12 roles. The declared count is not
            // checked against the number of roles actually returned.
            if (rResponse.getRoleCount() < 12)
                throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get UserAccessPermition Information from server");

            /*
             * get users
             */
            int length = Integer.parseInt(rResponse.getRole(0));
            if (length > 0) {
                aulist = new ArrayList();
                int srcPos = 1;
                // srcPos advances by 11 on each pass. For example, with a length of 2, the first
                // user is read from slots 1 to 11, the second from slots 12 to 22, and srcPos ends
                // at 23.
                for (int i = 0; i < length; i++) {
                    UserAccess entry = new UserAccess();
                    entry.policyName = policyName;
                    // Only the user name is lowercased; every other field keeps the server's text
                    // as sent, including the date, time and week values.
                    entry.userName = rResponse.getRole(srcPos++).toLowerCase();
                    entry.encryptPermission = rResponse.getRole(srcPos++);
                    entry.decryptPermission = rResponse.getRole(srcPos++);
                    entry.maskValue = rResponse.getRole(srcPos++);
                    entry.validFromDate = rResponse.getRole(srcPos++);
                    entry.validToDate = rResponse.getRole(srcPos++);
                    entry.validFromTime = rResponse.getRole(srcPos++);
                    // This slot between validFromTime and validToTime is stepped over and not
                    // stored, but it still counts toward the 11 slots of each user record.
                    srcPos++;
                    entry.validToTime = rResponse.getRole(srcPos++);
                    entry.permitWeek = rResponse.getRole(srcPos++);
                    // The last slot of each record is not stored.
                    srcPos++;

                    aulist.add(entry);
                    entry = null;
                }
            }
            // When the declared count is 0 or less, aulist is never created and null is returned
            // rather than an empty list, so callers must check for null.
            return aulist;

        } catch (NoSuchAlgorithmException nsae) {
            throw new MDBException(ErrorCode.ERR_CIPHER_INIT, nsae.getMessage(), nsae.getStackTrace());

        } catch (IOException ioe) {
            throw new MDBException(ErrorCode.ERR_GENERAL, ioe.getMessage(), ioe.getStackTrace());

        } catch (MDBCRespErrorException rpe) {
            throw new MDBException(ErrorCode.ERR_AUTH, rpe.getMessage(), rpe.getStackTrace());

        } catch (InvalidKeyException ike) {
            throw new MDBException(ErrorCode.ERR_INVALID_LENGTH, ike.getMessage(), ike.getStackTrace());

        } catch (NoSuchProviderException nspe) {
            throw new MDBException(ErrorCode.ERR_ALGORITHM, nspe.getMessage(), nspe.getStackTrace());

        } catch (NoSuchPaddingException nspe) {
            throw new MDBException(ErrorCode.ERR_PADDING, nspe.getMessage(), nspe.getStackTrace());

        } catch (InvalidAlgorithmParameterException iape) {
            throw new MDBException(ErrorCode.ERR_CIPHER_OPERATION, iape.getMessage(), iape.getStackTrace());

        } catch (IllegalStateException ise) {
            throw new MDBException(ErrorCode.ERR_SESSION, ise.getMessage(), ise.getStackTrace());

        } catch (IllegalBlockSizeException ibse) {
            throw new MDBException(ErrorCode.ERR_IV, ibse.getMessage(), ibse.getStackTrace());

        } catch (BadPaddingException bpe) {
            throw new MDBException(ErrorCode.ERR_BLOCK_SIZE, bpe.getMessage(), bpe.getStackTrace());

        } finally {
            try {
                if (serverSession != null) {
                    serverSession.logout();
                    serverSession.disconnect();
                }
            } catch (Exception e) {
                // noop
            }
            serverSession = null;
            // Roles are cleared only after the UserAccess objects have taken their values from
            // them.
            if (rResponse != null)
                rResponse.clearRoles();
            rResponse = null;
        }
    }

    /**
     * Reads the app-permission list. Role 0 is the count, and each entry takes three slots: value,
     * name and one slot that is skipped. Returns null when the count is 0 or less.
     */
    public static ArrayList getAppAccessPermissions(ServerInfo serverInfo, String policyName) throws MDBException {
        ArrayList aulist = null;
        ServerSession serverSession = null;
        AppRoleResponse arResponse = null;
        try {
            serverSession = new ServerSession(serverInfo);
            serverSession.connectWithStoredSettings();
            serverSession.login();

            /*
             * query policy and get response
             */
            arResponse = serverSession.requestAppRole(policyName);

            // The minimum of 3 roles does not depend on the count in slot 0, so it is not the same
            // as the count slot plus one full record, which would be 4 roles.
            if (arResponse.getRoleCount() < 3)
                throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get AppAccessPermition Information from server");

            /*
             * get entries
             */
            int length = Integer.parseInt(arResponse.getRole(0));
            if (length > 0) {
                aulist = new ArrayList();
                int srcPos = 1;
                // With a length of 2, the first entry reads slots 1 and 2 and skips 3, the second
                // reads 4 and 5 and skips 6, and srcPos ends at 7.
                for (int i = 0; i < length; i++) {
                    AppAccess entry = new AppAccess();
                    // App values are lowercased, while the IP and MAC readers below keep their
                    // values exactly as sent.
                    entry.value = arResponse.getRole(srcPos++).toLowerCase();
                    entry.name = arResponse.getRole(srcPos++);
                    // The third slot of each entry is stepped over without being stored.
                    srcPos++;

                    aulist.add(entry);
                    entry = null;
                }
            }
            return aulist;

        } catch (NoSuchAlgorithmException nsae) {
            throw new MDBException(ErrorCode.ERR_CIPHER_INIT, nsae.getMessage(), nsae.getStackTrace());

        } catch (IOException ioe) {
            throw new MDBException(ErrorCode.ERR_GENERAL, ioe.getMessage(), ioe.getStackTrace());

        } catch (MDBCRespErrorException rpe) {
            throw new MDBException(ErrorCode.ERR_AUTH, rpe.getMessage(), rpe.getStackTrace());

        } catch (InvalidKeyException ike) {
            throw new MDBException(ErrorCode.ERR_INVALID_LENGTH, ike.getMessage(), ike.getStackTrace());

        } catch (NoSuchProviderException nspe) {
            throw new MDBException(ErrorCode.ERR_ALGORITHM, nspe.getMessage(), nspe.getStackTrace());

        } catch (NoSuchPaddingException nspe) {
            throw new MDBException(ErrorCode.ERR_PADDING, nspe.getMessage(), nspe.getStackTrace());

        } catch (InvalidAlgorithmParameterException iape) {
            throw new MDBException(ErrorCode.ERR_CIPHER_OPERATION, iape.getMessage(), iape.getStackTrace());

        } catch (IllegalStateException ise) {
            throw new MDBException(ErrorCode.ERR_SESSION, ise.getMessage(), ise.getStackTrace());

        } catch (IllegalBlockSizeException ibse) {
            throw new MDBException(ErrorCode.ERR_IV, ibse.getMessage(), ibse.getStackTrace());

        } catch (BadPaddingException bpe) {
            throw new MDBException(ErrorCode.ERR_BLOCK_SIZE, bpe.getMessage(), bpe.getStackTrace());

        } finally {
            try {
                if (serverSession != null) {
                    serverSession.logout();
                    serverSession.disconnect();
                }
            } catch (Exception e) {
                // noop
            }
            serverSession = null;
            if (arResponse != null)
                arResponse.clearRoles();
            arResponse = null;
        }
    }

    /**
     * Same 3-slot layout as getAppAccessPermissions, filled into IpAccess objects; values
     * are kept as sent.
     */
    public static ArrayList getIpAccessPermissions(ServerInfo serverInfo, String policyName) throws MDBException {
        ArrayList ulist = null;
        ServerSession serverSession = null;
        IpRoleResponse irResponse = null;
        try {
            serverSession = new ServerSession(serverInfo);
            serverSession.connectWithStoredSettings();
            serverSession.login();

            /*
             * query policy and get response
             */
            irResponse = serverSession.requestIpRole(policyName);

            if (irResponse.getRoleCount() < 3)
                throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get IPAccessPermition Information from server");

            /*
             * get entries
             */
            int length = Integer.parseInt(irResponse.getRole(0));
            // As in the other list readers, a count of 0 or less leaves ulist null, and that null
            // is what the method returns.
            if (length > 0) {
                ulist = new ArrayList();
                int srcPos = 1;
                for (int i = 0; i < length; i++) {
                    IpAccess entry = new IpAccess();
                    // Unlike getAppAccessPermissions, the value is not lowercased.
                    entry.value = irResponse.getRole(srcPos++);
                    entry.name = irResponse.getRole(srcPos++);
                    srcPos++;

                    ulist.add(entry);
                    entry = null;
                }
            }
            return ulist;

        } catch (NoSuchAlgorithmException nsae) {
            throw new MDBException(ErrorCode.ERR_CIPHER_INIT, nsae.getMessage(), nsae.getStackTrace());

        } catch (IOException ioe) {
            throw new MDBException(ErrorCode.ERR_GENERAL, ioe.getMessage(), ioe.getStackTrace());

        } catch (MDBCRespErrorException rpe) {
            throw new MDBException(ErrorCode.ERR_AUTH, rpe.getMessage(), rpe.getStackTrace());

        } catch (InvalidKeyException ike) {
            throw new MDBException(ErrorCode.ERR_INVALID_LENGTH, ike.getMessage(), ike.getStackTrace());

        } catch (NoSuchProviderException nspe) {
            throw new MDBException(ErrorCode.ERR_ALGORITHM, nspe.getMessage(), nspe.getStackTrace());

        } catch (NoSuchPaddingException nspe) {
            throw new MDBException(ErrorCode.ERR_PADDING, nspe.getMessage(), nspe.getStackTrace());

        } catch (InvalidAlgorithmParameterException iape) {
            throw new MDBException(ErrorCode.ERR_CIPHER_OPERATION, iape.getMessage(), iape.getStackTrace());

        } catch (IllegalStateException ise) {
            throw new MDBException(ErrorCode.ERR_SESSION, ise.getMessage(), ise.getStackTrace());

        } catch (IllegalBlockSizeException ibse) {
            throw new MDBException(ErrorCode.ERR_IV, ibse.getMessage(), ibse.getStackTrace());

        } catch (BadPaddingException bpe) {
            throw new MDBException(ErrorCode.ERR_BLOCK_SIZE, bpe.getMessage(), bpe.getStackTrace());

        } finally {
            try {
                if (serverSession != null) {
                    serverSession.logout();
                    serverSession.disconnect();
                }
            } catch (Exception e) {
                // noop
            }
            serverSession = null;
            if (irResponse != null)
                irResponse.clearRoles();
            irResponse = null;
        }
    }

    /**
     * Same 3-slot layout, filled into MacAccess objects from a MacRole request. The error text
     * matches getIpAccessPermissions, so the message alone does not tell the two apart.
     */
    public static ArrayList getMacAccessRules(ServerInfo serverInfo, String policyName) throws MDBException {
        ArrayList ulist = null;
        ServerSession serverSession = null;
        MacRoleResponse mrResponse = null;
        try {
            serverSession = new ServerSession(serverInfo);
            serverSession.connectWithStoredSettings();
            serverSession.login();

            /*
             * query policy and get response
             */
            mrResponse = serverSession.requestMacRole(policyName);

            if (mrResponse.getRoleCount() < 3)
                throw new MDBException(ErrorCode.ERR_PROTOCOL, "Fail to get IPAccessPermition Information from server");

            /*
             * get entries
             */
            int length = Integer.parseInt(mrResponse.getRole(0));
            // With no positive count the method returns null, and callers must treat that the same
            // as an empty MAC list.
            if (length > 0) {
                ulist = new ArrayList();
                int srcPos = 1;
                for (int i = 0; i < length; i++) {
                    MacAccess entry = new MacAccess();
                    entry.value = mrResponse.getRole(srcPos++);
                    entry.name = mrResponse.getRole(srcPos++);
                    // Skips the unused third slot so that srcPos lands on the next entry's value.
                    srcPos++;

                    ulist.add(entry);
                    entry = null;
                }
            }
            return ulist;

        } catch (NoSuchAlgorithmException nsae) {
            throw new MDBException(ErrorCode.ERR_CIPHER_INIT, nsae.getMessage(), nsae.getStackTrace());

        } catch (IOException ioe) {
            throw new MDBException(ErrorCode.ERR_GENERAL, ioe.getMessage(), ioe.getStackTrace());

        } catch (MDBCRespErrorException rpe) {
            throw new MDBException(ErrorCode.ERR_AUTH, rpe.getMessage(), rpe.getStackTrace());

        } catch (InvalidKeyException ike) {
            throw new MDBException(ErrorCode.ERR_INVALID_LENGTH, ike.getMessage(), ike.getStackTrace());

        } catch (NoSuchProviderException nspe) {
            throw new MDBException(ErrorCode.ERR_ALGORITHM, nspe.getMessage(), nspe.getStackTrace());

        } catch (NoSuchPaddingException nspe) {
            throw new MDBException(ErrorCode.ERR_PADDING, nspe.getMessage(), nspe.getStackTrace());

        } catch (InvalidAlgorithmParameterException iape) {
            throw new MDBException(ErrorCode.ERR_CIPHER_OPERATION, iape.getMessage(), iape.getStackTrace());

        } catch (IllegalStateException ise) {
            throw new MDBException(ErrorCode.ERR_SESSION, ise.getMessage(), ise.getStackTrace());

        } catch (IllegalBlockSizeException ibse) {
            throw new MDBException(ErrorCode.ERR_IV, ibse.getMessage(), ibse.getStackTrace());

        } catch (BadPaddingException bpe) {
            throw new MDBException(ErrorCode.ERR_BLOCK_SIZE, bpe.getMessage(), bpe.getStackTrace());

        } finally {
            try {
                if (serverSession != null) {
                    serverSession.logout();
                    serverSession.disconnect();
                }
            } catch (Exception e) {
                // noop
            }
            serverSession = null;
            if (mrResponse != null)
                mrResponse.clearRoles();
            mrResponse = null;
        }
    }

    /**
     * Tries the audit report on up to 10 configured servers in index order and returns as soon as
     * one server replies OK. It throws ERR_AUTH only when no server accepted the report.
     */
    public static void reportViolationToAnyServer(String error, String message) throws MDBException {
        ServerInfo serverInfo;
        // The loop stops at the first null from getServerInfo as well as at index 10. If index 3
        // is null, servers 4 to 9 are never tried, even when they are configured.
        for (int i = 0; i < 10 && (serverInfo = policyManager.getServerInfo(i)) != null; i++) {
            try {
                // A false reply moves on to the next server just as an exception does; only a true
                // reply ends the search.
                if (reportViolation(serverInfo, error, message))
                    return;

            } catch (Exception e) {
                // The failure of a single server is printed to standard error and does not stop
                // the loop.
                e.printStackTrace();
            }
        }
        // Also reached when no server is configured at index 0. The text labels error as "key" and
        // message as "user", whatever those strings actually hold.
        throw new MDBException(ErrorCode.ERR_AUTH, "Fail to verify user on any server - key=" + error + ", user=" + message);
    }
    
    /**
     * A negative reply to the audit report returns false instead of throwing; only connection,
     * login or protocol failures become an MDBException. The finally block runs logout and
     * disconnect after the reply has been read.
     */
    public static boolean reportViolation(ServerInfo serverInfo, String error, String message) throws MDBException {
        ServerSession serverSession = null;
        try {
            serverSession = new ServerSession(serverInfo);
            serverSession.connectWithStoredSettings();
            // The report is sent only on a logged-in session, so a connect or login failure ends
            // the attempt before anything is sent.
            serverSession.login();

            /*
             * query binding and get response
             */
            return serverSession.sendAuditPolicyViolation(error, message).isOk();

        } catch (NoSuchAlgorithmException nsae) {
            throw new MDBException(ErrorCode.ERR_CIPHER_INIT, nsae.getMessage(), nsae.getStackTrace());

        } catch (IOException ioe) {
            throw new MDBException(ErrorCode.ERR_GENERAL, ioe.getMessage(), ioe.getStackTrace());

        } catch (MDBCRespErrorException rpe) {
            throw new MDBException(ErrorCode.ERR_AUTH, rpe.getMessage(), rpe.getStackTrace());

        } catch (InvalidKeyException ike) {
            throw new MDBException(ErrorCode.ERR_INVALID_LENGTH, ike.getMessage(), ike.getStackTrace());

        } catch (NoSuchProviderException nspe) {
            throw new MDBException(ErrorCode.ERR_ALGORITHM, nspe.getMessage(), nspe.getStackTrace());

        } catch (NoSuchPaddingException nspe) {
            throw new MDBException(ErrorCode.ERR_PADDING, nspe.getMessage(), nspe.getStackTrace());

        } catch (InvalidAlgorithmParameterException iape) {
            throw new MDBException(ErrorCode.ERR_CIPHER_OPERATION, iape.getMessage(), iape.getStackTrace());

        } catch (IllegalStateException ise) {
            throw new MDBException(ErrorCode.ERR_SESSION, ise.getMessage(), ise.getStackTrace());

        } catch (IllegalBlockSizeException ibse) {
            throw new MDBException(ErrorCode.ERR_IV, ibse.getMessage(), ibse.getStackTrace());

        } catch (BadPaddingException bpe) {
            throw new MDBException(ErrorCode.ERR_BLOCK_SIZE, bpe.getMessage(), bpe.getStackTrace());

        } finally {
            // Cleanup failures are dropped silently here, so a session that fails to log out
            // leaves no trace and still does not change the returned result.
            try {
                if (serverSession != null) {
                    serverSession.logout();
                    serverSession.disconnect();
                }
            } catch (Exception e) {
                // noop
            }
            serverSession = null;
        }
    }

}
