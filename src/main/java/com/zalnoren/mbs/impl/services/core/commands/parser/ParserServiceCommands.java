package com.zalnoren.mbs.impl.services.core.commands.parser;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.manparser.InvalidManifestException;
import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.manparser.ManifestHeader;
import com.zalnoren.util.manparser.ManifestParser;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.AbstractCommands;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.Timer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The commands supported by the ParserService.
 *
 */
class ParserServiceCommands extends AbstractCommands {

  /**
   * The state of the system streams: true - System.out and System.err are
   * the original streams, false - they are redirected to the current output
   */
  private boolean dumpState = true;

  private final PrintStream systemOut;
  private final PrintStream systemErr;

  /**
   * Holds the memory info thread
   */
  private MemoryThread memThread;

  /**
   * The event listener which intercepts events from listeners
   */
  private ParserEventListener eventListener;

  /**
   * States of service/bundle/framework listeners
   */
  private boolean serviceListenerRegistered = false,
                  bundleListenerRegistered = false,
                  frameworkListenerRegistered = false;

  /**
   * The default commands info
   */
  private CommandInfo[] defaultCommandsInfo;

  /**
   * The parser service to which the system commands belong
   */
  private final ParserServiceImpl parserService;
  
  
  private static final Logger LOGGER = LoggerFactory.getLogger(ParserServiceCommands.class.getName()); 

  /**
   * The group name.
   */
  public static final String GROUP_NAME = "system";

  /**
   * Filter and action codes used by the set command.
   */
  private static final int UNDEFINED_SEQUENCE = 0;
  private static final int PROPERTIES_CONTAIN = 2;
  private static final int PROPERTIES_START_WITH = 4;
  private static final int PROPERTIES_END_WITH = 8;
  private static final int PROPERTIES_REMOVE_PROPERTY = 16;
  private static final int PROPERTIES_LOAD_FROM_FILE = 32;

  /**
   * Creates a system commands instance.
   *
   * @param parserService the parser service to which the commands belong
   * @param systemOut     to be used in case dumping state is required
   * @param systemErr     to be used in case dumping state is required
   */
  ParserServiceCommands(ParserServiceImpl parserService,
                        PrintStream systemOut, PrintStream systemErr,
                        BundleContext bc) {
    super(bc, GROUP_NAME, "Holds the system commands");

    this.parserService = parserService;
    this.systemOut = systemOut;
    this.systemErr = systemErr;
  }

  public boolean init() {
    return true;
  }

  public final CommandInfo[] getCommandsInfo() {
    if (defaultCommandsInfo == null) {
      defaultCommandsInfo = new CommandInfo[16];
      //
      //************** The help command **************
      //
      defaultCommandsInfo[0] = new CommandInfo(new String[]{"help", "h", "?"},
        "Prints the help message for the current command group or the help " +
        "message of the optional parameter group name. Type help ? for more " +
        "details.",
        new String[] {
          "[-d]", "Prints the description messages.",
          "[-s]", "Prints the command aliases.",
          "NAME {NAME}", "Prints the help message for the specified group."
        }
      );
      //
      //************** The cd command **************
      //
      defaultCommandsInfo[1] = new CommandInfo(new String[] {"cd"},
        "Changes the current command group to the one specified.",
        new String[] {
          "NAME", "Enters the specified group."
        }
      );
      //
      //************** The groups command **************
      //
      defaultCommandsInfo[2] = new CommandInfo(new String[] {"groups", "gr"},
        "Prints all registered group names.", StringParser.EMPTY_STRING_ARRAY);
      //
      //************** The dump command **************
      //
      defaultCommandsInfo[3] = new CommandInfo(new String[]{"dump"},
        "Redirects the System.out to the current output.", StringParser.EMPTY_STRING_ARRAY);
      //
      //************** The exec command **************
      //
      defaultCommandsInfo[4] = new CommandInfo(new String[]{"exec"},
        "Reads and executes scripts.",
        new String[]{
          "LOCATION", "The location of the script for execution."
        }
      );
      //
      //************** The type command **************
      //
      defaultCommandsInfo[5] = new CommandInfo(new String[]{"type"},
        "Prints info about scripts.",
        new String[]{
          "LOCATION", "The location of the script to give information for."
        }
      );
      //
      //************** The set command **************
      //
      defaultCommandsInfo[6] = new CommandInfo(new String[]{"set"},
        "Lists all system properties, or manages them according to the " +
        "given arguments.",
        new String[]{
          "NAME", "Shows the property value.",
          "NAME=VALUE", "Sets the value to the specified property.",
          "-c", "Lists all properties which contain the specified NAME.",
          "-s", "Lists all properties which start with the specified NAME.",
          "-e", "Lists all properties which end with the specified NAME.",
          "-r", "Removes the property with the specified NAME.",
          "-i", "Ignores the case when filtering properties.",
          "-f", "Loads properties from the specified file."
        }
      );
      //
      //************** The meminfo command **************
      //
      defaultCommandsInfo[7] = new CommandInfo(new String[]{"meminfo", "mi"},
        "Stops the memory info thread, or starts it, with a given interval.",
        new String[]{
          "TIME", "Starts the thread with the specified interval (in seconds).",
        }
      );
      //
      //************** The listen command **************
      //
      defaultCommandsInfo[8] = new CommandInfo(new String[]{"listen"},
        "Adds/removes all service/bundle/framework listeners, unless it is " +
        "specified which one to change.",
        new String[]{
          "[-s]", "Changes the service listener state.",
          "[-b]", "Changes the bundle listener state.",
          "[-f]", "Changes the framework listener state.",
          "[-d]", "Prints detailed information for the received event."
        }
      );
      //
      //************** The alias command **************
      //
      defaultCommandsInfo[9] = new CommandInfo(new String[]{"alias", "al"},
        "Lists the aliases, or manages them, according to the arguments.",
        new String[]{
          "NAME=CMD", "Sets the command as alias with the specified name.",
          "NAME", "Shows the command with the specified alias name (if it exists).",
          "[-d NAME]", "Deletes the specified alias.",
          "[-d]", "Deletes all aliases."
        }
      );
      //
      //************** The exit command **************
      //
      defaultCommandsInfo[10] = new CommandInfo(
        new String[]{"exit", "e"}, "Exits the JVM process.", null);
      //
      //************** The gc command **************
      //
      defaultCommandsInfo[11] = new CommandInfo(
        new String[]{"gc"}, "Calls garbage collector.", null);
      //
      //************** The platform info command **************
      //
      defaultCommandsInfo[12] = new CommandInfo(
        new String[]{"platforminfo", "pi"}, "Prints all information for the platform.",
        new String[] {
          "[-f|-F NAME]", "Prints the information in the specified location."
        }
      );
      //
      //************** The reset thread pool command **************
      //
      defaultCommandsInfo[13] = new CommandInfo(
        new String[]{"resetthreadpool", "rstp"}, "Resets idle threads in the Thread Pool Manager.", null);
      //
      //************** The listTimers command **************
      //
      defaultCommandsInfo[14] = new CommandInfo(
        new String[]{"listTimers", "lst"}, "Prints the registered TimerListeners.", null);
      //
      //************** The setoutput command **************
      //
      defaultCommandsInfo[15] = new CommandInfo(
        new String[]{"setoutput"}, "Sets the System.out and System.err output to a " +
        "file (or resets it back to the old streams used).",
        new String[]{
          "-stdout", "Set the System.out output to a given file. Caches the old output.",
          "-stderr", "Set the System.err output to a given file. Caches the old output.",
          "-resetout", "Resets the System.out output to the old output. -stdout is " +
          "ignored when this is set.",
          "-reseterr", "Resets the System.err output to the old output. -stderr is " +
          "ignored when this is set.",
          "-encoding", "Sets the encoding to the given type. Usable only in combination " +
          "with the other options. Throws exception if type doesn't exist."
        }
      );
    }
    return defaultCommandsInfo;
  }

