/*
 * Drives the game's menus. Each screen is one row of string ids in a table, and that row sets how
 * many entries the screen shows and whether they run vertically (row cursor) or as one horizontal
 * row (column cursor). enterScreen loads a screen and runs its setup, pushScreen also records
 * where to return, and proceed follows that record back. Key presses go through handleKey, which
 * moves the cursor or cycles a setting in place. activateSelected turns the cursor into an entry
 * index for handleAction, which starts matches, edits the player or moves between screens, while
 * getLabel and drawScreen build the visible text from the string table and the shared match state.
 */
import javax.microedition.lcdui.Canvas;

public final class MenuController {

    /**
     * Match and career state that the key and action handlers read and change.
     */
    private MatchState game;
    /**
     * Application object, copied from MatchState.midlet in the constructor; used here for pausing,
     * volume, saving and loading the career.
     */
    private TennisMIDlet midlet;
    /**
     * Id of the active screen and a row index into both menuTable and screenStates; it is assigned
     * only at the end of enterScreen.
     */
    public int screenId;
    /**
     * Index 0..4 of the appearance slot edited on screen 5; the right key and entry 2 step it up
     * and the left key steps it down, both wrapping modulo 5.
     */
    public int selectedIndex = 0;
    /**
     * Backup of the player's slot positions, taken when name entry starts and written back by
     * proceed when name entry on screen 6 is left.
     */
    public int[] savedValues;

    /**
     * One cursor (row, col) and one return screen per screen id, 42 in all, one for each row of
     * menuTable.
     */
    public ScreenState[] screenStates;

    /**
     * Visible menu entry count for the active screen.
     */
    public int itemCount;

    /**
     * Horizontal selection count for the highlighted menu entry.
     */
    public int optionCount;

    /**
     * Gender captured when screen 8 or name entry is entered. Screen 8 compares it with the
     * current gender to tell whether the side was switched, and proceed restores it when name
     * entry is left.
     */
    public int savedSide;
    /**
     * Scratch buffer that formatText builds into; between starting name entry and leaving screen 6
     * it also holds the backed-up player name that proceed restores.
     */
    public TextBuffer formatBuffer = new TextBuffer(7);

    /**
     * Chooses the letter string for name entry: string 16 when true, string 15 when false. It
     * starts true, turns false after the first letter and turns true again when the name is
     * emptied.
     */
    public boolean uppercaseMode = true;

    /**
     * Letters typed on screen 6; handleAction stops appending at 7 letters, and the text becomes
     * the player's name only once the confirm row is chosen.
     */
    public TextBuffer entryBuffer = new TextBuffer(7);

    // Per screen: layout flag (non-zero = entries shown as horizontal options),
    // then string ids; the menu entries start at column 3.
    public static int[][] menuTable = {
        /*0*/
        {0, 0, 44, 1, 2, 3, 4, 5, 7, 9},
        /*1*/
        {0, 40, 44, 41, 75, 9},
        /*2*/
        {0, 7, 44, 10, 11, 12, 14},
        /*3*/
        {0, 5, 44, 75, 80, 81, 101, 13},
        /*4*/
        {0, 23, 44, 24, 25, 26, 27},
        /*5*/
        {0, 66, 44, 74, 83, 74, 73, 18},
        /*6*/
        {4, 122, 17, 44, 18},
        /*7*/
        {3, 104, 105, 29, 28},
        /*8*/
        {0, 98, 44, 44, 44, 41},
        /*9*/
        {0, 99, 44, 44, 44, 41},
        /*10*/
        {3, 19, 44, 9, 21},
        /*11*/
        {3, 9, 30, 29, 28},
        /*12*/
        {3, 9, 126, 29, 28},
        /*13*/
        {3, 9, 42, 29, 28},
        /*14*/
        {1, 24, 31, 41},
        /*15*/
        {1, 25, 32, 41},
        /*16*/
        {1, 26, 33, 41},
        /*17*/
        {1, 27, 34, 41},
        /*18*/
        {1, 87, 44, 41},
        /*19*/
        {1, 89, 39, 41},
        /*20*/
        {1, 90, 91, 41},
        /*21*/
        {1, 2, 44, 41},
        /*22*/
        {1, 87, 44, 41},
        /*23*/
        {1, 87, 44, 41},
        /*24*/
        {2, 92, 44, 41},
        /*25*/
        {3, 3, 97, 29, 28},
        /*26*/
        {1, 119, 44, 41},
        /*27*/
        {1, 119, 44, 41},
        /*28*/
        {0, 6, 44, 44},
        /*29*/
        {3, 9, 79, 29, 28},
        /*30*/
        {2, 10, 106, 41},
        /*31*/
        {2, 12, 107, 41},
        /*32*/
        {2, 11, 108, 41},
        /*33*/
        {2, 14, 109, 41},
        /*34*/
        {3, 8, 110, 29, 28},
        /*35*/
        {1, 8, 111, 112},
        /*36*/
        {1, 113, 44, 41},
        /*37*/
        {1, 8, 114, 41},
        /*38*/
        {3, 13, 38, 29, 28},
        /*39*/
        {0, 63, 44, 64, 65},
        /*40*/
        {1, 125, 44, 9},
        /*41*/
        {1, 89, 124, 41}
    };

    /**
     * Reads MatchState.midlet, so that field has to be set before construction. Each screen gets
     * its own ScreenState, so its cursor survives leaving and re-entering the screen.
     */
    public MenuController(MatchState game) {
        this.savedValues = new int[5];
        this.game = game;
        this.midlet = MatchState.midlet;
        this.screenStates = new ScreenState[42];

        for (int i = 0; i < 42; i++) {
            this.screenStates[i] = new ScreenState();
        }

    }

