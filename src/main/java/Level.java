import java.util.Random;

public final class Level extends Battlefield
{
	public Random random;
	
	/**
	 * Row n is used for funds band n; each entry plus 27 is the buildingId looked up by findBlock.
	 */
	public int[][] pathWeights = new int[7][];
	public int[][] pathScores = new int[7][];
	public int[] scoreThresholds;
	
	public Level(int levelNum)
	{
		super(1);
		
		init(levelNum);
		
		random = new Random();
		
		pathWeights[0] = new int[] { 0 };
		pathWeights[1] = new int[] { 1, 0 };
		pathWeights[2] = new int[] { 2, 1, 0 };
		pathWeights[3] = new int[] { 5, 2, 1, 0 };
		pathWeights[4] = new int[] { 3, 5, 2, 1, 0 };
		pathWeights[5] = new int[] { 4, 3, 5, 2, 1, 0 };
		pathWeights[6] = new int[] { 6, 4, 3, 5, 2, 1, 0 };
		
		pathScores[0] = new int[] { 100 };
		pathScores[1] = new int[] { 70, 30 };
		pathScores[2] = new int[] { 45, 30, 25 };
		pathScores[3] = new int[] { 75, 25, 5, 0 };
		pathScores[4] = new int[] { 60, 25, 15, 0, 0 };
		pathScores[5] = new int[] { 65, 20, 10, 5, 0, 0 };
		pathScores[6] = new int[] { 70, 15, 10, 5, 0, 0, 0 };
		
		scoreThresholds = new int[] { 20, 30, 60, 100, 120, 180, 220, Integer.MAX_VALUE };
	}
	
	public final void init(int levelNum)
	{
		// Levels 3 and above leave funds unchanged, and level 4 changes only frameDelay.
		if (levelNum == 0)
		{
			funds = 300;
			
			Unit.frameDelay = 8;
		}
		else if (levelNum == 1)
		{
			funds = 500;
			
			Unit.frameDelay = 6;
		}
		else if (levelNum == 2)
		{
			funds = 800;
			
			Unit.frameDelay = 4;
		}
		else if (levelNum == 4)
		{
			Unit.frameDelay = 2;
		}
	}
	
	public final void clearHotspots()
	{
		int percentage;
		
		int levelType = reserve;
		switch (levelType)
		{
			case 0:
				
				if (flags[0])
				{
					if (spawnCount >= 3)
					{
						broadcastEvent(1);
					}
					else
					{
						if (unitCount < reserved)
						{
							if (pickScoreAlt(-1) == 6)
							{
								break;
							}
						}
						pickScore(-1);
					}
				}
				else
				{
					pickScore(0);
				}
				
				break;
			case 1:
				if (pickScore(-1) == 6)
				{
					return;
				}
				
				if (spawnCount >= 4)
				{
					broadcastEvent(1);
				}
				else
				{
					if (unitCount < reserved)
					{
						pickScoreAlt(-1);
					}
				}
				
				break;
			case 2:
				// The value is 1 to 100, so this branch is taken 79 times in 100.
				percentage = Math.abs(random.nextInt() % 100) + 1;
				if (percentage < 80)
				{
					int levels = rearrangeUnits();
					if (levels != -1)
					{
						tryPath(levels);
					}
				}
				else
				{
					pickScore(-1);
				}
				
				broadcastEvent(1);
				break;
		}
		// Runs after every strategy, including a value of reserve outside 0 to 2.
		if (charge < chargeMax)
		{
			startRepair();
		}
	}
	
	private int pickScore(int pos)
	{
		if (pos > slotsPrimary.size()) return 0;
		
		if (pos < 0)
		{
			// random slot among the primary ones
			pos = Math.abs(random.nextInt() % slotsPrimary.size());
		}
		
		Building buildingBase = (Building) slotsPrimary.elementAt(pos);
		return buildingBase.tryStartBuild();
	}
	
