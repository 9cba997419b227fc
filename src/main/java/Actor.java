/**
 * Keeps game actors in four doubly linked layer lists and drives their movement, state changes and
 * drawing each tick. Each actor carries its own previous and next link and a membership flag for
 * every layer, and listHeads holds the first actor of each list. create sets up an actor from a
 * data array and links it into layer 1; activate adds it to layer 2, where moveActors runs
 * behavior, velocity and stepping and tickAnimations advances its Animator. Layer 3 is kept sorted
 * by getBottom and drawn by tickActorLayer. State changes look up rows of GameCanvas.animationData
 * for frame, timeout, speed and next state, and motion or text can be written to
 * ServerConnection.scratchBuffer and queued as packets.
 */
class Actor {

	/**
	 * First actor of each of the four layer lists, or null when that list is empty; the index
	 * matches the per-actor link arrays.
	 */
	static Actor[] listHeads = new Actor[4];

	/**
	 * Extents in whole units of the box for type 0 actors, read by updateBodyTransform as left,
	 * top, right and bottom; flag 1 swaps the left and right entries.
	 */
	private static int[] dirOffsets = { 11, 10, 11, 5 };

	/**
	 * params holds [type, x, y, flags, animation] with x and y in whole units; attachSprite drops
	 * it once a sheet other than the placeholder hudIcons[8] is attached. extraData's layout
	 * depends on actorType and is set by initialize and restartAction.
	 */
	int[] extraData, params;
	String label;
	/**
	 * Forward link per layer; it only means something while inList is true for that layer.
	 */
	Actor[] nextInList = new Actor[4];

	int actorType;
	int animSetId;
	/**
	 * State id last passed to enterState; moveActors skips the player's collision test in states
	 * 1002 and 1504.
	 */
	int currentAction;
	/**
	 * Accumulated Display2.frameDelta since the last enterState.
	 */
	int stateTimer;
	/**
	 * Position in fixed point; initialize converts the whole-unit input with Display2.toFixed.
	 */
	int posX, posY;
	/**
	 * Target position stored by setVelocity; moveActors uses it as the path destination while the
	 * player is waiting.
	 */
	int moveX, moveY;
	/**
	 * Displacement for this tick, computed by updateVelocity and added by applyStep.
	 */
	int stepX, stepY;
	/**
	 * heading is in degrees and converted with degreesToAngle before any trig; speed is fixed
	 * point.
	 */
	int heading, speed;
	/**
	 * Bit 8 hides the actor from updateFrame, 0x2000000 is set while activated in layer 2, and
	 * 0x4000000 is set when deactivate removes it.
	 */
	int flags;

	/**
	 * Overwritten by every enterState call, which sets it to 0 except for state -3 and the
	 * player's states 1002, 1004 and 1504.
	 */
	int effectFlags;

	Animator view;

	/**
	 * Rate derived from speed and heading; stepX and stepY are this scaled by
	 * GameCanvas.secondsElapsed.
	 */
	int velocityX, velocityY;
	/**
	 * Left, top, right and bottom in fixed point, relative to posX and posY.
	 */
	int[] boundsBox;
	/**
	 * Cached part of the layer-3 sort key; -1 makes getBottom compute it again.
	 */
	int heightOffset;

	/**
	 * Type 3 takes it from data[0], while types 4 and 6 get 3 and 9; registerItem and attachSprite
	 * use it to look up skills, sprites and spawn entries.
	 */
	int argIndex;

	/**
	 * Actor followed by effect types 5, 10 and 15 to 17; updateBehavior and updateFrame copy its
	 * position, box or tile offset.
	 */
	public Actor leader;

	private Actor[] prevInList = new Actor[4];
	private boolean[] inList = new boolean[4];

	private static int[] scratchInts = new int[4];
	/**
	 * Shared result buffer of transformBox; each call overwrites it, so a caller must read it
	 * before the next call.
	 */
	static int[] scratchCoords = new int[4];
	static int counter;

	/**
	 * Row of animationData[animSetId] for the current state, or -1 when no row matches.
	 */
	private int animStateIndex;
	/**
	 * Most recent effect spawned by a type 14 actor.
	 */
	static Actor lastSpawned;

	/**
	 * animSetId -1 means there is no animation table, so enterState finds no row and sets speed 0.
	 */
	Actor() {
		this.boundsBox = new int[4];
		this.animSetId = -1;
		this.animStateIndex = -1;
	}

	/**
	 * Records resources the scene will need. For types 1 and 2, when skill column 1 is 0 the
	 * script id from column 2 is added to itemList once; type 3 adds skillId to requiredNpcIds,
	 * kept grouped by its table index.
	 */
	static void registerItem(int actorType, int skillId) {
		switch (actorType) {
		case 0:
			break;
		case 1:
		case 2:
			if (GameCanvas.lookupSkillValue(skillId, 1) == 0) {
				int scriptId = GameCanvas.lookupSkillValue(skillId, 2);
				Integer key = new Integer(scriptId);
				if (!GameCanvas.itemList.contains(key)) {
					GameCanvas.itemList.addElement(key);
				}
			}
			break;
		case 3: {
			Integer key = new Integer(skillId);
			if (!GameCanvas.requiredNpcIds.contains(key)) {
				// Table index of the NPC's spawn entry; NPCs sharing an index form one group in
				// requiredNpcIds.
				int actorTypeIndex = GameFlow.findTableIndex(
						GameCanvas.findSpawnEntry(4, skillId)[1]);
				boolean found = false;
				int insertPos = 0;
				// sceneIndices holds (type, count) pairs; items of one type are kept together
				for (int i = 0; i < GameCanvas.loadProgress; i++) {
					// insertPos sums the counts of groups up to and including this one, so the new
					// id lands at the end of the matching group. Example: groups (5,2),(7,1) and a
					// new type 7: i=0 gives 2, i=1 gives 3 and matches, the id goes in at 3 and
					// that count becomes 2.
					insertPos += GameCanvas.sceneIndices[(i << 1) + 1];
					if (GameCanvas.sceneIndices[i << 1] == actorTypeIndex) {
						found = true;
						GameCanvas.requiredNpcIds.insertElementAt(key, insertPos);
						GameCanvas.sceneIndices[(i << 1) + 1]++;
						break;
					}
				}
				// A new group takes the next free pair slot; loadProgress is the number of groups.
				if (!found) {
					GameCanvas.sceneIndices[GameCanvas.loadProgress << 1] = actorTypeIndex;
					GameCanvas.sceneIndices[(GameCanvas.loadProgress << 1) + 1] = 1;
					GameCanvas.requiredNpcIds.addElement(key);
					GameCanvas.loadProgress++;
				}
			}
			break;
		}
		}
	}

	/**
	 * Calls updateFrame on layer 3 from head to tail; the list is sorted ascending by getBottom,
	 * so actors lower on the map are drawn later and over earlier ones.
	 */
	static final void tickActorLayer(int timestep) {
		for (Actor actor = listHeads[3]; actor != null; actor = actor.nextInList[3])
			actor.updateFrame();
	}

