/*
 * Runs the whole game as one full-screen canvas driven by its own thread: showNotify starts a
 * loop, hideNotify clears gameThread to end it, and keyPressed leaves one pending key that the
 * loop consumes each tick. Each tick dispatches on screen to handle input and draw the main menu,
 * the paged mission list, the 12x10 play grid with its inventory column, footer and pop-up menu,
 * or the about text, then flushes the buffer. loadMission reads one record from /mission.dat and
 * initLevel turns its layout bytes into cellTypes, tiles and inventory. Completion bits live in
 * progressBits, read from record 1 of a record store at construction and written back by
 * saveProgress. Most game state is public static, so other classes can read and change the grid,
 * inventory and stage directly.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画面.
 */
public final class MissionCanvas extends GameCanvas implements Runnable {

    // 屏幕编号: 0主菜单、1任务选择、2游戏画面、3关于
    public int screen;

    /** 关卡状态, 3表示任务完成 */
    public static int stage;

    /**
     * Volatile so the loop sees hideNotify's null promptly; the loop runs only while this still
     * names its own thread, so a newer showNotify also retires an older loop.
     */
    private volatile Thread gameThread;

    // 是否显示游戏中的弹出菜单
    private static boolean listOpen;

    // 选择主菜单按钮
    private int menuIndex;

    // 任务选择: 页号和当前任务
    private int pageRow, pageCursor;

    // 弹出菜单当前选项
    private static int listIndex;

    // 定点光标所在的行和列
    private int cursorRow, cursorCol;

    // 主菜单按钮图片
    private Image[] menuImages = new Image[5];

    // 弹出菜单按钮图片
    private static Image[] listImages;

    // 数字
    public static Image[] digitImages = new Image[10];

    // 主菜单按钮
    public static Image selectButton, playButton, settingsButton, helpButton, exitButton;

    // 任务列表按钮图片
    public static Image missionButton;

    // 游戏菜单按钮
    public static Image resetButton, nextButton, backButton;

    // 主菜单标志
    public static Image logoImage;

    // 定点光标
    public static Image cursorImage;

    // 闪烁的选择标识
    public static Image selectorImage;

    // 任务完成标志
    public static Image solvedMarkImage;

    public static Image explodeImage;

    // 空格子背景
    public static Image[] gridBackgrounds = new Image[2];

    // 格子动画帧
    public static Image climbCellFrames;
    public static Image pushCellFrames;
    public static Image goalCellFrames;

    // 砖块与物品图片
    public static Image[] tileImages = new Image[16];

    public static Image bombImage;

    // 镜子图片
    public static Image mirrorTile;

    // 激光发射器图片
    public static Image laserImage;

    // 风扇图片
    public static Image fanImage;

    // 石块图片
    public static Image stoneImage;

    // 镜子图片组
    public static Image mirrorImage;

    // 迪普图片
    public static Image dweepImage;

    public static Image firingImage;

    // 标题滚动文字图片
    public static Image titleImage;

    /**
     * Set by initLevel; the footer shows the whole seconds elapsed since this moment.
     */
    private long startTime;

    // 格子动画精灵
    private Sprite pushCell;
    private Sprite climbCell;
    private Sprite goalCell;

    /**
     * Written by keyPressed on the event thread and read then zeroed once per tick, so only the
     * last key pressed between two ticks takes effect; 0 means no key.
     */
    private int pendingKey;
    /**
     * Pixel position of the title ticker; it grows by 2 each tick and wraps at the title width
     * plus 121, the width of the ticker window.
     */
    private int scrollOffset;

    // 关于画面的文字
    private static final String[] aboutLines = {"作者", "gamedev", "版权", "gamedev,gamedev@mail.example",
            "声明", "创意、部分图片源于", "dexterity"};

    /** 任务名称字体 */
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // 闪烁计数
    private int alternate;

    //　绘图工具
    private Graphics graphics;

    /** 任务数量 */
    public static int missionCount;

    // 各任务是否完成的标志位
    private static byte[] progressBits;

    // 选中的背包格子, -1表示未选中
    public static int selectedSlot = -1;

    // 关卡布局数据
    private static byte[] layoutData = new byte[120];

    // 当前任务
    public static int missionIndex;

    /**
     * Decoded with readUTF in loadMission and rendered into titleImage.
     */
    public static String missionTitle;

    // 关卡布局
    public static int[][] cellTypes = new int[12][10];

    // 格子上的物件
    public static Tile[][] tiles = new Tile[12][10];

    // 背包
    public static int[] inventory = new int[9];

    // 空格子背景编号
    public static int backgroundIndex = 0;

    // 主角
    public static Hero hero;

    // 主角起始位置
    public static int startRow;
    public static int startCol;

    // 背包初始物品
    public static byte[] slotData;

