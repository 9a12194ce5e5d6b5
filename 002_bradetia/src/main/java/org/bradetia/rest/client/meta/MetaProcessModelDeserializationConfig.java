/*
 * Configures JSON deserialization of process-model responses into client-side ERM objects. setUp
 * reads the top-level meta node first and fixes the root activity id, the process model, the
 * source id and the timestamp in fields. createObjectInstance and createContainer use those fields
 * for every object built afterwards. During the walk, createContainer picks a container and a type
 * tag for each field, addToContainer fills it by that tag, and setObjectInstanceField stores it
 * under the field name registered in the constructor. Object names come from getObjName, which
 * reads the id the deserializer is currently at, and postDeserializationHook finally links child
 * activities to their parent templates.
 */
package org.bradetia.rest.client.meta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.binding.erm.tgeb.ProcessTemplateTGEBImpl;
import org.bradetia.binding.erm.tgeb.TransitionTGEBImpl;
import org.bradetia.jeb.JEBException;
import org.bradetia.jeb.NoSuchImplementationException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.base.mapping.deserialization.ProxyFactory;
import org.bradetia.rest.client.meta.model.ErmObjectStub;
import org.bradetia.rest.client.meta.model.ErmObjectStubProxyFactory;
import org.bradetia.rest.client.meta.model.IdefActivityClientImpl;
import org.bradetia.rest.client.meta.model.IdefFlowBundleClientImpl;
import org.bradetia.rest.client.meta.model.KeyValueClientImpl;
import org.bradetia.rest.client.meta.model.ParameterClientImpl;
import org.bradetia.rest.client.meta.model.ParameterSetClientImpl;
import org.bradetia.rest.client.meta.model.ParticipantClientImpl;
import org.bradetia.rest.client.meta.model.ProcessModelClientImpl;
import org.bradetia.rest.model.meta.ProcessModel;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.DateHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

public class MetaProcessModelDeserializationConfig extends DefaultDeserializationConfig {
    private static final Logger log = Logger.getLogger(MetaProcessModelDeserializationConfig.class);

    /**
     * Shared cache that holds parameter sets keyed by their built object name and key values keyed
     * by a parameter's POID name, so repeated references in one response resolve to a single
     * instance.
     */
    private final Map<String, Object> nameObjectMap = new HashMap<>();
    /**
     * Set in setUp, either by lookup or by creating one, and passed to every client factory, so
     * setUp must run before any object instance or parameter-set container is created.
     */
    private ProcessModelClientImpl processModel;
    private String rcid;
    /**
     * Parsed from the meta node in setUp and later used as the version for parameter sets built in
     * createContainer.
     */
    private TimeStamp timeStamp;
    private String rootActivityId;

    public MetaProcessModelDeserializationConfig(ResourceDeserializer deserializer, JsonNode jsonDataSetNode, String self) {
        super(deserializer, jsonDataSetNode);
        // A transition's "parameters" list is stored into its "condition" attribute, which
        // setObjectInstanceField turns into a string.
        Map<String, String> transitionFields = CollectionsHelper.newMap(
                Pair.of("parameters", "condition")
        );

        addMappedFieldNames(TransitionTGEBImpl.class, transitionFields);

        // JSON field names on the left are renamed to template attributes on the right; "name"
        // goes to "aliases" because createContainer treats a list under "name" on a template as
        // aliases.
        Map<String, String> processTemplateAttrNamesMap = CollectionsHelper.newMap(
                Pair.of("incomingActivities", "activities"),
                Pair.of("controls", "parameters"),
                Pair.of("mechanisms", "participants"),
                Pair.of("name", "aliases")
        );

        addMappedFieldNames(ProcessTemplateTGEBImpl.class, processTemplateAttrNamesMap);
    }

