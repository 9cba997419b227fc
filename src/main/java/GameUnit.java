/**
 * A unit actor that is built from an int record and then updated, drawn and driven by events each
 * frame. initialize reads one of two record layouts, chosen by actorType 0 or 1, and type 1 also
 * reads several values from skill-table lookups. updateBehavior advances the timers, the floating
 * texts and the current action state. updateFrame, draw and renderSelection draw the body, the
 * weapon and equipment layers, and the name labels. onEvent and onMessage change stats, flags and
 * states, and spawnText queues damage or status texts that updateEffects animates and
 * syncSubordinates draws. The sprite helpers share GameCanvas.cursorSprite and Actor.counter as
 * scratch values, so each helper sets them before it reads them.
 */
public class GameUnit extends Actor {

	String	name;

	String			subtitle;
	String			title;
	int				titleColor;
	int				subtitleColor;
	/**
	 * Selects the second label that draw puts one font height above the name of a type 0 unit: 2
	 * draws subtitle, 1 draws title, and any other value draws none.
	 */
	byte			labelStyle;

	int				level;
	int				faction;
	int				speed2;
	int				health;
	int				energy;
	int				tickRate;
	int				defense;
	int				range;
	int				ownerId;
	int				team;
	/**
	 * Weapon id passed to every weapon helper. Each helper does nothing for values of 0 or less,
	 * so a unit with no weapon skips the weapon layers. Only type 1 loads it, from skill column
	 * 11.
	 */
	int				waypoint;
	/**
	 * Three item ids, where 0 marks an empty slot. Slot 2 also supplies the anchor point for type
	 * 16 subordinates.
	 */
	int[]			equipment;

	public Actor	target;

	/**
	 * Fixed-point cruising speed set by message 41. State 1 restores it after 1000 ticks, and
	 * event codes 1 and 2 restore it as well.
	 */
	int				baseSpeed;

	/**
	 * Heading applied by event 18 code 2, after which it is reset to -1, meaning none pending.
	 */
	int				pendingHeading;
	/**
	 * Type 1 hud icon frame read from info[17]. renderSelection draws it only when it lies between
	 * 1 and the icon frame count minus one.
	 */
	private int		cachedIndex;

	LinkedQueue		subordinates;
	/**
	 * Created on first use by spawnText. Each entry is an Actor whose extraData holds: [0]
	 * EFFECT_TABLE row, [1] script cursor, [2] lifetime, [3] and [4] x and y offsets, [5] and [6]
	 * drift per tick shifted left 8 bits, [7] palette, and [8] hudSprites index.
	 */
	private LinkedQueue effects;
	TimedEventQueue	timer;

	private static int	UNUSED_0			= 0;

	/**
	 * Both constants are passed as the image argument of spawnText, so they select EFFECT_TABLE
	 * rows 3 and 4.
	 */
	private static int	TEXT_COLOR_A		= 3;
	private static int	TEXT_COLOR_B		= 4;

	/**
	 * Positions inside one (opcode, value, threshold) triple of an EFFECT_TABLE row. STEP moves
	 * the cursor to the next triple.
	 */
	private static int	OFFSET_TYPE			= 0;
	private static int	OFFSET_VALUE		= 1;
	private static int	OFFSET_THRESHOLD	= 2;

	private static int	STEP				= 3;

	/**
	 * Each row is a script of triples: opcode, value, and a threshold given as a percent of the
	 * lifetime. Opcode 5 sets x drift, 6 sets y drift, 7 sets the palette and 8 sets the sprite
	 * index. For example, row 1 with a 1200-tick lifetime sets y drift to -30 after 12 ticks and
	 * switches to sprite 0 after 840 ticks. Row 0 is empty, so its texts keep their initial drift.
	 */
	private static int	EFFECT_TABLE[][]	= { {},
	{ 6, -30, 1, 8, 0, 70 },
	{ 6, 0, 10, 8, 1, 10 },
	{ 5, 0, 33, 6, 0, 33, 8, 0, 33, 6, -40, 66 },
	{ 5, 0, 33, 6, 0, 33, 6, -40, 66 } };

	/**
	 * Builds and initializes the unit, then inserts it into layer 1.
	 */
	public static Actor create(int type, int level, int[] info) {
		GameUnit unit = new GameUnit();
		unit.initialize(type, info);
		Actor.insertIntoLayer(unit, 1);
		return unit;
	}

	/**
	 * info[1] gives the label and info[2] gives a name-table index for every type. Type 0 reads
	 * fields 3 to 23 directly. Type 1 reads fields 3 to 12, 15 and 17 and looks up the rest
	 * through argIndex. Any other type reads only the common fields.
	 */
	public final void initialize(int type, int[] info) {
		super.actorType = type;

		name = Display2.getTable(2).get(info[2]);
		label = GameUi.intToString(info[1]);

		subordinates = new LinkedQueue();
		switch (super.actorType) {
		case 0:
			level = info[3];
			faction = info[4];
			speed2 = info[5];
			ownerId = info[6];

			posX = info[7];
			posY = info[8];
			team = info[9];

			health = info[10];
			energy = info[11];
			tickRate = info[12];
			defense = info[13];

			equipment = new int[3];
			equipment[0] = info[14];
			equipment[1] = info[15];
			equipment[2] = info[16];

			// registerEquipment reads level, so level must already be assigned, as it is above.
			registerEquipment();

			argIndex = info[17];

			Display2.getTable(2).get(info[18]);
			title = Display2.getTable(2).get(info[19]);
			titleColor = info[20];
			subtitle = Display2.getTable(2).get(info[21]);
			subtitleColor = info[22];
			labelStyle = (byte) info[23];

			break;
		case 1:
			ownerId = info[3];
			faction = info[4];

			posX = info[5];
			posY = info[6];
			team = info[7];

			health = info[8];
			energy = info[9];
			tickRate = info[10];
			defense = info[11];
			argIndex = info[12];
			// level changes only when skill column 1 equals 1; otherwise it keeps its current
			// value.
			if (GameCanvas.lookupSkillValue(argIndex, 1) == 1) {
				level = GameCanvas.getSkillFlag(argIndex);
			}

			cachedIndex = info[17];
			equipment = new int[3];
			equipment[0] = GameCanvas.lookupSkillValue(argIndex, 6);
			equipment[1] = GameCanvas.lookupSkillValue(argIndex, 7);
			equipment[2] = GameCanvas.lookupSkillValue(argIndex, 5);
			registerEquipment();

			extraData = new int[4];
			extraData[0] = GameCanvas.lookupSkillValue(argIndex, 3);
			extraData[1] = GameCanvas.lookupSkillValue(argIndex, 4);
			// Only the low byte of info[15] is used as the direction code.
			heading = Display2.toDirection(info[15] & 0xff);
			releaseSubordinates();

			// Starts three attached effects of kinds 2, 3 and 5, taking their ids from skill
			// columns 8, 9 and 10.
			GameCanvas.spawnEffectByType(2,
				GameCanvas.lookupSkillValue(argIndex, 8), this);
			GameCanvas.spawnEffectByType(3,
				GameCanvas.lookupSkillValue(argIndex, 9), this);
			GameCanvas.spawnEffectByType(5,
				GameCanvas.lookupSkillValue(argIndex, 10), this);
			break;
		}

		// params keeps the unscaled position, so it must be filled before toFixed converts posX
		// and posY.
		params = new int[5];
		params[0] = super.actorType;
		params[1] = posX;
		params[2] = posY;
		posX = Display2.toFixed(posX);
		posY = Display2.toFixed(posY);
		params[3] = flags;
		params[4] = 0;

		timer = new TimedEventQueue();

		Actor.registerItem(super.actorType, argIndex);

		attachSprite();

		if (super.actorType == 1) {
			// waypoint must be set before unlinkFromLayer, because that method ends in
			// changeState, which calls setCommand(waypoint) to pick the weapon animation.
			waypoint = GameCanvas.lookupSkillValue(argIndex, 11);

			unlinkFromLayer(waypoint);
		}
	}

