/*
 * Extends the default deserialization config so JSON resources for database instances, sources,
 * contexts, extents, objects and object versions become client-side implementation objects, most
 * of them built or looked up from a URI string read from the JSON node. createPOJO reads the entry
 * for the request URI from the shared data-set node and tests the target type against each model
 * interface in turn. customizedDeserializationProcess and getFieldValue resolve nested values to
 * instances that are already known. getClass and getProxyClass map short type names to these
 * classes, while createObjectInstance and getProxyFactory link bound objects to the ObjectSet
 * layer.
 */
package org.bradetia.rest.client.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.jeb.JEBException;
import org.bradetia.jeb.NoSuchImplementationException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.base.mapping.deserialization.l;
import org.bradetia.rest.client.data.model.DbContextClientImpl;
import org.bradetia.rest.client.data.model.DbContextClientProxy;
import org.bradetia.rest.client.data.model.DbExtentClientImpl;
import org.bradetia.rest.client.data.model.DbExtentClientProxy;
import org.bradetia.rest.client.data.model.DbInstanceClientImpl;
import org.bradetia.rest.client.data.model.DbInstanceClientProxy;
import org.bradetia.rest.client.data.model.DbObjectClientImpl;
import org.bradetia.rest.client.data.model.DbObjectClientProxy;
import org.bradetia.rest.client.data.model.DbObjectVersionClientImpl;
import org.bradetia.rest.client.data.model.DbSourceClientImpl;
import org.bradetia.rest.client.data.model.DbSourceTemplate;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.rest.service.basic.F;
import org.bradetia.util.Assertions;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

public class DataDeserializationConfig extends DefaultDeserializationConfig {

	private static final Logger logger = Logger.getLogger(DataDeserializationConfig.class);

	
	/**
	 * The branches are tested in order and the first match wins, so a type that implements several
	 * of these interfaces takes the earliest one. Each result is paired with the type's
	 * constructor-parameter fields.
	 */
	@Override
	public Pair<Object, List<Field>> createPOJO(final Class<?> type,
			final String uri, final JsonNode tree) {

		// + Resolve client side references to proxies
		final JsonNode dataSetNode = this.getJsonDataSetNode();
		// The data-set node must hold an entry for uri; if it does not, node is null and the
		// node.get calls in the branches below throw NullPointerException.
		final JsonNode node = dataSetNode.get(uri);

		if (DbInstance.class.isAssignableFrom(type)) {
			final List<Field> l = this.getConstructorParameters(type);
			// The instance is built from two text fields of the node, not from constructor
			// parameters.
			return Pair.of(DbInstanceClientImpl.of(node.get("").asText(),
					node.get(F.J("")).asText()), l);
		}

		final Class<DbSourceTemplate> DbSourceTemplateClass = DbSourceTemplate.class;
		if (DbSourceTemplateClass.isAssignableFrom(type)) {
			// The values come back in the order of l, and the first four are turned into strings
			// with toString, so l needs at least four entries and none of these values may be
			// null.
			final List<Field> l = this.getConstructorParameters(type);

			// get parameter values

			final Object[] constparams = getConstructorParameterValues(uri, l,
					type);

			// currently hard coded constructor for DbSourceTemplate

			final DbSourceTemplate impl = new DbSourceTemplate(null,
					constparams[0].toString(), constparams[1].toString(),
					constparams[2].toString(), constparams[3].toString());

			return Pair.of(impl, l);
		}

		final Class<DbSource> dbSourceClass = DbSource.class;
		if (dbSourceClass.isAssignableFrom(type)) {
			final List<Field> l = this.getConstructorParameters(type);

			final JsonNode nameNode;
			// special encoding for empty source
			if ((nameNode = node.get("")) == null) {
				// A node without the name field stands for an empty source, which is built from a
				// null POID rather than from a name.
				return Pair.of(DbSourceClientImpl
						.of((org.bradetia.binding.POID) null), l);
			}
			return Pair
					.of(DbSourceClientImpl.of(nameNode.asText()), l);
		}

		final Class<DbContext> dbContextClass = DbContext.class;
		if (dbContextClass.isAssignableFrom(type)) {
			final List<Field> l = this.getConstructorParameters(type);

			final String poiduri = node.get("").asText();

			return Pair.of(DbContextClientImpl.of(poiduri), l);
		}

		final Class<DbExtent> dbExtentClass = DbExtent.class;
		if (dbExtentClass.isAssignableFrom(type)) {
			final List<Field> l = this.getConstructorParameters(type);

			final String poiduri = node.get("").asText();
			return Pair.of(DbExtentClientImpl.of(poiduri), l);
		}

		final Class<DbObject> dbObjectClass = DbObject.class;
		if (dbObjectClass.isAssignableFrom(type)) {
			final List<Field> l = this.getConstructorParameters(type);

			final String poiduri = node.get("").asText();
			return Pair.of(DbObjectClientImpl.of(poiduri), l);
		}

		final Class<DbObjectVersion> dbObjectVersionClass = DbObjectVersion.class;
		if (dbObjectVersionClass.isAssignableFrom(type)) {
			final List<Field> l = this.getConstructorParameters(type);

			final String poiduri = node.get("").asText();
			return Pair.of(DbObjectVersionClientImpl.of(poiduri), l);
		}

		// Types that match none of the model interfaces get the base behaviour.
		return super.createPOJO(type, uri, tree);
	}

