/*
 * Checks that normalizing a tag lowercases it, strips bracketed text and web addresses, and
 * collapses extra spaces.
 */
package com.galrovex.nrg.player.library.tags.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagNormalizerTest {

    @Test
    public void dropsBracketsAddressesAndExtraSpaces() {
        assertEquals("song title", TagNormalizer.normalize("Song  Title (Remastered) www.example.com"));
    }
}
