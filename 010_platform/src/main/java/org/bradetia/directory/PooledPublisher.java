/*
 * Keeps one shared publisher per application component, revision, context and directory server,
 * and publishes each publisher's adapter into the context's directory the first time it is
 * requested. The application details are static and must be set with setApplicationDetails before
 * any getInstance call. getInstance reads them, builds a pool key and, only on a pool miss,
 * constructs the publisher and publishes it. Later calls with the same key get the pooled instance
 * without publishing again.
 */
package org.bradetia.directory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Project;

/**
 * Publisher shared by all users of one application (set by {@link #setApplicationDetails}) in one context;
 * its adapter is published in the context's directory when first requested.
 */
public class PooledPublisher extends AdapterAccessPointBase
{
    private static final Logger log = Logger.getLogger(PooledPublisher.class);

    /** Who publishes: application, its revision and the publishing component with its revision. */
    public static final class ApplicationDetails
    {
        private final String description;
        private final String application;
        private final String applicationRevision;
        private final String component;
        private final String revision;

        public ApplicationDetails(String description, String application, String applicationRevision,
                String component, String revision)
        {
            this.description = description;
            this.application = application;
            this.applicationRevision = applicationRevision;
            this.component = component;
            this.revision = revision;
        }

        public String getDescription()
        {
            return description;
        }

        public String getApplication()
        {
            return application;
        }

        public String getApplicationRevision()
        {
            return applicationRevision;
        }

        public String getComponent()
        {
            return component;
        }

        public String getRevision()
        {
            return revision;
        }
    }

    /**
     * Shared by all threads and null until set; replacing it affects only publishers created after
     * the change, because pooled ones keep their details.
     */
    private static volatile ApplicationDetails applicationDetails;
    /**
     * Keyed by component, revision, context DN and server URI; no entry is ever removed here, so a
     * publisher lives as long as the class.
     */
    private static final Map<String, PooledPublisher> pool = new ConcurrentHashMap<>();

    private PooledPublisher(ApplicationDetails details, Context context, String host)
    {
        // The context's common name and whether it is a Project are passed to the base class, and
        // the object set is built from the application, its revision, the context name, the host
        // and the PUBLISHER type.
        super(null, context.getCommonName(), context instanceof Project, details.getDescription(),
                details.getRevision(), details.getApplication(), details.getApplicationRevision(), host,
                AdapterType.PUBLISHER,
                getObjectSet(details.getApplication(), details.getApplicationRevision(), context.getCommonName(),
                        host, AdapterType.PUBLISHER));
    }

    public static ApplicationDetails getApplicationDetails()
    {
        return applicationDetails;
    }

    public static void setApplicationDetails(ApplicationDetails details)
    {
        applicationDetails = details;
    }

    public static void setApplicationDetails(String description, String application, String applicationRevision,
            String component, String revision)
    {
        setApplicationDetails(new ApplicationDetails(description, application, applicationRevision, component, revision));
    }

    /**
     * The publisher of the current application details in a context; a new one is published
     * (adapter created in the context's directory) on first request.
     *
     * @throws IllegalStateException if no application details are set
     */
    public static <C extends Context> PooledPublisher getInstance(C context)
    {
        // The volatile field is read once, so the null check and the key and publisher all use the
        // same details even if another thread sets new ones meanwhile.
        ApplicationDetails details = applicationDetails;
        if (details == null)
        {
            throw new IllegalStateException("no application details set for PooledPublisher");
        }
        // Application name, application revision and description are not in the key, so changing
        // only those returns the publisher already pooled; for example component "conv" and
        // revision "2" in context "o=acme" give the key "conv|2|o=acme|" followed by the server
        // URI.
        String key = details.getComponent() + "|" + details.getRevision() + "|" + context.getDBID().toDN()
                + "|" + context.getInfoDir().getServerURI();
        // Publishing happens inside computeIfAbsent, so it runs at most once per key; if publish
        // throws, nothing is stored and the next call tries again.
        return pool.computeIfAbsent(key, k ->
        {
            PooledPublisher publisher = new PooledPublisher(details, context, localHost());
            context.getInfoDir().publish(publisher);
            log.info("published " + publisher);
            return publisher;
        });
    }

    private static String localHost()
    {
        try
        {
            // Resolved once per new publisher, not per call; a failed lookup falls back to
            // "localhost" instead of throwing.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ex)
        {
            return "localhost";
        }
    }
}
