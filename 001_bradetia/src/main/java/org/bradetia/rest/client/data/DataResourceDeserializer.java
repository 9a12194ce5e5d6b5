/*
 * Specialises the generic resource deserializer for data resources. It creates DataResource
 * instances and pushes a DataDeserializationConfig for each data set being read. Vertices whose
 * metadata type names one of four Db model classes are treated as full objects and not as proxies.
 * Every other vertex is left to the base class's proxy decision.
 */
package org.bradetia.rest.client.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObject;

public class DataResourceDeserializer 
extends ResourceDeserializer<DataResource> {
	
	private static final Logger logger
	= Logger.getLogger( DataResourceDeserializer.class );


	@Override
	protected void setDeserializationConfig
	( String selfURI, JsonNode jsonDataSet) {
		// The new config is pushed first and the data set node is then set through
		// getDeserializationConfig, so this order decides which config receives the node.
		deserializationConfig
		.get().push( new DataDeserializationConfig
				(this, jsonDataSet, selfURI) );
		getDeserializationConfig()
		.setJsonDataSetNode( jsonDataSet );
	}
	
	public DataResourceDeserializer() {
		super();
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			throw sneakyThrow( new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!" ) );
		}
	}

	@Override
	protected DataResource createResource() {
		// Each deserialized resource is a new DataResource, so the expiry check in its constructor
		// runs for every resource created here.
		return new DataResource();
	}
	
	@Override
	protected boolean isProxy( String docKey ,
	  JsonNode vertexDocument, JsonNode vertexMetaData) {
		// The match is on the simple class name: a metadata type of "DbExtent" returns false at
		// once. A missing metadata node, a missing type, or any other name such as "DbEvent" falls
		// through to super.isProxy.
		if ( vertexMetaData != null ) {
			JsonNode vertexTypeNode
			= vertexMetaData.get( "type" );
			if ( vertexTypeNode != null ) {
				String vertexType
				= vertexTypeNode.asText();
				if ( vertexType.equals
				  ( DbObject.class.getSimpleName() )) {
					return false;
				}
				else if ( vertexType.equals
				  ( DbExtent.class.getSimpleName() )) {
					return false;
				} else if ( vertexType.equals
				  ( DbContext.class.getSimpleName() )) {
					return false;
				} else if ( vertexType.equals
				  ( DbInstance.class.getSimpleName() )) {
					return false;
				}
			}
		}
		boolean isProxy = false;
		isProxy = super.isProxy(docKey, vertexDocument, vertexMetaData);
		return isProxy;
	}

	// throws a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
