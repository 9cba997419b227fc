/*
 * Drives the client from start-up to entering the world: a boot sequence, the main menu, the
 * login, registration and password screens, the account list, the record download, role selection
 * and creation, and a staged loading screen. Each method that takes an int event is a state
 * handler: 0 sets up, 1 handles keys and progress once per frame, 2 paints and 3 tears down.
 * Screens share static fields with PacketHandler and MenuController. Requests go out through
 * sendPacket, and replies come back as stepResult, loadStatus and the account or slot data. A
 * screen moves on by setting nextScreen with MenuController.pendingScreen, or by calling
 * GameCanvas.requestState. Loading runs as chains chosen by stageKind, one step per frame, and a
 * step repeats while loadStatus is 0; relogin (4) and unload (6) continue into game assets (1),
 * which continue into the map (2), before nextScreen is requested.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameFlow extends Display2 {
   /**
    * Splash frames loaded from pack /9 by onInitStage. onStageTick paints frame 0 or 1 of it,
    * chosen by generalPackage, and releases it on event 3, so it must be loaded before the boot
    * ticks start.
    */
   private static Sprite frameSprite;
   /**
    * Backdrop whose frame 0 most menu screens paint first. It is loaded at boot stage 2, and
    * unloadStep step 5 loads it again when it is missing.
    */
   public static Sprite menuSprite;
   /**
    * Sprite whose frame 0 drawProgress paints over the progress bar. drawProgress dereferences it,
    * so boot stage 4 must have loaded it before any bar is drawn.
    */
   public static Sprite rewardSprite;
   /**
    * Dialog, panel and button frames from pack /11. onMainMenu and boot loading step 2 load it,
    * loadGameStep step 1 releases it and sets it to null, and unloadStep step 5 loads it again for
    * the menus.
    */
   public static Sprite dialogSprite;
   /**
    * Icon frames. The width and height of frame 23 size the highlight boxes on the login and
    * register screens and the rows of the role pop-up.
    */
   public static Sprite iconSprite;
   private static Sprite panelSprite;
   /**
    * Six role sprites indexed by (career << 1) + sex. loadRoleSprites loads them together, and
    * loadGameStep step 1 releases them all.
    */
   private static Sprite[] characterSprites;
   /**
    * Plays animation 2 of dialogSprite behind the side choice on the create-role screen. It is
    * made on that screen's event 0 and dropped on event 3.
    */
   private static Animator listAnimator;
   /**
    * Animates panelSprite behind the previewed role. Role select places it at (88, 119) and create
    * role at (128, 104).
    */
   private static Animator panelAnimator;
   public static Animator animator;
   public static Sprite overlaySprite;
   /**
    * Press animation of the main menu's up and down buttons. While it runs, onMainMenu paints
    * still only the button it does not cover.
    */
   private static Animator buttonAnimator;
   /**
    * Boot step counter. onStageTick event 0 sets it to 0, and every event 1 runs the step for the
    * current value and then adds one.
    */
   private static int stage;
   /**
    * How handlePendingExit treats an answer to dialog 26. Mode 0 quits. Mode 2 quits on choice 1
    * and retries the remembered request otherwise. Mode 3 quits either way, showing exitMessage
    * first on choice 1.
    */
   public static int exitMode;
   public static String exitMessage;
   /**
    * When true, sendPacket sends its request straight after reconnecting, instead of remembering
    * it and opening with 5100. handlePendingExit sets it before a retry under exitMode 2.
    */
   public static boolean exitPending = false;
   /**
    * The last request sendPacket sent in normal mode, after the 5021 to 5121 swap, together with
    * its wait dialog text id in sendArg. The retry paths of handlePendingExit send it again.
    */
   public static short sendCode;
   private static int sendArg;
   /**
    * Chooses the account list title (0, 1 or 2). For 0 and 1 it also lets leaveList move the
    * cursor up to the top row.
    */
   public static byte menuKind;
   public static String pendingText = "";
   /**
    * 1-based pick from optionTextIds[1] on the long form. 0 means nothing is chosen; the field
    * then shows text 1277 and validateForm refuses to submit.
    */
   public static int secondaryChoice = 0;
   public static String contactName = "";
   public static String idNumber = "";
   /**
    * 1-based pick from optionTextIds[0]. 0 shows text 1277 in its field and blocks submission.
    */
   public static int occupationIndex = 0;
   public static String nickName = "";
   public static String fullName = "";
   /**
    * Wrapped text lines for onMenuEvent and onServerListScreen. They are nulled on leaving, except
    * when the next state is 15 for the former or 69 for the latter.
    */
   public static Vector itemList;
   /**
    * Form variant used by onMenuEvent. 0 has three rows around a single 11-character entry; 1 has
    * six rows holding five fields and a submit row.
    */
   public static byte subMode;
   /**
    * onMenuEvent view: 0 shows scrollable text with a button, 1 shows the form chosen by subMode.
    */
   private static byte phase;
   /**
    * Sets which soft keys onMenuEvent shows: 1 gives 10 and 11, 0 gives 10 and 9. It also selects
    * which branch key 18 takes in phase 0.
    */
   public static byte menuState;
   public static byte spareByte;
   /**
    * While this is 1, key 5 in phase 0 opens the form and a frame is drawn around the button; any
    * other value keeps the text view.
    */
   public static byte gateFlag = 1;
   /**
    * Form cursors. rowCursor wraps over 0..2 for subMode 0, and colCursor wraps over 0..5 for
    * subMode 1; the last position of each submits.
    */
   public static byte rowCursor = 0;
   public static byte colCursor = 0;
   /**
    * Text scroll position, kept between 9 and scrollMax. The text is drawn (scrollPos - 9) lines
    * of 14 pixels higher, and keys scroll only when scrollMax exceeds 9.
    */
   public static byte scrollPos;
   public static byte scrollMax;
   /**
    * Set on entering onMenuEvent. Once more than 180000 ms (three minutes) have passed, key 19
    * goes to state 14, and key 18 sends a fresh login instead of going to state 15.
    */
   private static long startMillis;
   /**
    * Records which path key 18 took: true when the three-minute limit had passed and a login was
    * sent, false otherwise.
    */
   public static boolean timedOut = false;
   /**
    * True after handleAction(1) or reloginStep sent a login; false after the menu or login screen
    * sent one. While it is true, leaveList keeps the cursor off the top row.
    */
   public static boolean pendingRetry = false;
   /**
    * Text ids for the two pick lists of the long form: three options indexed by occupationIndex -
    * 1, and five indexed by secondaryChoice - 1.
    */
   private static short[][] optionTextIds = new short[][]{{1278, 1279, 1280}, {1281, 1282, 1283, 1284, 1285}};
   /**
    * When false, a successful login writes the root record with a blank name, password, account
    * and key. It then restores the name and password in memory for this session.
    */
   public static boolean rememberPassword = true;
   public static String pendingUserName;
   public static String draftName = "";
   public static String draftText = "";
   public static String userName = "";
   public static String password = "";
   public static String draftPrompt = "";
   public static String draftPass = "";
   public static String userId = "";
   public static String mobileId = "";
   public static String userAgent = "";
   public static byte unusedMode = 1;
   public static int channelId;
   private static int generalPackage;
   public static int promoterId;
   public static int resultFlag;
   public static int stepResult;
   public static int retryCount;
   public static String sessionKey;
   /**
    * Non-null once an account list reply has arrived. hasAccounts uses it to choose between acting
    * now and sending a login first.
    */
   public static String[] accountNames;
   public static byte[] accountFlags;
   public static byte[] accountTypes;
   public static byte maxAccounts;
   public static String pageUrl;
   public static byte actionKind;
   public static String passwordCheck;
   public static String newPassword;
   /**
    * One Object array per group, seven slots per entry. Slot [0] is the id string, [1] the display
    * name and [3] a status Byte. Slots [4] and [5] are strings passed to connect as host and port,
    * and [6] is an Integer count shown in brackets.
    */
   public static Object[][] accountData;
   /**
    * For each group and entry, the bytes put in ServerConnection.receiveBuffer before connecting
    * to that entry.
    */
   public static byte[][][] accountKeys;
   /**
    * Header text of each group, shown after '+' when the group is collapsed and '-' when it is
    * open.
    */
   public static String[] accountLabels;
   /**
    * Account list cursor: the group, and the entry within it. An entryIndex of -1 means the
    * group's header row.
    */
   public static int groupIndex;
   public static int entryIndex;
   /**
    * Per group, 1 when expanded and 0 when collapsed; its length is the group count. The list
    * screen opens group 0 on entry, so the array must hold at least one group.
    */
   public static int[] groupOpen;
   /**
    * Id of the last-joined entry, matched against slot [0] of accountData by findSelectedAccount
    * and reloginStep. It is cleared whenever a new account is written.
    */
   public static String selectedAccount = "";
   public static String unusedName = "";
   public static boolean listActive;
   /**
    * Milliseconds left before the refresh key (6) may send 5031 again. It starts at 15000 and
    * counts down by frameDelta each frame.
    */
   private static int countdownMs;
   /**
    * Account list heading text and its colour, both chosen by menuKind on entry.
    */
   private static String titleText;
   private static int titleColor;
   /**
    * Account list focus. 0 is the top row, where confirm opens state 69; 1 is the last-joined
    * entry row; 2 is the group list.
    */
   private static byte subAction;
   /**
    * Position of selectedAccount in accountData, found by findSelectedAccount, or -1 in both
    * fields when absent. A found entry adds a row above the groups and shifts every list drawing
    * 14 pixels down.
    */
   private static byte selGroup;
   private static byte selEntry;
   public static boolean dirty = false;
   /**
    * Role slots, eight values each: [0] id string, [1] name, [2] race, [3] career, [4] a byte
    * shown after text 209 and compared with 1, [5] sex, [6] faction. [7] is a byte that removes
    * menu item 1990 when it is 0.
    */
   public static Object[] slotData = new Object[0];
   /**
    * Number of role slots. 0 paints the empty panel and sends the download on to state 17, and -1
    * unlocks key handling on the account list.
    */
   public static int slotCount;
   /**
    * Offsets of the three role slots painted on role select, in paint order: left neighbour, right
    * neighbour, then the selected role on top of both.
    */
   private static int[] cursorDeltas = new int[]{-1, 1, 0};
   /**
    * Animator of the previewed role. showRolePreview creates it, and sets it to null for career 3;
    * painters skip it while it is null.
    */
   private static Animator slotAnimator;
   /**
    * Download list in groups of four ints: a state (0 and 2 are requested), a record type (1 is
    * kept from the saved copy), an id, and a fourth value that updateDownload does not read.
    */
   public static int[] pendingRecords;
   /**
    * Records done so far, against recordTotal.
    */
   public static int recordIndex;
   /**
    * -1 means the list has not come yet. This keeps onDownloadScreen from painting and
    * updateDownload from finishing.
    */
   public static int recordTotal = -1;
   /**
    * While true, updateDownload shows question 23 instead of progressing. Any answer to that
    * question clears it.
    */
   public static boolean recordWait = false;
   public static boolean recordBusy;
   /**
    * Makes updateDownload send the resource requests only once per download; startDownload clears
    * it.
    */
   private static boolean recordRequested;
   /**
    * Notice that came with the current download. finishDownload copies it to savedState before
    * saving.
    */
   public static String lastState;
   public static String selectedName;
   public static String selectedKey = "";
   /**
    * Create-role choices. subIndex is the sex column (0 or 1) and subOffset the career;
    * selectedType is the race, which role select also sets from a slot.
    */
   public static int subIndex;
   public static int subOffset;
   public static int selectedType;
   /**
    * Side chosen on the create-role screen, 0 or 1. Side 0 offers races 0 and 1, and side 1 offers
    * races 2 and 3.
    */
   public static int modeIndex;
   /**
    * Create-role class grid: four (race, career) pairs stored as eight ints, ordered by career 0,
    * 2, 1, 3.
    */
   private static int[] slotMap;
   /**
    * Create-role step: 0 while choosing a side, 1 while choosing sex, class and skin.
    */
   private static int phaseB;
   // Screen coordinates of the nodes joined by the selection path on the role creation screen
   private static int[][][] pathPoints = new int[][][]{
      {{0, 0}, {37, 66}, {55, 66}, {0, 0}},
      {{18, 69}, {37, 69}, {55, 69}, {74, 69}},
      {{18, 73}, {37, 73}, {55, 73}, {74, 73}},
      {{18, 95}, {37, 95}, {55, 95}, {74, 95}},
      {{18, 99}, {37, 99}, {55, 99}, {74, 99}},
      {{0, 0}, {37, 102}, {55, 102}, {0, 0}}
   };
   /**
    * How far the detail rows have been reached (0 sex, 1 class, 2 skin). It selects which
    * connector paths are drawn and what confirm picks at random.
    */
   private static int subStep;
   /**
    * Selects the loading chain onLoadingScreen runs: 0 boot, 1 game assets, 2 map, 3 and 6 unload,
    * 4 relogin. Kind 5 only paints the backdrop.
    */
   public static int stageKind;
   /**
    * State requested when the loading chain finishes, or the state that
    * MenuController.applyPendingScreen moves to. onLoadingScreen sets it to -1 after use.
    */
   public static int nextScreen;
   /**
    * Step within the current loading chain. The role select screen reuses it as the selected slot.
    */
   public static int stageIndex;
   private static int stageCount;
   /**
    * advancePending lets a finished chain request nextScreen exactly once; stageFinished marks the
    * chain as done.
    */
   public static boolean advancePending;
   public static boolean stageFinished;
   private static String loadingText = "";
   /**
    * True from loadGameStep step 1, which frees the menu assets, until unloadStep step 4 reloads
    * them.
    */
   public static boolean aborted = false;
   // Set when bit 0 of MenuScreen3.state is off, at start-up and when the settings are left.
   public static boolean introDone;
   /**
    * Two small caches indexed by slot. Slot 0 maps int ids to tile sprites, and slot 1 maps map
    * keys to raw map data. Each is a ring buffer with its own head and size.
    */
   private static int[] cacheCapacity = new int[2];
   private static int[] cacheSize = new int[2];
   private static Object[] cacheValues = new Object[2];
   private static Object[] cacheKeys = new Object[2];
   private static int[] cacheKeyType = new int[2];
   private static int[] cacheHead = new int[2];
   public static String sessionPrefix = "G:";
   /**
    * Time at which the last game or map loading step ran.
    */
   private static long lastTick = 0L;
   /**
    * Whether pack /7 has been opened during map step 6, so that it is opened at most once per run.
    */
   private static boolean effectsLoaded = false;
   /**
    * Short table read from pack /7 only once and searched by findTableIndex, which expects
    * ascending values; tableLength is its size.
    */
   private static short[] tableData;
   private static int tableLength;
   /**
    * Scratch list of unused sprite ids for the pruning sub-steps of loadMapAssets.
    */
   private static Vector tempKeys = new Vector();
   /**
    * Text ids of loading tips. onLoadingScreen picks one at random when currentTip is -1, and its
    * event 3 resets currentTip.
    */
   private static int[] tipIds = new int[]{
      1107,
      1108,
      1109,
      1110,
      1111,
      1112,
      1113,
      1114,
      1115,
      1116,
      1117,
      1118,
      1119,
      1120,
      1121,
      1122,
      1123,
      1124,
      1125,
      1126,
      1127,
      1128,
      1129,
      1130,
      1131,
      1132,
      1133,
      1134,
      1135,
      1136,
      1137,
      1138,
      1139,
      1140,
      1141,
      1142,
      1143,
      1144,
      2103
   };
   public static int currentTip;
   /**
    * Progress of the current loading step: -1 not started, 0 waiting, 1 done. Only 0 holds the
    * chain on the same step, and onLoadingScreen resets it to -1 after every advance.
    */
   public static int loadStatus = -1;
   /**
    * Progress bar counters. stageTicks counts advanced steps across chained kinds, because
    * resetLoading leaves it alone; stageLimit is the total the bar fills to.
    */
   private static int stageTicks;
   private static int stageLimit;
   /**
    * One colour per pixel row of the progress bar, top to bottom, starting at y 178.
    */
   private static int[] progressColors = new int[]{
      -12058610,
      -3206653,
      -25198,
      -3206653,
      -3206653,
      -3206653,
      -8781813,
      -7077887,
      -11993070,
      -12058610
   };
   // Login and reply state that PacketHandler writes and sends.
   public static String message;
   public static String messageText;
   public static String subtitleText;
   public static String roleTicket;
   public static String email = "";
   public static String channelCode = "";
   public static byte selectionResult;
   public static byte versionStatus;
   public static int choiceOffset;
   public static int refreshFlag;
   public static int idleTicks;
   public static boolean idleWarned;
   /** When the last connection or load began, and how long (ms) the client may then stay idle. */
   public static long lastActivity;
   /**
    * Idle limit in ms: 60000 normally, raised to 600000 while the loading screen is up.
    */
   public static int idleTimeout = 60000;
   /** Network settings made at startup: text encoding, buffer size, retries and the client tag. */
   private static String encoding;
   private static int bufferSize;
   private static int maxRetries;
   private static String clientTag;
   public static String rightLabel;


   /**
    * Boot sequence, one call per frame. Event 0 restarts it and marks needsLoad. Each event 1 runs
    * the step for stage and then advances it, event 2 paints the splash and event 3 frees it. From
    * step 7 on, it waits for no open menu and more than 2000 ms of GameCanvas.elapsedTime, then
    * hands over to boot loading (state 3, stageKind 0, nextScreen 4).
    */
   public static void onStageTick(int event) {
      if (event == 0) {
         GameFlow.stage = 0;
         GameCanvas.repaintNeeded = true;
         needsLoad = true;
      }

      if (event == 1) {
         if (GameFlow.stage == 1) {
            loadResource("/10");
         } else if (GameFlow.stage == 2) {
            // Pack /10, opened at step 1, stays open until step 5 releases it. Sprites 0 and 1
            // here both come from it, so these steps must keep their order.
            GameFlow.menuSprite = GameCanvas.loadSpriteById(0);
         } else if (GameFlow.stage != 3) {
            if (GameFlow.stage == 4) {
               GameFlow.rewardSprite = GameCanvas.loadSpriteById(1);
            } else if (GameFlow.stage == 5) {
               releaseResource();
            } else if (GameFlow.stage == 6) {
               // Reads the application properties once. The encoding, bufferSize, maxRetries and
               // clientTag are all set before initNetwork builds the PacketHandler.
               userAgent = midlet.getAppProperty("User-Agent");
               setEncoding("UTF-8");
               bufferSize = 10240;
               maxRetries = 5;
               clientTag = new StringBuffer()
                  .append("2_")
                  .append(userAgent)
                  .toString();
               initNetwork();
               // mapName keeps whichever of itself and the running version sorts higher by
               // String.compareTo, which compares character by character.
               GameCanvas.currentMenuLabel =
                  midlet.getAppProperty("MIDlet-Version");
               if (GameCanvas.mapName == null
                  || GameCanvas.mapName
                        .compareTo(GameCanvas.currentMenuLabel)
                     < 0) {
                  GameCanvas.mapName = GameCanvas.currentMenuLabel;
               }

               userId = "0";
               if (!GameUi.isNotBlank("0")) {
                  userId = "unknown";
               }

               // A missing or blank Mobile-ID property becomes "0".
               mobileId = midlet.getAppProperty("Mobile-ID");
               if (!GameUi.isNotBlank(mobileId)) {
                  mobileId = "0";
               }
               // The gateway URL is replaced only when the property is present and not blank.
               if (GameUi.isNotBlank(midlet.getAppProperty("Gateway-URL"))) {
                  NetworkClient.gatewayUrl = midlet.getAppProperty("Gateway-URL");
               }

               // A missing property makes trim() throw, and a non-numeric one makes parseInt
               // throw. Either is swallowed and leaves the later fields at their previous values,
               // so channelCode can be set while channelId and promoterId are not.
               try {
                  channelCode = midlet.getAppProperty("Channel-ID").trim();
                  channelId = Integer.parseInt(
                     midlet.getAppProperty("Channel-ID").trim());
                  promoterId = Integer.parseInt(
                     midlet.getAppProperty("Promoter-ID").trim());
               } catch (Exception e) {
               }

               String marker = "COMMON TEXT --";
               String textPath = new StringBuffer()
                  .append("/")
                  .append(randomToken(8))
                  .toString();
               openPath(textPath, 0);
               // Defaults come first so that GameUi.loadRms(0) can overwrite them with saved
               // values; introDone then follows bit 0 of the loaded state.
               MenuScreen3.initState();
               GameUi.loadRms(0);
               if (MapScreen.getBit(MenuScreen3.state, 0) == 0) {
                  introDone = true;
               }
            } else if (GameFlow.stage >= 7
               && !MenuController.isMenuOpen()
               && GameCanvas.elapsedTime > 2000) {
               // Boot loading then runs stageKind 0 and, when finished, requests state 4.
               nextScreen = 4;
               stageKind = 0;
               GameCanvas.requestState(3);
            }
         }

         GameFlow.stage++;
      }

      // Paints only when a repaint is due. It clears the screen in screen coordinates by undoing
      // the canvas offset, then centres frame 0 of the splash, or frame 1 when generalPackage is
      // non-zero.
      if (event == 2 && (GameCanvas.repaintNeeded || repaintPending)) {
         setColor(-1);
         translate(-GameCanvas.offsetX, -GameCanvas.offsetY);
         fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if (generalPackage == 0) {
            GameCanvas.hoverOffset = 0;
         } else {
            GameCanvas.hoverOffset = 1;
         }

         if (GameFlow.frameSprite != null) {
            GameFlow.frameSprite.drawFrameAt(
               graphics,
               GameCanvas.hoverOffset,
               GameCanvas.screenWidth >> 1,
               GameCanvas.screenHeight >> 1,
               0);
         }

         translate(GameCanvas.offsetX, GameCanvas.offsetY);
         GameCanvas.repaintNeeded = false;
      }

      // Frees the splash; frameSprite must have been loaded by onInitStage event 1.
      if (event == 3) {
         GameFlow.frameSprite.release();
         GameFlow.frameSprite = null;
      }
   }

   private static void setEncoding(String name) {
      encoding = name;
   }

   /** The one network object (PacketHandler) is made here, before the first request. */
   private static void initNetwork() {
      if (connection == null) {
         connection = new PacketHandler();
      }
   }

   /** Saves the root record (account and settings) before the MIDlet is destroyed. */
   private static void prepareExit() {
      GameUi.saveRms(0);
   }

   /**
    * Marks the login reply as not yet arrived; PacketHandler sets loadStatus to 1 when it comes,
    * which closes the waiting dialogs 160/165 and lets a waiting load step move on.
    */
   public static void clearPending() {
      loadStatus = 0;
   }

   /**
    * Callers pass 5021, and it is sent as 5121. In normal mode the request is remembered in
    * sendCode and sendArg, and the reconnect is opened with 5100. handlePendingExit replays the
    * remembered request on retry. In exitPending mode the request goes out directly after the
    * reconnect. That path does not create connection, so it must already exist.
    */
   private static void sendPacket(short code, int waitTextId) {
      try {
         if (code == 5021) {
            code = 5121;
         }

         // Retry path: the reconnect is followed at once by the request itself, over whatever
         // connection already holds.
         if (GameFlow.exitPending) {
            clearPending();
            connection.disconnect();
            Thread.sleep(100L);
            connection.connect(
               false,
               PacketHandler.serverHost,
               PacketHandler.serverPort);
            connection.processShort(code);
         } else {
            // clearPending sets loadStatus to 0 before the reply can arrive, so waiting steps and
            // dialogs do not act on an earlier reply.
            clearPending();
            GameFlow.sendCode = code;
            GameFlow.sendArg = waitTextId;
            if (connection == null) {
               connection = new PacketHandler();
            }

            // Disconnects first and pauses 100 ms before connecting again. switchToAccount and
            // reloginStep follow the same order.
            connection.disconnect();
            Thread.sleep(100L);
            connection.connect(
               false,
               PacketHandler.serverHost,
               PacketHandler.serverPort);
            connection.processShort((short)5100);
         }

         // -1 means no wait dialog; any other id opens dialog waitTextId with that text. Failures
         // are only printed, so callers carry on as if the request went out.
         if (waitTextId != -1) {
            MenuController.showWaiting(waitTextId, GameUi.getText(waitTextId), 188);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Acts on the current answer to dialog 26 or 4, read from MenuController.menuId and
    * selectedIndex. Screen updates call it each frame after input. Every quit path saves record 0
    * through prepareExit before destroying the MIDlet.
    */
   private static void handlePendingExit() {
      if (MenuController.menuId == 26) {
         if (GameFlow.exitMode == 0) {
            prepareExit();
            cMIDlet.instance.destroyApp(true);
         } else if (GameFlow.exitMode == 2) {
            // Choice 1 shows exitMessage and waits 500 ms before saving and quitting.
            if (MenuController.selectedIndex == 1) {
               try {
                  MenuController.showMessage(GameFlow.exitMessage);
                  Thread.sleep(500L);
                  prepareExit();
                  cMIDlet.instance.destroyApp(true);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               // Any other choice retries. exitPending makes sendPacket resend the remembered
               // request directly after reconnecting.
               GameFlow.exitPending = true;
               sendPacket(GameFlow.sendCode, GameFlow.sendArg);
            }
         } else if (GameFlow.exitMode == 3) {
            if (MenuController.selectedIndex == 1) {
               try {
                  MenuController.showMessage(GameFlow.exitMessage);
                  Thread.sleep(500L);
                  prepareExit();
                  cMIDlet.instance.destroyApp(true);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               prepareExit();
               cMIDlet.instance.destroyApp(true);
            }
         }
      } else if (MenuController.menuId == 4) {
         // Dialog 4: choice 1 retries on the other gateway host, and any other choice saves and
         // quits.
         if (MenuController.selectedIndex == 1) {
            ServerConnection.resetState();
            // Alternate between the two gateway hosts on each retry
            if (NetworkClient.viaGateway
               && PacketHandler.serverHost.equals("gw.host.example")) {
               PacketHandler.serverHost = "gwl.host.example";
            } else {
               PacketHandler.serverHost = "gw.host.example";
            }

            // The host test and this flip together alternate the host. Starting with viaGateway
            // false, the first retry picks the first host and sets the flag. The second retry
            // picks the second host and clears the flag, and so on.
            NetworkClient.viaGateway = !NetworkClient.viaGateway;
            sendPacket(GameFlow.sendCode, GameFlow.sendArg);
         } else {
            prepareExit();
            cMIDlet.instance.destroyApp(true);
         }
      }
   }

   /**
    * Start-up handler. Event 0 logs and loads the spawn table. Event 1 reads General-Package (0
    * when missing or not a number), loads the splash sprite from pack /9 and requests state 2.
    */
   public static void onInitStage(int event) {
      if (event == 0) {
         log("Init application");
         GameCanvas.loadSpawnTable();
      }

      if (event == 1) {
         try {
            generalPackage = Integer.parseInt(
               midlet.getAppProperty("General-Package").trim());
         } catch (Exception e) {
            generalPackage = 0;
         }

         loadResource("/9");
         GameFlow.frameSprite = GameCanvas.loadSpriteById(0);
         releaseResource();
         GameCanvas.requestState(2);
      }
   }

   /**
    * Text and form screen. Event 1 handles dialog answers, then key 19, keys 18 and 5, and the up
    * and down keys (1 or keyCodes[0], 2 or keyCodes[1]), and finally sets the soft keys from
    * menuState. Event 3 drops the entered strings.
    */
   public static void onMenuEvent(int event) {
      int action;
      if (event == 0) {
         MenuController.setSoftKeys(10, 11, false);
         GameFlow.startMillis = System.currentTimeMillis();
      }

      if (event == 3) {
         pendingText = null;
         contactName = null;
         nickName = null;
         fullName = null;
         // itemList survives only the move to state 15.
         if (GameCanvas.nextState != 15) {
            itemList = null;
         }
      }

      if (event == 1) {
         // Answers to dialogs 26 and 4 are acted on before the key is read.
         handlePendingExit();
         action = readKey();
         // Key 19 in phase 0 goes to state 14 once three minutes have passed, otherwise to state
         // 15. In phase 1 it returns to the text view and, for subMode 0, rewraps text 1253 into
         // itemList 146 pixels wide.
         if (action == 19) {
            if (GameFlow.phase == 0) {
               if (System.currentTimeMillis() - GameFlow.startMillis
                  > 180000L) {
                  GameCanvas.requestState(14);
               } else {
                  GameCanvas.requestState(15);
               }
            } else if (GameFlow.phase == 1) {
               phase = 0;
               menuState = 1;
               if (subMode == 0) {
                  resetLines(itemList, 0, 0);
                  wrapText(
                     itemList,
                     GameUi.getText(1253),
                     146,
                     14,
                     20);
               }
            }
         } else if (action == 18) {
            if (GameFlow.phase == 0) {
               if (GameFlow.menuState == 1) {
                  if (System.currentTimeMillis() - GameFlow.startMillis
                     > 180000L) {
                     GameFlow.timedOut = true;
                     sendPacket((short)5021, -1);
                  } else {
                     GameFlow.timedOut = false;
                     GameCanvas.requestState(15);
                  }
               } else if (GameFlow.menuState == 0) {
                  sendPacket((short)5021, -1);
               }

               GameFlow.pendingRetry = false;
            } else {
               validateForm();
            }
         } else if (action != 1 && action != MapScreen.keyCodes[0]) {
            if (action != 2 && action != MapScreen.keyCodes[1]) {
               // Key 5 in phase 0 opens the form only while gateFlag is 1. It sets menuState 0
               // and, for subMode 0, wraps text 2009 for channel 78 or text 1263 otherwise. In
               // phase 1 it submits.
               if (action == 5) {
                  if (GameFlow.phase == 0) {
                     if (GameFlow.gateFlag == 1) {
                        GameFlow.phase = 1;
                        menuState = 0;
                        if (subMode == 0) {
                           resetLines(itemList, 0, 0);
                           wrapText(
                              itemList,
                              GameUi.getText(channelId == 78 ? 2009 : 1263),
                              146,
                              14,
                              20);
                        }
                     }
                  } else if (GameFlow.phase == 1) {
                     validateForm();
                  }
               }
            } else if (GameFlow.phase == 1) {
               // Down in the form wraps: rowCursor goes from 2 back to 0, and colCursor from 5
               // back to 0.
               if (subMode == 0) {
                  GameFlow.rowCursor = GameFlow.rowCursor == 2
                     ? (byte)0
                     : (byte)(GameFlow.rowCursor + 1);
               } else if (subMode == 1) {
                  GameFlow.colCursor = GameFlow.colCursor == 5
                     ? (byte)0
                     : (byte)(GameFlow.colCursor + 1);
               }
            } else if (GameFlow.phase == 0) {
               // Down in the text advances scrollPos only when scrollMax exceeds 9, and never past
               // scrollMax. Example: with scrollMax 12, a scrollPos of 12 stays 12.
               if (GameFlow.scrollMax > 9 && ++GameFlow.scrollPos
                  > GameFlow.scrollMax) {
                  GameFlow.scrollPos = GameFlow.scrollMax;
               }
            }
         } else if (GameFlow.phase == 1) {
            if (subMode == 0) {
               // Up wraps the other way: rowCursor goes from 0 to 2, and colCursor from 0 to 5.
               GameFlow.rowCursor = GameFlow.rowCursor == 0
                  ? (byte)2
                  : (byte)(GameFlow.rowCursor - 1);
            } else if (subMode == 1) {
               GameFlow.colCursor = GameFlow.colCursor == 0
                  ? (byte)5
                  : (byte)(GameFlow.colCursor - 1);
            }
         } else if (GameFlow.phase == 0) {
            // Up in the text stops at 9, so the drawn offset (scrollPos - 9) never goes negative.
            if (GameFlow.scrollMax > 9 && --GameFlow.scrollPos < 9) {
               GameFlow.scrollPos = 9;
            }
         }

         if (menuState == 1) {
            MenuController.setSoftKeys(10, 11, false);
         } else if (menuState == 0) {
            MenuController.setSoftKeys(10, 9, false);
         }
      }

      // Paint: backdrop, a translucent wash and the panel, title 1260, then either the text view
      // or the form.
      if (event == 2) {
         GameUi.drawScreenClearing();
         menuSprite.drawFrameAt(graphics, 0, 88, 104, 0);
         GameCanvas.drawFadedRect(0, 0, 176, 208, -1442840576);
         dialogSprite.drawFrameAt(graphics, 1, 88, 104, 0);
         GameUi.drawOutlinedText(
            graphics,
            GameUi.getText(1260),
            -256,
            -65536,
            88,
            11,
            3);
         if (GameFlow.phase == 0) {
            int scrolling;
            // With more than 9 lines, a scroll bar is drawn and the text is clipped to the panel.
            // Example: scrollPos 11 draws the first line at 32 - 2 * 14 = 4, above the clip, so
            // the third line lands at 32.
            if ((scrolling = lineCount(itemList) > 9 ? 1 : 0) != 0) {
               GameMenu.drawScrollBar(
                  false,
                  174,
                  31,
                  143,
                  GameFlow.scrollPos - 9,
                  GameFlow.scrollMax - 9 + 1);
               setClip(11, 29, 148, 127);
            }

            drawLines(
               itemList,
               14,
               scrolling != 0 ? 32 - (GameFlow.scrollPos - 9) * 14 : 32);
            GameCanvas.clearScreen();
            if (subMode == 0 || subMode == 1) {
               iconSprite.drawFrameAt(graphics, 17, 88, 182, 0);
               GameUi.drawLabel(
                  graphics,
                  GameUi.getText(1262),
                  -1320351,
                  88,
                  182,
                  3);
               // The frame around the button appears only while gateFlag lets key 5 open the form.
               if (GameFlow.gateFlag == 1) {
                  MapScreen.drawFrameStyled(59, 175, 57, 15, 3);
               }
            }
         } else if (GameFlow.phase == 1) {
            switch (subMode) {
               case 0:
                  // Row rowCursor of layout 50 holds the highlight box: values 1 to 4 are its x,
                  // y, width and height, as the setClip calls below also show.
                  MenuController.runLayout(49);
                  MapScreen.drawFrameStyled(
                     MenuController.readLayoutValue(50, rowCursor, 1),
                     MenuController.readLayoutValue(50, rowCursor, 2),
                     MenuController.readLayoutValue(50, rowCursor, 3),
                     MenuController.readLayoutValue(50, rowCursor, 4),
                     3);
                  drawLines(itemList, 14, 96);
                  if (GameUi.isNotBlank(MenuScreen3.inputText)) {
                     GameUi.drawLabel(
                        graphics,
                        MenuScreen3.inputText,
                        -1,
                        17,
                        48,
                        20);
                     GameUi.drawLabel(
                        graphics,
                        MenuScreen3.inputText,
                        -1,
                        17,
                        80,
                        20);
                  }
                  break;
               case 1:
                  MenuController.runLayout(51);
                  MapScreen.drawFrameStyled(
                     MenuController.readLayoutValue(52, colCursor, 1),
                     MenuController.readLayoutValue(52, colCursor, 2),
                     MenuController.readLayoutValue(52, colCursor, 3),
                     MenuController.readLayoutValue(52, colCursor, 4),
                     3);
                  if (GameUi.isNotBlank(fullName)) {
                     // Each text field is clipped to its box less 3 pixels, and the clip is then
                     // reset to the full 176 x 208 screen.
                     setClip(
                        MenuController.readLayoutValue(52, 0, 1),
                        MenuController.readLayoutValue(52, 0, 2),
                        MenuController.readLayoutValue(52, 0, 3) - 3,
                        MenuController.readLayoutValue(52, 0, 4));
                     GameUi.drawLabel(
                        graphics,
                        fullName,
                        -1,
                        MenuController.readLayoutValue(52, 0, 1) + 3,
                        MenuController.readLayoutValue(52, 0, 2),
                        20);
                     setClip(0, 0, 176, 208);
                  }

                  if (occupationIndex != 0) {
                     GameUi.drawLabel(
                        graphics,
                        GameUi.getText(optionTextIds[0][occupationIndex - 1]),
                        -1,
                        MenuController.readLayoutValue(52, 1, 1) + 3,
                        MenuController.readLayoutValue(52, 1, 2),
                        20);
                  } else {
                     GameUi.drawLabel(
                        graphics,
                        GameUi.getText(1277),
                        -1,
                        MenuController.readLayoutValue(52, 1, 1) + 3,
                        MenuController.readLayoutValue(52, 1, 2),
                        20);
                  }

                  if (GameUi.isNotBlank(idNumber)) {
                     setClip(
                        MenuController.readLayoutValue(52, 2, 1),
                        MenuController.readLayoutValue(52, 2, 2),
                        MenuController.readLayoutValue(52, 2, 3) - 3,
                        MenuController.readLayoutValue(52, 2, 4));
                     // idNumber and contactName use row 0's x together with their own row's y.
                     GameUi.drawLabel(
                        graphics,
                        idNumber,
                        -1,
                        MenuController.readLayoutValue(52, 0, 1) + 3,
                        MenuController.readLayoutValue(52, 2, 2),
                        20);
                     setClip(0, 0, 176, 208);
                  }

                  if (secondaryChoice != 0) {
                     GameUi.drawLabel(
                        graphics,
                        GameUi.getText(optionTextIds[1][secondaryChoice - 1]),
                        -1,
                        MenuController.readLayoutValue(52, 3, 1) + 3,
                        MenuController.readLayoutValue(52, 3, 2),
                        20);
                  } else {
                     GameUi.drawLabel(
                        graphics,
                        GameUi.getText(1277),
                        -1,
                        MenuController.readLayoutValue(52, 3, 1) + 3,
                        MenuController.readLayoutValue(52, 3, 2),
                        20);
                  }

                  if (GameUi.isNotBlank(contactName)) {
                     setClip(
                        MenuController.readLayoutValue(52, 4, 1),
                        MenuController.readLayoutValue(52, 4, 2),
                        MenuController.readLayoutValue(52, 4, 3) - 3,
                        MenuController.readLayoutValue(52, 4, 4));
                     GameUi.drawLabel(
                        graphics,
                        contactName,
                        -1,
                        MenuController.readLayoutValue(52, 0, 1) + 3,
                        MenuController.readLayoutValue(52, 4, 2),
                        20);
                     setClip(0, 0, 176, 208);
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Submits or edits the form of onMenuEvent. On the last row it checks the entries and sends
    * 5028 with no wait dialog; on any other row it opens entry form 17 for subMode 0 or 23 for
    * subMode 1.
    */
   private static void validateForm() {
      if (subMode == 0) {
         if (rowCursor == 2) {
            // The single entry must be present and exactly 11 characters long. Empty input shows
            // text 822 and a wrong length shows text 1264, each for 5000 ms.
            if (MenuScreen3.inputText != null && !MenuScreen3.inputText.equals("")) {
               if (MenuScreen3.inputText.length() != 11) {
                  MenuController.showTimedMessage(GameUi.getText(1264), 5000);
                  return;
               }
               sendPacket((short)5028, -1);
               return;
            }
            MenuController.showTimedMessage(GameUi.getText(822), 5000);
            return;
         }
         MenuScreen3.inputText = "";
         GameUi.openForm(GameUi.getText(817), 17);
         return;
      }
      if (subMode == 1) {
         if (colCursor == 5) {
            // All five fields must be filled, otherwise text 1273 shows. idNumber must be 15 or 18
            // characters long (text 1274 otherwise) and end in a digit, 'X' or 'x' (text 1275
            // otherwise). Example: 18 characters ending in 'x' pass; 16 characters fail on length.
            if (GameUi.isNotBlank(fullName) && occupationIndex != 0 && secondaryChoice != 0
               && GameUi.isNotBlank(contactName) && GameUi.isNotBlank(idNumber)) {
               int length;
               if ((length = idNumber.length()) != 18 && length != 15) {
                  MenuController.showTimedMessage(GameUi.getText(1274), 5000);
                  return;
               }
               char last;
               // && binds tighter than ||, so this reads as (a digit) or 'X' or 'x'.
               if ((last = idNumber.charAt(length - 1)) >= '0' && last <= '9' || last == 'X' || last == 'x') {
                  sendPacket((short)5028, -1);
                  return;
               }
               MenuController.showTimedMessage(GameUi.getText(1275), 5000);
               return;
            }
            MenuController.showTimedMessage(GameUi.getText(1273), 5000);
            return;
         }
         GameUi.openForm(GameUi.getText(1260), 23);
      }
   }

   public static void setSubMode(int mode) {
      subMode = (byte)mode;
   }

   public static void setPhase(int value) {
      phase = (byte)value;
   }

   /**
    * Main menu. Event 0 builds the item grid and resets connection state, event 1 handles dialog
    * answers and grid selection, and event 2 paints. Checked exceptions, such as the one
    * Thread.sleep may throw, pass out unchanged through rethrowUnchecked.
    */
   public static void onMainMenu(int event) {
      try {
         if (event == 0) {
            // Game loading may have released dialogSprite. It and the button animator are made
            // again only when missing.
            if (dialogSprite == null) {
               loadResource("/11");
               dialogSprite = GameCanvas.loadSpriteById(0);
               releaseResource();
            }
            if (buttonAnimator == null) {
               buttonAnimator = new Animator(dialogSprite, 88, 143);
            }
            // Channel 78 uses its own grid table. Bit 24 of MenuScreen3.state, set by the
            // successful login and registration paths, swaps item 137 for 138; without that bit,
            // channel 78 loses 138. generalPackage 1 removes item 141.
            MenuController.setItemGrid(0, channelId == 78 ? MenuController.menuLayoutTable02 : MenuController.menuLayoutTable01, 3);
            MenuController.forceRedraw = false;
            if (MapScreen.getBit(MenuScreen3.state, 24) == 1) {
               MenuController.replaceItem(137, 138);
            } else if (channelId == 78) {
               MenuController.removeItem(138, true);
            }
            if (generalPackage == 1) {
               MenuController.removeItem(141, true);
            }
            GameCanvas.repaintNeeded = true;
            draftText = null;
            stepResult = 0;
            if (connection != null) {
               if (MenuScreen2.busy) {
                  MenuScreen2.busy = false;
               }
               if (MenuScreen2.waiting) {
                  MenuScreen2.waiting = false;
               }
            }
            // Arriving from any state but 3, an existing link is closed and given 100 ms.
            if (GameCanvas.previousState != 3 && connection != null) {
               connection.disconnect();
               Thread.sleep(100L);
            }
            // On first launch question 814 is asked, and bit 5 is set and saved.
            if (GameCanvas.firstLaunch) {
               MenuController.showQuestion(814, GameUi.getText(814), GameUi.getText(815), -1, 1);
               MenuScreen3.state = MapScreen.setBit(MenuScreen3.state, 5, 1);
               GameUi.saveRms(0);
            }
            GameUi.playSoundIfEnabled(1, 0, false);
            MenuController.setSoftKeys(-1, -1, false);
         }
         if (event == 3) {
            MenuController.groupCursorTable[0][0] = MenuController.selectedGroup;
            MenuController.forceRedraw = false;
            buttonAnimator = null;
         }
         if (event == 1) {
            ServerConnection.flush();
            GameCanvas.repaintNeeded = true;
            // A consumed dialog answer is handled first and replaces grid navigation for this
            // frame.
            if (MenuController.consumeAction()) {
               handlePendingExit();
               if (MenuController.isInfoMenu(137)) {
                  MenuController.pendingScreen = 4;
                  nextScreen = 15;
               } else {
                  // Yes to question 31 saves and quits. When generalPackage is 0 and bit 15 is
                  // clear, the page named by text 1457 is also opened.
                  if (MenuController.answeredYes(31)) {
                     prepareExit();
                     cMIDlet.instance.destroyApp(true);
                     if (generalPackage == 0 && MapScreen.getBit(MenuScreen3.state, 15) == 0) {
                        cMIDlet.openUrl(GameUi.getText(1457));
                     }
                     return;
                  }
                  // The answer to 814 sets bit 10 (1 for yes, 0 for no) and writes 2 or 0 through
                  // MapScreen.replaceBits(state, 1, value, 6). In every answered case the state is
                  // then saved and firstLaunch cleared.
                  if (MenuController.answeredYes(814)) {
                     MenuScreen3.state = MapScreen.replaceBits(MenuScreen3.state = MapScreen.setBit(MenuScreen3.state, 10, 1), 1, 2, 6);
                  } else if (MenuController.answeredNo(814)) {
                     MenuScreen3.state = MapScreen.replaceBits(MenuScreen3.state = MapScreen.setBit(MenuScreen3.state, 10, 0), 1, 0, 6);
                  }
               }
               GameUi.saveRms(0);
               GameCanvas.firstLaunch = false;
            } else {
               MenuController.handleGridKeys();
               // stepResult 1 marks a successful reply. Without bit 24 and with a draftName, the
               // new account is stored and its name and password are shown (texts 175, 173, 174)
               // as dialog 137. With bit 24 set, the menu moves on to state 15 instead.
               if (stepResult == 1) {
                  if (MapScreen.getBit(MenuScreen3.state, 24) == 0) {
                     if (draftName != null) {
                        MenuScreen3.state = MapScreen.setBit(MenuScreen3.state, 24, 1);
                        selectedAccount = "";
                        selectedKey = "";
                        GameUi.writeRootRms();
                        MenuController.showTimedMessage(new StringBuffer().append(GameUi.getText(175)).append('\n')
                              .append(GameUi.getText(173)).append(userName).append('\n')
                              .append(GameUi.getText(174)).append(password).toString(), -1);
                        MenuController.menuId = 137;
                        GameCanvas.repaintNeeded = true;
                     }
                  } else {
                     MenuController.pendingScreen = 4;
                     nextScreen = 15;
                  }
               }
               int key;
               // Keys other than 18, 5 and 11 only animate: 1 plays the up-button press at (88,
               // 136), and 2 the down-button press at (88, 187).
               if ((key = readKey()) != 18 && key != 5 && key != 11) {
                  if (key == 1) {
                     buttonAnimator.playAnimation(0, 1);
                     buttonAnimator.setPosition(88, 136);
                  } else if (key == 2) {
                     buttonAnimator.playAnimation(1, 1);
                     buttonAnimator.setPosition(88, 187);
                  }
               } else {
                  int item;
                  // The low 28 bits of a grid cell are the item's text id; the top bits carry
                  // flags.
                  if ((item = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) == 137) {
                     handleAction((byte)0);
                  } else if (item == 138) {
                     GameUi.readRootRms();
                     if (GameUi.isNotBlank(selectedKey)) {
                        MenuController.pendingScreen = 1;
                        nextScreen = 53;
                        stageKind = 4;
                     } else if (GameUi.isNotBlank(userName) && GameUi.isNotBlank(password)) {
                        handleAction((byte)1);
                     } else {
                        GameCanvas.showToast(GameUi.getText(177), 5000, 0);
                     }
                  } else if (item == 139) {
                     if (userName == null) {
                        MenuController.pendingScreen = 4;
                        nextScreen = 13;
                     } else {
                        handleAction((byte)3);
                     }
                  } else if (item != 147 && item != 1975) {
                     // Item 141 shows text 143 for 500 ms. Item 140 opens page 6 with text 146 or
                     // 145, chosen by generalPackage, in state 52. Item 142 asks quit question 31.
                     // Items 147 and 1975 take handleAction(2).
                     if (item == 141) {
                        MenuController.showMessage(GameUi.getText(143));
                        Thread.sleep(500L);
                     } else if (item == 140) {
                        if (generalPackage == 1) {
                           MapScreen.setPageText(6, GameUi.getText(146));
                        } else {
                           MapScreen.setPageText(6, GameUi.getText(145));
                        }
                        MapScreen.openPage(6);
                        GameCanvas.requestState(52);
                     } else if (item == 142) {
                        MenuController.showQuestion(31, null, GameUi.getText(31), 0);
                     }
                  } else {
                     handleAction((byte)2);
                  }
               }
            }
            // Applies any screen change chosen above, once this frame's handling is done.
            MenuController.applyPendingScreen();
         }
         if (event == 2) {
            GameUi.drawScreenClearing();
            menuSprite.drawFrameAt(graphics, 0, 88, 104, 0);
            // The logo, version and buttons are hidden while question 814 is open.
            if (!MenuController.menuOpen || MenuController.menuId != 814) {
               dialogSprite.drawFrameAt(graphics, 28, 66, 39, 0);
               if (channelId == 78) {
                  GameUi.drawOutlinedText(graphics, GameUi.getText(1976), -2572621, -13432559, 174, 206, 40);
               }
               // The version comes from the MIDlet-Version property, prefixed with 'v'.
               drawStringStyled(graphics,
                     new StringBuffer().append("v").append(midlet.getAppProperty("MIDlet-Version")).toString(),
                     -764619, -16777216, 176, 0, 24);
               // While the press animation runs, the button it does not cover is painted still:
               // frame 3 at y 136 when the animation is on frame 1, and frame 4 at y 187 on frame
               // 0.
               if (!buttonAnimator.isFinished()) {
                  if (buttonAnimator.getFrame() == 1) {
                     dialogSprite.drawFrameAt(graphics, 3, 88, 136, 0);
                  } else if (buttonAnimator.getFrame() == 0) {
                     dialogSprite.drawFrameAt(graphics, 4, 88, 187, 0);
                  }
                  buttonAnimator.update(frameDelta);
                  buttonAnimator.draw();
               } else {
                  dialogSprite.drawFrameAt(graphics, 3, 88, 136, 0);
                  dialogSprite.drawFrameAt(graphics, 4, 88, 187, 0);
               }
               MenuController.drawCarousel(88, 143, 19);
            }
            GameCanvas.repaintNeeded = false;
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Login form, on layout 68 for channel 78 and layout 4 otherwise. Event 1 reacts to a
    * successful reply and forwards keys to the help panel while it is open. Otherwise it acts on
    * the selected item: 8 logs in, 9 registers, 10 goes to state 60, 11 opens help and 7 toggles
    * remember-password.
    */
   public static void onLoginScreen(int event) {
      if (event == 0) {
         MenuController.setSoftKeys(10, 9, false);
         MenuController.initLayout(channelId == 78 ? 68 : 4);
         GameUi.loadRms(0);
         // With a saved user name, the cursor starts on group 3, item 0.
         if (GameUi.isNotBlank(userName)) {
            MenuController.selectedGroup = 3;
            MenuController.selectedItem = 0;
         }
         GameCanvas.repaintNeeded = true;
         GameUi.sessionCounter = 0;
         MenuScreen.upPressed = false;
         stepResult = -1;
      }
      if (event == 3) {
         MenuController.releaseLayout(channelId == 78 ? 68 : 4);
      }
      if (event == 1) {
         MenuController.handleLayoutKey(channelId == 78 ? 68 : 4, channelId == 78 ? 13 : 15);
         handlePendingExit();
         int key = readKey();
         // Keys are acted on only while the game canvas is the current Displayable.
         if (display.getCurrent() == GameCanvas.getCanvas()) {
            // On success, bit 24 is set, the root record is written with or without the
            // credentials, and the screen moves on to state 15.
            if (stepResult == 1) {
               MenuController.pendingScreen = 4;
               nextScreen = 15;
               MenuScreen3.state = MapScreen.setBit(MenuScreen3.state, 24, 1);
               if (rememberPassword) {
                  GameUi.writeRootRms();
               } else {
                  // Save the account without its credentials, then restore them for this session
                  String savedName = userName;
                  String savedPassword = password;
                  userName = "";
                  password = "";
                  selectedAccount = "";
                  selectedKey = "";
                  GameUi.writeRootRms();
                  userName = savedName;
                  password = savedPassword;
               }
            }
            // sessionCounter 2 means the help panel is up, and it takes the keys.
            if (GameUi.sessionCounter == 2) {
               MenuScreen.handleScroll();
            } else if (!MenuController.menuOpen) {
               if (key == 19) {
                  MenuController.pendingScreen = 4;
                  nextScreen = 4;
               } else if (key == 5 || key == 11 || key == 18) {
                  // Item 8 logs in only when both the name and the password are set. If either is
                  // blank, every check below fails and the last branch opens entry form 1 (text
                  // 148).
                  if (!MenuController.isSelected(4, 8) && !MenuController.isSelected(68, 8)
                     || !GameUi.isNotBlank(userName) || !GameUi.isNotBlank(password)) {
                     if (!MenuController.isSelected(4, 9) && !MenuController.isSelected(68, 9)) {
                        if (MenuController.isSelected(4, 10)) {
                           GameCanvas.requestState(60);
                        } else if (MenuController.isSelected(4, 11)) {
                           resetLines(GameCanvas.inventoryList, 0, 0);
                           // Help text 179 is wrapped into inventoryList, and at most 14 lines
                           // show at once. Example: 20 lines give scrollOffset 14, while 9 lines
                           // give 9.
                           wrapText(GameCanvas.inventoryList, MenuScreen.colorText(GameUi.getText(179), -1), 126, 13, 20);
                           MenuScreen.scrollOffset = (MenuScreen.lineCount = lineCount(GameCanvas.inventoryList)) > 14
                              ? 14
                              : MenuScreen.lineCount;
                           GameUi.sessionCounter = 2;
                           MenuScreen.upPressed = true;
                        } else if (!MenuController.isSelected(4, 7) && !MenuController.isSelected(68, 7)) {
                           if (MenuController.isSelected(68, 9)) {
                              openRegister();
                           } else {
                              GameUi.openForm(GameUi.getText(148), 1);
                           }
                        } else {
                           rememberPassword = !rememberPassword;
                           GameCanvas.repaintNeeded = true;
                        }
                     } else {
                        openRegister();
                     }
                  } else {
                     // The login goes out with wait dialog 165, and pendingRetry is cleared.
                     sendPacket((short)5021, 165);
                     pendingRetry = false;
                     clearPending();
                  }
               }
            }
         }
         MenuController.applyPendingScreen();
      }
      if (event == 2 && (GameCanvas.repaintNeeded || repaintPending)) {
         GameUi.drawScreenClearing();
         menuSprite.drawFrameAt(graphics, 0, 88, 104, 0);
         GameCanvas.drawFadedRect(0, 0, 176, 208, -1442840576);
         dialogSprite.drawFrameAt(graphics, 1, 88, 104, 0);
         MenuController.runLayout(channelId == 78 ? 68 : 4);
         if (channelId == 78) {
            GameUi.drawOutlinedText(graphics, GameUi.getText(148), -1197471, -16777216, 68, 130, 20);
            GameUi.drawOutlinedText(graphics, GameUi.getText(1975), -1197471, -16777216, 68, 161, 20);
         } else {
            GameUi.drawOutlinedText(graphics, GameUi.getText(148), -1197471, -16777216, 32, 122, 20);
            GameUi.drawOutlinedText(graphics, GameUi.getText(147), -1197471, -16777216, 102, 122, 20);
            GameUi.drawOutlinedText(graphics, GameUi.getText(168), -1197471, -16777216, 32, 161, 20);
            GameUi.drawOutlinedText(graphics, GameUi.getText(169), -1197471, -16777216, 102, 161, 20);
         }
         // The selected icon gets a box centred on its layout values 2 and 3 and sized like icon
         // frame 23, drawn only while MapScreen.isTimerReady() holds.
         if (MapScreen.isTimerReady()) {
            if (MenuController.isSelected(4, 8)) {
               MapScreen.drawFrameStyled(MenuController.readLayoutValue(4, 8, 2) - iconSprite.getFrameWidth(23) / 2,
                     MenuController.readLayoutValue(4, 8, 3) - iconSprite.getFrameHeight(23) / 2,
                     iconSprite.getFrameWidth(23), iconSprite.getFrameHeight(23), 3);
            } else if (MenuController.isSelected(4, 10)) {
               MapScreen.drawFrameStyled(MenuController.readLayoutValue(4, 10, 2) - iconSprite.getFrameWidth(23) / 2,
                     MenuController.readLayoutValue(4, 10, 3) - iconSprite.getFrameHeight(23) / 2,
                     iconSprite.getFrameWidth(23), iconSprite.getFrameHeight(23), 3);
            } else if (MenuController.isSelected(4, 11)) {
               MapScreen.drawFrameStyled(MenuController.readLayoutValue(4, 11, 2) - iconSprite.getFrameWidth(23) / 2,
                     MenuController.readLayoutValue(4, 11, 3) - iconSprite.getFrameHeight(23) / 2,
                     iconSprite.getFrameWidth(23), iconSprite.getFrameHeight(23), 3);
            } else if (MenuController.isSelected(4, 9)) {
               MapScreen.drawFrameStyled(MenuController.readLayoutValue(4, 9, 2) - iconSprite.getFrameWidth(23) / 2,
                     MenuController.readLayoutValue(4, 9, 3) - iconSprite.getFrameHeight(23) / 2,
                     iconSprite.getFrameWidth(23), iconSprite.getFrameHeight(23), 3);
            }
         }
         // Tick mark for remember-password.
         if (rememberPassword) {
            iconSprite.drawFrameAt(graphics, 11, 46, 94, 0);
         }
         GameUi.drawOutlinedText(graphics, GameUi.getText(139), -256, -65536, 88, 11, 3);
         if (GameUi.isNotBlank(userName)) {
            MapScreen.drawTextLine(userName, -1, 91, 47, 90, 20, true, true);
         }
         if (GameUi.isNotBlank(password)) {
            // The password always shows as six asterisks, whatever its length.
            GameUi.drawLabel(graphics, "******", -1, 91, 74, 20);
         }
         if (GameUi.sessionCounter == 2) {
            MenuScreen.drawInfoPanel();
         }
         GameCanvas.repaintNeeded = false;
      }
   }

   /**
    * Starts one of four flows and records it in actionKind. 0 sends 5020 with resultFlag 1 and
    * wait 160. 1 sends the login 5021 with wait 165 and sets pendingRetry. 2 opens registration
    * and 3 the account list, each only when hasAccounts returns true.
    */
   private static void handleAction(byte kind) {
      actionKind = kind;
      switch (kind) {
         case 0:
            resultFlag = 1;
            clearPending();
            sendPacket((short)5020, 160);
            return;
         case 1:
            sendPacket((short)5021, 165);
            pendingRetry = true;
            return;
         case 2:
            if (hasAccounts()) {
               openRegister();
               return;
            }
            break;
         case 3:
            if (hasAccounts()) {
               openAccountList();
            }
            break;
         default:
            break;
      }
   }

   /**
    * True when an account list reply is already held. Otherwise it sends the login (5021, wait
    * 165) and returns false, so the caller does nothing yet.
    */
   private static boolean hasAccounts() {
      if (accountNames != null) {
         return true;
      }
      sendPacket((short)5021, 165);
      return false;
   }

   /**
    * Queues the move to state 14 for MenuController.applyPendingScreen.
    */
   public static void openAccountList() {
      MenuController.pendingScreen = 4;
      nextScreen = 14;
   }

   /**
    * Dialog 198 has the link back: the joined entry's key goes out with the next packet (110), as
    * in switchToAccount, and the retry timer starts over.
    */
   public static void onReconnected() {
      if (accountKeys != null && groupIndex >= 0 && entryIndex >= 0) {
         ServerConnection.receiveBuffer = accountKeys[groupIndex][entryIndex];
      }
      GameMenu.pollTimer = 0;
   }

   /**
    * The link came back (reply -110) while the loading chain runs: the enter-world request 104 goes
    * out again, as loading step 5 sends it, since its reply may have been lost with the link.
    */
   public static void enterGame() {
      GameCanvas.currentMapKey = null;
      connection.processShort((short)104);
   }

   /**
    * A non-blank pageUrl is opened outside the application instead. Otherwise state 13 is queued
    * with empty drafts.
    */
   public static void openRegister() {
      if (GameUi.isNotBlank(pageUrl)) {
         cMIDlet.openUrl(pageUrl);
         return;
      }
      MenuController.pendingScreen = 4;
      nextScreen = 13;
      draftPrompt = "";
      draftPass = "";
   }

   /**
    * Registration form on layout 3. Item 5 sends the request once both drafts are entered, item 7
    * opens the account list, and any other item opens entry form 0. Success shows as stepResult 1
    * while dialog 160, the request's wait dialog, is the current menu.
    */
   public static void onRegisterScreen(int event) {
      if (event == 0) {
         MenuController.setSoftKeys(10, -1, false);
         GameCanvas.repaintNeeded = true;
         stepResult = -1;
         resetLines(GameCanvas.tipLines, 0, 0);
         wrapText(GameCanvas.tipLines, GameUi.getText(176), 132);
         draftPrompt = "";
         draftPass = "";
         retryCount = 0;
         MenuController.initLayout(3);
      }
      if (event == 3) {
         MenuController.releaseLayout(3);
      }
      if (event == 1) {
         MenuController.handleLayoutKey(3, 13);
         int key = readKey();
         if (display.getCurrent() == GameCanvas.getCanvas()) {
            handlePendingExit();
            if (!MenuController.menuOpen) {
               // The new account becomes the saved one: bit 24 is set, the account and key are
               // cleared, the root record is written, and the screen moves on to state 15.
               if (stepResult == 1 && MenuController.menuId == 160) {
                  MenuScreen3.state = MapScreen.setBit(MenuScreen3.state, 24, 1);
                  MenuController.pendingScreen = 4;
                  nextScreen = 15;
                  selectedAccount = "";
                  selectedKey = "";
                  GameUi.writeRootRms();
               }
               if (key != 5 && key != 11 && key != 18) {
                  if (key == 19) {
                     MenuController.pendingScreen = 4;
                     nextScreen = GameCanvas.previousState;
                  }
               } else {
                  int item;
                  if ((item = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) == 5
                     && GameUi.isNotBlank(draftPrompt) && GameUi.isNotBlank(draftPass)) {
                     // retryCount allows one send per visit, and event 0 resets it. The
                     // clearPending call after sendPacket leaves loadStatus at 0, as sendPacket
                     // itself did.
                     if (retryCount == 0) {
                        retryCount++;
                        resultFlag = 0;
                        sendPacket((short)5020, 160);
                        clearPending();
                     }
                  } else if (item == 7) {
                     MenuController.pendingScreen = 4;
                     nextScreen = 14;
                  } else {
                     GameUi.openForm(GameUi.getText(147), 0);
                  }
               }
            }
         }
         MenuController.applyPendingScreen();
      }
      if (event == 2 && (GameCanvas.repaintNeeded || repaintPending)) {
         GameUi.drawScreenClearing();
         menuSprite.drawFrameAt(graphics, 0, 88, 104, 0);
         GameCanvas.drawFadedRect(0, 0, 176, 208, -1442840576);
         dialogSprite.drawFrameAt(graphics, 1, 88, 104, 0);
         GameUi.drawOutlinedText(graphics, GameUi.getText(147), -256, -65536, 88, 11, 3);
         MenuController.runLayout(3);
         if (MapScreen.isTimerReady()) {
            if (MenuController.isSelected(3, 5)) {
               MapScreen.drawFrameStyled(MenuController.readLayoutValue(3, 5, 2) - iconSprite.getFrameWidth(23) / 2,
                     MenuController.readLayoutValue(3, 5, 3) - iconSprite.getFrameHeight(23) / 2,
                     iconSprite.getFrameWidth(23), iconSprite.getFrameHeight(23), 3);
            } else if (MenuController.isSelected(3, 7)) {
               MapScreen.drawFrameStyled(MenuController.readLayoutValue(3, 7, 2) - iconSprite.getFrameWidth(23) / 2,
                     MenuController.readLayoutValue(3, 7, 3) - iconSprite.getFrameHeight(23) / 2,
                     iconSprite.getFrameWidth(23), iconSprite.getFrameHeight(23), 3);
            }
         }
         setColor(-65536);
         drawLines(GameCanvas.tipLines, 22, 141);
         if (draftPrompt != null && !draftPrompt.trim().equals("")) {
            GameUi.drawLabel(graphics, draftPrompt, -1, 91, 45, 20);
         }
         // The password appears masked twice, in its entry row and in its confirmation row.
         if (draftPass != null && !draftPass.trim().equals("")) {
            GameUi.drawLabel(graphics, "******", -1, 91, 66, 20);
            GameUi.drawLabel(graphics, "******", -1, 91, 85, 20);
         }
         GameCanvas.repaintNeeded = false;
      }
   }

   /**
    * Password change on layout 41. passwordCheck starts as the stored password. Item 6 checks the
    * entries and sends 5023, item 8 goes to state 4, and other items reset newPassword and open
    * entry form 18.
    */
   public static void onChangePasswordScreen(int event) {
      if (event == 0) {
         MenuController.initLayout(41);
         resetLines(GameCanvas.tipLines, 0, 0);
         wrapText(GameCanvas.tipLines, GameUi.getText(176), 132);
         passwordCheck = password;
      }
      if (event == 1) {
         MenuController.handleLayoutKey(41, 15);
         handlePendingExit();
         int key;
         if ((key = readKey()) != 5 && key != 11 && key != 18) {
            if (key == 19) {
               GameCanvas.requestState(GameCanvas.previousState);
            }
         } else {
            int item;
            if ((item = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) == 6) {
               // Accepted lengths are 1 to 100 for the user name and 6 to 50 for both passwords;
               // otherwise text 161 is shown. Example: a 5-character new password is refused.
               if (userName != null && userName.length() >= 1 && userName.length() <= 100 && passwordCheck != null
                  && passwordCheck.length() >= 6 && passwordCheck.length() <= 50 && newPassword != null
                  && newPassword.length() >= 6 && newPassword.length() <= 50) {
                  sendPacket((short)5023, -1);
               } else {
                  MenuController.showMessage(GameUi.getText(161));
               }
               // loadStatus is set to 0 whether or not the request went out.
               clearPending();
            } else if (item == 8) {
               GameCanvas.requestState(4);
            } else {
               passwordCheck = password;
               newPassword = "";
               GameUi.openForm(GameUi.getText(168), 18);
            }
         }
         MenuController.applyPendingScreen();
      }
      if (event == 2) {
         GameUi.drawScreenClearing();
         menuSprite.drawFrameAt(graphics, 0, 88, 104, 0);
         GameCanvas.drawFadedRect(0, 0, 176, 208, -1442840576);
         dialogSprite.drawFrameAt(graphics, 1, 88, 104, 0);
         MenuController.runLayout(41);
         GameUi.drawOutlinedText(graphics, GameUi.getText(168), -256, -65536, 88, 11, 3);
         setColor(-65536);
         drawLines(GameCanvas.tipLines, 22, 149);
         if (userName != null) {
            GameUi.drawLabel(graphics, userName, -1, 81, 44, 20);
         }
         if (passwordCheck != null && !passwordCheck.trim().equals("")) {
            GameUi.drawLabel(graphics, "******", -1, 81, 66, 20);
         }
         if (newPassword != null && !newPassword.trim().equals("")) {
            GameUi.drawLabel(graphics, "******", -1, 81, 85, 20);
            GameUi.drawLabel(graphics, "******", -1, 81, 105, 20);
         }
      }
      if (event == 3) {
         MenuController.releaseLayout(41);
      }
   }

   /**
    * Searches every group in order for the first entry whose id in slot 0 equals selectedAccount.
    * selGroup and selEntry stay -1 when the id is blank, when there are no groups, or when nothing
    * matches.
    */
   public static void findSelectedAccount() {
      selGroup = -1;
      selEntry = -1;
      if (GameUi.isNotBlank(selectedAccount) && groupOpen != null && groupOpen.length != 0 && accountData != null) {
         int groups = groupOpen.length;
         for (int group = 0; group < groups; group++) {
            if (accountData[group] != null) {
               // Each entry occupies seven consecutive slots
               int entries = accountData[group].length / 7;
               for (int entry = 0; entry < entries; entry++) {
                  String id = (String) accountData[group][entry * 7];
                  if (selectedAccount.equals(id)) {
                     selGroup = (byte)group;
                     selEntry = (byte)entry;
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Joins the entry at groupIndex and entryIndex. A status of 0 or less shows toast 197 and stops
    * there. Otherwise the entry's key goes to ServerConnection.receiveBuffer, the link is reopened
    * to the entry's host and port, 4999 is sent and wait dialog 165 shown.
    */
   private static void switchToAccount() {
      byte status;
      if ((status = (Byte) accountData[groupIndex][entryIndex * 7 + 3]) <= 0) {
         GameCanvas.showToast(GameUi.getText(197), 5000, 0);
         return;
      }
      if (accountData[groupIndex].length != 0) {
         try {
            ServerConnection.receiveBuffer = accountKeys[groupIndex][entryIndex];
            ServerConnection.ready = true;
            connection.disconnect();
            Thread.sleep(100L);
            connection.connect(true, (String) accountData[groupIndex][entryIndex * 7 + 4],
                  (String) accountData[groupIndex][entryIndex * 7 + 5]);
            // lastActivity restarts the idle clock at the moment of connecting.
            lastActivity = System.currentTimeMillis();
            Thread.sleep(100L);
            connection.processShort((short)4999);
            MenuController.showWaiting(165, GameUi.getText(165), 188);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Moving up from the last-joined row, or from above the first group, reaches the top row only
    * for menuKind 0 or 1 and only while pendingRetry is false; otherwise focus stays where it is.
    */
   private static void leaveList() {
      if ((menuKind == 0 || menuKind == 1) && !pendingRetry) {
         subAction = 0;
      }
   }

   /**
    * Account list: a top row, an optional row for the last-joined entry, and collapsible groups of
    * entries. Event 1 counts down the refresh delay, handles back, refresh and navigation, and
    * joins entries. While wait dialog 195 is open it resends 4999 every 5000 ms.
    */
   public static void onServerListScreen(int event) {
      if (event == 0) {
         MenuController.setSoftKeys(10, 9, false);
         GameCanvas.repaintNeeded = true;
         retryCount = 0;
         stepResult = -1;
         listActive = true;
         groupIndex = 0;
         entryIndex = -1;
         // Focus starts on the last-joined row when findSelectedAccount found one, otherwise on
         // the group list; group 0 is opened.
         subAction = selEntry == -1 ? (byte)2 : (byte)1;
         groupOpen[groupIndex] = 1;
         countdownMs = 15000;
         switch (menuKind) {
            case 0:
               titleText = GameUi.getText(1257);
               titleColor = -65536;
               break;
            case 1:
               titleText = GameUi.getText(1258);
               titleColor = -256;
               break;
            case 2:
               titleText = GameUi.getText(1259);
               titleColor = -16711936;
               break;
            default:
               break;
         }
      }
      if (event == 1) {
         MenuController.handleGridKeys();
         if (countdownMs > 0) {
            countdownMs -= frameDelta;
         }
         int key = readKey();
         if (!MenuController.menuOpen) {
            // Answering dialog 195 while the list is active resets retryCount and closes the link.
            if (MenuController.consumeAction() && MenuController.menuId == 195 && listActive) {
               retryCount = 0;
               connection.disconnect();
            }
            if (key == 19) {
               GameCanvas.repaintNeeded = true;
               MenuController.pendingScreen = 4;
               nextScreen = 4;
            } else if (key == 6) {
               if (countdownMs <= 0) {
                  sendPacket((short)5031, -1);
                  MenuController.showWaiting(37, GameUi.getText(37), 107);
                  countdownMs = 15000;
               } else {
                  MenuController.showMessage(GameUi.getText(1936));
               }
            } else if (key != 5 && key != 11 && key != 18) {
               // Navigation runs while no success has arrived and the list is active, or when
               // slotCount is -1. Otherwise any other key stores the current entry's id in
               // selectedAccount and requests state 63.
               if (stepResult != 1 && listActive || slotCount == -1) {
                  if (key != MapScreen.keyCodes[0] && key != 1) {
                     if (key == MapScreen.keyCodes[1] || key == 2) {
                        GameCanvas.repaintNeeded = true;
                        // Down: from the top row to the first row under it, from the last-joined
                        // row into the groups, and within the groups as traced below.
                        switch (subAction) {
                           case 0:
                              groupIndex = 0;
                              entryIndex = -1;
                              subAction = selEntry == -1 ? (byte)2 : (byte)1;
                              break;
                           case 1:
                              subAction = 2;
                              break;
                           case 2:
                              // On a closed group, down moves to the next header. On an open group
                              // it steps through the entries, then to the next header; at the last
                              // group the cursor stays on its last entry. Example: with group 0
                              // open and holding 2 entries, down on entry 1 makes entryIndex 2,
                              // past the end, so the cursor moves to group 1's header.
                              if (groupOpen[groupIndex] == 0) {
                                 if (++groupIndex >= groupOpen.length) {
                                    groupIndex = groupOpen.length - 1;
                                 }
                              } else if (++entryIndex >= accountData[groupIndex].length / 7) {
                                 entryIndex = -1;
                                 if (++groupIndex >= groupOpen.length) {
                                    groupIndex = groupOpen.length - 1;
                                    entryIndex = accountData[groupIndex].length / 7 - 1;
                                 }
                              }
                              // Resets marqueeX[0] to 30 after each move; entry names are drawn
                              // from x 30.
                              MapScreen.marqueeX[0] = 30;
                              break;
                           default:
                              break;
                        }
                     }
                  } else {
                     GameCanvas.repaintNeeded = true;
                     switch (subAction) {
                        case 1:
                           leaveList();
                           break;
                        case 2:
                           // Up from an entry goes to the previous entry, and from entry 0 to the
                           // header. From a header it goes to the previous group's last entry when
                           // that group is open, or to its header when closed. Above group 0 it
                           // goes to the last-joined row if one exists, else through leaveList.
                           if (groupOpen[groupIndex] != 0 && entryIndex != -1) {
                              entryIndex--;
                           } else if (--groupIndex < 0) {
                              groupIndex = 0;
                              if (selEntry == -1) {
                                 leaveList();
                              } else {
                                 subAction = 1;
                              }
                           } else if (groupOpen[groupIndex] == 0) {
                              entryIndex = -1;
                           } else {
                              entryIndex = accountData[groupIndex].length / 7 - 1;
                           }
                           MapScreen.marqueeX[0] = 30;
                           break;
                        default:
                           break;
                     }
                  }
               } else {
                  selectedAccount = (String) accountData[groupIndex][entryIndex * 7];
                  GameCanvas.requestState(63);
               }
            } else {
               // Confirm: the top row opens state 69, and the last-joined row joins that entry. On
               // the group list, a header toggles its group open or closed and an entry is joined.
               GameCanvas.repaintNeeded = true;
               switch (subAction) {
                  case 0:
                     GameCanvas.requestState(69);
                     break;
                  case 1:
                     groupIndex = selGroup;
                     entryIndex = selEntry;
                     switchToAccount();
                     break;
                  case 2:
                     if (groupOpen[groupIndex] == 0) {
                        groupOpen[groupIndex] = 1;
                        entryIndex = -1;
                        break;
                     }
                     if (entryIndex == -1) {
                        groupOpen[groupIndex] = 0;
                        break;
                     }
                     switchToAccount();
                     break;
                  default:
                     break;
               }
            }
         } else if (MenuController.menuId == 195 && listActive && (GameMenu.pollTimer += frameDelta) > 5000) {
            GameMenu.pollTimer -= 5000;
            connection.processShort((short)4999);
            retryCount++;
         }
         MenuController.applyPendingScreen();
      }
      if (event == 2 && (GameCanvas.repaintNeeded || repaintPending)) {
         GameUi.drawScreenClearing();
         menuSprite.drawFrameAt(graphics, 0, 88, 104, 0);
         GameCanvas.drawFadedRect(0, 0, 176, 208, -1442840576);
         dialogSprite.drawFrameAt(graphics, 1, 88, 104, 0);
         GameUi.drawOutlinedText(graphics, GameUi.getText(171), -256, -65536, 88, 11, 3);
         if (countdownMs <= 0) {
            GameUi.drawLabel(graphics, GameUi.getText(199), -65536, 88, 191, 3);
         }
         // row is the cursor's zero-based line in the list: one header per earlier group, plus the
         // entries of earlier open groups, plus entryIndex + 1. Example: group 0 open with 3
         // entries and the cursor on group 1's entry 0 gives 1 + 3 + 1 = 5.
         int row = 0;
         for (int group = 0; group < groupIndex; group++) {
            row++;
            if (groupOpen[group] == 1) {
               row += accountData[group].length / 7;
            }
         }
         row += entryIndex + 1;
         // Nine list lines fit, or eight when the last-joined row takes one.
         MapScreen.updateScroll(row, 11 - (selEntry == -1 ? 2 : 3));
         // The current clip is saved here and restored after the list is drawn.
         int clipX = getClipX();
         int clipY = getClipY();
         int clipWidth = getClipWidth();
         int clipHeight = getClipHeight();
         setClip(0, 34, 165, 147);
         switch (subAction) {
            case 0:
               MapScreen.drawFrame(15, 33, 134, 14);
               break;
            case 1:
               MapScreen.drawFrame(15, 47, 134, 14);
               break;
            case 2: {
               // headerRows counts the lines above the list: the top row, plus the last-joined row
               // when there is one.
               int headerRows = selEntry == -1 ? 1 : 2;
               if (entryIndex > -1) {
                  // For example, row 3 with scrollOffset 0 and one header row puts the highlight at y
                  // = 35 + 4 * 14 - 1 = 90.
                  MapScreen.drawFrame(30, 35 + (row - MapScreen.scrollOffset + headerRows) * 14 - 1, 119, 14);
                  break;
               }
               MapScreen.drawFrame(15, 35 + (row - MapScreen.scrollOffset + headerRows) * 14 - 1, 134, 14);
               break;
            }
            default:
               break;
         }
         GameUi.drawLabel(graphics, GameUi.getText(1256), -1197471, 15, 35, 20);
         GameUi.drawLabel(graphics, titleText, titleColor, 30 + stringWidth(GameUi.getText(1256)), 35, 20);
         int listTop = 49;
         int listHeight = 133;
         // With a last-joined entry, its row is painted at y 49, and the list starts 14 pixels
         // lower and 14 pixels shorter.
         if (selEntry != -1) {
            int count = (Integer) accountData[selGroup][selEntry * 7 + 6];
            byte status = (Byte) accountData[selGroup][selEntry * 7 + 3];
            String name = (String) accountData[selGroup][selEntry * 7 + 1];
            GameUi.drawLabel(graphics, GameUi.getText(1985), -16711936, 15, 49, 20);
            drawServerName(name, count, 15 + stringWidth(GameUi.getText(1985)), 49, subAction == 1, 49);
            drawServerStatus(status, 150, 49);
            listTop += 14;
            listHeight -= 14;
         }
         // Lines are laid out 14 pixels apart and shifted by MapScreen.scrollOffset; the final
         // line count sizes the scroll bar.
         int line = 0;
         setClip(0, listTop, 165, listHeight);
         for (int group = 0; group < groupOpen.length; group++) {
            int color;
            if (subAction == 2 && group == groupIndex && entryIndex == -1) {
               color = -1;
            } else {
               color = -1197471;
            }
            GameUi.drawLabel(graphics, new StringBuffer().append(groupOpen[group] == 0 ? "+" : "-")
                  .append(accountLabels[group]).toString(), color, 15, listTop + (line - MapScreen.scrollOffset) * 14, 20);
            line++;
            if (groupOpen[group] == 1) {
               if (accountData[group] == null) {
                  return;
               }
               for (int entry = 0; entry < accountData[group].length / 7; entry++) {
                  int count = (Integer) accountData[group][entry * 7 + 6];
                  byte status = (Byte) accountData[group][entry * 7 + 3];
                  String name = (String) accountData[group][entry * 7 + 1];
                  drawServerName(name, count, 30, listTop + (line - MapScreen.scrollOffset) * 14,
                        subAction == 2 && entry == entryIndex && group == groupIndex, 99);
                  drawServerStatus(status, 150, listTop + (line - MapScreen.scrollOffset) * 14);
                  line++;
               }
            }
         }
         setClip(clipX, clipY, clipWidth, clipHeight);
         GameMenu.drawScrollBar(false, 174, 19, 176, row, line);
         GameCanvas.repaintNeeded = false;
      }
      // itemList is kept only when the next state is 69.
      if (event == 3) {
         retryCount = 0;
         if (GameCanvas.nextState != 69) {
            itemList = null;
         }
      }
   }

   /**
    * Adds the count in brackets when it is positive. Example: a name 'A' with count 3 becomes
    * 'A(3)'. The selected row uses a different colour from the others.
    */
   private static void drawServerName(String name, int count, int left, int top, boolean selected, int width) {
      if (count > 0) {
         name = new StringBuffer().append(name).append("(").append(count).append(")").toString();
      }
      MapScreen.drawTextLine(name, selected ? -1 : -1197471, left, top, width, 20, true, selected);
   }

   /**
    * The text id is status + 191, so statuses -2 to 3 use texts 189 to 194; each of those statuses
    * has its own colour, and any other keeps the default. Example: status 2 shows text 193.
    */
   private static void drawServerStatus(int status, int left, int top) {
      String text = GameUi.getText(status + 191);
      int color = -16711936;
      switch (status) {
         case -2:
            color = -65536;
            break;
         case -1:
            color = -5308371;
            break;
         case 0:
            color = -5308371;
            break;
         case 1:
            color = -8522241;
            break;
         case 2:
            color = -13699840;
            break;
         case 3:
            color = -2725633;
            break;
         default:
            break;
      }
      GameUi.drawLabel(graphics, text, color, 150, top, 24);
   }

   /**
    * Payload for the next request: draftText as UTF-8 at offset 0 of the scratch buffer.
    * receiveCounter holds the end offset, which includes the two-byte length writeBytes puts in
    * front, as the offset arithmetic of loadSettings shows.
    */
   public static void writeDraftText() {
      try {
         ServerConnection.receiveCounter = writeBytes(ServerConnection.scratchBuffer, 0, draftText.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
         logError("Encoding error!");
      }
   }

   /**
    * Payload of a single byte at offset 0.
    */
   public static void writeCommand(int value) {
      ServerConnection.receiveCounter = writeByte(ServerConnection.scratchBuffer, 0, (byte)value);
   }

   /**
    * Payload layout: the account name bytes, then "platform_imei_cellid_", then the platform id
    * byte, the frame rate byte and an int value. For example, frameDelta 50 gives a rate byte of
    * 20. frameDelta must be non-zero.
    */
   public static void writeLoginPacket(int value) {
      try {
         int offset = writeBytes(ServerConnection.scratchBuffer, 0, ((PathWalker) GameCanvas.player).name.getBytes("UTF-8"));
         byte[] payload = ServerConnection.scratchBuffer;
         String platform = System.getProperty("microedition.platform");
         String extra = "";
         String imei;
         // The device id is looked up under four property names in turn, taking the first
         // non-empty one. It may stay null, and StringBuffer appends a null id or cell id as the
         // text "null".
         if ((imei = System.getProperty("phone.imei")) == null || "".equals(imei)) {
            imei = System.getProperty("com.nokia.IMEI");
         }
         if (imei == null || "".equals(imei)) {
            imei = System.getProperty("com.nokia.mid.imei");
         }
         String cellId = System.getProperty("com.nokia.mid.cellid");
         if (imei == null || "".equals(imei)) {
            imei = System.getProperty("IMEI");
         }
         int deviceEnd = writeBytes(payload, offset,
               new StringBuffer().append(platform).append("_").append(imei).append("_").append(cellId)
               .append("_").append(extra).toString().getBytes("UTF-8"));
         int platformEnd = writeByte(ServerConnection.scratchBuffer, deviceEnd, (byte) GameCanvas.platformId);
         // Frames per second, worked out from the frame time in ms as 1000 / frameDelta.
         int rateEnd = writeByte(ServerConnection.scratchBuffer, platformEnd, (byte) (1000 / frameDelta));
         ServerConnection.receiveCounter = writeInt(ServerConnection.scratchBuffer, rateEnd, value);
      } catch (UnsupportedEncodingException e) {
         logError("Encoding error!");
      }
   }

   /**
    * Payload: the int id, then the UTF-8 name with its length prefix, sent as request 113. An
    * error is only printed, and the request is dropped.
    */
   public static void sendNameRequest(int id, String name) {
      try {
         int offset = writeInt(ServerConnection.scratchBuffer, 0, id);
         ServerConnection.receiveCounter = writeBytes(ServerConnection.scratchBuffer, offset, name.getBytes("UTF-8"));
         connection.processShort((short)113);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void showSelectedSlot() {
      // Points the role preview at the selected slot's race, career and sex, centred at (88, 119);
      // it does nothing while there are no slots. Example: stageIndex 2 reads entries 18, 19 and
      // 21.
      if (slotData != null && slotData.length != 0) {
         // Each role slot occupies eight consecutive entries
         showRolePreview(((Byte) slotData[(stageIndex << 3) + 2]).byteValue(),
               ((Byte) slotData[(stageIndex << 3) + 3]).byteValue(),
               ((Byte) slotData[(stageIndex << 3) + 5]).byteValue(), 88, 119);
         GameCanvas.repaintNeeded = true;
      }
   }

   /**
    * Role select. Left and right cycle through slotData, and confirm opens a pop-up of actions
    * (enter, create, delete, item 1990); answering the delete question 203 sends 112.
    * MenuController.forceRedraw decides whether keys go to the pop-up, and stageIndex is the
    * selected slot.
    */
   public static void onRoleSelectScreen(int event) {
      if (event == 0) {
         MenuController.setSoftKeys(10, 14, false);
         // The role sprites come from pack /11 and are loaded only once, until game loading frees
         // them.
         if (characterSprites == null) {
            loadResource("/11");
            loadRoleSprites();
            releaseResource();
         }
         panelAnimator.setPosition(88, 119);
         MenuController.forceRedraw = false;
         stageIndex = 0;
         showSelectedSlot();
         GameUi.initUserRms();
         stepResult = -1;
         retryCount = 0;
      }
      if (event == 1) {
         if (MenuController.forceRedraw) {
            MenuController.handleGridKeys();
         }
         GameCanvas.repaintNeeded = true;
         int key = readKey();
         if (!MenuController.menuOpen) {
            if (MenuController.actionPending) {
               MenuController.actionPending = false;
               // Yes to 203 on an existing slot sends request 112: the slot's id parsed as an int,
               // then userName.
               if (MenuController.answeredYes(203) && stageIndex << 3 < slotData.length) {
                  GameCanvas.repaintNeeded = true;
                  String name = userName;
                  int roleId = Integer.parseInt((String) slotData[stageIndex << 3]);
                  try {
                     int offset = writeInt(ServerConnection.scratchBuffer, 0, roleId);
                     ServerConnection.receiveCounter = writeBytes(ServerConnection.scratchBuffer, offset, name.getBytes("UTF-8"));
                     connection.processShort((short)112);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
            MenuController.altInputMode = false;
            // Key 19 closes the pop-up; with the pop-up closed it goes back to state 4.
            if (key == 19) {
               if (MenuController.forceRedraw) {
                  MenuController.forceRedraw = false;
               } else {
                  GameCanvas.requestState(4);
               }
            } else if (key != 18 && key != 5 && key != 11) {
               if (key != MapScreen.keyCodes[3] && key != 4) {
                  if ((key == MapScreen.keyCodes[2] || key == 3) && !MenuController.forceRedraw && slotCount > 0) {
                     // Cycling wraps: with 3 slots, left from slot 0 gives (0 + 3 - 1) % 3 = 2,
                     // and right from slot 2 gives 0. Nothing moves while the pop-up is open or
                     // while there are no slots.
                     stageIndex = (stageIndex + slotCount - 1) % slotCount;
                     showSelectedSlot();
                  }
               } else if (!MenuController.forceRedraw && slotCount > 0) {
                  stageIndex = (stageIndex + 1) % slotCount;
                  showSelectedSlot();
               }
            } else if (MenuController.forceRedraw) {
               MenuController.forceRedraw = false;
               int item;
               // Enter on an empty position opens creation (state 17). On a role it runs once per
               // visit: the key and race are stored and the game loading chain starts. That chain
               // ends in state 12 when flag 19 is clear and the slot's [4] is 1 or less, and in
               // state 53 otherwise.
               if ((item = MenuController.itemGrid[MenuController.selectedGroup][MenuController.selectedItem] & 0xfffffff) == 139) {
                  if (stageIndex << 3 >= slotData.length) {
                     MenuController.pendingScreen = 4;
                     nextScreen = 17;
                     GameCanvas.repaintNeeded = true;
                  } else if (retryCount == 0) {
                     selectedKey = (String) slotData[stageIndex << 3];
                     selectedType = ((Byte) slotData[(stageIndex << 3) + 2]).byteValue();
                     MenuController.pendingScreen = 1;
                     if (!MapScreen.isFlagSet(19) && ((Byte) slotData[(stageIndex << 3) + 4]).byteValue() <= 1) {
                        nextScreen = 12;
                     } else {
                        nextScreen = 53;
                     }
                     stageKind = 1;
                     retryCount++;
                  }
               } else if (item == 201) {
                  MenuController.pendingScreen = 4;
                  nextScreen = 17;
               } else if (item == 202) {
                  MenuController.showQuestion(203, null, GameUi.getText(203), 0);
               } else if (item == 1990) {
                  GameUi.openForm(GameUi.getText(1990), 33);
               }
            } else {
               // Confirm with the pop-up closed builds it from menuLayoutTable03. Item 1990 is
               // left out when the slot is empty or its [7] is 0, and item 201 when 4 or more
               // roles exist.
               MenuController.setItemGridForced(-1, MenuController.menuLayoutTable03, 10);
               if (stageIndex << 3 >= slotData.length || ((Byte) slotData[(stageIndex << 3) + 7]).byteValue() == 0) {
                  MenuController.removeItem(1990, true);
               }
               if (slotData.length / 8 >= 4) {
                  MenuController.removeItem(201, true);
               }
            }
            if (MenuController.forceRedraw) {
               MenuController.setSoftKeys(10, -1, false);
            } else {
               MenuController.setSoftKeys(10, 14, false);
            }
         }
         MenuController.applyPendingScreen();
         GameMenu.tickTimers();
      }
      if (event == 2) {
         GameUi.drawScreenClearing();
         setClip(0, 0, 176, 208);
         // With no roles, only the panel and hint 250 are painted.
         if (slotCount == 0) {
            GameCanvas.drawFadedRect(0, 0, 176, 208, -1442840576);
            MenuController.runLayout(5);
            GameUi.drawOutlinedText(graphics, GameUi.getText(200), -256, -65536, 88, 11, 3);
            MapScreen.scrollText(GameUi.getText(250), -2236963, 57, 192, 60, 20, true);
         } else {
            for (int i = 0; i < cursorDeltas.length; i++) {
               // Filters the three offsets. With one role only the selected one (offset 0) is
               // painted; with two roles the right neighbour is skipped, because left and right
               // would wrap to the same role.
               if ((slotCount != 1 || i == 2) && (slotCount != 2 || i != 1)) {
                  int slot;
                  // Neighbours wrap: -1 from slot 0 is the last slot, and +1 from the last slot is
                  // slot 0.
                  if ((slot = cursorDeltas[i] + stageIndex) < 0) {
                     slot = slotCount - 1;
                  } else if (slot >= slotCount) {
                     slot = 0;
                  }
                  if (slot << 3 < slotData.length) {
                     byte race = (Byte) slotData[(slot << 3) + 2];
                     byte career = (Byte) slotData[(slot << 3) + 3];
                     byte faction = (Byte) slotData[(slot << 3) + 6];
                     byte sex = (Byte) slotData[(slot << 3) + 5];
                     if (slot == stageIndex) {
                        GameCanvas.drawFadedRect(0, 0, 176, 208, -1442840576);
                        MenuController.runLayout(5);
                        panelAnimator.update(frameDelta);
                        panelAnimator.draw();
                        GameUi.drawOutlinedText(graphics, GameUi.getText(200), -256, -65536, 88, 11, 3);
                        if (slotCount > 1) {
                           MapScreen.scrollText(GameUi.getText(250), -2236963, 57, 192, 60, 20, true);
                           dialogSprite.drawFrameAt(graphics, 2, 29, 84, 0);
                           dialogSprite.drawFrameAt(graphics, 2, 146, 84, 1);
                        }
                        setColor(-2236963);
                        drawString(graphics, new StringBuffer().append(GameUi.getText(207)).append(": ")
                              .append(race < 2 ? GameUi.getText(771) : GameUi.getText(772))
                              .append(GameUi.getText(race + 214)).toString(), 51, 137, 20);
                        drawString(graphics, new StringBuffer().append(GameUi.getText(208)).append(": ")
                              .append(GameUi.getText(218 + ((Byte) slotData[(stageIndex << 3) + 3]).byteValue())).toString(),
                              51, 149, 20);
                        drawString(graphics, new StringBuffer().append(GameUi.getText(210)).append(": ")
                              .append(GameUi.getText(faction + 297)).toString(), 51, 161, 20);
                        drawString(graphics, new StringBuffer().append(GameUi.getText(209)).append(": ")
                              .append(((Byte) slotData[(stageIndex << 3) + 4]).byteValue()).append(GameUi.getText(501))
                              .toString(), 51, 173, 20);
                        if (slotAnimator != null) {
                           slotAnimator.update(frameDelta);
                           slotAnimator.draw();
                           setColor(-2236963);
                        }
                        drawString(graphics, (String) slotData[(stageIndex << 3) + 1], 88, 35, 3);
                     } else if (slotData[(slot << 3) + 2] != null) {
                        // Neighbour roles show frame 0 of their sprite, offset from x 88 by half
                        // its width plus 22 pixels, and standing on y 110. Example: for a width of
                        // 40, the left neighbour is drawn at 88 - 42 - 20 = 26.
                        characterSprites[(career << 1) + sex]
                              .drawFrameAt(graphics, 0,
                              88 + cursorDeltas[i] * ((characterSprites[(career << 1) + sex].getFrameWidth(0) >> 1) + 22)
                              - (characterSprites[(career << 1) + sex].getFrameWidth(0) >> 1),
                              110 - characterSprites[(career << 1) + sex].getFrameHeight(0), 0);
                     }
                  }
               }
            }
         }
         if (MenuController.forceRedraw) {
            // Pop-up rows start at y 180 with two groups and at y 162 otherwise, and each shown
            // row moves down by the height of icon frame 23.
            int top = MenuController.groupCount == 2 ? 180 : 162;
            for (int i = 0; i < MenuController.groupCount; i++) {
               // Items with the top bit set are hidden
               if ((MenuController.itemGrid[i][0] & 0x80000000) != Integer.MIN_VALUE) {
                  iconSprite.drawFrameAt(graphics, 23, 25, top, 0);
                  if (MenuController.selectedGroup == i) {
                     MapScreen.drawFrameStyled(0, top - 7, 52, 15, 3);
                  }
                  GameUi.drawOutlinedText(graphics, GameUi.getText(MenuController.itemGrid[i][0]), -1197471, -16777216, 25, top + 1, 3);
                  top += iconSprite.getFrameHeight(23);
               }
            }
         }
         GameCanvas.clearScreen();
         GameCanvas.repaintNeeded = false;
      }
      if (event == 3) {
         retryCount = 0;
      }
   }

   /**
    * The animation restarts only when the sprite changes, so repeated calls for the same role keep
    * it running. Career 3 has no preview: the values are logged and slotAnimator is dropped. race
    * is used only in that log.
    */
   private static void showRolePreview(int race, int career, int sex, int x, int y) {
      if (slotAnimator == null) {
         slotAnimator = new Animator();
      }
      if (career != 3) {
         Sprite sprite = characterSprites[(career << 1) + sex];
         if (slotAnimator.getSheet() != sprite) {
            slotAnimator.setSheet(sprite);
            slotAnimator.playAnimation(0, -1);
         }
         slotAnimator.setPosition(x, y);
         return;
      }
      log(new StringBuffer().append("p_race:").append(race).append("p_carrer:").append(career).append("p_sex:").append(sex)
            .toString());
      slotAnimator = null;
   }

   /**
    * Needs pack /11 to be open; the callers wrap this call in loadResource and releaseResource.
    * Sprites 2 to 7 become the six role sprites, and sprite 8 takes its alpha from sprite 9, which
    * is released once copied.
    */
   private static void loadRoleSprites() {
      characterSprites = new Sprite[6];
      for (int i = 0; i < characterSprites.length; i++) {
         characterSprites[i] = GameCanvas.loadSpriteById(i + 2);
      }
      if (panelSprite == null) {
         panelSprite = GameCanvas.loadSpriteById(8);
         Sprite overlay;
         if ((overlay = GameCanvas.loadSpriteEx(9, 1, true, true, false)) != null) {
            panelSprite.applyAlphaFrom(overlay, false);
            overlay.release();
         }
      }
      if (panelAnimator == null) {
         (panelAnimator = new Animator()).setSheet(panelSprite);
         panelAnimator.playAnimation(0, -1);
      }
   }

   /**
    * Record download screen. Event 0 starts the download. Event 1 waits for updateDownload to
    * report every record, then goes to state 16 when roles exist or 17 otherwise. Event 3 saves
    * the records.
    */
   public static void onDownloadScreen(int event) {
      if (event == 0) {
         startDownload();
         MenuController.setSoftKeys(-1, -1, false);
      }
      if (event == 1) {
         if (MenuController.consumeAction()) {
            handleDownloadDialog();
            MenuController.applyPendingScreen();
         } else if (updateDownload()) {
            if (slotCount > 0) {
               GameCanvas.requestState(16);
            } else {
               GameCanvas.requestState(17);
            }
         }
      }
      // Painting waits until the record total is known.
      if (event == 2 && recordTotal != -1) {
         GameUi.drawScreenClearing();
         menuSprite.drawFrameAt(graphics, 0, 88, 104, 0);
         drawProgress(recordIndex, recordTotal);
         GameUi.drawOutlinedText(graphics, GameUi.getText(27), -1, -16777216, 88, 11, 3);
      }
      if (event == 3) {
         finishDownload();
      }
   }

   /** The records of the login download: Integer(type << 16 | id) to their bytes. */
   private static Hashtable records = new Hashtable();
   /** The records the last download saved (record store "LY_Res1"), read at boot; null if none. */
   public static byte[] savedRecord;
   /** True until saved records are found at boot. */
   public static boolean needsLoad;
   /** The server's notice that came with the records, saved with them. */
   public static String savedState;

   /** The saved record store "LY_Res" + slot (+ name when not null), or null. */
   public static byte[] loadRecord(int slot, String name) {
      return readRecord(name == null ? "LY_Res" + slot : "LY_Res" + slot + name);
   }

   /**
    * Adds a record of the download to those saveRecords keeps. A record the server found
    * unchanged (stored 1, no data) keeps the copy read back at boot.
    */
   public static void queueDownload(int type, int id, int version, byte[] data, int stored) {
      // The type goes in the high 16 bits and the id in the low 16. Example: type 7, id 3 gives
      // 0x70003. New data, or a record that was not stored (stored 0), replaces the entry. An
      // unchanged record keeps its saved bytes, or becomes an empty array when there are none.
      Integer key = new Integer(type << 16 | id & 0xffff);
      if (data != null || stored == 0 || !records.containsKey(key)) {
         records.put(key, data == null ? new byte[0] : data);
      }
   }

   /** Saves the records now (a resource that came outside the download); a failure is logged. */
   public static void flushRecords() {
      try {
         saveRecords();
      } catch (UnsupportedEncodingException e) {
         GameCanvas.logException("saveRmsError", e);
      }
   }

   /**
    * The version the login (4999) sends is that of the saved records, savedState, when there are
    * any; PacketHandler keeps it from sorting below the client's own.
    */
   public static void loadVersion() {
      if (savedRecord != null && !needsLoad && GameUi.isNotBlank(savedState)) {
         GameCanvas.currentMenuLabel = savedState;
      }
   }

   /** Forgets the saved records and their version, so the next download brings them all. */
   public static void resetVersion() {
      records.clear();
      savedRecord = null;
      savedState = null;
      needsLoad = true;
   }

   /** Saves savedState and the records: the notice, a count, then per record its key, length and bytes. */
   private static void saveRecords() throws UnsupportedEncodingException {
      // The size is worked out first: 2 bytes of notice length, the notice, 2 bytes of count, then
      // per record 8 bytes (key and length) plus its data. Example: a 10-byte notice with records
      // of 100 and 0 bytes needs 14 + 108 + 8 = 130 bytes.
      byte[] notice = savedState == null ? new byte[0] : savedState.getBytes(UTF8_CHARSET);
      int size = notice.length + 4;
      for (Enumeration keys = records.keys(); keys.hasMoreElements();) {
         size += ((byte[]) records.get(keys.nextElement())).length + 8;
      }
      byte[] data = new byte[size];
      int offset = writeBytes(data, 0, notice);
      offset = writeShort(data, offset, (short) records.size());
      for (Enumeration keys = records.keys(); keys.hasMoreElements();) {
         Integer key = (Integer) keys.nextElement();
         byte[] bytes = (byte[]) records.get(key);
         offset = writeInt(data, writeInt(data, offset, key.intValue()), bytes.length);
         System.arraycopy(bytes, 0, data, offset, bytes.length);
         offset += bytes.length;
      }
      // The saved bytes also become savedRecord, so a later loadSettings reads back exactly what
      // was written.
      writeRecord("LY_Res1", data);
      savedRecord = data;
   }

   /** Reads the saved records back in at boot; the server tables (type 7) among them are loaded. */
   private static void loadSettings() {
      if (savedRecord == null) {
         return;
      }
      try {
         records.clear();
         byte[] notice = readBytes(savedRecord, 0);
         savedState = new String(notice, UTF8_CHARSET);
         // Skips the notice and its two-byte length. The count is read as an unsigned short,
         // matching the short that saveRecords writes.
         int offset = notice.length + 2;
         int count = readUShort(savedRecord, offset);
         offset += 2;
         for (int i = 0; i < count; i++) {
            int key = readInt(savedRecord, offset);
            byte[] bytes = new byte[readInt(savedRecord, offset + 4)];
            System.arraycopy(savedRecord, offset + 8, bytes, 0, bytes.length);
            offset += bytes.length + 8;
            records.put(new Integer(key), bytes);
            // Type-7 records with data are decompressed and loaded as tables, and the short cast
            // keeps only the id. Example: key 0x70003 loads table 3.
            if (key >> 16 == 7 && bytes.length > 0) {
               GameCanvas.loadTableData((short) key, decompress(-1, bytes));
            }
         }
      } catch (Exception e) {
         // A damaged record discards everything and sets needsLoad, so the next login asks for all
         // records again.
         GameCanvas.logException("saved records", e);
         records.clear();
         needsLoad = true;
      }
   }

   private static void startDownload() {
      // Restarts the download count. recordBusy stays true until finishDownload clears it.
      recordIndex = 0;
      recordBusy = true;
      recordRequested = false;
   }

   /**
    * Ends the download: clears the list and the flags, takes lastState as the saved notice, and
    * writes the notice and records to record store LY_Res1.
    */
   private static void finishDownload() {
      pendingRecords = null;
      recordTotal = -1;
      recordWait = false;
      recordBusy = false;
      savedState = lastState;
      try {
         if (false) {
            throw (UnsupportedEncodingException) null;
         }
         saveRecords();
      } catch (UnsupportedEncodingException e) {
         GameCanvas.logException("saveRmsError", e);
      }
   }

   /**
    * Returns true once recordIndex reaches recordTotal, and false while the total is unknown or
    * records remain. The first call with no menu open sends every request at once; while
    * recordWait is set, a call only shows question 23.
    */
   private static boolean updateDownload() {
      if (recordTotal < 0) {
         return false;
      }
      if (recordIndex >= recordTotal) {
         return true;
      }
      if (!MenuController.menuOpen) {
         if (recordWait) {
            MenuController.showQuestion(23, null, GameUi.getText(23), 1);
         } else if (!recordRequested) {
            recordRequested = true;
            // Records come in groups of four values
            for (int i = 0; i < pendingRecords.length / 4; i++) {
               if (pendingRecords[i << 2] == 0 || pendingRecords[i << 2] == 2) {
                  ServerConnection.receiveCounter = MenuScreen.buildResourceRequest(pendingRecords[(i << 2) + 1], pendingRecords[(i << 2) + 2]);
                  connection.processShort((short)202);
               }
            }
            // Records of type 1 count as done at once and keep their saved copy through
            // queueDownload(..., null, 1).
            for (int i = 0; i < pendingRecords.length / 4; i++) {
               if (pendingRecords[(i << 2) + 1] == 1) {
                  queueDownload(pendingRecords[(i << 2) + 1], pendingRecords[(i << 2) + 2], 1, null, 1);
                  recordIndex++;
               }
            }
         }
      }
      return false;
   }

   private static void handleDownloadDialog() {
      // Any answer to question 23 clears recordWait, so updateDownload goes back to waiting for
      // records.
      if (MenuController.menuId == 23) {
         int choice = MenuController.selectedIndex;
         recordWait = false;
      }
   }

   /**
    * Role creation in two steps: phaseB 0 picks one of two sides, and phaseB 1 picks sex, class
    * and skin on three rows joined by drawn paths. Confirm then opens name form 2. A successful
    * reply (stepResult 1) shows toast 251 until its dialog is answered. The answer goes to state
    * 16 and sets stepResult 4, so this happens only once.
    */
   public static void onCreateRoleScreen(int event) {
      if (event == 0) {
         (listAnimator = new Animator(dialogSprite, 88, 126)).playAnimation(2, -1);
         MenuController.setSoftKeys(10, 9, false);
         if (characterSprites == null) {
            loadResource("/11");
            loadRoleSprites();
            releaseResource();
         }
         panelAnimator.setPosition(128, 104);
         GameCanvas.repaintNeeded = true;
         stepResult = -1;
         phaseB = 0;
         selectedName = "";
         retryCount = 0;
         slotMap = new int[8];
         // randomInt's upper bound is exclusive, as the tipIds indexing shows, so the side starts
         // as 0 or 1.
         modeIndex = randomInt(0, 2);
      }
      if (event == 1) {
         boolean changed = false;
         MenuController.handleGridKeys();
         GameCanvas.repaintNeeded = true;
         int key = readKey();
         if (display.getCurrent() == GameCanvas.getCanvas()) {
            if (MenuController.consumeAction() && stepResult == 1) {
               MenuController.pendingScreen = 4;
               nextScreen = 16;
               stepResult = 4;
            }
            if (!MenuController.menuOpen) {
               if (stepResult == 1) {
                  GameCanvas.showToast(GameUi.getText(251), 5000, 0);
               } else {
                  if (phaseB == 0) {
                     if (key != 3 && key != MapScreen.keyCodes[2]) {
                        if (key != 4 && key != MapScreen.keyCodes[3]) {
                           if (key != 18 && key != 5) {
                              // Key 19 returns to the previous state when that was not 63 and
                              // roles exist, and goes to state 15 otherwise.
                              if (key == 19) {
                                 if (GameCanvas.previousState != 63 && slotCount > 0) {
                                    GameCanvas.requestState(GameCanvas.previousState);
                                 } else {
                                    GameCanvas.requestState(15);
                                 }
                              }
                           } else {
                              phaseB = 1;
                              GameMenu.focusRow = 0;
                              subStep = 0;
                              int firstRace;
                              if (modeIndex == 0) {
                                 firstRace = 0;
                              } else {
                                 firstRace = 2;
                              }
                              // Collect (race, career) pairs for the two races of the chosen side
                              int pos = 0;
                              // Each race fills two pairs. Both pairs get the race, and each
                              // career whose bit is set in raceFlags[race][0] fills the next
                              // career slot, so every race is expected to have two such bits. pos
                              // + 1 << 1 means (pos + 1) << 1, since + binds tighter than <<.
                              for (int race = firstRace; race < firstRace + 2; race++) {
                                 slotMap[pos << 1] = race;
                                 slotMap[pos + 1 << 1] = race;
                                 int found = 0;
                                 for (int career = 0; career < 4; career++) {
                                    if ((GameCanvas.raceFlags[race][0] >> career & 1) == 1) {
                                       slotMap[(pos + found << 1) + 1] = career;
                                       found++;
                                    }
                                 }
                                 pos += 2;
                              }
                              // Reorders the pairs by career 0, 2, 1, 3. Example: race 0 with
                              // careers 1 and 3 and race 1 with 0 and 2 give [0,1, 0,3, 1,0, 1,2],
                              // sorted to [1,0, 1,2, 0,1, 0,3]. A career not found leaves its
                              // sorted pair as 0, 0.
                              int[] order = {0, 2, 1, 3};
                              int[] sorted = new int[8];
                              for (int i = 0; i < 4; i++) {
                                 for (int k = 0; k < 4; k++) {
                                    if (slotMap[(k << 1) + 1] == order[i]) {
                                       sorted[i << 1] = slotMap[k << 1];
                                       sorted[(i << 1) + 1] = slotMap[(k << 1) + 1];
                                       break;
                                    }
                                 }
                              }
                              slotMap = sorted;
                              // The first pair is previewed with its career's first skin.
                              selectedType = sorted[0];
                              GameMenu.skinIndex = skinForClass(subOffset = slotMap[1]);
                              showRolePreview(selectedType, subOffset, subIndex, 128, 104);
                           }
                        } else if (++modeIndex > 1) {
                           modeIndex = 0;
                        }
                     } else if (--modeIndex < 0) {
                        modeIndex = 1;
                     }
                  } else if (phaseB == 1) {
                     if (GameMenu.focusRow == 0) {
                        // Row 0: left or right toggles the sex between 0 and 1.
                        if ((key == 3 || key == MapScreen.keyCodes[2] || key == 4 || key == MapScreen.keyCodes[3]) && ++subIndex > 1) {
                           subIndex = 0;
                        }
                     } else if (GameMenu.focusRow == 1) {
                        if (key != 3 && key != MapScreen.keyCodes[2]) {
                           if (key == 4 || key == MapScreen.keyCodes[3]) {
                              // Row 1: left and right move over the four class columns, wrapping
                              // from 3 to 0 and from 0 to 3.
                              if (++GameMenu.focusCol >= 4) {
                                 GameMenu.focusCol = 0;
                              }
                              changed = true;
                           }
                        } else {
                           if (--GameMenu.focusCol < 0) {
                              GameMenu.focusCol = 3;
                           }
                           changed = true;
                        }
                     } else if (GameMenu.focusRow == 2 && (key == 3 || key == MapScreen.keyCodes[2] || key == 4 || key == MapScreen.keyCodes[3])) {
                        // Row 2: left or right switches between the two skins of a pair, the even
                        // and the odd index.
                        if (GameMenu.skinIndex % 2 == 0) {
                           GameMenu.skinIndex++;
                        } else {
                           GameMenu.skinIndex--;
                        }
                     }
                     // Up moves to the row above, and pulls subStep back so it never exceeds the
                     // focused row.
                     if (key == 1 || key == MapScreen.keyCodes[0]) {
                        if (GameMenu.focusRow > 0) {
                           GameMenu.focusRow--;
                        }
                        if (subStep > GameMenu.focusRow) {
                           subStep--;
                        }
                     }
                     if (key == 2 || key == MapScreen.keyCodes[1]) {
                        if (GameMenu.focusRow == 0) {
                           // Down from row 0 reaches row 1, with the class column set to the one
                           // under the chosen sex (column 1 or 2).
                           subStep = ++GameMenu.focusRow;
                           GameMenu.focusCol = subIndex + 1;
                           changed = true;
                        } else if (GameMenu.focusRow == 1) {
                           // Down from row 1 first sets the skin to the pair base, plus 0 or 1 for
                           // columns 1 and 2, or the base alone otherwise. A class allowed by
                           // raceFlags[race][1] then moves on to row 2. A refused class shows its
                           // name with text 1377 for 2000 ms and moves the column one to the left.
                           if (GameMenu.focusCol > 0 && GameMenu.focusCol < 3) {
                              GameMenu.skinIndex = (GameMenu.skinIndex / 2 << 1) + (GameMenu.focusCol - 1);
                           } else {
                              GameMenu.skinIndex = GameMenu.skinIndex / 2 << 1;
                           }
                           if (isClassAllowed(slotMap[GameMenu.focusCol << 1], slotMap[(GameMenu.focusCol << 1) + 1])) {
                              if (GameMenu.focusRow < 2) {
                                 GameMenu.focusRow++;
                              }
                              if (subStep < GameMenu.focusRow) {
                                 subStep++;
                              }
                           } else {
                              GameCanvas.showToast(new StringBuffer().append(GameUi.getText(218 + slotMap[(GameMenu.focusCol << 1) + 1]))
                                    .append(GameUi.getText(1377)).toString(), 2000, 0);
                              if (--GameMenu.focusCol < 0) {
                                 GameMenu.focusCol = 3;
                              }
                              changed = true;
                           }
                        }
                     }
                     if (key == 18 || key == 5) {
                        // Confirm before reaching the class row picks a random class, trying the
                        // next pair once if the pick is not allowed, plus a skin for it. Before
                        // the skin row it picks a random skin of the chosen class. The name form
                        // then opens only if the class at focusCol is allowed.
                        if (subStep == 0) {
                           int pick = randomInt(0, 4);
                           if ((GameCanvas.raceFlags[slotMap[pick << 1]][1] & 1 << slotMap[(pick << 1) + 1]) == 0) {
                              pick = (pick + 1) % 4;
                           }
                           selectedType = slotMap[pick << 1];
                           GameMenu.skinIndex = skinForClass(subOffset = slotMap[(pick << 1) + 1]) + randomInt(0, 2);
                        } else if (subStep == 1) {
                           GameMenu.skinIndex = skinForClass(subOffset) + randomInt(0, 2);
                        }
                        if (isClassAllowed(slotMap[GameMenu.focusCol << 1], slotMap[(GameMenu.focusCol << 1) + 1])) {
                           GameUi.openForm(GameUi.getText(201), 2);
                        } else {
                           GameCanvas.showToast(new StringBuffer().append(GameUi.getText(218 + slotMap[(GameMenu.focusCol << 1) + 1]))
                                 .append(GameUi.getText(1377)).toString(), 2000, 0);
                           if (--GameMenu.focusCol < 0) {
                              GameMenu.focusCol = 3;
                           }
                           changed = true;
                        }
                     }
                     if (key == 19) {
                        phaseB = 0;
                     }
                     // Any column move previews the class in that column with its first skin.
                     if (changed) {
                        selectedType = slotMap[GameMenu.focusCol << 1];
                        GameMenu.skinIndex = skinForClass(subOffset = slotMap[(GameMenu.focusCol << 1) + 1]);
                     }
                  }
                  // readKey gives -1 when no key was pressed; any key refreshes the preview.
                  if (key != -1) {
                     showRolePreview(selectedType, subOffset, subIndex, 128, 104);
                  }
               }
            }
         }
         // repaintNeeded stays true, so the animations are painted every frame.
         GameCanvas.repaintNeeded = true;
         MenuController.applyPendingScreen();
         GameMenu.tickTimers();
      }
      if (event == 2) {
         if (GameCanvas.repaintNeeded || repaintPending) {
            GameUi.drawScreenClearing();
            String hint = null;
            if (phaseB == 0) {
               int rightFrame = 35;
               int leftFrame = 36;
               listAnimator.update(frameDelta);
               listAnimator.draw();
               dialogSprite.drawFrameAt(graphics, 0, 88, 104, 0);
               hint = GameUi.getText(222 + modeIndex);
               dialogSprite.drawFrameAt(graphics, 30, 132, 62, 0);
               dialogSprite.drawFrameAt(graphics, 29, 44, 62, 0);
               int labelFrame;
               int markX;
               int labelX;
               // The chosen side gets the highlighted body frame (37 on the right for side 0, 38
               // on the left for side 1), and the marker and label frames are drawn over it.
               if (modeIndex == 0) {
                  rightFrame = 37;
                  labelFrame = 32;
                  markX = 132;
                  labelX = 132;
               } else {
                  leftFrame = 38;
                  labelFrame = 31;
                  markX = 44;
                  labelX = 44;
               }
               dialogSprite.drawFrameAt(graphics, rightFrame, 129, 102, 0);
               dialogSprite.drawFrameAt(graphics, leftFrame, 45, 102, 0);
               dialogSprite.drawFrameAt(graphics, 33, markX, 59, 0);
               dialogSprite.drawFrameAt(graphics, labelFrame, labelX, 62, 0);
            } else if (phaseB == 1) {
               dialogSprite.drawFrameAt(graphics, 27, 88, 104, 0);
               GameUi.drawOutlinedText(graphics, GameUi.getText(771 + modeIndex), -256, -65536, 47, 37, 3);
               // Hint text per row: 244 + sex, then 228 + career (or the refusal text when the
               // class is not allowed), then 232 + skin.
               switch (GameMenu.focusRow) {
                  case 0:
                     hint = GameUi.getText(244 + subIndex);
                     break;
                  case 1:
                     if (isClassAllowed(slotMap[GameMenu.focusCol << 1], slotMap[(GameMenu.focusCol << 1) + 1])) {
                        hint = GameUi.getText(228 + subOffset);
                        break;
                     }
                     hint = new StringBuffer().append(GameUi.getText(218 + slotMap[(GameMenu.focusCol << 1) + 1]))
                           .append(GameUi.getText(1377)).toString();
                     break;
                  case 2:
                     hint = GameUi.getText(232 + GameMenu.skinIndex);
                     break;
                  default:
                     break;
               }
               int selectColor = -16763649;
               // Icon rows lie 29 pixels apart from y 48. The chosen icon gets frame 34 one pixel
               // up and to the left, and the others get a translucent box.
               for (int row = 0; row <= 2; row++) {
                  switch (row) {
                     case 0:
                        for (int i = 0; i < 2; i++) {
                           dialogSprite.drawFrameAt(graphics, i + 15, 10 + 19 * (i + 1), 48 + row * 29, 0);
                           if (i == subIndex) {
                              setColor(selectColor);
                              dialogSprite.drawFrameAt(graphics, 34, 9 + 19 * (i + 1), 47 + row * 29, 0);
                           } else {
                              GameCanvas.drawFadedRect(10 + 19 * (i + 1), 48 + row * 29, 16, 14, -2013265920);
                           }
                        }
                        break;
                     case 1:
                        for (int i = 0; i < 4; i++) {
                           dialogSprite.drawFrameAt(graphics, 17 + slotMap[(i << 1) + 1], 10 + i * 19, 48 + row * 29, 0);
                           if (subStep >= 1 && i == GameMenu.focusCol) {
                              dialogSprite.drawFrameAt(graphics, 34, 9 + i * 19, 47 + row * 29, 0);
                           } else {
                              GameCanvas.drawFadedRect(10 + i * 19, 48 + row * 29, 16, 14, -2013265920);
                           }
                        }
                        break;
                     case 2: {
                        if (subOffset == 0) {
                           GameMenu.focusCol = 0;
                        }
                        int baseFrame;
                        // Skin icons start at frame 21 + the pair base, which is lowered by two
                        // when it is above 3. Example: skinIndex 5 gives base 4, lowered to 2, so
                        // frames 23 and 24 are drawn.
                        if ((baseFrame = GameMenu.skinIndex / 2 << 1) > 3) {
                           baseFrame -= 2;
                        }
                        for (int i = 0; i < 2; i++) {
                           dialogSprite.drawFrameAt(graphics, baseFrame + 21 + i, 10 + 19 * (i + 1), 48 + row * 29, 0);
                           if (subStep == 2 && i == GameMenu.skinIndex % 2) {
                              dialogSprite.drawFrameAt(graphics, 34, 9 + 19 * (i + 1), 47 + row * 29, 0);
                           } else {
                              GameCanvas.drawFadedRect(10 + 19 * (i + 1), 48 + row * 29, 16, 14, -2013265920);
                           }
                        }
                        break;
                     }
                     default:
                        break;
                  }
               }
               // Paths come from pathPoints. Once the class row is reached, a path runs from the
               // sex node (row 0) to the class node (row 2). Once the skin row is reached, a
               // second path runs from the class (row 3) to the skin (row 5).
               if (subStep == 1) {
                  drawPath(buildPath(0, 1 + subIndex, 2, GameMenu.focusCol));
               } else if (subStep == 2) {
                  drawPath(buildPath(0, 1 + subIndex, 2, GameMenu.focusCol));
                  drawPath(buildPath(3, GameMenu.focusCol, 5, 1 + GameMenu.skinIndex % 2));
               }
               panelAnimator.update(frameDelta);
               panelAnimator.draw();
               if (slotAnimator != null) {
                  slotAnimator.update(frameDelta);
                  slotAnimator.draw();
               }
            }
            GameUi.drawOutlinedText(graphics, GameUi.getText(201), -256, -65536, 88, 11, 3);
            setColor(-1);
            MapScreen.scrollText(GameUi.getText(248), -2236963, 57, 193, 60, 20, true);
            setColor(-1);
            resetLines(GameCanvas.tipLines, 0, 0);
            wrapText(GameCanvas.tipLines, hint, 146, 14);
            drawLines(GameCanvas.tipLines, 14, 141);
         }
         GameCanvas.repaintNeeded = true;
      }
      if (event == 3) {
         retryCount = 0;
         listAnimator = null;
      }
   }

   /**
    * The first careerSkins row for the career gives its first skin index; -1 means the career is
    * not listed.
    */
   private static int skinForClass(int career) {
      for (int i = 0; i < RoleTable.careerSkins.length; i++) {
         if (RoleTable.careerSkins[i][0] == career) {
            return RoleTable.careerSkins[i][1];
         }
      }
      return -1;
   }

   /**
    * Node list for a connector: the start, the node below it, any nodes along row fromRow + 1
    * toward toCol, the corner at toCol, then the end. Example: (0, 1) to (2, 3) gives (0,1),
    * (1,1), (1,2), (1,3), (2,3), and (0, 2) to (2, 0) gives (0,2), (1,2), (1,0), (2,0).
    */
   private static LinkedQueue buildPath(int fromRow, int fromCol, int toRow, int toCol) {
      LinkedQueue path = new LinkedQueue();
      int[] start = new int[2];
      start[0] = fromRow;
      start[1] = fromCol;
      path.add(start);
      int[] below = new int[2];
      below[0] = fromRow + 1;
      below[1] = fromCol;
      path.add(below);
      if (fromCol < toCol) {
         for (int col = fromCol + 1; col < toCol; col++) {
            int[] step = new int[2];
            step[0] = fromRow + 1;
            step[1] = col;
            path.add(step);
         }
      } else if (fromCol > toCol) {
         for (int col = toCol - 1; col > fromCol; col--) {
            int[] step = new int[2];
            step[0] = fromRow + 1;
            step[1] = col;
            path.add(step);
         }
      }
      if (fromCol != toCol) {
         int[] corner = new int[2];
         corner[0] = fromRow + 1;
         corner[1] = toCol;
         path.add(corner);
      }
      int[] end = new int[2];
      end[0] = toRow;
      end[1] = toCol;
      path.add(end);
      return path;
   }

   /**
    * Joins each node to the next with three one-pixel lines, offset by 0, 1 and 2 pixels down and
    * to the right; the outer two share one colour and the middle one uses another.
    */
   private static void drawPath(LinkedQueue path) {
      if (path != null) {
         for (LinkedNode node = path.head; node != null; node = node.next) {
            LinkedNode nextNode;
            if ((nextNode = node.next) != null) {
               int x1 = pathPoints[((int[]) node.value)[0]][((int[]) node.value)[1]][0];
               int y1 = pathPoints[((int[]) node.value)[0]][((int[]) node.value)[1]][1];
               int x2 = pathPoints[((int[]) nextNode.value)[0]][((int[]) nextNode.value)[1]][0];
               int y2 = pathPoints[((int[]) nextNode.value)[0]][((int[]) nextNode.value)[1]][1];
               setColor(-16683522);
               drawLine(x1, y1, x2, y2);
               setColor(-10551555);
               drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
               setColor(-16683522);
               drawLine(x1 + 2, y1 + 2, x2 + 2, y2 + 2);
            }
         }
      }
   }

   private static boolean isClassAllowed(int race, int career) {
      if ((GameCanvas.raceFlags[race][1] & 1 << career) == 0) {
         return false;
      }
      return true;
   }

   /**
    * Restarts the chain for the current stageKind: stageIndex 0 and advancePending set. stageCount
    * becomes 8 for boot, 6 for game assets, 11 for map, 6 for unload and 3 for relogin; any other
    * kind keeps the previous count. stageTicks is left alone, so the bar keeps counting across
    * chained kinds.
    */
   public static void resetLoading() {
      stageFinished = false;
      advancePending = true;
      stageIndex = 0;
      String label = "";
      switch (stageKind) {
         case 0:
            stageCount = 8;
            return;
         case 1:
            stageCount = 6;
            return;
         case 2:
            stageCount = 11;
            return;
         case 3:
         case 6:
            stageCount = 6;
            break;
         case 4:
            stageCount = 3;
            return;
         default:
            break;
      }
   }

   // Sets up a five-entry ring buffer cache; key type 0 uses int keys, otherwise String keys
   private static void initCache(int slot, int keyType, int capacity) {
      cacheKeyType[slot] = keyType;
      cacheCapacity[slot] = 5;
      cacheSize[slot] = 0;
      cacheHead[slot] = 0;
      if (keyType == 0) {
         cacheKeys[slot] = new int[5];
      } else {
         cacheKeys[slot] = new String[5];
      }
      cacheValues[slot] = new Object[5];
   }

   /**
    * Writes at head and moves head on modulo capacity, so once the buffer is full the oldest entry
    * is overwritten; size stops at capacity. Example: after 7 puts into 5 places, head is 2 and
    * places 0 and 1 hold the 6th and 7th. String keys are stored as new String copies.
    */
   public static void putCache(int slot, Object key, Object value) {
      int head = cacheHead[slot];
      int capacity = cacheCapacity[slot];
      int keyType;
      if ((keyType = cacheKeyType[slot]) == 0) {
         ((int[]) cacheKeys[slot])[head] = (Integer) key;
      } else {
         ((String[]) cacheKeys[slot])[head] = new String((String) key);
      }
      ((Object[]) cacheValues[slot])[head] = value;
      int nextHead = (head + 1) % capacity;
      cacheHead[slot] = nextHead;
      cacheSize[slot]++;
      if (cacheSize[slot] > capacity) {
         cacheSize[slot] = capacity;
      }
   }

   /**
    * Linear search of the first size places. Entries fill from place 0, and the ring overwrites
    * only once full, so these are exactly the valid places. Returns the first match's value, or
    * null when none matches.
    */
   private static Object getCache(int slot, Object key) {
      int found = -1;
      int size = cacheSize[slot];
      int keyType = cacheKeyType[slot];
      String textKey = null;
      int intKey = -1;
      int[] intKeys = null;
      String[] textKeys = null;
      if (keyType == 0) {
         intKey = (Integer) key;
         intKeys = (int[]) cacheKeys[slot];
      } else {
         textKey = (String) key;
         textKeys = (String[]) cacheKeys[slot];
      }
      for (int i = 0; i < size; i++) {
         if (keyType == 0) {
            if (intKeys[i] == intKey) {
               found = i;
               break;
            }
         } else if (textKeys[i].equals(textKey)) {
            found = i;
            break;
         }
      }
      if (found != -1) {
         return ((Object[]) cacheValues[slot])[found];
      }
      return null;
   }

   /** True when the cache slot holds key (stored values are never null). */
   static boolean inCache(int slot, Object key) {
      return getCache(slot, key) != null;
   }

   /** The screen wash a hit unit sets (Display2.screenColor) lasts one frame. */
   public static void tickEffects() {
      screenColor = 0;
   }

   /** Empties both caches before loadGameStep sets them up again. */
   private static void freeCaches() {
      for (int slot = 0; slot < cacheValues.length; slot++) {
         cacheValues[slot] = null;
         cacheKeys[slot] = null;
         cacheSize[slot] = 0;
         cacheHead[slot] = 0;
      }
   }

   // Index of the last table entry not greater than the value, or -1
   static int findTableIndex(int value) {
      // Scans down from the end, so tableData must be in ascending order. Example: {0, 10, 25}
      // gives 1 for 12, 2 for 25 and -1 for -5.
      int index;
      for (index = tableLength - 1; index >= 0 && tableData[index] > value; index--) {
      }
      return index;
   }

   /**
    * Game asset chain (stageKind 1), one step per call. 0 sets status text, 1 frees menu assets
    * and sets up sprite pools and caches, 2 sets status, 3 loads role sprites from pack /12, 4
    * loads skill and hit effects from packs /2 and /3. 5 sends 104 and loads nine common sprites
    * from pack /13. No step sets loadStatus to 0, so each advances on the next tick.
    */
   private static void loadGameStep() {
      lastTick = System.currentTimeMillis();
      switch (stageIndex) {
         case 0:
            setStatusText(1925);
            return;
         case 1:
            // dialogSprite is released here, so it must still be loaded when the chain starts;
            // unloadStep step 5 reloads it.
            aborted = true;
            listAnimator = null;
            buttonAnimator = null;
            MenuController.guiCache = null;
            dialogSprite.release();
            dialogSprite = null;
            if (characterSprites != null) {
               for (int i = 0; i < characterSprites.length; i++) {
                  characterSprites[i].release();
                  characterSprites[i] = null;
               }
               characterSprites = null;
               slotAnimator = null;
               panelSprite.release();
               panelSprite = null;
               panelAnimator = null;
            }
            Sprite.initCachePools(4);
            Sprite.initCachePool(0, 25);
            Sprite.initCachePool(1, 600);
            Sprite.initCachePool(2, 150);
            Sprite.initCachePool(3, 30);
            Sprite.initCachePool(3, 300);
            GameCanvas.releaseMenuAssets();
            GameCanvas.releaseTextAssets();
            freeCaches();
            // Cache 0 holds tile sprites by int id and cache 1 holds map data by key string, up to
            // five entries each.
            initCache(0, 0, 5);
            initCache(1, 1, 5);
            // The table is read from pack /7 once and then kept across later loads.
            if (tableData == null) {
               loadResource("/7");
               tableData = new short[tableLength = shortCount];
               System.arraycopy(shortBuffer, 0, tableData, 0, tableLength);
               releaseResource();
            }
            return;
         case 2:
            setStatusText(1924);
            return;
         case 3: {
            String openMarker = "OPEN ROLE SPRITES PACK --";
            loadResource("/12");
            GameCanvas.loadHeroSprites();
            String closeMarker = "CLOSE ROLE SPRITES PACK --";
            releaseResource();
            setStatusText(1923);
            return;
         }
         case 4: {
            String openMarker = "OPEN EFFECT SPRITES PACK --";
            loadResource("/2");
            GameCanvas.loadSkillEffects();
            String closeMarker = "CLOSE EFFECT SPRITES PACK --";
            releaseResource();
            String openMarker2 = "OPEN EFFECT SPRITES PACK --";
            loadResource("/3");
            GameCanvas.loadHitEffects();
            String closeMarker2 = "CLOSE EFFECT SPRITES PACK --";
            releaseResource();
            setStatusText(1922);
            return;
         }
         case 5: {
            GameCanvas.currentMapKey = null;
            connection.processShort((short)104);
            String openMarker = "OPEN SPRITES PACK --";
            loadResource("/13");
            for (int i = 0; i < 9; i++) {
               new StringBuffer().append("SPRITES --").append(i).toString();
               GameCanvas.commonSprites[i] = GameCanvas.loadSpriteById(i);
            }
            String closeMarker = "CLOSE SPRITES PACK --";
            releaseResource();
            // The cursor and UI sprites are common sprites 0 and 5.
            GameCanvas.cursorSprite = GameCanvas.commonSprites[0];
            GameCanvas.uiSprite = GameCanvas.commonSprites[5];
            lineHeight = 12;
            loadStatus = 1;
            break;
         }
         default:
            break;
      }
   }

   /**
    * Map chain (stageKind 2), eleven steps: map data, tiles, layers, enter data, NPC sprites,
    * minimap, then assets and actors. A step that sets loadStatus 0 repeats each frame until the
    * field it waits for is filled (mapLayers, layerData[0] or mapActors).
    */
   private static void loadMapStep() {
      lastTick = System.currentTimeMillis();
      switch (stageIndex) {
         case 0:
            setStatusText(1921);
            return;
         case 1:
            // A pending map key becomes the current one. The old map is cleared only when this
            // chain was started directly (stageLimit 11), not when it follows a chain begun as
            // kind 1, 4 or 6. Cached map data is parsed at once and leaves loadStatus at 0 unless
            // parseStartData changes it; otherwise request 201 goes out and the step counts as
            // done.
            loadStatus = 0;
            if (GameCanvas.pendingMapKey != null) {
               GameCanvas.previousMapKey = GameCanvas.currentMapKey;
               GameCanvas.currentMapKey = GameCanvas.pendingMapKey;
               GameCanvas.pendingMapKey = null;
            }
            if (GameCanvas.currentMapKey != null) {
               if (stageLimit == 11) {
                  clearMap();
               }
               GameCanvas.mapLayers = null;
               Object cached;
               if ((cached = getCache(1, (Object) GameCanvas.currentMapKey)) != null) {
                  PacketHandler.parseStartData((byte[]) cached);
               } else {
                  connection.processShort((short)201);
                  loadStatus = 1;
               }
               setStatusText(1920);
               return;
            }
            break;
         case 2:
            loadStatus = 0;
            // Waits for mapLayers. It then drops tile sprites the map does not need, lists the
            // needed ones not held, and fills them from cache 0 or pack /16, which is opened only
            // if something is missing. Ids still missing stay in missingTileIds for step 3.
            if (GameCanvas.mapLayers != null) {
               Enumeration keys = GameCanvas.tileSprites.keys();
               while (keys.hasMoreElements()) {
                  Integer id = (Integer) keys.nextElement();
                  if (!GameCanvas.requiredTileIds.contains(id)) {
                     GameCanvas.tileSprites.get(id);
                     GameCanvas.tileSprites.remove(id);
                  }
               }
               GameCanvas.missingTileIds.removeAllElements();
               Enumeration required = GameCanvas.requiredTileIds.elements();
               while (required.hasMoreElements()) {
                  Integer id = (Integer) required.nextElement();
                  if (!GameCanvas.tileSprites.containsKey(id)) {
                     GameCanvas.missingTileIds.addElement(id);
                  }
               }
               if (GameCanvas.missingTileIds.size() > 0) {
                  loadResource("/16");
               }
               GameCanvas.scratchIds.removeAllElements();
               Enumeration missing = GameCanvas.missingTileIds.elements();
               while (missing.hasMoreElements()) {
                  Integer id = (Integer) missing.nextElement();
                  Sprite sprite;
                  if ((sprite = (Sprite) getCache(0, id)) == null) {
                     sprite = GameCanvas.loadSpriteFromPack(6, id);
                  }
                  if (sprite != null) {
                     if (!GameCanvas.tileSprites.containsKey(id)) {
                        GameCanvas.tileSprites.put(id, sprite);
                     }
                     GameCanvas.scratchIds.addElement(id);
                  }
               }
               Enumeration loaded = GameCanvas.scratchIds.elements();
               while (loaded.hasMoreElements()) {
                  Integer id = (Integer) loaded.nextElement();
                  GameCanvas.missingTileIds.removeElement(id);
               }
               releaseResource();
               loadStatus = 1;
               return;
            }
            break;
         case 3: {
            // Asks the server (202, type 6) for each tile not found locally; the step does not
            // wait for replies.
            Enumeration missing = GameCanvas.missingTileIds.elements();
            while (missing.hasMoreElements()) {
               ServerConnection.receiveCounter = MenuScreen.buildResourceRequest(6, ((Integer) missing.nextElement()).intValue());
               connection.processShort((short)202);
            }
            break;
         }
         case 4:
            loadStatus = 0;
            // Waits until the layers and every tile are present. The map is columns * 16 pixels
            // wide and (rows + 1) * 8 high, so header bytes 40 and 59 give 640 x 480. The view is
            // the screen, shrunk to the map less 32 pixels wherever the map is smaller.
            if (GameCanvas.mapLayers != null && GameCanvas.missingTileIds.size() == 0) {
               loadStatus = 1;
               GameCanvas.mapPixelWidth = (GameCanvas.mapHeader[0] & 0xff) << 4;
               GameCanvas.mapPixelHeight = (GameCanvas.mapHeader[1] & 0xff) + 1 << 3;
               int viewWidth;
               if (GameCanvas.screenWidth > GameCanvas.mapPixelWidth - 32) {
                  viewWidth = GameCanvas.mapPixelWidth - 32;
               } else {
                  viewWidth = GameCanvas.screenWidth;
               }
               int viewHeight;
               if (GameCanvas.screenHeight > GameCanvas.mapPixelHeight - 32) {
                  viewHeight = GameCanvas.mapPixelHeight - 32;
               } else {
                  viewHeight = GameCanvas.screenHeight;
               }
               // renderMode 0 builds layer 0 from tile sprite mapLayers[0] & 0xffff and layer 3
               // from the collision map; other modes use initTileRenderer.
               if (GameCanvas.renderMode == 0) {
                  Animator.initLayers(viewWidth, viewHeight, 32, 8);
                  new Sprite();
                  Sprite tiles = (Sprite) GameCanvas.tileSprites.get(new Integer(GameCanvas.mapLayers[0] & 0xffff));
                  Animator.setLayer(0, GameCanvas.layerFlags[0], GameCanvas.layerData[0], GameCanvas.layerAttrs[0], tiles, 0, 16, 0, 0);
                  Animator.setLayer(3, GameCanvas.mapHeader, GameCanvas.collisionMap, null, tiles, -1, 16, 0, 0);
               } else {
                  Animator.initLayers(viewWidth, viewHeight, 32, 16);
                  GameCanvas.initTileRenderer();
               }
               // A walk in progress is cancelled, and the path finder then loads the new collision
               // map.
               if (GameCanvas.player != null && GameCanvas.player.hasPath()) {
                  GameCanvas.player.cancelMove();
                  GameCanvas.player.clearPath();
                  GameMenu.castAction = -1;
               }
               PathFinder.loadMap(GameCanvas.collisionMap, GameCanvas.mapHeader);
               return;
            }
            break;
         case 5: {
            String marker = "WAIT MAPENTER DATA --";
            // Asks for the map-enter data (203) and moves on without waiting.
            connection.processShort((short)203);
            setStatusText(1919);
            return;
         }
         case 6: {
            // Trims the held NPC sprites toward 50. With 30 needed and 25 unused, excess is 5, so
            // 5 unused sprites are released and the other 20 only lose their cached frames. Needed
            // sprites not held come from pack /7, and the ids now held leave requiredNpcIds, so
            // step 8 requests only the rest.
            GameCanvas.scratchIds.removeAllElements();
            effectsLoaded = false;
            Enumeration keys = GameCanvas.npcSprites.keys();
            while (keys.hasMoreElements()) {
               Integer id = (Integer) keys.nextElement();
               if (!GameCanvas.requiredNpcIds.contains(id)) {
                  GameCanvas.scratchIds.addElement(id);
               }
            }
            // Keep at most 50 sprites; release the surplus unused ones, trim the rest
            int excess = GameCanvas.requiredNpcIds.size() + GameCanvas.scratchIds.size() - 50;
            Enumeration unused = GameCanvas.scratchIds.elements();
            while (unused.hasMoreElements()) {
               Integer id = (Integer) unused.nextElement();
               Sprite sprite = (Sprite) GameCanvas.npcSprites.get(id);
               if (excess > 0) {
                  sprite.release();
                  GameCanvas.npcSprites.remove(id);
                  excess--;
                  continue;
               }
               for (int frame = 0; frame < sprite.paletteCount; frame++) {
                  sprite.clearCachedFrame(frame, -1);
               }
               sprite.setCachePool(sprite.poolSlot);
            }
            Enumeration required = GameCanvas.requiredNpcIds.elements();
            while (required.hasMoreElements()) {
               Integer id = (Integer) required.nextElement();
               new StringBuffer().append("SPRITES PLUGIN --").append(id.intValue()).toString();
               if (!GameCanvas.npcSprites.containsKey(id)) {
                  if (!effectsLoaded) {
                     loadResource("/7");
                     effectsLoaded = true;
                  }
                  Sprite sprite;
                  if ((sprite = GameCanvas.loadSpriteFromPack(4, id)) != null) {
                     GameCanvas.npcSprites.put(id, sprite);
                  }
               }
            }
            Enumeration loaded = GameCanvas.npcSprites.keys();
            while (loaded.hasMoreElements()) {
               Integer id = (Integer) loaded.nextElement();
               if (GameCanvas.requiredNpcIds.contains(id)) {
                  GameCanvas.requiredNpcIds.removeElement(id);
               }
            }
            GameCanvas.scratchIds.removeAllElements();
            releaseResource();
            return;
         }
         case 7:
            // Does nothing, and the chain moves on.
            return;
         case 8: {
            // Requests each NPC sprite still missing (202, type 4).
            Enumeration required = GameCanvas.requiredNpcIds.elements();
            while (required.hasMoreElements()) {
               ServerConnection.receiveCounter = MenuScreen.buildResourceRequest(4, ((Integer) required.nextElement()).intValue());
               connection.processShort((short)202);
            }
            setStatusText(1918);
            return;
         }
         case 9: {
            // Waits for layerData[0], then draws the minimap.
            if (GameCanvas.layerData[0] == null) {
               loadStatus = 0;
               return;
            }
            loadStatus = 1;
            // Render a 44x39 minimap of the collision layer, then make it translucent
            GameCanvas.miniMapGraphics = (GameCanvas.miniMapImage = Image.createImage(44, 39)).getGraphics();
            int cols = GameCanvas.mapHeader[0] & 0xff;
            int rows = GameCanvas.mapHeader[1] & 0xff;
            // The scales are 8.8 fixed point: 11264 = 44 * 256 and 9984 = 39 * 256. Example: 88
            // columns give 128, half a pixel per tile. hoverOffset serves here as the extra block
            // height, and is 0 only when the map has exactly 39 rows.
            GameCanvas.miniScaleX = 11264 / cols;
            GameCanvas.miniScaleY = 9984 / rows;
            GameCanvas.hoverOffset = 0;
            if (GameCanvas.miniScaleY < 256 || rows < 39) {
               GameCanvas.hoverOffset = 1;
            }
            int rowStart = 0;
            GameCanvas.miniMapGraphics.setColor(-16777216);
            GameCanvas.miniMapGraphics.fillRect(0, 0, 44, 39);
            GameCanvas.miniMapGraphics.setColor(-7057355);
            for (int row = 0; row < rows; row++) {
               for (int col = 0; col < cols; col++) {
                  if (GameCanvas.collisionMap[rowStart + col] != 0) {
                     // Each blocked cell fills a block at its scaled position, one pixel wider
                     // than the scale so that neighbouring blocks meet.
                     GameCanvas.miniMapGraphics.fillRect(col * GameCanvas.miniScaleX >> 8, row * GameCanvas.miniScaleY >> 8,
                           (GameCanvas.miniScaleX >> 8) + 1, (GameCanvas.miniScaleY >> 8) + GameCanvas.hoverOffset);
                  }
               }
               rowStart += cols;
            }
            // 1716 is 44 x 39, one int per minimap pixel.
            GameCanvas.miniMapPixels = new int[1716];
            GameCanvas.miniMapImage.getRGB(GameCanvas.miniMapPixels, 0, 44, 0, 0, 44, 39);
            int offset = 0;
            for (int row = 0; row < 39; row++) {
               for (int col = 0; col < 44; col++) {
                  // Masking with 0xc0ffffff keeps only the top two alpha bits, so opaque pixels
                  // become partly see-through in the RGB image made from them.
                  GameCanvas.miniMapPixels[offset + col] &= 0xc0ffffff;
               }
               offset += 44;
            }
            GameCanvas.miniMapImage = Image.createRGBImage(GameCanvas.miniMapPixels, 44, 39, true);
            GameCanvas.miniMapPixels = null;
            setStatusText(1917);
            return;
         }
         case 10: {
            // Waits for mapActors. It then loads monster, item and effect sprites, sends 500, sets
            // the scroll bounds and starts the actors.
            if (GameCanvas.mapActors == null) {
               loadStatus = 0;
               return;
            }
            for (int step = 0; step < 9; step++) {
               loadMapAssets(step);
            }
            loadStatus = 1;
            GameMenu.pingType = 1;
            connection.processShort((short)500);
            // Scrolling keeps a 16-pixel margin. A map narrower than the screen plus 32 pixels is
            // centred: a map 160 wide on a 176 screen gives scrollMaxX 160 - 176 - 16 = -32, below
            // 16, so centerOffsetX = (160 - 176 - 32) >> 1 = -24 and scrollMaxX becomes 16.
            GameCanvas.scrollMinX = 16;
            GameCanvas.scrollMaxX = GameCanvas.mapPixelWidth - GameCanvas.screenWidth - 16;
            GameCanvas.scrollMaxY = GameCanvas.mapPixelHeight - GameCanvas.screenHeight - 16;
            GameCanvas.scrollMinY = 16;
            GameCanvas.centerOffsetX = 0;
            GameCanvas.centerOffsetY = 0;
            if (GameCanvas.scrollMaxX < GameCanvas.scrollMinX) {
               GameCanvas.centerOffsetX = GameCanvas.mapPixelWidth - GameCanvas.screenWidth - 32 >> 1;
               GameCanvas.scrollMaxX = GameCanvas.scrollMinX;
            }
            if (GameCanvas.scrollMaxY < GameCanvas.scrollMinY) {
               GameCanvas.centerOffsetY = GameCanvas.mapPixelHeight - GameCanvas.screenHeight - 32 >> 1;
               GameCanvas.scrollMaxY = GameCanvas.scrollMinY;
            }
            // Restarts the actors in list 1 unless they carry the top flag bit or are in action 1.
            // An actor that throws is logged and skipped.
            Actor actor = Actor.listHeads[1];
            while (actor != null) {
               try {
                  Actor next = actor.nextInList[1];
                  if (!actor.hasFlag(Integer.MIN_VALUE) && actor.currentAction != 1) {
                     actor.restartAction();
                     actor.activate();
                  }
                  actor = next;
               } catch (Exception e) {
                  GameCanvas.logException("init map actor error!", e);
                  actor = actor.nextInList[1];
               }
            }
            // The player faces direction 0, a target marker (effect 7, flags 8 and 524288) is
            // spawned, and then the camera and HUD are set up.
            GameCanvas.player.setDirection(0);
            (PathWalker.currentTarget = GameCanvas.spawnEffect(7, 1, null, 0, 0)).view.playAnimation(0, -1);
            PathWalker.currentTarget.setFlag(8);
            PathWalker.currentTarget.setFlag(524288);
            GameCanvas.initCamera();
            GameCanvas.initHud();
            break;
         }
         default:
            break;
      }
   }

   /**
    * Unload chain (stageKind 3 or 6), six steps. Step 2 clears the map, the player and per-session
    * menu state, step 3 frees scene assets, step 4 reloads menu assets and clears aborted, and
    * step 5 reloads the menu and dialog sprites if they are missing. Steps 0 and 1 do nothing.
    */
   private static void unloadStep() {
      switch (stageIndex) {
         case 2:
            clearMap();
            GameCanvas.activeDialog = null;
            Actor.tickAllLayers();
            GameCanvas.player = null;
            GameCanvas.npcList = null;
            PathWalker.currentTarget = null;
            PacketHandler.target = null;
            GameMenu.clearSkills();
            Sprite.resetCachePool(1);
            Sprite.resetCachePool(2);
            // The chat log, the banner and the chat input go together.
            MenuScreen2.resetChat();
            MapScreen.lastActionTime = 0L;
            MapScreen.autoWalk = false;
            MapScreen.autoFight = false;
            MapScreen.chatQueue.reset();
            MapScreen.target = null;
            draftText = null;
            MenuScreen.slots = null;
            MenuScreen.tradeList = null;
            MenuScreen.pendingData = null;
            MenuScreen2.shopItems = null;
            MenuScreen.detailLines = null;
            GameUi.sessionCounter = 0;
            MapScreen.chatMode = 0;
            // Also ends the running guide; the next role's trigger bits come from its record.
            MapScreen.resetState();
            MapScreen.roleFlags = 0L;
            for (int i = 0; i < MenuScreen2.slotNames.length; i++) {
               MenuScreen2.slotNames[i] = null;
            }
            MenuScreen2.slotNames = new String[3];
            MenuScreen2.lastAttachments = new String[3];
            MapScreen.mailQueue.reset();
            return;
         case 3:
            GameCanvas.releaseSceneAssets();
            return;
         case 4:
            GameCanvas.reloadMenuAssets();
            aborted = false;
            return;
         case 5:
            if (menuSprite == null) {
               loadResource("/10");
               menuSprite = GameCanvas.loadSpriteById(0);
               releaseResource();
            }
            if (dialogSprite == null) {
               loadResource("/11");
               dialogSprite = GameCanvas.loadSpriteById(0);
               releaseResource();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Relogin chain (stageKind 4), three steps: log in with the saved credentials, join the saved
    * account entry, then wait for the record download.
    */
   private static void reloginStep() throws InterruptedException {
      switch (stageIndex) {
         case 0:
            setStatusText(1915);
            // This runs on the step's first call, while loadStatus is -1. With credentials, the
            // login goes out silently and loadStatus 0 holds the step until the reply changes it;
            // without them, the step is skipped.
            if (loadStatus == -1 && userName != null && GameUi.isNotBlank(password)) {
               sendPacket((short)5021, -1);
               pendingRetry = true;
               loadStatus = 0;
               return;
            }
            break;
         case 1:
            // Once the account list is in, the entry matching selectedAccount is joined as
            // switchToAccount does, but without a wait dialog, and the download starts. A status
            // of 0 or less shows message 178 instead; while it is open the chain pauses, and
            // answering it ends the chain in state 4. If no entry matches, the step still
            // advances.
            if (loadStatus == -1 && accountData != null) {
               setStatusText(1916);
               groupIndex = -1;
               entryIndex = -1;
               // The outer loop stops once both indices are set; the break below leaves only the
               // inner loop.
               for (int group = 0; group < accountData.length && (groupIndex < 0 || entryIndex < 0); group++) {
                  int entry = 0;
                  while (entry < accountData[group].length / 7) {
                     if (!selectedAccount.equals((String) accountData[group][entry * 7])) {
                        entry++;
                        continue;
                     }
                     groupIndex = group;
                     entryIndex = entry;
                     byte status;
                     if ((status = (Byte) accountData[groupIndex][entryIndex * 7 + 3]) <= 0) {
                        MenuController.showMessage(178, GameUi.getText(197));
                        return;
                     }
                     ServerConnection.receiveBuffer = accountKeys[groupIndex][entryIndex];
                     ServerConnection.ready = true;
                     connection.disconnect();
                     Thread.sleep(100L);
                     connection.connect(true, (String) accountData[groupIndex][entryIndex * 7 + 4],
                           (String) accountData[groupIndex][entryIndex * 7 + 5]);
                     lastActivity = System.currentTimeMillis();
                     Thread.sleep(100L);
                     connection.processShort((short)4999);
                     loadStatus = 1;
                     startDownload();
                     break;
                  }
               }
            }
            break;
         case 2:
            // Holds the step until every record has come, then saves them.
            if (!updateDownload()) {
               loadStatus = 0;
               return;
            }
            finishDownload();
            loadStatus = 1;
            break;
         default:
            break;
      }
   }

   /**
    * Nine sub-steps that loadMapStep step 10 runs in one call. For monsters, items and effects in
    * turn, they open the pack (/1, /6, /5), prune unused sprites to a cap (10, 20, 10), and load
    * or request what is needed. An exception is logged with the step number, and the next sub-step
    * still runs.
    */
   private static void loadMapAssets(int step) {
      try {
         switch (step) {
            case 0:
               loadResource("/1");
               break;
            case 1: {
               tempKeys.removeAllElements();
               Enumeration keys = GameCanvas.monsterSprites.keys();
               while (keys.hasMoreElements()) {
                  Integer id = (Integer) keys.nextElement();
                  if (!GameCanvas.requiredMonsterIds.contains(id)) {
                     tempKeys.addElement(id);
                  }
               }
               // Pruning: with 8 needed and 5 unused sprites held, excess is 3, so 3 unused
               // sprites are released and the other 2 only lose their cached frames.
               int excess = GameCanvas.requiredMonsterIds.size() + tempKeys.size() - 10;
               Enumeration unused = tempKeys.elements();
               while (unused.hasMoreElements()) {
                  Integer id = (Integer) unused.nextElement();
                  Sprite sprite = (Sprite) GameCanvas.monsterSprites.get(id);
                  if (excess > 0) {
                     sprite.release();
                     GameCanvas.monsterSprites.remove(id);
                     excess--;
                     continue;
                  }
                  for (int frame = 0; frame < sprite.paletteCount; frame++) {
                     sprite.clearCachedFrame(frame, -1);
                  }
                  sprite.setCachePool(sprite.poolSlot);
               }
               return;
            }
            case 2:
               requestMonsterSprites();
               break;
            case 3:
               loadResource("/6");
               break;
            case 4: {
               tempKeys.removeAllElements();
               Enumeration keys = GameCanvas.itemSprites.keys();
               while (keys.hasMoreElements()) {
                  Integer id = (Integer) keys.nextElement();
                  if (!GameCanvas.requiredItemIds.contains(id)) {
                     tempKeys.addElement(id);
                  }
               }
               int excess = GameCanvas.requiredItemIds.size() + tempKeys.size() - 20;
               Enumeration unused = tempKeys.elements();
               while (unused.hasMoreElements()) {
                  Integer id = (Integer) unused.nextElement();
                  Sprite sprite = (Sprite) GameCanvas.itemSprites.get(id);
                  if (excess > 0) {
                     sprite.release();
                     GameCanvas.itemSprites.remove(id);
                     excess--;
                     continue;
                  }
                  for (int frame = 0; frame < sprite.paletteCount; frame++) {
                     sprite.clearCachedFrame(frame, -1);
                  }
                  sprite.setCachePool(sprite.poolSlot);
               }
               return;
            }
            case 5:
               requestItemSprites();
               break;
            case 6:
               loadResource("/5");
               break;
            case 7: {
               tempKeys.removeAllElements();
               Enumeration keys = GameCanvas.effectSprites.keys();
               while (keys.hasMoreElements()) {
                  Integer id = (Integer) keys.nextElement();
                  if (!GameCanvas.requiredEffectIds.contains(id)) {
                     tempKeys.addElement(id);
                  }
               }
               int excess = GameCanvas.requiredEffectIds.size() + tempKeys.size() - 10;
               Enumeration unused = tempKeys.elements();
               while (unused.hasMoreElements()) {
                  Integer id = (Integer) unused.nextElement();
                  Sprite sprite = (Sprite) GameCanvas.effectSprites.get(id);
                  if (excess > 0) {
                     sprite.release();
                     GameCanvas.effectSprites.remove(id);
                     excess--;
                     continue;
                  }
                  for (int frame = 0; frame < sprite.paletteCount; frame++) {
                     sprite.clearCachedFrame(frame, -1);
                  }
                  sprite.setCachePool(sprite.poolSlot);
               }
               return;
            }
            case 8:
               requestEffectSprites();
               return;
            default:
               return;
         }
      } catch (Exception e) {
         GameCanvas.logException(new StringBuffer().append("Exception during loading at step ").append(step).toString(), e);
      }
   }

   /**
    * Each needed effect sprite not held is looked up in pack /5, opened once; ids the pack lacks
    * are requested (202, type 9). requiredEffectIds is emptied afterwards.
    */
   public static void requestEffectSprites() {
      if (GameCanvas.requiredEffectIds != null && GameCanvas.requiredEffectIds.size() != 0) {
         boolean packOpened = false;
         Enumeration ids = GameCanvas.requiredEffectIds.elements();
         while (ids.hasMoreElements()) {
            Integer id = (Integer) ids.nextElement();
            if (!GameCanvas.effectSprites.containsKey(id)) {
               if (!packOpened) {
                  loadResource("/5");
                  packOpened = true;
               }
               Sprite sprite;
               if ((sprite = GameCanvas.loadSpriteFromPack(9, id)) == null) {
                  ServerConnection.receiveCounter = MenuScreen.buildResourceRequest(9, id.intValue());
                  connection.processShort((short)202);
               }
            }
         }
         releaseResource();
         GameCanvas.requiredEffectIds.removeAllElements();
      }
   }

   /**
    * Same as requestEffectSprites for items: pack /6, request type 1.
    */
   public static void requestItemSprites() {
      if (GameCanvas.requiredItemIds != null && GameCanvas.requiredItemIds.size() != 0) {
         boolean packOpened = false;
         Enumeration ids = GameCanvas.requiredItemIds.elements();
         while (ids.hasMoreElements()) {
            Integer id = (Integer) ids.nextElement();
            if (!GameCanvas.itemSprites.containsKey(id)) {
               if (!packOpened) {
                  loadResource("/6");
                  packOpened = true;
               }
               Sprite sprite;
               if ((sprite = GameCanvas.loadSpriteFromPack(1, id)) == null) {
                  ServerConnection.receiveCounter = MenuScreen.buildResourceRequest(1, id.intValue());
                  connection.processShort((short)202);
               }
            }
         }
         releaseResource();
         GameCanvas.requiredItemIds.removeAllElements();
      }
   }

   /**
    * Same as requestEffectSprites for monsters: pack /1, request type 2.
    */
   public static void requestMonsterSprites() {
      if (GameCanvas.requiredMonsterIds != null && GameCanvas.requiredMonsterIds.size() != 0) {
         boolean packOpened = false;
         Enumeration ids = GameCanvas.requiredMonsterIds.elements();
         while (ids.hasMoreElements()) {
            Integer id = (Integer) ids.nextElement();
            if (!GameCanvas.monsterSprites.containsKey(id)) {
               if (!packOpened) {
                  loadResource("/1");
                  packOpened = true;
               }
               Sprite sprite;
               if ((sprite = GameCanvas.loadSpriteFromPack(2, id)) == null) {
                  ServerConnection.receiveCounter = MenuScreen.buildResourceRequest(2, id.intValue());
                  connection.processShort((short)202);
               }
            }
         }
         releaseResource();
         GameCanvas.requiredMonsterIds.removeAllElements();
      }
   }

   /**
    * Drops all map state: the data, collision map and actors with their index, sprite pool 2, the
    * ServerConnection queue, and the player's list links and targets. It also frees the tile
    * layers (one in renderMode 0, three otherwise).
    */
   private static void clearMap() {
      PathWalker.currentTarget = null;
      GameCanvas.mapObjects = null;
      GameCanvas.collisionMap = null;
      GameCanvas.mapEvents = null;
      GameCanvas.mapActors = null;
      GameCanvas.actorIndex.clear();
      Sprite.resetCachePool(2);
      ServerConnection.flush();
      ServerConnection.shutdown();
      Actor.tickAllLayers();
      for (int i = 0; i < 4; i++) {
         if (GameCanvas.player != null) {
            Actor.unlink(GameCanvas.player, i);
         }
      }
      if (GameCanvas.player != null) {
         GameCanvas.player.target = null;
         GameCanvas.player.setDefaultTarget((Actor) null);
         GameCanvas.player.cancelMove();
      }
      if (GameCanvas.renderMode == 0) {
         Animator.releaseLayer(0);
      } else {
         Animator.releaseLayer(0);
         Animator.releaseLayer(1);
         Animator.releaseLayer(2);
      }
      for (int i = 0; i < 3; i++) {
         GameCanvas.layerData[i] = null;
         GameCanvas.layerAttrs[i] = null;
      }
      GameCanvas.layerFlags = new byte[3][2];
   }

   /**
    * Runs the loading chain for stageKind, one step per frame while no dialog is open, and paints
    * the bar, tip and status. A step repeats while loadStatus is 0; otherwise stageIndex advances.
    * At stageCount, kinds 4 and 6 continue as kind 1, kind 1 continues as kind 2, and other kinds
    * finish and request nextScreen once.
    */
   public static void onLoadingScreen(int event) {
      if (event == 0) {
         // The idle limit is ten minutes (600000 ms) while loading, and event 3 puts it back to
         // 60000.
         idleTimeout = 600000;
         lastActivity = System.currentTimeMillis();
         MenuController.setSoftKeys(-1, -1, false);
         loadStatus = -1;
         stepResult = -1;
         // Tips and status text are set up for kinds 1, 2, 3, 4 and 6.
         if (stageKind == 2 || stageKind == 1 || stageKind == 3 || stageKind == 4 || stageKind == 6) {
            resetLines(GameCanvas.tipLines, 0, 0);
            if (currentTip == -1) {
               currentTip = tipIds[randomInt(0, tipIds.length)];
            }
            wrapText(GameCanvas.tipLines, new StringBuffer().append(GameUi.getText(187)).append(":")
                  .append(GameUi.getText(currentTip)).toString(), 132, 14, 20);
            setStatusText(0);
         }
         resetLoading();
         if (stageKind != 3) {
            GameUi.buildGradientImage(GameCanvas.screenHeight >> 1, false, GameCanvas.screenHeight >> 1, 0, -16777216);
         }
         stageTicks = 0;
         // The bar's total covers chained kinds: relogin is 3 + 6 + 11 = 20 steps and game load 6
         // + 11 = 17, while other kinds use their own count.
         if (stageKind == 4) {
            stageLimit = 20;
         } else if (stageKind == 1) {
            stageLimit = 17;
         } else {
            stageLimit = stageCount;
         }
      }
      if (event == 3) {
         GameCanvas.loadingImage = null;
         lastActivity = System.currentTimeMillis();
         idleTimeout = 60000;
         currentTip = -1;
         // After a map load, the cached frame 0 of the backdrop and bar sprites is released.
         if (stageKind == 2) {
            menuSprite.clearCachedFrame(0, -1);
            rewardSprite.clearCachedFrame(0, -1);
         }
      }
      if (event == 1) {
         MapScreen.tick();
         if (MenuController.consumeAction()) {
            handlePendingExit();
            // Answering 178 or -1009 ends the chain and goes to state 4; 23 is the download
            // question.
            if (MenuController.menuId != 178 && MenuController.menuId != -1009) {
               if (MenuController.menuId == 23) {
                  handleDownloadDialog();
               }
            } else {
               stageFinished = true;
               GameCanvas.requestState(4);
            }
            MenuController.applyPendingScreen();
         } else if (!MenuController.menuOpen) {
            try {
               // Math.abs makes a negative kind run the same steps as its positive value.
               switch (Math.abs(stageKind)) {
                  case 0:
                     switch (stageIndex) {
                        // Boot steps: 1 opens pack /11 and calls loadTextRange(10, 11), 2 loads
                        // three sprites from it, reads the saved records and closes it, 3 parses
                        // those records, 4 creates the sprite tables and the world, and 6 loads
                        // the system config.
                        case 1:
                           loadResource("/11");
                           loadTextRange(10, 11);
                           break;
                        case 2:
                           overlaySprite = GameCanvas.loadSpriteById(13);
                           iconSprite = GameCanvas.loadSpriteById(12);
                           dialogSprite = GameCanvas.loadSpriteById(0);
                           // Saved records were found, so needsLoad is cleared.
                           if ((savedRecord = loadRecord(1, null)) != null) {
                              needsLoad = false;
                           }
                           releaseResource();
                           break;
                        case 3:
                           loadSettings();
                           break;
                        case 4:
                           GameCanvas.commonSprites = new Sprite[9];
                           GameCanvas.extraSprites = new Sprite[2];
                           GameCanvas.monsterSprites = new Hashtable();
                           GameCanvas.itemSprites = new Hashtable();
                           GameCanvas.effectSprites = new Hashtable();
                           GameCanvas.npcSprites = new Hashtable();
                           GameCanvas.weaponSprites = new Sprite[2];
                           GameCanvas.buffSprites = new Sprite[5];
                           GameCanvas.worldReady = false;
                           GameCanvas.initWorld();
                           break;
                        case 6: {
                           String marker = "LOAD SYSTEM CONFIG --";
                           GameCanvas.loadSystemConfig();
                           break;
                        }
                        default:
                           break;
                     }
                     break;
                  case 1:
                     loadGameStep();
                     break;
                  case 2:
                     loadMapStep();
                     break;
                  case 3:
                  case 6:
                     unloadStep();
                     break;
                  case 4:
                     reloginStep();
                     break;
                  default:
                     break;
               }
            } catch (Exception e) {
               // An exception is printed, and the step then advances or repeats by loadStatus like
               // any other.
               e.printStackTrace();
            }
            // A step advances unless it left loadStatus at 0. loadStatus then returns to -1 for
            // the next step.
            if (!stageFinished && loadStatus != 0) {
               stageIndex++;
               stageTicks++;
               if (stageIndex >= stageCount) {
                  if (stageKind != 4 && stageKind != 6) {
                     if (stageKind == 1) {
                        stageKind = 2;
                        resetLoading();
                     } else {
                        stageFinished = true;
                     }
                  } else {
                     stageKind = 1;
                     resetLoading();
                  }
               }
               stepResult = -1;
               loadStatus = -1;
            }
            // After a map load, the game begins: a sound plays (savedMenuIndex when set). Actors
            // of type 1 and 9 are removed when the bits read by getMaskedBits(state, 1, 6) equal 3
            // or 1. Then 503 is sent and the player enters the map; toast 1298 shows on the first
            // entry when a notice exists.
            if (advancePending && stageFinished) {
               GameCanvas.requestState(nextScreen);
               advancePending = false;
               stageFinished = false;
               nextScreen = -1;
               if (stageKind == 2) {
                  if (GameCanvas.savedMenuIndex != -1) {
                     GameUi.playSoundIfEnabled(1, GameCanvas.savedMenuIndex, false);
                  } else {
                     GameUi.playSoundEffect(1);
                  }
                  if (MapScreen.getMaskedBits(MenuScreen3.state, 1, 6) == 3 || MapScreen.getMaskedBits(MenuScreen3.state, 1, 6) == 1) {
                     GameCanvas.escortTarget = null;
                     Actor.removeType(1, 9);
                  }
                  connection.processShort((short)503);
                  GameCanvas.player.onEnterMap();
                  if (GameCanvas.enterCount == 0 && GameMenu.hasNotice()) {
                     GameCanvas.showToast(GameUi.getText(1298), 5000, 0);
                  }
               }
            }
         }
      }
      if (event == 2) {
         translate(-GameCanvas.offsetX, -GameCanvas.offsetY);
         setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         setColor(-16777216);
         fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         if (menuSprite != null) {
            menuSprite.drawFrameAt(graphics, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0);
         } else {
            setColor(-16777216);
            fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }
         translate(GameCanvas.offsetX, GameCanvas.offsetY);
         // Kind 5 paints only the backdrop and kind 0 the bar alone. Other kinds add the gradient
         // (except kind 3), the tip lines at y 29 and the status at y 193.
         if (stageKind == 5) {
            return;
         }
         if (stageKind == 0) {
            drawProgress(stageTicks, stageLimit);
            return;
         }
         translate(-GameCanvas.offsetX, -GameCanvas.offsetY);
         if (stageKind != 3) {
            GameUi.drawGradientBar(0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, false);
         }
         translate(GameCanvas.offsetX, GameCanvas.offsetY);
         drawProgress(stageTicks, stageLimit);
         setColor(-8126332);
         drawLines(GameCanvas.tipLines, 22, 29);
         setColor(-1);
         drawLines(GameCanvas.statusLines, 22, 193);
      }
   }

   private static void setStatusText(int textId) {
      // Rewraps statusLines with text textId, 132 pixels wide.
      resetLines(GameCanvas.statusLines, 0, 0);
      wrapText(GameCanvas.statusLines, GameUi.getText(textId), 132, 13, 20);
   }

   /**
    * Draws the bar from x 14 to 14 + done * 146 / total, on ten rows from y 178. A total of 0, or
    * done beyond total, draws it full to x 160. Example: 5 of 20 gives 14 + 36 = 50.
    */
   private static void drawProgress(int done, int total) {
      int barEnd;
      if (total != 0 && done <= total) {
         barEnd = done * 146 / total + 14;
      } else {
         barEnd = 160;
      }
      for (int i = 0; i < progressColors.length; i++) {
         setColor(progressColors[i]);
         drawLine(14, i + 178, barEnd, i + 178);
      }
      rewardSprite.drawFrameAt(graphics, 0, 88, 181, 0);
   }

   /**
    * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown as it is
    * without a throws clause. Callers write throw rethrowUnchecked(...) so that the statement ends
    * the method.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
