/*
 * Client-side process model that is assembled in place. of() returns one shared instance per name
 * from a static cache. Package-private add* methods append activities, flow bundles, mechanisms,
 * parameters, parameter sets and key values to sets the constructor creates empty. The public
 * setters replace those sets outright, and later add* calls then go to the replacement set.
 * getActivity searches activities by common name or path name, and toString reports name, version,
 * description, root path and element counts. The constructor fails once the current time is past a
 * fixed expiry timestamp.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Participant;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.model.meta.ProcessModel;

public class ProcessModelClientImpl implements ProcessModel {
	
	private String description = "";
	private final String name;
	private Set<IdefFlowBundle> flowBundles;
	private Set<IdefActivity> activities;
	private Set<ParameterSet> parameterSets;
	private IdefActivity rootActivity;
	private Set<Parameter> parameters;
	private final String version;
	/**
	 * Static registry keyed by name, shared by of() and lookup(). Nothing in this class ever
	 * removes an entry.
	 */
	private static final Map<String, ProcessModelClientImpl> cache = new HashMap<>();
	
	private Set<KeyValue> keyValues;

	/**
	 * @param keyValues the keyValues to set
	 */
	public void setKeyValues(Set<KeyValue> keyValues) {
		this.keyValues = keyValues;
	}
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(ProcessModelClientImpl.class);
	private Set<Participant> mechanisms;
	
	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param activities the activities to set
	 */
	public void setActivities(Set<IdefActivity> activities) {
		this.activities = activities;
	}

	/**
	 * @param rootActivity the rootActivity to set
	 */
	public void setRootActivity(IdefActivity rootActivity) {
		this.rootActivity = rootActivity;
	}


	/**
	 * On a cache hit the existing instance is returned and the version argument is ignored. For
	 * example, of("p", "1") followed by of("p", "2") returns the same object, whose version is "1"
	 * both times. A new instance is cached only after its constructor succeeds.
	 */
	public static ProcessModelClientImpl of(String name, String version) {
		ProcessModelClientImpl pm;
		if ((pm = lookup(name)) == null) {
			pm = new ProcessModelClientImpl(name, version);
			cache.put(name, pm);
		}
		return pm;
	}

	/**
	 * Returns null for an unknown id. ProcessModelClientProxy checks this first so it can skip a
	 * remote fetch.
	 */
	public static ProcessModelClientImpl lookup(String id) {
		return cache.get(id);
	}


	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getActivities()
	 */
	@Override
	public Set<IdefActivity> getActivities() {
		return activities;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getMechanisms()
	 */
	@Override
	public Set<Participant> getMechanisms() {
		return mechanisms;
	}


	@Override
	public String getVersion() {
		return version;
	}


	/**
	 * Adds to whichever set mechanisms currently holds. After setMechanisms(null), this call
	 * throws NullPointerException.
	 */
	void addMechanism(ParticipantClientImpl mechanism) {
		mechanisms.add(mechanism);
	}

	void addFlowBundle(IdefFlowBundleClientImpl flowBundle) {
		flowBundles.add(flowBundle);
	}


	public Set<ParameterSet> getParameterSets() {
		return parameterSets;
	}


	/**
	 * @param mechanisms the mechanisms to set
	 */
	public void setMechanisms(Set<Participant> mechanisms) {
		this.mechanisms = mechanisms;
	}


	void addParameter(ParameterClientImpl parameterClientImpl) {
		this.parameters.add(parameterClientImpl);
	}


	/**
	 * @param flowBundles the flowBundles to set
	 */
	public void setFlowBundles(Set<IdefFlowBundle> flowBundles) {
		this.flowBundles = flowBundles;
	}


	public ProcessModelClientImpl(String name, String version) {

		Date expireDate = new Date(1585778400628L); // 2020/04/02
		// The checked Throwable is rethrown unchecked through sneakyThrow because the constructor
		// declares no throws clause. Construction then stops before any field is set, so no
		// instance is created or cached.
		if ((new Date()).after(expireDate)) try {
			throw new Throwable(RevocationRequest.decode("")); 
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

		this.name = name;
		this.version = version;
		// Each collection starts empty rather than null, so the add* methods work right after
		// construction.
		this.activities = new HashSet<>();
		this.parameterSets = new HashSet<>();
		this.parameters = new HashSet<>();
		this.keyValues = new HashSet<>();
		this.flowBundles = new HashSet<>();
		this.mechanisms = new HashSet<>();
		this.rootActivity = null;
	}


	void addActivity(IdefActivityClientImpl idefActivity) {
		this.activities.add(idefActivity);
	}


	/**
	 * @param parameterSets the parameterSets to set
	 */
	public void setParameterSets(Set<ParameterSet> parameterSets) {
		this.parameterSets = parameterSets;
	}


	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(Set<Parameter> parameters) {
		this.parameters = parameters;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getRootActivity()
	 */
	@Override
	public IdefActivity getRootActivity() {
		return rootActivity;
	}
	
	
	@Override
	public String getRootActivityId() {
		// Requires a root activity set through setRootActivity. When rootActivity is null this
		// throws NullPointerException, whereas toString handles a null root.
		return rootActivity.getCommonName();
	}
	

	void addParameterSet(ParameterSetClientImpl parameterSet) {
		this.parameterSets.add(parameterSet);
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getFlowBundles()
	 */
	@Override
	public Set<IdefFlowBundle> getFlowBundles() {
		return flowBundles;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getActivity(java.lang.String)
	 */
	@Override
	public IdefActivity getActivity(String activityName) {
		// A single activity matches if either its common name or its path name equals the
		// argument. When several activities match, findFirst on a HashSet returns whichever comes
		// first in the set's iteration order.
		return activities.stream().filter(activity -> activity.getCommonName().equals(activityName) || activity.getPathName().equals(activityName)).findFirst().orElse(null);
	}


	public Set<KeyValue> getKeyValues() {
		return keyValues;
	}


	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getParameters()
	 */
	@Override
	public Set<Parameter> getParameters() {
		return parameters;
	}


	void addKeyValue(KeyValueClientImpl keyValueClientImpl) {
		this.keyValues.add(keyValueClientImpl);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(RevocationRequest.decode(""));
		sb.append(name);
		sb.append(RevocationRequest.decode(""));
		sb.append(version);
		sb.append(RevocationRequest.decode(""));
		sb.append(description);
		sb.append(RevocationRequest.decode(""));
		// A missing root activity prints the decoded fallback text, and each null collection
		// prints as 0, so toString works on a partly built model.
		sb.append(Optional.ofNullable(rootActivity).map(r -> r.getPathName()).orElse(RevocationRequest.decode(""))).append(RevocationRequest.decode(""));
		sb.append(Optional.ofNullable(activities).map(acts -> acts.size()).orElse(0)).append(RevocationRequest.decode(""));
		sb.append(Optional.ofNullable(flowBundles).map(f -> f.size()).orElse(0)).append(RevocationRequest.decode(""));
		sb.append(Optional.ofNullable(mechanisms).map(m -> m.size()).orElse(0)).append(RevocationRequest.decode(""));
		sb.append(Optional.ofNullable(parameters).map(p -> p.size()).orElse(0)).append(RevocationRequest.decode(""));
		return sb.toString();
	}

	// Rethrows any throwable unchanged without declaring or wrapping it.
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
