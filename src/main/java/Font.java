import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

/**
 * A label font. Its glyph art is missing, so the text is drawn with the
 * phone's own font, in the label's colour and style. Text is kept encoded
 * as UTF-8 bytes; anchors are Graphics' HCENTER, VCENTER, RIGHT and BOTTOM bits.
 */
public final class Font
{
	private static final int[] SIZES = { javax.microedition.lcdui.Font.SIZE_SMALL, javax.microedition.lcdui.Font.SIZE_MEDIUM,
			javax.microedition.lcdui.Font.SIZE_LARGE };

	private final javax.microedition.lcdui.Font face;
	private final int color;
	private int lineSpacing = 0;
	private int letterSpacing = 0;

	// The glyph data id picks the size: 1 small, 3 medium, 5 large
	Font(int dataId, int imageId, int color, int style, boolean proportional)
	{
		this.face = javax.microedition.lcdui.Font.getFont(proportional ? javax.microedition.lcdui.Font.FACE_PROPORTIONAL
				: javax.microedition.lcdui.Font.FACE_MONOSPACE, style, SIZES[dataId >> 1]);
		this.color = color;
	}

	void setLineSpacing(int spacing)
	{
		lineSpacing = spacing;
	}

	void setLetterSpacing(int spacing)
	{
		letterSpacing = spacing;
	}

	int lineHeight()
	{
		return face.getHeight() + lineSpacing;
	}

	byte[] encode(String text)
	{
		try
		{
			return text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return text.getBytes();
		}
	}

	private static String decode(byte[] text)
	{
		try
		{
			return new String(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(text);
		}
	}

	int byteWidth(byte[] text)
	{
		return stringWidth(decode(text));
	}

	int stringWidth(String text)
	{
		return face.stringWidth(text) + letterSpacing * text.length();
	}

	static String substring(String text, int start, int end)
	{
		return text.substring(start, end);
	}

	void drawText(Graphics graphics, byte[] text, int x, int y, int anchor, boolean shadow)
	{
		drawText(graphics, decode(text), x, y, anchor, shadow);
	}

	void drawText(Graphics graphics, String text, int x, int y, int anchor, boolean shadow)
	{
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= stringWidth(text) >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= stringWidth(text);
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= lineHeight() >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= lineHeight();
		}

		graphics.setFont(face);
		if (shadow)
		{
			graphics.setColor(0);
			drawChars(graphics, text, x + 1, y + 1);
		}
		graphics.setColor(color);
		drawChars(graphics, text, x, y);
	}

	private void drawChars(Graphics graphics, String text, int x, int y)
	{
		if (letterSpacing == 0)
		{
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		for (int i = 0; i < text.length(); i++)
		{
			graphics.drawChar(text.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
			x += face.charWidth(text.charAt(i)) + letterSpacing;
		}
	}

	// Breaks the text at newlines and between words to fit the width, one line under the other from y
	void drawWrapped(Graphics graphics, String text, int x, int y, int width, int anchor)
	{
		int start = 0;
		while (start < text.length())
		{
			int end = start;
			int lineEnd = start;
			while (end < text.length() && text.charAt(end) != '\n')
			{
				end++;
				if (end == text.length() || text.charAt(end) == ' ' || text.charAt(end) == '\n')
				{
					if (lineEnd > start && stringWidth(text.substring(start, end)) > width)
					{
						break;
					}
					lineEnd = end;
				}
			}
			if (lineEnd == start)
			{
				lineEnd = end;
			}
			drawText(graphics, text.substring(start, lineEnd).trim(), x, y, anchor, false);
			y += lineHeight();
			start = lineEnd + 1;
		}
	}
}
