/*
 * Acts as the MIDlet entry point and holds the game's shared static state. The constructor shows
 * the first MScreen screen. startApp's setup runs only once `isStarted` is true and `app` is still
 * null, which `resumeToMIDlet` arranges. That setup reads application properties, restores the
 * saved profile from the record store and makes a GameCanvas current. All sound goes through one
 * `currentPlayer`, which is rebuilt from cached MIDI byte streams for each request. `run` performs
 * the network sync with SyncClient and signals completion through `runFinished`.
 */
import com.mbizglobal.MoMIDlet;
import com.mbizglobal.ui.MScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so other classes read and write it directly through App rather than
 * through the single instance kept in `app`.
 */
public final class App extends MoMIDlet implements Runnable, PlayerListener, GameConfig {

    public static App app;

    /**
     * Set from the AUDL application property; a missing property or any value other than exactly
     * "true" leaves it false.
     */
    boolean audlEnabled = false;

    public static int lng;

    //load
    public static boolean isLoaded;
    public static int loadingProgress;

    public static BitmapFont font;
    public static BitmapFont font2;
    public static BitmapFont font1;
    public static BitmapFont font3;
    public static BitmapFont fontheader;
    public static Display disp;

    static TextEntry nameEntry = new TextEntry();
    /**
     * Record store that holds the whole profile as a single record, written by storeUserProfile
     * and read back by restoreUserProfile.
     */
    private static String storeName = "PacmanCEJ2ME";

    static byte soundOption = 0;
    static byte vibrationOption = 0;
    static byte saveFlag = 0;
    static byte saveMode = 0;
    /**
     * Persisted as six consecutive ints right after the three name strings; resetProfile zeroes
     * all of them.
     */
    static int[] profileScores = new int[6];

    static byte[] profileBytes = new byte[12];
    /**
     * Cleared by resetProfile but not written to the record store, so its contents do not survive
     * a restart.
     */
    static byte[] profileKeys = new byte[12];
    static boolean quitting = false;
    private static Date dayDate;
    private static Calendar dayCalendar;
    /**
     * Holds the current time in milliseconds only briefly; startApp then replaces it with the
     * start of today, in seconds.
     */
    static long dayStamp;
    /**
     * Ranking tables sized for 50 entries; names and scores are paired by index.
     */
    static String[] rankingNames = new String[50];
    static int[] rankingScores = new int[50];

    static int ownRank = 0;
    static int pausedFlagA = 0;
    static int rankingCount = 0;
    static int rankingSlot = 0;
    static int rankingSection = 0;
    static boolean demoActive = false;
    static boolean renamePending = false;
    static boolean noSaveData = false;
    static boolean askToConnect = true;
    static boolean runFinished = false;
    static int ownScore = 0;
    private static String langPackKey = "NAMCO-LANG-PACK";
    static String langPack = "";
    /**
     * Persisted as the last int of the profile record; -1 is its value when nothing has been
     * saved.
     */
    static int savedState = -1;
    static String pendingText = "";
    static String demoTimeKey = "DemoTime";
    private static String hiscoreKey = "NAMCO-HISCORE-HTML";

    static int idleTimeout = 60000;
    static boolean unusedFlagA = false;
    static boolean gameModeFlag = false;
    /**
     * Cleared in startApp when either the Mg-Impl or the Mg-navigation property is missing or
     * empty.
     */
    static boolean implAvailable = true;
    private static String leaderboardKey = "NAMCO-LEADERBOARD";
    static boolean leaderboardEnabled = true;
    private static String vendorKey = "NAMCO-VENDOR";
    static String vendorName = "";
    static String appVersion;

    public static int MY_FRAME_RATE = 24;
    public static int myRefesh = 0;
    public static MScreen mscreen = null;
    public static boolean isStarted = false;
    public static boolean isLibVibra = false;
    public static int timeVibra = 0;
    public static int mlife = 0;
    private static boolean unusedFlagB = false;

