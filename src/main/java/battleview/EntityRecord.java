/*
 * Palette row that shows an entity's thumbnail beside its name and also holds the URL of the image
 * file, so a drop can reload that image at a larger size.
 */
package battleview;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class EntityRecord extends HBox {
	private ImageView img;
	private String bigImgUrl;
	private Label text;

	public EntityRecord(ImageView imgView, String bigImgUrl, Label text) {
		this.bigImgUrl = bigImgUrl;
		this.img = imgView;
		this.text = text;
		
		// Image first, then label, from left to right.
		getChildren().addAll(this.img, this.text);
	}
	
	public void setImageUrl(String imgUrl) {
		this.bigImgUrl = imgUrl;
	}
	
	public String getImageUrl() {
		return bigImgUrl;
	}
	
	public void setEntityImage(Image img) {
		this.img.setImage(img);
	}

	public Image getEntityImage() {
		return img.getImage();
	}

	public String getEntityName() {
		return text.getText();
	}

	public void setEntityName(String name) {
		text.setText(name);
	}
}
