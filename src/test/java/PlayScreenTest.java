/*
 * Drives the play screen through Driver and TestSupport frame by frame and key by key, reading its
 * private fields state, attackType, portraitSprite, flagSprite, quitPrompt and phase by
 * reflection. setUp opens screen 6 on fresh defaults, keeps the loaded GameMap and its selected
 * sprite as the player, and runs three frames before each test. Most checks poll position,
 * sub-state, sequence or frame under a frame limit, so a level that never gets there fails instead
 * of hanging. Platform.paused and Platform.quitRequested are static, so tearDown clears them for
 * the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The level as a player meets it: script 0 sets it up, keys move the player, guards are hit and
 * fall in attack scenes, the dialog and story text show and close, pause and the quit prompt.
 */
public class PlayScreenTest {

	private PlayScreen play;
	private GameMap level;
	private Sprite player;

	@Before
	public void setUp() {
		TestSupport.init();
		Driver.start();
		TestSupport.call(MainCanvas.class, "initDefaults");
		play = (PlayScreen) Driver.open(6);
		level = (GameMap) TestSupport.get(play, "level");
		player = level.selectedSprite;
		Driver.frames(3);
	}

	@After
	public void tearDown() {
		Platform.quitRequested = false;
		Platform.paused = false;
	}

	private int state() {
		return TestSupport.getInt(play, "state");
	}

	private static boolean flag(Sprite sprite, int bits) {
		// Tests bits of the sprite's first scratch int; the attack scene sets 256 on the guard it
		// takes.
		return (sprite.scratchInts[0] & bits) != 0;
	}

	// Puts the player dx pixels from the guard on the ground, both facing right and at rest.
	private Sprite guardAt(int dx) {
		Sprite guard = level.layerSprites[1][0];
		guard.cycle = 0;
		guard.setPosition(100 << 8, 224 << 8);
		player.setPosition((100 - dx) << 8, 224 << 8);
		// Two frames run after the moves so that checks start from the placed positions.
		Driver.frames(2);
		return guard;
	}

	@Test
	public void scriptZeroLoadsTheLevelItsSpritesAndThePlayer() {
		assertEquals(48, level.columns);
		assertEquals(16, level.rows);
		// 768 / 48 gives 16-pixel tiles, which the positions below use: row 14 starts at y 224.
		assertEquals(768, level.mapPixelWidth);
		assertEquals(1, level.getTileType(12, 12));
		assertEquals(2, level.getTileType(24, 11));
		assertEquals(0, level.getTileType(0, 0));
		assertTrue(level.getLayer(0) != null);
		assertEquals(0, player.group);
		assertTrue(player == level.layerSprites[2][0]);
		// column 3, row 13: centred at x 56, feet on the top of row 14
		assertEquals(56 << 8, player.posX);
		assertEquals(224 << 8, player.posY);
		assertEquals(224, player.screenY);
		assertEquals(2, player.layer);
		// flags -4: not mirrored, cycle -1; flags -1: mirrored, cycle -1
		Sprite[] guards = level.layerSprites[1];
		assertEquals(2, guards.length);
		assertEquals(1, guards[0].group);
		// Compared as {posX, posY, transform, directionX, cycle}; the mirrored guard has transform
		// 2 and directionX −1.
		assertArrayEquals(new int[] { 280 << 8, 224 << 8, 0, 1, -1 }, new int[] { guards[0].posX, guards[0].posY, guards[0].transform, guards[0].directionX, guards[0].cycle });
		assertArrayEquals(new int[] { 600 << 8, 224 << 8, 2, -1, -1 }, new int[] { guards[1].posX, guards[1].posY, guards[1].transform, guards[1].directionX, guards[1].cycle });
		assertEquals(9, level.layerSprites[0][0].group);
		int groups = 0;
		// One bit per group is ORed in, so several sprites of one group count once.
		for (int i = 0; i < level.layerSprites[3].length; ++i) {
			groups |= 1 << level.layerSprites[3][i].group;
		}
		assertEquals("idle, hazard and dropper", (1 << 4) | (1 << 8) | (1 << 11), groups);
		assertEquals(0, state());
	}

