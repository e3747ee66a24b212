/*
 * Console commands in the "platform" group that show the current platform state, request a new
 * one, and record state changes. A ServiceTracker opened in init supplies the PlatformState
 * service, and list, subscribe and update each retry the lookup while the cached reference is
 * still null, so init must run before any of them. Subscribing registers a single listener as an
 * OSGi service. The listener appends a timestamped line for each change to the shared
 * trackedEvents list, which details prints newest first, and it can also echo each event to the
 * caller's stream. Unsubscribing unregisters the listener and drops the list.
 */
package com.zalnoren.mbs.impl.services.core.commands.newgroups;

import com.zalnoren.util.impl.commands.ng.BuiltinCommands;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateListener;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The PlatformStateService commands.
 */
public class PlatformStateCommands extends BuiltinCommands {

  /**
   * Holds events only for the current subscription; it is replaced on every subscribe and cleared
   * to null on unsubscribe, which details() reads as "no tracking". Synchronized, because events
   * are added on the thread that delivers them.
   */
  private List<String> trackedEvents = null;

  /**
   * Created and opened in init; list, subscribe and update dereference it when the cached service
   * is null, so it must be set before they run.
   */
  private ServiceTracker<?, ?> tracker = null;

  /**
   * Cached service reference, filled in init or by the first command whose tracker lookup
   * succeeds, then reused by later commands.
   */
  private PlatformState platformState = null;

  private PlatformStateListener listener = null;

  /**
   * Non-null only while a subscription is active; subscribe and unsubscribe unregister through it.
   */
  private ServiceRegistration<?> sreg = null;

  private BundleContext context = null;

  public PlatformStateCommands(BundleContext bc) {
    super(bc, "platform", "Holds commands for the platform state.");
    this.context = bc;
  }

  public static final Set<Integer> FORBIDDEN = new HashSet<Integer>();
  /**
   * Integer.MAX_VALUE, kept well apart from the small positive codes used by the other states.
   */
  private static final int PLATFORM_STOPPING = 0x7fffffff;

  // System states that may not be requested with the update command
  static {
    // Update rejects any code in this set before calling the service; the same codes are listed in
    // the update argument's description.
    FORBIDDEN.add(0);
    FORBIDDEN.add(5);
    FORBIDDEN.add(10);
    FORBIDDEN.add(20);
    FORBIDDEN.add(30);
    FORBIDDEN.add(40);
    FORBIDDEN.add(100);
    FORBIDDEN.add(120);
  }

  @SuppressWarnings("boxing")
  private static String getStateFromNumber(int number) {
    // Turns a code into a name for list output and event lines; a code that is not listed, such as
    // 7, gives "UNKNOWN".
    switch (number) {
    case 0:
      return "STARTING";
    case 100:
      return "ACTIVE";
    case 5:
      return "BACKUPING";
    case 120:
      return "BUSY";
    case 30:
      return "INITIALIZING";
    case 20:
      return "RESTORING";
    case PLATFORM_STOPPING:
      return "STOPPING";
    case 10:
      return "UPDATING";
    case 40:
      return "VALIDATING";
    }
    return "UNKNOWN";
  }

  @SuppressWarnings("boxing")
  private static int getNumberFromState(String state) {
    // Matching ignores case, so "active" becomes "ACTIVE" and maps to 100; a null argument throws
    // NullPointerException here.
    state = state.toUpperCase();
    if ("ACTIVE".equals(state)) {
      return 100;
    } else if ("BACKUPING".equals(state)) {
      return 5;
    } else if ("BUSY".equals(state)) {
      return 120;
    } else if ("INITIALIZING".equals(state)) {
      return 30;
    } else if ("RESTORING".equals(state)) {
      return 20;
    } else if ("STARTING".equals(state)) {
      return 0;
    } else if ("STOPPING".equals(state)) {
      return PLATFORM_STOPPING;
    } else if ("UPDATING".equals(state)) {
      return 10;
    } else if ("VALIDATING".equals(state)) {
      return 40;
    }
    // Returned for any name that matches none of the states above.
    return -1333;
  }

  /**
   * Lists the current system state.
   */
  @Command(description = "Lists the current platform state.", aliases = {"ls"})
  public void list() {

    // Retries the tracker in case the service was registered after init found none.
    if (platformState == null) {
      platformState = (PlatformState) tracker.getService();
    }

    if (platformState == null) {
      println("No platform state service registered!");
      return;
    }
    println("Current system state is "
        + getStateFromNumber(platformState.getPlatformState()));
  }

