package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bradetia.binding.POID;

/** Template of an activity: inputs, outputs, parameters, participants, facility and limits. */
public interface ActivityTemplate extends InformationObject
{
    /** The process template this activity is part of, or null. */
    ProcessTemplate getProcessTemplate();

    Set<ActivityDescription> getActivityDescriptions();

    Set<ActivityInstance> getActivityInstances();

    ParameterSet getInputs();

    void setInputs( ParameterSet inputs );

    void setInputs( POID<? extends ParameterSet> inputsPOID );

    void setInputs( POID viaPOID, String refPath );

    ParameterSet getOutputs();

    void setOutputs( ParameterSet outputs );

    void setOutputs( POID<? extends ParameterSet> outputsPOID );

    void setOutputs( POID viaPOID, String refPath );

    ParameterSet getParameters();

    void setParameters( ParameterSet parameters );

    void setParameters( POID<? extends ParameterSet> parametersPOID );

    void setParameters( POID viaPOID, String refPath );

    List<Participant> getParticipants();

    void setParticipants( Collection participants );

    void setParticipants( POID viaPOID, String refPath );

    Facility getFacility();

    void setFacility( Facility facility );

    void setFacility( POID<? extends Facility> facilityPOID );

    void setFacility( POID viaPOID, String refPath );

    ActivityTemplate getFacilityActivity();

    void setFacilityActivity( ActivityTemplate facilityActivity );

    void setFacilityActivity( POID<? extends ActivityTemplate> facilityActivityPOID );

    void setFacilityActivity( POID viaPOID, String refPath );

    List<FacilityRequirement> getFacilityRequirements();

    void setFacilityRequirements( Collection facilityRequirements );

    void setFacilityRequirements( POID viaPOID, String refPath );

    List<ResourceRequirement> getResourceLimits();

    void setResourceLimits( Collection resourceLimits );

    void setResourceLimits( POID viaPOID, String refPath );

    List<TransitionRestriction> getTransitionRestrictions();

    void setTransitionRestrictions( Collection transitionRestrictions );

    void setTransitionRestrictions( POID viaPOID, String refPath );

    /** The process template this activity is part of. */
    default ProcessTemplate getParentActivity()
    {
        return getProcessTemplate();
    }

    /** Transitions of the parent process that lead to this activity. */
    default Set<Transition> getIncomingTransitions()
    {
        // A LinkedHashSet keeps the order of the parent's transitions and drops duplicates.
        final Set<Transition> incoming = new LinkedHashSet<>();
        final ProcessTemplate parent = getProcessTemplate();
        // Without a parent process there are no transitions, so the activity is both a starter and
        // a finalizer.
        if ( parent != null )
        {
            for ( Transition t : parent.getTransitions() )
            {
                // The transition must hold this very object; an equal copy is not counted.
                if ( t.getTo() == this )
                    incoming.add( t );
            }
        }
        return incoming;
    }

    /** Activities of the parent process with a transition to this activity. */
    default Set<ActivityTemplate> getPredecessors()
    {
        final Set<ActivityTemplate> predecessors = new LinkedHashSet<>();
        for ( Transition t : getIncomingTransitions() )
            predecessors.add( t.getFrom() );
        return predecessors;
    }

    /** Activities of the parent process reached by a transition from this activity. */
    default Set<ActivityTemplate> getSuccessors()
    {
        final Set<ActivityTemplate> successors = new LinkedHashSet<>();
        final ProcessTemplate parent = getProcessTemplate();
        if ( parent != null )
        {
            for ( Transition t : parent.getTransitions() )
            {
                if ( t.getFrom() == this )
                    successors.add( t.getTo() );
            }
        }
        return successors;
    }

    /** True if no transition leads to this activity. */
    default Boolean getIsStarter()
    {
        // As a default method this is computed on every call, even on map-backed objects, never
        // read from an attribute.
        return getIncomingTransitions().isEmpty();
    }

    /** True if no transition leaves this activity. */
    default Boolean getIsFinalizer()
    {
        return getSuccessors().isEmpty();
    }
}