  protected void doExecuteCommand(String command, String[] params, PrintStream writer) {
    throw new RuntimeException();
  }

  /**
   * Executes a command only in the default commands group.
   * @param commandTokens the tokens which compose the command: [0] - the command name, [1] - the parameters (all except the command name).
   */
  final void executeDefaultCommand(String[] commandTokens, PrintStream out) {
    try {
      String command = commandTokens[0];
      //
      //first test if we have this command
      //
      if (!hasCommand(command)) {
        out.println(NLS.fmt("No such command: {0}!", command));
        return;
      }
      // This check comes after hasCommand, so an empty name only reaches it if an empty string is
      // registered as a command name. It also guards the charAt(0) below.
      if (command.length() == 0) {
        System.out.println("Invalid command specified."); // sysout
        LOGGER.info("Invalid command specified.");
        return;
      }
      // The branches read commandTokens[1] as the unparsed parameter string, so the caller must
      // always pass a two-element array, even when there are no parameters.
      switch (command.charAt(0)) {
        case 'e' :
          if (command.equals("exec")) {
            //
            //************** The exec command **************
            //
            parserService.executePerformed(
              StringParser.getParamsArray(commandTokens[1]), true, out
            );
          } else if (command.equals("exit") || command.equals("e")) {
            //
            //************** The exit command **************
            //
            doExit(out);
          }
          break;

        case 's' :
          if (command.equals("set")) {
            //
            //************** The set command **************
            //
            doSet(StringParser.getParamsArray(commandTokens[1]), out);
          } else if (command.equals("setoutput")) {
            //
            //************** The setoutput command **************
            //
            doSetOutput(StringParser.getParamsArray(commandTokens[1]));
          }
          break;

        case 'c' :
          if (command.equals("cd")) {
            //
            //************** The cd command **************
            //
            String[] arg = StringParser.getParamsArray(commandTokens[1]);
            // Without a name ("/" alone) the system group is entered.
            if (arg.length == 0) {
              if (parserService.currentGroupName == null) {
                out.println("There is no selected group!");
              }
              parserService.currentGroupName = null;
              return;
            }
            if (arg.length != 1) {
              out.println("Incorrect parameters count!");
              out.println("Usage: cd <group name>.");
              return;
            }
            if (!doEnter(arg[0])) {
              out.println(NLS.fmt("Incorrect group name: {0}", arg[0]));
              return;
            }
          }
          break;

        case 'h' :
        case '?' :
          if (command.equals("help") || command.equals("h") || command.equals("?")) {
            //
            //************** The help command **************
            //
            doHelp(StringParser.getParamsArray(commandTokens[1]), out, null);
          }
          break;

        case 'g' :
          if (command.equals("groups") || command.equals("gr")) {
            //
            //************** The groups command **************
            //
            doGroups(ParserServiceImpl.pluggableCommands, out);
          } else if (command.equals("gc")) {
            //
            //************** The gc command **************
            //
            System.gc();
            Runtime rt = Runtime.getRuntime();
            out.println(NLS.fmt("Used memory is: {0}",
                Long.toString(rt.totalMemory() - rt.freeMemory())));
          }
          break;

        case 't':
          if (command.equals("type")) {
            //
            //************** The type command **************
            //
            parserService.executePerformed(
              StringParser.getParamsArray(commandTokens[1]), false, out);
          }
          break;

        case 'd' :
          if (command.equals("dump")) {
            //
            //************** The dump command **************
            //
            if (out != null) {
              // dumpState is true while the original streams are installed. Each call flips it, so
              // dump alternates between redirecting to the console writer and restoring the
              // streams saved at construction.
              if (dumpState) {
                out.println("System.out and System.err are redirected to current console.");
                // Both System.out and System.err go to the same writer, so after dump the two
                // streams can no longer be told apart.
                System.setOut(parserService.fwriter);
                System.setErr(parserService.fwriter);
              } else {
                out.println("System.out and System.err are restored to the original streams.");
                System.setOut(systemOut);
                System.setErr(systemErr);
              }
              dumpState = !dumpState;
            }
          }
          break;

        case 'm' :
          if (command.equals("meminfo") || command.equals("mi")) {
            //
            //************** The meminfo command **************
            //
            doMemInfo(commandTokens, out);
          }
          break;

        case 'l' :
          if (command.equals("listen")) {
            //
            //************** The listen command **************
            //
            doListen(StringParser.getParamsArray(commandTokens[1]), out);
          } else if (command.equals("listTimers") || command.equals("lst")) {
              //
              //************** The listTimers command **************
              //
          	Timer timer = getService(Timer.class);
          	if (null == timer) {
          		out.println("Command not supported");
          		return;
            }
            // The method is resolved on the runtime class. An implementation without
            // timersDump(PrintStream) ends in the catch below, which prints the stack trace to the
            // console instead of failing the command.
            try {
              // timersDump is not part of the Timer interface, so it is looked up reflectively
              Method m = timer.getClass().getMethod("timersDump", new Class[] {PrintStream.class});
              m.invoke(timer, new Object[] {out});
            } catch (Throwable t) {
              t.printStackTrace(out);
            }
          }
          break;

        case 'a' :
          if (command.equals("alias") || command.equals("al")) {
            //
            //************** The alias command **************
            //
            doAliases(StringParser.getParamsArray(commandTokens[1]), out);
          }
          break;

        case 'p' :
          if (command.equals("platforminfo") || command.equals("pi")) {
            //
            //************** The platform info command **************
            //
            this.doPlatformInfo(StringParser.getParamsArray(commandTokens[1]), out);
          }
          break;

        case 'r' :
          if (command.equals("resetthreadpool") || command.equals("rstp")) {
            // The thread pool manager is a static field that may be null. Without it the command
            // is reported as unsupported, and nothing is reset.
            if (ParserServiceImpl.threadPoolManager == null) {
              out.println("Command not supported.");
              return;
            }
            ParserServiceImpl.threadPoolManager.reset();

            out.println("Threadpool reset successful.");
          }
          break;

        case 'b' :
          if (command.equals("bg")) {
            //
            //************** The bg command **************
            //
            synchronized (parserService.threads) {
              if (parserService.threads.size() == 0) {
                out.println("There are no background commands.");
              } else {
                out.println("Current background commands:");
                for (int i = 0; i < parserService.threads.size(); i++) {
                  out.println((i + 1) + ". " + parserService.threads.elementAt(i).toString());
                }
              }
            }
          }
      }
    } catch (Throwable t) {
      ParserServiceImpl.printThrowable(t, out);
    }
  }

