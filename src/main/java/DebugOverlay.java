/*
 * Developer overlay driven from the game loop. handleKeys watches polled key codes for fixed
 * sequences that switch the overlay, a settings menu and an info panel on and off; while the menu
 * is open it reads a second key to move the selection or flip a flag. render draws either the menu
 * or a panel of '|'-separated readings, which the append helpers build and drawLines lays out,
 * then clears the per-slot timing totals. Timing slots are filled between renders by
 * beginSegment/endSegment pairs, and tickTraffic rolls per-second traffic counts. beginSegment,
 * endSegment, render, dumpTraffic and tickTraffic do nothing while enabled is false.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Debug overlay toggled by key sequences. Shows timing, memory, queue,
 * traffic and frame rate information.
 */
public final class DebugOverlay {
	// Key sequences
	private static int[] enableKeySequence = { 15, 15, 12, 7 }; // enable toggle sequence
	private static int[] menuKeySequence = { 17, 6 }; // menu toggle
	private static int[] infoKeySequence = { 16, 6 }; // info overlay toggle
	private static int[] resetKeySequence = { 16, 7 }; // message counter reset

	// Menu strings
	private static final String[] itemLabels = {
	"内存",
	"耗时",
	"消息",
	"流量",
	"帧数",
	"物理层",
	"碰撞框",
	"声音测试(0键)" };

	// State flags
	public static boolean enabled = false;
	/**
	 * render gives menuOpen priority over infoOverlayOn; the other flags choose which readings the
	 * info panel includes.
	 */
	private static boolean menuOpen = false;
	private static boolean infoOverlayOn = false;
	private static boolean memoryInfoOn = false;
	private static boolean tpsInfoOn = false;
	private static boolean queueInfoOn = false;
	private static boolean trafficInfoOn = false;
	private static boolean fpsInfoOn = false;
	public static boolean boxesOn = false;
	public static boolean pathsOn = false;
	public static boolean reservedFlag = false;

	/**
	 * render stores this and drawLines draws with it, so drawLines only works after render has set
	 * it.
	 */
	private static Graphics graphics;
	private static String lastText;

	private static int enableKeyIndex = 0;
	private static int infoKeyIndex = 0;
	private static int menuKeyIndex = 0;
	private static int menuSelection = 0;
	private static int resetKeyIndex = 0;
	/**
	 * Timing slots: segmentTimes[i][0] holds the start time of slot i and [1] its last duration,
	 * while segmentTotals and segmentCounts sum durations and calls since the previous render.
	 * Slot indexes must stay below maxSegments (40).
	 */
	private static int maxSegments = 40;
	private static long[][] segmentTimes = new long[maxSegments][2];
	private static String[] segmentNames = new String[maxSegments];
	private static int[] segmentCounts = new int[maxSegments];
	private static long[] segmentTotals = new long[maxSegments];
	/**
	 * Timestamps of the previous panel refresh, which turn wall-clock gaps into the tpsTime and
	 * FPS readings.
	 */
	private static long tpsStartTime;
	private static long lastFrameTime = 0L;
	private static long totalFrameTime = 0L;
	private static LinkedQueue sListMsgs = new LinkedQueue();
	private static LinkedQueue gListMsgs = new LinkedQueue();
	private static LinkedQueue sPortMsgs = new LinkedQueue();
	private static LinkedQueue gPortMsgs = new LinkedQueue();

	/**
	 * Traffic totals shown by the panel; completing the reset sequence zeroes all four.
	 */
	private static int smSize = 0;
	private static int gmSize = 0;
	private static int smCount = 0;
	private static int gmCount = 0;
	/**
	 * Per-second in/out counts: tickTraffic moves the current pair into the last pair every 1000
	 * ms and keeps the highest combined count together with its log.
	 */
	private static int curInCount;
	private static int curOutCount;
	private static int lastInCount;
	private static int lastOutCount;
	private static int peakCount;
	private static String curLog;
	private static String peakLog;
	private static int trafficBytes;
	/**
	 * dumpTraffic reads index i as the hit count for type i and index i + 6024 as its byte total,
	 * so each array needs 12048 entries; the Neg array holds the same data for type -i.
	 */
	private static int[] hitCountsByType;
	private static int[] hitCountsByNegType;
	private static int elapsedMs;
	private static String extraLog = "";

