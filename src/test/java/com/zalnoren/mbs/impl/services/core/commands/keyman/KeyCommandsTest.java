/*
 * Drives the keyman group of console M through command lines, checking both the printed text and
 * the KeyAdmin entries behind it. Helpers strip the prompt from the output and fetch the KeyAdmin
 * service, or an entry's certificate, from the framework registry. The tests cover the life of a
 * key, each request option and the error messages, each test in a fresh console so aliases never
 * carry over.
 */
package com.zalnoren.mbs.impl.services.core.commands.keyman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.launcher.TestConsole;
import com.zalnoren.mbs.services.keyman.KeyAdmin;
import com.zalnoren.mbs.services.keyman.KeyAdminImpl;
import com.zalnoren.mbs.services.keyman.KeyEntry;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import org.junit.Test;

/** keyman: keys are requested, listed, shown, renewed and removed through the KeyAdmin service. */
public class KeyCommandsTest {

    private static String run(TestConsole c, String line) {
        // Removes the "system>$" prompt wherever it appears, so assertions compare only the
        // command's own lines.
        return c.run(line).replace("system>$", "");
    }

    private static KeyAdmin admin(TestConsole c) {
        return c.context().getService(c.context().getServiceReference(KeyAdmin.class));
    }

    private static X509Certificate certificate(TestConsole c, String alias) {
        return (X509Certificate) admin(c).getEntry(alias).getCertificate();
    }

    @Test
    public void requestListGetRenewRemove() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            assertTrue(run(c, "groups").contains("keyman              Key Management Commands"));
            assertEquals("Key created: k1\n", run(c, "keyman.request k1"));
            // The short names req, ls, re and rm are used next to request, list and renew, so both
            // forms must reach the same command.
            assertEquals("Key created: k2\n", run(c, "keyman.req k2 -a EC -r"));
            assertEquals("Key aliases:\nk1\nk2\n", run(c, "keyman.ls"));
            // Without -i only the alias and status print; with -i the certificate, chain and
            // creation date follow.
            assertEquals("Key alias: k1\nKey status: 0\n", run(c, "keyman.get k1"));
            String full = run(c, "keyman.get k1 -i");
            assertTrue(full, full.startsWith("Key alias: k1\nKey status: 0\nKey certificate: [\n[\n  Version: V3\n"
                + "  Subject: CN=k1\n  Signature Algorithm: SHA256withRSA"));
            assertTrue(full, full.contains("Key certificate chain: [[\n[\n  Version: V3\n  Subject: CN=k1\n"));
            assertTrue(full, full.contains("\nKey creation date: "));
            // Kept so that renewing with -v 1 can be shown to end the certificate earlier.
            long notAfter = certificate(c, "k1").getNotAfter().getTime();

            assertEquals("Key renewed: k1\n", run(c, "keyman.renew k1 -v 1"));
            X509Certificate renewed = certificate(c, "k1");
            assertEquals("CN=k1", renewed.getSubjectX500Principal().getName());
            // -v counts days: one day is 24*60*60*1000 = 86,400,000 ms between notBefore and
            // notAfter.
            assertEquals(24L * 60 * 60 * 1000, renewed.getNotAfter().getTime() - renewed.getNotBefore().getTime());
            assertTrue(renewed.getNotAfter().getTime() < notAfter);
            assertTrue(run(c, "keyman.get k1 -i").contains("Validity: [From: " + renewed.getNotBefore()));

