/*
 * Runs a tennis match, its bracket and several practice drills as a frame-driven state machine.
 * startMatch resets scores and sets things up for the match type. update is then called every
 * frame: it acts on the current state, and afterwards runs serve handling, input and CPU movement,
 * ball stepping, bounce and return checks, and ball-machine hits, in that order. changeState
 * carries out the entry work of each state and often re-enters itself or reaches scorePoint.
 * inputMask (set by pressButton and releaseButton) and the controls bit field (CPU tactics) are
 * read across many methods, and scratchPoint is one shared output buffer.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Main controller responsible for match flow, input handling and CPU behaviour.
 */
public final class MatchController
{
    /**
     * A set is won when the scorer has at least this many games and leads by two (see scorePoint).
     */
    public int gamesPerSet = 6;
    /**
     * The match ends when one side's setsWon reaches setsPerMatch / 2 + 1, so 3 needs 2 sets.
     * startMatch clears this many rows of the five-row setHistory.
     */
    public int setsPerMatch = 3;
    /**
     * startMatch reads this to choose the CPU shot-type bits for match types above 3. planShots,
     * prepareReturn and chooseCpuShot also use it, and below 2 it lets the player's exact-apex
     * serve go unreturned.
     */
    public int difficulty = 0; // 0 = easy, 1 = medium, 2 = hard

    /**
     * Shared match data: players, balls, ball machines, tier and the message buffer that all text
     * is written into.
     */
    private MatchState game;

    /**
     * Types 0 to 3 keep their own tallies in pointCounts and skip tennis scoring in scorePoint.
     * Types 4 to 6 are scored matches, and type 6 also builds the bracket. Types 2 and 3 use the
     * three ball machines with a single player.
     */
    public int matchType;
    /**
     * Starts at -1 so the first changeState has no exit action to run. It otherwise holds one of
     * the STATE_ constants.
     */
    public int state = -1;

    /**
     * Also reused as the final drill result when GAME_OVER is entered.
     */
    public int[] setsWon = new int[2];
    /**
     * Row is the number of sets finished before the one being recorded; column is the player
     * index.
     */
    public int[][] setHistory = new int[5][2];
    /**
     * Games in the current set. Both entries go back to zero when a set ends.
     */
    public int[] gamesInSet = new int[2];

    /**
     * In matches this indexes pointLabels and pointValues (0, 15, 30, 40, Ad, game = 0 to 5). In
     * drills it is a plain hit or miss counter.
     */
    public int[] pointCounts = new int[] { 0, 0 };

    /**
     * True when player 0 serves. When a point display ends, update goes to PREPARE_SHOT if this is
     * true and to RUN_SHOT if it is false.
     */
    public boolean serving;
    /**
     * Chooses the preset positions and court rects used for the next serve. It flips on every
     * point entry and is set true on a new game.
     */
    public boolean adCourt;

    /**
     * Bits 1 and 4 move x by +1 and -1, bits 2 and 8 move y by +1 and -1. Bit 16 tosses the serve,
     * and bits 32, 64 and 128 select special shot types in updateControls.
     */
    public int inputMask;
    /**
     * Shot class that hitBall uses for the player's next return. It is reset to 0 after each
     * player hit and on each serve setup.
     */
    public int shotType;
    /**
     * When true, updateControls does not move the player. hitBall and the serve-setup states clear
     * it.
     */
    public boolean aimLocked = false;

    /**
     * Faults in the current point. Reaching 2 gives the point to the receiver, and point entry
     * resets it.
     */
    public int faultCount;

    // set when the player serves an ace, so the CPU does not return it
    private boolean aceServed;
    // hits in the current rally
    private short rallyHits;
    /**
     * The levels of the tournament tree laid out back to back; setupBracketRound fills them and
     * buildBallPath reads them.
     */
    public int[] bracket = new int[30];

    /**
     * Tree level from 0 to 3. Each level holds half as many entries as the one before.
     */
    public int bracketRound;
    /**
     * Index just past the last entry written for the current level. buildBallPath counts back from
     * it.
     */
    public int bracketLength;

    // countdowns for the drills
    private int shotBudget;
    /**
     * CPU returns left in the accuracy drill. It is decremented each time a rally state is
     * entered, and the CPU only returns while it is above 0 and the player hit the target.
     */
    private int rallyBudget;
    /**
     * Grid cell 0 to 8 (three per row) that the player must hit in the accuracy drill. It is -1
     * until the CPU's serve picks one.
     */
    public int targetSlot;
    /**
     * Set by hitBall from the player's last shot slot; checkBounce and checkPlayerReturn read it.
     */
    private boolean targetMatched;

    // timers for scheduling actions
    public GameClock shotTimer = new GameClock();
    /**
     * Gates player movement. After the player serves it runs for 45000 / stats[0].
     */
    public GameClock moveTimer = new GameClock();
    /**
     * Delays CPU movement, acting as its reaction time. prepareReturn and hitCpuServe restart it.
     */
    public GameClock aiTimer = new GameClock();

    /**
     * Index 1 is the CPU's run target, written by setAimTarget, applyAimMode, applyAimFromControls
     * and updateCpuAim.
     */
    private Point[] targetPoints = new Point[2];
    /**
     * Output buffer for cellCenter and readVelocity. Every user reads it right after filling it,
     * because the next fill overwrites it.
     */
    private Point scratchPoint = new Point();
    /**
     * CPU behaviour bits: 0x3 is the aiming strategy, 0xc the recovery move after hitting, 0x30
     * the shot-type strategy, and 0xc0 the positioning mode while the player serves. The default
     * 13 (8+4+1) gives aim 1 (random cell), recovery 12 (stay put) and shot type 0.
     */
    private int controls;
    /**
     * Whether the CPU has a run target in targetPoints[1]. Cleared when it arrives or when its
     * mode says to stay.
     */
    private boolean hasTarget;
    /**
     * Used in positioning mode 0x80, where the CPU shuttles between cells 3 and 4 of its own
     * court.
     */
    private int receiveCell;

    // score display labels
    public static final String [] pointLabels = { "0", "15", "30", "40", "Ad", "60" };
    // 41 stands for advantage
    public static final int [] pointValues  = { 0, 15, 30, 40, 41, 60 };

    // CPU returns allowed in the accuracy drill, by level
    public static final byte [] rallyLengths = { 1, 2, 1, 2, 3 };

    /**
     * Indexed by position - 1 when formatMessage meets '%', so 1 gives "1st".
     */
    private static final String [] ordinalNames = { "1st", "2nd", "3rd", "4th", "5th", "6th" };

    /**
     * Keeps the shared state and allocates the target points once, so later code writes their
     * fields in place.
     */
    public MatchController(MatchState matchState)
    {
        game = matchState;
        // Same default CPU bits that the first two match types reset to.
        controls = 13;

        targetPoints[0] = new Point();
        targetPoints[1] = new Point();
    }

    /**
     * Resets all state and starts a match of the given type.
     */
    public final void startMatch(int type)
    {
        matchType = type;
        inputMask = 0;
        game.playerCount = 2; // number of active players
        game.ballCount = 0;
        game.machineCount = 0;
        faultCount = 0;
        // A new match always starts unpaused.
        MatchState.midlet.paused = false;

        game.message.clear();
        // Clears scores, meters and tracked balls for both players before any per-type setup.
        for (int playerIndex = 0; playerIndex < 2; playerIndex++)
        {
            game.players[playerIndex].power = 0;
            game.players[playerIndex].ball = null;
            setsWon[playerIndex] = 0;
            gamesInSet[playerIndex] = 0;
            pointCounts[playerIndex] = 0;
            // Only the first setsPerMatch rows of setHistory are cleared.
            for (int setIndex = 0; setIndex < setsPerMatch; setIndex++)
                setHistory[setIndex][playerIndex] = 0;
        }

        // Default starting spots. The serve-setup states reposition both players again per court.
        game.players[0].setPresetPosition(3);
        game.players[1].setPresetPosition(0);

        // Only scored matches take shot-type bits from difficulty. Easy (0) means chooseCpuShot
        // always uses class 0, medium (0x20) plays a special shot whenever the meter is full, and
        // hard (0x10) chooses by the player's position.
        if (matchType > 3)
        {
            switch (difficulty)
            {
                // game AI level 
                case 0:
                    setControlBits(0x30, 0);
                    break;
                case 1:
                    setControlBits(0x30, 0x20);
                    break;
                case 2:
                    setControlBits(0x30, 0x10);
                    break;
            }
        }

        // Each type sets who serves first, the court side and any drill budget; update's
        // INIT_MATCH branch then picks the first state.
        switch (matchType) 
        {
            case 0: 
                // Drill: ten shots before GAME_OVER, with the CPU bits back at the default.
                controls = 13;
                shotBudget = 10;
                serving = true;
                adCourt = false;
                break;
            case 1:
                serving = false;
                adCourt = false;
                shotBudget = 10;
                controls = 13;
                break;
            case 2:
            case 3:
                // Ball-machine drills: three machines and one player, so the CPU is neither
                // updated nor returns balls.
                game.machineCount = 3;
                game.playerCount = 1;

                // Assigns balls to machines and sets shotBudget from the tier.
                setupBalls();
                game.players[0].courtRef = MatchState.banner;
                game.players[0].setPresetPosition(3);
                game.players[0].startAction(8);

                game.players[0].court = MatchState.footer; 
                
                break;
            case 4:
            case 5:
                serving = true;
                adCourt = false;
                break;
            case 6:
                serving = true;
                adCourt = false;
                // Builds the first bracket level and loads the opponent's profile from it.
                setupBracketRound(true);
                break;
            default:
                // Any other type only logs. The state machine still starts, and INIT_MATCH then
                // logs again.
                System.err.println("***GameEvent type not set up!");
                break;
        }

        // With state at -1 the exit switch in changeState matches nothing. SHOW_PLAYERS lasts one
        // frame before update moves to INIT_MATCH.
        state = -1;
        changeState(STATE_SHOW_PLAYERS);
    }

