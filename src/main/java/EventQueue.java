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
		if (count > 1 && type == 1 && types[count - 1] == 1)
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
	}

	// Before each frame: the event the frame handled (its type set to -1) leaves the queue, the next one is shown
	static synchronized void next()
	{
		if (hasPending && pendingType == -1)
		{
			count--;
			System.arraycopy(types, 1, types, 0, count);
			System.arraycopy(xs, 1, xs, 0, count);
			System.arraycopy(ys, 1, ys, 0, count);
		}
		hasPending = count > 0;
		if (hasPending)
		{
			pendingType = types[0];
			pendingX = xs[0];
			pendingY = ys[0];
		}
	}

	static synchronized void clear()
	{
		count = 0;
		hasPending = false;
		pendingType = -1;
	}

	static void handlePress(int x, int y)
	{
		DataReader.touchX = x;
		DataReader.touchY = y;
		AppFramework.canvas.beginPointer();
	}

	static void handleDrag(int x, int y)
	{
		DataReader.touchX = x;
		DataReader.touchY = y;
	}

	static void handleRelease(int x, int y)
	{
		DataReader.touchX = x;
		DataReader.touchY = y;
		AppFramework.canvas.endPointer();
	}
}
