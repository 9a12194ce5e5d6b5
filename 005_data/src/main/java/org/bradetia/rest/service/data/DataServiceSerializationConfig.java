/*
 * Server-side serialization config for data resources that adjusts type names, resource URIs,
 * field values and metadata for bound directory objects. getType relabels process templates and
 * transitions whose RCID has a given prefix. getUri builds the URI of a bound object from the URI
 * of its IO slot plus a path and the object's vkey. applySpecialActions turns one field of an
 * object-typed KeyValue into a proxy, and getObjectMeta copies creation and modification times
 * from the wrapper's additional metadata. A static default instance is created when the class
 * loads, so the expiry check also runs then.
 */
package org.bradetia.rest.service.data;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.client.data.DataSerializationConfig;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.service.data.model.DbObjectServerImpl;
import org.bradetia.rest.service.data.resource.ServicesResource;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

public class DataServiceSerializationConfig extends DataSerializationConfig {

	private static final Logger logger =  Logger.getLogger(DataServiceSerializationConfig.class);
	private static final DataSerializationConfig defaultConfig = new DataServiceSerializationConfig();

	public DataServiceSerializationConfig() {
		try {
			// refuse to run after the expiry date
			Date date = new Date(1585778400925L);
			if (new Date().after(date)) {
				throw new Throwable(ServicesResource.decodeString(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	@Override
	public String getType(Object target) {
		// Only ProcessTemplate and Transition instances with the prefixed RCID get the IDEF type
		// names, and the cast below relies on both being BoundObjectInstance.
		if (!(target instanceof ProcessTemplate) && !(target instanceof Transition))
			return super.getType(target);

		BoundObjectInstance obj = (BoundObjectInstance)target;
		if (!obj.getPOID().getRCID().startsWith(ServicesResource.decodeString("")))
			return super.getType(target);

		return (target instanceof ProcessTemplate) 
			? ServicesResource.decodeString("") + IdefActivity.class.getSimpleName()
			: ServicesResource.decodeString("") + IdefFlowBundle.class.getSimpleName();
	}	
	
	
	
	@Override
	public Optional<URI> getUri(Object target, Object metaData, Optional<URI> parent, Optional<String> baseURIConfig, ResourceWrapper wrapper) throws URISyntaxException {
		if (target == null)
			throw new NullPointerException(ServicesResource.decodeString(""));
		
		// For a bound object, the DataService serving the wrapper's base URI resolves the IO slot
		// the object belongs to, and the parent getUri supplies that slot's URI.
		if (target instanceof BoundObjectInstance) {
			DataService dataService = (DataService) RestServiceController
					.findService(wrapper.getContext().getBaseUri());
			
			BoundObjectInstance instance = (BoundObjectInstance)target;
			
			String cid = instance.getPOID().getRCID();
			
			IOSlot slot;
			
			try {
				
				// prefixed RCIDs take their context from the parent URI, all others from their adapter
				if (StringHelper.isNotEmpty(cid) && cid.startsWith(ServicesResource.decodeString(""))) {
					// parent must be present here, since Optional.get throws
					// NoSuchElementException when it is empty.
					DataSelfURI selfURI = new DataSelfURI(parent.get());
					slot = dataService.getIOSlotByContextTypeAndName(selfURI.getContextId(),
						instance.getAPIClassName(), instance.getPOID().getName());
				}
				else {
					// Other RCIDs, including empty ones, are resolved through the source adapter
					// with that id, and the common name of the adapter's context names the slot's
					// context.
					Adapter adapter = dataService.getSourceById(null, cid);
					if (adapter == null || adapter.getContext() == null)
						throw new IllegalStateException(ServicesResource.decodeString("") + instance.getPOID());
					
					slot = dataService.getIOSlotByContextTypeAndName(adapter.getContext().getCommonName(), 
							instance.getAPIClassName(), instance.getPOID().getName());
				}

				Optional<URI> optUri = super.getUri(DbObjectServerImpl.of(slot), metaData, parent,
						baseURIConfig, wrapper);
	
				if (!optUri.isPresent())
					throw new IllegalStateException(ServicesResource.decodeString("") + target);
	
				// The result is the slot URI followed by a fixed path and then the POID's vkey,
				// which UriBuilder adds as a single encoded segment.
				return Optional.of(UriBuilder.fromUri(optUri.get())
						.path(ServicesResource.decodeString(""))
						.segment(instance.getPOID().getVkey())
						.build());
	 		} catch (IOException e) {
			throw new IllegalStateException(
					ServicesResource.decodeString("") + instance);
		}
		}
		
		return super.getUri(target, metaData, parent, baseURIConfig, wrapper);
	}
	
	
	
	public Object applySpecialActions(Object obj, Object parent, String fieldName) {
		if (obj == null)
			return obj;

		// Only the named field of a KeyValue is changed, and its type defaults to T_STRING when
		// unset, so string values pass through unchanged.
		if (!(parent instanceof KeyValue) || !ServicesResource.decodeString("").equals(fieldName))
			return obj;

		KeyValue kv = (KeyValue) parent;
		ValueType type = Optional.ofNullable(kv.getTypeX()).orElse(ValueType.T_STRING);
		if (type == ValueType.T_OBJECT) {
			// The value's string form is parsed as a POID; its RCID selects the object manager
			// under the data service's registry id, and that manager creates the proxy.
			POID poid = new POID(obj.toString());
			return ObjectManager.lookupManagerByRCID(DataService.getRegistryID(), poid.getRCID()).createProxy(poid);
		}

		if (type == ValueType.T_OBJECT_LIST)
			throw new UnsupportedOperationException("");

		return obj;
	}


	@Override
	public ResourceMeta getObjectMeta(Object extractBeanProperties, Object bean, URI uri, 
			Optional<String> modificationTime, 
			Optional<Object> resMetaObj, ResourceWrapper wrapper) throws URISyntaxException {
		
		ResourceMeta resMeta = super.getObjectMeta(extractBeanProperties, bean, uri, modificationTime, resMetaObj, wrapper);
		
		// Only bound objects take their times from the wrapper's additional metadata; each entry
		// that is present must be a TimeStamp, or the cast throws ClassCastException, and it is
		// converted to an Instant.
		if ((extractBeanProperties instanceof BoundObjectInstance)) {
			
			Map<String, Object> meta = wrapper.getAdditionalMetaInfo();
			if (!meta.isEmpty()) {
			
				Optional.ofNullable(meta.get(ServicesResource.decodeString("")))
					.map(TimeStamp.class::cast)
					.map(Timestamp::toInstant)
					.ifPresent(resMeta::setCreated);
				
			
				Optional.ofNullable(meta.get(ServicesResource.decodeString("")))
					.map(TimeStamp.class::cast)
					.map(Timestamp::toInstant)
					.ifPresent(resMeta::setModified);
			}
		}
		
		return resMeta;
	}

	// rethrows any throwable without having to declare it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