  /**
   * Executes the set command.
   *
   * @param params the command parameters
   * @param out    where the output is going
   */
  private final void doSet(String[] params, PrintStream out) {
    boolean      ignoreCase      = false;
    // UNDEFINED_SEQUENCE selects the default branch, which shows NAME or sets NAME=VALUE. For
    // example, "set -s java. -r foo" lists the keys starting with "java." and then removes "foo".
    int          sequence        = UNDEFINED_SEQUENCE;
    // This counts only the flags, not the values. It tells "only flags given" apart from "no
    // arguments at all" after the loop.
    int          count           = 0;
    //
    for (int i = 0; i < params.length; i++) {
      if (params[i].equals("-c")) {
        sequence = PROPERTIES_CONTAIN;
        count++;
      } else if (params[i].equals("-s")) {
        sequence = PROPERTIES_START_WITH;
        count++;
      } else if (params[i].equals("-e")) {
        sequence = PROPERTIES_END_WITH;
        count++;
      } else if (params[i].equals("-r")) {
        sequence = PROPERTIES_REMOVE_PROPERTY;
        count++;
      } else if (params[i].equals("-f")) {
        sequence = PROPERTIES_LOAD_FROM_FILE;
        count++;
      } else if (params[i].equals("-i")) {
        ignoreCase = true;
        count++;
      }else {
        switch (sequence) {
          case PROPERTIES_CONTAIN:
          case PROPERTIES_START_WITH:
          case PROPERTIES_END_WITH:
            printProperties(sequence, params[i], ignoreCase, out);
            break;
          case PROPERTIES_REMOVE_PROPERTY:
            // A missing property is detected through the bundle context, but the removal goes
            // through PropertyUtils. The two must see the same property set for the check to be
            // meaningful.
            if (bundleContext.getProperty(params[i]) == null) {
              out.println("The specified property cannot be found!");
            } else {
              PropertyUtils.removeProperty(params[i]);
              out.println(NLS.fmt("The property with name {0} was removed.", params[i]));
            }
            break;
          case PROPERTIES_LOAD_FROM_FILE:
            String fileName = params[i];
            // A value reaching this branch comes from the parsed parameters. The empty check
            // guards against an empty token, such as a quoted "".
            if ((fileName == null) || (fileName.length() == 0)) {
              out.println("File must be specified!");
              break;
            }
            //
            InputStream stream = null;
            try {
              // The path is opened as a local file; no URL scheme is handled.
              stream = new FileInputStream(fileName);
            } catch (FileNotFoundException fileE) {
              LOGGER.error(NLS.fmt("File {0} could not be found!", fileName), //$NON-NLS-1$
                  fileE
              );
              out.println(NLS.fmt("File {0} could not be found!", fileName));
              break;
            }
            //
            Properties newProperties = new Properties();
            // The stream is closed when loading ends, on success or error.
            try (InputStream in = stream) {
              newProperties.load(in);
              Enumeration keys = newProperties.keys();
              while (keys.hasMoreElements()) {
                // Keys are cast to String. A Properties object loaded with load() only contains
                // String keys and values.
                String key = (String) keys.nextElement();
                if (key != null) {
                  PropertyUtils.setProperty(
                    key, (String) newProperties.get(key)
                  );
                  //
                  out.println(
                    NLS.fmt(
                      "Setting system property {0} with value {1}.", //$NON-NLS-1$
                      key,
                      newProperties.getProperty(key)
                    )
                  );
                }
              }
            } catch (IOException ioE) {
              LOGGER.error(NLS.fmt("Problem loading properties from file {0}!", fileName), //$NON-NLS-1$
                  ioE
              );
              out.println(NLS.fmt("Problem loading properties from file {0}!", fileName));
            }
            break;
          default : {
            int eqPos = params[i].indexOf('=');
            if (eqPos == -1) {
              String propValue = bundleContext.getProperty(params[i]);
              if (propValue == null) {
                out.println(NLS.fmt("The property {0} could not be found!", params[i]));
              } else {
                out.println("  " + params[i] + " = " + propValue);
              }
            } else {
              // The split happens at the first '=', so the value may itself contain '='. Both
              // sides are trimmed, so "a = b" sets "a" to "b".
              String propName = params[i].substring(0, eqPos).trim();
              String value    = params[i].substring(eqPos + 1).trim();
              if (propName.length() == 0) {
                out.println("The property name is not specified!");
              } else {
                PropertyUtils.setProperty(propName, value);
                out.println(NLS.fmt("Setting system property {0} with value {1}.", propName, value));
              }
            }
            break;
          }
        }
      }
    }
    // Flags without any value, such as "set -c", are a usage error. A bare "set" with no arguments
    // lists every property.
    if (
      (count == params.length) && (count > 0)
    ) {
      out.println("Incorrect parameters count! See the help for details.");
    } else if (
      (count == params.length) && (count == 0)
    ) {
      printProperties(
        UNDEFINED_SEQUENCE, "", false, out
      );
    }
  }


  /**
   * These caches outlive a single setoutput call. They hold the streams that were active before
   * the first redirect, so that -resetout and -reseterr can restore them.
   */
  PrintStream cachedOutStream = null;
  PrintStream cachedErrStream = null;
  PrintStream cachedSystemOutStream = null;

  /**
   * The backup is taken only on the first redirect after a reset. A second -stdout therefore keeps
   * the original stream instead of caching the file stream it is about to replace.
   */
  boolean isCacheingOut = false;
  boolean isCacheingErr = false;

