/*
 * Runs one side-scrolling fighting level: update advances the game by one tick and paint draws the
 * current state, with KeyState supplying key flags that update clears as it consumes them. Each
 * tick moves the player and scrolls the camera. When the rightmost visible map column carries a
 * nonzero flag, spawnWave fills the parallel enemy arrays and sets waveActive, which stops
 * scrolling until updateEnemies brings aliveEnemies down to zero. checkHits, bonuses and enemy
 * attacks change health, while changePlayer and revertPlayer swap the player's sprite and stat
 * row. The painting and ready flags let loadEnemySprites wait for a paint in progress before it
 * replaces the enemy sprites.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLevel {


    /**
     * When true, the fire key steps to the next world, key 7 toggles a random transformation, and
     * paint shows a marker in the HUD.
     */
    private boolean cheatEnabled = false; // Active les touches de test (changement de niveau et de personnage)
    /**
     * Set by update on each unpaused tick. loadEnemySprites clears it only while it waits for
     * painting to drop.
     */
    private boolean ready = false; /* paint ne dessine rien tant que false */
    public boolean paused = false; /* Mettre le jeu en pause */

    /**
     * Drives spawn timing, enemy placement, attack chances and bonus drops. In Java, nextInt() % n
     * can be negative, so the code wraps it in Math.abs or clamps the result wherever a
     * nonnegative value is needed.
     */
    private Random random;
    /**
     * Counts paint calls, not update ticks. (frameCounter >> 1) & 1 flips every two paints and
     * drives the blinking texts, while frameCounter & 7 moves the GO arrow.
     */
    private int frameCounter = 0;

    public AnimatedSprite playerSprite;
    /**
     * Indexed by worldIndex. isPassable treats a map tile id below this limit as walkable. update
     * keeps worldIndex between 1 and 6 when it advances, so index 0 is not reached there.
     */
    private int[] solidTileLimit = {0, 19, 21, 24, 14, 20, 17, 10, 10, 10};
    public AnimatedSprite hurtSprite;
    public AnimatedSprite goSprite;
    public AnimatedSprite heartSprite; // Bonus de vie
    public AnimatedSprite shadowSprite; // Ombre
    public AnimatedSprite enemySprite; // Bonus de transformation en ennemi
    /**
     * Set by keys 1 and 3 so that movePlayer points the player against its direction of motion.
     */
    public boolean retreating;
    /**
     * Chooses the left or right frame set in drawPlayer, and the side on which checkHits looks for
     * enemies.
     */
    public boolean facingLeft;



    /**
     * Player hit points. update tests for zero or less, and paint clamps negative values to zero
     * before showing them.
     */
    public int health;
    public int viewWidth;
    public int viewHeight;

    public TileMap backgroundLayer;
    public TileMap foregroundLayer;

    /**
     * Per-world vertical band, indexed by worldIndex. Rows from zoneTop to zoneBottom inclusive
     * are always passable and rows above zoneTop never are. For rows below zoneBottom, isPassable
     * reads a map tile. spawnRow is the Y given to new enemies of ordinary types.
     */
    private static final int[] zoneTop = {0, 7, 10, 4, 13, 13, 7};
    private static final int[] spawnRow = {0, 11, 13, 7, 18, 16, 19};
    private static final int[] zoneBottom = {0, 16, 19, 10, 22, 19, 25};

    /**
     * Pixels the camera moved this tick. It is reset to 0 at the start of the moving state and
     * capped at the player's speed plus one.
     */
    public int scrollStep = 0;
    /**
     * Half the period of the vertical wobble used when drawing type-6 enemies.
     */
    private static int animFrameCount = 5;

    public KeyState keys;
    /**
     * Player animation counter. In the moving state it cycles through 0..7, in the attack state it
     * counts up to 4, and in the dying state it counts up to 48.
     */
    public int animFrame;
    /**
     * World X of the view's left edge. Subtracting it from a world X gives the screen X.
     */
    public int cameraX;
    /**
     * Player invulnerability ticks. update decrements it, enemy melee attacks and type-6 contact
     * deal damage only while it is zero, and drawPlayer skips even values so the player blinks.
     */
    public int hitCooldown;

    /**
     * enemyCount is the number of slots that the loops walk. aliveEnemies counts the slots not yet
     * returned to state 0, and when it reaches zero the wave ends.
     */
    private int enemyCount = 0; /* Nombre d'ennemis de la vague */
    private int aliveEnemies = 0; /* Ennemis encore vivants */
    /**
     * Row of the stat tables that applies to the player: 0 for the base character, or the enemy
     * type the player has turned into.
     */
    public int playerIndex;
    /**
     * Character chosen at construction. revertPlayer reloads this character's sprite.
     */
    public int playerType;

    /**
     * Stat tables indexed by type. Index 0 holds the base player's values and 1 to 7 hold the
     * enemy types named by the spawn tile nibbles. healthTable gives the starting hit points of
     * spawned enemies and of a transformed player.
     */
    public int[] healthTable = {12, 2, 6, 1, 2, 3, 1, 1, 0, 0, 0};
    /**
     * Damage dealt by a type. checkHits uses the player's row, and enemy attacks use the
     * attacker's row.
     */
    public int[] damageTable = {1, 3, 4, 1, 2, 3, 2, 4, 0, 0, 0};
    /**
     * Pixels per tick that each enemy type moves in updateEnemies.
     */
    public int[] speedTable = {7, 12, 2, 4, 5, 3, 7, 1, 0, 0, 0};
    /**
     * Number of enemies of each type in a wave. spawnWave doubles the count when both nibbles name
     * the same type.
     */
    public int[] waveSizes = {0, 1, 2, 5, 4, 2, 3, 6, 0, 0, 0};
    /**
     * Types that are knocked back when hit but not killed. meleeTimers gives the knockback length
     * in ticks. Other types instead wait hitDelays ticks in state 1.
     */
    public boolean[] meleeFlags = {false, true, false, false, true, true, false, false, false, false};
    public int[] meleeTimers = {0, 20, 5, 0, 14, 10, 0, 0, 0, 0, 0};
    public int[] hitDelays = {10, 20, 5, 5, 20, 10, 1, 1, 0, 0, 0}; // Temps d'attente d'un ennemi touche

    /**
     * Player step in pixels, indexed by playerIndex. It also sets the speed of the intro and outro
     * walks and the cap on camera scrolling.
     */
    public int[] playerSpeeds = {7, 12, 3, 8, 5, 4, 1, 1, 1};

    /**
     * 0 moving, 1 attacking, 2 dying. update's switch handles each state.
     */
    public int playerState;

    /**
     * Parallel per-slot enemy arrays with 12 entries each, indexed by slot numbers below
     * enemyCount.
     */
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Enemy phase: 0 gone, 1 waiting, 2 chasing, 3 attacking, 4 dying, 5 recovering, 6 knocked
     * back, 7 heart bonus, 8 transform bonus.
     */
    private int[] enemyState;
    private int[] enemyTimer;
    private boolean[] enemyFacingLeft;
    /**
     * 0 or 1. It selects which of typeA/typeB and enemySpriteA/enemySpriteB the slot uses.
     */
    private int[] enemySide;
    private int[] enemyHealth;
    /**
     * Counter with several uses: knockback ticks, bonus lifetime, direction (-1 or +1) for type 6,
     * or an upward countdown from -viewHeight for type 7.
     */
    private int[] enemyCounter;
    /**
     * Slot indices sorted by ascending enemyY, so enemies can be drawn back to front.
     */
    private int[] drawOrder;
    private int[] enemyVariant; // Valeur aleatoire, type de transformation ou phase d'animation

    public AnimatedSprite enemySpriteA;
    public AnimatedSprite enemySpriteB;
    /**
     * Enemy types of the current wave, taken from the low and high nibbles of the spawn tile flag.
     * A typeB of 0 means the wave has a single type.
     */
    private int typeA = 0;
    private int typeB = 0;
    /**
     * Ticks before the player may attack again. It is set to 4 after each strike.
     */
    public int attackCooldown;

    /**
     * Also enables updateEnemies each tick and hides the GO arrow.
     */
    public boolean waveActive; /* Vague d'ennemis en cours, bloque le scroll camera si true */
    public TextRenderer hud;

    /**
     * Holds the base character's health while a transformation is active. healthSaved marks that
     * state, and overridePlayer holds the current transformation type, or -1 when there is none.
     */
    public int savedHealth;
    public boolean healthSaved;
    private int overridePlayer;

    public boolean vibrationEnabled;


    public int[] levelStartIndex = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int startIndex;
    /**
     * True from the tick the last map column comes into view until the next world loads. While
     * true, it freezes player movement and attacks and makes paint blink the level-end text.
     */
    public boolean atLevelEnd;
    /**
     * Countdown for the end-of-level walk. It is set to 22 on the first completed tick, and the
     * next world loads when it returns to zero.
     */
    public int endTimer;
    public Image backgroundImage;
    public Image foregroundImage;
    public int worldIndex;
    /**
     * True while the player walks in from x = -30 until it passes x = 30 at level start. Movement
     * keys are ignored during this walk.
     */
    public boolean introPhase;
    public boolean levelComplete;
    public int playerX;
    public int playerY;

    /**
     * Enemy types whose sprites are loaded now. A value of -1 forces loadEnemySprites to load that
     * side again.
     */
    public int enemySpriteType;
    public int enemySpriteTypeB;

    /**
     * Set by drawPlayer once the death animation runs. After that, paint also blinks the death
     * text.
     */
    public boolean flashVisible;
    /**
     * Draws black bands at the top and bottom of the screen plus a label.
     */
    public boolean showBorders = true;
    /**
     * True while paint is drawing. It is volatile so that the waiting loop in loadEnemySprites,
     * running on another thread, sees each change.
     */
    public volatile boolean painting;
    public boolean restartable;

    /**
     * Allocates the 12-slot enemy arrays, loads the base player sprite and the shared sprites (GO
     * arrow, heart, shadow, dying frames, transform bonus), sets health to 12, and lets reset
     * build the tile maps for worldIndex.
     */
    public GameLevel(int worldIndex, int playerType, int screenWidth, int screenHeight, KeyState keyState,
                     TextRenderer textRenderer, boolean vibration, Image bgImage, Image fgImage) {
        this.enemyX = new int[12];
        this.enemyY = new int[12];
        this.enemyState = new int[12];
        this.enemyTimer = new int[12];
        this.enemyFacingLeft = new boolean[12];
        this.enemySide = new int[12];
        this.enemyHealth = new int[12];
        this.enemyCounter = new int[12];
        this.drawOrder = new int[12];
        this.enemyVariant = new int[12];
        this.introPhase = false;
        this.levelComplete = false;
        this.overridePlayer = -1;
        this.enemySpriteType = -1;
        this.enemySpriteTypeB = -1;
        this.painting = false;
        this.viewWidth = screenWidth;
        this.viewHeight = screenHeight;
        this.hud = textRenderer;
        this.keys = keyState;
        this.worldIndex = worldIndex;
        this.vibrationEnabled = vibration;
        this.backgroundImage = bgImage;
        this.foregroundImage = fgImage;
        this.random = new Random();
        this.loadPlayerSprite(playerType);
        this.health = 12;
        this.goSprite = new AnimatedSprite("/gfx/go.png", 1, 1, true);
        this.heartSprite = new AnimatedSprite("/gfx/bonus_coeur.png", 1, 1, true);
        this.shadowSprite = new AnimatedSprite("/gfx/shadow.png", 1, 1, true);
        this.hurtSprite = new AnimatedSprite("/gfx/a.png", 2, 1, true);
        this.enemySprite = new AnimatedSprite("/gfx/enemy.png", 1, 1, true);
        this.reset();
    }

    /**
     * Prepares the current world. It clears the wave counters and enemy sprite references, places
     * the player off screen at x = -30 to start the intro walk, and rewinds the camera. It then
     * rebuilds both tile layers for worldIndex, passing the background layer to the foreground
     * one, and marks every slot as state 0. The constructor, the test key and the end of a level
     * call it.
     */
    public void reset() {
        this.enemyCount = 0;
        this.aliveEnemies = 0;
        this.enemySpriteA = null;
        this.enemySpriteB = null;
        // Requests a collection after dropping the sprite references, before the tile maps are
        // allocated again.
        System.gc();
        this.playerX = -30;
        this.playerY = 10;
        this.introPhase = true;
        this.cameraX = 0;
        this.startIndex = this.levelStartIndex[this.worldIndex];
        this.backgroundLayer = new TileMap(6, 3, 1, this.worldIndex, 24, 24, 0, null, this.backgroundImage);
        this.foregroundLayer = new TileMap(6, 1, 0, this.worldIndex, 24, 24, 0, this.backgroundLayer, this.foregroundImage);
        for (int i = 0; i < 12; i++) {
            this.enemyState[i] = 0;
        }
    }

    /**
     * Turns the player into enemy type `type`. Example: with 8 health, picking type 2 saves 8 and
     * sets health to healthTable[2] = 6. Picking type 2 again only adds 6, giving 12, with no
     * reload. Picking type 4 afterwards swaps the sprite and sets health to 2, while savedHealth
     * stays 8 because only the first transformation saves it.
     */
    public void changePlayer(int type) {
        System.out.println("changePlayer1");
        if (!this.healthSaved) {
            this.savedHealth = this.health;
            this.healthSaved = true;
        } else if (this.overridePlayer == type) {
            this.health += this.healthTable[type];
            return;
        }
        this.overridePlayer = type;
        this.health = this.healthTable[type];
        this.playerIndex = type;
        // Releases the old sheet and requests a collection before the new one is loaded.
        this.playerSprite = null;
        System.gc();
        this.playerSprite = new AnimatedSprite("/gfx/e" + type + ".png", 5, 1, true);
        this.playerSprite.createStripBuffer();
        System.out.println("changePlayer2");
    }

    /**
     * Ends a transformation. It reloads the base sprite and restores the health saved by the first
     * changePlayer. It runs when a transformed player's health drops to zero, and from the test
     * key.
     */
    public void revertPlayer() {
        this.overridePlayer = -1;
        this.loadPlayerSprite(this.playerType);
        this.health = this.savedHealth;
        this.healthSaved = false;
    }

    /**
     * Loads the sheet p<type>.png with 5 columns and resets playerIndex to 0, so the base row of
     * the stat tables applies.
     */
    public void loadPlayerSprite(int type) {
        this.playerType = type;
        this.playerIndex = 0;
        this.playerSprite = null;
        System.gc();
        this.playerSprite = new AnimatedSprite("/gfx/p" + type + ".png", 5, 1, true);
        this.playerSprite.createStripBuffer();
    }

    /**
     * Loads the sheets for a wave's two types and skips a side whose type is already loaded. Type
     * 6 uses a 3-column sheet with createBuffer, type 7 a 7-column sheet with no buffer, and every
     * other type a 5-column sheet with createStripBuffer. A typeB of 0 leaves enemySpriteB null.
     */
    public void loadEnemySprites(int typeA, int typeB) {
        // Clears ready, then spins until painting is false, so a paint already running finishes
        // before the sprite fields are replaced. ready is set again right after the wait.
        this.ready = false;
        while (this.painting) {
        }
        this.ready = true;
        if (this.enemySpriteType != typeA) {
            this.enemySpriteType = typeA;
            this.enemySpriteA = null;
            System.gc();
            if (typeA == 6) {
                this.enemySpriteA = new AnimatedSprite("/gfx/e6.png", 3, 1, true);
                this.enemySpriteA.createBuffer();
            } else if (typeA == 7) {
                this.enemySpriteA = new AnimatedSprite("/gfx/e7.png", 7, 1, true);
            } else {
                this.enemySpriteA = new AnimatedSprite("/gfx/e" + typeA + ".png", 5, 1, true);
                this.enemySpriteA.createStripBuffer();
            }
        }
        if (this.enemySpriteTypeB != typeB) {
            this.enemySpriteTypeB = typeB;
            this.enemySpriteB = null;
            System.gc();
            if (typeB > 0) {
                if (typeB == 6) {
                    this.enemySpriteB = new AnimatedSprite("/gfx/e6.png", 3, 1, true);
                    this.enemySpriteB.createBuffer();
                } else if (typeB == 7) {
                    this.enemySpriteB = new AnimatedSprite("/gfx/e7.png", 7, 1, true);
                } else {
                    this.enemySpriteB = new AnimatedSprite("/gfx/e" + typeB + ".png", 5, 1, true);
                    this.enemySpriteB.createStripBuffer();
                }
            }
        }
    }

    /**
     * Advances one tick. It returns false when the level should stop, either on fire while paused
     * or when the death animation reaches 48 ticks. Order: pause handling, test keys, then either
     * the scripted intro or outro walk, or normal play (enemies, wave trigger, invulnerability
     * countdown, player state machine, depth sort).
     */
    public boolean update() {
        int playerSpeed = 0;
        int verticalMove = 0;

        // While paused, only back (resume) and fire (quit) are read, and nothing else advances.
        if (paused) { /* Lorsque le joueur met le jeu en pause en appuyant sur la touche back du midlet */
            if (keys.backKey) {
                keys.backKey = false;
                paused = false;
                showBorders = true;
            }
            if (keys.fireKey) {
                keys.fireKey = false;
                return false;
            }
            return true;
        } else {
            ready = true;
            if (keys.backKey) {
                keys.backKey = false;
                paused = true;
            }


            // ---- Boutons de test, dont l'intérêt n'est que pour le développeur, afin de tester ses maps ou personnages

            if (keys.fireKey && this.cheatEnabled) { /* Change de niveau pour les tests */
                // Worlds run from 1 to 6; stepping past 6 wraps to 1.
                keys.fireKey = false;
                this.worldIndex++;
                if (this.worldIndex == 7) {
                    this.worldIndex = 1;
                }
                this.reset();
            }

            if (keys.digitKeys[7] && this.cheatEnabled) { /* 7 change de personnage pour les tests */
                // Clears key 7 before the movement checks below, so the test press is not also
                // read as a step to the left.
                keys.digitKeys[7] = false;
                this.health = 22;
                if (this.healthSaved) {
                    this.revertPlayer();
                } else {
                    this.changePlayer(Math.abs(this.random.nextInt() % 5) + 1);
                }
            }

            // Scripted walk: the player moves right at its own speed each tick whatever keys are
            // held, and the walk cycle keeps running.
            if (this.introPhase || this.levelComplete) {
                this.facingLeft = false;
                this.playerX += this.playerSpeeds[this.playerIndex];
                this.animFrame = (this.animFrame + 1) % 8;
                if (this.introPhase) {
                    if (this.playerX > 30) {
                        this.introPhase = false;
                        this.atLevelEnd = false;
                    }
                }

                if (this.levelComplete) {
                    // Reset to -1 so the first wave of the next world reloads its sprites even if
                    // the types match.
                    this.enemySpriteType = -1;
                    this.enemySpriteTypeB = -1;
                    // The first completed tick sets 22, and later ticks count down. When the count
                    // reaches 0, the world advances (6 wraps to 1) and reset rebuilds it.
                    if (this.endTimer == 0) {
                        this.endTimer = 22;
                    } else {
                        this.endTimer--;
                    }
                    if (this.endTimer == 0) {
                        this.atLevelEnd = false;
                        this.worldIndex++;
                        if (this.worldIndex == 7) {
                            this.worldIndex = 1;
                        }
                        this.reset();
                        this.levelComplete = false;
                    }
                }
            } else {
                this.atLevelEnd = false;


                if (this.waveActive) {
                    this.updateEnemies();
                }

                // Stocke la tuile représentant la fin du niveau
                int lastTile = (((this.cameraX / this.backgroundLayer.tileWidth) + this.backgroundLayer.columns) - 1);
                // lastTile is the map column at the view's right edge: cameraX / tileWidth, plus
                // the visible columns, minus one. Example: cameraX 100, tileWidth 24, 6 columns
                // gives 4 + 6 - 1 = 9. When it reaches the last map column, the level is complete.
                if (lastTile >= this.backgroundLayer.mapColumns - 1) {
                    this.levelComplete = true;
                    this.atLevelEnd = true;
                }

                // Stocke l'id de la tuile en fonction de la position du joueur
                byte tileId = this.backgroundLayer.tileFlags[lastTile];

                // Si tuile spéciale
                if (tileId != 0) {

                    // The flag is cleared before spawning, so the wave triggers once even though
                    // the column stays in view for many ticks. The wave's startX is the column's
                    // left edge plus 12.
                    this.backgroundLayer.tileFlags[lastTile] = 0;

                    // Spawn les ennemis en fonction de l'id de la tuile spéciale trouvé
                    this.spawnWave(tileId, (lastTile * this.backgroundLayer.tileWidth) + 12);
                }

                // Invulnérabilité après un coup
                if (this.hitCooldown > 0) {
                    this.hitCooldown--;
                }


                switch (this.playerState) {
                    case 0: { // --------------------------------- STATE MOVING --------------------------------------
                        // A transformed player at zero health reverts to the base character with
                        // the saved health instead of dying. Otherwise the player enters state 2.
                        if (this.health <= 0) {
                            if (this.healthSaved) {
                                this.revertPlayer();
                            } else {
                                this.playerState = 2;
                                this.animFrame = 0;
                            }
                        }
                        this.scrollStep = 0;
                        int deltaX = 0;
                        int deltaY = 0;

                        // Check up/down movement
                        if (keys.digitKeys[2]) {
                            // Key 2 moves up by 3 px and key 8 moves down. When both are held,
                            // down wins because it is checked later.
                            deltaY = -3;
                        }
                        if (keys.digitKeys[8]) {
                            deltaY = 3;
                        }

                        // Check left movement (num 1, 4, or 7)
                        if (keys.digitKeys[1] || keys.digitKeys[4] || keys.digitKeys[7]) {
                            // Right keys are checked after left ones, so right wins when both are
                            // held.
                            deltaX = -this.playerSpeeds[this.playerIndex];
                            this.retreating = false;
                        }

                        // Check right movement (num 3, 6, or 9)
                        if (keys.digitKeys[3] || keys.digitKeys[6] || keys.digitKeys[9]) {
                            deltaX = this.playerSpeeds[this.playerIndex];
                            this.retreating = false;
                        }

                        // Touches 1 et 3 : orientation inversée
                        if (keys.digitKeys[1] || keys.digitKeys[3]) {
                            // Keys 1 and 3 set retreating, which makes movePlayer invert
                            // the facing, so the player moves while facing the other way.
                            this.retreating = true;
                        }

                        // When idle or at the level end, the walk cycle returns to its first
                        // frame.
                        if (((deltaX == 0) && (deltaY == 0)) || this.atLevelEnd) {
                            this.animFrame = 0;
                        }

                        // Key 5 starts an attack once the cooldown has run out. Movement is still
                        // applied on that tick.
                        if (keys.digitKeys[5] && (this.attackCooldown == 0) && !this.atLevelEnd) {
                            this.playerState = 1;
                            this.animFrame = 0;
                        }

                        if (this.attackCooldown > 0) {
                            this.attackCooldown--;
                        }

                        // movePlayer returns true whenever a direction was requested, even if it
                        // was blocked, so the walk cycle still advances while the player pushes
                        // against an obstacle.
                        if (!this.atLevelEnd && this.movePlayer(deltaX, deltaY)) {
                            this.animFrame = (this.animFrame + 1) % 8;
                        }

                        // The camera follows only once the player is more than 52 px right of the
                        // view's left edge, never moves left, and stays still during a wave.
                        // Example: playerX 140 and cameraX 80 give 8. The base speed of 7 caps it
                        // at 8, so the camera moves 8 px.
                        this.scrollStep = (this.playerX - this.cameraX) - 52; /* Défilement de la caméra quand le joueur avance vers la droite */
                        if ((this.scrollStep < 0) || this.waveActive) {
                            this.scrollStep = 0;
                        }

                        if (this.scrollStep > this.playerSpeeds[this.playerIndex] + 1) {
                            this.scrollStep = this.playerSpeeds[this.playerIndex] + 1;
                        }

                        this.cameraX += this.scrollStep;
                        this.backgroundLayer.scroll(this.scrollStep);
                        // The background layer is scrolled by the step and also receives an offset
                        // of twice the step. The foreground layer is scrolled by the step only.
                        this.backgroundLayer.addScrollOffset(this.scrollStep << 1);
                        this.foregroundLayer.scroll(this.scrollStep);
                        break;
                    }

                    case 1: { // -------------------------------- STATE ATTACK -------------------------------------
                        if (this.health <= 0) {
                            if (this.healthSaved) {
                                this.revertPlayer();
                            } else {
                                this.playerState = 2;
                                this.animFrame = 0;
                            }
                        }
                        // The attack lasts 4 ticks. Hits are resolved at the end of the fourth,
                        // and a cooldown of 4 ticks follows before key 5 can start another.
                        this.animFrame++;
                        if (this.animFrame == 4) {
                            this.playerState = 0;
                            this.attackCooldown = 4;
                            this.animFrame = 0;
                            this.checkHits();
                        }
                        break;
                    }

                    case 2: { // ---------------------------------- STATE HURT -------------------------------------
                        // After 48 ticks of the death animation, update returns false.
                        this.animFrame++;
                        if (this.animFrame == 48) {
                            return false;
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Sorted again each tick because enemies move vertically, so drawEnemies keeps
                // drawing them back to front.
                this.sortByDepth();
            }
        }
        return true;

    }

    /**
     * Runs one tick for each slot below enemyCount, according to its state, with the type chosen
     * by enemySide. Types below 6 chase, attack and collide with the map. Type 6 crosses the
     * screen horizontally and hurts on contact. Type 7 runs a countdown and strikes once when it
     * passes a set point. When aliveEnemies reaches zero, the wave ends.
     */
    public void updateEnemies() {
        for (int i = 0; i < this.enemyCount; i++) {
            int currentType = this.typeB;
            if (this.enemySide[i] == 0) {
                currentType = this.typeA;
            }
            boolean stopped = true;
            int speedX = 0;
            int speedY = 0;
            int speed = this.speedTable[currentType];
            switch (this.enemyState[i]) {
                case 1: // En attente
                case 5: { // Récupération après une attaque
                    // Random 0..3 on each waiting tick. Drawing later uses this field as the
                    // wobble phase for type 6, and state 8 stores a transform type in it.
                    this.enemyVariant[i] = this.random.nextInt() & 3;
                    // The timer comes from spawnEnemy's stagger, from hitDelays, or from the 4 set
                    // after an attack. Chasing starts when it reaches zero; for example, 4 resumes
                    // the chase four ticks later.
                    if (--this.enemyTimer[i] == 0) {
                        this.enemyState[i] = 2;
                    }

                    // Type 6 picks its direction toward the player on each waiting tick, and the
                    // last waiting tick's choice is kept.
                    if (currentType == 6) {
                        if (this.enemyX[i] > this.playerX) {
                            this.enemyCounter[i] = -1;
                        } else {
                            this.enemyCounter[i] = 1;
                        }
                    }

                    if (currentType == 7) {
                        // Type 7 rolls its position again and restarts its countdown at
                        // -viewHeight on every waiting tick, so the values from the tick that
                        // switches to state 2 are the ones used. X is a screen coordinate in
                        // 10..viewWidth-11, which is why the strike test and the drawing do not
                        // subtract cameraX.
                        this.enemyCounter[i] = -this.viewHeight;
                        this.enemyX[i] = 10 + Math.abs(this.random.nextInt() % (this.viewWidth - 20));
                        this.enemyY[i] = 6 + Math.abs(this.random.nextInt() % 36);
                        break;
                    }
                    break;
                }
                case 2: // Poursuite du joueur
                case 6: // Recul après un coup
                case 7: // Bonus de vie
                case 8: { // Bonus de transformation
                    int dx = this.enemyX[i] - this.playerX;
                    int dy = this.enemyY[i] - this.playerY;
                    // Knockback: the enemy moves horizontally away from the player at its own
                    // speed for enemyCounter ticks (meleeTimers), then chases again.
                    if (this.enemyState[i] == 6) {
                        this.enemyCounter[i]--;
                        if (this.enemyCounter[i] <= 0) {
                            this.enemyState[i] = 2;
                        }
                        stopped = false;
                        if (dx > 0) {
                            speedX = speed;
                        } else {
                            speedX = -speed;
                        }
                        speedY = 0;
                        this.enemyFacingLeft[i] = !this.enemyFacingLeft[i];
                    } else {
                        // The enemy steps toward the player only when farther than half a sprite
                        // width horizontally, or more than its speed vertically. With a frame
                        // width of 30, a dx from -15 to 15 leaves speedX at 0. When both axes are
                        // within range, the enemy stays stopped beside the player. The width of
                        // enemySpriteA is used for side-1 slots too.
                        if (dx > this.enemySpriteA.frameWidth >> 1) {
                            stopped = false;
                            speedX = -speed;
                        }
                        if (dx < -this.enemySpriteA.frameWidth >> 1) {
                            stopped = false;
                            speedX = speed;
                        }
                        if (dy > speed) {
                            stopped = false;
                            speedY = -speed;
                        }
                        if (dy < -speed) {
                            stopped = false;
                            speedY = speed;
                        }

                        // Bonus slots reuse the same proximity test, and being stopped means the
                        // player is close enough to collect. The speeds are zeroed so the bonus
                        // stays in place, and stopped is reset so no attack roll follows.
                        if (this.enemyState[i] == 7 || this.enemyState[i] == 8) {
                            this.enemyCounter[i]--;

                            // Bonus ramassé par le joueur ou expiré
                            if ((this.enemyCounter[i] <= 0) || stopped) {
                                // A bonus within reach is collected, while an expired one just
                                // vanishes. Either way the slot is freed and the alive count
                                // drops.
                                if (stopped) {

                                    // Sprite bonus
                                    if (this.enemyState[i] == 7) {
                                        this.health++;
                                    } else {
                                        this.changePlayer(this.enemyVariant[i]);
                                    }
                                }
                                this.enemyState[i] = 0;
                                this.aliveEnemies--;
                            }

                            speedX = 0;
                            speedY = 0;
                            stopped = false;
                        }
                    }

                    // The enemy faces the player, turning left when it is to the player's right.
                    // Knockback flips this so the enemy faces its direction of travel.
                    this.enemyFacingLeft[i] = false;
                    if (dx > 0) {
                        this.enemyFacingLeft[i] = true;
                    }

                    if (this.enemyState[i] == 6) {
                        this.enemyFacingLeft[i] = !this.enemyFacingLeft[i];
                    }

                    boolean gotMovement = false;

                    // Ennemis classiques : déplacement avec collisions
                    if (currentType < 6) {

                        // Each axis is checked on its own with isPassable, so an enemy can slide
                        // along an obstacle.
                        if ((speedX != 0) && this.isPassable(this.enemyX[i] + speedX, this.enemyY[i])) {
                            this.enemyX[i] += speedX;
                            gotMovement = true;
                        }

                        if ((speedY != 0) && this.isPassable(this.enemyX[i], this.enemyY[i] + speedY)) {
                            this.enemyY[i] += speedY;
                            gotMovement = true;
                        }

                        // A chasing enemy that cannot move while outside the view goes to the
                        // dying state, which removes enemies that are stuck.
                        if (!gotMovement && (this.enemyState[i] == 2) && ((this.enemyX[i] < this.cameraX) || (this.enemyX[i] > this.cameraX + this.viewWidth))) {
                            this.enemyTimer[i] = 0;
                            this.enemyState[i] = 4;
                        }
                    } else {
                        if (currentType == 6) {
                            // Type 6 moves enemyCounter (-1 or +1) times its speed every tick,
                            // ignoring the chase speeds above, and dies 130 px beyond either edge
                            // of the view.
                            this.enemyX[i] += (this.enemyCounter[i] * speed);
                            this.enemyFacingLeft[i] = true;
                            if (this.enemyCounter[i] > 0) {
                                this.enemyFacingLeft[i] = false;
                            }

                            // Sorti de l'écran -> Mort
                            if ((this.enemyX[i] < (-130 + this.cameraX)) || this.enemyX[i] > (this.viewWidth + this.cameraX + 130)) {
                                this.enemyTimer[i] = 0;
                                this.enemyState[i] = 4;
                            }
                        }

                        if (currentType == 7) {

                            // The countdown rises from -viewHeight in steps of 4, and the slot is
                            // freed once it passes zero. Starting at -208, it passes zero after 53
                            // ticks.
                            this.enemyCounter[i] += 4;

                            // On arrete d'afficher les points
                            if (this.enemyCounter[i] > 0) {
                                this.aliveEnemies--;
                                this.enemyState[i] = 0;
                            }

                            // lineY is Y + 60 + counter + viewHeight / 2, so it meets Y + 60 when
                            // the counter is near -viewHeight / 2. With a viewHeight of 208, a
                            // counter of -104 gives lineY = Y + 60 exactly. On that tick the
                            // device vibrates, and a player within 18 px horizontally and 7 px of
                            // the offset row loses damageTable[7] and gains 80 ticks of
                            // invulnerability.
                            int lineY = ((this.enemyY[i] + 60) + this.enemyCounter[i]) + (this.viewHeight >> 1);

                            if ((lineY / 4) == ((this.enemyY[i] + 60) / 4)) {

                                this.vibrate(100, 1000);

                                int distX = Math.abs(this.enemyX[i] - (this.playerX - this.cameraX));
                                int distY = Math.abs((lineY - this.playerY) - 60 - 7 - 2);
                                if (distX < 18 && distY < 7) {
                                    this.health -= this.damageTable[7];
                                    this.hitCooldown = 80;
                                }

                                lineY += 4;
                            }
                        }
                    }

                    // Only moving enemies advance enemyTimer, which drives their walk frames.
                    if ((speedX != 0) || (speedY != 0)) {
                        this.enemyTimer[i]++;
                    }
                    if (currentType == 6) {
                        // Type-6 contact: a player inside the enemy's half width horizontally and
                        // within 8 px vertically, with no invulnerability left, loses
                        // damageTable[6] and gains 80 ticks of invulnerability.
                        int playerWidth = this.playerSprite.frameWidth;
                        int enemyWidth;
                        enemyWidth = (this.enemySide[i] == 0 ? this.enemySpriteA.frameWidth : this.enemySpriteB.frameWidth);

                        if ((this.playerX > this.enemyX[i] - (enemyWidth >> 1)) && (this.playerX < this.enemyX[i] + (enemyWidth >> 1)) && (this.playerY > this.enemyY[i] - 8) && (this.playerY < this.enemyY[i] + 8) && (this.hitCooldown == 0)) {
                            this.hitCooldown = 80;
                            this.health -= this.damageTable[6];
                        }
                    }
                    // Each tick, a stopped enemy of an ordinary type starts an attack with a
                    // chance of 1 in 4.
                    if (stopped && ((this.random.nextInt() & 3) == 0) && (currentType < 6)) {
                        this.enemyState[i] = 3;
                        this.enemyTimer[i] = 0;
                        break;
                    }
                    break;
                }

                case 3: { // Attaque
                    // The attack lands on its fourth tick, but only if the player is not
                    // invulnerable, and gives 20 ticks of invulnerability. The enemy then enters
                    // recovery (state 5) with a timer of 4, which counts down back to chasing.
                    this.enemyTimer[i]++;
                    if (this.enemyTimer[i] == 4) {
                        if (this.hitCooldown == 0) {
                            if (this.enemySide[i] == 0) {
                                this.health -= this.damageTable[this.typeA];
                            } else {
                                this.health -= this.damageTable[this.typeB];
                            }
                            this.hitCooldown = 20;
                        }
                        this.enemyState[i] = 5;
                        this.enemyTimer[i] = 4;
                    }
                    break;
                }
                case 4: { // Mort, avec parfois un bonus laissé
                    // On the sixth dying tick there is roughly a 22 in 100 chance of a bonus,
                    // never for types 6 and 7. About one bonus in five is a transform into the
                    // enemy's own type, and the rest are hearts. A bonus lasts 45 ticks, is pushed
                    // 20 px away from the player, and is kept 8 px inside the view.
                    this.enemyTimer[i]++;
                    if (this.enemyTimer[i] == 6) {
                        if ((Math.abs(this.random.nextInt() % 100) <= 21) && (currentType != 7) && (currentType != 6)) {
                            if ((Math.abs(this.random.nextInt()) % 5) == 0) {
                                this.enemyState[i] = 8;
                                if (this.enemySide[i] == 0) {
                                    // Stores the loaded sprite type, which matches typeA or typeB
                                    // after loadEnemySprites, so changePlayer loads the matching
                                    // sheet.
                                    this.enemyVariant[i] = this.enemySpriteType;
                                } else {
                                    this.enemyVariant[i] = this.enemySpriteTypeB;
                                }
                            } else {
                                this.enemyState[i] = 7;
                            }
                            this.enemyCounter[i] = 45;
                            if (this.enemyX[i] > this.playerX) {
                                this.enemyX[i] += 20;
                            } else {
                                this.enemyX[i] -= 20;
                            }
                            if ((this.enemyX[i] - this.cameraX) < 8) {
                                this.enemyX[i] = this.cameraX + 8;
                            }
                            if ((this.enemyX[i] - this.cameraX) > (this.viewWidth - 8)) {
                                this.enemyX[i] = (this.viewWidth + this.cameraX) - 8;
                                break;
                            }
                        } else {
                            // With no drop, the slot is freed at once.
                            this.enemyState[i] = 0;
                            this.aliveEnemies--;
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // With no enemies left, the wave ends and scrolling resumes on the next tick. The camera
        // also advances by one pixel.
        if ((this.aliveEnemies == 0) && this.waveActive) {
            this.waveActive = false;
            this.enemyCount = 0;
            this.cameraX++;
        }
    }

    /**
     * Resolves the player's strike at the end of an attack. Slots of types 6 and 7 cannot be hit,
     * nor can empty or bonus slots. Only the horizontal offset decides a hit. Example: a type-1
     * enemy has 2 health and the base player deals 1, so it survives with 1 and, since
     * meleeFlags[1] is true, is knocked back for 20 ticks. A second hit kills it (state 4).
     */
    public void checkHits() {
        int unhittable = 0;
        int hitDx = 0;
        int hitDy = 0;


        for (int i = 0; i < this.enemyCount; i++) {
            unhittable = 0;
            int hitType = this.typeA; // Initialisation

            // Stocke le type de l'ennemi frappé
            if (this.enemySide[i] == 1) {
                hitType = this.typeB;
            }

            if ((this.enemySide[i] == 0) && ((this.typeA == 6) || (this.typeA == 7))) {
                unhittable = 1;
            }

            if ((this.enemySide[i] == 1) && ((this.typeB == 6) || (this.typeB == 7))) {
                unhittable = 1;
            }

            if ((unhittable == 0) && (this.enemyState[i] != 0) && (this.enemyState[i] != 7) && (this.enemyState[i] != 8)) {
                hitDx = this.playerX - this.enemyX[i];
                hitDy = this.playerY - this.enemyY[i];
                // Facing left, the enemy must be at or left of the player by less than one frame
                // width. Facing right, it must be at or right of the player by less than one frame
                // width.
                if (((this.facingLeft) && (hitDx >= 0) && (hitDx < this.playerSprite.frameWidth)) || ((!this.facingLeft) && (hitDx <= 0) && (hitDx > -this.playerSprite.frameWidth))) {
                    this.enemyHealth[i] -= this.damageTable[this.playerIndex];
                    if (this.enemyHealth[i] <= 0) {
                        this.enemyTimer[i] = 0;
                        this.enemyState[i] = 4;
                    } else if (this.meleeFlags[hitType]) { // Recul de l'ennemi
                        this.enemyState[i] = 6;
                        this.enemyCounter[i] = this.meleeTimers[hitType];
                    } else {
                        // Types without knockback pause, blinking, for hitDelays ticks in state 1
                        // before chasing again.
                        this.enemyTimer[i] = this.hitDelays[hitType];
                        this.enemyState[i] = 1;
                    }
                }
            }
        }
    }

    /** Creation des ennemies */
    public void spawnEnemy(int x, int y, int side) { /* side : 0 = premier type d'ennemi, 1 = second */
        // Fills slot enemyCount, so the total per wave must stay below the 12 array entries. The
        // timer staggers appearances: 1 + 16 * slot + a random value in -9..9, plus 4 for side 1,
        // with a minimum of 1. Example: slot 2 with a roll of -5 waits 28 ticks.
        this.enemySide[this.enemyCount] = side;
        this.enemyState[this.enemyCount] = 1;
        this.enemyTimer[this.enemyCount] = 1 + 16 * this.enemyCount + this.random.nextInt() % 10;
        if (side == 1) {
            this.enemyTimer[this.enemyCount] += 4;
        }
        if (this.enemyTimer[this.enemyCount] < 1) {
            this.enemyTimer[this.enemyCount] = 1;
        }
        this.enemyX[this.enemyCount] = x;
        this.enemyY[this.enemyCount] = y;
        if (side == 0) {
            this.enemyHealth[this.enemyCount] = this.healthTable[this.typeA];
        } else {
            this.enemyHealth[this.enemyCount] = this.healthTable[this.typeB];
        }

        this.enemyCount++;
        this.aliveEnemies++;
    }

    /**
     * Decodes a tile flag: the low 4 bits give typeA and the high 4 bits give typeB. It then
     * spawns waveSizes enemies of each and starts the wave. Example: 0x23 gives typeA 3 (5
     * enemies) and typeB 2 (2 enemies), 7 slots in all. 0x33 names one type twice, so typeB
     * becomes 0 and the multiplier 2 gives 10 enemies of type 3.
     */
    public void spawnWave(byte tileId, int startX) {
        int spreadEnemies = 1; // Eparpiller les persos
        int spawnLeft = 1; // Un ennemi sur deux apparait a gauche de l'ecran

        this.enemyCount = 0;
        this.aliveEnemies = 0;
        int lowNibble = tileId & 0xf;   // Low nibble -> first enemy type
        int highNibble = tileId >> 4; // High nibble -> second enemy type
        int multiplier = 1;

        if (lowNibble == highNibble) {
            highNibble = 0;
            multiplier = 2;
        }

        // Combine enemy counts based on types
        if (((this.waveSizes[lowNibble] + this.waveSizes[highNibble]) * multiplier) > 2) {
            spreadEnemies = 1;
        }

        this.typeA = lowNibble;
        this.typeB = highNibble;
        // Sprites are loaded before spawning so their frame widths are ready for updateEnemies.
        this.loadEnemySprites(lowNibble, highNibble);
        int offsetX = 0;
        int spawned = 0;

        // Spawn first type enemies
        for (int i = 0; i < this.waveSizes[lowNibble] * multiplier; i++) {
            // spawnLeft flips before each enemy, so the first enemy appears at startX and the
            // second is offset left by viewWidth + two tile widths + 6 px, alternating from there.
            // The flip carries over from the first loop into the second.
            if (spreadEnemies != 0) {
                offsetX = 0;
                spawnLeft = spawnLeft == 0 ? 1 : 0;
                if (spawnLeft != 0) {
                    offsetX = -this.viewWidth - (this.backgroundLayer.tileWidth << 1) - 6;
                }
            }

            int spawnY = spawnRow[this.worldIndex];
            if (lowNibble == 6) {
                // Type 6 gets a random Y in 1..35 instead of spawnRow, because nextInt() % 18
                // ranges from -17 to 17.
                spawnY = 18 + (this.random.nextInt() % 18);
            }
            this.spawnEnemy(startX + offsetX, spawnY, 0);
            // The index is evaluated before the post-increment, so drawOrder[k] = k and the first
            // drawing order is spawn order.
            this.drawOrder[spawned] = spawned++; // Index order for rendering
        }

        // Spawn second type enemies
        if (highNibble != 0) {
            for (int i = 0; i < this.waveSizes[highNibble]; i++) {
                if (spreadEnemies != 0) {
                    offsetX = 0;
                    spawnLeft = spawnLeft == 0 ? 1 : 0;
                    if (spawnLeft != 0) {
                        offsetX = -this.viewWidth - (this.backgroundLayer.tileWidth << 1) - 6;
                    }
                }

                int spawnY = spawnRow[this.worldIndex];
                if (highNibble == 6) {
                    spawnY = 18 + (this.random.nextInt() % 18);
                }
                this.spawnEnemy(startX + offsetX, spawnY, 1);
                this.drawOrder[spawned] = spawned++; // Index order for rendering
            }
        }

        this.waveActive = true;
        // Sets both counts to the total spawned, which equals what spawnEnemy added, since both
        // were zeroed above.
        this.enemyCount = spawned;
        this.aliveEnemies = spawned;
    }

    /**
     * Decides whether a world point is walkable. A Y inside the zone band is walkable whatever the
     * X, and a Y above it never is. Below the band, it reads tileIds at the X column in row 2 +
     * layer (stride mapWidth) and allows tile ids below solidTileLimit, with tile 15 blocked in
     * world 4.
     */
    public boolean isPassable(int worldX, int worldY) {
        int tileCol = worldX / this.backgroundLayer.tileWidth;
        int layer = 0;

        // Au-dessus de la zone praticable
        if (worldY < zoneTop[this.worldIndex]) {
            return false;
        }
        if ((worldY >= zoneTop[this.worldIndex]) && (worldY <= zoneBottom[this.worldIndex])) {
            return true;
        }
        // This line is reached only when worldY is below zoneBottom, so layer becomes 1 here and
        // row 3 is read.
        if ((worldY > zoneBottom[this.worldIndex]) || (this.worldIndex == 4) || (this.worldIndex == 5)) {
            layer = 1;
        }
        int tileId = this.backgroundLayer.tileIds[tileCol + ((2 + layer) * this.backgroundLayer.mapWidth)];
        if ((this.worldIndex == 4) && (tileId == 15)) {
            return false;
        }
        return tileId < this.solidTileLimit[this.worldIndex];
    }

    /** Déplace le joueur si la destination est praticable ; renvoie true si une direction est demandée */
    public boolean movePlayer(int deltaX, int deltaY) {
        // Sets the facing first, then checks each axis. Vertical motion is limited to 0 up to 1.5
        // tile heights, and horizontal motion keeps the player half a frame width inside the view.
        // An axis out of range keeps its old coordinate. The move is applied only if the combined
        // point is passable. The result reports whether a direction was requested, not whether the
        // player moved.
        boolean validMove = false;
        // With retreating set, facing is the opposite of the movement.
        if (this.retreating) {
            if (deltaX < 0) {
                this.facingLeft = false;
            }
            if (deltaX > 0) {
                this.facingLeft = true;
            }
        } else {
            if (deltaX < 0) {
                this.facingLeft = true;
            }
            if (deltaX > 0) {
                this.facingLeft = false;
            }
        }
        int newX = this.playerX + deltaX;
        int newY = this.playerY + deltaY;

        if (deltaY != 0) {
            // (tileHeight >> 1) * 3 with 24-pixel tiles is 36, so newY must stay within 0..35.
            if ((newY >= 0) && (newY < (this.backgroundLayer.tileHeight >> 1) * 3)) {
                validMove = true;
            } else {
                newY = this.playerY;
            }
        }

        if (deltaX != 0) {
            if ((newX > this.cameraX + (this.playerSprite.frameWidth >> 1)) && (newX < (this.cameraX + this.viewWidth) - (this.playerSprite.frameWidth >> 1))) {
                validMove = true;
            } else {
                newX = this.playerX;
            }
        }

        if (validMove) {
            if (this.isPassable(newX, newY)) {
                this.playerY = newY;
                this.playerX = newX;
            } else {
                validMove = false;
            }
        }

        return (deltaX != 0) || (deltaY != 0);
    }

    /** Trie l'ordre des ennemis par profondeur pour qu'ils soient dessinés dans le bon ordre */
    public void sortByDepth() {
        // Bubble sort of drawOrder by enemyY, repeating passes until one makes no swap. Free slots
        // are sorted too, and slots with equal Y keep their relative order.
        int index1 = 0;
        int index2 = 0;
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < this.enemyCount - 1; i++) {
                index1 = this.drawOrder[i];
                index2 = this.drawOrder[i + 1];
                if (this.enemyY[index1] > this.enemyY[index2]) {
                    sorted = false;
                    this.drawOrder[i] = index2;
                    this.drawOrder[i + 1] = index1;
                }
            }
        }
    }

    /** Dessine un sprite en ligne : une extrémité, trois segments du milieu, puis l'autre extrémité */
    public void drawRow(Graphics g, AnimatedSprite sprite, int startX, int startY, boolean facingLeft) {
        // Draws five frames in a row: two end caps with three middle pieces between them.
        int columnCount = 3;
        int frameWidth = sprite.frameWidth;

        // Facing left : la ligne s'étend vers la droite
        if (facingLeft) {
            // Facing left uses frames 0, 1, 1, 1, 2 going right from startX. The other branch uses
            // frames 5, 4, 4, 4, 3 going left.
            sprite.drawFrameOrBuffer(g, startX, startY, 0); // Left cap
            int x = startX + frameWidth;
            for (int i = 0; i < columnCount; i++) {
                sprite.drawFrameOrBuffer(g, x, startY, 1); // Middle repeat
                x += frameWidth;
            }
            sprite.drawFrameOrBuffer(g, x, startY, 2);   // Right cap
        } else { // Facing right : la ligne s'étend vers la gauche
            sprite.drawFrameOrBuffer(g, startX, startY, 5); // Right cap
            int x = startX - frameWidth;
            for (int i = 0; i < columnCount; i++) {
                sprite.drawFrameOrBuffer(g, x, startY, 4); // Middle repeat
                x -= frameWidth;
            }
            sprite.drawFrameOrBuffer(g, x, startY, 3);   // Left cap
        }
    }

    /** Fonction pour dessiner les ennemies et le joueur dans l'ordre de profondeur */
    public void drawEnemies(Graphics g) {
        // Draws the player's shadow, then the enemies back to front in drawOrder. The player is
        // drawn just before the first enemy with the same or a greater Y, so enemies lower on
        // screen overlap it. With no enemies alive, only the player is drawn. An enemy's screen Y
        // is its world Y + 60 + 12.
        int frameIndex = 0;
        int shadowOffsetX = this.shadowSprite.frameWidth >> 1;

        this.shadowSprite.drawCurrentFrame(g, (this.playerX - this.cameraX) - shadowOffsetX, (12 + this.playerY + 60) - 2);

        if (this.aliveEnemies == 0) {
            this.drawPlayer(g);
            return;
        } else {
            int enemyIndex;
            int enemyType;
            boolean playerDrawn = false;

            boolean visible = true;

            for (int i = 0; i < this.enemyCount; i++) {
                visible = true;
                enemyIndex = this.drawOrder[i];

                if (!playerDrawn && (this.enemyY[enemyIndex] >= this.playerY)) {
                    this.drawPlayer(g);
                    playerDrawn = true;
                }

                enemyType = this.typeA;
                if (this.enemySide[enemyIndex] == 1) {
                    enemyType = this.typeB;
                }

                // Type 7 is drawn only during its state-2 countdown, at its stored X without
                // subtracting cameraX, as two frames, with no shadow and no state frames.
                if (enemyType == 7) { // Tombe du haut de l'écran
                    if (this.enemyState[enemyIndex] == 2) {

                        // Example with a viewHeight of 208 and a 7-column sheet: a counter of -208
                        // gives step = 1450 / 208 + 1 = 7 and headFrame = 14 - 7 = 7. That is not
                        // over 10, so tailY's distance from 96 is doubled, and frames 0 and 4 are
                        // drawn. Near 0, step is 1 and headFrame 13 is over 10, so the frames
                        // drawn are 0 and 6.
                        int step = -(6 + this.enemyCounter[enemyIndex] * 7) / this.viewHeight + 1;
                        int headFrame;
                        if (this.enemySide[enemyIndex] == 0) {
                            headFrame = 2 * this.enemySpriteA.columns - step;
                        } else {
                            headFrame = 2 * this.enemySpriteB.columns - step;
                        }
                        int tailFrame = 11;
                        int tailY = this.enemyY[enemyIndex] + 60 + this.enemyCounter[enemyIndex] + (this.viewHeight >> 1);

                        if (headFrame > 10) {
                            tailFrame = headFrame;
                            headFrame = 20 - headFrame;
                        } else {
                            // Shift binds looser than subtraction, so this is (tailY - 96) << 1.
                            // The clamp below keeps the tail from being drawn lower than Y + 60.
                            tailY = 96 + (tailY - 96 << 1);
                        }
                        if (tailY > this.enemyY[enemyIndex] + 60) {
                            tailY = this.enemyY[enemyIndex] + 60;
                        }
                        if (this.enemySide[enemyIndex] == 0) {
                            this.enemySpriteA.drawCentered(g, this.enemyX[enemyIndex], this.enemyY[enemyIndex] + 60, headFrame - 7);
                            this.enemySpriteA.drawCentered(g, this.enemyX[enemyIndex], tailY, tailFrame - 7);
                        } else {
                            this.enemySpriteB.drawCentered(g, this.enemyX[enemyIndex], this.enemyY[enemyIndex] + 60, headFrame - 7);
                            this.enemySpriteB.drawCentered(g, this.enemyX[enemyIndex], tailY, tailFrame - 7);
                        }
                    }
                    continue;
                }

                // Picks the frame for the enemy's state. States 0 and 4 hide the normal sprite,
                // and state 4 draws the dying frames in its place.
                switch (this.enemyState[enemyIndex]) {
                    case 0: {
                        visible = false;
                        frameIndex = 10;
                        break;
                    }
                    case 1:
                    case 5: {
                        // Clignote pendant l'attente
                        if (((this.enemyTimer[enemyIndex] & 1) == 0) && (this.enemyState[enemyIndex] == 1)) {
                            // Waiting enemies (state 1) blink on even timer values, while
                            // recovering ones (state 5) stay visible.
                            visible = false;
                        }
                        frameIndex = this.enemyFacingLeft[enemyIndex] ? 2 : 6;
                        break;
                    }
                    case 2:
                    case 6: {
                        // (timer >> 1) % 4 gives 0, 1, 2, 3, and 3 maps to 1. This gives frames 4,
                        // 3, 2, 3 facing left and 5, 6, 7, 6 facing right, one step per two ticks
                        // of movement.
                        int step = (this.enemyTimer[enemyIndex] >> 1) % 4;
                        if (step == 3) {
                            step = 1;
                        }
                        if (this.enemyFacingLeft[enemyIndex]) {
                            frameIndex = 4 - step;
                        } else {
                            frameIndex = 5 + step;
                        }
                        break;
                    }

                    case 3: { // Attaque
                        if (this.enemyFacingLeft[enemyIndex]) {
                            // Facing left shows frames 1 then 0, and facing right shows 8 then 9,
                            // switching every two ticks.
                            frameIndex = 1 - (this.enemyTimer[enemyIndex] >> 1) % 2;
                        } else {
                            frameIndex = 8 + (this.enemyTimer[enemyIndex] >> 1) % 2;
                        }
                        break;
                    }
                    case 4: {
                        // The dying frames advance every two ticks and are drawn with their bottom
                        // at the enemy's feet.
                        frameIndex = this.enemyTimer[enemyIndex] >> 1;
                        this.hurtSprite.drawFrameOrBuffer(g, this.enemyX[enemyIndex] - this.cameraX, ((this.enemyY[enemyIndex] + 60) + 12) - this.hurtSprite.frameHeight, frameIndex);
                        visible = false;
                        break; // Mort
                    }
                    default:
                        break;
                }

                if (!visible) {
                    continue;
                }

                int screenX = this.enemyX[enemyIndex] - this.cameraX;
                int screenY = ((this.enemyY[enemyIndex] + 60) + 12);

                this.shadowSprite.drawCurrentFrame(g, screenX - shadowOffsetX, screenY - (this.shadowSprite.frameHeight >> 1));

                if (enemyType == 6) {
                    if (this.enemyState[enemyIndex] == 2) {
                        // Ondulation verticale
                        this.enemyVariant[enemyIndex] = this.enemyVariant[enemyIndex] + 1;
                        // The wobble phase advances on each paint, so its speed follows the paint
                        // rate. The phase runs 0..9 and folds above 5, giving offsets 1, 2, 3, 4,
                        // 5, 4, 3, 2, 1, 0. Type-6 sprites are drawn only in state 2.
                        if (this.enemyVariant[enemyIndex] == 2 * animFrameCount) {
                            this.enemyVariant[enemyIndex] = 0;
                        }
                        int wave = this.enemyVariant[enemyIndex];
                        if (wave > animFrameCount) {
                            wave = 2 * animFrameCount - wave;
                        }
                        if (this.enemySide[enemyIndex] == 0) {
                            this.drawRow(g, this.enemySpriteA, screenX - (this.enemySpriteA.frameWidth >> 1), (wave + screenY) - this.enemySpriteA.frameHeight, this.enemyFacingLeft[enemyIndex]);
                        } else {
                            this.drawRow(g, this.enemySpriteB, screenX - (this.enemySpriteB.frameWidth >> 1), (wave + screenY) - this.enemySpriteB.frameHeight, this.enemyFacingLeft[enemyIndex]);
                        }
                    }
                } else if (this.enemyState[enemyIndex] == 7) {
                    // Bonus slots draw the heart or the transform icon instead of the enemy sheet.
                    this.heartSprite.drawCurrentFrame(g, screenX - (this.heartSprite.frameWidth >> 1), screenY - this.heartSprite.frameHeight);
                } else if (this.enemyState[enemyIndex] == 8) {
                    this.enemySprite.drawCurrentFrame(g, screenX - (this.enemySprite.frameWidth >> 1), screenY - this.enemySprite.frameHeight);
                } else {
                    if (this.enemySide[enemyIndex] == 0) {
                        this.enemySpriteA.drawFrameOrBuffer(g, screenX - (this.enemySpriteA.frameWidth >> 1), screenY - this.enemySpriteA.frameHeight, frameIndex);
                    } else {
                        this.enemySpriteB.drawFrameOrBuffer(g, screenX - (this.enemySpriteB.frameWidth >> 1), screenY - this.enemySpriteB.frameHeight, frameIndex);
                    }
                }
            }

            if (!playerDrawn) {
                this.drawPlayer(g);
            }
        }
    }

    /** Fonction dessinant le joueur */
    public void drawPlayer(Graphics g) {

        // Clignotement pendant l'invulnérabilité
        if (this.hitCooldown > 0 && ((this.hitCooldown & 1) == 0)) {
            // Drawing is skipped on even hitCooldown values, so an invulnerable player blinks.
            return;
        }

        int frameIndex = 0;
        boolean isVisible = true;
        // drawX centres the sprite on playerX in screen space, and drawY puts the sprite's bottom
        // at playerY + 72.
        int drawX = this.playerX - this.cameraX - (this.playerSprite.frameWidth >> 1);

        int drawY = ((12 + this.playerY) + 60) - this.playerSprite.frameHeight;

        switch (this.playerState) {
            case 0: { // Joueur à l'arrêt / en déplacement
                // The same 0, 1, 2, 1 walk cycle as the enemies, taken from animFrame 0..7. Facing
                // left uses 4 - step and facing right uses 5 + step.
                frameIndex = this.animFrame >> 1;
                if (frameIndex == 3) {
                    frameIndex = 1;
                }
                if (this.facingLeft) {
                    frameIndex = 4 - frameIndex;
                } else {
                    frameIndex = 5 + frameIndex;
                }
                break;
            }

            case 1: { // Joueur en attaque
                if (this.facingLeft) {
                    // animFrame runs 1..3 during an attack, giving frames 1, 0, 0 facing left and
                    // 8, 9, 9 facing right.
                    frameIndex = 1 - (this.animFrame >> 1);
                } else {
                    frameIndex = 8 + (this.animFrame >> 1);
                }
                break;
            }

            case 2: { // Mort du joueur
                // The dying frames show for animFrame 0..15, and after that nothing is drawn for
                // the player. The death text blinks every two paints.
                frameIndex = this.animFrame >> 3;
                if (frameIndex < 2) {
                    this.hurtSprite.drawFrameOrBuffer(g, drawX, drawY, frameIndex);
                }
                this.flashVisible = true;
                if (((this.frameCounter >> 1) & 1) == 0) {
                    this.hud.drawLines(g, this.hud.levelTexts[1]);
                }

                isVisible = false;
                break;
            }

            default:
                break;
        }

        if (isVisible) {
            this.playerSprite.drawFrameOrBuffer(g, drawX, drawY, frameIndex);
        }

    }

    /**
     * Draws nothing until ready is set. Later calls overdraw earlier ones: layers, actors, death
     * text, GO arrow, the background layer's sprites over the actors, HUD bands, pause overlay,
     * then the health readout. painting stays true while drawing so loadEnemySprites can wait for
     * it.
     */
    public void paint(Graphics g) {
        if (!this.ready) {
            return;
        }

        int blinkValue = 0; // Effet clignotant du GO en premiere ligne
        this.painting = true;

        this.backgroundLayer.drawBackground(g, 0, 12 + this.backgroundLayer.tileHeight);
        this.foregroundLayer.drawBackground(g, 0, 12);

        this.drawEnemies(g);

        // Clignotement du texte de fin de partie
        if (this.flashVisible && ((this.frameCounter >> 1) & 1) == 0) {
            this.hud.drawLines(g, this.hud.levelTexts[1]);
        }

        if (!this.waveActive && !this.paused) {
            // frameCounter & 7 folds above 4 into offsets 0, 1, 2, 3, 4, 3, 2, 1, so the GO arrow
            // moves back and forth while no wave is active.
            blinkValue = this.frameCounter & 7;
            if (blinkValue > 4) {
                blinkValue = 8 - blinkValue;
            }
            this.goSprite.drawAligned(g, -6 + blinkValue, 0, Graphics.RIGHT | Graphics.VCENTER);
        }

        // Drawn after the actors so it appears in front of them.
        this.backgroundLayer.drawSprites(g, 0, 12, 4);

        // Bandes noires du HUD en haut et en bas
        if (this.showBorders) {
            // The top band is 12 px tall, and the bottom fill starts 20 px above the bottom edge.
            // The clip set here keeps both fills on screen.
            g.setClip(0, 0, this.viewWidth, this.viewHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.viewWidth, 12);
            g.fillRect(0, this.viewHeight - 20, this.viewWidth, this.viewHeight);

            this.hud.drawAlignedText(g, -21, -4, this.hud.menuLabels[2], Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Game paused menu
        if (this.paused) {
            // The pause overlay redraws the bands with menu labels 0 and 1 at the bottom and label
            // 2 centred.
            g.setClip(0, 0, this.viewWidth, this.viewHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.viewWidth, 12);
            g.fillRect(0, this.viewHeight - 20, this.viewWidth, this.viewHeight);

            this.hud.drawAlignedText(g, -17, -4, this.hud.menuLabels[0], Graphics.BOTTOM | Graphics.RIGHT);
            this.hud.drawAlignedText(g,1, -4, this.hud.menuLabels[1], Graphics.BOTTOM);
            this.hud.drawCenteredText(g, 0, this.viewHeight>>1, this.hud.menuLabels[2]);
        }

        this.hud.drawText(g, 1, 1, this.hud.titleLabel[0]);

        // Clamped here so the HUD never shows a minus sign. update tests for zero or less, so the
        // death outcome does not change.
        if (this.health < 0) {
            this.health = 0;
        }

        this.hud.drawText(g, TextRenderer.charWidth * 6, 1, this.health + "");
        int healthDigits = 0;

        // The heart moves one character to the right when health has two digits.
        if (this.health > 9) {
            healthDigits++;
        }
        this.heartSprite.drawCurrentFrame(g, TextRenderer.charWidth * (7 + healthDigits), 2);

        // Level finished
        if (this.atLevelEnd && ((this.frameCounter >> 1) & 1) == 0) {
            this.hud.drawLines(g, this.hud.levelTexts[0]);
        }

        if (this.cheatEnabled) {
            this.hud.drawText(g, 1, 13, "Cheat");
        }

        // Clearing painting lets a waiting loadEnemySprites continue.
        this.painting = false;
        this.frameCounter++;

    }

    /**
     * Starts the device vibration only when it is enabled. Any exception from
     * DeviceControl.startVibra is ignored, so the game keeps running.
     */
    public void vibrate(int frequency, int duration) {
        if (this.vibrationEnabled) {
            try {
                DeviceControl.startVibra(frequency, duration);
            } catch (Exception e) {
            }
        }
    }
}
