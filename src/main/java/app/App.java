package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.CreditsScreen;
import unnamed.GameCanvas;
import unnamed.SpriteLoader;
import unnamed.Tournament;
import unnamed.HudScreen;
import unnamed.MatchScreen;
import unnamed.SelectionScreen;
import unnamed.MainScreen;

/**
 * Holds the game's shared state in static fields, so screens reach each other through this class
 * and not through references to each other.
 */
public class App extends MIDlet
{
	//screens
	public static SpriteLoader 		spriteLoader = new SpriteLoader();
	public static MainScreen    	mainScreen;
	public static MatchScreen 		matchScreen;
	public static Tournament 		tournament;
	public static SelectionScreen     selectionScreen;
	public static HudScreen      hud;
	//fonts
	public static BitmapFont     font;
	//sound switch control
	public static boolean 		soundEnabled = true;
	public static Object  		midiPlayer   = null;
	private static String 		currentMusic = null;
	public static byte    		currentState;
	public static byte    		backgroundIndex;
	public static Random  		random       = new Random(System.currentTimeMillis());

	/** Punto de entrada al juego. */
	public final void startApp() throws MIDletStateChangeException
	{
		try
		{
			// startApp can run again after a pause, and this check keeps the screens and resources
			// from being built a second time.
			if(GameCanvas.canvas == null)
			{
				GameCanvas.init(this);
				GameCanvas.canvas.frameDelay = 61;
				// Config is read before any screen starts, so soundEnabled is already set when the
				// first music request arrives.
				loadConfig();
				getFont();
				loadHud();
				mainScreen = new MainScreen();
				tournament    = new Tournament();
				matchScreen  = new MatchScreen();
				GameCanvas.canvas.setScreen(mainScreen);
			}
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			System.out.println("C:" + ex.toString());
		}
	}

	/** Cambia el juego a un nuevo estado y muestra la pantalla correspondiente. */
	public static void setState(final byte newState)
	{
		// Every state change drops the selection and credits screens first, so only the target
		// screen keeps its memory.
		if(selectionScreen != null)
		{
			selectionScreen.hide();
		}
		selectionScreen = null;
		mainScreen.creditsScreen = null;
		System.gc();
		switch(newState)
		{
			case 0:
				loadHud();
				if(hud.backgroundIndex != 0)
				{
					hud.changeBackground(0);
				}
				GameCanvas.canvas.setScreen(mainScreen);
				selectionScreen = null;
				System.gc();
				break;

			case 1:
				if(currentState == 2)
				{
					loadHud();
				}
				selectionScreen = new  SelectionScreen();
				GameCanvas.canvas.setScreen(selectionScreen);
				break;

			// The match screen runs without the menu font and the hud. They are freed here, and
			// state 0 reloads the hud, as does state 1 when coming from state 2.
			case 2:
				releaseFont();
				unloadHud();
				System.gc();
				GameCanvas.canvas.setScreen(matchScreen);
				break;

			case 3:
				mainScreen.creditsScreen = new  CreditsScreen();
				GameCanvas.canvas.setScreen(mainScreen.creditsScreen);
				break;

			default:
				break;
		}
		// The new state is recorded last, so the switch above still sees the previous state in
		// currentState.
		App.currentState = newState;
	}

	//@see javax.microedition.midlet.MIDlet#pauseApp()
	public final void pauseApp()
	{
	}

	//@see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException
	{
	}

	/** Carga el hud si aún no está cargado. */
	public static void loadHud()
	{
		if(hud == null)
		{
			hud = new HudScreen();
			hud.load();
		}
	}

	/** Libera del hud. */
	public static void unloadHud()
	{
		hud.unload();
		hud = null;
		System.gc();
	}