  private final void doSetOutput(String[] params) throws FileNotFoundException, UnsupportedEncodingException {

    String stdout = null;
    String stderr = null;
    String encoding = null;
    boolean resetStdErr = false;
    boolean resetStdOut = false;

    // This message goes to System.out rather than to the console writer, because this method
    // receives no output stream.
    if (params.length == 0) {
      System.out.println("No parameters given. At least one parameter is mandatory.");
      LOGGER.info("No parameters given. At least one parameter is mandatory.");
      return;
    }

    // An option's value is the next token, unless that token is empty, starts with '-' or there is
    // none.
    for (int i = 0; i < params.length; i++) {
      if (params[i].equals("-stdout")) {
        if (i + 1 < params.length && params[i + 1].length() > 0 && params[i + 1].charAt(0) != '-') {
          stdout = params[i + 1];
          i++;
        }
      } else if (params[i].equals("-stderr")) {
        if (i + 1 < params.length && params[i + 1].length() > 0 && params[i + 1].charAt(0) != '-') {
          stderr = params[i + 1];
          i++;
        }
      } else if (params[i].equals("-encoding")) {
        if (i + 1 < params.length && params[i + 1].length() > 0 && params[i + 1].charAt(0) != '-') {
          encoding = params[i + 1];
          i++;
        }
      } else if (params[i].equals("-reseterr")) {
        resetStdErr = true;
      } else if (params[i].equals("-resetout")) {
        resetStdOut = true;
      }
    }

    PrintStream newErr = null;
    PrintStream newOut = null;
    PrintStream newSystemOut = null;
    // The file streams of an earlier redirect are closed once they are replaced.
    PrintStream oldErr = isCacheingErr && System.err != cachedErrStream ? System.err : null;
    PrintStream oldOut = isCacheingOut && parserService.fwriter != cachedOutStream ? parserService.fwriter : null;

    // The error stream is resolved first. If that step throws, for example on an unknown encoding
    // or an unopenable file, neither stream is changed.
    newErr = setOutputError(stderr, encoding, resetStdErr, newErr);

    // -resetout takes precedence over -stdout. If nothing was cached, a fresh stream is built on
    // the process's standard output descriptor, and it serves as both the console writer and
    // System.out.
    if (resetStdOut) {
      if (encoding != null) {
        if (cachedOutStream == null) {
          newOut = new PrintStream(new FileOutputStream(FileDescriptor.out), true, encoding);
          newSystemOut = newOut;
        } else {
          // Restoring puts back both the cached console writer and the cached System.out, then
          // clears the flag so that a later -stdout takes a new backup.
          newOut = cachedOutStream;
          newSystemOut = cachedSystemOutStream;
          isCacheingOut = false;
        }
      } else {
        if (cachedOutStream == null) {
          newOut = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
          newSystemOut = newOut;
        } else {
          newOut = cachedOutStream;
          newSystemOut = cachedSystemOutStream;
          isCacheingOut = false;
        }
      }
    } else if(stdout != null) {
      if (encoding != null) {

        if (!isCacheingOut) {
          cachedOutStream = parserService.fwriter;
          cachedSystemOutStream = System.out;
          cachedOutStream.println("Backing up old output stream for -resetout command.");
          isCacheingOut = true;
        }
        // When a file is given, both the console writer and System.out go to it.
        newOut = new PrintStream(new FileOutputStream(stdout), true, encoding);
        newSystemOut = newOut;
      } else {
      if (!isCacheingOut) {
        cachedOutStream = parserService.fwriter;
        cachedSystemOutStream = System.out;
        cachedOutStream.println("Backing up old output stream for -resetout command.");
        isCacheingOut = true;
        }
        newOut = new PrintStream(new FileOutputStream(stdout), true);
        newSystemOut = newOut;
      }
    }

    // Nothing is switched unless a reset or a file was requested. Passing only -encoding is
    // accepted and has no effect.
    switchOutputs(newErr, newOut, newSystemOut);
    if (newErr != null && oldErr != null) oldErr.close();
    if (newOut != null && oldOut != null) oldOut.close();
  }

  private void switchOutputs(PrintStream newErr, PrintStream newOut,
                             PrintStream newSystemOut) {
    // Once System.err is switched, confirmation messages still go to System.out.
    if (newErr != null) {
      System.setErr(newErr);
      System.out.println("Error stream changed successfully."); // sysout
      LOGGER.info("Error stream changed successfully.");
    }
    if (newOut != null) {
      if (newSystemOut != null) {
        System.setOut(newSystemOut);
      }
      parserService.setOutputStream(newOut);
      System.out.println("Output stream changed successfully."); // sysout
      LOGGER.info("Output stream changed successfully.");
    }
  }

  /**
   * This returns the stream to install as System.err, or null to leave it unchanged. The newErr
   * argument is only ever passed in as null and is then overwritten.
   */
  private PrintStream setOutputError(String stderr, String encoding,
                                     boolean resetStdErr, PrintStream newErr)
    throws UnsupportedEncodingException, FileNotFoundException {
    if (resetStdErr) {
      if (encoding != null) {
        if (cachedErrStream == null) {
          newErr = new PrintStream(new FileOutputStream(FileDescriptor.err), true, encoding);
        } else {
          newErr = cachedErrStream;
          isCacheingErr = false;
        }
      } else {
        if (cachedErrStream == null) {
          newErr = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
        } else {
          newErr = cachedErrStream;
          isCacheingErr = false;
        }
      }
    } else if(stderr != null) {
      if (encoding != null) {
        if (!isCacheingErr) {
          // The backup of the error stream is the previous System.err, which -reseterr restores.
          cachedErrStream = System.err;
          System.out.println("Backing up old error stream for -reseterr command."); // sysout
          LOGGER.info("Backing up old error stream for -reseterr command.");
          isCacheingErr = true;
        }
        newErr = new PrintStream(new FileOutputStream(stderr), true, encoding);
      } else {
        if (!isCacheingErr) {
          cachedErrStream = System.err;
          System.out.println("Backing up old error stream for -reseterr command."); // sysout
          LOGGER.info("Backing up old error stream for -reseterr command.");
          isCacheingErr = true;
        }
        newErr = new PrintStream(new FileOutputStream(stderr), true);
      }
    }
    return newErr;
  }


