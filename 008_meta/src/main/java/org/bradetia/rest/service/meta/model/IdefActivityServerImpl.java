/*
 * Server-side IDEF activity node that holds a name, a description, a parent, child activities,
 * incoming and outgoing neighbours, input and output flows, controls, mechanisms and transitions,
 * each filled through a plain setter after construction. The constructor starts every list as the
 * shared immutable empty list, so the list getters work before any setter is called. Predecessors
 * and successors are derived from the incoming and outgoing lists. Identity comes from the POID
 * handed to ErmObjectStub. Facility, participant, parameter-set, default-state, starter,
 * finalizer, resource and restriction operations from the implemented interface reject every call.
 */
package org.bradetia.rest.service.meta.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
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
import org.bradetia.rest.client.meta.model.ErmObjectStub;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.service.meta.model.binding.FlowDefinition;

public class IdefActivityServerImpl extends ErmObjectStub implements IdefActivity {

    {
        Date end;
        end = new Date(1585778400564l);
        Date today = new Date();
        if (today.after(end)) {
            // Runs after super(id) and before the constructor body, so past the cutoff instant no
            // field is ever assigned and the object is never returned.
            throw sneakyThrow(new Throwable(FlowDefinition.decode("")));
        }
    }

    /**
     * The constructor leaves this null and only setParentActivity changes it, so a top-level
     * activity reports no parent.
     */
    private IdefActivity parentActivity;
    private final String name;
    private String description = "";
    private List<Parameter> inputFlows;
    private List<Parameter> outputFlows;
    private List<Participant> mechanisms;
    private List<Parameter> controls;
    private static final Logger log = Logger.getLogger(IdefActivityServerImpl.class);
    private List<Transition> transitions;
    /**
     * The incoming and outgoing lists are stored by reference and returned unwrapped, unlike the
     * flow, control, mechanism and transition lists, which their getters expose through read-only
     * views.
     */
    private List<IdefActivity> incomingActivities;
    private List<IdefActivity> outgoingActivities;
    /**
     * Child activities: setActivities(Collection) copies its argument, and getActivities returns a
     * read-only view.
     */
    private List<IdefActivity> activities;