    /**
     * maps interface classes to their implementation classes, according to the type string
     *
     * @param type type as read from meta node
     * @return the implementation class for the type
     */
    @Override
    public Class getClass(String type) {
        // Unlisted type strings fall through to the base configuration.
        switch (type) {
            case "ProcessModel":
                return ProcessModelClientImpl.class;
            case "ProcessTemplate":
                return IdefActivityClientImpl.class;
            case "Transition":
                return IdefFlowBundleClientImpl.class;
            case "Parameter":
                return ParameterClientImpl.class;
            case "ParameterSet":
                return ParameterSetClientImpl.class;
            case "Participant":
                return ParticipantClientImpl.class;
            default:
                return super.getClass(type);
        }
    }

    @Override
    public Object createProxy(JsonNode metaNode) {
        return super.createProxy(metaNode);
    }

    @Override
    public ProxyFactory getProxyFactory(Class type) {
        // Only stub types get a factory; any other class ends in IllegalStateException, so proxies
        // can be made only for ErmObjectStub subtypes.
        if (ErmObjectStub.class.isAssignableFrom(type)) {
            ErmObjectStubProxyFactory factory = ErmObjectStubProxyFactory.getInstance(type);
            return factory;
        }
        throw new IllegalStateException("no factory for " + type);
    }

    @Override
    protected final void addMappedFieldNames(Class classKey, Map<String, String> nameMapping) {
        super.addMappedFieldNames(classKey, nameMapping);
    }

    @Override
    public Object customizedDeserializationProcess(Object enclosingObject, JsonNode node, Class targetClass) {
        // Process models are not rebuilt from the node: the instance registered under the _meta id
        // is returned, and a failed lookup is an error.
        if (ProcessModel.class.isAssignableFrom(targetClass)) {
            JsonNode metaNode = node.path("_meta");
            if (metaNode == null) {
                throw new IllegalStateException("can't find meta info for process model " + this.getDeserializer().getExecCtx().getRootId());
            }
            String name = metaNode.path("id").asText();
            ProcessModelClientImpl processModel = ProcessModelClientImpl.lookup(name);
            if (processModel == null) {
                throw new IllegalStateException("cannot lookup ProcessModel instance for " + name);
            }
            return processModel;
        }

        return super.customizedDeserializationProcess(enclosingObject, node, targetClass);
    }

    @Override
    public <T extends ObjectInstance> T createObjectInstance(String source,
                                                             Class<T> type,
                                                             String name,
                                                             TimeStamp vts) {
        // The name is derived from the deserializer's current id, not taken as passed, so the same
        // type and field can yield different names at different points in the walk.
        String objName = getObjName (type, name);
        try
        {
            Assertions.isTrue("no valid name specified", StringHelper.isNotEmpty(objName));
            Assertions.isTrue("no valid timestamp specified", vts != null);

            // Dispatch runs in this order by assignability, and each client factory receives the
            // shared processModel and rcid plus the timestamp's version string.
            if (ProcessTemplate.class.isAssignableFrom(type)) {
                return (T)IdefActivityClientImpl.of(processModel, rcid, objName, vts.getVersionString());
            }
            else if (Transition.class.isAssignableFrom(type)) {
                return (T)IdefFlowBundleClientImpl.of(processModel, rcid, objName, vts.getVersionString());
            }
            else if (Parameter.class.isAssignableFrom(type)) {
                return (T)ParameterClientImpl.of(processModel, rcid, objName, vts.getVersionString());
            }
            else if (ParameterSet.class.isAssignableFrom(type)) {
                return (T)ParameterSetClientImpl.of(processModel, rcid, objName, vts.getVersionString());
            }
            else if (Participant.class.isAssignableFrom(type)) {
                return (T)ParticipantClientImpl.of(processModel, rcid, objName, vts.getVersionString());
            }

            // This exception is outside the catch below, so an unsupported type propagates, while
            // factory failures are only logged.
            throw new UnsupportedOperationException("unknown type " + type);
        }
        catch (NoSuchImplementationException | JEBException ex) {
            log.error(ex);
        }
        // Reached only after a logged NoSuchImplementationException or JEBException, so callers
        // must expect null.
        return null;
    }

