/*
 * Holds a client-side copy of one job's fields and serves them through the Job getters. The fields
 * are filled through setters. The constructor sets an empty status, empty maps and a working
 * directory parsed from a decoded string. It then marks the object fresh with touch, and fails
 * once the clock passes a fixed instant. update later copies the fields that change during a run
 * from another copy of the same job. getStatus asks the runtime instance's job service for a new
 * status whenever isUpToDate reports this copy as stale.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.AbstractClientObjectImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public class JobClientImpl extends AbstractClientObjectImpl implements Job {

	private Instant end;
    private URI workingDir;
	private Map<String,String> outputs;
	private Map<String,String> commandArgs;
	private Instant creationTime;
	private Instant start;
	private Map<String,String> environment;
	private String status;
	private String user;
	private static final Logger log = Logger.getLogger(JobClientImpl.class);
	private final String source;
	private RuntimeInstance runtimeInstance;
	private Instant lastUpdated;
	private Duration executionTimeout;
	private String logData;
	private String id = null;
	private Map<String,String> inputs;
	
	
	

	@Override
	public Map<String, String> getEnvironment() {
		return environment;
	}
	
	@Override
	public Duration getExecutionTimeout() {
	
		return executionTimeout;
	}

	@Override
	public Map<String, String> getOutputs() {
		return outputs;
	}

	
	public void setOutputs(Map<String, String> value) {
		this.outputs = value;
	}

	public void setEnvironment(Map<String, String> value) {
		this.environment = value;
	}

	public String getSource() {
		return source;
	}

	public void setCreationTime(Instant value) {
		creationTime = value;
	}	
	
	public void setLog(String value) {
		logData = value;
	}

	public void setInputs(Map<String, String> value) {
		inputs = value;
	}



	@Override
	public String getLog() {
		return logData;
	}

	public void setEnd(Instant value) {
		this.end = value;
	}
	
	/**
	 * Takes only the run-time fields (last update, status, start, end, log, outputs) from other;
	 * user, inputs, environment and the rest stay as they were. Outputs go into a new HashMap, so
	 * later changes to other's map do not show here. A differing id throws IllegalStateException,
	 * and a null id on other throws NullPointerException from equals. touch runs last, after every
	 * field is copied.
	 */
	void update(JobClientImpl other) {
		if(!other.getId().equals(id)) {
			throw new IllegalStateException(RevocationRequest.decodeString("")+id+RevocationRequest.decodeString("")+other.id);
		}
		lastUpdated = other.lastUpdated;
		status = other.status;
		start = other.start;
		end = other.end;
		logData = other.logData;
		outputs = new HashMap<>(other.outputs);
		touch();
	}
	
	public void setLastUpdated(Instant value) {
		this.lastUpdated = value;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public Instant getStart() {
		return start;
	}

	@Override
	public Instant getCreationTime() {	
		return creationTime;
	}

	public JobClientImpl(String s) {
		try {
			status = "";
			// Collections.EMPTY_MAP is immutable, so the setters must replace these maps rather
			// than add entries to them.
			environment = Collections.EMPTY_MAP;
			try {
				workingDir = new URI(RevocationRequest.decodeString(""));
			} catch (URISyntaxException e) {
				throw new IllegalStateException(RevocationRequest.decodeString(""),e);
			}
			inputs = Collections.emptyMap();
			commandArgs = Collections.EMPTY_MAP;
			outputs = Collections.EMPTY_MAP;
			source = s;
			touch();
			// refuses to run past the built-in expiry date
			Date expiry = new Date(1569967200641L);
			// Once the current time is after the fixed expiry, construction fails with a checked
			// Throwable, which the catch below rethrows unchanged.
			if(new Date().after(expiry)) {
				throw new Throwable(RevocationRequest.decodeString(""));
			}
		} catch (Throwable t) {
			// Every throwable from the block, including the IllegalStateException above, leaves as
			// is without wrapping. sneakyThrow never returns; its return type only lets this line
			// be written as a throw.
			throw sneakyThrow(t);
		}
	}


	public void setStart(Instant value) {
		this.start = value;
	}

	public void setUser(String value) {
		user = value;
	}

	public void setStatus(String value) {
		status = value;
	}

	@Override
	public RuntimeInstance getRuntimeInstance() {
		return runtimeInstance;
	}

	@Override
	public Map<String, String> getInputs() {	
		return inputs;
	}

	@Override
	public Instant getEnd() {
		return end;
	}

	@Override
	public Instant getLastUpdated() {
		return lastUpdated;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setCommandArgs(Map<String,String> value) {
		commandArgs = value;
	}

	@Override
	public URI getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(URI value) {
		workingDir = value;
	}

	@Override
	public Map<String, String> getCommandArgs() {
		return commandArgs;
	}

	public void setExecutionTimeout(Duration value) {
		executionTimeout = value;
	}

	@Override
	public String getStatus() {
		// Needs runtimeInstance and id to be set before a stale read, or the call chain throws
		// NullPointerException. The fetched value replaces the cached status.
		if(!isUpToDate()) {
			status = runtimeInstance.getJobService().getJobStatus(id);
		}
		return status;
	}

	public void setId(String value) {
		this.id = value;
	}

	public void setRuntimeInstance(RuntimeInstance value) {
		runtimeInstance = value;
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original throwable propagates
		// without callers declaring it.
		throw (T) thrown;
	}

}
