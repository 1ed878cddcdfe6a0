/*
 * Draws a looping four-frame fire effect at a map position shifted by the map scroll offset. Each
 * frame is a horizontal strip cut out of Unit.fireImage.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation 
{
	int x,y;
	int tick;
	int frame;
	int width,height;
	
	int[] frameOffsets = new int[] { 0,26,26,19,45,32,77,32 };
	
	public Animation(int x,int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final void draw(Graphics g)
	{
		int drawX = x + SiegeGame.instance.mapOffsetX;
		int drawY = y + SiegeGame.instance.mapOffsetY;
		
		// The tick counts before culling, so the frame advances on every third draw even off
		// screen.
		if (tick++ >= 2)
		{
			tick = 0;
			frame++;
		}
		
		// The frame is drawn 20 wide and up to 32 tall, above the anchor.
		if ((drawX + 20) < 0 || drawY < 0 || drawX > 176 || (drawY - 32) >= 208) return;
		
		int modFrame = frame % 4;
		int srcY = frameOffsets[modFrame * 2];
		height = frameOffsets[(modFrame * 2) + 1];
		
		g.setClip(drawX,drawY - height,20,height);
		g.drawImage(Unit.fireImage,drawX,(drawY - srcY) - height,0);
	}
}