    @Override
    public void setObjectInstanceField(AttributeAccessor object, Class type, String fieldName, Object fieldValue) {
        // Mappings are looked up by the object's runtime class, which is why the constructor
        // registers the TGEB implementation classes.
        Map<String, String> fieldNamesMap = (Map) getMappedFieldNames().get(object.getClass());
        if (fieldNamesMap != null && fieldNamesMap.containsKey(fieldName)) {
            fieldName = fieldNamesMap.get(fieldName);

            // The condition arrives as the StringBuffer built for "TransitionCondition" and is
            // stored as its string.
            if(fieldName.equals("condition")) {
                fieldValue = fieldValue.toString();
            }
        }

        try {
            object.setAttributeValue(type, fieldName, fieldValue);
        }
        catch (RuntimeException ex) {
            // On failure, a value declared as Collection or a supertype is copied into a HashSet
            // and tried once more; a second failure becomes UnsupportedOperationException.
            if (type.isAssignableFrom(Collection.class))
                fieldValue = new HashSet((Collection)fieldValue);
            try {
                object.setAttributeValue(type, fieldName, fieldValue);
            }
            catch (RuntimeException ex2) {
                throw new UnsupportedOperationException(ex2);
            }
        }
    }

    /**
     * The map's keys are the deserialized elements; containerType is the tag chosen in
     * createContainer. An unknown tag, including the empty one, leaves the container unchanged and
     * returns false.
     */
    @Override
    public boolean addToContainer(Map<Object, Object> inputObject, Object container,
                                  String containerType, Object parent) {
        boolean ok = false;
        switch (containerType) {
            case "Collection": {
                ((Collection) container).addAll(inputObject.keySet());
                ok = true;
            }
            break;
            case "Map":
                ((Map) container).putAll(inputObject);
                ok = true;
                break;
            // Every parameter becomes a key value named by its common name and holding its POID
            // string. Key values are reused across parameter sets through nameObjectMap, and the
            // set's parameters are replaced, not extended.
            case "ParameterSet": {
                ParameterSet ps = (ParameterSet) container;
                Set<KeyValue> keyValueSet = new HashSet<>();

                for (Object param : inputObject.keySet()) {
                    Parameter parameter = (Parameter) param;
                    KeyValue keyValue;
                    if (nameObjectMap.containsKey(parameter.getPOID().getName())) {
                        keyValue = (KeyValue) nameObjectMap.get(parameter.getPOID().getName());
                    } else {
                        keyValue = KeyValueClientImpl.of(processModel, parameter.getPOID());
                        keyValue.setKey(parameter.getCommonName());
                        keyValue.setValue(parameter.getPOID().toString());
                        keyValue.setTypeX(ValueType.T_OBJECT);
                        nameObjectMap.put(parameter.getPOID().getName(), keyValue);
                    }
                    keyValueSet.add(keyValue);
                }
                ps.setParameters(keyValueSet);
                ok = true;
            }
            break;
            // Joins the parameters' common names with "###" and cuts the trailing separator, e.g.
            // A and B give "A###B###" and then "A###B". With no parameters the buffer stays as it
            // was.
            case "TransitionCondition": {
                StringBuffer sb = (StringBuffer) container;
                String splitter = "###";
                for (Object param : inputObject.keySet()) {
                    Parameter parameter = (Parameter) param;
                    sb.append(parameter.getCommonName())
                            .append(splitter);
                }
                int splitterIndex = sb.lastIndexOf(splitter);
                if (splitterIndex >= 0) {
                    sb.delete(splitterIndex, sb.length());
                }
                ok = true;
            }
            break;
            // Each alias is converted to a string and wrapped in a new key value, with key "name"
            // and string type, created in the parent template's object set.
            case "Aliases": {
                ProcessTemplate pt = (ProcessTemplate) parent;
                ObjectSet os = pt.getObjectSet();
                ObjectMapper om = new ObjectMapper();
                Collection containerCollection = (Collection) container;
                for (Object aliasKey : inputObject.keySet()) {
                    String aliasName = om.convertValue(aliasKey, String.class);
                    KeyValue keyValue = ErmFactory.newKeyValue(os, aliasName);
                    keyValue.setKey("name");
                    keyValue.setValue(aliasName);
                    keyValue.setTypeX(ValueType.T_STRING);
                    containerCollection.add(keyValue);
                }
                ok = true;
            }
            break;
        }

        return ok;
    }

