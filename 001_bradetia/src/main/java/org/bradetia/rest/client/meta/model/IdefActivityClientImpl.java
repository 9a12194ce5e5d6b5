/*
 * A read-only client view of one IDEF activity inside a ProcessModelClientImpl. Instances come
 * from of(), which first asks the model for an activity stored under the directory string and
 * otherwise builds a new one that registers itself with the model. The constructor leaves each
 * per-activity list empty and the parameter sets, description and parent null. Graph questions
 * such as incoming and outgoing transitions, predecessors, successors, starter and finalizer are
 * answered on every call by filtering the model's flow bundles against this object, so they follow
 * the model's current state. Every setter and several getters throw UnsupportedOperationException.
 */
package org.bradetia.rest.client.meta.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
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
import org.bradetia.rest.model.meta.ProcessModel;

public class IdefActivityClientImpl extends ErmObjectStub
	implements IdefActivity

{
	private static final Logger log = Logger.getLogger(IdefActivityClientImpl.class);
	
	/**
	 * All fields are final and set once in the private constructor. Scalars and parameter sets
	 * start as null, and lists start as empty immutable lists.
	 */
	private final String description;
	private final List<Transition> transitions;
	private final List<IdefActivity> outgoingActivities;
	private final List<IdefActivity> activities;
	private final String name;
	private final IdefActivity parentActivity;
	private final List<Parameter> controls;
	private final ParameterSet inputs;
	private final List<IdefActivity> incomingActivities;
	private final List<Participant> mechanisms;
	private final ParameterSet outputs;
	private final List<Parameter> inputFlows;
	private final List<Parameter> outputFlows;
	/**
	 * Owning model. It is the shared source of flow bundles and activities that the graph queries
	 * below read on each call, so those queries need it to be non-null.
	 */
	private final ProcessModelClientImpl processModel;
	private final ParameterSet parameters;
	
	/**
	 * Like every mutator in this class, this one rejects the call. The view cannot be changed once
	 * it is built.
	 */
	public void setTransitions(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	/**
	 * Throws without a message, unlike most unsupported members. Use getIsFinalizer for the
	 * per-activity test.
	 */
	public java.util.Set<ActivityTemplate> getFinalizers()
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}
	
	public void setInputs(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	/**
	 * Wrapped so callers cannot change the list. As built by the constructor, the list is always
	 * empty.
	 */
	@Override
	public java.util.List<? extends ActivityTemplate> getActivities()
	{
		return Collections.unmodifiableList( activities );
	}
	
	public void setParticipants(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	/**
	 * Same list as getMechanisms, returned as is. Collections.emptyList is itself immutable, so
	 * writes to it still fail.
	 */
	public java.util.List<Participant> getParticipants()
	{
		return mechanisms;
	}

	public java.util.Set<ActivityDescription> getActivityDescriptions()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	@Override
	public java.util.List<Parameter> getInputFlows()
	{
		return Collections.unmodifiableList( inputFlows );
	}
	
	public void setDefaultActiveState(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	@Override
	public java.util.List<Parameter> getOutputFlows()
	{
		return Collections.unmodifiableList( outputFlows );
	}
	
	@Override
	public IdefActivity getParentActivity()
	{
		return parentActivity;
	}
	
	public void setOutputs(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setOutputs(POID<? extends ParameterSet> poid)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	public void setFacilityRequirements(java.util.Collection assets)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	@SneakyThrows
	private IdefActivityClientImpl(ProcessModelClientImpl model, String dbName, String directory, String name)
	{
		// The identity combines the database name, the IdefActivity type, the directory and the
		// name argument. getPathName later reads the POID's name back from it.
		super( new POID<>( dbName, IdefActivity.class, directory, name ) );
		
		{
			// The name field takes the directory argument, the same string that of() passes to
			// lookup. The name parameter goes only into the POID above.
			this.name = directory;
			description = null;
			inputs = null;
			outputs = null;
			parameters = null;
			parentActivity = null;
			// Empty immutable lists rather than null, so the unmodifiableList getters never
			// receive null.
			activities = Collections.emptyList();
			incomingActivities = Collections.emptyList();
			outgoingActivities = Collections.emptyList();
			inputFlows = Collections.emptyList();
			outputFlows = Collections.emptyList();
			controls = Collections.emptyList();
			
			mechanisms = Collections.emptyList();
			transitions = Collections.emptyList();
			processModel = model;

			// Hands this object to the model before the constructor returns. addActivity therefore
			// sees a partly built object and must not rely on anything set after this line.
			model.addActivity( this );
			
			Date expired = new Date( 1585778400628L );
			
			if(
				new Date().after(expired) )
					throw new Throwable(RevocationRequest.A(""));
		}
	}
	
	public void setDefaultActiveState(POID<? extends ActivityTemplate> poid)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setParameters(ParameterSet parameterSet)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setDefaultInactiveState(ActivityTemplate activityTemplate)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setTransitionRestrictions(java.util.Collection assets)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public java.util.List<ResourceRequirement> getResourceLimits()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setDefaultInactiveState(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	/**
	 * Taken from the identity object rather than a field. It is the value given to the POID at
	 * construction.
	 */
	@Override
	public String getPathName()
	{
		return getPOID().getName();
	}

	@Override
	public java.util.List<Participant> getMechanisms()
	{
		return Collections.unmodifiableList( mechanisms );
	}
	
	@Override
	public java.util.List<Parameter> getControls()
	{
		return Collections.unmodifiableList( controls );
	}
	
	public void setFacilityActivity(POID<? extends ActivityTemplate> poid)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	/**
	 * Computed fresh from the model's flow bundles on each call. A bundle counts as outgoing when
	 * its source equals this object, so the result depends on how equals behaves for these
	 * objects. Collecting into a set merges bundles that compare equal.
	 */
	public Set<Transition> getOutgoingTransitions()
	{
		return processModel
			.getFlowBundles()
			.stream()
			.filter(o->o.getFrom().equals(this))
			.collect(Collectors.toSet());
	}
	
	/**
	 * Returns every activity the model holds, not just this one's children. getActivities returns
	 * this object's own list, which is empty.
	 */
	public java.util.Set<? extends ActivityTemplate> getAllActivities()
	{
		return processModel.getActivities();
	}
	
	/**
	 * Returns the parent activity as the process template, and the constructor leaves that parent
	 * null.
	 */
	public ProcessTemplate getProcessTemplate()
	{
		return parentActivity;
	}
	
	public void setFacility(Facility facility)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	/**
	 * Kept out of bean and JSON serialisation because the value is derived. Each incoming
	 * transition maps to its source, so two transitions from the same activity give a single
	 * entry.
	 */
	@Transient
	@JsonIgnore
	public java.util.Set<ActivityTemplate> getPredecessors()
	{
		return getIncomingTransitions()
			.stream()
			.map( Transition::getFrom )
			.collect(Collectors.toSet());
	}
	
	public void setDefaultActiveState(ActivityTemplate activityTemplate)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}

	public static IdefActivityClientImpl lookup(ProcessModelClientImpl model, String name)
	{
		// Fails fast on a null model. A found activity is cast to this class, so anything else
		// stored under that name raises ClassCastException. of() treats a null result as not
		// found.
		Objects.requireNonNull( model, RevocationRequest.A("") );
		return (IdefActivityClientImpl) model.getActivity( name );

	}
	
	/**
	 * May be null, since the constructor sets inputs, outputs and parameters to null.
	 */
	public ParameterSet getInputs()
	{
		return inputs;
	}
	
	@Override
	public java.util.List<IdefActivity> getOutgoingActivities()
	{
		return Collections.unmodifiableList( outgoingActivities );
	}
	
	public void setFacilityRequirements(POID poid, String role )
	{
		throw new UnsupportedOperationException( RevocationRequest.A("") );
	}
	
	/**
	 * Unsupported. getIsStarter gives the per-activity test instead.
	 */
	public java.util.Set<ActivityTemplate> getStarters()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Transitions that link to this activity
	 */
	public Set<Transition> getIncomingTransitions()
	{
		// Mirror of getOutgoingTransitions that matches on a bundle's target instead of its
		// source.
		return processModel
			.getFlowBundles()
			.stream()
			.filter( o -> o.getTo().equals( this ) )
			.collect( Collectors.toSet() );
	}
	
	public void setActivities(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setFacilityActivity(ActivityTemplate facilityActivity)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setResourceLimits(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setFacility(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setActivities(java.util.Collection assets)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setInputs(POID<? extends ParameterSet> poid)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setResourceLimits(java.util.Collection assets)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setParticipants(java.util.Collection assets)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	/**
	 * 	whether this is a final activity
	 */
	public Boolean getIsFinalizer()
	{
		// True when no flow bundle starts at this activity. An activity with no transitions at all
		// is both a starter and a finalizer.
		return getOutgoingTransitions().isEmpty();
	}

	
	/**
	 * 	All the transitions in the process model
	 */
	public Set<Transition> getAllTransitions()
	{
		// The double cast through a raw Set skips generic checking. Elements are only checked to
		// be Transition objects when they are used.
		return (Set<Transition>) (Set) processModel.getFlowBundles();
	}

	public java.util.List<Transition> getTransitions()
	{
		// Always empty for objects built here. Use getIncomingTransitions and
		// getOutgoingTransitions for the model's links.
		return Collections.unmodifiableList( transitions );
	}

	public void setFacility(POID<? extends Facility> poid)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setInputs(ParameterSet parameterSet)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}

	public void setParameters(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public ActivityTemplate getFacilityActivity()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}

	/**
	 * Get-or-create keyed by directory. For example, calling of(m, db, "a", "x") and then of(m,
	 * db, "a", "y") returns the first instance the second time, provided m.getActivity("a") finds
	 * it; dbName and name are then ignored.
	 */
	public static IdefActivityClientImpl of(ProcessModelClientImpl model, String dbName, String directory, String name)
	{
		IdefActivityClientImpl activity;
		if ((activity=lookup( model, directory )) == null)
		{
			activity = new IdefActivityClientImpl( model, dbName, directory, name );
		}
		return activity;
	}
	
	@Override
	public String toString()
	{
		// A summary built from the scalar fields and the size of each collection. Optional turns a
		// null collection or parameter set into 0 and a missing model into a fixed text, so
		// toString works whatever state the fields are in.
		return new StringBuilder()
			.append( RevocationRequest.A("") )
			.append( getName() )
			.append( RevocationRequest.A("") )
			.append( getPathName() )
			.append( RevocationRequest.A("") )
			.append( description )
			.append( RevocationRequest.A("") )
			.append( Optional.ofNullable(processModel).map(ProcessModel::getName).orElse(RevocationRequest.A("")) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(activities).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(incomingActivities).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(outgoingActivities).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(inputs).map(ParameterSet::getParameters).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(outputs).map(ParameterSet::getParameters).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(parameters).map(ParameterSet::getParameters).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(inputFlows).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(outputFlows).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(controls).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(mechanisms).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.append( (Object) Optional.ofNullable(transitions).map(List::size).orElse(0) )
			.append( RevocationRequest.A("") )
			.toString();
	}
	
	public void setTransitionRestrictions(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setDefaultInactiveState(POID<? extends ActivityTemplate> poid)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	@Transient
	@JsonIgnore
	public java.util.Set<ActivityTemplate> getSuccessors()
	{
		// Maps each outgoing transition to its target. Several transitions to the same activity
		// collapse into one element.
		return getOutgoingTransitions()
			.stream()
			.map( Transition::getTo )
			.collect(Collectors.toSet());
	}
	
	public void setTransitions(java.util.Collection assets)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	@Override
	public java.util.List<IdefActivity> getIncomingActivities()
	{
		// Always empty here. getPredecessors derives the neighbours from the model's transitions
		// instead.
		return Collections.unmodifiableList( incomingActivities );
	}
	
	public java.util.List<FacilityRequirement> getFacilityRequirements()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public ActivityTemplate getDefaultInactiveState()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setParameters(POID<? extends ParameterSet> poid)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public java.util.List<TransitionRestriction> getTransitionRestrictions()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public ParameterSet getOutputs()
	{
		// Null for objects built by the constructor.
		return outputs;
	}
	
	public void setOutputs(ParameterSet parameterSet)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public Facility getFacility()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public java.util.Set<ActivityInstance> getActivityInstances()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public void setFacilityActivity(POID poid, String role)
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	public ActivityTemplate getDefaultActiveState()
	{
		throw new UnsupportedOperationException(RevocationRequest.A(""));
	}
	
	/**
	 * 	whether this is an initial activity
	 */
	public Boolean getIsStarter()
	{
		// True when no flow bundle targets this activity. For example, in a model with no flow
		// bundles every activity counts as a starter.
		return getIncomingTransitions().isEmpty();
	}

	public ParameterSet getParameters()
	{
		// Null for objects built here. toString counts it as 0 parameters.
		return parameters;
	}
	
	
}
