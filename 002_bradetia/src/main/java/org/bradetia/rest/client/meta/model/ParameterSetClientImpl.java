/*
 * Groups key-value entries for a process model under a name space and a type name, with at most
 * one instance per matching name in a ProcessModelClientImpl. of consults lookup over the model's
 * registered parameter sets and constructs a new set only when nothing matches. Construction
 * registers the new set with the model, which is how lookup can find it later.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;

public class ParameterSetClientImpl extends ErmObjectStub implements ParameterSet {

    static private final Logger log = Logger.getLogger(ParameterSetClientImpl.class);
    private final ProcessModelClientImpl processModel;
    private String nameSpace;
    private List<KeyValue> parameters;
    private String typeNameX;

    private ParameterSetClientImpl(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        super(new POID<ParameterSet>(rcid, ParameterSet.class, name, vts));
        this.processModel = processModel;
        // Adding the set here makes it reachable through getParameterSets and so through lookup.
        this.processModel.addParameterSet(this);
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    @Override
    public List<KeyValue> getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(Collection parameters) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParameters(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getTypeNameX() {
        return typeNameX;
    }

    public void setTypeNameX(String typeName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    static public ParameterSetClientImpl lookup(ProcessModelClientImpl processModel, String id) {
        // Scans getParameterSets for the first entry whose getCommonName equals id and casts it to
        // this class; null when absent.
        return (ParameterSetClientImpl) processModel.getParameterSets().stream().filter(e -> e.getCommonName().equals(id)).findFirst().orElse(null);
    }

    // Returns the instance already registered under this name, or creates and registers a new one.
    static public ParameterSetClientImpl of(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        // An existing set is returned unchanged, and the rcid and vts passed in are ignored.
        ParameterSetClientImpl cachedPS = lookup(processModel, name);
        if (cachedPS == null) {
            cachedPS = new ParameterSetClientImpl(processModel, rcid, name, vts);
        }
        return cachedPS;
    }
}
