/*
 * Runs a top-down car racing game on a fixed 176 by 204 canvas. The constructor calls initMidlet,
 * which reaches initGame, prepare and setupCanvas. After that, setState switches between a splash
 * screen loaded by a background thread, LCDUI menu and form screens, and the game itself. In the
 * game state a low-priority thread repeats tick(delta), which dispatches on gameMode to the
 * countdown, race, menu, result and popup updaters, and then repaintFrame draws the matching
 * screen through paintMode. Key events are folded into the keysHeld and keysReleased bitmasks
 * under the object lock, and the game thread applies the releases at the start of each frame.
 * Sounds go through a small Player cache that evicts the least-started ones to stay within a
 * prefetch count and byte budget, and unlocks, seen messages and best times persist through the
 * midlet's records.
 */
import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Serves as its own Runnable: run() is entered by the load thread, the game thread and short-lived
 * task threads, and each one is recognised by comparing Thread.currentThread() with loadThread,
 * gameThread or taskThread. Setting those fields to null or to a new thread is how a running loop
 * is told to stop at its next check.
 */
public class GameScreen extends GAMECANVAS implements PlayerListener, Runnable, CommandListener {
    public GameMidlet midlet;
    /**
     * Off-screen graphics from getGraphics(); repaintFrame draws into it and then calls
     * flushGraphics. It is fetched again whenever painting throws.
     */
    private Graphics bufferGraphics;
    /**
     * cellXs and cellYs are set to null by setViewport when the viewport size changes; no other
     * method in this class touches them.
     */
    public int[] cellXs;
    public int[] cellYs;
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    protected boolean ready = true;
    /**
     * BIT_FLAGS[i] is 1 << i for i from 0 to 24, so keyMask turns a match at keyCodes[i] into bit
     * i. The 5 key, keyCodes[5] = 53, sets bit 5, the 0x20 that the menus and popups test as
     * confirm.
     */
    private static final int[] BIT_FLAGS = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread gameThread;
    /**
     * Target frame length in milliseconds for gameThreadLoop: when positive the loop sleeps for
     * what remains of it, at least 5 ms; at zero or below it only yields.
     */
    private int frameDelay;
    /**
     * Static flags read by gameThreadLoop: stopRequested makes the loop switch to resolveState()
     * and end, and resumeRequested lets a game resumed after a pause continue instead of going to
     * state 8.
     */
    public static boolean stopRequested;
    public static boolean resumeRequested;
    /**
     * Byte table read from resource 5. updateCollisions reads entry heading * 16 for dirX and the
     * entry 64 further on, masked to 0..255, for dirY, each shifted left by 3.
     */
    public byte[] sinTable;
    Thread loadThread;
    public Image splashImage;
    public Image progressImage;
    public Image arrowBackground;
    /**
     * Splash loading progress, 0 to 100, drawn as a bar by paintFrame while loaded is false.
     */
    public int progress;
    /**
     * Set by the load thread only after loadAssets succeeds; resumeApp, paintFrame and handleBack
     * all check it.
     */
    public boolean loaded;
    /**
     * Screen state handled by setState: 7 splash and loading, 9 splash from another image, 1 and 8
     * main menu, 2 game canvas, 3 high scores, 4 about, 5 credits, 6 options. paintFrame draws
     * only for 7 and 2.
     */
    public int state = 7;
    /**
     * State to go back to: setState stores the previous state here, case 2 forces it to 8, and the
     * back and return commands start it again through startTask.
     */
    int savedState = 7;
    /**
     * True once the game state has been entered. A later entry to state 2 goes through resetMenu
     * instead of openMenu, and the main menu then uses text 0 for its first item.
     */
    boolean gameStarted;
    /**
     * Colour and geometry of the splash loading bar; setupCanvas places it in the middle third of
     * the width, 20 pixels above the bottom.
     */
    protected int barColor;
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int barBorderColor;
    /**
     * Corner of the blinking arrow; setupCanvas sets it to the screen size minus 10 by 7, which is
     * (166, 197).
     */
    int arrowX;
    int arrowY;
    int arrowWidth;
    int arrowHeight;
    /**
     * Blink phase: the load thread toggles it every 250 ms, and gameThreadLoop derives it from
     * blinkAccum.
     */
    boolean blinkOn;
    /**
     * Key code for each bit number, searched by keyMask. setupCanvas rewrites the whole table, and
     * positions 14 to 21 end up with other codes than this initializer, so the live mapping is the
     * one written there.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42,
            48, 35};
    /**
     * Extra bits added when the code equals keyCodes[i] for i below 12, so each digit key, star
     * and pound also sets bits between 16 and 24. The 2 key adds 0x40000 and the 8 key adds
     * 0x80000, the same bits the menus use for up and down.
     */
    private int[] extraKeyBits = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
            4194304, 16777216};
    Command menuCommand;
    Command resumeCommand;
    /**
     * Position of each built-in option in options, or -1 when that option is absent. initOptions
     * gives only musicIndex a slot, index 0, and optionNames follow it.
     */
    protected int sfxIndex = -1;
    protected int musicIndex = -1;
    protected int vibrationIndex = -1;
    protected int extraIndex = -1;
    String[] optionNames;
    boolean[] options;
    /**
     * Keypad keys pressed so far, one hex digit per key; the int keeps the last eight presses as
     * older digits shift out at the top.
     */
    private int cheatInput;
    /**
     * Codes compared with cheatInput after each press; a match passes its index in this array to
     * applyCheat.
     */
    private int[] cheatCodes;
    private int cheatCount;
    /**
     * Milliseconds summed by gameThreadLoop; blinkOn is true during even 250 ms windows of it.
     */
    long blinkAccum;
    /**
     * Time of the previous frame. resetTimer moves it to now so that slow loading is not counted
     * in the next frame's delta.
     */
    long lastFrameTime;
    /**
     * True while this canvas is the Displayable last set through setCurrent; onPause acts only
     * then.
     */
    boolean onThisDisplay;
    private Display display;
    /**
     * One bit per mapped key that is down. KEYPRESSED sets it and the game reads it through
     * getKeys.
     */
    protected long keysHeld;
    /**
     * Bits released since the last frame; gameThreadLoop clears them from keysHeld before each
     * tick. Writing -1 here marks every key released, so the next frame starts with nothing held
     * that was not pressed again.
     */
    protected long keysReleased;
    /**
     * State saved by onPause for resumeApp to restart: 7 or 9 restart the load thread, 2 the game
     * thread; -1 means nothing is pending.
     */
    int pendingState;
    boolean paused;
    boolean skipSplash;
    boolean resumeSplash;
    /**
     * Parallel to SOUND_MIME_TYPES: a sound loaded from a file with extension SOUND_EXTENSIONS[t]
     * is played with MIME type SOUND_MIME_TYPES[t], and t is kept in soundTypes.
     */
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] SOUND_MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * Sound cache kept as parallel arrays with playerCapacity entries, of which the first
     * playerCount are in use. A soundIds value of 0 marks a free slot that freeSlot can reuse.
     */
    Player[] players;
    InputStream[] streams;
    int[] soundTypes;
    short[] soundIds;
    /**
     * Starts of each cached sound; prefetchSound evicts the slot with the lowest count first.
     */
    short[] playCounts;
    /**
     * Whether the slot's sound was started as looping; playerUpdate frees only such slots when
     * their loops run out.
     */
    boolean[] soundLooping;
    int playerCapacity;
    int playerCount;
    /**
     * Eviction budget set by prepare: at most maxPrefetched prefetched or started players (1) and
     * maxBytes of sound data (32000) before prefetchSound closes others.
     */
    public int maxPrefetched;
    public int prefetchedCount;
    public int maxBytes;
    public int bytesLoaded;
    /**
     * When true, an evicted player is stopped and deallocated but kept for reuse; closeSound
     * switches to a full close whenever bytesLoaded is over maxBytes.
     */
    boolean closeOnEvict;
    boolean soundPlaying;
    /**
     * Loops left for the current sound, one value for all slots since only one sound plays at a
     * time; -1 means loop forever.
     */
    int loopCount;
    public String continueText;
    public String helpItemText;
    public String aboutItemText;
    public String creditsItemText;
    public String highScoresItemText;
    public String optionsItemText;
    public String quitItemText;
    public Command backCommand;
    public Command okCommand;
    public Command returnCommand;
    public Command extraCommand;
    public Command helpCommand;
    public Form creditsForm;
    public Form aboutForm;
    public Form helpForm;
    List optionsList;
    public List mainMenu;
    Image[] menuIcons;
    /**
     * commandAction ignores commands arriving less than 500 ms after this time.
     */
    public long lastCommandTime = System.currentTimeMillis();
    String selectedItem;
    Thread taskThread;
    /**
     * State that the next task thread passes to setState.
     */
    int taskState;
    public final int originX;
    public final int screenWidth;
    public final int screenHeight;
    /**
     * Keys seen in the previous frame by the mode updaters; frameKeys minus the bits also in
     * prevKeys leaves only keys newly pressed this frame.
     */
    public long prevKeys;
    /**
     * After leaving reverse with an accelerate key, acceleration waits until this has counted down
     * from 200 ms.
     */
    public long reverseDelay;
    /**
     * During the countdown, time until the next start lamp; after the start it counts down from
     * 2500 ms to slide the lamps off screen.
     */
    public long countdown;
    /**
     * Keys the current updater acts on, usually reduced to new presses and sometimes cleared
     * completely.
     */
    public long frameKeys;
    /**
     * Bit that triggers useBoost in applyInput; loadLevel sets it to 1, the bit keyMask gives the
     * 0 key.
     */
    public int keyMaskAction;
    public int elapsedMs;
    /**
     * Game screen: 0 start countdown, 1 race, 2 updateSlots with the race, 3 updateNitro with the
     * race, 4 track select, 5 results, 6 cup standings, 7 track preview, 8 in-game menu, 9 popup,
     * 11 loading. paintMode also draws the race view for 10.
     */
    public int gameMode;
    /**
     * Extra flag for the current mode: updateNitro sets 3 so that the next action key in
     * applyInput is swallowed, and paintLoadScreen sets 11 so that updateMenu drops the keys of
     * its next frame.
     */
    public int subMode;
    public int carCount;
    /**
     * Player car position in pixels, taken from its 10-bit fixed-point coordinates each race
     * frame.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Screen position of the camera point in 10-bit fixed point. startRace puts it at the screen
     * centre, and updateRace moves it toward targetOffset by offsetSpeed per millisecond, stopping
     * at the target.
     */
    public int viewOffsetX;
    public int viewOffsetY;
    public int targetOffsetX;
    public int targetOffsetY;
    public int offsetSpeedX;
    public int offsetSpeedY;
    /**
     * One row per track piece: x, y, waypoint index, edge point x and y, normal x and y, filled by
     * loadTrack.
     */
    public int[][] trackPieces;
    public int saveIndex;
    public int trackLength;
    /**
     * Track progress of car 0 at which updateWeather next toggles rain, or -1 for none.
     */
    public int weatherCheckpoint;
    public int rainTimer;
    public int rainChance;
    /**
     * Start lamps lit so far, 0 to 6; paintMode shows lamp i in its second frame while lampsLit
     * exceeds i.
     */
    public int lampsLit;
    /**
     * For updateSlots: slotIndex is the active one of four slots, usedSlots a bitmask of finished
     * slots, digit the key asked for, slotTimer the time left in ms and slotsDone the count
     * finished.
     */
    public int slotIndex;
    public int usedSlots;
    public int digit;
    public int slotTimer;
    public int slotsDone;
    /**
     * Charge rate for updateNitro, 10 to 50: each release of the 5 key adds one, and it decays by
     * one after each time window without enough presses.
     */
    public int power;
    public int lapTotal;
    /**
     * Race kind: 0 a six-car race of six laps, 1 a lone car on one lap with a stored best time, 2
     * a six-car race that uses eliminationPlace.
     */
    public int raceType;
    /**
     * Cup being run, 0 to 2, or -1 outside a cup; its tracks are cup * 3 to cup * 3 + 2.
     */
    public int selectedCup;
    /**
     * Cup races scored so far; rankCars increments it and three ends the cup.
     */
    public int cupRace;
    /**
     * Last place still counting in raceType 2; the race ends when it reaches 0.
     */
    public int eliminationPlace;
    /**
     * Finish time per place, filled by finishCar or estimated by updateRankings; finishOrder holds
     * the car index for each place, -1 while the place is open.
     */
    public int[] finishMillis;
    public int[] finishSeconds;
    public int[] finishMinutes;
    public int[] finishOrder;
    /**
     * Race time in ms since startRace; paintHud and paintSlots use raceTicks / 200 for blinking.
     */
    public int raceTicks;
    /**
     * Running race clock shown as timeText.
     */
    public int clockMs;
    public int clockSec;
    public int clockMin;
    public int animFrame;
    /**
     * Best time for the selected track from loadRecord, with bestMillis in steps of 10 ms.
     */
    public int bestMillis;
    public int bestSeconds;
    public int bestMinutes;
    /**
     * Clock shown by the mode 2 and mode 3 screens.
     */
    public int millis;
    public int seconds;
    /**
     * Pixel height of the bitmap font; loadAssets sets 10.
     */
    public int textHeight;
    /**
     * Menu that resetMenu shows again when the game state is re-entered, 0 meaning none.
     */
    public int pendingMenu;
    /**
     * Marker colour per car for the HUD, from resource 87.
     */
    public int[] carColors;
    /**
     * Text id of the shown in-game menu, 208 or 210.
     */
    public int menuId;
    /**
     * Popup frame size while it grows in updatePopup; popupMaxHeight is its final height from
     * showText.
     */
    public int popupWidth;
    public int popupHeight;
    /**
     * Text lines that fit in the popup; scrollOffset is the first one shown.
     */
    public int visibleLines;
    public int scrollOffset;
    public int popupAge;
    public int popupMaxHeight;
    /**
     * Bit set of messages already shown: bits 0 to 7 the start hints, 0x100 to 0x2000 first-visit
     * messages. Saved together with unlocked.
     */
    public int achieved;
    /**
     * Time before another car-contact sound may play.
     */
    public int cooldown;
    public int selectedTrack;
    /**
     * Weather changes scheduled in this race; scheduleWeather stops at 3.
     */
    public int weatherChanges;
    /**
     * Start hint being shown, -1 before the first; hint h uses text 249 + h and bit h of achieved.
     */
    public int hintIndex;
    /**
     * Highlighted row of menuItems.
     */
    public int menuIndex;
    /**
     * Mode that closing the popup returns to.
     */
    public int prevMode;
    /**
     * Choice rows at the end of lines; 0 for a plain message.
     */
    public int itemCount;
    /**
     * Selected choice row in the popup; -1 asks updateCountdown to show the start popup, -2 marks
     * its choice as used.
     */
    public int choiceIndex;
    public int playerIndex;
    /**
     * Maximum popup heights for ordinary messages (120) and start hints (92), set in loadAssets.
     */
    public int popupLimit;
    public int hintPopupLimit;
    /**
     * Key masks that applyInput writes before testing them, each made of bits from keyMask.
     */
    public int keyMaskBrake;
    public int keyMaskAccel;
    public int keyMaskSteerL;
    public int keyMaskSteerR;
    public int keyMaskAccelL;
    public int keyMaskAccelR;
    /**
     * Id of the last sound started by playEvent, -1 after any stop; playMusic skips a request for
     * the same id.
     */
    public int lastEventId;
    public int pendingEventId;
    /**
     * Obstacle types from resource 81: object image index plus 128, box width, box height.
     */
    public short[][] obstacleTypes;
    /**
     * Per piece shape: 8 values for four corners, one value copied into waypoint headings, the
     * exit offset at 9 and 10, and from 11 on three values a, b, c per edge.
     */
    public short[][] pieceShapes;
    /**
     * Pit-lane quadrilaterals from resource 83, read by findPitLane.
     */
    public short[] pitLanePolys;
    /**
     * Text ids of the rows in the in-game menu; setMenu fills it.
     */
    public short[] menuItems;
    /**
     * Per track object: image index, x, y and an index into obstacleTypes, or -1 for objects that
     * never collide.
     */
    public short[][] objects;
    /**
     * Per waypoint: x, y, a value clamped to at least 0, direction x and y to the next waypoint
     * scaled to 1024, the distance to it, and a heading from 0 to 15 or -1.
     */
    public short[][] waypoints;
    /**
     * One signed byte per piece: its absolute value minus 1 picks the shape, and a negative value
     * lays the piece the other way round.
     */
    public byte[] trackLayout;
    /**
     * Points for each finishing place, from resource 85.
     */
    public byte[] pointsTable;
    public byte[] fallbackTimes;
    /**
     * Unlock bits: 1 opens cup 1 and tracks 3 to 5, 2 opens cup 2 and tracks 6 to 8, 4 opens menu
     * item 204 and 8 opens menu item 205.
     */
    public byte unlocked;
    /**
     * Per character of the font charset, pixels trimmed from the 8-pixel frame.
     */
    public byte[] letterWidths;
    /**
     * Per track, two bytes giving the range that rollWeather picks rainChance from.
     */
    public byte[] rainRanges;
    /**
     * heavyRain draws 20 streaks per frame and drizzle 5.
     */
    public boolean heavyRain;
    public boolean drizzle;
    /**
     * When true, car 0 follows the keys and is skipped by the AI drive loop.
     */
    public boolean playerControlled;
    public boolean passedHalfway;
    /**
     * Marks the start popup with the rain figure; it centres the text and lets resetMenu reopen
     * the choice.
     */
    public boolean centered;
    public boolean rainShown;
    public boolean redraw;
    public boolean raceReady;
    public boolean lowMemory;
    public boolean demoMode;
    public boolean fullRedraw;
    public boolean frameStarted;
    public Image[] pieceImages;
    public Image[] objectImages;
    public Image speedBarImage;
    public Image lightsImage;
    public Image gearImage;
    public Image slotsBackground;
    public Image gaugeImage;
    public Image meterFrame;
    public Image energyIcon;
    public Image percentDigits;
    public Image startBanner;
    public Image poleImage;
    public Image startTrackImage;
    public Image gridImage;
    public Image gridTopImage;
    public Image trackPreview;
    public Image tileImage;
    public Image rainIcon;
    public Image lockedImage;
    public Image lockIcon;
    public Image overlayImage;
    public Font gameFont;
    public Font uiFont;
    public Sprite digitSprites;
    public Sprite letterSprites;
    public Car[] cars;
    /**
     * Wrapped text lines of the current popup.
     */
    public Vector lines;
    public String timeText;
    public String bestTimeText;
    public String errorMessage;
    public int returnMenu;
    public Command pauseCommand;
    public boolean hidden;
    public boolean assetsLoaded;
    public boolean pendingReset;
    public boolean pendingRestart;
    public boolean pendingTrackLoad;
    public boolean reloadAssets;
    public boolean trackDirty;
    public boolean trackLoaded;
    public boolean menuDirty;
    public boolean skipCountdownWait;
    public boolean skipRaceWait;
    public boolean hudDirty;
    public boolean hudDrawn;
    public boolean popupDirty;
    public long inputTimer;
    public long lastDelta;
    public long tickCounter;
    public long frameCounter;
    public int frameSkip;
    public int steerHold;
    public int idleTime;
    public String loopError;
    public String loadError;
    /**
     * Load bar step and total for paintLoadScreen.
     */
    int loadStep;
    long loadTime;
    /**
     * Screen-sized grid over the track: each cell lists the pieces overlapping it as piece index
     * plus 1. pieceCellsX and pieceCellsY count the cells, and pieceMinX and pieceMinY are the
     * grid origin.
     */
    short[][] pieceCells;
    int pieceCellsX;
    int pieceCellsY;
    int pieceMinX;
    int pieceMinY;
    /**
     * Same grid for track objects, holding object index plus 1.
     */
    short[][] objectCells;
    int objectCellsX;
    int objectCellsY;
    int objectMinX;
    int objectMinY;
    /**
     * Cars that have reached lap 1, counted by checkRaceEnd.
     */
    int lappedCars;
    /**
     * Buffer used by both drawTime and formatTime; each call clears it first.
     */
    StringBuffer timeBuffer;
    private static int[] pngSignature = {137, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[][] PNG_CHUNK_TYPES = {{73, 72, 68, 82}, {80, 76, 84, 69}, {73, 68, 65, 84},
            {73, 69, 78, 68}, {116, 82, 78, 83}};
    int loadSteps;

    /**
     * Must run before any painting, since repaintFrame draws into the graphics object fetched here
     * after full-screen mode is set.
     */
    public void setMidlet(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
        this.bufferGraphics = getGraphics();
    }

    /**
     * A failed frame is dropped, and the graphics object is fetched again so the next call can
     * draw.
     */
    public void repaintFrame() {
        try {
            paintFrame(this.bufferGraphics);
            flushGraphics();
        } catch (Exception e) {
            this.bufferGraphics = getGraphics();
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    public void setViewport(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        if (width != this.viewWidth || height != this.viewHeight) {
            this.cellYs = null;
            this.cellXs = null;
        }
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * The canvas always reports 176 by 204, whatever the device screen; the constructor copies
     * these into screenWidth and screenHeight, and all layout uses them.
     */
    public int getWidth() {
        return 176;
    }

    public int getHeight() {
        return 204;
    }

    /**
     * Called by setOption when the option at extraIndex changes; empty here.
     */
    public void onOptionChanged(int index, boolean value) {
    }

    /**
     * Fixes the splash bar and arrow geometry, rewrites the key tables, registers the cheat codes
     * and sizes the options array. With 176 by 204 the bar is 58 by 6 pixels at (58, 184).
     */
    public void setupCanvas(GameMidlet midlet) {
        setMidlet(midlet);
        this.sinTable = GameMidlet.readResource(5);
        this.barX = getWidth() / 3;
        this.barY = getHeight() - 20;
        this.barWidth = getWidth() / 3;
        this.barHeight = 6;
        this.barColor = 16777215;
        // Evaluates to 0xFFFFFF, the same white as barColor.
        this.barBorderColor = 0 | 255 << 16 | 255 << 8 | 0xff;
        this.arrowWidth = 10;
        this.arrowHeight = 7;
        this.arrowX = getWidth() - this.arrowWidth;
        this.arrowY = getHeight() - this.arrowHeight;
        // Writes the same extra bits the field was created with.
        this.extraKeyBits[0] = 8388608;
        this.extraKeyBits[1] = 327680;
        this.extraKeyBits[2] = 262144;
        this.extraKeyBits[3] = 393216;
        this.extraKeyBits[4] = 65536;
        this.extraKeyBits[5] = 1048576;
        this.extraKeyBits[6] = 131072;
        this.extraKeyBits[7] = 589824;
        this.extraKeyBits[8] = 524288;
        this.extraKeyBits[9] = 655360;
        this.extraKeyBits[10] = 4194304;
        this.extraKeyBits[11] = 16777216;
        // Resulting bits: codes 48 to 57 map to bits 0 to 9, 42 to bits 10 and 22, 35 to bits 11
        // and 24, 48 also to bit 23, 0 to bit 12, -12 to bit 13, 22 to bit 14, 21 to bit 15, and
        // 2, 5, 1, 6, 20 and 23 to bits 16 to 21.
        this.keyCodes[0] = 48;
        this.keyCodes[1] = 49;
        this.keyCodes[2] = 50;
        this.keyCodes[3] = 51;
        this.keyCodes[4] = 52;
        this.keyCodes[5] = 53;
        this.keyCodes[6] = 54;
        this.keyCodes[7] = 55;
        this.keyCodes[8] = 56;
        this.keyCodes[9] = 57;
        this.keyCodes[10] = 42;
        this.keyCodes[11] = 35;
        this.keyCodes[12] = 0;
        this.keyCodes[13] = -12;
        this.keyCodes[14] = 22;
        this.keyCodes[15] = 21;
        this.keyCodes[16] = 2;
        this.keyCodes[17] = 5;
        this.keyCodes[18] = 1;
        this.keyCodes[19] = 6;
        this.keyCodes[20] = 20;
        this.keyCodes[21] = 23;
        this.keyCodes[22] = 42;
        this.keyCodes[23] = 48;
        this.keyCodes[24] = 35;
        // Two codes are registered, so cheatCount is 2 and the search in KEYPRESSED tests just
        // these.
        this.cheatCount = 0;
        this.cheatCodes = new int[10];
        this.cheatCodes[this.cheatCount++] = 570497400;
        this.cheatCodes[this.cheatCount++] = 369236290;
        initOptions();
        this.display = Display.getDisplay(midlet);
    }

    /**
     * Reserves index 0 for music and one slot per optionNames entry; with no names the array holds
     * a single option.
     */
    int initOptions() {
        int count = 0;
        this.musicIndex = count++;
        if (this.optionNames != null) {
            count += this.optionNames.length;
        }
        this.options = new boolean[count];
        return count;
    }

    public boolean[] getOptions() {
        return this.options;
    }

    /**
     * Reads the options as a string of '1' and '0' and uses all ones when nothing is stored. Only
     * as many characters as both the string and options have are read, so with one option only the
     * first character counts.
     */
    void loadConfig() {
        String config = this.midlet.getSetting("cfg");
        if (config == null) {
            config = "1111";
        }
        for (int i = 0; i < Math.min(config.length(), this.options.length); i++) {
            this.options[i] = config.charAt(i) == '1';
        }
        applyOptions(this.options);
    }

    /**
     * Stores one character per option, '1' for on, in the format loadConfig reads.
     */
    void saveConfig() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < this.options.length; i++) {
            buffer.append(this.options[i] ? '1' : '0');
        }
        this.midlet.putSetting("cfg", buffer.toString(), true);
    }

    /**
     * Goes from the last index down to 0. When given this.options itself, as loadConfig and
     * buildOptionsMenu do, an option that setOption switches off while handling another index is
     * what the loop later reads for that index.
     */
    public void applyOptions(boolean[] values) {
        for (int i = values.length - 1; i >= 0; i--) {
            setOptionAndRefresh(i, values[i]);
        }
    }

    /**
     * Mirrors the option into the midlet's flags. The sfx and music options exclude each other:
     * switching one on while the other is enabled switches the other off through
     * setOptionAndRefresh, and switching one off stops playing sounds.
     */
    public void setOption(int i, boolean value) {
        this.options[i] = value;
        if (i == this.sfxIndex) {
            this.midlet.sfxEnabled = value;
            if (value && this.musicIndex != -1 && this.midlet.musicEnabled) {
                setOptionAndRefresh(this.musicIndex, false);
            }
            if (!value) {
                resetSounds(1);
            }
        } else if (i == this.musicIndex) {
            this.midlet.musicEnabled = value;
            if (value && this.sfxIndex != -1 && this.midlet.sfxEnabled) {
                setOptionAndRefresh(this.sfxIndex, false);
            }
            if (!value) {
                resetSounds(0);
            }
        } else if (i == this.vibrationIndex) {
            this.midlet.vibrationEnabled = value;
        } else if (i == this.extraIndex) {
            this.midlet.extraEnabled = value;
            onOptionChanged(0, value);
        }
    }

    public boolean getOption(int i) {
        return this.options[i];
    }

    /**
     * Tries the named PNG resource first and falls back to the raw bytes from readResource; if
     * neither gives an image it throws IOException.
     */
    public Image loadImage(int id) throws IOException {
        try {
            Image image = Image.createImage(GameMidlet.resourceName(id, "png"));
            if (image != null) {
                return image;
            }
        } catch (Exception e) {
        }
        byte[] imageData = GameMidlet.readResource(id);
        if (imageData != null) {
            return Image.createImage(imageData, 0, imageData.length);
        }
        throw new IOException();
    }

    /**
     * Body of the load and game threads. On its first pass the load thread shows the splash, loads
     * the assets and plays sound 249 if still on the splash, then keeps toggling blinkOn and
     * repainting every 250 ms until loadThread is replaced. The game thread drops the splash-only
     * images and enters gameThreadLoop.
     */
    public void runWorker() {
        Thread thread = Thread.currentThread();
        if (thread == this.loadThread) {
            if (!this.loaded) {
                this.skipSplash = false;
                loadSplash();
                try {
                    loadAssets();
                    if (!this.skipSplash && this.state == 7) {
                        playSoundOnce(-1, 249);
                    }
                    // Reached only when loadAssets did not throw; otherwise loaded stays false and
                    // handleBack does not leave the splash.
                    this.loaded = true;
                } catch (Exception e) {
                }
                if (this.resumeCommand != null) {
                    addCommand(this.resumeCommand);
                }
            }
            // Ends when setState, onPause or resumeApp replace or clear loadThread.
            while (Thread.currentThread() == this.loadThread) {
                try {
                    Thread.sleep(250L);
                } catch (Exception e) {
                }
                this.blinkOn = !this.blinkOn;
                repaintFrame();
            }
        } else if (thread == this.gameThread) {
            synchronized (this) {
                // Only the splash draws these cutouts; they are released under the same lock that
                // paintFrame holds.
                this.arrowBackground = null;
                this.progressImage = null;
                System.gc();
            }
            gameThreadLoop();
        }
    }

    /**
     * Repaints at once so progress shows while the load thread is still busy.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        repaintFrame();
    }

    private final void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2, (getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Holds the object lock, the same one the key handlers and the frame's key merge use. On the
     * splash the bar fill is (progress - 1) * barWidth / 100 pixels: at 50 that is 49 * 58 / 100 =
     * 28. Once loaded, progressImage is drawn over the bar to restore the splash under it.
     */
    public synchronized void paintFrame(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (this.state == 7) {
            if (this.splashImage != null) {
                drawSplash(g);
            }
            if (this.loaded) {
                if (this.progressImage != null) {
                    g.drawImage(this.progressImage, this.barX, this.barY, Graphics.TOP | Graphics.LEFT);
                }
                drawArrow(g);
            } else if (this.progress > 0) {
                g.setColor(this.barColor);
                g.fillRect(this.barX, this.barY, (this.progress - 1) * this.barWidth / 100, this.barHeight);
                g.setColor(this.barBorderColor);
                g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
            }
        } else if (this.state == 2) {
            paintMode(g);
        }
    }

    /**
     * The arrow is five lines 9, 7, 5, 3 and 1 pixels wide stacked downward, each with a white
     * copy one pixel lower and to the right. It shows only while blinkOn and no menuCommand is
     * set; otherwise arrowBackground covers the spot.
     */
    public void drawArrow(Graphics g) {
        if (this.blinkOn && this.menuCommand == null) {
            for (int i = 0; i < 5; i++) {
                g.setColor(16777215);
                g.drawLine(this.arrowX + i + 1, this.arrowY + i + 1, this.arrowX + 9 - i, this.arrowY + i + 1);
                g.setColor(this.barColor);
                g.drawLine(this.arrowX + i, this.arrowY + i, this.arrowX + 8 - i, this.arrowY + i);
            }
        } else if (this.arrowBackground != null) {
            g.drawImage(this.arrowBackground, this.arrowX, this.arrowY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The first image stays for 4 s. progressImage and arrowBackground are cut from the second
     * splash at the bar and arrow positions, so drawing them restores the background there.
     * Failures leave whatever was already loaded.
     */
    public void loadSplash() {
        try {
            this.splashImage = loadImage(0);
            repaintFrame();
            Thread.sleep(4000L);
        } catch (Exception e) {
        }
        try {
            this.splashImage = loadImage(2);
            this.progressImage = Image.createImage(this.barWidth, this.barHeight);
            Graphics barGraphics = this.progressImage.getGraphics();
            barGraphics.setColor(this.barBorderColor);
            barGraphics.fillRect(0, 0, this.barWidth, this.barHeight);
            // Draws the centred splash shifted by the bar position: a 176 by 204 splash lands at
            // (-58, -184) in the 58 by 6 image, copying exactly the pixels under the bar.
            barGraphics.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2 - this.barX, (getHeight() - this.splashImage.getHeight()) / 2 - this.barY, Graphics.TOP | Graphics.LEFT);
            this.arrowBackground = Image.createImage(this.arrowWidth, this.arrowHeight);
            Graphics arrowGraphics = this.arrowBackground.getGraphics();
            arrowGraphics.setColor(16777215);
            arrowGraphics.fillRect(0, 0, this.arrowWidth, this.arrowHeight);
            arrowGraphics.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2 - this.arrowX, (getHeight() - this.splashImage.getHeight()) / 2 - this.arrowY, Graphics.TOP | Graphics.LEFT);
            repaintFrame();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the midlet which state to show for the current save index.
     */
    public int resolveState() {
        return this.midlet.resumeState(getSaveIndex());
    }

    /**
     * Used after slow work so the time it took is not counted into the next frame's delta.
     */
    public void resetTimer() {
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Game thread body. After a pause that left pendingState at 2 it goes to state 8 unless
     * resumeRequested is set. Each frame it measures the elapsed time, updates the blink phase,
     * applies key releases, runs tick and repaints, then sleeps to keep frameDelay. It ends when
     * gameThread no longer names this thread, on stopRequested, or when tick throws.
     */
    public void gameThreadLoop() {
        this.lastFrameTime = System.currentTimeMillis();
        if (this.pendingState == 2) {
            this.pendingState = -1;
            if (!resumeRequested) {
                setState(8);
                return;
            }
            resumeRequested = false;
        }
        while (Thread.currentThread() == this.gameThread) {
            long now = System.currentTimeMillis();
            long delta = (int) (now - this.lastFrameTime);
            this.lastFrameTime = now;
            this.blinkAccum += delta;
            // Example: a blinkAccum of 600 gives 600 / 250 = 2, an even window, so blinkOn is
            // true.
            this.blinkOn = (this.blinkAccum / 250L & 1L) == 0L;
            if (stopRequested) {
                setState(resolveState());
                this.savedState = 1;
                return;
            }
            // Applies the releases collected since the last frame, then starts a new collection.
            // Locked against the event thread's key handlers, so no press or release is lost.
            synchronized (this) {
                this.keysHeld &= ~this.keysReleased;
                this.keysReleased = 0L;
            }
            try {
                tick(delta);
            } catch (Exception e) {
                return;
            }
            repaintFrame();
            try {
                if (this.frameDelay > 0) {
                    // Example: with frameDelay 50, a frame that took 20 ms sleeps 30 ms, and one
                    // that took 48 ms still sleeps 5.
                    Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - now)));
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    public int getScreenState() {
        return this.state;
    }

    /**
     * Does nothing when the Displayable is already shown. Otherwise it records whether this canvas
     * is now current, clears keysHeld and marks every key released.
     */
    public void setCurrent(Displayable displayable) {
        Display display = Display.getDisplay(this.midlet);
        if (display != null && display.getCurrent() == displayable) {
            return;
        }
        this.onThisDisplay = displayable == this;
        if (display != null) {
            display.setCurrent(displayable);
        }
        this.keysReleased = -1L;
        this.keysHeld = 0L;
    }

    /**
     * Switches screens. It records the old state, tells running load and game threads to stop,
     * drops all keys, then sets up the new screen. Case 1 continues into case 8 and case 9 into
     * case 7.
     */
    public void setState(int newState) {
        this.savedState = this.state;
        stopThreads();
        this.keysHeld = 0L;
        this.keysReleased = -1L;
        stopRequested = false;
        switch (newState) {
            case 1:
                // Swaps the resume command for the menu command on the canvas when one exists.
                if (this.resumeCommand != null) {
                    removeCommand(this.resumeCommand);
                    addCommand(this.menuCommand);
                }
            case 8:
                this.splashImage = null;
                rebuildMenus();
                showMainMenu();
                break;
            case 2:
                // The first entry opens the in-game main menu, since canContinue here always
                // returns false; later entries reshow where the player was through resetMenu.
                if (!this.gameStarted) {
                    if (!canContinue()) {
                        openMenu();
                    } else {
                        onEnter();
                    }
                } else {
                    resetMenu();
                }
                // Back or return from a form opened later then goes to the main menu.
                this.savedState = 8;
                this.gameStarted = true;
                startThread();
                showGame();
                break;
            case 3:
                showHighScores();
                break;
            case 4:
                showAbout();
                break;
            case 5:
                showCredits();
                break;
            case 6:
                buildOptionsMenu();
                break;
            case 9:
                try {
                    // Loads image id -1 as splash and shows it before the load thread starts.
                    this.splashImage = loadImage(-1);
                } catch (Exception e) {
                }
                this.state = newState;
                repaintFrame();
            case 7:
                setCurrent(this);
                this.loadThread = new Thread(this);
                this.loadThread.start();
                break;
            default:
                break;
        }
        // Stored after the switch, so a thread started in a case above can read the previous state
        // briefly; case 9 has already set it for its repaint.
        this.state = newState;
    }

    public void onEnter() {
    }

    public void onKeyDown(long keys) {
    }

    public void onKeyUp(long keys) {
        handleBack(keys);
    }

    public long getKeys() {
        return this.keysHeld;
    }

    /**
     * ORs BIT_FLAGS[i] for every table position holding the code, and extraKeyBits[i] for matches
     * among the first 12. Example: the 5 key, code 53, matches position 5 and gives 0x20 |
     * 0x100000 = 0x100020, while code 22 gives only 0x4000.
     */
    int keyMask(int keyCode) {
        int mask = 0;
        for (int i = 0; i < this.keyCodes.length; i++) {
            if (keyCode == this.keyCodes[i]) {
                mask |= BIT_FLAGS[i];
            }
        }
        for (int i = 0; i < this.extraKeyBits.length; i++) {
            if (keyCode == this.keyCodes[i]) {
                mask |= this.extraKeyBits[i];
            }
        }
        return mask;
    }

    /**
     * Handles a pressed key code. Keypad keys feed the cheat buffer, and a match runs applyCheat
     * and clears it. The key's mask is then added to keysHeld and removed from pending releases
     * under the lock, and handleKeys runs for mapped keys.
     */
    public void KEYPRESSED(int keyCode) {
        int digitValue = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                digitValue = 0;
                break;
            case Canvas.KEY_NUM1:
                digitValue = 1;
                break;
            case Canvas.KEY_NUM2:
                digitValue = 2;
                break;
            case Canvas.KEY_NUM3:
                digitValue = 3;
                break;
            case Canvas.KEY_NUM4:
                digitValue = 4;
                break;
            case Canvas.KEY_NUM5:
                digitValue = 5;
                break;
            case Canvas.KEY_NUM6:
                digitValue = 6;
                break;
            case Canvas.KEY_NUM7:
                digitValue = 7;
                break;
            case Canvas.KEY_NUM8:
                digitValue = 8;
                break;
            case Canvas.KEY_NUM9:
                digitValue = 9;
                break;
            case Canvas.KEY_STAR:
                digitValue = 10;
                break;
            case Canvas.KEY_POUND:
                digitValue = 11;
                break;
            default:
                // Any other key clears the cheat buffer; the shift below then leaves it at 0.
                this.cheatInput = 0;
                break;
        }
        // Each key press shifts one hex digit into the cheat sequence.
        this.cheatInput = (this.cheatInput << 4) | digitValue;
        // Example: pressing 1 then 2 leaves 0x12 in the low digits before this search.
        int cheat = 0;
        while (true) {
            if (cheat >= this.cheatCount) {
                break;
            }
            if (this.cheatCodes[cheat] != this.cheatInput) {
                cheat++;
            } else {
                applyCheat(cheat);
                this.cheatInput = 0;
                break;
            }
        }
        int mask = keyMask(keyCode);
        synchronized (this) {
            this.keysHeld = this.keysHeld | mask;
            // A press after a release in the same frame cancels that release, so the key stays
            // held.
            this.keysReleased = this.keysReleased & ~mask;
        }
        if (mask != 0) {
            handleKeys(mask);
        }
    }

    /**
     * Handles a released key code. The bits are only queued; gameThreadLoop clears them from
     * keysHeld at the start of the next frame, while onInput sees the release at once.
     */
    public void KEYRELEASED(int keyCode) {
        int mask = keyMask(keyCode);
        synchronized (this) {
            this.keysReleased = this.keysReleased | mask;
        }
        if (mask != 0) {
            onInput(mask);
        }
    }

    /**
     * Creates a new game thread; an older one ends because it no longer matches gameThread.
     */
    void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.setPriority(Thread.MIN_PRIORITY);
        this.gameThread.start();
    }

    /**
     * Returns to the state active before the last setState.
     */
    public void restoreState() {
        setState(this.savedState);
    }

    /**
     * Loops test whether they are still the thread in these fields, so clearing them ends them at
     * their next check, not at once.
     */
    public void stopThreads() {
        this.gameThread = null;
        this.loadThread = null;
    }

    public void quitApp() {
        this.midlet.destroyApp(true);
    }

    /**
     * Restarts whatever onPause saved once loading is done: the blink loop for the splash states,
     * with sound 249 again for state 7, or the game thread for state 2, which then handles the
     * resume in gameThreadLoop. While the splash is still loading it only sets resumeSplash.
     */
    public void resumeApp() {
        this.midlet.interrupted = false;
        this.paused = false;
        if (this.loaded) {
            if (this.pendingState == 7 || this.pendingState == 9) {
                if (this.pendingState == 7 && !this.skipSplash) {
                    playSoundOnce(-1, 249);
                }
                this.loadThread = new Thread(this);
                this.loadThread.start();
                this.pendingState = -1;
            } else if (this.pendingState == 2 && this.gameThread == null) {
                startThread();
            }
        } else if (this.pendingState == 7) {
            this.resumeSplash = true;
        }
    }

    /**
     * Stops sound, and if this canvas was current it stops the threads, marks the pause and saves
     * the state for resumeApp. Threads are stopped only after loading, so the first load keeps
     * running.
     */
    public void onPause() {
        this.midlet.interrupted = false;
        stopAllSounds();
        if (this.onThisDisplay) {
            if (this.loaded) {
                stopThreads();
            }
            this.paused = true;
            this.pendingState = this.state;
            this.onThisDisplay = false;
        }
    }

    public String getString(int id) {
        return this.midlet.getText(id);
    }

    /**
     * Ends the game session, so the next entry to the game opens the menu again, and shows the
     * main menu.
     */
    public void showTitle() {
        this.gameStarted = false;
        setState(1);
    }

    /**
     * 16384 is bit 14. handleBack leaves a loaded splash with it; in the game state handleBack
     * needs bit 15 or 13, so these commands change nothing there.
     */
    public void handleCommand(Command command, Displayable displayable) {
        if (command == this.menuCommand || command == this.resumeCommand) {
            handleBack(16384L);
        }
    }

    /**
     * Sets up the canvas, then the sound cache with 5 slots and its eviction budget.
     */
    public void prepare(GameMidlet midlet) {
        setupCanvas(midlet);
        this.midlet = midlet;
        growPlayers(5);
        this.maxPrefetched = 1;
        this.closeOnEvict = true;
        this.maxBytes = 32000;
    }

    public void playSoundOnce(int type, int soundId) {
        playSoundLoop(type, soundId, 1, false);
    }

    public void playSoundLoop(int type, int soundId, int loops, boolean looping) {
        playSound(type, soundId, loops, looping, 100);
    }

    /**
     * Returns without sound when the sound's kind is switched off (type 0 needs music, 1 and above
     * need sfx), when both are off, or while paused. Otherwise it stops all sounds, loads or
     * reuses the slot, sets loops and volume, rewinds and starts; failures are dropped.
     */
    public void playSound(int type, int soundId, int loops, boolean looping, int volume) {
        if ((type == 0 && !this.midlet.musicEnabled) || (type >= 1 && !this.midlet.sfxEnabled)
                || (!this.midlet.musicEnabled && !this.midlet.sfxEnabled) || this.paused) {
            return;
        }
        try {
            // Only one sound plays at a time.
            stopAllSounds();
            int slot = prepareSound(soundId);
            this.soundLooping[slot] = looping;
            this.loopCount = loops;
            // -1 loops without end, as defined by the Player API.
            this.players[slot].setLoopCount(loops);
            if (volume < 100) {
                try {
                    ((VolumeControl) ((Controllable) this.players[slot]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {
                }
            }
            try {
                this.players[slot].setMediaTime(0L);
            } catch (Exception e) {
            }
            this.players[slot].start();
            // Counts starts so that prefetchSound keeps the most used sounds.
            this.playCounts[slot]++;
            this.soundPlaying = true;
        } catch (Exception e) {
        }
    }

    /**
     * Stops every cached player whatever the type. Setting loopCount to 0 first makes playerUpdate
     * release looping sounds on the STOPPED events that follow.
     */
    public void stopSounds(int type) {
        this.loopCount = 0;
        for (int i = 0; i < this.playerCount; i++) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                } catch (Exception e) {
                }
            }
        }
        this.soundPlaying = false;
    }

    /**
     * On end, stop, device loss or close of a looping sound it counts down loopCount: with -1 the
     * END_OF_MEDIA event is ignored, and while loops remain the sound is kept. When done it frees
     * the slot through releaseSound. Example: stopSounds sets loopCount 0, the STOPPED event takes
     * it to -1, not above 0, so the sound is released.
     */
    @Override
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.DEVICE_UNAVAILABLE) || event.equals(PlayerListener.CLOSED)) {
            int i = 0;
            while (i < this.playerCount && this.players[i] != player) {
                i++;
            }
            if (i < this.playerCount && this.soundLooping[i]) {
                if (event.equals(PlayerListener.END_OF_MEDIA) && this.loopCount == -1) {
                    return;
                }
                if (--this.loopCount > 0) {
                    return;
                }
                this.soundLooping[i] = false;
                releaseSound(this.soundIds[i]);
            }
            this.soundPlaying = false;
        }
    }

    /**
     * Finds the slot holding soundId or takes a free one, loads the data once, creates a Player on
     * first use and prefetches it within the budget. Data from readResource get their type from
     * the midlet's soundFormat() minus 3; otherwise the first file found among SOUND_EXTENSIONS
     * decides the MIME type.
     */
    public int prepareSound(int soundId) throws MediaException, IOException {
        int slot = findSound(soundId);
        if (slot == -1) {
            slot = freeSlot();
            this.soundIds[slot] = (short) soundId;
            this.playCounts[slot] = 0;
        }
        if (this.streams[slot] == null) {
            byte[] data = GameMidlet.readResource(soundId);
            int type;
            if (data == null) {
                for (type = 0; type < SOUND_EXTENSIONS.length; type++) {
                    data = GameMidlet.readBytes(GameMidlet.resourceName(soundId, SOUND_EXTENSIONS[type]));
                    if (data != null) {
                        break;
                    }
                }
                if (data == null) {
                    throw new IOException();
                }
            } else {
                type = this.midlet.soundFormat() - 3;
            }
            this.bytesLoaded += data.length;
            this.streams[slot] = new ByteArrayInputStream(data);
            this.soundTypes[slot] = type;
        }
        // Rewinds the byte stream so a new Player reads from the start.
        this.streams[slot].reset();
        if (this.players[slot] == null) {
            this.players[slot] = Manager.createPlayer(this.streams[slot], SOUND_MIME_TYPES[this.soundTypes[slot]]);
            this.players[slot].addPlayerListener(this);
        }
        prefetchSound(slot);
        // Keeps the loading time out of the next frame's delta.
        resetTimer();
        return slot;
    }

    /**
     * Frees the slot by zeroing its id and drops its stream, taking its bytes off bytesLoaded.
     * playerCount shrinks only when the last slot is freed; inner gaps are reused by freeSlot.
     */
    public void releaseSound(int soundId) {
        int slot = findSound(soundId);
        if (slot != -1) {
            try {
                closeSound(slot, false);
                if (this.streams[slot] != null) {
                    // After reset, available() is the full data length, so the whole sound comes
                    // off bytesLoaded.
                    this.streams[slot].reset();
                    this.bytesLoaded -= this.streams[slot].available();
                }
                this.streams[slot] = null;
                this.soundIds[slot] = 0;
                if (slot == this.playerCount - 1) {
                    this.playerCount--;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the six slot arrays with ones of the new capacity and copies the first playerCount
     * entries.
     */
    private void growPlayers(int capacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldLooping = this.soundLooping;
        short[] oldIds = this.soundIds;
        short[] oldCounts = this.playCounts;
        InputStream[] oldStreams = this.streams;
        int[] oldTypes = this.soundTypes;
        this.players = new Player[capacity];
        this.soundIds = new short[capacity];
        this.soundLooping = new boolean[capacity];
        this.playCounts = new short[capacity];
        this.streams = new InputStream[capacity];
        this.soundTypes = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldLooping, 0, this.soundLooping, 0, this.playerCount);
            System.arraycopy(oldIds, 0, this.soundIds, 0, this.playerCount);
            System.arraycopy(oldCounts, 0, this.playCounts, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.streams, 0, this.playerCount);
            System.arraycopy(oldTypes, 0, this.soundTypes, 0, this.playerCount);
        }
        this.playerCapacity = capacity;
    }

    /**
     * Index of the first in-use slot with this id, or -1.
     */
    private int findSound(int soundId) {
        int i;
        for (i = 0; i < this.playerCount && this.soundIds[i] != soundId; i++) {
        }
        if (i < this.playerCount) {
            return i;
        }
        return -1;
    }

    /**
     * Reuses the first slot whose id is 0 or below, else appends one, growing the arrays by 5 when
     * full. Example: with capacity 5 and five used slots it grows to 10 and returns 5.
     */
    private int freeSlot() {
        int i;
        for (i = 0; i < this.playerCount && this.soundIds[i] > 0; i++) {
        }
        if (i == this.playerCount) {
            if (this.playerCount == this.playerCapacity) {
                growPlayers(this.playerCapacity + 5);
            }
            this.playerCount++;
        }
        return i;
    }

    /**
     * If no victim remains, the sound is not prefetched here, and start() prefetches it instead.
     */
    private void prefetchSound(int slot) {
        int playerState = this.players[slot].getState();
        if (playerState != Player.PREFETCHED && playerState != Player.STARTED) {
            // Evict the least played sounds until the budget allows another prefetch.
            while (this.prefetchedCount >= this.maxPrefetched || this.bytesLoaded > this.maxBytes) {
                int victim = -1;
                int lowest = Integer.MAX_VALUE;
                for (int i = 0; i < this.playerCount; i++) {
                    if (slot != i && this.players[i] != null) {
                        int otherState = this.players[i].getState();
                        // While bytesLoaded is over maxBytes any other loaded player can be
                        // evicted, not only prefetched ones. Ties keep the lowest index because
                        // the test is strict.
                        if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || this.bytesLoaded > this.maxBytes) && this.playCounts[i] < lowest) {
                            victim = i;
                            lowest = this.playCounts[i];
                        }
                    }
                }
                if (victim == -1) {
                    return;
                }
                closeSound(victim, this.closeOnEvict);
            }
            try {
                this.players[slot].prefetch();
                this.prefetchedCount++;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Frees a player's resources and lowers prefetchedCount if the player held them. With
     * stopFirst the player is stopped and deallocated but kept; otherwise it is closed and set to
     * null, so prepareSound must create a new one. Over the byte budget it always closes and also
     * drops the stream, taking its length off bytesLoaded.
     */
    private void closeSound(int slotIndex, boolean stopFirst) {
        int playerState = this.players[slotIndex].getState();
        if (playerState == Player.PREFETCHED || playerState == Player.STARTED) {
            this.prefetchedCount--;
        }
        if (this.bytesLoaded > this.maxBytes) {
            stopFirst = false;
        }
        if (stopFirst) {
            try {
                this.players[slotIndex].stop();
                this.players[slotIndex].deallocate();
            } catch (Exception e) {
            }
        } else {
            this.players[slotIndex].close();
            this.players[slotIndex] = null;
        }
        if (this.bytesLoaded > this.maxBytes) {
            try {
                this.streams[slotIndex].reset();
                this.bytesLoaded -= this.streams[slotIndex].available();
                this.streams[slotIndex] = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the LCDUI side: sound cache, commands, menu texts, help, about and credits forms, and
     * eight menu icons from images 6 to 13, each left null if it fails to load.
     */
    public void initGame(GameMidlet midlet) {
        prepare(midlet);
        buildCommands();
        this.aboutItemText = midlet.getText(2);
        this.optionsItemText = midlet.getText(19);
        this.highScoresItemText = midlet.getText(1);
        this.quitItemText = midlet.getText(9);
        this.helpItemText = midlet.getText(40);
        buildHelpForm();
        this.menuIcons = new Image[8];
        for (int i = 0; i < this.menuIcons.length; i++) {
            this.menuIcons[i] = loadImageSafe(6 + i);
        }
        buildAboutForm();
        buildCreditsForm();
    }

    /**
     * The help form also serves as the quit question: commandAction retitles it and treats OK as
     * quit.
     */
    public void buildHelpForm() {
        this.helpForm = new Form(this.midlet.getText(40));
        this.helpForm.append(this.midlet.getText(41));
        this.helpForm.addCommand(this.okCommand);
        this.helpForm.addCommand(this.returnCommand);
        this.helpForm.setCommandListener(this);
    }

    /**
     * Return and back are separate Command objects with the same label, text 12.
     */
    public void buildCommands() {
        this.okCommand = new Command(this.midlet.getText(35), Command.OK, 0);
        this.returnCommand = new Command(this.midlet.getText(12), Command.BACK, 0);
        this.backCommand = new Command(this.midlet.getText(12), Command.BACK, 0);
    }

    /**
     * The first item reads text 0 after a game was started, 13 when canContinue is true, else 31;
     * the help item appears only in those first two cases. commandAction matches selections
     * against these String fields with ==, so they must stay the same objects appended here.
     */
    public synchronized void buildMainMenu() {
        boolean canCont = canContinue();
        this.mainMenu = new List(this.midlet.getText(271), List.IMPLICIT);
        this.continueText = this.midlet.getText(this.gameStarted ? 0 : canCont ? 13 : 31);
        this.mainMenu.append(this.continueText, this.menuIcons[0]);
        if (canCont || this.gameStarted) {
            this.mainMenu.append(this.helpItemText, this.menuIcons[0]);
        }
        this.mainMenu.append(this.aboutItemText, this.menuIcons[1]);
        this.mainMenu.append(this.optionsItemText, this.menuIcons[2]);
        this.mainMenu.append(this.creditsItemText, this.menuIcons[7]);
        this.mainMenu.append(this.quitItemText, this.menuIcons[4]);
        this.mainMenu.setCommandListener(this);
        if (this.extraCommand != null) {
            this.mainMenu.addCommand(this.extraCommand);
        }
    }

    Image loadImageSafe(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) {
            return null;
        }
    }

    public void showHelp() {
        setCurrent(this.helpForm);
    }

    /**
     * Lists each score as "n. name value" from the midlet's tables.
     */
    public void showHighScores() {
        Form form = new Form(this.midlet.getText(1));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.midlet.scoreCount; i++) {
            sb.append(i + 1);
            sb.append(". ");
            sb.append(this.midlet.scoreNames[i]);
            sb.append(" ");
            sb.append(this.midlet.scoreValues[i]);
            sb.append("\n");
        }
        form.append(sb.toString());
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        setCurrent(form);
    }

    /**
     * Joins texts 200, 199 and 198, leaving out the last two when null.
     */
    public void buildAboutForm() {
        String str = this.midlet.getText(200);
        String str2 = this.midlet.getText(199);
        String str3 = this.midlet.getText(198);
        if (str2 != null) {
            str = new StringBuffer().append(str).append(str2).toString();
        }
        if (str3 != null) {
            str = new StringBuffer().append(str).append(str3).toString();
        }
        this.aboutForm = new Form(this.midlet.getText(2));
        appendText(this.aboutForm, str);
        this.aboutForm.setCommandListener(this);
        this.aboutForm.addCommand(this.backCommand);
    }

    public void buildCreditsForm() {
        this.creditsItemText = this.midlet.getText(10);
        this.creditsForm = new Form(this.midlet.getText(10));
        appendText(this.creditsForm, new StringBuffer().append(this.midlet.getText(201)).append(this.midlet.getText(42)).append(this.midlet.getText(46)).toString());
        this.creditsForm.setCommandListener(this);
        this.creditsForm.addCommand(this.backCommand);
    }

    /**
     * A failing append is dropped and leaves the form without text.
     */
    void appendText(Form form, String text) {
        try {
            form.append(text);
        } catch (Exception e) {
        }
    }

    public void showMainMenu() {
        setCurrent(this.mainMenu);
    }

    public void showGame() {
        setCurrent(this);
    }

    /**
     * Takes item 0 out and appends it again before showing the form; with the single text item
     * from buildAboutForm the content is unchanged.
     */
    public void showAbout() {
        Item item = this.aboutForm.get(0);
        this.aboutForm.delete(0);
        this.aboutForm.append(item);
        setCurrent(this.aboutForm);
    }

    public void showCredits() {
        setCurrent(this.creditsForm);
    }

    /**
     * Builds the options list in the order sfx, music, vibration, extra, then optionNames.
     * setOptionAndRefresh uses the option index as the list row, so rows match only while the
     * present options occupy the lowest indices in this order, as initOptions gives them.
     */
    public void buildOptionsMenu() {
        this.optionsList = new List(this.midlet.getText(19), List.IMPLICIT);
        if (this.sfxIndex != -1) {
            this.optionsList.append(this.midlet.getText(3), null);
        }
        if (this.musicIndex != -1) {
            this.optionsList.append(this.midlet.getText(4), null);
        }
        if (this.vibrationIndex != -1) {
            this.optionsList.append(this.midlet.getText(5), null);
        }
        if (this.extraIndex != -1) {
            this.optionsList.append(this.midlet.getText(6), null);
        }
        if (this.optionNames != null) {
            for (int i = 0; i < this.optionNames.length; i++) {
                this.optionsList.append(this.optionNames[i], null);
            }
        }
        this.optionsList.setCommandListener(this);
        this.optionsList.addCommand(this.backCommand);
        // Refreshes each row's icon from options.
        applyOptions(this.options);
        setCurrent(this.optionsList);
    }

    /**
     * Also updates the row icon once the list exists: menuIcons[6] for on, menuIcons[5] for off.
     */
    public void setOptionAndRefresh(int i, boolean value) {
        setOption(i, value);
        if (this.optionsList != null) {
            String string = this.optionsList.getString(i);
            this.optionsList.set(i, string, this.menuIcons[value ? 6 : 5]);
        }
    }

    public void onMenuItem(String item) {
    }

    /**
     * Handles every LCDUI command. A command within 500 ms of the last one is dropped. Quit first
     * asks through the help form, back and return go to savedState, OK on the help form starts the
     * game, options toggle on select, and main menu items start their state on a task thread.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (System.currentTimeMillis() - this.lastCommandTime < 500L) {
            return;
        }
        handleCommand(command, displayable);
        this.lastCommandTime = System.currentTimeMillis();
        if (displayable == this.mainMenu) {
            this.selectedItem = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
        }
        // Quitting, or helpCommand before a game outside the splash, opens the help form retitled
        // as a quit question.
        if ((displayable == this.mainMenu && this.selectedItem == this.quitItemText) || (command == this.helpCommand && !this.gameStarted && this.state != 7)) {
            this.savedState = this.state;
            this.selectedItem = this.quitItemText;
            this.helpForm.setTitle(this.quitItemText);
            setCurrent(this.helpForm);
            return;
        }
        // On that question OK quits; any other command restores the previous state and the help
        // title.
        if (displayable == this.helpForm && this.selectedItem == this.quitItemText) {
            if (command == this.okCommand) {
                quitApp();
            } else {
                setState(this.savedState);
                this.helpForm.setTitle(this.midlet.getText(40));
            }
            return;
        }
        // The state change runs on a new task thread through run().
        if (command == this.backCommand || command == this.returnCommand) {
            startTask(this.savedState);
            return;
        }
        if (command == this.okCommand) {
            if (displayable == this.helpForm) {
                openMenu();
                this.gameStarted = true;
                startTask(2);
            } else {
                setState(1);
            }
        }
        if (displayable == this.optionsList) {
            int selectedIndex = this.optionsList.getSelectedIndex();
            // Only the list's select command toggles an option.
            if (command != List.SELECT_COMMAND) {
                return;
            }
            setOptionAndRefresh(selectedIndex, !getOption(selectedIndex));
        } else if (displayable == this.mainMenu) {
            String string = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
            if (string == this.continueText) {
                startTask(2);
            } else if (string == this.helpItemText) {
                this.savedState = 1;
                showHelp();
            } else if (string == this.aboutItemText) {
                startTask(4);
            } else if (string == this.highScoresItemText) {
                startTask(3);
            } else if (string == this.creditsItemText) {
                startTask(5);
            } else if (string == this.optionsItemText) {
                startTask(6);
            } else if (string == this.quitItemText) {
                quitApp();
            } else {
                onMenuItem(string);
            }
        }
    }

    /**
     * run() recognises the new thread as taskThread and calls setState(taskState).
     */
    public void startTask(int taskState) {
        this.taskState = taskState;
        this.taskThread = new Thread(this);
        this.taskThread.start();
    }

    /**
     * Entry of every thread built with this as target; only the current task thread changes state,
     * all others go to runWorker.
     */
    public void run() {
        if (Thread.currentThread() == this.taskThread) {
            setState(this.taskState);
        } else {
            runWorker();
        }
    }

    public void startApp(GameMidlet midlet) {
        initGame(midlet);
    }

    public void initMidlet(GameMidlet midlet) throws IOException {
        startApp(midlet);
    }

    /**
     * Always false here, so the main menu offers text 31 and no help until a game was started.
     */
    public boolean canContinue() {
        return false;
    }

    /**
     * Loads the bitmap font, 8 by 10 frames from image 68 with per-letter trims from resource 88,
     * and the popup limits, reporting progress as it goes. Setting raceReady keeps the first tick
     * from starting a race before a track is chosen.
     */
    public void loadAssets() throws IOException {
        Image fontImage = loadImage(68);
        this.letterSprites = new Sprite(fontImage, 8, 10);
        this.letterWidths = GameMidlet.readResource(88);
        this.textHeight = 10;
        this.gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        setProgress(50);
        this.achieved = 0;
        this.hintIndex = -1;
        this.elapsedMs = 0;
        this.returnMenu = 7;
        this.popupLimit = 120;
        this.hintPopupLimit = 92;
        setProgress(75);
        setProgress(100);
        this.raceReady = true;
    }

    public void collectGarbage() {
        System.gc();
    }

    /**
     * Loads what the race needs on the first tick: HUD and track images, cars, shape, pit-lane and
     * obstacle tables and the saved progress, then shows the in-game menu (mode 8). It first drops
     * the main menu, about and credits forms; rebuildMenus creates them again on the way back.
     */
    public void loadLevel() throws IOException {
        this.mainMenu = null;
        this.aboutForm = null;
        this.creditsForm = null;
        // Far more than four stepLoad calls follow, so paintLoadScreen draws only during the first
        // four, each showing a quarter more of the bar.
        this.loadSteps = 4;
        this.gameMode = 11;
        this.loadStep = 0;
        repaintFrame();
        // Bit 0, which keyMask sets for the 0 key.
        this.keyMaskAction = 1;
        this.rainIcon = loadImage(75);
        this.lockedImage = loadImage(76);
        this.lockIcon = loadImage(77);
        collectGarbage();
        // Images 48 to 59, one per piece shape.
        this.pieceImages = new Image[12];
        for (int i = 0; i < 12; i++) {
            this.pieceImages[i] = loadImage(48 + i);
            stepLoad();
        }
        this.lightsImage = loadImage(36);
        stepLoad();
        this.slotsBackground = loadImage(37);
        stepLoad();
        this.gaugeImage = loadImage(38);
        stepLoad();
        this.meterFrame = loadImage(39);
        stepLoad();
        this.startBanner = loadImage(40);
        stepLoad();
        this.poleImage = loadImage(41);
        stepLoad();
        this.gearImage = loadImage(42);
        stepLoad();
        this.percentDigits = loadImage(43);
        stepLoad();
        this.energyIcon = loadImage(44);
        stepLoad();
        this.speedBarImage = loadImage(45);
        stepLoad();
        Image digitImage = loadImage(46);
        this.digitSprites = new Sprite(digitImage, 7, 7);
        stepLoad();
        collectGarbage();
        this.startTrackImage = loadImage(64);
        stepLoad();
        this.gridTopImage = loadImage(65);
        stepLoad();
        this.gridImage = loadImage(66);
        stepLoad();
        this.tileImage = loadImage(72);
        stepLoad();
        this.overlayImage = loadImage(78);
        stepLoad();
        // Images 128 to 145; objects and obstacleTypes index into this array.
        this.objectImages = new Image[18];
        for (int i = 0; i < 18; i++) {
            this.objectImages[i] = loadImage(128 + i);
            stepLoad();
        }
        collectGarbage();
        collectGarbage();
        // All six cars share one image; the index tells them apart.
        this.cars = new Car[6];
        Image carImage = loadImage(33);
        for (int i = 0; i < 6; i++) {
            this.cars[i] = new Car(carImage, this, i);
        }
        stepLoad();
        collectGarbage();
        this.pointsTable = GameMidlet.readResource(85);
        this.carColors = GameMidlet.readInts(87);
        this.rainRanges = GameMidlet.readResource(90);
        this.pieceShapes = new short[12][23];
        short[] shapeData = GameMidlet.readShorts(80);
        stepLoad();
        // Each piece shape: 4 corner points, then its exit offset and the edge equations of its outline.
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 9; j++) {
                this.pieceShapes[i][j] = shapeData[i * 9 + j];
            }
            // Exit offset: midpoint of corners 0 and 1 minus midpoint of corners 2 and 3. For a
            // 48-pixel square with corners (0,0), (48,0), (48,48), (0,48) that is (24,0) - (24,48)
            // = (0,-48).
            int exitX = (this.pieceShapes[i][0] + this.pieceShapes[i][2]) / 2 - (this.pieceShapes[i][4] + this.pieceShapes[i][6]) / 2;
            int exitY = (this.pieceShapes[i][1] + this.pieceShapes[i][3]) / 2 - (this.pieceShapes[i][5] + this.pieceShapes[i][7]) / 2;
            this.pieceShapes[i][9] = (short) exitX;
            this.pieceShapes[i][10] = (short) exitY;
            int corner = 0;
            int edge = 0;
            short[] shape = this.pieceShapes[i];
            do {
                // Edge from corner k to the next one, wrapping after the corner at index 6: a = yk
                // - yk+1, b = xk+1 - xk, c = xk * yk+1 - yk * xk+1. For the square's first edge
                // this gives 0, 48, 0, so a point is on the inner side when 48 * y >= 0.
                this.pieceShapes[i][11 + edge * 3] = (short) (shape[corner + 1] - shape[corner != 6 ? corner + 3 : 1]);
                this.pieceShapes[i][12 + edge * 3] = (short) (shape[corner != 6 ? corner + 2 : 0] - shape[corner]);
                this.pieceShapes[i][13 + edge * 3] = (short) (shape[corner] * shape[corner != 6 ? corner + 3 : 1]
                        - shape[corner + 1] * shape[corner != 6 ? corner + 2 : 0]);
                corner += 2;
                edge++;
            } while (corner < 8);
        }
        collectGarbage();
        this.pitLanePolys = GameMidlet.readShorts(83);
        stepLoad();
        short[] obstacleData = GameMidlet.readShorts(81);
        stepLoad();
        // Triples: image id plus 128, width, height.
        int count = obstacleData.length / 3;
        this.obstacleTypes = new short[count][3];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 3; j++) {
                this.obstacleTypes[i][j] = obstacleData[i * 3 + j];
            }
        }
        this.selectedTrack = 0;
        // Sized for six cars, the most any race uses.
        this.finishOrder = new int[6];
        this.finishMillis = new int[6];
        this.finishSeconds = new int[6];
        this.finishMinutes = new int[6];
        collectGarbage();
        this.lines = new Vector();
        // Restores unlocks and seen messages before the menu can check them.
        loadProgress();
        this.gameMode = 8;
        // Stops tick from calling this again.
        this.assetsLoaded = true;
        this.redraw = true;
        this.inputTimer = 0L;
        resetTimer();
    }

    /**
     * Index 0 sets every unlock bit; index 1 puts car 0 on lap 5, the last of six.
     */
    public void applyCheat(int index) {
        if (index == 0) {
            this.unlocked = -1;
        } else if (index == 1) {
            this.cars[0].lap = 5;
        }
    }

    /**
     * Clears hudDrawn so updateCountdown waits until the race view is drawn again, and shows
     * in-game menu 208.
     */
    public void openMenu() {
        this.hidden = false;
        this.hudDrawn = false;
        setMenu(208);
    }

    /**
     * Called when the game state is entered again. It drops the about and credits forms and
     * reshows the pending menu in mode 8; in other modes it restarts the music of modes 2 and 3
     * and closes any open popup, returning to prevMode.
     */
    public void resetMenu() {
        this.hidden = false;
        this.hudDrawn = false;
        if (this.aboutForm != null) {
            this.aboutForm = null;
        }
        if (this.creditsForm != null) {
            this.creditsForm = null;
        }
        if (this.gameMode == 8) {
            if (this.pendingMenu == 0) {
                this.pendingMenu = 208;
            }
            setMenu(this.pendingMenu);
        }
        if (this.gameMode != 8) {
            stopAllSounds();
            // Restarts the looping music of modes 2 and 3 after stopAllSounds.
            if (this.gameMode == 2 || this.gameMode == 3) {
                playEvent(0, 253, -1, true);
            }
            if (this.gameMode == 9) {
                this.gameMode = this.prevMode;
                if (this.prevMode == 0) {
                    // A start hint was open: clearing achieved bits 0 to 7 replays the hints from
                    // the first, and the countdown resumes after a 250 ms wait.
                    if (this.hintIndex >= -1 && this.hintIndex <= 7) {
                        this.hintIndex = -1;
                        this.achieved &= ~0xff;
                        this.skipCountdownWait = true;
                        this.lampsLit = 0;
                    }
                    // The start choice was open: choiceIndex -1 makes updateCountdown show it
                    // again.
                    if (this.centered) {
                        this.choiceIndex = -1;
                        this.skipCountdownWait = true;
                    }
                }
                // Closing the start choice opened from mode 2 goes straight to the race.
                if (this.prevMode == 2 && this.centered) {
                    this.gameMode = 1;
                    this.skipRaceWait = true;
                    this.choiceIndex = -1;
                }
            }
            if (this.gameMode == 0) {
                this.lampsLit = 0;
            }
        }
    }

    /**
     * One game step: lazy loading, pending race resets, then the updater for gameMode. Anything
     * thrown is kept as text in loopError, so gameThreadLoop keeps running.
     */
    public void tick(long delta) {
        this.frameCounter += 1L;
        // frameCounter goes back to 0 on every call, so this branch runs each time and fullRedraw
        // is set every frame.
        if (this.frameCounter == 1L) {
            this.frameCounter = 0L;
            this.fullRedraw = true;
            this.frameStarted = true;
        } else {
            this.fullRedraw = false;
            this.frameStarted = true;
        }
        try {
            // A failed load leaves assetsLoaded false and is tried again next tick.
            if (!this.assetsLoaded) {
                try {
                    loadLevel();
                } catch (Exception e) {
                }
            }
            if (this.reloadAssets) {
                try {
                    loadLevel();
                } catch (Exception e) {
                }
                this.reloadAssets = false;
            }
            if (!this.raceReady) {
                startRace(this.selectedTrack);
                this.pendingReset = false;
                this.pendingTrackLoad = false;
                this.pendingRestart = false;
                this.frameKeys = 0L;
            } else {
                if (this.pendingReset) {
                    releaseGame();
                    releaseMenus();
                    onResetRace();
                    this.pendingReset = false;
                }
                if (this.pendingRestart) {
                    releaseGame();
                    releaseMenus();
                    onRestartRace();
                    this.pendingRestart = false;
                }
                if (this.pendingTrackLoad) {
                    loadTrack(this.selectedTrack);
                    this.pendingTrackLoad = false;
                }
            }
            // Long stalls are capped: a delta of 400 ms or more counts as 200, so after a 1500 ms
            // pause the race moves on by only 200 ms.
            if (delta >= 400L) {
                delta = 200L;
            }
            this.lastDelta = delta;
            this.elapsedMs = (int) (this.elapsedMs + delta);
            switch (this.gameMode) {
                case 0:
                    this.fullRedraw = true;
                    // Right after a popup closes, this frame only waits 250 ms instead of
                    // updating.
                    if (this.skipCountdownWait) {
                        this.skipCountdownWait = false;
                        try {
                            Thread.sleep(250L);
                            break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    updateCountdown(delta);
                    break;
                case 1:
                    if (this.skipRaceWait) {
                        this.skipRaceWait = false;
                        try {
                            Thread.sleep(250L);
                            break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    updateRace(delta);
                    break;
                // The race keeps running under modes 2 and 3, with the player's car held still by
                // updateRace.
                case 2:
                    updateSlots(delta);
                    updateRace(delta);
                    break;
                case 3:
                    updateNitro(delta);
                    updateRace(delta);
                    break;
                case 4:
                    updateTrackSelect();
                    break;
                case 5:
                    updateResults();
                    break;
                case 6:
                    updateStandings();
                    break;
                case 7:
                    updateTrackPreview();
                    break;
                case 8:
                    updateMenu();
                    break;
                case 9:
                    this.fullRedraw = true;
                    updatePopup(delta);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            this.loopError = new StringBuffer().append(" ").append(e).toString();
        }
    }

    /**
     * Runs the start sequence once the race view has been drawn. It first shows, one per call,
     * each start hint not yet seen, then applies the start choice to car 0's gear. After that a
     * lamp lights every 1000 ms, and the sixth step starts the race with 2500 ms for the lamps to
     * slide away.
     */
    public void updateCountdown(long deltaMs) {
        if (!this.hudDrawn) {
            return;
        }
        if (this.hintIndex <= 7) {
            this.hintIndex++;
            // Skips hints 5 and 6 in raceType 1, hint 6 in raceType 2, and hints already seen.
            while ((this.hintIndex == 6 || this.hintIndex == 5) && this.raceType == 1 || this.hintIndex == 6 && this.raceType == 2
                    || (this.achieved & 1 << this.hintIndex) != 0) {
                this.hintIndex++;
            }
            if (this.hintIndex <= 7) {
                // The popup (mode 9) halts this method until it closes; the seen bit is saved so
                // the hint never repeats.
                showMessageId(249 + this.hintIndex, 0, this.hintPopupLimit);
                this.achieved |= 1 << this.hintIndex;
                saveProgress();
                return;
            }
            // With no hint left, pushing the index past 7 makes later calls go straight to the
            // start choice.
            this.hintIndex++;
            return;
        }
        if (this.choiceIndex == -1) {
            this.centered = true;
            // Text 241 with two choices; showText skips the popup and takes choice 0 when
            // rainChance is 0.
            showText(getString(241), 2, this.popupLimit);
        } else if (this.choiceIndex >= 0) {
            // Choice 0 gives gear 0, choice 1 gear 1; -2 keeps this from running again.
            this.cars[0].gear = this.choiceIndex == 0 ? 0 : 1;
            this.choiceIndex = -2;
        }
        this.countdown -= deltaMs;
        // Example: from startRace's 1000, lamps light at about 1, 2, 3, 4 and 5 seconds, and the
        // sixth step at 6 seconds starts the race.
        if (this.countdown <= 0L) {
            this.countdown = 1000L;
            this.lampsLit++;
            playEvent(0, 243, 1, true);
        }
        if (this.lampsLit == 6) {
            this.lampsLit = 0;
            this.countdown = 2500L;
            playEvent(0, 244, 1, true);
            this.gameMode = 1;
        }
    }

    /**
     * Each turn asks for one digit key in one of four slots. Pressing that key, or letting
     * slotTimer run out, marks the slot done and spins a new one; after four slots the game moves
     * to mode 3. millis and seconds run the clock shown on this screen.
     */
    public void updateSlots(long deltaMs) {
        this.tickCounter += 1L;
        // tickCounter cycles 0, 1, 2 and back to 0, so the music request goes out every second
        // frame.
        if (this.tickCounter == 2L) {
            playMusic(253);
            this.tickCounter = 0L;
        }
        this.frameKeys = getKeys();
        if (this.choiceIndex >= 0) {
            this.cars[0].gear = this.choiceIndex == 0 ? 0 : 1;
        }
        this.millis = (int) (this.millis + deltaMs);
        if (this.millis >= 1000) {
            this.seconds++;
            this.millis -= 1000;
        }
        // Uses held keys rather than new presses; digit d is bit d of the mask, so the 7 key
        // answers a 7.
        if ((this.frameKeys & 1 << this.digit) != 0L) {
            this.usedSlots += 1 << this.slotIndex;
            this.slotsDone++;
            if (this.slotsDone == 4) {
                this.gameMode = 3;
                this.slotTimer = 0;
                return;
            }
            spinSlots();
            return;
        }
        this.slotTimer = (int) (this.slotTimer - deltaMs);
        if (this.slotTimer <= 0) {
            this.usedSlots += 1 << this.slotIndex;
            this.slotsDone++;
            if (this.slotsDone == 4) {
                this.gameMode = 3;
                this.slotTimer = 0;
                return;
            }
            spinSlots();
        }
    }

    /**
     * Gives the next slot 3000 ms, a digit different from the last one and a slot not yet used;
     * after the second slot it also avoids the slot just finished.
     */
    public void spinSlots() {
        this.slotTimer = 3000;
        int previousDigit = this.digit;
        do {
            this.digit = GameMidlet.random(10);
        } while (this.digit == previousDigit);
        int previousSlot = this.slotIndex;
        do {
            this.slotIndex = GameMidlet.random(4);
        } while ((this.usedSlots & 1 << this.slotIndex) != 0 || this.slotsDone > 1 && this.slotIndex == previousSlot);
    }

    /**
     * Charges car 0's energy while power is kept up by releases of the 5 key. Energy grows by 2 *
     * power * power * delta / 1000, so at power 30 and 50 ms that is 90 per frame. Full energy
     * (10000) or bit 14 returns to the race.
     */
    public void updateNitro(long deltaMs) {
        this.tickCounter += 1L;
        if (this.tickCounter == 2L) {
            playMusic(253);
            this.tickCounter = 0L;
        }
        this.frameKeys = getKeys();
        long current = this.frameKeys;
        // Drops the 5 key's bits 0x100020 when they were already held last frame.
        this.frameKeys -= this.frameKeys & this.prevKeys & 0x100020L;
        this.prevKeys = current;
        // The first visit only shows message 258 and saves it as seen.
        if ((this.achieved & 0x200) == 0) {
            this.achieved |= 0x200;
            showMessageId(258, 0, this.popupLimit);
            saveProgress();
            return;
        }
        this.slotTimer = (int) (this.slotTimer + deltaMs);
        this.millis = (int) (this.millis + deltaMs);
        if (this.millis >= 1000) {
            this.seconds++;
            this.millis -= 1000;
        }
        // power decays by one whenever slotTimer passes 1000 - power * 10 ms, never below 10; at
        // power 30 that is after more than 700 ms.
        if (this.slotTimer > 1000 - this.power * 10) {
            if (this.power > 10) {
                this.power--;
            }
            this.slotTimer = 0;
        }
        Car car = this.cars[0];
        car.energy = (int) (car.energy + 2 * this.power * this.power * deltaMs / 1000L);
        if (this.cars[0].energy > 10000) {
            this.cars[0].energy = 10000;
            this.gameMode = 1;
            this.passedHalfway = false;
            stopAllSounds();
        }
        if ((this.frameKeys & 0x4000L) != 0L) {
            this.gameMode = 1;
            this.passedHalfway = false;
            stopAllSounds();
            return;
        }
        // Makes the next action key in applyInput clear this instead of using the boost.
        this.subMode = 3;
    }

    /**
     * Shows the next cup track. Confirm (bit 14, bit 20 or the 5 key's bit 5) starts it; back
     * returns to the cup menu only before the first race.
     */
    public void updateTrackPreview() {
        this.frameKeys = getKeys();
        long current = this.frameKeys;
        // Leaves only keys pressed since the last frame: a key held over two frames gives 0 here.
        this.frameKeys -= this.frameKeys & this.prevKeys;
        this.prevKeys = current;
        this.tickCounter += 1L;
        if (this.tickCounter == 2L) {
            playMusic(250);
            this.tickCounter = 0L;
        }
        // A press of 0, 1, 3, 4, 6, 7 or 9 (bits in 0x2DB) discards the whole frame's input.
        if ((this.frameKeys & 0x2dbL) != 0L) {
            this.frameKeys = 0L;
        }
        if ((this.frameKeys & 0x4000L) != 0L || (this.frameKeys & 0x100000L) != 0L || (this.frameKeys & 0x20L) != 0L) {
            startRace(this.selectedTrack);
        }
        // Back (bit 15) returns to cup select only before the first cup race, when the track is
        // cup * 3.
        if ((this.frameKeys & 0x8000L) != 0L && this.selectedTrack == this.selectedCup * 3) {
            setMenu(210);
        }
    }

    /**
     * Cycles through the nine tracks, loading each one's best time, and starts the race on confirm
     * unless its group is locked. Movement comes from bits 16 to 19, which the 2 and 8 keys and
     * codes 1, 2, 5 and 6 give; the 4 and 6 keys also carry bits in 0x2DB, so their frames are
     * discarded first.
     */
    public void updateTrackSelect() {
        this.frameKeys = getKeys();
        long current = this.frameKeys;
        this.frameKeys -= this.frameKeys & this.prevKeys;
        this.prevKeys = current;
        int previousTrack = this.selectedTrack;
        this.tickCounter += 1L;
        if (this.tickCounter == 2L) {
            playMusic(250);
            this.tickCounter = 0L;
        }
        if ((this.frameKeys & 0x2dbL) != 0L) {
            this.frameKeys = 0L;
        }
        if ((this.frameKeys & 0x80000L) != 0L || (this.frameKeys & 0x20000L) != 0L || (this.frameKeys & 0x100L) != 0L || (this.frameKeys & 0x40L) != 0L) {
            this.selectedTrack++;
        }
        if ((this.frameKeys & 0x40000L) != 0L || (this.frameKeys & 0x10000L) != 0L || (this.frameKeys & 4L) != 0L || (this.frameKeys & 0x10L) != 0L) {
            this.selectedTrack--;
        }
        // Example: a step forward from track 8 gives 9, wrapped to 0.
        if (this.selectedTrack >= 9) {
            this.selectedTrack -= 9;
        }
        if (this.selectedTrack < 0) {
            this.selectedTrack += 9;
        }
        if (previousTrack != this.selectedTrack) {
            loadRecord(this.selectedTrack);
            this.redraw = true;
        }
        if ((this.frameKeys & 0x4000L) != 0L || (this.frameKeys & 0x100000L) != 0L || (this.frameKeys & 0x20L) != 0L) {
            // Tracks 3 to 5 need unlock bit 1 and tracks 6 to 8 need bit 2; otherwise message 230
            // or 231 shows.
            if (this.selectedTrack / 3 == 1 && (this.unlocked & 1) == 0) {
                showMessageId(230, 0, this.popupLimit);
                return;
            }
            if (this.selectedTrack / 3 == 2 && (this.unlocked & 2) == 0) {
                showMessageId(231, 0, this.popupLimit);
                return;
            }
            startRace(this.selectedTrack);
        }
        if ((this.frameKeys & 0x8000L) != 0L) {
            setMenu(208);
        }
    }

    /**
     * Outside a cup (selectedCup -1), confirm returns to track select; in a cup it scores the race
     * and shows standings. After the third race, car 0 leading on points unlocks rewards: cup 0
     * bits 1 and 4, cup 1 bit 2, cup 2 bit 8. A first unlock gets its own message; otherwise 235
     * shows. A cup not led by car 0 shows 270.
     */
    public void updateResults() {
        this.frameKeys = getKeys();
        long current = this.frameKeys;
        this.frameKeys -= this.frameKeys & this.prevKeys;
        this.prevKeys = current;
        if ((this.frameKeys & 0x2dbL) != 0L) {
            this.frameKeys = 0L;
        }
        // Music 251 when car 0 did not win, 254 when it did.
        this.tickCounter += 1L;
        if (this.tickCounter == 2L) {
            if (this.finishOrder[0] != 0) {
                playMusic(251);
            } else {
                playMusic(254);
            }
            this.tickCounter = 0L;
        }
        if ((this.frameKeys & 0x4000L) != 0L || (this.frameKeys & 0x100000L) != 0L || (this.frameKeys & 0x20L) != 0L) {
            if (this.selectedCup == -1 && (this.raceType == 0 || this.raceType == 1 || this.raceType == 2)) {
                this.gameMode = 4;
                playMusic(250);
            } else if (this.selectedCup != -1) {
                rankCars();
                this.gameMode = 6;
                if (this.cupRace >= 3) {
                    int messageId = 235;
                    if (this.finishOrder[0] == 0) {
                        if (this.selectedCup == 0) {
                            if ((this.unlocked & 1) == 0) {
                                messageId = 236;
                            }
                            this.unlocked |= 1;
                            this.unlocked |= 4;
                        } else if (this.selectedCup == 1) {
                            if ((this.unlocked & 2) == 0) {
                                messageId = 237;
                            }
                            this.unlocked |= 2;
                        } else if (this.selectedCup == 2) {
                            if ((this.unlocked & 8) == 0) {
                                messageId = 238;
                            }
                            this.unlocked |= 8;
                        }
                    } else {
                        messageId = 270;
                    }
                    // New unlock bits are saved before the message shows.
                    saveProgress();
                    playEvent(0, 252, 1, true);
                    showMessageId(messageId, 0, this.popupLimit);
                }
            }
        }
    }

    /**
     * In-game menu: up and down move the highlight with wrap-around, and confirm acts on the item.
     * In menu 208, 203 starts a free race, 204 and 205 other race kinds once unlocked, 206 opens
     * the cup menu 210 and 207 goes back to the title. Menu 210 starts a cup with 211 to 213 or
     * returns with 207, and first visits show a one-time message.
     */
    public void updateMenu() {
        // Requested every frame; playMusic ignores it while 250 is already the last sound started.
        playMusic(250);
        this.frameKeys = getKeys();
        long current = this.frameKeys;
        this.frameKeys -= this.frameKeys & this.prevKeys;
        this.prevKeys = current;
        // Drops the input of the first frame after paintLoadScreen ran.
        if (this.subMode == 11) {
            this.frameKeys = 0L;
            this.subMode = 0;
        }
        if ((this.frameKeys & 0x2dbL) != 0L) {
            this.frameKeys = 0L;
        }
        if ((this.frameKeys & 0x80000L) != 0L || (this.frameKeys & 0x100L) != 0L) {
            this.menuIndex++;
        }
        if ((this.frameKeys & 0x40000L) != 0L || (this.frameKeys & 4L) != 0L) {
            this.menuIndex--;
        }
        // Example: moving up from row 0 of five goes to row 4.
        if (this.menuIndex < 0) {
            this.menuIndex = this.menuItems.length - 1;
        } else if (this.menuIndex >= this.menuItems.length) {
            this.menuIndex = 0;
        }
        if ((this.frameKeys & 0x100000L) != 0L || (this.frameKeys & 0x20L) != 0L || (this.frameKeys & 0x4000L) != 0L) {
            if (this.menuId == 208) {
                if (this.menuItems[this.menuIndex] == 203) {
                    this.selectedCup = -1;
                    this.gameMode = 4;
                    this.raceType = 0;
                    this.menuItems = null;
                    if ((this.achieved & 0x400) == 0) {
                        this.achieved |= 0x400;
                        showMessageId(259, 0, this.popupLimit);
                        saveProgress();
                    }
                } else if (this.menuItems[this.menuIndex] == 204) {
                    if ((this.unlocked & 4) != 0) {
                        this.gameMode = 4;
                        this.selectedCup = -1;
                        this.raceType = 1;
                        loadRecord(this.selectedTrack);
                        this.menuItems = null;
                        if ((this.achieved & 0x800) == 0) {
                            this.achieved |= 0x800;
                            showMessageId(260, 0, this.popupLimit);
                            saveProgress();
                        }
                    } else {
                        showMessageId(228, 0, this.popupLimit);
                    }
                } else if (this.menuItems[this.menuIndex] == 205) {
                    if ((this.unlocked & 8) != 0) {
                        this.gameMode = 4;
                        this.selectedCup = -1;
                        this.raceType = 2;
                        this.menuItems = null;
                        if ((this.achieved & 0x1000) == 0) {
                            this.achieved |= 0x1000;
                            showMessageId(261, 0, this.popupLimit);
                            saveProgress();
                        }
                    } else {
                        showMessageId(229, 0, this.popupLimit);
                    }
                } else {
                    if (this.menuItems[this.menuIndex] == 206) {
                        setMenu(210);
                        if ((this.achieved & 0x2000) == 0) {
                            this.achieved |= 0x2000;
                            showMessageId(262, 0, this.popupLimit);
                            saveProgress();
                        }
                        return;
                    }
                    if (this.menuItems[this.menuIndex] == 207) {
                        this.menuItems = null;
                        this.returnMenu = 208;
                        try {
                            // Waits 500 ms before leaving to the title.
                            Thread.sleep(500L);
                            showTitle();
                            this.pendingMenu = 0;
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (this.menuId == 210) {
                if (this.menuItems[this.menuIndex] == 211) {
                    selectCup(0);
                } else if (this.menuItems[this.menuIndex] == 212) {
                    if ((this.unlocked & 1) != 0) {
                        selectCup(1);
                    } else {
                        showMessageId(226, 0, this.popupLimit);
                    }
                } else if (this.menuItems[this.menuIndex] == 213) {
                    if ((this.unlocked & 2) != 0) {
                        selectCup(2);
                    } else {
                        showMessageId(227, 0, this.popupLimit);
                    }
                } else if (this.menuItems[this.menuIndex] == 207) {
                    setMenu(208);
                }
            }
        }
    }

    /**
     * After three races, confirm returns to the title; otherwise the next track is cup * 3 + races
     * done.
     */
    public void updateStandings() {
        this.frameKeys = getKeys();
        long current = this.frameKeys;
        this.frameKeys -= this.frameKeys & this.prevKeys;
        this.prevKeys = current;
        if ((this.frameKeys & 0x2dbL) != 0L) {
            this.frameKeys = 0L;
        }
        this.tickCounter += 1L;
        if (this.tickCounter == 2L) {
            if (this.finishOrder[0] != 0) {
                playMusic(251);
            } else {
                playMusic(254);
            }
            this.tickCounter = 0L;
        }
        if ((this.frameKeys & 0x4000L) != 0L || (this.frameKeys & 0x100000L) != 0L || (this.frameKeys & 0x20L) != 0L) {
            if (this.cupRace >= 3) {
                showTitle();
                this.pendingMenu = 0;
            } else {
                // Example: cup 1 after two races continues on track 1 * 3 + 2 = 5.
                this.selectedTrack = this.selectedCup * 3 + this.cupRace;
                this.gameMode = 7;
                playMusic(250);
            }
        }
    }

    /**
     * Advances the race by deltaMs: clock, timers, player input, AI, movement, collisions, camera
     * and weather, then ranks. When car 0 has finished, or a raceType 2 race is down to place 0,
     * it fills the result places and switches to mode 5.
     */
    public void updateRace(long deltaMs) {
        long input = 0L;
        if (this.gameMode == 1) {
            long keys = getKeys();
            // Bits 10 and 11, from star and pound, count only on the frame they appear; all other
            // keys act every frame they are held.
            input = keys - (keys & this.prevKeys & 0xc00L);
            this.prevKeys = keys;
        }
        this.raceTicks = (int) (this.raceTicks + deltaMs);
        this.animFrame = this.raceTicks;
        this.clockMs = (int) (this.clockMs + deltaMs);
        if (this.clockMs >= 1000) {
            this.clockMs -= 1000;
            this.clockSec++;
            if (this.clockSec >= 60) {
                this.clockSec -= 60;
                this.clockMin++;
            }
            // Updated only when a second passes; formatTime with ms -1 gives m:ss.
            this.timeText = formatTime(this.clockMin, this.clockSec, -1);
        }
        this.countdown -= deltaMs;
        if (this.reverseDelay > 0L) {
            this.reverseDelay -= deltaMs;
        }
        if (this.cooldown > 0) {
            this.cooldown = (int) (this.cooldown - deltaMs);
        }
        if (!this.cars[0].finished && (this.raceType != 2 || this.eliminationPlace != 0)) {
            // Input is read only in mode 1, not while the mode 2 or 3 screen is up.
            if (this.playerControlled && this.gameMode == 1) {
                applyInput(input);
                if (this.cars[0].progress > this.trackLength / 2) {
                    this.passedHalfway = true;
                }
            }
            // raceType 1 has no other drivers, so no AI runs.
            if (this.raceType != 1) {
                for (int i = this.carCount - 1; i >= 0; i--) {
                    if (i != 0 || !this.playerControlled) {
                        this.cars[i].drive(deltaMs);
                    }
                }
            }
            for (int i = 0; i < this.carCount; i++) {
                // Car 0 under player control stays still outside mode 1; every other unfinished
                // car moves.
                if (!this.cars[i].finished && (this.gameMode == 1 || !this.playerControlled || i != 0) && (this.raceType != 1 || i != 1)) {
                    this.cars[i].move(deltaMs);
                }
            }
            updateCollisions();
            // Positions are 10-bit fixed point; shifting by 10 gives pixels.
            this.cameraX = (int) (this.cars[this.playerIndex].posX >> 10);
            this.cameraY = (int) (this.cars[this.playerIndex].posY >> 10);
            updateWeather(deltaMs);
            if (this.viewOffsetX != this.targetOffsetX) {
                // Example: a speed of 512 per ms over 40 ms adds 20480, which is 20 pixels; the
                // offset is clamped once it passes the target.
                this.viewOffsetX += (int) (this.offsetSpeedX * deltaMs);
                if (this.offsetSpeedX > 0 && this.viewOffsetX > this.targetOffsetX || this.offsetSpeedX < 0 && this.viewOffsetX < this.targetOffsetX) {
                    this.viewOffsetX = this.targetOffsetX;
                }
            }
            if (this.viewOffsetY != this.targetOffsetY) {
                this.viewOffsetY += (int) (this.offsetSpeedY * deltaMs);
                if (this.offsetSpeedY > 0 && this.viewOffsetY > this.targetOffsetY || this.offsetSpeedY < 0 && this.viewOffsetY < this.targetOffsetY) {
                    this.viewOffsetY = this.targetOffsetY;
                }
            }
            sortCars();
            return;
        }
        updateRankings();
        this.gameMode = 5;
    }

    /**
     * Draws the screen for gameMode when fullRedraw is set. Modes 0, 1 and 10 draw the track view:
     * a green field, track pieces and objects from the grid cells around the camera, the fixed
     * start area around the world origin, the cars, the start lamps, rain and the HUD.
     */
    public void paintMode(Graphics graphics) {
        if (this.gameMode == 11 || this.gameMode == 9 || this.gameMode == 0) {
            this.fullRedraw = true;
        }
        if (!this.fullRedraw) {
            return;
        }
        graphics.setFont(this.gameFont);
        switch (this.gameMode) {
            case 0:
            case 1:
            case 10: {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Screen position of world point (0, 0). Example: camera at 500 with the view
                // offset at half the width (88) gives -412, so a piece at x 500 is drawn at 88.
                int offsetX = -this.cameraX + (this.viewOffsetX >> 10);
                int offsetY = -this.cameraY + (this.viewOffsetY >> 10);
                graphics.setColor(6848568);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // Camera's top-left corner relative to the grid origin; dividing by the screen
                // size gives the first cell, and one more cell right and down covers the rest.
                // Example: left 300 covers columns 1 to 2.
                int left = this.cameraX - (this.viewOffsetX >> 10) - this.pieceMinX;
                int top = this.cameraY - (this.viewOffsetY >> 10) - this.pieceMinY;
                int firstCol = Math.max(0, left / this.screenWidth);
                int firstRow = Math.max(0, top / this.screenHeight);
                int lastCol = Math.min(this.pieceCellsX - 1, (left + this.screenWidth) / this.screenWidth);
                int lastRow = Math.min(this.pieceCellsY - 1, (top + this.screenHeight) / this.screenHeight);
                for (int col = firstCol; col <= lastCol; col++) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        int cell = col + row * this.pieceCellsX;
                        for (int k = 0; k < this.pieceCells[cell].length; k++) {
                            int piece = this.pieceCells[cell][k] - 1;
                            int px = this.trackPieces[piece][0] + offsetX;
                            // Pieces are culled as 48-pixel squares.
                            if (px <= this.screenWidth && px + 48 >= 0) {
                                int py = this.trackPieces[piece][1] + offsetY;
                                if (py <= this.screenHeight && py + 48 >= 0) {
                                    graphics.drawImage(this.pieceImages[Math.abs(this.trackLayout[piece]) - 1], px, py, 0);
                                }
                            }
                        }
                    }
                }
                // Six poles alternating at x -15 and 15, from y -104 for the first to -24 for the
                // last.
                for (int i = 0; i < 6; i++) {
                    int poleX = ((i + 1) % 2 == 0 ? 15 : -15) + offsetX;
                    int poleY = -(6 - i) * 16 + offsetY - 8;
                    if (poleY - 2 <= this.screenHeight && poleX - 5 <= this.screenWidth && poleY + 2 >= 0 && poleX + 5 >= 0) {
                        graphics.drawImage(this.poleImage, poleX, poleY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                graphics.drawImage(this.startBanner, offsetX, -116 + offsetY, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(this.gridImage, 23 + offsetX, offsetY, 0);
                // Ten start-track tiles stacked upward from y -16 to -160.
                for (int i = 0; i < 10; i++) {
                    graphics.drawImage(this.startTrackImage, 33 + offsetX, -(i + 1) * 16 + offsetY, 0);
                }
                graphics.drawImage(this.gridTopImage, 23 + offsetX, -208 + offsetY, 0);
                int objLeft = this.cameraX - (this.viewOffsetX >> 10) - this.objectMinX;
                int objTop = this.cameraY - (this.viewOffsetY >> 10) - this.objectMinY;
                int objFirstCol = Math.max(0, objLeft / this.screenWidth);
                int objFirstRow = Math.max(0, objTop / this.screenHeight);
                int objLastCol = Math.min(this.objectCellsX - 1, (objLeft + this.screenWidth) / this.screenWidth);
                int objLastRow = Math.min(this.objectCellsY - 1, (objTop + this.screenHeight) / this.screenHeight);
                for (int col = objFirstCol; col <= objLastCol; col++) {
                    for (int row = objFirstRow; row <= objLastRow; row++) {
                        int cell = col + row * this.objectCellsX;
                        for (int k = 0; k < this.objectCells[cell].length; k++) {
                            int obj = this.objectCells[cell][k] - 1;
                            int ox = this.objects[obj][1] + offsetX;
                            // Objects are culled as 36-pixel squares.
                            if (ox <= this.screenWidth && ox + 36 >= 0) {
                                int oy = this.objects[obj][2] + offsetY;
                                if (oy <= this.screenHeight && oy + 36 >= 0) {
                                    graphics.drawImage(this.objectImages[this.objects[obj][0]], ox, oy, 0);
                                }
                            }
                        }
                    }
                }
                // Drawn from the last car to the first, so car 0 ends on top.
                for (int i = this.carCount - 1; i >= 0; i--) {
                    this.cars[i].paint(graphics);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.countdown >= 0L) {
                    // During the countdown the lamps sit at y 10; after the start they slide up 26
                    // pixels over 2500 ms, reaching y -3 at countdown 1250, and vanish when
                    // countdown drops below 0.
                    int lightY = 10 - (int) (this.gameMode == 0 ? 0L : 26L * (2500L - this.countdown) / 2500L);
                    for (int i = 0; i < 5; i++) {
                        // Five 16-pixel lamps centred on the screen, from x 48 to 112.
                        int lightX = this.screenWidth / 2 + (i - 2) * 16 - 8;
                        graphics.setClip(lightX, lightY, 16, 16);
                        // The lamp image holds two 16-pixel frames. Lamp i shows the second frame
                        // once lampsLit exceeds i.
                        graphics.drawImage(this.lightsImage, lightX - (this.lampsLit > i ? 16 : 0), lightY, 0);
                    }
                }
                if (this.heavyRain || this.drizzle) {
                    graphics.setColor(10547455);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // Streaks of random(25) + 5 pixels, slanting right by half their length.
                    for (int i = 0; i < (this.heavyRain ? 20 : 5); i++) {
                        int length = GameMidlet.random(25) + 5;
                        int dropX = GameMidlet.random(this.screenWidth + 7) - 7;
                        int dropY = GameMidlet.random(this.screenHeight - 15) - 15;
                        graphics.drawLine(dropX, dropY, dropX + length / 2, dropY + length);
                    }
                }
                paintHud(graphics, false);
                this.hudDrawn = true;
                break;
            }
            case 2:
                paintSlots(graphics);
                break;
            case 3:
                paintNitro(graphics);
                break;
            case 4:
            case 7:
                paintTrackPreview(graphics);
                break;
            case 5:
                paintResults(graphics);
                break;
            case 6:
                paintStandings(graphics);
                break;
            case 8:
                paintMenu(graphics);
                break;
            case 9:
                paintPopup(graphics);
                break;
            case 11:
                paintLoadScreen(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the race HUD. compact keeps only the position dots along the bottom edge; the full HUD
     * adds the speed bar, energy, heat and gear, clock, laps and place.
     */
    public void paintHud(Graphics graphics, boolean compact) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        Car player = this.cars[this.playerIndex];
        if (this.raceType != 1) {
            for (int i = this.carCount - 1; i >= 0; i--) {
                graphics.setColor(this.carColors[i]);
                if (!this.cars[i].finished && (!this.cars[i].crashed || this.raceTicks / 200 % 2 == 1)) {
                    int marker;
                    // Cars that have not passed segment 7 on lap 0 sit at the start of the bar.
                    // Otherwise the dot shows the distance from segment 7: with trackLength 40,
                    // segment 3 gives 40 - 7 + 3 = 36 and x = 27 + 36 * 120 / 40 = 135.
                    if (this.cars[i].lap >= 0 && (this.cars[i].lap != 0 || this.cars[i].segment != 7)) {
                        marker = this.cars[i].segment > 7 ? this.cars[i].segment - 7 : this.trackLength - 7 + this.cars[i].segment;
                    } else {
                        marker = 0;
                    }
                    if (!compact) {
                        // Cars behind the player get a 4-pixel dot; the others, the player
                        // included, a 6-pixel one.
                        graphics.fillArc(27 + marker * 120 / this.trackLength, this.screenHeight - 10 - 5, 5 + (player.rank < this.cars[i].rank ? -1 : 1),
                                5 + (player.rank < this.cars[i].rank ? -1 : 1), 0, 360);
                    } else {
                        graphics.fillArc(marker * 120 / this.trackLength, this.screenHeight - 5, 5 + (player.rank < this.cars[i].rank ? -1 : 1),
                                5 + (player.rank < this.cars[i].rank ? -1 : 1), 0, 360);
                    }
                }
            }
        }
        if (!compact) {
            // The bar blinks while speed is over maxSpeed.
            if (player.speed <= player.maxSpeed || this.raceTicks / 200 % 2 == 0) {
                graphics.drawImage(this.speedBarImage, 25, this.screenHeight - 10, 0);
                graphics.setColor(0);
                // The bar spans 117 pixels for 97 speed units (speed >> 10): black covers the part
                // above speed and red the part above the limit. At speed 48 the fill is 48 * 117 /
                // 97 = 57.
                int fill = (player.speed >> 10) * 117 / 97;
                graphics.fillRect(26 + fill, this.screenHeight - 10 + 1, 117 - fill, 5);
                graphics.setColor(16711680);
                int limit = (Math.max(player.maxSpeed, player.speed) >> 10) * 117 / 97;
                graphics.fillRect(26 + limit, this.screenHeight - 10 + 1, 117 - limit, 5);
            }
            if (player.energy > 4000 || this.raceTicks / 200 % 2 == 0) {
                graphics.drawImage(this.energyIcon, 2, 186, 0);
                // Energy runs 0 to 10000: green at 66% and up, yellow from 33%, red below. At 5000
                // the bar is 7 of 14 pixels and yellow; it blinks at 4000 or less.
                if (player.energy * 100 / 10000 >= 66) {
                    graphics.setColor(65280);
                } else if (player.energy * 100 / 10000 >= 33) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.fillRect(5, 189, 14 * player.energy / 10000, 3);
                drawPercent(graphics);
            }
            // Heat fills orange from y 170 down at 12 pixels per 10000, and the part above 10000
            // adds red from y 168; at 5000 that is 6 orange pixels. It blinks at 10000 or more.
            if (player.heat < 10000 || this.raceTicks / 200 % 2 == 1) {
                graphics.setClip(2, 168, 16, 16);
                graphics.setColor(65280);
                graphics.fillRect(2, 170, 16, 16);
                graphics.setColor(16746496);
                graphics.fillRect(2, 170, 16, player.heat * 12 / 10000);
                graphics.setColor(16711680);
                graphics.fillRect(2, 168, 16, (player.heat - 10000) * 12 / 10000);
                // Gear 0 shows the left 16-pixel frame of gearImage, other gears the right one.
                graphics.drawImage(this.gearImage, 2 - (player.gear == 0 ? 0 : 16), 168, 0);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (!compact) {
                drawLabel(graphics, 1, 1, this.timeText, true);
            }
            if (this.raceType == 0) {
                graphics.setColor(16777215);
                // Lap shown as lap + 1 over lapTotal, 0 before the first line crossing.
                drawFontText(graphics, new StringBuffer().append(player.lap >= 0 ? player.lap + 1 : 0).append("/").append(this.lapTotal).toString(), 155,
                        1, 0, true);
            } else if (this.raceType == 1) {
                drawLabel(graphics, this.screenWidth - 56, 1, this.bestTimeText, true);
            }
            if (this.raceType == 0) {
                graphics.setColor(16777215);
                drawFontText(graphics, Integer.toString(player.rank + 1), 155, 10, 0, true);
            } else if (this.raceType == 2 && player.rank <= this.eliminationPlace) {
                drawFontText(graphics, new StringBuffer().append(player.rank + 1).append("/").append(this.eliminationPlace + 1).toString(), 155, 10, 0,
                        true);
            }
        }
    }

    /**
     * Marks the active slot: x 59 for slots 0 and 2, 118 for 1 and 3; y 47 for slots 0 and 1, 172
     * for 2 and 3. The digit blinks every 200 ms.
     */
    public void paintSlots(Graphics graphics) {
        graphics.drawImage(this.slotsBackground, 0, 0, 0);
        drawTime(graphics, 0, 0, -1, this.seconds, this.millis, true);
        char digitChar = (char) (this.digit + 48);
        String digitText = Integer.toString(this.digit);
        if (this.raceTicks / 200 % 2 == 1) {
            drawFontText(graphics, digitText, (this.slotIndex % 2 == 0 ? 59 : 118) - charWidth(digitChar) / 2, (this.slotIndex < 2 ? 47 : 172) - 5, 0, false);
        }
        graphics.setColor(16777215);
        graphics.drawRect((this.slotIndex % 2 == 0 ? 59 : 118) - 4 - 3, (this.slotIndex < 2 ? 47 : 172) - 5 - 4, 14, 14);
        graphics.setFont(this.gameFont);
        paintHud(graphics, true);
    }

    /**
     * The power gauge is covered in black from the top by (50 - power) * 55 / 50 pixels: 44 at
     * power 10, none at 50. Energy fills up to 104 pixels.
     */
    public void paintNitro(Graphics graphics) {
        graphics.setFont(this.gameFont);
        graphics.drawImage(this.slotsBackground, 0, 0, 0);
        for (int row = 0; row <= this.screenHeight / 16; row++) {
            for (int col = 0; col <= this.screenWidth / 16; col++) {
                graphics.drawImage(this.tileImage, col * 16, row * 16, 0);
            }
        }
        graphics.drawImage(this.gaugeImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawTime(graphics, 0, 0, -1, this.seconds, this.millis, true);
        graphics.setColor(0);
        graphics.fillRect(70, 86, 37, (50 - this.power) * 55 / 50);
        graphics.setColor(10621458);
        graphics.fillRect(36, 52, this.cars[this.playerIndex].energy * 104 / 10000, 12);
        graphics.drawImage(this.meterFrame, 36, 52, 0);
        drawFontText(graphics, getString(35), this.screenWidth - 3, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT, false);
        paintHud(graphics, true);
    }

    public int getSaveIndex() {
        return this.saveIndex;
    }

    /**
     * Starts cup number cup: clears all points and begins on track cup * 3 in preview mode 7.
     */
    public void selectCup(int cup) {
        this.selectedCup = cup;
        this.cupRace = 0;
        for (int i = 0; i < 6; i++) {
            this.cars[i].points = 0;
        }
        // Runs on the game thread: setState starts a new game thread and, through resetMenu,
        // reshows menu 210; the lines below then switch to the preview, and this thread ends once
        // it returns to gameThreadLoop.
        setState(2);
        this.selectedTrack = this.selectedCup * 3;
        this.raceType = 0;
        this.menuItems = null;
        this.gameMode = 7;
    }

    /**
     * Scores a cup race: the car in each place gets pointsTable[place], then finishOrder is
     * rebuilt as the standings, sorted by points from high to low with ties keeping the lower car
     * index first.
     */
    public void rankCars() {
        this.cupRace++;
        for (int i = 0; i < this.carCount; i++) {
            this.cars[this.finishOrder[i]].points += this.pointsTable[i];
        }
        for (int i = 0; i < this.carCount; i++) {
            this.finishOrder[i] = i;
        }
        for (int i = 1; i < this.carCount; i++) {
            for (int j = this.carCount - 1; j >= i; j--) {
                if (this.cars[this.finishOrder[j]].points > this.cars[this.finishOrder[j - 1]].points) {
                    int swap = this.finishOrder[j];
                    this.finishOrder[j] = this.finishOrder[j - 1];
                    this.finishOrder[j - 1] = swap;
                }
            }
        }
    }

    /**
     * Resets clock, lamps and weather, loads the track, sets car count and laps for the race kind,
     * puts the cars on the grid and starts the countdown in mode 0.
     */
    public void startRace(int track) {
        this.raceReady = false;
        this.countdown = 1000L;
        this.raceTicks = 0;
        this.clockMs = 0;
        this.clockSec = 0;
        this.clockMin = 0;
        this.timeText = formatTime(this.clockMin, this.clockSec, -1);
        this.hintIndex = -1;
        this.lampsLit = 0;
        this.cooldown = 0;
        this.lappedCars = 0;
        loadTrack(track);
        this.weatherChanges = 0;
        rollWeather();
        this.playerControlled = true;
        this.passedHalfway = true;
        // raceType 1 is one car on one lap; other kinds run six cars on six laps.
        if (this.raceType == 1) {
            this.carCount = 1;
            this.lapTotal = 1;
        } else {
            this.carCount = 6;
            this.lapTotal = 6;
        }
        // raceType 2 starts with every place counting, down to the last.
        this.eliminationPlace = this.carCount - 1;
        // Half the screen in 10-bit fixed point, so the camera point is drawn at the screen
        // centre.
        this.viewOffsetX = this.screenWidth / 2 << 10;
        this.viewOffsetY = this.screenHeight / 2 << 10;
        if (this.raceType == 1) {
            for (int i = 0; i < this.carCount; i++) {
                this.cars[i].placeOnGrid(1, 0);
            }
        } else if (this.selectedCup != -1 && this.cupRace > 0) {
            for (int i = 0; i < this.carCount; i++) {
                this.cars[this.finishOrder[i]].placeOnGrid(this.carCount - i, 0);
            }
        } else {
            for (int i = 0; i < this.carCount; i++) {
                this.cars[i].placeOnGrid(i + 1, 0);
            }
        }
        sortCars();
        this.playerIndex = 0;
        this.cameraX = (int) this.cars[this.playerIndex].posX >> 10;
        this.cameraY = (int) this.cars[this.playerIndex].posY >> 10;
        for (int i = 0; i < this.carCount; i++) {
            // -1 marks every place open for finishCar.
            this.finishOrder[i] = -1;
        }
        this.choiceIndex = -1;
        stopAllSounds();
        this.gameMode = 0;
        this.raceReady = true;
        this.frameKeys = 0L;
    }

    /**
     * Builds track t from resources 92 + 3t (layout), 93 + 3t (objects) and 94 + 3t (waypoints):
     * chained piece positions, grid cells for pieces and objects, and waypoints. It shows mode 11
     * while working and restores the previous mode at the end; a failure leaves mode 11 and the
     * message in loadError.
     */
    public void loadTrack(int track) {
        stopAllSounds();
        try {
            int previousMode = this.gameMode;
            this.gameMode = 11;
            // There are exactly eighteen stepLoad calls below, so the bar ends full.
            this.loadSteps = 18;
            this.loadStep = 0;
            repaintFrame();
            this.trackLayout = null;
            this.waypoints = null;
            this.objects = null;
            this.objectCells = null;
            this.pieceCells = null;
            System.gc();
            this.trackLayout = GameMidlet.readBytes(GameMidlet.resourceName(92 + 3 * track, "trk"));
            System.gc();
            this.trackLength = this.trackLayout.length;
            stepLoad();
            // Track piece row: x, y, waypoint, edge x, edge y, normal x, normal y (edge and normal in 10-bit fixed point).
            this.trackPieces = new int[this.trackLength][7];
            int cursorX = 0;
            int cursorY = 0;
            this.pieceMinX = 1000000;
            this.pieceMinY = 1000000;
            int maxX = 0;
            int maxY = 0;
            stepLoad();
            collectGarbage();
            for (int p = 0; p < this.trackLength; p++) {
                // Reversed piece: the cursor moves back by the exit offset, and the piece enters
                // at its corner 0-1 side and leaves at its corner 2-3 side. Its edge point is
                // corner 2 and its normal is negated.
                if (this.trackLayout[p] < 0) {
                    int shape = -this.trackLayout[p] - 1;
                    cursorX -= this.pieceShapes[shape][9];
                    cursorY -= this.pieceShapes[shape][10];
                    this.trackPieces[p][0] = cursorX - ((this.pieceShapes[shape][0] + this.pieceShapes[shape][2] >> 1) - this.pieceShapes[shape][9]);
                    this.trackPieces[p][1] = cursorY - ((this.pieceShapes[shape][1] + this.pieceShapes[shape][3] >> 1) - this.pieceShapes[shape][10]);
                    this.trackPieces[p][3] = this.trackPieces[p][0] + this.pieceShapes[shape][4];
                    this.trackPieces[p][4] = this.trackPieces[p][1] + this.pieceShapes[shape][5];
                    this.trackPieces[p][5] = this.pieceShapes[shape][7] - this.pieceShapes[shape][1];
                    this.trackPieces[p][6] = -(this.pieceShapes[shape][6] - this.pieceShapes[shape][0]);
                } else {
                    // Forward piece: its corner 2-3 midpoint lands on the old cursor and its
                    // corner 0-1 midpoint on the new one. Example with the 48-pixel square, exit
                    // (0,-48): from (0,0) the piece goes to (-24,-48) and the cursor to (0,-48).
                    int shape = this.trackLayout[p] - 1;
                    cursorX += this.pieceShapes[shape][9];
                    cursorY += this.pieceShapes[shape][10];
                    this.trackPieces[p][0] = cursorX - (this.pieceShapes[shape][0] + this.pieceShapes[shape][2] >> 1);
                    this.trackPieces[p][1] = cursorY - (this.pieceShapes[shape][1] + this.pieceShapes[shape][3] >> 1);
                    this.trackPieces[p][3] = this.trackPieces[p][0] + this.pieceShapes[shape][0];
                    this.trackPieces[p][4] = this.trackPieces[p][1] + this.pieceShapes[shape][1];
                    // For the square this is (0 - 48, -(0 - 0)) = (-48, 0), scaled below to
                    // (-1024, 0).
                    this.trackPieces[p][5] = this.pieceShapes[shape][1] - this.pieceShapes[shape][7];
                    this.trackPieces[p][6] = -(this.pieceShapes[shape][0] - this.pieceShapes[shape][6]);
                }
                this.trackPieces[p][3] <<= 10;
                this.trackPieces[p][4] <<= 10;
                // Scales the normal to length 1024.
                int norm = (int) sqrt(this.trackPieces[p][5] * this.trackPieces[p][5] + this.trackPieces[p][6] * this.trackPieces[p][6]);
                this.trackPieces[p][5] = (this.trackPieces[p][5] << 10) / norm;
                this.trackPieces[p][6] = (this.trackPieces[p][6] << 10) / norm;
                // Waypoint index filled in after the waypoints are read.
                this.trackPieces[p][2] = -1;
                if (this.trackPieces[p][0] < this.pieceMinX) {
                    this.pieceMinX = this.trackPieces[p][0];
                }
                if (this.trackPieces[p][1] < this.pieceMinY) {
                    this.pieceMinY = this.trackPieces[p][1];
                }
                if (this.trackPieces[p][0] + this.pieceImages[Math.abs(this.trackLayout[p]) - 1].getWidth() > maxX) {
                    maxX = this.trackPieces[p][0] + this.pieceImages[Math.abs(this.trackLayout[p]) - 1].getWidth();
                }
                if (this.trackPieces[p][1] + this.pieceImages[Math.abs(this.trackLayout[p]) - 1].getHeight() > maxY) {
                    maxY = this.trackPieces[p][1] + this.pieceImages[Math.abs(this.trackLayout[p]) - 1].getHeight();
                }
            }
            stepLoad();
            // Example: pieces from x -500 to 300 give 800 / 176 + 1 = 5 columns.
            this.pieceCellsX = (maxX - this.pieceMinX) / this.screenWidth + 1;
            this.pieceCellsY = (maxY - this.pieceMinY) / this.screenHeight + 1;
            collectGarbage();
            // Screen-sized grid cells list the pieces that overlap them; first pass counts, second pass fills.
            this.pieceCells = new short[this.pieceCellsX * this.pieceCellsY][1];
            stepLoad();
            for (int p = 0; p < this.trackLength; p++) {
                int firstCol = (this.trackPieces[p][0] - this.pieceMinX) / this.screenWidth;
                int firstRow = (this.trackPieces[p][1] - this.pieceMinY) / this.screenHeight;
                int lastCol = (this.trackPieces[p][0] + this.pieceImages[Math.abs(this.trackLayout[p]) - 1].getWidth() - this.pieceMinX) / this.screenWidth;
                int lastRow = (this.trackPieces[p][1] + this.pieceImages[Math.abs(this.trackLayout[p]) - 1].getHeight() - this.pieceMinY) / this.screenHeight;
                for (int col = firstCol; col <= lastCol; col++) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        this.pieceCells[col + row * this.pieceCellsX][0]++;
                    }
                }
            }
            stepLoad();
            for (int c = 0; c < this.pieceCells.length; c++) {
                // Second pass: each cell gets a zero-filled array of exactly that size, so the
                // next free slot is the first 0 and entries are stored as index plus 1.
                this.pieceCells[c] = new short[this.pieceCells[c][0]];
            }
            collectGarbage();
            stepLoad();
            for (int p = 0; p < this.trackLength; p++) {
                int firstCol = (this.trackPieces[p][0] - this.pieceMinX) / this.screenWidth;
                int firstRow = (this.trackPieces[p][1] - this.pieceMinY) / this.screenHeight;
                int lastCol = (this.trackPieces[p][0] + this.pieceImages[Math.abs(this.trackLayout[p]) - 1].getWidth() - this.pieceMinX) / this.screenWidth;
                int lastRow = (this.trackPieces[p][1] + this.pieceImages[Math.abs(this.trackLayout[p]) - 1].getHeight() - this.pieceMinY) / this.screenHeight;
                for (int col = firstCol; col <= lastCol; col++) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        int slot;
                        for (slot = 0; this.pieceCells[col + row * this.pieceCellsX][slot] != 0; slot++) {
                        }
                        this.pieceCells[col + row * this.pieceCellsX][slot] = (short) (p + 1);
                    }
                }
            }
            stepLoad();
            collectGarbage();
            short[] objectData = GameMidlet.readShorts(93 + 3 * track);
            int objectCount = objectData.length / 3;
            this.objects = new short[objectCount][4];
            this.objectMinX = 1000000;
            this.objectMinY = 1000000;
            int objMaxX = 0;
            int objMaxY = 0;
            stepLoad();
            for (int o = 0; o < objectCount; o++) {
                for (int j = 0; j < 3; j++) {
                    this.objects[o][j] = objectData[o * 3 + j];
                }
                // Default -1: no obstacle type, so updateCollisions never tests this object.
                this.objects[o][3] = -1;
                // When several types match, the last one wins.
                for (int t = 0; t < this.obstacleTypes.length; t++) {
                    if (this.obstacleTypes[t][0] - 128 == this.objects[o][0]) {
                        this.objects[o][3] = (short) t;
                    }
                }
                if (this.objects[o][1] < this.objectMinX) {
                    this.objectMinX = this.objects[o][1];
                }
                if (this.objects[o][2] < this.objectMinY) {
                    this.objectMinY = this.objects[o][2];
                }
                if (this.objects[o][1] + this.objectImages[this.objects[o][0]].getWidth() > objMaxX) {
                    objMaxX = this.objects[o][1] + this.objectImages[this.objects[o][0]].getWidth();
                }
                if (this.objects[o][2] + this.objectImages[this.objects[o][0]].getHeight() > objMaxY) {
                    objMaxY = this.objects[o][2] + this.objectImages[this.objects[o][0]].getHeight();
                }
            }
            stepLoad();
            stepLoad();
            this.objectCellsX = (objMaxX - this.objectMinX) / this.screenWidth + 1;
            this.objectCellsY = (objMaxY - this.objectMinY) / this.screenHeight + 1;
            stepLoad();
            this.objectCells = new short[this.objectCellsX * this.objectCellsY][1];
            for (int o = 0; o < objectCount; o++) {
                int firstCol = (this.objects[o][1] - this.objectMinX) / this.screenWidth;
                int firstRow = (this.objects[o][2] - this.objectMinY) / this.screenHeight;
                int lastCol = (this.objects[o][1] + this.objectImages[this.objects[o][0]].getWidth() - this.objectMinX) / this.screenWidth;
                int lastRow = (this.objects[o][2] + this.objectImages[this.objects[o][0]].getHeight() - this.objectMinY) / this.screenHeight;
                for (int col = firstCol; col <= lastCol; col++) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        this.objectCells[col + row * this.objectCellsX][0]++;
                    }
                }
            }
            stepLoad();
            for (int c = 0; c < this.objectCells.length; c++) {
                this.objectCells[c] = new short[this.objectCells[c][0]];
            }
            stepLoad();
            collectGarbage();
            for (int o = 0; o < objectCount; o++) {
                int firstCol = (this.objects[o][1] - this.objectMinX) / this.screenWidth;
                int firstRow = (this.objects[o][2] - this.objectMinY) / this.screenHeight;
                int lastCol = (this.objects[o][1] + this.objectImages[this.objects[o][0]].getWidth() - this.objectMinX) / this.screenWidth;
                int lastRow = (this.objects[o][2] + this.objectImages[this.objects[o][0]].getHeight() - this.objectMinY) / this.screenHeight;
                for (int col = firstCol; col <= lastCol; col++) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        int slot;
                        for (slot = 0; this.objectCells[col + row * this.objectCellsX][slot] != 0; slot++) {
                        }
                        this.objectCells[col + row * this.objectCellsX][slot] = (short) (o + 1);
                    }
                }
            }
            stepLoad();
            collectGarbage();
            short[] pathData = GameMidlet.readShorts(94 + 3 * track);
            this.waypoints = new short[pathData.length / 3][7];
            stepLoad();
            for (int w = 0; w < pathData.length / 3; w++) {
                for (int j = 0; j < 3; j++) {
                    this.waypoints[w][j] = pathData[w * 3 + j];
                }
                // Coordinates are halved here.
                this.waypoints[w][0] /= 2;
                this.waypoints[w][1] /= 2;
                if (this.waypoints[w][2] < 0) {
                    this.waypoints[w][2] = 0;
                }
                // Each waypoint completes the previous one's direction: the vector to this one
                // scaled to 1024, and the distance. Example: a step of (30, 40) gives length 50
                // and direction (614, 819).
                if (w > 0) {
                    this.waypoints[w - 1][3] = (short) (this.waypoints[w][0] - this.waypoints[w - 1][0]);
                    this.waypoints[w - 1][4] = (short) (this.waypoints[w][1] - this.waypoints[w - 1][1]);
                    long length = sqrt(this.waypoints[w - 1][3] * this.waypoints[w - 1][3] + this.waypoints[w - 1][4] * this.waypoints[w - 1][4]);
                    this.waypoints[w - 1][3] = (short) (this.waypoints[w - 1][3] * 1024 / length);
                    this.waypoints[w - 1][4] = (short) (this.waypoints[w - 1][4] * 1024 / length);
                    this.waypoints[w - 1][5] = (short) length;
                }
                // Takes the heading value from the shape of the piece under the waypoint; on a
                // reversed piece it turns by 8 of 16, so 3 becomes 11.
                int piece = findTrackAt(this.waypoints[w][0], this.waypoints[w][1]);
                if (piece >= 0) {
                    this.trackPieces[piece][2] = w;
                    this.waypoints[w][6] = this.pieceShapes[Math.abs(this.trackLayout[piece]) - 1][8];
                    if (this.trackLayout[piece] < 0) {
                        this.waypoints[w][6] -= 8;
                        if (this.waypoints[w][6] < 0) {
                            this.waypoints[w][6] += 16;
                        }
                    }
                } else {
                    this.waypoints[w][6] = -1;
                }
            }
            stepLoad();
            // The last waypoint points back to the first, closing the loop.
            if (this.waypoints.length > 1) {
                int last = this.waypoints.length;
                this.waypoints[last - 1][3] = (short) (this.waypoints[0][0] - this.waypoints[last - 1][0]);
                this.waypoints[last - 1][4] = (short) (this.waypoints[0][1] - this.waypoints[last - 1][1]);
                long length = sqrt(this.waypoints[last - 1][3] * this.waypoints[last - 1][3] + this.waypoints[last - 1][4] * this.waypoints[last - 1][4]);
                this.waypoints[last - 1][3] = (short) (this.waypoints[last - 1][3] * 1024 / length);
                this.waypoints[last - 1][4] = (short) (this.waypoints[last - 1][4] * 1024 / length);
                this.waypoints[last - 1][5] = (short) length;
            }
            stepLoad();
            collectGarbage();
            // Pieces without a waypoint take the one after the last waypoint seen, wrapping to 0,
            // and pieces before the first marked one get 0. Example: if only piece 2 holds
            // waypoint 5, pieces 0 and 1 get 0 and pieces 3 onward get 6.
            int nextWaypoint = 0;
            for (int p = 0; p < this.trackLength; p++) {
                if (this.trackPieces[p][2] >= 0) {
                    nextWaypoint = this.trackPieces[p][2] + 1;
                    if (nextWaypoint >= this.waypoints.length) {
                        nextWaypoint = 0;
                    }
                } else {
                    this.trackPieces[p][2] = nextWaypoint;
                }
            }
            stepLoad();
            this.gameMode = previousMode;
            this.redraw = true;
            this.trackLoaded = true;
            collectGarbage();
        } catch (Exception e) {
            this.loadError = new StringBuffer().append(" ").append(e).toString();
        }
    }

    /**
     * On the first call it only shows message 257 and saves it as seen. The next call starts mode
     * 2 with four fresh slots, power 10 and zero heat, and opens the centred start choice popup.
     */
    public void startSlots() {
        if ((this.achieved & 0x100) == 0) {
            this.achieved |= 0x100;
            showMessageId(257, 0, this.popupLimit);
            saveProgress();
            return;
        }
        this.millis = 0;
        this.seconds = 0;
        this.slotTimer = 3000;
        this.slotIndex = GameMidlet.random(4);
        this.digit = GameMidlet.random(10);
        this.usedSlots = 0;
        this.slotsDone = 0;
        this.power = 10;
        this.centered = true;
        this.cars[0].heat = 0;
        this.gameMode = 2;
        onRestartRace();
        showText(getString(241), 2, this.popupLimit);
    }

    /**
     * Picks this race's rainChance: 0 in raceType 1, otherwise random(high - low) + low from the
     * track's pair in rainRanges, or random(100) without a selected track. It also clears any
     * rain.
     */
    public final void rollWeather() {
        if (this.raceType == 1) {
            this.rainChance = 0;
        } else if (this.selectedTrack >= 0) {
            this.rainChance = GameMidlet.random(this.rainRanges[this.selectedTrack * 2 + 1] - this.rainRanges[this.selectedTrack * 2]) + this.rainRanges[this.selectedTrack * 2];
        } else {
            this.rainChance = GameMidlet.random(100);
        }
        this.weatherCheckpoint = -1;
        this.heavyRain = false;
        this.rainTimer = -1;
        this.drizzle = false;
    }

    /**
     * Allows at most three changes per race. While dry, rain is scheduled with probability
     * rainChance percent; while raining, a stop with the rest. The change point is trackLength / 2
     * plus random(trackLength / 4): for 40 pieces, 20 plus random(10).
     */
    public void scheduleWeather() {
        if (this.weatherChanges < 3 && !this.heavyRain && GameMidlet.random(100) < this.rainChance || this.heavyRain && GameMidlet.random(100) >= this.rainChance) {
            this.weatherCheckpoint = GameMidlet.random(this.trackLength / 4) + this.trackLength / 2;
            this.weatherChanges++;
        } else {
            this.weatherCheckpoint = -1;
        }
    }

    /**
     * When car 0 reaches the checkpoint, drizzle toggles and heavy rain stops; starting drizzle
     * turns heavy after 5000 ms.
     */
    public final void updateWeather(long deltaMs) {
        if (this.weatherCheckpoint >= 0 && this.cars[0].progress >= 0 && this.weatherCheckpoint <= this.cars[0].progress) {
            this.drizzle = !this.drizzle;
            this.heavyRain = false;
            this.weatherCheckpoint = -1;
            if (this.drizzle) {
                this.rainTimer = 5000;
            }
        }
        if (this.rainTimer >= 0) {
            this.rainTimer = (int) (this.rainTimer - deltaMs);
            if (this.rainTimer < 0) {
                this.heavyRain = true;
            }
        }
    }

    /**
     * Fills the result places still open, by current rank: raceType 0 also estimates each
     * remaining car's time, raceType 2 lists the places still counting.
     */
    public final void updateRankings() {
        if (this.raceType == 0) {
            int first;
            for (first = 0; first < this.finishOrder.length && this.finishOrder[first] >= 0; first++) {
            }
            // Every place already has a finisher.
            if (first >= this.finishOrder.length) {
                return;
            }
            // Estimate finish times for cars still racing from their remaining distance.
            for (int place = first; place < this.carCount; place++) {
                for (int car = 0; car < this.carCount; car++) {
                    if (this.cars[car].rank == place) {
                        this.finishOrder[place] = car;
                        if (this.cars[car].lap >= 0) {
                            // Remaining distance is counted in segments at 200 ms each. With
                            // trackLength 40 and lapTotal 6, a car on lap 4 at segment 20 has 40 +
                            // 7 - 20 + 1 * 40 = 67 segments left, so 13400 ms is added to the race
                            // clock.
                            int remaining = 200 * (this.trackLength + 7 - (this.cars[car].segment < 7 ? this.cars[car].segment + this.trackLength : this.cars[car].segment)
                                    + (this.cars[car].lap < this.lapTotal - 1 ? (this.lapTotal - 1 - this.cars[car].lap) * this.trackLength : 0));
                            this.finishMinutes[place] = this.clockMin + remaining / 60000;
                            int rest = remaining % 60000;
                            this.finishSeconds[place] = this.clockSec + rest / 1000;
                            // The milliseconds start from clockMs. The loops below carry any
                            // overflow into seconds and minutes.
                            this.finishMillis[place] = this.clockMs + rest % 1000;
                            while (this.finishMillis[place] >= 1000) {
                                this.finishSeconds[place]++;
                                this.finishMillis[place] -= 1000;
                            }
                            while (this.finishSeconds[place] >= 60) {
                                this.finishMinutes[place]++;
                                this.finishSeconds[place] -= 60;
                            }
                        } else {
                            // Cars that never crossed the start get no time; paintResults shows
                            // -:--:-- for them.
                            this.finishMinutes[place] = -1;
                            this.finishSeconds[place] = 0;
                            this.finishMillis[place] = 0;
                        }
                    }
                }
            }
        } else if (this.raceType == 2) {
            for (int place = 0; place < this.eliminationPlace + 1; place++) {
                for (int car = 0; car < this.carCount; car++) {
                    if (this.cars[car].rank == place) {
                        this.finishOrder[place] = car;
                    }
                }
            }
        }
    }

    /**
     * Gives the next open place to a finishing car, stamped with the race clock; raceType 1 always
     * uses place 0. When the player finishes, the remaining places are filled and results show,
     * and in raceType 1 a better time becomes the saved best. Other cars are only marked finished.
     */
    public final void finishCar(int carIndex) {
        int place;
        for (place = 0; this.finishOrder[place] >= 0; place++) {
        }
        if (this.raceType == 1) {
            place = 0;
        }
        this.finishOrder[place] = carIndex;
        this.finishMillis[place] = this.clockMs;
        this.finishSeconds[place] = this.clockSec;
        this.finishMinutes[place] = this.clockMin;
        sortCars();
        if (this.playerControlled && carIndex == 0) {
            if (place + 1 < this.carCount && this.raceType != 1) {
                updateRankings();
            }
            this.gameMode = 5;
            if (this.raceType == 1) {
                recordLap(0L, true);
                recordLap(0L, true);
                // Minutes, then seconds, then milliseconds decide: a 1:34.90 finish against a
                // 1:35.00 best wins on seconds.
                if (this.finishMinutes[0] < this.bestMinutes || this.finishSeconds[0] < this.bestSeconds && this.finishMinutes[0] <= this.bestMinutes
                        || this.finishMillis[0] < this.bestMillis && this.finishSeconds[0] <= this.bestSeconds && this.finishMinutes[0] <= this.bestMinutes) {
                    this.bestMinutes = this.finishMinutes[0];
                    this.bestMillis = this.finishMillis[0];
                    this.bestSeconds = this.finishSeconds[0];
                    this.bestTimeText = formatTime(this.bestMinutes, this.bestSeconds, this.bestMillis);
                    saveRecord(this.selectedTrack);
                }
            }
        } else {
            this.cars[carIndex].finished = true;
        }
    }

    /**
     * Elimination check. It counts cars reaching lap 1, finds the lowest lap among cars that have
     * started and how many share it, and eliminates that car when it is alone. While car 0 has not
     * started, it waits until every other car has reached lap 1 and then eliminates car 0.
     */
    public void checkRaceEnd(int carIndex) {
        if (this.cars[carIndex].lap == 1) {
            this.lappedCars++;
        }
        int lowestLap = 99;
        int sameLap = 0;
        int lastCar = -1;
        // Example: laps 2, 1, 1 for cars 0 to 2 give lowest lap 1 shared by two cars, so nobody is
        // eliminated.
        for (int i = this.carCount - 1; i >= 0; i--) {
            if (this.cars[i].lap < lowestLap && this.cars[i].lap >= 0) {
                lowestLap = this.cars[i].lap;
                sameLap = 0;
                lastCar = i;
            }
            if (this.cars[i].lap == lowestLap) {
                sameLap++;
            }
        }
        if (this.cars[0].lap == -1 && this.lappedCars < this.carCount - 1) {
            return;
        }
        if (this.cars[0].lap == -1 && this.lappedCars == this.carCount - 1) {
            this.cars[0].eliminate(true);
        } else if (sameLap == 1) {
            this.cars[lastCar].eliminate(true);
        }
    }

    /**
     * Integer square root by Newton steps, stopping once the estimate stops shrinking; 0 or less
     * gives 0. Example for 50: 25, 13, 8, 7, 7, so the result is 7.
     */
    public final long sqrt(long value) {
        if (value <= 0L) {
            return 0L;
        }
        long estimate = value;
        long previous;
        do {
            previous = estimate;
            estimate = estimate + value / estimate >> 1;
        } while (estimate != previous && estimate > 0L && estimate < previous);
        return estimate;
    }

    /**
     * Checks up to searchRange pieces, starting one before searchStart and wrapping at
     * trackLength; a searchStart of 0 begins at the last piece. At least one piece is always
     * tested. If none holds the point, the result comes from findPitLane: -2..-4 for pit-lane
     * area 0..2, or -1.
     */
    public final int findTrackIndex(long px, long py, int searchStart, int searchRange) {
        if (--searchStart < 0) {
            searchStart += this.trackLength;
        }
        int index = searchStart;
        do {
            if (insidePiece(px, py, index)) {
                return index;
            }
            index++;
            searchRange--;
            if (index == this.trackLength) {
                index = 0;
            }
        } while (searchRange > 0 && index != searchStart);
        return findPitLane((int) px, (int) py);
    }

    /**
     * Checks every piece from the last to the first and returns the first one holding the point,
     * or -1.
     */
    public final int findTrackAt(long px, long py) {
        for (int i = this.trackLength - 1; i >= 0; i--) {
            if (insidePiece(px, py, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tests the point, relative to the piece origin, against the four edge lines of its shape and
     * stops at the first negative result; points on an edge count as inside.
     */
    public final boolean insidePiece(long px, long py, int piece) {
        long dx = px - this.trackPieces[piece][0];
        long dy = py - this.trackPieces[piece][1];
        int shapeIndex = Math.abs(this.trackLayout[piece]) - 1;
        int corner = 0;
        int edge = 0;
        short[] shape = this.pieceShapes[shapeIndex];
        long side;
        do {
            side = dx * shape[11 + edge * 3] + dy * shape[12 + edge * 3] + shape[13 + edge * 3];
            corner += 2;
            edge++;
        } while (side >= 0L && corner < 8);
        return side >= 0L;
    }

    /**
     * pitLanePolys holds the pit lane's three quadrilaterals of 8 shorts each (4 corner points).
     * Each is tested with the same edge equations pieces use, computed on the fly. A hit on polygon
     * i returns -(i + 2).
     */
    public final int findPitLane(int x, int y) {
        for (int i = 0; i < 3; i++) {
            int corner = 0;
            long side = 0L;
            do {
                try {
                    side = x * (this.pitLanePolys[i * 8 + corner + 1] - this.pitLanePolys[i * 8 + (corner != 6 ? corner + 3 : 1)])
                            + y * (this.pitLanePolys[i * 8 + (corner != 6 ? corner + 2 : 0)] - this.pitLanePolys[i * 8 + corner])
                            + this.pitLanePolys[i * 8 + corner] * this.pitLanePolys[i * 8 + (corner != 6 ? corner + 3 : 1)]
                            - this.pitLanePolys[i * 8 + corner + 1] * this.pitLanePolys[i * 8 + (corner != 6 ? corner + 2 : 0)];
                } catch (Exception e) {
                }
                corner += 2;
            } while (side >= 0L && corner < 8);
            if (side >= 0L) {
                return -(i + 2);
            }
        }
        return -1;
    }

    public void recordLap(long time, boolean isCrossing) {
    }

    /**
     * Turns keys into car 0's control flags. Only the first matching group counts, in this order:
     * 1 key turn left and accelerate, 3 key turn right and accelerate, steer left, steer right,
     * reverse, accelerate, action.
     */
    public void applyInput(long keys) {
        // 0x40004: the 2 key and code 1.
        this.keyMaskBrake = 262148;
        // 0x180020: the 5 and 8 keys and codes 6 and 20.
        this.keyMaskAccel = 1572896;
        // 0x10010 is the 4 key and code 2; steer right, 0x20040, is the 6 key and code 5.
        this.keyMaskSteerL = 65552;
        this.keyMaskSteerR = 131136;
        // Bit 1 is the 1 key and bit 3 the 3 key.
        this.keyMaskAccelL = 2;
        this.keyMaskAccelR = 8;
        if ((keys & this.keyMaskAccelL) != 0L) {
            this.cars[0].turnLeft = true;
            this.cars[0].accelerate = true;
        } else if ((keys & this.keyMaskAccelR) != 0L) {
            this.cars[0].turnRight = true;
            this.cars[0].accelerate = true;
        } else if ((keys & this.keyMaskSteerL) != 0L) {
            this.cars[0].turnLeft = true;
        } else if ((keys & this.keyMaskSteerR) != 0L) {
            this.cars[0].turnRight = true;
        } else if ((keys & this.keyMaskBrake) != 0L) {
            this.cars[0].reversing = true;
        } else if ((keys & this.keyMaskAccel) != 0L) {
            // Accelerating out of reverse first only clears it, then waits 200 ms before
            // accelerating.
            if (this.cars[0].reversing) {
                this.cars[0].reversing = false;
                this.reverseDelay = 200L;
            } else if (this.reverseDelay <= 0L) {
                this.cars[0].accelerate = true;
            }
        } else if ((keys & this.keyMaskAction) != 0L) {
            // The first action key after updateNitro is swallowed.
            if (this.subMode == 3) {
                this.subMode = -1;
                return;
            }
            this.cars[0].useBoost();
        }
    }

    /**
     * Resolves contacts. Pairs of cars on neighbouring segments that overlap either crash together
     * or push one another, depending on who drives into whom. Cars with negative progress are then
     * tested against colliding objects in the nearby grid cells, and last, cars not marked
     * collided store their position as the one to fall back to.
     */
    public void updateCollisions() {
        if (this.raceType != 1) {
            for (int i = this.carCount - 1; i > 0; i--) {
                Car car = this.cars[i];
                if (car.stunTimer <= 0 && !car.finished && car.airTimer <= 0) {
                    for (int j = i - 1; j >= 0; j--) {
                        Car other = this.cars[j];
                        if (i != j && other.stunTimer <= 0 && !other.finished && other.airTimer <= 0 && carsOverlap(i, j)) {
                            int dx = (int) (car.posX - other.posX >> 10);
                            int dy = (int) (car.posY - other.posY >> 10);
                            // Positive when that car heads toward the other: approachA projects
                            // the vector from the car to the other on its heading, approachB the
                            // reverse vector on the other's heading.
                            int approachA = -(dx * car.dirX + dy * car.dirY);
                            int approachB = dx * other.dirX + dy * other.dirY;
                            car.collided = true;
                            other.collided = true;
                            // The contact sound needs car 0 and waits out a 568 ms cooldown.
                            if ((i == 0 || j == 0) && this.cooldown <= 0) {
                                playEvent(0, 240, 1, true);
                                this.cooldown = 568;
                            }
                            // A car driving in faster than 90000 wrecks both, and both leave at
                            // their average speed.
                            if (approachA > 0 && car.speed > 90000 || approachB > 0 && other.speed > 90000) {
                                car.crashed = true;
                                other.crashed = true;
                                car.speed = car.speed + other.speed >> 1;
                                other.speed = car.speed;
                            } else if (approachA > 0) {
                                other.pushX = car.dirX;
                                other.pushY = car.dirY;
                                other.pushTime = 100;
                                other.pushSpeed = Math.max(car.speed, 50000);
                                car.speed = car.speed * 8 / 10;
                            } else if (approachB > 0) {
                                car.pushX = other.dirX;
                                car.pushY = other.dirY;
                                car.pushTime = 100;
                                car.pushSpeed = Math.max(other.speed, 50000);
                                other.speed = other.speed * 8 / 10;
                            }
                        }
                    }
                }
            }
        }
        for (int i = this.carCount - 1; i >= 0; i--) {
            if (!this.cars[i].finished && this.cars[i].progress < 0) {
                // Searches one screen around the car in the object grid.
                int left = (int) (this.cars[i].posX >> 10) - this.objectMinX;
                int top = (int) (this.cars[i].posY >> 10) - this.objectMinY;
                int firstCol = Math.max(0, left / this.screenWidth);
                int firstRow = Math.max(0, top / this.screenHeight);
                int lastCol = Math.min(this.objectCellsX - 1, (left + this.screenWidth) / this.screenWidth);
                int lastRow = Math.min(this.objectCellsY - 1, (top + this.screenHeight) / this.screenHeight);
                for (int col = firstCol; col <= lastCol; col++) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        int cell = col + row * this.objectCellsX;
                        for (int k = 0; k < this.objectCells[cell].length; k++) {
                            int obj = this.objectCells[cell][k] - 1;
                            if (this.objects[obj][3] >= 0 && hitsObject(i, obj)) {
                                Car car = this.cars[i];
                                car.crashed = true;
                                car.collided = true;
                                int distLeft = (int) Math.abs((car.posX >> 10) - this.objects[obj][1]);
                                int distTop = (int) Math.abs((car.posY >> 10) - this.objects[obj][2]);
                                int distRight = (int) Math.abs((car.posX >> 10) - this.objects[obj][1] - this.obstacleTypes[this.objects[obj][3]][1]);
                                int distBottom = (int) Math.abs((car.posY >> 10) - this.objects[obj][2] - this.obstacleTypes[this.objects[obj][3]][2]);
                                // The nearest side of the obstacle box picks the heading to turn
                                // toward, out of 16 steps: 12 for left, 4 for right, 0 for top, 8
                                // for bottom.
                                int nearest = Math.min(Math.min(distLeft, distRight), Math.min(distTop, distBottom));
                                int turn = car.headingDelta(car.heading, (byte) (nearest == distLeft ? 12 : nearest == distRight ? 4 : nearest == distTop ? 0 : 8));
                                car.turnDir = turn < 0 ? -1 : 1;
                                // Turns twice the heading difference and wraps into 0 to 15: 14
                                // plus 2 * 2 gives 18, then 2.
                                int newHeading = car.heading + 2 * turn;
                                if (newHeading >= 16) {
                                    newHeading -= 16;
                                } else if (newHeading < 0) {
                                    newHeading += 16;
                                }
                                // Back to the last position stored before a collision.
                                car.posX = car.prevX;
                                car.posY = car.prevY;
                                car.dirX = this.sinTable[newHeading * 16] << 3;
                                car.dirY = -this.sinTable[newHeading * 16 + 64 & 0xff] << 3;
                                // The car keeps 60% of its speed.
                                car.speed = car.speed * 6 / 10;
                                if (i == 0) {
                                    playEvent(0, 240, 1, true);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = this.carCount - 1; i >= 0; i--) {
            // A car marked collided keeps its older fallback position.
            if (!this.cars[i].collided) {
                this.cars[i].prevX = this.cars[i].posX;
                this.cars[i].prevY = this.cars[i].posY;
            }
        }
    }

    /**
     * Oriented-box test of a car against an obstacle's axis-aligned box in 10-bit fixed point.
     * Centres more than 18 pixels (18432) apart on either axis never hit. Then four axes are
     * checked: the car's side and forward axes with half sizes 4.5 and 8 plus the obstacle's
     * projection, and the x and y axes with the obstacle's half sizes plus the car box's
     * projection.
     */
    public boolean hitsObject(int carIndex, int objectIndex) {
        int halfWidth = this.obstacleTypes[this.objects[objectIndex][3]][1] / 2;
        int halfHeight = this.obstacleTypes[this.objects[objectIndex][3]][2] / 2;
        // Distance from the car to the obstacle's centre; an obstacle 20 wide has half width 10.
        int dx = (int) (this.cars[carIndex].posX - (this.objects[objectIndex][1] + halfWidth << 10));
        if (dx <= 18432 && dx >= -18432) {
            int dy = (int) (this.cars[carIndex].posY - (this.objects[objectIndex][2] + halfHeight << 10));
            if (dy <= 18432 && dy >= -18432) {
                int dirX = this.cars[carIndex].dirX;
                int dirY = this.cars[carIndex].dirY;
                return dotAbs(dirY, -dirX, dx, dy) <= 4608 + halfWidth * dotAbs(dirY, -dirX, 1024, 0) + halfHeight * dotAbs(dirY, -dirX, 0, 1024)
                        && dotAbs(dirX, dirY, dx, dy) <= 8192 + halfWidth * dotAbs(dirX, dirY, 1024, 0) + halfHeight * dotAbs(dirX, dirY, 0, 1024)
                        && dotAbs(1024, 0, dx, dy) <= (halfWidth << 10) + 4 * dotAbs(1024, 0, dirY, -dirX) + 8 * dotAbs(1024, 0, dirX, dirY)
                        && dotAbs(0, 1024, dx, dy) <= (halfHeight << 10) + 4 * dotAbs(0, 1024, dirY, -dirX) + 8 * dotAbs(0, 1024, dirX, dirY);
            }
            return false;
        }
        return false;
    }

    /**
     * Separating-axis test of two oriented boxes, using each car's heading (dirX, dirY) and its
     * perpendicular as axes. The box being projected onto uses 4.5 (4608) sideways and 8 (8192)
     * along, in 10-bit fixed point. The other box adds 4 and 8 times its projected axes.
     */
    public boolean carsOverlap(int carA, int carB) {
        // Cars more than one segment apart never touch, except across the wrap: with trackLength
        // 40, segments 0 and 39 are still tested.
        int segmentGap = Math.abs(this.cars[carA].segment - this.cars[carB].segment);
        if (segmentGap > 1 && segmentGap != this.trackLength - 1) {
            return false;
        }
        int dx = (int) (this.cars[carA].posX - this.cars[carB].posX);
        int dy = (int) (this.cars[carA].posY - this.cars[carB].posY);
        int ax = this.cars[carA].dirX;
        int ay = this.cars[carA].dirY;
        int bx = this.cars[carB].dirX;
        int by = this.cars[carB].dirY;
        return dotAbs(ay, -ax, dx, dy) <= 4608 + 4 * dotAbs(ay, -ax, by, -bx) + 8 * dotAbs(ay, -ax, bx, by)
                && dotAbs(ax, ay, dx, dy) <= 8192 + 4 * dotAbs(ax, ay, by, -bx) + 8 * dotAbs(ax, ay, bx, by)
                && dotAbs(by, -bx, dx, dy) <= 4608 + 4 * dotAbs(by, -bx, ay, -ax) + 8 * dotAbs(by, -bx, ax, ay)
                && dotAbs(bx, by, dx, dy) <= 8192 + 4 * dotAbs(bx, by, ay, -ax) + 8 * dotAbs(bx, by, ax, ay);
    }

    /**
     * Ranks cars by lap, then by distance past the start line at segment 7, where segments below 7
     * count as trackLength more. With trackLength 40, segment 3 counts as 43 and leads segment 39.
     * Rank 0 is the leader, and ties keep the lower index ahead.
     */
    public void sortCars() {
        int[] order = new int[this.carCount];
        for (int i = this.carCount - 1; i >= 0; i--) {
            order[i] = i;
        }
        for (int i = 1; i < this.carCount; i++) {
            for (int j = this.carCount - 1; j >= i; j--) {
                int distance = this.cars[order[j]].segment < 7 ? this.cars[order[j]].segment + this.trackLength : this.cars[order[j]].segment;
                int previousDistance = this.cars[order[j - 1]].segment < 7 ? this.cars[order[j - 1]].segment + this.trackLength : this.cars[order[j - 1]].segment;
                if (this.cars[order[j]].lap > this.cars[order[j - 1]].lap || this.cars[order[j]].lap == this.cars[order[j - 1]].lap && distance > previousDistance) {
                    int swap = order[j];
                    order[j] = order[j - 1];
                    order[j - 1] = swap;
                }
            }
        }
        for (int i = this.carCount - 1; i >= 0; i--) {
            this.cars[order[i]].rank = i;
        }
    }

    /**
     * Absolute dot product shifted down by 10; with one vector of length 1024 it gives the other's
     * projection in its own units. Example: (1024, 0) with (3072, 500) gives 3072.
     */
    public int dotAbs(int ax, int ay, int bx, int by) {
        return Math.abs(ax * bx + ay * by) >> 10;
    }

    /**
     * Before assets load, one plain fill; afterwards a 20-pixel title band, a 3-pixel line at y
     * 20, and the body from y 23.
     */
    public void paintBackground(Graphics graphics) {
        if (!this.assetsLoaded) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(3099780);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        } else {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(1782624);
            graphics.fillRect(0, 0, this.screenWidth, 20);
            graphics.setColor(3099780);
            graphics.fillRect(0, 23, this.screenWidth, this.screenHeight - 3 - 20);
            graphics.setColor(11380141);
            graphics.fillRect(0, 20, this.screenWidth, 3);
        }
    }

    /**
     * Draws text 268 and the step bar while loadStep is within loadSteps. With loadSteps 4, step 1
     * fills (25 - 1) * 176 / 3 / 100 = 14 pixels. subMode 11 makes updateMenu drop its next
     * frame's keys.
     */
    public void paintLoadScreen(Graphics graphics) {
        if (this.loadStep <= this.loadSteps) {
            paintBackground(graphics);
            graphics.setColor(11380141);
            drawFontText(graphics, getString(268), this.screenWidth / 2, this.screenHeight / 2 - this.textHeight, Graphics.TOP | Graphics.HCENTER, false);
            graphics.setColor(this.barColor);
            graphics.fillRect(this.screenWidth / 3, this.screenHeight - 20, (this.loadStep * 1000 / this.loadSteps / 10 - 1) * this.screenWidth / 3 / 100, this.barHeight);
            graphics.setColor(this.barBorderColor);
            graphics.drawRect(this.screenWidth / 3, this.screenHeight - 20, this.screenWidth / 3 - 1, this.barHeight - 1);
            this.subMode = 11;
            return;
        }
    }

    /**
     * Splits the height under the title among the rows: five items give (204 - 23) / 5 = 36 pixels
     * per row and (36 - 10) / 2 = 13 padding. The selection is boxed, and locked items get a lock
     * icon left of their text.
     */
    public void paintMenu(Graphics graphics) {
        paintBackground(graphics);
        drawFontText(graphics, getString(this.menuId), this.screenWidth / 2, (20 - this.textHeight) / 2, Graphics.TOP | Graphics.HCENTER, false);
        int rowHeight = (this.screenHeight - 23) / this.menuItems.length;
        int padding = (rowHeight - this.textHeight) / 2;
        for (int i = this.menuItems.length - 1; i >= 0; i--) {
            if (i == this.menuIndex) {
                graphics.setColor(11380141);
                graphics.drawRect(this.screenWidth / 2 - textWidth(getString(this.menuItems[i])) / 2 - 2, 23 + rowHeight * i + padding - 2,
                        textWidth(getString(this.menuItems[i])) + 3, this.textHeight + 1);
            }
            if (this.menuItems[i] == 204 && (this.unlocked & 4) == 0 || this.menuItems[i] == 205 && (this.unlocked & 8) == 0
                    || this.menuItems[i] == 212 && (this.unlocked & 1) == 0 || this.menuItems[i] == 213 && (this.unlocked & 2) == 0) {
                graphics.drawImage(this.lockIcon, this.screenWidth / 2 - textWidth(getString(this.menuItems[i])) / 2 - 2, 23 + rowHeight * i + padding, Graphics.TOP | Graphics.RIGHT);
            }
            drawFontText(graphics, getString(this.menuItems[i]), this.screenWidth / 2, 23 + rowHeight * i + padding, Graphics.TOP | Graphics.HCENTER, false);
        }
    }

    /**
     * Lists finishers in place order with times (raceType 0), places only (raceType 2), or the
     * lone car's time against the best (raceType 1). Six cars give rows of (204 - 23) / 7 = 25
     * pixels.
     */
    public void paintResults(Graphics graphics) {
        paintBackground(graphics);
        graphics.setColor(11380141);
        drawFontText(graphics, getString(35), this.screenWidth - 3, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, false);
        int rowHeight = (this.screenHeight - 23) / (this.carCount + 1);
        int padding = (rowHeight - this.textHeight) / 2;
        int header = 20;
        int margin = 3;
        if (this.raceType == 0) {
            drawFontText(graphics, getString(232), this.screenWidth / 2, (header - this.textHeight) / 2, Graphics.TOP | Graphics.HCENTER, false);
            for (int i = 0; i < this.carCount; i++) {
                if (this.finishMinutes[i] >= 0) {
                    drawFontText(graphics, new StringBuffer().append(i + 1).append(". ").append(getString(242 + this.finishOrder[i])).toString(), 2,
                            margin + header + rowHeight * i + padding, 0, false);
                    drawTime(graphics, 120, margin + header + rowHeight * i + padding, this.finishMinutes[i], this.finishSeconds[i], this.finishMillis[i], false);
                } else {
                    drawFontText(graphics, new StringBuffer().append(i + 1).append(". ").append(getString(242 + this.finishOrder[i])).toString(), 2,
                            margin + header + rowHeight * i + padding, 0, false);
                    drawFontText(graphics, "-:--:--", 120, margin + header + rowHeight * i + padding, 0, false);
                }
            }
        } else if (this.raceType == 2) {
            drawFontText(graphics, getString(232), this.screenWidth / 2, (20 - this.textHeight) / 2, Graphics.TOP | Graphics.HCENTER, false);
            for (int i = 0; i < this.carCount; i++) {
                drawFontText(graphics, new StringBuffer().append(i + 1).append(". ").append(getString(242 + this.finishOrder[i])).toString(), 30,
                        margin + header + rowHeight * i + padding, 0, false);
            }
        } else if (this.raceType == 1) {
            int titlePadding = ((this.screenHeight - 23) / 4 - this.textHeight) / 2;
            // Title 234 shows only when the finish is below the stored best; otherwise 232.
            if (this.finishMinutes[0] >= this.bestMinutes && (this.finishSeconds[0] >= this.bestSeconds || this.finishMinutes[0] > this.bestMinutes)
                    && (this.finishMillis[0] >= this.bestMillis || this.finishSeconds[0] > this.bestSeconds || this.finishMinutes[0] > this.bestMinutes)) {
                drawFontText(graphics, getString(232), this.screenWidth / 2, (20 - this.textHeight) / 2, Graphics.TOP | Graphics.HCENTER, false);
            } else {
                drawFontText(graphics, getString(234), this.screenWidth / 2, (20 - this.textHeight) / 2, Graphics.TOP | Graphics.HCENTER, false);
            }
            drawFontText(graphics, getString(214 + this.selectedTrack), this.screenWidth / 2, 23 + titlePadding, Graphics.TOP | Graphics.HCENTER, false);
            drawFontText(graphics, getString(240), this.screenWidth / 2, 80, Graphics.TOP | Graphics.HCENTER, false);
            drawTime(graphics, 63, 100, this.finishMinutes[0], this.finishSeconds[0], this.finishMillis[0], false);
            drawFontText(graphics, getString(239), this.screenWidth / 2, 135, Graphics.TOP | Graphics.HCENTER, false);
            drawTime(graphics, 63, 155, this.bestMinutes, this.bestSeconds, this.bestMillis, false);
        }
    }

    /**
     * Cup standings in finishOrder, which rankCars sorted by points, with each car's points.
     */
    public void paintStandings(Graphics graphics) {
        paintBackground(graphics);
        graphics.setColor(11380141);
        drawFontText(graphics, getString(35), this.screenWidth - 3, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, false);
        int rowHeight = (this.screenHeight - 23) / (this.carCount + 1);
        int padding = (rowHeight - this.textHeight) / 2;
        int header = 20;
        int margin = 3;
        drawFontText(graphics, getString(233), this.screenWidth / 2, (20 - this.textHeight) / 2, Graphics.TOP | Graphics.HCENTER, false);
        for (int i = 0; i < this.carCount; i++) {
            drawFontText(graphics, new StringBuffer().append(i + 1).append(". ").append(getString(242 + this.finishOrder[i])).toString(), 2,
                    margin + header + rowHeight * i + padding, 0, false);
            drawFontText(graphics, Integer.toString(this.cars[this.finishOrder[i]].points), 120, margin + header + rowHeight * i + padding, 0, false);
        }
    }

    /**
     * Loads preview image 213 + selectedTrack on each draw, after a garbage collection. The back
     * label shows outside a cup, or on the first cup track in mode 7.
     */
    public void paintTrackPreview(Graphics graphics) {
        System.gc();
        for (int i = 0; i < 9; i++) {
            if (this.selectedTrack == i) {
                try {
                    this.trackPreview = loadImage(213 + i);
                } catch (Exception e) {
                }
            }
        }
        paintBackground(graphics);
        drawFontText(graphics, getString(35), this.screenWidth - 3, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, false);
        if (this.gameMode == 7 && this.selectedTrack == this.selectedCup * 3 || this.selectedCup == -1) {
            drawFontText(graphics, getString(12), 3, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, false);
        }
        graphics.setColor(11380141);
        drawFontText(graphics, getString(214 + this.selectedTrack), this.screenWidth / 2, (20 - this.textHeight) / 2, Graphics.TOP | Graphics.HCENTER, false);
        graphics.drawImage(this.trackPreview, this.screenWidth / 2, 23 + (this.screenHeight - 3 - 20 - this.textHeight - 1) / 2, Graphics.HCENTER | Graphics.VCENTER);
        if (this.selectedTrack / 3 == 1 && (this.unlocked & 1) == 0 || this.selectedTrack / 3 == 2 && (this.unlocked & 2) == 0) {
            graphics.drawImage(this.lockedImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.raceType == 1) {
            drawTime(graphics, 65, 26, this.bestMinutes, this.bestSeconds, this.bestMillis, true);
        }
    }

    /**
     * Draws the open popup: a white line from the screen centre to the HUD part that start hints 0
     * to 6 describe, the frame at its current animated size, a scrollbar when lines exceed
     * visibleLines, the text, the choice rows with the one at choiceIndex boxed, and for the
     * centred start popup the rain icon with rainChance percent.
     */
    public void paintPopup(Graphics graphics) {
        switch (this.hintIndex) {
            case 0:
                graphics.setColor(16777215);
                graphics.drawLine(this.screenWidth / 2, this.screenHeight / 2, 64, this.screenHeight - 10);
                break;
            case 1:
                graphics.setColor(16777215);
                graphics.drawLine(this.screenWidth / 2, this.screenHeight / 2, 27, this.screenHeight - 10);
                break;
            case 2:
                graphics.setColor(16777215);
                graphics.drawLine(this.screenWidth / 2, this.screenHeight / 2, 8, 186);
                break;
            case 3:
                graphics.setColor(16777215);
                graphics.drawLine(this.screenWidth / 2, this.screenHeight / 2, 8, 168);
                break;
            case 4:
                graphics.setColor(16777215);
                graphics.drawLine(this.screenWidth / 2, this.screenHeight / 2, 10, 5);
                break;
            case 5:
                graphics.setColor(16777215);
                graphics.drawLine(this.screenWidth / 2, this.screenHeight / 2, 155, 12);
                break;
            case 6:
                graphics.setColor(16777215);
                graphics.drawLine(this.screenWidth / 2, this.screenHeight / 2, 155, 2);
                break;
            default:
                break;
        }
        graphics.setColor(0);
        graphics.drawRect((this.screenWidth - this.popupWidth) / 2 - 1, (this.screenHeight - this.popupHeight) / 2 - 1, this.popupWidth + 1, this.popupHeight + 1);
        graphics.setColor(1782624);
        graphics.fillRect((this.screenWidth - this.popupWidth) / 2, (this.screenHeight - this.popupHeight) / 2, this.popupWidth, this.popupHeight);
        graphics.setClip((this.screenWidth - this.popupWidth) / 2 + 4, (this.screenHeight - this.popupHeight) / 2 + 4, Math.max(this.popupWidth - 8, 0), Math.max(this.popupHeight - 8, 0));
        graphics.setColor(3099780);
        graphics.fillRect((this.screenWidth - this.popupWidth) / 2 + 4, (this.screenHeight - this.popupHeight) / 2 + 4, this.popupWidth - 8, this.popupHeight - 8);
        if (this.visibleLines < this.lines.size()) {
            graphics.setColor(16777215);
            graphics.drawRect((this.screenWidth + this.popupWidth) / 2 - 8 - 1, (this.screenHeight - this.popupHeight) / 2 + 4 + 1, 3, this.popupHeight - 8 - 3);
            int size = this.lines.size();
            // Thumb position and length follow scrollOffset and visibleLines as fractions of all
            // lines.
            graphics.fillRect((this.screenWidth + this.popupWidth) / 2 - 8 - 1, (this.screenHeight - this.popupHeight) / 2 + 4 + 1 + (this.popupHeight - 8 - 3) * this.scrollOffset / size, 4,
                    (this.popupHeight - 8 - 3) * this.visibleLines / size + 1);
        }
        graphics.setColor(11380141);
        // The last itemCount lines are choices, drawn separately below.
        int textLines = Math.min(this.visibleLines, this.lines.size()) - this.itemCount;
        if (this.centered) {
            for (int i = 0; i < textLines && i + this.scrollOffset < this.lines.size(); i++) {
                drawFontText(graphics, (String) this.lines.elementAt(i + this.scrollOffset), this.screenWidth / 2,
                        (this.screenHeight - this.popupMaxHeight) / 2 + 4 + 7 + i * (this.textHeight + 1), Graphics.TOP | Graphics.HCENTER, false);
            }
        } else {
            for (int i = 0; i < textLines && i + this.scrollOffset < this.lines.size(); i++) {
                drawFontText(graphics, (String) this.lines.elementAt(i + this.scrollOffset), (this.screenWidth - 143) / 2 + 4 + 7,
                        (this.screenHeight - this.popupMaxHeight) / 2 + 4 + 7 + i * (this.textHeight + 1), 0, false);
            }
        }
        // Choice rows are placed by their line index, without scrollOffset.
        for (int i = this.lines.size() - this.itemCount; i < this.lines.size(); i++) {
            if (this.choiceIndex + (this.lines.size() - this.itemCount) == i) {
                graphics.setColor(11380141);
                graphics.drawRect(this.screenWidth / 2 - textWidth((String) this.lines.elementAt(i)) / 2 - 2,
                        (this.screenHeight - this.popupMaxHeight) / 2 + 4 + 7 + i * (this.textHeight + 1) - 2, textWidth((String) this.lines.elementAt(i)) + 2, this.textHeight + 1);
            }
            drawFontText(graphics, (String) this.lines.elementAt(i), this.screenWidth / 2, (this.screenHeight - this.popupMaxHeight) / 2 + 4 + 7 + i * (this.textHeight + 1), Graphics.TOP | Graphics.HCENTER, false);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.centered) {
            this.rainShown = true;
            int width = 16 + textWidth(new StringBuffer().append(" ").append(this.rainChance).append("%").toString());
            graphics.drawImage(this.rainIcon, (this.screenWidth - width) / 2, 92, 0);
            graphics.setColor(11380141);
            drawFontText(graphics, new StringBuffer().append(" ").append(this.rainChance).append("%").toString(), (this.screenWidth - width) / 2 + 16, 92, 0,
                    false);
            this.lastEventId = -1;
        }
    }

    /**
     * Draws the energy percent right-aligned so its last digit ends at x 14, each digit clipped
     * from the 3-pixel-wide strip. For 57 the 7 sits at x 11 with the strip shifted by 21, and the
     * 5 at x 8.
     */
    public void drawPercent(Graphics graphics) {
        char[] digits = Integer.toString(this.cars[this.playerIndex].energy * 100 / 10000).toCharArray();
        for (int i = digits.length - 1; i >= 0; i--) {
            int value = digits[i] - 48;
            if (value >= 0 && value <= 9) {
                graphics.setClip(14 - 3 * (digits.length - i), 194, 3, 5);
                graphics.drawImage(this.percentDigits, 14 - 3 * (digits.length - i) - value * 3, 194, 0);
            }
        }
    }

    public void drawLabel(Graphics graphics, int x, int y, String text, boolean useSprites) {
        graphics.setColor(16777215);
        drawFontText(graphics, text, x, y, 0, useSprites);
    }

    /**
     * Builds m:ss:hh with hundredths from ms / 10 and only the last digit of minutes; a negative
     * min leaves minutes out. Example: 1, 35, 500 gives 1:35:50.
     */
    public void drawTime(Graphics graphics, int x, int y, int min, int sec, int ms, boolean useSprites) {
        this.timeBuffer = this.timeBuffer.delete(0, this.timeBuffer.capacity());
        if (min >= 0) {
            this.timeBuffer.append(min % 10);
            this.timeBuffer.append(":");
        }
        this.timeBuffer.append(sec / 10);
        this.timeBuffer.append(sec % 10);
        this.timeBuffer.append(":");
        this.timeBuffer.append(ms / 100);
        this.timeBuffer.append(ms % 100 / 10);
        drawFontText(graphics, this.timeBuffer.toString(), x, y, 0, useSprites);
    }

    /**
     * Same layout as drawTime but returns the text; callers keep the String since the buffer is
     * reused.
     */
    public String formatTime(int min, int sec, int ms) {
        this.timeBuffer = this.timeBuffer.delete(0, this.timeBuffer.capacity());
        if (min >= 0) {
            this.timeBuffer.append(min % 10);
            this.timeBuffer.append(":");
        }
        this.timeBuffer.append(sec / 10);
        this.timeBuffer.append(sec % 10);
        // A negative ms omits the last field, as the running race clock does.
        if (ms >= 0) {
            this.timeBuffer.append(":");
            this.timeBuffer.append(ms / 100);
            this.timeBuffer.append(ms % 100 / 10);
        }
        return this.timeBuffer.toString();
    }

    /**
     * Draws text with one of two bitmap fonts. useDigits uses digitSprites over the charset of
     * text 269 at 7 pixels per character. Otherwise letterSprites over text 248: each 8-pixel
     * frame is drawn shifted left by its letterWidths trim and advances 8 minus the trim, so a
     * trim of 2 advances 6. Spaces advance a full cell; unknown characters draw and advance
     * nothing.
     */
    public void drawFontText(Graphics graphics, String text, int x, int y, int anchor, boolean useDigits) {
        if (useDigits) {
            char[] charArray = text.toCharArray();
            for (int i = 0; i < text.length(); i++) {
                char c = charArray[i];
                int index = getString(269).indexOf(c);
                if (index >= 0) {
                    this.digitSprites.setFrame(index);
                    this.digitSprites.setPosition(x, y);
                    this.digitSprites.paint(graphics);
                    x += 7;
                } else if (c == ' ') {
                    x += 7;
                }
            }
        } else if (!useDigits) {
            char[] charArray = text.toCharArray();
            // Only BOTTOM, RIGHT and HCENTER move the text; all other anchor bits act as top-left.
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.textHeight;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= textWidth(text);
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= textWidth(text) >> 1;
            }
            for (int i = 0; i < text.length(); i++) {
                char c = charArray[i];
                int index = getString(248).indexOf(c);
                if (index >= 0) {
                    this.letterSprites.setFrame(index);
                    this.letterSprites.setPosition(x - this.letterWidths[index], y);
                    this.letterSprites.paint(graphics);
                    x += 8 - this.letterWidths[index];
                } else if (c == ' ') {
                    x += 8;
                }
            }
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * Sum of the advances drawFontText uses for the letter font: 8 for a space, 8 minus the trim
     * for known letters, 0 for others.
     */
    public int textWidth(String text) {
        int width = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == ' ') {
                width += 8;
            } else {
                int index = getString(248).indexOf(c);
                if (index != -1) {
                    width += 8 - this.letterWidths[index];
                }
            }
        }
        return width;
    }

    public int charWidth(char ch) {
        int width = 0;
        if (ch == ' ') {
            width += 8;
        } else {
            int index = getString(248).indexOf(ch);
            if (index != -1) {
                width += 8 - this.letterWidths[index];
            }
        }
        return width;
    }

    public void rebuildMenus() {
        releaseGame();
        releaseMenus();
        if (this.aboutForm == null) {
            buildAboutForm();
        }
        if (this.creditsForm == null) {
            buildCreditsForm();
        }
        stopAllSounds();
        buildMainMenu();
    }

    public void setMenu(int menuId) {
        this.pendingMenu = menuId;
        switch (this.pendingMenu) {
            case 0:
                setState(1);
                break;
            case 208:
                this.menuItems = new short[5];
                this.menuItems[0] = 203;
                this.menuItems[1] = 206;
                this.menuItems[2] = 204;
                this.menuItems[3] = 205;
                this.menuItems[4] = 207;
                this.menuId = 208;
                this.menuIndex = 0;
                this.gameMode = 8;
                break;
            case 210:
                this.menuItems = new short[4];
                this.menuItems[0] = 211;
                this.menuItems[1] = 212;
                this.menuItems[2] = 213;
                this.menuItems[3] = 207;
                this.menuId = 210;
                this.menuIndex = 0;
                this.gameMode = 8;
                break;
            default:
                break;
        }
    }

    public void handleKeys(long keys) {
        if ((keys & 0x8000L) != 0L && (getScreenState() == 2 || getScreenState() == 8)
                && (this.gameMode == 4 || this.gameMode == 8 || this.gameMode == 9 || this.gameMode == 5 || this.gameMode == 6 || this.gameMode == 7)) {
            return;
        }
        if (getScreenState() == 2 && ((keys & 0x8000L) != 0L || (keys & 0x2000L) != 0L)) {
            this.pendingMenu = 0;
            this.returnMenu = 2;
            removeCommand(this.pauseCommand);
            onKeyDown(keys);
        } else {
            onKeyDown(keys);
        }
    }

    public void wrapText(String text, int maxWidth) {
        String line = "";
        int lineWidth = 0;
        String word = "";
        int wordCount = 0;
        this.lines.removeAllElements();
        char c = ' ';
        // '\u00a7' forces a line break.
        for (int i = 0; i <= text.length(); i++) {
            if (i != text.length() && (c = text.charAt(i)) != ' ' && c != '\u00a7') {
                word = new StringBuffer().append(word).append(c).toString();
            } else {
                int wordWidth = textWidth(word) + (lineWidth > 0 ? textWidth(" ") : 0);
                if (lineWidth + wordWidth < maxWidth) {
                    line = new StringBuffer().append(line)
                            .append(lineWidth > 0 ? new StringBuffer().append(" ").append(word).toString() : word).toString();
                    lineWidth += wordWidth;
                } else {
                    this.lines.addElement(line);
                    line = word;
                    lineWidth = wordWidth;
                }
                if (c == '\u00a7') {
                    this.lines.addElement(line);
                    line = "";
                    lineWidth = 0;
                }
                word = "";
            }
        }
        if (line != "") {
            this.lines.addElement(line);
        }
        this.redraw = true;
    }

    public void showMessageId(int textId, int choices, int maxHeight) {
        showText(getString(textId), choices, maxHeight);
    }

    public void showText(String text, int choices, int maxHeight) {
        wrapText(text, 121);
        this.popupWidth = 0;
        this.popupHeight = 0;
        this.popupAge = 0;
        this.popupMaxHeight = this.lines.size() * (this.textHeight + 1) + 22;
        this.popupMaxHeight -= this.popupMaxHeight % 4;
        if (this.popupMaxHeight > maxHeight) {
            this.popupMaxHeight = maxHeight;
        }
        this.visibleLines = (this.popupMaxHeight - 22) / (this.textHeight + 1) + 1;
        this.scrollOffset = 0;
        this.prevMode = this.gameMode;
        this.itemCount = choices;
        if (this.rainChance == 0 && choices == 2) {
            this.choiceIndex = 0;
            this.centered = false;
            return;
        }
        if (choices > 0) {
            this.choiceIndex = 0;
        } else {
            this.choiceIndex = -1;
        }
        this.gameMode = 9;
    }

    public void updatePopup(long deltaMs) {
        this.frameKeys = getKeys();
        long current = this.frameKeys;
        this.frameKeys -= this.frameKeys & this.prevKeys;
        this.prevKeys = current;
        if (this.popupAge < 350) {
            int scrollbar = this.lines.size() > this.visibleLines ? 4 : 0;
            this.popupAge = (int) (this.popupAge + deltaMs);
            if (this.popupAge < 350) {
                this.popupWidth = (143 + scrollbar) * this.popupAge / 350;
                this.popupHeight = this.popupMaxHeight * this.popupAge / 350;
            } else {
                this.popupAge = 350;
                this.popupWidth = 143 + scrollbar;
                this.popupHeight = this.popupMaxHeight;
            }
        }
        if ((this.frameKeys & 0x2dbL) != 0L) {
            this.frameKeys = 0L;
        }
        if (this.itemCount > 0 && ((this.frameKeys & 0x80000L) != 0L || (this.frameKeys & 0x20000L) != 0L || (this.frameKeys & 0x100L) != 0L
                || (this.frameKeys & 0x40L) != 0L)) {
            this.choiceIndex++;
        }
        if (this.itemCount > 0 && ((this.frameKeys & 0x40000L) != 0L || (this.frameKeys & 0x10000L) != 0L || (this.frameKeys & 4L) != 0L
                || (this.frameKeys & 0x10L) != 0L)) {
            this.choiceIndex--;
        }
        if (this.choiceIndex >= this.itemCount) {
            this.choiceIndex -= this.itemCount;
        }
        if (this.choiceIndex < 0) {
            this.choiceIndex += this.itemCount;
        }
        if (this.visibleLines < this.lines.size() && this.scrollOffset < this.lines.size() - this.visibleLines && ((this.frameKeys & 0x80000L) != 0L || (this.frameKeys & 0x20000L) != 0L
                || (this.frameKeys & 0x100L) != 0L || (this.frameKeys & 0x40L) != 0L)) {
            this.scrollOffset++;
        }
        if (this.visibleLines < this.lines.size() && this.scrollOffset > 0 && ((this.frameKeys & 0x40000L) != 0L || (this.frameKeys & 0x10000L) != 0L || (this.frameKeys & 4L) != 0L
                || (this.frameKeys & 0x10L) != 0L)) {
            this.scrollOffset--;
        }
        // Confirm is bit 20, bit 5 (the 5 key) or bit 14. Closing returns to prevMode and clears
        // lampsLit.
        if ((this.frameKeys & 0x100000L) != 0L || (this.frameKeys & 0x20L) != 0L || (this.frameKeys & 0x4000L) != 0L) {
            this.gameMode = this.prevMode;
            this.centered = false;
            this.lampsLit = 0;
        }
    }

    public boolean saveProgress() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeByte(this.unlocked);
            dataStream.writeShort(this.achieved);
            byte[] data = byteStream.toByteArray();
            this.midlet.writeRecord(65282, data, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void loadProgress() {
        try {
            byte[] data = this.midlet.readRecord(65282);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            this.unlocked = dataStream.readByte();
            this.achieved = dataStream.readShort();
        } catch (Exception e) {
            this.unlocked = 0;
            this.pendingMenu = 0;
            e.printStackTrace();
        }
    }

    /**
     * One record per track: [hundredths, seconds, minutes], with hundredths kept as milliseconds
     * (x 10). Without a record the time comes from resource 86 in whole seconds, so
     * 95 gives 1:35.00, and it is saved at once.
     */
    public void loadRecord(int track) {
        try {
            byte[] data = this.midlet.readRecord(track);
            this.bestMillis = data[0] * 10;
            this.bestSeconds = data[1];
            this.bestMinutes = data[2];
        } catch (Exception e) {
            e.printStackTrace();
            if (this.fallbackTimes == null) {
                this.fallbackTimes = GameMidlet.readResource(86);
            }
            this.bestMinutes = this.fallbackTimes[track] / 60;
            this.bestSeconds = this.fallbackTimes[track] % 60;
            this.bestMillis = 0;
            this.errorMessage = e.getMessage();
            saveRecord(track);
        }
        this.bestTimeText = formatTime(this.bestMinutes, this.bestSeconds, this.bestMillis);
    }

    public boolean saveRecord(int track) {
        try {
            byte[] data = new byte[3];
            data[0] = (byte) (this.bestMillis / 10);
            data[1] = (byte) this.bestSeconds;
            data[2] = (byte) this.bestMinutes;
            this.midlet.writeRecord(track, data, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void onInput(long keyMask) {
        if (this.gameMode == 3 && (keyMask & 0x100020L) != 0L) {
            this.power++;
            if (this.power > 50) {
                this.power = 50;
            }
        }
        this.inputTimer = 0L;
        onKeyUp(keyMask);
    }

    public void resetSounds(int type) {
        this.lastEventId = -1;
        stopSounds(type);
    }

    public void stopAllSounds() {
        this.lastEventId = -1;
        resetSounds(0);
    }

    public void playMusic(int soundId) {
        int loops = -1;
        if (this.lastEventId != soundId) {
            playEvent(0, soundId, loops, true);
        }
    }

    public void playEvent(int type, int soundId, int loops, boolean looping) {
        if (soundId > 244) {
            playSoundLoop(type, soundId, loops, looping);
            this.lastEventId = soundId;
            this.pendingEventId = soundId;
        }
    }

    public void releaseMenus() {
    }

    public void releaseGame() {
    }

    public void onRestartRace() {
        stopAllSounds();
        collectGarbage();
    }

    public void onResetRace() {
        stopAllSounds();
    }

    public void stepLoad() {
        this.loadStep++;
        repaintFrame();
    }

    public void hideNotify() {
        this.hidden = true;
        this.lastEventId = -1;
        this.pendingEventId = -1;
        this.inputTimer = 0L;
        onPause();
    }

    public void showNotify() {
        this.hidden = false;
        resumeApp();
    }

    public void handleBack(long keys) {
        if (this.state == 7) {
            if (this.loaded) {
                setState(1);
            }
        } else if (this.state == 2 && (this.gameMode == 1 || this.gameMode == 3 || this.gameMode == 2 || this.gameMode == 0)
                && ((keys & 0x8000L) > 0L || (keys & 0x2000L) > 0L)) {
            setState(8);
        }
    }

    public GameScreen(GameMidlet midlet) throws IOException {
        super(false);
        this.originX = 0;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.keyMaskBrake = 0;
        this.keyMaskAccel = 0;
        this.keyMaskSteerL = 0;
        this.keyMaskSteerR = 0;
        this.keyMaskAccelL = 0;
        this.keyMaskAccelR = 0;
        this.lastEventId = -1;
        this.pendingEventId = -1;
        this.lowMemory = false;
        this.demoMode = false;
        this.fullRedraw = false;
        this.frameStarted = false;
        this.returnMenu = 0;
        this.hidden = false;
        this.assetsLoaded = false;
        this.pendingReset = false;
        this.pendingRestart = false;
        this.pendingTrackLoad = false;
        this.reloadAssets = false;
        this.trackDirty = false;
        this.trackLoaded = false;
        this.menuDirty = false;
        this.skipCountdownWait = false;
        this.skipRaceWait = false;
        this.hudDirty = false;
        this.hudDrawn = false;
        this.popupDirty = false;
        this.inputTimer = 0L;
        this.lastDelta = 0L;
        this.tickCounter = 0L;
        this.frameCounter = 0L;
        this.frameSkip = 0;
        this.steerHold = 0;
        this.idleTime = 0;
        this.loadStep = 0;
        this.loadTime = 0L;
        this.lappedCars = 0;
        this.timeBuffer = new StringBuffer(7);
        initMidlet(midlet);
    }
}