	static void tickAnimations(int timestep) {
		Actor actor = listHeads[2];
		while (actor != null) {
			// The next link is saved before the update, so the walk does not depend on this
			// actor's links afterwards.
			Actor nextActor = actor.nextInList[2];
			if (actor.view != null) {
				actor.view.update(Display2.frameDelta);
			}
			actor = nextActor;
		}
	}

	/** Takes actor out of one layer list. */
	static void unlink(Actor actor, int layerIndex) {
		actor.unlinkFromLayer(layerIndex);
	}

	/**
	 * Empties layers 0 to 3 in turn; no actor is updated and no flags change.
	 */
	static void tickAllLayers() {
		for (int i = 0; i < 4; i++)
			clearLayer(i);
	}

	/**
	 * Each unlink of the head moves listHeads to the next actor, so the loop ends once the list is
	 * empty.
	 */
	static void clearLayer(int layerIndex) {
		while (listHeads[layerIndex] != null) {
			listHeads[layerIndex].unlinkFromLayer(layerIndex);
		}
	}

	/** Removes every actor of a type found in a layer, each as deactivate(true) does. */
	static void removeType(int layerIndex, int actorType) {
		Actor actor = listHeads[layerIndex];
		while (actor != null) {
			// The next link is read before the actor is deactivated.
			Actor nextActor = actor.nextInList[layerIndex];
			if (actor.actorType == actorType) {
				actor.deactivate(true);
			}
			actor = nextActor;
		}
	}

	/**
	 * Layers other than 3 append at the tail, since the walk runs to the end. In layer 3 the actor
	 * goes before the first one whose bottom is at least its own, so ties go first: bottoms 10,
	 * 20, 30 with a new 20 put it before the old 20.
	 */
	static void insertIntoLayer(Actor actor, int layerIndex) {
		actor.inList[layerIndex] = true;
		Actor prev = null;
		Actor cur = listHeads[layerIndex];
		// layer 3 is kept sorted by bottom edge
		while (cur != null
				&& (layerIndex != 3 || actor.getBottom() > cur.getBottom())) {
			prev = cur;
			cur = cur.nextInList[layerIndex];
		}
		// Returns when the stopping point is next to the actor itself, so re-inserting it at the
		// same spot does not link it twice.
		if (actor == prev || actor == cur) {
			return;
		}
		actor.prevInList[layerIndex] = prev;
		actor.nextInList[layerIndex] = cur;
		if (prev == null) {
			listHeads[layerIndex] = actor;
		} else {
			prev.nextInList[layerIndex] = actor;
		}
		if (cur != null) {
			cur.prevInList[layerIndex] = actor;
		}
	}

	/**
	 * For each activated actor in layer 2: behavior, then velocity, then the step. Other actors
	 * step unconditionally; the player steps only when the target point is free, except in states
	 * 1002 and 1504, and otherwise asks for a new path and tries to slide at half speed.
	 */
	static void moveActors(int timestep) {
		Actor actor = listHeads[2];
		while (actor != null) {
			// Saved first because updateBehavior can reach changeState(-2), which unlinks this
			// actor from layer 2.
			Actor nextActor = actor.nextInList[2];
			if ((actor.flags & 0x2000000) != 0) {
				actor.updateBehavior();
				actor.updateVelocity();
				if (actor != GameCanvas.player) {
					actor.applyStep();
				}
				if (actor == GameCanvas.player) {
					if (actor.currentAction != 1002
							&& actor.currentAction != 1504) {
						if (actor.speed != 0) {
							boolean blocked;
							// While following a path the tile test is skipped and the step is
							// always taken.
							if (GameCanvas.player.isFollowingPath()) {
								blocked = false;
							} else {
								blocked = Actor.isBlocked(
										Display2.fromFixed(actor.posX
												+ actor.stepX),
										Display2.fromFixed(actor.posY
												+ actor.stepY));
							}
							if (!blocked) {
								actor.applyStep();
							} else {
								// Re-plans from the current position, toward moveX and moveY when
								// waiting or toward the current step of pendingPath when on a
								// path.
								if (GameCanvas.player.isWaiting()) {
									GameCanvas.player.requestPath(
											GameCanvas.player.posX >> 8,
											GameCanvas.player.posY >> 8,
											GameCanvas.player.moveX >> 8,
											GameCanvas.player.moveY >> 8);
								} else if (GameCanvas.player.isOnPath()) {
									GameCanvas.player.requestPath(
											GameCanvas.player.posX >> 8,
											GameCanvas.player.posY >> 8,
											GameCanvas.player.pendingPath[GameCanvas.player.pathStep][0]
													>> 8,
											GameCanvas.player.pendingPath[GameCanvas.player.pathStep][1]
													>> 8);
								}
								// Half of speed scaled by elapsed time; the same value is
								// recomputed for each slide below.
								int step = Display2.scale(
										actor.speed >> 1,
										GameCanvas.secondsElapsed);
								// slide along the obstacle on the free axis
								if (actor.stepX != 0
										&& !Actor.isBlocked(
												Display2.fromFixed(actor.posX),
												Display2.fromFixed(actor.posY
														+ step))) {
									// With refreshFrame false this only turns the heading toward
									// the slide point; the position changes on the next line.
									actor.moveTo(
											actor.posX,
											actor.posY
													+ Display2.scale(
															actor.speed
																	>> 1,
															GameCanvas.secondsElapsed),
											false);
									actor.posY += Display2
											.scale(actor.speed >> 1,
													GameCanvas.secondsElapsed);
								}
								if (actor.stepY != 0
										&& !Actor.isBlocked(
												Display2.fromFixed(actor.posX
														+ step),
												Display2.fromFixed(actor.posY))) {
									actor.moveTo(
											actor.posX
													+ Display2.scale(
															actor.speed
																	>> 1,
															GameCanvas.secondsElapsed),
											actor.posY, false);
									actor.posX += Display2
											.scale(actor.speed >> 1,
													GameCanvas.secondsElapsed);
								}
							}
						}
					} else {
						actor.applyStep();
					}
				}
				// Runs after this tick's step so subordinates see the new position.
				if (actor instanceof GameUnit) {
					((GameUnit) actor).syncSubordinates();
				}
			}
			actor = nextActor;
		}
	}

	/**
	 * When there is no previous link the head is only replaced if this actor is the head, so
	 * unlinking an actor that is not in the list leaves the head alone; the actor's own links and
	 * flag are cleared either way.
	 */
	private void unlinkFromLayer(int layerIndex) {
		if (this.prevInList[layerIndex] != null) {
			this.prevInList[layerIndex].nextInList[layerIndex] = this.nextInList[layerIndex];
		} else if (listHeads[layerIndex] == this) {
			listHeads[layerIndex] = this.nextInList[layerIndex];
		}
		if (this.nextInList[layerIndex] != null) {
			this.nextInList[layerIndex].prevInList[layerIndex] = this.prevInList[layerIndex];
		}
		this.inList[layerIndex] = false;
		this.nextInList[layerIndex] = null;
		this.prevInList[layerIndex] = null;
	}

	/**
	 * Unlinks from each layer whose inList flag is set.
	 */
	final void unlinkAll() {
		for (int i = 0; i < this.inList.length; i++) {
			if (this.inList[i]) {
				this.unlinkFromLayer(i);
			}
		}
	}

