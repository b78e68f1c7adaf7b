/*
 * Holds placements by id in a mutable map that callers fill through the getter, as the tests do;
 * an unknown id looks up as null.
 */
package com.jalvivik.ok.gp.model;

import java.util.HashMap;
import java.util.Map;

/** The app's configuration: its placements by id. */
public class Config {
    private final Map<String, Placement> placementMap = new HashMap<>();

    public Map<String, Placement> getPlacementMap() {
        return placementMap;
    }
}
