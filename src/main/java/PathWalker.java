/*
 * Runs the player's walker on the map. fromBytes builds it from a byte record, links it into layer
 * 1 and points the camera at it. Each frame, updateBehavior reads a key and dispatches on
 * currentAction: state 0 is idle, 1 is moving, 2 closes on the move point, 503 waits for a menu
 * list, and 1000 to 6000 are actions. Moving comes from direction keys, which cancel any path, or
 * from tryAutoMove. tryAutoMove either walks straight at moveX/moveY or steps through path, which
 * requestPath or computePath fill. When the walker gets within 7680 of its target, applyEquipment
 * acts on it according to the target's actor type. Static fields share target selection with
 * MapScreen, GameMenu and MenuScreen2, and motion reaches the connection through writeMotion plus
 * sendBuffer with a short code.
 */
import java.io.UnsupportedEncodingException;

public final class PathWalker extends GameUnit {
   /**
    * pendingAction and the four actionParam fields are read from the record in fromBytes.
    * onMessage later overwrites them with kinds 36, 37, 38, 39 and 52 respectively.
    */
   int pendingAction;
   int actionParamU;
   int actionParamV;
   int actionParamW;
   int actionParamX;
   public static Actor defaultTarget;
   /**
    * setTarget moves currentTarget onto each new target with flag 8 cleared, and sets flag 8 on it
    * when the target is cleared; this class only reads it.
    */
   public static Actor currentTarget;
   /**
    * While true, onMessage ignores every message kind.
    */
   private static boolean locked = false;
   private static boolean pathLocked = false;
   /**
    * In state 1, a heading change of this many degrees or more between frames counts as a turn.
    */
   private static int turnThreshold = 25;
   /**
    * Index in path of the waypoint currently being walked toward.
    */
   private int pathIndex = 0;
   /**
    * Active waypoints as [x, y] pairs. When this is the same array as pendingPath, the walker is
    * on the computed route, and pathStep mirrors its progress so the route can be resumed after a
    * detour.
    */
   public int[][] path;
   public int pathStep;
   public int[][] pendingPath;
   /**
    * route is a queue of move points; advanceRoute consumes it one point at a time, and routeIndex
    * is the next point to take.
    */
   public int routeIndex;
   public int[][] route;
   /**
    * When true while path is null (isWaiting), tryAutoMove heads straight for moveX/moveY; hasPath
    * also counts it as having a path.
    */
   public boolean pathBlocked = false;
   /**
    * blockedX and blockedY at -1 mean no marker. Arrival only auto-selects a new target while both
    * are -1.
    */
   int blockedX = -1;
   int blockedY = -1;
   /**
    * Holds the player's target as it was before the last findNearestTarget call; setTarget
    * compares against it to tell a newly chosen target.
    */
   private static Actor previousTarget;
   private static int searchMode;
   public static String lastMessage = "";


   /**
    * Makes target the actor being acted on. Clearing it re-enables MapScreen actions. Choosing a
    * type 0 or 1 actor that differs from the one held before the last search resets the alert
    * level and sends short 500. In every case the menu's selected row goes back to 0, and its lock
    * object is dropped unless the game state is 39 or 40.
    */
   public final void setTarget(Actor target) {
      this.target = target;
      if(this.target == null) {
         if(currentTarget != null) {
            currentTarget.setFlag(8);
         }

         MapScreen.allowAction = true;
         MapScreen.blocked = false;
      } else {
         if(previousTarget != this.target && (this.target.actorType == 0 || this.target.actorType == 1)) {
            GameMenu.alertLevel = 0;
            Display2.connection.processShort((short)500);
         }

         if(currentTarget != null) {
            currentTarget.clearFlag(8);
            // The marker actor is placed onto the new target's position.
            currentTarget.posX = this.target.posX;
            currentTarget.posY = this.target.posY;
         }
      }

      if(GameCanvas.currentState != 39 && GameCanvas.currentState != 40) {
         MenuScreen2.lockObject = null;
      }

      MenuScreen2.selectedRow = 0;
   }

   /** Faces the heading (degrees) the walker starts a map with. */
   public final void setDirection(int heading) {
      this.heading = heading;
   }

   /**
    * The map is entered: the walker, unlinked from the lists when the last map was cleared, is
    * linked into the world again (layer 1) and made active.
    */
   public final void onEnterMap() {
      this.unlinkAll();
      Actor.insertIntoLayer(this, 1);
      this.clearFlag(0x2000000);
      this.activate();
   }

   public static void setDefaultTarget(Actor target) {
      defaultTarget = target;
   }

