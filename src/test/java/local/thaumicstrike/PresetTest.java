/*
 * Checks preset loading and validation. Data-pack presets load with the server, and a broken one
 * shows up in the error list. Presets registered through the API survive a resource reload, and
 * the default preset carries the full schema with no gameplay. Each validation error names the
 * JSON path and the rule broken.
 */
package local.thaumicstrike;

import static org.junit.jupiter.api.Assertions.*;

import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.ThaumicStrikeAPI;

import org.junit.jupiter.api.Test;

class PresetTest {
    /**
     * Parsing must throw IllegalArgumentException, and its message is returned for checking.
     */
    private static String error(String id, String json) {
        return assertThrows(IllegalArgumentException.class, () -> RitualPreset.parse(id, json)).getMessage();
    }

    @Test void dataPackPresetsLoadOnReloadAndBadOnesAreListed() {
        var server = TestHost.server();
        try {
            assertTrue(PresetRegistry.ids().containsAll(java.util.List.of(RitualPreset.DEFAULT, "example:crater")));
            var crater = PresetRegistry.get("example:crater");
            assertTrue(crater.flag("damage") && crater.flag("terrain") && crater.physicalAftermath());
            // Exactly one data-pack preset fails; its entry starts with the id, then the id again
            // and the path of the bad field.
            assertEquals(1, PresetRegistry.errors().size());
            assertTrue(PresetRegistry.errors().getFirst().startsWith("broken:typo: broken:typo $.gameplay.radius"), PresetRegistry.errors().getFirst());
            // A preset that failed to load cannot be fetched by id.
            assertThrows(IllegalArgumentException.class, () -> PresetRegistry.get("broken:typo"));
            ThaumicStrikeAPI.registerPreset(RitualPreset.parse("api:added", "{}"));
            // The reload reloads the data-pack presets, and the API-registered preset must still
            // be listed afterwards.
            server.reloadResources();
            assertTrue(ThaumicStrikeAPI.presets().contains("api:added"), "registered presets survive a reload");
        } finally { server.stopServer(); }
    }

    @Test void theDefaultIsTheCompleteVisualOnlySchema() {
        var p = RitualPreset.defaults();
        assertEquals(75, p.duration());
        assertEquals(9, p.arrays().size());
        assertFalse(p.flag("damage") || p.flag("terrain") || p.physicalAftermath());
        // Each anchor's time must map to itself through animationTime, within 1e-9.
        for (String anchor : RitualPreset.ANCHORS) assertEquals(p.time(anchor), p.animationTime(p.time(anchor)), 1e-9);
        // The default id may not switch gameplay on.
        assertTrue(error(RitualPreset.DEFAULT, "{\"gameplay\":{\"damage\":true}}").contains("visual only"));
    }

    @Test void validationNamesThePathAndTheRule() {
        assertTrue(error("a:b", "{\"sky\":{\"nope\":1}}").contains("$.sky.nope: unknown field"));
        assertTrue(error("a:b", "{\"gameplay\":{\"damage\":1}}").contains("$.gameplay.damage: expected boolean"));
        assertTrue(error("a:b", "{\"gameplay\":{\"shape\":\"cone\"}}").contains("bowl or cylinder"));
        assertTrue(error("a:b", "{\"gameplay\":{\"excludeTags\":[\"Bad Tag\"]}}").contains("$.gameplay.excludeTags[0]"));
        // A blast time of 20 breaks the strictly increasing order of the timeline anchors.
        assertTrue(error("a:b", "{\"timeline\":{\"blast\":20}}").contains("strictly increasing"));
        assertTrue(error("a:b", "{\"marks\":{\"charge\":3}}").contains("duplicates a timeline anchor"));
        assertTrue(error("a:b", "{\"beam\":{\"color\":[1,1]}}").contains("expected three numbers"));
        assertTrue(error("a:b", "{\"aftermath\":{\"weights\":[1]}}").contains("matching weights"));
        assertTrue(error("Bad Id", "{}").contains("invalid preset id"));
        // Starts from the default arrays so every other field is valid, then sets one detail to
        // 1.5.
        var arrays = RitualPreset.defaults().definition().getAsJsonArray("arrays");
        arrays.get(0).getAsJsonObject().addProperty("detail", 1.5);
        assertTrue(error("a:b", "{\"arrays\":" + arrays + "}").contains("expected integer"));
    }
}
