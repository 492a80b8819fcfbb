/*
 * Checks how LocalizedStrings chooses and uses a language index. setLanguageConfig maps "zh-CN",
 * "en", "es", "fr", "ja" and "zh-TW" to indices 0 to 5, and returns true only when the index
 * changes. get reads the entry at that index and falls back to entry 0. systemLangIndex maps the
 * system locale list to the nearest of these indices.
 */
package org.libsdl.app.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.LocaleList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {

    @Test
    public void languageTagsSelectTheirIndex_unknownAndNullSelectEnglish() {
        // Starting from "ja" makes the first tag in the loop a change, so every call returns true.
        LocalizedStrings.setLanguageConfig("ja");
        String[] tags = {"zh-CN", "en", "es", "fr", "ja", "zh-TW"};
        for (int i = 0; i < tags.length; i++) {
            assertTrue(tags[i], LocalizedStrings.setLanguageConfig(tags[i]));
            assertEquals(i, LocalizedStrings.LANGUAGE_CONFIG);
        }
        // Setting the index it already has returns false.
        assertFalse(LocalizedStrings.setLanguageConfig("zh-TW"));
        // An unknown tag still counts as a change, since it moves from 5 to English at 1.
        assertTrue(LocalizedStrings.setLanguageConfig("de"));
        assertEquals(1, LocalizedStrings.LANGUAGE_CONFIG);
        LocalizedStrings.setLanguageConfig("fr");
        // Moving away from "fr" first means null also reports a change, to English.
        assertTrue(LocalizedStrings.setLanguageConfig(null));
        assertEquals("en", LocalizedStrings.get(LocalizedStrings.LANGS));
    }

    @Test
    public void getFallsBackToSimplifiedChineseForMissingOrEmptyText() {
        LocalizedStrings.setLanguageConfig("fr");
        assertEquals("Paramètres", LocalizedStrings.get(new String[]{"设置", "Settings", "Ajustes", "Paramètres"}));
        // An empty entry counts as missing, like an absent one.
        assertEquals("设置", LocalizedStrings.get(new String[]{"设置", "Settings", "Ajustes", ""}));
        // A two-entry table is shorter than index 3, so the lookup falls back to entry 0.
        assertEquals("设置", LocalizedStrings.get(new String[]{"设置", "Settings"}));
    }

    @Test
    public void systemLanguageMapsToTheNearestTable() {
        LocaleList before = LocaleList.getDefault();
        try {
            String[] tags = {"zh-HK", "zh-Hans-CN", "en-GB", "es-419", "fr-CA", "ja-JP", "de-DE"};
            // Hong Kong Chinese goes to the traditional table (5), and the Hans script to
            // simplified (0). Regional variants such as en-GB, es-419 and fr-CA use their base
            // language, and an unknown language (German) goes to English (1).
            int[] expected = {5, 0, 1, 2, 3, 4, 1};
            for (int i = 0; i < tags.length; i++) {
                LocaleList.setDefault(LocaleList.forLanguageTags(tags[i]));
                assertEquals(tags[i], expected[i], LocalizedStrings.systemLangIndex());
            }
        } finally {
            // The default locale list is process-wide, so it is restored even when an assertion
            // fails.
            LocaleList.setDefault(before);
        }
    }
}
