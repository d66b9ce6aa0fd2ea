/*
 * Draws the tennis match on a full-screen canvas and swaps to LCDUI menu screens built from the
 * menu controller's current node. handleAction loads the images a game state needs into Gfx slots,
 * returns to the canvas and requests a repaint; paint then picks a rendering path from game.state
 * while holding the game lock. During play, drawScene maps court coordinates to the screen through
 * projectPoint, sorts players and balls by court y and draws them far to near. Key events and menu
 * commands become key codes queued in KeyHandler, which the game loop drains. hideNotify and
 * showNotify account for paused time and reload images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

/**
 * Main game canvas and rendering view.
 * Renders the match and shows the menu screens.
 */
public final class GameView extends Canvas implements CommandListener
{

	public int speedLimit = 100;

	/**
	 * Owning MIDlet; supplies the engine and receives repaint, pause and resume
	 * requests.
	 */
	private TennisMIDlet midlet;

	/**
	 * Shared engine; paint and commandAction synchronize on it, so drawing and menu
	 * input never interleave with other code that locks it.
	 */
	private MatchState game;

	/**
	 * Menu controller taken from game.menu; showMenu and commandAction read its flags, labels
	 * and per-node selection index.
	 */
	public MenuController menuController;

	// **********************************************************************
	// HANDLERS & MESSAGING
	// **********************************************************************

	/**
	 * Handles user input
	 */
	public KeyHandler keyHandler;

	// **********************************************************************
	// TEXT FOR DISPLAY

	public WrappedText screenText = new WrappedText(0);

	/**
	 * Point coordinates for projection
	 */
	private Point point;

	/**
	 * LCDUI screen shown in place of the canvas, or null while the canvas is current; handleAction
	 * clears it when returning to the canvas, and commandAction reads the selection and entered
	 * text from it.
	 */
	public Screen currentScreen;

	static
	{
		new Rect(11, 126, 128, 12);
		new Rect(22, 4, 84, 106);
		new Rect(3, 2, 122, 108);
		new Rect(22, 114, 86, 10);
		new Rect(40, 0, 48, 12);
		new Rect(35, 14, 82, 75);
	}

	/**
	 * Exclusive upper bounds of sprite entries per sheet: drawPlayer counts how many bounds an
	 * entry reaches to get its sheet, e.g. entry 7 is in sheet 0 and entry 45 in sheet 2.
	 */
	private static final int[] thresholds =
	{ 20, 39, 52, 70, 82 };

	// Maps an animation frame to its sprite entry
	private static byte[] indexMap =
	{ 7, 8, 9, 10, 21, 22, 31, 29, 16, 37, 24, 28, 41, 44, 20, 0, 12, 42, 39, 33, 1, 17, 18, 43, 3, 13, 45, 2, 14, 11, 15, 4, 23, 6,
			50, 47, 49, 38, 34, 46, 32, 19, 30, 40, 35, 36, 48, 5, 51, 26, 27, 25, 79, 71, 57, 78, 56, 58, 80, 60, 66, 61, 73, 59, 55,
			69, 76, 64, 74, 77, 81, 75, 54, 65, 72, 70, 63, 53, 67, 62, 52, 68 };

	// Source rectangles (x, y, width, height) of the sprite entries
	public static byte[] spriteData =
	{
			0, 0, 8, 31, 8, 0, 9, 31, 17, 0, 12, 27,
			29, 0, 12, 23, 29, 23, 14, 17, 43, 23, 12, 17, 55, 23, 11, 17, 66, 23, 9, 17, 75, 23, 10, 17, 85, 23, 9, 17, 94, 23, 9, 17,
			41, 0, 6, 17, 47, 0, 6, 19, 53, 0, 7, 19, 60, 0, 7, 17, 67, 0, 7, 17, 74, 0, 6, 16, 80, 0, 8, 21, 88, 0, 7, 19, 95, 0, 7, 19,
			0, 0, 11, 23, 0, 23, 9, 17, 9, 23, 10, 17, 19, 23, 9, 17, 28, 23, 16, 16, 44, 23, 13, 16, 57, 23, 11, 16, 68, 23, 10, 16, 78,
			23, 8, 16, 86, 23, 12, 16,
			11, 0, 8, 19, 19, 0, 9, 19, 28, 0, 9, 19, 37, 0, 10, 21, 47, 0, 11, 19, 58, 0, 11, 19, 69, 0, 12, 19, 81, 0, 11, 19, 92, 0,
			12, 19,
			0, 0, 13, 21, 0, 21, 16, 19, 16, 21, 14, 19, 30, 21, 14, 19, 44, 21, 14, 19, 58, 21, 13, 19, 71, 21, 15, 18, 86, 21, 16, 18,
			13, 0, 12, 18, 25, 0, 16, 18, 41, 0, 16, 18, 57, 0, 18, 18, 75, 0, 17, 18 };

