// Project: Tennis

public final class MatchController2{
    // Court images
    public static final String[] COURT_IMAGES = {"/grass_court.png", "/grass_court.png", "/grass_court.png"};
    // Career script: low 3 bits = opcode, upper bits = table index
    public static byte[] TOURNAMENT_SCRIPT = {0, 0, 1, 0, 1, 4, 0, 2, 12, 3, 0, 0, 1, 0, 1, 5, 20, 0, 10, 28, 3, 0, 1, 13, 0, 1, 0, 1,
            21, 36, 0, 18, 29, 44, 3, 0, 0, 26, 0, 0, 34, 37, 52, 3, 0, 0, 42, 45, 60, 0, 0, 50, 53, 6};
    // Tournaments: {players, ?, ?, court}
    public static final int[][] MATCH_SETTINGS = {{4, 5000, 2500, 0}, {4, 10000, 5000, 2}, {4, 25000, 15000, 1},
            {8, 50000, 25000, 2}, {8, 50000, 25000, 1}, {8, 75000, 35000, 0}, {8, 100000, 50000, 2}};
    // Required win streak per script entry (0 = must have won the last match)
    public static final int[] WIN_REQUIREMENTS = {1, 2, 3, 4, 5, 6, 0};
    // Rewards: {required wins, money, equipment}
    public static final int[][] LEVEL_UP_EFFECTS = {{0, 1000, 1}, {0, 2000, 6}, {0, 3000, 2}, {0, 4000, 3}, {0, 5000, 7},
            {0, 6000, 8}, {0, 7000, 4}, {0, 8000, 9}};
    // Equipment: {kind (0 = racket, 1 = shoes), stat mask, bonus}
    public static final int[][] EQUIPMENT_EFFECTS = {{0, 0, 0}, {0, 2, 2}, {0, 3, 3}, {0, 7, 3}, {0, 7, 5}, {1, 0, 0}, {1, 8, 2},
            {1, 8, 3}, {1, 8, 4}, {1, 8, 5}};
    /**
     * Four values, the same width as each SHOT_RATINGS row and as the four stat slots that the
     * equipment masks address through bits 0 to 3.
     */
    public static final int[] BASE_RATINGS = {49, 49, 59, 59};
    // Opponent ratings
    public static int[][] SHOT_RATINGS = {{49, 59, 59, 54}, {54, 51, 54, 54}, {49, 49, 54, 51}, {49, 49, 49, 49}, {69, 69, 69, 69},
            {69, 64, 69, 69}, {59, 64, 64, 69}, {59, 64, 59, 59}, {79, 79, 79, 79}, {79, 79, 79, 74}, {74, 74, 79, 79},
            {74, 74, 79, 74}, {74, 74, 74, 74}, {74, 74, 69, 74}, {74, 69, 69, 74}, {69, 69, 69, 74}, {79, 79, 79, 84},
            {79, 79, 84, 79}, {79, 84, 84, 84}, {84, 84, 84, 89}, {84, 89, 89, 84}, {89, 84, 89, 89}, {89, 89, 89, 84},
            {89, 89, 89, 89}, {89, 89, 89, 94}, {99, 94, 89, 89}, {89, 96, 89, 94}, {99, 94, 99, 94}, {94, 99, 99, 94},
            {99, 99, 99, 99}};
    // Highest opponent index reachable per level
    public static final int[] LEVEL_THRESHOLDS = {3, 7, 15, 23, 29};

    // Application state
    public int state;
    public static TennisMIDlet midlet;
    /**
     * Compares against the static Timer.clock, so elapsed() and isExpired() change only as that
     * shared clock advances; update() uses it to pace the loading states 0 to 4.
     */
    private Timer timer = new Timer();

    /**
     * Set true by loadProgress and cleared by reset, so it tells whether career data has been read
     * in.
     */
    public boolean loaded = false;
    /**
     * Cleared by applySetting(0); while true, results of type-5 matches are counted and pause()
     * saves the career first.
     */
    public boolean stopped = false;

    public int credits;
    /**
     * Starts at 1 and reset() puts it back to 1; saveState adds whole seconds to it and loadState
     * reads it back from the settings record.
     */
    public int playSeconds = 1;    // play time in seconds
    public int saveSlot;
    /**
     * updatePlayTime keeps lastTickMillis at the time of the latest key press and adds any part of
     * a gap beyond 30 seconds to pausedMillis.
     */
    public long pausedMillis, lastTickMillis;             // play timer

