import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game screen: GameCanvas task 1 creates it with the mode the menu picked and starts it;
 * paint2 runs the model, the maze renderer and the effects every frame.
 */
public final class GameScreen {
	static int levelNumber;
	boolean coloredSky, gradientSky;
	short startHue;
	byte timeLimit;
	/** [0] the player's speed; [1..4] the score steps of trophies 0 to 3. */
	int[] scores;
	boolean pauseRequested, justResumed, softKeyPressed;

	/** The game's own art: maze tiles, player, actors, frightened, returning, HUD digits, spark. */
	private static final int[] imageIds = { 52, 53, 54, 55, 56, 57, 58 };
	/** Music ids: play, fright, half sweep, result; effect ids: actor eaten, death. */
	private static final int MUSIC = 0, FRIGHT = 21, SWEEP = 23, RESULT = 28, EATEN = 3, DEATH = 4;
	SnakeGame game;
	private TrackRenderer track;
	private SpriteDrawer drawer;
	private Sprite tiles, playerSprite, actorSprite, frightSprite, eyesSprite, digits, spark;
	private byte[] leftTiles = new byte[15 * 15], rightTiles = new byte[15 * 14], incomingTiles = new byte[15 * 15];
	private final InputState input = new InputState();
	/** The direction asked for by a key or a touch, applied by the next frame; 0 for none. */
	private int pendingMask;
	/** The key that asked for a pause; the pause menu opens once it is released. */
	private int pauseKey;
	private static final int STEP = 40;
	private long lastFrame;
	/** Time not yet run by the model, under one step. */
	private long pending;
	/** Play time in ms; menu pauses excluded. */
	long played;
	private int sweep;
	private boolean wasFrightened;
	private int frightFrames, bonusFrames;
	private final byte[][] particles = new byte[6][6];
	/** 0 while playing; 1 time up, 2 no life left; the result shows until endAt. */
	int result;
	private long endAt;

	final void startLevel() {
		if (tiles == null) {
			ResourceTable.setFlags(imageIds, 2);
			ResourceTable.setFlags(new int[] { 207, 208 }, 1);
			ResourceTable.loadPending();
			tiles = sprite(52, 16, 16);
			playerSprite = sprite(53, 16, 16);
			actorSprite = sprite(54, 16, 16);
			frightSprite = sprite(55, 16, 16);
			eyesSprite = sprite(56, 16, 16);
			digits = sprite(57, 8, 13);
			spark = sprite(58, 4, 4);
			drawer = new SpriteDrawer();
			drawer.sineTable = new byte[256];
			for (int i = 0; i < 256; i++) {
				drawer.sineTable[i] = (byte) (127 * Math.sin(i * Math.PI / 128));
			}
		}
		drawer.initStepTable();
		game = new SnakeGame(scores[0]);
		game.resources.readLevels(levelNumber, game);
		ResourceReader.loadItems(game.leftItemsId, 29, 15, game.leftItems);
		ResourceReader.loadItems(game.rightItemsId, 29, 15, game.rightItems);
		game.buildMaze(true, true);
		game.setupView(240, 320);
		game.setTimeLimit(timeLimit);
		game.startLevel(levelNumber);
		game.player.timeBetweenAnimationFrames = 100L;
		game.collisionRadius = 8;
		track = new TrackRenderer();
		track.gradientSky = gradientSky;
		track.initSky(240, 320);
		track.setHueIndex(startHue);
		tileMap(leftTiles, 0, 15);
		tileMap(rightTiles, 15, 14);
		played = pending = 0L;
		sweep = 0;
		result = 0;
		pendingMask = 0;
		wasFrightened = false;
		frightFrames = bonusFrames = 0;
		justResumed = true;
		App.initTimeDemo();
	}

	final void restartLevel() {
		startLevel();
	}

