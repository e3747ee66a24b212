/*
 * Implements the keyman console command group on top of a KeyAdmin service. executeCommand picks a
 * handler by command name and turns the raw tokens into a map with convertParams. It then casts
 * the map entries into typed arguments for doGet, doRequest or doRenew, while remove takes its
 * alias straight from the first token. The request and renew handlers rebuild those arguments into
 * a string-keyed property map for KeyAdmin, and any exception is printed with its stack trace to
 * the same writer.
 */
package com.zalnoren.mbs.impl.services.core.commands.keyman;

import com.zalnoren.mbs.services.keyman.KeyAdmin;
import com.zalnoren.mbs.services.keyman.KeyEntry;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class KeyCommands implements PluggableCommands {

	private static final String NAME = "keyman"; 
	
	private static final String HELP = "Key Management Commands";

	private ServiceRegistration<PluggableCommands> reg;
	
	/**
	 * setKeyAdmin swaps this when the activator moves to another KeyAdmin service, and the
	 * handlers read it on each call.
	 */
	private KeyAdmin kAdmin;
	
	/**
	 * Absent values are left out of the map, so KeyAdmin sees no key rather than a null value.
	 */
	private static void addParam(Map<String, Object> params, String param, Object value) {
		if(value != null) {
			params.put(param, value);
		}
	}
	
	/**
	 * Only -l and -v values become Integer. Every other option, including the -n serial, stays a
	 * String, which matches the casts in executeCommand. A non-numeric size throws
	 * NumberFormatException, which executeCommand's catch reports.
	 */
	private static Object convertParam(String op, String param) {
		if(KeyCommandInfos.OPTION_SIZE.equals(op) || KeyCommandInfos.OPTION_VALIDITY.equals(op)) {
			return Integer.valueOf(param);
		}
		return param;
	}

	/**
	 * This is a single pass over the tokens. A pending option takes the very next token as its
	 * value, even one that looks like a flag, and flags map to Boolean.TRUE. Anything else is
	 * positional and stored under the null key, so a later positional replaces an earlier one. An
	 * option at the end with no value is dropped. Example: k1 -l 2048 -r gives {null=k1, -l=2048,
	 * -r=true}.
	 */
	private static final Map<String, ?> convertParams(String[] params) {
		Map<String, Object> res = new HashMap<String, Object>();
		String op = null;
		for (String param : params) {
			if(op != null) {
				res.put(op, convertParam(op, param));
				op = null;
				continue;
			} else if(isFlag(param)) {
				res.put(param, Boolean.TRUE);
				continue;
			} else if(isOption(param)) {
				op = param;
				continue;
			}
			res.put(null, param);
		}
		return res;
	}

	private static boolean isCommand(String[] cmdNames, String command) {
		for (String name : cmdNames) {
			if (name.equals(command)) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean isFlag(String param) {
		return KeyCommandInfos.FLAG_FULL_INFO.equals(param) || KeyCommandInfos.FLAG_REMOTE.equals(param);
	}
	
	private static boolean isOption(String param) {
		// The dash check runs first, so tokens without a leading dash skip the search.
		return ((param.charAt(0) == '-') && (Arrays.binarySearch(KeyCommandInfos.OPTIONS, param) >= 0));
	}
	
	public KeyCommands(KeyAdmin kAdmin) {
		this.kAdmin = kAdmin;
	}
	
	public void setKeyAdmin(KeyAdmin kAdmin) {
		this.kAdmin = kAdmin;
	}
	
	public void executeCommand(String command, String[] params, PrintStream writer) {
		try {
			// get is matched with equals because CMD_GET is a single name, not an alias array. An
			// unknown command falls through every branch and prints nothing.
			if (KeyCommandInfos.CMD_GET.equals(command)) {
				Map<String, ?> paramsMap = convertParams(params);
				// Without -i the Boolean is null, and doGet treats null as false.
				doGet((String)paramsMap.get(null), (Boolean)paramsMap.get(KeyCommandInfos.FLAG_FULL_INFO), writer);
				return;
			} else if (isCommand(KeyCommandInfos.CMD_LIST, command)) {
				doList(writer);
				return;
			} else if (isCommand(KeyCommandInfos.CMD_REQUEST, command)) {
				Map<String, ?> paramsMap = convertParams(params);
				doRequest((String)paramsMap.get(null), (String)paramsMap.get(KeyCommandInfos.OPTION_ALG), 
						(Integer)paramsMap.get(KeyCommandInfos.OPTION_SIZE),
						(String)paramsMap.get(KeyCommandInfos.OPTION_SUBJECT), (Boolean)paramsMap.get(KeyCommandInfos.FLAG_REMOTE),
						(String)paramsMap.get(KeyCommandInfos.OPTION_SERIAL), 
						(Integer)paramsMap.get(KeyCommandInfos.OPTION_VALIDITY),
						(String)paramsMap.get(KeyCommandInfos.OPTION_SIGN_ALG), writer);
				return;
			} else if (isCommand(KeyCommandInfos.CMD_RENEW, command)) {
				Map<String, ?> paramsMap = convertParams(params);
				doRenew((String)paramsMap.get(null), (String)paramsMap.get(KeyCommandInfos.OPTION_SUBJECT),
						(Boolean)paramsMap.get(KeyCommandInfos.FLAG_REMOTE), (String)paramsMap.get(KeyCommandInfos.OPTION_SERIAL), 
						(Integer)paramsMap.get(KeyCommandInfos.OPTION_VALIDITY), (String)paramsMap.get(KeyCommandInfos.OPTION_SIGN_ALG),
						writer);
				return;
			} else if (isCommand(KeyCommandInfos.CMD_REMOVE, command)) {
				if((params == null) || (params.length == 0)) {
					writer.println("Parameter for 'rm' command required.");
					return;
				}
				doRemove(params[0], writer);
				return;
			}
		} catch (Exception e) {
			// Parse errors, bad casts and KeyAdmin failures all end the command here; the
			// exception is printed, not rethrown.
			writer.println("Error executing command!");
			e.printStackTrace(writer);
		} 
	}

	public CommandInfo[] getCommandsInfo() {
		return KeyCommandInfos.ALL_COMMANDS;
	}

	public String getGroupName() {
		return NAME;
	}

	public String getGroupHelpMessage() {
		return HELP;
	}
	
	private void doGet(String alias, Boolean fullInfo, PrintStream writer) {
		if(alias == null) {
			writer.println("Alias cannot be null.");
			return;
		}
		KeyEntry entry = kAdmin.getEntry(alias);
		if(entry == null) {
			writer.println("No such key with alias: " + alias);
			return;
		}
		writer.println("Key alias: " + alias);
		writer.println("Key status: " + entry.getStatus());
		// The null check comes first because unboxing a null Boolean would throw.
		if((fullInfo != null) && fullInfo) {
			writer.println("Key certificate: " + entry.getCertificate());
			writer.println("Key certificate chain: " + Arrays.toString(entry.getCertificateChain()));
			writer.println("Key creation date: " + new Date(entry.getCreationDate()));
		}
	}
	
	private void doList(PrintStream writer) {
		writer.println("Key aliases:");
		for (String alias : kAdmin.getEntryAliases()) {
			writer.println(alias);
		}
	}
	
	private void doRenew(String alias, String subject, Boolean remote, String serial, Integer validity, 
			String certSignAlg, PrintStream writer) throws Exception {
		if(alias == null) {
			writer.println("Alias cannot be null.");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// Remote is the inverse of self-signed. With no -r the value is "true", and with -r it is
		// "false". The value is passed as a String, not a Boolean.
		addParam(params, "key.selfSigned", 
				((remote != null) ? String.valueOf(!remote.booleanValue()) : String.valueOf(true)));
		addParam(params, "subject", subject);
		addParam(params, "certificate.serial", serial);
		// Days become milliseconds as a Long. The 24L makes the product long, so 30 days gives
		// 2,592,000,000, which would overflow int.
		addParam(params, "certificate.validity", 
				(validity != null) ? (new Long(validity.intValue() * 24L * 60 * 60 * 1000)) : null);
		addParam(params, "certificate.signatureAlgorithm", certSignAlg);
		kAdmin.renewEntry(alias, params);
		writer.println("Key renewed: " + alias);
	}
	
	private void doRemove(String alias, PrintStream writer) throws Exception {
		kAdmin.removeEntry(alias);
		writer.println("Key removed: " + alias);
	}
	
	private void doRequest(String alias, String alg, Integer size, String subject, Boolean remote, String serial, 
			Integer validity, String certSignAlg, PrintStream writer) throws Exception {
		if(alias == null) {
			writer.println("Alias cannot be null.");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// The same self-signed, subject, serial, validity and signature rules as doRenew apply,
		// plus the key algorithm and an Integer key size.
		addParam(params, "key.selfSigned", 
				((remote != null) ? String.valueOf(!remote.booleanValue()) : String.valueOf(true)));
		addParam(params, "key.algorithm", alg);
		addParam(params, "key.size", size);
		addParam(params, "subject", subject);
		addParam(params, "certificate.serial", serial);
		addParam(params, "certificate.validity", (validity != null) ? 
				(new Long(validity.intValue() * 24L * 60 * 60 * 1000)) : null);
		addParam(params, "certificate.signatureAlgorithm", certSignAlg);
		kAdmin.requestEntry(alias, params);
		writer.println("Key created: " + alias);
	}

	public void register(BundleContext context) {
		// The service is registered with no properties, and unregister uses the stored handle, so
		// register must run first.
		this.reg = context.registerService(PluggableCommands.class, this, null);
	}

	public void unregister() {
		this.reg.unregister();
	}
}
