/*
 * Runs the game's canvas, holding the screen state machine, the map drawing and the purchase
 * flows. A loop on its own thread calls updateFrame, repaint and serviceRepaints, then sleeps
 * frameDelayMs. The screenState value decides what paint draws, what updateFrame advances and how
 * keyPressed reacts. Starting a level runs a worker thread that builds CityScreen and Level while
 * raising loadStep for the progress animation. Payments run on worker threads through
 * PaymentSender and report back through sendFinished, sendSucceeded and subState. Purchased units
 * that find no free slot wait in the static pendingUnits counts, and drawMap deploys them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * screenState values, as paint uses them: 0 splash, 1 face image, 2 main menu, 3 level select, 4
 * story crawl, 5 loading and "press any key", 9 play, 10 win or loss result, 11 purchase menu, 12
 * blank, 13 settings, 14 help text, 15 demo tutorial, 16 trial end, 17 unlock messages in
 * progress. Values 6 to 8 have no paint or update branch.
 */
public final class SiegeGame extends SplashCanvas implements Runnable {

    /**
     * Set in the constructor to the canvas being built, so other classes can reach the running
     * game.
     */
    public static SiegeGame instance;
    // set to leave the main loop and exit
    private boolean quitRequested = false;
    /**
     * Small system font; set on every paint and used by wrapText and wrapMenuText to measure line
     * widths, so changing it changes where text wraps.
     */
    public Font font;
    /**
     * Loader progress from 0 to 8, written by the startGame thread; paint case 5 moves the army
     * sprite and its clip right by loadStep pixels, so the sprite creeps 8 px over a full load.
     */
    public int loadStep;
    /**
     * Starts true, so the first confirm on level select runs the tutorial (screen 15) instead of
     * the story; key 7, key -7 or finishing the tutorial clears it.
     */
    public boolean demoMode = true;
    /**
     * Tutorial step, 0 to 12, reset to 0 by the loader; paint case 15 draws sheet htp/<step>.png,
     * and handleGameKey and keyReleased both gate keys and advance it.
     */
    public int sceneState = 0;
    /**
     * Current screen; see the list on the class. Written from the key thread, the run loop and
     * worker threads.
     */
    public int screenState;
    /**
     * Set while a loader thread is running; startGame returns at once if it is already set.
     */
    boolean loading = false;
    /**
     * Set by showMenu(true) so main-menu item 1 goes back into play instead of opening level
     * select; showResult clears it.
     */
    public boolean canResume;
    /**
     * Difficulty handed to the Level constructor, where 3 is the fourth, locked-by-default level;
     * copied from levelCursor only when confirming outside demo mode.
     */
    public int selectedLevel = 0;
    /**
     * Multipurpose timer: the splash and face screens each wait 3000 ms from it, and in the
     * tutorial it holds the time # was pressed at step 9, with 0 meaning the timer is stopped.
     */
    long lastTickTime;
    Image faceImage;
    Image menuImage;
    Image levelImage;
    Image backgroundImage;
    Image buttonImage;
    Image cellSheetImage;
    Image panelImage;
    Image settingsImage;
    Image helpImage;
    Image menuTitleImage;
    Image selectFrameImage;
    Image selectLevelImage;
    /**
     * Main-menu highlight, 0 to 4, wrapping in both directions.
     */
    int menuIndex = 0;
    /**
     * Working copy of the sound setting on screen 13; it reaches GameMIDlet.soundEnabled and
     * settings only when the screen is confirmed.
     */
    boolean soundOn;
    /**
     * Lines of the help screen, eight per page; filled by loadHelpText.
     */
    String[] helpText;
    /**
     * Help page shown, clamped to 0..5 by the key handler.
     */
    int helpPage;
    /**
     * Set by the loader once the level is built; on screen 5 it switches the prompt and lets the
     * next key start play.
     */
    boolean assetsLoaded;
    /**
     * Highlighted row on level select; also passed to level.init by the loader.
     */
    int levelCursor = 0;
    /**
     * Rows offered on level select: 3, or 4 once showSelectLevel sees the unlock code.
     */
    int levelCount;
    /**
     * Y of the first level row; rows are drawn 32 px apart below it.
     */
    int levelListY;
    /**
     * Level names by row; entry 3 is drawn grey when only three rows are enabled.
     */
    String[] levelNames = new String[]{"初级", "中级", "高级", "死亡级"};
    /**
     * Story lines for screen 4, built by loadStory and dropped by paint once the crawl ends.
     */
    String[] storyLines;
    String winText;
    /**
     * Story y position; starts at 150 and falls one pixel every third frame until -500 ends the
     * crawl.
     */
    int storyScrollY = 150;
    /**
     * Sleep between frames in the run loop, in milliseconds.
     */
    public int frameDelayMs = 10;
    public int mapPixelHeight = 250;
    /**
     * Computed once from the initial values: 250 / 10 = 25. Repair updates fire when frameCounter
     * reaches this, which gives one update every 26 frames.
     */
    public int framesPerTick = mapPixelHeight / frameDelayMs;
    Image armyImage;
    Image stateImage;
    /**
     * Map scroll offset in pixels, kept between -156 and 0; mapOffsetY is always derived from it.
     */
    int mapOffsetX = 0;
    int mapOffsetY = 0;
    /**
     * Play frames since the level was loaded; reset by the loader.
     */
    int tickCount;
    /**
     * Index of the selected building, in slotsPrimary when onFirstList is set and in
     * slotsSecondary otherwise; must stay inside that list for refreshInfo and the build keys.
     */
    int cellIndex;
    /**
     * Counts frames toward the next repair update; compared with framesPerTick.
     */
    private int frameCounter;
    /**
     * Ticker position, scaled by textScale: it falls by one per frame and is drawn at textY /
     * textScale + 218, so the text moves one pixel every two frames.
     */
    private int textY;
    private int textScale = 2;
    /**
     * Lowest textY; the ticker stops there and hides once 8 seconds have also passed.
     */
    private int textMinY;
    private boolean showingText = false;
    private String[] textLines;
    /**
     * Time the current ticker message started.
     */
    private long textStartTime;
    /**
     * Selection frame rectangle, copied from the selected building by refreshInfo and used by
     * drawGame both as a clip and to place selectFrameImage.
     */
    private int clipX;
    private int clipY;
    private int clipWidth = 22;
    private int clipHeight;
    /**
     * Which building list the cursor is in; see cellIndex.
     */
    private boolean onFirstList = true;
    /**
     * True from a press of key 1 or 3 until keyReleased; each frame then moves the map four
     * pixels.
     */
    private boolean scrolling = false;
    private int scrollKey = 0;
    public CityScreen cityScreen;
    public Level level;
    private Image gameOverImage;
    /**
     * Pixel width at which wrapText breaks ticker lines.
     */
    private int textWrapWidth = 110;
    public Random random;
    /**
     * Frame counter for the loading sprite; its parity picks which 38-px row of armyImage is
     * shown.
     */
    public int armyAnimStep;
    /**
     * Paint counter that advances armyAnimStep every third loading frame.
     */
    public int armyAnimTick;
    int mapWidth;
    int mapHeight;
    /**
     * Map cells indexed [row][col]; 0 is empty and any other value draws tile |value| - 1 from
     * cellImages.
     */
    byte[][] mapCells;
    private boolean storyDone = false;
    /**
     * 16 tiles of 24x24 cut from cell.png by loadResources.
     */
    public Image[] cellImages;
    /**
     * Wrapped trial-end text; built on the first paint of screen 16 and kept afterwards.
     */
    String[] infoLines;
    /**
     * Cached tutorial sheet; helpSheetIndex records which step it belongs to.
     */
    public Image helpSheetImage;
    int helpSheetIndex = 0;
    /**
     * Frame counter that slows the story crawl to one pixel per three frames.
     */
    int scrollTick = 0;
    // true after a defeat, when the paid revive is offered
    boolean gameLost = false;
    StringBuffer scratchBuffer = new StringBuffer();
    /**
     * Purchasable items; the payment id sent is the item index + 1, and unitDescriptions must stay
     * in the same order.
     */
    String[] menuItems = new String[] {
        "增加士兵",
        "增加弓兵",
        "加补血道士",
        "加快速前进的骑兵",
        "加威力无比的投石车",
        "加勇猛奋战的将军",
        "加杀敌于无形的元帅",
        "获得300金币",
        "一键过关"
    };
    /**
     * Index into menuItems; the revive offer sets it to 9, one past the list, which makes it send
     * payment id 10.
     */
    int menuSelection = 0;
    /**
     * Phase of screen 11: 0 item list, 1 scrolling description, 2 payment result.
     */
    int subState = 0;
    /**
     * Description for each menuItems entry, at the same index; wrapped by wrapMenuText when an
     * item is opened.
     */
    String[] unitDescriptions = new String[]{
        "       士兵可以作肉盾阻挡敌人进攻速度，是基础战斗单位，与弓兵狙击配合将威力倍增！买1个士兵将立即出现投入战斗，如果已达到兵种上限，系统将自动为您保留这个士兵，人员伤亡时会立即补上！资费1元。士兵在前期和中期具有很大的作用。",
        "       弓兵是远程作战单位，士兵可辅助你阻挡敌人的进攻，弓兵狙击敌人，远近攻防搭配那就完美了！买1个弓兵将立即出现投入战斗，如果已达到兵种上限，系统将自动为您保留这个弓兵，人员伤亡时会立即补上！资费1元。弓兵在任何时期都是有效的进攻方式。",
        "       道士可为所有有生命的单位补血，从而减少你的伤亡，最大限度保证资金周转。但道士很容易被攻击死亡，千万保护好他们。买1个道士将立即出现投入战斗，如果已达到兵种上限，系统将自动为您保留这个道士，人员伤亡时会立即补上！资费1元。道士是强大的支持单位。",
        "       骑兵是后期强大的肉盾型兵种，又具有强的进攻能力。配合远程投石车，那攻击效果可就太理想了！买1个骑兵将立即出现投入战斗，如果已达到兵种上限，系统将自动为您保留这个骑兵，人员伤亡时会立即补上！资费1元。骑兵可是克敌制胜的关键因素哦！",
        "       投石车是最强大的远程攻击兵种！可强力打击敌人大规模进攻。如果能配合肉盾型士兵或骑兵，那攻打敌人的城堡就不成问题了！买1个投石车将立即出现投入战斗，如果已达到兵种上限，系统将自动为您保留这个投石车，人员伤亡时会立即补上！资费1元。超理想的攻击兵种！",
        "       将军是最强大的近战兵种！血量长，攻击力强，杀入敌人阵地几乎所向披靡。是战争后期具有决定性意义的兵种。买1个将军将立即出现投入战斗，如果已达到兵种上限，或者您已经拥有了一个将军，系统将自动为您保留这个将军，人员伤亡时会立即补上！资费1元。近战不可不备的兵种！",
        "       元帅是最灵活的远程兵种！血量长，攻击力强，带领一队弓兵的元帅，即使没有肉盾，敌人也很难攻击到近前。买1个元帅将立即出现投入战斗，如果已达到兵种上限，系统将自动为您保留这个元帅，人员伤亡时会立即补上！资费1元。元帅是战争后期具有决定性意义的兵种。",
        "       经济支柱在任何时候都是非常重要的！想成为游戏中的大款吗？直接购买金钱可让你的升级不再等待漫长的时间,把握转瞬即逝的战机,.抢先一步将敌人送入地狱！资费1元。急需升级建筑或扩充军队者建议选择此项。",
        "       游戏设低、中、高三个难度，只有将所有难度都打通后才能开启另类模式的“死亡关”。如果你已经对现在的游戏模式厌倦了。那么可以通过此处快速进入隐藏关。资费1元。即可快速通关！"
    };
    /**
     * Wrapped description shown in subState 1, drawn 25 px per line.
     */
    String[] introLines;
    /**
     * Description scroll position; it starts at 180 and falls one pixel every third frame.
     */
    int introY;
    /**
     * Scroll limit: -(lines - 6) * 25. A 10-line text gives -100, so scrolling stops when the last
     * lines reach the visible area.
     */
    int introMinY;
    int introTick;
    /**
     * Result of the latest payment; valid only once sendFinished is set.
     */
    boolean sendSucceeded;
    /**
     * Set by the payment threads as their last step; paint and keys on subState 2 wait for it.
     */
    boolean sendFinished;
    // purchased units waiting for a free slot, indexed by unit type
    public static byte[] pendingUnits = new byte[7];
    /**
     * Number of unlock messages already sent, 0 to 2, stored in record store "sms" after each one
     * so the next attempt resumes from there.
     */
    byte smsState;
    /**
     * Set by key -7 on screen 17; the unlock loop checks it before each message.
     */
    boolean sendCancelled = false;
    /**
     * Cleared elsewhere to end the trial; while it is false, the play screen switches to screen 16
     * on its next frame.
     */
    boolean canPlayNext = true;
    /**
     * Sends payment messages by numeric id; every purchase path calls sendPayment on a worker
     * thread.
     */
    PaymentSender paymentSender = new PaymentSender(GameMIDlet.instance, "/dg.png");

