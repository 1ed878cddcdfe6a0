/*
 * Drives a computer opponent. On each turn, takeTurn applies one of three strategies: starting
 * builds in primary slots, training units in secondary slots, or broadcasting event 1. It then
 * starts a repair while charge is below chargeMax. Strategy 2 trains by chance, using fundsBand,
 * pickIndex and removeChoice to choose units by weight.
 */
import java.util.Random;

public final class Level extends Battlefield
{
	public Random random;
	
	/**
	 * Row n is used for funds band n; each entry plus 27 is the buildingId looked up by findUnitSlot.
	 */
	public int[][] unitChoices = new int[7][];
	/**
	 * Percent weights matching unitChoices entry by entry; each row sums to 100 except row 3,
	 * which sums to 105.
	 */
	public int[][] unitChances = new int[7][];
	public int[] fundsBands;
	
	public Level(int levelNum)
	{
		super(1);
		
		init(levelNum);
		
		random = new Random();
		
		unitChoices[0] = new int[] { 0 };
		unitChoices[1] = new int[] { 1, 0 };
		unitChoices[2] = new int[] { 2, 1, 0 };
		unitChoices[3] = new int[] { 5, 2, 1, 0 };
		unitChoices[4] = new int[] { 3, 5, 2, 1, 0 };
		unitChoices[5] = new int[] { 4, 3, 5, 2, 1, 0 };
		unitChoices[6] = new int[] { 6, 4, 3, 5, 2, 1, 0 };
		
		unitChances[0] = new int[] { 100 };
		unitChances[1] = new int[] { 70, 30 };
		unitChances[2] = new int[] { 45, 30, 25 };
		unitChances[3] = new int[] { 75, 25, 5, 0 };
		unitChances[4] = new int[] { 60, 25, 15, 0, 0 };
		unitChances[5] = new int[] { 65, 20, 10, 5, 0, 0 };
		unitChances[6] = new int[] { 70, 15, 10, 5, 0, 0, 0 };
		
		// Band p covers funds from fundsBands[p] up to but not including fundsBands[p+1], e.g. 75
		// funds falls in band 2.
		fundsBands = new int[] { 20, 30, 60, 100, 120, 180, 220, Integer.MAX_VALUE };
	}
	
	public final void init(int levelNum)
	{
		// Level 3 changes nothing here and level 4 sets only the frame delay, so for those levels
		// funds are left as they were.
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
	
	public final void takeTurn()
	{
		int percentage;
		
		switch (strategy)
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
						if (unitCount < unitCap)
						{
							if (trainSlot(-1) == 6)
							{
								break;
							}
						}
						buildSlot(-1);
					}
				}
				else
				{
					buildSlot(0);
				}
				
				break;
			case 1:
				if (buildSlot(-1) == 6)
				{
					// Returning here skips the repair check at the end of takeTurn.
					return;
				}
				
				if (spawnCount >= 4)
				{
					broadcastEvent(1);
				}
				else
				{
					if (unitCount < unitCap)
					{
						trainSlot(-1);
					}
				}
				
				break;
			case 2:
				// The roll is 1 to 100, so values 1 to 79 train (79 percent) and the rest build.
				percentage = Math.abs(random.nextInt() % 100) + 1;
				if (percentage < 80)
				{
					int band = fundsBand();
					if (band != -1)
					{
						trainByChance(band);
					}
				}
				else
				{
					buildSlot(-1);
				}
				
