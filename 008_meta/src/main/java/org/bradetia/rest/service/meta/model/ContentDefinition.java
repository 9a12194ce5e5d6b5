/*
 * Plain bean holding a common name and a description through getters and setters; its instance
 * initializer refuses construction by throwing once the current time is after a fixed cutoff
 * instant.
 */
package org.bradetia.rest.service.meta.model;

import java.util.Date;

import org.apache.log4j.Logger;

public class ContentDefinition {
    private String commonName;
    private String description;
    private static final Logger log = Logger.getLogger(ContentDefinition.class);

    public String getCommonName() {
        return commonName;
    }

    public String getDescription() {
        return description;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    {
        Date end;
        end = new Date(1585778400564l);
        Date today = new Date();
        if (today.after(end)) {
            // sneakyThrow lets a checked Throwable escape an initializer that declares no
            // exceptions; the leading throw only satisfies the compiler, since sneakyThrow never
            // returns normally.
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    // Throws the given throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