	/**
	 * For each non-empty slot, looks up the item's sprite id (column 1 at the unit's level) and
	 * adds it to GameCanvas.effectList once. contains compares Integer values, so equal ids are
	 * never added twice.
	 */
	public final void registerEquipment() {
		int unitLevel = level;
		for (int idx = 0; idx < 3; idx++) {
			if (equipment[idx] != 0) {
				int spriteId = GameCanvas.lookupItemValue(equipment[idx], 1, unitLevel);
				Integer key = new Integer(spriteId);
				if (!GameCanvas.effectList.contains(key)) {
					GameCanvas.effectList.addElement(key);
				}
			}
		}
	}

	/**
	 * Registers the weapon sprite id in projectileList. If any overlay column 4 to 6 is not -1, it
	 * also registers spriteId + 1, the sheet that applyFx draws from. It then sets state 0
	 * whatever the weapon is.
	 */
	public final void unlinkFromLayer(int weapon) {
		if (weapon > 0) {
			int spriteId = GameCanvas.lookupWeaponValue(weapon, 1);

			if (spriteId != -1) {
				Integer key = new Integer(spriteId);

				if (!GameCanvas.projectileList.contains(key)) {
					GameCanvas.projectileList.addElement(key);
				}

				if (GameCanvas.lookupWeaponValue(weapon, 4) != -1
						|| GameCanvas.lookupWeaponValue(weapon, 5) != -1
						|| GameCanvas.lookupWeaponValue(weapon, 6) != -1) {
					key = new Integer(spriteId + 1);

					if (!GameCanvas.projectileList.contains(key)) {
						GameCanvas.projectileList.addElement(key);
					}
				}
			}
		}

		changeState(0);
	}

	/**
	 * Sets each subordinate's heightOffset to -1 and inserts it into both layer 1 and layer 2. An
	 * empty or null queue does nothing.
	 */
	public final void resetSubordinates() {
		if (subordinates == null || subordinates.size == 0) {
			return;
		}

		for (LinkedNode node = subordinates.head; node != null; node = node.next) {
			Actor curr = (Actor) node.value;
			curr.heightOffset = -1;

			Actor.insertIntoLayer(curr, 1);
			Actor.insertIntoLayer(curr, 2);
		}
	}

	/**
	 * Moves each subordinate to state -2 and then empties the queue, so a second call does
	 * nothing.
	 */
	public final void releaseSubordinates() {
		if (subordinates == null || subordinates.size == 0) {
			return;
		}

		for (LinkedNode node = subordinates.head; node != null; node = node.next) {
			Actor curr = (Actor) node.value;
			curr.changeState(-2);
		}

		subordinates.clear();
	}

	/**
	 * Queues a floating text whose lifetime is fixed at 1200 ticks. driftX and driftY are per-tick
	 * offsets, and imgType and imgFrame choose the hudSprites entry and its palette.
	 */
	private void spawnText(String text, int image, int speed, int imgType, int imgFrame, int offset,
			int offsetY, int driftX, int driftY) {
		if (effects == null) {
			effects = new LinkedQueue();
		}

		Actor curr = new Actor();
		curr.stateTimer = 0;
		curr.extraData = new int[9];
		curr.label = text;
		if (this != GameCanvas.player && super.actorType == 0) {
			// Texts over non-player type 0 units start 28 pixels higher.
			offsetY -= 28;
		}

		curr.extraData[0] = image;
		curr.extraData[2] = 1200;
		curr.extraData[8] = imgType;
		curr.extraData[7] = imgFrame;
		curr.extraData[3] = 0;
		curr.extraData[4] = offsetY;
		// Drift is kept with 8 fractional bits, and updateEffects shifts it back after scaling.
		curr.extraData[5] = driftX << 8;
		curr.extraData[6] = driftY << 8;

		// Flag 8 keeps the text waiting until updateEffects releases it.
		curr.setFlag(8);
		effects.add(curr);
	}

	/**
	 * Releases, scripts, moves and expires the queued texts once per frame, in queue order.
	 */
	public final void updateEffects() {
		if (effects == null) { return; }

		LinkedNode node = effects.head;

		for (; node != null; node = node.next) {
			Actor curr = (Actor) node.value;

			// A text is released when it is first in the queue or when the text before it has run
			// for more than 500 ticks. For example, three hits in one frame appear about 500 ticks
			// apart.
			if (curr.hasFlag(8)
					&& (node.prev == null || ((Actor) node.prev.value).stateTimer > 500)) {
				curr.clearFlag(8);

			}

			if (!curr.hasFlag(8)) {
				curr.stateTimer += Display2.frameDelta;

				int eTab[] = EFFECT_TABLE[curr.extraData[0]];
				// Runs every triple whose threshold has passed. For example, for row 2 both
				// triples have a 10% threshold, so once the timer passes 120 ticks one frame sets
				// y drift to 0 and the sprite index to 1.
				while (curr.extraData[1] < eTab.length
						&& (curr.stateTimer > (curr.extraData[2] * eTab[OFFSET_THRESHOLD + curr.extraData[1]] / 100))) {
					switch (eTab[OFFSET_TYPE + curr.extraData[1]]) {
					case 5:
						curr.extraData[5] = eTab[OFFSET_VALUE + curr.extraData[1]] << 8;
						break;
					case 6:
						curr.extraData[6] = eTab[OFFSET_VALUE + curr.extraData[1]] << 8;
						break;
					case 7:
						curr.extraData[7] = eTab[OFFSET_VALUE + curr.extraData[1]];
						break;
					case 8:
						curr.extraData[8] = eTab[OFFSET_VALUE + curr.extraData[1]];
						break;

					}

					curr.extraData[1] += STEP;
				}

				// The drift is scaled by the global factor and then shifted down 8 bits before it
				// is added to the offsets.
				curr.extraData[3] += Actor.scaleByGlobal(curr.extraData[5]) >> 8;
				curr.extraData[4] += Actor.scaleByGlobal(curr.extraData[6]) >> 8;

				// After 1200 ticks the text is removed through pop on the queue rather than by
				// removing this node, which relies on the staggered release that makes texts
				// expire in queue order.
				if (curr.stateTimer > curr.extraData[2]) {
					effects.pop();
				}
			} else {
				// Waiting texts are dropped while the queue holds 30 or more, which limits the
				// backlog.
				if (effects.getSize() >= 30) {
					effects.removeNode(node);
				}
			}
		}

	}

