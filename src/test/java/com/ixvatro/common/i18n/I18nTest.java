/*
 * Checks I18n lookups: an unknown key comes back unchanged and is reported absent, while a known
 * sidebar key resolves to its English text.
 */
package com.ixvatro.common.i18n;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class I18nTest {

    @Test
    public void unknownKeysFallBackToTheKey() {
        assertEquals("Mot_42", I18n.get("Mot_42"));
        assertFalse(I18n.has("Mot_42"));
        assertTrue(I18n.has("Sidebar.Departures"));
        assertEquals("Departures", I18n.get("Sidebar.Departures"));
    }
}
