/*
 * Represents a read-only link between two IdefActivity endpoints, identified by the POID handed to
 * ErmObjectStub. Both endpoints are fixed at construction, and every endpoint or condition setter,
 * along with getProcess and getCondition, throws UnsupportedOperationException. Parameters start
 * as an empty set and can be swapped through setParameters, while getParameters returns a
 * read-only view of whatever set is current. getName joins the names of the two endpoints with
 * strings from FlowDefinition.decode, and construction fails once the clock passes a fixed
 * instant.
 */
package org.bradetia.rest.service.meta.model;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.rest.client.meta.model.ErmObjectStub;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.service.meta.model.binding.FlowDefinition;

public class IdefFlowBundleServerImpl extends ErmObjectStub implements IdefFlowBundle {
    private static final Logger LOG = Logger.getLogger(IdefFlowBundleServerImpl.class);

    /**
     * Holds the caller's set by reference, so later changes the caller makes to it show through
     * getParameters; passing null makes getParameters throw NullPointerException from
     * Collections.unmodifiableSet.
     */
    private Set<Parameter> parameters;

    @Override
    public void setTo(POID id, String name) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public IdefActivity getFrom() {
        return from;
    }

    public void setParameters(Set<Parameter> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void setFrom(ActivityTemplate template) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setTo(ActivityTemplate template) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public org.bradetia.binding.erm.Process getProcess() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFrom(POID poid, String s) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setCondition(String s) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    private final IdefActivity to;
    private final IdefActivity from;

    @Override
    public IdefActivity getTo() {
        return to;
    }




    @Override
    public Set<Parameter> getParameters() {
        // The view blocks writes by callers but still reflects any later change to the underlying
        // set.
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public String getName() {
        // Requires both endpoints to be non-null, since the constructor stores them without a
        // check.
        return FlowDefinition.decode("") + from.getName() + FlowDefinition.decode("") + to.getName();
    }



    public IdefFlowBundleServerImpl(POID id, IdefActivity from, IdefActivity to) {
        super(id);
        this.from = from;
        this.to = to;
        // The raw Collections.EMPTY_SET is immutable, so a flow built without setParameters
        // reports no parameters.
        parameters = Collections.EMPTY_SET;
        // Refuses to be created once the built-in expiry date has passed.
        Date expiry = new Date(1585778400564L);
        if (new Date().after(expiry)) {
            // sneakyThrow throws before it returns, and the leading throw only lets the compiler
            // treat this branch as ending the constructor.
            throw sneakyThrow(new Throwable(FlowDefinition.decode("")));
        }
    }

    @Override
    public void setTo(POID<? extends ActivityTemplate> poid) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFrom(POID<? extends ActivityTemplate> poid) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public String getCondition() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and so unchecked at runtime; T is inferred as an unchecked type
        // at each call, so no throws clause is needed.
        throw (T) thrown;
    }
}
