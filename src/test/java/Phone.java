import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet once a JVM in MicroEmulator's headless mode, on a 240x320 screen,
 * and plays it the way a player does: taps, soft keys and the keypad, a frame at a time.
 */
final class Phone
{
	interface Condition
	{
		boolean holds();
	}

	/**
	 * The emulator is booted only once per JVM, so every test class shares one running MIDlet.
	 */
	private static boolean started = false;

	static synchronized void start()
	{
		if (!started)
		{
			started = true;
			// The record stores are kept in memory, so each JVM starts from a first run.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
					"--propertiesjad", "target/beach-patrol.jad", "BoxALMidlet" });
		}
		// Every call waits for the first menu, not only the first call.
		until("the first menu", () -> MainGameScreen.gameState == 6 && MenuScreen.menuId > 0);
	}

	static MainGameScreen canvas()
	{
		return (MainGameScreen) AppFramework.canvas;
	}

	// Waits for the condition to hold once the frame that brought it has ended (or the MIDlet ended)
	static void until(String what, Condition condition)
	{
		// One 30 second limit covers the whole wait, across repeated checks.
		long end = System.currentTimeMillis() + 30000;
		do
		{
			while (!condition.holds())
			{
				if (System.currentTimeMillis() > end)
				{
					fail("timed out waiting for " + what);
				}
				pause();
			}
			// Once the condition holds, this waits up to 500 ms for one more frame, then checks
			// again, so a state caught mid-frame is not taken as settled.
			int frame = MainGameScreen.frameCount;
			long settle = System.currentTimeMillis() + 500;
			while (MainGameScreen.frameCount == frame && System.currentTimeMillis() < settle)
			{
				pause();
			}
		}
		while (!condition.holds());
	}

	private static void pause()
	{
		try
		{
			// Polls every 5 ms.
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
			fail("interrupted");
		}
	}

	static void frames(int count)
	{
		// This is relative to the current frame: at frame 100, a count of 6 waits until frame 106.
		int end = MainGameScreen.frameCount + count;
		until(count + " frames", () -> MainGameScreen.frameCount >= end);
	}

	static void tap(int x, int y)
	{
		// Press and release land in separate frames, and the six frames after release give the
		// game time to act on them.
		canvas().pointerPressed(x, y);
		frames(2);
		canvas().pointerReleased(x, y);
		frames(6);
	}

	static void key(int keyCode)
	{
		canvas().keyPressed(keyCode);
		frames(2);
		canvas().keyReleased(keyCode);
		frames(6);
	}

	static String text(byte[] bytes)
	{
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	// A private field of the game (of the class itself when static), as the tests read and set it
	static Object field(Object owner, String name)
	{
		try
		{
			// A Class as owner means a static field, read with no instance.
			return declared(owner, name).get(owner instanceof Class ? null : owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			declared(owner, name).set(owner instanceof Class ? null : owner, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static java.lang.reflect.Field declared(Object owner, String name) throws NoSuchFieldException
	{
		// getDeclaredField does not search superclasses.
		java.lang.reflect.Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	// The lines of the open dialog
	static String dialogText()
	{
		TextList lines = (TextList) field(MenuScreen.class, "lineTexts");
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
		{
			// A null line adds nothing but its space, and every line is followed by one space.
			all.append(lines.get(i) == null ? "" : text(lines.get(i))).append(' ');
		}
		return all.toString();
	}

	// Taps the menu item that shows the text, dragging the scroll bar down until it is in view
	static void tapItem(String label)
	{
		for (int i = 0; i < MenuScreen.itemCount; i++)
		{
			if (text(MenuScreen.itemTexts.get(i)).equals(label))
			{
				// Each drag moves the scroll bar by one item's share of the track: a 200 px track
				// with 10 items moves 20 px.
				while (i >= MenuScreen.scrollIndex + MenuScreen.visibleItemCount)
				{
					int x = MenuScreen.scrollX + 1;
					int y = MenuScreen.scrollY + 1;
					canvas().pointerPressed(x, y);
					frames(2);
					canvas().pointerDragged(x, y + MenuScreen.scrollTrackHeight / MenuScreen.itemCount);
					frames(2);
					canvas().pointerReleased(x, y + MenuScreen.scrollTrackHeight / MenuScreen.itemCount);
					frames(2);
				}
				int[] bounds = MenuScreen.itemBounds.get(i);
				// The item bounds are shifted by the scroll: listX 60, scrollIndex 2 and itemStep
				// 30 give 0.
				int baseY = MenuScreen.listX - MenuScreen.scrollIndex * MenuScreen.itemStep;
				tap((bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2 + baseY);
				return;
			}
		}
		fail("no menu item " + label);
	}

	// Taps the slot button that shows the text
	static void tapSlot(String label)
	{
		for (int i = 0; i < 2; i++)
		{
			if (MenuScreen.slotActive[i] > 0 && text(MenuScreen.slotImages[i]).equals(label))
			{
				// Only slots with a positive slotActive are tried, and the tap hits the slot's
				// centre.
				tap(MenuScreen.slotX[i] + MenuScreen.slotWidth[i] / 2, MenuScreen.slotY[i] + MenuScreen.slotHeight[i] / 2);
				return;
			}
		}
		fail("no button " + label);
	}

	// From the first run's sound question to the main menu, by touch
	static void toMainMenu(boolean music)
	{
		start();
		if (MenuScreen.menuId == 16)
		{
			tap(0, 0);
			tapSlot(music ? "Yes" : "No");
		}
		// Waiting for messageTimer to reach 0 means no message is still showing on the main menu.
		until("the main menu", () -> MenuScreen.menuId == 1 && MenuScreen.messageTimer == 0);
	}
}