				broadcastEvent(1);
				break;
		}
		// Runs after every strategy, including a value of strategy outside 0 to 2.
		if (charge < chargeMax)
		{
			startRepair();
		}
	}
	
	private int buildSlot(int index)
	{
		if (index > slotsPrimary.size()) return 0;
		
		// An index of -1 picks a random slot; a random pick needs slotsPrimary to be non-empty, as
		// the modulus by its size would otherwise throw.
		if (index < 0)
		{
			// random slot among the primary ones
			index = Math.abs(random.nextInt() % slotsPrimary.size());
		}
		
		Building buildingBase = (Building) slotsPrimary.elementAt(index);
		return buildingBase.tryStartBuild();
	}
	
	private int trainSlot(int index)
	{
		if (index > units.size()) return 0;
		
		if (index < 0)
		{
			// random slot among the secondary ones
			index = Math.abs(random.nextInt() % slotsSecondary.size());
		}
		
		Building building = (Building) slotsSecondary.elementAt(index);
		return building.tryStartBuild();
	}
	
	private Building findUnitSlot(int buildingType)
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
	
	private static int pickIndex(int[] chances,int rand)
	{
		int chosen = 0;
		int upper = 0;
		int lower = 0;
		// Walks from the last entry down, giving each entry the range (lower, upper]. With chances
		// {45,30,25} and rand 40, entry 2 covers 1 to 25 and entry 1 covers 26 to 55, so 1 is
		// chosen. A roll past the total returns 0.
		for(int i=chances.length - 1;i>= 0 ;i--)
		{
			upper += chances[i];
			
			if (rand > lower && rand <= upper)
			{
				chosen = i;
				break;
			}
			
			lower = upper;
		}
		return chosen;
	}
	
	private int fundsBand()
	{
		int band = -1;
		for(int p=0;p<fundsBands.length;p++)
		{
			// Funds under 20 match no band and yield -1, so strategy 2 trains nothing that turn.
			if (this.funds >= fundsBands[p] && funds < fundsBands[p + 1])
			{
				band = p;
			}
		}
		return band;
	}
	
	private boolean trainByChance(int band)
	{
		int result = -1;
		Building slot = null;
		
		boolean started = false;
		int percentage = Math.abs(random.nextInt() % 100) + 1;
		int[] choices = unitChoices[band];
		int[] chances = unitChances[band];
		
		int nextIndex = pickIndex(chances,percentage);
		
		// Unit choices map to building ids by adding 27, e.g. choice 5 looks for buildingId 32.
		slot = findUnitSlot(choices[nextIndex] + 27);
		if (slot != null)
		{
			result = slot.tryStartBuild();
		}
		else
		{
			result = 0;
		}
		// A failed first pick (no slot, or a result of 0) is retried only on a coin flip; any
		// other result except 6 is always retried.
		if (result != 0 || Math.abs(random.nextInt() % 2) != 0)
		{
			// A result of 6 ends the search, as in takeTurn.
			if (result != 6)
			{
				// drop the last pick and try again among the remaining ones
				for(int i=0;i<chances.length - 1;i++)
				{
					// chances shrinks by one each round and the loop bound is re-read, so a 4-entry row
					// gets 2 rounds.
					int[] nextChances = new int[chances.length - 1];
					int[] nextChoices = new int[chances.length - 1];
					removeChoice(chances,choices, nextChances,nextChoices,nextIndex);
					
					percentage = Math.abs(random.nextInt() % 100) + 1;
					nextIndex = pickIndex(nextChances,percentage);
					
					slot = findUnitSlot(nextChoices[nextIndex] + 27);
					
					if (slot != null)
					{
						result = slot.tryStartBuild();
						if (result == 6)
						{
							started = true;
							break;
						}
					}
					
					chances = nextChances;
					choices = nextChoices;
				}
			}
		}
		// started is set only in the retry loop, so a 6 from the first pick still returns false.
		return started;
	}
	
	/**
	 * Copies chances and choices without the entry at removedIndex into nextChances and nextChoices,
	 * adding the removed chance to the first entry.
	 */
	private static void removeChoice(int[] chances,int[] choices,int[] nextChances,int[] nextChoices,int removedIndex)
	{
		int k = 0;
		int i = 0;
		
		for(i=0;i<chances.length;i++)
		{
			if (i == removedIndex) continue;
			
			nextChances[k] = chances[i];
			nextChoices[k] = choices[i];
			k++;
		}
		
		// The removed weight moves to the first entry so the total stays the same, e.g. {45,30,25}
		// without entry 1 becomes {75,25}.
		nextChances[0] += chances[removedIndex];
	}
}
