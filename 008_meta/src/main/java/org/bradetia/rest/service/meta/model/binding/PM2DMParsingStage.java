package org.bradetia.rest.service.meta.model.binding;

/** Where the process-model-to-data-model sheet parser stands: at a flow definition, a content definition or its mapping rows. */
public enum PM2DMParsingStage {
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering the constants changes any
	 * comparison between stages.
	 */
	FLOW_DEFINITION, CONTENT_DEFINITION, CONTENT_MAPPING
}
