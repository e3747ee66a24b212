/*
 * Stand-in for the platform's key entry: one key with its certificate.
 */
package com.zalnoren.mbs.services.keyman;

import java.security.cert.Certificate;

public interface KeyEntry {
    int getStatus();

    Certificate getCertificate();

    Certificate[] getCertificateChain();

    long getCreationDate();
}