	@Test
	public void hidingPausesThePlayAndShowingDropsKeysHeldAcrossIt() {
		Driver.settle();
		// The key is pressed and never released before hiding, so only the show can drop it.
		TestSupport.canvas().keyPressed(Driver.RIGHT);
		TestSupport.canvas().hideNotify();
		TestSupport.canvas().showNotify();
		int x = player.posX;
		Driver.frames(5);
		// Hiding paused play, so five frames move nothing; the right soft key resumes it.
		assertTrue(Platform.paused);
		assertEquals(x, player.posX);
		Driver.press(Driver.RIGHT_SOFT);
		assertFalse(Platform.paused);
		Driver.frames(5);
		assertEquals("the key held across the pause is not held after it", x, player.posX);
	}

	@Test
	public void keysWalkTurnJumpAndCrouchThePlayerAndTheCameraFollows() {
		int x = player.posX;
		// Held for ten frames, walking moves the player and scrolls layer 0 with it.
		Driver.hold(Driver.RIGHT, 10);
		assertTrue(player.posX > x);
		assertTrue(level.getLayer(0).scrollX > 0);
		Driver.hold(Driver.LEFT, 3);
		assertEquals("facing left mirrors the player", 2, player.transform);
		assertTrue(player.directionX < 0);
		Driver.frames(3);
		Driver.press(Driver.UP);
		Driver.frames(3);
		assertTrue("jumps", player.screenY < 224 - 20);
		Driver.frames(25);
		assertEquals("lands", 224, player.screenY);
		Driver.press(Driver.DOWN);
		Driver.frames(1);
		assertEquals("crouches", 4, player.sequence);
		// Crouching uses sequence 4, whose first shape is 14 pixels tall.
		assertEquals(14, player.currentShapes.getHeight(0));
	}

	@Test
	public void anAttackInReachHitsTheGuard() {
		// At 22 pixels the guard is in reach of a plain hit but, as the state check shows, too far
		// for a scene.
		Sprite guard = guardAt(22);
		Driver.press(Driver.FIRE);
		assertEquals("no scene out of its range", 0, state());
		Driver.frames(4);
		// Four frames later the guard shows the hit: a negative first scratch byte and sub-state
		// 7.
		assertTrue(guard.scratchBytes[0] < 0);
		assertEquals(7, guard.subState);
	}

	@Test
	public void fireBesideAGuardRunsAnAttackSceneThatFellsIt() {
		// At 6 pixels the same key starts state 1, the attack scene, with attack type 25.
		Sprite guard = guardAt(6);
		Driver.press(Driver.FIRE);
		Driver.frame();
		assertEquals(1, state());
		assertEquals(25, ((Byte) TestSupport.get(play, "attackType")).intValue());
		assertTrue(flag(guard, 256));
		int ticks = 0;
		// Capped at 400 frames, so a scene that never ends fails the bound check instead of
		// hanging.
		for (; state() == 1 && ticks < 400; ++ticks) {
			Driver.frame();
		}
		assertTrue("the scene plays out its steps, " + ticks + " ticks", ticks > 72 && ticks < 120);
		Driver.frames(15);
		assertEquals("the guard falls", 10, guard.subState);
		int[] lying = guard.getPartBounds();
		// Lying means the part bounds are wider than tall and end on the sprite's origin line: y +
		// height is 0.
		assertTrue("and lies on the ground", lying[2] > lying[3] && lying[1] + lying[3] == 0);
	}

	@Test
	public void theDialogAndTheStoryTextShowAndClose() {
		// Waits at most 80 frames for state 2, the dialog.
		for (int i = 0; i < 80 && state() != 2; ++i) {
			Driver.frame();
		}
		assertEquals(2, state());
		assertTrue(level.scriptStrings[0][0].startsWith("Guard the road"));
		Sprite portrait = (Sprite) TestSupport.get(play, "portraitSprite");
		assertEquals(3, portrait.sequence);
		assertEquals(1, portrait.frame);
		// Twelve frames pass before FIRE, and at most ten presses must close the dialog.
		Driver.frames(12);
		for (int i = 0; i < 10 && state() == 2; ++i) {
			Driver.press(Driver.FIRE);
		}
		assertEquals(0, state());
		assertEquals(0, level.scriptFrames[0][1]);
		for (int i = 0; i < 40 && state() != 3; ++i) {
			Driver.frame();
		}
		assertEquals(3, state());
		assertEquals("The Road", level.scriptStrings[0][0]);
		// State 3 shows the story text, and key '0' closes it within one frame.
		Driver.press('0');
		Driver.frame();
		assertEquals(0, state());
		Driver.frame();
		// One frame later the fade has been taken: −3 in scriptFrames[0][3].
		assertEquals("the fade was requested and taken", -3, level.scriptFrames[0][3]);
		assertEquals(0, level.scriptFrames[0][1]);
	}