	/**
	 * Only a text node assigned to a DbInstance type is resolved here: its text is the key passed
	 * to DbInstanceClientImpl.lookup, so the instance must already be registered.
	 */
	@Override
	public Object getFieldValue(final Class type, final JsonNode node) {

		if (DbInstance.class.isAssignableFrom(type) && node instanceof TextNode) {
			if (node.isMissingNode())
				return null;
			return DbInstanceClientImpl.lookup(node.asText());
		}
		return super.getFieldValue(type, node);
	}

	/**
	 * This checks the concrete client implementation classes; each branch reads one text field of
	 * jn and returns the existing object that lookup finds for it, while DbSourceTemplate yields
	 * null.
	 */
	@Override
	public Object customizedDeserializationProcess(final JsonNode jn,
			final Class type) {

		if (DbInstanceClientImpl.class.isAssignableFrom(type)) {
			final String cc = jn.get("").asText();
			final DbInstanceClientImpl impl = DbInstanceClientImpl.lookup(cc);
			return impl;
		}
		if (DbSourceTemplate.class.isAssignableFrom(type)) {
			return null; // not needed, but need to return something
		}

		if (DbContextClientImpl.class.isAssignableFrom(type)) {
			final String poiduri = jn.get("").asText();

			final DbContextClientImpl impl = DbContextClientImpl
					.lookup(poiduri);
			return impl;
		}

		if (DbExtentClientImpl.class.isAssignableFrom(type)) {
			final String poiduri = jn.get("").asText();

			final DbExtentClientImpl impl = DbExtentClientImpl.lookup(poiduri);
			return impl;
		}

		if (DbObjectClientImpl.class.isAssignableFrom(type)) {
			final String poiduri = jn.get("").asText();

			final DbObjectClientImpl impl = DbObjectClientImpl.lookup(poiduri);
			return impl;
		}

		if (DbObjectVersionClientImpl.class.isAssignableFrom(type)) {
			final String poiduri = jn.get("").asText();

			final DbObjectVersionClientImpl impl = DbObjectVersionClientImpl
					.lookup(poiduri);
			return impl;
		}

		return super.customizedDeserializationProcess(jn, type);
	}

	/**
	 * The data-set node given to the base class is the one createPOJO later reads through
	 * getJsonDataSetNode.
	 */
	public DataDeserializationConfig(final ResourceDeserializer mapper,
			final JsonNode dataSetNode, final String requestId) {
		super(mapper, dataSetNode);

		// If the current time is after the fixed instant, the Throwable is rethrown unchecked
		// through sneakyThrow and construction fails.
		try {
			final Date expiration_date = new Date (1554156000872L);
			final Date now = new Date();
			if ( now.after (expiration_date) )
				throw new Throwable ( F.J("") );

		}
		catch (final Throwable t) {
			throw sneakyThrow (t);
		}
		
	}
	
