/*
 * Stand-in for the platform's update manager service: updates of the software images.
 */
package com.zalnoren.mbs.framework.updatemanager;

import java.util.Map;

public interface UpdateManager {
    void updateImage(Map params, int type) throws Exception;

    String getCurrentImageVersion(int type);

    int getSupportedActions();

    Map getLastUpdateStatus();
}
