import javax.microedition.rms.RecordStore;

/**
 * The game's stored settings: the sound switch, and a code of one character per level 0 to 2,
 * '1' once that level is won, so it reads "111" when all three are. Both are kept as one record
 * in the "settings" record store, written when they change.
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
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0)
			{
				byte[] data = store.getRecord(1);
				soundOn = data[0] != 0;
				for (int i = 0; i < code.length; i++)
				{
					code[i] = (char) data[i + 1];
				}
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
	
	private void save()
	{
		byte[] data = { (byte) (soundOn ? 1 : 0), (byte) code[0], (byte) code[1], (byte) code[2] };
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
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
