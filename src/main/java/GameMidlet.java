import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet the host starts. It creates the game screen once and serves it resources by number
 * ("/<id>.<ext>" on the classpath), the text table (one line per id of /texts.txt), records and
 * settings (one record store each), random numbers and the options' switches.
 */
public class GameMidlet extends MIDlet {
    private static final Random RANDOM = new Random();
    public boolean sfxEnabled;
    public boolean musicEnabled;
    public boolean vibrationEnabled;
    public boolean extraEnabled;
    public boolean interrupted;
    public int scoreCount;
    public String[] scoreNames;
    public int[] scoreValues;
    GameScreen screen;
    private String[] texts;

    protected void startApp() throws MIDletStateChangeException {
        if (this.screen == null) {
            try {
                this.screen = new GameScreen(this);
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            this.screen.loadConfig();
            this.screen.setState(7);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Keeps the options, then ends the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        this.screen.saveConfig();
        notifyDestroyed();
    }

    public static String resourceName(int id, String ext) {
        return "/" + id + "." + ext;
    }

    /**
     * The whole resource, or null when there is none.
     */
    public static byte[] readBytes(String name) {
        InputStream in = GameMidlet.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readResource(int id) {
        return readBytes(resourceName(id, "bin"));
    }

    /**
     * Big-endian shorts.
     */
    public static short[] readShorts(int id) {
        byte[] data = readResource(id);
        short[] values = new short[data.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) (data[2 * i] << 8 | data[2 * i + 1] & 0xff);
        }
        return values;
    }

    /**
     * Big-endian ints.
     */
    public static int[] readInts(int id) {
        byte[] data = readResource(id);
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < 4; j++) {
                values[i] = values[i] << 8 | data[4 * i + j] & 0xff;
            }
        }
        return values;
    }

    /**
     * 0 to n - 1.
     */
    public static int random(int n) {
        return RANDOM.nextInt(n);
    }

    /**
     * Line id of the text table; null for an empty or missing line.
     */
    public String getText(int id) {
        if (this.texts == null) {
            try {
                String table = new String(readBytes("/texts.txt"), "UTF-8");
                Vector lines = new Vector();
                for (int start = 0, end; start < table.length(); start = end + 1) {
                    end = table.indexOf('\n', start);
                    if (end < 0) {
                        end = table.length();
                    }
                    lines.addElement(start < end ? table.substring(start, end) : null);
                }
                this.texts = new String[lines.size()];
                lines.copyInto(this.texts);
            } catch (IOException e) {
                return null;
            }
        }
        return id < this.texts.length ? this.texts[id] : null;
    }

    /**
     * The first record of the store named after id. A missing store throws.
     */
    public byte[] readRecord(int id) throws RecordStoreException {
        return readStore(Integer.toString(id));
    }

    public void writeRecord(int id, byte[] data, boolean create) throws RecordStoreException {
        writeStore(Integer.toString(id), data, create);
    }

    public String getSetting(String key) {
        try {
            return new String(readStore(key));
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public void putSetting(String key, String value, boolean create) {
        try {
            writeStore(key, value.getBytes(), create);
        } catch (RecordStoreException e) {
        }
    }

    private byte[] readStore(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private void writeStore(String name, byte[] data, boolean create) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, create);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * The state a stopped game returns to: the main menu.
     */
    public int resumeState(int saveIndex) {
        return 1;
    }

    /**
     * 3 plus the index of SOUND_MIME_TYPES that raw sound resources hold: MIDI.
     */
    public int soundFormat() {
        return 3;
    }
}