    /**
     * Picks the next two entries of the path.
     */
    public final void buildBallPath()
    {
        // If player 0 leads on sets, only slot 1 is replaced, taking the last entry of the current
        // level.
        if (setsWon[0] > setsWon[1])
        {
            bracket[1] = bracket[bracketLength - 1];
            return;
        }
        int spread;
        // spread is the number of entries at the current level, the turn length >> bracketRound. At 1
        // the path is at its final entry and slot 1 is cleared to -1.
        if ((spread = game.getBracketSize() / (1 << bracketRound)) == 1)
        {
            bracket[0] = bracket[bracketLength - 1];
            bracket[1] = -1;
            return;
        }

        // Offset back from bracketLength to the start of this level's pairs. With size 8 at round
        // 1, spread is 4 and baseIndex is 6, so with bracketLength 12 one slot reads 6 + 2k and
        // the other 5 + 2k for a random k.
        int baseIndex = (spread - 1) * 2;

        // A coin flip decides which slot gets the even-offset pick and which gets the odd-offset
        // pick.
        if (RandGen.getInt(2) == 0)
        {
            bracket[0] = bracket[bracketLength - baseIndex + RandGen.getInt(spread - 1) * 2];
            bracket[1] = bracket[bracketLength - baseIndex - 1 + RandGen.getInt(spread) * 2];
        } else
        {
            bracket[1] = bracket[bracketLength - baseIndex + RandGen.getInt(spread - 1) * 2];
            bracket[0] = bracket[bracketLength - baseIndex - 1 + RandGen.getInt(spread) * 2];
        }
    }

    // match states
    public static final int STATE_INIT_MATCH = 0x00;
    /**
     * The order of these values matters: updateControls only lets the player move while state is
     * below STATE_POINT_P1, so states 0 to 0x0b are in play.
     */
    public static final int STATE_PREPARE_SHOT = 0x01;
    public static final int STATE_SERVE_BOUNCE = 0x02;
    public static final int STATE_SERVE_FAULT1 = 0x03;
    public static final int STATE_SERVE_MISS = 0x04;
    public static final int STATE_SERVE_MISS_NONET = 0x05;
    public static final int STATE_RUN_SHOT = 0x06;
    public static final int STATE_SERVE_BOUNCE2 = 0x07;
    public static final int STATE_SERVE_FAULT2 = 0x08;
    public static final int STATE_RALLY_RETURN = 0x09;
    public static final int STATE_RALLY_SHOT = 0x0a;
    public static final int STATE_RALLY_MISS = 0x0b;
    public static final int STATE_POINT_P1 = 0x0c;
    public static final int STATE_POINT_P2 = 0x0d;
    public static final int STATE_SHOW_PLAYERS = 0x0e;
    public static final int STATE_IN_POINT = 0x0f;

    /**
     * Outside the numbered range on purpose. update returns right away in this state, so nothing
     * moves any more.
     */
    public static final int STATE_GAME_OVER = 99;

    /**
     * Called when you first enter a new state.
     */
    private void changeState(int newState)
    {
        // The old state is kept for the exit actions below. Nested changeState calls inside the
        // entry switch overwrite state, and the outer call then carries on with its remaining
        // lines.
        int old = state;
        state = newState;

        // restore the zone of the player who tossed the ball
        switch (old) 
        {
            // The serve-setup states narrow the server's court to a baseline or line rect. Leaving
            // the toss state gives player 0 back the full footer rect and player 1 the banner
            // rect.
            case STATE_SERVE_BOUNCE:
                game.players[0].court = MatchState.footer;
                break;
            case STATE_SERVE_BOUNCE2:
                game.players[1].court = MatchState.banner;
                break;
            default: 
                break;
        }

        switch (state)
        {
            // Entry for the player's serve: resets the ball, rolls the CPU tactics, places both
            // players by court side and hides the ball until the toss.
            case STATE_PREPARE_SHOT:
            {
                Player player = game.players[0];
                Player opp = game.players[1];

                shotType = 0;
                aimLocked = false;

                // Tactics are chosen again every point, so the CPU's style can change during a
                // game.
                planShots();
                player.startAction(10);
                if (adCourt)
                {
                    player.setPresetPosition(2);
                    player.court = MatchState.leftBaseline;
                    player.courtRef = MatchState.opponentRect;
                    opp.setPresetPosition(1);
                } else
                {
                    player.setPresetPosition(3);
                    player.court = MatchState.rightBaseline;
                    player.courtRef = MatchState.playerRect;
                    opp.setPresetPosition(0);
                }

                opp.startAction(13);
                opp.court = MatchState.banner;
                opp.courtRef = MatchState.sideBar;
                // Gives the CPU its starting run target for the receive, based on the 0xc0 bits.
                applyAimMode();
                // No ball is stepped or drawn-checked until updateServe tosses it and sets
                // ballCount to 1.
                game.ballCount = 0;

                game.message.clear();
            }   break;
            case STATE_SERVE_FAULT1:
                SoundPlayer.playSound(8);
                faultCount++;

                // In match type 0 any fault ends the point at once for player 1, through a nested
                // entry into POINT_P2.
                if (matchType == 0)
                {
                    pointCounts[1]++;
                    setMessage(StringTable.getString(45));
                    changeState(STATE_POINT_P2);
                } else if (faultCount == 2)
                {
                    // double fault
                    scorePoint(1);
                } else
                {
                    // First fault: show the message. update returns to PREPARE_SHOT when the timer
                    // ends.
                    setMessage(StringTable.getString(45));
                    // fault shows on screen for 2 seconds
                    shotTimer.startInterval(2000);
                }
                break;

            case STATE_SERVE_MISS:
            case STATE_SERVE_MISS_NONET:
                // Only with a CPU opponent: it works out where to run to meet the served or hit
                // ball.
                if (game.playerCount > 1)
                    prepareReturn();
                break;
            // Entry for the CPU's serve, set up as a mirror of PREPARE_SHOT with the CPU as
            // server.
            case STATE_RUN_SHOT:
            {
                Player player = game.players[0];
                Player opp = game.players[1];

                shotType = 0;
                aimLocked = false;

                planShots();

                // No drill target until hitCpuServe picks one after the CPU serves.
                targetSlot = -1;

                if (adCourt)
                {
                    player.setPresetPosition(2);
                    opp.setPresetPosition(1);

                    opp.courtRef = MatchState.courtRect;
                    opp.court = MatchState.rightLine;
                } else
                {
                    player.setPresetPosition(3);
                    opp.setPresetPosition(0);

                    opp.courtRef = MatchState.netRect;
                    opp.court = MatchState.leftLine;
                }
                player.court = MatchState.footer;
                player.courtRef = MatchState.topPanel;
                player.startAction(13);
                opp.startAction(11);

                game.ballCount = 0;
                // updateServe waits for this one-second delay before the CPU tosses.
                shotTimer.startInterval(1000);

                game.message.clear();
            }   break;
            case STATE_SERVE_FAULT2:
                // A CPU fault. The second one in the point goes to player 0.
                faultCount++;
                if (faultCount == 2)
                    scorePoint(0);
                else
                {
                    setMessage(StringTable.getString(45));
                    shotTimer.startInterval(2000);
                }
                break;
            case STATE_RALLY_RETURN:
            case STATE_RALLY_SHOT:
            {
                // After the CPU hits, it moves according to its recovery bits (0xc).
                if (game.playerCount > 1)
                    applyAimFromControls();
                
                // In match type 0 the point ends as soon as the CPU has the ball back, without any
                // change to pointCounts.
                if (matchType == 0)
                {
                    changeState(STATE_POINT_P2);
                } else if (matchType == 1)
                {
                    // Each CPU return in the accuracy drill uses up one of the returns allowed for
                    // the level.
                    rallyBudget--;
                }
            }   break;
            case STATE_POINT_P1:
            case STATE_POINT_P2:
                // Resets everything for the next point: no faults and no ball tracked by either
                // player.
                faultCount = 0;
                game.players[0].ball = null;
                game.players[1].ball = null;
                // When the drill budget runs out this switches to GAME_OVER. The lines after it
                // still run, so the timer restarts and adCourt flips while the state stays
                // GAME_OVER.
                if ((matchType == 1  || matchType == 0) && --shotBudget == 0)
                    changeState(STATE_GAME_OVER); 
                
                shotTimer.startInterval(2000); 
                // Alternates court sides each point. After switchServer sets it true at a new
                // game, this flip makes the game's first point start with adCourt false.
                adCourt = !adCourt;
                break;
            case STATE_IN_POINT:
                // update moves to GAME_OVER once these two seconds pass, leaving the final score
                // on screen.
                shotTimer.startInterval(2000); // 2 seconds 
                break;
            case STATE_GAME_OVER:
            {
                // Sets both players' end-of-match actions before the result is computed.
                game.players[0].startAction(8);
                game.players[1].startAction(9);

                switch (matchType)
                {
                    case 0:
                        // Type 0 result is the point lead clamped to 2 to 10. For example, 7 to 3
                        // gives 4, and 1 to 5 gives -4, which becomes 2.
                        setsWon[0] = pointCounts[0] - pointCounts[1];
                        setsWon[0] = Math.min(10, setsWon[0]);
                        setsWon[0] = Math.max(2, setsWon[0]);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    {
                        // drill result, clamped to 2-10
                        setsWon[0] = pointCounts[0];
                        setsWon[0] = Math.min(10, setsWon[0]);
                        setsWon[0] = Math.max(2, setsWon[0]);
                    }   break;
                    default:
                        break;
                }
                game.message.clear();
            }   break;
            default:
                break;
        }
    }

