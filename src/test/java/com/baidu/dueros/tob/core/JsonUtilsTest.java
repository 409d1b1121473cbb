/*
 * Checks how JsonUtils.Companion.decode handles malformed text. The untyped form returns null for
 * an empty or broken string, while the form given a class throws a RuntimeException.
 */
package com.baidu.dueros.tob.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    /**
     * Target type for the typed decode; the test never reads its field.
     */
    static class Item {
        String name;
    }

    @Test
    public void badTextGivesNullForOrgJsonAndThrowsForGson() {
        assertNull(JsonUtils.Companion.decode(""));
        assertNull(JsonUtils.Companion.decode("{oops"));
        boolean thrown = false;
        try {
            JsonUtils.Companion.decode("{oops", Item.class);
        } catch (RuntimeException e) {
            thrown = true;
        }
        assertTrue(thrown);
    }
}