    @Override
    public Pair<String, Object> createContainer(Class clazz, Optional optContainer, String fieldName) {
        // If no branch matches, the pair is an empty tag with a null container, which
        // addToContainer rejects.
        String containerType = "";
        Object container = null;

        // Tests run from the most general list match downwards, so a field declared as Object or
        // Collection gets an ArrayList. A "name" list on a template is tagged as aliases.
        if (clazz.isAssignableFrom(ArrayList.class)) {
            if (fieldName.equals("name") && optContainer.isPresent() && optContainer.get() instanceof ProcessTemplate) {
                containerType = "Aliases";
            } else {
                containerType = "Collection";
            }
            container = new ArrayList<>();
        } else if (clazz.isAssignableFrom(HashSet.class)) {
            containerType = "Collection";
            container = new HashSet<>();
        } else if (clazz.isAssignableFrom(HashMap.class)) {
            containerType = "Map";
            container = new HashMap<>();
        } else if (clazz.isAssignableFrom(ParameterSet.class)) {
            containerType = "ParameterSet";
            String objName = getObjName(null, fieldName);
            if (nameObjectMap.containsKey(objName)) {
                container = nameObjectMap.get(objName);
            } else {
                ParameterSet paramSet = createObjectInstance(null, ParameterSet.class, fieldName, timeStamp);
                nameObjectMap.put(objName, paramSet);
                container = paramSet;
            }
        } else if (clazz.isAssignableFrom(String.class) && optContainer.filter(c -> c instanceof Transition).isPresent()) {
            containerType = "TransitionCondition";
            container = new StringBuffer();
        }

        return Pair.of(containerType, container);
    }

    /**
     * Resolution order: fixed suffixes for inputs, outputs and controls, then the transition id
     * pattern, then the node's pathName or commonName, then a structured name for nested
     * activities, else the current id. When the current node is a ProcessModel, fieldName itself
     * is returned.
     */
    private String getObjName(Class type, String fieldName) {
        String currentId = this.getDeserializer().getExecCtx().getId();

        if (fieldName != null) {
            switch (fieldName) {
                case "inputs":
                    return currentId + ".Inputs";
                case "outputs":
                    return currentId + ".Outputs";
                case "controls":
                    return currentId + ".Controls";
            }
        }

        //transition ids look like Transition_from_<from>_to_<to>
        if (currentId.contains("Transition_from_")) {
            int beginIndex = "Transition_from_".length();
            // The from id ends at the first underscore after the prefix, e.g.
            // "Transition_from_A1_to_A2" gives "A1" and "A2", returned as "A1->A2".
            int endIndex = currentId.indexOf('_', beginIndex);
            String idActFrom = currentId.substring(beginIndex, endIndex);

            beginIndex = beginIndex + idActFrom.length() + "_to_".length();
            String idActTo = currentId.substring(beginIndex, currentId.length());

            return idActFrom + "->" + idActTo;
        }

        JsonNode currentNode = getJsonDataSetNode().path(currentId);
        String typeOfCurrentNode = currentNode.path("_meta").path("type").asText();
        // A missing _meta type reads as an empty string, which still enters this branch.
        if (typeOfCurrentNode != null && !ProcessModel.class.getSimpleName().equals(typeOfCurrentNode)) {
            JsonNode pathNameNode = this.getJsonDataSetNode().path(currentId).path("pathName");
            if (!pathNameNode.isMissingNode()) {
                String pathName = pathNameNode.asText();
                if (!pathName.isEmpty()) {
                    return pathName;
                }
            }
            JsonNode commonNameNode = currentNode.path("commonName");
            if (!commonNameNode.isMissingNode()) {
                String commonName = commonNameNode.asText();
                if (!commonName.isEmpty()) {
                    return commonName;
                }
            }

            //nested activity: build the structured name from the root activity id downwards
            if (type != null && ProcessTemplate.class.isAssignableFrom(type)
                    && !(currentId.equals(getRootActivityId()))
                    && currentId.startsWith(getRootActivityId() + '\u2014')  ) {
                // One chaining step is taken per extra character: the first step covers the root
                // plus the dash, and each further step lengthens the prefix of currentId by one
                // character.
                int lengthDiff = currentId.length() - getRootActivityId().length();
                String objName = POID.buildStructuredName(getRootActivityId(), currentId.substring(0, getRootActivityId().length() + 1));
                for (int i = 2 ; i <= lengthDiff ; i++) {
                    objName = POID.buildStructuredName(objName, currentId.substring(0, getRootActivityId().length() + i));
                }
                return objName;
            }


            return currentId;
        } else
            return fieldName;
    }

