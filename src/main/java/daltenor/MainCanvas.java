/*
 * Runs a tile-laying train game on a full-screen MIDP canvas. A background thread ticks about
 * every 200 ms: it runs the handler for the current byte-coded state and then asks for a repaint,
 * while keyPressed stores one key for the next tick to consume. Screens that need an image take
 * two ticks: the first loads the image and sets loaded, the second pauses and moves on, and
 * setState clears loaded for the next screen. During play the player drops tiles from a three-slot
 * tray onto a 7x7 grid while the inner Train class follows the path bits packed into each tile. A
 * crash or the time limit leads to the lose screen; leaving the board from a cell holding 11 leads
 * through nine sub-missions per mission and three missions to the win screen. Scores are kept in
 * descending order in a five-record RMS store.
 */
package daltenor;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static fields hold the game state, board and progress. Both paint and the tick loop lock this
 * canvas, so a paint never runs in the middle of a tick.
 */
public class MainCanvas extends FullCanvas implements Runnable, GameConstants {

    /**
     * Some code compares state codes by number. hideNotify treats anything below stateMenu as a
     * splash state, and loadSplash adds 1 to step from stateSplash to stateSplashWait to
     * stateMenu, so these three must stay 1, 2 and 3 in that order.
     */
    private static final byte stateSplash = 1;
    private static final byte stateSplashWait = 2;
    private static final byte stateMenu = 3;
    private static final byte stateContinue = 4;
    private static final byte stateGame = 5;
    private static final byte stateHelp = 6;
    private static final byte stateAbout = 7;
    private static final byte stateSaveScore = 8;
    public static final byte stateLose = 9;
    private static final byte stateMissionStart = 10;
    private static final byte stateNextSubMission = 11;
    private static final byte stateMissionComplete = 12;
    private static final byte stateSettings = 13;
    private static final byte stateHighScore = 14;
    private static final byte stateMissionIntro = 15;
    private static final byte stateWin = 16;

    /**
     * Every transition made through here clears loaded, so the new state's handler runs its
     * first-tick loading branch. The few places that assign state directly skip that reset.
     */
    private void setState(int newState) {
        state = (byte) newState;
        loaded = false;
    }
    /**
     * Counts ticks since resetMission. updateGame ends the round once it passes 1800, and paintHud
     * derives the countdown from it.
     */
    private int gameTicks;
    /**
     * Entry 0 also shows whether a game is in progress. It holds the start label until
     * continueLoading puts in the continue label, and showResultScreen puts the start label back.
     * The menu and settings code test it with ==, which works because both sides are the same
     * string literal and Java interns literals.
     */
    public static String[] menuItems = new String[]{"开始游戏",
        "系统设置", "游戏帮助", "关于游戏", "高分排行", "退出游戏"};
    public Image splashImage;
    public Thread thread;
    public static byte state;
    /**
     * Set by a state's first-tick branch once its resources are ready. The second tick sees it
     * true, waits, and moves on.
     */
    private boolean loaded;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * loadScores fills this from records 1 to 5 in rank order. It stays all zero if the store has
     * never been written.
     */
    private int[] highScores;
    /**
     * The constructor starts it true. When it is set, finished games save their score and initGame
     * restarts from mission 1. When it is clear, progress carries over and no score is saved.
     */
    private static boolean competitiveMode;
    private static int score;
    private Random random;
    private Train train;
    /**
     * Five items that can be picked up. resetMission deactivates all of them, and each level
     * places only the ones it uses.
     */
    private Cursor items[];
    /**
     * When false, left and right move trayCursor over the tray. When true, the arrow keys move the
     * gridRow/gridCol box over the board.
     */
    private boolean placingTrack;
    /**
     * Index into tray, which handleGameKey keeps between 0 and tray.length - 1.
     */
    public static byte trayCursor;
    /**
     * Position of the placement box, each coordinate 0 to 6; resetMission puts it back at the
     * top-left.
     */
    private byte gridRow;
    private byte gridCol;
    /**
     * Holds one key code, cast to byte, from keyPressed until the current state's handler consumes
     * it and writes UNSET. A second press before the next tick overwrites the first.
     */
    private static byte pendingKey;
    private static byte menuIndex;
    /**
     * Index of the first help or about line shown. It is reset to 0 whenever either screen is
     * opened from the menu.
     */
    private static byte scrollOffset;
    /**
     * Tile removals left this round. resetMission sets it to 3, and each accepted KEY_NUM2 in
     * placing mode uses one.
     */
    private static byte spareTracks;
    /**
     * Board cells are indexed [row][col]. Values 0 to 8 can be placed and removed by the player.
     * Cells holding 9 or 10 are drawn a second time over the train. The train arrives only when it
     * runs off the board from a cell holding 11. Every non-empty value is used as an index into
     * TrackTile.types.
     */
    private static byte grid[][];
    /**
     * Three tile codes offered to the player. A slot gets a new random code from 0 to 8 each time
     * its tile is placed.
     */
    private static byte tray[];
    /**
     * Ranges 0 to 2 during play and becomes 3 after the last mission is won. It is static, so
     * progress survives leaving to the menu.
     */
    private static byte missionIndex;
    /**
     * Ranges 0 to 8 within a mission.
     */
    private static byte subMissionIndex;
    /**
     * Holds the mission intro picture, and later the mission-complete picture.
     */
    private Image missionImage;
    private Image resultImage;
    /**
     * Flat (row, col) pairs for every cell holding 9 or 10. resetMission rebuilds it so paintGrid
     * can draw those cells over the train without scanning the grid again.
     */
    private byte railCells[];

    /**
     * Menu exit. In competitive mode the current score is saved first, then the MIDlet is asked to
     * quit.
     */
    private void saveAndExit() {
        if (competitiveMode) {
            saveScores();
        }
        DalteNorMIDlet.quit();
    }

    /**
     * Runs the current state's handler and repeats while the handler changes state, so a
     * transition takes effect in the same tick. For example, beginMission switches to stateGame
     * and the loop runs updateGame at once. A handler that only loads or waits leaves state
     * unchanged and ends the loop.
     */
    private synchronized void dispatchState() {

        int i = 0;
        byte p;
        do {
            // Stops states from bouncing back and forth: after more than five handler runs in one
            // tick, the MIDlet is asked to quit.
            if (++i > 5) {
                DalteNorMIDlet.quit();
            }
            switch (p = state) {

                case stateSplash:
                case stateSplashWait:
                    loadSplash();
                    break;

                case stateMenu:
                    handleMenuKey();
                    break;

                case stateContinue:
                    continueLoading();
                    break;

                case stateGame:
                    updateGame();
                    break;

                case stateHelp:
                case stateAbout:
                    updateScrollList();
                    break;

                case stateSettings:
                    updateSettings();
                    break;

                case stateHighScore:
                    updateHighScore();
                    break;

                case stateMissionIntro:
                    loadMissionIntro();
                    break;

                case stateMissionStart:
                    beginMission();
                    break;

                case stateNextSubMission:
                    advanceSubMission();
                    break;

                case stateMissionComplete:
                    finishMission();
                    break;

                case stateWin:
                case stateLose:
                    showResultScreen();
                    break;

                case stateSaveScore:
                    saveAndExit();
                    break;
            }
        } while (state != p);
    }

    /**
     * Handles the win and lose screens. The first tick loads the matching picture, saves the score
     * in competitive mode, and resets the menu label and score so the next start builds a new
     * game. The second tick waits a second and returns to the menu.
     */
    private void showResultScreen() {
        if (!loaded) {
            try {
                if (state == stateWin) {
                    this.resultImage = Image.createImage("/Image/win.png");
                } else {
                    this.resultImage = Image.createImage("/Image/lose.png");
                }
            } catch (Exception ignored) {
            }
            if (competitiveMode) {
                saveScores();
            }
            menuItems[0] = "开始游戏";
            score = 0;
            loaded = true;
        } else {
            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
            // Assigned directly rather than through setState, so loaded stays true; the menu does
            // not read it.
            state = stateMenu;
        }
    }

