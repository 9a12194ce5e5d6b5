/*
 * Stores a process template's attributes in private fields, one per attribute. The field names
 * match the strings passed to setReference and resolve, and the names setAttributeValue looks up.
 * A single-valued attribute can be set as an object, as a POID, or as a POID with a reference
 * path; the last two only record a pending reference. Every getter returns resolve(name, field)
 * and writes the result back, so a pending reference is resolved on first read and then cached in
 * the field. The default ProcessTemplate methods build on getActivities and getTransitions.
 */
package org.bradetia.binding.erm.tgeb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.FacilityRequirement;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ResourceRequirement;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.TransitionRestriction;
import org.bradetia.jeb.ObjectSet;

/** Early-bound implementation of {@link ProcessTemplate}. */
public class ProcessTemplateTGEBImpl extends ErmObjectTGEBImpl implements ProcessTemplate
{
    /**
     * Has no setter here; like activityDescriptions and activityInstances it is filled by
     * setAttributeValue through its field name, so renaming a field breaks that lookup.
     */
    private ProcessTemplate processTemplate;
    private Set<ActivityDescription> activityDescriptions = new HashSet<>();
    private Set<ActivityInstance> activityInstances = new HashSet<>();
    private ParameterSet inputs;
    private ParameterSet outputs;
    private ParameterSet parameters;
    private List<Participant> participants = new ArrayList<>();
    private Facility facility;
    private ActivityTemplate facilityActivity;
    private List<FacilityRequirement> facilityRequirements = new ArrayList<>();
    private List<ResourceRequirement> resourceLimits = new ArrayList<>();
    private List<TransitionRestriction> transitionRestrictions = new ArrayList<>();
    /**
     * Collection fields start empty rather than null, so getters on a fresh object return an empty
     * list.
     */
    private List<ActivityTemplate> activities = new ArrayList<>();
    private List<Transition> transitions = new ArrayList<>();
    private ActivityTemplate defaultActiveState;
    private ActivityTemplate defaultInactiveState;

    public ProcessTemplateTGEBImpl( POID poid, ObjectSet objectSet )
    {
        super( poid, objectSet );
    }

    @Override
    public ProcessTemplate getProcessTemplate()
    {
        // With no pending reference the field comes back unchanged; otherwise the resolved object
        // replaces it for all later calls.
        return processTemplate = resolve( "processTemplate", processTemplate );
    }

    @Override
    public Set<ActivityDescription> getActivityDescriptions()
    {
        return activityDescriptions = resolve( "activityDescriptions", activityDescriptions );
    }

    @Override
    public Set<ActivityInstance> getActivityInstances()
    {
        return activityInstances = resolve( "activityInstances", activityInstances );
    }

    @Override
    public ParameterSet getInputs()
    {
        return inputs = resolve( "inputs", inputs );
    }

    @Override
    public void setInputs( ParameterSet inputs )
    {
        // A direct set leaves any pending reference in place, so the next getInputs still returns
        // the referenced object instead of this value.
        this.inputs = inputs;
    }

    @Override
    public void setInputs( POID<? extends ParameterSet> inputsPOID )
    {
        // Only records the POID; nothing is looked up until getInputs runs, and a second call
        // before that replaces the first POID.
        setReference( "inputs", inputsPOID );
    }

    @Override
    public void setInputs( POID viaPOID, String refPath )
    {
        // refPath is not used: viaPOID itself is recorded, so getInputs resolves the object with
        // that POID.
        setReference( "inputs", viaPOID );
    }

    @Override
    public ParameterSet getOutputs()
    {
        // Outputs follow the same object, POID and via-POID pattern as inputs.
        return outputs = resolve( "outputs", outputs );
    }

    @Override
    public void setOutputs( ParameterSet outputs )
    {
        this.outputs = outputs;
    }

    @Override
    public void setOutputs( POID<? extends ParameterSet> outputsPOID )
    {
        setReference( "outputs", outputsPOID );
    }

    @Override
    public void setOutputs( POID viaPOID, String refPath )
    {
        setReference( "outputs", viaPOID );
    }

    @Override
    public ParameterSet getParameters()
    {
        return parameters = resolve( "parameters", parameters );
    }

    @Override
    public void setParameters( ParameterSet parameters )
    {
        this.parameters = parameters;
    }

    @Override
    public void setParameters( POID<? extends ParameterSet> parametersPOID )
    {
        setReference( "parameters", parametersPOID );
    }

    @Override
    public void setParameters( POID viaPOID, String refPath )
    {
        setReference( "parameters", viaPOID );
    }

    @Override
    public List<Participant> getParticipants()
    {
        // Returns the internal list itself, so a caller's changes alter this template's
        // participants.
        return participants = resolve( "participants", participants );
    }

    @Override
    public void setParticipants( Collection participants )
    {
        // Copies into a new ArrayList; a null collection throws NullPointerException.
        this.participants = new ArrayList<>( participants );
    }

    @Override
    public void setParticipants( POID viaPOID, String refPath )
    {
        // Collection attributes have no POID-only setter; the via form records viaPOID under the
        // attribute's key.
        setReference( "participants", viaPOID );
    }

    @Override
    public Facility getFacility()
    {
        // Facility, facilityActivity and the default states resolve and cache like inputs.
        return facility = resolve( "facility", facility );
    }

