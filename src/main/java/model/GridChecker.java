package model;

/**
 * Keeps the entity ID of every grid cell, so a drop can check that its square is free. 0 marks an
 * empty cell.
 */
public class GridChecker {
	private int[][] cells;
	
	public GridChecker(int rows, int columns) {
		cells = new int[rows][columns];
	}
	
	/**
	 * True when the size x size square from (row, col) lies inside the grid and each of its cells is
	 * empty or already holds id.
	 */
	public boolean checkSpace(int row, int col, int size, int id) {
		if (row + size > cells.length || col + size > cells[0].length) {
			return false;
		}
		
		for (int i = row; i < row + size; i++) {
			for (int j = col; j < col + size; j++) {
				if (cells[i][j] != 0 && cells[i][j] != id) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Writes id into every cell of the size x size square from (row, col); 0 frees it.
	 */
	public void setPortion(int row, int col, int size, int id) {
		for (int i = row; i < row + size; i++) {
			for (int j = col; j < col + size; j++) {
				cells[i][j] = id;
			}
		}
	}
}
