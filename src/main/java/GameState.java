/*
 * Runs the screens of a tile-based bomb game on a 240x320 display: splash logos, a loading screen
 * that brings in one image or setup step per tick, the animated title with its option lists, the
 * round with its intro banners, item panel, clock, story dialog and result count, the stage map,
 * the high-score table, and a paid-text page that sends SMS messages. Almost all state lives in
 * static fields that MenuScreen, Actor and the canvas also read and write. update advances logic,
 * updateGame reads keys and render draws, and each branches first on currentScene. Scene changes
 * go through switchScene, which shows scene 1 until loadNextImage has filled pageImages for the
 * target, while music changes are queued by requestMusic and played at the start of the next
 * update. Progress, the music setting and high scores persist in one record store, and purchase
 * progress in a second.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * An instance carries the title, list and map animation counters, the dialog page and the purchase
 * slot data, while scene, round and score state is static and shared with the other classes. Its
 * constructor sets up storage and sound, loads the shared images and starts loading the splash
 * scene.
 */
public class GameState {
    public static final String[] weaponNames = {"\u63091\u952e", "\u9065\u63a7\u70b8\u5f39", "\u8e22\u70b8\u5f39"};
    /**
     * 0 from round load, 1 after the item at index 3 is used and 2 after the item at index 9; each
     * of those uses also resets itemTicks to 0.
     */
    public static byte itemState;
    public static byte itemTicks;
    /**
     * Scene ids used here: 0 splash logos, 1 loading, 2 title, 3 and 4 the MenuScreen help and
     * about pages, 5 options, 6 the round, 7 name entry and high scores, 10 and 12 MenuScreen
     * story pages, 11 stage map, 14 the press-any-key pause. It stays -1 until the constructor's
     * first scene change.
     */
    public static byte currentScene = -1;
    /**
     * Shared canvas stored by the constructor; scene setup, repaints and score swaps go through
     * it.
     */
    public static GameUtil canvas;
    /**
     * Target of every drawing call in this class; it must be set before render or any draw helper
     * runs.
     */
    public static Graphics graphics;
    /**
     * Current stage, 0 to 19 on the map plus 20 for the special stage. stage % 5 == 4 marks the
     * boss stages 4, 9, 14 and 19, which have no clock, only a notice instead of the item panel
     * during play, and a story before the round.
     */
    public static byte stage;
    public static byte levelIndex;
    /**
     * Scene that was current at the last switchScene or showFeePage; the purchase page returns to
     * it.
     */
    public static int lastScene = -2;
    /**
     * Scene the loading screen hands over to once loadNextImage has run through totalPages steps.
     */
    public static int targetScene = -1;
    /**
     * Number of image files in pageResources for targetScene; countPages gives 0 when the same
     * scene other than 6 is entered again, so nothing is reloaded.
     */
    public static int pageCount;
    /**
     * Loading steps for targetScene: the image count plus extraPages. Scene 6 has 13 images and 5
     * extra steps, so 18.
     */
    public static int totalPages;
    /**
     * Next loading step. changeScene resets it to 0, and switchScene moves it past the images when
     * scene 6 is entered from scene 6.
     */
    public static int pageIndex;
    /**
     * Setup steps after the images: 5 for scene 6 (loadSceneResource packs 0 to 4), 0 for other
     * scenes.
     */
    public static int extraPages;
    /**
     * Frames since the last changeScene; drives the title's question delay and the clock blink.
     */
    public static int tickCount;
    /**
     * Images of the current scene, in the order pageResources lists them for that scene;
     * unloadScene clears every slot.
     */
    public static Image[] pageImages = new Image[20];
    /**
     * Width and height of each pageImages entry, cached at load time so drawing code does not
     * query the images.
     */
    public static short[] pageWidths = new short[20];
    public static short[] pageHeights = new short[20];
    /**
     * Images shared by all scenes and loaded once in the constructor: soft-key labels, the label
     * bar, the pointing hand, arrows and the backdrop.
     */
    public static Image buttonImage;
    public static Image barImage;
    public static Image handImage;
    public static Image arrowImage;
    /**
     * Size of barImage, read right after it loads; drawButtons uses it to place the bars in the
     * two bottom corners.
     */
    public static int barWidth;
    public static int barHeight;
    public static Image bgImage;
    /**
     * Runner sprite sheet for the loading screen, loaded by changeScene(1) and dropped on every
     * scene change.
     */
    public static Image roleImage;
    // image files loaded for each scene
    public static final String[][] pageResources = {
            {"/logo1.png", "/logo2.png"},
            {"/role.png"},
            {"/splash.png", "/menubar.png", "/name.png", "/leaf.png"},
            {},
            {},
            {},
            {"/123.png", "/lose.png", "/start.png", "/win.png", "/bar.png", "/arrow.png", "/num.png", "/bgbar.png",
                    "/score_num.png", "/time_num.png", "/head.png", "/talkbar.png", "/magic.png"},
            {},
            {"/cover.png"},
            {"/smallmap.png", "mapsign.png"},
            {"", ""},
            {"/big_map.png", "/dian.png", "/menubar.png"},
            {}
    };
    /**
     * Time the current splash logo appeared; each logo stays 1500 ms.
     */
    public static long lastPageTime;
    /**
     * Index of the splash logo being shown.
     */
    public static int loadedPage;
    /**
     * Flame image reference captured the first time pack 3 runs, before the freeze item can
     * replace GameUtil.images[Actor.FLAME].
     */
    public static Image specialImage;
    /**
     * Set by yes on tutorialQuestion, which starts stage 20; that round shows dialog pages instead
     * of the intro banners, and clearing it leads to the stage map.
     */
    public static boolean endlessMode;
    public static boolean roundActive;
    /**
     * Only index 1 is filled: the flame image built with a palette file, loaded once and kept
     * across rounds, and swapped in by the freeze item.
     */
    public static Image[] fireImages = new Image[3];
    /**
     * Copied from smsReady at each round start.
     */
    public static boolean hasItem;
    /**
     * Actors spawned this round whose type is not 8, 6 or 20; reset when the round loads.
     */
    public static int killCount;
    public static boolean itemPanelOpen;
    /**
     * Item panel selection effect: 0 blinking frame, 1 used item flying away, 2 not-usable tip.
     */
    public static byte flashState;
    /**
     * Set true when the splash ends, a stage is picked, endless mode starts or an endless round is
     * cleared.
     */
    public static boolean smsReady = true;
    /**
     * Position in the loading runner animation, and the sprite frame it maps to.
     */
    public int animFrame;
    public int animIndex;
    /**
     * Title layout: (0,1) glow sprite, (2,3) spark, (4,5) mirrored spark, 6 the x of the falling
     * sprite and 7 the y where it lands.
     */
    public int[] layoutPositions = {158, 24, 98, 146, 133, 147, 211, 255};
    /**
     * updateTitleFrames advances the three title animations only every third call; this counts the
     * calls.
     */
    public int tickDelay;
    /**
     * Frame positions and mapped frames of the falling sprite, spark and glow animations on the
     * title.
     */
    public int flameIdx;
    public int flameFrame;
    public int sparkIdx;
    public int sparkFrame;
    public int glowIdx;
    public int glowFrame;

    /**
     * Phases: 0 waits until tickCount passes 5, 1 music question open, 2 title image falls, 3 and
     * 4 it bounces while the sprite starts to drop, 5 the sprite lands and rests, 6 both move up,
     * 7 main menu open.
     */
    public static byte titlePhase;        // title screen state

    /**
     * Y centre of the title image; it falls to 260, bounces, then rises to 55.
     */
    public static int titleY;
    /**
     * Velocity of the title image in phases 2 to 4, then reused in phase 5 as a count of frames
     * the landed sprite has rested.
     */
    public static int titleSpeed;
    /**
     * The y of the moving title sprite, drawn at (layoutPositions[6], spriteY).
     */
    public static int spriteY;

    /**
     * HUD layout base: drawHud derives 111 / 35 + 2 = 5 background tiles and 111 / 3 + 2 = 39 px
     * between weapon icons.
     */
    public static int btmY = 111;

    // item icon cell coordinates in the item image
    public static final int[][] cellCoords = {
            {1, 4}, {0, 5}, {1, 5}, {0, 4},
            {0, 3}, {1, 3}, {1, 2}, {0, 2},
            {1, 1}, {0, 1}, {1, 0}, {0, 0}
    };

    /**
     * Level of each of the three weapons, from 1 to 5. Items 0 to 2 raise it, a lost round, game
     * over or new game puts it back to 1, and record 1 stores it.
     */
    public static byte[] weapon = {1, 1, 1};

    /**
     * Route dots on the stage map as x,y pairs in map image coordinates: 57 pairs, three for each
     * step between two of the 20 stage marks, so drawMap lights maxStageReached * 3 of them.
     */
    public static final int[] routePoints = {
            192, 212, 184, 201, 174, 193, 148, 191, 136, 198, 136, 198, 122,
            198, 124, 188, 116, 180, 93, 186, 79, 188, 71, 182, 72, 160, 77,
            146, 68, 131, 61, 112, 57, 101, 50, 95, 54, 85, 67, 87, 77, 91,
            99, 99, 111, 101, 121, 93, 145, 94, 147, 109, 160, 118, 177, 129,
            182, 140, 182, 140, 195, 154, 206, 160, 206, 160, 223, 162, 232,
            154, 232, 154, 242, 138, 254, 138, 254, 138, 269, 132, 264, 123,
            254, 118, 235, 102, 224, 88, 215, 72, 224, 57, 236, 56, 236, 56,
            257, 54, 268, 52, 268, 52, 284, 43, 290, 34, 278, 29, 265, 18,
            253, 18, 246, 14};
    /**
     * Stage marks on the map as x,y pairs, one per stage in stageList order; drawMap shifts the
     * map so that the cursor's mark lands on mapOrigin.
     */
    public static final int[] mapRoute = {
            206, 215, 161, 189, 129, 205, 104, 180, 68, 172, 61, 124, 41, 91,
            85, 97, 133, 89, 171, 119, 187, 147, 214, 165, 233, 144, 267,
            142, 247, 116, 216, 58, 245, 53, 275, 46, 271, 23, 250, 6};

    /**
     * Width of the black strip holding the stage list on the map screen, and the height added to
     * the black top strip (34 + 10).
     */
    public static final int[] menuBarSize = {90, 10};

    /**
     * Screen point where the mark of the stage under the cursor is drawn.
     */
    public static final int[] mapOrigin = {170, 135};
    /**
     * Highest stage unlocked, 0 to 19. The stage list cursor moves only within 0..maxStageReached
     * and later stages are grey; record 1 stores it.
     */
    public static int maxStageReached;

    /**
     * True while a story dialog page is shown. It blocks actor updates and the confirm and back
     * handling of the round, hides the soft keys, and drawDialog pauses the game every frame while
     * it holds.
     */
    private boolean isWaiting;
    /**
     * Dialog page index within the current stage's story.
     */
    private int subIndex;
    /**
     * Lines that TileDrawer laid out for the current dialog page.
     */
    public static int lineCount;

    /**
     * Y of the first dialog line; starts at the box top 244 and moves up three lines per
     * scrollDialog.
     */
    public static int scrollY;
    public static int drawY;
    /**
     * Dialog line pitch. The box shows three lines, so hasMoreLines and scrollDialog work in
     * steps of lineHeight * 3.
     */
    public static final int lineHeight = GameUtil.fontHeight + 1;

    /**
     * Column of the 80 px wide portrait in pageImages[7].
     */
    public static int portraitIndex;
    public static int optionWidth;
    public static int optionHeight;
    /**
     * In endless mode, the dialog page last shown by showTutorialPage. Page 3 makes the left soft
     * key blink, and page 5 is reset to 0 when the stage 20 dialog ends.
     */
    public static int activeSlot;
    /**
     * Points earned this round, shown in the HUD and reset when the round loads; setBonusTarget
     * builds the result total from it.
     */
    public static int baseScore;
    /**
     * Bonus the result screen counts for this round.
     */
    public static int scoreTarget;
    /**
     * Running game score; loadRecord(1) fills it, and game over or a new game sets it to 0.
     */
    public static int currentScore;
    /**
     * Five high scores, in descending order after sortScores; slot 4 is the lowest and the one a
     * new high score replaces. playerNames holds the names in the same slots.
     */
    public static int[] scores;
    public static String[] playerNames;
    /**
     * 1 after a lost round (no time bonus, a 50 point penalty), 0 after a cleared round.
     */
    public static int scoreMode;
    /**
     * Name being edited on the name entry screen; each slot holds 'A' to 'Z' or a space.
     */
    public static char[] nameChars = new char[6];
    /**
     * Seconds of remaining time still to be counted into the bonus.
     */
    public static int scoreLeft;
    /**
     * Penalty still to count; starts at -50 after a loss and rises by 5 per frame to 0.
     */
    public static int penalty;
    /**
     * Bonus gathered so far on the result screen.
     */
    public static int totalBonus;
    /**
     * Score the result screen counts currentScore up to: currentScore plus scoreTarget. Record 1
     * stores this value, and loadRecord reads it back into currentScore.
     */
    public static int scoreGoal;
    /**
     * Points moved per frame from the count rows into totalBonus, then from totalBonus into
     * currentScore.
     */
    public static int pendingBonus;
    /**
     * Amount taken in one frame by a count row, zeroed again right after use.
     */
    public static int step;
    /**
     * Result count stage: 0 shows the raw values, 1 counts rows into totalBonus, 2 moves
     * totalBonus into currentScore.
     */
    public static int bonusPhase;
    /**
     * Top of the item panel: 320 is off screen, 210 fully open.
     */
    public static int panelY;
    /**
     * Frames left in the selection effect: counts 4 down to -6 for a used item, 8 down to 0 for
     * the tip.
     */
    public static int effectTime;
    /**
     * Slide stage shared by the intro banners, the result banners and the item panel: 0 moving in,
     * 1 shown, 2 moving out.
     */
    public static int slideState;
    /**
     * Stock of each of the 11 items; a new game sets each to 1, and record 1 stores them.
     */
    public static int[] itemCounts = new int[11];
    /**
     * x,y of each item cell as last drawn, 1 px up and left of the icon so the selection frame
     * surrounds it.
     */
    public static int[] cellPositions = new int[22];
    /**
     * Item under the cursor, 0 to 10; TileDrawer text 81 + selectedIndex describes it.
     */
    public static int selectedIndex;
    /**
     * Pixel width of the selected item's description, measured each panel frame.
     */
    public static int selectedTextWidth;
    /**
     * x offset of the item description; text wider than 236 px scrolls left 2 px per frame and
     * restarts at 240.
     */
    public static int textScroll;
    /**
     * Frames since the item panel opened; drives blinking and closes the boss-stage notice after 8
     * frames.
     */
    public static int frameCounter;
    /**
     * Offset and speed of the used item icon as it flies off: y speed starts at 12 and grows by 4,
     * x moves 8 px per frame.
     */
    public static int effectY;
    public static int effectVy;
    public static int effectX;
    public static int drawIndex;
    /**
     * First item shown in the two rows of four: 0 or 4.
     */
    public static int scrollStart;
    public static int spawnLimit = 7;
    public static int cooldownA;
    public static int cooldownB;
    /**
     * Round outcome waiting for update: 1 lost, 2 cleared, 0 none.
     */
    public static int pendingAction = 0;
    /**
     * Round clock in seconds: 300 on normal stages, 0 on boss stages and stage 20, where it does
     * not count down. The time item adds 60.
     */
    public static int timerSeconds = 0;
    /**
     * Milliseconds gathered from GameUtil.frameDelta plus any positive extraDelta; the clock uses
     * it for its seconds, and the banners for their hold time.
     */
    public static int animTimer = 0;
    /**
     * True during the round intro; it keeps actors still, and render runs updateIntro every frame
     * while it holds.
     */
    public static boolean isStarting;
    /**
     * Intro step as read by updateIntro; set to 3 when a round loads, or 5 on stage 20.
     */
    public static int introStep;
    /**
     * True while the lose, win, next stage or bonus screen covers the round.
     */
    public static boolean showingResult;
    /**
     * Result screen: 0 lose banner, 1 next stage card with lives, 2 win banner, 3 bonus count.
     */
    public static int stageSubState;
    /**
     * x of the sliding banner; 240 starts it at the right edge.
     */
    public static int slideX;
    /**
     * While true the clock stops and actors are not updated; the round load clears it.
     */
    public static boolean bombPlaced;
    /**
     * Frames of the press-any-key screen, used for its blink.
     */
    public int blinkCounter;

    /**
     * Scene to go back to when the press-any-key screen is left.
     */
    public static byte savedScene;
    /**
     * Row of buttonImage drawn as the soft key label (13 px per row); -1 hides that key.
     */
    public static int leftButton = -1;
    public static int rightButton = -1;
    /**
     * Each option list holds text ids for TileDrawer.textOf, and the same byte is the action code
     * drawTextList runs; the high bit marks a disabled option. Lists are told apart by reference,
     * so the identical yes/no arrays below must stay separate objects.
     */
    public static final byte[] menuOptions = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Pause list: 7 resume, 78 ask restartQuestion, 2 sound, 4 help, 10 ask menuQuestion, 6 ask
     * exitQuestion.
     */
    public static final byte[] pauseOptions = {7, 78, 2, 4, 10, 6};
    /**
     * One entry that flips between 12 and 13 to show and change the music setting.
     */
    public static final byte[] soundToggleList = {12};
    /**
     * 52 is yes and 53 is no in every question list.
     */
    public static final byte[] musicQuestion = {52, 53};
    public static final byte[] tutorialQuestion = {52, 53};
    public static final byte[] exitQuestion = {52, 53};
    public static final byte[] menuQuestion = {52, 53};
    public static final byte[] newGameQuestion = {52, 53};
    /**
     * Codes 19 to 38, one per stage; the next stage card shows text 19 + stage, and choosing an
     * entry starts stage cursorIndex.
     */
    public static final byte[] stageList = {19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 36, 37, 38};
    public static final byte[] restartQuestion = {52, 53};
    public static final byte[] exitList = {52, 53};
    public static final byte[] itemQuestion = {52, 53};
    /**
     * Height of one option row; halfRow is half of it, used to centre rows and frames.
     */
    public static final int rowHeight = GameUtil.fontHeight + 5;
    public static final int halfRow = rowHeight >> 1;
    public static int cursorIndex;
    /**
     * List animation: 0 options slide in, 1 waiting for keys, 2 option chosen and the rest slide
     * away.
     */
    public static byte cursorState;
    /**
     * Code of the chosen option without its flag bit; drawTextList acts on it once the slide-away
     * ends.
     */
    public static byte actionCode;
    public static int optionCount;
    public static int optionTextWidth;
    /**
     * List on screen; behaviour keys off its identity, not its content.
     */
    public static byte[] currentOptions;
    /**
     * Y of the first visible option row.
     */
    public static int listStartY;
    /**
     * Per option x and y, and how far each has moved while sliding away (the step grows by 3 per
     * frame).
     */
    public static int[] optionXs = new int[20];
    public static int[] optionYs = new int[20];
    public static int[] optionOffsets = new int[20];
    /**
     * True while an option list is shown; updateGame then sends keys only to handleListInput.
     */
    public static boolean listOpen;
    /**
     * Rows shown at once; the list scrolls when optionCount is larger.
     */
    public static int visibleCount;
    public static int scrollOffset;
    /**
     * Full height of the list backdrop, and the height drawn now, which grows and shrinks by 32 px
     * per frame.
     */
    public static int panelHeight;
    public static int panelAnim;
    /**
     * Centre y of the list backdrop and frame.
     */
    public static int panelCenterY;
    /**
     * x the pointing hand moves toward, and where it is now.
     */
    public static int handTargetX;
    public static int handX;
    /**
     * Frames drawn by drawOptionList; makes the chosen option and the map cursor blink.
     */
    public int blinkTick;
    /**
     * x of the white dots that run along the backdrop's top edge (rightward) and bottom edge
     * (leftward).
     */
    public int lineA;
    public int lineB;
    /**
     * Shift of the option under the cursor: -12 on the main menu, 8 on the stage list, 0
     * elsewhere.
     */
    public static int iconOffset;
    /**
     * Whether record 1 holds data, refreshed each time a list opens; without it main menu entry 1
     * is grey and cannot be chosen.
     */
    public static boolean hasSaveRecord;
    /**
     * Alternates 0 and 1 so the hand jitters by a pixel.
     */
    public static int blink;

