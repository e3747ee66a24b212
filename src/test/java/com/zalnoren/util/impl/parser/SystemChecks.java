/*
 * Drives the console's system command group through a TestConsole, whose activator class a
 * subclass supplies. Each test calls open, which starts the console and points the parser's output
 * at one shared byte buffer. type notes the buffer's size before running a line and returns only
 * what was appended after it, so each assertion sees one command's output. Output from background
 * commands and listeners lands in the same buffer, and awaitOutput polls it for that output. close
 * runs after every test: it shuts the console and clears the system properties the tests set,
 * because those are JVM-wide and would leak into later tests.
 */
package com.zalnoren.util.impl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The parser's own system group, typed in one console; a subclass names the console.
 */
public abstract class SystemChecks {
    /**
     * Null until open runs, which is why close checks for null before closing.
     */
    protected TestConsole c;
    /**
     * ByteArrayOutputStream's methods are synchronized, so pool threads can write here while the
     * test thread reads it.
     */
    private final ByteArrayOutputStream b = new ByteArrayOutputStream();

    /**
     * The class name given to TestConsole; a subclass's choice decides which console every test
     * here runs against.
     */
    protected abstract String activator();

    /** Starts the console; its output, also from other threads, goes to one buffer. */
    protected void open(String... properties) throws Exception {
        // Extra properties go straight to TestConsole, for example "mbs.parser.aliases.store=true"
        // in aliasesAreKeptAcrossARestart.
        c = new TestConsole(activator(), properties);
        // The PrintStream writes straight into b, so the parser's output shows up in the buffer as
        // soon as it is printed.
        c.parser.setOutputStream(new PrintStream(b, true));
    }

    /** Types a line and returns what it printed. */
    protected String type(String line) {
        // Whatever earlier commands printed is cut off: if the buffer already holds 120 bytes, the
        // returned text starts at index 120.
        int from = b.size();
        // Output from a line ending in & arrives after this call returns, so such output is
        // checked with awaitOutput, not with the return value.
        c.parser.parseCommand(line);
        return b.toString().substring(from);
    }

    /**
     * Passes only if every given text is a substring of out, and passes when no texts are given; a
     * failure message quotes the missing text and the whole output.
     */
    protected static void assertHas(String out, String... texts) {
        for (String t : texts) {
            assertTrue("'" + t + "' missing in:\n" + out, out.contains(t));
        }
    }

