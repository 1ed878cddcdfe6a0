/*
 * Draws one city block at a map position looked up by side and lane, and for city 6 also runs a
 * tower that shoots units. On each draw call, findTarget takes the first unit in range. Draw then
 * waits out the millisecond cooldown and counts draw calls through an attack. Finally hitTarget
 * applies damage and drops a target that dies or leaves range.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityBlock 
{
	public int cityIndex;
	public Image image;
	public Battlefield battlefield;
	public int width,height;
	/**
	 * Each side's row holds x,y pairs read at lane*2 and lane*2+1; indices below 6 fill one pair,
	 * the others three pairs chosen by battlefield.level, so level must be 0 to 2.
	 */
	public int[][] lanePositions = new int[2][];
	
	private int blinkRate = 1;
	private int blinkFrame;
	private int cooldown;
	private int drawX;
	private int drawY;
	private Unit target;
	private boolean attacking;
	/**
	 * Time in ms of the last shot, compared with towerDelay * 1000 before each attack starts.
	 */
	private long lastFireTime;
	
	public CityBlock(int cityIndex,Battlefield battlefield)
	{
		this.cityIndex = cityIndex;
		this.battlefield = battlefield;
		image = SiegeGame.loadImage("city"+battlefield.side+""+cityIndex+".png");
		if (battlefield.side == 1)
		{
			image = makeTranslucent(image);
		}
		
		width = image.getWidth();
		height = image.getHeight();
		
		switch (cityIndex)
		{
			case 0:
				lanePositions[0] = new int[] {0,30};
				lanePositions[1] = new int[] {156,315};
				break;
			case 2:
				lanePositions[0] = new int[] {0,30};
				lanePositions[1] = new int[] {156,315};
				break;
			case 4:
				lanePositions[0] = new int[] {0,30};
				lanePositions[1] = new int[] {156,315};
				break;
			case 6:
				lanePositions[0] = new int[] { 111,38, 111,38, 111,38 };
				lanePositions[1] = new int[] { 314,324, 314,324, 314,324 };
				if (battlefield.side == 1)
				{
					// Masking again leaves an alpha of 0xAA unchanged, since those bits are
					// already clear.
					image = makeTranslucent(image);
				}
				break;
			case 7:
				lanePositions[0] = new int[] { 5,0, 5,0, 5,0 };
				lanePositions[1] = new int[] { 285,367, 285,367, 285,367 };
				break;
			case 9:
				lanePositions[0] = new int[] { 136,9, 136,9, 136,9 };
				lanePositions[1] = new int[] { 240,405, 240,405, 240,405 };
				break;
			case 10:
				lanePositions[0] = new int[] { 71,24, 71,24, 71,24 };
				lanePositions[1] = new int[] { 248,364, 248,364, 248,364 };
				break;
			case 12:
				lanePositions[0] = new int[] { 76,0, 76,0, 76,0 };
				lanePositions[1] = new int[] { 289,394, 289,394, 289,394 };
				break;
			case 13:
				lanePositions[0] = new int[] { 130,30, 130,30, 130,30 };
				lanePositions[1] = new int[] { 180,388, 180,388, 180,388 };
				break;
		}
	}
	
	public final void draw(Graphics g,Battlefield level)
	{
		int lane;
		
		if (cityIndex < 6)
		{
			lane = 0;
		}
		else
		{
			lane = battlefield.level;
		}
		drawX = lanePositions[battlefield.side][(lane * 2)];
		drawY = lanePositions[battlefield.side][(lane * 2) + 1];
		int x = drawX + SiegeGame.instance.mapOffsetX;
		int y = drawY + SiegeGame.instance.mapOffsetY;
		
		// Culled against a 176 by 208 screen; the clip covers the full image height while
		// blinkRate stays 1.
		if ((x + width) >= 0 && (y + height) >= 0 && x <= 176 && y < 208)
		{
			g.setClip(x,y,width,height / blinkRate);
			g.drawImage(image,x,y, 0);
		}
		
		// Only city 6 fires, and only while battlefield.towerArmed is true.
		if (cityIndex == 6 && battlefield.towerArmed)
		{
			if (target != null)
			{
				if (!attacking)
				{
					long time = System.currentTimeMillis();
					// The wait between shots is in milliseconds, e.g. towerDelay 2 gives 2000 ms.
					int cooldownTime = battlefield.towerDelay * 1000;
					// Worked example: towerDelay 2 gives a 2000 ms wait, and findTarget backdated
					// lastFireTime by 100 ms, so the first attack starts about 1900 ms after
					// targeting.
					if (time - lastFireTime >= cooldownTime)
					{
						attacking = true;
						cooldown = 0;
					}
				}
				if (attacking)
				{
					// blinkFrame passes 10 once per 11 draws, and three such steps fire the shot,
					// so an attack lasts up to 33 draw calls.
					if (this.blinkFrame++ >= 10)
					{
						this.blinkFrame = 0;
						cooldown++;
						if (cooldown == 3)
						{
							attacking = false;
							hitTarget();
							lastFireTime = System.currentTimeMillis();
						}
					}
				}
			}
			else
			{
				// A new target is looked for only on a draw with no target, so the cooldown check
				// starts on the next draw.
				findTarget(level);
			}
		}
	}
	
	private void findTarget(Battlefield level)
	{
		// Units are scanned in list order and the first one in range is taken, not the nearest.
		for(int i=0;i<level.units.size();i++)
		{
			Unit unit = (Unit) level.units.elementAt(i);
			if (battlefield.side == 0)
			{
				// Side 0 reaches units whose left edge is within towerRange of the block's right edge;
				// side 1 mirrors this against the block's left edge.
				if (((drawX + width) + battlefield.towerRange) >= unit.x)
				{
					target = unit;
					
					int cd = 100 * battlefield.towerDelay;
					
					// Backdates the last shot by half of 100 * towerDelay ms, e.g. 150 ms for
					// towerDelay 3, so the first shot comes sooner; side 1 backdates by the full
					// amount.
					lastFireTime = System.currentTimeMillis() - (cd / 2);
					break;
				}
			}
			else if (battlefield.side == 1)
			{
				if ((unit.x + unit.image.getWidth()) >= (drawX - battlefield.towerRange))
				{
					target = unit;
					
					int cd = 100 * battlefield.towerDelay;
					
					lastFireTime = System.currentTimeMillis() - (cd);
					break;
				}
			}
		}
	}
	
	/**
	 * Same range test as findTarget, used after each hit to decide whether to keep the target.
	 */
	private boolean inRange(Unit unit)
	{
		if (battlefield.side == 0)
		{
			if (((drawX + width) + battlefield.towerRange) >= unit.x)
			{
				return true;
			}
		}
		else if (battlefield.side == 1)
		{
			if ((unit.x + unit.image.getWidth()) >= (drawX - battlefield.towerRange))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private void hitTarget()
	{
		GameMIDlet.instance.sound.playSound(SoundPlayer.LASERSHOOT);
		target.health -= battlefield.towerDamage;
		target.flashing = true;
		// A killed unit is dropped at once so the next draw searches again; a surviving one is
		// kept only while still in range.
		if (target.health <= 0)
		{
			target.die();
			target = null;
			attacking = false;
		}
		else 
		{
			if (!inRange(target))
			{
				target = null;
				attacking = false;
			}
		}
	}
	
	/**
	 * Helper method. Makes an image 'translucent'.
	 */
	private static Image makeTranslucent(Image img)
	{
		// The mask clears the 0x55 bits of each alpha byte, so an opaque alpha of 0xFF becomes
		// 0xAA and a transparent pixel stays 0; color bits are untouched.
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		
		int length = rgb.length;
		for (int i = 0; i < length; i++){
			rgb[i] = rgb[i] & ~0x55000000;
		}
		
		return Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);
	}
}
