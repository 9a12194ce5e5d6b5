/*
 * Lazy proxy for a data schema: built from a link (href, id, title, updated), it answers getName
 * from the link id and forwards every other DataSchema call to a full object fetched over REST.
 * resolve() finds the MetaClient through ProxyLink.resolve, does a GET on the href to get a
 * Resource, keeps its data in impl and reuses it on later calls. The constructor refuses to build
 * the proxy once the current time is past a fixed expiry timestamp.
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.meta.MetaClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.DataSchema;

public class DataSchemaClientProxy extends ProxyLink implements DataSchema {

	private static final Logger log = Logger.getLogger(DataSchemaClientProxy.class);
	
	private DataSchemaClientImpl impl = null;
	
	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.DataSchema#getVersion()
	 */
	@Override
	public String getVersion() {
		return resolve().getVersion();
	}

	/* (non-Javadoc)
	 * @see org.bradetia.rest.model.meta.DataSchema#getType(java.lang.String)
	 */
	@Override
	public org.bradetia.jdict.Class getType(String cName) {
		return resolve().getType(cName);
	}
	
	/**
	 * The network fetch happens on the first forwarded call only. impl is assigned after the GET
	 * returns, so a request that throws leaves impl null and the next call tries again.
	 */
	private DataSchema resolve() {
		if (impl == null) {
			Resource<DataSchemaClientImpl> res =  (Resource<DataSchemaClientImpl>) resolve(MetaClient.class, getHref(), RevocationRequest.decode("")).getClient().target(getHref()).request().get(Resource.class);
			impl = res.getData();
		}
		return impl;
	}

	@Override
	public String getName() {
		// The name comes straight from the link id, so it never triggers a fetch.
		return getId();
	}

	public DataSchemaClientProxy(URI href, String id, String title, Instant updated) throws Throwable {
		super(href, id, title, updated);
		
		Date expireDate = new Date(1585778400628L); // 2020/04/02
		// Throws a checked Throwable rather than an Exception, so every caller of this constructor
		// must handle Throwable.
		if ((new Date()).after(expireDate)) throw new Throwable(RevocationRequest.decode("")); 
		
	}

	@Override
	public Set<org.bradetia.jdict.Class> getTypes() {
		return resolve().getTypes();
	}

	@Override
	public String getDescription() {
		return resolve().getDescription();
	}


}