    /**
     * Main state processing loop.
     */
    public final void update()
    {
        // Called once per frame. State-specific transitions come first, then the shared per-frame
        // steps below.
        switch (state)
        {
            case STATE_INIT_MATCH:
            {
                // Maps each match type to its first real state. Type 2 starts straight in a rally
                // and type 3 in the miss-counting state.
                switch (matchType)
                {
                    case 0:
                    case 4:
                    case 5:
                    case 6:
                        changeState(STATE_PREPARE_SHOT);
                        break;
                    case 1:
                        changeState(STATE_RUN_SHOT);
                        break;
                    case 2:
                        changeState(STATE_RALLY_SHOT);
                        break;
                    case 3:
                        changeState(STATE_RALLY_MISS);
                        break;
                    default:
                        System.err.println("***GameEvent INIT_MATCH type not handled!");
                        break;
                }
            }   break;
            case STATE_SERVE_FAULT1:
                // After the two-second fault message, player 0 serves again.
                if (shotTimer.isDue())
                    changeState(STATE_PREPARE_SHOT);
                break;
            case STATE_SERVE_FAULT2: 
                // After a CPU fault message, the CPU serves again.
                if (shotTimer.isDue())
                    changeState(STATE_RUN_SHOT);
                break;
            case STATE_POINT_P1: 
            case STATE_POINT_P2: 
                // When the point display ends, the next serve goes to whoever serving says. The
                // break still lets the shared steps run this frame.
                if (shotTimer.isDue())
                {
                    if (serving)
                        changeState(STATE_PREPARE_SHOT);
                    else
                        changeState(STATE_RUN_SHOT);
                    break;
                }
                // While the point display runs, both players get a zero move each frame.
                game.players[0].moveBy(0, 0);
                game.players[1].moveBy(0, 0);
                break;
            case STATE_SHOW_PLAYERS: 
                // The return skips the shared steps, so nothing moves on the frame that shows the
                // players.
                changeState(STATE_INIT_MATCH);
                return;
            case STATE_IN_POINT:
                if (shotTimer.isDue())
                    changeState(STATE_GAME_OVER);
                break;
            case STATE_GAME_OVER:
                return;
            default:
                break;
        }
        // The order matters. The serve toss and hit happen before input, the balls step before
        // bounces are judged, and returns are checked against the new ball positions.
        updateServe();
        updateControls();
        updateBalls();
        resolveEvents();
        updateBallObjects();
    }

    /**
     * Resets the serve and picks the CPU's tactics for the point.
     */
    private void planShots()
    {
        // Clears the serve ball's flags so checkBounce will judge it as a fresh ball.
        game.balls[0].judged = false;
        game.balls[0].netHit = false;
        game.balls[0].idle = false;
        // A new point starts without an ace block on the CPU's return.
        aceServed = false;

        // positioning bits
        if (difficulty == 2 && game.players[1].stats[3] > 70 && RandGen.getInt(3) == 0)
        {
            // Recovery bits (mask 12): 0 returns to a fixed spot, 8 mirrors the player and 12
            // stays put. Only a hard CPU with stats[3] above 70 can get 0.
            setControlBits(12, 0);
        } else if (difficulty > 0 && RandGen.getInt(2) == 0)
        {
            setControlBits(12, 8);
        } else
            setControlBits(12, 12);

        // aiming bits
        if (difficulty > 0 && game.players[1].stats[1] > 70)
        {
            // Aim bits go to strategy 3, 2 or 1 at random for a skilled CPU above easy; otherwise
            // they are always 1 (random cell).
            switch (RandGen.getInt(3))
            {
                case 0: setControlBits(3, 3); break;
                case 1: setControlBits(3, 2); break;
                case 2: setControlBits(3, 1); break;
            }
        } else
            setControlBits(3, 1);

        // Level (tier) sets how many CPU returns the accuracy drill allows; tier must index
        // rallyLengths.
        if (matchType == 1)
            rallyBudget = rallyLengths[game.tier];
    }

    /**
     * Picks the target box for the next accuracy drill shot.
     */
    private void chooseTarget()
    {
        // Levels 0 and 1 only pick from the centre cross of the 3x3 grid (cells 1, 3, 4, 5, 7).
        if (game.tier < 2)
        {
            switch (RandGen.nextInt() % 5)
            {
                case 0: targetSlot = 1; break;
                case 1: targetSlot = 4; break;
                case 2: targetSlot = 7; break;
                case 3: targetSlot = 5; break;
                default:
                    targetSlot = 3;
            }
        } else
            // entire court
            targetSlot = RandGen.getInt(9);
    }

    private void switchServer()
    {
        // Called by scorePoint when a game ends. It swaps the server, empties both power meters
        // and sets adCourt, which the point entry that follows flips.
        serving = !serving;
        game.players[0].power = 0;
        game.players[1].power = 0;
        adCourt = true;
    }

    /**
     * Fills the bracket for the current round.
     */
    public final void setupBracketRound(boolean createServiceLine)
    {
        // Each tree level lives in bracket after the previous one. With a turn length of 8, level
        // 0 is entries 0 to 7, level 1 is 8 to 11, level 2 is 12 and 13, and level 3 is 14. Entry
        // 0 of each level is the service line or a carried value.
        int levelStart = 0, entry = 0;
        // Number of entries in level 0; every later level has half as many.
        int bracketSize = game.getBracketSize();
        switch (bracketRound)
        {
            case 0:
                // Level 0 gets consecutive values ending at tierEnds[tier]. With size 8, entry 7
                // gets tierEnds and entry 1 gets tierEnds - 6. Entry 0 is set after the switch.
                for (int index = bracketSize - 1; index > 0; index--)
                    bracket[index] = MatchState.tierEnds[game.tier] - (bracketSize - (index + 1));
                // shuffle the entries
                for (entry = 1; entry < bracketSize - 1; entry++)
                {
                    // Swaps each entry with a random one of entries 1 to bracketSize-2. The last
                    // entry is never chosen as a swap partner, though it can be swapped into lower
                    // slots.
                    int partner = RandGen.getInt(bracketSize - 2);
                    int swapped = bracket[1 + partner];
                    bracket[1 + partner] = bracket[entry];
                    bracket[entry] = swapped;
                }
                // When this case ends, entry is bracketSize - 1 from the shuffle loop, so with
                // size 8 bracketLength becomes 7.
                levelStart = 0;
            break;
            // Cases fall through to add up the start offset of the level: level 3 is at
            // bracketSize/4 + bracketSize/2 + bracketSize.
            case 3:
                levelStart = bracketSize / 4;
            case 2:
                levelStart += bracketSize / 2;
            case 1:
                levelStart += bracketSize;
                // pick one entry of each pair from the previous level
                for (entry = 1; entry < bracketSize / (1 << bracketRound); entry++)
                {
                    if (RandGen.getInt(2) == 0)
                    {
                        // Each entry takes one of the pair at positions 2*entry and 2*entry+1 of
                        // the previous level, which starts bracketSize >> (level-1) entries back.
                        bracket[levelStart + entry] = bracket[levelStart - bracketSize / (1 << (bracketRound - 1)) + entry * 2];
                    } else
                        bracket[levelStart + entry] = bracket[levelStart - bracketSize / (1 << (bracketRound - 1)) + entry * 2 + 1];
                }
            break;
            default:
                break;
        }

        // Entry 0 of the level is -1 for a new service line; otherwise it copies entry 1 of the
        // previous level.
        if (createServiceLine)
            bracket[levelStart] = -1;
        else
            bracket[levelStart] = bracket[levelStart - bracketSize / (1 << (bracketRound - 1)) + 1];
        bracketLength = levelStart + entry;

        // Loads the opponent (player 1) from entry 1 of the level, keeping player 0's gender.
        if (createServiceLine)
            game.setupProfile(1, bracket[levelStart + 1],
                    game.players[0].gender);
    }

    /**
     * Handles the serve toss for both human and CPU serves.
     */
    private void updateServe()
    {
        switch (state)
        {
            case STATE_PREPARE_SHOT:
            {
                // Action 8, which startMatch and game over can leave set, is replaced by 10 while
                // the player waits to serve.
                if (game.players[0].actionId == 8)
                    game.players[0].startAction(10);
                // consumeFlag clears bit 16, so holding the button tosses only once.
                if (consumeFlag(16))
                {
                    Player player = game.players[0];
                    // toss the ball
                    game.balls[0].setPosition(player.posX, player.posY - 100, 150);
                    game.balls[0].launch(0, 0, 490);
                    game.ballCount = 1;
                    player.startAction(14);
                    changeState(STATE_SERVE_BOUNCE);
                }
            }   break;
            case STATE_SERVE_BOUNCE:
                // Any input bit during the toss swings at it. Otherwise, once the ball drops below
                // its start height, the toss has failed.
                if (inputMask != 0)
                    judgeShot();
                else if (game.balls[0].getPosZ() < 150)
                {
                    // ball fell without being hit: toss again
                    game.balls[0].judged = true;
                    // Re-entering PREPARE_SHOT resets the preset position, so the player's spot is
                    // saved and put back to keep any sideways move.
                    int savedX = game.players[0].posX;
                    int savedY = game.players[0].posY;
                    changeState(STATE_PREPARE_SHOT);
                    game.players[0].posX = savedX; 
                    game.players[0].posY = savedY;
                }
                break;
            case STATE_RUN_SHOT:
            {
                // Waits out the one-second delay that RUN_SHOT entry started.
                if (!shotTimer.isDue())
                    return;
                game.balls[0].setPosition(game.players[1].posX, game.players[1].posY - 100, 150);
                game.balls[0].launch(0, 0, 490);
                game.ballCount = 1;
                game.players[1].startAction(15);
                changeState(STATE_SERVE_BOUNCE2);
            }   break;
            case STATE_SERVE_BOUNCE2:
                // Checked every frame until the CPU's toss is high enough to hit.
                hitCpuServe();
                break;
            default:
                break;
        }
    }

