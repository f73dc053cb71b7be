/*
 * Checks MainCanvas's settings record and its key input. saveSettings writes the counts 16, 0, 2
 * and 10 as bytes, then 16 ints, 2 bytes and 10 UTF strings, and loadSettings is expected to
 * refuse a record with a wrong count or cut short. The input tests feed keys to the canvas and
 * commit frames through TestSupport, then check the just-pressed, held and active masks. The codes
 * in keysMapToBits map to bits 0 to 18 in list order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MainCanvasTest {

	private MainCanvas canvas;

	/**
	 * Input state is static, so resetInput clears keys left over from earlier tests.
	 */
	@Before
	public void setUp() {
		TestSupport.init();
		TestSupport.resetSettings();
		canvas = TestSupport.canvas();
		TestSupport.resetInput();
	}

	/**
	 * Every value depends on seed and differs from slot to slot, so a field written out of order
	 * would not read back. The strings carry a non-ASCII character, which exercises the UTF
	 * encoding.
	 */
	private static void fillSettings(int seed) {
		for (int i = 0; i < 16; ++i) {
			MainCanvas.setSettingInt(i, seed * 1000 + i - 8);
		}
		MainCanvas.setSettingByte(0, seed);
		MainCanvas.setSettingByte(1, -seed);
		for (int i = 0; i < 10; ++i) {
			MainCanvas.setSettingString(i, "名" + seed + i);
		}
	}

	private static boolean loadSettings() {
		return ((Boolean) TestSupport.call(MainCanvas.class, "loadSettings")).booleanValue();
	}

	@Test
	public void settingsRecordLayout() throws Exception {
		fillSettings(3);
		MainCanvas.saveSettings();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.readSaveData()));
		assertEquals(16, in.readByte());
		assertEquals(0, in.readByte());
		assertEquals(2, in.readByte());
		assertEquals(10, in.readByte());
		for (int i = 0; i < 16; ++i) {
			assertEquals(3000 + i - 8, in.readInt());
		}
		assertEquals(3, in.readByte());
		assertEquals(-3, in.readByte());
		for (int i = 0; i < 10; ++i) {
			assertEquals("名3" + i, in.readUTF());
		}
		assertEquals(0, in.available());
	}

	@Test
	public void loadSettingsRejectsMissingOrWrongRecords() {
		assertFalse(loadSettings());
		fillSettings(3);
		MainCanvas.saveSettings();
		byte[] data = Platform.readSaveData();
		// Count byte 2, the number of bytes, goes from 2 to 3, so the layout no longer matches.
		data[2] = 3;
		Platform.writeSaveData(data);
		assertFalse(loadSettings());
		data[2] = 2;
		// Dropping the last byte leaves the final UTF string short.
		byte[] cut = new byte[data.length - 1];
		System.arraycopy(data, 0, cut, 0, cut.length);
		Platform.writeSaveData(cut);
		assertFalse(loadSettings());
	}

	@Test
	public void keysMapToBits() {
		int[] codes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
				Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND, Canvas.KEY_STAR,
				-1, -2, -3, -4, -6, -7, -5 };
		for (int bit = 0; bit < codes.length; ++bit) {
			TestSupport.tap(codes[bit]);
			assertTrue("key " + codes[bit], MainCanvas.isJustPressed(1 << bit));
			assertFalse("key " + codes[bit], MainCanvas.isJustPressed(~(1 << bit)));
		}
	}

	@Test
	public void pressAndReleaseInOneFrameCountsOnce() {
		// A tap shows as just pressed but not held, and the next commit clears it.
		TestSupport.tap(-5);
		assertTrue(MainCanvas.isJustPressed(1 << 18));
		assertFalse(MainCanvas.isHeld(1 << 18));
		TestSupport.commitInput();
		assertFalse(MainCanvas.isActive(1 << 18));
	}

	@Test
	public void heldLastsUntilRelease() {
		canvas.keyPressed(Canvas.KEY_NUM5);
		TestSupport.commitInput();
		assertTrue(MainCanvas.isJustPressed(1 << 5));
		assertTrue(MainCanvas.isHeld(1 << 5));
		TestSupport.commitInput();
		TestSupport.commitInput();
		assertFalse(MainCanvas.isJustPressed(1 << 5));
		assertTrue(MainCanvas.isHeld(1 << 5));
		canvas.keyReleased(Canvas.KEY_NUM5);
		TestSupport.commitInput();
		assertFalse(MainCanvas.isActive(1 << 5));
	}

	@Test
	public void unknownKeyChangesNothing() {
		// Code -1 (bit 12) stays held from the first commit, while the unknown code 99 sets no bit
		// at all.
		canvas.keyPressed(-1);
		TestSupport.commitInput();
		canvas.keyPressed(99);
		canvas.keyReleased(99);
		TestSupport.commitInput();
		assertFalse(MainCanvas.isJustPressed(~0));
		assertTrue(MainCanvas.isHeld(1 << 12));
		assertFalse(MainCanvas.isHeld(~(1 << 12)));
	}
}
