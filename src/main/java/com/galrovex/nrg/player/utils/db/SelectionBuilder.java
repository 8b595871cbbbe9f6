/*
 * Builds an SQL WHERE clause together with its "?" arguments. The text and the arguments grow in
 * step: append2 adds raw text and one argument, and addCondition wraps the existing text in an
 * AND.
 */
package com.galrovex.nrg.player.utils.db;

import java.util.ArrayList;
import java.util.List;

public final class SelectionBuilder {
    private StringBuilder selection = new StringBuilder();
    private List<String> selectionArgs = new ArrayList<String>();

    /**
     * Appends the text with no separator or parentheses, so the caller must supply any AND or OR
     * and exactly one "?" for the argument.
     */
    public void append2(String where, String arg) {
        selection.append(where);
        selectionArgs.add(arg);
    }

    public String toString() {
        return selection.toString();
    }

    public String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    /**
     * Worked example: "a=?" followed by addCondition("b=1") gives "(a=?) AND (b=1)". On an empty
     * builder the condition is stored bare, without parentheses.
     */
    public void addCondition(String condition) {
        if (isEmpty()) selection.append(condition);
        else selection.insert(0, "(").append(") AND (").append(condition).append(")");
    }

    public boolean isEmpty() {
        return selection.length() == 0;
    }
}
