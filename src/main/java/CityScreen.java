/*
 * A side-0 Battlefield that draws every build slot and sends group orders to all its units. render
 * paints slotsPrimary, then slotsSecondary. retreat halts every unit in state 2, and advance sets
 * each unit walking again.
 */
import javax.microedition.lcdui.Graphics;

public final class CityScreen extends Battlefield
{

    public CityScreen()
    {
        super(0);
    }

    public final void render(Graphics g)
    {
        // A RuntimeException from any slot stops the rest of this frame's drawing and is not
        // passed on.
        try
        {
            for(int i = 0; i < slotsPrimary.size(); i++)
            {
                ((Building)slotsPrimary.elementAt(i)).render(g);
            }

            for(int j = 0; j < slotsSecondary.size(); j++)
            {
                ((Building)slotsSecondary.elementAt(j)).render(g);
            }

        }
        catch(RuntimeException runtimeexception) { }
    }

    public final void retreat()
    {
        for(int i = 0; i < units.size(); i++)
        {
            Unit unit = (Unit)units.elementAt(i);
            // Each unit also loses its target and is marked stopped and not walking.
            unit.setState(2);
            unit.target = null;
            unit.stopped = true;
            unit.walking = false;
        }

    }

    public final void advance()
    {
        for(int i = 0; i < units.size(); i++)
        {
            Unit unit;
            // Type 2 units are always reset. Others are reset only outside states 3, 5 and 6,
            // because && binds tighter than ||. All units advance.
            if((unit = (Unit)units.elementAt(i)).type == 2 || unit.state != 3 && unit.state != 5 && unit.state != 6)
                unit.setState(1);
            unit.walking = true;
            unit.stopped = false;
        }

    }
}
