import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step, not part of the MIDlet: packs the readable game data in src/main/data into the two
 * files the game reads from its jar.
 * <ul>
 * <li>strings.txt ("id TAB text", \n for a line break) becomes /sr.ini: int tag count, per tag a
 * UTF tag and the int position of its block; a block is int count, int largest id, then count
 * pairs of int id and UTF text. The one tag "de" serves every locale.</li>
 * <li>table.txt ("key TAB value") becomes the lookup table (type 0xff) of /res.raw, curve.txt the
 * 128 bytes of type 5, and silent WAV files the sounds 64-67. /res.raw is int length of the rest,
 * byte entry count, per entry byte type, byte flags, int offset from the header's end and int
 * length, then the data.</li>
 * </ul>
 * Usage: java tools/Pack.java DATA_DIR OUTPUT_DIR
 */
public class Pack {

    /** Flags value that the game's playSound treats as a WAV sound. */
    private static final int WAV = 4;

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        write(new File(out, "sr.ini"), strings(new File(data, "strings.txt")));

        List<Integer> types = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        List<byte[]> blobs = new ArrayList<>();
        add(types, flags, blobs, 0xff, 0, table(new File(data, "table.txt")));
        add(types, flags, blobs, 5, 0, curve(new File(data, "curve.txt")));
        for (int id = 64; id <= 67; id++) {
            add(types, flags, blobs, id, WAV, silentWav());
        }
        write(new File(out, "res.raw"), resources(types, flags, blobs));
    }

    private static void add(List<Integer> types, List<Integer> flags, List<byte[]> blobs, int type, int flag,
            byte[] blob) {
        types.add(type);
        flags.add(flag);
        blobs.add(blob);
    }

    /** Lines without comments (#) and blank lines, each split at its first tab. */
    private static List<String[]> records(File file) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            if (tab < 0) {
                throw new IOException(file + ": no tab in line: " + line);
            }
            records.add(new String[] { line.substring(0, tab).trim(), line.substring(tab + 1) });
        }
        return records;
    }

    private static byte[] strings(File file) throws IOException {
        List<String[]> records = records(file);
        int largest = 0;
        for (String[] r : records) {
            largest = Math.max(largest, Integer.parseInt(r[0]));
        }
        String tag = "de";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeInt(1);
        os.writeUTF(tag);
        os.writeInt(4 + 2 + tag.length() + 4);
        os.writeInt(records.size());
        os.writeInt(largest);
        for (String[] r : records) {
            os.writeInt(Integer.parseInt(r[0]));
            os.writeUTF(r[1].replace("\\n", "\n"));
        }
        return bytes.toByteArray();
    }

    private static byte[] table(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        for (String[] r : records(file)) {
            int key = Integer.parseInt(r[0]);
            int value = Integer.parseInt(r[1].trim());
            if (key < 0 || key > 0xffff || value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
                throw new IOException(file + ": out of range: " + key + " " + value);
            }
            os.writeShort(key);
            os.writeShort(value);
        }
        return bytes.toByteArray();
    }

    private static byte[] curve(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                for (String value : line.trim().split("\\s+")) {
                    if (!value.isEmpty()) {
                        bytes.write(Integer.parseInt(value));
                    }
                }
            }
        }
        if (bytes.size() != 128) {
            throw new IOException(file + ": 128 values expected, found " + bytes.size());
        }
        return bytes.toByteArray();
    }

    /** A tenth of a second of silence: 8 kHz, 8-bit mono PCM. */
    private static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeBytes("RIFF");
        os.writeInt(Integer.reverseBytes(36 + samples));
        os.writeBytes("WAVEfmt ");
        os.writeInt(Integer.reverseBytes(16));
        os.writeShort(Short.reverseBytes((short) 1));
        os.writeShort(Short.reverseBytes((short) 1));
        os.writeInt(Integer.reverseBytes(8000));
        os.writeInt(Integer.reverseBytes(8000));
        os.writeShort(Short.reverseBytes((short) 1));
        os.writeShort(Short.reverseBytes((short) 8));
        os.writeBytes("data");
        os.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            os.write(0x80);
        }
        return bytes.toByteArray();
    }

    private static byte[] resources(List<Integer> types, List<Integer> flags, List<byte[]> blobs) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(rest);
        os.writeByte(types.size());
        int offset = 0;
        for (int i = 0; i < types.size(); i++) {
            os.writeByte(types.get(i));
            os.writeByte(flags.get(i));
            os.writeInt(offset);
            os.writeInt(blobs.get(i).length);
            offset += blobs.get(i).length;
        }
        for (byte[] blob : blobs) {
            os.write(blob);
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream ws = new DataOutputStream(whole);
        ws.writeInt(rest.size());
        rest.writeTo(ws);
        return whole.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
        }
    }
}
