/*
 * Publisher description for a data service, holding a context, an application identity, revisions
 * and a host, all fixed at construction. The RCID comes from one of two sources: a given rcid is
 * used as is, and when it is null the constructor fetches an ObjectSet for the application, its
 * revision, the context common name and the host, and getRCID and getName then return that set's
 * RCID. Project and organisation names are available only when the context has that type. The
 * publisher mode, the locked RCID, the lack of polling and the null target are constants.
 */
package org.bradetia.rest.service.data;

import java.util.Date;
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
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DataServicePublisher implements Publisher {
	
	private static final Logger logger =  Logger.getLogger(DataServicePublisher.class);
	
	private final String rcid;
	private final Context context;
	private final String description;
	private final String revision;
	private final String application;
	private final String applicationRevision;
	private final String host;
	private final ObjectSet objectSet;
	public DataServicePublisher(String rcid, Context context, String description, String revision,
			String application, String applicationRevision, String host) 
	{
		try {
			this.context = context;
			this.description = description;
			this.revision = revision;
			// application is the only argument checked for null here; context must still be
			// non-null when rcid is null, because its common name is read.
			this.application = Objects.requireNonNull(application, ServicesResource.decodeString(""));
			this.applicationRevision = applicationRevision;
			this.host = host;
			this.rcid = rcid;
			if (rcid == null) {
				objectSet = AdapterAccessPointBase.getObjectSet(application, applicationRevision, context.getCommonName(), host, AdapterType.PUBLISHER);
			}
			else objectSet = null;
			// refuse to run after the expiry date
			Date date = new Date(1585778400925L);
			if (new Date().after(date)) {
				throw new Throwable(ServicesResource.decodeString(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	
	

	
	public String getContextName() {
		return context.getCommonName();
	}
	public String getRevision() {
		return revision;
	}
	
	/**
	 * Throws IllegalStateException unless the context is a Project; getOrganizationName follows
	 * the same rule for Organization.
	 */
	public String getProjectName() {
		if (context instanceof Project)
			return getContextName();
		throw new IllegalStateException(ServicesResource.decodeString(""));
	}
	
	public String getTarget() throws DirectoryException {
		return null;
	}
	
	public AdapterType getMode() {
		return AdapterType.PUBLISHER;
	}
	
	public String getDescription() {
		return description;
	}
	
	
	public String getName() throws DirectoryException {
		return getRCID();
	}
	
	public boolean isRCIDLocked() {
		return true;
	}
	
	/**
	 * Always throws, even when the constructor fetched an ObjectSet; that set is reached only
	 * through getRCID.
	 */
	public ObjectSet getObjectSet() {
		throw new UnsupportedOperationException(ServicesResource.decodeString(""));
	}
	
	
	public String getRcid() {
		return rcid;
	}
	
	
	public boolean isPolling() {
		return false;
	}
	
	public String getHost() {
		return host;
	}
	
	
	
	/**
	 * Example: with rcid null, the stored ObjectSet answers; with rcid given, objectSet is null
	 * and is never touched here.
	 */
	public String getRCID() throws DirectoryException {
		if (rcid != null)
			return rcid;
		return objectSet.getRCID();
	}
	public String getOrganizationName() {
		if (context instanceof Organization)
			return getContextName();
		throw new IllegalStateException(ServicesResource.decodeString(""));
	}
	
	
	public String getApplicationRevision() {
		return applicationRevision;
	}
	public String getApplication() {
		return application;
	}

	// rethrows any throwable without having to declare it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	

}