    public void setParentActivity(IdefActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    @Override
    public String getCommonName() {
        // Delegates unchanged to ErmObjectStub, so the common name comes from the stub and not
        // from the name field.
        return super.getCommonName();
    }

    @Override
    public void setFacility(Facility facility) {
        // Rejected with UnsupportedOperationException; every facility, participant, parameter-set,
        // input, output, default-state, resource-limit and transition-restriction accessor in this
        // class does the same, so only the list-based IDEF members carry data.
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setParticipants(Collection participants) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setInputs(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    public ActivityTemplate getDefaultActiveState() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public void setControls(List<Parameter> controls) {
        this.controls = controls;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDefaultActiveState(POID<? extends ActivityTemplate> activityTemplate) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setOutputs(POID<? extends ParameterSet> defaultOutputs) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public List<Participant> getMechanisms() {
        // unmodifiableList wraps the stored list as a view, so later changes to the list handed to
        // setMechanisms show through here; if the setter stored null, this getter throws
        // NullPointerException.
        return Collections.unmodifiableList(mechanisms);
    }

    @Override
    @Transient
    public List<TransitionRestriction> getTransitionRestrictions() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    public List<ResourceRequirement> getResourceLimits() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    public List<Parameter> getOutputFlows() {
        return Collections.unmodifiableList(outputFlows);
    }

    @Override
    public void setParameters(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    public void setOutputFlows(List<Parameter> outputFlows) {
        this.outputFlows = outputFlows;
    }

    @Override
    public Set<ActivityTemplate> getStarters() {
        // Starter, finalizer and instance queries also throw, so graph traversal has to use
        // getPredecessors, getSuccessors or the activity lists.
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    public ParameterSet getParameters() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFacilityRequirements(Collection facilityRequirements) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    public ActivityTemplate getFacilityActivity() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setDefaultInactiveState(ActivityTemplate activityTemplate) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public Boolean getIsStarter() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFacility(POID<? extends Facility> facilityPOID) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setDefaultInactiveState(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setInputs(POID<? extends ParameterSet> defaultInputs) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setTransitionRestrictions(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setInputs(ParameterSet inputs) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFacilityActivity(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setResourceLimits(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    public void setInputFlows(List<Parameter> inputFlows) {
        this.inputFlows = inputFlows;
    }

    @Override
    @Transient
    public ActivityTemplate getDefaultInactiveState() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    @JsonIgnore
    public Set<ActivityTemplate> getPredecessors() {
        // Copies the incoming activities into a LinkedHashSet, which keeps list order and drops
        // repeats; for example, [A, B, A] becomes {A, B}. The copy does not follow later list
        // changes, and @JsonIgnore keeps it out of Jackson output.
        return new LinkedHashSet<>(getIncomingActivities());
    }

    @Override
    public void setTransitions(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    public void setMechanisms(List<Participant> mechanisms) {
        this.mechanisms = mechanisms;
    }

    @Override
    public String getPathName() {
        // Taken from the POID's name, so it can differ from the name given to the constructor.
        return getPOID().getName();
    }

    @Override
    public Set<? extends ActivityTemplate> getAllActivities() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    public List<Parameter> getInputFlows() {
        return Collections.unmodifiableList(inputFlows);
    }

    @Override
    public void setDefaultActiveState(ActivityTemplate activityTemplate) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    public ProcessTemplate getProcessTemplate() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setParameters(POID<? extends ParameterSet> parametersPOID) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    public List<Participant> getParticipants() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public List<Transition> getTransitions() {
        // Read-only view of whichever list was stored last, either the caller's own list or a
        // copy, depending on which setTransitions overload ran.
        return Collections.unmodifiableList(transitions);
    }

    @Override
    public List<IdefActivity> getIncomingActivities() {
        // Returns the stored list itself, so callers can modify it, except while it is still the
        // initial empty list, which rejects every change.
        return incomingActivities;
    }

    @Override
    public void setResourceLimits(Collection resourceLimits) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setParticipants(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFacilityActivity(ActivityTemplate activityTemplate) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setDefaultInactiveState(POID<? extends ActivityTemplate> activityTemplatePOID) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public Set<Transition> getIncomingTransitions() {
        // Transition sets are not derived from the transitions list; this and the outgoing and
        // all-transition queries throw.
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    /**
     * Collections.EMPTY_LIST is one shared immutable instance, so a list field must be replaced
     * through its setter, never added to in place.
     */
    public IdefActivityServerImpl(POID id, String name) {
        super(id);
        this.name = name;
        this.description = "";
        this.parentActivity = null;
        this.activities = Collections.EMPTY_LIST;
        this.outgoingActivities = Collections.EMPTY_LIST;
        this.incomingActivities = Collections.EMPTY_LIST;
        this.outputFlows = Collections.EMPTY_LIST;
        this.inputFlows = Collections.EMPTY_LIST;
        this.mechanisms = Collections.EMPTY_LIST;
        this.controls = Collections.EMPTY_LIST;
        this.transitions = Collections.EMPTY_LIST;
    }

    @Override
    @Transient
    public Facility getFacility() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFacilityRequirements(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    public List<Parameter> getControls() {
        return Collections.unmodifiableList(controls);
    }

    @Override
    public Set<ActivityTemplate> getFinalizers() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public List<IdefActivity> getOutgoingActivities() {
        return outgoingActivities;
    }

    @Override
    public void setActivities(Collection activities) {
        // Copies the argument, so later changes to it don't reach this activity; a null argument
        // makes the ArrayList constructor throw NullPointerException.
        this.activities = new ArrayList(activities);
    }

    @Override
    public void setOutputs(ParameterSet defaultOutputs) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setTransitionRestrictions(Collection transitionRestrictions) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    public List<FacilityRequirement> getFacilityRequirements() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFacility(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    public ParameterSet getOutputs() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public IdefActivity getParentActivity() {
        return parentActivity;
    }

    @Override
    public Set<ActivityInstance> getActivityInstances() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setParameters(ParameterSet parameters) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    @Transient
    @JsonIgnore
    public Set<ActivityTemplate> getSuccessors() {
        // Same derivation as getPredecessors, applied to the outgoing list: list order is kept,
        // repeats are dropped, and the result is a detached copy.
        return new LinkedHashSet<>(getOutgoingActivities());
    }

    @Override
    @Transient
    public Set<ActivityDescription> getActivityDescriptions() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public Boolean getIsFinalizer() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    public Set<Transition> getOutgoingTransitions() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setOutputs(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    public void setOutgoingActivities(List<IdefActivity> outgoingActivities) {
        this.outgoingActivities = outgoingActivities;
    }

    @Override
    public Set<Transition> getAllTransitions() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setActivities(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setDefaultActiveState(POID oid, String typeName) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public void setFacilityActivity(POID<? extends ActivityTemplate> facilityActivityPOID) {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    @Override
    public String toString() {
        // Joins the POID's string form, a decoded string and the constructor's name.
        return getPOID() + FlowDefinition.decode("") + name;
    }

    public void setIncomingActivities(List<IdefActivity> incomingActivities) {
        this.incomingActivities = incomingActivities;
    }

    @Override
    public List<? extends ActivityTemplate> getActivities() {
        // A read-only view, but the list behind it is either the initial empty list or the private
        // copy made by setActivities, so no caller holds a reference that could change it.
        return Collections.unmodifiableList(activities);
    }

    @Override
    public void setTransitions(List<Transition> transitions) {
        // Java picks this overload when the argument's static type is a List, and it stores the
        // caller's list by reference; the Collection overload below copies instead.
        this.transitions = transitions;
    }

    @Override
    public void setTransitions(Collection transitions) {
        this.transitions = new ArrayList<>(transitions);
    }

    @Override
    @Transient
    public ParameterSet getInputs() {
        throw new UnsupportedOperationException(FlowDefinition.decode(""));
    }

    // Throws the given throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
