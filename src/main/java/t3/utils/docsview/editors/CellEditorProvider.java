package t3.utils.docsview.editors;

/**
 * Provides the cell editors of a documents view.
 */
public interface CellEditorProvider {
}