    /** Waits up to 5 s until the buffer holds the text. */
    private void awaitOutput(String text) throws InterruptedException {
        // Polls at most 50 times, 100 ms apart, which gives the 5 s limit, and stops as soon as
        // the text appears.
        for (int i = 0; i < 50 && !b.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        // Checked once more after the loop, so a timeout fails with the full buffer in the
        // message.
        assertHas(b.toString(), text);
    }

    /** Waits for a thread of that name that is not one of the old threads. */
    private static Thread thread(String name, Set<Thread> old) throws InterruptedException {
        // Same 50 × 100 ms limit; a thread that was already in old is skipped even when its name
        // matches, so only a newly started thread counts.
        for (int i = 0; i < 50; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals(name) && !old.contains(t)) {
                    return t;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no thread " + name);
    }

    /**
     * Runs after every test, including failed ones.
     */
    @After
    public void close() throws Exception {
        if (c != null) {
            c.close();
        }
        // The system properties the tests can set, through set, exec or open; each is removed so
        // that the next test starts without them.
        for (String p : new String[] {"mbs.exec.base", "mbs.parser.aliases.store", "sys.t", "sys.f1",
            "mbs.parser.startup", "mbs.parser.startup.onfwstart", "mbs.parser.startup.newthread"}) {
            System.clearProperty(p);
        }
    }

    @Test
    public void aliases() throws Exception {
        open();
        // The bundle is only installed here, not started; the st alias starts it further down.
        Bundle t = c.context().installBundle(c.bundle("t.jar", new String[] {"Bundle-SymbolicName: sys.t"}).toURI().toString());
        // The quotes keep "fw.ls 0" together as the alias's value.
        assertHas(type("alias ll=\"fw.ls 0\""), "Setting alias: ll = fw.ls 0");
        assertHas(type("ll"), "0     ACTIVE          org.apache.felix.framework");
        assertHas(type("alias st=fw.start"), "Setting alias: st = fw.start");
        // The trailing & runs the aliased fw.start in the background, so the started message is
        // waited for in the buffer.
        type("st " + t.getBundleId() + "&");
        awaitOutput("sys.t (0.0.0) was started.");
        assertEquals(Bundle.ACTIVE, t.getState());
        assertHas(type("alias ll"), "Alias: ll = fw.ls 0");
        // The alias listing pads each name to a fixed column before its value.
        assertHas(type("alias"), "ll               fw.ls 0", "st               fw.start");
        assertHas(type("alias nope"), "This alias cannot be found. Please, check the name.");
        // The quotes wrap the whole definition, so the alias name is "lt sys.t", with a space in
        // it.
        type("alias \"lt sys.t=fw.ls 0\"");
        // Typing that two-word name must give output that does not mention sys.t.
        assertFalse(type("lt sys.t").contains("sys.t"));
        assertHas(type("alias -d ll"), "Removing alias ll.");
        assertHas(type("ll"), "No such command: ll!");
        assertHas(type("alias -d"), "The aliases list is deleted.");
        assertHas(type("alias"), "Aliases List is empty.");
    }

    /** With mbs.parser.aliases.store=true the aliases outlive a restart (saved in aliases.dat). */
    @Test
    public void aliasesAreKeptAcrossARestart() throws Exception {
        // Turns on storing aliases, so that they are saved in the framework's storage.
        open("mbs.parser.aliases.store=true");
        type("alias ll=\"fw.ls 0\"");
        type("exit");
        // Waits at most 10000 ms for the framework to stop after exit.
        c.framework.waitForStop(10000);
        // Felix keeps the system bundle's data under bundle0, which is where aliases.dat must
        // appear.
        assertTrue(new File(c.dir, "storage/bundle0/aliases.dat").exists());
        // The second console points at the same storage folder, so it reads the aliases the first
        // one saved; the first console is closed later by close.
        try (TestConsole again = new TestConsole(activator(), "org.osgi.framework.storage=" + new File(c.dir, "storage"))) {
            assertHas(again.run("alias"), "ll               fw.ls 0");
        }
    }

    @Test
    public void scripts() throws Exception {
        open();
        // The script has a whole-line comment and a trailing comment after set, which checks that
        // exec handles both.
        Files.write(new File(c.dir, "s.txt").toPath(), "# sets a property\nset sys.t=1  # here\nfw.ls 0\n".getBytes());
        Files.write(new File(c.dir, "empty.txt").toPath(), new byte[0]);
        // Relative script names such as s.txt are then found in c.dir.
        type("set mbs.exec.base=" + c.dir + "/");
        // type prints the script unchanged, comments included.
        assertHas(type("type s.txt"), "# sets a property\nset sys.t=1  # here\nfw.ls 0");
        // type does not run the script, so the property is still unset.
        assertNull(System.getProperty("sys.t"));
        // exec runs each command in turn: the set, then fw.ls 0.
        assertHas(type("exec s.txt"), "Setting system property sys.t with value 1.", "org.apache.felix.framework");
        assertEquals("1", System.getProperty("sys.t"));
        // An absolute path works as well as a name relative to the base.
        assertHas(type("exec " + new File(c.dir, "s.txt")), "sys.t");
        assertHas(type("exec nope.txt"), "Could not execute the script.", "nope.txt");
        assertHas(type("type nope.txt"), "Could not type the script.");
        assertHas(type("exec empty.txt"), "File is empty.");
        // The double space between options must not break the command.
        Files.write(new File(c.dir, "ls.txt").toPath(), "fw.ls -s  -r\n".getBytes());
        assertHas(type("exec ls.txt"), "org.apache.felix.framework");
        assertHas(type("exec"), "No script locations are specified!");
    }

    /** mi N prints the memory on a pool thread until mi; rstp ends the idle pool thread. */
    @Test
    public void backgroundRuns() throws Exception {
        open();
        // mi with no argument stops the memory thread, and this is the reply when none is running.
        assertHas(type("mi"), "No memory thread is running at the moment.");
        // Taken before mi 2 so that thread() matches only the pool thread started for it.
        Set<Thread> old = Thread.getAllStackTraces().keySet();
        type("mi 2");
        Thread pooled = thread("Memory Info Thread(Bundle 0)", old);
        awaitOutput("Memory Type  Value");
        // The first mi stops the memory thread; a second mi then reports it as already stopped.
        type("mi");
        assertHas(type("mi"), "Memory thread has already been stopped.");
        // The interval must lie between 2 and 10, so 11 is refused.
        assertHas(type("mi 11"), "The value must be between 2 and 10.");
        assertHas(type("mi x"), "Illegal argument passed : x");
        // rstp is sent again every 100 ms, up to 50 times, until the pool thread has ended.
        for (int i = 0; i < 50 && pooled.isAlive(); i++) {
            type("rstp");
            pooled.join(100);
        }
        assertFalse(pooled.isAlive());
    }

    @Test
    public void output() throws Exception {
        open();
        // The pipe filters set's output, and -i matches without regard to case, so OS.NAME finds
        // os.name.
        String out = type("set | grep -i OS.NAME");
        assertHas(out, "os.name", "\nsystem>$");
        assertFalse(out.contains("java.version"));
        // Without -i the match is case-sensitive, so upper-case OS.NAME finds nothing.
        assertFalse(type("set | grep OS.NAME").contains("os.name"));
        PrintStream original = System.out;
        // The first dump redirects System.out and System.err to the console; the second restores
        // them.
        assertHas(type("dump"), "System.out and System.err are redirected to current console.");
        System.out.println("to the console");
        assertHas(type("dump"), "System.out and System.err are restored to the original streams.");
        // Checks identity, not equality: the very stream saved earlier must be back.
        assertTrue(System.out == original);
        // The println made during redirection reached the console's buffer.
        assertHas(b.toString(), "to the console");
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        // Swapping the stream sends later output to other and no longer to b.
        c.parser.setOutputStream(new PrintStream(other, true));
        c.parser.parseCommand("set | grep java.vm.name");
        assertHas(other.toString(), "java.vm.name");
    }

    @Test
    public void systemProperties() throws Exception {
        open();
        assertHas(type("set sys.t=1"), "Setting system property sys.t with value 1.");
        assertEquals("1", System.getProperty("sys.t"));
        assertHas(type("set sys.t"), "  sys.t = 1");
        // -s prints a table with a Key header and the value in a padded column.
        assertHas(type("set -s sys.t"), "Key", "sys.t                           1");
        // With -i -c the upper-case part YS.T still matches sys.t.
        assertHas(type("set -i -c YS.T"), "sys.t                           1");
        // -e matches the tail ys.t of the name.
        assertHas(type("set -e ys.t"), "sys.t                           1");
        assertHas(type("set -s nomatch."), "There are no system properties which match the specified filter.");
        assertHas(type("set"), "os.name", "sys.t");
        assertHas(type("set -r sys.t"), "The property with name sys.t was removed.");
        assertNull(System.getProperty("sys.t"));
        assertHas(type("set -r sys.t"), "The specified property cannot be found!");
        assertHas(type("set sys.t"), "The property sys.t could not be found!");
        File props = new File(c.dir, "p.properties");
        // Properties-file syntax, so the spaces around = are not part of the key or the value.
        Files.write(props.toPath(), "sys.f1 = from file\n".getBytes());
        assertHas(type("set -f " + props), "Setting system property sys.f1 with value from file.");
        assertEquals("from file", System.getProperty("sys.f1"));
        assertHas(type("set -f " + new File(c.dir, "nope")), "could not be found!");
        // -c with no filter after it is a wrong count of parameters.
        assertHas(type("set -c"), "Incorrect parameters count! See the help for details.");
        assertHas(type("set =x"), "The property name is not specified!");
    }

    @Test
    public void diagnostics() throws Exception {
        open();
        assertHas(type("gc"), "Used memory is: ");
        File jar = c.bundle("t.jar", new String[] {"Bundle-SymbolicName: sys.t"});
        assertHas(type("listen -b"), "Adding Bundle Listener ...");
        // The INSTALLED event is expected within the output that fw.i itself returns.
        assertHas(type("fw.i " + jar.toURI()), "Bundle Event has occurred.", "Event Type:  INSTALLED",
            "Bundle Location: " + jar.toURI());
        // Each flag toggles its own listener: -b removes the bundle listener added above, while -s
        // and -f add theirs.
        assertHas(type("listen -b -s -f"), "Removing Bundle Listener ...", "Adding Service Listener ...",
            "Adding Framework Listener ...");
        // Registering straight through the context runs no command, so the service event is looked
        // for in the whole buffer.
        c.context().registerService(Runnable.class, () -> { }, null);
        assertHas(b.toString(), "Service Event has occurred.", "Event Type:  REGISTERED", "java.lang.Runnable");
        assertHas(type("listen -x"), "Unsupported parameter : -x!");
        // listen with no flags toggles all three listeners: it removes the service and framework
        // listeners and adds back the bundle listener.
        assertHas(type("listen"), "Removing Service Listener ...", "Adding Bundle Listener ...", "Removing Framework Listener ...");
        type("listen -s -d");
        int from = b.size();
        c.context().registerService(Runnable.class, () -> { }, new Hashtable<String, Object>(Map.of("sys.p", "v1")));
        String event = b.toString().substring(from);
        // With -d the event lists the service's properties, one per line, each key followed by
        // spaces and its value.
        assertTrue(event, event.matches("(?s).*\nsys\\.p +v1\n.*"));
        assertFalse(event.contains("PackageAdmin"));
        // listen -s again removes the service listener.
        type("listen -s");
        assertHas(type("lst"), "There are no registered timer listeners.");
        type("mi 2");
        // Once mi 2 runs, lst names its timer and shows 30000.
        assertHas(type("lst"), "Timer to check shrinking", "30000");
        type("mi");
        File pi = new File(c.dir, "pi.txt");
        // pi -f writes the platform info to the file, so the console shows only the prompt.
        assertHas(type("pi -f " + pi), "system>$");
        assertHas(new String(Files.readAllBytes(pi.toPath())), "os.name", "0     ACTIVE          org.apache.felix.framework");
        // A path in a folder that does not exist cannot be created.
        assertHas(type("pi -f " + new File(c.dir, "no/such/dir")), "Cannot create file with name");
        assertHas(type("platforminfo"), "os.name", "org.apache.felix.framework");
    }

    /** cd takes the system group in any case, and a lone / enters it. */
    @Test
    public void enteringTheSystemGroup() throws Exception {
        open();
        type("cd fw");
        // type returns exactly the prompt here, so cd must print nothing else.
        assertEquals("system>$", type("cd SYSTEM"));
        assertHas(type("groups"), "Holds the system commands");
        type("cd fw");
        // A lone / also leads back to the system group.
        assertEquals("system>$", type("/"));
    }

    /** exit stops the framework (the launcher ends when it stops). */
    @Test
    public void exit() throws Exception {
        open();
        assertHas(type("exit"), "Exit.");
        c.framework.waitForStop(10000);
        // A stopped Felix framework goes back to RESOLVED.
        assertEquals(Bundle.RESOLVED, c.framework.getState());
    }
}
