/*
 * Generic container that pairs a list of items with a metadata object, which Jackson writes under
 * the _meta key. The metadata gets the construction time as its timestamp, and the items stay null
 * until they are set.
 */
package org.bradetia.rest.base.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class CollectionResource<T> {

    private static final Logger log = Logger.getLogger(CollectionResource.class);

	public static final String ITEMS = "items";

	@JsonProperty("_meta")
	private CollectionResourceMeta _meta = new CollectionResourceMeta();

    private List<T> items;

    public CollectionResource(){
        _meta.setTimestamp(Instant.now());
    }

    @JsonProperty("_meta")
    public CollectionResourceMeta getMeta() {
        return _meta;
    }

    public List<T> getItems() {
        return this.items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * Replaces the whole meta object, including the timestamp set in the constructor.
     */
    public void setMeta(CollectionResourceMeta meta){
        _meta = meta;
    }

    @Override
    public String toString(){
        // Prints only the item count, and a null list counts as 0.
        return "Collection _meta=" + _meta + ", items=" + Optional.ofNullable(items).map(List::size).orElse(0);
    }
}
