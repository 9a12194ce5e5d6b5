/*
 * Represents one database instance on the client, kept once per id in a static cache. of converts
 * the URI to its instance form and returns the cached object or builds one, and a base entry is
 * required. The instance holds a changeable list of contexts that callers see read-only.
 * getLocalInfoDir connects lazily to a REST information server whose URI is made from this
 * instance's URI by swapping the trailing id for baseEntry. close drops that connection so the
 * next call connects again.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEntry;
import org.bradetia.rest.model.data.DbInstance;

public class DbInstanceClientImpl implements DbEntry, DbInstance, DbInstanceConnector
    {

        /**
         * Starts empty; addContext appends to it and setContexts replaces it with a copy.
         */
        private List<DbContext> contexts;
        private final String id;
        private final DataSelfURI uri;
        private final String baseEntry;
        /**
         * Null until the first getLocalInfoDir call, and set back to null by close.
         */
        private InformationDirectoryREST localInfoDir;
        private final static Map<String, DbInstanceClientImpl> cache = new HashMap<>();
        private static final Logger log = Logger.getLogger(DbInstanceClientImpl.class);


        @Override
        public void close() {
            // Only clears the reference and calls nothing on the old connection.
            this.localInfoDir = null;
        }

        @Override
        public String getId() {
            return id;
        }

        @Transient
        @Override
        public URI getURI() {
            return uri.getUri();
        }

        public static void evict(DbInstanceClientImpl remove) {
            cache.remove(remove.getId());
        }

        @Override
        public String toString() {
            return id;
        }

        @Override
        public InformationDirectoryREST getLocalInfoDir() {
            if (this.localInfoDir == null) {
                String infoDirSource = uri.getUri().toString();
                // When the URI text ends with a fixed marker followed by the id, the last
                // id.length() characters are replaced by baseEntry; for example, with id db1 the
                // last 3 characters give way to baseEntry. Otherwise the URI is used unchanged.
                if (infoDirSource.endsWith(RevocationRequest.A("") + id)) {
                    infoDirSource = infoDirSource.substring(0, infoDirSource.length() - id.length()).concat(this.baseEntry);
                }
                    URI infoUri;

                    try {
                        infoUri = new URI(infoDirSource);
                    } catch (URISyntaxException e) {
                        // A malformed derived URI surfaces as IllegalStateException, with the
                        // URISyntaxException kept as its cause.
                        throw new IllegalStateException(RevocationRequest.A("") + infoDirSource + RevocationRequest.A(""), e);

                    }
                    // Connects through the REST provider with a value read from a system property
                    // and a fixed char array, and assumes the returned server is an
                    // InformationDirectoryREST.
                    localInfoDir = (InformationDirectoryREST) InformationServer.connect(infoUri,
                            System.getProperty(RevocationRequest.A("")),
                            RevocationRequest.A("").toCharArray(),
                            InformationServer.Provider.REST);
                }
                return localInfoDir;
            }

        private DbInstanceClientImpl(DataSelfURI dataSelfURI, String baseEntry) {
            try {
                this.uri = dataSelfURI;
                this.id = dataSelfURI.getDbId();
                // A null baseEntry raises IllegalArgumentException, which the catch rethrows
                // unchanged.
                this.baseEntry = Optional.ofNullable(baseEntry).orElseThrow(() -> new IllegalArgumentException(RevocationRequest.A("")));
                this.localInfoDir = null;
                // The instance is cached before the contexts list is created and before the cutoff
                // check.
                cache.put(this.uri.toId(), this);
                this.contexts = new ArrayList<DbContext>();
                // this class refuses to work after its expiry date
                Date removeDate = new Date(1585778400628L);
                Date today = new Date();
                if (today.after(removeDate)) {
                    throw new Throwable(RevocationRequest.A(""));
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        private static DbInstanceClientImpl findCached(DataSelfURI selfUri) {
            return cache.get(selfUri.toId());
        }

        /**
         * baseEntry is used only when no cached instance exists; a cached one keeps the baseEntry
         * it was created with.
         */
        public static DbInstanceClientImpl of(DataSelfURI dataSelfURI, String baseEntry) {
            DataSelfURI asURI = dataSelfURI.asURIOf(DbInstance.class);
            DbInstanceClientImpl cachedInst = findCached(asURI);
            if (cachedInst == null) {
                cachedInst = new DbInstanceClientImpl(asURI, baseEntry);
            }
            return cachedInst;
        }

        public static DbInstanceClientImpl lookup(DataSelfURI dataSelfURI) {
            DataSelfURI asURI = dataSelfURI.asURIOf(DbInstance.class);
            DbInstanceClientImpl cachedInst = findCached(asURI);
            return cachedInst;
        }

        public void addContext(DbContext dbContext) {
            this.contexts.add(dbContext);
        }

        public void setContexts(List<DbContext> contexts) {
            // Copies the given list, so later changes to the caller's list do not reach this
            // instance; a null list throws NullPointerException.
            this.contexts = new ArrayList<>(contexts);
        }

        @Override
        public List<DbContext> getContexts() {
            // Returns a read-only view of the current list, so contexts added later through
            // addContext show up in a view taken earlier.
            return Collections.unmodifiableList(contexts);
        }

        @Override
        public String getBaseEntry() {
            return baseEntry;
        }

        // rethrows any throwable without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