  /**
   * Manages the aliases.
   *
   * @param params command parameters
   * @param out    where the output is going
   */
  private final void doAliases(String[] params, PrintStream out) {
    // The shared aliases manager is created lazily. The class lock keeps concurrent commands from
    // creating two instances.
    synchronized (ParserServiceImpl.class) {
      if (ParserServiceImpl.aliasesManager == null) {
        ParserServiceImpl.aliasesManager = new AliasesManager(bundleContext);
      }
    }
    boolean delete = false;
    int count = 0;
    for (int i = 0; i < params.length; i++) {
      // Every "-d" is nulled in place, so the second loop skips it. This modifies the caller's
      // array. -d matches case-insensitively and applies to every name, wherever it appears.
      if (params[i].equalsIgnoreCase("-d")) {
        delete = true;
        params[i] = null;
        count++;
      }
    }
    // With only -d flags, or no arguments at all, the command works on the whole alias list: "-d"
    // clears it and no arguments prints it.
    if (params.length == count) {
      if (delete) {
        ParserServiceImpl.aliasesManager.clearAllProperties();
        out.println("The aliases list is deleted.");
      } else {
        ParserServiceImpl.aliasesManager.printProperties(out);
      }
    }
    for (int i = 0; i < params.length; i++) {
      if ((params[i] == null) || (params[i].length() == 0)) {
        continue;
      }
      String value = null;
      String info = null;
      int index = params[i].indexOf('=');
      if (index == -1) {
        if (delete) {
          ParserServiceImpl.aliasesManager.removeProperty(params[i]);
          info = NLS.fmt( "Removing alias {0}.", params[i]);
        } else {
          value = ParserServiceImpl.aliasesManager.getAlias(params[i]);
          info = (value == null)
            ? "This alias cannot be found. Please, check the name."
            : NLS.fmt("Alias: {0} = {1}", params[i], value);
        }
      } else {
        String name = params[i].substring(0, index).trim();
        if (delete) {
          ParserServiceImpl.aliasesManager.removeProperty(name);
          info = NLS.fmt("Removing alias {0}.", name);
        } else {
          value = params[i].substring(index + 1).trim();
          // "NAME=" with an empty value removes the alias instead of setting it to an empty
          // command.
          if (value.trim().length() == 0) {
            String v = ParserServiceImpl.aliasesManager.getAlias(name);
            if (v == null) {
              info = "This alias cannot be found. Please, check the name.";
            } else {
              ParserServiceImpl.aliasesManager.removeProperty(name);
              info = NLS.fmt("Removing alias {0}.", name);
            }
          } else {
            // The value printed is the one setAlias returns, not necessarily the value that was
            // typed.
            value = ParserServiceImpl.aliasesManager.setAlias(name, value);
            info = NLS.fmt("Setting alias: {0} = {1}", name, value);
          }
        }
      }
      out.println(info);
    }
  }

  /**
   * These are run as ordinary parser commands, in this order. Each one must exist in its group, or
   * its output will only be an error message.
   */
  private final static String[] PLATFORM_INFO_COMMANDS = {
          "info.details -v",
          "set",
          "fw.ls",
          "fw.bundle *",
          "fw.services -a -p -b -u",
          "fw.pkginfo"
  };

  /**
   * Executes a set of commands and outputs their result. If "-f" is given as parameter,
   * the output is written in a file with the name given as name of the file.
   * If no parameters are given, the output is written in the standard parserService output (system command writer). 
   * @param params - null or "-f" <"NAME">
   * @param writer - the current parserService output.
   */
  private void doPlatformInfo(String[] params, PrintStream writer){
    ParserService parser = parserService;
    OutputStream os = null;
    // Any other parameter shape, including "-F" with a name or extra tokens, falls through to
    // plain console output. "-f" matches case-insensitively, so "-F NAME" also works.
    if (params != null && params.length == 2 && params[0].equalsIgnoreCase("-f")) {
      try {
        os = new FileOutputStream(params[1]);

        // A separate parser instance gets the file stream, so the console writer of the current
        // session is not redirected.
        parser = parserService.getInstance();
        parser.setOutputStream(os);
      } catch(Throwable th) {
        LOGGER.error(NLS.fmt("Cannot create file with name {0} ", params[1]), th);
        writer.println(NLS.fmt("Cannot create file with name {0} ", params[1]));
        if (null != os) {
          try {
            os.close();
          } catch (IOException e) {
            // ignore exception
          }
        }
        return;
      }
    }
    for (String cmd : PLATFORM_INFO_COMMANDS) {
    	parser.parseCommand(cmd);
    }
    // The file is closed only after all the commands have run. A failure in any of them propagates
    // out before the close.
    if (null != os) {
      try {
        os.close();
      } catch (IOException e) {
        // ignore exception
      }
    }
  }

  /**
   * Adds/removes all service/bundle/framework listeners, unless it is
   * specified which one to change.
   *
   * @param ops the original command tokens
   * @param out where the output is going
   */
  private final void doListen(String[] ops, PrintStream out) {
    boolean
      proceedService   = false,
      proceedBundle    = false,
      proceedFramework = false,
      details          = false;
    // A single listener is reused for all three listener kinds. Removal depends on passing this
    // same instance that was added.
    if (eventListener == null) {
      eventListener = new ParserEventListener(parserService);
    }
    // With no options all three states are toggled independently. If only some listeners were on,
    // a bare "listen" swaps which ones are registered.
    if (ops.length == 0) {
      serviceListenerRegistered   = !serviceListenerRegistered;
      bundleListenerRegistered    = !bundleListenerRegistered;
      frameworkListenerRegistered = !frameworkListenerRegistered;
      proceedService   = true;
      proceedBundle    = true;
      proceedFramework = true;
    } else {
      for (int i = 0; i < ops.length; i++) {
        if (ops[i].equals("-s")) {
          serviceListenerRegistered = !serviceListenerRegistered;
          proceedService = true;
        } else if (ops[i].equals("-b")) {
          bundleListenerRegistered = !bundleListenerRegistered;
          proceedBundle = true;
        } else if (ops[i].equals("-f")) {
          frameworkListenerRegistered = !frameworkListenerRegistered;
          proceedFramework = true;
        } else if (ops[i].equals("-d")) {
          details = true;
        } else {
          out.println(NLS.fmt("Unsupported parameter : {0}!", ops[i]));
        }
      }
    }
    // The toggles have already been applied at this point. Returning here, which can only happen
    // when -d is given without -s, -b or -f, leaves the state unchanged only because no toggle
    // ran.
    if (
      (details) &&
      (!(proceedService || proceedBundle || proceedFramework))
    ) {
      out.println(NLS.fmt("Parameter -d implies other parameters as " +
                          "well! Please use them together with it.", null));
      return;
    }
    eventListener.setDetails(details);
    if (proceedService) {
      if (serviceListenerRegistered) {
        out.println("Adding Service Listener ...");
        bundleContext.addServiceListener(eventListener);
      } else {
        out.println("Removing Service Listener ...");
        bundleContext.removeServiceListener(eventListener);
      }
    }
    if (proceedBundle) {
      if (bundleListenerRegistered) {
        out.println("Adding Bundle Listener ...");
        bundleContext.addBundleListener(eventListener);
      } else {
        out.println("Removing Bundle Listener ...");
        bundleContext.removeBundleListener(eventListener);
      }
    }
    if (proceedFramework) {
      if (frameworkListenerRegistered) {
        out.println("Adding Framework Listener ...");
        bundleContext.addFrameworkListener(eventListener);
      } else {
        out.println("Removing Framework Listener ...");
        bundleContext.removeFrameworkListener(eventListener);
      }
    }
  }

