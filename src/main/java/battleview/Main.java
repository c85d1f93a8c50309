package battleview;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the program: loads the battle view and shows it on the primary stage.
 */
public class Main extends Application {

	@Override
	public void start(Stage primaryStage) throws Exception {
		primaryStage.setScene(new Scene(FXMLLoader.load(Main.class.getResource("BattleView.fxml"))));
		primaryStage.setTitle("Battle View");
		primaryStage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
