/*
 * Simulates and draws one soldier or siege engine belonging to one battlefield side. The
 * constructor reads the unit's stats from the owning Battlefield's script table, and paint, called
 * every frame, both advances its behaviour and draws it. Each paint projects the unit's field
 * position to the screen and lets checkTarget choose a state from where the enemy returned by
 * Battlefield.findTarget stands. It then steps the walking or attack animation and finishes with
 * the health bar and any heal or stone overlay. Hits land in attackTarget when an attack animation
 * completes, against the current target or the enemy base, and the sprite sheets are static, so
 * loadImages must run before any Unit is built.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
    public int type;
    public int state;
    private int maxHealth;
    public int health;
    private int attack;
    private int cooldown;
    private int range;
    private int speed;
    private Battlefield battlefield;
    /**
     * Number of rows in the idle and walking sprite sheets; types 2, 4 and 5 use two, so their
     * frameHeight is half the sheet height.
     */
    private int frameRows = 3;
    /**
     * Number of rows in the attack sheets, which is also how many frames drawAnimated steps
     * through before a hit lands: four for type 1, two for types 4 and 5, three otherwise.
     */
    private int frameRowsAlt = 3;

    public int x;
    public int y;
    public Image image;
    private int frameIndex;
    private int tickCount;
    /**
     * Time the attack cooldown is measured from; setState backdates it by one cooldown so the
     * first swing starts at once.
     */
    private long lastAttackTime = 0;
    /**
     * True while an attack animation is running in drawAnimated.
     */
    private boolean animating;
    /**
     * Enemy chosen by checkTarget for a forward or rear attack; attackTarget clears it when it
     * dies or leaves reach.
     */
    public Unit target;
    public int imageWidth;
    public boolean healing;
    /**
     * For type 2 units, true once applyEffect has fired for the current cooldown.
     */
    public boolean effectApplied;
    public int healTick;
    public int healFrame;
    public long startTime;
    /**
     * Maps the walking frame counter, taken modulo 4, to a sheet row, so a three-row sheet plays
     * rows 0, 1, 2, 1 and loops back and forth.
     */
    public int[] frameOrder = new int[]{0, 1, 2, 1};
    public boolean underAttack;
    public int flashFrame;
    public int flashTick;
    public boolean dead;
    public int frameHeight;
    public boolean walking;
    public boolean stopped;

    /**
     * Pixels moved along x per walking frame, derived once in the constructor.
     */
    public int stepDistance;
    private static Image[][] images = new Image[7][8]; // [类型][状态+阵营]
    public static Image bloodSplash0;
    public static Image bloodSplash1;
    public static Image deathImage;
    public static Image fireImage;
    public static Image stoneImage;
    public static String[] unitNames = {"士兵", "弓兵", "道士", "将军", "投石车", "铁骑", "元帅"};

    /**
     * Isometric projection factors in hundredths, plus screen offsets, used by paint and
     * drawAnimated to turn field x and y into screen coordinates.
     */
    public int isoA = 50;
    public int isoB = 86;
    public int offsetY = 60;
    public int offsetX = 170;

    /**
     * Shared number of extra paints to wait between animation frames; because the counter must
     * exceed it, a frame changes every frameDelay + 1 paints.
     */
    public static int frameDelay;
    /**
     * Set on a unit hit by a type 4 attacker; paint shows the stone overlay while it is true.
     */
    public boolean flashing;

    /**
     * Builds a unit of the given type from the seven-entry block starting at script[type * 7],
     * starting idle with full health. The images must already be loaded, since the width is read
     * from sheet slot 1.
     */
    public Unit(int type, int x, int y, Battlefield battlefield) {
        this.type = type;
        this.battlefield = battlefield;
        this.x = x;
        this.y = y;
        this.loadStats();
        // Entry 0 of the block is both starting and maximum health.
        this.health = battlefield.script[type * 7];

        if (type == 2 || type == 4 || type == 5) {
            this.frameRows = 2;
            this.frameOrder = new int[]{0, 1, 0, 1};
        }
        if (type == 1) {
            this.frameRowsAlt = 4;
        } else if (type == 4 || type == 5) {
            this.frameRowsAlt = 2;
        }

        // Side 0 uses sheet slots 0 to 3 and side 1 the recolored slots 4 to 7; for idle, side 1
        // takes slot 6, the recolored copy of sheet 2.
        this.image = images[type][battlefield.side == 0 ? 0 : 6];
        this.maxHealth = this.health;
        this.imageWidth = images[this.type][1].getWidth();
        if (type == 2) {
            this.startTime = System.currentTimeMillis();
        }
        // Integer division throughout: with speed 6 and mapPixelHeight / frameDelayMs / 5 equal to
        // 2, each step is 3 pixels, and a speed below that divisor gives 0 so the unit does not
        // move.
        this.stepDistance = this.speed / (SiegeGame.instance.mapPixelHeight / SiegeGame.instance.frameDelayMs / 5);
    }

    /**
     * Entry 1 is damage per hit, entry 2 the cooldown in tenths of a second scaled to
     * milliseconds, entry 3 the reach with 5 added, and entry 6 the walking speed; entries 4 and 5
     * are not read here.
     */
    public final void loadStats() {
        int base = this.type * 7;
        this.attack = battlefield.script[base + 1];
        this.cooldown = battlefield.script[base + 2] * 100;
        this.range = battlefield.script[base + 3] + 5;
        this.speed = battlefield.script[base + 6];
    }

    private Unit findEnemy(Battlefield enemy) {
        return this.battlefield.findTarget(enemy);
    }

    /**
     * Classifies other by x along this unit's direction of travel (side 0 advances toward larger
     * x, side 1 toward smaller): 1 is ahead and out of reach, 2 ahead within reach or overlapping,
     * 3 behind within reach, 4 behind and out of reach, and 0 if side is neither 0 nor 1. Later
     * tests overwrite earlier ones, so the last match wins.
     */
    private int collisionZone(Unit other) {
        int result = 0;
        if (this.battlefield.side == 0) {
            // Example for side 0 with x 100, range 15, imageWidth 20: other.x 140 lies past the
            // reach edge 135 and gives zone 1, and other.x 130 gives 2. other.x 80 first matches
            // 2, then 3, because its right edge 100 lies in 85 to 119. other.x 50, with right edge
            // 70 below 85, gives 4.
            if (this.x + this.range + this.imageWidth < other.x) {
                result = 1;
            }

            if (this.x + this.range + this.imageWidth >= other.x && other.x + other.imageWidth >= this.x) {
                result = 2;
            }

            if (other.x + other.imageWidth < this.x + this.imageWidth && other.x + other.imageWidth >= this.x - this.range) {
                result = 3;
            }

            if (other.x + other.imageWidth < this.x - this.range) {
                result = 4;
            }
        } else if (this.battlefield.side == 1) {
            if (other.x + other.imageWidth < this.x - this.range) {
                result = 1;
            }

            if (other.x + other.imageWidth >= this.x - this.range && other.x <= this.x) {
                result = 2;
            }

            if (other.x > this.x && this.x + this.imageWidth + this.range >= other.x) {
                result = 3;
            }

            if (this.x + this.imageWidth + this.range < other.x) {
                result = 4;
            }
        }
        return result;
    }

    /**
     * Zone 2 starts a forward attack on the found enemy and zone 3 a rear attack, zone 4 sends the
     * unit back toward its own base, and zone 1 leaves the current state alone. Stopped units and
     * a null enemy side are not changed.
     */
    private void checkTarget(Battlefield enemy) {
        if (this.stopped) {
            return;
        }
        if (enemy == null) {
            return;
        }

        Unit found;
        if ((found = this.findEnemy(enemy)) != null) {
            int zone;
            if ((zone = this.collisionZone(found)) == 1) {
                return;
            }

            if (zone == 2) {
                this.setState(3);
                this.target = found;
                return;
            }

            if (zone == 3) {
                this.setState(5);
                this.target = found;
                return;
            }

            if (zone == 4) {
                this.setState(2);
                return;
            }
        } else {
            // With no enemy unit found, the unit attacks the enemy base once the front of its
            // reach is at least 10 pixels past that base's x.
            if (this.battlefield.side == 0) {
                if (this.x + this.imageWidth + this.range >= Battlefield.baseX[1] + 10) {
                    this.setState(6);
                    return;
                }
            } else if (this.battlefield.side == 1) {
                if (this.x - this.range <= Battlefield.baseX[0] - 10) {
                    this.setState(6);
                    return;
                }
            }
        }
    }

    /**
     * Called once per frame; it changes state and counters as well as drawing, so animation and
     * walking speed are tied to how often it runs.
     */
    public final void paint(Graphics graphics, Battlefield enemy) {
        // isometric projection to screen coordinates
        int screenX = (this.x * this.isoA - this.y * this.isoB) / 100 + this.offsetX;
        // For x 100 and y 0 this gives screenX 50 + 170 = 220 and screenY 86 + 60 = 146, before
        // the map scroll offset is added.
        int screenY = (this.x * this.isoB + this.y * this.isoA) / 100 + this.offsetY;
        screenX += SiegeGame.instance.mapOffsetX;
        screenY += SiegeGame.instance.mapOffsetY;
        int effectX;
        switch (this.state) {
            case 0:
                // Another unit's markAttacked() moves an idle unit into advancing.
                if (this.underAttack) {
                    this.setState(1);
                }
                this.checkTarget(enemy);
                this.image = images[this.type][this.battlefield.side == 0 ? 0 : 6];
                this.frameHeight = this.image.getHeight() / this.frameRows;
                // Idle shows only sheet row 1: the clip is one row tall and the sheet is shifted
                // up by two rows so its second row lands in it.
                graphics.setClip(screenX, screenY - this.frameHeight, this.image.getWidth(), this.frameHeight);
                graphics.drawImage(this.image, screenX, screenY - 2 * this.frameHeight, 0);
                break;
            case 1:
                this.checkTarget(enemy);
                this.image = images[this.type][this.battlefield.side == 0 ? 0 : 6];
                this.frameHeight = this.image.getHeight() / this.frameRows;
                // tickCount++ compares before incrementing, so with frameDelay 2 the frame
                // advances on every third paint, and advance then moves the unit one step.
                if (this.tickCount++ >= frameDelay) {
                    this.tickCount = 0;
                    ++this.frameIndex;
                    this.advance();
                }
                graphics.setClip(screenX, screenY - this.frameHeight, this.image.getWidth(), this.frameHeight);
                graphics.drawImage(this.image, screenX, screenY - this.frameHeight - this.frameOrder[this.frameIndex % 4] * this.frameHeight, 0);
                break;
            case 2:
                this.checkTarget(enemy);
                if (this.tickCount++ >= frameDelay) {
                    this.tickCount = 0;
                    ++this.frameIndex;
                    this.advance();
                }
                // Walking back toward its own base, side 1 uses slot 4, the recolored copy of
                // sheet 0.
                this.image = images[this.type][this.battlefield.side == 0 ? 2 : 4];
                this.frameHeight = this.image.getHeight() / this.frameRows;
                graphics.setClip(screenX, screenY - this.frameHeight, this.image.getWidth(), this.frameHeight);
                graphics.drawImage(this.image, screenX, screenY - this.frameHeight - this.frameOrder[this.frameIndex % 4] * this.frameHeight, 0);
                break;
            case 3:
                this.image = images[this.type][this.battlefield.side == 0 ? 1 : 7];
                this.frameHeight = this.image.getHeight() / this.frameRowsAlt;
                this.drawAnimated(this.image, graphics, enemy, this.frameHeight);
                break;
            case 4:
                // The dying unit shows deathImage for frameDelay + 1 paints, then is flagged dead
                // and removed from its battlefield once frameIndex reaches 1.
                if (this.tickCount++ >= frameDelay) {
                    this.tickCount = 0;
                    ++this.frameIndex;
                    if (this.frameIndex >= 1) {
                        this.dead = true;
                        this.battlefield.removeUnit(this);
                    }
                }
                // The death sheet is drawn in 18 by 41 pixel rows, 10 pixels in from the unit's
                // left edge.
                graphics.setClip(screenX + 10, screenY - 41, 18, 41);
                graphics.drawImage(this.image, screenX + 10, screenY - 41 - this.frameIndex % 2 * 41, 0);
                break;
            case 5:
                this.image = images[this.type][this.battlefield.side == 0 ? 3 : 5];
                this.frameHeight = this.image.getHeight() / this.frameRowsAlt;
                this.drawAnimated(this.image, graphics, enemy, this.frameHeight);
                break;
            case 6:
                this.checkTarget(enemy);
                this.image = images[this.type][this.battlefield.side == 0 ? 1 : 7];
                this.frameHeight = this.image.getHeight() / this.frameRowsAlt;
                this.drawAnimated(this.image, graphics, enemy, this.frameHeight);
                break;
        }

        // effectApplied latches so the effect fires once per cooldown measured from startTime. It
        // is re-armed when the healing animation ends and after each type 2 swing.
        if (this.type == 2 && !this.effectApplied && System.currentTimeMillis() - this.startTime >= this.cooldown) {
            this.effectApplied = true;
            this.battlefield.applyEffect(this.attack, this.x, this.range);
        }
        // Dying units get no health bar and no overlays.
        if (this.state == 4) {
            return;
        }

        graphics.setClip(screenX + (this.image.getWidth() - 8) / 2, screenY - this.frameHeight - 3, 11, 4);
        graphics.setColor(0, 0, 0);
        // Black 10 by 3 background; the coloured fill inside it is 8 pixels wide at full health,
        // green for side 0 and yellow for side 1.
        graphics.fillRect(screenX + (this.image.getWidth() - 8) / 2, screenY - this.frameHeight - 3, 10, 3);
        if (this.battlefield.side == 0) {
            graphics.setColor(0, 255, 0);
        } else {
            graphics.setColor(0xffd118);
        }
        // Fill width uses integer division, so 30 of 60 health draws 4 pixels.
        graphics.fillRect(screenX + (this.image.getWidth() - 8) / 2 + 1, screenY - this.frameHeight - 3 + 1, 8 * this.health / this.maxHealth, 1);
        if (this.healing) {
            // healTick++ >= 2 advances one frame every third paint, so the splash lasts 15 frames,
            // about 45 paints.
            if (this.healTick++ >= 2) {
                this.healTick = 0;
                this.healFrame++;
                if (this.healFrame == 15) {
                    this.healing = false;
                    this.healTick = 0;
                    this.healFrame = 0;
                    this.startTime = System.currentTimeMillis();
                    this.effectApplied = false;
                }
            }

            // Type 2 plays a two-row sheet with 27 pixel rows; other types play a 30 pixel sheet
            // that cycles through three rows, centred on the unit.
            if (this.type == 2) {
                graphics.setClip(screenX, screenY - 27, 22, 27);
                graphics.drawImage(bloodSplash0, screenX, screenY - 27 - this.healFrame % 2 * 27, 0);
            } else {
                effectX = screenX + (this.image.getWidth() - 30) / 2;
                graphics.setClip(effectX, screenY - 30, 30, 30);
                graphics.drawImage(bloodSplash1, effectX, screenY - 30 - this.healFrame % 3 * 30, 0);
            }
        }

        if (this.flashing) {
            // The stone overlay changes frame every fourth paint and stops after two frames, about
            // eight paints, drawn just above the unit's head.
            if (this.flashTick++ >= 3) {
                this.flashTick = 0;
                ++this.flashFrame;
                if (this.flashFrame == 2) {
                    this.flashing = false;
                    this.flashTick = 0;
                    this.flashFrame = 0;
                }
            }
            effectX = screenX + (this.image.getWidth() - 20) / 2;
            graphics.setClip(effectX, screenY - this.frameHeight - 20, 20, 20);
            graphics.drawImage(stoneImage, effectX, screenY - this.frameHeight - 20 - this.flashFrame % 2 * 20, 0);
        }
    }

    /**
     * Draws the attack sheet for states 3, 5 and 6 and drives the swing. Once cooldown
     * milliseconds have passed since lastAttackTime, it steps through frameRowsAlt rows, then
     * calls attackTarget and wraps back to row 0. Nothing is drawn while enemy is null.
     */
    private void drawAnimated(Image frames, Graphics graphics, Battlefield enemy, int rowHeight) {
        if (enemy == null) {
            return;
        }
        int screenX = (this.x * this.isoA - this.y * this.isoB) / 100 + this.offsetX;
        int screenY = (this.x * this.isoB + this.y * this.isoA) / 100 + this.offsetY;
        screenX += SiegeGame.instance.mapOffsetX;
        screenY += SiegeGame.instance.mapOffsetY;
        if (!this.animating && System.currentTimeMillis() - lastAttackTime >= this.cooldown) {
            this.animating = true;
        }

        if (this.animating && this.tickCount++ >= frameDelay) {
            this.tickCount = 0;
            ++this.frameIndex;
            // For a three-row sheet, rows 0, 1 and 2 show, and the step that would show row 3
            // lands the hit and draws row 0 instead.
            if (this.frameIndex == this.frameRowsAlt) {
                this.animating = false;
                this.attackTarget(enemy);
                // Type 2 restarts its cooldown from this swing and re-arms its effect; other types
                // leave lastAttackTime where setState put it.
                if (this.type == 2) {
                    this.lastAttackTime = System.currentTimeMillis();
                    this.effectApplied = false;
                }
            }
            // Also wraps frameIndex in case attackTarget's setState has not already reset it to 0.
            this.frameIndex %= this.frameRowsAlt;
        }

        graphics.setClip(screenX, screenY - rowHeight, this.image.getWidth(), rowHeight);
        graphics.drawImage(frames, screenX, screenY - rowHeight - this.frameIndex * rowHeight, 0);
    }

    /**
     * Loads each type's four sheets army0<type><sheet>.png into slots 0 to 3 and a recolored copy
     * into slots 4 to 7, then the shared effect images, bumping loadStep for a loading bar. Slots
     * already filled are skipped, so a repeat call only fills gaps.
     */
    public static void loadImages() {
        Runtime.getRuntime().freeMemory();
        try {
            for (int type = 0; type < 7; type++) {
                for (int state = 0; state < 4; state++) {
                    SiegeGame.instance.loadStep++;
                    if (images[type][state] == null) {
                        RecolorableImage image = RecolorableImage.create("army0" + type + "" + state + ".png");
                        images[type][state] = image.toImage();
                        // The same RecolorableImage is converted before and after recolor, so slot
                        // state holds the original and slot state + 4 the recolored copy.
                        image.recolor(0xCC1E06, 0xff);
                        images[type][state + 4] = image.toImage();
                    }
                }
            }
            Runtime.getRuntime().freeMemory();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (bloodSplash0 == null) {
            bloodSplash0 = SiegeGame.loadImage("blood0.png");
            bloodSplash1 = SiegeGame.loadImage("blood1.png");
        }
        SiegeGame.instance.loadStep++;
        if (deathImage == null) {
            deathImage = SiegeGame.loadImage("die.png");
        }
        SiegeGame.instance.loadStep++;
        if (fireImage == null) {
            fireImage = SiegeGame.loadImage("fire.png");
        }
        if (stoneImage == null) {
            stoneImage = SiegeGame.loadImage("stone.png");
        }
        Runtime.getRuntime().freeMemory();
    }

    /**
     * Setting the current state again is ignored, so checkTarget's calls on every paint do not
     * restart an animation; any real change resets the counters. States 0 and 1 clear underAttack,
     * and 2 also stops any attack animation. States 3, 5 and 6 backdate lastAttackTime by one
     * cooldown so the first swing starts on the next drawAnimated. Any other value only resets the
     * counters and keeps the old state.
     */
    public final void setState(int newState) {
        if (this.state == newState) {
            return;
        }
        this.tickCount = 0;
        this.frameIndex = 0;
        if (newState != 0 && newState != 1) {
            if (newState == 1) {
                this.state = newState;
                return;
            }

            if (newState == 2) {
                this.underAttack = false;
                this.animating = false;
                this.state = newState;
                return;
            }

            if (newState != 3 && newState != 6) {
                if (newState == 5) {
                    this.lastAttackTime = System.currentTimeMillis() - this.cooldown;
                    this.state = newState;
                    return;
                }
                return;
            }

            this.lastAttackTime = System.currentTimeMillis() - this.cooldown;
            this.state = newState;
            return;
        }

        this.state = newState;
        this.underAttack = false;
    }

    /**
     * Sets state 4 directly, bypassing setState, and zeroes the counters so paint's dying branch
     * counts from the start.
     */
    public final void die() {
        this.image = deathImage;
        this.state = 4;
        this.tickCount = 0;
        this.frameIndex = 0;
    }

    /**
     * Called each time a walking frame changes: state 1 moves one step toward the enemy (+x on
     * side 0, -x on side 1), and state 2 moves one step back.
     */
    private void advance() {
        if (this.state == 1) {
            if (this.battlefield.side == 0) {
                this.x += this.stepDistance;
                return;
            }
            this.x -= this.stepDistance;
            return;
        }

        if (this.state == 2) {
            if (this.battlefield.side == 0) {
                this.x -= this.stepDistance;
                // Overshooting the base is clamped to its x, and the unit goes idle with walking
                // and stopped cleared.
                if (this.x <= Battlefield.baseX[0]) {
                    this.setState(0);
                    this.walking = false;
                    this.stopped = false;
                    this.x = Battlefield.baseX[0];
                }
            } else {
                this.x += this.stepDistance;
                if (this.x >= Battlefield.baseX[1]) {
                    this.setState(0);
                    this.walking = false;
                    this.stopped = false;
                    this.x = Battlefield.baseX[1];
                }
            }
        } else if (this.state == 8) {
            if (this.target == null || this.target.health < 0) {
                this.state = 1;
                return;
            }
            if (this.target.x < this.x) {
                this.image = images[this.type][this.battlefield.side == 0 ? 2 : 6];
                return;
            }
            this.image = images[this.type][this.battlefield.side == 0 ? 0 : 4];
        }
    }

    private void attackTarget(Battlefield enemy) {
        if (enemy.side == 0 && Runtime.getRuntime().totalMemory() > 6291456L) {
            enemy.charge = 0;
        }

        // Types 0, 3 and 5 use sound 1, types 1 and 6 sound 2, and type 4 sound 3. Type 2 plays
        // none and deals no direct damage, since its effect comes from applyEffect in paint.
        if (this.type == 0 || this.type == 3 || this.type == 5) {
            GameMIDlet.instance.sound.playSound(1);
        } else if (this.type == 1 || this.type == 6) {
            GameMIDlet.instance.sound.playSound(2);
        } else if (this.type == 4) {
            GameMIDlet.instance.sound.playSound(3);
        }
        if (this.type == 2) {
            return;
        }

        // Attacking the base removes twice attack from its charge; with attack 10 and charge 15,
        // the charge becomes -5 and the game shows the result for this unit's side.
        if (this.state == 6) {
            enemy.charge -= this.attack * 2;
            if (enemy.charge <= 0) {
                SiegeGame.instance.showResult(this.battlefield.side);
            }
            return;
        }

        if (this.target == null) {
            return;
        }

        // The target is dropped when its health is already 0 or below or it has left reach (zone 1
        // or 4), and a dead one is switched to its dying state here. The attacker then advances if
        // walking or on side 1, and otherwise idles.
        if (this.target.health <= 0 || this.collisionZone(this.target) == 1 || this.collisionZone(this.target) == 4) {
            if (this.target.health <= 0) {
                this.target.die();
            }

            this.target = null;
            if (this.walking || this.battlefield.side == 1) {
                this.setState(1);
            } else {
                this.setState(0);
            }
        }

        // Damage is applied without a death check, so a target with 5 health hit for 8 drops to -3
        // and only starts dying when the next swing sees it.
        if (this.target != null) {
            // Sets the victim's underAttack flag, which makes it leave idle on its next paint.
            this.target.markAttacked();
            this.target.health -= this.attack;
            if (this.type == 4) {
                this.target.flashing = true;
            }
        }
    }

    /**
     * Adds amount, so a positive value heals. Health is capped at maxHealth, and healing starts the
     * splash animation.
     */
    public final void heal(int amount) {
        // healing is set even when health is already full, so the splash still plays.
        this.healing = true;
        this.health += amount;
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    private void markAttacked() {
        this.underAttack = true;
    }
}
