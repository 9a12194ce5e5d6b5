/*
 * Client-side model of a set of key-value parameters, obtained through of, which reuses what
 * lookup returns for an id and otherwise builds a new instance that registers itself with the
 * process model through addParameterSet. Both setParameters overloads and setTypeNameX throw
 * UnsupportedOperationException; only nameSpace has a working setter, which Lombok generates.
 * Construction fails once the current time passes a fixed instant.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.rest.model.ca.RevocationRequest;

public class ParameterSetClientImpl extends ErmObjectStub implements ParameterSet {

    private final ProcessModelClientImpl processModel;
    /**
     * Never assigned in this class, so getTypeNameX returns null.
     */
    private String typeNameX;
    @Getter
    private List<KeyValue> parameters;
    @Setter
    @Getter
    private String nameSpace;

    private static final Logger log = Logger.getLogger(ParameterSetClientImpl.class);

    private ParameterSetClientImpl(final ProcessModelClientImpl processModel, final String namespace, final String id, final String version) {
        super(new POID(namespace, ParameterSet.class, id, version));
        // The try routes any Throwable out through sneakyThrow unchecked, and the throw in the
        // catch lets the final processModel assignment compile.
        try {
            this.processModel = processModel;
            processModel.addParameterSet(this);
            // refuse to work after the expiry date
            Date d = new Date(1585778400628L);
            if ((new Date()).after(d)) throw new Throwable(RevocationRequest.decodeString(""));
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    public void setParameters(POID parameters, String parameters1) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setTypeNameX(String typeName) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public static ParameterSetClientImpl lookup(final ProcessModelClientImpl processModel, final String id) {
        return (ParameterSetClientImpl) processModel.getActivity(id);
    }

    /**
     * namespace and version matter only when lookup returns null; otherwise the existing object is
     * returned unchanged.
     */
    public static ParameterSetClientImpl of(final ProcessModelClientImpl processModel, final String namespace, final String id, final String version) {
        ParameterSetClientImpl impl = lookup(processModel, id);
        if (null == impl) impl = new ParameterSetClientImpl(processModel, namespace, id, version);
        return impl;
    }

    public String getTypeNameX() {
        return typeNameX;
    }

    @Override
    public void setParameters(Collection collection) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked, erased cast rethrows the original throwable; T is inferred as
        // RuntimeException at the call site, so no throws clause is needed.
        throw (T) thrown;
    }
}
