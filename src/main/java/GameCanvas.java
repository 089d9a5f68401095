/*
 * Runs a MIDP game through one canvas. A looping background thread requests repaints, and paint()
 * does the per-frame work: it applies screen switches, hands one buffered key press and one
 * buffered key release to the active screen, and draws either the menu transition or the game
 * screen. Key callbacks only record input for that later paint call, while pointer callbacks
 * forward touches at once. startTask runs one of three jobs on a worker: menu setup (0), game
 * start (1) or return to menu (2). paintState keeps the loop from requesting a new frame while one
 * is still being drawn.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that owns the paint-loop thread and runs one-off tasks on short-lived worker threads.
 * Screen switches happen inside paint(), when screenState catches up with nextScreenState.
 */
public final class GameCanvas extends Canvas implements Runnable, Config {
   /**
    * Set by the constructor; startTask builds worker threads on it and uses its monitor to wait
    * until a worker has read taskId.
    */
   public static GameCanvas instance;
   private App app;
   /**
    * Ends the paint loop in run() once set; the loop checks it at the top of each pass.
    */
   public static boolean quit;

   // task run by the next worker thread; -1 runs the paint loop
   private static int taskId;
   /**
    * Thread running the paint loop; paint() sets paintState inside blocks synchronized on it and
    * notifies through its monitor to cut the loop's wait short.
    */
   private static Thread gameThread;
   // 0 repaint requested, 1 painting, 2 painted
   private static volatile int paintState;
   /**
    * Recorded by the loop each pass as paintState == 1; paint() notifies gameThread on exit only
    * when this was true.
    */
   private static boolean paintInProgress;
   private static boolean painting;
   /**
    * Set in the constructor; when false the loop waits without a timeout and paint() does no
    * per-frame work.
    */
   private static boolean threaded;
   /**
    * Each direction keeps one pending key plus one queued key: keyPressed fills pressedKey first,
    * and a further press before paint() consumes it goes to queuedPressedKey, overwriting any
    * earlier queued one. Example: presses A, B, C between two frames leave A pending and C queued,
    * and B is lost. Releases use the matching four fields the same way.
    */
   private static int pressedKey;
   private static int queuedPressedKey;
   private static int releasedKey;
   private static int queuedReleasedKey;
   private static boolean hasQueuedPress;
   private static boolean hasQueuedRelease;
   private static boolean keyPending;
   private static boolean releasePending;
   /**
    * Screen being shown: -1 at construction, 1 draws menu transitions and takes key releases, 3 is
    * gameplay. After construction only paint() assigns it, copying nextScreenState.
    */
   static int screenState;
   /**
    * Set to request a screen switch (task 1 sets 3); the switch takes effect on the next paint()
    * that does work.
    */
   public static int nextScreenState;
   /**
    * Set by keyRepeated and cleared by keyReleased or when paint() handles a release.
    */
   private static boolean repeating = false;
   public static int levelIndex = 0;
   public static int currentKey;
   /**
    * Created by task 1 and released and nulled by task 2; paint() and the pointer handlers use it
    * only on screen 3.
    */
   public static GameScreen gameScreen;
   /**
    * Settings copied into each new GameScreen when task 1 runs, so changes here apply from the
    * next game start. scores is handed over as the same array reference, not a copy.
    */
   boolean coloredSky = true;
   boolean gradientSky = false;
   short startHue = 231;
   byte timeLimit = 5;
   int levelNumber = 0;
   int[] scores = new int[5];

   /**
    * Set by startTask before the worker starts and cleared when a task ends normally; while it is
    * set, startTask refuses new tasks.
    */
   private static boolean taskRunning = false;
   /**
    * Checked at the end of task 2; when set, the task opens App.pendingText through the platform,
    * which then quits the app.
    */
   public static boolean exitRequested = false;
   /**
    * Snapshot of App.saveFlag taken when task 1 starts a game.
    */
   public static byte savedMode = 0;

   /**
    * Time of the previous paint() call; 0 means there has been none yet, so the first call cannot
    * trigger the pause check.
    */
   private long lastPaintTime = 0L;

