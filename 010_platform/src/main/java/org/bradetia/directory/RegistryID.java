package org.bradetia.directory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the information server registry a class belongs to. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RegistryID
{
    /**
     * Retention must stay RUNTIME, because InformationServerRegistry reads this annotation from
     * the classes on the call stack.
     */
    String id();
}