   // Builds a walker from its serialized record; fields are read in stream order.
   public static Actor fromBytes(int tag, int count, byte[] bytes) throws UnsupportedEncodingException {
      PathWalker created = new PathWalker();
      PathWalker result = created;
      byte[] data = bytes;
      int typeId = 0;
      PathWalker walker = created;
      ((Actor)created).actorType = typeId;
      walker.currentAction = -1;
      walker.label = GameUi.intToString(Display2.readInt(data, 0));
      // Strings are length-prefixed: readBytes returns the payload, and the 2-byte length is added
      // on top. For example, a 5-byte name at offset 4 puts the next field at 4 + 5 + 2 = 11.
      byte[] nameBytes = Display2.readBytes(data, 4);
      ((GameUnit)walker).name = new String(nameBytes, "UTF-8");
      int pos = 4 + (nameBytes.length + 2);
      walker.level = Display2.readByte(data, pos);
      ++pos;
      walker.faction = Display2.readByte(data, pos);
      ++pos;
      walker.speed2 = Display2.readByte(data, pos);
      ++pos;
      byte[] dialogBytes = Display2.readBytes(data, pos);
      // This second string is stored as the game's current map key, not on the walker.
      GameCanvas.currentMapKey = new String(dialogBytes, "UTF-8");
      int offset = pos + (dialogBytes.length + 2);
      walker.posX = Display2.readShort(data, offset);
      offset += 2;
      walker.posY = Display2.readShort(data, offset);
      offset += 2;
      walker.heading = Display2.readByte(data, offset);
      ++offset;
      Actor.counter = Display2.readByte(data, offset);
      ++offset;
      // counter is used here as a one-byte mode: 1 sets flag 1024, 2 sets flag 512, and
      // anything else clears both (1536 = 1024 | 512).
      switch(Actor.counter) {
      case 1:
         walker.setFlag(1024);
         break;
      case 2:
         walker.setFlag(512);
         break;
      default:
         walker.clearFlag(1536);
      }

      walker.currentAction = 0;
      // The byte is masked with 255 so a stored 200 stays 200 instead of becoming -56, and is then
      // converted to fixed point.
      walker.baseSpeed = Display2.toFixed(Display2.readByte(data, offset) & 255);
      ++offset;
      walker.equipment = new int[3];
      walker.equipment[0] = Display2.readShort(data, offset);
      offset += 2;
      walker.equipment[1] = Display2.readShort(data, offset);
      offset += 2;
      walker.equipment[2] = Display2.readShort(data, offset);
      offset += 2;
      // registerEquipment runs only after all three equipment slots are filled.
      walker.registerEquipment();
      walker.argIndex = Display2.readShort(data, offset);
      offset += 2;
      walker.actionParamU = Display2.readInt(data, offset);
      offset += 4;
      walker.actionParamV = Display2.readInt(data, offset);
      offset += 4;
      walker.actionParamW = Display2.readInt(data, offset);
      offset += 4;
      walker.actionParamX = Display2.readInt(data, offset);
      offset += 4;
      // These two bytes set global menu state (charges and scroll index), not walker fields.
      GameMenu.charges = Display2.readByte(data, offset);
      ++offset;
      GameMenu.scrollIndex = Display2.readByte(data, offset);
      ++offset;
      walker.health = Display2.readInt(data, offset);
      offset += 4;
      walker.energy = Display2.readInt(data, offset);
      offset += 4;
      walker.tickRate = Display2.readInt(data, offset);
      offset += 4;
      walker.defense = Display2.readInt(data, offset);
      offset += 4;
      walker.ownerId = Display2.readByte(data, offset);
      ++offset;
      // The byte after ownerId is skipped without being read.
      ++offset;
      walker.range = Display2.readInt(data, offset);
      offset += 4;
      walker.pendingAction = Display2.readInt(data, offset);
      offset += 4;
      // A length-prefixed string is skipped here; the title is the string that follows it.
      int titleOffset = offset + (Display2.readBytes(data, offset).length + 2);
      byte[] titleBytes = Display2.readBytes(data, titleOffset);
      ((GameUnit)walker).title = new String(titleBytes, "UTF-8");
      int subOffset = titleOffset + (titleBytes.length + 2);
      // Both the title and the subtitle are followed by a 4-byte colour int.
      walker.titleColor = Display2.readInt(data, subOffset);
      subOffset += 4;
      byte[] subtitleBytes = Display2.readBytes(data, subOffset);
      walker.subtitle = new String(subtitleBytes, "UTF-8");
      int cursor = subOffset + (subtitleBytes.length + 2);
      walker.subtitleColor = Display2.readInt(data, cursor);
      cursor += 4;
      ((GameUnit)walker).labelStyle = Display2.readByte(data, cursor);
      ++cursor;
      // counter is reused as the count of tile arrays that follow.
      Actor.counter = Display2.readUShort(data, cursor);
      cursor += 2;

      for(int index = 0; index < Actor.counter; ++index) {
         int[] tiles = Display2.readFields(data, cursor, GameCanvas.textureData[1], 1, -1);
         // readFields does not return its end offset; the cursor is taken from Display2.lastOffset.
         cursor = Display2.lastOffset;
         GameMenu.insertSkill(tiles);
      }

      // The queues are created before releaseSubordinates and the effect spawns below, which act
      // on this walker.
      walker.subordinates = new LinkedQueue();
      walker.timer = new TimedEventQueue();
      short eventCount = Display2.readShort(data, cursor);
      cursor += 2;
      walker.releaseSubordinates();
      // eventCount is a signed short, so a negative count reads no events. Each event takes 3
      // bytes: a type byte and a short argument.
      if(eventCount > 0) {
         for(int index = 0; index < eventCount; ++index) {
            byte eventType = Display2.readByte(data, cursor);
            ++cursor;
            short eventArg = Display2.readShort(data, cursor);
            cursor += 2;
            GameCanvas.spawnEffectByType(eventType, eventArg, walker);
         }
      }

      walker.waypoint = Display2.readShort(data, cursor);
      cursor += 2;
      // params holds [0] actor type, [1] and [2] the position as stored before fixed-point
      // conversion, [3] the sprite transform (left 0), and [4] the animation (0).
      walker.params = new int[5];
      walker.params[1] = walker.posX;
      walker.params[2] = walker.posY;
      // The raw position is copied into params before this conversion, so attachSprite can convert
      // back with fromFixed.
      walker.posX = Display2.toFixed(walker.posX);
      walker.posY = Display2.toFixed(walker.posY);
      walker.params[4] = 0;
      walker.params[0] = ((Actor)walker).actorType;
      walker.attachSprite();
      walker.unlinkFromLayer(walker.waypoint);
      // Three trailing flag bytes; each is true only when the byte is exactly 1, and the
      // pre-increments advance the cursor before the second and third reads.
      MenuScreen.muted = Display2.readByte(data, cursor) == 1;
      MenuScreen.serverFlag = Display2.readByte(data, ++cursor) == 1;
      MenuController.useAltLayout = Display2.readByte(data, ++cursor) == 1;
      // result and walker are the same object; it is linked into layer 1 only after every field is
      // set.
      Actor.insertIntoLayer(result, 1);
      return result;
   }

