/*
 * Represents one stored object on the client, kept once per id in a static cache. of(DataSelfURI)
 * converts the URI to its object form with asURIOf, then returns the cached instance or builds
 * one. The four-argument of first builds the DataSelfURI from an instance and the extent, object
 * and version ids. getExtent hands the same URI to DbExtentClientImpl.of, so objects of one extent
 * share a single cached extent.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObject;

public class DbObjectClientImpl implements DbObject {



        private static final Logger log = Logger.getLogger(DbObjectClientImpl.class);

        @Override
        public Instant getModified() {
            return modified;
        }

        /**
         * Keyed by DataSelfURI.toId() of the object-form URI; entries stay until evict is called.
         */
        private final static Map<String,DbObjectClientImpl> cache = new HashMap<>();
        private Instant modified;
        private Instant created;

        /**
         * The parameter is reassigned to its converted form, so the cache lookup and the new
         * instance both use the object-form URI.
         */
        public static DbObjectClientImpl of(DataSelfURI dataSelfUri) {
            dataSelfUri = dataSelfUri.asURIOf(DbObject.class);
            DbObjectClientImpl cachedObj = findCached(dataSelfUri);
            if (cachedObj == null) {
                cachedObj = new DbObjectClientImpl(dataSelfUri);
            }
            return cachedObj;
        }





        @Override
        public DbExtent getExtent() {
            return DbExtentClientImpl.of(uri);
        }

        @Override
        public Instant getCreated() {
            return created;
        }

        @Override
        public String getId() {
            // Returns the full cache key, while getName returns only the object id part of the
            // URI.
            return uri.toId();
        }

        @Override
        public String getName() {
            return uri.getObjectId();
        }

        @Override
        @Transient
        public URI getURI() {
            return uri.getUri();
        }

        @Override
        public String toString() {
            return getContext() + RevocationRequest.A("") + getTypeName() + RevocationRequest.A("") + getName() + RevocationRequest.A("");
        }


        private final DataSelfURI uri;


        private DbObjectClientImpl(DataSelfURI dataSelfURI) {
            try {
                this.uri = dataSelfURI;
                // The instance enters the cache before the cutoff check runs.
                cache.put(this.uri.toId(),this);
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


        private static DbObjectClientImpl findCached(DataSelfURI selfUri) {
            return cache.get(selfUri.toId());
        }

        /**
         * Declares Throwable because building the DataSelfURI may throw; the result goes through
         * the same cache as of(DataSelfURI).
         */
        public static DbObjectClientImpl of(DbInstance context,String extentId,String objectId,String versionId) throws Throwable {
            return of(new DataSelfURI(context, extentId, objectId, versionId));
        }

        public static void evict(DbObjectClientImpl remove) {
            cache.remove(remove.getId());
        }

        /**
         * Returns null when no object with that id is cached, and never creates one.
         */
        public static DbObjectClientImpl lookup(DataSelfURI dataSelfURI) {
            DataSelfURI asURI = dataSelfURI.asURIOf(DbObject.class);
            DbObjectClientImpl cachedInst = findCached(asURI);
            return cachedInst;
        }

        public void setCreated(Instant created) {
            this.created = created;
        }

        public void setModified(Instant modified) {
            this.modified = modified;
        }

        // rethrows any throwable without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
