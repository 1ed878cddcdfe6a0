/*
 * Holds one side's state in a two-sided siege battle: funds and income, a base charge that repair
 * raises and whose loss reveals damage animations, the level, building slots, turrets, hotspot
 * animations and the unit list. reset() sets up a fresh side, calls upgradeLevel() for the first
 * charge and terrain, and loads a 49-byte script from a resource chosen by side. Units are kept
 * sorted by y: spawnUnit picks the first free lane and insertUnit places the unit, while
 * renderUnits prunes dead units before painting. The opposing Battlefield is passed into drawing,
 * spawning and targeting, and sides 0 and 1 mirror each other along x.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battlefield {

    /**
     * Shared by every instance and loaded once, by whichever constructor call first finds
     * gaugeFill null.
     */
    public static Image gaugeFill;
    public static Image gaugeFrame;
    public static Image repairIcon;

    /**
     * Created with 34 entries in reset; startRepair reads index 2.
     */
    public boolean[] flags;
    public int side;
    /**
     * Starts at -1 so that the upgradeLevel call in reset lands on level 0, giving chargeMax 1500.
     */
    public int level = -1;
    public int funds = 50;
    public int income = 4;
    public int strategy;
    public int unitCount;
    public int spawnCount;
    public Vector slotsPrimary = new Vector();
    public Vector slotsSecondary = new Vector();
    public CityBlock[] turrets;
    /**
     * Fourteen slots; reset fills only 10 to 13 with side-specific positions, and render draws
     * indices below 10 plus the damage tier, so those four appear one at a time as charge falls.
     */
    public Animation[] hotspots = new Animation[14];
    public Vector units = new Vector();
    public CityBlock terrain;

    /**
     * Per-side x reference: spawnUnit adds its offset to baseX[0] for side 0 and subtracts it from
     * baseX[1] for side 1.
     */
    public static int[] baseX = {10, 320};
    /**
     * Lane y values fanning outward from 100, alternately above and below, so spawnUnit fills the
     * middle lanes first.
     */
    public static int[] lanePositions = {100, 90, 110, 80, 120, 70, 130, 60, 140, 50};

    public int charge;
    public int chargeMax;
    public int towerDamage;
    public int towerRange;
    public int towerDelay = 1;
    public boolean towerArmed;
    public byte[] script;
    public boolean repairing;
    public int repairFrame;
    public int repairBlink;

    public int unitCap = 0;
    public boolean hasGeneral;
    public boolean hasMarshal;
    public int specialCount;

    /**
     * A field rather than a loop local so removeUnit can decrement it, keeping renderUnits' loop
     * from skipping the following unit if one is removed during painting.
     */
    public int drawIndex = 0;

    /**
     * Only side and the shared images are set here; turrets, flags, terrain and script stay null
     * until reset runs, so reset must precede render.
     */
    public Battlefield(int side) {
        this.side = side;
        if (gaugeFill == null) {
            gaugeFill = SiegeGame.loadImage("b0.png");
            gaugeFrame = SiegeGame.loadImage("b1.png");
            repairIcon = SiegeGame.loadImage("repair.png");
        }
    }

    /**
     * Ticks every Building, primary slots before secondary.
     */
    public final void updateSlots() {
        for (int tabIdx = 0; tabIdx < slotsPrimary.size(); tabIdx++) {
            ((Building) slotsPrimary.elementAt(tabIdx)).tick();
        }

        for (int tabIdx = 0; tabIdx < slotsSecondary.size(); tabIdx++) {
            ((Building) slotsSecondary.elementAt(tabIdx)).tick();
        }
    }

    private void clearHotspots() {
        for (int i = 0; i < this.hotspots.length; i++) {
            this.hotspots[i] = null;
        }
    }

    /**
     * Appends five Buildings with ids 0 to 4 without clearing slotsPrimary first; clearAll is what
     * empties the lists.
     */
    public final void reset() {
        try {
            this.level = -1;
            this.turrets = new CityBlock[9];
            this.flags = new boolean[34];
            this.slotsPrimary.addElement(new Building(0, this));
            this.slotsPrimary.addElement(new Building(1, this));
            this.slotsPrimary.addElement(new Building(2, this));
            this.slotsPrimary.addElement(new Building(3, this));
            this.slotsPrimary.addElement(new Building(4, this));
            if (this.side == 0) {
                this.hotspots[10] = new Animation(30, 74);
                this.hotspots[11] = new Animation(88, 83);
                this.hotspots[12] = new Animation(116, 88);
                this.hotspots[13] = new Animation(143, 71);
            } else {
                this.hotspots[10] = new Animation(201, 372);
                this.hotspots[11] = new Animation(206, 349);
                this.hotspots[12] = new Animation(247, 382);
                this.hotspots[13] = new Animation(284, 370);
            }

            // Moves level from -1 to 0, setting chargeMax and charge to 1500 and building the
            // level-0 terrain.
            this.upgradeLevel();
            this.funds = 50;
            this.income = 4;
            this.towerDamage = 0;
            this.towerRange = 0;
            this.towerDelay = 1;
            this.towerArmed = false;
            this.repairing = false;
            this.strategy = 0;
            this.unitCount = 0;
            this.spawnCount = 0;
            InputStream scriptStream;
            if (this.side == 0) {
                scriptStream = this.getClass().getResourceAsStream("/player.impPlayer");
            } else {
                scriptStream = this.getClass().getResourceAsStream("/computer.impComputer");
            }

            // A missing resource or one shorter than 49 bytes throws here or in the loop; the
            // catch below absorbs it, and the fields above are already reset by then.
            DataInputStream scriptReader = new DataInputStream(scriptStream);
            this.script = new byte[49];

            for (int i = 0; i < 49; i++) {
                this.script[i] = scriptReader.readByte();
            }

            scriptReader.close();
        } catch (Exception e) {
            // The error text goes to the game's scratch buffer instead of propagating, so reset
            // always returns normally.
            SiegeGame.instance.scratchBuffer.append(e.toString());
        }

        System.gc();
    }

    /**
     * Empties slot lists, hotspots and units but leaves counters, funds and flags as they are.
     */
    public final void clearAll() {
        this.slotsPrimary.removeAllElements();
        this.slotsSecondary.removeAllElements();
        this.clearHotspots();
        this.units.removeAllElements();
        System.gc();
    }

    /**
     * Side 0 draws turrets before terrain and side 1 draws terrain first; the gauge sits at a
     * fixed per-side map position shifted by the game's map offset.
     */
    public final void render(Graphics g, Battlefield opponent) {
        int i;
        if (this.side == 0) {
            for (i = 0; i < this.turrets.length; i++) {
                if (this.turrets[i] != null) {
                    this.turrets[i].draw(g, opponent);
                }
            }

            this.terrain.draw(g, opponent);
        } else {
            this.terrain.draw(g, opponent);

            for (i = 0; i < this.turrets.length; i++) {
                if (this.turrets[i] != null) {
                    this.turrets[i].draw(g, opponent);
                }
            }
        }

        int gaugeX;
        int gaugeY;
        if (this.side == 0) {
            gaugeX = 140;
            gaugeY = 100;
        } else {
            gaugeX = 204;
            gaugeY = 400;
        }

        int screenX = gaugeX + SiegeGame.instance.mapOffsetX;
        int screenY = gaugeY + SiegeGame.instance.mapOffsetY;
        g.setClip(screenX, screenY, 58, 5);
        g.drawImage(gaugeFrame, screenX, screenY, 0);
        // The fill image slides left by the missing fraction and is clipped to the 58-px frame:
        // charge 750 of 1500 gives 56*750/1500 = 28, so it is drawn 55-28 = 27 px left, showing
        // about half.
        g.drawImage(gaugeFill, screenX - (55 - 56 * this.charge / this.chargeMax), screenY + 1, 0);
        if (this.repairing) {
            // repairFrame counts render calls; when its previous value reaches 10 it resets and
            // repairBlink advances, so every 11 calls the icon swaps between two 15-px frames
            // stacked vertically in repairIcon.
            if (this.repairFrame++ >= 10) {
                this.repairFrame = 0;
                ++this.repairBlink;
            }

            g.setClip(screenX, screenY - 15, 15, 15);
            g.drawImage(repairIcon, screenX, screenY - 15 - this.repairBlink % 2 * 15, 0);
        }

        // more damage reveals more of the hotspot animations
        int damageTier = 0;
        // Tiers by charge: full gives 0, above 3/4 gives 1, above 1/2 gives 2, above 1/4 gives 3,
        // otherwise 4; with chargeMax 1500, charge 1000 is at most 1125 and above 750, so tier 2
        // draws hotspots 0 to 11.
        if (this.charge < this.chargeMax && this.charge > this.chargeMax * 3 / 4) {
            damageTier = 1;
        }

        if (this.charge <= this.chargeMax * 3 / 4 && this.charge > this.chargeMax >> 1) {
            damageTier = 2;
        } else if (this.charge <= this.chargeMax >> 1 && this.charge > this.chargeMax >> 2) {
            damageTier = 3;
        } else if (this.charge <= this.chargeMax >> 2) {
            damageTier = 4;
        }

        // Null entries are skipped, which covers indices 0 to 9 since reset fills only 10 to 13.
        for (int idx = 0; idx < 10 + damageTier; idx++) {
            if (this.hotspots[idx] != null) {
                this.hotspots[idx].draw(g);
            }
        }

    }

    /**
     * Rebuilds slotsSecondary in buildingId order 27 to 33, keeping only the first building found
     * for each id; buildings with other ids or a repeated id are dropped.
     */
    public final void reorderSlots() {
        Vector tmp = new Vector();

        int idx;
        for (idx = 0; idx < this.slotsSecondary.size(); idx++) {
            tmp.addElement(this.slotsSecondary.elementAt(idx));
        }

        this.slotsSecondary.removeAllElements();

        for (int type = 27; type < 34; type++) {
            for (idx = 0; idx < tmp.size(); idx++) {
                Building slot;
                if ((slot = (Building) tmp.elementAt(idx)).buildingId == type) {
                    this.slotsSecondary.addElement(slot);
                    break;
                }
            }
        }

    }

    /**
     * The general and marshal flags are set before placement, so they stay set even if no lane is
     * free; the start x for side 0 is 10 plus an offset (type 3 gives 41), and for side 1 it is
     * 320 minus an offset (type 0 gives 256).
     */
    public final void spawnUnit(int type, Battlefield enemy) {
        int startX = 0;
        if (type == 3) {
            this.hasGeneral = true;
        }
        if (type == 6) {
            this.hasMarshal = true;
        }

        if (this.side == 0) {
            if (type == 4) {
                startX = 0;
            } else if (type == 2 || type == 6) {
                startX = 9;
            } else if (type == 1 || type == 5) {
                startX = 23;
            } else if (type == 3) {
                startX = 31;
            } else if (type == 0) {
                startX = 36;
            }
            startX += baseX[0];
        } else {
            if (type == 0) {
                startX = 64;
            } else if (type == 1) {
                startX = 50;
            } else if (type == 2) {
                startX = 37;
            } else if (type == 3) {
                startX = 64;
            } else if (type == 4) {
                startX = 27;
            } else if (type == 5) {
                startX = 72;
            } else if (type == 6) {
                startX = 38;
            }
            startX = baseX[1] - startX;
        }

        // Lanes are tried in lanePositions order; if all ten are taken no unit is made, and
        // unitCount is not changed anywhere in this method.
        for (int laneIdx = 0; laneIdx < lanePositions.length; laneIdx++) {
            int lane = lanePositions[laneIdx];
            if (this.isSlotFree(lane)) {
                Unit newUnit = new Unit(type, startX, lane, enemy);
                this.insertUnit(newUnit);
                break;
            }
        }

    }

    /**
     * A lane counts as taken only when some unit has exactly that y; rearrangeUnits rewrites y
     * values, so occupancy follows those respaced positions.
     */
    private boolean isSlotFree(int laneY) {
        boolean free = true;

        for (int i = 0; i < this.units.size(); i++) {
            if (((Unit) this.units.elementAt(i)).y == laneY) {
                free = false;
                break;
            }
        }

        return free;
    }

    /**
     * Picks the frontmost enemy not in state 4, meaning smallest x for side 0 and largest for side
     * 1, then the one with the lowest health at that x. Element 0 is the starting candidate even
     * in state 4 and is kept unless another unit beats it; null comes only from an empty enemy
     * list.
     */
    public final Unit findTarget(Battlefield enemy) {
        if (enemy.units.size() == 0) {
            return null;
        } else {
            Unit target = (Unit) enemy.units.elementAt(0);

            int i;
            Unit enemyUnit;
            for (i = 0; i < enemy.units.size(); i++) {
                if (this.side == 0) {
                    if ((enemyUnit = (Unit) enemy.units.elementAt(i)).state != 4 && enemyUnit.x < target.x) {
                        target = enemyUnit;
                    }
                } else if (this.side == 1 && (enemyUnit = (Unit) enemy.units.elementAt(i)).state != 4 && enemyUnit.x > target.x) {
                    target = enemyUnit;
                }
            }

            for (i = 0; i < enemy.units.size(); i++) {
                if ((enemyUnit = (Unit) enemy.units.elementAt(i)).state != 4) {
                    if (enemyUnit.x == target.x) {
                        if (enemyUnit.health < target.health) {
                            target = enemyUnit;
                        }
                    }
                }
            }

            return target;
        }
    }

    /**
     * Dead units are pruned and respaced first, then units are painted in list order.
     */
    public final void renderUnits(Graphics g, Battlefield enemy) {
        this.rearrangeUnits();

        for (drawIndex = 0; drawIndex < this.units.size(); drawIndex++) {
            ((Unit) this.units.elementAt(drawIndex)).paint(g, enemy);
        }

    }

    /**
     * Same bookkeeping as the dead-unit branch of rearrangeUnits; type 29 is counted down only for
     * side 1, and the loss message is shown only for side 0.
     */
    public final void removeUnit(Unit unit) {
        if (unit == null) {
            return;
        }

        unitCount--;

        if (side == 0) {
            SiegeGame.instance.showMessage(Unit.unitNames[unit.type] + "战死了！");
        }
        if (unit.type == 3) {
            hasGeneral = false;
        }
        if (side == 1 && unit.type == 29) {
            specialCount--;
        }
        if (unit.type == 6) {
            hasMarshal = false;
        }
        this.units.removeElement(unit);
        drawIndex--;
    }

    /**
     * Sets every unit's state to the event; event 1 also zeroes spawnCount.
     */
    public final void broadcastEvent(int event) {
        if (event == 1) {
            this.spawnCount = 0;
        }

        for (int i = 0; i < this.units.size(); i++) {
            ((Unit) this.units.elementAt(i)).setState(event);
        }

    }

    /**
     * chargeMax doubles with each level (1500, 3000, 6000), charge is refilled to it, and terrain
     * is replaced with the block for level*2.
     */
    public final void upgradeLevel() {
        this.level++;
        this.chargeMax = 1500 << this.level;
        this.charge = this.chargeMax;
        this.terrain = new CityBlock(this.level * 2, this);
        System.gc();
        Runtime.getRuntime().freeMemory();
    }

    /**
     * Inserts after the leading run of units whose y is at most the new y, keeping the list in
     * ascending y with ties in arrival order: ys 80, 100, 100, 120 and a new 100 leave idx at 2,
     * so it goes in at 3.
     */
    private void insertUnit(Unit newUnit) {
        int idx = -1;

        for (int i = 0; i < this.units.size() && ((Unit) this.units.elementAt(i)).y <= newUnit.y; i++) {
            idx = i;
        }

        this.units.insertElementAt(newUnit, idx + 1);
        spawnCount++;
    }

    /**
     * Has every unit reload its stats.
     */
    public final void updateUnits() {
        for (int i = 0; i < this.units.size(); i++) {
            ((Unit) this.units.elementAt(i)).loadStats();
        }

    }

    /**
     * Repair needs flags[2]; otherwise a message is shown and repairing stays unchanged.
     */
    public final void startRepair() {
        if (this.flags[2]) {
            this.repairing = true;
        } else {
            SiegeGame.instance.showMessage("维修需要造办处！");
        }

    }

    /**
     * Each call adds twice the income unless selectedLevel is 3, caps funds at 9999, then while
     * repairing trades 2 funds for 2 charge: funds 50 with income 4 becomes 58, then 56. Repair
     * stops when funds drop below 2 or charge reaches chargeMax, where it is clamped.
     */
    public final void updateRepair() {
        if (SiegeGame.instance.selectedLevel != 3) {
            this.funds += this.income * 2;
        }

        if (this.funds > 9999) {
            this.funds = 9999;
        }

        if (this.repairing) {
            if (this.funds < 2) {
                this.repairing = false;
                return;
            }
            this.funds -= 2;
            this.charge += 2;
            if (this.charge >= this.chargeMax) {
                this.repairing = false;
                this.charge = this.chargeMax;
            }
        }

    }

    /**
     * Heals units other than type 4 within range ahead of pos: x in [pos, pos+range] for side 0
     * and [pos-range, pos] for side 1.
     */
    public final void applyEffect(int amount, int pos, int range) {
        for (int ix = 0; ix < this.units.size(); ix++) {
            Unit unit = (Unit) this.units.elementAt(ix);
            if (this.side == 0) {
                if (unit.type != 4 && unit.x >= pos && unit.x - pos <= range) {
                    unit.heal(amount);
                }
            } else if (this.side == 1 && unit.type != 4 && unit.x <= pos && unit.x >= pos - range) {
                unit.heal(amount);
            }
        }
    }

    /**
     * Dead units are removed with the same bookkeeping as removeUnit, and i steps back so the next
     * unit is not skipped; live units in states 0, 3, 5 or 6 are gathered for respacing.
     */
    private void rearrangeUnits() {
        Vector tmp = new Vector();

        int i;
        Unit unit;
        for (i = 0; i < this.units.size(); i++) {
            if ((unit = (Unit) this.units.elementAt(i)).dead) {
                --this.unitCount;
                if (this.side == 0) {
                    SiegeGame.instance.showMessage(Unit.unitNames[unit.type] + "战死了！");
                }

                if (unit.type == 3) {
                    this.hasGeneral = false;
                }

                if (this.side == 1 && unit.type == 29) {
                    --this.specialCount;
                }

                if (unit.type == 6) {
                    this.hasMarshal = false;
                }

                this.units.removeElement(unit);
                --i;
            } else if (unit.state == 0 || unit.state == 3 || unit.state == 3 || unit.state == 5 || unit.state == 6) {
                tmp.addElement(unit);
            }
        }

        // Spacing is 10 px, centred near 100 using integer division: 3 units start at 100-1*10 =
        // 90, giving 90, 100, 110, and 4 units start at 80.
        i = 100 - tmp.size() / 2 * 10;

        for (int m = 0; m < tmp.size(); m++) {
            ((Unit) tmp.elementAt(m)).y = i + m * 10;
        }

    }

    /**
     * Empties units and zeroes the unit counters and general/marshal flags, leaving slots and
     * hotspots intact, unlike clearAll.
     */
    public final void clearUnits() {
        this.units.removeAllElements();
        this.spawnCount = 0;
        this.specialCount = 0;
        this.hasGeneral = false;
        this.hasMarshal = false;
        this.unitCount = 0;
    }
}
