package org.bradetia.rest.service.auth;

/** The storage form of the authorization service's configuration. */
public enum ConfigurationType
{
    EXCEL
}
