package com.baidu.dueros.tob.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    static class Item {
        String name;
        JSONObject extra;
    }

    @Test
    public void numbersDecodeAsLongOrDouble() {
        Map<String, Object> map = JsonUtils.Companion.toMap("{\"n\":1,\"f\":1.5}");
        assertEquals(1L, map.get("n"));
        assertEquals(1.5, map.get("f"));
        assertNull(JsonUtils.Companion.toMap(new JSONObject()));
    }

    @Test
    public void encodeWritesOrgJsonValuesAsJson() throws Exception {
        Item item = new Item();
        item.name = "a<b";
        item.extra = new JSONObject(Collections.singletonMap("k", 2));
        assertEquals("{\"name\":\"a<b\",\"extra\":{\"k\":2}}", JsonUtils.Companion.encode(item));
    }

    @Test
    public void decodeArrayBuildsTypedElements() {
        ArrayList<Item> items = JsonUtils.Companion.decodeArray("[{\"name\":\"x\"},{\"name\":\"y\"}]", Item.class);
        assertEquals("y", items.get(1).name);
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
