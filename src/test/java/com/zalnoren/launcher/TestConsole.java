/*
 * Starts an OSGi framework through Launcher with a chosen activator, puts its storage in a fresh
 * temporary folder, and sends the parser's output into an in-memory buffer so each command line's
 * printout can be read back. It also writes bundle jars into that folder, and on close it stops
 * the framework and deletes the folder. Callers construct it, call run any number of times and
 * close it, usually with try-with-resources.
 */
package com.zalnoren.launcher;

import com.zalnoren.util.parser.ParserService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * A console started as the launcher starts it, in a storage folder of its own, whose output
 * goes to a buffer.
 */
public class TestConsole implements AutoCloseable {
    /**
     * Activator class names handed to Launcher.start; ConsoleStartTest expects a different set of
     * groups from each.
     */
    public static final String U = "com.zalnoren.util.impl.parser.Activator";
    public static final String M = "com.zalnoren.mbs.impl.services.core.commands.parser.Activator";

    public final File dir;
    public final Framework framework;
    public final ParserService parser;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Autoflush is on and run flushes as well, so the buffer holds everything printed before run
     * reads it.
     */
    private final PrintStream out = new PrintStream(buffer, true);

    /** Starts a console with the given activator; properties are name=value system properties. */
    public TestConsole(String activator, String... properties) throws Exception {
        dir = Files.createTempDirectory("console").toFile();
        // System properties are process-wide, so this path and every property set below stay set
        // after close and are seen by the next console in the same JVM.
        System.setProperty("org.osgi.framework.storage", new File(dir, "storage").getPath());
        for (String p : properties) {
            int eq = p.indexOf('=');
            // The split is at the first '=', so "a=b=c" sets a to "b=c"; a string without '='
            // makes substring(0, -1) throw.
            System.setProperty(p.substring(0, eq), p.substring(eq + 1));
        }
        framework = Launcher.start(activator);
        parser = Launcher.getParserService(framework);
        parser.setOutputStream(out);
    }

    /** Runs one command line and returns what it printed. */
    public String run(String line) {
        // Clearing first makes the returned text only this line's output.
        buffer.reset();
        parser.parseCommand(line);
        out.flush();
        return buffer.toString();
    }

    public BundleContext context() {
        return framework.getBundleContext();
    }

    /** Writes a bundle jar with the given manifest headers (name: value) and the given classes. */
    public File bundle(String fileName, String[] headers, Class<?>... classes) throws IOException {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        for (String h : headers) {
            int colon = h.indexOf(':');
            mf.getMainAttributes().putValue(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
        File file = new File(dir, fileName);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), mf)) {
            for (Class<?> c : classes) {
                // The entry path comes from the class name, e.g. a.b.C becomes a/b/C.class, and
                // the bytes are read from the class's own loader.
                String name = c.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(name));
                try (InputStream is = c.getClassLoader().getResourceAsStream(name)) {
                    is.transferTo(jar);
                }
                jar.closeEntry();
            }
        }
        return file;
    }

    public void close() throws Exception {
        framework.stop();
        framework.waitForStop(20000);
        // Reverse path order visits children before their parents, so each directory is already
        // empty when it is deleted.
        try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