    /**
     * Must run before deserializing objects, since it fills the fields that every factory call and
     * getObjName rely on.
     */
    @Override
    public void setUp() {
        JsonNode topMetaNode = getDeserializer().getExecCtx().getJsonMetaNode();
        JsonNode jsonDataSetNode = getJsonDataSetNode();
        // Fixed first because getObjName compares ids against it when the root activity is created
        // below.
        setRootActivityId(extractRootActivityId(topMetaNode, jsonDataSetNode));
        if (!topMetaNode.path("total").isMissingNode()) {
            String self = getDeserializer().getExecCtx().getJsonMetaNode().path("self").asText();
            // The model name is the path segment after "/processModels/", e.g.
            // ".../processModels/PM1/x" gives "PM1"; a further '/' must follow it.
            int beginIndex = self.indexOf("/processModels") + "/processModels/".length();
            int endIndex = self.indexOf('/', beginIndex);
            processModel = ProcessModelClientImpl.lookup(self.substring(beginIndex, endIndex));
            rcid = getDeserializer().getExecCtx().getJsonMetaNode().path("source").asText();
            timeStamp = getTimeStamp(getDeserializer().getExecCtx().getJsonMetaNode().path("timestamp"));
        } else {
            // When the data set has no entry for the root id, its own _meta node is used instead.
            JsonNode rootDataNode = jsonDataSetNode.path(getDeserializer().getExecCtx().getRootId());
            JsonNode rootMetaNode;
            if (rootDataNode.isMissingNode()) {
                rootMetaNode = jsonDataSetNode.path("_meta");
            } else {
                rootMetaNode = rootDataNode.path("_meta");
            }
            if (rootMetaNode == null) {
                throw new IllegalStateException(
                        "inconsistent input data: cannot resolve root id " + getDeserializer().getExecCtx().getRootId());
            }
            rcid = rootMetaNode.path("source").asText();

            String type = rootMetaNode.path("type").asText();
            if (StringHelper.isNullOrEmpty(type)) {
                throw new IllegalStateException("cannot determine type of top-level object in response");
            }

            JsonNode timeStampNode = rootMetaNode.path("timestamp");
            timeStamp = getTimeStamp(timeStampNode);

            String name = rootMetaNode.path("id").asText();
            String version = rootMetaNode.path("version").asText();

            // The timestamp must be an ISO-8601 instant, or Instant.parse throws.
            java.time.Instant tsi = java.time.Instant.parse(rootMetaNode.path("timestamp").asText());

            TimeStamp vts = DateHelper.toTimeStamp(tsi);

            // getObjName reads this id, so it must be set before the root activity is created
            // below.
            this.getDeserializer().getExecCtx().setId(name);
            String pmName;

            if (ProcessModel.class.getSimpleName().equals(type)) {
                pmName = name;
            } else {
                // For other root types, the model name is taken from the self reference, between
                // "/processModels/" and the next '/'.
                Optional<String> pmNameOpt = StringHelper.matchGroup(rootMetaNode.path("self").asText(""), ".+/processModels/([^/]+)/.+", 1);
                if (!pmNameOpt.isPresent()) {
                    throw new IllegalStateException(
                            "cannot determine name of ProcessModel from top-level self reference " + rootMetaNode.path("self").asText());
                }
                pmName = pmNameOpt.get();
            }
            // The model is created before the root activity, because the client factories take it
            // as their first argument.
            processModel = ProcessModelClientImpl.of(pmName, version);

            IdefActivityClientImpl rootActivity =
                    (IdefActivityClientImpl) createObjectInstance(rcid, ProcessTemplate.class, rootActivityId, vts);

            // Yields null when the root data node or its description is missing.
            String description = rootDataNode.path("description").asText(null);
            processModel.setDescription(description);
            processModel.setRootActivity(rootActivity);
            this.getDeserializer().getExecCtx().setRootObject(processModel);
        }


    }