	/** Plays a sound of the game while the sound option is on, as App.selectSound does for the menus. */
	private static void play(int id) {
		if (App.soundOption != 0) {
			App.playSound(id);
		}
	}

	private static Sprite sprite(int id, int width, int height) {
		Image image = ResourceTable.getImage(id);
		return new Sprite(image, width, height);
	}

	/** Tile frame 0 (open) for each walkable tile centre of the half starting at tile first. */
	private void tileMap(byte[] map, int first, int width) {
		for (int row = 0; row < 15; row++) {
			for (int col = 0; col < width; col++) {
				map[row * width + col] = (byte) ((game.itemMap[row * 2 * 57 + (first + col) * 2] & 0x40) != 0 ? 0 : 1);
			}
		}
	}

	final void handleKey(int action) {
		switch (action) {
		case Canvas.UP:
			pendingMask = 8;
			break;
		case Canvas.DOWN:
			pendingMask = 2;
			break;
		case Canvas.LEFT:
			pendingMask = 1;
			break;
		case Canvas.RIGHT:
			pendingMask = 4;
			break;
		case Canvas.FIRE:
			pauseKey = GameCanvas.currentKey;
			break;
		}
	}

	/** Steers toward the touch, along the axis on which it lies farther from the player. */
	final void handlePointer(int x, int y) {
		if (x < 0 || game == null || y > 284 && x > 204) {
			return;
		}
		int dx = x - (game.player.screenX + game.viewport.offsetX);
		int dy = y - (game.player.screenY + game.viewport.offsetY + 8);
		if (dx * dx > dy * dy) {
			pendingMask = dx < 0 ? 1 : 4;
		} else {
			pendingMask = dy < 0 ? 8 : 2;
		}
	}

	final void paint2(Graphics g) {
		long now = System.currentTimeMillis();
		if (justResumed) {
			justResumed = false;
			lastFrame = now;
			if (App.pauseTime != 0L) {
				App.resumeTime = now;
				App.startTime += App.resumeTime - App.pauseTime;
				App.pauseTime = 0L;
			}
			play(game.frightened ? FRIGHT : MUSIC);
		}
		if (pauseKey != 0 && GameCanvas.currentKey != pauseKey) {
			pauseKey = 0;
			pauseRequested = true;
		}
		if ((pauseRequested || softKeyPressed) && result == 0) {
			pauseRequested = softKeyPressed = false;
			App.pauseTime = now;
			App.pauseMusic();
			MenuScreen.showPauseMenu();
			return;
		}
		// A stalled frame counts as at most 100 ms, so the actors never jump.
		long delta = now - lastFrame > 100L ? 100L : now - lastFrame;
		lastFrame = now;
		ObjectState view = game.viewport;
		if (result == 0) {
			// The model runs in steps of 40 ms: in shorter ones a turning actor moves less than a
			// pixel and can stay undecided at a junction.
			for (pending += delta; pending >= STEP; pending -= STEP) {
				view.lastTimer = view.gameTimer;
				view.gameTimer += STEP;
				played += STEP;
				step(STEP);
			}
			if (App.gameModeFlag) {
				if (!App.isStartTimeDemo) {
					App.isStartTimeDemo = true;
					App.startTime = now;
				}
				App.endTime = now;
			}
		}
		draw(g);
		if (result == 0 && (played >= game.levelTimer || game.movement.lives < 0 && game.pauseReason == 0)) {
			result = played >= game.levelTimer ? 1 : 2;
			endAt = now + 2500L;
			record();
			play(RESULT);
		} else if (result == 0 && App.gameModeFlag && App.endTime - App.startTime >= App.idleTimeout) {
			// The trial's play time is over: the buy prompt opens in place of the mode menu.
			record();
			MenuScreen.finishGame();
			GameCanvas.levelIndex = 20;
		} else if (result != 0 && now >= endAt) {
			MenuScreen.finishGame();
		}
	}

