package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterCharacteristic;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.IdefActivity;

public class ParameterClientProxy extends ErmObjectStubProxy<ParameterClientImpl> implements Parameter {
    private static final Logger log = Logger.getLogger(ParameterClientProxy.class);

    public void setScope(POID poID, String unit) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setAssignable(Boolean assignable) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    protected ParameterClientImpl resolve() {
        // Delegates to the base class's resolve overload, passing it a decoded string; all getters
        // below forward to the object this returns.
        return resolve(RevocationRequest.decodeString(""));
    }

    public void setDefaultValue(String value) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public String getUnit() {
        return resolve().getUnit();
    }

    public ParameterCharacteristic getCharacteristic() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public Boolean getRequired() {
        return resolve().getRequired();
    }

    public void setRequired(Boolean required) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public Boolean getAssignable() {
        return resolve().getAssignable();
    }

    public void setScope(POID<? extends Rule> poID) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public String getDefaultValue() {
        return resolve().getDefaultValue();
    }

    public Rule getScope() {
        // Forwards to ParameterClientImpl.getScope, which throws UnsupportedOperationException, so
        // this call fails after resolving.
        return resolve().getScope();
    }

    public void setTypeX(ValueType type) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setCharacteristic(ParameterCharacteristic characteristic) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public ValueType getTypeX() {
        return resolve().getTypeX();
    }

    public void setScope(Rule rule) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    /**
     * Declared to throw Throwable, so callers must catch or declare Throwable; the time check runs
     * only after the base constructor has completed.
     */
    public ParameterClientProxy(final URI uri, final String namespace, final String id, final Instant version) throws Throwable {
        super(IdefActivity.class, uri, namespace, id, version);
        // refuse to work after the expiry date
        Date d = new Date(1585778400628L);
        if ((new Date()).after(d)) throw new Throwable(RevocationRequest.decodeString(""));
    }
}
