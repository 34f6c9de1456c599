/*
 * Runs a full-screen MIDP game whose whole state lives in static fields. run() requests a repaint
 * about every 50 ms, and paint() steps a state machine keyed on gameState through logo and asset
 * loading, menus, paged text, level loading, play, pause, upgrades and results. Key and pointer
 * callbacks mostly just record masks and coordinates; after the state code, handleInput turns
 * pointer regions into synthetic key presses, and the end of paint latches that frame's key edges
 * for isKeyHeld and isKeyDown on the next frame. Assets are read from chunked resource packs
 * through openResource, seekEntry and readEntry, and progress persists as a 200-byte little-endian
 * record in a RecordStore. Play draws tiles through a wrapping 672x408 back buffer that is redrawn
 * only where the view scrolls, then paints depth-sorted actors, the HUD and the letterbox bars.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.util.ContextHolder;

/**
 * Every field is static, so a second instance would share and overwrite the same game state. The
 * constructor reads the saved record once and starts at state 18, and each later frame runs
 * through paint.
 */
final class GameCanvas extends Canvas implements java.lang.Runnable {
    /**
     * Level index 0 to 5 used with levelResources and tilesetIndices; drawStats raises it after a
     * cleared level, and a value of 6 there leads to the ending text instead of another load.
     */
    public static int currentLevel;
    /**
     * Packed actor records of the current level, read at load tick 8 and parsed by loadLevel.
     * startLevel parses it again, so it must still be set when a level restarts or resumes;
     * unloadLevel clears it.
     */
    public static byte[] levelData;
    /**
     * Jagged tables filled once at startup from entry 1 of "/7": a big-endian table count, then
     * for each table its length and its values.
     */
    public static int[][] intTables;
    private static Image newImage;
    private static Image splashImage;
    private static Graphics screenGraphics;
    private static boolean upgradeMessageShown;
    /**
     * Picks the text in drawDialog: 0 and 1 report a level-up of that upgrade row, 2 and 3 are
     * one-key notices, and 4 to 7 are yes or no questions with two buttons.
     */
    private static int dialogType;
    /**
     * Upgrade row in use on the upgrade screen: 0 reads and raises GameObject.attackLevel, 1
     * GameObject.comboLevel.
     */
    private static int menuSelection;
    public static SpriteSheet tileSprite;
    /**
     * While set, menus draw the dialog instead of their rows and handleMenuInput treats -7 as
     * cancel and -6 as accept.
     */
    private static boolean dialogActive;
    /**
     * Zero-based page of the paged text screens; reset to 0 whenever such a screen is left.
     */
    private static int currentPage;
    private static int pageCount;
    private static int titleStringId;
    private static int messageStringId;
    private static boolean showPageArrows;
    /**
     * Coins moved into the selected upgrade on each frame the confirm key stays down. It grows by
     * transferSteps[level] every fifth frame and the whole amount moves every frame, so the
     * transfer speeds up the longer the key is held; it returns to 0 when the key is up.
     */
    private static int transferAmount;
    /**
     * Frames spent in state 32; its bonus fires on frame 5 and its confirm prompt appears after
     * frame 10.
     */
    private static int idleTimer;
    private static boolean healthBonusApplied;
    private static boolean pendingMusicStart;
    /**
     * Start time of the current and previous frame in run(); their difference feeds the play-time
     * stat.
     */
    private static long frameStartTime;
    private static long prevFrameTime;
    private static boolean paused;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraStepX;
    private static int cameraStepY;
    private static int cameraLagY;
    private static int cameraLagX;
    private static int cameraShake;
    /**
     * Horizontal camera speed limit in pixels per frame, handed to clampStep.
     */
    private static int cameraMaxStep;
    private static int lastFocusAnimation;
    private static boolean cameraLocked;
    /**
     * Actor the camera follows; only the modeReset path of updateCamera assigns it here, and
     * always to the player.
     */
    private static GameObject focusActor;
    public static SpriteSheet[] sprites;
    private static int hudHideTimer;
    /**
     * Shared 672x408 image: during play it holds the wrapping tile cache, and static screens draw
     * into it before copying it to the screen. Anything drawn there by another screen destroys the
     * cached tiles, which ensureBackBuffer answers by setting tilesDirty.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Forces drawGame to redraw every visible tile instead of only newly exposed strips.
     */
    private static boolean tilesDirty;
    /**
     * Tile columns and rows already drawn into the back buffer by the last drawGame; the next
     * frame draws only what lies outside this range.
     */
    private static int cachedLeft;
    private static int cachedTop;
    private static int cachedRight;
    private static int cachedBottom;
    /**
     * Number of playable levels, 1 to 6. It is saved at offset 13 as the count minus 1 and also
     * decides the main menu layout and the level list length.
     */
    private static int unlockedLevels;
    /**
     * Map size in tiles, written by loadMapLayer for each layer it reads; the last layer loaded
     * wins, so both layers of a layout must share one size.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Map size in pixels, 24 per tile: a 100-tile-wide map is 2400 pixels wide.
     */
    private static int worldWidth;
    private static int worldHeight;
    /**
     * Per-cell frame bytes that drawMapTiles paints; kept apart from tileMap, which getTile and
     * setTile use.
     */
    private static byte[] visualMap;
    private static byte[] tileMap;
    /**
     * 256 ints read at startup, indexed by cosLookup.
     */
    private static int[] cosTable;
    /**
     * Becomes 1 once menu item 30 is chosen; saved at offset 21 and read back at startup, and
     * while it is 0 the menu draws the new badge next to that item.
     */
    private static byte moreGamesVisited;
    /**
     * Highlighted row: on the main and level menus it is the row within the three-row window that
     * starts at menuTopIndex, on the pause menu a plain item index.
     */
    private static int menuIndex;
    private static Image logoImage;
    /**
     * letterboxHeight moves 10 pixels per frame toward letterboxTarget; bars of that height cover
     * the top and bottom of the screen.
     */
    private static int letterboxTarget;
    private static int letterboxHeight;
    /**
     * Set when a level finishes loading; once the letterbox has opened, play shows the level's
     * intro text in state 33 and clears it.
     */
    private static boolean pendingLevelIntro;
    private static int healthBarWidth;
    static SpriteSheet fontSprite;
    /**
     * Path of the current pack. It is kept after closeResource, so seekEntry can reopen the same
     * pack and its chunk files without rereading the header.
     */
    private static String resourcePath;
    private static InputStream resourceStream;
    /**
     * Bytes consumed since resourceStream was opened; seekEntry compares it with entry offsets to
     * choose between skipping forward and reopening.
     */
    private static int streamPosition;
    /**
     * Total entries over all chunks of the pack, from its header.
     */
    private static short entryCount;
    /**
     * Byte offsets of the current chunk's entries plus one end offset, counted from the start of
     * that chunk's file.
     */
    private static int[] entryOffsets;
    private static short chunkCount;
    /**
     * Index of the first entry held by each chunk, in ascending order.
     */
    private static short[] chunkStarts;
    private static int currentChunk;
    /**
     * 256-byte scratch buffer that skipBytes reads into, created on first use.
     */
    private static byte[] skipBuffer;
    /**
     * Masks pressed during the previous frame. isKeyHeld reads it, so each press is seen for
     * exactly one frame.
     */
    private static int heldKeys;
    /**
     * Masks pressed since the last latch at the end of paint.
     */
    private static int pendingKeys;
    /**
     * Masks currently down: set by keyPressed and cleared by keyReleased.
     */
    private static int activeKeys;
    /**
     * Keys down as latched at the end of the last frame, plus presses that arrived since;
     * isKeyDown reads it for keys held over many frames.
     */
    private static int downKeys;
    /**
     * Frames the current set of down keys has lasted, or -1 right after a change or release; used
     * to tell short presses from holds.
     */
    private static int holdCounter;
    /**
     * releasedKeys holds the previous frame's releases; pendingReleases gathers releases until the
     * next latch.
     */
    private static int releasedKeys;
    private static int pendingReleases;
    /**
     * Frames since a press was last latched; paint resets it when heldKeys is non-zero.
     */
    static int idleFrames;
    private static Player musicPlayer;
    /**
     * Nine MIDI byte arrays from "/6", indexed by track number in playMusic.
     */
    private static byte[][] musicTracks;
    /**
     * Current screen. paint dispatches on it, handleInput maps touches by it, and run() stops and
     * destroys the app once it becomes 11.
     */
    public static int gameState;
    /**
     * Frames since the last setGameState, counted up at the start of each paint. Loading screens,
     * the results screen and blinking prompts time their steps by it, and several button
     * animations reset it when they wrap.
     */
    public static int stateTicks;
    public static Random random;
    /**
     * Top-left corner of the view in world pixels, kept inside the world by updateCamera.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraOffset;
    /**
     * True only when the app property "GL-Censored" reads exactly "true", checked once in state
     * 18.
     */
    public static boolean censored;
    /**
     * First type 0 record of the level; it is never stored in actors, so loops over actors miss it
     * and handle it on its own.
     */
    public static GameObject player;
    /**
     * First type 28 actor of the level; drawGame reads it every frame.
     */
    public static GameObject attackEffect;
    /**
     * Highest actor slot in use. removeActor leaves it unchanged, so loops over actors must skip
     * null slots.
     */
    public static int actorCount;
    /**
     * Entries of drawList filled this frame, counting the player when drawn.
     */
    public static int visibleActorCount;
    /**
     * Touch control images drawn over play after each frame; they load on the first main menu
     * redraw, and a failed load leaves that image null.
     */
    private static Image dpadImage = null;
    private static Image buttonImage = null;
    private static Image buttonPressedImage = null;
    private static Image dpadLockedImage = null;
    private static Image buttonLockedImage = null;
    /**
     * Milliseconds per frame: added to hudHideTimer, and the step of every timer.
     */
    static int frameMillis = 50;
    /**
     * Set when the app is hidden in state 6, so showNotify goes back to state 6.
     */
    private static boolean wasHidden = false;
    private static int lastFocusState = -1;
    /**
     * Coins added to the per-frame transfer every fifth frame, indexed by the current upgrade
     * level 0 to 2: 1, then 10, then 100.
     */
    private static int[] transferSteps = new int[]{1, 10, 100};
    /**
     * Coins already put toward the next level of each upgrade row; saved at offsets 35 and 37.
     */
    public static int[] upgradeScores = new int[2];
    /**
     * Coins needed to finish each upgrade level, three per row at index row * 3 + level: attack
     * uses 0 to 2 and combo 3 to 5.
     */
    private static int[] upgradeGoals = new int[] {500, 1000, 2000, 500, 1000, 2000};
    /**
     * Frame counter of the upgrade screen; transfers grow when it is a multiple of 5.
     */
    private static int animTick = 0;
    /**
     * One color per stripe index for drawStripes; six entries give a 16-row band.
     */
    private static int[] barBackColors = new int[]{
            0x282828,
            0x666666,
            0x999999,
            0x8D8D8D,
            0x484848,
            0x393939
    };
    /**
     * Same stripe layout for the filled part of an upgrade bar.
     */
    private static int[] barFillColors=
    {
            0xC500EC,
            0xFF00FF,
            0xFF79FF,
            0xFF5BFF,
            0xFF00FF,
            0xD900FF
    };
    /* visible world rectangle: left, top, right, bottom */
    public static int[] viewBounds = new int[4];
    /* camera update mode masks */
    private static int modeSnap = 1;
    private static int modeReset = 2;
    private static int modeSmooth = 4;

    /* dialog layout */
    private static int textX = 410;
    private static int textY = 215;
    private static int textLineSpacing = 50;

    /**
     * Animation frame 0 to 5 for the paged text screens, advanced by drawTextScreen.
     */
    private static int animFrame = 0;

    /**
     * Last pointer position; -1000 means none, which no pointerInRect test matches.
     */
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static int lastKeyCode = -256;
    /**
     * Saved at offset 53 and set to 1 by state 32; loading a level reads it back from saveData.
     */
    private static int bonusFlag = 0;
    /**
     * Set when a touch starts or drags into a bottom corner; drawStatusLines plays that soft key's
     * press animation and clears the flag after four frames.
     */
    private static boolean leftSoftHeld = false;
    private static boolean rightSoftHeld = false;
    /**
     * Set when a touch is released over a menu row; 150 ms later handleInput sends key 53 and
     * clears it, while the row draws its pressed look meanwhile.
     */
    private static boolean menuKeyHeld = false;
    /**
     * Set on release over a dialog button; handleInput sends the button's key 150 ms later, and
     * drawMessage animates it meanwhile.
     */
    private static boolean topChoicePressed = false;
    private static boolean bottomChoicePressed = false;
    /**
     * Touch pad state for play: handleInput sets these from pointer regions, pointer release
     * clears them, and the end of paint draws the pressed arrows from them.
     */
    private static boolean fireHeld = false;
    private static boolean actionHeld = false;
    private static boolean upHeld = false;
    private static boolean downHeld = false;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean upRightHeld = false;
    private static boolean upLeftHeld = false;
    private static boolean downLeftHeld = false;
    private static boolean downRightHeld = false;
    private static boolean pauseButtonHeld = false;
    /**
     * Toggled by touching an upgrade bar: while one is on, key 53 stays down and coins keep
     * flowing into that row.
     */
    private static boolean optionOneOn = false;
    private static boolean optionTwoOn = false;
    /**
     * Which dialog button is highlighted; the bottom one is the default, and hideNotify returns to
     * it.
     */
    private static boolean topChoiceSelected = false;
    private static boolean bottomChoiceSelected = true;
    private static boolean debugEnabled = false;
    /**
     * Time of the last touch release that armed a delayed button press.
     */
    private static long lastTouchTime = System.currentTimeMillis();
    /**
     * Set by pointerReleased and cleared at the end of handleInput, so each release acts in one
     * frame only.
     */
    private static boolean touchReleased = false;
    /**
     * Set while the pause menu runs and cleared by the ending; state 5 returns to the pause menu
     * instead of the main menu while it is set.
     */
    private static boolean inGame = false;
    public static int levelCount = 0;
    /**
     * Five counters shown by drawStats; startLevel adds 1 to index 1, and index 4 is play time in
     * milliseconds.
     */
    public static int[] stats = new int[5];
    /**
     * Set when the results screen has saved progress; it then shows a continue key and waits for
     * -7.
     */
    private static boolean levelComplete = false;
    /**
     * Row of menuItemIds shown by the menus: 0, 3, 4 and 5 are main menu layouts, 1 is the pause
     * menu and 2 the level list.
     */
    private static int screenMode = 0;

    /**
     * Rows of string ids that double as item ids for handleMenuInput. Rows 4 and 5 equal rows 0
     * and 3 without item 30 and are used when the overlay is off.
     */
    private static short[][] menuItemIds = {
            {1, 30, 22, 5, 6, 7},
            {10, 11, 22, 5, 0, 7},
            {9},
            {1, 2, 3, 30, 22, 5, 6, 7},
            {1, 22, 5, 6, 7},
            {1, 2, 3, 22, 5, 6, 7}
    };
    /* menu navigation stack */
    private static int[] stateStack = new int[4];
    private static int[] modeStack = new int[4];
    private static int[] menuStack = new int[4];
    /**
     * Top index of the menu stack, -1 when empty; the stack holds four entries.
     */
    private static int stackTop = -1;
    /**
     * Set once the splash prompt has been answered; from then on the splash screen runs its
     * loading steps instead of the prompt.
     */
    private static boolean introDone = false;
    private static boolean hudVisible = false;
    /**
     * Vertical offset of the HUD: -41 hides its 41-pixel-tall boxes above the screen and 0 shows
     * them fully.
     */
    private static int hudOffset = -41;
    /**
     * Entry of "/5" holding the tile sprite of each level.
     */
    private static byte[] tilesetIndices = new byte[]{0, 0, 0, 1, 1, 0};
    /**
     * Set when a screen must draw into the back buffer again; many static screens redraw only
     * while it is set.
     */
    private static boolean needsRedraw = true;
    /**
     * Screen Graphics kept by beginBackBuffer while screenGraphics points into the back buffer;
     * each caller must restore screenGraphics from it before copying the buffer out.
     */
    private static Graphics savedGraphics = null;
    public static int maxActors = 110;
    /**
     * actors holds stored actors by slot, drawList this frame's sorted paint order, and freeSlots
     * the stack of slots emptied by removeActor.
     */
    public static GameObject[] actors = new GameObject[maxActors];
    public static GameObject[] drawList = new GameObject[maxActors];
    private static int[] freeSlots = new int[maxActors];
    private static int freeSlotCount = 0;
    /* per-actor saved state, 15 bytes each: action, frame, x, y, state, flags, active */
    public static byte[] actorSaveData = new byte[maxActors * 15];
    /**
     * Per level-order slot: 0 after a load and -1 once removeActor drops that actor.
     */
    public static byte[] actorSaveFlags = new byte[maxActors];
    /**
     * Keeps the HUD shown for a frame; drawGame clears it after use.
     */
    public static boolean actorDirty = false;
    static short[] recordBuffer = new short[20];
    /**
     * Pack file of each level: levels 0 to 2 use "/3" and 3 to 5 use "/4".
     */
    private static String[] levelResources = {"/3", "/3", "/3", "/4", "/4", "/4"};
    /**
     * Cleared on every level load frame and in startLevel.
     */
    public static int[] triggerSlots = new int[60];
    /**
     * Five ints per switch; setSwitch writes only the fifth, and 400 ints fit 80 switches.
     */
    private static int[] switchStates = new int[400];
    /**
     * Strings parsed at startup; getString turns null entries into "".
     */
    private static String[] textTable = null;
    /**
     * Starts at 0 and stays at 1 after its first use, so blinkFrame % 2 is 1 and selects the
     * pressed arrow frame only while the matching key was pressed this frame.
     */
    private static int blinkFrame = 0;
    /**
     * First item of the three-row window on the main and level menus; showNotify and every level
     * start put it back to 0.
     */
    private static int menuTopIndex = 0;
    /**
     * Offsets used by the shown code: 13 unlocked levels minus 1, 14 checkpoint flag, 16 and 18
     * player x and y, 20 facing, 21 more games visited, 23 max health, 27 stars, 29 coins, 31
     * attack level, 33 combo level, 35 and 37 upgrade scores, 39 flag bits, 41/45/47 stats, 49
     * play seconds, 53 bonus flag.
     */
    static byte[] saveData = new byte[200];
    private static int cheatIndex = 0;
    private static boolean cheatActive = false;
    /* key masks of the god mode sequence */
    private static int[] cheatKeys = new int[]{2, 1, 4, 64};
    /**
     * Sound setting; off blocks every playMusic call.
     */
    private static boolean soundEnabled = true;
    /**
     * Track of the current player, -1 before any has played.
     */
    private static int musicTrack = -1;
    private static int musicVolume = 60;
    /**
     * Health and its cap; drawGame sizes the bar from healthMax, so it must not be 0.
     */
    public static int healthCurrent = 60;
    public static int healthMax = 60;
    public static int bonusStars = 0;
    public static int flagBits = 0;
    public static int pendingTextId = -1;
    public static int coinCount = 0;
    public static boolean reachedEnd = false;

