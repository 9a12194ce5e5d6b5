/*
 * Converts between three forms of a reference to a stored data entry: a REST path of marker/value
 * pairs under /data/v1, the separate ids held in its fields, and an LDAP distinguished name. The
 * URI constructor walks the path segments in a fixed order: dbs, then contexts, then either
 * xtents/o/v or logs/ev. It fills the id fields as it goes, while the DbInstance constructor
 * builds the path from given ids instead. toDn and fromDN map the same ids to and from RDNs, toId
 * flattens them to a slash-joined string, and getEntryType picks the DbEntry subclass from the
 * deepest id that is set. Instances are compared by their ids, not by the URI they hold.
 */
package org.bradetia.rest.client.data;

import java.beans.Transient;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEntry;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;

public class DataSelfURI {

    private final static Logger log = Logger.getLogger(DataSelfURI.class);

    /** ID related to database (plain name or domain component DN) */
    private final String dbId;
    /** ID related to context (P/O) */
    private final String contextId;
    /** ID related to ERM */
    private String extentId;
    /** ID related to Object (ERM instance)*/
    private String objectId;
    /** ID related to a version */
    private String versionId;
    /**
     * Left part of the v segment as split by POID.splitVkey, URL-decoded and with '-' and '_'
     * turned into '+' and '/'; the parsing constructor sets it together with versionId or leaves
     * both null.
     */
    private String rcidId;
    /** ID related to the event log */
    private String eventLogId;
    /** ID related to a event */
    private String eventId;

    /** The URI itself */
    private final URI uri;

    /**
     * Builds a URI from the text with UriBuilder and parses it as below; text that is not a valid
     * URI fails in UriBuilder before any parsing.
     */
    public DataSelfURI(String uri) {
        this(UriBuilder.fromUri(uri).build());
    }

