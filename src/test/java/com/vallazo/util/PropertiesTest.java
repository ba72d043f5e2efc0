/*
 * Tests com.vallazo.util.Properties. Loading splits text lines into keys and values, typed getters
 * throw IllegalArgumentException on missing or malformed values, puts report whether the value
 * changed and notify listeners only then, and store writes key=value lines.
 */
package com.vallazo.util;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PropertiesTest {

	private static Properties load(String text) throws Exception {
		Properties properties = new Properties();
		// getBytes uses the platform charset, and every test text is plain ASCII.
		properties.load(new ByteArrayInputStream(text.getBytes()));
		return properties;
	}

	/** The README's example. */
	@Test
	public void loadsReadsPutsWithAnEventAndStores() throws Exception {
		Properties settings = new Properties();
		settings.load(new ByteArrayInputStream("# board\nlevel = 2\nsound=true\n".getBytes()));
		assertEquals(2, settings.getInt("level"));
		assertTrue(settings.getBoolean("sound"));
		List<String> events = new ArrayList<>();
		settings.addPropertyChangeListener((sender, key, oldValue, newValue) ->
				events.add(key + ": " + oldValue + " -> " + newValue));
		assertTrue(settings.putInt("level", 3));
		// The listener hears the change from 2 to 3 once, with the key and the old and new values.
		assertEquals(List.of("level: 2 -> 3"), events);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		settings.store(out);
		// store writes key=value with no spaces, even though level was loaded from "level = 2".
		assertTrue(out.toString().contains("level=3\n"));
		assertTrue(out.toString().contains("sound=true\n"));
	}

	@Test
	public void loadSkipsCommentsBlankAndIncompleteLinesAndSplitsOnTheFirstEquals() throws Exception {
		// The "#" line, blank and whitespace-only lines, an empty key, an empty value and a line
		// without "=" must give no entry. Keys and values are trimmed, only the first "=" splits,
		// "\r\n" endings are accepted and the last line needs no newline.
		Properties properties = load("# a=1\r\n\n   \n=2\nb=\nnoequals\n c = d=e \r\nlast=x");
		assertNull(properties.getString("# a"));
		assertNull(properties.getString(""));
		assertNull(properties.getString("b"));
		assertNull(properties.getString("noequals"));
		assertEquals("d=e", properties.getString("c"));
		assertEquals("x", properties.getString("last"));
	}

	@Test
	public void typedGettersThrowOnMissingOrMalformedValues() throws Exception {
		// "twelve" is no int and "yes" no boolean, so both, like the missing keys, must throw
		// IllegalArgumentException.
		Properties properties = load("n=twelve\nb=yes\n");
		for (Runnable get : new Runnable[] { () -> properties.getInt("missing"), () -> properties.getInt("n"),
				() -> properties.getBoolean("missing"), () -> properties.getBoolean("b") }) {
			try {
				get.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void unchangedPutsAndRemovedListenersHearNothing() {
		Properties properties = new Properties();
		List<String> heard = new ArrayList<>();
		PropertyChangeListener listener = (sender, key, oldValue, newValue) -> heard.add(key);
		properties.addPropertyChangeListener(listener);
		assertTrue(properties.putString("k", "42"));
		// putInt of 42 onto the stored string "42" counts as unchanged, so no event fires.
		assertFalse(properties.putInt("k", 42));
		assertTrue(properties.putBoolean("on", true));
		assertFalse(properties.putBoolean("on", true));
		assertEquals(List.of("k", "on"), heard);
		properties.removePropertyChangeListener(listener);
		// The put still reports a change, but the removed listener no longer hears it.
		assertTrue(properties.putString("k", "7"));
		assertEquals(2, heard.size());
	}
}
