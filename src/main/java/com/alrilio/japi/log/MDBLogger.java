/*
 * Wraps log4j Loggers in one cached MDBLogger per class, handed out through the synchronized
 * getInstance. The numbered log method maps levels 1 to 5 onto debug, info, warn, error and fatal.
 * configure loads a log4j properties file only when that file exists.
 */
package com.alrilio.japi.log;

import com.alrilio.japi.util.MDBUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MDBLogger {
    
    /**
     * Class to MDBLogger cache. It is written only from the constructor, which runs only inside
     * the synchronized getInstance.
     */
    private static HashMap instances = new HashMap();
    private Logger logger = null;
    
    /**
     * A null class leaves logger null and is never cached, so every getInstance(null) builds a
     * fresh instance whose logging calls do nothing.
     */
    private MDBLogger(Class clazz) {
        if (clazz != null) {
            this.logger = Logger.getLogger(clazz);
            if (this.logger != null) {
                instances.put(clazz, this);
            }
        }
    } 
    
    public static MDBLogger getInstance() {
        return getInstance(MDBLogger.class);
    } 
    
    public static synchronized MDBLogger getInstance(Class clazz) {
        
        // The first call for a class constructs an instance, and the constructor caches it. Later
        // calls return that same instance.
        if (!instances.containsKey(clazz)) return new MDBLogger(clazz);
        return (MDBLogger)instances.get(clazz);
    }
    
    /**
     * When the file is absent, the call is silently skipped and the current log4j configuration
     * stays in place.
     */
    public static void configure(String path) {
        if (MDBUtils.isExist(new File(path)))
        PropertyConfigurator.configure(path);
    }
    
    public void logDebug(String msg) {
        log(1, msg);
    }    
    
    public void logError(String msg) {
        log(4, msg);
    }
    
    public void logException(String msg, Throwable t) {
        // Logs nothing unless message and throwable are both non-null.
        if (logger != null && msg != null && t != null)
        logger.error(msg, t);
    }    
    
    // log levels: 1=debug, 2=info, 3=warn, 4=error, 5=fatal
    public void log(int loglevel, String msg) {
        
        if (logger == null || msg == null) return;
        
        // Levels outside 1 to 5 match no case and are dropped without any output.
        switch (loglevel) {
            case 2: {
                logger.info(msg);
                break;
            }
            case 4: {
                logger.error(msg);
                break;
            }
            case 5: {
                logger.fatal(msg);
                break;
            }
            case 1: {
                logger.debug(msg);
                break;
            }
            case 3: {
                logger.warn(msg);
                break;
            }
        }
    }  
}
