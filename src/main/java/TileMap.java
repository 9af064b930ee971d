import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    /* ------------------------------------------------------------------ Tile metrics */

    /** Default tile dimensions (pixels). */
    public static int tileWidth = 24;
    public static int tileHeight = 24;
    public static int mapTileWidth = 24;
    public static int mapTileHeight = 24;

    /** Primary and secondary tileset bank selectors. */
    public static int primaryTile = -1;
    public static int secondaryTile = -1;

    /** Column counts for primary / secondary tilesets and level images. */
    public static int primaryCols;
    public static int secondaryCols;
    public static int levelCols;

    /** Map dimensions in tiles and in pixels. */
    public static int levelTilesW;
    public static int levelTilesH;
    public static int levelPixelWidth;
    public static int levelPixelHeight;

    /** Flat tile-index array for the current level. */
    public static short[] tileGrid;
    public static int mapCols;
    public static int mapRows;
    public static int mapCellCount;

    /** Scroll offsets (pixels). */
    public static int scrollX;
    public static int scrollY;

    /** Off-screen double-buffer image and its Graphics context. */
    public static Image bufferImage;
    public static Image tileImage;
    public static Graphics bufferGraphics;
    public static Graphics tileGraphics;

    /** Visible viewport dimensions (pixels). */
    public static int viewWidth;
    public static int viewHeight;

    /** Internal buffer grid dimensions (in tiles). */
    private static int bufferCols;
    private static int bufferRows;

    /** Visible grid dimensions (in tiles, including two extra). */
    public static int viewCols;
    public static int viewRows;

    /** Cached buffer scan bounds (tile coordinates) for the last frame. */
    private static int cachedStartX;
    private static int cachedStartY;
    private static int cachedEndX;
    private static int cachedEndY;

    /** Level background image. */
    private static Image levelImage;

    /** Per-level start cell as (column, row) pairs, kept clear by the random cell pickers. */
    public static final int[] startCells = {
        1, 1, 1, 1, 1, 1, 1, 1,
        9, 11, 1, 1, 2, 2, 1, 1,
        3, 1, 9, 11, 1, 1, 1, 1,
        1, 1, 1, 1, 9, 11, 1, 1,
        9, 9, 2, 1, 1, 1, 9, 11
    };

    public static final int[] bossCells = {9, 6, 9, 8, 9, 8, 9, 8};

    public static int[] recordStarts = null;

    /** Horizontal offset applied when the level is narrower than the screen
     *  (pixels). Computed in {@code load()}. */
    public static int offsetX = 0;

    /* ------------------------------------------------------------------ Level tables */

    public static final byte[] levelTable = {
        1, 0, 6, 2, 0, 4, 1, 2, 3, 0, 3, 1, 3, 8, 2, 3, 0, 3, 1, 3, 8, 2, 2, 4, 1, 8, 4,
        1, 22, 6, 4, 6, 1, 22, 4, 24, 4, 20, 1, 4, 6, 1, 22, 5, 24, 5, 20, 1, 4, 6, 1, 22, 5, 24, 5, 20, 2, 3, 9, 1,
        6, 1, 20, 4, 1, 3, 6, 3, 3, 4, 6, 2, 23, 4, 3, 3, 5, 6, 3, 23, 5, 3, 3, 5, 6, 4, 23, 5, 1, 10, 1, 3, 2, 5,
        7, 5, 8, 3, 3, 2, 5, 7, 5, 8, 4, 3, 2, 6, 7, 6, 8, 4, 3, 2, 5, 7, 5, 8, 3, 2, 19, 1, 8, 4
    };

    public static final byte[] itemKinds = {
        5, 11, 1, 2, 4, 8, 6, 11,
        0, 1, 2, 3, 5, 7, 11,
        0, 5, 6, 7, 8, 9, 6, 11,
        3, 4, 7, 8, 10
    };

    public static final byte[] itemWeights = {
        20, 20, 20,
        5, 5, 4, 5, 5, 5, 5, 5, 1,
        15, 15, 15,
        10, 10, 4, 5, 10, 5, 5, 5, 1,
        15, 15, 15,
        5, 5, 4, 10, 5, 10, 10, 5, 1,
        20, 20, 20,
        5, 5, 4, 5, 5, 5, 5, 5, 1
    };

    public static final byte[] itemKindStarts = {0, 6, 13, 21};

    /* ------------------------------------------------------------------ Runtime state */

    /** Indices of type-6 cells, filled by {@link #collectSpecialCells()}. */
    public static int[] specialCells;

    public static int itemCells[];
    /** Fixed cell positions used on level 20. */
    public static int tutorialBlocks[] = {129, 148, 150, 165};

    /** First visible column / row (tile coordinates). */
    public static int cellX;
    public static int cellY;

    /** Last visible column / row (tile coordinates). */
    public static int endCellX;
    public static int endCellY;

    /** Buffer-relative pixel offsets for the current frame. */
    public int bufferOffsetX;
    public int bufferEndX;
    public int bufferOffsetY;
    public int bufferEndY;

    /** True when the horizontal / vertical span fits in the buffer without wrapping. */
    public static boolean contiguousX;
    public static boolean contiguousY;

    /** Current graphics context used during rendering (canvas pass). */
    private static Graphics canvasGraphics = null;

    /* ------------------------------------------------------------------ Per-frame temporaries */

    /** Raw tile value from {@link #tileGrid}. */
    public static int tileValue;

    /** Destination x / y when drawing a tile into {@link #bufferGraphics}. */
    public static int drawX;
    public static int drawY;

    /** Tile index extracted from {@link #tileValue}. */
    public static int tileFlags;

    /** Transform used for the secondary tile layer. */
    public static int flipFlags;

    /** Source pixel offsets into the current tileset (for sub-blit). */
    public static int srcX;
    public static int srcY;

    /** Current column/row indices during iteration. */
    public static int colIndex;
    public static int rowIndex;

    /* ================================================================== Camera / viewport helpers */

    /** The entity whose position drives the scroll offsets.
     *  Set via {@link #setTarget(Actor, boolean)}. */
    public static Actor target;

    /** Scroll bounds.  {@code maxX}/{@code maxY} are set from the level PX
     *  dimensions; {@code minX}/{@code minY} are typically 0. */
    public static int maxX;
    public static int minX;
    public static int maxY;
    public static int minY;

    public static byte fillValueA = ' ';
    public static byte fillValueB = ' ';

    /** Scroll position being computed by {@link #updateScroll(boolean)}. */
    public static int targetX;
    public static int targetY;
    public static int scrollStep = 0;
    public static int prevX;
    public static int prevY;

    /** Viewport half-dimensions used to centre on the target. */
    public static int halfWidth = 0;
    public static int halfHeight = 0;

    /** Focus offset; reset to 0 while following a target. */
    public static int focusOffset;

    /** True when {@link #scrollX}/{@link #scrollY} changed this frame. */
    public static boolean scrolled;

    /* ================================================================== Construction / lifecycle */

    public static void initViewport()
    {
        viewWidth = 240;
        viewHeight = 280;
        // The buffer is two tiles wider and taller than the view so a partly scrolled view plus an
        // incoming column or row fit. 240 / 24 + 2 = 12 columns and 280 / 24 + 2 = 13 rows make a
        // 288 x 312 buffer.
        bufferCols = (viewWidth / tileWidth) + 2;
        bufferRows = (viewHeight / tileHeight) + 2;
        viewCols = (viewWidth / tileWidth) + 2;
        viewRows = (viewHeight / tileHeight) + 2;

        createImages();
    }

    public TileMap()
    {
        initViewport();
    }

    /* ------------------------------------------------------------------ Image allocation */

    private static void createImages()
    {
        // Sized from tileWidth at call time. A later load() that changes the tile size does not
        // resize it.
        bufferImage = Image.createImage(bufferCols * tileWidth, bufferRows * tileHeight);
        bufferGraphics = bufferImage.getGraphics();
        tileImage = Image.createImage(tileWidth, tileHeight);
        tileGraphics = tileImage.getGraphics();

        // With both selectors at -1, the next load() has no previous tileset to release.
        primaryTile = -1;
        secondaryTile = -1;
    }

    /* ================================================================== Map loading */

    public void load(InputStream in)
    {
        specialCells = new int[6];
        // Stream order is one skipped byte, the primary and secondary selectors, width and height
        // in tiles, tile width and height, then one value per cell row by row.
        GameUtil.skipBytes(in, 1);

        int prevPrimary = primaryTile;
        int prevSecondary = secondaryTile;
        primaryTile = GameUtil.readValue(in);
        secondaryTile = GameUtil.readValue(in);
        // A previous tileset is released only when its selector changed and is a valid index, and
        // before the new ones load.
        if (primaryTile != prevPrimary && prevPrimary >= 0 && prevPrimary < GameUtil.tilesets.length)
            GameUtil.tilesets[prevPrimary] = null;
        if (secondaryTile != prevSecondary && prevSecondary >= 0 && prevSecondary < GameUtil.tilesets.length)
            GameUtil.tilesets[prevSecondary] = null;
        GameUtil.loadTileset(primaryTile);
        GameUtil.loadTileset(secondaryTile);
        levelTilesW = GameUtil.readValue(in);
        levelTilesH = GameUtil.readValue(in);
        tileWidth = GameUtil.readValue(in);
        tileHeight = GameUtil.readValue(in);
        try
        {
            // Levels below 20 share images in groups of five: levels 0-4 use /1.png and 5-9 use
            // /2.png. Level 20 uses /1.png. Any other level keeps the previous image. The column
            // count comes from the tile width read above.
            if (GameState.stage < 20)
                levelImage = Image.createImage("/" + (GameState.stage / 5 + 1) + ".png");
            else if (GameState.stage == 20)
                levelImage = Image.createImage("/1.png");
            levelCols = levelImage.getWidth() / tileWidth;
        }
        catch (Exception ex)
        {
            // a missing level image is ignored
        }

        // Must follow the tile width read above, because the column counts depend on it.
        primaryCols = GameUtil.getTilesetWidth(primaryTile) / tileWidth;
        secondaryCols = GameUtil.getTilesetWidth(secondaryTile) / tileWidth;

        int cellCount = levelTilesW * levelTilesH;
        levelPixelWidth = levelTilesW * tileWidth;
        levelPixelHeight = levelTilesH * tileHeight;

        tileGrid = new short[cellCount];
        for (int i = 0; i < cellCount; i++)
            tileGrid[i] = (short) GameUtil.readValue(in);

        mapCols = levelTilesW;
        mapRows = levelTilesH;
        mapTileWidth = tileWidth;
        mapTileHeight = tileHeight;
        mapCellCount = mapCols * mapRows;
        // Centres narrow levels. 8 tiles of 24 pixels is 192, so (240 - 192) / 2 = 24 pixels on
        // each side; wider levels get 0.
        offsetX = Math.max(0, 240 - levelPixelWidth) / 2;

        resetBounds();
        // Levels with level % 5 == 4 get no random blocks, which matches renderRegion() drawing no
        // level-image tiles there.
        if (GameState.stage % 5 != 4)
            placeBlocks();
    }

    /** Recompute scroll bounds, reset the scroll position and clear the target. */
    public void resetBounds()
    {
        // Height is capped at the level height, so maxY is never negative.
        viewHeight = Math.min(viewHeight, levelTilesH * tileHeight);
        maxX = Math.max(0, levelTilesW * tileWidth - viewWidth);
        minX = 0;
        maxY = levelTilesH * tileHeight - viewHeight;
        minY = 0;
        scrollX = 0;
        scrollY = 0;
        // With no target, render() returns early until setTarget() is called.
        target = null;
    }

    /** Assign random level-image tiles to empty type-0 cells. */
    public void placeBlocks()
    {
        if (GameState.stage < 20)
        {
            // One block is placed per four empty cells, so 40 empty cells give 10 blocks.
            // itemCells keeps only the first n / 3 + 2 picks, which is 5 of 10.
            int n = countEmptyCells() / 4;
            itemCells = new int[n / 3 + 2];
            int i = 0;
            while (i < n)
            {
                int pos = pickRandomCell();
                if (i < itemCells.length)
                    itemCells[i] = pos;
                i++;
                // 0xFF80 keeps the primary, type and flip bits and clears only the overlay index.
                // The stored index is one above the level-image tile, since renderRegion()
                // subtracts 1.
                tileGrid[pos] &= (short) 0xFF80;
                tileGrid[pos] |= (short) GameUtil.randomRange(1, levelCols);
            }
        }
        else if (GameState.stage == 20)
        {
            int k = 4;
            int i = 0;
            while (i < k)
            {
                int pos = tutorialBlocks[i];
                i++;
                tileGrid[pos] &= (short) 0xFF80;
                tileGrid[pos] |= (short) GameUtil.randomRange(1, levelCols);
            }
        }
    }

    /* ================================================================== Cell queries */

    /** Same as {@link #pickEmptyCell()}. */
    public static int pickSafeCell()
    {
        return pickEmptyCell();
    }

    /** Randomly pick an empty type-0 cell or a type-5 cell that lies outside
     *  the ±5 neighbourhood of the current level's start cell. */
    public static int pickEmptyCell()
    {
        while (true)
        {
            // Picks stay between index 21 and mapCellCount - 21, away from the first and last
            // cells of the grid.
            int idx = GameUtil.randomRange(21, mapCellCount - 21);
            // A type-0 cell must have no overlay, but any type-5 cell passes.
            if ((tileGrid[idx] & 14336) != 0 || (tileGrid[idx] & 127) != 127)
            {
                if (getCellType(idx) != 5)
                    continue;
            }

            boolean blocked = false;
            for (int dy = -5; dy <= 5; dy++)
                for (int dx = -5; dx <= 5; dx++)
                    if (idx == ((startCells[GameState.stage << 1 | 1]) + dx) * mapCols +
                            ((startCells[GameState.stage << 1]) + dy) % mapCols)
                    {
                        blocked = true;
                        break;
                    }
            if (!blocked)
                return idx;
        }
    }

    /** Find a cell within ±2 tile radius of the given column/row. */
    public static int findCellNear(int col, int row)
    {
        while (true)
        {
            int idx = GameUtil.randomRange(21, mapCellCount - 21);
            // Accepts type-0 or type-2 cells. It returns only a pick that lands within two rows
            // and columns of (col, row); other picks are retried.
            if ((tileGrid[idx] & 14336) == 0 || getCellType(idx) == 2)
            {
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        if (idx == (row + dy) * mapCols + (col + dx) % mapCols)
                            return idx;
            }
        }
    }

    /** Clear the overlay tile at (col, row) and redraw it if it lies in the buffer. */
    public static void revealCell(int col, int row)
    {
        int idx = row * mapCols + col % mapCols;
        // Only type-0 cells are revealed. The redraw is limited to the cells the buffer holds from
        // the scroll position on, since other cells are drawn when they scroll in.
        if ((tileGrid[idx] & 14336) == 0)
        {
            tileGrid[idx] |= 127;
            if (col >= scrollX / tileWidth &&
                    col < scrollX / tileWidth + bufferCols &&
                    row >= scrollY / tileHeight &&
                    row < scrollY / tileHeight + bufferRows)
                renderRegion(col, row, col, row);
        }
    }

    /** Like {@link #pickEmptyCell()} but accepts only empty type-0 cells and
     *  checks a ±2 neighbourhood instead of ±5. */
    public static int pickRandomCell()
    {
        while (true)
        {
            // Only type-0 cells with no overlay qualify, and placeBlocks() fills the overlay of
            // each pick, so one pass never picks a cell twice. The loop returns only a qualifying
            // cell; with none in range it does not return.
            int idx = GameUtil.randomRange(23, mapCellCount - 21);
            if ((tileGrid[idx] & 14336) != 0 || (tileGrid[idx] & 127) != 127)
                continue;

            boolean blocked = false;
            for (int dy = -2; dy <= 2; dy++)
                for (int dx = -2; dx <= 2; dx++)
                    if (idx == ((startCells[GameState.stage << 1 | 1]) + dx) * mapCols +
                            ((startCells[GameState.stage << 1]) + dy) % mapCols)
                    {
                        blocked = true;
                        break;
                    }
            if (!blocked)
                return idx;
        }
    }

    /* ================================================================== Rendering */

    /** Full render pass: draw newly exposed tiles into the off-screen buffer,
     *  blit the buffer to the screen, and clear any letterbox gaps. */
    public void render(Graphics g)
    {
        canvasGraphics = g;
        if (target == null)
        {
            System.out.println("error render");
            return;
        }

        cellX = scrollX / tileWidth;
        cellY = scrollY / tileHeight;
        endCellX = (scrollX + viewWidth) / tileWidth;
        endCellY = (scrollY + viewHeight) / tileHeight;

        // The buffer keeps what was drawn on earlier frames. The cached bounds record the tile
        // span already there, so only newly exposed columns or rows are drawn. Each axis fills one
        // side per frame, and setTarget() redraws the whole span when it resets the cached bounds.
        if (cellX != cachedStartX || endCellX != cachedEndX)
        {
            if (endCellX > cachedEndX)
                renderRegion(cachedEndX + 1, cellY, endCellX, endCellY);
            else if (cellX < cachedStartX)
                renderRegion(cellX, cellY, cachedStartX - 1, endCellY);
            cachedStartX = cellX;
            cachedEndX = endCellX;
        }
        if (cellY != cachedStartY || endCellY != cachedEndY)
        {
            if (endCellY > cachedEndY)
                renderRegion(cellX, cachedEndY + 1, endCellX, endCellY);
            else if (cellY < cachedStartY)
                renderRegion(cellX, cellY, endCellX, cachedStartY - 1);
            cachedStartY = cellY;
            cachedEndY = endCellY;
        }

        // With a 288-pixel buffer, scrollX 300 gives start 12 and end 540 % 288 = 252, which is
        // one piece. scrollX 100 gives start 100 and end 52, so the span is split into 188 pixels
        // from the start plus 52 pixels from buffer column 0.
        bufferOffsetX = scrollX % (bufferCols * tileWidth);
        bufferOffsetY = scrollY % (bufferRows * tileHeight);
        bufferEndX = (scrollX + viewWidth) % (bufferCols * tileWidth);
        bufferEndY = (scrollY + viewHeight) % (bufferRows * tileHeight);

        // A start below the end means the span is contiguous in the buffer. Otherwise it is split
        // at the buffer edge, which gives up to four blits.
        contiguousX = bufferOffsetX < bufferEndX;
        contiguousY = bufferOffsetY < bufferEndY;

        if (contiguousX && contiguousY)
        {
            // The map is drawn 40 pixels below the top of a 240x320 screen. The letterbox code
            // below uses the same 40.
            drawBuffer(bufferOffsetX, bufferOffsetY, viewWidth, viewHeight, offsetX, 40);
        }
        else if (contiguousY)
        {
            int lw = bufferCols * tileWidth - bufferOffsetX;
            drawBuffer(bufferOffsetX, bufferOffsetY, lw, viewHeight, offsetX, 40);
            drawBuffer(0, bufferOffsetY, bufferEndX, viewHeight, lw + offsetX, 40);
        }
        else if (contiguousX)
        {
            int lh = bufferRows * tileHeight - bufferOffsetY;
            drawBuffer(bufferOffsetX, bufferOffsetY, viewWidth, lh, offsetX, 40);
            drawBuffer(bufferOffsetX, 0, viewWidth, bufferEndY, offsetX, lh + 40);
        }
        else
        {
            int lw = bufferCols * tileWidth - bufferOffsetX;
            int lh = bufferRows * tileHeight - bufferOffsetY;
            drawBuffer(bufferOffsetX, bufferOffsetY, lw, lh, offsetX, 40);
            drawBuffer(0, bufferOffsetY, bufferEndX, lh, lw + offsetX, 40);
            drawBuffer(bufferOffsetX, 0, lw, bufferEndY, offsetX, lh + 40);
            drawBuffer(0, 0, bufferEndX, bufferEndY, lw + offsetX, lh + 40);
        }

        // Horizontal letterbox: fill darkness on left/right if the level
        // is narrower than the viewport.
        if (240 > levelPixelWidth)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, offsetX, 320);
            // The right bar starts after the centred level and is offsetX wide, the same as the
            // left one.
            g.fillRect(levelPixelWidth + offsetX, 0, offsetX, 320);
        }
        // Vertical letterbox: fill darkness below the level if shorter than
        // the viewport.
        if (320 > levelPixelHeight + 40)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, levelPixelHeight + 40, 240, 320 - levelPixelHeight - 40);
        }

        // viewWidth is narrowed only after the first frame, so the next frame's tile span and
        // centring use the level width.
        viewWidth = Math.min(240, levelPixelWidth);
    }

    /**
     * Draw the tiles of the given tile rectangle into the off-screen buffer.
     * Tiles are drawn at their mapped buffer positions (wrapping around
     * the buffer edges as the camera scrolls).
     */
    public static void renderRegion(int startX, int startY, int endX, int endY)
    {
        rowIndex = startY;
        while (rowIndex <= endY)
        {
            colIndex = startX;
            while (colIndex <= endX)
            {
                // Each cell packs the overlay index in bits 0-6 (127 means none), the primary
                // index in bits 7-10 (15 means empty), the type in bits 11-13, and flip flags in
                // bits 14 and 15. Map coordinates wrap with the level size and buffer coordinates
                // with the buffer size, so a tile always lands in the buffer slot given by its
                // column and row modulo the buffer grid.
                tileValue = tileGrid[(rowIndex % levelTilesH) * levelTilesW + (colIndex % levelTilesW)];
                drawX = (colIndex % bufferCols) * tileWidth;
                drawY = (rowIndex % bufferRows) * tileHeight;

                // Primary tile layer (bits 7-10); index 15 means empty.
                tileFlags = tileValue & 0x780;
                // 1920 is 0x780, primary index 15, which clears the cell to black instead of
                // drawing a tile.
                if (tileFlags != 1920)
                {
                    tileFlags >>= 7;
                    drawTile(bufferGraphics, GameUtil.tilesets[primaryTile],
                             tileFlags, primaryCols, drawX, drawY, 0);
                }
                else
                {
                    // Empty primary tile: clear to black
                    bufferGraphics.setClip(drawX, drawY, tileWidth, tileHeight);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(drawX, drawY, tileWidth, tileHeight);
                }

                // Overlay layer (bits 0-6); 127 means no tile.
                // Flip flags come from bits 14/15 of tileValue.
                tileFlags = tileValue & 0x7F;
                // The primary layer is drawn first so the overlay sits on top. Cells with no
                // overlay stop here.
                if (tileFlags == 127)
                {
                    colIndex++;
                    continue;
                }

                // Non-type-0 cells and overlay index 0 use the secondary tileset with flips from
                // bits 14 and 15. Other type-0 overlays come from the level image.
                if ((tileValue & 14336) != 0 || tileFlags <= 0)
                {
                    flipFlags = TileDrawer.getTransform((tileValue & 16384) != 0,
                                      (tileValue & -32768) != 0, false);
                    drawTile(bufferGraphics, GameUtil.tilesets[secondaryTile],
                             tileFlags, secondaryCols, drawX, drawY, flipFlags);
                }
                else
                {
                    // Type-0 cells with a tile index draw from the level
                    // image, except on levels where level % 5 == 4.
                    if (GameState.stage % 5 != 4)
                        drawTile(bufferGraphics, levelImage,
                                 tileFlags - 1, levelCols, drawX, drawY, 0);
                }
                colIndex++;
            }
            rowIndex++;
        }
    }

    /** Draw tile {@code tileIndex} of {@code tileset} at (worldX, worldY) on {@code g}. */
    private static void drawTile(Graphics g, Image tileset, int tileIndex,
                                  int cols, int worldX, int worldY, int flipFlags)
    {
        // Index 13 in a 5-column tileset of 24-pixel tiles reads from source (72, 48).
        srcX = (tileIndex % cols) * tileWidth;
        srcY = (tileIndex / cols) * tileHeight;
        TileDrawer.drawRegion(worldX, worldY, tileWidth, tileHeight,
                     srcX, srcY, tileset, g, flipFlags);
    }

    /** Blit a rectangular region from the off-screen buffer to the canvas,
     *  clipping to (clipX, clipY, clipW, clipH). */
    public void drawBuffer(int srcX, int srcY, int clipW, int clipH, int clipX, int clipY)
    {
        if (canvasGraphics != null)
        {
            canvasGraphics.setClip(clipX, clipY, clipW, clipH);
            // Drawing the whole buffer shifted by (clipX - srcX, clipY - srcY) under the clip
            // shows only the source rectangle. 20 is TOP | LEFT.
            canvasGraphics.drawImage(bufferImage, clipX - srcX, clipY - srcY, 20);
        }
    }

    /* ================================================================== Camera */

    public static void updateScroll(boolean smooth)
    {
        if (target == null)
        {
            targetX = minX;
            targetY = minY;
        }
        else
        {
            // Centring uses viewWidth, which render() narrows to the level width.
            halfWidth = viewWidth >> 1;
            halfHeight = viewHeight >> 1;
            focusOffset = 0;
            targetX = target.x - halfWidth;
            targetY = target.y - halfHeight;
        }

        if (smooth)
        {
            scrollStep = 0;
            if (targetX < scrollX)
            {
                // Subtraction binds before >>, so the step is a quarter of the distance, capped at
                // 8 pixels. 100 pixels away gives 25, capped to 8; 12 gives 3; under 4 gives 0, so
                // smooth scrolling can stop up to 3 pixels short.
                scrollStep = scrollX - targetX >> 2;
                scrollStep = scrollStep > 8 ? 8 : scrollStep;
                targetX = scrollX - scrollStep;
            }
            else if (targetX > scrollX)
            {
                scrollStep = targetX - scrollX >> 2;
                scrollStep = scrollStep > 8 ? 8 : scrollStep;
                targetX = scrollX + scrollStep;
            }
            if (targetY < scrollY)
            {
                scrollStep = scrollY - targetY >> 2;
                scrollStep = scrollStep > 8 ? 8 : scrollStep;
                targetY = scrollY - scrollStep;
            }
            else if (targetY > scrollY)
            {
                scrollStep = targetY - scrollY >> 2;
                scrollStep = scrollStep > 8 ? 8 : scrollStep;
                targetY = scrollY + scrollStep;
            }
        }

        // Clamping runs after smoothing so a step never carries the view past the bounds.
        if (targetX < minX) targetX = minX;
        else if (targetX > maxX) targetX = maxX;
        if (targetY < minY) targetY = minY;
        else if (targetY > maxY) targetY = maxY;

        prevX = scrollX;
        prevY = scrollY;
        scrollX = targetX;
        scrollY = targetY;

        scrolled = prevX != scrollX || prevY != scrollY;
    }

    public static void setTarget(Actor actor, boolean smooth)
    {
        // Re-targeting the same actor keeps the current scroll position and buffer.
        if (target == actor) return;
        target = actor;
        updateScroll(smooth);

        if (actor != null)
            cachedStartX = scrollX / tileWidth;
        // The cached bounds become the visible span, and that whole span is redrawn, because
        // render() only draws outside the cached bounds.
        cachedStartY = scrollY / tileHeight;
        cachedEndX = (scrollX + viewWidth) / tileWidth;
        cachedEndY = (scrollY + viewHeight) / tileHeight;

        renderRegion(cachedStartX, cachedStartY, cachedEndX, cachedEndY);
    }

    /* ================================================================== Cell status */

    /** Returns -1 if the cell at (col, row) has no overlay tile or is out of range, else 1. */
    public static int getCellStatus(int col, int row)
    {
        // Overwrites the shared tileValue field. An index below zero or past the map returns -1.
        tileValue = row * mapCols + col % mapCols;
        if (tileValue >= 0 && tileValue < mapCellCount)
            return (tileGrid[tileValue] & 0x7F) == 127 ? -1 : 1;
        return -1;
    }

    /**
     * Given a pixel position, return the cell type if it is positive,
     * otherwise the result of {@link #getCellStatus(int, int)}.
     */
    public static int getCellAtPixel(int pixelX, int pixelY)
    {
        // Also overwrites cellX and cellY, which render() uses for the first visible tile.
        cellX = pixelX / mapTileWidth;
        cellY = pixelY / mapTileHeight;
        int groupStatus = getCellTypeAt(cellX, cellY);
        // Type 0 and out-of-range (-1) fall through to the overlay status.
        if (groupStatus > 0) return groupStatus;
        return getCellStatus(cellX, cellY);
    }

    /** Convert (pixelX, pixelY) to a flat array index. */
    public static int pixelToIndex(int pixelX, int pixelY)
    {
        cellX = pixelX / mapTileWidth;
        cellY = pixelY / mapTileHeight;
        tileValue = cellY * mapCols + cellX % mapCols;
        return tileValue;
    }

    /** Return the type field (bits 11-13) of the cell at a flat index. */
    public static int getCellType(int index)
    {
        if (index >= 0 && index < mapCellCount)
            return (tileGrid[index] & 0x3800) >> 11;
        return -1;
    }

    /** Count type-0 cells that have no overlay tile. */
    public int countEmptyCells()
    {
        int count = 0;
        for (int i = 0; i < mapCellCount; i++)
            if ((tileGrid[i] & 14336) == 0 && (tileGrid[i] & 127) == 127)
                count++;
        return count;
    }

    /** Return the type field (bits 11-13) of the cell at (col, row). */
    public static int getCellTypeAt(int col, int row)
    {
        tileValue = row * mapCols + col % mapCols;
        if (tileValue >= 0 && tileValue < mapCellCount)
            return (tileGrid[tileValue] & 0x3800) >> 11;
        return -1;
    }

    /** Collect indices of all cells with type == 6 into {@link #specialCells}. */
    public static int collectSpecialCells()
    {
        int count = 0;
        for (int i = 0; i < mapCellCount; i++)
            if (getCellType(i) == 6) specialCells[count++] = i;
        return count;
    }
}
