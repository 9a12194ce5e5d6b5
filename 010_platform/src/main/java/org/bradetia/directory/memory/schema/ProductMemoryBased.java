package org.bradetia.directory.memory.schema;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.schema.Product;

/** The entry of a product object (e.g. a ship) version in the in-memory directory (stand-in for the LDAP server). */
public class ProductMemoryBased extends InformationObjectEntryMemoryBased implements Product
{
    /**
     * The POID of the baseline product version; null until one is set or after it is cleared.
     */
    private POID baseline;

    ProductMemoryBased(IOSlotMemoryBased slot, InformationObject io, String creator)
    {
        super(slot, io, creator);
    }

    @Override
    public POID getBaseline()
    {
        return baseline;
    }

    @Override
    public void setBaseline(POID baselinePOID)
    {
        this.baseline = baselinePOID;
        // Both setBaseline overloads end here, so touch() runs for every baseline change.
        touch();
    }

    @Override
    public void setBaseline(Product baselineEntry)
    {
        // A null entry clears the baseline instead of throwing.
        setBaseline(baselineEntry == null ? null : baselineEntry.getPOID());
    }
}