    /**
     * 构造画面并装载资源文件.
     */
    public MissionCanvas() {
        // false keeps key events flowing to keyPressed instead of suppressing them.
        super(false);
        setFullScreenMode(true);
        // Fetched once; every draw goes to the off-screen buffer and appears only on
        // flushGraphics.
        graphics = getGraphics();

        // loadImage returns null on IOException, so a missing resource leaves its field null and
        // the region cuts below that use it fail.
        dweepImage = loadImage("/dweep.png");
        logoImage = loadImage("/logo.png");
        Image wordsImage = loadImage("/words.png");
        Image spriteSheet = loadImage("/images.png");
        stoneImage = loadImage("/stone.png");
        explodeImage = loadImage("/explode.png");
        fanImage = loadImage("/fan.png");
        Image mirrorSheet = loadImage("/mirror.png");
        laserImage = loadImage("/laser.png");
        firingImage = loadImage("/firing.png");

        // The mirror sheet holds a 96-px strip for mirrorImage followed by a 16x24 single mirror
        // at x 96.
        mirrorImage = Image.createImage(mirrorSheet, 0, 0, 96, 24, Sprite.TRANS_NONE);
        mirrorTile = Image.createImage(mirrorSheet, 96, 0, 16, 24, Sprite.TRANS_NONE);

        // 主菜单文字按钮
        selectButton = Image.createImage(wordsImage, 0, 0, 26, 13, Sprite.TRANS_NONE);
        playButton = Image.createImage(wordsImage, 26, 0, 26, 13, Sprite.TRANS_NONE);
        settingsButton = Image.createImage(wordsImage, 52, 0, 26, 13, Sprite.TRANS_NONE);
        helpButton = Image.createImage(wordsImage, 78, 0, 26, 13, Sprite.TRANS_NONE);
        exitButton = Image.createImage(wordsImage, 104, 0, 26, 13, Sprite.TRANS_NONE);
        missionButton = Image.createImage(wordsImage, 130, 0, 26, 13, Sprite.TRANS_NONE);

        Image.createImage(wordsImage, 156, 0, 26, 13, Sprite.TRANS_NONE);
        Image.createImage(wordsImage, 182, 0, 26, 13, Sprite.TRANS_NONE);

        // 任务游戏按钮
        resetButton = Image.createImage(wordsImage, 208, 0, 26, 13, Sprite.TRANS_NONE);
        // Next and back are 39 px wide, so their offsets advance by 39 rather than 26.
        nextButton = Image.createImage(wordsImage, 234, 0, 39, 13, Sprite.TRANS_NONE);
        backButton = Image.createImage(wordsImage, 273, 0, 39, 13, Sprite.TRANS_NONE);

        // 数字
        for (int i = 0; i < 10; i++) {
            // Digit i sits at x = 312 + 12i; for example digit 3 starts at 348.
            digitImages[i] = Image.createImage(wordsImage, 312 + i * 12, 0, 12, 12, Sprite.TRANS_NONE);
        }

        // Each strip holds 16x16 frames: 48 px gives three frames for climb and push, 32 px gives
        // two for goal.
        climbCellFrames = Image.createImage(spriteSheet, 0, 0, 48, 16, Sprite.TRANS_NONE);
        pushCellFrames = Image.createImage(spriteSheet, 48, 0, 48, 16, Sprite.TRANS_NONE);
        goalCellFrames = Image.createImage(spriteSheet, 96, 0, 32, 16, Sprite.TRANS_NONE);

        // tileImages is indexed by type minus 4, so cell type 4 or inventory item 4 draws
        // tileImages[0]; entries 3 and 4 cut the same region.
        tileImages[0] = Image.createImage(spriteSheet, 128, 0, 16, 16, Sprite.TRANS_NONE);
        tileImages[1] = Image.createImage(spriteSheet, 144, 0, 16, 16, Sprite.TRANS_NONE);
        tileImages[2] = Image.createImage(spriteSheet, 160, 0, 16, 16, Sprite.TRANS_NONE);
        tileImages[4] = Image.createImage(spriteSheet, 176, 0, 16, 16, Sprite.TRANS_NONE);
        tileImages[3] = Image.createImage(spriteSheet, 176, 0, 16, 16, Sprite.TRANS_NONE);

        bombImage = Image.createImage(spriteSheet, 192, 0, 32, 16, Sprite.TRANS_NONE);
        // Entry 5 reuses the left 16 px of the bomb strip, flipped horizontally.
        tileImages[5] = Image.createImage(spriteSheet, 192, 0, 16, 16, Sprite.TRANS_MIRROR);

        cursorImage = Image.createImage(spriteSheet, 224, 2, 12, 14, Sprite.TRANS_NONE);
        solvedMarkImage = Image.createImage(spriteSheet, 236, 3, 12, 13, Sprite.TRANS_NONE);

        selectorImage = Image.createImage(spriteSheet, 248, 6, 10, 10, Sprite.TRANS_NONE);
        Image.createImage(spriteSheet, 258, 5, 11, 11, Sprite.TRANS_NONE);

        // 空格子背景
        gridBackgrounds[0] = Image.createImage(spriteSheet, 269, 0, 16, 16, Sprite.TRANS_NONE);
        gridBackgrounds[1] = Image.createImage(spriteSheet, 285, 0, 16, 16, Sprite.TRANS_NONE);

        // Entries 6-9 serve items 10-13; entry 9 is entry 7 flipped, giving the fourth direction
        // without its own artwork.
        tileImages[6] = Image.createImage(fanImage, 1, 0, 16, 16, Sprite.TRANS_NONE);
        tileImages[7] = Image.createImage(fanImage, 73, 2, 16, 16, Sprite.TRANS_NONE);
        tileImages[8] = Image.createImage(fanImage, 127, 4, 16, 16, Sprite.TRANS_NONE);
        tileImages[9] = Image.createImage(tileImages[7], 0, 0, 16, 16, Sprite.TRANS_MIRROR);

        // Entries 10-13 serve items 14-17, with entry 13 the flip of entry 11, matching the
        // mirrored preview drawn for item 17.
        tileImages[10] = Image.createImage(laserImage, 4, 0, 16, 16, Sprite.TRANS_NONE);
        tileImages[11] = Image.createImage(laserImage, 56, 0, 16, 16, Sprite.TRANS_NONE);
        tileImages[12] = Image.createImage(laserImage, 100, 4, 16, 16, Sprite.TRANS_NONE);
        tileImages[13] = Image.createImage(tileImages[11], 0, 0, 16, 16, Sprite.TRANS_MIRROR);
        // 镜子
        tileImages[15] = Image.createImage(mirrorTile, 0, 0, 16, 16, Sprite.TRANS_NONE);
        tileImages[14] = Image.createImage(tileImages[15], 0, 0, 16, 16, Sprite.TRANS_MIRROR);

        // 主菜单按钮
        menuImages[0] = playButton;
        menuImages[1] = selectButton;
        menuImages[2] = settingsButton;
        menuImages[3] = helpButton;
        menuImages[4] = exitButton;

        // Frames are cut 16x16 from each strip and the sequences play back and forth; the loop
        // calls nextFrame once per tick, so every cell of one type animates in step.
        pushCell = new Sprite(pushCellFrames, 16, 16);
        pushCell.setFrameSequence(new int[] { 0, 1, 2, 1, 0 });
        climbCell = new Sprite(climbCellFrames, 16, 16);
        climbCell.setFrameSequence(new int[] { 2, 1, 0, 1 });
        goalCell = new Sprite(goalCellFrames, 16, 16);
        goalCell.setFrameSequence(new int[] { 0, 1, 1, 0 });
        // 主角
        hero = new Hero();

        System.gc();

        try {
            // 载入任务数量
            InputStream is = openMissionStream();
            // The first byte of mission.dat is the number of missions.
            missionCount = is.read();
            is.close();

            // Opened with create true; on the first run a 4-byte record of zeros is added, giving
            // 32 completion bits, one per mission index.
            RecordStore rs = RecordStore.openRecordStore("JDweep", true);
            int num = rs.getNumRecords();
            if (num < 1) {
                // 第一次运行
                progressBits = new byte[4];
                rs.addRecord(progressBits, 0, progressBits.length);
            } else {
                // Record id 1 is the first record added, the one saveProgress overwrites.
                progressBits = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            // Any failure here, including a missing resource stream, is only printed, leaving
            // missionCount or progressBits unset.
            System.out.println("任务文件不存在或者被破坏！");
        }
        System.gc();
    }

    /**
     * Each show starts a fresh loop thread and replaces gameThread, so any earlier loop stops at
     * its next check.
     */
    public final void showNotify() {
        gameThread = new Thread(this);
        gameThread.start();
        MainMIDlet.playSound(MainMIDlet.menuSound, 1);

    }

    /**
     * Clearing the reference ends the loop after its current tick.
     */
    public final void hideNotify() {
        gameThread = null;
    }

    /**
     * Codes at or above KEY_STAR (42), which include the digit keys, stay raw so the grid can read
     * '0'-'9' and '*'; other codes become game actions such as UP or FIRE.
     */
    public final void keyPressed(int keyCode) {
        pendingKey = keyCode >= Canvas.KEY_STAR ? keyCode : getGameAction(keyCode);
    }

    /**
     * Each tick sleeps gameSpeed ms, advances the blink counter, takes the pending key, updates
     * and draws the current screen, then flushes; an exception aborts only that tick.
     */
    public final void run() {
        // 画笔的宽度和高度
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        
        while (gameThread == Thread.currentThread()) {
            try {
                Thread.sleep(MainMIDlet.gameSpeed);
                // Cycles 0-7; selectors draw only for values 0-3, so they blink four ticks on,
                // four off.
                alternate = (alternate + 1) % 8;
                // 清屏
                if (screen != 2) {
                    graphics.setColor(0xE6EFF8);
                    graphics.fillRect(0, 0, clipWidth, clipHeight);
                }

                // 用户按键处理
                int key = pendingKey;
                pendingKey = 0;

                switch (screen) {
                // Stage 1 means a mission is in progress, so five buttons including play are
                // offered; otherwise cut is 1 and the list starts at selectButton.
                case 0:
                    // 主菜单
                    // 可选的主菜单列表项目个数
                    int buttonCount = (stage == 1) ? 5 : 4;
                    // 主菜单列表项目图片数组偏移量
                    int cut = 5 - buttonCount;
                    switch (key) {
                    case Canvas.UP:
                        if (--menuIndex < 0) {
                            menuIndex = buttonCount - 1;
                        }
                        break;
                    case Canvas.DOWN:
                        menuIndex = (menuIndex + 1) % buttonCount;
                        break;
                    case Canvas.FIRE:
                        // 选择选中的列表项
                        Image button = menuImages[menuIndex + cut];
                        // Actions are chosen by comparing the image reference, so reordering
                        // menuImages moves buttons without changing what they do; for example with
                        // cut 1, menuIndex 0 picks menuImages[1], selectButton.
                        if (button == selectButton) {
                            // 切换到任务列表
                            screen = 1;
                        } else if (button == playButton) {
                            // 切换到游戏画面
                            screen = 2;
                        } else if (button == settingsButton) {
                        	MainMIDlet.showSettings();
                        } else if (button == helpButton) {
                        	// 切换到关于
                        	screen = 3;
                        } else if (button == exitButton) {
                            MainMIDlet.quit();
                        }
                        break;
                    }

                    // 显示标志
                    graphics.drawImage(logoImage, 28, 32, Graphics.TOP | Graphics.LEFT);
                    // 显示主菜单按钮
                    for (int i = cut; i < menuImages.length; i++) {
                        // Buttons stack 14 px apart from y 100 at x 75.
                        graphics.drawImage(menuImages[i], 75, 100 + (i - cut) * 14, Graphics.TOP | Graphics.LEFT);
                    }
                    // 显示选择按钮
                    if (alternate <= 3) {
                        // The selector sits 2 px lower than its button row and 15 px to its left.
                        graphics.drawImage(selectorImage, 60, 102 + menuIndex * 14, Graphics.TOP | Graphics.LEFT);
                    }
                    break;

                // pageCursor is the absolute mission index and pageRow the page of ten it falls
                // on; UP and DOWN move the cursor and recompute the page, LEFT and RIGHT jump to
                // the first mission of the neighbouring page.
                case 1:
                    // 菜单处理
                    switch (key) {
                    case Canvas.UP:
                        if (pageCursor > 0) {
                            // Example: from cursor 10, UP gives 9 and page 0.
                            pageRow = (--pageCursor) / 10;
                        }
                        break;
                    case Canvas.DOWN:
                        if (missionCount - 1 > pageCursor) {
                            pageRow = (++pageCursor) / 10;
                        }
                        break;
                    case Canvas.LEFT:
                        if (pageRow > 0) {
                            pageCursor = (--pageRow) * 10;
                        }
                        break;
                    case Canvas.RIGHT:
                        // The last page is (missionCount - 1) / 10; with 25 missions the pages are
                        // 0 to 2.
                        if (pageRow < (missionCount - 1) / 10) {
                            pageCursor = (++pageRow) * 10;
                        }
                        break;
                    case Canvas.FIRE:
                        // 载入任务
                        loadMission(pageCursor);
                        screen = 2;
                        break;
                    }
                    // 进行每一页的渲染
                    for (int row = 0; row < 10; row++) {
                        // On the last page rows past missionCount are not drawn.
                        int current = pageRow * 10 + row;
                        if (current >= missionCount) {
                            break;
                        }
                        int rowY = row * 14 + 32;
                        // 显示菜单按钮
                        graphics.drawImage(missionButton, 66, rowY, Graphics.TOP | Graphics.LEFT);
                        //显示十位数字
                        if (pageRow > 0) {
                        	 graphics.drawImage(digitImages[pageRow], 92, rowY, Graphics.TOP | Graphics.LEFT);	
                        }
                        // 显示个位数字
                        graphics.drawImage(digitImages[row], 105, rowY, Graphics.TOP
                                | Graphics.LEFT);
                        // Completion bit for mission current is bit current % 8 of byte current /
                        // 8; for mission 13 that is byte 1, mask 32.
                        if ((progressBits[current / 8] & 1 << current % 8) != 0) {
                            // 完成任务
                            graphics.drawImage(solvedMarkImage, 118, rowY, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                    }
                    // 显示闪烁的当前选择
                    if (alternate <= 3) {
                        // The selector marks the cursor's row within the page.
                        graphics.drawImage(selectorImage, 52, 32 + (pageCursor % 10) * 14,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                // 游戏画面
                case 2:
                    // While the pop-up is open it takes every key and the grid ignores input,
                    // though the grid still animates and draws beneath it.
                    if (listOpen) {
                        // 弹出菜单处理
                        int numItems = listImages.length;
                        switch (key) {
                        // 向上移动菜单项目
                        case Canvas.UP:
                            // Wraps upward: with three items, UP from 0 gives (-1 + 3) % 3 = 2.
                            listIndex = (--listIndex + numItems) % numItems;
                            break;
                        // 向下移动菜单项目
                        case Canvas.DOWN:
                            listIndex = ++listIndex % numItems;
                            break;
                        case Canvas.FIRE:
                            Image button = listImages[listIndex];
                            // The pop-up closes before the chosen action runs, so loading or
                            // resetting starts with the grid in control.
                            listOpen = false;
                            if (button == backButton) {
                                // 返回主菜单, 本帧不再绘制
                                screen = 0;
                                // continue skips flushGraphics, so the main menu first appears on
                                // the next tick.
                                continue;
                            } else if (button == nextButton) {
                                // 加载并切换到下一关
                                loadMission(missionIndex + 1);
                            } else if (button == resetButton) {
                                // 初始化关卡
                                initLevel();
                            }
                            break;
                        }
                    } else {
                        switch (key) {
                        case Canvas.FIRE:
                            // With no slot selected, FIRE sends the hero toward the cursor, but
                            // only if that cell holds no tile.
                            if (selectedSlot == -1) {
                                // 主角移动到定点光标处
                                if (isCellEmpty(cursorRow, cursorCol)) {
                                    hero.planPath(cursorRow, cursorCol);
                                }
                                break;
                            }
                            // 拿取选中背包格子的物品类型
                            int item = inventory[selectedSlot];
                            // 定点光标处的物件
                            Tile tile = tiles[cursorRow][cursorCol];

                            // 主角中心坐标
                            int centerX = hero.getRefPixelX();
                            int centerY = hero.getRefPixelY();
                            // The hero counts as standing on the cursor cell when its reference
                            // pixel is strictly within 8 px of the cell's top-left corner; for
                            // cursorCol 3 that means X in 41 to 55.
                            if (centerX > cursorCol * 16 - 8 && centerX < cursorCol * 16 + 8
                                    && centerY > cursorRow * 16 - 8
                                    && centerY < cursorRow * 16 + 8 && tile == null) {
                                // 对主角使用物品
                                if (hero.apply(item)) {
                                    clearSelection();
                                }
                                break;
                            }
                            if (tile != null) {
                                // 对格子上的物件使用物品
                                if (tile.apply(item)) {
                                	// 已使用，清空背包格子
                                    clearSelection();
                                }
                                break;
                            }

                            // 如果选中的是物件, 则在空格子内添加物品
                            if (item >= 9 && cellTypes[cursorRow][cursorCol] == 0) {
                                // Placed items become tiles of type item + 16. Item 9 becomes 25,
                                // fans 10-13 become 26-29, lasers 14-17 become 30-33 (beam
                                // direction is type - 30) and mirrors 18-19 become 34-35. Only
                                // cells of type 0 with no tile accept them.
                                tiles[cursorRow][cursorCol] = new Tile(item + 16, cursorRow, cursorCol);
                                // 放置了，清空背包格子
                                clearSelection();
                            }
                            break;

                        // '*' arrives raw as 42 and opens the pop-up; buildList does nothing if it
                        // is already open.
                        case Canvas.KEY_STAR:
                            // 打开菜单框
                            buildList();
                            break;
                        case Canvas.LEFT:
                            // The cursor wraps around the 10 columns and 12 rows; LEFT from column
                            // 0 lands on 9.
                            cursorCol = (--cursorCol + 10) % 10;
                            break;
                        case Canvas.RIGHT:
                            cursorCol = ++cursorCol % 10;
                            break;
                        case Canvas.UP:
                            cursorRow = (--cursorRow + 12) % 12;
                            break;
                        case Canvas.DOWN:
                            cursorRow = ++cursorRow % 12;
                            break;
                        // '0' clears the selection without touching the inventory.
                        case '0':
                            selectedSlot = -1;
                            break;
                        default:
                            // 拿取背包格子的物品
                            int slot = key - '1';
                            if (slot >= 0 && slot <= 9 && inventory[slot] != 0) {
                            	// 选中有物品的格子
                                selectedSlot = slot;
                            }
                            break;
                        }
                    }
                    // Advanced once per tick, before drawing, so every climb, push and goal cell
                    // shows the same frame.
                    pushCell.nextFrame();
                    climbCell.nextFrame();
                    goalCell.nextFrame();

                    // 默认层渲染(背景格子)
                    for (int row = 0; row < 12; row++) {
                        for (int col = 0; col < 10; col++) {
                            // cellTypes[row][col]是关卡布局
                            int type = cellTypes[row][col];
                            int x = col * 16;
                            int y = row * 16;
                            switch (type) {
                            case 0:
                                graphics.drawImage(gridBackgrounds[backgroundIndex], x, y, Graphics.TOP
                                        | Graphics.LEFT);
                                break;
                            case 1:
                                climbCell.setPosition(x, y);
                                climbCell.paint(graphics);
                                break;
                            case 2:
                                pushCell.setPosition(x, y);
                                pushCell.paint(graphics);
                                break;
                            case 3:
                                goalCell.setPosition(x, y);
                                goalCell.paint(graphics);
                                break;
                            default:
                                // 带底色和边框的砖块
                                graphics.setColor(0x0099FF);
                                graphics.fillRect(x, y, 16, 16);
                                graphics.drawImage(tileImages[type - 4], x, y, Graphics.TOP
                                        | Graphics.LEFT);
                                graphics.setColor(0x00FF00);
                                // A 15x15 rectangle outlines exactly the 16-px cell.
                                graphics.drawRect(x, y, 15, 15);
                                break;
                            }
                        }
                    }
                    // 定点光标框
                    int outlineX = cursorCol * 16;
                    int outlineY = cursorRow * 16;
                    graphics.setColor(0xFF0000);
                    // The cursor frame is drawn before tiles and hero so they overlap it.
                    graphics.drawRect(outlineX, outlineY, 15, 15);

                    // 按纵坐标在物件之间绘制主角
                    boolean heroNotDrawn = true;
                    for (int row = 0; row < 12; row++) {
                        for (int col = 0; col < 10; col++) {
                            Tile c = tiles[row][col];
                            if (c != null) {
                                c.paint(graphics);
                                // 绘制完删除砖块
                                if (c.state == 1) {
                                    // A tile whose state is 1 gets one last paint and then leaves
                                    // the grid.
                                    tiles[row][col] = null;
                                }
                            }
                            if (hero.getRefPixelY() <= row * 16 && heroNotDrawn
                                    && hero.state != 3) {
                                hero.render(graphics);
                                heroNotDrawn = false;
                            }
                        }
                    }

                    if (heroNotDrawn) {
                        hero.render(graphics);
                    }
                    // 绘制激光
                    for (int row = 0; row < 12; row++) {
                        for (int col = 0; col < 10; col++) {
                            Tile laser = tiles[row][col];

                            if (laser != null) {
                                if (laser.type >= 30 && laser.type <= 33 && laser.state != 2) {
                                    // 顺着方向前进
                                    traceBeam(laser, laser.type - 30, graphics);
                                }
                            }
                        }
                    }

                    // 定点光标或选中物品的预览
                    if (selectedSlot == -1) {
                        graphics.drawImage(cursorImage, outlineX + 1, outlineY + 5, Graphics.TOP
                                | Graphics.LEFT);
                    } else {
                    	// 选中的物品
                        int selected = inventory[selectedSlot];
                        switch (selected) {
                        // Fan, laser and mirror previews use the larger source frames with
                        // negative offsets because those images stand taller or wider than a 16-px
                        // cell.
                        case 10: // 风扇
                            graphics.drawRegion(fanImage, 0, 0, 18, 21, Sprite.TRANS_NONE, outlineX - 1,
                                    outlineY - 8, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 11: // 风扇
                            graphics.drawRegion(fanImage, 72, 0, 18, 21, Sprite.TRANS_NONE, outlineX - 1,
                                    outlineY - 8, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 12: // 风扇
                            graphics.drawRegion(fanImage, 126, 0, 18, 21, Sprite.TRANS_NONE, outlineX - 1,
                                    outlineY - 8, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 13: // 风扇
                            graphics.drawRegion(fanImage, 72, 0, 18, 21, Sprite.TRANS_MIRROR, outlineX - 1,
                                    outlineY - 8, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 14: // 激光
                            graphics.drawRegion(laserImage, 0, 0, 24, 20, Sprite.TRANS_NONE,
                                    outlineX - 4, outlineY - 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 15: // 激光
                            graphics.drawRegion(laserImage, 48, 0, 24, 20, Sprite.TRANS_NONE,
                                    outlineX - 4, outlineY - 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 16: // 激光
                            graphics.drawRegion(laserImage, 96, 0, 24, 20, Sprite.TRANS_NONE,
                                    outlineX - 4, outlineY - 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 17: // 激光
                            graphics.drawRegion(laserImage, 48, 0, 24, 20, Sprite.TRANS_MIRROR,
                                    outlineX - 4, outlineY - 4, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 18: // 镜子
                            graphics.drawRegion(mirrorTile, 0, 0, 16, 24, Sprite.TRANS_MIRROR,
                                    outlineX, outlineY - 8, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 19: // 镜子
                            graphics.drawRegion(mirrorTile, 0, 0, 16, 24, Sprite.TRANS_NONE, outlineX,
                                    outlineY - 8, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            // Other items use their 16x16 tile image, items 4-9 mapping to
                            // tileImages 0-5.
                            graphics.drawImage(tileImages[selected - 4], outlineX, outlineY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // 绘制背包格子, 底色逐格渐变
                    int red = 117;
                    int green = 198;
                    for (int i = 0; i < 10; i++) {
                        int y = i * 19 + 3;
                        drawBevelLine(160, y - 2, 15, false);
                        graphics.setColor((red << 16) + (green << 8) + 255);
                        graphics.fillRect(160, y, 16, 16);

                        // Ten boxes are drawn but only nine slots exist, so the tenth is always
                        // empty.
                        int slot = i < 9 ? inventory[i] : 0;
                        if (slot > 0) {
                            graphics.drawImage(tileImages[slot - 4], 160, y, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        red -= 13;
                        green -= 5;
                    }
                    // These fills reuse the last gradient colour, the footer blue.
                    graphics.fillRect(160, 190, 16, 2);
                    graphics.fillRect(0, 192, 176, 14);
                    drawBevelLine(1, 192, 13, true);

                    // 显示用时.
                    int sec = (int) ((System.currentTimeMillis() - startTime) / 1000L);
                    int s1 = sec % 10;
                    int s2 = (sec / 10) % 10;
                    int s3 = (sec / 100) % 10;
                    int s4 = (sec / 1000) % 10;
                    graphics.drawImage(digitImages[s4], 3, 192, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(digitImages[s3], 15, 192, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(digitImages[s2], 27, 192, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(digitImages[s1], 39, 192, Graphics.TOP | Graphics.LEFT);
                    drawBevelLine(53, 192, 13, true);

                    // 滚动的任务名称
                    int titleWidth = titleImage.getWidth();
                    // The ticker window spans x 55 to 176, 121 px wide; m and n bound the visible
                    // columns of titleImage.
                    int m = scrollOffset - 121;
                    int n = scrollOffset;
                    if (n > titleWidth) {
                        n = titleWidth;
                    }
                    int x1 = 55;
                    // While the text is still entering, it starts at its column 0 and is drawn
                    // further right; with scrollOffset 20 and a title 80 px wide, columns 0-19 go
                    // at x 156, and with scrollOffset 150 columns 29-79 go at x 55.
                    if (m < 0) {
                        m = 0;
                        x1 = 176 - scrollOffset;
                    }
                    // The source starts at row 1, so the title's top pixel row is never shown.
                    graphics.drawRegion(titleImage, m, 1, n - m, titleImage.getHeight() - 1, Sprite.TRANS_NONE, x1, 192, Graphics.TOP | Graphics.LEFT);
                    // One full cycle is titleWidth + 121 offsets, after which the text enters
                    // again from the right.
                    scrollOffset = (scrollOffset + 2) % (titleWidth + 121);
                    
                    // The pop-up is drawn last so it covers grid, hero and beams; light top and
                    // left edges with dark bottom and right edges give an 80x71 raised box.
                    if (listOpen) {
                        // 游戏选择菜单框
                        graphics.setColor(0xC8E9FF);
                        graphics.drawLine(48, 56, 127, 56);
                        graphics.drawLine(48, 57, 48, 126);

                        graphics.setColor(0x004675);
                        graphics.drawLine(48, 127, 128, 127);
                        graphics.drawLine(128, 56, 128, 126);

                        int rowRed = 117;
                        int rowGreen = 198;
                        // Ten 7-px bands fill the 70-px interior with the same gradient as the
                        // inventory column.
                        for (int row = 0; row < 10; row++) {
                            int rowY = 57 + row * 7;
                            graphics.setColor((rowRed << 16) + (rowGreen << 8) + 255);
                            graphics.fillRect(49, rowY, 79, 7);
                            rowRed -= 13;
                            rowGreen -= 5;
                        }
                        int length = listImages.length;
                        // Items are 15 px apart and centred in the 70-px box; three items start at
                        // 56 + (70 - 45) / 2 = 68.
                        int firstItemY = 56 + ((70 - length * 15) >> 1);
                        for (int i = 0; i < length; i++) {
                            Image image = listImages[i];
                            // Each item is centred horizontally in the 80-px box starting at x 48.
                            int x = (80 - image.getWidth()) >> 1;
                            graphics.drawImage(image, 48 + x, firstItemY + i * 15,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        if (alternate <= 3) {
                            Image image = listImages[listIndex];
                            // 显示闪烁指示标识
                            graphics.drawImage(selectorImage,
                                    32 + ((80 - image.getWidth()) >> 1), firstItemY + 2 + listIndex * 15,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;

                case 3:
                	// Any key returns to the main menu.
                	if (key != 0) {
                		screen = 0;
                	}
                	graphics.setColor(0);
                	for (int i = 0; i < aboutLines.length; i++) {
                		// Lines stack at the small monospace font's height from y 1.
                		graphics.drawString(aboutLines[i], 2, i * font.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                	}
                	break;
                }
                // 提交绘制
                flushGraphics();
            } catch (Exception ex) {
                // Only the stack trace is printed; the loop goes on with the next tick.
                ex.printStackTrace();
            }
        }
    }

    // 绘制三色立体线
    private void drawBevelLine(int x, int y, int size, boolean vertical) {
        int endX = x;
        int endY = y;
        int xIndent = 0;
        int yIndent = 0;
        if (vertical) {
            endY += size;
            xIndent = 1;
        } else {
            endX += size;
            yIndent = 1;
        }
        graphics.setColor(0x86CEFF);
        graphics.drawLine(x - xIndent, y - yIndent, endX - xIndent, endY - yIndent);
        graphics.setColor(0x0099FF);
        graphics.drawLine(x, y, endX, endY);
        graphics.setColor(0x005B99);
        graphics.drawLine(x + xIndent, y + yIndent, endX + xIndent, endY + yIndent);
    }

    /**
     * Walks from the beam's cell one cell at a time in direction, stopping at the grid edge, the
     * hero or the first tile that does not let it through, then draws one line from a start point
     * chosen by beam.type to an end point chosen by what was hit; a mirror that is hit is traced
     * again as a new source with a turned direction.
     */
    private void traceBeam(Tile beam, int direction, Graphics g) {
        g.setColor(0x00FF00);
        int startRow = beam.row;
        int startCol = beam.col;
        
        // 方向: 上0, 右1, 下2, 左3
        int step = (direction == 0 || direction == 3) ? -1 : 1;
        int row = startRow;
        int col = startCol;

        Tile tile;
        int hit = -1;
        
        // 主角
        int centerX = hero.getRefPixelX();
        int centerY = hero.getRefPixelY();
        while (true) {
        	// 逐个格子向direction拓展
            if (direction == 1 || direction == 3) {
                col += step;
            } else {
                row += step;
            }
            // 出界
            if (row < 0 || col < 0 || row >= 12 || col >= 10) {
                break;
            }
            // 在直线上, 并碰到了主角
            if (centerX > col * 16 - 8 && centerX < col * 16 + 8 && centerY > row * 16 - 8
                    && centerY < row * 16 + 8 && hero.state < 3) {
                // 击中
                if (centerX == col * 16 && centerY == row * 16) {
                    hero.hitByBeam();
                }
                // hit 0 marks the hero for the end point; it cannot clash with tile types, which
                // start at 25.
                hit = 0;
                break;
            }
            tile = tiles[row][col];
            if (tile == null) {
                continue;
            }
            // hit keeps the last tile met, so a beam that passes through type 25 and then leaves
            // the grid ends with the default end point.
            hit = tile.type;
            switch (hit) {
            case 25:
                // 激光穿过并作用于该物件
                tile.apply(5);
                // Type 25 is acted on and the beam continues to the next cell.
                continue;
            case 34:
                // 镜子, 反射激光
                if (beam.state != 2) {
                    // Mirror 34 maps direction by (5 - d) % 4: up becomes right, right becomes up,
                    // down becomes left, left becomes down.
                    traceBeam(tile, (5 - direction) % 4, g);
                }
                break;
            case 35:
                // 镜子, 反射激光
                if (beam.state != 2) {
                    // Mirror 35 maps direction by 3 - d: up becomes left, right becomes down, down
                    // becomes right, left becomes up.
                    traceBeam(tile, 3 - direction, g);
                }
                break;
            // Type 36 absorbs the beam with no action.
            case 36:
                break;
            default:
                // Every other tile type receives 0x0040 and stops the beam.
                tile.apply(0x0040);
                break;
            }
            break;
        }
        // 起点和终点坐标
        int x1 = startCol * 16 + 8;
        int y1 = startRow * 16 + 3;
        int x2 = x1;
        int y2 = y1;

        // start起点坐标.
        switch (beam.type) {
        case 30:
            y1 = startRow * 16 - 5;
            break;
        case 31:
            x1 = startCol * 16 + 21;
            break;
        case 32:
            y1 = startRow * 16 + 15;
            break;
        case 33:
            x1 = startCol * 16 - 5;
            break;
        case 34:
        	switch(direction) {
	        case 0: y1 = startRow * 16 - 7; break;
	        case 1: x1 = startCol * 16 + 8; break;
	        case 2: y1 = startRow * 16 + 3; break;
	        case 3: x1 = startCol * 16; break;
        	}
            break;
        case 35:
        	switch(direction) {
	        case 0: y1 = startRow * 16 - 7; break;
	        case 1: x1 = startCol * 16 + 16; break;
	        case 2: y1 = startRow * 16 + 3; break;
	        case 3: x1 = startCol * 16 + 8; break;
        	}
            break;
        }

        // The end point depends on what stopped the beam; when the loop left the grid, row or col
        // is one step outside, so an upward beam ends at y -2, just past the top edge.
        switch (hit) {
        case 34:
        	switch(direction) {
	        case 0: y2 = row * 16 + 3; break;
	        case 1: x2 = col * 16; break;
	        case 2: y2 = row * 16 - 7; break;
	        case 3: x2 = col * 16 + 8; break;
        	}
            break;
        case 35:
        	switch(direction) {
	        case 0: y2 = row * 16 + 3; break;
	        case 1: x2 = col * 16 + 8; break;
	        case 2: y2 = row * 16 - 7; break;
	        case 3: x2 = col * 16 + 16; break;
        	}
        	break;
        case 36:
        	switch(direction) {
	        case 0: y2 = row * 16 + 9; break;
	        case 1: x2 = col * 16 + 3; break;
	        case 2: y2 = row * 16 - 4; break;
	        case 3: x2 = col * 16 + 13; break;
        	}
            break;
        case 0:
            // 击中主角, 随后仍按默认终点处理
            switch (direction) {
            case 0: y2 = row * 16 + 16; break;
            case 1: x2 = col * 16; break;
            case 2: y2 = row * 16; break;
            case 3: x2 = col * 16 + 16; break;
            }
        // The default end reaches 2 px into the side of the cell facing the beam.
        default:
        	switch(direction) {
	        case 0: y2 = row * 16 + 14; break;
	        case 1: x2 = col * 16 + 2; break;
	        case 2: y2 = row * 16 + 2; break;
	        case 3: x2 = col * 16 + 14; break;
        	}
            break;
        }
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Builds the pop-up for the current stage: in progress gives play, reset and back; stage 2
     * gives reset and back; solved gives next and back, or back alone on the last mission.
     */
    private static void buildList() {
        // Returning early keeps the open menu and its highlighted item unchanged on repeated
        // calls.
        if (listOpen) {
            return;
        }

        listOpen = true;
        listIndex = 0;

        switch (stage) {
        case 1:
            listImages = new Image[3];
            listImages[0] = playButton;
            listImages[1] = resetButton;
            listImages[2] = backButton;
            break;
        case 2:
            listImages = new Image[2];
            listImages[0] = resetButton;
            listImages[1] = backButton;
            break;
        case 3:
            if (missionIndex < missionCount - 1) {
                listImages = new Image[2];
                listImages[0] = nextButton;
                listImages[1] = backButton;
            } else {
                listImages = new Image[1];
                listImages[0] = backButton;
            }
            break;
        }
    }

    /**
     * Wraps Image.createImage, printing any IOException and returning null instead of throwing.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // 载入指定的任务
    private void loadMission(int mIndex) throws IOException {
        missionIndex = mIndex;
        int i = 0;
        InputStream is = openMissionStream();
        // 文件头.
        is.read();
        // 跳到指定关
        while (i < missionIndex) {
            // Skips name length + 122 bytes, the name plus 120 layout bytes, the start byte and
            // the background byte; a 10-byte name skips 132, then the next read gives the
            // inventory length to skip.
            is.skip(is.read() + 129 - 7);
            is.skip(is.read());
            i++;
        }

        // 得到任务名称.
        byte[] nameData = new byte[is.read()];
        is.read(nameData);
        // The name bytes must carry readUTF's own two-byte length prefix followed by modified
        // UTF-8.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(nameData));
        missionTitle = dis.readUTF();
        dis.close();

        // Fills all 120 bytes, one per cell in row-major order over 12 rows of 10.
        is.read(layoutData);
        // 主角坐标.
        int playerPos = is.read();
        // The start byte packs row in the low nibble and column in the high nibble; 0x35 gives row
        // 5, column 3.
        startRow = playerPos  & 0x000F;
        startCol = playerPos >> 4;
        // 默认背景
        backgroundIndex = is.read();

        // 加载背包物品信息
        slotData = new byte[is.read()];
        is.read(slotData);
        
        // 加载完成
        is.close();

        // Runs only after every field it reads has been loaded above.
        initLevel();
        // 滚动的任务名称
        scrollOffset = 0;
        // The title is rendered white on footer blue at the font's own size and then scaled to 14
        // px high with the same aspect ratio; 60x12 text becomes 70x14.
        int w = font.stringWidth(missionTitle);
        int h = font.getHeight();

        titleImage = Image.createImage(w, h);
        Graphics g = titleImage.getGraphics();
        g.setFont(font);
        g.setColor(0x0099FF);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.drawString(missionTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
        titleImage = scaleImage(titleImage, w * 14 / h, 14);

        System.gc();
    }

    /**
     * A fresh stream each call, read from the start; the caller closes it.
     */
    private InputStream openMissionStream() {
        return getClass().getResourceAsStream("/mission.dat");
    }

    /**
     * Restores the loaded mission to its opening state: stage 1, timer restarted, hero reset at
     * the start cell, grid rebuilt from layoutData, inventory refilled from slotData.
     */
    private void initLevel() {
        setStage(1);
        startTime = System.currentTimeMillis();
        hero.idle();
        hero.placeAt(startRow, startCol);
        hero.planPath(startRow, startCol);

        // 取消选中的背包格子
        selectedSlot = -1;
        int n = 0;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 10; col++) {
                // Bytes below 25 are cell types with no tile; 25 and above become a Tile on plain
                // ground, which is what makes placed-item types and layout objects share one
                // numbering.
                if ((n = layoutData[row * 10 + col]) < 25) {
                    cellTypes[row][col] = n;
                    tiles[row][col] = null;
                } else {
                    // 25及以上是格子上的物件
                    tiles[row][col] = new Tile(n, row, col);
                    cellTypes[row][col] = 0;
                }
            }
        }
        // 加载背包物品信息
        for (int slot = 0; slot < 9; slot++) {
            // A shorter slotData leaves the remaining slots empty; entries beyond nine are
            // ignored.
            inventory[slot] = slot < slotData.length ? slotData[slot] : 0;
        }
        System.gc();
    }

    /**
     * Repeating the current value does nothing, so the solved sound and completion bit fire once
     * per solve; stages 2 and 3 open the pop-up.
     */
    public static void setStage(int val) {
        if (val == stage) {
            return;
        }

        stage = val;

        if (stage == 3) {
        	MainMIDlet.playSound(MainMIDlet.solvedSound, 1);
        	// 记录任务完成
            int slot = missionIndex / 8;
            int rem = missionIndex % 8;
            // Only the in-memory bitmask changes; saveProgress writes it to the record store.
            progressBits[slot] |= 1 << rem;
            buildList();
        } else if (stage == 2) {
            buildList();
        }
    }

    /**
     * Checks only for a tile, not the cell type, and does no bounds check, unlike getCell.
     */
    public static boolean isCellEmpty(int row, int col) {
        if (tiles[row][col] == null) {
            return true;
        }
        return false;
    }

    // 保存游戏进度
    public static void saveProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("JDweep", false);
            rs.setRecord(1, progressBits, 0, progressBits.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 拿去背包物品
    private static void clearSelection() {
        inventory[selectedSlot] = 0;
        selectedSlot = -1;
    }

    // 添加到背包
    public static boolean addToInventory(int item) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] <= 0) {
                inventory[i] = item;
                return true;
            }
        }
        return false;
    }
    // 获取格子上的物件
    public static Tile getCell(int row, int col) {
    	if (row < 0 || row >= 12 || col < 0 || col >= 10) {
    		return null;
    	}
        return tiles[row][col];
    }

    /**
     * Scales in two box-filter passes using 13-bit fixed point: each output column averages source
     * columns xS to xE inclusive into tmpArray, then each output row averages rows of tmpArray the
     * same way.
     */
    private static Image scaleImage(Image src, int width, int height) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int[] buf = new int[width * height];
        int[] source = new int[srcW * srcH];
        src.getRGB(source, 0, srcW, 0, 0, srcW, srcH);
        int precision = 13;
        // Example: scaling 60 px to 70 gives xFactor (60 << 13) / 70 = 7021, so output column 1
        // averages source columns 0 and 1.
        int xFactor = (srcW << precision) / width;
        int yFactor = (srcH << precision) / height;
        int[] tmpArray = new int[width * srcH];
        int m, n, x, y;
        int temp = 0;
        int r, g, b, a, c;
        int start, end, xS, yS, xE, yE, clrPos, a0, a1, a2;
        // 先横向缩放
        for (y = 0; y < srcH; y++) {
            for (x = 0; x < width; x++) {
                m = n = a = r = g = b = 0;
                xS = (x * xFactor) >> precision;
                xE = ((x + 1) * xFactor) >> precision;
                start = xS;
                end = xE;
                do {
                    c = source[start + y * srcW];
                    a += (c & 0xff000000) >> 24;
                    r += (c & 0x00ff0000) >> 16;
                    g += (c & 0x0000ff00) >> 8;
                    b += (c & 0x000000ff);
                    m += 1;
                } while ((++start) <= end && (start + y * srcW) < source.length);
                clrPos = x + y * width;
                a0 = (a / m) << 24;
                a1 = (r / m) << 16;
                a2 = (g / m) << 8;
                c = b / m;
                tmpArray[clrPos] = a0 | a1 | a2 | c;
            }
        }
        // 再纵向缩放
        for (x = 0; x < width; x++) {
            for (y = 0; y < height; y++) {
                m = n = a = r = g = b = 0;
                yS = (y * yFactor) >> precision;
                yE = ((y + 1) * yFactor) >> precision;
                start = yS;
                end = yE;
                do {
                    c = tmpArray[x + start * width];
                    a += (c & 0xff000000) >> 24;
                    r += (c & 0x00ff0000) >> 16;
                    g += (c & 0x0000ff00) >> 8;
                    b += (c & 0x000000ff);
                    n += 1;
                } while ((++start) <= end && (x + start * width) < tmpArray.length);
                clrPos = x + y * width;
                a0 = (a / n);
                // Each averaged channel is capped at 255 before being packed back into ARGB.
                a0 = (a0 > 255) ? 255 : a0;
                a0 = a0 << 24;
                a1 = (r / n);
                a1 = (a1 > 255) ? 255 : a1;
                a1 = a1 << 16;
                a2 = (g / n);
                a2 = (a2 > 255) ? 255 : a2;
                a2 = a2 << 8;
                temp = (b / n);
                temp = (temp > 255) ? 255 : temp;
                buf[clrPos] = a0 | a1 | a2 | temp;
            }
        }
        // true keeps the averaged alpha in the new image.
        return Image.createRGBImage(buf, width, height, true);
    }

}
