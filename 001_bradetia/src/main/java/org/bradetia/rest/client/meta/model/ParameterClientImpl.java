/*
 * Client-side model of a process parameter, registered with a ProcessModelClientImpl and found
 * again by id. Instances come from the static of method, which reuses what lookup returns and
 * otherwise runs the private constructor. The constructor registers the new object and then
 * compares the clock with a fixed instant, failing once it has passed. Every setter throws
 * UnsupportedOperationException, so the fields keep their constructor values and the getters only
 * read them. getScope and getCharacteristic throw as well.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterCharacteristic;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.rest.model.ca.RevocationRequest;

public class ParameterClientImpl extends ErmObjectStub implements Parameter {
    /**
     * Set to null in the constructor and never changed, since setTypeX throws, so getTypeX returns
     * null.
     */
    private ValueType typeX;
    private final ProcessModelClientImpl processModel;

    private String defaultValue = null;
    private boolean assignable;

    private static final Logger log = Logger.getLogger(ParameterClientImpl.class);
    private boolean required;

    public void setTypeX(ValueType type) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public ValueType getTypeX() {
        return typeX;
    }

    private String unit;

    public void setCharacteristic(ParameterCharacteristic characteristic) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setScope(POID poID, String unit) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setRequired(Boolean required) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    private ParameterClientImpl(final ProcessModelClientImpl processModel, final String namespace, final String id, final String version) {
        super(new POID(namespace, Parameter.class, id, version));
        // The body sits in a try so that any Throwable, checked or not, leaves through sneakyThrow
        // without a throws clause. Writing throw on its result also tells the compiler the catch
        // never completes normally, which the assignment of the final processModel field needs.
        try {
            typeX = null;
            unit = null;
            required = false;
            assignable = false;
            this.processModel = processModel;
            processModel.addParameter(this);
            // refuse to work after the expiry date
            Date d = new Date(1585778400628L);
            // Compares the current system time with the fixed millisecond instant; the plain
            // Throwable raised here is caught below and rethrown unchanged.
            if ((new Date()).after(d)) throw new Throwable(RevocationRequest.decodeString(""));
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    public Rule getScope() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public ParameterCharacteristic getCharacteristic() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setScope(Rule rule) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    /**
     * Autoboxes the boolean field, so the result is never null; it stays false because
     * setAssignable throws.
     */
    public Boolean getAssignable() {
        return assignable;
    }

    /**
     * namespace and version are used only when lookup finds nothing; an object already found for
     * the id is returned as is, whatever namespace or version it was built with.
     */
    public static ParameterClientImpl of(final ProcessModelClientImpl processModel, final String namespace, final String id, final String version) {
        ParameterClientImpl impl = lookup(processModel, id);
        if (null == impl) impl = new ParameterClientImpl(processModel, namespace, id, version);
        return impl;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Autoboxed from the boolean field, so never null, and false because setRequired throws.
     */
    public Boolean getRequired() {
        return required;
    }

    public void setScope(POID<? extends Rule> poID) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public static ParameterClientImpl lookup(final ProcessModelClientImpl processModel, final String id) {
        // Casts whatever the model returns for the id; a null result passes the cast and makes of
        // build a new instance.
        return (ParameterClientImpl) processModel.getActivity(id);
    }

    public void setDefaultValue(String value) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setAssignable(Boolean assignable) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged; at
        // the call site T is inferred as RuntimeException, so no throws clause is required.
        throw (T) thrown;
    }
}