	private void step(int delta) {
		SnakeGame game = this.game;
		if (pendingMask != 0) {
			input.type = 1;
			input.keyMask = pendingMask;
			pendingMask = 0;
			game.update(input);
		}
		int pause = game.pauseReason;
		game.update(null);
		game.tickPause();
		game.animations(delta);
		if (game.pauseReason == 1 && pause != 1) {
			play(DEATH);
		} else if (game.pauseReason == 2 && pause != 2) {
			play(EATEN);
			if (game.lastGhostValue == 1600L) {
				// all four actors eaten in one fright
				App.profileBytes[10] = 1;
			}
		} else if (game.pauseReason == 0 && pause != 0) {
			play(game.frightened ? FRIGHT : MUSIC);
		}
		if (game.frightened != wasFrightened) {
			wasFrightened = game.frightened;
			frightFrames = 0;
			if (game.pauseReason == 0) {
				play(wasFrightened ? FRIGHT : MUSIC);
			}
		}
		if (game.scrollDirection != 0 && sweep == 0) {
			// A bonus was eaten: the next half sweeps in over the old one.
			sweep = game.scrollDirection;
			App.profileBytes[11] = 1;
			bonusFrames = 1;
			SpriteDrawer.initParticles(particles);
			for (int i = 0; i < 6; i++) {
				particles[i][4] = (byte) (5 + i);
				particles[i][5] = (byte) (9 - i);
			}
			if (sweep == 2) {
				tileMap(incomingTiles, 15, 14);
				track.forwardStart = 240;
				track.startScroll(true, 8, 464);
			} else {
				tileMap(incomingTiles, 0, 15);
				track.backwardStart = 232;
				track.startScroll(false, 8, 464);
			}
			track.resetFrameCounter();
			play(SWEEP);
		}
	}

