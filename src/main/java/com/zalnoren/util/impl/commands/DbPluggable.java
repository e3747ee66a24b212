/*
 * Provides the "db" group of console commands, which browse and edit a hierarchical node database.
 * executeCommand picks a DB: the custom one chosen with the custom command if there is one,
 * otherwise the registered DB service. It also needs the DBManager service, then dispatches on the
 * command string to private helpers. A node path is an array of names. The list, tree and view
 * helpers extend a path by one slot with addToArray, then call db.list, db.getType and db.getValue
 * for each child. The name separator is static and shared by all instances. The tree-drawing stack
 * lives only for one top-level tree walk, and getCommandsInfo builds the help table once and
 * caches it.
 */
package com.zalnoren.util.impl.commands;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.File;
import java.io.PrintStream;

import org.osgi.framework.BundleContext;

public final class DbPluggable extends AbstractCommands {

  private static final String COMMAND_VIEW = "value";
  private static final String COMMAND_LIST = "list";
  private static final String COMMAND_LIST_VIEW = "listvalues";
  private static final String COMMAND_TREE = "tree";
  private static final String COMMAND_TREE_VIEW = "treevalues";
  private static final String COMMAND_SET = "store";
  private static final String COMMAND_TYPE = "showType";
  private static final String COMMAND_SEPARATOR = "separator";
  private static final String COMMAND_CUSTOM = "custom";
  private static final String COMMAND_LISTCUSTOM = "listcustom";
  private static final String COMMAND_LISTCUSTOM_SHORT = "lsc";
  private static final String COMMAND_LISTACTIVE = "listactive";
  private static final String COMMAND_LISTACTIVE_SHORT = "lsa";
  private static final String COMMAND_BACKUP = "backup";
  private static final String COMMAND_BACKUP_SHORT = "b";
  private static final String OPTION_VIEW_HEXDUMP = "-d";
  private static final String COMMAND_SAVE = "save";
  private static final String COMMAND_LOCK = "lock";
  private static final String COMMAND_UNLOCK = "unlock";
  private static final String COMMAND_DELETE = "del";

  /**
   * Length of the dash run after each tree branch, and the gap between tree columns and between
   * the hex and text parts of a dump.
   */
  private static final int TREE_SEP_CHARS = 3;

  /**
   * Bytes per hex dump row, so a full row prints 40 hex digits before its text column.
   */
  private static final int HEX_LINE_BYTES = 20;

  /**
   * Static, so a change made with the separator command affects every instance. It is used only
   * when printCombine prints a path.
   */
  private static String separator = " ";

  /**
   * Filled lazily by getCommandsInfo and reused on later calls.
   */
  private CommandInfo[] commandsInfo = null;

  /**
   * Custom DB chosen with the custom command. While null, executeCommand falls back to the DB
   * service. getCustomDB returns the previous one to the manager when it replaces it.
   */
  DB currentDb;
  /**
   * Per-level line characters used while drawing the tree
   */
  char[] stack;

  public DbPluggable(BundleContext bc) {
    super(bc, "db", "Holds the DB Manager Service commands"); //$NON-NLS-1$
  }

  /**
   * Always reports success, because the services are looked up on every call to executeCommand
   * instead of here.
   */
  public boolean init() {
    return true;
  }

