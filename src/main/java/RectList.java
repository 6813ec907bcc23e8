import java.util.Vector;

/**
 * A list of rectangles, each an int array.
 */
final class RectList extends Vector
{
	public void add(int[] rect)
	{
		addElement(rect);
	}

	public int[] get(int index)
	{
		return (int[]) elementAt(index);
	}

	public void clear()
	{
		removeAllElements();
	}
}