	/**
	 * Draws the floating texts relative to the screen Y that transformBox leaves in
	 * Actor.scratchCoords, so transformBox must run first.
	 */
	public final void syncSubordinates() {
		if (effects == null) { return; }

		LinkedNode node = effects.head;

		transformBox(boundsBox);

		int screenY = GameUi.toScreenCoords(Actor.scratchCoords[0],
			Actor.scratchCoords[1])[1];

		for (; node != null; node = node.next) {
			Actor curr = (Actor) node.value;
			if (!curr.hasFlag(8)) {
				// Only released texts are drawn, offset from view.x and from the screen Y of the
				// bounds box.
				GameCanvas.hudSprites[curr.extraData[8]].setPalette(curr.extraData[7]);
				GameCanvas.hudSprites[curr.extraData[8]].drawString(Display2.graphics, curr.label,
					view.x + curr.extraData[3],
					screenY + curr.extraData[4], 6);
			}
		}
	}

	/**
	 * Runs once per frame: sprite attachment, the state timer, floating texts and event-timer
	 * decay come first, then the behaviour for currentAction.
	 */
	public void updateBehavior() {
		attachSprite();
		updateTimer();
		updateEffects();

		if (super.actorType == 0
				|| super.actorType == 1) {
			timer.decay(Display2.frameDelta);
		}

		switch (this.currentAction) {
		case -3:
			int frameCount;
			// effectFlags packs two 16-bit halves: the low half counts frames and the high half
			// accumulates them. After 4 frames low is 4 and high is 1+2+3+4 = 10, so the height
			// grows quadratically. The effect ends at twice screenHeight or after 4000 ticks.
			if (hasFlag(64)) {
				frameCount = super.effectFlags & 0x0000ffff;
				int height = super.effectFlags >> 16;
				frameCount++;
				height = height + frameCount;
				super.effectFlags = (height << 16 & 0xffff0000)
						| (frameCount & 0x0000ffff);

				if (height >= GameCanvas.screenHeight << 1
						|| super.stateTimer >= 4000) {

					changeState(-2);
				}
			}

			// Flag 128 is the knockback set by onEvent with speed -61440. Subtracting 20480 each
			// frame keeps speeding it up, and it ends after 2000 ticks.
			if (hasFlag(128)) {
				speed -= 20480;
				if (super.stateTimer >= 2000) {
					changeState(-2);
				}
			}

			// Toggling flag 8 each frame makes the unit blink, because updateFrame draws nothing
			// while flag 8 is set. It ends after 500 ticks.
			if (hasFlag(256)) {
				toggleFlag(8);
				if (super.stateTimer > 500) {
					changeState(-2);
				}
			}
			break;
		case 1:
			// State 1 holds its altered speed for 1000 ticks before baseSpeed is restored.
			if (super.stateTimer >= 1000) {
				speed = baseSpeed;
			}

			break;
		case 2:
			// Arrival means being within one scaled step of the destination. A type 1 unit may
			// hold a second destination in extraData[2] and [3], where -1 means none. It takes
			// that point and keeps moving, and only snaps into place and goes idle when no second
			// point is left.
			if (isWithinRange(moveX, moveY, Actor.scaleByGlobal(speed))) {
				if (super.actorType == 1) {
					if (extraData[2] != -1 && extraData[3] != -1) {
						moveX = extraData[2];
						moveY = extraData[3];

						extraData[2] = -1;
						extraData[3] = -1;
						moveTo(moveX, moveY, true);
						break;
					}

					posX = moveX;
					posY = moveY;
					changeState(0);
				} else {
					posX = moveX;
					posY = moveY;
					changeState(0);
				}
			} else {
				moveTo(moveX, moveY, true);
			}
			break;
		case 5000:
			// State 5000 waits for the view's animation to finish before it goes idle.
			if (view != null && view.isFinished()) {
				changeState(0);
				break;
			}
			break;
		default:
			// Every action code from 1000 to 6000 is handed to handleAction, which acts only on
			// 1002 and 1504.
			if (this.currentAction >= 1000 && this.currentAction <= 6000) {
				handleAction();
			}
			break;
		}
	}

	/**
	 * Actions 1002 and 1504 walk toward moveX and moveY at speed 71680. The player reports its
	 * motion to the server with packet 200 every 250 ticks while moving, and with 213 on arrival.
	 * Resetting stateTimer sets the reporting interval.
	 */
	public final void handleAction() {
		switch (currentAction) {
		case 1002:
		case 1504:
			faceToward(moveX, moveY);
			speed = 71680;

			if (isWithinRange(moveX, moveY, Actor.scaleByGlobal(speed))) {
				changeState(0);
				if (this == GameCanvas.player) {
					ServerConnection.receiveCounter = writeMotion();
					Actor.sendBuffer((short) 213);
				}
			} else if (this == GameCanvas.player) {
				if (super.stateTimer >= 250) {
					ServerConnection.receiveCounter = writeMotion();
					Actor.sendBuffer((short) 200);
					super.stateTimer = 0;
				}
			}

			break;
		}
	}

