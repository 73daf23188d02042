/*
 * Holds the regenerateAllPoms command name and its two options. Each option is a long key read
 * back by the command's getters and a short flag written by its writeToString.
 */
package org.talend.commandline.client.constant.extension;

/**
 * RegenerateAllPoms
 * 
 */
public class RegenerateAllPomsCommandDefine {

    public static final String COMMAND_NAME = "regenerateAllPoms";
    
    public static final String OPTION_ITEM_FILTER = "ITEM_FILTER";
    
    public static final String OPTION_ITEM_FILTER_SHORT= "if";
    
    public static final String OPTION_WITH_DEPENDENCIES = "WITH_DEPENDENCIES";
    
    public static final String OPTION_WITH_DEPENDENCIES_SHOT= "wd";
}