  /**
   * Starts the mem info thread.
   *
   * @param tokens the original command tokens
   * @param out    where the output is going
   */
  private final void doMemInfo(String[] tokens, PrintStream out) {
    if (ParserServiceImpl.threadPoolManager == null) {
      out.println("Command not supported");
      return;
    }
    // Calling the command on an existing thread always stops it first, then restarts it only when
    // an interval is given. This makes "meminfo N" a restart with a new interval.
    if (memThread != null) {
      boolean stopped = false;
      if (memThread.getRunningState()) {
        stopped = true;
        memThread.changeRunningState();
        out.println("Stopping memory thread.");
      }
      // tokens[1] is the raw parameter string, not a parsed array. A value like "5 6" fails
      // parseInt and is reported as illegal.
      if ((tokens[1] == null) || (tokens[1].length() == 0)) {
        //
        //without parameters the command only stops a running thread
        //
        if (!stopped) {
          out.println("Memory thread has already been stopped.");
        }
        return;
      }
    } else {
      if ((tokens[1] == null) || (tokens[1].length() == 0)) {
        out.println("No memory thread is running at the moment.");
        return;
      }
    }
    int timeout;
    //
    //create a new memory thread
    //
    try {
      timeout = Integer.parseInt(tokens[1]);
      // The interval is in seconds and must be within 2..10. For example, 5 becomes a period of
      // 5000 ms below.
      if (
        (timeout < 2) || (timeout > 10)
      ) {
        out.println(NLS.fmt("Incorrect parameter value : {0}!", tokens[1]));
        out.println("The value must be between 2 and 10.");
        return;
      }
    } catch (Exception exc) {
      LOGGER.error(NLS.fmt("Illegal argument passed : {0}", tokens[1]), exc); //$NON-NLS-1$
      out.println(NLS.fmt("Illegal argument passed : {0}", tokens[1]));
      return;
    }
    memThread = new MemoryThread(timeout * 1000, parserService);
    //
    //start the memory info thread
    //
    ParserServiceImpl.threadPoolManager.execute(memThread, "Memory Info Thread");
  }

  /**
   * Prints the help message of the commands in the current group or in the
   * specified groups.
   *
   * @param params   the command parameters
   * @param out      where the output is going
   * @param groupName the group to print help message for, or null;
   *                 in this case, the current group (or the system group) is used
   */
  final void doHelp(String[] params, PrintStream out, String groupName) {
    boolean
      printDescr     = false,
      printAliases   = false;
    // A null groupName means help for the current group. A null current group means the system
    // group itself.
    boolean current = (groupName == null);
    groupName = current ? parserService.currentGroupName : groupName;
    if (params != null) {
      int c = 0;
      for (int i = 0; i < params.length; i++) {
        if (params[i].equals("-d")) {
          printDescr = true;
        } else if (params[i].equals("-s")) {
          printAliases = true;
        } else {
          if (
            (params[i].length() > 0) && (params[i].charAt(0) == '-')
          ) {
            c++;
            out.println(NLS.fmt("Unsupported option: {0} ", params[i]));
          }
        }
      }
      // The params are set to null when they are only options. That is the case when the known
      // flags plus the c unsupported options account for every token. For example, "-d -x" gives c
      // = 1, and 1 + 1 equals the length 2.
      if (
        (printDescr && printAliases) && ((c + 2) == params.length)
      ) {
        params = null;
      } else if (
        (printDescr || printAliases) && ((c + 1) == params.length)
      ) {
        params = null;
      } else if (c == params.length) {
        params = null;
      }
    }

    if ((params == null) || (params.length == 0)) {
      if (groupName != null) {
        PluggableCommands cmd = parserService.getCommands(groupName);
        if (cmd != null) {
          printCommandHelp(cmd, printDescr, printAliases, out);
          printDescriptionMessage(out);
        } else {
          // If the current group has gone away, the parser falls back to the "fw" group when it is
          // present, and otherwise to the system group.
          if (current) {
            if (ParserServiceImpl.pluggableCommands.get("fw") != null) {
              parserService.currentGroupName = "fw";
            } else {
              parserService.currentGroupName = null;
            }
            //
            out.println("Current group is not available!");
          } else {
            out.println(NLS.fmt("The specified group could not be found: {0}",  groupName));
          }
        }
      } else {
        printCommandHelp(this, printDescr, printAliases, out);
        printDescriptionMessage(out);
      }
    } else { // params.length > 0
      // take all remaining params as group names
      boolean printed = false;
      for (int i = 0; i < params.length; i++) {
    	// Group names are lowercased here, so lookups are case-insensitive. The same holds for
    	// doEnter.
    	PluggableCommands commands = parserService.getCommands(params[i].toLowerCase());
        if (commands == null) {
          if (
            (params[i].length() > 0) && ((params[i].charAt(0) != '-'))
          ) {
            out.println(NLS.fmt("Incorrect group name: {0}", params[i].toLowerCase()));
          }
        } else {
          printCommandHelp(commands, printDescr, printAliases, out);
          printed = true;
        }
      }
      // Help for the current group is printed only when no named group resolved and the current
      // group was used.
      if ((!printed) && (current)) {
        printCommandHelp(this, printDescr, printAliases, out);
        printDescriptionMessage(out);
      } else {
        printDescriptionMessage(out);
      }
    }
  }

  /**
   * Executes the exit command
   */
  private final void doExit(PrintStream out) {
    out.println("Exit.");
    try {
      // Bundle 0 is the system bundle. Stopping it shuts down the framework. The JVM is halted
      // outright only when mbs.forced.exit is "true", or when the stop throws.
      // The flag is read before the stop, which invalidates the system bundle's context.
      boolean forceExit = "true".equalsIgnoreCase(bundleContext.getProperty("mbs.forced.exit"));
      Bundle systemBundle = bundleContext.getBundle(0);
      if (systemBundle != null) {
        systemBundle.stop();
      }
      if (forceExit) {
        System.exit(0);
      }
    } catch (Exception exc) {
      System.exit(0);
    }
  }

  /**
   * Sets the current group to the one specified by groupName
   */
  private final boolean doEnter(String groupName) {
    // Entering "system", in any case, is stored as a null current group.
    if (groupName.equalsIgnoreCase(GROUP_NAME)) {
      parserService.currentGroupName = null;
      return true;
    } else {
      groupName = groupName.toLowerCase();
      if (parserService.getCommands(groupName) == null) {
        return false;
      }
      parserService.currentGroupName = groupName;
      return true;
    }
  }

