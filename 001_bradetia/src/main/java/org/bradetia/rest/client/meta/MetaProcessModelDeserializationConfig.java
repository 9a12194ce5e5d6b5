/*
 * Rebuilds a client-side process model from JSON for a resource deserializer. setUp must run
 * first: it reads the data node and data-set node from the deserializer's execution context and
 * fixes the root name, model id, model timestamp and the ProcessModelClientImpl that later object
 * creation depends on. During deserialization, getClass maps type tags to client classes, and
 * createObjectInstance builds objects bound to that model under names from resolveObjectName.
 * createContainer and addToContainer hand out containers and then fill them, sharing objectCache
 * so parameter sets and key values are reused per name. After deserialization,
 * postDeserializationHook gives each child activity its owning template as parent.
 */
package org.bradetia.rest.client.meta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.ProcessModel;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.DateHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

/**
 * Deserialization configuration for the meta process model.
 */
public class MetaProcessModelDeserializationConfig extends DefaultDeserializationConfig {

    /**
     * Keyed by resolved object name (parameter sets) or POID name (key values), so repeated
     * references within one deserialization reuse the same instance.
     */
    private final Map<String, Object> objectCache = new HashMap<>();
    private static final Logger logger = Logger.getLogger(MetaProcessModelDeserializationConfig.class);
    /**
     * Assigned only in setUp; createObjectInstance asserts it is non-null, so no object can be
     * created before setUp.
     */
    private ProcessModelClientImpl processModel;
    /**
     * Used by resolveObjectName to recognise ids of activities nested under the root.
     */
    private String rootName;
    /**
     * Null until setUp; createContainer passes it when creating parameter sets.
     */
    private TimeStamp modelTimeStamp;
    /**
     * Handed to every client-object factory in createObjectInstance.
     */
    private String modelId;

    @Override
    public Object createProxy(JsonNode node) {
        return super.createProxy(node);
    }

    private void setRootName(final String rootName) {
        this.rootName = rootName;
    }

    @Override
    public ProxyFactory getProxyFactory(Class ofClass) {
        // Only ErmObjectStub subtypes can be proxied; any other class fails fast with
        // IllegalStateException.
        if (ErmObjectStub.class.isAssignableFrom(ofClass)) {
            return ErmObjectStubProxyFactory.getInstance(ofClass);
        }
        throw new IllegalStateException(RevocationRequest.A("") + ofClass);
    }

    @Override
    public <T extends ObjectInstance> T createObjectInstance(String name,
                                                             Class<T> clazz,
                                                             String value,
                                                             TimeStamp ts) {
        // The caller's name argument is discarded; the name always comes from the current object
        // id and value via resolveObjectName.
        name = resolveObjectName(clazz, value);

        try {
            // These checks fail for an empty resolved name, a missing timestamp or a call before
            // setUp has created the process model.
            Assertions.isTrue(RevocationRequest.A(""), StringHelper.isNotEmpty(name));
            Assertions.isTrue(RevocationRequest.A(""), ts != null);
            Assertions.isTrue(RevocationRequest.A(""), processModel != null);

            // Checked in this order, so a class implementing several of these interfaces is built
            // by the first matching factory; each factory gets the model, model id, resolved name
            // and the version string of ts.
            if (ProcessTemplate.class.isAssignableFrom(clazz)) {
                return (T) IdefActivityClientImpl.of(
                        processModel,
                        modelId,
                        name,
                        ts.getVersionString());
            } else if (Transition.class.isAssignableFrom(clazz)) {
                return (T) IdefFlowBundleClientImpl.of(
                        processModel,
                        modelId,
                        name,
                        ts.getVersionString());
            } else if (Parameter.class.isAssignableFrom(clazz)) {
                return (T) ParameterClientImpl.of(
                        processModel,
                        modelId,
                        name,
                        ts.getVersionString());
            } else if (ParameterSet.class.isAssignableFrom(clazz)) {
                return (T) ParameterSetClientImpl.of(
                        processModel,
                        modelId,
                        name,
                        ts.getVersionString());
            } else if (Participant.class.isAssignableFrom(clazz)) {
                return (T) ParticipantClientImpl.of(
                        processModel,
                        modelId,
                        name,
                        ts.getVersionString());
            } else {
                // Not caught by the catch below, so an unsupported class propagates to the caller
                // instead of producing null.
                throw new UnsupportedOperationException(RevocationRequest.A("") + clazz);
            }
        } catch (NoSuchImplementationException | JEBException ex) {
            // After logging, the method falls through and returns null, so callers receive null
            // when a client object cannot be built.
            logger.error(ex);
        }

        return null;
    }


