package com.sun.spotx.yggdrasil.host.shell.commands;

/**
 * Describes one shell command: its help, description and syntax texts, the substring that selects
 * it, and the action run with the command's words.
 */
public interface ShellCommand {

    /**
     * Returns the help text of the command.
     *
     * @return Help text of the command.
     */
    public String getHelp();

    /**
     * Return a full description of the command's usage.
     *
     * @return Full description of the command's usage.
     */
    public String getDescription();

    /**
     * Returns the syntax for using the command.
     *
     * @return Syntax for using command.
     */
    public String getSyntax();

    /**
     * Returns the executable command substring.
     *
     * @return Executable command substring.
     */
    public String getCommand();

    /**
     * Executes the given command.
     *
     * @param cmd Command to execute.
     */
    public void execute(String[] cmd);
}
