/*
 * Keeps small game values in the RMS record store "mightsw", with one value per record stored as
 * text. The constructor opens or creates the store and seeds it with default records when it has
 * fewer than four. It then reads the text values from records 1 and 2 and the number values from
 * records 3 and 4. Setters change only the in-memory copy and mark it dirty; flush writes each
 * dirty value to its record and clears the marks, so nothing reaches storage until flush is
 * called.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData {
    /**
     * Stays null when opening throws; every read then yields null and every write is skipped.
     */
    private RecordStore recordStore = null;
    public int[] numberValues = new int[2];
    private String[] textValues = new String[2];

    public int[] numberSlots = new int[0];
    public String[] textSlots = new String[0];
    /**
     * One flag per stored value, in record order: flag k stands for record k + 1.
     */
    private boolean[] dirtyFlags;

    public SaveData() {
        try {
            this.recordStore = RecordStore.openRecordStore("mightsw", true);

            int n = this.recordStore.getNumRecords();

            // A new store is filled with default records holding "0"
            if (n < 4) {
            	int i = 0;
            	int k = 0;
            	byte[] defaultRecord = { 48 };

            	// Five records are added, which gives ids 1 to 5 on a new store.
            	for (k = 0; k <= 4; k++) {
            		recordStore.addRecord(defaultRecord, 0, 1);
            	}
            	for (k = 0; k < 0; k++) {
            		saveRecord(k + i + 1, "AAA");
            	}
            }
        } catch (Exception e) {
        }

        // Records are read in order: text slots, number slots, text values, number values
        int i = 0;
        int j = 1;
        for (int k = 0; k < 0; k++) {
        	this.textSlots[k] = readRecord(j++);
        }
        for (int k = 0; k < 0; k++) {
        	this.numberSlots[k] = readNumber(j++);
        }
        for (int k = 0; k < 2; k++) {
        	this.textValues[k] = readRecord(j++);
        }
        for (int k = 0; k < 2; k++) {
        	this.numberValues[k] = readNumber(j++);
        }

        // i is 0, so there are four flags: two for text values, then two for number values.
        this.dirtyFlags = new boolean[4 + i];
        for (int k = 0; k < i + 4; k++)
          this.dirtyFlags[k] = false;
    }

    /**
     * The first parameter picks the slot: slot 0 maps to flag 2 and record 3, slot 1 to flag 3 and
     * record 4.
     */
    public void setNumberValue(int value, int n) {
    	this.numberValues[value] = n;
    	this.dirtyFlags[(2 + value)] = true;
    }

    private void saveRecord(int recordId, String value) {
        // A store that did not open takes no writes.
        if (this.recordStore == null) return;
        byte[] bytes = value.getBytes();
        try {
            this.recordStore.setRecord(recordId, bytes, 0, bytes.length);
        } catch (RecordStoreException e) {
        }
     }

    private String readRecord(int recordId) {
        // A store that did not open reads like a failed read.
        if (this.recordStore == null) return null;
        try {
            String str = "";

            // getRecord returns null for a record that holds no data, and that reads as "0".
            byte[] bytes = this.recordStore.getRecord(recordId);
            if (bytes == null) {
            	return "0";
            }

            // Each byte becomes one char by its value, so digit text such as "12" reads back
            // unchanged.
            for (int i = 0; i < bytes.length; i++)
            	str = str + String.valueOf((char)bytes[i]);
            return str;
        } catch (RecordStoreException e) {
        }
        return null;
    }

    public int readNumber(int recordId) {
        return parseNumber(readRecord(recordId));
    }

    // Parses a string of decimal digits
    private int parseNumber(String text) {
        if (text == null) return 0;
        int value = 0;

        for (int j = 0; j < text.length(); j++)
        {
            // Each char adds its offset from '0' to ten times the running value, so "12" gives 1 *
            // 10 + 2 = 12.
            value = value * 10 + (text.charAt(j) - '0');
        }
        return value;
    }

    // Writes back only the values marked as changed
    public void flush() {
        int i = 0;
        for (int j = 0; j < 0; j++) {
            // i is incremented before the save, so flag k writes record k + 1.
            if (this.dirtyFlags[(i++)])
            {
            	saveRecord(i, this.textSlots[j]);
            }
        }

        for (int j = 0; j < 0; j++) {
            if (this.dirtyFlags[(i++)])
            {
            	saveRecord(i, "" + this.numberSlots[j]);
            }
        }

        for (int j = 0; j < 2; j++) {
            if (this.dirtyFlags[(i++)])
            {
            	saveRecord(i, this.textValues[j]);
            }
        }

        for (int j = 0; j < 2; j++) {
            if (this.dirtyFlags[(i++)])
            {
            	saveRecord(i, "" + this.numberValues[j]);
            }
        }

        // Clearing after the pass means a second flush with no new changes writes nothing.
        for (int j = 0; j < 4; j++)
        {
          this.dirtyFlags[j] = false;
        }
    }
}
