/*
 * Represents a software entry as a link whose URI joins the provider's software registry id with
 * the entry id. Only the id and name are backed by fields; every other Software accessor throws
 * UnsupportedOperationException. The constructor also compares the current time with a fixed
 * expiry instant. Once that instant has passed, it rethrows a Throwable unchecked through
 * sneakyThrow, so construction fails.
 */
package org.bradetia.rest.service.jobsvc.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;

public class JobSoftware extends Link implements Software
{
    private final String          id;
    private final M         provider;
    private static final Logger   LOG  = Logger.getLogger(JobSoftware.class);
    private final String name;
    
    /**
     * provider must be non-null, because its registry is dereferenced inside the super call before
     * any field is assigned.
     */
    public JobSoftware(final M provider, final String id,final String name) throws URISyntaxException

    {
        // The URI string is the registry id, then a piece fetched from the handler, then the id.
        // If the result is malformed, the URI constructor throws URISyntaxException and the object
        // is never built.
        super(new URI(provider.getSoftwareRegistry().getId() + JobServiceResourceHandler.h("") + id), JobServiceResourceHandler.h(""));
        this.provider = provider;
        this.id = id;
        this.name=name;
        try
        {
            // refuse to run after the built-in expiry date
            Date end=new Date(1569967200325l);;
            Date now=new Date();
            // The comparison is strictly after, so at exactly the end instant construction still
            // succeeds.
            if (now.after(end))
                {
                throw new Throwable(JobServiceResourceHandler.h(""));
                }
        }
        catch (Throwable t)
        {
            // sneakyThrow's return type lets this be written as a throw statement, but the call
            // throws itself. The Throwable reaches callers unchecked, even though the constructor
            // only declares URISyntaxException.
            throw sneakyThrow(t);
        }
    }

    @Override
    public Collection<String> getFunctionalScope()
    {
        // Callers must stick to getName and getId; each remaining accessor fails the same way as
        // this one.
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public Collection<String> getInformationReferences()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public Collection<String> getInterfaces()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public String getFunctionalDescription()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getOriginator()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public Collection<String> getDocumentation()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public String getVersion()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public String getDistribution()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public Collection<String> getSupportedTasks()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public Collection<RuntimeInstance> getRuntimeInstances()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    @Override
    public Collection<String> getPlatforms()
    {
        throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so it cannot fail, and a checked throwable escapes
        // without a throws clause.
        throw (T) thrown;
    }

}