   /**
    * Builds the view from one of two map sprites, picked by argIndex modulo 2, at the integer
    * position. The transform is the low two bits of params[3], and animation params[4] is played
    * with -1. The camera follows the walker even when there is no sprite.
    */
   final void attachSprite() {
      Sprite sprite;
      if((sprite = GameCanvas.mapSprites[this.argIndex % 2]) != null) {
         view = new Animator(sprite, Display2.fromFixed(posX), Display2.fromFixed(posY));
         view.transform = params[3] & 3;
         if(params.length > 4 && view != null) {
            view.playAnimation(params[4], -1);
         }
      }

      GameCanvas.setCameraTarget(this);
   }

   /**
    * Unforced, so it acts only while the target still sits on the move point.
    */
   public final boolean tryAutoMoveOrFalse(int distance) {
      return applyEquipment(distance, false);
   }

   /**
    * Acts on the target once it is within 7680, depending on its actor type. Type 4 sends its
    * label as text and plays animation 1. Type 6 shows a table message when extraData[3] is 0;
    * otherwise it unequips and starts a wait. Type 1 not on team 2 sends short 607 and shows
    * waiting text 37. Out of range with no path, it sets pathBlocked so tryAutoMove walks straight
    * to the move point. Returns true for a handled type.
    */
   private boolean applyEquipment(int distance, boolean force) {
      // An unforced call returns false if the target has moved off the point last passed to
      // setVelocity.
      if(!force && (target.posX != moveX || target.posY != moveY)) {
         return false;
      } else if(target.actorType == 4) {
         // With distance 8000 and no path, pathBlocked is set. With distance 8000 and a path,
         // nothing happens, but the method still returns true.
         if(distance >= 7680 && path == null) {
            pathBlocked = true;
         } else if(distance < 7680) {
            cancelMove();
            sendText(target.label);
            if(target.actorType == 4) {
               target.view.playAnimation(1, -1);
            }

            changeState(0);
         }

         return true;
      } else if(target.actorType == 6) {
         // When extraData[3] is 0, the message is shown and the move ends regardless of distance.
         if(target.extraData[3] == 0) {
            MenuController.showMessage(Display2.getTable(2).get(target.extraData[4]));
            GameCanvas.repaintNeeded = true;
            cancelMove();
            changeState(0);
         } else if(distance >= 7680 && path == null) {
            pathBlocked = true;
         } else if(distance < 7680) {
            GameMenu.tryUnequip();
            cancelMove();
            changeState(0);
            GameMenu.startWait(0, -1);
         }

         return true;
      } else if(target.actorType != 1 || ((GameUnit)target).team == 2) {
         return false;
      } else {
         if(distance >= 7680 && !this.hasPath()) {
            pathBlocked = true;
            Display2.notifyBlocked();
         } else if(distance < 7680) {
            cancelMove();
            Display2.connection.processShort((short)607);
            MenuController.showWaiting(37, GameUi.getText(37), 107);
            MenuController.pendingScreen = 0;
            changeState(0);
         }

         return true;
      }
   }

