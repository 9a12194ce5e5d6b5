/*
 * Represents one activity of a process model on the client side, identified by a POID built from
 * an rcid, a path name, a vts and the IdefActivity type. Callers get instances through of. It asks
 * the owning process model, via lookup, for an activity under the given name and constructs a new
 * one only when that yields null. The private constructor then passes the new object to the
 * model's addActivity. List getters return read-only views, and toString summarises every field
 * through null-tolerant Optional chains.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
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
import org.bradetia.rest.model.meta.ProcessModel;

/**
 * Compiling getActivities against a List<IdefActivity> field requires IdefActivity to be a subtype
 * of ActivityTemplate, so each activity held here is itself usable as an ActivityTemplate.
 */
public class IdefActivityClientImpl extends ErmObjectStub implements IdefActivity {

    private final static Logger log = Logger.getLogger(IdefActivityClientImpl.class);   

    /**
     * Holds the pathName argument exactly as passed to the constructor; getName returns this
     * value, while getPathName reads its name from the POID instead.
     */
    private final String name;
    private final String description = null;

    /**
     * These three relationship lists, like the flow, control, mechanism and transition lists
     * below, are final and set once to the shared immutable empty list, so their getters return
     * empty views for every instance.
     */
    private final List<IdefActivity> activities;
    private final List<IdefActivity> incomingActivities;
    private final List<IdefActivity> outgoingActivities;

    /**
     * Final and null, so getInputs, getOutputs and getParameters return null; toString turns a
     * null set into a count of 0 rather than dereferencing it.
     */
    private final ParameterSet inputs = null;
    private final ParameterSet outputs = null;
    private final ParameterSet parameters = null;
    private final List<Parameter> inputFlows;
    private final List<Parameter> outputFlows;
    private final List<Parameter> controls;
    private final List<Participant> mechanisms;

    private final List<Transition> transitions;

    /**
     * Owning model; it receives this object in the constructor and answers lookup, and toString
     * reports its name or "<not set>" when the reference is null.
     */
    private final ProcessModelClientImpl processModel;