    /**
     * Loads the shared images before loadResources, because loadResources cuts the map tiles out
     * of cellSheetImage and then releases it. lastTickTime is set last so the 3-second splash
     * timer starts only after all loading is done.
     */
    public SiegeGame() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.levelImage = loadImage("level.png");
        this.backgroundImage = loadImage("bakall.png");
        this.buttonImage = loadImage("button.png");
        this.cellSheetImage = loadImage("cell.png");
        instance = this;
        this.random = new Random();
        this.loadResources();
        this.setup(true, 0);
        this.lastTickTime = System.currentTimeMillis();
        this.setFullScreenMode(true);
    }

    /**
     * Reads /map.map. The layout is one skipped byte, a width short, a height short and two
     * skipped bytes, then two bytes per cell in row order, of which only the first is kept. A read
     * error is printed and the method goes on to cut the tiles.
     */
    private void loadResources() {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/map.map"));
            stream.readByte();
            this.mapWidth = stream.readShort();
            this.mapHeight = stream.readShort();
            this.mapCells = new byte[this.mapHeight][this.mapWidth];
            stream.readByte();
            stream.readByte();

            for (int row = 0; row < this.mapHeight; ++row) {
                for (int col = 0; col < this.mapWidth; ++col) {
                    byte cell;
                    // Cell values above 16 become empty; negative values are kept, and drawMap
                    // draws their magnitude.
                    if ((cell = stream.readByte()) > 16) {
                        cell = 0;
                    }

                    this.mapCells[row][col] = cell;
                    // Second byte of each cell pair is skipped.
                    stream.readByte();
                }
            }

            stream.close();
        } catch (Exception ex) {
            System.out.println("LeveLoadMapError");
            ex.printStackTrace();
        }

        this.cellImages = new Image[16];

        // the tile sheet holds 24x24 tiles, five per row
        for (int row = 0; row < 16; ++row) {
            // Tile i comes from column i % 5 and row i / 5 of the sheet; for example, tile 7 is
            // cut at x 48, y 24.
            int col = row % 5 * 24;
            int y = row / 5 * 24;

            try {
                // A tile that cannot be cut is left null in cellImages.
                this.cellImages[row] = Image.createImage(this.cellSheetImage, col, y, 24, 24, 0);
            } catch (Exception ex) {
            }
        }

        // Dropped after slicing because only the 16 cut tiles are drawn from here on.
        this.cellSheetImage = null;
    }

    /**
     * Builds a new level on a worker thread so the loading screen keeps animating. The
     * synchronized check and set of loading means a second call made while a load is running does
     * nothing. Call sites are the story's end or skip, and the level-select confirm in demo mode.
     */
    private synchronized void startGame() {
        if (this.loading) {
            return;
        }

        this.loading = true;

        this.assetsLoaded = false;
        new Thread() {
            private final SiegeGame game;

            {
                this.game = SiegeGame.this;
            }

            public final void run() {
                // Switches to the loading screen and forces a paint before any heavy work, so the
                // progress sprite is visible at once.
                this.game.screenState = 5;
                this.game.repaint();
                this.game.serviceRepaints();
                this.game.loading = true;
                this.game.loadStep = 0;
                this.game.storyScrollY = 150;
                // Resets the selection to the first primary building and the map to its origin,
                // because refreshInfo near the end reads cellIndex from the new city.
                this.game.onFirstList = true;
                this.game.cellIndex = 0;
                this.game.mapOffsetX = 0;
                this.game.mapOffsetY = 0;
                // Menu images are released and the collector is asked to run before the level is
                // built, to make room for it.
                this.game.menuImage = null;
                this.game.menuTitleImage = null;
                System.gc();
                Runtime.getRuntime().freeMemory();
                if (this.game.selectFrameImage == null) {
                    this.game.selectFrameImage = SiegeGame.loadImage("selectFrame.png");
                }

                this.game.loadStep = 1;
                this.game.tickCount = 0;
                this.game.cityScreen = null;
                this.game.level = null;
                // CityScreen is created before Level and reset before level.init; the raised
                // loadStep after each step drives the progress sprite.
                this.game.cityScreen = new CityScreen();
                this.game.loadStep = 2;
                this.game.level = new Level(this.game.selectedLevel);
                this.game.loadStep = 3;
                this.game.cityScreen.clearAll();
                this.game.loadStep = 4;
                this.game.cityScreen.reset();
                this.game.loadStep = 5;
                this.game.level.clearAll();
                this.game.loadStep = 6;
                this.game.level.reset();
                this.game.loadStep = 7;
                // The level is built from selectedLevel but initialised with levelCursor; the two
                // are equal only when selectedLevel was copied on confirm, that is, outside demo
                // mode.
                this.game.level.init(this.game.levelCursor);
                this.game.loadStep = 8;
                if (this.game.stateImage == null) {
                    this.game.stateImage = SiegeGame.loadImage("state.png");
                }

                // Places the selection frame on the first building and shows its description in
                // the ticker.
                this.game.refreshInfo();
                Unit.loadImages();
                // Tutorial starts at step 0 on every load; assetsLoaded is raised before loading
                // is cleared, so screen 5 accepts a key as soon as the load completes.
                this.game.sceneState = 0;
                this.game.assetsLoaded = true;
                this.game.loading = false;
                System.gc();
            }
        }
        .start();
    }

    /**
     * Draws one play frame: the map and units, the city screen, the selection frame clipped to the
     * selected building, the status bar, the stats and the ticker. Screens 9, 15 and 16 all use
     * it.
     */
    private void drawGame(Graphics graphics) {
        this.drawMap(graphics);
        if (this.cityScreen != null) {
            this.cityScreen.render(graphics);
        }

        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        // The frame image is offset by the building's position: 24 left and 25 up when clipX is
        // positive, unshifted for a 46-px-tall slot at x 0, otherwise 23 to the left.
        if (this.clipX > 0) {
            graphics.drawImage(this.selectFrameImage, this.clipX - 24, this.clipY - 25, 0);
        } else if (this.clipHeight == 46) {
            graphics.drawImage(this.selectFrameImage, this.clipX, this.clipY, 0);
        } else {
            graphics.drawImage(this.selectFrameImage, this.clipX - 23, this.clipY, 0);
        }

        // The clip is reset to the full 176x220 screen before the status bar so later drawing is
        // not limited to the building rectangle.
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(this.stateImage, 23, 159, 0);
        this.drawGameStats(graphics);
        if (this.showingText) {
            graphics.setColor(255, 255, 255);
            graphics.setClip(55, 180, 121, 38);

            for (int index = 0; index < this.textLines.length; ++index) {
                graphics.drawString(this.textLines[index], 64, this.textY / this.textScale + 218 + index * 19, 0);
            }
        }
    }

    /**
     * Draws the play frame under a black panel from y 100 with the trial-end offer and two
     * soft-key labels.
     */
    private void drawTrialEnd(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawGame(graphics);
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 100, 240, 320);
        // The first paint only wraps the offer text and returns, so the text appears from the next
        // frame on.
        if (this.infoLines == null) {
            this.infoLines = this.wrapMenuText("游戏试玩结束，只需3元即可获得此游戏全部功能。");
            return;
        }

        graphics.setColor(0xffffff);

        for (int index = 0; index < this.infoLines.length; ++index) {
            graphics.drawString(this.infoLines[index], 10, 120 + index * 20, 0);
        }

        graphics.drawString("立刻获得", 0, 204, 36);
        graphics.drawString("返回", 176, 204, 40);
    }

    /**
     * Draws the screen selected by screenState. It is synchronized with startGame and the record
     * methods on this canvas. Images for menus, help and settings are loaded here on first use and
     * released again by showMainMenu and showMenu.
     */
    public final synchronized void paint(Graphics graphics) {
        graphics.setFont(this.font);
        switch(this.screenState) {
            case 0:
                this.drawSplash(graphics);
                return;
            case 1:
                if (this.faceImage == null) {
                    this.faceImage = loadImage("face.png");
                }

                graphics.drawImage(this.faceImage, 88, 110, 3);
                return;
            case 2:
                graphics.drawImage(this.menuImage, 0, 0, 0);
                // menuTitleImage is a strip of all menu labels; each case clips to the highlighted
                // item's spot and shifts the strip so that item's label lands in the clip.
                switch(this.menuIndex) {
                    case 0:
                        graphics.setClip(67, 29, 40, 16);
                        graphics.drawImage(this.menuTitleImage, 67, 29, 0);
                        return;
                    case 1:
                        graphics.setClip(85, 62, 40, 16);
                        graphics.drawImage(this.menuTitleImage, 84, 44, 0);
                        return;
                    case 2:
                        graphics.setClip(90, 92, 40, 16);
                        graphics.drawImage(this.menuTitleImage, 90, 58, 0);
                        return;
                    case 3:
                        graphics.setClip(86, 122, 40, 17);
                        graphics.drawImage(this.menuTitleImage, 85, 71, 0);
                        return;
                    case 4:
                        graphics.setClip(68, 157, 40, 17);
                        graphics.drawImage(this.menuTitleImage, 68, 89, 0);
                        return;
                    default:
                        return;
                }
            case 3:
                if (this.backgroundImage == null) {
                    this.backgroundImage = loadImage("bakall.png");
                }

                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                graphics.setColor(0, 0, 0);
                if (this.selectLevelImage == null) {
                    this.selectLevelImage = loadImage("selectLevel.png");
                }

                graphics.drawImage(this.selectLevelImage, 88, 25, 3);

                // Enabled rows are drawn 32 px apart, with the cursor row in black and the others
                // grey.
                for (int index = 0; index < this.levelCount; ++index) {
                    graphics.drawImage(this.levelImage, 88, this.levelListY + index * 32, 3);
                    if (this.levelCursor == index) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(127, 127, 127);
                    }

                    graphics.drawString(this.levelNames[index], 88, this.levelListY + 5 + index * 32, 65);
                }

                // With three enabled rows, the fourth row is still drawn but greyed, as a locked
                // entry.
                if (this.levelCount != 4) {
                    graphics.setGrayScale(127);
                    graphics.drawImage(this.levelImage, 88, this.levelListY + 96, 3);
                    graphics.drawString(this.levelNames[3], 88, this.levelListY + 5 + 96, 65);
                }

                graphics.drawImage(this.buttonImage, 0, 198, 0);
                graphics.drawImage(this.buttonImage, 136, 198, 0);
                graphics.setColor(0);
                graphics.drawString("确定", 20, 212, 65);
                graphics.drawString("返回", 156, 212, 65);
                return;
            case 4:
                if (this.backgroundImage == null) {
                    this.backgroundImage = loadImage("bakall.png");
                }

                if (this.panelImage == null) {
                    this.panelImage = loadImage("bak.png");
                }

                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                graphics.drawImage(this.panelImage, 88, 25, 3);
                graphics.setColor(0, 0, 0);
                // Only lines whose y lies strictly between 20 and 200 are drawn, inside a 136x150
                // clip. With 31 lines at 20 px, the crawl from 150 to -500 carries the last line
                // fully past the top.
                if (!this.storyDone) {
                    graphics.setClip(20, 39, 136, 150);

                    for (int index = 0; index < this.storyLines.length; ++index) {
                        if (this.storyScrollY + index * 20 > 20 && this.storyScrollY + index * 20 < 200) {
                            graphics.drawString(this.storyLines[index], 20, this.storyScrollY + index * 20, 0);
                        }
                    }

                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawImage(this.buttonImage, 0, 198, 0);
                    graphics.setColor(0);
                    graphics.drawString("跳过", 20, 212, 65);
                    return;
                }

                // After the crawl ends, the story text is released on the next paint.
                this.storyLines = null;
                return;
            case 5:
                if (this.armyImage == null) {
                    this.armyImage = loadImage("army050.png");
                }

                if (this.backgroundImage == null) {
                    this.backgroundImage = loadImage("bakall.png");
                }

                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                graphics.setGrayScale(0);
                // When loading is done, the prompt depends on demoMode: the demo names key 7 as
                // its exit, while normal play hints at the purchase keys.
                if (this.assetsLoaded) {
                    graphics.drawString("按任意键继续!", 88, 120, 65);
                    if (this.demoMode) {
                        graphics.drawString("演示关卡", 88, 97, 65);
                        graphics.drawString("演示中按7退出!", 88, 137, 65);
                        return;
                    }

                    graphics.drawString("左右键救急", 88, 89, 65);
                    return;
                }

                if (this.armyAnimTick++ > 1) {
                    this.armyAnimTick = 0;
                    ++this.armyAnimStep;
                }

                // The sprite sheet holds two 38-px rows; armyAnimStep % 2 picks the row by
                // shifting the image up 0 or 38 px inside the 37x38 clip.
                graphics.setClip(50 + this.loadStep, 110, 37, 38);
                graphics.drawImage(this.armyImage, 50 + this.loadStep, 110 - this.armyAnimStep % 2 * 38, 0);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString("请稍候", 88, 104, 65);
                return;
            case 9:
                this.drawMap(graphics);
                this.drawGame(graphics);
                return;
            case 10:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(this.gameOverImage, 88, 110, 3);
                graphics.setColor(255, 255, 255);
                // A loss offers the paid revive that keyPressed case 10 handles; a win only shows
                // winText, which showResult leaves empty for the fourth level.
                if (this.gameLost) {
                    graphics.drawString("很遗憾,你失败了!只", 88, 150, 17);
                    graphics.drawString("需1元立刻东山再起!", 88, 165, 17);
                    graphics.drawString("立即复活", 5, 220 - graphics.getFont().getHeight() - 2, 0);
                    graphics.drawString("退出", 176 - graphics.getFont().stringWidth("退出") - 5, 220 - graphics.getFont().getHeight() - 2, 0);
                    return;
                }

                graphics.drawString(this.winText, 88, 150, 17);
                return;
            case 11:
                graphics.setGrayScale(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setGrayScale(255);
                // In the purchase list the selected item is drawn blue and the others white, 16 px
                // apart from y 40.
                if (this.subState == 0) {
                    for (int index = 0; index < this.menuItems.length; ++index) {
                        if (this.menuSelection == index) {
                            graphics.setColor(0, 0, 255);
                        } else {
                            graphics.setGrayScale(255);
                        }

                        graphics.drawString(this.menuItems[index], 20, 40 + index * 16, 0);
                    }

                    graphics.setGrayScale(255);
                    graphics.drawString("确定", 5, 201, 0);
                    graphics.drawString("返回", 145, 201, 0);
                    return;
                }

                if (this.subState == 1) {
                    graphics.drawString("介绍", 88, 15, 65);
                    graphics.setClip(0, 30, 176, 150);

                    // Description lines are drawn only when their y lies between 0 and 200, inside
                    // a 150-px clip starting at y 30.
                    for (int index = 0; index < this.introLines.length; ++index) {
                        if (this.introY + index * 25 > 0 && this.introY + index * 25 < 200) {
                            graphics.drawString(this.introLines[index], 10, this.introY + index * 25, 0);
                        }
                    }

                    graphics.setClip(0, 0, 176, 220);
                    graphics.drawString("确定", 5, 201, 0);
                    graphics.drawString("返回", 145, 201, 0);
                    return;
                }

                if (this.subState == 2) {
                    // Nothing is drawn until the payment thread sets sendFinished, so the screen
                    // stays black while sending.
                    if (!this.sendFinished) {
                        return;
                    }

                    if (this.sendSucceeded) {
                        graphics.drawString("发送成功!", 88, 104, 65);
                        graphics.drawString("确定", 5, 201, 0);
                    } else {
                        graphics.drawString("发送失败!", 88, 104, 65);
                        graphics.drawString("确定", 5, 201, 0);
                    }
                    return;
                }

                return;
            case 12:
                return;
            case 13:
                if (this.backgroundImage == null) {
                    this.backgroundImage = loadImage("bakall.png");
                }

                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                graphics.setColor(0, 0, 0);
                if (this.settingsImage == null) {
                    this.settingsImage = loadImage("set.png");
                }

                graphics.drawImage(this.settingsImage, 88, 25, 3);
                graphics.drawString("声音:" + (this.soundOn ? "开" : "关"), 88, 110, 65);
                graphics.drawImage(this.buttonImage, 0, 198, 0);
                graphics.drawImage(this.buttonImage, 136, 198, 0);
                graphics.setColor(0);
                graphics.drawString("确定", 20, 212, 65);
                graphics.drawString("返回", 156, 212, 65);
                return;
            case 14: {
                if (this.backgroundImage == null) {
                    this.backgroundImage = loadImage("bakall.png");
                }

                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                graphics.setColor(0, 0, 0);
                if (this.helpImage == null) {
                    this.helpImage = loadImage("help.png");
                }

                graphics.drawImage(this.helpImage, 88, 25, 3);
                graphics.setClip(0, 0, 176, 220);
                int index = this.helpPage * 8;

                // eight lines per page; five-character lines are section headers
                for (int index2 = 0; index2 < 8 && index + index2 < this.helpText.length; ++index2) {
                    // Lines exactly five characters long are drawn in blue as section headings.
                    if (this.helpText[index2 + index].length() == 5) {
                        graphics.setColor(0, 0, 255);
                    } else {
                        graphics.setColor(0, 0, 0);
                    }

                    graphics.drawString(this.helpText[index2 + index], 20, 35 + 20 * index2, 0);
                }

                graphics.drawImage(this.buttonImage, 0, 198, 0);
                graphics.drawImage(this.buttonImage, 136, 198, 0);
                graphics.setColor(0);
                graphics.drawString("确定", 20, 212, 65);
                graphics.drawString((this.helpPage + 1) + "/6", 156, 212, 65);
                return;
            }
            case 15:
                this.drawGame(graphics);
                // Funds are forced to 2000 on every tutorial frame, so building there never runs
                // out of money.
                this.cityScreen.funds = 2000;
                graphics.setClip(0, 0, 176, 220);
                // Each tutorial step draws its own sheet at a position chosen for it. Step 8 also
                // zeroes lastTickTime, and step 9's sheet is shown only while lastTickTime stays
                // 0, so pressing # at step 9 hides it until updateFrame moves on to step 10.
                if (this.sceneState == 0) {
                    this.drawHelpPage(graphics, 30, 0, this.sceneState);
                    return;
                } else if (this.sceneState == 1) {
                    this.drawHelpPage(graphics, 30, 0, this.sceneState);
                    return;
                } else if (this.sceneState == 2) {
                    this.drawHelpPage(graphics, 40, 0, this.sceneState);
                    return;
                } else if (this.sceneState == 3) {
                    this.drawHelpPage(graphics, 30, 0, this.sceneState);
                    return;
                } else if (this.sceneState == 4) {
                    this.drawHelpPage(graphics, 30, 15, this.sceneState);
                    return;
                } else if (this.sceneState == 5) {
                    this.drawHelpPage(graphics, 38, 84, this.sceneState);
                    return;
                } else if (this.sceneState == 6) {
                    this.drawHelpPage(graphics, 38, 84, this.sceneState);
                    return;
                } else if (this.sceneState == 7) {
                    this.drawHelpPage(graphics, 30, 25, this.sceneState);
                    return;
                } else if (this.sceneState == 8) {
                    this.drawHelpPage(graphics, 30, 25, this.sceneState);
                    this.lastTickTime = 0L;
                    return;
                } else if (this.sceneState == 9 && this.lastTickTime == 0L) {
                    this.drawHelpPage(graphics, 30, 25, this.sceneState);
                    return;
                } else if (this.sceneState == 10) {
                    this.drawHelpPage(graphics, 30, 25, this.sceneState);
                    return;
                } else if (this.sceneState == 11) {
                    this.drawHelpPage(graphics, 28, 25, this.sceneState);
                    return;
                } else {
                    if (this.sceneState == 12) {
                        this.drawHelpPage(graphics, 38, 84, this.sceneState);
                    }

                    return;
                }
            case 16:
                this.drawTrialEnd(graphics);
                return;
            case 17:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                graphics.drawString("系统将两次发送文", 88, 70, 17);
                graphics.drawString("字短信，请连续按", 88, 100, 17);
                graphics.drawString("确定键，即可继续", 88, 130, 17);
                graphics.drawString("精彩游戏！", 88, 160, 17);
                return;
            default:
        }
    }

    /**
     * Reloads htp/<sheetIndex>.png only when the step differs from the cached one or nothing is
     * cached, then draws it clipped above the bottom 12 px.
     */
    private void drawHelpPage(Graphics graphics, int x, int y, int sheetIndex) {
        if (this.helpSheetIndex != sheetIndex || this.helpSheetImage == null) {
            this.helpSheetImage = loadImage("htp/" + sheetIndex + ".png");
            this.helpSheetIndex = sheetIndex;
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.helpSheetImage, x, y, 0);
    }

    /**
     * Advances the current screen by one frame; the run loop calls it before every repaint. Play
     * (9) and tutorial (15) share the ticker, repair and scroll steps, but only play updates the
     * enemy Level and shows random hints.
     */
    private void updateFrame() {
        switch(this.screenState) {
            case 0:
                // After 3000 ms the splash gives way to the face screen and its images are
                // released; until then it keeps animating, and the case then falls through to
                // return.
                if (System.currentTimeMillis() - this.lastTickTime >= 3000L) {
                    this.screenState = 1;
                    this.releaseImages();
                    this.lastTickTime = System.currentTimeMillis();
                    return;
                }

                this.advanceAnimation();
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                return;
            case 1:
                if (System.currentTimeMillis() - this.lastTickTime >= 3000L) {
                    showMenu(false);
                    return;
                }

                return;
            case 4:
                // Moves one pixel every third frame: from 150 down to -500 is 650 px, about 1950
                // frames. At the end the story counts as done and loading starts.
                if (!this.storyDone && this.scrollTick++ >= 2) {
                    this.scrollTick = 0;
                    --this.storyScrollY;
                    if (this.storyScrollY <= -500) {
                        this.storyDone = true;
                        this.startGame();
                        return;
                    }
                }

                return;
            case 9:
                // Checked before any update, so no game step runs once the trial has ended.
                if (!this.canPlayNext) {
                    this.screenState = 16;
                    return;
                }

                ++this.tickCount;
                if (this.cityScreen != null) {
                    // Both sides update their slots each frame, and only the enemy Level takes a
                    // turn.
                    this.cityScreen.updateSlots();
                }

                if (this.level != null) {
                    this.level.updateSlots();
                    this.level.takeTurn();
                }

                if (this.showingText) {
                    --this.textY;
                    if (this.textY <= this.textMinY) {
                        this.textY = this.textMinY;
                    }

                    // A message is hidden only when both 8 seconds have passed and it has scrolled
                    // to textMinY, so long texts are always shown to their end.
                    if (System.currentTimeMillis() - this.textStartTime >= 8000L && this.textY == this.textMinY) {
                        this.showingText = false;
                        this.textLines = null;
                    }
                } else {
                    // show a random key hint
                    int roll;
                    // roll lies in 1..100, giving hints with chances of 10%, 10%, 40%, 30% and
                    // 10%. Because this branch runs only when no message is showing, a new hint
                    // begins on the frame after the last one hides.
                    if ((roll = Math.abs(random.nextInt() % 100) + 1) <= 10) {
                        this.showMessage("上下键:选择建造建筑物！");
                    } else if (roll > 10 && roll <= 20) {
                        this.showMessage("左右键:选择建造兵种！");
                    } else if (roll > 20 && roll <= 60) {
                        this.showMessage("1键:向左上移动地图！3键:向右下移动地图！");
                    } else if (roll > 60 && roll <= 90) {
                        this.showMessage("*键:后退！#:进攻！");
                    } else if (roll > 90 && roll <= 100) {
                        this.showMessage("0键:维修城堡！");
                    }
                }

                // Post-increment means the repair step runs when the counter reaches 25, once
                // every 26 frames.
                if (this.frameCounter++ >= this.framesPerTick) {
                    this.frameCounter = 0;
                    if (this.cityScreen != null) {
                        this.cityScreen.updateRepair();
                    }

                    if (this.level != null) {
                        this.level.updateRepair();
                    }
                }

                if (this.scrolling) {
                    // Key 1 moves the view by +4 and key 3 by -4 each frame while held.
                    if (this.scrollKey == KEY_NUM1) {
                        this.mapOffsetX += 4;
                    } else if (this.scrollKey == KEY_NUM3) {
                        this.mapOffsetX -= 4;
                    }

                    if (this.mapOffsetX < -156) {
                        this.mapOffsetX = -156;
                    }

                    // When X is clamped to 0, Y is also zeroed here, but the line below recomputes
                    // Y from X either way.
                    if (this.mapOffsetX > 0) {
                        this.mapOffsetX = 0;
                        this.mapOffsetY = 0;
                    }

                    // the map scrolls along a diagonal
                    this.mapOffsetY = 173 * this.mapOffsetX / 100;
                    return;
                }

                return;
            case 10:
                return;
            case 11:
                // The intro moves one pixel every third frame. Reaching introMinY undoes that
                // frame's step, so introY never goes below introMinY + 1.
                if (this.subState == 1 && this.introTick++ >= 2) {
                    this.introTick = 0;
                    --this.introY;
                    if (this.introY <= this.introMinY) {
                        ++this.introY;
                        return;
                    }
                }

                return;
            case 12:
            case 13:
            case 14:
                return;
            case 15:
                ++this.tickCount;
                if (this.cityScreen != null) {
                    this.cityScreen.updateSlots();
                }

                if (this.showingText) {
                    --this.textY;
                    if (this.textY <= this.textMinY) {
                        this.textY = this.textMinY;
                    }

                    if (System.currentTimeMillis() - this.textStartTime >= 8000L && this.textY == this.textMinY) {
                        this.showingText = false;
                        this.textLines = null;
                    }
                }

                if (this.frameCounter++ >= this.framesPerTick) {
                    this.frameCounter = 0;
                    if (this.cityScreen != null) {
                        this.cityScreen.updateRepair();
                    }

                    // At tutorial step 9, once # has set lastTickTime and more than 2000 ms have
                    // passed, the next repair tick resets the timer and moves to step 10. This is
                    // checked only on repair ticks, so the wait can run up to 26 frames longer.
                    if (this.sceneState == 9 && this.lastTickTime > 0L && System.currentTimeMillis() - this.lastTickTime > 2000L) {
                        this.lastTickTime = 0L;
                        this.sceneState = 10;
                    }
                }

                if (this.scrolling) {
                    if (this.scrollKey == KEY_NUM1) {
                        this.mapOffsetX += 4;
                    } else if (this.scrollKey == KEY_NUM3) {
                        this.mapOffsetX -= 4;
                    }

                    if (this.mapOffsetX < -156) {
                        this.mapOffsetX = -156;
                    }

                    if (this.mapOffsetX > 0) {
                        this.mapOffsetX = 0;
                        this.mapOffsetY = 0;
                    }

                    // Same diagonal as in play: X = -156 gives Y = 173 * -156 / 100 = -269.
                    this.mapOffsetY = 173 * this.mapOffsetX / 100;
                    return;
                }
        }
    }

    /**
     * Enables the fourth level only when settings.getCode() returns "111"; any exception there
     * leaves three rows. The list is placed with its top row at y 66.
     */
    private void showSelectLevel() {
        this.levelCount = 3;

        try {
            if (GameMIDlet.instance.settings.getCode().equals("111")) {
                this.levelCount = 4;
            }
        } catch (Exception ex) {
        }

        this.screenState = 3;
        this.levelListY = 66;
    }

    /**
     * Main loop: one update, one repaint and a blocking serviceRepaints per frame, then a sleep of
     * frameDelayMs. Once quitRequested is set by the menu's exit item, it leaves the loop and
     * exits through GameMIDlet.
     */
    public final void run() {
        while (!this.quitRequested) {
            this.updateFrame();
            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep(this.frameDelayMs);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        GameMIDlet.exitGame();
    }

    /**
     * Opens the main menu and releases the face, result, settings, help and panel images. It
     * clears storyDone so the next story starts again. The menu cursor and canResume are left as
     * they were.
     */
    private void showMainMenu() {
        if (this.menuImage == null) {
            this.menuImage = loadImage("menu.png");
        }

        if (this.menuTitleImage == null) {
            this.menuTitleImage = loadImage("menuString.png");
        }

        System.gc();
        this.screenState = 2;
        this.faceImage = null;
        this.gameOverImage = null;
        this.settingsImage = null;
        this.helpImage = null;
        this.panelImage = null;
        this.storyDone = false;
    }

    /**
     * Same as showMainMenu but keeps the settings, help and panel images. With fromGame set, it
     * highlights item 1 and enables resuming the current level.
     */
    private void showMenu(boolean fromGame) {
        if (this.menuImage == null) {
            this.menuImage = loadImage("menu.png");
        }

        if (this.menuTitleImage == null) {
            this.menuTitleImage = loadImage("menuString.png");
        }

        System.gc();
        this.screenState = 2;
        this.faceImage = null;
        this.gameOverImage = null;
        this.storyDone = false;
        if (fromGame) {
            this.menuIndex = 1;
            this.canResume = true;
        }
    }

    /**
     * Loads a resource image from the jar root; on IOException it prints the name and returns
     * null, which callers store and draw without checking.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException ex) {
            System.out.println("Load Image error!" + name);
            return null;
        }
    }

    /**
     * Releasing key 1 or 3 stops map scrolling. In the tutorial, releasing 3 at step 5 moves to
     * step 6, and releasing 1 at step 6 moves to step 7.
     */
    public final void keyReleased(int key) {
        if (key == KEY_NUM1 || key == KEY_NUM3) {
            if (key == KEY_NUM3 && this.sceneState == 5) {
                this.sceneState = 6;
            } else if (key == KEY_NUM1 && this.sceneState == 6) {
                this.sceneState = 7;
            }

            this.scrolling = false;
        }
    }

    /**
     * Key handling per screen. Negative codes are device key codes, used here beside the numeric
     * keys. Payments and the unlock sequence run on worker threads, so this method returns at once
     * and the threads change the screen when they finish.
     */
    public final void keyPressed(int key) {
        switch(this.screenState) {
            case 0:
                // Any key skips the rest of the splash; the face screen then gets its own full 3
                // seconds.
                this.screenState = 1;
                this.lastTickTime = System.currentTimeMillis();
                this.releaseImages();
                return;
            case 1:
                this.showMenu(false);
                return;
            case 2:
                switch(key) {
                    // Confirm opens the highlighted item: 0 level select (re-enabling play), 1
                    // resume or select, 2 help, 3 settings, 4 quit.
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch(this.menuIndex) {
                            case 0:
                                this.canPlayNext = true;
                                this.showSelectLevel();
                                return;
                            case 1:
                                if (this.canResume) {
                                    System.gc();
                                    Runtime.getRuntime().freeMemory();
                                    this.screenState = 9;
                                    this.backgroundImage = null;
                                } else {
                                    this.showSelectLevel();
                                }
                                return;
                            case 2:
                                this.loadHelpText(true);
                                this.helpPage = 0;
                                this.screenState = 14;
                                return;
                            case 3:
                                this.soundOn = GameMIDlet.soundEnabled;
                                this.screenState = 13;
                                return;
                            case 4:
                                this.quitRequested = true;
                                return;
                            default:
                                return;
                        }
                    case -4:
                    case -2:
                    case KEY_NUM8:
                        ++this.menuIndex;
                        if (this.menuIndex > 4) {
                            this.menuIndex = 0;
                        }

                        GameMIDlet.instance.sound.playSound(0);
                        return;
                    case -3:
                    case -1:
                    case KEY_NUM2:
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 4;
                        }

                        GameMIDlet.instance.sound.playSound(0);
                        return;
                    default:
                        return;
                }
            case 3:
                switch(key) {
                    case -7:
                        this.showMainMenu();
                        this.levelCursor = 0;
                        return;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Outside demo mode, confirm fixes the difficulty and starts the story
                        // crawl; in demo mode it loads the tutorial level at once.
                        if (!this.demoMode) {
                            this.selectedLevel = this.levelCursor;
                            this.loadStory();
                            this.screenState = 4;
                            this.lastTickTime = System.currentTimeMillis();
                            return;
                        }

                        this.startGame();
                        return;
                    case -2:
                    case KEY_NUM8:
                        ++this.levelCursor;
                        // Up and down wrap within levelCount, so a locked fourth row can never be
                        // selected.
                        if (this.levelCursor > this.levelCount - 1) {
                            this.levelCursor = 0;
                        }

                        return;
                    case -1:
                    case KEY_NUM2:
                        --this.levelCursor;
                        if (this.levelCursor < 0) {
                            this.levelCursor = this.levelCount - 1;
                        }

                        return;
                    default:
                        return;
                }
            case 4:
                // Confirm skips the story by starting the load at once; once the load begins,
                // storyDone stays false, but startGame's loading check ignores further presses.
                if (!this.storyDone && (key == -6 || key == -5)) {
                    this.startGame();
                    return;
                }
                break;
            case 5:
                // Once loading is done, any key enters normal play or, in demo mode, the tutorial.
                // The cached background and panel images are released.
                if (this.assetsLoaded) {
                    if (!this.demoMode) {
                        this.screenState = 9;
                        this.backgroundImage = null;
                        this.panelImage = null;
                    } else {
                        this.screenState = 15;
                        this.backgroundImage = null;
                        this.panelImage = null;
                    }

                    this.assetsLoaded = false;
                    this.loadStep = 0;
                    return;
                }
                break;
            case 6:
            case 7:
            case 8:
            default:
                break;
            case 9:
                this.handleBuildKey(key);
                return;
            case 10:
                // After a loss, confirm buys a revive. Setting menuSelection to 9 makes the shared
                // purchase switch sends payment id 10 and take its revive branch.
                if (this.gameLost && (key == -5 || key == -6 || key == KEY_NUM5)) {
                    this.menuSelection = 9;
                    (new Thread() {
                        private final SiegeGame game;

                        {
                            this.game = SiegeGame.this;
                        }

                        public final synchronized void run() {
                            this.game.sendSucceeded = false;
                            this.game.sendFinished = false;
                            // Blocks on the payment; every later change happens only on success.
                            // subState and sendFinished are set afterwards in any case.
                            this.game.sendSucceeded = this.game.paymentSender.sendPayment(this.game.menuSelection + 1, true);
                            if (this.game.sendSucceeded) {
                                int unitType = -1;
                                // Menu order differs from unit type order. Items 0..2 map to types
                                // 0..2, item 3 to type 5, 4 to 4, 5 to 3, and 6 to 6. Item 7 adds
                                // 300 gold capped at 9999, item 8 wins the level, and item 9
                                // clears both sides' units, refills the city and resumes play.
                                switch(this.game.menuSelection) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        unitType = this.game.menuSelection;
                                        break;
                                    case 3:
                                        unitType = 5;
                                        break;
                                    case 4:
                                        unitType = 4;
                                        break;
                                    case 5:
                                        unitType = 3;
                                        break;
                                    case 6:
                                        unitType = 6;
                                        break;
                                    case 7:
                                        this.game.cityScreen.funds += 300;
                                        if (this.game.cityScreen.funds >= 9999) {
                                            this.game.cityScreen.funds = 9999;
                                        }
                                        break;
                                    case 8:
                                        this.game.showResult(0);
                                        break;
                                    case 9:
                                        // Revive empties both armies, refills the city's charge to
                                        // chargeMax and returns to play.
                                        this.game.cityScreen.clearUnits();
                                        this.game.cityScreen.charge = this.game.cityScreen.chargeMax;
                                        this.game.level.clearUnits();
                                        this.game.screenState = 9;
                                }

                                if (unitType != -1) {
                                    // A unit joins the battle at once when unitCount is below
                                    // unitCap; otherwise it is counted in pendingUnits for drawMap
                                    // to deploy later.
                                    if (this.game.cityScreen.unitCount < this.game.cityScreen.unitCap) {
                                        this.game.cityScreen.spawnUnit(unitType, this.game.cityScreen);
                                        ++this.game.cityScreen.unitCount;
                                    } else {
                                        SiegeGame.pendingUnits[unitType]++;
                                    }
                                }
                            }

                            this.game.subState = 2;
                            this.game.sendFinished = true;
                        }
                    }).start();
                    return;
                }

                // Key -7 on the result screen drops the city and level and returns to the menu, so
                // resuming is no longer possible.
                if (key == -7) {
                    this.cityScreen = null;
                    this.level = null;
                    this.showMainMenu();
                    return;
                }

                return;
            case 11:
                if (this.subState == 0) {
                    if (key != -6 && key != -5 && key != KEY_NUM5) {
                        if (key == -7) {
                            showMenu(true);
                            return;
                        }

                        if (key == -1) {
                            --this.menuSelection;
                            if (this.menuSelection < 0) {
                                this.menuSelection = this.menuItems.length - 1;
                            }
                            return;
                        }

                        if (key == -2) {
                            ++this.menuSelection;
                            if (this.menuSelection >= this.menuItems.length) {
                                this.menuSelection = 0;
                            }
                            return;
                        }
                        return;
                    }

                    // Confirm on the list opens the item's description, starting it 180 px down
                    // and computing how far it may scroll.
                    this.introLines = this.wrapMenuText(this.unitDescriptions[this.menuSelection]);
                    this.subState = 1;
                    this.introY = 180;
                    this.introMinY = -(this.introLines.length - 6) * 25;
                    return;
                }

                if (this.subState == 1) {
                    if (key != -6 && key != -5 && key != KEY_NUM5) {
                        if (key == -7) {
                            this.introLines = null;
                            this.subState = 0;
                        }
                        return;
                    }

                    // Confirm in the description sends the payment for item menuSelection, using
                    // id index + 1; paint shows nothing until the thread sets sendFinished.
                    this.sendFinished = false;
                    this.sendSucceeded = false;
                    (new Thread() {
                        private final SiegeGame game;

                        {
                            this.game = SiegeGame.this;
                        }

                        public final synchronized void run() {
                            this.game.sendSucceeded = false;
                            this.game.sendFinished = false;
                            this.game.sendSucceeded = this.game.paymentSender.sendPayment(this.game.menuSelection + 1, true);
                            if (this.game.sendSucceeded) {
                                int unitType = -1;
                                // Same item-to-result switch as the revive thread, reached here
                                // with the index chosen in the list.
                                switch(this.game.menuSelection) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        unitType = this.game.menuSelection;
                                        break;
                                    case 3:
                                        unitType = 5;
                                        break;
                                    case 4:
                                        unitType = 4;
                                        break;
                                    case 5:
                                        unitType = 3;
                                        break;
                                    case 6:
                                        unitType = 6;
                                        break;
                                    case 7:
                                        this.game.cityScreen.funds += 300;
                                        if (this.game.cityScreen.funds >= 9999) {
                                            this.game.cityScreen.funds = 9999;
                                        }
                                        break;
                                    case 8:
                                        this.game.showResult(0);
                                        break;
                                    case 9:
                                        this.game.cityScreen.clearUnits();
                                        this.game.cityScreen.charge = this.game.cityScreen.chargeMax;
                                        this.game.level.clearUnits();
                                        this.game.screenState = 9;
                                }

                                if (unitType != -1) {
                                    if (this.game.cityScreen.unitCount < this.game.cityScreen.unitCap) {
                                        this.game.cityScreen.spawnUnit(unitType, this.game.cityScreen);
                                        ++this.game.cityScreen.unitCount;
                                    } else {
                                        SiegeGame.pendingUnits[unitType]++;
                                    }
                                }
                            }

                            this.game.subState = 2;
                            this.game.sendFinished = true;
                        }
                    }).start();
                    this.repaint();
                    return;
                }

                // After a send finishes, any key continues: success returns to play, and failure
                // goes back to the item list.
                if (this.subState == 2 && this.sendFinished) {
                    if (this.sendSucceeded) {
                        this.screenState = 9;
                    } else {
                        this.subState = 0;
                    }
                }

                return;
            case 12:
                if (key == -6 || key == -7 || key == -5) {
                    this.showMainMenu();
                    return;
                }

                return;
            case 13:
                // On settings, confirm commits soundOn to GameMIDlet and saves it. Key -7 or -11
                // leaves without saving. Any direction key, or 4, 6 or 8, toggles the working
                // value.
                if (key != -6 && key != -5) {
                    if (key == -7 || key == -11) {
                        this.showMainMenu();
                        return;
                    }

                    if (key != -1 && key != -2 && key != -3 && key != -4 && key != -50 && key != KEY_NUM8 && key != KEY_NUM4 && key != KEY_NUM6) {
                        return;
                    }

                    this.soundOn = !this.soundOn;
                    return;
                }

                GameMIDlet.soundEnabled = this.soundOn;
                GameMIDlet.instance.settings.setSound(GameMIDlet.soundEnabled);
                this.showMainMenu();
                return;
            case 14:
                // Help pages: 2 and up go back, 8 and down go forward, clamped to pages 0..5;
                // confirm or -11 returns to the menu.
                if (key != -6 && key != -5 && key != -11) {
                    if (key != -1 && key != KEY_NUM2) {
                        if (key != -2 && key != KEY_NUM8) {
                            return;
                        }

                        ++this.helpPage;
                        if (this.helpPage >= 5) {
                            this.helpPage = 5;
                            return;
                        }

                        return;
                    }

                    --this.helpPage;
                    if (this.helpPage <= 0) {
                        this.helpPage = 0;
                        return;
                    }

                    return;
                }

                this.showMainMenu();
                return;
            case 15:
                // Exceptions from tutorial keys, such as a cellIndex outside the current list, are
                // swallowed so the key is simply ignored.
                try {
                    this.handleGameKey(key);
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 16:
                // Confirm starts the unlock sequence on a worker thread and shows screen 17 while
                // it runs; -7 returns to the menu with resume enabled.
                if (key == -5 || key == -6) {
                    (new Thread() {
                        private final SiegeGame game;

                        {
                            this.game = SiegeGame.this;
                        }

                        public final synchronized void run() {
                            try {
                                int count = 0;

                                // two messages are needed to unlock the full game
                                while (this.game.smsState < 2 && !this.game.sendCancelled) {
                                    // Sends ids 11 and then 12, picked by smsState. The new state
                                    // is saved after each success, so a later attempt sends only
                                    // what is still missing. A failed send leaves the loop with
                                    // the state reached so far.
                                    if (!this.game.paymentSender.sendPayment(this.game.smsState + 11, true)) {
                                        throw new Exception();
                                    }

                                    this.game.smsState++;
                                    this.game.saveRecord();
                                }
                            } catch (Exception ex) {
                            }

                            // Cancelling or getting fewer than two messages through returns to the
                            // menu with resume enabled. Only both messages sent re-enables play
                            // and goes back into the level.
                            if (this.game.sendCancelled) {
                                this.game.showMenu(true);
                            } else if (this.game.smsState >= 2) {
                                this.game.canPlayNext = true;
                                this.game.screenState = 9;
                            } else {
                                this.game.showMenu(true);
                            }
                        }
                    }).start();
                    this.screenState = 17;
                    return;
                } else {
                    if (key == -7) {
                        this.showMenu(true);
                        return;
                    }

                    return;
                }
            case 17:
                // Cancel only stops further messages; a send already in progress completes.
                if (key == -7) {
                    this.sendCancelled = true;
                    return;
                }
        }
    }

    /**
     * Tutorial keys. Each key press first advances steps 11 and 12, with 12 ending the demo at
     * level select. It then acts on the key, but only keys the current step has unlocked do
     * anything.
     */
    private void handleGameKey(int key) {
        if (this.sceneState == 11) {
            this.sceneState = 12;
        } else if (this.sceneState == 12) {
            this.demoMode = false;
            this.showSelectLevel();
            this.helpSheetImage = null;
        }

        Building building;
        switch(key) {
            case -7:
                this.demoMode = false;
                this.showMainMenu();
                return;
            case -5:
            case KEY_NUM5:
                int result = 0;
                // Confirm at step 0 moves to step 1 and still builds the selected building. At
                // steps 2 and 7 it only advances the step.
                if (this.sceneState == 0) {
                    this.sceneState = 1;
                } else {
                    if (this.sceneState == 2) {
                        this.sceneState = 3;
                        return;
                    }

                    if (this.sceneState == 7) {
                        this.sceneState = 8;
                        return;
                    }
                }

                if (this.onFirstList) {
                    building = (Building)this.cityScreen.slotsPrimary.elementAt(this.cellIndex);
                } else {
                    building = (Building)this.cityScreen.slotsSecondary.elementAt(this.cellIndex);
                }

                if (building != null) {
                    result = building.tryStartBuild();
                }

                // tryStartBuild returning 6 is what advances the step: at step 3 from the primary
                // list to 4, at step 4 from the secondary list to 5.
                if (this.sceneState == 3) {
                    if (this.onFirstList && result == 6) {
                        this.sceneState = 4;
                        return;
                    }
                } else if (this.sceneState == 4 && !this.onFirstList && result == 6) {
                    this.sceneState = 5;
                    return;
                }
                break;
            case -4:
            case KEY_NUM6:
                // Left and right work from step 4 and only when the secondary list is non-empty;
                // entering it from the primary list selects its first entry.
                if (this.sceneState < 4) {
                    return;
                }

                if (this.cityScreen.slotsSecondary.size() > 0) {
                    if (this.onFirstList) {
                        this.onFirstList = false;
                        this.cellIndex = 0;
                    } else {
                        this.onFirstList = false;
                        ++this.cellIndex;
                        if (this.cellIndex >= this.cityScreen.slotsSecondary.size()) {
                            this.cellIndex = 0;
                        }
                    }

                    this.refreshInfo();
                    return;
                }
                break;
            case -3:
            case KEY_NUM4:
                if (this.sceneState < 4) {
                    return;
                }

                if (this.cityScreen.slotsSecondary.size() > 0) {
                    if (this.onFirstList) {
                        this.onFirstList = false;
                        this.cellIndex = 0;
                    } else {
                        this.onFirstList = false;
                        --this.cellIndex;
                        if (this.cellIndex < 0) {
                            this.cellIndex = this.cityScreen.slotsSecondary.size() - 1;
                        }
                    }

                    this.refreshInfo();
                    return;
                }
                break;
            case -2:
            case KEY_NUM8:
                // Up and down work from step 3; entering the primary list from the secondary list
                // selects its first entry.
                if (this.sceneState < 3) {
                    return;
                }

                if (!this.onFirstList) {
                    this.onFirstList = true;
                    this.cellIndex = 0;
                } else {
                    this.onFirstList = true;
                    ++this.cellIndex;
                    if (this.cellIndex >= this.cityScreen.slotsPrimary.size()) {
                        this.cellIndex = 0;
                    }
                }

                this.refreshInfo();
                return;
            case -1:
            case KEY_NUM2:
                if (this.sceneState < 3) {
                    return;
                }

                if (!this.onFirstList) {
                    this.onFirstList = true;
                    this.cellIndex = 0;
                } else {
                    this.onFirstList = true;
                    --this.cellIndex;
                    if (this.cellIndex < 0) {
                        this.cellIndex = this.cityScreen.slotsPrimary.size() - 1;
                    }
                }

                this.refreshInfo();
                return;
            case KEY_POUND:
                // # works from step 9; at step 9 it also starts the 2-second timer that
                // updateFrame uses to reach step 10.
                if (this.sceneState < 9) {
                    return;
                }

                if (this.sceneState == 9) {
                    this.lastTickTime = System.currentTimeMillis();
                }

                this.cityScreen.advance();
                return;
            case KEY_STAR:
                // * works from step 10; at step 10 it moves to step 11, and the next key press
                // then reaches step 12.
                if (this.sceneState < 10) {
                    return;
                }

                if (this.sceneState == 10) {
                    this.sceneState = 11;
                }

                this.cityScreen.retreat();
                break;
            case KEY_NUM1:
                // Scrolling keys unlock in order: 3 from step 5 and 1 from step 6, matching the
                // release checks in keyReleased.
                if (this.sceneState < 6) {
                    return;
                }

                this.scrolling = true;
                this.scrollKey = key;
                return;
            case KEY_NUM3:
                if (this.sceneState < 5) {
                    return;
                }

                // Key 3 falls through to the shared return.
                this.scrolling = true;
                this.scrollKey = key;
            case 46:
            case 47:
            case KEY_NUM0:
            default:
                return;
            case KEY_NUM7:
                // Key 7 leaves the demo at any step and opens level select.
                this.demoMode = false;
                this.showSelectLevel();
                return;
            case KEY_NUM9:
        }
    }

    /**
     * Play-screen keys: -7 and -6 open the purchase menu, confirm builds the selected building,
     * and the direction keys move the selection. # advances the army, * retreats it, 0 starts a
     * repair and 1 and 3 scroll the map.
     */
    private void handleBuildKey(int key) {
        switch(key) {
            case -7:
            case -6:
                // Opening the purchase screen always starts at the first item of the list.
                this.subState = 0;
                this.screenState = 11;
                this.menuSelection = 0;
                return;
            case -5:
            case KEY_NUM5:
                Building building;
                if (this.onFirstList) {
                    building = (Building)this.cityScreen.slotsPrimary.elementAt(this.cellIndex);
                } else {
                    building = (Building)this.cityScreen.slotsSecondary.elementAt(this.cellIndex);
                }

                // The build result is ignored here, unlike in the tutorial.
                if (building != null) {
                    building.tryStartBuild();
                    return;
                }
                break;
            case -4:
            case KEY_NUM6:
                // Left and right cycle the secondary list and right and down enter a list at its
                // first entry, while left and up enter at its last. Left and right do nothing when
                // the secondary list is empty.
                if (this.cityScreen.slotsSecondary.size() > 0) {
                    if (this.onFirstList) {
                        this.onFirstList = false;
                        this.cellIndex = 0;
                    } else {
                        this.onFirstList = false;
                        ++this.cellIndex;
                        if (this.cellIndex >= this.cityScreen.slotsSecondary.size()) {
                            this.cellIndex = 0;
                        }
                    }

                    this.refreshInfo();
                    return;
                }
                break;
            case -3:
            case KEY_NUM4:
                if (this.cityScreen.slotsSecondary.size() > 0) {
                    if (this.onFirstList) {
                        this.onFirstList = false;
                        this.cellIndex = this.cityScreen.slotsSecondary.size() - 1;
                    } else {
                        this.onFirstList = false;
                        --this.cellIndex;
                        if (this.cellIndex < 0) {
                            this.cellIndex = this.cityScreen.slotsSecondary.size() - 1;
                        }
                    }

                    this.refreshInfo();
                    return;
                }
                break;
            case -2:
            case KEY_NUM8:
                if (!this.onFirstList) {
                    this.onFirstList = true;
                    this.cellIndex = 0;
                } else {
                    this.onFirstList = true;
                    ++this.cellIndex;
                    if (this.cellIndex >= this.cityScreen.slotsPrimary.size()) {
                        this.cellIndex = 0;
                    }
                }

                this.refreshInfo();
                return;
            case -1:
            case KEY_NUM2:
                if (!this.onFirstList) {
                    this.onFirstList = true;
                    this.cellIndex = this.cityScreen.slotsPrimary.size() - 1;
                } else {
                    this.onFirstList = true;
                    --this.cellIndex;
                    if (this.cellIndex < 0) {
                        this.cellIndex = this.cityScreen.slotsPrimary.size() - 1;
                    }
                }

                this.refreshInfo();
                return;
            case KEY_POUND:
                this.cityScreen.advance();
                return;
            case KEY_STAR:
                this.cityScreen.retreat();
                return;
            // 0 calls startRepair() and then falls through to return.
            case KEY_NUM0:
                this.cityScreen.startRepair();
            case 46:
            case 47:
            default:
                return;
            case KEY_NUM1:
                this.scrolling = true;
                this.scrollKey = key;
                return;
            case KEY_NUM3:
                this.scrolling = true;
                this.scrollKey = key;
                return;
            case KEY_NUM7:
            case KEY_NUM9:
        }
    }

    /**
     * Points the selection frame at the building under the cursor and puts its description in the
     * ticker. cellIndex must be inside the current list, because elementAt throws for an index out
     * of range.
     */
    public final void refreshInfo() {
        Building record;
        if (this.onFirstList) {
            record = (Building)this.cityScreen.slotsPrimary.elementAt(this.cellIndex);
        } else {
            record = (Building)this.cityScreen.slotsSecondary.elementAt(this.cellIndex);
        }

        if (record != null) {
            this.clipX = record.x;
            this.clipY = record.y;
            this.clipWidth = record.width;
            this.clipHeight = record.height;
            this.showMessage(record.description);
        }
    }

    /**
     * Draws funds and unitCount/unitCap in white on the status bar at y 161; it draws nothing
     * before the city exists.
     */
    private void drawGameStats(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        if (this.cityScreen != null) {
            graphics.drawString(this.cityScreen.funds + "", 43, 161, 0);
            graphics.drawString(this.cityScreen.unitCount + "/" + this.cityScreen.unitCap, 82, 161, 0);
        }
    }

    /**
     * Draws the visible map window, then both armies. The window is 9 columns by 10 rows from the
     * scroll offset, cut off at the map edges; for example, X = -156 and Y = -269 give columns 6
     * to 14 and rows 11 to 20.
     */
    private void drawMap(Graphics graphics) {
        int startCol = -this.mapOffsetX / 24;
        int startRow = -this.mapOffsetY / 24;
        int endCol = startCol + 8;
        int endRow = startRow + 9;

        for (int row = startRow; row <= endRow && row < this.mapHeight; ++row) {
            for (int col = startCol; col <= endCol && col < this.mapWidth; ++col) {
                int cell;
                if ((cell = this.mapCells[row][col]) != 0) {
                    int drawX = col * 24 + this.mapOffsetX;
                    int drawY = row * 24 + this.mapOffsetY;
                    // Each tile is clipped to its own 24x24 cell before drawing.
                    graphics.setClip(drawX, drawY, 24, 24);
                    if (cell < 0) {
                        cell = -cell;
                    }

                    graphics.drawImage(this.cellImages[cell - 1], drawX, drawY, 0);
                }
            }
        }

        graphics.setClip(0, 0, 176, 220);
        if (this.cityScreen != null && this.level != null) {
            // Drawing order: city, city units, one waiting purchase deployed, enemy units, enemy
            // buildings. Deploying here means a waiting unit appears on a frame where a slot is
            // free.
            this.cityScreen.render(graphics, this.level);
            this.cityScreen.renderUnits(graphics, this.level);
            // deploy one waiting purchased unit when a slot is free
            if (this.cityScreen.unitCount < this.cityScreen.unitCap) {
                for (int type = 0; type < pendingUnits.length; ++type) {
                    // At most one waiting unit is deployed per frame, lowest type first. Type 3
                    // waits while hasGeneral is set, and type 6 waits while hasMarshal is set.
                    if (pendingUnits[type] > 0 && (type != 3 || !this.cityScreen.hasGeneral) && (type != 6 || !this.cityScreen.hasMarshal)) {
                        this.cityScreen.spawnUnit(type, this.cityScreen);
                        ++this.cityScreen.unitCount;
                        pendingUnits[type]--;
                        break;
                    }
                }
            }
        }

        if (this.level != null && this.cityScreen != null) {
            this.level.renderUnits(graphics, this.cityScreen);
            this.level.render(graphics, this.cityScreen);
        }
    }

    /**
     * Wraps the message into textLines and starts the ticker. Up to two lines stay fixed at textY
     * -76, which is the top of the ticker window. Longer texts start at -40 and scroll to -lines *
     * 38; for 4 lines that is -152, which brings the fourth line to y 199 inside the window.
     */
    public final void showMessage(String message) {
        this.wrapText(message);
        this.textY = 0;
        if (this.textLines.length > 2) {
            this.textY = -40;
            this.textMinY = -this.textLines.length * 19 * this.textScale;
        } else {
            this.textY = -38 * this.textScale;
            this.textMinY = this.textY;
        }

        this.showingText = true;
        this.textStartTime = System.currentTimeMillis();
    }

    /**
     * Result 0 is a win and 1 a loss, and only a loss offers the revive. Winning the fourth level
     * uses gameOver0.png with no text. Winning any of the first three marks that level as won in
     * settings. In every case, resuming is disabled.
     */
    public final void showResult(int result) {
        this.gameLost = result == 1;
        this.winText = result == 0 ? "胜利！" : "失败！";
        if (this.selectedLevel == 3 && result == 0) {
            this.gameOverImage = loadImage("gameOver0.png");
            this.winText = "";
        } else {
            this.gameOverImage = loadImage("gameOver" + result + ".png");
        }

        this.screenState = 10;
        System.gc();
        this.canResume = false;
        if (this.selectedLevel != 3 && result == 0) {
            GameMIDlet.instance.settings.markUnlocked(this.selectedLevel);
        }
    }

    /**
     * Fills the help screen with 48 lines, exactly six pages of eight; with load false it does
     * nothing.
     */
    private void loadHelpText(boolean load) {
        if (load) {
            this.helpText = new String[]{"名称:兵临城下", "版本:1.1", "制作:星海工作室", "", "背景说明:", "隋朝末年，徭役繁", "重，兵役无休无止，", "中原大地民不聊生，",
            "纷纷起而反抗，农", "民起义烽火遍布全", "国。公元651年，", "隋炀帝任命唐国公", "李渊为宣慰大使，", "赴山西镇压农民起",
            "义。然李渊之子李", "世民怀有正义之心，", "极力劝父推翻隋朝", "领兵起义。是年，", "李渊与突厥战败，", "隋帝要制之死罪，",
            "终李渊下定反隋决", "心。大业十三年六", "月，李渊起兵太原，", "是年十月，李渊军", "占太原、纳婴城、", "破西河、取霍邑、",
            "围河东、入关中，", "一路无阻、人民纷", "纷投往。十一月，", "李世民携李渊大军", "二十万直指长安！", "隋朝统治摇摇欲坠，",
            "此长安城之役，乃", "决定之战。让战马", "扬蹄、战士举戈，", "向长安城进军吧。", "", "操作说明:", "上下键:选择建筑物。",
            "左右键:选择兵种。", "#键:进攻。", "*键:后退。", "1键:向左上移屏幕。", "3键:向右下移屏幕。", "0键:维修城堡。", "初、中、高级难度",
            "都获胜才可能激活", "死亡级别！ "};
        }
    }

    /**
     * Story crawl of 31 lines, drawn 20 px apart by paint.
     */
    private void loadStory() {
        this.storyLines = new String[]{"隋朝末年，徭役繁",
                                   "重，兵役无休无止，",
                                   "中原大地民不聊生，",
                                   "纷纷起而反抗，农",
                                   "民起义烽火遍布全",
                                   "国。公元651年，",
                                   "隋炀帝任命唐国公",
                                   "李渊为宣慰大使，",
                                   "赴山西镇压农民起",
                                   "义。然李渊之子李",
                                   "世民怀有正义之心，",
                                   "极力劝父推翻隋朝",
                                   "领兵起义。是年，",
                                   "李渊与突厥战败，",
                                   "隋帝要制之死罪，",
                                   "终李渊下定反隋决",
                                   "心。大业十三年六",
                                   "月，李渊起兵太原，",
                                   "是年十月，李渊军",
                                   "占太原、纳婴城、",
                                   "破西河、取霍邑、",
                                   "围河东、入关中，",
                                   "一路无阻、人民纷",
                                   "纷投往。十一月，",
                                   "李世民携李渊大军",
                                   "二十万直指长安！",
                                   "隋朝统治摇摇欲坠，",
                                   "此长安城之役，乃",
                                   "决定之战。让战马",
                                   "扬蹄、战士举戈，",
                                   "向长安城进军吧。"};
    }

    /**
     * When the platform hides the canvas during play, the game switches to the purchase screen, so
     * it does not go on running unseen.
     */
    public final void hideNotify() {
        if (this.screenState == 9) {
            this.screenState = 11;
        }
    }

    /**
     * Greedy wrap by pixel width for the ticker. A character that would push a line past
     * textWrapWidth ends that line and starts the next, unless it is one of the four full-width
     * punctuation marks, which are dropped there. Empty text still gives one empty line.
     */
    private void wrapText(String text) {
        Vector lines = new Vector();
        StringBuffer buffer = new StringBuffer();

        for (int index = 0; index < text.length(); ++index) {
            if (this.font.stringWidth(buffer.toString() + text.charAt(index)) > this.textWrapWidth) {
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.toString().length());
                // punctuation is dropped at the start of a new line
                if (text.charAt(index) != '。' && text.charAt(index) != '、' && text.charAt(index) != '，' && text.charAt(index) != '！') {
                    buffer.append(text.charAt(index));
                }
            } else {
                buffer.append(text.charAt(index));
            }
        }

        lines.addElement(buffer.toString());
        this.textLines = new String[lines.size()];
        lines.copyInto(this.textLines);
    }

    /**
     * Restores the count of unlock messages sent from the first byte of record store "sms"; with
     * no record, smsState keeps its value.
     */
    public final synchronized void loadRecord() {
        byte[] data;
        if ((data = accessRecordStore(true, null, "sms")) != null) {
            this.smsState = data[0];
        }
    }

    /**
     * Stores smsState as a one-byte record; the unlock thread calls it after each message.
     */
    public final synchronized void saveRecord() {
        accessRecordStore(false, new byte[]{this.smsState}, "sms");
    }

    /**
     * Reads or writes record 1 of the named store, ignoring any exception. A write deletes the
     * whole store first, so the reopened store is empty and the data becomes its first record. A
     * read returns record 1, or null when the store is empty or any error occurs. A write with
     * null data returns at once.
     */
    static byte[] accessRecordStore(boolean read, byte[] data, String name) {
        byte[] result = null;
        if (data == null && !read) {
            return null;
        }

        if (!read) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
            }
        }

        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                if (!read) {
                    store.addRecord(data, 0, data.length);
                }
            } else if (read) {
                result = store.getRecord(1);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Wraps purchase descriptions and the trial-end text at 156 px. A '|' forces a break and is
     * dropped. Punctuation is kept, unlike in wrapText. The last partial line is always added, so
     * the result has at least one line.
     */
    private String[] wrapMenuText(String text) {
        Vector lines = new Vector();
        StringBuffer buffer = new StringBuffer();

        // '|' forces a line break
        for (int index = 0; index < text.length(); ++index) {
            if (this.font.stringWidth(buffer.toString() + text.charAt(index)) <= 156 && text.charAt(index) != '|') {
                buffer.append(text.charAt(index));
            } else {
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.toString().length());
                if (text.charAt(index) != '|') {
                    buffer.append(text.charAt(index));
                }
            }
        }

        lines.addElement(buffer.toString());
        String[] lines2 = new String[lines.size()];
        lines.copyInto(lines2);
        return lines2;
    }
}
