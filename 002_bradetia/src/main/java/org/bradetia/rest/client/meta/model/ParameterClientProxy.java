/*
 * Stands in for a Parameter held by a process model and forwards reads to the ParameterClientImpl
 * that resolve() returns. Each reading accessor calls resolve() on every use and passes the impl's
 * answer back unchanged. Values such as required and assignable therefore reflect the impl's state
 * at the moment of the call.
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterCharacteristic;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.rest.model.meta.IdefActivity;

public class ParameterClientProxy extends ErmObjectStubProxy<ParameterClientImpl> implements Parameter {
    static private final Logger log = Logger.getLogger(ParameterClientProxy.class);

    /**
     * Hands the link, source, id and timestamp to ErmObjectStubProxy; this class declares no
     * instance fields of its own.
     */
    public ParameterClientProxy(URI href, String source, String id, Instant timestamp) {
        super(IdefActivity.class, href, source, id, timestamp);
    }

    @Override
    protected ParameterClientImpl resolve() {
        // Uses the same "/processModels/" prefix as the activity proxy when calling the base
        // class's resolve(String).
        return resolve("/processModels/");
    }

    public Boolean getAssignable() {
        // Returns the impl's boxed flag, which is false for an impl just built by its factory.
        return resolve().getAssignable();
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
        // Default value, type and unit are forwarded exactly as the impl holds them, so any of
        // them may be null.
        return resolve().getDefaultValue();
    }

    public void setDefaultValue(String defaultValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Boolean getRequired() {
        return resolve().getRequired();
    }

    public void setRequired(Boolean required) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Rule getScope() {
        return resolve().getScope();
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
        return resolve().getTypeX();
    }

    public void setTypeX(ValueType type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getUnit() {
        return resolve().getUnit();
    }
}
