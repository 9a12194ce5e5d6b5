/*
 * Stands for one remote ERM object that is known only by link, source, id and timestamp, and
 * fetches the full stub from the server only when a content getter needs it. The POID is built in
 * the constructor, so identity calls such as getPOID, getName, getVersion and getAPIClass answer
 * without any request. Concrete subclasses implement resolve(). getDescription and
 * getExtendedAttributes go through it, and resolve(String) gives them a fetch whose result is kept
 * in impl for the life of the object. Most other ErmObject members throw
 * UnsupportedOperationException, so only the few that return values can be used.
 */
package org.bradetia.rest.client.meta.model;

import java.io.InputStream;
import java.net.URI;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.OID;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.DocumentReference;
import org.bradetia.binding.erm.ErmObject;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Point;
import org.bradetia.jdict.BindingException;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.meta.MetaClient;
import org.bradetia.util.DateHelper;

/**
 * T is the stub type that resolve(String) casts the response data to, so the server's data for
 * this href has to be of that type.
 */
public abstract class ErmObjectStubProxy<T extends ErmObjectStub> extends ProxyLink implements ErmObject {

    private final static Logger log = Logger.getLogger(ErmObjectStubProxy.class);

    /**
     * Built once from the constructor arguments and never replaced, so identity, version and API
     * class stay fixed for this object.
     */
    private final POID poid;
    /**
     * Null until the first resolve(String) call completes. After that it holds the fetched stub,
     * and every later call returns it without a new request.
     */
    private T impl;

    /**
     * Only the name of apiClass goes into the POID, and the Instant is converted by
     * DateHelper.toTimeStamp before it is stored there. ProxyLink receives href, source, id and
     * timestamp unchanged.
     */
    public ErmObjectStubProxy(Class apiClass, URI href, String source, String id, Instant timestamp) {
        super(href, source, id, timestamp);
        poid = new POID(source, apiClass.getName(), id, DateHelper.toTimeStamp(timestamp));
        impl = null;
    }

    @Override
    public POID getPOID() {
        return poid;
    }

    /**
     * Each concrete proxy supplies the fetched stub here. The content getters below call it on
     * every use, so it decides whether a call reaches the network.
     */
    protected abstract T resolve();

    /**
     * Fetches lazily. On the first call a MetaClient is obtained through resolve(MetaClient.class,
     * href, subPath), and its JAX-RS client sends a GET to getHref(). The data of the returned
     * Resource becomes the stub. subPath only affects which MetaClient is chosen; the request URI
     * is the href unchanged. If any step throws, impl stays null and the next call tries again.
     */
    protected T resolve(String subPath) {
        if (impl == null) {
            MetaClient metaClient = resolve(MetaClient.class, getHref(), subPath);
            impl = (T) metaClient.getClient().target(getHref()).request().get(Resource.class).getData();
        }
        return impl;
    }

    /**
     * Both name getters return the id given at construction, so they never fetch and show nothing
     * of the stub's own name.
     */
    public String getName() {
        return getId();
    }

    public String getCommonName() {
        return getId();
    }

    public void setCommonName(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Needs the remote stub, so the first call may block on the GET made through resolve() and
     * passes on anything that call throws.
     */
    public String getDescription() {
        return resolve().getDescription();
    }

    public void setDescription(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Also goes through resolve(), so once the stub is cached it returns the stub's attributes
     * without a new request.
     */
    public List<KeyValue> getExtendedAttributes() {
        return resolve().getExtendedAttributes();
    }

    public void setExtendedAttributes(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setExtendedAttributes(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * From here on members throw UnsupportedOperationException unless stated otherwise. That
     * covers geometry, aliases, attachments, digests, thumbnails, binding metadata and commit.
     */
    public Point getGlobalLower() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Point getGlobalUpper() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<ParameterSet> getNativeData() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setNativeData(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setNativeData(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<KeyValue> getAliases() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setAliases(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setAliases(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<DocumentReference> getAttachedDocuments() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<String> getContributors() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setContributors(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setContributors(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public byte[] getDigest() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDigest(byte[] bytes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InputStream getDigestAsStream() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDigestFromStream(InputStream in) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<InformationObject> getParents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParents(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParents(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getPathName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<EvaluationResult> getRelatedEvaluations() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<Instance> getTargets() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTargets(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTargets(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public byte[] getThumbnail() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setThumbnail(byte[] bytes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InputStream getThumbnailAsStream() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setThumbnailFromStream(InputStream in) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean compare(BoundObjectInstance boi) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public org.bradetia.jdict.Package getPackage() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getPackageName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public org.bradetia.jdict.Class getType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isLateBound() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object getLateBoundObj() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getObjId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public OID getOID(String string, String string1) throws BindingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setCreator(String string) throws BindingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getCreator() throws BindingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setVersion(String string) throws BindingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Read from the POID built in the constructor, so it reflects the timestamp the proxy was
     * created with and needs no fetch.
     */
    public String getVersion() throws BindingException {
        return getPOID().getVersion();
    }

    public boolean isExtended() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EarlyBoundObject getBaseObject() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ObjectSet getObjectSet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Always true, which lets callers tell this lazily loaded object apart from a fully fetched
     * stub.
     */
    public boolean isProxy() {
        return true;
    }

    public <T extends BoundObjectInstance> List<T> getReferencesFrom(Class<T> type, String fieldName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void commit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Always false, and commit() above throws, so no instance ever reports being committed.
     */
    @Override
    public boolean isCommitted() {
        return false;
    }

    public boolean isValid() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Taken from the POID made in the constructor rather than from the fetched stub, so it is
     * available before any request.
     */
    @Override
    public Class getAPIClass() {
        return getPOID().getType();
    }

    @Override
    public int compareTo(ObjectInstance t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
}
