package com.zalnoren.util.pcommands;

/**
 * Describes one command: its names (the first is the main one, the rest are aliases), its
 * description and its parameters as flat label/description pairs.
 */
public class CommandInfo {

    private final String[] names;
    private final String description;
    private final String[] params;

    /**
     * The arrays are kept as given. names needs at least the main name, and params alternates
     * label and description.
     */
    public CommandInfo(String[] names, String description, String[] params) {
        this.names = names;
        this.description = description;
        this.params = params;
    }

    /**
     * Returns the stored array itself, so changes to it show in this command info.
     */
    public String[] getNames() {
        return names;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return label/description pairs, or null when the command has no parameters
     */
    public String[] getParams() {
        return params;
    }
}
