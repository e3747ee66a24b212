/*
 * Stand-in for the platform's key admin service: keeps key pairs with their X.509 certificates by
 * alias in a PKCS12 key store file. A self-signed certificate is made at once. A certificate from a
 * CA is not asked for: the certification request (PKCS#10) that would be sent is recorded in the
 * entry, and the entry waits for a certificate until it is renewed as self-signed.
 */
package com.zalnoren.mbs.services.keyman;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PKCS12Attribute;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class KeyAdminImpl implements KeyAdmin {
    /** Status: the entry's certificate is valid now. */
    public static final int STATUS_VALID = 0;
    /** Status: the entry waits for a certificate from a CA. */
    public static final int STATUS_PENDING = 1;
    /** Status: the entry's certificate is outside its validity period. */
    public static final int STATUS_EXPIRED = 2;

    /** The validity of a certificate, in ms, when certificate.validity is not given: 365 days. */
    static final long DEFAULT_VALIDITY = 365L * 24 * 60 * 60 * 1000;

    /**
     * The name (a UUID-based OID, X.667) of the entry attribute that holds the recorded
     * certification request, Base64 encoded, of an entry that waits for a certificate.
     */
    private static final String REQUEST_ATTRIBUTE = "2.25.212555676929354985638111438231231399475";

    private static final char[] PASSWORD = "keyman".toCharArray();

    private final File file;
    private final KeyStore store;

    public KeyAdminImpl(File file) throws Exception {
        this.file = file;
        store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
        } else {
            store.load(null, PASSWORD);
        }
    }

    public synchronized KeyEntry getEntry(String alias) {
        try {
            if (!store.isKeyEntry(alias)) {
                return null;
            }
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, protection());
            return new Entry(isPending(entry) ? null : entry.getCertificateChain(), store.getCreationDate(alias).getTime());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String[] getEntryAliases() {
        try {
            String[] aliases = Collections.list(store.aliases()).toArray(new String[0]);
            Arrays.sort(aliases);
            return aliases;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generates a key pair with key.algorithm (default RSA) and key.size (default: the
     * generator's), then stores it with a certificate for subject (default CN=alias).
     */
    public synchronized void requestEntry(String alias, Map<String, Object> params) throws Exception {
        if (store.containsAlias(alias)) {
            throw new IllegalArgumentException("Key entry already exists: " + alias);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            params.containsKey("key.algorithm") ? (String) params.get("key.algorithm") : "RSA");
        if (params.containsKey("key.size")) {
            generator.initialize(((Integer) params.get("key.size")).intValue());
        }
        KeyPair pair = generator.generateKeyPair();
        String subject = params.containsKey("subject") ? (String) params.get("subject") : "CN=" + alias;
        store(alias, pair.getPrivate(), pair.getPublic(), new X500Principal(subject), params);
    }

    /**
     * Issues a new certificate for the entry's key; the subject stays unless subject is given.
     */
    public synchronized void renewEntry(String alias, Map<String, Object> params) throws Exception {
        if (!store.isKeyEntry(alias)) {
            throw new IllegalArgumentException("No such key entry: " + alias);
        }
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, protection());
        X509Certificate certificate = (X509Certificate) entry.getCertificate();
        X500Principal subject = params.containsKey("subject")
            ? new X500Principal((String) params.get("subject")) : certificate.getSubjectX500Principal();
        store(alias, entry.getPrivateKey(), certificate.getPublicKey(), subject, params);
    }

    public synchronized void removeEntry(String alias) throws Exception {
        if (!store.containsAlias(alias)) {
            throw new IllegalArgumentException("No such key entry: " + alias);
        }
        store.deleteEntry(alias);
        save();
    }

    /**
     * Makes a self-signed certificate from certificate.serial (default: the current time in ms),
     * certificate.validity (ms) and certificate.signatureAlgorithm (default SHA256with the key
     * algorithm), and stores the key with it. Unless key.selfSigned is "true", the entry also
     * records the certification request and waits: a PKCS12 key entry needs a certificate, so the
     * self-signed one is kept but not shown.
     */
    private void store(String alias, PrivateKey privateKey, PublicKey publicKey, X500Principal subject,
            Map<String, Object> params) throws Exception {
        String keyAlgorithm = privateKey.getAlgorithm();
        ContentSigner signer = new JcaContentSignerBuilder(params.containsKey("certificate.signatureAlgorithm")
            ? (String) params.get("certificate.signatureAlgorithm")
            : "SHA256with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm)).build(privateKey);
        long now = System.currentTimeMillis();
        BigInteger serial = params.containsKey("certificate.serial")
            ? new BigInteger((String) params.get("certificate.serial")) : BigInteger.valueOf(now);
        long validity = params.containsKey("certificate.validity")
            ? ((Long) params.get("certificate.validity")).longValue() : DEFAULT_VALIDITY;
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            subject, serial, new Date(now), new Date(now + validity), subject, publicKey).build(signer));
        Set<KeyStore.Entry.Attribute> attributes = new HashSet<KeyStore.Entry.Attribute>();
        if (!"true".equals(params.get("key.selfSigned"))) {
            byte[] request = new JcaPKCS10CertificationRequestBuilder(subject, publicKey).build(signer).getEncoded();
            attributes.add(new PKCS12Attribute(REQUEST_ATTRIBUTE, Base64.getEncoder().encodeToString(request)));
        }
        store.setEntry(alias, new KeyStore.PrivateKeyEntry(privateKey, new Certificate[]{certificate}, attributes),
            protection());
        save();
    }

    private static boolean isPending(KeyStore.PrivateKeyEntry entry) {
        for (KeyStore.Entry.Attribute attribute : entry.getAttributes()) {
            if (REQUEST_ATTRIBUTE.equals(attribute.getName())) {
                return true;
            }
        }
        return false;
    }

    private static KeyStore.PasswordProtection protection() {
        return new KeyStore.PasswordProtection(PASSWORD);
    }

    private void save() throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
    }

    /** A key entry as read from the store; chain is null while the entry waits for a certificate. */
    static class Entry implements KeyEntry {
        private final Certificate[] chain;
        private final long creationDate;

        Entry(Certificate[] chain, long creationDate) {
            this.chain = chain;
            this.creationDate = creationDate;
        }

        public int getStatus() {
            if (chain == null) {
                return STATUS_PENDING;
            }
            try {
                ((X509Certificate) chain[0]).checkValidity();
                return STATUS_VALID;
            } catch (CertificateException e) {
                return STATUS_EXPIRED;
            }
        }

        public Certificate getCertificate() {
            return (chain == null) ? null : chain[0];
        }

        public Certificate[] getCertificateChain() {
            return chain;
        }

        public long getCreationDate() {
            return creationDate;
        }
    }
}
