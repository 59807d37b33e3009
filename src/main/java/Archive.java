import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A numbered set of resources: entry i is the classpath resource "/" + letter + i, with no
 * extension and no pack format. Images are decoded on demand and cached; data entries are handed
 * out whole as in-memory streams.
 */
public final class Archive {
    private char letter;
    private Image[] cache;
    private int preload;
    private int next;
    private DataInputStream stream;

    /** count sizes the image cache; preload is how many entries load() decodes up front. */
    public Archive(char letter, int count, int preload) {
        this.letter = letter;
        this.cache = new Image[count];
        this.preload = preload;
    }

    /** The next image in order: entry 0, then 1, and so on. */
    public Image readImage() throws Exception {
        // The counter advances before the read, so a missing or bad entry is skipped and the next
        // call moves on to the entry after it.
        byte[] b = bytes(this.next++);
        return Image.createImage(b, 0, b.length);
    }

    public void close() {
        closeStream();
        clear();
        // Resetting next makes readImage start again at entry 0.
        this.next = 0;
    }

    public void load() {
        for (int i = 0; i < this.preload; i++) {
            getImage(i);
        }
    }

    /** Entry i decoded once and cached (if it fits the cache); null if it is missing or bad. */
    public Image getImage(int i) {
        // An index outside the cache is still read and decoded, just never kept.
        boolean cached = i >= 0 && i < this.cache.length;
        if (cached && this.cache[i] != null) {
            return this.cache[i];
        }
        Image img = null;
        try {
            byte[] b = bytes(i);
            img = Image.createImage(b, 0, b.length);
        } catch (Exception e) {
        }
        // A failed decode is stored as null, so the next call for that entry tries again.
        if (cached) {
            this.cache[i] = img;
        }
        return img;
    }

    public void clear() {
        for (int i = 0; i < this.cache.length; i++) {
            this.cache[i] = null;
        }
    }

    /** The whole of entry i as a stream (empty if the entry is missing); replaces any open one. */
    public DataInputStream openStream(int i) {
        closeStream();
        byte[] b;
        try {
            b = bytes(i);
        } catch (Exception e) {
            // Readers then hit end of stream at once instead of getting null.
            b = new byte[0];
        }
        this.stream = new DataInputStream(new ByteArrayInputStream(b));
        return this.stream;
    }

    public void closeStream() {
        // Only the reference is dropped; a ByteArrayInputStream holds nothing that needs closing.
        this.stream = null;
    }

    /** Reads entry i fully, since one read() may return only part of a resource. */
    private byte[] bytes(int i) throws Exception {
        // StringBuffer, as CLDC has no StringBuilder for "+" to compile to.
        String name = new StringBuffer().append('/').append(this.letter).append(i).toString();
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // read(buf) returns -1 at the end and never 0 for a non-empty buffer, so this stops only
        // at the end.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