    /**
     * Rates the player's serve by the height of the toss and hits it.
     */
    private void judgeShot()
    {
        int strength;
        // Sets the serve actions for both players before the toss is rated.
        game.players[0].startAction(18);
        game.players[1].startAction(9);

        // highest point of the toss
        int apex = 38400;
        for (int velZ = 125440; velZ > 0; velZ -= 7840)
            apex += velZ >> 5;
        apex >>= 8;

        int timing;
        // timing is the toss height as a percentage of the rise, (z - 150) * 100 / 130. Below 50,
        // meaning z under 215, the serve is a fault.
        if ((timing = (game.balls[0].getPosZ() - 150) * 100 / (apex - 150)) < 50)
        {
            changeState(STATE_SERVE_FAULT1);
            return;
        }
        boolean lowArc = false;
        // Early hits are low-arc serves: below 62 while the ball rises, or below 75 while it
        // falls. For example, z 240 gives 69, which is only low if the ball is already falling.
        if ((timing < 62 && game.balls[0].getVelZ() >= 0) ||
          (timing < 75 && game.balls[0].getVelZ() < 0))
            // poorly timed: the ball is sent on a low arc
            lowArc = true;
        else
        {
            SoundPlayer.playSound(11);
            rallyHits++;
        }
        Player player;
        (player = game.players[0]).courtRef.cellCenter(getDirectionIndex(), scratchPoint);
        int aimX = scratchPoint.x;
        int aimY = scratchPoint.y;
        strength = player.stats[0];
        int timeScale = 10;
        // The player cannot move for 45000 / stats[0] after serving, so 80 gives 562.
        moveTimer.startInterval(45000 / player.stats[0]);
        // Only a hit at exactly height 280 counts as an ace.
        if (game.balls[0].getPosZ() == apex)
        // hit at the top of the toss: ace
        {
            // An ace also gets a bigger timeScale, e.g. stats[0] 80 gives 15 + 8 = 23 instead of
            // 10.
            timeScale = 15 + strength / 10;
            if (difficulty < 2)
                aceServed = true;
        }
        // Power comes from stats[0]; the low-arc flag makes simulateBall aim short of the net.
        simulateBall(game.balls[0], aimX, aimY, strength, lowArc, timeScale);
        // Player 0's target area changes for the rally that follows.
        game.players[0].courtRef = MatchState.topPanel;
        // SERVE_MISS entry has the CPU plan its return of the serve.
        changeState(STATE_SERVE_MISS);
    }

    /**
     * Determines the aim direction index for the current player input.
     */
    private int getDirectionIndex()
    {
        // Right (bit 1) wins over left (bit 4) and +y (bit 2) over -y (bit 8) when both are set.
        int dx = 0;
        int dy = 0;
        if ((inputMask & 1) != 0)
            dx++;
        else if ((inputMask & 4) != 0) 
            dx--;
        if ((inputMask & 2) != 0)
            dy++;
        else if ((inputMask & 8) != 0)
            dy--;
        // cell index in a 3x3 grid
        return (dy + 1) * 3 + (dx + 1);
    }

    /**
     * Applies the shot type and hits the ball toward a cell of zone.
     */
    private void hitBall(Player player, Ball ball, Rect zone, int shotSlot, boolean lowArc, int shotClass)
    {
        aimLocked = false;
        // Rally shots take strength from stats[2]; serves use stats[0].
        int strength = player.stats[2];
        int timeScale = 10;
        switch (shotClass)
        {
            case 0:
                // Normal shots build the power meter: +20 from the hitter's back row of its own
                // court (cells 0 to 2 for player 0, 6 to 8 for player 1), +10 from elsewhere, and
                // +20 more for returning a class 1 or class 2 ball.
                if ((player == game.players[0] && player.court.cellIndex(player.posX, player.posY) < 3) || 
                   (player == game.players[1] && player.court.cellIndex(player.posX, player.posY) > 5))
                    player.power += 20;
                else
                    player.power += 10;

                if (ball.timeScale > 10 || ball.pendingServe)
                {
                    player.power += 20;
                }
                break;
            // Shot class 1 spends the meter for timeScale 20 and moves a deep target one row
            // nearer the net.
            case 1:
                player.power = 0;
                timeScale += 10;
                if (player == game.players[0] && shotSlot > 5)
                    shotSlot -= 3;
                else if (player == game.players[1] && shotSlot < 3)
                    shotSlot += 3;
                break;
            // Shot class 2 spends the meter and moves the target into the far row while keeping
            // the column, so player 0's slot 1 becomes 7. It also marks the ball so the next
            // hitter gains meter and a skilled CPU leads its run in prepareReturn.
            case 2:
                player.power = 0;
                if (player == game.players[0] && shotSlot < 6)
                    shotSlot = (shotSlot % 3) + 6;
                else if (player == game.players[1] && shotSlot > 2)
                    shotSlot %= 3;
                ball.pendingServe = true;
                break;
            // Shot class 3 is a weak shot (strength 10) that moves a deep target one row nearer,
            // like class 1 but with no meter cost or speed boost.
            case 3:
                strength = 10;
                if (player == game.players[0] && shotSlot > 5)
                    shotSlot -= 3;
                else if (player == game.players[1] && shotSlot < 3)
                    shotSlot += 3;
            break;
            default:
                break;
        }
        // The meter is capped at 100, the value that updateControls and chooseCpuShot require for
        // special shots.
        player.power = Math.min(player.power, 100);
        zone.cellCenter(shotSlot, scratchPoint);
        int aimX = scratchPoint.x;
        int aimY = scratchPoint.y;
        // In the accuracy drill, the player's shot records whether it hit the target, and each CPU
        // shot sets a new target for the next one.
        if (matchType == 1)
        {
            if (player == game.players[0])
                targetMatched = (shotSlot == targetSlot);
            else
                chooseTarget();
        }
        simulateBall(ball, aimX, aimY, strength, lowArc, timeScale);
    }

    /**
     * Launches the ball toward (targetX, targetY), choosing a speed whose arc clears the net.
     */
    private void simulateBall(Ball b, int targetX, int targetY, int strength, boolean lowArc, int timeScale)
    {
        // The horizontal offset to the target. A zero y offset becomes 1 so the later divisions by
        // dy are defined.
        int dy, dx = targetX - b.getPosX();

        if ((dy = targetY - b.getPosY()) == 0)
            dy = 1;

        // distance to the target
        int distance;
        if ((distance = IntMath.isqrt(dx * dx + dy * dy))  == 0)
            distance = 1;

        // distance to the net along the same line
        int netDy, netDx, netDistance;
        // The net lies at y = 1200. netDy is the y distance to it, netDx the x offset at that point
        // along the same line, and netDistance the ground distance to the net crossing.
        netDistance = IntMath.isqrt((netDx = (netDy = 1200 - b.getPosY()) * dx / dy) * netDx + netDy * netDy);

        // The fallback keeps the fastest speed and the vertical speed that just reaches net
        // height, for use when no tried speed clears the net with its landing arc.
        int velZ = 0, fallbackVelZ = 0, fallbackSpeed = 0;
        int speed;

        // step the speed down until the arc that reaches the target clears the net
        for (speed = 1000 + strength * 15; speed > 0; speed -= 100)
        {
            int targetTime, netTime;
            // Flight times to the target (targetTime) and to the net (netTime), in 1/256 s. Each is
            // at least 1 because it is a divisor.
            if ((targetTime = (distance << 8) / speed) == 0)
                targetTime = 1;
            if ((netTime = (netDistance << 8) / speed) == 0)
                netTime = 1;
            // Vertical launch speed needed to be at height h after time t with gravity 980: (h -
            // z) / t + 980 * t / 2. With t in 1/256 units this is ((h - z) << 8) / t + (980 * t >>
            // 9). The net height is 100.
            int netVelZ = (((100 - b.getPosZ()) << 8) / netTime) + (980 * netTime >> 9);
            int landVelZ = (((0 - b.getPosZ()) << 8) / targetTime) + (980 * targetTime >> 9);
            // Low-arc shots (poorly timed serves) take the net-height speed minus 20, so they fall
            // short of clearing the net. This happens on the first, fastest try.
            if (lowArc)
            {
                velZ = netVelZ - 20;
                break;
            }
            // If the arc that lands on the target is higher at launch than the arc that just
            // reaches the net, it clears the net. Ten more is added as margin.
            if (landVelZ > netVelZ)
            {
                velZ = landVelZ + 10;
                break;
            }
            if (fallbackVelZ == 0)
            {
                fallbackSpeed = speed;
                fallbackVelZ = netVelZ;
            }
        }
        // Reached only when every speed failed, since each break leaves speed above 0.
        if (speed <= 0)
        {
            speed = fallbackSpeed;
            velZ = fallbackVelZ;
        }
        // Splits the chosen speed along the direction to the target. The ground distance is never
        // zero here.
        b.launch(speed * dx / distance, speed * dy / distance, velZ);
        // hitBall and judgeShot read a timeScale above 10 as a fast special shot when building the
        // meter.
        b.timeScale = timeScale;
    }