	@Test
	public void aLevelWithoutTheFlagTemplatePlaysAndShowsTheDialog() {
		// the level's last active template, 14, is left out
		byte[][] shipped = GameMap.mapData;
		// Both the level bytes and the outer array are cloned, so the shared static
		// GameMap.mapData changes only inside the try and is restored even if open throws.
		byte[] level = (byte[]) shipped[0].clone();
		--level[Platform.readShort(level, 8)];
		GameMap.mapData = (byte[][]) shipped.clone();
		GameMap.mapData[0] = level;
		try {
			play = (PlayScreen) Driver.open(6);
		} finally {
			GameMap.mapData = shipped;
		}
		// With the template gone there is no flag sprite, yet the dialog still comes and twelve
		// more frames run with it.
		assertEquals(null, TestSupport.get(play, "flagSprite"));
		for (int i = 0; i < 80 && state() != 2; ++i) {
			Driver.frame();
		}
		assertEquals(2, state());
		Driver.frames(12);
	}

	@Test
	public void pauseFreezesThePlayAndTheQuitPromptAsksFirst() {
		// The right soft key toggles pause; five held RIGHT frames then leave the player in place.
		Driver.press(Driver.RIGHT_SOFT);
		assertTrue(Platform.paused);
		int x = player.posX;
		Driver.hold(Driver.RIGHT, 5);
		assertEquals(x, player.posX);
		Driver.press(Driver.RIGHT_SOFT);
		assertFalse(Platform.paused);
		// The left soft key opens the quit prompt and the right one closes it without pausing; two
		// left presses open and confirm it.
		Driver.press(Driver.LEFT_SOFT);
		assertTrue(((Boolean) TestSupport.get(play, "quitPrompt")).booleanValue());
		Driver.press(Driver.RIGHT_SOFT);
		assertFalse(((Boolean) TestSupport.get(play, "quitPrompt")).booleanValue());
		assertFalse(Platform.paused);
		Driver.press(Driver.LEFT_SOFT);
		Driver.press(Driver.LEFT_SOFT);
		assertTrue(Platform.quitRequested);
	}