  /**
   * Reads the group description from the Provided-Services manifest header
   * of the bundle which registered the commands.
   */
  private static String getDescriptionFromManifest(ServiceReference ref) {
    if (ref == null) {
      return "<<Use \"help group_name\" to get real help message.>>";
    }

    // This assumes the registering bundle is still installed. getBundle() on an unregistered
    // reference returns null.
    Object plugAttr = ref.getBundle().getHeaders().get("Provided-Services");
    if (plugAttr == null) {
      return "<<Use \"help group_name\" to get real help message.>>";
    }
    try {
      ManifestHeader header = ManifestParser.parseValue(plugAttr.toString(), "Provided-Services", false);
      List attributes = header.asList();
      for (int i = 0; i < attributes.size(); i++) {
        ManifestClause cm = (ManifestClause)attributes.get(i);
        String clazz = cm.getAttributeAsString("class");
        // The first clause whose class attribute contains "PluggableCommands" and which has a
        // description attribute supplies the text. Otherwise the generic hint is returned.
        if (clazz != null &&
            clazz.indexOf("PluggableCommands") != -1 &&
            cm.getAttribute("description") != null) {
          return cm.getAttributeAsString("description");
        }
      }
      return "<<Use \"help group_name\" to get real help message.>>";
    } catch (InvalidManifestException exc) {
      LOGGER.error("Invalid manifest Provided-Services header", exc);
    }
    return "<<Use \"help group_name\" to get real help message.>>";
  }

