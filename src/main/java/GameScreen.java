import javax.microedition.lcdui.Graphics;

/**
 * The game screen: GameCanvas task 1 creates it with the mode the menu picked and starts it;
 * paint2 runs it every frame.
 */
public final class GameScreen {
	static int levelNumber;
	boolean firstFrame, soundOn;
	short startX;
	byte levelIndex;
	int[] scores;
	boolean pauseRequested, justResumed, softKeyPressed;

	final void startLevel() {
	}

	final void paint2(Graphics g) {
	}

	final void handleKey(int action) {
	}

	final void handlePointer(int x, int y) {
	}

	final void restartLevel() {
	}

	final void releaseResources() {
	}
}
