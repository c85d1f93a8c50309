package util;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * A tooltip with its own timing, in milliseconds: how long before it opens, how long it stays and
 * how long before it closes.
 */
public class CustomTooltip extends Tooltip {

	public CustomTooltip(int openDelay, int visibleDuration, int closeDelay, String text) {
		super(text);
		
		setShowDelay(Duration.millis(openDelay));
		setShowDuration(Duration.millis(visibleDuration));
		setHideDelay(Duration.millis(closeDelay));
	}
}