	public static void handleKeys() {
		int key;
		// The enable sequence is checked before enabled is tested, so it works while the overlay
		// is off. A matching key advances the index. Any other real key restarts it and is not
		// rechecked as a first key, so 15,15,15,12,7 does not toggle. A result of -1 (no key)
		// leaves progress unchanged.
		if ((key = Display2.pollKey()) == enableKeySequence[enableKeyIndex]) {
			if (++enableKeyIndex == enableKeySequence.length) {
				enabled = !enabled;
				enableKeyIndex = 0;
			}
		} else if (key != -1) {
			enableKeyIndex = 0;
		}

		if (enabled) {
			// All three sequences see the same key. A final key 6 completes the info toggle after
			// 16 and the menu toggle after 17, and 16 followed by 7 completes the reset.
			if (key == infoKeySequence[infoKeyIndex]) {
				if (++infoKeyIndex == infoKeySequence.length) {
					infoOverlayOn = !infoOverlayOn;
					infoKeyIndex = 0;
				}
			} else if (key != -1) {
				infoKeyIndex = 0;
			}

			if (key == menuKeySequence[menuKeyIndex]) {
				if (++menuKeyIndex == menuKeySequence.length) {
					menuOpen = !menuOpen;
					// Opening or closing the menu restarts the selection at the first item.
					menuSelection = 0;
					menuKeyIndex = 0;
				}
			} else if (key != -1) {
				menuKeyIndex = 0;
			}

			if (key == resetKeySequence[resetKeyIndex]) {
				if (++resetKeyIndex == menuKeySequence.length) {
					smSize = 0;
					gmSize = 0;
					smCount = 0;
					gmCount = 0;
					resetKeyIndex = 0;
				}
			} else if (key != -1) {
				resetKeyIndex = 0;
			}
		}

		if (!enabled) {
			return;
		}

		if (enabled) {
			// A second poll supplies the menu key, separate from the key matched against the
			// sequences above.
			int currentKey = Display2.pollKey();
			if (menuOpen) {
				if (currentKey == 5
					|| currentKey == 18
					|| currentKey == 11) {
					int selection = menuSelection;
					// Selections 0 to 6 map to the same flags isOn reads, and any other selection
					// leaves every flag unchanged.
					boolean value = !isOn(menuSelection);
					switch (selection) {
						case 0 :
							memoryInfoOn = value;
							break;
						case 1 :
							tpsInfoOn = value;
							break;
						case 2 :
							queueInfoOn = value;
							break;
						case 3 :
							trafficInfoOn = value;
							break;
						case 4 :
							fpsInfoOn = value;
							break;
						case 5 :
							boxesOn = value;
							break;
						case 6 :
							pathsOn = value;
							break;
					}
				} else if (currentKey == 19) {
					menuOpen = !menuOpen;
				} else if (
					currentKey == 1
						|| currentKey == 8
						|| currentKey == 3
						|| currentKey == 10) {
					// Moving up from item 0 wraps to the last label, and moving down past the last
					// wraps to 0; with eight labels, going up from 0 gives 7.
					if (--menuSelection < 0) {
						menuSelection = itemLabels.length - 1;
					}
				} else if (
					currentKey == 2
						|| currentKey == 14
						|| currentKey == 4
						|| currentKey == 12) {
					if (++menuSelection >= itemLabels.length) {
						menuSelection = 0;
					}
				}

				if (currentKey != -1) {
					Display2.clearKeyState();
				}
			}
		}
	}

	public static void render(Graphics g) {
		if (!enabled) {
			return;
		}

		graphics = g;
		if (menuOpen) {
			if (enabled) {
				// The menu covers a fixed 176x220 area with rows 15 pixels apart, so the eighth
				// label starts at y=105.
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				for (int i = 0; i < itemLabels.length; i++) {
					graphics.setColor(i == menuSelection ? 0xFF0000 : 0xFFFFFF);
					graphics.drawString(
						i
							+ " "
							+ itemLabels[i]
							+ ":"
							+ (isOn(i) ? "开" : "关"),
						50,
						i * 15,
						0);
				}
			}
		} else if (infoOverlayOn) {
			// Each append helper returns its input plus '|'-terminated entries when its flag is
			// set. The panel order is therefore timing, FPS, queues, traffic, memory, then
			// extraLog, ended by the '\n' that drawLines needs.
			String display = "";
			lastText = "";
			lastText = display = appendTpsInfo(display);
			if (enabled && fpsInfoOn) {
				// On entry lastFrameTime holds the previous refresh time and here becomes the gap,
				// so a 50 ms gap shows 1000/50 = 20. The average divides total time by
				// Display2.frameCounter, so 2000 ms over 40 frames gives 1000/50 = 20. Both values
				// reset while frameCounter is 0.
				lastFrameTime = System.currentTimeMillis() - lastFrameTime;
				totalFrameTime += lastFrameTime;
				if (Display2.frameCounter == 0) {
					lastFrameTime = 0L;
					totalFrameTime = 0L;
				}

				if (lastFrameTime != 0L) {
					display += " curFPS:"
						+ Thread.activeCount()
						+ "-"
						+ 1000L
							/ lastFrameTime
						+ '|';
				}

				if (totalFrameTime != 0L && Display2.frameCounter != 0) {
					display += "aveFPS:"
						+ 1000L
							/ (totalFrameTime / Display2.frameCounter)
						+ '|';
				}

				// Store this refresh time for the next gap; this happens only while FPS display is
				// on.
				lastFrameTime = System.currentTimeMillis();
			}

			lastText = display = appendQueueInfo(display);
			if (enabled && trafficInfoOn) {
				display += "SMTotal:" + smCount+'|';
				display += "SMTSize:" + smSize+'|';
				display += "GMTotal:" + gmCount+'|';
				display += "GMTSize:" + gmSize+'|';
			}

			lastText = display = appendMemoryInfo(display);
			lastText = display += extraLog +'\n';
			drawLines(lastText);
		}

		// This runs after every enabled render, whether or not anything was drawn, so the next
		// readings cover only segments timed after this call.
		resetSegments();
	}