	// Draw offsets (x, y) of the sprite entries
	public static byte[] spriteOffsets =
	{ 6, 33, 2, 33, 7, 29, 7, 25, 5, 20, 11, 20, 5, 19, 5, 19, 5, 19, 5, 19, 5, 19, 3, 19, 3, 22, 2, 21, 2, 20, 4, 20, 0, 19, 3, 23, 5,
			21, 4, 21, 9, 25, 5, 19, 5, 19, 0, 19, 14, 19, 8, 21, 7, 20, 7, 19, 8, 19, 1, 18, 3, 21, 1, 21, 7, 21, 3, 23, 3, 21, 11, 20, 8,
			21, 11, 21, 3, 21, 5, 23, 11, 21, 9, 21, 5, 21, 9, 21, 9, 21, 5, 21, 6, 20, 1, 20, 10, 21, 7, 19, 6, 20, 11, 21 };

	/**
	 * paint returns early while this is set; every exit from the locked block in paint leaves it
	 * false.
	 */
	volatile boolean painting = false;

	/**
	 * Must run after the MIDlet has created its engine, because game and menuController are read
	 * from midlet.engine here.
	 */
	public GameView(TennisMIDlet midlet)
	{
		this.midlet = midlet;

		new TextBuffer();

		// Graphics
		point = new Point();

		new TextBuffer(32);

		game = this.midlet.engine;
		menuController = game.menu;

		// The handler delivers keys to the match controller, not to this view.
		keyHandler = new KeyHandler(this, this.midlet.engine);

		setFullScreenMode(true);
	}

	/**
	 * Loads the resources of the given state and returns to the canvas
	 */
	public final void handleAction(int id)
	{
		// States 1 to 4 show a single image on white, 5 starts music and loads the title image, 7
		// loads the court and sprite images; all draw into the off-screen buffer graphics, and
		// slot 1 is reused by each, so only the latest of these images is kept there.
		switch (id)
		{
		case 1:
		{
			Gfx.setGraphics(Gfx.bufferGraphics);
			Gfx.fillScreen(0xFFFFFF);
			Gfx.loadImage(1, "/gwe.png");
		}
			break;
		case 2:
		{
			Gfx.setGraphics(Gfx.bufferGraphics);
			Gfx.fillScreen(0xFFFFFF);
			Gfx.loadImage(1, "/2k.png");
			break;
		}
		case 3:
		{
			Gfx.setGraphics(Gfx.bufferGraphics);
			Gfx.fillScreen(0xFFFFFF);
			Gfx.loadImage(1, "/ment.png");
			break;
		}
		case 4:
		{
			Gfx.setGraphics(Gfx.bufferGraphics);
			Gfx.fillScreen(0xFFFFFF);
			Gfx.loadImage(1, "/superscape.png");
			break;
		}
		case 5:
		{
			SoundManager.playMusic();
			Gfx.setGraphics(Gfx.bufferGraphics);
			Gfx.loadImage(1, "/title.png");
			break;
		}

		case 7:
		{
			loadSceneImages();
		}
			break;
		}

		// Any state except 8 brings the canvas back if a menu screen was showing; setting
		// currentScreen to null marks the canvas as current again.
		if (id != 8)
		{
			if (currentScreen != null)
			{
				Display.getDisplay(midlet).setCurrent(this);
				currentScreen = null;
			}
		}

		// State 8 is the only state in which commandAction handles menu commands, so the menu
		// screen stays up and only the music stops.
		if (id == 8)
		{
			SoundManager.stopMusic();
		}

		midlet.requestRepaint();
	}

