package org.bradetia.rest.service.meta.model.binding;

import java.util.ArrayList;
import java.util.List;

/** A named flow definition of a binding sheet: its first row and the content definitions below it. */
public class FlowDefinition {

	private String name;
	private int row;
	/**
	 * The list is created once, and getContents returns it live, so callers add content
	 * definitions to it directly.
	 */
	private final List<RawContentDefinition> contents = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public List<RawContentDefinition> getContents() {
		return contents;
	}

	// Reverses the XOR masking (key 72, as the swreg part's decoder) of the part's embedded strings.
	public static String decode(Object encoded) {
		// A non-String argument throws ClassCastException; null throws NullPointerException at
		// length().
		String text = (String) encoded;
		char[] chars = new char[text.length()];
		for (int i = 0; i < chars.length; i++) {
			// The same XOR applied twice gives back the input, so this function also masks text.
			chars[i] = (char) (text.charAt(i) ^ 72);
		}
		return new String(chars);
	}

	/**
	 * An alias of decode with the same casts and failures.
	 */
	public static String decodeString(Object encoded) {
		return decode(encoded);
	}
}
