package org.bradetia.directory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.bradetia.directory.memory.InformationDirectoryMemory;
import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.jeb.ObjectSetRegistry;

/** Connects to information directories; the provider follows from the URI scheme or is given. */
public final class InformationServer
{
    /**
     * Connection messages are logged at info level with user, URI, provider and registry; the
     * password is never logged.
     */
    private static final Logger log = Logger.getLogger(InformationServer.class);

    /** Directory providers with the URI scheme prefix they serve. */
    public enum Provider
    {
        /** the in-process directory, standing in for the LDAP directory server (ldap:// URIs) */
        MEMORY("ldap"),
        /** the REST data service (http:// and https:// URIs) */
        REST("http");

        private final String scheme;

        Provider(String scheme)
        {
            this.scheme = scheme;
        }

        public String getScheme()
        {
            return scheme;
        }

        /** The provider serving a URI scheme. */
        public static Provider forScheme(String scheme)
        {
            // A null scheme becomes "" and matches no provider, so it ends in the exception below.
            // Locale.ROOT keeps case folding independent of the default locale.
            String s = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
            for (Provider p : values())
            {
                // This is a prefix match in declaration order, and the first hit wins. "https"
                // maps to REST and "ldaps" maps to MEMORY.
                if (s.startsWith(p.scheme))
                {
                    return p;
                }
            }
            throw new IllegalArgumentException("no directory provider for URI scheme " + scheme);
        }
    }

    /**
     * A registry of connected directories. The current registry is named by the {@link RegistryID}
     * of the nearest calling class that has one, else "default".
     */
    public static final class InformationServerRegistry
    {
        public static final String DEFAULT_ID = "default";

        private static final Map<String, InformationServerRegistry> registries = new ConcurrentHashMap<>();
        /**
         * RETAIN_CLASS_REFERENCE is required for getDeclaringClass below. Without it, the walk
         * throws UnsupportedOperationException.
         */
        private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

        private final String id;
        private final List<InformationDirectory> directories = new CopyOnWriteArrayList<>();

        private InformationServerRegistry(String id)
        {
            this.id = id;
        }

        public static InformationServerRegistry getRegistry(String id)
        {
            // There is one registry per id, created atomically on first request. Registries are
            // never removed.
            return registries.computeIfAbsent(id, InformationServerRegistry::new);
        }

        public static InformationServerRegistry getCurrentRegistry()
        {
            // The walk starts at this method's own frame. Frames of unannotated classes, including
            // these directory classes, are skipped. The first annotated class found gives the id.
            String id = walker.walk(frames -> frames
                    .map(f -> f.getDeclaringClass().getAnnotation(RegistryID.class))
                    .filter(a -> a != null)
                    .map(RegistryID::id)
                    .findFirst().orElse(DEFAULT_ID));
            return getRegistry(id);
        }

        public String getId()
        {
            return id;
        }

        /** The object set registry shared by the directories connected in this registry. */
        public ObjectSetRegistry getConnectedOSRegistry()
        {
            // The name is derived from the id only, so every registry object with the same id gets
            // the same object set registry.
            return ObjectSetRegistry.getInstance("InformationServerRegistry " + id);
        }

        public Collection<InformationDirectory> getDirectories()
        {
            // This returns a snapshot copy. Changes to it do not reach the registry, and later
            // changes to the registry do not show in it.
            return new ArrayList<>(directories);
        }

        void addDirectory(InformationDirectory infoDir)
        {
            // Duplicates are detected with equals, and the add happens only when the directory is
            // not yet listed.
            if (!directories.contains(infoDir))
            {
                directories.add(infoDir);
            }
        }

        void removeDirectory(InformationDirectory infoDir)
        {
            directories.remove(infoDir);
        }
    }

    private InformationServer()
    {
    }

    /** Connects to the directory at the URI; http(s) URIs give the REST provider, ldap URIs the memory one. */
    public static InformationDirectory connect(URI serverURI, String user, char[] password)
    {
        // A URI without a scheme (a relative URI) makes forScheme throw IllegalArgumentException.
        return connect(serverURI, user, password, Provider.forScheme(serverURI.getScheme()));
    }

    public static InformationDirectory connect(URI serverURI, String user, char[] password, Provider provider)
    {
        // The registry is taken from the caller's stack at connect time and handed to the new
        // directory.
        String registryId = InformationServerRegistry.getCurrentRegistry().getId();
        log.info("connecting " + user + " to " + serverURI + " (" + provider + ", registry " + registryId + ")");
        switch (provider)
        {
            case REST:
                return new InformationDirectoryREST(registryId, serverURI, user, password);
            case MEMORY:
                // The MEMORY provider is not given the password.
                return InformationDirectoryMemory.connect(registryId, serverURI, user);
            default:
                // This is reached only if a Provider constant has no case above.
                throw new IllegalArgumentException("unsupported provider " + provider);
        }
    }
}