	// Counts paint calls
	private int paintCount;

	/**
	 * Nothing is drawn once the MIDlet is stopped; paintCount is advanced before the painting
	 * check, so the momentum bar tile keeps alternating between paints.
	 */
	public final void paint(Graphics g)
	{
		if (midlet.stopped)
		{
			return;
		}
		paintCount++;

		if (painting)
		{
			return;
		}

		synchronized (game)
		{
			// In state 8 a menu screen covers the canvas, so paint draws nothing.
			if (game.screen == 8)
			{
				painting = false;
				return;
			}

			Gfx.setGraphics(g);

			// Handle different game states with appropriate rendering
			switch (game.screen)
			{
			case 0:
			{
				Gfx.fillScreen(0xFFFFFF);
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			{
				Gfx.fillScreen(0xFFFFFF);
				Gfx.drawImage(1, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			case 5:
			{
				Gfx.drawImage(1, 0, 0, Graphics.LEFT | Graphics.TOP);
				Gfx.setFont(Gfx.boldFont);

				// Blink the prompt every 512ms
				if ((System.currentTimeMillis() & 0x200) != 0)
				{
					Gfx.drawOutlinedString(StringTable.getString(118), 64, 160 - Gfx.getFontHeight(), 3);
				}
				midlet.requestRepaint();
				break;
			}

			case 6:
			case 9:
			{
				Gfx.fillScreen(0x000000);
				break;
			}

			case 7:
			{
				// Match states 0 and 14 draw nothing this frame.
				if ((game.match.state != MatchController.STATE_INIT_MATCH) && (game.match.state != MatchController.STATE_SHOW_PLAYERS))
				{
					drawScene();
					break;
				}
				painting = false;
				return;
			}

			case 8:
			{
				break;
			}
			default:
			{
				Gfx.fillScreen(0x0000FF);
			}
			break;

			}

			painting = false;
		}
	}

	/**
	 * Loads images without drawing: the court image for game.surface into slot 1, three sheets
	 * per player from slot 3 on, then the ball, momentum bar, ball machine, ring and return-type
	 * images that drawScene draws from. Must run before drawScene; handleAction(7) and showNotify
	 * in state 7 call it, the latter after hideNotify has cleared all images.
	 */
	private void loadSceneImages()
	{
		// Court background
		Gfx.loadImage(1, MatchState.courtImages[game.surface]);

		// Player sprites
		for (int i = 0; i < game.playerCount; i++)
		{
			loadPlayerSprites(i);
		}

		// ball gfx
		Gfx.loadImage(19, "/ball.png");

		// Momentum bar
		Gfx.loadImage(20, "/momentum_bar.png");

		// bmachine graphics
		Gfx.loadImage(22, "/bmachine.png");

		// Ring markers
		Gfx.loadImage(21, "/ring.png");

		// return type array
		Gfx.loadImage(27, "/return_type.png");
	}

	/**
	 * Loads the three sprite sheets of a player
	 **/
	private void loadPlayerSprites(int i)
	{
		// Player i's sheets go into slots 3 + 5i to 5 + 5i with file names built from gender
		// and the sheet number; e.g. player 1 with gender 0 loads /player_female_0.png to
		// /player_female_2.png into slots 8 to 10. gender must be 0 or 1 to index the name
		// array.
		final Player player = game.players[i];
		final int spriteOffset = 3 + i * 5;

		for (int sheet = 0; sheet < 3; sheet++)
		{
			String[] prefixes = new String[] { "/player_female_", "/player_male_" };
			String path = prefixes[player.gender] + sheet + ".png";
			Gfx.loadTiles(spriteOffset + sheet, path, null);
		}
	}

	/**
	 * Reused each frame for depth sorting; holds 10 entries, so game.playerCount plus game.ballCount
	 * must stay at or below 10.
	 */
	private MovingObject[] sortedActors = new MovingObject[10];
	private int actorCount = 0;

	private void drawScene()
	{
		Gfx.renderFrame();

		Gfx.setFont(Gfx.defaultFont);
		Gfx.graphics.setColor(0xFFFFFF);

		for (int i = 0; i < game.playerCount; i++)
		{
			drawPlayerBar(i);
		}

		// Captions sit on the bottom text row, 160 minus the font height.
		int y = 160 - Gfx.getFontHeight();
		Gfx.setFont(Gfx.defaultFont);
		Gfx.graphics.setColor(0xFFFFFF);

		if ((game.match.state == MatchController.STATE_PREPARE_SHOT) || (game.match.state == MatchController.STATE_SERVE_BOUNCE))
		{
			Gfx.drawString(StringTable.getString(123), 1, y, Graphics.LEFT);
		}

		Gfx.drawString(StringTable.getString(76), 127, y, Graphics.RIGHT);

		for (int i = 0; i < game.machineCount; i++)
		{
			drawBallMachine(i);
		}

		// ball shadow
		if (game.match.matchType == 1)
		{
			// fillTargetPosition writes court coordinates into the point, which projectPoint then
			// overwrites with screen coordinates in place.
			game.fillTargetPosition(point);
			projectPoint(point.x, point.y, point);
			Gfx.drawTile(21, 2, 1, 3, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);
		}

		// Bubble sort by ascending court y, so smaller y is drawn first and covered by larger y; n
		// actors take n - 1 passes, each moving the largest remaining y to the end. Equal y keeps
		// insertion order, players before balls.
		actorCount = 0;
		// sort by depth so nearer objects are drawn last
		for (int i = 0; i < game.playerCount; i++)
		{
			sortedActors[actorCount++] = game.players[i];
		}
		for (int i = 0; i < game.ballCount; i++)
		{
			sortedActors[actorCount++] = game.balls[i];
		}

		for (int pass = 1; pass < actorCount; pass++)
		{
			for (int i = 0; i < actorCount - pass; i++)
			{
				if (sortedActors[i].getPosY() > sortedActors[i + 1].getPosY())
				{
					final MovingObject tmp = sortedActors[i];
					sortedActors[i] = sortedActors[i + 1];
					sortedActors[i + 1] = tmp;
				}
			}
		}

		// Entries that are neither Ball nor Player are skipped.
		for (int i = 0; i < actorCount; i++)
		{
			final MovingObject actor = sortedActors[i];

			if (actor instanceof Ball)
			{
				drawBall((Ball) actor);
			}
			else if (actor instanceof Player)
			{
				drawPlayer((Player) actor);
			}
		}

		// Meter text is drawn last so it overlays the whole scene.
		if (game.message.length() > 0)
		{
			game.message.align = WrappedText.ALIGN_CENTER;
			game.message.setBounds(4, 0, 120, 160);
			game.message.outlined = true;
			game.message.draw();
		}
	}

	/**
	 * Momentum indicator
	 */
	private void drawPlayerBar(int i)
	{
		// Player 1's bar is right-aligned by subtracting the bar image width from 128; a player
		// with power 0 gets no bar. The low bit of paintCount alternates the overlay tile
		// between 0 and 1 on successive paints.
		final Player player = game.players[i];
		int x = 0;
		int y = 12;

		// Right side for player 2 (index 1), left side for player 1 (index 0)
		if (i == 1)
		{
			x = 128 - Gfx.imageWidths[20];
		}

		if (player.power == 0)
			return;

		Gfx.clipToImagePart(20, x, y, 0, 0, player.power, 100);

		int frame = paintCount & 1;

		Gfx.drawTile(20, frame, 1, 2, x, y, Graphics.LEFT | Graphics.TOP);
		Gfx.resetClip();
	}

	private void drawPlayer(Player player)
	{
		// Sprite lookup: the player's state and frame give an animation index, indexMap turns it
		// into a sprite entry, entry * 4 indexes the x, y, width, height rectangle in spriteData and
		// entry * 2 the draw offset pair in spriteOffsets; e.g. entry 7 reads spriteData 28 to 31
		// and spriteOffsets 14 and 15.
		projectPoint(player.posX, player.posY, point);

		// Get phase-based sprite frame
		int actionFrame = player.currentFrame();

		int entry = indexMap[actionFrame];
		final int rectIndex = entry << 2;
		final int offsetIndex = entry << 1;

		// Find the sprite sheet holding this entry
		int sheet = 0;
		// entry must be below the last threshold, 82, or the scan runs past the array.
		for (; entry >= thresholds[sheet]; sheet++)
			;

		// Away player uses the second set of sprite sheets
		if (!player.mirrored)
		{
			// Away sprites use slots 8 to 12 for the same entries, five above the home slots.
			sheet += 5;
		}

		int screenX = point.x;
		int screenY = point.y;

		// The marker and pointer are drawn before the sprite so it covers them; both are placed at
		// players[0]'s position whichever player is being drawn.
		if ((player == game.players[0]) && (player.ball != null || game.match.aimLocked))
		{
			drawSelectedMarker();
		}
		else if ((game.match.state == MatchController.STATE_RALLY_RETURN) || (game.match.state == MatchController.STATE_RALLY_SHOT) || (game.match.state == MatchController.STATE_SERVE_MISS) || (game.match.state == MatchController.STATE_SERVE_MISS_NONET))
		{
			drawSelectedPointer();
		}

		// Masking with 0xFF reads the x byte as unsigned; the x offset is halved before it is
		// subtracted while the y offset is subtracted in full.
		Gfx.drawImageRegion(3 + sheet, spriteData[rectIndex] & 0xFF, spriteData[rectIndex + 1], spriteData[rectIndex + 2], spriteData[rectIndex + 3], screenX - (spriteOffsets[offsetIndex] >> 1), screenY - spriteOffsets[offsetIndex + 1], Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draw shot - ball position
	 */
	private void drawBall(Ball ball)
	{

		// A ball flagged idle is not drawn at all.
		if (ball.idle)
		{
			return;
		}

		int ballFrame;

		// The ground-level shadow tile is drawn first, then offsetPointY lifts the point by the
		// ball's height for the ball tile; frame 0 is used for court y below 1200, frame 1
		// otherwise.
		projectPoint(ball.getPosX(), ball.getPosY(), point);

		Gfx.drawTile(19, 2, 1, 3, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);

		offsetPointY(ball.getPosZ(), point);

		ballFrame = 1;

		if (ball.getPosY() < 1200)
		{
			ballFrame = 0;
		}

		Gfx.drawTile(19, ballFrame, 1, 3, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Marks the human player
	 */
	private void drawSelectedMarker()
	{
		projectPoint(game.players[0].posX, game.players[0].posY, point);
		// Tile 1 of the ring image, 4 pixels above the projected position.
		Gfx.drawTile(21, 1, 1, 3, point.x, point.y - 4, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Marks the human player and shows the selected return type
	 */
	private void drawSelectedPointer()
	{
		projectPoint(game.players[0].posX, game.players[0].posY, point);

		Gfx.drawTile(21, 0, 1, 3, point.x, point.y - 4, Graphics.HCENTER | Graphics.VCENTER);
		// shotType selects the return-type tile drawn beside the ring.
		Gfx.drawTile(27, game.match.shotType, 4, 1, point.x, point.y, Graphics.RIGHT | Graphics.TOP);

	}

	/**
	 * Draws a ball machine
	 */
	private void drawBallMachine(int index)
	{
		// index only picks the machine in game.ballMachines; each ball machine image is drawn at its
		// projected position.
		projectPoint(game.ballMachines[index].posX, game.ballMachines[index].posY, point);
		Gfx.drawImage(22, point.x, point.y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Perspective projection of court coordinates to the screen
	 */
	private void projectPoint(int x, int y, Point p)
	{
		// x = 550 maps to column 64 and y = 1200 to row 82 at any depth; e.g. court (1100, 0)
		// gives 550 * -840 / -10523 = 43, so x 107, and -1200 * -315 / -9256 = -40, so y 42. y
		// must stay below 9256 so neither divisor reaches zero.
		p.x = (x - 550) * -840 / (y - 10523) + 64;
		int dy = y - 1200;
		p.y = dy * -315 / (dy - 8056) + 82;
	}

	private void offsetPointY(int height, Point p)
	{
		// Lifts the point 11 pixels per 100 units of height, truncated; e.g. 250 lifts it 27
		// pixels.
		p.y -= (11 * height) / 100;
	}

	public final void keyPressed(int code)
	{
		// Presses keep only the latest key, releases queue in order; both reach the game later
		// through dispatchKeys, not on the event thread.
		keyHandler.queuePress(code);
	}

	public final void keyReleased(int code)
	{
		keyHandler.queueRelease(code);
	}

	/**
	 * Displays a menu screen based on MenuController state
	 */
	public final void showMenu(int navCommand)
	{
		// Release resources
		Gfx.clearImages();

		// Any exception while building a screen is swallowed, leaving the previous screen on
		// display.
		try
		{
			// The flags choose the screen layout: 0 list, 1 and 2 text form, 3 text form with two
			// choices, 4 text entry.
			final int displayFlag = menuController.getLayout();

			switch (displayFlag)
			{
			// List mode
			case 0:
			{
				Command cmd;
				List menu = new List(menuController.getLabel(0), Choice.IMPLICIT);
				String backText = menuController.screenId == 0 ? StringTable.getString(9) : StringTable.getString(85);
				cmd = new Command(backText, Command.BACK, 2);
				menu.addCommand(cmd);
				String okText = menuController.screenId == 3 ? StringTable.getString(127) : StringTable.getString(86);
				cmd = new Command(okText, Command.OK, 1);
				menu.addCommand(cmd);
				menu.setCommandListener(this);
				// Items are labels 2, 3 and on up to the first empty label; the node's remembered
				// index is clamped to the last item, and an empty list gives -1, so no selection
				// is set.
				int selectedIndex = menuController.screenStates[menuController.screenId].row;
				String label = menuController.getLabel(2);
				int item = 0;
				while (label.length() > 0)
				{
					menu.append(label, null);
					label = menuController.getLabel(++item + 2);
				}

				if (selectedIndex >= menu.size())
				{
					selectedIndex = menu.size() - 1;
				}

				if (selectedIndex >= 0)
				{
					menu.setSelectedIndex(selectedIndex, true);
				}
				currentScreen = menu;
			}
				break;

			// Text display mode
			case 1:
			case 2:
			{
				Command cmd;

				Form form = new Form(menuController.getLabel(0));

				// Nav commands 30 to 33 get no OK command, leaving only Back.
				if (navCommand < 30 || navCommand > 33)
				{
					cmd = new Command(menuController.getLabel(2), Command.OK, 1);
					form.addCommand(cmd);
				}

				cmd = new Command(StringTable.getString(85), Command.BACK, 2);
				form.addCommand(cmd);
				form.setCommandListener(this);
				// menuController.drawScreen fills screenText with the node's text, which the form shows
				// as a single string.
				menuController.drawScreen(screenText);
				form.append(screenText.toString());
				currentScreen = form;
			}
				break;

			// Text display mode with multiple soft keys
			case 3:
			{
				Command cmd;

				Form form = new Form(menuController.getLabel(0));
				// Label 2 becomes Cancel and label 3 OK; commandAction stores them on the node as
				// index 0 and 1.
				cmd = new Command(menuController.getLabel(2), Command.CANCEL, 1);
				form.addCommand(cmd);
				cmd = new Command(menuController.getLabel(3), Command.OK, 2);
				form.addCommand(cmd);
				menuController.drawScreen(screenText);
				form.append(screenText.toString());
				form.setCommandListener(this);
				currentScreen = form;
			}
				break;

			// Text input mode
			case 4:
			{
				Command cmd;
				// Ten-character box with constraint 0, TextField.ANY; commandAction copies the
				// entered text into menuController.entryBuffer.
				TextBox textBox = new TextBox(menuController.getLabel(0), null, 10, 0);
				cmd = new Command(StringTable.getString(85), Command.BACK, 1);
				textBox.addCommand(cmd);
				cmd = new Command(menuController.getLabel(3), Command.OK, 2);
				textBox.addCommand(cmd);
				textBox.setCommandListener(this);
				currentScreen = textBox;
			}
				break;

			default:
			{

				List menu = new List("Unsupported", Choice.IMPLICIT);
				Command cmd = new Command(StringTable.getString(85), Command.BACK, 2);
				menu.addCommand(cmd);
				menu.setCommandListener(this);
				// Fallback for unknown flags lists the node's state number.
				menu.append("" + menuController.screenId, null);

				currentScreen = menu;
			}
				break;
			}

			Display.getDisplay(midlet).setCurrent(currentScreen);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Acts only in game state 8: records the selection, copies entered text, then converts the
	 * command into a soft key that the menu logic handles when the game loop dispatches keys.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		synchronized (game)
		{

			try
			{

				if (game.screen != 8)
					return;

				// Screens other than a flag 0 list store 0 as the node's index.
				int selectedIndex = 0;

				if (currentScreen instanceof List)
				{
					if (menuController.getLayout() == 0)
					{

						selectedIndex = ((List) currentScreen).getSelectedIndex();
					}
				}

				menuController.screenStates[menuController.screenId].row = selectedIndex;

				// Copy the entered text
				{
					if (currentScreen != null)
					{
						if (currentScreen instanceof TextBox)
						{
							// Trimmed text replaces the shared temp buffer's contents one
							// character at a time.
							String text = ((TextBox) currentScreen).getString().trim();
							TextBuffer buffer = menuController.entryBuffer;
							buffer.clear();

							for (int pos = 0; pos < text.length(); pos++)
							{
								char ch = text.charAt(pos);
								buffer.append(ch);
							}
						}
					}
				}

				// Convert command to keypad entry
				final int commandType = command.getCommandType();
				// Back and Cancel become key -7, except in flag 3 mode, where Cancel stores index
				// 0 and sends -5 like OK; OK and the list's implicit select send -5, with flag 3
				// storing index 1. mapKeyCode leaves -5 and -7 unchanged.
				if (commandType == Command.CANCEL || commandType == Command.BACK)
				{
					if (menuController.getLayout() == 3)
					{
						menuController.screenStates[menuController.screenId].row = 0;
						keyHandler.queuePress(-5);
					}
					else
					{
						keyHandler.queuePress(-7);
					}
				}
				else if (commandType == Command.OK || command == List.SELECT_COMMAND)
				{
					if (menuController.getLayout() == 3)
					{
						menuController.screenStates[menuController.screenId].row = 1;
					}
					keyHandler.queuePress(-5);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Handle app pause (minimize/focus loss)
	 */
	public final void hideNotify()
	{
		// Whole seconds since the pause timestamp are added to playSeconds, e.g. 2500 ms adds 2
		// and drops the 500; the timestamp then restarts from now so the same span is not counted
		// again.
		if (game.idleTime != 0)
		{
			long now = System.currentTimeMillis();
			long delta = now - game.idleTime;
			game.playSeconds += (int) (delta / 1000);
			game.idleTime = System.currentTimeMillis();
			game.lastTickTime = game.idleTime;
		}

		// Release images
		Gfx.clearImages();

		// Outside state 8 the MIDlet is paused as well.
		if (game.screen != 8)
		{
			midlet.pauseApp();
		}
	}

	/**
	 * Handle app resume (regain focus)
	 */
	public final void showNotify()
	{
		// game.credits grows on every show; timestamps restart from now so hidden time is not added
		// to playSeconds.
		game.credits++;
		game.idleTime = System.currentTimeMillis();
		game.lastTickTime = game.idleTime;

		if (game.screen != 8)
		{
			// Images cleared in hideNotify are reloaded for the splash, title and match screens
			// before resuming; the MIDlet is started if it is not already running.
			if (game.screen >= 1 && game.screen <= 7)
			{
				handleAction(game.screen);
			}

			midlet.resumeRequest();
			if (!midlet.running)
				midlet.startApp();
		}
	}
}
