/*
 * Checks GameMap's script interpreter and its sprite collision. The script tests assemble bytecode
 * by hand with S, v, t and code. run swaps that bytecode into the static scriptData as script 1,
 * beside the shipped script 0, runs one pass on a new map, and returns the frame whose short slots
 * are checked. The collision tests move copies of the shipped level's player with moveSprite and
 * check the ORed result bits, the end position and the zeroed speed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameMapTest {

	/**
	 * Built once by setUp and shared. The collision tests only move copies of its player sprite.
	 */
	private static GameMap level;
	private static Sprite player;

	/**
	 * Starting and running script 0 once builds the level, and the first sprite of layer 2 is then
	 * taken as the player.
	 */
	@BeforeClass
	public static void setUp() {
		TestSupport.init();
		level = new GameMap();
		level.initScripts();
		level.loadScripts(null, null);
		level.startScript(0, 0);
		level.runScript();
		player = level.layerSprites[2][0];
	}

	// script building: S(i) names slot i of the running frame, v(x) an immediate, t(s) an inline string

	private static final int S = 0x80;

	/**
	 * A value in -128..127 takes 0xC0 and one byte; a wider value takes 0xD0 and two big-endian
	 * bytes, so v(1000) is D0 03 E8.
	 */
	private static byte[] v(int x) {
		return x >= -128 && x < 128 ? new byte[] { (byte) 0xC0, (byte) x } : new byte[] { (byte) 0xD0, (byte) (x >> 8), (byte) x };
	}

	/**
	 * The high bits of the length are ORed into 0xC0 and the low byte follows, so "ab" becomes C0
	 * 02 'a' 'b'.
	 */
	private static byte[] t(String s) {
		byte[] b = s.getBytes();
		byte[] r = new byte[b.length + 2];
		r[0] = (byte) (0xC0 | b.length >> 8);
		r[1] = (byte) b.length;
		System.arraycopy(b, 0, r, 2, b.length);
		return r;
	}

	// Integers are single bytes, arrays are copied; the trailer makes it script 1 with 16 slots and 3 strings.
	private static byte[] code(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof byte[]) {
				out.write((byte[]) p, 0, ((byte[]) p).length);
			} else {
				// write(int) keeps only the low 8 bits, so every opcode and every S | slot value
				// must fit in a byte.
				out.write(((Integer) p).intValue());
			}
		}
		out.write(1);
		out.write(16);
		out.write(3);
		return out.toByteArray();
	}

	/**
	 * Set by run, so a test can still read the globals, frames and strings of the map its script
	 * ran on.
	 */
	private GameMap map;

	// Starts code as script 1 on a fresh map (script 0 stays in place) and runs one pass; returns the frame.
	private short[] run(byte[] code) throws Exception {
		// The shipped table goes back in finally, so a failing script cannot leave later maps
		// built from test code.
		Field field = GameMap.class.getDeclaredField("scriptData");
		field.setAccessible(true);
		byte[][] shipped = (byte[][]) field.get(null);
		field.set(null, new byte[][] { shipped[0], code });
		try {
			map = new GameMap();
			map.initScripts();
			map.loadScripts(null, null);
			// The frame is taken before runScript, so its slots can still be read after the script
			// ends and its frame leaves scriptFrames.
			short[] frame = (short[]) map.startScript(1, 0)[0];
			map.runScript();
			return frame;
		} finally {
			field.set(null, shipped);
		}
	}

	/**
	 * Each slot is first given 5 by op 5 and then changed in place. Ops 0 to 3 give 6, 4, -5 and
	 * -6 (that is, ~5). Ops 6 and 7 shift -16 left and right by 2, giving -64 and -4.
	 */
	@Test
	public void unaryAssignmentAndShiftOps() throws Exception {
		short[] f = run(code(5, S | 7, v(5), 0, S | 7, 5, S | 8, v(5), 1, S | 8, 5, S | 9, v(5), 2, S | 9,
				5, S | 10, v(5), 3, S | 10, 5, S | 11, v(-16), 6, S | 11, v(2), 5, S | 12, v(-16), 7, S | 12, v(2),
				5, S | 14, v(1000), 5, S | 15, S | 14, 5, 2, v(9), 5, S | 13, v(-16), 8, S | 13, v(2), 20));
		assertEquals(6, f[7]);
		assertEquals(4, f[8]);
		assertEquals(-5, f[9]);
		assertEquals(-6, f[10]);
		assertEquals(-64, f[11]);
		assertEquals(-4, f[12]);
		assertEquals(1000, f[14]);
		assertEquals(1000, f[15]);
		// source 0 writes the globals
		assertEquals(9, map.scriptFrames[0][2]);
		// op 8 is the logical shift: 0xfff0 >>> 2 on 16 bits
		assertEquals("op 8", 0x3ffc, f[13]);
	}

	/**
	 * The expected values follow int arithmetic cut to 16 bits. 300 × 300 = 90000 is kept as its
	 * short value, -7 / 2 truncates to -3, and 6 and 3 give 2, 7 and 5 under ops 14 to 16. Op 17
	 * takes a flag and then a mask, so 0xf0 becomes 0xff and then 0x0f. The last add reads slots 7
	 * and 8 as its operands: 10 + 4.
	 */
	@Test
	public void arithmeticOps() throws Exception {
		short[] f = run(code(10, S | 7, v(7), v(3), 11, S | 8, v(7), v(3), 12, S | 9, v(300), v(300),
				13, S | 10, v(-7), v(2), 14, S | 11, v(6), v(3), 15, S | 12, v(6), v(3), 16, S | 13, v(6), v(3),
				5, S | 14, v(0xf0), 17, S | 14, v(1), v(0x0f), 17, S | 14, v(0), v(0xf0), 10, S | 15, S | 7, S | 8, 20));
		assertEquals(10, f[7]);
		assertEquals(4, f[8]);
		assertEquals((short) 90000, f[9]);
		assertEquals(-3, f[10]);
		assertEquals(2, f[11]);
		assertEquals(7, f[12]);
		assertEquals(5, f[13]);
		// set 0x0f, then clear 0xf0
		assertEquals(0x0f, f[14]);
		assertEquals(14, f[15]);
	}

	/**
	 * Op 42 leaves -1, 0 or 1 in slot 6. The target 12 is a byte offset: 42 and two immediates
	 * take 5 bytes, the jump op and v(12) bring that to 8, and 5, S | 7, v(1) take 4 more. So the
	 * jump lands on the closing op 20.
	 */
	@Test
	public void conditionalJumpsTestSlotSix() throws Exception {
		// taken[op - 26] for slot 6 = -1, 0, 1
		boolean[][] taken = { { true, true, true }, { false, true, false }, { true, false, true },
				{ false, false, true }, { true, true, false }, { true, false, false }, { false, true, true } };
		// Read by column, the table makes op 26 jump always, 27 on 0, 28 on non-zero, 29 on 1, 30
		// on -1 or 0, 31 on -1 and 32 on 0 or 1.
		for (int op = 26; op <= 32; ++op) {
			for (int d = -1; d <= 1; ++d) {
				// compare 5+d with 5; jump over "slot 7 = 1" to the end at 12
				short[] f = run(code(42, v(5 + d), v(5), op, v(12), 5, S | 7, v(1), 20));
				assertEquals(d, f[6]);
				assertEquals("op " + op + " on " + d, taken[op - 26][d + 1] ? 0 : 1, f[7]);
			}
		}
	}

	/**
	 * Op 33 keeps its count in slot 5 and holds the script one pass per count: 2, then 1, then 0,
	 * with slot 7 still unset. The fourth pass goes on, sets slot 7 and leaves slot 5 at -1. Op 20
	 * takes both the frame list and the string list from 3 to 2 only on the pass after that.
	 */
	@Test
	public void waitCountsDownAndEndPopsOnALaterPass() throws Exception {
		short[] f = run(code(33, v(2), 5, S | 7, v(1), 20));
		assertEquals(2, f[5]);
		map.runScript();
		assertEquals(1, f[5]);
		map.runScript();
		assertEquals(0, f[5]);
		assertEquals(0, f[7]);
		map.runScript();
		assertEquals(1, f[7]);
		assertEquals(-1, f[5]);
		assertEquals(3, map.scriptFrames.length);
		map.runScript();
		assertEquals(2, map.scriptFrames.length);
		assertEquals(2, map.scriptStrings.length);
	}

	/**
	 * The script's strings sit in scriptStrings[2], apart from its short slots. Op 57 sets string
	 * 0, 59 appends to it, and 60 writes -42 as text into string 1. Op 58 leaves compareTo of
	 * strings 0 and 2 in slot 6, which is 'a' - 'z' for "abcd" and "z".
	 */
	@Test
	public void stringOps() throws Exception {
		short[] f = run(code(57, S | 0, t("ab"), 59, S | 0, t("cd"), 60, S | 1, v(-42), 61, v(2), v(1), t("z"),
				58, S | 0, S | 2, 20));
		assertArrayEquals(new String[] { "abcd", "-42", "z" }, map.scriptStrings[2]);
		assertEquals("abcd".compareTo("z"), f[6]);
	}

	/**
	 * Op 28 jumps to offset 16, the closing op, once global 2 is not 0. Before that, 5 sets global
	 * 2 to 1 and op 44 starts script 1 again, putting its result in slot 6. The result 3 is the
	 * new frame's index in scriptFrames, and that frame's slot 1 equals slot 1 of this frame.
	 */
	@Test
	public void aStartedScriptsResultIsItsFrame() throws Exception {
		// only while global 2 is 0: set it, then start script 1 again
		short[] f = run(code(42, 2, v(0), 28, v(16), 5, 2, v(1), 44, v(1), v(0), 20));
		assertEquals(3, f[6]);
		assertEquals(f[1], map.scriptFrames[3][1]);
	}

	@Test
	public void aChoiceListKeepsBothHeaderStrings() throws Exception {
		// Op 64 puts the title, the text and both options into string list 0, not the running
		// script's list. Its operands 2 and 7 go to globals 4 and 2.
		run(code(64, v(2), v(7), t("title"), t("text"), t("yes"), t("no"), 20));
		assertArrayEquals(new String[] { "title", "text", "yes", "no" }, map.scriptStrings[0]);
		assertEquals(2, map.scriptFrames[0][4]);
		assertEquals(7, map.scriptFrames[0][2]);
	}

	// tile effects

	@Test
	public void anEffectGivesItsWholeFootprintItsOwnType() {
		// ground is type 1
		GameMap map = TestSupport.effectMap(new int[] { 0 });
		// With config list {0}, tiles (1, 1) and (2, 1) take the effect's type 2, and (3, 1) keeps
		// the ground type.
		assertEquals(2, map.getTileType(1, 1));
		assertEquals(2, map.getTileType(2, 1));
		assertEquals(1, map.getTileType(3, 1));
	}

	@Test
	public void aMapWithAnotherGraphicsConfigLoadsTheSameTileAttributesAgain() {
		// A second config, 1, still leaves tile (1, 1) at type 2.
		GameMap map = TestSupport.effectMap(new int[] { 0, 1 });
		assertEquals(2, map.getTileType(1, 1));
	}

	// moving a copy of the player on the shipped level

	private static Sprite at(int x, int y) {
		// Positions are 8.8 fixed point, so x << 8 is whole pixel x. Working on a copy leaves the
		// shared player untouched.
		Sprite s = player.copy();
		s.setPosition(x << 8, y << 8);
		return s;
	}

	/**
	 * The speed is set only once, and the result bits of all the calls are ORed, so a bit from any
	 * single call shows.
	 */
	private static int move(Sprite s, int velX, int velY, int calls) {
		s.velX = velX;
		s.velY = velY;
		int result = 0;
		for (int i = 0; i < calls; ++i) {
			result |= level.moveSprite(s, -1, false);
		}
		return result;
	}

	@Test
	public void fallingLandsOnSolidGround() {
		// Moving 3 pixels a call from y 201, the body needs about 8 of the 12 calls to reach the
		// ground at 224. Bit 0x2 marks the landing.
		Sprite s = at(56, 201);
		assertEquals(0x2, move(s, 0, 3 << 8, 12));
		assertEquals(224 << 8, s.posY);
		assertEquals(56 << 8, s.posX);
		assertEquals(0, s.velY);
	}

	@Test
	public void walkingIntoTheStepGivesAWall() {
		// the step spans x 192..223; the body spans x-5..x+4
		Sprite s = at(170, 224);
		// Moving right stops at 187, where the right edge x + 4 is 191, just short of 192, with
		// bit 0x8. Moving left stops at 229, where x - 5 is 224, just past 223, with bit 0x4.
		assertEquals(0x8, move(s, 2 << 8, 0, 15));
		assertEquals(187 << 8, s.posX);
		assertEquals(0, s.velX);
		assertEquals(224 << 8, s.posY);
		s = at(250, 224);
		assertEquals(0x4, move(s, -2 << 8, 0, 15));
		assertEquals(229 << 8, s.posX);
	}

	@Test
	public void jumpingIntoTheCeilingBlock() {
		// the block's bottom is y 112, the body's top y-24
		Sprite s = at(520, 150);
		// The body's top, y - 24, meets the bottom of the block (112) at y 136, and bit 0x80 marks
		// the hit.
		assertEquals(0x80, move(s, 0, -4 << 8, 8));
		assertEquals(136 << 8, s.posY);
		assertEquals(0, s.velY);
	}

	@Test
	public void oneWayPlatformHoldsFromAboveOnlyAndCatchesTheHandFromBelow() {
		// the platform's top is y 176
		Sprite s = at(392, 166);
		assertEquals(0x2, move(s, 0, 3 << 8, 8));
		assertEquals(176 << 8, s.posY);
		s = at(392, 216);
		// Rising 4 pixels a call, 15 calls take y from 216 to 156 with no bits set and the speed
		// unchanged, so the platform lets the body through from below.
		assertEquals(0, move(s, 0, -4 << 8, 15));
		assertEquals(156 << 8, s.posY);
		assertEquals(-4 << 8, s.velY);
		s = at(392, 196);
		assertEquals(0x20, move(s, 0, 3 << 8, 4));
		assertEquals("hanging by the hand", (176 + 24) << 8, s.posY);
	}

	@Test
	public void handOverTheWallTopGivesTheLedgeBit() {
		// body x 662..671 clears the wall at 672, the hand (x 672..675, y-28..y-25) does not
		Sprite s = at(667, 160);
		// Falling from 160, the hand lands on the wall top with bit 0x10 and no sideways push. The
		// body stops at 184, where the hand's bottom, y - 25, is 159.
		int result = move(s, 0, 3 << 8, 10);
		assertEquals(0x10, result);
		assertEquals("hand resting on the wall top", (160 + 24) << 8, s.posY);
		assertEquals(0, s.velY);
		assertEquals(667 << 8, s.posX);
	}
}
