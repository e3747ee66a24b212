/*
 * Exposes a Restart Manager service as console commands: restart, list supported restart types,
 * list the supported parameters for a type, and show the current and the last restart info. init
 * looks up the RestartManager service and stores it in rm, and every handler calls it, so init
 * must succeed before executeCommand is used. executeCommand picks a handler by command name. Each
 * handler checks its params array, turns text tokens into the integer codes the service uses (type
 * 1 for framework, 2 for OS; parameter bits 1 and 0x8000), and prints the result or an error to
 * the given PrintStream.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.mbs.framework.restartmanager.RestartInfo;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

public class RestartManagerPluggable extends AbstractCommands 
  {
  /**
   * Class name used as the service lookup key in init.
   */
  final static String RM_CLAZZ = RestartManager.class.getName();

  // commands
  private final static String CMD_RESTART = "r";
  private final static String CMD_RESTART_LONG = "restart";
  private final static String CMD_SUPPORTED_TYPES = "t";
  private final static String CMD_SUPPORTED_TYPES_LONG = "types";
  private final static String CMD_SUPPORTED_PARAMS = "p";
  private final static String CMD_SUPPORTED_PARAMS_LONG = "params";
  private final static String CMD_CURRENT_RESTART_INFO = "cr";
  private final static String CMD_CURRENT_RESTART_INFO_LONG = "current_restart";
  private final static String CMD_LAST_RESTART_INFO = "lr";
  private final static String CMD_LAST_RESTART_INFO_LONG = "last_restart";
 
  
  // command information
  private final static String TYPES_INFO = 
      "Type of restart. Could specify framework restart (f) or operating system restart(o)."; 
  private final static String PARAMS_TYPES_INFO = 
      "Type of restart. Could specify framework restart (f) or the operating system restart(o)."; 
  private final static String FRAMEWORK_FACTORY_INFO = 
      "Prameter for the restart which specifies framework factory.";
  private final static String OS_FACTORY_INFO = 
      "Prameter for the restart which specifies OS factory.";
  
  // arguments
  private final static String TYPE_ARG = "type";
   
  // keys 
  private final static String RESTART_FRAMEWORK_KEY = "RESTART_FW";
  private final static String RESTART_OS_KEY = "RESTART_OS";
  private final static String FRAMEWORK_FACTORY_KEY = "FW_FACTORY";
  private final static String OS_FACTORY_KEY = "OS_FACTORY";
  private final static String NONE_KEY = "NONE";

  /**
   * Prefix that marks an option token in the restart arguments; getParameter matches "-ff" and
   * "-of", built from this prefix and the two short keys below.
   */
  private final static String OPTS_SHORT_KEY = "-";
  private final static String FRAMEWORK_FACTORY_SHORT_KEY = "ff";
  private final static String OS_FACTORY_SHORT_KEY = "of";


   private final static String REASON_ARG = "[reason]";
   private final static String REASON_INFO = "The reason for the restart.";
   
  // services
  private RestartManager rm;

  /**
   * Static, so the help table built by getCommandsInfo is created once and shared by every
   * instance.
   */
  private static CommandInfo[] infos;

  public RestartManagerPluggable(BundleContext bc) {
    super(bc, "rm", 
          "Holds the Restart Manager Service commands");
    }

  @Override
  public boolean init() 
    {
    // Returns false when no RestartManager service was found, which leaves rm null; the handlers
    // call rm without a null check.
    rm = (RestartManager)getService(RM_CLAZZ);
    return rm != null;
    }

  public void executeCommand(String command, String[] params, PrintStream writer) 
    {
    // Switching on the first character narrows the candidates before the full-name checks; an
    // empty command string makes charAt(0) throw. The cases have no break, so a name whose first
    // letter matches but which equals neither form falls through the later cases, whose checks
    // also fail, and ends at the invalid-command message. For example "rx" enters case 'r', fails
    // its test, falls through 'p', 't', 'c' and 'l', and prints "Invalid command : rx!".
    switch(command.charAt(0))
      {
      case 'r':
        if(CMD_RESTART.equals(command) || CMD_RESTART_LONG.equals(command)) 
          {
          restartPerformed(params, writer);
          return;
          } 
      case 'p':
        if(CMD_SUPPORTED_PARAMS.equals(command) || CMD_SUPPORTED_PARAMS_LONG.equals(command)) 
          {
          getSupportedParametersPerformed(params, writer);
          return;
          }     
      case 't':
        if(CMD_SUPPORTED_TYPES.equals(command) || CMD_SUPPORTED_TYPES_LONG.equals(command)) 
          {
          getSupportedTypesPerformed(params, writer);
          return;
          }
      case 'c':
        if(CMD_CURRENT_RESTART_INFO.equals(command) || CMD_CURRENT_RESTART_INFO_LONG.equals(command)) 
          {
          getCurrentRestartInfoPerfored(params, writer);
          return;
          }
      case 'l':
        if(CMD_LAST_RESTART_INFO.equals(command) || CMD_LAST_RESTART_INFO_LONG.equals(command)) 
          {
          getLastRestartInfoPerfored(params, writer);
          return;
          }
      }
  
    writer.println("Invalid command : " + command + "!");
    }

  /**
   * Builds the help entries on the first call and returns the cached array after that; each entry
   * lists the long name before the short one, and each argument array alternates an argument label
   * with its description.
   */
  public final CommandInfo[] getCommandsInfo() 
    {
    if(infos == null) 
      {
      infos = new CommandInfo[]
        {
        // restart
        new CommandInfo(new String[] {CMD_RESTART_LONG, CMD_RESTART},
                        "Restarts the framework or the operating system.",
                        new String[] {TYPE_ARG, TYPES_INFO, "[" + OPTS_SHORT_KEY + FRAMEWORK_FACTORY_SHORT_KEY + "]", FRAMEWORK_FACTORY_INFO, "[" + OPTS_SHORT_KEY + OS_FACTORY_SHORT_KEY + "]", OS_FACTORY_INFO, REASON_ARG, REASON_INFO}),  
        // supported types
        new CommandInfo(new String [] { CMD_SUPPORTED_TYPES_LONG, CMD_SUPPORTED_TYPES },
                        "Displays the supported types.",
                        null),                
        // supported parameters
        new CommandInfo(new String [] { CMD_SUPPORTED_PARAMS_LONG, CMD_SUPPORTED_PARAMS },
                        "Displays the supported parameters for a given type.",
                        new String[] {TYPE_ARG, PARAMS_TYPES_INFO, }),                
        // current restart info
        new CommandInfo(new String [] { CMD_CURRENT_RESTART_INFO_LONG, CMD_CURRENT_RESTART_INFO},
                        "Displays information about the current restart.",
                        null),                        
        // last restart info
        new CommandInfo(new String [] { CMD_LAST_RESTART_INFO_LONG, CMD_LAST_RESTART_INFO},
                        "Displays information about the last restart.",
                        null),         
        };
      }

    return infos;
    }

    private void restartPerformed(String[] params, PrintStream writer) 
      {
      // Accepts one to four tokens: the type, then up to two option flags and a reason, or fewer
      // of these.
      if(params == null || (params.length < 1 || params.length > 4))
        {
        writer.println("Invalid parameters!");
        return;
        }
      
      // getRestartType trims the token, so " f " is accepted; anything other than f or o gives -1.
      int type = getRestartType(params[0]);
      if(type < 0) {
        writer.println("Invalid type!");
        return;
        }
       
      
      int mask = 0;
      String reason = null;
      String sparam = null;
      int i;
      // Consumes tokens while they start with "-", trimming each one first; the first token
      // without the prefix stops the loop, and i then points at it. An unknown option aborts the
      // whole command before anything is restarted.
      for(i = 1; i < params.length && (sparam = params[i].trim()).startsWith(OPTS_SHORT_KEY); ++i) 
        {
        
        int param = getParameter(sparam);
        if(param < 0)
          {
          writer.println("Invalid parameters!");
          return;          
          }
        
        // Options combine by bitwise OR, so repeating one has no extra effect; "-ff" plus "-of"
        // gives 1 | 0x8000 = 0x8001.
        mask |= param;
        }
      
      // Only the first non-option token becomes the reason, and it is kept untrimmed; any token
      // after it is ignored, and with none the reason stays null. Example: ["o", "-of", "disk
      // full"] gives type 2, mask 0x8000 and reason "disk full".
      if(i < params.length)
        reason = params[i];
      
      writer.println("Restarting ...");
      try {
        rm.restart(type, mask, reason);
        }
      catch(Throwable t) 
        {
        // Any Throwable from restart, not only declared exceptions, is reported as text with its
        // message instead of reaching the caller.
        writer.println("Could not perform restart: " + t.getMessage());
        }
      }
        
    private void getCurrentRestartInfoPerfored(String[] params, PrintStream writer) 
      {
      // A null array counts as no parameters; any supplied token is rejected.
      if(params != null && params.length != 0)
        {
        writer.println("Invalid parameters!");
        return;
        }
      
      // A null result means no restart is in progress, which is reported instead of printed as
      // info.
      RestartInfo current = rm.getCurrentRestartInfo();
      if(current == null) 
        {
        writer.println("No restart in progress.");
        return;
        }
      
      writer.println("Current restart info:");
      printRestartInfo(current, writer);
      }
    
    private void getLastRestartInfoPerfored(String[] params, PrintStream writer) 
      {
      if(params != null && params.length != 0)
        {
        writer.println("Invalid parameters!");
        return;
        }
      
      RestartInfo last = rm.getLastRestartInfo();
      if(last == null) 
        {
        writer.println("No prior restart.");
        return;
        }
      
      writer.println("Last restart info:");
      printRestartInfo(last, writer);
      }
    
    private void getSupportedTypesPerformed(String[] params, PrintStream writer) 
      {
      if(params != null && params.length != 0)
        {
        writer.println("Invalid parameters!");
        return;
        }      

      // The result is a bit set: bit 1 means framework restart is supported and bit 2 means OS
      // restart; both can be set, and if neither is set only the header prints.
      int types = rm.getSupportedTypes();
      writer.println("Supported types:");
      
      if((types & 1) != 0)
        writer.println(RESTART_FRAMEWORK_KEY);
      
      if((types & 2) != 0)
        writer.println(RESTART_OS_KEY);      
      
      }
    
    private void getSupportedParametersPerformed(String[] params, PrintStream writer) 
      {
      if(params == null || params.length != 1)
        {
        writer.println("Invalid parameters!");
        return;
        }

      int type = -1;
      String stype = params[0].trim(); 
      
      // Uses the same mapping as getRestartType, f to 1 and o to 2, applied to the trimmed token.
      if("f".equals(stype))
        type = 1;
      else if("o".equals(stype))
        type = 2;

      if(type < 0) 
        {
        writer.println("Invalid type: " + stype);
        return;
        }      
      
      // A negative result means the service does not support that type; 0 means the type takes no
      // parameters.
      int parameters = rm.getSupportedParameters(type);
      if(parameters < 0) 
        {
        writer.println("Unsupported type.");
        return;        
        }
      
      writer.println("Supported types:");

      if(parameters == 0)
        {
        writer.println(NONE_KEY);
        return;
        }
      
      // The bits tested here match the values getParameter returns for -ff (1) and -of (0x8000).
      if((parameters & 1) != 0)
        writer.println(FRAMEWORK_FACTORY_KEY);      
      
      if((parameters & 0x8000) != 0)
        writer.println(OS_FACTORY_KEY);      
      }
    
    private void printRestartInfo(RestartInfo info, PrintStream writer) 
      {
      int flags = info.getType();
      // Only type 2 prints as an OS restart; every other value, including unexpected ones, prints
      // as a framework restart.
      writer.println("Type: " + ((flags == 2)?RESTART_OS_KEY:RESTART_FRAMEWORK_KEY));
      
      flags = info.getParameters();
      writer.print("Parameters: ");
      // Each set flag is printed with a trailing space on one line, which the println below ends.
      if(flags == 0)
        {
        writer.println(NONE_KEY);
        }
      else
        {
        if((flags & 1) != 0)
          writer.print(FRAMEWORK_FACTORY_KEY + " ");      
          
        if((flags & 0x8000) != 0)
          writer.print(OS_FACTORY_KEY + " ");
        
        writer.println();
        }     
      writer.println("Timestamp: " + info.getTimestamp());
      // A null error prints as "None"; the reason prints as it is, so a null reason appears as
      // "null".
      writer.println("Error: " + (info.getError() == null?"None":info.getError()));
      writer.println("Reason: " + info.getReason());   
      }
    
    /**
     * Returns the bit for a recognized option, or -1 otherwise; the comparison is exact and
     * case-sensitive, so the caller must pass the trimmed token.
     */
    private int getParameter(String parameter) 
      {
      if((OPTS_SHORT_KEY + FRAMEWORK_FACTORY_SHORT_KEY).equals(parameter))
        return 1;
      else if((OPTS_SHORT_KEY + OS_FACTORY_SHORT_KEY).equals(parameter))
        return 0x8000;
        
      return -1;
      }
    
    private int getRestartType(String type) 
      {
      type = type.trim();
        
      if("f".equals(type))
        return 1;
      else if("o".equals(type))
        return 2;
      
      return -1;
      }
    
  }