    public int cursor;
    // Game state
    public Player2[] players;         // [0] = player, [1] = other player

    public int shotCount;
    /**
     * The constructor fills all ten slots, so no entry is null once construction returns.
     */
    public Ball[] particles = new Ball[10];
    public int matchCount;

    /**
     * Each of the three renderers is built on matchState, which is why the constructor creates
     * them only after matchState exists.
     */
    public Renderer[] ballSprites = new Renderer[3];
    /**
     * One of three values, matching the three COURT_IMAGES entries; it is set from setLevel, from
     * Rand.next(3) or from column 3 of MATCH_SETTINGS, and saved as one byte.
     */
    public int court = 0;                         // court index
    /**
     * Starts at -1, so it must be raised or loaded before advanceScript or getTurnLength index
     * TOURNAMENT_SCRIPT with it.
     */
    public int pointIndex;                        // script position
    /**
     * Raised on each won or lost match of type 5 or 6; the reward formula and the win-requirement
     * entries read them, and levelUp does not reset them.
     */
    public int winStreak, lossCount;              // match statistics
    /**
     * Raised by levelUp; the script holds four level-up entries, so it runs 1 to 4 and always
     * indexes the five-entry LEVEL_THRESHOLDS.
     */
    public int setLevel;                          // level counter
    /**
     * Cleared only by a type-5 win, so after a loss the next opponent entry offers the same
     * opponent again.
     */
    public int lastShot = -1;                     // opponent chosen for the current round, -1 if none
    /**
     * Reset to 0 by levelUp and compared with the required-wins column of LEVEL_UP_EFFECTS.
     */
    public int consecutiveWins;                  // consecutive wins
    public int earnings;                  // total earnings

    /**
     * Both defaults point at EQUIPMENT_EFFECTS rows with mask 0, so the starting gear adds nothing
     * to the stats.
     */
    public int racketId = 0, shoeId = 5;            // equipment indices
    /**
     * levelUp sets all four true; they are saved and loaded as one byte each.
     */
    public boolean[] unlocked = new boolean[4];       // unlocked flags

    /**
     * Counted alongside winStreak and lossCount, but kept in the settings record through saveState
     * and zeroed by reset.
     */
    public int rallyWins, rallyLosses;           // win/loss counters
    /**
     * Indexed by players[0].side; the start value 29 equals the largest threshold, so levelUp can
     * only raise a lower value loaded by loadState.
     */
    public int[] levelProgress = {29, 29};    // progress per player side
    // UI views and helpers
    public MenuController display;
    public MatchController matchState;
    public WrappedText animator = new WrappedText(70);

    // Court regions
    public static final Rect bottomLeftZone = new Rect(125, 550, 400, 370);
    public static final Rect bottomRightZone = new Rect(550, 550, 400, 370);
    public static final Rect topLeftZone = new Rect(125, 1300, 400, 550);
    public static final Rect topRightZone = new Rect(550, 1300, 400, 550);
    public static final Rect leftNetZone = new Rect(125, 0, 400, 1);
    public static final Rect rightNetZone = new Rect(550, 0, 400, 1);
    public static final Rect leftBaseZone = new Rect(125, 2499, 400, 1);
    public static final Rect rightBaseZone = new Rect(550, 2499, 400, 1);
    public static final Rect leftCornerZone = new Rect(125, 0, 850, 920);
    /**
     * Used as the court rectangle of every ball sprite the constructor creates.
     */
    public static final Rect rightCornerZone = new Rect(125, 1300, 850, 1100);
    public static final Rect leftSideZone = new Rect(0, 0, 1100, 920);
    public static final Rect rightSideZone = new Rect(0, 1300, 1100, 1200);
    public static final Rect centerZone;
    public static final int[] COURT_CORNERS;

    static {
        new Rect(0, 0, 1100, 2400);
        centerZone = new Rect(300, 1300, 500, 1100);
        COURT_CORNERS = new int[]{250, 0, 850, 0, 250, 2500, 850, 2500};
    }