    public MetaProcessModelDeserializationConfig(ResourceDeserializer deserializer,
                                                 JsonNode node, String rootName) {
        // Registers field-name mappings for TransitionTGEBImpl and ProcessTemplateTGEBImpl;
        // setObjectInstanceField later looks them up by the runtime class of the object being
        // filled.
        super(deserializer, node);
        try {
            final Map<String, String> transitionNames = CollectionsHelper.newMap(
                    Pair.of(RevocationRequest.A(""), RevocationRequest.A("")));
            addMappedFieldNames(TransitionTGEBImpl.class, transitionNames);

            final Map<String, String> activityTemplateNames = CollectionsHelper.newMap(
                    Pair.of(RevocationRequest.A(""), RevocationRequest.A("")),
                    Pair.of(RevocationRequest.A(""), RevocationRequest.A("")),
                    Pair.of(RevocationRequest.A(""), RevocationRequest.A("")),
                    Pair.of("", RevocationRequest.A("")));
            addMappedFieldNames(ProcessTemplateTGEBImpl.class, activityTemplateNames);

            // refuses to work once the fixed expiry date has passed
            Date d = new Date(1585778400628L);
            Date n = new Date();
            if (n.after(d)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            // Rethrows the caught throwable unchanged, checked or not, without a throws clause on
            // the constructor.
            throw sneakyThrow(t);
        }
    }

    private String getRootName() {
        return rootName;
    }


    @Override
    public void setParents(final Map<String, Object> objectMap) {
        for (Object o : objectMap.values()) {
            // Only non-proxy templates with a non-null activity list are handled; each child's
            // parents become a singleton set holding that template.
            if (o instanceof ProcessTemplate) {
                final ProcessTemplate activity = (ProcessTemplate) o;
                if (!activity.isProxy() && activity.getActivities() != null) {
                    for (final ActivityTemplate ac : activity.getActivities()) {
                        ac.setParents(Collections.singleton(activity));
                    }
                }
            }
        }
    }

    @Override
    protected final void addMappedFieldNames(Class clazz, Map<String, String> map) {
        super.addMappedFieldNames(clazz, map);
    }

    @Override
    public void setObjectInstanceField(
            AttributeAccessor root,
            Class objClass,
            String propName,
            Object args) {
        // Mappings are found by the exact runtime class of root; for a listed property the name is
        // swapped, and one specific target name also turns the value into its toString text.
        Map<String, String> mappedFields = getMappedFieldNames().get(root.getClass());
        if (mappedFields != null && mappedFields.containsKey(propName)) {
            propName = mappedFields.get(propName);
            if (propName.equals(RevocationRequest.A(""))) {
                args = args.toString();
            }
        }

        try {
            root.setAttributeValue(objClass, propName, args);
        } catch (RuntimeException ex) {
            // retry with a set when the attribute rejects the given collection type
            if (objClass.isAssignableFrom(Collection.class)) {
                // isAssignableFrom(Collection.class) holds when objClass is Collection or a
                // supertype of it, so only such declared types get the HashSet copy before the
                // retry.
                args = new HashSet((Collection) args);
            }

            try {
                root.setAttributeValue(objClass, propName, args);
            } catch (RuntimeException ex2) {
                // A second failure is wrapped, so the caller sees UnsupportedOperationException
                // rather than the attribute's own exception.
                throw new UnsupportedOperationException(ex2);
            }
        }
    }

    @Override
    public Class getClass(String cls) {
        final Class result;
        // Six type tags map to client implementation classes; any other tag is resolved by the
        // superclass.
        if (cls.equals(RevocationRequest.A(""))) {
            result = IdefActivityClientImpl.class;
        } else if (cls.equals(RevocationRequest.A(""))) {
            result = IdefFlowBundleClientImpl.class;
        } else if (cls.equals(RevocationRequest.A(""))) {
            result = ParameterClientImpl.class;
        } else if (cls.equals(RevocationRequest.A(""))) {
            result = ProcessModelClientImpl.class;
        } else if (cls.equals(RevocationRequest.A(""))) {
            result = ParameterSetClientImpl.class;
        } else if (cls.equals(RevocationRequest.A(""))) {
            result = ParticipantClientImpl.class;
        } else {
            result = super.getClass(cls);
        }
        return result;
    }


    @Override
    public void setUp() {
        if (logger.isDebugEnabled()) {
            logger.debug(RevocationRequest.A(""));
        }
        final JsonNode dataNode = getDeserializer().getExecCtx().getDataNode();
        final JsonNode dataSetNode = getJsonDataSetNode();
        // The root name is fixed before either branch because createObjectInstance, through
        // resolveObjectName, relies on it.
        setRootName(resolveModelName(dataNode, dataSetNode));
        if (dataNode.path("").isMissingNode()) {
            // The entity is found by data id in the data set; when it is absent, the type
            // attributes are read from the data-set node itself.
            final JsonNode entityNode = dataSetNode.path(getDeserializer().getExecCtx().getDataId());
            final JsonNode typeAttrs = entityNode.isMissingNode() ? dataSetNode.path("")
                    : entityNode.path("");
            if (typeAttrs == null) {
                throw new IllegalStateException(RevocationRequest.A("")
                        + getDeserializer().getExecCtx().getDataId());
            } else {
                modelId = typeAttrs.path("").asText();
                // The type tag must be non-empty; it decides below how the model name is obtained.
                final String t = typeAttrs.path("").asText();
                if (StringHelper.isNullOrEmpty(t)) {
                    throw new IllegalStateException(RevocationRequest.A(""));
                }
                modelTimeStamp = parseTimeStamp(typeAttrs.path(""));
                final String tmpName = typeAttrs.path("").asText();
                final String version = typeAttrs.path("").asText();
                // Instant.parse needs ISO-8601 text and throws DateTimeParseException otherwise;
                // this timestamp is used only for the root activity, while modelTimeStamp serves
                // later objects.
                final TimeStamp ts = DateHelper.toTimeStamp(
                        Instant.parse(typeAttrs.path("").asText()));
                getDeserializer().getExecCtx().setModelName(tmpName);

                final String name;
                // For a ProcessModel type the name attribute is used as is; for any other type,
                // group 1 of a pattern match on another attribute supplies the name, and no match
                // is an error.
                if (ProcessModel.class.getSimpleName().equals(t)) {
                    name = tmpName;
                } else {
                    final Optional<String> tmpName2 = StringHelper.matchGroup(typeAttrs
                                    .path("").asText(""),
                            RevocationRequest.A(""), 1);
                    if (tmpName2.isPresent()) {
                        name = tmpName2.get();
                    } else {
                        throw new IllegalStateException(RevocationRequest.A("")
                                + typeAttrs.path("").asText());
                    }
                }

                processModel = Objects.requireNonNull(
                        ProcessModelClientImpl.of(name, version),
                        RevocationRequest.A(""));
                // modelId is passed as the name but ignored there; the activity's name comes from
                // resolving rootName against the current object id.
                final IdefActivityClientImpl rootActivity = (IdefActivityClientImpl) this.createObjectInstance(
                        modelId, ProcessTemplate.class, rootName, ts);
                // asText(null) yields null when the entity node is missing, so the description is
                // then null.
                final String root = entityNode.path("").asText(null);
                processModel.setDescription(root);
                processModel.setRootActivity(rootActivity);
                getDeserializer().getExecCtx().setProcessModel(processModel);
            }
        } else {
            final String self = getDeserializer().getExecCtx().getDataNode().path("").asText();
            final String tmp = self;
            final String markerStart = RevocationRequest.A("");
            // Start of the name is the index just past the marker; the name runs to the next '/',
            // and a missing '/' makes substring throw StringIndexOutOfBoundsException.
            final int tmpNameIndex = tmp.indexOf(markerStart) + RevocationRequest.A("").length();

            final String name = tmp.substring(tmpNameIndex, tmp.indexOf('/', tmpNameIndex));
            modelId = getDeserializer().getExecCtx().getDataNode().path("").asText();
            modelTimeStamp = parseTimeStamp(getDeserializer().getExecCtx()
                    .getDataNode().path(""));
            // Here the version is taken from the parsed model timestamp rather than from a
            // separate attribute.
            processModel = Objects.requireNonNull(
                    ProcessModelClientImpl.of(name, modelTimeStamp.getVersionString()),
                    RevocationRequest.A(""));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(RevocationRequest.A("") + processModel.getName());
        }
    }

    private String resolveModelName(JsonNode dataNode, JsonNode dataSetNode) {
        final String type = dataNode.path("").asText();
        final String name;
        // A ProcessModel entry holds only an address; the name is read from the data-set entry at
        // that address, and both must be non-empty. Other types carry the name directly.
        if (ProcessModel.class.getSimpleName().equals(type)) {
            final String pmAddr = dataNode.path("").asText();
            if (StringHelper.isNullOrEmpty(pmAddr)) {
                throw new IllegalStateException(RevocationRequest.A(""));
            }
            final JsonNode mdlNode = dataSetNode.path(pmAddr);
            name = mdlNode.path("").asText();
            if (StringHelper.isNullOrEmpty(name)) {
                throw new IllegalStateException(RevocationRequest.A(""));
            }
        } else {
            name = dataNode.path("").asText();
        }

        return name;
    }

    private String resolveObjectName(Class clazz, String path) {
        final String root = getDeserializer().getExecCtx().getCurrentObjectId();
        if (path != null) {
            // Three fixed path values short-circuit everything else by appending a suffix to the
            // current object id.
            if (path.equals(RevocationRequest.A(""))) {
                return root + RevocationRequest.A("");
            } else if (path.equals(RevocationRequest.A(""))) {
                return root + RevocationRequest.A("");
            } else if (path.equals(RevocationRequest.A(""))) {
                return root + RevocationRequest.A("");
            }
        }

        // The marker is assumed to start the id: the namespace runs from the end of the marker to
        // the next '_', and the name starts after the namespace and a separator; both are rejoined
        // with another constant.
        if (root.contains(RevocationRequest.A(""))) {
            final int markerLength = RevocationRequest.A("").length();
            final String tmpNamespace = root.substring(markerLength,
                    root.indexOf('_', markerLength));
            final String tmpName = root.substring(
                    markerLength
                            + tmpNamespace.length()
                            + RevocationRequest.A("").length(), root.length());
            return tmpNamespace + RevocationRequest.A("") + tmpName;
        }

        final JsonNode rootNode = getJsonDataSetNode().path(root);
        final String rfc = rootNode.path("").path("").asText();
        // Objects whose type reads as ProcessModel keep the given path as their name.
        if (rfc == null || ProcessModel.class.getSimpleName().equals(rfc)) {
            return path;
        } else {
            final JsonNode targetNode = getJsonDataSetNode().path(root)
                    .path(RevocationRequest.A(""));
            // path is reassigned inside the condition; a non-empty target attribute wins, then a
            // non-empty name attribute.
            if (!targetNode.isMissingNode() && !(path = targetNode.asText()).isEmpty()) {
                return path;
            } else {
                final JsonNode nameNode = rootNode.path(RevocationRequest.A(""));
                if (!nameNode.isMissingNode() && !(path = nameNode.asText()).isEmpty()) {
                    return path;
                } else if ((clazz != null) && ProcessTemplate.class.isAssignableFrom(clazz)) {
                    // Ids equal to the root name, or not starting with the root name plus an em
                    // dash, are returned unchanged.
                    if (root.equals(getRootName()) || !root.startsWith(getRootName()
                            + '\u2014')) {
                        return root;
                    } else {
                        // builds the structured name step by step from the nested activity prefixes
                        final int len = root.length() - getRootName().length();
                        String newRoot = POID.buildStructuredName(getRootName(),
                                root.substring(0, getRootName().length()
                                        + 1));
                        for (int i = 2; i <= len; i++) {
                            newRoot = POID.buildStructuredName(newRoot, root.substring(0,
                                    getRootName().length() + i));
                        }
                        return newRoot;
                    }
                }
                return root;
            }
        }
    }

    private TimeStamp parseTimeStamp(JsonNode ts) {
        final Class<TimeStamp> clazz = TimeStamp.class;
        final ObjectMapper mapper = getCustomJsonProvider().getContext(clazz);
        // The node's text is wrapped between two constants to form JSON that the
        // TimeStamp-specific mapper can read; an IOException surfaces as
        // UnsupportedOperationException.
        final String json = RevocationRequest.A("") + ts.asText() + RevocationRequest.A("");
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException ex) {
            throw new UnsupportedOperationException(ex);
        }
    }

