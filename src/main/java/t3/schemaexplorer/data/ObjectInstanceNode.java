package t3.schemaexplorer.data;

import t3.utils.document.FieldType;

/**
 * The OBJECT instance of a field; its children are the nested fields.
 */
public class ObjectInstanceNode extends InstanceNode {

	ObjectInstanceNode(FieldNode parent) {
		super(parent, FieldType.OBJECT);
	}

	/**
	 * Count one more occurrence of a nested field with a type
	 * 
	 * @return the instance of that type
	 */
	public InstanceNode addField(String name, FieldType type) {
		// Names are String keys, so InstanceNode.createChild returns a FieldNode and the cast
		// holds.
		return ((FieldNode)getChild(name)).addInstance(type);
	}
}
