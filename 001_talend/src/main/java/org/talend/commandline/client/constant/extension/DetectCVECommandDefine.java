/*
 * Holds the name of the detectCVE command and its five options, each as a pair. The long key is
 * what DetectCVECommand's getters look values up by, and the short flag is what its writeToString
 * emits.
 */
package org.talend.commandline.client.constant.extension;

/**
 * DetectCVECommand
 * 
 */
public class DetectCVECommandDefine {

    /**
     * Name handed to CommandStringBuilder whenever a detectCVE command is written.
     */
    public static final String COMMAND_NAME = "detectCVE";

    public static final String OPTION_CVE_DB_FILE = "CVE_INDEX_FILE";

    /**
     * ci
     */
    public static final String OPTION_CVE_DB_FILE_SHORT = "ci";

    
    public static final String OPTION_REPORT_FILE = "REPORT_FILE";

    /**
     * rf
     */
    public static final String OPTION_REPORT_FILE_SHORT = "rf";
    
    public static final String OPTION_FROM_VERSION = "FROM_VERSION";

    /**
     * from
     */
    public static final String OPTION_FROM_VERSION_SHORT = "from";

    public static final String OPTION_TO_VERSION = "TO_VERSION";

    /**
     * to
     */
    public static final String OPTION_TO_VERSION_SHORT = "to";
    
    public static final String OPTION_INCLUDE_NOT_FIXED = "INCLUDE_NOT_FIXED";

    /**
     * inf
     */
    public static final String OPTION_INCLUDE_NOT_FIXED_SHORT = "inf";
    
}
