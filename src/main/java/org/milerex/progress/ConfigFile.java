/*
 * Loads an ini file into ordered sections of key/value entries, lets callers read, add, replace or
 * remove values, and writes everything back to the same path on save. Comment lines just above a
 * section header or an entry are gathered and stored with it, so they survive a round trip. Values
 * are read back through each entry's resolved form. Read and write failures are logged rather than
 * thrown.
 */
package org.milerex.progress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * ini file store: [SECTION] headers, "key = value" entries and "; " comment lines, kept in file order.
 */
public class ConfigFile {

	private static final Logger logger = Logger.getLogger(ConfigFile.class.getName());

	/** properties that %NAME% symbols in values are resolved from. */
	Properties properties = System.getProperties();

	private final String path;

	/**
	 * Keyed by section name; iteration follows file order, with sections added later by
	 * setProperty at the end.
	 */
	private final LinkedHashMap<String, PropertySection> sections = new LinkedHashMap<String, PropertySection>();

	public ConfigFile(String path) {
		this.path = path;
		File file = new File(path);
		// A missing file leaves the store empty, and save can still write to this path later.
		if (!file.exists()) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			PropertySection section = null;
			StringBuilder comment = null;
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.startsWith(";")) {
					// Consecutive ';' lines join into one comment separated by '\n', so "; a" then
					// "; b" give "a\nb".
					comment = comment == null ? new StringBuilder() : comment.append("\n");
					comment.append(decode(this, trimmed));
				} else if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
					String name = trimmed.substring(1, trimmed.length() - 1);
					section = new PropertySection(this, name, comment == null ? null : comment.toString());
					// A repeated section name replaces the earlier section in the map but keeps
					// its first position.
					sections.put(name, section);
					comment = null;
				} else if (trimmed.indexOf('=') > 0 && section != null) {
					int eq = trimmed.indexOf('=');
					section.putEntry(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim(),
							comment == null ? null : comment.toString());
					comment = null;
				}
			}
		} catch (IOException e) {
			logger.error("CANNOT READ " + path, e);
		}
	}

	/**
	 * @return the comment as "; " lines, ending with a line break.
	 */
	static String encode(ConfigFile store, String comment) {
		StringBuilder out = new StringBuilder();
		// Each comment line becomes its own ini line, so "a\nb" gives "; a\r\n; b\r\n".
		for (String line : comment.split("\n")) {
			out.append("; ").append(line).append("\r\n");
		}
		return out.toString();
	}

	/**
	 * @return the comment without its "; " markers.
	 */
	static String decode(ConfigFile store, String comment) {
		if (comment == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		// Accepts both CRLF and LF line ends. Each line loses one leading ';' and the spaces
		// around it, while lines without ';' are kept as they are.
		for (String line : comment.split("\r?\n")) {
			if (out.length() > 0) {
				out.append("\n");
			}
			out.append(line.startsWith(";") ? line.substring(1).trim() : line);
		}
		return out.toString();
	}

	public String getString(String section, String key) {
		PropertySection propertySection = sections.get(section);
		PropertyEntry entry = propertySection == null ? null : propertySection.getEntry(key);
		return entry == null ? null : entry.getResolvedValue();
	}

	public Boolean getBoolean(String section, String key) {
		String value = getString(section, key);
		// Boolean.valueOf gives true only for "true" in any case; any other text is false.
		return value == null ? null : Boolean.valueOf(value);
	}

	public Integer getInteger(String section, String key) {
		String value = getString(section, key);
		// Text that is not a whole number throws NumberFormatException to the caller.
		return value == null ? null : Integer.valueOf(value);
	}

	public Integer getInt(String section, String key) {
		return getInteger(section, key);
	}

	public void setProperty(String section, String key, String value, String comment) {
		PropertySection propertySection = sections.get(section);
		if (propertySection == null) {
			// Unknown sections are created on demand and go to the end of the file order.
			propertySection = new PropertySection(this, section);
			sections.put(section, propertySection);
		}
		// A null value is stored as the text "null".
		propertySection.putEntry(key, String.valueOf(value), comment);
	}

	public void setValue(String section, String key, String value, String comment) {
		setProperty(section, key, value, comment);
	}

	public void setValue(String section, String key, int value, String comment) {
		setProperty(section, key, String.valueOf(value), comment);
	}

	public void setValue(String section, String key, boolean value, String comment) {
		setProperty(section, key, String.valueOf(value), comment);
	}

	public void set(String section, String key, int value, String comment) {
		setValue(section, key, value, comment);
	}

	public void set(String section, String key, boolean value, String comment) {
		setValue(section, key, value, comment);
	}

	public void setInteger(String section, String key, int value, String comment) {
		setValue(section, key, value, comment);
	}

	public void setBoolean(String section, String key, boolean value, String comment) {
		setValue(section, key, value, comment);
	}

	/**
	 * Sets the value only where the key is not there yet.
	 */
	public void setDefault(String section, String key, String value, String comment) {
		// An existing key keeps its value and comment even when the new default differs.
		if (getString(section, key) == null) {
			setProperty(section, key, value, comment);
		}
	}

	public void setDefault(String section, String key, int value, String comment) {
		setDefault(section, key, String.valueOf(value), comment);
	}

	public void setDefault(String section, String key, boolean value, String comment) {
		setDefault(section, key, String.valueOf(value), comment);
	}

	public void removeValue(String section, String key) {
		PropertySection propertySection = sections.get(section);
		// An unknown section is ignored.
		if (propertySection != null) {
			propertySection.removeEntry(key);
		}
	}

	public void save() {
		// Rewrites the whole file from the sections in memory, so lines the reader skipped are not
		// written back. Each section is followed by a blank CRLF line.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			for (PropertySection section : sections.values()) {
				writer.write(section.toString());
				writer.write("\r\n");
			}
		} catch (IOException e) {
			logger.error("CANNOT WRITE " + path, e);
		}
	}
}