            assertEquals("Key removed: k2\n", run(c, "keyman.rm k2"));
            assertEquals("Key aliases:\nk1\n", run(c, "keyman.list"));
            assertEquals("No such key with alias: k2\n", run(c, "keyman.get k2"));
            // A new KeyAdminImpl reads keyman.p12 from the context's data area, so this checks
            // that the removal reached the file and not only the running service.
            assertArrayEquals(new String[]{"k1"},
                new KeyAdminImpl(c.context().getDataFile("keyman.p12")).getEntryAliases());
        }
    }

    @Test
    public void options() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            // The quoted subject stays one token; the certificate stores it as "CN=Key
            // Two,O=Test", without the space after the comma.
            run(c, "keyman.req k2 -a EC -l 256 -s \"CN=Key Two, O=Test\" -n 42 -v 30 -sa SHA384withECDSA");
            X509Certificate cert = certificate(c, "k2");
            // For EC, -l 256 shows up as the bit length of the curve's order.
            assertEquals(256, ((ECPublicKey) cert.getPublicKey()).getParams().getOrder().bitLength());
            assertEquals("CN=Key Two,O=Test", cert.getSubjectX500Principal().getName());
            // Issuer equal to subject, plus verify with its own public key, shows the certificate
            // is self-signed.
            assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
            assertEquals(BigInteger.valueOf(42), cert.getSerialNumber());
            // -v 30 gives 30 days, that is 2,592,000,000 ms.
            assertEquals(30L * 24 * 60 * 60 * 1000, cert.getNotAfter().getTime() - cert.getNotBefore().getTime());
            assertEquals("SHA384withECDSA", cert.getSigAlgName());
            cert.verify(cert.getPublicKey());

            // -r: the entry waits for a certificate until renewed as self-signed, again with -r
            run(c, "keyman.req k3 -r");
            // The creation date line is dropped because its value differs on every run.
            assertEquals("Key alias: k3\nKey status: 1\nKey certificate: null\nKey certificate chain: null\n",
                run(c, "keyman.get k3 -i").replaceAll("Key creation date: .*\n", ""));
            run(c, "keyman.re k3 -s CN=three");
            KeyEntry entry = admin(c).getEntry("k3");
            assertEquals(0, entry.getStatus());
            assertEquals("CN=three", ((X509Certificate) entry.getCertificate()).getSubjectX500Principal().getName());
            // Renewing with -r again sets status 1 and removes the certificate, as the first
            // request with -r did.
            run(c, "keyman.re k3 -r");
            assertEquals(1, admin(c).getEntry("k3").getStatus());
            assertNull(admin(c).getEntry("k3").getCertificate());

            // a validity of 0 days is over at once
            run(c, "keyman.renew k2 -v 0");
            // Status 2 is what keyman.get shows once the validity has run out.
            assertEquals("Key alias: k2\nKey status: 2\n", run(c, "keyman.get k2"));
        }
    }

    @Test
    public void errors() throws Exception {
        try (TestConsole c = new TestConsole(TestConsole.M)) {
            run(c, "keyman.req k1");
            assertEquals("No such key with alias: nope\n", run(c, "keyman.get nope"));
            // A missing alias prints a plain message, while rm without its argument reports a
            // required parameter instead.
            assertEquals("Alias cannot be null.\n", run(c, "keyman.get"));
            assertEquals("Alias cannot be null.\n", run(c, "keyman.req -a RSA"));
            assertEquals("Alias cannot be null.\n", run(c, "keyman.renew -v 3"));
            assertEquals("Parameter for 'rm' command required.\n", run(c, "keyman.rm"));
            String out = run(c, "keyman.req k2 -l abc");
            // Bad values are not checked before use; the exception they raise is printed after
            // "Error executing command!".
            assertTrue(out, out.startsWith("Error executing command!\njava.lang.NumberFormatException"));
            out = run(c, "keyman.req k2 -a FOO");
            assertTrue(out, out.startsWith("Error executing command!\njava.security.NoSuchAlgorithmException"));
            out = run(c, "keyman.req k1");
            assertTrue(out, out.startsWith("Error executing command!\njava.lang.IllegalArgumentException: "
                + "Key entry already exists: k1"));
            out = run(c, "keyman.re nope");
            assertTrue(out, out.startsWith("Error executing command!\njava.lang.IllegalArgumentException: "
                + "No such key entry: nope"));
            out = run(c, "keyman.rm nope");
            assertTrue(out, out.startsWith("Error executing command!\njava.lang.IllegalArgumentException: "
                + "No such key entry: nope"));
            // After every failed command only k1 remains, so no failure left an entry behind.
            assertEquals("Key aliases:\nk1\n", run(c, "keyman.ls"));
        }
    }
}
