/**
 * Holds overall progress and the current match, steps through the sequence in careerScript, and
 * saves or restores both to byte buffers.
 */
public final class MatchState {
    public static final String[] courtImages = { "/grass_court.png", "/clay_court.png", "/concrete_court.png" };

    public static final String[] courtPreviews = { "/grass_preview.png", "/clay_preview.png", "/concrete_preview.png" };

    public static byte[] careerScript = { 0, 0, 1, 0, 1, 4, 0, 2, 12, 3, 0, 0, 1, 0, 1, 5,
        20, 0, 10, 28, 3, 0, 1, 13, 0, 1, 0, 1, 21, 36, 0, 18, 29, 44, 3, 0, 0, 26,
        0, 0, 34, 37, 52, 3, 0, 0, 42, 45, 60, 0, 0, 50, 53, 6 };

    public static final int[][] matchSettings = { { 4, 5000, 2500, 0 }, { 4, 10000, 5000, 2 }, { 4, 25000, 15000, 1 },
        { 8, 50000, 25000, 2 }, { 8, 50000, 25000, 1 }, { 8, 75000, 35000, 0 }, { 8, 100000, 50000, 2 } };

    public static final int[] requiredWins = { 1, 2, 3, 4, 5, 6, 0 };

    public static final int[][] rewards = { { 0, 1000, 1 }, { 0, 2000, 6 }, { 0, 3000, 2 }, { 0, 4000, 3 }, { 0, 5000, 7 },
        { 0, 6000, 8 }, { 0, 7000, 4 }, { 0, 8000, 9 } };

    public static final int[][] equipmentEffects = { { 0, 0, 0 }, { 0, 2, 2 }, { 0, 3, 3 }, { 0, 7, 3 }, { 0, 7, 5 }, { 1, 0, 0 },
        { 1, 8, 2 }, { 1, 8, 3 }, { 1, 8, 4 }, { 1, 8, 5 } };

    public static final int[] defaultStats = { 49, 49, 59, 59 };

    public static int[][] profileStats = { { 49, 59, 59, 54 }, { 54, 51, 54, 54 }, { 49, 49, 54, 51 }, { 49, 49, 49, 49 }, { 69, 69,
        69, 69 }, { 69, 64, 69, 69 }, { 59, 64, 64, 69 }, { 59, 64, 59, 59 }, { 79, 79, 79, 79 }, { 79, 79, 79, 74 }, { 74, 74,
            79, 79 }, { 74, 74, 79, 74 }, { 74, 74, 74, 74 }, { 74, 74, 69, 74 }, { 74, 69, 69, 74 }, { 69, 69, 69, 74 }, { 79, 79,
                79, 84 }, { 79, 79, 84, 79 }, { 79, 84, 84, 84 }, { 84, 84, 84, 89 }, { 84, 89, 89, 84 }, { 89, 84, 89, 89 }, { 89,
                    89, 89, 84 }, { 89, 89, 89, 89 }, { 89, 89, 89, 94 }, { 99, 94, 89, 89 }, { 89, 96, 89, 94 }, { 99, 94, 99, 94 },
                        { 94, 99, 99, 94 }, { 99, 99, 99, 99 } };

    public static int[][] skinAndHairColors = { { 5, 8, 1, 7 }, { 5, 6, 5, 7 }, { 4, 8, 4, 8 }, { 2, 11, 4, 8 }, { 5, 10, 3, 11 }, { 0, 8,
        5, 6 }, { 2, 11, 2, 8 }, { 5, 8, 5, 6 }, { 2, 6, 5, 6 }, { 2, 11, 0, 10 }, { 5, 6, 5, 6 }, { 5, 8, 5, 7 } };

    public static final int[] tierEnds = { 3, 7, 15, 23, 29 };

    public int screen;

    public static TennisMIDlet midlet;

    private GameClock ticker = new GameClock();

    public boolean loaded = false;

    public boolean inMatch = false;

    public int bonus;

    public int playSeconds = 1;

    public int credits;

    public long idleTime;

    public long lastTickTime;

    public int playerCount;

    public Player[] players;

    public int ballCount;

    public Ball[] balls = new Ball[10];

    public int machineCount;

    public Racket[] ballMachines = new Racket[3];

    public int surface = 0;

    public int careerPos;

