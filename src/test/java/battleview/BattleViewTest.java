/*
 * Starts the program and drives it through a JavaFX Robot and xdotool key presses, checking the
 * palette, the map grid, and dropping, moving and clearing entities. start launches the program on
 * a thread of its own, polls until a window shows, and keeps the grid, map and robot in static
 * fields that every test uses. fx runs code on the JavaFX thread and waits for its result, and
 * act, tile, center, chooseMap, drag and place are all built on it. Sleeps after each gesture give
 * the program time to handle events before the next check.
 */
package battleview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the program as a user does, under Xvfb: one window for all the jobs, since the view can be
 * loaded only once per JVM. Each test goes on from the grid that the one before it left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BattleViewTest {
	/**
	 * The palette is expected to list pictures found here, so the copies made in start show up in
	 * the first test.
	 */
	private static final Path ENTITIES = Path.of("resources/entities");
	/** Put beside the shipped pictures for the start: only the last one is a picture's name. */
	private static final String[] ADDED = {"notes.txt", "two words.png", "SHOUT.PNG"};
	
	/**
	 * Stays null if no window shows within about ten seconds of polling, and the lookups after the
	 * loop then fail.
	 */
	private static Stage stage;
	private static GridPane grid;
	private static ImageView map;
	private static Robot robot;

	@BeforeAll
	public static void start() throws Exception {
		// Each added file is a copy of orc.png, so only its name decides whether the palette lists
		// it.
		for (String name : ADDED) {
			Files.copy(ENTITIES.resolve("orc.png"), ENTITIES.resolve(name));
		}
		try {
			// Application.launch blocks until the program exits, so it runs on its own thread
			// while this one polls.
			new Thread(() -> Application.launch(Main.class)).start();
			for (int i = 0; i < 100 && stage == null; i++) {
				Thread.sleep(100);
				stage = fx(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
			}
		} finally {
			// The copies are deleted once a window shows, by which time the palette already holds
			// them. The finally block deletes them even when launch or polling throws.
			for (String name : ADDED) {
				Files.delete(ENTITIES.resolve(name));
			}
		}
		grid = (GridPane) stage.getScene().lookup("#battleGrid");
		map = (ImageView) stage.getScene().lookup("#backgroundMap");
		// A JavaFX Robot has to be created on the JavaFX thread, hence fx.
		robot = fx(() -> new Robot());
	}
	
	@AfterAll
	public static void stop() {
		// Ends the JavaFX thread, which lets the launch thread return.
		Platform.exit();
	}

	@Test
	@Order(1)
	public void startShowsWindowWithPaletteOfEntityPictures() throws Exception {
		assertTrue(stage.isShowing());
		// The first node with style class button is taken to be Change map; chooseMap uses the
		// same lookup.
		assertTrue(stage.getScene().lookup(".button") instanceof Button);
		
		List<String> names = new ArrayList<String>();
		for (Node row : ((VBox) stage.getScene().lookup("#entityBox")).getChildren()) {
			ImageView thumbnail = (ImageView) ((EntityRecord) row).getChildren().get(0);
			assertEquals(32, thumbnail.getImage().getWidth());
			names.add(((Label) ((EntityRecord) row).getChildren().get(1)).getText());
		}
		// Natural order puts uppercase before lowercase, so SHOUT comes first. The .PNG ending is
		// dropped, and the two files that are not picture names are left out.
		names.sort(null);
		assertEquals(List.of("SHOUT", "goblin", "knight", "orc"), names);
	}

	@Test
	@Order(2)
	public void changeMapBuildsGridOfEmptyTilesAndCancelKeepsIt() throws Exception {
		chooseMap("Return");
		assertEquals(640, map.getImage().getWidth());
		// With a 640 wide map split into 10 columns, each tile is 64 pixels, and 7 rows by 10
		// columns gives 70 tiles; tile (6, 9) therefore sits at 9 × 64 = 576 and 6 × 64 = 384.
		assertEquals(70, grid.getChildren().size());
		assertEquals(7, grid.getRowConstraints().size());
		assertEquals(10, grid.getColumnConstraints().size());
		assertEquals(fx(() -> map.localToScene(0, 0)), fx(() -> grid.localToScene(0, 0)));
		TileDisplay last = tile(6, 9);
		assertFalse(last.isFull());
		assertEquals(new Point2D(576, 384), fx(() -> last.localToParent(0, 0)));
		
		Image image = map.getImage();
		// Escape cancels the chooser. Getting back the same Image and the same tile object shows
		// that the grid was not rebuilt.
		chooseMap("Escape");
		assertSame(image, map.getImage());
		assertSame(last, tile(6, 9));
	}

	@Test
	@Order(3)
	public void dropFromPalettePlacesNamedEntityOnlyWhereItsSquareFits() throws Exception {
		place(1, 1, "Sir Bob", 2);
		TileDisplay placed = tile(1, 1);
		assertTrue(placed.isFull());
		assertEquals(2, placed.getTileSize());
		assertEquals(1, placed.getTileID());
		assertEquals(2, GridPane.getRowSpan(placed));
		assertEquals(2, GridPane.getColumnSpan(placed));
		// Two cells of 64 pixels each make 128.
		assertEquals(128, placed.getImage().getRequestedWidth());
		assertEquals("Sir Bob", tooltip(placed).getText());
		
		// (2, 2) lies inside Sir Bob's square of rows 1 to 2 and columns 1 to 2. A size 2 square
		// at (6, 9) would need row 7 and column 10, which are outside the 7 by 10 grid.
		place(2, 2, "overlap", 1);
		place(6, 9, "off the edge", 2);
		assertFalse(tile(2, 2).isFull());
		assertFalse(tile(6, 9).isFull());
		// A null name makes place press Cancel. Neither that nor the refused drops above use up an
		// ID, because the next entity placed gets 2.
		place(5, 0, null, 1);
		assertFalse(tile(5, 0).isFull());
		place(5, 0, "second", 1);
		assertEquals(2, tile(5, 0).getTileID());
	}

	@Test
	@Order(4)
	public void dragMovesEntityOnlyWhereItsSquareFits() throws Exception {
		// Moving one column right gives rows 1 to 2 and columns 2 to 3, which overlaps the old
		// square.
		drag(tile(1, 1), tile(1, 2));
		TileDisplay moved = tile(1, 2);
		assertEquals("Sir Bob", moved.getTooltipText());
		assertEquals(2, moved.getTileSize());
		assertEquals(1, moved.getTileID());
		assertFalse(tile(1, 1).isFull());
		
		// The old square overlapped the new one: the overlap stays taken.
		place(2, 2, "overlap", 1);
		assertFalse(tile(2, 2).isFull());
		
		// (6, 9) runs off the grid. At (4, 0) the square of rows 4 to 5 and columns 0 to 1 would
		// hit "second" at (5, 0), so both moves are refused.
		drag(moved, tile(6, 9));
		drag(moved, tile(4, 0));
		assertEquals(1, moved.getTileID());
		assertFalse(tile(6, 9).isFull());
		assertFalse(tile(4, 0).isFull());
		
		// (0, 0) holds nothing, so the drag places nothing at (0, 1).
		drag(tile(0, 0), tile(0, 1));
		assertFalse(tile(0, 1).isFull());
	}

	@Test
	@Order(5)
	public void doubleClickClearsEntityAndFreesItsSquare() throws Exception {
		TileDisplay entity = tile(1, 2);
		Point2D at = center(entity);
		act(() -> {
			robot.mouseMove(at);
			robot.mouseClick(MouseButton.PRIMARY);
			robot.mouseClick(MouseButton.PRIMARY);
		});
		Thread.sleep(1000);
		assertFalse(entity.isFull());
		assertEquals(1, entity.getTileSize());
		// A cleared tile shows the same image as an empty tile.
		assertSame(tile(0, 0).getImage(), entity.getImage());
		assertNull(tooltip(entity));
		
		// This square covers rows 2 to 3 and columns 3 to 4, which overlapped Sir Bob's square at
		// (1, 2). It fits only because the double click freed those cells.
		place(2, 3, "in the freed square", 2);
		assertTrue(tile(2, 3).isFull());
	}

	@Test
	@Order(6)
	public void newMapStartsIdsAgain() throws Exception {
		// A new map drops the old entities, and the IDs start again from 1.
		chooseMap("Return");
		assertFalse(tile(2, 3).isFull());
		place(0, 0, "first", 1);
		assertEquals(1, tile(0, 0).getTileID());
	}

	/**
	 * runLater queues the task on the JavaFX thread. get blocks this thread for up to 30 seconds
	 * and rethrows any failure wrapped in an ExecutionException, so node reads happen there while
	 * the asserts run here.
	 */
	private static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}
	
	private static void act(Runnable action) throws Exception {
		fx(Executors.callable(action));
	}
	
	private static TileDisplay tile(int row, int col) throws Exception {
		// get throws when no child sits at exactly this row and column.
		return fx(() -> (TileDisplay) grid.getChildren().stream()
				.filter(n -> GridPane.getRowIndex(n) == row && GridPane.getColumnIndex(n) == col).findFirst().get());
	}
	
	private static Tooltip tooltip(Node node) {
		// Tooltip.install keeps the tooltip under this property key, so the result is null when no
		// tooltip is installed.
		return (Tooltip) node.getProperties().get("javafx.scene.control.Tooltip");
	}
	
	/** The middle of a node, or of the top-left cell of a tile that spans more. */
	private static Point2D center(Node node) throws Exception {
		Bounds b = fx(() -> node.localToScreen(node.getLayoutBounds()));
		// For a 128 wide tile the offset is min(32, 64) = 32, the middle of its top-left 64 pixel
		// cell. For a narrow button it is half the button's width.
		return new Point2D(b.getMinX() + Math.min(32, b.getWidth() / 2), b.getMinY() + Math.min(32, b.getHeight() / 2));
	}
	
	/** Clicks Change map and answers the GTK file chooser with a key, once it has the focus. */
	private static void chooseMap(String key) throws Exception {
		Point2D at = center(stage.getScene().lookup(".button"));
		act(() -> {
			robot.mouseMove(at);
			robot.mouseClick(MouseButton.PRIMARY);
		});
		// search --sync blocks until a visible window whose class matches java exists. xdotool
		// then waits, focuses the window, waits again and sends the key.
		Process xdotool = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--class", "^java$",
				"sleep", "1", "windowfocus", "sleep", "0.5", "key", key).inheritIO().start();
		// waitFor returns false on timeout, which fails the test.
		assertTrue(xdotool.waitFor(30, TimeUnit.SECONDS));
		Thread.sleep(1000);
	}
	
	/** Drags with real pointer events: press, small moves with pauses, release. */
	private static void drag(Node from, Node to) throws Exception {
		Point2D start = center(from);
		Point2D end = center(to);
		act(() -> robot.mouseMove(start));
		Thread.sleep(200);
		act(() -> robot.mousePress(MouseButton.PRIMARY));
		for (int i = 1; i <= 20; i++) {
			// Step i lies i/20 of the way along, so step 10 is halfway. The twenty moves spread
			// the drag over about one second.
			Point2D step = start.add(end.subtract(start).multiply(i / 20.0));
			Thread.sleep(50);
			act(() -> robot.mouseMove(step));
		}
		Thread.sleep(300);
		act(() -> robot.mouseRelease(MouseButton.PRIMARY));
		Thread.sleep(800);
	}
	
	/** Drags the first palette row onto a cell and answers the new-entity dialog with OK, or Cancel for no name. */
	@SuppressWarnings("unchecked")
	private static void place(int row, int col, String name, int size) throws Exception {
		drag(((VBox) stage.getScene().lookup("#entityBox")).getChildren().get(0), tile(row, col));
		DialogPane pane = null;
		// The program's showAndWait runs a nested event loop, so fx calls still run while the
		// dialog waits. This polls for up to about ten seconds for a showing window whose root is
		// a DialogPane.
		for (int i = 0; i < 100 && pane == null; i++) {
			pane = fx(() -> (DialogPane) Window.getWindows().stream().filter(Window::isShowing)
					.map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane).findFirst().orElse(null));
			Thread.sleep(100);
		}
		// An effectively final copy, so the lambda below can use it.
		DialogPane dialog = pane;
		act(() -> {
			((TextField) dialog.lookup(".text-field")).setText(name);
			((Spinner<Integer>) dialog.lookup(".spinner")).getValueFactory().setValue(size);
			((Button) dialog.lookupButton(name == null ? ButtonType.CANCEL : ButtonType.OK)).fire();
		});
		Thread.sleep(800);
	}
}
