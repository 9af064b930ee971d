import javax.microedition.lcdui.Graphics;

/**
 * Everything on the map: the player, enemies, bosses, bombs, flames, the shield, and the exit and
 * items that hide under blocks. update() runs one tick of the round and tells GameState what
 * happened through pendingAction, killCount, baseScore and itemCounts.
 */
public class Actor {
    /**
     * Actor types beside the enemy types of TileMap.levelTable. The type is also the index of the
     * actor's image and frames in GameUtil.
     */
    public static final int PLAYER = 12;
    public static final int EXIT = 13;
    public static final int BOMB = 15;
    public static final int FLAME = 16;
    public static final int SHIELD = 17;
    public static final int ITEM = 21;

    /**
     * Walking speed of each enemy type in px per tick; type 11 stands still.
     */
    private static final byte[] speeds = {1, 2, 2, 2, 2, 0, 1, 3, 2, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 0, 2, 3, 3};
    /**
     * Ticks (80 ms) a bomb waits, a flame burns, a hit boss is safe, and the timed items last.
     */
    private static final int FUSE = 25;
    private static final int BURN = 6;
    private static final int BOSS_GUARD = 10;
    private static final int ITEM_TICKS = 120;
    private static final int AMULET_TICKS = 100;
    private static final int SHIELD_TICKS = 150;

    public static Actor player;
    /**
     * The shield that follows the player, null without one.
     */
    public static Actor extra;
    public static int lives = 3;
    /**
     * The round's points from enemies and from blocks; their sum is GameState.baseScore.
     */
    public static int enemyPoints;
    public static int blockPoints;
    public static int specialCount;
    public static boolean hasSlowItem;
    public static boolean hasFastItem;
    public static boolean hasPush;
    public static boolean hasShield;
    public static boolean hasFreeze;
    public static boolean actorsVisible;
    /**
     * The tutorial page whose step is watched, and what the player did since it was shown: 1
     * moved, 2 dropped a bomb.
     */
    public static int tutorialPage = -1;
    private static int tutorialActs;

    public int type;
    public int kind;
    public int x;
    public int y;
    /**
     * 0 alive, 1 dead (removed after the tick).
     */
    public int state;
    public int actionState;
    public int timer;
    public boolean hasAmulet;
    public boolean hasPiercing;
    /**
     * Walking direction (0 up, 1 right, 2 down, 3 left) and the px left of the step.
     */
    private int dir;
    private int stepLeft;
    private int hits = 1;
    /**
     * Ticks left in which a hit does nothing: a boss just hit, a player whose shield just broke.
     */
    private int guard;
    private boolean placed;
    private int tick;

    public Actor(int type, int kind, int x, int y) {
        this.type = type;
        this.kind = kind;
        this.x = x;
        this.y = y;
        dir = kind & 3;
        if (isBoss()) {
            hits = 3;
        }
    }

    private boolean isBoss() {
        return type == 4 || type == 9 || type == 10 || type == 19;
    }

    /**
     * Fills TileMap.recordStarts with the start of each stage's record in TileMap.levelTable:
     * the group count, then a type and a count for each group.
     */
    public static void loadLevel(int level) {
        TileMap.recordStarts = new int[20];
        int p = 0;
        for (int s = 0; s < 20; s++) {
            TileMap.recordStarts[s] = p;
            p += 1 + 2 * TileMap.levelTable[p];
        }
    }

    /**
     * An item kind for the group of five stages, picked by the kinds' weights.
     */
    public static int randomKind() {
        int group = GameState.stage / 5;
        int start = TileMap.itemKindStarts[group];
        int count = TileMap.itemKinds[start];
        int sum = 0;
        for (int i = 1; i <= count; i++) {
            sum += TileMap.itemWeights[12 * group + TileMap.itemKinds[start + i]];
        }
        int r = GameUtil.randomRange(0, sum);
        for (int i = 1; i < count; i++) {
            r -= TileMap.itemWeights[12 * group + TileMap.itemKinds[start + i]];
            if (r < 0) {
                return TileMap.itemKinds[start + i];
            }
        }
        return TileMap.itemKinds[start + count];
    }

