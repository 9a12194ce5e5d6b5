package org.bradetia.directory.schema;

import org.bradetia.binding.POID;

/** The entry of a product object (e.g. a ship) of a project. */
public interface Product extends InformationObjectEntry
{
    /**
     * The POID of this product's baseline product.
     */
    POID getBaseline();

    void setBaseline(POID baselinePOID);

    /**
     * Sets the baseline from an entry rather than from its POID.
     */
    void setBaseline(Product baselineEntry);
}
