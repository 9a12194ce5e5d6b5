/*
 * Holds the options of a database query: a FilterExpression fixed at construction, plus flags for
 * latest-only, retired versions, extensions and returned contents, and a set of attribute names to
 * return. Every option except the filter can be changed through setters. equals and hashCode both
 * cover all six instance fields, so two queries built with the same options compare equal and hash
 * alike.
 */
package org.bradetia.rest.model.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.objects.FilterExpression;

public class DbQuery {
    private static final Logger log=Logger.getLogger(DbQuery.class);
    private final FilterExpression filter;
    private boolean includeLatestVersionOnly;
    private boolean includeRetiredVersions;
    private boolean includeExtensions;
    private boolean returningObjectContents;
    private Set<String> returningAttributeNames;

    public DbQuery(FilterExpression filter) {
        this.filter = filter;
        // Defaults are: only the latest versions, no retired versions, no extensions, no object
        // contents and no named attributes.
        this.includeLatestVersionOnly=true;
        this.includeRetiredVersions=false;
        this.includeExtensions=false;
        this.returningObjectContents=false;
        // Collections.emptySet is immutable, so the set the getter returns can't be changed until
        // a setter replaces it.
        this.returningAttributeNames=Collections.emptySet();
    }
    public FilterExpression getFilter() {
        return filter;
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
        // Copies into a new HashSet, which collapses duplicates, so later changes to the argument
        // aren't seen; the getter then hands out this same set, and a null collection throws
        // NullPointerException.
        this.returningAttributeNames = new HashSet<>(returningAttributeNames);
    }

    public void setReturningAttributeNames(String... returningAttributeNames) {
        // Routes the varargs through the collection overload so that the same copy applies.
        setReturningAttributeNames(Arrays.asList(returningAttributeNames));
    }
    @Override
    public String toString() {
        return "filter=" + filter
                + ", includeExtensions=" + includeExtensions
                + ", returningObjectContents=" + returningObjectContents
                + ", returningAttributeNames=" + returningAttributeNames;
    }


    @Override
    public int hashCode() {
        // Folds each field in with multiplier 89 from seed 7, and int overflow simply wraps. A
        // null filter adds 0, so the first two steps give 89*7=623 and then 623*89+1=55448 when
        // only the latest versions are included.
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
        // Because the exact classes are compared, a subclass instance never equals a plain
        // DbQuery.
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
        // Set equality ignores order, so attribute names supplied in any order still match.
        if (!Objects.equals(this.returningAttributeNames, other.returningAttributeNames)) {
            return false;
        }
        return true;
    }
}
