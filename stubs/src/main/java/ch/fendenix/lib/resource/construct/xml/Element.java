// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An XML element as the parsers see it: name, raw attribute strings, element children in document order
 * and the parent element (null for the root). Text, comments and processing instructions are not kept.
 */
public class Element {
	private final String name;
	private final @Nullable Element parent;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();

	Element(@NonNull String name, @Nullable Element parent) {
		this.name = name;
		this.parent = parent;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	void setAttribute(@NonNull String attributeName, @NonNull String value) {
		attributes.put(attributeName, value);
	}

	public @NonNull String getName() {
		return name;
	}

	/**
	 * @return the raw attribute value, "" if present but empty, null if absent
	 */
	public @Nullable String getAttribute(@NonNull String attributeName) {
		return attributes.get(attributeName);
	}

	/**
	 * Same as {@link #getAttribute(String)}.
	 */
	public @Nullable String getAttributeValue(@NonNull String attributeName) {
		return attributes.get(attributeName);
	}

	public @NonNull List<Element> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public @Nullable Element getParent() {
		return parent;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			sb.append(' ').append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
		}
		return sb.append('>').toString();
	}
}
