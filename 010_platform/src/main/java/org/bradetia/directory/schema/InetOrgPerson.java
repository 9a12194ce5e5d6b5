package org.bradetia.directory.schema;

/** An X.500 inetOrgPerson entry. */
public interface InetOrgPerson extends Person
{
}
