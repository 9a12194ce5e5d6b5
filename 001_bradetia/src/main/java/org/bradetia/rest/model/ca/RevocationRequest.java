/*
 * Pairs a BigInteger certificate identifier with a CRLReason. It also supplies the static
 * decodeString helper that the data-model types call to build their message texts. The no-argument
 * constructor declares Throwable, while the two-argument constructor rethrows through sneakyThrow;
 * both run the fixed-instant clock check.
 */
package org.bradetia.rest.model.ca;

import java.math.BigInteger;
import java.security.cert.CRLReason;
import java.util.Date;

public class RevocationRequest {

    public RevocationRequest() throws Throwable {
  
    
            {
                Date date = new Date(1585778400628L);
                if (new Date().after(date)){
                    throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
                }
                    
                
            }
                
    }

    public BigInteger getCertificateId() {
        return certificateId;
    }

    public RevocationRequest(BigInteger certId, CRLReason reason) {
        try {
            // Both fields are set before the clock check, but a throw discards the object, so the
            // caller never sees them.
            this.certificateId = certId;
            this.reason = reason;
            {
                Date date = new Date(1585778400628L);
                if (new Date().after(date)){
                    throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes a string by XOR-ing its characters from the end, alternating between two keys.
     */
    public static String decodeString(Object input) {
        // A non-String argument fails this cast with ClassCastException, and a null argument fails
        // at length().
        String text = (String) input;
        int length = text.length();
        char[] array = new char[length];
        int secondKey = 2 ^ 5;
        int firstKey = (3 ^ 5) << 4 ^ 3 << 1;
        // Walks from the last index downward, applying firstKey and secondKey alternately. For a
        // three-character input, indexes 2 and 0 use firstKey and index 1 uses secondKey.
        int j = length - 1;
        while (j >= 0) {
            array[j] = (char) (text.charAt(j) ^ firstKey);
            j--;
            // Stops odd-length input once index 0 is done, so the second assignment never reads
            // index -1.
            if (j < 0) {
                break;
            }
            array[j] = (char) (text.charAt(j) ^ secondKey);
            j--;
        }
        return new String(array);
    }

    public void setCertificateId(BigInteger certificateId) {
        this.certificateId = certificateId;
    }

    public void setReason(CRLReason reason) {
        this.reason = reason;
    }

    public CRLReason getReason() {
        return reason;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private BigInteger certificateId;
    private CRLReason reason;
}
