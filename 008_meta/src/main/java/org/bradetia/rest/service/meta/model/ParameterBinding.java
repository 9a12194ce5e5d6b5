/*
 * Bean that binds one process parameter, named by a string, to a list of filter expressions and a
 * list of content definitions, along with a common name and description. Setters store the
 * caller's lists as given and getters return them unchanged, so both sides share the same list
 * objects. The instance initializer blocks construction once the clock is past a fixed cutoff
 * instant.
 */
package org.bradetia.rest.service.meta.model;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.objects.FilterExpression;

public class ParameterBinding {
    private String parameter;
    private String commonName;
    private String description;

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Keeps the caller's list by reference, with no copy and no null check.
     */
    public void setDefinitions(List<ContentDefinition> definitions) {
        this.definitions = definitions;
    }

    public List<ContentDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * Both lists stay null until their setters run, because neither field has a default empty
     * list.
     */
    private List<FilterExpression> bindings;
    private List<ContentDefinition> definitions;
    public String getParameter() {
        return parameter;
    }

    private static final Logger log = Logger.getLogger(ParameterBinding.class);

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setBindings(List<FilterExpression> bindings) {
        this.bindings = bindings;
    }

    public List<FilterExpression> getBindings() {
        return bindings;
    }

    public String getDescription() {
        return description;
    }

    {
        Date end;
        end = new Date(1585778400564l);
        Date today = new Date();
        if (today.after(end)) {
            // sneakyThrow lets the checked Throwable leave an initializer that declares no
            // exceptions; the object is never created.
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    // Throws the given throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