	/**
	 * The layout of data depends on the type. Type 3 is [argIndex, animation, x, y, flags,
	 * palette]. Type 4 is [x, y, label, timer]. Type 6 is [seven data values, label, x, y]. Any
	 * other type is logged and keeps zeroed params.
	 */
	public void initialize(int actorType, int[] data) {
		this.actorType = actorType;
		this.label = "";
		// A new five-entry params array on every call.
		this.params = new int[5];
		switch (this.actorType) {
		case 3:
			this.argIndex = data[0];
			this.params[4] = data[1];
			this.flags = data[4];
			this.posX = data[2];
			this.posY = data[3];
			this.extraData = new int[1];
			this.extraData[0] = data[5];
			break;
		case 4:
			this.label = Display2.getTable(2)
					.get(data[2]);
			this.posX = data[0];
			this.posY = data[1];
			this.argIndex = 3;
			this.extraData = new int[1];
			this.extraData[0] = data[3];
			break;
		case 6:
			this.label = Display2.getTable(2)
					.get(data[7]);
			this.posX = data[8];
			this.posY = data[9];
			this.argIndex = 9;
			this.extraData = new int[7];
			this.extraData[0] = data[0];
			this.extraData[1] = data[1];
			this.extraData[2] = data[2];
			this.extraData[3] = data[3];
			this.extraData[4] = data[4];
			this.extraData[5] = data[5];
			this.extraData[6] = data[6];
			break;
		default:
			GameCanvas.logError(
					"params or m_type wrong when actor initialize", (Exception) null);
			break;
		}
		// params keeps the whole-unit position taken before the conversion below; params[4], the
		// animation, is only set by type 3.
		this.params[0] = this.actorType;
		this.params[1] = this.posX;
		this.params[2] = this.posY;
		this.posX = Display2.toFixed(this.posX);
		this.posY = Display2.toFixed(this.posY);
		this.params[3] = this.flags;
		// attachSprite reads params[3] and params[4], so params must be filled before this call.
		registerItem(this.actorType, this.argIndex);
		this.attachSprite();
	}

	/**
	 * Links the new actor into layer 1 only; it does not move or update until activate puts it in
	 * layer 2.
	 */
	public static Actor create(int actorType, int n2, int[] data) {
		Actor actor = new Actor();
		actor.initialize(actorType, data);
		insertIntoLayer(actor, 1);
		return actor;
	}

	/**
	 * Returns early when a view exists and either flag 8192 is set or its sheet is not the
	 * placeholder hudIcons[8], so sheets are only resolved again while the placeholder shows.
	 * updateBehavior calls this every tick for type 3, which keeps the placeholder until
	 * npcSprites holds a sheet for argIndex.
	 */
	void attachSprite() {
		if (this.view != null
				&& (this.hasFlag(8192)
						|| this.view.sheet != GameCanvas.hudIcons[8])) {
			return;
		}
		Sprite sheet = null;
		switch (this.actorType) {
		case 0:
			sheet = GameCanvas.mapSprites[this.argIndex % 2];
			break;
		case 1:
		case 2:
			// Skill column 1 picks the source: 0 takes sprites1Cache keyed by column 2, 1 takes
			// mapSprites by getSkillFlag and sets flag 8192 so later calls return early.
			if (GameCanvas.lookupSkillValue(this.argIndex, 1) == 0) {
				sheet = (Sprite) GameCanvas.sprites1Cache
						.get(new Integer(
								GameCanvas.lookupSkillValue(
										this.argIndex, 2)));
			} else if (GameCanvas.lookupSkillValue(this.argIndex, 1) == 1) {
				if (GameCanvas.lookupSkillValue(this.argIndex, 2) != -1) {
					sheet = GameCanvas.mapSprites[GameCanvas
							.getSkillFlag(this.argIndex)];
				}
				this.setFlag(8192);
			}
			// The placeholder is used only when nothing was found and no view exists yet.
			if (sheet == null && this.view == null) {
				sheet = GameCanvas.hudIcons[8];
			}
			break;
		case 3:
			sheet = (Sprite) GameCanvas.npcSprites
					.get(new Integer(this.argIndex));
			if (sheet == null && this.view == null) {
				sheet = GameCanvas.hudIcons[8];
			}
			break;
		default: {
			// Only a spawn entry whose resource index matches "/13" supplies a hudIcons sheet.
			int[] out = GameCanvas.findSpawnEntry(0, this.argIndex);
			if (out[1] != -1
					&& out[0] == GameCanvas.parseResourceIndex("/13")) {
				sheet = GameCanvas.hudIcons[out[1]];
			}
			break;
		}
		}
		if (sheet != null) {
			if (this.view == null) {
				this.view = new Animator(sheet, Display2.fromFixed(this.posX),
						Display2.fromFixed(this.posY));
				// The low two bits of the stored flags become the view transform.
				this.view.transform = this.params[3] & 3;
				if (this.view != null) {
					this.view.playAnimation(
							this.params[4], -1);
				}
			} else {
				this.view.setSheet(sheet);
				this.view.playAnimation(
						this.params[4], -1);
				this.updateBodyTransform();
			}
		}
		if (this.actorType == 0) {
			this.setFrame(this.params[4], -1);
		}
		// Types 1 and 2 set the frame again only when the sheet has more than animation + 2 module
		// entries; with animation 4 that needs at least 7.
		if ((this.actorType == 1 || this.actorType == 2)
				&& this.view.getAnimation() + 1 < this.view.getSheet()
						.getModuleEntryCount() && this.view.getAnimation() + 2 < this.view
						.getSheet().getModuleEntryCount()) {
			this.setFrame(this.params[4], -1);
		}
		// params is kept while the placeholder is shown so a later call can replay params[4] on
		// the real sheet.
		if (this.view != null && this.view.getSheet() != null) {
			if (this.view.getSheet() != GameCanvas.hudIcons[8]) {
				this.params = null;
			}
		}
	}

	public void onUpdate() {
	}

	/**
	 * Message 8 comes from deactivate(true); a type 10 actor then removes its two text entries
	 * from table 2.
	 */
	public void onMessage(Actor actor, int msg, int data) {
		if (msg == 0 || msg == 7 || msg == 4) {
		} else if (msg == 8
				&& this.actorType == 10) {
			Display2.getTable(2).remove(this.extraData[0]);
			Display2.getTable(2).remove(this.extraData[1]);
		}
	}

	/**
	 * Hook called by enterState with 18 for the state being left and 10 for the new one, and by
	 * restartAction with 3.
	 */
	public void onEvent(Actor actor, int eventType, int x,
			int y, int code) {
	}

