package org.bradetia.process.applications;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The applications installed on this machine, read from a JSON file:
 * {"applications": [{"id", "name", "version", ..., "platform", "status", "defaultCommand",
 * "commands": [{"command", "prepareCommand", "startCommand", "errorHandlingCommand"}]}]}.
 */
public class LocalApplicationRegistry
{
    private final Map<String, LocalApplicationDescriptor> applications;

    LocalApplicationRegistry()
    {
        this.applications = new LinkedHashMap<>();
    }

    /** Reads the registry file; application ids must be unique. */
    public static LocalApplicationRegistry loadFrom(File file) throws IOException
    {
        JsonNode root = new ObjectMapper().readTree(file);
        LocalApplicationRegistry registry = new LocalApplicationRegistry();
        // path() gives a missing node when "applications" is absent, and a missing node iterates
        // as empty, so such a file gives an empty registry.
        for (JsonNode application : root.path("applications"))
        {
            registry.add(new LocalApplicationDescriptor(application));
        }
        return registry;
    }

    void add(LocalApplicationDescriptor application)
    {
        // putIfAbsent keeps the first descriptor with an id. A second one with the same id throws,
        // so loading stops at the first duplicate in the file.
        if (applications.putIfAbsent(application.getId(), application) != null)
        {
            throw new IllegalArgumentException("local application " + application.getId() + " is registered twice");
        }
    }

    public Set<LocalApplicationDescriptor> getApplications()
    {
        // A copy in file order, so later additions do not show in it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(applications.values()));
    }
}
