/**
 * The game's stored settings: the sound switch, and a code of one character per level 0 to 2,
 * '1' once that level is won, so it reads "111" when all three are. Both are kept as one record
 * in the "settings" record store through SiegeGame.accessRecordStore, written when they change.
 */
public final class GameSettings
{
	private boolean soundOn = true;
	private char[] code = { '0', '0', '0' };
	
	/**
	 * A missing store keeps the defaults: sound on and no level won.
	 */
	public final void load()
	{
		byte[] data = SiegeGame.accessRecordStore(true, null, "settings");
		if (data != null)
		{
			soundOn = data[0] != 0;
			for (int i = 0; i < code.length; i++)
			{
				code[i] = (char) data[i + 1];
			}
		}
	}
	
	private void save()
	{
		byte[] data = { (byte) (soundOn ? 1 : 0), (byte) code[0], (byte) code[1], (byte) code[2] };
		SiegeGame.accessRecordStore(false, data, "settings");
	}
	
	public final boolean isSoundOn()
	{
		return soundOn;
	}
	
	public final void setSound(boolean on)
	{
		soundOn = on;
		save();
	}
	
	public final String getCode()
	{
		return new String(code);
	}
	
	public final void markUnlocked(int level)
	{
		code[level] = '1';
		save();
	}
}