  public final CommandInfo[] getCommandsInfo() {
    if (commandsInfo == null) {
      // The array is sized exactly for the 16 entries filled below, so adding a command means
      // raising this size.
      commandsInfo = new CommandInfo[16];
      commandsInfo[0] = new CommandInfo(
          new String[] { COMMAND_VIEW },
          "Displays the value of the specified node. The default name separator is space",
          new String[] {
              OPTION_VIEW_HEXDUMP,
              "Print a hexadecimal dump of externalized objects" });
      commandsInfo[1] = new CommandInfo(
          new String[] { COMMAND_SET },
          "Sets a String value of the specified node. "
              + "Value is the first parameter; the next parameters are the node's names.", null);
      commandsInfo[2] = new CommandInfo(
          new String[] { COMMAND_LIST },
          "List child nodes of the specified node. The default name separator is space"
          , null);
      commandsInfo[3] = new CommandInfo(
          new String[] { COMMAND_LIST_VIEW },
          "Displays children and their values of the specified node. The default name separator is space",
          new String[] { OPTION_VIEW_HEXDUMP,
              "Print a hexadecimal dump of externalized objects" });
      commandsInfo[4] = new CommandInfo(
          new String[] { COMMAND_TREE },
          "Displays the subtree of nodes below the specified node", null);
      commandsInfo[5] = new CommandInfo(
          new String[] { COMMAND_TREE_VIEW },
          "Displays the subtree of nodes and their values below the specified node",
          null);
      commandsInfo[6] = new CommandInfo(
          new String[] { COMMAND_TYPE },
          "Displays the value type of the specified node. The default name separator is space",
          null);
      commandsInfo[7] = new CommandInfo(new String[] { COMMAND_SEPARATOR },
          "Changes the name sparator", null);
      commandsInfo[8] = new CommandInfo(new String[] {
          COMMAND_LISTCUSTOM, COMMAND_LISTCUSTOM_SHORT },
          "Lists aliases of all custom DBs", null);
      commandsInfo[9] = new CommandInfo(new String[] {
          COMMAND_LISTACTIVE, COMMAND_LISTACTIVE_SHORT },
          "Lists aliases of active custom DBs", null);
      commandsInfo[10] = new CommandInfo(new String[] { COMMAND_CUSTOM },
          "Specifies which custom DB to be used", new String[] { "<dbname>",
              "Get a custom db with the specified name", "-f <fname>",
              "Get a custom db with the specified file name",
              "-f <fname> <alias>",
              "Get a custom db with the specified file name and alias", "-c",
              "If the database doesn't exist, it will be created", "no params",
              "Print the name of the current db" });
      
      commandsInfo[11] = new CommandInfo(new String[] {
          COMMAND_BACKUP, COMMAND_BACKUP_SHORT },
          "Perform a backup op no the current DB",
          null);
      commandsInfo[12] = new CommandInfo(new String[] {
          COMMAND_SAVE },
          "Make sure that current DB is saved and all pending save operations are flushed",
          null);
      commandsInfo[13] = new CommandInfo(new String[] {
          COMMAND_LOCK },
          "Lock the DB and prevents other applications from writing some node information",
          null);
      commandsInfo[14] = new CommandInfo(new String[] {
          COMMAND_UNLOCK },
          "Unlock the DB and allows other threads to perform write operations.",
          null);
      commandsInfo[15] = new CommandInfo(new String[] {
          COMMAND_DELETE },
          "Deletes the given node", new String[]{"<node>*", "The node name, use many nodes to specify whole node path"});
    }
    return commandsInfo;
  }

