package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads a skipped byte, an image length and its bytes, the glyph count minus one, then for each
 * glyph a char code and six metric bytes.
 */
public final class BitmapFont
{
	public short charIndex[];

	public byte[] glyphMetrics;

	public Image sheet;

	public int accentIndex;

	public int lineHeight;

	public BitmapFont(final String resName)
	{
		try
		{
			final DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resName));
			dis.readByte();
			final byte[] image = new byte[dis.readInt()];
			GameCanvas.readFully(dis, image, 0, image.length);
			sheet = Image.createImage(image, 0, image.length);
			final int glyphCount = (dis.readByte() & 0xff) + 1;
			// Per glyph: sheet x, sheet y, drawn width, height, y offset and advance. The bytes
			// are signed, so values above 127 read as negative.
			glyphMetrics = new byte[glyphCount*6];
			// Char codes with no glyph keep index 0 and draw as the first glyph read.
			charIndex = new short[256];
			lineHeight = 0;
			for(int i = 0,offset; i < glyphCount; i++)
			{
				offset = i * 6;
				final int c = dis.readByte() & 0xff;
				glyphMetrics[offset + 0] = dis.readByte();
				glyphMetrics[offset + 1] = dis.readByte();
				glyphMetrics[offset + 2] = dis.readByte();
				glyphMetrics[offset + 3] = dis.readByte();
				if(glyphMetrics[offset + 3] > lineHeight)
				{
					lineHeight = glyphMetrics[offset + 3];
				}
				glyphMetrics[offset + 4] = dis.readByte();
				glyphMetrics[offset + 5] = dis.readByte();
				charIndex[c] = (short)offset;
			}
			dis.close();
			// Glifo del acento agudo, que se dibuja sobre el carácter siguiente
			accentIndex = charIndex[180];
		}
		catch (final Exception ex)
		{
		}
	}

	// Returns the character glyph width in pixels
	public final int charWidth(final char c)
	{
		return glyphMetrics[charIndex[c & 0xFF] + 5];
	}

	// Returns the string width in pixels
	public final int stringWidth(final String str)
	{
		int width = 0;
		for(int offset = 0, glyphOffset, i = str.length(); i != 0; i--, offset++)
		{
			// The acute accent (code 180) adds no width, because it is drawn over the next glyph.
			if((glyphOffset = charIndex[str.charAt(offset) & 0xff]) != accentIndex)
			{
				// The last character counts its drawn width instead of its advance, so trailing
				// spacing is left out.
				width += i > 1 ? glyphMetrics[glyphOffset + 5]
						: glyphMetrics[glyphOffset + 2];
			}
		}
		return width;
	}

	/** Dibuja la cadena en el Graphics. Mediante el flag de dibujo se puede alinear el texto. */
	public final void drawString(final Graphics g, final String s, int x, int y,final int flag)
	{
		// Indica que hay un acento pendiente de dibujar sobre el siguiente glifo
		int accentPending = 0;
		final int h = lineHeight;
		int offset = 0,glyphOffset = 0;
		if((flag & 0x0F) != 0)
		{
			final int halfWidth = stringWidth(s) >> 1;
			// Each step of the low nibble shifts the text left by half its width: 1 centres it and
			// 2 right-aligns it. The high nibble does the same vertically.
			x -= halfWidth * (flag & 0x0F);
		}
		if((flag & 0xF0) != 0)
		{
			y -= (h >> 1) * ((flag >> 4) & 0x0F);
		}

		// Guarda el clip actual
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();

		for(int i = s.length(); i != 0; i--, offset++)
		{
			char uChar = s.charAt(offset);
			final int ox=x;
			if(uChar == 180)
			{
				accentPending = 1;
				continue;
			}

			glyphOffset = charIndex[uChar & 0xFF];
			// Pinta la parte de la imagen dentro del área del clip
			g.setClip(clipX, clipY, clipW, clipH);
			g.clipRect(ox, y + glyphMetrics[glyphOffset + 4],
					glyphMetrics[glyphOffset + 2],
					glyphMetrics[glyphOffset + 3]);
			g.drawImage(sheet, ox - glyphMetrics[glyphOffset + 0],
					y + glyphMetrics[glyphOffset + 4] - glyphMetrics[glyphOffset + 1],
					0);

			if(accentPending != 0)
			{
				// The accent is right-aligned to the advance of the glyph it sits on.
				final int accentX = x + glyphMetrics[glyphOffset + 5] - glyphMetrics[accentIndex + 5];
				final int accentY = y + glyphMetrics[accentIndex + 4];
				// Pinta la parte de la imagen dentro del área del clip
				g.setClip(clipX, clipY, clipW, clipH);
				g.clipRect(accentX , accentY ,
						glyphMetrics[accentIndex + 2],
						glyphMetrics[accentIndex + 3]);
				g.drawImage(sheet, accentX - glyphMetrics[accentIndex + 0],
						accentY - glyphMetrics[accentIndex + 1],
						0);
				accentPending = 0;
			}

			x = ox + glyphMetrics[glyphOffset + 5];
		}

		// Restauramos el fragmento del contexto gráfico usado en este metodo
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void release()
	{
		glyphMetrics = null;
		charIndex = null;
		sheet = null;
	}
}
