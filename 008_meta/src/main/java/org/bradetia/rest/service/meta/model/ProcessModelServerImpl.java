/*
 * Builds an in-memory process model from a stored object-set file. A constructor opens the file
 * through this instance's ObjectSetRegistry and takes the root ProcessTemplate. loadFromFile
 * gathers the root's sub-templates, parameters, participants and transitions through
 * collectElements. mapProcessTemplatesToIdefActivities then turns each template into an
 * IdefActivityServerImpl, linked to its parent, children, neighbours, parameter lists and the flow
 * bundles built by createFlowBundles. The results are merged into the empty defaults set by the
 * constructor, and the getters expose them through ProcessModel; failures while loading leave
 * through sneakyThrow as unchecked throwables.
 */
package org.bradetia.rest.service.meta.model;

import java.beans.Transient;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.model.meta.ProcessModel;
import org.bradetia.rest.service.meta.MetaService;
import org.bradetia.rest.service.meta.model.binding.FlowDefinition;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.wrapper.erm.toolbox.ProcessTemplateToolBox;

public class ProcessModelServerImpl implements ProcessModel {
    /**
     * Common name of the root template, filled in by loadFromFile.
     */
    private String rootActivityId;
    private final String version;
    private String description;
    private Set<Participant> mechanisms;
    private Set<IdefActivityServerImpl> activities;
    private Set<Parameter> parameters;
    /**
     * Version timestamp taken from the root template's POID during loading.
     */
    private TimeStamp timeStamp;
    private Set<IdefFlowBundleServerImpl> flowBundles;
    private final MetaService metaService;
    /**
     * Created per instance in the main constructor from a key that includes the model name and the
     * current instant.
     */
    private final ObjectSetRegistry objectSetRegistry;
    private final String name;
    private static final Logger logger = Logger.getLogger(ProcessModelServerImpl.class);

    public void setRootActivityId(String rootActivityId) {
        this.rootActivityId = rootActivityId;
    }