    private static final int ITEM_SOUND_TOGGLE = 22;

    /**
     * Loads the save at once; when the checkpoint flag at offset 14 is set, health, coins, stars,
     * flags and upgrade progress come from it before the first frame.
     */
    GameCanvas() {
        setFullScreenMode(true);
        paused = false;
        gameState = 18;
        stateTicks = 0;
        random = new Random(System.currentTimeMillis());
        // Reads record 1 into saveData; on a first run the store is empty and saveData keeps its
        // zeros, so the checkpoint test below fails.
        saveRecord(false);
        if (readShortAt(saveData, 14) != 0) {
            loadProgress();
        }
    }

    /**
     * Copies upgrade levels, health, stars, coins and upgrade scores from saveData. Health and its
     * cap both take the saved maximum, so a checkpoint always resumes at full health.
     */
    private static void loadProgress() {
        GameObject.attackLevel = readShortAt(saveData, 31);
        GameObject.comboLevel = readShortAt(saveData, 33);
        healthCurrent = healthMax = readShortAt(saveData, 23);
        bonusStars = readShortAt(saveData, 27);
        coinCount = readShortAt(saveData, 29);
        // Saved flag bits are ORed in, so bits already set in memory stay set.
        flagBits |= readShortAt(saveData, 39);
        for (int i = 0; i < 2; i++) {
            upgradeScores[i] = readShortAt(saveData, 35 + (i << 1));
        }
    }

