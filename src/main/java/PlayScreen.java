/*
 * Runs the in-level play screen. Each update first handles the pause and quit prompts and keeps a
 * trail of player copies. It then advances one of four top-level states: 0 is free play stepped by
 * script 0, 1 is a scripted attack scene, 2 is a dialog box over closed bars, and 3 is full-screen
 * text. After that it eases the camera. Sprites are stepped by group through per-group state
 * machines, and the player's sub-state flags in scratchInts[0] switch shared movement checks on
 * and off. State, bar animation, sub-states and phase all take a pending next value that a later
 * step applies, restarting its timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen implements Screen {
    /**
     * Top-left corner of the 176x208 play area that every fixed-size fill and text position here
     * is offset from. It is read when the class initialises, so later changes to Platform.offsetX
     * are not seen here.
     */
    private static final int originX = Platform.offsetX;

    private static final int originY = Platform.offsetY;

    /**
     * Update ticks since the current state was entered: reset to 0 on each state entry and
     * incremented near the end of update. runAttackScene keys every scene step on it, and
     * updateIdle and updateHazard use its parity.
     */
    private int tick;

    /**
     * While set, update reads only the prompt's two keys and runs no gameplay, and paint shows the
     * quit overlay.
     */
    private boolean quitPrompt = false;

    /**
     * Top-level state 0 to 3, changed only by applying nextState at the start of the entry block
     * in update.
     */
    private int state;

    /**
     * Pending state, -1 when none. Starting at 0 makes the first update run state 0's entry
     * action, which clears the dialog text.
     */
    private int nextState = 0;

    /**
     * Sprite under control. In state 0 it is re-read from level.selectedSprite after every script
     * step, so a script can hand control to another sprite.
     */
    private Sprite player;

    /**
     * Optional template sprite 14. Its sequence 0 frame follows phase, it moves with the bars in
     * updateGate, and it is hidden while scriptFrames[0][0] is 13.
     */
    private Sprite flagSprite;

    /**
     * Drawn by paint at the flag sprite's screen position, and only while cueTimer is positive.
     */
    private Sprite flagFrame;

    /**
     * Set to 5 in the constructor; paint draws flagFrame only while this stays above zero.
     */
    private byte cueTimer;

    /**
     * Template sprite 13 itself, with no copy made. Attack scene 28 places it on layer 2 at tick
     * 23, then removes it at tick 56 and sets this field back to null.
     */
    private Sprite propSprite;

    /**
     * Up to four player copies, filled from index 0 without gaps. They carry group -1, which
     * updateSprites skips, and a draw order one below the player. paint puts only slots 0 and 2 on
     * layer 6.
     */
    private Sprite[] slots = new Sprite[4];

    /**
     * Recomputed from player flag bit 256 on each player update. Attack scene 26 also switches it
     * on for ticks 13 to 43, a time when updatePlayer does not run.
     */
    private boolean spawnEnabled;

    /**
     * Double-tap window for sub-state 21. A first press of 16400 or 32832 sets it to -1 or 1, and
     * it then doubles each tick. A second press of the same mask while its size is 2, 4, 8 or 16
     * starts sub-state 21. Reaching 32 clears it.
     */
    private int turnDir = 0;

    /**
     * Partner actor for attack scenes. It is set by findAttack, which sets it to null when nothing
     * matches, or by updateActor's sub-state 7. State 1 entry, the zoom in paint and every scene
     * read it.
     */
    private Sprite companion;

    /**
     * The tether check near the end of updatePlayer runs only while this equals 1.
     */
    private int chaseFlag = 0;

    /**
     * Anchor of the player's swing sub-state 8. Its scratchInts hold the swing radius at index 0,
     * the angle at 1 and the angular speed at 2.
     */
    private Sprite enemy;

    /**
     * Scene id from findAttack, or 17 from updateActor's sub-state 7. The same value becomes the
     * player's sequence on entering state 1 and selects the case in runAttackScene; findAttack
     * returns -1 when no partner matches.
     */
    private byte attackType;

    /**
     * Bit mask returned by level.moveSprite for the player's latest move. The checks right after
     * that move and the swing step on the next tick test it.
     */
    private int contactFlags;

    /**
     * Copy of the flag sprite, drawn with the dialog in state 2. Its sequence 3 frame comes from
     * scriptFrames[0][5] each time state 2 is entered.
     */
    private Sprite portraitSprite;

    /**
     * Shape-only sprite that is placed and resized for tile tests; nothing here adds it to a
     * layer.
     */
    private Sprite probe;

    /**
     * Phase to apply on the next updatePhase, -1 when none. updateHazard writes 1 here directly
     * instead of calling raisePhase.
     */
    public byte pendingPhase = 0;

    /**
     * Kind of full-view fill drawn during attack scenes, 0 for none. tickEffect clears it once
     * effectTime has run down to zero.
     */
    public byte effectType = 0;

    /**
     * Bar animation state. 3 closes the bars and then becomes 1, which holds them closed; 2 opens
     * them and then becomes 0. State 2 scrolls and draws its dialog only while this is 1.
     */
    private byte animState;

    /**
     * Pending bar state, -1 when none, applied at the start of updateGate. Starting at 0 leaves
     * the bars open.
     */
    private byte nextAnimState = 0;

    /**
     * Height in pixels of each black bar at the top and bottom of the play area, stepped by 3
     * between 0 and 33.
     */
    private byte gateHeight;

    private GameMap level;

    private ScrollText dialog;

    /**
     * Zoom for state 1 painting, where 256 is 1x. Any value above 256 routes the level through the
     * offscreen image. Scene 29 sets it to 768 and then shrinks it.
     */
    private int viewScale = 256;

    /**
     * Buffer that the zoomed scene is drawn into before the region around the player and companion
     * is scaled onto the real screen.
     */
    private Image offscreen;

    private Graphics offscreenGraphics;

    /**
     * Level 0 to 2. It is raised through raisePhase or pendingPhase and stepped down by one after
     * more than 50 ticks without a raise. It selects the flag sprite's frame and steers actor
     * sub-states.
     */
    public byte phase = 0;

    /**
     * Ticks since phase last changed or was refreshed; updatePhase counts it and resets it.
     */
    public int phaseTime;

    /**
     * Remaining ticks of effectType, counted down by tickEffect. It is stored as a byte, so
     * durations must stay within 127.
     */
    public byte effectTime;

    /**
     * Ticks since animState last changed; updateGate resets and counts it.
     */
    private byte animTime;

    /**
     * Runs script 0 once before reading the selected sprite. flagSprite (template 14) is optional;
     * flagFrame and portraitSprite are copies that exist only when it does. probe has two reusable
     * parts: 0 for canSeePlayer and 1 for checkHit.
     */
    public PlayScreen() {
        this.dialog = new ScrollText(1, 176, 32, 0xFFFFFFFF, 0, 0, 0);
        // Screen-sized, so offscreen coordinates equal screen coordinates; the zoom copy in paint
        // reads its source region in those same coordinates.
        this.offscreen = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        this.offscreenGraphics = this.offscreen.getGraphics();
        this.level = new GameMap();
        this.level.initScripts();
        this.level.loadScripts(null, null);
        this.level.startScript(0, 0);
        this.level.runScript();
        this.player = this.level.selectedSprite;
        // Every later use of the flag sprite, flagFrame and portraitSprite sits behind a null
        // check on flagSprite or portraitSprite.
        this.flagSprite = this.level.sprites[14];
        if (this.flagSprite != null) {
            this.flagFrame = this.flagSprite.copy();
            this.flagFrame.setSequenceAt(1, 4);
            // Positions are fixed point with 256 units per pixel; the y is the bottom edge of the
            // 176x208 area.
            this.flagSprite.setPosition(originX << 8, (originY + 208) << 8);
            this.portraitSprite = this.flagSprite.copy();
        }
        // canSeePlayer rewrites part 0's extents and checkHit rewrites part 1's origin and extents
        // before each use, so the zero values added here are only placeholders.
        this.probe = new Sprite();
        this.probe.currentShapes = new ShapeList();
        this.probe.currentShapes.add(1, 1, 0, 0, 0, 0);
        this.probe.currentShapes.add(0, 1, 0, 0, 0, 0);
        // Any positive value makes paint draw flagFrame.
        this.cueTimer = 5;
    }

    @Override
    public final void onKey(int key) {
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void update() {
        // The quit prompt is modal: every path through this block returns, so nothing else
        // advances. 131072 dismisses it; 65536 asks MainCanvas for transition mode -2 and screen
        // 0.
        if (this.quitPrompt) {
            // Clearing paused here matters because paint checks paused before quitPrompt; without
            // it the pause overlay would hide the quit overlay.
            Platform.paused = false;
            if (MainCanvas.isJustPressed(131072)) {
                this.quitPrompt = false;
                return;
            }
            if (MainCanvas.isJustPressed(65536)) {
                MainCanvas.setTransitionMode(-2);
                MainCanvas.changeScreen(0);
            }
            return;
        }
        // While paused, only 131072 is read. It resumes play from the next tick, since this tick
        // still returns.
        if (Platform.paused) {
            if (MainCanvas.isJustPressed(131072)) {
                Platform.paused = false;
            }
            return;
        }
        // Both keys open their prompt and return at once, so the tick that opens a prompt runs no
        // gameplay.
        if (MainCanvas.isJustPressed(131072)) {
            Platform.paused = true;
            return;
        }
        if (MainCanvas.isJustPressed(65536)) {
            this.quitPrompt = true;
            return;
        }
        // noSlotFilled stays true unless an empty slot was filled this tick. Slots fill from
        // index 0 without gaps. Once all four hold copies, each tick shifts them down and appends a
        // fresh copy; with spawning off, the shift drains one copy per tick until slot 0 is empty.
        boolean noSlotFilled = true;
        // Adds at most one copy per tick, at the first empty index; noSlotFilled records whether
        // that happened.
        if (this.spawnEnabled) {
            for (int i = 0; i < this.slots.length; i++) {
                if (this.slots[i] == null) {
                    // A fresh copy each time. Group -1 keeps updateSprites from stepping it, and a
                    // draw order one lower places it behind the player.
                    this.slots[i] = this.player.copy();
                    this.slots[i].group = -1;
                    this.slots[i].drawOrder = (byte) (this.player.drawOrder - 1);
                    noSlotFilled = false;
                    break;
                }
            }
        }
        if (noSlotFilled && this.slots[0] != null) {
            for (int j = 0; j < this.slots.length - 1; j++) {
                this.slots[j] = this.slots[j + 1];
            }

            this.slots[this.slots.length - 1] = null;
            if (this.spawnEnabled) {
                this.slots[this.slots.length - 1] = this.player.copy();
                this.slots[this.slots.length - 1].drawOrder = (byte) (this.player.drawOrder - 1);
                this.slots[this.slots.length - 1].group = -1;
            }
        }
        // Script frame 0 at index 0 equal to 13 hides the flag and its frame; any other value
        // shows them again, checked every tick.
        if (this.flagSprite != null) {
            if (this.level.scriptFrames[0][0] == 13) {
                this.flagSprite.visible = false;
                this.flagFrame.visible = false;
            } else {
                this.flagSprite.visible = true;
                this.flagFrame.visible = true;
            }
        }
        // Runs before this tick's scene step, so an effect that runAttackScene sets is first
        // painted with its full duration.
        tickEffect();
        // Entry for a newly requested state: tick restarts at 0 and nextState goes back to -1
        // before the entry actions run.
        if (this.nextState != -1) {
            this.state = this.nextState;
            this.nextState = -1;
            this.tick = 0;
            switch (this.state) {
                case 0:
                    // Entering free play empties the dialog; this includes the very first update,
                    // because nextState starts at 0.
                    this.dialog.clearText();
                    break;
                case 1:
                    // Scene entry stops trail spawning and halts both sprites. The player snaps
                    // onto the companion and takes attackType as its sequence.
                    this.spawnEnabled = false;
                    this.player.velX = 0;
                    this.player.velY = 0;
                    // Player x becomes the companion's posX. The y puts the bottom of the player's
                    // part 0 level with the bottom of the companion's part 0, and the whole sum is
                    // shifted because << binds after + and -. Example: a companion at screenY 100
                    // whose part 0 has y 0 and height 30 has its bottom at 130. A player part 0
                    // with y 0 and height 40 then gives screenY 90, or posY 23040.
                    this.player.setPosition(this.companion.posX, this.companion.screenY + this.companion.currentShapes.getHeight(0) + this.companion.currentShapes.getY(0) - this.player.currentShapes.getHeight(0) - this.player.currentShapes.getY(0) << 8);
                    this.player.setSequence(this.attackType);
                    this.companion.velX = 0;
                    this.companion.velY = 0;
                    // Flag 256 replaces all the companion's other flags and makes findAttack skip
                    // it from now on.
                    setFlags(this.companion, 256);
                    break;
                case 2:
                    // Dialog entry takes the portrait frame from script frame 0 at index 5. It
                    // loads a 156x30 box in mode 1 with script 0's string 0.
                    if (this.portraitSprite != null) {
                        this.portraitSprite.setSequenceAt(3, this.level.scriptFrames[0][5]);
                    }
                    this.dialog.mode = 1;
                    this.dialog.flags = 2;
                    this.dialog.setMaxSize(156, 30);
                    this.dialog.setText(this.level.scriptStrings[0][0]);
                    break;
                case 3:
                    // Full-screen text uses mode 2 and a 156x198 box. paint draws it 10 px right
                    // of and 5 px below the play area corner, which leaves 10 px on each side and
                    // 5 px below.
                    this.dialog.mode = 2;
                    this.dialog.flags = 0;
                    this.dialog.setMaxSize(156, 198);
                    this.dialog.setText(this.level.scriptStrings[0][1]);
                    break;
            }
        }
        // Per-tick work for the current state; every branch that requests a new state leaves it to
        // the entry block on the next update.
        switch (this.state) {
            case 0:
                // The script step may change selectedSprite, so the player is read again right
                // after it.
                this.player = null;
                this.level.runScript();
                this.player = this.level.selectedSprite;
                // Values -2 to 6 are forwarded as a transition mode with screen command 0. The
                // value is then overwritten with -3, outside that range, so each request fires
                // once.
                short transition = this.level.scriptFrames[0][3];
                if (transition >= -2 && transition < 7) {
                    MainCanvas.setTransitionMode(transition);
                    MainCanvas.sendScreenCommand(0);
                    this.level.scriptFrames[0][3] = -3;
                }
                // Any nonzero value ends update for this tick before sprites, phase, bars, tick
                // count and camera run. 1 requests state 3, 2 requests state 2 with the bars
                // closing, and other values only return.
                if (this.level.scriptFrames[0][1] != 0) {
                    switch (this.level.scriptFrames[0][1]) {
                        default:
                            return;
                        case 1:
                            this.nextState = 3;
                            return;
                        case 2:
                            this.nextState = 2;
                            this.nextAnimState = 3;
                            return;
                    }
                }
                // A scene needs phase other than 2, a partner from findAttack and a fresh press of
                // 262176. findAttack runs only when phase is not 2. It sets companion as a side
                // effect even when the key is not pressed.
                if (this.phase != 2 && (this.attackType = findAttack()) != -1 && MainCanvas.isJustPressed(262176)) {
                    this.nextState = 1;
                    this.nextAnimState = 3;
                    return;
                }
                break;
            case 1:
                // Effect sprites on layer 7 still play out and are removed during the scene,
                // because updateSprites does not run in state 1. The loop starts from the length
                // at entry, counts down and re-reads the layer array at each index.
                for (int k = this.level.layerSprites[7].length - 1; k >= 0; k--) {
                    removeWhenDone(this.level.layerSprites[7][k]);
                }

                // The scene is paced by player.delay. It drops by one every tick, and at zero or
                // below the player's frame advances. Example: delay 12 set at tick 1 holds the
                // frame until tick 13. When advanceFrame reports true, the player goes to
                // sub-state 0, play returns to state 0 with the bars opening, and the companion
                // goes to sub-state 5.
                if (--this.player.delay <= 0 && this.tick > 0) {
                    if (this.player.advanceFrame()) {
                        this.player.nextSubState = 0;
                        this.nextState = 0;
                        this.nextAnimState = 2;
                        this.companion.nextSubState = 5;
                    }
                }
                // Scene steps run after the frame step, so a delay they set counts from the next
                // tick.
                runAttackScene();
                break;
            case 2:
                // The dialog scrolls only once the bars are fully closed. When updateScroll
                // reports true, the script steps again. A nonzero frame 0 at index 1 re-enters
                // state 2 and reloads the box; otherwise play resumes with the bars opening.
                if (this.animState == 1 && this.dialog.updateScroll()) {
                    this.level.runScript();
                    if (this.level.scriptFrames[0][1] != 0) {
                        this.nextState = 2;
                    } else {
                        this.nextState = 0;
                        this.nextAnimState = 2;
                    }
                }
                break;
            case 3:
                // Either updateScroll reporting true or a fresh press of key 1 returns to play;
                // the bars are not touched here.
                if (this.dialog.updateScroll() || MainCanvas.isJustPressed(1)) {
                    this.nextState = 0;
                }
                break;
        }
        // During a scene no sprite group runs, and phase neither rises nor decays; the scene moves
        // the player and companion directly.
        if (this.state != 1) {
            updateSprites();
            updatePhase();
        }
        // The bars animate in every state, including during a scene.
        updateGate();
        this.tick++;
        // Within a scene the camera centres on the player. Otherwise it aims 50 px ahead in the
        // facing direction, and a directionX of 0 counts as facing negative.
        if (this.player != null) {
            int targetX;
            TileMapView layer;
            if (this.state == 1) {
                targetX = this.player.screenX;
                layer = this.level.getLayer(0);
            } else {
                targetX = this.player.screenX + ((this.player.directionX > 0) ? 50 : -50);
                layer = this.level.getLayer(0);
            }
            layer.easeCenterOn(targetX, this.player.screenY);
        }
    }

    @Override
    public final void paint(Graphics g) {
        // Clears the whole screen first, so state 3 shows its text on black.
        MainCanvas.fillScreen(g, 0xFF000000);
        // Layer 6 is rebuilt from the trail on every paint: slots 0 and 2 when both exist,
        // otherwise slot 0 alone, otherwise nothing.
        if (this.slots[2] != null && this.slots[0] != null) {
            this.level.layerSprites[6] = new Sprite[]{
                    this.slots[0], this.slots[2]
                    };
        } else if (this.slots[0] != null) {
            this.level.layerSprites[6] = new Sprite[]{
                    this.slots[0]
                    };
        } else {
            this.level.layerSprites[6] = new Sprite[0];
        }
        switch (this.state) {
            case 0:
                this.level.paint(g);
                break;
            case 2:
                this.level.paint(g);
                break;
            // State 3 draws only the text; no level is painted.
            case 3:
                this.dialog.paintText(g, originX + 10, originY + 5);
                break;
            case 1:
                // With viewScale above 256, all scene drawing goes into the offscreen buffer, and
                // screen keeps the real target for the scaled copy.
                Graphics screen = g;
                TileMapView layer;
                if (this.viewScale > 256) {
                    g = this.offscreenGraphics;
                }
                layer = this.level.getLayer(0);
                // With no effect active, the full level is drawn.
                if (this.effectType == 0) {
                    this.level.paint(g);
                } else {
                    // While an effect runs, layerSprites is swapped for one holding only the
                    // companion plus copies of layers 2 and 7, drawn over a flat fill, and the
                    // original is restored afterwards. The fill is white for effect 2, for effect 3
                    // only while effectTime is 2, and for effect 4 on even effectTime; it is
                    // black otherwise.
                    Sprite[][] sprites = this.level.layerSprites;
                    this.level.layerSprites = new Sprite[8][0];
                    this.level.layerSprites[1] = new Sprite[]{
                            this.companion
                            };
                    this.level.layerSprites[2] = new Sprite[sprites[2].length];
                    this.level.layerSprites[7] = new Sprite[sprites[7].length];
                    System.arraycopy(sprites[2], 0, this.level.layerSprites[2], 0, sprites[2].length);
                    System.arraycopy(sprites[7], 0, this.level.layerSprites[7], 0, sprites[7].length);
                    Platform.fillRect(g, layer.viewX, layer.viewY, layer.viewWidth, layer.viewHeight, (this.effectType == 2 || (this.effectType == 3 && this.effectTime == 2) || (this.effectType == 4 && this.effectTime % 2 == 0)) ? 0xFFFFFFFF : 0xFF000000);
                    layer.paintSprites(g);
                    this.level.layerSprites = sprites;
                }
                // The zoom copies the union of the player's and companion's part bounds. That
                // region is converted to view coordinates and pushed back inside the view, then
                // scaled so that the player lands at the view centre.
                if (this.viewScale > 256) {
                    g = screen;
                    // getPartBounds gives x, y, width and height relative to the sprite's screen
                    // position, which is how the min and max sums below combine them.
                    int[] playerBounds = this.player.getPartBounds();
                    int[] companionBounds = this.companion.getPartBounds();
                    int srcX = Math.min(this.player.screenX + playerBounds[0], this.companion.screenX + companionBounds[0]);
                    int srcY = Math.min(this.player.screenY + playerBounds[1], this.companion.screenY + companionBounds[1]);
                    int w = Math.max(this.player.screenX + playerBounds[0] + playerBounds[2], this.companion.screenX + companionBounds[0] + companionBounds[2]) - srcX;
                    int h = Math.max(this.player.screenY + playerBounds[1] + playerBounds[3], this.companion.screenY + companionBounds[1] + companionBounds[3]) - srcY;
                    // Converts map pixels to view pixels by adding the view origin and subtracting
                    // the scroll offset.
                    srcX += layer.viewX - layer.scrollX;
                    srcY += layer.viewY - layer.scrollY;
                    // Each axis is pushed back inside the view from whichever side the region
                    // crossed.
                    if (srcX < layer.viewX) {
                        srcX = layer.viewX;
                    } else if (srcX + w > layer.viewX + layer.viewWidth) {
                        srcX = layer.viewX + layer.viewWidth - w;
                    }
                    if (srcY < layer.viewY) {
                        srcY = layer.viewY;
                    } else if (srcY + h > layer.viewY + layer.viewHeight) {
                        srcY = layer.viewY + layer.viewHeight - h;
                    }
                    // Places the player's point at the view centre after scaling. Example: at
                    // scale 768, a player 20 px right of srcX lands 60 px right of the drawn
                    // origin. With a 176-wide view, scaleOffsetX is 88 − 60 = 28, so the player
                    // ends at viewX + 88.
                    int scaleOffsetX = (layer.viewWidth >> 1) - ((layer.viewX - layer.scrollX + this.player.screenX - srcX) * this.viewScale >> 8);
                    int scaleOffsetY = (layer.viewHeight >> 1) - ((layer.viewY - layer.scrollY + this.player.screenY - srcY) * this.viewScale >> 8);
                    Platform.drawScaled(g, this.offscreen, srcX, srcY, w, h, layer.viewX + scaleOffsetX, layer.viewY + scaleOffsetY, this.viewScale);
                }
                break;
        }
        // Top and bottom black bars of gateHeight pixels across the 176-wide area, drawn over the
        // level in every state.
        Platform.fillRect(g, originX, originY, 176, this.gateHeight, 0xFF000000);
        Platform.fillRect(g, originX, originY + 208 - this.gateHeight, 176, this.gateHeight, 0xFF000000);
        if (this.state == 2 && this.animState == 1) {
            // The box sits (33 + boxHeight) / 2 px above the bottom edge, because >> binds after
            // +. Example: boxHeight 30 puts its y 31 px above the bottom, within the closed 33 px
            // bar.
            this.dialog.paintText(g, originX + 10, originY + 208 - (33 + this.dialog.boxHeight >> 1));
            if (this.portraitSprite != null) {
                this.portraitSprite.drawParts(g, 0, 0);
            }
        }
        // The flag and its frame are drawn after the bars and dialog, so only the overlays cover
        // them.
        if (this.flagSprite != null) {
            this.flagSprite.drawParts(g, 0, 0);
            if (this.cueTimer > 0) {
                this.flagFrame.drawParts(g, this.flagSprite.screenX, this.flagSprite.screenY);
            }
        }
        // The pause overlay is checked first; update clears paused whenever the quit prompt is
        // open, so only one overlay shows. It has a centred caption and one in the bottom-right
        // corner.
        if (Platform.paused) {
            Platform.drawText(g, "暂停", 0xFF000000, 0xFFFFFFFF, originX, originY, 176, 208, 0x1ef, Graphics.HCENTER | Graphics.VCENTER);
            Platform.drawText(g, "继续", 0xFF000000, 0xFFFFFFFF, originX + 1, originY, 174, 207, 0x1ef, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (this.quitPrompt) {
            Platform.drawText(g, "退出游戏？", 0xFF000000, 0xFFFFFFFF, originX, originY, 176, 208, 0x1ef, Graphics.HCENTER | Graphics.VCENTER);
            Platform.drawText(g, "是", 0xFF000000, 0xFFFFFFFF, originX + 1, originY, 174, 207, 0x1ef, Graphics.BOTTOM | Graphics.LEFT);
            Platform.drawText(g, "否", 0xFF000000, 0xFFFFFFFF, originX + 1, originY, 174, 207, 0x1ef, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }

    /**
     * Player state machine. A nextSubState other than -1 is a requested sub-state: it becomes
     * subState, counter restarts at 0 and the entry actions run once. The second switch then runs
     * the sub-state's per-tick logic. Each entry replaces the scratchInts[0] flags that gate the
     * shared checks further down.
     */
    private final void updatePlayer() {
        // While delay is positive the player does nothing else this tick: no sub-state logic,
        // gravity, move or counter increment.
        if (this.player.delay > 0) {
            this.player.delay--;
            return;
        }
        if (this.player.nextSubState != -1) {
            this.player.subState = this.player.nextSubState;
            this.player.nextSubState = -1;
            this.player.counter = 0;
            switch (this.player.subState) {
                case 0:
                    this.player.setSequence(3);
                    // 741 = 512|128|64|32|4|1, so the wall-contact, double-tap and landing checks
                    // and gravity all stay on while falling.
                    setFlags(this.player, 741);
                    break;
                case 1:
                    this.player.setSequence(2);
                    // Launches at -3328, 13 px per tick upward. With gravity adding 512 per tick,
                    // velY reaches 256 after seven steps, and on the next tick sub-state 1 hands
                    // over to 0. 197 = 128|64|4|1.
                    this.player.velY = -3328;
                    setFlags(this.player, 197);
                    break;
                case 2:
                    // Clears the committed-direction bit that moveHorizontal and sub-state 1 read,
                    // so standing ends any locked jump.
                    this.player.scratchBytes[0] &= ~1;
                    this.player.velX = 0;
                    this.player.setSequence(0);
                    // 3287 = 2048|1024|128|64|16|4|2|1, so standing enables blocking, attacking,
                    // the double tap, the 13 px fall check, jumping and gravity.
                    setFlags(this.player, 3287);
                    break;
                case 3:
                    this.player.setSequence(1);
                    // 1239 = 1024|128|64|16|4|2|1: the standing set without 2048, so a strike
                    // taken while in this state is never blocked.
                    setFlags(this.player, 1239);
                    break;
                case 4:
                    this.player.setSequence(4);
                    this.player.velX = 0;
                    // 80 = 64|16: no gravity, but the 13 px fall check still runs.
                    setFlags(this.player, 80);
                    break;
                case 5:
                    this.player.setSequenceAt(6, 0);
                    this.player.velX = 0;
                    setFlags(this.player, 65);
                    break;
                case 6:
                    setFlags(this.player, 81);
                    this.player.setSequenceAt(6, 0);
                    break;
                case 7:
                    this.player.setSequence(7);
                    setFlags(this.player, 81);
                    break;
                case 8:
                    // Swing entry measures the angle from the horizontal and vertical distance to
                    // the anchor. The angle is negated when the player is left of the anchor, and
                    // the angular speed restarts at 0.
                    this.enemy.scratchInts[1] = MathUtil.angle(Math.abs(this.enemy.posX - this.player.posX), this.player.posY - this.enemy.posY);
                    if (this.player.posX < this.enemy.posX) {
                        this.enemy.scratchInts[1] = -this.enemy.scratchInts[1];
                    }
                    this.enemy.scratchInts[2] = 0;
                    setFlags(this.player, 96);
                    this.player.setSequence(11);
                    break;
                case 9:
                    this.player.setSequence(8);
                    setFlags(this.player, 0);
                    break;
                case 10:
                    this.player.setSequence(9);
                    // Pushed back 26 px per tick against the facing and 10 px per tick upward. 33
                    // = 32|1 keeps the landing check and gravity.
                    this.player.velX = facing(-6656);
                    this.player.velY = -2560;
                    setFlags(this.player, 33);
                    break;
                case 11:
                    this.player.setSequence(10);
                    this.player.velY = 0;
                    // 544 = 512|32 gives wall and landing checks only, with no gravity; counter 2
                    // adds gravity and flag 8 later.
                    setFlags(this.player, 544);
                    break;
                case 12:
                    this.player.setSequence(23);
                    setFlags(this.player, 256);
                    // Lunges 18 px per tick in the facing direction; 256 keeps trail spawning on
                    // and nothing else.
                    this.player.velX = facing(4608);
                    this.player.velY = 0;
                    break;
                case 13:
                    setFlags(this.player, 81);
                    this.player.setSequence(5);
                    break;
                case 14:
                    this.player.setSequence(20);
                    setFlags(this.player, 0);
                    break;
                case 15:
                    setFlags(this.player, 17);
                    this.player.velX = facing(-4096);
                    break;
                case 16:
                    setFlags(this.player, 0);
                    this.player.velX = 0;
                    this.player.setSequence(12);
                    break;
                case 17:
                    // 4097 = 4096|1 gives gravity, and actor strikes are ignored while 4096 is
                    // set.
                    setFlags(this.player, 4097);
                    this.player.setSequence(15);
                    this.player.velX = facing(-MathUtil.scale(4));
                    this.player.velY = -MathUtil.scale(8);
                    break;
                case 18:
                    setFlags(this.player, 0);
                    this.player.velX = 0;
                    this.player.setSequence(13);
                    break;
                case 19:
                    setFlags(this.player, 0);
                    this.player.velX = 0;
                    this.player.setSequence(14);
                    break;
                case 20:
                    setFlags(this.player, 4097);
                    this.player.velX = 0;
                    this.player.setSequence(15);
                    // Effect 11 spawns 4 px above the player's screen y, with the player's
                    // transform; the shift applies to (screenY - 4) because << binds after -.
                    spawnAt(11, this.player.posX, this.player.screenY - 4 << 8, this.player.transform);
                    SoundPlayer.play(5);
                    break;
                case 21:
                    this.player.setSequence(21);
                    setFlags(this.player, 1239);
                    break;
                case 22:
                    this.player.setSequence(22);
                    setFlags(this.player, 0);
                    break;
                case 23:
                    setFlags(this.player, 4113);
                    this.player.velX = facing(-4096);
                    this.player.setSequence(24);
                    SoundPlayer.play(4);
                    // Effect 15 spawns 5 px ahead in the facing direction and 10 px up. 4113 =
                    // 4096|16|1 also keeps the fall check.
                    spawnAt(15, this.player.posX + facing(1280), this.player.screenY - 10 << 8, this.player.transform);
                    break;
            }
        }
        switch (this.player.subState) {
            case 0:
                // The frame advances from the second tick on. A fresh 4110 press while part 3
                // touches tiles switches to 11 and turns gravity off at once.
                if (this.player.counter > 0) {
                    this.player.advanceFrame();
                }
                if (MainCanvas.isJustPressed(4110)) {
                    if (this.level.collidesWithTiles(this.player, 3, 1, false)) {
                        this.player.nextSubState = 11;
                        clearFlags(this.player, 1);
                        break;
                    }
                }
                moveHorizontal(1024);
                break;
            case 1:
                // Rising ends once the vertical speed is no longer negative. Flag 8 is added only
                // for the rest of this tick, so the ledge check below can still catch the peak
                // before entry into 0 replaces the flags.
                if (this.player.velY >= 0) {
                    this.player.nextSubState = 0;
                    addFlags(this.player, 8);
                }
                moveHorizontal(1024);
                // With the committed-direction bit set, horizontal speed is forced to 4 px per
                // tick forward after moveHorizontal.
                if (Platform.testBit(this.player.scratchBytes[0], 1)) {
                    this.player.velX = facing(1024);
                }
                break;
            case 2:
                this.player.nextFrame();
                // Input is read only in free play; in states 2 and 3 the player only animates.
                if (this.state == 0) {
                    if (MainCanvas.isHeld(49232)) {
                        this.player.nextSubState = 3;
                    } else if (MainCanvas.isJustPressed(8448)) {
                        this.player.nextSubState = 4;
                    }
                    moveHorizontal(0);
                }
                break;
            case 3:
                if (this.player.counter > 0) {
                    // The frame steps every third tick. Releasing 49232 returns to 2, and holding
                    // it for more than 14 ticks switches to 21.
                    if (this.player.counter % 3 == 0) {
                        this.player.nextFrame();
                    }
                }
                moveHorizontal(512);
                if (!MainCanvas.isHeld(49232)) {
                    this.player.nextSubState = 2;
                    break;
                }
                if (this.player.counter > 14) {
                    this.player.nextSubState = 21;
                }
                break;
            case 4:
                if (MainCanvas.isHeld(49232)) {
                    this.player.nextSubState = 13;
                } else if (MainCanvas.isJustPressed(4100)) {
                    // Standing-room test: the standing sequence 0 is set only for the tile test of
                    // part 0, then sequence 4 is restored. The player leaves sub-state 4 only if
                    // that shape is clear.
                    this.player.setSequence(0);
                    if (!this.level.collidesWithTiles(this.player, 0, 1, true)) {
                        this.player.nextSubState = 2;
                    }
                    this.player.setSequence(4);
                } else if (MainCanvas.isJustPressed(8448)) {
                    // Drop-through test: screenY is nudged 1 px down to test part 1 against tiles
                    // without touching posY. If tiles block, the nudge is undone; otherwise posY
                    // takes the same pixel (256) and the player falls.
                    this.player.screenY++;
                    if (this.level.collidesWithTiles(this.player, 1, 1, false)) {
                        this.player.screenY--;
                    } else {
                        this.player.posY += 256;
                        this.player.nextSubState = 0;
                    }
                }
                moveHorizontal(0);
                break;
            case 5:
                if (MainCanvas.isHeld(49232)) {
                    this.player.nextSubState = 6;
                }
                // 8448 drops 1 px and breaks before the 4110 check. A held 49232 queues 6 first,
                // but either press overrides it.
                if (MainCanvas.isJustPressed(8448)) {
                    this.player.moveBy(0, 256);
                    this.player.nextSubState = 0;
                    break;
                }
                if (MainCanvas.isJustPressed(4110)) {
                    this.player.nextSubState = 22;
                    moveHorizontal(0);
                }
                break;
            case 6:
                // A 12-tick cycle with speeds of 2 px at tick 0, 5 px at 6 and 2 px at 9, and zero
                // on the other ticks. Holding a direction covers 9 px per cycle, and frames step
                // at 0, 3, 6 and 9.
                if (this.player.counter % 12 == 0) {
                    moveHorizontal(512);
                    this.player.nextFrame();
                } else if (this.player.counter % 12 == 3) {
                    this.player.nextFrame();
                } else if (this.player.counter % 12 == 6) {
                    moveHorizontal(1280);
                    this.player.nextFrame();
                } else if (this.player.counter % 12 == 9) {
                    moveHorizontal(512);
                    this.player.nextFrame();
                } else {
                    this.player.velX = 0;
                }
                if (!MainCanvas.isHeld(49232)) {
                    this.player.nextSubState = 5;
                }
                break;
            case 7:
                // The drop keys are 0x2100 plus 16402 when directionX is positive, or 32840
                // otherwise.
                if (MainCanvas.isJustPressed(0x2100 | ((this.player.directionX > 0) ? 16402 : 32840))) {
                    this.player.moveBy(0, 256);
                    this.player.nextSubState = 0;
                } else if (MainCanvas.isJustPressed(4110)) {
                    this.player.nextSubState = 14;
                }
                moveHorizontal(0);
                break;
            case 8:
                // Swing step. A contact value of exactly 12 or 128 zeroes the angular speed. Then
                // 32768 times the cosine of the angle is subtracted from it.
                if (this.contactFlags == 12 || this.contactFlags == 128) {
                    this.enemy.scratchInts[2] = 0;
                }
                this.enemy.scratchInts[2] -= MathUtil.multiply(32768, MathUtil.cos(this.enemy.scratchInts[1]));
                // 16400 and 32832 push the swing by 4096 either way. 4100 shortens the radius by 1
                // px, down to 0, and 8448 lengthens it by 1 px.
                if (MainCanvas.isHeld(16400)) {
                    this.enemy.scratchInts[2] -= 4096;
                } else if (MainCanvas.isHeld(32832)) {
                    this.enemy.scratchInts[2] += 4096;
                } else if (MainCanvas.isHeld(4100)) {
                    if (this.enemy.scratchInts[0] > 512) {
                        this.enemy.scratchInts[0] -= 512;
                    } else {
                        this.enemy.scratchInts[0] = 0;
                    }
                } else if (MainCanvas.isHeld(8448)) {
                    this.enemy.scratchInts[0] += 512;
                }
                // Damping of 1024 per tick toward zero.
                if (this.enemy.scratchInts[2] > 0) {
                    this.enemy.scratchInts[2] -= 1024;
                } else if (this.enemy.scratchInts[2] < 0) {
                    this.enemy.scratchInts[2] += 1024;
                }
                // A slow swing near the bottom snaps the angle to 0: speed within 1024 and angle
                // magnitude under 512. Otherwise the angle advances by mulDiv of speed and radius.
                if (Math.abs(this.enemy.scratchInts[2]) <= 1024 && Math.abs(this.enemy.scratchInts[1]) < 512) {
                    this.enemy.scratchInts[1] = 0;
                } else {
                    this.enemy.scratchInts[1] += MathUtil.mulDiv(this.enemy.scratchInts[2], this.enemy.scratchInts[0]);
                }
                // Velocity is the gap between the player and the point at the swing radius and
                // angle from the anchor. The shared moveSprite below carries the player there
                // unless tiles stop it.
                this.player.velX = this.enemy.posX + MathUtil.multiply(this.enemy.scratchInts[0], MathUtil.cos(this.enemy.scratchInts[1])) - this.player.posX;
                this.player.velY = this.enemy.posY + MathUtil.multiply(this.enemy.scratchInts[0], MathUtil.sin(this.enemy.scratchInts[1])) - this.player.posY;
                break;
            case 9:
                this.player.nextFrame();
                // Climbs 6 px per tick; the flags are 0, so no gravity is added.
                this.player.velY = -1536;
                if (MainCanvas.isJustPressed(4100)) {
                    this.player.nextSubState = 11;
                }
                if (MainCanvas.isJustPressed(8448)) {
                    this.player.nextSubState = 0;
                    // The return skips the shared checks, the move and the counter increment for
                    // this tick.
                    return;
                }
                // After more than 10 ticks it switches to 10. If part 3 no longer touches tiles,
                // it falls back to 0.
                if (this.player.counter > 10) {
                    this.player.nextSubState = 10;
                    break;
                }
                if (!this.level.collidesWithTiles(this.player, 3, 1, false)) {
                    this.player.nextSubState = 0;
                }
                break;
            case 10:
                // Pushed back 6 px per tick from the second tick; sub-state 10 ends when
                // advanceFrame reports true.
                if (this.player.counter == 1) {
                    this.player.velX = facing(-1536);
                }
                if (this.player.counter > 0 && this.player.advanceFrame()) {
                    this.player.nextSubState = 0;
                }
                break;
            case 11:
                // Counter 2 launches 35 px per tick backward and 12 px per tick up. It also adds
                // gravity and flag 8, applies transform 2 and steps the frame. Counter 3 sets
                // facing(1536).
                if (this.player.counter == 2) {
                    this.player.velX = facing(-8960);
                    this.player.velY = -3072;
                    addFlags(this.player, 9);
                    this.player.applyTransform(2);
                    this.player.advanceFrame();
                } else if (this.player.counter == 3) {
                    this.player.velX = facing(1536);
                }
                // From counter 3, falling hands over to 0. Touching tiles with part 3 stops
                // vertical motion and gravity and steps the frame; when advanceFrame reports true
                // it switches to 9.
                if (this.player.counter > 2) {
                    if (this.player.velY > 0) {
                        this.player.nextSubState = 0;
                        break;
                    }
                    if (this.level.collidesWithTiles(this.player, 3, 1, false)) {
                        clearFlags(this.player, 1);
                        this.player.velY = 0;
                        if (this.player.advanceFrame()) {
                            this.player.nextSubState = 9;
                        }
                    }
                }
                break;
            case 12:
                // Lasts until the counter reaches 3, then returns to 0.
                if (this.player.counter >= 3) {
                    this.player.nextSubState = 0;
                }
                break;
            case 13:
                if (this.player.counter > 0) {
                    this.player.nextFrame();
                }
                // A 12-tick cycle at 4 px, 3 px and 8 px on ticks 0, 6 and 9, zero otherwise: 15
                // px per cycle while a direction is held. Releasing 49232 returns to 4.
                if (this.player.counter % 12 == 0) {
                    moveHorizontal(1024);
                } else if (this.player.counter % 12 == 6) {
                    moveHorizontal(768);
                } else if (this.player.counter % 12 == 9) {
                    moveHorizontal(2048);
                } else {
                    this.player.velX = 0;
                }
                if (!MainCanvas.isHeld(49232)) {
                    this.player.nextSubState = 4;
                }
                break;
            case 20:
                // Stays for more than 4 ticks, then returns to 2.
                if (this.player.counter > 4) {
                    this.player.nextSubState = 2;
                }
                break;
            case 14:
                // When advanceFrame reports true, sequence 3 is set and the player returns to 0.
                if (this.player.advanceFrame()) {
                    this.player.setSequence(3);
                    this.player.nextSubState = 0;
                }
                if (this.player.counter == 2) {
                    // Moves by the frame's own width in the facing direction and up by its height.
                    this.player.moveBy(facing(this.player.currentShapes.getWidth(0) << 8), -this.player.currentShapes.getHeight(0) << 8);
                }
                break;
            case 15:
                // Recoil slows by halving. Example: -4096 becomes -2048, then -1024, which is not
                // above 1024, so the next tick stops and returns to 2.
                if (Math.abs(this.player.velX) > 1024) {
                    this.player.velX >>= 1;
                    break;
                }
                this.player.velX = 0;
                this.player.nextSubState = 2;
                break;
            case 16:
                // Ends when advanceFrame reports true. After counter 4, a fresh 262176 press
                // chains into 18, and 18 chains back into 16. Effect 1 spawns at counter 4.
                if (this.player.counter > 0 && this.player.advanceFrame()) {
                    this.player.nextSubState = 2;
                } else if (this.player.counter > 4 && MainCanvas.isJustPressed(262176)) {
                    this.player.nextSubState = 18;
                }
                if (this.player.counter == 4) {
                    spawnAt(1, this.player.posX, this.player.posY, this.player.transform);
                }
                break;
            case 18:
                if (this.player.counter > 0 && this.player.advanceFrame()) {
                    this.player.nextSubState = 2;
                } else if (this.player.counter > 4 && MainCanvas.isJustPressed(262176)) {
                    this.player.nextSubState = 16;
                }
                if (this.player.counter == 4) {
                    spawnAt(2, this.player.posX, this.player.posY, this.player.transform);
                }
                break;
            case 19:
                if (this.player.counter > 0 && this.player.advanceFrame()) {
                    this.player.nextSubState = 2;
                }
                if (this.player.counter == 3) {
                    spawnAt(3, this.player.posX, this.player.posY, this.player.transform);
                    // At counter 3 a copy of template 4 fires as group 4 on layer 4, at about 21
                    // px per tick in the facing direction. Transform 2 is applied when directionX
                    // is negative.
                    Sprite shot = this.level.sprites[4].copy();
                    shot.group = 4;
                    shot.setPosition(this.player.posX, this.player.posY);
                    shot.setSequence(1);
                    if (this.player.directionX < 0) {
                        shot.applyTransform(2);
                    }
                    shot.velX = facing(5500);
                    this.level.addToLayer(4, shot);
                }
                break;
            case 23:
                // Slows as in sub-state 15 and returns to 2 after more than 3 ticks.
                if (Math.abs(this.player.velX) > 1024) {
                    this.player.velX >>= 1;
                } else {
                    this.player.velX = 0;
                }
                if (this.player.counter > 3) {
                    this.player.nextSubState = 2;
                }
                break;
            case 21:
                // Runs at 4 px per tick until moveHorizontal returns 0, which happens when no
                // direction is held and the committed bit is clear.
                this.player.nextFrame();
                if (moveHorizontal(1024) == 0) {
                    this.player.nextSubState = 2;
                }
                break;
            case 17:
                // Acts only on positive multiples of 3. On other ticks the counter is incremented
                // and the method returns, skipping the shared checks, gravity and the move, so
                // this sub-state moves only every third tick. At counter 3 the frame steps. Later,
                // falling switches frames, and contact mask 0x42 stops horizontal motion and steps
                // the frame.
                if (this.player.counter > 0 && this.player.counter % 3 == 0) {
                    if (this.player.counter == 3) {
                        this.player.advanceFrame();
                    } else if (this.player.counter > 1) {
                        if (this.player.velY > 0) {
                            this.player.setSequenceAt(15, 2);
                        } else if ((this.contactFlags & 0x42) != 0) {
                            this.player.velX = 0;
                            this.player.advanceFrame();
                        }
                    }
                    break;
                }
                this.player.counter++;
                return;
            case 22:
                // When advanceFrame reports true, the player moves up by the frame's height, takes
                // sequence 3 and returns to 0.
                if (this.player.advanceFrame()) {
                    this.player.moveBy(0, -this.player.currentShapes.getHeight(0) << 8);
                    this.player.setSequence(3);
                    this.player.nextSubState = 0;
                }
                break;
        }
        // The input-driven checks below run only in free play.
        if (this.state == 0) {
            if (Platform.testBit(this.player.scratchInts[0], 128)) {
                if (this.turnDir == 0) {
                    if (MainCanvas.isJustPressed(16400)) {
                        this.turnDir = -1;
                    } else if (MainCanvas.isJustPressed(32832)) {
                        this.turnDir = 1;
                    }
                } else {
                    // Trace: a first tap sets ±1. The next four ticks give ±2, ±4, ±8 and ±16, and
                    // a second tap in the same direction during them starts 21. The fifth tick
                    // reaches ±32, which clears it.
                    this.turnDir += this.turnDir;
                    // A press of any key outside the tap's mask cancels the pending tap.
                    if (Math.abs(this.turnDir) > 16 || MainCanvas.isJustPressed((this.turnDir < 0) ? ~16400 : ~32832)) {
                        this.turnDir = 0;
                    } else if (MainCanvas.isJustPressed((this.turnDir < 0) ? 16400 : 32832)) {
                        this.player.nextSubState = 21;
                        this.turnDir = 0;
                    }
                }
            } else {
                this.turnDir = 0;
            }
            // Jump on a fresh 4110 press while flag 2 is set. A fresh 10 press on the same tick
            // sets the committed-direction bit, and moveHorizontal with the current speed carries
            // the run speed into the jump.
            if (Platform.testBit(this.player.scratchInts[0], 2) && MainCanvas.isJustPressed(4110)) {
                if (MainCanvas.isJustPressed(10)) {
                    this.player.scratchBytes[0] |= 1;
                }
                moveHorizontal(Math.abs(this.player.velX));
                this.player.nextSubState = 1;
            }
            // The attack key picks 16 or 18 at random; sub-states 16 and 18 then chain into each
            // other on later presses.
            if (Platform.testBit(this.player.scratchInts[0], 1024) && MainCanvas.isJustPressed(262176)) {
                this.player.nextSubState = Platform.randomInt(0, 1) == 0 ? (byte) 16 : (byte) 18;
            }
            // Tether: while within the anchor's radius, the radius shrinks to the current
            // distance. Once the player moves beyond it, the swing starts.
            if (this.chaseFlag == 1 && Platform.testBit(this.player.scratchBytes[0], 2) && this.player.subState != 8) {
                int dist = MathUtil.sqrt(MathUtil.multiply(this.player.posX - this.enemy.posX, this.player.posX - this.enemy.posX) + MathUtil.multiply(this.player.posY - this.enemy.posY, this.player.posY - this.enemy.posY));
                if (dist <= this.enemy.scratchInts[0]) {
                    this.enemy.scratchInts[0] = dist;
                } else {
                    this.player.nextSubState = 8;
                }
            }
        }
        // Ledge: flag 8, 4100 held and part 3 touching tiles switch to 9 and turn gravity off.
        // This check runs in every state.
        if (Platform.testBit(this.player.scratchInts[0], 8) && MainCanvas.isHeld(4100) && this.level.collidesWithTiles(this.player, 3, 1, false)) {
            this.player.nextSubState = 9;
            clearFlags(this.player, 1);
        }
        if (Platform.testBit(this.player.scratchInts[0], 1)) {
            // Gravity adds 2 px per tick on each tick.
            this.player.velY += 512;
        }
        // Trail spawning follows flag 256 on every player update.
        this.spawnEnabled = Platform.testBit(this.player.scratchInts[0], 256);
        // Moves with collision. The returned mask feeds the checks below and the swing step on the
        // next tick.
        this.contactFlags = this.level.moveSprite(this.player, -1, false);
        // Keeps x between 0 and mapPixelWidth - 1 pixels, leaving posY unchanged.
        if (this.player.screenX < 0) {
            this.player.setPosition(0, this.player.posY);
        } else if (this.player.screenX >= this.level.mapPixelWidth) {
            this.player.setPosition(this.level.mapPixelWidth - 1 << 8, this.player.posY);
        }
        // Edge check: while falling with no contact in mask 114, part 0 is tested against tiles 13
        // px lower, and with nothing there the player switches to 0. screenY is restored, so posY
        // is untouched.
        if (Platform.testBit(this.player.scratchInts[0], 16) && this.player.velY > 0 && !Platform.testBit(this.contactFlags, 114)) {
            this.player.screenY += 13;
            if (!this.level.collidesWithTiles(this.player, 0, 7, false)) {
                this.player.nextSubState = 0;
            }
            this.player.screenY -= 13;
        }
        // Landing: contact 66 ends a swing by sending the anchor to sub-state 0 and clears the
        // committed bit. The player lands running if 49232 is held and standing otherwise. The
        // sequence is set now, a tick before the entry sets it again.
        if (Platform.testBit(this.player.scratchInts[0], 32) && Platform.testBit(this.contactFlags, 66)) {
            if (this.player.subState == 8) {
                this.enemy.nextSubState = 0;
            }
            this.player.scratchBytes[0] &= ~1;
            if (MainCanvas.isHeld(49232)) {
                this.player.nextSubState = 21;
                this.player.setSequence(21);
            } else {
                this.player.nextSubState = 2;
                this.player.setSequence(0);
            }
        }
        // Contact 16 takes precedence over contact 32.
        if (Platform.testBit(this.player.scratchInts[0], 512)) {
            if (Platform.testBit(this.contactFlags, 16)) {
                this.player.nextSubState = 7;
            } else if (Platform.testBit(this.contactFlags, 32)) {
                this.player.nextSubState = 5;
            }
        }
        // Counts ticks spent in the current sub-state; the entry block resets it to 0.
        this.player.counter++;
    }

    /**
     * State machine for groups 1 and 2, using the same pending-nextSubState scheme as the player.
     * Each entry's flags gate gravity (4), the sight switch (16), the counter-move roll (64) and
     * the post-move checks.
     */
    private final void updateActor(Sprite sprite) {
        if (sprite.nextSubState != -1) {
            sprite.subState = sprite.nextSubState;
            sprite.nextSubState = -1;
            sprite.counter = 0;

            switch (sprite.subState) {
                case 0:
                    // 84 = 64|16|4, plus 32 when it was already set. Bit 32 survives re-entry into
                    // 0 and picks which setSequenceAt call is made.
                    setFlags(sprite, 84 | (Platform.testBit(sprite.scratchInts[0], 32) ? 32 : 0));
                    sprite.velX = 0;
                    if (Platform.testBit(sprite.scratchInts[0], 32)) {
                        sprite.setSequenceAt(1, 0);
                    } else {
                        sprite.setSequenceAt(0, 1);
                    }
                    break;
                case 1:
                    // Walks 1 px per tick; 88 = 64|16|8.
                    setFlags(sprite, 88);
                    sprite.velX = (sprite.directionX > 0) ? 256 : -256;
                    sprite.setSequence(0);
                    break;
                case 2:
                    // 101 = 64|32|4|1; sub-state 2 sets its own speed on every tick.
                    setFlags(sprite, 101);
                    sprite.setSequence(0);
                    break;
                case 3:
                    // Resets the hit count, and the actor turns to face the player before the
                    // range check.
                    sprite.scratchBytes[1] = 0;
                    if (sprite.directionX > 0) {
                        if (sprite.screenX > this.player.screenX) {
                            sprite.applyTransform(2);
                        }
                    } else if (sprite.screenX < this.player.screenX) {
                        sprite.applyTransform(2);
                    }
                    // Attacks only within 30 px horizontally and when canSeePlayer holds.
                    // Otherwise it drops to sub-state 2 and returns before the counter or movement
                    // run this tick.
                    if (Math.abs(sprite.screenX - this.player.screenX) <= 30 && canSeePlayer(sprite)) {
                        // 224 = 128|64|32, so phase 2 is raised on every tick while attacking.
                        setFlags(sprite, 224);
                        sprite.setSequenceAt(1, 0);
                        sprite.velX = 0;
                    } else {
                        sprite.nextSubState = 2;
                        return;
                    }
                    break;
                case 4:
                    // Knocked back 16 px per tick against its facing; 165 = 128|32|4|1.
                    setFlags(sprite, 165);
                    sprite.setSequenceAt(1, 0);
                    sprite.velX = (sprite.directionX > 0) ? -4096 : 4096;
                    SoundPlayer.play(4);
                    // At the midpoint of the two x positions; the copies get transforms 0 and 2.
                    spawnAt(15, (sprite.posX + this.player.posX) >> 1, sprite.screenY - 5 << 8, 0);
                    spawnAt(15, (sprite.posX + this.player.posX) >> 1, sprite.screenY - 5 << 8, 2);
                    break;
                case 5:
                    // 256 makes findAttack skip this actor, and sub-state 5 returns before moving.
                    setFlags(sprite, 256);
                    sprite.setSequence(3);
                    break;
                case 6:
                    // Setting cycle to -1 is what sub-state 0's 10-tick timeout waits for.
                    sprite.cycle = -1;
                    setFlags(sprite, 96);
                    sprite.setSequenceAt(1, 0);
                    sprite.velX = 0;
                    raisePhase(1);
                    spawnAt(16, sprite.posX, sprite.screenY + sprite.currentShapes.getY(0) - 5 << 8, 0);
                    break;
                case 7:
                    // Each entry counts a hit. The sixth entry since the last sub-state 3 makes
                    // this actor the companion and starts scene 17, returning before the recoil.
                    // Otherwise it recoils at 2 px per tick, and scratchBytes[0] counts down each
                    // hit; below -9 the actor goes to 5.
                    sprite.scratchBytes[1]++;
                    if (sprite.scratchBytes[1] > 5) {
                        this.companion = sprite;
                        this.attackType = 17;
                        this.nextState = 1;
                        this.nextAnimState = 3;
                        return;
                    }
                    spawnEffect(11, sprite.posX, sprite.screenY - 5 << 8, sprite.transform, 3);
                    SoundPlayer.play(5);
                    sprite.scratchBytes[0]--;
                    if (sprite.scratchBytes[0] < -9) {
                        sprite.nextSubState = 5;
                        return;
                    }
                    sprite.velX = (sprite.directionX > 0) ? -512 : 512;
                    setFlags(sprite, 160);
                    sprite.setSequence(2);
                    break;
                case 8:
                    sprite.velX = (sprite.directionX > 0) ? -4096 : 4096;
                    setFlags(sprite, 160);
                    sprite.setSequence(4);
                    SoundPlayer.play(4);
                    spawnAt(15, sprite.posX, sprite.screenY - 5 << 8, sprite.transform);
                    break;
                case 9:
                    setFlags(sprite, 166);
                    break;
            }
        }
        // Flag 128 raises phase 2 on every tick it is set.
        if (Platform.testBit(sprite.scratchInts[0], 128)) {
            raisePhase(2);
        }
        switch (sprite.subState) {
            case 0:
                // After 10 ticks with cycle -1, and either bit 32 clear or phase 0, the actor
                // applies transform 2 and starts walking.
                if (sprite.cycle == -1 && (!Platform.testBit(sprite.scratchInts[0], 32) || this.phase == 0) && sprite.counter >= 10) {
                    sprite.applyTransform(2);
                    sprite.nextSubState = 1;
                }
                break;
            case 1:
                // Walk frames step every third tick, only while on screen.
                if (sprite.onScreen && sprite.counter % 3 == 0) {
                    sprite.nextFrame();
                }
                break;
            case 2:
                // Seeing the player raises phase 2 and, within 30 px, starts an attack; phase 1
                // sends it back to walking.
                if (canSeePlayer(sprite)) {
                    raisePhase(2);
                    if (Math.abs(this.player.screenX - sprite.screenX) <= 30) {
                        sprite.nextSubState = 3;
                    }
                }
                if (this.phase == 1) {
                    sprite.nextSubState = 1;
                }
                if (sprite.directionX > 0) {
                    if (sprite.screenX > this.player.screenX) {
                        sprite.applyTransform(2);
                    }
                } else if (sprite.screenX < this.player.screenX) {
                    sprite.applyTransform(2);
                }
                // Chases at 2 px per tick after turning toward the player.
                sprite.velX = (sprite.directionX > 0) ? 512 : -512;
                if (sprite.onScreen && sprite.counter % 2 == 0) {
                    sprite.nextFrame();
                }
                break;
            case 3:
                // Attack timeline: counter 10 clears 64 and steps the frame, 13 steps it again,
                // and from 14 the strike is live. At 16 the actor re-enters 3, either to aim again
                // or to drop to 2.
                if (sprite.counter == 10) {
                    clearFlags(sprite, 64);
                } else if (sprite.counter >= 14) {
                    // On counter 14 only, part 4 overlapping the player's part 4 is a clash. The
                    // actor is knocked back, the player stops and goes to 15, and the rest of this
                    // tick is skipped.
                    if (sprite.counter == 14 && GameMap.collides(sprite, 4, this.player, 4, true)) {
                        sprite.nextSubState = 4;
                        this.player.stopMotion();
                        this.player.nextSubState = 15;
                        return;
                    }
                    // The strike lands unless the player has 4096. A player facing the other way
                    // with 2048 blocks into 23; otherwise the player takes the hit in 20. The test
                    // repeats on counters 14 to 16.
                    if (!Platform.testBit(this.player.scratchInts[0], 4096) && GameMap.collides(sprite, 4, this.player, 0, true)) {
                        if (this.player.directionX != sprite.directionX && Platform.testBit(this.player.scratchInts[0], 2048)) {
                            this.player.nextSubState = 23;
                            this.player.setSequence(24);
                        } else {
                            this.player.nextSubState = 20;
                        }
                    }
                }
                if (sprite.counter == 10 || sprite.counter == 13) {
                    sprite.advanceFrame();
                } else if (sprite.counter >= 16) {
                    sprite.nextSubState = 3;
                }
                break;
            case 4:
                // Knockback slows by halving, and the actor returns to 3 after more than 3 ticks.
                if (Math.abs(sprite.velX) > 1024) {
                    sprite.velX >>= 1;
                } else {
                    sprite.velX = 0;
                }
                if (sprite.counter > 3) {
                    sprite.nextSubState = 3;
                }
                break;
            case 5:
                // When advanceFrame reports true, the actor goes to 10, which returns at once on
                // every later tick. At counter 8, effect 14 spawns at the bottom of part 0. The
                // early return skips the contact checks and the move.
                if (sprite.counter > 0 && sprite.advanceFrame()) {
                    sprite.nextSubState = 10;
                }
                if (sprite.counter == 8) {
                    spawnAt(14, sprite.posX, sprite.screenY + sprite.currentShapes.getY(0) + sprite.currentShapes.getHeight(0) - 1 << 8, 0);
                }
                sprite.counter++;
                return;
            case 6:
                // Phase 0 sends it walking and phase 2 sends it chasing.
                if (this.phase == 0) {
                    sprite.nextSubState = 1;
                    break;
                }
                if (this.phase == 2) {
                    sprite.nextSubState = 2;
                    break;
                }
                // Sight refreshes phase 1 through raisePhase.
                if (canSeePlayer(sprite)) {
                    raisePhase(1);
                } else if (sprite.counter > 0) {
                    // Without sight the counter drops by 2 and the final increment adds 1, a net
                    // -1. It grows only while canSeePlayer holds, and above 6 the sprite moves to
                    // sub-state 2.
                    sprite.counter -= 2;
                }
                // Since the counter climbs only while the player is seen, passing 6 starts the
                // chase.
                if (sprite.counter > 6) {
                    sprite.nextSubState = 2;
                }
                break;
            case 7:
                // Stops at counter 1 and re-enters 3 at counter 7.
                if (sprite.counter == 1) {
                    sprite.velX = 0;
                }
                if (sprite.counter > 6) {
                    sprite.nextSubState = 3;
                }
                break;
            case 8:
                if (Math.abs(sprite.velX) > 1024) {
                    sprite.velX >>= 1;
                } else {
                    sprite.velX = 0;
                }
                if (sprite.counter > 3) {
                    sprite.nextSubState = 3;
                }
                break;
            case 10:
                return;
        }
        // Contact checks run only on screen. The player's part 4 touching this actor's part 0 is a
        // strike: with flag 64, opposite facing and a roll above 50 the actor counters in 8,
        // otherwise it takes the hit in 7.
        if (sprite.onScreen) {
            if (GameMap.collides(sprite, 0, this.player, 4, true)) {
                if (Platform.testBit(sprite.scratchInts[0], 64) && sprite.directionX != this.player.directionX && Platform.randomInt(0, 100) > 50) {
                    sprite.nextSubState = 8;
                    sprite.setSequence(4);
                } else {
                    sprite.nextSubState = 7;
                }
            }
            // Sight with flag 16 overrides the strike result: chase in phase 2, otherwise 6.
            if (Platform.testBit(sprite.scratchInts[0], 16) && canSeePlayer(sprite)) {
                sprite.nextSubState = (this.phase == 2) ? (byte) 2 : (byte) 6;
            }
        }
        // Flag 4 adds gravity of 2 px per tick on each tick.
        if (Platform.testBit(sprite.scratchInts[0], 4)) {
            sprite.velY += 512;
        }
        // With flag 8, part 3 not touching tiles stops the walk and sends it to 0 before moving.
        if (Platform.testBit(sprite.scratchInts[0], 8) && !this.level.collidesWithTiles(sprite, 3, 7, true)) {
            sprite.nextSubState = 0;
            sprite.velX = 0;
        }
        // Moves with collision; the checks below read the returned mask, and a later check
        // overrides an earlier one.
        int contact = this.level.moveSprite(sprite, -1, false);
        // Flag 1 with no contact in 114 gives 9; flag 2 with contact 2 gives 2; flag 8 with
        // contact 12 gives 0.
        if (Platform.testBit(sprite.scratchInts[0], 1) && !Platform.testBit(contact, 114)) {
            sprite.nextSubState = 9;
        }
        if (Platform.testBit(sprite.scratchInts[0], 2) &&
                Platform.testBit(contact, 2)) {
            sprite.nextSubState = 2;
        }
        if (Platform.testBit(sprite.scratchInts[0], 8) &&
                Platform.testBit(contact, 12)) {
            sprite.nextSubState = 0;
        }
        sprite.counter++;
    }

    /**
     * Sequence 0 animates on even ticks until the player's part 0 overlaps part 0; it then
     * switches to sequence 1 and is left alone from then on.
     */
    private final void updateIdle(Sprite sprite) {
        if (sprite.sequence == 0) {
            if (GameMap.collides(sprite, 0, this.player, 0, false)) {
                sprite.setSequence(1);
            } else if (this.tick % 2 == 0) {
                sprite.nextFrame();
            }
        }
    }

    /**
     * Waits in 0 until its part 1 touches the player's part 0. In 1 it shows a random frame of
     * sequence 1 on each tick after the fifth. After the twentieth tick it falls under gravity in
     * 2 and is removed from layer 0 once screenY + minY passes mapPixelHeight.
     */
    private final void updateFlyer(Sprite sprite) {
        if (sprite.nextSubState != -1) {
            sprite.subState = sprite.nextSubState;
            sprite.nextSubState = -1;
            sprite.counter = 0;
            switch (sprite.subState) {
                case 2:
                    sprite.setSequence(0);
                    break;
            }
        }
        switch (sprite.subState) {
            case 0:
                if (GameMap.collides(sprite, 1, this.player, 0, false)) {
                    sprite.nextSubState = 1;
                }
                break;
            case 1:
                if (sprite.counter > 20) {
                    sprite.nextSubState = 2;
                } else if (sprite.counter > 5) {
                    sprite.setSequenceAt(1, Platform.randomInt(0, sprite.sequences[1].length - 1));
                }
                break;
            case 2:
                sprite.velY += 512;
                sprite.applyVelocity();
                if (sprite.screenY + sprite.minY > this.level.mapPixelHeight) {
                    this.level.removeFromLayer(0, sprite);
                }
                break;
        }
        sprite.counter++;
    }

    /**
     * Repeating fall: it records a home position, falls, lands or leaves the map, snaps home and
     * waits before falling again.
     */
    private final void updateDropper(Sprite sprite) {
        if (sprite.nextSubState != -1) {
            sprite.subState = sprite.nextSubState;
            sprite.nextSubState = -1;
            sprite.counter = 0;
            switch (sprite.subState) {
                case 0:
                    sprite.velY = 0;
                    // Both coordinates at zero mean no home is recorded yet, so a sprite whose
                    // home is at 0,0 records it again on each cycle.
                    if (sprite.scratchShorts[0] == 0 && sprite.scratchShorts[1] == 0) {
                        sprite.scratchShorts[0] = sprite.screenX;
                        sprite.scratchShorts[1] = sprite.screenY;
                    }
                    sprite.nextSubState = 1;
                    break;
                case 2:
                    // Entering 2 teleports the sprite back home, so after a landing it waits
                    // there.
                    sprite.setPosition(sprite.scratchShorts[0] << 8, sprite.scratchShorts[1] << 8);
                    break;
            }
        }
        switch (sprite.subState) {
            case 1:
                // Accelerates by 512 per tick up to 3584, which is 14 px per tick.
                if (sprite.velY < 3584) {
                    sprite.velY += 512;
                }
                sprite.applyVelocity();
                // Leaving the bottom of the map restarts the cycle without a landing effect.
                if (sprite.screenY > this.level.mapPixelHeight) {
                    sprite.nextSubState = 2;
                } else if (this.level.collidesWithTiles(sprite, 0, 1, true) ||
                        GameMap.collides(sprite, 0, this.player, 0, true) ||
                        GameMap.collidesAny(sprite, 0, this.level.layerSprites[1], 0, true)) {
                    // Push back up until clear of tiles and sprites, then land
                    do {
                        // Steps up 1 px at a time until part 0 is clear of tiles, the player and
                        // every layer 1 sprite.
                        sprite.moveBy(0, -256);
                    } while (this.level.collidesWithTiles(sprite, 0, 1, true) ||
                            GameMap.collides(sprite, 0, this.player, 0, true) ||
                            GameMap.collidesAny(sprite, 0, this.level.layerSprites[1], 0, true));
                    // Dust effect 0 at the horizontal centre of part 0's bottom edge.
                    spawnAt(0, sprite.screenX + sprite.currentShapes.getX(0) + (sprite.currentShapes.getWidth(0) >> 1) << 8, sprite.screenY + sprite.currentShapes.getY(0) + sprite.currentShapes.getHeight(0) << 8, 0);
                    sprite.nextSubState = 2;
                }
                break;
            case 2:
                // Stays home for 11 ticks, then sub-state 0 starts the next fall.
                if (sprite.counter > 10) {
                    sprite.nextSubState = 0;
                }
                break;
        }
        sprite.counter++;
    }

    /**
     * Reacts when the player or a layer 0 actor moves across it; the sprite's own frame steps
     * every tick it is on screen.
     */
    private final void updateHazard(Sprite sprite) {

        if ((this.player.velX != 0 || this.player.velY != 0) && GameMap.collides(this.player, 0, sprite, 0, false)) {
            // Dust spawns at the player's feet every fourth tick, or on every tick while the
            // player moves vertically.
            if (this.tick % 4 == 0 || this.player.velY != 0) {
                spawnAt(0, this.player.posX, this.player.screenY + this.player.currentShapes.getY(0) + this.player.currentShapes.getHeight(0) << 8, 0);
            }
            // Setting pendingPhase makes updatePhase restart phaseTime, so phase 1 holds as long
            // as the contact continues.
            if (this.phase != 2) {
                this.pendingPhase = 1;
            }
            SoundPlayer.play(2);
        }

        Sprite[] list = this.level.getLayerSprites(0);
        for (int i = list.length - 1; i >= 0; i--) {
            // Moving actors of groups 1 and 2 on layer 0 raise dust every fourth tick and the same
            // sound, but do not change phase.
            if ((list[i].group == 1 || list[i].group == 2) && list[i].velX != 0 && GameMap.collides(list[i], 0, sprite, 0, false)) {
                if (this.tick % 4 == 0) {
                    spawnAt(0, list[i].posX, list[i].screenY + list[i].currentShapes.getY(0) + list[i].currentShapes.getHeight(0) << 8, 0);
                }
                SoundPlayer.play(2);
            }
        }
        sprite.nextFrame();
    }

    /**
     * Layers are walked from 7 down to 0, each from its last entry to its first. Group 0 runs
     * updatePlayer, which always acts on this.player. Groups 8, 10 and 11 and any other unlisted
     * group act only when onScreen.
     */
    private final void updateSprites() {
        for (int layerIndex = 7; layerIndex >= 0; layerIndex--) {
            Sprite[] layer = this.level.layerSprites[layerIndex];
            for (int i = layer.length - 1; i >= 0; i--) {
                Sprite sprite = layer[i];
                switch (sprite.group) {
                    // Trail copies carry group -1 and are skipped.
                    case -1:
                        break;
                    case 0:
                        updatePlayer();
                        break;
                    case 1:
                    case 2:
                        updateActor(sprite);
                        break;
                    case 4:
                        updateIdle(sprite);
                        break;
                    case 5:
                        removeWhenDone(sprite);
                        break;
                    case 9:
                        updateFlyer(sprite);
                        break;
                    default:
                        if (sprite.onScreen) {
                            switch (sprite.group) {
                                case 8:
                                    updateHazard(sprite);
                                    break;
                                case 10:
                                    break;
                                case 11:
                                    updateDropper(sprite);
                                    break;
                                default:
                                    tickSprite(sprite);
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Example: closing from 0 takes 11 ticks of 3 px to reach 33, moving the flag 4 px down each
     * tick, 44 px in all. The tick that reaches 33 queues state 1, which the next call applies.
     * Opening reverses this toward 0.
     */
    private final void updateGate() {
        if (this.nextAnimState != -1) {
            this.animState = this.nextAnimState;
            this.animTime = 0;
            this.nextAnimState = -1;
        }
        switch (this.animState) {
            case 2:
                if (this.gateHeight > 0) {
                    this.gateHeight -= 3;
                    if (this.flagSprite != null) {
                        this.flagSprite.moveBy(0, -1024);
                    }
                }
                if (this.gateHeight <= 0) {
                    this.nextAnimState = 0;
                }
                break;
            case 3:
                if (this.gateHeight < 33) {
                    this.gateHeight += 3;
                    if (this.flagSprite != null) {
                        this.flagSprite.moveBy(0, 1024);
                    }
                }
                if (this.gateHeight >= 33) {
                    this.nextAnimState = 1;
                }
                break;
        }
        this.animTime++;
    }

    /**
     * Steps the frame and removes the sprite from layer 7 when advanceFrame reports true; scene
     * effects and group 5 sprites both use it.
     */
    private final void removeWhenDone(Sprite sprite) {
        if (sprite.advanceFrame()) {
            this.level.removeFromLayer(7, sprite);
        }
    }

    // Mirrors a horizontal value to the player's facing direction
    private final int facing(int amount) {
        // A directionX of 0 counts as negative: facing(1024) then gives -1024.
        return (this.player.directionX > 0) ? amount : -amount;
    }

    /**
     * Adds a copy of template sprite 5 to layer 7. The draw order is set only when the last
     * argument is positive, so spawnAt's -1 keeps the template's draw order.
     */
    private final void spawnEffect(int seqIndex, int x, int y, int transform, int drawOrder) {
        // Each call takes a fresh copy of template sprite 5.
        Sprite fx = this.level.sprites[5].copy();
        fx.setSequence(seqIndex);
        fx.setPosition(x, y);
        fx.applyTransform(transform);
        if (drawOrder > 0) {
            fx.drawOrder = (byte) drawOrder;
        }
        this.level.addToLayer(7, fx);
    }

    private final void spawnAt(int seqIndex, int x, int y, int transform) {
        spawnEffect(seqIndex, x, y, transform, -1);
    }

    private static void tickSprite(Sprite sprite) {
        sprite.nextFrame();
    }

    private final void raisePhase(int newPhase) {
        // Raises or refreshes but never lowers: an equal level restarts the 50-tick timer and a
        // lower one is ignored. Clearing pendingPhase drops any queued decay and any hazard's
        // pending 1 from the same tick.
        if (newPhase >= this.phase) {
            this.phase = (byte) newPhase;
            this.phaseTime = 0;
            if (this.flagSprite != null) {
                this.flagSprite.setSequenceAt(0, this.phase);
            }
            this.pendingPhase = -1;
        }
    }

    /**
     * Example: with no further raise, phase 2 set during tick T queues the drop to 1 on tick T+51
     * and applies it on T+52. Phase 1 falls to 0 the same way, 52 ticks later.
     */
    private final void updatePhase() {
        if (this.pendingPhase != -1) {
            this.phase = this.pendingPhase;
            this.pendingPhase = -1;
            this.phaseTime = 0;
            if (this.flagSprite != null) {
                this.flagSprite.setSequenceAt(0, this.phase);
            }
        }
        switch (this.phase) {
            case 1:
                if (this.phaseTime > 50) {
                    this.pendingPhase = 0;
                }
                break;
            case 2:
                if (this.phaseTime > 50) {
                    this.pendingPhase = 1;
                }
                break;
        }
        this.phaseTime++;
    }

    private final int moveHorizontal(int speed) {
        // With the committed bit set, the speed is kept. Holding the mask opposite to the current
        // velocity (16402 against positive, 32840 against negative) reverses it and clears the
        // bit.
        if (Platform.testBit(this.player.scratchBytes[0], 1)) {
            if (this.player.velX != 0 && MainCanvas.isHeld(this.player.velX > 0 ? 16402 : 32840)) {
                this.player.scratchBytes[0] &= ~1;
                this.player.velX = -this.player.velX;
            }
        } else {
            // Otherwise 16400 gives -speed and 32832 gives +speed, with 16400 checked first;
            // neither gives 0.
            if (MainCanvas.isHeld(16400)) {
                this.player.velX = -speed;
            } else if (MainCanvas.isHeld(32832)) {
                this.player.velX = speed;
            } else {
                this.player.velX = 0;
            }
        }
        // Transform 2 is applied only when the facing disagrees with the active mask: transform
        // 0 with 16402, or transform 2 with 32840.
        if (MainCanvas.isActive(16402)) {
            if (this.player.transform == 0) {
                this.player.applyTransform(2);
            }
        } else if (MainCanvas.isActive(32840) && this.player.transform == 2) {
            this.player.applyTransform(2);
        }
        // Returns the resulting velX, which sub-state 21 uses to detect that no direction is held.
        return this.player.velX;
    }

    /**
     * Trace for setEffect(3, 2) at tick N: paint sees effectTime 2 and fills white; tick N+1 sees
     * 1 and fills black; N+2 sees 0, still effect 3, and fills black. On N+3 effectType drops to 0
     * and the level draws normally.
     */
    private final void tickEffect() {
        if (this.effectTime > 0) {
            this.effectTime--;
        } else {
            this.effectType = 0;
        }
    }

    /**
     * Both values are cast to bytes; the scenes here use durations from 1 to 48.
     */
    private final void setEffect(int type, int duration) {
        this.effectType = (byte) type;
        this.effectTime = (byte) duration;
    }

    /**
     * Scans layer 0 in array order for group 1 or 2 actors without flag 256, and the first that
     * fits one of four patterns wins. The returned id is both the player's scene sequence and the
     * runAttackScene case.
     */
    private final byte findAttack() {
        Sprite[] partner = this.level.getLayerSprites(0);
        for (int i = 0; i < partner.length; i++) {
            if ((partner[i].group == 1 || partner[i].group == 2) && !Platform.testBit(partner[i].scratchInts[0], 256)) {
                int dx = Math.abs(partner[i].screenX - this.player.screenX);
                int dy = partner[i].screenY - this.player.screenY;

                // Same facing, player not past the partner, within 20 px, and the bottoms of both
                // part 0 shapes level. Example: dx 12 gives 28; under 10 gives 25, and 15 to 19
                // gives 16.
                if (partner[i].directionX == this.player.directionX && ((this.player.directionX > 0) ? (this.player.screenX <= partner[i].screenX) : (this.player.screenX >= partner[i].screenX)) && dx < 20 && this.player.screenY + this.player.currentShapes.getY(0) + this.player.currentShapes.getHeight(0) == partner[i].screenY + partner[i].currentShapes.getY(0) + partner[i].currentShapes.getHeight(0)) {

                    this.companion = partner[i];
                    return (byte) ((dx < 10) ? 25 : ((dx < 15) ? 28 : 16));
                }
                if (partner[i].directionX != this.player.directionX && ((this.player.directionX > 0) ? (this.player.screenX <= partner[i].screenX) : (this.player.screenX >= partner[i].screenX)) && dx < 20 && this.player.screenY + this.player.currentShapes.getY(0) + this.player.currentShapes.getHeight(0) == partner[i].screenY + partner[i].currentShapes.getY(0) + partner[i].currentShapes.getHeight(0)) {

                    this.companion = partner[i];
                    // Facing each other under the same position rules. 26 needs dx under 10, the
                    // band from 30 px behind to 30 px ahead clear of tiles over the player's
                    // height, and tiles at floor level at both ends; otherwise 17.
                    return (byte) ((dx < 10 && !checkHit(-30, this.player.currentShapes.getY(0), 61, this.player.currentShapes.getHeight(0)) && checkHit(-30, this.player.currentShapes.getY(0) + this.player.currentShapes.getHeight(0), 1, 1) && checkHit(30, this.player.currentShapes.getY(0) + this.player.currentShapes.getHeight(0), 1, 1)) ? 26 : 17);
                }

                // A partner 26 to 65 px below and within 15 px: 27 when within 5 px and under 46
                // px down, 18 when within 5 px and lower, 19 otherwise.
                if (dx < 15 && dy >= 26 && dy < 66) {
                    this.companion = partner[i];
                    return (byte) ((dx < 5) ? ((dy < 46) ? 27 : 18) : 19);
                }

                // While rising in sub-state 1, same facing and not past the partner, 18 to 22 px
                // away and anywhere below: 29.
                if (this.player.subState == 1 && partner[i].directionX == this.player.directionX &&
                        ((this.player.directionX > 0) ?
                                (this.player.screenX <= partner[i].screenX) :
                                (this.player.screenX >= partner[i].screenX)) &&
                        dx > 17 && dx < 23 && dy > 0) {

                    this.companion = partner[i];
                    return 29;
                }
            }
        }

        // No match clears the partner and returns -1, which update treats as no attack.
        this.companion = null;
        return -1;
    }

    /**
     * Probe part 1 is set relative to the player's position and returns true when it overlaps
     * tiles. Each value is cast to a byte, so it must stay within -128 to 127.
     */
    private final boolean checkHit(int x, int y, int width, int height) {
        this.probe.currentShapes.originX[1] = (byte) x;
        this.probe.currentShapes.originY[1] = (byte) y;
        this.probe.currentShapes.extentX[1] = (byte) width;
        this.probe.currentShapes.extentY[1] = (byte) height;
        this.probe.setPosition(this.player.posX, this.player.posY);
        return this.level.collidesWithTiles(this.probe, 1, 1, true);
    }

    /**
     * Replaces the whole mask, which lets each sub-state entry drop the previous sub-state's
     * flags.
     */
    private static void setFlags(Sprite sprite, int bits) {
        sprite.scratchInts[0] = bits;
    }

    private static void addFlags(Sprite sprite, int bits) {
        sprite.scratchInts[0] |= bits;
    }

    private static void clearFlags(Sprite sprite, int bits) {
        sprite.scratchInts[0] &= ~bits;
    }

    private final boolean canSeePlayer(Sprite sprite) {
        // The player must be level with or ahead of the sprite in its facing direction, so dx is
        // at least 0 when facing positive and at most 0 otherwise.
        if ((sprite.directionX > 0) ? (sprite.screenX <= this.player.screenX) : (sprite.screenX >= this.player.screenX)) {
            int dx = this.player.screenX - sprite.screenX;
            // dy runs from a point 13 px above the sprite's y to the vertical middle of the
            // player's part 0.
            int dy = this.player.screenY + this.player.currentShapes.getY(0) + (this.player.currentShapes.getHeight(0) >> 1) - sprite.screenY + 13;
            // Range limit of 100 px, compared squared to avoid a root.
            if (dx * dx + dy * dy <= 10000) {
                // The angle is shifted down and offset by 360. The cone is 330 to 390 when facing
                // positive and 510 to 570 otherwise; an overlap of the sprite's part 2 with the
                // player's part 0 passes without the cone.
                int angle = (MathUtil.angle(-dy << 8, dx << 8) >> 8) + 360;
                if (GameMap.collides(sprite, 2, this.player, 0, false) ||
                        ((sprite.directionX > 0) ?
                                (angle >= 330 && angle <= 390) :
                                (angle >= 510 && angle <= 570))) {
                    // Line of sight: the probe box must not hit any tile
                    this.probe.currentShapes.extentX[0] = (byte) dx;
                    this.probe.currentShapes.extentY[0] = (byte) dy;
                    // The probe starts 13 px above the sprite, matching dy, and spans dx by dy
                    // toward the player; both are cast to bytes.
                    this.probe.setPosition(sprite.posX, sprite.screenY - 13 << 8);
                    if (!this.level.collidesWithTiles(this.probe, 0, 1, true))
                        return true;
                }
            }
        }
        return false;
    }

    // Scripted attack sequences, stepped once per tick while state is 1
    private final void runAttackScene() {
        // Each scene keys one-off actions to this.tick and then runs ranged actions. Cases ending
        // in break fall through to the spark at the end, which each of them limits to even ticks
        // in a window; the other cases return. Most scenes open with a 12-tick hold and mirrored
        // effect 5 at tick 1, sound 1 at tick 3 and effect 6 at tick 5. Scenes 18, 19, 27 and 29
        // shift that opening later. The player sequence, not these ticks, decides when a scene
        // ends.
        switch (this.attackType) {
            case 16:
                switch (this.tick) {
                    case 0:
                        // Tick 0 pushes the player 8 px back once, through moveSprite so tiles can
                        // stop it.
                        this.player.velX = facing(-2048);
                        this.level.moveSprite(this.player, -1, false);
                        break;
                    case 1:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        this.companion.setSequenceAt(5, 0);
                        break;
                    case 3:
                        SoundPlayer.play(1);
                        break;
                    case 5:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    case 14:
                        SoundPlayer.play(5);
                        // The strike plays one white and two black fill frames and holds the frame
                        // 10 ticks. Effect 9 spawns 5 px ahead and 8 px up.
                        setEffect(3, 2);
                        this.player.delay = 10;
                        spawnAt(9, this.player.posX + facing(1280), this.player.screenY - 8 << 8, this.player.transform);
                        break;
                    case 26:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 34:
                        this.player.delay = 4;
                        break;
                    case 38:
                        this.player.delay = 4;
                        break;
                }
                // Breaks on even ticks 14 to 36, twelve ticks, to spawn a spark on the companion.
                if (this.tick >= 14 && this.tick < 38 && this.tick % 2 == 0) {
                    break;
                }
                return;
            case 17:
                switch (this.tick) {
                    case 1:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 3:
                        SoundPlayer.play(1);
                        break;
                    case 5:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    case 13:
                        SoundPlayer.play(5);
                        setEffect(3, 2);
                        this.player.delay = 10;
                        spawnAt(7, this.player.posX, this.player.posY, 0);
                        this.companion.setSequenceAt(5, 0);
                        break;
                    case 25:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 33:
                        this.player.delay = 4;
                        break;
                    case 37:
                        this.player.delay = 4;
                        break;
                }
                if (this.tick >= 13 && this.tick < 37 && this.tick % 2 == 0) {
                    // Spawns the sparks inline on even ticks 14 to 36, using the player's
                    // transform rather than the companion's.
                    spawnEffect(11, this.companion.posX, this.companion.screenY - 5 << 8, this.player.transform, 3);
                }
                return;
            case 18:
                switch (this.tick) {
                    case 0:
                        // Lifts the player 25 px at the start.
                        this.player.moveBy(0, -6400);
                        break;
                    case 3:
                        this.player.delay = 4;
                        break;
                    case 7:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 9:
                        SoundPlayer.play(1);
                        break;
                    case 11:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    case 19:
                        SoundPlayer.play(5);
                        setEffect(3, 2);
                        this.player.delay = 10;
                        spawnAt(7, this.player.posX, this.player.posY + 3072, this.player.transform);
                        break;
                    case 29:
                        this.player.delay = 4;
                        break;
                    case 33:
                        this.player.moveBy(0, 1280);
                        break;
                    case 36:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 44:
                        this.player.delay = 4;
                        break;
                    case 48:
                        this.player.delay = 4;
                        break;
                }
                // Starting from velY 0, ticks 29 to 32 fall 2, 4, 6 and 8 px and tick 33 adds 5
                // px, which undoes the 25 px lift.
                if (this.tick >= 29 && this.tick < 33) {
                    this.player.velY += 512;
                    this.player.applyVelocity();
                }
                // Two mirrored sparks on each even tick from 20 to 46.
                if (this.tick >= 19 && this.tick < 48 && this.tick % 2 == 0) {
                    spawnEffect(11, this.companion.posX, this.companion.screenY - 5 << 8, 0, 3);
                    spawnEffect(11, this.companion.posX, this.companion.screenY - 5 << 8, 2, 3);
                }
                return;
            case 19:
                switch (this.tick) {
                    case 0:
                        this.player.delay = 4;
                        // Lifts 28 px at tick 0. Tick 4 lowers 5 px, ticks 27 to 30 fall 20 px
                        // under gravity and tick 31 lowers 3 px, ending where it began.
                        this.player.moveBy(0, -7168);
                        break;
                    case 4:
                        this.player.moveBy(0, 1280);
                        break;
                    case 5:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 7:
                        SoundPlayer.play(1);
                        break;
                    case 9:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    case 17:
                        SoundPlayer.play(5);
                        setEffect(3, 2);
                        this.player.delay = 10;
                        spawnAt(9, this.player.posX, this.player.screenY + 11 << 8, this.player.transform);
                        break;
                    case 27:
                        this.player.delay = 4;
                        break;
                    case 31:
                        this.player.moveBy(0, 768);
                        break;
                    case 34:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 42:
                        this.player.delay = 4;
                        break;
                    case 46:
                        this.player.delay = 4;
                        break;
                }
                if (this.tick >= 27 && this.tick < 31) {
                    this.player.velY += 512;
                    this.player.applyVelocity();
                }
                // Sparks on even ticks 18 to 44, using the player's transform.
                if (this.tick >= 17 && this.tick < 46 && this.tick % 2 == 0) {
                    spawnEffect(11, this.companion.posX, this.companion.screenY - 5 << 8, this.player.transform, 3);
                }
                return;
            case 25:
                // Companion track: tick 17 falls into 18 to 20, so it rises 8, 6, 4 and 2 px.
                // Ticks 35 and 36 drop it 8 px each, and tick 48 adds 4 px, which returns it to
                // its start.
                switch (this.tick) {
                    case 13:
                        this.companion.setSequence(5);
                        break;
                    case 17:
                        this.companion.velX = 0;
                        this.companion.velY = -2048;
                        this.companion.advanceFrame();
                    case 18:
                    case 19:
                    case 20:
                        this.companion.applyVelocity();
                        this.companion.velY += 512;
                        break;
                    case 35:
                        this.companion.velY = 2048;
                    case 36:
                        this.companion.applyVelocity();
                        break;
                    case 44:
                        this.companion.previousFrame();
                        break;
                    case 48:
                        this.player.delay = 10;
                        this.companion.moveBy(0, 1024);
                        break;
                }
                // Player track, on the same tick as the companion switch above.
                switch (this.tick) {
                    case 0:
                        this.player.velX = facing(-2560);
                        this.level.moveSprite(this.player, -1, false);
                        break;
                    case 1:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 3:
                        SoundPlayer.play(1);
                        break;
                    case 5:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    case 13:
                    case 44:
                        this.player.delay = 4;
                        spawnAt(1, this.player.posX, this.player.posY, this.player.transform);
                        spawnAt(9, this.companion.posX, this.companion.posY, this.companion.transform);
                        break;
                    case 18:
                        this.player.delay = 2;
                        // Ticks 18 and 19 lift the player 16 px each, and ticks 35 and 36 lower it
                        // by the same 32 px.
                        this.player.moveBy(0, -4096);
                        break;
                    case 19:
                        this.player.moveBy(0, -4096);
                        break;
                    case 24:
                    case 37:
                        this.player.delay = 7;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 31:
                        this.player.delay = 4;
                        spawnAt(9, this.companion.posX, this.companion.posY, this.companion.transform);
                        spawnEffect(11, this.companion.posX, this.companion.posY, 0, 3);
                        break;
                    case 35:
                    case 36:
                        this.player.moveBy(0, 4096);
                        break;
                    case 60:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 68:
                        this.player.delay = 4;
                        break;
                    case 72:
                        this.player.delay = 4;
                        break;
                }
                // Flash and sound on the three striking ticks 13, 31 and 44.
                if (this.tick == 13 || this.tick == 31 || this.tick == 44) {
                    setEffect(3, 2);
                    SoundPlayer.play(5);
                }
                // Breaks on even ticks 44 to 70 for fourteen sparks.
                if (this.tick >= 44 && this.tick < 72 && this.tick % 2 == 0) {
                    break;
                }
                return;
            case 26:
                switch (this.tick) {
                    case 0:
                        // Steps the player 15 px back at once, without collision.
                        this.player.moveBy(facing(-3840), 0);
                        break;
                    case 1:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 3:
                        SoundPlayer.play(1);
                        break;
                    case 5:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    case 13:
                        // Turns trail spawning on for the slide in ticks 13 to 43 and holds the
                        // frame 31 ticks.
                        this.spawnEnabled = true;
                        this.player.delay = 31;
                        this.companion.setSequenceAt(5, 0);
                        break;
                    case 44:
                        this.spawnEnabled = false;
                        this.player.delay = 7;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 51:
                        // Tick 51 falls into 52: effect 1 for 3 ticks and a 13-tick hold, then a
                        // 12 px step forward on both ticks.
                        setEffect(1, 3);
                        this.player.delay = 13;
                    case 52:
                        this.player.moveBy(facing(3072), 0);
                        break;
                    case 53:
                        // Tick 53 falls into 54: effect 7 spawns on 53, and on both ticks sound 5
                        // plays with a one-tick white fill and a 3 px step.
                        spawnAt(7, this.companion.posX, this.companion.posY, 0);
                    case 54:
                        SoundPlayer.play(5);
                        setEffect(2, 1);
                        this.player.moveBy(facing(768), 0);
                        break;
                    case 55:
                        // Black fill for 11 ticks, with 3 px per tick forward that moveSprite
                        // applies on ticks 55 to 59.
                        setEffect(1, 11);
                        this.player.velX = facing(768);
                        break;
                    case 66:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 74:
                        this.player.delay = 4;
                        break;
                    case 78:
                        // Sound 0 and a 12-tick hold; effect 12 bursts around the companion on
                        // ticks 78 to 81.
                        SoundPlayer.play(0);
                        this.player.delay = 12;
                        break;
                    case 88:
                        spawnEffect(11, this.companion.posX, this.companion.posY, this.companion.transform, 3);
                        break;
                }
                if (this.tick >= 13 && this.tick < 44) {
                    // Slides 15 px per tick with sound on every tick. step = (tick - 12) % 4, so
                    // tick 13 is step 1, with effect 7 or 9, a random spark and a flash. Tick 15
                    // is step 3, which applies transform 2 to the player, and tick 16 is step 0,
                    // which applies it to the companion.
                    this.player.moveBy(facing(3840), 0);
                    int step = (this.tick - 12) % 4;
                    SoundPlayer.play(5);
                    if (step == 0) {
                        this.companion.applyTransform(2);
                    } else if (step == 1) {
                        // randomInt(0, 2) == 0 picks effect 7 and other rolls pick 9; randomInt(0,
                        // 1) << 1 gives transform 0 or 2.
                        spawnAt(Platform.randomInt(0, 2) == 0 ? 7 : 9, this.companion.posX, this.companion.posY, Platform.randomInt(0, 1) << 1);
                        spawnEffect(13, this.companion.screenX + Platform.randomInt(-5, 5) << 8, this.companion.screenY + Platform.randomInt(-10, 10) << 8, 0, 3);
                        setEffect(3, 2);
                    } else if (step == 3) {
                        this.player.applyTransform(2);
                    }
                }
                if (this.tick >= 55 && this.tick <= 59) {
                    this.level.moveSprite(this.player, -1, false);
                }
                if (this.tick >= 78 && this.tick < 82) {
                    spawnEffect(12, this.companion.screenX + Platform.randomInt(-5, 5) << 8, this.companion.screenY + Platform.randomInt(-10, 10) << 8, 0, 3);
                }
                return;
            case 27:
                switch (this.tick) {
                    case 0:
                        // Lifts the player 28 px; tick 2 lowers it 5 px and tick 6 raises it 5 px
                        // again.
                        this.player.delay = 2;
                        this.player.moveBy(0, -7168);
                        this.companion.setSequenceAt(5, 7);
                        break;
                    case 2:
                        this.player.delay = 4;
                        this.player.moveBy(0, 1280);
                        break;
                    case 6:
                        this.player.moveBy(0, -1280);
                        break;
                    case 7:
                        // Ticks 7 to 12 step the player back 7, 10, 19, 3, 4 and 3 px. Vertically
                        // it goes up 13, then down 4, 7, 14, 6 and 10, so it ends at the height it
                        // started the scene.
                        this.player.moveBy(facing(-1792), -3328);
                        break;
                    case 8:
                        this.player.moveBy(facing(-2560), 1024);
                        this.companion.velY = -2304;
                        this.companion.previousFrame();
                        break;
                    case 9:
                        this.player.moveBy(facing(-4864), 1792);
                        break;
                    case 10:
                        this.player.moveBy(facing(-768), 3584);
                        break;
                    case 11:
                        this.player.moveBy(facing(-1024), 1536);
                        break;
                    case 12:
                        this.player.moveBy(facing(-768), 2560);
                        break;
                    case 13:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 15:
                        SoundPlayer.play(1);
                        break;
                    case 17:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    // Tick 25 falls into 26 and tick 27 into 28, so each of ticks 25 to 28 spawns
                    // effect 4 at the player after its step.
                    case 25:
                        setEffect(1, 3);
                        this.player.delay = 13;
                    case 26:
                        this.player.moveBy(facing(5120), 0);
                        spawnAt(4, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 27:
                        SoundPlayer.play(5);
                        spawnAt(7, this.companion.posX, this.companion.posY, 0);
                    case 28:
                        setEffect(2, 1);
                        this.player.moveBy(facing(768), 0);
                        spawnAt(4, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 29:
                        setEffect(1, 11);
                        this.player.velX = facing(768);
                        break;
                    case 40:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 48:
                        this.player.delay = 4;
                        break;
                    case 52:
                        SoundPlayer.play(0);
                        this.player.delay = 12;
                        break;
                    case 62:
                        spawnEffect(11, this.companion.posX, this.companion.screenY - 5 << 8, this.companion.transform, 3);
                        break;
                }
                if (this.tick >= 52 && this.tick < 56) {
                    spawnEffect(12, this.companion.screenX + Platform.randomInt(-5, 5) << 8, this.companion.screenY + Platform.randomInt(-10, 10) << 8, 0, 3);
                }
                // Ticks 29 to 33 apply the 3 px per tick forward speed through moveSprite.
                if (this.tick >= 29 && this.tick <= 33) {
                    this.level.moveSprite(this.player, -1, false);
                }
                // With velocity applied before gravity, the companion moves 9, 7, 5, 3 and 1 px up
                // and 1 down on ticks 8 to 13. It then moves 3, 5, 7 and 9 px down on ticks 23 to
                // 26, ending where it began.
                if (this.tick >= 8 && this.tick <= 13 || this.tick >= 23 && this.tick <= 26) {
                    this.companion.applyVelocity();
                    this.companion.nextFrame();
                    this.companion.velY += 512;
                }
                return;
            case 28:
                switch (this.tick) {
                    case 0:
                        this.player.velX = facing(-2048);
                        this.level.moveSprite(this.player, -1, false);
                        break;
                    case 1:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 3:
                        SoundPlayer.play(1);
                        break;
                    case 5:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    case 13:
                        SoundPlayer.play(5);
                        setEffect(3, 2);
                        spawnAt(1, this.player.posX, this.player.posY, this.player.transform);
                        this.companion.setSequenceAt(5, 0);
                        this.companion.moveBy(0, -3072);
                        spawnAt(9, this.companion.posX, this.companion.posY, this.companion.transform);
                        break;
                    case 14:
                        this.player.delay = 8;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 23:
                        this.player.delay = 39;
                        // Uses the template sprite itself; this field is set back to null when it
                        // is removed at tick 56.
                        this.propSprite = this.level.sprites[13];
                        this.companion.velY = -2560;
                        // Starts 14 px behind the player and 21 px above its screen y.
                        this.propSprite.setPosition(this.player.posX + facing(-3584), this.player.screenY - 17 - 4 << 8);
                        this.level.addToLayer(2, this.propSprite);
                        break;
                    case 24:
                        // Rises 6 px per tick on ticks 24 to 27 while drifting forward, and comes
                        // down 28 px over ticks 51 to 55.
                        this.propSprite.moveBy(0, -1536);
                        break;
                    case 25:
                        this.propSprite.moveBy(facing(256), -1536);
                        break;
                    case 26:
                        this.propSprite.moveBy(facing(1280), -1536);
                        break;
                    case 27:
                        // Effect 4 for 24 ticks alternates white and black fill frames, white on
                        // even effectTime.
                        setEffect(4, 24);
                        this.propSprite.moveBy(facing(3840), -1536);
                        break;
                    case 51:
                        // Sets the companion back to its own fixed-point position, ending the
                        // shake that wrote screenX and screenY directly on ticks 27 to 50.
                        this.companion.setPosition(this.companion.posX, this.companion.posY);
                        this.propSprite.moveBy(facing(768), 1280);
                        break;
                    case 52:
                        this.propSprite.moveBy(facing(256), 1280);
                        break;
                    case 53:
                        this.propSprite.moveBy(0, 2048);
                        break;
                    case 54:
                        this.propSprite.moveBy(facing(-768), 1280);
                        break;
                    case 55:
                        this.propSprite.moveBy(facing(-1536), 1280);
                        break;
                    case 56:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        // Removing and nulling it stops the nextFrame call below.
                        this.level.removeFromLayer(2, this.propSprite);
                        this.propSprite = null;
                        break;
                    case 64:
                        this.player.delay = 4;
                        break;
                    case 68:
                        this.player.delay = 14;
                        break;
                }
                if (this.propSprite != null) {
                    this.propSprite.nextFrame();
                }
                // On ticks 23 to 27 and 51 to 57, the companion moves under gravity from its
                // tick-23 launch, stepping two frames per tick.
                if (this.tick >= 23 && this.tick <= 27 || this.tick >= 51 && this.tick <= 57) {
                    this.companion.applyVelocity();
                    this.companion.nextFrame();
                    this.companion.nextFrame();
                    this.companion.velY += 512;
                }
                if (this.tick >= 27 && this.tick < 51) {
                    // Shake the companion around its fixed-point position
                    this.companion.screenX = (short) (MathUtil.toInt(this.companion.posX) + Platform.randomInt(-2, 2));
                    this.companion.screenY = (short) (MathUtil.toInt(this.companion.posY) + Platform.randomInt(-2, 2));
                    // Even ticks spawn effect 11 with a random transform and odd ticks spawn
                    // effect 13 near the companion; sound 5 plays on every tick.
                    if (this.tick % 2 == 0) {
                        spawnAt(11, this.companion.posX, this.companion.posY, Platform.randomInt(0, 1) << 1);
                    } else {
                        spawnEffect(13, this.companion.screenX + Platform.randomInt(-10, 10) << 8, this.companion.screenY + Platform.randomInt(-10, 10) << 8, 0, 3);
                    }
                    SoundPlayer.play(5);
                }
                // Breaks on even ticks 70 to 76 for four sparks.
                if (this.tick > 68 && this.tick < 78 && this.tick % 2 == 0) {
                    break;
                }
                return;
            case 29:
                switch (this.tick) {
                    case 0:
                        // Sets the player back 20 px and up 25 px and holds the frame 13 ticks;
                        // ticks 1 to 28 apply its velocity.
                        this.player.delay = 13;
                        this.player.moveBy(facing(-5120), -6400);
                        this.companion.setSequence(6);
                        break;
                    case 1:
                        this.player.velX = facing(MathUtil.toFixed(0, 250));
                        this.player.velY = -MathUtil.toFixed(0, 500);
                        break;
                    case 13:
                        this.player.moveBy(0, 6144);
                        this.player.velX = 0;
                        this.player.velY = -MathUtil.toFixed(1, 500);
                        setEffect(1, 48);
                        // Zooms to 3x and sets black fill for 48 ticks. The player's draw order
                        // drops to 1, and the companion is placed under the player.
                        this.viewScale = 768;
                        this.player.drawOrder = 1;
                        this.player.delay = 18;
                        this.companion.setPosition(this.player.posX, this.companion.posY);
                        this.companion.setSequenceAt(6, 3);
                        break;
                    case 53:
                        this.player.delay = 8;
                        break;
                    case 61:
                        this.viewScale = 256;
                        this.player.delay = 5;
                        this.player.drawOrder = 4;
                        this.player.velX = facing(768);
                        this.player.velY = -1024;
                        this.companion.setSequenceAt(6, 0);
                        this.companion.setPosition(this.player.posX + facing(4352), this.companion.posY);
                        break;
                    case 66:
                        this.player.delay = 2;
                        this.player.moveBy(facing(512), 2048);
                        break;
                    case 68:
                        this.player.delay = 12;
                        spawnAt(5, this.player.posX, this.player.posY, 0);
                        spawnAt(5, this.player.posX, this.player.posY, 2);
                        break;
                    case 70:
                        SoundPlayer.play(1);
                        break;
                    case 72:
                        spawnAt(6, this.player.posX, this.player.posY, 0);
                        break;
                    case 80:
                        SoundPlayer.play(5);
                        setEffect(3, 2);
                        this.player.delay = 6;
                        spawnAt(9, this.player.posX, this.player.screenY + 11 << 8, this.player.transform);
                        break;
                    case 86:
                        this.player.moveBy(0, -1280);
                        break;
                    case 87:
                        this.player.moveBy(facing(-1792), -3328);
                        break;
                    case 88:
                        this.player.moveBy(facing(-2560), 1024);
                        this.companion.velY = -2304;
                        this.companion.previousFrame();
                        break;
                    case 89:
                        this.player.moveBy(facing(-2304), 1792);
                        break;
                    case 90:
                        this.player.moveBy(facing(0), 3584);
                        break;
                    case 91:
                        this.player.moveBy(facing(0), 1536);
                        break;
                    case 92:
                        this.player.moveBy(facing(0), 2560);
                        break;
                    case 95:
                        SoundPlayer.play(6);
                        this.player.delay = 6;
                        spawnAt(10, this.player.posX, this.player.posY, this.player.transform);
                        break;
                    case 103:
                        this.player.delay = 4;
                        break;
                    case 107:
                        this.player.delay = 4;
                        break;
                }
                if (this.tick >= 1 && this.tick < 29) {
                    this.player.applyVelocity();
                }
                if (this.tick > 13 && this.tick <= 29) {
                    // Shrinks by 24 on each of ticks 14 to 29, from 768 to 384; tick 61 sets it
                    // back to 256.
                    this.viewScale -= 24;
                }
                if (this.tick >= 29 && this.tick <= 53) {
                    int step = this.tick - 29;
                    // Over ticks 29 to 53 (step 0 to 24), draw order 4 holds for steps 6 to 18 and
                    // draw order 1 otherwise. Every third step delays the frame 3 ticks, and every
                    // sixth advances the companion.
                    this.player.drawOrder = (byte) (step >= 6 && step <= 18 ? 4 : 1);
                    if (step % 3 == 2) {
                        this.player.delay = 3;
                    }
                    if (step % 6 == 3) {
                        this.companion.nextFrame();
                    }
                    // The argument grows by 3840 per step and reaches 92160, which is 360 × 256,
                    // at step 24; the companion's x follows the player scaled by directionX.
                    this.companion.setPosition(this.player.posX + this.player.directionX * 17 * MathUtil.cos(step * 92160 / 24), this.companion.posY);
                }
                // Ticks 61 to 65 move the player under gravity from the hop set on tick 61.
                if (this.tick >= 61 && this.tick < 66) {
                    this.player.applyVelocity();
                    this.player.velY += 512;
                }
                // Breaks on even ticks 80 to 106 for fourteen sparks.
                if (this.tick >= 80 && this.tick < 107 && this.tick % 2 == 0) {
                    break;
                }
                return;
            // Any other attack type runs no scripted steps; only the player's sequence ends the
            // scene.
            default:
                return;
        }
        // Shared spark for the cases that break, spawned 5 px above the companion with its
        // transform.
        spawnEffect(11, this.companion.posX, this.companion.screenY - 5 << 8, this.companion.transform, 3);
    }
}
