/**
 * Holds a column, a row and the screen to return to, -1 for none.
 */
final class ScreenState {
	public int col;

	public int row;

	public int returnScreen = -1;
}