	/**
	 * Attributes the accessor reports as not writable are skipped without error instead of
	 * reaching the base setter.
	 */
	@Override
	public void setObjectInstanceField(final AttributeAccessor obj,
			final Class containerType, final String name, final Object value)
			throws IllegalStateException{
	if(obj.isWritable(name))
		super.setObjectInstanceField(obj, containerType, name, value);
		
	}

	
	@Override
	public Object createProxy(final JsonNode jsonNode) {
		return super.createProxy(jsonNode);
	}

	/**
	 * Four fixed short names map to client proxy classes; any other name gets ErmFactory's package
	 * name and a separator in front of it before the base lookup.
	 */
	@Override
	public Class getProxyClass(final String shortName) {

		if (shortName.equals(F.J(""))) {
			return DbInstanceClientProxy.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbContextClientProxy.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbExtentClientProxy.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbObjectClientProxy.class;
		}

		return super.getProxyClass(ErmFactory.class.getPackage().getName()+F.J("")+shortName);
	}

	@Override
	public Class getClass(final String shortName) {

		// Rejects a null or empty shortName before any matching takes place.
		Assertions.isTrue(F.J(""),StringHelper.isNotEmpty(shortName));
		if (shortName.equals(F.J(""))) {
			return DbInstanceClientImpl.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbSourceTemplate.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbSourceClientImpl.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbContextClientImpl.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbExtentClientImpl.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbObjectClientImpl.class;
		}
		if (shortName.equals(F.J(""))) {
			return DbObjectVersionClientImpl.class;
		}

		// A name not among the fixed ones is loaded as it stands if it contains the checked
		// substring, or otherwise with a prefix; if loading fails, the name is appended to an
		// IllegalStateException that keeps the cause.
		try {
			if(shortName.contains(F.J(""))){
				return Class.forName(shortName);
			}
			final Class c = Class.forName(F.J("")
					+ shortName);
			return c;
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException(F.J("") + shortName,
					e);
		}
	}

	/**
	 * Builds a POID from uri, the type name, cc and ts, and reuses the first instance that
	 * ObjectSet.lookupAll returns for it. Only when none is found does ErmFactory create a new
	 * instance in the default object set, using ts's version string.
	 */
	@Override
	public <T extends ObjectInstance> T createObjectInstance(final String uri,
			final Class<T> type, final String cc, final TimeStamp ts) {
		final ObjectSet _default = ObjectSet.getDefaultObjectSet();

		final POID poidArg = new POID(uri, type.getName(), cc, ts);
		final List instances = ObjectSet.lookupAll(poidArg);
		if (instances.isEmpty()) {
			final T instance = (T) ErmFactory.create(type, _default,
					uri, cc, ts.getVersionString());
			return instance;
		}

		return (T) instances.iterator().next();

	}

	/**
	 * For BoundObjectInstance types, the factory from l.D gets an ObjectSet only while J() returns
	 * null, so one that is already set is kept. The new set runs in REPLICA mode with default
	 * versioning, and its second name argument ends with the current time version string.
	 */
	@Override
	public org.bradetia.rest.base.mapping.deserialization.F getProxyFactory(final Class pojoClass) {

		if (BoundObjectInstance.class.isAssignableFrom(pojoClass)) {
			final l factory = l.D(pojoClass);
			if (factory.J() == null)
				try {
					
					factory.J(ObjectSet.getInstance(
							F.J(""),
							F.J("")
									+ TimeStamp.currentTimeVersionString(),
							ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null));
				} catch (NoSuchImplementationException | IOException | JEBException e) {
					// The failure to open the set becomes an IllegalStateException that does not
					// carry the original exception as its cause.
					throw new IllegalStateException(
							F.J(""));
				}
			return factory;
		}
		return super.getProxyFactory(pojoClass);
	}

	/**
	 * Rethrows t unchanged; because the cast to T is erased, a checked Throwable passes through
	 * without being declared.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow (final Throwable t) throws T {
        throw (T) t;
	}
	
}
