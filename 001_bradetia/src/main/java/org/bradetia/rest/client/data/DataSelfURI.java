/*
 * Represents the address of one data entry (instance, context, source, extent, object, object
 * version, event log, event or query result) and converts it between a URI path, a set of id
 * fields, an LDAP distinguished name and the URI of a related entry type. Values come either from
 * component ids, which are assembled into a URI with UriBuilder, or from a URI, whose raw path is
 * walked segment by segment by label. Both routes fill the same id fields and then derive the
 * compact id with buildId. asURIOf and fromDN build a new path and pass it back through the
 * URI-parsing constructor, so derived instances are always produced by that one parser. Each of
 * the six constructors ends by comparing the clock with a fixed instant and throws once that
 * instant has passed.
 */
package org.bradetia.rest.client.data;

import java.beans.Transient;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEntry;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;

public class DataSelfURI {

    private static final Logger logger = Logger.getLogger(DataSelfURI.class);

    /**
     * The full URI as given or as built. It is kept for toString, error messages and the scheme
     * and authority reused by the get*URI methods, but equals and hashCode ignore it.
     */
    private final URI uri;

    private final String contextId;

    private final String dbId;

    /**
     * Compact id produced once by buildId from the component fields and returned by toId. It does
     * not include query or queryResultId, so two query addresses that differ only in those fields
     * share the same id.
     */
    private final String id;

    /**
     * Parsed source ids have '-' and '_' mapped back to '+' and '/', so this holds the standard
     * Base64 form rather than the URL-safe form used in the path.
     */
    private String rcidId;

    private String versionId;

    private String extentId;

    private String objectId;

    private String eventId;

    private String eventLogId;

    /**
     * Set only by the URI parser when it meets the query label after a context or an extent.
     */
    private boolean query;

    /**
     * Taken from the raw path segment without URL decoding, unlike the other ids.
     */
    private String queryResultId;