	private int pickScoreAlt(int cp)
	{
		if (cp > units.size()) return 0;
		
		if (cp < 0)
		{
			// random slot among the secondary ones
			cp = Math.abs(random.nextInt() % slotsSecondary.size());
		}
		
		Building building = (Building) slotsSecondary.elementAt(cp);
		return building.tryStartBuild();
	}
	
	private Building findBlock(int buildingType)
	{
		for(int i=0;i<slotsSecondary.size();i++)
		{
			Building b = (Building) slotsSecondary.elementAt(i);
			if (b.buildingId == buildingType)
			{
				return b;
			}
		}
		return null;
	}
	
	/**
	 * Walks from the last entry to the first, giving each entry the range (lower, upper]; e.g.
	 * {70,30} returns 1 for rand 25 and 0 for rand 50. A zero entry is never chosen, and a rand
	 * past the total returns 0.
	 */
	private static int pickIndex(int[] fpath,int rand)
	{
		int chosen = 0;
		int upper = 0;
		int lower = 0;
		for(int i=fpath.length - 1;i>= 0 ;i--)
		{
			upper += fpath[i];
			
			if (rand > lower && rand <= upper)
			{
				chosen = i;
				break;
			}
			
			lower = upper;
		}
		return chosen;
	}
	
	private int rearrangeUnits()
	{
		int levels = -1;
		for(int p=0;p<scoreThresholds.length;p++)
		{
			// Finds the band holding funds, e.g. funds 75 gives 2 (60 to 99); funds below 20 give
			// -1.
			if (this.funds >= scoreThresholds[p] && funds < scoreThresholds[p + 1])
			{
				levels = p;
			}
		}
		return levels;
	}
	
	private boolean tryPath(int levels)
	{
		int levelType = -1;
		Building cm = null;
		
		boolean cpm = false;
		int percentage = Math.abs(random.nextInt() % 100) + 1;
		int[] fpaths = pathWeights[levels];
		int[] ch = pathScores[levels];
		
		int nextIndex = pickIndex(ch,percentage);
		
		cm = findBlock(fpaths[nextIndex] + 27);
		if (cm != null)
		{
			levelType = cm.tryStartBuild();
		}
		else
		{
			levelType = 0;
		}
		// Retries after a nonzero build result, or on a coin flip after a result of 0.
		if (levelType != 0 || Math.abs(random.nextInt() % 2) != 0)
		{
			// A result of 6 ends the search, as in clearHotspots.
			if (levelType != 6)
			{
				// drop the last pick and try again among the remaining ones
				for(int i=0;i<ch.length - 1;i++)
				{
					// ch shrinks by one each round and the loop bound is re-read, so a 4-entry row
					// gets 2 rounds.
					int[] nextChances = new int[ch.length - 1];
					int[] nextPaths = new int[ch.length - 1];
					shiftPath(ch,fpaths, nextChances,nextPaths,nextIndex);
					
					percentage = Math.abs(random.nextInt() % 100) + 1;
					nextIndex = pickIndex(nextChances,percentage);
					
					cm = findBlock(nextPaths[nextIndex] + 27);
					
					if (cm != null)
					{
						levelType = cm.tryStartBuild();
						if (levelType == 6)
						{
							cpm = true;
							break;
						}
					}
					
					ch = nextChances;
					fpaths = nextPaths;
				}
			}
		}
		return cpm;
	}
	
	/**
	 * Copies ch and fp without the entry at del into nch and nfp,
	 * adding the removed chance to the first entry.
	 */
	private static void shiftPath(int[] ch,int[] fp,int[] nch,int[] nfp,int del)
	{
		int k = 0;
		int i = 0;
		
		for(i=0;i<ch.length;i++)
		{
			if (i == del) continue;
			
			nch[k] = ch[i];
			nfp[k] = fp[i];
			k++;
		}
		
		// The removed chance goes to the first entry, keeping the total, e.g. {45,30,25} without
		// index 1 gives {70,25}.
		nch[0] += ch[del];
	}
}
