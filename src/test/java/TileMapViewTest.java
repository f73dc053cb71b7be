import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapViewTest {

	private static final int BLACK = 0xff000000;
	private static GameMap level, pattern;

	private static GameMap runScriptZero() {
		GameMap map = new GameMap();
		map.initScripts();
		map.loadScripts(null, null);
		map.startScript(0, 0);
		map.runScript();
		return map;
	}

	@BeforeClass
	public static void setUp() {
		TestSupport.init();
		level = runScriptZero();
		// the same level with its four tile frames scattered, so a misplaced row or column shows
		pattern = runScriptZero();
		for (int y = 0; y < pattern.rows; ++y) {
			for (int x = 0; x < pattern.columns; ++x) {
				pattern.tileGrid[y][x] = (short) ((x * 7 + y * 3 + x * y / 5) & 3);
			}
		}
	}

	private static TileMapView view(GameMap map, int w, int h) {
		TileMapView v = new TileMapView(0, 0, w, h, BLACK, true);
		v.attachMap(map);
		return v;
	}

	private static int[] shot(TileMapView v) {
		Image image = TestSupport.image(v.viewWidth, v.viewHeight, 0x123456);
		v.paint(image.getGraphics());
		return TestSupport.pixels(image);
	}

	private static void assertSameAsFresh(TileMapView v, String step) {
		TileMapView fresh = view(pattern, v.viewWidth, v.viewHeight);
		fresh.scrollTo(v.scrollX, v.scrollY);
		assertEquals(step, fresh.scrollX, v.scrollX);
		assertEquals(step, fresh.scrollY, v.scrollY);
		assertArrayEquals(step + " at " + v.scrollX + "," + v.scrollY, shot(fresh), shot(v));
	}

	@Test
	public void scrollingInStepsPaintsLikeAFreshView() {
		// the short view has a 5-row ring, so its rows wrap too
		int[][] sizes = { { 176, 208 }, { 176, 64 } };
		int[][] path = { { 7, 5 }, { 20, 12 }, { 45, 30 }, { 90, 60 }, { 250, 110 }, { 251, 170 }, { 300, 190 },
				{ 330, 150 }, { 310, 117 }, { 200, 80 }, { 180, 40 }, { 60, 10 }, { 3, 33 }, { 0, 0 } };
		for (int k = 0; k < sizes.length; ++k) {
			TileMapView v = view(pattern, sizes[k][0], sizes[k][1]);
			for (int i = 0; i < path.length; ++i) {
				v.scrollTo(path[i][0], path[i][1]);
				assertSameAsFresh(v, "view " + k + " scrollTo " + i);
			}
			for (int i = 0; i < 24; ++i) {
				v.easeCenterOn(i < 12 ? 500 : 150, i < 12 ? 200 : 0);
				assertSameAsFresh(v, "view " + k + " ease " + i);
			}
		}
	}

	@Test
	public void scrollIsClampedAndANarrowMapIsCentred() {
		TileMapView v = view(level, 176, 208);
		v.scrollTo(10000, 10000);
		assertEquals(768 - 176, v.scrollX);
		assertEquals(256 - 208, v.scrollY);
		v.scrollTo(-50, -50);
		assertEquals(0, v.scrollX);
		assertEquals(0, v.scrollY);

		// 800 x 300 shows the 768 x 256 map with 16 and 22 pixels of background around it
		v = view(level, 800, 300);
		v.scrollTo(100, 100);
		assertEquals(-16, v.scrollX);
		assertEquals(-22, v.scrollY);
		int[] px = shot(v);
		int sky = 0x80c0ff;
		assertEquals(0, px[100 * 800 + 15]);
		assertEquals(sky, px[100 * 800 + 16]);
		assertEquals(sky, px[100 * 800 + 783]);
		assertEquals(0, px[100 * 800 + 784]);
		assertEquals(0, px[21 * 800 + 400]);
		assertEquals(sky, px[22 * 800 + 400]);
		assertEquals(0, px[278 * 800 + 400]);
	}

	@Test
	public void aMapSmallerThanTheBufferedViewDrawsItsEffectsInPlace() {
		// the 64 x 48 map is centred at 56, 80; the wall image is centred over columns 1 and 2 of row 1
		GameMap map = TestSupport.effectMap(new int[] { 0 });
		TileMapView buffered = view(map, 176, 208), direct = new TileMapView(0, 0, 176, 208, BLACK, false);
		direct.attachMap(map);
		int[] px = shot(buffered);
		assertEquals(0x707070, px[100 * 176 + 88]);
		assertArrayEquals(shot(direct), px);
	}

	// the sprites paintSprites keeps at this scroll; every sprite's onScreen must match
	private static Sprite[] visibleAt(TileMapView v, int x, int y) {
		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < level.layerSprites[i].length; ++j) {
				level.layerSprites[i][j].onScreen = false;
			}
		}
		v.scrollTo(x, y);
		v.paintSprites(TestSupport.image(176, 208, 0).getGraphics());
		int ready = 0;
		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < level.layerSprites[i].length; ++j) {
				Sprite s = level.layerSprites[i][j];
				if (s.onScreen) {
					++ready;
					assertTrue(java.util.Arrays.asList(v.sprites).contains(s));
				}
			}
		}
		assertEquals(v.sprites.length, ready);
		return v.sprites;
	}

	@Test
	public void paintSpritesKeepsOverlappingSpritesSortedByDrawOrder() {
		Sprite player = level.layerSprites[2][0], guard = level.layerSprites[1][0], bird = level.layerSprites[0][0];
		Sprite flower = level.layerSprites[3][0], grass = level.layerSprites[3][1];
		TileMapView v = view(level, 176, 208);
		// x 0..175: player (draw order 4, layer 2) after the flower (draw order 2, layer 3)
		assertArrayEquals(new Sprite[] { flower, player, grass }, visibleAt(v, 0, 48));
		// the guard's left edge is x 268: outside at scroll 92, inside at 93; the player's right edge is 73
		assertArrayEquals(new Sprite[] { flower, grass }, visibleAt(v, 92, 48));
		assertArrayEquals(new Sprite[] { flower, guard, grass }, visibleAt(v, 93, 48));
		// at scroll y 0 the view ends at y 208, above the flower (top 212) and grass (top 216)
		assertArrayEquals(new Sprite[] { guard }, visibleAt(v, 100, 0));
		// equal palettes keep layer order
		assertArrayEquals(new Sprite[] { bird, guard }, visibleAt(v, 260, 48));
	}
}
