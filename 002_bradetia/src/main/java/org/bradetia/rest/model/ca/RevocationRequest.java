/*
 * Holds a certificate serial number and a CRLReason as a mutable pair that can be filled by
 * constructor or setters. A static helper also rebuilds a string by XOR-ing each character with
 * one of two fixed keys.
 */
package org.bradetia.rest.model.ca;

import java.math.BigInteger;
import java.security.cert.CRLReason;

public class RevocationRequest {
    private BigInteger certificateId;
    private CRLReason reason;

    public RevocationRequest(BigInteger certificateId, CRLReason reason) {
        this.certificateId = certificateId;
        this.reason = reason;
    }

    public void setCertificateId(BigInteger certificateId) {
        this.certificateId = certificateId;
    }

    public void setReason(CRLReason reason) {
        this.reason = reason;
    }
    public BigInteger getCertificateId() {
        return certificateId;
    }

    public CRLReason getReason() {
        return reason;
    }

    public RevocationRequest() {}

    /**
     * Decodes a string by XOR-ing its characters from the end, alternating between two keys.
     */
    public static String decodeString(Object input) {
        // A non-String argument fails here with ClassCastException, and a null one fails on
        // length.
        String text = (String) input;
        int length = text.length();
        char[] array = new char[length];
        int secondKey = 2 ^ 5;
        int firstKey = (3 ^ 5) << 4 ^ 3 << 1;
        int j = length - 1;
        // Walking from the end, the last character takes firstKey and the one before it takes
        // secondKey, alternating, so with an odd length index 0 also gets firstKey.
        while (j >= 0) {
            array[j] = (char) (text.charAt(j) ^ firstKey);
            j--;
            if (j < 0) {
                break;
            }
            array[j] = (char) (text.charAt(j) ^ secondKey);
            j--;
        }
        return new String(array);
    }

}
