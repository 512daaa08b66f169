/*
 * Scrolls a grid of 32-pixel tiles through a viewport-sized off-screen buffer, and draws an
 * animated advertising strip near the map's top edge. load reads the grid and tile images, and
 * resize must allocate the two buffers before scrollTo is called. scrollTo clamps the camera,
 * redraws the visible tiles into the back buffer and swaps it to the front; paint then copies that
 * front buffer to the screen. Callers work in coordinates offset by 272 and 352 pixels from map
 * pixels, and screenX and screenY turn them into screen positions using offsets from the last
 * scrollTo.
 */
package unnamed;

import app.App;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

	public Image[] tiles;
	public  int mapCols, mapRows;
	public  int mapWidth, mapHeight;
	/**
	 * One tile index per cell, row by row; load reads mapCols*mapRows bytes into it, so the grid
	 * may not exceed 374 cells.
	 */
	public byte[] map = new byte[374];
	public  int viewWidth, viewHeight;
	public  int viewWidth2, viewHeight2;
	public  int cameraX, cameraY;
	public  int focusX, focusY;
	public  int camOffsetX, camOffsetY;
	public  int scrollOffsetX, scrollOffsetY;
	public  int scrollMaxX, scrollMaxY;
	public  int drawOffsetX, drawOffsetY;
	public  int drawX, drawY;
	private Image imgColision,imagen;
	private Graphics globalG,gColision;
	public static Image adImage;
	public static byte adTimer, adScroll, adScrollMax;
	/**
	 * Adds drawX from the last scrollTo; with a 176-pixel view and an unclamped camera at caller x
	 * 0, drawX is 88, so x 0 lands at the screen centre.
	 */
	public final int screenX(final int x)
	{
		return drawX + x;
	}
	public final int screenY(final int y)
	{
		return drawY + y;
	}
	public static final Trigger[]  triggers=new Trigger[]
                                                   {
		new Trigger(2, -12032, -76544, 0, 23808, 0, 6912, 25),
		new Trigger(3, -12032, -76544, 0, 0, 2816, 6912, 25),
		new Trigger(3, 11776, -76544, 0, 0, 2816, 6912, 25),
		new Trigger(1, -12032, -76544, 6912, 23808, 2816, 0, 25),
		new Trigger(6, -12032, -73728, 0, 512, 512, 6912, 153),
		new Trigger(6, 11776, -73728, 0, 512, 512, 6912, 153),
		new Trigger(4, -12032, -73728, 6912, 23808, 512, 512, 153),
		new Trigger(2, -12032, 76544, 0, 23808, 0, 6912, 25),
		new Trigger(3, -12032, 73728, 0, 0, 2816, 6912, 25),
		new Trigger(3, 11776, 73728, 0, 0, 2816, 6912, 25),
		new Trigger(1, -12032, 73728, 6912, 23808, 2816, 0, 25),
		new Trigger(6, -12032, 73728, 0, 512, 512, 6912, 153),
		new Trigger(6, 11776, 73728, 0, 512, 512, 6912, 153),
		new Trigger(4, -12032, 73728, 6912, 23808, 512, 512, 153),
		new Trigger(2, -128000, -80640, 0, 256000, 0, 256000, 51),
                                                   };

	public final boolean load(final String mapPath, final String tilePath)
	{
		try
		{
			final InputStream is;
			if((is = getClass().getResourceAsStream(mapPath)) == null)
			{
				// Returns false only for a missing resource; a later read failure is printed and
				// still returns true.
				return false;
			}
			mapCols = is.read();
			mapWidth = mapCols * 32;
			mapRows = is.read();
			mapHeight = mapRows * 32;
			GameCanvas.readFully(is, map, 0, mapCols * mapRows);
			is.close();
			tiles = App.loadTiles(tilePath, 32, 32);
			// Restarts the advert animation in its idle phase, so paint first counts adTimer up
			// before any scrolling.
			adScrollMax = adScroll = 0;
			adTimer = 0;
			adImage = Image.createImage("/publi.png");
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
		return true;
	}

	public final void release()
	{
		for(int i = 0; i < tiles.length; i++)
		{
			tiles[i] = null;
		}
		tiles = null;
		adImage = null;
	}

	public final void resize(final int width, final int height)
	{
		if(width != viewWidth || height != viewHeight)
		{
			viewWidth = width;
			viewWidth2 = width >> 1;
			viewHeight = height;
			viewHeight2 = height >> 1;
			// Drops the old buffers and collects before allocating, so old and new pairs are not
			// held at once.
			gColision = globalG = null;
			imgColision = imagen = null;
			System.gc();
			imagen  = Image.createImage(width, height);
			globalG = imagen.getGraphics();
			imgColision  = Image.createImage(width, height);
			gColision = imgColision.getGraphics();
		}
	}

	private final void drawTiles(final Graphics g, final int originX, final int originY, int width, int height)
	{
		if(width == 0 || height == 0)
		{
			return;
		}
		g.setClip(originX, originY, width, height);
		// Converts the clip rectangle to map pixels (focus minus half view plus origin), then
		// shifts by 5 to get tile indices.
		final int startTileX = (focusX - viewWidth2 + originX) >> 5;
		final int startTileY = (focusY - viewHeight2 + originY) >> 5;
		final int endTileX = (focusX - viewWidth2 + originX + width - 1) >> 5;
		final int endTileY = (focusY - viewHeight2 + originY + height - 1) >> 5;
		width = endTileX - startTileX + 1;
		height = endTileY - startTileY + 1;
		// mapSkip moves idx from the end of one visible row to the start of the next.
		final int mapSkip = mapCols - width;
		final int startDrawX = drawOffsetX + (startTileX << 5);
		final int startDrawY = drawOffsetY + (startTileY << 5);
		int idx = startTileX + (startTileY * mapCols);
		final int endDrawX = startDrawX + (width << 5);
		for(int y = startDrawY, h = height; h != 0; h--, y += 32)
		{
			for(int x = startDrawX; x!=endDrawX;x+=32)
			{
				g.drawImage(tiles[map[idx++]], x,
						y , 0);
			}
			idx += mapSkip;
		}
	}

	/**
	 * Adds 272 and 352 to move caller coordinates into map pixels, then clamps so the view stays
	 * inside the map.
	 */
	public final void scrollTo(final int newCamX, final int newCamY, final boolean redraw)
	{
		// La cámara se mantiene dentro de los límites del mapa
		final int camX = App.clamp(272 + newCamX,
				viewWidth2,
				mapWidth - viewWidth2 - 1);
		focusX = camX;
		final int camY = App.clamp(352 + newCamY,
				viewHeight2,
				mapHeight - viewHeight2 - 1);
		focusY = camY;
		// With a 176-pixel view and camX 272: scrollOffsetX = 272-88-272 = -88 and scrollMaxX =
		// 87, the visible caller-space range; drawOffsetX = 88-272 = -184 maps map pixels to the
		// screen.
		scrollMaxY = (scrollOffsetY = camY - viewHeight2 - 352) + viewHeight - 1 ;
		scrollMaxX = (scrollOffsetX = camX - viewWidth2 - 272)+viewWidth-1;
		drawX  = 272 + (drawOffsetX = viewWidth2 - camX);
		drawY  = 352 + (drawOffsetY = viewHeight2 - camY);
		// Renders into the back buffer, then swaps images and graphics so paint shows the finished
		// frame.
		drawTiles(gColision, 0, 0, viewWidth, viewHeight);
		final Image auxTile = imagen;
		imagen = imgColision;
		imgColision = auxTile;
		final Graphics auxGraphic = globalG;
		globalG = gColision;
		gColision = auxGraphic;

		//Guardamos la camara y su offset actual:
		cameraX  = camX;
		cameraY  = camY;
		camOffsetX = camX - 272;
		camOffsetY = camY - 352;
	}

	public final void paint(final Graphics g, final int layerX, final int layerY)
	{
		// We just have to paint the buffer to the screen
		g.drawImage(imagen, layerX, layerY,
				0);
		// Banda de publicidad visible cerca del borde superior del mapa
		if (scrollOffsetY < -314)
		{
			// Floors scrollOffsetX to a multiple of 48; division truncates toward zero, so a
			// negative value steps down once more: -88 gives -1, then -2, then -96.
			int initX = scrollOffsetX / 48;
			if (scrollOffsetX < 0)
			{
				initX--;
			}
			initX *= 48;
			final int drawY = this.drawY - 325;
			g.setClip(0, drawY, viewWidth, 11);
			for(; initX <= scrollMaxX; initX += 48)
			{
				g.drawImage(adImage, this.drawX + initX,
						drawY - adScroll,
						0);
				// Once adScrollMax equals the image height, a second copy drawn below fills the
				// strip as the first scrolls out.
				if (adScrollMax == adImage.getHeight())
				{
					g.drawImage(adImage, this.drawX + initX,
							drawY + adImage.getHeight()-adScroll,
							0);
				}
			}
		}
		// Steps once per paint: after 80 idle paints adScrollMax rises by 11, and adScroll then
		// climbs one pixel per paint until it matches; reaching the image height resets both to 0.
		if (adScroll != adScrollMax)
		{
			if (++adScroll >= adImage.getHeight())
			{
				adScrollMax = adScroll = 0;
			}
		}
		else
		{
			if (++adTimer == 80)
			{
				adTimer = 0;
				adScrollMax += 11;
			}
		}
	}
}
