/*
 * Draws every screen of a tennis game on a 176 by 208 FullCanvas: splash images, the title, menus,
 * the name entry carousel, the tournament bracket, the player preview and the match itself.
 * openScreen loads images into numbered SpriteCanvas slots for a screen. onMenuKey lays out a menu
 * page into MenuPanel and pageText and renders its static parts once into the buffer. paint then
 * dispatches on game.screen, with paintMenu and paintGame redrawing the changing parts each frame
 * while holding the MatchState lock. While a transition runs, paint draws a growing black grid
 * instead and keeps asking for repaints. Player sprites are recoloured by writing palette colours
 * into playerPalette before each cached image load.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Static tables hold layout rectangles, per-sprite frame geometry and colour palettes. Instance
 * state covers the running transition, the menu page being shown, the bracket scroll position and
 * a depth-sorted render queue that is rebuilt on each match frame.
 */
public final class TennisCanvas extends FullCanvas implements CommandListener {

    /**
     * Layout rectangles in screen pixels. bottomRect holds page titles, menuRect is the default
     * text area and the origin for menu items, titleRect replaces it when the menu layout is 2,
     * and footerRect holds the footer options. Only the y of scoreRect is read, as the scoreboard
     * row. dialogRect, headerRect, previewRect and courtImageRect serve screens 8 and 9, 27, 28
     * and 27.
     */
    private static final Rect bottomRect = new Rect(24, 178, 152, 16);
    private static final Rect menuRect = new Rect(30, 37, 118, 128);
    private static final Rect titleRect = new Rect(2, 37, 172, 108);
    private static final Rect footerRect = new Rect(30, 155, 118, 15);
    private static final Rect scoreRect = new Rect(68, 0, 39, 16);
    private static final Rect previewRect = new Rect(44, 56, 90, 90);
    private static final Rect headerRect = new Rect(0, 49, 176, 25);
    private static final Rect courtImageRect = new Rect(23, 69, 48, 48);
    private static final Rect dialogRect = new Rect(35, 70, 113, 83);

    /**
     * paintPlayer and paintDetails count how many of these a sprite index reaches, which gives one
     * of five sheets. For sprite 45 the test passes 20 and 39 and stops at 52, so the group is 2.
     */
    private static final int[] thresholds = {20, 39, 52, 70, 82};
    /**
     * Maps the frame number from Player.currentFrame or Player.strokeFrames to a sprite index,
     * which in turn selects entries in frameData and frameOffsets.
     */
    private static byte[] indexMap = {7, 8, 9, 10, 21, 22, 31, 29, 16, 37, 24, 28, 41, 44, 20, 0, 12, 42, 39, 33, 1, 17, 18, 43, 3, 13, 45, 2, 14, 11, 15, 4, 23, 6, 50, 47, 49, 38, 34, 46, 32, 19, 30, 40, 35, 36, 48, 5, 51, 26, 27, 25, 79, 71, 57, 78, 56, 58, 80, 60, 66, 61, 73, 59, 55, 69, 76, 64, 74, 77, 81, 75, 54, 65, 72, 70, 63, 53, 67, 62, 52, 68};
    /**
     * Four bytes per sprite index: source x, source y, width and height inside the sheet chosen by
     * thresholds. Source x is read with & 0xff because values above 127 are stored as negative
     * bytes. The shadow pass halves y and height.
     */
    public static byte[] frameData = {0, 0, 12, 47, 12, 0, 13, 46, 25, 0, 18, 41, 43, 0, 18, 34, 43, 34, 21, 26, 64, 34, 18, 26, 82, 34, 16, 26, 98, 34, 14, 26, 112, 34, 14, 26, 126, 34, 14, 26, -116, 34, 14, 26, 61, 0, 9, 26, 70, 0, 10, 28, 80, 0, 10, 28, 90, 0, 10, 26, 100, 0, 10, 26, 110, 0, 10, 24, 120, 0, 11, 31, -125, 0, 11, 29, -114, 0, 11, 29, 0, 0, 17, 34, 0, 34, 14, 26, 14, 34, 14, 26, 28, 34, 14, 26, 42, 34, 24, 25, 66, 34, 20, 25, 86, 34, 15, 25, 101, 34, 15, 25, 116, 34, 12, 25, -128, 34, 18, 24, 17, 0, 11, 29, 28, 0, 14, 29, 42, 0, 14, 29, 56, 0, 15, 32, 71, 0, 16, 28, 87, 0, 17, 29, 104, 0, 17, 29, 121, 0, 17, 28, -118, 0, 17, 28, 0, 0, 20, 31, 0, 31, 24, 29, 24, 31, 21, 29, 45, 31, 21, 29, 66, 31, 21, 29, 87, 31, 19, 29, 106, 31, 23, 28, -127, 31, 23, 28, 20, 0, 17, 27, 37, 0, 24, 27, 61, 0, 25, 27, 86, 0, 26, 27, 112, 0, 26, 27, 0, 0, 11, 47, 11, 0, 11, 45, 22, 0, 24, 33, 22, 33, 25, 27, 47, 33, 17, 27, 64, 33, 16, 27, 80, 33, 16, 27, 96, 33, 15, 27, 111, 33, 26, 26, -119, 33, 20, 26, 46, 0, 10, 31, 56, 0, 11, 31, 67, 0, 13, 28, 80, 0, 15, 28, 95, 0, 15, 26, 110, 0, 15, 26, 125, 0, 16, 28, -115, 0, 17, 24, 0, 0, 22, 33, 0, 33, 25, 26, 25, 33, 24, 25, 49, 33, 18, 25, 67, 33, 22, 24, 89, 33, 22, 24, 22, 0, 21, 29, 43, 0, 22, 32, 65, 0, 22, 31, 87, 0, 26, 31, 113, 0, 29, 30, 113, 30, 26, 30};
    /**
     * Two bytes per sprite index, giving the x and y offsets subtracted from the projected foot
     * point so that the sprite sits over it.
     */
    public static byte[] frameOffsets = {9, 49, 3, 50, 10, 44, 10, 37, 8, 30, 16, 30, 7, 29, 7, 29, 7, 29, 7, 29, 7, 29, 4, 29, 5, 33, 3, 31, 3, 30, 6, 30, 0, 28, 5, 34, 8, 32, 6, 31, 13, 37, 7, 29, 7, 29, 0, 29, 21, 28, 12, 31, 10, 30, 11, 29, 12, 28, 2, 27, 4, 32, 1, 32, 10, 32, 4, 35, 4, 31, 17, 30, 12, 32, 16, 31, 5, 31, 7, 34, 16, 32, 13, 32, 8, 32, 13, 31, 13, 32, 7, 31, 9, 30, 2, 30, 15, 31, 10, 29, 9, 30, 16, 31, 3, 50, 8, 48, 10, 36, 11, 31, 6, 29, 4, 28, 7, 30, 9, 30, 22, 29, 10, 32, 7, 34, 3, 34, 8, 31, 7, 31, 11, 30, 7, 34, 9, 31, 12, 27, 15, 35, 4, 28, 14, 28, 12, 28, 10, 27, 5, 27, 13, 33, 5, 27, 10, 34, 14, 35, 13, 34, 14, 32};
    /**
     * Three colours per choice. A slot position p selects entries 3p to 3p+2, which
     * loadPlayerSprites and applyPlayerColors copy into one three-row block of playerPalette.
     */
    private static final int[] paletteColors = {11963259, 10185567, 8341294, 6376769, 4468778, 1577487, 12878432, 9788992, 7618350, 16230761, 12946263, 8873283, 8811101, 5917240, 4863519, 14195825, 13208151, 10379585, 14267510, 7626817, 7626817, 9596248, 6043684, 6043684, 2958363, 1248258, 1248258, 14383683, 10903351, 10903351, 12032883, 9795657, 9795657, 6703391, 4667176, 4667176, 7646680, 5737678, 4611473, 12529708, 10495777, 7477533, 5066064, 3750203, 1184276, 15526121, 11381941, 8618119, 4092558, 3498370, 2374747, 14772237, 12011264, 9388800, 14795533, 12031488, 9404416, 14986947, 11700888, 9269111, 14826185, 10888595, 8396910, 12831963, 8882841, 8882841, 14013900, 9207167, 9207167, 11823473, 7289413, 7289413, 4737613, 1250583, 1250583, 8624563, 5068652, 5068652};

