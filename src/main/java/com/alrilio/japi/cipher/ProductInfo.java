/*
 * Builds text reports about the product and its runtime environment. describe collects the fixed
 * product constants, the configuration and license paths, the policy source, Java system
 * properties, the maximum key lengths for AES, SEED and ARIA, and process directories into one
 * framed multi-line report. shortDescription and getVersion expose the same static name and
 * version constants.
 */
package com.alrilio.japi.cipher;

import com.alrilio.japi.MagicDBAPI;
import com.alrilio.japi.aria.ProviderLoader;
import com.alrilio.japi.mgr.policyManager;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.StringUtil;

public class ProductInfo {
    
    /**
     * Shared by describe, shortDescription and getVersion, so changing it here changes all three
     * outputs.
     */
    private static String version = "v2.0.0.8m";
    
    private static String company = "Example Corp.";
    
    private static String productName = "SolleDexPlus API";
    
    /**
     * Only the configuration path, license path and key-length sections are guarded. An exception
     * from the policy-source lookup, MDBUtils.getLocation or MDBUtils.getTempDir leaves the
     * method, and the partial report is discarded.
     */
    public static String describe() throws Exception {
        
        StringBuffer sb = new StringBuffer();
        sb.append("=============================================================================");
        sb.append(StringUtil.NL);

        sb.append("Company Name\t: ");
        sb.append(company);
        sb.append(StringUtil.NL);
        
        sb.append("Product Name\t: ");
        sb.append(productName);
        sb.append("(");
        sb.append(MagicDBAPI.charSet);
        sb.append(")");
        sb.append(StringUtil.NL);
        
        sb.append("Product Version\t: ");
        sb.append(version);
        sb.append(StringUtil.NL);
        
        // The label is appended before the path is looked up. On failure, the line reads
        // "Configure Path\t: Unknown".
        try {
            sb.append("Configure Path\t: ");
            sb.append(policyManager.getBaseDirPath());
            sb.append(StringUtil.NL);
        } catch (Exception e) {
            sb.append("Unknown");
            sb.append(StringUtil.NL);
        }
        
        // On failure, the license line holds the exception's text from StringUtil.null2void in
        // place of the path.
        try {
            sb.append("License File\t: ");
            sb.append(License.getFilePath());
            sb.append(StringUtil.NL);
        } catch (Exception e) {
            sb.append(StringUtil.null2void(e));
            sb.append(StringUtil.NL);
        }

        String policyEndpoint = "";
        
        // Maps the numeric policy source to a label, and any value other than 1 to 4 prints
        // "Unknown". For example, 3 gives "Get Policy\t: From Policy Server".
        int sourceType = policyManager.getHowToGetPolicy();
        
        if (sourceType == 1) {
            policyEndpoint = "From secure Integrated File";
        } else if (sourceType == 2) {
            policyEndpoint = "From secure Separated File";
        } else if (sourceType == 3) {
            policyEndpoint = "From Policy Server";
        } else if (sourceType == 4) {
            policyEndpoint = "From Policy File - SOLLEDEX_POLICY.dat";
        } else {
            policyEndpoint = "Unknown";
        }
        
        sb.append("Get Policy\t: ");
        sb.append(policyEndpoint);
        sb.append(StringUtil.NL);
        
        sb.append("File encoding\t: ");
        sb.append(System.getProperty("file.encoding"));
        sb.append(StringUtil.NL);

        sb.append("=============================================================================");
        sb.append(StringUtil.NL);

        sb.append("Java home\t: ");
        sb.append(System.getProperty("java.home"));
        sb.append(StringUtil.NL);

        sb.append("Java version\t: ");
        sb.append(System.getProperty("java.version"));
        sb.append("(");
        sb.append(System.getProperty("os.name"));
        sb.append(" ");
        sb.append(System.getProperty("os.version"));
        sb.append(" ");
        sb.append(System.getProperty("os.arch"));
        sb.append(")");
        sb.append(StringUtil.NL);
        
        // No line break follows the vendor, so the key-length block below continues the same line,
        // for example "Java vendor\t: X {AES:n, SEED:n, ARIA:n}".
        sb.append("Java vendor\t: ");
        sb.append(System.getProperty("java.vendor"));
        
        // Catches Throwable, so errors as well as exceptions become text. A failure after AES was
        // appended leaves a mixed line such as "{AES:n, SEED: {Error:...}".
        try {
            sb.append(" {AES:");
            sb.append(ProviderLoader.getMaxKeyLength("AES"));
            sb.append(", ");
            sb.append("SEED:");
            sb.append(ProviderLoader.getMaxKeyLength("SEED"));
            sb.append(", ");
            sb.append("ARIA:");
            sb.append(ProviderLoader.getMaxKeyLength("ARIA"));            
            sb.append("}");
            sb.append(StringUtil.NL);
        } catch (Throwable e) {
            sb.append(" {Error:");
            sb.append(e.toString());
            sb.append("}");
            sb.append(StringUtil.NL);            
        }
        
        sb.append("Class Path\t: ");
        sb.append(System.getProperty("java.class.path"));
        sb.append(StringUtil.NL);
        
        sb.append("Location path\t: ");
        sb.append(MDBUtils.getLocation());
        sb.append(StringUtil.NL);        
        
        sb.append("Work directory\t: ");
        sb.append(System.getProperty("user.dir"));
        sb.append(StringUtil.NL);
        
        sb.append("Temp directory\t: ");
        sb.append(MDBUtils.getTempDir());
        sb.append(StringUtil.NL);
        
        sb.append("User name\t: ");
        sb.append(System.getProperty("user.name"));
        sb.append(StringUtil.NL);
        
        sb.append("User home\t: ");
        sb.append(System.getProperty("user.home"));
        sb.append(StringUtil.NL);

        // The egd line appears only when that system property is set.
        if (System.getProperty("java.security.egd") != null) {
            sb.append("Java egd\t: "); 
            sb.append(System.getProperty("java.security.egd"));
            sb.append(StringUtil.NL);
        }
        sb.append("=============================================================================");
        sb.append(StringUtil.NL);
        return sb.toString();
    }
    
    public static String shortDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append(productName);
        sb.append(" ");
        sb.append(version);
        return sb.toString();
    }

    /**
     * @return the version
     */
    public static String getVersion() {
        return version;
    }
}