    /**
     * midlet must be stored before setState, since setState calls midlet.Init; a 1 ms timer makes
     * the first loading state end as soon as the clock moves past it.
     */
    public MatchController2(TennisMIDlet tennisMidlet){
        midlet = tennisMidlet;
        timer.start(1);
        setState(0);
        players = new Player2[2];
        // true builds the user's player in slot 0, false the opponent in slot 1.
        players[0] = new Player2(true);
        players[1] = new Player2(false);

        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Ball();
        }

        display = new MenuController(this);
        matchState = new MatchController(this);
        // Initialize point index (used by save system)
        pointIndex = -1;
        // Initialize model for all 3 sprites with own offsets
        for (int i = 0; i < ballSprites.length; i++) {
            // Must follow the creation of matchState, which the renderer receives.
            ballSprites[i] = new Renderer(matchState);
            ballSprites[i].setCourt(rightCornerZone);
            // Spaces the sprites along x: i = 0, 1, 2 gives 150, 550 and 950.
            ballSprites[i].setOffset(150 + (i * 400), 0, 0);
        }
    }

    // Move to new application state
    public final void setState(int s) {
        state = s;
        midlet.Init(s);
        refresh();
    }

    // --- Main update ---
    public final void update(){
        // States 0 to 4 are timed loading steps, 6 passes to 7, 7 runs a match and 9 returns to
        // the menu; state 5 has no case and waits for a key in onKeyPressed.
        switch (state) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4: {
            // Loading screens
            if (timer.elapsed() >= 375) {
                // After 375 ms this call repeats on every update until the timer expires.
                SoundManager.preloadSounds(state);
            }
            // On expiry the timer is restarted with 1500 ms, so each following loading state lasts
            // that long unless a key expires it.
            if (timer.isExpired()) {
                SoundManager.preloadSounds(state);
                SoundManager.setVolume(midlet.options.gRMSVolumeLevel);
                timer.start(1500);
                if (state == 4 && midlet.quickStart) {
                    Intro.finish();
                    // Quick start goes from state 4 straight into the menu, skipping the key wait
                    // of state 5.
                    setState(8);
                    display.setState(7);
                    return;
                }
                // From state 4 this gives 5, which has no update case.
                setState(state + 1);
                return;
            }
            break;
        }

        case 6:
            setState(7);
            return;

        case 7:
        	 // The finished match is dispatched on matchType: 0 to 3 add sets to a stat, 6 goes to
        	 // finishPoint, 5 records a result when stopped is true, any other type only shows a
        	 // menu.
        	 if (this.matchState.state == 99) {
                 if (this.matchState.matchType <= 3){
                     // matchType is used as a stat index here, so only types 0 to 3 take this
                     // branch.
                     players[0].stats[this.matchState.matchType] += this.matchState.setsWon[0];
                     pointIndex++;
                     redraw();
                     setState(8);
                     display.setState(18);
                 } else if (this.matchState.matchType == 6){
                      finishPoint();
                 } else if (this.matchState.matchType == 5) {
                        if (stopped) {
                        	if (this.matchState.setsWon[0] > this.matchState.setsWon[1]){
                                // Clearing lastShot makes the next opponent entry pick a new
                                // opponent; a loss leaves it set for a rematch.
                                lastShot = -1;
                                consecutiveWins++;
                                winStreak++;
                                rallyWins++;
                            } else {
                                lossCount++;
                                rallyLosses++;
                            }
                            pointIndex++;
                            redraw();
                        }
                        setState(8);
                        display.setState(22);
                    } else {
                        // Other match type
                        setState(8);
                        display.setState(23);
                    }
                }
        	  // Runs on every frame in state 7, including the frame that handled the finished
        	  // match.
        	  this.matchState.update();
            break;

        // Reached from a cancel key or a resume during a match, and leads back to menu 1.
        case 9:
            setState(8);
            display.setState(1);
            return;

        default:
            break;
        }
    }

    // Request screen repaint
    public final void refresh() {
        midlet.requestRepaint();
    }

    // Apply menu setting change
    public final void applySetting(int setting) {
        // Setting 0 also clears stopped before the midlet applies it.
        if (setting == 0) {
            stopped = false;
        }
        midlet.applySetting(setting);
        refresh();
    }

    public final void pause() {
        if (stopped) {
            redraw();
        }
        midlet.quitRequested = true;
    }

    // Advance tournament script (executes the opcode at the current script position)
    public final void advanceScript(){
        // The low three bits choose the action and the value shifted right by 3 is its table
        // index; for example 12 gives opcode 4 with LEVEL_UP_EFFECTS row 1, and 53 gives opcode 5
        // with WIN_REQUIREMENTS row 6.
        switch (TOURNAMENT_SCRIPT[pointIndex] & 7) {
        case 0: // choose court by level and show menu
            setState(8);
            display.setState(10);
            // setLevel 0 or 1 gives court 0, 2 or 3 gives court 1, and anything higher gives court
            // 2.
            if (setLevel < 2){
                court = 0;
                return;
            }
            if (setLevel < 4){
                court = 1;
                return;
            }
            court = 2;
            return;

        case 1: // pick an opponent
            int opponent;
            if (lastShot != -1) {
                opponent = lastShot;
            } else {
                // Walks back to the nearest level-up entry (opcode 3), or to index 0, to find
                // where the current level's part of the script starts.
                int index = pointIndex;
                while ((TOURNAMENT_SCRIPT[index] & 7) != 3 && index > 0) {
                    index--;
                }
                int i = index + 1;
                int count = 0;
                // Counts earlier entries equal to exactly 1 since that start; at pointIndex 14 the
                // scan stops at the level-up at 9 and finds 12, so count is 1.
                while ((TOURNAMENT_SCRIPT[i] & 7) != 3 && i != pointIndex) {
                    if (TOURNAMENT_SCRIPT[i] == 1) {
                        count++;
                    }
                    i++;
                }
                int base = 0;
                if (setLevel > 0) {
                    base = LEVEL_THRESHOLDS[setLevel - 1] + 1;
                }
                // Continuing that example with setLevel 1: base is 7 + 1 = 8 is wrong, base is
                // LEVEL_THRESHOLDS[0] + 1 = 4, so opponent is 4 + 2 = 6 before Rand.next(2) is
                // added.
                opponent = base + (count << 1);
                opponent += Rand.next(2);
                // SHOT_RATINGS has 30 rows, so values above 28 become 29, its last row.
                if (opponent > 28) {
                    opponent = 29;
                }
            }
            lastShot = opponent;
            // Opponent matches pick the court at random instead of by level.
            court = Rand.next(3);
            // The opponent is given the player's side, which also chooses which string range names
            // them.
            setPlayerShot(1, opponent, players[0].side);
            matchState.startMatch(5);
            setState(8);
            display.setState(21);
            return;

        case 2: { // tournament
            // The upper bits index MATCH_SETTINGS, whose column 3 gives the court and column 0 the
            // player count.
            int type = TOURNAMENT_SCRIPT[pointIndex] >> 3;
            court = MATCH_SETTINGS[type][3];
            // A nonzero bracketRound means a tournament was restored by loadProgress, so its
            // bracket is kept instead of starting a new one.
            if (matchState.bracketRound == 0) {
                matchState.startMatch(6);
            }
            setState(8);
            display.setState(26);
            return;
        }

        case 3: // level up
            // Level-up shows no menu, so the script moves straight on to its next entry.
            levelUp();
            pointIndex++;
            advanceScript();
            return;

        case 4: { // reward
            int rewardIndex = TOURNAMENT_SCRIPT[pointIndex] >> 3;
            // A row with 0 required wins is skipped when the last match was lost; a row with a
            // positive count is skipped while consecutiveWins is below it.
            if ((LEVEL_UP_EFFECTS[rewardIndex][0] == 0
                    && matchState.setsWon[0] < matchState.setsWon[1])
                    || (LEVEL_UP_EFFECTS[rewardIndex][0] > 0
                    && consecutiveWins < LEVEL_UP_EFFECTS[rewardIndex][0])) {
                pointIndex++;
                advanceScript();
                return;
            }
            // Column 2 is an EQUIPMENT_EFFECTS row, so the reward swaps the racket or the shoes.
            applyEffect(LEVEL_UP_EFFECTS[rewardIndex][2]);
            // Multiplication comes before the integer division: money 1000 with 4 wins and 0
            // losses gives 1000 * 5 / 4 = 1250, and with 3 wins and 1 loss gives 1000 * 4 / 4 =
            // 1000.
            earnings += LEVEL_UP_EFFECTS[rewardIndex][1] * (winStreak + 1) / (winStreak + lossCount);
            pointIndex++;
            setState(8);
            display.setState(24);
            return;
        }

        case 5: { // win requirement
            int requirementIndex = TOURNAMENT_SCRIPT[pointIndex] >> 3;
            // A requirement of 0 means the last match must have been won; otherwise pointIndex
            // stays put and the same entry is checked again next time.
            if (WIN_REQUIREMENTS[requirementIndex] == 0) {
                if (matchState.setsWon[0] < matchState.setsWon[1]) {
                    setState(8);
                    display.setState(41);
                    return;
                }
                pointIndex++;
                advanceScript();
                return;
            }
            // For example script value 13 reads WIN_REQUIREMENTS[1] = 2, so at least two recorded
            // wins are needed to pass.
            if (winStreak < WIN_REQUIREMENTS[requirementIndex]) {
                setState(8);
                display.setState(19);
                return;
            }
            pointIndex++;
            advanceScript();
            return;
        }

        case 6:
            // The final script entry shows its menu without advancing pointIndex.
            setState(8);
            display.setState(20);
            return;

        default:
            return;
        }
    }

    // Set up a player from an opponent profile
    public final void setPlayerShot(int playerIndex, int profile, int side){
        players[playerIndex].setRatings(SHOT_RATINGS[profile]);
        players[playerIndex].side = side;
        players[playerIndex].shotIndex = profile;
        if (side == 0) {
            // String ids are profile + 170 on side 0 and profile + 140 otherwise, one per
            // SHOT_RATINGS row.
            players[playerIndex].name.set(StringTable.get(profile + 170));
        } else {
            players[playerIndex].name.set(StringTable.get(profile + 140));
        }
    }

    // Level up (advance to next opponent level)
    public final void levelUp() {
        // Unlock all items
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = true;
        }
        setLevel++;
        int threshold = LEVEL_THRESHOLDS[setLevel];
        // Progress per side only grows: with the start value 29 no threshold changes it, while a
        // loaded 10 would become 15 at setLevel 2.
        if (levelProgress[players[0].side] < threshold) {
            levelProgress[players[0].side] = threshold;
        }
        consecutiveWins = 0;
        redraw();
    }

    // Process a finished tournament match
    public final void finishPoint() {
        // Raised before the result is checked, so it counts the match just played.
        matchState.bracketRound++;
        if (matchState.setsWon[0] > this.matchState.setsWon[1]) {
            consecutiveWins++;
            winStreak++;
            rallyWins++;
            // The bracket has 1 << bracketRound rounds' worth of players; with 8 players, wins at
            // levels 1 and 2 start new matches, and the win at level 3 ends the tournament.
            if ((1 << matchState.bracketRound) < getTurnLength()) {
                // With 4 players the first win gives 1 << 1 = 2, below 4, and starts the next
                // match; the second gives 4 and ends the tournament.
                matchState.startMatch(6);
                redraw();
                setState(8);
                display.setState(26);
                return;
            }
        } else {
            lossCount++;
            rallyLosses++;
        }
        // After a loss the remaining rounds are played out without the player; a first-round loss
        // with 8 players runs this for rounds 1 and 2 and stops at 3.
        while ((1 << matchState.bracketRound) < getTurnLength()) {
        	matchState.setupBracketRound(false);
        	matchState.bracketRound++;
        }
        setState(8);
        this.matchState.buildBallPath();
        // Advanced only after the loops above, because getTurnLength reads the tournament entry at
        // the current pointIndex.
        pointIndex++;
        // bracketRound is reset after the path is built and pointIndex advanced; saveProgress stores
        // the tree only while bracketRound is above 0.
        matchState.bracketRound = 0;
        redraw();
        display.setState(27);
    }

    // Apply equipment effect (racket or shoes)
    public final void applyEffect(int newItem){
        // The old item of the same kind is taken off before the new one is added; a kind other
        // than 0 or 1 falls back to row 0, whose mask is 0.
        int oldItem;
        if (EQUIPMENT_EFFECTS[newItem][0] == 0) {
            oldItem = this.racketId;
            this.racketId = newItem;
        } else if (EQUIPMENT_EFFECTS[newItem][0] == 1) {
            oldItem = this.shoeId;
            this.shoeId = newItem;
        } else {
            oldItem = 0;
        }
        // Remove old equipment effect
        int i = 0;
        // Bit i of the mask chooses stat i; for example mask 7 with bonus 3 changes stats 0, 1 and
        // 2 by 3, while mask 8 changes only stat 3.
        while (i < 4){
            if (((1 << i) & EQUIPMENT_EFFECTS[oldItem][1]) != 0) {
                players[0].stats[i] -= EQUIPMENT_EFFECTS[oldItem][2];
            }
            i++;
        }
        // Apply new equipment effect
        int idx = 0;
        while (idx < 4){
            if (((1 << idx) & EQUIPMENT_EFFECTS[newItem][1]) != 0) {
                players[0].stats[idx] += EQUIPMENT_EFFECTS[newItem][2];
            }
            idx++;
        }
    }


    // Save game (to persistent storage)
    public final void redraw() {
        midlet.saveCareer();
    }

    // Number of players in the current tournament
    public final int getTurnLength() {
        // Only meaningful while pointIndex sits on a tournament entry; script value 10 gives row 1
        // and 4 players.
        return MATCH_SETTINGS[TOURNAMENT_SCRIPT[pointIndex] >> 3][0];
    }

    // Update play time counter
    private void updatePlayTime() {
        long timeSinceLastUpdate;
		long currentTime = System.currentTimeMillis();
        // The first press, with lastTickMillis still 0, only records the time; a later gap of 45
        // seconds adds 15000 to pausedMillis.
        if (lastTickMillis != 0 && (timeSinceLastUpdate = currentTime - lastTickMillis) > 30000) {
            pausedMillis += timeSinceLastUpdate - 30000;
        }
        lastTickMillis = currentTime;
    }

    // Handle key press
    public final void onKeyPressed(int keyCode) {
        // Every key press refreshes the play-time bookkeeping before the state acts on it.
        updatePlayTime();

        switch (state) {
        case 5:
            // Only this key code leaves state 5 for menu 0; other keys are ignored there.
            if (keyCode == 53) {
                setState(8);
                display.setState(0);
                return;
            }
            break;

        case 7:
            switch (keyCode) {
            // Leaving a match goes through state 9, which update turns into menu 1.
            case -7:
                setState(9);
                return;

            default: {
                if (keyCode == -6) {
                    // Soft key acts as the fire key
                    keyCode = -5;
                }
                // Every branch of the inner switch returns, so a match key never falls into the
                // menu case.
                matchState.pressButton(keyCode);
                return;
            }
            }

        case 8:
            display.handleKey(keyCode);
            return;

        default:
            // Loading screens: expire timer on any key
            if (state >= 1 && state <= 4) {
                // State 0 and states from 5 up are not covered here, so keys there do not shorten
                // any timer.
                timer.expire();
            }
            break;
        }
    }

    // Handle key release
    public final void onKeyReleased(int keyCode) {
        // Only a running match reacts to key releases.
        switch (state) {
        case 7: {
            matchState.releaseButton(keyCode);
            break;
        }
        default:
            break;
        }
    }

    // Fill the point with the target cell position, or move it off-screen
    public final void fillBallPosition(Point point) {
        // A negative targetSlot or a missing grid means there is no target to show.
        if (matchState.targetSlot >= 0 && players[0].targetGrid != null) {
            players[0].targetGrid.getCellPoint(matchState.targetSlot, point);
            return;
        }
        // -1000 on both axes places the point well outside the drawn court.
        point.x = -1000;
        point.y = -1000;
    }

    // Handle app resume
    public final void onResume() {
        switch (state) {
        case 7:
            // A resumed match is not continued; it is sent through state 9 to the menu.
            setState(9);
            return;

        case 8:
            // Redraw current menu
            setState(8);
            // Re-enters the current menu screen so it is set up again after the resume.
            display.setState(display.state);
            return;

        default:
            // Other states are entered again, which runs midlet.Init and a repaint once more.
            setState(state);
            return;
        }
    }

    // Save game data to byte array
    public final int saveState(byte[] saveData) {
        // Fixed 28-byte layout read back by loadState at the same offsets: bytes 0 to 7 single
        // values, 8 to 15 four shorts, 16 to 27 three ints.
        int offset = 0;
        saveData[offset++] = 15;  // version marker = 0x0F

        saveData[offset++] = (byte)midlet.options.gRMSVolumeLevel;
        saveData[offset++] = 0;
        saveData[offset++] = 0;

        // Saving also pushes the current volume to the sound manager.
        SoundManager.setVolume(midlet.options.gRMSVolumeLevel);

        // Each byte field is read back signed, so values must stay in 0 to 127 to come back
        // unchanged.
        saveData[offset++] = (byte)matchState.gamesPerSet;
        saveData[offset++] = (byte)matchState.setsPerMatch;
        saveData[offset++] = (byte)matchState.difficulty;
        saveData[offset++] = (byte)court;

        // levelProgress[1] is written before levelProgress[0], and loadState reads them in the
        // same order.
        ByteStream.writeShort(saveData, offset, rallyWins);      offset += 2;
        ByteStream.writeShort(saveData, offset, rallyLosses);    offset += 2;
        ByteStream.writeShort(saveData, offset, levelProgress[1]);     offset += 2;
        ByteStream.writeShort(saveData, offset, levelProgress[0]);     offset += 2;

        // Brings lastTickMillis up to date before the play time is folded in.
        updatePlayTime();
        // When pausedMillis is nonzero, the whole seconds from it to now are added to playSeconds
        // and both timestamps are set to now.
        if (pausedMillis != 0) {
            long elapsedMs = System.currentTimeMillis() - pausedMillis;
            playSeconds += (int)(elapsedMs / 1000);
            pausedMillis = System.currentTimeMillis();
            lastTickMillis = pausedMillis;
        }
        ByteStream.writeInt(saveData, offset, playSeconds);       offset += 4;
        ByteStream.writeInt(saveData, offset, saveSlot);       offset += 4;
        ByteStream.writeInt(saveData, offset, credits);    offset += 4;
        return offset;  // now 28 bytes total
    }

    // Save summary to byte array
    public final int saveProgress(byte[] saveData){
        // Variable-length record: the name takes 1 + 2 bytes per char, and the bracket is added
        // only while a tournament is in progress; loadProgress must read fields in this exact
        // order.
        int offset = 0;
        saveData[offset++] = 15;  // version marker = 0x0F
        // Player
        int nameLength = ByteStream.writeString(saveData, offset, players[0].name);
        offset += nameLength;
        saveData[offset++] = (byte)players[0].side;
        // Player stats
        int[] stats = players[0].stats;
        for (int i = 0; i < stats.length; i++) {
            saveData[offset++] = (byte)stats[i];
        }
        // Skip statistics
        for (int i = 0; i < 5; i++) {
            // These five bytes are skipped, not written, so they keep whatever the buffer held;
            // loadProgress skips the same five.
            offset++;
        }
        // Script position and results
        ByteStream.writeShort(saveData, offset, pointIndex);       offset += 2;
        // Shorts keep 16 bits, so values from -32768 to 32767 survive the sign-extended read in
        // loadProgress.
        ByteStream.writeShort(saveData, offset, winStreak);      offset += 2;
        ByteStream.writeShort(saveData, offset, lossCount);      offset += 2;

        // Progress
        ByteStream.writeShort(saveData, offset, setLevel);      offset += 2;
        ByteStream.writeShort(saveData, offset, consecutiveWins);     offset += 2;
        ByteStream.writeInt(saveData, offset, earnings);    offset += 4;
        ByteStream.writeShort(saveData, offset, matchState.setsWon[0]);  offset += 2;
        ByteStream.writeShort(saveData, offset, matchState.setsWon[1]);  offset += 2;
        // -1 is written as 0xFFFF, and readShort sign-extends it back to -1.
        ByteStream.writeShort(saveData, offset, lastShot);     offset += 2;
        // Equipment
        ByteStream.writeShort(saveData, offset, racketId);      offset += 2;
        ByteStream.writeShort(saveData, offset, shoeId);    offset += 2;
        for (int i = 0; i < unlocked.length; i++) {
            saveData[offset++] = (byte)(unlocked[i] ? 1 : 0);
        }
        // Shot tree
        boolean hasBallPath = matchState.matchType == 6 && matchState.bracketRound > 0;
        saveData[offset++] = (byte)(hasBallPath ? 1 : 0);
        if (!hasBallPath) return offset;
        saveData[offset++] = (byte)matchState.bracketRound;
        saveData[offset++] = (byte)matchState.bracketLength;
        // Each bracket entry is cut to one byte.
        for (int j = 0; j < matchState.bracketLength; j++) {
            saveData[offset++] = (byte)matchState.bracket[j];
        }

        return offset;
    }


    // --- Load game data from byte array ---
    public final void loadState(byte[] saveData){
        // Byte 0 (version marker) is skipped
        midlet.options.gRMSVolumeLevel = saveData[1];
        // Loading applies the restored volume straight away.
        SoundManager.setVolume(midlet.options.gRMSVolumeLevel);

        // Bytes 2 and 3, written as zero by saveState, are not read.
        matchState.gamesPerSet = saveData[4];
        matchState.setsPerMatch = saveData[5];
        matchState.difficulty = saveData[6];
        court = saveData[7];

        // Offsets 8 to 14 step by 2 for the four shorts written by saveState.
        rallyWins   = ByteStream.readShort(saveData, 8);
        rallyLosses = ByteStream.readShort(saveData, 0xA);
        levelProgress[1] = ByteStream.readShort(saveData, 0xC);
        levelProgress[0] = ByteStream.readShort(saveData, 0xE);

        // Offsets 16, 20 and 24 hold the three ints, ending at byte 28.
        playSeconds = ByteStream.readInt(saveData, 0x10);
        saveSlot    = ByteStream.readInt(saveData, 0x14);
        credits     = ByteStream.readInt(saveData, 0x18);
    }

     // --- Load summary from byte array ---
    public final void loadProgress(byte[] saveData) {
        // Skip the version marker
        int offset = 1;
        // Set before any field is read, so it is true even if reading stops early.
        loaded = true;

        // Player
        int nameLength = ByteStream.readString(saveData, offset, players[0].name);
        // readString returns one length byte plus two bytes per char, matching what writeString
        // wrote.
        offset += nameLength;
        players[0].side = saveData[offset++];
        // The opponent is kept on the same side as the player.
        players[1].side = players[0].side;
        // Player stats
        int[] stats = players[0].stats;
        for (int i = 0; i < stats.length; i++) {
            // Stats are read back unsigned, 0 to 255; setsWon and the other shorts come back
            // sign-extended.
            stats[i] = saveData[offset++] & 0xff;
        }
        // Skip statistics
        for (int i = 0; i < 5; i++) {
        	offset++;
        }
        // Script position and results
        pointIndex  = ByteStream.readShort(saveData, offset);  offset += 2;
        winStreak = ByteStream.readShort(saveData, offset);  offset += 2;
        lossCount = ByteStream.readShort(saveData, offset);  offset += 2;
        // Progress
        setLevel    = ByteStream.readShort(saveData, offset);  offset += 2;
        consecutiveWins   = ByteStream.readShort(saveData, offset);  offset += 2;
        earnings    = ByteStream.readInt(saveData, offset);   offset += 4;
        matchState.setsWon[0] = ByteStream.readShort(saveData, offset);  offset += 2;
        matchState.setsWon[1] = ByteStream.readShort(saveData, offset);  offset += 2;
        // A stored 0xFFFF comes back as -1, meaning no opponent is pending.
        lastShot    = ByteStream.readShort(saveData, offset);  offset += 2;
        // Equipment
        // The saved stats already hold both bonuses, so the equipment is only restored.
        racketId = ByteStream.readShort(saveData, offset);  offset += 2;
        shoeId = ByteStream.readShort(saveData, offset);  offset += 2;
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = saveData[offset++] != 0;
        }
        // Shot tree
        boolean hasBallPath = saveData[offset++] != 0;
        // Clearing bracketRound here makes advanceScript start a fresh tournament instead of
        // reusing an old bracket.
        if (!hasBallPath) {
            matchState.bracketRound = 0;
            return;
        }
        matchState.bracketRound = saveData[offset++];
        matchState.bracketLength  = saveData[offset++];
        // bracket must be at least bracketLength long to take the stored entries.
        for(int i = 0; i < matchState.bracketLength; i++){
        	matchState.bracket[i] = saveData[offset++];
        }
    }

    /**
     * Restores the settings-record fields to their start values and deletes the stored records;
     * career fields such as pointIndex are left as they are.
     */
    public final void reset(){
    	rallyWins         = 0;
	    rallyLosses         = 0;
	    levelProgress[1]         =  29;
	    levelProgress[0]         =  29;
	    playSeconds         =  1;
	    // reset sets saveSlot to 1, while a newly built controller leaves it at 0.
	    saveSlot         =  1;
	    credits         =  0;
	    loaded = false;
	    midlet.deleteRecords();
    }
}
