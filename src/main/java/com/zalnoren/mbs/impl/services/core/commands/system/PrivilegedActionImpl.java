/*
 * Hands one SystemServiceImpl and RuntimeInfo pair to setThreads0 from inside a privileged action.
 * set blocks until no earlier pair is pending, and run releases that hold, so every set must be
 * followed by run or later callers wait forever.
 */
package com.zalnoren.mbs.impl.services.core.commands.system;

import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes runtime info to the system service from a privileged block, one caller at a time.
 */
class PrivilegedActionImpl implements PrivilegedAction {
	private RuntimeInfo runtimeInfo;
	private SystemServiceImpl systemServiceImpl;
	private boolean locked = false;
	private int waiting = 0;

	private static final Logger LOGGER = LoggerFactory.getLogger(PrivilegedActionImpl.class.getName());
	
	void set(SystemServiceImpl systemServiceImpl, RuntimeInfo runtimeInfo) {
		lock();
		this.systemServiceImpl = systemServiceImpl;
		this.runtimeInfo = runtimeInfo;
	}

	@Override
	public Object run() {
		// Copied before unlock, which clears the fields and lets a waiting set overwrite them.
		final RuntimeInfo runtimeInfo = this.runtimeInfo;
		final SystemServiceImpl systemServiceImpl = this.systemServiceImpl;
		
		unlock();
		systemServiceImpl.setThreads0(runtimeInfo);
		return null;
	}

	private synchronized void lock() {
		while (locked) {
			try {
				waiting++;
				wait();
				waiting--;
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		locked = true;
	}

	private synchronized void unlock() {
		runtimeInfo = null;
		systemServiceImpl = null;
		locked = false;
		if (waiting > 0) {
			notifyAll();
		}
	}
}