    public int streak;

    public int losses;

    public int tier;

    public int heldOpponent = -1;

    public int wins;

    public int prize;

    /**
     * Rows 0 and 5 of equipmentEffects carry no stat change, so with these starting values the first
     * applyEquipment only adds.
     */
    public int racketItem = 0;

    public int shoesItem = 5;

    public boolean[] drillOpen = new boolean[4];

    public int winStreak;

    public int lossStreak;

    public int[] highestUnlocked = { 29, 29 };

    public MenuController menu;

    public MatchController match;

    public WrappedText message = new WrappedText(70);

    public static final Rect playerRect = new Rect(125, 550, 400, 370);

    public static final Rect opponentRect = new Rect(550, 550, 400, 370);

    public static final Rect courtRect = new Rect(125, 1300, 400, 550);

    public static final Rect netRect = new Rect(550, 1300, 400, 550);

    public static final Rect leftLine = new Rect(125, 0, 400, 1);

    public static final Rect rightLine = new Rect(550, 0, 400, 1);

    public static final Rect leftBaseline = new Rect(125, 2499, 400, 1);

    public static final Rect rightBaseline = new Rect(550, 2499, 400, 1);

    public static final Rect topPanel = new Rect(125, 0, 850, 920);

    public static final Rect sideBar = new Rect(125, 1300, 850, 1100);

    public static final Rect banner = new Rect(0, 0, 1100, 920);

    public static final Rect footer = new Rect(0, 1300, 1100, 1200);

    public static final Rect menuRect;

    public static final int[] layoutCoords;

    static {
        menuRect = new Rect(300, 1300, 500, 1100);
        layoutCoords = new int[] { 250, 0, 850, 0, 250, 2500, 850, 2500 };
    }

    public MatchState(TennisMIDlet midlet) {
        // Must be set before setScreen, which calls through it. setScreen runs before players and
        // the controllers exist and touches only midlet.
        MatchState.midlet = midlet;
        ticker.startInterval(1);
        this.setScreen(0);
        players = new Player[2];
        players[0] = new Player(true);
        players[1] = new Player(false);
        for (int i = 0; i < balls.length; i++) {
            balls[i] = new Ball();
        }
        menu = new MenuController(this);
        match = new MatchController(this);
        careerPos = -1;
        for (int i = 0; i < ballMachines.length; i++) {
            ballMachines[i] = new Racket(match);
            ballMachines[i].setCourt(sideBar);
            // Spreads the three ball machines at x = 150, 550 and 950.
            ballMachines[i].setPosition(150 + (i * 400), 0, 0);
        }
    }

