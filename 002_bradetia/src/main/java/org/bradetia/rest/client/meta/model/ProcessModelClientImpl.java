/*
 * Holds a process model on the client side: its name, version and description, sets of activities,
 * parameters, parameter sets, key values, flow bundles and mechanisms, and one root activity. The
 * package-private add methods fill the sets one element at a time, while the public setters
 * replace a whole set reference. A static map keyed by model name lets of() hand out one shared
 * instance per name, and lookup() reads the same map; ProcessModelClientProxy checks it before
 * fetching a model over REST. Getters return the stored sets themselves, so callers and the model
 * share one set.
 */
package org.bradetia.rest.client.meta.model;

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
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.model.meta.ProcessModel;

public class ProcessModelClientImpl implements ProcessModel {
    private static final Logger log = Logger.getLogger(ProcessModelClientImpl.class);
    
    private final String name;
    private final String version;
    /**
     * Starts as an empty string, so getDescription returns "" rather than null until
     * setDescription is called.
     */
    private String description = "";

    private Set<IdefActivity> activities;
    private Set<Parameter> parameters;
    private Set<ParameterSet> parameterSets;
    private Set<IdefFlowBundle> flowBundles;
    private Set<Participant> mechanisms;
    
    private IdefActivity rootActivity;
    private Set<KeyValue> keyValues;

    /**
     * Every set starts as an empty HashSet, so the add methods work at once; the root activity
     * stays null until setRootActivity is called.
     */
    public ProcessModelClientImpl(String name, String version) {
        this.name = name;
        this.version = version;
        activities = new HashSet<>();
        parameterSets = new HashSet<>();
        parameters = new HashSet<>();
        keyValues = new HashSet<>();
        flowBundles = new HashSet<>();
        mechanisms = new HashSet<>();

        rootActivity = null;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Set<Parameter> getParameters() {
        return parameters;
    }
    
    /**
     * Accepts only the client implementation type but stores it as a Parameter; the HashSet drops
     * an element its equals/hashCode treat as already present. The other add methods below follow
     * the same pattern.
     */
    void addParameter(ParameterClientImpl parameter) {
        parameters.add(parameter);
    }
    
    /**
     * Swaps the set reference, so later addParameter calls write into the caller's set; a null set
     * here makes the next addParameter throw NullPointerException.
     */
    public void setParameters(Set<Parameter> parameters) {
        this.parameters = parameters;
    }

    public Set<ParameterSet> getParameterSets() {
        return parameterSets;
    }
    
    void addParameterSet(ParameterSetClientImpl parameterSet) {
        parameterSets.add(parameterSet);
    }
    
    public void setParameterSets(Set<ParameterSet> parameterSets) {
        this.parameterSets = parameterSets;
    }

    public Set<KeyValue> getKeyValues() {
        return keyValues;
    }

    void addKeyValue(KeyValueClientImpl keyValue) {
        keyValues.add(keyValue);
    }

    public void setKeyValues(Set<KeyValue> keyValues) {
        this.keyValues = keyValues;
    }

    @Override
    public Set<IdefFlowBundle> getFlowBundles() {
        return flowBundles;
    }
    
    void addFlowBundle(IdefFlowBundleClientImpl flowBundle) {
        flowBundles.add(flowBundle);
    }
    
    public void setFlowBundles(Set<IdefFlowBundle> flowBundles) {
        this.flowBundles = flowBundles;
    }

    @Override
    public Set<Participant> getMechanisms() {
        return mechanisms;
    }

    void addMechanism(ParticipantClientImpl mechanism) {
        mechanisms.add(mechanism);
    }
    
    public void setMechanisms(Set<Participant> mechanisms) {
        this.mechanisms = mechanisms;
    }
    
    /**
     * Linear scan matching activityId against each activity's common name; with several matches
     * the first in HashSet iteration order wins, and with none the result is null.
     */
    @Override
    public IdefActivity getActivity(String activityId) {
        return activities.stream()
                .filter(a -> a.getCommonName().equals(activityId))
                .findFirst()
                .orElse(null);
    }

    @Override
    public Set<IdefActivity> getActivities() {
        return activities;
    }

    void addActivity(IdefActivityClientImpl activity) {
        activities.add(activity);
    }

    public void setActivities(Set<IdefActivity> activities) {
        this.activities = activities;
    }

    /**
     * Returns the root's common name, the same key getActivity matches on, so
     * getActivity(getRootActivityId()) finds the root once it is also in the activities set.
     */
    @Override
    public String getRootActivityId() {
        return rootActivity.getCommonName();
    }
    
    public IdefActivity getRootActivity() {
        return rootActivity;
    }
    
    public void setRootActivity(IdefActivity rootActivity) {
        this.rootActivity = rootActivity;
    }

    /**
     * The Optional wrappers let this run on a half-built model: an unset root prints "<not set>"
     * and a null set counts as 0. The root is shown by path name, not by common name.
     */
    @Override
    public String toString() {
        return "ProcessModel name=" + name + ", version=" + version + ", description=" + description
                + ", rootActivity="
                + Optional.ofNullable(rootActivity).map(IdefActivity::getPathName).orElse("<not set>")
                +  ", " + Optional.ofNullable(activities).map(Set::size).orElse(0) + " activities"
                + ", " + Optional.ofNullable(flowBundles).map(Set::size).orElse(0) + " flow bundles"
                + ", " + Optional.ofNullable(mechanisms).map(Set::size).orElse(0) + " mechanisms"
                + ", " + Optional.ofNullable(parameters).map(Set::size).orElse(0) + " parameters";
    }
    
    /**
     * Static, so shared by every instance and caller; this class only adds entries and never
     * removes them.
     */
    private static final Map<String, ProcessModelClientImpl> cache = new HashMap<>();
    
    /**
     * The key is the model name under which of() stored the instance; an unknown key gives null.
     */
    public static ProcessModelClientImpl lookup(String id) {
        return cache.get(id);
    }
    
    /**
     * Only the first call for a name creates and stores a model; later calls return that instance
     * and ignore their version. Example: of("A", "1") then of("A", "2") both return the model
     * whose version is "1".
     */
    public static ProcessModelClientImpl of(String name, String version) {
        ProcessModelClientImpl cachedPM = lookup(name);
        if (cachedPM == null) {
            cachedPM = new ProcessModelClientImpl(name, version);
            cache.put(name, cachedPM);
        }
        
        return cachedPM;
    }
}