    public static final int SOUND_VOLUME_LEVELS = 2;
    public static boolean sndEnableMusic = true;
    public static boolean sndEnableSfx = true;
    public static int sndVol = 1;
    /**
     * The only player that is ever active: playSound closes the previous one before creating the
     * next, and stopSound closes it and sets it to null.
     */
    private static Player currentPlayer;
    /**
     * -1 means nothing is playing. Id 0 is a looping track, and a new request for 0 is ignored
     * while 0 is still current.
     */
    static int currentSoundId = -1;
    private static boolean soundSuspended = false;
    private static boolean unusedFlagC = false;
    private static Player[] players = null;
    /**
     * One stream per sound id, 0 to 31, filled by initSounds; playSound resets it before each use
     * so the same bytes can be played again.
     */
    private static InputStream[] soundStreams;
    private static boolean unusedFlagD = false;
    /**
     * Only ever set to true in this file, by addDelayedSound.
     */
    private static boolean delayedSoundPending = false;
    public boolean isPauseSD = false;
    public static long timeDemo = 3000L;
    public static long pauseTime = 0L;
    public static long resumeTime = 0L;
    public static long startTime = 0L;
    public static long endTime = 0L;
    public static boolean isEnterLib = false;
    public static boolean isRefesh = false;
    public static boolean isStartTimeDemo = false;

    public App() {
        (mscreen = new MScreen(this)).showFirstScreen();
    }

    public final void startApp() {
        // `app` is assigned here, so later calls skip the setup; the body also waits until
        // `isStarted` has been set by resumeToMIDlet.
        if (app == null && isStarted) {
            app = this;
            timeVibra = getVibrationTime();
            try {
                // A missing property makes `getAppProperty` return null, and the resulting
                // NullPointerException is caught, which leaves the flag false.
                isLibVibra = getAppProperty("MVIBRATE").equals(new String("true"));
            } catch (Exception ex2) {
                isLibVibra = false;
            }
            langPack = getAppProperty(langPackKey);
            try {
                audlEnabled = getAppProperty("AUDL").equals(new String("true"));
            } catch (Exception ex3) {
                this.audlEnabled = false;
            }
            if (getAppProperty("Mg-Impl") == null || getAppProperty("Mg-Impl").equals(new String(""))) {
                implAvailable = false;
            }
            if (getAppProperty("Mg-navigation") == null || getAppProperty("Mg-navigation").equals(new String(""))) {
                implAvailable = false;
            }
            // The leaderboard is turned off only when the property is exactly "no"; a missing
            // property keeps it enabled.
            if (getAppProperty(leaderboardKey) != null && getAppProperty(leaderboardKey).equals(new String("no"))) {
                leaderboardEnabled = false;
            }
            if (getAppProperty(vendorKey) != null) {
                vendorName = getAppProperty(vendorKey);
            }
            appVersion = getAppProperty("MIDlet-Version");
            try {
                // A profile that cannot be read is ignored, and the field defaults stay in place.
                restoreUserProfile();
            } catch (Exception ex5) {
            }
            GameCanvas.nextScreenState = 0;
            ResourceTable.init();
            // `Display.getDisplay` needs the MIDlet, so this must run after `app` is assigned
            // above.
            disp = Display.getDisplay(App.app);
            disp.setCurrent(new GameCanvas(true, this));
            SyncClient.load();
            SyncClient.serverUrl = getAppProperty(hiscoreKey);
            // For example, if startApp runs at 14:30:25 local time, the calendar is moved to
            // 00:00:01 of the same day. dayStamp becomes that instant in whole seconds, and the
            // division truncates the milliseconds that are left uncleared.
            dayStamp = System.currentTimeMillis();
            dayDate = new Date(dayStamp);
            (dayCalendar = Calendar.getInstance()).setTime(dayDate);
            dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
            dayCalendar.set(Calendar.MINUTE, 0);
            dayCalendar.set(Calendar.SECOND, 1);
            dayDate = dayCalendar.getTime();
            dayStamp = dayDate.getTime() / 1000L;
            // restoreUserProfile turns a stored null uid into "", so it is changed back to null
            // here; run then registers instead of logging in.
            if (SyncClient.userUid != null && SyncClient.userUid.equals(new String(""))) {
                SyncClient.userUid = null;
            }
            // A missing or empty name means no usable profile was saved.
            if (SyncClient.newName == null) {
                noSaveData = true;
            }
            if (SyncClient.newName != null && SyncClient.newName.equals(new String(""))) {
                noSaveData = true;
            }
        }
    }

