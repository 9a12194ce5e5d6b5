package org.bradetia.util;

import java.util.ArrayList;
import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ValueType;

/** Reads a KeyValue's text as the type it declares. */
public final class KeyValueHelper
{
    private KeyValueHelper()
    {
    }

    /** T_OBJECT gives a POID, T_OBJECT_LIST a list of POIDs (comma separated), anything else the text itself. */
    public static Object getTypedValue(KeyValue kv)
    {
        String value = kv.getValue();
        ValueType type = kv.getTypeX();
        // A missing value or missing type returns the value unchanged, null included.
        if (value == null || type == null)
        {
            return value;
        }
        if (type == ValueType.T_OBJECT)
        {
            return new POID(value);
        }
        if (type == ValueType.T_OBJECT_LIST)
        {
            List<POID> poids = new ArrayList<>();
            // Uses parseToStringList, so semicolons, blanks and surrounding brackets also separate
            // items. An empty text gives an empty list.
            for (String item : StringHelper.parseToStringList(value))
            {
                poids.add(new POID(item));
            }
            return poids;
        }
        return value;
    }
}
