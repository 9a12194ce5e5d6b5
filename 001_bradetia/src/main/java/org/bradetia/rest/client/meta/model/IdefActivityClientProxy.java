/*
 * Client-side read proxy for an IDEF activity. A fixed group of read accessors forward to the
 * object returned by resolve(), which calls the inherited resolve(String). The remaining
 * accessors, and every setter, throw UnsupportedOperationException. getSuccessors and
 * getPredecessors build ordered sets from the outgoing and incoming activity lists, so they also
 * go through resolve(). Construction hands the interface type and identifying values to the
 * superclass, then fails with a Throwable once the current time is past a fixed instant. The class
 * keeps no state of its own besides its logger.
 */
package org.bradetia.rest.client.meta.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.Collection;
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
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.IdefActivity;

/**
 * The type argument IdefActivityClientImpl fixes the return type of resolve(), so each forwarding
 * getter calls the matching getter on that implementation class.
 */
public class IdefActivityClientProxy
        extends ErmObjectStubProxy<IdefActivityClientImpl> implements IdefActivity {

  private static final Logger log = Logger.getLogger(IdefActivityClientProxy.class);

  /**
   * The superclass constructor always runs first, so a proxy that fails the time check has still
   * finished its superclass setup before the Throwable escapes; callers must catch Throwable
   * because it is declared.
   */
  public IdefActivityClientProxy(URI uri, String requester_id, String uid, Instant stime)  throws Throwable {
    super(IdefActivity.class, uri, requester_id, uid, stime);
    // license expiry check
    Date expDate = new Date(1585778400628L);
    // Date(long) counts milliseconds since the epoch and after() is strict, so the constructor
    // throws only when the local clock is later than that instant, not when it is equal.
    if(new Date().after(expDate))
      throw new Throwable(RevocationRequest.decodeString(""));
  }



  /**
   * Setters come in three overloads per property: a POID, a POID with a String, and the model
   * object. Every one of them throws, so this proxy cannot be used to change an activity.
   */
  public void setActivities(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public ActivityTemplate getFacilityActivity() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setFacilityActivity(POID<? extends ActivityTemplate> poid) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setFacilityActivity(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setFacilityActivity(ActivityTemplate activityTemplate) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  @Transient
  @JsonIgnore
  public Set<ActivityTemplate> getSuccessors() {
    // Each call resolves the activity again and copies the outgoing list into a new LinkedHashSet.
    // This keeps the first-seen order and drops entries that are equal, so a list [A, B, A] gives
    // {A, B}. Changing the returned set does not touch the underlying list.
    return new LinkedHashSet<>(getOutgoingActivities());
  }

  public void setTransitionRestrictions(Collection collection) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setTransitionRestrictions(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setDefaultActiveState(ActivityTemplate activityTemplate) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public Facility getFacility() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  @Override
  public List<Parameter> getControls() {
    // Like the other forwarding getters, this one calls resolve() on every invocation and returns
    // whatever the implementation returns, without copying it.
    return resolve().getControls();
  }

  public ActivityTemplate getDefaultInactiveState() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setParameters(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setDefaultInactiveState(POID<? extends ActivityTemplate> poid) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setDefaultActiveState(POID<? extends ActivityTemplate> poid) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public List<Participant> getParticipants() {
    return resolve().getParticipants();
  }

  public void setDefaultInactiveState(ActivityTemplate activityTemplate) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public ActivityTemplate getDefaultActiveState() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setParameters(ParameterSet parameterSet) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setInputs(ParameterSet parameterSet) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setParameters(POID<? extends ParameterSet> poid) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  /**
   * Not every getter forwards. Reads such as this one, getFacility, getIsStarter and getStarters
   * throw instead, so callers must stick to the forwarding getters.
   */
  public Set<ActivityDescription> getActivityDescriptions() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  @Override
  public List<IdefActivity> getOutgoingActivities() {
    return resolve().getOutgoingActivities();
  }

  public void setFacility(Facility facility) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public Boolean getIsFinalizer() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public List<FacilityRequirement> getFacilityRequirements() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  @Override
  protected IdefActivityClientImpl resolve() {
    // This narrows the inherited resolve() to the typed implementation, so the getters can reach
    // activity-specific accessors without casting.
    return resolve(RevocationRequest.decodeString(""));
  }


  public void setActivities(Collection collection) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setFacilityRequirements(Collection collection) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  @Transient
  @JsonIgnore
  public Set<ActivityTemplate> getPredecessors() {
    // This mirrors getSuccessors but uses the incoming list. The result is a fresh ordered set
    // with duplicates collapsed, and it is rebuilt from resolve() on each call.
    return new LinkedHashSet<>(getIncomingActivities());
  }

  public List<TransitionRestriction> getTransitionRestrictions() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setOutputs(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setOutputs(POID<? extends ParameterSet> poid) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public Set<Transition> getIncomingTransitions() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setDefaultActiveState(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public Set<ActivityTemplate> getFinalizers() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }


  public Set<Transition> getOutgoingTransitions() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setResourceLimits(Collection collection) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  @Override
  public IdefActivity getParentActivity() {
    // The parent comes straight from the resolved implementation, so it may be null or another
    // proxy, depending on what that object holds.
    return resolve().getParentActivity();
  }

  public void setTransitions(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setOutputs(ParameterSet parameterSet) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public Set<ActivityInstance> getActivityInstances() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setFacility(POID<? extends Facility> poid) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public List<Transition> getTransitions() {
    return resolve().getTransitions();
  }

  public ParameterSet getOutputs() {
    return resolve().getOutputs();
  }

  public void setInputs(POID<? extends ParameterSet> poid) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setParticipants(Collection collection) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public Boolean getIsStarter() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setDefaultInactiveState(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setFacility(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public Set<ActivityTemplate> getStarters() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public ProcessTemplate getProcessTemplate() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }



  public void setResourceLimits(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public void setTransitions(Collection collection) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public List<ResourceRequirement> getResourceLimits() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public ParameterSet getInputs() {
    return resolve().getInputs();
  }

  @Override
  public List<Parameter> getInputFlows() {
    return resolve().getInputFlows();
  }

  @Override
  public List<Parameter> getOutputFlows() {
    return resolve().getOutputFlows();
  }

  public Set<? extends ActivityTemplate> getAllActivities() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  @Override
  public List<IdefActivity> getIncomingActivities() {
    return resolve().getIncomingActivities();
  }

  @Override
  public List<? extends ActivityTemplate> getActivities() {
    // The list is returned with a wildcard element type, so callers can read ActivityTemplate
    // values but cannot add to it through this reference.
    return resolve().getActivities();
  }

  public void setParticipants(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  @Override
  public List<Participant> getMechanisms() {
    return resolve().getMechanisms();
  }

  public void setInputs(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public ParameterSet getParameters() {
    return resolve().getParameters();
  }

  public void setFacilityRequirements(POID result, String transform) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

  public Set<Transition> getAllTransitions() {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
  }

}
