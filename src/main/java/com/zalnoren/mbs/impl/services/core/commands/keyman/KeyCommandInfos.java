/*
 * Constant table for the keyman command group: command names with their aliases, the flag and
 * option tokens, the CommandInfo help entries built from them, and a sorted option list.
 * KeyCommands matches incoming command names and parameter tokens against these same constants, so
 * renaming a token here changes both the help text and the parsing.
 */
package com.zalnoren.mbs.impl.services.core.commands.keyman;

import com.zalnoren.util.pcommands.CommandInfo;

import java.util.Arrays;

public final class KeyCommandInfos {
	/**
	 * Each command array holds the full name and then a short alias, and KeyCommands accepts any
	 * entry in it.
	 */
	public static final String[] CMD_LIST = new String[]{"list", "ls"};
	
	public static final String CMD_GET = "get";
	
	public static final String[] CMD_REQUEST = new String[]{"request", "req"};
	
	public static final String[] CMD_RENEW = new String[]{"renew", "re"};
	
	public static final String[] CMD_REMOVE = new String[]{"remove", "rm"};

	/**
	 * Flags take no value. KeyCommands.isFlag recognises only this one and FLAG_REMOTE, and stores
	 * each as Boolean.TRUE.
	 */
	public static final String FLAG_FULL_INFO = "-i";
	
	public static final String OPTION_ALG = "-a";
	
	public static final String OPTION_SIZE = "-l";
	
	public static final String OPTION_SUBJECT = "-s";

	public static final String FLAG_REMOTE = "-r";
	
	public static final String OPTION_SERIAL = "-n";
	
	public static final String OPTION_VALIDITY = "-v";
	
	public static final String OPTION_SIGN_ALG = "-sa";

	public static final CommandInfo LIST = new CommandInfo(CMD_LIST, "List all key aliases.", null);

	/**
	 * The parameter array alternates a syntax token and its description, so it has an even length.
	 * Angle brackets mark the required alias and square brackets mark optional parts.
	 */
	public static final CommandInfo GET = new CommandInfo(new String[]{CMD_GET}, "Get and print key entry information.", 
			new String[]{
					"<String>", "The key alias.",
					"[" + FLAG_FULL_INFO + "]", "Print full info (key, certificate, validity)"
	});

	public static final CommandInfo REQUEST = new CommandInfo(CMD_REQUEST, "Generate a key and request a certificate.", 
			new String[]{
					"<String>", "The key alias",
					"[" + OPTION_ALG + " <String>]", "The key generation algorithm",
					"[" + OPTION_SIZE + " <Integer>]", "The key size",
					"[" + OPTION_SUBJECT + " <String>]", "The key certificate subject",
					"[" + FLAG_REMOTE + "]", "Send a remote CSR to a CA (by default generates a self signed certificate)",
					"[" + OPTION_SERIAL + " <Integer>]", "The key certificate serial number (for self signed)",
					"[" + OPTION_VALIDITY + " <Integer>]", "The key certificate validity in days (for self signed)",
					"[" + OPTION_SIGN_ALG + " <String>]", "Certificate signature algorithm (for self signed)"
	});
	
	public static final CommandInfo RENEW = new CommandInfo(CMD_RENEW, "Renew a key certificate.", 
			new String[]{
					"<String>", "The key alias",
					"[" + OPTION_SUBJECT + " <String>]", "The key certificate subject",
					"[" + FLAG_REMOTE + "]", "Send a remote CSR to a CA (by default generates a self signed certificate)",
					"[" + OPTION_SERIAL + " <int>]", "The key certificate serial number (for self signed)",
					"[" + OPTION_VALIDITY + " <int>]", "The key certificate validity in days (for self signed)",
					"[" + OPTION_SIGN_ALG + " <String>]", "Certificate signature algorithm (for self signed)"
	});

	public static final CommandInfo REMOVE = new CommandInfo(CMD_REMOVE, "Remove a key entry.", new String[]{"<String>", "The key alias"});
	
	/**
	 * KeyCommands.getCommandsInfo returns this array itself, not a copy.
	 */
	public static final CommandInfo[] ALL_COMMANDS = 
		new CommandInfo[]{LIST, GET, REQUEST, RENEW, REMOVE};
	
	public static final String[] OPTIONS;
	
	static {
		OPTIONS = new String[]{OPTION_ALG, OPTION_SERIAL, OPTION_SIGN_ALG, OPTION_SIZE, OPTION_SUBJECT, OPTION_VALIDITY};
		// The list holds value-taking options only, not flags. The sort is required because
		// KeyCommands.isOption looks tokens up with Arrays.binarySearch, which needs a sorted
		// array. The sorted order is -a, -l, -n, -s, -sa, -v.
		Arrays.sort(OPTIONS);
	}
	
	/**
	 * The class is only a holder for static constants.
	 */
	private KeyCommandInfos() {}
}