    /**
     * Delegates to the six-argument constructor, then runs the expiry check afterwards, because a
     * this(...) call must come first and cannot sit inside the try.
     */
    public DataSelfURI(DbInstance service, String contextId) {
        this(service, contextId, null, null, null, null);
        try {
            // expiry check
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            // sneakyThrow lets the checked Throwable escape a constructor that declares no checked
            // exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Bounds-checked lookahead: a position past the end yields false instead of an
     * ArrayIndexOutOfBoundsException, so the parser can test for an optional label at the end of
     * the path.
     */
    private boolean check(String[] ss, int pos, String s) {
        if (pos < ss.length) {
            return ss[pos].equals(s);
        }
        return false;
    }

    /**
     * get Path part of JAX-RS application
     */
    static URI getServiceURIPath() {
        // Fixed application path with no scheme or host. The get*URI methods graft it onto the
        // stored uri.
        return UriBuilder.fromPath(RevocationRequest.A("")).build();
    }

    /**
     * returns only the service instance uri
     */
    @Transient
    public URI getServiceURI() {
        // replacePath keeps the scheme and authority of the stored uri and swaps only the path, so
        // the result points at the same server.
        return UriBuilder.fromUri(uri).replacePath(getServiceURIPath().getPath()).build();
    }

    /**
     * returns only the uri of the instance
     */
    @Transient
    public URI getInstanceURI() {
        // Requires a non-null dbId, because UriBuilder.segment rejects a null segment.
        URI path = UriBuilder.fromUri(getServiceURIPath())
                .segment(RevocationRequest.A("")).segment(getDbId())
                .build();

        return UriBuilder.fromUri(uri).replacePath(path.getPath()).build();
    }

    /**
     * returns only the uri of the context
     */
    @Transient
    public URI getContextURI() {
        UriBuilder builder = UriBuilder.fromUri(getServiceURIPath());
        // The instance part is added only when a dbId was parsed or given. Without one, the
        // context path hangs directly off the service path.
        if (getDbId() != null) {
            builder.segment(RevocationRequest.A("")).segment(getDbId());
        }
        // contextId must be non-null here, or segment throws.
        URI  path = builder.segment(RevocationRequest.A("")).segment(getContextId())
                .build();

        return UriBuilder.fromUri(uri).replacePath(path.getPath()).build();
    }

    private String buildId() {
        StringBuilder s = new StringBuilder();
        // Each non-null field adds a label prefix and its value in a fixed order: db, context,
        // extent, object, source, version, event log, event. For example, with only dbId and
        // contextId set, the result is the db prefix plus dbId followed by the context prefix plus
        // contextId.
        Optional.ofNullable(dbId).map((val) -> RevocationRequest.A("")+val).ifPresent(s::append);
        Optional.ofNullable(contextId).map((val) -> RevocationRequest.A("")+val).ifPresent(s::append);
        Optional.ofNullable(extentId).map((val) -> RevocationRequest.A("")+val).ifPresent(s::append);
        Optional.ofNullable(objectId).map((val) -> RevocationRequest.A("")+val).ifPresent(s::append);
        Optional.ofNullable(rcidId).map((val) -> RevocationRequest.A("")+val).ifPresent(s::append);
        Optional.ofNullable(versionId).map((val) -> RevocationRequest.A("")+val).ifPresent(s::append);
        Optional.ofNullable(eventLogId).map((val) -> RevocationRequest.A("")+val).ifPresent(s::append);
        Optional.ofNullable(eventId).map((val) -> RevocationRequest.A("")+val).ifPresent(s::append);
        return s.toString();
    }

    public DataSelfURI(DbInstance service, String contextId, String extentId) {
        this(service, contextId, extentId, null, null, null);
        try {
            // expiry check
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike the other convenience constructors, this one declares and throws the Throwable
     * directly instead of wrapping it in sneakyThrow.
     */
    public DataSelfURI(DbInstance instance, String contextId, String extentId, String objectId) throws Throwable {
        this(instance, contextId, extentId, objectId, null, null);
        // expiry check
        Date date = new Date(1585778400628L);
        if (new Date().after(date)) {
            throw new Throwable(RevocationRequest.A(""));
        }
    }

    public DataSelfURI(DbInstance instance, String contextId,
            String extentId, String objectId, String sourceId, String tag) {
        // instance must be non-null, because its id and its URI are read unconditionally.
        dbId = instance.getId();
        this.contextId = contextId;
        this.extentId = extentId;
        this.objectId = objectId;
        this.rcidId = sourceId;
        this.versionId = tag;
        this.eventLogId = null;
        this.eventId = null;
        query = false;
        queryResultId = null;
        UriBuilder b = UriBuilder.fromUri(instance.getURI());
        // A source without a context is addressed directly under the instance, and all other ids
        // are left out of the path even if they are set.
        if (contextId == null && sourceId != null) {
            b.segment(RevocationRequest.A(""), sourceId);
        } else {
            Optional.ofNullable(this.contextId).ifPresent((s) -> b.segment(RevocationRequest.A(""), s));
            // Object and version segments are written only beneath an extent. Without an extent,
            // an object id is stored in the field but does not appear in the URI.
            if (this.extentId != null) {
                Optional.ofNullable(this.extentId).ifPresent((s) -> b.segment(RevocationRequest.A(""), s));
                Optional.ofNullable(this.objectId).ifPresent((s) -> b.segment(RevocationRequest.A(""), s));
                // A version segment needs both the source and the tag. They are combined by
                // POID.toVkey and then run through a replace before being written as one segment.
                if (this.rcidId != null && this.versionId != null) {
                    b.segment(RevocationRequest.A(""),
                            POID.toVkey(sourceId, tag).replace(RevocationRequest.A(""), RevocationRequest.A("")));
                }
            } else {
                Optional.ofNullable(this.eventLogId).ifPresent((s) -> b.segment(RevocationRequest.A(""), s));
                Optional.ofNullable(this.eventId).ifPresent((s) -> b.segment(RevocationRequest.A(""), s));
            }
        }
        // uri must be built before buildId runs, and both final fields must be assigned before the
        // expiry check can throw.
        uri = b.build();
        id = buildId();
        try {
            // expiry check
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String getContextId() {
        return contextId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getDbId() {
        return dbId;
    }

    public String getRCIDId() {
        return rcidId;
    }

    public String getExtentId() {
        return extentId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventLogId() {
        return eventLogId;
    }

    public boolean isQuery() {
        return query;
    }

    public String getQueryResultId() {
        return queryResultId;
    }

    public String toId() {
        return id;
    }

    public URI getUri() {
        return uri;
    }

    public static DataSelfURI parse(String uri) {
        return new DataSelfURI(uri);
    }

    public DataSelfURI(String uri) {
        // Parses the string with UriBuilder and hands the URI to the parsing constructor, then
        // repeats the expiry check.
        this(UriBuilder.fromUri(uri).build());
        try {
            // expiry check
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public DataSelfURI(URI uri) {
        this.uri = uri;
        // Splits the raw, still-encoded path, so each id is URL-decoded on its own after the split
        // and an encoded separator inside an id does not split it.
        String[] segments = this.uri.getRawPath().split(RevocationRequest.A(""));
        int pos = 0;
        // Skips leading segments, such as the service path, until the first of three start labels.
        // pos ends at that label's index, or at segments.length when none is found, in which case
        // every id stays null.
        for (String seg : segments) {
            if (seg.equals(RevocationRequest.A(""))
                    || seg.equals(RevocationRequest.A(""))
                    || seg.equals(RevocationRequest.A(""))) {
                break;
            } else {
                pos++;
            }
        }
        query = false;
        queryResultId = null;
        try {

            // The db label is optional. When it is present, the segment after it is the instance
            // id.
            if (check(segments, pos, RevocationRequest.A(""))) {
                pos++;
                dbId = URLDecoder.decode(segments[pos++], StandardCharsets.UTF_8.name());
            } else {
                dbId = null;
            }
            rcidId = null;
            // After the optional db part, the path must continue with either the context label or
            // the source label. Any other segment throws IllegalArgumentException with the full
            // URI.
            if (pos < segments.length) {

                if (check(segments, pos, RevocationRequest.A(""))) {
                    pos++;
                    contextId = URLDecoder.decode(segments[pos++], StandardCharsets.UTF_8.name());
                    if (check(segments, pos, RevocationRequest.A(""))) {
                        pos++;
                        if (pos >= segments.length) {
                            // A source label with nothing after it yields an empty, non-null
                            // rcidId. getEntryType then treats the address as a source, not as a
                            // context.
                            rcidId = "";
                        } else {
                            // URL-decodes the segment and converts URL-safe Base64 characters back
                            // to '+' and '/'. For example, "ab-c_d" becomes "ab+c/d".
                            rcidId = URLDecoder.decode(segments[pos++], StandardCharsets.UTF_8.name())
                                .replace('-', '+').replace('_', '/');
                        }
                    } else if (check(segments, pos, RevocationRequest.A(""))) {
                        pos++;
                        query = true;
                        if (pos < segments.length) {
                            // A query label may appear without a result id, and in that case
                            // queryResultId stays null.
                            queryResultId = segments[pos++];
                        }
                    }
                } else if (check(segments, pos, RevocationRequest.A(""))) {
                    // A top-level source address has no context, so the extent and event-log
                    // branches below still run but normally find nothing after it.
                    pos++;
                    rcidId = URLDecoder.decode(segments[pos++], StandardCharsets.UTF_8.name())
                            .replace('-', '+').replace('_', '/');
                    contextId = null;
                } else {
                    throw new IllegalArgumentException(RevocationRequest.A("") + uri);
                }
            } else {
                contextId = null;
            }
            eventLogId = null;
            extentId = null;
            objectId = null;
            versionId = null;
            // Only one of the extent or event-log subtrees is read. Segments left over after the
            // parse are ignored.
            if (pos < segments.length) {
                if (check(segments, pos, RevocationRequest.A(""))) {
                    pos++;
                    extentId = URLDecoder.decode(segments[pos++], StandardCharsets.UTF_8.name());
                    // After an extent comes either a query label or, as Assertions.isTrue
                    // requires, the object label followed by the object id.
                    if (pos < segments.length) {
                        if (check(segments, pos, RevocationRequest.A(""))) {
                            pos++;
                            query = true;
                            if (pos < segments.length) {
                                queryResultId = segments[pos++];
                            }
                        } else {
                            Assertions.isTrue(RevocationRequest.A(""),
                                    check(segments, pos, RevocationRequest.A("")));
                            pos++;
                            String incoming = segments[pos++];
                            objectId = URLDecoder.decode(incoming, StandardCharsets.UTF_8.name());
                        }
                    }
                    // Runs a second time after the object, so a version or query segment is
                    // accepted only in the position right after the object pair.
                    if (pos < segments.length) {
                        if (check(segments, pos, RevocationRequest.A(""))) {
                            pos++;
                            query = true;
                            if (pos < segments.length) {
                                queryResultId = segments[pos++];
                            }
                        } else {
                            Assertions.isTrue(RevocationRequest.A(""),
                                    check(segments, pos, RevocationRequest.A("")));
                            pos++;
                            String rcid = segments[pos++];
                            // An empty version segment, or one that trims to the given label,
                            // leaves rcidId and versionId as they were instead of failing.
                            if (rcid.isEmpty() || rcid.trim().equals(RevocationRequest.A(""))) {
                                // silently ignore
                            } else {
                                // POID.splitVkey splits one path segment into two parts. The left
                                // part becomes rcidId, with the same Base64 character mapping, and
                                // the right part becomes versionId.
                                Pair<String, String> versionIdSourceId = POID.splitVkey(rcid);
                                rcidId = URLDecoder.decode(versionIdSourceId.getLeft(), StandardCharsets.UTF_8.name())
                                    .replace('-', '+').replace('_', '/');
                                versionId = URLDecoder.decode(versionIdSourceId.getRight(), StandardCharsets.UTF_8.name());
                            }
                        }
                    }
                } else if (check(segments, pos, RevocationRequest.A(""))) {
                    pos++;
                    eventLogId = URLDecoder.decode(segments[pos++], StandardCharsets.UTF_8.name());
                    if (check(segments, pos, RevocationRequest.A(""))) {
                        pos++;
                        if (pos < segments.length) {
                            eventId = URLDecoder.decode(segments[pos++], StandardCharsets.UTF_8.name());
                        }
                    }
                }

            }
            // Computed only after every field is final for this parse, so it matches what equals
            // and hashCode compare.
            id = buildId();
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this wrapper exists only
            // because URLDecoder.decode declares the checked exception.
            throw new IllegalStateException(RevocationRequest.A(""), ex);
        }
        try {
            // expiry check
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Tests run from the most specific field to the least specific, and the first match wins. For
     * example, an object with only rcidId set is a DbObjectVersion, while a context with an rcidId
     * and no extent is a DbSource.
     */
    public Class<? extends DbEntry> getEntryType() {
        if (eventId != null) {
            return DbEvent.class;
        }
        if (eventLogId != null) {
            return DbEventLog.class;
        }
        if (objectId != null && (versionId != null || rcidId != null)) {
            return DbObjectVersion.class;
        }
        if (objectId != null) {
            return DbObject.class;
        }
        if (extentId != null) {
            return DbExtent.class;
        }
        if (contextId != null && rcidId == null) {
            return DbContext.class;
        }
        if (rcidId != null) {
            return DbSource.class;
        }
        // An address with only an instance, or a query with nothing more specific, has no entry
        // class and yields null. A completely empty address throws.
        if (dbId != null || query) {
            return null;
        }

        throw new IllegalStateException(RevocationRequest.A("") + uri);
    }

    public LdapName toDn() {

        // RDNs are collected from the leaf outward: event or version first, then object, extent,
        // context and instance.
        List<Rdn> rdns = new ArrayList<>();

        try {
            DataSelfURI us = this;
            // Event logs and extents are exclusive here, mirroring the parser, which fills only
            // one of the two subtrees.
            if (eventLogId != null) {
                if (eventId != null) {
                    rdns.add(new Rdn(RevocationRequest.A(""), eventId));
                }
                rdns.add(new Rdn(RevocationRequest.A(""), eventLogId));
            } else if (extentId != null) {
                if (objectId != null) {

                    if (rcidId != null && versionId != null) {
                        rdns.add(new Rdn(RevocationRequest.A(""), POID.toVkey(rcidId, versionId)));
                    }

                    rdns.add(new Rdn(RevocationRequest.A(""), objectId));
                }
                rdns.add(new Rdn(RevocationRequest.A(""), extentId));
            }
            if (us.contextId != null) {
                // The context id must start with one of two prefixes. The first two characters are
                // dropped and the remainder becomes the RDN value. Any other context id throws
                // UnsupportedOperationException.
                if (contextId.startsWith(RevocationRequest.A(""))) {
                    rdns.add(new Rdn(RevocationRequest.A(""), us.contextId.substring(2)));
                } else if (contextId.startsWith(RevocationRequest.A(""))) {
                    rdns.add(new Rdn(RevocationRequest.A(""), us.contextId.substring(2)));
                } else {
                    throw new UnsupportedOperationException(RevocationRequest.A("") + contextId);
                }
            }
            // An id starting with the prefix is parsed whole as an RDN string through the
            // Rdn(String) constructor. Otherwise it is wrapped under a fixed attribute type.
            if (dbId != null) {
                if (dbId.startsWith(RevocationRequest.A(""))) {
                    rdns.add(new Rdn(us.dbId));
                } else {
                    rdns.add(new Rdn(RevocationRequest.A(""), us.dbId));
                }
            }
        } catch (InvalidNameException ex) {
            throw new IllegalStateException(RevocationRequest.A("") + uri + RevocationRequest.A(""), ex);
        }
        // Reverses the leaf-first list before building the name, because LdapName treats index 0
        // as the most significant RDN.
        return new LdapName(CollectionsHelper.reverse(rdns));
    }

    @Override
    public String toString() {
        return RevocationRequest.A("") + uri;
    }

    @Override
    public int hashCode() {
        // Uses the usual 7 seed and 29 multiplier over the same ten fields that equals compares.
        // For example, a null dbId first gives 29 * 7 + 0 = 203.
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.dbId);
        hash = 29 * hash + Objects.hashCode(this.contextId);
        hash = 29 * hash + Objects.hashCode(this.extentId);
        hash = 29 * hash + Objects.hashCode(this.objectId);
        hash = 29 * hash + Objects.hashCode(this.versionId);
        hash = 29 * hash + Objects.hashCode(this.rcidId);
        hash = 29 * hash + Objects.hashCode(this.eventLogId);
        hash = 29 * hash + Objects.hashCode(this.eventId);
        hash = 29 * hash + Objects.hashCode(this.query);
        hash = 29 * hash + Objects.hashCode(this.queryResultId);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataSelfURI other = (DataSelfURI) obj;
        // uri and id are not compared, so addresses on different hosts with identical ids are
        // equal.
        if (this.query != other.query) {
            return false;
        }
        if (!Objects.equals(this.dbId, other.dbId)) {
            return false;
        }
        if (!Objects.equals(this.contextId, other.contextId)) {
            return false;
        }
        if (!Objects.equals(this.extentId, other.extentId)) {
            return false;
        }
        if (!Objects.equals(this.objectId, other.objectId)) {
            return false;
        }
        if (!Objects.equals(this.versionId, other.versionId)) {
            return false;
        }
        if (!Objects.equals(this.rcidId, other.rcidId)) {
            return false;
        }
        if (!Objects.equals(this.eventLogId, other.eventLogId)) {
            return false;
        }
        if (!Objects.equals(this.eventId, other.eventId)) {
            return false;
        }
        return Objects.equals(this.queryResultId, other.queryResultId);
    }

    /**
     * Convert URI to the URI of another entry type
     */
    public DataSelfURI asURIOf(Class clazz) {
        // Rebuilds the path from the instance or context URI and the stored ids, then parses it
        // again, so the result holds only the ids its type needs. The first isAssignableFrom
        // branch that matches wins.
        URI uri;
        if (DbInstance.class.isAssignableFrom(clazz)) {
            uri = getInstanceURI();
        } else if (DbContext.class.isAssignableFrom(clazz)) {
            uri = getContextURI();
        } else if (DbSource.class.isAssignableFrom(clazz)) {
            // A missing id needed by the target type raises NullPointerException, with this
            // address in the message.
            uri = UriBuilder.fromUri(getInstanceURI())
                    .segment(RevocationRequest.A(""),
                            Objects.requireNonNull(rcidId, RevocationRequest.A("") + this)
                                    .replace(RevocationRequest.A(""), RevocationRequest.A("")))
                    .build();
        } else if (DbExtent.class.isAssignableFrom(clazz)) {
            uri = UriBuilder.fromUri(getContextURI())
                    .segment(RevocationRequest.A(""), Objects.requireNonNull(extentId, RevocationRequest.A("") + this))
                    .build();
        } else if (DbObject.class.isAssignableFrom(clazz)) {
            uri = UriBuilder.fromUri(getContextURI())
                    .segment(RevocationRequest.A(""), Objects.requireNonNull(extentId, RevocationRequest.A("") + this))
                    .segment(RevocationRequest.A(""), Objects.requireNonNull(objectId, RevocationRequest.A("") + this))
                    .build();
        } else if (DbObjectVersion.class.isAssignableFrom(clazz)) {
            // A version URI is built even without a source or tag, because empty strings stand in
            // for either before POID.toVkey combines them.
            uri = UriBuilder.fromUri(getContextURI())
                    .segment(RevocationRequest.A(""), Objects.requireNonNull(extentId, RevocationRequest.A("") + this))
                    .segment(RevocationRequest.A(""), Objects.requireNonNull(objectId, RevocationRequest.A("") + this))
                    .segment(RevocationRequest.A(""), POID.toVkey(
                            Optional.ofNullable(rcidId).map((s) -> s.replace(RevocationRequest.A(""), RevocationRequest.A(""))).orElse(""),
                            Optional.ofNullable(versionId).orElse("")))
                    .build();
        } else if (DbEventLog.class.isAssignableFrom(clazz)) {
            uri = UriBuilder.fromUri(getContextURI())
                    .segment(RevocationRequest.A(""), Objects.requireNonNull(eventLogId, RevocationRequest.A("") + this))
                    .build();
        } else if (DbEvent.class.isAssignableFrom(clazz)) {
            uri = UriBuilder.fromUri(getContextURI())
                    .segment(RevocationRequest.A(""), Objects.requireNonNull(eventLogId, RevocationRequest.A("") + this))
                    .segment(RevocationRequest.A(""), Objects.requireNonNull(eventId, RevocationRequest.A("") + this)
                            .replace(RevocationRequest.A(""), RevocationRequest.A("")))
                    .build();
        } else {
            throw new UnsupportedOperationException(RevocationRequest.A("") + clazz.getSimpleName());
        }
        // The parse step drops ids that are not part of the new path. For example, asking a
        // DbObjectVersion address for DbExtent keeps only db, context and extent.
        return new DataSelfURI(uri);

    }

    /**
     * Builds a URI from a distinguished name
     */
    public static DataSelfURI fromDN(LdapName subject) {
        // The result is rooted at the bare service path, so it has no scheme or host, unlike
        // addresses built from a DbInstance.
        UriBuilder b = UriBuilder.fromUri(getServiceURIPath());
        int ix = 0;
        // ix counts RDNs in the order CollectionsHelper.reverse returns them, and some types are
        // written only at certain positions.
        for (Rdn rcidId : CollectionsHelper.reverse(subject.getRdns())) {
            String type = rcidId.getType();
            if (type.equals(RevocationRequest.A(""))) {
                if (ix == 1) {
                    b.segment(RevocationRequest.A(""), rcidId.getValue().toString());
                }
            } else if (type.equals(RevocationRequest.A(""))) {
                b.segment(RevocationRequest.A(""), rcidId.getValue().toString());
            } else if (type.equals(RevocationRequest.A(""))) {
                b.segment(RevocationRequest.A(""), rcidId.getValue().toString());
            } else if (type.equals(RevocationRequest.A(""))) {
                // This type is written only at two positions counted from the end. For example,
                // with 6 RDNs it is used at ix 4 with an extra prefix and at ix 1 without one, and
                // it is skipped elsewhere.
                if (ix == subject.size() - 2) {
                    b.segment(RevocationRequest.A(""), RevocationRequest.A("") + rcidId.getValue().toString());
                } else if (ix == subject.size() - 5) {
                    b.segment(RevocationRequest.A(""), rcidId.getValue().toString());
                }
            } else if (type.equals(RevocationRequest.A(""))) {
                b.segment(RevocationRequest.A(""), rcidId.getValue().toString());
            } else if (type.equals(RevocationRequest.A(""))) {
                b.segment(RevocationRequest.A(""), RevocationRequest.A("") + rcidId.getValue().toString());
            } else if (type.equals(RevocationRequest.A(""))) {
                b.segment(RevocationRequest.A(""), rcidId.getValue().toString());
            } else {
                // Any other attribute type is rejected with AssertionError, not with a checked or
                // argument exception.
                throw new AssertionError();
            }
            ix++;
        }
        return new DataSelfURI(b.build());
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so the original Throwable is thrown as
        // is. The RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
