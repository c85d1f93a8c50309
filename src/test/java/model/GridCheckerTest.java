/*
 * Checks checkSpace on a 7 by 10 grid against the edges, against another entity's cells, against
 * the same entity's own cells, and after setPortion frees cells with 0.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class GridCheckerTest {

	@Test
	public void squareMustFitInsideAndHoldNoOtherEntity() {
		GridChecker checker = new GridChecker(7, 10);
		
		// Rows 5 to 6 and columns 8 to 9 form the bottom-right corner: 5 + 2 = 7 and 8 + 2 = 10
		// stay within bounds.
		assertTrue(checker.checkSpace(5, 8, 2, 1));
		assertFalse(checker.checkSpace(0, 9, 2, 1), "runs off the right edge");
		assertFalse(checker.checkSpace(6, 0, 2, 1), "runs off the bottom edge");
		
		checker.setPortion(1, 1, 2, 1);
		assertFalse(checker.checkSpace(2, 2, 2, 2), "overlaps entity 1");
		// Cell (2, 2) holds 1, which counts as free for id 1.
		assertTrue(checker.checkSpace(2, 2, 2, 1), "entity 1 may move onto its own cells");
		
		checker.setPortion(1, 1, 2, 0);
		assertTrue(checker.checkSpace(0, 0, 3, 2), "freed by 0");
	}
}
