/*
 * Runs every screen of the game on one canvas. A worker thread measures elapsed time into
 * frameDelta, calls updateState, then repaints and waits for the paint before sleeping out the
 * rest of a 32 ms frame. Each screen is a numbered state with enter, exit, update and draw
 * methods. A nonzero update result runs exitState, and the matching enterState runs on the
 * following update, while paint draws nothing in between. Key events become static flags that
 * updates read and clear. Enter methods mark image indices in loadFlags and call loadAssets, which
 * reads them from the "/o" pack while a progress bar is painted; loadTrack turns a track record
 * into a Track.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The constructor must run before any static helper that reaches the canvas, since
 * advanceProgress, readResource, loadAssets and readTextLines go through the static instance
 * field.
 */
public class RallyCanvas extends GameCanvas implements Runnable {
  public static EdgeRally game;
  /**
   * Clearing this field is the only stop signal: run checks it before each frame and then calls
   * destroyApp once the loop ends.
   */
  public volatile Thread thread = null;
  /**
   * Selects which '/'-separated variant readTextLines keeps inside a bracketed group; 0 keeps the
   * first variant.
   */
  public byte versionFlag;
  /**
   * Key flags are set by the event callbacks and read and cleared by the update methods.
   * keyPressed clears all of them first, so besides anyKeyPressed at most one flag is set at a
   * time.
   */
  public static boolean anyKeyPressed;
  public static boolean upPressed;
  public static boolean downPressed;
  public static boolean leftPressed;
  public static boolean rightPressed;
  public static boolean firePressed;
  public static boolean leftSoftPressed;
  public static boolean rightSoftPressed;
  public static boolean backPressed;
  public static boolean menuPressed;
  public static boolean gameAPressed;
  public static boolean hashPressed;
  /**
   * When false, key releases are ignored, so a press stays set until an update clears it; the main
   * menu runs in this mode.
   */
  public static boolean keysEnabled = true;
  public static long lastFrameTime;
  /**
   * Start point for isWaiting timeouts and for the menu slide-in animations; screen entries and
   * menu page changes reset it.
   */
  public static long lastInputTime;
  public static long lastStateTime;
  /**
   * Length of the last frame in 1/1024 second units, clamped to 32..127; timers, banner slides and
   * the race update scale by it.
   */
  public static int frameDelta;
  /**
   * The play area is a 176x208 panel centred on the screen, shrunk to 176x125 during a race;
   * screen drawing is clipped to it.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;
  public static int panelCenterX;
  public static int panelCenterY;
  public static RallyCanvas instance;
  /**
   * progressValue counts finished loading steps up to progressMax. After endProgress it holds 127
   * as a marker, so the next paint clears the screen once.
   */
  public static boolean progressVisible;
  public static int progressValue;
  public static int progressMax;
  public static int barX;
  public static int barY;
  public static int barWidth;
  public static int barHeight;
  /**
   * showPauseMenu is the plain pause overlay toggled by '#', and pauseMenuOpen is the quit
   * question opened by the right soft key. repaintPause asks for one full scene redraw under a
   * newly opened overlay.
   */
  public static boolean pauseMenuOpen;
  public static boolean showPauseMenu;
  public static boolean repaintPause;
  /**
   * Set when the canvas is hidden or shown; the next paint fills the whole screen black before
   * drawing.
   */
  public static boolean needsRepaint = false;
  public static boolean alphaSupported = false;
  /**
   * Screen code. Codes 1 to 8 dispatch to the title, main menu, race, lost, results, loading,
   * splash and language handlers, and the game starts at 7.
   */
  public byte state = 7;
  /**
   * Nonzero between exitState of the old screen and enterState of the new one; paint skips screen
   * drawing while it is set.
   */
  public byte transitionPhase;
  public static boolean paused = false;
  /**
   * Timed race overlay: overlayTimer advances by frameDelta until it reaches overlayDuration.
   * overlayFlash makes it blink, and the credits page also uses it as a one-shot request to clear
   * the screen.
   */
  public static int overlayType;
  public static int overlayTimer;
  public static int overlayDuration;
  public static boolean overlayVisible;
  public static boolean overlayFlash;
  public static String statusText;
  /**
   * messageTable selects the text table that messageIndex points into on the results screen: 0 for
   * welcomeTexts, 1 for praiseTexts.
   */
  public static int messageTable;
  public static int messageIndex;
  /**
   * Shared buffer for names read by readString; each caller empties it after use, because
   * readString appends.
   */
  public static StringBuffer scratchBuffer = new StringBuffer(32);
  /**
   * High-score row reached by the last race. A value below 3 makes the main menu open on the score
   * page and highlights that row.
   */
  public static byte recordRank;
  /**
   * Screen positions of the 20 credits stars, filled by updateCredits and drawn by drawCredits.
   */
  public int[] projectedX;
  public int[] projectedY;
  /**
   * In this class these four counters only drive the credits stars and colour bands. roadPhase and
   * roadDistance grow without wrapping and are wrapped only after being combined into a phase.
   */
  public int roadPhase;
  public int roadDistance;
  public int curvePhase;
  public int offsetIndex;
  /**
   * Race clock in the same units as frameDelta; raceTime >> 10 gives whole seconds.
   */
  public static int raceTime;
  public static Track track;
  public static PlayerCar playerCar;
  public static RacerCar[] opponents;
  public static boolean soundOn;
  public static SoundManager soundManager;
  public static boolean vibratorOn = true;
  public static GlyphText hudText;
  public static GlyphText medalBadge;
  public static PixelImage uiSprite;
  public static PixelImage actionSprite;
  public static PixelImage driverSprite;
  public static PixelImage otherSprite;
  public static PixelImage titleSprite;
  public static PixelImage pointerSprite;
  public static PixelImage arrowSprite;
  public static PixelImage barSprite;
  public static PixelImage carSprite;
  public static PixelImage helperSprite;
  public static PixelImage cockpitSprite;
  public static PixelImage handsSprite;
  public static PixelImage cleanerSprite;
  /**
   * menuStage 0 to 7 are the pages browsed with left and right, 10 is the track carousel and 11
   * the quit question. selectedItem is the vertical choice inside the current page.
   */
  public static short menuStage;
  public static short selectedItem;
  /**
   * Arrow bounce offsets cycling 0..3. blinkA moves the left/right arrows and blinkB the up/down
   * ones, depending on the last kind of move.
   */
  public short blinkA;
  public short blinkB;
  /**
   * True after a vertical move and false after a horizontal one; it keeps its value across frames.
   */
  public boolean movedThisFrame;
  /**
   * Warning icon code 0..7 set by updateBendSign; 0 shows no sign.
   */
  public byte bendSign;
  /**
   * Phase counter reused by the race banner, the results pages and drawRaceDialog.
   */
  public byte raceStage;
  /**
   * Top of the sliding race banner in 8-bit fixed point; -4352 is y = -17, above the screen, which
   * counts as hidden.
   */
  public int hudY;
  /**
   * RGB rows for medal values 3, 2 and 1 in that order, indexed by setMedalColor as 3 - medal.
   */
  public short[][] medalColors = { { 255, 255, 32 }, { 220, 220, 220 }, { 255, 122, 32 } };
  /**
   * Commentary codes for the strip under the race panel: nextEvent is requested, currentEvent is
   * on screen, and -1 means none.
   */
  public static short nextEvent;
  public static short currentEvent;
  /**
   * Parallel to GameData.imageNames: loadFlags marks the images a screen needs, and sprites caches
   * decoded images at the same index.
   */
  public static PixelImage[] sprites = new PixelImage[GameData.imageNames.length];
  public static boolean[] loadFlags = new boolean[GameData.imageNames.length];
  /**
   * Track records per track group (track index >> 1); currentData is the record being parsed and
   * readPos is the cursor into it.
   */
  public byte[] currentData;
  public byte[] trackDataA;
  public byte[] trackDataB;
  public byte[] trackDataC;
  public int readPos;
  /**
   * Reusable 32x32 ARGB tile that drawTiledRect recolours before each use.
   */
  public static PixelImage tileSprite = new PixelImage(32, 32);
  /**
   * Cumulative end offsets of each credits line in creditsText, as returned by readTextLines.
   */
  public int[] creditsLineEnds;
  public String creditsText;
  /**
   * Phase step between the seven credits colour bands, one fiftieth of a full turn.
   */
  public static final int starStep = Track.angleSteps / 50;
  public boolean creditsShown;
  public PixelImage starSprite;
  /**
   * Offset of the first credits line below the top of the 120-pixel window; it starts at 120 and
   * decreases as the text scrolls.
   */
  public int creditsY;
  /**
   * Flips on every update so the credits scroll one pixel every second frame.
   */
  public boolean toggleTick;
  public int creditsHeight;
  public short scrollOffset;
  public short scrollLimit;
  public int padding = 96;

  /**
   * While paused the run loop skips updates and painting. Keys are cleared so none stays set while
   * the canvas is hidden.
   */
  protected final void hideNotify() {
    clearKeys();
    RallyCanvas.paused = true;
    RallyCanvas.needsRepaint = true;
  }

  /**
   * On return to a race that is not already showing the quit question, the pause overlay opens, so
   * play does not go on unseen.
   */
  protected final void showNotify() {
    clearKeys();
    RallyCanvas.paused = false;
    RallyCanvas.needsRepaint = true;
    if (state == 3 && !pauseMenuOpen) {
      RallyCanvas.showPauseMenu = true;
      RallyCanvas.repaintPause = true;
    }
  }

  /**
   * Recentres the fixed panel, with the subtraction binding before the shift. For a 240x320
   * screen: panelX = (240 - 176) >> 1 = 32, panelY = (320 - 208) >> 1 = 56, centre (120, 160). The
   * 160-pixel bar then sits at x 40, y 316.
   */
  protected void sizeChanged(int width, int height) {
    RallyCanvas.screenWidth = width;
    RallyCanvas.screenHeight = height;
    RallyCanvas.panelWidth = 176;
    RallyCanvas.panelHeight = 208;
    RallyCanvas.panelX = RallyCanvas.screenWidth - RallyCanvas.panelWidth >> 1;
    RallyCanvas.panelY = RallyCanvas.screenHeight - RallyCanvas.panelHeight >> 1;
    RallyCanvas.panelCenterX = RallyCanvas.panelX + (RallyCanvas.panelWidth >> 1);
    RallyCanvas.panelCenterY = RallyCanvas.panelY + (RallyCanvas.panelHeight >> 1);
    RallyCanvas.barWidth = RallyCanvas.panelWidth - 16;
    RallyCanvas.barHeight = 2;
    RallyCanvas.barX = RallyCanvas.panelCenterX - (RallyCanvas.barWidth >> 1);
    RallyCanvas.barY = RallyCanvas.screenHeight - RallyCanvas.barHeight - 2;
  }

  /**
   * Repeats the sizeChanged layout for the current size, loads the save and enters the splash
   * directly, without a transition frame.
   */
  public RallyCanvas(EdgeRally app) {
    super(false);
    setFullScreenMode(true);
    RallyCanvas.game = app;
    RallyCanvas.lastFrameTime = System.currentTimeMillis();
    RallyCanvas.screenWidth = getWidth();
    RallyCanvas.screenHeight = getHeight();
    RallyCanvas.panelWidth = 176;
    RallyCanvas.panelHeight = 208;
    RallyCanvas.panelX = RallyCanvas.screenWidth - RallyCanvas.panelWidth >> 1;
    RallyCanvas.panelY = RallyCanvas.screenHeight - RallyCanvas.panelHeight >> 1;
    RallyCanvas.panelCenterX = RallyCanvas.panelX + (RallyCanvas.panelWidth >> 1);
    RallyCanvas.panelCenterY = RallyCanvas.panelY + (RallyCanvas.panelHeight >> 1);
    RallyCanvas.progressVisible = false;
    RallyCanvas.instance = this;
    RallyCanvas.barWidth = RallyCanvas.panelWidth - 16;
    RallyCanvas.barHeight = 2;
    RallyCanvas.barX = RallyCanvas.panelCenterX - (RallyCanvas.barWidth >> 1);
    RallyCanvas.barY = RallyCanvas.screenHeight - RallyCanvas.barHeight - 2;
    RallyCanvas.recordRank = 3;
    GameData.load();
    // A stored 0 means on; the menu writes 0 when enabling and 1 when disabling.
    RallyCanvas.soundOn = GameData.readByte(GameData.soundOffset) == 0;
    RallyCanvas.vibratorOn = GameData.readByte(GameData.vibratorOffset) == 0;
    enterState(state);
    if (Display.getDisplay(app).numAlphaLevels() > 16) RallyCanvas.alphaSupported = true;
  }

  public void startThread() {
    (thread = new Thread(this)).start();
  }

  /**
   * Only clears the reference. The loop sees it at its next check, so the current frame completes
   * before destroyApp runs.
   */
  public void stopThread() {
    thread = null;
  }

  /**
   * Stores max - 1 as the bar divisor, so the bar is full once progressValue reaches max - 1,
   * where advanceProgress stops counting.
   */
  public static void beginProgress(int max) {
    RallyCanvas.progressVisible = true;
    RallyCanvas.progressValue = 0;
    RallyCanvas.progressMax = max - 1;
  }

  /**
   * Forces a synchronous repaint so the bar moves while loading blocks the game thread inside an
   * enter handler.
   */
  public static synchronized void advanceProgress() {
    if (RallyCanvas.progressValue < RallyCanvas.progressMax) RallyCanvas.progressValue++;
    RallyCanvas.instance.repaint(0, 0, RallyCanvas.screenWidth, RallyCanvas.screenHeight);
    RallyCanvas.instance.serviceRepaints();
  }

  /**
   * 127 is a marker: when paint sees it with the bar hidden, it clears the screen once and resets
   * the value to 0.
   */
  public static void endProgress() {
    RallyCanvas.progressValue = 127;
    RallyCanvas.progressVisible = false;
  }

