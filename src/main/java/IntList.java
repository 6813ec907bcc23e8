/**
 * A growing list of ints.
 */
final class IntList
{
	private int[] items = new int[16];
	private int count = 0;

	void add(int value)
	{
		if (count == items.length)
		{
			// A full array doubles, from 16 to 32 to 64, keeping its entries in order.
			int[] grown = new int[count << 1];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count++] = value;
	}

	int get(int index)
	{
		return items[index];
	}

	int size()
	{
		return count;
	}

	void clear()
	{
		// Only the count resets; later adds overwrite the old values.
		count = 0;
	}
}