    /**
     * Same steps as pauseApp: during gameplay (screen state 3) it flags the game screen to pause
     * and marks it as just resumed, then silences audio.
     */
    public static void initPause() {
        if (GameCanvas.screenState == 3 && GameCanvas.gameScreen != null) {
            GameCanvas.gameScreen.pauseRequested = true;
            GameCanvas.gameScreen.justResumed = true;
        }
        stopSound();
    }

    protected final void pauseApp() {
        if (GameCanvas.screenState == 3 && GameCanvas.gameScreen != null) {
            GameCanvas.gameScreen.pauseRequested = true;
            GameCanvas.gameScreen.justResumed = true;
        }
        stopSound();
    }

    protected final void destroyApp(final boolean b) {
    }

    /**
     * The profile is saved before shutdown. Setting `GameCanvas.quit` makes any later playSound
     * call return at once.
     */
    public static void quitApp() {
        storeUserProfile();
        stopSound();
        GameCanvas.quit = true;
        if (App.app != null) {
            App.app.destroyApp(true);
            App.app.notifyDestroyed();
        }
    }

    /**
     * Clears scores and the two 12-byte arrays, then saves. The names, options and savedState are
     * left as they are and are saved unchanged.
     */
    public static void resetProfile() {
        profileScores[0] = 0;
        profileScores[1] = 0;
        profileScores[2] = 0;
        profileScores[3] = 0;
        profileScores[4] = 0;
        profileScores[5] = 0;
        for (int i = 0; i < 12; ++i) {
            profileBytes[i] = 0;
            profileKeys[i] = 0;
        }
        storeUserProfile();
    }

