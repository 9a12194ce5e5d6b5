/*
 * Wraps one parsed JSON application entry and answers both descriptor interfaces by reading its
 * fields on each call; only the command map is built up front. The constructor checks the required
 * fields and maps each command name to a Command view over its entry. The getters read scalar or
 * array fields through the text helpers, which turn absent or JSON-null fields into null and
 * absent arrays into empty sets.
 */
package org.bradetia.process.applications;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;

/** An application installed on this machine, read from a {@link LocalApplicationRegistry} file. */
public class LocalApplicationDescriptor implements ApplicationDescriptor, RuntimeDescriptor
{
    /**
     * Every getter except getCommands and toString reads this node again on each call rather than
     * a copied value.
     */
    private final JsonNode json;
    /**
     * Keyed by command name in file order; a later entry with the same name replaces the earlier
     * one but keeps its first position.
     */
    private final Map<String, RuntimeConfiguration> configs;

    LocalApplicationDescriptor(JsonNode json)
    {
        this.json = json;
        this.configs = new LinkedHashMap<>();
        // An entry whose id or name is absent or JSON null is rejected before any command is read,
        // so getId and getName are non-null afterwards.
        if (text("id") == null || text("name") == null)
        {
            throw new IllegalArgumentException("a local application needs an id and a name: " + json);
        }
        // path yields a missing node when there is no "commands" field, which iterates as empty,
        // so such an application has no commands and getDefaultCommand needs an explicit
        // defaultCommand.
        for (JsonNode command : json.path("commands"))
        {
            Command config = new Command(command);
            if (config.getCommand() == null || config.getStartCommand() == null)
            {
                // getId is safe to call here because the id was checked above.
                throw new IllegalArgumentException("command of application " + getId() + " needs a command and a startCommand: " + command);
            }
            configs.put(config.getCommand(), config);
        }
    }

    @Override
    public Set<String> getCommands()
    {
        return Collections.unmodifiableSet(configs.keySet());
    }

    /** The configured defaultCommand, else the only command. */
    @Override
    public String getDefaultCommand()
    {
        String command = text("defaultCommand");
        // With only "run" configured and no defaultCommand this returns "run"; with "run" and
        // "check" the interface default throws IllegalStateException.
        return command != null ? command : RuntimeDescriptor.super.getDefaultCommand();
    }

    /** Local applications run on their runtime's own processor; the descriptor has none. */
    public Processor<Job<JobRequest>> getProcessor()
    {
        throw new UnsupportedOperationException("local application " + getId() + " is run by its runtime's processor");
    }

    @Override
    public String getId()
    {
        return text("id");
    }

    @Override
    public String getName()
    {
        return text("name");
    }

    @Override
    public String getVersion()
    {
        return text("version");
    }

    @Override
    public String getOriginator()
    {
        return text("originator");
    }

    @Override
    public String getDistribution()
    {
        return text("distribution");
    }

    @Override
    public String getFunctionalDescription()
    {
        return text("functionalDescription");
    }

    @Override
    public Set<String> getFunctionalScope()
    {
        return texts("functionalScope");
    }

    @Override
    public Set<String> getSupportedTasks()
    {
        return texts("supportedTasks");
    }

    @Override
    public Set<String> getInformationReferences()
    {
        return texts("informationReferences");
    }

    @Override
    public Set<String> getInterfaces()
    {
        return texts("interfaces");
    }

    @Override
    public Set<String> getDocumentation()
    {
        return texts("documentation");
    }

    @Override
    public Set<String> getPlatforms()
    {
        return texts("platforms");
    }

    /** The platform this installation runs on. */
    @Override
    public String getPlatform()
    {
        return text("platform");
    }

    @Override
    public String getStatus()
    {
        return text("status");
    }

    @Override
    public Collection<String> getLicenseType()
    {
        return texts("licenseType");
    }

    @Override
    public Collection<String> getApplicableFees()
    {
        return texts("applicableFees");
    }

    @Override
    public String toString()
    {
        return "LocalApplicationDescriptor{id=" + getId() + ", name=" + getName() + ", commands=" + configs.keySet() + '}';
    }

    private String text(String field)
    {
        return text(json, field);
    }

    private Set<String> texts(String field)
    {
        Set<String> values = new LinkedHashSet<>();
        // An absent field or a plain scalar has no elements, so the set is empty; repeats collapse
        // in order, so ["linux","linux","win"] gives {linux, win}.
        json.path(field).forEach(value -> values.add(value.asText()));
        return Collections.unmodifiableSet(values);
    }

    private static String text(JsonNode node, String field)
    {
        JsonNode value = node.get(field);
        // get returns Java null for an absent field and isNull catches an explicit JSON null;
        // other values are rendered as text, so a number 2 becomes "2".
        return value == null || value.isNull() ? null : value.asText();
    }

    /** One entry of the application's "commands" list. */
    private static final class Command implements RuntimeConfiguration
    {
        private final JsonNode json;

        private Command(JsonNode json)
        {
            this.json = json;
        }

        @Override
        public String getCommand()
        {
            // Command is a static nested class, so it reads its own entry through the static
            // helper.
            return text(json, "command");
        }

        @Override
        public String getPrepareCommand()
        {
            return text(json, "prepareCommand");
        }

        @Override
        public String getStartCommand()
        {
            return text(json, "startCommand");
        }

        @Override
        public String getErrorHandlingCommand()
        {
            return text(json, "errorHandlingCommand");
        }
    }
}