  public final void executeCommand(String command, String[] params,
      PrintStream writer) {
    // A selected custom DB takes precedence over the DB service. Both a DB and the DBManager must
    // be available, even for commands that use only one of them.
    DB db = (currentDb instanceof DB) ? currentDb : (DB) getService(DB.class
        .getName());
    DBManager dbManager = (DBManager) getService(DBManager.class.getName());
    if ((db == null) || (dbManager == null)) {
      writer.println("DB service not available!"); //$NON-NLS-1$
      return;
    }
    // An exception from any command is caught, and its stack trace is written to the console
    // instead of propagating to the caller.
    try {
      writer.println();
      if (command.equals(COMMAND_LIST)) {
        listNodes(params, writer, db);
      } else if (command.equals(COMMAND_VIEW)) {
        boolean dumpHex = false;
        // -d is recognized only as the first parameter. It is stripped so the rest form the node
        // path, e.g. [-d, a, b] shows node a,b as a hex dump when its type code is 20.
        if ((params.length > 0) && OPTION_VIEW_HEXDUMP.equals(params[0])) {
          dumpHex = true;
          String[] tmp = new String[params.length - 1];
          System.arraycopy(params, 1, tmp, 0, tmp.length);
          params = tmp;
        }
        printLeaf("Name", "Value", params, COMMAND_VIEW, writer, dumpHex, db);
      } else if (command.equals(COMMAND_TYPE)) {
        printLeaf("Name", "Value type", params, COMMAND_TYPE, writer, false, db);
      } else if (command.equals(COMMAND_LIST_VIEW)) {
        listView(params, writer, db);
      } else if (command.equals(COMMAND_TREE)) {
        treeNodes(params, 0, false, writer, db);
      } else if (command.equals(COMMAND_TREE_VIEW)) {
        treeNodes(params, 0, true, writer, db);
      } else if (command.equals(COMMAND_SET)) {
        // The first parameter is the value and the rest form the path: [hello, a, b] stores
        // "hello" at a,b. With no parameters, an empty string is stored under an empty path.
        int paramsCount = params.length;
        String value = (paramsCount > 0) ? params[0] : ""; //$NON-NLS-1$
        int namesCount = paramsCount - 1;
        String[] names;
        if (namesCount > 0) {
          names = new String[namesCount];
          System.arraycopy(params, 1, names, 0, namesCount);
        } else {
          names = new String[0];
        }
        db.setValue(names, value, USE_STRING);
      } else if (command.equals(COMMAND_SEPARATOR)) {
        // With no argument the separator goes back to a single space.
        separator = (params.length == 0) ? " " : params[0]; //$NON-NLS-1$
        writer.println("Separator is \"" + separator + "\"");
      } else if (command.equals(COMMAND_CUSTOM)) {
        getCustomDB(params, dbManager, writer);
      } else if (command.equals(COMMAND_LISTCUSTOM_SHORT)
          || command.equals(COMMAND_LISTCUSTOM)) {
        listCustomDBs(writer, dbManager);
      } else if (command.equals(COMMAND_LISTACTIVE_SHORT)
          || command.equals(COMMAND_LISTACTIVE)) {
        listActiveDBs(writer, dbManager);
      } else if (command.equals(COMMAND_BACKUP_SHORT)
              || command.equals(COMMAND_BACKUP)) {
        db.backup();
      } else if (command.equals(COMMAND_SAVE)) {
        db.save();
      } else if (command.equals(COMMAND_LOCK)) {
        db.lock();
      } else if (command.equals(COMMAND_UNLOCK)) {
        db.unlock();
      } else if (command.equals(COMMAND_DELETE)) {
        // An empty path is refused; otherwise all parameters together form the path passed to
        // db.delete.
        if((null == params) || (0 == params.length)){
          writer.println("Node name not specified!");
        } else {
          db.delete(params);
        }
      } else {
        writer.println("Command not found: " + command);
      }
    } catch (Exception e) {
      e.printStackTrace(writer);
    }
  }

  /**
   * Type codes are even numbers, and bit 0 set means an array of that base type, so 13 becomes 12
   * and prints "byte array". An unknown code prints no name but can still get the array suffix.
   */
  private static final void printType(int type, PrintStream writer) {
    // the lowest bit marks an array type
    boolean array = (type & 1) != 0;
    if (array) {
      type = type ^ 1;
    }
    switch (type) {
      case 10:
        writer.print("boolean");
        break;
      case 12:
        writer.print("byte");
        break;
      case 14:
        writer.print("char");
        break;
      case 18:
        writer.print("double");
        break;
      case 0:
        writer.print("empty");
        break;
      case 20:
        writer.print("extern");
        break;
      case 16:
        writer.print("float");
        break;
      case 4:
        writer.print("int");
        break;
      case 8:
        writer.print("long");
        break;
      case 6:
        writer.print("short");
        break;
      case 2:
        writer.print("string");
        break;
      default:
    }
    if (array) {
      writer.print(" array");
    }
  }