    /**
     * Launches a drill ball at a random cell of dest and arms a free ball object for it.
     */
    public final void queueBall(Ball b, Rect dest, int strength)
    {
        // The drill ends once the ball budget is used up, before another ball is launched.
        if (shotBudget == 0)
        {
            changeState(STATE_GAME_OVER);
            return;
        }
        // Each machine ball goes to a random cell of the target rect at normal speed.
        dest.cellCenter(RandGen.getInt(9), scratchPoint);
        b.judged = false;
        simulateBall(b, scratchPoint.x, scratchPoint.y, strength, false, 10);
        // A random machine is tried first; if it already has a hit pending, the lowest free
        // machine is used.
        int racket = RandGen.getInt(3);
        if (game.ballMachines[racket].hitPending)
        {
            // take the first free one
            racket = 0;
            while (racket < 3 && game.ballMachines[racket].hitPending)
                racket++;
        }
        game.ballMachines[racket].ball = b;
        // The machine hits between 3000 and 5000 after now, depending on the draw.
        game.ballMachines[racket].scheduleHit(3000 + RandGen.getInt(2000));
        shotBudget--;
    }

    /**
     * Applies the player's input and updates the CPU's movement.
     */
    private void updateControls()
    {
        // Star (0x20) and pound (0x40) only pick a special shot with a full meter, and star wins
        // when both are set. Zero (0x80) picks the weak shot at any time.
        if ((inputMask & 0x20) != 0 && game.players[0].power == 100)
            shotType = 2;
        else if ((inputMask & 0x40) != 0 && game.players[0].power == 100)
            shotType = 1;
        else if ((inputMask & 0x80) != 0)
            shotType = 3;

        // The player walks only while not tracking a ball, while the post-serve timer is done,
        // during in-play states and while aim is unlocked. Opposite bits cancel out.
        if (game.players[0].ball == null && moveTimer.isDue() && state < STATE_POINT_P1 && !aimLocked)
        {
            int dx = 0, dy = 0;

            if ((inputMask & 1) != 0)
                dx++;
            if ((inputMask & 4) != 0)
                dx--;
            if ((inputMask & 2) != 0)
                dy++;
            if ((inputMask & 8) != 0)
                dy--;
            game.players[0].moveBy(dx, dy);
        } else if (game.players[0].ball != null && moveTimer.isDue())
            game.players[0].moveBy(0, 0);

        // cpu (delayed by reaction timer)
        if (game.playerCount > 1 && aiTimer.isDue())
            updateCpuAim();
        
        // Only active players advance: one in the machine drills.
        for (int i = 0; i < game.playerCount; i++)
            game.players[i].advanceFrame();
    }

    /**
     * Moves the CPU player toward its target point.
     */
    private void updateCpuAim()
    {
        Player player = game.players[1];
        int x, y;
        switch (state)
        {
            // While player 0 serves, the CPU places itself by its positioning bits (0xc0).
            case STATE_PREPARE_SHOT:
            case STATE_SERVE_BOUNCE:
            {
                // With no target it stands still, unless it is already tracking a ball, in which
                // case the rally branch below takes over.
                if (!hasTarget)
                {
                    if (player.ball == null)
                    {
                        player.moveBy(0, 0);
                        return;
                    }
                    break;
                }
                // Targets outside the CPU's court are ignored rather than chased.
                if (!player.court.contains(targetPoints[1].x, targetPoints[1].y))
                    x = y = 0;
                else
                {
                    y = targetPoints[1].y - player.posY;
                    x = targetPoints[1].x - player.posX;
                    // A 40-unit dead zone stops the CPU from jittering around its target.
                    if (Math.abs(y) < 40)
                        y = 0;
                    if (Math.abs(x) < 40)
                        x = 0;
                }
                if (x == 0 && y == 0)
                {
                    // On arrival, the positioning bits decide what happens next: stop, shuttle
                    // between cells 3 and 4 (cell 3 shifted 150 to the left), or pick a random
                    // cell of player 0's target rect.
                    switch (controls & 0xc0)
                    {
                        case 0: case 0x40:
                            hasTarget = false;
                            break;
                        case 0x80:
                            receiveCell = (receiveCell == 3 ? 4 : 3);
                            game.players[1].court.cellCenter(receiveCell,
                                    scratchPoint);
                            targetPoints[1].x = scratchPoint.x;
                            targetPoints[1].y = scratchPoint.y;
                            if (receiveCell == 3)
                                targetPoints[1].x -= 150;
                            break;
                        case 0xc0:
                            game.players[0].courtRef.cellCenter
                                    (RandGen.getInt(9), scratchPoint);
                            targetPoints[1].x = scratchPoint.x;
                            targetPoints[1].y = scratchPoint.y;
                            break;
                    }
                }
                // Reduces each axis to a step of -1, 0 or 1.
                if (y != 0)
                    y /= Math.abs(y);
                if (x != 0)
                    x /= Math.abs(x);
                game.players[1].moveBy(x, y);
            }   return;
            case STATE_RALLY_RETURN:  
            case STATE_RALLY_SHOT:
                // follow the player sideways
                if ((controls & 0xc) == 8)
                {
                    targetPoints[1].y = game.players[1].posY;
                    targetPoints[1].x = game.players[0].posX;
                }

            case STATE_SERVE_MISS: 
            case STATE_SERVE_MISS_NONET:
            {
                if (!hasTarget)
                {
                    player.moveBy(0, 0);
                    return;
                }
                if (!player.court.contains(targetPoints[1].x, targetPoints[1].y))
                    x = y = 0;
                else
                {
                    y = targetPoints[1].y - player.posY;
                    x = targetPoints[1].x - player.posX;
                    // Here the dead zone is the player's own speed, so the CPU stops once it is
                    // within one step.
                    if (Math.abs(y) < player.speed)
                        y = 0;
                    if (Math.abs(x) < player.speed)
                        x = 0;
                }
                // Arriving clears the target, except in a rally with mirror mode, where the CPU
                // keeps following.
                if (x == 0 && y == 0 && (state != STATE_RALLY_RETURN && state != STATE_RALLY_SHOT || (controls & 0xc) != 8))
                {
                    player.moveBy(0, 0);
                    hasTarget = false;
                    return;
                }
                if (y != 0)
                    y /= Math.abs(y);
                if (x != 0)
                    x /= Math.abs(x);
                game.players[1].moveBy(x, y);
            }   break;
            default:
                break;
        }
    }

    /**
     * Hits the CPU's serve once the toss is high enough.
     */
    private void hitCpuServe()
    {
        int timing;
        // The CPU swings at timing 98 or more, that is (z - 150) * 100 / 122. So it hits once the
        // toss reaches height 270; z 269 gives 97.
        if ((timing = (game.balls[0].getPosZ() - 150) * 100 / 122) < 98)
            return;

        game.players[1].startAction(19);
        game.players[0].startAction(8);
        SoundPlayer.playSound(12);
        rallyHits++;
        if (timing < 50)
        {
            System.out.println("CPU service failed! uh oh!");
            changeState(STATE_SERVE_FAULT1);
            return;
        }
        boolean lowArc = false;
        if ((timing < 62 && game.balls[0].getVelZ() >= 0) ||
          (timing < 75 && game.balls[0].getVelZ() < 0))
            lowArc = true;

        Player opp = game.players[1];
        // A random cell of the CPU's target rect, or the centre box in the accuracy drill.
        int choice = RandGen.getInt(9);
        if (matchType == 1)
            // targets the center box
            choice = 4;
        opp.courtRef.cellCenter(choice, scratchPoint);
        int aimX = scratchPoint.x;
        int aimY = scratchPoint.y;
        int strength = opp.stats[0];
        // The CPU cannot move for 45000 / stats[0] after serving, just as the player cannot after
        // judgeShot.
        aiTimer.startInterval(45000 / opp.stats[0]);

        simulateBall(game.balls[0], aimX, aimY, strength, lowArc, 10);
        // The CPU's target area changes for the rally that follows the serve.
        opp.courtRef = MatchState.sideBar;
        if (matchType == 1)
            chooseTarget();

        // RALLY_RETURN entry triggers the CPU's recovery move and, in the drills, the budget
        // checks.
        changeState(STATE_RALLY_RETURN);
    }

    /**
     * Replaces the CPU control bits selected by mask.
     */
    public final void setControlBits(int mask, int bits)
    {
        // Clears the masked bits, then ORs in bits. Bits outside mask are ORed in too, so callers
        // pass values inside the mask. For example, 13 with (0x30, 0x20) gives 45.
        controls &= ~mask;
        controls |= bits;
    }

    /**
     * Picks where the CPU runs to return the current ball.
     */
    private void prepareReturn()
    {
        Ball b = game.balls[0];
        Player player = game.players[1];
        // Vector from the ball's first predicted bounce to its second.
        int dy = b.predictedY[1] - b.predictedY[0];
        int dx = b.predictedX[1] - b.predictedX[0];

        // reaction time
        int reactionTime = 750 - player.stats[3] * 3;
        if (state == STATE_SERVE_MISS_NONET)
            reactionTime >>= 1;
        aiTimer.startInterval(reactionTime);
        // Answering a serve: if the first bounce is outside the CPU's court no target is set.
        // Otherwise the CPU runs to a point along the path to the second bounce, halving that
        // offset until it lies inside the court.
        if (state == STATE_SERVE_MISS)
        {
            if (!player.court.contains(b.predictedX[0], b.predictedY[0]))
                return;
            while (!player.court.contains(b.predictedX[0] + dx, b.predictedY[0] + dy))
            {
                dx /= 2;
                dy /= 2;
            }

            setAimTarget(b.predictedX[0] + dx, b.predictedY[0] + dy);
            hasTarget = true;
            return;
        }
        int travelTime, y;

        // A first bounce in the back row (cells 6 to 8) makes the CPU meet the ball at the centre
        // cell's depth; otherwise it meets it at its own depth.
        if (player.court.cellIndex(b.predictedX[0], b.predictedY[0]) > 5)
        {
            player.court.cellCenter(4, scratchPoint);
            y = scratchPoint.y;
        } else
            y = player.posY;
        b.readVelocity(scratchPoint);
        if (scratchPoint.y == 0)
            scratchPoint.y = 1;
        // Time in quarter units for the ball to reach depth y at its current screen speed. dx
        // is reused for the ball's x at that depth.
        travelTime = ((y - b.getPosY()) << 2) / scratchPoint.y;
        dx = b.getPosX() + (scratchPoint.x * travelTime >> 2);
        // A skilled CPU (stats[1] above 70 - 10 * difficulty, so above 50 on hard) chases the
        // bounce path instead when the intercept lies outside its court or short of the second
        // bounce.
        if (player.stats[1] > 70 - difficulty * 10 && (!player.court.contains(dx, y) || y < b.predictedY[1]))
        {
            dx = b.predictedX[1] - b.predictedX[0];

            dy = b.predictedY[1] - b.predictedY[0];

            // Stops at a zero vector too, as the first bounce may lie outside the zone.
            while ((dx != 0 || dy != 0) && !player.court.contains(b.predictedX[0] + dx, b.predictedY[0] + dy))
            {
                dx /= 2;
                dy /= 2;
            }

            dx += b.predictedX[0];
            y = dy + b.predictedY[0];
        }
        // Against a class 2 shot a skilled CPU adds an x lead. The lead grows with the ball's
        // travel time from the first bounce to the CPU's depth, scaled by 900.
        if (b.pendingServe && player.stats[1] > 70 - difficulty * 10)
            dx += ((b.predictedY[0] - player.posY) << 2) / scratchPoint.y * 900 >> 2;
        setAimTarget(dx, y);
        hasTarget = true;
    }