    /**
     * Shown through fillTemplate with string 75 on options screens 3 and 1.
     */
    public int volume = 100;
    private TennisMIDlet midlet;
    private MatchState game;
    public MenuController gameMenu;
    public KeyInput keyHandler;
    /**
     * Wrapped body text for the current menu page. onMenuKey clears it and resets its bounds on
     * every page change.
     */
    public WrappedText pageText = new WrappedText(0);
    /**
     * Scratch buffer for the rank and record lines on screens 10 and 40, kept apart from
     * textBuffer.
     */
    private TextBuffer labelBuilder = new TextBuffer();
    /**
     * Shared output of projectPoint. Each painting helper overwrites it, so a caller must use x
     * and y before the next projection.
     */
    private Point point = new Point();
    /**
     * Animation counter for paintDetails. Shifting it right by 2 selects the action, and its low
     * two bits select the frame within that action.
     */
    public int previewFrame;
    /**
     * Fifteen rows, three for each of the five sprite slots: slot j owns rows 3j to 3j+2. The
     * first column is left as given, and the second is overwritten before each loadCachedImage
     * call that receives this table.
     */
    private int[][] playerPalette = {{65280, 0}, {47872, 0}, {32512, 0}, {16776960, 0}, {12303104, 0}, {8355584, 0}, {255, 0}, {187, 0}, {127, 0}, {16711680, 0}, {12255232, 0}, {8323072, 0}, {65535, 0}, {48059, 0}, {32639, 0}};
    /**
     * Indexed by game.surface when the shadow sheets are recoloured.
     */
    public static final int[] shadowColors = {2512656, 7483399, 1398315};
    /**
     * One row whose second entry receives the surface's shadow colour before the five shadow
     * sheets load.
     */
    private int[][] shadowPalette = {{0, 0}};
    /**
     * Counts paints. Its lowest bit alternates the momentum bar between two frames.
     */
    private int frameCount;
    /**
     * transitionProgress of 256 means no transition; startTransition sets it to 0. paint compares
     * the current time with transitionEnd, and it divides by transitionDuration, so the duration
     * must not be zero.
     */
    private volatile long transitionEnd;
    private volatile int transitionDuration = 1;
    public volatile int transitionProgress = 256;
    /**
     * Horizontal scroll of the bracket in pixels. scrollLeft and scrollRight keep it at 0 or 93.
     */
    private int scrollOffset;
    private MenuPanel menuPanel = new MenuPanel();
    private TextBuffer textBuffer = new TextBuffer(32);
    /**
     * Holds the players and balls of one match frame for depth sorting. It has ten entries, and
     * paintGame does not check that limit.
     */
    private MovingObject[] renderQueue = new MovingObject[10];
    private int renderCount = 0;
    volatile boolean painting = false;
    /**
     * Indexed by player.gender: 0 picks the female sheets and 1 the male ones, matching the menu
     * image choice in applyPlayerColors.
     */
    private static final String[] spritePathPrefixes = {"/player_female_", "/player_male_"};
    /**
     * Left and right screen edges of the widest score text drawn so far. paintScoreboard centres
     * each player's name in the space outside them.
     */
    private int scoreLeft;
    private int scoreRight;
    private String[] scoreLabels;
    /**
     * When set on screen 5, paint draws string 118 in italics at the bottom of the title image.
     */
    boolean showHint;

    /**
     * Reads midlet.engine and its menu at construction, so the engine must exist before the canvas
     * is created.
     */
    public TennisCanvas(TennisMIDlet midlet) {
        this.midlet = midlet;
        this.game = this.midlet.engine;
        this.gameMenu = this.game.menu;
        this.keyHandler = new KeyInput(this, this.midlet.engine);
    }

    /**
     * duration is in milliseconds. Setting progress to 0 makes the next paint enter the overlay
     * branch, which runs until progress passes 256.
     */
    public final void startTransition(int duration) {
        transitionDuration = duration;
        transitionEnd = System.currentTimeMillis() + duration;
        transitionProgress = 0;
        repaint();
    }

    /**
     * Screens 1 to 4 are splash images on white, each preloading group screen minus 1. Screen 5
     * starts music and loads the title, 7 loads all match assets and 8 stops the music. Every
     * screen, including ones with no case, ends in a repaint request. Images are drawn into the
     * off-screen buffer, not the display.
     */
    public final void openScreen(int screen) {
        switch (screen) {
            case 1:
                SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
                SpriteCanvas.fillScreen(16777215);
                SpriteCanvas.loadImage(1, "/gwe.png");
                SpriteCanvas.preloadGroup(0);
                break;
            case 2:
                SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
                SpriteCanvas.fillScreen(16777215);
                SpriteCanvas.loadImage(1, "/2k.png");
                SpriteCanvas.preloadGroup(1);
                break;
            case 3:
                SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
                SpriteCanvas.fillScreen(16777215);
                SpriteCanvas.loadImage(1, "/ment.png");
                SpriteCanvas.preloadGroup(2);
                break;
            case 4:
                SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
                SpriteCanvas.fillScreen(16777215);
                SpriteCanvas.loadImage(1, "/superscape.png");
                SpriteCanvas.preloadGroup(3);
                break;
            case 5:
                SoundPlayer.startMusic();
                SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
                SpriteCanvas.loadImage(1, "/title.png");
                SpriteCanvas.preloadGroup(4);
                break;
            case 7:
                loadMatchAssets();
        }
        if (screen == 8) {
            SoundPlayer.stopMusic();
        }
        midlet.requestRepaint();
    }

