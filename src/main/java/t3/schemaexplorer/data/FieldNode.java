package t3.schemaexplorer.data;

import t3.utils.document.FieldType;

/**
 * A named field; its children are its type instances.
 */
public class FieldNode extends AnalysisNode {

	private final String name;

	FieldNode(AnalysisNode parent, String name) {
		super(parent);
		this.name = name;
	}

	/**
	 * @return the field name, or the index of an array element
	 */
	public String getName() {
		return name;
	}

	/**
	 * Count one more occurrence of the field with this type
	 * 
	 * @return the instance of the type
	 */
	public InstanceNode addInstance(FieldType type) {
		InstanceNode instance = (InstanceNode)getChild(type);
		// This counts occurrences of the type; documents holding the node are counted apart, by
		// addContainingDocument.
		instance.addOccurrence();
		return instance;
	}

	/**
	 * @return the OBJECT instance of this field, null if there is none
	 */
	public ObjectInstanceNode getObjectInstance() {
		return (ObjectInstanceNode)children.get(FieldType.OBJECT);
	}

	@Override
	AnalysisNode createChild(Object type) {
		// OBJECT and ARRAY get their subclasses, so the casts in getObjectInstance and on array
		// instances hold.
		if( type == FieldType.OBJECT ) return new ObjectInstanceNode(this);
		if( type == FieldType.ARRAY ) return new ArrayInstanceNode(this);
		return new InstanceNode(this, (FieldType)type);
	}
}