   /**
    * Per-frame update. It handles a pending map change, effects, timer decay for type 0 and a
    * queued MenuScreen2 action, then reads one key. MapScreen sees the key before the state switch
    * runs.
    */
   public final void updateBehavior() {
      try {
         if(false) {
            throw (UnsupportedEncodingException)null;
         } else {
            if(GameCanvas.pendingMapKey != null) {
               // Message kind 50 makes onMessage close the menu and request state 3 with next
               // screen 12.
               GameCanvas.player.onMessage(GameCanvas.player, 50, -1);
            }

            updateEffects();
            if(((Actor)this).actorType == 0) {
               timer.decay(Display2.frameDelta);
            }

            if(MenuScreen2.busy) {
               MenuScreen2.actOnTarget();
            }

            int key = Display2.readKey();
            updateTimer();
            MapScreen.handleKeyPress(this.currentAction, key);
            switch(this.currentAction) {
            case 0:
               // Idle: speed is zeroed. Any automatic or key move switches to state 1; otherwise a
               // queued cast skill is tried with distance -1.
               speed = 0;
               GameMenu.tickSlotCooldowns();
               if(tryAutoMove()) {
                  if(GameMenu.waitingForInput) {
                     GameMenu.waitingForInput = false;
                  }

                  this.changeState(1);
               } else if(GameMenu.castSkill != -1) {
                  MapScreen.tryAction(GameMenu.castSkill, -1);
               }
               break;
            case 1:
               // heading is sampled before tryAutoMove because that call can change it. For
               // example, 0 to 90 differs by 90, at least 25, and re-enters state 1 when there is
               // no path. Without a turn, once stateTimer reaches 1000 it is reset and a motion
               // update goes out as short 216.
               int lastHeading = this.heading;
               GameMenu.tickSlotCooldowns();
               if(tryAutoMove()) {
                  if(Display2.abs(lastHeading - this.heading) >= turnThreshold) {
                     if(this.path == null) {
                        this.changeState(1);
                     }
                  } else if(((Actor)this).stateTimer >= 1000) {
                  	((Actor)this).stateTimer = 0;
                     ServerConnection.receiveCounter = this.writeMotion();
                     Actor.sendBuffer((short)216);
                  }

                  if(target != null) {
                     // This measures the distance to the move point, not to the target itself.
                     int distance = Display2.distance(posX - moveX, posY - moveY);
                     // If the cast skill fails, the walker tries to interact along its path; if it
                     // succeeds, both the computed and the active paths are dropped.
                     if(!MapScreen.tryAction(GameMenu.castSkill, distance)) {
                        if(this.hasPath()) {
                           applyEquipment(distance, false);
                        }
                     } else {
                        this.clearPath();
                        this.resetPath();
                     }
                  }

                  // With no path, and either no target or actions allowed, the nearest actor is
                  // selected automatically.
                  if(this.hasPath() || target != null && !MapScreen.allowAction) {
                     break;
                  }

                  MapScreen.selectNearestTarget(true);
                  break;
               }

               // tryAutoMove reporting no movement returns the walker to idle.
               this.changeState(0);
               break;
            case 2:
               // The walker re-faces the move point only when it is at least 1536 away on some
               // axis, so small offsets do not swing the heading.
               if(Display2.abs(moveX - posX) >= 1536 || Display2.abs(moveY - posY) >= 1536) {
                  faceToward(moveX, moveY);
               }

               // The walker stays in state 2 while farther than one scaled step and no key is
               // pending; counter holds the distance as scratch.
               if((Actor.counter = Display2.distance(posX - moveX, posY - moveY)) > Actor.scaleByGlobal(speed) && Display2.pollKey() == -1) {
                  break;
               }

               this.changeState(0);
               break;
            // State 502 falls into default. Only currentAction values from 1000 to 6000 run
            // handleAction; any other value does nothing here.
            case 502:
            default:
               if(this.currentAction >= 1000 && this.currentAction <= 6000) {
                  this.handleAction();
               }
               break;
            // Waits until MenuScreen.entryList has at least one entry, then goes idle.
            case 503:
               if(MenuScreen.entryList != null && MenuScreen.entryList.size() > 0) {
                  this.changeState(0);
               }
            }
         }
      } catch (UnsupportedEncodingException ex) {
         GameCanvas.logError(null, ex);
      }
   }

   /**
    * Builds pendingPath over the graph nodes nearest the walker and the move point, trims its
    * ends, and makes it the active path from index 0. If no route is found, pathBlocked is set, so
    * tryAutoMove walks straight instead.
    */
   public final void computePath() {
      this.pendingPath = GameUi.findShortestPath(GameUi.findNearestNode(posX, posY), GameUi.findNearestNode(moveX, moveY));
      if(this.pendingPath != null) {
         // Drop a waypoint at either end when going straight is shorter.
         if(this.pendingPath.length >= 2 && this.pathCost(-1, 0) + this.pathCost(0, 1) > this.pathCost(-1, 1)) {
            this.removeWaypoint(0);
         }

         // i is taken after the first trim. With two entries left, i - 2 is -1, so the comparison
         // is last node to first node to walker versus last node straight to the walker.
         int i = this.pendingPath.length - 1;
         if(this.pendingPath.length >= 2 && this.pathCost(i, i - 1) + this.pathCost(i - 1, i - 2) > this.pathCost(i, i - 2)) {
            this.removeWaypoint(i - 1);
         }
      }

      this.pathStep = 0;
      if(this.pendingPath == null) {
         this.pathBlocked = true;
      } else {
         this.pathBlocked = false;
      }

      // path and pendingPath become one array, which is how isOnPath tells this route apart from
      // one set by requestPath.
      this.path = this.pendingPath;
      this.pathIndex = this.pathStep;
   }

   private void removeWaypoint(int removeIndex) {
      int length;
      // Requires a non-empty pendingPath and 0 <= removeIndex < length; the result is one entry
      // shorter with order kept.
      int[][] newPath = new int[(length = this.pendingPath.length) - 1][2];
      int newIndex = 0;

      for(int oldIndex = 0; oldIndex < length; ++oldIndex) {
         if(oldIndex != removeIndex) {
            newPath[newIndex][0] = this.pendingPath[oldIndex][0];
            newPath[newIndex][1] = this.pendingPath[oldIndex][1];
            ++newIndex;
         }
      }

      this.pendingPath = null;
      this.pendingPath = newPath;
   }

   /**
    * Cost between two pendingPath entries, using Display2.distance on their x and y differences.
    */
   private int pathCost(int from, int to) {
      return Display2.distance(this.getAnimValue(from) - this.getAnimValue(to), this.pathY(from) - this.pathY(to));
   }