    /**
     * Changes the current screen ID, handling any transition effects between different screens.
     *
     * @param screen the screen ID to switch to
     */
    public final void setScreen(int screen) {
        boolean runTransition = false;

        // A transition runs when entering screen 7, when leaving it for anything but 9, and when
        // going from 9 to 8.
        if ((this.screen != 7) && (screen == 7)) {
            runTransition = true;
        } else if ((this.screen == 7) && (screen != 9)) {
            runTransition = true;
        } else if ((this.screen == 9) && (screen == 8)) {
            runTransition = true;
        }

        if (runTransition && (midlet.view != null)) {
            // startTransition sets progress to 0, and paint raises it. This blocks the calling
            // thread until progress reaches 256, polling every 20 ms, and gives up after 2 seconds.
            // An interrupt is ignored and the wait goes on.
            midlet.view.startTransition(1000);
            long deadline = System.currentTimeMillis() + 2000L;

            while (midlet.view.transitionProgress < 256) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ignored) {
                }
                if (System.currentTimeMillis() > deadline) {
                    break;
                }
            }
        }

        this.screen = screen;
        midlet.openScreen(screen);
        midlet.requestRepaint();
    }

    /**
     * Main game update loop. Handles screen transitions and match logic.
     */
    public final void update() {
        switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Screens 0 to 4 form a chain. Each requests its sound group once 375 ms have
                // passed and again when the ticker finishes, then moves on. The first runs at rate
                // 1, later ones at 1500.
                if (this.ticker.getElapsed() >= 375) {
                    SoundPlayer.loadGroup(screen);
                }
                if (this.ticker.isDue()) {
                    SoundPlayer.loadGroup(screen);
                    SoundPlayer.setVolume(midlet.view.volume);
                    this.ticker.startInterval(1500);
                    // On a first run, with nothing saved, screen 4 leads to menu 7, the sound
                    // question, instead of screen 5.
                    if ((screen == 4) && midlet.firstRun) {
                        SpriteCanvas.resetClip();
                        setScreen(8);
                        this.menu.enterScreen(7);
                    } else {
                        setScreen(screen + 1);
                    }
                }
                break;
            case 6:
                setScreen(7);
                break;
            case 7:
                // STATE_GAME_OVER marks a finished match, and the match type decides the follow-up
                // screen.
                if (this.match.state == MatchController.STATE_GAME_OVER) {
                    if (this.match.matchType <= 3) {
                        players[0].stats[this.match.matchType] += this.match.setsWon[0];
                        this.careerPos++;
                        saveCareer();
                        setScreen(8);
                        this.menu.enterScreen(18);
                    } else if (this.match.matchType == 6) {
                        endTournamentRound();
                    } else if (this.match.matchType == 5) {
                        if (this.inMatch) {
                            if (this.match.setsWon[0] > this.match.setsWon[1]) {
                                // Clearing heldOpponent makes the next opcode-1 step pick a new
                                // opponent index.
                                this.heldOpponent = -1;
                                this.wins++;
                                this.streak++;
                                this.winStreak++;
                            } else {
                                this.losses++;
                                this.lossStreak++;
                            }

                            this.careerPos++;
                            saveCareer();
                        }

                        setScreen(8);
                        this.menu.enterScreen(22);
                    } else {
                        setScreen(8);
                        this.menu.enterScreen(23);
                    }
                }
                // match.update still runs on the tick that changed screen.
                this.match.update();
                break;
            case 9:
                setScreen(8);
                this.menu.enterScreen(1);
                break;
        }
    }

    public final void refresh() {
        midlet.requestRepaint();
    }

    public final void setMode(int menuScreen) {
        if (menuScreen == 0) {
            this.inMatch = false;
        }
        midlet.openMenuScreen(menuScreen);
        midlet.requestRepaint();
    }

    public final void quit() {
        if (this.inMatch) {
            saveCareer();
        }
        midlet.exitRequested = true;
    }

    /**
     * Processes the next step in the match script and updates match state accordingly.
     */
    public final void runScript() {
        int i;

        // Each script byte packs an opcode in the low three bits and a table index in the bits
        // above (byte >> 3). Opcodes 3, 4 and 5 may advance and recurse, so one call can consume
        // several entries.
        switch (careerScript[this.careerPos] & 0x7) {
            case 0:
                setScreen(8);
                this.menu.enterScreen(10);
                // Difficulty steps with the set: sets 0 and 1 give 0, sets 2 and 3 give 1, later
                // sets give 2.
                if (this.tier < 2) {
                    this.surface = 0;
                } else if (this.tier < 4) {
                    this.surface = 1;
                } else {
                    this.surface = 2;
                }
                break;
            case 1: {
                int setStart, opponent = this.heldOpponent;
                // A heldOpponent of -1 means no opponent index is held. Otherwise the stored index is
                // reused without recomputing.
                if (this.heldOpponent == -1) {
                    // Scan back to the start of the current set
                    for (setStart = this.careerPos; ((careerScript[setStart] & 0x7) != 3) && (setStart > 0); setStart--)
                    {
                    }
                    int challenges = 0;
                    for (i = setStart + 1; ((careerScript[i] & 0x7) != 3) && (i != this.careerPos); i++) {
                        // This compares the whole byte, so only opcode-1 entries with argument 0
                        // are counted.
                        if (careerScript[i] == 1) {
                            challenges++;
                        }
                    }

                    setStart = 0;
                    if (this.tier > 0) {
                        setStart = tierEnds[this.tier - 1] + 1;
                    }

                    // The opponent index grows with the set and with earlier opcode-1 steps since
                    // the last set boundary. Example: tier 2 gives base tierEnds[1] + 1 = 8,
                    // and with three earlier steps the index is 8 + 6 + 0 or 1, so 14 or 15.
                    opponent = setStart + challenges * 2 + RandGen.getInt(2);
                    // Capped at 29 because profileStats has 30 rows and the index goes on to
                    // setupProfile.
                    if (opponent >= 30) {
                        opponent = 29;
                    }
                }
                this.heldOpponent = opponent;

                this.surface = RandGen.getInt(3);
                setupProfile(1, opponent, players[0].gender);
                this.match.startMatch(5);

                setScreen(8);
                this.menu.enterScreen(21);
                break;
            }
            case 2: {
                int settings = careerScript[this.careerPos] >> 3;
                // Column 3 of the matchSettings row chosen by the argument sets the surface.
                this.surface = matchSettings[settings][3];

                // Match type 6 is started only at bracketRound 0.
                if (this.match.bracketRound == 0) {
                    this.match.startMatch(6);
                }
                setScreen(8);
                this.menu.enterScreen(26);
                break;
            }
            case 3:
                // A set boundary doesn't stop the script, and the next entry runs at once.
                this.careerPos++;
                nextTier();
                runScript();
                break;
            case 4: {
                int reward = careerScript[this.careerPos] >> 3;
                // Skip the reward when its column 0 is 0 and the player lost on points, or when
                // column 0 is positive and wins is below it.
                if (((this.rewards[reward][0] == 0) && (this.match.setsWon[0] < this.match.setsWon[1])) || ((this.rewards[reward][0] > 0) && (this.wins < this.rewards[reward][0]))) {
                    this.careerPos++;
                    runScript();
                } else {
                    applyEquipment(this.rewards[reward][2]);
                    // Integer arithmetic, so streak + losses must not be zero. Example: reward
                    // 2000, streak 2, losses 1 gives 2000 * 3 / 3 = 2000.
                    this.prize += this.rewards[reward][1] * (this.streak + 1) / (this.streak + this.losses);
                    this.careerPos++;
                    setScreen(8);
                    this.menu.enterScreen(24);
                }
                break;
            }
            case 5:
                int requirement = careerScript[this.careerPos] >> 3;
                // A requiredWins entry of 0 makes the gate depend on the last match score instead
                // of the streak.
                if (this.requiredWins[requirement] == 0) {
                    if (this.match.setsWon[0] < this.match.setsWon[1]) {
                        setScreen(8);
                        this.menu.enterScreen(41);
                    } else {
                        this.careerPos++;
                        runScript();
                    }
                    break;
                }
                if (this.streak < this.requiredWins[requirement]) {
                    setScreen(8);
                    this.menu.enterScreen(19);
                } else {
                    this.careerPos++;
                    runScript();
                }
                break;
            case 6:
                setScreen(8);
                this.menu.enterScreen(20);
        }
    }

    public final void setupProfile(int side, int profile, int gender) {
        this.players[side].loadStats(this.profileStats[profile]);
        this.players[side].gender = gender;
        this.players[side].profile = profile;
        // String ids are 170 + profile for gender 0 and 140 + profile otherwise, so each block
        // needs 30 consecutive entries.
        if (gender == 0) {
            this.players[side].nameText.set(StringTable.getString(170 + profile));
        } else {
            this.players[side].nameText.set(StringTable.getString(140 + profile));
        }
        this.players[side].applyProfileColors();
        // Skin and hair colours apply to profiles 18 and above, except profile 18 with gender 0.
        // skinAndHairColors' 12 rows map to profiles 18 to 29.
        if (((profile != 18) || (gender != 0)) && (profile >= 18)) {
            for (int i = 0; i < this.skinAndHairColors.length; i++) {
                if (profile == 18 + i) {
                    // gender 1 takes columns 0 and 1. Every other value takes columns 2 and 3.
                    if (gender == 1) {
                        this.players[side].setSlot(0, this.skinAndHairColors[i][0]);
                        this.players[side].setSlot(1, this.skinAndHairColors[i][1]);
                    } else {
                        this.players[side].setSlot(0, this.skinAndHairColors[i][2]);
                        this.players[side].setSlot(1, this.skinAndHairColors[i][3]);
                    }
                }
            }
        }
    }

    public final void nextTier() {
        for (int i = 0; i < this.drillOpen.length; i++) {
            this.drillOpen[i] = true;
        }
        this.tier++;

        // tierEnds has five entries, so tier must be at most 4 after the increment.
        int best = this.tierEnds[this.tier];
        if (this.highestUnlocked[players[0].gender] < best) {
            this.highestUnlocked[players[0].gender] = best;
        }
        this.wins = 0;

        saveCareer();
    }

    public final void endTournamentRound() {
        this.match.bracketRound++;

        if (this.match.setsWon[0] > this.match.setsWon[1]) {
            this.wins++;
            this.streak++;
            this.winStreak++;
            // The match continues while 2^bracketRound is below the length from matchSettings
            // column 0. With length 8, a win at bracketRound 1 or 2 continues and a win at bracketRound
            // 3 ends it.
            if ((1 << this.match.bracketRound) < getBracketSize()) {
                this.match.startMatch(6);

                saveCareer();

                setScreen(8);
                this.menu.enterScreen(26);
                return;
            }
        } else {
            this.losses++;
            this.lossStreak++;
        }

        // After a loss the remaining rounds are recorded as lost until 2^bracketRound reaches the
        // length. For example, length 8 and a loss at bracketRound 1 records two rounds.
        for (; (1 << this.match.bracketRound) < getBracketSize(); this.match.bracketRound++) {
            this.match.setupBracketRound(false);
        }
        setScreen(8);
        midlet.view.previewFrame = RandGen.getInt(Player.actionFrames.length * 4);
        this.menu.enterScreen(26);
    }

    public final void applyEquipment(int item) {
        int previousItem = 0;
        // Column 0 picks the racket slot racketItem (0) or the shoes slot shoesItem (1). The slot's
        // previous effect is undone before the new one is added, so repeated calls don't stack. Any
        // other column-0 value changes no slot and undoes row 0, which has no effect.
        if (this.equipmentEffects[item][0] == 0) {
            previousItem = this.racketItem;
            this.racketItem = item;
        } else if (this.equipmentEffects[item][0] == 1) {
            previousItem = this.shoesItem;
            this.shoesItem = item;
        }
        int i;
        for (i = 0; i < 4; i++) {
            // Column 1 is a bitmask over the four stats and column 2 the amount. Example: row 3,
            // {0, 7, 3}, adds 3 to stats 0, 1 and 2.
            if ((this.equipmentEffects[previousItem][1] & 1 << i) != 0) {
                this.players[0].stats[i] -= this.equipmentEffects[previousItem][2];
            }
        }
        for (i = 0; i < 4; i++) {
            if ((this.equipmentEffects[item][1] & 1 << i) != 0) {
                this.players[0].stats[i] += this.equipmentEffects[item][2];
            }
        }
    }

    public final void saveCareer() {
        midlet.saveCareer();
    }

    public final int getBracketSize() {
        // Valid only while the current entry's argument is a matchSettings row, 0 to 6.
        return this.matchSettings[careerScript[this.careerPos] >> 3][0];
    }

    private void updateIdleTime() {
        long now = System.currentTimeMillis();
        long elapsed;
        // Only the part of a gap beyond 30 seconds counts, so a 45 s gap adds 15000 ms. The first
        // call only records the time.
        if ((this.lastTickTime != 0L) && ((elapsed = now - this.lastTickTime) > 30000L)) {
            this.idleTime += elapsed - 30000L;
        }
        this.lastTickTime = now;
    }

    /**
     * Handles key press events, dispatching them to the current screen.
     *
     * @param key the key code that was pressed
     */
    public final void onKey(int key) {
        updateIdleTime();

        switch (screen) {
            case 5:
                if (key == -5) {
                    setScreen(8);
                    this.menu.enterScreen(0);
                }
                break;
            case 7:
                switch (key) {
                    case -7:
                        setScreen(9);
                        break;
                    default:
                        // -6 is mapped onto -5 so both keys act the same inside a match.
                        if (key == -6) {
                            key = -5;
                        }
                        this.match.pressButton(key);
                        break;
                }
                break;
            case 8:
                this.menu.handleKey(key);
                break;
            default:
                if ((screen >= 1) && (screen <= 4)) {
                    this.ticker.markDue();
                }
                break;
        }
    }

    public final void onKeyUp(int key) {
        switch (screen) {
            case 7:
                this.match.releaseButton(key);
                break;
        }
    }

    public final void fillTargetPosition(Point point) {
        if ((this.match.targetSlot >= 0) && (this.players[0].courtRef != null)) {
            this.players[0].courtRef.cellCenter(match.targetSlot, point);
        } else {
            // -1000 lies outside every Rect in this class, all of which start at non-negative
            // coordinates.
            point.x = -1000;
            point.y = -1000;
        }
    }

    public final void resume() {
        switch (screen) {
            case 7:
                setScreen(9);
                return;
            case 8:
                int previousCount = midlet.view.pageText.pageCount;
                setScreen(8);
                this.menu.enterScreen(this.menu.screenId);
                // nextPage returns false on the last page, so the loop stops there instead of spinning.
                while (previousCount - 1 > midlet.view.pageText.pageCount
                        && midlet.view.pageText.nextPage()) {
                }
                break;
            default:
                setScreen(screen);
                break;
        }
    }

    /**
     * Writes current game state into the buffer
     *
     * @param buf buffer to write data to
     * @return number of bytes written
     */
    public final int writeState(byte[] buf) {
        int pos = 0;

        // Layout: marker 15, volume, two zero bytes, four bytes, four shorts and three ints, 28
        // bytes in all. readState reads the same order.
        buf[pos++] = 15;
        buf[pos++] = (byte) midlet.view.volume;
        buf[pos++] = 0;
        buf[pos++] = 0;

        SoundPlayer.setVolume(midlet.view.volume);
        // Written as single bytes and read back sign-extended, so these values must stay within
        // -128..127.
        buf[pos++] = (byte) this.match.gamesPerSet;
        buf[pos++] = (byte) this.match.setsPerMatch;
        buf[pos++] = (byte) this.match.difficulty;
        buf[pos++] = (byte) this.surface;

        DataUtil.writeShort(buf, pos, this.winStreak);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.lossStreak);
        pos += 2;
        // highestUnlocked[1] is stored before highestUnlocked[0], and readState relies on the same order.
        DataUtil.writeShort(buf, pos, this.highestUnlocked[1]);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.highestUnlocked[0]);
        pos += 2;

        updateIdleTime();
        if (this.idleTime != 0L) {
            long elapsed = System.currentTimeMillis() - this.idleTime;
            this.playSeconds += (int) (elapsed / 1000L);
            this.idleTime = System.currentTimeMillis();
            this.lastTickTime = this.idleTime;
        }

        DataUtil.writeInt(buf, pos, this.playSeconds);
        pos += 4;
        DataUtil.writeInt(buf, pos, this.credits);
        pos += 4;
        DataUtil.writeInt(buf, pos, this.bonus);
        pos += 4;

        return pos;
    }

    /**
     * Writes current match state into the buffer
     *
     * @param buf buffer to write data to
     * @return number of bytes written
     */
    public final int writeCareer(byte[] buf) {
        int pos = 0;

        buf[pos++] = 15;

        pos += DataUtil.writeString(buf, pos, this.players[0].nameText);

        buf[pos++] = (byte) this.players[0].gender;

        int[] stats = this.players[0].stats;
        for (int i = 0; i < stats.length; i++) {
            // Stats and the five values are stored as one byte each and read back with & 0xFF, so
            // each must stay within 0..255.
            buf[pos++] = (byte) stats[i];
        }

        int[] values = this.players[0].slotPositions;
        for (int i = 0; i < 5; i++) {
            buf[pos++] = (byte) values[i];
        }

        DataUtil.writeShort(buf, pos, this.careerPos);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.streak);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.losses);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.tier);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.wins);
        pos += 2;

        DataUtil.writeInt(buf, pos, this.prize);
        pos += 4;
        DataUtil.writeShort(buf, pos, this.match.setsWon[0]);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.match.setsWon[1]);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.heldOpponent);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.racketItem);
        pos += 2;
        DataUtil.writeShort(buf, pos, this.shoesItem);
        pos += 2;

        for (int i = 0; i < this.drillOpen.length; i++) {
            buf[pos++] = (byte) (this.drillOpen[i] ? 1 : 0);
        }

        // The round history is saved only for match type 6 with at least one round played.
        // bracketLength gives its length and must be at most 127 because it is read back signed.
        boolean hasHistory = (this.match.matchType == 6) && (this.match.bracketRound > 0);
        buf[pos++] = (byte) (hasHistory ? 1 : 0);
        if (!hasHistory) {
            return pos;
        }

        buf[pos++] = (byte) this.match.bracketRound;
        buf[pos++] = (byte) this.match.bracketLength;
        for (int i = 0; i < this.match.bracketLength; i++) {
            buf[pos++] = (byte) this.match.bracket[i];
        }
        return pos;
    }

    /**
     * Reads game state from the buffer
     *
     * @param buf buffer containing saved data
     */
    public final void readState(byte[] buf) {
        // Starts at 1 to skip the marker byte, which is not checked.
        int pos = 1;

        int volume = buf[pos++];
        midlet.view.volume = volume;
        SoundPlayer.setVolume(midlet.view.volume);
        // Skips the two bytes written as zero.
        pos += 2;
        this.match.gamesPerSet = buf[pos++];
        this.match.setsPerMatch = buf[pos++];
        this.match.difficulty = buf[pos++];
        this.surface = buf[pos++];

        this.winStreak = DataUtil.readShort(buf, pos);
        pos += 2;
        this.lossStreak = DataUtil.readShort(buf, pos);
        pos += 2;
        this.highestUnlocked[1] = DataUtil.readShort(buf, pos);
        pos += 2;
        this.highestUnlocked[0] = DataUtil.readShort(buf, pos);
        pos += 2;

        this.playSeconds = DataUtil.readInt(buf, pos);
        pos += 4;
        this.credits = DataUtil.readInt(buf, pos);
        pos += 4;
        this.bonus = DataUtil.readInt(buf, pos);
        pos += 4;
    }

    /**
     * Reads match state from the buffer
     *
     * @param buf buffer containing saved data
     */
    public final void readCareer(byte[] buf) {
        int pos = 1;
        this.loaded = true;

        pos += DataUtil.readString(buf, pos, this.players[0].nameText);

        this.players[0].gender = buf[pos++];
        // Both players take the saved gender.
        this.players[1].gender = this.players[0].gender;

        int[] stats = this.players[0].stats;
        for (int i = 0; i < stats.length; i++) {
            stats[i] = buf[pos++] & 0xFF;
        }

        for (int i = 0; i < 5; i++) {
            this.players[0].setSlot(i, buf[pos++] & 0xFF);
        }

        this.careerPos = DataUtil.readShort(buf, pos);
        pos += 2;
        this.streak = DataUtil.readShort(buf, pos);
        pos += 2;
        this.losses = DataUtil.readShort(buf, pos);
        pos += 2;
        this.tier = DataUtil.readShort(buf, pos);
        pos += 2;
        this.wins = DataUtil.readShort(buf, pos);
        pos += 2;

        this.prize = DataUtil.readInt(buf, pos);
        pos += 4;
        this.match.setsWon[0] = DataUtil.readShort(buf, pos);
        pos += 2;
        this.match.setsWon[1] = DataUtil.readShort(buf, pos);
        pos += 2;
        this.heldOpponent = DataUtil.readShort(buf, pos);
        pos += 2;
        // The saved stats already hold both courts' effects, so the courts are only restored.
        this.racketItem = DataUtil.readShort(buf, pos);
        pos += 2;
        this.shoesItem = DataUtil.readShort(buf, pos);
        pos += 2;

        for (int i = 0; i < this.drillOpen.length; i++) {
            this.drillOpen[i] = (buf[pos++] != 0);
        }

        // Without the history block bracketRound is cleared, but bracketLength and bracket keep their
        // old contents.
        boolean hasHistory = buf[pos++] != 0;
        if (!hasHistory) {
            this.match.bracketRound = 0;
            return;
        }

        this.match.bracketRound = buf[pos++];
        this.match.bracketLength = buf[pos++];
        for (int i = 0; i < this.match.bracketLength; i++) {
            this.match.bracket[i] = buf[pos++];
        }
    }

    /**
     * Resets all game statistics and progress, starting a new game.
     * This method:
     * - Clears the win and loss streaks
     * - Resets court best set records
     * - Resets play time, credits and bonus
     * - Clears the loaded flag
     */
    public final void reset() {
        this.winStreak = 0;
        this.lossStreak = 0;

        this.highestUnlocked[1] = 29;
        this.highestUnlocked[0] = 29;

        this.playSeconds = 1;
        this.credits = 1;
        this.bonus = 0;

        this.loaded = false;
        midlet.resetRecords();
    }
}
