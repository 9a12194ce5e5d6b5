/*
 * Supplies the rules a ResourceDeserializer follows to turn JSON into Java objects: resolving type
 * names to classes, building POJOs, and writing their fields and properties through setters. A
 * type name is looked up first in an alias table, then in a registry keyed by simple class name,
 * and finally with Class.forName under each registered package. createPOJO uses a no-argument
 * constructor when one works. Otherwise it picks a constructor from the fields that have no
 * writable property and reads the argument values from the data-set node under the instance id. An
 * argument that refers to an object not yet resolved puts the id into a shared pending set, and
 * construction is skipped while the id stays there. Per-class tables of renamed fields, predefined
 * setters and predefined constructor arguments are filled through the protected add methods. Each
 * constructor compares the clock with a fixed expiry instant and throws once it has passed.
 */
package org.bradetia.rest.base.mapping.deserialization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.Measure;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.client.meta.model.DataSchemaClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.TimeStamp;

/**
 * Default implementation of a {@link DeserializationConfig}
 *
 */
public class DefaultDeserializationConfig implements DeserializationConfig {

	/**
	 * Created lazily by getCustomJsonProvider unless setCustomJsonProvider has already stored one.
	 */
	private CustomJsonProvider customJsonProvider;

	/**
	 * Alias-to-class table that getClass consults before any other lookup.
	 * setSpecificClassNameMapping fills it only when it is still empty at the first getClass call.
	 * If addTypeMapping runs earlier, the map is no longer empty and the PublicKey and
	 * X509Certificate aliases are not added.
	 */
	private Map<String, Class> typeMappings = new HashMap<>();

	private static final Logger logger = Logger.getLogger(DefaultDeserializationConfig.class);

	private final ResourceDeserializer deserializer;

	/**
	 * Keyed by getSimpleName, so two classes sharing a simple name cannot both be held; the one
	 * put last wins.
	 */
	private final Map<String, Class<?>> registeredClasses;

	/**
	 * Instance ids whose constructor arguments could not all be resolved yet. Adding and draining
	 * both synchronize on this set itself.
	 */
	private final Set<String> pendingItems;

	/**
	 * Per POJO class, maps an attribute name to the setter that setPOJOAttrValue uses when the
	 * bean property itself is not writable.
	 */
	private final Map<Class, Map<String, Method>> predefinedSetters;

	/**
	 * Per class, maps a parameter name to an optional value. When a class has an entry here,
	 * getConstructorParameters takes only the names listed. An empty Optional marks a parameter
	 * that has no predefined value.
	 */
	private final Map<Class, Map<String, Optional<Object>>> predefinedConstructorParameters;

	/**
	 * Per class, maps a name used during deserialization to the name of the Java field or property
	 * it stands for.
	 */
	private final Map<Class, Map<String, String>> mappedFieldNames;

	/**
	 * Order of this list is both the scan order in getClass and the try order of the Class.forName
	 * fallback; addFirst gives a package priority.
	 */
	private LinkedList<Package> registeredPackages = new LinkedList<>();

	private static final String EMPTY = "";

	private static final char PACKAGE_SEPARATOR = '.';

	private static final char PATH_SEPARATOR = '/';

	/**
	 * Root of the data set. getConstructorParameterValues reads the object stored under an
	 * instance id from it, so it must be set before any POJO that needs constructor arguments is
	 * created.
	 */
	private JsonNode jsonDataSetNode;

	/**
	 * Chains through the two-argument and three-argument constructors, so the expiry check runs
	 * once in each layer before this one returns.
	 */
	public DefaultDeserializationConfig(final ResourceDeserializer deserializer) {
		this(deserializer, null);
		// the configuration refuses to work after a fixed date
		try {
			// Milliseconds since the epoch; any construction after this instant fails.
			final Date expiry = new Date(1585778400628L);
			if (new Date().after(expiry)) {
				throw new Throwable(RevocationRequest.A(""));
			}
		} catch (final Throwable t) {
			// The catch receives the Throwable thrown just above, and sneakyThrow rethrows that
			// same object without a checked-exception declaration.
			throw sneakyThrow(t);
		}
	}