    /**
     * Parses the raw, still percent-encoded path so that an encoded '/' inside a value cannot
     * split a segment; each value is URL-decoded on its own, which also turns '+' into a space.
     * Example: /data/v1/dbs/d1/contexts/o%3Dorg1/xtents/E/o/42 splits into "", data, v1, dbs, d1,
     * contexts, o%3Dorg1, xtents, E, o, 42; the prefix loop stops at index 3, giving dbId d1,
     * contextId o=org1, extentId E, objectId 42 and no version.
     */
    public DataSelfURI(URI uri) {
        this.uri = uri;
        String rawpath = this.uri.getRawPath();
        String segments[] = rawpath.split("/");
        int i = 0;

        // Skip the prefix
        for (String p : segments) {
            // The index stops on the first dbs or contexts marker, whatever comes before it; if
            // neither occurs, i equals the segment count and every id stays null.
            if ("dbs".equals(p) || "contexts".equals(p)) {
                break;
            }
            i++;
        }

        // DB handling
        try {
            if (check(segments, i, "dbs")) {
                i++;
                this.dbId = URLDecoder.decode(segments[i++], StandardCharsets.UTF_8.name());
            } else {
                this.dbId = null;
            }
            // Context special segment
            if (i < segments.length) {
                // Whether or not a database was given, the next segment must be the contexts
                // marker; a path that ends right after the database value leaves contextId null.
                Assertions.isTrue("no contexts info found", check(segments, i++, "contexts"));
                this.contextId = URLDecoder.decode(segments[i++], StandardCharsets.UTF_8.name());
            } else {
                this.contextId = null;
            }

            // Init structured data info
            this.eventLogId = null;
            this.eventId = null;
            this.extentId = null;
            this.objectId = null;
            this.rcidId = null;
            this.versionId = null;

            // ERM handling
            if (i < segments.length) {
                if (check(segments, i, "xtents")) {
                    i++;

                    // Extent name handling
                    this.extentId = URLDecoder.decode(segments[i++], StandardCharsets.UTF_8.name());

                    // Object name handling
                    if (i < segments.length) {
                        Assertions.isTrue("no objects info found", check(segments, i++, "o"));
                        this.objectId = URLDecoder.decode(segments[i++], StandardCharsets.UTF_8.name());
                    }

                    // Version handling (optional path segment)
                    if (i < segments.length) {
                        Assertions.isTrue("no version info found", check(segments, i++, "v"));
                        // URL-safe Base64 characters are mapped back to the standard alphabet
                        String vKey = segments[i++];
                        // An empty value or a lone "$" means no version: rcidId and versionId stay
                        // null even though the v marker was present.
                        if (!vKey.isEmpty() && !vKey.trim().equals("$")) {
                            Pair<String, String> vKeyPair = POID.splitVkey(vKey);
                            this.rcidId = URLDecoder.decode(vKeyPair.getLeft(), StandardCharsets.UTF_8.name());
                            this.rcidId = this.rcidId.replace('-', '+').replace('_', '/');
                            this.versionId = URLDecoder.decode(vKeyPair.getRight(), StandardCharsets.UTF_8.name());
                        }
                    }
                } else if (check(segments, i, "logs")) {
                    i++;

                    // Check UUID Event Log
                    this.eventLogId = URLDecoder.decode(segments[i++], StandardCharsets.UTF_8.name());

                    // Check UUID Event Id (optional)
                    if (check(segments, i, "ev")) {
                        i++;
                        if (i < segments.length) {
                            this.eventId = URLDecoder.decode(segments[i++], StandardCharsets.UTF_8.name());
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always present in the JVM, so this only wraps the checked exception that
            // the decode calls declare.
            throw new IllegalStateException("should not happen: unsupported encoding UTF-8", ex);
        }
    }

    /**
     * Builds the URI from the ids instead of parsing one, starting from the instance's own URI as
     * base. UriBuilder.segment percent-encodes each value, so an id containing '/' stays one
     * segment. The v segment is added only when both rcid and version are non-null.
     */
    public DataSelfURI(DbInstance dbi, final String contextId, final String extent, final String object, final String rcid, final String version) {
        this.dbId = dbi.getId();
        this.contextId = contextId;
        this.extentId = extent;
        this.objectId = object;
        this.rcidId = rcid;
        this.versionId = version;
        this.eventLogId = null;
        this.eventId = null;

        UriBuilder builder = UriBuilder.fromUri(dbi.getURI());

        Optional.ofNullable(this.contextId)
                .ifPresent(s -> builder.segment("contexts", s));

        Optional.ofNullable(this.extentId)
                .ifPresent(s -> builder.segment("xtents", s));

        Optional.ofNullable(this.objectId)
                .ifPresent(s -> builder.segment("o", s));

        if (this.rcidId != null && this.versionId != null) {
            builder.segment("v", POID.toVkey(rcid, version));
        }

        Optional.ofNullable(this.eventLogId)
                .ifPresent(s -> builder.segment("logs", s));

        Optional.ofNullable(this.eventId)
                .ifPresent(s -> builder.segment("ev", s));

        this.uri = builder.build();
    }

    public URI getUri() {
        return this.uri;
    }

    public String getDbId() {
        return this.dbId;
    }

    public String getContextId() {
        return this.contextId;
    }

    public String getExtentId() {
        return this.extentId;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public String getVersionId() {
        return this.versionId;
    }

    public String getRCIDId() {
        return this.rcidId;
    }

    public String getEventLogId() {
        return this.eventLogId;
    }

    public String getEventId() {
        return this.eventId;
    }

    /**
     * Checks from the most specific id down, which matters because an event URI also carries its
     * log id and an object URI its extent id. A version counts only through versionId, so rcidId
     * alone still yields DbObject. A URI with nothing below the database throws.
     */
    public Class<? extends DbEntry> getEntryType() {
        if (this.eventId != null) {
            return DbEvent.class;
        } else if (this.eventLogId != null) {
            return DbEventLog.class;
        } else if (this.versionId != null) {
            return DbObjectVersion.class;
        } else if (this.objectId != null) {
            return DbObject.class;
        } else if (this.extentId != null) {
            return DbExtent.class;
        } else if (this.contextId != null) {
            return DbContext.class;
        } else {
            throw new IllegalStateException(
                    "cannot determine type of entry from unsupported type f URI "
                    + this.uri);
        }
    }

    /**
     * Map this DataSelfURI object to string representation, with the parts separated by {@code /}.
     * @return String representation
     */
    public String toId() {
        // Each set id is prefixed with '/', except the version, which is joined to the rcid with
        // '$'. Example: db d1, context o=org1, extent E, object 42, rcid r, version 3 give
        // /d1/o=org1/E/42/r$3; null ids are skipped, so an all-null instance gives an empty
        // string.
        StringBuilder s = new StringBuilder();

        Optional.ofNullable(this.dbId)
                .map(d -> "/" + d)
                .ifPresent(s::append);

        Optional.ofNullable(this.contextId)
                .map(c -> "/" + c)
                .ifPresent(s::append);

        Optional.ofNullable(this.extentId)
                .map(e -> "/" + e)
                .ifPresent(s::append);

        Optional.ofNullable(this.objectId)
                .map(o -> "/" + o)
                .ifPresent(s::append);

        Optional.ofNullable(this.rcidId)
                .map(r -> "/" + r)
                .ifPresent(s::append);

        Optional.ofNullable(this.versionId)
                .map(v -> "$" + v)
                .ifPresent(s::append);

        Optional.ofNullable(this.eventLogId)
                .map(evl -> "/" + evl)
                .ifPresent(s::append);

        Optional.ofNullable(this.eventId)
                .map(ev -> "/" + ev)
                .ifPresent(s::append);

        return s.toString();
    }

    /**
     * Collects RDNs from the most specific entry up to the database: event or object part first,
     * then context, then database. LdapName's list constructor reads index 0 as the rightmost RDN,
     * and the list is passed through CollectionsHelper.reverse before the name is built. The event
     * log branch is checked first and excludes the extent branch.
     */
    public LdapName toDn() {
        List<Rdn> rdns = new ArrayList<>();

        try {

            // Event Log Category handling
            if (this.eventLogId != null) {
                if (this.eventId != null) {
                    rdns.add(new Rdn("tgisPOID", this.eventId));
                }
                rdns.add(new Rdn("tgisEventType", this.eventLogId));
            } // Object instance
            else if (this.extentId != null) {
                if (this.objectId != null) {
                    // The vKey RDN is added only when both parts are present, and it sits below
                    // the object's cn.
                    if (this.rcidId != null && this.versionId != null) {
                        rdns.add(new Rdn("tgisVKey", POID.toVkey(this.rcidId, this.versionId)));
                    }
                    rdns.add(new Rdn("cn", this.objectId));
                }
                rdns.add(new Rdn("tgisErmType", this.extentId));
            }

            if (this.contextId != null) {
                // The context prefix picks the RDN type: p=x becomes cn=x and o=x becomes o=x; any
                // other prefix throws UnsupportedOperationException, which the
                // InvalidNameException handler below does not catch.
                if (this.contextId.startsWith("p=")) {
                    rdns.add(new Rdn("cn", this.contextId.substring(2)));
                } else if (this.contextId.startsWith("o=")) {
                    rdns.add(new Rdn("o", this.contextId.substring(2)));
                } else {
                    throw new UnsupportedOperationException("unknown context type " + this.contextId);
                }
            }

            // DB handling
            if (this.dbId != null) {
                // A db id already in dc= form is parsed as a whole RDN string; a plain name is
                // wrapped as dc=name.
                if (this.dbId.startsWith("dc=")) {
                    rdns.add(new Rdn(this.dbId));
                } else {
                    rdns.add(new Rdn("dc", this.dbId));
                }
            }
        } catch (InvalidNameException ex) {
            // Rdn rejects malformed type or value input with InvalidNameException, reported here
            // together with the URI.
            throw new IllegalStateException("cannot map URI " + this.uri + " to valid DN", ex);
        }

        return new LdapName(CollectionsHelper.reverse(rdns));
    }

    /**
     * Hashes the same eight id fields that equals compares, so equal instances hash alike; the
     * stored URI is left out of both.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.dbId);
        hash = 29 * hash + Objects.hashCode(this.contextId);
        hash = 29 * hash + Objects.hashCode(this.extentId);
        hash = 29 * hash + Objects.hashCode(this.objectId);
        hash = 29 * hash + Objects.hashCode(this.versionId);
        hash = 29 * hash + Objects.hashCode(this.rcidId);
        hash = 29 * hash + Objects.hashCode(this.eventLogId);
        hash = 29 * hash + Objects.hashCode(this.eventId);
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
        return Objects.equals(this.eventId, other.eventId);
    }

    /**
     * Convenient method to get a URI for the root of the Data Service - aka the first part of URI which
     * it shares with all possible objects persisted in the database
     * @return Base URI for data service
     */
    static URI getServiceURI() {
        // Relative path only, with no scheme or host.
        return UriBuilder.fromPath("/data/v1").build();
    }

    /**
     * Rebuilds the path as /data/v1/dbs/{db}/contexts/{context} and sets it on this URI, so
     * scheme, host and port are kept while any deeper segments are dropped. The java.beans
     * Transient mark flags this getter's property as transient for bean introspection.
     */
    @Transient
    public URI getContextURI() {
        URI pathURI = UriBuilder.fromUri(DataSelfURI.getServiceURI())
                .segment("dbs", this.getDbId())
                .segment("contexts", this.getContextId())
                .build();

        return UriBuilder.fromUri(this.uri)
                .replacePath(pathURI.getPath())
                .build();
    }

    /**
     * The URI of the enclosing entry of the given type (context, event log or event).
     */
    public DataSelfURI asURIOf(Class<? extends DbEntry> type) {
        // Starts from the context URI, so object and version parts of this URI never carry over.
        // Event logs append logs/{log}, and events also append ev/{event}. A missing id throws
        // NullPointerException with the URI in the message, and any type that is not a context,
        // event log or event is rejected. The result is parsed again, so all ids are derived from
        // the new path.
        UriBuilder builder = UriBuilder.fromUri(getContextURI());
        if (DbEventLog.class.isAssignableFrom(type) || DbEvent.class.isAssignableFrom(type)) {
            builder.segment("logs", Objects.requireNonNull(this.eventLogId, "no event log in " + this.uri));
        }
        if (DbEvent.class.isAssignableFrom(type)) {
            builder.segment("ev", Objects.requireNonNull(this.eventId, "no event in " + this.uri));
        } else if (!DbContext.class.isAssignableFrom(type) && !DbEventLog.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("no URI of " + type.getSimpleName() + " for " + this.uri);
        }
        return new DataSelfURI(builder.build());
    }

    /**
     * Convenient method to check the segment from parsed list for the given type.
     * @param segments Segments being parsed
     * @param i Index in the segment array to test.
     * @param type Value to be checked in the segment at the given index
     * @return True if specified type is the same as a segment at matching index
     */
    private boolean check(String[] segments, int i, String type) {
        // Bounds-checked, so looking past the last segment yields false instead of an exception.
        if (i < segments.length) {
            return segments[i].equals(type);
        }
        return false;
    }

    /**
     * Same as the String constructor.
     */
    public static DataSelfURI parse(final String uri2parse) {
        return new DataSelfURI(uri2parse);
    }

    /**
     * Walks LdapName.getRdns(), which lists the RDNs from the rightmost, the database, inward, so
     * segments are appended in path order. rdnIdx tracks the position so a cn or tgisPOID can look
     * at its parent RDN at rdnIdx - 1. Values go through UriBuilder.segment, which encodes them,
     * and the finished URI is parsed by the URI constructor.
     */
    public static DataSelfURI fromDN(final LdapName dn) {
        UriBuilder uriBuilder = UriBuilder.fromUri(getServiceURI());

        int rdnIdx = 0;

        for (Rdn rdn : dn.getRdns()) {
            switch (rdn.getType()) {
                case "dc":
                    uriBuilder.segment("dbs", rdn.getValue().toString());
                    break;
                // Example: for dc=d1, o=org1, tgisErmType=E, cn=42 the cn follows tgisErmType and
                // becomes o/42; for dc=d1, cn=u the cn follows dc and becomes contexts/p=u.
                case "cn":
                    // CN not directly below an ERM type is a person context
                    if (rdnIdx == 0 || !"tgisErmType".equals(dn.getRdn(rdnIdx - 1).getType())) {
                        uriBuilder.segment("contexts", "p=" + rdn.getValue().toString());
                    } // CN directly below an ERM type is an object
                    else if ("tgisErmType".equals(dn.getRdn(rdnIdx - 1).getType())) {
                        uriBuilder.segment("o", rdn.getValue().toString());
                    }
                    break;
                case "o":
                    uriBuilder.segment("contexts", "o=" + rdn.getValue().toString());
                    break;
                case "tgisErmType":
                    uriBuilder.segment("xtents", rdn.getValue().toString());
                    break;
                case "tgisVKey":
                    // The vKey value is copied whole; the URI constructor later splits it with
                    // POID.splitVkey.
                    uriBuilder.segment("v", rdn.getValue().toString());
                    break;
                case "tgisPOID":
                    // A tgisPOID not directly under tgisEventType adds no segment and is skipped.
                    if (rdnIdx > 0 && "tgisEventType".equals(dn.getRdn(rdnIdx - 1).getType())) {
                        uriBuilder.segment("ev", rdn.getValue().toString());
                    }
                    break;
                case "tgisEventType":
                    uriBuilder.segment("logs", rdn.getValue().toString());
                    break;
                default:
                    // Any other attribute type, matched case-sensitively as a String switch, fails
                    // with AssertionError.
                    throw new AssertionError();
            }
            rdnIdx++;
        }

        return new DataSelfURI(uriBuilder.build());
    }
}
