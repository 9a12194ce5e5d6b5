/*
 * Makes one createRestException call with a code, a cause and a "userMessage=…" string. The test
 * shows that the code is kept as given, the user message is taken from that string, and the
 * developers' message comes out empty when none is passed.
 */
package org.bradetia.rest.base.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The factory that every service's error answer goes through.
 */
public class RestExceptionFactoryTest
{
    @Test
    public void codeWithoutDefinitionBuildsTheException()
    {
        RestException ex = RestExceptionFactory.createRestException("100111", new IllegalArgumentException("Missing public key"),
                "userMessage=Missing public key");
        assertEquals("100111", ex.getCode());
        assertEquals("Missing public key", ex.getUserMessage());
        assertEquals("", ex.getDevelopersMessage());
        assertEquals("$requestURI", RestExceptionFactory.getIdentifierRequestUri());
    }
}
