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

}