    /**
     * Queued music request. requestMusic sets bit 2 of flagBits, and playRequestedMusic clears it
     * once the request is played.
     */
    private static int flagBits;
    /**
     * Music type and loop count of the queued request, passed to SoundPlayer.playSound.
     */
    private static int musicType;
    private static int musicLoops;
    /**
     * Music setting; record 2 stores it.
     */
    public static boolean musicOn = true;
    /**
     * Sound handles in load order: begin, bosspk, lose, menu, win, alert. The music types passed
     * to requestMusic follow the same order: 0 round start, 1 boss stage, 2 round lost, 3 menu, 4
     * stage cleared, 5 under a minute left.
     */
    public static int[] soundIds;
    /**
     * Six particles, each drawn as two 7x7 frames from pageImages[12]; particleW and particleH are
     * the offset of the second copy, not a size.
     */
    public static int[] particleFrame = new int[6];
    public static int[] particleX = new int[6];
    public static int[] particleY = new int[6];
    public static int[] particleW = new int[6];
    public static int[] particleH = new int[6];
    /**
     * Particles are drawn only after spawnParticles sets this.
     */
    public static boolean particlesActive;
    public static int particleTimer;
    public static int particleRow;
    private static int retryCount = 0;

    public static final String nullText = null;
    public static boolean sendPending = false;
    public static String smsText = "";
    /**
     * True while a message is being sent, so render shows drawLoading instead of the purchase
     * page.
     */
    public static boolean sendingNow = false;
    /**
     * drawLoading shows its first 7 to 9 characters in turn.
     */
    public static String sendingText = "\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u4faf...";
    public static int loadingTick;
    public static int sendCount;
    public static boolean sendSuccess;
    /**
     * First line of pageLines on screen; the page shows 13 lines.
     */
    public static int scrollIndex = 0;
    /**
     * True while the purchase page covers the round scene.
     */
    public static boolean showMenu;
    /**
     * Purchase page state: 15 offer, 16 sending, 17 result.
     */
    public static byte menuState;
    /**
     * Purchase details last fetched by loadFeeInfo.
     */
    public FeeInfo feeInfo;
    /**
     * Total price parsed from the string given to loadFeeInfo.
     */
    private int totalFee;
    /**
     * Price of one message as reported in the fee info.
     */
    private int unitFee;
    private static String feeContent;
    private static String feeAddress;
    private static String altFeeContent;
    private static String altFeeAddress;
    private static String feeTip;
    /**
     * Set when the fee info has both an alternate content and address; the next message goes there
     * and does not count toward sentCount.
     */
    private static boolean altSmsMode;
    /**
     * Set after the alternate message is sent; buildPurchaseText0 then uses its first text form.
     */
    private static boolean altSent;
    private String menuText;
    /**
     * Saved purchase progress for slot 0, persisted by saveFeeRecord and restored by loadSlot.
     */
    private int[] savedTotalFee = new int[1];
    private int[] savedUnitFee = new int[1];
    private int[] savedCount = new int[1];
    private String[] savedFeeAddress = new String[1];
    private String[] savedFeeContent = new String[1];
    private String[] savedFeeTip = new String[1];
    /**
     * Messages sent for the current purchase, and how many it needs.
     */
    public int sentCount;
    public int totalCount;
    /**
     * Messages already sent per purchase slot; fee resumes a slot when its count is above 0.
     */
    public int[] sentCounts = new int[10];
    public static String sentPrefix = "|\u5f53\u524d\u5df2\u53d1\u9001";
    public static String askSuffix = "\u6b21\uff0c\u662f\u5426\u9700\u8981\uff1f";
    /**
     * Purchase slot shown on the page; also selects the text inserted by getFeeMessage(feeIndex +
     * 2).
     */
    public static byte feeIndex;
    public static boolean purchasePending = false;
    /**
     * Index 0 is the success text, 1 the failure text, and 2 is inserted into the offer text by
     * getFeeMessage(feeIndex + 2).
     */
    private static final String[] smsMessages = {
            "\u606d\u559c\uff0c\u8d2d\u4e70\u6210\u529f\u3002",
            "\u5bf9\u4e0d\u8d77\uff0c\u8d2d\u4e70\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002",
            "\u65b0\u9c9c\u523a\u6fc0\u7684\u7206\u7834\u5386\u7a0b"
    };
    /**
     * Lines of the purchase page as wrapped by wrapText at 210 px.
     */
    public static String[] pageLines;
    /**
     * Result of the last send, as returned by sendWithRepaint.
     */
    public static boolean sendOk;
    /**
     * Set once every message of the purchase is sent and stored in the fee record; starting a new
     * game then skips the purchase page.
     */
    public static boolean feeCompleted;
    /**
     * Runnable that starts its own thread as it is built and calls onSendResult after 30 ms.
     */
    public Runnable delayThread = null;
    /**
     * State of nextColor.
     */
    private static int colorSeed;

    /**
     * Store setup comes before loading so records 1 to 4 exist; a failure while loading the shared
     * images leaves the rest of them unloaded and is ignored. Names default to PLAYER so a missing
     * record 3 still gives a full table, then progress, high scores and the fee record load, and
     * switchScene(0) starts loading the splash logos.
     */
    public GameState(GameUtil canvas) {
        GameState.canvas = canvas;
        initRecordStore();
        loadSounds();
        try {
            buttonImage = GameUtil.loadImage("/button.png");
            barImage = GameUtil.loadImage("/buttonbar.png");
            handImage = GameUtil.loadImage("/hand.png");
            arrowImage = GameUtil.loadImage("/arrow.png");
            bgImage = GameUtil.loadImage("/bg.png");
            barWidth = barImage.getWidth();
            barHeight = barImage.getHeight();
        } catch (Exception e) {
        }
        scores = new int[5];
        playerNames = new String[5];
        for (int i = 0; i < 5; i++) {
            playerNames[i] = "PLAYER";
        }
        loadRecord(1);
        loadRecord(3);
        // initFeeRecord must come before loadFeeRecord, which opens the fee store without creating
        // it.
        initFeeRecord();
        loadFeeRecord();
        switchScene(0);
    }

    /**
     * Called from changeScene(6). Boss stages and stage 20 get no time on the clock, others 300
     * seconds. Boss stages queue their music with loops -1, others the round start music with
     * loops 1.
     */
    private static void resetRound() {
        if (stage % 5 == 4 || stage == 20) {
            timerSeconds = 0;
        } else {
            timerSeconds = 300;
        }
        SoundPlayer.setMusic(musicOn);
        // Queues the boss music or the round start music for playRequestedMusic.
        if (stage % 5 == 4) {
            requestMusic(1, -1);
        } else {
            requestMusic(0, 1);
        }
        roundActive = false;
        if (!smsReady) {
            hasItem = false;
        } else {
            hasItem = true;
        }
    }

