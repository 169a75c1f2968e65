/*
 * Integration tests for cms.checkCMS against real data and a live OpenSSL OCSP responder. Before
 * any test runs, a shell script builds certificates and signed messages under DIR, and a responder
 * is started on a free local port. Each test then builds a fresh cms pointing at a chosen CA file
 * and at that responder, and checks its return code and fields.
 */
package ilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class cmsTest {

    static final String DIR = "target/testdata/";
    static Process responder;
    static String address;

    @BeforeClass
    public static void start() throws Exception {
        // The script must exit with 0, or no test runs.
        assertEquals(0, new ProcessBuilder("sh", "src/test/make-data.sh", DIR).inheritIO().start().waitFor());
        // Binding to port 0 lets the OS pick a free port, which is released so the responder can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        responder = new ProcessBuilder("openssl", "ocsp", "-index", DIR + "index.txt", "-port", "" + port,
                "-rsigner", DIR + "cacert.pem", "-rkey", DIR + "ca.key", "-CA", DIR + "cacert.pem")
                .redirectErrorStream(true).start();
        // Blocks until the responder prints its first line, so tests connect only after it is
        // listening.
        new BufferedReader(new InputStreamReader(responder.getInputStream())).readLine();
        address = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stop() {
        responder.destroy();
    }

    /**
     * A fresh instance per check keeps error text from earlier calls out of later assertions.
     */
    static cms caller(String cacert) {
        cms c = new cms();
        c.cacert = DIR + cacert;
        c.OCSPAddress = address;
        return c;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(DIR + name)));
    }

    @Test
    public void verifiesAndIdentifiesSigner() throws Exception {
        cms c = caller("cacert.pem");
        // With false no OCSP query is made, so ocspStatus stays 0.
        assertEquals(0, c.checkCMS(read("good.b64"), false));
        assertEquals("Pay 12 € to Müller", c.data);
        assertEquals("Ali Rezaei", c.cn);
        assertEquals("1001", c.UserID);
        assertEquals(1, c.validTime);
        assertEquals("", c.error);
        assertEquals(0, c.ocspStatus);
    }

    @Test
    public void rejectsTamperedOrUnreadableMessage() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the bytes survive the round trip. The pattern
        // matches "Pay" stored with a zero byte after each letter, as in little-endian UTF-16. One
        // content byte changes, and the signature no longer matches.
        String tampered = new String(Base64.decode(read("good.b64")), "ISO-8859-1").replace("P\0a\0y", "P\0e\0y");
        cms c = caller("cacert.pem");
        assertEquals(1, c.checkCMS(new String(Base64.encode(tampered.getBytes("ISO-8859-1"))), false));
        assertTrue(c.error, c.error.startsWith(" # verify error : "));

        c = caller("cacert.pem");
        // Input that cannot be parsed gives -1 and a differently capitalised prefix, unlike a
        // failed signature, which gives 1.
        assertEquals(-1, c.checkCMS("", false));
        assertTrue(c.error, c.error.startsWith(" # Verify Error : "));
    }

    @Test
    public void asksResponderWhetherRevoked() throws Exception {
        cms c = caller("cacert.pem");
        c.checkCMS(read("good.b64"), true);
        assertEquals(1, c.ocspStatus);

        c = caller("cacert.pem");
        c.checkCMS(read("revoked.b64"), true);
        assertEquals(2, c.ocspStatus);
        // The revoked signer also lacks the customer-number field, so two messages pile up.
        assertEquals(" # No_customer_number_in_certificate # No_Internet_Banking_Certificate", c.error);

        // Giving the signer's own certificate as the CA produces a mismatch instead of a
        // verification.
        c = caller("good.pem");
        c.checkCMS(read("good.b64"), true);
        assertEquals(" # CA_Mismatch", c.error);

        c = caller("other.pem");
        c.checkCMS(read("good.b64"), true);
        // With an unrelated CA file, the OCSP step fails with an error message instead of
        // returning a status.
        assertTrue(c.error, c.error.startsWith(" # ocsp check : "));
    }
}