    /**
     * Record layout, in order: uid, newName and displayName as UTF strings (null written as ""),
     * six score ints, 12 raw profile bytes, the rename flag, four option bytes, and savedState.
     * With three empty names, the record is 6 + 24 + 12 + 1 + 4 + 4 = 51 bytes.
     */
    public static void storeUserProfile() {
        DataOutputStream dataOutputStream = null;
        RecordStore store = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            store = RecordStore.openRecordStore(storeName, true);
            String userUid;
            if (SyncClient.userUid != null) {
                userUid = SyncClient.userUid;
            } else {
                userUid = "";
            }
            dataOutputStream.writeUTF(userUid);
            String newName;
            if (SyncClient.newName != null) {
                newName = SyncClient.newName;
            } else {
                newName = "";
            }
            dataOutputStream.writeUTF(newName);
            String displayName;
            if (SyncClient.displayName != null) {
                displayName = SyncClient.displayName;
            } else {
                displayName = "";
            }
            dataOutputStream.writeUTF(displayName);
            dataOutputStream.writeInt(profileScores[0]);
            dataOutputStream.writeInt(profileScores[1]);
            dataOutputStream.writeInt(profileScores[2]);
            dataOutputStream.writeInt(profileScores[3]);
            dataOutputStream.writeInt(profileScores[4]);
            dataOutputStream.writeInt(profileScores[5]);
            dataOutputStream.write(profileBytes);
            dataOutputStream.writeBoolean(renamePending);
            dataOutputStream.writeByte(soundOption);
            dataOutputStream.writeByte(vibrationOption);
            dataOutputStream.writeByte(saveFlag);
            dataOutputStream.writeByte(saveMode);
            dataOutputStream.writeInt(savedState);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // In a new store the first record added gets id 1, so later saves overwrite that same
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            } else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            } catch (Throwable t2) {
            }
        }
    }

    /**
     * On an empty store only vibrationOption is set, to 1, and every other field keeps its default. If
     * reading fails partway, fields already read keep their new values and the rest keep their old
     * ones.
     */
    public static void restoreUserProfile() {
        DataInputStream dataInputStream = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                vibrationOption = 1;
                return;
            }
            // Fields are read back in exactly the order storeUserProfile writes them, so any
            // change to the layout must be made in both methods.
            dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            SyncClient.userUid = dataInputStream.readUTF();
            SyncClient.newName = dataInputStream.readUTF();
            SyncClient.displayName = dataInputStream.readUTF();
            profileScores[0] = dataInputStream.readInt();
            profileScores[1] = dataInputStream.readInt();
            profileScores[2] = dataInputStream.readInt();
            profileScores[3] = dataInputStream.readInt();
            profileScores[4] = dataInputStream.readInt();
            profileScores[5] = dataInputStream.readInt();
            dataInputStream.read(profileBytes);
            renamePending = dataInputStream.readBoolean();
            soundOption = dataInputStream.readByte();
            vibrationOption = dataInputStream.readByte();
            saveFlag = dataInputStream.readByte();
            saveMode = dataInputStream.readByte();
            savedState = dataInputStream.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Performs the network sync. An existing uid logs in; otherwise the player is registered under
     * newName and the returned uid is kept. Renaming, result upload and stats download are skipped
     * when `MenuScreen.menuState` is 1, and the upload and download also need a uid. `runFinished`
     * is set after the try block whether it completes or throws an Exception, so code waiting on
     * it can carry on.
     */
    public final void run() {
        try {
            if (SyncClient.userUid != null && !SyncClient.userUid.equals("")) {
                SyncClient.login(SyncClient.userUid);
            } else {
                SyncClient.userUid = SyncClient.register(SyncClient.newName);
            }
            if (MenuScreen.menuState != 1) {
                if (renamePending) {
                    SyncClient.changeName();
                    renamePending = false;
                }
                if (SyncClient.userUid != null) {
                    SyncClient.sendResults();
                    SyncClient.getStats(App.rankingSlot, rankingSection, App.demoActive);
                }
            }
        } catch (Exception ex) {
        }
        App.runFinished = true;
    }

    public static void vibrate(final int n) {
        // The argument is ignored; the length always comes from timeVibra. vibrationOption is used as
        // an index into vibrationOptionTextIds, so it must be within that table.
        if (GameConfig.vibrationOptionTextIds[vibrationOption] != 134) {
            App.disp.vibrate(App.timeVibra);
        }
    }

    /**
     * Runs only on the first call, while `players` is null. Sound id i comes from resource 438 +
     * i, so sound 5 is resource 443. All 32 resources are flagged first, then loaded together by
     * loadPending, then wrapped as streams.
     */
    public static final void initSounds() {
        if (App.players == null) {
            App.players = new Player[32];
            App.soundStreams = new InputStream[32];
            for (int i = 0; i < 32; ++i) {
                ResourceTable.setFlag(i + 438, 1);
            }
            ResourceTable.loadPending();
            for (int i = 0; i < 32; ++i) {
                App.soundStreams[i] = new ByteArrayInputStream(ResourceTable.getData(i + 438));
                ResourceTable.addFlag(i + 438, 1);
            }
            System.currentTimeMillis();
        }
    }

    public static final void createSoundsFromDataStreams() {
    }

    public static final void pauseMusic() {
        stopSound();
    }

    /**
     * Ids 32 and above, and any exception during setup, end in stopSound. The music or effects
     * flag decides whether an id plays. With `sndVol` at 0, the id is still recorded and the old
     * player is closed, but nothing new starts. Example: playSound(21) with music enabled closes
     * the current player, builds a MIDI player from stream 21 and loops it without end.
     */
    public static final void playSound(int soundId) {
        if (GameCanvas.quit) {
            return;
        }
        if (soundId < 32) {
            try {
                // These ids are music tracks, which loop; the rest are effects
                boolean isMusic = false;
                if (soundId == 0 || soundId == 21 || soundId == 23 || soundId == 28) {
                    isMusic = true;
                }
                if ((App.currentSoundId != 0 || soundId != 0)
                        && ((isMusic && App.sndEnableMusic) || (!isMusic && App.sndEnableSfx))) {
                    App.currentSoundId = soundId;
                    if (App.currentPlayer != null) {
                        App.currentPlayer.close();
                        Thread.yield();
                        App.currentPlayer = null;
                        Thread.yield();
                    }
                    if (App.sndVol != 0) {
                        App.currentPlayer = App.players[soundId];
                        App.soundStreams[soundId].reset();
                        Thread.yield();
                        (App.currentPlayer = Manager.createPlayer(App.soundStreams[soundId], "audio/midi")).realize();
                        Thread.yield();
                        App.currentPlayer.addPlayerListener(App.app);
                        App.currentPlayer.prefetch();
                        if (isMusic) {
                            App.currentPlayer.setLoopCount(-1);
                        }
                        App.currentPlayer.start();
                    }
                }
                return;
            } catch (Exception ex) {
            }
        }
        stopSound();
    }

    static boolean isSoundPlaying() {
        boolean playing = false;
        if (App.currentPlayer != null) {
            playing = (App.currentPlayer.getState() == Player.PREFETCHED);
        }
        return playing;
    }

    /**
     * Close errors are ignored. The id is reset to -1 so that a following playSound(0) is not
     * skipped as a repeat.
     */
    public static final void stopSound() {
        try {
            if (App.currentPlayer != null) {
                App.currentPlayer.close();
                Thread.yield();
            }
        } catch (Exception ex) {
        }
        App.currentPlayer = null;
        Thread.yield();
        App.currentSoundId = -1;
    }

    public static final void switchSound() {
        stopSound();
        // Sets both flags to the same value: if either was on, both turn off; if both were off,
        // both turn on.
        App.sndEnableSfx = (App.sndEnableMusic = !(App.sndEnableSfx | App.sndEnableMusic));
    }

    public static final void unpauseMusic() {
    }

    public static final void destroySounds() {
        stopSound();
        if (App.players != null) {
            for (int i = 0; i < 32; ++i) {
                if (App.players[i] != null) {
                    App.players[i].close();
                }
            }
        }
    }

    /**
     * The argument is ignored; only the pending flag is set.
     */
    public static final void addDelayedSound(final int n) {
        if (!App.delayedSoundPending) {
            App.delayedSoundPending = true;
        }
    }

    /**
     * When audio is lost, it notes whether track 0 was playing. When audio returns, it stops the
     * player and queues a delayed sound, but only if track 0 had been playing.
     */
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event == "deviceUnavailable") {
            App.soundSuspended = (App.currentSoundId == 0);
            stopSound();
        } else if (event == "deviceAvailable" && App.soundSuspended) {
            App.soundSuspended = false;
            stopSound();
            addDelayedSound(0);
        }
    }

    /**
     * Plays sound 14 for true and 13 for false, and only when `soundOption` is nonzero.
     */
    public static void selectSound(final boolean b) {
        if (App.soundOption != 0) {
            playSound(b ? 14 : 13);
        }
    }

    public static void changeSound() {
    }

    public final void setMenuText() {
    }

    /**
     * Menu events, screen changes and commands are passed straight to `mscreen`.
     */
    public final void eventAction(final int n, final String s) {
        mscreen.eventAction(n, s);
    }

    public final void show(final int n) {
        mscreen.show(n);
    }

    public final void commandAction(final Command command) {
        mscreen.commandAction(command);
    }

    public static void billingStart() {
        mscreen.start();
    }

    /**
     * Clears every demo timer and the started flag so that the next demo timing starts from zero.
     */
    public static void initTimeDemo() {
        App.pauseTime = 0L;
        App.resumeTime = 0L;
        App.startTime = 0L;
        App.endTime = 0L;
        App.isStartTimeDemo = false;
    }

    /**
     * The first call sets `isStarted`, which lets startApp's setup run. Later calls show the
     * existing canvas again, and the guard in startApp then skips the setup. The menu is entered
     * only when the game mode is 1.
     */
    public final void resumeToMIDlet() {
        App.myRefesh = 5;
        App.gameModeFlag = (getGameMode() != 1);
        if (!App.isStarted) {
            App.isStarted = true;
        } else {
            App.disp.setCurrent(GameCanvas.instance);
        }
        startApp();
        if (!App.gameModeFlag) {
            MenuScreen.enterScreen();
        }
    }
}
