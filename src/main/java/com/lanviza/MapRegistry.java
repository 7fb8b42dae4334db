/*
 * Stores maps in a process-wide singleton under increasing integer ids, so an id can travel as an
 * intent extra and the map be fetched later.
 */
package com.lanviza;

import java.util.HashMap;
import java.util.Map;

/**
 * 	Map registry is a simple registry to be used to serialize
 * 	intent-extra map objects.
 */
public class MapRegistry {
	private int nextId = 0;
	private final Map maps = new HashMap();
	private static MapRegistry instance = null;

	public static MapRegistry getInstance() {
		if (instance == null) {
			synchronized (MapRegistry.class) {
				if (instance == null) {
					instance = new MapRegistry();
				}
			}
		}
		
		return instance;
	}

	public int register(Map map) {
		int id;

		synchronized (this) {
			// Ids start at 0; only the counter is locked.
			id = nextId++;
		}
		
		maps.put(id, map);
		
		return id;
	}

	public Map get(Integer id) {
		// Null for unknown or removed ids.
		return (Map)maps.get(id);
	}

	public void remove(Integer id) {
		maps.remove(id);
	}

	public int size() {
		return maps.size();
	}
}
