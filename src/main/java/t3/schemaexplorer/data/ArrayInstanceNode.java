package t3.schemaexplorer.data;

import java.util.LinkedHashSet;
import java.util.Set;

import t3.utils.document.FieldType;

/**
 * The ARRAY instance of a field; its children are one field per element index.
 */
public class ArrayInstanceNode extends InstanceNode {

	// The element types, when only those are recorded
	private final Set<FieldType> elementTypes = new LinkedHashSet<FieldType>();

	ArrayInstanceNode(FieldNode parent) {
		super(parent, FieldType.ARRAY);
	}

	/**
	 * Count one more element with a type at an index
	 * 
	 * @return the instance of that type in the index field
	 */
	public InstanceNode addElementAtIndex(FieldType type, int index) {
		// The index becomes a String key, e.g. 0 gives "0", which is the path step in "tags.0".
		return ((FieldNode)getChild(String.valueOf(index))).addInstance(type);
	}

	/**
	 * Record the type of an element, without its index or value
	 */
	public void addElementType(FieldType type) {
		// Duplicates are ignored and the first-met order is kept.
		elementTypes.add(type);
	}

	/**
	 * @return the element types recorded
	 */
	public Set<FieldType> getElementTypes() {
		return elementTypes;
	}

	@Override
	void merge(AnalysisNode other) {
		super.merge(other);
		// The cast holds because the same key always creates an ArrayInstanceNode.
		elementTypes.addAll(((ArrayInstanceNode)other).elementTypes);
	}
}
