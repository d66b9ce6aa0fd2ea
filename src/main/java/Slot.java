/**
 * Holds a selected item index and a savedIndex starting at -1.
 */
public final class Slot
{
	/**
	 * Selected item index
	 **/
	public int index;
	public int savedIndex = -1;
}
