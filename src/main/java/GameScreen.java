/*
 * Runs the whole game on one canvas as a state machine keyed by the integer `state`. The states
 * are splash (0), logo (1), main menu (2), difficulty select (3), intro scroll (4), loading (5),
 * battle (9), result (10), shop (11), settings (13), help (14), tutorial demo (15), trial end (16)
 * and payment notice (17). The `run` thread calls `updateState` for per-frame logic, then repaints
 * and sleeps. `paint` and `keyPressed` switch on the same `state` and move between screens. A
 * loader thread builds the shared `world` and `castle` that battle and tutorial drive. Paid
 * actions run `purchaseManager` on their own threads. Units bought at the unit cap wait in
 * `pendingSpawns`, and trial-unlock payments are counted in `savedProgress`, which is kept in a
 * record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends SplashCanvas implements Runnable {

    /**
     * Assigned in the constructor, so it refers to the most recently built screen.
     */
    public static GameScreen instance;
    /**
     * `demoMode` starts true, so the first confirmed difficulty runs the tutorial (state 15)
     * instead of a battle. `levelUnlocked` is set by `openMenu(true)` and cleared by `showResult`.
     * While it is set, menu entry 1 jumps straight back into state 9 without reloading.
     */
    public boolean exiting = false, demoMode = true, levelUnlocked;
    public Font font;
    /**
     * `loadStep` climbs from 0 to 8 on the loader thread, and the loading screen uses it as the x
     * offset of its animation. `tutorialStep` picks the tutorial panel in state 15 and gates which
     * keys `handleGameKey` accepts.
     */
    public int loadStep, tutorialStep = 0, state, level = 0;
    /**
     * `purchaseOk` and `purchaseDone` are written by the payment threads and read by `paint` and
     * `keyPressed` in state 11. `loadCancelled` is checked by the trial-unlock payment loop before
     * each send.
     */
    boolean loading = false, loadDone, soundOn, defeated = false, purchaseOk, purchaseDone, loadCancelled, gameRunning;
    /**
     * Has several uses: it times the 3000 ms splash and logo, and in the tutorial it holds the
     * moment # was pressed at step 9. Zero there means the step 9 panel is still waiting.
     */
    long stateTimer;
    Image faceImage, menuImage, levelImage, backgroundImage, buttonImage, cellImage, helpImage, settingsImage, panelImage;
    Image menuTextImage, selectFrameImage, selectLevelImage, armyImage, stateImage;
    /**
     * `introScrollY` is the y of the first intro line and counts down from 150. `levelListY` is
     * the y of the first difficulty row, and later rows sit 32 px lower.
     */
    int menuIndex = 0, helpPage, levelIndex = 0, levelCount, levelListY, introScrollY = 150;
    String[] helpLines, introLines, popupLines;
    String[] difficultyNames = {"初级", "中级", "高级", "死亡级"};
    String resultMessage;
    /**
     * `tickInterval` is computed once from the initial values, 250 / 10 = 25. Reassigning
     * `frameDelay` or `tickBase` later leaves it unchanged, and the repair tick fires every 26th
     * frame.
     */
    public int frameDelay = 10, tickBase = 250, tickInterval = tickBase / frameDelay;
    /**
     * `mapOffsetX` stays within -156..0 and `mapOffsetY` is derived from it, so the map only pans
     * along one diagonal. `selectionIndex` indexes `slotsPrimary` or `slotsSecondary`, depending
     * on `buildingMode`.
     */
    int mapOffsetX = 0, mapOffsetY = 0, frameCount, selectionIndex;
    /**
     * `messageOffset` is counted in units of `messageSpeed`. `paint` divides it by `messageSpeed`,
     * so with speed 2 the text moves one pixel every two frames.
     */
    private int tickCounter, messageOffset, messageSpeed = 2, messageMinOffset;
    private boolean messageVisible = false;
    private String[] messageLines;
    private long messageStartTime;
    /**
     * Copied from the selected `Building` by `updateSelection`; `paint` clips the selection frame
     * image to this rectangle.
     */
    private int highlightX, highlightY, highlightWidth = 22, highlightHeight;
    /**
     * True while the cursor is in `world.slotsPrimary` (up/down keys); false while it is in
     * `world.slotsSecondary` (left/right keys).
     */
    private boolean buildingMode = true, scrolling = false;
    private int scrollKey = 0;
    public CityScreen world;
    public Level castle;
    private Image gameOverImage;
    private int textWidth = 110;
    public Random random;
    public int animFrame, animTick;
    int mapWidth, mapHeight;
    /**
     * Indexed `[row][column]`. A zero cell is left undrawn. Any other value n is drawn with
     * `tileImages[|n| - 1]`.
     */
    byte[][] mapTiles;
    private boolean introFinished = false;
    public Image[] tileImages;
    int introTick;
    String[] unitNames, unitDescriptions, descriptionLines;
    int unitIndex, subState, descriptionY, descriptionMinY, descriptionTick;
    /**
     * Counts paid units per unit type 0..6 that could not spawn because the unit cap was reached.
     * `drawMap` releases them one per frame once there is room, and the field is static so the
     * queue outlives a single screen.
     */
    public static byte[] pendingSpawns = new byte[7];
    /**
     * Number of trial-unlock payments completed so far (0 to 2). It is saved to the "sms" record
     * store after each one, so a restart resumes from the count reached.
     */
    byte savedProgress;
    PaymentSender purchaseManager;

    /**
     * Sets up the shop text, the payment sender, the font and the random source. It starts
     * `stateTimer` so the splash's 3000 ms is counted from construction.
     */
    public GameScreen() {
        // Nine shop entries, parallel to `unitDescriptions` and selected by `unitIndex`. The
        // payment threads charge code `unitIndex + 1`, so these entries use codes 1 to 9, and the
        // revive offer uses index 9, one past this list.
        unitNames = new String[] {"增加士兵", "增加弓兵", "加补血道士", "加快速前进的骑兵",
                "加威力无比的投石车", "加勇猛奋战的将军", "加杀敌于无形的元帅", "获得300金币", "一键过关"};
        unitIndex = 0;
        subState = 0;
        unitDescriptions = new String[] {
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
        loadCancelled = false;
        // Battle (state 9) switches to the trial-end screen as soon as this is false; the menu and
        // a completed unlock set it back to true.
        gameRunning = true;
        purchaseManager = new PaymentSender(GameMIDlet.instance, "/dg.png");
        setup(true, 0);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        instance = this;
        random = new Random();
        stateTimer = System.currentTimeMillis();
    }

    /**
     * One frame per pass: logic, then `repaint` plus `serviceRepaints`, which waits for `paint` to
     * finish so logic and drawing never overlap, then a `frameDelay` ms sleep. A
     * `RuntimeException` in the logic ends the game. Choosing Exit in the menu sets `exiting` and
     * ends the loop.
     */
    public final void run() {
        while (!exiting) {
            try {
                updateState();
            } catch (RuntimeException e) {
                e.printStackTrace();
                GameMIDlet.exitGame();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        GameMIDlet.exitGame();
    }

    /**
     * Per-frame logic for the states that animate or simulate. Every other state changes only
     * through key presses or the worker threads.
     */
    private void updateState() {
        switch (state) {
            case 0:
                // Any key also skips ahead, through `keyPressed` case 0. Both paths restart
                // `stateTimer` so the logo gets its own full 3000 ms.
                if ((System.currentTimeMillis() - stateTimer) >= 3000L) {
                    state = 1;
                    stateTimer = System.currentTimeMillis();
                    releaseImages();
                } else advanceAnimation();
                break;
            case 1:
                // `loadImages` is idempotent, so a key press in this state and the timer can both
                // reach it without loading twice.
                if ((System.currentTimeMillis() - stateTimer) >= 3000L) {
                    loadImages();
                    openMenu(false);
                }
                break;
            case 4:
                if (!introFinished) {
                    // Post-increment makes this pass on every third frame (0 and 1 fail, 2 passes
                    // and resets), so the intro rises one pixel per three frames. From 150 down to
                    // -250 is 400 pixels, about 1200 frames, before loading starts on its own.
                    if (introTick++ >= 2) {
                        introTick = 0;
                        introScrollY--;
                        if (introScrollY <= -250) {
                            introFinished = true;
                            startLoading();
                        }
                    }
                }
                break;
            case 9:
                if (!gameRunning) {
                    state = 16;
                    break;
                }
                // `frameCount` is reset to 0 by the loader and only counts frames here.
                frameCount++;
                if (world != null) world.updateSlots();
                if (castle != null) {
                    castle.updateSlots();
                    castle.takeTurn();
                }
                // The message slides up one unit per frame until it reaches `messageMinOffset`. It
                // is hidden only when the scroll has finished and at least 8000 ms have passed
                // since `showMessage`.
                if (messageVisible) {
                    messageOffset--;
                    if (messageOffset <= messageMinOffset) messageOffset = messageMinOffset;
                    if ((System.currentTimeMillis() - messageStartTime) >= 8000L && messageOffset == messageMinOffset) {
                        messageVisible = false;
                        messageLines = null;
                    }
                } else {
                    // `nextInt() % 100` lies in -99..99, so `abs` gives 0..99 and n is 1..100. The
                    // five tips come up 10%, 10%, 40%, 30% and 10% of the time. A new tip is drawn
                    // on the frame right after the last one hides, so a message is always on
                    // screen during battle.
                    int n = Math.abs(random.nextInt() % 100) + 1;
                    if (n <= 10) showMessage("上下键:选择建造建筑物！");
                    else if (n > 10 && n <= 20) showMessage("左右键:选择建造兵种！");
                    else if (n > 20 && n <= 60) showMessage("1键:向左上移动地图！3键:向右下移动地图！");
                    else if (n > 60 && n <= 90) showMessage("*键:后退！#:进攻！");
                    else if (n > 90 && n <= 100) showMessage("0键:维修城堡！");
                }
                // Every 26 frames (counter 0..25) both sides advance their repair work.
                if (tickCounter++ >= tickInterval) {
                    tickCounter = 0;
                    if (world != null) world.updateRepair();
                    if (castle != null) castle.updateRepair();
                }
                // While 1 is held the view moves back toward offset 0, and while 3 is held it
                // moves forward, 4 px a frame. The y offset follows x as 173/100 of it. At the
                // limit, x = -156 gives y = 173 * -156 / 100 = -269, with integer division
                // truncating toward zero.
                if (scrolling) {
                    if (scrollKey == KEY_NUM1) mapOffsetX += 4;
                    else if (scrollKey == KEY_NUM3) mapOffsetX -= 4;
                    if (mapOffsetX < -156) mapOffsetX = -156;
                    if (mapOffsetX > 0) {
                        mapOffsetX = 0;
                        mapOffsetY = 0;
                    }
                    mapOffsetY = 173 * mapOffsetX / 100;
                }
                break;
            case 11:
                // Moves the description up one pixel every third frame. On reaching
                // `descriptionMinY` the step is undone, so the text rests at `descriptionMinY +
                // 1`.
                if (subState == 1 && descriptionTick++ >= 2) {
                    descriptionTick = 0;
                    descriptionY--;
                    if (descriptionY <= descriptionMinY) descriptionY++;
                }
                break;
            case 15:
                // Same frame loop as battle, minus the castle turns and random tips. The repair
                // tick also ends tutorial step 9 once more than 2000 ms have passed since # was
                // pressed.
                frameCount++;
                if (world != null) world.updateSlots();
                if (messageVisible) {
                    messageOffset--;
                    if (messageOffset <= messageMinOffset) messageOffset = messageMinOffset;
                    if ((System.currentTimeMillis() - messageStartTime) >= 8000L && messageOffset == messageMinOffset) {
                        messageVisible = false;
                        messageLines = null;
                    }
                }
                if (tickCounter++ >= tickInterval) {
                    tickCounter = 0;
                    if (world != null) world.updateRepair();
                    // `stateTimer` is zeroed by the step 8 panel and set by # in `handleGameKey`.
                    // A positive value therefore means # was pressed at step 9.
                    if (tutorialStep == 9 && stateTimer > 0L && (System.currentTimeMillis() - stateTimer > 2000L)) {
                        stateTimer = 0L;
                        tutorialStep = 10;
                    }
                }
                if (scrolling) {
                    if (scrollKey == KEY_NUM1) mapOffsetX += 4;
                    else if (scrollKey == KEY_NUM3) mapOffsetX -= 4;
                    if (mapOffsetX < -156) mapOffsetX = -156;
                    if (mapOffsetX > 0) {
                        mapOffsetX = 0;
                        mapOffsetY = 0;
                    }
                    mapOffsetY = 173 * mapOffsetX / 100;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized because both the timer path and a key press in state 1 call it. It creates the
     * MIDlet's settings and sound objects if missing, loads shared images only when null, and then
     * reads the map.
     */
    private synchronized void loadImages() {
        if (GameMIDlet.instance.settings == null) GameMIDlet.instance.settings = new GameSettings();
        if (GameMIDlet.instance.sound == null) GameMIDlet.instance.sound = new SoundPlayer();
        if (levelImage == null) levelImage = loadImage("level.png");
        if (backgroundImage == null) backgroundImage = loadImage("bakall.png");
        if (buttonImage == null) buttonImage = loadImage("button.png");
        if (cellImage == null) cellImage = loadImage("cell.png");
        loadMap();
    }

    /**
     * Reads "/map.map" as one skipped byte, a width short, a height short, two skipped bytes, then
     * one tile byte plus one skipped byte per cell, row by row. Then it slices the tile sheet.
     */
    private void loadMap() {
        // An already loaded map also skips the tile slicing below.
        if (mapTiles != null) return;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/map.map"));
            stream.readByte();
            mapWidth = stream.readShort();
            mapHeight = stream.readShort();
            mapTiles = new byte[mapHeight][mapWidth];
            stream.readByte();
            stream.readByte();
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    byte val = stream.readByte();
                    // Values above 16 become empty cells. Java bytes are signed, so values above
                    // 127 arrive negative, pass this check, and are drawn by their absolute value
                    // in `drawMap`.
                    if (val > 16) val = 0;
                    mapTiles[y][x] = val;
                    stream.readByte();
                }
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("LeveLoadMapError");
            e.printStackTrace();
        }
        // Cuts 16 tiles of 24x24 from a sheet five tiles wide: tile i is at column i % 5, row i /
        // 5. For example, i = 7 comes from (48, 24). The sheet reference is dropped afterwards
        // because only the slices are drawn.
        tileImages = new Image[16];
        for (int i = 0; i < 16; i++) {
            int x = (i % 5) * 24;
            int y = (i / 5) * 24;
            try {
                tileImages[i] = Image.createImage(cellImage, x, y, 24, 24, 0);
            } catch (Exception e) {}
        }
        cellImage = null;
    }

    /**
     * The `loading` flag makes a second call ignored while a load is running. The work runs on its
     * own thread so `paint` can animate state 5 while the world and castle are built. `loadDone`
     * tells the state 5 key handler that a key press may enter play, and any exception ends the
     * game.
     */
    private synchronized void startLoading() {
        if (loading) return;
        loading = true;
        loadDone = false;
        new Thread() {
            public final void run() {
                try {
                    // Enters the loading screen and forces one paint before the heavy work, so the
                    // wait screen is visible at once.
                    state = 5;
                    repaint();
                    serviceRepaints();
                    loading = true;
                    loadStep = 0;
                    introScrollY = 150;
                    buildingMode = true;
                    selectionIndex = 0;
                    mapOffsetX = 0;
                    mapOffsetY = 0;
                    // Drops the menu images and the old world and castle, calling `System.gc()` to
                    // free memory before the new ones are created. The menu images are reloaded on
                    // the way back to the menu.
                    menuImage = null;
                    menuTextImage = null;
                    System.gc();
                    if (selectFrameImage == null) selectFrameImage = loadImage("selectFrame.png");
                    loadStep = 1;
                    frameCount = 0;
                    world = null;
                    castle = null;
                    System.gc();
                    // The world is built before the castle. setDifficulty follows castle.init, and
                    // updateSelection needs world.slotsPrimary filled.
                    world = new CityScreen();
                    loadStep = 2;
                    // `level` is copied from `levelIndex` only for a non-demo start, while `init`
                    // always receives `levelIndex`.
                    castle = new Level(level);
                    loadStep = 3;
                    loadStep = 4;
                    world.reset();
                    loadStep = 5;
                    loadStep = 6;
                    castle.reset();
                    loadStep = 7;
                    castle.init(levelIndex);
                    loadStep = 8;
                    if (stateImage == null) stateImage = loadImage("state.png");
                    // With `selectionIndex` reset to 0, this puts the frame and its description on
                    // the first primary slot.
                    updateSelection();
                    Unit.loadImages();
                    // Each load restarts the tutorial at its first panel; battle key handling
                    // ignores this value.
                    tutorialStep = 0;
                    loadDone = true;
                    loading = false;
                    System.gc();
                } catch (Exception e) {
                    GameMIDlet.exitGame();
                }
            }
        }.start();
    }

    /**
     * Offers three difficulties, or four when the settings code is "111"; an exception while
     * reading it keeps three. Rows start at y 66, 32 px apart.
     */
    private void openLevelSelect() {
        levelCount = 3;
        try {
            if (GameMIDlet.instance.settings != null && GameMIDlet.instance.settings.getCode() != null
                    && GameMIDlet.instance.settings.getCode().equals("111")) levelCount = 4;
        } catch (Exception e) {}
        levelListY = 66;
        state = 3;
    }

    /**
     * Called when the canvas is hidden. A running battle moves to state 11, where `updateState` no
     * longer advances the world or castle.
     */
    public final void hideNotify() {
        if (state == 9) state = 11;
    }

    /**
     * Synchronized so a frame is never drawn while `drawMap` or the loader holds the screen.
     * Drawing assumes a 176x208 screen, which is why clips are reset to that size. Any exception
     * ends the game.
     */
    public final synchronized void paint(Graphics g) {
        try {
            g.setFont(font);
            switch (state) {
                case 0:
                    drawSplash(g);
                    break;
                case 1:
                    menuImage = null;
                    menuTextImage = null;
                    if (faceImage == null) faceImage = loadImage("face.png");
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on (88, 104), the
                    // middle of the screen.
                    g.drawImage(faceImage, 88, 104, 3);
                    break;
                case 2:
                    g.drawImage(menuImage, 0, 0, 0);
                    // `menuTextImage` is a strip of all labels. Each case clips to the box of the
                    // highlighted item and shifts the strip so the matching label shows there. For
                    // example, in case 1 the clip starts at y 56 while the strip is drawn at y 38,
                    // so strip rows 18 to 33 appear.
                    switch (menuIndex) {
                        case 0:
                            g.setClip(67, 23, 40, 16);
                            g.drawImage(menuTextImage, 67, 23, 0);
                            break;
                        case 1:
                            g.setClip(85, 56, 40, 16);
                            g.drawImage(menuTextImage, 84, 38, 0);
                            break;
                        case 2:
                            g.setClip(90, 86, 40, 16);
                            g.drawImage(menuTextImage, 90, 52, 0);
                            break;
                        case 3:
                            g.setClip(86, 116, 40, 17);
                            g.drawImage(menuTextImage, 85, 65, 0);
                            break;
                        case 4:
                            g.setClip(68, 151, 40, 17);
                            g.drawImage(menuTextImage, 68, 83, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    if (backgroundImage == null) backgroundImage = loadImage("bakall.png");
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    if (selectLevelImage == null) selectLevelImage = loadImage("selectLevel.png");
                    g.drawImage(selectLevelImage, 88, 25, 3);
                    // Text anchor 65 is HCENTER|BASELINE. The selected row is drawn in black and
                    // the others in grey.
                    for (int i = 0; i < levelCount; i++) {
                        g.drawImage(levelImage, 88, levelListY + i * 32, 3);
                        if (levelIndex == i) g.setColor(0);
                        else g.setColor(127, 127, 127);
                        g.drawString(difficultyNames[i], 88, levelListY + 5 + i * 32, 65);
                    }
                    // With only three difficulties unlocked, the fourth row is still drawn,
                    // greyed, at offset 96 (3 * 32).
                    if (levelCount != 4) {
                        g.setGrayScale(127);
                        g.drawImage(levelImage, 88, levelListY + 96, 3);
                        g.drawString(difficultyNames[3], 88, levelListY + 5 + 96, 65);
                    }
                    g.drawImage(buttonImage, 0, 186, 0);
                    g.drawImage(buttonImage, 136, 186, 0);
                    g.setColor(0);
                    g.drawString("确定", 20, 200, 65);
                    g.drawString("返回", 156, 200, 65);
                    break;
                case 4:
                    if (backgroundImage == null) backgroundImage = loadImage("bakall.png");
                    if (panelImage == null) panelImage = loadImage("bak.png");
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.drawImage(panelImage, 88, 25, 3);
                    g.setColor(0, 0, 0);
                    // Lines are 15 px apart and drawn only while their y is between 20 and 200;
                    // the clip further limits them to the panel. After the intro ends, the line
                    // array is released.
                    if (!introFinished) {
                        g.setClip(20, 39, 136, 150);
                        for (int i = 0; i < introLines.length; i++) {
                            if (introScrollY + i * 15 > 20 && introScrollY + i * 15 < 200)
                                g.drawString(introLines[i], 20, introScrollY + i * 15, 0);
                        }
                        g.setClip(0, 0, 176, 208);
                        g.drawImage(buttonImage, 0, 186, 0);
                        g.setColor(0);
                        g.drawString("跳过", 20, 200, 65);
                    } else introLines = null;
                    break;
                case 5:
                    if (armyImage == null) armyImage = loadImage("army050.png");
                    if (backgroundImage == null) backgroundImage = loadImage("bakall.png");
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.setGrayScale(0);
                    // Once the loader finishes, the screen shows a continue prompt. Until then a
                    // 37x38 sprite cycles two frames stacked vertically: `animTick++ > 1` changes
                    // frame every third paint, and `animFrame % 2` picks a y shift of 0 or -38.
                    // The clip moves right with `loadStep`.
                    if (loadDone) {
                        g.drawString("按任意键继续!", 88, 120, 65);
                        if (demoMode) {
                            g.drawString("演示关卡", 88, 97, 65);
                            g.drawString("演示过程中按7键退出!", 88, 135, 65);
                        } else g.drawString("左右软键调救急菜单!", 88, 89, 65);
                    } else {
                        if (animTick++ > 1) {
                            animTick = 0;
                            animFrame++;
                        }
                        g.setClip(70 + loadStep, 110, 37, 38);
                        g.drawImage(armyImage, 70 + loadStep, 110 - animFrame % 2 * 38, 0);
                        g.setClip(0, 0, 176, 208);
                        g.drawString("请稍候", 88, 104, 65);
                    }
                    break;
                case 9:
                    drawMap(g);
                    if (world != null) world.render(g);
                    // Clips to the selected item's rectangle. The frame image is placed at one of
                    // three offsets, chosen by whether the item's x is positive or its height is
                    // 46.
                    g.setClip(highlightX, highlightY, highlightWidth, highlightHeight);
                    if (highlightX > 0) g.drawImage(selectFrameImage, highlightX - 24, highlightY - 25, 0);
                    else if (highlightHeight == 46) g.drawImage(selectFrameImage, highlightX, highlightY, 0);
                    else g.drawImage(selectFrameImage, highlightX - 23, highlightY, 0);
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(stateImage, 23, 147, 0);
                    drawStats(g);
                    if (messageVisible) {
                        g.setColor(255, 255, 255);
                        g.setClip(55, 172, 121, 31);
                        for (int i = 0; i < messageLines.length; i++) {
                            // The y of line i is `messageOffset / messageSpeed + 202 + i * 15`.
                            // The clip from y 172 to 202 shows about two lines at a time.
                            g.drawString(messageLines[i], 62, messageOffset / messageSpeed + 202 + i * 15, 0);
                        }
                    }
                    break;
                case 10:
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(gameOverImage, 88, 104, 3);
                    g.setColor(255, 255, 255);
                    // A defeat offers a paid revive, with labels in the two bottom corners; a win
                    // or the final screen shows `resultMessage`. Anchor 17 is HCENTER|TOP.
                    if (defeated) {
                        g.drawString("很遗憾，你失败了!", 88, 150, 17);
                        g.drawString("只需1元，立刻东山再起!", 88, 165, 17);
                        g.drawString("立即复活", 5, 208 - g.getFont().getHeight() - 2, 0);
                        g.drawString("退出", 176 - g.getFont().stringWidth("退出") - 5, 208 - g.getFont().getHeight() - 2, 0);
                    } else g.drawString(resultMessage, 88, 150, 17);
                    break;
                case 11:
                    g.setGrayScale(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setGrayScale(255);
                    // Entries are 16 px apart from y 40, and the one under `unitIndex` is drawn in
                    // blue.
                    if (subState == 0) {
                        for (int i = 0; i < unitNames.length; i++) {
                            if (unitIndex == i) g.setColor(0, 0, 255);
                            else g.setGrayScale(255);
                            g.drawString(unitNames[i], 40, 40 + i * 16, 0);
                        }
                        g.setGrayScale(255);
                        g.drawString("确定", 5, 195, 0);
                        g.drawString("返回", 150, 195, 0);
                    } else if (subState == 1) {
                        g.drawString("介绍", 88, 15, 65);
                        g.setClip(0, 30, 176, 150);
                        // Description lines are 25 px apart, clipped to the band from y 30 to 180.
                        for (int i = 0; i < descriptionLines.length; i++) {
                            if (descriptionY + i * 25 > 0 && descriptionY + i * 25 < 200)
                                g.drawString(descriptionLines[i], 10, descriptionY + i * 25, 0);
                        }
                        g.setClip(0, 0, 176, 208);
                        g.drawString("确定", 5, 195, 0);
                        g.drawString("返回", 150, 195, 0);
                    } else if (subState == 2 && purchaseDone) {
                        if (purchaseOk) {
                            g.drawString("发送成功!", 88, 104, 65);
                            g.drawString("确定", 5, 195, 0);
                        } else {
                            g.drawString("发送失败!", 88, 104, 65);
                            g.drawString("确定", 5, 195, 0);
                        }
                    }
                    break;
                case 13:
                    if (backgroundImage == null) backgroundImage = loadImage("bakall.png");
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    if (settingsImage == null) settingsImage = loadImage("set.png");
                    g.drawImage(settingsImage, 88, 25, 3);
                    g.drawString("声音:" + (soundOn ? "开" : "关"), 88, 104, 65);
                    g.drawImage(buttonImage, 0, 186, 0);
                    g.drawImage(buttonImage, 136, 186, 0);
                    g.setColor(0);
                    g.drawString("确定", 20, 200, 65);
                    g.drawString("返回", 156, 200, 65);
                    break;
                case 14: {
                    if (backgroundImage == null) backgroundImage = loadImage("bakall.png");
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.setColor(0, 0, 0);
                    if (helpImage == null) helpImage = loadImage("help.png");
                    g.drawImage(helpImage, 88, 25, 3);
                    g.setClip(0, 0, 176, 208);
                    // Ten lines per page starting at `helpPage * 10`. The 39 help lines fill pages
                    // 0 to 3, with nine on the last, which matches the "/4" counter.
                    int base = helpPage * 10;
                    for (int i = 0; i < 10 && i + base < helpLines.length; i++) {
                        // Section headings are exactly five characters long
                        if (helpLines[i + base].length() == 5) g.setColor(0, 0, 255);
                        else g.setColor(0, 0, 0);
                        g.drawString(helpLines[i + base], 20, 35 + 15 * i, 0);
                    }
                    g.drawImage(buttonImage, 0, 186, 0);
                    g.drawImage(buttonImage, 136, 186, 0);
                    g.setColor(0);
                    g.drawString("确定", 20, 200, 65);
                    g.drawString((helpPage + 1) + "/4", 156, 200, 65);
                    break;
                }
                case 15:
                    drawMap(g);
                    if (world != null) {
                        // Funds are forced to 2000 on every tutorial paint, so the demo never runs
                        // short of money.
                        world.funds = 2000;
                        world.render(g);
                    }
                    g.setClip(highlightX, highlightY, highlightWidth, highlightHeight);
                    if (highlightX > 0) g.drawImage(selectFrameImage, highlightX - 24, highlightY - 25, 0);
                    else if (highlightHeight == 46) g.drawImage(selectFrameImage, highlightX, highlightY, 0);
                    else g.drawImage(selectFrameImage, highlightX - 23, highlightY, 0);
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(stateImage, 23, 147, 0);
                    drawStats(g);
                    if (messageVisible) {
                        g.setColor(255, 255, 255);
                        g.setClip(55, 172, 121, 31);
                        for (int i = 0; i < messageLines.length; i++) {
                            g.drawString(messageLines[i], 62, messageOffset / messageSpeed + 202 + i * 15, 0);
                        }
                    }
                    g.setClip(0, 0, 176, 208);
                    // One instruction panel per `tutorialStep`, drawn over the battle view. The
                    // key handlers, `keyReleased` and the update loop move the step forward.
                    if (tutorialStep == 0) {
                        drawPanel(g, 30, 0, 130, 100);
                        g.drawString("亮色建筑物图标为当前", 35, 5, 0);
                        g.drawString("可建造状态。暗图标为", 35, 20, 0);
                        g.drawString("当前不可建状态，还需", 35, 35, 0);
                        g.drawString("其他建筑或科技。按5", 35, 50, 0);
                        g.drawString("或中间键开始建造。", 35, 65, 0);
                        g.drawString("7键退出演示！", 35, 80, 0);
                    } else if (tutorialStep == 1) {
                        drawPanel(g, 30, 0, 80, 40);
                        g.drawString("建造过程中。", 35, 5, 0);
                        g.drawString("7键退出演示！", 35, 20, 0);
                    } else if (tutorialStep == 2) {
                        drawPanel(g, 40, 0, 125, 70);
                        g.drawString("兵营建造完成了，城堡", 45, 5, 0);
                        g.drawString("中显示出建成的兵营。", 45, 20, 0);
                        g.drawString("按5或中间键继续。", 45, 35, 0);
                        g.drawString("7键退出演示！", 45, 50, 0);
                    } else if (tutorialStep == 3) {
                        drawPanel(g, 30, 0, 120, 115);
                        g.drawString("上下和2、8键选择建", 35, 5, 0);
                        g.drawString("造新的建筑物，按5", 35, 20, 0);
                        g.drawString("键或中间键开始建造。", 35, 35, 0);
                        g.drawString("需要注意自己当前拥", 35, 50, 0);
                        g.drawString("有的金钱是否达到建", 35, 65, 0);
                        g.drawString("筑物的钱数要求。", 35, 80, 0);
                        g.drawString("7键退出演示！", 35, 95, 0);
                    } else if (tutorialStep == 4) {
                        drawPanel(g, 30, 15, 140, 160);
                        g.drawString("左右和4、6键选择可以生", 35, 20, 0);
                        g.drawString("产的兵种，随着建筑物的", 35, 35, 0);
                        g.drawString("增多和科技的升高，玩家", 35, 50, 0);
                        g.drawString("可以生产的兵种也逐渐增", 35, 65, 0);
                        g.drawString("多。选择一个兵种后按5", 35, 80, 0);
                        g.drawString("键开始生产此兵种，生产", 35, 95, 0);
                        g.drawString("兵种需要一定时间，这段", 35, 110, 0);
                        g.drawString("时间内此兵种不能重复生", 35, 125, 0);
                        g.drawString("产，但不同的兵种可以同", 35, 140, 0);
                        g.drawString("时生产。7键退出演示！", 35, 155, 0);
                    } else if (tutorialStep == 5) {
                        drawPanel(g, 38, 84, 100, 55);
                        g.drawString("按住3键可以看到", 43, 89, 0);
                        g.drawString("前面的敌人部署。", 43, 104, 0);
                        g.drawString("7键退出演示！", 43, 119, 0);
                    } else if (tutorialStep == 6) {
                        drawPanel(g, 38, 84, 100, 55);
                        g.drawString("按住1键可以把屏", 43, 89, 0);
                        g.drawString("幕向后拉回。", 43, 104, 0);
                        g.drawString("7键退出演示！", 43, 119, 0);
                    } else if (tutorialStep == 7) {
                        drawPanel(g, 30, 25, 130, 100);
                        g.drawString("生产兵种需要满足建筑", 35, 30, 0);
                        g.drawString("物和科技的要求。好了，", 35, 45, 0);
                        g.drawString("现在的任务是:", 35, 60, 0);
                        g.setColor(0, 0, 255);
                        g.drawString("生产一个弓兵。", 35, 75, 0);
                        g.setGrayScale(0);
                        g.drawString("按5或中间键继续！", 35, 90, 0);
                        g.drawString("7键退出演示！", 35, 105, 0);
                    } else if (tutorialStep == 8) {
                        drawPanel(g, 30, 25, 135, 130);
                        g.drawString("生产高级兵种需要基础", 35, 30, 0);
                        g.drawString("建筑物和科技才能获得，", 35, 45, 0);
                        g.drawString("例如，建造弓兵顺序:", 35, 60, 0);
                        g.drawString("①建造“造办处”", 35, 75, 0);
                        g.drawString("②建造“铁匠营”", 35, 90, 0);
                        g.drawString("③建造“弓箭”", 35, 105, 0);
                        g.drawString("④生产“弓兵”", 35, 120, 0);
                        g.drawString("7键退出演示！", 35, 135, 0);
                        // Zeroing the timer on every paint keeps it at 0 until # is pressed at
                        // step 9. The step 9 panel below is shown only while it stays 0.
                        stateTimer = 0L;
                    } else if (tutorialStep == 9 && stateTimer == 0L) {
                        drawPanel(g, 30, 25, 120, 55);
                        g.drawString("好了，你可以开始进", 35, 30, 0);
                        g.drawString("攻了。按#键为进攻。", 35, 45, 0);
                        g.drawString("7键退出演示！", 35, 60, 0);
                    } else if (tutorialStep == 10) {
                        drawPanel(g, 30, 25, 100, 40);
                        g.drawString("按*键为撤退。", 35, 30, 0);
                        g.drawString("7键退出演示！", 35, 45, 0);
                    } else if (tutorialStep == 11) {
                        drawPanel(g, 28, 25, 130, 92);
                        g.drawString("恭喜你已经顺利完成了", 33, 30, 0);
                        g.drawString("演示关卡的操作，可以", 33, 45, 0);
                        g.drawString("去真实的战场感受激烈", 33, 60, 0);
                        g.drawString("的“兵临城下”了。", 33, 75, 0);
                        g.drawString("7键退出演示！", 33, 90, 0);
                    } else if (tutorialStep == 12) {
                        drawPanel(g, 38, 84, 100, 40);
                        g.drawString("演示关卡结束。", 43, 89, 0);
                        g.drawString("任意键退出！", 43, 104, 0);
                    }
                    break;
                case 16:
                    drawTrialEnd(g);
                    break;
                case 17:
                    g.setColor(0, 0, 0);
                    // Fills 240x320, more than the 176x208 used elsewhere, so the notice covers
                    // the whole display on larger screens too.
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0xffffff);
                    g.drawString("系统将两次发送文", 88, 70, 17);
                    g.drawString("字短信，请连续按", 88, 100, 17);
                    g.drawString("确定键，即可继续", 88, 130, 17);
                    g.drawString("精彩游戏！", 88, 160, 17);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameMIDlet.exitGame();
        }
    }

    /**
     * Draws the world behind a black box from y 100. The offer text is wrapped on the first call
     * and appears from the next paint. Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, for the
     * two soft key labels. `drawMap` returns at once in this state, so only `world.render` shows
     * behind the box.
     */
    private void drawTrialEnd(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawMap(g);
        if (world != null) world.render(g);
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 100, 240, 320);
        if (popupLines == null) {
            popupLines = wrapText("游戏试玩结束，只需3元即可获得此游戏全部功能。");
        } else {
            g.setColor(0xffffff);
            for (int i = 0; i < popupLines.length; i++) {
                g.drawString(popupLines[i], 10, 120 + i * 20, 0);
            }
            g.drawString("立刻获得", 0, 204, 36);
            g.drawString("返回", 176, 204, 40);
        }
    }

    /**
     * Reduces h by 3 and draws a rounded gold border, a brown inner rectangle and a cream fill. It
     * leaves the colour black for the text that follows. For example, (30, 0, 130, 100) fills a
     * 127x94 area at (32, 2).
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        h -= 3;
        g.setColor(231, 190, 0);
        g.drawRoundRect(x, y, w, h, 4, 4);
        g.setColor(184, 107, 7);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(255, 255, 217);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setGrayScale(0);
    }

    /**
     * Releasing 1 or 3 stops map scrolling. Tutorial steps 5 and 6 advance only on release, so
     * each one needs a full press and release of the key it teaches.
     */
    public final void keyReleased(int keyCode) {
        int sk = keyCode;
        if (sk == KEY_NUM1 || sk == KEY_NUM3) {
            if (keyCode == KEY_NUM3 && tutorialStep == 5) tutorialStep = 6;
            else if (keyCode == KEY_NUM1 && tutorialStep == 6) tutorialStep = 7;
            scrolling = false;
        }
    }

    /**
     * The negative codes are raw device codes. As used here, -1 to -4 are the arrows, -5 is fire,
     * -6 confirms and -7 goes back, matching the labels drawn on screen.
     */
    public final void keyPressed(int keyCode) {
        try {
            switch (state) {
                case 0:
                    // Any key skips the splash.
                    state = 1;
                    stateTimer = System.currentTimeMillis();
                    releaseImages();
                    break;
                case 1:
                    loadImages();
                    openMenu(false);
                    break;
                case 2:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            switch (menuIndex) {
                                case 0:
                                    gameRunning = true;
                                    openLevelSelect();
                                    break;
                                case 1:
                                    // Entry 1 resumes the battle when a return from battle left
                                    // `levelUnlocked` set; otherwise it behaves like entry 0.
                                    if (levelUnlocked) {
                                        System.gc();
                                        state = 9;
                                    } else openLevelSelect();
                                    break;
                                case 2:
                                    loadHelpText(true);
                                    helpPage = 0;
                                    state = 14;
                                    break;
                                case 3:
                                    soundOn = GameMIDlet.soundEnabled;
                                    state = 13;
                                    break;
                                case 4:
                                    exiting = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -2:
                        case KEY_NUM8:
                            // Down and right move to the next entry and up and left to the
                            // previous one, wrapping over the five entries 0 to 4.
                            menuIndex++;
                            if (menuIndex > 4) menuIndex = 0;
                            GameMIDlet.instance.sound.playSound(0);
                            break;
                        case -3:
                        case -1:
                        case KEY_NUM2:
                            menuIndex--;
                            if (menuIndex < 0) menuIndex = 4;
                            GameMIDlet.instance.sound.playSound(0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (keyCode) {
                        case -7:
                            returnToMenu();
                            levelIndex = 0;
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            // Outside the demo, the chosen difficulty becomes `level` and the
                            // intro plays first. The demo skips the intro and loads at once.
                            if (!demoMode) {
                                level = levelIndex;
                                loadIntroText();
                                stateTimer = System.currentTimeMillis();
                            } else startLoading();
                            break;
                        case -2:
                        case KEY_NUM8:
                            levelIndex++;
                            if (levelIndex > levelCount - 1) levelIndex = 0;
                            break;
                        case -1:
                        case KEY_NUM2:
                            levelIndex--;
                            if (levelIndex < 0) levelIndex = levelCount - 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    // Fire or the left soft key skips the intro.
                    if (!introFinished && (keyCode == -6 || keyCode == -5)) startLoading();
                    break;
                case 5:
                    // After loading, any key enters battle or the tutorial and frees the loading
                    // images. `loadDone` is cleared so the next load has to set it again.
                    if (loadDone) {
                        if (!demoMode) {
                            state = 9;
                            panelImage = null;
                            armyImage = null;
                        } else {
                            state = 15;
                            panelImage = null;
                            armyImage = null;
                        }
                        loadDone = false;
                        loadStep = 0;
                    }
                    break;
                case 9:
                    handleBuildKey(keyCode);
                    break;
                case 10:
                    // The revive uses index 9, one past the nine shop entries, so payment code 10
                    // is sent and the revive branch below runs. The work runs on its own thread so
                    // the key handler returns while `sendPayment` runs.
                    if (defeated && (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5)) {
                        unitIndex = 9;
                        new Thread() {
                            public final synchronized void run() {
                                purchaseOk = false;
                                purchaseDone = false;
                                purchaseOk = purchaseManager.sendPayment(unitIndex + 1, true);
                                if (purchaseOk) {
                                    // Shop entries map to unit types; 7 adds gold, 8 wins the level, 9 revives
                                    int unitType = -1;
                                    // Shop entries 3 and 5 swap type numbers: entry 3 spawns type
                                    // 5 and entry 5 spawns type 3. Type 3 is the one `drawMap`
                                    // holds back while the world already has a general.
                                    switch (unitIndex) {
                                        case 0:
                                            unitType = 0;
                                            break;
                                        case 1:
                                            unitType = 1;
                                            break;
                                        case 2:
                                            unitType = 2;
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
                                            world.funds += 300;
                                            if (world.funds >= 9999) world.funds = 9999;
                                            break;
                                        case 8:
                                            showResult(0);
                                            break;
                                        case 9:
                                            // A paid revive clears the units on both sides,
                                            // refills `charge` to `chargeMax` and resumes the
                                            // battle.
                                            world.clearUnits();
                                            world.charge = world.chargeMax;
                                            castle.clearUnits();
                                            state = 9;
                                            break;
                                    }
                                    // If the world is already at its unit cap, the paid unit is
                                    // queued in `pendingSpawns` rather than lost.
                                    if (unitType != -1) {
                                        if (world.unitCount < world.unitCap) {
                                            world.spawnUnit(unitType, world);
                                            world.unitCount++;
                                        } else pendingSpawns[unitType]++;
                                    }
                                }
                                subState = 2;
                                purchaseDone = true;
                            }
                        }.start();
                        break;
                    }
                    // Leaving the result screen discards the world and castle, so the next game
                    // builds new ones.
                    if (keyCode == -7) {
                        world = null;
                        castle = null;
                        returnToMenu();
                    }
                    break;
                case 11:
                    if (subState == 0) {
                        if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                            // Wraps the chosen description to the screen width and starts it at y
                            // 180. The lower limit `-(lines - 6) * 25` stops the scroll once the
                            // last lines are in view; for example, 10 lines give a limit of -100.
                            descriptionLines = wrapText(unitDescriptions[unitIndex]);
                            subState = 1;
                            descriptionY = 180;
                            descriptionMinY = -(descriptionLines.length - 6) * 25;
                        } else if (keyCode == -7) openMenu(true);
                        else if (keyCode == -1) {
                            unitIndex--;
                            if (unitIndex < 0) unitIndex = unitNames.length - 1;
                        } else if (keyCode == -2) {
                            unitIndex++;
                            if (unitIndex >= unitNames.length) unitIndex = 0;
                        }
                    } else if (subState == 1) {
                        // Charges code `unitIndex + 1` (1 to 9) on its own thread. `repaint` then
                        // shows the list screen until the thread sets `subState` to 2.
                        if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                            purchaseDone = false;
                            purchaseOk = false;
                            new Thread() {
                                public final synchronized void run() {
                                    purchaseOk = false;
                                    purchaseDone = false;
                                    purchaseOk = purchaseManager.sendPayment(unitIndex + 1, true);
                                    if (purchaseOk) {
                                        int unitType = -1;
                                        switch (unitIndex) {
                                            case 0:
                                                unitType = 0;
                                                break;
                                            case 1:
                                                unitType = 1;
                                                break;
                                            case 2:
                                                unitType = 2;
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
                                                world.funds += 300;
                                                if (world.funds >= 9999) world.funds = 9999;
                                                break;
                                            case 8:
                                                showResult(0);
                                                break;
                                            case 9:
                                                world.clearUnits();
                                                world.charge = world.chargeMax;
                                                castle.clearUnits();
                                                state = 9;
                                                break;
                                        }
                                        if (unitType != -1) {
                                            if (world.unitCount < world.unitCap) {
                                                world.spawnUnit(unitType, world);
                                                world.unitCount++;
                                            } else pendingSpawns[unitType]++;
                                        }
                                    }
                                    subState = 2;
                                    purchaseDone = true;
                                }
                            }.start();
                            repaint();
                        } else if (keyCode == -7) {
                            descriptionLines = null;
                            subState = 0;
                        }
                    } else if (subState == 2 && purchaseDone) {
                        // After a report, a success returns to the battle and a failure returns to
                        // the list.
                        if (purchaseOk) state = 9;
                        else subState = 0;
                    }
                    break;
                case 12:
                    if (keyCode == -6 || keyCode == -7 || keyCode == -5) returnToMenu();
                    break;
                case 13:
                    // Confirming stores the toggled value in `GameMIDlet.soundEnabled` and the
                    // settings. Back discards it, and any arrow key flips it.
                    if (keyCode == -6 || keyCode == -5) {
                        GameMIDlet.soundEnabled = soundOn;
                        GameMIDlet.instance.settings.setSound(GameMIDlet.soundEnabled);
                        returnToMenu();
                    } else if (keyCode == -7) {
                        returnToMenu();
                    } else if (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6) {
                        soundOn = !soundOn;
                    }
                    break;
                case 14:
                    if (keyCode == -6 || keyCode == -5) {
                        returnToMenu();
                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                        // Pages are clamped to 0..3.
                        helpPage--;
                        if (helpPage <= 0) helpPage = 0;
                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                        helpPage++;
                        if (helpPage >= 3) helpPage = 3;
                    }
                    break;
                case 15:
                    handleGameKey(keyCode);
                    break;
                case 16:
                    // Sends up to two unlock payments, codes 11 and 12 taken from `savedProgress +
                    // 11`, saving progress after each. A failed send throws and ends the loop, and
                    // cancelling stops it before the next send. With both paid, the battle
                    // resumes; otherwise the menu opens. State 17 shows the notice while this
                    // runs.
                    if (keyCode == -5 || keyCode == -6) {
                        new Thread() {
                            public final synchronized void run() {
                                try {
                                    int attempts = 0;
                                    while (savedProgress < 2 && !loadCancelled) {
                                        boolean ok = purchaseManager.sendPayment(savedProgress + 11, true);
                                        if (!ok) throw new Exception();
                                        savedProgress++;
                                        saveProgress();
                                    }
                                } catch (Exception e) {}
                                if (loadCancelled) {
                                    openMenu(true);
                                    return;
                                }
                                if (savedProgress >= 2) {
                                    gameRunning = true;
                                    state = 9;
                                    return;
                                }
                                openMenu(true);
                            }
                        }.start();
                        state = 17;
                    } else if (keyCode == -7) {
                        openMenu(true);
                    }
                    break;
                case 17:
                    // Only requests the stop: the payment loop sees the flag before its next send
                    // and returns to the menu.
                    if (keyCode == -7) loadCancelled = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameMIDlet.exitGame();
        }
    }

    /**
     * Tutorial key handling. Each control works only once the tutorial reaches the step that
     * teaches it: 2/8 from step 3, 4/6 from 4, 3 from 5, 1 from 6, # from 9 and * from 10. At step
     * 11 any key moves to 12. At step 12 any key ends the demo and opens level select, and the key
     * is still handled below.
     */
    private void handleGameKey(int keyCode) {
        if (tutorialStep == 11) tutorialStep = 12;
        else if (tutorialStep == 12) {
            demoMode = false;
            openLevelSelect();
        }
        switch (keyCode) {
            case -7:
                demoMode = false;
                returnToMenu();
                return;
            // Key 7 leaves the demo at any step and opens difficulty selection, clearing
            // `demoMode` so the next start is a real battle.
            case KEY_NUM7:
                demoMode = false;
                openLevelSelect();
                return;
            case KEY_NUM9:
                return;
            case KEY_NUM1:
                if (tutorialStep < 6) return;
                scrolling = true;
                scrollKey = keyCode;
                return;
            case KEY_NUM3:
                if (tutorialStep < 5) return;
                scrolling = true;
                scrollKey = keyCode;
                return;
            case -1:
            case KEY_NUM2:
                if (tutorialStep < 3) return;
                // Coming back from the secondary list with up starts at the first primary item
                // here; the battle handler starts at the last one instead.
                if (!buildingMode) {
                    buildingMode = true;
                    selectionIndex = 0;
                } else {
                    buildingMode = true;
                    selectionIndex--;
                    if (selectionIndex < 0) selectionIndex = world.slotsPrimary.size() - 1;
                }
                updateSelection();
                return;
            case -2:
            case KEY_NUM8:
                if (tutorialStep < 3) return;
                if (!buildingMode) {
                    buildingMode = true;
                    selectionIndex = 0;
                } else {
                    buildingMode = true;
                    selectionIndex++;
                    if (selectionIndex >= world.slotsPrimary.size()) selectionIndex = 0;
                }
                updateSelection();
                return;
            case -3:
            case KEY_NUM4:
                if (tutorialStep < 4) return;
                // With an empty secondary list, left and right do nothing.
                if (world.slotsSecondary.size() > 0) {
                    if (buildingMode) {
                        buildingMode = false;
                        selectionIndex = 0;
                    } else {
                        buildingMode = false;
                        selectionIndex--;
                        if (selectionIndex < 0) selectionIndex = world.slotsSecondary.size() - 1;
                    }
                    updateSelection();
                    return;
                }
                break;
            case -4:
            case KEY_NUM6:
                if (tutorialStep < 4) return;
                if (world.slotsSecondary.size() > 0) {
                    if (buildingMode) {
                        buildingMode = false;
                        selectionIndex = 0;
                    } else {
                        buildingMode = false;
                        selectionIndex++;
                        if (selectionIndex >= world.slotsSecondary.size()) selectionIndex = 0;
                    }
                    updateSelection();
                    return;
                }
                break;
            case -5:
            case KEY_NUM5:
                // At step 0 this moves to step 1 and still starts a build. Steps 2 and 7 only
                // advance.
                if (tutorialStep == 0) tutorialStep = 1;
                else if (tutorialStep == 2) {
                    tutorialStep = 3;
                    return;
                } else if (tutorialStep == 7) {
                    tutorialStep = 8;
                    return;
                }
                Building item;
                if (buildingMode) item = (Building) world.slotsPrimary.elementAt(selectionIndex);
                else item = (Building) world.slotsSecondary.elementAt(selectionIndex);
                int type;
                if (item != null) type = item.tryStartBuild();
                else type = 0;
                // Steps 3 and 4 advance only when `tryStartBuild` returns 6 while the matching
                // list is selected: primary for step 3, secondary for step 4.
                if (tutorialStep == 3) {
                    if (buildingMode && type == 6) tutorialStep = 4;
                } else if (tutorialStep == 4) {
                    if (!buildingMode && type == 6) tutorialStep = 5;
                }
                break;
            case KEY_STAR:
                if (tutorialStep < 10) return;
                if (tutorialStep == 10) tutorialStep = 11;
                world.retreat();
                break;
            case KEY_POUND:
                if (tutorialStep < 9) return;
                // Records the press time at step 9 for the 2000 ms wait in `updateState`.
                if (tutorialStep == 9) stateTimer = System.currentTimeMillis();
                world.advance();
                return;
            default:
                break;
        }
    }

    /**
     * Battle keys, without tutorial gating. Switching lists with up or left lands on the last item
     * of the new list, while down or right lands on the first. Key 0 starts a repair and either
     * soft key opens the shop list.
     */
    private void handleBuildKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                scrolling = true;
                scrollKey = keyCode;
                break;
            case KEY_NUM3:
                scrolling = true;
                scrollKey = keyCode;
                break;
            case -1:
            case KEY_NUM2:
                if (!buildingMode) {
                    buildingMode = true;
                    selectionIndex = world.slotsPrimary.size() - 1;
                } else {
                    buildingMode = true;
                    selectionIndex--;
                    if (selectionIndex < 0) selectionIndex = world.slotsPrimary.size() - 1;
                }
                updateSelection();
                break;
            case -2:
            case KEY_NUM8:
                if (!buildingMode) {
                    buildingMode = true;
                    selectionIndex = 0;
                } else {
                    buildingMode = true;
                    selectionIndex++;
                    if (selectionIndex >= world.slotsPrimary.size()) selectionIndex = 0;
                }
                updateSelection();
                break;
            case -3:
            case KEY_NUM4:
                if (world.slotsSecondary.size() > 0) {
                    if (buildingMode) {
                        buildingMode = false;
                        selectionIndex = world.slotsSecondary.size() - 1;
                    } else {
                        buildingMode = false;
                        selectionIndex--;
                        if (selectionIndex < 0) selectionIndex = world.slotsSecondary.size() - 1;
                    }
                    updateSelection();
                }
                break;
            case -4:
            case KEY_NUM6:
                if (world.slotsSecondary.size() > 0) {
                    if (buildingMode) {
                        buildingMode = false;
                        selectionIndex = 0;
                    } else {
                        buildingMode = false;
                        selectionIndex++;
                        if (selectionIndex >= world.slotsSecondary.size()) selectionIndex = 0;
                    }
                    updateSelection();
                }
                break;
            case -5:
            case KEY_NUM5: {
                Building item;
                if (buildingMode) item = (Building) world.slotsPrimary.elementAt(selectionIndex);
                else item = (Building) world.slotsSecondary.elementAt(selectionIndex);
                if (item != null) {
                    item.tryStartBuild();
                }
                break;
            }
            case KEY_NUM9:
                break;
            case KEY_NUM7:
                break;
            case KEY_NUM0:
                world.startRepair();
                break;
            case -7:
            case -6:
                subState = 0;
                state = 11;
                unitIndex = 0;
                break;
            case KEY_STAR:
                world.retreat();
                break;
            case KEY_POUND:
                world.advance();
                break;
            default:
                break;
        }
    }

    // Moves the selection frame onto the chosen item and shows its description
    public final void updateSelection() {
        // An index outside the chosen `Vector` makes `elementAt` throw
        // `ArrayIndexOutOfBoundsException`. That is caught and printed below, leaving the frame
        // where it was.
        try {
            Building item;
            if (buildingMode) item = (Building) world.slotsPrimary.elementAt(selectionIndex);
            else item = (Building) world.slotsSecondary.elementAt(selectionIndex);
            if (item != null) {
                highlightX = item.x;
                highlightY = item.y;
                highlightWidth = item.width;
                highlightHeight = item.height;
                showMessage(item.description);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * `resetMenu` is true when coming back from a battle through the shop, trial end or payments.
     * It puts the cursor on entry 1 and sets `levelUnlocked`, so entry 1 resumes the kept world
     * and castle.
     */
    private void openMenu(boolean resetMenu) {
        if (menuImage == null) menuImage = loadImage("menu.png");
        if (menuTextImage == null) menuTextImage = loadImage("menuString.png");
        System.gc();
        state = 2;
        faceImage = null;
        gameOverImage = null;
        introFinished = false;
        if (resetMenu) {
            menuIndex = 1;
            levelUnlocked = true;
        }
    }

    /**
     * Unlike `openMenu`, this keeps `menuIndex` and `levelUnlocked` and also frees the images of
     * the settings, help and intro screens.
     */
    private void returnToMenu() {
        if (menuImage == null) menuImage = loadImage("menu.png");
        if (menuTextImage == null) menuTextImage = loadImage("menuString.png");
        System.gc();
        state = 2;
        faceImage = null;
        gameOverImage = null;
        settingsImage = null;
        helpImage = null;
        panelImage = null;
        introFinished = false;
    }

    /**
     * Draws the funds and the unit count over its cap on the status bar at y 154.
     */
    private void drawStats(Graphics g) {
        g.setColor(255, 255, 255);
        if (world != null) {
            g.drawString(world.funds + "", 50, 154, 0);
            g.drawString(world.unitCount + "/" + world.unitCap, 80, 154, 0);
        }
    }

    /**
     * Draws the visible tiles, then the world and castle layers, and releases at most one queued
     * unit per frame. It returns at once in any state other than 9 and 15.
     */
    private synchronized void drawMap(Graphics g) {
        if (state != 9 && state != 15) return;
        // The first visible column and row come from the offsets. 9 columns and 10 rows are drawn,
        // which covers the 176x208 screen plus partial tiles. For example, at x -156 and y -269
        // drawing starts at column 6 and row 11, and the loops also stop at the map's right and
        // bottom edges.
        final int col = -mapOffsetX / 24;
        final int row = -mapOffsetY / 24;
        int rightCol = col + 9 - 1;
        int bottomRow = row + 9;
        for (int y = row; y <= bottomRow && y < mapHeight; y++) {
            for (int x = col; x <= rightCol && x < mapWidth; x++) {
                int tile = mapTiles[y][x];
                if (tile == 0) continue;
                int drawX = x * 24 + mapOffsetX;
                int drawY = y * 24 + mapOffsetY;
                g.setClip(drawX, drawY, 24, 24);
                if (tile < 0) tile = -tile;
                g.drawImage(tileImages[tile - 1], drawX, drawY, 0);
            }
        }
        g.setClip(0, 0, 176, 208);
        // The world is drawn first, then the castle's units and castle on top.
        if (world != null && castle != null) {
            world.render(g, castle);
            world.renderUnits(g, castle);
            // Releases the first queued unit type, skipping type 3 while the world has a general
            // and type 6 while it has a marshal. Only one is released per frame, so a backlog
            // drains over several frames.
            if (world.unitCount < world.unitCap) {
                for (int i = 0; i < pendingSpawns.length; i++) {
                    if (pendingSpawns[i] <= 0) continue;
                    if (i == 3 && world.hasGeneral) continue;
                    if (i == 6 && world.hasMarshal) continue;
                    world.spawnUnit(i, world);
                    world.unitCount++;
                    pendingSpawns[i]--;
                    break;
                }
            }
        }
        if (castle != null && world != null) {
            castle.renderUnits(g, world);
            castle.render(g, world);
        }
    }

    /**
     * Short messages (up to two lines) start at their final position: -30 * 2 = -60, which puts
     * the first line at y 172, the top of the clip. Longer ones start at -40 (y 182) and scroll to
     * `-lines * 15 * messageSpeed`. For example, four lines end at -120 (y 142) after 80 frames.
     */
    public final void showMessage(String text) {
        wrapMessage(text);
        messageOffset = 0;
        if (messageLines.length > 2) {
            messageOffset = -40;
            messageMinOffset = -messageLines.length * 15 * messageSpeed;
        } else {
            messageOffset = -30 * messageSpeed;
            messageMinOffset = messageOffset;
        }
        messageVisible = true;
        messageStartTime = System.currentTimeMillis();
    }

    /**
     * 0 means victory and 1 means defeat; the image is chosen from that number. Winning level 3
     * shows the victory image with no text. Winning any other level records the unlock in the
     * settings, and `levelUnlocked` is cleared so menu entry 1 goes to level select.
     */
    public final void showResult(int result) {
        defeated = result == 1;
        resultMessage = result == 0 ? "胜利！" : "失败！";
        if (level == 3 && result == 0) {
            gameOverImage = loadImage("gameOver0.png");
            resultMessage = "";
        } else {
            gameOverImage = loadImage("gameOver" + result + ".png");
        }
        state = 10;
        System.gc();
        levelUnlocked = false;
        if (level != 3 && result == 0) GameMIDlet.instance.settings.markUnlocked(level);
    }

    /**
     * A false flag leaves `helpLines` as it was.
     */
    private void loadHelpText(boolean flag) {
        if (flag) helpLines = new String[] {
                "名称:兵临城下",
                "版本:1.1",
                "制作:示例工作室",
                "",
                "背景说明:",
                "隋朝末年，徭役繁重，兵",
                "役无休无止，中原大地民",
                "不聊生，纷纷起而反抗，",
                "农民起义烽火遍布全国。",
                "公元651年，隋炀帝任命",
                "唐国公李渊为宣慰大使，",
                "赴山西镇压农民起义。",
                "然李渊之子李世民怀有正",
                "义之心，极力劝父推翻隋",
                "朝领兵起义。是年，李渊",
                "与突厥战败，隋帝要制之",
                "死罪，终李渊下定反隋决",
                "心。大业十三年六月，李",
                "渊起兵太原，是年十月，",
                "李渊军占太原、纳婴城、",
                "破西河、取霍邑、围河东、",
                "入关中，一路无阻，人民",
                "纷纷投往。十一月，李世",
                "民携李渊大军二十万直指",
                "长安！隋朝统治摇摇欲坠",
                "此长安城之役，乃决定之",
                "战。让战马扬蹄、战士举",
                "戈，向长安都城进军吧。",
                "",
                "操作说明:",
                "上下键:选择建筑物。",
                "左右键:选择兵种。",
                "#键:进攻。",
                "*键:后退。",
                "1键:向左上移动屏幕。",
                "3键:向右下移动屏幕。",
                "0键:维修城堡。",
                "初、中、高级都获胜，",
                "才能激活死亡级关卡。"
        };
    }

    private void loadIntroText() {
        introLines = new String[] {
                "隋朝末年，徭役繁重，兵",
                "役无休无止，中原大地民",
                "不聊生，纷纷起而反抗，",
                "农民起义烽火遍布全国。",
                "公元651年，隋炀帝任命",
                "唐国公李渊为宣慰大使，",
                "赴山西镇压农民起义。",
                "然李渊之子李世民怀有正",
                "义之心，极力劝父推翻隋",
                "朝领兵起义。是年，李渊",
                "与突厥战败，隋帝要制之",
                "死罪，终李渊下定反隋决",
                "心。大业十三年六月，李",
                "渊起兵太原，是年十月，",
                "李渊军占太原、纳婴城、",
                "破西河、取霍邑、围河东、",
                "入关中，一路无阻，人民",
                "纷纷投往。十一月，李世",
                "民携李渊大军二十万直指",
                "长安。隋朝统治摇摇欲坠",
                "此长安城之役，乃决定之",
                "战。让战马扬蹄、战士举",
                "戈，向长安都城进军吧。"
        };
        state = 4;
    }

    /**
     * Fills lines greedily up to `textWidth` (110 px). The character that would overflow starts
     * the next line, unless it is one of four punctuation marks, which is then dropped. Empty text
     * yields one empty line.
     */
    private void wrapMessage(String text) {
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (font.stringWidth(sb.toString() + text.charAt(i)) > textWidth) {
                lines.addElement(sb.toString());
                sb.delete(0, sb.toString().length());
                // Punctuation that would start a new line is dropped
                if (text.charAt(i) != '。' && text.charAt(i) != '、' && text.charAt(i) != '，' && text.charAt(i) != '！') {
                    sb.append(text.charAt(i));
                }
            } else sb.append(text.charAt(i));
        }
        lines.addElement(sb.toString());
        messageLines = new String[lines.size()];
        lines.copyInto(messageLines);
    }

    /**
     * Reads the first byte of record 1 of the "sms" store; if nothing is stored, `savedProgress`
     * keeps its value.
     */
    public final synchronized void loadProgress() {
        byte[] data = accessRecordStore(true, null, "sms");
        if (data != null) savedProgress = data[0];
    }

    /**
     * Stores `savedProgress` as a single-byte record.
     */
    public final synchronized void saveProgress() {
        accessRecordStore(false, new byte[]{savedProgress}, "sms");
    }

    /**
     * A write deletes the store first, so the reopened store is empty and `addRecord` creates
     * record 1 afresh. `setRecord` is reached only if the delete failed. A read returns record 1,
     * or null when the store is empty. Any RMS exception is swallowed and gives null, and a write
     * with null data returns at once.
     */
    private static byte[] accessRecordStore(boolean readMode, byte[] data, String storeName) {
        byte[] result = null;
        if (data == null && !readMode) return null;
        if (!readMode) try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {}
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                if (!readMode) store.addRecord(data, 0, data.length);
            } else {
                if (readMode) result = store.getRecord(1);
                else store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        return result;
    }

    // Splits text into lines at most 156 pixels wide; '|' forces a line break
    private String[] wrapText(String text) {
        // Unlike `wrapMessage`, the overflowing character is kept at the start of the next line.
        // Two '|' in a row produce an empty line, and the trailing text is always added, so empty
        // input gives one empty line.
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (font.stringWidth(sb.toString() + text.charAt(i)) <= 156 && text.charAt(i) != '|') {
                sb.append(text.charAt(i));
            } else {
                lines.addElement(sb.toString());
                sb.delete(0, sb.toString().length());
                if (text.charAt(i) != '|') sb.append(text.charAt(i));
            }
        }
        lines.addElement(sb.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Looks the name up from the resource root. On an `IOException` it prints the name and returns
     * null.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            System.out.println("Load Image error!" + name);
            return null;
        }
    }

}