    /**
     * Places the CPU aim target at the provided coordinates.
     */
    private void setAimTarget(int x, int y)
    {
        targetPoints[1].x = x;
        targetPoints[1].y = y;
    }

    /**
     * Sets the CPU target for the point according to its positioning bits.
     */
    private void applyAimMode()
    {
        // Positioning bits 0xc0: 0 stays without a target, 0x40 goes to the centre of player 0's
        // target rect, 0x80 goes to cell 4 of its own court to start the shuttle, and 0xc0 goes to
        // a random cell.
        switch (controls & 0xc0)
        {
            case 0:
                hasTarget = false;
                return;
            case 0x40:
                game.players[0].courtRef.cellCenter(4, scratchPoint);
                targetPoints[1].x = scratchPoint.x;
                targetPoints[1].y = scratchPoint.y;

                break;
            case 0x80:
                receiveCell = 4;
                game.players[1].court.cellCenter(receiveCell, scratchPoint);
                targetPoints[1].x = scratchPoint.x;
                targetPoints[1].y = scratchPoint.y;
                break;
            case 0xc0:
                game.players[0].courtRef.cellCenter(RandGen.getInt(9), scratchPoint);
                targetPoints[1].x = scratchPoint.x;
                targetPoints[1].y = scratchPoint.y;
                break;
        }
        hasTarget = true;
    }

    /**
     * Moves the CPU target after it hits, using its recovery bits.
     */
    private void applyAimFromControls()
    {
        // Recovery bits 0xc: 0 and 4 run to fixed points at x 550, 8 follows the player's x at the
        // CPU's own depth, and 12 stops and drops the target, which is what the default 13
        // selects.
        switch (controls & 0xc)
        {
            case 0:
                targetPoints[1].x = 550;
                targetPoints[1].y = 600;
                break;
            case 4:
                targetPoints[1].x = 550;
                targetPoints[1].y = 0;
                break;
            case 8:
                // mirror the player's position
                targetPoints[1].y = game.players[1].posY;
                targetPoints[1].x = game.players[0].posX;
                break;
            case 12:
                game.players[1].moveBy(0, 0);
                hasTarget = false;
            return;
        }
        hasTarget = true;
    }

    /**
     * Chooses the CPU's target cell and shot type and hits the ball.
     */
    private void chooseCpuShot(Player player, Ball ball)
    {
        int shotClass = 0, shotSlot = 0;
        Player human = game.players[0];

        // The CPU's target rect, which is then chosen again below before the shot.
        Rect aim = player.courtRef;

        SoundPlayer.playSound(10);
        rallyHits++;
        // aiming strategy is stored in the lowest two control bits
        switch (controls & 3)
        {
            case 0: // at the player
                if (!aim.contains(human.posX, human.posY))
                    shotSlot = RandGen.getInt(9);
                else
                    shotSlot = aim.cellIndex(human.posX, human.posY);
                break;
            case 1: // random cell
                shotSlot = RandGen.getInt(9);
                break;
            case 2: // opposite box (mirror image)
                // Mirror aim: the CPU's own cell as seen in the player's target rect, flipped, so
                // cell 0 maps to 8 and 4 stays 4.
                shotSlot = 8 - human.courtRef.cellIndex(player.posX, player.posY);
                break;
            case 3: // away from the player
                if (!aim.contains(human.posX, human.posY))
                    shotSlot = RandGen.getInt(9);
                else
                    shotSlot = 8 - aim.cellIndex(human.posX, human.posY);
                break;
            default:
                break;
        }

        // shot type strategy
        shotTypes:
        switch (controls & 0x30)
        {
            case 0: 
                shotClass = 0;
                break;
            case 0x10:
            {
                // Positional mode: a player near the net (cells 0 to 2) may get the weak shot,
                // chosen by stats[1]. With a full meter, a player deep in the court may get class
                // 2. A player on a side column makes the CPU aim at the far column and possibly
                // use class 1, chosen by stats[2] out of 120.
                if (!player.courtRef.contains(human.posX, human.posY))
                    break;
                int cell;
                if ((cell = player.courtRef.cellIndex(human.posX, human.posY)) < 3 && RandGen.getInt(100) < player.stats[1])
                {
                    shotClass = 3;
                    break;
                }

                if (player.power == 100)
                {
                    if (cell > 5 && RandGen.getInt(100) < player.stats[1])
                    {
                        shotClass = 2;
                        break;
                    }
                    switch (cell)
                    {
                        case 0: case 3: case 6: shotSlot = cell + 2; break;
                        case 2: case 5: case 8: shotSlot = cell - 2; break;
                        default:
                            // A player in the middle column ends the choice with class 0 and the
                            // aim slot unchanged.
                            break shotTypes;
                    }
                    if (RandGen.getInt(120) < player.stats[2])
                        shotClass = 1;
                }
            }
            break;
            case 0x20:
                // With a full meter this mode always plays a special shot, class 1 or 2 by coin
                // flip.
                if (player.power == 100)
                {
                    if (RandGen.getInt(2) == 0)
                        shotClass = 1;
                    else
                        shotClass = 2;
                }
                break;
            case 0x30: 
                // A full meter leads to a special shot only on a getInt(4) draw of 0; otherwise a
                // getInt(10) draw of 0 gives the weak shot.
                if (player.power == 100 && RandGen.getInt(4) == 0)
                {
                    if (RandGen.getInt(2) == 0)
                        shotClass = 1;
                    else
                        shotClass = 2;
                } else if (RandGen.getInt(10) == 0)
                    shotClass = 3;
            break;
            default:
                break;
        }

        // The rect is menuRect when a getInt(5) draw exceeds twice the difficulty. Easy takes it
        // on any draw above 0, hard only on a draw above 4.
        if (difficulty * 2 < RandGen.getInt(5))
            player.courtRef = MatchState.menuRect;
        else
            player.courtRef = MatchState.sideBar;
        hitBall(player, ball, player.courtRef, shotSlot, false, shotClass);

        // RALLY_SHOT entry starts the CPU's recovery move and counts a drill return.
        changeState(STATE_RALLY_SHOT);
    }

    private void updateBalls()
    {
        // Only the first ballCount balls move, which is how the serve setup hides the ball.
        for (int i = 0; i < game.ballCount; i++)
            game.balls[i].step();
    }

    private void updateBallObjects()
    {
        for (int i = 0; i < game.machineCount; i++)
        {
            // Each active machine fires its ball once its scheduled hit is due.
            game.ballMachines[i].tryHit();
        }
    }

    private void setupBalls()
    {
        for (int i = 0; i < game.machineCount; i++)
        {
            // Machine strength grows with the level: tier 2 gives 60.
            game.ballMachines[i].strength = 40 + game.tier * 10;
            game.ballMachines[i].setCourt(MatchState.footer);
        }

        // All three balls start idle, which checkBounce and countReachedBalls skip.
        for (int i = 0; i < 3; i++)
            game.balls[i].idle = true;

        // first shot, 5 seconds
        game.ballMachines[0].ball = game.balls[0];
        shotBudget        = 10;
        game.ballCount       = 1;
        // Level 4 gives a budget of 10 * 2 * 3 = 60 with three balls in play.
        game.ballMachines[0].scheduleHit(5000);
        // Level 2 and above adds a second ball and doubles the budget; level 4 and above also adds
        // a third ball and triples that.
        if (game.tier > 1)
        {
            game.ballMachines[1].ball = game.balls[1];
            game.ballMachines[1].scheduleHit(15000);
            shotBudget *= 2;
            game.ballCount++;
        }
        if (game.tier > 3)
        {
            game.ballMachines[2].ball = game.balls[2];
            game.ballMachines[2].scheduleHit(20000);
            shotBudget *= 3;
            game.ballCount++;
        }
    }

    private void resolveEvents()
    {
        // Bounces are judged first, so a point ended this frame changes state before any return is
        // checked.
        checkBounce();
        if (state == STATE_RALLY_MISS)
            countReachedBalls();

        // Player 0 can return the CPU's rally shots straight away, but the CPU's serve only after
        // it bounces once.
        if (state == STATE_RALLY_SHOT || (state == STATE_RALLY_RETURN && game.balls[0].bounceCount == 1))
            checkPlayerReturn(0);
        // Likewise, the CPU returns the player's rally shots at once and the player's serve after
        // one bounce.
        if (state == STATE_SERVE_MISS_NONET || (state == STATE_SERVE_MISS && game.balls[0].bounceCount == 1))
            checkPlayerReturn(1);
    }

