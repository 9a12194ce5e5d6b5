/*
 * A JobClientImpl for outgoing requests that always reports itself up to date, whatever the base
 * class would decide.
 */
package org.bradetia.rest.client.jobsvc.model;

import org.apache.log4j.Logger;

public class JobTemplateClientImpl extends JobClientImpl {

    private static final Logger log = Logger.getLogger( JobTemplateClientImpl.class );

    public JobTemplateClientImpl(String source) {
        super( source );
    }

    @Override
    public boolean isUpToDate() {
        return true;
    }

}