    /**
     * Runs one setup step after scene 6's images: sceneId is the stage, and packIndex 0 to 4 comes
     * from loadNextImage. Any exception is logged with the step number, and loading goes on with
     * the next step.
     */
    public void loadSceneResource(int sceneId, int packIndex) {
        try {
            switch (packIndex) {
                case 0:
                    canvas.clearScene();
                    canvas.applyScene(sceneId);
                    break;

                case 1:
                    canvas.startScene(sceneId);
                    // Gives the garbage collector a 300 ms pause after the scene starts.
                    delayTask(300);
                    break;

                case 2:
                    canvas.finishScene(sceneId);
                    break;

                case 3:
                    // Pack 3 resets the round: no result, dialog or bomb state, zero points, no
                    // item effect, and the intro banner slide starts at the right edge.
                    canvas.enterScene(sceneId);
                    bombPlaced = false;
                    scoreMode = 0;
                    itemPanelOpen = false;
                    killCount = 0;
                    pendingAction = 0;
                    isStarting = true;
                    // introStep 3 lets updateIntro show the stage story first; stage 20 starts at
                    // 5.
                    if (stage != 20) {
                        introStep = 3;
                    } else {
                        introStep = 5;
                    }
                    showingResult = false;
                    isWaiting = false;
                    baseScore = 0;
                    Actor.blockPoints = 0;
                    Actor.enemyPoints = 0;
                    itemState = 0;
                    itemTicks = 0;
                    if (isStarting) {
                        slideState = 0;
                        slideX = 240;
                    }
                    // Only the first flame image is kept; later rounds leave this reference as it
                    // is.
                    if (specialImage == null) {
                        specialImage = GameUtil.images[Actor.FLAME];
                    }
                    // Loaded once; later rounds reuse it.
                    if (fireImages[1] == null) {
                        fireImages[1] = GameUtil.loadImage("/fire.png", "/fire.plt");
                    }
                    break;

                case 4:    // place the actors of the stage
                    // Stage 20 spawns nothing here.
                    if (stage == 20) {
                        break;
                    }
                    // The level table loads once, for level levelIndex - 1.
                    if (TileMap.recordStarts == null) {
                        Actor.loadLevel(levelIndex - 1);
                    }

                    // Stage record layout at b = recordStarts[stage]: levelTable[b] is the
                    // group count, and group i has its type at b + 2i + 1 and its count at b + 2i
                    // + 2. Example: {2, 5, 3, 8, 1} spawns three actors of type 5 and one of type
                    // 8.
                    for (int i = 0; i < TileMap.levelTable[TileMap.recordStarts[stage]]; i++) {
                        for (int j = 0; j < TileMap.levelTable[TileMap.recordStarts[stage] + 2 * (i + 1)]; j++) {
                            // Each spawned actor gets its own cell from TileMap.pickSafeCell.
                            int location = TileMap.pickSafeCell();

                            // The type goes into GameUtil.spawnData[2] before createActor runs.
                            // The first createActor argument is the kind: 0 for types 8, 20, 4, 9,
                            // 10 and 19, and GameUtil.randomInRange(0, 3) for the rest.
                            GameUtil.spawnData[2] = TileMap.levelTable[TileMap.recordStarts[stage] + 2 * (i + 1) - 1];
                            int spawnType;
                            if (GameUtil.spawnData[2] != 8 && GameUtil.spawnData[2] != 20 && GameUtil.spawnData[2] != 4
                                    && GameUtil.spawnData[2] != 9 && GameUtil.spawnData[2] != 10) {
                                if (GameUtil.spawnData[2] == 19) {
                                    spawnType = 0;
                                } else {
                                    spawnType = GameUtil.randomInRange(0, 3);
                                }
                            } else {
                                spawnType = 0;
                            }
                            GameUtil.currentActor = GameUtil.createActor(spawnType, false, 0, 0);

                            // killCount leaves out types 8, 6 and 20.
                            if (GameUtil.spawnData[2] != 8 && GameUtil.spawnData[2] != 6 && GameUtil.spawnData[2] != 20) {
                                killCount++;
                            }

                            // Actors placed on a cell of type 5 start in state 2.
                            if (TileMap.getCellType(location) == 5) {
                                GameUtil.currentActor.state = 2;
                            }

                            // Types 4, 9, 19 and 10 all go to one fixed cell per group of five
                            // stages, read from bossCells[stage / 5] and bossCells[stage / 5 +
                            // 1]. Other actors stand on their own cell.
                            if (GameUtil.spawnData[2] != 4 && GameUtil.spawnData[2] != 9 && GameUtil.spawnData[2] != 19
                                    && GameUtil.spawnData[2] != 10) {
                                // Centred on the cell, 2 px above its bottom. Example with 13
                                // columns and 16 px tiles: cell 25 is column 12, row 1, so x = 12
                                // * 16 + 8 = 200 and y = 16 + 16 - 2 = 30.
                                GameUtil.currentActor.x = location % TileMap.mapCols * TileMap.mapTileWidth + (TileMap.mapTileWidth >> 1);
                                GameUtil.currentActor.y = location / TileMap.mapCols * TileMap.mapTileHeight + TileMap.mapTileHeight - 2;
                            } else {
                                // Here y is the bottom of the cell, without the 2 px lift; stage
                                // 9, for example, reads bossCells[1] and bossCells[2].
                                GameUtil.currentActor.x = TileMap.bossCells[stage / 5] * TileMap.mapTileWidth + (TileMap.mapTileWidth >> 1);
                                GameUtil.currentActor.y = TileMap.bossCells[stage / 5 + 1] * TileMap.mapTileHeight + TileMap.mapTileHeight;
                            }
                        }
                    }

                    // Non-boss stages also get one actor per item cell: the first is type 13
                    // kind 1, the second type 21 kind 2, and the rest type 21 with
                    // Actor.randomKind(). They are placed at the top of their cell.
                    if (stage % 5 != 4) {
                        for (int i = 0; i < TileMap.itemCells.length; i++) {
                            if (i == 0) {
                                GameUtil.spawnData[2] = Actor.EXIT;
                                GameUtil.currentActor = GameUtil.createActor(1, false, 0, 0);
                            } else {
                                GameUtil.spawnData[2] = Actor.ITEM;
                                if (i == 1) {
                                    GameUtil.currentActor = GameUtil.createActor(2, false, 0, 0);
                                } else {
                                    GameUtil.currentActor = GameUtil.createActor(Actor.randomKind(), false, 0, 0);
                                }
                            }
                            GameUtil.currentActor.x = TileMap.itemCells[i] % TileMap.mapCols * TileMap.mapTileWidth + (TileMap.mapTileWidth >> 1);
                            GameUtil.currentActor.y = TileMap.itemCells[i] / TileMap.mapCols * TileMap.mapTileHeight;
                        }
                    }

                    // Stages 15 to 18 add ten type 11 actors on cells from TileMap.pickRandomCell.
                    if (stage >= 15 && stage <= 18) {
                        for (int i = 0; i < 10; i++) {
                            int location = TileMap.pickRandomCell();
                            GameUtil.spawnData[2] = 11;
                            GameUtil.currentActor = GameUtil.createActor(0, false, 0, 0);
                            GameUtil.currentActor.x = location % TileMap.mapCols * TileMap.mapTileWidth + (TileMap.mapTileWidth >> 1);
                            GameUtil.currentActor.y = location / TileMap.mapCols * TileMap.mapTileHeight;
                        }
                    }

                    if (stage >= 10 && stage <= 14) {
                        // Stages 10 to 14 record how many special cells the map has.
                        Actor.specialCount = TileMap.collectSpecialCells();
                    }
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            GameUtil.logError("GamePlay loadSceneResource error!  frame: " + packIndex);
            e.printStackTrace();
        }
    }

    /**
     * Hides actors, then in an unpaused round opens the pause list, or on the title, help and
     * about scenes switches to the press-any-key screen, remembering where to return. Other scenes
     * only hide actors.
     */
    public static void onBackKey() {
        Actor.actorsVisible = false;
        if (currentScene == 6 && !GameUtil.paused) {
            startOptionList(pauseOptions);
            pauseGame();
        } else if ((currentScene == 2 || currentScene == 3 || currentScene == 4) && !GameUtil.paused) {
            savedScene = currentScene;
            currentScene = 14;
        }
    }

    /**
     * Closes the pause list, unpauses, and restores the round's soft keys, 3 on the left and 2 on
     * the right.
     */
    private void resumePlay() {
        listOpen = false;
        resumeGame();
        leftButton = 3;
        rightButton = 2;
    }

    /**
     * Starts the panel below the screen at y 320 so drawItemPanel slides it up; the selection
     * starts at item 0 with its text entering from the right.
     */
    private void openItemPanel() {
        leftButton = 1;
        rightButton = 4;
        itemPanelOpen = true;
        slideState = 0;
        panelY = 320;
        selectedIndex = 0;
        scrollStart = 0;
        textScroll = 240;
        flashState = 0;
        frameCounter = 0;
    }

    /**
     * Reads keys for one frame. The press-any-key screen, the purchase page and an open list each
     * take all input and return, so the scene handlers run only when none of them is showing. In
     * the round each key branch returns, so one key acts per frame.
     */
    public void updateGame() {
        if (currentScene == 14) {    // paused, any key resumes
            if (GameUtil.anyKeyPressed()) {
                currentScene = savedScene;
            }
            return;
        }

        if (showMenu) {    // purchase text page
            switch (menuState) {
                // Confirm starts the send on its own thread and moves to state 16, which takes no
                // keys until onSendResult sets 17.
                case 15:
                    if (GameUtil.isKeyPressed(32)) {
                        delayThread = new Runnable() {
                            {
                                new Thread(this).start();
                            }

                            public void run() {
                                try {
                                    Thread.sleep(30L);
                                } catch (InterruptedException e) {
                                    System.out.println("send msg error!!!");
                                }
                                onSendResult();
                            }
                        };
                        menuState = 16;
                    } else if (GameUtil.isKeyPressed(64)) {
                        // Back returns to the scene before the page and its main menu; if some
                        // messages were sent, their count and fee data are saved so fee can resume
                        // later.
                        currentScene = (byte) lastScene;
                        showMenu = false;
                        resumeGame();
                        startOptionList(menuOptions);
                        if (sentCount > 0) {
                            sentCounts[feeIndex] = sentCount;
                            saveSlot(feeIndex);
                            saveFeeRecord();
                        }
                    } else if (GameUtil.isKeyPressed(4)) {
                        if (scrollIndex > 0) {
                            scrollIndex--;
                        }
                    } else if (GameUtil.isKeyPressed(8) && scrollIndex < pageLines.length - 13) {
                        scrollIndex++;
                    }
                    GameUtil.flushFrame();
                    break;
                case 17:    // result page
                    if (GameUtil.isKeyPressed(32)) {
                        showMenu = false;
                        // After a completed purchase a new game starts with the opening story;
                        // after a failure the main menu returns with any partial progress saved.
                        if (sendSuccess) {
                            currentScene = (byte) lastScene;
                            resumeGame();
                            resetGameState();
                            MenuScreen.open(currentScene, 10);
                            clearButtons();
                            leftButton = 0;
                            break;
                        }
                        currentScene = (byte) lastScene;
                        resumeGame();
                        startOptionList(menuOptions);
                        if (sentCount > 0) {
                            sentCounts[feeIndex] = sentCount;
                            saveSlot(feeIndex);
                            saveFeeRecord();
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        if (listOpen) {
            handleListInput();
            return;
        }

        switch (currentScene) {
            case 3:
                // Held keys scroll the help text repeatedly; only a fresh press selects or goes
                // back.
                if (GameUtil.keyHeld(4)) {
                    MenuScreen.moveDown();
                } else if (GameUtil.keyHeld(8)) {
                    MenuScreen.moveUp();
                }
                if (GameUtil.isKeyPressed(32)) {
                    MenuScreen.select();
                }
                if (GameUtil.isKeyPressed(64)) {
                    MenuScreen.back();
                }
                break;
            case 4:
                if (GameUtil.isKeyPressed(64)) {
                    MenuScreen.back();
                }
                break;
            case 6:
                // Back closes an open item panel: during the intro the intro carries on after it
                // closes, otherwise play resumes. With no overlay the pause list opens, and during
                // the intro, result, dialog or player state 14 back does nothing else.
                if (GameUtil.isKeyPressed(64)) {
                    if (itemPanelOpen || isStarting || showingResult || isWaiting || Actor.player.actionState == 14) {
                        if (itemPanelOpen) {
                            if (isStarting) {
                                slideState = 2;
                                slideX = 240;
                            } else {
                                slideState = 2;
                                leftButton = 3;
                                rightButton = 2;
                                resumeGame();
                            }
                        }
                    } else {
                        startOptionList(pauseOptions);
                    }
                    return;
                }
                if (GameUtil.isKeyPressed(2)) {
                    // Next item, wrapping from 10 to 0 and back to the first rows. Example: from 7
                    // with scrollStart 0, item 8 lies below the two visible rows, so scrollStart
                    // becomes 4.
                    if (itemPanelOpen && slideState == 1) {
                        if (selectedIndex == itemCounts.length - 1) {
                            scrollStart = 0;
                        }
                        selectedIndex = selectedIndex == itemCounts.length - 1 ? 0 : selectedIndex + 1;
                        if (selectedIndex >= scrollStart + 8) {
                            scrollStart += 4;
                        }
                        textScroll = 240;
                        flashState = 0;
                    }
                    return;
                }
                if (GameUtil.isKeyPressed(1)) {
                    // Previous item; from 0 it wraps to 10 and shows the last rows (scrollStart
                    // 4).
                    if (itemPanelOpen && slideState == 1) {
                        if (selectedIndex == 0) {
                            scrollStart = 4;
                        }
                        selectedIndex = selectedIndex == 0 ? itemCounts.length - 1 : selectedIndex - 1;
                        if (selectedIndex < scrollStart) {
                            scrollStart -= 4;
                        }
                        textScroll = 240;
                        flashState = 0;
                    }
                    return;
                }
                if (GameUtil.isKeyPressed(4)) {
                    // Up a row of four; items 0 to 3 have no row above.
                    if (itemPanelOpen && slideState == 1 && selectedIndex >= 4) {
                        selectedIndex -= 4;
                        if (selectedIndex < scrollStart) {
                            scrollStart -= 4;
                        }
                        textScroll = 240;
                        flashState = 0;
                    }
                    return;
                }
                if (GameUtil.isKeyPressed(8) && itemPanelOpen) {
                    // Down a row, clamped to the last item: 7 becomes 11 and then 10, and
                    // scrollStart moves to 4 to show it.
                    if (slideState == 1 && selectedIndex < 8) {
                        selectedIndex += 4;
                        if (selectedIndex > 10) {
                            selectedIndex = 10;
                        }
                        if (selectedIndex >= scrollStart + 8) {
                            scrollStart += 4;
                        }
                        textScroll = 240;
                        flashState = 0;
                    }
                    return;
                }

                if ((GameUtil.isKeyPressed(16) || GameUtil.isKeyPressed(32)) && itemPanelOpen && slideState == 1) {
                    // use the selected item
                    if (itemCounts[selectedIndex] > 0) {
                        if (!canSelectItem(selectedIndex)) {
                            flashState = 2;
                            effectTime = 8;
                            return;
                        }
                        // Starts the fly-away effect, which lasts while effectTime runs from 4 to
                        // -6.
                        flashState = 1;
                        effectTime = 4;
                        effectY = 0;
                        effectVy = 12;
                        effectX = 8;
                        // Items 0 to 2 raise a weapon to at most 5; 3 and 9 set opposite speed
                        // effects and clear each other; 8 adds a minute; 10 also switches the
                        // flame image to fireImages[1].
                        switch (selectedIndex) {
                            case 0:
                                if (weapon[0] < 5) {
                                    weapon[0]++;
                                }
                                break;
                            case 1:
                                if (weapon[1] < 5) {
                                    weapon[1]++;
                                }
                                break;
                            case 2:
                                if (weapon[2] < 5) {
                                    weapon[2]++;
                                }
                                break;
                            case 3:
                                Actor.hasSlowItem = false;
                                Actor.hasFastItem = true;
                                itemState = 1;
                                itemTicks = 0;
                                break;
                            case 4:
                                Actor.hasPush = true;
                                break;
                            case 5:
                                Actor.player.hasAmulet = true;
                                Actor.player.timer = 0;
                                break;
                            case 6:
                                Actor.hasShield = true;
                                if (Actor.extra != null) {
                                    Actor.extra.timer = 0;
                                }
                                break;
                            case 7:
                                Actor.player.hasPiercing = true;
                                break;
                            case 8:
                                timerSeconds += 60;
                                break;
                            case 9:
                                Actor.hasSlowItem = true;
                                Actor.hasFastItem = false;
                                itemState = 2;
                                itemTicks = 0;
                                break;
                            case 10:
                                Actor.hasFreeze = true;
                                GameUtil.images[Actor.FLAME] = fireImages[1];
                                break;
                            default:
                                break;
                        }
                        // The stock drops only after the effect is applied.
                        itemCounts[selectedIndex]--;
                    }
                    return;
                }

                if (GameUtil.isKeyPressed(32)) {
                    // Opens the item panel and pauses on normal stages; on boss stages it only
                    // flags the panel, which drawItemPanel turns into an 8 frame notice without
                    // pausing.
                    if (!itemPanelOpen && !isStarting && !showingResult && !isWaiting && Actor.player.actionState != 14) {
                        if (stage % 5 != 4) {
                            pauseGame();
                            openItemPanel();
                        } else {
                            itemPanelOpen = true;
                            frameCounter = 0;
                        }
                    } else if (showingResult && stageSubState == 1) {
                        if (stage < 20) {
                            leftButton = 3;
                            rightButton = 2;
                            resumeGame();
                            showingResult = false;
                            switchScene(6);
                        }
                    } else if (showingResult && stageSubState == 3 && bonusPhase == 0) {
                        // start counting the bonus
                        bonusPhase++;
                        scoreLeft = scoreMode == 1 ? 0 : timerSeconds;
                        penalty = scoreMode == 1 ? -50 : 0;
                        totalBonus = 0;
                        pendingBonus = 0;
                        step = 0;
                    } else if (showingResult && stageSubState == 3 && scoreGoal == currentScore) {
                        if (Actor.lives <= 0) {
                            gameOver();
                        } else if (stage == 20 && scoreMode == 0) {
                            resumeGame();
                            MenuScreen.open(currentScene, 12);
                            clearButtons();
                            leftButton = 0;
                        } else {
                            stageSubState = 1;
                        }
                    } else if (showingResult && stageSubState == 3 && bonusPhase > 0) {
                        // skip the counting
                        totalBonus = 0;
                        penalty = 0;
                        scoreLeft = 0;
                        Actor.blockPoints = 0;
                        Actor.enemyPoints = 0;
                        // Jumping currentScore to scoreGoal also makes the next confirm take the
                        // finished branch above.
                        currentScore = scoreGoal;
                    }
                    return;
                }

                // hasMoreLines is true while lines remain below the box. The false branch
                // therefore means the page is fully shown and the next page or step follows. Page
                // counts: stage 0 has one, 4 has four, 9 three, 14 two, 19 four.
                if (GameUtil.isKeyPressed(16) && isWaiting) {    // story dialog
                    if (!hasMoreLines()) {
                        switch (stage) {
                            case 0:
                                endDialog(4);
                                break;
                            case 4:
                                if (subIndex < 3) {
                                    loadDialogPage(++subIndex);
                                    break;
                                }
                                endDialog(0);
                                break;
                            case 9:
                                if (subIndex < 2) {
                                    loadDialogPage(++subIndex);
                                    break;
                                }
                                endDialog(0);
                                break;
                            case 14:
                                if (subIndex < 1) {
                                    loadDialogPage(++subIndex);
                                    break;
                                }
                                endDialog(0);
                                break;
                            case 19:
                                if (subIndex < 3) {
                                    loadDialogPage(++subIndex);
                                    break;
                                }
                                endDialog(0);
                                break;
                            case 20:
                                // Stage 20 pages 5 and 6 lead on to page 0; any other page ends
                                // the dialog and resumes play, and page 7 also marks the stage
                                // cleared.
                                if (subIndex == 5) {
                                    loadDialogPage(++subIndex);
                                    break;
                                }
                                if (subIndex == 6) {
                                    loadDialogPage(0);
                                    break;
                                }
                                isWaiting = false;
                                resumeGame();
                                isStarting = false;
                                if (activeSlot == 5) {
                                    activeSlot = 0;
                                }
                                if (subIndex == 7) {
                                    pendingAction = 2;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        scrollDialog();
                    }
                    return;
                }
                // Actors move only when no panel, intro, result, dialog or placed bomb holds the
                // round and the player is not in action state 14.
                if (!itemPanelOpen && !isStarting && !showingResult && !isWaiting && !bombPlaced && Actor.player != null && Actor.player.actionState != 14) {
                    Actor.update();
                }
                break;
            case 7:    // name input
                // Mode 1 shows the table; back returns to the title menu.
                if (MenuScreen.mode == 1) {
                    if (GameUtil.isKeyPressed(64)) {
                        resumeGame();
                        clearButtons();
                        switchScene(2);
                        titlePhase = 7;
                        MenuScreen.nameBuffer = null;
                    }
                    break;
                }
                if (MenuScreen.mode == 0) {
                    if (GameUtil.isKeyPressed(4)) {
                        // Steps backwards through the letters and a space: 'B' becomes 'A', 'A'
                        // becomes ' ', and ' ' becomes 'Z'.
                        nameChars[MenuScreen.cursor] = nameChars[MenuScreen.cursor] > 'A' ? (char) (nameChars[MenuScreen.cursor] - 1) : nameChars[MenuScreen.cursor] == ' ' ? 'Z' : ' ';
                    } else if (GameUtil.isKeyPressed(8)) {
                        // Steps forwards: 'A' becomes 'B', 'Z' becomes ' ', and ' ' becomes 'A'.
                        nameChars[MenuScreen.cursor] = nameChars[MenuScreen.cursor] < 'Z' && nameChars[MenuScreen.cursor] != ' ' ? (char) (nameChars[MenuScreen.cursor] + 1) : nameChars[MenuScreen.cursor] == ' ' ? 'A' : ' ';
                    } else if (GameUtil.isKeyPressed(1)) {
                        // The cursor wraps over the six letters in both directions.
                        MenuScreen.cursor = MenuScreen.cursor > 0 ? MenuScreen.cursor - 1 : 5;
                    } else if (GameUtil.isKeyPressed(2)) {
                        MenuScreen.cursor = MenuScreen.cursor < 5 ? MenuScreen.cursor + 1 : 0;
                    }

                    // Only the two confirm keys store the name.
                    if (!GameUtil.isKeyPressed(32) && !GameUtil.isKeyPressed(16)) {
                        break;
                    }
                    // The new name goes into slot 4, where gameOver put the score. The sort
                    // moves the name and score together, and MenuScreen.highlight follows the
                    // entry.
                    playerNames[4] = String.valueOf(nameChars);
                    MenuScreen.highlight = 4;
                    sortScores(0, 4, scores);
                    MenuScreen.mode = 1;
                    MenuScreen.open(currentScene, 7);
                    clearButtons();
                    rightButton = 4;
                    saveRecord(3);
                }
                break;
            case 10:
                // Confirm on the opening story asks tutorialQuestion.
                if (GameUtil.isKeyPressed(32)) {
                    startOptionList(tutorialQuestion);
                }
                break;
            case 12:
                // Confirm on the ending story ends the game.
                if (GameUtil.isKeyPressed(32)) {
                    gameOver();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the dialog and passes the intro its next step. Step 4 starts the banners, and step 0
     * opens itemQuestion.
     */
    private void endDialog(int nextStep) {
        isWaiting = false;
        introStep = nextStep;
        slideState = 0;
        slideX = 240;
    }

    /**
     * Refuses items that would have no effect: a weapon already at level 5, an effect that is
     * already active, or extra time on a boss stage or stage 20, which have no clock. Items 5 and 6
     * are always allowed.
     */
    private boolean canSelectItem(int itemId) {
        switch (itemId) {
            case 0:
            case 1:
            case 2:
                if (weapon[itemId] == 5) {
                    return false;
                }
                break;
            case 3:
                if (Actor.hasFastItem) {
                    return false;
                }
                break;
            case 4:
                if (Actor.hasPush) {
                    return false;
                }
                break;
            case 7:
                if (Actor.player.hasPiercing) {
                    return false;
                }
                break;
            case 8:
                if (stage % 5 == 4 || stage == 20) {
                    return false;
                }
                break;
            case 9:
                if (Actor.hasSlowItem) {
                    return false;
                }
                break;
            case 10:
                if (Actor.hasFreeze) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Name entry starts from PLAYER.
     */
    private void setDefaultName() {
        nameChars[0] = 'P';
        nameChars[1] = 'L';
        nameChars[2] = 'A';
        nameChars[3] = 'Y';
        nameChars[4] = 'E';
        nameChars[5] = 'R';
    }

    /**
     * A score above the lowest table entry goes into slot 4 and opens name entry, which later
     * writes the name there and sorts; otherwise the title menu returns. Either way weapons, lives
     * and score are reset and record 1 is saved.
     */
    private void gameOver() {
        if (currentScore > scores[4]) {
            // new high score, ask for the name
            scores[4] = currentScore;
            setDefaultName();
            MenuScreen.mode = 0;
            MenuScreen.cursor = 0;
            MenuScreen.topRow = 0;
            MenuScreen.open(currentScene, 7);
            clearButtons();
            leftButton = 0;
        } else {
            resumeGame();
            clearButtons();
            switchScene(2);
            titlePhase = 7;
        }
        for (int i = 0; i < weapon.length; i++) {
            weapon[i] = 1;
        }
        Actor.lives = 3;
        currentScore = 0;
        scoreGoal = 0;
        saveRecord(1);
    }

    /**
     * Switches scene at once, without loading. switchScene uses it to show the loading scene and
     * loadNextImage to enter the target. Scene 1 loads its runner sheet, scene 2 reopens a list by
     * titlePhase, and scene 6 sets the clock, music and round soft keys.
     */
    public static void changeScene(int sceneId) {
        currentScene = (byte) sceneId;
        tickCount = 0;
        roleImage = null;
        pageIndex = 0;
        switch (sceneId) {
            case 0:
                lastPageTime = System.currentTimeMillis();
                break;
            case 1:
                roleImage = GameUtil.loadImage("/role.png");
                break;
            case 2:
                // Back on the title: titlePhase 1 reopens the music question, and 7 reopens the
                // main menu.
                if (titlePhase == 1) {
                    startOptionList(musicQuestion);
                    break;
                }
                if (titlePhase == 7) {
                    startOptionList(menuOptions);
                }
                break;
            case 6:
                resetRound();
                clearButtons();
                rightButton = 2;
                leftButton = 3;
                break;
            default:
                break;
        }
        GameUtil.flushFrame();
    }

    /**
     * Starts loading sceneId: records the current scene, counts its images and shows scene 1 while
     * update feeds loadNextImage. Leaving a scene drops its images and waits 500 ms. Entering
     * scene 6 again keeps its images and starts at the first setup step; pageIndex is set after
     * changeScene(1), which zeroes it.
     */
    public void switchScene(int sceneId) {
        lastScene = currentScene;
        targetScene = sceneId;
        pageCount = countPages(sceneId);
        changeScene(1);    // show the loading screen
        if (lastScene != sceneId) {
            unloadScene(lastScene);
        } else if (sceneId == 6) {
            canvas.clearScene();
            pageIndex = pageResources[6].length;
        }
        clearButtons();
    }

    /**
     * Returns how many images sceneId loads and sets totalPages. Re-entering the current scene
     * returns 0 and leaves totalPages as it was, except for scene 6, whose images switchScene
     * skips itself. Ids out of range give 0.
     */
    private static int countPages(int sceneId) {
        if (sceneId >= 0 && sceneId < pageResources.length) {
            if (sceneId == lastScene && sceneId != 6) {
                return 0;
            }
            int count = pageResources[sceneId].length;
            extraPages = 0;
            if (sceneId == 6) {
                extraPages = 5;
            }
            totalPages = count + extraPages;
            return count;
        }
        return 0;
    }

    /**
     * Steps animation 3 of sprite set 5, wrapping to frame 0 after its last frame.
     */
    private void advanceRoleFrame() {
        animFrame++;
        if (animFrame > GameUtil.sprites[5].frameCounts[3] - 1) {
            animFrame = 0;
        }
        animIndex = GameUtil.sprites[5].getFrameIndex(3, animFrame);
    }

    // loading screen with the running character
    private void drawRoleScreen() {
        // Scenes with no loading steps switch at once, so there is nothing to draw.
        if (totalPages <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        advanceRoleFrame();
        graphics.setColor(0xFFFFFF);
        // White disc in the lower right behind the runner.
        graphics.fillRoundRect(185, 260, 50, 50, 50, 50);
        GameUtil.sprites[5].drawFrame(graphics, 210, 305, false, false, animIndex, roleImage);
    }

    /**
     * Advances the glow, spark and falling-sprite animations of sprite set 25 once every three
     * calls, each wrapping at its own frame count.
     */
    private void updateTitleFrames() {
        tickDelay++;
        if (tickDelay < 3) {
            return;
        }
        glowIdx++;
        sparkIdx++;
        flameIdx++;
        if (glowIdx > GameUtil.sprites[25].frameCounts[2] - 1) {
            glowIdx = 0;
        }
        if (sparkIdx > GameUtil.sprites[25].frameCounts[3] - 1) {
            sparkIdx = 0;
        }
        if (flameIdx > GameUtil.sprites[25].frameCounts[0] - 1) {
            flameIdx = 0;
        }
        glowFrame = GameUtil.sprites[25].getFrameIndex(2, glowIdx);
        sparkFrame = GameUtil.sprites[25].getFrameIndex(3, sparkIdx);
        flameFrame = GameUtil.sprites[25].getFrameIndex(0, flameIdx);
        tickDelay = 0;
    }

    // title screen animation
    private void drawTitle() {
        // Backdrop first, then the leaf animations, the title and the sprite on top.
        TileDrawer.drawAnchored(pageImages[0], 120, 160, 3, graphics);

        updateTitleFrames();

        GameUtil.sprites[25].drawFrame(graphics, layoutPositions[0], layoutPositions[1], false, false, glowFrame, pageImages[3]);
        GameUtil.sprites[25].drawFrame(graphics, layoutPositions[2], layoutPositions[3], false, false, sparkFrame, pageImages[3]);
        GameUtil.sprites[25].drawFrame(graphics, layoutPositions[4], layoutPositions[5], true, false, sparkFrame, pageImages[3]);

        // Before the music question is answered, the plain background covers the title scene.
        if (titlePhase < 2) {
            TileDrawer.clearBackground(graphics, 0x76A3);
            graphics.drawImage(bgImage, 240, 320, 40);
        } else {
            TileDrawer.drawAnchored(pageImages[2], 120, titleY, 3, graphics);

            // In phases 6 and 7 the sprite shows its resting frame; in 3 to 5 it falls 5 px per
            // frame, using the falling animation until it lands.
            if (titlePhase == 7) {
                GameUtil.sprites[25].drawFrame(graphics, layoutPositions[6], spriteY, false, false, GameUtil.sprites[25].getFrameIndex(1, 0), pageImages[3]);
            } else if (titlePhase > 2) {
                if (titlePhase == 6) {
                    GameUtil.sprites[25].drawFrame(graphics, layoutPositions[6], spriteY, false, false, GameUtil.sprites[25].getFrameIndex(1, 0), pageImages[3]);
                } else {
                    spriteY += 5;
                    if (spriteY >= layoutPositions[7]) {
                        spriteY = layoutPositions[7];
                        // titleSpeed enters phase 5 at 1, so the landed sprite rests for ten
                        // frames and phase 6 starts on the eleventh.
                        if (titleSpeed++ > 10) {
                            titlePhase = 6;
                        }
                    }
                    if (spriteY == layoutPositions[7]) {
                        GameUtil.sprites[25].drawFrame(graphics, layoutPositions[6], spriteY, false, false, GameUtil.sprites[25].getFrameIndex(1, 0), pageImages[3]);
                    } else {
                        GameUtil.sprites[25].drawFrame(graphics, layoutPositions[6], spriteY, false, false, flameFrame, pageImages[3]);
                    }
                }
            }
        }
        if (titlePhase == 2) {    // title falls in
            // From titleY 0 and titleSpeed 0 the step grows 15, 18, 21 and so on, so the image
            // passes 260 on the tenth frame, is clamped there, and bounces up at speed -6.
            if (titleY < 260) {
                titleY += 15 + titleSpeed;
                titleSpeed += 3;
                if (titleY >= 260) {
                    titleY = 260;
                    titleSpeed = -6;
                    titlePhase = 3;
                }
            }
        } else if (titlePhase == 3 || titlePhase == 4) {    // bounce
            // The image rises while speed climbs from -6 to 0 (phase 3), then falls while it
            // climbs from 1 to 6 (phase 4); the two legs sum to 21 px each, so it settles back at
            // 260.
            titleY += titleSpeed;
            if (titlePhase == 3) {
                if (titleSpeed >= 0) {
                    titleSpeed = 0;
                    titlePhase = 4;
                }
            } else if (titleSpeed >= 6) {
                titleSpeed = 0;
                titlePhase = 5;
            }
            titleSpeed++;
        } else if (titlePhase == 6) {    // move up to make room for the menu
            // From 260 the eleventh step gives 40, which is raised to 55; the sprite gets the same
            // 15 px so both stay in step.
            titleY -= 20;
            spriteY -= 20;
            if (titleY <= 55) {
                int dif = 55 - titleY;
                spriteY += dif;
                titleY += dif;
                startOptionList(menuOptions);
                titlePhase = 7;
            }
        }
    }

    /**
     * Draws the top bar: tiled background, three weapon icons with their levels, the corners,
     * lives, this round's points and the clock. A level of 5 shows a fixed 14x7 image instead of a
     * digit.
     */
    private void drawHud() {
        int countA = btmY / 35 + 2;
        int spacing = btmY / 3 + 2;
        for (int i = 0; i < countA; i++) {
            TileDrawer.drawRegion(47 + 35 * i, 0, 35, 54, 47, 0, pageImages[4], graphics);
        }
        for (int i = 0; i < 3; i++) {
            TileDrawer.drawRegion(47 + i * spacing + 5, 14, 23, 18, 133, 18 * i, pageImages[4], graphics);
            if (weapon[i] < 5) {
                TileDrawer.drawNumber(weapon[i], 47 + i * spacing + 5 + 23 + 2, (TileMap.mapTileWidth == 24 ? 14 : 3) + 18 - 9, 7, 0, 10, pageImages[6], graphics);
            } else {
                TileDrawer.drawRegion(47 + i * spacing + 5 + 23 + 2, (TileMap.mapTileWidth == 24 ? 14 : 3) + 18 - 9, 14, 7, 70, 0, pageImages[6], graphics);
            }
        }
        TileDrawer.drawRegion(0, 0, 47, 54, 0, 0, pageImages[4], graphics);
        TileDrawer.drawRegion(178, 0, 31, 54, 102, 0, pageImages[4], graphics);
        TileDrawer.drawRegionFlip(209, 0, 31, 54, 102, 0, pageImages[4], graphics, 1);

        TileDrawer.drawNumber(Actor.lives, 31, 28, 7, 0, 10, pageImages[6], graphics);

        int hudDigitX = 192;
        TileDrawer.drawNumber(baseScore, hudDigitX, 25, 5, 1, 9, pageImages[8], graphics);
        // the timer blinks when less than a minute is left
        if (endlessMode || showingResult || timerSeconds >= 60 || stage % 5 == 4 || tickCount % 20 >= 10) {
            // Seconds and minutes each get a leading zero below 10: 125 s is drawn as 02 and 05.
            if (timerSeconds % 60 >= 0 && timerSeconds % 60 < 10) {
                TileDrawer.drawNumber(0, hudDigitX + 14, 9, 7, 0, 10, pageImages[9], graphics);
                TileDrawer.drawNumber(timerSeconds % 60, hudDigitX + 28, 9, 7, 0, 9, pageImages[9], graphics);
            } else if (timerSeconds % 60 >= 10) {
                TileDrawer.drawNumber(timerSeconds % 60, hudDigitX + 14, 9, 7, 0, 10, pageImages[9], graphics);
            }

            if (timerSeconds / 60 >= 0 && timerSeconds / 60 < 10) {
                TileDrawer.drawNumber(0, hudDigitX, 9, 7, 0, 9, pageImages[9], graphics);
                TileDrawer.drawNumber(timerSeconds / 60, hudDigitX + 7, 9, 7, 0, 9, pageImages[9], graphics);
            } else if (timerSeconds / 60 >= 10) {
                TileDrawer.drawNumber(timerSeconds / 60, hudDigitX, 9, 7, 0, 9, pageImages[9], graphics);
            }
        }
    }

    // loads one resource of the target scene per call
    private void loadNextImage() {
        // Example for scene 6: steps 0 to 12 load its images, 13 to 17 run setup packs 0 to 4, and
        // step 18 enters the scene.
        if (pageIndex < pageCount) {
            pageImages[pageIndex] = GameUtil.loadImage(pageResources[targetScene][pageIndex]);
            pageWidths[pageIndex] = (short) pageImages[pageIndex].getWidth();
            pageHeights[pageIndex] = (short) pageImages[pageIndex].getHeight();
        } else if (pageCount < totalPages) {
            loadSceneResource(stage, pageIndex - pageCount);
        }
        if (pageIndex >= totalPages) {
            changeScene(targetScene);
        }
        pageIndex++;
    }

    /**
     * Drops the scene's images (and, for scene 6, the canvas's scene data), then collects garbage
     * and waits 500 ms.
     */
    private void unloadScene(int sceneId) {
        switch (sceneId) {
            case 6:
                canvas.releaseScene();
                break;
            default:
                break;
        }
        for (int i = 0; i < pageImages.length; i++) {
            pageImages[i] = null;
        }
        delayTask(500);
    }

    /**
     * Shows each splash logo for 1.5 s; after the last one it loads the text table, sets smsReady
     * and starts loading the title at phase 0.
     */
    private void drawSplash() {
        if (System.currentTimeMillis() - lastPageTime > 1500L) {
            if (loadedPage >= pageCount - 1) {
                TileDrawer.loadTexts("/font.bin");
                smsReady = true;
                switchScene(2);
                titlePhase = 0;
                return;
            }
            lastPageTime = System.currentTimeMillis();
            loadedPage++;
        }
        short width = pageWidths[loadedPage];
        short height = pageHeights[loadedPage];
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        // The subtraction binds tighter than the shift, so the logo is centred: a 100 px wide
        // image lands at x (240 - 100) / 2 = 70.
        TileDrawer.drawRegion(240 - width >> 1, 320 - height >> 1, width, height, 0, 0, pageImages[loadedPage], graphics);
    }

    // stage selection map
    private void drawMap() {
        TileDrawer.clearBackground(graphics, 0);
        // The whole map is offset by mapOrigin minus the cursor's stage mark, and the same offset
        // is added to every dot and mark below.
        TileDrawer.drawAnchored(pageImages[0], mapOrigin[0] - mapRoute[cursorIndex * 2], mapOrigin[1] - mapRoute[cursorIndex * 2 + 1], 20, graphics);

        for (int i = 0; i < routePoints.length; i += 2) {
            TileDrawer.drawRegion(routePoints[i] + mapOrigin[0] - mapRoute[cursorIndex * 2], routePoints[i + 1] + mapOrigin[1] - mapRoute[cursorIndex * 2 + 1], 10, 4, 10, 10, pageImages[1], graphics);
        }
        for (int i = 0; i < mapRoute.length; i += 2) {
            TileDrawer.drawRegion(mapRoute[i] + mapOrigin[0] - mapRoute[cursorIndex * 2], mapRoute[i + 1] + mapOrigin[1] - mapRoute[cursorIndex * 2 + 1], 10, 10, 10, 0, pageImages[1], graphics);
        }
        // Dots already walked: three per reached stage, drawn from a different source tile.
        for (int i = 0; i < maxStageReached * 3 * 2; i += 2) {
            TileDrawer.drawRegion(routePoints[i] + mapOrigin[0] - mapRoute[cursorIndex * 2], routePoints[i + 1] + mapOrigin[1] - mapRoute[cursorIndex * 2 + 1], 10, 4, 0, 10, pageImages[1], graphics);
        }
        // Marks of stages 0 to maxStageReached; with 2 reached, i runs 0, 2, 4. The cursor's mark
        // blinks 5 frames in 10 at mapOrigin.
        for (int i = 0; i < maxStageReached * 2 + 1; i += 2) {
            if (i == cursorIndex * 2) {
                if (blinkTick % 10 < 5) {
                    TileDrawer.drawRegion(mapOrigin[0], mapOrigin[1], 10, 10, 0, 0, pageImages[1], graphics);
                }
            } else {
                TileDrawer.drawRegion(mapRoute[i] + mapOrigin[0] - mapRoute[cursorIndex * 2], mapRoute[i + 1] + mapOrigin[1] - mapRoute[cursorIndex * 2 + 1], 10, 10, 0, 0, pageImages[1], graphics);
            }
        }
        // Black strips cover the map behind the stage list (90 px wide) and the title area (44 px
        // high).
        TileDrawer.fillColorRect(graphics, 0, 0, 0, menuBarSize[0], 320);
        TileDrawer.fillColorRect(graphics, 0, 0, 0, 240, 34 + menuBarSize[1]);

        // frame around the map
        TileDrawer.drawBorder(graphics, 0x6288, 7, 25 - halfRow, 240, 25 - halfRow);
        TileDrawer.drawBorder(graphics, 0x6DCFF6, 8, 25 - halfRow + 1, 240, 25 - halfRow + 1);

        TileDrawer.drawBorder(graphics, 0x6288, 7, 310, 240, 310);
        TileDrawer.drawBorder(graphics, 0x6DCFF6, 8, 309, 240, 309);

        // Each edge is a dark and a light line one pixel apart; the left edge stops at the stage
        // list panel, which gets its own outline with a 15 px cut corner.
        TileDrawer.drawBorder(graphics, 0x6288, 7, 25 - halfRow, 7, panelCenterY - (panelHeight >> 1));
        TileDrawer.drawBorder(graphics, 0x6DCFF6, 8, 25 - halfRow + 1, 8, panelCenterY - (panelHeight >> 1) - 1);

        TileDrawer.drawBorder(graphics, 0x6288, 7, 310, 7, panelCenterY - (panelHeight >> 1) + panelHeight);
        TileDrawer.drawBorder(graphics, 0x6DCFF6, 8, 309, 8, panelCenterY - (panelHeight >> 1) + panelHeight + 1);

        TileDrawer.drawBorder(graphics, 0x6288, 7, panelCenterY - (panelHeight >> 1), menuBarSize[0] - 4 - 15, panelCenterY - (panelHeight >> 1));
        TileDrawer.drawBorder(graphics, 0x6DCFF6, 8, panelCenterY - (panelHeight >> 1) - 1, menuBarSize[0] - 3 - 15, panelCenterY - (panelHeight >> 1) - 1);

        TileDrawer.drawBorder(graphics, 0x6288, 7, panelCenterY - (panelHeight >> 1) + panelHeight, menuBarSize[0] - 4, panelCenterY - (panelHeight >> 1) + panelHeight);
        TileDrawer.drawBorder(graphics, 0x6DCFF6, 8, panelCenterY - (panelHeight >> 1) + panelHeight + 1, menuBarSize[0] - 3, panelCenterY - (panelHeight >> 1) + panelHeight + 1);

        TileDrawer.drawBorder(graphics, 0x6288, menuBarSize[0] - 4, panelCenterY - (panelHeight >> 1) + panelHeight, menuBarSize[0] - 4, panelCenterY - (panelHeight >> 1) + 15);
        TileDrawer.drawBorder(graphics, 0x6DCFF6, menuBarSize[0] - 3, panelCenterY - (panelHeight >> 1) + panelHeight + 1, menuBarSize[0] - 3, panelCenterY - (panelHeight >> 1) - 1 + 15);

        TileDrawer.drawBorder(graphics, 0x6288, menuBarSize[0] - 4 - 15, panelCenterY - (panelHeight >> 1), menuBarSize[0] - 4, panelCenterY - (panelHeight >> 1) + 15);
        TileDrawer.drawBorder(graphics, 0x6DCFF6, menuBarSize[0] - 3 - 15, panelCenterY - (panelHeight >> 1) - 1, menuBarSize[0] - 3, panelCenterY - (panelHeight >> 1) - 1 + 15);
    }

    /**
     * Draws one frame. The press-any-key screen replaces everything; otherwise the scene is drawn,
     * then any open option list, then the soft keys unless a dialog is up.
     */
    public void render() {
        if (currentScene == 14) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(GameUtil.gameFont);
            // The text shows on 4 frames of every 5.
            if (++blinkCounter % 5 <= 3) {
                graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 240 - GameUtil.gameFont.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed") >> 1, 160, 20);
            }
            return;
        }

        switch (currentScene) {
            case 0:
                drawSplash();
                break;

            case 1:
                // The loading screen is white before the splash, the title backdrop before the
                // music question, and the runner elsewhere.
                if (targetScene == 0) {
                    TileDrawer.clearBackground(graphics, 0xFFFFFF);
                } else if (targetScene == 2 && titlePhase < 2) {
                    TileDrawer.clearBackground(graphics, 0x76A3);
                    graphics.drawImage(bgImage, 240, 320, 40);
                } else {
                    drawRoleScreen();
                }
                break;

            case 2:
                drawTitle();
                break;

            case 3:
                MenuScreen.drawHelp(graphics);
                break;

            case 4:
                MenuScreen.drawAbout(graphics);
                break;

            case 5:
                MenuScreen.drawOptions(graphics);
                break;

            case 6:
                if (showMenu) {    // purchase text page
                    // While a message is sending only the loading text shows.
                    if (sendingNow) {
                        drawLoading(graphics);
                        return;
                    }
                    TileDrawer.clearBackground(graphics, 0);
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(GameUtil.gameFont);
                    // Up to 13 centred lines, 20 px apart from y 30, with arrows in a cycling
                    // colour when lines lie above or below.
                    for (int i = scrollIndex; i < scrollIndex + 13 && i < pageLines.length; i++) {
                        int stringWidth = GameUtil.gameFont.stringWidth(pageLines[i]);
                        graphics.drawString(pageLines[i], 240 - stringWidth >> 1, 30 + (i - scrollIndex) * 20, 20);
                    }
                    if (scrollIndex > 0) {
                        drawTriangle(graphics, 0, 105, 308, 5, nextColor());
                    }
                    if (scrollIndex < pageLines.length - 13) {
                        drawTriangle(graphics, 1, 127, 308, 5, nextColor());
                    }
                    switch (menuState) {
                        case 15:
                            drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
                            break;
                        case 17:
                            drawSoftKeys("\u786e\u5b9a", "");
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // The round: the canvas's scene renderer first, then the HUD, then overlays in
                // order: item panel, amulet particles, intro, result, dialog.
                canvas.beginFrame();
                canvas.sceneRenderer.render(graphics);
                canvas.endFrame();
                drawHud();
                if (itemPanelOpen) {
                    drawItemPanel();
                }
                if (Actor.player.hasAmulet) {
                    drawParticles(graphics, TileMap.scrollX, TileMap.scrollY);
                }
                if (isStarting) {
                    updateIntro();
                }
                if (showingResult) {
                    drawStageResult();
                }
                if (isWaiting) {
                    drawDialog();
                }
                break;

            case 7:
                MenuScreen.drawNameEntry(graphics);
                break;

            case 10:
                // Scene 10 asks tutorialQuestion once MenuScreen.progress is below 26.
                if (currentOptions != tutorialQuestion) {
                    MenuScreen.drawStory(graphics);
                } else {
                    graphics.setColor(0x76A3);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(bgImage, 240, 320, 40);
                }
                if (MenuScreen.progress < 26 && currentOptions != tutorialQuestion) {
                    startOptionList(tutorialQuestion);
                }
                break;

            case 11:
                drawMap();
                break;

            case 12:
                MenuScreen.drawStory(graphics);
                // The ending story ends the game once MenuScreen.progress drops below 26.
                if (MenuScreen.progress < 26 && currentScene == 12) {
                    gameOver();
                }
                break;

            default:
                break;
        }
        if (listOpen) {
            drawOptionList();
        }
        if (!isWaiting) {
            drawButtons();
        }
    }

    // lays out the story text of the current stage
    public void loadDialogPage(int page) {
        // Picks the text and portrait for the given dialog page of the current stage, lays the
        // text out 98 px wide, and scrolls to the top of the box at y 244. Pages not listed get
        // empty text, and stage 20 pages 1 to 7 keep the previous portrait.
        subIndex = page;
        // Text ids by stage: 56 (stage 0), 57 to 60 (stage 4), 62 to 64 (stage 9), 65 and 66
        // (stage 14), 67 to 70 (stage 19), and on stage 20 pages 0 to 4 use 72 to 76, pages 5 and
        // 6 use 95 and 96, page 7 uses 107. Portrait 0 alternates with 1, 2, 3 or 4 by stage.
        optionWidth = 8;
        optionHeight = 7;
        String text = "";
        switch (stage) {
            case 0:
                switch (subIndex) {
                    case 0:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(56);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (subIndex) {
                    case 0:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(57);
                        break;
                    case 1:
                        portraitIndex = 1;
                        text = TileDrawer.textOf(58);
                        break;
                    case 2:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(59);
                        break;
                    case 3:
                        portraitIndex = 1;
                        text = TileDrawer.textOf(60);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (subIndex) {
                    case 0:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(62);
                        break;
                    case 1:
                        portraitIndex = 2;
                        text = TileDrawer.textOf(63);
                        break;
                    case 2:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(64);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (subIndex) {
                    case 0:
                        portraitIndex = 3;
                        text = TileDrawer.textOf(65);
                        break;
                    case 1:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(66);
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (subIndex) {
                    case 0:
                        portraitIndex = 4;
                        text = TileDrawer.textOf(67);
                        break;
                    case 1:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(68);
                        break;
                    case 2:
                        portraitIndex = 4;
                        text = TileDrawer.textOf(69);
                        break;
                    case 3:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(70);
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (subIndex) {
                    case 0:
                        portraitIndex = 0;
                        text = TileDrawer.textOf(72);
                        break;
                    case 1:
                        text = TileDrawer.textOf(73);
                        break;
                    case 2:
                        text = TileDrawer.textOf(74);
                        break;
                    case 3:
                        text = TileDrawer.textOf(75);
                        break;
                    case 4:
                        text = TileDrawer.textOf(76);
                        break;
                    case 5:
                        text = TileDrawer.textOf(95);
                        break;
                    case 6:
                        text = TileDrawer.textOf(96);
                        break;
                    case 7:
                        text = TileDrawer.textOf(107);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        TileDrawer.layoutText(text, GameUtil.gameFont, 98);
        lineCount = TileDrawer.lastLineCount;
        scrollY = 244;
    }

    /**
     * Pauses the game and draws the 9 by 4 tile box at (25, 238), the portrait at (30, 244) and
     * the text from x 110, clipped to the three visible rows.
     */
    public void drawDialog() {
        pauseGame();
        drawPanelBox(25, 238, 9, 4);
        TileDrawer.drawRegion(30, 244, 80, 61, 80 * portraitIndex, 0, pageImages[7], graphics);
        graphics.setFont(GameUtil.gameFont);
        drawY = scrollY;
        graphics.setClip(0, 244, 240, lineHeight * 3);
        // Every line advances drawY by lineHeight, drawn or not, so a line's y depends only on
        // scrollY and its index.
        for (int i = 0; i < lineCount; i++) {
            // only lines inside the three visible rows are drawn
            if (drawY + lineHeight >= 244 && drawY <= 244 + lineHeight * 3) {
                TileDrawer.drawTextLine(i, graphics, 110, drawY, 0, 20);
                drawY += lineHeight;
            } else {
                drawY += lineHeight;
            }
        }
    }

    /**
     * Example with lineHeight 13 and 7 lines: the box ends at 283. From scrollY 244 the text ends
     * at 335, from 205 at 296, and from 166 at 257, so two scrolls bring in the last line and the
     * next press moves on.
     */
    public static boolean hasMoreLines() {
        return scrollY + lineCount * lineHeight > 244 + lineHeight * 3;
    }

    public void scrollDialog() {
        scrollY -= lineHeight * 3;
    }

    /**
     * In endless mode, introStep holds the dialog page to show, and -1 marks it as shown.
     */
    private void showTutorialPage(int idx) {
        // Records the page, marks introStep as shown and opens the dialog on that page.
        activeSlot = idx;
        introStep = -1;
        isWaiting = true;
        loadDialogPage(idx);
    }

    /**
     * Round intro, run every frame from render while isStarting. Steps: 0 asks itemQuestion, 1
     * opens the item panel, 3 shows the stage story if there is one, 4 to 6 slide in the right,
     * middle and left thirds of pageImages[0], 7 slides in pageImages[2], and 8 ends the intro.
     */
    public void updateIntro() {
        // Stage 20 starts at introStep 5, so endless mode shows page 5, then 6, then 0, and the
        // end of that dialog clears isStarting.
        if (endlessMode) {
            if (introStep != -1) {
                showTutorialPage(introStep);
            }
            return;
        }
        switch (introStep) {
            // Runs each frame; startOptionList returns at once while itemQuestion is already open.
            // Only stories that end with endDialog(0), on stages 4, 9, 14 and 19, lead here.
            case 0:
                pauseGame();
                startOptionList(itemQuestion);
                break;
            case 1:
                // Step 2 has no case: the intro waits there until the panel closes and sets step
                // 4.
                openItemPanel();
                introStep++;
                break;
            case 3:
                if (isWaiting) {
                    break;
                }
                // Stages without a story go straight to the banners.
                if (stage != 0 && stage != 4 && stage != 9 && stage != 14 && stage != 19) {
                    introStep = 4;
                    break;
                }
                isWaiting = true;
                loadDialogPage(0);
                break;
            case 4:
                pauseGame();
                TileDrawer.drawRegion(slideX, 160 - (pageHeights[0] >> 1), pageWidths[0] / 3, pageHeights[0], pageWidths[0] / 3 * 2, 0, pageImages[0], graphics);
                break;
            case 5:
                TileDrawer.drawRegion(slideX, 160 - (pageHeights[0] >> 1), pageWidths[0] / 3, pageHeights[0], pageWidths[0] / 3, 0, pageImages[0], graphics);
                break;
            case 6:
                TileDrawer.drawRegion(slideX, 160 - (pageHeights[0] >> 1), pageWidths[0] / 3, pageHeights[0], 0, 0, pageImages[0], graphics);
                break;
            case 7:
                TileDrawer.drawRegion(slideX, 160 - (pageHeights[2] >> 1), pageWidths[2], pageHeights[2], 0, 0, pageImages[2], graphics);
                break;
            case 8:
                // The intro ends by restoring the round soft keys and unpausing.
                leftButton = 3;
                rightButton = 2;
                resumeGame();
                isStarting = false;
                break;
            default:
                break;
        }

        if (!itemPanelOpen && !listOpen) {    // slide the countdown image across the screen
            if (slideState == 0) {
                // Example with a 150 px wide image: a third is 50 px, the stop is 120 - 25 = 95,
                // so from 240 it takes four 45 px steps (195, 150, 105, then 60 raised to 95).
                slideX -= 45;
                if (slideX < 120 - (introStep == 7 ? pageWidths[2] >> 1 : pageWidths[0] / 6)) {
                    slideX = 120 - (introStep == 7 ? pageWidths[2] >> 1 : pageWidths[0] / 6);
                }
                if (slideX == 120 - (introStep == 7 ? pageWidths[2] >> 1 : pageWidths[0] / 6)) {
                    slideState = 1;
                    animTimer = 0;
                }
            } else if (slideState == 2) {
                slideX -= 45;
                if (slideX < -(introStep == 7 ? pageWidths[2] >> 1 : pageWidths[0] / 6)) {
                    // Leaving the screen moves steps 4 to 7 on; from 7 it reaches 8, which ends
                    // the intro.
                    if (introStep < 8 && introStep > 3) {
                        introStep++;
                    }
                    slideX = 240;
                    slideState = 0;
                }
            } else if (slideState == 1 && animTimer > 200) {
                slideState = 2;
            }
        }
        animTimer += GameUtil.frameDelta;
        animTimer += GameUtil.extraDelta > 0 ? GameUtil.extraDelta : 0;
    }

    // draws a frame of 21x19 tiles, cols wide and rows high
    private void drawPanelBox(int x, int y, int cols, int rows) {
        // Source tiles in pageImages[11]: (0,0) corner, (21,0) top edge, (0,19) side, (21,19)
        // fill; the other corners and the bottom edge are flips. Tiles are 21 by 19 px, so 9 by 4
        // covers 189 by 76 px.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (i == 0) {
                    if (j == 0) {
                        TileDrawer.drawRegion(x, y, 21, 19, 0, 0, pageImages[11], graphics);
                    } else if (j == cols - 1) {
                        TileDrawer.drawRegionFlip(x + j * 21, y, 21, 19, 0, 0, pageImages[11], graphics, 1);
                    } else {
                        TileDrawer.drawRegion(x + j * 21, y, 21, 19, 21, 0, pageImages[11], graphics);
                    }
                } else if (i == rows - 1) {
                    if (j == 0) {
                        TileDrawer.drawRegionFlip(x, y + 19 * i, 21, 19, 0, 0, pageImages[11], graphics, 2);
                    } else if (j == cols - 1) {
                        TileDrawer.drawRegionFlip(x + j * 21, y + 19 * i, 21, 19, 0, 0, pageImages[11], graphics, 4);
                    } else {
                        TileDrawer.drawRegionFlip(x + j * 21, y + 19 * i, 21, 19, 21, 0, pageImages[11], graphics, 2);
                    }
                } else if (j == 0) {
                    TileDrawer.drawRegion(x, y + 19 * i, 21, 19, 0, 19, pageImages[11], graphics);
                } else if (j == cols - 1) {
                    TileDrawer.drawRegionFlip(x + j * 21, y + 19 * i, 21, 19, 0, 19, pageImages[11], graphics, 1);
                } else {
                    TileDrawer.drawRegion(x + j * 21, y + 19 * i, 21, 19, 21, 19, pageImages[11], graphics);
                }
            }
        }
    }

    /**
     * Draws the result overlay: a lose or win banner from pageImages[1] or [3] slides in, holds
     * 600 ms, slides out and hands over to the bonus count; stageSubState 1 shows the next stage
     * card.
     */
    public void drawStageResult() {
        switch (stageSubState) {
            case 0:
                pauseGame();
                TileDrawer.drawRegion(slideX, 160 - (pageHeights[1] >> 1), pageWidths[1], pageHeights[1], 0, 0, pageImages[1], graphics);
                break;

            case 1:    // stage name and lives left
                pauseGame();
                clearButtons();
                leftButton = 0;
                TileDrawer.clearBackground(graphics, 0);
                // Stage name is text 19 + stage, above the head image and the lives.
                TileDrawer.drawText(TileDrawer.textOf(19 + stage), graphics, 120, 106 - rowHeight * 2, 0xFFFFFF, 17);
                TileDrawer.drawRegion(120 - (pageWidths[10] >> 1) - 10, 106, pageWidths[10], pageHeights[10], 0, 0, pageImages[10], graphics);
                TileDrawer.drawNumber(Actor.lives, 120 + (pageWidths[10] >> 1) - 10, 121, 7, 0, 10, pageImages[6], graphics);
                break;
            case 2:
                pauseGame();
                TileDrawer.drawRegion(slideX, 160 - (pageHeights[3] >> 1), pageWidths[3], pageHeights[3], 0, 0, pageImages[3], graphics);
                break;
            case 3:    // bonus count
                drawPanelBox(30, 53, 9, 12);
                TileDrawer.drawTextShadow(TileDrawer.textOf(106), graphics, 120, 64, 0, -1, 17);
                switch (bonusPhase) {
                    case 1:
                        // Counting ends once the points, time and penalty are all used up.
                        // This check runs before the rows, so the rows below already use phase 2.
                        if (Actor.enemyPoints == 0 && Actor.blockPoints == 0 && scoreLeft == 0 && penalty == 0) {
                            bonusPhase++;
                        }
                        break;
                    default:
                        break;
                }
                // Rows in order: enemy points, block points, time, penalty, bonus total and score,
                // the score one row lower. Each frame rows 0 to 3 put up to 5 each into
                // pendingBonus before row 4 folds it into totalBonus, so the row order matters.
                for (int i = 0; i < 6; i++) {
                    TileDrawer.drawTextShadow(TileDrawer.textOf(100 + i), graphics, 100, 68 + rowHeight * (i == 5 ? i + 2 : i + 1), 0, -1, 17);

                    String num = "";
                    switch (i) {
                        case 0:
                            switch (bonusPhase) {
                                case 0:
                                    num += Actor.enemyPoints;
                                    break;
                                case 1:
                                case 2:
                                    if (Actor.enemyPoints > 0) {
                                        // Example: 12 points count down 7, 2, 0 over three frames.
                                        if (Actor.enemyPoints >= 5) {
                                            step = 5;
                                        } else {
                                            step = Actor.enemyPoints;
                                        }
                                        Actor.enemyPoints -= step;
                                        pendingBonus += step;
                                        step = 0;
                                    }
                                    num += Actor.enemyPoints;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 1:
                            switch (bonusPhase) {
                                case 0:
                                    num += Actor.blockPoints;
                                    break;
                                case 1:
                                case 2:
                                    if (Actor.blockPoints > 0) {
                                        if (Actor.blockPoints >= 5) {
                                            step = 5;
                                        } else {
                                            step = Actor.blockPoints;
                                        }
                                        Actor.blockPoints -= step;
                                        pendingBonus += step;
                                        step = 0;
                                    }
                                    num += Actor.blockPoints;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 2:
                            switch (bonusPhase) {
                                case 0:
                                    num += scoreMode == 1 ? 0 : timerSeconds;
                                    break;
                                case 1:
                                case 2:
                                    // Time counts the same way: 120 seconds take 24 frames.
                                    if (scoreLeft > 0) {
                                        if (scoreLeft >= 5) {
                                            step = 5;
                                        } else {
                                            step = scoreLeft;
                                        }
                                        scoreLeft -= step;
                                        pendingBonus += step;
                                        step = 0;
                                    }
                                    num += scoreLeft;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 3:
                            switch (bonusPhase) {
                                case 0:
                                    num += scoreMode == 1 ? -50 : 0;
                                    break;
                                case 1:
                                case 2:
                                    // The -50 penalty takes 10 frames, lowering pendingBonus by 5
                                    // each.
                                    if (penalty < 0) {
                                        penalty += 5;
                                        pendingBonus -= 5;
                                    }
                                    num += penalty;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 4:
                            switch (bonusPhase) {
                                case 0:
                                    num += totalBonus;
                                    break;
                                case 1:
                                    if (totalBonus != scoreTarget) {
                                        totalBonus += pendingBonus;
                                        pendingBonus = 0;
                                    }
                                    num += totalBonus;
                                    break;
                                case 2:
                                    // move the bonus into the score
                                    if (totalBonus != 0) {
                                        if (totalBonus < 0) {
                                            if (totalBonus <= -10) {
                                                step = 10;
                                            } else {
                                                step = -totalBonus;
                                            }
                                        } else if (totalBonus >= 10) {
                                            step = -10;
                                        } else {
                                            step = -totalBonus;
                                        }
                                        totalBonus += step;
                                        pendingBonus = -step;
                                        step = 0;
                                    }
                                    num += totalBonus;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 5:
                            switch (bonusPhase) {
                                case 0:
                                case 1:
                                    num += currentScore;
                                    break;
                                case 2:
                                    // Stops once the score has reached the goal set by
                                    // setBonusTarget.
                                    if (scoreGoal != currentScore) {
                                        currentScore += pendingBonus;
                                        pendingBonus = 0;
                                    }
                                    num += currentScore;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    TileDrawer.drawTextShadow(num, graphics, 160, 68 + rowHeight * (i == 5 ? i + 2 : i + 1), 0, -1, 20);
                }
                break;
            default:
                break;
        }

        // Banners slide 30 px per frame and stop centred on the width of pageImages[2].
        if (!itemPanelOpen && !listOpen) {
            if (slideState == 0) {
                slideX -= 30;
                if (slideX < 120 - (pageWidths[2] >> 1)) {
                    slideX = 120 - (pageWidths[2] >> 1);
                }
                if (slideX == 120 - (pageWidths[2] >> 1)) {
                    slideState = 1;
                    if (stageSubState != 3) {
                        animTimer = 0;
                    }
                }
            } else if (slideState == 2) {
                slideX -= 30;
                if (slideX < -(pageWidths[2] >> 1)) {
                    // A lose or win banner leads to the bonus count with only the left soft key
                    // shown.
                    if (stageSubState == 0 || stageSubState == 2) {
                        stageSubState = 3;
                        animTimer = 0;
                        bonusPhase = 0;
                        clearButtons();
                        leftButton = 0;
                    }
                    slideX = 240;
                    slideState = 0;
                }
            } else if (slideState == 1 && animTimer > 600) {
                slideState = 2;
            }
        }
        animTimer += GameUtil.frameDelta;
        animTimer += GameUtil.extraDelta > 0 ? GameUtil.extraDelta : 0;
    }

    // item selection panel at the bottom of the game screen
    public void drawItemPanel() {
        // On boss stages during play the panel is only a notice, text 93 in three nested boxes,
        // that closes itself after 8 frames.
        if (stage % 5 == 4 && !isStarting) {
            int stringWidth = GameUtil.gameFont.stringWidth(TileDrawer.textOf(93)) + 6;
            TileDrawer.fillColorRect(graphics, 0xB7EE, 120 - (stringWidth >> 1), 160, stringWidth, GameUtil.fontHeight + 6);
            TileDrawer.fillColorRect(graphics, 0x75A9, 120 - (stringWidth >> 1) + 1, 161, stringWidth - 2, GameUtil.fontHeight + 6 - 2);
            TileDrawer.fillColorRect(graphics, 0xF7941C, 120 - (stringWidth >> 1) + 2, 162, stringWidth - 4, GameUtil.fontHeight + 6 - 4);
            TileDrawer.drawText(TileDrawer.textOf(93), graphics, 120, 163, 0, 17);
            frameCounter++;
            if (frameCounter == 8) {
                itemPanelOpen = false;
            }
            return;
        }
        // Panel: an icon strip two tiles high plus 8 px, and a text line under it, both drawn as
        // three nested colour boxes.
        TileDrawer.fillColorRect(graphics, 0xB7EE, 0, panelY, 240, (TileMap.mapTileWidth << 1) + 8);
        TileDrawer.fillColorRect(graphics, 0x75A9, 1, panelY + 1, 238, (TileMap.mapTileWidth << 1) + 8 - 2);
        TileDrawer.fillColorRect(graphics, 0xF7941C, 2, panelY + 2, 236, (TileMap.mapTileWidth << 1) + 8 - 4);

        TileDrawer.fillColorRect(graphics, 0xB7EE, 0, panelY + (TileMap.mapTileWidth << 1) + 8, 240, GameUtil.fontHeight + 6);
        TileDrawer.fillColorRect(graphics, 0x75A9, 1, panelY + (TileMap.mapTileWidth << 1) + 8 + 1, 238, GameUtil.fontHeight + 6 - 2);
        TileDrawer.fillColorRect(graphics, 0xF7941C, 2, panelY + (TileMap.mapTileWidth << 1) + 8 + 2, 236, GameUtil.fontHeight + 6 - 4);

        drawIndex = scrollStart;
        // Two rows of four cells 60 px apart starting at scrollStart; the count stops after item
        // 10, so scrollStart 4 shows 7 cells.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4 && drawIndex < 11; j++) {
                TileDrawer.drawRegion(3 + j * 240 / 4, panelY + 3 + i * (TileMap.mapTileHeight + 1),
                        TileMap.mapTileWidth, TileMap.mapTileHeight,
                        cellCoords[drawIndex][0] * TileMap.mapTileWidth, cellCoords[drawIndex][1] * TileMap.mapTileHeight,
                        GameUtil.images[Actor.ITEM], graphics);
                TileDrawer.drawNumber(itemCounts[drawIndex], 3 + j * 240 / 4 + TileMap.mapTileWidth + 2,
                        panelY + 3 + i * (TileMap.mapTileHeight + 1) + TileMap.mapTileHeight - 7, 7, 0, 10, pageImages[6], graphics);
                // remember the cell position for the selection frame
                cellPositions[drawIndex * 2] = 3 + j * 240 / 4 - 1;
                cellPositions[drawIndex * 2 + 1] = panelY + 3 + i * (TileMap.mapTileHeight + 1) - 1;
                drawIndex++;
            }
        }

        // Arrows blink 5 frames in 10: up when rows lie above, down when items remain below.
        if (frameCounter % 10 < 5) {
            if (scrollStart > 0) {
                drawArrowMirror(120, panelY - 7);
            }
            if (scrollStart + 8 < 11) {
                drawArrow(120, panelY + (TileMap.mapTileWidth << 1) + 8 - 2);
            }
        }

        selectedTextWidth = GameUtil.gameFont.stringWidth(TileDrawer.textOf(81 + selectedIndex));
        graphics.setClip(2, panelY + (TileMap.mapTileWidth << 1) + 8 + 2, 236, GameUtil.fontHeight + 6 - 4);
        TileDrawer.drawText(TileDrawer.textOf(81 + selectedIndex), graphics, 2 + textScroll, panelY + (TileMap.mapTileWidth << 1) + 8 + 3, 0, 20);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFF0000);
        if (flashState == 1) {    // item was used, fly it away
            // The frame shrinks as effectTime falls, and the icon drops along a curve: y offsets
            // 0, 12, 28, 48, with x 8 px further each frame.
            graphics.drawRect(cellPositions[selectedIndex * 2] - effectTime, cellPositions[selectedIndex * 2 + 1] - effectTime,
                    TileMap.mapTileWidth + (effectTime + 1) * 2, TileMap.mapTileHeight + (effectTime + 1) * 2);
            TileDrawer.drawRegion(cellPositions[selectedIndex * 2] + effectX,
                    cellPositions[selectedIndex * 2 + 1] + effectY,
                    TileMap.mapTileWidth, TileMap.mapTileHeight,
                    cellCoords[selectedIndex][0] * TileMap.mapTileWidth, cellCoords[selectedIndex][1] * TileMap.mapTileHeight,
                    GameUtil.images[Actor.ITEM], graphics);
            effectY += effectVy;
            effectVy += 4;
            effectX += 8;
            effectTime--;
            if (effectTime == -6) {
                flashState = 0;
            }
        } else if (flashState == 0) {
            // The outer frame stays red; the inner one swaps between red and green every 10
            // frames.
            if (frameCounter % 20 < 10) {
                graphics.setColor(0xFF0000);
                graphics.drawRect(cellPositions[selectedIndex * 2], cellPositions[selectedIndex * 2 + 1],
                        TileMap.mapTileWidth + 2, TileMap.mapTileHeight + 2);
                graphics.drawRect(cellPositions[selectedIndex * 2] + 1, cellPositions[selectedIndex * 2 + 1] + 1,
                        TileMap.mapTileWidth, TileMap.mapTileHeight);
            } else {
                graphics.setColor(0xFF0000);
                graphics.drawRect(cellPositions[selectedIndex * 2], cellPositions[selectedIndex * 2 + 1],
                        TileMap.mapTileWidth + 2, TileMap.mapTileHeight + 2);
                graphics.setColor(0x8FC41F);
                graphics.drawRect(cellPositions[selectedIndex * 2] + 1, cellPositions[selectedIndex * 2 + 1] + 1,
                        TileMap.mapTileWidth, TileMap.mapTileHeight);
            }
        } else if (flashState == 2) {    // item cannot be used now
            int tipWidth;
            // The extra time item shows text 97, other refused items text 92, above the panel for
            // 8 frames.
            if (selectedIndex == 8) {
                tipWidth = GameUtil.gameFont.stringWidth(TileDrawer.textOf(97)) + 6;
            } else {
                tipWidth = GameUtil.gameFont.stringWidth(TileDrawer.textOf(92)) + 6;
            }
            TileDrawer.fillColorRect(graphics, 0xB7EE, 120 - (tipWidth >> 1), panelY - 30, tipWidth, GameUtil.fontHeight + 6);
            TileDrawer.fillColorRect(graphics, 0x75A9, 120 - (tipWidth >> 1) + 1, panelY - 30 + 1, tipWidth - 2, GameUtil.fontHeight + 6 - 2);
            TileDrawer.fillColorRect(graphics, 0xF7941C, 120 - (tipWidth >> 1) + 2, panelY - 30 + 2, tipWidth - 4, GameUtil.fontHeight + 6 - 4);
            if (selectedIndex == 8) {
                TileDrawer.drawText(TileDrawer.textOf(97), graphics, 120, panelY - 30 + 3, 0, 17);
            } else {
                TileDrawer.drawText(TileDrawer.textOf(92), graphics, 120, panelY - 30 + 3, 0, 17);
            }
            effectTime--;
            if (effectTime == 0) {
                flashState = 0;
            }
        }

        // Descriptions wider than the 236 px line scroll; shorter ones stay at the left edge.
        if (selectedTextWidth > 236) {
            textScroll -= 2;
            if (textScroll < -selectedTextWidth) {
                textScroll = 240;
            }
        } else {
            textScroll = 0;
        }

        // open and close
        if (slideState == 0) {
            // Slides 20 px per frame: six frames to open (down to 200, held at 210) and six to
            // close.
            panelY -= 20;
            if (panelY <= 210) {
                slideState = 1;
                panelY = 210;
            }
        } else if (slideState == 2) {
            panelY += 20;
            if (panelY >= 320) {
                panelY = 320;
                itemPanelOpen = false;
                // Closing the panel during the intro starts the banners.
                if (isStarting) {
                    introStep = 4;
                    slideState = 0;
                }
            }
        }
        frameCounter++;
    }

    /**
     * Pausing twice has no further effect; the frame flush happens only on the change.
     */
    public static void pauseGame() {
        if (GameUtil.paused) {
            return;
        }
        GameUtil.paused = true;
        GameUtil.flushFrame();
    }

    public static void resumeGame() {
        if (!GameUtil.paused) {
            return;
        }
        GameUtil.paused = false;
    }

    /**
     * Advances logic one tick, playing queued music first. While paused, logic stops except under
     * the questions and the sound list named here; in the round with nothing covering it, the
     * pause list is reopened.
     */
    public void update() {
        if (currentScene == 14) {
            return;
        }

        playRequestedMusic();

        if (GameUtil.paused && currentOptions != exitQuestion && currentOptions != restartQuestion && currentOptions != soundToggleList
                && currentOptions != itemQuestion && currentOptions != menuQuestion) {
            if (currentScene == 6 && !itemPanelOpen && !isStarting && !showingResult && !isWaiting && !showMenu) {
                startOptionList(pauseOptions);
            }
            return;
        }
        switch (currentScene) {
            case 1:
                loadNextImage();
                break;

            case 2:
                // The music question opens on the first tick after tickCount passes 5.
                if (titlePhase == 0) {
                    if (tickCount > 5) {
                        startOptionList(musicQuestion);
                        titlePhase = 1;
                    }
                }
                tickCount++;
                cooldownA--;
                cooldownB--;
                return;

            case 6:
                animTimer += GameUtil.frameDelta;
                animTimer += GameUtil.extraDelta > 0 ? GameUtil.extraDelta : 0;
                // count down one second
                if (!GameUtil.paused && stage % 5 != 4 && stage != 20 && !bombPlaced && animTimer > 1000) {
                    animTimer = 0;
                    timerSeconds--;
                }

                // At exactly 60 the clock steps to 59 at once, so the alert music is requested
                // only once.
                if (timerSeconds == 60) {
                    timerSeconds--;
                    requestMusic(5, -1);
                }

                // Running out of time costs a life and ends the round as lost.
                if (!showingResult && timerSeconds == 0 && stage % 5 != 4 && stage != 20) {
                    pendingAction = 1;
                    Actor.lives--;
                }

                if (pendingAction == 1) {    // round lost
                    // Lost round: weapons reset, the lose banner starts and the count uses
                    // scoreMode 1; progress is saved only while lives remain.
                    itemPanelOpen = false;
                    pendingAction = 0;
                    SoundPlayer.stopMusic();
                    requestMusic(2, 1);
                    for (int i = 0; i < weapon.length; i++) {
                        weapon[i] = 1;
                    }
                    stageSubState = 0;
                    slideState = 0;
                    slideX = 240;
                    setBonusTarget(-1);
                    showingResult = true;
                    if (Actor.lives > 0) {
                        saveRecord(1);
                    }
                    break;
                }
                if (pendingAction == 2) {    // stage cleared
                    // A cleared endless round returns to the stage map without a result screen.
                    if (endlessMode) {
                        switchScene(11);
                        endlessMode = false;
                        smsReady = true;
                        saveRecord(1);
                        break;
                    }
                    itemPanelOpen = false;
                    pendingAction = 0;
                    SoundPlayer.stopMusic();
                    requestMusic(4, 1);
                    // Cleared round: win banner, time counted into the bonus, stage advanced and
                    // saved; maxStageReached grows only below 20.
                    stageSubState = 2;
                    slideState = 0;
                    slideX = 240;
                    setBonusTarget(0);
                    showingResult = true;
                    stage++;
                    maxStageReached = stage > maxStageReached && stage < 20 ? stage : maxStageReached;
                    saveRecord(1);
                }
                break;

            case 11:
                // Keeps the stage list open; repeated calls return at once while it is.
                startOptionList(stageList);
                break;

            default:
                break;
        }
        tickCount++;
        cooldownA--;
        cooldownB--;
    }

    /**
     * action -1 gives a lost round's target, baseScore - 50; action 0 a cleared one's, baseScore
     * plus the remaining seconds. Example: 300 points with 120 s left gives 420, and scoreGoal
     * becomes currentScore + 420.
     */
    private void setBonusTarget(int action) {
        scoreTarget = baseScore + (action < 0 ? 0 : timerSeconds) + action * 50;
        scoreGoal = currentScore + scoreTarget;

        if (action < 0) {
            scoreMode = 1;
        } else {
            scoreMode = 0;
        }
    }

    public static void clearButtons() {
        leftButton = -1;
        rightButton = -1;
    }

    // soft key labels at the bottom of the screen
    private static void drawButtons() {
        // In endless mode with activeSlot 3, the left key blinks on 2 of every 4 ticks.
        if ((!endlessMode || endlessMode && activeSlot != 3 || endlessMode && activeSlot == 3 && tickCount % 4 < 2) && leftButton != -1) {
            TileDrawer.drawAnchored(barImage, 0, 320 - barHeight + 4, 20, graphics);
            // Label rows are 13 px high in buttonImage.
            TileDrawer.drawRegion(8, 320 - barHeight + 8 + 4, 25, 13, 0, 13 * leftButton, buttonImage, graphics);
        }
        if (rightButton != -1) {
            TileDrawer.drawRegionFlip(240 - barWidth, 320 - barHeight + 4, barWidth, barHeight, 0, 0, barImage, graphics, 1);
            TileDrawer.drawRegion(207, 320 - barHeight + 8 + 4, 25, 13, 0, 13 * rightButton, buttonImage, graphics);
        }
    }

    /**
     * Four views of arrowImage's two 9x9 frames: the frame at x 9 with flip 2 or none, and the
     * frame at x 0 with flip 1 or none.
     */
    public static void drawArrowMirror(int x, int y) {
        TileDrawer.drawRegionFlip(x, y, 9, 9, 9, 0, arrowImage, graphics, 2);
    }

    public static void drawArrow(int x, int y) {
        TileDrawer.drawRegion(x, y, 9, 9, 9, 0, arrowImage, graphics);
    }

    public static void drawArrowFlip(int x, int y) {
        TileDrawer.drawRegionFlip(x, y, 9, 9, 0, 0, arrowImage, graphics, 1);
    }

    public static void drawArrowNormal(int x, int y) {
        TileDrawer.drawRegion(x, y, 9, 9, 0, 0, arrowImage, graphics);
    }

    /**
     * Opens an option list: enables every option, sets soft keys and music for the list, lays out
     * rows off to alternating sides so drawTextList can slide them in, and sizes the backdrop.
     */
    public static void startOptionList(byte[] optionList) {
        // Calling again with the list already open does nothing, so per-frame callers do not
        // restart the animation.
        if (listOpen && optionList == currentOptions) {
            return;
        }
        if (!GameUtil.loadedOnce) {
            GameUtil.loadedOnce = true;
        }
        GameUtil.flushFrame();

        // the high bit marks a disabled option
        for (int i = 0; i < optionList.length; i++) {
            // This clears the flag in the shared array itself, so every option is enabled each
            // time a list opens.
            optionList[i] &= ~0x80;
        }
        cursorIndex = 0;
        hasSaveRecord = hasRecord(1);
        if (optionList == menuOptions) {
            // Menu music is requested unless it is already playing.
            if (!SoundPlayer.isPlaying() || musicType != 3) {
                requestMusic(3, -1);
            }
            leftButton = 0;
            titlePhase = 7;
        } else if (optionList == pauseOptions) {
            leftButton = 0;
            rightButton = 4;
        } else if (optionList == soundToggleList) {
            if (currentScene == 2) {
                if (!SoundPlayer.isPlaying()) {
                    requestMusic(3, -1);
                } else if (currentScene == 6) {
                    if (stage % 5 == 4) {
                        requestMusic(1, -1);
                    } else if (stage % 5 != 4 && stage != 20 && timerSeconds < 60) {
                        requestMusic(5, -1);
                    }
                }
            }
            // The entry shows the current state: 12 while music is on, 13 while off; choosing it
            // flips both.
            if (musicOn) {
                soundToggleList[0] = 12;
            } else {
                soundToggleList[0] = 13;
            }
            leftButton = 0;
            rightButton = 4;
        } else if (optionList == restartQuestion) {
            leftButton = 0;
            rightButton = 4;
        } else if (optionList != musicQuestion && optionList != tutorialQuestion && optionList != itemQuestion) {
            if (optionList != newGameQuestion && optionList != menuQuestion) {
                if (optionList == exitQuestion) {
                    leftButton = 0;
                    rightButton = 4;
                } else if (optionList == stageList) {
                    leftButton = 0;
                    rightButton = 4;
                }
            } else {
                leftButton = 0;
                rightButton = 4;
            }
        } else {
            clearButtons();
            leftButton = 0;
        }
        // The pause list also pauses the game.
        if (optionList == pauseOptions) {
            pauseGame();
        }
        if (optionList == musicQuestion) {
            // Preselects the current setting: yes while music is on.
            cursorIndex = musicOn ? 0 : 1;
        }

        optionCount = optionList.length;
        // Example with rowHeight 17: other lists show up to 180 / 17 - 1 = 9 rows, so the 20
        // stages start at y 160 - 4 * 17 = 92; the main menu shows 7 rows from y 130.
        visibleCount = optionList == menuOptions ? 7 : Math.min(180 / rowHeight - 1, optionCount);
        listStartY = optionList == menuOptions ? 130 : 160 - (visibleCount >> 1) * rowHeight;
        scrollOffset = computeScrollOffset();
        int listY = listStartY;
        for (int i = 0; i < optionCount; i++) {
            // options slide in from alternating sides
            if (optionList == stageList) {
                if (i % 2 == 0) {
                    // Stage options start 50 px either side of x 41, menu options at 145 and 245
                    // around 195, and others off screen at -50 and 290 around 120.
                    optionXs[i] = (menuBarSize[0] >> 1) - 4 - 50;
                } else {
                    optionXs[i] = (menuBarSize[0] >> 1) - 4 + 50;
                }
            } else if (optionList == menuOptions) {
                if (i % 2 == 0) {
                    optionXs[i] = 145;
                } else {
                    optionXs[i] = 245;
                }
            } else if (i % 2 == 0) {
                optionXs[i] = -50;
            } else {
                optionXs[i] = 290;
            }
            optionYs[i] = listY;
            optionOffsets[i] = 0;
            listY += rowHeight;
        }
        cursorState = 0;
        listOpen = true;
        panelAnim = 0;
        // The backdrop is the visible rows plus 20 px, its top half a row above listStartY;
        // question lists get 10 px more and sit half a row higher for their title.
        panelHeight = visibleCount * rowHeight + 20;
        panelCenterY = listStartY - halfRow + (panelHeight >> 1);
        if (isSpecialList(optionList)) {
            panelCenterY -= halfRow;
            panelHeight += 10;
        }
        // Must be set before updateHandTarget, which reads currentOptions[cursorIndex].
        currentOptions = optionList;
        updateHandTarget();
        handX = 0;
    }

    /**
     * Bit 0x80 marks a disabled option; stripFlag gives the text id and action code without it.
     */
    public static byte stripFlag(byte code) {
        return (byte) (code & ~0x80);
    }

    public static boolean isEnabled(byte code) {
        return (code & 0x80) == 0;
    }

    // updates the hand cursor target for the selected option
    public static void updateHandTarget() {
        optionTextWidth = GameUtil.gameFont.stringWidth(TileDrawer.textOf(stripFlag(currentOptions[cursorIndex])));
        // Puts the hand 29 px left of the centred option text: for 60 px of text, (240 - 60) / 2 -
        // 29 = 61.
        handTargetX = (240 - optionTextWidth >> 1) - 21 - 8;
        scrollOffset = computeScrollOffset();
    }

    public static void reopenList() {
        // Outside the title and stage map the pause list comes back; there, the main menu.
        startOptionList(currentScene != 2 && currentScene != 11 ? pauseOptions : menuOptions);
    }

    private static int computeScrollOffset() {
        // Keeps the cursor in the middle of the visible rows, clamped to the ends. Example with 20
        // options and 9 rows: cursor 3 gives 0, cursor 10 gives 6, cursor 17 gives 11.
        return visibleCount >= optionCount ? 0 : cursorIndex - (visibleCount >> 1) <= 0 ? 0 : cursorIndex + (visibleCount >> 1) >= optionCount ? optionCount - visibleCount : cursorIndex - (visibleCount >> 1);
    }

    /**
     * Draws the open list over the scene: backdrop, rows, title and hand, then runs one step of
     * the list animation.
     */
    private void drawOptionList() {
        // Nothing is drawn while loading.
        if (currentScene == 1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);

        // Lists other than the main menu, stage list and pause list get a backdrop of every other
        // black line, opening from its centre, with gold edges once it has height.
        if (currentOptions != menuOptions && currentOptions != stageList && currentOptions != pauseOptions) {
            graphics.setColor(0);
            int top = panelCenterY - (panelAnim >> 1);
            int bottom = top + panelAnim;
            for (int i = 0; i < panelAnim; i += 2) {
                int lineY = top + i;
                graphics.drawLine(0, lineY, 240, lineY);
            }
            if (panelAnim > 0) {
                graphics.setColor(0xFFD654);
                graphics.drawLine(0, top, 240, top);
                graphics.drawLine(0, bottom, 240, bottom);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(lineA, top, lineA, top);
                graphics.drawLine(lineB, bottom, lineB, bottom);
                lineA += 2;
                lineB -= 2;
                if (lineA > 240) {
                    lineA = 1;
                }
                if (lineB < 1) {
                    lineB = 240;
                }
            }
        }

        if (currentOptions == pauseOptions) {
            // The pause list sits in a 7 by 9 tile box.
            drawPanelBox(45, 75, 7, 9);
        }

        int first = computeScrollOffset();
        // Options are indexed by i, but their y comes from the visible row i - first.
        for (int i = first; i < first + visibleCount; i++) {
            // the chosen option blinks
            if (cursorState != 2 || i != cursorIndex || blinkTick % 2 != 0) {
                if (currentOptions == menuOptions) {
                    iconOffset = -12;
                } else if (currentOptions == stageList) {
                    iconOffset = 8;
                } else {
                    iconOffset = 0;
                }
                if (currentOptions == menuOptions) {
                    TileDrawer.drawRegion(195 + (i == cursorIndex ? iconOffset : 0) - (pageWidths[1] >> 1), optionYs[i - first] - 7,
                            pageWidths[1], pageHeights[1], 0, 0, pageImages[1], graphics);
                } else if (currentOptions == stageList) {
                    TileDrawer.drawRegion((menuBarSize[0] >> 1) - 4 + (i == cursorIndex ? iconOffset : 0) - (pageWidths[2] >> 1), optionYs[i - first] - 7,
                            pageWidths[2], pageHeights[2], 0, 0, pageImages[2], graphics);
                    drawArrowMirror((menuBarSize[0] >> 1) - 8, panelCenterY - (panelHeight >> 1) - 2);
                    drawArrow((menuBarSize[0] >> 1) - 8, panelCenterY - (panelHeight >> 1) + panelHeight - 9);
                }
                // Pause rows use one colour for the selection and another for the rest; stages
                // beyond maxStageReached and menu entry 1 without a save are grey like disabled
                // options; the rest are yellow.
                TileDrawer.drawTextShadow(TileDrawer.textOf(stripFlag(currentOptions[i])), graphics,
                        optionXs[i] + (i == cursorIndex ? iconOffset : 0), optionYs[i - first],
                        isEnabled(currentOptions[i])
                                ? currentOptions == pauseOptions ? i == cursorIndex ? 0xBF7101 : 0x704516
                                : currentOptions == stageList && i > maxStageReached || currentOptions == menuOptions && !hasSaveRecord && i == 1 ? 0x888888 : 0xFFF200
                                : 0x888888,
                        currentOptions == pauseOptions ? -1 : 0x270301, 17);
            }
        }
        blinkTick++;

        if (cursorState == 1) {    // list title
            if (currentOptions == soundToggleList) {
                TileDrawer.drawTextShadow(TileDrawer.textOf(2), graphics, 120, listStartY - rowHeight, 0xFFF200, 0x270301, 17);
            }
            if (currentOptions == musicQuestion) {
                TileDrawer.drawTextShadow(TileDrawer.textOf(43), graphics, 120, listStartY - rowHeight, 0xFFF200, 0x270301, 17);
            } else if (currentOptions == tutorialQuestion) {
                TileDrawer.drawTextShadow(TileDrawer.textOf(39), graphics, 120, listStartY - rowHeight, 0xFFF200, 0x270301, 17);
            } else if (currentOptions == exitQuestion) {
                TileDrawer.drawTextShadow(TileDrawer.textOf(45), graphics, 120, listStartY - rowHeight, 0xFFF200, 0xFF0000, 17);
            } else if (currentOptions == menuQuestion) {
                TileDrawer.drawTextShadow(TileDrawer.textOf(80), graphics, 120, listStartY - rowHeight, 0xFFF200, 0xFF0000, 17);
            } else if (currentOptions == newGameQuestion) {
                TileDrawer.drawTextShadow(TileDrawer.textOf(44), graphics, 120, listStartY - rowHeight, 0xFFF200, 0xFF0000, 17);
            } else if (currentOptions == stageList) {
                // The stage list title sits on the bar image near the top of the screen.
                TileDrawer.drawRegion(120 - (pageWidths[2] >> 1), 25 - rowHeight, pageWidths[2], pageHeights[2], 0, 0, pageImages[2], graphics);
                TileDrawer.drawTextShadow(TileDrawer.textOf(40), graphics, 120, 25 - rowHeight + 7, 0xFFF200, 0x270301, 17);
            } else if (currentOptions == itemQuestion) {
                TileDrawer.drawTextShadow(TileDrawer.textOf(77), graphics, 120, listStartY - rowHeight, 0xFFF200, 0x270301, 17);
            } else if (currentOptions == restartQuestion) {
                TileDrawer.drawTextShadow(TileDrawer.textOf(79), graphics, 120, listStartY - rowHeight, 0xFFF200, 0xFF0000, 17);
            }
        }

        blink = (blink + 1) % 2;
        if (cursorState >= 1 && currentOptions != stageList) {    // pointing hand
            // On the main menu the hand is drawn 65 px further right.
            TileDrawer.drawRegion(handX - blink - (currentOptions == menuOptions ? -65 : 0),
                    optionYs[cursorIndex - first] + 1, 19, 15, 0, 0, handImage, graphics);
        }
        drawTextList();
    }

    /**
     * New game: stage 0, 3 lives, no score, level 1 weapons, one of each item, only stage 0 open,
     * all saved to record 1.
     */
    private void resetGameState() {
        stage = 0;
        Actor.lives = 3;
        currentScore = 0;
        scoreGoal = 0;
        for (int i = 0; i < weapon.length; i++) {
            weapon[i] = 1;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 1;
        }
        maxStageReached = 0;
        saveRecord(1);
    }

    // option list animation and the action of the chosen option
    private void drawTextList() {
        switch (cursorState) {
            case 0: {    // slide the options in
                int distance;
                if (currentOptions == menuOptions) {
                    distance = 195 - optionXs[0];
                } else if (currentOptions == stageList) {
                    distance = (menuBarSize[0] >> 1) - 4 - optionXs[0];
                } else {
                    distance = 120 - optionXs[0];
                }
                // Each frame covers half the remaining distance, then 2 px, then 1. Main menu
                // example: even rows go 145, 170, 182, 188, 191, 193, 194, 195 while odd rows
                // mirror them from 245.
                int move = distance > 4 ? distance >> 1 : distance > 2 ? 2 : 1;
                // The list waits for keys once the first option reaches its column.
                if (optionXs[0] != (currentOptions == stageList ? (menuBarSize[0] >> 1) - 4 : currentOptions == menuOptions ? 195 : 120)) {
                    for (int i = 0; i < optionCount; i++) {
                        if (i % 2 == 0) {
                            optionXs[i] += move;
                        } else {
                            optionXs[i] -= move;
                        }
                    }
                } else {
                    cursorState++;
                }
                // The backdrop opens by 32 px per frame up to its full height.
                panelAnim += 32;
                panelAnim = panelAnim > panelHeight ? panelHeight : panelAnim;
                break;
            }
            case 1:
                // Rightward the hand halves the gap: from 0 to 61 it goes 30, 45, 53, 57, 59, 60,
                // 61. Leftward it moves 4 px per frame.
                if (handX != handTargetX) {
                    int distance = handTargetX - handX;
                    int move = distance > 4 ? distance >> 1 : distance > 2 ? 2 : 1;
                    handX += move * (distance < 0 ? -4 : 1);
                }
                break;
            case 2: {    // slide the other options away
                if (cursorIndex - scrollOffset > 0) {
                    for (int i = cursorIndex - scrollOffset - 1; i >= 0; i--) {
                        // Rows peel away from the outer ends inward: the topmost and bottommost
                        // move at once, and each other row starts when its outer neighbour is at
                        // least 3 px further along.
                        if (i == 0 || i > 0 && optionOffsets[i] + 2 < optionOffsets[i - 1]) {
                            optionYs[i] -= optionOffsets[i];
                            optionOffsets[i] += 3;
                        }
                    }
                }
                if (cursorIndex - scrollOffset < optionCount) {
                    for (int i = cursorIndex - scrollOffset + 1; i < optionCount; i++) {
                        if (i == optionCount - 1 || i < optionCount - 1 && optionOffsets[i] + 2 < optionOffsets[i + 1]) {
                            optionYs[i] += optionOffsets[i];
                            optionOffsets[i] += 3;
                        }
                    }
                }
                int above = cursorIndex - scrollOffset == 0 ? 0 : cursorIndex - scrollOffset - 1;
                int below = cursorIndex - scrollOffset == optionCount - 1 ? optionCount - 1 : cursorIndex - scrollOffset + 1;
                int topLimit = cursorIndex - scrollOffset > 0 ? -60 : optionYs[0];
                int bottomLimit = cursorIndex - scrollOffset < optionCount - 1 ? 380 : optionYs[optionCount - 1];
                // The action runs once the rows next to the chosen one are off screen (above -60,
                // below 380), or when the chosen row is at the list edge.
                if (optionYs[above] <= topLimit && optionYs[below] >= bottomLimit) {
                    listOpen = false;
                    switch (actionCode) {
                        // Codes: 0 new game, 1 continue on the stage map, 2 sound list, 3
                        // high-score table, 4 help, 5 about, 6 exit question, 7 resume, 10 menu
                        // question, 12 and 13 music off and on, 19 to 38 a stage, 43 music
                        // question, 52 and 53 yes and no for the list shown, 78 restart question.
                        case 0:
                            // Until a purchase completes, new game shows the purchase page first.
                            // Without a save it starts the opening story; with one it asks before
                            // overwriting.
                            if (!feeCompleted) {
                                fee(0);
                                break;
                            }
                            if (!hasRecord(1)) {
                                resetGameState();
                                MenuScreen.open(currentScene, 10);
                                clearButtons();
                                leftButton = 0;
                                break;
                            }
                            startOptionList(newGameQuestion);
                            break;
                        case 1:
                            endlessMode = false;
                            switchScene(11);
                            break;
                        case 2:
                            startOptionList(soundToggleList);
                            break;
                        case 3:
                            MenuScreen.mode = 1;
                            MenuScreen.highlight = -1;
                            MenuScreen.topRow = 0;
                            MenuScreen.open(currentScene, 7);
                            clearButtons();
                            rightButton = 4;
                            break;
                        case 4:
                            MenuScreen.open(currentScene, 3);
                            clearButtons();
                            leftButton = 5;
                            rightButton = 4;
                            break;
                        case 5:
                            MenuScreen.open(currentScene, 4);
                            clearButtons();
                            rightButton = 4;
                            break;
                        case 6:
                            startOptionList(exitQuestion);
                            break;
                        case 7:
                            resumePlay();
                            break;
                        case 10:
                            startOptionList(menuQuestion);
                            break;
                        case 12:
                            soundToggleList[0]++;
                            musicOn = false;
                            SoundPlayer.setMusic(musicOn);
                            startOptionList(soundToggleList);
                            saveRecord(2);
                            break;
                        case 13:
                            soundToggleList[0]--;
                            musicOn = true;
                            SoundPlayer.setMusic(musicOn);
                            startOptionList(soundToggleList);
                            saveRecord(2);
                            break;
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            // stageList entry i is code 19 + i, so the cursor position is the
                            // stage.
                            stage = (byte) cursorIndex;
                            switchScene(6);
                            smsReady = true;
                            break;
                        case 43:
                            startOptionList(musicQuestion);
                            break;
                        case 52:    // "yes"
                            if (currentOptions == musicQuestion) {
                                musicOn = true;
                                SoundPlayer.setMusic(musicOn);
                                titlePhase = 2;
                                saveRecord(2);
                                break;
                            }
                            if (currentOptions == exitQuestion) {
                                GameUtil.exitRequested = true;
                                break;
                            }
                            if (currentOptions == itemQuestion) {
                                introStep++;
                                break;
                            }
                            // Restart reloads the saved progress and the round scene, which keeps
                            // its images.
                            if (currentOptions == restartQuestion) {
                                loadRecord(1);
                                switchScene(6);
                                resumeGame();
                                break;
                            }
                            // Going back to the menu drops unsaved round changes by reloading
                            // record 1.
                            if (currentOptions == menuQuestion) {
                                loadRecord(1);
                                resumePlay();
                                switchScene(2);
                                endlessMode = false;
                                break;
                            }
                            if (currentOptions == tutorialQuestion) {
                                endlessMode = true;
                                stage = 20;
                                switchScene(6);
                                smsReady = true;
                                break;
                            }
                            if (currentOptions == newGameQuestion) {
                                resetGameState();
                                MenuScreen.open(currentScene, 10);
                                clearButtons();
                                leftButton = 0;
                            }
                            break;
                        case 53:    // "no"
                            if (currentOptions == musicQuestion) {
                                musicOn = false;
                                SoundPlayer.setMusic(musicOn);
                                titlePhase = 2;
                                saveRecord(2);
                                break;
                            }
                            if (currentOptions == exitQuestion) {
                                clearButtons();
                                reopenList();
                                break;
                            }
                            if (currentOptions == itemQuestion) {
                                introStep = 4;
                                slideX = 240;
                                slideState = 0;
                                break;
                            }
                            // No on the restart, menu and new game questions reopens the previous
                            // list; no on the tutorial question goes to the stage map.
                            if (currentOptions != restartQuestion && currentOptions != menuQuestion && currentOptions != newGameQuestion) {
                                if (currentOptions == tutorialQuestion) {
                                    endlessMode = false;
                                    switchScene(11);
                                }
                                break;
                            }
                            clearButtons();
                            reopenList();
                            break;
                        case 78:
                            startOptionList(restartQuestion);
                            break;
                        default:
                            break;
                    }
                }
                // The backdrop shrinks by 32 px per frame while the rows slide away.
                panelAnim -= 32;
                panelAnim = panelAnim < 0 ? 0 : panelAnim;
                break;
            }
            default:
                break;
        }
    }

    /**
     * List keys count only while the list waits (cursorState 1). Up and down wrap; on the stage
     * list they wrap within 0..maxStageReached. The left soft key hides on a disabled option.
     */
    private void handleListInput() {
        if (cursorState != 1) {
            return;
        }

        if (GameUtil.isKeyPressed(4)) {
            if (currentOptions == stageList) {
                cursorIndex = cursorIndex == 0 ? maxStageReached : cursorIndex - 1;
            } else {
                cursorIndex = cursorIndex == 0 ? optionCount - 1 : cursorIndex - 1;
            }
            updateHandTarget();
            leftButton = isEnabled(currentOptions[cursorIndex]) ? 0 : -1;
        } else if (GameUtil.isKeyPressed(8)) {
            if (currentOptions == stageList) {
                cursorIndex = cursorIndex == maxStageReached ? 0 : cursorIndex + 1;
            } else {
                cursorIndex = cursorIndex == optionCount - 1 ? 0 : cursorIndex + 1;
            }
            updateHandTarget();
            leftButton = isEnabled(currentOptions[cursorIndex]) ? 0 : -1;
        }
        // Confirm needs an enabled option; on the main menu, entry 1 also needs a save.
        if (GameUtil.isKeyPressed(48) && isEnabled(currentOptions[cursorIndex])
                && (currentOptions != stageList && currentOptions != menuOptions
                || currentOptions == stageList && cursorIndex <= maxStageReached
                || currentOptions == menuOptions && !hasRecord(1) && cursorIndex != 1
                || currentOptions == menuOptions && hasRecord(1))) {
            clearButtons();
            cursorState = 2;
            actionCode = stripFlag(currentOptions[cursorIndex]);
        }
        if (GameUtil.isKeyPressed(64)) {
            // Back closes the yes/no dialogs, except musicQuestion and itemQuestion, which need
            // an answer.
            if (isSpecialList(currentOptions)) {
                if (currentOptions != musicQuestion && currentOptions != itemQuestion) {
                    clearButtons();
                    if (currentOptions == exitList) {
                        switchScene(2);
                        resumeGame();
                    } else {
                        reopenList();
                    }
                }
            } else if (currentOptions == pauseOptions) {
                clearButtons();
                cursorState = 2;
                actionCode = 7;
            } else if (currentOptions == stageList) {
                clearButtons();
                switchScene(2);
                titlePhase = 7;
            }
        }
    }

    // yes/no lists drawn with a title line
    public static boolean isSpecialList(byte[] optionList) {
        return optionList == musicQuestion || optionList == tutorialQuestion || optionList == soundToggleList
                || optionList == exitQuestion || optionList == menuQuestion || optionList == newGameQuestion
                || optionList == exitList || optionList == itemQuestion || optionList == restartQuestion;
    }

    /**
     * Requests garbage collection, then blocks the calling thread for time ms; an interrupt is
     * logged and ends the wait early.
     */
    public static void delayTask(int time) {
        System.gc();
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            GameUtil.logError("releasePage  sleep error");
            e.printStackTrace();
        }
    }

    /**
     * Drops any queued music request.
     */
    public static void resetFlags() {
        flagBits = 0;
        musicType = -1;
        musicLoops = 0;
    }

    // requests a music change on the next update
    public static void requestMusic(int type, int loops) {
        // A later call replaces an earlier one that has not been played yet.
        flagBits |= 2;
        // The request waits in these fields until playRequestedMusic plays it.
        musicType = type;
        musicLoops = loops;
    }

    /**
     * Plays the queued request once SoundPlayer is ready. Nothing plays while loading, and loops
     * -1 requests wait while the round is paused. If nothing plays afterwards, background music is
     * queued for the next call: menu music on the title after the question, help and about, boss
     * or alert music in the round.
     */
    public static void playRequestedMusic() {
        if (!SoundPlayer.isReady()) {
            return;
        }

        if ((flagBits & 2) != 0) {
            // Nothing plays during loading, and while gameplay is paused, requests with loops -1
            // wait. Returning here keeps the request queued.
            if (currentScene == 6 && GameUtil.paused && musicLoops == -1 || currentScene == 1) {
                return;
            }
            SoundPlayer.playSound(musicType, musicLoops);
        }

        // The queue clears whether or not a request was pending.
        flagBits = 0;
        if (SoundPlayer.isReady() && !SoundPlayer.isPlaying()) {
            if (currentScene == 2 && titlePhase > 1 || currentScene == 3 || currentScene == 4) {
                requestMusic(3, -1);
            } else if (currentScene == 6) {
                if (stage % 5 == 4) {
                    requestMusic(1, -1);
                } else if (stage % 5 != 4 && stage != 20 && timerSeconds < 60) {
                    requestMusic(5, -1);
                }
            }
        }
    }

    /**
     * Creates the six handles once, all -1, then loads the set if the last handle is still
     * negative.
     */
    public static void loadSounds() {
        SoundPlayer.setMusic(musicOn);
        if (soundIds == null) {
            soundIds = new int[6];
            for (int i = 0; i < soundIds.length; i++) {
                soundIds[i] = -1;
            }
        }
        // soundIds[5] is loaded last, so a negative value there means the set is not loaded.
        if (soundIds[5] < 0) {
            soundIds[0] = SoundPlayer.loadSound("begin");
            soundIds[1] = SoundPlayer.loadSound("bosspk");
            soundIds[2] = SoundPlayer.loadSound("lose");
            soundIds[3] = SoundPlayer.loadSound("menu");
            soundIds[4] = SoundPlayer.loadSound("win");
            soundIds[5] = SoundPlayer.loadSound("alert");
        }
    }

    /**
     * Turns music off, releases each handle and marks it -1 so loadSounds reloads them, then
     * clears the queue.
     */
    public static void releaseSounds() {
        SoundPlayer.setMusic(false);
        if (soundIds != null) {
            for (int i = 0; i < soundIds.length; i++) {
                SoundPlayer.releaseSound(soundIds[i]);
                soundIds[i] = -1;
            }
        }
        resetFlags();
    }

    /**
     * Creates the game store if needed and, when it is empty, adds four empty records so ids 1 to
     * 4 exist for setRecord. Failures are ignored.
     */
    public static synchronized void initRecordStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BombII", true);
            if (rs.getNumRecords() == 0) {
                for (int i = 0; i < 4; i++) {
                    rs.addRecord(null, 0, 0);
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * True when the record exists and is not empty; any failure, including a missing store, gives
     * false.
     */
    public static synchronized boolean hasRecord(int recID) {
        boolean record = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("BombII", false);
            record = rs.getRecordSize(recID) != 0;
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return record;
    }

    // record 1: progress, 2: music setting, 3: high scores
    public static synchronized void saveRecord(int recID) {
        // Record 1: 3 weapon bytes, 11 item ints, lives, maxStageReached and scoreGoal (59 bytes).
        // Record 2: one byte, 0 for music on. Record 3: five score ints then five UTF names.
        // loadRecord reads each back in the same order, so both must change together.
        try {
            RecordStore rs = RecordStore.openRecordStore("BombII", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            switch (recID) {
                case 1:
                    for (int i = 0; i < weapon.length; i++) {
                        dos.writeByte(weapon[i]);
                    }
                    for (int i = 0; i < itemCounts.length; i++) {
                        dos.writeInt(itemCounts[i]);
                    }
                    dos.writeInt(Actor.lives);
                    dos.writeInt(maxStageReached);
                    dos.writeInt(scoreGoal);
                    break;
                case 2:
                    if (musicOn) {
                        dos.writeByte(0);
                        break;
                    }
                    dos.writeByte(1);
                    break;
                case 3:
                    for (int i = 0; i < scores.length; i++) {
                        dos.writeInt(scores[i]);
                    }
                    for (int i = 0; i < playerNames.length; i++) {
                        dos.writeUTF(playerNames[i]);
                    }
                    break;
                default:
                    break;
            }

            dos.flush();
            byte[] data = baos.toByteArray();
            // The whole record is replaced; on error the exception and record id are printed.
            rs.setRecord(recID, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("writeRecord has error:" + ex);
            System.out.println(recID);
        }
    }

    /**
     * Reads a record written by saveRecord into the static fields; returns true only if the record
     * held data and was read without error.
     */
    public static synchronized boolean loadRecord(int recID) {
        boolean isChecked = false;
        try {
            // hasRecord opens and closes the same store, and a store closes at its first close,
            // so it is asked before the store is opened here.
            boolean present = hasRecord(recID);
            RecordStore rs = RecordStore.openRecordStore("BombII", false);
            if (present) {
                byte[] data = rs.getRecord(recID);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                switch (recID) {
                    case 1:
                        for (int i = 0; i < weapon.length; i++) {
                            weapon[i] = dis.readByte();
                        }
                        for (int i = 0; i < itemCounts.length; i++) {
                            itemCounts[i] = dis.readInt();
                        }
                        Actor.lives = dis.readInt();
                        maxStageReached = dis.readInt();
                        currentScore = dis.readInt();
                        break;
                    case 2:
                        if (dis.readByte() == 0) {
                            musicOn = true;
                            break;
                        }
                        musicOn = false;
                        break;
                    case 3:
                        for (int i = 0; i < scores.length; i++) {
                            scores[i] = dis.readInt();
                        }
                        for (int i = 0; i < playerNames.length; i++) {
                            playerNames[i] = dis.readUTF();
                        }
                        break;
                    default:
                        break;
                }
                isChecked = true;
            } else {
                System.out.println("loadRecord has null!");
                System.out.println(recID);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("loadRecord has error:" + ex);
        }
        return isChecked;
    }

    // quicksort of the high scores in descending order, names and highlight follow
    public void sortScores(int left, int right, int[] scoreArray) {
        // Descending quicksort with the last element as pivot; each swap also swaps the names and
        // moves MenuScreen.highlight with its entry. Example: {900, 700, 500, 300, 650} with
        // highlight 4 ends as {900, 700, 650, 500, 300} with highlight 2.
        if (right <= left) {
            return;
        }
        int i = left - 1;
        int j = right;
        int v = scoreArray[right];
        while (true) {
            while (scoreArray[++i] > v) ;
            // The j scan stops at left so it stays in range; the i scan stops at the pivot at the
            // latest.
            while (v > scoreArray[--j]) {
                if (j == left) {
                    break;
                }
            }
            if (i >= j) {
                break;
            }
            if (MenuScreen.highlight == i) {
                MenuScreen.highlight = j;
            } else if (MenuScreen.highlight == j) {
                MenuScreen.highlight = i;
            }
            canvas.swapEntries(scoreArray, i, j);
            swapNames(playerNames, i, j);
        }

        if (MenuScreen.highlight == i) {
            MenuScreen.highlight = right;
        } else if (MenuScreen.highlight == right) {
            MenuScreen.highlight = i;
        }
        canvas.swapEntries(scoreArray, i, right);
        swapNames(playerNames, i, right);

        sortScores(left, i - 1, scoreArray);
        sortScores(i + 1, right, scoreArray);
    }

    public void swapNames(String[] a, int i, int j) {
        String name = a[i];
        a[i] = a[j];
        a[j] = name;
    }

    /**
     * Spreads six particles around (baseX, baseY) with random frames and offsets, and selects row
     * type of pageImages[12].
     */
    public static void spawnParticles(int type, int baseX, int baseY) {
        particlesActive = true;
        particleTimer = 0;
        particleRow = type;
        for (int i = 0; i < 6; i++) {
            particleFrame[i] = GameUtil.randomInRange(0, 5);
            particleX[i] = baseX + GameUtil.randomInRange(-10, 10);
            particleY[i] = baseY + GameUtil.randomInRange(-15, 10);
            particleW[i] = 10 + GameUtil.randomInRange(-5, 5);
            particleH[i] = 10 + GameUtil.randomInRange(-6, 0);
        }
    }

    /**
     * A particle past its last frame restarts at frame 0 near the given point.
     */
    private void respawnParticle(int idx, int baseX, int baseY) {
        particleFrame[idx] = 0;
        particleX[idx] = baseX + GameUtil.randomInRange(-10, 10);
        particleY[idx] = baseY + GameUtil.randomInRange(-15, 10);
        particleW[idx] = 10 + GameUtil.randomInRange(-5, 5);
        particleH[idx] = 10 + GameUtil.randomInRange(-8, 0);
    }

    /**
     * baseX and baseY are the map scroll, turning the stored map positions into screen positions.
     * While not paused each particle advances a frame and restarts near the player after frame 5.
     */
    private void drawParticles(Graphics graphics, int baseX, int baseY) {
        if (!particlesActive || Actor.player == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            TileDrawer.drawRegion(particleX[i] - baseX, particleY[i] - baseY, 7, 7, particleFrame[i] * 7, particleRow * 7, pageImages[12], graphics);
            TileDrawer.drawRegion(particleX[i] - baseX + particleW[i], particleY[i] - baseY + particleH[i], 7, 7, particleFrame[i] * 7, particleRow * 7, pageImages[12], graphics);
            if (!GameUtil.paused) {
                particleFrame[i]++;
                if (particleFrame[i] >= 6) {
                    respawnParticle(i, Actor.player.x, Actor.player.y);
                }
            }
        }
        if (!GameUtil.paused) {
            particleTimer++;
            if (particleTimer > 100) {
                particleTimer = 0;
            }
        }
    }

    // shows the sending screen before the message is sent
    public static boolean sendWithRepaint(int msgType) {
        // Sets sendingNow and forces a repaint before the blocking send, so the loading text is on
        // screen while it runs.
        sendingNow = true;
        canvas.repaint();
        canvas.serviceRepaints();
        int i = 0;
        boolean result = sendSmsMessage(msgType);
        sendingNow = false;
        return result;
    }

    /**
     * Opens the purchase page, resuming a slot that already has messages sent, or else fetching
     * new fee info for the amount 4.
     */
    public void fee(int siteId) {
        sentCount = 0;
        if (sentCounts[siteId] > 0) {
            loadSlot(siteId);
        } else {
            loadFeeInfo("4");
        }
        showFeePage(siteId, 0);
    }

    /**
     * Wraps the offer text to 210 px and shows it over scene 6 in state 15, remembering the scene
     * to return to and pausing the game.
     */
    public void showFeePage(int idx, int slotIndex) {
        GameUtil.flushFrame();
        feeIndex = (byte) idx;
        pageLines = wrapText(GameUtil.gameFont, buildPurchaseText0(), 210);
        scrollIndex = 0;
        menuState = 15;
        showMenu = true;
        lastScene = currentScene;
        currentScene = 6;
        pauseGame();
    }

    public static void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(GameUtil.gameFont);
        // animated dots after the text
        graphics.drawString(sendingText.substring(0, 7 + loadingTick++ / 2 % 3), 240 - GameUtil.gameFont.stringWidth(sendingText) >> 1, 160, 20);
    }

    /**
     * Copies the current purchase progress into slot siteId.
     */
    private void saveSlot(int siteId) {
        savedTotalFee[siteId] = totalFee;
        savedUnitFee[siteId] = unitFee;
        sentCounts[siteId] = sentCount;
        savedCount[siteId] = totalCount;
        savedFeeAddress[siteId] = feeAddress;
        savedFeeContent[siteId] = feeContent;
        savedFeeTip[siteId] = feeTip;
    }

    /**
     * Restores slot siteId; a resumed purchase sends to the main address, not the alternate one.
     */
    private void loadSlot(int siteId) {
        totalFee = savedTotalFee[siteId];
        unitFee = savedUnitFee[siteId];
        sentCount = sentCounts[siteId];
        totalCount = savedCount[siteId];
        feeAddress = savedFeeAddress[siteId];
        feeContent = savedFeeContent[siteId];
        feeTip = savedFeeTip[siteId];
        altSmsMode = false;
    }

    /**
     * Asks FeeService for the purchase details of the given amount and copies them into the
     * fields; it also resets altSent and turns on altSmsMode when both alternate fields are
     * present.
     */
    private void loadFeeInfo(String feeInfoString) {
        feeInfo = FeeService.request("APP_ID", "CHANNEL_ID", "00", "000", feeInfoString);
        totalFee = Integer.parseInt(feeInfoString);
        unitFee = feeInfo.getUnitFee();
        totalCount = feeInfo.getCount();
        feeContent = feeInfo.getContent();
        feeAddress = feeInfo.getAddress();
        altFeeContent = feeInfo.getAltContent();
        altFeeAddress = feeInfo.getAltAddress();
        feeTip = feeInfo.getTip();
        altSmsMode = false;
        altSent = false;
        if (altFeeContent != null && altFeeAddress != null) {
            altSmsMode = true;
        }
    }

    /**
     * Builds the offer text in one of three forms: after the alternate message has gone, while it
     * is still due (inserting totalCount + 1 as its count), or the plain form with sentCount and
     * totalCount - sentCount. Each form inserts getFeeMessage(feeIndex + 2), the prices, a count
     * and feeTip.
     */
    private String buildPurchaseText0() {
        menuText = "";
        if (altSent) {
            String a1 = "\u8d2d\u4e70" + getFeeMessage(feeIndex + 2) + totalFee + "\u5143,\u9700\u53d1\u9001" + totalCount
                    + "\u6761\u6263\u8d39\u77ed\u4fe1,\u8bf7\u70b9\u51fb\u786e\u8ba4\u53d1\u9001\u7b2c" + (sentCount + 1)
                    + "\u6761,\u4ea7\u54c1\u670d\u52a1\u70ed\u7ebf: 010-55550100\n";
            String a2 = feeTip + "\n";
            menuText = a1 + a2;
        } else if (altSmsMode) {
            String b1 = "\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u5f00\u59cb" + getFeeMessage(feeIndex + 2)
                    + ",\u4fe1\u606f\u8d39" + unitFee + "\u5143/\u6761\uff0c\u5171" + totalCount + "\u6761\uff0c\u5408\u8ba1" + totalFee
                    + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100"
                    + "\n";
            String b2 = feeTip + "\n";
            String b3 = "\u60a8\u5df2\u7ecf\u53d1\u90010\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001" + (totalCount + 1)
                    + "\u6761\u77ed\u4fe1\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f";
            menuText = b1 + b2 + b3;
        } else {
            String c1 = "\u77ed\u4fe1\u70b9\u64ad\uff0c\u60a8\u5c06\u5f00\u59cb" + getFeeMessage(feeIndex + 2)
                    + ",\u4fe1\u606f\u8d39" + unitFee + "\u5143/\u6761\uff0c\u5171" + totalCount + "\u6761\uff0c\u5408\u8ba1" + totalFee
                    + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100"
                    + "\n";
            String c2 = feeTip + "\n";
            String c3 = "\u60a8\u5df2\u7ecf\u53d1\u9001" + sentCount + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001"
                    + (totalCount - sentCount) + "\u6761\u77ed\u4fe1";
            menuText = c1 + c2 + c3;
        }
        return menuText;
    }

    public static String getFeeMessage(int type) {
        return smsMessages[type];
    }

    public static boolean sendSmsMessage(int contactIndex) {
        sendCount = contactIndex == 0 ? ++retryCount % 1 : 1;
        sendSuccess = false;
        String smsAddress;
        String smsContent;
        if (altSmsMode) {
            smsAddress = "sms://" + altFeeAddress;
            smsContent = altFeeContent;
        } else {
            smsAddress = "sms://" + feeAddress;
            smsContent = feeContent;
        }
        System.out.println("address: " + smsAddress);
        System.out.println("content: " + smsContent);

        MessageConnection smsConn = null;
        try {
            smsConn = (MessageConnection) Connector.open(smsAddress);
            TextMessage txtMsg = (TextMessage) smsConn.newMessage("text");
            txtMsg.setAddress(smsAddress);
            txtMsg.setPayloadText(smsContent);
            smsConn.send(txtMsg);
            sendSuccess = true;
            sendingNow = false;
        } catch (Exception e) {
            System.out.println("Send SMS Error: " + e);
            sendSuccess = false;
            sendingNow = false;
        } finally {
            try {
                if (smsConn != null) {
                    smsConn.close();
                }
            } catch (Exception e2) {
                sendingNow = false;
            }
        }
        return sendSuccess;
    }

    public static int getSmsType(int subIdx) {
        switch (subIdx) {
            default:
                return 1;
        }
    }

    /**
     * Message for a valid index, or an error text with the id and stage.
     */
    public static String getResultMessage(int msgType) {
        if (msgType >= 0 && msgType < smsMessages.length) {
            return smsMessages[msgType];
        }
        return "FEE_STRING \u6570\u7ec4\u8d8a\u754c, ID\u4e3a:" + msgType + ", \u5173\u5361: " + stage;
    }

    /**
     * Runs on the send thread. On success the alternate message turns altSmsMode off, and other
     * messages count in sentCount; while messages remain the offer page is rebuilt, with
     * currentScene restored first because showFeePage stores it in lastScene. When all are sent
     * the purchase is marked done and saved.
     */
    public void onSendResult() {
        sendOk = sendWithRepaint(getSmsType(feeIndex));
        if (sendOk) {
            if (altSmsMode) {
                altSmsMode = false;
                altSent = true;
            } else {
                sentCount++;
            }
            if (sentCount < totalCount) {    // more messages to send
                currentScene = (byte) lastScene;
                showFeePage(feeIndex, 0);
                return;
            }
            feeCompleted = true;
            saveFeeRecord();
            saveRecord(1);
            pageLines = wrapText(GameUtil.gameFont, getResultMessage(0), 210);
        } else {
            pageLines = wrapText(GameUtil.gameFont, getResultMessage(1), 210);
        }
        scrollIndex = 0;
        menuState = 17;
    }

    /**
     * Reads the fee store: a completion flag, then slot 0's fee fields. With no data it writes a
     * fresh record with feeCompleted false. The store must already exist; initFeeRecord makes it.
     */
    public void loadFeeRecord() {
        try {
            boolean present = hasFeeRecord();
            RecordStore rs = RecordStore.openRecordStore("bomb2_feeRms", false);
            if (present) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                feeCompleted = dis.readBoolean();
                for (int i = 0; i < 1; i++) {
                    savedTotalFee[i] = dis.readInt();
                    savedUnitFee[i] = dis.readInt();
                    sentCounts[i] = dis.readInt();
                    savedCount[i] = dis.readInt();
                    savedFeeAddress[i] = dis.readUTF();
                    savedFeeContent[i] = dis.readUTF();
                    savedFeeTip[i] = dis.readUTF();
                }
            } else {
                feeCompleted = false;
                saveFeeRecord();
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("feeLoadRecord error!!!");
        }
    }

    /**
     * Writes the completion flag and slot 0 in the order loadFeeRecord reads them; null strings
     * are written as empty, since writeUTF does not take null.
     */
    public void saveFeeRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("bomb2_feeRms", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(feeCompleted);
            for (int i = 0; i < 1; i++) {
                dos.writeInt(savedTotalFee[i]);
                dos.writeInt(savedUnitFee[i]);
                dos.writeInt(sentCounts[i]);
                dos.writeInt(savedCount[i]);
                dos.writeUTF(savedFeeAddress[i] == null ? "" : savedFeeAddress[i]);
                dos.writeUTF(savedFeeContent[i] == null ? "" : savedFeeContent[i]);
                dos.writeUTF(savedFeeTip[i] == null ? "" : savedFeeTip[i]);
            }
            dos.flush();
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("feeSaveRecord error!!!");
        }
    }

    /**
     * True when fee record 1 exists and holds data; failures give false.
     */
    public static synchronized boolean hasFeeRecord() {
        boolean record = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("bomb2_feeRms", false);
            record = rs.getRecordSize(1) != 0;
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return record;
    }

    // creates the fee record if the store is empty
    public static synchronized void initFeeRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("bomb2_feeRms", true);
            // Record 1 must exist for setRecord in saveFeeRecord.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Wraps the text to the given width, also breaking at '\n'.
     *
     * @param wrappingFont   font of the text
     * @param text           text to wrap
     * @param availableWidth wrapping width
     * @return the wrapped lines, or null if the text is null
     */
    public static String[] wrapText(Font wrappingFont, String text, int availableWidth) {
        // Measures character by character. A line ends after the character that brings its width
        // to availableWidth or more, so with 12 px characters and width 210 each line takes 18
        // characters (216 px). Each newline ends a line, an empty text gives no lines, and text
        // ending in a newline gets no trailing empty line.
        if (text == null) {
            return null;
        }
        int textLen = text.length();
        Vector vec = new Vector();
        StringBuffer textBuf = new StringBuffer();
        int xLeft = 0;
        for (int i = 0; i < textLen; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                xLeft = 0;
                vec.addElement(textBuf.toString());
                textBuf.delete(0, textBuf.length());
            } else {
                textBuf.append(ch);
                xLeft += wrappingFont.charWidth(ch);
                if (i == textLen - 1) {
                    vec.addElement(textBuf.toString());
                } else if (xLeft >= availableWidth) {
                    xLeft = 0;
                    vec.addElement(textBuf.toString());
                    textBuf.delete(0, textBuf.length());
                }
            }
        }
        String[] lines = new String[vec.size()];
        vec.copyInto(lines);
        return lines;
    }

    /**
     * Draws the left label at x 2 and the right label right-aligned at 238 on the bottom line; a
     * null right label counts as 0 px wide.
     */
    public static void drawSoftKeys(String left, String right) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(GameUtil.gameFont);
        int length = 0;
        if (right != null) {
            length = GameUtil.gameFont.stringWidth(right);
        }
        graphics.drawString(left, 2, 320 - GameUtil.fontHeight - 2, 20);
        graphics.drawString(right, 238 - length, 320 - GameUtil.fontHeight - 2, 20);
    }

    // draws a filled triangle pointing up (0), down (1), left (2) or right (3)
    public static void drawTriangle(Graphics g, int direction, int x, int y, int size, int color) {
        int x1, y1, x2, y2, x3, y3;
        switch (direction) {
            case 0:
                x1 = x;
                y1 = y;
                x2 = x - size - 1;
                x3 = x + size + 1;
                y2 = y3 = y + size + 1;
                break;
            case 1:
                x1 = x - size;
                x2 = x + size;
                x3 = x;
                y1 = y3 = y;
                y2 = y + size;
                break;
            case 2:
                x1 = x;
                y1 = y;
                x2 = x3 = x + size;
                y2 = y + size;
                y3 = y - size;
                break;
            case 3:
                x1 = x2 = x;
                x3 = x + size;
                y1 = y - size;
                y2 = y;
                y3 = y + size;
                break;
            default:
                x1 = x2 = x3 = y1 = y2 = y3 = 0;
                break;
        }
        // The caller's colour is restored afterwards.
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y3, x3, y2);
        g.setColor(oldColor);
    }

    // cycling gray-blue color for the scroll arrows
    public static int nextColor() {
        // Steps by 5 within 20 to 255: from 0 it gives 25, 50, 75 and so on. The value fills green
        // and blue with no red, so 25 gives 0x1919.
        colorSeed = (colorSeed + 5) % 236 + 20;
        return colorSeed << 8 | colorSeed;
    }
}
