/*
 * Fills the entity palette from the image files in resources/entities, one row per file with a
 * small thumbnail and the file name without its extension. Each row starts a COPY drag carrying
 * the thumbnail, the name and the file's URL. The grid's drop handler then uses that URL to load a
 * full-size picture.
 */
package battleview;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;

public class EntityPaneController {
	/**
	 * Shared with BattleGridController, which reads the URL back on a drop.
	 */
	public static final DataFormat BIG_IMG_DATA = new DataFormat("bigImgUrl");
	private static final double HGAP_ENTITY_RECORD = 5.0;
	/**
	 * Matches a whole name that has no whitespace and ends in jpg, jpeg, png or bmp in any case:
	 * orc.PNG matches, while big orc.png and notes.txt do not.
	 */
	private static final String IMAGE_PATTERN = "([^\\s]+(\\.(?i)(jpg|jpeg|png|bmp))$)";
	
	private Pattern pattern;
	private VBox entityBox;
	private int tileDim;
	
	public EntityPaneController(VBox entityBox, int tileDim) {
		this.entityBox = entityBox;
		this.tileDim = tileDim;
		
		pattern = Pattern.compile(IMAGE_PATTERN);
		
		loadEntities();
	}
	
	private void loadEntities() {
		EventHandler<MouseEvent> dragDetected = new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
            	EntityRecord source = (EntityRecord) event.getSource();
            	
            	Dragboard db = source.startDragAndDrop(TransferMode.COPY);
            	
            	Image sImg = source.getEntityImage();
            	String sText = source.getEntityName();
            	
            	ClipboardContent content = new ClipboardContent();
            	content.putImage(sImg);
            	content.putString(sText);
            	content.put(BIG_IMG_DATA, source.getImageUrl());
            	
            	db.setContent (content);
            	
            	event.consume();
            }
        };
		
		File entitiesFolder = new File("resources/entities");
    	// The path is relative to the working directory, and listFiles returns the files in no
    	// guaranteed order.
    	File[] listOfFiles = entitiesFolder.listFiles();
    	// Without the folder, e.g. when started from another directory, the palette stays empty.
    	if (listOfFiles == null) {
    		return;
    	}
    	
    	for (File curFile : listOfFiles) {
	    	if (curFile.isFile() && isImage(curFile.getName())) {
	    		// A relative file URL such as file:resources/entities/orc.png, kept so the image
	    		// can later be reloaded at grid size.
	    		String imgUrl = "file:" + curFile.getPath();
	    		Image img = new Image(imgUrl, tileDim, tileDim, false, false);
	    		ImageView entityImg = new ImageView(img);
	    		
	    		String name = curFile.getName();
	    		// The pattern guarantees that the name contains a dot; cutting at the last one
	    		// turns goblin.archer.png into goblin.archer.
	    		name = name.substring(0, name.lastIndexOf("."));
	    		Label entityName = new Label(name);
	    		
	    		EntityRecord entityRec = new EntityRecord(entityImg, imgUrl, entityName);
	    		entityRec.setSpacing(HGAP_ENTITY_RECORD);
	    		entityRec.setOnDragDetected(dragDetected);
	    		
	    		entityBox.getChildren().add(entityRec);
	    	}
    	}
	}

	private boolean isImage(String fileName) {
        Matcher matcher = pattern.matcher(fileName);
        return matcher.matches();
    }
}
