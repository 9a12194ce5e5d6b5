/*
 * Holds one event: a state reached by a set of targets, with a priority, a source, an initiator
 * and a time stamp. Targets are turned into a sorted set of strings, mostly full POID strings. The
 * POID is either given to the constructor or derived once, on first use, from the source,
 * category, priority, state and time stamp. The digest hashes the state and targets only, so two
 * events that differ in time, priority or source can share it.
 */
package org.bradetia.directory.schema;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateInstance;
import org.bradetia.util.TimeStamp;

/** An event: a state reached by target objects, issued by a source at a time. */
public class EventInstance implements Event, Serializable
{
    private static final long serialVersionUID = 1L;

    private POID poid;
    private TimeStamp timeStamp;
    private State state;
    private Priority priority;
    private Object source;
    private Principal initiator;
    /**
     * The empty default keeps getTargets, getDigest and toString working for events made from a
     * POID alone, which never set targets.
     */
    private Set<String> targets = Collections.emptySet();

    /**
     * Sets only the POID; state, time stamp and priority stay null, so getCategory and getDigest
     * return null for such an event.
     */
    public EventInstance(POID poid)
    {
        this.poid = Objects.requireNonNull(poid, "event POID required");
    }

    public EventInstance(State state, Priority priority, Object source, Object initiator, Collection targets)
    {
        // The time stamp is taken when the event is built.
        this(new TimeStamp(), state, priority, source, initiator, targets);
    }

    public EventInstance(TimeStamp timeStamp, State state, Priority priority, Object source, Object initiator,
            Collection targets)
    {
        // A null time stamp becomes now and a null priority becomes NORMAL; the state is required.
        this.timeStamp = timeStamp == null ? new TimeStamp() : timeStamp;
        this.state = Objects.requireNonNull(state, "event state required");
        this.priority = priority == null ? Priority.NORMAL : priority;
        this.source = source;
        // A Principal or null is kept as it is; any other object becomes a NamedPrincipal named by
        // its toString, so a String "ops" gives a principal named "ops".
        this.initiator = initiator instanceof Principal || initiator == null
                ? (Principal) initiator
                : new NamedPrincipal(initiator.toString());
        setTargets(targets);
    }

    /** Converts targets (POIDs, objects, entries or ids) to their full POID strings. */
    public static Set<String> normalizeTargets(Collection targets)
    {
        // The TreeSet sorts and drops duplicates, so the same targets in any order, such as [b, a,
        // b], give the one set [a, b] and hence the same digest.
        Set<String> normalized = new TreeSet<>();
        if (targets != null)
        {
            for (Object t : targets)
            {
                if (t instanceof POID)
                {
                    normalized.add(((POID) t).getFullID());
                }
                else if (t instanceof ObjectInstance)
                {
                    normalized.add(((ObjectInstance) t).getPOID().getFullID());
                }
                else if (t != null)
                {
                    // Objects other than POIDs and object instances are kept by their string form;
                    // null elements are skipped.
                    normalized.add(t.toString());
                }
            }
        }
        return normalized;
    }

    public void setTargets(Collection targets)
    {
        this.targets = normalizeTargets(targets);
    }

    @Override
    public Set<String> getTargets()
    {
        // A read-only view; the set can only be replaced through setTargets.
        return Collections.unmodifiableSet(targets);
    }

    @Override
    public POID getPOID()
    {
        // Computed once and cached, so later changes to the targets do not change an already
        // derived POID.
        if (poid == null)
        {
            // A non-AccessPoint source goes in by its string form, so a null source gives "null".
            String rcid = source instanceof AccessPoint ? ((AccessPoint) source).getRCID() : String.valueOf(source);
            // With category JobState, priority NORMAL and state DONE, the second part is
            // "JobState-NORMAL" and the version comes from the time stamp.
            poid = new POID(rcid, getCategory().getName() + "-" + priority, state.getName(),
                    timeStamp.getVersionString());
        }
        return poid;
    }

    @Override
    public EventCategory getCategory()
    {
        // Only a StateInstance carries a category, through its definition; other states give null.
        return state instanceof StateInstance ? ((StateInstance) state).getDefinition().getCategory() : null;
    }

    @Override
    public Priority getPriority()
    {
        return priority;
    }

    @Override
    public State getState()
    {
        return state;
    }

    @Override
    public TimeStamp getTimeStamp()
    {
        return timeStamp;
    }

    @Override
    public Object getSource()
    {
        return source;
    }

    @Override
    public Principal getInitiator()
    {
        return initiator;
    }

    /** SHA-256 over state, values and targets, hex encoded. */
    @Override
    public String getDigest()
    {
        if (state == null)
        {
            return null;
        }
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Hashes the state name, the string form of its values and the sorted target set,
            // encoded as UTF-8.
            md.update((state.getName() + state.getValues() + targets).getBytes(StandardCharsets.UTF_8));
            // Gives 64 lowercase hex characters.
            return HexFormat.of().formatHex(md.digest());
        }
        catch (NoSuchAlgorithmException ex)
        {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new IllegalStateException("SHA-256 not available", ex);
        }
    }

    @Override
    public String toString()
    {
        // Calls getPOID, so printing an event may derive and cache its POID.
        return "[Event " + getPOID() + " " + targets + "]";
    }

    /**
     * Holds an initiator that was not a Principal by its name alone, keeping the event
     * serializable.
     */
    private static final class NamedPrincipal implements Principal, Serializable
    {
        private static final long serialVersionUID = 1L;
        private final String name;

        NamedPrincipal(String name)
        {
            this.name = name;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
}
