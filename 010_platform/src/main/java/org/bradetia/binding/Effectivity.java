package org.bradetia.binding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The products (scopes) for which an object is effective; {@link #GLOBAL} means all products. */
public class Effectivity
{
    /** Effective for every product. */
    public static final Effectivity GLOBAL = new Effectivity();

    /**
     * Stays empty for GLOBAL. getScopes gives a read-only view, so scopes change only through
     * addScope.
     */
    private final List<Scope> scopes = new ArrayList<>();

    public List<Scope> getScopes()
    {
        return Collections.unmodifiableList( scopes );
    }

    /**
     * Adds a product scope.
     *
     * @param product     POID of the product
     * @param inheritable true if the scope also covers the products derived from it
     */
    public void addScope( POID product, boolean inheritable )
    {
        // GLOBAL is one shared instance, so a scope added to it would reach every holder.
        if ( this == GLOBAL )
            throw new IllegalStateException( "the global effectivity takes no scopes" );
        scopes.add( new Scope( product, inheritable ) );
    }

    /** Product scope of an effectivity. */
    public static class Scope extends POID
    {
        private final boolean inheritable;

        Scope( POID product, boolean inheritable )
        {
            // The scope copies the product's parts but not its loaded class, so getType on a scope
            // loads the class by name.
            super( product.getRCID(), product.getTypeName(), product.getName(), product.getVersion() );
            this.inheritable = inheritable;
        }

        public boolean isInheritable()
        {
            return inheritable;
        }
    }
}
