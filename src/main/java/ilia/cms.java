/*
 * Checks a Base64-encoded CMS signed message with Bouncy Castle. It decodes and parses the
 * message, then for each signer it takes that signer's certificate from the embedded store, reads
 * a customer-number extension, the subject CN and the validity window, and, when asked, checks the
 * certificate against a CA file and an ocsp helper before verifying the signature. Callers read
 * the results from the public fields after checkCMS returns. The code only ever appends to error
 * and only ever sets validTime to 1, so a reused instance keeps values from earlier calls.
 */
package ilia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class cms {

    static {
        // Registering the provider when the class loads lets the "BC" provider name used below
        // resolve.
        Security.addProvider(new BouncyCastleProvider());
    }

    private int output;
    public int validTime = 0;
    public int ocspStatus = 0;
    public String error = "";
    public String cn = "";
    public String UserID = "";
    public String OCSPAddress ="http://127.0.0.1:2560";
    public String cacert ="cacert.pem";
    public String data = "";

    /**
     * Returns 0 when at least one signer verified and 1 when none did. It returns -1 when
     * decoding, parsing or certificate lookup throws, and appends that exception's message to
     * error.
     */
    public int checkCMS(String input,boolean check) {
        try {
            if (verifyme(input,check) == true) {
                output= 0 ;
            } else {
                output=1;
            }
        } catch (Exception ex) {
           output = -1;
           error = error +" # Verify Error : " +ex.getMessage();
        }
        return output;
    }


    private boolean verifyme(String sign,boolean check) throws Exception {


        // Once any signer sets this to true, later signers cannot reset it.
        boolean verified = false;

        byte[] signedContent = Base64.decode(sign);

        CMSSignedData s = new CMSSignedData(signedContent);


        CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
        SignerInformationStore signers = s.getSignerInfos();

        Collection c = signers.getSigners();

        Iterator it = c.iterator();

        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            Collection certCollection = certs.getCertificates(signer.getSID());
            Iterator certIt = certCollection.iterator();
            // Only the first matching certificate is used; an empty collection makes next() throw,
            // which checkCMS reports as -1.
            X509Certificate cert = (X509Certificate) certIt.next();


            if (cert.getNonCriticalExtensionOIDs().contains("1.4.1.3.6.1.8.56.1.1")) {
                 UserID = new String(cert.getExtensionValue("1.4.1.3.6.1.8.56.1.1"), "UTF8");
                // Drops the first four characters of the decoded extension value and keeps the
                // rest as the user ID.
                UserID = UserID.substring(4, UserID.length());
            }else{
                error = error +" # No_customer_number_in_certificate";
            }

            //check certificate belongs to user
            cn = cert.getSubjectDN().getName();

            if(!cn.contains("OU=Customers")){
                error = error +" # No_Internet_Banking_Certificate";
            }

            String token = "";
            // Takes the text after the first CN= in the comma-separated DN, so
            // "CN=user1,OU=Customers" gives "user1"; without a CN= token, cn keeps the whole DN.
            StringTokenizer st = new StringTokenizer(cn, ",");
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                if (token.indexOf("CN=") >= 0) {
                    cn = token.substring(token.indexOf("CN=") + 3, token.length());
                    break;
                }
            }

            //certificate time
            Date end = cert.getNotAfter();
            Date start = cert.getNotBefore();
            Date now = new Date();

            // Both comparisons are strict, so a time exactly equal to notBefore or notAfter does
            // not count as valid.
            if(now.compareTo(end)<0 && now.compareTo(start)>0){
                   validTime = 1;
            }

            //check cert ocsp
          if(check)  {
              try {
                  // A relative cacert path resolves against the process working directory.
                  InputStream inStream = new FileInputStream(cacert);
                  CertificateFactory cf = CertificateFactory.getInstance("X.509");
                  X509Certificate caCert = (X509Certificate) cf.generateCertificate(inStream);
                  inStream.close();

                  // If cert.verify fails, it throws into the catch below, and the ocsp call is
                  // skipped.
                  if (cert.getIssuerX500Principal().hashCode() == caCert.getSubjectX500Principal().hashCode()) {
                      cert.verify(caCert.getPublicKey());
                      ocsp testocsp = new ocsp();
                      this.ocspStatus = testocsp.doTest(cert, caCert, OCSPAddress,this);
                  } else {
                      error = error +" # CA_Mismatch";
                  }
              } catch (Exception ex) {
                  // A CA or ocsp failure is only recorded, and the signature check still runs.
                  error = error +" # ocsp check : " +ex.getMessage();
              }
          }

            try {
                if (signer.verify(cert.getPublicKey(), "BC")) {
                    verified = true;
                    // Converting to ISO-8859-1 and back maps each byte to one char and back
                    // unchanged, so the UTF-16LE decoder sees the raw content bytes; each
                    // verifying signer overwrites data.
                    data = new String((byte[]) s.getSignedContent().getContent(), "ISO-8859-1");
                    // signed content is decoded as UTF-16LE text
                    Charset utfCharset = Charset.forName("UTF-16LE");
                    CharsetDecoder decoder = utfCharset.newDecoder();
                    data = decoder.decode(ByteBuffer.wrap((data.getBytes("ISO-8859-1")))).toString();
                }
            } catch (Exception ex) {
                // A throwing signer verify counts as not verified, and the loop moves on to the
                // next signer.
                error = error +" # verify error : " +ex.getMessage();
            }


        }
        return verified;
    }

}