  /**
   * Parses -f <fname>, -c and a bare alias in any order, and the last bare word wins as the alias.
   * With no parameters the current DB is left as it is, and only the closing line is printed.
   */
  private final void getCustomDB(String[] params, DBManager dbManager,
      PrintStream writer) throws Exception {
    DB customDB = null;
    String alias = null;
    if (params.length > 0) { // there are some specifics
      // parse command
      boolean create = false, file = false;
      String fileName = null;
      for (int i = 0; i < params.length; i++) {
        if ("-f".equals(params[i])) {
          file = true;
          // A trailing -f with nothing after it leaves fileName null, which the check below
          // reports.
          if (i < params.length - 1) {
            fileName = params[++i];
          }
        } else if ("-c".equals(params[i])) {
          create = true;
        } else {
          alias = params[i];
        }
      }
      // check the param validity
      if (!file && (null == alias)) {
        writer
            .println("No alias selected, please chech command usage");
        return;
      }
      if (file && (null == fileName)) {
        writer
            .println("No file name selected, please chech command usage");
        return;
      }
      // With -c, an alias that already exists only triggers a warning, and the DB is still fetched
      // below.
      if (create) {
        // check to avoid double already created db
        String[] aliases = dbManager.listCustomDBAliases();
        boolean exists = false;
        for (int i = 0; (null != alias) && (null != aliases)
            && (i < aliases.length) && !exists; i++) {
          exists = alias.equals(aliases[i]);
        }
        if (exists && (null != alias)) {
          writer
              .println("The DB with alias '" + alias + "' already exists!");
        }
      } else {
        // check to notify the user
        String[] aliases = dbManager.listCustomDBAliases();
        boolean exists = false;
        for (int i = 0; (null != alias) && (null != aliases)
            && (i < aliases.length) && !exists; i++) {
          exists = alias.equals(aliases[i]);
        }
        // Without -c, an unknown alias stops before any DB is fetched. Requests that give only a
        // file name (alias null) skip this check.
        if (!exists && (null != alias)) {
          writer.println("The DB with alias '" + alias
              + "' doesn't exists! Use -c flag to create it!");
          return;
        }
      }
      // creation
      if (!file) {
        customDB = dbManager.getCustomDB(alias);
      } else if (alias == null) {
        customDB = dbManager.getCustomDB(new File(fileName));
      } else {
        customDB = dbManager.getCustomDB(alias, new File(fileName));
      }
      // unget the old DB and keep the new one
      if (currentDb != null) { // free the old db
        dbManager.ungetCustomDB(currentDb);
      }
      // keep the new custom db
      this.currentDb = customDB;
      // update the alias if the custom DB was gotten via filename
      if (null == alias) {
        alias = fileName;
      }
    }
    writer.println("Using custom DB " + alias);
  }

  private final void listCustomDBs(PrintStream writer, DBManager dbManager)
      throws Exception {
    // Prints each alias on its own line under a header underlined with the same number of dashes.
    String[] list = dbManager.listCustomDBAliases();
    writer.println("DB Aliases");
    printChars('-', "DB Aliases".length(), writer);
    writer.println();
    for (int i = 0; i < list.length; i++) {
      writer.println(list[i]);
    }
  }

  private final void listActiveDBs(PrintStream writer, DBManager dbManager) {
    String[] list = dbManager.listActiveCustomDBAliases();
    writer.println("Active DB Aliases");
    printChars('-', "Active DB Aliases".length(), writer);
    writer.println();
    for (int i = 0; i < list.length; i++) {
      writer.println(list[i]);
    }
  }

  /**
   * Joins the path names with the shared separator; e.g. [a, b] with separator "/" prints a/b, and
   * an empty path prints nothing.
   */
  private static final void printCombine(String[] names, PrintStream writer) {
    for (int i = 0; i < names.length; i++) {
      writer.print(names[i]);

      if (i < (names.length - 1)) {
        writer.print(separator);
      }
    }
  }

  /**
   * Returns the value of the specified node.
   * 
   * @param nodeNames full path to the node
   * @return the value of the specified node
   * @throws Exception
   */
  private static final String getValue(String[] nodeNames, DB db)
      throws Exception {
    // Type code 20, which printType prints as "extern", is read into an ExternalizableDictionary.
    // If that read throws anything, a fixed placeholder text is returned instead. Other types come
    // from the plain getValue, and a null value gives null.
    int type = db.getType(nodeNames);
    Object valueObj = null;
    if (type == 20) {
      ExternalizableDictionary dict = new ExternalizableDictionary();
      try {
        db.getValue(nodeNames, dict);
        valueObj = dict;
      } catch (Throwable t) {
        valueObj = "Externalized object";
      }
    } else {
      valueObj = db.getValue(nodeNames);
    }
    if (valueObj == null) {
      return null;
    }
    return valueObj.toString();
  }

  /**
   * Type code passed to db.list and db.setValue; printType prints 2 as "string".
   */
  private final static byte USE_STRING = 2;