	/**
	 * Resets heightOffset so getBottom recomputes it, gives each type its starting extraData and
	 * animation, and with a view rewinds to frame 0 and re-enters currentAction so speed and
	 * timers come from its row again.
	 */
	public final void restartAction() {
		this.heightOffset = -1;
		switch (this.actorType) {
		case 4:
			this.view.playAnimation(0, -1);
			break;
		case 5:
		case 15:
		case 16:
		case 17:
			this.extraData = new int[7];
			break;
		case 6:
			this.view.playAnimation(this.extraData[2], -1);
			break;
		case 9:
			this.view.playAnimation(2, -1);
			this.extraData = new int[1];
			// Countdown that updateBehavior lowers by frameDelta; at zero or below the actor is
			// removed by changeState(-2).
			this.extraData[0] = 300000;
			break;
		case 14:
			this.extraData = new int[11];
			// Types 11 to 14 keep their own type in extraData[0] because updateBehavior branches
			// on that value.
			this.extraData[0] = this.actorType;
			break;
		case 10:
			this.extraData = new int[3];
			break;
		case 11:
		case 12:
		case 13:
			this.extraData = new int[3];
			this.extraData[0] = this.actorType;
			break;
		case 8:
			this.view.playAnimation(2, -1);
			break;
		}
		if (this.view != null) {
			this.view.setFrame(0);
			this.view.frameStep = 0;
			this.onEvent(this, 3, 0, 0, this.actorType);
			this.enterState(this.currentAction);
			this.updateBodyTransform();
		}
	}

	/**
	 * Type 0 uses the dirOffsets box, mirrored by flag 1; with the values here it spans -11 to 11
	 * across and -10 to 5 down in whole units either way. Other types take the current frame's
	 * bounds, from the animation frame when frameStep is nonnegative, from the frame index when
	 * only that is set, or from the rotated animation bounds, and convert them to fixed point.
	 */
	final void updateBodyTransform() {
		if (this.actorType == 0) {
			int[] offsets = dirOffsets;
			if (this.hasFlag(1)) {
				this.boundsBox[0] = -Display2.toFixed(offsets[2]);
				this.boundsBox[1] = -Display2.toFixed(offsets[1]);
				this.boundsBox[2] = Display2.toFixed(offsets[0]);
				this.boundsBox[3] = Display2.toFixed(offsets[3]);
			} else {
				this.boundsBox[0] = -Display2.toFixed(offsets[0]);
				this.boundsBox[1] = -Display2.toFixed(offsets[1]);
				this.boundsBox[2] = Display2.toFixed(offsets[2]);
				this.boundsBox[3] = Display2.toFixed(offsets[3]);
			}
		} else {
			int[] box = this.boundsBox;
			int animation = this.view.getAnimation();
			if (this.view == null) {
				return;
			}
			if (animation == -1) {
				return;
			}
			if (this.view.frameStep >= 0) {
				this.view.sheet.getFrameBounds(box,
						animation,
						this.view.getFrame(), 0,
						0, this.view.transform);
			} else if (this.view.getFrame() >= 0) {
				this.view.sheet.getFrameBoundsAt(box,
						this.view.getFrame(), 0, 0,
						this.view.transform);
			} else {
				this.view.sheet.measureRotatedBounds(box, animation, 0, 0,
						this.view.transform);
			}
			for (int i = 0; i < 4; i++) {
				box[i] = Display2
						.toFixed(box[i]);
			}
		}
	}

	final void applyStep() {
		this.posX += this.stepX;
		this.posY += this.stepY;
	}

	/**
	 * Velocity is recomputed from speed and heading every tick, so values written to velocityX or
	 * velocityY directly are replaced here.
	 */
	final void updateVelocity() {
		this.setSpeedAndHeading(this.speed,
				Display2.degreesToAngle(this.heading));
		this.stepX = Display2.scale(this.velocityX,
				GameCanvas.secondsElapsed);
		this.stepY = Display2.scale(this.velocityY,
				GameCanvas.secondsElapsed);
	}

	/**
	 * With a matching row whose column 2 is nonzero, the state ends once stateTimer reaches that
	 * value; otherwise it ends when the animation finishes. Column 4 then names the next state,
	 * and -1 keeps the current one. Example: column 2 is 500 and column 4 is 7, so at stateTimer
	 * 500 changeState(7) runs.
	 */
	public final void updateTimer() {
		boolean change = false;
		this.stateTimer += Display2.frameDelta;
		if (this.animStateIndex != -1
				&& this.getAnimValue(2) != 0) {
			if (this.stateTimer >= this.getAnimValue(2)) {
				change = true;
			}
		} else if (this.view != null && this.view.isFinished()) {
			change = true;
		}
		if (change && this.animStateIndex != -1
				&& this.getAnimValue(4) != -1) {
			this.changeState(this.getAnimValue(4));
		}
	}

