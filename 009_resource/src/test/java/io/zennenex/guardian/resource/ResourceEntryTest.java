/*
 * Checks ResourceEntry.difference: it keeps the entries of the first list that have no equal entry
 * in the second, in the first list's order, comparing full name, name and type.
 */
package io.zennenex.guardian.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ResourceEntryTest {

    @Test
    void differenceKeepsTheEntriesOfAMissingFromBInOrder() {
        ResourceEntry root = new ResourceEntry("root", "root", ResourceEntry.Type.QUEUE);
        ResourceEntry a = new ResourceEntry("root.a", "a", ResourceEntry.Type.QUEUE);
        ResourceEntry b = new ResourceEntry("root.b", "b", ResourceEntry.Type.QUEUE);

        // equal only in all three fields: the same names as a POOL do not remove the QUEUE
        assertEquals(Arrays.asList(root, b), ResourceEntry.difference(Arrays.asList(root, a, b),
                Arrays.asList(new ResourceEntry("root.a", "a", ResourceEntry.Type.QUEUE),
                        new ResourceEntry("root.b", "b", ResourceEntry.Type.POOL))));
        // One matching entry in the second list removes every copy from the first, so [a, a] minus
        // [a] is empty rather than [a].
        assertEquals(Collections.emptyList(),
                ResourceEntry.difference(Arrays.asList(a, a), Collections.singletonList(a)));
    }
}
