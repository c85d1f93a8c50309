/*
 * Manages the battle map: a chosen background image is cut into a grid of 64-pixel TileDisplay
 * cells, and entities are placed on it by drag and drop. changeMap rebuilds everything: it resets
 * the GridChecker occupancy record and the ID counter, then wires shared handlers onto each new
 * tile. Copy drops come from the entity palette and create a new entity with the next ID after a
 * size dialog. Move drops come from another tile and carry that entity's image, name, size and ID.
 * Each placement or clearing updates both the tile's own state and the GridChecker, so the two
 * stay in step.
 */
package battleview;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import model.GridChecker;

import popupform.NewEntityPopUp;

public class BattleGridController {
	private GridPane battleGrid;
	private ImageView backgroundMap;
	
	private int tileDim;
	private Image defaultTileImg;
	
	/**
	 * Custom clipboard formats that carry an entity's size in tiles and its ID from one tile to
	 * another during a move.
	 */
	private DataFormat tileSizeData;
	private DataFormat tileIDData;
	/**
	 * Built anew for each map and null until changeMap has loaded a background; the tile handlers
	 * that use it are only installed after it is set.
	 */
	private GridChecker gridChecker;
	/**
	 * ID for the next entity dropped from the palette; 0 marks an empty tile, so IDs start at 1
	 * after each map change.
	 */
	private int nextID;
	
	public BattleGridController(GridPane battleGrid, ImageView backgroundMap) {
		this.battleGrid = battleGrid;
		this.backgroundMap = backgroundMap;
		
		tileDim = 64;
		tileSizeData = new DataFormat("size");
		tileIDData = new DataFormat("tile id");
		
		// Loads the empty-cell picture from the classpath root, stretched to one tile without
		// keeping its ratio or smoothing.
		InputStream in = BattleViewController.class.getResourceAsStream("/emptyCell.png");
		defaultTileImg = new Image(in, tileDim, tileDim, false, false);
    }
	
