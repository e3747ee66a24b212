/*
 * Stand-in for the platform's extended PackageAdmin service: serves every PackageAdmin call with
 * Felix's PackageAdmin and adds getPackage, which prints the exporters and importers of a package
 * (or of every exported package). It is registered under the PackageAdmin name with a ranking
 * above Felix's, so that a lookup of PackageAdmin finds it.
 */
package com.zalnoren.mbs.framework.packages;

import com.zalnoren.util.pcommands.BundleUtils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.RequiredBundle;

public class PackageAdminImpl implements PackageAdmin {
    private final org.osgi.service.packageadmin.PackageAdmin felix;

    public PackageAdminImpl(org.osgi.service.packageadmin.PackageAdmin felix) {
        this.felix = felix;
    }

    /**
     * Registers a PackageAdminImpl serving the PackageAdmin registered now (Felix's).
     */
    public static ServiceRegistration<?> register(BundleContext bc) {
        org.osgi.service.packageadmin.PackageAdmin felix =
                bc.getService(bc.getServiceReference(org.osgi.service.packageadmin.PackageAdmin.class));
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(Constants.SERVICE_RANKING, Integer.valueOf(1));
        return bc.registerService(org.osgi.service.packageadmin.PackageAdmin.class, new PackageAdminImpl(felix), props);
    }

    /**
     * Prints each exported package of the name (all when null) with its exporter and importers.
     */
    public void getPackage(String name, PrintStream out) {
        ExportedPackage[] packages = null == name ? felix.getExportedPackages((Bundle) null) : felix.getExportedPackages(name);
        if (null == packages || packages.length == 0) {
            out.println(null == name ? "No exported packages." : "Package " + name + " is not exported.");
            return;
        }
        Arrays.sort(packages, new Comparator<ExportedPackage>() {
            public int compare(ExportedPackage p1, ExportedPackage p2) {
                int c = p1.getName().compareTo(p2.getName());
                return c != 0 ? c : p1.getVersion().compareTo(p2.getVersion());
            }
        });
        for (ExportedPackage p : packages) {
            out.println("Package " + p.getName() + " " + p.getVersion() + (p.isRemovalPending() ? " [removal pending]" : ""));
            out.println("  Exported by: " + toString(p.getExportingBundle()));
            Bundle[] importers = p.getImportingBundles();
            if (null == importers || importers.length == 0) {
                out.println("  Imported by: None");
            } else {
                for (Bundle b : importers) {
                    out.println("  Imported by: " + toString(b));
                }
            }
        }
    }

    private static String toString(Bundle b) {
        return null == b ? "None" : BundleUtils.toString(b);
    }

    public ExportedPackage[] getExportedPackages(Bundle bundle) {
        return felix.getExportedPackages(bundle);
    }

    public ExportedPackage[] getExportedPackages(String name) {
        return felix.getExportedPackages(name);
    }

    public ExportedPackage getExportedPackage(String name) {
        return felix.getExportedPackage(name);
    }

    public void refreshPackages(Bundle[] bundles) {
        felix.refreshPackages(bundles);
    }

    public boolean resolveBundles(Bundle[] bundles) {
        return felix.resolveBundles(bundles);
    }

    public RequiredBundle[] getRequiredBundles(String symbolicName) {
        return felix.getRequiredBundles(symbolicName);
    }

    public Bundle[] getBundles(String symbolicName, String versionRange) {
        return felix.getBundles(symbolicName, versionRange);
    }

    public Bundle[] getFragments(Bundle bundle) {
        return felix.getFragments(bundle);
    }

    public Bundle[] getHosts(Bundle bundle) {
        return felix.getHosts(bundle);
    }

    public Bundle getBundle(Class clazz) {
        return felix.getBundle(clazz);
    }

    public int getBundleType(Bundle bundle) {
        return felix.getBundleType(bundle);
    }
}
