/*
 * Server-mode deserialization settings for the data service: JSON type names resolve to the server
 * model classes, and meta nodes become proxies. The constructor runs the parent in SERVER mode and
 * installs the server JSON provider, so nested DataResource values use the server deserializer
 * too. getClass and getProxyClass handle the server types and pass every other name to the parent.
 * createProxy reads type, self, id, source and timestamp from a meta node, then hands them to the
 * proxy factory for the resolved class.
 */
package org.bradetia.rest.service.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.directory.RegistryID;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.data.DataDeserializationConfig;
import org.bradetia.rest.service.data.model.DbContextServerImpl;
import org.bradetia.rest.service.data.model.DbEventLogServerImpl;
import org.bradetia.rest.service.data.model.DbEventServerImpl;
import org.bradetia.rest.service.data.model.DbExtentServerImpl;
import org.bradetia.rest.service.data.model.DbInstanceServerImpl;
import org.bradetia.rest.service.data.model.DbObjectServerImpl;
import org.bradetia.rest.service.data.model.DbObjectVersionServerImpl;
import org.bradetia.rest.service.data.model.DbSourceServerImpl;
import org.bradetia.util.Assertions;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

@RegistryID(id = "DATA_SERVICE")
public class DataServerDeserializationConfig extends DataDeserializationConfig
{
	private static final Logger log = Logger.getLogger(DataServerDeserializationConfig.class);
		
	
		
	public DataServerDeserializationConfig(ResourceDeserializer deserialization, JsonNode jsonDataSetNode, String self)
	{
		super(deserialization, jsonDataSetNode, self, ResourceWrapper.MODE.SERVER);
		setCustomJsonProvider(new DataResourceServerCustomJsonProvider());
	}
	
	
	
	
	/**
	 * Maps a JSON type name to its server implementation, e.g. "DbObject" gives
	 * DbObjectServerImpl; names outside the eight listed go to the parent mapping. An empty or
	 * null name fails the assertion first.
	 */
	@Override
	public Class getClass(String type)
	{
		Assertions.isTrue("type must be non-empty", StringHelper.isNotEmpty(type));
			
		switch (type)
		{
			case "DbInstance":
				return DbInstanceServerImpl.class;
				
			case "DbContext":
				return DbContextServerImpl.class;
			
			case "DbSource":
				return DbSourceServerImpl.class;
				
			case "DbExtent":
				return DbExtentServerImpl.class;
				
			case "DbObject":
				return DbObjectServerImpl.class;
				
			case "DbObjectVersion":
				return DbObjectVersionServerImpl.class;
				
			case "DbEventLog":
				return DbEventLogServerImpl.class;

			case "DbEvent":
				return DbEventServerImpl.class;

			default:
				return super.getClass(type);
		}		
	}
	
	/**
	 * Only DbObjectVersion is proxied by its server class here; type must be non-null because
	 * equals is called on it.
	 */
	@Override
	public Class getProxyClass(String type)
	{
		if (type.equals("DbObjectVersion")) return DbObjectVersionServerImpl.class;
		return super.getProxyClass(type);
	}

	/**
	 * The meta node must carry "type", "id" and "source" fields, since their values are read
	 * without null checks.
	 */
	@Override
	public Object createProxy(JsonNode metaNode)
	{
		String typeName = metaNode.get("type").asText();
		Class type = getProxyClass(typeName);
					
		URI href = null;
		JsonNode selfNode = metaNode.get("self");
		// A missing or empty "self" leaves href null, so the proxy is built without a link; text
		// that is not a valid URI raises IllegalArgumentException.
		if (selfNode != null && selfNode.asText() != null)
		{
			String hrefStr  = selfNode.asText();
			try
			{
				href = StringHelper.isNullOrEmpty(hrefStr) ? null : new URI(hrefStr);
			}
			catch (URISyntaxException ex)
			{
				throw new IllegalArgumentException("cannot create a proxy reference: 'self' property of meta node is not a valid URI", ex);
			}
		}
				
		String id = metaNode.get("id").asText();
		String source = metaNode.get("source").asText();
		
		// The timestamp is optional: when present it is parsed as a zoned date-time with an offset
		// and turned into an Instant, otherwise null is passed on.
		Instant timestamp = Optional.ofNullable(metaNode.get("timestamp"))
			.map(JsonNode::asText)
			.map(ZonedDateTime::parse)
			.map(ChronoZonedDateTime::toInstant)
			.orElse(null);
		

		return getProxyFactory(type).getProxy(href, source, type, id, timestamp);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ObjectInstance> T createObjectInstance(String source, Class<T> type, String name, TimeStamp vts)
	{
		return super.createObjectInstance(source, type, name, vts);
	}
}
