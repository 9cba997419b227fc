/*
 * MakeResources: writes the placeholder resources the MIDlet loads from its jar.
 *
 *     java tools/MakeResources.java src/main/resources
 *
 * Every file it writes is a pack, named by its number ("/0" .. "/16" in the jar), in the format of
 * Display2's pack code (all big-endian):
 *     u16 entryCount, u16 shortCount, shortCount x s16 (the pack's short table),
 *     entryCount x u32 (each entry's length), then the entries back to back.
 *
 * The art is blank. Every sprite entry is the same sheet in the format Sprite.loadFromBytes reads
 * (little-endian, version 1503, flag 0x1000000: palettes and pixels follow): one 1x1 image module,
 * three frame-modules placing it at 0,0, FRAMES frames (plus the 4-byte frame rectangle Sprite
 * skips), frame 0 made of the three frame-modules (a font's metrics, Sprite.setIndexMap) and the
 * others of the first, ANIM_FRAMES anim-frames each showing frame 0 for 1 ms, and ANIMATIONS
 * animations each running over all those anim-frames; then one palette of one transparent colour
 * (format 1555) and the module's one pixel of it (encoding I127RLE), so each sprite has an image
 * (Sprite.applyAlphaFrom needs one) that draws nothing. The screens draw frames up to 122
 * (uiSprite) and index anim-frames up to 7 of animations 0-2 directly, so these counts keep every
 * index in range; "/13" entry 5 has PICKER_CELLS anim-frames, one per cell of the emoticon picker.
 *
 *   /0   the system pack (GameCanvas): short table = the resource index (type, id, pack, entry
 *        quadruples; INDEX alone, so other sprites found by id come from the server), entry 0 =
 *        the GUI layouts, entry 1 = the animation sets, both as a table set: u16 tables, per
 *        table u16 rows, per row u16 count and count s16.
 *   /9   entry 0: the boot frame sprite (frames 0 and 1 by General-Package).
 *   /10  entries 0, 1: the menu background and the progress bar / carousel button.
 *   /11  entries 0-9 and 12-13: the dialog, role, panel, overlay and icon sprites; entries 10 and 11
 *        are text entries (u16 firstId, u16 count, count x (u16 length, UTF-8)) with no texts: a
 *        text never loaded shows as its id's digits (Display2.loadString).
 *   /2 (2 entries), /3 (5), /12 (2), /13 (9): the sheets the enter-game chain loads by entry number.
 *        /3's are the bitmap fonts (GameCanvas.hudSprites); its short table is their character map
 *        (Sprite.setIndexMap: bucket count, then (char, frame) per bucket): FONT_MAP, one bucket
 *        with the space, so every other character draws frame 1.
 *   /1, /5, /6, /7, /16: no entries and an empty short table (/7's is the ascending table GameFlow
 *        keeps); their sprites are found through the resource index, which is empty.
 *
 * The layouts: every id the screens read (MenuController.runLayout / initLayout / handleLayoutKey,
 * readLayoutValue / writeLayoutValue / setLayoutText / attachTree), 75 tables for the highest, 74.
 * A layout only drawn (runLayout) is empty, but for the rows of the profile (below): the screen
 * draws its own parts over the background.
 * A layout whose items the code indexes holds those items, as plain boxes inside the 176 x 208
 * screen, with no text (the items the code sets a text into, by setLayoutText, are type 0, so the
 * text is dropped):
 *    0  the widget table (rows {widget, source type, source id}; widget 1 is GameFlow.iconSprite)
 *    3  register (state 13, grid item 13)        4  log in (state 14, grid item 15)
 *   41  change password (state 60, grid item 15) 68  log in for channel 78 (grid item 13)
 *   38  the boxes of the in-game help-and-billing form's rows (state 9, drawn at the y it computes)
 *    7  the tree list (item 4, bar 5) of the quest log (state 37, filled by -701), the craft list
 *       (state 44, by -906 / -1901) and the item card over the quest log (state 39)
 *   10  the profile (state 26): item 3 the tab row, one entry per GameMenu.modeCodes
 *   16  the shop's ranking list (states 42, 43): the tree item 2 (filled by -903), bar 3
 *   17  mail compose (state 31, tab 0): grid item 32 over the rows the compose code counts
 *       (getFlatIndex 0 tabs, 1-2 receiver and its list, 3 text, 4 attachment, 5-8 and 9-12
 *       the two payment rows, items 6-9 and 10-13, whose cells 1-3 applyEquipState flags)
 *   33  the chat slot editor (state 48): grid item 13, rows items 7-9 (slots 0-2) and 10 (send)
 *   37  the name input / slot select screens: grid item 19, one cell per row, items 1-4
 *   45  the display panel PacketHandler.updateColorScheme / handleDisplayMode write: colour
 *       items 4 and 15, text items 5, 10, 16
 *   50  the phone binding rows (state 69, sub-mode 0, GameFlow.rowCursor 0-2), items 0-2
 *   52  the identity binding rows (state 69, sub-mode 1, GameFlow.colCursor 0-5), items 0-5
 *   53  the tree (item 12, bar 13) PacketHandler.handleDataTables fills (-3701)
 *   55  the timer panel: text items 5, 15-17 (PacketHandler.updateRgbValues and others)
 *   61  guild tab 1382 (state 34): text item 13 (MenuScreen2.buildSummary)
 *   64  the exchange's tab 1364 rows 1-3 (state 71, MenuScreen2.drawSubMenu, by GameMenu.scrollOffset)
 * Drawn only, empty: 5 role select (state 16), 11 the profile's tab 36, 13 skills (state 21), 15
 * the panel over the map, 18 mail tabs 1-2, 20 21 the mail dialogs, 23 24 25 the nearby/friends
 * screen (state 32), 26 state 33, 40 the chat (state 59), 49 51 the binding forms (state 69), 54
 * state 68's list, 58-60 62 the guild tabs (state 34), 63 the exchange's tab 2 (state 71); the ids
 * between are not read.
 * Drawn only, the rows of the profile: the profile's tabs 62, 1206, 67, 652 and 2154 (state 26)
 * draw layouts 48, 43, 44, 57 and 74, and a unit's card (state 27) layout 12 in its box (0,132
 * 176 x 41); their only data are the profile's rows in MenuController.scriptArgs, pairs of kind
 * and value (-1101 fills rows 0-52, PacketHandler.handleMenuItems, and GameMenu.fillProfileStats
 * rows 53-58), each drawn by an item 11. The tabs split the rows in order of their index, one
 * column each: 48 rows 0-11, 43 rows 12-23, 44 rows 24-35, 57 rows 36-47, 74 rows 48-58. 12 shows
 * rows 0-11, three to a column, after a colour item (the card sets none over its black box).
 * Item types (MenuController.runLayout / initLayout): 0 nothing, 2 colour {2, high, low16},
 * 5 filled box {5, x, y, w, h}, 11 a row of scriptArgs {11, row, 0, x, y, anchor},
 * 14 widget frame {14, widget, x, y, flip, frame},
 * 26 scroll bar {26, x, y, 0, height, percent}, 27 tree {27, x, y, w, h, row height, row,
 * sub-row, bar item, tree id, 0, 0, 0, 0, scroll}, 28 tab row {28, x, y, w, selected, 0 x 5,
 * text ids...}, 30 grid of selectable item numbers {30, columns, rows, cells...}.
 * The animation sets are 0-3 (by career) and 4 (monsters), with no rows but the cast states.
 * Entry 2 of /0 is the skill table (GameCanvas.loadSystemConfig, GameMenu.skillTable): see the
 * skills section below.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MakeResources {

    static final int FRAMES = 123;
    static final int ANIM_FRAMES = 8;
    static final int ANIMATIONS = 8;
    /**
     * The chat's emoticon picker (LevelGridItem, 4 rows x 5 columns) draws anim-frame
     * row * 5 + column of animation 5 of "/13" entry 5 (GameCanvas.hudIcons[5]): that sheet has
     * one per cell.
     */
    static final int PICKER_CELLS = 4 * 5;

    static final short[] NONE = {0};
    static final short[] FIELD_COLOUR = {2, 0x40, 0x4040};
    /**
     * The resource index: type 0 id 1, the target marker the map loading spawns
     * (PathWalker.currentTarget, an actor of type 7), is the cursor sheet, "/13" entry 0; type 0
     * id 2, the tombstone a unit leaves when it dies (GameUnit.onMessage 12, an actor of type 8),
     * is "/13" entry 0 too.
     */
    static final short[] INDEX = {0, 1, 13, 0, 0, 2, 13, 0};
    /** The fonts' character map: one bucket, the space as frame 0. */
    static final short[] FONT_MAP = {1, ' ', 0};
    /** Widget 1: source type 0, id 29 = GameFlow.iconSprite (MenuController.findWidget). */
    static final short[][] WIDGETS = {{1, 0, 29}};

    static final short[][] REGISTER = {
        FIELD_COLOUR,
        {5, 88, 43, 72, 16},          // 1 user name
        {5, 88, 64, 72, 16},          // 2 password
        {5, 88, 83, 72, 16},          // 3 password again
        NONE,
        {14, 1, 55, 118, 0, 23},      // 5 register
        NONE,
        {14, 1, 121, 118, 0, 23},     // 7 log in instead
        NONE, NONE, NONE, NONE, NONE,
        {30, 1, 5, 1, 2, 3, 5, 7},    // 13 the grid
    };

    static final short[][] LOGIN = {
        FIELD_COLOUR,
        {5, 88, 45, 72, 16},          // 1 user name
        {5, 88, 72, 72, 16},          // 2 password
        NONE, NONE, NONE, NONE,
        {5, 40, 88, 12, 12},          // 7 remember the password
        {14, 1, 55, 130, 0, 23},      // 8 log in
        {14, 1, 125, 130, 0, 23},     // 9 register
        {14, 1, 55, 169, 0, 23},      // 10 change password
        {14, 1, 125, 169, 0, 23},     // 11 help
        NONE, NONE, NONE,
        {30, 2, 5, 1, 0, 2, 0, 7, 0, 8, 9, 10, 11}, // 15 the grid (row 3 starts with 8)
    };

    static final short[][] CHANGE_PASSWORD = {
        FIELD_COLOUR,
        NONE,
        {5, 78, 64, 82, 16},          // 2 password
        {5, 78, 83, 82, 16},          // 3 new password
        {5, 78, 103, 82, 16},         // 4 new password again
        NONE,
        {14, 1, 55, 130, 0, 23},      // 6 change it
        NONE,
        {14, 1, 121, 130, 0, 23},     // 8 back to the title menu
        NONE, NONE, NONE, NONE, NONE, NONE,
        {30, 1, 5, 2, 3, 4, 6, 8},    // 15 the grid
    };

    static final short[][] HELP_FORM = {
        {5, 36, 0, 125, 16},          // 0 first field
        {5, 36, 0, 125, 16},          // 1 second field
        {5, 13, 0, 148, 16},          // 2 choice 1102
        {5, 13, 0, 148, 16},          // 3 choice 1103
        {5, 71, 0, 90, 16},           // 4 third field
    };

    /** The tree list, items 4 (tree) and 5 (its bar). */
    static final short[][] TREE_LIST = {
        NONE, NONE, NONE, NONE,
        tree(4, 44, 160, 132, 5),     // 4 the tree
        bar(166, 44, 132),            // 5 its bar
    };

    /**
     * Item 3, the tabs: one entry per GameMenu.modeCodes (the tab's text id). Its width over the
     * cell width (frame 53, 1 pixel in the blank art) gives the cells shown, which must not pass
     * the entry count (wrapping left scrolls to count - shown): 7.
     */
    static final short[][] PROFILE = {
        NONE, NONE, NONE,
        {28, 8, 12, 7, 0, 0, 0, 0, 0, 0, 36, 62, 1206, 67, 652, 2154, 65}, // 3 the tabs
    };

    /** The rows first..last of the profile (items 11), perColumn to a column from x, y, 13 px apart. */
    static short[][] profileRows(int first, int last, int x, int y, int perColumn, int columnWidth) {
        short[][] items = new short[last - first + 1][];
        for (int i = 0; i < items.length; i++) {
            items[i] = new short[] {11, (short) (first + i), 0, (short) (x + i / perColumn * columnWidth),
                (short) (y + i % perColumn * 13), 20};
        }
        return items;
    }

    /** The card's box: the colour GameMenu sets for the profile's tabs, then rows 0-11. */
    static final short[][] CARD_ROWS = new short[13][];
    static {
        CARD_ROWS[0] = new short[] {2, 0xff, (short) 0xe8be};
        System.arraycopy(profileRows(0, 11, 4, 134, 3, 44), 0, CARD_ROWS, 1, 12);
    }

    static final short[][] RANKING = {
        NONE, NONE,
        tree(4, 48, 160, 128, 3),     // 2 the tree
        bar(166, 48, 128),            // 3 its bar
    };

    static final short[][] MAIL_COMPOSE = new short[33][];
    static {
        short[][] rows = {
            FIELD_COLOUR,
            NONE,                     // 1 the tabs
            {5, 30, 35, 86, 14},      // 2 receiver
            {5, 120, 35, 14, 14},     // 3 pick the receiver from a list
            {5, 12, 53, 150, 90},     // 4 text
            {5, 30, 147, 100, 16},    // 5 attachment
            {5, 4, 170, 8, 8},        // 6-9 payment row 1
            {5, 28, 170, 24, 14},
            {5, 80, 170, 24, 14},
            {5, 134, 170, 24, 14},
            {5, 4, 185, 8, 8},        // 10-13 payment row 2
            {5, 28, 185, 24, 14},
            {5, 80, 185, 24, 14},
            {5, 134, 185, 24, 14},
        };
        for (int i = 0; i < 32; i++) {
            MAIL_COMPOSE[i] = i < rows.length ? rows[i] : NONE;
        }
        MAIL_COMPOSE[32] = new short[] {30, 4, 6, 1, 0, 0, 0, 2, 3, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0,
            6, 7, 8, 9, 10, 11, 12, 13};
    }

    static final short[][] SLOT_EDITOR = {
        FIELD_COLOUR, NONE, NONE, NONE, NONE, NONE, NONE,
        {5, 20, 93, 136, 16},         // 7 slot 0
        {5, 20, 129, 136, 16},        // 8 slot 1
        {5, 20, 165, 136, 16},        // 9 slot 2
        {5, 60, 186, 56, 14},         // 10 send
        NONE, NONE,
        {30, 1, 4, 7, 8, 9, 10},      // 13 the grid
    };

    static final short[][] SLOTS = {
        FIELD_COLOUR,
        {5, 10, 45, 156, 14},         // 1-4 one row each
        {5, 10, 59, 156, 14},
        {5, 10, 73, 156, 14},
        {5, 10, 118, 156, 60},
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
        {30, 1, 4, 1, 2, 3, 4},       // 19 the grid
    };

    static final short[][] DISPLAY_PANEL = {
        NONE, NONE, NONE, NONE,
        {2, 0, 0},                    // 4 colour
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
        {2, 0, 0},                    // 15 colour
        NONE,
    };

    static final short[][] PHONE_ROWS = {
        {5, 14, 42, 148, 16},         // 0, 1 the number
        {5, 14, 74, 148, 16},
        {5, 59, 175, 57, 15},         // 2 send
    };

    static final short[][] IDENTITY_ROWS = {
        {5, 14, 36, 148, 16},         // 0-4 the fields
        {5, 14, 58, 148, 16},
        {5, 14, 80, 148, 16},
        {5, 14, 102, 148, 16},
        {5, 14, 124, 148, 16},
        {5, 59, 175, 57, 15},         // 5 send
    };

    static final short[][] DATA_TREE = {
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
        tree(4, 30, 160, 150, 13),    // 12 the tree
        bar(166, 30, 150),            // 13 its bar
    };

    static final short[][] TIMER_PANEL = new short[18][];
    static final short[][] GUILD_SUMMARY = new short[14][];
    static {
        java.util.Arrays.fill(TIMER_PANEL, NONE);
        java.util.Arrays.fill(GUILD_SUMMARY, NONE);
    }

    static final short[][] EXCHANGE_ROWS = {
        NONE,
        {5, 60, 80, 100, 14},         // 1-3 the rows
        {5, 60, 100, 100, 14},
        {5, 60, 120, 100, 14},
    };

    static final short[][] LOGIN_78 = {
        FIELD_COLOUR,
        {5, 88, 45, 72, 16},          // 1 user name
        {5, 88, 72, 72, 16},          // 2 password
        NONE, NONE, NONE, NONE,
        {5, 40, 88, 12, 12},          // 7 remember the password
        {14, 1, 55, 130, 0, 23},      // 8 log in
        {14, 1, 125, 130, 0, 23},     // 9 register
        NONE, NONE, NONE,
        {30, 2, 4, 1, 0, 2, 0, 7, 0, 8, 9}, // 13 the grid
    };

    /** A tree list item (type 27): no row selected, no tree yet, not scrolled. */
    static short[] tree(int x, int y, int w, int h, int barItem) {
        return new short[] {27, (short) x, (short) y, (short) w, (short) h, 16, -1, -1, (short) barItem, -1,
            0, 0, 0, 0, 0};
    }

    /** A scroll bar item (type 26), hidden until a tree's keys set its percent. */
    static short[] bar(int x, int y, int h) {
        return new short[] {26, (short) x, (short) y, 0, (short) h, -1};
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        byte[] sheet = blankSheet(ANIM_FRAMES);

        short[][][] layouts = new short[75][][];
        for (int i = 0; i < layouts.length; i++) {
            layouts[i] = new short[0][];
        }
        layouts[0] = WIDGETS;
        layouts[3] = REGISTER;
        layouts[4] = LOGIN;
        layouts[7] = TREE_LIST;
        layouts[10] = PROFILE;
        layouts[12] = CARD_ROWS;
        layouts[48] = profileRows(0, 11, 20, 32, 12, 0);
        layouts[43] = profileRows(12, 23, 20, 32, 12, 0);
        layouts[44] = profileRows(24, 35, 20, 32, 12, 0);
        layouts[57] = profileRows(36, 47, 20, 32, 12, 0);
        layouts[74] = profileRows(48, 58, 20, 32, 12, 0);
        layouts[16] = RANKING;
        layouts[17] = MAIL_COMPOSE;
        layouts[33] = SLOT_EDITOR;
        layouts[37] = SLOTS;
        layouts[38] = HELP_FORM;
        layouts[41] = CHANGE_PASSWORD;
        layouts[45] = DISPLAY_PANEL;
        layouts[50] = PHONE_ROWS;
        layouts[52] = IDENTITY_ROWS;
        layouts[53] = DATA_TREE;
        layouts[55] = TIMER_PANEL;
        layouts[61] = GUILD_SUMMARY;
        layouts[64] = EXCHANGE_ROWS;
        layouts[68] = LOGIN_78;
        short[][][] animationSets = new short[5][0][];
        addCastStates(animationSets);
        write(dir, "0", pack(new byte[][] {tableSet(layouts), tableSet(animationSets), skillTable()}, INDEX));

        write(dir, "9", pack(sheets(sheet, 1)));
        write(dir, "10", pack(sheets(sheet, 2)));
        byte[][] dialogPack = sheets(sheet, 14);
        dialogPack[10] = emptyText();
        dialogPack[11] = emptyText();
        write(dir, "11", pack(dialogPack));
        write(dir, "2", pack(sheets(sheet, 2)));
        write(dir, "3", pack(sheets(sheet, 5), FONT_MAP));
        write(dir, "12", pack(sheets(sheet, 2)));
        byte[][] spritesPack = sheets(sheet, 9);
        spritesPack[5] = blankSheet(PICKER_CELLS);
        write(dir, "13", pack(spritesPack));
        String[] empty = {"1", "5", "6", "7", "16"};
        for (int i = 0; i < empty.length; i++) {
            write(dir, empty[i], pack(new byte[0][]));
        }
    }

    // ---- the skills (combat) ----

    /** The skills of the stand-in's roles (StandInWorld.SKILLS): Strike and Heavy blow. */
    static final short[] SKILL_IDS = {1001, 1003};

    /**
     * The skill table, /0 entry 2, as Display2.deserialize reads it: per career (0-3) a row of
     * 8 values per skill, as GameMenu.lookupSkillValue reads them: skill id, 15, 0, icon frame
     * (drawBar 3), target kind (0: a hostile unit, 1: one listed by name, 2: oneself), 0 (a skill
     * to cast; 1: passive), cast action, 0.
     */
    static byte[] skillTable() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, 4);
        for (int career = 0; career < 4; career++) {
            u16(out, SKILL_IDS.length * 8);
            for (int i = 0; i < SKILL_IDS.length; i++) {
                short[] row = {SKILL_IDS[i], 15, 0, (short) i, 0, 0, 0, 0};
                for (int k = 0; k < row.length; k++) {
                    u16(out, row[k]);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * A cast puts the caster in the state of the skill's id (PathWalker.onMessage 30); its row in
     * the career's animation set (Actor.enterState: {state, animation, ms, speed, next state})
     * ends it after 400 ms in state 0, where the next skill may be cast.
     */
    static void addCastStates(short[][][] animationSets) {
        for (int career = 0; career < 4; career++) {
            animationSets[career] = new short[SKILL_IDS.length][];
            for (int i = 0; i < SKILL_IDS.length; i++) {
                animationSets[career][i] = new short[] {SKILL_IDS[i], 0, 400, 0, 0};
            }
        }
    }

    static byte[][] sheets(byte[] sheet, int count) {
        byte[][] entries = new byte[count][];
        for (int i = 0; i < count; i++) {
            entries[i] = sheet;
        }
        return entries;
    }

    /** A pack with an empty short table. */
    static byte[] pack(byte[][] entries) {
        return pack(entries, new short[0]);
    }

    static byte[] pack(byte[][] entries, short[] shorts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, entries.length);
        u16(out, shorts.length);
        for (int i = 0; i < shorts.length; i++) {
            u16(out, shorts[i]);
        }
        for (int i = 0; i < entries.length; i++) {
            u32(out, entries[i].length);
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i], 0, entries[i].length);
        }
        return out.toByteArray();
    }

    static byte[] emptyText() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, 0);
        u16(out, 0);
        return out.toByteArray();
    }

    static byte[] tableSet(short[][][] tables) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, tables.length);
        for (int t = 0; t < tables.length; t++) {
            u16(out, tables[t].length);
            for (int r = 0; r < tables[t].length; r++) {
                u16(out, tables[t][r].length);
                for (int i = 0; i < tables[t][r].length; i++) {
                    u16(out, tables[t][r][i]);
                }
            }
        }
        return out.toByteArray();
    }

    static byte[] blankSheet(int animFrames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, 1503);              // version
        le16(out, 0);                 // flags, 32 bits: 0x1000000, palettes and pixels
        le16(out, 0x100);
        le16(out, 1);                 // modules
        out.write(0);                 //   image module, 1 x 1
        out.write(1);
        out.write(1);
        le16(out, 3);                 // frame-modules
        for (int i = 0; i < 3; i++) {
            out.write(0);             //   module 0 at 0,0, no flags
            out.write(0);
            out.write(0);
            out.write(0);
        }
        le16(out, FRAMES);            // frames: frame 0 three frame-modules from 0, the others one
        for (int i = 0; i < FRAMES; i++) {
            out.write(i == 0 ? 3 : 1);
            le16(out, 0);
        }
        out.write(new byte[FRAMES * 4], 0, FRAMES * 4); // frame rectangles, skipped by Sprite
        le16(out, animFrames);        // anim-frames: frame 0 for 1 ms at 0,0
        for (int i = 0; i < animFrames; i++) {
            out.write(0);
            out.write(1);
            out.write(0);
            out.write(0);
            out.write(0);
        }
        le16(out, ANIMATIONS);        // animations: all the anim-frames from 0
        for (int i = 0; i < ANIMATIONS; i++) {
            out.write(animFrames);
            le16(out, 0);
        }
        le16(out, 0x5515);            // pixel format 1555
        out.write(1);                 // palettes
        out.write(1);                 // colours: 0, transparent
        le16(out, 0);
        le16(out, 10225);             // encoding I127RLE
        le16(out, 1);                 // module 0: one byte, colour 0
        out.write(0);
        return out.toByteArray();
    }

    static void u16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    static void u32(ByteArrayOutputStream out, int value) {
        u16(out, value >> 16);
        u16(out, value);
    }

    static void le16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
