/*
 * Wraps a directory Adapter as a data source, identified by its RCID and attached to the context
 * of its organization or, if it has none, its project. Its database instance comes from
 * DbInstanceServerImpl.lookup, so it is null until that server's instance has been created. of
 * creates a wrapper on a cache miss, the private constructor registers it under server URI and
 * common name, and of reads it back.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbSource;

/**
 * DbSource built from an Adapter's RCID and its project or organization
 * context.
 *
 */
public class DbSourceServerImpl extends DbEntryServerImpl implements DbSource {

	private static final Logger log = Logger.getLogger(DbSourceServerImpl.class);

	private final DbInstance dbInstance;

	private final String id;
	private final String description;
	private final DbContext context;
	private final String application;
	private final String applicationRevision;
	private final String revision;

	private DbSourceServerImpl(Adapter adapter) {
		super(adapter.getCreateTimestamp().toInstant(),
			  adapter.getModifyTimestamp().toInstant());
		this.dbInstance = DbInstanceServerImpl.lookup(adapter.getInfoDir());
		this.id = adapter.getRCID();
		this.description = adapter.getDescription();
		// The organization wins when both are set; with no organization the project is wrapped.
		this.context = DbContextServerImpl.of(adapter.getOrganization()==null? adapter.getProject() : adapter.getOrganization());
		this.application = adapter.getApplication();
		this.applicationRevision = adapter.getApplicationRevision();
		this.revision = adapter.getRevision();

		cache.put(getKey(adapter), this);
	}

	@Transient
	public URI getURI() {
		// Context URI, then source and the RCID, e.g. .../contexts/p=alpha/source/<RCID>.
		return UriBuilder.fromUri(getContext().getURI())
			.segment("source")
			.segment(getId())
			.build();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public DbContext getContext() {
		return context;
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
	public String getRevision() throws DirectoryException {
		return revision;
	}

	@Transient
	public String getName() throws DirectoryException {
		return getId();
	}

	@Transient
	public String getContextName() {
		return getContext().getContextName();
	}

	@Transient
	public String getProjectName() {
		// Gives the context name only when the context type is Project, otherwise null;
		// getOrganizationName does the same for Organization, so at most one of the two is
		// non-null.
		return getContext().getContextType().equals(Project.class.getSimpleName())?getContextName():null;
	}

	@Transient
	public String getOrganizationName() {
		return getContext().getContextType().equals(Organization.class.getSimpleName())?getContextName():null;
	}

	@Transient
	public String getRCID() throws DirectoryException {
		return getId();
	}

	private static final Map<String,DbSourceServerImpl> cache = new HashMap<>();

	/**
	 * Synchronized because the HashMap cache is shared; a repeat call for the same server and
	 * common name returns the first wrapper.
	 */
	public static synchronized DbSourceServerImpl of(Adapter adapter) {
		if (cache.get(getKey(adapter))==null) new DbSourceServerImpl(adapter);
		return cache.get(getKey(adapter));
	}

	private static String getKey(Adapter adapter) {
		return adapter.getInfoDir().getServerURI().toString()+":::"
			+adapter.getCommonName();
	}
}