  /**
   * Prints all groups which are registered as PluggableCommands (and currently available).
   */
  private final void doGroups(@SuppressWarnings("rawtypes") Hashtable pPluggableCommands, PrintStream out) {
    // The TreeMap copies only the String-keyed entries, sorted by group name. The shared table
    // also maps ServiceReference keys to service objects, and those are used to resolve the
    // references.
    @SuppressWarnings({"unchecked", "rawtypes"})
    Map pluggableCommands = new TreeMap();
    //
    synchronized (pPluggableCommands) {
      Iterator i = pPluggableCommands.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry) i.next();
        Object key = entry.getKey();
        if (key instanceof String) {
          Object val = entry.getValue();
          if (val instanceof ServiceReference ) {
            Object svc = pPluggableCommands.get(val);
            if (svc instanceof PluggableCommands ) {
              val = svc;
            }
          }
          //
          pluggableCommands.put(key, val);
        }
      }

    }
    String description = null;
    Iterator i = pluggableCommands.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();
      Object commands = entry.getKey();
      if (commands instanceof String) {
        //printing the group name
        String name = (String) commands;
        out.print(name);
        PCommandsUtils.printSpaces(out, 20, name.length());

        //printing the description
        commands = entry.getValue();
        if (commands instanceof ServiceReference) {
          // The service is released before it is used. When there is no description property, the
          // fallback looks up the reference in the shared table; a group not fetched yet has no
          // commands object there, and the manifest description is used.
          bundleContext.ungetService((ServiceReference) commands);

          description = (String)((ServiceReference)commands).getProperty("description");

          if (description == null) {
            PluggableCommands c = (PluggableCommands) pPluggableCommands.get(commands);
            description = (c != null) ? c.getGroupHelpMessage() : getDescriptionFromManifest((ServiceReference) commands);
          }
        } else if (commands instanceof PluggableCommands) {
          description = ((PluggableCommands) commands).getGroupHelpMessage();
        }
        // description keeps its value from the previous row when an entry is neither a reference
        // nor a commands object.
        out.println(description);
      }
    }
  }

  /**
   * Prints a filtered list of properties.
   *
   * @param sequence  what to do with the properties
   * @param param     the parameter filter
   * @param writer    where the output is going
   */
  private final void printProperties(int sequence, String param, boolean ignoreCase, PrintStream writer) {
    Dictionary props = PropertyUtils.getProperties(bundleContext);
    Enumeration keys = props.keys();
    // When there are no properties at all, nothing is printed, not even the "no match" message.
    if (props.size() > 0) {
      String[] propsArr = PCommandsUtils.sort(keys, props.size(), true, false);
      boolean headersPrinted = false;
      //
      for (int i = 0; i < propsArr.length; i++) {
        Object value = props.get(propsArr[i]);
        // Only String values are listed. Other value types are skipped without notice.
        if (value instanceof String) {
          //
          // look in case
          //
          String realKey = ignoreCase ? propsArr[i].toLowerCase(): propsArr[i];
          // The lowercased filter is reassigned on every row, which is harmless because
          // lowercasing twice gives the same result.
          param = ignoreCase ? param.toLowerCase(): param;

          // UNDEFINED_SEQUENCE and any other code pass every key through unfiltered.
          switch (sequence) {
            case PROPERTIES_CONTAIN:
              if (realKey.indexOf(param) == -1) {
                continue;
              }
              break;
            case PROPERTIES_START_WITH:
              if (!realKey.startsWith(param)) {
                continue;
              }
              break;
            case PROPERTIES_END_WITH:
              if (!realKey.endsWith(param)) {
                continue;
              }
              break;
          }
          if (!headersPrinted) {
            PCommandsUtils.printChars(writer, ' ', 13, false);
            writer.print("Key");
            PCommandsUtils.printChars(writer, ' ', 22, false);
            writer.println("Value");
            PCommandsUtils.printChars(writer, '-', 53, true);
            headersPrinted = true;
          }
          writer.print(propsArr[i]);
          int off = PCommandsUtils.printSpaces(writer, 32, propsArr[i].length());
          PCommandsUtils.fillColumnSpecial(writer, 32, value.toString(), off);
        }
      }
      if (!headersPrinted) {
        writer.println("There are no system properties which match the specified filter.");
      }
    }
  }

  /**
   * Prints only the description messages for all the commands in the group,
   * ignoring all alias commands and the help command.
   *
   * @param commands    the commands where the info is taken from
   * @param name        the group name
   * @param out         where the output is going
   */
  private static final void printCommandsDescriptionMessage(CommandInfo[] commands, String name, PrintStream out) {
    if (commands == null) {
      out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
      return;
    }
    boolean printed = false;
    // This sorts the array returned by getCommandsInfo in place. For this class that is the cached
    // defaultCommandsInfo, so its order changes after the first help call.
    commands = sortCommands(commands);
    for (int i = 0; i < commands.length; i++) {
      String[] names = commands[i].getNames();
      // ignore the "help" command
      if ("help".equals(names[0])) {
        continue;
      }
      String[] params = commands[i].getParams();
      if ((params == null) || (params.length == 0)) {
        params = new String[] {"", ""};
      }
      // The params must come in pairs of syntax and description. An odd count prints a format
      // warning for that command only.
      if ((params.length % 2) != 0) {
        out.println("  Unsupported commands format!");
      } else {
        if (!printed) {
          out.println(NLS.fmt("Commands supported by {0} group", name));
          out.println("Command        Parameters     Description");
          PCommandsUtils.printChars(out, '-', 50, true);
          printed = true;
        }
        //print command
        out.print(names[0]);
        PCommandsUtils.printSpaces(out, 15, names[0].length());
        //print params if any
        out.print(params[0]);
        PCommandsUtils.printSpaces(out, 15, params[0].length());
        // The first description token of single command
        PCommandsUtils.fillColumnTokenized(out, 30, params[1]);
        // Following description tokens of same command
        for (int j = 2; j < params.length; j += 2) {
          PCommandsUtils.printSpaces(out, 15, 0);
          out.print(params[j]);
          PCommandsUtils.printSpaces(out, 15, params[j].length());
          PCommandsUtils.fillColumnTokenized(out, 30, params[j + 1]);
        }
      }
    }
    if (!printed) {
      out.println(NLS.fmt("There are no command descriptions for the group with name {0}", name));
    }
  }

  /**
   * Prints only the aliases of the commands in the group.
   *
   * @param commands the commands where the info is taken from
   * @param name     the group name
   * @param out      where the output is going
   */
  private static final void printCommandsAliasMessage(CommandInfo[] commands, String name, PrintStream out) {
    if (commands == null) {
      out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
    } else {
      out.println(NLS.fmt("Commands supported by {0} group", name));
      out.println("Command        Alias");
      PCommandsUtils.printChars(out, '-', 22, true);
      //
      commands = sortCommands(commands);
      //
      for (int i = 0; i < commands.length; i++) {
        String[] names = commands[i].getNames();
        // Ignore all command which does not have aliases,
        // and the help command also
        if (
          (names.length > 1) && (!"help".equals(names[0]))
        ) {
          //print command
          out.print(names[0]);
          PCommandsUtils.printSpaces(out, 15, names[0].length());
          //print the alias
          out.println(names[1]);
          for (int j = 2; j < names.length; j++) {
            PCommandsUtils.printSpaces(out, 15, 0);
            out.println(names[j]);
          }
        }
      }
    }
  }

  /**
   * Prints only the help message for all the commands in the group.
   *
   * @param commands the commands where the info is taken from
   * @param name     the group name
   * @param out      where the output is going
   */
  private static final void printCommandsHelpMessage(CommandInfo[] commands, String name, PrintStream out) {
    if (commands == null) {
      out.println(NLS.fmt("There are no commands supported by the group with name {0} ", name));
    } else {
      commands = sortCommands(commands);
      out.println(NLS.fmt("Commands supported by {0} group", name));
      out.println("Command        Description");
      PCommandsUtils.printChars(out, '-', 50, true);
      //
      for (int i = 0; i < commands.length; i++) {
        String[] names = commands[i].getNames();
        // ignore the help command
        if ("help".equals(names[0])) {
          continue;
        }
        //print the names
        out.print(names[0]);
        PCommandsUtils.printSpaces(out, 15, names[0].length());
        //print the message
        PCommandsUtils.fillColumnTokenizedConsiderNewLines(out, 15, commands[i].getDescription());
      }
    }
  }

  /**
   * Prints the help message of commands in a group
   * @param cmd       - the commands which info is required
   * @param printDescr - says whether description of the commands should be printed
   * @param printAliases - says whether aliases of the commands should be printed
   * @param out       - where the output is going
   */
  private static final void printCommandHelp(PluggableCommands cmd,
                                              boolean printDescr,
                                              boolean printAliases,
                                              PrintStream out) {
    if (printDescr) {// if user wants the parserService to print just the descriptions of commands
      printCommandsDescriptionMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
    }
    if (printAliases) {// if user wants the parserService to print just the alias of commands
      printCommandsAliasMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
    }
    // -d and -s may both be given, and each prints its own table. The full help is printed only
    // when neither is given.
    if (!printDescr && !printAliases) {// if user do not wants the parserService to print more detailed info for all commands
      printCommandsHelpMessage(cmd.getCommandsInfo(), cmd.getGroupName(), out);
    }
  }

  /**
   * Prints the common description message for all commands
   *
   * @param out where the output is going
   */
  private static final void printDescriptionMessage(PrintStream out) {
    out.println();
    out.print("help");
    PCommandsUtils.printSpaces(out, 15, 4);
    PCommandsUtils.fillColumnTokenized(out, 15,
        "Prints the help message for the current command group or the help " +
        "message of the optional parameter group name. Type help ? for more " +
        "details."
    );
    out.println(
      "[group.]cmd ?              Prints help message of the specified command."
    );
    out.println(
      "[group.]cmd [params]&      Executes the command in background mode."
    );
    out.println(
      "[group]/                   Enters the specified group. If the name is " +
      "missing enters the system group."
    );
    out.println(
      "Type <help system> if you want to see the system commands help."
    );
  }

  public void close() {
    // If dump left the streams redirected, the originals are restored so the closed console is no
    // longer the JVM's output.
    if (!dumpState) {// we are in console mode
      System.setOut(systemOut);
      System.setErr(systemErr);
      dumpState = !dumpState;
    }
    if (
      (memThread != null) && (memThread.getRunningState())
    ) {//the memory thread is running
      memThread.changeRunningState();
      memThread = null;
    }
    // Each listener is removed only if its flag says it is registered, and then all flags are
    // cleared, so a later listen starts from the off state.
    if (serviceListenerRegistered) {
      bundleContext.removeServiceListener(eventListener);
    }
    if (bundleListenerRegistered) {
      bundleContext.removeBundleListener(eventListener);
    }
    if (frameworkListenerRegistered) {
      bundleContext.removeFrameworkListener(eventListener);
    }
    frameworkListenerRegistered = false;
    bundleListenerRegistered = false;
    serviceListenerRegistered = false;
    super.close();
  }

  /**
   * Checks whether there is such a command in the current group and
   * in all the commands group where it can be executed.
   *
   * @param command the command name
   * @return true if there is a command which name is the one specified
   */
  final boolean hasCommand(String command) {
    return Utils.hasCommand(getCommandsInfo(), command);
  }

  /**
   * @param unsorted The array to be sorted.
   * @return The alphabetically sorted array.
   */
  private static final CommandInfo[] sortCommands(CommandInfo[] unsorted) {
      // Commands are ordered by primary name using String.compareTo, so uppercase letters sort
      // before lowercase. For example, "listTimers" sorts before "listen", because 'T' comes
      // before 'e'.
      Arrays.sort(unsorted, new Comparator<CommandInfo>() {
          public int compare(final CommandInfo o1, final CommandInfo o2) {
              return o1.getNames()[0].compareTo(o2.getNames()[0]);
          }
      });
      return unsorted;
  }
}