    private static void readChunkOffsets() {
        // Entries in the current chunk: the gap to the next chunk's start, or to entryCount for
        // the last chunk. Example: 10 entries with chunkStarts {0, 6} give 6 entries in chunk 0
        // and 4 in chunk 1.
        int count = currentChunk == chunkCount - 1 ? entryCount - chunkStarts[currentChunk] : chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        // One more offset than entries is read, the last marking the end of the final entry, so
        // seekEntry can size every entry from two neighbours. The stream must sit right at the
        // offset table.
        entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            entryOffsets[i] = readInt();
        }
    }

    /**
     * Closes the stream but keeps resourcePath and the chunk tables. A later openResource of the
     * same path therefore reads nothing, and seekEntry reopens the stream when it finds it null.
     */
    private static void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            streamPosition = 0;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Counts only real bytes; at end of stream -1 comes back uncounted, and readShort and readInt
     * mask it to 0xFF, so reading past the end yields 0xFF bytes instead of an error.
     */
    private static int readByte() {
        try {
            int value = resourceStream.read();
            if (value >= 0) {
                streamPosition++;
            }
            return value;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Little-endian unsigned 16 bits: bytes 0x34 0x12 give 0x1234. Callers cast to short when they
     * need a signed value.
     */
    private static int readShort() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }

    /**
     * Little-endian 32 bits, lowest byte first.
     */
    private static int readInt() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24);
    }

    /**
     * True only in the frame after any key press was latched.
     */
    private static boolean anyKeyHeld() {
        return heldKeys != 0;
    }

    /**
     * Loads all nine tracks from pack "/6". A failure leaves the later tracks null, which
     * playMusic skips.
     */
    private static void loadMusicTracks() {
        try {
            musicTracks = new byte[9][];
            openResource("/6");
            for (int i = 0; i < 9; i++) {
                musicTracks[i] = readEntry(i);
            }
            closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops and closes the player and drops it, so playMusic builds a new one next time; errors
     * are printed and ignored.
     */
    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * writeByte, writeShort and writeInt store little-endian and return the offset just past the
     * value, so writes can be chained.
     */
    static int writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        return offset + 1;
    }

    static int writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        return offset + 2;
    }

    /**
     * Reads entry index from the pack that is currently open and parses it into a new sheet; the
     * pack must be opened first.
     */
    private static SpriteSheet loadSprite(int index, byte flag) {
        SpriteSheet sprite = new SpriteSheet();
        sprite.parseData(readEntry(index), 0, (byte) 1);
        return sprite;
    }

    /**
     * Little-endian and signed through the cast: bytes 0xFF 0xFF give -1 and 0x2C 0x01 give 300.
     */
    static short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    public static void resume() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Side effects run before gameState changes, so they can still test the old state, as the main
     * menu branch does. Every change restarts stateTicks at 0 and requests a redraw.
     */
    public static void setGameState(int newState) {
        needsRedraw = true;
        // Leaving for the overlay drops the back buffer; the next ensureBackBuffer creates a fresh
        // image and the tiles are redrawn.
        if (newState == 7) {
            backGraphics = null;
            backBuffer = null;
        }
        if (newState == 9 || newState == 14 || newState == 7) {
            stopMusic();
        } else if (newState == 12) {
            playMusic(2);
        } else if (newState == 15) {
            playMusic(1);
        } else if (newState == 2 && gameState != 6 && gameState != 5) {
            if (unlockedLevels <= 1) {
                screenMode = 0;
                if (!Overlay.isEnabled()) {
                    screenMode = 4;
                }
            } else {
                screenMode = 3;
                if (!Overlay.isEnabled()) {
                    screenMode = 5;
                }
            }
            // From the pause menu, the restore prompt or the ending, the menu music is queued for
            // the next paint.
            if (gameState == 14 || gameState == 12 || gameState == 100) {
                pendingMusicStart = true;
            }
        } else if (newState == 8) {
            stopMusic();
            // Play uses track 4 when currentLevel is 4 or 6 and track 3 otherwise; the music is
            // stopped first, so entering play always restarts it.
            if (currentLevel != 4 && currentLevel != 6) {
                playMusic(3);
            } else {
                playMusic(4);
            }
        } else if (newState == 32) {
            idleTimer = 0;
        }
        // The pause menu always uses layout 1, which also switches its navigation to the vertical
        // key masks.
        if (newState == 14) {
            screenMode = 1;
        }
        stateTicks = 0;
        gameState = newState;
    }

    public static void addStat(int idx, int delta) {
        stats[idx] += delta;
    }

    /**
     * Cells outside the map are ignored; the value is narrowed to a byte.
     */
    public static void setTile(int x, int y, int idx) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            tileMap[x + (y * mapWidth)] = (byte) idx;
        }
    }

    /**
     * Draws a black full-width band with a one-pixel border and leaves the clip on that band; in
     * the pause menu state the whole screen is blacked first.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        if (gameState == 14) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 640, 360);
            screenGraphics.fillRect(0, 0, 640, 360);
        }
        screenGraphics.setClip(0, y, 640, h);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, y, 640, h);
        screenGraphics.setColor(15721076);
        screenGraphics.drawRect(0, y, 640 - 1, h - 1);
    }

    /* positions are 8-bit fixed point while stepping along the rope */
    public static void drawRope(int x, int y, int endY, int angle, int mode, int attachY) {
        // Each step advances 6 table units, x by the sine and y by the cosine of angle, both read
        // through cosLookup.
        int stepX = 6 * cosLookup(90 - angle);
        int stepY = 6 * cosLookup(angle);
        int fx = x << 8;
        int fy = y << 8;
        boolean attached = false;
        // The loop ends once fixed-point y passes endY + 4; addition binds tighter than the shift,
        // so the whole sum is shifted.
        while (fy < endY + 4 << 8) {
            setClipRect(screenGraphics, 0, 0, 640, 360);
            int nextX = fx + stepX;
            int nextY = fy + stepY;
            int px = fx >> 8;
            int py = fy >> 8;
            // Each segment is 4 pixels long but is cut off so the rope never reaches below endY +
            // 4.
            int bottom = py + 4;
            if (bottom > endY + 4) {
                bottom = endY + 4;
            }
            // Off-screen steps are skipped but the walk continues, so a rope entering the screen
            // from above still draws.
            if (px >= 0 && px <= 640 && bottom >= 0 && py <= 360) {
                // In mode 0 the first step at or past attachY draws the end sprite instead of a
                // rope segment, once per call.
                boolean drawHook = mode == 0 && fy >= attachY && !attached;
                if (drawHook) {
                    // Frame 0 holds for phases 0 to 9 of a 14-frame cycle, then frames 1 to 4 play
                    // during phases 10 to 13.
                    int phase = stateTicks % 14;
                    if (phase <= 9) {
                        sprites[12].drawSequenceFrame(screenGraphics, 17, 0, px, py + 3, 0, 0, 0);
                    } else {
                        sprites[12].drawSequenceFrame(screenGraphics, 17, phase - 9, px, py + 3, 0, 0, 0);
                    }
                    attached = true;
                    nextY++;
                } else {
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawLine(px, py, px, bottom);
                    screenGraphics.setColor(13027014);
                    screenGraphics.drawLine(px + 1, py + 2, px + 1, bottom + 2);
                    screenGraphics.setColor(7631988);
                    screenGraphics.drawLine(px - 1, py, px - 1, bottom);
                    screenGraphics.setColor(6579300);
                }
            }
            fx = nextX;
            fy = nextY;
        }
    }

    /**
     * For each color index i, lines are drawn at y + i, y + i + 2 and so on up to y + i + 10.
     * Later colors overwrite rows shared with earlier ones, so six colors cover rows y to y + 15.
     */
    private static void drawStripes(int x, int y, int w, int[] colors) {
        int i = 0;
        while (i < colors.length) {
            screenGraphics.setColor(colors[i]);
            screenGraphics.drawLine(x, y + i, x + w, y + i);
            screenGraphics.drawLine(x, y + i + 2, x + w, y + i + 2);
            screenGraphics.drawLine(x, y + i + 4, x + w, y + i + 4);
            screenGraphics.drawLine(x, y + i + 6, x + w, y + i + 6);
            screenGraphics.drawLine(x, y + i + 8, x + w, y + i + 8);
            screenGraphics.drawLine(x, y + i + 10, x + w, y + i + 10);
            i++;
        }
    }

    /**
     * Each switch owns five ints and only the fifth is written: switch 3 sets index 19. An idx of
     * 80 or more throws.
     */
    public static void setSwitch(int idx, boolean flag) {
        switchStates[(idx * 5) + 4] = flag ? 1 : 0;
    }

    /**
     * Freed slots are reused last-freed first; with no free slot and all 110 slots used, the
     * object is not stored. storeSlot starts at -1, meaning no save slot, until loadLevel assigns
     * one.
     */
    public static void addActor(GameObject obj) {
        obj.storeSlot = -1;
        if (freeSlotCount > 0) {
            actors[freeSlots[--freeSlotCount]] = obj;
        } else if (actorCount < maxActors) {
            actors[actorCount++] = obj;
        }
    }

    /**
     * Values are narrowed: action and frame to a byte, positions to a short, so a posX of 40000 is
     * stored as -25536.
     */
    public static void saveActor(GameObject obj, int idx) {
        actorSaveData[(idx * 15)] = (byte) obj.action;
        actorSaveData[(idx * 15) + 1] = (byte) obj.frame;
        writeShort(actorSaveData, (idx * 15) + 2, (short) obj.posX);
        writeShort(actorSaveData, (idx * 15) + 4, (short) obj.posY);
        writeInt(actorSaveData, (idx * 15) + 6, obj.state);
        writeInt(actorSaveData, (idx * 15) + 10, obj.flags);
        writeByte(actorSaveData, (idx * 15) + 14, obj.pushable ? 1 : 0);
    }

    /**
     * Only a different path reopens anything; the same path keeps the parsed header even if the
     * stream was closed, and seekEntry reopens it. The header is the entry count, the chunk count
     * and each chunk's first entry index, all little-endian shorts, followed by chunk 0's offset
     * table.
     */
    private static void openResource(String path) {
        if (resourcePath == null || path.compareTo(resourcePath) != 0) {
            if (resourceStream != null) {
                closeResource();
            }
            resourcePath = path;
            resourceStream = ContextHolder.getResourceAsStream(path.getClass(), resourcePath);
            entryCount = (short) readShort();
            chunkCount = (short) readShort();
            chunkStarts = new short[chunkCount];
            for (int id = 0; id < chunkCount; id++) {
                chunkStarts[id] = (short) readShort();
            }
            currentChunk = 0;
            readChunkOffsets();
        }
    }

    /**
     * Meant for digits and '/'; each glyph advances 6 pixels, so "12/4" spans 24 pixels. '/' uses
     * part 18 and a digit d uses part d + 8.
     */
    private static void drawDigits(String text, int x, int y) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '/') {
                sprites[2].drawParts(screenGraphics, 18, (i * 6) + x, y, 0, 0, 0);
            } else {
                int digit = text.charAt(i) - 48;
                sprites[2].drawParts(screenGraphics, digit + 8, (i * 6) + x, y, 0, 0, 0);
            }
        }
    }

    /* two-choice dialog buttons: rowA on top, rowB below */
    private static void drawMessage(String rowB, String rowA) {
        // rowA is the top button, which handleInput sends as key -6, and rowB the bottom one, sent
        // as -7; a null or empty label hides its row.
        screenGraphics.setClip(0, 342, 640, 18);
        if (gameState == 14) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 345, 640, 15);
        }
        try {
            if (rowA != null && rowA != "") {
                try {
                    sprites[4].drawParts(screenGraphics, 3, textX, textY, 1, 0, 0);
                    if (topChoiceSelected) {
                        sprites[4].drawParts(screenGraphics, 2, textX - 1, textY + 5, 1, 0, 0);
                    }
                } catch (Exception exception) {
                    System.out.println("Exception in draw :" + exception);
                }
                // The press animation plays frames 0 to 3 of stateTicks and resets stateTicks when
                // frame 3 is reached, so it loops until handleInput sends the key 150 ms after the
                // touch and clears the flag.
                if (topChoicePressed) {
                    sprites[4].drawSequenceFrame(screenGraphics, 7, stateTicks % 4, textX - 178, textY, 0, 0, 0);
                    if (stateTicks % 4 == 3) {
                        stateTicks = 0;
                    }
                }
                fontSprite.drawText(screenGraphics, rowA, 320, textY + 25, 3);
            }
            if (rowB != null && rowB != "") {
                sprites[4].drawParts(screenGraphics, 3, textX, textY + textLineSpacing, 1, 0, 0);
                if (bottomChoiceSelected) {
                    sprites[4].drawParts(screenGraphics, 2, textX - 1, (textY + textLineSpacing) + 5, 1, 0, 0);
                }
                if (bottomChoicePressed) {
                    sprites[4].drawSequenceFrame(screenGraphics, 7, stateTicks % 4, textX - 178, textY + textLineSpacing, 0, 0, 0);
                    if (stateTicks % 4 == 3) {
                        stateTicks = 0;
                    }
                }
                fontSprite.drawText(screenGraphics, rowB, 320, (textY + textLineSpacing) + 25, 3);
            }
        } catch (Exception exception) {
            System.out.println("ERRORRRRRRRRRRRRRRRR");
            exception.printStackTrace();
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * write false loads record 1 into saveData, or leaves saveData as it is when the store has no
     * record. write true adds the record the first time and overwrites record 1 afterwards. Every
     * failure is ignored, so neither direction reports errors.
     */
    public static void saveRecord(boolean write) {
        try {
            RecordStore rs = RecordStore.openRecordStore("/dvseed.sav", true);
            if (rs.getNumRecords() <= 0) {
                if (!write) {
                    rs.closeRecordStore();
                    return;
                }
                rs.addRecord(saveData, 0, 200);
            } else if (write) {
                rs.setRecord(1, saveData, 0, 200);
            } else {
                rs.getRecord(1, saveData, 0);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Skips a 6-byte header, then reads a big-endian short count and that many modified-UTF-8
     * strings through DataInputStream.readUTF. An error stops parsing and leaves the remaining
     * entries null, which getString shows as "".
     */
    private static void parseStrings(byte[] data) {
        if (data != null) {
            try {
                InputStream in = new ByteArrayInputStream(data);
                DataInputStream ds = new DataInputStream(in);
                ds.skip(6L);
                short count = ds.readShort();
                textTable = new String[count];
                for (int idx = 0; idx < count; idx++) {
                    textTable[idx] = ds.readUTF();
                }
                ds.close();
                in.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Cells left, right, above or below the map all read as tile 24, so callers probing past an
     * edge get a fixed value instead of an index error.
     */
    public static int getTile(int x, int y) {
        if (x < 0 || x >= mapWidth || y >= mapHeight) {
            return 24;
        }
        if (y < 0) {
            return 24;
        }
        return tileMap[x + (y * mapWidth)];
    }

    /**
     * Little-endian signed 32 bits; the increments only move the local offset.
     */
    private static int readIntAt(byte[] data, int offset) {
        return (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 24);
    }

    private static int writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
        return offset + 4;
    }

    /**
     * The player is checked first, then stored actors in slot order; the first match wins and null
     * comes back when none matches.
     */
    public static GameObject findActorById(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    public static void pause() {
        paused = true;
    }

    /**
     * Lays out the pause items of menuItemIds row 1, 50 pixels apart starting at y, with the sound
     * item followed by its on or off label.
     */
    private static void drawPauseMenu(int menu, int x, int y) {
        for (int i = 0; i < menuItemIds[1].length; i++) {
            String label = getItemName(1, i);
            fontSprite.setCurrentPalette(0);
            // The sound item shows string 20 when sound is on and 21 when it is off.
            if (menuItemIds[1][i] == ITEM_SOUND_TOGGLE) {
                label = label + ":" + (soundEnabled ? getString(20) : getString(21));
            }
            if (menuIndex == i) {
                if (menuKeyHeld) {
                    for (int k = 0; k < 6; k++) {
                        int frame = stateTicks % 4;
                        sprites[4].drawSequenceFrame(screenGraphics, 7, frame, 231, y + 8, 0, 0, 0);
                    }
                } else {
                    sprites[4].drawParts(screenGraphics, 14, 231, y + 8, 0, 0, 0);
                }
            } else {
                sprites[4].drawParts(screenGraphics, 3, 230, y + 3, 0, 0, 0);
            }
            fontSprite.drawText(screenGraphics, label, 320, y + 18, 17);
            y += 50;
        }
    }

    /* copies a region of the wrapping back buffer to the screen */
    private static void blitBackBuffer(int srcX, int srcY, int w, int h, int dstX, int dstY) {
        // Clipping to the destination and shifting the whole image by destination minus source
        // copies just one region: source (100, 0) to destination (0, 0) draws the image at x -100.
        setClipRect(screenGraphics, dstX, dstY, w, h);
        screenGraphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Linear search by identity; an object not in actors, such as the player, is ignored. The slot
     * is nulled and pushed onto freeSlots while actorCount stays, so every loop over actors must
     * skip nulls.
     */
    public static void removeActor(GameObject obj) {
        if (obj != null) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] == obj) {
                    // Marks the actor's level-order slot as removed, so the next save keeps it
                    // from coming back.
                    if (obj.storeSlot != -1) {
                        actorSaveFlags[obj.storeSlot] = -1;
                    }
                    actors[i].releaseBounds();
                    actors[i] = null;
                    freeSlots[freeSlotCount++] = i;
                    return;
                }
            }
        }
    }

    /**
     * leftLabel sits over the left soft key and rightLabel over the right one; null or empty hides
     * either. Touches in the bottom corners set leftSoftHeld or rightSoftHeld, and each four-frame
     * press animation clears its flag and resets stateTicks when done.
     */
    private static void drawStatusLines(String rightLabel, String leftLabel) {
        screenGraphics.setClip(0, 342, 640, 18);
        if (gameState == 14) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 345, 640, 15);
        }
        try {
            if (leftLabel != null && leftLabel != "") {
                try {
                    sprites[4].drawParts(screenGraphics, 8, 125, 317, 1, 0, 0);
                } catch (Exception exception) {
                    System.out.println("Exception in draw :" + exception);
                }
                if (leftSoftHeld) {
                    sprites[4].drawSequenceFrame(screenGraphics, 1, stateTicks % 4, 1, 317, 0, 0, 0);
                    if (stateTicks % 4 == 3) {
                        leftSoftHeld = false;
                        stateTicks = 0;
                    }
                }
                fontSprite.drawText(screenGraphics, leftLabel, 35, 345, 36);
            }
            if (rightLabel != null && rightLabel != "") {
                if (!rightSoftHeld) {
                    sprites[4].drawParts(screenGraphics, 1, 640, 317, 1, 0, 0);
                } else {
                    sprites[4].drawSequenceFrame(screenGraphics, 1, 0, 515, 317, 0, 0, 0);
                }
                if (rightSoftHeld) {
                    System.out.println("rightttttttttttttttt");
                    sprites[4].drawSequenceFrame(screenGraphics, 1, stateTicks % 4, 515, 317, 0, 0, 0);
                    if (stateTicks % 4 == 3) {
                        rightSoftHeld = false;
                        stateTicks = 0;
                    }
                }
                fontSprite.drawText(screenGraphics, rightLabel, 605, 345, 40);
            }
        } catch (Exception exception) {
            System.out.println("ERRORRRRRRRRRRRRRRRR");
            exception.printStackTrace();
        }
    }

    /**
     * Each record is a signed count byte followed by that many little-endian shorts. record has
     * room for 20, so a record must not carry more than 20 values. offset is the index of the
     * first value in levelData.
     */
    private static void loadLevel(boolean restore) {
        // offset is the position of the first value of the current record.
        int offset;
        short[] record = new short[20];
        int count = 0;
        int pos = 0;
        while (pos < levelData.length) {
            byte length = levelData[pos++];
            offset = pos;
            for (int i = 0; i < length; i++) {
                // The high byte is not masked, so values are signed: bytes 0x10 0xFF give 16 - 256
                // = -240.
                record[i] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
            }
            GameObject obj = new GameObject(record, offset, length);
            // Only non-player records get a save slot, numbered by their order in levelData, so an
            // actor keeps the same slot on every load of the level.
            if (obj.type != 0) {
                obj.storeSlot = count++;
                // A fresh load saves each actor's starting state, so a later restore begins from
                // these values until a save point overwrites them.
                if (!restore) {
                    saveActor(obj, count - 1);
                    for (int i = 0; i < maxActors; i++) {
                        actorSaveFlags[i] = 0;
                    }
                } else {
                    // Action byte -1 marks an actor removed earlier, so it is not recreated on
                    // restore. A recreated actor loses the removed-marker that a removal after the
                    // save had set, so the next save point keeps it.
                    if (actorSaveData[((count - 1) * 15)] == -1) {
                        continue;
                    }
                    actorSaveFlags[count - 1] = 0;
                    obj.action = actorSaveData[((count - 1) * 15)];
                    obj.frame = actorSaveData[(((count - 1) * 15) + 1)];
                    obj.posX = readShortAt(actorSaveData, ((count - 1) * 15) + 2);
                    obj.posY = readShortAt(actorSaveData, ((count - 1) * 15) + 4);
                    obj.state = readIntAt(actorSaveData, ((count - 1) * 15) + 6);
                    obj.flags = readIntAt(actorSaveData, ((count - 1) * 15) + 10);
                    obj.pushable = actorSaveData[((count - 1) * 15) + 14] == 1;
                    if (obj.type == 38 && obj.state == 100) {
                        obj.registerTrigger();
                    }
                }
            }
            // The first type 0 record becomes the player; later ones are dropped and the player
            // never enters actors.
            if (obj.type == 0) {
                if (player == null) {
                    player = obj;
                }
            } else {
                addActor(obj);
                if (obj.type == 28 && attackEffect == null) {
                    attackEffect = obj;
                }
                // Writes the slot through actors[actorCount - 1], which is the new object only
                // while addActor appends, as it does after clearActors emptied freeSlots.
                actors[actorCount - 1].storeSlot = count - 1;
                obj.refreshGrid();
            }
        }
    }

    /**
     * Edges are exclusive: with x 0 and w 60 the pointer must lie strictly between 0 and 60.
     */
    private static boolean pointerInRect(int x, int y, int w, int h) {
        return (pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h);
    }

    /* table holds 256 steps per full turn; angle in degrees */
    public static int cosLookup(int angle) {
        // Negative angles are raised by 360 until they are not negative.
        while (angle < 0) {
            angle += 360;
        }
        // Scales degrees to the 256-entry table: 90 reads entry 64 and 359 reads entry 255.
        return cosTable[(((angle % 360) << 8) / 360)];
    }

    /**
     * Returns lo up to hi - 1, or hi when the range is empty: (3, 7) gives 3 to 6.
     */
    public static int randomRange(int lo, int hi) {
        int span = hi - lo;
        if (span == 0) {
            return hi;
        }
        // Taking the absolute value keeps the remainder from being negative.
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return lo + (r % span);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked, then counts all len bytes
     * at once.
     */
    private static int readBytes(byte[] buffer, int offset, int len) {
        try {
            int pos = 0;
            int remaining = len;
            while (remaining > 0) {
                int read = resourceStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
            streamPosition += len;
            return len;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Drops every latched and pending key, so a press that opened a screen is not read again by
     * it.
     */
    static void clearKeys() {
        activeKeys = 0;
        downKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        pendingKeys = 0;
        pendingReleases = 0;
    }

    /**
     * Draws the three items of the window starting at menuTopIndex, so the menu row must hold at
     * least menuTopIndex + 3 items.
     */
    private static void drawOptionRows(int menu, int baseX, int baseY) {
        for (int i = menuTopIndex; i < menuTopIndex + 3; i++) {
            String label = getItemName(menu, i);
            fontSprite.setCurrentPalette(0);
            // Item 30 on layouts 0 and 3 uses palette 1 while the overlay is on, and shows the new
            // badge until moreGamesVisited is set.
            if (menu != 0 && menu != 3 || !Overlay.isEnabled() || menuItemIds[menu][i] != 30) {
                fontSprite.setCurrentPalette(0);
            } else {
                fontSprite.setCurrentPalette(1);
                if (moreGamesVisited == 0) {
                    try {
                        screenGraphics.setClip(425, baseY + 20, 42, 14);
                        Overlay.drawImage(screenGraphics, newImage, 445, baseY + 20, 17);
                    } catch (Exception exception) {
                        System.out.println("Exception in drawing :" + exception);
                    }
                }
            }
            if (menuItemIds[menu][i] == ITEM_SOUND_TOGGLE) {
                label = label + ":" + (soundEnabled ? getString(20) : getString(21));
            }
            // The highlighted row shows the pressed animation while a delayed touch confirm is
            // pending, and a plain highlight otherwise.
            if (menuTopIndex + menuIndex == i) {
                if (menuKeyHeld) {
                    int frame = stateTicks % 4;
                    sprites[4].drawSequenceFrame(screenGraphics, 7, frame, 231, baseY + 6, 0, 0, 0);
                } else {
                    sprites[4].drawParts(screenGraphics, 14, 231, baseY + 8, 0, 0, 0);
                }
            } else {
                sprites[4].drawParts(screenGraphics, 3, 230, baseY + 3, 0, 0, 0);
            }
            // The scroll arrows above and below the list show their pressed frame in the frame
            // after an up or down press.
            sprites[4].drawSequenceFrame(screenGraphics, 11, blinkFrame % (isKeyHeld(16388) ? 2 : 1), 320, 120, 0, 0, 0);
            sprites[4].drawSequenceFrame(screenGraphics, 12, blinkFrame % (isKeyHeld(33024) ? 2 : 1), 320, 315, 0, 0, 0);
            blinkFrame++;
            if (blinkFrame > 1) {
                blinkFrame = 1;
            }
            fontSprite.drawText(screenGraphics, label, 320, baseY + 18, 17);
            baseY += 50;
        }
    }

    /* draws map tiles into the wrapping 28x17 tile back buffer */
    private static void drawMapTiles(int startCol, int startRow, int endCol, int endRow) {
        // Map cell (col, row) always lands on buffer cell (col % 28, row % 17). Visual cell 0xFF
        // draws nothing. The low 7 bits select the frame and the top bit flips it.
        for (int col = startCol; col <= endCol; col++) {
            // Buffer cells are 24 pixels, so the 28x17 grid fills the 672x408 back buffer exactly:
            // map column 30 lands on buffer column 2, at x 48.
            int gridCol = col % 28;
            for (int row = startRow; row <= endRow; row++) {
                int gridRow = row % 17;
                int cell = col + (row * mapWidth);
                if ((visualMap[cell] & 0xFF) != 0xFF) {
                    int flipBit = 0;
                    int frameIndex = visualMap[cell] & 127;
                    if ((visualMap[cell] & 128) != 0) {
                        flipBit = 1;
                    }
                    tileSprite.drawFrame(backGraphics, frameIndex, gridCol * 24, gridRow * 24, flipBit);
                }
            }
        }
    }

    /**
     * Inserts into drawList sorted by ascending screenDistance; an object goes after entries with
     * an equal value, so the one stored earlier paints first. Later entries shift one place.
     */
    private static void insertDrawOrder(GameObject obj) {
        int i = 0;
        while (i < visibleActorCount && drawList[i].screenDistance < obj.screenDistance) {
            i++;
        }
        for (int idx = visibleActorCount; idx > i; idx--) {
            drawList[idx] = drawList[idx - 1];
        }
        drawList[i] = obj;
        visibleActorCount++;
    }

    /**
     * Rebuilds the current level from levelData, which must still be loaded. restore true keeps
     * actor states from actorSaveData; false reloads the save record from the store and resets the
     * stats. A checkpoint then puts the player and progress back from saveData.
     */
    private static void startLevel(boolean restore) {
        stopMusic();
        clearActors();
        clearKeys();
        resetProgress();
        triggerSlots = new int[60];
        loadLevel(restore);
        // A fresh restart reloads saveData from the store, dropping any changes not yet saved.
        if (!restore) {
            saveRecord(false);
            resetStats();
        }
        addStat(1, 1);
        if (readShortAt(saveData, 14) != 0) {
            player.posX = readShortAt(saveData, 16);
            player.posY = readShortAt(saveData, 18);
            player.facingLeft = readShortAt(saveData, 20) == 1;
            loadProgress();
            stats[3] = readShortAt(saveData, 47);
            stats[2] = readShortAt(saveData, 45);
            stats[0] = readShortAt(saveData, 41);
            // Play time is saved in seconds and kept in milliseconds: 75 saved seconds become
            // 75000.
            stats[4] = readShortAt(saveData, 49) * 1000;
        } else {
            resetStats();
        }
        resetCamera();
        // The letterbox starts fully closed and opens toward 0 over the next frames.
        letterboxHeight = 360;
        letterboxTarget = 0;
        setGameState(8);
    }

    public static int sinLookup(int angle) {
        return cosLookup(90 - angle);
    }

    /* integer approximation of sqrt(dx*dx + dy*dy) */
    public static int approxDistance(int dx, int dy) {
        // dy ends as the larger side and min as the smaller one.
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        if (dx < dy) {
            min = dx;
        } else {
            min = dy;
            dy = dx;
        }
        // About 0.98 times the larger side plus 0.43 times the smaller, scaled by 1024, with
        // 40/1024 of the larger side taken off unless it is 16 or more times the smaller. Example
        // (3, 4): 4028 + 1323 - 160 = 5191, plus 512 is 5703, shifted by 10 gives 5.
        int approx = dy * 1007 + min * 441;
        return (dy < min << 4 ? approx - dy * 40 : approx) + 512 >> 10;
    }

    private static void clearScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 640, 360);
    }

    /**
     * Shows two rows while fewer than three levels are unlocked, otherwise three, each labelled
     * with item 0 of the menu row and a 1-based level number. The scroll arrows appear only when
     * more than three levels are unlocked.
     */
    private static void drawLevelRows(int menu, int baseX, int baseY) {
        int rows = 3;
        if (unlockedLevels < 3) {
            rows = 2;
        }
        for (int item = menuTopIndex; item < menuTopIndex + rows; item++) {
            if (menuTopIndex + menuIndex == item) {
                if (menuKeyHeld) {
                    int frame = stateTicks % 4;
                    sprites[4].drawSequenceFrame(screenGraphics, 7, frame, 231, baseY + 6, 0, 0, 0);
                } else {
                    sprites[4].drawParts(screenGraphics, 14, 231, baseY + 8, 0, 0, 0);
                }
            } else {
                sprites[4].drawParts(screenGraphics, 3, 230, baseY + 3, 0, 0, 0);
            }
            if (unlockedLevels > 3) {
                sprites[4].drawSequenceFrame(screenGraphics, 11, blinkFrame % (isKeyHeld(16388) ? 2 : 1), 320, 120, 0, 0, 0);
                sprites[4].drawSequenceFrame(screenGraphics, 12, blinkFrame % (isKeyHeld(33024) ? 2 : 1), 320, 315, 0, 0, 0);
            }
            blinkFrame++;
            if (blinkFrame > 1) {
                blinkFrame = 1;
            }
            String label = getItemName(menu, 0) + " " + (item + 1);
            fontSprite.drawText(screenGraphics, label, 320, baseY + 18, 17);
            baseY += 50;
        }
        drawStatusLines(getString(16), null);
    }

    /**
     * Half the remaining distance, capped at plus or minus max: delta 30 with max 6 gives 6, delta
     * 5 gives 2 and delta 1 gives 0, so the camera can stop one pixel short of its target.
     */
    private static int clampStep(int delta, int max) {
        int step = delta / 2;
        if (step > max) {
            step = max;
        } else if (step < -max) {
            step = -max;
        }
        return step;
    }

    public static SpriteSheet getSprite(int idx) {
        return sprites[idx];
    }

    /**
     * Redraws the whole upgrade screen each frame: a bar per row with its level and progress, the
     * coin total and a help line, then the result dialog or the bottom bar.
     */
    private static void drawUpgradeScreen() {
        needsRedraw = false;
        clearScreen();
        for (int row = 0; row < 2; row++) {
            boolean maxed = !canUpgrade(row);
            // A maxed row has level 3, so the -1 keeps the index on that row's last goal: attack
            // at level 3 reads index 2, which is 2000.
            int goalIndex = row * 3 + getUpgradeLevel(row) + (maxed ? -1 : 0);
            String name = getString(row + 62);
            int level = getUpgradeLevel(row);
            int progress = upgradeScores[row];
            int goal = upgradeGoals[goalIndex];
            int barY = 70 + row * 100;
            String levelText;
            if (level == 3) {
                levelText = getString(72);
            } else {
                levelText = getString(64) + (level + 1);
            }
            fontSprite.drawText(screenGraphics, name + " " + levelText, 270, barY - 14, 20);
            // Progress is scaled to 438 pixels: 250 of 500 fills 219. Any positive progress shows
            // at least one pixel.
            int fill = progress * 438 / goal;
            if (fill == 0 && progress > 0) {
                fill = 1;
            }
            setClipRect(screenGraphics, 0, 0, 640, 360);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(100, barY + 1, 440 + 1, 20);
            screenGraphics.setColor(9794829);
            screenGraphics.drawLine(100, barY, 100 + 440, barY);
            screenGraphics.drawLine(100 - 1, barY + 1, 100 - 1, barY + 18 + 1);
            screenGraphics.drawLine(100 + 440 + 1, barY + 1, 100 + 440 + 1, barY + 18 + 1);
            screenGraphics.drawLine(100, barY + 18 + 2, 100 + 440, barY + 18 + 2);
            drawStripes(100 + 1, barY + 2, 440 - 2, barBackColors);
            if (fill > 0) {
                drawStripes(100 + 1, barY + 2, fill, barFillColors);
            }
            String progressText = progress + "/" + goal;
            int digitsX = 320 - 5 * progressText.length() / 2;
            drawDigits(progressText, digitsX, barY + 4);
        }
        sprites[13].drawSequenceFrame(screenGraphics, 4, 0, 320, 240, 0, 0, 0);
        String coins = coinCount + "";
        drawDigits(coins, 250 - 6 * coins.length() + 80, 250);
        fontSprite.drawWrapped(screenGraphics, getString(65), 320, 280, 3);
        animTick++;
        // While a result message is up, the dialog replaces the bottom bar.
        if (upgradeMessageShown) {
            drawDialog();
        } else {
            drawStatusLines(getString(16), "");
        }
    }

    /**
     * Clears the camera state, then modeReset snaps the view onto the player, so the player must
     * already be loaded.
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        cameraLocked = false;
        cameraMaxStep = 0;
        updateCamera(modeReset);
    }

    private static void drawProgressBar(int value, int max) {
        // max - 1 or more counts as full: the level loader passes ticks against 25, so tick 24
        // already shows 100%.
        if (value >= max - 1) {
            value = max;
        }
        screenGraphics.setClip(110, 310, 420, 26);
        screenGraphics.setColor(4737096);
        screenGraphics.fillRect(110, 310, 420, 6);
        if (value > 0) {
            screenGraphics.setColor(16711680);
            // The bar is 420 pixels wide: 10 of 25 fills 168 pixels and prints 40%.
            screenGraphics.fillRect(110, 310, value * 420 / max, 6);
        }
        fontSprite.drawText(screenGraphics, "" + (value * 100 / max) + "%", 320, 330, 17);
    }

    /**
     * Reads downKeys, which stay set for as long as the key remains down, unlike isKeyHeld.
     */
    public static boolean isKeyDown(int mask) {
        return (downKeys & mask) != 0;
    }

    private static String getItemName(int menu, int item) {
        return getString(menuItemIds[menu][item]);
    }

    /**
     * Draws the dialog named by dialogType over a bordered background with its bottom bar or
     * buttons; menus call it each frame while dialogActive is set.
     */
    private static void drawDialog() {
        drawBorderedBackground();
        drawPanel(0, 135, 640, 70);
        switch (dialogType) {
            case 0:
            case 1: {
                drawBorderedBackground();
                String text = getString(67 + dialogType);
                int level = getUpgradeLevel(menuSelection);
                if (dialogType == 1) {
                    // Type 1 appends string level + 68 to its message.
                    text = text + " " + getString(level + 69 - 1);
                }
                // '#' becomes the digit of the new level number: level 2 shows '3'. The char
                // arithmetic only fits single digits.
                String shown = text.replace('#', (char) (level + 1 + 48));
                fontSprite.drawWrapped(screenGraphics, shown, 320, 170, 3);
                break;
            }
            case 2:
                fontSprite.drawWrapped(screenGraphics, getString(66), 320, 190, 3);
                break;
            case 3:
                fontSprite.drawWrapped(screenGraphics, getString(73), 320, 190, 3);
                break;
            case 4:
            case 7:
                fontSprite.drawWrapped(screenGraphics, getString(12), 320, 170, 3);
                break;
            case 5:
                fontSprite.drawWrapped(screenGraphics, getString(42), 320, 180, 3);
                break;
            case 6:
                fontSprite.drawWrapped(screenGraphics, getString(28), 320, 170, 3);
                break;
            default:
                break;
        }
        // Types 0 to 3 are notices with one key; types 4 to 7 ask yes or no with two buttons.
        if (dialogType <= 3) {
            drawStatusLines(getString(16), getString(27));
        } else {
            drawMessage(getString(14), getString(13));
        }
    }

    /**
     * True only in the frame after a press, since the end of every paint replaces heldKeys with
     * the newest presses.
     */
    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static void playMusic(int track) {
        // Plays only with sound on, a loaded track, and either no started player or track 0, 1 or
        // 2; those three may cut into playing music, while other tracks are dropped when something
        // is playing.
        if (soundEnabled && track >= 0 && musicTracks[track] != null
                && (musicPlayer == null || musicPlayer.getState() != Player.STARTED || track == 0 || track == 1 || track == 2)) {
            // The same track as before is rewound on its existing player; any other track replaces
            // the player. Volume is set after prefetch and before start.
            if (track == musicTrack && musicPlayer != null) {
                try {
                    musicPlayer.stop();
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    Thread.sleep(20L);
                    ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(musicVolume);
                    musicPlayer.start();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                if (musicTrack >= 0) {
                    stopMusic();
                }
                try {
                    musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicTracks[track]), "audio/midi");
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    Thread.sleep(20L);
                    ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(musicVolume);
                    musicPlayer.start();
                    musicTrack = track;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /* paged text screen; returns true when the last page is passed */
    private static boolean drawTextScreen() {
        // Draws one frame of a paged text screen into the back buffer, copies it to the screen and
        // handles paging keys; the caller sets titleStringId, messageStringId and showPageArrows
        // first.
        String text = getString(messageStringId);
        // State 6 splices the app's MIDlet-Version property over the "X.X.X" marker in its text.
        if (gameState == 6) {
            int marker = text.indexOf("X.X.X");
            text = text.substring(0, marker) + GloftSOFD.app.getAppProperty("MIDlet-Version") + text.substring(marker + 5);
        }
        int offsetY = 0;
        needsRedraw = true;
        beginBackBuffer();
        if (gameState == 22) {
            drawBorderedBackground();
            drawBorderFrame();
            fontSprite.setCurrentPalette(1);
            fontSprite.drawText(screenGraphics, getString(41), 320, 10, 17);
        } else {
            drawBorderedBackground();
        }
        int topY;
        // A title takes the top, leaving 9 text lines from y 110; without one, 10 lines from y 90.
        // Page arrows take one more line.
        if (titleStringId > 0) {
            fontSprite.setCurrentPalette(1);
            fontSprite.drawText(screenGraphics, getString(titleStringId), 320, 10, 3);
            SpriteSheet.maxLines = 9;
            topY = 110;
        } else {
            SpriteSheet.maxLines = 10;
            topY = 90;
        }
        if (showPageArrows) {
            SpriteSheet.maxLines--;
        }
        fontSprite.setCurrentPalette(0);
        // Page p starts at line p * maxLines. startLine and maxLines are static and set just for
        // this drawWrapped call, then cleared below so later text draws unpaged.
        SpriteSheet.startLine = currentPage * SpriteSheet.maxLines;
        if (gameState == 22) {
            offsetY = 45;
            SpriteSheet.maxLines = 4;
            if (currentPage == 1) {
                offsetY = 42;
                SpriteSheet.startLine = 4;
                SpriteSheet.maxLines = 6;
            } else if (currentPage == 2) {
                offsetY = 44;
                SpriteSheet.startLine = 10;
                SpriteSheet.maxLines = 4;
            } else if (currentPage == 3) {
                offsetY = 40;
                SpriteSheet.startLine = 14;
                SpriteSheet.maxLines = 6;
            } else if (currentPage == 4) {
                offsetY = 40;
                SpriteSheet.startLine = 20;
                SpriteSheet.maxLines = 6;
            }
        }
        if (gameState == 100) {
            fontSprite.drawWrapped(screenGraphics, text, 320, 180, 3);
        } else {
            fontSprite.drawWrapped(screenGraphics, text, 320, topY + offsetY, 17);
        }
        // Ceiling division of the wrapped line count: 20 lines at 9 per page give 19 / 9 + 1 = 3
        // pages.
        pageCount = (SpriteSheet.lineCount - 1) / SpriteSheet.maxLines + 1;
        SpriteSheet.maxLines = 0;
        SpriteSheet.startLine = 0;
        if (gameState == 5 || gameState == 6) {
            sprites[4].drawSequenceFrame(screenGraphics, 13, animFrame % 6, 590, 5, 0, 0, 0);
        }
        if (showPageArrows) {
            sprites[4].drawSequenceFrame(screenGraphics, 9, blinkFrame % (isKeyHeld(4112) ? 2 : 1), 270, 325, 0, 0, 0);
            fontSprite.drawWrapped(screenGraphics, (currentPage + 1) + " / " + pageCount, 320, 350, 33);
            sprites[4].drawSequenceFrame(screenGraphics, 5, blinkFrame % (isKeyHeld(8256) ? 2 : 1), 370, 325, 0, 0, 0);
        }
        needsRedraw = false;
        // Restores the screen Graphics saved by beginBackBuffer and copies the finished page to
        // the screen.
        screenGraphics = savedGraphics;
        savedGraphics.setClip(0, 0, 640, 360);
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        if (anyKeyHeld()) {
            if (gameState != 6 && gameState != 5) {
                // In the ending, each confirm moves on to the next string until 103 is shown, then
                // goes to the main menu or, with the overlay on, to state 27.
                if (gameState == 100) {
                    if (isKeyHeld(196640)) {
                        if (messageStringId == 103) {
                            if (!Overlay.isEnabled()) {
                                setGameState(2);
                            } else {
                                setGameState(27);
                            }
                        } else {
                            messageStringId++;
                        }
                        clearKeys();
                    }
                } else {
                    // The intro story skips straight to its end on confirm; only -7 pages through
                    // it.
                    if (isKeyHeld(196640) && gameState == 22) {
                        clearKeys();
                        return true;
                    }
                    // Confirm turns the page and returns true after the last one, when the page
                    // wraps to 0.
                    if (isKeyHeld(196640)) {
                        currentPage = (currentPage + 1) % pageCount;
                        if (currentPage == 0) {
                            return true;
                        }
                        clearKeys();
                    }
                    if (isKeyHeld(262144) && gameState == 22) {
                        currentPage = (currentPage + 1) % pageCount;
                        if (currentPage == 0) {
                            return true;
                        }
                        clearKeys();
                    }
                }
            } else if (isKeyHeld(4112)) {
                currentPage = (currentPage - 1 + pageCount) % pageCount;
                clearKeys();
            } else if (isKeyHeld(8256)) {
                currentPage = (currentPage + 1) % pageCount;
                clearKeys();
            }
            // Any key press restarts stateTicks and requests a redraw.
            stateTicks = 0;
            needsRedraw = true;
        }
        animFrame++;
        if (animFrame == 6) {
            animFrame = 0;
        }
        return false;
    }

    /**
     * Current level of an upgrade row, 0 to 3; any other row reads 0.
     */
    private static int getUpgradeLevel(int row) {
        int level = 0;
        switch (row) {
            case 0:
                level = GameObject.attackLevel;
                break;
            case 1:
                level = GameObject.comboLevel;
                break;
            default:
                break;
        }
        return level;
    }

    /**
     * Clears every touch pad flag, so no pressed arrow or fire image is drawn.
     */
    private static void stopAllHeldFlags() {
        fireHeld = false;
        upHeld = false;
        rightHeld = false;
        downHeld = false;
        leftHeld = false;
        upRightHeld = false;
        upLeftHeld = false;
        downLeftHeld = false;
        downRightHeld = false;
        pauseButtonHeld = false;
    }

    /**
     * -1000 puts the pointer outside every rectangle tested, so no region reacts until the next
     * touch.
     */
    private static void clearPointer() {
        pointerX = -1000;
        pointerY = -1000;
    }

    /**
     * Levels run 0 to 3, and 3 is the cap; any other row counts as maxed.
     */
    private static boolean canUpgrade(int row) {
        boolean result;
        switch (row) {
            case 0:
                result = GameObject.attackLevel < 3;
                break;
            case 1:
                result = GameObject.comboLevel < 3;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /* maps touches to key presses */
    private void handleInput() {
        // Runs once per frame inside paint, before the key latch, so keys it presses are read on
        // the next frame. Most actions fire only on the frame a touch is released.
        if (dialogActive) {
            // The top button (x 210 to 430, y 215 to 260) or a press of mask 16388 selects the top
            // choice; the bottom button 50 pixels lower or mask 33024 selects the bottom one.
            if (!pointerInRect(textX - 200, textY, 220, 45) && !isKeyHeld(16388)) {
                if (pointerInRect(textX - 200, textY + textLineSpacing, 220, 45) || isKeyHeld(33024)) {
                    topChoiceSelected = false;
                    bottomChoiceSelected = true;
                    if (touchReleased) {
                        lastTouchTime = System.currentTimeMillis();
                        bottomChoicePressed = true;
                    }
                }
            } else {
                topChoiceSelected = true;
                bottomChoiceSelected = false;
                if (touchReleased) {
                    lastTouchTime = System.currentTimeMillis();
                    topChoicePressed = true;
                }
            }
            // 150 ms after the release the chosen button is sent as key -6 for the top one and -7
            // for the bottom one, letting its press animation show first.
            if ((bottomChoicePressed || topChoicePressed) && System.currentTimeMillis() - lastTouchTime > 150L) {
                if (topChoicePressed) {
                    topChoicePressed = false;
                    keyPressed(-6);
                }
                if (bottomChoicePressed) {
                    bottomChoicePressed = false;
                    keyPressed(-7);
                }
            }
            // A confirm press sends the key of whichever choice is highlighted.
            if (isKeyHeld(196640)) {
                if (topChoiceSelected) {
                    keyPressed(-6);
                } else if (bottomChoiceSelected) {
                    keyPressed(-7);
                }
            }
            clearPointer();
        } else if (gameState == 8) {
            if (pointerInRect(0, 0, 60, 60) && touchReleased) {
                System.out.println("THis is making ingame");
                menuTopIndex = 0;
                keyPressed(-6);
            }
            if (pointerInRect(580, 40, 60, 60) && touchReleased) {
                menuTopIndex = 0;
                keyPressed(-7);
            }
        } else if (pointerInRect(0, 300, 140, 60)) {
            if (gameState != 2 && gameState != 15 && gameState != 14) {
                if (touchReleased) {
                    keyPressed(-6);
                }
            } else {
                System.out.println("Rightsoft won't work in the Main menu");
            }
        } else if (pointerInRect(500, 300, 140, 60)) {
            if (gameState != 15 && !dialogActive) {
                if (touchReleased) {
                    keyPressed(-7);
                }
            } else {
                System.out.println("Rifht won't work");
            }
        }
        switch (gameState) {
            case 2:
                // Menu rows start at y 152 and sit about 50 pixels apart; the level list ignores
                // its third row until three levels are unlocked, and its arrows only react above
                // three.
                if (screenMode != 2) {
                    if (pointerInRect(270, 70, 100, 80) && touchReleased) {
                        keyPressed(50);
                    }
                    if (pointerInRect(270, 315, 100, 45) && touchReleased) {
                        keyPressed(56);
                    }
                    if (pointerInRect(180, 152, 280, 49)) {
                        menuIndex = 0;
                        if (touchReleased) {
                            lastTouchTime = System.currentTimeMillis();
                            menuKeyHeld = true;
                        }
                    } else if (pointerInRect(180, 204, 280, 49)) {
                        menuIndex = 1;
                        if (touchReleased) {
                            lastTouchTime = System.currentTimeMillis();
                            menuKeyHeld = true;
                        }
                    } else if (pointerInRect(180, 254, 280, 49)) {
                        menuIndex = 2;
                        if (touchReleased) {
                            lastTouchTime = System.currentTimeMillis();
                            menuKeyHeld = true;
                        }
                    }
                } else {
                    if (unlockedLevels > 3) {
                        if (pointerInRect(270, 100, 100, 50) && touchReleased) {
                            keyPressed(50);
                        }
                        if (pointerInRect(270, 315, 100, 45) && touchReleased) {
                            keyPressed(56);
                        }
                    }
                    if (pointerInRect(180, 152, 280, 49)) {
                        menuIndex = 0;
                        if (touchReleased) {
                            lastTouchTime = System.currentTimeMillis();
                            menuKeyHeld = true;
                        }
                    } else if (pointerInRect(180, 204, 280, 49)) {
                        menuIndex = 1;
                        if (touchReleased) {
                            lastTouchTime = System.currentTimeMillis();
                            menuKeyHeld = true;
                        }
                    } else if (pointerInRect(180, 254, 280, 49) && unlockedLevels >= 3) {
                        menuIndex = 2;
                        if (touchReleased) {
                            lastTouchTime = System.currentTimeMillis();
                            menuKeyHeld = true;
                        }
                    }
                }
                // After 150 ms the highlighted row is confirmed with key 53.
                if (menuKeyHeld && System.currentTimeMillis() - lastTouchTime > 150L) {
                    menuKeyHeld = false;
                    keyPressed(53);
                }
                break;
            case 5:
            case 6:
                if (pointerInRect(500, 300, 140, 60)) {
                    if (touchReleased) {
                        keyPressed(-7);
                    }
                } else if (pointerInRect(210, 315, 70, 45)) {
                    if (touchReleased) {
                        keyPressed(52);
                    }
                } else if (pointerInRect(360, 315, 70, 45)) {
                    if (touchReleased) {
                        keyPressed(54);
                    }
                } else if (pointerX > 0 && pointerY > 0 && touchReleased) {
                    keyPressed(54);
                }
                break;
            case 8:
                if (gameState == 8) {
                    if (pointerInRect(580, 40, 60, 60)) {
                        if (touchReleased) {
                            System.out.println("Left soft key presseeddddddddddddd");
                            keyPressed(-7);
                            return;
                        }
                    } else if (pointerInRect(0, 0, 60, 60) && touchReleased) {
                        System.out.println("This is one to start ingame2222222222");
                        menuTopIndex = 0;
                        keyPressed(-6);
                        return;
                    }
                }
                // The virtual pad maps positions to digit keys in keypad order: 49, 50 and 51
                // along the top, 52 and 54 at the sides, 55, 56 and 57 at the bottom. Only the
                // first matching region counts.
                if (pointerInRect(76, 195, 35, 55)) {
                    upHeld = true;
                    keyPressed(50);
                } else if (pointerInRect(76, 316, 35, 50)) {
                    downHeld = true;
                    keyPressed(56);
                } else if (pointerInRect(0, 255, 75, 60)) {
                    leftHeld = true;
                    keyPressed(52);
                } else if (pointerInRect(118, 255, 75, 60)) {
                    rightHeld = true;
                    keyPressed(54);
                } else if (pointerInRect(0, 195, 75, 60)) {
                    upLeftHeld = true;
                    keyPressed(49);
                } else if (pointerInRect(0, 317, 75, 50)) {
                    downLeftHeld = true;
                    keyPressed(55);
                } else if (pointerInRect(115, 195, 75, 60)) {
                    upRightHeld = true;
                    keyPressed(51);
                } else if (pointerInRect(115, 317, 75, 50)) {
                    downRightHeld = true;
                    keyPressed(57);
                } else {
                    stopAllHeldFlags();
                }
                // The fire button presses and releases key 53 in one frame, so its press edge is
                // seen but it never counts as held.
                if (pointerInRect(536, 267, 72, 72)) {
                    fireHeld = true;
                    keyPressed(53);
                    keyReleased(53);
                } else {
                    fireHeld = false;
                }
                // Lifting the finger anywhere except two small corner boxes releases every key and
                // clears the pad flags.
                if (touchReleased && !pointerInRect(0, 14, 40, 30) && !pointerInRect(610, 337, 30, 23)) {
                    pointerX = -1000;
                    pointerY = -1000;
                    keyReleased(lastKeyCode);
                    keyReleased(53);
                    lastKeyCode = -256;
                    clearKeys();
                    stopAllHeldFlags();
                }
                break;
            case 9:
                if (pointerX > 0 && pointerY > 0) {
                    keyPressed(53);
                }
                break;
            case 14:
                // Pause rows start at y 32, 50 pixels apart, matching drawPauseMenu; a release
                // arms the same delayed confirm as the main menu.
                for (int i = 0; i < 6; i++) {
                    if (pointerInRect(210, 32 + (i * 50), 220, 43)) {
                        menuIndex = i;
                        if (touchReleased) {
                            lastTouchTime = System.currentTimeMillis();
                            menuKeyHeld = true;
                        }
                        break;
                    }
                    if (menuKeyHeld && System.currentTimeMillis() - lastTouchTime > 150L) {
                        menuKeyHeld = false;
                        keyPressed(53);
                    }
                }
                break;
            case 15:
                if (pointerInRect(0, 300, 140, 60)) {
                    needsRedraw = false;
                    if (touchReleased) {
                        keyPressed(-7);
                    }
                }
                break;
            case 20:
                if (pointerX > 0 && pointerY > 0 && touchReleased) {
                    keyPressed(53);
                }
                break;
            case 22:
                if (pointerInRect(0, 300, 140, 60)) {
                    if (touchReleased) {
                        keyPressed(-6);
                    }
                } else if (pointerX > 0 && pointerY > 0 && touchReleased) {
                    keyPressed(-7);
                }
                break;
            case 31:
                // Each upgrade bar toggles its own selection and presses key 53; turning it off
                // also releases 53, so isKeyDown stops the coin transfer.
                if (pointerInRect(85, 60, 470, 40)) {
                    if (touchReleased) {
                        optionOneOn = !optionOneOn;
                        optionTwoOn = false;
                        menuSelection = 0;
                        keyPressed(53);
                        if (!optionOneOn) {
                            keyReleased(53);
                        }
                    }
                } else if (pointerInRect(85, 160, 470, 40) && touchReleased) {
                    optionTwoOn = !optionTwoOn;
                    optionOneOn = false;
                    menuSelection = 1;
                    keyPressed(53);
                    if (!optionTwoOn) {
                        keyReleased(53);
                    }
                }
                break;
            case 32:
                if (pointerX > 0 && pointerY > 0) {
                    keyPressed(53);
                }
                break;
            case 33:
                if (pointerX > 0 && pointerY > 0 && touchReleased) {
                    keyPressed(53);
                }
                break;
            default:
                break;
        }
        // Consumes the release so it acts in one frame only.
        if (touchReleased) {
            touchReleased = false;
            clearPointer();
        }
    }

    /**
     * modeReset re-targets the player and clears GameObject.selected before anything else reads
     * focusActor.
     */
    private static void updateCamera(int flags) {
        // Moves the camera one frame toward the focus actor and refreshes viewBounds; modeSmooth
        // keeps horizontal panning for a still focus.
        if ((flags & modeReset) != 0) {
            player.paint();
            focusActor = player;
            GameObject.selected = null;
        }
        boolean followingPlayer = focusActor == player;
        // The focus sits a third of the way across when facing right and two thirds when facing
        // left: posX 1000 facing right targets cameraX 787.
        cameraTargetX = focusActor.facingLeft ? focusActor.posX - 426 : focusActor.posX - 213;
        // The vertical target follows only while the player is on the ground, 308 pixels below the
        // top edge; in the air the height holds unless the focus leaves the margins below.
        if (player.onGround || (flags & modeReset) != 0) {
            cameraTargetY = focusActor.posY - 308;
        }
        // Keeps the focus bounds at least 144 pixels from the top and bottom of the 360-pixel
        // view.
        if (focusActor.bounds[1] < cameraTargetY + 144) {
            cameraTargetY = focusActor.bounds[1] - 144;
        } else if (focusActor.bounds[3] > cameraTargetY + 360 - 144) {
            cameraTargetY = focusActor.bounds[3] + 144 - 360;
        }
        // Horizontal speed is capped at 12 in flight mode. It ramps up by 1 per frame while
        // the focus changes animation, and drops back to 6 when it stays the same.
        if (GameObject.flightMode) {
            cameraMaxStep = 12;
        } else if (lastFocusAnimation != focusActor.action) {
            if (cameraMaxStep < 12) {
                cameraMaxStep++;
            }
        } else {
            cameraMaxStep = 6;
        }
        lastFocusAnimation = focusActor.action;
        if ((flags & modeReset) != 0) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            cameraStepX = 0;
            cameraStepY = 0;
            cameraOffset = 0;
            cameraLagX = 0;
            cameraShake = 0;
            cameraLagY = 0;
        } else {
            // A still focus other than the player, outside smooth and flight modes, does not pan
            // sideways.
            if (focusActor.velX == 0 && (flags & modeSmooth) == 0 && !followingPlayer && !GameObject.flightMode) {
                cameraStepX = 0;
            } else {
                cameraStepX = clampStep(cameraTargetX - cameraX, cameraMaxStep);
            }
            // Vertical speed is always capped at 12 pixels per frame.
            cameraStepY = clampStep(cameraTargetY - cameraY, 12);
            cameraX += cameraStepX;
            cameraY += cameraStepY;
        }
        // Keeps the view inside the world; when the world is smaller than the view, the second
        // test wins and the position ends negative.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 640) {
            cameraX = worldWidth - 640;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > worldHeight - 360) {
            cameraY = worldHeight - 360;
        }
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 640;
        viewBounds[3] = cameraY + 360 + 48;
    }

    /**
     * Updates the player and its target first, then every stored actor that passes the filter
     * below.
     */
    private static void updateActors() {
        player.update();
        if (player.target != null) {
            player.target.update();
        }
        for (int i = 0; i < actorCount; i++) {
            // Flag 0x100 always skips; flag 0x10 forces an update; otherwise an actor needs
            // screenDistance below 2 (up to 2 for type 45) and flag 0x20 clear.
            if (actors[i] != null && (actors[i].flags & 0x100) == 0 && ((actors[i].screenDistance < 2 || actors[i].type == 45 && actors[i].screenDistance <= 2)
                    && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
                actors[i].update();
                // Checks the slot again because update may remove the actor and null its slot.
                if (actors[i] != null && actors[i].target != null) {
                    actors[i].target.update();
                }
            }
        }
    }

    /**
     * Shared by the main menu, level list and pause menu. With a dialog open, -7 cancels it and -6
     * accepts it; otherwise a confirm press acts on the highlighted item id.
     */
    private static void handleMenuInput(int menu) {
        if (dialogActive) {
            if (isKeyHeld(262144)) {
                needsRedraw = true;
                dialogActive = false;
                stateTicks = 0;
            } else if (isKeyHeld(131072)) {
                needsRedraw = true;
                dialogActive = false;
                // Accepting item 7 sets state 11 directly, which ends run() and destroys the app.
                if (menuItemIds[menu][menuTopIndex + menuIndex] == 7) {
                    gameState = 11;
                } else if (menuItemIds[menu][menuIndex] == 11) {
                    startLevel(false);
                } else if (menuItemIds[menu][menuIndex] == 0) {
                    menuIndex = 0;
                    unloadLevel();
                    inGame = false;
                    setGameState(2);
                } else if (menuItemIds[menu][menuIndex] == 1) {
                    newGame();
                }
            }
        } else {
            // Pressing the cheatKeys masks in order (key codes 49, 48, 50, 54) unlocks all six
            // levels and enables keys 42 and 35 in play; any other press restarts the sequence.
            boolean cheatEntered;
            if (isKeyHeld(cheatKeys[cheatIndex])) {
                cheatIndex++;
                if (cheatIndex == cheatKeys.length) {
                    cheatIndex = 0;
                    clearKeys();
                    cheatActive = true;
                    cheatEntered = true;
                } else {
                    cheatEntered = false;
                }
            } else {
                if (anyKeyHeld()) {
                    cheatIndex = 0;
                }
                cheatEntered = false;
            }
            if (cheatEntered) {
                needsRedraw = true;
                unlockedLevels = 6;
                screenMode = 3;
            }
            // -7 leaves the level list for the menu stored on the stack.
            if (isKeyHeld(262144)) {
                needsRedraw = true;
                if (menu == 2) {
                    popMenu();
                }
            } else if (isKeyHeld(196640)) {
                needsRedraw = true;
                if (menu == 2) {
                    // Level picked as window top plus row. The window goes back to the top, as the
                    // pause menu reads its rows from there. Clearing the checkpoint flag starts the
                    // level fresh.
                    currentLevel = menuIndex + menuTopIndex;
                    menuTopIndex = 0;
                    writeShort(saveData, 14, (short) 0);
                    popMenu();
                    setGameState(9);
                } else {
                    // The item id at window top plus row selects the action.
                    switch (menuItemIds[menu][menuTopIndex + menuIndex]) {
                        case 0:
                            clearKeys();
                            dialogActive = true;
                            dialogType = 7;
                            break;
                        case 1:
                            menuTopIndex = 0;
                            // With only level 1 unlocked a new game starts at once; otherwise
                            // dialog 5 must be accepted first.
                            if (unlockedLevels == 1) {
                                newGame();
                                break;
                            }
                            clearKeys();
                            dialogType = 5;
                            dialogActive = true;
                            break;
                        case 2:
                            menuTopIndex = 0;
                            splashImage = null;
                            // Continues from the highest unlocked level.
                            currentLevel = unlockedLevels - 1;
                            setGameState(9);
                            break;
                        case 3:
                            menuTopIndex = 0;
                            // Pushes the current menu so popMenu can return to it, then shows the
                            // level list.
                            stackTop++;
                            stateStack[stackTop] = gameState;
                            modeStack[stackTop] = screenMode;
                            menuStack[stackTop] = menuIndex;
                            menuIndex = 0;
                            screenMode = 2;
                            if (isKeyHeld(262144)) {
                                setGameState(2);
                            }
                            break;
                        case 5:
                            setGameState(5);
                            break;
                        case 6:
                            setGameState(6);
                            break;
                        case 7:
                            clearKeys();
                            dialogType = 4;
                            dialogActive = true;
                            break;
                        case 10:
                            screenGraphics.setClip(0, 0, 640, 360);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 640, 360);
                            setGameState(8);
                            break;
                        case 11:
                            clearKeys();
                            dialogActive = true;
                            dialogType = 6;
                            break;
                        // Turning sound on plays track 5 at once.
                        case ITEM_SOUND_TOGGLE:
                            stateTicks = 0;
                            soundEnabled = !soundEnabled;
                            if (!soundEnabled) {
                                stopMusic();
                                break;
                            }
                            stopMusic();
                            playMusic(5);
                            break;
                        case 30:
                            if (Overlay.isEnabled()) {
                                moreGamesVisited = 1;
                                // The visit is saved before the overlay opens.
                                writeByte(saveData, 21, moreGamesVisited);
                                saveRecord(true);
                                setGameState(7);
                                Overlay.open(getString(23) + "...", 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws one play frame: tiles through the back buffer cache, actors in screenDistance order,
     * then the HUD and letterbox. It uses the camera as the previous updateCamera left it.
     */
    private static void drawGame() {
        int viewX = cameraX * (mapWidth - 28) / (mapWidth - 28);
        int viewY = cameraY * (mapHeight - 17) / (mapHeight - 17);
        if (viewY < 0) {
            viewY -= 24;
        }
        // Visible tile range: viewX 100 gives columns 4 to (100 + 639) / 24 = 30.
        int left = viewX / 24;
        int drawLeft = left;
        int right = (viewX + 640 - 1) / 24;
        int drawRight = right;
        int top = viewY / 24;
        int bottom = (viewY + 360 - 1) / 24;
        if (viewY < 0) {
            viewY += 24;
        }
        if (left < 0) {
            left = 0;
            drawLeft = 0;
        } else if (left > mapWidth - 1) {
            left = mapWidth - 1;
        }
        if (top < 0) {
            top = 0;
        } else if (top > mapHeight - 1) {
            top = mapHeight - 1;
        }
        /* redraw only the tile columns and rows that scrolled into view */
        if (!tilesDirty && (left != cachedLeft || right != cachedRight)) {
            // With overlap, only the newly exposed side strip is drawn, and drawLeft or drawRight
            // narrow the row strips below so those columns are not drawn twice; a jump with no
            // overlap redraws everything.
            if (right >= cachedLeft && left <= cachedRight) {
                if (left < cachedLeft) {
                    drawLeft = cachedLeft;
                    drawMapTiles(left, top, cachedLeft - 1, bottom);
                } else if (right > cachedRight) {
                    drawRight = cachedRight;
                    drawMapTiles(cachedRight + 1, top, right, bottom);
                }
            } else {
                tilesDirty = true;
            }
        }
        if (!tilesDirty && (top != cachedTop || bottom != cachedBottom)) {
            if (bottom >= cachedTop && top <= cachedBottom) {
                if (top < cachedTop) {
                    drawMapTiles(drawLeft, top, drawRight, cachedTop - 1);
                } else if (bottom > cachedBottom) {
                    drawMapTiles(drawLeft, cachedBottom + 1, drawRight, bottom);
                }
            } else {
                tilesDirty = true;
            }
        }
        if (tilesDirty) {
            tilesDirty = false;
            drawMapTiles(left, top, right, bottom);
        }
        // Remembers what the back buffer now holds for the next frame.
        cachedLeft = left;
        cachedTop = top;
        cachedRight = right;
        cachedBottom = bottom;
        if (viewY < 0) {
            viewY = viewY % 408 + 408;
        }
        // Position of the view in the 672x408 ring buffer; when the view crosses the buffer's edge
        // it is copied in two or four pieces. Example: viewX 100 gives srcX 100 and wrapX 68, so
        // 572 columns come from x 100 and the last 68 from x 0.
        int srcX = viewX % 672;
        int srcY = viewY % 408;
        int wrapX = (viewX + 640) % 672;
        int wrapY = (viewY + 360) % 408;
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                blitBackBuffer(srcX, srcY, 640, 360, 0, 0);
            } else {
                blitBackBuffer(srcX, srcY, 640, 360 - wrapY, 0, 0);
                blitBackBuffer(srcX, 0, 640, wrapY, 0, 360 - wrapY);
            }
        } else if (wrapY > srcY) {
            blitBackBuffer(srcX, srcY, 640 - wrapX, 360, 0, 0);
            blitBackBuffer(0, srcY, wrapX, 360, 640 - wrapX, 0);
        } else {
            blitBackBuffer(srcX, srcY, 640 - wrapX, 360 - wrapY, 0, 0);
            blitBackBuffer(srcX, 0, 640 - wrapX, wrapY, 0, 360 - wrapY);
            blitBackBuffer(0, srcY, wrapX, 360 - wrapY, 640 - wrapX, 0);
            blitBackBuffer(0, 0, wrapX, wrapY, 640 - wrapX, 360 - wrapY);
        }
        setClipRect(screenGraphics, 0, 0, 640, 360);
        // drawList is rebuilt from scratch every frame.
        visibleActorCount = 0;
        for (int i = 0; i < actorCount; i++) {
            // Flags 0x400 and 0x8000, types 20 and 23, and actors failing isVisible stay out of
            // drawList.
            if (actors[i] != null && (actors[i].flags & 0x400) == 0) {
                GameObject obj = actors[i];
                if (obj.isVisible() && obj.type != 20 && (obj.flags & 0x8000) == 0 && obj.type != 23) {
                    insertDrawOrder(obj);
                }
            }
        }
        player.flags &= ~0x1000;
        // attackEffect is dereferenced without a check, so every level loaded through loadLevel
        // needs a type 28 actor.
        attackEffect.flags &= ~0x1000;
        // Flag 0x80 hides the player.
        if ((player.flags & 0x80) == 0) {
            insertDrawOrder(player);
        }
        for (int i = 0; i < visibleActorCount; i++) {
            GameObject obj = drawList[i];
            if (obj != null) {
                obj.paint();
            }
        }
        // The HUD is shown while the player's action is 10 or 15 to 20 or actorDirty is set, each
        // of which restarts the hide timer.
        if (player.action != 10 && (player.action < 15 || player.action > 20) && !actorDirty) {
            hudVisible = false;
        } else {
            hudVisible = true;
            hudHideTimer = 0;
            actorDirty = false;
        }
        // Slides in 5 pixels per frame until fully shown.
        if (hudVisible && hudOffset < 0) {
            hudOffset += 5;
            if (hudOffset > 0) {
                hudOffset = 0;
            }
        }
        // When nothing asks for it, the HUD stays for 4000 ms (80 frames at 50 ms) and then slides
        // up 5 pixels per frame to -41.
        if (!hudVisible && hudOffset > -41) {
            hudHideTimer += frameMillis;
            if (hudHideTimer >= 4000) {
                hudOffset -= 5;
            } else if (hudOffset < 0) {
                hudOffset += 5;
                if (hudOffset > 0) {
                    hudOffset = 0;
                }
            }
            if (hudOffset < -41) {
                hudOffset = -41;
            }
        }
        setClipRect(screenGraphics, 0, 0, 640, 360);
        // 20 pixels per 10 health: healthMax 60 gives a 120-pixel bar, and healthCurrent 45 fills
        // 90 of it.
        healthBarWidth = healthMax / 10 * 20;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, hudOffset, 20 + healthBarWidth, 13);
        screenGraphics.fillRect(569, hudOffset, 70, 41);
        screenGraphics.setColor(63488);
        screenGraphics.fillRect(22, 3 + hudOffset, healthCurrent * healthBarWidth / healthMax, 8);
        screenGraphics.setColor(15773762);
        screenGraphics.drawRect(0, hudOffset, 24 + healthMax / 10 * 20, 13);
        screenGraphics.drawLine(21, hudOffset, 21, hudOffset + 14 - 1);
        screenGraphics.drawRect(569, hudOffset, 70, 20);
        screenGraphics.drawRect(569, hudOffset + 20, 70, 20);
        String coins = coinCount + "";
        int coinsX = 638 - 6 * coins.length();
        drawDigits(coins, coinsX, hudOffset + 23);
        // Stars show as a count out of 4.
        String stars = bonusStars + "/4";
        int starsX = 638 - 6 * stars.length();
        drawDigits(stars, starsX, 3 + hudOffset);
        sprites[2].drawParts(screenGraphics, 6, 2, hudOffset + 2, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 7, 570, 23 + hudOffset, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 21, 570, 3 + hudOffset, 0, 0, 0);
        // The pause icon, and in play the upgrade icon, are left out in states 32 and 33.
        if (gameState != 33 && gameState != 32 && sprites[2] != null) {
            screenGraphics.setClip(0, 0, 640, 360);
            if (!pauseButtonHeld) {
                sprites[2].drawParts(screenGraphics, 19, 6, 20, 0, 0, 0);
            } else {
                sprites[2].drawParts(screenGraphics, 27, 6, 20, 0, 0, 0);
            }
            if (gameState == 8) {
                sprites[2].drawParts(screenGraphics, 20, 590, 45, 0, 0, 0);
            }
        }
        drawLetterbox();
    }

    /* reads a map layer entry: width and height bytes followed by the cells */
    private static byte[] loadMapLayer(int index) {
        // size counts the two header bytes, so the cells are the remaining size - 2 bytes, which
        // drawMapTiles reads as rows of mapWidth.
        int size = seekEntry(index);
        mapWidth = readByte() & 0xff;
        mapHeight = readByte() & 0xff;
        byte[] data = new byte[size - 2];
        readBytes(data, 0, data.length);
        return data;
    }

    /**
     * Null entries read as ""; an id outside the table throws.
     */
    private static String getString(int id) {
        return textTable[id] == null ? "" : textTable[id];
    }

    private static void resetStats() {
        for (int i = 0; i < 5; i++) {
            stats[i] = 0;
        }
    }

    /* positions the resource stream at an entry and returns its size */
    private static int seekEntry(int index) {
        // Chunk k is read from resourcePath + "." + k and chunk 0 from resourcePath itself. The
        // chunk is the last one whose first entry index is not above index.
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk--) {
        }
        // Changing chunk reopens the stream and loads that chunk's offset table; for chunk 0 the
        // header is read again to reach it.
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeResource();
            if (currentChunk == 0) {
                resourceStream = ContextHolder.getResourceAsStream(resourcePath.getClass(), resourcePath);
                readShort();
                readShort();
                for (int i = 0; i < chunkCount; i++) {
                    readShort();
                }
            } else {
                resourceStream = ContextHolder.getResourceAsStream(resourcePath.getClass(),
                        resourcePath + "." + currentChunk);
            }
            readChunkOffsets();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = ContextHolder.getResourceAsStream(resourcePath.getClass(), resourcePath);
            } else {
                resourceStream = ContextHolder.getResourceAsStream(resourcePath.getClass(),
                        resourcePath + "." + currentChunk);
            }
        }
        int local = index - chunkStarts[currentChunk];
        int offset = entryOffsets[local];
        // Offsets are positions in the chunk's file, and each entry starts with one byte read and
        // dropped below: offsets 100 and 150 give a 49-byte entry whose data begins at byte 101.
        int size = entryOffsets[local + 1] - entryOffsets[local] - 1;
        // A target behind the current position reopens the file and skips from 0; one ahead skips
        // just the difference.
        if (streamPosition != offset) {
            if (streamPosition > offset) {
                closeResource();
                if (currentChunk == 0) {
                    resourceStream = ContextHolder.getResourceAsStream(resourcePath.getClass(), resourcePath);
                } else {
                    resourceStream = ContextHolder.getResourceAsStream(resourcePath.getClass(),
                            resourcePath + "." + currentChunk);
                }
            } else {
                offset -= streamPosition;
            }
            skipBytes(offset);
        }
        readByte();
        return size;
    }

    /**
     * Results screen after a level. Each stat row appears once stateTicks passes 4 times its
     * index, and the screen is redrawn into the back buffer every frame.
     */
    private static void drawStats() {
        if (needsRedraw) {
            beginBackBuffer();
            screenGraphics.setClip(0, 0, 640, 360);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 640, 360);
            drawBorderFrame();
            fontSprite.setCurrentPalette(1);
            fontSprite.drawText(screenGraphics, getString(34), 320, 10, 17);
            for (int i = 0; i < 5; i++) {
                if (stateTicks > i * 4) {
                    fontSprite.setCurrentPalette(0);
                    fontSprite.drawText(screenGraphics, getString(i + 77) + " :", 150, 63 + i * 50, 20);
                    int value = stats[i];
                    String text;
                    if (i == 4) {
                        // Time renders as minutes, a quote, two-digit seconds and a double quote:
                        // 125000 ms gives 2'05".
                        int seconds = value / 1000;
                        String time = seconds / 60 + "'";
                        int rest = seconds % 60;
                        if (rest < 10) {
                            time = time + "0";
                        }
                        text = time + rest + "\"";
                    } else {
                        text = "" + value;
                    }
                    fontSprite.drawText(screenGraphics, text, 475, 63 + i * 50, 17);
                }
            }
            needsRedraw = true;
            screenGraphics = savedGraphics;
        }
        screenGraphics.setClip(0, 0, 640, 360);
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        // At frame 20 the level is unloaded, the next level unlocked (at most 6) and the count
        // saved at offset 13 as count minus 1.
        if (stateTicks == 20) {
            unloadLevel();
            currentLevel++;
            if (unlockedLevels <= currentLevel) {
                unlockedLevels = currentLevel + 1;
            }
            if (unlockedLevels > 6) {
                unlockedLevels = 6;
            }
            levelComplete = true;
            writeByte(saveData, 13, unlockedLevels - 1);
            saveRecord(true);
        }
        if (levelComplete) {
            drawStatusLines(null, getString(15));
            // -7 loads the next level, or after the sixth starts the ending text at string 88.
            if (isKeyHeld(262144)) {
                if (currentLevel < 6) {
                    setGameState(9);
                } else {
                    currentLevel = 0;
                    menuIndex = 0;
                    messageStringId = 88;
                    setGameState(100);
                }
                levelComplete = false;
            }
        }
    }

    private static void drawBorderFrame() {
        sprites[2].drawParts(screenGraphics, 2, 0, 0, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 22, 0, 140, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 3, 640, 0, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 22, 637, 137, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 4, 640, 360, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 5, 0, 360, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 23, 380, 0, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 23, 380, 356, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 23, 215, 0, 0, 0, 0);
        sprites[2].drawParts(screenGraphics, 23, 215, 356, 0, 0, 0);
    }

    /**
     * Size comes from seekEntry, which also leaves the stream at the entry's data.
     */
    private static byte[] readEntry(int index) {
        byte[] data = new byte[seekEntry(index)];
        readBytes(data, 0, data.length);
        return data;
    }

    /**
     * Restores state, layout and row from the stack top without setGameState, so stateTicks and
     * music carry on.
     */
    private static void popMenu() {
        gameState = stateStack[stackTop];
        screenMode = modeStack[stackTop];
        menuIndex = menuStack[stackTop];
        stackTop--;
    }

    /**
     * Skips by reading into the scratch buffer in 256-byte blocks and then the rest: 600 bytes go
     * as 256, 256 and 88, and readBytes advances streamPosition.
     */
    private static void skipBytes(int count) {
        if (count != 0) {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            for (; count > 256; count -= 256) {
                readBytes(skipBuffer, 0, 256);
            }
            if (count > 0) {
                readBytes(skipBuffer, 0, count);
            }
        }
    }

    /* soft keys and directions use the high bits, digit keys the low bits */
    private static int keyToMask(int keyCode) {
        // Unknown codes give 0, so they change nothing. The combined masks used elsewhere pair
        // codes: 16388 is -1 or 50, 33024 is -2 or 56, 4112 is -3 or 52, 8256 is -4 or 54, 65568
        // is -5 or 53, 196640 is -6, -5 or 53.
        int mask;
        switch (keyCode) {
            case -7:
                mask = 262144;
                break;
            case -6:
                mask = 131072;
                break;
            case -5:
                mask = 65536;
                break;
            case -4:
                mask = 8192;
                break;
            case -3:
                mask = 4096;
                break;
            case -2:
                mask = 32768;
                break;
            case -1:
                mask = 16384;
                break;
            case 35:
                mask = 1024;
                break;
            case 42:
                mask = 2048;
                break;
            case 48:
                mask = 1;
                break;
            case 49:
                mask = 2;
                break;
            case 50:
                mask = 4;
                break;
            case 51:
                mask = 8;
                break;
            case 52:
                mask = 16;
                break;
            case 53:
                mask = 32;
                break;
            case 54:
                mask = 64;
                break;
            case 55:
                mask = 128;
                break;
            case 56:
                mask = 256;
                break;
            case 57:
                mask = 512;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    /**
     * Resets unlocked levels and progress in memory and in saveData, then shows the intro story,
     * which leads to loading level 0; nothing is written to the record store here.
     */
    private static void newGame() {
        splashImage = null;
        unlockedLevels = 1;
        resetProgress();
        writeByte(saveData, 13, unlockedLevels - 1);
        writeByte(saveData, 13, 0);
        stateTicks = 0;
        currentPage = 0;
        currentLevel = 0;
        setGameState(22);
    }

    /**
     * Restores starting health, coins, stars and upgrades in memory only.
     */
    private static void resetProgress() {
        healthMax = 60;
        healthCurrent = 60;
        coinCount = 0;
        bonusStars = 0;
        GameObject.attackLevel = 0;
        GameObject.comboLevel = 0;
        upgradeScores[1] = 0;
        upgradeScores[0] = 0;
    }

    /**
     * Blacks the full screen row by row and draws a one-pixel border.
     */
    private static void drawBorderedBackground() {
        screenGraphics.setClip(0, 0, 640, 360);
        int row = 360;
        while (row-- > 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, row, 640, 1);
        }
        screenGraphics.setColor(15721076);
        screenGraphics.drawRect(0, 0, 639, 359);
    }

    /**
     * Moves letterboxHeight 10 pixels per frame toward its target and snaps when within 10; going
     * from 360 to 0 takes 36 frames.
     */
    private static void drawLetterbox() {
        if (letterboxTarget != letterboxHeight) {
            int diff = letterboxTarget - letterboxHeight;
            if (diff > -10 && diff < 10) {
                letterboxHeight = letterboxTarget;
            } else {
                letterboxHeight += diff > 0 ? 10 : -10;
            }
        }
        screenGraphics.setClip(0, 0, 640, 360);
        // Bars cover the top and bottom, so a height of 180 or more blacks out the whole 360-pixel
        // screen.
        if (letterboxHeight > 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 640, letterboxHeight);
            screenGraphics.fillRect(0, 360 - letterboxHeight, 640, letterboxHeight);
        }
    }

    /**
     * Reuses the image once created; tilesDirty is set because any other screen may have drawn
     * over the tile cache.
     */
    private static void ensureBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(672, 408);
        }
        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
        tilesDirty = true;
    }

    /**
     * After this, callers draw through screenGraphics into the back buffer and must restore it
     * from savedGraphics before copying out.
     */
    private static void beginBackBuffer() {
        ensureBackBuffer();
        savedGraphics = screenGraphics;
        screenGraphics = backGraphics;
    }

    /**
     * Resets GameObject state, releases and nulls every stored and listed actor, and forgets the
     * player, attackEffect and all free slots.
     */
    private static void clearActors() {
        GameObject.reset();
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].releaseBounds();
                actors[i] = null;
            }
        }
        for (int i = 0; i < visibleActorCount; i++) {
            if (drawList[i] != null) {
                drawList[i].releaseBounds();
                drawList[i] = null;
            }
        }
        actorCount = 0;
        freeSlotCount = 0;
        attackEffect = null;
        player = null;
    }

    /* loads one part of the level per frame; returns true when done */
    private static boolean loadLevelStep() {
        try {
            // One step per frame, keyed on stateTicks after setGameState(9): 2 stops music, 3
            // loads both map layers, 4 and 5 the tile sprite, 8 the actor data, 9 to 23 thirteen
            // level sprites into sprites[6] to sprites[18], and 24 builds the actors.
            if (stateTicks != 1) {
                if (stateTicks == 2) {
                    stopMusic();
                    ensureBackBuffer();
                } else if (stateTicks == 3) {
                    openResource(levelResources[currentLevel]);
                    // Levels share layouts by index modulo 3. Layout L uses entries 3L for actors,
                    // 3L + 1 for the tile map and 3L + 2 for the visual map. The resource file is
                    // "/3" for levels 0 to 2 and "/4" for levels 3 to 5.
                    int layout = currentLevel % 3;
                    // Layers load only when null, and unloadLevel nulls them, so a reload of the
                    // same level after unloading reads them again.
                    if (tileMap == null) {
                        tileMap = loadMapLayer(1 + layout * 3);
                    }
                    if (visualMap == null) {
                        visualMap = loadMapLayer(2 + layout * 3);
                    }
                    worldWidth = mapWidth * 24;
                    worldHeight = mapHeight * 24;
                    closeResource();
                    // Cells stored as -1 become 0 in the tile map.
                    for (int i = 0; i < tileMap.length; i++) {
                        if (tileMap[i] == -1) {
                            tileMap[i] = 0;
                        }
                    }
                } else if (stateTicks < 8) {
                    int step = stateTicks - 4;
                    if (step == 0) {
                        openResource("/5");
                        tileSprite = loadSprite(tilesetIndices[currentLevel], (byte) 1);
                    } else if (step == 1) {
                        tilesDirty = true;
                        closeResource();
                    }
                } else if (stateTicks == 8) {
                    openResource(levelResources[currentLevel]);
                    levelData = readEntry(currentLevel % 3 * 3);
                    closeResource();
                } else if (stateTicks == 9) {
                    openResource("/2");
                } else if (stateTicks < 23) {
                    int index = stateTicks - 10;
                    sprites[index + 6] = loadSprite(index, (byte) 1);
                } else if (stateTicks == 23) {
                    closeResource();
                } else if (stateTicks >= 24) {
                    GameObject.reset();
                    loadLevel(false);
                    return true;
                }
            }
        } catch (Exception exception) {
        }
        // A failing step is swallowed, so loading moves on with the next tick instead of stopping.
        return false;
    }

    /**
     * Needs a loaded level: tileSprite is released without a null test. Releases level sprites 6
     * to 18 and both map layers.
     */
    private static void unloadLevel() {
        clearActors();
        for (int i = 18; i >= 6; i--) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        levelData = null;
        tileSprite.release();
        tileSprite = null;
        tileMap = null;
        visualMap = null;
        clearKeys();
    }

    /**
     * During play the game drops into the pause menu, so showNotify resumes there; leaving from
     * state 6 sets wasHidden so showNotify returns to it.
     */
    protected final void hideNotify() {
        paused = true;
        lastFocusState = -1;
        stopMusic();
        System.out.println("s_gameState :" + gameState);
        if (dialogActive) {
            topChoiceSelected = false;
            bottomChoiceSelected = true;
        }
        if (gameState == 8) {
            menuIndex = 0;
            setGameState(14);
        }
        if (gameState == 6) {
            wasHidden = true;
        }
    }

    /**
     * Presses may arrive between frames; they gather in pendingKeys until paint latches them, and
     * reach downKeys and activeKeys at once.
     */
    protected final void keyPressed(int keyCode) {
        pendingKeys |= keyToMask(keyCode);
        downKeys |= pendingKeys;
        activeKeys |= pendingKeys;
    }

    /**
     * A key pressed and released within one frame still shows as pressed for a frame through
     * heldKeys.
     */
    protected final void keyReleased(int keyCode) {
        pendingReleases |= keyToMask(keyCode);
        activeKeys &= ~pendingReleases;
    }

    public final void paint(Graphics graphics) {
        try {
            screenGraphics = graphics;
            GameObject.graphics = graphics;
            // stateTicks is 1 on the first frame after a state change.
            stateTicks++;
            // Menu music queued by setGameState or showNotify starts once the splash or main menu
            // is showing.
            if (pendingMusicStart && (gameState == 20 || gameState == 2)) {
                playMusic(0);
                pendingMusicStart = false;
            }
            switch (gameState) {
                case 0:
                case 18:
                    if (needsRedraw) {
                        beginBackBuffer();
                        // State 18 loads the logo and badge images, reads the censored property
                        // and switches to state 0 within the same frame.
                        if (gameState == 18) {
                            logoImage = Image.createImage("logo.png");
                            newImage = Image.createImage("new.png");
                            String censoredProperty = GloftSOFD.app.getAppProperty("GL-Censored");
                            if (censoredProperty != null && censoredProperty.equals("true")) {
                                censored = true;
                            } else {
                                censored = false;
                            }
                            setGameState(0);
                            stateTicks = 0;
                        }
                        screenGraphics.setClip(0, 0, 640, 360);
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, 640, 360);
                        screenGraphics.drawImage(logoImage, 320, 180, 3);
                        needsRedraw = false;
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.setClip(0, 0, 640, 360);
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    if (gameState == 0) {
                        // On the first frame of state 0, with the logo showing, the font, shared
                        // sprites, music, lookup tables, strings and overlay are loaded; after 60
                        // frames, about 3 seconds, the splash state 20 follows.
                        if (stateTicks == 1) {
                            sprites = new SpriteSheet[19];
                            openResource("/1");
                            fontSprite = loadSprite(0, (byte) 1);
                            System.out.println("Loading the spriteeeee");
                            sprites[2] = loadSprite(2, (byte) 1);
                            sprites[4] = loadSprite(4, (byte) 1);
                            sprites[5] = loadSprite(5, (byte) 1);
                            closeResource();
                            loadMusicTracks();
                            openResource("/7");
                            // Opening "/7" reads chunk 0's header, and seekEntry then places the
                            // stream at entry 0 for the raw readInt calls.
                            seekEntry(0);
                            cosTable = new int[256];
                            // The cosine table is 256 little-endian ints read through readInt. The
                            // tables below go through DataInputStream, which reads big-endian.
                            for (int i = 0; i < 256; i++) {
                                cosTable[i] = readInt();
                            }
                            closeResource();
                            // Reopening the same path does nothing in openResource; seekEntry
                            // inside readEntry reopens the closed stream.
                            openResource("/7");
                            byte[] tableData = readEntry(1);
                            closeResource();
                            ByteArrayInputStream stream = new ByteArrayInputStream(tableData);
                            DataInputStream in = new DataInputStream(stream);
                            intTables = new int[in.readInt()][];
                            for (int i = 0; i < intTables.length; i++) {
                                int length = in.readInt();
                                intTables[i] = new int[length];
                                for (int k = 0; k < length; k++) {
                                    intTables[i][k] = in.readInt();
                                }
                            }
                            openResource("/7");
                            byte[] stringData = readEntry(2);
                            closeResource();
                            parseStrings(stringData);
                            Overlay.init(GloftSOFD.app, GloftSOFD.display, 640, 360);
                            break;
                        }
                        if (stateTicks == 60) {
                            stateTicks = 0;
                            logoImage = null;
                            pendingMusicStart = true;
                            setGameState(20);
                        }
                    }
                    break;
                case 2:
                case 23:
                    if (needsRedraw) {
                        beginBackBuffer();
                        screenGraphics.setClip(0, 0, 640, 360);
                        if (splashImage == null) {
                            try {
                                splashImage = Image.createImage("splash.png");
                            } catch (Exception exception) {
                                System.out.println(exception);
                            }
                        }
                        // The splash image is loaded on each redraw and dropped right after it is
                        // drawn.
                        screenGraphics.drawImage(splashImage, 320, 180, 3);
                        splashImage = null;
                        if (dpadImage == null) {
                            try {
                                dpadImage = Image.createImage("cDpad.png");
                            } catch (Exception exception) {
                                System.out.println(exception);
                            }
                        }
                        if (buttonPressedImage == null) {
                            try {
                                buttonPressedImage = Image.createImage("cButton_pressed.png");
                            } catch (Exception exception) {
                                System.out.println(exception);
                            }
                        }
                        if (buttonImage == null) {
                            try {
                                buttonImage = Image.createImage("cButton.png");
                            } catch (Exception exception) {
                                System.out.println(exception);
                            }
                        }
                        if (buttonLockedImage == null) {
                            try {
                                buttonLockedImage = Image.createImage("cButtonlocked.png");
                            } catch (Exception exception) {
                                System.out.println(exception);
                            }
                        }
                        if (dpadLockedImage == null) {
                            try {
                                dpadLockedImage = Image.createImage("cDpadlocked.png");
                            } catch (Exception exception) {
                                System.out.println(exception);
                            }
                        }
                        needsRedraw = false;
                        if (dialogActive) {
                            needsRedraw = true;
                            drawDialog();
                        }
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.setClip(0, 0, 640, 360);
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    // Menu rows are drawn on top of the copied background every frame.
                    if (!dialogActive) {
                        if (screenMode == 2) {
                            drawLevelRows(screenMode, 320, 154);
                        } else {
                            drawOptionRows(screenMode, 320, 154);
                        }
                    }
                    if (cheatActive) {
                        fontSprite.setCurrentPalette(0);
                        fontSprite.drawText(screenGraphics, "is GOD MODULE!", 637, 20, 9);
                    }
                    if (!dialogActive) {
                        // The level menu lists one row per unlocked level. Other menus list their
                        // menuItemIds row.
                        int itemCount = screenMode == 2 ? unlockedLevels : menuItemIds[screenMode].length;
                        if (itemCount > 0) {
                            // Up on the window's first row scrolls the window up; at the start of
                            // the list the highlight stays at 0.
                            if (isKeyHeld(16388)) {
                                menuIndex--;
                                if (menuIndex == -1 && menuTopIndex != 0) {
                                    menuTopIndex--;
                                    menuIndex = 0;
                                } else if (menuIndex == -1) {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                            }
                            // Down past the third row scrolls while the window's last row is not
                            // the last item: with 8 items the window top stops at 5, showing items
                            // 5 to 7.
                            if (isKeyHeld(33024)) {
                                menuIndex++;
                                if (menuIndex == 3 && menuTopIndex + 2 != itemCount - 1) {
                                    System.out.println("startItem+2" + (menuTopIndex + 2) + "maxIndex :" + itemCount);
                                    menuTopIndex++;
                                    menuIndex = 2;
                                } else if (menuIndex == 3) {
                                    menuIndex = 2;
                                }
                                needsRedraw = true;
                            }
                            // Keeps the highlight inside lists of one or two items.
                            menuIndex %= itemCount;
                        }
                    }
                    handleMenuInput(screenMode);
                    break;
                case 3:
                    setGameState(2);
                    break;
                case 5:
                    titleStringId = 5;
                    messageStringId = 32;
                    showPageArrows = true;
                    drawTextScreen();
                    drawStatusLines(getString(16), null);
                    if (isKeyHeld(262144)) {
                        rightSoftHeld = false;
                        currentPage = 0;
                        if (inGame) {
                            setGameState(14);
                            break;
                        }
                        setGameState(2);
                    }
                    break;
                case 6:
                    titleStringId = 0;
                    messageStringId = 29;
                    showPageArrows = true;
                    drawTextScreen();
                    drawStatusLines(getString(16), null);
                    if (isKeyHeld(262144)) {
                        currentPage = 0;
                        setGameState(2);
                    }
                    break;
                case 7: {
                    stopMusic();
                    Overlay.paint(screenGraphics);
                    int key = 0;
                    // Key masks are translated to the overlay's own key values; the overlay
                    // reports when it is done.
                    if (isKeyHeld(16388)) {
                        key = 21;
                    } else if (isKeyHeld(33024)) {
                        key = 32;
                    } else if (isKeyHeld(4112)) {
                        key = 23;
                    } else if (isKeyHeld(8256)) {
                        key = 24;
                    } else if (isKeyHeld(262144)) {
                        key = 26;
                    } else if (isKeyHeld(196640)) {
                        key = 25;
                    }
                    if (Overlay.handleKey(key)) {
                        setGameState(2);
                    }
                    break;
                }
                case 8:
                    // With the menu sequence entered, key 42 toggles invincibility, setting coins
                    // to 9999 when turned on, and key 35 toggles flight mode.
                    if (isKeyHeld(2048) && cheatActive) {
                        if (!GameObject.invincible) {
                            GameObject.invincible = true;
                            GameObject.cheatMode = true;
                            coinCount = 9999;
                        } else {
                            GameObject.invincible = false;
                            GameObject.cheatMode = false;
                        }
                    }
                    if (isKeyHeld(1024) && cheatActive) {
                        GameObject.flightMode = !GameObject.flightMode;
                    }
                    updateActors();
                    drawGame();
                    // The level intro text opens once the letterbox has fully opened, using string
                    // 82 + currentLevel.
                    if (letterboxHeight == 0 && pendingLevelIntro) {
                        pendingTextId = 82 + currentLevel;
                        pendingLevelIntro = false;
                        setGameState(33);
                    }
                    if (needsRedraw) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 640, 0);
                        screenGraphics.fillRect(0, 360, 640, 0);
                    }
                    // Pause and upgrade keys only work while the letterbox is at rest.
                    if (isKeyHeld(131072) && letterboxTarget == letterboxHeight) {
                        menuIndex = 0;
                        setGameState(14);
                    } else if (isKeyHeld(262144) && letterboxTarget == letterboxHeight) {
                        setGameState(31);
                    }
                    // The camera moves after drawing, so each frame shows the position computed on
                    // the one before.
                    updateCamera(modeSnap);
                    break;
                case 9: {
                    triggerSlots = new int[60];
                    boolean loaded = loadLevelStep();
                    // Bars of 180 each cover the screen behind the loading text.
                    letterboxTarget = 180;
                    letterboxHeight = 180;
                    drawLetterbox();
                    fontSprite.setCurrentPalette(1);
                    fontSprite.drawWrapped(screenGraphics, getString(45) + " " + (currentLevel + 1) + ": "
                            + getString(46 + currentLevel), 320, 15, 3);
                    fontSprite.setCurrentPalette(0);
                    if (currentLevel == 0) {
                        fontSprite.drawWrapped(screenGraphics, getString(56 + currentLevel), 320, 135, 17);
                    } else {
                        fontSprite.drawWrapped(screenGraphics, getString(56 + currentLevel), 320, 155, 3);
                    }
                    drawBorderFrame();
                    drawProgressBar(stateTicks, 25);
                    drawStatusLines(null, null);
                    // A finished load clears the checkpoint flag in memory, so the new level
                    // starts from its own positions, then play begins with the letterbox closed.
                    if (loaded) {
                        writeShort(saveData, 14, (short) 0);
                        resetCamera();
                        resetStats();
                        letterboxHeight = 360;
                        letterboxTarget = 0;
                        pendingLevelIntro = true;
                        // bonusFlag comes back from saved offset 53.
                        bonusFlag = saveData[53];
                        setGameState(8);
                    }
                    break;
                }
                case 12:
                    if (needsRedraw) {
                        beginBackBuffer();
                        drawBorderedBackground();
                        drawPanel(0, 135, 640, 70);
                        dialogActive = true;
                        fontSprite.drawText(screenGraphics, getString(33), 320, 20, 3);
                        fontSprite.drawWrapped(screenGraphics, getString(28), 320, 175, 3);
                        drawMessage(getString(14), getString(13));
                        needsRedraw = true;
                        screenGraphics = savedGraphics;
                    }
                    // -7 gives up the level and returns to the main menu; confirm rebuilds it with
                    // the saved actor states.
                    if (isKeyHeld(262144)) {
                        dialogActive = false;
                        menuIndex = 0;
                        unloadLevel();
                        setGameState(2);
                    } else if (isKeyHeld(196640)) {
                        dialogActive = false;
                        startLevel(true);
                    }
                    screenGraphics.setClip(0, 0, 640, 360);
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    break;
                case 14:
                    inGame = true;
                    // The play view is drawn once on entry to the pause menu.
                    if (stateTicks == 1) {
                        setClipRect(screenGraphics, 0, 0, 640, 360);
                        drawGame();
                    }
                    clearScreen();
                    fontSprite.setCurrentPalette(0);
                    // Rows are centred vertically: (360 - 6 * 50) >> 1 = 30, since the shift binds
                    // after the subtraction.
                    drawPauseMenu(1, 320, 360 - menuItemIds[1].length * 50 >> 1);
                    if (dialogActive) {
                        drawDialog();
                    } else {
                        int count = menuItemIds[1].length;
                        if (count > 0) {
                            // Layout 1 uses the vertical key masks and any other layout the
                            // horizontal ones; both wrap around.
                            if (screenMode == 1 ? isKeyHeld(16388) : isKeyHeld(4112)) {
                                menuIndex = (menuIndex + (count - 1)) % count;
                                needsRedraw = true;
                            }
                            if (screenMode == 1 ? isKeyHeld(33024) : isKeyHeld(8256)) {
                                menuIndex = (menuIndex + 1) % count;
                                needsRedraw = true;
                            }
                            menuIndex %= count;
                        }
                    }
                    handleMenuInput(1);
                    break;
                case 15:
                    drawStats();
                    break;
                case 19:
                    if (needsRedraw) {
                        beginBackBuffer();
                        logoImage = null;
                        screenGraphics.setClip(0, 0, 640, 360);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 640, 360);
                        fontSprite.drawWrapped(screenGraphics, getString(19), 320, 180, 3);
                        needsRedraw = false;
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.setClip(0, 0, 640, 360);
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    // -7 starts without sound; confirm starts with sound and queues the menu
                    // music. stateTicks is held at 0 while waiting.
                    if (isKeyHeld(262144)) {
                        soundEnabled = false;
                        setGameState(20);
                    } else if (isKeyHeld(196640)) {
                        soundEnabled = true;
                        setGameState(20);
                        pendingMusicStart = true;
                    }
                    drawStatusLines(getString(14), getString(13));
                    stateTicks = 0;
                    break;
                case 20:
                    if (needsRedraw) {
                        beginBackBuffer();
                        drawBorderedBackground();
                        if (splashImage == null) {
                            try {
                                splashImage = Image.createImage("splash.png");
                            } catch (Exception exception) {
                                System.out.println(exception);
                            }
                        }
                        screenGraphics.drawImage(splashImage, 320, 180, 3);
                        needsRedraw = false;
                        splashImage = null;
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.setClip(0, 0, 640, 360);
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    if (!introDone) {
                        // The prompt blinks: shown on 3 frames of every 5.
                        if (stateTicks % 5 < 3) {
                            fontSprite.drawText(screenGraphics, getString(8), 320, 310, 17);
                        }
                        // After the press a 20-frame loading phase runs: sprites[3] at frame 10,
                        // closing the pack at 15, reading the save at 19 (unlocked levels from
                        // offset 13 plus 1, the visited flag from offset 21), then the main menu.
                        if (isKeyHeld(65568)) {
                            introDone = true;
                            stateTicks = 0;
                        }
                    } else {
                        if (stateTicks > 0) {
                            drawProgressBar(stateTicks, 20);
                        }
                        if (stateTicks == 10) {
                            openResource("/1");
                            sprites[3] = loadSprite(3, (byte) 1);
                        } else if (stateTicks == 15) {
                            closeResource();
                        } else if (stateTicks == 19) {
                            saveRecord(false);
                            unlockedLevels = saveData[13] + 1;
                            moreGamesVisited = saveData[21];
                        } else if (stateTicks > 19) {
                            setGameState(2);
                        }
                    }
                    drawStatusLines(null, null);
                    break;
                case 22:
                    titleStringId = 0;
                    messageStringId = 44;
                    showPageArrows = false;
                    // When the story is done, loading starts for currentLevel.
                    if (drawTextScreen()) {
                        currentPage = 0;
                        setGameState(9);
                    }
                    if (stateTicks % 5 < 3) {
                        fontSprite.drawText(screenGraphics, getString(8), 320, 310, 17);
                    }
                    drawStatusLines(null, getString(18));
                    break;
                case 27:
                    screenGraphics.setClip(0, 0, 640, 360);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 640, 360);
                    fontSprite.drawWrapped(screenGraphics, getString(38), 320, 180, 3);
                    drawStatusLines("", getString(15));
                    // Confirm opens the overlay when it is enabled, otherwise the main menu.
                    if (isKeyHeld(196640)) {
                        if (Overlay.isEnabled()) {
                            setGameState(7);
                            Overlay.open(getString(23) + "...", 0);
                            break;
                        }
                        setGameState(2);
                    }
                    break;
                case 31:
                    needsRedraw = true;
                    drawUpgradeScreen();
                    if (anyKeyHeld() || (downKeys & 0x1ffff) != 0) {
                        needsRedraw = true;
                    }
                    // Up or down switches between the two rows unless a result message is showing.
                    if (!upgradeMessageShown && (isKeyHeld(16388) || isKeyHeld(33024))) {
                        if (menuSelection == 0) {
                            menuSelection = 1;
                        } else {
                            menuSelection = 0;
                        }
                    }
                    // Holding confirm keeps transferring; a maxed row shows dialog 3 instead, and
                    // having no coins shows dialog 2.
                    if (isKeyDown(65568) && !upgradeMessageShown) {
                        if (!canUpgrade(menuSelection)) {
                            upgradeMessageShown = true;
                            dialogType = 3;
                            clearKeys();
                            break;
                        }
                        if (coinCount > 0) {
                            int level = getUpgradeLevel(menuSelection);
                            if (animTick % 5 == 0) {
                                transferAmount += transferSteps[level];
                            }
                            // Running out of coins caps the transfer at the coins left and shows
                            // dialog 2.
                            if (coinCount - transferAmount <= 0) {
                                transferAmount = coinCount;
                                upgradeMessageShown = true;
                                dialogType = 2;
                            }
                            int goalIndex = menuSelection * 3 + level;
                            boolean levelUp = false;
                            // Reaching the goal caps the transfer at what is missing, raises the
                            // level and shows dialog 0 or 1: score 480 of 500 with 30 queued moves
                            // only 20.
                            if (upgradeScores[menuSelection] + transferAmount >= upgradeGoals[goalIndex]) {
                                transferAmount = upgradeGoals[goalIndex] - upgradeScores[menuSelection];
                                switch (menuSelection) {
                                    case 0:
                                        GameObject.attackLevel++;
                                        break;
                                    case 1:
                                        GameObject.comboLevel++;
                                        break;
                                    default:
                                        break;
                                }
                                levelUp = true;
                                upgradeMessageShown = true;
                                dialogType = menuSelection;
                            }
                            coinCount -= transferAmount;
                            upgradeScores[menuSelection] += transferAmount;
                            // Below the cap the score starts over for the next goal; at level 3 it
                            // stays at the goal so the bar shows full.
                            if (levelUp && canUpgrade(menuSelection)) {
                                upgradeScores[menuSelection] = 0;
                            }
                        } else {
                            transferAmount = 0;
                            upgradeMessageShown = true;
                            dialogType = 2;
                            clearKeys();
                        }
                    } else {
                        transferAmount = 0;
                    }
                    // -6 dismisses the message; -7 returns to play.
                    if (isKeyHeld(131072) && upgradeMessageShown) {
                        upgradeMessageShown = false;
                        clearKeys();
                    }
                    if (isKeyHeld(262144)) {
                        screenGraphics.setColor(0);
                        screenGraphics.setClip(0, 0, 640, 360);
                        screenGraphics.fillRect(0, 0, 640, 360);
                        setGameState(8);
                        upgradeMessageShown = false;
                    }
                    break;
                case 32:
                    drawGame();
                    idleTimer++;
                    // On the fifth frame the collected stars are spent once for 20 more maximum
                    // health and a full heal.
                    if (!healthBonusApplied && idleTimer == 5) {
                        bonusStars = 0;
                        healthMax = healthMax + 20;
                        healthCurrent = healthMax;
                        healthBonusApplied = true;
                    }
                    bonusFlag = 1;
                    fontSprite.drawWrapped(screenGraphics, getString(55), 320, 90, 17);
                    if (idleTimer > 10) {
                        if (stateTicks % 5 < 2) {
                            fontSprite.drawWrapped(screenGraphics, getString(8), 320, 330, 17);
                        }
                        // After 10 frames confirm saves the bonus flag at offset 53 with the whole
                        // record and returns to play without setGameState, so stateTicks and music
                        // carry on.
                        if (isKeyHeld(65568)) {
                            writeByte(saveData, 53, bonusFlag);
                            saveRecord(true);
                            gameState = 8;
                            healthBonusApplied = false;
                        }
                    }
                    break;
                case 33: {
                    if (stateTicks == 1) {
                        drawGame();
                    }
                    // The continue prompt blinks on 2 of every 5 frames; on the other frames a
                    // panel covers its place.
                    if (stateTicks % 5 < 2) {
                        fontSprite.drawWrapped(screenGraphics, getString(8), 320, 330, 17);
                    } else {
                        drawPanel(0, 310, 640, 50);
                    }
                    drawPanel(0, 0, 640, 65);
                    // '#' becomes the digit 4 - bonusStars: with 1 star collected it reads 3.
                    String text = getString(pendingTextId).replace('#', (char) (48 + (4 - bonusStars)));
                    SpriteSheet.maxLines = 3;
                    fontSprite.drawWrapped(screenGraphics, text, 5, 5, 20);
                    // Each confirm shows the next three lines; after the last it clears the
                    // screen, redraws play and returns to state 8 directly, keeping music and
                    // stateTicks.
                    if (isKeyHeld(65568)) {
                        if (SpriteSheet.lineCount - SpriteSheet.startLine > 3) {
                            SpriteSheet.startLine += 3;
                            break;
                        }
                        SpriteSheet.maxLines = 0;
                        SpriteSheet.startLine = 0;
                        screenGraphics.setColor(0);
                        screenGraphics.setClip(0, 0, 640, 360);
                        screenGraphics.fillRect(0, 0, 640, 360);
                        drawGame();
                        gameState = 8;
                        pendingTextId = -1;
                    }
                    break;
                }
                case 100:
                    titleStringId = 0;
                    showPageArrows = false;
                    inGame = false;
                    menuTopIndex = 0;
                    drawTextScreen();
                    drawStatusLines(null, getString(15));
                    break;
                default:
                    break;
            }
            // Touch handling runs after the state code, so pointer-made keys join this frame's
            // latch.
            handleInput();
            // screenGraphics is only valid inside paint.
            screenGraphics = null;
            if (heldKeys != 0) {
                idleFrames = 0;
            }
            if (releasedKeys != 0) {
                holdCounter = -1;
            }
            idleFrames++;
            /* a short tap while moving sets the short-press flag */
            if (downKeys != activeKeys || downKeys == 0) {
                if (player != null && (player.action == 5 || player.action == 6) && holdCounter >= 0) {
                    // Example: a key that stays down while holdCounter counts 0 to 2 and is then
                    // released counts as a short press; one held past 3 does not.
                    if (holdCounter <= 3) {
                        GameObject.shortPress = true;
                    } else {
                        GameObject.shortPress = false;
                    }
                }
                holdCounter = -1;
            }
            if (downKeys != 0) {
                holdCounter++;
            }
            // Latch: this frame's presses become heldKeys for the next frame, releases become
            // releasedKeys, and the pending sets start empty.
            downKeys = activeKeys;
            heldKeys = pendingKeys;
            releasedKeys = pendingReleases;
            pendingKeys = 0;
            pendingReleases = 0;
        } catch (Exception exception) {
        }
        // Touch controls are drawn straight onto the screen after the frame, only in play with the
        // letterbox open; they are drawn even when the frame's code failed.
        if (gameState == 8 && letterboxHeight == 0) {
            if (fireHeld) {
                graphics.drawImage(dpadLockedImage, 25, 215, 0);
            } else {
                graphics.drawImage(dpadImage, 25, 215, 0);
            }
            // The button shows pressed while firing, plain with no direction held, and locked
            // while any direction is held.
            if (fireHeld) {
                graphics.drawImage(buttonPressedImage, 535, 265, 0);
            } else if (!upHeld && !downHeld && !leftHeld && !rightHeld && !upRightHeld && !upLeftHeld && !downRightHeld && !downLeftHeld) {
                graphics.drawImage(buttonImage, 535, 265, 0);
            } else {
                graphics.drawImage(buttonLockedImage, 535, 265, 0);
            }
            try {
                if (upHeld) {
                    sprites[5].drawParts(graphics, 0, 73, 213, 0, 0, 0);
                }
                if (downHeld) {
                    sprites[5].drawParts(graphics, 2, 73, 300, 0, 0, 0);
                }
                if (leftHeld) {
                    sprites[5].drawParts(graphics, 3, 23, 260, 0, 0, 0);
                }
                if (rightHeld) {
                    sprites[5].drawParts(graphics, 1, 112, 264, 0, 0, 0);
                }
                if (upRightHeld) {
                    sprites[5].drawParts(graphics, 4, 111, 220, 0, 0, 0);
                }
                if (upLeftHeld) {
                    sprites[5].drawParts(graphics, 7, 30, 220, 0, 0, 0);
                }
                if (downRightHeld) {
                    sprites[5].drawParts(graphics, 6, 108, 298, 0, 0, 0);
                }
                if (downLeftHeld) {
                    sprites[5].drawParts(graphics, 5, 30, 298, 0, 0, 0);
                }
            } catch (Exception exception) {
                System.out.println("exceotion :" + exception);
            }
        }
    }

    /**
     * Dragging into the bottom-right corner arms the right soft key animation; the drag position
     * is what handleInput tests next.
     */
    protected final void pointerDragged(int x, int y) {
        touchReleased = false;
        Overlay.pointerDragged(x, y);
        pointerX = x;
        pointerY = y;
        if (pointerX > 532 && pointerY > 330 && pointerX < 640 && pointerY < 360) {
            rightSoftHeld = true;
        }
    }

    /**
     * Only records the position and arms press animations; most actions happen in handleInput on
     * release.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        touchReleased = false;
        Overlay.pointerPressed(x, y);
        if (pointerX > 0 && pointerY > 330 && pointerX < 105 && pointerY < 360) {
            leftSoftHeld = true;
        } else if (pointerX > 532 && pointerY > 330 && pointerX < 640 && pointerY < 360) {
            rightSoftHeld = true;
        }
        // The top-left 60x60 box draws the pause icon pressed.
        if (pointerX > 0 && pointerY > 0 && pointerX < 60 && pointerY < 60) {
            pauseButtonHeld = true;
        }
    }

    /**
     * The release position stays in pointerX and pointerY for one handleInput pass, then is
     * cleared.
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        Overlay.pointerReleased(x, y);
        touchReleased = true;
        fireHeld = false;
        pauseButtonHeld = false;
        stopAllHeldFlags();
    }

    /**
     * Frame loop: requests a repaint about every 50 ms unless paused and adds real elapsed
     * milliseconds to stats[4] during play. When gameState becomes 11 the loop ends, music stops
     * and the app is destroyed.
     */
    @Override
    public final void run() {
        while (gameState != 11) {
            prevFrameTime = frameStartTime;
            frameStartTime = System.currentTimeMillis();
            if (gameState == 8 && stateTicks > 0 && frameStartTime > prevFrameTime) {
                stats[4] = (int) (stats[4] + (frameStartTime - prevFrameTime));
            }
            if (!paused) {
                repaint();
            }
            try {
                // The wait also ends if the clock goes backwards, so a clock change cannot stall
                // the loop.
                while (System.currentTimeMillis() - frameStartTime < 50L && System.currentTimeMillis() >= frameStartTime) {
                    Thread.sleep(1L);
                }
            } catch (Exception exception) {
            }
        }
        if (gameState == 11) {
            stopMusic();
            GloftSOFD.app.destroyApp(true);
        }
    }

    protected final void showNotify() {
        menuTopIndex = 0;
        paused = false;
        // Queues menu music on the splash screen or main menu layouts 0 and 3.
        if ((gameState == 20 || gameState == 2 && (screenMode == 0 || screenMode == 3)) && lastFocusState == -1) {
            pendingMusicStart = true;
        }
        if (wasHidden) {
            setGameState(6);
            wasHidden = false;
        }
        // States 20, 9 and 15 keep stateTicks because they run their steps by it; other states
        // restart their timing.
        if (gameState != 20 && gameState != 9 && gameState != 15) {
            stateTicks = 0;
        }
        clearKeys();
    }

    /* rethrows checked stream exceptions unchanged */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception from the stream leave without a throws
        // clause. Declaring a RuntimeException return type lets callers write
        // "throw rethrow(thrown)", so the compiler treats the call site as ending the method.
        throw (T) thrown;
    }
}