    /**
     * Private, so of is the only way to create an instance; a null processModel fails with a
     * NullPointerException at the addActivity call.
     */
    private IdefActivityClientImpl(ProcessModelClientImpl processModel, String rcid, String pathName, String vts) {
        // The POID carries IdefActivity.class as its type tag, so the identifier names the
        // interface rather than this implementation class.
        super(new POID(rcid, IdefActivity.class, pathName, vts));
        this.name = pathName;
        this.activities = Collections.EMPTY_LIST;
        this.incomingActivities = Collections.EMPTY_LIST;
        this.outgoingActivities = Collections.EMPTY_LIST;
        this.inputFlows = Collections.EMPTY_LIST;
        this.outputFlows = Collections.EMPTY_LIST;
        this.controls = Collections.EMPTY_LIST;
        this.mechanisms = Collections.EMPTY_LIST;
        this.transitions = Collections.EMPTY_LIST;
        this.processModel = processModel;
        // Registration comes last so that every final field is assigned before this reference
        // reaches the model; moving it earlier would expose an object whose lists are still null.
        processModel.addActivity(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPathName() {
        // Reads the name held by the POID rather than the name field, so any change to how the
        // POID is built in the constructor shows up here.
        return getPOID().getName();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<IdefActivity> getIncomingActivities() {
        // The unmodifiable wrapper keeps callers from mutating the stored list through the
        // returned view, whatever list the field holds.
        return Collections.unmodifiableList(incomingActivities);
    }

    @Override
    public List<IdefActivity> getOutgoingActivities() {
        return Collections.unmodifiableList(outgoingActivities);
    }

    @Override
    public List<Parameter> getInputFlows() {
        return Collections.unmodifiableList(inputFlows);
    }

    @Override
    public List<Parameter> getControls() {
        return Collections.unmodifiableList(controls);
    }

    @Override
    public List<Parameter> getOutputFlows() {
        return Collections.unmodifiableList(outputFlows);
    }

    @Override
    public List<Participant> getMechanisms() {
        return Collections.unmodifiableList(mechanisms);
    }

    /**
     * The wildcard return type lets the stored IdefActivity list be returned as ActivityTemplate
     * elements without copying.
     */
    @Override
    public List<? extends ActivityTemplate> getActivities() {
        return Collections.unmodifiableList(activities);
    }

    public void setActivities(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setActivities(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ActivityTemplate getDefaultActiveState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultActiveState(POID<? extends ActivityTemplate> pOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultActiveState(ActivityTemplate at) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultActiveState(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ActivityTemplate getDefaultInactiveState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultInactiveState(POID<? extends ActivityTemplate> pOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultInactiveState(ActivityTemplate at) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDefaultInactiveState(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Read-only view of the fixed transition list, wrapped the same way as the other list getters.
     */
    public List<Transition> getTransitions() {
        return Collections.unmodifiableList(transitions);
    }

    public void setTransitions(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTransitions(POID poid, String string) {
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

    public void setFacility(POID<? extends Facility> pOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacility(Facility f) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacility(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ActivityTemplate getFacilityActivity() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityActivity(POID<? extends ActivityTemplate> pOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityActivity(ActivityTemplate at) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityActivity(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<FacilityRequirement> getFacilityRequirements() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityRequirements(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFacilityRequirements(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ParameterSet getInputs() {
        return inputs;
    }

    public void setInputs(POID<? extends ParameterSet> pOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setInputs(ParameterSet ps) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setInputs(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ParameterSet getOutputs() {
        return outputs;
    }

    public void setOutputs(POID<? extends ParameterSet> pOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setOutputs(ParameterSet ps) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setOutputs(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ParameterSet getParameters() {
        return parameters;
    }

    public void setParameters(POID<? extends ParameterSet> pOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParameters(ParameterSet ps) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParameters(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the same list that getMechanisms wraps, without a read-only wrapper, so both getters
     * expose the same participants.
     */
    public List<Participant> getParticipants() {
        return mechanisms;
    }

    public void setParticipants(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParticipants(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ProcessTemplate getProcessTemplate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<ResourceRequirement> getResourceLimits() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setResourceLimits(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setResourceLimits(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<TransitionRestriction> getTransitionRestrictions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTransitionRestrictions(Collection clctn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTransitionRestrictions(POID poid, String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String toString() {
        // Every collection or set is measured through Optional, so a null field prints as 0
        // instead of throwing; for example, a fresh instance named "A" reports "0 activities" and
        // "0 inputs". An inputs set holding three parameters would print "3 inputs", because
        // ParameterSet::getParameters yields a List whose size is taken.
        return "IdefActivity name=" + getName()
                + ", pathname=" + getPathName()
                + ", description=" + description
                + ", processModel=" + Optional.ofNullable(processModel).map(ProcessModel::getName).orElse("<not set>")
                + ", " + Optional.ofNullable(activities).map(List::size).orElse(0) + " activities"
                + ", " + Optional.ofNullable(incomingActivities).map(List::size).orElse(0) + " incomingActivities"
                + ", " + Optional.ofNullable(outgoingActivities).map(List::size).orElse(0) + " outgoingActivities"
                + ", " + Optional.ofNullable(inputs).map(ParameterSet::getParameters).map(List::size).orElse(0) + " inputs"
                + ", " + Optional.ofNullable(outputs).map(ParameterSet::getParameters).map(List::size).orElse(0) + " outputs"
                + ", " + Optional.ofNullable(parameters).map(ParameterSet::getParameters).map(List::size).orElse(0) + " parameters"
                + ", " + Optional.ofNullable(inputFlows).map(List::size).orElse(0) + " inputFlows"
                + ", " + Optional.ofNullable(outputFlows).map(List::size).orElse(0) + " outputFlows"
                + ", " + Optional.ofNullable(controls).map(List::size).orElse(0) + " controls"
                + ", " + Optional.ofNullable(mechanisms).map(List::size).orElse(0) + " mechanisms"
                + ", " + Optional.ofNullable(transitions).map(List::size).orElse(0) + " transitions";
    }

    /**
     * The cast assumes the model stores this implementation; a null result passes through the cast
     * unchanged, while any other IdefActivity implementation would raise a ClassCastException.
     */
    public static IdefActivityClientImpl lookup(ProcessModelClientImpl processModel, String id) {
        return (IdefActivityClientImpl) processModel.getActivity(id);
    }

    /**
     * The name is both the lookup key and the path name of a new POID. When lookup returns an
     * existing object for that name, it is returned and rcid and vts are ignored: of(pm, "r2",
     * "A", "v2") yields the earlier activity "A" even if it was built with other values.
     */
    public static IdefActivityClientImpl of(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        IdefActivityClientImpl cachedAct = lookup(processModel, name);
        if (cachedAct == null) {
            // Constructing here also registers the new activity with processModel through the
            // constructor, so of needs no separate add step.
            cachedAct = new IdefActivityClientImpl(processModel, rcid, name, vts);
        }
        return cachedAct;
    }

}
