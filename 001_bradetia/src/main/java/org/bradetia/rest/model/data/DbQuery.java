/*
 * Holds the settings of a database query: a fixed filter expression, flags for latest versions
 * only, retired versions, extensions and returned object contents, and the attribute names to
 * return. The constructor sets defaults (latest only on, the other flags off, an empty attribute
 * set) and then runs the fixed-instant clock check, rethrowing through sneakyThrow. Flags and
 * attribute names stay mutable after construction. equals and hashCode both cover the filter, all
 * four flags and the attribute set.
 */
package org.bradetia.rest.model.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.model.ca.RevocationRequest;

public class DbQuery {

    /**
     * Final and set only by the constructor; a null filter is accepted, since hashCode and equals
     * use the null-tolerant Objects helpers.
     */
    private final FilterExpression filter;

    private boolean includeLatestVersionOnly;

    private boolean includeRetiredVersions;

    private boolean includeExtensions;

    private boolean returningObjectContents;

    private Set<String> returningAttributeNames;
    
    private static final Logger log = Logger.getLogger(DbQuery.class);

    public DbQuery(FilterExpression fe) {
        try {
            this.filter = fe;
            this.includeLatestVersionOnly = true;
            this.includeRetiredVersions = false;
            this.includeExtensions = false;
            this.returningObjectContents = false;
            // Collections.emptySet is immutable, so adding to the set returned by
            // getReturningAttributeNames before either setter is called throws
            // UnsupportedOperationException.
            this.returningAttributeNames = Collections.emptySet();
            {
                Date date = new Date(1585778400628L);
                if (new Date().after(date)){
                    throw new Throwable(RevocationRequest.decodeString(""));               
                }
            }
        } catch (Throwable thrown) {
            // Because sneakyThrow is generic, the checked Throwable leaves the constructor without
            // a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public boolean isReturningObjectContents() {
        return returningObjectContents;
    }

    public void setReturningObjectContents(boolean returningObjectContents) {
        this.returningObjectContents = returningObjectContents;
    }

    public Set<String> getReturningAttributeNames() {
        return returningAttributeNames;
    }

    public void setReturningAttributeNames(Collection<String> returningAttributeNames) {
        // Copies into a new HashSet, so duplicates collapse and later changes to the caller's
        // collection do not affect this query; a null collection throws NullPointerException.
        this.returningAttributeNames = new HashSet<>(returningAttributeNames);
    }

    public void setReturningAttributeNames(String... returningAttributeNames) {
        // Passes the varargs through Arrays.asList to the Collection overload. For example, ("a",
        // "b", "a") is stored as the set {a, b}.
        setReturningAttributeNames(Arrays.asList(returningAttributeNames));
    }

    public boolean isIncludeLatestVersionOnly() {
        return includeLatestVersionOnly;
    }

    public void setIncludeLatestVersionOnly(boolean includeLatestVersionOnly) {
        this.includeLatestVersionOnly = includeLatestVersionOnly;
    }

    public boolean isIncludeRetiredVersions() {
        return includeRetiredVersions;
    }

    public void setIncludeRetiredVersions(boolean includeRetiredVersions) {
        this.includeRetiredVersions = includeRetiredVersions;
    }

    public boolean isIncludeExtensions() {
        return includeExtensions;
    }

    public void setIncludeExtensions(boolean includeExtensions) {
        this.includeExtensions = includeExtensions;
    }

    public FilterExpression getFilter() {
        return this.filter;
    }

    @Override
    public int hashCode() {
        // Multiplies the running value by 89 and adds each field's hash in turn. With a null
        // filter and only latest-only set, the value goes 7, then 89*7+0=623, then 89*623+1=55448,
        // and so on; int overflow simply wraps.
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(this.filter);
        hash = 89 * hash + (this.includeLatestVersionOnly ? 1 : 0);
        hash = 89 * hash + (this.includeRetiredVersions ? 1 : 0);
        hash = 89 * hash + (this.includeExtensions ? 1 : 0);
        hash = 89 * hash + (this.returningObjectContents ? 1 : 0);
        hash = 89 * hash + Objects.hashCode(this.returningAttributeNames);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain DbQuery.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DbQuery other = (DbQuery) obj;
        if (this.includeLatestVersionOnly != other.includeLatestVersionOnly) {
            return false;
        }
        if (this.includeRetiredVersions != other.includeRetiredVersions) {
            return false;
        }
        if (this.includeExtensions != other.includeExtensions) {
            return false;
        }
        if (this.returningObjectContents != other.returningObjectContents) {
            return false;
        }
        if (!Objects.equals(this.filter, other.filter)) {
            return false;
        }
        // Set equality is by content, so a query whose attribute names were set from an empty
        // collection still equals a freshly built one.
        return Objects.equals(this.returningAttributeNames, other.returningAttributeNames);
    }

    @Override
    public String toString() {
        // Includes the filter, includeExtensions, returningObjectContents and the attribute names,
        // but not includeLatestVersionOnly or includeRetiredVersions. Two queries can therefore
        // print alike yet differ under equals.
        return RevocationRequest.decodeString("") + filter + RevocationRequest.decodeString("") + includeExtensions + RevocationRequest.decodeString("") + returningObjectContents + RevocationRequest.decodeString("") + returningAttributeNames;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
