/*
 * Models one entry of a Battlefield's build menu: a structure for ids 0–26 or a trainable unit for
 * ids 27–33. The constructor reads build time, price and grid position from a 5-byte record in a
 * bundled resource. Only the side-0 instance loads an image and builds a description. The owner
 * calls tick every frame: it unlocks a locked slot once the required game.flags entries are set,
 * and it finishes a running build after buildTime * framesPerTick ticks. tryStartBuild checks the
 * rules, charges the price and starts the timer. completeBuild sets the slot's flag and swaps
 * successor slots into game.slotsPrimary or game.slotsSecondary.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Building
{

    /**
     * Builds slot i for the given battlefield; every later call reads game, so one Building
     * belongs to exactly one Battlefield.
     */
    public Building(int i, Battlefield battlefield)
    {
        // Default structure row height; cases 0–3 below raise it to 46, and unit ids reset it to
        // 21 in the unit branch.
        height = 23;
        game = battlefield;
        buildingId = i;
        // Only side 0 holds an image and a width; on side 1 both keep their defaults, and no image
        // work is done anywhere for that side.
        if(game.side == 0)
        {
            image = SiegeGame.loadImage("build" + i + ".png");
            width = image.getWidth();
        }
        try
        {
            // Each record is 5 bytes: build time, price, slot row
            InputStream inputstream = getClass().getResourceAsStream("/build.impBuild");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // Seeks to record i, so id 3 skips 15 bytes before reading.
            datainputstream.skip(i * 5);
            // Stored times are halved, or quartered in demo mode: a stored 40 becomes 20 or 10.
            // render and tick multiply this by framesPerTick to get a frame count.
            buildTime = datainputstream.readShort() / (SiegeGame.instance.demoMode ? 4 : 2);
            price = datainputstream.readShort();
            // Structures stack in a left column, 23 pixels per stored row, so row byte 2 gives y =
            // 53. Units sit in a top row of 21-pixel cells from x 24, so byte 2 gives x = 66, and
            // they start ready (state 1).
            if(i < 27)
            {
                x = 0;
                y = 7 + datainputstream.readByte() * 23;
            } else
            {
                state = 1;
                x = 24 + datainputstream.readByte() * 21;
                y = 0;
                height = 21;
            }
            inputstream.close();
            datainputstream.close();
        }
        catch(Exception exception) { }
        // Also sets per-id layout and start state: ids 0 and 5 start ready, and ids 0–3 are double
        // height.
        switch(i)
        {
        case 27:
            description = " \u521D\u7EA7\u5175\uFF0C\u53EF\u5347\u653B\u9632\u3002";
            break;

        case 30:
            description = "\u5F3A\u5927\u8FD1\u6218\u5175\u79CD\uFF0C\u53EA\u80FD\u540C\u65F6\u62E5\u6709\u4E00\u4E2A\u3002";
            break;

        case 31:
            description = "\u5F3A\u5927\u8FDC\u7A0B\u8BBE\u5907\u3002";
            break;

        case 33:
            description = "\u5F3A\u5927\u7684\u8FDC\u7A0B\u5175\u79CD\uFF0C\u53EA\u80FD\u540C\u65F6\u62E5\u6709\u4E00\u4E2A\u3002";
            break;

        case 32:
            description = "\u4E2D\u578B\u7684\u8FD1\u6218\u5175\u79CD\uFF0C\u79FB\u52A8\u901F\u5EA6\u5FEB\u3002";
            break;

        case 29:
            description = "\u6062\u590D\u6709\u751F\u547D\u5355\u4F4D\u8840\u91CF\u3002";
            break;

        case 28:
            description = "\u8FDC\u7A0B\u653B\u51FB\u5175\u79CD\u3002";
            break;

        case 22:
            description = "\u5927\u5E45\u63D0\u9AD8\u57CE\u5821\u6536\u5165\uFF0C\u9700\u843D\u77F3\u3002";
            break;

        case 6:
            description = "\u8FDC\u7A0B\u653B\u51FB\u5175\u79CD\u3002";
            break;

        case 0:
            state = 1;
            height = 46;
            description = "\u751F\u4EA7\u58EB\u5175\u3002\u57FA\u7840\u5EFA\u7B51\u7269\uFF01";
            break;

        case 1:
            height = 46;
            description = "\u52A0\u5175\u79CD\u7C7B\u578B\u3002";
            break;

        case 2:
            height = 46;
            description = "\u8FDB\u4E00\u6B65\u589E\u52A0\u5EFA\u7B51\u79CD\u7C7B\u3002";
            break;

        case 4:
            description = "\u63D0\u5347\u57CE\u5821\u6536\u5165\u3002";
            break;

        case 5:
            description = "\u52A0\u58EB\u5175\u653B\u51FB\u529B\u3002";
            state = 1;
            break;

        case 23:
            description = "\u52A0\u5F13\u5175\u653B\u51FB\u529B\uFF0C\u9700\u5F13\u7BAD\u3002";
            break;

        case 15:
            description = "\u63D0\u9AD8\u5F13\u5175\u5C04\u901F\u3002";
            break;

        case 14:
            description = "\u5347\u58EB\u5175\u9632\u5FA1\uFF0C\u9700\u94C1\u5320\u8425\u3002";
            break;

        case 7:
            description = "\u53EF\u9020\u9053\u58EB\uFF0C\u5E76\u589E\u52A0\u5175\u79CD\u4E0A\u9650\u3002";
            break;

        case 24:
            description = "\u52A0\u9053\u58EB\u6062\u590D\u590D\u8840\u91CF\u901F\u5EA6\uFF0C\u9700\u62C2\u5C18\u3002";
            break;

        case 16:
            description = "\u52A0\u9053\u58EB\u6062\u590D\u8840\u91CF\u5F3A\u5EA6\u3002";
            break;

        case 25:
            description = "\u9020\u6295\u77F3\u8F66\uFF0C\u52A0\u5175\u79CD\u4E0A\u9650\u3002\u9700\u5F13\u7BAD\u3001\u673A\u5173\u8425\u3002";
            break;

        case 8:
            description = "\u751F\u4EA7\u548C\u590D\u6D3B\u5C06\u519B\uFF0C\u5E76\u51FA\u73B0\u5929\u5E08\u9053\u888D\u3002";
            break;

        case 17:
            description = "\u751F\u4EA7\u548C\u590D\u6D3B\u5143\u5E05\uFF0C\u9700\u5927\u578B\u57CE\u3002";
            break;

        case 3:
            height = 46;
            description = "\u751F\u4EA7\u9AD8\u7EA7\u88C5\u5907\u548C\u5175\u79CD\u57FA\u7840\u3002";
            break;

        case 18:
            description = "\u5347\u7EA7\u9AD8\u7EA7\u88C5\u5907\u548C\u5175\u79CD\u7684\u57FA\u7840\u3002";
            break;

        case 10:
            description = "\u51FA\u73B0\u9A91\u5175\u7684\u9996\u8981\u6761\u4EF6\u3002";
            break;

        case 19:
            description = "\u5EFA\u9020\u540E\u53EF\u751F\u4EA7\u94C1\u9A91\uFF0C\u9700\u673A\u5173\u8425\u3002";
            break;

        case 26:
            description = "\u8FDC\u7A0B\u9632\u5FA1\u8BBE\u65BD\uFF0C\u9700\u5927\u578B\u57CE\u3002";
            break;

        case 20:
            description = " \u8FD1\u8DDD\u79BB\u9632\u5FA1\u8BBE\u65BD\uFF0C\u9700\u4E2D\u578B\u57CE\u3002";
            break;

        case 11:
            description = "\u5EFA\u9020\u843D\u77F3\u7684\u57FA\u7840\u3002";
            break;

        case 12:
            description = "\u5347\u9AD8\u7EA7\u5175\u79CD\u52A0\u57CE\u5821\u8010\u4E45\u3002";
            break;

        case 21:
            description = "\u63D0\u5347\u57CE\u5E02\u6574\u4F53\u653B\u9632\u80FD\u529B\u3002";
            break;

        case 9:
            description = "\u88C5\u5907\u63D0\u5347\u8BBE\u65BD\u3002";
            break;

        case 13:
            description = "\u8FDB\u4E00\u6B65\u63D0\u9AD8\u57CE\u5E02\u6536\u5165\u3002";
            break;
        }
        // A side-0 slot that is still locked gets the translucent mask; markReady later reloads
        // the plain image.
        if(game.side == 0 && state == 0)
            image = applyTint(image, false);
        // Side 1 keeps no text. Side 0 prefixes the entry from buildingNames and the price to the
        // per-id text chosen above.
        if(game.side == 1)
            description = null;
        else
            description = buildingNames[buildingId] + ": \u4EF7\u683C" + price + " " + description;
    }

    /**
     * Draws the slot image and, only while building (state 2), a grey pie that shrinks as the
     * build proceeds.
     */
    public final void render(Graphics g)
    {
        // Resets the clip to the full screen because an earlier call may have left it narrowed to
        // one slot.
        g.setClip(0, 0, 176, 220);
        g.drawImage(image, x, y, 0);
        if(state == 2)
            if(buildingId > 26)
            {
                g.setClip(x, y, width, height);
                g.setColor(128, 128, 128);
                // The pie starts at 90 degrees and covers 360 minus the elapsed share. With
                // buildTime * framesPerTick = 60 and 15 ticks elapsed, 360 - 360*15/60 = 270
                // degrees stay grey. Integer division drops fractions. Unit cells use a fixed
                // 19-pixel circle.
                g.fillArc(x + 1, y + 1, 19, 19, 90, 360 - 360 * (elapsedTicks - startTick) / (buildTime * SiegeGame.instance.framesPerTick));
            } else
            {
                g.setClip(x + 1, y + 1, 20, height - 2);
                g.setColor(128, 128, 128);
                // The circle is larger than the clipped slot so the pie reaches its corners.
                // Height 23 gives (12*14/10)*2 = 32; height 46 gives (24*14/10)*2 = 66. It is
                // centred at x + 12 and the slot's vertical middle.
                int arc = (height / 2 + 1) * 14 / 10 * 2;
                g.fillArc((x + 12) - arc / 2, (y + height / 2) - arc / 2, arc, arc, 90, 360 - 360 * (elapsedTicks - startTick) / (buildTime * SiegeGame.instance.framesPerTick));
            }
    }

    /**
     * Returns a status code. It gives the current state (0, 2 or 3) when the slot is not ready, 4
     * for lack of funds, 5 at the unit cap, 7 or 8 when that single unit already exists, 9 when
     * side 0's specialCount exceeds 2, and 6 on success. Checks run in this order, so the first
     * failure decides the code. Only side 0 shows messages.
     */
    public final int tryStartBuild()
    {
        if(state == 0)
        {
            if(game.side == 0)
                SiegeGame.instance.showMessage("\u4E0D\u53EF\u5EFA\u9020\u72B6\u6001\uFF01");
            return state;
        }
        if(state == 2)
        {
            if(game.side == 0)
                SiegeGame.instance.showMessage("\u6B63\u5728\u5EFA\u9020\uFF01");
            return state;
        }
        if(state == 3)
        {
            if(game.side == 0)
                SiegeGame.instance.showMessage("\u5EFA\u9020\u5B8C\u6210\uFF01");
            return state;
        }
        // Level 3 skips this check and the charge below, so builds cost nothing there.
        if(SiegeGame.instance.selectedLevel != 3 && game.funds < price)
        {
            if(game.side == 0)
                SiegeGame.instance.showMessage("\u9EC4\u91D1\u4E0D\u8DB3\u3002\u4EF7\u683C\uFF1A" + price);
            return 4;
        }
        // game.unitCap caps unit count. The count is raised when training starts, not when the
        // unit spawns.
        if(game.unitCount >= game.unitCap && buildingId > 26)
        {
            if(game.side == 0)
                SiegeGame.instance.showMessage("\u4EBA\u6570\u5DF2\u8FBE\u4E0A\u9650\uFF01");
            return 5;
        }
        if(buildingId == 30 && game.hasGeneral)
        {
            if(game.side == 0)
                SiegeGame.instance.showMessage("\u5C06\u519B\u5DF2\u7ECF\u51FA\u73B0\u4E86\uFF01");
            return 7;
        }
        if(buildingId == 33 && game.hasMarshal)
        {
            if(game.side == 0)
                SiegeGame.instance.showMessage("\u5143\u5E05\u5DF2\u7ECF\u51FA\u73B0\u4E86\uFF01");
            return 8;
        }
        // This rejection is silent and applies only to side 0.
        if(game.side == 0 && game.specialCount > 2)
            return 9;
        // Funds are taken only after every check passes, so a refused start costs nothing.
        if(SiegeGame.instance.selectedLevel != 3)
            game.funds -= price;
        state = 2;
        // Progress is measured against elapsedTicks, which keeps counting in every state.
        startTick = elapsedTicks;
        if(game.side == 0)
            image = applyTint(image, true);
        if(buildingId > 26)
            game.unitCount++;
        return 6;
    }

    /**
     * Must be called every frame: elapsedTicks advances only here, so the build timer stops
     * without it.
     */
    public final void tick()
    {
        // Unlock once the prerequisite buildings are complete
        if(state == 0)
            switch(buildingId)
            {
            case 1:
            case 3:
            case 9:
            case 10:
                if(game.flags[2])
                    markReady();
                break;

            case 2:
            case 4:
            case 5:
                if(game.flags[0])
                    markReady();
                break;

            case 6:
                if(game.flags[9])
                    markReady();
                break;

            case 7:
            case 16:
                if(game.flags[1])
                    markReady();
                break;

            case 8:
                if(game.flags[7] && game.flags[12])
                    markReady();
                break;

            case 11:
                if(game.flags[3])
                    markReady();
                break;

            case 12:
                if(game.flags[11])
                    markReady();
                break;

            case 13:
                if(game.flags[4])
                    markReady();
                break;

            case 14:
                if(game.flags[9])
                    markReady();
                break;

            case 15:
                if(game.flags[6])
                    markReady();
                break;

            case 17:
                if(game.flags[8] && game.flags[21])
                    markReady();
                break;

            case 18:
                if(game.flags[9] && game.flags[12])
                    markReady();
                break;

            case 19:
                if(game.flags[10] && game.flags[18])
                    markReady();
                break;

            case 20:
                if(game.flags[11] && game.flags[12])
                    markReady();
                break;

            case 21:
                if(game.flags[12])
                    markReady();
                break;

            case 23:
                if(game.flags[6] && game.flags[18])
                    markReady();
                break;

            case 24:
                if(game.flags[8] && game.flags[16])
                    markReady();
                break;

            case 25:
                if(game.flags[6] && game.flags[18])
                    markReady();
                break;

            case 26:
                if(game.flags[20] && game.flags[21])
                    markReady();
                break;

            case 22:
                if(game.flags[20])
                    markReady();
                break;
            }
        elapsedTicks++;
        // A structure whose flag is already set is never completed again. Unit ids ignore the flag
        // so they can be trained repeatedly. With buildTime 20 and framesPerTick 3, completion
        // comes 60 ticks after startTick.
        if((buildingId > 26 || !game.flags[buildingId]) && state == 2 && elapsedTicks - startTick >= buildTime * SiegeGame.instance.framesPerTick)
            completeBuild();
    }

    /**
     * Setting the flag first lets other slots unlock on their next tick. Most structure cases
     * replace this slot with successors at its own index. The later id is inserted first, then the
     * earlier one at the same index, so they end up ascending. Finishing 1 at index k leaves 7 at
     * k and 8 at k+1 once this slot is removed.
     */
    private void completeBuild()
    {
        game.flags[buildingId] = true;
        switch(buildingId)
        {
        default:
            break;

        case 0:
            // Inserting 6 then 5 at the front leaves 5 first and 6 second.
            game.slotsPrimary.insertElementAt(new Building(6, game), 0);
            game.slotsPrimary.insertElementAt(new Building(5, game), 0);
            game.slotsPrimary.removeElement(this);
            game.slotsSecondary.addElement(new Building(27, game));
            // Finishing id 0 also opens the first unit slot (id 27) and sets the cap to 4.
            game.unitCap = 4;
            game.turrets[1] = new CityBlock(7, game);
            if(SiegeGame.instance.demoMode)
                SiegeGame.instance.sceneState = 2;
            break;

        case 5:
            game.slotsPrimary.insertElementAt(new Building(14, game), 0);
            game.slotsPrimary.removeElement(this);
            game.script[1] = 2;
            game.updateUnits();
            break;

        case 1:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(8, game), index);
            game.slotsPrimary.insertElementAt(new Building(7, game), index);
            game.slotsPrimary.removeElement(this);
            game.turrets[3] = new CityBlock(9, game);
            break;
        }

        case 15:
            // Uses fixed index 1 rather than this slot's index; case 6 does the same.
            game.slotsPrimary.insertElementAt(new Building(23, game), 1);
            game.slotsPrimary.removeElement(this);
            game.script[8] = 2;
            game.script[9] = 10;
            game.updateUnits();
            break;

        case 23:
            game.script[8] = 3;
            game.updateUnits();
            break;

        case 24:
            game.script[9] = 15;
            game.updateUnits();
            break;

        case 16:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(24, game), index);
            game.slotsPrimary.removeElement(this);
            game.script[15] = 2;
            game.updateUnits();
            break;
        }

        case 2:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(10, game), index);
            game.slotsPrimary.insertElementAt(new Building(9, game), index);
            game.slotsPrimary.removeElement(this);
            break;
        }

        case 10:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(19, game), index);
            game.slotsPrimary.removeElement(this);
            break;
        }

        case 19:
            // Each new unit slot goes into slotsSecondary and is followed by reorderSlots.
            game.slotsSecondary.addElement(new Building(32, game));
            game.reorderSlots();
            break;

        case 3:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(12, game), index);
            game.slotsPrimary.insertElementAt(new Building(11, game), index);
            game.slotsPrimary.removeElement(this);
            game.strategy++;
            break;
        }

        case 11:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(20, game), index);
            game.slotsPrimary.removeElement(this);
            game.turrets[0] = new CityBlock(6, game);
            break;
        }

        case 20:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(26, game), index);
            game.slotsPrimary.removeElement(this);
            game.towerArmed = true;
            game.towerDamage = 4;
            game.towerRange = 70;
            game.towerDelay = 10;
            break;
        }

        case 12:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(21, game), index);
            game.slotsPrimary.removeElement(this);
            game.upgradeLevel();
            break;
        }

        case 21:
            game.upgradeLevel();
            break;

        case 18:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(25, game), index);
            game.slotsPrimary.removeElement(this);
            break;
        }

        case 25:
            game.slotsSecondary.addElement(new Building(31, game));
            game.reorderSlots();
            // Caps grow by fixed steps: +3 here, +1 for id 6 and +2 for id 7.
            game.unitCap += 3;
            break;

        case 6:
            game.slotsPrimary.insertElementAt(new Building(15, game), 1);
            game.slotsPrimary.removeElement(this);
            game.slotsSecondary.addElement(new Building(28, game));
            game.reorderSlots();
            game.unitCap++;
            break;

        case 9:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(18, game), index);
            game.slotsPrimary.removeElement(this);
            game.turrets[6] = new CityBlock(12, game);
            break;
        }

        case 7:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(16, game), index);
            game.slotsPrimary.removeElement(this);
            game.slotsSecondary.addElement(new Building(29, game));
            game.reorderSlots();
            game.unitCap += 2;
            break;
        }

        case 8:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(17, game), index);
            game.slotsPrimary.removeElement(this);
            game.slotsSecondary.addElement(new Building(30, game));
            game.reorderSlots();
            break;
        }

        // Falls through on purpose: id 29 raises specialCount on side 1 and then runs the id 28
        // checks. Ids 28 and 29 both end in the shared spawnUnit call.
        case 29:
            if(game.side == 1)
                game.specialCount++;

        case 28:
            if(SiegeGame.instance.demoMode && SiegeGame.instance.sceneState == 8)
                SiegeGame.instance.sceneState = 9;
            if(SiegeGame.instance.screenState == 9 && game.side == 0)
            {
                SiegeGame.instance.loadRecord();
                if(SiegeGame.instance.smsState >= 2)
                    SiegeGame.instance.canPlayNext = true;
                else
                    SiegeGame.instance.canPlayNext = false;
            }

        case 27:
        case 31:
        case 33:
        case 30:
        case 32:
            // Subtracting 27 gives the unit type, so id 27 spawns type 0 and id 33 type 6.
            game.spawnUnit(buildingId - 27, game);
            break;

        case 17:
            game.slotsSecondary.addElement(new Building(33, game));
            game.reorderSlots();
            break;

        case 26:
            game.towerArmed = true;
            game.towerDamage = 6;
            game.towerRange = 100;
            game.towerDelay = 15;
            break;

        case 22:
            game.income = 12;
            break;

        case 13:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(22, game), index);
            game.slotsPrimary.removeElement(this);
            game.turrets[7] = new CityBlock(13, game);
            game.income = 9;
            break;
        }

        case 4:
        {
            int index = game.slotsPrimary.indexOf(this);
            game.slotsPrimary.insertElementAt(new Building(13, game), index);
            game.slotsPrimary.removeElement(this);
            game.income = 6;
            break;
        }
        }
        // Structures stay in state 3 for good. Unit slots return to ready through markReady, which
        // also drops the build tint.
        if(buildingId < 27)
            state = 3;
        else
            markReady();
        if(game.side == 0)
            SiegeGame.instance.showMessage(buildingNames[buildingId] + "\u5EFA\u9020\u5B8C\u6210\uFF01");
        SiegeGame.instance.refreshInfo();
    }

    // Masks every pixel of the image: one tint while building, a translucent one while locked
    private static Image applyTint(Image source, boolean dimmed)
    {
        // Copies every pixel into an ARGB array, one int per pixel, with a row stride equal to the
        // width.
        int rgb[] = new int[source.getWidth() * source.getHeight()];
        source.getRGB(rgb, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        int i = rgb.length;
        while(i-- != 0) 
            rgb[i] &= dimmed ? 0xffffea06 : 0xaaffffff;
        // Passing true keeps the reduced alpha in the new image.
        return Image.createRGBImage(rgb, source.getWidth(), source.getHeight(), true);
    }

    /**
     * Unlocks the slot; on side 0 it reloads the image from the resource, which undoes any tint.
     */
    private void markReady()
    {
        if(game.side == 0)
            image = SiegeGame.loadImage("build" + buildingId + ".png");
        state = 1;
    }

    /**
     * Indexed by buildingId, one entry for each id from 0 to 33. Used for descriptions and
     * completion messages.
     */
    public static String buildingNames[] = {
        "\u5175\u8425", "\u7EC3\u5175\u573A", "\u9020\u529E\u5904", "\u519B\u653F\u53F8", "\u96C6\u5E02", "\u5B9D\u5200", "\u5F13\u7BAD", "\u9053\u573A", "\u70B9\u5C06\u53F0", "\u94C1\u5320\u8425", 
        "\u9A6C\u53A9", "\u9632\u5FA1\u697C", "\u4E2D\u578B\u57CE", "\u77FF\u5C71", "\u7CBE\u94A2\u7532", "\u71D5\u7FCE\u7BAD", "\u62C2\u5C18", "\u5E05\u5E9C", "\u673A\u5173\u8425", "\u94C1\u9A91\u8425", 
        "\u843D\u77F3", "\u5927\u578B\u57CE", "\u5546\u961F", "\u9738\u738B\u5F13", "\u5929\u5E08\u9053\u888D", "\u6295\u77F3\u8F66", "\u6295\u77F3\u673A", "\u58EB\u5175", "\u5F13\u5175", "\u9053\u58EB", 
        "\u5C06\u519B", "\u6295\u77F3\u8F66", "\u94C1\u9A91", "\u5143\u5E05"
    };
    public int height;
    public int x;
    public int y;
    public int width;
    public String description;
    /**
     * 0 means locked and refused by tryStartBuild, 1 means ready, 2 means building, and 3 means a
     * finished structure.
     */
    public int state;
    public Battlefield game;
    private Image image;
    public int buildingId;
    private int price;
    /**
     * Value of elapsedTicks when the current build started.
     */
    private int startTick;
    /**
     * Kept in halved or quartered record units; render and tick scale it by framesPerTick.
     */
    private int buildTime;
    private int elapsedTicks;

}
