/*
 * Reads and writes stores in the MIDP record store, each using record 1 only. readSave puts the
 * bundled initial data in the main save store the first time and after that returns the stored
 * record; readRecord does the same for a named store, using a 3-byte default. writeSave and
 * writeRecord add record 1 to an empty store and overwrite it otherwise. Exceptions are swallowed,
 * and the readers report failure only as a null result.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
  /**
   * Holds the last store opened, so the error paths can try to close it.
   */
  public RecordStore store = null;

  public final byte[] readSave()
  {
    byte[] data = null;
    // The bundled initial data is read as exactly 1948 bytes.
    byte[] initArray = new byte[1948];
    try
    {
      DataInputStream input = new DataInputStream(GameCanvas.getResource(getClass(), "r/initSaveData.dat"));
      input.skip(0L);
      input.readFully(initArray, 0, initArray.length);
      input.close();
      // data is set only when the whole file was read; otherwise the store is never opened and
      // null is returned.
      data = initArray;
    }
    catch (Exception e)
    {
    }
    try
    {
      if (data != null) {
        this.store = RecordStore.openRecordStore("GerSang", true);
        // An empty store gets the initial data added and null is returned. Otherwise record 1 is
        // returned unless its int at bytes 4 to 7 is 0; for example, bytes 00 00 01 02 give 258,
        // so the record is returned.
        if (this.store.getNumRecords() == 0)
        {
          this.store.addRecord(data, 0, data.length);
          data = null;
        } else { data = this.store.getRecord(1);
          // big-endian int stored at bytes 4..7 of the record
          if (((data[4] & 0xFF) << 24 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | data[7] & 0xFF) == 0)
            data = null;
        }
        this.store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      data = null;
      // Closes the store an error left open; when it never opened, this throws and is ignored.
      try { this.store.closeRecordStore(); } catch (Exception ignored) { }
    }
    System.gc();
    return data;
  }

  /**
   * With useSlots true an empty store gets the bytes {2, 0, 1} added and returned; with it false
   * an empty store gives null. A store that already has records returns record 1 at whatever
   * length it has.
   */
  public final byte[] readRecord(String storeName, boolean useSlots)
  {
    byte[] data = null;
    if (useSlots)
      data = new byte[3];
    else {
      data = new byte[8];
    }
    try
    {
      this.store = RecordStore.openRecordStore(storeName, true);
      if (this.store.getNumRecords() == 0) {
        if (useSlots)
        {
          data[0] = 2;
          data[1] = 0;
          data[2] = 1;

          store.addRecord(data, 0, data.length);
        }
        else {
          data = null;
         }
      }
      else {
        data = this.store.getRecord(1);
      }

      this.store.closeRecordStore();
    } catch (Exception e) {
      // Any store error makes the result null, including after the default was built.
      data = null;
      try { this.store.closeRecordStore(); } catch (Exception ignored) { }
    }
    System.gc();
    return data;
  }

  /**
   * Does the same as writeRecord, but for the fixed main save store.
   */
  public final void writeSave(byte[] data)
  {
    try
    {
      this.store = RecordStore.openRecordStore("GerSang", true);
      if (this.store.getNumRecords() == 0)
        this.store.addRecord(data, 0, data.length);
      else
        this.store.setRecord(1, data, 0, data.length);
      this.store.closeRecordStore();
    }
    catch (Exception e)
    {
      // A failed write is dropped with no signal to the caller.
      try { this.store.closeRecordStore(); } catch (Exception ignored) { }
    }
    System.gc();
  }

  public final void writeRecord(String storeName, byte[] data)
  {
    try
    {
      this.store = RecordStore.openRecordStore(storeName, true);
      if (this.store.getNumRecords() == 0) {
        this.store.addRecord(data, 0, data.length);
      }
      else {
        this.store.setRecord(1, data, 0, data.length);
      }

      this.store.closeRecordStore();
    }
    catch (Exception e)
    {
      try { this.store.closeRecordStore(); } catch (Exception ignored) { }
    }
    System.gc();
  }
}