    /**
     * Loads a screen: counts its entries from menuTable, runs its setup, then makes it current.
     * screenId changes only at the end, so the setup for screen 0 can still see which screen is
     * being left. It does not touch returnScreen; pushScreen is the call that records the way
     * back.
     */
    public final void enterScreen(int screen) {
        // Vertical menus have one option per row; the layout check below can widen this.
        this.optionCount = 1;

        // Example: screen 0 has 10 columns, so 7 entries, or 6 when no game is loaded.
        this.itemCount = menuTable[screen].length - 3;

        // The hidden entry is column 6 (string id 4); getLabel and handleAction skip past it under
        // the same condition.
        if (screen == 0 && !this.game.loaded) {
            this.itemCount--;
        }

        //if first item has horizontal selectables
        if (menuTable[screen][0] != 0) {
            // Example: screen 7 has two entries after its three leading columns, so it becomes one
            // row with optionCount 2 and itemCount 1.
            this.optionCount = this.itemCount;
            this.itemCount = 1;
        }

        switch (screen) {
            case 0:
                // Returning from the player pick screens 8 or 9 to the main menu reloads the
                // career through loadCareer.
                if (this.screenId == 8 || this.screenId == 9) {
                    this.midlet.loadCareer();
                }
                break;

            case 1:
                // Screen 1 pauses the game; startGame clears the flag again.
                this.midlet.paused = true;
                break;

            case 4:
                int row = 0;
                for (int i = 0; i < 4; i++) {
                    // Screen 4 has 4 entries. This scans forward from the stored cursor for an open
                    // drill. If none is open, row ends at (cursor + 3) % 4, not at the old cursor.
                    row = (this.screenStates[screen].row + i) % this.itemCount;
                    if (this.game.drillOpen[row]) {
                        break;
                    }
                }
                // The scanned row is stored even when no drill is open.
                this.screenStates[screen].row = row;
                break;

            case 6:
                // Name entry has two rows: row 0 is the letter strip and row 1 the confirm row
                // handled in handleAction. The cursor goes back to the first letter, and the drill
                // screen cursor is reset as well.
                this.itemCount = 2;
                this.uppercaseMode = true;
                this.optionCount = StringTable.getString(15).length();
                this.screenStates[6].row = 0;
                this.screenStates[6].col = 0;
                this.screenStates[4].row = 0;
                break;

            case 8:
                // Remembers the side on entry so the right and left keys can tell whether it was
                // switched since.
                this.savedSide = this.game.players[0].gender;
                // With nothing loaded, a profile of -1 becomes 0; with a loaded game -1 stays and
                // setupProfile is skipped.
                if (!this.game.loaded && this.game.players[0].profile == -1) {
                    this.game.players[0].profile = 0;
                }
                if (this.game.players[0].profile != -1) {
                    this.game.setupProfile(0, this.game.players[0].profile, this.game.players[0].gender);
                }
                break;

            case 9:
                // The opponent gets a profile of at least 0 before it is set up.
                if (this.game.players[1].profile < 0) {
                    this.game.players[1].profile = 0;
                }
                this.game.setupProfile(1, this.game.players[1].profile, this.game.players[1].gender);
                break;

            case 13:
            case 29:
                // Screens 13 and 29 open with their first option highlighted.
                this.screenStates[screen].col = 0;
                break;

            case 10:
                // Screen 10 opens with its second option highlighted.
                this.screenStates[10].col = 1;
                break;

            case 11:
                this.screenStates[screen].col = 0;
                break;

            case 12:
                this.screenStates[screen].col = 0;
                break;
        }

        this.screenId = screen;
        // Passes the new screen id on to the game after all setup above is done.
        this.game.setMode(screen);
    }

    /**
     * Returns to the screen the current one was entered from.
     */
    public final void proceed() {
        this.playTone(2);
        // Leaving name entry undoes it: the name, both players' gender and the slot positions are
        // put back from the backups taken in handleAction, then the main menu opens.
        if (this.screenId == 6) {
            this.game.players[0].nameText.set(this.formatBuffer);
            this.game.players[0].gender = this.savedSide;
            this.game.players[1].gender = this.savedSide;
            for (int i = 0; i < this.savedValues.length; i++) {
                this.game.players[0].setSlot(i, this.savedValues[i]);
            }
            this.enterScreen(0);
            return;
        }

        // With no recorded return screen, a confirm screen opens instead: 13 from the main menu,
        // 12 outside a match, 29 from screen 1 during a match and 11 otherwise.
        if (this.screenStates[this.screenId].returnScreen < 0) {
            if (this.screenId == 0) {
                this.pushScreen(13);
                return;
            }
            if (!this.game.inMatch) {
                this.pushScreen(12);
                return;
            }
            if (this.screenId == 1) {
                this.pushScreen(29);
                return;
            }
            this.pushScreen(11);
            return;
        }
        // Uses enterScreen, not pushScreen, so the target's own return record stays as it was.
        this.enterScreen(this.screenStates[this.screenId].returnScreen);
    }

    public final void pushScreen(int screen) {
        // Records the current screen as the target's return screen before entering it; proceed
        // later follows this record.
        this.screenStates[screen].returnScreen = this.screenId;
        this.enterScreen(screen);
    }

