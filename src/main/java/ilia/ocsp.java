/*
 * Asks an OCSP responder over HTTP whether a certificate issued by a given CA is revoked. Failures
 * that still return a response are added to the caller's error text and give 0, while network and
 * parsing exceptions go to the caller.
 */
package ilia;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;

public class ocsp {

    // 1 good, 2 revoked, 3 unknown, 0 no usable answer
    public int doTest(X509Certificate cert, X509Certificate caCert, String address, cms parent) throws Exception {

        OCSPReqGenerator gen = new OCSPReqGenerator();
        // The request names the certificate by hashes of the CA's name and key plus the serial
        // number. This needs the BouncyCastle provider registered as "BC".
        CertificateID id = new CertificateID(CertificateID.HASH_SHA1, caCert, cert.getSerialNumber(), "BC");
        gen.addRequest(id);
        byte[] request = gen.generate().getEncoded();

        // The DER request is POSTed as the body, and the DER response is read from the reply.
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.getOutputStream().write(request);
        OCSPResp resp = new OCSPResp(con.getInputStream());
        con.disconnect();

        if (resp.getStatus() != OCSPRespStatus.SUCCESSFUL) {
            // Error text is appended with a " # " separator, so earlier messages on parent are
            // kept.
            parent.error = parent.error + " # OCSP_Response_Status_" + resp.getStatus();
            return 0;
        }
        BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
        // Rejects answers that are not signed with the CA's own key, including answers from
        // delegated responder certificates.
        if (!basic.verify(caCert.getPublicKey(), "BC")) {
            parent.error = parent.error + " # OCSP_Response_Not_Signed_By_CA";
            return 0;
        }
        // Only the first single response is checked and read, so a reply listing several
        // certificates is judged by its first entry.
        if (!basic.getResponses()[0].getCertID().equals(id)) {
            parent.error = parent.error + " # OCSP_Response_For_Another_Certificate";
            return 0;
        }

        Object status = basic.getResponses()[0].getCertStatus();
        if (status == CertificateStatus.GOOD) {
            return 1;
        } else if (status instanceof RevokedStatus) {
            return 2;
        }
        // Any status that is neither GOOD nor revoked ends up here, including unknown.
        return 3;
    }
}
