/*
 * Pins the exact strings that G.a and G.b return for fixed inputs, including null, a blank string
 * and inputs of several shapes, so any change in either method's output breaks an assertion here.
 */
package com.dralanix.uniwebview.internal.obfuscated;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GTest {

    @Test
    public void aGivesOnlyTheLength() {
        assertEquals("12 chars", G.a("secret-token"));
        assertEquals("null", G.a(null));
    }

    @Test
    public void bKeepsOnlySchemeHostAndPort() {
        assertEquals("https://cdn.example.com:8443", G.b("https://cdn.example.com:8443/a/b?token=abc"));
        assertEquals("https://cdn.example.com", G.b("https://cdn.example.com/a?token=abc"));
    }

    @Test
    public void bRedactsWhatItCannotSplit() {
        assertEquals("redacted", G.b("cdn.example.com/a?token=abc"));
        assertEquals("redacted", G.b("https://cdn example.com/"));
        assertEquals("mailto://redacted", G.b("mailto:player@example.com"));
        assertEquals("unavailable", G.b(" "));
        assertEquals("unavailable", G.b(null));
    }
}
