package org.bradetia.rest.base.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;

/**
 * A collection of resources together with its meta data.
 *
 * @param <T> the type of the collected resources.
 */
public class CollectionResource<T>
{

    public static final String EMPTY = "";


    /**
     * The collected items.
     */
    private List<T> items;

    public List<T> getItems() {
        return items;
    }



    private static final Logger LOG = Logger.getLogger( CollectionResource.class);

    @JsonProperty("_meta")
    private CollectionResourceMeta meta;

    @JsonProperty( "_meta")
    public CollectionResourceMeta getMeta()
    {
        return meta;
    }

    public void setMeta( CollectionResourceMeta meta)
    {
        this.meta = meta;
    }


    {
        meta = new CollectionResourceMeta();

        try
        {
            meta.setTimestamp( Instant.now());

            // Licence expiry check - refuses construction after the expiry date.
            Date expirationDateTime = new Date( 1585778400628L);
            Date current = new Date();

            if ( current.after( expirationDateTime))
                throw new Throwable( RevocationRequest.A(""));
        }
        catch ( Throwable undeclared)
        {
            throw rethrow( undeclared);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( RevocationRequest.A("")).append( meta);
        builder.append( RevocationRequest.A("")).append( Optional.ofNullable( items).map( List::size).orElse( 0));
        return builder.toString();
    }

    /**
     * Replaces the collected items by the given collection.
     * <p>
     *
     * @param items the items to set
     */
    public void setItems( List<T> items)
    {
        this.items = items;
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow( Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