    /**
     * Delegates with no MetaService, so the model comes only from the given file; the date check
     * runs after loading has finished.
     */
    public ProcessModelServerImpl(File file, String name, String version) throws IOException {
        this(null, file, name, version, FlowDefinition.decodeString("") + name);
        try {
            // Refuses to work after a fixed expiry date
            Date testDate = new Date(1585778400564L);
            if (new Date().after(testDate)) {
                throw new Throwable(FlowDefinition.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setParameters(Set<Parameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Fills the four caller-supplied sets in place, starting from the root and all of its
     * sub-activities. Every sub-activity is cast to ProcessTemplate, so any other ActivityTemplate
     * type throws ClassCastException. Parameter references are KeyValues whose typed value is a
     * POID, resolved in the root's registry. loadFromFile passes TreeSets ordered by name, so
     * entries with equal names are kept once.
     */
    private void collectElements(ProcessTemplate rootActivity, Set<ProcessTemplate> processTemplates, Set<Parameter> parameters, Set<Participant> mechanisms, Set<Transition> transitions) {
        ObjectSetRegistry registry = rootActivity.getObjectSet().getRegistry();
        processTemplates.add(rootActivity);
        if (rootActivity instanceof ProcessTemplate) {
            ProcessTemplate parentProcess = rootActivity;
            Set<ProcessTemplate> subTemplates = new HashSet<>();
            Iterator it = ProcessTemplateToolBox.getAllSubActivities(parentProcess).iterator();
            while (it.hasNext()) {
                ActivityTemplate activity = (ActivityTemplate) it.next();
                subTemplates.add((ProcessTemplate) activity);
            }
            processTemplates.addAll(subTemplates);
        }
        // Input parameters: templates without an input set, or sets without a parameter list,
        // contribute nothing.
        processTemplates.stream().map(template -> {
            return Optional.ofNullable(template.getInputs());
        }).filter(inputs -> {
            return inputs.isPresent();
        }).map(inputs -> {
            return inputs.get();
        }).flatMap(parameterSet -> {
            return ((List<KeyValue>) Optional.ofNullable(parameterSet.getParameters()).orElse(Collections.emptyList())).stream();
        }).map(keyValue -> {
            return KeyValueHelper.getTypedValue(keyValue);
        }).map(val -> {
            return (POID) val;
        }).map(registry::lookup).map(Parameter.class::cast).forEach(parameters::add);
        // The template's parameter set holds its control parameters, resolved the same way as
        // inputs.
        processTemplates.stream().map(template -> {
            return Optional.ofNullable(template.getParameters());
        }).filter(controls -> {
            return controls.isPresent();
        }).map(controls -> {
            return controls.get();
        }).flatMap(parameterSet2 -> {
            return ((List<KeyValue>) Optional.ofNullable(parameterSet2.getParameters()).orElse(Collections.emptyList())).stream();
        }).map(keyValue -> {
            return KeyValueHelper.getTypedValue(keyValue);
        }).map(val2 -> {
            return (POID) val2;
        }).map(registry::lookup).map(Parameter.class::cast).forEach(parameters::add);
        // Output parameters; unlike the two passes above, lookups that return null are dropped
        // here.
        processTemplates.stream().map(template -> {
            return Optional.ofNullable(template.getOutputs());
        }).filter(parameterSet3 -> {
            return parameterSet3.isPresent();
        }).map(outputs -> {
            return outputs.get();
        }).flatMap(parameterSet4 -> {
            return ((List<KeyValue>) Optional.ofNullable(parameterSet4.getParameters()).orElse(Collections.emptyList())).stream();
        }).map(keyValue -> {
            return KeyValueHelper.getTypedValue(keyValue);
        }).map(val3 -> {
            return (POID) val3;
        }).map(registry::lookup).map(Parameter.class::cast).filter(parameter -> {
            return parameter != null;
        }).forEach(parameters::add);
        // Each template's participants go into the mechanisms set.
        processTemplates.stream().map(template -> {
            return Optional.ofNullable(template.getParticipants());
        }).filter(participants -> {
            return participants.isPresent();
        }).map(participants -> {
            return participants.get();
        }).flatMap(participantList -> {
            return ((Collection<?>) participantList).stream();
        }).map(Participant.class::cast).forEach(mechanisms::add);
        // Gathers every template's transitions; a null transition list counts as empty.
        processTemplates.stream().filter(ProcessTemplate.class::isInstance).map(ProcessTemplate.class::cast).flatMap(processTemplate2 -> {
            return ((List<Transition>) Optional.ofNullable(processTemplate2.getTransitions()).orElseGet(Collections::emptyList)).stream();
        }).forEach(transitions::add);
    }

    /**
     * Raw cast exposes the stored set itself, not a copy, so callers share it with this model.
     */
    public Set<IdefActivity> getActivities() {
        return (Set) this.activities;
    }

    /**
     * java.beans.Transient marks the property so bean encoders such as XMLEncoder skip it.
     */
    @Transient
    public TimeStamp getTimeStamp() {
        return this.timeStamp;
    }

    /**
     * Steps run in order: parse the file and resolve the root, collect elements, set description,
     * root id and timestamp, then build activities and bundles. Each result set is copied from the
     * current field and extended, so existing contents are kept. The copies are needed because the
     * constructor's defaults are immutable empty sets.
     */
    private final void loadFromFile(File file) throws IOException {
        try {
            // Ordered by common name, so two participants with the same name count as one.
            TreeSet<Participant> participants = new TreeSet<>(Comparator.comparing(InformationObject::getCommonName));
            ProcessTemplate rootActivity;
            // The stream is closed once the object set has been read and the root resolved; later
            // steps work only on the loaded objects.
            try (InputStream fileStream = new FileInputStream(file)) {
                ObjectSet objectSet = this.objectSetRegistry.getInstance(FlowDefinition.decodeString(""), fileStream, ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
                // Any key of the key set is taken; an empty key set throws IllegalStateException
                // with the file appended to the message.
                ProcessTemplate keyTemplate = (ProcessTemplate) objectSet.getKeySet().stream().findAny().orElseThrow(() -> {
                    return new IllegalStateException(new StringBuilder().insert(0, FlowDefinition.decodeString("")).append(file).toString());
                });
                // Resolving the key template's own POID yields the root template used for the rest
                // of loading.
                rootActivity = (ProcessTemplate) ((EarlyBoundObject) keyTemplate).resolveObjRef(keyTemplate.getPOID());
            }
            // Templates are ordered and de-duplicated by path name.
            TreeSet<ProcessTemplate> collectedTemplates = new TreeSet<>(Comparator.comparing(InformationObject::getPathName));
            TreeSet<Parameter> collectedParameters = new TreeSet<>(Comparator.comparing(InformationObject::getCommonName));
            // Every Participant in the object set is added, including those no template
            // references.
            participants.addAll(rootActivity.getObjectSet().getExtent(Participant.class));
            // Transitions are ordered by source name, then target name, so two transitions between
            // the same pair of names collapse to one.
            TreeSet<Transition> collectedTransitions = new TreeSet<>(Comparator.comparing((Transition transition) -> {
                return transition.getFrom().getCommonName();
            }).thenComparing(transition2 -> {
                return transition2.getTo().getCommonName();
            }));
            collectElements(rootActivity, collectedTemplates, collectedParameters, participants, collectedTransitions);
            setDescription(FlowDefinition.decodeString(""));
            setRootActivityId(rootActivity.getCommonName());
            this.timeStamp = rootActivity.getPOID().getVTS();
            // Copies the current activities, initially the empty default, and adds the newly
            // mapped ones.
            Set<IdefActivity> allActivities = new HashSet<>(getActivities());
            allActivities.addAll(mapProcessTemplatesToIdefActivities(collectedTemplates, collectedParameters, collectedTransitions));
            setActivities((Set) allActivities);
            // Flow bundles are not collected separately; they are read back from each activity's
            // transition list.
            Set<IdefFlowBundleServerImpl> bundles = new HashSet<>();
            getActivities().forEach(a -> {
                bundles.addAll((Collection) a.getTransitions());
            });
            // Keyed by bundle name, so among bundles with equal names only one remains, and which
            // one depends on HashSet iteration order.
            Map<String, IdefFlowBundleServerImpl> bundleMap = new HashMap<>();
            bundles.forEach(bundle -> {
                bundleMap.put(bundle.getName(), bundle);
            });
            Set<IdefFlowBundleServerImpl> flowBundles = new HashSet(getFlowBundles());
            flowBundles.addAll(bundleMap.values());
            setTransitions(flowBundles);
            Set<Parameter> parameters = new HashSet<>(getParameters());
            parameters.addAll(collectedParameters);
            setParameters(parameters);
            Set<Participant> mechanisms = new HashSet<>(getMechanisms());
            mechanisms.addAll(participants);
            setMechanisms(mechanisms);
        } catch (Throwable thrown) {
            // Any failure, including IOException from reading the file, leaves unchanged and
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Linear search by the name of each activity's POID; returns null when none matches.
     */
    public IdefActivity getActivity(String poidWithVersionAsName) {
        return this.activities.stream().filter(a -> {
            return a.getPOID().getName().equals(poidWithVersionAsName);
        }).findAny().orElse(null);
    }

    public void setActivities(Set<IdefActivityServerImpl> activities) {
        this.activities = activities;
    }

    public Set<Participant> getMechanisms() {
        return this.mechanisms;
    }

    /**
     * Works in two passes. The first creates one activity per template and fills both lookup maps.
     * The second links activities, which needs every activity to exist first so that parent, child
     * and neighbour lookups can find them.
     */
    public static Set<IdefActivity> mapProcessTemplatesToIdefActivities(Set<ProcessTemplate> processTemplates, Set<Parameter> allParameters, Set<Transition> allTransitions) {
        Set<IdefActivity> activities = new HashSet<>();
        // Keyed by common name; a later parameter with the same name replaces an earlier one.
        Map parametersByName = new HashMap();
        Map<ActivityTemplate, IdefActivityServerImpl> activityByTemplate = new HashMap<>();
        Map<IdefActivityServerImpl, ProcessTemplate> templateByActivity = new HashMap<>();
        allParameters.forEach(p -> {
            parametersByName.put(p.getCommonName(), p);
        });
        processTemplates.forEach(processTemplate -> {
            List<KeyValue> aliases = processTemplate.getAliases();
            // The activity is named by the first alias value, so a template with no aliases throws
            // IndexOutOfBoundsException.
            IdefActivityServerImpl activity = new IdefActivityServerImpl(processTemplate.getPOID(), aliases.get(0).getValue());
            activities.add(activity);
            activityByTemplate.put(processTemplate, activity);
            templateByActivity.put(activity, processTemplate);
            activity.setDescription(processTemplate.getDescription());
        });
        for (ProcessTemplate template : processTemplates) {
            IdefActivityServerImpl activity = activityByTemplate.get(template);
            // A parent that is not among the given templates maps to null, which empties the
            // Optional, so no parent is set.
            Optional.ofNullable(template.getProcessTemplate()).map(activityByTemplate::get).ifPresent(parentActivity -> {
                activity.setParentActivity(parentActivity);
            });
            // Children missing from the map become null entries in the child list.
            activity.setActivities((List) ((List) Optional.ofNullable(template.getActivities()).orElse(Collections.emptyList())).stream().map(child -> {
                return activityByTemplate.get(child);
            }).collect(Collectors.toList()));
            Set<Transition> transitions = new HashSet<>();
            // Outgoing transitions whose target name contains this template's name, e.g. template
            // "A1" keeps a transition to "A1.2" but not one to "B3".
            transitions.addAll((Set) allTransitions.stream().filter(transition -> {
                return transition.getFrom().equals(template) && transition.getTo().getCommonName().contains(template.getCommonName());
            }).collect(Collectors.toSet()));
            // Incoming transitions whose source name contains this template's name.
            transitions.addAll((Set) allTransitions.stream().filter(transition -> {
                return transition.getTo().equals(template) && transition.getFrom().getCommonName().contains(template.getCommonName());
            }).collect(Collectors.toSet()));
            if (template.getActivities() != null) {
                // Transitions that both start and end at direct children of this template.
                transitions.addAll((Set) allTransitions.stream().filter(transition -> {
                    return template.getActivities().contains(transition.getFrom()) && template.getActivities().contains(transition.getTo());
                }).collect(Collectors.toSet()));
            }
            Set<IdefFlowBundleServerImpl> bundles = createFlowBundles(transitions, activityByTemplate, parametersByName);
            // Appends to any transitions the activity already holds instead of replacing them.
            List<IdefFlowBundle> copy = (List) Optional.ofNullable(activity.getTransitions()).map(ArrayList::new).orElse(new ArrayList());
            copy.addAll(bundles);
            activity.setTransitions(copy);
            // Inputs are matched by KeyValue key against parameter common names, unlike
            // collectElements, which resolves values as POIDs; a key with no match adds null.
            List<KeyValue> inputs = template.getInputs().getParameters();
            if (inputs != null) {
                List<Parameter> inputFlows = new ArrayList<>(activity.getInputFlows());
                inputs.stream().map(KeyValue::getKey).forEachOrdered(key -> {
                    inputFlows.add((Parameter) parametersByName.get(key));
                });
                activity.setInputFlows(inputFlows);
            }
            List<KeyValue> outputs = template.getOutputs().getParameters();
            if (outputs != null) {
                List<Parameter> outputFlows = new ArrayList<>(activity.getOutputFlows());
                outputs.stream().map(KeyValue::getKey).forEachOrdered(key2 -> {
                    outputFlows.add((Parameter) parametersByName.get(key2));
                });
                activity.setOutputFlows(outputFlows);
            }
            // Control parameters come from the template's parameter set and are matched by key in
            // the same way.
            List<KeyValue> controlParameters = template.getParameters().getParameters();
            if (controlParameters != null) {
                List<Parameter> controls = new ArrayList<>(activity.getControls());
                controlParameters.stream().map(KeyValue::getKey).forEachOrdered(key3 -> {
                    controls.add((Parameter) parametersByName.get(key3));
                });
                activity.setControls(controls);
            }
            // Starts from the activity's existing mechanisms and appends the template's
            // participants, if any.
            List<Participant> participants = new ArrayList<>(activity.getMechanisms());
            if (template.getParticipants() != null) {
                participants.addAll(template.getParticipants());
            }
            activity.setMechanisms(participants);
            // Every transition ending at this template adds its source activity, with no name
            // filter; sources outside the given templates add null.
            List<IdefActivity> incoming = new ArrayList<>(activity.getIncomingActivities());
            allTransitions.stream().filter(transition -> {
                return transition.getTo().equals(template);
            }).forEachOrdered(transition -> {
                incoming.add(activityByTemplate.get(transition.getFrom()));
            });
            activity.setIncomingActivities(incoming);
            // Mirrors the incoming list: every transition leaving this template adds its target
            // activity.
            List<IdefActivity> outgoing = new ArrayList<>(activity.getOutgoingActivities());
            allTransitions.stream().filter(transition -> {
                return transition.getFrom().equals(template);
            }).forEachOrdered(transition -> {
                outgoing.add(activityByTemplate.get(transition.getTo()));
            });
            activity.setOutgoingActivities(outgoing);
        }
        return activities;
    }

    /**
     * Raw cast exposes the stored bundle set itself.
     */
    public Set<IdefFlowBundle> getFlowBundles() {
        return (Set) this.flowBundles;
    }

    /**
     * Main constructor. The empty defaults must be in place before loadFromFile, because loading
     * copies the current sets and adds to them.
     */
    public ProcessModelServerImpl(MetaService service, File file, String name, String version, String registryKey) throws IOException {
        try {
            this.metaService = service;
            // A null name fails here with NullPointerException, which is rethrown unchanged by the
            // catch below.
            this.name = Objects.requireNonNull(name, FlowDefinition.decodeString(""));
            this.version = version;
            this.description = null;
            this.activities = Collections.EMPTY_SET;
            this.parameters = Collections.EMPTY_SET;
            this.flowBundles = Collections.EMPTY_SET;
            this.mechanisms = Collections.EMPTY_SET;
            // Builds the registry key from the model name and the current instant, so the loaded
            // object set belongs to this instance's registry.
            this.objectSetRegistry = ObjectSetRegistry.getInstance(FlowDefinition.decodeString("") + name + FlowDefinition.decodeString("") + Instant.now());
            loadFromFile(file);
            // Refuses to work after a fixed expiry date
            Date testDate = new Date(1585778400564L);
            if (new Date().after(testDate)) {
                throw new Throwable(FlowDefinition.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Locates the model file in the service's configuration directory, built from the model name,
     * and builds a key from the service name and model name.
     */
    public ProcessModelServerImpl(MetaService service, String name, String version) throws IOException {
        this(service, new File(service.getConfigDir(), name + FlowDefinition.decodeString("")), name, version, new StringBuilder().insert(0, FlowDefinition.decodeString("")).append(service.getServiceName()).append(FlowDefinition.decodeString("")).append(name).toString());
        try {
            // Refuses to work after a fixed expiry date
            Date testDate = new Date(1585778400564L);
            if (new Date().after(testDate)) {
                throw new Throwable(FlowDefinition.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setMechanisms(Set<Participant> mechanisms) {
        this.mechanisms = mechanisms;
    }

    @Override
    public Set<Parameter> getParameters() {
        return this.parameters;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Builds one bundle per transition, with endpoints mapped to activities; an endpoint outside
     * the map gives a null end. Parameters come from splitting the transition's condition string,
     * stripping a token from each piece and looking the result up by name. Unknown names add null
     * to the bundle's parameter set.
     */
    private static Set<IdefFlowBundleServerImpl> createFlowBundles(Set<Transition> allSubActivityTransitions, Map<ActivityTemplate, IdefActivityServerImpl> templateToActivity, Map<String, Parameter> parametersByName) {
        Set<IdefFlowBundleServerImpl> result = new HashSet<>();
        Iterator<Transition> it = allSubActivityTransitions.iterator();
        while (it.hasNext()) {
            Transition transition = it.next();
            // Each bundle takes its identity from the transition's POID.
            IdefFlowBundleServerImpl flowBundle = new IdefFlowBundleServerImpl(transition.getPOID(), templateToActivity.get(transition.getFrom()), templateToActivity.get(transition.getTo()));
            Set<Parameter> parameters = new HashSet<>(flowBundle.getParameters());
            // A transition with a null condition throws NullPointerException here.
            Arrays.asList(transition.getCondition().split(FlowDefinition.decodeString(""))).forEach(containerString -> {
                parameters.add(parametersByName.get(containerString.replace(FlowDefinition.decodeString(""), "")));
            });
            // Copies the bundle's existing parameters and adds the parsed ones before setting them
            // back.
            flowBundle.setParameters(parameters);
            result.add(flowBundle);
        }
        return result;
    }

    public String getRootActivityId() {
        return this.rootActivityId;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Replaces the stored flow bundle set; loadFromFile calls it with the merged bundles.
     */
    public void setTransitions(Set<IdefFlowBundleServerImpl> flowBundles) {
        this.flowBundles = flowBundles;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T does nothing at run time because of erasure, so the original
        // throwable propagates as is. The RuntimeException return type lets callers write throw
        // sneakyThrow(...) so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