    private String getRootActivityId() {
        return rootActivityId;
    }

    private void setRootActivityId(String rootActivityId) {
        this.rootActivityId = rootActivityId;
    }

    /**
     * A ProcessModel response must carry its id and a rootActivityId in its data entry, otherwise
     * this throws. Other responses read "root" from the meta node, which is empty when absent.
     */
    private String extractRootActivityId(JsonNode topMetaNode, JsonNode jsonDataSetNode) {
        String topLevelType = topMetaNode.path("type").asText();
        if (ProcessModel.class.getSimpleName().equals(topLevelType)) {
            String idOfPM = topMetaNode.path("id").asText();
            if (StringHelper.isNullOrEmpty(idOfPM)) {
                throw new IllegalStateException("no id information for Process Model set in response data");
            }
            String rootActId = jsonDataSetNode.path(idOfPM).path("rootActivityId").asText();
            if (StringHelper.isNullOrEmpty(rootActId)) {
                throw new IllegalStateException("cannot determine root activity from Process Model data");
            }
            return rootActId;
        } else {
            return topMetaNode.path("root").asText();
        }
    }

    /**
     * Each child's parents are replaced by a one-element set, so a child listed under several
     * templates keeps only the last one visited. Proxies and templates without activities are
     * skipped.
     */
    @Override
    public void setParents(Map<String, Object> cacheMap) {
        for (Object obj : cacheMap.values()) {
            if (obj instanceof ProcessTemplate) {
                ProcessTemplate ptParent = (ProcessTemplate) obj;
                if (!ptParent.isProxy() && ptParent.getActivities() != null) {
                    for (ActivityTemplate ptChild : (Collection<ActivityTemplate>) ptParent.getActivities()) {
                        ptChild.setParents(Collections.singleton(ptParent));
                    }
                }
            }
        }
    }

    private TimeStamp getTimeStamp(JsonNode timeStampNode) {
        Class clazz = TimeStamp.class;
        ObjectMapper om = getCustomJsonProvider().getContext(clazz);

        // The text is quoted to form a JSON string literal so the custom mapper's TimeStamp
        // deserializer can read it; a missing node yields an empty string.
        String itemStr = "\"" + timeStampNode.asText() + "\"";
        try {
            return (TimeStamp) om.readValue(itemStr, clazz);
        } catch (IOException ex) {
            throw new UnsupportedOperationException(ex);
        }
    }

    @Override
    public void postDeserializationHook() {
        super.postDeserializationHook();
        // Runs after the base hook so the cache map holds every deserialized template before
        // parents are linked.
        setParents(getDeserializer().getExecCtx().getCacheMap());
    }
}
