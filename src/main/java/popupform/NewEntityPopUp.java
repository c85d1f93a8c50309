/*
 * Builds one dialog that asks for a name and a size, made on the first getPopUp call and reused
 * after that. showDialog resets both fields and then blocks until OK, Cancel or close. The result
 * converter turns OK into a name and size pair; any other button gives null, which showAndWait
 * reports as an empty Optional.
 */
package popupform;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;
import javafx.util.Pair;

/**
 * The new-entity dialog: asks for a name and a size in cells.
 */
public class NewEntityPopUp {
	/**
	 * Made on the first getPopUp call and returned by every later one.
	 */
	private static NewEntityPopUp popUp;
	
	private Dialog<Pair<String, Integer>> dialog;
	private TextField nameField;
	private Spinner<Integer> sizeField;
	
	private NewEntityPopUp() {
		nameField = new TextField();
		// The bounds 1 to Integer.MAX_VALUE, starting at 1, keep the size at one cell or more.
		sizeField = new Spinner<Integer>(1, Integer.MAX_VALUE, 1);
		
		GridPane form = new GridPane();
		form.setHgap(10);
		form.setVgap(10);
		form.addRow(0, new Label("Name"), nameField);
		form.addRow(1, new Label("Size"), sizeField);
		
		dialog = new Dialog<Pair<String, Integer>>();
		dialog.setTitle("New entity");
		dialog.getDialogPane().setContent(form);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		
		dialog.setResultConverter(new Callback<ButtonType, Pair<String, Integer>>() {
			public Pair<String, Integer> call(ButtonType button) {
				if (button == ButtonType.OK) {
					return new Pair<String, Integer>(nameField.getText(), sizeField.getValue());
				}
				
				return null;
			}
		});
	}
	
	public static NewEntityPopUp getPopUp() {
		if (popUp == null) {
			popUp = new NewEntityPopUp();
		}
		
		return popUp;
	}
	
	/**
	 * Shows the dialog with the given name and size 1, and waits. Empty when it is cancelled or
	 * closed.
	 */
	public Optional<Pair<String, Integer>> showDialog(String name) {
		nameField.setText(name);
		// The dialog is reused, so without this reset the size from the last entry would show
		// again.
		sizeField.getValueFactory().setValue(1);
		
		return dialog.showAndWait();
	}
}