	/**
	 * Keeps each subordinate on the unit: it copies hidden flag 8, and places the subordinate at
	 * the unit's position, one unit lower in Y.
	 */
	public final void syncSubordinatesFlags() {
		if (subordinates == null || subordinates.size == 0) {
			return;
		}

		for (LinkedNode node = subordinates.head; node != null; node = node.next) {
			Actor curr = (Actor) node.value;
			if (hasFlag(8)) {
				curr.setFlag(8);
			} else {
				curr.clearFlag(8);
			}
			curr.posX = posX;
			curr.posY = posY + 1;

			// Type 15 falls through into type 16 with no break. It first makes its own flag 8
			// follow the idle state and copies the unit's mirror transform, then gets the same
			// anchor offset as type 16.
			switch (curr.actorType) {
			case 15:
				if (this.currentAction == 0) {
					curr.setFlag(8);
				} else {
					curr.clearFlag(8);
				}
				curr.view.transform = view.transform;
			case 16:
				curr.extraData[3] = 0;
				curr.extraData[4] = 0;
				GameUnit unit = this;
				int pointFlags = 0;
				int coords[] = null;

				// Bails out when there is no third equipment item, no sprite id, or no widget.
				// Note that the assignment overwrites the shared Actor.counter and
				// GameCanvas.cursorSprite.
				if (unit.equipment == null || unit.equipment[2] == 0
						|| (Actor.counter = GameCanvas.lookupItemValue(
							unit.equipment[2], 1, unit.level)) == -1
						|| (GameCanvas.cursorSprite = MenuController
							.findWidget(2, Actor.counter)) == null) {

					break;
				}

				GameCanvas.cursorSprite.setFrame(GameCanvas
					.lookupItemValue(unit.equipment[2], 3, unit.level));

				pointFlags = GameCanvas.cursorSprite
					.getPointFlags(unit.view.getAnimation(),
						unit.view.getFrame());

				coords = GameCanvas.cursorSprite
					.getRectModulePositions(pointFlags);

				// Each module position is shifted by the item's anchor point for the unit's
				// current animation and frame. x is negated for transform 1 and y for transform 2.
				// Only the first pair is added to the subordinate's offsets.
				if (coords != null) {
					for (int idx = 0; idx < coords.length; idx += 2) {
						coords[idx] += GameCanvas.cursorSprite
							.getPointX(unit.view.getAnimation(),
								unit.view.getFrame());
						coords[idx + 1] += GameCanvas.cursorSprite
							.getPointY(unit.view.getAnimation(),
								unit.view.getFrame());

						if (unit.view.transform == 1) {
							coords[idx] = -coords[idx];
						} else if (unit.view.transform == 2) {
							coords[idx + 1] = -coords[idx + 1];
						}
					}
				}

				int[] oldOffsets = coords;

				if (oldOffsets != null) {
					curr.extraData[3] += oldOffsets[0];
					curr.extraData[4] += oldOffsets[1];
				}
			}
		}
	}

	/**
	 * Every state change also calls setCommand(waypoint), so a unit with a weapon plays animation
	 * 3 in states 1 and 2 and animation 2 otherwise.
	 */
	final void changeState(int newState) {
		super.changeState(newState);
		setCommand(waypoint);
	}

	/**
	 * Shifts the view by the first weapon anchor pair. updateFrame calls it before it draws the
	 * body.
	 */
	public final void enterState(int waypoint) {
		if (waypoint > 0) {
			int offsets[] = computeTileDelta(waypoint);
			if (offsets != null) {
				view.x += offsets[0];
				view.y += offsets[1];
			}
		}
	}

	/**
	 * Nothing happens without a weapon, and the view's loop mode is kept.
	 */
	public final void setCommand(int waypoint) {
		if (waypoint > 0) {
			if (this.currentAction == 1
					|| this.currentAction == 2) {
				view.playAnimation(3, view.loopMode);
			} else {
				view.playAnimation(2, view.loopMode);
			}
		}
	}

	/**
	 * Returns the weapon anchor offsets for the current frame, or null when there is no weapon,
	 * sprite or module data. Weapon animations are indexed two below the unit's. Point attribute 1
	 * mirrors x and 2 mirrors y before the point is added, then the unit's own mirror is applied.
	 * This overwrites the shared Actor.counter and GameCanvas.cursorSprite.
	 */
	public final int[] computeTileDelta(int waypoint) {
		if (waypoint <= 0) { return null; }

		Actor.counter = GameCanvas
			.lookupWeaponValue(waypoint, 1);

		if (Actor.counter == -1
				|| (GameCanvas.cursorSprite = MenuController
					.findWidget(9, Actor.counter)) == null) {

			return null;
		}

		int animIdx = view.getAnimation() - 2;
		int frameIdx = view.getFrame();
		GameCanvas.cursorSprite.setFrame(GameCanvas.lookupWeaponValue(waypoint, 0));

		int flags = GameCanvas.cursorSprite.getPointFlags(animIdx, frameIdx);
		int offsets[] = GameCanvas.cursorSprite.getRectModulePositions(flags);
		if (offsets != null) {
			for (int idx = 0; idx < offsets.length; idx += 2) {
				// The point attribute depends only on the animation and frame, so every pair is
				// mirrored the same way.
				if (GameCanvas.cursorSprite.getPixelAttr(animIdx, frameIdx) == 1) {
					offsets[idx] = -offsets[idx]
						+ GameCanvas.cursorSprite.getPointX(animIdx, frameIdx);
				} else {
					offsets[idx] += GameCanvas.cursorSprite.getPointX(animIdx, frameIdx);
				}

				if (GameCanvas.cursorSprite.getPixelAttr(animIdx, frameIdx) == 2) {
					offsets[idx + 1] = -offsets[idx + 1]
						+ GameCanvas.cursorSprite.getPointY(animIdx, frameIdx);
				} else {
					offsets[idx + 1] += GameCanvas.cursorSprite.getPointY(animIdx, frameIdx);
				}

				if (view.transform == 1) {
					offsets[idx] = -offsets[idx];
				} else if (view.transform == 2) {
					offsets[idx + 1] = -offsets[idx + 1];
				}
			}

			return offsets;
		}

		return null;
	}

	/**
	 * Restarts the animation, and for 1002 and 1504 heads for the target's position. target must
	 * be non-null for those codes.
	 */
	public final void setCommandTarget(int command) {
		view.playAnimation(-1, 1);
		switch (command) {
		case 1002:
		case 1504:
			moveX = target.posX;
			moveY = target.posY;

			speed = 71680;

			break;
		}
	}

