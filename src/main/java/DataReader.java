import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and its frame loop, the keys and the pointer, pause,
 * records, links, the texts of the chosen language and the reader of the
 * resource archive.
 *
 * <p>The archive starts with the number of entries and of palettes (two
 * bytes each, low byte first) and two bytes of format version, then four
 * bytes for each entry: its palette and the three byte offset of its data,
 * 0 for a missing entry. The palettes follow, as SpriteFrame reads them.</p>
 */
public abstract class DataReader extends Canvas implements Runnable
{
	static int touchX = -1;
	static int touchY = -1;
	static boolean pointerDetected = false;
	static boolean loadingInProgress = false;
	static long pauseOffset = 0;
	static int canvasWidth;
	static int canvasHeight;

	// The languages of the text file, and the one getString reads
	static boolean[] flags = new boolean[0];
	static byte selectedIndex = 0;
	private static String[][] texts;

	static int entryCount;
	static int paletteCount;
	static int[] entryOffsets;
	static int[] entryPalettes;
	static byte[] data;
	static boolean dataInMemory = false;
	static int dataLength;
	static int position;
	private static String archiveName;

	private static DataReader instance;
	private static boolean running = true;
	private static boolean painted = false;
	private static long frameStart;
	private static long frameSleep;
	private static volatile boolean suspendRequested = false;
	private static volatile boolean resumeRequested = false;
	private static long suspendRequestTime;