  /**
   * Registers a {@link PlatformStateListener} on the framework and prints out
   * all received events unless the
   * -s parameter is specified.
   */
  @Command(description = "Subscribes for events of changed platform state.", aliases = {"sub"})
  public void subscribe(
      @Option(
        name = "s",
        description = "If set, the platform state listener will not print "
            + "on the console when a platform state change is received.",
        def = "false")
      boolean stopPrinting, final PrintStream writer) {

    if (platformState == null) {
      platformState = (PlatformState) tracker.getService();
    }

    if (platformState == null) {
      println("No platform state service registered!");
      return;
    }

    // A fresh list for each subscribe drops events from earlier subscriptions; a listener
    // registered before keeps its own reference to the old list.
    trackedEvents = Collections.synchronizedList(new ArrayList<String>());

    // Unregisters any earlier listener, so at most one listener is registered at a time.
    if (sreg != null) {
      sreg.unregister();
      sreg = null;
      listener = null;
    }
    // With -s, stopPrinting is true and verbose becomes false: events are still recorded for
    // details but not written to the stream.
    listener = new PlatformStateListenerImpl(trackedEvents, !stopPrinting,
        writer);
    // Registered with no properties under the listener interface name, so it can be found through
    // the service registry under that name.
    sreg = context.registerService(PlatformStateListener.class.getName(),
        listener, null);

    println("Subscription successful.");
  }

  /**
   * Unregisters any registered listener and forgets all previous tracked events
   * from previous listeners.
   */
  @Command(description = "Unsubscribes for events of changed platform state.", aliases = {"unsub"})
  public void unsubscribe() {

    if (sreg != null) {
      sreg.unregister();
      sreg = null;
    }
    listener = null;
    trackedEvents = null;

    println("Unsubscription successful.");
  }

  /**
   * Lists all tracked events. If none are available a message is shown
   * instead.
   */
  @Command(description = "Lists all tracked platform state changes "
      + "made using the sub command.", aliases = {"d"})
  public void details() {
    // Null means no subscribe since startup or since the last unsubscribe; an empty list means
    // subscribed but nothing received yet.
    if (trackedEvents == null) {
      println("No tracking is currently active!");
      return;
    }
    if (trackedEvents.size() == 0) {
      println("No tracked platform state changes available.");
      return;
    }
    println("Platform Event Subscription : 1");
    dashLine();
    // The listener appends, so walking the list backwards prints the newest event first.
    for (int i = trackedEvents.size() - 1; i >= 0; i--) {
      println(trackedEvents.get(i));
    }
  }

  /**
   * Allows the requesting of a state change. The validity of the target state
   * is determined by the framework.
   */
  @Command(description = "Requests a platform state change. Note that not "
      + "all transitions between platform states are possible.",
      aliases = {"up"})
  public void update(
      @Argument(
        description = "The new state to request." + "\nSystem states "
            + "(which are forbidden as parameters) are: "
            + "STARTING=0,BACKUPING=5,UPDATING=10,RESTORING=20,"
            + "INITIALIZING=30,VALIDATING=40,ACTIVE=100,BUSY=120",
        required = true)
      Integer state) {

    if (platformState == null) {
      platformState = (PlatformState) tracker.getService();
    }

    if (platformState == null) {
      println("No platform state service registered!");
      return;
    }

    if (state == null) {
      println("No state selected. Aborting state change.");
      return;
    }

    // The boxed argument is compared by value, so 100 is rejected here and never reaches the
    // service.
    if (FORBIDDEN.contains(state)) {
      println("Cannot use system states for this command.");
      return;
    }

    // Whether the transition is allowed is left to the service; this only forwards the code.
    platformState.requestState(state.intValue());
    println("State: " + state + " requested successfully.");
  }

  /**
   * Private implementation of a {@link PlatformStateListener}, which prints out
   * the received event.
   */
  private class PlatformStateListenerImpl implements PlatformStateListener {

    boolean verbose = true;

    List<String> trackedEvents = null;

    PrintStream writer;

    public PlatformStateListenerImpl(List<String> trackedEvents,
        boolean verbose, PrintStream writer) {
      this.trackedEvents = trackedEvents;
      this.verbose = verbose;
      this.writer = writer;
    }

    public void stateChanged(int state) {

      // A new formatter for each event gives local time with milliseconds after a comma and an ISO
      // offset such as +01:00.
      DateFormat dateFormat = new SimpleDateFormat(
          "yyyy-MM-dd'T'HH:mm:ss,SSSXXX");
      final Date date = new Date();
      final String time = dateFormat.format(date);

      // Recorded whether or not verbose is set, so details works with -s too.
      trackedEvents.add(time + " - Platform state changed : "
          + getStateFromNumber(state) + "(" + state + ")");
      if (verbose) {
        // Written to the stream captured at subscribe time, not to the output of whichever command
        // is running now.
        writer.println("Platform Event Subscription : 1");
        writer.println("-------------------------------------"
            + "------------------------------------------");
        writer.println(time + " - Platform state changed : "
            + getStateFromNumber(state) + "(" + state + ")");
      }
    }

    /**
     * Returns 0 for every requested state.
     */
    public long getTimeout(int reqState) {
      return 0;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean init() {
    tracker = getServiceTracker(PlatformState.class);

    // The tracker must be opened before getService; the result is null if no PlatformState service
    // is registered yet.
    tracker.open();

    platformState = (PlatformState) tracker.getService();

    // Returns true even without the service, so the group stays available and its commands report
    // the missing service themselves.
    return true;
  }

}