	/**
	 * Formatea un String en varias líneas teniendo en cuenta el ancho del área de dibujo.
	 *
	 * @param textPath ruta del recurso con el texto, usado si text es null
	 * @param f fuente con la que se miden los caracteres
	 * @param width Ancho máximo del área de dibujo
	 * @param text Texto a formatear, o null si se va a leer el archivo
	 * @return las líneas resultantes
	 */
	public static String[] wrapText(final String textPath, final	BitmapFont f, final int width, final String text)
	{
		int x = 0;
		// Holds the line in progress, so no more than 256 characters can accumulate between
		// breaks.
		char[] s = new char[256];
		int len = 0;
		int lastSpace = 0;
		int offset;
		final Vector lines = new Vector();
		String[] result = null;
		boolean readNext;
		InputStream is = null;
		DataInputStream dis = null;
		boolean unicode = false;
		char c = ' ';

		if(textPath != null)
		{
			is = GameCanvas.canvas.getClass().getResourceAsStream(textPath);
		}

		// Starts at 1 because the first character of text is read before the loop.
		offset = 1;

		if(is != null && text == null)
		{
			dis = new DataInputStream(is);
			try
			{
				// Resource text is one byte per char unless the first byte is 254. In that case
				// the next byte is skipped and the rest is read as 16-bit big-endian chars.
				c = (char) (dis.readByte() & 0xff);

				// Un primer byte 254 indica texto en unicode
				if(c == 254)
				{
					c = (char)(dis.readByte() & 0xff);
					unicode = true;
					c = dis.readChar();
				}
				else
				{
					c = (char) (c & 0xff);
				}
			}
			catch(final Exception e)
			{
			}
		}
		else if(text != null && text.length() > 0)
		{
			c = text.charAt(0);
		}
		try
		{
			do
			{
				readNext = true;
				s[len] = c;

				// A leading space is not kept. len drops to -1, the increment below brings it back
				// to 0, and the next character overwrites slot 0.
				if(len == 0 && x == 0 && c == ' ')
				{
					len--;
				}

				if(c == ' ' || c == '\n')
				{
					// Ha aparecido un espacio
					lastSpace = len;
				}

				// Si el espacio aún no ha llegado al ancho máximo...
				final int charWidth = width != 0 ? f.charWidth(c) : 0;
				if(c != '\n' && x + charWidth <= width)
				{
					len++;
					x += charWidth;
				}
				else
				{
					// El espacio ha llegado al ancho máximo!!!
					if(width != 0 && lastSpace < len)
					{
						// Se ha encontrado al menos un espacio dentro de la cadena
						x = 0;
						if(lastSpace > 0)
						{
							// Breaks the Line in the last space found
							lines.addElement(new String(s, 0, lastSpace));
							// Example: with "ab cd" and lastSpace 2, this emits "ab", moves "cd"
							// to the front of the buffer and sets x to its width.
							lastSpace++;
							int dst = 0;
							for(; lastSpace < len; lastSpace++)
							{
								s[dst] = s[lastSpace];
								x += f.charWidth(s[dst]);
								dst++;
							}
							len = dst;
						}
						else
						{
							// No hay espacio manejable, se rompe el texto a la fuerza
							lines.addElement(new String(s, 0, len));
							len = 0;
						}
					}
					else
					{
						// Sin ancho máximo o sin espacio aprovechable: se corta en la última posición marcada
						lines.addElement(new String(s, 0, lastSpace));
						len = 0;
						x = 0;
					}
					lastSpace = 0;
					// El carácter que no cabía se vuelve a procesar en la línea siguiente
					readNext = c == '\n';
				}

				if(readNext)
				{
					// The loop ends only by an exception: EOFException for a resource, or
					// StringIndexOutOfBoundsException when reading past the end of text.
					if(text == null)
					{
						if(unicode)
						{
							c = dis.readChar();
						}
						else
						{
							c = (char) (dis.readByte() & 0xff);
						}
					}
					else
					{
						c = text.charAt(offset++);
					}
				}
			}
			while(true);
		}
		catch(final EOFException e) //EndOfStream
		{
			lines.addElement(new String(s, 0, len));
			result = new String[lines.size()];
			lines.copyInto(result);
		}
		catch(final Exception e)
		{
			// For a string, running past the end is the normal exit, so the last line is kept. For
			// a resource, any error other than end of file makes the method return null, as does a
			// missing resource with null text.
			if(text != null)
			{
				lines.addElement(new String(s, 0, len));
				result = new String[lines.size()];
				lines.copyInto(result);
			}
		}

		try
		{
			// dis is null when text was given or the resource is missing, and the failed close is
			// ignored.
			dis.close();
		}
		catch(final Exception e){}
		lines.removeAllElements();
		return result;
	}