   // Index -1 stands for the walker's own position.
   private int getAnimValue(int i) {
      return i == -1?posX:this.pendingPath[i][0];
   }

   private int pathY(int i) {
      return i == -1?posY:this.pendingPath[i][1];
   }

   /**
    * path is left untouched. If it held the computed route, isFollowingPath now treats it as a
    * followed path, because pendingPath no longer matches it.
    */
   public final void clearPath() {
      this.pendingPath = null;
      this.pathStep = 0;
      this.pathBlocked = false;
   }

   /**
    * Takes the next route point, shifts it left by 8 into the move point, and recomputes the path;
    * for example, (3, 5) becomes (768, 1280). After the last of, say, two points, routeIndex
    * reaches 2 and the route is cleared.
    */
   public final void advanceRoute() {
      if(this.route != null && this.routeIndex < this.route.length) {
         this.setVelocity(this.route[this.routeIndex][0] << 8, this.route[this.routeIndex][1] << 8);
         ++this.routeIndex;
         if(this.routeIndex >= this.route.length) {
            this.route = null;
            this.routeIndex = 0;
         }

         this.computePath();
      }
   }

   public final void clearRoute() {
      this.route = null;
      this.routeIndex = 0;
   }

   /**
    * Clears the active path and the blocked markers but keeps pendingPath and pathStep.
    */
   public final void resetPath() {
      this.pathIndex = 0;
      this.path = null;
      this.blockedX = -1;
      this.blockedY = -1;
      this.pathBlocked = false;
   }

   /**
    * Fills path from PathFinder. On a null result or a negative error code, any queued cast skill
    * and the active slot are cleared. In auto walk with a target, that target's label is logged,
    * marked seen and the menu closed. Every call ends with pathBlocked false and index 0, so a
    * found path is walked from its first point.
    */
   public final void requestPath(int fromX, int fromY, int toX, int toY) {
      this.path = PathFinder.findPath(fromX, fromY, toX, toY);
      // A negative first entry is an error code instead of a waypoint.
      if(this.path == null || this.path[0][0] < 0) {
         if(this.path != null) {
            // Inside this branch the code is negative, so this test matches exactly -1, which
            // shows text 118. -2 shows nothing, -3 shows text 120 and -4 shows text 121.
            if(this.path[0][0] >= -1) {
               GameCanvas.queueHintDefault(GameUi.getText(118), 5000, 0);
            } else if(this.path[0][0] != -2) {
               if(this.path[0][0] == -3) {
                  GameCanvas.queueHintDefault(GameUi.getText(120), 5000, 0);
               } else if(this.path[0][0] == -4) {
                  GameCanvas.queueHintDefault(GameUi.getText(121), 5000, 0);
               }
            }

            // After an error code, path is nulled and the route dropped; a null result skips this
            // block.
            this.path = null;
            this.pathBlocked = false;
            this.clearRoute();
         }

         GameMenu.castSkill = -1;
         MapScreen.clearActiveSlot();
         if(MapScreen.autoWalk && target != null) {
            Display2.log("\ufffd\u01f7\ufffd\u013f\ufffd\ufffdid\ufffd\ufffd" + target.label);
            MapScreen.markSeen(target.label);
            MenuController.closeMenu();
         }
      }

      this.pathBlocked = false;
      this.pathIndex = 0;
   }

   /**
    * Straight-line mode: the pathBlocked flag is set with no path.
    */
   public final boolean isWaiting() {
      return this.pathBlocked && this.path == null;
   }

   /**
    * True for a path set by requestPath, which is a different array from pendingPath.
    */
   public final boolean isFollowingPath() {
      return !this.pathBlocked && this.path != null && this.pendingPath != this.path;
   }

   /**
    * True while walking the route computePath produced.
    */
   public final boolean isOnPath() {
      return !this.pathBlocked && this.path != null && this.pendingPath == this.path;
   }

   /**
    * Also true in straight-line mode, where path is still null.
    */
   public final boolean hasPath() {
      return this.pathBlocked || this.path != null;
   }

   /**
    * Stops any path or straight-line move and drops the queued cast skill; the blocked markers are
    * reset even when there was no path.
    */
   public final void cancelMove() {
      if(this.hasPath()) {
         this.clearPath();
         this.clearRoute();
         this.resetPath();
         GameMenu.castSkill = -1;
      }

      if(this.blockedX >= 0 || this.blockedY >= 0) {
         this.blockedX = -1;
         this.blockedY = -1;
      }

   }