    /**
     * Handles one key on the active screen. The main switch moves the cursor and, for left and
     * right, also cycles the setting under it; name entry then gets its extra keys, settings
     * screens 1 and 3 are saved, and one sound plays.
     */
    public final void handleKey(int key) {
        // Screen 7 has to be answered with a choice; the -7 key does nothing there.
        if (this.screenId == 7 && key == -7) {
            return;
        }

        // Local copies of the cursor; each move writes its result back to screenStates.
        int row = this.screenStates[this.screenId].row;
        int col = this.screenStates[this.screenId].col;
        // sound is the sound id played at the end. It stays -1 unless the key moved a selection
        // that has more than one place to go.
        int sound = -1;

        switch (key) {

            // KEY_NUM2, KEY_NUM8, KEY_NUM4 and KEY_NUM6 below are used as up, down, left and
            // right.
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Selecting goes through activateSelected, which picks the row or the column
                // depending on the layout.
                this.activateSelected();
                break;

            case -7:
                switch (this.screenId) {
                    case 1:
                        // On screen 1, -7 resumes the game instead of going back.
                        this.startGame();
                        break;

                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        // The same test of the sprite batch in handleAction uses nextPage instead of
                        // prevPage.
                        if (this.midlet.view.pageText.prevPage()) {
                            this.repaint();
                            return;
                        }
                        this.proceed();
                        break;

                    case 6:
                        // On name entry, -7 deletes one letter while there is one and leaves the
                        // screen only once the name is empty.
                        if (this.entryBuffer.length() > 0) {
                            this.entryBuffer.backspace();
                            if (this.entryBuffer.length() == 0) {
                                this.uppercaseMode = true;
                            }
                            this.repaint();
                            break;
                        }
                        this.proceed();
                        break;

                    default:
                        this.proceed();
                        break;
                }
                break;

            case Canvas.KEY_NUM8:
                if (this.itemCount > 1) {
                    sound = 0;
                }

                // Example: with 3 rows, row 2 wraps to 0.
                row = (row + 1) % this.itemCount;

                this.screenStates[this.screenId].row = row;

                // On screen 4 the cursor moves forward to the next open drill. If none is open, it
                // stops at first + itemCount - 1 (mod itemCount).
                if (this.screenId == 4) {
                    // Example: from row 0 the cursor first moves to 1; with only drill 3 open,
                    // rows 1, 2 and 3 are checked and it stops at 3.
                    int first = this.screenStates[this.screenId].row;
                    for (int i = 0; i < this.itemCount; i++) {
                        this.screenStates[this.screenId].row = (first + i) % this.itemCount;
                        if (this.game.drillOpen[this.screenStates[this.screenId].row]) {
                            break;
                        }
                    }
                }
                this.repaint();
                break;

            case Canvas.KEY_NUM2:
                if (this.itemCount > 1) {
                    sound = 0;
                }

                // Adding itemCount before the modulo keeps the result non-negative: with 3 rows,
                // row 0 goes to 2.
                row = (row + this.itemCount - 1) % this.itemCount;

                this.screenStates[this.screenId].row = row;

                if (this.screenId == 4) {
                    int first = this.screenStates[this.screenId].row;
                    for (int i = 0; i < this.itemCount; i++) {
                        // Searches backward from first. Example: first 2 with drills 0 and 1 open
                        // checks 2, then 1, and stops at 1; with none open it ends at first + 1
                        // (mod itemCount).
                        row = (first + this.itemCount - i) % this.itemCount;
                        this.screenStates[this.screenId].row = row;
                        if (this.game.drillOpen[this.screenStates[this.screenId].row]) {
                            break;
                        }
                    }
                }
                this.repaint();
                break;

            case Canvas.KEY_NUM6:
                if (this.optionCount > 1) {
                    sound = 0;
                }

                // The guard keeps the modulo off a zero divisor, since name entry sets optionCount
                // to 0 while its confirm row is selected.
                if (this.optionCount > 0) {
                    col = (col + 1) % this.optionCount;
                    this.screenStates[this.screenId].col = col;
                    this.repaint();
                }

                // After the column moves, the setting under the cursor is cycled forward; the left
                // key mirrors this backward.
                switch (this.screenId) {
                    case 1:
                        switch (this.screenStates[this.screenId].row) {
                            case 1:
                                // Steps of 25 cycle 0, 25, 50, 75, 100, then back to 0. The wrap
                                // tests for exact equality, so volume must stay a multiple of
                                // 25 in 0..100. An off-grid value would never wrap.
                                this.midlet.view.volume += 25;
                                if (this.midlet.view.volume == 125) {
                                    this.midlet.view.volume = 0;
                                }
                                this.setVolume(this.midlet.view.volume);
                                break;
                        }
                        break;

                    case 3:
                        // Screen 3 rows map to string ids through column row + 3, so the id, not
                        // the row position, selects the setting.
                        switch (menuTable[3][this.screenStates[this.screenId].row + 3]) {
                            case 75:
                                this.midlet.view.volume += 25;
                                if (this.midlet.view.volume == 125) {
                                    this.midlet.view.volume = 0;
                                }
                                this.setVolume(this.midlet.view.volume);
                                break;

                            case 80:
                                // gamesPerSet cycles 2, 4, 6, 8 and then back to 2. setsPerMatch
                                // cycles 1, 3, 5 and then back to 1. Both wraps need the value to
                                // stay on that grid.
                                this.game.match.gamesPerSet += 2;
                                if (this.game.match.gamesPerSet == 10) {
                                    this.game.match.gamesPerSet = 2;
                                }
                                break;

                            case 81:
                                this.game.match.setsPerMatch += 2;
                                if (this.game.match.setsPerMatch == 7) {
                                    this.game.match.setsPerMatch = 1;
                                }
                                break;

                            case 101:
                                // difficulty cycles 0, 1, 2. The left key adds 2 instead of
                                // subtracting 1, so the value never goes negative.
                                this.game.match.difficulty++;
                                this.game.match.difficulty %= 3;
                                break;
                        }
                        break;

                    case 8:
                        if (this.screenStates[this.screenId].row == 0) {
                            this.game.players[0].profile++;
                            // Cursor runs 0..highestUnlocked[side]. Past the top it wraps to 0, unless a
                            // game is loaded and the side is unchanged. In that case it becomes -1
                            // and the players are reloaded, and the next press goes from -1 back
                            // to 0.
                            if (this.game.players[0].profile > this.game.highestUnlocked[this.game.players[0].gender] && (this.savedSide != this.game.players[0].gender || !this.game.loaded)) {
                                this.game.players[0].profile = 0;
                            }
                            if (this.game.players[0].profile > this.game.highestUnlocked[this.game.players[0].gender]) {
                                this.game.players[0].profile = -1;
                                this.midlet.loadCareer();
                            } else {
                                this.game.setupProfile(0, this.game.players[0].profile, this.game.players[0].gender);
                            }
                        } else if (this.screenStates[this.screenId].row == 1) {
                            // Row 1 previews the other side, so the cursor is clamped into that
                            // side's range 0..highestUnlocked[1 - side] first.
                            this.game.players[0].profile = Math.max(this.game.players[0].profile, 0);
                            this.game.players[0].profile = Math.min(this.game.players[0].profile, this.game.highestUnlocked[1 - this.game.players[0].gender]);
                            this.game.setupProfile(0, this.game.players[0].profile, 1 - this.game.players[0].gender);
                        }
                        // Colors for side 0 are reapplied after any right key on this screen.
                        this.midlet.view.applyPlayerColors(0);
                        break;

                    case 9:
                        if (this.screenStates[this.screenId].row == 0) {
                            this.game.players[1].profile++;
                            // The opponent skips player 0's pick when both are on the same side.
                            // The modulo then wraps it into 0..highestUnlocked[players[0].gender].
                            if (this.game.players[1].profile == this.game.players[0].profile && this.game.players[1].gender == this.game.players[0].gender) {
                                this.game.players[1].profile++;
                            }
                            // Example: highest unlocked 3 and player 0 at 2 on the same side: from
                            // 1 the opponent goes to 2, skips to 3; from 3 it goes to 4 and wraps
                            // to 0.
                            this.game.players[1].profile %= this.game.highestUnlocked[this.game.players[0].gender] + 1;
                            this.game.setupProfile(1, this.game.players[1].profile, this.game.players[1].gender);
                        } else if (this.screenStates[this.screenId].row == 1 && this.game.players[1].profile != this.game.players[0].profile) {
                            this.game.setupProfile(1, this.game.players[1].profile, 1 - this.game.players[1].gender);
                        }
                        this.midlet.view.applyPlayerColors(1);
                        break;

                    case 5:
                        switch (this.screenStates[this.screenId].row) {
                            case 0:
                                // Switching side here sets both players to the new gender.
                                this.game.players[0].gender = 1 - this.game.players[0].gender;
                                this.game.players[1].gender = this.game.players[0].gender;
                                this.midlet.view.applyPlayerColors(0);
                                break;

                            case 2:
                                this.selectedIndex++;
                                this.selectedIndex %= 5;
                                this.midlet.view.applyPlayerColors(0);
                                break;

                            case 3:
                                // true nudges the selected slot one way; the left key passes false
                                // for the other way.
                                this.game.players[0].nudgeSlot(this.selectedIndex, true);
                                this.midlet.view.applyPlayerColors(0);
                                break;
                        }
                        break;

                    case 26:
                        // Screen 26 scrolls its view right here and left on the left key.
                        this.midlet.view.scrollRight();
                        break;

                    case 28:
                        // Surface cycles 0, 1, 2; the left key adds 2, which steps back by one
                        // modulo 3.
                        this.game.surface++;
                        this.game.surface %= 3;
                        this.repaint();
                        break;
                }
                break;

            case Canvas.KEY_NUM4:
                if (this.optionCount > 1) {
                    sound = 0;
                }

                if (this.optionCount > 0) {
                    col = (col + this.optionCount - 1) % this.optionCount;
                    this.screenStates[this.screenId].col = col;
                    this.repaint();
                }

                switch (this.screenId) {
                    case 1:
                        switch (this.screenStates[this.screenId].row) {
                            case 1:
                                this.midlet.view.volume -= 25;
                                // Example: 0 - 25 = -25 wraps to 100, mirroring the wrap of the
                                // right key.
                                if (this.midlet.view.volume == -25) {
                                    this.midlet.view.volume = 100;
                                }
                                this.setVolume(this.midlet.view.volume);
                                break;
                        }
                        break;

                    case 3:
                        switch (menuTable[3][this.screenStates[this.screenId].row + 3]) {
                            case 75:
                                this.midlet.view.volume -= 25;
                                if (this.midlet.view.volume == -25) {
                                    this.midlet.view.volume = 100;
                                }
                                this.setVolume(this.midlet.view.volume);
                                break;

                            case 80:
                                this.game.match.gamesPerSet -= 2;
                                // Left walks the same grids downward: gamesPerSet 2 becomes 0 and
                                // wraps to 8, setsPerMatch 1 becomes -1 and wraps to 5.
                                if (this.game.match.gamesPerSet == 0) {
                                    this.game.match.gamesPerSet = 8;
                                }
                                break;

                            case 81:
                                this.game.match.setsPerMatch -= 2;
                                if (this.game.match.setsPerMatch == -1) {
                                    this.game.match.setsPerMatch = 5;
                                }
                                break;

                            case 101:
                                this.game.match.difficulty += 2;
                                this.game.match.difficulty %= 3;
                                break;
                        }
                        break;

                    case 8:
                        if (this.screenStates[this.screenId].row == 0) {
                            this.game.players[0].profile--;
                            // Stepping down from 0 lands on -1. That wraps to the highest unlocked
                            // profile unless a game is loaded and the side is unchanged, in which
                            // case -1 stays and the career is reloaded; -2 wraps in every case.
                            if (this.game.players[0].profile == -2 || this.game.players[0].profile == -1 && (!this.game.loaded || this.savedSide != this.game.players[0].gender)) {
                                this.game.players[0].profile = this.game.highestUnlocked[this.game.players[0].gender];
                            }
                            if (this.game.players[0].profile == -1) {
                                this.game.players[0].profile = -1;
                                this.midlet.loadCareer();
                            } else {
                                this.game.setupProfile(0, this.game.players[0].profile, this.game.players[0].gender);
                            }
                        } else if (this.screenStates[this.screenId].row == 1) {
                            this.game.players[0].profile = Math.max(this.game.players[0].profile, 0);
                            this.game.players[0].profile = Math.min(this.game.players[0].profile, this.game.highestUnlocked[1 - this.game.players[0].gender]);
                            this.game.setupProfile(0, this.game.players[0].profile, 1 - this.game.players[0].gender);
                        }
                        this.midlet.view.applyPlayerColors(0);
                        break;

                    case 9:
                        if (this.screenStates[this.screenId].row == 0) {
                            this.game.players[1].profile--;
                            if (this.game.players[1].profile == this.game.players[0].profile && this.game.players[1].gender == this.game.players[0].gender) {
                                this.game.players[1].profile--;
                            }
                            // Example: highest 3, player 0 at 0 on the same side, opponent at 1: 1
                            // goes to 0, skips to -1 and wraps to 3.
                            if (this.game.players[1].profile < 0) {
                                this.game.players[1].profile = this.game.highestUnlocked[this.game.players[0].gender];
                            }
                            this.game.setupProfile(1, this.game.players[1].profile, this.game.players[1].gender);
                        } else if (this.screenStates[this.screenId].row == 1 && this.game.players[1].profile != this.game.players[0].profile) {
                            this.game.setupProfile(1, this.game.players[1].profile, 1 - this.game.players[1].gender);
                        }
                        this.midlet.view.applyPlayerColors(1);
                        break;

                    case 5:
                        switch (this.screenStates[this.screenId].row) {
                            case 0:
                                this.game.players[0].gender = 1 - this.game.players[0].gender;
                                this.game.players[1].gender = this.game.players[0].gender;
                                this.midlet.view.applyPlayerColors(0);
                                break;

                            case 2:
                                // Adding 5 before subtracting keeps the index non-negative: 0 goes
                                // to 4.
                                this.selectedIndex += 5;
                                this.selectedIndex--;
                                this.selectedIndex %= 5;
                                this.midlet.view.applyPlayerColors(0);
                                break;

                            case 3:
                                this.game.players[0].nudgeSlot(this.selectedIndex, false);
                                this.midlet.view.applyPlayerColors(0);
                                break;
                        }
                        break;

                    case 28:
                        this.game.surface += 2;
                        this.game.surface %= 3;
                        this.repaint();
                        break;

                    case 26:
                        this.midlet.view.scrollLeft();
                        break;
                }
                break;
        }

        // Extra name-entry keys, applied after the main switch has already handled any up, down,
        // left or right move.
        if (this.screenId == 6) {
            switch (key) {
                case -8:
                    // -8 deletes one letter; emptying the name turns capitals back on.
                    this.entryBuffer.backspace();
                    if (this.entryBuffer.length() == 0) {
                        this.uppercaseMode = true;
                    }
                    this.repaint();
                    break;

                case -50:
                // '#' switches case. The row length switches to that of the active letter
                // string, and the current letter index is kept.
                case Canvas.KEY_POUND:
                    this.uppercaseMode = !this.uppercaseMode;
                    if (this.uppercaseMode) {
                        this.optionCount = StringTable.getString(16).length();
                    } else {
                        this.optionCount = StringTable.getString(15).length();
                    }
                    this.repaint();
                    break;

                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM7:
                    sound = 0;
                    if (this.screenStates[this.screenId].row == 0) {
                        // Jumps five letters back on the letter row, wrapping past the start.
                        // Example: optionCount 26 and col 2 give -3, then 23.
                        this.screenStates[this.screenId].col -= 5;
                        if (this.screenStates[this.screenId].col < 0) {
                            this.screenStates[this.screenId].col = this.optionCount + this.screenStates[this.screenId].col;
                        }
                    }
                    this.repaint();
                    break;

                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM9:
                    sound = 0;
                    if (this.screenStates[this.screenId].row == 0) {
                        // Example: optionCount 26 and col 23 give 28 % 26 = 2.
                        this.screenStates[this.screenId].col = (this.screenStates[this.screenId].col + 5) % this.optionCount;
                    }
                    this.repaint();
                    break;

                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM8:
                    sound = 0;
                    // Up and down already moved the row in the main switch; here the row width is
                    // reset: the active letter string's length on row 0, and 0 on row 1 so left
                    // and right leave the column alone.
                    if (this.screenStates[this.screenId].row == 0) {
                        if (this.uppercaseMode) {
                            this.optionCount = StringTable.getString(16).length();
                        } else {
                            this.optionCount = StringTable.getString(15).length();
                        }
                    } else {
                        this.optionCount = 0;
                    }
                    break;
            }
        }
        // Any key handled while screen 3 or 1 is still active saves the game at once.
        if (this.screenId == 3 || this.screenId == 1) {
            this.midlet.saveGame();
        }
        // Plays the move sound chosen above, or passes -1 when no selection moved.
        SoundPlayer.playSound(sound);
    }

