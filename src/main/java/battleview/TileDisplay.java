/*
 * Grid cell that shows an entity's image and remembers whether it is occupied, how many cells wide
 * its square is, its entity ID, and a tooltip showing its name.
 */
package battleview;

import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import util.CustomTooltip;

public class TileDisplay extends ImageView {
	private static final int VISIBLE_DURATION = 60000;
	
	private CustomTooltip tTip;
	/**
	 * Kept apart from the tooltip so it can be read back for a move drag; an empty string means no
	 * tooltip.
	 */
	private String  tTipText;
	
	private boolean full;
	private int tileSize;
	private int tileID;
	
	public TileDisplay(Image img, String tip, boolean full, int id) {
		// Sets the size to one cell.
		this(img, tip, full, 1, id);
	}
	
	public TileDisplay(Image img, String tip, boolean full, int size, int id) {
		super(img);
		
		tTipText = tip;
		
		if (tip.equals("")) {
			removeTooltip();
		} else {
			setTooltip();
		}
		
		this.full = full;
		this.tileSize = size;
		this.tileID = id;
	}
	
	private void setTooltip() {
		// The tooltip is created and installed once; after that only its text changes.
		if (tTip == null) {
			tTip = new CustomTooltip(0, VISIBLE_DURATION, 0, tTipText);
			
			Tooltip.install(this, tTip);
		} else {
			tTip.setText(tTipText);
		}
		
	}
	
	private void removeTooltip() {
		tTip = null;
		Tooltip.uninstall(this, tTip);
	}
	
	public void setTooltipText(String tip) {
		this.tTipText = tip;
		
		if (tip.equals("")) {
			removeTooltip();
		} else {
			setTooltip();
		}
	}
	
	public String getTooltipText() {
		return tTipText;
	}
	
	public void setFull(boolean full) {
		this.full = full;
	}
	
	public boolean isFull() {
		return full;
	}
	
	/**
	 * Sizes below 1 are ignored, so setTileSize(0) keeps the previous size.
	 */
	public void setTileSize(int size) {
		if (size >= 1) {
			this.tileSize = size;
		}
	}
	
	public int getTileSize() {
		return tileSize;
	}
	
	public int getTileID() {
		return tileID;
	}
	
	public void setTileID(int id) {
		this.tileID = id;
	}
}