   /**
    * Decides whether the walker moves this frame and steers it. Nothing moves while a menu is open
    * (unless auto walk is on), MenuScreen2 is busy, or any bit of flag mask 3584 is set. After key
    * handling, straight-line mode or the path is stepped. Returns whether the walker moved; a
    * walker that moves more than 81920 from its target drops it.
    */
   private boolean tryAutoMove() {
      boolean moved;
      int lastHeading;
      if(!MenuController.menuOpen || MapScreen.autoWalk) {
         if(!MenuScreen2.busy && !this.hasFlag(3584)) {
            moved = false;
            lastHeading = this.heading;
            // The key checks run in order, so later matches win and two-key diagonals override
            // single keys. For example, keys 3 and 1 set 180, then 270, and finally 225.
            if((GameCanvas.currentState == 12 || GameCanvas.currentState == 62) && !MapScreen.autoWalk) {
               if(Display2.isKeyDown(3) || MapScreen.isCommandActive(MapScreen.keyCodes[2])) {
                  this.heading = 180;
                  moved = true;
               }

               if(Display2.isKeyDown(4) || MapScreen.isCommandActive(MapScreen.keyCodes[3])) {
                  this.heading = 0;
                  moved = true;
               }

               if(Display2.isKeyDown(1) || MapScreen.isCommandActive(MapScreen.keyCodes[0])) {
                  this.heading = 270;
                  moved = true;
               }

               if(Display2.isKeyDown(2) || MapScreen.isCommandActive(MapScreen.keyCodes[1])) {
                  this.heading = 90;
                  moved = true;
               }

               if(MapScreen.isCommandActive(MapScreen.keyCodes[2]) && MapScreen.isCommandActive(MapScreen.keyCodes[0]) || Display2.isKeyDown(3) && Display2.isKeyDown(1)) {
                  this.heading = 225;
                  moved = true;
               }

               if(MapScreen.isCommandActive(MapScreen.keyCodes[3]) && MapScreen.isCommandActive(MapScreen.keyCodes[0]) || Display2.isKeyDown(4) && Display2.isKeyDown(1)) {
                  this.heading = 315;
                  moved = true;
               }

               if(MapScreen.isCommandActive(MapScreen.keyCodes[2]) && MapScreen.isCommandActive(MapScreen.keyCodes[1]) || Display2.isKeyDown(3) && Display2.isKeyDown(2)) {
                  this.heading = 135;
                  moved = true;
               }

               if(MapScreen.isCommandActive(MapScreen.keyCodes[3]) && MapScreen.isCommandActive(MapScreen.keyCodes[1]) || Display2.isKeyDown(4) && Display2.isKeyDown(2)) {
                  this.heading = 45;
                  moved = true;
               }

               // A key move cancels any path, so with no path left, the walker moves on the chosen
               // heading alone.
               if(moved) {
                  this.cancelMove();
                  MapScreen.clearActiveSlot();
               }
            }

            if(this.isWaiting()) {
               // Arrival means being within one scaled step of the move point; otherwise the
               // walker keeps closing in at baseSpeed speed.
               if((Actor.counter = Display2.distance(posX - moveX, posY - moveY)) <= Actor.scaleByGlobal(speed)) {
                  this.pathBlocked = false;
                  moved = false;
                  // On arrival, a target is picked only if actions are allowed and no blocked
                  // marker is set. Only a type 1 actor not on team 2 is approached, and the forced
                  // applyEquipment skips the move-point check.
                  if(MapScreen.allowAction && this.blockedX == -1 && this.blockedY == -1) {
                     this.setTarget(findNearestTarget(true, 1));
                     if(target != null && target.actorType == 1 && ((GameUnit)target).team != 2) {
                        this.setVelocity(target.posX, target.posY);
                        this.applyEquipment(Display2.distance(posX - target.posX, posY - target.posY), true);
                     }
                  }

                  this.blockedX = -1;
                  this.blockedY = -1;
               } else {
                  speed = baseSpeed;
                  this.moveTo(moveX, moveY, true);
                  moved = true;
               }
            } else if(this.isFollowingPath() || this.isOnPath()) {
               // A waypoint counts as reached within one scaled step; the bounds check on
               // pathIndex comes first.
               if(this.pathIndex < this.path.length && this.isWithinRange(this.path[this.pathIndex][0], this.path[this.pathIndex][1], Actor.scaleByGlobal(speed))) {
                  // The last waypoint is reached. A finished requestPath path hands over to the
                  // computed route at pathStep; a finished computed route is cleared and may pick
                  // a new target. For example, a 3-point path ends when index 2 is reached.
                  if(this.pathIndex >= this.path.length - 1) {
                     if(this.pendingPath != null) {
                        if(this.path != this.pendingPath) {
                           this.path = this.pendingPath;
                           this.pathIndex = this.pathStep;
                        } else {
                           this.pendingPath = null;
                           this.pathStep = 0;
                           this.path = null;
                           this.pathIndex = 0;
                           if(MapScreen.allowAction && this.route == null && this.blockedX == -1 && this.blockedY == -1) {
                              this.setTarget(findNearestTarget(true, 1));
                              if(target != null && target.actorType == 1 && ((GameUnit)target).team != 2) {
                                 this.setVelocity(target.posX, target.posY);
                                 this.applyEquipment(Display2.distance(posX - target.posX, posY - target.posY), true);
                              }
                           }
                        }
                     } else {
                        this.path = null;
                        this.pathIndex = 0;
                     }

                     this.blockedX = -1;
                     this.blockedY = -1;
                     moved = false;
                  } else {
                     // pathStep follows pathIndex only while on the computed route, so a later
                     // switch back resumes at the right waypoint.
                     ++this.pathIndex;
                     if(this.path == this.pendingPath) {
                        ++this.pathStep;
                     }

                     moved = true;
                  }
               } else {
                  // The current waypoint is not reached yet, so the walker keeps heading for it.
                  moved = true;
               }

               if(moved) {
                  this.moveTo(this.path[this.pathIndex][0], this.path[this.pathIndex][1], true);
               }
            }

            if(moved) {
               // A heading change restarts stateTimer, which state 1 uses for its 1000 update
               // cadence; without one, speed returns to baseSpeed.
               if(lastHeading != this.heading) {
               	((Actor)this).stateTimer = 0;
               } else {
                  speed = baseSpeed;
               }
            }

            if(moved && target != null && Display2.distance(posX - target.posX, posY - target.posY) > 81920) {
               this.setTarget((Actor)null);
               MapScreen.allowAction = true;
               MapScreen.blocked = false;
            }

            return moved;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   // Picks the closest matching actor farther away than the current target, else the nearest match.
   public static Actor findNearestTarget(boolean clearCurrent, int mode) {
      // Layer 3 is scanned, or layer 2 in mode 8. Distances are measured from the camera target.
      // Modes: 0 uses MapScreen's filter, 1 is any non-type-0, 2 is all, 3 is any non-type-1, 5, 6
      // and 7 are type 0 on team 1, 2 or 0, and 8 is type 1 on team 2 whose label is not listed.
      // Any other mode matches nothing.
      searchMode = mode;
      previousTarget = GameCanvas.player.target;
      if(clearCurrent) {
         GameCanvas.player.target = null;
      }

      int nearestDist = 0;
      int foundDist = 0;
      int layer = 3;
      if(searchMode == 8) {
         layer = 2;
      }

      Actor nearest = null;
      Actor found = null;
      Actor cur = Actor.listHeads[layer];
      int currentDist = 0;
      // When clearCurrent is true, the target is already null, so currentDist stays 0 and any
      // match farther than 0 can be found.
      if(GameCanvas.player.target != null) {
         currentDist = Display2.distance(GameCanvas.cameraTarget.posX - GameCanvas.player.target.posX, GameCanvas.cameraTarget.posY - GameCanvas.player.target.posY);
      }

      for(; cur != null; cur = cur.nextInList[layer]) {
         Actor node = cur;
         int matches;
         label99: {
            // 83 is the bit set of actor types 0, 1, 4 and 6.
            if(cur != GameCanvas.player && (1L << node.actorType & 83L) != 0L && (node.actorType != 6 || node.extraData[5] != 0 || node.extraData[3] != 0)) {
               if(searchMode == 0) {
                  matches = MapScreen.matchesFilter(node)?1:0;
               } else if(searchMode == 1) {
                  matches = node.actorType != 0?1:0;
               } else if(searchMode == 2) {
                  matches = 1;
               } else if(searchMode == 3) {
                  matches = node.actorType != 1?1:0;
               } else if(searchMode == 5) {
                  matches = node.actorType == 0 && ((GameUnit)node).team == 1?1:0;
               } else if(searchMode == 6) {
                  matches = node.actorType == 0 && ((GameUnit)node).team == 2?1:0;
               } else if(searchMode == 7) {
                  matches = node.actorType == 0 && ((GameUnit)node).team == 0?1:0;
               } else {
                  if(searchMode != 8) {
                     matches = 0;
                     break label99;
                  }

                  if(MapScreen.listPainter != null) {
                     int hit = 0;

                     for(LinkedNode entry = MapScreen.listPainter.head; entry != null; entry = entry.next) {
                        if(node.label.equals((String)entry.value)) {
                           hit = 1;
                           break;
                        }
                     }

                     if(hit != 0) {
                        matches = 0;
                        break label99;
                     }
                  }

                  matches = node.actorType == 1 && ((GameUnit)node).team == 2?1:0;
               }

               if(matches != 0) {
                  int distance = Display2.distance(GameCanvas.cameraTarget.posX - cur.posX, GameCanvas.cameraTarget.posY - cur.posY);
                  if(nearest == null) {
                     nearest = cur;
                     nearestDist = distance;
                  } else if(distance < nearestDist) {
                     nearestDist = distance;
                     nearest = cur;
                  }

                  // This cycles targets. With matches at 100 and 300 and the current target at
                  // 100, only 300 is farther, so 300 is found.
                  if(found == null && distance > currentDist) {
                     found = cur;
                     foundDist = distance;
                  } else if(distance > currentDist && distance < foundDist) {
                     foundDist = distance;
                     found = cur;
                  }
               }
            } else {
               matches = 0;
            }
         }
      }

      // This wraps around: if the only match is the current target at 100, nothing is farther, so
      // the nearest (that same target) is returned.
      if(found == GameCanvas.player.target || found == null) {
         found = nearest;
      }

      return found;
   }

   /**
    * Kind 10 codes: 0 resets velocity. 1 and 2 send motion at base speed as short 200 or 216.
    * 1000, 2000 and 2001 face the target, which must then be non-null. 1004 does nothing, and
    * other codes from 1000 to 6000 become commands. Kind 3 sets animSetId from speed2.
    */
   public final void onEvent(Actor sender, int kind, int x, int y, int code) {
      if(kind == 10) {
         switch(code) {
         case 0:
            this.resetVelocity();
            return;
         case 1:
            speed = baseSpeed;
            ServerConnection.receiveCounter = this.writeMotion();
            Actor.sendBuffer((short)200);
            return;
         case 2:
            speed = baseSpeed;
            ServerConnection.receiveCounter = this.writeMotion();
            Actor.sendBuffer((short)216);
            return;
         case 1000:
         case 2001:
            faceToward(target.posX, target.posY);
            return;
         case 1004:
            return;
         case 2000:
            faceToward(target.posX, target.posY);
            return;
         }

         if(code >= 1000 && code <= 6000) {
            this.setCommand(code);
            return;
         }
      } else {
         if(kind == 18) {
            switch(code) {
            case 1:
            case 2:
               // Codes 1 and 2 send short 213, then fall into default, which sends again only for
               // 1002 or 1504, so each of these codes sends once.
               ServerConnection.receiveCounter = this.writeMotion();
               Actor.sendBuffer((short)213);
            default:
               if(code == 1002 || code == 1504) {
                  ServerConnection.receiveCounter = this.writeMotion();
                  Actor.sendBuffer((short)213);
               }

               return;
            }
         }

         if(kind == 3) {
            animSetId = 0 + speed2;
            return;
         }
      }

   }

   /**
    * Kind 0 selects the sender as target only in game state 12 while MenuScreen2 is idle. A type 0
    * sender needs MapScreen not blocked, and then sets blocked. Other senders need actions allowed
    * or input awaited, plus a filter match. Kind 53 is passed to the parent like the listed kinds.
    */
   public final void onMessage(Actor sender, int kind, int value) {
      if(!locked) {
         switch(kind) {
         case 0:
            if(sender != null && GameCanvas.currentState == 12 && !MenuScreen2.busy) {
               if(sender.actorType == 0) {
                  if(!MapScreen.blocked) {
                     this.setTarget(sender);
                     MapScreen.allowAction = false;
                     MapScreen.blocked = true;
                  }
               } else if((MapScreen.allowAction || GameMenu.waitingForInput) && MapScreen.matchesFilter(sender)) {
                  this.setTarget(sender);
                  MapScreen.allowAction = false;
                  MapScreen.blocked = false;
               }
            }

            if(GameMenu.waitingForInput) {
               GameMenu.waitingForInput = false;
            }
            break;
         case 4:
            this.changeState(0);
            return;
         case 5:
            this.changeState(502);
            return;
         case 12:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 48:
         case 49:
         case 53:
            super.onMessage(this, kind, value);
         default:
            break;
         case 30:
            int targetId = -1;
            // A skill whose lookup value is 2 targets the walker's own label; otherwise the walker
            // faces the current target, if any, and uses its label. targetId stays -1 without one.
            if(GameMenu.lookupSkillValue(speed2, value, 4) == 2) {
               targetId = GameUi.parseIntSafe(label);
            } else if(target != null) {
               this.faceToward(target.posX, target.posY);
               targetId = GameUi.parseIntSafe(target.label);
               MapScreen.allowAction = false;
               if(target.actorType == 0) {
                  MapScreen.blocked = true;
               }
            }

            // The state is sent as short 300, and then a sound is chosen by speed2: 0 plays 11, 1
            // plays 13, and anything else plays 12.
            ServerConnection.receiveCounter = this.writeState(value, targetId);
            Actor.sendBuffer((short)300);
            if(speed2 == 0) {
               GameUi.playSoundIfEnabled(1, 11, false);
            } else if(speed2 == 1) {
               GameUi.playSoundIfEnabled(1, 13, false);
            } else {
               GameUi.playSoundIfEnabled(1, 12, false);
            }

            this.changeState(value);
            GameMenu.castSkill = -1;
            return;
         case 36:
            this.pendingAction = value;
            return;
         case 37:
            this.actionParamU = value;
            return;
         case 38:
            this.actionParamV = value;
            return;
         case 39:
            this.actionParamW = value;
            return;
         case 47:
            // Value 77 is not passed to the parent. A negative value outside state 12 starts a
            // flash.
            if(value != 77) {
               super.onMessage(this, kind, value);
            }

            if(value < 0 && GameCanvas.currentState != 12) {
               MapScreen.startFlash(10);
            }

            // For example, with energy 200 the threshold is 140, so health 139 shows footer text
            // 2168 when MapScreen flag 3 is not set.
            if(!MapScreen.isFlagSet(3) && GameCanvas.player.health < GameCanvas.player.energy * 70 / 100) {
               GameUi.showFooter(GameUi.getText(2168));
               MapScreen.updateTrigger(3, 0);
            }
            break;
         case 50:
            MenuController.forceRedraw = false;
            MenuController.closeMenu();
            GameFlow.stageKind = 2;
            GameFlow.nextScreen = 12;
            GameCanvas.requestState(3);
            return;
         case 52:
            this.actionParamX = value;
            return;
         }

      }
   }

   // Steps toward the target at a fixed speed and reports whether a blocked tile is hit on the way.
   public final boolean canReachTarget() {
      this.faceToward(target.posX, target.posY);
      speed = 17920;
      int savedX = this.posX;
      int savedY = this.posY;
      boolean found = false;
      boolean reached = false;
      int steps = 0;

      while(!reached && !this.isWithinRange(target.posX, target.posY, Actor.scaleByGlobal(speed)) && steps <= 50) {
         ++steps;
         updateVelocity();
         // The next step's tile is tested before applyStep moves onto it.
         if(reached = Actor.isBlocked(Display2.fromFixed(this.posX + stepX), Display2.fromFixed(this.posY + stepY))) {
            found = true;
            break;
         }

         applyStep();
      }

      // The real position is restored afterwards, and speed is set to 71680 whatever it was before
      // the call.
      this.posX = savedX;
      this.posY = savedY;
      speed = 71680;
      return found;
   }
}