    /**
     * Shows the two splash pictures in turn, each loaded on one tick and held for about a second
     * on the next. If loading throws, the exception is swallowed and loaded stays false, so the
     * load is tried again every tick.
     */
    private void loadSplash() {
        try {
            if (!loaded) {
                // The file name includes the state number, so stateSplash loads l1.png and
                // stateSplashWait loads l2.png. The last image loaded stays in splashImage and is
                // reused behind the menu and the loading screen.
                splashImage = Image.createImage("/Image/l" + state + ".png");
                loaded = true;
            } else {
                Thread.sleep(1000L);
                // Steps from 1 to 2, then from 2 to 3, which is stateMenu.
                setState(state + 1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The first splash has a white background, the second the menu's dark grey.
     */
    private void paintSplash(Graphics graphics) {
        if (state == stateSplash) {
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(25, 26, 27);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Subtraction binds tighter than the shift, so the top edge is (screenHeight - image
        // height) / 2. A 208-pixel screen and a 100-pixel image give 54, which centres the picture
        // vertically.
        graphics.drawImage(splashImage, screenWidth >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    private void handleMenuKey() {
        // UNSET is the "no key pending" marker used throughout this class.
        if (pendingKey != UNSET) {
            switch (pendingKey) {

                case KEY_SOFT_LEFT:
                    // Cases follow the menuItems order: 0 start or continue, 1 settings, 2 help, 3
                    // about, 4 high scores, 5 exit.
                    switch (menuIndex) {

                        case 5:
                            setState(stateSaveScore);
                            break;

                        case 2:
                            scrollOffset = 0;
                            setState(stateHelp);
                            break;

                        case 4:
                            loadScores();
                            setState(stateHighScore);
                            break;

                        case 0:
                            // With no game in progress this goes through stateContinue, which
                            // builds the game. Otherwise it goes straight to stateGame and resumes
                            // the paused round without any reset.
                            if (menuItems[0] == "开始游戏") {
                                setState(stateContinue);
                            } else {
                                setState(stateGame);
                            }
                            break;

                        case 1:
                            setState(stateSettings);
                            break;

                        case 3:
                            scrollOffset = 0;
                            setState(stateAbout);
                            break;
                    }
                    break;

                case KEY_RIGHT:
                    // Right from the last entry, index 5, wraps to 0, and left from 0 wraps back
                    // to 5.
                    if (menuIndex < menuItems.length - 1) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                    break;

                case KEY_LEFT:
                    if (0 < menuIndex) {
                        menuIndex--;
                    } else {
                        menuIndex = (byte) (menuItems.length - 1);
                    }
                    break;
            }
            pendingKey = UNSET;
        }
    }

    /**
     * Draws the backdrop centred on both axes, with the selected entry between arrow marks near
     * the bottom.
     */
    private void paintMenu(Graphics graphics) {
        graphics.setColor(25, 26, 27);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(149, 244, 255);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        graphics.drawString("< " + menuItems[menuIndex] + " >", screenWidth >> 1, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The first tick sets up a new game and relabels menu entry 0 so later selections resume. The
     * second tick waits half a second and moves to the mission intro.
     */
    private void continueLoading() {
        if (!loaded) {
            initGame();
            menuItems[0] = "继续游戏";
            loaded = true;
        } else {
            try {
                // This sleep runs while run holds the canvas lock, so paint cannot run during the
                // pause. The wait screen painted on the previous tick stays on display.
                Thread.sleep(500L);
            } catch (Exception ignored) {
            }
            setState(stateMissionIntro);
        }
    }

    /**
     * Wait screen shown between the two continueLoading ticks. The text is placed at fixed pixel
     * coordinates, not positions derived from the screen size.
     */
    private void paintLoading(Graphics graphics) {
        graphics.setColor(25, 26, 27);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 0);
        graphics.drawString("请等待", 70, 110, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the intro picture (b1 to b3 for missionIndex 0 to 2) and calls TrackTile.loadIcon with
     * the mission index, then after a one-second pause starts the round. If either load throws,
     * loaded stays false and both are tried again next tick.
     */
    private void loadMissionIntro() {
        if (!loaded) {
            try {
                missionImage = Image.createImage("/Image/b" + (missionIndex + 1) + ".png");
                TrackTile.loadIcon(missionIndex);
                loaded = true;
            } catch (Exception ignored) {
            }
        } else {
            try {
                Thread.sleep(1000L);
                setState(stateMissionStart);
            } catch (Exception ignored) {

            }
        }
    }
    /**
     * Shows mission and sub-mission as 1-based numbers; for example, missionIndex 0 and
     * subMissionIndex 2 read as 1--3.
     */
    private void paintMissionIntro(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(missionImage, 23, 25, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString("任务:" + (missionIndex + 1) + "--" + (subMissionIndex + 1), screenWidth >> 1, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
        } catch (Exception ex) {
            System.out.println("mission paint err: " + ex);
        }
    }

    /**
     * Lays out the level for the current indices and enters play. dispatchState then runs the
     * first game tick straight away.
     */
    private void beginMission() {
        resetMission();
        setState(stateGame);
    }

    /**
     * One game tick, with the checks in this order: the back key, the time limit, the train's
     * result from the previous tick. Keys, item pickups and movement are handled only if play
     * continues after those checks.
     */
    private void updateGame() {
        try {
            // Returns to the menu and leaves the round as it is. Menu entry 0 now reads continue,
            // so choosing it resumes here.
            if (pendingKey == KEY_SOFT_LEFT) {
                setState(stateMenu);
                pendingKey = UNSET;
                return;
            }

            // The post-increment compares the old count, so the round is lost on the tick when the
            // counter already stood at 1801.
            if (gameTicks++ > 1800) {
                setState(stateLose);
                return;
            }

            // Reads the phase that Train.update set on the previous tick. A crash or arrival
            // changes state, and the rest of the tick is skipped so a finished round takes no more
            // input.
            checkTrainStatus();
            if (state != stateGame) {
                return;
            }
            handleGameKey();
            // An item on the train's cell is taken for 10 points, and the train waits in
            // phaseHalted for 40 ticks.
            for (int i = 0; i < 5; i++) {
                if (train.collidesWith(items[i])) {
                    train.setPhase(Train.phaseHalted);
                    items[i].active = 0;
                    score += 10;
                }
            }

            // Pickups are checked before the train moves, against the cell it has already
            // committed to in cellRow and cellCol.
            train.update();
            for (int i = 0; i < 5; i++) {
                items[i].update();
            }
        } catch (Exception ex) {
            System.out.println("game update err: " + ex);
        }
    }

    private void paintGame(Graphics g) {
        try {
            paintBackground(g);

            paintTray(g);

            paintSpareCount(g);
            paintGrid(g);

            paintHud(g);

            paintItems(g);
        } catch (Exception ex) {
            System.out.println("game paint err: " + ex);
        }

    }

    /**
     * Bottom status bar with the score and the time remaining.
     */
    private void paintHud(Graphics g) {
        g.setColor(0x2020F0);
        g.fillRect(0, screenHeight - 20, screenWidth, 20);

        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        System.out.println("time: " + gameTicks);
        // Remaining time is shown as minutes:seconds at 300 ticks per minute and 5 per second,
        // one tick each 200 ms, without zero-padding. 1800 left shows 6:0, and 305 left shows 1:1.
        g.drawString("分数 " + score + "  时间 " + ((1800 - gameTicks) / (5 * 60)) + ":" + (((1800 - gameTicks) / 5) % 60), screenWidth >> 1, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Sub-missions run from 0 to 8, nine per mission. Arriving at 0 to 7 builds the next layout
     * and play continues at once. Arriving at 8 goes to the mission-complete screen instead.
     */
    private void advanceSubMission() {
        if (subMissionIndex < 8) {
            subMissionIndex++;
            resetMission();
            setState(stateGame);
        } else {
            setState(stateMissionComplete);
        }
    }

    /**
     * Mission-complete screen. It loads the mission's picture (p1 to p3), then after a pause moves
     * to the next mission's intro at sub-mission 0, or to the win screen after the third mission.
     * loaded is set even when the picture fails to load, so a missing file does not hold the
     * screen.
     */
    private void finishMission() {
        if (!loaded) {
            try {
                missionImage = Image.createImage("/Image/p" + (missionIndex + 1) + ".png");
            } catch (IOException ignored) {
            }
            loaded = true;
        } else {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
            subMissionIndex = 0;
            missionIndex++;
            // missionIndex only reaches 3 here. initGame treats that value as a finished campaign
            // and starts over.
            if (missionIndex > 2) {
                setState(stateWin);
            } else {
                setState(stateMissionIntro);
            }
        }
    }

    /**
     * Prepares a new game. It resets the score and, in the cases below, the mission progress, then
     * creates the train, items, tray and board the first time only.
     */
    private void initGame() {
        score = 0;
        // Mission progress is reset in competitive mode, or once the last mission is won.
        // Otherwise a new game starts at the stored missionIndex and subMissionIndex.
        if (competitiveMode || missionIndex > 2) {
            missionIndex = 0;
            subMissionIndex = 0;
        }

        // The objects are created on the first call only, and later games reuse them. resetMission
        // clears the board, items and train each round, but the tray keeps its current tiles.
        if (random != null) {
            return;
        }
        random = new Random();
        train = new Train();

        items = new Cursor[5];
        for (int i = 0; i < 5; i++) {
            items[i] = new Cursor();
        }
        // Starts as three zeros, so the first tiles offered are all code 0.
        tray = new byte[3];

        // The board is indexed [row][col], and NO_INDEX (-1) marks an empty cell.
        grid = new byte[7][7];
    }

    /**
     * Background colour per mission; any other index gives black.
     */
    private void paintBackground(Graphics g) {
        int color = 0;
        switch (missionIndex) {
            case 0:
                color = 0x88CB33;
                break;
            case 1:
                color = 0x9E6F3F;
                break;
            case 2:
                color = 0x4286BA;
                break;
        }
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws frame 5 of the shared blink sprite as an icon, followed by the number of removals
     * left.
     */
    private void paintSpareCount(Graphics g) {
        Cursor.blinkSprite.draw(g, 115, 0, 5);
        g.setColor(0xffff00);
        g.drawString("×", 135, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + spareTracks, 150, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Settings screen. It shows the current mode and the soft-key labels; updateSettings does the
     * toggling.
     */
    private void paintSettings(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        paintTitleBar("游戏设置", graphics);
        graphics.setColor(0xffff00);

        if (competitiveMode) {
            graphics.drawString("模式[竞技]", 20, 45, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("模式[娱乐]", 20, 45, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(0xffffff);
        graphics.drawString("返回", screenWidth - 2,
                screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString("更改", 26,
                screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void paintItems(Graphics graphics) {
        for (int i = 0; i < 5; i++) {
            items[i].paint(graphics);
        }
    }

    /**
     * Turns the train's end phases into screen changes. A crash loses the round; an arrival scores
     * 10 and moves to the next sub-mission. Other phases leave the state as it is.
     */
    private void checkTrainStatus() {
        switch (train.phase) {
            case Train.phaseCrashing:
                setState(stateLose);
                break;
            case Train.phaseArrived:
                setState(stateNextSubMission);
                score += 10;
                break;
        }
    }

    /**
     * Draws the board in mission colours in this order: every cell except 9 and 10 (tiles via
     * TrackTile, empty cells as a 19-pixel square), then the train, then the 9 and 10 cells from
     * railCells, then the placement box.
     */
    private void paintGrid(Graphics graphics) {
        int cellY = ORIGIN_Y;
        int color = 0;
        switch (missionIndex) {
            case 0:
                color = 0xCBCB55;
                break;
            case 1:
                color = 0xAF7C5A;
                break;
            case 2:
                color = 0x77BBEE;
                break;
        }
        graphics.setColor(color);
        for (int row = 0; row < 7; row++) {
            int cellX = ORIGIN_X;
            for (int col = 0; col < 7; col++) {
                if (grid[row][col] != 9 && grid[row][col] != 10) {
                    if (grid[row][col] != NO_INDEX) {
                        TrackTile.draw(graphics, cellX, cellY,
                                grid[row][col]);
                    } else {
                        graphics.fillRect(cellX, cellY, 19, 19);
                    }
                }
                cellX += CELL_SIZE;
            }
            cellY += CELL_SIZE;
        }

        train.paint(graphics);
        // rail tiles are drawn after the train so they cover it
        int railCount = railCells.length >> 1;
        for (int n = 0; n < railCount; n++) {
            byte row = railCells[n << 1];
            byte col = railCells[(n << 1) + 1];
            TrackTile.draw(graphics, ORIGIN_X + col * CELL_SIZE,
                    ORIGIN_Y + row * CELL_SIZE, grid[row][col]);
        }

        // The black box marks gridRow and gridCol only while placingTrack is true. In tray mode,
        // the red box in paintTray marks trayCursor instead.
        if (placingTrack) {
            graphics.setColor(0);
            graphics.drawRect(gridCol * CELL_SIZE + ORIGIN_X,
                    gridRow * CELL_SIZE + ORIGIN_Y, CELL_SIZE, CELL_SIZE);
        }
    }

    /**
     * Fills the whole screen in orange, then draws a darker 22-pixel bar with the title. The
     * caller sets the font first.
     */
    private void paintTitleBar(String title, Graphics graphics) {
        graphics.setColor(0xff5a00);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xbb4400);
        graphics.fillRect(0, 0, screenWidth, 22);
        graphics.setColor(0xffff00);
        graphics.drawString(title, 2, 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handles only the right soft key. Any other key stays in pendingKey until a later state
     * consumes it or it is overwritten.
     */
    private void updateHighScore() {
        if (pendingKey == KEY_SOFT_RIGHT) {
            setState(stateMenu);
            pendingKey = UNSET;
        }
    }

    /**
     * Shared by the help and about screens. It picks the line count for the current screen,
     * scrolls one line per key press, and clears the key.
     */
    private void updateScrollList() {
        if (pendingKey != UNSET) {
            int lineCount = state == stateHelp ? helpText.length : creditText.length;
            switch (pendingKey) {

                case KEY_SOFT_RIGHT:
                    // Set directly, so loaded keeps its value; the menu does not read it.
                    state = stateMenu;
                    break;

                case KEY_DOWN:
                    // Scrolling down stops once scrollOffset + 7 equals the line count. With 10
                    // lines, the largest offset is 3.
                    if (scrollOffset + 7 < lineCount) {
                        scrollOffset++;
                    }
                    break;

                case KEY_UP:
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    break;
            }
            pendingKey = UNSET;
        }
    }

    /**
     * Reads the five ranked scores that saveScores writes. Opening without create throws if the
     * store has never been written; the exception is swallowed and highScores keeps its previous
     * values.
     */
    private void loadScores() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("score", false);
            if (recordstore == null || recordstore.getNumRecords() == 0) {
                return;
            }
            try {
                DataInputStream dataInputStream = null;
                // Each record holds one big-endian int. readInt decodes it the same way saveScores
                // builds it.
                for (int i = 1; i <= 5; i++) {
                    dataInputStream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(i)));
                    highScores[i - 1] = dataInputStream.readInt();
                }
                dataInputStream.close();
                recordstore.closeRecordStore();
            } catch (Exception ex) {
                System.out.println("get score err: " + ex);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Inserts score into a descending top-five list stored as records 1 to 5, each a 4-byte
     * big-endian int.
     */
    private void saveScores() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(score);
            // DataOutputStream writes the int big-endian, so these are the same four bytes that
            // the loop below decodes.
            byte scoreBytes[] = byteArrayOutputStream.toByteArray();

            byteArrayOutputStream.close();
            dataOutputStream.close();
            RecordStore recordstore = RecordStore.openRecordStore("score", true);

            // Pads a new or short store with zero records, so there are at least five slots to
            // rank against.
            while (recordstore.getNumRecords() < 5) {
                recordstore.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
            }

            int j = recordstore.getNumRecords();
            for (int i = 1; i <= j; i++) {
                byte record[] = recordstore.getRecord(i);
                // Rebuilds the stored int from its four bytes, most significant byte first.
                int stored = ((record[0] & 0xff) << 24) | ((record[1] & 0xff) << 16)
                        | ((record[2] & 0xff) << 8) | (record[3] & 0xff);
                // The new score goes into the first slot holding a smaller score. An equal score
                // does not displace the older one, and a score that beats no slot is not stored.
                if (score > stored) {
                    // Moves slots i to j - 1 down one place and drops the last. Example: stored
                    // 50, 30, 20, 0, 0 with score 25 gives i = 3; slot 5 takes 0, slot 4 takes 20,
                    // and slot 3 becomes 25, leaving 50, 30, 25, 20, 0.
                    for (int l = j; l > i; l--) {
                        recordstore.setRecord(l, recordstore.getRecord(l - 1), 0, 4);
                    }

                    recordstore.setRecord(i, scoreBytes, 0, 4);
                    break;
                }
            }

            recordstore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("save scroe err: " + ex);
        }
    }

    /**
     * Settings input. The right soft key returns to the menu; the left soft key or the centre key
     * toggles the mode.
     */
    private void updateSettings() {
        if (pendingKey != UNSET) {
            switch (pendingKey) {

                case KEY_SOFT_RIGHT:
                    setState(stateMenu);
                    break;

                case KEY_SOFT_LEFT:
                case KEY_CENTRE:
                    // The mode can change only while no game is in progress. Switching also resets
                    // mission progress and score, so the new mode starts from mission 1.
                    if (menuItems[0] == "开始游戏") {
                        competitiveMode = !competitiveMode;
                        missionIndex = 0;
                        subMissionIndex = 0;
                        score = 0;
                    }
                    break;
            }
            pendingKey = UNSET;
        }
    }

    /**
     * Play input. KEY_NUM1 or KEY_NUM3 enters placing mode; pressed again, it drops the selected
     * tray tile on an empty grid cell and leaves placing mode. KEY_NUM4 or KEY_NUM6 leaves placing
     * mode without placing, and KEY_NUM2 clears a cell. Movement keys move the grid box while
     * placing and the tray cursor otherwise; up and down do nothing in tray mode. pendingKey is
     * cleared at the end whatever the key.
     */
    private void handleGameKey() {
        switch (pendingKey) {

            case FullCanvas.KEY_NUM9:
            case KEY_RIGHT:
                if (placingTrack) {
                    // Incrementing and then stepping back keeps gridCol at most 6. The same
                    // pattern bounds trayCursor and gridRow.
                    if (++gridCol >= 7) {
                        gridCol--;
                    }
                } else if (++trayCursor >= tray.length) {
                    trayCursor--;
                }
                break;

            case FullCanvas.KEY_NUM7:
            case KEY_LEFT:
                if (placingTrack) {
                    if (gridCol > 0) {
                        gridCol--;
                    }
                } else if (trayCursor > 0) {
                    trayCursor--;
                }
                break;

            case KEY_DOWN:
            case FullCanvas.KEY_NUM8:
                if (placingTrack && ++gridRow >= 7) {
                    gridRow--;
                }
                break;

            case KEY_UP:
            case FullCanvas.KEY_NUM5:
                if (placingTrack && gridRow > 0) {
                    gridRow--;
                }
                break;

            case FullCanvas.KEY_NUM6:
            case FullCanvas.KEY_NUM4:
                placingTrack = false;
                break;

            case FullCanvas.KEY_NUM1:
            case FullCanvas.KEY_NUM3:
                // The tile is placed only if the target cell is empty. An occupied cell leaves the
                // tray as it is but still ends placing mode.
                if (placingTrack) {

                    if (grid[gridRow][gridCol] == NO_INDEX) {
                        grid[gridRow][gridCol] = tray[trayCursor];
                        // The unsigned shift by one clears the sign bit, so the remainder is 0 to
                        // 8 and the new tray code is always a placeable tile.
                        tray[trayCursor] = (byte) ((random.nextInt() >>> 1) % 9);
                    }
                }
                placingTrack = !placingTrack;
                break;

            case FullCanvas.KEY_NUM2:
                // Needs placing mode and at least one removal left. The cell is cleared only if
                // the train is not on it and it holds a placeable code from 0 to 8; codes 9 and
                // above cannot be removed.
                if (placingTrack && spareTracks > 0) {
                    if (train.cellCol != gridCol || train.cellRow != gridRow) {
                        // NO_INDEX is negative, so it has to be excluded before the < 9 test.
                        if (grid[gridRow][gridCol] != NO_INDEX && grid[gridRow][gridCol] < 9) {
                            grid[gridRow][gridCol] = NO_INDEX;
                        }
                    }
                    // The count drops whenever the press is accepted, whether or not a cell was
                    // cleared.
                    spareTracks--;
                }
                break;

        }
        pendingKey = UNSET;
    }

    /**
     * Top bar showing the three tray tiles side by side from ORIGIN_X, with a red box on
     * trayCursor.
     */
    private void paintTray(Graphics graphics) {
        graphics.setColor(0x2020F0);
        graphics.fillRect(0, 0, screenWidth, 22);
        for (int i = 0; i < tray.length; i++) {
            TrackTile.draw(graphics, ORIGIN_X + i * CELL_SIZE,
                    1, tray[i]);
        }
        graphics.setColor(255, 0, 0);
        graphics.drawRect(ORIGIN_X + trayCursor * CELL_SIZE, 0, CELL_SIZE, CELL_SIZE);
    }

    /**
     * Tick loop that runs about every 200 ms plus the handler's own time. It ends when thread is
     * set to null.
     */
    @Override
    public void run() {
        do {
            if (thread == null) {
                return;
            }
            // dispatchState is also synchronized. Java monitors are re-entrant, so the nested lock
            // does not block, and the repaint request is made within the same locked tick.
            synchronized (this) {
                dispatchState();
                repaint();
            }
            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {
            }
        } while (true);
    }

    /**
     * Draws the screen for the current state under the same lock as the tick, so it never runs in
     * the middle of a handler. stateNextSubMission and stateSaveScore draw nothing.
     */
    @Override
    public synchronized void paint(Graphics graphics) {
        switch (state) {

            case stateSplash:
            case stateSplashWait:
                paintSplash(graphics);
                break;

            case stateMenu:
                paintMenu(graphics);
                break;

            case stateContinue:
                paintLoading(graphics);
                break;

            case stateGame:
                paintGame(graphics);
                break;

            case stateHelp:
                paintHelp(graphics);
                break;

            case stateAbout:
                paintAbout(graphics);
                break;

            case stateLose:
                paintLose(graphics);
                break;

            case stateMissionComplete:
                paintMissionDone(graphics);
                break;

            case stateSettings:
                paintSettings(graphics);
                break;

            case stateHighScore:
                paintHighScores(graphics);
                break;

            case stateMissionIntro:
                paintMissionIntro(graphics);
                break;

            case stateWin:
                paintWin(graphics);
        }
    }

    /**
     * Centred result picture on an orange background. showResultScreen loads the picture on its
     * first tick, which runs before the first paint of this state.
     */
    private void paintWin(Graphics graphics) {
        graphics.setColor(0xF38F30);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(resultImage, screenWidth >> 1, screenHeight - resultImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Same layout on a grey-blue background, with the failure caption at the bottom.
     */
    private void paintLose(Graphics graphics) {
        graphics.setColor(0x606090);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(resultImage, screenWidth >> 1, screenHeight - resultImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0);
        graphics.drawString("任务失败", screenWidth >> 1, screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Mission-complete picture centred on red, with a 1-based mission number; missionIndex 1 reads
     * as mission 2. finishMission increments missionIndex only after leaving this screen.
     */
    private void paintMissionDone(Graphics g) {
        g.setColor(255, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(missionImage, screenWidth >> 1, screenHeight - missionImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        g.drawString("任务" + (missionIndex + 1) + "完成", 28, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Stores the key only on screens that take input. In the loading, intro and result states, key
     * presses are dropped.
     */
    @Override
    public void keyPressed(int keyCode) {
        if (state == stateMenu || state == stateGame || state == stateSettings
                || state == stateHighScore || state == stateAbout || state == stateHelp) {
            pendingKey = (byte) keyCode;

        }
    }

    /**
     * Called when the canvas leaves the screen. During the splash states the application quits;
     * otherwise the game returns to the menu.
     */
    @Override
    public void hideNotify() {
        if (state < stateMenu) {
            DalteNorMIDlet.quit();
        } else {
            setState(stateMenu);
        }
    }

    /**
     * Lists ranks 1 to 5 in 16-pixel steps below the title bar, using the values loadScores last
     * read.
     */
    private void paintHighScores(Graphics g) {

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));

        paintTitleBar("高分排行", g);
        g.setColor(0xffff00);
        for (int i = 0; i < 5; i++) {
            g.drawString("第" + (i + 1) + "名 " + highScores[i], 10, 24 + (i << 4), Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("返回", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void resetMission() {
        // Rebuilds the board for missionIndex and subMissionIndex. It empties the grid,
        // deactivates all items and sets 3 spare removals, then lays out the fixed pieces, train
        // and items for that level.
        gameTicks = 0;
        // The placement box and tray selection restart at the top-left and the first slot. The
        // tray's tile codes carry over.
        placingTrack = false;
        trayCursor = 0;
        gridRow = 0;
        gridCol = 0;
        spareTracks = 3;
        for (int j = 0; j < 7; j++) {
            for (int k = 0; k < 7; k++) {
                grid[j][k] = NO_INDEX;
            }

        }

        for (int i = 0; i < 5; i++) {
            items[i].active = 0;
        }

        // Layouts are chosen by mission, then by sub-mission. Each layout puts a 10 on the train's
        // spawn cell and an 11 in column 6; 11 is the value the move methods accept as an arrival
        // when the train runs off the board from that cell. spawn takes the column first, so
        // grid[3][0] pairs with spawn(0, 3).
        switch (missionIndex) {

            case 0:
                switch (subMissionIndex) {

                    case 0:
                        grid[3][0] = 10;
                        grid[3][6] = 11;
                        items[0].place(1, 3, 3, false);
                        train.spawn(0, 3);
                        break;
                    case 1:
                        grid[5][0] = 10;
                        grid[1][6] = 11;
                        items[0].place(3, 3, 3, false);
                        train.spawn(0, 5);
                        break;
                    case 2:
                        grid[5][0] = 10;
                        grid[1][6] = 11;
                        grid[3][2] = 9;
                        grid[3][3] = 10;
                        items[0].place(3, 5, 5, false);
                        train.spawn(0, 5);
                        break;
                    case 3:
                        grid[0][0] = 10;
                        grid[6][6] = 11;
                        grid[2][2] = 14;
                        grid[2][3] = 13;
                        grid[3][2] = 15;
                        grid[3][3] = 16;
                        train.spawn(0, 0);
                        items[2].place(1, 5, 5, false);
                        items[1].place(2, 1, 1, false);
                        break;
                    case 4:
                        grid[0][0] = 10;
                        grid[5][6] = 11;
                        grid[3][3] = 9;
                        grid[3][4] = 10;
                        grid[2][1] = 12;
                        grid[5][2] = 12;
                        items[0].place(3, 5, 2, false);
                        items[1].place(3, 0, 6, false);
                        train.spawn(0, 0);
                        break;
                    case 5:

                        grid[1][0] = 10;
                        grid[6][6] = 11;
                        grid[3][3] = 14;
                        grid[3][4] = 13;
                        grid[4][3] = 15;
                        grid[4][4] = 16;
                        grid[5][2] = 14;
                        grid[5][3] = 13;
                        grid[6][2] = 15;
                        grid[6][3] = 16;
                        items[0].place(4, 1, 4, false);
                        items[1].place(3, 5, 1, false);
                        train.spawn(0, 1);
                        break;
                    case 6:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[5][6] = 11;
                        grid[1][4] = 12;
                        grid[2][0] = 13;
                        grid[3][0] = 16;
                        grid[3][3] = 9;
                        grid[3][4] = 10;
                        grid[6][0] = 13;
                        items[0].place(2, 5, 3, false);
                        break;
                    case 7:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[6][6] = 11;
                        grid[2][1] = 9;
                        grid[2][2] = 10;
                        grid[3][2] = 9;
                        grid[3][3] = 10;
                        grid[4][3] = 9;
                        grid[4][4] = 10;
                        items[2].place(2, 0, 6, false);
                        items[1].place(2, 6, 0, false);
                        break;
                    case 8:
                        grid[0][0] = 10;
                        grid[0][6] = 11;
                        grid[0][3] = 14;
                        grid[0][4] = 13;
                        grid[1][3] = 15;
                        grid[1][4] = 16;
                        grid[6][2] = 14;
                        grid[6][3] = 13;
                        grid[2][3] = 12;
                        grid[4][4] = 12;
                        train.spawn(0, 0);
                        items[1].place(2, 3, 3, false);

                        break;
                }

                break;

            case 1:
                switch (subMissionIndex) {

                    // Sub-mission indices run from 0 to 8 and each has its own case, so this
                    // branch adds no layout.
                    default:
                        break;

                    case 0:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[6][6] = 11;
                        grid[2][2] = 14;
                        grid[2][3] = 13;
                        grid[3][2] = 15;
                        grid[3][3] = 16;
                        items[2].place(1, 5, 5, false);
                        items[1].place(2, 1, 1, false);
                        break;
                    case 1:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[6][6] = 11;
                        grid[1][4] = 14;
                        grid[1][5] = 13;
                        grid[2][4] = 15;
                        grid[2][5] = 16;
                        grid[6][0] = 14;
                        grid[6][1] = 13;
                        grid[3][2] = 9;
                        grid[3][3] = 10;
                        items[1].place(2, 4, 3, false);
                        break;
                    case 2:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[2][6] = 11;
                        grid[0][6] = 14;
                        grid[1][6] = 15;
                        grid[6][0] = 14;
                        grid[6][1] = 13;
                        grid[2][3] = 12;
                        grid[4][4] = 12;
                        break;
                    case 3:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[5][6] = 11;
                        grid[5][1] = 14;
                        grid[5][2] = 13;
                        grid[6][1] = 15;
                        grid[6][2] = 16;
                        grid[2][3] = 12;
                        grid[4][4] = 12;
                        items[4].place(2, 4, 6, false);
                        break;
                    case 4:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[5][6] = 11;
                        grid[0][3] = 15;
                        grid[0][4] = 16;
                        grid[6][2] = 14;
                        grid[6][3] = 13;
                        grid[2][1] = 12;
                        grid[2][3] = 12;
                        grid[4][4] = 12;
                        items[1].place(2, 3, 3, false);
                        items[2].place(1, 2, 5, false);
                        break;
                    case 5:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[0][6] = 11;
                        grid[0][3] = 14;
                        grid[0][4] = 13;
                        grid[1][3] = 15;
                        grid[1][4] = 16;
                        grid[6][2] = 14;
                        grid[6][3] = 13;
                        grid[2][3] = 12;
                        grid[4][4] = 12;
                        items[1].place(2, 3, 3, false);
                        break;
                    case 6:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[0][6] = 11;
                        grid[2][3] = 14;
                        grid[2][4] = 13;
                        grid[3][3] = 15;
                        grid[3][4] = 16;
                        grid[0][3] = 12;
                        grid[1][3] = 12;
                        grid[4][2] = 12;
                        grid[4][4] = 12;
                        items[1].place(2, 3, 4, false);
                        break;
                    case 7:
                        grid[6][0] = 10;
                        train.spawn(0, 6);
                        grid[0][6] = 11;
                        grid[5][4] = 14;
                        grid[5][5] = 13;
                        grid[6][4] = 15;
                        grid[6][5] = 16;
                        grid[2][1] = 12;
                        grid[2][3] = 12;
                        grid[4][4] = 12;
                        grid[4][2] = 12;
                        grid[4][4] = 12;
                        items[1].place(3, 3, 4, false);
                        items[2].place(0, 1, 0, false);
                        break;
                    case 8:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[6][6] = 11;
                        grid[0][3] = 9;
                        grid[0][4] = 10;
                        grid[2][1] = 9;
                        grid[2][2] = 10;
                        grid[4][3] = 9;
                        grid[4][4] = 10;
                        grid[6][1] = 9;
                        grid[6][2] = 10;
                        items[2].place(2, 0, 6, false);
                        items[1].place(2, 6, 0, false);
                        break;
                }
                break;
            case 2:
                switch (subMissionIndex) {

                    case 0:
                        grid[3][0] = 10;
                        grid[3][6] = 11;
                        items[0].place(1, 3, 3, false);
                        train.spawn(0, 3);
                        break;
                    case 1:
                        grid[5][0] = 10;
                        grid[1][6] = 11;
                        items[0].place(3, 3, 3, false);
                        train.spawn(0, 5);
                        break;
                    case 2:
                        grid[3][0] = 10;
                        train.spawn(0, 3);
                        grid[2][6] = 11;
                        grid[2][2] = 14;
                        grid[2][3] = 13;
                        grid[3][2] = 15;
                        grid[3][3] = 16;
                        break;
                    case 3:
                        grid[6][0] = 10;
                        train.spawn(0, 6);
                        grid[6][6] = 11;
                        grid[3][2] = 14;
                        grid[3][3] = 13;
                        grid[4][2] = 15;
                        grid[4][3] = 16;
                        grid[6][2] = 14;
                        grid[6][3] = 13;
                        items[2].place(0, 3, 2, false);
                        break;
                    case 4:
                        grid[0][1] = 10;
                        train.spawn(1, 0);
                        grid[6][6] = 11;
                        grid[0][3] = 14;
                        grid[0][4] = 13;
                        grid[1][3] = 15;
                        grid[1][4] = 16;
                        grid[3][1] = 14;
                        grid[3][2] = 13;
                        grid[4][1] = 15;
                        grid[4][2] = 16;
                        items[1].place(3, 6, 3, false);
                        items[2].place(0, 3, 2, false);
                        break;
                    case 5:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[6][6] = 11;
                        grid[3][6] = 14;
                        grid[4][6] = 20;
                        grid[0][3] = 14;
                        grid[0][4] = 13;
                        grid[1][3] = 20;
                        grid[1][4] = 16;
                        grid[3][1] = 14;
                        grid[3][2] = 13;
                        grid[4][1] = 20;
                        grid[4][2] = 16;
                        break;
                    case 6:
                        grid[6][0] = 10;
                        train.spawn(0, 6);
                        grid[6][6] = 11;
                        grid[6][3] = 14;
                        grid[6][4] = 13;
                        grid[3][2] = 14;
                        grid[3][3] = 13;
                        grid[4][2] = 20;
                        grid[4][3] = 16;
                        grid[0][5] = 20;
                        grid[0][6] = 16;
                        break;
                    case 7:
                        grid[0][0] = 10;
                        train.spawn(0, 0);
                        grid[6][6] = 11;
                        grid[6][1] = 14;
                        grid[6][2] = 13;
                        grid[3][3] = 14;
                        grid[3][4] = 13;
                        grid[4][3] = 20;
                        grid[4][4] = 16;
                        grid[0][5] = 20;
                        grid[0][6] = 16;
                        grid[2][6] = 14;
                        grid[3][6] = 20;
                        break;
                    case 8:
                        grid[6][0] = 10;
                        train.spawn(0, 6);
                        grid[6][6] = 11;
                        grid[1][2] = 14;
                        grid[1][3] = 13;
                        grid[2][2] = 20;
                        grid[2][3] = 16;
                        grid[3][3] = 14;
                        grid[3][4] = 13;
                        grid[4][3] = 20;
                        grid[4][4] = 16;
                        grid[5][2] = 14;
                        grid[5][3] = 13;
                        grid[6][2] = 20;
                        grid[6][3] = 16;
                        break;
                }
                break;
        }

        // The first pass counts the 9 and 10 cells so railCells can be sized exactly. The second
        // pass fills it in row-major order.
        int k = 0;
        for (int j = 0; j < 7; j++) {
            for (int l = 0; l < 7; l++) {
                if (grid[j][l] == 9 || grid[j][l] == 10) {
                    k++;
                }
            }

        }

        // Example: missionIndex 0 with subMissionIndex 2 has 9 at [3][2], 10 at [3][3] and 10 at
        // [5][0], giving three cells and railCells {3, 2, 3, 3, 5, 0}.
        railCells = new byte[k * 2];
        k = 0;
        for (byte i = 0; i < 7; i++) {
            for (byte l = 0; l < 7; l++) {
                if (grid[i][l] == 9 || grid[i][l] == 10) {
                    railCells[k++] = i;
                    railCells[k++] = l;
                }
            }

        }

    }

    /**
     * Draws help lines from scrollOffset onward, 14 pixels apart and anchored at the bottom. The
     * first line ends at 38, and drawing stops before a line would end below screenHeight - 14. On
     * a 208-pixel screen that gives 12 lines, the last ending at 192.
     */
    private void paintHelp(Graphics graphics) {
        int cursorY = 24;

        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        paintTitleBar("游戏帮助", graphics);
        graphics.setColor(0xffff00);
        for (int i = scrollOffset; i < helpText.length; i++) {
            cursorY += 14;
            if (cursorY > screenHeight - 12 - 2) {
                break;
            }

            graphics.drawString(helpText[i], 16, cursorY, Graphics.BOTTOM | Graphics.LEFT);
        }

        graphics.setColor(0xffffff);
        graphics.drawString("返回", screenWidth - 2,
                screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Same layout as paintHelp but for creditText, indented 14 pixels instead of 16.
     */
    private void paintAbout(Graphics graphics) {
        int cursorY = 24;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        paintTitleBar("关于游戏", graphics);
        graphics.setColor(0xffff00);
        for (int i = scrollOffset; i < creditText.length; i++) {
            cursorY += 14;
            if (cursorY > screenHeight - 12 - 2) {
                break;
            }
            graphics.drawString(creditText[i], 14, cursorY,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        graphics.setColor(0xffffff);
        graphics.drawString("返回", screenWidth - 2,
                screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Reads the screen size once, starts on the first splash, and starts the tick thread last.
     * From then on the thread drives the state changes, apart from those made by hideNotify.
     */
    public MainCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        state = stateSplash;

        loaded = false;
        // Five zeros until loadScores reads the store.
        highScores = new int[5];
        competitiveMode = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The player's train. It moves on a 7x7 grid of 20 px cells and advances once per game tick,
     * following the paths packed in each tile's paths byte.
     */
    class Train implements GameConstants {

        /**
         * Pixels moved per advance along each axis the current direction uses.
         */
        private byte speed = 1;
        /**
         * MainCanvas.checkTrainStatus reads this each tick. It is 0, phaseCrashing, until spawn
         * sets the waiting phase.
         */
        byte phase;
        private byte phaseTicks;
        /**
         * Also used as the sprite frame. 0 is left, 2 up, 4 right and 6 down; the odd values are
         * the diagonals used on curves: 1 up-left, 3 up-right, 5 down-right, 7 down-left.
         */
        private byte direction;
        /**
         * Sprite position relative to the grid origin; paint adds ORIGIN_X and ORIGIN_Y.
         */
        private int pixelX;
        private int pixelY;
        /**
         * The cell the train has committed to. A move method updates it when the train starts into
         * a new tile, before the sprite has crossed, so pickups and the removal check use this
         * cell.
         */
        private byte cellRow;
        private byte cellCol;
        /**
         * The cell the train will enter next, set from the current tile's path. It can lie off the
         * board, which the move methods treat as leaving the board.
         */
        private byte nextRow;
        private byte nextCol;
        private final Sprite sprite = new Sprite(20, 20, "train");

        /**
         * Makes the first advance call do nothing. spawn does not reset it, so only the train's
         * first round skips that step.
         */
        boolean started = false;

        /**
         * Takes the column first, then the row. The train starts heading right (direction 4), with
         * the next cell one column to the right. It waits in phaseWaitingToStart before it moves.
         */
        final void spawn(int col, int row) {
            cellRow = (byte) row;
            cellCol = (byte) col;

            pixelX = col * CELL_SIZE;
            pixelY = row * CELL_SIZE;
            nextRow = cellRow;
            nextCol = (byte) (cellCol + 1);
            direction = 4;
            phase = phaseWaitingToStart;
            phaseTicks = 0;
            System.out.println("row: " + nextRow + "  col: " + nextCol);
        }

        /**
         * Called when a left-moving train reaches its cell boundary. Past the left edge it arrives
         * if the current cell holds 11 and crashes otherwise. It also crashes on an empty next
         * cell or a tile with no path entering from the right. Otherwise it commits to the next
         * cell and picks the exit from the first path that uses the right edge.
         */
        final private void moveLeft() {
            System.out.println("------- 881check left");
            if (nextCol < 0) {
                if (grid[cellRow][cellCol] == 11) {
                    setPhase(phaseArrived);
                } else {
                    setPhase(phaseCrashing);
                }
                return;
            }
            if (grid[nextRow][nextCol] == NO_INDEX) {
                setPhase(phaseCrashing);
                return;
            }
            // tilePaths packs two paths, one per nibble. Within a nibble, bit 1 is the tile's right
            // edge, 2 its left edge, 4 its bottom and 8 its top. For example, 0x3C holds paths 3
            // (left-right) and 12 (top-bottom), which makes a crossing.
            byte tilePaths = TrackTile.types[grid[nextRow][nextCol]].paths;
            // 17 is 0x11, bit 1 of either nibble: a path through the right edge, which is where a
            // left-moving train enters.
            if ((tilePaths & 17) == 0) {
                setPhase(phaseCrashing);
                return;
            }

            // high and low nibble each describe one path through the tile
            byte paths[] = new byte[]{
                (byte) (tilePaths >>> 4 & 15),
                (byte) (tilePaths & 15)};
            // Snaps x to the boundary just reached before cellCol moves on, so the next leg starts
            // a whole cell away from the new target.
            pixelX = cellCol * CELL_SIZE;
            cellCol = nextCol;
            cellRow = nextRow;
            for (int i = 0; i < 2; i++) {
                if ((paths[i] & 1) != 0) {

                    switch (paths[i]) {

                        // Path 3 runs straight through, so the train keeps heading left towards
                        // the next column.
                        case 3:
                            direction = 0;
                            pixelY = cellRow * CELL_SIZE;
                            nextCol--;
                            break;

                        // Path 9 joins the right and top edges, so the train heads up-left
                        // starting 10 pixels below the new row's top. After 10 ticks pixelY
                        // reaches cellRow * CELL_SIZE and advance hands over to moveUp.
                        case 9:
                            direction = 1;
                            pixelY = cellRow * CELL_SIZE + 10;
                            nextRow--;
                            break;

                        // Path 5 joins the right and bottom edges, so the train heads down-left
                        // starting 10 pixels above. It reaches the boundary for moveDown after 10
                        // ticks.
                        case 5:
                            direction = 7;
                            pixelY = cellRow * CELL_SIZE - 10;
                            nextRow++;
                            break;
                    }
                    // Only the first matching path is used, checking the high nibble first.
                    break;
                }
            }
        }

        /**
         * Mirror of moveLeft for a right-moving train, which enters the next tile through its left
         * edge.
         */
        final private void moveRight() {
            System.out.println("------- 919check right");
            if (nextCol >= 7) {

                if (grid[cellRow][cellCol] == 11) {
                    setPhase(phaseArrived);
                } else {
                    setPhase(phaseCrashing);
                }
                return;
            }

            if (grid[nextRow][nextCol] == NO_INDEX) {
                setPhase(phaseCrashing);
                return;
            }

            byte tilePaths = TrackTile.types[grid[nextRow][nextCol]].paths;
            // 34 is 0x22, bit 2 of either nibble: a path through the left edge.
            if ((tilePaths & 34) == 0) {
                setPhase(phaseCrashing);
                return;
            }

            // tilePaths is a signed byte, so codes of 0x80 and above sign-extend. Masking with 15
            // after the unsigned shift keeps just the high nibble.
            byte paths[] = new byte[]{
                (byte) (tilePaths >>> 4 & 15),
                (byte) (tilePaths & 15)};
            pixelX = cellCol * CELL_SIZE;
            cellCol = nextCol;
            cellRow = nextRow;
            for (int i = 0; i < 2; i++) {
                System.out.println("proper: " + paths[i]);
                if ((paths[i] & 2) != 0) {

                    switch (paths[i]) {

                        case 3:
                            direction = 4;
                            pixelY = cellRow * CELL_SIZE;
                            nextCol++;
                            break;

                        // Path 10 joins the left and top edges and turns up-right, handing over to
                        // moveUp after 10 ticks. Path 6 joins the left and bottom edges and turns
                        // down-right towards moveDown.
                        case 10:
                            direction = 3;
                            pixelY = cellRow * CELL_SIZE + 10;
                            nextRow--;
                            break;

                        case 6:
                            direction = 5;
                            pixelY = cellRow * CELL_SIZE - 10;
                            nextRow++;
                            break;
                    }
                    break;
                }
            }

        }

        /**
         * Mirror for a downward-moving train, which enters the next tile through its top edge, bit
         * 8.
         */
        final private void moveDown() {
            System.out.println("------- 957check down");
            try {
                if (nextRow >= 7) {

                    if (grid[cellRow][cellCol] == 11) {
                        setPhase(phaseArrived);
                    } else {
                        setPhase(phaseCrashing);
                    }
                    return;
                }

                if (grid[nextRow][nextCol] == NO_INDEX) {
                    setPhase(phaseCrashing);
                    return;
                }

                byte tilePaths = TrackTile.types[grid[nextRow][nextCol]].paths;
                // 136 is 0x88, the top-edge bit in either nibble.
                if ((tilePaths & 136) == 0) {
                    setPhase(phaseCrashing);
                    return;
                }

                byte paths[] = new byte[]{(byte) (tilePaths >>> 4 & 15),
                    (byte) (tilePaths & 15)};
                // Snaps y to the boundary just reached, so the vertical leg into the new row
                // starts a full cell away.
                pixelY = cellRow * CELL_SIZE;
                cellCol = nextCol;
                cellRow = nextRow;
                for (int i = 0; i < 2; i++) {
                    if ((paths[i] & 8) != 0) {

                        switch (paths[i]) {

                            // Path 10 (top and left) turns down-left with x set 10 pixels right of
                            // the cell, so advance calls moveLeft after 10 ticks. Path 9 (top and
                            // right) turns down-right towards moveRight, and path 12 carries
                            // straight on down.
                            case 10:
                                direction = 7;
                                pixelX = cellCol * CELL_SIZE + 10;
                                nextCol--;
                                break;

                            case 12:
                                direction = 6;
                                pixelX = cellCol * CELL_SIZE;
                                nextRow++;
                                break;

                            case 9:
                                direction = 5;
                                pixelX = cellCol * CELL_SIZE - 10;
                                nextCol++;
                                break;
                        }
                        break;
                    }
                }

            } catch (Exception ex) {
                System.out.println("check down err: " + ex);
            }
        }

        /**
         * Mirror for an upward-moving train, which enters the next tile through its bottom edge,
         * bit 4.
         */
        final private void moveUp() {
            System.out.println("------- 998check up");
            if (nextRow < 0) {
                if (grid[cellRow][cellCol] == 11) {
                    setPhase(phaseArrived);
                } else {
                    setPhase(phaseCrashing);
                }
                return;
            }

            if (grid[nextRow][nextCol] == NO_INDEX) {
                setPhase(phaseCrashing);
                return;
            }

            byte tilePaths = TrackTile.types[grid[nextRow][nextCol]].paths;
            // 68 is 0x44, the bottom-edge bit in either nibble.
            if ((tilePaths & 68) == 0) {
                setPhase(phaseCrashing);
                return;
            }

            byte paths[] = new byte[]{(byte) (tilePaths >>> 4 & 15),
                (byte) (tilePaths & 15)};
            pixelY = cellRow * CELL_SIZE;
            cellCol = nextCol;
            cellRow = nextRow;
            for (int i = 0; i < 2; i++) {
                if ((paths[i] & 4) != 0) {

                    switch (paths[i]) {

                        // Path 6 (bottom and left) turns up-left towards moveLeft, path 5 (bottom
                        // and right) turns up-right towards moveRight, and path 12 carries
                        // straight on up.
                        case 6:
                            direction = 1;
                            pixelX = cellCol * CELL_SIZE + 10;
                            nextCol--;
                            break;

                        case 12:
                            direction = 2;
                            pixelX = cellCol * CELL_SIZE;
                            nextRow--;
                            break;

                        case 5:
                            direction = 3;
                            pixelX = cellCol * CELL_SIZE - 10;
                            nextCol++;
                            break;
                    }
                    break;
                }
            }

        }

        /**
         * Compares the item's col field with cellCol and its row field with cellRow. Only
         * items with active == 1 count.
         */
        boolean collidesWith(Cursor item) {
            return item.active == 1 && item.col == cellCol
                    && item.row == cellRow;
        }

        /**
         * Moves the sprite one step in its direction. On reaching the current cell's boundary it
         * calls the move method for the way it is heading, which either commits to the next cell
         * or ends the run.
         */
        final private void advance() {

            if (!started) {
                started = true;
                return;
            }
            // A straight direction hands over when the coordinate on its axis reaches cellRow or
            // cellCol times CELL_SIZE. With the snap in the move methods, that is one whole cell
            // of travel.
            switch (direction) {

                case 2:
                    if (pixelY <= cellRow * CELL_SIZE) {
                        moveUp();
                    } else {
                        pixelY -= speed;
                    }
                    break;

                case 6:
                    if (pixelY >= cellRow * CELL_SIZE) {
                        moveDown();
                    } else {
                        pixelY += speed;
                    }
                    break;

                case 4:
                    if (pixelX >= cellCol * CELL_SIZE) {
                        moveRight();
                    } else {
                        pixelX += speed;
                    }
                    break;

                case 0:
                    if (pixelX <= cellCol * CELL_SIZE) {
                        moveLeft();
                    } else {
                        pixelX -= speed;
                    }
                    break;

                // Diagonal cases test whichever of nextRow or nextCol differs from the current
                // cell. A curve leaving through the top or bottom therefore ends in moveUp or
                // moveDown, and any other curve in the horizontal move method. Example: after path
                // 9 in moveLeft, nextRow is above cellRow and pixelY starts 10 below the row top,
                // so moveUp runs 10 steps later.
                case 7:
                    if (nextRow != cellRow && pixelY >= cellRow * CELL_SIZE) {
                        moveDown();
                    } else if (nextCol != cellCol && pixelX <= cellCol * CELL_SIZE) {
                        moveLeft();
                    } else {
                        pixelX -= speed;
                        pixelY += speed;
                    }
                    break;

                case 5:
                    if (nextRow != cellRow && pixelY >= cellRow * CELL_SIZE) {
                        moveDown();
                    } else if (nextCol != cellCol && pixelX >= cellCol * CELL_SIZE) {
                        moveRight();
                    } else {
                        pixelX += speed;
                        pixelY += speed;
                    }
                    break;

                case 3:
                    if (nextRow != cellRow && pixelY <= cellRow * CELL_SIZE) {
                        moveUp();
                    } else if (nextCol != cellCol && pixelX >= cellCol * CELL_SIZE) {
                        moveRight();
                    } else {
                        pixelX += speed;
                        pixelY -= speed;
                    }
                    break;

                case 1:
                    if (nextRow != cellRow && pixelY <= cellRow * CELL_SIZE) {
                        moveUp();
                    } else if (nextCol != cellCol && pixelX <= cellCol * CELL_SIZE) {
                        moveLeft();
                    } else {
                        pixelX -= speed;
                        pixelY -= speed;
                    }
                    break;
            }
        }

        /**
         * Draws the sprite frame that matches direction.
         */
        public void paint(Graphics g) {
            sprite.draw(g, pixelX + ORIGIN_X, pixelY + ORIGIN_Y, direction);
        }

        /**
         * phaseTicks is a byte, so every threshold must stay under 128; it wraps past 127 only in
         * phases that never test it. phaseWaitingToStart holds for 121 ticks and phaseHalted
         * for 41, then movement resumes. Crashing and approaching do nothing here; MainCanvas
         * reads them on its next tick.
         */
        final public void update() {
            phaseTicks++;
            switch (phase) {

                case phaseWaitingToStart:
                    if (phaseTicks > 120) {
                        setPhase(phaseBetweenStations);
                    }
                    break;

                case phaseBetweenStations:
                    advance();
                    break;

                case phaseHalted:
                    if (phaseTicks > 40) {
                        setPhase(phaseBetweenStations);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Restarts phaseTicks, so each timed phase counts from its own start.
         */
        final private void setPhase(byte p) {
            phase = p;
            phaseTicks = 0;
        }

        private final static byte phaseCrashing = 0;
        private final static byte phaseWaitingToStart = 2;
        private final static byte phaseBetweenStations = 3;
        private final static byte phaseHalted = 4;
        private final static byte phaseArrived = 5;
    }
}