    /**
     * Counts balls that reach the player in the drill.
     */
    private void countReachedBalls()
    {
        for (int i = 0; i < game.ballCount; i++)
        {
            // A ball scores once, while it has bounced at most once, is moving toward the player,
            // and is within 100 units of them. idle is reused to mark it as done.
            if (game.balls[i].bounceCount <= 1 && !game.balls[i].idle)
            {
                int dy = game.players[0].posY - game.balls[i].getPosY();
                // only balls still moving toward the player
                game.balls[i].readVelocity(scratchPoint);
                if ((dy > 0) == (scratchPoint.y > 0))
                {
                    int dx = game.players[0].posX - game.balls[i].getPosX();
                
                    // A ball within 100 units of the player counts as reached.
                    if (IntMath.isqrt(dy * dy + dx * dx) < 100)
                    {
                        pointCounts[0]++;
                        // prevents the ball from counting twice
                        game.balls[i].idle = true;
                    }
                }
            }
        }
    }

    /**
     * Processes the current ball's bounce outcome and hands off to state logic.
     */
    private void checkBounce()
    {
        // Nothing is judged while a point or fault message is showing.
        if (state == STATE_POINT_P1 || state == STATE_POINT_P2 || state == STATE_SERVE_FAULT1 || state == STATE_SERVE_FAULT2)
            return;

        for (int i = 0; i < game.ballCount; i++)
        {
            // Balls that are idle, already judged, or not yet bounced are skipped.
            if (game.balls[i].idle || game.balls[i].judged || game.balls[i].bounceCount == 0)
                continue;

            if (game.balls[i].bounceCount == 1)
            {
                // In scored matches, a first bounce beyond depth 0 to 2400 is out. After a CPU
                // shot the point goes to player 0, after the player's shot to the CPU.
                if (matchType > 3 && (game.balls[i].predictedY[0] < 0 ||
                  game.balls[i].predictedY[0] > 2400))
                {
                    // first bounce out of the court
                    if (state == STATE_RALLY_SHOT || state == STATE_RALLY_RETURN)
                        scorePoint(0);
                    else if (state == STATE_SERVE_MISS || state == STATE_SERVE_MISS_NONET)
                        scorePoint(1);
                    game.balls[i].judged = true;
                }
            } else 
            {
                // A second bounce ends the ball's play whoever it was meant for, so it is judged
                // now.
                game.balls[i].judged = true;
                switch (matchType)
                {
                    case 0:
                        // Type 0 ignores CPU rally balls. A clean serve that bounces twice scores
                        // for the player, while a net ball or a dropped toss is a fault.
                        if (state == STATE_RALLY_SHOT)
                            break;
                        if (!game.balls[i].netHit && state != STATE_SERVE_BOUNCE)
                        {
                            pointCounts[0]++;
                            changeState(STATE_POINT_P1);
                            break;
                        }
                        changeState(STATE_SERVE_FAULT1);
                        break;
                    case 1: // accuracy drill
                        switch (state)
                        {
                            // Accuracy drill: after the player's shot, missing the target or
                            // clipping the net scores for the CPU, and a clean hit on target
                            // scores for the player. Every branch here ends in continue, so case 1
                            // never runs into case 2.
                            case STATE_SERVE_MISS: case STATE_SERVE_MISS_NONET:
                                if (!targetMatched)
                                {
                                    pointCounts[1]++;
                                    setMessage(StringTable.getString(32));
                                    changeState(STATE_POINT_P2);
                                    continue;
                                }
                                if (game.balls[i].netHit)
                                {
                                    pointCounts[1]++;
                                    changeState(STATE_POINT_P2);
                                    continue;
                                }
                                pointCounts[0]++;
                                changeState(STATE_POINT_P1);
                                continue;
                            case STATE_RALLY_RETURN:
                                // The CPU's serve bouncing twice unreturned: a net touch makes the
                                // CPU serve again, otherwise the CPU scores.
                                if (game.balls[i].netHit)
                                {
                                    changeState(STATE_RUN_SHOT);
                                    continue;
                                }
                                pointCounts[1]++;
                                changeState(STATE_POINT_P2);
                                continue;
                            case STATE_RALLY_SHOT:  
                                if (game.balls[i].netHit)
                                {
                                    pointCounts[0]++;
                                    changeState(STATE_POINT_P1);
                                    continue;
                                }
                                pointCounts[1]++;
                                changeState(STATE_POINT_P2);
                                continue;
                            default:
                                System.out.println("Unhandled gamestate " + state + " in accuracy check_bounce().");
                                continue;
                        }
                    case 2:
                    case 3:
                        // In the machine drills, a ball that bounces twice counts as missed.
                        pointCounts[1]++;
                        break;
                    case 4:
                    case 5:
                    case 6:
                        switch (state)
                        {
                            // Scored matches: a bounce during the toss is a fault. After the
                            // player's serve, a net ball is a fault and otherwise the player wins
                            // the point.
                            case STATE_SERVE_BOUNCE:
                                changeState(STATE_SERVE_FAULT1);
                                continue;
                            case STATE_SERVE_MISS:
                                if (game.balls[i].netHit)
                                {
                                    changeState(STATE_SERVE_FAULT1);
                                    continue;
                                }
                                scorePoint(0);
                                continue;
                            case STATE_SERVE_MISS_NONET:
                                // The player's rally shot bouncing twice unreturned: a net touch
                                // loses the point, otherwise it wins it.
                                if (game.balls[i].netHit)
                                {
                                    scorePoint(1);
                                    continue;
                                }
                                scorePoint(0);
                                continue;
                            case STATE_SERVE_BOUNCE2:
                                changeState(STATE_SERVE_FAULT2);
                                continue;
                            case STATE_RALLY_RETURN:
                                // Mirror of the player's cases for the CPU: a netted serve is a
                                // CPU fault, an unreturned one a CPU point.
                                if (game.balls[i].netHit)
                                {
                                    changeState(STATE_SERVE_FAULT2);
                                    continue;
                                }
                                scorePoint(1);
                                continue;
                            case STATE_RALLY_SHOT:
                                if (game.balls[i].netHit)
                                {
                                    scorePoint(0);
                                    continue;
                                }
                                scorePoint(1);
                                continue;
                            default:
                                System.out.println("Unhandled state " + state + " in check_bounce");
                                continue;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Resolves player or CPU movement toward an incoming ball.
     */
    private void checkPlayerReturn(int player)
    {
        Player p = game.players[player];
        
        // A player either tracks one ball until it comes within reach or, with none tracked, looks
        // for an incoming ball to claim.
        if (p.ball != null)
        {
            // A tracked ball that is judged or has bounced twice is dropped.
            if (!p.ball.judged && p.ball.bounceCount <= 1)
            {
                int dy = p.posY - p.ball.getPosY();
                int dx = p.ball.getPosX() - p.posX;
                p.ball.readVelocity(scratchPoint);
                // Reach box: within 150 across and 75 in depth.
                if (Math.abs(dx) < 150 && Math.abs(dy) < 75)
                {
                    // ball within reach
                    if (player == 0)
                    {
                        SoundPlayer.playSound(9);
                        rallyHits++;

                        // In machine drill type 2 each return is a point, and the ball is judged
                        // so it is not scored again.
                        if (matchType == 2) 
                        {
                            pointCounts[0]++;
                            p.ball.judged = true;
                        }
                        // The player aims with the held direction keys and the chosen shot type,
                        // which is used once.
                        hitBall(p, p.ball, p.courtRef, getDirectionIndex(), false, shotType);
                        shotType = 0;
                        // Entering NONET has the CPU plan its return of this shot.
                        if (game.playerCount > 1)
                            changeState(STATE_SERVE_MISS_NONET);
                    }
                    else
                    {
                        // The CPU always swings unless the serve was an ace. In the accuracy drill
                        // it only returns on-target shots while returns remain; otherwise it lets
                        // the ball go without swinging.
                        if (!aceServed && (matchType != 1 || (targetMatched && rallyBudget > 0)))
                            chooseCpuShot(p, p.ball);
                        else if (!aceServed)
                        {
                            p.ball = null;
                            return;
                        }
                    }

                    // Forehand or backhand by which side the ball is on, mirrored for the player
                    // beyond the net at depth 1200.
                    if ((dx > 0) == (p.posY > 1200))
                        p.setForehand();
                    else
                        p.setBackhand();
                    p.ball = null;
                }
            }
            else
                p.ball = null;
        } else
            for (int i = 0; i < game.ballCount; i++)
            {
                // A ball is claimed only if it is unjudged, has bounced at most once, is heading
                // toward this player, and its second bounce lies beyond the player's depth.
                if (!game.balls[i].judged && game.balls[i].bounceCount <= 1)
                {
                    int dy;
                    // only balls moving toward this player
                    game.balls[i].readVelocity(scratchPoint);
                    if ((dy = p.posY - game.balls[i].getPosY()) > 0 == scratchPoint.y > 0)
                        if (game.balls[i].predictedY[1] - p.posY > 0 == scratchPoint.y > 0)
                {
                    game.balls[i].readVelocity(scratchPoint);
                    if (scratchPoint.y == 0)
                        scratchPoint.y = 1;
                    // Time for the ball to reach the player's depth, in thousandths of its
                    // velocity's time unit.
                    int time = (p.posY - game.balls[i].getPosY()) * 1000 / scratchPoint.y;
                    
                    // Claimed when lower than 250 and under 333 away. It is released again if its
                    // predicted x at that depth is more than 112 from the player.
                    if (game.balls[i].getPosZ() < 250 && time < 333)
                    {
                        p.ball = game.balls[i];
                        if (Math.abs(p.ball.getPosX() + ((scratchPoint.x * time) / 1000) -
                          p.posX) > 112)
                            p.ball = null;
                        else if (player == 1)
                            // the CPU runs to where the ball will cross its line
                            setAimTarget(p.ball.getPosX() +
                                    (scratchPoint.x * time / 1000), p.posY);
                    }
                }
            }
        }
    }

    private boolean consumeFlag(int mask)
    {
        // Returns the masked bits and clears them, so a held key acts once.
        boolean button = (inputMask & mask) != 0;
        inputMask &= ~mask;
        return button;
    }

    public final void pressButton(int key)
    {
        // mapKeyToMask first clears the mask as needed, then the key's bits are ORed in.
        int mask = mapKeyToMask(key);
        inputMask |= mask;
    }

    public final void releaseButton(int key)
    {
        // Read before mapKeyToMask runs, so the clearing done there is overwritten and only the
        // key's own bits are dropped.
        int held = inputMask;
        int mask = ~mapKeyToMask(key);
        inputMask = held & mask;
    }

    private int mapKeyToMask(int key)
    {
        // maps a key code to input bits and clears conflicting bits
        int bits = 0;
        switch (key)
        {
            // Keys 2, 8, 4 and 6 set one direction bit each; 7, 9, 1 and 3 set two, as diagonals.
            // For example, 9 gives 3, which is +x and +y.
            case Canvas.KEY_NUM2:
                bits = 8;
                break;
            case Canvas.KEY_NUM8:
                bits = 2;
                break;
            case Canvas.KEY_NUM4:
                bits = 4;
                break;
            case Canvas.KEY_NUM6:
                bits = 1;
                break;
            case Canvas.KEY_NUM7:
                bits = 6;
                break;
            case Canvas.KEY_NUM9:
                bits = 3;
                break;
            case Canvas.KEY_NUM1:
                bits = 12;
                break;
            case Canvas.KEY_NUM3:
                bits = 9;
                break;
            case Canvas.KEY_NUM0:
                bits = 128;
                break;
            case Canvas.KEY_STAR:
                bits = 32;
                break;
            case -5: // fire
            case Canvas.KEY_NUM5:
                bits = 16;
                break;
            case Canvas.KEY_POUND:
                bits = 64;
                break;
        }
        // An action key clears all held input. A direction key clears all direction bits so it
        // replaces the old direction. A key not in the table (bits 0) also clears the mask.
        if ((bits & 0xf0) != 0)
            // action keys start from a clean slate
            inputMask = 0;
        else if ((bits & 0xf) != 0)
        {   // update left and right
            if ((bits & 1) != 0)
                inputMask &= ~4;
            else if ((bits & 4) != 0)
                inputMask &= ~1;
            // update up and down
            if ((bits & 2) != 0)
                inputMask &= ~8;
            else if ((bits & 8) != 0)
                inputMask &= ~2;
            // clear all direction bits
            inputMask &= ~0xf;
        } else
            inputMask = 0;
        return bits;
    }

    /**
     * Replaces the message text.
     */
    public final void setMessage(String text)
    {
        // The shared message buffer is cleared first, so the new text replaces the old one.
        game.message.clear();
        game.message.append(text);
    }

    /**
     * Builds a message from base: '#' inserts firstNumber then secondNumber, '$' inserts
     * firstText then secondText and '%' inserts the ordinal of position.
     */
    public final void formatMessage(String base, TextBuffer firstText, TextBuffer secondText, int firstNumber, int secondNumber, int position)
    {
        TextBuffer text = game.message;
        text.clear();

        // Only the first '#' and '$' use the first arguments; every later one uses the second. For
        // example, "$ # - #" gives firstText, firstNumber, " - ", secondNumber.
        int usedDollar = 0;
        int usedNumber = 0;
        for (int i = 0; i < base.length(); i++)
        {
            char c = base.charAt(i);
            switch (c)
            {
                case '#':
                    usedNumber++;
                    if (usedNumber == 1)
                        text.append(firstNumber);
                    else
                        text.append(secondNumber);
                    break;
                case '$':
                    usedDollar++;
                    if (usedDollar == 1)
                        text.append(firstText);
                    else
                        text.append(secondText);
                    break;
                case '%':
                    // position must be between 1 and 6 when the text contains '%'.
                    text.append(ordinalNames[position - 1]);
                break;
                default:
                    text.append(c);
            }
        }
    }

    /**
     * Updates match scoring, moving the next server if necessary, and prepares scorecard text.
     */
    private void scorePoint(int scorer)
    {
        // Judging every ball stops checkBounce from scoring the same rally again.
        for (int i = 0; i < game.ballCount; i++)
            game.balls[i].judged = true;
        // drills keep their own score
        if (matchType <= 3) 
            return;
        
        int loser = 1 - scorer;
        int served = serving ? 0 : 1;
        int unserved = 1 - served;
                
        // The point winner gains 30 meter; hitBall caps the meter at the next hit.
        game.players[scorer].power += 30; // meter
        
        // crowd reaction after a long rally
        if (rallyHits >= 6)
        {
            if (scorer == 0)
                SoundPlayer.playSound(14);
            else
                SoundPlayer.playSound(13);
        }
        rallyHits = 0;
        
        // From 40-40 on: winning with Ad (4) takes the game (5), winning against the other side's
        // Ad brings it back to deuce (3), otherwise the scorer gets Ad. Before deuce, reaching 4
        // becomes 5 at once, so 40-30 plus one wins the game.
        if (pointCounts[0] >= 3 && pointCounts[1] >= 3)
        // then use ad scoring
        {
            if (pointCounts[scorer] == 4)
                // advantage converted
                pointCounts[scorer] = 5;
            else if (pointCounts[loser] == 4)
                // back to deuce
                pointCounts[loser] = 3;
            else
                pointCounts[scorer] = 4;
        } else
            if (++pointCounts[scorer] == 4)
                pointCounts[scorer] = 5;

        boolean newGame = false;
        boolean newSet  = false;
        boolean gameOver = false;
        
        if (pointCounts[scorer] == 5)
        {
            newGame = true;
            switchServer();
            pointCounts[1] = pointCounts[0] = 0;
            gamesInSet[scorer]++;
            // A set needs gamesPerSet games and a two-game lead, so 6-4 and 7-5 end it but 6-5
            // does not.
            if (gamesInSet[scorer] >= gamesPerSet && gamesInSet[scorer] - gamesInSet[loser] >= 2)
            {
                newSet = true;
                int setNum = setsWon[0] + setsWon[1];
                setHistory[setNum][scorer] = gamesInSet[scorer];
                setHistory[setNum][loser] = gamesInSet[loser];
                gamesInSet[1] = gamesInSet[0] = 0;
                setsWon[scorer]++;
                // With setsPerMatch 3, the second set won ends the match.
                if (setsWon[scorer] == (setsPerMatch / 2) + 1)
                {
                    gameOver = true;
                }
            }
        }

        // the second name is the leader's
        TextBuffer scorerName = game.players[scorer].nameText;
        TextBuffer leaderName  = game.players[scorer].nameText;
        int firstScore = gamesInSet[scorer],
        secondScore = gamesInSet[loser];
        int gamesPlayed = gamesInSet[scorer] + gamesInSet[loser];
        int setsPlayed = setsWon[0] + setsWon[1];

        // Message choice: match over; set summaries by sets played and the leader's set count;
        // game summaries by phase (deciding set, later set, first set) and by first game, level or
        // leading; point calls by Ad, deuce or plain.
        int stringId;
        if (gameOver)
            stringId = 62;
        else if (newSet)
        {
            firstScore = setsWon[scorer];
            secondScore = setsWon[loser];
            if (secondScore > firstScore)
            {
                firstScore = setsWon[loser];
                secondScore = setsWon[scorer];
                leaderName = game.players[loser].nameText; 
            }
            if (setsPlayed > 1)
            {
                if (firstScore > 1)
                    stringId = 61;
                else
                    stringId = 60;
            } else
                stringId = 59;
        }
        else if (newGame)
        {  
            if (secondScore > firstScore)
            {
                firstScore = gamesInSet[loser];
                secondScore = gamesInSet[scorer];
                leaderName = game.players[loser].nameText;              
            }    
            
            if (setsPlayed == setsPerMatch - 1)
            {
                if (gamesPlayed == 1)
                    stringId = 56;
                else if (firstScore == secondScore)
                    stringId = 57; 
                else
                    stringId = 58;   
            }
            else
                if (setsPlayed > 1)
                {
                    if (gamesPlayed == 1)
                        stringId = 53;
                    else if (firstScore == secondScore)
                        stringId = 54; 
                    else
                        stringId = 55;   
                }
                else
                {
                    if (gamesPlayed == 1)
                        stringId = 50;
                    else if (firstScore == secondScore)
                        stringId = 51; 
                    else
                        stringId = 52;
                }
        }
        else
        {
            // Point scores are shown server first, so a server on Ad reads 41 and gets the
            // advantage message.
            firstScore = pointValues[pointCounts[served]]; 
            secondScore = pointValues[pointCounts[unserved]];
            
            if (firstScore == 41 || secondScore == 41) //The 41 is used for Advantage
            {
                stringId = 49;
            }
            else if (firstScore == 40 && secondScore == 40)
            {
                stringId = 48;
            }
            else 
            {
                stringId = 47;
            }
        }

        formatMessage(StringTable.getString(stringId), scorerName, leaderName,
                   firstScore, secondScore, setsPlayed);
        
        // At match end IN_POINT holds the final message for two seconds before GAME_OVER;
        // otherwise the point display starts for the winner.
        if (gameOver)
        {
            game.players[0].startAction(8);
            game.players[1].startAction(9);
            changeState(STATE_IN_POINT);
        } else if (scorer == 0)
            changeState(STATE_POINT_P1);
        else
        {
            changeState(STATE_POINT_P2);
        }
    }
}
