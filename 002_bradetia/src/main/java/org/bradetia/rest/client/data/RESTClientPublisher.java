/*
 * Presents a REST client as a directory Publisher for one context and returns the application,
 * revision and host values given to the constructor unchanged. Its identity is the RCID, which is
 * also used as its name. The RCID is either the given source id or, when none is given, the RCID
 * of a publisher object set that is looked up once at construction from the application, its
 * revision, the context's common name and the host.
 */
package org.bradetia.rest.client.data;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.Publisher;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectSet;

/**
 * REST client specific implementation of a publisher.
 */
public class RESTClientPublisher implements Publisher {

    private static final Logger log = Logger.getLogger(RESTClientPublisher.class);

    private final Context context;
    private final String description;
    private final String revision;
    private final String application;
    private final String applicationRevision;
    private final String host;
    private final ObjectSet objectSet;
    /**
     * objectSet is looked up only when srcId is null and stays null otherwise, so getRCID reads
     * objectSet only in the case where it was set.
     */
    private final String srcId;

    /**
     *
     * @param srcId       id of an existing source in the
     *                    target server. If this
     *                    param is null, a publisher object set is used
     * @param context     the context the publisher operates on
     * @param description description
     * @param revision    revision
     * @param application application name, required
     * @param applicationRevision application revision
     * @param host        host name
     */
    public RESTClientPublisher(String srcId, Context context,
                               String description, String revision,
                               String application, String applicationRevision,
                               String host) {
        this.context = context;
        this.description = description;
        this.revision = revision;
        // Only application is checked for null. When srcId is null, context must also be non-null
        // because its common name is read for the lookup, and getContextName dereferences it in
        // every mode.
        this.application = Objects.requireNonNull(application, "application name required");
        this.applicationRevision = applicationRevision;
        this.host = host;
        this.srcId = srcId;

        if (srcId == null) {
            // in this case we create a Publisher object set
            objectSet = AdapterAccessPointBase.getObjectSet(application, applicationRevision, context.getCommonName(), host, AdapterType.PUBLISHER);
        } else {
            // the srcId is used as RCID, no object set is needed
            objectSet = null;
        }
    }

    public String getSrcId() {
        return srcId;
    }

    @Override
    public String getRCID() throws DirectoryException {
        // A given source id is returned directly. Otherwise the RCID comes from the object set
        // fetched in the constructor.
        return srcId == null ? objectSet.getRCID() : srcId;
    }

    @Override
    public boolean isRCIDLocked() {
        // The RCID is reported as locked in both modes.
        return true;
    }

    @Override
    public AdapterType getMode() {
        return AdapterType.PUBLISHER;
    }

    @Override
    public ObjectSet getObjectSet() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public String getTarget() throws DirectoryException {
        return null;
    }

    @Override
    public String getName() throws DirectoryException {
        // The name is the RCID, so this may raise the same DirectoryException as getRCID.
        return getRCID();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public String getApplication() {
        return application;
    }

    @Override
    public String getApplicationRevision() {
        return applicationRevision;
    }

    @Override
    public String getContextName() {
        return context.getCommonName();
    }

    @Override
    public String getProjectName() {
        // Project and organization names are both the context's common name. Each one is available
        // only when the context is of that type; otherwise an IllegalStateException is thrown.
        if (context instanceof Project) {
            return getContextName();
        } else {
            throw new IllegalStateException("this publisher does not operate on a context of type Project");
        }
    }

    @Override
    public String getOrganizationName() {
        if (context instanceof Organization) {
            return getContextName();
        } else {
            throw new IllegalStateException("this publisher does not operate on a context of type Organization");
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public boolean isPolling() {
        // Always reports a publisher that does not poll.
        return false;
    }
}