    @Override
    public void postDeserializationHook() {
        super.postDeserializationHook();
        // Runs after the superclass hook so that all objects in the context's object map exist
        // before parents are linked.
        setParents(getDeserializer().getExecCtx().getObjectMap());
    }


    @Override
    public Pair<String, Object> createContainer(
            Class contCls,
            Optional objectOpt,
            String propName) {
        // Returns a key telling addToContainer which branch fills the container; with no matching
        // case the pair keeps its initial key and a null container.
        String key = "";
        Object cache = null;
        // contCls is tested as a supertype, so List, Collection and Object all get an ArrayList;
        // only Set reaches the HashSet case and Map the HashMap case.
        if (contCls.isAssignableFrom(ArrayList.class)) {
            // One property of a ProcessTemplate gets its own key, so addToContainer turns its
            // elements into string key values rather than copying them.
            if (propName.equals("")
                    && objectOpt.isPresent()
                    && objectOpt.get() instanceof ProcessTemplate) {
                key = RevocationRequest.A("");
            } else {
                key = RevocationRequest.A("");
            }
            cache = new ArrayList();
        } else if (contCls.isAssignableFrom(HashSet.class)) {
            key = RevocationRequest.A("");
            cache = new HashSet();
        } else if (contCls.isAssignableFrom(HashMap.class)) {
            key = RevocationRequest.A("");
            cache = new HashMap();
        } else if (contCls.isAssignableFrom(ParameterSet.class)) {
            key = RevocationRequest.A("");
            // The set is cached under its resolved name, so a second reference gets the same
            // ParameterSet; creating it needs modelTimeStamp and therefore a prior setUp.
            String objName = resolveObjectName(null, propName);
            if (objectCache.containsKey(objName)) {
                cache = objectCache.get(objName);
            } else {
                final ParameterSet s = createObjectInstance(null, ParameterSet.class,
                        propName, modelTimeStamp);
                objectCache.put(objName, s);
                cache = s;
            }
        } else if (contCls.isAssignableFrom(String.class)
                && objectOpt
                .filter(p -> (p instanceof Transition))
                .isPresent()) {
            key = RevocationRequest.A("");
            // Transition string properties get a StringBuffer that addToContainer fills with
            // delimiter-joined parameter names.
            cache = new StringBuffer();
        }
        return Pair.of(key, cache);
    }