    public final void paint(Graphics g) {
        // A stopped midlet draws nothing, and frameCount is not advanced.
        if (midlet.stopped) {
            return;
        }
        ++frameCount;

        long now;
        if ((now = System.currentTimeMillis()) < transitionEnd || transitionProgress < 256) {
            // The transition started at transitionEnd minus transitionDuration, so this maps
            // elapsed time onto 0..256 in 8.8 fixed point. With transitionDuration 400 and 100 ms
            // elapsed it gives (100 << 8) / 400 = 64. Once transitionEnd has passed the value goes
            // above 256, and the transition ends on the next paint.
            transitionProgress = (((int) (now - (transitionEnd - (long) transitionDuration))) << 8) / transitionDuration; // scale 0-..256
            // Each band grows from the middle of its grid line. At progress 128 the horizontal
            // bands are 52 * 128 >> 8 = 26 pixels tall around y = 0, 52 and so on, and the
            // vertical bands are 22 pixels wide. At 256 they reach 52 and 44, which tile the full
            // 176 by 208 screen in black.
            g.setColor(0);
            int fade = 52 * transitionProgress >> 8;
            for (int y = 0; y <= 208; y += 52) {
                g.fillRect(0, y - (fade >> 1), 176, fade);
            }
            fade = 44 * transitionProgress >> 8;
            for (int x = 0; x <= 176; x += 44) {
                g.fillRect(x - (fade >> 1), 0, fade, 208);
            }
            // Everything the overlay covered must be redrawn, so the whole screen is marked dirty
            // before the next repaint keeps the animation going.
            SpriteCanvas.dirtyTracker.markAllDirty();
            repaint();
            return;
        }
        if (painting) {
            return;
        }
        // Holding the MatchState lock keeps the game state from changing in the middle of a frame
        // for any code that also locks it.
        synchronized (game) {
            // Saved so that drawClippedImage can switch the target back to the display after it
            // draws into the buffer.
            SpriteCanvas.screenGraphics = g;
            SpriteCanvas.setTarget(g);
            switch (game.screen) {
                case 0: // '\0'
                    SpriteCanvas.fillScreen(16777215);
                    break;
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    SpriteCanvas.fillScreen(16777215);
                    SpriteCanvas.drawSprite(1, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    if (game.screen == 5 && showHint) {
                        SpriteCanvas.setFont(SpriteCanvas.italicFont);
                        SpriteCanvas.drawShadowString(StringTable.getString(118), 88, 208 - SpriteCanvas.getFontHeight(), Graphics.HCENTER);
                    }
                    break;
                // Screens 6 and 9 draw nothing in paint itself.
                case 6: // '\006'
                case 9: // '\t'
                    break;

                case 7: // '\007'

                    // In match states 0 and 14 the frame is left as it was.
                    if (game.match.state == 0 || game.match.state == 14) {

                        painting = false;
                        return;
                    }
                    paintGame();
                    break;

                case 8: // '\b'
                    paintMenu();
                    break;
                default:
                    // An unknown screen number fills the screen with pure blue.
                    SpriteCanvas.fillScreen(255);
                    break;
            }
            painting = false;
        }
    }

    /**
     * Fills the image slots for a match: 1 holds the court for the current surface, 3 to 12 the
     * player sheets, 13 to 17 the shadows, 19 the ball, 20 the momentum bar, 21 the ring, 22 the
     * ball machine and 27 the return type icons.
     */
    private void loadMatchAssets() {

        SpriteCanvas.loadImage(1, MatchState.courtImages[game.surface]);
        for (int i = 0; i < game.playerCount; i++) {
            loadPlayerSprites(i);
            SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
            SpriteCanvas.setFont(SpriteCanvas.plainFont);
        }

        SpriteCanvas.loadImage(19, "/ball.png");
        SpriteCanvas.loadImage(20, "/momentum_bar.png");
        SpriteCanvas.loadImage(22, "/bmachine.png");
        SpriteCanvas.loadImage(21, "/ring.png");
        SpriteCanvas.loadImage(27, "/return_type.png");
        loadShadowSprites();
    }

    /**
     * Loads the five shadow sheets into slots 13 to 17, all recoloured with a single surface
     * colour.
     */
    private void loadShadowSprites() {
        // shadowColors has three entries, so surface must be 0..2 here.
        shadowPalette[0][1] = shadowColors[game.surface];
        int slotOffset = 0;
        for (byte sheet = 0; sheet < 5; sheet++) {
            SpriteCanvas.loadCachedImage(13 + slotOffset++, (new StringBuffer()).append("/player_shadow_").append(sheet).append(".png").toString(), shadowPalette);
        }

    }

    /**
     * Recolours and loads five sheets for one player into slots 3 + 5 * playerIndex to 7 + 5 *
     * playerIndex, so player 0 uses 3 to 7 and player 1 uses 8 to 12. For example,
     * slotPositions[2] = 4 copies paletteColors[12] to [14] into palette rows 6 to 8.
     * slotPositions needs five entries.
     */
    private void loadPlayerSprites(int playerIndex) {
        Player player = game.players[playerIndex];
        int slotPositions[] = player.slotPositions;
        for (int j = 0; j < 5; j++) {
            int colorIndex = slotPositions[j] * 3;
            int paletteRow = j * 3;
            playerPalette[paletteRow][1] = paletteColors[colorIndex];
            playerPalette[paletteRow + 1][1] = paletteColors[colorIndex + 1];
            playerPalette[paletteRow + 2][1] = paletteColors[colorIndex + 2];
        }

        // playerIndex is reused from here on as the base slot offset.
        playerIndex *= 5;
        for (int j = 0; j < 5; j++) {
            SpriteCanvas.loadCachedImage(3 + playerIndex + j, (new StringBuffer()).append(spritePathPrefixes[player.gender]).append(j).append(".png").toString(), playerPalette);
        }

    }

    /**
     * Draw order per frame: dirty areas, scoreboard, status bar, ball machines, target ring,
     * players and balls sorted by depth, and last any centred message, which lies over everything.
     */
    private void paintGame() {
        SpriteCanvas.flushDirty();
        SpriteCanvas.currentGraphics.setColor(0xffffff);
        SpriteCanvas.setFont(SpriteCanvas.plainFont);
        paintScoreboard();
        SpriteCanvas.setFont(SpriteCanvas.plainFont);
        SpriteCanvas.currentGraphics.setColor(0xffffff);

        int leftLabel = -1;
        // Match states 1 and 2 add string 123 on the left of the status bar. The right side always
        // shows string 76.
        if (game.match.state == 1 || game.match.state == 2) {
            leftLabel = 123;
        }
        drawStatusBar(leftLabel, 76);


        for (int k = 0; k < game.machineCount; k++) {
            paintBallMachine(k);
        }

        // In matchType 1 the target point from the game is marked with ring frame 2.
        if (game.match.matchType == 1) {
            game.fillTargetPosition(point);
            projectPoint(point.x, point.y, point);
            SpriteCanvas.drawSpriteFrame(21, 2, 1, 3, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);
        }

        renderCount = 0;
        // renderQueue holds 10 entries, so the players plus game.ballCount balls must not exceed
        // that.
        for (int i = 0; i < game.playerCount; i++) {
            renderQueue[renderCount++] = game.players[i];
        }

        for (int i = 0; i < game.ballCount; i++) {
            renderQueue[renderCount++] = game.balls[i];
        }

        // sort by depth so nearer objects are drawn last
        for (int i = 1; i < renderCount; i++) {
            // Bubble sort on posY. After pass i the largest remaining posY sits at index
            // renderCount - i, so each pass checks one fewer pair. projectPoint puts a larger posY
            // lower on the screen.
            for (int j = 0; j < renderCount - i; j++) {
                // Swapping only on strictly greater depth keeps equal-depth entities in queue
                // order, so players stay ahead of balls on ties.
                if (renderQueue[j].getPosY() > renderQueue[j + 1].getPosY()) {
                    MovingObject nearer = renderQueue[j];
                    renderQueue[j] = renderQueue[j + 1];
                    renderQueue[j + 1] = nearer;
                }
            }
        }
        for (int i = 0; i < renderCount; i++) {
            MovingObject entity;
            // Only Ball and Player entries are painted; any other MovingObject in the queue is
            // sorted but not drawn.
            if ((entity = renderQueue[i]) instanceof Ball) {
                paintBall((Ball) entity);
            } else if (entity instanceof Player) {
                paintPlayer((Player) entity);
            }
        }

        // game.message is reset to full-screen centred, outlined bounds before every draw, so
        // settings made elsewhere do not carry over.
        if (game.message.length() > 0) {
            game.message.align = WrappedText.ALIGN_CENTER;
            game.message.setBounds(0, 0, 176, 208);
            game.message.outlined = true;
            game.message.draw();
        }
    }

    /**
     * Draws the centred score, both player names either side of it and each player's momentum bar
     * under the name.
     */
    private void paintScoreboard() {
        int edgeX = 0;
        // scoreLabels and the starting scoreLeft and scoreRight are set only on the first call.
        // After that the bounds only widen as wider score strings are drawn.
        if (scoreLabels == null) {
            scoreLabels = new String[game.match.pointCounts.length];
            // The starting width is the wider of string 48 and two copies of pointLabels[4] joined
            // by a colon, so the names start clear of the widest expected score.
            int scoreWidth = Math.max(SpriteCanvas.getStringWidth(StringTable.getString(48)), SpriteCanvas.getStringWidth((new StringBuffer()).append(MatchController.pointLabels[4]).append(":").append(MatchController.pointLabels[4]).toString()));
            edgeX = 88 - scoreWidth / 2;
            scoreLeft = edgeX;
            scoreRight = 88 + scoreWidth / 2;
        }
        int pointCounts[] = game.match.pointCounts;
        String scoreText;
        int scoreX;
        // When both set scores are 3 and matchType is past 3, string 48 replaces the score,
        // centred on 88.
        if (pointCounts[0] == 3 && pointCounts[1] == 3 && game.match.matchType > 3) {
            // The text is centred on 88 here instead of on its colon.
            scoreText = StringTable.getString(48);
            scoreX = 88 - SpriteCanvas.getStringWidth(scoreText) / 2;
        } else {
            for (int k = 0; k < pointCounts.length; k++) {
                // Up to matchType 3 the raw number is shown. Later types look the value up in
                // MatchController.pointLabels, so each value must be a valid index there.
                scoreLabels[k] = game.match.matchType <= 3 ? Integer.toString(pointCounts[k]) : MatchController.pointLabels[pointCounts[k]];
            }

            scoreText = (new StringBuffer()).append(scoreLabels[0]).append(":").append(scoreLabels[1]).toString();
            // Centres the colon on 88. With a 10 pixel left label and a 4 pixel colon, scoreX = 88
            // - (10 + 2) = 76, so the colon covers 86 to 90.
            scoreX = 88 - (SpriteCanvas.getStringWidth(scoreLabels[0]) + SpriteCanvas.getStringWidth(":") / 2);
        }
        // In match states 15 and 99 the score is hidden, but scoreLeft and scoreRight are still
        // widened below.
        if (game.match.state != 15 && game.match.state != 99) {
            SpriteCanvas.drawShadowString(scoreText, scoreX, scoreRect.y, Graphics.LEFT);
        }
        if (scoreX < scoreLeft) {
            scoreLeft = scoreX;
        }
        if ((edgeX = scoreX + SpriteCanvas.getStringWidth(scoreText)) > scoreRight) {
            scoreRight = edgeX;
        }
        // Bars start 2 pixels below the score line.
        int barY = scoreRect.y + SpriteCanvas.getFontHeight() + 2;
        // Reads game.players for every set score, so pointCounts must not be longer than players.
        // Labels 0 and 1 are read above, so it needs at least two entries.
        for (int i = 0; i < pointCounts.length; i++) {
            Player p = game.players[i];
            int nameX = scoreLeft / 2;
            int barX = 0;
            if (i == 1) {
                // Player 0's name is centred halfway between the left edge and scoreLeft. Player
                // 1's name is centred halfway between scoreRight and the right edge at 176.
                nameX = (176 + scoreRight) / 2;
                // Player 1's bar is right-aligned to the screen edge, using the width of image 20.
                barX = 176 - SpriteCanvas.imageWidths[20];
            }
            SpriteCanvas.drawTextRange(p.nameText, 0, p.nameText.length(), nameX, scoreRect.y, Graphics.HCENTER | Graphics.VCENTER);
            // A power of 0 skips the bar. Otherwise it is drawn through a clip built from p.power,
            // so its visible part follows that value, and it is reset afterwards.
            if (p.power != 0) {
                SpriteCanvas.clipToImagePart(20, barX, barY, 0, 0, p.power, 100);
                SpriteCanvas.drawSpriteFrame(20, frameCount & 1, 1, 2, barX, barY, Graphics.LEFT | Graphics.TOP);
                SpriteCanvas.resetClip();
            }
        }
    }

    /**
     * Draws a player in three layers: the shadow from sheet 13 + group, then an optional
     * indicator, then the body. The body sheet is chosen by mirrored, not by which player is
     * drawn: mirrored players use slots 3 to 7 and the others use 8 to 12.
     */
    private void paintPlayer(Player player) {
        byte sprite = -1;
        projectPoint(player.posX, player.posY, point);
        int frame = player.currentFrame();
        // The sprite index addresses four bytes in frameData and two in frameOffsets. A sprite of
        // 45 gives dataIndex 180, offsetIndex 90 and group 2.
        int dataIndex = (sprite = indexMap[frame]) << 2;
        int offsetIndex = sprite << 1;
        int group;
        for (group = 0; sprite >= thresholds[group]; group++) {
        }
        // Kept before the mirror adjustment because there are only five shadow sheets, one per
        // group.
        byte shadowGroup = (byte) group;
        if (!player.mirrored) {
            group += 5;
        }
        int screenX = point.x;
        int screenY = point.y;
        int imageSlot = 13 + shadowGroup;
        int srcX = frameData[dataIndex] & 0xff;
        // The shadow is read at half the body's source y and height, halves the y anchor offset,
        // and is shifted 2 pixels right and 4 up from the body's anchor.
        int srcY = frameData[dataIndex + 1] >> 1;
        int width = frameData[dataIndex + 2];
        int height = frameData[dataIndex + 3] >> 1;
        int drawX = screenX - (frameOffsets[offsetIndex] >> 1) + 2;
        int drawY = screenY - (frameOffsets[offsetIndex + 1] >> 1) - 4;
        SpriteCanvas.drawSpriteRegion(imageSlot, srcX, srcY, width, height, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        // Indicators are drawn after the shadow and before the body, so the body covers them. Both
        // are placed at players[0], whichever player is being painted.
        if (player == game.players[0] && (player.ball != null || game.match.aimLocked)) {
            paintServeIndicator();
        } else if (game.match.state == 9 || game.match.state == 10 || game.match.state == 4 || game.match.state == 5) {
            paintReturnIndicator();
        }
        // The body uses the full source y, height and offsets from the same table entries as the
        // shadow.
        imageSlot = 3 + group;
        srcX = frameData[dataIndex] & 0xff;
        srcY = frameData[dataIndex + 1];
        width = frameData[dataIndex + 2];
        height = frameData[dataIndex + 3];
        drawX = screenX - (frameOffsets[offsetIndex] >> 1);
        drawY = screenY - frameOffsets[offsetIndex + 1];
        SpriteCanvas.drawSpriteRegion(imageSlot, srcX, srcY, width, height, drawX, drawY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * A ball with idle set is not drawn at all.
     */
    private void paintBall(Ball ball) {
        if (ball.idle) {
            return;
        }
        // The first frame is drawn at the ground position of the ball. The second is drawn after
        // lifting the same point by getPosZ.
        projectPoint(ball.getPosX(), ball.getPosY(), point);
        SpriteCanvas.drawSpriteFrame(19, 2, 1, 3, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);
        liftPoint(ball.getPosZ(), point);
        int frame = 1;
        // Balls whose posY is below 1200, which lies above screen row 112 when projected, use
        // frame 0. The others use frame 1.
        if (ball.getPosY() < 1200) {
            frame = 0;
        }
        SpriteCanvas.drawSpriteFrame(19, frame, 1, 3, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Ring frame 1, drawn 4 pixels right of and 4 pixels above player 0's feet.
     */
    private void paintServeIndicator() {
        projectPoint(game.players[0].posX, game.players[0].posY, point);
        SpriteCanvas.drawSpriteFrame(21, 1, 1, 3, point.x + 4, point.y - 4, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Ring frame 0 at the same spot as the serve ring, plus the icon for game.match.shotType,
     * right-aligned on the ring's x and level with the feet.
     */
    private void paintReturnIndicator() {
        projectPoint(game.players[0].posX, game.players[0].posY, point);
        int x = point.x + 4;
        int y = point.y - 4;
        SpriteCanvas.drawSpriteFrame(21, 0, 1, 3, x, y, Graphics.HCENTER | Graphics.VCENTER);
        SpriteCanvas.drawSpriteFrame(27, game.match.shotType, 4, 1, x, point.y, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * The machine image is centred on its projected court position.
     */
    private void paintBallMachine(int index) {
        projectPoint(game.ballMachines[index].posX, game.ballMachines[index].posY, point);
        SpriteCanvas.drawSprite(22, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * A perspective projection in which horizontal spread grows with courtY. For courtX 950,
     * courtY 0 gives 400 * 1128 / 10400 = 43, so x = 131. At courtY 5000 the divisor is -5400,
     * giving 83, so x = 171.
     */
    private void projectPoint(int courtX, int courtY, Point out) {
        // Projects court coordinates to the screen. A courtX of 550 always lands on column 88, and
        // the divisor reaches zero at courtY = 10400, so courtY must stay away from that value. This
        // line must stay first because the next one reassigns courtY.
        out.x = (courtX - 550) * -1128 / (courtY - 10400) + 88;
        // courtY -= 1200 is evaluated before the divisor, so both use the shifted value and the pole
        // is at an original courtY of 10870. A courtY of 1200 maps to row 112. A courtY of 0 gives
        // -1200 * -551 / -10870 = -60 after truncation, so row 52.
        out.y = (courtY -= 1200) * -551 / (courtY - 9670) + 112;
    }

    /**
     * Raises the point by 11 pixels per 100 height units, truncated: a height of 500 lifts it 55
     * pixels, and 9 lifts it 0.
     */
    private void liftPoint(int height, Point out) {
        out.y -= (height * 11) / 100;
    }

    /**
     * Key presses and releases are not handled here. They are passed to KeyInput's queue.
     */
    public final void keyPressed(int keyCode) {
        this.keyHandler.queuePress(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.keyHandler.queueRelease(keyCode);
    }

    /**
     * Builds a new menu page. clear loads the menu background into slot 1, and pageText gets
     * bounds from the layout. Each screen then lays out its items and renders its static parts to
     * the buffer. Screens 5, 8, 10 and 40 load player 0's preview colours, and screen 9 loads
     * player 1's.
     */
    public final void onMenuKey(int screen) {
        menuPanel.clear();
        pageText.clear();
        if (gameMenu.getLayout() == 2) {
            pageText.setBounds(titleRect);
        } else {
            pageText.setBounds(menuRect);
        }
        switch (screen) {
            case 6:
                buildMenu();
                pageText.centered = false;
                break;
            case 8:
            case 9:
                pageText.setBounds(dialogRect);
                buildPlainMenu();
                pageText.centered = false;
                break;
            case 10:
            case 40:
                // Screens 10 and 40 move the body text to x 5 and 4 pixels lower.
                pageText.bounds.x = 5;
                SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
                SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
                pageText.bounds.y += 4;
                buildMenu();
                break;
            case 28:
                buildMenu();
                // Moves the first item to x 208, beyond the 176 pixel width, so it is not seen.
                menuPanel.xs[0] = 208;
                // buildMenu has already set the buffer as the target, so these side labels go into
                // the buffer 10 pixels either side of the preview.
                SpriteCanvas.drawString(StringTable.getString(77), previewRect.x - 10, previewRect.getCenterY(), Graphics.RIGHT);
                SpriteCanvas.drawString(StringTable.getString(78), previewRect.getRight() + 10, previewRect.getCenterY(), Graphics.LEFT);
                drawClippedImage(MatchState.courtPreviews[game.surface], previewRect, 0, 0);
                break;
            case 27:
                // Replaces the background that clear put in slot 1.
                SpriteCanvas.loadImage(1, "/publicity.png");
                // The offsets of -80 and -85 shift the court image inside the clipped rectangle,
                // so only part of it shows.
                drawClippedImage(MatchState.courtImages[game.surface], courtImageRect, -80, -85);
                pageText.setBounds(headerRect);
                gameMenu.drawScreen(pageText);
                pageText.align = WrappedText.ALIGN_CENTER;
                pageText.centered = false;
                break;
            case 26:
                openBracket();
                break;
            default:
                buildMenu();
                break;
        }
        if (screen == 5 || screen == 8 || screen == 10 || screen == 40) {
            applyPlayerColors(0);
        } else if (screen == 9) {
            applyPlayerColors(1);
        }
    }

    /**
     * No commands are handled. The canvas gets input only through keyPressed and keyReleased.
     */
    public final void commandAction(Command command, Displayable d) {
    }

    /**
     * Per-frame menu drawing. It first flushes dirty areas, then draws only what can change on the
     * current screen.
     */
    public final void paintMenu() {
        SpriteCanvas.flushDirty();
        switch (gameMenu.screenId) {
            case 6: // '\006'
                drawNameEntry(true);
                break;
            case 10: // '\n'
            case 40: // '('
                SpriteCanvas.setFont(SpriteCanvas.plainFont);
                SpriteCanvas.currentGraphics.setColor(0xffffff);
                TextBuffer nameText = game.players[0].nameText;
                int nameWidth = SpriteCanvas.getTextWidth(nameText, 0, nameText.length());
                // Names wider than 58 pixels sit 1 pixel from the right edge. Shorter ones sit 16
                // pixels in.
                int rightMargin = (nameWidth > 58) ? 1 : 0x10;
                SpriteCanvas.drawText(nameText, 176 - rightMargin, menuRect.y, Graphics.RIGHT);
                drawItems(true);

                // The first 50 by 50 pixels of slot 3, the preview loaded by applyPlayerColors,
                // right-aligned beside the menu.
                SpriteCanvas.drawSpriteRegion(3, 0, 0, 50, 50, menuRect.x + menuRect.width + 15, menuRect.y + SpriteCanvas.getFontHeight(), Graphics.RIGHT | Graphics.TOP);
                int statY = menuRect.y + 10 + SpriteCanvas.imageHeights[3];
                // Rank string 128 + tier, right-aligned at x 160, then a line of string 20
                // followed by streak and losses.
                labelBuilder.set(StringTable.getString(128 + game.tier));
                SpriteCanvas.drawText(labelBuilder, 160, statY, Graphics.RIGHT);
                statY = statY + (2 + SpriteCanvas.getFontHeight());

                labelBuilder.set(StringTable.getString(20));
                labelBuilder.append(" - ");
                labelBuilder.append(game.streak);
                labelBuilder.append('/');
                labelBuilder.append(game.losses);

                SpriteCanvas.drawText(labelBuilder, 160, statY, Graphics.RIGHT);
                break;
            case 5: // '\005'
                int menuIndex;
                // Maps the selection to a string offset. Selection 4 becomes 5. For gender 1, a
                // selection of 3 becomes 4, so a male player on item 3 shows string 71 instead of
                // 70.
                if ((menuIndex = gameMenu.selectedIndex) == 4) {
                    menuIndex++;
                }
                if (game.players[0].gender == 1 && menuIndex == 3) {
                    menuIndex++;
                }
                SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);

                String label = StringTable.getString(64 + game.players[0].gender);
                menuPanel.labels[0] = label;
                menuPanel.widths[0] = SpriteCanvas.getStringWidthRange(label, 0, label.length());
                label = StringTable.getString(67 + menuIndex);
                menuPanel.labels[2] = label;
                menuPanel.widths[2] = SpriteCanvas.getStringWidthRange(label, 0, label.length());
                // Both replaced labels are reported to the dirty tracker at their origin before
                // the items are drawn.
                SpriteCanvas.dirtyTracker.markRect(menuPanel.xs[0], menuPanel.ys[0], 1, 1);
                SpriteCanvas.dirtyTracker.markRect(menuPanel.xs[2], menuPanel.ys[2], 1, 1);
                drawItems(true);
                SpriteCanvas.drawSpriteRegion(3, 0, 0, 50, 50, menuRect.getRight() + 10, menuRect.y + 20, Graphics.RIGHT | Graphics.TOP);
                break;
            case 8: // '\b'
            case 9: // '\t'
                // The detail page is rebuilt inside menuRect on every paint, because
                // buildDetailMenu resets the panel each time.
                SpriteCanvas.dirtyTracker.markClip(menuRect);
                buildDetailMenu();
                drawItems(true);
                SpriteCanvas.drawSpriteRegion(3, 0, 0, 50, 50, menuRect.x + menuRect.width + 15, menuRect.y + 45, Graphics.RIGHT | Graphics.TOP);
                break;
            case 26: // '\032'
                paintBracket();
                break;
            case 27: // '\033'
                paintDetails();
                break;
            case 28: // '\034'
                // Case 28 has no break: after redrawing the preview it also runs drawItems through
                // the default branch.
                drawClippedImage(MatchState.courtPreviews[game.surface], previewRect, 0, 0);
                SpriteCanvas.flushDirty();
            default:
                drawItems(true);
                break;
        }
    }

    /**
     * Label 0 of gameMenu is the title, and items start at label 2. Screen 6 gets a placeholder
     * and a footer option. A single-item page gets footer options. Other pages get a column of up
     * to nine items, vertically centred unless the screen is 5.
     */
    private void buildMenu() {
        menuPanel.title = gameMenu.getLabel(0);
        gameMenu.drawScreen(pageText);
        if (gameMenu.screenId == 6) {
            // The single space passes add's empty check. It is placed off screen at x 200, and its
            // y is the row drawNameEntry uses for the typed name.
            menuPanel.add(" ", 200, menuRect.y + 65, Graphics.LEFT);
            menuPanel.add(gameMenu.getLabel(3), footerRect.getRight(), footerRect.y, Graphics.RIGHT);
        } else if (gameMenu.itemCount == 1) {
            int labelIndex = 2;
            if (gameMenu.optionCount > 1) {
                menuPanel.add(gameMenu.getLabel(2), footerRect.x, footerRect.y, Graphics.LEFT);
                labelIndex++;
            }
            menuPanel.add(gameMenu.getLabel(labelIndex), footerRect.getRight(), footerRect.y, Graphics.RIGHT);
        } else {
            int x = menuRect.x;
            int y = menuRect.y;
            int i = 0;
            if (gameMenu.screenId == 5) {
                y += 20;
            }
            // y advances even when add skips an empty label, so an empty label leaves a gap in the
            // column.
            for (; i < 9; i++) {
                menuPanel.add(gameMenu.getLabel(i + 2), x, y, Graphics.LEFT);
                y += SpriteCanvas.getFontHeight() + 5;
            }

            if (gameMenu.screenId == 5) {
                // On screen 5 panel entry 4 moves to the footer, right-aligned. This needs at
                // least five non-empty items.
                menuPanel.xs[4] = footerRect.getRight() - menuPanel.widths[4];
                menuPanel.ys[4] = footerRect.y;
            } else {
                menuPanel.center(menuRect);
            }
        }

        // Renders the title and labels into the buffer once, with every region dirty. paintMenu
        // later adds the parts that change.
        SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
        SpriteCanvas.dirtyTracker.markAllDirty();
        drawItems(false);
    }

    /**
     * drawItems passes its onScreen flag here, so the buffer pass draws a shadowed title and the
     * on-screen pass draws plain white over it. An empty title draws nothing.
     */
    final void drawTitle(String str, boolean plain) {
        if (str.length() > 0) {
            textBuffer.set(str);
            int centerX = bottomRect.x + (bottomRect.width >> 1);
            int topY = bottomRect.y;
            SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
            // With plain false the text is shadowed; true draws plain white text.
            if (!plain) {
                SpriteCanvas.drawShadowText(textBuffer, 0, textBuffer.length(), centerX, topY, Graphics.HCENTER);
            } else {
                SpriteCanvas.currentGraphics.setColor(16777215);
                SpriteCanvas.drawTextRange(textBuffer, 0, textBuffer.length(), centerX, topY, Graphics.HCENTER);
            }
        }
    }

    /**
     * With onScreen false only the title and, except on screens 1 and 3, the labels are drawn.
     * With true it also draws the page text, the selection bar under the items, values that change
     * and the status bar.
     */
    private void drawItems(boolean onScreen) {
        SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
        drawTitle(menuPanel.title, onScreen);
        if (onScreen) {
            pageText.draw();
        }
        SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
        if (onScreen) {
            int selectedItem;
            // Pages with more than one option column use the column as the selection.
            // Single-option pages and screen 6 use the row. A negative value draws no bar.
            if (gameMenu.optionCount != 1 && gameMenu.screenId != 6) {
                selectedItem = gameMenu.screenStates[gameMenu.screenId].col;
            } else {
                selectedItem = gameMenu.screenStates[gameMenu.screenId].row;
            }
            // Measuring pass: with false, drawValues and drawSides only store widths.
            // drawSelectionBar needs those widths before the text is drawn further down.
            if (gameMenu.screenId == 3) {
                if (onScreen) {
                    menuPanel.drawValues(false);
                }
            } else if (gameMenu.screenId == 1 && onScreen) {
                menuPanel.drawSides(false);
            }
            if (selectedItem >= 0) {
                menuPanel.drawSelectionBar(selectedItem);
            }
        }
        // Screen 3 shows option values, screen 1 volume sides, and screen 4 drills greyed or
        // white. On screens 3 and 1 the buffer pass draws no items at all.
        if (gameMenu.screenId == 3) {
            if (onScreen) {
                menuPanel.drawValues(true);
            }
        } else if (gameMenu.screenId == 1) {
            if (onScreen) {
                menuPanel.drawSides(true);
            }
        } else if (gameMenu.screenId == 4) {
            menuPanel.drawHighlights();
        } else {
            menuPanel.drawLabels(true);
        }
        if (onScreen) {
            SpriteCanvas.setFont(SpriteCanvas.plainFont);
            SpriteCanvas.currentGraphics.setColor(0xffffff);
            // Status bar: string 86 on the left, or 127 on screen 3. String 9 on the right on
            // screen 0, none on screen 7, and 85 elsewhere.
            int leftLabel = gameMenu.screenId != 3 ? 86 : 127;
            int rightLabel = -1;
            if (gameMenu.screenId == 0) {
                rightLabel = 9;
            } else if (gameMenu.screenId != 7) {
                rightLabel = 85;
            }
            drawStatusBar(leftLabel, rightLabel);
        }
    }

    /**
     * Draws only the title into the buffer. The items of screens 8 and 9 are added each frame by
     * buildDetailMenu.
     */
    private void buildPlainMenu() {
        SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
        menuPanel.title = gameMenu.getLabel(0);
        SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
        SpriteCanvas.dirtyTracker.markAllDirty();
        drawItems(false);
    }

    /**
     * Screen 8 shows player 0 and any other screen shows player 1. count is reset first, so
     * calling this on each paint does not pile up entries.
     */
    private void buildDetailMenu() {
        int playerIndex = gameMenu.screenId != 8 ? 1 : 0;
        gameMenu.drawScreen(pageText);
        pageText.draw();
        SpriteCanvas.currentGraphics.setColor(0xffffff);
        SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
        menuPanel.count = 0;
        textBuffer.clear();

        textBuffer.append('<');
        textBuffer.append(game.players[playerIndex].nameText.toString());
        textBuffer.append('>');
        // In add, the centre anchor moves x by half the text width and leaves y as given.
        menuPanel.add(textBuffer.toString(), menuRect.getCenterX(), menuRect.y, Graphics.HCENTER | Graphics.VCENTER);
        textBuffer.clear();

        textBuffer.append(StringTable.getString(64 + game.players[playerIndex].gender));
        menuPanel.add(textBuffer.toString(), menuRect.getCenterX(), menuRect.y + SpriteCanvas.getFontHeight() + 5, Graphics.HCENTER | Graphics.VCENTER);
        menuPanel.add(gameMenu.getLabel(4), footerRect.x, footerRect.y, Graphics.LEFT);
    }

    /**
     * Name entry: the typed text, followed by a horizontal carousel of alphabet characters with
     * the selected one raised and highlighted.
     */
    private void drawNameEntry(boolean onScreen) {
        drawItems(onScreen);
        if (!onScreen) {
            return;
        }

        // On row 0 the candidate character is appended while bit 8 of the clock is set. It blinks
        // every 256 ms, and the repaint request keeps the blink going.
        textBuffer.set(gameMenu.entryBuffer);

        String alphabet;
        if (gameMenu.uppercaseMode) {
            alphabet = StringTable.getString(16);
        } else {
            alphabet = StringTable.getString(15);
        }

        // The column must be a valid index into the current alphabet, string 16 in uppercase mode
        // or 15 otherwise.
        int column = gameMenu.screenStates[6].col;
        char ch = alphabet.charAt(column);
        boolean raiseFirst = false;
        if (gameMenu.screenStates[6].row == 0) {
            // blinking cursor
            if ((((int) System.currentTimeMillis()) & 0x100) != 0) {
                textBuffer.append(ch);
            }
            midlet.requestRepaint();
        }
        SpriteCanvas.setFont(SpriteCanvas.boldFont);
        int y = menuPanel.ys[0];
        SpriteCanvas.drawShadowText(textBuffer, 0, textBuffer.length(), menuRect.x + 15, y, Graphics.LEFT);
        int rightX = menuRect.getCenterX() - 6;
        int rightIndex = column;
        int leftX = rightX - 16;
        // column + length - 1 is the character before the selection, kept non-negative. With 26
        // characters and column 0 it starts at 25, and each step moves back one with wrapping.
        int leftIndex = column + alphabet.length() - 1;
        y += 22;

        // The first character drawn is raised 2 px and redrawn in 0xffff over its shadow; y is
        // restored after it.
        if (gameMenu.screenStates[gameMenu.screenId].row == 0) {
            raiseFirst = true;
            y -= 2;
        }

        // Characters to the right start at the selected column and wrap modulo the string length,
        // one every 16 pixels. alphabet must not be empty.
        for (; rightX < 176; rightX += 16) {
            rightIndex %= alphabet.length();
            ch = alphabet.charAt(rightIndex);
            SpriteCanvas.drawShadowChar(ch, rightX, y);
            if (raiseFirst) {
                SpriteCanvas.currentGraphics.setColor(0xffff);
                SpriteCanvas.drawChar(ch, rightX, y);
                raiseFirst = false;
                y += 2;
            }
            rightIndex++;
        }

        for (; leftX > -16; leftX -= 16) {
            int wrappedIndex = leftIndex % alphabet.length();
            ch = alphabet.charAt(wrappedIndex);
            SpriteCanvas.drawShadowChar(ch, leftX, y);
            leftIndex = wrappedIndex + (alphabet.length() - 1);
        }
    }

    /**
     * Refreshes all five slots on the player, recolours the palette from slotPositions and loads
     * the menu preview into slot 3. That slot is also player 0's first match sheet.
     */
    public final void applyPlayerColors(int playerIndex) {
        String imagePath;
        Player player = game.players[playerIndex];
        int slotPositions[] = player.slotPositions;
        for (int i = 0; i < 5; i++) {
            player.setSlot(i, slotPositions[i]);
        }

        if (player.gender == 0) {
            imagePath = "/menu_female.png";
        } else {
            imagePath = "/menu_male.png";
        }

        int colorIndex = 0;
        for (int j = 0; j < 5; j++) {
            colorIndex = slotPositions[j] * 3;
            int paletteRow = j * 3;
            playerPalette[paletteRow][1] = paletteColors[colorIndex];
            playerPalette[paletteRow + 1][1] = paletteColors[colorIndex + 1];
            playerPalette[paletteRow + 2][1] = paletteColors[colorIndex + 2];
        }

        SpriteCanvas.loadCachedImage(3, imagePath, playerPalette);
        midlet.requestRepaint();
    }

    /**
     * bracket stores the entrants first, then each round's winners in order. For size 8 the first
     * round is 0 to 7, the second 8 to 11, the third 12 to 13, and the winner is 14. The loop
     * finds the current round's range: bracketRound 2 gives roundStart 12 and roundEnd 14.
     */
    private void drawBracketCell(int x, int y, int width, int height, int slot) {
        int playerCount = game.getBracketSize();
        int roundStart = 0;
        int roundEnd = playerCount;
        int roundSize = playerCount / 2;
        for (int round = 0; round < game.match.bracketRound; round++) {
            roundStart = roundEnd;
            roundEnd += roundSize;
            roundSize /= 2;
        }
        int size;
        // pair finds the next-round slot that this slot's match feeds. For size 8, slots 0 and 1
        // give pair 7 and slot 8, slots 2 and 3 give slot 9, and slots 8 and 9 give slot 12.
        int pair = ((size = game.getBracketSize()) << 1) - 1 - slot >> 1;
        // darker cell for a finished slot whose entrant advanced
        if (slot < roundStart && game.match.bracket[(size << 1) - 1 - pair] == game.match.bracket[slot]) {
            SpriteCanvas.currentGraphics.setColor(160);
        } else {
            SpriteCanvas.currentGraphics.setColor(255);
        }
        SpriteCanvas.currentGraphics.fillRect(x, y, width, height);
        SpriteCanvas.currentGraphics.setColor(16777215);
        SpriteCanvas.currentGraphics.drawRect(x, y, width, height);
        if (slot < roundEnd) {
            SpriteCanvas.currentGraphics.setColor(16777215);
            // -1 marks the human player, who is shown with player 0's name in a colour of its own.
            // Opponents take string 170 plus their id when player 0's gender is 0, and 140 plus
            // their id otherwise.
            if (game.match.bracket[slot] == -1) {
                textBuffer.set(game.players[0].nameText);
                SpriteCanvas.currentGraphics.setColor(13434624);
            } else if (game.players[0].gender == 0) {
                textBuffer.set(StringTable.getString(170 + game.match.bracket[slot]));
            } else {
                textBuffer.set(StringTable.getString(140 + game.match.bracket[slot]));
            }
            SpriteCanvas.drawTextRange(textBuffer, 0, textBuffer.length(), x + width / 2, y + 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Joins two cells to the cell they feed. A stub runs from each cell's right edge to the
     * midpoint, a vertical line links them, and a line runs from the midpoint to one pixel before
     * the next cell at its vertical middle.
     */
    private void drawBracketLines(int x, int y0, int y1, int nextX, int nextY, int width, int height) {
        int left = x + width;
        nextX--;
        int top = y0 + height / 2;
        int bottom = y1 + height / 2;
        int target = nextY + height / 2;
        int mid = (left + nextX) / 2;
        SpriteCanvas.currentGraphics.setColor(0xffffff);
        SpriteCanvas.currentGraphics.drawLine(left, top, mid, top);
        SpriteCanvas.currentGraphics.drawLine(left, bottom, mid, bottom);
        SpriteCanvas.currentGraphics.drawLine(mid, top, mid, bottom);
        SpriteCanvas.currentGraphics.drawLine(mid, target, nextX, target);
    }

    /**
     * A bracket size of 4 takes the first branch, and any other size is drawn with eight entrants
     * in four columns. Cells are seven 'W' widths plus 4 pixels wide, with 10 pixels between
     * columns, and the view is shifted left by scrollOffset.
     */
    public final void paintBracket() {
        int playerCount = game.getBracketSize();
        SpriteCanvas.setFont(SpriteCanvas.plainFont);
        SpriteCanvas.currentGraphics.setColor(16777215);
        int rowHeight = SpriteCanvas.getFontHeight();
        int cellWidth = (SpriteCanvas.getCharWidth('W') + 1) * 7;
        cellWidth += 4;
        int columnStep = cellWidth + 10;
        int freeSpace;
        // Leftover height is split into equal gaps, with a double gap between pairs. With 4
        // entrants and rows 14 pixels high, free = 128 - 56 = 72, gapCount = 8 and gap = 9.
        if ((freeSpace = menuRect.height - rowHeight * playerCount) < 0) {
            freeSpace = 0;
        }
        int gapCount = playerCount + 2 + playerCount / 2;
        int gap = freeSpace / gapCount;
        int left = -scrollOffset;
        int top;
        // The block is centred on menuRect, but never starts above the screen top.
        if ((top = menuRect.getCenterY() - (playerCount / 2 * rowHeight + gap * (gapCount / 2))) < 0) {
            top = 0;
        }
        if (playerCount == 4) {
            int y0 = top;
            int y1 = top + rowHeight + gap;
            int y2 = y1 + rowHeight + gap * 2;
            int y3 = y2 + rowHeight + gap;
            int semi0 = (y0 + y1) / 2;
            int semi1 = (y2 + y3) / 2;
            int finalY = (semi0 + semi1) / 2;
            drawBracketCell(left, y0, cellWidth, rowHeight, 0);
            drawBracketCell(left, y1, cellWidth, rowHeight, 1);
            drawBracketCell(left, y2, cellWidth, rowHeight, 2);
            drawBracketCell(left, y3, cellWidth, rowHeight, 3);
            drawBracketCell(left + columnStep, semi0, cellWidth, rowHeight, 4);
            drawBracketCell(left + columnStep, semi1, cellWidth, rowHeight, 5);
            drawBracketLines(left, y0, y1, left + columnStep, semi0, cellWidth, rowHeight);
            drawBracketLines(left, y2, y3, left + columnStep, semi1, cellWidth, rowHeight);
            drawBracketLines(left + columnStep, semi0, semi1, left + columnStep * 2, finalY, cellWidth, rowHeight);
        } else {
            int y0 = top;
            int y1 = top + rowHeight + gap;
            int y2 = y1 + rowHeight + gap * 2;
            int y3 = y2 + rowHeight + gap;
            int y4 = y3 + rowHeight + gap * 2;
            int y5 = y4 + rowHeight + gap;
            int y6 = y5 + rowHeight + gap * 2;
            int y7 = y6 + rowHeight + gap;
            int quarter0 = (y0 + y1) / 2;
            int quarter1 = (y2 + y3) / 2;
            int quarter2 = (y4 + y5) / 2;
            int quarter3 = (y6 + y7) / 2;
            int semi0 = (quarter0 + quarter1) / 2;
            int semi1 = (quarter2 + quarter3) / 2;
            int finalY = (semi0 + semi1) / 2;
            drawBracketCell(left, y0, cellWidth, rowHeight, 0);
            drawBracketCell(left, y1, cellWidth, rowHeight, 1);
            drawBracketCell(left, y2, cellWidth, rowHeight, 2);
            drawBracketCell(left, y3, cellWidth, rowHeight, 3);
            drawBracketCell(left, y4, cellWidth, rowHeight, 4);
            drawBracketCell(left, y5, cellWidth, rowHeight, 5);
            drawBracketCell(left, y6, cellWidth, rowHeight, 6);
            drawBracketCell(left, y7, cellWidth, rowHeight, 7);
            drawBracketCell(left + columnStep, quarter0, cellWidth, rowHeight, 8);
            drawBracketCell(left + columnStep, quarter1, cellWidth, rowHeight, 9);
            drawBracketCell(left + columnStep, quarter2, cellWidth, rowHeight, 10);
            drawBracketCell(left + columnStep, quarter3, cellWidth, rowHeight, 11);
            drawBracketCell(left + columnStep * 2, semi0, cellWidth, rowHeight, 12);
            drawBracketCell(left + columnStep * 2, semi1, cellWidth, rowHeight, 13);
            drawBracketLines(left, y0, y1, left + columnStep, quarter0, cellWidth, rowHeight);
            drawBracketLines(left, y2, y3, left + columnStep, quarter1, cellWidth, rowHeight);
            drawBracketLines(left, y4, y5, left + columnStep, quarter2, cellWidth, rowHeight);
            drawBracketLines(left, y6, y7, left + columnStep, quarter3, cellWidth, rowHeight);
            drawBracketLines(left + columnStep, quarter0, quarter1, left + columnStep * 2, semi0, cellWidth, rowHeight);
            drawBracketLines(left + columnStep, quarter2, quarter3, left + columnStep * 2, semi1, cellWidth, rowHeight);
            drawBracketLines(left + columnStep * 2, semi0, semi1, left + columnStep * 3, finalY, cellWidth, rowHeight);
        }
        SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
        // The event name is string 133 plus the career script entry shifted right by 3,
        // right-aligned in bottomRect.
        textBuffer.set(StringTable.getString(133 + (MatchState.careerScript[game.careerPos] >> 3)));
        int titleY = bottomRect.y;
        int titleRight = bottomRect.x + bottomRect.width;
        SpriteCanvas.drawTextRange(textBuffer, 0, textBuffer.length(), titleRight, titleY, Graphics.RIGHT);
        SpriteCanvas.currentGraphics.setColor(16777215);
        SpriteCanvas.setFont(SpriteCanvas.plainFont);
        drawStatusBar(41, 85);
    }

    /**
     * Later rounds sit off to the right, so from round 2 on the view opens scrolled right, which
     * only works for 8-entrant brackets.
     */
    public final void openBracket() {
        SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
        scrollOffset = 0;
        if (game.match.bracketRound > 1) {
            scrollRight();
        }
    }

    /**
     * Animates a single preview figure. If bracket[0] is -1 the human player is shown from slots 3
     * to 7. Otherwise player 1 is set up with that opponent's profile and shown from slots 8 to
     * 12. The sheets are reloaded on every call.
     */
    public final void paintDetails() {
        pageText.draw();
        int playerSlot;
        if (game.match.bracket[0] == -1) {
            playerSlot = 0;
        } else {
            game.setupProfile(1, game.match.bracket[0], game.players[0].gender);
            playerSlot = 1;
        }
        loadPlayerSprites(playerSlot);
        int animation = Player.actionFrames[previewFrame >> 2];
        previewFrame++;
        byte frame;
        // Each animation has four frame entries, with -1 marking unused ones. The loop steps
        // previewFrame back until it hits a valid entry, so when the entry at the starting counter
        // is valid, previewFrame ends where it began. A row of four -1 entries would never end. The
        // & 3 keeps the position in 0..3 even when the counter goes negative.
        for (frame = -1; frame == -1; frame = Player.strokeFrames[(animation << 2) + (previewFrame & 3)]) {
            previewFrame--;
        }
        byte sprite;
        int dataIndex = (sprite = indexMap[frame]) << 2;
        int offsetIndex = sprite << 1;
        int group;
        for (group = 0; sprite >= thresholds[group]; group++) {
        }
        // Drawn with full-size offsets from a fixed point at 48, 108.
        SpriteCanvas.drawSpriteRegion(3 + (group + playerSlot * 5), frameData[dataIndex] & 0xff, frameData[dataIndex + 1], frameData[dataIndex + 2], frameData[dataIndex + 3], 48 - frameOffsets[offsetIndex], 108 - frameOffsets[offsetIndex + 1], 34);
    }

    /**
     * Brackets smaller than 8 fit the screen, so they do not scroll. Each change marks everything
     * dirty and requests a repaint.
     */
    public final void scrollLeft() {
        if (game.getBracketSize() < 8) {
            return;
        }
        if (scrollOffset > 0) {
            scrollOffset -= 93;
            SpriteCanvas.dirtyTracker.markAllDirty();
            midlet.requestRepaint();
        }
    }

    public final void scrollRight() {
        if (game.getBracketSize() < 8) {
            return;
        }
        if (scrollOffset == 0) {
            scrollOffset += 93;
            SpriteCanvas.dirtyTracker.markAllDirty();
            midlet.requestRepaint();
        }
    }

    /**
     * A negative string id leaves that side empty. The text sits on the bottom line, 2 pixels in
     * from each edge.
     */
    final void drawStatusBar(int leftLabel, int rightLabel) {
        int y = 208 - SpriteCanvas.getFontHeight() + 1;
        if (leftLabel >= 0) {
            SpriteCanvas.drawString(StringTable.getString(leftLabel), 2, y, Graphics.LEFT);
        }
        if (rightLabel >= 0) {
            SpriteCanvas.drawString(StringTable.getString(rightLabel), 174, y, Graphics.RIGHT);
        }
    }

    /**
     * Clears the buffer, copies the template character by character and calls append(value) in
     * place of each '#'. An empty template leaves the buffer cleared.
     */
    public final void fillTemplate(TextBuffer buffer, String template, int value) {
        buffer.clear();
        for (int j = 0; j < template.length(); j++) {
            char c = template.charAt(j);
            if (c == '#') {
                buffer.append(value);
            } else {
                buffer.append(c);
            }
        }
    }

    /**
     * Adds whole seconds since idleTime to playSeconds, then restarts both timestamps. With 2500
     * ms elapsed it adds 2, and the 500 ms remainder is dropped. An idleTime of 0 skips the count.
     */
    public final void hideNotify() {
        if (game.idleTime != 0L) {
            long elapsed = System.currentTimeMillis() - game.idleTime;
            game.playSeconds += (int) (elapsed / 1000L);
            game.idleTime = System.currentTimeMillis();
            game.lastTickTime = game.idleTime;
        }
        midlet.pauseApp();
    }

    /**
     * Each show increments credits and restarts the timers, so time spent hidden is not counted by
     * hideNotify.
     */
    public final void showNotify() {
        game.credits++;
        game.idleTime = System.currentTimeMillis();
        game.lastTickTime = game.idleTime;
        midlet.resumeRequest();
        // startApp runs only until running is set; after that, a show only requests a resume.
        if (!midlet.running) {
            midlet.startApp();
        }
    }

    /**
     * Draws an image into the buffer, clipped to rect and offset from its corner. It leaves the
     * target on screenGraphics, the Graphics saved by the last paint, and reports rect to the
     * dirty tracker.
     */
    private void drawClippedImage(String imageName, Rect rect, int xOfs, int yOfs) {
        SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics);
        SpriteCanvas.setClipRect(rect.x, rect.y, rect.width, rect.height);
        SpriteCanvas.loadImageAt(1, imageName, rect.x + xOfs, rect.y + yOfs);
        SpriteCanvas.resetClip();
        SpriteCanvas.setTarget(SpriteCanvas.screenGraphics);
        SpriteCanvas.dirtyTracker.markClip(rect);
    }

    /**
     * A page of at most nine labels, each with a position and a measured width, shared by layout,
     * selection bar and drawing.
     */
    private class MenuPanel {

        public String title;
        public int count;
        public int[] xs;
        public int[] ys;
        public int[] widths;
        public String[] labels;
        private final TennisCanvas canvas;

        {
            canvas = TennisCanvas.this;
            xs = new int[9];
            ys = new int[9];
            widths = new int[9];
            labels = new String[9];
        }

        /**
         * Also sets the bold italic font, which add uses to measure widths.
         */
        public final void clear() {
            title = "";
            count = 0;
            SpriteCanvas.loadImage(1, "/menu_bg.png");
            SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
        }

        public final void add(String str, int x, int y, int anchor) {
            // Empty strings take no entry, so count covers only non-empty labels.
            if (str.length() == 0) {
                return;
            }
            labels[count] = str;
            widths[count] = SpriteCanvas.getStringWidthRange(str, 0, str.length());
            // Follows the Graphics anchor bits: RIGHT shifts by the full width, and either HCENTER
            // or VCENTER shifts by half.
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= widths[count];
            } else if ((anchor & (Graphics.HCENTER | Graphics.VCENTER)) != 0) {
                x -= widths[count] >> 1;
            }
            xs[count] = x;
            ys[count] = y;
            count++;
        }

        /**
         * Spreads the items vertically inside bounds. The span is first to last y plus 15, and
         * half the leftover is added to every y. Items at 37 to 127 give a span of 105, so dy =
         * (128 - 105) >> 1 = 11. count must be at least 1.
         */
        public final void center(Rect bounds) {
            int height = ys[count - 1] - ys[0] + 15;
            int dy = bounds.height - height >> 1;
            if (ys[0] + dy < 0) {
                dy = 0;
            }
            for (int i = 0; i < count; i++) {
                ys[i] += dy;
            }
        }

        /**
         * On screens 3 and 1 the text is read fresh from gameMenu, while positions still come from
         * the panel.
         */
        public final void drawLabels(boolean all) {
            for (int i = 0; i < count; i++) {
                int labelX = xs[i];
                int labelY = ys[i];
                int labelWidth = widths[i];
                int fontHeight = SpriteCanvas.getFontHeight();
                // With all false, only labels inside the dirty area are redrawn.
                if (all || SpriteCanvas.dirtyTracker.isRectDirty(labelX, labelY, labelWidth, fontHeight)) {
                    String label = labels[i];
                    if (canvas.gameMenu.screenId == 3 || canvas.gameMenu.screenId == 1) {
                        label = canvas.gameMenu.getLabel(i + 2);
                    }
                    SpriteCanvas.drawString(label, labelX, labelY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        /**
         * With draw false only the widths are stored. Entries 0 to 4 show volume, games per set,
         * sets per match, difficulty string 100 + difficulty and string 13. They are built in the
         * canvas's shared textBuffer, so its content is overwritten.
         */
        public final void drawValues(boolean draw) {
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: // '\0'
                        canvas.fillTemplate(getTextBuffer(canvas), StringTable.getString(75), canvas.volume);
                        break;

                    case 1: // '\001'
                        canvas.fillTemplate(getTextBuffer(canvas), StringTable.getString(80), getGame(canvas).match.gamesPerSet);
                        break;

                    case 2: // '\002'
                        canvas.fillTemplate(getTextBuffer(canvas), StringTable.getString(81), getGame(canvas).match.setsPerMatch);
                        break;

                    case 3: // '\003'
                        getTextBuffer(canvas).set(StringTable.getString(100 + getGame(canvas).match.difficulty));
                        break;

                    case 4: // '\004'
                        getTextBuffer(canvas).set(StringTable.getString(13));
                        break;
                }
                if (draw) {
                    SpriteCanvas.drawText(getTextBuffer(canvas), xs[i], ys[i], Graphics.LEFT | Graphics.TOP);
                } else {
                    widths[i] = SpriteCanvas.getTextWidth(getTextBuffer(canvas), 0, getTextBuffer(canvas).length());
                }
            }
        }

        /**
         * Entries 0 and 2 keep their labels and entry 1 shows the volume, measured or drawn like
         * drawValues.
         */
        public final void drawSides(boolean draw) {
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: // '\0'
                    case 2: // '\002'
                        getTextBuffer(canvas).set(labels[i]);
                        break;

                    case 1: // '\001'
                        canvas.fillTemplate(getTextBuffer(canvas), StringTable.getString(75), canvas.volume);
                        break;
                }
                if (draw) {
                    SpriteCanvas.drawText(getTextBuffer(canvas), xs[i], ys[i], Graphics.LEFT | Graphics.TOP);
                } else {
                    widths[i] = SpriteCanvas.getTextWidth(getTextBuffer(canvas), 0, getTextBuffer(canvas).length());
                }
            }
        }

        /**
         * Drills that are not open are drawn grey straight through Graphics, and open ones in
         * white. The colour is reset to white at the end. drillOpen needs at least count entries.
         */
        public final void drawHighlights() {
            SpriteCanvas.setFont(SpriteCanvas.boldItalicFont);
            for (int i = 0; i < count; i++) {
                int x = xs[i];
                int y = ys[i];
                if (!getGame(canvas).drillOpen[i]) {
                    SpriteCanvas.currentGraphics.setColor(6579300);
                    SpriteCanvas.currentGraphics.drawString(labels[i], x, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    SpriteCanvas.currentGraphics.setColor(16777215);
                    SpriteCanvas.drawString(labels[i], x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
            SpriteCanvas.currentGraphics.setColor(16777215);
        }

        /**
         * Builds the bar from image 24: a 4-pixel top cap from source row 0 at y -3, a bottom cap
         * from row 11, and the middle tiled from row 4 in 7-pixel strips. With a font height of
         * 16, the bottom cap sits at 13, strips sit at 1 (7 high) and 8 (5 high), and there are no
         * gaps.
         */
        public final void drawSelectionBar(int selectedIndex) {
            int fontHeight = SpriteCanvas.getFontHeight();
            fontHeight -= 2;
            drawBar(selectedIndex, -3, 0, 4);
            drawBar(selectedIndex, fontHeight - 1, 11, 4);

            fontHeight -= 2;
            int y = 1;
            for (; fontHeight >= 7; fontHeight -= 7) {
                drawBar(selectedIndex, y, 4, 7);
                y += 7;
            }

            if (fontHeight > 0) {
                drawBar(selectedIndex, y, 4, fontHeight);
            }
        }

        /**
         * The bar starts 3 pixels left of the label and is its width plus 6 pixels wide. The caps
         * come from source x 0 and 41 and the middle from x 4 in pieces of up to 37. A 70-pixel
         * label gives 76, with middle pieces of 37 and 31.
         */
        private void drawBar(int selectedIndex, int y, int sourceY, int height) {
            int barX = xs[selectedIndex];
            int baseY = ys[selectedIndex] + y;
            int highlightWidth = 6 + widths[selectedIndex];

            int capWidth = 4;
            barX -= 3;
            SpriteCanvas.drawSpriteRegion(24, 0, sourceY, capWidth, height, barX, baseY, Graphics.LEFT | Graphics.TOP);
            SpriteCanvas.drawSpriteRegion(24, 41, sourceY, capWidth, height, (barX + highlightWidth) - capWidth, baseY, Graphics.LEFT | Graphics.TOP);

            int remainingWidth = highlightWidth - 2 * capWidth;
            barX += capWidth;
            int highlightPieceWidth = 37;
            for (; remainingWidth > 0; remainingWidth -= highlightPieceWidth) {
                int currentPieceWidth = Math.min(remainingWidth, highlightPieceWidth);
                SpriteCanvas.drawSpriteRegion(24, 4, sourceY, currentPieceWidth, height, barX, baseY, Graphics.LEFT | Graphics.TOP);
                barX += currentPieceWidth;
            }
        }
    }

    /**
     * Lets MenuPanel reach the canvas's textBuffer, which it shares with the canvas rather than
     * having its own.
     */
    static final TextBuffer getTextBuffer(TennisCanvas canvas) {
        return canvas.textBuffer;
    }

    static final MatchState getGame(TennisCanvas canvas) {
        return canvas.game;
    }

}