    @Override
    public void setFacility( Facility facility )
    {
        this.facility = facility;
    }

    @Override
    public void setFacility( POID<? extends Facility> facilityPOID )
    {
        setReference( "facility", facilityPOID );
    }

    @Override
    public void setFacility( POID viaPOID, String refPath )
    {
        setReference( "facility", viaPOID );
    }

    @Override
    public ActivityTemplate getFacilityActivity()
    {
        return facilityActivity = resolve( "facilityActivity", facilityActivity );
    }

    @Override
    public void setFacilityActivity( ActivityTemplate facilityActivity )
    {
        this.facilityActivity = facilityActivity;
    }

    @Override
    public void setFacilityActivity( POID<? extends ActivityTemplate> facilityActivityPOID )
    {
        setReference( "facilityActivity", facilityActivityPOID );
    }

    @Override
    public void setFacilityActivity( POID viaPOID, String refPath )
    {
        setReference( "facilityActivity", viaPOID );
    }

    @Override
    public List<FacilityRequirement> getFacilityRequirements()
    {
        // Requirement and restriction lists follow the participants pattern: the live list is
        // returned, and a copy is taken on set.
        return facilityRequirements = resolve( "facilityRequirements", facilityRequirements );
    }

    @Override
    public void setFacilityRequirements( Collection facilityRequirements )
    {
        this.facilityRequirements = new ArrayList<>( facilityRequirements );
    }

    @Override
    public void setFacilityRequirements( POID viaPOID, String refPath )
    {
        setReference( "facilityRequirements", viaPOID );
    }

    @Override
    public List<ResourceRequirement> getResourceLimits()
    {
        return resourceLimits = resolve( "resourceLimits", resourceLimits );
    }

    @Override
    public void setResourceLimits( Collection resourceLimits )
    {
        this.resourceLimits = new ArrayList<>( resourceLimits );
    }

    @Override
    public void setResourceLimits( POID viaPOID, String refPath )
    {
        setReference( "resourceLimits", viaPOID );
    }

    @Override
    public List<TransitionRestriction> getTransitionRestrictions()
    {
        return transitionRestrictions = resolve( "transitionRestrictions", transitionRestrictions );
    }

    @Override
    public void setTransitionRestrictions( Collection transitionRestrictions )
    {
        this.transitionRestrictions = new ArrayList<>( transitionRestrictions );
    }

    @Override
    public void setTransitionRestrictions( POID viaPOID, String refPath )
    {
        setReference( "transitionRestrictions", viaPOID );
    }

    @Override
    public List<? extends ActivityTemplate> getActivities()
    {
        // getStarters, getFinalizers and getAllActivities read the list through this getter, so a
        // pending activities reference is resolved before they iterate.
        return activities = resolve( "activities", activities );
    }

    @Override
    public void setActivities( Collection activities )
    {
        // The copy keeps the argument's order, which becomes the order of getStarters and
        // getAllActivities.
        this.activities = new ArrayList<>( activities );
    }

    @Override
    public void setActivities( POID viaPOID, String refPath )
    {
        setReference( "activities", viaPOID );
    }

    @Override
    public List<Transition> getTransitions()
    {
        // getAllTransitions seeds its set from this list, resolving a pending transitions
        // reference first.
        return transitions = resolve( "transitions", transitions );
    }

    @Override
    public void setTransitions( Collection transitions )
    {
        this.transitions = new ArrayList<>( transitions );
    }

    @Override
    public void setTransitions( POID viaPOID, String refPath )
    {
        setReference( "transitions", viaPOID );
    }

    @Override
    public ActivityTemplate getDefaultActiveState()
    {
        // A single reference; nothing here checks that it is one of getActivities.
        return defaultActiveState = resolve( "defaultActiveState", defaultActiveState );
    }

    @Override
    public void setDefaultActiveState( ActivityTemplate defaultActiveState )
    {
        this.defaultActiveState = defaultActiveState;
    }

    @Override
    public void setDefaultActiveState( POID<? extends ActivityTemplate> defaultActiveStatePOID )
    {
        // The key string must stay equal to the one used in getDefaultActiveState, or the
        // reference is never consumed.
        setReference( "defaultActiveState", defaultActiveStatePOID );
    }

    @Override
    public void setDefaultActiveState( POID viaPOID, String refPath )
    {
        setReference( "defaultActiveState", viaPOID );
    }

    @Override
    public ActivityTemplate getDefaultInactiveState()
    {
        // The inactive state mirrors the active one under its own key, so the two references never
        // interfere.
        return defaultInactiveState = resolve( "defaultInactiveState", defaultInactiveState );
    }

    @Override
    public void setDefaultInactiveState( ActivityTemplate defaultInactiveState )
    {
        this.defaultInactiveState = defaultInactiveState;
    }

    @Override
    public void setDefaultInactiveState( POID<? extends ActivityTemplate> defaultInactiveStatePOID )
    {
        setReference( "defaultInactiveState", defaultInactiveStatePOID );
    }

    @Override
    public void setDefaultInactiveState( POID viaPOID, String refPath )
    {
        // As with the other via setters, only viaPOID is kept and refPath is dropped.
        setReference( "defaultInactiveState", viaPOID );
    }
}
