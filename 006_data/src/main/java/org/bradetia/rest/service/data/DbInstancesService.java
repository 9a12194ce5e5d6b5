/*
 * Lists the known database servers and looks up their contexts, reusing or opening connections
 * through the shared connection manager. One eagerly built instance serves all callers. Server
 * lookups read ConnectionPropertiesWorker afresh on each call. New connections use the service
 * account from system properties and enterprise mode.
 */
package org.bradetia.rest.service.data;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.directory.ConnectionDescriptor;
import org.bradetia.directory.ConnectionManager;
import org.bradetia.directory.ConnectionMode;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.connect.ConnectionHelper;
import org.bradetia.directory.connect.ConnectionPropertiesWorker;
import org.bradetia.directory.connect.ServerHelper;
import org.bradetia.directory.schema.Context;

@Deprecated
public class DbInstancesService
{
	private static final Logger log = Logger.getLogger(DbInstancesService.class);
	
	/**
	 * Built once when the class loads; the private constructor keeps this the only instance.
	 */
	private static final DbInstancesService INSTANCE = new DbInstancesService();
	
	// the service account: settings data.user and data.password (-D), else these defaults
	private static final String authUser = System.getProperty("data.user", "dbuser");
	private static final String pw = System.getProperty("data.password", "PASSWORD_PLACEHOLDER");
	
	
	public static DbInstancesService getInstance()
	{
		return INSTANCE;
	}



	private DbInstancesService()
	{
		super();
	}

	
	public Set<ServerHelper> getDbInstances() throws IOException
	{
		// Ordered and de-duplicated by DN, so of two servers with the same DN but different URIs
		// only the first added is kept.
		Set<ServerHelper> dbs = new TreeSet<>(Comparator.comparing(ConnectionHelper::getDn));
		dbs.addAll(ConnectionPropertiesWorker.getKnownServers());

		return dbs;
	}
	
	/**
	 * Needs both an exact DN match and a URI scheme that starts with the provider's scheme;
	 * returns null when nothing matches, and any one match when several do.
	 */
	public ServerHelper getDbInstanceByDn(InformationServer.Provider providerType, String dn) throws IOException
	{
		return ConnectionPropertiesWorker.getKnownServers().stream()
			.filter(dbi -> dbi.getDn().equals(dn) && dbi.getServerURI().getScheme().startsWith(providerType.getScheme()))
			.findAny().orElse(null);
	}
	
	/**
	 * A connection is reused when any of its contexts has a DN ending in the server DN; otherwise
	 * a new one is created.
	 */
	public Collection<? extends Context> getContextsOf(ServerHelper dbInstance)
	{
		// reuse an active connection that already knows a context of this server
		ConnectionDescriptor cd = ConnectionManager.getInstance().getActiveConnections().stream()
			.filter(cdc -> cdc.getAllContexts().stream().anyMatch(c -> c.getDBID().toDN().endsWith(dbInstance.getDn())))
			.findAny().orElseGet(() -> ConnectionManager.getInstance().createConnection(dbInstance.getServerURI(), authUser, pw.toCharArray(), ConnectionMode.ENTERPRISE_MODE, null, null));
		return cd.getInfoDir().getContexts();
	}
	
	public Context getContextByDn(String contextDn) throws IOException
	{
		// Throws IllegalArgumentException when no known server's DN is a suffix of contextDn.
		ConnectionDescriptor cd = getOrCreateConnectionFor(contextDn);
		return cd.getAllContexts().stream()
			.filter(ctx -> ctx.getDBID().toDN().equals(contextDn))
			.findAny().orElseThrow(() -> new IllegalArgumentException("cannot access Context " + contextDn));
	}

	private ConnectionDescriptor getOrCreateConnectionFor(String dn) throws IOException
	{
		// The server is picked by DN suffix, so for a DN under two known servers either may be
		// chosen.
		ServerHelper dbInstance = ConnectionPropertiesWorker.getKnownServers().stream()
			.filter(dbi -> dn.endsWith(dbi.getDn()))
			.findAny().orElse(null);
		
		if (dbInstance == null) throw new IllegalArgumentException("cannot find server for " + dn);
		
		// reuse an active connection that already knows the requested context
		ConnectionDescriptor cd = ConnectionManager.getInstance().getActiveConnections().stream()
			.filter(cdc -> cdc.getAllContexts().stream().anyMatch(c -> c.getDBID().toDN().equals(dn)))
			.findAny().orElse(null);
		
		// A new connection is not checked for the context here; getContextByDn reports its
		// absence.
		if (cd == null)
		{			
			cd = ConnectionManager.getInstance().createConnection(dbInstance.getServerURI(), authUser, pw.toCharArray(), ConnectionMode.ENTERPRISE_MODE, null, null);	
		}

		return cd;
	}
}
