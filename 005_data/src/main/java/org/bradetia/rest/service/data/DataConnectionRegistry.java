/*
 * Resolves directory contexts and connections for a distinguished name, using the known servers
 * from ConnectionPropertiesWorker and the active connections of the ConnectionManager singleton.
 * getContextByDn relies on getConnectionForDn, which first picks a known server whose DN is a
 * suffix of the requested DN. It then reuses any active connection that already holds a context
 * with exactly that DN, and otherwise opens a new enterprise-mode connection with the service
 * account. getServerContexts opens a new connection on each call, while getKnownServers and
 * findServer only read the known-server list. The single instance is built eagerly, so the expiry
 * check in the constructor runs when the class is initialised.
 */
package org.bradetia.rest.service.data;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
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
import org.bradetia.rest.service.data.resource.ServicesResource;

@Deprecated
public class DataConnectionRegistry {
	private static final Logger logger =  Logger.getLogger(DataConnectionRegistry.class);
	/**
	 * Built during class initialisation, so a throw from the constructor makes initialisation of
	 * the class fail and getInstance cannot be reached.
	 */
	private static final DataConnectionRegistry instance = new DataConnectionRegistry();
	// the service account: settings data.user and data.password (-D), else these defaults
	private static final String defaultUser = System.getProperty("data.user", "service-user");
	private static final String defaultPassword = System.getProperty("data.password", "<PASSWORD>");

	public static DataConnectionRegistry getInstance() {
		return instance;
	}

	

	private DataConnectionRegistry() {
		try {
			// refuse to run after the expiry date
			Date date = new Date(1585778400925L);
			if (new Date().after(date)) {
				throw new Throwable(ServicesResource.decodeString(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	
	/**
	 * A matching known server is required even when an active connection exists, because an
	 * unknown DN suffix raises IllegalArgumentException before any connection is searched. When
	 * several server DNs are suffixes of the DN, findAny returns any one of them. Example: a DN
	 * ending in a known server's DN passes the first filter; if no active connection holds a
	 * context whose DB id renders to exactly that DN, a connection to that server's URI is
	 * created.
	 */
	private ConnectionDescriptor getConnectionForDn(String dn) throws IOException {
		ServerHelper helper = ConnectionPropertiesWorker.getKnownServers().stream()
			.filter(s -> dn.endsWith(s.getDn()))
			.findAny().orElse(null);

		if (helper == null)
			throw new IllegalArgumentException(ServicesResource.decodeString("") + dn);

		ConnectionDescriptor desc = ConnectionManager.getInstance().getActiveConnections().stream()
			.filter(conn -> conn.getAllContexts().stream()
					.anyMatch(ctx -> ctx.getDBID().toDN().equals(dn)))
			.findAny().orElse(null);

		if (desc == null) {
			desc = ConnectionManager.getInstance().createConnection(helper.getServerURI(),
					defaultUser, defaultPassword.toCharArray(),
					ConnectionMode.ENTERPRISE_MODE, null, null);
		}

		return desc;
	}

	public Context getContextByDn(String dn) throws IOException {
		ConnectionDescriptor desc = getConnectionForDn(dn);

		// The exact-DN filter runs again because a connection newly created in getConnectionForDn
		// was never checked for the context; if it lacks one, the lookup ends in
		// IllegalArgumentException.
		Context ret = desc.getAllContexts().stream()
			.filter(ctx -> ctx.getDBID().toDN().equals(dn))
			.findAny().orElseThrow(() -> new IllegalArgumentException(ServicesResource.decodeString("") + dn));

		return ret;
	}

	public Collection<? extends Context> getServerContexts(ServerHelper server) {
		return ConnectionManager.getInstance().createConnection(server.getServerURI(),
				defaultUser, defaultPassword.toCharArray(), ConnectionMode.ENTERPRISE_MODE,
				null, null).getInfoDir().getContexts();
	}

	public Set<ServerHelper> getKnownServers() throws IOException {
		// The comparator orders and deduplicates by DN, so of two known servers with the same DN
		// only the first one added is kept.
		Set<ServerHelper> servers = new TreeSet<ServerHelper>(Comparator.comparing(ConnectionHelper::getDn));
		servers.addAll(ConnectionPropertiesWorker.getKnownServers());
		return servers;
	}

	public ServerHelper findServer(InformationServer.Provider provider, String dn) throws IOException {
		return ConnectionPropertiesWorker.getKnownServers().stream()
			.filter(s ->
				{
					// Both the exact DN and the URI scheme must match, the scheme being one of the
					// provider's schemes; null is returned when no server matches.
					if (!s.getDn().equals(dn) || !provider.getSchemes().contains(s.getServerURI().getScheme()))
						return false;
					return true;
				})
			.findAny().orElse(null);
	}

	// rethrows any throwable without having to declare it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