	/**
	 * Runs only for activated actors; the timer is updated before the per-type logic so a state
	 * change from it is already in place.
	 */
	void updateBehavior() {
		if ((this.flags & 0x2000000) == 0) {
			return;
		}
		if (this.actorType == 3) {
			this.attachSprite();
		}
		this.updateTimer();
		switch (this.actorType) {
		case 4:
			this.extraData[0] -= Display2.frameDelta;
			if (this.extraData[0] <= 0) {
				this.changeState(-2);
			}
			return;
		// Effect bound to a leader. Flag 536870912 ends it at once. Flag 2097152 pins it to the
		// leader, extraData[0] delays a restart of the animation played once or looped by
		// extraData[1], and flag 4194304 homes in on the leader. It ends when the animation
		// finishes or, with extraData[1] positive, when stateTimer passes extraData[0] plus
		// extraData[1].
		case 5: {
			if (!this.hasFlag(536870912)) {
				if (this.hasFlag(2097152)) {
					if (this.leader != null) {
						this.posX = this.leader.posX;
						this.posY = this.leader.posY;
						// Placed one fixed-point unit below the leader unless any of the 983040
						// bits are set; with a type 2 leader the net offset becomes one unit
						// above.
						if (!this.hasFlag(983040)) {
							this.posY++;
						}
						if (this.leader.actorType == 2) {
							this.posY -= 2;
						}
					} else {
						this.changeState(-2);
					}
					if (this.leader != null) {
						if (this.leader.hasFlag(67108864)) {
							this.changeState(-2);
						}
						if (this.leader.hasFlag(8)) {
							this.setFlag(8);
						}
					}
				}
				if (this.extraData[0] > 0
						&& this.stateTimer >= this.extraData[0]) {
					this.stateTimer = 0;
					this.extraData[0] = 0;
					if (this.extraData[1] == 0) {
						this.view.restartAnimation(
								this.view.getAnimation(), 1,
								true);
					} else {
						this.view.restartAnimation(
								this.view.getAnimation(), -1,
								true);
					}
					this.clearFlag(8);
				}
				if (this.extraData[0] <= 0 && this.hasFlag(4194304)
						&& this.leader != null) {
					this.faceToward(
							this.leader.posX,
							this.leader.posY);
					// Homing speed is fixed here; the range test uses one tick's travel, so the
					// effect snaps onto the leader instead of passing it and then sets 536870912.
					this.speed = 76800;
					if (this.speed > 0
							&& this.isWithinRange(
									this.leader.posX,
									this.leader.posY,
									Display2.scale(
											this.speed,
											GameCanvas.secondsElapsed))) {
						this.speed = 0;
						this.posX = this.leader.posX;
						this.posY = this.leader.posY;
						this.setFlag(536870912);
						if (this.leader.actorType == 2) {
							this.posY -= 2;
						}
					}
				}
				if (!this.view.isFinished()
						&& (this.extraData[1] <= 0
								|| this.stateTimer < this.extraData[0]
										+ this.extraData[1])) {
					return;
				}
			}
			this.changeState(-2);
			return;
		}
		case 7: {
			// Tracks the player's current target each tick; without a target the actor stays where
			// it is.
			if (GameCanvas.player.target != null) {
				this.posX = GameCanvas.player.target.posX;
				this.posY = GameCanvas.player.target.posY;
				// Types 0 and 1 are cast to GameUnit here. Team 2 switches the sheet to palette 1.
				if (GameCanvas.player.target.actorType == 0
						|| GameCanvas.player.target.actorType == 1) {
					if (((GameUnit) GameCanvas.player.target).team == 2) {
						this.view.sheet.setPalette(1);
						break;
					}
					this.view.sheet.setPalette(0);
					break;
				}
				this.view.sheet.setPalette(0);
			}
			return;
		}
		case 8:
			return;
		case 9:
			this.extraData[0] -= Display2.frameDelta;
			if (this.extraData[0] <= 0) {
				this.changeState(-2);
			}
			return;
		// Label for the leader. While the leader is off screen and extraData[2] is positive, it
		// counts down and uses the camera target's box widened by 1000 on each side; when the
		// countdown ends it copies the leader's box. While the leader is on screen the countdown
		// is cleared and the widened camera box is used.
		case 10: {
			if (!GameUi.isOnScreen(this.leader.transformBox(
					this.leader.boundsBox))) {
				if (this.extraData[2] > 0) {
					this.extraData[2] -= Display2.frameDelta;
					this.boundsBox[0] = GameCanvas.cameraTarget.posX + GameCanvas.cameraTarget.boundsBox[0]
							- this.posX + Display2.toFixed(-1000);
					this.boundsBox[1] = GameCanvas.cameraTarget.posY + GameCanvas.cameraTarget.boundsBox[1]
							- this.posY + Display2.toFixed(-1000);
					this.boundsBox[2] = GameCanvas.cameraTarget.posX + GameCanvas.cameraTarget.boundsBox[2]
							- this.posX + Display2.toFixed(1000);
					this.boundsBox[3] = GameCanvas.cameraTarget.posY + GameCanvas.cameraTarget.boundsBox[3]
							- this.posY + Display2.toFixed(1000);
					break;
				}
				this.extraData[2] = 0;
				this.boundsBox[0] = this.leader.boundsBox[0];
				this.boundsBox[1] = this.leader.boundsBox[1];
				this.boundsBox[2] = this.leader.boundsBox[2];
				this.boundsBox[3] = this.leader.boundsBox[3];
				break;
			}
			this.extraData[2] = 0;
			this.boundsBox[0] = GameCanvas.cameraTarget.posX + GameCanvas.cameraTarget.boundsBox[0]
					- this.posX + Display2.toFixed(-1000);
			this.boundsBox[1] = GameCanvas.cameraTarget.posY + GameCanvas.cameraTarget.boundsBox[1]
					- this.posY + Display2.toFixed(-1000);
			this.boundsBox[2] = GameCanvas.cameraTarget.posX + GameCanvas.cameraTarget.boundsBox[2]
					- this.posX + Display2.toFixed(1000);
			this.boundsBox[3] = GameCanvas.cameraTarget.posY + GameCanvas.cameraTarget.boundsBox[3]
					- this.posY + Display2.toFixed(1000);
			return;
		}
		case 11:
		case 12:
		case 13:
		// Timed effects keyed by extraData[0]: after the delay in extraData[1], type 11 starts a
		// screen shake and type 14 starts spawning; types other than 14 then last extraData[2]
		// more before removal.
		case 14: {
			if (!this.hasFlag(536870912)) {
				if (this.extraData[1] > 0
						&& this.stateTimer >= this.extraData[1]) {
					this.stateTimer = 0;
					this.extraData[1] = 0;
					this.clearFlag(8);
					switch (this.extraData[0]) {
					case 11:
						GameCanvas.triggerShake(2, 0);
						break;
					case 14:
						this.extraData[10] = 1;
						break;
					default:
						break;
					}
				}
				if (this.extraData[0] == 14) {
					if (this.extraData[10] == 1) {
						// spawn one effect per tick along the stored direction
						if (this.extraData[8] < this.extraData[9] + 2) {
							// The offset is extraData[6] or [7] times the spawn count
							// extraData[8], shifted left by 8. Spawning runs while the count is
							// below extraData[9] + 2; from 0 with extraData[9] at 3 that makes
							// five effects, one per tick, before removal.
							lastSpawned = GameCanvas.spawnActor(
									5, 0, null,
									this.posX + (this.extraData[6]
											* this.extraData[8] << 8),
									this.posY + (this.extraData[7]
											* this.extraData[8] << 8));
							lastSpawned.heading = this.heading;
							lastSpawned.view.playAnimation(this.extraData[3],
									1);
							this.extraData[8]++;
							return;
						}
						this.changeState(-2);
						return;
					}
					break;
				}
				if (this.extraData[2] <= 0
						|| this.stateTimer < this.extraData[1]
								+ this.extraData[2]) {
					break;
				}
				// A type 11 actor stops the shake it started when its time runs out.
				if (this.extraData[0] == 11) {
					GameCanvas.shakeActive = 0;
				}
			}
			this.changeState(-2);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Flag 8 skips drawing. Otherwise the view is placed from the world position, type 3 takes its
	 * palette from extraData[0], types 5 and 15 to 17 add their offsets and the leader's tile
	 * offset, and type 10 draws two text lines in place of its sprite.
	 */
	public void updateFrame() {
		if ((this.flags & 8) != 0) {
			return;
		}
		if (this.view != null) {
			this.updateScreenPos();
			if (this.actorType == 3) {
				this.view.sheet
						.setPalette(this.extraData[0]);
			} else if (this.actorType == 5 || this.actorType == 15
					|| this.actorType == 16
					|| this.actorType == 17) {
				// Types 15 to 17 are not drawn while their leader is hidden or selectable.
				if (this.actorType != 5 && this.leader != null
						&& (!((GameUnit) this.leader).isVisible()
								|| ((GameUnit) this.leader).isSelectable())) {
					return;
				}
				this.view.getSheet().setPalette(
						this.extraData[6]);
				this.view.x += this.extraData[3];
				this.view.y += this.extraData[4];
				if (this.extraData[2] != 0) {
					this.view.y -= this.extraData[2];
				}
				if (this.leader != null
						&& (this.hasFlag(2097152)
								|| this.actorType == 15
								|| this.actorType == 16
								|| this.actorType == 17)
						&& !this.hasFlag(983040) && (this.leader.actorType == 0
						|| this.leader.actorType == 1)) {
					// The tile offset applies only while the leader has a waypoint of 0 or more.
					int leaderWaypoint = ((GameUnit) this.leader).waypoint;
					if (leaderWaypoint >= 0) {
						int[] tileDelta = ((GameUnit) this.leader).computeTileDelta(leaderWaypoint);
						if (tileDelta != null) {
							this.view.x += tileDelta[0];
							// x always takes the tile offset; types 15 and 16 take the plain y
							// offset and types 5 and 17 take it plus 24.
							if (this.actorType != 15
									&& this.actorType != 16) {
								if (this.actorType == 17
										|| this.actorType == 5) {
									this.view.y += tileDelta[1]
											+ 24;
								}
							} else {
								this.view.y += tileDelta[1];
							}
						}
					}
				}
			}
			if (this.actorType == 10) {
				int[] screenCoords = GameUi.toScreenCoords(this.posX,
						this.posY);
				int screenX = screenCoords[0];
				int screenY = screenCoords[1];
				screenY -= 35;
				String label = Display2.getTable(2)
						.get(this.extraData[1]);
				// The text block is kept at least 21 from the top and clear of the bottom 19 rows.
				if (screenY < 21) {
					screenY = 21;
				} else if (label.trim().endsWith("")) {
					if (screenY + 22 - 11 > GameCanvas.screenHeight - 19) {
						screenY = GameCanvas.screenHeight - 19 - 22 + 11;
					}
				} else if (screenY + 22 > GameCanvas.screenHeight - 19) {
					screenY = GameCanvas.screenHeight - 19 - 22;
				}
				GameCanvas.currentMenuLabel = Display2.getTable(2)
						.get(this.extraData[0]);
				int width = Display2.stringWidth(GameCanvas.currentMenuLabel);
				// Centred text is clamped to fit the screen width; with width 60 and screenX 10,
				// 10 - 30 is below 0 so screenX becomes 30.
				if (screenX - (width >> 1) < 0) {
					screenX = width >> 1;
				} else if (screenX + (width >> 1) > GameCanvas.screenWidth) {
					screenX = GameCanvas.screenWidth - (width >> 1);
				}
				GameUi.drawOutlinedText(Display2.graphics, GameCanvas.currentMenuLabel, 0xFFFFFF00,
						0xFF000000, screenX, screenY + 1, 17);
				// The second line is clamped again by its own width, starting from the x already
				// clamped for the first line.
				int labelWidth = Display2.stringWidth(label);
				if (screenX - (labelWidth >> 1) < 0) {
					screenX = labelWidth >> 1;
				} else if (screenX + (labelWidth >> 1) > GameCanvas.screenWidth) {
					screenX = GameCanvas.screenWidth - (labelWidth >> 1);
				}
				GameUi.drawOutlinedText(Display2.graphics, label, 0xFFFFFF00,
						0xFF000000, screenX, screenY + 1 + 11, 17);
				return;
			}
			this.view.draw();
		}
	}

	/**
	 * Only type 6 draws here: the name from table 2 goes one frame height above the sprite
	 * position, outlined when this actor is the player's target and plain otherwise. extraData[5],
	 * [3] and [6] pick one of the colour pairs, and other combinations draw nothing.
	 */
	public void draw() {
		if (this.actorType == 6) {
			boolean targetMatch;
			String showText;
			if (this.extraData[5] == 1) {
				if (this.extraData[3] == 0) {
					targetMatch = (this == GameCanvas.player.target);
					showText = Display2.getTable(2)
							.get(this.extraData[0]);
					if (targetMatch) {
						GameUi.drawOutlinedText(Display2.graphics, showText, 0xFF0C0000,
								0xFFFF4E4E, this.view.x,
								this.view.y - this.view.sheet
										.getFrameHeight(0),
								3);
					} else {
						GameUi.drawLabel(Display2.graphics, showText, 0xFF0C0000,
								this.view.x,
								this.view.y - this.view.sheet
										.getFrameHeight(0),
								3);
					}
				} else if (this.extraData[6] == 1) {
					targetMatch = (this == GameCanvas.player.target);
					showText = Display2.getTable(2)
							.get(this.extraData[0]);
					if (targetMatch) {
						GameUi.drawOutlinedText(Display2.graphics, showText, 0xFF003A66,
								0xFF4097FB, this.view.x,
								this.view.y - this.view.sheet
										.getFrameHeight(0),
								3);
					} else {
						GameUi.drawLabel(Display2.graphics, showText, 0xFF003A66,
								this.view.x,
								this.view.y - this.view.sheet
										.getFrameHeight(0),
								3);
					}
				} else if (this.extraData[6] == 0) {
					targetMatch = (this == GameCanvas.player.target);
					showText = Display2.getTable(2)
							.get(this.extraData[0]);
					if (targetMatch) {
						GameUi.drawOutlinedText(Display2.graphics, showText, 0xFF403F3F,
								0xFFB9BBBD, this.view.x,
								this.view.y - this.view.sheet
										.getFrameHeight(0),
								3);
					} else {
						GameUi.drawLabel(Display2.graphics, showText, 0xFF403F3F,
								this.view.x,
								this.view.y - this.view.sheet
										.getFrameHeight(0),
								3);
					}
				}
			} else if (this.extraData[5] == 2 && this.extraData[3] == 0) {
				targetMatch = (this == GameCanvas.player.target);
				showText = Display2.getTable(2)
						.get(this.extraData[0]);
				if (targetMatch) {
					GameUi.drawOutlinedText(Display2.graphics, showText, 0xFF0C0000, 0xFFFF4E4E,
							this.view.x, this.view.y - this.view.sheet
									.getFrameHeight(0),
							3);
				} else {
					GameUi.drawLabel(Display2.graphics, showText, 0xFF0C0000, this.view.x,
							this.view.y - this.view.sheet.getFrameHeight(0),
							3);
				}
			} else {
				if (this.extraData[3] == 1) {
					targetMatch = (this == GameCanvas.player.target);
					showText = Display2.getTable(2)
							.get(this.extraData[0]);
					if (targetMatch) {
						GameUi.drawOutlinedText(Display2.graphics, showText, 0xFF003A66, 0xFF4097FB,
								this.view.x, this.view.y - this.view.sheet
										.getFrameHeight(0),
								3);
					} else {
						GameUi.drawLabel(Display2.graphics, showText, 0xFF003A66, this.view.x,
								this.view.y - this.view.sheet.getFrameHeight(0),
								3);
					}
				}
			}
		}
	}

	/**
	 * Screen position is the world position in whole units minus the view origin and the scroll
	 * offset.
	 */
	public final void updateScreenPos() {
		int worldX = Display2.fromFixed(this.posX);
		int worldY = Display2.fromFixed(this.posY);
		int screenX = worldX - GameCanvas.viewX
				- GameCanvas.scrollX;
		int screenY = worldY - GameCanvas.viewY
				- GameCanvas.scrollY;
		this.view.setPosition(screenX, screenY);
	}

	/**
	 * Stores a target position, not a velocity; moveActors reads moveX and moveY when re-planning
	 * the player's path.
	 */
	public final void setVelocity(int targetX, int targetY) {
		this.moveX = targetX;
		this.moveY = targetY;
	}

	/**
	 * Differences are shifted right by 8 before atan2; a zero difference on both axes keeps the
	 * old heading.
	 */
	final void faceToward(int x, int y) {
		int dx = x - this.posX >> 8;
		int dy = y - this.posY >> 8;
		if (dx != 0 || dy != 0) {
			this.heading = Display2
					.toDirection(Display2.atan2(dx, dy));
		}
	}

	/**
	 * Does not move the actor: it turns toward the point and, when asked, replays the unfinished
	 * current animation through setFrame so the flip follows the new heading.
	 */
	final void moveTo(int x, int y, boolean refreshFrame) {
		this.faceToward(x, y);
		if (refreshFrame) {
			if (this.view != null
					&& this.view.getFrameCount() >= 1) {
				if (!this.view.isFinished()) {
					this.setFrame(this.view.getAnimation(),
							this.view.loopMode);
				}
			}
		}
	}

	/**
	 * The test is inclusive, so a distance equal to range counts as within range.
	 */
	public final boolean isWithinRange(int x, int y, int range) {
		int dx = this.posX - x;
		int dy = this.posY - y;
		int dist = Display2.distance(dx, dy);
		if (dist <= range) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the sort key for layer 3. heightOffset is cached, and -1 means it still has to be
	 * computed. Flag 65536 gives 0. Flag 262144 gives one map height, 524288 gives two and 131072
	 * gives four; otherwise the offset is three map heights. These flags are tested in that order.
	 * For example, with mapPixelHeight 100 and none of the flags set, the offset is toFixed(100) *
	 * 3.
	 */
	private int getBottom() {
		if (this.heightOffset < 0) {
			if (this.hasFlag(65536)) {
				this.heightOffset = 0;
			} else if (!this.hasFlag(262144)) {
				if (this.hasFlag(524288)) {
					this.heightOffset = Display2.toFixed(GameCanvas.mapPixelHeight) << 1;
				} else if (this.hasFlag(131072)) {
					this.heightOffset = Display2.toFixed(GameCanvas.mapPixelHeight) << 2;
				} else {
					this.heightOffset = (Display2.toFixed(GameCanvas.mapPixelHeight) << 2)
							- Display2.toFixed(GameCanvas.mapPixelHeight);
				}
			} else {
				this.heightOffset = Display2.toFixed(GameCanvas.mapPixelHeight);
			}
		}
		// Also pins an actor with a type 2 leader two fixed-point units above the leader's posY,
		// which changes posY as a side effect.
		if (this.leader != null) {
			if (this.leader.actorType == 2) {
				if (this.posY + 2 != this.leader.posY) {
					this.posY = this.leader.posY - 2;
				}
			}
		}
		return this.heightOffset + this.posY;
	}

	/**
	 * Turns a box relative to the position into absolute fixed-point coordinates inside the shared
	 * scratchCoords.
	 */
	final int[] transformBox(int[] box) {
		scratchCoords[0] = this.posX + box[0];
		scratchCoords[1] = this.posY + box[1];
		scratchCoords[2] = this.posX + box[2];
		scratchCoords[3] = this.posY + box[3];
		return scratchCoords;
	}

	/**
	 * Returns x, y, width and height in whole units; a box of -11, -10, 11, 5 in whole units gives
	 * -11, -10, 22, 15.
	 */
	final int[] getBounds() {
		int[] bounds = new int[4];
		bounds[0] = Display2.fromFixed(this.boundsBox[0]);
		bounds[1] = Display2.fromFixed(this.boundsBox[1]);
		bounds[2] = Display2.fromFixed(this.boundsBox[2]) - bounds[0];
		bounds[3] = Display2.fromFixed(this.boundsBox[3]) - bounds[1];
		return bounds;
	}

	/**
	 * Point dist ahead along the heading; getOffsetY does the same for y with sine.
	 */
	public final int getOffsetX(int dist) {
		return this.posX + (dist * Display2.cos(Display2.degreesToAngle(this.heading)) >> 8);
	}

	public final int getOffsetY(int dist) {
		return this.posY + (dist * Display2.sin(Display2.degreesToAngle(this.heading)) >> 8);
	}

	/**
	 * Bit 0 of the view transform is the horizontal flip; the other bits are kept.
	 */
	public final void setFlipped(boolean flipped) {
		if (flipped) {
			this.view.transform |= 1;
		} else {
			this.view.transform &= 0xFFFFFFFE;
		}
	}

	final boolean hasFlag(int flag) {
		if ((this.flags & flag) != 0) {
			return true;
		}
		return false;
	}

	final void setFlag(int flag) {
		this.flags |= flag;
	}

	final void clearFlag(int flag) {
		this.flags &= ~flag;
	}

	/**
	 * With a multi-bit mask, any bit already set clears the whole mask; otherwise the whole mask
	 * is set.
	 */
	final void toggleFlag(int flag) {
		if (this.hasFlag(flag)) {
			this.clearFlag(flag);
		} else {
			this.setFlag(flag);
		}
	}

	static final int scaleByGlobal(int value) {
		return Display2.scale(value,
				GameCanvas.secondsElapsed);
	}

	public final void resetVelocity() {
		this.velocityY = 0;
		this.velocityX = 0;
	}

	/**
	 * Negative animations are ignored. The heading is taken modulo 360: strictly between 90 and
	 * 270 flips the sprite, exactly 90 or 270 keeps the current flip, anything else unflips.
	 * Example: 180 flips, 450 gives 90 and keeps it, -90 stays -90 and unflips.
	 */
	public final void setFrame(int animation, int loopMode) {
		if (animation < 0) {
			return;
		}
		int degrees = this.heading % 360;
		this.view.playAnimation(animation, loopMode);
		if (degrees > 90 && degrees < 270) {
			this.setFlipped(true);
		} else if (degrees == 90 || degrees == 270) {
			// facing straight up or down keeps the current flip
		} else {
			this.setFlipped(false);
		}
	}

	/**
	 * A negative speed is stored without touching velocity, which keeps its old value until
	 * updateVelocity recomputes it.
	 */
	public final void setSpeed(int newSpeed) {
		if (newSpeed < 0) {
			this.speed = newSpeed;
		} else {
			this.setSpeedAndHeading(newSpeed, Display2.degreesToAngle(this.heading));
		}
	}

	/**
	 * heading is in the Display2 angle unit. Callers convert from degrees with degreesToAngle.
	 */
	public final void setSpeedAndHeading(int speed, int heading) {
		this.speed = speed;
		this.velocityX = speed * Display2.cos(heading) >> 8;
		this.velocityY = speed * Display2.sin(heading) >> 8;
	}

	/**
	 * Refuses when 0x2000000 or 0x8000000 is set, so activating twice does nothing; it clears the
	 * removal bit 0x4000000 and links into layer 2.
	 */
	final void activate() {
		if ((this.flags & 0xA000000) != 0) {
			return;
		}
		this.flags |= 0x2000000;
		this.flags &= 0xFBFFFFFF;
		insertIntoLayer(this, 2);
	}

	final void deactivate(boolean remove) {
		if ((this.flags & 0x2000000) != 0) {
			this.unlinkFromLayer(2);
		}
		// Removal marks the actor, sends message 8 to itself, unregisters it from GameUi and drops
		// it as the player's target or PathWalker's default target; the active bit is cleared in
		// every case.
		if (remove) {
			this.flags |= 0x4000000;
		}
		if (remove) {
			this.onMessage(this, 8, 0);
			GameUi.unregisterEntity(this);
			this.releaseFocus();
		}
		this.flags &= 0xFDFFFFFF;
	}

	public final void releaseFocus() {
		if (GameCanvas.player.target == this) {
			GameCanvas.player.setTarget((Actor) null);
			MapScreen.clearActiveSlot();
			GameCanvas.repaintNeeded = true;
		}
		if (PathWalker.defaultTarget == this) {
			PathWalker.setDefaultTarget(null);
		}
	}

	/**
	 * Coordinates are in whole units. A point is blocked by any nonzero tile, or within 16 of the
	 * top or left edge. It is also blocked past mapPixelWidth - 16 or mapPixelHeight - 16. For
	 * example, with mapPixelHeight 480, any y above 464 is blocked.
	 */
	public static boolean isBlocked(int x, int y) {
		if (GameUi.getTileAt(x, y) != 0) {
			return true;
		}
		if (x < 16 || x > GameCanvas.mapPixelWidth - 16
				|| y < 16
				|| y > GameCanvas.mapPixelHeight - 16) {
			return true;
		}
		return false;
	}

	/**
	 * Column 1 of the row picks the frame: -2 hides the actor with flag 8, -4 leaves the frame
	 * alone, and other values go to setFrame, which ignores negatives. Mode is 1 when the row has
	 * no timeout but a next state, or a negative timeout, and -1 otherwise.
	 */
	void changeState(int state) {
		this.enterState(state);
		if (this.animStateIndex != -1) {
			int frame = this.getAnimValue(1);
			int mode;
			if (this.getAnimValue(2) == 0
					&& this.getAnimValue(4) != -1
					|| this.getAnimValue(2) < 0) {
				mode = 1;
			} else {
				mode = -1;
			}
			if (frame == -2) {
				this.flags |= 8;
			} else if ((this.flags & 8) == 0
					|| frame == -1) {
				if (frame == -3) {
					this.flags &= -9;
				} else if (frame != -4) {
					this.setFrame(frame, mode);
				}
			} else {
				this.setFrame(frame, mode);
			}
		}
		// State -2 removes the actor, hiding it first when no row matched, and clears the 0x11F0
		// bits.
		if (state == -2) {
			if (this.animStateIndex == -1) {
				this.flags |= 8;
			}
			this.deactivate(true);
			this.clearFlag(0x11F0);
		}
	}

	/**
	 * Fires event 18 with the old state only on a real change, turns flag 32 from the previous
	 * state into 4096, resets stateTimer and takes speed from column 3 of the first row whose
	 * column 0 equals state. currentAction is assigned last, so both event handlers still see the
	 * old state.
	 */
	private void enterState(int state) {
		if (this.currentAction != state) {
			this.onEvent(this, 18,
					this.posX, this.posY,
					this.currentAction);
		}
		if (this.hasFlag(32)) {
			this.clearFlag(32);
			this.setFlag(4096);
		}
		if (state == -3) {
			effectFlags = 3276820;
		} else {
			effectFlags = 0;
		}
		if (this == GameCanvas.player) {
			if (state == 1002 || state == 1004 || state == 1504) {
				this.setFlag(32);
				this.effectFlags = -1996554240;
			}
		}
		this.stateTimer = 0;
		int stateIndex = -1;
		if (this.animSetId != -1) {
			for (int row = 0; row < GameCanvas.animationData[this.animSetId].length; row++) {
				if (GameCanvas.animationData[this.animSetId][row][0] == state) {
					stateIndex = row;
					break;
				}
			}
		}
		this.animStateIndex = stateIndex;
		if (this.animStateIndex != -1) {
			this.setSpeed(
					Display2.toFixed(this.getAnimValue(3)));
		} else {
			this.setSpeed(0);
		}
		this.onEvent(this, 10, this.posX,
				this.posY, state);
		this.currentAction = state;
	}

	/**
	 * Sends the first receiveCounter bytes of scratchBuffer, so a caller must set receiveCounter
	 * to the length it wrote first.
	 */
	public static void sendBuffer(short command) {
		Packet packet = new Packet(command);
		int length = ServerConnection.receiveCounter;
		packet.payload = new byte[length];
		System.arraycopy(ServerConnection.scratchBuffer, 0, packet.payload, 0, length);
		Display2.connection.queuePacket(packet);
	}

	/**
	 * Writes 6 bytes: x and y as shorts, then speed and heading as single bytes keeping the low 8
	 * bits; returns the length written.
	 */
	public final int writeMotion() {
		int offset = Display2.writeShort(ServerConnection.scratchBuffer, 0,
				(short) Display2.fromFixed(this.posX));
		offset = Display2.writeShort(ServerConnection.scratchBuffer, offset,
				(short) Display2.fromFixed(this.posY));
		offset = Display2.writeByte(ServerConnection.scratchBuffer, offset,
				(byte) Display2.fromFixed(this.speed));
		return Display2.writeByte(ServerConnection.scratchBuffer, offset,
				(byte) Display2.degreesToAngle(this.heading));
	}

	/**
	 * Shows a waiting dialog when the menu has no entries, then sends the UTF-8 text as command
	 * 602; any failure is only logged.
	 */
	public final void sendText(String text) {
		if (MenuScreen.entryList == null
				|| MenuScreen.entryList.size() <= 0) {
			MenuController.showWaiting(37,
					GameUi.getText(37), 107);
		}
		try {
			ServerConnection.receiveCounter = Display2.writeBytes(ServerConnection.scratchBuffer, 0,
					text.getBytes("UTF-8"));
			sendBuffer((short) 602);
		} catch (Exception ex) {
			GameCanvas.logError("", ex);
		}
	}

	/**
	 * Needs a valid animSetId and animStateIndex other than -1. Columns in use: 0 state id, 1
	 * frame, 2 timeout, 3 speed in whole units, 4 next state.
	 */
	private int getAnimValue(int column) {
		return GameCanvas.animationData[this.animSetId][this.animStateIndex][column];
	}

	/**
	 * Writes 15 bytes: targetId as an int, skillId as a short, x and y as ints, then the heading byte.
	 */
	public final int writeState(int skillId, int targetId) {
		int offset = Display2.writeInt(ServerConnection.scratchBuffer, 0, targetId);
		offset = Display2.writeShort(ServerConnection.scratchBuffer, offset, (short) skillId);
		offset = Display2.writeInt(ServerConnection.scratchBuffer, offset,
				Display2.fromFixed(this.posX));
		offset = Display2.writeInt(ServerConnection.scratchBuffer, offset,
				Display2.fromFixed(this.posY));
		return Display2.writeByte(ServerConnection.scratchBuffer, offset,
				(byte) Display2.degreesToAngle(this.heading));
	}

	/**
	 * Writes at the start of scratchBuffer and returns the length written; writeIntPair does the
	 * same for two ints.
	 */
	public static int writeShort(int value) {
		return Display2.writeShort(ServerConnection.scratchBuffer, 0, (short) value);
	}

	public static int writeIntPair(int first, int second) {
		int offset = Display2.writeInt(ServerConnection.scratchBuffer, 0, first);
		return Display2.writeInt(ServerConnection.scratchBuffer, offset, second);
	}
}
