package com.zalnoren.util.impl.commands.demo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Activator of the test bundles: adds a line to the data file "starts" and registers a Runnable. */
public class DemoActivator implements BundleActivator, Runnable {
    /**
     * Appends one line per start to the bundle's own data file, so the file's line count equals
     * the number of starts while that file is kept.
     */
    public void start(BundleContext bc) throws IOException {
        try (FileWriter w = new FileWriter(bc.getDataFile("starts"), true)) {
            w.write("started\n");
        }
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("demo", bc.getBundle().getSymbolicName());
        // The "demo" property carries the symbolic name; bundles.d -s shows it as "demo
        // demo.user".
        bc.registerService(Runnable.class, this, props);
    }

    public void stop(BundleContext bc) {
    }

    public void run() {
    }
}
