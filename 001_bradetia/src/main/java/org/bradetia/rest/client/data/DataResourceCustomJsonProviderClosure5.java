/*
 * Jackson deserializer that builds a StateDefinition from a JSON object. It reads the whole value
 * as a tree, logs the tree at info level, takes the text of the optional name and description
 * fields, and passes both, after a null first argument, to the StateDefinition constructor. Any
 * other fields in the object are ignored, and the constructor fails after the fixed expiry
 * instant.
 */
package org.bradetia.rest.client.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import org.bradetia.directory.event.StateDefinition;
import org.bradetia.rest.model.ca.RevocationRequest;

class DataResourceCustomJsonProviderClosure5 
	extends JsonDeserializer<StateDefinition> {

	@Override
	public StateDefinition deserialize(JsonParser jp, DeserializationContext ctxt) 
			throws IOException, JsonProcessingException {
		// Reading the value as a tree consumes all of it, so the field lookups below run on the
		// tree and not on the parser.
		TreeNode node = jp.readValueAsTree();
		DataResourceCustomJsonProvider.logger.info( RevocationRequest.decodeString( "") 
		+ node );
		// A missing field gives null rather than an exception. A field that is present but not
		// text gives asText()'s rendering, so 5 becomes "5" and a JSON null becomes "null".
		String nameTextNode 
		= Optional.ofNullable( node.get( "name" ) )
		.map( 
				n-> ((JsonNode) n).asText())
		.orElse( null );		
		String descriptionNodeVal 
		= Optional.ofNullable( node.get( "description" ) ).map( 
				n-> ((JsonNode) n).asText())
		.orElse( null );

		// The first constructor argument is always null, so nothing from the JSON reaches it.
		StateDefinition definition
		= new StateDefinition
		( 
		null, nameTextNode, descriptionNodeVal);
			
		return definition;
	}

	DataResourceCustomJsonProviderClosure5() {
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			throw sneakyThrow( new Throwable( RevocationRequest.decodeString( "" ) ) );
		}
	}

	// throws a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
