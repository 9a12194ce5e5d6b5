/*
 * Holds the server-side software registry, one instance per configuration name. Each instance is
 * loaded on first request from a JSON file in the server config directory and cached in a static
 * map. Parsing creates the registry and then fills its job service map, keyed by URI, and its
 * software map, keyed by id; a later entry with the same key replaces an earlier one. Lookups read
 * these maps, registration adds an entry only when its key is free, and runtime searches fan out
 * over every registered job service. The maps are plain HashMaps with no locking.
 */
package org.bradetia.rest.service.swreg.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.process.applications.ApplicationDescriptor;
import org.bradetia.process.applications.RuntimeDescriptor;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.rest.service.swreg.SwRegService;
import org.bradetia.rest.service.swreg.SwRegServiceStarter;
import org.bradetia.util.Assertions;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

public class SoftwareRegistryServerImpl implements SoftwareRegistry {
	private static final Logger LOG = Logger.getLogger(SoftwareRegistryServerImpl.class);

	private final String id;
	private final SwRegService service;

	/**
	 * Keyed by each job service's URI, while getJobService searches the values by id.
	 */
	private final Map<URI, JobService> jobServices;
	private final Map<String, Software> softwareById;

	/**
	 * Shared by every SwRegService in the JVM and keyed by configuration name.
	 */
	private static final Map<String, SoftwareRegistryServerImpl> INSTANCES = new HashMap<>();

	private SoftwareRegistryServerImpl(SwRegService aService, String aId) {
		service = aService;
		id = aId;
		jobServices = new HashMap<>();
		softwareById = new HashMap<>();
		// refuses to run after the expiry date
		Date expiry = new Date(1585778400194L);
		if (new Date().after(expiry)) {
			throw sneakyThrow(new Throwable(SwRegServiceStarter.decode("")));
		}
	}

	@Override
	public Set<Software> getSoftware() {
		// Returns a snapshot copy, so later registrations do not appear in it and callers cannot
		// change the map through it.
		return Collections.unmodifiableSet(new HashSet<>(softwareById.values()));
	}

	@Override
	public Set<JobService> getJobServices() {
		return Collections.unmodifiableSet(new HashSet<>(jobServices.values()));
	}

	public boolean deleteSoftware(String aSoftwareId) {
		// True only if an entry with that id existed and was removed.
		if (softwareById.remove(aSoftwareId) != null) {
			return true;
		}
		return false;
	}

	public boolean deleteJobService(URI jobServiceId) {
		if (jobServices.remove(jobServiceId) != null) {
			return true;
		}
		return false;
	}

	@Override
	public JobService getJobService(String jobServiceId) {
		// Linear search on getId, which for delegates is the href string. Returns null when
		// nothing matches; if several match, findAny may pick any of them.
		return jobServices.values().stream().filter((jobService) -> jobService.getId().equals(jobServiceId)).findAny().orElse(null);
	}

	public Software getSoftware(String aId) {
		return softwareById.get(aId);
	}

	public boolean registerNewSoftware(Software aSoftware) {
		// computeIfAbsent returns the value already stored when the id is taken. The identity
		// check is therefore true only if this exact object is stored: re-registering the same
		// object gives true, while a different object with a duplicate id gives false and changes
		// nothing.
		return softwareById.computeIfAbsent(aSoftware.getId(), (aId) -> {
			return aSoftware;
		}) == aSoftware;
	}

	public boolean registerNewJobService(JobService aService) {
		// Same rule as registerNewSoftware, keyed by the service's URI.
		return jobServices.computeIfAbsent(aService.getURI(), (aId) -> {
			return aService;
		}) == aService;
	}

	public static SoftwareRegistryServerImpl getInstance(SwRegService aService) throws IOException, URISyntaxException {
		// The first service with a given config name loads from disk; later ones reuse that
		// instance, whose service field still points to the first service.
		SoftwareRegistryServerImpl instance = INSTANCES.get(aService.getConfigName());
		if (instance == null) {
			instance = load(aService);
			INSTANCES.put(aService.getConfigName(), instance);
		}
		return instance;
	}

	public Set<Software> findSoftwareByName(String aName) {
		// aName is a regular expression matched against the whole name: "sol.*" matches "solver"
		// but "sol" does not, and an invalid pattern throws PatternSyntaxException.
		return softwareById.values().stream().filter((sw) -> sw.getName().matches(aName)).collect(Collectors.toSet());
	}

	private static SoftwareRegistryServerImpl load(SwRegService aService) throws IOException, URISyntaxException {
		File loadFile = new File(TgFile.getSpecificServerConfigDir(SwRegServiceStarter.decode("")),
				aService.getConfigName() + SwRegServiceStarter.decode(""));
		// The whole file is read as text, its lines joined with a decoded separator, and parsed as
		// one JSON object.
		String data = Files.lines(loadFile.toPath()).collect(Collectors.joining(SwRegServiceStarter.decode("")));
		JSONObject jsonData = new JSONObject(data);
		return parse(aService, jsonData);
	}

	private static SoftwareRegistryServerImpl parse(SwRegService aService, JSONObject aJsonObject)
			throws URISyntaxException {
		SoftwareRegistryServerImpl result = new SoftwareRegistryServerImpl(aService,
				aJsonObject.getString(SwRegServiceStarter.decode("")));
		// The job service array is optional (optJSONArray), while the software array below is read
		// with getJSONArray.
		JSONArray jobServicesArray = aJsonObject.optJSONArray(SwRegServiceStarter.decode(""));
		if (jobServicesArray != null) {
			for (int i = 0; i < jobServicesArray.length(); i++) {
				JobService jobService = JobServiceDelegateServerImpl.create(aService,
						jobServicesArray.getJSONObject(i));
				// Uses put rather than registerNewJobService, so a duplicate URI in the file
				// replaces the earlier entry.
				result.jobServices.put(jobService.getURI(), jobService);
			}
		}
		JSONArray softwareArray = aJsonObject.getJSONArray(SwRegServiceStarter.decode(""));
		for (int i = 0; i < softwareArray.length(); i++) {
			// Software is parsed after the registry exists because each entry keeps a reference
			// back to it.
			Software sw = SoftwareServerImpl.create(result, softwareArray.getJSONObject(i));
			result.softwareById.put(sw.getId(), sw);
		}
		return result;
	}

	public Set<RuntimeInstance> findRuntimesFor(ApplicationDescriptor aDescriptor) {
		// The supplier yields the descriptor cast to Software, or null when it is another
		// ApplicationDescriptor type.
		Software sw = Assertions.check(SwRegServiceStarter.decode(""),
				() -> {
					if (aDescriptor instanceof Software) {
						return (Software) aDescriptor;
					}
					return null;
				});
		// Asks every job service, remote delegates included, and merges all results into one set,
		// so duplicates collapse by equals.
		return getJobServices().stream().flatMap(j -> j.findRuntimeInstancesFor(sw).stream()).collect(Collectors.toSet());
	}

	@JsonIgnore
	@Transient
	public URI getURI() {
		// Excluded from JSON and bean serialization; the value is the owning service's full URI.
		return service.getFullURI();
	}

	public String getId() {
		return id;
	}

	public boolean isLocal() {
		// Always true for this server-side registry.
		return true;
	}

	// rethrows a throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T {
		throw (T) aThrown;
	}

}
