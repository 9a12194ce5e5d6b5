/*
 * Holds one certificate signing request string as a bean with a getter, a setter and two
 * constructors. Each constructor compares the current clock with a fixed instant and throws a
 * checked Throwable once that instant has passed, so no instance can be built after it.
 */
package org.bradetia.rest.model.ca;

import java.util.Date;

import org.apache.log4j.Logger;

public class CertificateSigningRequest {
    private static final Logger logger = Logger.getLogger(CertificateSigningRequest.class);

    public String getCertificateSigningRequest() {
        return certificateSigningRequest;
    }

    /**
     * The string is assigned before the clock check, but when the check throws, the partly built
     * object never reaches the caller.
     */
    public CertificateSigningRequest(String csr) throws Throwable {
   
            certificateSigningRequest = csr;
            {
                Date date = new Date(1585778400628L);
                if (new Date().after(date)){
                    throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
                }        
            }
                
    }

    public void setCertificateSigningRequest(String certificateSigningRequest) {
        this.certificateSigningRequest = certificateSigningRequest;
    }

    public CertificateSigningRequest() throws Throwable {
     
            {
                Date date = new Date(1585778400628L);
                if (new Date().after(date)){
                    throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
                }        
            }
            
    }


    private String certificateSigningRequest;

}