  /**
   * Prints each child of the given path, padded to the longest name, then YES or NO depending on
   * whether db.list of that child returns any names.
   */
  private static final void listNodes(String[] parentsNames,
      PrintStream writer, DB db) throws Exception {
    String[] names = db.list(parentsNames, USE_STRING);
    int size = DbPluggable.longestLength(names);
    // print header
    writer.print("Node");
    // Pads the header so the tab column lines up with the longest name; e.g. size 7 adds 3 spaces
    // after the 4-letter "Node".
    DbPluggable.printChars(' ', (size > "Node".length()) ? size
        - "Node".length() : 0, writer);
    writer.println("\tChildren");
    DbPluggable.printChars('-',
        "Node".length() + size + "\tHas children".length(), writer);
    writer.println();
    // print all nodes
    String[] childTree = DbPluggable.addToArray(parentsNames, "");
    int pos = childTree.length - 1;
    for (int i = 0; i < names.length; i++) {
      childTree[pos] = names[i];
      writer.print(names[i]);
      DbPluggable.printChars(' ', size - names[i].length(), writer);
      writer
          .println('\t'
              + (db.list(childTree, USE_STRING).length > 0 ? "YES" : "NO"));
    }
  }

  /**
   * Handles -d the same way as the value command, then prints a Name/Value block for every direct
   * child. One path array is reused, and its last slot holds the current child.
   */
  private static final void listView(String[] parentNames,
      PrintStream writer, DB db) throws Exception {
    boolean dumpHex = false;
    if ((parentNames.length > 0) && OPTION_VIEW_HEXDUMP.equals(parentNames[0])) {
      dumpHex = true;
      String[] tmp = new String[parentNames.length - 1];
      System.arraycopy(parentNames, 1, tmp, 0, tmp.length);
      parentNames = tmp;
    }

    String[] childTree = addToArray(parentNames, ""); //$NON-NLS-1$
    int position = parentNames.length;

    String[] nodeNames = db.list(parentNames, USE_STRING);
    for (int i = 0; i < nodeNames.length; i++) {
      childTree[position] = nodeNames[i];
      printLeaf("Name", "Value", childTree, COMMAND_VIEW, writer, dumpHex, db);
    }
  }

  /**
   * Returns a new array one longer than the input with item appended at the end; the input array
   * is not changed.
   */
  private static final String[] addToArray(String[] array, String item) {
    int oldSize = array.length;
    String[] result = new String[oldSize + 1];
    System.arraycopy(array, 0, result, 0, oldSize);
    result[oldSize] = item;
    return result;
  }

  /**
   * Depth-first walk. Each child is printed after its prefix and, if dumpValues is set, with its
   * value; then the walk recurses into that child at level + 1.
   */
  private final void treeNodes(String[] parentNames, int level,
      boolean dumpValues, PrintStream writer, DB db) throws Exception {
    // lazy initialization
    if (level == 0) {
      // A top-level call starts a fresh stack. It grows by 128 slots whenever the depth reaches
      // its current length.
      stack = new char[128];
    }
    if (level == stack.length) {
      char[] tmp = new char[stack.length + 128];
      System.arraycopy(stack, 0, tmp, 0, stack.length);
      stack = tmp;
    }
    // list of nodes
    String[] nodeNames = db.list(parentNames, USE_STRING);
    int nodesCount = nodeNames.length;
    if (nodesCount == 0) { // Node has no children
      return;
    }
    String[] childTree = addToArray(parentNames, ""); //$NON-NLS-1$
    int position = parentNames.length;

    for (int i = 0; i < nodeNames.length; i++) {
      // update the stack
      stack[level] = (i == nodeNames.length - 1) ? ' ' : '|';
      String node = nodeNames[i];
      childTree[position] = node;
      printWithStack(level, writer);
      writer.print('/');
      printChars('-', TREE_SEP_CHARS, writer);
      if (dumpValues) {
        String value = getValue(childTree, db);
        writer.println(node + " -> " + value);
      } else {
        writer.println(node);
      }
      // check for children
      treeNodes(childTree, level + 1, dumpValues, writer, db);
    }
    // Released once the top-level walk ends; nested calls keep using the same array.
    if (level == 0) {
      stack = null;
    }
  }

  /**
   * For level 2 this prints stack[0], three spaces, stack[1], three spaces; treeNodes then adds
   * "/---" and the node name.
   */
  private final void printWithStack(int level, PrintStream writer) {
    if (level == 0) {
      return;
    }
    for (int i = 0; i < level; i++) {
      writer.print(stack[i]);
      printChars(' ', TREE_SEP_CHARS, writer);
    }
  }

  /**
   * Determines maximum length of strings in an array.
   * 
   * @param strings array of strings
   * @return maximum length of strings in the array
   */
  private static final int longestLength(String[] strings) {
    int res = 0;

    // A null array gives 0, and so does an empty one, because the loop does not run.
    if (strings == null) {
      return res;
    }

    for (int i = 0; i < strings.length; i++) {
      if (res < strings[i].length()) {
        res = strings[i].length();
      }
    }
    return res;
  }

