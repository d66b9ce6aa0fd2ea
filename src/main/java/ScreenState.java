/**
 * Holds a column, a row and an index that starts at -1.
 */
final class ScreenState {
	public int col;

	public int row;

	public int index = -1;
}