	private void draw(Graphics g) {
		SnakeGame game = this.game;
		ObjectState view = game.viewport;
		track.drawEdges(coloredSky, 0, 0, 0, 0, 0, 0, true);
		track.setViewX(view.scrollX % 464 + 120, 0);
		track.render(g, leftTiles, rightTiles, incomingTiles, sweep == 2, 232, 240, true, tiles);
		if (sweep != 0 && track.isIdle() && game.scrollDirection == 0) {
			// The sweep is over: the incoming half becomes the half's own map.
			System.arraycopy(incomingTiles, 0, sweep == 2 ? rightTiles : leftTiles, 0, sweep == 2 ? 210 : 225);
			sweep = 0;
		}
		int top = view.offsetY + 8;
		g.setClip(0, view.offsetY, 240, 240);
		for (int row = 0; row < 29; row++) {
			for (int col = 0; col < 57; col++) {
				int item = game.itemMap[row * 57 + col] & 3;
				if (item != 0) {
					int x = screenX(col * 8 - view.scrollX);
					int y = top + row * 8;
					if (item == 1) {
						g.setColor(0xFFE0B0);
						g.fillRect(x - 1, y - 1, 3, 3);
					} else if (item == 2) {
						g.setColor(0xFFFFFF);
						g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
					} else {
						g.setColor(0xFF3030);
						g.fillRect(x - 5, y - 5, 10, 10);
					}
				}
			}
		}
		for (int i = 0; i < 8; i++) {
			byte[] popup = game.scorePopups[i];
			if (popup[2] != 127 && popup[2] > 0) {
				SpriteDrawer.drawNumberAligned(g, screenX(popup[0] * 8 - view.scrollX), top + popup[1] * 8 - 20, popup[2], 2, digits, 2, false);
			}
		}
		for (int i = 0; i < 4; i++) {
			Cursor cursor = game.monsterCursor[i];
			int x = screenX(cursor.screenX);
			int y = top + cursor.screenY;
			Sprite sprite;
			switch (game.monster[i].state) {
			case 2:
				sprite = frightSprite;
				sprite.setFrame(cursor.frame & 1);
				break;
			case 3:
				sprite = eyesSprite;
				break;
			default:
				sprite = actorSprite;
				sprite.setFrame(i * 8 + cursor.frame);
			}
			if (sprite == frightSprite && frightFrames < 12) {
				SpriteDrawer.drawClippedSprite(g, x - 8, y - 8, frightFrames / 2 + 1, sprite, 0);
			} else {
				sprite.setPosition(x - 8, y - 8);
				sprite.paint(g);
			}
		}
		frightFrames++;
		int px = screenX(game.player.screenX);
		int py = top + game.player.screenY;
		if (game.pauseReason == 1) {
			int ticks = game.pauseTicks;
			drawer.drawRays(g, px, py, 4, 1 + ticks / 12, ticks * 3 & 255, 2 + ticks / 6);
		} else {
			playerSprite.setFrame(game.player.frame);
			playerSprite.setPosition(px - 8, py - 8);
			playerSprite.paint(g);
		}
		if (game.pauseReason == 2) {
			drawer.drawOrbit(g, px, py, 10, 8, spark, 0);
			SpriteDrawer.drawScaledNumber(g, px - 16, py - 24, game.pauseTicks / 3 + 1 > 6 ? 6 : game.pauseTicks / 3 + 1, (int) game.lastGhostValue, digits, 0);
		}
		if (bonusFrames > 0 && bonusFrames++ < 40) {
			int bx = screenX((sweep == 1 ? 34 : 22) * 8 - view.scrollX);
			drawer.drawParticles(g, bx, top + 14 * 8, particles, spark, 0);
			SpriteDrawer.drawScaledNumber(g, bx - 16, top + 14 * 8 - 24, bonusFrames / 3 + 1 > 6 ? 6 : bonusFrames / 3 + 1, (int) game.lastBonusValue, digits, 0);
		}
		g.setClip(0, 0, 240, 320);
		SpriteDrawer.drawNumberAligned(g, 222, 14, (int) game.score, 7, digits, 2, false);
		long left = game.levelTimer - played;
		drawer.drawClock(g, 8, 14, left > 0 ? (int) ((left - 1) / 1000) : 0, digits, 0);
		for (int i = 0; i < game.movement.lives && i < 6; i++) {
			playerSprite.setFrame(1);
			playerSprite.setPosition(8 + i * 20, 294);
			playerSprite.paint(g);
		}
		// the pause zone (touch zone 8)
		g.setColor(0xFFFFFF);
		g.fillRect(216, 294, 4, 14);
		g.fillRect(224, 294, 4, 14);
		if (result != 0) {
			g.setColor(0);
			g.fillRect(20, 130, 200, 60);
			g.setColor(0xFFFFFF);
			g.drawRect(20, 130, 199, 59);
			App.fontheader.drawString(g, ResourceTable.getString(result == 1 ? 207 : 208), 120, 140, 17);
			SpriteDrawer.drawNumberAligned(g, 150, 166, (int) game.score, 7, digits, 2, false);
		}
	}

	/** Screen x of a world x already shifted by the view; the maze wraps at 464 pixels. */
	private int screenX(int x) {
		while (x < -16) {
			x += 464;
		}
		while (x > 464 - 16) {
			x -= 464;
		}
		return x + game.viewport.offsetX;
	}

	/** Keeps the mode's best score and the trophies this game earned. */
	private void record() {
		int score = (int) game.score;
		if (score > App.profileScores[levelNumber]) {
			App.profileScores[levelNumber] = score;
		}
		for (int i = 1; i < 5; i++) {
			if (score >= scores[i]) {
				App.profileBytes[i - 1] = 1;
			}
		}
		if (result == 1) {
			App.profileBytes[4 + levelNumber] = 1;
		}
	}

	final void releaseResources() {
		App.stopSound();
		ResourceTable.addFlags(imageIds, 2);
		ResourceTable.loadPending();
		tiles = null;
	}
}