  public synchronized void run() {
    try {
      while (thread != null) {
        if (!paused) {
          long now;
          // Milliseconds are scaled by 1024/1000. A 40 ms frame gives (40 << 10) / 1000 = 40, a
          // 200 ms stall gives 204 and is capped at 127, and a 16 ms frame is raised to 32.
          RallyCanvas.frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameTime << 10) / 1000;
          if (RallyCanvas.frameDelta > 127) RallyCanvas.frameDelta = 127;
          if (RallyCanvas.frameDelta < 32) RallyCanvas.frameDelta = 32;
          lastFrameTime = now;
          // The update runs before the repaint, and serviceRepaints blocks until paint returns, so
          // drawing never overlaps the next update.
          updateState();
          repaint(0, 0, getWidth(), getHeight());
          serviceRepaints();
          // elapsed counts the update and paint since lastFrameTime was taken, so each frame lasts
          // at least 32 ms; for example 20 ms of work is followed by a 12 ms sleep.
          long elapsed = System.currentTimeMillis() - lastFrameTime;
          int frameTime = 32;
          if (elapsed < frameTime) Thread.currentThread().sleep(frameTime - elapsed);
          Thread.yield();
        }
      }
    } catch (InterruptedException ex) {
      System.out.println(ex.toString());
    }
    // Reached once stopThread has cleared the thread field, or after an interrupt ends the loop.
    RallyCanvas.game.destroyApp(true);
  }

  /**
   * True as soon as fire or either soft key is set, or once more than the given number of seconds
   * have passed since lastInputTime. Screens use it to move on by key or by timeout.
   */
  public boolean isWaiting(int seconds) {
    if (RallyCanvas.firePressed || RallyCanvas.leftSoftPressed || RallyCanvas.rightSoftPressed || System.currentTimeMillis() - RallyCanvas.lastInputTime > seconds * 1000) return true;
    return false;
  }

  /**
   * anyKeyPressed follows the latest event for any key. Code -7 sets the right soft-key flag, -6
   * the left one and the pound key hashPressed. Other codes go through getGameAction, and a code
   * with no mapped action changes only anyKeyPressed.
   */
  public void setKeyState(int keyCode, boolean pressed) {
    RallyCanvas.anyKeyPressed = pressed;
    switch (keyCode) {
      case -7:
        RallyCanvas.rightSoftPressed = pressed;
        return;
      case -6:
        RallyCanvas.leftSoftPressed = pressed;
        return;
      case KEY_POUND:
        RallyCanvas.hashPressed = pressed;
        return;
      default:
        switch (getGameAction(keyCode)) {
          case UP:
            RallyCanvas.upPressed = pressed;
            return;
          case LEFT:
            RallyCanvas.leftPressed = pressed;
            return;
          case RIGHT:
            RallyCanvas.rightPressed = pressed;
            return;
          case DOWN:
            RallyCanvas.downPressed = pressed;
            return;
          case FIRE:
            RallyCanvas.firePressed = pressed;
            return;
          case GAME_A:
            RallyCanvas.gameAPressed = pressed;
            break;
          default:
            break;
        }
        return;
    }
  }

  /**
   * Clearing first means a new press cancels any flag still set from another key.
   */
  protected void keyPressed(int keyCode) {
    clearKeys();
    setKeyState(keyCode, true);
  }

  /**
   * While keysEnabled is false, releases are ignored, so a press lasts until updateMainMenu clears
   * it after acting once.
   */
  protected void keyReleased(int keyCode) {
    if (RallyCanvas.keysEnabled) {
      clearKeys();
      setKeyState(keyCode, false);
    }
  }

  public static void clearKeys() {
    RallyCanvas.rightSoftPressed = false;
    RallyCanvas.leftSoftPressed = false;
    RallyCanvas.backPressed = false;
    RallyCanvas.menuPressed = false;
    RallyCanvas.firePressed = false;
    RallyCanvas.upPressed = false;
    RallyCanvas.downPressed = false;
    RallyCanvas.leftPressed = false;
    RallyCanvas.rightPressed = false;
    RallyCanvas.gameAPressed = false;
    RallyCanvas.hashPressed = false;
    RallyCanvas.anyKeyPressed = false;
  }

  /**
   * After the screen's enter handler, stamps lastStateTime and drops pending keys, so the new
   * screen does not react to the key that opened it.
   */
  public void enterState(int newState) {
    switch (newState) {
      case 1:
        enterTitle();
        break;

      case 2:
        enterMainMenu();
        break;

      case 3:
        loadRaceScene();
        break;

      case 4:
        enterLost();
        break;

      case 5:
        enterResults();
        break;

      case 6:
        // no language chosen yet: show the language list first
        if (GameData.saveData[GameData.languageOffset] == 0) {
          // state is rewritten because updateState had already stored 6; the language screen later
          // returns 6 to reach the loading screen.
          state = 8;
          enterLanguage();
          break;
        }
        enterLoading();
        break;

      case 7:
        enterSplash();
        break;

      case 8:
        enterLanguage();
        break;

      default:
        break;
    }
    RallyCanvas.lastStateTime = System.currentTimeMillis();
    clearKeys();
  }

  public void exitState(int oldState) {
    switch (oldState) {
      case 1:
        exitTitle();
        return;

      case 2:
        exitMainMenu();
        return;

      case 3:
        unloadRaceScene();
        return;

      case 4:
        exitLost();
        return;

      case 5:
        exitResults();
        return;

      case 6:
        exitLoading();
        return;

      case 7:
        exitSplash();
        return;

      case 8:
        exitLanguage();
        break;

      default:
        break;
    }
  }

  public void paint(Graphics graphics) {
    if (RallyCanvas.needsRepaint) {
      RallyCanvas.needsRepaint = false;
      fillScreen(graphics, 0, 0, 0);
    }
    graphics.setFont(GameData.bigFont);
    if (RallyCanvas.screenWidth <= 128) graphics.setFont(GameData.bigFont); else graphics.setFont(GameData.smallFont);
    graphics.setFont(GameData.smallFont);
    // Screen drawing is clipped to the panel; handlers that paint outside it set their own clip
    // and restore this one.
    graphics.setClip(RallyCanvas.panelX, RallyCanvas.panelY, RallyCanvas.panelWidth, RallyCanvas.panelHeight);
    // Nothing is drawn for a screen during a transition frame, because its images are loaded only
    // when enterState runs on the next update.
    if (transitionPhase == 0) {
      switch (state) {
        case 1:
          drawTitle(graphics);
          break;

        case 2:
          drawMainMenu(graphics);
          break;

        case 3:
          drawRaceScene(graphics);
          break;

        case 4:
          drawLost(graphics);
          break;

        case 5:
          drawResults(graphics);
          break;

        case 6:
          drawLoading(graphics);
          break;

        case 7:
          drawSplash(graphics);
          break;

        case 8:
          drawLanguages(graphics);
          break;

        default:
          break;
      }
    }
    // While loading, only the bar is painted, over the whole screen: a blue box, then a black fill
    // of width progressValue * (barWidth - 1) / progressMax, for example 3 * 159 / 9 = 53 pixels.
    if (RallyCanvas.progressVisible) {
      graphics.setClip(0, 0, RallyCanvas.screenWidth, RallyCanvas.screenHeight);
      graphics.setColor(32, 32, 255);
      graphics.fillRect(RallyCanvas.barX, RallyCanvas.barY, RallyCanvas.barWidth, RallyCanvas.barHeight);
      graphics.drawRect(RallyCanvas.barX, RallyCanvas.barY, RallyCanvas.barWidth, RallyCanvas.barHeight);
      graphics.setColor(0);
      graphics.fillRect(RallyCanvas.barX + 1, RallyCanvas.barY + 1, RallyCanvas.progressValue * (RallyCanvas.barWidth - 1) / RallyCanvas.progressMax, RallyCanvas.barHeight - 1);
      graphics.setClip(RallyCanvas.panelX, RallyCanvas.panelY, RallyCanvas.panelWidth, RallyCanvas.panelHeight);
      return;
    }
    if (RallyCanvas.progressValue == 127) {
      RallyCanvas.progressValue = 0;
      fillScreen(graphics, 0, 0, 0);
    }
  }

  public synchronized void updateState() {
    // The frame after a screen change runs only the new screen's enter handler; its update runs
    // from the frame after that.
    if (transitionPhase != 0) {
      enterState(state);
      transitionPhase = 0;
    } else {
      byte next = 0;
      switch (state) {
        case 1:
          next = updateTitle();
          break;

        case 2:
          next = updateMainMenu();
          break;

        case 3:
          next = updateRaceScene();
          break;

        case 4:
          next = updateLost();
          break;

        case 5:
          next = updateResults();
          break;

        case 6:
          next = updateLoading();
          break;

        case 7:
          next = updateSplash();
          break;

        case 8:
          next = updateLanguage();
          break;

        default:
          break;
      }
      // A nonzero result is the next screen code: the old screen is exited now and the new one
      // entered on the next update.
      if (next != 0) {
        transitionPhase = 1;
        exitState(state);
        state = next;
      }
    }
    // Soft-key presses count for a single update even if the key is still held.
    RallyCanvas.leftSoftPressed = false;
    RallyCanvas.rightSoftPressed = false;
  }

  /**
   * Loads only image 33, hides the bar and starts the 4-second timeout that updateSplash checks.
   */
  boolean enterSplash() {
    loadFlags[33] = true;
    loadAssets(null, 0);
    endProgress();
    actionSprite = sprites[33];
    lastInputTime = System.currentTimeMillis();
    return true;
  }

  /**
   * Clears the load marks and the reference; the decoded image stays cached in sprites.
   */
  void exitSplash() {
    clearLoaded();
    actionSprite = null;
  }

  /**
   * Widens the clip to the whole screen so the white fill covers the area outside the panel.
   */
  void drawSplash(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    fillScreen(graphics, 255, 255, 255);
    actionSprite.draw(graphics, 0, 0, panelCenterX - (actionSprite.width >> 1), panelCenterY - (actionSprite.height >> 1), actionSprite.width, actionSprite.height, 0);
  }

  byte updateSplash() {
    if (isWaiting(4)) {
      clearKeys();
      return 1;
    }
    return 0;
  }

  /**
   * Besides the two title images, creates the SoundManager and loads every music clip here. Later
   * screens only start and stop clips by their first GameData value.
   */
  boolean enterTitle() {
    loadFlags[31] = true;
    loadFlags[39] = true;
    loadAssets(null, 0);
    endProgress();
    actionSprite = sprites[31];
    uiSprite = sprites[39];
    lastInputTime = System.currentTimeMillis();
    soundManager = new SoundManager();
    soundManager.loadClip(GameData.unlockMidi[0], GameData.unlockMidi[1]);
    soundManager.loadClip(GameData.startMidi[0], GameData.startMidi[1]);
    soundManager.loadClip(GameData.endMidi[0], GameData.endMidi[1]);
    soundManager.loadClip(GameData.wonMidi[0], GameData.wonMidi[1]);
    soundManager.loadClip(GameData.lostMidi[0], GameData.lostMidi[1]);
    soundManager.loadClip(GameData.themeMidi[0], GameData.themeMidi[1]);
    soundManager.loadClip(GameData.mudSound[0], GameData.mudSound[1]);
    soundManager.loadClip(GameData.waterSound[0], GameData.waterSound[1]);
    return true;
  }

  void exitTitle() {
    clearLoaded();
    actionSprite = null;
    uiSprite = null;
  }

  /**
   * uiSprite is drawn twice, left of the panel centre with transform 0 and right of it with
   * transform 2, to make one picture twice as wide; actionSprite goes centred below it.
   */
  void drawTitle(Graphics graphics) {
    int y = panelCenterY - (uiSprite.height >> 1) - 1;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    fillScreen(graphics, 255, 255, 255);
    graphics.setClip(panelX, panelY, panelWidth, panelHeight);
    uiSprite.draw(graphics, 0, 0, panelCenterX - uiSprite.width, y - 4, uiSprite.width, uiSprite.height, 0);
    uiSprite.draw(graphics, 0, 0, panelCenterX, y - 4, uiSprite.width, uiSprite.height, 2);
    actionSprite.draw(graphics, 0, 0, panelCenterX - (actionSprite.width >> 1), y + uiSprite.height, actionSprite.width, actionSprite.height, 0);
  }

  /**
   * Leads to state 6, which enterState turns into the language list while no language is stored.
   */
  byte updateTitle() {
    if (isWaiting(4)) {
      clearKeys();
      return 6;
    }
    return 0;
  }

  boolean enterLoading() {
    // Marks every image from index 3 onward, so the first loadAssets pass below reads most of the
    // pack in one go.
    for (int i = 3; i < loadFlags.length; ++i) loadFlags[i] = true;
    // Each track record is read into currentData and kept in its own field. loadAssets fetches a
    // record only when currentData is null, so data already held is reused.
    currentData = trackDataA;
    loadAssets("race1", 0);
    trackDataA = currentData;
    currentData = trackDataB;
    loadAssets("race2", 0);
    trackDataB = currentData;
    currentData = trackDataC;
    loadAssets("race3", 1);
    trackDataC = currentData;
    loadFlags[3] = true;
    loadFlags[36] = true;
    loadAssets(null, 0);
    endProgress();
    driverSprite = sprites[3];
    otherSprite = sprites[36];
    lastInputTime = System.currentTimeMillis();
    // The theme starts here and keeps playing into the main menu, which starts it only if no
    // player is running.
    if (RallyCanvas.soundOn) soundManager.playLooped(GameData.themeMidi[0], -1);
    return true;
  }

  void exitLoading() {
    clearLoaded();
  }

  /**
   * Positions driverSprite using the combined height of both images, offset 2 pixels right and 10
   * down.
   */
  void drawLoading(Graphics graphics) {
    int height = otherSprite.height + driverSprite.height;
    driverSprite.draw(graphics, 0, 0, panelCenterX - (driverSprite.width >> 1) + 2, panelCenterY - (height >> 1) + 10, driverSprite.width, driverSprite.height, 0);
  }

  byte updateLoading() {
    if (isWaiting(4)) {
      clearKeys();
      return 2;
    }
    return 0;
  }

  boolean enterResults() {
    byte trackIndex = GameData.readByte(GameData.trackOffset);
    // Background per track group: tracks 0 and 1 use image 26, tracks 2 and 3 use 25, tracks 4 and
    // 5 use 24.
    int[] frames = { 26, 25, 24 };
    loadFlags[frames[trackIndex >> 1]] = true;
    loadFlags[5] = true;
    loadFlags[10] = true;
    loadFlags[34] = true;
    loadFlags[15] = true;
    loadFlags[14] = true;
    loadAssets(null, 0);
    endProgress();
    actionSprite = sprites[frames[trackIndex >> 1]];
    uiSprite = sprites[5];
    barSprite = sprites[10];
    // Inserts the finished time into the score table. A rank below 3 later makes the main menu
    // open on this track's scores and highlights that row.
    RallyCanvas.recordRank = (byte) GameData.insertHighScore(RallyCanvas.raceTime);
    // Medal 3 selects a random welcomeTexts entry and any other medal a praiseTexts entry, with
    // the index taken modulo the table length.
    switch (PlayerCar.medalOf(trackIndex, RallyCanvas.raceTime)) {
      case 3:
        RallyCanvas.messageIndex = GameData.nextRandom() % pickStringTable(GameData.welcomeTexts).length;
        RallyCanvas.messageTable = 0;
        break;

      default:
        RallyCanvas.messageIndex = GameData.nextRandom() % pickStringTable(GameData.praiseTexts).length;
        RallyCanvas.messageTable = 1;
        break;
    }
    // The badge glyph is cut from image 5 and recoloured by setMedalColor.
    medalBadge = new GlyphText(new PixelImage(sprites[5], 23, 22, 31, 29), "0", 255, 255, 1, 1);
    setMedalColor(PlayerCar.medalOf(trackIndex, RallyCanvas.raceTime));
    advanceProgress();
    lastInputTime = System.currentTimeMillis();
    // When the best times on tracks 0 to 3 all rate medal 3, the bytes at headerOffset + 4 and + 5
    // are set to 1 and saved together with the new score.
    if (PlayerCar.medalOf(0, GameData.getScore(0, 0)) == 3 && PlayerCar.medalOf(1, GameData.getScore(0, 1)) == 3 && PlayerCar.medalOf(2, GameData.getScore(0, 2)) == 3 && PlayerCar.medalOf(3, GameData.getScore(0, 3)) == 3) {
      GameData.writeByteAt(1, GameData.headerOffset + 4);
      GameData.writeByteAt(1, GameData.headerOffset + 5);
    }
    GameData.save();
    // raceStage 0 is the first results page; updateResults steps it.
    raceStage = 0;
    if (RallyCanvas.soundOn) soundManager.playLooped(GameData.wonMidi[0], 0);
    return true;
  }

  void exitResults() {
    clearLoaded();
    medalBadge.dispose();
    medalBadge = null;
    if (RallyCanvas.soundOn) soundManager.stopClip(GameData.wonMidi[0]);
  }

  /**
   * Paints the whole screen but leaves the clip on the panel, which later drawing relies on.
   */
  void fillScreen(Graphics graphics, int red, int green, int blue) {
    graphics.setColor(red, green, blue);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setClip(panelX, panelY, panelWidth, panelHeight);
  }

  // fills the area with a translucent color by tiling a 32x32 ARGB image
  static void drawTiledRect(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue, int alpha) {
    // Packs the colour as ARGB; for example black at alpha 127 gives 0x7F000000.
    int color = alpha << 24 | red << 16 | green << 8 | blue;
    for (int i = 0; i < RallyCanvas.tileSprite.pixels.length; ++i) RallyCanvas.tileSprite.pixels[i] = color;
    // cachedImage is cleared after each recolour, so an image built from the old pixels is not
    // drawn.
    RallyCanvas.tileSprite.cachedImage = null;
    // The caller's clip is saved and restored, so tiles that run past the rectangle are cut off
    // without changing later drawing.
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(x, y, width, height);
    for (int ty = y; ty < y + height; ty += RallyCanvas.tileSprite.height) {
      for (int tx = x; tx < x + width; tx += RallyCanvas.tileSprite.width) {
        RallyCanvas.tileSprite.draw(graphics, 0, 0, tx, ty, RallyCanvas.tileSprite.width, RallyCanvas.tileSprite.height, 0);
      }
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  void drawRaceDialog(Graphics graphics, boolean finished) {
    fillScreen(graphics, 0, 0, 0);
    drawCheckers(graphics);
    graphics.setColor(255, 0, 0);
    graphics.drawRect(panelX + 31, panelY + 31, 113, 145);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(panelX + 32, panelY + 32, 112, 144);
    // On the first page of the lost screen, a random third of image 15 is chosen on every paint,
    // so it flickers between three frames; otherwise image 34 and the medal badge are shown.
    if (raceStage == 0 && !finished) {
      sprites[15].draw(graphics, sprites[15].width / 3 * (GameData.nextRandom() % 3), 0, panelX + 66, panelY + 44, sprites[15].width / 3, sprites[15].height, 0);
    } else {
      sprites[34].draw(graphics, 0, 0, panelX + 60, panelY + 40, sprites[34].width, sprites[34].height, 0);
      medalBadge.drawText(graphics, "0", panelX + 77, panelY + 52);
    }
    // Image 14 is drawn, then covered with half-transparent black to dim it.
    sprites[14].draw(graphics, 0, 0, panelX + 49, panelY + 111, sprites[14].width, sprites[14].height, 0);
    drawTiledRect(graphics, panelX + 49, panelY + 111, sprites[14].width, sprites[14].height, 0, 0, 0, 127);
  }

  void drawResults(Graphics graphics) {
    // ys[0] is the status line and ys[1..3] are the three message lines.
    int[] ys = { 152, 100, 116, 132 };
    drawRaceDialog(graphics, true);
    graphics.setFont(GameData.smallFont);
    // Page 0 shows the race status and the chosen message. Later pages show how many gold medals
    // are still needed, or the unlock text once there are four.
    if (raceStage == 0) {
      drawShadowText(graphics, statusText, panelCenterX - (graphics.getFont().stringWidth(statusText) >> 1), panelY + ys[0], 255, 255, 0);
      String[] lines;
      if (RallyCanvas.messageTable == 0) lines = pickStringTable(GameData.welcomeTexts)[RallyCanvas.messageIndex]; else lines = pickStringTable(GameData.praiseTexts)[RallyCanvas.messageIndex];
      for (int i = 0; i < lines.length; ++i) drawShadowText(graphics, lines[i], panelCenterX - (graphics.getFont().stringWidth(lines[i]) >> 1), panelY + ys[1 + i], 255, 255, 255);
    } else if (PlayerCar.goldCount() < 4) {
      String[] lines = (PlayerCar.goldCount() == 3) ? pickStrings(GameData.goldCupTexts) : pickStrings(GameData.goldCupsTexts);
      // For example, with two golds the first line reads "2 " followed by lines[0]; exactly three
      // golds use the goldCupTexts set instead of goldCupsTexts.
      String line = new StringBuffer().append("").append(4 - PlayerCar.goldCount()).append(" ").append(lines[0]).toString();
      drawShadowText(graphics, line, panelCenterX - (graphics.getFont().stringWidth(line) >> 1), panelY + ys[1], 255, 255, 255);
      drawShadowText(graphics, lines[1], panelCenterX - (graphics.getFont().stringWidth(lines[1]) >> 1), panelY + ys[2], 255, 255, 255);
      drawShadowText(graphics, lines[2], panelCenterX - (graphics.getFont().stringWidth(lines[2]) >> 1), panelY + ys[3], 255, 255, 255);
    } else {
      drawShadowText(graphics, pickStrings(GameData.unlockTexts)[0], panelCenterX - (graphics.getFont().stringWidth(pickStrings(GameData.unlockTexts)[0]) >> 1), panelY + ys[1], 255, 255, 255);
      drawShadowText(graphics, pickStrings(GameData.unlockTexts)[1], panelCenterX - (graphics.getFont().stringWidth(pickStrings(GameData.unlockTexts)[1]) >> 1), panelY + ys[2], 255, 255, 255);
      drawShadowText(graphics, pickStrings(GameData.unlockTexts)[2], panelCenterX - (graphics.getFont().stringWidth(pickStrings(GameData.unlockTexts)[2]) >> 1), panelY + ys[3], 255, 255, 255);
    }
    graphics.setFont(GameData.bigFont);
  }

  byte updateResults() {
    if (isWaiting(8)) {
      clearKeys();
      RallyCanvas.lastInputTime = System.currentTimeMillis();
      // While the best time on the raced track rates medal 3, each key press or 8-second timeout
      // steps one page (0, 1, 2). Otherwise it jumps to 2, which returns to the main menu.
      if (PlayerCar.goldCount() <= 4 && PlayerCar.medalOf(GameData.readByte(GameData.trackOffset), GameData.getScore(0, GameData.readByte(GameData.trackOffset))) == 3) {
        ++raceStage;
        // The unlock tune plays once, on reaching page 1 with four golds.
        if (raceStage == 1 && PlayerCar.goldCount() == 4 && RallyCanvas.soundOn) soundManager.playLooped(GameData.unlockMidi[0], 0);
        setMedalColor(PlayerCar.medalOf(GameData.readByte(GameData.trackOffset), GameData.getScore(0, GameData.readByte(GameData.trackOffset))));
      } else {
        raceStage = 2;
      }
      if (raceStage == 2) return 2;
    }
    return 0;
  }

  /**
   * Same layout as enterResults but with image 11 and a random tip text; no score is recorded.
   */
  boolean enterLost() {
    int[] frames = { 26, 25, 24 };
    loadFlags[frames[GameData.readByte(GameData.trackOffset) >> 1]] = true;
    loadFlags[5] = true;
    loadFlags[11] = true;
    loadFlags[34] = true;
    loadFlags[15] = true;
    loadFlags[14] = true;
    loadAssets(null, 0);
    endProgress();
    actionSprite = sprites[frames[GameData.readByte(GameData.trackOffset) >> 1]];
    uiSprite = sprites[5];
    barSprite = sprites[11];
    lastInputTime = System.currentTimeMillis();
    messageIndex = GameData.nextRandom() % pickStringTable(GameData.tipTexts).length;
    raceStage = 0;
    if (RallyCanvas.soundOn) soundManager.playLooped(GameData.lostMidi[0], 0);
    return true;
  }

  void exitLost() {
    clearLoaded();
    if (RallyCanvas.soundOn) soundManager.stopClip(GameData.lostMidi[0]);
  }

  /**
   * Up to three tip lines at 88, 104 and 120 pixels below the panel top.
   */
  void drawLost(Graphics graphics) {
    int[] ys = { 88, 104, 120 };
    drawRaceDialog(graphics, false);
    graphics.setFont(GameData.smallFont);
    String[] lines = pickStringTable(GameData.tipTexts)[RallyCanvas.messageIndex];
    for (int i = 0; i < lines.length; ++i) drawShadowText(graphics, lines[i], panelCenterX - (graphics.getFont().stringWidth(lines[i]) >> 1), panelY + ys[i], 255, 255, 255);
    graphics.setFont(GameData.bigFont);
  }

  byte updateLost() {
    if (isWaiting(8)) {
      clearKeys();
      return 2;
    }
    return 0;
  }

  boolean enterMainMenu() {
    // Key releases are ignored in the menu, so each press is handled once and then cleared by
    // updateMainMenu.
    RallyCanvas.keysEnabled = false;
    loadFlags[5] = true;
    loadFlags[38] = true;
    loadFlags[3] = true;
    loadFlags[4] = true;
    loadFlags[6] = true;
    loadFlags[36] = true;
    loadFlags[49] = true;
    loadFlags[11] = true;
    loadFlags[34] = true;
    loadFlags[15] = true;
    loadFlags[17] = true;
    loadFlags[13] = true;
    loadAssets(null, 0);
    uiSprite = sprites[5];
    actionSprite = sprites[38];
    driverSprite = sprites[3];
    titleSprite = sprites[4];
    barSprite = sprites[6];
    otherSprite = sprites[36];
    carSprite = sprites[11];
    pointerSprite = sprites[15];
    arrowSprite = sprites[17];
    starSprite = sprites[49];
    // Builds the credits text and star arrays now; releaseCredits frees them on exit.
    loadCredits();
    // Scatters rain over the panel for the carousel preview; the last argument is a sixth of the
    // screen height.
    Track.scatterRain(panelX, panelY, panelWidth, panelHeight, screenHeight / 3 >> 1);
    medalBadge = new GlyphText(new PixelImage(sprites[5], 23, 22, 31, 29), "0", 255, 255, 1, 1);
    StringBuffer buffer = new StringBuffer(512);
    // The help file is "/h" plus the zero-based language index, for example "/h0" for language 1.
    GameData.helpLineEnds = readTextLines("/h" + (GameData.saveData[GameData.languageOffset] - 1), buffer);
    GameData.helpText = buffer.toString();
    // After a new high score, the menu opens on the score page for the raced track.
    if (RallyCanvas.recordRank < 3) {
      menuStage = 1;
      selectedItem = (short) GameData.readByte(GameData.trackOffset);
    } else {
      menuStage = 0;
      selectedItem = 0;
    }
    lastInputTime = System.currentTimeMillis();
    endProgress();
    clearKeys();
    // The theme starts only if the current player is not started, so music carried over from
    // loading is not restarted.
    if (RallyCanvas.soundOn && soundManager.currentPlayer.getState() != Player.STARTED) soundManager.playLooped(GameData.themeMidi[0], -1);
    return true;
  }

  void exitMainMenu() {
    keysEnabled = true;
    releaseCredits();
    clearLoaded();
    GameData.helpLineEnds = null;
    GameData.helpText = null;
    Track.stopRain();
    medalBadge.dispose();
    medalBadge = null;
    if (RallyCanvas.soundOn) soundManager.stopClip(GameData.themeMidi[0]);
  }

  /**
   * Squares are 16 pixels, alternating black and grey; each row starts with the opposite colour of
   * the row above.
   */
  void drawCheckers(Graphics graphics) {
    int bottom = panelY + panelHeight;
    int offsetX;
    // When the width is not a multiple of 16, the first column starts left of the panel so the
    // pattern is centred; a width of 170 leaves 10, giving offset -16 + 5 = -11.
    if ((offsetX = RallyCanvas.panelWidth - RallyCanvas.panelWidth / 16 * 16) != 0) offsetX = -16 + (offsetX >> 1);
    int y = RallyCanvas.panelY;
    int row = 0;
    while (y < bottom) {
      // Rows lying wholly above y 0 are skipped, and the last row is cut at the panel bottom.
      if (y + 16 >= 0) {
        int rowHeight = (y + 16 < bottom) ? 16 : (bottom - y);
        int phase = row & 1;
        for (int x = RallyCanvas.panelX + offsetX; x < RallyCanvas.panelX + RallyCanvas.panelWidth; x += 16) {
          if (phase == 0) graphics.setColor(0, 0, 0); else graphics.setColor(128, 128, 128);
          graphics.fillRect(x, y, 16, rowHeight);
          phase ^= 1;
        }
      }
      y += 16;
      ++row;
    }
  }

  /**
   * The carousel (stage 10) shows the title, image 36 and a random frame of the pointer image.
   * Every other stage shows image 13 as a centred left and right pair.
   */
  void drawMenuPictures(Graphics graphics) {
    if (RallyCanvas.menuStage != 10) {
      if (RallyCanvas.menuStage != 0) {
        sprites[13].draw(graphics, 0, 0, RallyCanvas.panelCenterX - sprites[13].width, RallyCanvas.panelCenterY - sprites[13].height / 2, sprites[13].width, sprites[13].height, 0);
        sprites[13].draw(graphics, 0, 0, RallyCanvas.panelCenterX, RallyCanvas.panelCenterY - sprites[13].height / 2, sprites[13].width, sprites[13].height, 2);
        return;
      }
      sprites[13].draw(graphics, 0, 0, RallyCanvas.panelCenterX - sprites[13].width, RallyCanvas.panelCenterY - sprites[13].height / 2, sprites[13].width, sprites[13].height, 0);
      sprites[13].draw(graphics, 0, 0, RallyCanvas.panelCenterX, RallyCanvas.panelCenterY - sprites[13].height / 2, sprites[13].width, sprites[13].height, 2);
      return;
    }
    RallyCanvas.titleSprite.draw(graphics, 0, 0, RallyCanvas.panelCenterX - (RallyCanvas.titleSprite.width >> 1), RallyCanvas.panelY + 50, RallyCanvas.titleSprite.width, RallyCanvas.titleSprite.height, 0);
    RallyCanvas.otherSprite.draw(graphics, 0, 0, RallyCanvas.panelX + 10, RallyCanvas.panelY + 10, RallyCanvas.otherSprite.width, RallyCanvas.otherSprite.height, 0);
    RallyCanvas.pointerSprite.draw(graphics, RallyCanvas.pointerSprite.width / 3 * (GameData.nextRandom() % 3), 0, RallyCanvas.panelX + 134, RallyCanvas.panelY + 5, RallyCanvas.pointerSprite.width / 3, RallyCanvas.pointerSprite.height, 0);
  }

  /**
   * Three pieces move linearly over 384 ms from lastInputTime, then hold: image 34 drops from y
   * -36 to 17, image 36 moves from x -85 to 46, and the car rises from y 208 to 100. At 192 ms
   * image 34 is at -36 + 53 * 192 / 384 = -10.
   */
  void drawIntroAnimation(Graphics graphics) {
    int elapsed;
    int totalElapsed = elapsed = (int) (System.currentTimeMillis() - RallyCanvas.lastInputTime);
    int duration = 384;
    if (elapsed > duration) elapsed = duration;
    int x1 = 60;
    int x2 = 60;
    int y1 = -36;
    int y2 = 17;
    int x = x1 + (x2 - x1) * elapsed / duration;
    int y = y1 + (y2 - y1) * elapsed / duration;
    RallyCanvas.sprites[34].draw(graphics, 0, 0, RallyCanvas.panelX + x, RallyCanvas.panelY + y, RallyCanvas.sprites[34].width, RallyCanvas.sprites[34].height, 0);
    int x3 = -85;
    int x4 = 46;
    int y3 = 24;
    int y4 = 24;
    x = x3 + (x4 - x3) * elapsed / duration;
    y = y3 + (y4 - y3) * elapsed / duration;
    RallyCanvas.sprites[36].draw(graphics, 0, 0, RallyCanvas.panelX + x, RallyCanvas.panelY + y, RallyCanvas.sprites[36].width, RallyCanvas.sprites[36].height, 0);
    int x5 = 51;
    int x6 = 51;
    int y5 = 208;
    int y6 = 100;
    x = x5 + (x6 - x5) * elapsed / duration;
    y = y5 + (y6 - y5) * elapsed / duration;
    int frame;
    // The car shows frame 0 while moving, frame 1 for the next 128 ms, then frame 2; each frame is
    // a third of carSprite's height.
    if (totalElapsed < duration) {
      frame = 0;
    } else if (totalElapsed < duration + 128) {
      frame = 1;
    } else {
      frame = 2;
    }
    RallyCanvas.carSprite.draw(graphics, 0, frame * (RallyCanvas.carSprite.height / 3), RallyCanvas.panelX + x, RallyCanvas.panelY + y, RallyCanvas.carSprite.width, RallyCanvas.carSprite.height / 3, 0);
  }

  void drawTrackCarousel(Graphics graphics) {
    // barSprite holds three pictures side by side, one per track group, and cellW is half of one
    // picture.
    int cellW = RallyCanvas.barSprite.width / 3 >> 1;
    int right = RallyCanvas.panelX + RallyCanvas.panelWidth - (cellW << 1) - 5;
    int top = RallyCanvas.panelY + 65;
    // The shift applies to the whole sum panelX + right.
    int centerX = RallyCanvas.panelX + right >> 1;
    int startX = -30;
    int endX = right;
    // The bar slides in by the same distance the arrow travels and ends at right. The arrow moves
    // from x -30 to the midpoint of panelX and right, both over 384 ms.
    int travelX = startX + (endX - centerX);
    int duration = 384;
    int medal = PlayerCar.medalOf(RallyCanvas.selectedItem, GameData.getScore(0, RallyCanvas.selectedItem));
    int t;
    if ((t = (int) (System.currentTimeMillis() - RallyCanvas.lastInputTime)) > duration) t = duration;
    int bx = travelX + (endX - travelX) * t / duration;
    int cx = startX + (centerX - startX) * t / duration;
    // The group's picture is drawn in two halves, left then right, which together make one third
    // of barSprite.
    RallyCanvas.barSprite.draw(graphics, (RallyCanvas.selectedItem >> 1) * RallyCanvas.barSprite.width / 3, 0, bx, top, cellW, RallyCanvas.barSprite.height, 0);
    RallyCanvas.barSprite.draw(graphics, (RallyCanvas.selectedItem >> 1) * RallyCanvas.barSprite.width / 3 + cellW, 0, bx + cellW, top, RallyCanvas.barSprite.width / 3 - cellW, RallyCanvas.barSprite.height, 0);
    // Odd tracks are the mirrored runs of a group, and their arrow image uses transform 2 instead
    // of 0.
    RallyCanvas.arrowSprite.draw(graphics, (RallyCanvas.selectedItem >> 1) * RallyCanvas.arrowSprite.width / 3, 0, cx - RallyCanvas.arrowSprite.width / 6, top - 10, RallyCanvas.arrowSprite.width / 3, RallyCanvas.arrowSprite.height, ((RallyCanvas.selectedItem & 1) == 0) ? 0 : 2);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(cx - RallyCanvas.arrowSprite.width / 6 - 1, top - 11, RallyCanvas.arrowSprite.width / 3 + 1, RallyCanvas.arrowSprite.height + 1);
    // Locked tracks are greyed by a half-transparent tile and marked with a 20x25 region of
    // uiSprite.
    if (!GameData.isUnlocked(RallyCanvas.selectedItem)) {
      drawTiledRect(graphics, bx, top, cellW << 1, RallyCanvas.barSprite.height, 127, 127, 127, 127);
      RallyCanvas.uiSprite.draw(graphics, 55, 27, bx + cellW - 10, top + (RallyCanvas.barSprite.height - 24) / 2, 20, 25, 0);
    }
    Track.setRainBox(bx, top, cellW << 1, RallyCanvas.barSprite.height, RallyCanvas.barSprite.height);
    // Rain shows only for odd tracks and even ones stop it; an odd track restarts it at speed
    // 20480 unless Track.drySpell is nonzero.
    if ((RallyCanvas.selectedItem & 1) == 0) {
      Track.rainStopped = true;
    } else if (Track.drySpell == 0) {
      Track.rainSpeed = 20480;
      Track.rainStopped = false;
    }
    // Rain moves here during drawing, so it advances once per paint by the last frameDelta.
    Track.moveRain(RallyCanvas.frameDelta, false, RallyCanvas.selectedItem, 1, 1);
    graphics.setClip(bx, top, cellW << 1, RallyCanvas.barSprite.height);
    Track.drawRain(graphics);
    graphics.setClip(RallyCanvas.panelX, RallyCanvas.panelY, RallyCanvas.panelWidth, RallyCanvas.panelHeight);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(bx - 1, top - 1, cellW << 1, RallyCanvas.barSprite.height);
    int nameY = RallyCanvas.panelY + 100;
    String carName = GameData.trackNames[RallyCanvas.selectedItem];
    drawShadowText(graphics, carName, cx - (graphics.getFont().stringWidth(carName) >> 1), nameY, 255, 255, 255);
    int statY = nameY + (graphics.getFont().getHeight() + 2);
    String stat = PlayerCar.formatTime(GameData.getScore(0, RallyCanvas.selectedItem));
    // The colour of the best time depends on the track group.
    switch (RallyCanvas.selectedItem >> 1) {
      case 0:
        drawShadowText(graphics, stat, cx - (graphics.getFont().stringWidth(stat) >> 1), statY, 192, 255, 192);
        break;

      case 1:
        drawShadowText(graphics, stat, cx - (graphics.getFont().stringWidth(stat) >> 1), statY, 255, 200, 150);
        break;

      case 2:
        drawShadowText(graphics, stat, cx - (graphics.getFont().stringWidth(stat) >> 1), statY, 32, 192, 255);
        break;

      default:
        drawShadowText(graphics, stat, cx - (graphics.getFont().stringWidth(stat) >> 1), statY, 32, 255, 32);
        break;
    }
    int arrowY = statY + (graphics.getFont().getHeight() + 2);
    // The arrows at items 0 and 5 are hidden because the carousel is limited to six tracks; blinkB
    // makes them bounce.
    if (RallyCanvas.selectedItem != 0) RallyCanvas.actionSprite.draw(graphics, 77, 2, cx - 15 - blinkB, arrowY, 7, 13, 2);
    if (RallyCanvas.selectedItem != 5) RallyCanvas.actionSprite.draw(graphics, 77, 2, cx + 10 + blinkB, arrowY, 7, 13, 0);
    int hintY = RallyCanvas.panelY + RallyCanvas.panelHeight - 46;
    cx += 10;
    String hint;
    // A track with no medal shows rankTexts[2] plus the number of golds still needed if locked, or
    // rankTexts[1] if open; any medal shows rankTexts[0]. medal is forced to 3 for locked tracks
    // so the badge below appears in the first colour.
    if (medal == 0) {
      if (!GameData.isUnlocked(RallyCanvas.selectedItem)) {
        hint = new StringBuffer().append(pickStrings(GameData.rankTexts)[2]).append(" ").append(4 - PlayerCar.goldCount()).toString();
        medal = 3;
      } else {
        hint = pickStrings(GameData.rankTexts)[1];
      }
    } else {
      hint = pickStrings(GameData.rankTexts)[0];
    }
    drawShadowText(graphics, hint, cx - (graphics.getFont().stringWidth(hint) >> 1), hintY, 255, 255, 255);
    int badgeY = RallyCanvas.panelY + RallyCanvas.panelHeight - 46;
    if (medal != 0 || !GameData.isUnlocked(RallyCanvas.selectedItem)) {
      setMedalColor(medal);
      RallyCanvas.medalBadge.drawText(graphics, "0", bx + cellW + 1, badgeY);
    }
  }

  void drawHighScores(Graphics graphics) {
    // Two-letter code from the first and last characters of the track name, drawn at the right
    // edge between the scroll arrows.
    String code = new StringBuffer().append("").append(GameData.trackNames[RallyCanvas.selectedItem].charAt(0)).append(GameData.trackNames[RallyCanvas.selectedItem].charAt(GameData.trackNames[RallyCanvas.selectedItem].length() - 1)).toString();
    int right = RallyCanvas.panelX + RallyCanvas.panelWidth - 14;
    int halfWidth = graphics.getFont().stringWidth(code) >> 1;
    RallyCanvas.sprites[34].draw(graphics, 0, 0, RallyCanvas.panelX + 60, RallyCanvas.panelY + 17, RallyCanvas.sprites[34].width, RallyCanvas.sprites[34].height, 0);
    RallyCanvas.actionSprite.draw(graphics, 0, 0, RallyCanvas.panelCenterX - 37, RallyCanvas.panelY + 35, 75, 18, 0);
    int textY = RallyCanvas.panelCenterY - (graphics.getFont().getHeight() + 2) / 2;
    textY += 17;
    drawShadowText(graphics, code, right + 5 - halfWidth, textY, 192, 192, 192);
    if (RallyCanvas.selectedItem != 0) RallyCanvas.actionSprite.draw(graphics, 77, 2, right - 2, textY - 13 - blinkB, 7, 13, 6);
    if (RallyCanvas.selectedItem != 5) RallyCanvas.actionSprite.draw(graphics, 77, 2, right - 2, textY + graphics.getFont().getHeight() + 5 + blinkB, 7, 13, 5);
    int rowY = RallyCanvas.panelCenterY - (graphics.getFont().getHeight() + 2) * 3 / 2 + 2;
    rowY += 15;
    int rowX = RallyCanvas.panelX + 30;
    // Three best times for the selected track; the recordRank row is yellow only when the selected
    // track is the one just raced.
    for (int i = 0; i < 3; ++i) {
      String row;
      // Screens 128 pixels wide or narrower get an extra space after the rank.
      if (RallyCanvas.screenWidth <= 128) {
        row = new StringBuffer().append("").append(i + 1).append("/").append("  ").append(PlayerCar.formatTime(GameData.getScore(i, RallyCanvas.selectedItem))).toString();
      } else {
        row = new StringBuffer().append("").append(i + 1).append("/").append(" ").append(PlayerCar.formatTime(GameData.getScore(i, RallyCanvas.selectedItem))).toString();
      }
      if (i == RallyCanvas.recordRank && RallyCanvas.selectedItem == GameData.readByte(GameData.trackOffset)) drawShadowText(graphics, row, rowX, rowY, 255, 255, 32); else drawShadowText(graphics, row, rowX, rowY, 192, 192, 192);
      rowY += graphics.getFont().getHeight() + 2;
    }
  }

  void drawHelp(Graphics graphics) {
    int y = RallyCanvas.panelCenterY - (graphics.getFont().getHeight() + 2) * 6 / 2;
    if (RallyCanvas.selectedItem != 0) RallyCanvas.actionSprite.draw(graphics, 77, 2, RallyCanvas.panelCenterX - 6, y - 9 - blinkB, 7, 13, 6);
    int length;
    if (RallyCanvas.selectedItem * 5 + 5 >= GameData.helpLineEnds.length) length = GameData.helpLineEnds.length; else length = RallyCanvas.selectedItem * 5 + 5;
    int i;
    // A page starts where the previous line ended, because helpLineEnds holds cumulative offsets.
    int start = ((i = RallyCanvas.selectedItem * 5) > 0) ? GameData.helpLineEnds[i - 1] : 0;
    for (; i < length; ++i) {
      String line = GameData.helpText.substring(start, GameData.helpLineEnds[i]);
      start = GameData.helpLineEnds[i];
      int lineX = RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(line) >> 1);
      // Lines ending in ':' are drawn in a lighter blue as headings.
      if (line.length() > 0 && line.charAt(line.length() - 1) == ':') drawShadowText(graphics, line, lineX, y, 230, 230, 255); else drawShadowText(graphics, line, lineX, y, 192, 192, 192);
      y += graphics.getFont().getHeight() + 2;
    }
    // The down arrow appears only while more lines follow.
    if (RallyCanvas.selectedItem * 5 + 5 < GameData.helpLineEnds.length) RallyCanvas.actionSprite.draw(graphics, 77, 2, RallyCanvas.panelCenterX - 6, y + 2 + blinkB, 7, 13, 5);
  }

  void drawCreditsItem(Graphics graphics) {
    // The suffix is "5" when versionFlag is 0, otherwise the language's fireLabels entry.
    String line = new StringBuffer().append(pickString(GameData.pressPrefixes)).append(versionFlag == 0 ? "5" : pickString(GameData.fireLabels)).toString();
    drawShadowText(graphics, line, RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(line) >> 1), RallyCanvas.panelCenterY - graphics.getFont().getHeight() / 2, 230, 230, 255);
  }

  /**
   * The second line names what fire will do: the stop label while sound is on, the start label
   * while it is off.
   */
  void drawSoundItem(Graphics graphics) {
    String prefix = pickString(GameData.pressPrefixes);
    String line = new StringBuffer().append(prefix).append(5).toString();
    drawShadowText(graphics, line, RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(line) >> 1), RallyCanvas.panelCenterY - graphics.getFont().getHeight() / 2, 230, 230, 255);
    String action;
    if (RallyCanvas.soundOn) action = pickString(GameData.stopLabels); else action = pickString(GameData.startLabels);
    drawShadowText(graphics, action, RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(action) >> 1), RallyCanvas.panelCenterY - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight() + 2, 230, 230, 255);
  }

  /**
   * Same layout as drawSoundItem, driven by vibratorOn.
   */
  void drawVibratorItem(Graphics graphics) {
    String prefix = pickString(GameData.pressPrefixes);
    String line = new StringBuffer().append(prefix).append(5).toString();
    drawShadowText(graphics, line, RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(line) >> 1), RallyCanvas.panelCenterY - graphics.getFont().getHeight() / 2, 230, 230, 255);
    String action;
    if (RallyCanvas.vibratorOn) action = pickString(GameData.stopLabels); else action = pickString(GameData.startLabels);
    drawShadowText(graphics, action, RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(action) >> 1), RallyCanvas.panelCenterY - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight() + 2, 230, 230, 255);
  }

  /**
   * After the uiSprite region, black lines form a two-pixel-wide stroke from centreY - 4 to + 5
   * and a two-pixel dot at + 7.
   */
  void drawQuitItem(Graphics graphics) {
    graphics.setColor(0);
    RallyCanvas.uiSprite.draw(graphics, 0, 27, RallyCanvas.panelCenterX - 15, RallyCanvas.panelCenterY - 13, 30, 25, 0);
    graphics.drawLine(RallyCanvas.panelCenterX - 1, RallyCanvas.panelCenterY - 4, RallyCanvas.panelCenterX - 1, RallyCanvas.panelCenterY + 5);
    graphics.drawLine(RallyCanvas.panelCenterX, RallyCanvas.panelCenterY - 4, RallyCanvas.panelCenterX, RallyCanvas.panelCenterY + 5);
    graphics.drawLine(RallyCanvas.panelCenterX - 1, RallyCanvas.panelCenterY + 7, RallyCanvas.panelCenterX - 1, RallyCanvas.panelCenterY + 7);
    graphics.drawLine(RallyCanvas.panelCenterX, RallyCanvas.panelCenterY + 7, RallyCanvas.panelCenterX, RallyCanvas.panelCenterY + 7);
  }

  /**
   * Two centred prompt lines sit above the centre, with the yes label at bottom left and no at
   * bottom right; the left and right soft keys give those answers in both callers.
   */
  void drawQuitQuestion(Graphics graphics) {
    int y = RallyCanvas.panelCenterY - (graphics.getFont().getHeight() + 2);
    drawShadowText(graphics, pickString(GameData.quitPrompt1), RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(pickString(GameData.quitPrompt1)) >> 1), y, 230, 230, 255);
    drawShadowText(graphics, pickString(GameData.quitPrompt2), RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(pickString(GameData.quitPrompt2)) >> 1), y + graphics.getFont().getHeight() + 2, 230, 230, 255);
    drawShadowText(graphics, pickString(GameData.yesLabels), RallyCanvas.panelX + 2, RallyCanvas.panelY + RallyCanvas.panelHeight - (graphics.getFont().getHeight() + 4), 230, 230, 255);
    drawShadowText(graphics, pickString(GameData.noLabels), RallyCanvas.panelX + RallyCanvas.panelWidth - 2 - graphics.getFont().stringWidth(pickString(GameData.noLabels)), RallyCanvas.panelY + RallyCanvas.panelHeight - (graphics.getFont().getHeight() + 4), 230, 230, 255);
  }

  void drawMainMenu(Graphics graphics) {
    fillScreen(graphics, 0, 0, 0);
    if (creditsShown) {
      drawCredits(graphics);
      return;
    }
    drawMenuPictures(graphics);
    // Stages 0 to 7 show their name at the bottom with left and right arrows that bounce by blinkA
    // and hide at the first and last item.
    if (RallyCanvas.menuStage <= 7) {
      int y = RallyCanvas.panelY + RallyCanvas.panelHeight - graphics.getFont().getHeight() - 2;
      int half = graphics.getFont().stringWidth(pickStrings(GameData.menuItems)[RallyCanvas.menuStage]) >> 1;
      drawShadowText(graphics, pickStrings(GameData.menuItems)[RallyCanvas.menuStage], RallyCanvas.panelCenterX - half, y, 255, 255, 255);
      if (RallyCanvas.menuStage != 0) RallyCanvas.actionSprite.draw(graphics, 77, 2, RallyCanvas.panelCenterX - (half + 12) - blinkA, y + (graphics.getFont().getHeight() - 14) / 2, 7, 13, 2);
      if (RallyCanvas.menuStage != pickStrings(GameData.menuItems).length - 1) RallyCanvas.actionSprite.draw(graphics, 77, 2, RallyCanvas.panelCenterX + (half + 4) + blinkA, y + (graphics.getFont().getHeight() - 14) / 2, 7, 13, 0);
    }
    switch (RallyCanvas.menuStage) {
      case 0:
        drawIntroAnimation(graphics);
        return;

      case 1:
        drawHighScores(graphics);
        return;

      case 2:
        drawHelp(graphics);
        return;

      // The language page draws the list without clearing the screen, because state is 2.
      case 3:
        drawLanguages(graphics);
        break;

      case 4:
        drawCreditsItem(graphics);
        return;

      case 5:
        drawSoundItem(graphics);
        return;

      case 6:
        drawVibratorItem(graphics);
        return;

      case 7:
        drawQuitItem(graphics);
        return;

      case 10:
        drawTrackCarousel(graphics);
        return;

      case 11:
        drawQuitQuestion(graphics);
        return;

      default:
        break;
    }
  }

  byte updateMainMenu() {
    int move = 0;
    // While the credits run they take all input, and fire or a soft key closes them.
    if (creditsShown) {
      updateCredits();
      if (RallyCanvas.firePressed || RallyCanvas.leftSoftPressed || RallyCanvas.rightSoftPressed) {
        clearKeys();
        creditsShown = false;
      }
      return 0;
    }
    // the track carousel is browsed with left/right, mapped onto up/down here
    if (RallyCanvas.menuStage == 10) {
      RallyCanvas.upPressed = RallyCanvas.leftPressed;
      RallyCanvas.downPressed = RallyCanvas.rightPressed;
      // Left and right are cleared after the mapping so they cannot change menuStage on the
      // carousel.
      RallyCanvas.rightPressed = false;
      RallyCanvas.leftPressed = false;
    }
    // Left and right, or the soft keys, step menuStage through the pages, but only while it is 7
    // or less. Setting move to 1 restarts the slide animations through lastInputTime.
    if (RallyCanvas.leftPressed || RallyCanvas.leftSoftPressed) {
      if (RallyCanvas.menuStage > 0) {
        movedThisFrame = false;
        if (RallyCanvas.menuStage <= 7) {
          move = 1;
          --RallyCanvas.menuStage;
        }
      }
    } else if (RallyCanvas.rightPressed || RallyCanvas.rightSoftPressed) {
      if (RallyCanvas.menuStage < pickStrings(GameData.menuItems).length - 1) {
        movedThisFrame = false;
        if (RallyCanvas.menuStage <= 7) {
          move = 1;
          ++RallyCanvas.menuStage;
        }
      }
    } else if (RallyCanvas.menuStage != 3) {
      if (RallyCanvas.upPressed || RallyCanvas.backPressed) {
        movedThisFrame = true;
        --RallyCanvas.selectedItem;
      } else if (RallyCanvas.downPressed || RallyCanvas.menuPressed) {
        movedThisFrame = true;
        ++RallyCanvas.selectedItem;
      }
    }
    // Only the lower bound is checked here; each stage applies its own upper bound below.
    if (RallyCanvas.selectedItem < 0) RallyCanvas.selectedItem = 0;
    if (!movedThisFrame) {
      blinkA = (short) (blinkA + 1 & 3);
      blinkB = 0;
    } else {
      blinkA = 0;
      blinkB = (short) (blinkB + 1 & 3);
    }
    switch (RallyCanvas.menuStage) {
      // Fire on the intro page opens the carousel at the last raced track.
      case 0:
        if (RallyCanvas.firePressed) {
          RallyCanvas.menuStage = 10;
          RallyCanvas.selectedItem = (short) GameData.readByte(GameData.trackOffset);
          move = 1;
        }
        break;

      case 1:
        // Entering the score page shows the last raced track; the six tracks are 0 to 5.
        if (move == 1) RallyCanvas.selectedItem = (short) GameData.readByte(GameData.trackOffset);
        if (RallyCanvas.selectedItem >= 6) RallyCanvas.selectedItem = 5;
        break;

      case 2:
        // Entering help starts at page 0; the last page is (lines - 1) / 5, so 12 lines allow
        // pages 0 to 2.
        if (move == 1) RallyCanvas.selectedItem = 0;
        if (RallyCanvas.selectedItem >= (GameData.helpLineEnds.length - 1) / 5) RallyCanvas.selectedItem = (short) ((GameData.helpLineEnds.length - 1) / 5);
        break;

      case 3:
        // The result is ignored because state is 2, so it never returns 6 here; keys are cleared
        // so nothing else reacts this frame.
        updateLanguage();
        clearKeys();
        break;

      case 4:
        // overlayFlash also acts as the credits' request to clear the screen on their first paint.
        if (RallyCanvas.firePressed) {
          creditsShown = true;
          RallyCanvas.overlayFlash = true;
        }
        break;

      case 5:
        // Sound can be turned off at any time but turned on only while no player is started; the
        // new setting is saved at once, 0 for on.
        if (RallyCanvas.firePressed && (RallyCanvas.soundOn || !RallyCanvas.soundOn && soundManager.currentPlayer.getState() != Player.STARTED)) {
          RallyCanvas.soundOn = !RallyCanvas.soundOn;
          if (RallyCanvas.soundOn) soundManager.playLooped(GameData.themeMidi[0], -1); else soundManager.stopClip(GameData.themeMidi[0]);
          GameData.writeByteAt(RallyCanvas.soundOn ? 0 : 1, GameData.soundOffset);
          GameData.save();
        }
        break;

      case 6:
        if (RallyCanvas.firePressed) {
          RallyCanvas.vibratorOn = !RallyCanvas.vibratorOn;
          GameData.writeByteAt(RallyCanvas.vibratorOn ? 0 : 1, GameData.vibratorOffset);
          GameData.save();
        }
        break;

      case 7:
        if (RallyCanvas.firePressed) RallyCanvas.menuStage = 11;
        break;

      case 10:
        if (RallyCanvas.selectedItem >= 6) RallyCanvas.selectedItem = 5;
        // Fire on a locked track does nothing; an open track is stored as the current track and
        // saved before switching to the race (3).
        if (RallyCanvas.firePressed) {
          if (GameData.isUnlocked(RallyCanvas.selectedItem)) {
            GameData.writeByteAt(RallyCanvas.selectedItem, GameData.trackOffset);
            GameData.save();
            return 3;
          }
          break;
        }
        if (RallyCanvas.rightSoftPressed) {
          RallyCanvas.menuStage = 0;
          move = 1;
        }
        break;

      case 11:
        if (RallyCanvas.rightSoftPressed) {
          RallyCanvas.menuStage = 7;
          break;
        }
        // Confirming quit stops the game thread, which then calls destroyApp.
        if (RallyCanvas.leftSoftPressed) stopThread();
        break;

      default:
        break;
    }
    // Any page change resets lastInputTime, which restarts the intro and carousel slides.
    if (move == 1) lastInputTime = System.currentTimeMillis();
    // Keys are cleared every frame because releases are ignored in the menu.
    clearKeys();
    return 0;
  }

  public void loadCredits() {
    StringBuffer buffer = new StringBuffer(256);
    creditsLineEnds = readTextLines("/c", buffer);
    creditsText = buffer.toString();
    // Block height for the wrap test, for example 2 + 12 * 30 = 362 for 30 lines of a 12-pixel
    // font.
    creditsHeight = 2 + GameData.smallFont.getHeight() * creditsLineEnds.length;
    creditsY = 120;
    projectedX = new int[20];
    projectedY = new int[20];
    scrollOffset = 0;
    scrollLimit = 200;
  }

  /**
   * Flushes the star image and drops the star arrays; enterMainMenu sets starSprite and calls
   * loadCredits again on the next visit.
   */
  public void releaseCredits() {
    starSprite.flush();
    starSprite = null;
    projectedX = null;
    projectedY = null;
  }

  /**
   * Clamps to 0..255 so band brightness offsets can go negative; 55 - 80 gives black.
   */
  public void setYellow(Graphics graphics, int level) {
    if (level < 0) level = 0; else if (level >= 255) level = 255;
    graphics.setColor(level, level, 0);
  }

  void drawCredits(Graphics graphics) {
    int top = RallyCanvas.panelCenterY - 60;
    // The one-shot clear removes the menu picture behind the window the first time the credits are
    // drawn.
    if (RallyCanvas.overlayFlash) {
      RallyCanvas.overlayFlash = false;
      fillScreen(graphics, 0, 0, 0);
    }
    // The credits use a 120-pixel band centred on the panel, and everything below is clipped to
    // it.
    graphics.setClip(RallyCanvas.panelX, top, RallyCanvas.panelWidth, 120);
    graphics.setColor(0, 0, 80);
    graphics.fillRect(RallyCanvas.panelX, top, RallyCanvas.panelWidth, 120);
    int brightness = 55;
    int phase = offsetIndex;
    int i = 0;
    // Seven horizontal bands follow a sine wave, each starStep further on. sineTable is used as
    // fixed point with 15 fractional bits here, since every product is shifted right by 15.
    while (i < 7) {
      int y = RallyCanvas.panelCenterY + (Track.sineTable[phase] * 58 >> 15);
      phase = wrapAngle(phase + RallyCanvas.starStep);
      // Each band is five lines, dimmer toward its edges; band i has centre brightness 55 + 28i,
      // so band 6 uses 223, 183 and 143.
      setYellow(graphics, brightness - 80);
      graphics.drawLine(RallyCanvas.panelX, y - 2, RallyCanvas.panelX + RallyCanvas.panelWidth, y - 2);
      graphics.drawLine(RallyCanvas.panelX, y + 2, RallyCanvas.panelX + RallyCanvas.panelWidth, y + 2);
      setYellow(graphics, brightness - 40);
      graphics.drawLine(RallyCanvas.panelX, y - 1, RallyCanvas.panelX + RallyCanvas.panelWidth, y - 1);
      graphics.drawLine(RallyCanvas.panelX, y + 1, RallyCanvas.panelX + RallyCanvas.panelWidth, y + 1);
      setYellow(graphics, brightness);
      graphics.drawLine(RallyCanvas.panelX, y, RallyCanvas.panelX + RallyCanvas.panelWidth, y);
      ++i;
      brightness += 28;
    }
    for (int s = 0; s < 20; ++s) starSprite.draw(graphics, 0, 0, projectedX[s], projectedY[s], starSprite.width, starSprite.height, 0);
    int textY = top + creditsY;
    graphics.setFont(GameData.smallFont);
    graphics.setColor(0);
    int start = 0;
    for (int line = 0; line < creditsLineEnds.length; ++line) {
      // Lines still above the window are not drawn, but start advances after this block, so later
      // substrings stay aligned.
      if (textY >= top - GameData.smallFont.getHeight()) {
        String text = creditsText.substring(start, creditsLineEnds[line]);
        graphics.setColor(0);
        graphics.drawString(text, RallyCanvas.panelCenterX - GameData.smallFont.stringWidth(text) / 2, textY, 0);
        if (text.length() > 0 && text.charAt(text.length() - 1) == ':') {
          graphics.setColor(127, 127, 255);
        } else if (line == 0) {
          graphics.setColor(255, 127, 127);
        } else if (line < 3) {
          graphics.setColor(192, 192, 192);
        } else {
          graphics.setColor(255, 255, 255);
        }
        graphics.drawString(text, 2 + RallyCanvas.panelCenterX - GameData.smallFont.stringWidth(text) / 2, 2 + textY, 0);
      }
      // Drawing stops at the first line that would start below the window.
      if ((textY += GameData.smallFont.getHeight()) >= top + 120) break;
      start = creditsLineEnds[line];
    }
  }

  /**
   * Brings any angle into 0..angleSteps - 1 by repeated whole turns; with N steps, N + 5 gives 5
   * and -3 gives N - 3.
   */
  public int wrapAngle(int angle) {
    for (; angle >= Track.angleSteps; angle -= Track.angleSteps) {}
    for (; angle < 0; angle += Track.angleSteps) {}
    return angle;
  }

  public byte updateCredits() {
    for (int i = 0; i < 20; ++i) {
      // spread is (i << 15) / 20 * angleSteps, which is i/20 of a turn scaled by 2^15; each phase
      // adds it to counters shifted by 15 and shifts back before wrapping.
      int spread = (i << 15) / 20 * Track.angleSteps;
      int phaseA = wrapAngle((roadPhase << 15) + (spread << 1) >> 15);
      int phaseB = wrapAngle((roadDistance << 15) - spread >> 15);
      int phaseC = wrapAngle((roadDistance << 15) / 2 + (curvePhase << 15) + spread >> 15);
      // x swings about the panel centre by a product of cosine terms, another cosine and a sine
      // term, so each star traces a looping path; y below is built the same way.
      projectedX[i] = ((Track.cosine(phaseA) * 15 >> 15) * Track.sineTable[offsetIndex] + Track.cosine(phaseB) * 15 - Track.sineTable[phaseC] * 25 >> 15) + RallyCanvas.panelCenterX;
      int phaseD = wrapAngle((roadDistance << 15) * 3 / 2 + spread >> 15);
      int phaseE = wrapAngle((roadPhase << 15 << 2) / 3 + (spread << 1) >> 15);
      int phaseF = wrapAngle((roadPhase << 15) / 2 + (offsetIndex << 15) + spread >> 15);
      projectedY[i] = ((Track.cosine(phaseD) * 15 >> 15) * Track.sineTable[curvePhase] - Track.sineTable[phaseE] * 15 + Track.sineTable[phaseF] * 5 >> 15) + RallyCanvas.panelCenterY;
    }
    ++roadPhase;
    roadDistance += 2;
    curvePhase = wrapAngle(curvePhase + 1);
    offsetIndex = wrapAngle(offsetIndex + 3);
    toggleTick = !toggleTick;
    // Scrolls one pixel every second update; once the block's bottom is more than 60 pixels above
    // the window top, the text restarts at the bottom.
    if (toggleTick) {
      --creditsY;
      if (creditsY + creditsHeight < -60) creditsY = 120;
    }
    return 0;
  }

  public void loadRaceScene() {
    // The race uses a 176x125 view at y 56 and keeps the previous horizontal centre;
    // unloadRaceScene restores the 176x208 layout.
    RallyCanvas.panelHeight = 125;
    RallyCanvas.panelWidth = 176;
    RallyCanvas.panelX = RallyCanvas.panelCenterX - (RallyCanvas.panelWidth >> 1);
    RallyCanvas.panelCenterX = RallyCanvas.panelX + (RallyCanvas.panelWidth >> 1);
    RallyCanvas.panelY = 56;
    RallyCanvas.panelCenterY = RallyCanvas.panelY + (RallyCanvas.panelHeight >> 1);
    String down = "Cockpit_down01";
    String left = "Cockpit_left01";
    String up = "Cockpit_up01";
    String hands = "Cockpit_hands01";
    String cleaner = "Cockpit_cleaner01";
    // The cockpit images are found by name, so these names must exist in GameData.imageNames;
    // findResourceIndex returns -1 otherwise, which fails as an array index.
    loadFlags[findResourceIndex(down)] = true;
    loadFlags[findResourceIndex(left)] = true;
    loadFlags[findResourceIndex(up)] = true;
    loadFlags[findResourceIndex(hands)] = true;
    loadFlags[findResourceIndex(cleaner)] = true;
    loadFlags[5] = true;
    int first;
    int second;
    // Scenery images depend on the track group: group 1 uses 28 and 47, group 2 uses 35 and 45,
    // and group 0 uses 32 and 47.
    switch (GameData.readByte(GameData.trackOffset) >> 1) {
      case 1:
        first = 28;
        second = 47;
        break;

      case 2:
        first = 35;
        second = 45;
        break;

      default:
        first = 32;
        second = 47;
        break;
    }
    loadFlags[first] = true;
    loadFlags[second] = true;
    loadFlags[11] = true;
    loadFlags[10] = true;
    loadFlags[46] = true;
    loadFlags[30] = true;
    loadFlags[29] = true;
    loadFlags[48] = true;
    loadFlags[50] = true;
    loadFlags[15] = true;
    loadFlags[8] = true;
    loadFlags[7] = true;
    // There is no loadAssets call here: the images come from the sprites cache that the loading
    // screen filled.
    carSprite = sprites[findResourceIndex(down)];
    helperSprite = sprites[findResourceIndex(left)];
    cockpitSprite = sprites[findResourceIndex(up)];
    handsSprite = sprites[findResourceIndex(hands)];
    cleanerSprite = sprites[findResourceIndex(cleaner)];
    uiSprite = sprites[5];
    actionSprite = sprites[36];
    pointerSprite = sprites[15];
    // Picks the track record that enterLoading stored for this group.
    switch (GameData.readByte(GameData.trackOffset) >> 1) {
      case 0:
        currentData = trackDataA;
        break;

      case 1:
        currentData = trackDataB;
        break;

      default:
        currentData = trackDataC;
        break;
    }
    // odd track numbers are driven in the mirrored direction
    loadTrack((GameData.readByte(GameData.trackOffset) & 1) == 1);
    // currentData is needed only while parsing; the per-group fields keep their records for the
    // next race.
    currentData = null;
    // The player car gets the same mirrored flag as the track.
    playerCar = new PlayerCar(120, 180, 5, 1, (GameData.readByte(GameData.trackOffset) & 1) == 1);
    playerCar.dashboardView = new GlyphText(carSprite, null, 0, 0, 1, 1);
    playerCar.pillarView = new GlyphText(helperSprite, null, 0, 0, 1, 1);
    playerCar.cockpitView = new GlyphText(cockpitSprite, null, 0, 0, 1, 1);
    playerCar.handsView = new GlyphText(handsSprite, null, 0, 0, 1, 3);
    playerCar.cleanerView = new GlyphText(cleanerSprite, null, 0, 0, 3, 1);
    short[] colorTable = { 0, 0, 255, 0, 255, 0, 0, 255, 255, 255, 0, 0, 255, 0, 255, 255, 255, 0 };
    byte randomColor = (byte) (GameData.nextRandom() % 6);
    // A random 0 or 1 decides which opponent gets body image 11 and which gets 10, so the two
    // always differ.
    int opponentSkin = GameData.nextRandom() % 2;
    opponents = new RacerCar[2];
    int spread = 80;
    // The two opponents are built with opposite spread values, -80 and 80.
    RallyCanvas.opponents[0] = new RacerCar(0, 110, -spread);
    RallyCanvas.opponents[0].bodyFrames = new PixelImage[6];
    track.fillFrames(RallyCanvas.opponents[0].bodyFrames, sprites[(opponentSkin == 0) ? 11 : 10], 0, 6);
    RallyCanvas.opponents[1] = new RacerCar(0, 100, spread);
    RallyCanvas.opponents[1].bodyFrames = new PixelImage[6];
    track.fillFrames(RallyCanvas.opponents[1].bodyFrames, sprites[(opponentSkin == 1) ? 11 : 10], 0, 6);
    // Both frame sets below are cut from uiSprite and tinted with this group colour before
    // fillFrames fills the six frames of each.
    int red;
    int green;
    int blue;
    switch (GameData.readByte(GameData.trackOffset) >> 1) {
      case 0:
        red = 200;
        green = 153;
        blue = 20;
        break;

      case 1:
        red = 221;
        green = 187;
        blue = 119;
        break;

      default:
        red = 230;
        green = 230;
        blue = 230;
        break;
    }
    RacerCar.wheelFrames = new PixelImage[2][6];
    RacerCar.wheelFrames[0][0] = new PixelImage(uiSprite, 31, 20, 76, 34);
    RacerCar.wheelFrames[0][0].tintPixels(red, green, blue, 255, 255, 255);
    track.fillFrames(RacerCar.wheelFrames[0], RacerCar.wheelFrames[0][0], 0, 6);
    RacerCar.wheelFrames[1][0] = new PixelImage(uiSprite, 31, 20, 107, 34);
    RacerCar.wheelFrames[1][0].tintPixels(red, green, blue, 255, 255, 255);
    track.fillFrames(RacerCar.wheelFrames[1], RacerCar.wheelFrames[1][0], 0, 6);
    track.objectFrames = new PixelImage[2][4];
    track.fillFrames(track.objectFrames[0], sprites[first], 0, 4);
    track.fillFrames(track.objectFrames[1], sprites[second], 0, 4);
    // The slot arrays have room for twice length + 3 entries, while slotCount is set to length +
    // 3.
    int length = track.segments.length;
    track.slotTypes = new byte[length + 3 << 1];
    track.slotSegments = new int[length + 3 << 1];
    track.slotPositions = new int[length + 3 << 1];
    track.slotCenters = new int[length + 3 << 1];
    track.slotCursor = 0;
    track.slotCount = (length + 3) * 1;
    int slot = 0;
    // Two passes add one slot per segment each. A segment in gateSegments passes 1 and 0 as the
    // third and last arguments. Other segments pass 0 and 1 in the first pass, or 0 and half the
    // segment length in the second.
    for (int s = 0; s < length; ++s) {
      int k = 0;
      for (; k < 3; ++k) {
        if (s == track.gateSegments[k]) {
          track.addSlot(0, slot++, 1, s % track.segments.length, 0);
          break;
        }
      }
      // k reaches 3 only when no gate matched this segment.
      if (k == 3) track.addSlot(0, slot++, 0, s % track.segments.length, 1);
    }
    int slot2 = 0;
    for (int s = 0; s < length; ++s) {
      int k = 0;
      for (; k < 3; ++k) {
        if (s == track.gateSegments[k]) {
          track.addSlot(1, slot2++, 1, s % track.segments.length, 0);
          break;
        }
      }
      if (k == 3) track.addSlot(1, slot2++, 0, s % track.segments.length, track.segments[s % track.segments.length].length / 2);
    }
    // The HUD font draws the twelve characters of "1234567890'/" from a region of uiSprite.
    hudText = new GlyphText(new PixelImage(uiSprite, 108, 9, 66, 98), "1234567890'/", 255, 255, 12, 1);
    track.gateImages = new PixelImage[3];
    track.gateImages[0] = sprites[30];
    track.gateImages[1] = sprites[29];
    track.gateImages[2] = sprites[48];
    track.flagFrames = new GlyphText(sprites[50], null, 0, 0, 6, 1);
    // Resets the race: no overlay, clock at zero, banner hidden at y -17 and raceStage 1, so the
    // first banner slides down.
    track.finished = false;
    endProgress();
    RallyCanvas.showPauseMenu = false;
    RallyCanvas.pauseMenuOpen = false;
    RallyCanvas.overlayDuration = 0;
    RallyCanvas.overlayVisible = false;
    RallyCanvas.raceTime = 0;
    RallyCanvas.statusText = null;
    track.lapTotal = 2;
    bendSign = 0;
    raceStage = 1;
    hudY = -4352;
    RallyCanvas.recordRank = 3;
    RallyCanvas.currentEvent = -1;
    RallyCanvas.nextEvent = -1;
    // One update runs now, so the first paint sees a positioned scene.
    updateRaceScene();
    if (RallyCanvas.soundOn) RallyCanvas.soundManager.playLooped(GameData.startMidi[0], 0);
  }

  /**
   * Releases the track, cars and HUD font, then restores the menu layout from the current screen
   * size.
   */
  void unloadRaceScene() {
    clearLoaded();
    track.dispose();
    track = null;
    playerCar.release();
    playerCar = null;
    for (int i = 0; i < opponents.length; ++i) {
      opponents[i].dispose();
      opponents[i] = null;
    }
    opponents = null;
    hudText.dispose();
    hudText = null;
    RallyCanvas.panelWidth = 176;
    RallyCanvas.panelHeight = 208;
    RallyCanvas.panelX = RallyCanvas.screenWidth - RallyCanvas.panelWidth >> 1;
    RallyCanvas.panelCenterX = RallyCanvas.panelX + (RallyCanvas.panelWidth >> 1);
    RallyCanvas.panelY = RallyCanvas.screenHeight - RallyCanvas.panelHeight >> 1;
    RallyCanvas.panelCenterY = RallyCanvas.panelY + (RallyCanvas.panelHeight >> 1);
  }

  void drawRaceScene(Graphics graphics) {
    // While a pause overlay is up, the scene is redrawn only when repaintPause asks for it, so the
    // overlay is painted once over a frozen frame.
    if (RallyCanvas.repaintPause || !RallyCanvas.showPauseMenu && !RallyCanvas.pauseMenuOpen) {
      track.drawScene(graphics);
      playerCar.draw(graphics);
      drawRaceHud(graphics);
      int lineStage = 0;
      // Car state 0 keeps event 7 on screen and redraws it every frame.
      if (RallyCanvas.playerCar.state == 0) {
        RallyCanvas.nextEvent = 7;
        lineStage = 1;
      } else if (RallyCanvas.nextEvent != -1 && RallyCanvas.nextEvent != RallyCanvas.currentEvent) {
        lineStage = 1;
      } else {
        // a new commentary line every 20 seconds, a flashing hint every 5
        if (RallyCanvas.playerCar.state != 0 && (RallyCanvas.raceTime - RallyCanvas.frameDelta >> 10) / 20 == (RallyCanvas.raceTime >> 10) / 20) {
          if ((RallyCanvas.raceTime - RallyCanvas.frameDelta >> 10) / 5 != (RallyCanvas.raceTime >> 10) / 5) {
            RallyCanvas.nextEvent = 8;
            lineStage = 1;
          }
        } else {
          RallyCanvas.nextEvent = (short) (GameData.nextRandom() % 4);
          lineStage = 1;
        }
      }
      // The strips above and below the panel are repainted only when the line changes, so the text
      // stays on screen in between.
      if (lineStage == 1) {
        int midY = (RallyCanvas.screenHeight + RallyCanvas.panelY + RallyCanvas.panelHeight) / 2;
        RallyCanvas.currentEvent = RallyCanvas.nextEvent;
        RallyCanvas.nextEvent = -1;
        graphics.setColor(0);
        graphics.setClip(0, 0, RallyCanvas.screenWidth, RallyCanvas.screenHeight);
        graphics.fillRect(0, 0, RallyCanvas.screenWidth, RallyCanvas.panelY);
        graphics.fillRect(0, RallyCanvas.panelY + RallyCanvas.panelHeight, RallyCanvas.screenWidth, RallyCanvas.screenHeight - (RallyCanvas.panelY + RallyCanvas.panelHeight));
        // Codes 4 and above, except 8, are red, with 7 in yellow; codes below 4 and code 8 are
        // green.
        if (RallyCanvas.currentEvent >= 4 && RallyCanvas.currentEvent != 8) {
          if (RallyCanvas.currentEvent != 7) graphics.setColor(192, 0, 0); else graphics.setColor(192, 192, 0);
        } else {
          if (RallyCanvas.currentEvent != 8) {
            int skippedRandom = GameData.nextRandom() % 3;
          }
          graphics.setColor(0, 192, 0);
        }
        graphics.setFont(GameData.smallFont);
        // Each event code picks a group of penaltyTexts lines for the current language, drawn one
        // font height minus 1 apart below the panel.
        String[] lines = pickStringTable(GameData.penaltyTexts)[RallyCanvas.currentEvent];
        int lineY = RallyCanvas.panelY + RallyCanvas.panelHeight + 5;
        for (int i = 0; i < lines.length; ++i) {
          graphics.drawString(lines[i], RallyCanvas.panelX + RallyCanvas.panelWidth / 2 - graphics.getFont().stringWidth(lines[i]) / 2, lineY, 0);
          lineY += graphics.getFont().getHeight() - 1;
        }
        // Images 7 and 8 are centred at the top of the screen and near its bottom, outside the
        // panel.
        RallyCanvas.sprites[7].draw(graphics, 0, 0, (RallyCanvas.screenWidth - RallyCanvas.sprites[7].width) / 2, 0, RallyCanvas.sprites[7].width, RallyCanvas.sprites[7].height, 0);
        RallyCanvas.sprites[8].draw(graphics, 0, 0, (RallyCanvas.screenWidth - RallyCanvas.sprites[8].width) / 2, RallyCanvas.screenHeight - RallyCanvas.sprites[8].height - 10, RallyCanvas.sprites[8].width, RallyCanvas.sprites[8].height, 0);
        graphics.setFont(GameData.bigFont);
        graphics.setClip(RallyCanvas.panelX, RallyCanvas.panelY, RallyCanvas.panelWidth, RallyCanvas.panelHeight);
      }
      graphics.setFont(GameData.smallFont);
      // Both overlays dim the panel with grey at alpha 192; repaintPause is cleared after drawing
      // so later frames leave the frozen picture alone.
      if (RallyCanvas.showPauseMenu) {
        drawTiledRect(graphics, RallyCanvas.panelX, RallyCanvas.panelY, RallyCanvas.panelWidth, RallyCanvas.panelHeight, 64, 64, 64, 192);
        int titleY = RallyCanvas.panelCenterY - graphics.getFont().getHeight();
        drawShadowText(graphics, GameData.trackNames[GameData.readByte(GameData.trackOffset)], RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(GameData.trackNames[GameData.readByte(GameData.trackOffset)]) >> 1), titleY, 230, 230, 255);
        int subY = titleY + (graphics.getFont().getHeight() + 8);
        drawShadowText(graphics, pickString(GameData.pauseTitles), RallyCanvas.panelCenterX - (graphics.getFont().stringWidth(pickString(GameData.pauseTitles)) >> 1), subY, 230, 230, 255);
        RallyCanvas.repaintPause = false;
      }
      if (RallyCanvas.pauseMenuOpen) {
        drawTiledRect(graphics, RallyCanvas.panelX, RallyCanvas.panelY, RallyCanvas.panelWidth, RallyCanvas.panelHeight, 64, 64, 64, 192);
        drawQuitQuestion(graphics);
        RallyCanvas.repaintPause = false;
      }
    }
  }

  byte updateRaceScene() {
    // '#' toggles the pause overlay unless the quit question is open, and while it is shown the
    // race does not update.
    if (!RallyCanvas.pauseMenuOpen && RallyCanvas.hashPressed) {
      RallyCanvas.hashPressed = false;
      RallyCanvas.showPauseMenu = !RallyCanvas.showPauseMenu;
      if (RallyCanvas.showPauseMenu) RallyCanvas.repaintPause = true;
    }
    if (RallyCanvas.showPauseMenu) return 0;
    // The right soft key opens the quit question. The left soft key then returns to the menu (2);
    // the right soft key closes it, and that frame's update goes on.
    if (!RallyCanvas.pauseMenuOpen && RallyCanvas.rightSoftPressed) {
      RallyCanvas.rightSoftPressed = false;
      RallyCanvas.repaintPause = true;
      RallyCanvas.pauseMenuOpen = true;
    }
    if (RallyCanvas.pauseMenuOpen) {
      if (!RallyCanvas.rightSoftPressed) {
        if (RallyCanvas.leftSoftPressed) {
          RallyCanvas.pauseMenuOpen = false;
          RallyCanvas.leftSoftPressed = false;
          return 2;
        }
        return 0;
      }
      RallyCanvas.rightSoftPressed = false;
      RallyCanvas.pauseMenuOpen = false;
    }
    // Car state 2 leads to results (5) after 6 seconds or a key, and state 3 to the lost screen
    // (4) after 4; both measure from lastInputTime.
    if (RallyCanvas.playerCar.state != 1) {
      switch (RallyCanvas.playerCar.state) {
        case 2:
          if (isWaiting(6)) return 5;
          break;

        case 3:
          if (isWaiting(4)) return 4;
          break;

        default:
          break;
      }
    }
    // Track and cars move first, the bend sign reads the new car position, then the track advances
    // and the overlay timer steps.
    track.update();
    playerCar.update(RallyCanvas.frameDelta);
    for (int i = 0; i < opponents.length; ++i) opponents[i].update(RallyCanvas.frameDelta);
    updateBendSign();
    track.advance(RallyCanvas.frameDelta);
    updateOverlayTimer();
    return 0;
  }

  public void drawSpeedometer(Graphics graphics) {
    int needleX = -8;
    int needleY = 8;
    // segs is four fifths of a turn, so full speed turns the needle back by that much plus 0..7
    // steps of jitter from (4 - random) & 7. Negative angles wrap once and the result is capped at
    // angleSteps - 1.
    int segs = (Track.angleSteps << 2) / 5;
    int angle;
    // needle angle follows the speed with a little random jitter
    if ((angle = -(RallyCanvas.playerCar.speed * segs / RallyCanvas.playerCar.maxSpeed + (4 - GameData.nextRandom() & 7))) < 0) angle += Track.angleSteps;
    if (angle >= Track.angleSteps) angle = Track.angleSteps - 1;
    // Rotates the tip vector (-8, 8) by the angle in 15-bit fixed point. The needle is drawn from
    // the dial centre at right - 17, bottom - 22, twice with a one-pixel offset for thickness.
    int dx1 = needleX * Track.cosine(angle);
    int dx2 = dx1 + needleY * Track.sineTable[angle] >> 15;
    int dy1 = needleY * Track.cosine(angle);
    int dy2 = dy1 - needleX * Track.sineTable[angle] >> 15;
    int cx = RallyCanvas.panelX + RallyCanvas.panelWidth - 17;
    int cy = RallyCanvas.panelY + RallyCanvas.panelHeight - 22;
    RallyCanvas.uiSprite.draw(graphics, 79, 0, RallyCanvas.panelX + RallyCanvas.panelWidth - 32, RallyCanvas.panelY + RallyCanvas.panelHeight - 36, 30, 28, 0);
    graphics.setColor(255, 255, 0);
    graphics.drawLine(cx, cy, cx + dx2, cy + dy2);
    graphics.drawLine(cx, cy - 1, cx + dx2, cy + dy2);
  }

  /**
   * Right-aligns the lap number in hudText cells with the icon 19 pixels to its left; one digit in
   * 8-pixel cells would start at the panel's right edge minus 10.
   */
  public void drawLapCounter(Graphics graphics) {
    String lapNumber = new StringBuffer().append("").append(RallyCanvas.playerCar.displayLap).toString();
    int x = RallyCanvas.panelX + RallyCanvas.panelWidth - 2 - lapNumber.length() * RallyCanvas.hudText.cellWidth;
    RallyCanvas.uiSprite.draw(graphics, 88, 58, x - 19, RallyCanvas.panelY + 8, 18, 12, 0);
    RallyCanvas.hudText.drawText(graphics, lapNumber, RallyCanvas.panelX + RallyCanvas.panelWidth - 2 - lapNumber.length() * RallyCanvas.hudText.cellWidth, RallyCanvas.panelY + 9);
  }

  /**
   * Draws the sign plate, then the icon for codes 1 to 7; codes 3, 4 and 6 reuse the icons of 1, 2
   * and 5 with transform 2.
   */
  public void drawBendSign(Graphics graphics) {
    if (bendSign != 0) {
      int x = RallyCanvas.panelCenterX - 15;
      int y = RallyCanvas.panelY + 20;
      RallyCanvas.uiSprite.draw(graphics, 0, 27, x, y, 30, 25, 0);
      switch (bendSign) {
        case 1:
          RallyCanvas.uiSprite.draw(graphics, 131, 2, x + 7, y + 9, 15, 14, 0);
          return;
        case 2:
          RallyCanvas.uiSprite.draw(graphics, 113, 2, x + 9, y + 10, 13, 12, 0);
          return;
        case 3:
          RallyCanvas.uiSprite.draw(graphics, 131, 2, x + 9, y + 9, 15, 14, 2);
          return;
        case 4:
          RallyCanvas.uiSprite.draw(graphics, 113, 2, x + 9, y + 10, 13, 12, 2);
          return;
        case 5:
          RallyCanvas.uiSprite.draw(graphics, 131, 21, x + 7, y + 11, 18, 12, 0);
          return;
        case 6:
          RallyCanvas.uiSprite.draw(graphics, 131, 21, x + 7, y + 11, 18, 12, 2);
          return;
        case 7:
          RallyCanvas.uiSprite.draw(graphics, 110, 23, x + 6, y + 14, 19, 8, 0);
          break;
        default:
          break;
      }
    }
  }

  /**
   * A 40-pixel bar at the right edge fills from the bottom with race progress. With 20 segments
   * and 2 laps, lap 1 segment 10 gives 40 * 30 / 40 = 30 pixels.
   */
  public void drawProgressBar(Graphics graphics) {
    int top = RallyCanvas.panelY + 30;
    int h = 40 * (RallyCanvas.playerCar.segment + RallyCanvas.playerCar.lap * RallyCanvas.track.segments.length) / (RallyCanvas.track.lapTotal * RallyCanvas.track.segments.length);
    graphics.setColor(240, 240, 240);
    graphics.fillRect(RallyCanvas.panelX + RallyCanvas.panelWidth - 4, top, 2, 40);
    graphics.setColor(240, 32, 32);
    graphics.fillRect(RallyCanvas.panelX + RallyCanvas.panelWidth - 4, top + 40 - h, 2, h);
  }

  public void drawRaceHud(Graphics graphics) {
    RallyCanvas.hudText.setColor(RallyCanvas.uiSprite, 66, 98, 255, 255, 0);
    drawSpeedometer(graphics);
    drawLapCounter(graphics);
    drawProgressBar(graphics);
    // Each steering indicator flips its blink frame on every paint while it is set.
    if (RallyCanvas.playerCar.steerLeft) {
      RallyCanvas.playerCar.blinkLeft ^= 1;
      RallyCanvas.uiSprite.draw(graphics, 152 + RallyCanvas.playerCar.blinkLeft * 11, 22, RallyCanvas.panelX + 1, RallyCanvas.panelCenterY, 11, 11, 2);
    }
    if (RallyCanvas.playerCar.steerRight) {
      RallyCanvas.playerCar.blinkRight ^= 1;
      RallyCanvas.uiSprite.draw(graphics, 152 + RallyCanvas.playerCar.blinkRight * 11, 22, RallyCanvas.panelX + RallyCanvas.panelWidth - 12, RallyCanvas.panelCenterY, 11, 11, 0);
    }
    // The bend sign is hidden while an overlay shows. In car state 2 no sign is drawn, and
    // statusText is shown centred when overlayType is 3.
    if (RallyCanvas.playerCar.state != 2) {
      if (!RallyCanvas.overlayVisible) drawBendSign(graphics);
    } else if (RallyCanvas.overlayType == 3) {
      RallyCanvas.hudText.drawText(graphics, RallyCanvas.statusText, RallyCanvas.panelCenterX - RallyCanvas.statusText.length() * (RallyCanvas.hudText.cellWidth >> 1), RallyCanvas.panelCenterY + 30);
    }
    // Overlay types 1 and 4 to 6 include the banner at hudY. Type 1 also moves raceStage from 1 to
    // 2, after which the banner holds until the overlay ends.
    if (RallyCanvas.overlayDuration != 0 && RallyCanvas.overlayVisible) {
      switch (RallyCanvas.overlayType) {
        case 1:
          RallyCanvas.uiSprite.draw(graphics, 151, 0, RallyCanvas.panelCenterX - 11, RallyCanvas.panelCenterY + 15, 23, 21, 0);
          RallyCanvas.uiSprite.draw(graphics, 22, 0, RallyCanvas.panelCenterX - 28, hudY >> 8, 57, 25, 0);
          if (raceStage == 1) raceStage = 2;
          break;
        case 2:
          RallyCanvas.uiSprite.draw(graphics, 106, 54, RallyCanvas.panelCenterX - 16, RallyCanvas.panelCenterY - 40, 32, 39, 0);
          RallyCanvas.uiSprite.draw(graphics, 1, 73, RallyCanvas.panelCenterX - 40, RallyCanvas.panelCenterY + 2, 81, 18, 0);
          break;
        case 3:
          RallyCanvas.uiSprite.draw(graphics, 139, 54, RallyCanvas.panelCenterX - 16, RallyCanvas.panelCenterY - 40, 32, 39, 0);
          RallyCanvas.uiSprite.draw(graphics, 1, 54, RallyCanvas.panelCenterX - 34, RallyCanvas.panelCenterY + 2, 68, 18, 0);
          break;
        case 4:
          RallyCanvas.uiSprite.draw(graphics, 162, 34, RallyCanvas.panelCenterX - 4, RallyCanvas.panelCenterY + 15, 9, 18, 0);
          RallyCanvas.uiSprite.draw(graphics, 22, 0, RallyCanvas.panelCenterX - 28, hudY >> 8, 57, 25, 0);
          RallyCanvas.uiSprite.draw(graphics, 0, 0, RallyCanvas.panelCenterX - 22, (hudY >> 8) + 0, 23, 25, 0);
          RallyCanvas.uiSprite.draw(graphics, 0, 0, RallyCanvas.panelCenterX + 2, (hudY >> 8) + 0, 23, 25, 0);
          break;
        case 5:
          RallyCanvas.uiSprite.draw(graphics, 151, 34, RallyCanvas.panelCenterX - 4, RallyCanvas.panelCenterY + 15, 9, 18, 0);
          RallyCanvas.uiSprite.draw(graphics, 22, 0, RallyCanvas.panelCenterX - 28, hudY >> 8, 57, 25, 0);
          RallyCanvas.uiSprite.draw(graphics, 0, 0, RallyCanvas.panelCenterX - 22, (hudY >> 8) + 0, 23, 25, 0);
          RallyCanvas.uiSprite.draw(graphics, 0, 0, RallyCanvas.panelCenterX + 2, (hudY >> 8) + 0, 23, 25, 0);
          break;
        case 6:
          RallyCanvas.uiSprite.draw(graphics, 143, 34, RallyCanvas.panelCenterX - 2, RallyCanvas.panelCenterY + 15, 5, 18, 0);
          RallyCanvas.uiSprite.draw(graphics, 22, 0, RallyCanvas.panelCenterX - 28, hudY >> 8, 57, 25, 0);
          RallyCanvas.uiSprite.draw(graphics, 0, 0, RallyCanvas.panelCenterX + 2, (hudY >> 8) + 0, 23, 25, 0);
          break;
        case 8:
          RallyCanvas.uiSprite.draw(graphics, 106, 54, RallyCanvas.panelCenterX - 16, RallyCanvas.panelCenterY - 40, 32, 39, 0);
          RallyCanvas.uiSprite.draw(graphics, 1, 93, RallyCanvas.panelCenterX - 26, RallyCanvas.panelCenterY + 2, 53, 18, 0);
          break;
        default:
          break;
      }
      // In stage 1 the banner descends 38400 * frameDelta >> 10 in 8-bit fixed point, which is 150
      // pixels a second; a 32-unit frame moves 1200 / 256, about 4.7 pixels. It stops 18 pixels
      // above the panel centre.
      if (raceStage == 1) {
        hudY += 38400 * RallyCanvas.frameDelta >> 10;
        if (hudY > RallyCanvas.panelCenterY - 18 << 8) {
          hudY = RallyCanvas.panelCenterY - 18 << 8;
          return;
        }
      }
    } else if (raceStage == 2) {
      // Once the overlay has ended in stage 2, the banner climbs back at the same speed; at -17 it
      // is hidden and raceStage returns to 0.
      hudY -= 38400 * RallyCanvas.frameDelta >> 10;
      if (hudY < -4352) {
        hudY = -4352;
        raceStage = 0;
      }
      RallyCanvas.uiSprite.draw(graphics, 22, 0, RallyCanvas.panelCenterX - 28, hudY >> 8, 57, 25, 0);
    }
  }

  /**
   * Advances the timer while it is below the duration. With flash set, the overlay hides whenever
   * timer % 200 is 120 or more during the first three quarters; with duration 2000 it blinks until
   * 1500 and then stays on. At the end the duration resets to 0, meaning no overlay.
   */
  public void updateOverlayTimer() {
    if (RallyCanvas.overlayDuration != 0) {
      if (RallyCanvas.overlayTimer < RallyCanvas.overlayDuration) {
        RallyCanvas.overlayTimer += RallyCanvas.frameDelta;
        if (RallyCanvas.overlayFlash && RallyCanvas.overlayTimer % 200 >= 120 && RallyCanvas.overlayTimer < 3 * RallyCanvas.overlayDuration / 4) {
          RallyCanvas.overlayVisible = false;
          return;
        }
        RallyCanvas.overlayVisible = true;
        return;
      }
      RallyCanvas.overlayDuration = 0;
      RallyCanvas.overlayVisible = false;
    }
  }

  /**
   * Restarts only when the type changes or no overlay is active, so repeating the same request
   * every frame neither restarts nor extends it.
   */
  public static void setOverlay(int type, int duration, boolean flash) {
    if (RallyCanvas.overlayType != type || RallyCanvas.overlayDuration == 0) {
      RallyCanvas.overlayTimer = 0;
      RallyCanvas.overlayDuration = duration;
      RallyCanvas.overlayType = type;
      RallyCanvas.overlayFlash = flash;
    }
  }

  // reads a zero-terminated name and drops its four-character extension
  public void readString(StringBuffer buffer) {
    byte b1;
    while ((b1 = currentData[readPos++]) != 0) buffer.append((char) b1);
    // readPos is left just past the zero byte; callers must empty the buffer between names,
    // because the text is appended.
    buffer.delete(buffer.length() - 4, buffer.length());
  }

  /**
   * Advances the cursor two bytes and decodes the pair at the old position with
   * GameData.readShort.
   */
  public short readShort() {
    readPos += 2;
    return GameData.readShort(currentData, readPos - 2);
  }

  public byte readByte() {
    return currentData[readPos++];
  }

  public void loadTrack(boolean mirrored) {
    readPos = 0;
    RallyCanvas.track = new Track();
    // Record layout: left image name and RGB, right image name and RGB, a lane image count and
    // names, three gate segment bytes, a segment count, then 21 bytes per segment.
    readString(RallyCanvas.scratchBuffer);
    // Colour bytes are masked to 0..255 because Java bytes are signed.
    RallyCanvas.track.leftRed = readByte() & 0xFF;
    RallyCanvas.track.leftGreen = readByte() & 0xFF;
    RallyCanvas.track.leftBlue = readByte() & 0xFF;
    RallyCanvas.track.leftImage = RallyCanvas.sprites[findResourceIndex(RallyCanvas.scratchBuffer.toString())];
    RallyCanvas.scratchBuffer.delete(0, RallyCanvas.scratchBuffer.length());
    readString(RallyCanvas.scratchBuffer);
    RallyCanvas.track.rightRed = readByte() & 0xFF;
    RallyCanvas.track.rightGreen = readByte() & 0xFF;
    RallyCanvas.track.rightBlue = readByte() & 0xFF;
    RallyCanvas.track.rightImage = RallyCanvas.sprites[findResourceIndex(RallyCanvas.scratchBuffer.toString())];
    RallyCanvas.scratchBuffer.delete(0, RallyCanvas.scratchBuffer.length());
    RallyCanvas.track.horizonImage = RallyCanvas.sprites[46];
    int laneCount = readByte() & 0xFF;
    RallyCanvas.track.laneImages = new PixelImage[laneCount];
    for (int i = 0; i < laneCount; ++i) {
      readString(RallyCanvas.scratchBuffer);
      RallyCanvas.track.laneImages[i] = RallyCanvas.sprites[findResourceIndex(RallyCanvas.scratchBuffer.toString())];
      RallyCanvas.scratchBuffer.delete(0, RallyCanvas.scratchBuffer.length());
    }
    RallyCanvas.track.gateSegments[0] = readByte();
    RallyCanvas.track.gateSegments[1] = readByte();
    RallyCanvas.track.gateSegments[2] = readByte();
    int segmentCount = readByte() & 0xFF;
    RallyCanvas.track.segments = new RoadSegment[segmentCount];
    // Mirroring swaps gates 1 and 2, then maps each gate g to (n - g) % n; with 20 segments gate 0
    // stays 0 and gate 5 becomes 15.
    if (mirrored) {
      byte swap = RallyCanvas.track.gateSegments[2];
      RallyCanvas.track.gateSegments[2] = RallyCanvas.track.gateSegments[1];
      RallyCanvas.track.gateSegments[1] = swap;
      for (int i = 0; i < RallyCanvas.track.gateSegments.length; ++i) RallyCanvas.track.gateSegments[i] = (byte) ((RallyCanvas.track.segments.length - RallyCanvas.track.gateSegments[i]) % RallyCanvas.track.segments.length);
    }
    for (int i = 0; i < RallyCanvas.track.segments.length; ++i) {
      short curvature = readShort();
      short length = readShort();
      short slope = readShort();
      int leftLane = readByte() & 0xFF;
      int flags = readByte() & 0xFF;
      int type = readByte() & 0xFF;
      int rightLane = readByte() & 0xFF;
      int leftObject = readByte() & 0xFF;
      int bend = readByte() & 0xFF;
      int detail = readByte() & 0xFF;
      int rightObject = readByte() & 0xFF;
      int hasObstacle = readByte() & 0xFF;
      int hasPit = readByte() & 0xFF;
      int marker = readByte() & 0xFF;
      int variant = readByte() & 0xFF;
      int decor = readByte() & 0xFF;
      int ridge = readByte() & 0xFF;
      // a mirrored track is read backwards with left and right swapped
      if (!mirrored) {
        RallyCanvas.track.segments[i] = new RoadSegment(flags, type, leftLane, rightLane, slope, length, curvature, leftObject, bend, detail, rightObject, hasObstacle != 0, hasPit != 0, marker, variant, decor, ridge);
      } else {
        // In the mirrored copy segment i lands at n - 1 - i, with curvature and slope negated. The
        // paired left and right fields swap, the two boolean bytes swap and invert, and the last
        // four bytes reverse order.
        RallyCanvas.track.segments[RallyCanvas.track.segments.length - i - 1] = new RoadSegment(type, flags, rightLane, leftLane, -slope, length, -curvature, rightObject, detail, bend, leftObject, hasPit == 0, hasObstacle == 0, ridge, decor, variant, marker);
      }
    }
    // Side colours and images swap as well, so the mirrored track shows the right-side scenery on
    // the left.
    if (mirrored) {
      int red = RallyCanvas.track.leftRed;
      RallyCanvas.track.leftRed = RallyCanvas.track.rightRed;
      RallyCanvas.track.rightRed = red;
      int green = RallyCanvas.track.leftGreen;
      RallyCanvas.track.leftGreen = RallyCanvas.track.rightGreen;
      RallyCanvas.track.rightGreen = green;
      int blue = RallyCanvas.track.leftBlue;
      RallyCanvas.track.leftBlue = RallyCanvas.track.rightBlue;
      RallyCanvas.track.rightBlue = blue;
      PixelImage image = RallyCanvas.track.leftImage;
      RallyCanvas.track.leftImage = RallyCanvas.track.rightImage;
      RallyCanvas.track.rightImage = image;
    }
    // The starting left colour is kept before initialize runs on the finished segments.
    RallyCanvas.track.initLeftRed = RallyCanvas.track.leftRed;
    RallyCanvas.track.initLeftGreen = RallyCanvas.track.leftGreen;
    RallyCanvas.track.initLeftBlue = RallyCanvas.track.leftBlue;
    RallyCanvas.track.initialize();
  }

  /**
   * Exact, case-sensitive match against imageNames that skips null entries; returns -1 when the
   * name is absent.
   */
  public static int findResourceIndex(String name) {
    for (int i = 0; i < GameData.imageNames.length; ++i) {
      if (GameData.imageNames[i] != null && GameData.imageNames[i].compareTo(name) == 0) return i;
    }
    return -1;
  }

  // the "/o" pack is a sequence of length-prefixed records
  public static byte[] readResource(String name, int skipCount, boolean flag) {
    byte[] data = null;
    try {
      DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
      // Skips skipCount records by their 4-byte length prefix; skipBytes may skip fewer bytes than
      // asked, so it repeats until done or no progress is made.
      for (int i = 0; i < skipCount; ++i) {
        int size = stream.readInt();
        int skipped = 0;
        int n;
        do {
          n = stream.skipBytes(size - skipped);
          skipped += n;
        } while (n > 0 && skipped < size);
      }
      // The next record is read in full the same way. On an IOException the result is null if the
      // array was not yet allocated, otherwise the partly filled array.
      data = new byte[stream.readInt()];
      int filled = 0;
      int read;
      do {
        read = stream.read(data, filled, data.length - filled);
        filled += read;
      } while (read > 0 && filled < data.length);
      stream.close();
      return data;
    } catch (IOException ioException) {}
    return data;
  }

  /**
   * Only clears the marks; decoded images stay in sprites.
   */
  public void clearLoaded() {
    for (int i = 0; i < GameData.imageNames.length; ++i) RallyCanvas.loadFlags[i] = false;
  }

  public void loadAssets(String name, int extra) {
    int loadedCount = 0;
    int offset = 0;
    int index = 0;
    int length = GameData.imageNames.length;
    try {
      // With a name, the record is fetched only when currentData is null, and the image names it
      // lists are marked for loading. The 3 bytes skipped after each side name are the RGB colour
      // that loadTrack reads.
      if (name != null) {
        readPos = 0;
        if (currentData == null) {
          currentData = GameData.loadRecord(name, false);
          for (int i = 0; i < 2; ++i) {
            readString(RallyCanvas.scratchBuffer);
            RallyCanvas.loadFlags[findResourceIndex(RallyCanvas.scratchBuffer.toString())] = true;
            readPos += 3;
            RallyCanvas.scratchBuffer.delete(0, RallyCanvas.scratchBuffer.length());
          }
          int count = readByte() & 0xFF;
          for (int i = 0; i < count; ++i) {
            readString(RallyCanvas.scratchBuffer);
            RallyCanvas.loadFlags[findResourceIndex(RallyCanvas.scratchBuffer.toString())] = true;
            RallyCanvas.scratchBuffer.delete(0, RallyCanvas.scratchBuffer.length());
          }
        }
      }
      for (int i = 0; i < length; ++i) {
        if (RallyCanvas.loadFlags[i]) ++loadedCount;
      }
      // Two progress steps per marked image, plus extra; 5 marked images with extra 1 give 11
      // steps and a progressMax of 10.
      beginProgress((loadedCount << 1) + extra);
      if (RallyCanvas.sprites[3] == null) {
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
        boolean first = true;
        // Walks the pack in record order. Each marked image not yet cached is read and decoded,
        // and other records are skipped by their length prefix, so record positions line up with
        // imageNames indices.
        for (int i = 0; i < length; ++i) {
          if (RallyCanvas.sprites[i] == null && RallyCanvas.loadFlags[i]) {
            if (!first) {
              stream.close();
              stream = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
              first = true;
              if (offset != 0) {
                int skipped = 0;
                int n;
                do {
                  n = stream.skipBytes(offset - skipped);
                  skipped += n;
                } while (n > 0 && skipped < offset);
                for (int j = index; j < i; ++j) {
                  int size = stream.readInt();
                  offset += size + 4;
                  ++index;
                  int skip = 0;
                  int m;
                  do {
                    m = stream.skipBytes(size - skip);
                    skip += m;
                  } while (m > 0 && skip < size);
                }
              } else {
                for (int j = 0; j < i; ++j) {
                  int size = stream.readInt();
                  offset += size + 4;
                  ++index;
                  int skip = 0;
                  int n;
                  do {
                    n = stream.skipBytes(size - skip);
                    skip += n;
                  } while (n > 0 && skip < size);
                }
              }
            }
            int size = stream.readInt();
            offset += size + 4;
            ++index;
            byte[] bs = new byte[size];
            int filled = 0;
            int read;
            do {
              read = stream.read(bs, filled, bs.length - filled);
              filled += read;
            } while (read > 0 && filled < bs.length);
            // Progress advances once after reading and once after decoding.
            advanceProgress();
            switch (i) {
              case 29:
              case 30:
              case 46:
              case 48:
                RallyCanvas.sprites[i] = new PixelImage(bs, false);
                break;
              default:
                RallyCanvas.sprites[i] = new PixelImage(bs, true);
                break;
            }
            advanceProgress();
          } else if (first) {
            int size = stream.readInt();
            offset += size + 4;
            ++index;
            int skip = 0;
            int n;
            do {
              n = stream.skipBytes(size - skip);
              skip += n;
            } while (n > 0 && skip < size);
          }
        }
        stream.close();
      }
      return;
    } catch (IOException ioException) {
      return;
    }
  }

  /**
   * Draws a dark blue copy 2 pixels right and down, then the text in its colour on top.
   */
  public void drawShadowText(Graphics graphics, String text, int x, int y, int red, int green, int blue) {
    graphics.setColor(0, 0, 127);
    graphics.drawString(text, x + 2, y + 2, 0);
    graphics.setColor(red, green, blue);
    graphics.drawString(text, x, y, 0);
  }

  // text file: a line count ended by CR LF, then lines ended by '@';
  // "[a/b/c]" picks the variant matching versionFlag
  public int[] readTextLines(String name, StringBuffer buffer) {
    // Each byte listed in markers is replaced by the character at the same position in
    // replacements.
    byte[] markers = { -87 };
    String replacements = "\u00a9";
    int[] ends = null;
    try {
      DataInputStream stream = new DataInputStream(RallyCanvas.instance.getClass().getResourceAsStream(name));
      byte firstByte;
      while ((firstByte = stream.readByte()) != 13) buffer.append((char) firstByte);
      // Skips the byte after the CR that ends the count line.
      stream.readByte();
      // The first line must hold only the decimal line count.
      ends = new int[Integer.parseInt(buffer.toString())];
      buffer.delete(0, buffer.length());
      int total = 0;
      for (int i = 0; i < ends.length; ++i) {
        byte b;
        // Bytes up to each '@' form one line. ends[i] is the running character total, so line i is
        // the substring from ends[i - 1] to ends[i].
        while ((b = stream.readByte()) != 64) {
          int m;
          for (m = 0; m < markers.length; ++m) {
            if (b == markers[m]) {
              buffer.append(replacements.charAt(m));
              ++total;
              break;
            }
          }
          if (m >= markers.length) {
            switch (b) {
              // Inside '[...]' the parts are separated by '/', and only the part whose position
              // equals versionFlag is kept. With "[a/b/c]", flag 1 keeps "b" at the second slash,
              // and flag 2 keeps "c" through the check after the loop.
              case 91: {
                int inside = 0;
                StringBuffer part = new StringBuffer(64);
                byte slash = 0;
                byte c;
                while ((c = stream.readByte()) != 93) {
                  if (inside == 0 && c == 47) {
                    if (slash == versionFlag) {
                      inside = 1;
                      buffer.append(part.toString());
                      total += part.length();
                    }
                    part.delete(0, part.length());
                    ++slash;
                  } else {
                    // Bytes are masked so they map to characters 0..255.
                    part.append((char) (c & 0xFF));
                  }
                }
                if (inside == 0 && slash == versionFlag) {
                  buffer.append(part.toString());
                  total += part.length();
                }
                part.delete(0, part.length());
                break;
              }
              default: {
                buffer.append((char) (b & 0xFF));
                ++total;
                break;
              }
            }
          }
        }
        ends[i] = total;
      }
      stream.close();
    } catch (IOException ioException) {}
    return ends;
  }

  public void updateBendSign() {
    int pos;
    // Looks 200 length units ahead. Progress is in 1/256 units, so adding 51200 and dividing by
    // 256 gives the distance into the current segment, which is then walked forward over segment
    // ends, wrapping to segment 0.
    int distance = (pos = RallyCanvas.playerCar.progress + 51200) / 256;
    int seg = RallyCanvas.playerCar.segment;
    while (distance >= RallyCanvas.track.segments[seg].length) {
      distance = (pos -= RallyCanvas.track.segments[seg].length * 256) / 256;
      ++seg;
      if (seg >= RallyCanvas.track.segments.length) seg = 0;
    }
    short curveA = RallyCanvas.track.segments[seg].curvature;
    short curveB = RallyCanvas.track.segments[(seg + 1) % RallyCanvas.track.segments.length].curvature;
    // Curvature within ±5 counts as straight and shows 7 only when the segment angle exceeds 5. A
    // bend leading into an opposite bend beyond 5 gives 5 or 6. Otherwise positive curvature gives
    // 1 below 45 or 2 from 45, and negative gives 3 above -45 or 4. So 30 gives 1, -60 gives 4,
    // and 10 followed by -20 gives 5.
    if (curveA >= -5 && curveA <= 5) {
      bendSign = 0;
      if (RallyCanvas.track.segments[seg].angle > 5) bendSign = 7;
    } else if (curveA >= 0 && curveB < -5) {
      bendSign = 5;
    } else if (curveA <= 0 && curveB > 5) {
      bendSign = 6;
    } else if (curveA >= 0) {
      if (curveA < 45) bendSign = 1; else bendSign = 2;
    } else {
      if (curveA > -45) bendSign = 3; else bendSign = 4;
    }
  }

  /**
   * Medal 0 leaves the badge colour unchanged; medal 3 uses the first row of medalColors and medal
   * 1 the last.
   */
  public void setMedalColor(int medal) {
    if (medal != 0) RallyCanvas.medalBadge.setColor(RallyCanvas.uiSprite, 31, 29, medalColors[3 - medal][0], medalColors[3 - medal][1], medalColors[3 - medal][2]);
  }

  /**
   * The stored language is 1-based, so it must be set before any of these lookups; enterLanguage
   * turns 0 into 1.
   */
  public static String pickString(String[] options) {
    return options[GameData.saveData[GameData.languageOffset] - 1];
  }

  public static String[] pickStrings(String[][] options) {
    return options[GameData.saveData[GameData.languageOffset] - 1];
  }

  public static String[][] pickStringTable(String[][][] options) {
    return options[GameData.saveData[GameData.languageOffset] - 1];
  }

  boolean enterLanguage() {
    if (GameData.saveData[GameData.languageOffset] == 0) GameData.saveData[GameData.languageOffset] = 1;
    return true;
  }

  /**
   * Saves the chosen language when leaving the list.
   */
  void exitLanguage() {
    GameData.save();
  }

  /**
   * Centres the list vertically: N names of height h with 5-pixel gaps span N * h + 5 * (N - 1),
   * so 4 names at 14 pixels span 71 and start 35 above the centre. The current language is bright,
   * the others dimmer, and the screen is cleared only outside the main menu.
   */
  void drawLanguages(Graphics graphics) {
    int totalHeight = GameData.languageNames.length * graphics.getFont().getHeight() + (GameData.languageNames.length - 1) * 5;
    int y = RallyCanvas.panelCenterY - (totalHeight >> 1);
    if (state != 2) fillScreen(graphics, 0, 0, 0);
    for (int i = 0; i < GameData.languageNames.length; ++i) {
      if (i == GameData.saveData[GameData.languageOffset] - 1) {
        drawShadowText(graphics, GameData.languageNames[i], RallyCanvas.panelCenterX - graphics.getFont().stringWidth(GameData.languageNames[i]) / 2, y, 230, 230, 255);
      } else {
        drawShadowText(graphics, GameData.languageNames[i], RallyCanvas.panelCenterX - graphics.getFont().stringWidth(GameData.languageNames[i]) / 2, y, 128, 128, 255);
      }
      y += graphics.getFont().getHeight() + 5;
    }
  }

  byte updateLanguage() {
    // Outside the main menu, fire confirms the choice and moves to loading (6).
    if (state != 2 && RallyCanvas.firePressed) return 6;
    int changed = 0;
    if (RallyCanvas.upPressed) {
      clearKeys();
      // Up and down cycle through 1..N with wraparound, so up from 1 gives N.
      --GameData.saveData[GameData.languageOffset];
      if (GameData.saveData[GameData.languageOffset] == 0) GameData.saveData[GameData.languageOffset] = (byte) GameData.languageNames.length;
      changed = 1;
    }
    if (RallyCanvas.downPressed) {
      clearKeys();
      ++GameData.saveData[GameData.languageOffset];
      if (GameData.saveData[GameData.languageOffset] > GameData.languageNames.length) GameData.saveData[GameData.languageOffset] = 1;
      changed = 1;
    }
    // A change reloads the help text for the new language and saves at once.
    if (changed != 0) {
      StringBuffer buffer = new StringBuffer(512);
      GameData.helpLineEnds = readTextLines("/h" + (GameData.saveData[GameData.languageOffset] - 1), buffer);
      GameData.helpText = buffer.toString();
      GameData.save();
    }
    return 0;
  }
}
