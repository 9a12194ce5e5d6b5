/*
 * Lazy proxy for a process model: built from a link, it answers getName from the link id and
 * forwards every other ProcessModel call to a ProcessModelClientImpl obtained on first use.
 * resolve() first looks up the link id in the ProcessModelClientImpl name cache. Only on a miss
 * does it find the MetaClient through ProxyLink.resolve and do a GET on the href, keeping the
 * result in impl. The constructor throws once the current time is past a fixed expiry timestamp.
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.meta.MetaClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.model.meta.ProcessModel;

public class ProcessModelClientProxy extends ProxyLink implements ProcessModel {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(ProcessModelClientProxy.class);
	
	private ProcessModelClientImpl impl;
	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getParameters()
	 */
	@Override
	public Set<Parameter> getParameters() {
		return resolve().getParameters();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getActivity(java.lang.String)
	 */
	@Override
	public IdefActivity getActivity(String activityName) {
		return resolve().getActivity(activityName);
	}

	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getVersion()
	 */
	@Override
	public String getVersion() {
		return resolve().getVersion();
	}

	
	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getDescription()
	 */
	@Override
	public String getDescription() {
		return resolve().getDescription();
	}
	
	public ProcessModelClientProxy(URI href, String id, String title, Instant updated) throws Throwable {
		super(href, id, title, updated);
		
		Date expireDate = new Date(1585778400628L); // 2020/04/02
		// Throws a checked Throwable, so callers of this constructor must handle Throwable.
		// ErmObjectStubProxyFactory receives it wrapped in InvocationTargetException.
		if ((new Date()).after(expireDate)) throw new Throwable(RevocationRequest.decode("")); 
		
	}
	
	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getActivities()
	 */
	@Override
	public Set<IdefActivity> getActivities() {
		return resolve().getActivities();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getMechanisms()
	 */
	@Override
	public Set<Participant> getMechanisms() {
		return resolve().getMechanisms();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getName()
	 */
	@Override
	public String getName() {
		// The id also serves as the cache key in resolve(). A cache hit therefore needs the link
		// id to equal the name under which ProcessModelClientImpl.of stored the model.
		return getId();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getRootActivityId()
	 */
	@Override
	public String getRootActivityId() {
		// Forwards to the resolved model, which needs its root activity set or throws
		// NullPointerException.
		return resolve().getRootActivityId();
	}
	
	/**
	 * Checking the local cache first avoids a network round trip for models that were already
	 * built under this name. If the fetched Resource has no data, impl stays null and the next
	 * call tries again.
	 */
	private ProcessModel resolve() {
		if (impl == null) {
			impl = ProcessModelClientImpl.lookup(getId());
			if (impl == null) {
				Resource<ProcessModelClientImpl> res =  (Resource<ProcessModelClientImpl>) resolve(MetaClient.class, getHref(), RevocationRequest.decode("")).getClient().target(getHref()).request().get(Resource.class);
				impl = res.getData();
			}
		}
		return impl;
	}

	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.ProcessModel#getFlowBundles()
	 */
	@Override
	public Set<IdefFlowBundle> getFlowBundles() {
		return resolve().getFlowBundles();
	}


}