    public final int getLayout() {
        // Column 0 of the active screen's row: 0 for vertical menus, 1 to 4 for the other layouts.
        return menuTable[this.screenId][0];
    }

    public final String getLabel(int labelIndex) {
        // shift past the layout column; screen 0 hides one entry when nothing is loaded
        labelIndex++;
        if (this.screenId == 0) {
            // Example: with nothing loaded, getLabel(5) reads column 7 instead of 6, skipping
            // string id 4.
            if (labelIndex - 3 >= 3 && !this.game.loaded) {
                labelIndex++;
            }
        }

        // Past the end of the row an empty string comes back, so callers can ask for more labels
        // than a screen has.
        if (labelIndex >= menuTable[this.screenId].length) {
            return "";
        }

        switch (this.screenId) {
            case 3:
                // Values are formatted into the string's '#' placeholders. The difficulty picks
                // one of three strings starting at id 100.
                switch (menuTable[3][labelIndex]) {
                    case 75:
                        return this.formatText(StringTable.getString(75), this.midlet.view.volume);

                    case 81:
                        return this.formatText(StringTable.getString(81), this.game.match.setsPerMatch);

                    case 80:
                        return this.formatText(StringTable.getString(80), this.game.match.gamesPerSet);

                    case 101:
                        // Example: difficulty 2 shows string 102.
                        return StringTable.getString(100 + this.game.match.difficulty);
                }
                break;

            case 1:
                switch (labelIndex) {
                    // Column 4 of screen 1 holds the volume entry, id 75.
                    case 4:
                        return this.formatText(StringTable.getString(75), this.midlet.view.volume);
                }

        }

        // All other labels are the plain string for the id in that column.
        return StringTable.getString(menuTable[this.screenId][labelIndex]);
    }