	/**
	 * Obtiene el signo de un entero, es decir si es positivo o negativo.
	 *
	 * @param i
	 *            número entero
	 * @return -1 si el número es negativo, 1 si es positivo o 0 si es 0
	 */
	public static int sign(final int i)
	{
		return i < 0 ? -1 : i > 0 ? 1 : 0;
	}

	/**
	 * Mantiene un valor dentro de un rango espefificado
	 *
	 * @param value valor a limitar
	 * @param a Cota inferior o superior
	 * @param b Cota inferior o superior
	 * @return Si el valor se encontraba fuera del rango, devuelve el límite
	 * correspondiente. Si el valor esta dentro del rango, devuelve el valor
	 * sin modificaciones.
	 */
	public static int clamp(int value, int a, int b)
	{
		// Bounds may come in either order. For example, clamp(5, 10, 0) swaps them to 0..10 and
		// returns 5.
		if(a > b)
		{
			final int iAux = a;
			a = b;
			b = iAux;
		}
		if(value < a)
		{
			value = a;
		}
		if(value > b)
		{
			value = b;
		}
		return value;
	}

	/**
	 * Carga una imagen formada por varias filas y columnas de tiles y las devuelve en imágenes independientes
	 *
	 * @param imgPath Ruta de la imagen
	 * @param w Ancho de un tile
	 * @param h Alto de un tile
	 * @return Imagen en trozos separados
	 */
	public static Image[] loadTiles(final String imgPath, final int w, final int h)
	{
		Image img = null;
		Image[] images = null;
		try
		{
			img = Image.createImage(imgPath);
			int pos = 0;
			// Image width and height must be multiples of w and h. A remainder makes the loop run
			// past the array, and the catch then returns the tiles made so far. A failed load
			// returns null.
			images = new Image[(img.getWidth() / w) * (img.getHeight() / h)];
			for(int y = 0; y < img.getHeight(); y += h)
			{
				for(int x = 0; x < img.getWidth(); x += w)
				{
					images[pos++] = Image.createImage(w, h);
					// Drawing the sheet shifted by (-x, -y) into a w by h image copies just that
					// tile.
					images[pos - 1].getGraphics().drawImage(img, -x, -y, 0);
				}
			}
		}
		catch (final Exception ex)
		{
		}
		img = null;
		System.gc();
		return images;
	}

	/**
	 * Desplaza un valor hacia un objetivo con cierta velocidad, teniendo en cuenta que el valor no rebase el objetivo.
	 *
	 * @param valor Valor a desplazar
	 * @param target Objetivo del valor
	 * @param speed Velocidad de desplazamiento. Valor que se incrementa o decrementa
	 *      al valor cada periodo de tiempo determinado.
	 * @return Nuevo valor incrementado.
	 */
	public static int approach(int valor, final int target, final int speed)
	{
		// speed is assumed positive, and the result never passes target. For example, approach(8,
		// 10, 5) gives 10.
		if(valor != target)
		{
			if(valor < target)
			{
				valor += speed;
				if(valor > target)
				{
					valor = target;
				}
			}
			else
			{
				valor -= speed;
				if(valor < target)
				{
					valor = target;
				}
			}
		}
		return valor;
	}

	/**
	 * Devuelve un número aleatorio entre 0 y un máximo
	 *
	 * @param max Máximo valor del número aleatorio (excluido)
	 * @return número aleatorio entre 0 y max - 1
	 */
	public static int randomBelow(final int max)
	{
		// Masking the sign bit keeps the remainder non-negative. max must be positive, because
		// zero throws ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % max;
	}

