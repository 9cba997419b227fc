import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a Sprite at a screen position: an actor's view, and the animated
 * buttons and previews of the menus. An animation is a run of the sheet's anim-frames
 * (Sprite.getModuleFrame gives how many, Sprite.getPixelValue how long each shows).
 *
 * The statics draw the tile layers of the map: each layer is a grid of cells, one byte per cell
 * naming a frame of the layer's tile sprite.
 */
public final class Animator {

    /** The sheet played; null draws nothing. */
    Sprite sheet;

    /** Screen position the frames are drawn at. */
    int x;
    int y;

    /** Sprite flip bits the frames are drawn with: 1 mirrors horizontally, 2 vertically. */
    int transform;

    /** Milliseconds the current frame has shown; -1 while no animation is set. */
    int frameStep = -1;

    /** The loop count the animation was started with: -1 loops forever, n plays it n times. */
    int loopMode;

    private int animation = -1;
    private int frame = -1;
    private int loopsLeft;
    private boolean finished = true;

    Animator() {
    }

    Animator(Sprite sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Plays anim of the sheet loops times (-1: forever) from its first frame. The animation that
     * is already running goes on where it is, so callers may ask for it every frame.
     */
    void playAnimation(int anim, int loops) {
        restartAnimation(anim, loops, false);
    }

    /**
     * As playAnimation; with restart set the animation starts over even while it runs. An anim
     * the sheet does not have (-1 among them) stops the animation, and nothing is drawn until
     * the next one is played.
     */
    void restartAnimation(int anim, int loops, boolean restart) {
        if (sheet == null || anim < 0 || anim >= sheet.getModuleEntryCount()) {
            animation = -1;
            frame = -1;
            frameStep = -1;
            finished = true;
            return;
        }
        if (anim == animation && !finished && !restart) {
            if (loops != loopMode) {
                loopMode = loops;
                loopsLeft = loops;
            }
            return;
        }
        animation = anim;
        loopMode = loops;
        loopsLeft = loops;
        frame = 0;
        frameStep = 0;
        finished = sheet.getModuleFrame(anim) == 0;
    }

    /** A new sheet stops the animation; the caller plays one of the new sheet's. */
    void setSheet(Sprite sheet) {
        this.sheet = sheet;
        restartAnimation(-1, 0, true);
    }

    Sprite getSheet() {
        return sheet;
    }

    /** The animation playing, or -1. */
    int getAnimation() {
        return animation;
    }

    /** The frame shown, counted within the animation, or -1. */
    int getFrame() {
        return frame;
    }

    /** Shows frame of the animation and times it from now. */
    void setFrame(int frame) {
        this.frame = frame;
        frameStep = 0;
    }

    /** How many frames the animation has (0 without one). */
    int getFrameCount() {
        return animation < 0 ? 0 : sheet.getModuleFrame(animation);
    }

    /** True when the animation has played all its loops, or when there is none. */
    boolean isFinished() {
        return finished;
    }

    /**
     * Moves the animation on by millis. A frame's time (Sprite.getPixelValue) is how many
     * milliseconds it shows, and every frame shows for at least one call. The last loop ends on
     * its last frame, which stays shown.
     */
    void update(int millis) {
        if (finished) {
            return;
        }
        frameStep += millis;
        if (frameStep < sheet.getPixelValue(animation, frame)) {
            return;
        }
        frameStep = 0;
        if (frame + 1 < sheet.getModuleFrame(animation)) {
            frame++;
        } else if (loopsLeft < 0 || --loopsLeft > 0) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    /** Draws the frame shown at (x, y). */
    void draw() {
        if (sheet != null && animation >= 0 && frame >= 0 && frame < sheet.getModuleFrame(animation)) {
            sheet.drawFrame(Display2.graphics, animation, frame, x, y, transform);
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Where clipTo placed the view (a unit drawn in a menu panel). */
    private int clipX;
    private int clipY;

    /** Places the view at (x, y) and keeps that place for restoreClip. */
    void clipTo(int x, int y) {
        clipX = x;
        clipY = y;
        setPosition(x, y);
    }

    /** Puts the view back where clipTo placed it, undoing the offsets drawn since. */
    void restoreClip() {
        setPosition(clipX, clipY);
    }

    // ---- tile layers of the map ----

    /** Layers 0 to 2 are the map's drawn layers; 3 holds the collision grid. */
    private static final int LAYER_SLOTS = 4;

    /** Per layer: {columns, rows}, the cell bytes (row by row), flip bits per cell or null. */
    private static byte[][] layerSizes = new byte[LAYER_SLOTS][];
    private static byte[][] layerCells = new byte[LAYER_SLOTS][];
    private static byte[][] layerAttrs = new byte[LAYER_SLOTS][];

    /** Per layer: the tile sprite, its module mapping (-1: none), cell width and origin. */
    private static Sprite[] layerTiles = new Sprite[LAYER_SLOTS];
    private static int[] layerMappings = new int[LAYER_SLOTS];
    private static int[] cellWidths = new int[LAYER_SLOTS];
    private static int[] originXs = new int[LAYER_SLOTS];
    private static int[] originYs = new int[LAYER_SLOTS];

    private static int viewWidth;
    private static int viewHeight;
    /** Cells up to this many pixels outside the view are drawn too, for tiles larger than a cell. */
    private static int margin;
    private static int cellHeight;

    /**
     * Starts the layers of a new map: every layer is dropped, and the view size, the margin
     * drawn around it and the row height of the cells are kept for drawLayer.
     */
    static void initLayers(int viewWidth, int viewHeight, int margin, int cellHeight) {
        for (int i = 0; i < LAYER_SLOTS; i++) {
            releaseLayer(i);
        }
        Animator.viewWidth = viewWidth;
        Animator.viewHeight = viewHeight;
        Animator.margin = margin;
        Animator.cellHeight = cellHeight;
    }

    /**
     * Sets a layer: size holds its columns and rows, cells a frame of tiles per cell (a value
     * the sprite has no frame for is an empty cell), attrs the flip bits of each cell (null:
     * none). mapping is the tiles' module mapping (Sprite.setFrame), cellWidth the column width
     * and (originX, originY) where cell (0, 0) sits on the map.
     */
    static void setLayer(int layer, byte[] size, byte[] cells, byte[] attrs, Sprite tiles, int mapping,
            int cellWidth, int originX, int originY) {
        layerSizes[layer] = size;
        layerCells[layer] = cells;
        layerAttrs[layer] = attrs;
        layerTiles[layer] = tiles;
        layerMappings[layer] = mapping;
        cellWidths[layer] = cellWidth;
        originXs[layer] = originX;
        originYs[layer] = originY;
    }

    static void releaseLayer(int layer) {
        layerSizes[layer] = null;
        layerCells[layer] = null;
        layerAttrs[layer] = null;
        layerTiles[layer] = null;
    }

    /** Draws the cells of a layer that show when the view's top left is at (worldX, worldY). */
    static void drawLayer(int layer, int worldX, int worldY) {
        byte[] cells = layerCells[layer];
        Sprite tiles = layerTiles[layer];
        if (cells == null || tiles == null || cellWidths[layer] <= 0 || cellHeight <= 0) {
            return;
        }
        int columns = layerSizes[layer][0] & 0xff;
        int rows = layerSizes[layer][1] & 0xff;
        int left = worldX - originXs[layer] - margin;
        int top = worldY - originYs[layer] - margin;
        int firstColumn = Math.max(0, left / cellWidths[layer]);
        int lastColumn = Math.min(columns - 1, (left + viewWidth + (margin << 1)) / cellWidths[layer]);
        int firstRow = Math.max(0, top / cellHeight);
        int lastRow = Math.min(rows - 1, (top + viewHeight + (margin << 1)) / cellHeight);
        byte[] attrs = layerAttrs[layer];
        tiles.setFrame(layerMappings[layer]);
        int frames = tiles.getFrameCount();
        Graphics g = Display2.graphics;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int i = row * columns + column;
                if (i >= cells.length) {
                    return;
                }
                int tile = cells[i] & 0xff;
                if (tile < frames) {
                    tiles.drawFrameAt(g, tile, column * cellWidths[layer] + originXs[layer] - worldX,
                            row * cellHeight + originYs[layer] - worldY, attrs == null || i >= attrs.length ? 0 : attrs[i] & 3);
                }
            }
        }
    }
}
