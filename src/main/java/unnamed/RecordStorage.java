/*
 * Persists game data in RMS record stores through three entry points. The two access methods share
 * the recordStore field, so a store opened by one stays in use by the other until mode 3 or 4
 * clears it; on first open of an empty store they seed it with fixed-size records whose first byte
 * is -1, so later reads and writes can address a known record id. loadState and saveState open,
 * use and close the "wsh" store on every call, keeping record 1 in savedState.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
	public RecordStore recordStore;

	/**
	 * Default three zero bytes; loadState replaces it only when the store already has a record.
	 */
	public byte[] savedState = new byte[]
	{
			0, 0, 0
	};

	public RecordStorage()
	{
	}

	// mode: 0 open/initialise, 1 read, 2 write, 3 delete store, 4 close
	public final byte[] accessBaxianRecord(int recordId, byte[] data, int mode)
	{
		byte[] baxianRecordDefaults = null;
		try
		{
			if (mode == 4)
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
					recordStore = null;
				}
				return null;
			}
			if (mode == 3)
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
					recordStore = null;
				}
				System.out.println("delete---------------");
				RecordStore.deleteRecordStore("baxian");
				return null;
			}
			if (recordStore == null)
			{
				recordStore = RecordStore.openRecordStore("baxian", true);
			}
			// Seeds 109 records of 198 bytes, except the eighth one added, which is 396 bytes; RMS
			// numbers records from 1, so that is record id 8.
			if (recordStore.getNumRecords() == 0)
			{
				(baxianRecordDefaults = new byte[198])[0] = -1;
				byte[] baxianExtendedDefaults;
				(baxianExtendedDefaults = new byte[396])[0] = -1;
				for (int i = 0; i < 109; i++)
				{
					if (i == 7)
					{
						recordStore.addRecord(baxianExtendedDefaults, 0, baxianExtendedDefaults.length);
					}
					else
					{
						recordStore.addRecord(baxianRecordDefaults, 0, baxianRecordDefaults.length);
					}
				}
			}
			if (mode == 0)
			{
				return null;
			}
			// Mode 1 returns the record, mode 2 overwrites it, and every other mode returns null.
			// Any RMS failure is printed and also yields null.
			if (mode != 1)
			{
				if (mode == 2)
				{
					recordStore.setRecord(recordId, data, 0, data.length);
				}
				return null;
			}
			return recordStore.getRecord(recordId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	// mode: 0 open/initialise, 1 read, 2 write, 3 delete store, 4 close
	public final byte[] accessGeniusRecord(int recordId, byte[] data, int mode)
	{
		byte[] geniusRecordDefaults;
		try
		{
			if (mode == 4)
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
					recordStore = null;
				}
				return null;
			}
			if (mode == 3)
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
					recordStore = null;
				}
				RecordStore.deleteRecordStore("genius");
				return null;
			}
			if (recordStore == null)
			{
				recordStore = RecordStore.openRecordStore("genius", true);
			}
			// Seeds 7 records of 198 bytes, ids 1 to 7.
			if (recordStore.getNumRecords() == 0)
			{
				(geniusRecordDefaults = new byte[198])[0] = -1;
				for (int i = 0; i < 7; i++)
				{
					recordStore.addRecord(geniusRecordDefaults, 0, geniusRecordDefaults.length);
				}
			}
			if (mode == 0)
			{
				return null;
			}
			if (mode != 1)
			{
				if (mode == 2)
				{
					recordStore.setRecord(recordId, data, 0, data.length);
				}
				return null;
			}
			return recordStore.getRecord(recordId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public final void loadState()
	{
		RecordStore store = null;
		try
		{
			if ((store = RecordStore.openRecordStore("wsh", true)).getNumRecords() > 0)
			{
				savedState = store.getRecord(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void saveState()
	{
		RecordStore store = null;
		try
		{
			// The first save adds the record, which becomes record 1; later saves overwrite record
			// 1.
			if ((store = RecordStore.openRecordStore("wsh", true)).getNumRecords() == 0)
			{
				store.addRecord(savedState, 0, savedState.length);
			}
			else
			{
				store.setRecord(1, savedState, 0, savedState.length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