   /**
    * Starts the paint loop at once: taskId is -1 when gameThread starts, so its run() enters the
    * loop instead of a task. The idle timeout comes from the application property named by
    * App.demoTimeKey when that property exists. A non-numeric value makes parseInt throw out of
    * the constructor.
    */
   public GameCanvas(boolean fullScreen, App app) {
      this.setFullScreenMode(true);
      screenState = -1;
      threaded = true;
      taskId = -1;
      instance = this;
      gameThread = new Thread(this);
      gameThread.start();
      this.app = app;
      App.gameModeFlag = App.app.getGameMode() != 1;
      App.idleTimeout = this.getAppProperty(App.demoTimeKey) == null?App.idleTimeout:Integer.parseInt(this.getAppProperty(App.demoTimeKey));
   }

   /**
    * Shared body of every thread built on this canvas. A non-negative taskId runs that one task
    * and returns, and -1 runs the paint loop until quit is set.
    */
   public final void run() {
      // taskId is copied before the notify. startTask waits on instance until then, so it cannot
      // overwrite taskId for another task before this thread has its own copy.
      int task = taskId;
      synchronized(instance) {
         instance.notifyAll();
      }

      if(task >= 0) {
         try {
            GameCanvas canvas = this;

            try {
               taskRunning = true;
               switch(task) {
               case 0:
                  MenuScreen.barOffset = 5;
                  MenuScreen.barDivisor = 14;
                  MenuScreen.tickCount = 0;
                  MenuScreen.buildAllMenus();
                  // The language is picked from the device locale only on first run (savedState
                  // -1) on platforms 6 and 9. Elsewhere menu 1 is shown and savedState defaults to
                  // 0.
                  if(App.savedState == -1 && (App.getPlatform() == 6 || App.getPlatform() == 9)) {
                     if(App.app.audlEnabled) {
                        String locale = getSystemProperty("microedition.locale");
                        String[] languages = new String[]{"en", "fr", "it", "de", "es", "pt", "tr"};

                        int index;
                        // Matches by substring in list order, so the first listed code found
                        // anywhere in the locale wins. Example: locale fr-FR skips en, matches fr
                        // and gives savedState 1.
                        for(index = 0; index < languages.length; ++index) {
                           if(locale != null && locale.indexOf(languages[index]) != -1) {
                              App.savedState = index;
                              ResourceTable.setFirstValue(0, index);
                              MenuScreen.loadAssets();
                              break;
                           }
                        }

                        // The index reaches the list length only when nothing matched, including a
                        // null locale; then menus[0] is shown instead of menus[1].
                        if(index == languages.length) {
                           MenuController.showWithType(MenuScreen.menus[0], 4);
                        } else {
                           MenuController.showWithType(MenuScreen.menus[1], 4);
                        }

                        System.out.println((new StringBuffer()).append("strCode ").append(locale).append(" App.langpackid ").append(App.savedState).toString());
                     } else {
                        MenuController.showWithType(MenuScreen.menus[0], 4);
                     }
                  } else {
                     MenuController.showWithType(MenuScreen.menus[1], 4);
                     if(App.savedState == -1) {
                        App.savedState = 0;
                     }
                  }
                  break;
               // Starts a game: the new GameScreen gets this canvas's settings, and the screen
               // switch is only requested here through nextScreenState, for the next paint() to
               // apply.
               case 1:
                  MenuScreen.barOffset = 5;
                  MenuScreen.barDivisor = 21;
                  MenuScreen.tickCount = 0;
                  MenuScreen.stopAnimation();
                  savedMode = App.saveFlag;
                  gameScreen = new GameScreen();
                  gameScreen.coloredSky = canvas.coloredSky;
                  gameScreen.gradientSky = canvas.gradientSky;
                  gameScreen.startHue = canvas.startHue;
                  gameScreen.timeLimit = canvas.timeLimit;
                  GameScreen.levelNumber = canvas.levelNumber;
                  gameScreen.scores = canvas.scores;
                  gameScreen.startLevel();
                  nextScreenState = 3;
                  // Set to 1 for the length of a game; task 2 resets it to 0.
                  zones[8][4] = 1;
                  break;
               // Leaves a game: the GameScreen is released and dropped, and the pointer handlers,
               // which check for null, stop forwarding to it.
               case 2:
                  MenuScreen.barOffset = 5;
                  MenuScreen.barDivisor = 9;
                  MenuScreen.tickCount = 0;
                  if(gameScreen != null) {
                     gameScreen.releaseResources();
                     gameScreen = null;
                  }

                  MenuScreen.startAnimation();
                  MenuScreen.movePage(levelIndex);
                  zones[8][4] = 0;
                  // platformRequest quits the app after the request, so this must stay the last
                  // step of the task.
                  if(exitRequested) {
                     canvas.platformRequest(App.pendingText);
                  }
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               ;
            }

            taskRunning = false;
            return;
         } catch (Throwable t) {
            App.quitApp();
            return;
         }
      }

      // Each pass waits up to 1 ms on gameThread, requests a full repaint unless a paint is still
      // running, then sleeps 15 ms. Frames are therefore requested at most about every 16 ms.
      while(!quit) {
         if(!this.isShown()) {
            // Pauses whenever the canvas is not on screen, checked on every pass.
            App.initPause();
         }

         synchronized(gameThread) {
            try {
               if(threaded) {
                  gameThread.wait(1L);
               } else {
                  gameThread.wait();
               }
            } catch (Exception e) {
               ;
            }
         }

         // The assignment records whether paint() is in the middle of a frame. If it is, no new
         // repaint is queued, and paint() notifies gameThread as it finishes.
         if(threaded && !(paintInProgress = paintState == 1)) {
            // Resetting to 0 before repaint is what lets the next paint() call do work; paint()
            // ignores calls in any other state.
            paintState = 0;
            this.repaint(0, 0, 240, 320);

            try {
               Thread.sleep(15L);
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   /**
    * Returns null without starting anything if a task is already running. Otherwise it blocks the
    * caller until the worker has read taskId, then returns the started thread.
    */
   public static Thread startTask(int task) {
      if(taskRunning) {
         return null;
      } else {
         Thread thread = new Thread(instance);
         // MIN_PRIORITY keeps the task behind the paint loop.
         thread.setPriority(Thread.MIN_PRIORITY);
         taskId = task;
         taskRunning = true;
         // start() runs inside the lock, so the worker's notifyAll cannot happen before wait()
         // releases the monitor and go missed.
         synchronized(instance) {
            thread.start();

            try {
               instance.wait();
            } catch (Exception e) {
               ;
            }

            return thread;
         }
      }
   }

   /**
    * Does the frame's work only when the loop has set paintState to 0, so repaints asked for at
    * other times draw nothing. Every exit sets paintState to 2 and notifies gameThread if the loop
    * saw a paint in progress.
    */
   protected final void paint(Graphics graphics) {
      if(this.lastPaintTime == 0L) {
         this.lastPaintTime = System.currentTimeMillis();
      }

      // a long gap between frames during play means the game was interrupted
      if(System.currentTimeMillis() - this.lastPaintTime > 1500L && screenState == 3) {
         // Example: a 2000 ms gap on screen 3 pauses the game, while the same gap on a menu does
         // nothing.
         App.initPause();
      }

      this.lastPaintTime = System.currentTimeMillis();
      if(threaded && paintState == 0) {
         // The labeled blocks give every exit the same ending. A normal frame leaves through
         // completed, a frame cut short by App.myRefesh through skipped, and a caught Throwable
         // through failed after quitting the app. Anything escaping is rethrown after the same
         // cleanup.
         finished: {
            completed: {
               try {
                  skipped: {
                     failed: {
                        try {
                           synchronized(gameThread) {
                              // Set to 1 so the loop, which checks it each pass, queues no repaint
                              // while this frame runs.
                              paintState = 1;
                           }

                           // Repeats in case a transition handler changes nextScreenState again.
                           // Pending and queued keys are dropped on each switch, so input from the
                           // old screen never reaches the new one.
                           while(screenState != nextScreenState) {
                              switch(screenState = nextScreenState) {
                              case 0:
                                 MenuScreen.prepareFade();
                                 break;
                              case 4:
                              case 5:
                                 // On screens 4 and 5 the menu opened depends on
                                 // MenuScreen.exitFlag, and billing starts first when it is set.
                                 if(MenuScreen.exitFlag) {
                                    App.billingStart();
                                    MenuController.showWithType(MenuScreen.menus[2], 4);
                                 } else {
                                    MenuController.showWithType(MenuScreen.menus[4], 4);
                                 }
                              }

                              releasePending = false;
                              hasQueuedRelease = false;
                              keyPending = false;
                              hasQueuedPress = false;
                           }

                           // A queued press moves up only after the pending one is consumed, so at
                           // most one press is handled per frame.
                           if(!keyPending && hasQueuedPress) {
                              keyPending = true;
                              hasQueuedPress = false;
                              pressedKey = queuedPressedKey;
                           }

                           if(keyPending) {
                              int key = pressedKey;
                              int action = this.mapKeyToAction(pressedKey);
                              // currentKey keeps the held key until its release is handled;
                              // TextEntry compares it to pick arrow frames.
                              currentKey = key;
                              // Presses reach the game only on screen 3. On other screens they are
                              // consumed and dropped here, and menus act on releases further down.
                              switch(screenState) {
                              case 3:
                                 gameScreen.handleKey(action);
                                 if(key == -7) {
                                    gameScreen.pauseRequested = true;
                                 }
                              }

                              keyPending = false;
                           }

                           // Only screens 1 and 3 draw anything here.
                           switch(screenState) {
                           case 1:
                              try {
                                 MenuController.drawTransition(graphics);
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                              break;
                           case 3:
                              if(App.gameModeFlag && !App.unusedFlagA) {
                                 App.unusedFlagA = true;
                              }

                              gameScreen.paint2(graphics);
                           }

                           // While App.myRefesh is positive, each frame uses up one count and
                           // skips release handling. The pending release stays and is handled on a
                           // later frame.
                           if(App.myRefesh > 0) {
                              --App.myRefesh;
                              break skipped;
                           }

                           // Same one-per-frame promotion as for presses.
                           if(!releasePending && hasQueuedRelease) {
                              releasePending = true;
                              hasQueuedRelease = false;
                              releasedKey = queuedReleasedKey;
                           }

                           if(releasePending) {
                              int key = releasedKey;
                              int action = this.mapKeyToAction(releasedKey);
                              // While repeating is set, the release only clears that flag and
                              // keeps currentKey. Otherwise currentKey gets a value none of the
                              // arrow checks match.
                              if(repeating) {
                                 repeating = false;
                              } else {
                                 currentKey = 16777215;
                              }

                              // On screen 1, releases go to MenuController with the mapped action.
                              // Exceptions from the menu code are ignored so the frame still
                              // finishes and resets paintState.
                              switch(screenState) {
                              case 1:
                                 try {
                                    if(key == -6) {
                                       action = 8;
                                    }

                                    MenuController.handleKey(key, action);
                                 } catch (Exception e) {
                                    ;
                                 }
                                 break;
                              case 4:
                              case 5:
                                 if(key == -7) {
                                    MenuScreen.openStartMenu();
                                 }

                                 if(key == -6) {
                                    App.billingStart();
                                    MenuController.showWithType(MenuScreen.menus[2], 4);
                                 }
                              }

                              releasePending = false;
                           }
                        } catch (Throwable t) {
                           App.quitApp();
                           break failed;
                        }

                        synchronized(gameThread) {
                           painting = false;
                           paintState = 2;
                           if(paintInProgress) {
                              gameThread.notify();
                           }
                        }
                        break completed;
                     }

                     synchronized(gameThread) {
                        painting = false;
                        paintState = 2;
                        if(paintInProgress) {
                           gameThread.notify();
                        }

                        return;
                     }
                  }

                  synchronized(gameThread) {
                     painting = false;
                     paintState = 2;
                     if(paintInProgress) {
                        gameThread.notify();
                     }
                     break finished;
                  }
               } catch (Throwable t) {
                  synchronized(gameThread) {
                     painting = false;
                     paintState = 2;
                     if(paintInProgress) {
                        gameThread.notify();
                     }

                     throw t;
                  }
               }
            }

            return;
         }

      }
   }

   /**
    * Pauses as soon as the canvas is hidden, in addition to the paint loop's own isShown check.
    */
   public final void hideNotify() {
      App.initPause();
   }

   public final void showNotify() {
   }

   /**
    * Repeats count only while a special menu is open. Each repeat marks repeating and is fed back
    * through keyPressed as a fresh press.
    */
   protected final void keyRepeated(int keyCode) {
      if(keyCode != -7 && keyCode != -6 && MenuScreen.isSpecialMenuOpen()) {
         repeating = true;
         this.keyPressed(keyCode);
      }
   }

   /**
    * Only records the key for the next paint() to handle. The soft keys -7 and -6 and the pound
    * key are dropped here.
    */
   protected final void keyPressed(int keyCode) {
      if(keyCode != -7 && keyCode != -6) {
         if(keyCode != KEY_POUND) {
            if(!keyPending) {
               keyPending = true;
               pressedKey = keyCode;
            } else {
               hasQueuedPress = true;
               queuedPressedKey = keyCode;
            }
         }

      }
   }

   /**
    * Mirrors keyPressed for releases and also clears repeating, so a repeat run ends when any key
    * other than a soft key is released.
    */
   protected final void keyReleased(int keyCode) {
      if(keyCode != -7 && keyCode != -6) {
         repeating = false;
         if(keyCode != KEY_POUND) {
            if(!releasePending) {
               releasePending = true;
               releasedKey = keyCode;
            } else {
               hasQueuedRelease = true;
               queuedReleasedKey = keyCode;
            }
         }

      }
   }

   /**
    * Touches go to MenuController on every screen and also to the game on screen 3. Unlike keys,
    * they are handled inside this callback rather than deferred to paint().
    */
   public final void pointerPressed(int x, int y) {
      if(App.app.isVibration()) {
         App.vibrate(500);
      }

      MenuController.handleTouch(x, y, false);
      if(screenState == 3 && gameScreen != null) {
         gameScreen.handlePointer(x, y);
      }

   }

   /**
    * The game gets (-1, -1) to mark that the pointer is lifted.
    */
   public final void pointerReleased(int x, int y) {
      MenuController.handleTouch(x, y, true);
      if(screenState == 3 && gameScreen != null) {
         gameScreen.handlePointer(-1, -1);
      }

   }

   /**
    * Forwards the same way as a press, without the vibration.
    */
   public final void pointerDragged(int x, int y) {
      MenuController.handleTouch(x, y, false);
      if(screenState == 3 && gameScreen != null) {
         gameScreen.handlePointer(x, y);
      }

   }

   /**
    * Number keys 2, 4, 5, 6 and 8 map straight to UP, LEFT, FIRE, RIGHT and DOWN, and pound, star,
    * 7 and 9 map to 0, whatever getGameAction would say; -7 passes through as its own code. Other
    * codes go to getGameAction, and if that throws for an invalid code the action stays 0.
    */
   private int mapKeyToAction(int keyCode) {
      int action = 0;
      switch(keyCode) {
      case -7:
         action = -7;
         break;
      case KEY_POUND:
      case KEY_STAR:
      case KEY_NUM7:
      case KEY_NUM9:
         action = 0;
         break;
      case KEY_NUM2:
         action = UP;
         break;
      case KEY_NUM4:
         action = LEFT;
         break;
      case KEY_NUM5:
         action = FIRE;
         break;
      case KEY_NUM6:
         action = RIGHT;
         break;
      case KEY_NUM8:
         action = DOWN;
         break;
      default:
         try {
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
            ;
         }
      }

      return action;
   }

   /**
    * Returns the trimmed property, or null when the property is missing, because trim() on the
    * null result throws and is caught.
    */
   private static String getSystemProperty(String key) {
      try {
         String value = System.getProperty(key);
         return value.trim();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * savedState -1 means no language has been chosen yet, so the first entry of languageCodes is
    * used.
    */
   public static String getLanguageCode() {
      return App.savedState != -1?languageCodes[App.savedState]:languageCodes[0];
   }

   private String getAppProperty(String key) {
      return app.getAppProperty(key);
   }

   /**
    * Quits the app after the request whether or not it succeeded; connection and security failures
    * are ignored.
    */
   private void platformRequest(String url) {
      try {
         app.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
         ;
      } catch (SecurityException e) {
         ;
      }

      App.quitApp();
   }
}
