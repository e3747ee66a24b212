/*
 * Stand-in services activator: registers the stand-ins of the platform's services in the
 * framework before the project activator starts, since each command group looks for its
 * service once, in init().
 */
package com.zalnoren.launcher;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.access.FrameworkAccessImpl;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mbs.framework.fm.FaultManagerImpl;
import com.zalnoren.mbs.framework.packages.PackageAdminImpl;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.framework.resman.ResourceManagerImpl;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;
import com.zalnoren.mbs.framework.restartmanager.RestartManagerImpl;
import com.zalnoren.mbs.framework.updatemanager.UpdateManager;
import com.zalnoren.mbs.framework.updatemanager.UpdateManagerImpl;
import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminImpl;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBManagerImpl;
import com.zalnoren.mbs.services.keyman.KeyAdmin;
import com.zalnoren.mbs.services.keyman.KeyAdminImpl;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateImpl;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.mbs.services.transaction.TransactionManagerImpl;
import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkCollectorImpl;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.threadpool.ThreadPoolManagerImpl;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerImpl;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;

public class StandInServices implements BundleActivator {
    private final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();

    public void start(BundleContext bc) throws Exception {
        // the console's classes belong to the system bundle; then the stand-in services
        SystemBundleUtilHelper.systemBundle = bc.getBundle();
        registrations.add(bc.registerService(new String[] { DBManager.class.getName(), BackupProvider.class.getName() }, new DBManagerImpl(bc.getDataFile("db")), DBManagerImpl.properties()));
        register(bc, BackupAdmin.class, new BackupAdminImpl(bc));
        FrameworkAccessImpl frameworkAccess = new FrameworkAccessImpl(bc);
        register(bc, FrameworkAccess.class, frameworkAccess);
        register(bc, ResolverHookFactory.class, frameworkAccess);
        registrations.add(PackageAdminImpl.register(bc));
        register(bc, ResourceManager.class, new ResourceManagerImpl(bc));
        register(bc, PlatformState.class, new PlatformStateImpl(bc));
        register(bc, KeyAdmin.class, new KeyAdminImpl(bc.getDataFile("keyman.p12")));
        register(bc, TransactionManager.class, new TransactionManagerImpl());
        register(bc, FaultManager.class, new FaultManagerImpl(bc, bc.getDataFile("faults.log")));
        register(bc, RestartManager.class, new RestartManagerImpl());
        register(bc, UpdateManager.class, new UpdateManagerImpl(bc));
        register(bc, Timer.class, new TimerImpl());
        register(bc, ThreadPoolManager.class, new ThreadPoolManagerImpl(bc));
        register(bc, BenchmarkCollector.class, new BenchmarkCollectorImpl(bc));
    }

    <S> void register(BundleContext bc, Class<S> clazz, S service) {
        registrations.add(bc.registerService(clazz, service, null));
    }

    public void stop(BundleContext bc) throws Exception {
        for (ServiceRegistration<?> registration : registrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already gone with the framework
            }
        }
        registrations.clear();
    }
}