    @Override
    public Object customizedDeserializationProcess(
            Object obj,
            JsonNode node,
            Class objectCls) {
        // For ProcessModel types no new object is built; the address in a nested node must match
        // an already registered ProcessModelClientImpl, otherwise deserialization fails.
        if (ProcessModel.class.isAssignableFrom(objectCls)) {
            final JsonNode mdlNode = node.path("");
            if (mdlNode == null) {
                throw new IllegalStateException(RevocationRequest.A("")
                        + getDeserializer().getExecCtx().getDataId());
            } else {
                final String addr = mdlNode.path("").asText();
                final ProcessModelClientImpl proxy = ProcessModelClientImpl.lookup(addr);
                if (proxy == null) {
                    throw new IllegalStateException(RevocationRequest.A("") + addr);
                }
                return proxy;
            }
        } else {
            return super.customizedDeserializationProcess(obj, node, objectCls);
        }
    }

    @Override
    public boolean addToContainer(
            Map<Object, Object> map,
            Object cont,
            String pName,
            Object pojo) {
        // The map's keys are the deserialized elements, and each branch's constant matches a key
        // issued by createContainer.
        if (pName.equals(RevocationRequest.A(""))) {
            final ParameterSet s = (ParameterSet) cont;
            final Set<KeyValue> kvs = new HashSet<>();
            for (Object objKey : map.keySet()) {
                Parameter p = (Parameter) objKey;
                final KeyValue kv;
                // One KeyValue per parameter, reused through objectCache by POID name; its key is
                // the common name, its value the POID text and its type T_OBJECT.
                if (objectCache.containsKey(p.getPOID().getName())) {
                    kv = (KeyValue) objectCache.get(p.getPOID().getName());
                } else {
                    kv = KeyValueClientImpl.of(processModel, p.getPOID());
                    kv.setKey(p.getCommonName());
                    kv.setValue(p.getPOID().toString());
                    kv.setTypeX(ValueType.T_OBJECT);
                    objectCache.put(p.getPOID().getName(), kv);
                }
                kvs.add(kv);
            }
            // Replaces the set's parameters with the newly collected key values.
            s.setParameters(kvs);
            return true;
        }
        if (pName.equals(RevocationRequest.A(""))) {
            final StringBuffer b = (StringBuffer) cont;
            final String delimiter = RevocationRequest.A("");
            for (Object objKey : map.keySet()) {
                Parameter p = (Parameter) objKey;
                b.append(p.getCommonName()).append(delimiter);
            }
            // Cuts from the last occurrence of a constant to the end to trim the trailing
            // delimiter; with an empty map lastIndexOf returns -1 and delete throws.
            b.delete(b.lastIndexOf(RevocationRequest.A("")), b.length());
            return true;
        }
        if (pName.equals(RevocationRequest.A(""))) {
            final ProcessTemplate t = (ProcessTemplate) pojo;
            final ObjectSet e = t.getObjectSet();
            final ObjectMapper m = new ObjectMapper();
            final Collection<KeyValue> c = (Collection<KeyValue>) cont;
            for (final Object objKey : map.keySet()) {
                // Each element is converted to a String with a plain ObjectMapper and stored as a
                // T_STRING key value created in the template's object set.
                final String data = m.convertValue(objKey, String.class);
                final KeyValue kv = ErmFactory.newKeyValue(e, data);
                kv.setKey("");
                kv.setValue(data);
                kv.setTypeX(ValueType.T_STRING);
                c.add(kv);
            }
            return true;
        }
        if (pName.equals(RevocationRequest.A(""))) {
            final Collection<Object> vals = (Collection<Object>) cont;
            // Only the map's keys are added; their values are ignored here, whereas the next
            // branch copies whole entries.
            vals.addAll(map.keySet());
            return true;
        }
        if (pName.equals(RevocationRequest.A(""))) {
            final Map<Object, Object> target = (Map<Object, Object>) cont;
            target.putAll(map);
            return true;
        }

        // false leaves handling of any other property name to the caller.
        return false;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable escapes; the RuntimeException return type only lets callers write throw in
        // front of the call.
        throw (T) thrown;
    }
}