	DataReader()
	{
		instance = this;
		running = true;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	public abstract void runFrame();

	abstract void renderFrame(Graphics graphics);

	protected abstract void pressKey(int key);

	protected abstract void releaseKey(int key);

	abstract void setSoftKey(boolean right);

	abstract void releaseSoftKey(boolean right);

	abstract void beginPointer();

	abstract void endPointer();

	protected abstract void onSuspend();

	protected abstract void onResume();

	public void run()
	{
		while (running)
		{
			frameStart = getTime();

			// The suspend is handled before the resume. A pause and a show that both arrive before
			// one frame still leave the game running after that frame.
			if (suspendRequested)
			{
				suspendRequested = false;
				// The milliseconds between the pause request and the frame that acts on it.
				pauseOffset = getTime() - suspendRequestTime;
				onSuspend();
			}

			if (resumeRequested)
			{
				resumeRequested = false;
				onResume();
			}

			EventQueue.next();
			runFrame();

			try
			{
				// frameSleep is 0 until updateTimers first runs. After that it is never below 1
				// ms.
				Thread.sleep(frameSleep);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the frame loop for good.
				running = false;
			}
		}
	}

	protected void paint(Graphics graphics)
	{
		painted = true;
		renderFrame(graphics);
	}

	protected void sizeChanged(int width, int height)
	{
		// A size report that comes before the first paint only records the size. Only a change
		// after painting marks the layout changed.
		if (painted && (width != canvasWidth || height != canvasHeight))
		{
			MainGameScreen.layoutChanged = 1;
		}

		canvasWidth = width;
		canvasHeight = height;
	}

	protected void keyPressed(int keyCode)
	{
		// Key presses are ignored while loading, but key releases below always pass through.
		if (loadingInProgress)
		{
			return;
		}

		// a key ends touch mode
		pointerDetected = false;
		AppInfo.debugFlag = false;

		// -6 and -7 go to the soft key handlers; -7 passes right = true, -6 passes false.
		if (keyCode == -6 || keyCode == -7)
		{
			setSoftKey(keyCode == -7);
		}
		else
		{
			pressKey(keyCode);
		}
	}

	protected void keyReleased(int keyCode)
	{
		if (keyCode == -6 || keyCode == -7)
		{
			releaseSoftKey(keyCode == -7);
		}
		else
		{
			releaseKey(keyCode);
		}
	}

	protected void pointerPressed(int x, int y)
	{
		// Presses while loading are dropped, and only a press turns touch mode on. Drags (1) and
		// releases (2) are always queued, next to presses (0).
		if (!loadingInProgress)
		{
			pointerDetected = true;
			EventQueue.add(0, x, y);
		}
	}

	protected void pointerDragged(int x, int y)
	{
		EventQueue.add(1, x, y);
	}

	protected void pointerReleased(int x, int y)
	{
		EventQueue.add(2, x, y);
	}

	protected void hideNotify()
	{
		pause();
	}

	protected void showNotify()
	{
		resume(false);
	}

	// 1 when the game draws the whole screen with its own soft key labels
	int getScreenMode()
	{
		return BoxALMidlet.fullScreen ? 1 : 0;
	}

	// The frame loop suspends the game on its next frame
	void pause()
	{
		// Kept so the frame loop can measure how long the suspend waited.
		suspendRequestTime = getTime();
		suspendRequested = true;
	}

	void resume(boolean repaintNow)
	{
		resumeRequested = true;

		if (repaintNow)
		{
			repaint();
		}
	}

	static long getTime()
	{
		return System.currentTimeMillis();
	}

	static void requestRepaint()
	{
		instance.repaint();
		instance.serviceRepaints();
	}

	// Sleep for the rest of the frame: the frame time comes from setting 283, 40 ms without it
	static void updateTimers()
	{
		long frameTime = BoxALMidlet.sleepTime > 0 ? BoxALMidlet.sleepTime : 40;
		// With a 40 ms frame and 15 ms already spent, this sleeps 25 ms. A frame that ran past its
		// time still sleeps 1 ms.
		frameSleep = frameTime - (getTime() - frameStart);

		if (frameSleep < 1)
		{
			frameSleep = 1;
		}
	}

	// Drops the pointer events that came while loading or before a pause
	static void flushState()
	{
		EventQueue.clear();
	}

	static void quit()
	{
		running = false;
		BoxALMidlet.instance.notifyDestroyed();
	}

	static void vibrate(int duration)
	{
		Display.getDisplay(BoxALMidlet.instance).vibrate(duration);
	}

	static void openLink(String url)
	{
		if (url == null || url.length() == 0)
		{
			return;
		}

		try
		{
			BoxALMidlet.instance.platformRequest(url);
		}
		catch (Exception e)
		{
			System.out.println("openLink(): " + e);
		}
	}

	// Sound level 0 to 3 sets the volume of music and effects
	static void setSoundLevel(int level)
	{
		// Levels 0 to 3 give 0, 33, 66 and 100 after integer division.
		SoundManager.musicVolume = level * 100 / 3;
		SoundManager.sfxVolume = SoundManager.musicVolume;
	}

	static byte[] readRecord(int id)
	{
		RecordStore store = null;

		try
		{
			// Each id has its own store "boxal<id>" holding one record, id 1. A missing store or
			// record gives null.
			store = RecordStore.openRecordStore("boxal" + id, false);
			return store.getRecord(1);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			closeStore(store);
		}
	}

	static void writeRecord(int id, byte[] record)
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("boxal" + id, true);

			// A new store gets its first record, which takes id 1. Later writes replace record 1.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(record, 0, record.length);
			}
			else
			{
				store.setRecord(1, record, 0, record.length);
			}
		}
		catch (Exception e)
		{
			System.out.println("writeRecord(" + id + "): " + e);
		}
		finally
		{
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store)
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the text file once, then selects the language getString reads.
	 * Each line is an id and its text; a line "@" starts the next language.
	 */
	static void loadLanguageFile(String name, String encoding, int index)
	{
		// The file is parsed only on the first call. Later calls only change the selected
		// language.
		if (texts == null)
		{
			Vector languages = new Vector();
			// Each language holds ids 0 to 127. Any exception ends the parse, and the languages
			// read so far are kept.
			String[] language = new String[128];
			languages.addElement(language);

			try
			{
				InputStream in = DataReader.class.getResourceAsStream(name);
				InputStreamReader reader = new InputStreamReader(in, encoding == null ? "UTF-8" : encoding);
				StringBuffer line = new StringBuffer();
				int c;

				do
				{
					c = reader.read();

					// Every character but '\n' and end of stream builds the line, and '\r' is
					// dropped, so CRLF files read like LF ones. End of stream also closes a last
					// line without a newline.
					if (c != '\n' && c != -1)
					{
						if (c != '\r')
						{
							line.append((char) c);
						}
						continue;
					}

					String text = line.toString();
					line.setLength(0);

					if (text.equals("@"))
					{
						language = new String[128];
						languages.addElement(language);
					}
					else if (text.length() > 0)
					{
						// The id is the text before the first space; the text starts after that
						// space.
						int space = text.indexOf(' ');
						language[Integer.parseInt(text.substring(0, space))] = text.substring(space + 1);
					}
				}
				while (c != -1);

				reader.close();
			}
			catch (Exception e)
			{
				System.out.println("loadLanguageFile(" + name + "): " + e);
			}

			texts = new String[languages.size()][];
			languages.copyInto(texts);
			flags = new boolean[texts.length];

			for (int i = 0; i < texts.length; i++)
			{
				// A language counts as present only when it has text 0.
				flags[i] = texts[i][0] != null;
			}
		}

		selectedIndex = (byte) index;
	}

	static String getString(int id)
	{
		String text = texts[selectedIndex][id];

		// A missing id gives an empty string and a log line, never null.
		if (text == null)
		{
			System.out.println("missing text " + id);
			return "";
		}

		return text;
	}

	static void open(String name)
	{
		archiveName = name;
		// Both counts are read low byte first; the two version bytes are skipped.
		seek(0);
		entryCount = readShort();
		paletteCount = readShort();
		readShort();
		entryOffsets = new int[entryCount];
		entryPalettes = new int[entryCount];

		for (int i = 0; i < entryCount; i++)
		{
			entryPalettes[i] = readUnsignedByte();
			// The offset is three bytes, low byte first: 0x10 0x02 0x00 gives 0x000210 = 528.
			entryOffsets[i] = readUnsignedByte() + (readUnsignedByte() << 8) + (readUnsignedByte() << 16);
		}
	}

	// Reads the archive again when it was closed
	static void seek(int offset)
	{
		// The whole resource is read into memory on the first seek and after close. A read failure
		// leaves an empty array.
		if (data == null)
		{
			try
			{
				InputStream in = DataReader.class.getResourceAsStream(archiveName);
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;

				while ((count = in.read(buffer)) > 0)
				{
					all.write(buffer, 0, count);
				}

				in.close();
				data = all.toByteArray();
				dataLength = data.length;
			}
			catch (Exception e)
			{
				System.out.println("open(" + archiveName + "): " + e);
				data = new byte[0];
				dataLength = 0;
			}
		}

		position = offset;
	}

	static void close()
	{
		// With dataInMemory set the bytes stay; otherwise the next seek reads the resource again.
		if (!dataInMemory)
		{
			data = null;
		}
	}

	static int readShort()
	{
		return readUnsignedByte() + (readUnsignedByte() << 8);
	}

	static int readUnsignedByte()
	{
		return data[position++] & 0xFF;
	}

	static void readBytes(byte[] bytes)
	{
		// Copies no more than what is left of the data. The rest of bytes keeps its old values.
		int count = Math.min(bytes.length, dataLength - position);
		System.arraycopy(data, position, bytes, 0, count);
		position += count;
	}

	static void readUnsignedBytes(short[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			values[i] = (short) readUnsignedByte();
		}
	}

	static byte toByte(int value)
	{
		return (byte) value;
	}

	static short toUnsigned(byte value)
	{
		// A byte of -1 gives 255.
		return (short) (value & 0xFF);
	}

	// 1 for an entry the archive holds, -2 for a missing one
	static int entryState(int index)
	{
		// An index out of range and an offset of 0 both mean a missing entry.
		if (index < 0 || index >= entryCount || entryOffsets[index] == 0)
		{
			return -2;
		}

		return 1;
	}
}
