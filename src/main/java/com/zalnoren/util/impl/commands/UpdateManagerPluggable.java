/*
 * Exposes an Update Manager service as console commands to start an image update, list the
 * supported update actions, show an image version and show the last update status. init stores the
 * UpdateManager in um, and every handler calls it. executeCommand routes a command name to a
 * handler, which validates its arguments, maps image names to the bit codes 1 (osgi), 2 (jvm) and
 * 4 (os), calls the service and prints the result to the given PrintStream.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.mbs.framework.updatemanager.UpdateManager;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class UpdateManagerPluggable extends AbstractCommands 
  {
  final static String UM_CLAZZ = UpdateManager.class.getName();

  // commands
  private final static String CMD_UPDATE = "u";
  private final static String CMD_UPDATE_LONG = "update";
  private final static String CMD_SUPPORTED_ACTIONS = "a";
  private final static String CMD_SUPPORTED_ACTIONS_LONG = "actions";
  private final static String CMD_VERSION = "v";
  private final static String CMD_VERSION_LONG = "version";
  private final static String CMD_STATUS = "s";
  private final static String CMD_STATUS_LONG = "status";
  private final static String CMD_DEVICE_ID = "did";
  private final static String CMD_DEVICE_ID_LONG = "deviceID";
  
  // command information
  private final static String TYPES_INFO = 
      "Type of update. Could specify OSGi stack image update (osgi), JVM image update (jvm) or OS image update(os)."; 
  private final static String IMAGE_TYPES_INFO = 
      "Type of image. Could specify OSGi stack image (osgi), JVM image (jvm) or OS image (os)."; 
  
  // arguments
  private final static String TYPE_ARG = "type";
  private final static String PARAMETERS_ARG = "[key value {key value}]";
   
  // keys 
  private final static String UPDATE_OSGI_STACK_KEY = "OSGI_IMAGE_UPDATE";
  private final static String UPDATE_JVM_KEY = "JVM_IMAGE_UPDATE";
  private final static String UPDATE_OS_KEY = "OS_IMAGE_UPDATE";

  // services
  private UpdateManager um;

  /**
   * Static, so the help table is built once and shared by every instance.
   */
  private static CommandInfo[] infos;

  public UpdateManagerPluggable(BundleContext bc) {
    super(bc, "um", "Holds the Update Manager Service commands");
    }
  
  public void executeCommand(String command, String[] params, PrintStream writer) 
    {
    // Uses the same first-letter dispatch as the restart commands: a case whose full names do not
    // match falls through the later cases to the invalid-command message, and an empty command
    // makes charAt(0) throw.
    switch(command.charAt(0))
      {
      case 'u':
        if(CMD_UPDATE.equals(command) || CMD_UPDATE_LONG.equals(command)) 
          {
          updateImagePerformed(params, writer);
          return;
          } 
      case 'a':
        if(CMD_SUPPORTED_ACTIONS.equals(command) || CMD_SUPPORTED_ACTIONS_LONG.equals(command)) 
          {
          getSupportedActionsPerformed(params, writer);
          return;
          }     
      case 'v':
        if(CMD_VERSION.equals(command) || CMD_VERSION_LONG.equals(command)) 
          {
          getCurrentImageVersionPerfored(params, writer);
          return;
          }
      case 's':
        if(CMD_STATUS.equals(command) || CMD_STATUS_LONG.equals(command)) 
          {
          getLastUpdateStatusPerformed(params, writer);
          return;
          }      
      }
  
    writer.println("Invalid command : " + command + "!");
    }

  public final CommandInfo[] getCommandsInfo() 
    {
    if(infos == null) 
      {
      // Each entry lists the long name before the short one; argument arrays alternate a label
      // with its description.
      infos = new CommandInfo[]
        {
        // update
        new CommandInfo(new String[] {CMD_UPDATE_LONG, CMD_UPDATE}, 
                        "Updates the OSGi stack image, JVM image or OS image.",
                        new String[] {TYPE_ARG, TYPES_INFO, PARAMETERS_ARG, "List of parameters for the update."}),  
        
        // supported update actions
        new CommandInfo(new String [] { CMD_SUPPORTED_ACTIONS_LONG, CMD_SUPPORTED_ACTIONS },
                        "Displays the supported update actions.",
                        null),                
        
        // current image version
        new CommandInfo(new String [] { CMD_VERSION_LONG, CMD_VERSION},
                        "Displays information about the current image version.",
                        new String[] {TYPE_ARG, IMAGE_TYPES_INFO, }),                
        
        // last update status
        new CommandInfo(new String [] { CMD_STATUS_LONG, CMD_STATUS },
                        "Displays information about the status of the last update.",
                        null),                        

        // device id
        new CommandInfo(new String [] { CMD_DEVICE_ID_LONG, CMD_DEVICE_ID },
                        "Displays the identifier of the tartget device.",
                        null)
       };
      }

    return infos;
    }

    private void updateImagePerformed(String[] params, PrintStream writer) 
      {
      // the image type followed by key/value pairs
      if(params == null || (params.length < 1 || params.length % 2 == 0))
        {
        writer.println("Invalid parameters!");
        return;
        }
      
      int type = getImageType(params[0]);
      if(type < 0) {
        writer.println("Invalid image type: " + params[0]);
        return;
        }
       
      // With only the type token the service receives a null map, not an empty one; otherwise the
      // initial capacity is the number of pairs, 1 for a length of 3. A repeated key keeps its
      // last value.
      Map parameters = params.length == 1 ? null : new HashMap(params.length/2);
      
      for(int i = 1; i < params.length; i+=2) 
        {
        // Keys and values are both trimmed before they are stored.
        String key = params[i].trim();
        String value = params[i+1].trim();
        parameters.put(key, value);
        }
      
      writer.println("Updateing image ...");
      try {
        um.updateImage(parameters, type);
        }
      catch(Throwable t) 
        {
        // Any Throwable from the update is reported with its message instead of reaching the
        // caller.
        writer.println("Could not perform update: " + t.getMessage());
        }
      }
        
    private void getCurrentImageVersionPerfored(String[] params, PrintStream writer) 
      {
      if(params == null || params.length != 1)
        {
        writer.println("Invalid parameters!");
        return;
        }
      
      // getImageType has already rejected everything except the three known names, so the switch
      // below always sets a label.
      int imageType = getImageType(params[0]);
      if(imageType < 0) 
        {
        writer.println("Invalid image type: " + params[0]);
        return;        
        }
      
      String description = "";
      switch(imageType)
        {
        case 1:
          description = "OSGi image version: ";
          break;
        case 2:
          description = "JVM image version: ";
          break;
        case 4:
          description = "OS image version: ";
          break;
        }
      
      
      String version = um.getCurrentImageVersion(imageType);
      
      // A null version is printed as "unknown".
      writer.println(description + (version == null?"unknown":version));      
      }
    
    private void getSupportedActionsPerformed(String[] params, PrintStream writer) 
      {
      if(params != null && params.length != 0)
        {
        writer.println("Invalid parameters!");
        return;
        }      

      // Bits 1, 2 and 4 are the same codes getImageType returns, and each set bit prints its own
      // key; several bits can be set at once.
      int types = um.getSupportedActions();
      writer.println("Supported actions:");
      
      if((types & 1) != 0)
        writer.println(UPDATE_OSGI_STACK_KEY);
      
      if((types & 2) != 0)
        writer.println(UPDATE_JVM_KEY);      
    
      if((types & 4) != 0)
        writer.println(UPDATE_OS_KEY);      
      }
    
    private void getLastUpdateStatusPerformed(String[] params, PrintStream writer) 
      {
      if(params != null && params.length != 0)
        {
        writer.println("Invalid parameters!");
        return;
        }
      
      // A null map means no earlier update is recorded; an empty map prints nothing after this
      // check.
      Map status = um.getLastUpdateStatus();
      if(status == null) 
        {
        writer.println("No prior image update information is available.");
        return;
        }
      
      Set keys = status.keySet();
      Iterator iter = keys.iterator();
      while (iter.hasNext()) 
        {
        // Keys and values are cast to String, so the map must hold only Strings or the cast throws
        // ClassCastException; lines print in the map's iteration order.
        String key = (String)iter.next();
        String value = (String)status.get(key);
        
        writer.println(key + "=" + value);
        }
      }
      
    
    /**
     * Matches exactly and case-sensitively after trimming; returns -1 for anything else, including
     * "OSGI".
     */
    private int getImageType(String type)
      {
      type = type.trim();
      
      if("osgi".equals(type))
        return 1;
      else if("os".equals(type))
        return 4;     
      else if("jvm".equals(type))
        return 2;     
      
      return -1;
      }

    @Override
    public boolean init()
      {
      // Returns false when no UpdateManager service was found, which leaves um null for the
      // handlers.
      um = (UpdateManager)getService(UM_CLAZZ);
      return um != null;
      }
  }
