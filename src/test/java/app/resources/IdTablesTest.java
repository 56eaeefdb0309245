/*
 * Checks resource id tables by reflection: each table's static int fields must rise strictly in
 * the order reflection lists them, and every name in DimenIds must have the same value in Dimen.
 * Two ids are also pinned to fixed values.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.resource.Dimen;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/** Each name gives its id; ids are distinct and rise in declaration order; the tables agree. */
public class IdTablesTest {

    private static Map<String, Integer> ids(Class<?> table) throws IllegalAccessException {
        Map<String, Integer> ids = new LinkedHashMap<>();
        for (Field field : table.getDeclaredFields()) {
            // getInt(null) reads a static field; an instance or non-int field throws and fails the
            // test.
            ids.put(field.getName(), field.getInt(null));
        }
        return ids;
    }

    @Test
    public void idsRiseInDeclarationOrder() throws Exception {
        for (Class<?> table : new Class<?>[]{Dimen.class, DimenIds.class, DrawableIds.class}) {
            // Starting from 0 also requires every id to be positive.
            int previous = 0;
            for (Map.Entry<String, Integer> id : ids(table).entrySet()) {
                assertTrue(table.getSimpleName() + "." + id.getKey(), id.getValue() > previous);
                previous = id.getValue();
            }
        }
        assertEquals(2131230726, DrawableIds.abc_ab_share_pack_mtrl_alpha);
        assertEquals(2131165855, DimenIds.abc_action_bar_subtitle_bottom_margin_material);
    }

    @Test
    public void dimenAndDimenIdsAgree() throws Exception {
        Map<String, Integer> dimen = ids(Dimen.class);
        for (Map.Entry<String, Integer> id : ids(DimenIds.class).entrySet()) {
            // A name missing from Dimen yields null and fails the comparison.
            assertEquals(id.getKey(), dimen.get(id.getKey()), id.getValue());
        }
    }
}
