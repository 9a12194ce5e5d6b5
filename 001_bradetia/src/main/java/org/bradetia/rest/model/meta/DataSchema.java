/*
 * Adapts a named, versioned schema to the jdict Schema contract. Only two Schema members get
 * working defaults: the id is the name, and the complex types are the collection from getTypes.
 * The other defaulted getters and every setter throw UnsupportedOperationException, so the schema
 * is read-only through this interface unless an implementation overrides them.
 */
package org.bradetia.rest.model.meta;

import java.util.Collection;
import java.util.Set;

import org.bradetia.jdict.Schema;
import org.bradetia.rest.model.ca.RevocationRequest;

public interface DataSchema extends Schema {

	String getName();

	/**
	 * The id mirrors the name: a schema named "orders" has id "orders". Because setId throws, the
	 * two cannot drift apart through this interface.
	 */
	default String getId() {
		return getName();
	}

	String getDescription();

	default Collection getAnnotations() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default String getTargetNamespace() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	String getVersion();

	default Collection getElements() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	/**
	 * All types from getTypes count as complex types. No simple types are split out, and
	 * getSimpleTypes throws.
	 */
	default Collection getComplexTypes() {
		return getTypes();
	}

	default Collection getSimpleTypes() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default String getFinalDefault() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default String getBlockDefault() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	/**
	 * Overrides the Schema setter only to block it, which keeps getId tied to getName.
	 */
	@Override
	default void setId(String id) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void setAnnotations(Collection l) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void setTargetNamespace(String namespace) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	/**
	 * The version can only be read; its value comes solely from the implementation's getVersion.
	 */
	default void setVersion(String version) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void setElements(Collection l) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void setComplexTypes(Collection l) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void setSimpleTypes(Collection l) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void setFinalDefault(String finalDefault) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void setBlockDefault(String blockDefault) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	/**
	 * The fully qualified jdict Class avoids a clash with java.lang.Class, which is imported
	 * implicitly.
	 */
	Set<org.bradetia.jdict.Class> getTypes();

	org.bradetia.jdict.Class getType(String name);

	default org.bradetia.jdict.Package getPackage() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}
}
