/*
 * Builds and reads the regenerateAllPoms command, whose only options are an item filter and a
 * with-dependencies flag. Values set through the constructors take precedence, and otherwise the
 * getters fall back to option values looked up by their long names. writeToString goes through
 * those same getters, so either source can end up in the command text.
 */
package org.talend.commandline.client.command.extension;

import static org.talend.commandline.client.constant.extension.RegenerateAllPomsCommandDefine.*;

import org.talend.commandline.client.util.CommandStringBuilder;

public class RegenerateAllPomsCommand extends AbstractServerCommand {

    private String itemFilter;

    private boolean withDependencies;


    public RegenerateAllPomsCommand() {
        super();
    }

    public RegenerateAllPomsCommand(String itemFilter) {
        this();
        this.itemFilter = itemFilter;
    }

    public RegenerateAllPomsCommand(String itemFilter, boolean withDependencies) {
        this(itemFilter);
        this.withDependencies = withDependencies;
    }

    @Override
    public String writeToString() {
        CommandStringBuilder builder = new CommandStringBuilder(COMMAND_NAME);
        // The dependencies flag is written only alongside a filter, so new
        // RegenerateAllPomsCommand(null, true) yields the bare command name. An empty filter is
        // not null and is still written.
        if (getItemFilter() != null) {
            builder.addOptionWithArgument(OPTION_ITEM_FILTER_SHORT, getItemFilter());
            if (this.withDependencies()) {
                builder.addOption(OPTION_WITH_DEPENDENCIES_SHOT);
            }
        }
        return builder.toString();
    }

    public String getItemFilter() {
        if (itemFilter != null) {
            return itemFilter;
        }
        return (String) this.getValue(OPTION_ITEM_FILTER);
    }

    /**
     * A true field wins; a false field falls back to the looked-up WITH_DEPENDENCIES value, so the
     * field can add the flag but never clear it.
     */
    public boolean withDependencies() {
        if (this.withDependencies) {
            return true;
        }
        return this.getBooleanValue(OPTION_WITH_DEPENDENCIES);
    }

}
