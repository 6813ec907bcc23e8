/**
 * The pointer events from the canvas, handed to the frame loop one a frame:
 * type 0 press, 1 drag, 2 release. Drags that come in a row keep only the last.
 */
final class EventQueue
{
	static boolean hasPending = false;
	static int pendingType = -1;
	static int pendingX;
	static int pendingY;

	private static final int SIZE = 16;
	private static int[] types = new int[SIZE];
	private static int[] xs = new int[SIZE];
	private static int[] ys = new int[SIZE];
	private static int count = 0;

	static synchronized void add(int type, int x, int y)
	{
		if (count > 0 && type == 1 && types[count - 1] == 1)
		{
			count--;
		}
		if (count < SIZE)
		{
			types[count] = type;
			xs[count] = x;
			ys[count] = y;
			count++;
		}
		showFirst();
	}

	static void handlePress(int x, int y)
	{
		moveTo(x, y);
		AppFramework.canvas.beginPointer();
	}

	static void handleDrag(int x, int y)
	{
		moveTo(x, y);
	}

	static void handleRelease(int x, int y)
	{
		moveTo(x, y);
		AppFramework.canvas.endPointer();
	}

	static synchronized void clear()
	{
		count = 0;
		showFirst();
	}

	// The handled event leaves the queue
	private static synchronized void moveTo(int x, int y)
	{
		DataReader.touchX = x;
		DataReader.touchY = y;
		count--;
		System.arraycopy(types, 1, types, 0, count);
		System.arraycopy(xs, 1, xs, 0, count);
		System.arraycopy(ys, 1, ys, 0, count);
		showFirst();
	}

	private static void showFirst()
	{
		hasPending = count > 0;
		if (hasPending)
		{
			pendingType = types[0];
			pendingX = xs[0];
			pendingY = ys[0];
		}
	}
}
