/*
 * Carries the options of the detectCVE command in two directions. On the sending side,
 * writeToString turns the five strings given to the constructor into command text. On the
 * receiving side, the getters read option values looked up by the long names in
 * DetectCVECommandDefine. The two sides share no state: the getters never read the constructor's
 * fields, and writeToString never reads the looked-up values.
 */
package org.talend.commandline.client.command.extension;

import static org.talend.commandline.client.constant.extension.DetectCVECommandDefine.*;

import org.apache.commons.lang3.StringUtils;
import org.talend.commandline.client.util.CommandStringBuilder;

public class DetectCVECommand extends AbstractServerCommand {
    
    
    /**
     * Answer of includeNotFixed when the INCLUDE_NOT_FIXED option was not given at all.
     */
    private static final boolean  INCLUDE_NOT_FIXED_DEFAULT = false;
    private String cveIndexFile;
    private String cveReportFile;
    private String versionFrom;
    private String versionTo;
    /**
     * Kept as text rather than boolean, so an unset value can be left out of the command entirely.
     */
    private String includeNotFixed ;
    
    public DetectCVECommand() {
    }
    
    public DetectCVECommand(String cveIndexFile, String cveReportFile, String versionFrom, String versionTo, String includeNotFixed) {
        this.cveIndexFile = cveIndexFile;
        this.cveReportFile = cveReportFile;
        this.versionFrom = versionFrom;
        this.versionTo = versionTo;
        this.includeNotFixed = includeNotFixed;
    }
    
    public String getCveDataBaseFile() {
        return (String) this.getValue(OPTION_CVE_DB_FILE);
    }
    
    public String getReportFile() {
        return (String) this.getValue(OPTION_REPORT_FILE);
    }
    
    public String getFromVersion() {
        return (String) this.getValue(OPTION_FROM_VERSION);
    }
    
    public String getToVersion() {
        return (String) this.getValue(OPTION_TO_VERSION);
    }
    
    /**
     * A present value is parsed with Boolean.valueOf, so only "true" in any letter case gives
     * true: "TRUE" gives true, while "yes" or "1" gives false.
     */
    public boolean includeNotFixed() {
        if(this.getValue(OPTION_INCLUDE_NOT_FIXED)==null) {
            return INCLUDE_NOT_FIXED_DEFAULT;
        }
        return Boolean.valueOf((String) this.getValue(OPTION_INCLUDE_NOT_FIXED));
    }

    /**
     * Appends options in a fixed order (ci, rf, from, to, inf), each under its short flag. A null
     * or empty field is skipped, and any other value is trimmed first, so " cve.json " is sent as
     * "cve.json".
     */
    @Override
    public String writeToString() {
        CommandStringBuilder builder = new CommandStringBuilder(COMMAND_NAME);
        if (!StringUtils.isEmpty(cveIndexFile)) {
            builder.addOptionWithArgument(OPTION_CVE_DB_FILE_SHORT, StringUtils.trim(cveIndexFile));
        }
        
        if (!StringUtils.isEmpty(cveReportFile)) {
            builder.addOptionWithArgument(OPTION_REPORT_FILE_SHORT, StringUtils.trim(cveReportFile));
        }
        
        if (!StringUtils.isEmpty(versionFrom)) {
            builder.addOptionWithArgument(OPTION_FROM_VERSION_SHORT, StringUtils.trim(versionFrom));
        }
        
        if (!StringUtils.isEmpty(versionTo)) {
            builder.addOptionWithArgument(OPTION_TO_VERSION_SHORT, StringUtils.trim(versionTo));
        }
        
        if (!StringUtils.isEmpty(includeNotFixed)) {
            builder.addOptionWithArgument(OPTION_INCLUDE_NOT_FIXED_SHORT, StringUtils.trim(includeNotFixed));
        }
        return builder.toString();
    }
    
}
