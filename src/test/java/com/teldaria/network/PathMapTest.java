/*
 * Plain unit tests of PathMap, with no Android runtime. A JSON reply is parsed once into a field
 * and read back by slash paths, where a number step indexes a list and a name step looks up a map.
 * Defaults, the paired put, and the round trip through json() are checked on the same reply and on
 * a fresh map.
 */
package com.teldaria.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class PathMapTest {

    /**
     * The two items hold different fields: the first has Lat and On, the second a Tags list, so a
     * path can reach into a list inside a list.
     */
    private final PathMap reply = new PathMap(
            "{\"State\":0,\"Token\":\"t1\",\"Item\":[{\"Id\":7,\"Name\":\"Truck\",\"Lat\":22.5,\"On\":true}," +
            "{\"Id\":8,\"Name\":\"Van\",\"Tags\":[\"a\",\"b\"]}],\"User\":{\"UserID\":1001}}");

    @Test
    public void slashPathsWalkMapsAndLists() {
        assertEquals("Truck", reply.getString("Item/0/Name"));
        assertEquals("b", reply.getString("Item/1/Tags/1"));
        assertEquals(1001, reply.getInt("User/UserID"));
        assertEquals(8, reply.getPathMap("Item/1").getInt("Id"));
        List<PathMap> items = reply.getList("Item", PathMap.class);
        assertEquals("Van", items.get(1).getString("Name"));
        // Index 5 is past the two items, so the result is null, not an exception.
        assertNull(reply.getString("Item/5/Name"));
        try {
            // State holds a number, so stepping into it by name throws NullPointerException
            // instead of giving null.
            reply.getString("State/x");
            fail("a key below a number is an illegal path");
        } catch (NullPointerException expected) {
        }
        // the overloads with a default give it for a missing value, one that does not convert, an illegal path
        assertEquals(-1, reply.getInt("Item/0/Missing", -1));
        // Name holds "Truck", which does not convert to a double, so the default 1.5 comes back.
        assertEquals(1.5, reply.getDouble("Item/0/Name", 1.5), 0);
        assertEquals("none", reply.getString("Nope/0", "none"));
    }

    @Test
    public void pairedPutStoresPairsAndRejectsOddOrNullOnes() {
        PathMap map = new PathMap();
        // With the leading true, pairs with a null key or a null value are dropped: of a=1, b=null
        // and null=3, only a stays, so the size is 1.
        map.put(true, new Object[] {"a", 1, "b", null, null, 3});
        assertEquals(1, map.size());
        assertEquals(1, map.getInt("a"));
        map.put("c", 2, "d", "x");
        // Round trip through json(): the pairs a, c and d survive reparsing.
        PathMap copy = new PathMap(map.json());
        assertEquals(3, copy.size());
        assertEquals("x", copy.getString("d"));
        try {
            map.put("e", 1, "f");
            fail("odd count");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Without the leading true, a null value throws instead of being dropped.
            map.put("e", 1, "f", null);
            fail("null value");
        } catch (NullPointerException expected) {
        }
    }
}
