/*
 * Connects the FXML view to the grid and palette controllers, creating both once the view's fields
 * are injected and passing the change-map action to the grid controller.
 */
package battleview;

import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class BattleViewController  {

    @FXML
    private ImageView backgroundMap;
    
    @FXML
    private GridPane battleGrid;

    @FXML
    private VBox entityBox;
    
    private BattleGridController gridController;
    
    @FXML
    private void initialize() {
		gridController = new BattleGridController(battleGrid, backgroundMap);
		
		// Palette thumbnails are 32 pixels square.
		new EntityPaneController(entityBox, 32);
	}
	
	@FXML
    private void handleChangeMap() {
		gridController.changeMap();
	}
}