    /**
     * Copies format into the shared buffer with each # replaced by number and
     * returns the result.
     */
    public final String formatText(String format, int number) {
        // The result is built in formatBuffer, so each call replaces the text of the previous one.
        TextBuffer buffer = this.formatBuffer;
        buffer.clear();
        for (int i = 0; i < format.length(); i++) {
            char c;
            // Example: format "A#B" with number 7 gives "A7B"; a format with two # characters gets
            // the number twice.
            if ((c = format.charAt(i)) == '#') {
                buffer.append(number);
            } else {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    public final void drawScreen(WrappedText text) {
        // Rebuilds the body text of the active screen from the string table, match results and
        // career data; screens without a case show column 2 through getLabel(1).
        text.clear();
        switch (this.screenId) {
            case 30:
                text.append(this.getLabel(1));
                // Screen 30 follows its label with the MIDlet-Version attribute of the application
                // descriptor.
                text.append(this.midlet.getAppProperty("MIDlet-Version"));
                break;

            case 26:
                // The careerScript entry shifted right by 3 selects a string from id 133 on;
                // screen 24 uses the same shifted value as its reward row.
                text.append(StringTable.getString(133 + (MatchState.careerScript[this.game.careerPos] >> 3)));
                text.append('\n');
                // The rally shrinks by half each round. offset becomes the start of the current
                // round in bracket, and count its entry count. Example: length 8 and bracketRound 2
                // give offset = 8 + 4 = 12 and count = 2.
                int count = this.game.getBracketSize();
                int offset = 0;
                int round;
                for (round = 0; round < this.game.match.bracketRound; round++) {
                    offset += count;
                    count /= 2;
                }
                for (int j = 0; j < count; j++, offset++) {
                    if (round < this.game.match.bracketRound) {
                        continue;
                    }
                    if (round > this.game.match.bracketRound) {
                        break;
                    }
                    // -1 in the bracket marks the player's own place and prints the entered name;
                    // other values index name strings, from 170 for gender 0 and from 140
                    // otherwise.
                    if (this.game.match.bracket[offset] == -1) {
                        text.append(this.game.players[0].nameText);
                    } else if (this.game.players[0].gender == 0) {
                        text.append(StringTable.getString(170 + this.game.match.bracket[offset]));
                    } else {
                        text.append(StringTable.getString(140 + this.game.match.bracket[offset]));
                    }
                    // Even offsets start a pairing and get string 37 between the two names, odd
                    // offsets end the line. With length 8 the rounds start at offsets 0, 8, 12 and
                    // 14, all even, so names print as pairs.
                    if ((offset & 1) == 0) { // %2
                        text.append(' ');
                        text.append(StringTable.getString(37));
                        text.append(' ');
                    } else {
                        text.append('\n');
                    }
                }
                break;

            case 27:
                // Shows the name held in bracket[0], with the same -1 and gender rules as screen
                // 26, followed by string 43.
                if (this.game.match.bracket[0] == -1) {
                    text.append(this.game.players[0].nameText);
                } else if (this.game.players[0].gender == 0) {
                    text.append(StringTable.getString(170 + this.game.match.bracket[0]));
                } else {
                    text.append(StringTable.getString(140 + this.game.match.bracket[0]));
                }
                text.append(' ');
                text.append(StringTable.getString(43));
                break;

            case 22:
            case 23:
                int winner = 0;
                int loser = 0;
                // Side 0 counts as winner only with strictly more sets; a tie lists side 1 first.
                if (this.game.match.setsWon[0] > this.game.match.setsWon[1]) {
                    winner = 0;
                    loser = 1;
                } else {
                    winner = 1;
                    loser = 0;
                }
                text.reset(WrappedText.ALIGN_CENTER);
                text.append(this.game.players[winner].nameText);
                text.append('\n');
                text.append(StringTable.getString(36));
                text.append('\n');
                text.append(this.game.players[loser].nameText);
                text.append("\n\n");
                // Per-set scores are listed only when the first set has any games. setsPerMatch
                // pairs are printed.
                if (this.game.match.setHistory[0][0] != 0 || this.game.match.setHistory[0][1] != 0) {
                    // Example: setsPerMatch 3 prints three pairs such as 6-4 3-6 6-2 from
                    // setHistory rows 0, 1 and 2.
                    for (int j = 0; j < this.game.match.setsPerMatch; j++) {
                        text.append(this.game.match.setHistory[j][0]);
                        text.append('-');
                        text.append(this.game.match.setHistory[j][1]);
                        text.append(' ');
                    }
                }
                break;

            case 21:
                text.reset(WrappedText.ALIGN_CENTER);
                text.append(this.game.players[0].nameText);
                text.append('\n');
                text.append(StringTable.getString(37));
                text.append('\n');
                text.append(this.game.players[1].nameText);
                break;

            case 10:
            case 40:
                // Left-aligned list of the four stats named by strings 24 to 27, then the prize
                // after a dollar sign.
                text.centered = false;
                for (int j = 0; j < 4; j++) {
                    text.append(StringTable.getString(24 + j));
                    text.append(" - ");
                    text.append(this.game.players[0].stats[j]);
                    text.append("\n");
                }
                text.append("$");
                text.append(this.game.prize);
                break;

            case 8:
                // Screens 8 and 9 list the same four stats for the side being picked.
                for (int j = 0; j < 4; j++) {
                    text.append(StringTable.getString(24 + j));
                    text.append(" - ");
                    text.append(this.game.players[0].stats[j]);
                    text.append("\n");
                }
                break;

            case 9:
                for (int j = 0; j < 4; j++) {
                    text.append(StringTable.getString(24 + j));
                    text.append(" - ");
                    text.append(this.game.players[1].stats[j]);
                    text.append("\n");
                }
                break;

            case 33:
                text.reset(WrappedText.ALIGN_CENTER);
                text.append(this.getLabel(1));
                break;

            case 18:
                // matchType indexes both the drill name (24 + drill) and the stat shown, so it is
                // expected in 0..3 like the stat loops above.
                int drill = this.game.match.matchType;
                text.append(StringTable.getString(24 + drill));
                text.append(' ');
                text.append(StringTable.getString(35));
                text.append(' ');
                text.append(this.game.match.setsWon[0]);
                text.append(' ');
                text.append(StringTable.getString(88));
                text.append(' ');
                text.append(this.game.players[0].stats[drill]);
                text.append('.');
                break;

            case 24:
                text.append(StringTable.getString(93));
                text.append('\n');
                // careerPos has already advanced, so the previous script entry is read. The >> 3
                // matches the index taken from careerScript for screen 26.
                int row = MatchState.careerScript[this.game.careerPos - 1] >> 3;
                text.append(StringTable.getString(96));
                // The base reward scales by (streak + 1) / (streak + losses) in integer math.
                // Example: base 100, streak 2, losses 1 gives 100 * 3 / 3 = 100; with losses 2 it
                // gives 300 / 4 = 75.
                text.append(MatchState.rewards[row][1] * (this.game.streak + 1) / (this.game.streak + this.game.losses));
                text.append('\n');
                // row is reused as an index into equipmentEffects: column 0 picks the item string
                // (94 or 95, none for other values), column 1 is a bit mask of raised stats and
                // column 2 the amount shown for each.
                row = MatchState.rewards[row][2];
                if (MatchState.equipmentEffects[row][0] == 0) {
                    text.append(StringTable.getString(94));
                } else if (MatchState.equipmentEffects[row][0] == 1) {
                    text.append(StringTable.getString(95));
                }
                for (int bit = 0; bit < 4; bit++) {
                    // Example: mask 5 has bits 0 and 2 set and lists stats 24 and 26, each
                    // followed by the amount.
                    if ((MatchState.equipmentEffects[row][1] & 1 << bit) != 0) {
                        text.append(' ');
                        text.append(StringTable.getString(24 + bit));
                        text.append(' ');
                        text.append(MatchState.equipmentEffects[row][2]);
                    }
                }
                break;

            default:
                text.append(this.getLabel(1));
                break;
        }
    }

    private void startGame() {
        // Leaves the menu for game screen 6, resumes, and sets lagMillis to 25 * 40 = 1000.
        this.game.setScreen(6);
        this.midlet.paused = false;
        this.midlet.lagMillis = 25 * 40;
    }

    private void setVolume(int volume) {
        // Values are clamped to 0..100. The same value is stored in view.volume, which the volume
        // labels display.
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        this.midlet.view.volume = volume;
        SoundPlayer.setVolume(volume);
    }

    /**
     * Choose selected menu option of current menu (input)
     */
    public final void activateSelected() {
        int entry;
        // Sound 1 plays before any action. Vertical screens pass the row, and screens laid out as
        // one row of options pass the column.
        SoundPlayer.playSound(1);

        if (this.optionCount == 1) {
            entry = this.screenStates[this.screenId].row;
        } else {
            entry = this.screenStates[this.screenId].col;
        }

        this.handleAction(entry);
    }

    /**
     * Runs the action of the given entry on the active screen.
     */
    public final void handleAction(int entry) {
        // n holds the string id looked up on screens 0 and 3 and the letter index on screen 6.
        int n = 0;
        switch (this.screenId) {
            // Screens 40, 20, 19 and 41 only lead on: 40 to the main menu, the others to screen
            // 40.
            case 40:
                enterScreen(0);
                return;

            case 20:
                enterScreen(40);
                return;

            case 19:
            case 41:
                enterScreen(40);
                return;

            case 12:
                // Screen 12: the first option goes back along the return record, the other goes to
                // the main menu.
                if (entry == 0) {
                    proceed();
                } else {
                    this.enterScreen(0);
                }
                return;

            case 13:
                if (entry == 0) {
                    proceed();
                    return;
                }
                // Screen 13's second option quits through the game.
                this.game.quit();
                return;

            case 10:
                switch (entry) {
                    case 1:
                        // Option 1 opens the drill screen 4 and option 0 opens screen 11, both
                        // recording 10 as the return screen.
                        this.pushScreen(4);
                        return;

                    case 0:
                        this.pushScreen(11);
                        return;
                }
                // Any other entry saves the career and returns to the main menu.
                this.game.saveCareer();
                enterScreen(0);
                return;

            case 22:
                // Outside a match the career is reloaded before returning to the main menu; inside
                // one the career script continues.
                if (!this.game.inMatch) {
                    this.midlet.loadCareer();
                    this.enterScreen(0);
                } else {
                    this.game.runScript();
                }
                return;

            case 23:
                // return MENU
                enterScreen(0);
                return;

            case 25:
                if (entry == 0) {
                    enterScreen(0);
                    return;
                }
                enterScreen(6);
                return;

            case 28:
                this.midlet.saveGame();
                // Reached from screen 9; the game is saved first, then match type 5 starts.
                this.game.match.startMatch(5);
                this.game.setScreen(6);
                return;

            case 0:
                if (entry >= 3 && !this.game.loaded) {
                    entry++;
                }
                // n is the string id in column entry + 3; actions are chosen by id, so they stay
                // correct when the hidden entry shifts positions.
                switch (n = menuTable[0][entry + 3]) {
                    case 1:
                        // Quick match: random surface, randomized opponent slots and match type 4.
                        this.game.surface = RandGen.getInt(3);

                        this.game.players[1].randomizeSlots();
                        this.game.match.startMatch(4);
                        this.game.setScreen(6);
                        return;

                    case 2:
                        this.pushScreen(8);
                        return;

                    case 5:
                        this.pushScreen(3);
                        return;

                    case 7:
                        this.pushScreen(2);
                        return;

                    case 9:
                        this.pushScreen(13);
                        return;

                    case 3:
                    case 4:
                        // Entry id 4 (shown only when loaded) resumes. At bracketRound 0 it runs
                        // the script; otherwise it returns to the rally screen.
                        if (n != 3 && this.game.loaded) {
                            this.midlet.loadCareer();
                            this.game.inMatch = true;
                            if (this.game.match.bracketRound == 0) {
                                this.game.runScript();
                                return;
                            }
                            this.game.match.startMatch(6);
                            this.game.setScreen(8);
                            enterScreen(26);
                            return;
                        }
                        // A new career backs up the player's name, side and slot positions so
                        // proceed can restore them if name entry is left. With a game already
                        // loaded, screen 25 comes first and either returns to the main menu or
                        // opens name entry.
                        this.formatBuffer.set(this.game.players[0].nameText);
                        this.savedSide = this.game.players[0].gender;

                        {
                            int[] config = this.game.players[0].slotPositions;
                            for (int i = 0; i < config.length; i++) {
                                this.savedValues[i] = config[i];
                            }
                        }
                        this.entryBuffer.clear();
                        if (this.game.loaded) {
                            this.pushScreen(25);
                            return;
                        }
                        this.pushScreen(6);
                        return;
                }
                return;

            case 1:
                // Screen 1 entries are chosen by the id in column entry + 3: 41, 75 and 9.
                switch (menuTable[1][entry + 3]) {
                    case 9:
                        // Quitting from screen 1 asks through screen 29 during a match and screen
                        // 12 otherwise, the same choice proceed makes.
                        if (!this.game.inMatch) {
                            this.pushScreen(12);
                            return;
                        }
                        this.pushScreen(29);
                        return;

                    case 41:
                        startGame();
                        return;

                    case 75:
                        this.midlet.view.volume += 25;
                        if (this.midlet.view.volume == 125) {
                            this.midlet.view.volume = 0;
                        }
                        this.setVolume(this.midlet.view.volume);
                        this.repaint();
                        return;
                }
                return;

            case 2:
                // Each entry opens the text screen whose column 1 holds the same string id: entry
                // 1 (id 11) opens 32, and entry 2 (id 12) opens 31.
                switch (entry) {
                    case 0:
                        this.pushScreen(30);
                        return;

                    case 1:
                        this.pushScreen(32);
                        return;

                    case 2:
                        this.pushScreen(31);
                        return;

                    case 3:
                        this.pushScreen(33);
                        return;
                }
                return;

            case 11:
                // The career is saved before either choice.
                this.game.saveCareer();
                if (entry == 0) {
                    proceed();
                    return;
                }
                this.enterScreen(0);
                return;

            case 27:
                this.game.runScript();
                return;

            case 21:
                this.game.setScreen(6);
                return;

            case 26:
                // More rounds remain while 1 << bracketRound is below the rally length. Example:
                // length 8 continues at bracketRound 0, 1 and 2, and advances at bracketRound 3.
                if ((1 << this.game.match.bracketRound) < this.game.getBracketSize()) {
                    this.game.setScreen(6);
                    return;
                }
                // After the last round the ball path is built, the career moves one script step on
                // (screen 24 reads careerPos - 1 because of this), the round resets and result
                // screen 27 opens.
                this.game.match.buildBallPath();
                this.game.careerPos++;
                this.game.match.bracketRound = 0;
                this.game.saveCareer();
                this.enterScreen(27);
                return;

            case 30:
            case 31:
            case 32:
            case 33:
                // Text screens page forward; after the last page they return to screen 2.
                if (this.midlet.view.pageText.nextPage()) {
                    this.repaint();
                } else {
                    this.enterScreen(2);
                }
                return;

            case 18:
            case 24:
                this.game.runScript();
                return;

            case 29:
                if (entry == 0) {
                    proceed();
                } else {
                    // Giving the opponent a score one higher than the player's and setting state
                    // to 99 ends the match as a loss.
                    this.game.match.setsWon[1] = this.game.match.setsWon[0] + 1;
                    this.game.match.state = 99;
                    this.game.saveCareer();
                    // Sets the game screen directly and unpauses the game.
                    this.game.screen = 7;
                    this.midlet.paused = false;
                }
                return;

            case 14:
            case 15:
            case 16:
            case 17:
                // matchType was set on screen 4 when the drill was chosen.
                int i = this.game.match.matchType;
                // The chosen drill is cleared from drillOpen before it starts, so it cannot be
                // picked twice.
                this.game.drillOpen[i] = false;
                this.game.match.startMatch(i);
                this.game.setScreen(6);
                return;

            case 4:
                // The opponent name is set to string 117 for every choice, open drill or not.
                this.game.players[1].nameText.set(StringTable.getString(117));
                int drill = this.game.match.matchType = entry;
                // Only open drills open their confirmation screen (14..17). A drill that is not
                // open only records matchType.
                if (this.game.drillOpen[drill]) {
                    this.pushScreen(14 + drill);
                }
                return;

            case 8:
                if (entry == 2) {
                    this.pushScreen(9);
                    return;
                }
                // Here entry equals the row, so rows 0 and 1 act like the right key, cycling the
                // profile or previewing the other side.
                this.handleKey(Canvas.KEY_NUM6);
                return;

            case 5:
                switch (entry) {
                    case 0:
                        // Sets both players to the new gender, as the right and left keys do on
                        // row 0.
                        this.game.players[0].gender = 1 - this.game.players[0].gender;
                        this.game.players[1].gender = this.game.players[0].gender;
                        this.midlet.view.applyPlayerColors(0);
                        break;

                    case 1:
                        // Randomizes the player's own slots and redraws them.
                        this.game.players[0].randomizeSlots();
                        this.midlet.view.applyPlayerColors(0);
                        break;

                    // The career start here and on screen 39 reset the same fields and then call
                    // nextTier. Keep both sequences identical.
                    case 4:
                        this.game.inMatch = true;
                        this.game.loaded = true;
                        this.game.players[0].loadStats(MatchState.defaultStats);
                        this.game.careerPos = 0;
                        this.game.tier = -1;
                        this.game.streak = 0;
                        this.game.losses = 0;
                        this.game.prize = 0;
                        this.game.racketItem = 0;
                        this.game.shoesItem = 5;
                        this.game.match.bracketRound = 0;
                        this.game.heldOpponent = -1;
                        this.game.nextTier();
                        this.enterScreen(10);
                        return;

                    case 3:
                        this.game.players[0].nudgeSlot(this.selectedIndex, true);
                        this.midlet.view.applyPlayerColors(0);
                        break;

                    case 2:
                        this.selectedIndex++;
                        this.selectedIndex %= 5;
                        this.midlet.view.applyPlayerColors(0);
                        break;

                    default:
                        // Any other entry saves the career and returns to the main menu.
                        this.game.saveCareer();
                        this.enterScreen(0);
                        return;
                }
                // Entries that stay on screen 5 repaint once here.
                this.repaint();
                return;

            case 6:
                // Row 0 adds the highlighted letter; row 1 confirms the name.
                if (this.screenStates[this.screenId].row == 0) {
                    // Names are capped at 7 letters; further presses only repaint.
                    if (this.entryBuffer.length() < 7) {
                        n = this.screenStates[this.screenId].col;
                        char letter;
                        if (this.uppercaseMode) {
                            letter = StringTable.getString(16).charAt(n);
                        } else {
                            letter = StringTable.getString(15).charAt(n);
                        }

                        this.entryBuffer.append(letter);
                        // After the first letter capitals switch off, so only the first letter
                        // defaults to the string 16 set.
                        if (this.entryBuffer.length() == 1) {
                            this.uppercaseMode = false;
                        }
                    }
                    this.repaint();
                    return;
                }
                // An empty name keeps the screen open; a non-empty one becomes the player's name
                // and opens screen 5 with 6 as its return screen.
                this.entryBuffer.finish();
                if (this.entryBuffer.length() > 0) {
                    this.game.players[0].nameText.set(this.entryBuffer);
                    this.pushScreen(5);
                }
                return;

            case 3:
                // Same steps as the right key on screen 3, chosen by id; id 13 opens the reset
                // confirm screen 38.
                switch (n = menuTable[3][entry + 3]) {
                    case 101:
                        this.game.match.difficulty++;
                        this.game.match.difficulty %= 3;
                        this.repaint();
                        return;

                    case 75:
                        this.midlet.view.volume += 25;
                        if (this.midlet.view.volume == 125) {
                            this.midlet.view.volume = 0;
                        }
                        this.setVolume(this.midlet.view.volume);
                        this.repaint();
                        return;

                    case 81:
                        this.game.match.setsPerMatch += 2;
                        if (this.game.match.setsPerMatch == 7) {
                            this.game.match.setsPerMatch = 1;
                        }
                        this.repaint();
                        return;

                    case 80:
                        this.game.match.gamesPerSet += 2;
                        if (this.game.match.gamesPerSet == 10) {
                            this.game.match.gamesPerSet = 2;
                        }
                        this.repaint();
                        return;

                    case 13:
                        this.pushScreen(38);
                        return;
                }
                return;

            case 7:
                // The first option sets volume 0 and the other 100; both go on to game screen 5.
                if (entry == 0) {
                    setVolume(0);
                } else {
                    setVolume(100);
                }
                this.game.setScreen(5);
                return;

            case 38:
                // Only option 1 resets the game; both options return to screen 3.
                if (entry == 1) {
                    this.game.reset();
                }
                this.enterScreen(3);
                return;

            case 9:
                if (entry == 2) {
                    // Entry 2 opens screen 28, which starts the match; entries 0 and 1 act like
                    // the right key below.
                    this.pushScreen(28);
                    return;
                }
                this.handleKey(Canvas.KEY_NUM6);
                return;

            case 39:
                // The chosen entry index, 0 or 1, becomes both players' gender, then the career
                // starts with the same fields as on screen 5.
                this.game.players[0].gender = entry;
                this.game.players[1].gender = entry;
                this.game.inMatch = true;
                this.game.loaded = true;
                this.game.players[0].loadStats(MatchState.defaultStats);
                this.game.careerPos = 0;
                this.game.tier = -1;
                this.game.streak = 0;
                this.game.losses = 0;
                this.game.prize = 0;
                this.game.racketItem = 0;
                this.game.shoesItem = 5;
                this.game.match.bracketRound = 0;
                this.game.heldOpponent = -1;
                this.game.nextTier();
                this.enterScreen(10);
                return;

            default:
                // Screens without an action of their own go back to the main menu.
                this.enterScreen(0);
                return;
        }
    }

    public final void playTone(int soundId) {
        SoundPlayer.playSound(soundId);
    }

    public final void repaint() {
        // Redraws in this class go through here, by asking the game to refresh.
        this.game.refresh();
    }
}
