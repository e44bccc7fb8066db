/*
 * Starts, pauses and ends the game's canvas for the MIDP host, and reads packed game data from
 * bundled resources. openDataFile opens a resource whose header is a file count followed by a
 * table of 4-byte offsets. loadData then reads entries one after another from the shared stream,
 * and closeDataFile ends it. readLittleEndian decodes these headers and those of SpriteSheet.
 */
package zalbeLia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    static SkateCanvas canvas = null;
    static long key = 2306694057520465445L;

    static InputStream dataStream = null;
    static byte[] lengthBuf = new byte[4];
    static byte[] offsetTable = new byte[80];

    @Override
    public void startApp() {
        try {
            System.gc();
            // The canvas is built and its thread started only on the first start; later calls flag
            // a repaint and move runState from -1 to 0.
            if (canvas == null) {
                canvas = new SkateCanvas(this);
                canvas.setFullScreenMode(true);
                Display.getDisplay(this).setCurrent(canvas);
                new Thread(canvas).start();
            } else {
                SkateCanvas.repaintNeeded = true;
                if (SkateCanvas.runState == -1) {
                    SkateCanvas.runState = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void pauseApp() {
        if (canvas != null) {
            canvas.pauseForHost();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.clearImages();
        }
    }

    static int readLittleEndian(byte[] data, int offset, int length) {
        int result = 0;

        for (int index = length - 1; index >= 0; --index) {
            // Bytes are taken from last to first, each shifting the total up 8 bits, and a
            // negative byte gets 256 added to undo sign extension. For example, bytes 0x34, 0xFF
            // give 0xFF, then 0xFF34. A 4-byte value whose top byte is 0x80 or more wraps to a
            // negative int.
            result = (result << 8) + data[index + offset];
            if (data[index + offset] < 0) {
                result += 256;
            }
        }

        return result;
    }

    /**
     * One read may deliver fewer bytes than asked, so this reads on until length bytes are in or
     * the stream ends, and gives how many came.
     */
    static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int count = 0;
        while (count < length) {
            int n = in.read(buffer, offset + count, length - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        return count;
    }

    static void openDataFile(String path) {
        try {
            dataStream = path.getClass().getResourceAsStream(path);
            readFully(dataStream, lengthBuf, 0, 4);
            int fileCount = readLittleEndian(lengthBuf, 0, 4);
            // The table holds at most 20 offsets; a larger count throws, which is caught and
            // printed.
            readFully(dataStream, offsetTable, 0, 4 * fileCount);
        } catch (Exception e) {
            System.out.println("Fatal error in openDataFile:" + path);
        }

    }

    static void openResource(String path) {
        try {
            dataStream = path.getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Fatal error in openDataFile:" + path);
        }

    }

    static void closeDataFile() {
        try {
            if (dataStream != null) {
                dataStream.close();
            }

            // Clearing the field lets a later close call pass over the stream instead of closing
            // it twice.
            dataStream = null;
        } catch (Exception e) {
            System.out.println("Fatal error in closeDataFile");
        }

    }

    static byte[] loadData(int index, byte[] buffer, int offset) {
        try {
            // An entry's length is the gap between its offset and the next one, so the table must
            // also hold the offset at index + 1.
            int nextOffset = readLittleEndian(offsetTable, 4 * (index + 1), 4);
            int currentOffset = readLittleEndian(offsetTable, 4 * index, 4);
            int length = nextOffset - currentOffset;

            // With a caller's buffer the bytes land from offset onward, so that buffer needs room
            // for length bytes past offset.
            if (buffer == null) {
                buffer = new byte[length];
            }

            // A stream that ends early gives null, not a partly filled buffer.
            return readFully(dataStream, buffer, offset, length) != length ? null : buffer;
        } catch (Exception e) {
            System.out.println("Fatal error in LoadDate(" + index + "," + offset + ")");
            return null;
        }
    }
}