  /**
   * Prints count of a particular character to the IO.
   * 
   * @param ch character to be printed
   * @param count count of character to be printed
   */
  private static final void printChars(char ch, int count, PrintStream writer) {

    // A count of zero or less prints nothing.
    for (int i = 0; i < count; i++) {
      writer.print(ch);
    }
  }

  /**
   * Prints a Name block with the joined path, then a data block chosen by command. COMMAND_VIEW
   * prints the value, or a hex dump when hex is set and the type code is 20; COMMAND_TYPE prints
   * the type name.
   */
  private static final void printLeaf(String nameHeader, String dataHeader,
      String[] node, String command, PrintStream writer, boolean hex, DB db)
      throws Exception {
    writer.println(nameHeader + ':');
    writer.print(' ');
    printCombine(node, writer);
    writer.println();
    writer.println();
    writer.println(dataHeader + ':');
    // A hex dump starts at column 0, while other output is indented by one space.
    if (!hex) {
      writer.print(' ');
    }
    if (command == COMMAND_VIEW) {
      if (hex && (db.getType(node) == 20)) {
        printHex(getBytes(node, db, writer), writer);
      } else {
        writer.println(getValue(node, db));
      }
    } else if (command == COMMAND_TYPE) {
      printType(db.getType(node), writer);
    }
    writer.println();
  }

  /**
   * Reads the raw value through an ArrayGetter and returns its array. If that fails, the stack
   * trace goes to writer and null is returned, which printHex treats as nothing to print.
   */
  private static final byte[] getBytes(String[] node, DB db, PrintStream writer) {
    ArrayGetter ag = new ArrayGetter();
    try {
      db.getValue(node, ag);
    } catch (Exception e) {
      e.printStackTrace(writer);
      return null;
    }
    return ag.array;
  }

  /**
   * Prints each byte as two lowercase hex digits. After every 20 bytes, and after the last byte,
   * the row is padded and followed by the same bytes shown as characters.
   */
  private static final void printHex(byte[] bytes, PrintStream writer) {
    if (bytes == null)
      return;
    char[] asciiChars = new char[HEX_LINE_BYTES];
    int rowStart = 0;
    for (int i = 0; i < bytes.length; i++) {
      // Adds a leading zero for values below 16, so 0x0a prints "0a" rather than "a".
      writer.print(((bytes[i] & 0xff) > 15 ? "" : "0")
          + Integer.toHexString(bytes[i] & 0xff));
      int remainder = (i + 1) % HEX_LINE_BYTES;
      // A row ends at the 20th byte, at each later multiple of 20, or at the last byte.
      if ((i == HEX_LINE_BYTES - 1) || (i > HEX_LINE_BYTES)
          && (remainder == 0) || (i == bytes.length - 1)) {
        // draw align spaces
        if (remainder != 0) {
          // A short last row of 5 bytes has remainder 5, so (20 - 5) * 2 = 30 spaces line its text
          // column up with full rows.
          printChars(' ', (HEX_LINE_BYTES - remainder) * 2, writer);
        }
        printChars(' ', TREE_SEP_CHARS, writer);
        int count = remainder > 0 ? remainder : HEX_LINE_BYTES;
        // Replaces newline, carriage return, tab and backspace in the caller's array before
        // copying, so the text column stays on one line.
        replaceBreakingCharacters(bytes, rowStart, count);
        for (int j = 0; j < count; j++) {
          asciiChars[j] = (char) bytes[rowStart + j];
        }
        // Blanks the slots left over from a previous, longer row.
        if (asciiChars.length > count) {
          for (int j = count; j < asciiChars.length; j++) {
            asciiChars[j] = ' ';
          }
        }
        writer.println(asciiChars);
        rowStart = i + 1;
      }
    }
  }

  /**
   * Changes buffer in place for indices pos up to pos + length - 1, turning line-breaking control
   * bytes into NUL.
   */
  private static final void replaceBreakingCharacters(byte[] buffer, int pos,
      int length) {
    for (int i = pos; i < pos + length; i++) {
      switch(buffer[i]) {
        case '\n':
        case '\r':
        case '\t':
        case '\b':
          buffer[i] = '\0';
          break;
        default:
          break;
      }
    }
  }

}
