import java.util.Vector;

/**
 * A list of encoded text lines.
 */
final class TextList extends Vector
{
	public void add(byte[] text)
	{
		addElement(text);
	}

	public byte[] get(int index)
	{
		return (byte[]) elementAt(index);
	}

	public void clear()
	{
		removeAllElements();
	}
}
