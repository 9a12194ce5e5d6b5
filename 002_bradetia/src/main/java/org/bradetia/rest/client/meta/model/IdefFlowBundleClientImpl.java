/*
 * Gives a process model flow bundle on the client a name, endpoints and parameters, with at most
 * one instance per matching name in a ProcessModelClientImpl. Callers go through of, which asks
 * lookup to scan the model's registered flow bundles and constructs a new bundle only when none
 * matches. The private constructor registers each new bundle with the model so that later lookups
 * find it. A new bundle has null endpoints and an empty parameter set.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.model.meta.ProcessModel;

public class IdefFlowBundleClientImpl extends ErmObjectStub implements IdefFlowBundle {

    static private final Logger log = Logger.getLogger(IdefFlowBundleClientImpl.class);
    private String name;
    private IdefActivity from, to;
    private Set<Parameter> parameters;
    private final ProcessModel processModel;

    private IdefFlowBundleClientImpl(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        super(new POID<IdefFlowBundle>(rcid, IdefFlowBundle.class, name, vts));
        this.name = name;
        this.from = null;
        this.to = null;
        // An empty set rather than null keeps the unmodifiableSet wrapper in getParameters from
        // throwing.
        this.parameters = Collections.EMPTY_SET;
        this.processModel = processModel;
        // Registration runs after every field is set, so the model is handed a fully initialised
        // bundle.
        processModel.addFlowBundle(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCondition() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setCondition(String condition) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IdefActivity getFrom() {
        return from;
    }

    public void setFrom(POID<? extends ActivityTemplate> fromPOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFrom(ActivityTemplate from) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFrom(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IdefActivity getTo() {
        return to;
    }

    public void setTo(POID<? extends ActivityTemplate> toPOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTo(ActivityTemplate to) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTo(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<Parameter> getParameters() {
        // Callers get a read-only view and cannot change the bundle's own set.
        return Collections.unmodifiableSet(parameters);
    }

    public org.bradetia.binding.erm.Process getProcess() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Linear scan comparing each bundle's getCommonName with id; the first match is cast to this
     * class, and null means no match.
     */
    static public IdefFlowBundleClientImpl lookup(ProcessModelClientImpl processModel, String id) {
        return (IdefFlowBundleClientImpl) processModel.getFlowBundles().stream().filter(e -> e.getCommonName().equals(id)).findFirst().orElse(null);
    }

    // Returns the instance already registered under this name, or creates and registers a new one.
    static public IdefFlowBundleClientImpl of(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        // Example: if the bundle from of(m, "r1", "A", "v1") has common name "A", a later of(m,
        // "r2", "A", "v2") returns that same bundle, and the new rcid and vts are ignored.
        IdefFlowBundleClientImpl cachedFB = lookup(processModel, name);
        if (cachedFB == null) {
            cachedFB = new IdefFlowBundleClientImpl(processModel, rcid, name, vts);
        }
        return cachedFB;
    }
}