	/**
	 * Event type 10 carries commands, type 18 code 2 applies pendingHeading, and type 3 handles
	 * the death check and the animation set.
	 */
	public void onEvent(Actor source, int eventType, int x, int y, int code) {
		if (eventType == 10) {
			switch (code) {
			case -3:
				// When this is the player's team 2 target, a roll of 995 or more gives knockback
				// flag 128. A roll of 989 to 994 gives rising flag 64; for example, 992 rises.
				// Both start at speed -61440 and shake the screen. Any other case blinks with flag
				// 256. updateBehavior state -3 plays out these flags.
				if (GameCanvas.player.target != null
						&& GameCanvas.player.target == this && team == 2) {
					int roll;
					if ((roll = Display2.randomInt(0, 1000)) >= 989) {
						if (roll >= 995) {
							setFlag(128);
						} else {
							setFlag(64);
						}
						speed = -61440;
						GameCanvas.triggerShake(2, 400);
					} else {
						setFlag(256);
						setFrame(0, -1);
					}
				} else {
					setFlag(256);
					setFrame(0, -1);
				}
				releaseSubordinates();
				return;
			case 0:
			case 20:
				resetVelocity();
				return;
			case 1:
				setSpeedAndHeading(baseSpeed, Display2.degreesToAngle(heading));
				if (this != null) {
					// A destination 160 or more away is taken at once. Otherwise the destination
					// moves ahead by one velocity step, and speed becomes the remaining distance
					// so that the next move covers it.
					if ((Actor.counter = Display2.distance(moveX - posX, moveY - posY)) >= 160) {
						posX = moveX;
						posY = moveY;
						return;
					}
					moveX += velocityX * 1000 / 1000;
					moveY += velocityY * 1000 / 1000;
					Actor.counter = Display2.distance(moveX - posX, moveY - posY);
					speed = Actor.counter * 1000 / 1000;
					faceToward(moveX, moveY);
					return;
				}
				break;
			case 2:
				if (super.actorType == 1) {
					speed = baseSpeed;
					return;
				}
				// A non-type-1 unit with no baseSpeed falls back to 20480.
				if (baseSpeed == 0) {
					speed = 20480;
					return;
				}
				speed = baseSpeed;
				return;
			default:
				if (code >= 1000 && code <= 6000) {
					setCommandTarget(code);
					return;
				}
				break;
			}
		} else {
			if (eventType == 18) {
				switch (code) {
				case 2:
					if (pendingHeading != -1) {
						heading = pendingHeading;
						pendingHeading = -1;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (eventType == 3) {
				switch (code) {
				case 0:
					// onMessage 12 sets leader whenever it is null, so leader is non-null by the
					// time its label is copied.
					if (health <= 0) {
						onMessage(null, 12, 0);
						leader.label = label;
					}
					// The animation set comes from speed2, as in PathWalker.
					animSetId = 0 + speed2;
					return;
				case 1:
					animSetId = 4;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies messages from the game logic: movement, death, state and stat updates, status flags,
	 * and floating texts.
	 */
	public void onMessage(Actor sender, int msg, int data) {
		switch (msg) {
			case	0:
				// Message 0 needs a non-null sender. It moves toward the sender from idle and from
				// state 5000 only.
				if (this.currentAction == 0) {
					moveTo(sender.posX, sender.posY, true);
				} else if (this.currentAction == 5000) {
					moveTo(sender.posX, sender.posY, false);
				}
				break;

			case	8:
				releaseSubordinates();
				break;

			case	12:
				// 2056 is flags 8 and 2048, so updateFrame stops drawing the unit and skips
				// equipment. The tombstone named "TOMBSTONE" plus label is spawned only once,
				// because leader then points to it.
				setFlag(2056);
				changeState(0);
				if (leader == null) {
					Actor.lastSpawned = GameCanvas.createObjectNamed(8, 2, new StringBuffer().append("TOMBSTONE").append(
						label).toString(), posX, posY);
					Actor.lastSpawned.view.playAnimation(2, -1);
					if (GameCanvas.player.target == this) {
						GameCanvas.player.setTarget(this);
					}

					MapScreen.allowAction = true;
					MapScreen.blocked = false;
					leader = Actor.lastSpawned;
				}

				GameUi.playSoundIfEnabled(1, 16, false);
				break;

			case	30:
				if (super.actorType == 0) {
					changeState(data);
				} else {
					// Both branches pick the same actor. The target is sent message 0 so that it
					// moves toward this unit, this unit moves toward the target, and then the
					// state changes to data.
					if (GameCanvas.player == target) {
						Actor.lastSpawned = GameCanvas.player;
					} else {
						Actor.lastSpawned = target;
					}
					if (Actor.lastSpawned != null) {
						Actor.lastSpawned.onMessage(this, 0, 0);
						moveTo(Actor.lastSpawned.posX,
								Actor.lastSpawned.posY, false);
					}
					changeState(data);
				}
				break;

			case	31:
				health = data;
				// Health is stored with a minimum of 0, so -5 becomes 0.
				if (health <= 0) {
					health = 0;
				}
				break;

			case	32:
				tickRate = data;
				break;

			case	33:
				energy = data;
				break;

			case	34:
				defense = data;
				break;

			case	35:
				range = data;
				break;

			case	40:
				ownerId = data;
				GameCanvas.applyAttackEffect(38, this, null);
				break;

			case	41:
				// Only the low byte of data is used. The new speed is applied at once only while
				// the unit is moving.
				baseSpeed = Display2.toFixed(data & 0xff);
				if (speed != 0) {
					setSpeed(baseSpeed);
				}

				break;

			case	42:

				if (data == 1) {
					if (GameCanvas.player.health > 0) {
						changeState(0);
						setFlag(1024);
						if (this == GameCanvas.player) {
							GameMenu.tryUnequip();
						}
					}

				} else if (data == 2) {
					changeState(0);
					setFlag(512);
					if (this == GameCanvas.player) {
						GameMenu.tryUnequip();
					}
				} else {
					// 1536 is flags 1024 and 512, so any other value clears both statuses set
					// above.
					clearFlag(1536);
				}

				break;

			case	43:
			case	53:
				// The amount is negated for display: data -25 shows "25", and data 25 shows "-25".
				String amountText = String.valueOf(-data);
				if (this == GameCanvas.player) {
					spawnText(amountText, 0, 1200, 0, 1, 0, 0, 0,
							-50);
				} else {
					// Other units show the text with prefix ":" for message 43 or "S" for 53,
					// using script row 3 and sprite 1. It drifts away from the player
					// horizontally: left (-70) when the player is to the right.
					String prefix = 43 == msg ? ":" : "S";

					if (GameCanvas.player.posX > posX) {
						spawnText(new StringBuffer().append(
								prefix).append(amountText).toString(),
								TEXT_COLOR_A, 1200, 1, 0, 0, 20, -70, -70);
					} else {
						spawnText(new StringBuffer().append(
								prefix).append(amountText).toString(),
								TEXT_COLOR_A, 1200, 1, 0, 0, 20, 70, -70);
					}
				}

				// The sound depends on faction: 0 or 2 play 19, 1 or 3 play 20, 4 or 5 play
				// nothing, and any other faction plays 23.
				if (faction == 2 || faction == 0) {
					GameUi.playSoundIfEnabled(1, 19, false);
				} else if (faction == 1 || faction == 3) {
					GameUi.playSoundIfEnabled(1, 20, false);
				} else if (faction != 4 && faction != 5) {
					GameUi.playSoundIfEnabled(1, 23, false);
				}

				Display2.logMessage("\ufffd\ufffd\ufffd\ufffd");
				if (GameCanvas.player.target != null
						&& GameCanvas.player.target == this && team == 2) {
					GameCanvas.triggerShake(2, 400);
				}
				break;

			case	44:

				if (this != GameCanvas.player && team != 1) {
					if (GameCanvas.player.posX > posX) {
						spawnText("M", TEXT_COLOR_B, 1200, 1, 0, 0, 20,
								-70, -70);
					} else {
						spawnText("M", TEXT_COLOR_B, 1200, 1, 0, 0, 20,
								70, -70);
					}

				} else {
					spawnText("M", 0, 1200, 1, 1, 0, 0, 0, -50);
				}

				if ((GameCanvas.player.target != null
						&& GameCanvas.player.target == this && team == 2)
						|| this == GameCanvas.player) {
					// Flag 16 with the counter reset starts the three-frame recoil in updateFrame.
					setFlag(16);
					super.effectFlags = 0;
				}

				Display2.logMessage("\u03b4\ufffd\ufffd\ufffd\ufffd");
				break;

			case	45:

				if (this != GameCanvas.player && team != 1) {
					if (GameCanvas.player.posX > posX) {
						spawnText("R", TEXT_COLOR_B, 1200, 1, 0, 0, 20,
								-70, -70);
					} else {
						spawnText("R", TEXT_COLOR_B, 1200, 1, 0, 0, 20,
								70, -70);
					}
				} else {
					spawnText("R", 0, 1200, 1, 1, 0, 0, 0, -60);
				}

				Display2.logMessage("\ufffd\u05bf\ufffd");
				break;

			case	46:

				if (this != GameCanvas.player && team != 1) {
					if (GameCanvas.player.posX > posX) {
						spawnText("A", TEXT_COLOR_B, 1200, 1, 0, 0, 20,
								-70, -70);
					} else {
						spawnText("A", TEXT_COLOR_B, 1200, 1, 0, 0, 20,
								70, -70);
					}
				} else {
					spawnText("A", 0, 1200, 1, 1, 0, 0, 0, -50);
				}
				break;

			case	47:
				String text = null;
				// Non-negative values get a "+", so 15 shows "+15" with palette 3. Negative values
				// show their magnitude, so -15 shows "15".
				if (data >= 0) {
					text = new StringBuffer().append("+").append(
							String.valueOf(data)).toString();
					spawnText(text, 0, 1200, 0, 3, 0, 0, 0, -50);
				} else {
					text = String.valueOf(-data);

					if (this == GameCanvas.player || team == 1) {
						spawnText(text, 0, 1200, 0, 1, 0, 0, 0, -50);
					} else {
						if (GameCanvas.player.posX > posX) {
							spawnText(text, TEXT_COLOR_A, 1200, 1, 0, 0, 20,
									-70, -70);
						} else {
							spawnText(text, TEXT_COLOR_A, 1200, 1, 0, 0, 20,
									70, -70);
						}
					}
				}

				if (this == GameCanvas.player) {
					Display2.logMessage(
							new StringBuffer().append("\ufffd\u0735\ufffd\ufffd\u02fa\ufffd").append(text).toString());
				}
				break;

			case	48:
				String text2 = null;

				if (data >= 0) {
					text2 = new StringBuffer().append("+").append(
							String.valueOf(data)).toString();
				} else {
					// On the player a negative value shows no text. Other units show it with its
					// minus sign.
					if (this != GameCanvas.player) {
						text2 = String.valueOf(data);
					} else {
						break;
					}
				}

				spawnText(text2, 0, 1200, 0, 2, 0, 0, 0, -50);
				break;

			case	49:
				GameCanvas.queueMessage(new StringBuffer().append("+").append(data).append(GameUi.getText(651)).toString());
				break;
			}
		}

	/**
	 * Type 1 takes its palette from extraData[0] (skill column 3), and type 0 takes it from
	 * faction.
	 */
	public final void refreshSprite() {
		if (super.actorType == 1) {
			view.getSheet().setPalette(extraData[0]);
		} else if (super.actorType == 0) {
			view.getSheet().setPalette(faction);
		}
	}

	/**
	 * Draws the unit unless flag 8 hides it. The order is: subordinate sync, lift or recoil
	 * offsets, the ground icon, the main weapon layer, the body, equipment, and then the weapon's
	 * second half on top.
	 */
	public final void updateFrame() {
		if ((flags & 8) != 0) { return; }

		if (view != null) {

			// Subordinates are not synced while GameCanvas.currentState is 27, nor for type 2.
			if (GameCanvas.currentState != 27
					&& super.actorType != 2) {
				syncSubordinatesFlags();
			}

			if (hasFlag(64)) {
				view.y -= super.effectFlags >> 16;
			}

			if (hasFlag(16)) {

				if (Display2.vibrationLevel != 0) {
					Display2.vibrate(5);
				}

				Display2.screenColor = 1426063360;
				super.effectFlags++;

				// updateVelocity runs at speed 100 only to get a direction in stepX and stepY, and
				// the real speed is then restored. The view moves against that direction by 1, 2
				// and then 3 steps, and flag 16 clears after the third frame.
				int savedSpeed = this.speed;
				this.speed = 100;

				updateVelocity();

				this.speed = savedSpeed;

				view.y -= stepY * super.effectFlags;
				view.x -= stepX * super.effectFlags;

				if (super.effectFlags > 2) {
					super.effectFlags = 0;
					clearFlag(16);
				}
			}

			// 4128 is flags 4096 and 32. With 32 set, effectFlags becomes the screen colour.
			// Otherwise flag 4096 clears after one frame.
			if (hasFlag(4128)) {
				if (Display2.vibrationLevel != 0) {
					Display2.vibrate(5);
				}

				if (hasFlag(32)) {
					Display2.screenColor = super.effectFlags;
				} else {
					super.effectFlags++;

					if (super.effectFlags >= 1) {
						super.effectFlags = 0;
						clearFlag(4096);
					}
				}
			}
			int drawY = view.y;
			// drawY undoes the flag 64 lift, so the icon at hudIcons[7] stays at ground level
			// while the body rises.
			if (hasFlag(64)) {
				drawY += super.effectFlags >> 16;
			}

			if (GameCanvas.hudIcons[7] != null
					&& super.actorType != 2) {
				GameCanvas.hudIcons[7].drawFrameAt(Display2.graphics, 0,
					view.x, drawY - 4, 0);
			}

			boolean visible = isVisible();

			refreshSprite();

			Actor actor = this;
			if (super.actorType == 1) {
				actor.view.getSheet().setFrame(actor.extraData[1]);
			}

			if (visible) {
				setCommand(waypoint);
				int weapon = waypoint;
				GameUnit unit = this;
				unit.applyEquipment(weapon, true);
				enterState(waypoint);
				view.draw();

				if (!hasFlag(2048)) {
					drawEquipment();
				}

				if (super.actorType != 2) {
					syncSubordinatesFlags();
				}

				weapon = waypoint;
				unit = this;
				unit.applyEquipment(weapon, false);
			} else {
				if (super.actorType == 0) {
					enterState(waypoint);
					view.draw();
				} else {
					// Hidden non-type-0 units draw a single placeholder sprite instead. It is
					// loaded once from sprites1Cache, keyed by skill 9 column 2, and then kept in
					// GameCanvas.fontSprite.
					if (GameCanvas.fontSprite == null) {
						Integer fontVal = new Integer(GameCanvas.lookupSkillValue(9, 2));
						if (GameCanvas.sprites1Cache.containsKey(fontVal)) {
							GameCanvas.fontSprite = (Sprite) GameCanvas.sprites1Cache.get(fontVal);
						}
					}

					if (GameCanvas.fontSprite != null) {
						GameCanvas.fontSprite.drawFrame(Display2.graphics, 0, 0,
							view.x, view.y, view.transform);
					}
				}
			}
		}
		// Reached on every path past the flag 8 check, including when view is null.
		Display2.stopVibrate(5);
	}

	public final boolean isVisible() {
		boolean visible = true;

		// The mode comes from getMaskedBits(MenuScreen3.state, 1, 6). Mode 0 shows everything.
		// Type 1 is shown when it is team 2 or the mode is 2. The player, names in the MenuScreen2
		// list, and type 0 in mode 1 are shown. Other type 0 and type 1 units are hidden, and
		// every other type is shown. For example, in mode 1 a team 0 type 1 unit that is not
		// listed is hidden.
		if (MapScreen.getMaskedBits(MenuScreen3.state, 1, 6) == 0) {
			visible = true;
		} else if (super.actorType == 1
				&& (team == 2 || MapScreen.getMaskedBits(MenuScreen3.state, 1, 6) == 2)) {
			visible = true;
		} else if (this == GameCanvas.player
				|| MenuScreen2.containsName(label)
				|| (super.actorType == 0 && MapScreen
					.getMaskedBits(MenuScreen3.state, 1, 6) == 1)) {
			visible = true;
		} else if (super.actorType == 1
				|| super.actorType == 0) {
			visible = false;
		} else {
			visible = true;
		}

		return visible;
	}

	public final boolean isSelectable() {
		// Listed names are never selectable. Mode 0 allows everyone, mode 1 allows only units not
		// in team 2, mode 2 allows only team 2, and mode 3 allows no unit.
		if (MenuScreen2.containsName(label)
				|| (MapScreen
					.getMaskedBits(MenuScreen3.state, 3, 3 << 3) != 0
					&& (team == 2 || MapScreen.getMaskedBits(
						MenuScreen3.state, 3, 3 << 3) != 1) && (team != 2 || MapScreen
					.getMaskedBits(MenuScreen3.state, 3, 3 << 3) != 2))) { return false; }
		return true;
	}

	public final void draw() {
		int coords[] = GameUi.toScreenCoords(posX, posY);
		// getBounds() supplies the vertical offset applied to every label.
		int offsets[] = getBounds();

		if (super.actorType == 1
				|| super.actorType == 0) {
			int color = -1;
			int outlineColor = -1;

			transformBox(boundsBox);

			int offset = 0;
			// Type 1 names sit 10 above the base, raised by the weapon anchor height. Invisible
			// units move further by the text width of boundsBox[1] plus 45.
			if (super.actorType == 1) {
				offset += 10;

				int anchor[] = null;
				if (waypoint >= 0 && isVisible()) {
					anchor = computeTileDelta(waypoint);
					if (anchor != null) {
						offset = 10 - anchor[1];
					}
				}

				if (!isVisible()) {
					offset += Display2.fromFixed(boundsBox[1]) + 45;
				}
			} else {
				offset = 38;

				int anchor[] = null;
				if (waypoint >= 0) {
					anchor = computeTileDelta(waypoint);
					if (anchor != null) {
						offset = -anchor[1] + 24 + 5;
					}
				}
			}

			// The colour is chosen by player and then by team. The player and its target get
			// outlined text, and other units get a plain label.
			if (this == GameCanvas.player) {
				color = -16193296;
				outlineColor = -16568524;
			} else if (team == 2) {
				if ((flags & 8) != 0) {
					syncSubordinatesFlags();
				}
				color = -47289;
				outlineColor = -13762560;
			} else if (team == 1) {
				if ((flags & 8) != 0) {
					syncSubordinatesFlags();
				}
				color = -256;
				outlineColor = -16777216;
			} else if (team == 0) {
				color = -615424;
				outlineColor = -12374528;
			}

			if (this != GameCanvas.player && this != GameCanvas.player.target) {
				GameUi.drawLabel(Display2.graphics, name, color, coords[0],
					coords[1] + offsets[1] - offset, 3);
			} else {
				GameUi.drawOutlinedText(Display2.graphics, name, color,
					outlineColor, coords[0], coords[1] + offsets[1] - offset, 3);
			}

			if (super.actorType == 0) {
				if (labelStyle == 2) {
					if (this != GameCanvas.player
							&& this != GameCanvas.player.target) {
						GameUi.drawLabel(Display2.graphics, subtitle,
							subtitleColor, coords[0], coords[1]
									+ offsets[1] - offset
									- Display2.fontHeight(), 3);
					} else {
						GameUi.drawOutlinedText(Display2.graphics, subtitle,
							subtitleColor, -16777216, coords[0],
							coords[1] + offsets[1] - offset
									- Display2.fontHeight(), 3);
					}
				} else if (labelStyle == 1) {
					if (this == GameCanvas.player
							|| this == GameCanvas.player.target) {
						GameUi.drawOutlinedText(Display2.graphics, title,
							titleColor, -16777216, coords[0], coords[1]
									+ offsets[1] - offset
									- Display2.fontHeight(), 3);
					} else {
						GameUi.drawLabel(Display2.graphics, title,
							titleColor, coords[0], coords[1] + offsets[1]
									- offset - Display2.fontHeight(), 3);
					}
				}
			}
		}
	}

	/**
	 * Only type 1 units draw a selection icon. The base offset of 10 grows by one font height for
	 * the player, for its target, or when state bit 11 is clear, and it is raised by the weapon
	 * anchor.
	 */
	final void renderSelection() {
		int coords[] = GameUi.toScreenCoords(posX, posY);

		int offsets[] = getBounds();

		if (super.actorType == 1) {
			int offset = 0;

			transformBox(boundsBox);

			offset += 10;
			if (this == GameCanvas.player || this == GameCanvas.player.target
					|| MapScreen.getBit(MenuScreen3.state, 11) == 0) {
				offset = 10 + Display2.fontHeight();
			}
			if (waypoint >= 0 && isVisible()) {
				int anchor[] = null;
				if ((anchor = computeTileDelta(waypoint)) != null) {
					offset -= anchor[1];
				}
			}

			if (!isVisible()) {
				offset += Display2.fromFixed(boundsBox[1]) + 45;
			}

			boolean iconDrawn;
			if (super.actorType == 1) {
				// When drawMenuIcon reports that it drew nothing, the icon frame cachedIndex is
				// drawn instead, provided it is a valid frame above 0.
				if (!(iconDrawn = GameUi.drawMenuIcon(speed2, view.x,
					Display2.fromFixed(Actor.scratchCoords[1])
							- GameCanvas.viewY
							- offset
							+ GameCanvas.hudIcons[1].getFrameMinX(3)))
						&& cachedIndex > 0
						&& cachedIndex < GameCanvas.hudIcons[1].getFrameCount()) {
					GameCanvas.hudIcons[1].drawFrameAt(Display2.graphics,
						cachedIndex, coords[0], coords[1] + offsets[1]
								- offset, 0);
				}
			}
		}
	}

	/**
	 * Draws each equipped slot with that item's palette and frame set. Slots with no item, no
	 * sprite id or no widget are skipped.
	 */
	final void drawEquipment() {
		int animIdx = 0;
		int frameIdx = 0;
		int flags = 0;

		int idx = 0;
		while (idx < 3) {

			if (equipment == null || equipment[idx] == 0
					|| (frameIdx = GameCanvas.lookupItemValue(
						equipment[idx], 1, level)) == -1
					|| (GameCanvas.cursorSprite = MenuController
						.findWidget(2, frameIdx)) == null) {
				idx++;
				continue;
			}

			GameCanvas.cursorSprite.setPalette(GameCanvas
				.lookupItemValue(equipment[idx], 2, level));
			GameCanvas.cursorSprite.setFrame(GameCanvas
				.lookupItemValue(equipment[idx], 3, level));

			animIdx = view.getAnimation();
			frameIdx = view.getFrame();
			// The view frame is clamped to the item's frame count for this animation. For example,
			// view frame 5 on a 4-frame item draws frame 3.
			if (frameIdx >= GameCanvas.cursorSprite.getModuleFrame(animIdx)) {
				frameIdx = GameCanvas.cursorSprite.getModuleFrame(animIdx) - 1;
			}

			if (idx == 2) {
				// Only slot 2 is drawn between a vibrate and a stopVibrate, and only while flag
				// 4096 or 32 is set.
				if (Display2.vibrationLevel != 0
						&& hasFlag(4128)) {
					Display2.vibrate(5);
				}
				GameCanvas.cursorSprite.drawFrame(Display2.graphics,
					animIdx, frameIdx, view.x, view.y,
					view.transform);

				if (Display2.vibrationLevel != 0
						&& hasFlag(4128)) {
					Display2.stopVibrate(5);
				}
			} else {
				GameCanvas.cursorSprite.drawFrame(Display2.graphics,
					animIdx, frameIdx, view.x, view.y,
					view.transform);
			}

			idx++;
		}

		view.getAnimation();
		if (0 == 1 && equipment != null && equipment[0] != 0) {
			if ((flags = GameCanvas.lookupItemValue(equipment[0], 1, level)) == -1) {
				flags = GameCanvas.lookupItemValue(Actor.counter, 1, level);
			}
			if ((GameCanvas.cursorSprite = MenuController.findWidget(2, flags)) != null) {
				animIdx = view.getAnimation();
				frameIdx = view.getFrame();
				if (frameIdx >= GameCanvas.cursorSprite.getModuleFrame(animIdx)) {
					frameIdx = GameCanvas.cursorSprite.getModuleFrame(animIdx) - 1;
				}

				GameCanvas.cursorSprite.setPalette(GameCanvas
					.lookupItemValue(equipment[0], 2, level));
				GameCanvas.cursorSprite.setFrame(GameCanvas
					.lookupItemValue(equipment[0], 3, level));
				GameCanvas.cursorSprite.drawFrame(Display2.graphics, animIdx,
					frameIdx, view.x, view.y, view.transform);
			}
		}
	}

	/**
	 * Draws only the weapon's second half; jumpTo below draws the main weapon layer.
	 */
	public final void moveTo(int waypoint) {
		applyEquipment(waypoint, false);
	}

	public final void jumpTo(int waypoint) {
		applyEquipment(waypoint, true);
	}

	/**
	 * Draws the weapon layer for waypoint. With drawMain set it draws the main frame and the effect
	 * overlays from fields 4 to 6. Otherwise it draws only the second half of a double-length
	 * animation. Returns quietly when there is no sprite id or widget.
	 */
	private void applyEquipment(int waypoint, boolean drawMain) {
		if (waypoint > 0) {
			int spriteId = GameCanvas.lookupWeaponValue(waypoint, 1);
			if (spriteId == -1
					|| (GameCanvas.cursorSprite = MenuController
						.findWidget(9, spriteId)) == null) { return; }

			GameCanvas.cursorSprite.setPalette(GameCanvas
				.lookupWeaponValue(waypoint, 2));
			GameCanvas.cursorSprite.setFrame(GameCanvas
				.lookupWeaponValue(waypoint, 3));

			int animIdx = view.getAnimation() - 2;

			if (drawMain) {
				GameCanvas.cursorSprite.drawFrame(Display2.graphics, animIdx,
					view.getFrame(), view.x, view.y, view.transform);
				applyFx(waypoint, 4);
				applyFx(waypoint, 5);
				applyFx(waypoint, 6);
			} else {
				// second half of a double-length animation is drawn with the frame offset by the stride
				if (GameCanvas.cursorSprite.getModuleFrame(animIdx) > view.getFrameCount()
						&& GameCanvas.cursorSprite.getModuleFrame(animIdx) == view.getFrameCount() << 1) {
					GameCanvas.cursorSprite.drawFrame(Display2.graphics,
						animIdx, view.getFrame() + view.getFrameCount(),
						view.x, view.y, view.transform);
				}
			}
		}
	}

	/**
	 * The column value is an animation offset added to the weapon's animation index. It is drawn
	 * from sheet spriteId + 1, which unlinkFromLayer registered, and -1 in the column skips the
	 * overlay.
	 */
	private void applyFx(int waypoint, int fxColumn) {
		int spriteId = GameCanvas.lookupWeaponValue(waypoint, 1);
		Actor.counter = GameCanvas.lookupWeaponValue(waypoint, fxColumn);

		if (Actor.counter != -1
				&& (GameCanvas.cursorSprite = MenuController.findWidget(9,
					spriteId + 1)) != null) {
			GameCanvas.cursorSprite.drawFrame(Display2.graphics,
				Actor.counter + (view.getAnimation() - 2),
				view.getFrame(), view.x, view.y, view.transform);
		}
	}
}
