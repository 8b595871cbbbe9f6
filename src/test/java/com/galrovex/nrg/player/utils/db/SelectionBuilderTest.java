/*
 * Checks how SelectionBuilder joins selection text: adding a condition to an earlier selection
 * wraps both parts in parentheses and joins them with AND. A single condition is kept exactly as
 * given.
 */
package com.galrovex.nrg.player.utils.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectionBuilderTest {

    @Test
    public void conditionsAreJoinedWithAndAroundTheEarlierSelection() {
        SelectionBuilder builder = new SelectionBuilder();
        assertTrue(builder.isEmpty());
        builder.append2("artist = ? OR album = ?", "a");
        builder.addCondition("genre IS NOT NULL");
        // The parentheses keep the OR inside the first part; without them AND would bind only to
        // album = ?.
        assertEquals("(artist = ? OR album = ?) AND (genre IS NOT NULL)", builder.toString());
        assertArrayEquals(new String[] {"a"}, builder.getSelectionArgs());
    }

    @Test
    public void firstConditionStandsAlone() {
        SelectionBuilder builder = new SelectionBuilder();
        builder.addCondition("year > 2000");
        assertEquals("year > 2000", builder.toString());
    }
}
