/*
 * Identifies a directory object by one DataSelfURI and turns it into LDAP names, DN strings and
 * string ids. Equality and hashing depend only on that URI, while ordering compares the toString
 * id text. The static mapToMemoryPOID builds a POID for a DirectoryNode. It walks up to the
 * outermost Context ancestor, derives the name relative to that root's DN, and takes the path from
 * the node's base DN. Both constructors fill the single selfUri field and then refuse to finish
 * once the clock passes a fixed instant.
 */
package org.bradetia.directory.rest;

import java.net.URI;
import java.util.Date;
import java.util.Objects;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DBID;
import org.bradetia.directory.rest.schema.DirectoryNode;
import org.bradetia.directory.schema.Context;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.ldap.LdapHelper;

public class RestDirectoryId extends DBID {

    private static final Logger logger = Logger.getLogger(RestDirectoryId.class);

    public Name toName() {
        return toLdapName();
    }

    @Override
    public String toDN() {
        // The DN is derived from selfUri on each call rather than stored.
        return selfUri.toDn().toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison rather than instanceof, so a subclass instance never equals a
        // RestDirectoryId even when the URIs match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RestDirectoryId other = (RestDirectoryId) obj;
        return Objects.equals(this.selfUri, other.selfUri);
    }

    public int compareIds(DBID ids) {
        // Only another RestDirectoryId can be ordered against this one; any other DBID, or null,
        // throws IllegalArgumentException with the message from RevocationRequest.A.
        if (!(ids instanceof RestDirectoryId)) {
            throw new IllegalArgumentException(RevocationRequest.A(""));
        }

        // Ordering is plain lexicographic on the toId text, so an id text "10" sorts before "9"
        // because '1' precedes '9'.
        return this.toString().compareTo(ids.toString());
    }

    public int compareTo(Object o) {
        // A non-DBID argument fails here with ClassCastException before compareIds runs.
        return compareIds((DBID) o);
    }

    public static POID mapToMemoryPOID(DirectoryNode node) {
        // the outermost enclosing context is used as root
        DirectoryNode parent = node.getParent();
        DirectoryNode rootContext = null;
        // The loop does not stop at the first Context: each later match overwrites rootContext, so
        // the highest Context ancestor wins, and rootContext stays null when there is none.
        while (parent != null) {
            if (Context.class.isAssignableFrom(parent.getClass())) {
                rootContext = parent;
            }
            parent = parent.getParent();
        }

        String name,  dn = node.getDBID().toDN(),  parentDn;
        LdapName ldapName;
        try {
            ldapName = new LdapName(dn);
            // Without a root context, null is passed to LdapHelper in place of a root DN.
            LdapName rootDn = rootContext == null ? null : new LdapName(rootContext.getDBID().toDN());
            name = LdapHelper.mapDN2PoidName(ldapName, rootDn);
            // getPrefix(size - 1) drops the most specific RDN, the leftmost in string form; when a
            // root context exists this is replaced by the root's DN, so parentDn is then the root
            // rather than the direct parent.
            parentDn = ldapName.getPrefix(ldapName.size() - 1).toString();
            if (rootDn != null) {
                parentDn = rootDn.toString();
            }
        } catch (javax.naming.InvalidNameException ex) {
            // A DN that does not parse as an LDAP name is reported unchecked, with the message
            // from RevocationRequest.A followed by the offending DN.
            throw new IllegalStateException(RevocationRequest.A("") + dn, ex);
        }

        String path = node.getBase().getDBID().toDN();
        // When the base DN starts with the prefix from RevocationRequest.A, path is rebuilt from
        // such pieces plus parentDn, and the parentDn part is left out when parentDn is empty.
        if (path.startsWith(RevocationRequest.A(""))) {
            path = RevocationRequest.A("") + (parentDn.isEmpty() ? ""
                    : RevocationRequest.A("") + parentDn);
        }

        return new POID(path, node.getAPIClass(), name, node.getModifyTimestamp().getVersionString());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Hashes only selfUri, matching equals.
        hash = 61 * hash + Objects.hashCode(this.selfUri);
        return hash;
    }
    private final DataSelfURI selfUri;

    public RestDirectoryId(final RestDirectoryId parentId,
            final Name objectId)
            throws InvalidNameException {
        // LdapName.addAll modifies and returns the name it is called on, here the one toLdapName
        // returned; it throws InvalidNameException if objectId's components are not valid.
        LdapName ldapName = (LdapName) parentId.toLdapName().addAll(objectId);
        selfUri = DataSelfURI.fromDN(ldapName);
        // licence expiry check
        Date expiry = new Date(1585778400628L);
        // Compares the current time with a fixed epoch-millisecond instant; past it, construction
        // throws the wrapped Throwable unchecked through sneakyThrow.
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.A("")));
        }
    }

    public LdapName toLdapName() {
        return selfUri.toDn();
    }

    public RestDirectoryId(final URI uri) {
        selfUri = new DataSelfURI(uri);
        // licence expiry check
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.A("")));
        }
    }

    @Override
    public String toString() {
        // The id form returned here is also what compareIds sorts on.
        return selfUri.toId();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
