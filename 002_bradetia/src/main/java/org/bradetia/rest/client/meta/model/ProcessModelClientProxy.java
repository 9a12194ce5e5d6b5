/*
 * Stands in for a ProcessModel known only by a link (href, source, id, timestamp) and loads it
 * lazily. Every getter but getName goes through resolve(), which on first use takes the model from
 * ProcessModelClientImpl's cache by id or otherwise fetches the resource at href through
 * MetaClient, then keeps it in impl for later calls.
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.meta.MetaClient;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.model.meta.ProcessModel;

public class ProcessModelClientProxy extends ProxyLink implements ProcessModel {
    private static final Logger log = Logger.getLogger(ProcessModelClientProxy.class);
    
    /**
     * Null until the first resolve(); afterwards reused, so at most one lookup or fetch happens
     * per proxy while it stays set.
     */
    private ProcessModelClientImpl impl;
    
    public ProcessModelClientProxy(URI href, String source, String id, Instant timestamp) {
        super(href, source, id, timestamp);
    }

    /**
     * The cache is checked first with the link id as key; only on a miss is the resource fetched.
     * Its data is cast to ProcessModelClientImpl, so a resource holding any other type raises
     * ClassCastException.
     */
    private ProcessModel resolve() {
        if (impl == null) {
            impl = ProcessModelClientImpl.lookup(getId());
            if (impl == null) {
                MetaClient metaClient = resolve(MetaClient.class, getHref(), "/processModels/");
                impl = (ProcessModelClientImpl) metaClient.getClient().target(getHref()).request()
                    .get(Resource.class)
                    .getData();
            }
        }
        
        return impl;
    }
    
    /**
     * Answers from the link id without resolving, so reading the name never triggers a fetch.
     */
    @Override
    public String getName() {
        return getId();
    }

    @Override
    public String getVersion() {
        return resolve().getVersion();
    }

    @Override
    public String getDescription() {
        return resolve().getDescription();
    }

    @Override
    public Set<Parameter> getParameters() {
        return resolve().getParameters();
    }

    @Override
    public Set<IdefFlowBundle> getFlowBundles() {
        return resolve().getFlowBundles();
    }

    @Override
    public Set<Participant> getMechanisms() {
        return resolve().getMechanisms();
    }

    @Override
    public IdefActivity getActivity(String activityId) {
        return resolve().getActivity(activityId);
    }

    @Override
    public Set<IdefActivity> getActivities() {
        return resolve().getActivities();
    }

    @Override
    public String getRootActivityId() {
        return resolve().getRootActivityId();
    }    
}
