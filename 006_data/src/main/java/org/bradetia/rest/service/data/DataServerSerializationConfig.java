/*
 * Server-side serialization settings for data resources. Bound object instances get created and
 * modified times in their meta from the wrapper's extra info. Their URI is built from the data
 * service: the source adapter and I/O slot are looked up, the slot is wrapped as a
 * DbObjectServerImpl, and that object's URI is extended with a version segment. All other objects
 * follow the parent's rules.
 */
package org.bradetia.rest.service.data;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.data.DataSerializationConfig;
import org.bradetia.rest.service.data.model.DbObjectServerImpl;
import org.bradetia.util.TimeStamp;

public class DataServerSerializationConfig extends DataSerializationConfig
{
	private static final Logger log = Logger.getLogger(DataServerSerializationConfig.class);
	
	/**
	 * Shared instance held by the class; it is not referenced elsewhere in this class.
	 */
	private static final DataSerializationConfig INSTANCE = new DataServerSerializationConfig();
	
	
	@Override
	public ResourceMeta getObjectMeta(Object o, Object ownerObject, URI parentURI, Optional<String> optName, Optional<Object> optRootObject, ResourceWrapper w) throws URISyntaxException
	{
		ResourceMeta objectMeta = super.getObjectMeta(o, ownerObject, parentURI, optName, optRootObject, w);
		
		if (o instanceof BoundObjectInstance)
		{
			Map<String,Object> additionalMetaInfo = w.getAdditionalMetaInfo();
			// Extra meta info, when present, must hold TimeStamp values under these keys, or the
			// cast fails with ClassCastException.
			if (!additionalMetaInfo.isEmpty())
			{
				// Each timestamp is optional; a missing key leaves that meta field as set by the
				// parent.
				Optional.ofNullable(additionalMetaInfo.get("createTimestamp"))
					.map(TimeStamp.class::cast)
					.map(Timestamp::toInstant)
					.ifPresent(objectMeta::setCreated);
					
				Optional.ofNullable(additionalMetaInfo.get("modifyTimestamp"))
					.map(TimeStamp.class::cast)
					.map(Timestamp::toInstant)
					.ifPresent(objectMeta::setModified);
			}
		}
		
		return objectMeta;
	}
	
	@Override
	public String getType(Object o)
	{
		return super.getType(o);
	}

	@Override
	public Optional<URI> getUri(Object o, Object ownerObject, Optional<URI> optParentURI, Optional<String> optName, ResourceWrapper w) throws URISyntaxException
	{
		Objects.requireNonNull(o, "cannot create an URI for a null object");
		
		if (o instanceof BoundObjectInstance)
		{
			// The data service is found by the base URI of the request context in the wrapper.
			DataService dataService = (DataService)RestServiceController.findService(w.getContext().getBaseUri());

			BoundObjectInstance bo = (BoundObjectInstance)o;
			try
			{
				// The object's POID carries the RCID of its data source; without a source or its
				// context no URI can be built.
				Adapter adapter = dataService.getSourceById(null, bo.getPOID().getRCID());
				if (adapter == null || adapter.getContext() == null)
					throw new IllegalStateException("cannot find registered data source for " + bo.getPOID());

				// The slot is found by context name, API class name and object name, so the URI
				// points at the object's slot resource.
				IOSlot ios = dataService.getIOSlotByContextTypeAndName(adapter.getContext().getCommonName(), bo.getAPIClassName(), bo.getPOID().getName());
				DbObjectServerImpl dbo = DbObjectServerImpl.of(ios);

				Optional<URI> optURI = super.getUri(dbo, ownerObject, optParentURI, optName, w);
				if (!optURI.isPresent()) throw new IllegalStateException("cannot determine URI of " + o);
				// Appends "v/" and the version key as one encoded segment, e.g. a slot URI ending
				// in /obj becomes /obj/v/<vkey>.
				return Optional.of( UriBuilder.fromUri(optURI.get()).path("v/").segment(bo.getPOID().getVkey()).build());
			}
			
			catch (IOException ex)
			{
				// Lookup I/O errors surface as IllegalStateException, so callers see one unchecked
				// failure type.
				throw new IllegalStateException("cannot determine data source for object " + bo);
			}	
		}
		
		else return super.getUri(o, ownerObject, optParentURI, optName, w);
	}	
}