    /* ------------------------------------------------------------------ the tick */

    public static void update() {
        actorsVisible = true;
        updateItems();
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            Actor a = (Actor) GameUtil.actors.elementAt(i);
            if (a.state == 0) {
                a.act();
            }
        }
        for (int i = GameUtil.actors.size() - 1; i >= 0; i--) {
            if (((Actor) GameUtil.actors.elementAt(i)).state != 0) {
                GameUtil.actors.removeElementAt(i);
            }
        }
        if (GameState.stage == 20) {
            tutorial();
        } else if (GameState.stage % 5 == 4 && GameState.killCount <= 0 && GameState.pendingAction == 0) {
            // A boss stage has no exit.
            GameState.pendingAction = 2;
        }
    }

    /**
     * The timed item effects run out; the shield follows the player.
     */
    private static void updateItems() {
        if (GameState.itemState != 0 && ++GameState.itemTicks >= ITEM_TICKS) {
            GameState.itemState = 0;
            GameState.itemTicks = 0;
            hasFastItem = false;
            hasSlowItem = false;
        }
        if (player.hasAmulet) {
            if (player.timer == 0) {
                GameState.spawnParticles(0, player.x, player.y);
            }
            if (++player.timer >= AMULET_TICKS) {
                player.hasAmulet = false;
                GameState.particlesActive = false;
            }
        }
        if (hasShield && extra == null) {
            GameUtil.spawnData[2] = SHIELD;
            extra = GameUtil.createActor(0, false, player.x, player.y);
            extra.placed = true;
        }
        if (extra != null) {
            extra.x = player.x;
            extra.y = player.y;
            if (++extra.timer >= SHIELD_TICKS) {
                dropShield();
            }
        }
    }

    private static void dropShield() {
        extra.state = 1;
        extra = null;
        hasShield = false;
    }

    private void act() {
        tick++;
        place();
        if (guard > 0) {
            guard--;
        }
        switch (type) {
            case PLAYER:
                actPlayer();
                break;
            case BOMB:
                if (stepLeft > 0 || kind == 1) {
                    // kicked: slides until something stops it
                    if (!walk(6)) {
                        kind = 0;
                    }
                }
                if (++timer >= FUSE) {
                    explode();
                }
                break;
            case FLAME:
                burn();
                if (++timer >= BURN) {
                    state = 1;
                }
                break;
            case EXIT:
            case ITEM:
            case SHIELD:
                break;
            default:
                actEnemy();
                break;
        }
    }

    /**
     * Exit and items are put at the top of their cell, the others near its bottom. All rest 2 px
     * above the cell bottom once placed.
     */
    private void place() {
        if (!placed) {
            int row = (type == EXIT || type == ITEM ? y : y - 1) / TileMap.mapTileHeight;
            x = x / TileMap.mapTileWidth * TileMap.mapTileWidth + (TileMap.mapTileWidth >> 1);
            y = row * TileMap.mapTileHeight + TileMap.mapTileHeight - 2;
            placed = true;
        }
    }

    private void actPlayer() {
        int want = -1;
        for (int d = 0; d < 4; d++) {
            int mask = d == 0 ? 4 : d == 1 ? 2 : d == 2 ? 8 : 1;
            if (GameUtil.keyHeld(mask) || GameUtil.isKeyPressed(mask)) {
                want = d;
            }
        }
        if (stepLeft == 0 && want >= 0) {
            dir = want;
            Actor bomb = bombAt(col() + dx(dir), row() + dy(dir));
            if (bomb != null && hasPush) {
                bomb.dir = dir;
                bomb.kind = 1;
            }
        }
        if (stepLeft > 0 || want >= 0) {
            int speed = 2 + GameState.weapon[2] + (hasFastItem ? 3 : 0);
            if (walk(speed)) {
                tutorialActs |= 1;
            }
        }
        if (GameUtil.isKeyPressed(16) && stepLeft == 0 && bombAt(col(), row()) == null && countBombs() < GameState.weapon[0]) {
            GameUtil.spawnData[2] = BOMB;
            GameUtil.createActor(0, false, x, y).placed = true;
            tutorialActs |= 2;
        }
        // what lies on the player's cell
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            Actor a = (Actor) GameUtil.actors.elementAt(i);
            if (a.state != 0 || a.col() != col() || a.row() != row() || a.hidden()) {
                continue;
            }
            if (a.type == ITEM) {
                if (a.kind < 11) {
                    GameState.itemCounts[a.kind]++;
                } else {
                    lives++;
                }
                a.state = 1;
            } else if (a.type == EXIT) {
                if (GameState.killCount <= 0 && GameState.pendingAction == 0) {
                    GameState.pendingAction = 2;
                }
            } else if (a.type != BOMB && a.type != FLAME && a.type != SHIELD && a != this) {
                hurt();
            }
        }
    }

    private void actEnemy() {
        int speed = speeds[type];
        if (hasFreeze || speed == 0 || hasSlowItem && (tick & 1) == 0) {
            return;
        }
        if (stepLeft == 0 && !free(col() + dx(dir), row() + dy(dir))) {
            // turn at a blocked cell
            for (int i = 0; i < 4; i++) {
                int d = GameUtil.randomInRange(0, 3);
                if (free(col() + dx(d), row() + dy(d))) {
                    dir = d;
                    break;
                }
            }
        }
        walk(speed);
    }

    /**
     * Moves speed px along dir, a cell at a time. A step starts only into a free cell. Returns
     * whether the actor moved.
     */
    private boolean walk(int speed) {
        if (stepLeft == 0) {
            if (!free(col() + dx(dir), row() + dy(dir))) {
                return false;
            }
            stepLeft = dir == 0 || dir == 2 ? TileMap.mapTileHeight : TileMap.mapTileWidth;
        }
        int move = Math.min(speed, stepLeft);
        x += dx(dir) * move;
        y += dy(dir) * move;
        stepLeft -= move;
        return true;
    }

    /* ------------------------------------------------------------------ bombs and flames */

    private void explode() {
        state = 1;
        flameAt(col(), row());
        for (int d = 0; d < 4; d++) {
            for (int i = 1; i <= GameState.weapon[1]; i++) {
                int c = col() + dx(d) * i;
                int r = row() + dy(d) * i;
                if (TileMap.getCellTypeAt(c, r) != 0) {
                    break;    // a wall, or off the map
                }
                flameAt(c, r);
                if (TileMap.getCellStatus(c, r) == 1) {
                    // the first block is destroyed, and stops the flame unless flames pass blocks
                    TileMap.revealCell(c, r);
                    score(5, false);
                    if (!player.hasPiercing) {
                        break;
                    }
                }
            }
        }
    }

    private static void flameAt(int c, int r) {
        GameUtil.spawnData[2] = FLAME;
        Actor flame = GameUtil.createActor(0, false, c * TileMap.mapTileWidth + (TileMap.mapTileWidth >> 1),
                r * TileMap.mapTileHeight + TileMap.mapTileHeight - 2);
        flame.placed = true;
    }

    /**
     * Everything on the flame's cell: bombs go off, enemies and the player are hit.
     */
    private void burn() {
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            Actor a = (Actor) GameUtil.actors.elementAt(i);
            if (a.state != 0 || a.col() != col() || a.row() != row()) {
                continue;
            }
            if (a.type == BOMB) {
                a.timer = FUSE;
            } else if (a.type == PLAYER) {
                a.hurt();
            } else if (a.type != FLAME && a.type != EXIT && a.type != ITEM && a.type != SHIELD && a.guard == 0) {
                a.hit();
            }
        }
    }

    /**
     * An enemy is hit; a boss takes several hits.
     */
    private void hit() {
        if (--hits > 0) {
            guard = BOSS_GUARD;
            return;
        }
        state = 1;
        score(isBoss() ? 100 : 20, true);
        if (type != 6 && type != 8 && type != 20) {
            GameState.killCount--;
        }
    }

    private void hurt() {
        // The tutorial has no way out of a lost round, so nothing hurts there.
        if (state != 0 || hasAmulet || guard > 0 || GameState.stage == 20 || GameState.pendingAction != 0) {
            return;
        }
        if (extra != null) {
            dropShield();
            guard = BURN;
            return;
        }
        state = 1;
        lives--;
        GameState.pendingAction = 1;
    }

    private static void score(int points, boolean enemy) {
        GameState.baseScore += points;
        if (enemy) {
            enemyPoints += points;
        } else {
            blockPoints += points;
        }
    }

    /* ------------------------------------------------------------------ the tutorial */

    /**
     * Opens the next page once the step of the page shown is done: 0 move, 1 drop a bomb, 2 break
     * the four blocks, 3 open and close the item panel, 4 at once, then the last page (7).
     */
    private static void tutorial() {
        int page = GameState.activeSlot;
        if (page > 4) {
            return;
        }
        if (page != tutorialPage) {
            tutorialPage = page;
            tutorialActs = 0;
            GameState.frameCounter = -1;
        }
        boolean done;
        switch (page) {
            case 0:
                done = (tutorialActs & 1) != 0;
                break;
            case 1:
                done = (tutorialActs & 2) != 0;
                break;
            case 2:
                done = true;
                for (int i = 0; i < TileMap.tutorialBlocks.length; i++) {
                    if ((TileMap.tileGrid[TileMap.tutorialBlocks[i]] & 127) != 127) {
                        done = false;
                    }
                }
                break;
            case 3:
                // the item panel counts its frames from 0 once it opens
                done = GameState.frameCounter > 0;
                break;
            default:
                done = true;
                break;
        }
        if (done) {
            GameState.isStarting = true;
            GameState.introStep = page == 4 ? 7 : page + 1;
        }
    }

    /* ------------------------------------------------------------------ cells */

    private int col() {
        return x / TileMap.mapTileWidth;
    }

    private int row() {
        return (y - 10) / TileMap.mapTileHeight;
    }

    private static int dx(int d) {
        return d == 1 ? 1 : d == 3 ? -1 : 0;
    }

    private static int dy(int d) {
        return d == 2 ? 1 : d == 0 ? -1 : 0;
    }

    /**
     * Exit and items show once the block over them is gone.
     */
    private boolean hidden() {
        return (type == EXIT || type == ITEM) && TileMap.getCellStatus(col(), row()) == 1;
    }

    /**
     * A walker may enter a cell with no wall, no block and no bomb.
     */
    private static boolean free(int c, int r) {
        return TileMap.getCellAtPixel(c * TileMap.mapTileWidth + (TileMap.mapTileWidth >> 1),
                r * TileMap.mapTileHeight + (TileMap.mapTileHeight >> 1)) == -1 && bombAt(c, r) == null;
    }

    private static Actor bombAt(int c, int r) {
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            Actor a = (Actor) GameUtil.actors.elementAt(i);
            if (a.type == BOMB && a.state == 0 && a.col() == c && a.row() == r) {
                return a;
            }
        }
        return null;
    }

    private static int countBombs() {
        int n = 0;
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            Actor a = (Actor) GameUtil.actors.elementAt(i);
            if (a.type == BOMB && a.state == 0) {
                n++;
            }
        }
        return n;
    }

    /* ------------------------------------------------------------------ drawing */

    /**
     * Draws the actor at its map position moved by (offX, offY).
     */
    public void draw(Graphics g, int offX, int offY) {
        place();
        if (hidden()) {
            return;
        }
        if (type == ITEM) {
            TileDrawer.drawRegion(x + offX - (TileMap.mapTileWidth >> 1), y + offY + 2 - TileMap.mapTileHeight,
                    TileMap.mapTileWidth, TileMap.mapTileHeight, GameState.cellCoords[kind][0] * TileMap.mapTileWidth,
                    GameState.cellCoords[kind][1] * TileMap.mapTileHeight, GameUtil.images[ITEM], g);
            return;
        }
        Animation sprite = GameUtil.sprites[type];
        int step = tick / 3 % sprite.frameCounts[actionState];
        sprite.drawFrame(g, x + offX, y + offY + 2, dir == 3, false, sprite.getFrameIndex(actionState, step), GameUtil.images[type]);
    }
}
