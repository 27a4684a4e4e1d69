package tangram.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: its attributes are its values, its child elements its children.
 */
public class XmlNode {

	final String name;
	final Map<String, String> values = new LinkedHashMap<>();
	final List<XmlNode> children = new ArrayList<>();

	public XmlNode(String name) {
		this.name = name;
	}

	public String getValue(String key) {
		return values.get(key);
	}// getValue()

	public void setValue(String key, String value) {
		values.put(key, value);
	}// setValue()

	public void removeValue(String key) {
		values.remove(key);
	}// removeValue()

	/**
	 * Does nothing when the value is absent.
	 */
	public void renameValue(String key, String newKey) {
		if (values.containsKey(key)) {
			values.put(newKey, values.remove(key));
		}
	}// renameValue()

	public List<XmlNode> getChildren() {
		return children;
	}// getChildren()

	public boolean noneChildren() {
		return children.isEmpty();
	}// noneChildren()
}