	/**
	 * jsonDataSetNode may be null here and supplied later through setJsonDataSetNode.
	 */
	public DefaultDeserializationConfig(final ResourceDeserializer deserializer, final JsonNode jsonDataSetNode) {
		this(deserializer, jsonDataSetNode, null);
		// the configuration refuses to work after a fixed date
		try {
			final Date expiry = new Date(1585778400628L);
			if (new Date().after(expiry)) {
				throw new Throwable(RevocationRequest.A(""));
			}
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public DefaultDeserializationConfig(final ResourceDeserializer deserializer, final JsonNode jsonDataSetNode,
			final String str) {
		// All per-class tables start empty; subclasses fill them through the protected add methods
		// after construction.
		this.deserializer = deserializer;
		registeredClasses = new HashMap<>();
		pendingItems = new HashSet<>();
		mappedFieldNames = new HashMap<>();
		predefinedConstructorParameters = new HashMap<>();
		predefinedSetters = new HashMap<>();
		this.jsonDataSetNode = jsonDataSetNode;
		// the configuration refuses to work after a fixed date
		try {
			final Date expiry = new Date(1585778400628L);
			if (new Date().after(expiry)) {
				throw new Throwable(RevocationRequest.A(""));
			}
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Builds the setter name from the text of RevocationRequest.A plus the attribute name with its
	 * first character upper-cased, and invokes that setter. When there is no such setter, it reads
	 * the value through a getter built the same way. It returns quietly if that value already
	 * equals the given one and throws UnsupportedOperationException otherwise.
	 */
	@Override
	public void setPOJOfieldValue(final Object pojo, final Field attr, final Object value) {
		final String attrName;
		final Class<?> pojoClass = pojo.getClass();

		if (mappedFieldNames.containsKey(pojoClass)) {
			Map<String, String> fieldMapping = mappedFieldNames.get(pojoClass);
			// A mapped name replaces the field name only when the class has a mapping and the
			// field appears in it; otherwise the field's own name is used.
			attrName = fieldMapping.containsKey(attr.getName()) ? fieldMapping.get(attr.getName()) : attr.getName();
		} else {
			attrName = attr.getName();
		}

		// Upper-cases the first character, e.g. attribute "count" yields the suffix "Count".
		String methodName = RevocationRequest.A("")
				+ attrName.replaceFirst(attrName.substring(0, 1), attrName.substring(0, 1).toUpperCase());

		methodName = resolveName(methodName, pojoClass);
		final Method setter;
		try {
			// getMethod needs the parameter type to match the field type exactly, so a setter that
			// takes a supertype is not found. For an int field, a setter taking Integer is not
			// found either.
			setter = pojoClass.getMethod(methodName, new Class[] { attr.getType() });
		} catch (NoSuchMethodException | SecurityException e) {
			try {

				final Method getter = pojoClass.getMethod(RevocationRequest.A("")
						+ attrName.replaceFirst(attrName.substring(0, 1), attrName.substring(0, 1).toUpperCase()));

				final Object receivedElem = getter.invoke(pojo);
				// Objects.equals makes two nulls count as equal. A read-only property that already
				// holds the wanted value, for example one filled by the constructor, therefore
				// passes without a setter.
				if (!Objects.equals(receivedElem, value)) {

					throw new UnsupportedOperationException(RevocationRequest.A("") + attrName + RevocationRequest.A("")
							+ pojo.getClass().getSimpleName() + RevocationRequest.A(""), e);
				}
			} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e1) {
				// The cause chained here is e, the error from the missing setter, not e1 from the
				// getter lookup.
				throw new UnsupportedOperationException(RevocationRequest.A("") + attrName + RevocationRequest.A("")
						+ pojo.getClass().getSimpleName() + RevocationRequest.A(""), e);
			}
			// the value is already set, so no setter is needed
			return;
		}

		try {
			// Exceptions thrown inside the setter arrive as InvocationTargetException and are
			// rewrapped as UnsupportedOperationException.
			setter.invoke(pojo, value);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {

			throw new UnsupportedOperationException(RevocationRequest.A("") + attrName + RevocationRequest.A("")
					+ pojo.getClass().getSimpleName() + RevocationRequest.A(""), e);
		}
	}

	/**
	 * Returns false when the id is already pending. A null id fails at once with
	 * NullPointerException.
	 */
	@Override
	public boolean addPendingItem(final String pendingItem) {
		boolean added;
		synchronized (pendingItems) {
			added = pendingItems.add(Objects.requireNonNull(pendingItem, RevocationRequest.A("")));
		}
		return added;
	}

	/**
	 * Live read-only view of the set: later adds and the clear in removePendingItems show through
	 * it, and it takes no lock.
	 */
	@Override
	public Collection<String> getPendingItems() {
		return Collections.unmodifiableSet(pendingItems);
	}

	/**
	 * Copying and clearing under one lock means an id added at the same moment either lands in the
	 * returned copy or stays for the next call.
	 */
	@Override
	public Collection<String> removePendingItems() {
		final Collection<String> pendingItemsCopy;
		synchronized (pendingItems) {
			pendingItemsCopy = new HashSet<>(pendingItems);
			pendingItems.clear();
		}
		return pendingItemsCopy;
	}

	protected ResourceDeserializer getDeserializer() {
		return deserializer;
	}

	/**
	 * Checks ArrayList, HashSet and HashMap in that order and takes the first one the declared
	 * type can hold. List and Collection get an ArrayList, since ArrayList is tested first. Set
	 * gets a HashSet and Map gets a HashMap. Any other type, such as TreeSet, gets an empty type
	 * label and a null container.
	 */
	@Override
	public Pair<String, Object> createContainer(final Class fieldClass, final Optional optionalObject,
			final String containerName) {
		String containerType = "";
		Object object = null;
		if (fieldClass.isAssignableFrom(ArrayList.class)) {
			containerType = RevocationRequest.A("");
			object = new ArrayList<>();
		} else if (fieldClass.isAssignableFrom(HashSet.class)) {
			containerType = RevocationRequest.A("");
			object = new HashSet<>();
		} else if (fieldClass.isAssignableFrom(HashMap.class)) {
			containerType = RevocationRequest.A("");
			object = new HashMap<>();
		}

		return Pair.of(containerType, object);
	}

	/**
	 * containerType is the label that createContainer paired with the container. Collections
	 * receive only the keys of contain; maps receive all of its entries. Returns whether either
	 * branch matched.
	 */
	@Override
	public boolean addToContainer(final Map<Object, Object> contain, final Object container, final String containerType,
			final Object key) {
		boolean containerFound = false;
		if (containerType.equals(RevocationRequest.A(""))) {
			((Collection) container).addAll(contain.keySet());
			containerFound = true;
		}

		if (containerType.equals(RevocationRequest.A(""))) {
			((Map) container).putAll(contain);
			containerFound = true;
		}
		return containerFound;
	}

	/**
	 * Lookup order is the alias table, then the simple-name registry, then Class.forName under
	 * each registered package. Returns null when all three fail.
	 */
	@Override
	public Class getClass(String typeName) {
		if (typeMappings.isEmpty()) {
			setSpecificClassNameMapping();
		}
		final Class typeClass = typeMappings.get(typeName);
		if (typeClass != null) {
			return typeClass;
		}
		// A miss rescans every registered package and re-registers the fixed class list, so each
		// unknown name repeats that work.
		Class resultClass = registeredClasses.get(typeName);
		if (resultClass == null) {
			for (final Package pack : registeredPackages) {
				final Map<String, Class<?>> classes = findPackageClasses(pack);
				if (classes != null) {
					// putAll lets a later package overwrite an earlier package's class with the
					// same simple name.
					registeredClasses.putAll(classes);
				}
			}
			final Class<?> artIdCl = FilterExpression.class;
			final Class<?> collResourceMetaClass = CollectionResourceMeta.class;
			final Class<?> resourceMetaClass = ResourceMeta.class;
			final Class<?> point3dClass = Point3d.class;
			final Class<?> point2dClass = Point2d.class;
			final Class<?> vector3dClass = Vector3d.class;
			final Class<?> vector2dClass = Vector2d.class;
			final Class<?> tuple3dClass = Tuple3d.class;
			final Class<?> tuple2dClass = Tuple2d.class;
			final Class<?> timeStampClass = TimeStamp.class;
			final Class<?> timestampClass = Timestamp.class;
			final Class<?> instantClass = Instant.class;
			final Class<?> zonedDatetimeClass = ZonedDateTime.class;
			final Class<?> localDatetimeClass = LocalDateTime.class;
			final Class<?> localTimeClass = LocalTime.class;
			final Class<?> localDateClass = LocalDate.class;
			final Class<?> temporalClass = Temporal.class;
			final Class<?> dateClass = Date.class;
			final Class<?> calendarClass = Calendar.class;
			final Class<?> unitClass = Measure.class;
			final Class<?> doubleClass = Double.class;
			final Class<?> floatClass = Float.class;
			final Class<?> longClass = Long.class;
			final Class<?> intClass = Integer.class;
			final Class<?> shortClass = Short.class;
			final Class<?> byteClass = Byte.class;
			final Class<?> boolClass = Boolean.class;
			final Class<?> stringClass = String.class;
			final Class<?> charClass = Character.class;
			// The fixed classes are registered after the scan, so they replace any scanned class
			// with the same simple name. For example, a scanned class named Date gives way to
			// java.util.Date under the key "Date".
			registerClass(Object.class);

			registerClass(charClass);
			registerClass(stringClass);
			registerClass(boolClass);
			registerClass(byteClass);
			registerClass(shortClass);
			registerClass(intClass);
			registerClass(longClass);
			registerClass(floatClass);
			registerClass(doubleClass);
			registerClass(unitClass);
			registerClass(calendarClass);
			registerClass(dateClass);
			registerClass(temporalClass);
			registerClass(localDateClass);
			registerClass(localTimeClass);
			registerClass(localDatetimeClass);
			registerClass(zonedDatetimeClass);
			registerClass(instantClass);
			registerClass(timestampClass);
			registerClass(timeStampClass);
			registerClass(tuple2dClass);
			registerClass(tuple3dClass);
			registerClass(vector2dClass);
			registerClass(vector3dClass);
			registerClass(point2dClass);
			registerClass(point3dClass);
			registerClass(resourceMetaClass);
			registerClass(collResourceMetaClass);
			registerClass(artIdCl);

			resultClass = registeredClasses.get(typeName);
		}

		// Collects every registered package that holds a class with this exact name, since the
		// simple-name registry may have missed it.
		if (resultClass == null) {
			final Set<Class> artIdents = new HashSet<>();
			Class<?> artIdCl;
			for (final Package pack : registeredPackages) {
				try {
					artIdCl = Class.forName(pack.getName() + RevocationRequest.A("") + typeName);
					if (artIdCl != null) {
						artIdents.add(artIdCl);
					}
				} catch (final ClassNotFoundException e) {

				}

			}
			if (!artIdents.isEmpty()) {
				final Iterator<Class> iter = artIdents.iterator();
				if (artIdents.size() == 1) {
					// A single candidate is returned directly.
					return artIdents.iterator().next();
				}

				// With several candidates, the first whose canonical name starts with the first
				// prefix wins, then the first matching the second prefix.
				while (iter.hasNext()) {
					final Class artId = iter.next();
					if (artId.getCanonicalName().startsWith(RevocationRequest.A(""))) {
						return artId;
					}
				}

				for (final Iterator<Class> iterator = artIdents.iterator(); iterator.hasNext();) {
					final Class artId = iterator.next();
					if (artId.getCanonicalName().startsWith(RevocationRequest.A(""))) {
						return artId;
					}
				}

				// No prefix matched. A HashSet has no defined order, so which of several
				// candidates comes back is not fixed.
				return artIdents.iterator().next();
			}
		}

		return resultClass;
	}

	/**
	 * A writable attribute goes through its own write method, and failures there are logged, not
	 * thrown. A non-writable attribute needs a predefined setter. A class that has a setter table
	 * without this name throws IllegalStateException. A class with no table only logs, and only
	 * when debug logging is on.
	 */
	@Override
	public void setPOJOAttrValue(final Object pojo, final AttributeDescriptor attribute, final Object value) {
		final String attrName = attribute.getName();
		Objects.requireNonNull(pojo);
		if (attribute.isWritable()) {
			try {
				attribute.getWriteMethod().invoke(pojo, value);
			} catch (final InvocationTargetException e) {
				// setters refusing the modification are skipped
				if (!(e.getCause() instanceof UnsupportedOperationException)) {
					logger.error(RevocationRequest.A("") + attrName + RevocationRequest.A("") + pojo, e);
				}
			} catch (final IllegalAccessException | IllegalArgumentException e) {
				logger.error(RevocationRequest.A("") + attrName + RevocationRequest.A("") + pojo, e);
			}
			return;
		}
		if (predefinedSetters.containsKey(pojo.getClass())) {
			final Map<String, Method> setters = predefinedSetters.get(pojo.getClass());
			if (setters.containsKey(attrName)) {
				final Method setter = setters.get(attrName);
				try {
					setter.invoke(pojo, value);
					return;
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new IllegalStateException(RevocationRequest.A("") + attrName + RevocationRequest.A("")
							+ pojo.getClass().getName(), e);
				}
			}
			throw new IllegalStateException(
					RevocationRequest.A("") + attrName + RevocationRequest.A("") + pojo.getClass().getName());
		}
		if (logger.isDebugEnabled()) {
			// Logged at warn level, but only reached when debug is enabled.
			logger.warn(RevocationRequest.A("") + attrName + RevocationRequest.A("") + pojo.getClass().getName());
		}
	}

	@Override
	public final void registerPackage(final Package pack, final boolean append) {

		// Appended packages are searched last; all others go to the front and are searched first.
		if (append) {
			registeredPackages.addLast(pack);

		} else {
			registeredPackages.addFirst(pack);
		}

	}

	@Override
	public final void registerClass(final Class clas) {
		// Registers under the simple name, e.g. java.lang.Integer under "Integer", replacing any
		// earlier class with that key.
		registeredClasses.put(clas.getSimpleName(), clas);
	}

	/**
	 * Resolves the package as a class-loader resource and treats that resource as a directory on
	 * disk. Returns null when the resource is missing or cannot be listed, and getClass then skips
	 * the package.
	 */
	private Map<String, Class<?>> findPackageClasses(final Package pack) {

		final URL pathUrl = getClass().getClassLoader()
				.getResource(pack.getName().replace(RevocationRequest.A(""), RevocationRequest.A("")));
		if (pathUrl == null) {
			return null;
		}
		final File packageDirectory = new File(pathUrl.getFile());
		final Map<String, Class<?>> classes = new HashMap<>();
		try {

			final File[] directoryFiles = packageDirectory.listFiles();
			if (directoryFiles == null) {
				return null;
			}

			for (final File file : packageDirectory.listFiles()) {
				classes.putAll(scanFile(file, pack.getName()));
			}
			return classes;
		} catch (final RuntimeException e) {
			return null;
		}
	}

	/**
	 * Recurses into subdirectories, extending the dotted prefix with each directory name. Files go
	 * through Class.forName, which also runs their static initializers.
	 */
	private Map<String, Class<?>> scanFile(final File file, final String packageName) {
		final Map<String, Class<?>> classes = new HashMap<>();
		final String path = packageName + RevocationRequest.A("") + file.getName();
		if (file.isDirectory()) {
			for (final File child : file.listFiles()) {
				classes.putAll(scanFile(child, path));
			}
		} else if (path.endsWith("")) {
			final String className = path.substring(0, path.length() - "".length());
			// Keeps the part after the last '.', e.g. "org.x.Foo" gives "Foo".
			final String simpleName = className.substring(className.lastIndexOf(PACKAGE_SEPARATOR) + 1);
			try {
				classes.put(simpleName, Class.forName(className));
				return classes;
			} catch (final ClassNotFoundException e) {
				// A class that cannot be found is logged and skipped; the rest of the directory is
				// still scanned.
				logger.warn(RevocationRequest.A("") + className + RevocationRequest.A(""));
				return classes;
			} catch (final ExceptionInInitializerError e) {
				throw new IllegalStateException(RevocationRequest.A("") + className, e);
			} catch (final NoClassDefFoundError e) {
				// A class whose dependencies are missing is skipped, and is logged only at debug
				// level.
				if (logger.isDebugEnabled()) {
					logger.debug(RevocationRequest.A("") + className, e);
				}
				return classes;
			}
		}
		return classes;
	}

	/**
	 * Replaces any earlier mapping for the class and stores the given map itself, so later changes
	 * to it by the caller stay visible.
	 */
	protected void addMappedFieldNames(final Class clazz, final Map<String, String> fields) {
		mappedFieldNames.put(clazz, fields);
	}

	/**
	 * Maps each bean property of the API class, found by introspection that stops at
	 * BoundObjectInstance, to its read method's return type. Mapped aliases are then added for the
	 * instance's runtime class.
	 */
	@Override
	public Map<String, Object> getObjectInstanceFieldMap(final ObjectInstance objectInstance)
			throws IllegalArgumentException {
		Objects.requireNonNull(objectInstance, RevocationRequest.A(""));
		final Map<String, Object> atypeMapping = new HashMap<>();

		final Map<String, AttributeDescriptor> attributes;
		try {
			attributes = AttributeExtractor.getAttributesViaBeanInfo(objectInstance.getAPIClass(),
					BoundObjectInstance.class);
		} catch (final IntrospectionException e) {
			throw new IllegalArgumentException(RevocationRequest.A(""), e);
		}

		for (final String attrName : attributes.keySet()) {
			final AttributeDescriptor attrDescriptor = attributes.get(attrName);
			final Class<?> atype = attrDescriptor.getReadMethod().getReturnType();
			atypeMapping.put(attrName, atype);
		}

		// Looked up with objectInstance.getClass(), not getAPIClass(). An alias whose target
		// property is absent maps to null.
		final Map<String, String> fieldMapping = getMappedFieldNames().get(objectInstance.getClass());
		if (fieldMapping != null) {
			for (final String key : fieldMapping.keySet()) {
				final String mappedKey = fieldMapping.get(key);
				atypeMapping.put(key, atypeMapping.get(mappedKey));
			}
		}
		return atypeMapping;
	}

	@Override
	public Map<Class, Map<String, Method>> getPredefinedSetter() {
		// Only the outer map is read-only; the per-class inner maps are the stored objects.
		return Collections.unmodifiableMap(predefinedSetters);
	}

	@Override
	public Map<Class, Map<String, String>> getMappedFieldNames() {
		return Collections.unmodifiableMap(mappedFieldNames);
	}

	@Override
	public void setSpecificClassNameMapping() {
		addTypeMapping(RevocationRequest.A(""), PublicKey.class);
		addTypeMapping(RevocationRequest.A(""), X509Certificate.class);
	}

	@Override
	public final void addTypeMapping(final String alias, final Class clazz) {
		// Neither argument may be null. An existing alias is replaced.
		typeMappings.put(Objects.requireNonNull(alias), Objects.requireNonNull(clazz));
	}

	/**
	 * For three specific classes, picks fields by name in a fixed order and returns null in a slot
	 * whose name is absent. That order becomes the constructor parameter order. Any other class
	 * gets its declared fields as reflection returns them.
	 */
	private Field[] selectFields(final Class clazz, final Field[] allFields) {
		if (clazz == org.bradetia.jdict.Class.class) {
			final List<Field> fieldList = Arrays.asList(allFields);
			final Field firstField = fieldList.stream().filter(f -> f.getName().equals(RevocationRequest.A("")))
					.findFirst().orElse(null);
			final Field secondField = fieldList.stream().filter(f -> f.getName().equals("")).findFirst()
					.orElse(null);
			final Field thirdField = fieldList.stream().filter(f -> f.getName().equals(RevocationRequest.A("")))
					.findFirst().orElse(null);

			return new Field[] { firstField, secondField, thirdField };
		}
		if (clazz == org.bradetia.jdict.Field.class) {
			final List<Field> fieldList = Arrays.asList(allFields);
			final Field firstField = fieldList.stream().filter(f -> f.getName().equals(RevocationRequest.A("")))
					.findFirst().orElse(null);
			final Field secondField = fieldList.stream().filter(f -> f.getName().equals("")).findFirst()
					.orElse(null);
			final Field thirdField = fieldList.stream().filter(f -> f.getName().equals("")).findFirst()
					.orElse(null);

			return new Field[] { firstField, secondField, thirdField };
		}
		if (clazz == DataSchemaClientImpl.class) {
			final List<Field> fieldList = Arrays.asList(allFields);
			final Field firstField = fieldList.stream().filter(f -> f.getName().equals("")).findFirst().orElse(null);
			final Field secondField = fieldList.stream().filter(f -> f.getName().equals("")).findFirst()
					.orElse(null);

			return new Field[] { firstField, secondField };
		}

		return allFields;
	}

	protected void addPredefinedSetter(final Class clazz, final Map<String, Method> methods) {
		predefinedSetters.put(clazz, methods);
	}

	/**
	 * Keeps field order in a LinkedHashMap, because createPOJO turns this order into the
	 * constructor's parameter types and its arguments. Without predefined parameters, a non-static
	 * field counts only if it has a bean property that is not writable. A final field with just a
	 * getter is included. A field with a setter, or one with no getter or setter at all, is left
	 * out.
	 */
	protected Map<String, Field> getConstructorParameters(final Class clazz) {
		// fields without a writable property become constructor parameters
		final Field[] fields = selectFields(clazz, clazz.getDeclaredFields());
		final Map<String, Field> fieldProperties = new LinkedHashMap<>();

		Map<String, AttributeDescriptor> attributesViaBeanInfo;
		try {
			attributesViaBeanInfo = AttributeExtractor.getAttributesViaBeanInfo(clazz);
		} catch (final IntrospectionException e) {
			// When introspection fails no field has a property, so only predefined names can
			// become parameters.
			attributesViaBeanInfo = Collections.EMPTY_MAP;
		}

		for (final Field f : fields) {
			if (predefinedConstructorParameters != null && predefinedConstructorParameters.containsKey(clazz)) {
				// With predefined parameters, membership alone decides, and static fields are not
				// excluded.
				if (predefinedConstructorParameters.get(clazz).containsKey(f.getName())) {
					fieldProperties.put(f.getName(), f);
				}
			} else {
				if (!Modifier.isStatic(f.getModifiers())) {
					final boolean fieldReConstructible = Optional
							.ofNullable(attributesViaBeanInfo.get(f.getName()))
							.map(d -> d.isWritable())
							.orElse(true);

					if (!fieldReConstructible) {
						fieldProperties.put(f.getName(), f);
					}
				}
			}
		}
		return fieldProperties;
	}

	/**
	 * Replaces any earlier entry; the presence of a class key changes how getConstructorParameters
	 * selects fields.
	 */
	protected void addPredefinedConstructorParameter(final Class clazz, final Map<String, Optional<Object>> cons) {
		predefinedConstructorParameters.put(clazz, cons);
	}

	public Map<Class, Map<String, Optional<Object>>> getPredefinedConstructorParameters() {
		return Collections.unmodifiableMap(predefinedConstructorParameters);
	}

	/**
	 * Handles only PublicKey and X509Certificate targets. Each top-level field of the element that
	 * contains the key node is decoded, and the last such field wins. Returns null for any other
	 * class or when nothing matches, which lets callers fall back to other ways of reading the
	 * value.
	 */
	@Override
	public Object customizedDeserializationProcess(final Object container, final JsonNode element,
			final Class elementClass) {
		Object resultObject = null;

		if (PublicKey.class.isAssignableFrom(elementClass)) {
			Iterator iterator = element.fieldNames();
			while (iterator.hasNext()) {
				JsonNode fieldNode = element.path((String) iterator.next());
				if (fieldNode.has(RevocationRequest.A(""))) {
					String encodedKey = fieldNode.get(RevocationRequest.A("")).asText();
					try {
						resultObject = RestHelper.getPublicKeyFromString(encodedKey);
					} catch (NoSuchAlgorithmException | InvalidKeySpecException | RuntimeException e) {
						// The decoding error is not chained; only the encoded text goes into the
						// message.
						throw new IllegalArgumentException(RevocationRequest.A("") + encodedKey);
					}
				}
			}
		} else if (X509Certificate.class.isAssignableFrom(elementClass)) {
			Iterator iterator = element.fieldNames();
			while (iterator.hasNext()) {
				JsonNode fieldNode = element.path((String) iterator.next());
				if (fieldNode.has(RevocationRequest.A(""))) {
					final String encodedCertificate = fieldNode.get(RevocationRequest.A("")).asText();
					try {
						resultObject = RestHelper.getX509CertificateFromString(encodedCertificate);
					} catch (NoSuchAlgorithmException | CertificateException | InvalidKeySpecException | RuntimeException e) {
						throw new IllegalArgumentException(RevocationRequest.A("") + encodedCertificate);
					}
				}
			}
		}

		return resultObject;
	}

	@Override
	public JsonNode getJsonDataSetNode() {
		return jsonDataSetNode;
	}

	@Override
	public void setJsonDataSetNode(final JsonNode jsonDataSet_) {
		jsonDataSetNode = jsonDataSet_;
	}

	/**
	 * A name containing the marker text is loaded directly as a fully qualified class; any other
	 * name goes through getClass. Both paths throw IllegalArgumentException where getClass would
	 * return null.
	 */
	@Override
	public Class getProxyClass(String s) {
		Class clas;
		if (s.contains(RevocationRequest.A(""))) {
			try {
				clas = Class.forName(s);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(RevocationRequest.A("") + s, e);
			}
		} else {
			clas = getClass(s);
			if (clas == null) {
				throw new IllegalArgumentException(RevocationRequest.A("") + s);
			}
		}
		return clas;
	}

	/**
	 * Public fields, inherited ones included, are entered first as Field objects. Bean properties
	 * then replace any entry with the same name with an AttributeDescriptor, e.g. a public field
	 * "x" that also has a property "x" ends up as its descriptor. If introspection fails, only the
	 * public fields remain.
	 */
	@Override
	public Map<String, Object> getPOJOfields(final Class<?> pojoClass, final Map<String, Field> fieldsToSkip) {

		final Map<String, Object> pojoFields = new HashMap<>();
		for (final Field field : pojoClass.getFields()) {
			pojoFields.put(field.getName(), field);
		}

		try {
			pojoFields.putAll(AttributeExtractor.getAttributesViaBeanInfo(pojoClass));
		} catch (final IntrospectionException e) {

		}

		for (final String propertyName : fieldsToSkip.keySet()) {
			try {
				pojoFields.remove(propertyName);
			} catch (final Exception e) {
				logger.error(e.getMessage());
			}
		}
		// Aliases are added after the skipped names are removed, so an alias pointing at a skipped
		// or absent name maps to null.
		if (mappedFieldNames.containsKey(pojoClass)) {
			final Map<String, String> mappedFieldsOfJavaClass = mappedFieldNames.get(pojoClass);

			for (final String key : mappedFieldsOfJavaClass.keySet()) {
				pojoFields.put(key, pojoFields.get(mappedFieldsOfJavaClass.get(key)));
			}
		}

		return pojoFields;
	}

	/**
	 * Tries the no-argument constructor first and returns an empty parameter map when it works.
	 * Otherwise the constructor is chosen from getConstructorParameters and called with the
	 * resolved values. While the id is pending, construction is skipped and a null POJO comes back
	 * together with the parameter map.
	 */
	@Override
	public Pair<Object, Map<String, Field>> createPOJO(final Class<?> pojoClass, final String id, final JsonNode JSON) {
		Object pojo = null;
		Map<String, Field> parameters = Collections.EMPTY_MAP;
		try {
			// Class.newInstance passes on any exception thrown by the constructor itself. Only
			// InstantiationException and IllegalAccessException, such as for a missing no-argument
			// constructor, lead to the constructor path.
			pojo = pojoClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			Map<String, Object> arguments = null;
			Constructor c;
			parameters = getConstructorParameters(pojoClass);

			final Class[] types = parameters.values().stream().map(Field::getType).collect(Collectors.toList())
					.toArray(new Class[parameters.size()]);

			try {
				// Needs a public constructor whose parameter types match the field types exactly
				// and in the same order.
				c = pojoClass.getConstructor(types);
			} catch (NoSuchMethodException | SecurityException noSuchMethodException) {
				throw new UnsupportedOperationException(
						RevocationRequest.A("") + pojoClass.getCanonicalName() +
								Arrays.stream(types)
										.map(Class::getSimpleName).collect(Collectors.joining(RevocationRequest.A(""),
												RevocationRequest.A(""), RevocationRequest.A(""))),
						noSuchMethodException);
			}

			try {
				// Checks for a pending id before resolving arguments, so an id that is already
				// waiting is not tried again here.
				if (!getPendingItems().contains(id)) {
					final Map<String, Object> parameterValues = getConstructorParameterValues(id, parameters,
							pojoClass);
					arguments = parameterValues;
					pojo = c.newInstance(
							parameters.keySet().stream()
									.map(p -> parameterValues.get(p))
									.map(p -> p instanceof Optional ? ((Optional) p).orElse(null) : p)
									.toArray());
				}

			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NullPointerException e1) {
				throw new UnsupportedOperationException(RevocationRequest.A("") + c.getDeclaringClass() +
						RevocationRequest.A("") +
						Optional.ofNullable(arguments).map(Map::values)
								.map(values -> values.stream().map(Object::toString)
										.collect(Collectors.joining(RevocationRequest.A(""))))
								.orElse(EMPTY) +
						RevocationRequest.A("")
						, e1);
			}
		}
		return Pair.of(pojo, parameters);
	}

	@Override
	public CustomJsonProvider getCustomJsonProvider() {
		// Not synchronized; the provider is created on the first call that finds none.
		if (customJsonProvider == null) {
			customJsonProvider = new CustomJsonProvider();
		}
		return customJsonProvider;
	}

	protected final void setCustomJsonProvider(final CustomJsonProvider customJsonProvider) {
		this.customJsonProvider = customJsonProvider;
	}

	/**
	 * Predefined values go in first. The JSON object under the instance id is then walked field by
	 * field, and each field that names a constructor parameter is resolved. For each one, the
	 * deserializer's configuration is tried first, then customizedDeserializationProcess, then
	 * container, custom-mapper or parse paths. A text that cannot be parsed is looked up as an
	 * already resolved object; if it is not found, the id becomes pending and the walk stops.
	 */
	protected Map<String, Object> getConstructorParameterValues(final String instanceId,
			final Map<String, Field> constructorParameters, final Class sourceJavaClass) {
		final Map<String, Object> arguments = new LinkedHashMap<>();
		final Map<String, Object> resolvedArguments = new HashMap<>();

		if (predefinedConstructorParameters != null && predefinedConstructorParameters.containsKey(sourceJavaClass)) {
			final Map<String, Optional<Object>> predefinedArgs = predefinedConstructorParameters.get(sourceJavaClass);
			for (final Field parameter : constructorParameters.values()) {
				final String parameterName = parameter.getName();
				final Optional<Object> predefinedArg = predefinedArgs.get(parameterName);
				if (predefinedArg.isPresent()) {
					arguments.put(parameterName, predefinedArg.get());
					resolvedArguments.put(parameterName, predefinedArg.get());
				} else {
					// An empty Optional reserves the name so it appears in the result even when
					// the JSON never supplies it.
					resolvedArguments.put(parameterName, Optional.empty());
				}

			}
		}
		if (!constructorParameters.isEmpty()) {
			int resolved = 0;
			final JsonNode jsonMap = jsonDataSetNode.path(instanceId);
			final Iterator<String> parameterNames = jsonMap.fieldNames();

			while (parameterNames.hasNext()) {
				final String parameterName = parameterNames.next();
				// set when a value refers to an object that is not deserialized yet
				boolean pending = false;
				final Field constructorParameter = constructorParameters.get(parameterName);
				JsonNode jsonNodeconstructorParameter;
				Field constructorParameterType;
				if (constructorParameter != null) {
					// When the value carries a "ref" child, that reference node is resolved
					// instead of the value itself.
					if (jsonMap.path(parameterName).path("ref").isMissingNode()) {
						jsonNodeconstructorParameter = jsonMap.path(parameterName);
						constructorParameterType = constructorParameter;
					} else {
						jsonNodeconstructorParameter = jsonMap.path(parameterName).path("ref");
						constructorParameterType = constructorParameter;
					}
					Class<?> fieldClass = constructorParameterType.getType();
					Object typeClass = getDeserializer().getDeserializationConfig()
							.getFieldValue(fieldClass, jsonNodeconstructorParameter);

					// null from getFieldValue means the value is not handled there, so the more
					// specific paths are tried next.
					if (typeClass == null) {
						ObjectMapper customObjectMapper = getCustomJsonProvider().getContext(fieldClass);
						typeClass = getDeserializer().getDeserializationConfig()
								.customizedDeserializationProcess(null, jsonNodeconstructorParameter, fieldClass);
						if (typeClass == null) {
							// Collection branch: taken only when the node under the EMPTY key
							// exists and the declared type is a Collection.
							if (jsonNodeconstructorParameter.get(EMPTY) != null &&
									Collection.class.isAssignableFrom(fieldClass)) {
								final Pair<String, Object> createContainer = getDeserializer()
										.getDeserializationConfig().createContainer(
												fieldClass, Optional.empty(), parameterName);
								final Collection contain = (Collection) createContainer.getRight();
								final JsonNode contentNodeMetPOJO = jsonNodeconstructorParameter.path(EMPTY);
								// asLong(0) gives 0 for a missing or non-numeric count, leaving
								// the container empty. A missing type node makes asText return
								// "String", which getClass resolves to String.class from the
								// registry.
								if (contentNodeMetPOJO.path(EMPTY).asLong(0) > 0) {
									final Class<?> elementClass = getDeserializer().getDeserializationConfig()
											.getClass(
													contentNodeMetPOJO.path(EMPTY).asText(String.class.getSimpleName()));

									for (final Iterator elements = jsonNodeconstructorParameter.path(EMPTY)
											.iterator(); elements.hasNext();) {
										final JsonNode element = (JsonNode) elements.next();
										Object elementValue = getDeserializer().getDeserializationConfig()
												.customizedDeserializationProcess(contain, element, elementClass);
										if (elementValue == null) {
											// The custom-deserializer test is made on the
											// container's declared type, not on the element class.
											if (getDeserializer().isCustomDeserializer(fieldClass)) {
												elementValue = customObjectMapper.convertValue(element,
														elementClass);
											} else {
												try {
													elementValue = customObjectMapper.readValue(
															RevocationRequest.A("") + element.asText()
																	+ RevocationRequest.A(""), elementClass);
												} catch (IOException e1) {
													// Text that fails to parse is treated as the id of
													// another object and looked up among the objects
													// already resolved in the execution context.
													if (deserializer.getExecCtx().getResolvedObjects()
															.containsKey(element.asText())) {
														elementValue = deserializer.getExecCtx().getResolvedObjects()
																.get(element.asText());
													} else {
														addPendingItem(instanceId);
														pending = true;
													}

												}
											}
										}

										// An element that is still pending is added as null.
										contain.add(elementValue);
									}
								}

								typeClass = contain;
							} else if (jsonNodeconstructorParameter.get("map") != null &&
									Map.class.isAssignableFrom(fieldClass)) {
								final Pair<String, Object> createContainer = getDeserializer()
										.getDeserializationConfig().createContainer(
												fieldClass, Optional.empty(), parameterName);
								final Map contain = (Map) createContainer.getRight();
								final JsonNode contentNodeMetPOJO = jsonNodeconstructorParameter.path(EMPTY);
								if (contentNodeMetPOJO.path(EMPTY).asLong(0) > 0) {
									final Class<?> elementClass = getDeserializer().getDeserializationConfig()
											.getClass(contentNodeMetPOJO.path(EMPTY)
													.asText(String.class.getSimpleName()));
									Iterator elements = jsonNodeconstructorParameter.path("map").iterator();

									while (elements.hasNext()) {
										final JsonNode elementMet = (JsonNode) elements.next();
										// An element object with no fields makes next() throw
										// NoSuchElementException.
										final String elementKey = (String) elementMet.fieldNames().next();

										final JsonNode element = elementMet.path(elementKey);

										Object elementValue = getDeserializer().getDeserializationConfig()
												.customizedDeserializationProcess(contain, element, elementClass);
										if (elementValue == null) {
											if (getDeserializer().isCustomDeserializer(fieldClass)) {
												elementValue = customObjectMapper.convertValue(
														element, elementClass);
											} else {
												try {
													elementValue = customObjectMapper.readValue(
															RevocationRequest.A("") + element.asText()
																	+ RevocationRequest.A(""),
															elementClass);
												} catch (IOException e2) {
													if (deserializer.getExecCtx().getResolvedObjects()
															.containsKey(element.asText())) {
														elementValue = deserializer.getExecCtx().getResolvedObjects()
																.get(element.asText());
													} else {
														addPendingItem(instanceId);
														pending = true;
													}
												}
											}
										}
										if (elementValue instanceof Pair) {
											contain.put(((Pair) elementValue).getKey(),
													((Pair) elementValue).getValue());
										} else {
											contain.put(elementKey, elementValue);
										}

									}

								}

								typeClass = contain;
							} else if (getDeserializer().isCustomDeserializer(fieldClass)) {
								typeClass = customObjectMapper.convertValue(jsonNodeconstructorParameter,
										constructorParameterType.getType());
							} else {
								try {
									typeClass = customObjectMapper.readValue(
											RevocationRequest.A("") + jsonNodeconstructorParameter.asText()
													+ RevocationRequest.A(""), fieldClass);
								} catch (IOException e3) {
									if (deserializer.getExecCtx().getResolvedObjects()
											.containsKey(jsonNodeconstructorParameter.asText())) {
										typeClass = deserializer.getExecCtx().getResolvedObjects()
												.get(jsonNodeconstructorParameter.asText());
									} else {
										addPendingItem(instanceId);
										pending = true;
									}
								}
							}
						}
					}

					if (logger.isTraceEnabled()) {
						logger.trace(RevocationRequest.A("") + parameterName + RevocationRequest.A("") + typeClass);
					}
					// Counts each JSON field that names a parameter, even one left null because it
					// is pending.
					resolved++;
					resolvedArguments.put(parameterName, typeClass);

				}

				// Rebuilt after every JSON field so the order follows constructorParameters. Names
				// not yet resolved map to null.
				arguments.clear();
				constructorParameters.keySet().forEach(pojoK -> {
					arguments.put(pojoK, resolvedArguments.get(pojoK));
				});
				// Predefined values do not count toward resolved. With three parameters and one
				// predefined, resolved can reach only two, so every JSON field is visited.
				if (resolved == constructorParameters.size()) {
					break;
				}
				// Stops at the first unresolved reference. The remaining JSON fields are not
				// visited until the id is tried again.
				if (pending) {
					break;
				}
			}
		}

		// Skipped when the id is pending, leaving the Optional entries as they are.
		if (!getPendingItems().contains(instanceId)) {
			final Set<String> keys = arguments.keySet();
			for (final String key : keys) {
				final Object value = arguments.get(key);
				if (value instanceof Optional) {
					// replace Optional wrapper with a null
					if (!((Optional) value).isPresent()) {
						arguments.put(key, null);
						return arguments;
					}
				}
			}

		}
		return arguments;
	}

	/**
	 * Returns the name unchanged; setPOJOfieldValue passes every setter name through it.
	 */
	private String resolveName(String methodName, final Class<?> pojoClass) {
		return methodName;
	}

	/**
	 * The cast to T is erased, so the original Throwable, checked or not, leaves the method
	 * undeclared. The RuntimeException return type lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
