/*
 * Stands in for a remote IDEF activity identified by link, source, id and timestamp, and forwards
 * reads to the IdefActivityClientImpl that resolve() obtains. Each delegating getter calls
 * resolve() again and returns the impl's answer unchanged, so the proxy holds no activity data
 * beyond what its ErmObjectStubProxy base keeps. Resolution goes through the inherited
 * resolve(String) with the "/processModels/" prefix. Callers can hold this proxy wherever an
 * IdefActivity is expected, and the real object is reached only through resolve().
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.FacilityRequirement;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ResourceRequirement;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.TransitionRestriction;
import org.bradetia.rest.model.meta.IdefActivity;

public class IdefActivityClientProxy extends ErmObjectStubProxy<IdefActivityClientImpl> implements IdefActivity {
    static private final Logger log = Logger.getLogger(IdefActivityClientProxy.class);

    /**
     * Passes IdefActivity.class as the interface type, together with the link, source, id and
     * timestamp, to ErmObjectStubProxy. This class declares no instance fields, so all identity
     * lives in the base.
     */
    public IdefActivityClientProxy(URI href, String source, String id, Instant timestamp) {
        super(IdefActivity.class, href, source, id, timestamp);
    }

    @Override
    protected IdefActivityClientImpl resolve() {
        return resolve("/processModels/");
    }

    @Override
    public List<IdefActivity> getIncomingActivities() {
        // The incoming neighbours come straight from the resolved impl. The list is returned
        // exactly as the impl gives it, with no copy or wrapping here, so whether it can be
        // changed depends on the impl.
        return resolve().getIncomingActivities();
    }

    @Override
    public List<IdefActivity> getOutgoingActivities() {
        // Works the same way as getIncomingActivities, for the activities this one leads to.
        return resolve().getOutgoingActivities();
    }

    @Override
    public List<Parameter> getInputFlows() {
        // Input flows, controls and output flows are three separate Parameter lists in the impl.
        // Each of these getters forwards to its matching impl accessor and returns that list
        // unchanged.
        return resolve().getInputFlows();
    }

    @Override
    public List<Parameter> getControls() {
        return resolve().getControls();
    }

    @Override
    public List<Parameter> getOutputFlows() {
        return resolve().getOutputFlows();
    }

    @Override
    public List<Participant> getMechanisms() {
        // Mechanisms are typed as Participant rather than Parameter and come from their own impl
        // accessor.
        return resolve().getMechanisms();
    }

    @Override
    public List<? extends ActivityTemplate> getActivities() {
        // The wildcard return type lets the impl hand back a list of any ActivityTemplate subtype
        // without conversion here.
        return resolve().getActivities();
    }

    public void setActivities(Collection activities) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setActivities(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ActivityTemplate getDefaultActiveState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultActiveState(POID<? extends ActivityTemplate> defaultActiveStatePOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultActiveState(ActivityTemplate defaultActiveState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultActiveState(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ActivityTemplate getDefaultInactiveState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultInactiveState(POID<? extends ActivityTemplate> defaultInactiveStatePOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultInactiveState(ActivityTemplate defaultInactiveState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultInactiveState(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<Transition> getTransitions() {
        // Transitions are read from the resolved impl like the other delegating getters. Each call
        // runs resolve() again, so reading several properties in a row goes through the base class
        // that many times.
        return resolve().getTransitions();
    }

    public void setTransitions(Collection transitions) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTransitions(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<ActivityDescription> getActivityDescriptions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<ActivityInstance> getActivityInstances() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Facility getFacility() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacility(POID<? extends Facility> facilityPOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacility(Facility facility) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacility(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ActivityTemplate getFacilityActivity() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityActivity(POID<? extends ActivityTemplate> facilityActivityPOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityActivity(ActivityTemplate facilityActivity) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityActivity(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<FacilityRequirement> getFacilityRequirements() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityRequirements(Collection facilityRequirements) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityRequirements(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ParameterSet getInputs() {
        // getInputs, getOutputs and getParameters each return a single ParameterSet from the impl
        // rather than a list, forwarded as is.
        return resolve().getInputs();
    }

    public void setInputs(POID<? extends ParameterSet> inputsPOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setInputs(ParameterSet inputs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setInputs(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ParameterSet getOutputs() {
        // The output set is forwarded from the impl in the same way as getInputs.
        return resolve().getOutputs();
    }

    public void setOutputs(POID<? extends ParameterSet> outputsPOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setOutputs(ParameterSet outputs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setOutputs(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ParameterSet getParameters() {
        // The parameter set is forwarded from the impl in the same way as getInputs.
        return resolve().getParameters();
    }

    public void setParameters(POID<? extends ParameterSet> parametersPOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParameters(ParameterSet parameters) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParameters(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<Participant> getParticipants() {
        // Participants are forwarded from the impl. getMechanisms, by contrast, reads a separate
        // impl accessor with the same element type.
        return resolve().getParticipants();
    }

    public void setParticipants(Collection participants) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParticipants(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ProcessTemplate getProcessTemplate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<ResourceRequirement> getResourceLimits() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setResourceLimits(Collection resourceLimits) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setResourceLimits(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<TransitionRestriction> getTransitionRestrictions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTransitionRestrictions(Collection transitionRestrictions) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTransitionRestrictions(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
