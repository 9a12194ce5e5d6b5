/*
 * Runs the certificate authority as a service on the shared service base. Construction throws once
 * a fixed cut-off instant has passed. prepareService builds the CAManager from the configuration
 * name, and commit, getServiceName and the resource handlers then work through that manager, so
 * prepareService must run before them. createServiceSignedCSR builds a PKCS#10 request whose
 * requested extensions carry the service type and an optional e-mail, and signs it with the
 * service's own private key.
 */
package org.bradetia.rest.service.ca;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.client.ca.CASvcClient;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ca.expiry.ExpiryGuard;
import org.bradetia.util.StringHelper;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

public class CAService extends AbstractService
{
    private static final Logger logger = Logger.getLogger(CAService.class);

    /**
     * Assigned in prepareService and null until then, so commit and getServiceName throw
     * NullPointerException if called earlier.
     */
    private CAManager manager;


    @Override
    public void commit()
    {
        manager.commit();
    }

/**
 * <ol>
     *     <li>Generates a CSR with a signed extension added</li>
     *     <li>This signed extension contains the service type so the CA can understand the meaning of this
     *     client certificate</li>
     * </ol>
     * @param params the client's requested signature information.
     *
     * @return the CSR signed with the service's private key
     */
    public PKCS10CertificationRequest createServiceSignedCSR(CASvcClient.CertificationParameters params)
    {
        try
        {
            // Both inputs are checked before anything is built, so a request without a key or a
            // service type fails with IllegalArgumentException instead of yielding a CSR.
            if(params.getPublicKey() == null)
            {
                throw new IllegalArgumentException(ExpiryGuard.decodeString(""));
            }

            if(params.getSvcType() == null)
            {
                throw new IllegalArgumentException(ExpiryGuard.decodeString(""));
            }

            // The subject name comes from the same client helper that reads the parameters, so the
            // CSR subject matches what the client side computes.
            X500Principal subject = CASvcClient.getPrincipalFromCPs(params);

            ExtensionsGenerator extsGenerator = new ExtensionsGenerator();
    
            // The value is a fixed prefix plus the service type's string form. The e-mail part,
            // with its own separator, is appended only when the e-mail is non-empty.
            String value = ExpiryGuard.decodeString("")+params.getSvcType().toString();
            if(StringHelper.isNotEmpty(params.getEmail()))
            {
                value += ExpiryGuard.decodeString("")+params.getEmail();
            }
            // Stored as a critical extension under the subject directory attributes identifier,
            // holding the string's platform-default bytes.
            extsGenerator.addExtension(Extension.subjectDirectoryAttributes, true, value.getBytes());
    
            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, params.getPublicKey());
    
            // Wrapping the extensions in the PKCS#9 extensionRequest attribute is how a CSR asks
            // the issuer to copy them into the certificate.
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extsGenerator.generate());
    
            // The signature uses the service's private key, while the request carries the public
            // key from params, so the signature shows which service produced the request.
            ContentSigner signer = new JcaContentSignerBuilder(ExpiryGuard.decodeString("")).build(getPrivateKey());
            PKCS10CertificationRequest csr = builder.build(signer);
            
            return csr;
        }
        catch(OperatorCreationException ex)
        {
            // Only signer-creation failures are caught here; they surface as IllegalStateException
            // with the cause kept.
            throw new IllegalStateException(ExpiryGuard.decodeString(""), ex);
        }
    }


    @SneakyThrows
    public CAService(RestServiceController.MODE mode, String config, Level logLevel)
    {
        // The base constructor runs first, so the expiry check happens after base setup.
        super(mode, config, logLevel);

        // refuses to run after the built-in expiry date
        Date expiry = new Date(1585778400574L);
        // Compares the clock with a fixed instant in epoch milliseconds. Past it, a checked
        // Throwable is thrown, which @SneakyThrows lets escape without a throws clause.
        if(new Date().after(expiry))
        {
            throw new Throwable(ExpiryGuard.decodeString(""));
        }
    }



    @Override
    public ResourceConfig createJerseyConfig()
    {
        // Passes null to the base configuration builder, then adds resource scanning for a single
        // package name.
        return super.createJerseyConfig(null)
            .packages(new String[]{ExpiryGuard.decodeString("")});
    }

    @Override
    public SERVICE_TYPE getServiceType()
    {
        return SERVICE_TYPE.CA;
    }

    public CAManager getManager()
    {
        return manager;
    }


    @Override
    public void prepareService(HttpServer server) throws IOException, URISyntaxException, GeneralSecurityException
    {
        super.prepareService(server);

        // The manager is created only after base preparation and replaces any earlier one.
        setManager(new CAManager(getConfigName()));
    }

    @Override
    public String getServiceName()
    {
        return getManager().getCaName();
    }

    @Override
    public int getServiceVersion()
    {
        return 1;
    }

    public void setManager(CAManager manager)
    {
        this.manager = manager;
    }
}
