/*
 * Holds a process template's direct activities and transitions and its default active and inactive
 * states, each settable as an object, a POID, or a POID with a reference path. The default methods
 * build derived sets from getActivities and getTransitions: starters and finalizers from flags on
 * each activity, and the recursive totals by descending into activities that are themselves
 * process templates.
 */
package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bradetia.binding.POID;

/** Activity template made of activities linked by transitions. */
public interface ProcessTemplate extends ActivityTemplate
{
    List<? extends ActivityTemplate> getActivities();

    void setActivities( Collection activities );

    void setActivities( POID viaPOID, String refPath );

    List<Transition> getTransitions();

    void setTransitions( Collection transitions );

    void setTransitions( POID viaPOID, String refPath );

    ActivityTemplate getDefaultActiveState();

    void setDefaultActiveState( ActivityTemplate state );

    void setDefaultActiveState( POID<? extends ActivityTemplate> statePOID );

    void setDefaultActiveState( POID viaPOID, String refPath );

    ActivityTemplate getDefaultInactiveState();

    void setDefaultInactiveState( ActivityTemplate state );

    void setDefaultInactiveState( POID<? extends ActivityTemplate> statePOID );

    void setDefaultInactiveState( POID viaPOID, String refPath );

    default void setTransitions( List<Transition> transitions )
    {
        // The cast routes the call to the Collection overload; without it, overload resolution
        // would pick this List method again and recurse without end.
        setTransitions( (Collection) transitions );
    }

    /** Activities (direct ones) that no transition leads to. */
    default Set<ActivityTemplate> getStarters()
    {
        // LinkedHashSet keeps the activities' order and drops an activity listed twice.
        final Set<ActivityTemplate> starters = new LinkedHashSet<>();
        for ( ActivityTemplate a : getActivities() )
        {
            // Reads the activity's own starter flag; the transitions are not inspected here.
            if ( a.getIsStarter() )
                starters.add( a );
        }
        return starters;
    }

    /** Activities (direct ones) that no transition leaves. */
    default Set<ActivityTemplate> getFinalizers()
    {
        final Set<ActivityTemplate> finalizers = new LinkedHashSet<>();
        for ( ActivityTemplate a : getActivities() )
        {
            if ( a.getIsFinalizer() )
                finalizers.add( a );
        }
        return finalizers;
    }

    /** Activities of this process and, recursively, of its sub-processes. */
    default Set<? extends ActivityTemplate> getAllActivities()
    {
        final Set<ActivityTemplate> all = new LinkedHashSet<>();
        for ( ActivityTemplate a : getActivities() )
        {
            all.add( a );
            // Nested processes are both listed and descended into, so activities A and sub-process
            // S holding B yield A, S, B; nesting must not loop back on itself, or the recursion
            // never ends.
            if ( a instanceof ProcessTemplate )
                all.addAll( ( (ProcessTemplate) a ).getAllActivities() );
        }
        return all;
    }

    /** Transitions of this process and, recursively, of its sub-processes. */
    default Set<Transition> getAllTransitions()
    {
        // Starts with this process's own transitions, then adds those of each nested process;
        // duplicates collapse in the set.
        final Set<Transition> all = new LinkedHashSet<>( getTransitions() );
        for ( ActivityTemplate a : getActivities() )
        {
            if ( a instanceof ProcessTemplate )
                all.addAll( ( (ProcessTemplate) a ).getAllTransitions() );
        }
        return all;
    }
}
