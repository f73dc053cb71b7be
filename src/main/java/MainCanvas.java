/*
 * Drives the game from one canvas. update() shows the canvas and runs onEnter to load or create
 * settings and set up sound, while run() animates a loading bar on a second thread. It then loops
 * once per frame: it applies queued screen switches, snapshots keys, updates the current Screen,
 * repaints and sleeps out the rest of Platform.frameDelay. Key callbacks set bit masks between
 * frames, and commitInput copies them into the snapshots that isJustPressed, isHeld and isActive
 * read. changeScreen and sendScreenCommand only queue a request and start a covering transition;
 * paint advances it one step per frame, and when it ends updateCurrentScreen acts on the request
 * and starts the uncovering one. Settings live in static arrays kept as a counted binary record
 * through Platform.readSaveData and writeSaveData.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Screen, Runnable
{
    /**
     * The array lengths (16 ints, 0 shorts, 2 bytes, 10 strings) are the counts saveSettings
     * writes and loadSettings demands; changing one without the others makes every existing record
     * fail to load and fall back to defaults.
     */
    private static int[] settingInts = new int[16];
    private static short[] settingShorts = new short[0];
    private static byte[] settingBytes = new byte[2];
    private static String[] settingStrings = new String[10];

    private static int frameCount = 0;
    /**
     * Number of progress steps for each transition type; beginTransition indexes it by
     * transitionType, so its seven entries match paint cases 0 to 6.
     */
    private static final byte[] transitionLengths = {8, 10, 10, 8, 8, 16, 16};
    /**
     * Request queued by changeScreen or sendScreenCommand and consumed by updateCurrentScreen once
     * no transition is running.
     */
    private static int pendingScreenId = 0;
    private static int pendingScreenArg = 0;
    /**
     * Steps in the current transition; paint ends the transition when transitionProgress reaches
     * it.
     */
    private static int transitionSteps = 16;
    /**
     * Opaque black cover colour; the fade case replaces its top byte with a computed alpha.
     */
    private static int transitionColor = 0xFF000000;
    /**
     * Loading bar percentage: onEnter raises loadTarget and run() eases loadProgress toward it.
     */
    private static int loadProgress = 0;
    private static int loadTarget = 0;

    /**
     * Raw key state written by the key callbacks between frames; screens read only the snapshots
     * taken by commitInput.
     */
    private static int heldKeyMask = 0;
    private static int pressedKeyMask = 0;
    private static int releasedKeyMask = 0;
    private static int heldKeysSnapshot = 0;   // commitInput 后的稳定快照
    private static int pressedKeysSnapshot = 0;
    /**
     * Set by the constructor; startLoadingThread uses it as the Runnable and to force a repaint.
     */
    public static MainCanvas instance;

    /**
     * The active screen, null until the first switch; drawScreen decides whether paint draws it
     * and canUpdate whether the loop updates it.
     */
    private static Screen screen = null;
    public static boolean drawScreen = false;
    public static boolean canUpdate = true;
    /**
     * When both are set, updateCurrentScreen handles the screen change first and the command after
     * the following transition.
     */
    private static boolean screenChangePending = false;
    private static boolean screenCommandPending = false;

    private static boolean useRandomTransition = true;
    private static boolean transitioning = false;
    /**
     * -2 selects random types, -1 shows no effect because paint's default case ends the transition
     * at once, and 0 to 6 fix the effect.
     */
    private static int transitionType = -2;
    /**
     * 1 while covering the old screen, 0 while uncovering the new one; each paint case grows or
     * shrinks its cover to match.
     */
    private static int transitionDirection;
    private static int transitionStep = 1;
    private static int transitionProgress;
    /**
     * True from startLoadingThread until run() reaches 100 percent; meanwhile paint draws only the
     * loading bar.
     */
    private static boolean loading = false;

    /**
     * Runs on the update() thread before the frame loop starts and blocks it until settings and
     * sound are ready.
     */
    public final void onEnter()
    {
        // Keeps the loop from updating a screen during loading; run() sets it back to true when
        // the bar reaches 100.
        canUpdate = false;
        // Started first so the bar animates on its own thread while the steps below do their
        // blocking work.
        startLoadingThread();

        // A missing record, mismatched counts or a read error all lead to defaults, which
        // overwrite anything a failed load partly filled in.
        if (!loadSettings())
        {
            initDefaults();
        }
        // Int setting 14 goes up by one on every entry and is saved at once, before sound is
        // loaded.
        setSettingInt(14, getSettingInt(14) + 1);
        // Only moves the target; run() advances the visible bar toward it over the next frames.
        setLoadTarget(50);
        saveSettings();

        setLoadTarget(80);
        Platform.loadSoundPack("/snd.pak");
        // Registers seven players with ids 0 to 6, each for WAV audio.
        for (int i = 0; i < 7; i++)
            SoundPlayer.addPlayer(i, "audio/x-wav", 1);
        Platform.initPlatform();
        // Byte setting 0 is a level scaled to a percentage: with integer division 0, 1, 2 and 3
        // give 0, 33, 66 and 100, so the default 2 gives 66.
        SoundPlayer.setVolume(getSettingByte(0) * 100 / 3);
        // A target of 100 lets run() finish, which clears loading and re-enables updates.
        setLoadTarget(100);
    }

    public MainCanvas()
    {
        super();
        instance = this;
        // Only queues screen 1: screen is still null, so no covering transition starts and the
        // first loop pass creates the screen straight away.
        changeScreen(1);
    }

    /**
     * Resets every setting: ints to 0 except indices 3 to 7 (10000, 5000, 2000, 1000, 500), byte 0
     * to 2, byte 1 to 1, strings 0 to 4 to single letters and strings 5 to 9 to empty.
     */
    private static void initDefaults()
    {
        for (int i = 0; i < 16; i++) settingInts[i] = 0;
        for (int i = 0; i < 2; i++) settingBytes[i] = 0;
        for (int i = 0; i < 10; i++) settingStrings[i] = "";
        setSettingInt(3, 10000);
        setSettingInt(4, 5000);
        setSettingInt(5, 2000);
        setSettingInt(6, 1000);
        setSettingInt(7, 500);
        setSettingByte(0, 2);
        setSettingByte(1, 1);
        setSettingString(0, "A");
        setSettingString(1, "B");
        setSettingString(2, "C");
        setSettingString(3, "D");
        setSettingString(4, "E");
    }

    /**
     * Reads the record saveSettings writes: four count bytes, then 16 ints, 2 bytes and 10 strings
     * in DataInput format. Returns false when there is no record, a count differs, or reading
     * throws, for example an EOFException on a truncated record.
     */
    private static boolean loadSettings()
    {
        byte[] data;
        if ((data = Platform.readSaveData()) == null)
        {
            return false;
        }
        else
        {
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Each count must equal its array's length before any value is read, so a record
                // with another layout is rejected rather than misread; the short count must be 0
                // because no shorts are stored.
                if (16 != in.readByte())
                {
                    System.out.println("Int型存档个数错误，读取存档失败");
                    in.close();
                    return false;
                }
                else
                {
                    if (0 != in.readByte())
                    {
                        System.out.println("short型存档个数错误，读取存档失败");
                        in.close();
                        return false;
                    }
                    else
                    {
                        if (2 != in.readByte())
                        {
                            System.out.println("byte型存档个数错误，读取存档失败");
                            in.close();
                            return false;
                        }
                        else
                        {
                            if (10 != in.readByte())
                            {
                                System.out.println("string型存档个数错误，读取存档失败");
                                in.close();
                                return false;
                            }
                            else
                            {
                                // Read in the same order saveSettings writes; an exception
                                // part-way leaves the earlier arrays already overwritten.
                                for (int i = 0; i < 16; i++) settingInts[i] = in.readInt();
                                for (int i = 0; i < 2; i++) settingBytes[i] = in.readByte();
                                for (int i = 0; i < 10; i++) settingStrings[i] = in.readUTF();
                                in.close();
                                return true;
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                return false;
            }
        }
    }

    /**
     * Builds the whole record in memory and hands it to Platform.writeSaveData in one call; if
     * serialising throws an IOException nothing is written.
     */
    public static void saveSettings()
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);

        try
        {
            out.writeByte(16);
            out.writeByte(0);
            out.writeByte(2);
            out.writeByte(10);
            for (int i = 0; i < 16; i++) out.writeInt(settingInts[i]);
            for (int i = 0; i < 2; i++) out.writeByte(settingBytes[i]);
            for (int i = 0; i < 10; i++) out.writeUTF(settingStrings[i]);
            out.close();
            byte[] data = byteOut.toByteArray();

            byteOut.close();
            Platform.writeSaveData(data);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * No range checks in these accessors: an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getSettingInt(int i)
    {
        return settingInts[i];
    }

    public static void setSettingInt(int i, int v)
    {
        settingInts[i] = v;
    }

    public static byte getSettingByte(int i)
    {
        return settingBytes[i];
    }

    /**
     * Keeps only the low 8 bits, so 300 is stored as 44.
     */
    public static void setSettingByte(int i, int v)
    {
        settingBytes[i] = (byte) v;
    }

    public static String getSettingString(int i)
    {
        return settingStrings[i];
    }

    public static void setSettingString(int i, String s)
    {
        settingStrings[i] = s;
    }

    // keyCode → 位掩码（数字键0~9对应bit0~bit9，#对应bit10，*对应bit11，负键码为设备专用按键）
    private static final int keyCodeToMask(int keyCode)
    {
        // Each recognised key gets its own bit from 0 to 22, so several keys can be OR-ed into one
        // mask and tested with a single AND; KEY_NUM5, for example, gives 32.
        switch (keyCode)
        {
            case Canvas.KEY_NUM0: return 1;
            case Canvas.KEY_NUM1: return 1 <<  1;
            case Canvas.KEY_NUM2: return 1 <<  2;
            case Canvas.KEY_NUM3: return 1 <<  3;
            case Canvas.KEY_NUM4: return 1 <<  4;
            case Canvas.KEY_NUM5: return 1 <<  5;
            case Canvas.KEY_NUM6: return 1 <<  6;
            case Canvas.KEY_NUM7: return 1 <<  7;
            case Canvas.KEY_NUM8: return 1 <<  8;
            case Canvas.KEY_NUM9: return 1 <<  9;
            case Canvas.KEY_POUND: return 1 << 10;
            case Canvas.KEY_STAR:  return 1 << 11;
            case -1:  return 1 << 12;
            case -2:  return 1 << 13;
            case -3:  return 1 << 14;
            case -4:  return 1 << 15;
            case -6:  return 1 << 16;
            case -7:  return 1 << 17;
            case -5:  return 1 << 18;
            case -10: return 1 << 19;
            case -11: return 1 << 20;
            case -8:  return 1 << 21;
            case -50: return 1 << 22;
        }
        return 0; // 未知键，不影响现有键的掩码
    }

    /**
     * Sets both the edge bit, which commitInput clears every frame, and the level bit, which stays
     * until release; unmapped keys give mask 0 and change nothing.
     */
    public final void keyPressed(int keyCode)
    {
        int mask = keyCodeToMask(keyCode);
        pressedKeyMask |= mask;
        heldKeyMask    |= mask;
    }

    /**
     * Only the held bit is cleared, so a press and release between two frames still reports
     * isJustPressed on the next frame while isHeld is false.
     */
    public final void keyReleased(int keyCode)
    {
        int mask = keyCodeToMask(keyCode);
        releasedKeyMask |= mask;
        heldKeyMask     &= ~mask;  // 从 held 掩码中清除
    }

    public final void pointerPressed(int x, int y)  {}
    public final void pointerReleased(int x, int y) {}
    public final void pointerDragged(int x, int y)  {}

    /**
     * Called once per frame before the screen updates, so a press is visible to exactly one
     * update; events arriving after the copy land in the next frame.
     */
    private static final void commitInput()
    {
        pressedKeysSnapshot = pressedKeyMask;
        heldKeysSnapshot    = heldKeyMask;
        pressedKeyMask      = 0;
        releasedKeyMask     = 0;
    }

    /**
     * Drops all key state; used during transitions and when the canvas is shown again, so no press
     * from before carries over.
     */
    private static final void resetInput()
    {
        pressedKeyMask = heldKeyMask = releasedKeyMask = pressedKeysSnapshot = heldKeysSnapshot = 0;
    }

    /**
     * 判断在当前帧内，指定键（掩码）是否刚刚被按下
     * @param mask 键掩码，可组合多个键
     * @return true 表示刚刚被按下
     */
    public static final boolean isJustPressed(int mask)
    {
        // True if any bit of the mask was pressed since the previous snapshot; a combined mask
        // such as (1 << 2) | (1 << 12) matches either key.
        return (pressedKeysSnapshot & mask) != 0;
    }

    /**
     * 判断指定键（掩码）是否处于持续按下状态
     * @param mask 键掩码
     * @return true 表示持续按下中
     */
    public static final boolean isHeld(int mask)
    {
        return (heldKeysSnapshot & mask) != 0;
    }

    /**
     * 判断指定键（掩码）是否刚刚按下或持续按下（即"活跃"）
     * @param mask 键掩码
     * @return true 表示刚刚按下或持续按下
     */
    public static final boolean isActive(int mask)
    {
        // Combines both snapshots, so a key pressed and released within one frame still counts.
        return ((pressedKeysSnapshot | heldKeysSnapshot) & mask) != 0;
    }

    /**
     * Covers only the 176x208 play area at the current offset, not the whole display.
     */
    public static final void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(Platform.offsetX, Platform.offsetY, 176, 208);
    }

    private static void setScreenClip(Graphics g)
    {
        g.setClip(Platform.offsetX, Platform.offsetY, 176, 208);
    }

    public static final int getFrameCount()
    {
        return frameCount;
    }

    /**
     * Keeps the largest size ever reported and centres the 176x208 area in it; a 240x320 display
     * gives offsets 32 and 56.
     */
    public final synchronized void sizeChanged(int w, int h)
    {
        Platform.screenWidth = Math.max(Platform.screenWidth, w);
        Platform.screenHeight = Math.max(Platform.screenHeight, h);
        Platform.offsetX = (Platform.screenWidth - 176) >> 1;
        Platform.offsetY = (Platform.screenHeight - 208) >> 1;
    }

    public final void onKey(int code)
    {
    }

    /**
     * Runs the whole program on the calling thread and returns only when Platform.quitRequested is
     * set or an exception escapes the loop.
     */
    public final void update()
    {
        // The canvas is made current and measured before onEnter so the loading bar is centred
        // from its first frame.
        Display.getDisplay(Platform.midlet).setCurrent(this);
        this.sizeChanged(this.getWidth(), this.getHeight());
        onEnter();

        try
        {
            while (true)
            {
                // Set by updateCurrentScreen when an unknown screen id is requested; sound players
                // are closed before leaving.
                if (Platform.quitRequested)
                {
                    SoundPlayer.closeAll();
                    return;
                }

                long startTimeMillis = System.currentTimeMillis();
                // A newly created screen starts updating in the same pass, with input cleared
                // because its uncovering transition is already running.
                updateCurrentScreen();

                // While any transition runs, input is discarded instead of snapshotted, so keys
                // pressed during a cover or reveal never reach a screen.
                if (!transitioning)
                {
                    commitInput();
                }
                else
                {
                    resetInput();  // 过渡中清空输入
                }

                // False while loading and throughout a covering transition, so the old screen is
                // frozen until it is replaced.
                if (canUpdate)
                {
                    screen.update();
                }

                // serviceRepaints waits for paint, and paint advances the transition, so
                // transitions move one step per loop pass in step with updates.
                this.repaint();
                this.serviceRepaints();
                ++frameCount;
                // Sleeps the rest of the frame budget but at least 1 ms; with frameDelay 66 and 20
                // ms of work it sleeps 46 ms.
                Thread.sleep(Math.max(Platform.frameDelay - (System.currentTimeMillis() - startTimeMillis), 1L));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * -2 restores a random choice per transition; any other value fixes the type for later
     * transitions, with -1 meaning none.
     */
    public static final void setTransitionMode(int type)
    {
        useRandomTransition = type == -2;
        transitionType = type;
    }

    /**
     * Does nothing while a transition runs, so a queued request waits until paint has finished
     * covering the old screen.
     */
    private static final void updateCurrentScreen()
    {
        if (!transitioning)
        {
            if (screenChangePending)
            {
                screenChangePending = false;
                screen = null;

                // Every switch or command resets the frame time to 66 ms; a screen wanting another
                // rate must set it after this.
                Platform.frameDelay = 66;
                // Only ids 1, 2, 4 and 6 create screens; any other id ends the program.
                switch (pendingScreenId)
                {
                    case 1:
                        screen = new LogoScreen();
                        break;
                    case 2:
                        screen = new MenuScreen();
                        break;
                    case 4:
                        screen = new HighScoreScreen();
                        break;
                    case 6:
                        screen = new PlayScreen();
                        break;
                    default:
                        // transitioning is left true, so no input is committed and no request
                        // handled before the loop sees quitRequested on its next pass.
                        saveSettings();
                        Platform.quitRequested = true;
                        transitioning = true;
                        return;
                }
                // Starts the uncovering transition with the new screen drawn beneath it and,
                // unless loading is still running, already updating.
                beginTransition(0);
            }
            else if (screenCommandPending)
            {
                // A command keeps the current screen: it receives the code through onKey, then
                // onEnter, and is uncovered again.
                screenCommandPending = false;
                Platform.frameDelay = 66;

                screen.onKey(pendingScreenArg);
                screen.onEnter();
                beginTransition(0);
            }
        }
    }

    /**
     * The switch itself happens later in updateCurrentScreen on the loop thread.
     */
    public static final void changeScreen(int screenId)
    {
        screenChangePending = true;
        pendingScreenId = screenId;
        // With no screen yet there is nothing to cover, so the request is handled on the next loop
        // pass.
        if (screen != null) beginTransition(1);
    }

    /**
     * Unlike changeScreen, this starts the covering transition unconditionally, so a current
     * screen must already exist.
     */
    public static final void sendScreenCommand(int code)
    {
        screenCommandPending = true;
        pendingScreenArg = code;
        beginTransition(1);
    }

    private static final void beginTransition(int direction)
    {
        // Covering: the old screen stops updating and is no longer painted while the cover grows.
        if (direction == 1)
        {
            canUpdate = false;
            drawScreen = false;
        }
        else
        {
            // Uncovering: the screen is painted again, but updates resume only if loading has
            // finished; otherwise run() turns them on.
            drawScreen = true;
            canUpdate = !loading;
        }

        transitionDirection = direction;
        transitioning = true;
        transitionProgress = 0;
        if (useRandomTransition)
        {
            transitionType = Platform.randomInt(0, 6);
        }

        // With type -1 the previous step count is kept; paint's default case finishes the
        // transition on its first frame regardless.
        if (transitionType != -1)
        {
            transitionSteps = transitionLengths[transitionType];
        }
    }

    /**
     * loading is set before the thread starts so its first repaint draws the bar, and the forced
     * repaint shows the empty bar at once.
     */
    private static void startLoadingThread()
    {
        loadProgress = loadTarget = 0;
        loading = true;
        (new Thread(instance)).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void setLoadTarget(int progress)
    {
        loadTarget = progress;
    }

    /**
     * Draws a grey 176x6 frame at y 101 and a dark inner bar 174 * loadProgress / 100 wide, so 50
     * percent gives 87 pixels.
     */
    private static void drawLoadingBar(Graphics g)
    {
        fillScreen(g, 0xFF000000);
        Platform.fillRect(g, Platform.offsetX, 101 + Platform.offsetY, 176, 6, 0xFF808080);
        Platform.fillRect(g, 1 + Platform.offsetX, 102 + Platform.offsetY, 174 * loadProgress / 100, 4, 0xFF202020);
    }

    /**
     * Ends only when loadProgress reaches 100, which needs onEnter to have set the target to 100.
     */
    public final void run()
    {
        while (loadProgress < 100)
        {
            long startTimeMillis = System.currentTimeMillis();
            // Closes a quarter of the remaining gap each frame, at least 1: from 0 toward 50 it
            // goes 12, 21, 28 and so on.
            loadProgress += Math.max(1, (loadTarget - loadProgress) >> 2);
            // The minimum step of 1 would overshoot once the target is reached, so the value is
            // capped and the bar waits for a higher target.
            if (loadProgress > loadTarget) loadProgress = loadTarget;

            this.repaint();
            this.serviceRepaints();

            try
            {
                Thread.sleep(Math.max(1L, Platform.frameDelay - (System.currentTimeMillis() - startTimeMillis)));
            }
            catch (InterruptedException e)
            {
            }
        }

        loading = false;
        canUpdate = true;
    }

    /**
     * The screen, when enabled, is painted first and the transition cover on top; each call
     * advances the transition by one step.
     */
    public final void paint(Graphics g)
    {
        // Drawing is limited to the centred 176x208 area even though transition shapes are
        // computed over the full screen size.
        setScreenClip(g);
        if (loading)
        {
            drawLoadingBar(g);
        }
        else
        {
            if (drawScreen) screen.paint(g);

            if (transitioning)
            {
                int size;
                int sz;
                int x;
                int y;
                switch (transitionType)
                {
                    case 0:

                        // Grid of 16-pixel cells each holding a centred square of side sz:
                        // covering grows it from 0 to 16, uncovering shrinks it from 16 to 0.
                        size = 16;
                        if (transitionDirection == 0)
                        {
                            sz = (size * (transitionSteps - transitionProgress)) / transitionSteps;
                        }
                        else
                        {
                            sz = (size * transitionProgress) / transitionSteps;
                        }

                        for (y = Platform.screenHeight / 16; y >= 0; --y)
                        {
                            for (x = Platform.screenWidth / 16; x >= 0; --x)
                            {
                                // Shift binds looser than minus, so the inset is (16 - sz) / 2;
                                // with 8 steps at uncovering step 2, sz is 12 and each square
                                // starts 2 pixels into its cell.
                                Platform.fillRect(g, x * 16 + (16 - sz >> 1), y * 16 + (16 - sz >> 1), sz, sz, transitionColor);
                            }
                        }
                        break;
                    case 1:

                        if (transitionDirection == 0)
                        {
                            // Two bars from top and bottom, each reaching half the height; with
                            // height 208 and 10 steps, covering step 5 gives 52-pixel bars.
                            sz = (Platform.screenHeight * (transitionSteps - transitionProgress)) / (transitionSteps * 2);
                        }
                        else
                        {
                            sz = (Platform.screenHeight * transitionProgress) / (transitionSteps * 2);
                        }

                        Platform.fillRect(g, 0, 0, Platform.screenWidth, sz, transitionColor);
                        Platform.fillRect(g, 0, Platform.screenHeight - sz, Platform.screenWidth, sz, transitionColor);
                        break;
                    case 2:

                        // Same as case 1 with the bars coming from the left and right edges.
                        if (transitionDirection == 0)
                        {
                            sz = (Platform.screenWidth * (transitionSteps - transitionProgress)) / (transitionSteps * 2);
                        }
                        else
                        {
                            sz = (Platform.screenWidth * transitionProgress) / (transitionSteps * 2);
                        }

                        Platform.fillRect(g, 0, 0, sz, Platform.screenHeight, transitionColor);
                        Platform.fillRect(g, Platform.screenWidth - sz, 0, sz, Platform.screenHeight, transitionColor);
                        break;
                    case 3:


                        // Alpha runs from 0 to 255 while covering and back while uncovering; 8
                        // steps at covering step 4 gives 127.
                        if (transitionDirection == 0)
                        {
                            sz = (255 * (transitionSteps - transitionProgress)) / transitionSteps;
                        }
                        else
                        {
                            sz = (255 * transitionProgress) / transitionSteps;
                        }

                        // The computed alpha replaces the top byte of transitionColor, keeping its
                        // RGB.
                        Platform.fillRect(g, 0, 0, Platform.screenWidth, Platform.screenHeight, sz << 24 | transitionColor & 0xFFFFFF);
                        break;
                    case 4:

                        if (transitionDirection == 0)
                        {
                            // A centred ellipse whose axes reach 1.5 times the screen size, so
                            // when fully grown its edge lies beyond the corners.
                            x = (Platform.screenWidth * 3 * (transitionSteps - transitionProgress)) / (transitionSteps * 2);
                            y = (Platform.screenHeight * 3 * (transitionSteps - transitionProgress)) / (transitionSteps * 2);
                        }
                        else
                        {
                            x = (Platform.screenWidth * 3 * transitionProgress) / (transitionSteps * 2);
                            y = (Platform.screenHeight * 3 * transitionProgress) / (transitionSteps * 2);
                        }

                        g.setColor(transitionColor);
                        g.fillArc(Platform.screenWidth - x >> 1, Platform.screenHeight - y >> 1, x, y, 0, 360);
                        break;
                    case 5:

                        // Horizontal bands height / 10 pixels tall, with size raised to 11 when
                        // the height is not a multiple of 10; the loop draws bands 0 to size
                        // inclusive.
                        size = 10;
                        int bandSize;
                        if ((bandSize = Platform.screenHeight / 10) * 10 < Platform.screenHeight) ++size;

                        for (sz = 0; sz <= size; ++sz)
                        {
                            // Each band starts one step after the one above it; with height 208
                            // (bandSize 20, size 11, 16 steps) band 2 at step 4 gets 20 * 2 / 5 =
                            // 8 pixels.
                            x = bandSize * (transitionProgress - sz) / (transitionSteps - size);
                            if (transitionDirection == 0)
                            {
                                // Uncovering moves each band's top edge downward; covering fills
                                // it from the top.
                                Platform.fillRect(g, 0, sz * bandSize + x, Platform.screenWidth, bandSize - x, transitionColor);
                            }
                            else
                            {
                                Platform.fillRect(g, 0, sz * bandSize, Platform.screenWidth, x, transitionColor);
                            }
                        }
                        break;
                    case 6:

                        size = 10;
                        // Same staggered wipe in vertical bands width / 10 pixels wide; a
                        // 176-pixel width gives bandSize 17 and size 11.
                        if ((bandSize = Platform.screenWidth / 10) * 10 < Platform.screenWidth) ++size;

                        for (sz = 0; sz <= size; ++sz)
                        {
                            x = bandSize * (transitionProgress - sz) / (transitionSteps - size);
                            if (transitionDirection == 0)
                            {
                                Platform.fillRect(g, sz * bandSize + x, 0, bandSize - x, Platform.screenHeight, transitionColor);
                            }
                            else
                            {
                                Platform.fillRect(g, sz * bandSize, 0, x, Platform.screenHeight, transitionColor);
                            }
                        }
                        break;
                    default:
                        // Any other type, including -1, ends the transition on this frame.
                        transitionProgress = transitionSteps;
                }

                // The end is checked after drawing, so the final fully covered or uncovered frame
                // is shown; with transitionStep 1 a transition of n steps lasts n + 1 painted
                // frames.
                if (transitionProgress >= transitionSteps)
                {
                    transitioning = false;
                }
                else
                {
                    transitionProgress += transitionStep;
                }
            }
        }
    }

    public final void hideNotify()
    {
        // Marks the program as paused for Platform, then passes the notice to the screen.
        Platform.paused = true;
        if (screen != null) screen.hideNotify();
    }

    public final void showNotify()
    {
        // Input is cleared on return so a key that was down when the canvas was hidden does not
        // stay held.
        resetInput();
        if (screen != null) screen.showNotify();
    }
}
