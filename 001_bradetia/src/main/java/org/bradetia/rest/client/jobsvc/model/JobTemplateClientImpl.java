/*
 * A RemoteJobClientImpl subtype on which nearly every job accessor and mutator throws
 * UnsupportedOperationException, while getData and getState return null. The superclass
 * constructor runs first with the same source string, so its field defaults and its own clock
 * check happen before this class's check. No state is added here. Callers that treat these objects
 * as ordinary remote jobs get exceptions on most calls, including updateFrom, so such an object
 * cannot be refreshed from another job's data.
 */
package org.bradetia.rest.client.jobsvc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.ProcessingQueue;
import org.bradetia.process.Processor;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public class JobTemplateClientImpl  extends RemoteJobClientImpl   {
    private static final long serialVersionUID = 100120190517150001L;
    private static final Logger log = Logger.getLogger(JobTemplateClientImpl.class);

    /**
     * Lets any Throwable, checked or not, leave a method that has no throws clause. T is inferred
     * at the call site and the cast to T is unchecked after erasure, so the original object
     * propagates unchanged. The declared RuntimeException return is never produced, because the
     * method always throws.
     */
    private <T extends Throwable> RuntimeException sneakyThrow( Throwable real) throws T {
        throw (T) real;
    }


    /**
     * Jackson skips getters that carry JsonIgnore, and the Transient marker hides them from bean
     * introspection, so serializing the object does not call this throwing body. The same pair of
     * annotations appears on the other getters here.
     */
    @JsonIgnore
    @Transient
    public ProcessingQueue getQueue() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public void setRuntimeInstance(RuntimeInstance runtimeInstance) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @JsonIgnore
    @Transient
    public Processor getProcessor() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @JsonIgnore
    @Transient
    public boolean isFailed() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public void setLastUpdated(Instant lastUpdated) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Deprecated
    public void setStartDate() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

   @Deprecated
    public void setEndDate() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setEnd(Instant end) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }


    /**
     * Returns null instead of throwing, so callers asking for the request data get no value and
     * must handle null themselves.
     */
    @JsonIgnore
    @Transient
    @Override
    public JobRequest getData() {
        return null;
    }

    /**
     * Takes the same source string as the superclass. After super(src) has already checked the
     * clock, this constructor repeats the check. If the current time is later than the fixed
     * epoch-millisecond instant, a plain Throwable escapes through sneakyThrow and no object is
     * returned.
     */
    public JobTemplateClientImpl(String src) {
        super(src);
        Date expiration = new Date(1585778400628L);
        boolean fire = new Date().after(expiration);
        if ( fire )
            sneakyThrow( new Throwable( RevocationRequest.decodeString( "") ));
    }

    @JsonIgnore
    @Transient
    @Override
    public Instant getStart() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @JsonIgnore
    @Transient
    @Deprecated
    public Date getStartDate() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @JsonIgnore
    @Transient
    @Override
    public Instant getEnd() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

     @JsonIgnore
    @Transient
    @Deprecated
    public Date getEndDate() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @JsonIgnore
    @Transient
    @Override
    public Instant getLastUpdated() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @JsonIgnore
    @Transient
    @Override
    public RuntimeInstance getRuntimeInstance() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }


    @JsonIgnore
    @Transient
    public Throwable getFailureReport() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setFailureReport(Throwable failureReport) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }
    @JsonIgnore
    @Transient
    public String getProcessorId() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }


    @Override
    public void setState(Job.State state) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @JsonIgnore
    @Transient
    public boolean isDone() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    /**
     * Like getData, this returns null rather than throwing, so state checks on this object see no
     * state at all.
     */
    @JsonIgnore
    @Transient
    public Job.State getState() {
        return null;
    }



    public void setEnd() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }


    @Override
    public void setProcessor(Processor processor) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setStart() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public Processor transferTo(Processor processor) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setStart(Instant start) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
     public void setLog(String log) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public String getLog() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    /**
     * Overrides the package-private merge so that an instance of this class can never absorb
     * another job's fields.
     */
    @Override
    void updateFrom(RemoteJobClientImpl job) {
        throw new UnsupportedOperationException( RevocationRequest.decodeString("") );
    }
}