	/**
	 * Maps a menu index to its flag; indexes without a flag, such as 7, report off.
	 */
	private static boolean isOn(int index) {
		switch (index) {
			case 0 :
				return memoryInfoOn;
			case 1 :
				return tpsInfoOn;
			case 2 :
				return queueInfoOn;
			case 3 :
				return trafficInfoOn;
			case 4 :
				return fpsInfoOn;
			case 5 :
				return boxesOn;
			case 6 :
				return pathsOn;
			default :
				return false;
		}
	}

	// Draws '|'-separated entries in two columns; '\n' starts a new row
	private static void drawLines(String text) {
		// col counts cells: even cells go at x 0 and odd cells at x 88, and each pair of cells
		// shares a row placed col/2 * 15 pixels down.
		int col = 0;
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xFF00);
		while (text.length() != 0) {
			int pipe = text.indexOf('|');
			int newline = text.indexOf('\n');
			// An entry ending at '|' fills one cell. Callers must end the text with '\n', as
			// render does, and nothing may follow the last newline, because once no newline
			// remains neither branch shortens the text.
			if (pipe != -1 && pipe < newline) {
				graphics.drawSubstring(
					text,
					0,
					pipe,
					col % 2 == 1 ? 88 : 0,
					col / 2 * 15,
					0);
				text = text.substring(pipe + 1, text.length());
				col++;
			} else {
				if (newline != -1) {
					// Round col up to an even cell so the line starts a new row, e.g. 3 becomes 4
					// and 4 stays 4; the line then takes both cells of that row.
					col = col + 1 >> 1 << 1;
					graphics.drawSubstring(
						text,
						0,
						newline,
						col % 2 == 1 ? 88 : 0,
						col / 2 * 15,
						0);
					text = text.substring(newline + 1, text.length());
					col += 2;
				}
			}
		}
	}

	private static void resetSegments() {
		if (!enabled) {
			return;
		}
		for (int i = 0; i < maxSegments; i++) {
			segmentTotals[i] = 0;
			segmentCounts[i] = 0;
		}
	}

	public static void beginSegment(int index, String label) {
		if (!enabled) {
			return;
		}
		// index must be below 40. The label is cut to six characters plus ':', so "physics" is
		// stored as "physic:".
		segmentTimes[index][0] = System.currentTimeMillis();
		segmentNames[index] =
			(label.length() > 6 ? label.substring(0, 6) : label) + ":";
	}

	public static void endSegment(int index) {
		if (!enabled) {
			return;
		}
		// Must follow beginSegment for the same index, whose stored start time the duration is
		// measured from.
		segmentTimes[index][1] =
			System.currentTimeMillis() - segmentTimes[index][0];
		segmentCounts[index]++;
		segmentTotals[index] += segmentTimes[index][1];
	}

	private static String appendTpsInfo(String current) {
		if (enabled && tpsInfoOn) {
			// Lists named slots 0 to 18, each as index_name, then the total ms, then the call
			// count.
			for (int i = 0; i < 19; i++) {
				if (segmentNames[i] != null) {
					current += i
						+ "_"
						+ segmentNames[i]
						+ segmentTotals[i]
						+ "_"
						+ segmentCounts[i]
						+ '|';
				}
			}

			// tpsTime is the number of ms since the previous call made while timing display was
			// on; the first reading counts from 0.
			tpsStartTime = System.currentTimeMillis() - tpsStartTime;
			current += "tpsTime:" + tpsStartTime+'|';
			current += "count:" + 100 + "/" + Display2.frameCounter+'|';
			tpsStartTime = System.currentTimeMillis();
		}
		return current;
	}

	private static String appendMemoryInfo(String current) {
		if (enabled && memoryInfoOn) {
			// Lists the average ms per call for each slot timed since the previous render.
			for (int i = 0; i < 20; i++) {
				if (segmentNames[i] != null && segmentCounts[i] != 0) {
					current += i
						+ segmentNames[i]
						+ (segmentTotals[i] / segmentCounts[i])+'|';
				}
			}
			// Heap figures are in bytes, and usedM is total minus free at this moment.
			long total = Runtime.getRuntime().totalMemory();
			long free = Runtime.getRuntime().freeMemory();
			current += "totalM:" + total+'|';
			current += "freeM:" + free+'|';
			current = current + ("usedM:" + (total - free)+'|');
		}
		return current;
	}

	private static String appendQueueInfo(String current) {
		if (enabled && queueInfoOn) {
			// Queue sizes are read only while Display2.connection exists, and each session queue
			// is also null-checked on its own.
			if (Display2.connection != null) {
				if (Display2.connection.packetQueue != null) {
					current += "SListSize:"
						+ Display2.connection.packetQueue.size
						 +'|';
				}
				if (ServerConnection.session != null && ServerConnection.session.urgentQueue != null) {
					current += "SListSize:"
						+ ServerConnection.session.urgentQueue.size
						 +'|';
				}
				if (ServerConnection.session != null && ServerConnection.session.normalQueue != null) {
					current += "SListSize:"
						+ ServerConnection.session.normalQueue.size
						 +'|';
				}
				if (ServerConnection.session != null && ServerConnection.session.lowQueue != null) {
					current += "SListSize:"
						+ ServerConnection.session.lowQueue.size
						 +'|';
				}
				
			}
			if (sListMsgs != null) {
				for (int i = 0; i < sListMsgs.size; i++) {
					current += "SListMsg"
						+ i
						+ ":"
						+ sListMsgs.getAt(i).toString()+'|';
				}
			}
			if (sListMsgs != null) {
				for (int i = 0; i < gListMsgs.size; i++) {
					current += "GListMsg"
						+ i
						+ ":"
						+ gListMsgs.getAt(i).toString()+'|';
				}
			}
			if (sPortMsgs != null) {
				for (int i = 0; i < sPortMsgs.size; i++) {
					current += "SPortMsg"
						+ i
						+ ":"
						+ sPortMsgs.getAt(i).toString()+'|';
				}
			}
			if (sListMsgs != null) {
				for (int i = 0; i < gPortMsgs.size; i++) {
					current += "GPortMsg"
						+ i
						+ ":"
						+ gPortMsgs.getAt(i).toString()+'|';
				}
			}
		}
		return current;
	}

	/**
	 * Prints whole-game totals in bytes and in bytes shifted right by 10, so 5000 B prints as 4
	 * KB. It then prints one line for each type id from -6023 to 6023 that has hits.
	 */
	public static void dumpTraffic() {
		if (enabled && trafficInfoOn) {
			if (hitCountsByType == null) {
				return;
			} else {
				Display2.printLine(
					"The traffic of this whole game is "
						 + trafficBytes
						+ " B,"
						+ (trafficBytes >> 10)
						+ " KB.");
				 Display2
					.printLine("---------------------------------------------------------------");
				for (int i = 0; i < 6024; i++) {
					if (hitCountsByType[i] > 0) {
						Display2.printLine(
							"Type:"
								+ i
								+ " Hit:"
								+ hitCountsByType[i]
								+ " Flow:"
								+ hitCountsByType[i + 6024]
								+ " B");
					}
					if (hitCountsByNegType[i] > 0) {
						Display2.printLine(
							"Type:"
								+ -i
								+ " Hit:"
								+ hitCountsByNegType[i]
								+ " Flow:"
								+ hitCountsByNegType[i + 6024]
								+ " B");
					}
				}
				 Display2
					.printLine("---------------------------------------------------------------");
				return;
			}
		} else {
			return;
		}
	}

	public static void tickTraffic() {
		if (enabled && trafficInfoOn) {
			// frameDelta is added on each call. On reaching 1000 ms, 1000 is subtracted so the
			// overshoot carries over; for example, 1030 leaves 30 toward the next second.
			if ((elapsedMs += Display2.frameDelta) >= 1000) {
				elapsedMs -= 1000;
				if (!enabled || !trafficInfoOn) {
					return;
				}
				// Keeps the highest combined count of any one-second window and the log from that
				// window.
				if (peakCount < curInCount + curOutCount) {
					peakCount = curInCount + curOutCount;
					peakLog = curLog;
				}
				lastInCount = curInCount;
				lastOutCount = curOutCount;
				curInCount = curOutCount = 0;
				curLog = "";
			}
		} else {
			return;
		}
	}

	/**
	 * Builds, for example, "Error Code: 7 !" for code 7.
	 */
	public static String errorText(int code) {
		return new StringBuffer().append( "Error Code: ")
			.append(code)
			.append( " !")
			.toString();
	}
}