	/**
	 * Devuelve un número aleatorio comprendido entre dos valores.
	 *
	 * @param min Mínimo
	 * @param max Máximo
	 * @return número aleatorio entre min y max, ambos incluidos
	 */
	public static int randomRange(final int min, final int max)
	{
		// Both ends are included: randomRange(3, 5) takes the value mod 3 and yields 3, 4 or 5.
		// max must be at least min.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	/**
	 * Reproduce una música de acuerdo a un nombre de archivo concreto.
	 *
	 * @param filename Nombre del archivo. Ha de existir /filename.mid
	 * @param loopCount Número de repeticiones
	 */
	public static final void playMusic( final String filename, final int loopCount )
	{
		if( soundEnabled )
		{
			// Requesting the track that is already playing does nothing, so the track does not
			// restart.
			if( !( filename.equals( currentMusic ) ) )
			{
				stopMusic();
				if( midiPlayer == null )
					midiPlayer = GameCanvas.canvas.createPlayer( "/" + (currentMusic = filename) + ".mid" , "audio/midi");
				GameCanvas.canvas.play( midiPlayer, loopCount );
			}
		}
	}

	/**
	 * Detiene la música de fondo que se está reproduciendo.
	 */
	public static final void stopMusic()
	{
		if( midiPlayer != null )
		{
			// Clearing the name lets the next playMusic call for the same track start it again.
			currentMusic = null;
			GameCanvas.canvas.stopPlayer( midiPlayer );
			GameCanvas.canvas.closePlayer(midiPlayer);
			midiPlayer = null;
			System.gc();
		}
	}

	/** Carga el fuente del menú principal. */
	public static final BitmapFont getFont()
	{
		if (font == null) font = new BitmapFont("/font_menu.fnt");

		return font;
	}

	/** Libera los recursos del fuente del menú principal. */
	public static final void releaseFont()
	{
		// The font must be loaded before this call. getFont rebuilds it on demand afterwards.
		font.release();
		font = null;
		System.gc();
	}

	/**
	 * Lee un bloque de un archivo de recursos. Los bloques han sido previamente
	 * creados siguiendo una estructura concreta:
	 * {sizeHigh} {sizeLow} {byte ignorado} {data}
	 *
	 * @param recIndex indice del registro, empezando en 0
	 * @param recBuffer donde se volcará la información del registro
	 * @param resPath ruta al recurso que contiene todos los registros
	 * @return el tamaño real del registro o -1 si no existe el recurso
	 */
	public static int readChunk(String resPath, byte[] recBuffer, int recIndex) throws IOException
	{
		final InputStream is;

		if ((is = GameCanvas.canvas.getClass().getResourceAsStream(resPath)) != null)
		{
			// Each record is recBuffer.length + 3 bytes, so every record in the file must be that
			// size. For example, with a 100-byte buffer, record 2 starts at byte 206.
			new DataInputStream(is).skipBytes(recIndex * (recBuffer.length + 3));
			// The size is big-endian and can be smaller than the buffer, which is always filled to
			// its full length.
			final int size = (is.read() << 8) | is.read();
			is.read();
			GameCanvas.readFully(is, recBuffer, 0, recBuffer.length);
			is.close();

			return size;
		}
		return -1;
	}

	/** Lee la configuración guardada en el RecordStore. */
	public static void loadConfig()
	{
		// Valores por defecto
		soundEnabled = false;

		final byte[][] record = GameCanvas.readRecord("CONFIG");
		try
		{
			// A stored 0 means sound on and 1 means off. A missing or empty record throws, which
			// falls back to sound on.
			soundEnabled = record[0][0] == 0;
			record[0] = null;
		}
		catch (final Exception e)
		{
			// La opción por defecto es: Sonido = ON
			soundEnabled = true;
		}
	}

	/** Almacena las opciones en el RecordStore. */
	public static void saveConfig()
	{
		final byte[][] record = new byte[1][1];
		record[0][0] = (byte)(soundEnabled ? 0 : 1);
		GameCanvas.writeRecord("CONFIG",record);
	}
}
