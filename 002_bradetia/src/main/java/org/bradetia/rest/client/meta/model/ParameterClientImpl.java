/*
 * Describes a process model parameter on the client through its flags, default value, type and
 * unit. Instances come from of, which reuses a parameter registered in the ProcessModelClientImpl
 * under a matching common name and otherwise constructs one. The constructor registers each new
 * parameter with the model so later lookups see it. A fresh parameter is neither required nor
 * assignable and has no default value, type or unit.
 */
package org.bradetia.rest.client.meta.model;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterCharacteristic;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.ValueType;

public class ParameterClientImpl extends ErmObjectStub implements Parameter {

    static private final Logger log = Logger.getLogger(ParameterClientImpl.class);
    private String defaultValue = null;
    private boolean required;
    private ValueType typeX = null;
    private String unit = null;
    private boolean assignable;
    private final ProcessModelClientImpl processModel;

    private ParameterClientImpl(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        super(new POID<Parameter>(rcid, Parameter.class, name, vts));
        // The primitive flags start false, so getRequired and getAssignable, which box them, never
        // return null.
        this.required = false;
        this.assignable = false;
        this.processModel = processModel;
        // Registering in the constructor makes each new instance visible to lookup as soon as of
        // returns.
        this.processModel.addParameter(this);
    }

    public Boolean getAssignable() {
        return assignable;
    }

    public void setAssignable(Boolean assignable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ParameterCharacteristic getCharacteristic() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setCharacteristic(ParameterCharacteristic characteristic) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Rule getScope() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setScope(POID<? extends Rule> scopePOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setScope(Rule scope) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setScope(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ValueType getTypeX() {
        return typeX;
    }

    public void setTypeX(ValueType type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getUnit() {
        return unit;
    }

    static public ParameterClientImpl lookup(ProcessModelClientImpl processModel, String id) {
        // Linear scan over the model's parameters; the first element whose getCommonName equals id
        // is cast to this class, otherwise null is returned.
        return (ParameterClientImpl) processModel.getParameters().stream().filter(e -> e.getCommonName().equals(id)).findFirst().orElse(null);
    }

    // Returns the instance already registered under this name, or creates and registers a new one.
    static public ParameterClientImpl of(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        // Example: two calls of(m, r, "p", v) in a row yield the same object when the first one's
        // common name is "p", so only one parameter is registered.
        ParameterClientImpl cachedP = lookup(processModel, name);
        if (cachedP == null) {
            cachedP = new ParameterClientImpl(processModel, rcid, name, vts);
        }
        return cachedP;
    }
}