	public void changeMap() {
		Image background = loadBackground();
		if (background != null) {
			backgroundMap.setImage(background);
			
			// The cast applies to the height before integer division, so partial tiles are
			// dropped: a 700x448 picture gives 7 rows and 10 columns, and its last 60 pixels of
			// width fall outside the grid.
			int rows = (int) background.getHeight() / tileDim;
			int columns = (int) background.getWidth() / tileDim;
			gridChecker = new GridChecker(rows, columns);
			nextID = 1;
			
			// Old tiles and their handlers are removed before the new grid is built, because all
			// entity state from the previous map is discarded.
			battleGrid.getChildren().clear();
			
			remakeGrid(rows, columns);
			
			EventHandler<MouseEvent> dragDetected = new EventHandler<MouseEvent>() {
				public void handle(MouseEvent event) {
					TileDisplay source = (TileDisplay) event.getSource();
					// Only a tile holding an entity can start a move; on an empty tile the event
					// is consumed and no drag begins.
					if (source.isFull()) {
						Dragboard db = source.startDragAndDrop(TransferMode.MOVE);
						
						ClipboardContent content = new ClipboardContent();
						content.putImage(source.getImage());
						content.putString(source.getTooltipText());
						// Size and ID travel in the custom formats so the drop can rebuild the
						// entity and tell the GridChecker which entity it is.
						content.put(tileSizeData, source.getTileSize());
						content.put(tileIDData, source.getTileID());
						
						db.setContent(content);
					}
					
					event.consume();
				}
			};
		
			EventHandler<DragEvent> dragDropped = new EventHandler<DragEvent>() {
				public void handle(DragEvent event) {
					boolean success = false;
					
					Dragboard db = event.getDragboard(); 
					TileDisplay target = (TileDisplay) event.getSource();
					
					Image sImg = null;
					String sString = "";
					int sSize = 1;
					int sId;
					
					// MOVE means the drag started on another tile; any other mode comes from the
					// palette, whose drags are COPY.
					if (event.getTransferMode() == TransferMode.MOVE) {
						sImg = db.getImage();
						sString = db.getString();
						sSize = (int) db.getContent(tileSizeData);
						sId = (int) db.getContent(tileIDData);
					} else {
						sString = db.getString();
						sId = nextID;
						
						// The dialog is seeded with the dragged entity's name and returns the
						// chosen name and the size in tiles.
						Optional<Pair<String, Integer>> result =  NewEntityPopUp.getPopUp().showDialog(sString); 
						
						// A dismissed dialog places nothing and uses up no ID.
						if (!result.isPresent()) {
							event.setDropCompleted(false);
							event.consume();
							return;
						} else {
							sString = result.get().getKey();
							sSize = result.get().getValue();
							
							if (db.hasContent(EntityPaneController.BIG_IMG_DATA)) {
								String url = (String) db.getContent(EntityPaneController.BIG_IMG_DATA);
								
								// The full-size picture is reloaded from its URL rather than
								// scaling the thumbnail: size 2 gives a 128 by 128 image,
								// stretched and smoothed.
								double dim = tileDim * sSize;
								Image bigImage = new Image(url, dim, dim, false, true);
								
								if (bigImage != null) {
									sImg = bigImage;
								}
							}
						}
					}
					
					// For a spanning tile this is its top-left cell, so the entity's square runs
					// down and to the right by sSize cells from here.
					int row = GridPane.getRowIndex(target);
					int col = GridPane.getColumnIndex(target);
					
					// The GridChecker is given the square and the entity's ID; on refusal nothing
					// changes and the drop reports failure, so a moved entity stays on its source
					// tile.
					if (gridChecker.checkSpace(row, col, sSize, sId)) {
						success = true;
					}
					
					if (success) {
						// A moved entity leaves its old square before it claims the new one, which
						// may overlap it; a refused move keeps the source as it is.
						if (event.getTransferMode() == TransferMode.MOVE) {
							setDefaultTile((TileDisplay) event.getGestureSource(), defaultTileImg);
						}
						
						target.setTooltipText(sString);
						target.setTileSize(sSize);
						target.setImage(sImg);
						
						resizeCell(target);
						target.setFull(true);
						target.setTileID(sId);
						
						gridChecker.setPortion(row, col, sSize, sId);
						
						// Only a completed copy uses up an ID; a move keeps the ID it carried.
						if (event.getTransferMode() == TransferMode.COPY) {
							nextID++;
						}
					}
					
					event.setDropCompleted(success);
					event.consume();
				}
			};
			
			EventHandler<MouseEvent> doubleClickCanc = new EventHandler<MouseEvent>() {
				public void handle(MouseEvent mouseEvent) {
			        if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
			            // A double click with the primary button clears the tile.
			            if(mouseEvent.getClickCount() == 2){
			            	TileDisplay source = (TileDisplay) mouseEvent.getSource();
							
			            	// Clearing frees the tile's whole square in the GridChecker and
			            	// shrinks the tile back to one cell.
			            	setDefaultTile(source, defaultTileImg);
			            }
			        }
			    }
			};
										
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					// Each tile starts empty, with size 1 and ID 0.
					TileDisplay tile = new TileDisplay(defaultTileImg, "", false, 0);
					
					tile.setOnDragDetected(dragDetected);
					
					tile.setOnDragOver(new EventHandler<DragEvent>() {
						public void handle(DragEvent event) {
							// A tile never accepts a drag that started on itself, and accepts only
							// content that passes checkDragBoard, in the same mode the gesture
							// uses.
							if (event.getGestureSource() != tile) {
								if ((event.getTransferMode() == TransferMode.COPY && checkDragBoard(event.getDragboard()))) {
									event.acceptTransferModes(TransferMode.COPY);
								} else 
									if (event.getTransferMode() == TransferMode.MOVE && checkDragBoard(event.getDragboard())) {
										event.acceptTransferModes(TransferMode.MOVE);
								}
							} 
							
							event.consume();
						}
					});
					
					tile.setOnDragDropped(dragDropped);
					tile.setOnMouseClicked(doubleClickCanc);
					
					// GridPane.add takes the column index before the row index.
					battleGrid.add(tile, j, i);
				}
			}
		}
    }
	
	private Image loadBackground() {
    	FileChooser fileChooser = new FileChooser();
    	// The path is resolved against the working directory.
    	File mapsDir = new File("./resources/maps/");
    	// Without the folder, e.g. when started from another directory, the chooser opens where it likes.
    	if (mapsDir.isDirectory()) {
    		fileChooser.setInitialDirectory(mapsDir);
    	}
    	fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPG", "*.jpg", "*.jpeg", "*.png"));
    	
    	File mapFile = fileChooser.showOpenDialog(battleGrid.getScene().getWindow());
    	
    	if (mapFile != null) {
    		try {
    			// The file is turned into a URL string for the Image constructor; a null return
    			// tells changeMap to keep the current map.
    			return new Image(mapFile.toURI().toURL().toExternalForm());
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	return null;
    }
    
    private void remakeGrid(int rows, int columns) {
    	battleGrid.getColumnConstraints().clear();
		battleGrid.getRowConstraints().clear();
		
		for (int i = 0; i < rows; i++) {
			RowConstraints rc = new RowConstraints(tileDim);
			
			battleGrid.getRowConstraints().add(rc);
		}
					
		for (int j = 0; j < columns; j++) {
			ColumnConstraints cc = new ColumnConstraints(tileDim);
			
			battleGrid.getColumnConstraints().add(cc);
		}
    }
    
    /**
     * A name must come with either a dragged image or a full-size image URL; a palette drag
     * carries both, and a tile move carries the image.
     */
    private boolean checkDragBoard(Dragboard db) {
    	
    	if ((db.hasImage() && db.hasString()) || 
    	(db.hasContent(EntityPaneController.BIG_IMG_DATA) && db.hasString())) {
    		return true;
    	}
    	
    	return false;
    }
    
    private void setDefaultTile(TileDisplay tile, Image img) {
    	// The tile's size is read before it is reset to 1, so ID 0 is written over every cell the
    	// entity spanned.
    	gridChecker.setPortion(GridPane.getRowIndex(tile), GridPane.getColumnIndex(tile), tile.getTileSize(),0);
		
		tile.setImage(img);
		tile.setTooltipText("");
		tile.setTileSize(1);
		
		resizeCell(tile);
		
		tile.setFull(false);
		tile.setTileID(0);
    }
    
    /**
     * Spans the tile over size rows and columns and stretches its image to match: size 3 covers a
     * 192 by 192 pixel square.
     */
    private void resizeCell(TileDisplay tile) {
    	GridPane.setRowSpan(tile, tile.getTileSize());
		GridPane.setColumnSpan(tile, tile.getTileSize());
		
		tile.setFitWidth(tileDim * tile.getTileSize());
		tile.setFitHeight(tileDim * tile.getTileSize());
    }
    
    public int getTileDimension() {
    	return tileDim;
    }
}
