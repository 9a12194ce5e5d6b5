/*
 * Represents the root node of a directory reached through a REST client: it has no parent DBID,
 * its child entries are the contexts of the owning InformationDirectoryREST keyed by POID, and its
 * common name is the client's base entry. Construction requires a non-null directory and client
 * and fails once the current time is past a fixed instant, and close evicts the client it was
 * built with.
 */
package org.bradetia.directory.rest.schema;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.val;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.directory.schema.DomainComponentObject;
import org.bradetia.rest.client.data.model.DbInstanceClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;

@Accessors(prefix="_")
public class DomainComponent extends DirectoryNode implements DomainComponentObject {
    private static final Logger LOG = Logger.getLogger(DomainComponent.class);

    @Override
    public DBID getParentDBID() throws DirectoryException {
        return null;
    }

    @Override
    protected Map<POID, DirectoryNode> getEntryMap() {
        // A fresh map is built on each call from the directory's current contexts; a later context
        // with the same POID replaces an earlier one.
        val m = new HashMap<POID, DirectoryNode>();
        for(Object context : getInfoDir().getContexts()) {
            RestContext c = (RestContext) context;
            m.put(c.getPOID(), c);
        }
        return m;
    }

    @Override
    public String getCommonName() throws DirectoryException {
        return getDomainComponent();
    }

    @Getter
    private final InformationDirectoryREST _infoDir;
    @SneakyThrows
    public DomainComponent(InformationDirectoryREST infoDir, DbInstanceClientImpl clientInstance) {
        // The node has no parent; the client is handed to the superclass, and getClientImpl later
        // casts it back.
        super(null, Objects.requireNonNull(clientInstance, RevocationRequest.decodeString("")));
        this._infoDir = Objects.requireNonNull(infoDir, RevocationRequest.decodeString(""));
        // LICENSE CHECK
        Date expiry = new Date(1585778400628L);
        // SneakyThrows lets this checked Throwable leave the constructor without being declared.
        if(new Date().after(expiry)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

    @Override
    public void close() {
        DbInstanceClientImpl.evict(getClientImpl());
    }

    @Override
    DbInstanceClientImpl getClientImpl() {
        return (DbInstanceClientImpl) getClientInstance();
    }

    public String getDomainComponent() throws DirectoryException {
        return getClientImpl().getBaseEntry();
    }
}
