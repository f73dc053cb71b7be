import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sets up MicroEmulator's default device in this JVM the way its Headless launcher does, without
 * starting the game's MIDlet: images, graphics and fonts come from the J2SE device, resources from
 * the class path through a stand-in MIDlet, and record stores live in memory. Also reaches the
 * private input and settings methods of MainCanvas.
 */
public final class TestSupport {

	private static boolean ready;
	private static MainCanvas canvas;

	private TestSupport() {
	}

	public static synchronized void init() {
		if (ready) {
			return;
		}
		final DisplayComponent display = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay[0];
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return TestSupport.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		deviceDisplay[0] = new J2SEDeviceDisplay(context);
		try {
			DeviceFactory.setDevice(DeviceImpl.create(context, TestSupport.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		} catch (Exception e) {
			throw new RuntimeException("no MicroEmulator device: " + e);
		}
		final RecordStoreManager records = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return records;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(String key) {
				return null;
			}

			public InputStream getResourceAsStream(String name) {
				return TestSupport.class.getResourceAsStream(name);
			}

			public void notifyDestroyed(MIDletContext midlet) {
			}

			public void destroyMIDletContext(MIDletContext midlet) {
			}

			public int checkPermission(String permission) {
				return 1;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		// Without a current MIDlet, MicroEmulator looks for Image.createImage(String) resources
		// through java.lang.Class and finds none.
		Platform.midlet = new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		};
		MIDletBridge.setCurrentMIDlet(Platform.midlet);
		Platform.initPlatform();
		ready = true;
	}

	// Drops the record store Platform keeps the settings in.
	public static void resetSettings() {
		try {
			RecordStore.deleteRecordStore("settings");
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	// A mutable image filled with rgb, for paint calls.
	public static Image image(int w, int h, int rgb) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, w, h);
		return image;
	}

	// The image's pixels, row by row, as 0xRRGGBB.
	public static int[] pixels(Image image) {
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; ++i) {
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	// the canvas and its private parts

	public static MainCanvas canvas() {
		init();
		if (canvas == null) {
			canvas = new MainCanvas();
		}
		return canvas;
	}

	// Ends a frame as the loop does, so presses so far become the snapshot.
	public static void commitInput() {
		call(MainCanvas.class, "commitInput");
	}

	public static void resetInput() {
		call(MainCanvas.class, "resetInput");
	}

	// Presses and releases within one frame, then ends the frame.
	public static void tap(int keyCode) {
		canvas().keyPressed(keyCode);
		canvas().keyReleased(keyCode);
		commitInput();
	}

	public static Object call(Class type, String name) {
		try {
			Method method = type.getDeclaredMethod(name, new Class[0]);
			method.setAccessible(true);
			return method.invoke(null, new Object[0]);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		} catch (Exception e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	// The game's own exception, so a failing test shows where the game broke
	private static RuntimeException rethrow(InvocationTargetException e) {
		if (e.getCause() instanceof Error) {
			throw (Error) e.getCause();
		}
		return (RuntimeException) e.getCause();
	}

	/**
	 * A GameMap that has loaded, in turn, one 4 x 3 map of ground for each graphics config named in
	 * configs (0 the shipped one, 1 a copy of it), all with the same tile attributes: attribute 0
	 * is the wall image, two tiles wide and of type 2, placed as an effect at column 1, row 1.
	 */
	public static GameMap effectMap(int[] configs) {
		init();
		byte[][] shipped = GameMap.mapData;
		int n = shipped.length;
		byte[][] data = new byte[n + 2 + configs.length][];
		System.arraycopy(shipped, 0, data, 0, n);
		data[n] = shipped[GameMap.configData[1]];
		data[n + 1] = new byte[] { 1, 0x00, 0x1A, 0x20, 0x02 };
		for (int i = 0; i < configs.length; ++i) {
			// marked tiles at 32, effects at 34, then no spawns and no active templates at 39
			byte[] m = new byte[40];
			m[1] = 32;
			m[3] = 34;
			m[5] = m[7] = m[9] = 39;
			m[10] = (byte) (configs[i] == 0 ? 0 : n - GameMap.configData[1]);
			m[11] = (byte) (n + 1 - GameMap.configData[2]);
			m[16] = 4;
			m[17] = 3;
			m[18] = m[19] = 16;
			java.util.Arrays.fill(m, 20, 32, (byte) 1);
			m[35] = 1;
			m[37] = m[38] = 1;
			data[n + 2 + i] = m;
		}
		GameMap.mapData = data;
		try {
			GameMap map = new GameMap();
			map.initScripts();
			map.loadScripts(null, null);
			Method load = GameMap.class.getDeclaredMethod("loadMap", new Class[] { int.class });
			load.setAccessible(true);
			for (int i = 0; i < configs.length; ++i) {
				load.invoke(map, new Object[] { Integer.valueOf(n + 2 + i) });
			}
			return map;
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		} catch (Exception e) {
			throw new RuntimeException("loadMap: " + e);
		} finally {
			GameMap.mapData = shipped;
		}
	}

	// Sets a field of target, or a static field when target is a Class.
	public static void set(Object target, String name, Object value) {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target instanceof Class ? null : target, value);
		} catch (Exception e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	// A field of target, or a static field when target is a Class.
	public static Object get(Object target, String name) {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	public static int getInt(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}
}
