package t3.utils.docsview.mongodb.editors;

import t3.utils.docsview.editors.CellEditorProvider;

/**
 * The cell editors of a MongoDB documents view.
 */
public class CellEditorProviderMongo implements CellEditorProvider {
}