	// Runs up to frames frames and tells whether the player's sub-state became subState.
	private boolean reaches(int subState, int frames) {
		for (int i = 0; i < frames; ++i) {
			// Checks after each frame and returns on the first match, so a sub-state held for a
			// single frame is still seen.
			Driver.frame();
			if (player.subState == subState) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void thePlayerHangsFromAPlatformRunsCrawlsAndClimbsAWallAndItsLedge() {
		// Under the one-way platform at columns 24-28, whose top is at y 176
		player.setPosition(410 << 8, 224 << 8);
		Driver.frames(3);
		// UP under the platform makes the player hang (5), and UP again starts the climb (22) to
		// its top at y 176, the top of row 11.
		Driver.press(Driver.UP);
		assertTrue("hangs from the platform", reaches(5, 20));
		Driver.press(Driver.UP);
		assertTrue(reaches(22, 3));
		Driver.frames(10);
		assertEquals("climbs onto it", 176, player.screenY);

		// A press and then a hold is the double tap that runs (21); DOWN then RIGHT crawls (13),
		// and UP stands (2).
		Driver.press(Driver.RIGHT);
		Driver.hold(Driver.RIGHT, 3);
		assertEquals("a double tap runs", 21, player.subState);
		Driver.frames(5);
		Driver.press(Driver.DOWN);
		Driver.hold(Driver.RIGHT, 4);
		assertEquals("crawls", 13, player.subState);
		Driver.frames(2);
		Driver.press(Driver.UP);
		Driver.frame();
		assertEquals("stands up", 2, player.subState);

		// Beside the tall wall at columns 42-43, whose top is at y 160
		player.setPosition(667 << 8, 224 << 8);
		Driver.frames(2);
		// UP stays held through both waits, climbing (9) and then hanging from the ledge (7); it
		// is released and pressed again to climb over (14).
		TestSupport.canvas().keyPressed(Driver.UP);
		assertTrue("climbs the wall", reaches(9, 20));
		assertTrue("hangs from its ledge", reaches(7, 20));
		TestSupport.canvas().keyReleased(Driver.UP);
		Driver.press(Driver.UP);
		assertTrue(reaches(14, 3));
		Driver.frames(10);
		assertEquals("stands on top", 160, player.screenY);
		// Column 42 starts at x 672, so the player ends on top of the wall, not beside it.
		assertTrue(player.screenX > 672);
	}

	@Test
	public void aGuardSeesAndStrikesThePlayer() {
		// The player stands 25 pixels ahead of the guard, which faces it.
		Sprite guard = guardAt(-25);
		int hit = -1;
		// Stops at the first frame with player sub-state 20; hit must be above 0, so the strike
		// may not come on the first frame.
		for (int i = 0; i < 60 && hit < 0; ++i) {
			Driver.frame();
			if (player.subState == 20) {
				hit = i;
			}
		}
		assertTrue("the guard struck", hit > 0);
		assertEquals("the alarm shows", 2, ((Sprite) TestSupport.get(play, "flagSprite")).frame);
		assertEquals("in red, with the cue mark above it", 0xe03030, Driver.pixel(10, 194));
		assertEquals(3, guard.subState);
	}

	@Test
	public void theFlowerGrassBirdAndRockReactToThePlayer() {
		// The bird is the first sprite of layer 0; the others are found in layer 3 by group.
		Sprite flower = null, grass = null, rock = null, bird = level.layerSprites[0][0];
		for (int i = 0; i < level.layerSprites[3].length; ++i) {
			Sprite sprite = level.layerSprites[3][i];
			if (sprite.group == 4) flower = sprite;
			if (sprite.group == 8) grass = sprite;
			if (sprite.group == 11) rock = sprite;
		}
		// Thirty frames walking right from the start cross the flower.
		Driver.hold(Driver.RIGHT, 30);
		assertEquals("the flower is trodden", 1, flower.sequence);
		player.setPosition(grass.posX, 224 << 8);
		TestSupport.canvas().keyPressed(Driver.RIGHT);
		boolean dust = false;
		for (int i = 0; i < 6; ++i) {
			// Dust counts as any frame that adds sprites to layer 7, while RIGHT stays held
			// through the loop.
			int effects = level.layerSprites[7].length;
			Driver.frame();
			dust |= level.layerSprites[7].length > effects;
		}
		TestSupport.canvas().keyReleased(Driver.RIGHT);
		assertTrue("the grass raises dust", dust);
		assertEquals("and alerts", 1, ((Byte) TestSupport.get(play, "phase")).intValue());

		// The player is set 20 pixels left of the bird at y 176; the loop ends once layer 0 is
		// empty, within 80 frames.
		player.setPosition(bird.posX - (20 << 8), 176 << 8);
		for (int i = 0; i < 80 && level.layerSprites[0].length > 0; ++i) {
			Driver.frame();
		}
		assertEquals("the bird flies off and leaves the map", 0, level.layerSprites[0].length);

		player.setPosition(rock.posX, 224 << 8);
		// fell records any frame with the rock more than 40 pixels below home; the loop runs until
		// sub-state 2 or 30 frames.
		int home = rock.screenY;
		boolean fell = false;
		for (int i = 0; i < 30 && rock.subState != 2; ++i) {
			Driver.frame();
			fell |= rock.screenY > home + 40;
		}
		assertTrue("the rock drops onto the player", fell);
		assertEquals(2, rock.subState);
		assertEquals("and goes home", home, rock.screenY);
	}
}
