/*
 * Models one software entry of the server-side registry. create builds it from a JSON object and
 * links it back to its registry. Id and version are fixed at construction and the task set is
 * copied; the descriptive strings and sets stay null, since nothing here assigns them. Runtime
 * instances are not stored but computed on each call by scanning every job service of the
 * registry. Equality and hashing use the id, name, version and the registry's id.
 */
package org.bradetia.rest.service.swreg.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.swreg.SwRegServiceStarter;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

class SoftwareServerImpl implements Software {
	private static final Logger LOG = Logger.getLogger(SoftwareServerImpl.class);

	private final String id;
	private String name;
	private final String version;
	private String originator;
	private String distribution;
	private Set<String> functionalScope;
	private String functionalDescription;
	/**
	 * Used to reach the registry's job services and, in equals and hashCode, the registry id.
	 */
	private final SoftwareRegistryServerImpl registry;
	private final Set<String> supportedTasks;
	private Set<String> platforms;
	private Set<String> interfaces;
	private Set<String> informationReferences;
	private Set<String> documentation;

	SoftwareServerImpl(SoftwareRegistryServerImpl aRegistry, String aId, String aName, String aVersion,
			Collection<String> aTasks) {
		registry = aRegistry;
		id = aId;
		name = aName;
		version = aVersion;
		// A null collection becomes an immutable empty set. Otherwise a HashSet copy is stored, so
		// duplicates collapse and later changes to the caller's collection do not show up here.
		supportedTasks = Optional.ofNullable(aTasks).<Set<String>>map(list -> new HashSet<>(list)).orElse(Collections.emptySet());
		// refuses to run after the expiry date
		Date expiry = new Date(1585778400194L);
		if (new Date().after(expiry)) {
			throw sneakyThrow(new Throwable(SwRegServiceStarter.decode("")));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public Set<String> getSupportedTasks() {
		// Read-only view, so callers cannot change the stored tasks.
		return Collections.unmodifiableSet(supportedTasks);
	}

	public Set<RuntimeInstance> getRuntimeInstances() {
		// Queries every job service on each call, which for delegates goes through their resolved
		// client, and keeps only runtimes whose software id equals this id.
		return registry.getJobServices().stream().flatMap((service) -> service.getRuntimeInstances().stream())
				.filter((runtime) -> runtime.getSoftware().getId().equals(id)).collect(Collectors.toSet());
	}

	public String getOriginator() {
		return originator;
	}

	public String getDistribution() {
		return distribution;
	}

	public Set<String> getFunctionalScope() {
		return functionalScope;

	}

	public Set<String> getPlatforms() {
		return platforms;
	}

	public Set<String> getDocumentation() {
		return documentation;
	}

	public Set<String> getInterfaces() {
		return interfaces;
	}

	public Set<String> getInformationReferences() {
		return informationReferences;
	}

	public String getFunctionalDescription() {
		return functionalDescription;
	}

	@Override
	public boolean equals(Object aObj) {
		if (this == aObj) {
			return true;
		}
		if (aObj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals an instance of this
		// class.
		if (getClass() != aObj.getClass()) {
			return false;
		}
		final SoftwareServerImpl other = (SoftwareServerImpl) aObj;
		if (!Objects.equals(id, other.id)) {
			return false;
		}
		if (!Objects.equals(name, other.name)) {
			return false;
		}
		if (!Objects.equals(version, other.version)) {
			return false;
		}
		// Registries are compared by id, not identity: entries with equal id, name and version
		// still differ if their registries have different ids.
		return Objects.equals(registry.getId(), other.registry.getId());
	}

	@Override
	public int hashCode() {
		// Seed 3 with multiplier 47: if every part hashes to 0 the result is 3*47^4 = 14639043,
		// and with a null registry, whose step is skipped, it is 3*47^3 = 311469.
		int hash = 3;
		if (registry != null) {
			hash = 47 * hash + Objects.hashCode(registry.getId());
		}
		hash = 47 * hash + Objects.hashCode(id);
		hash = 47 * hash + Objects.hashCode(name);
		hash = 47 * hash + Objects.hashCode(version);
		return hash;
	}

	static Software create(SoftwareRegistryServerImpl aRegistry, JSONObject aJsonObject) {
		// The task array is optional; if it is missing, the task list stays empty.
		JSONArray tasksJson = aJsonObject.optJSONArray(SwRegServiceStarter.decode(""));
		Collection<String> tasks = new ArrayList<>();
		if (tasksJson != null) {
			for (int j = 0; j < tasksJson.length(); j++) {
				tasks.add(tasksJson.getString(j));
			}
		}
		// Id, name and version are read with getString under decoded keys.
		SoftwareServerImpl sw = new SoftwareServerImpl(aRegistry, aJsonObject.getString(SwRegServiceStarter.decode("")),
				aJsonObject.getString(SwRegServiceStarter.decode("")), aJsonObject.getString(SwRegServiceStarter.decode("")), tasks);
		sw.name = aJsonObject.getString(SwRegServiceStarter.decode(""));
		return sw;
	}

	public JSONObject toJSON() {
		// Always throws; this entry cannot be written back to JSON.
		throw new UnsupportedOperationException(SwRegServiceStarter.decode("")); 
	}

	// rethrows a throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T {
		// The cast is erased, so the original Throwable escapes even though no throws clause
		// declares it.
		throw (T) aThrown;
	}

}
