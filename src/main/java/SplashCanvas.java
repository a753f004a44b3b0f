/*
 * Shows a centred splash image for about two seconds, then starts the main game through the
 * MIDlet. The image comes from an encrypted resource: readEncrypted builds a 16-byte key, and
 * decodeBlob hashes a header salt with it using the SHA-1 methods to key the RC4 methods,
 * decrypts, checks a SHA-1 tag and returns the payload. Both primitives keep their state in
 * instance fields, so each hash must begin with resetSha1 and each cipher run with
 * initKeySchedule. A thread started by start2 repaints each frame and finally calls launchMain.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    private int frameDelay;
    private long totalDuration;
    private long elapsed;
    /**
     * Static so nonCanvasCurrent and launchMain can reach the MIDlet; only the MIDlet-taking
     * constructor sets it.
     */
    public static MIDlet midlet;
    private Image splashImage;
    /**
     * Format byte that must equal the first byte of any blob decodeBlob accepts.
     */
    private byte version = 2;
    private final byte[] sbox = new byte[0x100];
    private int streamI;
    private int streamJ;
    private int hash0;
    private int hash1;
    private int hash2;
    private int hash3;
    private int hash4;
    /**
     * Counts hashed bits, not bytes: sha1Block adds 512 for each 64-byte block.
     */
    private long byteCount;
    private int bufferLength;
    /**
     * Holds pending input shorter than 64 bytes; sha1Finish sets it to null, so resetSha1 must run
     * before the next hash.
     */
    private byte[] block;
    private int[] schedule;

    public SplashCanvas(){

    }

    public SplashCanvas(MIDlet midlet){
        frameDelay = 50;
        totalDuration = 2000;
        elapsed = 0;
        SplashCanvas.midlet = midlet;
        loadImage();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Returns the current displayable only when there is one and it is not a splash canvas,
     * otherwise null; needs midlet set by the constructor.
     */
    public static Displayable nonCanvasCurrent(){
        return (Display.getDisplay(midlet).getCurrent() == null) ? null :
                (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) ? null :
                Display.getDisplay(midlet).getCurrent();
    }

    public final void start2(){
        Thread t = new Thread(this);
        t.start();
    }

    public final void run(){
        // elapsed only grows while the canvas is shown, so time spent hidden does not count toward
        // the two seconds.
        while(elapsed <= totalDuration){
            if(isShown()){
                long startTime = System.currentTimeMillis();
                advanceKey();
                repaint();
                serviceRepaints();
                int spent = (int)(System.currentTimeMillis() - startTime);
                // A frame that took under 50 ms adds only its sleep time, a slower one adds 50;
                // with instant frames elapsed hits 2000 after 40 frames and the loop ends after
                // the 41st, at 2050.
                if(spent < frameDelay){
                    try { Thread.sleep(frameDelay - spent); }
                    catch(Exception ex){}
                    elapsed += (long)(frameDelay - spent);
                } else {
                    elapsed += (long)frameDelay;
                }
            }
        }
        onStop();
        // Exceptions from starting the main screen are ignored and the thread ends.
        try {
            launchMain();
        } catch(Exception ex){}
    }

    private final void onStop(){

    }

    private final void loadImage(){
        try {
            // A String instance supplies the class whose getResourceAsStream opens the resource; a
            // null result from readEncrypted makes the next line throw, and the catch ends the
            // MIDlet.
            InputStream is = unscramble("").getClass().getResourceAsStream(unscramble(resourceNames[0]));
            byte[] data = readEncrypted(is);
            splashImage = Image.createImage(data, 0, data.length);
        } catch(Exception ex){
            ex.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    public final byte[] readEncrypted(InputStream is){
        byte[] buffer = new byte[1024];
        int n;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Reads until read returns 0 or -1, so the whole resource is in memory before
            // decryption.
            while((n = is.read(buffer)) > 0){
                os.write(buffer, 0, n);
            }
            // Key bytes 0-7 come from the third name and 8-15 from the second; any exception here
            // or in decodeBlob makes this return null.
            byte[] key = new byte[16];
            System.arraycopy(unscramble(resourceNames[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(unscramble(resourceNames[1]).getBytes(), 0, key, 8, 8);
            return decodeBlob(key, os.toByteArray());
        } catch(Exception ex){
            return null;
        }
    }

    private int keyIndex = 0;
    private final void advanceKey(){
        // Each of the first 20 frames rewrites one keyTable entry: its low 16 bits, passed as one
        // character through unscramble at position 0, come back one lower modulo 65536; later
        // frames only advance the counter.
        if(keyIndex < 20){
            keyTable[keyIndex] = unscramble(new StringBuffer().append("").append((char)keyTable[keyIndex]).toString()).charAt(0);
        }
        keyIndex++;
    }

    public final void launchMain() throws Exception {
        ((MainMidlet)midlet).initialize();
        ((MainMidlet)midlet).showScreen();
    }

    protected final void paint(Graphics g){
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if(splashImage != null){
            g.drawImage(splashImage, getWidth()/2, getHeight()/2, 3);
        }
    }

    private final byte[] decodeBlob(byte[] key, byte[] blob){
        int blobLen = blob.length;
        // 36 bytes is the least a valid blob can hold: 8-byte header, 4-byte length, 4-byte marker
        // and 20-byte tag.
        if(blobLen < 36 || blob[0] != version){
            throw new IllegalArgumentException();
        } else {
            resetSha1();
            // The RC4 key is the SHA-1 of header bytes 1-7 plus the 16-byte key, so one key gives
            // a different keystream for each header.
            sha1Update(blob, 1, 7);
            sha1Update(key, 0, key.length);
            initKeySchedule(sha1Digest());
            byte[] plain = new byte[blobLen - 8];
            rc4Crypt(blob, 8, plain, 0, blobLen - 8);
            resetSha1();
            // The tag covers the 8 header bytes and the plaintext before its last 20 bytes; for a
            // 136-byte blob plain is 128 bytes, bytes 0-107 are hashed and 108-127 must match the
            // digest.
            sha1Update(blob, 0, 8);
            sha1Update(plain, 0, blobLen - 28);
            byte[] computedHash = sha1Digest();
            for(int i = 0; i < 20; i++){
                if(computedHash[i] != plain[(blobLen - 28) + i]){
                    throw new IllegalArgumentException();
                }
            }
            // The stored length sizes the result while the copy takes plain bytes 8 up to the tag,
            // 100 bytes in the 136-byte example; a larger stored length leaves zeros at the end, a
            // smaller one makes arraycopy throw.
            int _blobLen = readBigEndianInt(plain, 0);
            int decryptedValueChecker = readBigEndianInt(plain, 4);
            byte[] decryptedBytes = new byte[_blobLen];
            // The second word must be all one bits as a further check after the tag.
            if(decryptedValueChecker != -1){
                throw new IllegalArgumentException();
            } else {
                System.arraycopy(plain, 8, decryptedBytes, 0, blobLen - 36);
                return decryptedBytes;
            }
        }
    }

    private final void initKeySchedule(byte[] key){
        int i = 0;
        for(;i < 256; i++){
            sbox[i] = (byte)i;
        }
        int j = 0, jk = 0;
        for(;jk < 256; jk++){
            int last = j;
            // Masking the sum with 0xff keeps j in 0-255 even though table and key bytes are
            // signed.
            j = (last + sbox[jk] + key[jk % key.length] & 0xff);
            byte aux = sbox[jk];
            sbox[jk] = sbox[j];
            sbox[j] = aux;
        }
        // Resetting the stream positions makes each new key start its keystream from the
        // beginning.
        streamI = 0;
        streamJ = 0;
    }

    private final void rc4Transform(byte[] buffer, int off, int len){
        // Passes one buffer as both input and output; since XOR undoes itself, this encrypts or
        // decrypts in place.
        rc4Crypt(buffer, off, buffer, off, len);
    }

    private final void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len){
        int i = streamI;
        int j = streamJ;
        for(int k = 0; k < len; k++){
            i = i + 1 & 0xff;
            j = j + sbox[i] & 0xff;
            byte aux = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = aux;
            out[outOff + k] = (byte)(in[inOff + k] ^ sbox[sbox[i] + sbox[j] & 0xff]);
        }
        // Storing i and j back lets a later call continue the same keystream.
        streamI = i;
        streamJ = j;
    }

    private final void resetSha1(){
        // Standard SHA-1 starting values; block and schedule are recreated because sha1Finish
        // releases them.
        hash0 = 0x67452301;
        hash1 = 0xefcdab89;
        hash2 = 0x98badcfe;
        hash3 = 0x10325476;
        hash4 = 0;
        byteCount = 0;
        bufferLength = 0;
        hash4 = 0xc3d2e1f0;
        block = new byte[64];
        schedule = new int[80];
    }

    private final void sha1Update(byte[] input, int offset, int length){
        // A partly filled block is completed first, full 64-byte chunks are then hashed straight
        // from input and the rest is buffered; in decodeBlob, 7 header bytes then 16 key bytes
        // leave 23 buffered and no block hashed until sha1Finish.
        int bytesLeft = block.length - bufferLength;
        if(bufferLength > 0 && length >= bytesLeft){
            System.arraycopy(input, offset, block, bufferLength, bytesLeft);
            sha1Block(block, 0);
            bufferLength = 0;
            offset += bytesLeft;
            length -= bytesLeft;
        }
        for(;;){
            if(length < block.length){
                System.arraycopy(input, offset, block, bufferLength, length);
                bufferLength += length;
                break;
            }
            sha1Block(input, offset);
            offset += 64;
            length -= 64;
        }
    }

    private final byte[] sha1Digest(){
        byte[] out = new byte[20];
        sha1Finish(out, 0);
        return out;
    }

    private final void sha1Finish(byte[] output, int offset){
        // block is null after a finished hash, so a second call skips padding and writes the same
        // digest again.
        if(block != null){
            int i = bufferLength;
            // byteCount already counts bits, so only the buffered bytes are turned into bits by
            // the shift of 3.
            long totalBits = byteCount + ((long)bufferLength << 3);
            // Appends the 0x80 padding byte; past 56 used bytes the length no longer fits, so an
            // extra zero-filled block goes first. With 23 buffered bytes, i becomes 24, bytes
            // 24-55 are zeroed and the length, 184 bits, fills bytes 56-63.
            block[i++] = (byte)-128;
            if(i > 56){
                for(; i < 64; i++){
                    block[i] = 0;
                }
                sha1Block(block, 0);
                i = 0;
            }
            for(; i < 56; i++){
                block[i] = 0;
            }
            putInt(block, 56, (int)(totalBits >> 32));
            putInt(block, 60, (int)totalBits);
            sha1Block(block, 0);
            block = null;
            schedule = null;
        }
        putInt(output, offset, hash0);
        putInt(output, offset + 4, hash1);
        putInt(output, offset + 8, hash2);
        putInt(output, offset + 12, hash3);
        putInt(output, offset + 16, hash4);
    }

    private final void sha1Block(byte[] b, int off){
        int[] x = schedule;
        for(int i = 0; i < 16; i++){
            // Builds sixteen big-endian words; the first byte needs no mask because shifting by 24
            // drops its sign-extended bits.
            x[i] = b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
            off += 4;
        }

        for(int i = 16; i < 80; i++){
            int xor = x[i - 3] ^ x[i - 8] ^ x[i - 14] ^ x[i - 16];
            // Expands to 80 words, each the XOR of four earlier words rotated left by one.
            x[i] = xor << 1 | xor >>> 31;
        }

        int h0 = hash0;
        int h1 = hash1;
        int h2 = hash2;
        int h3 = hash3;
        int h4 = hash4;

        int i = 0;
        for(; i < 20; i++){
            // Rounds 0-19 use the choose function; every stage shifts the five working values
            // along and rotates h1 left by 30.
            int n = (h0 << 5 | h0 >>> 27) + (h1 & h2 | ~h1 & h3) + h4 + x[i] + 0x5a827999;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = n;
        }
        for(; i < 40; i++){
            int n = (h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3) + h4 + x[i] + 0x6ed9eba1;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = n;
        }
        for(; i < 60; i++){
            // Rounds 40-59 use the majority function.
            int n = (h0 << 5 | h0 >>> 27) + (h1 & h2 | h1 & h3 | h2 & h3) + h4 + x[i] + 0x8f1bbcdc;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = n;
        }
        for(; i < 80; i++){
            int n = (h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3) + h4 + x[i] + 0xca62c1d6;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = n;
        }

        // Adds this block's result into the running hash, wrapping modulo 2^32.
        hash0 += h0;
        hash1 += h1;
        hash2 += h2;
        hash3 += h3;
        hash4 += h4;
        byteCount += 512;
    }

    private static int readBigEndianInt(byte[] buf, int offset){
        // Masking each byte before shifting stops sign extension from setting higher bits.
        return (buf[offset] & 0xFF) << 24 | (buf[offset + 1] & 0xFF) << 16 |
                (buf[offset + 2] & 0xFF) << 8 | buf[offset + 3] & 0xFF;
    }

    private static void putInt(byte[] buf, int offset, int value){
        buf[offset] = (byte)(value >>> 24);
        buf[offset + 1] = (byte)(value >>> 16);
        buf[offset + 2] = (byte)(value >>> 8);
        buf[offset + 3] = (byte)value;
    }

    /**
     * Rewritten by advanceKey during the splash frames; being static, it is shared by every
     * instance.
     */
    public static int[] keyTable = new int[]{
            -2037490363, 594792180, -1825990159, -371935739, -1527818940, 449574890, -1712195956, -872944931, 1942942944, -1241153844,
            -1806203192, 805203005, -135602702, -1807248599, -1241153844, -1825990159, 15324342, -132185879, 37173824, -186612082
    };

    /**
     * Built when the class loads, so xorDecode prints its line three times before any instance
     * exists.
     */
    private static String[] resourceNames = new String[]{
            xorDecode(""), xorDecode(""), xorDecode("")
    };

    // XOR-decodes a string with a repeating five-value key, then prints a marker line
    private static String xorDecode(String s){
        char[] c = s.toCharArray();
        for(int i = 0; i < c.length; i++){
            int k;
            // The key repeats every five characters, so character 7 uses the same value as
            // character 2.
            switch(i % 5){
                case 0: k = 48; break;
                case 1: k = 105; break;
                case 2: k = 50; break;
                case 3: k = 80; break;
                default: k = 53; break;
            }
            c[i] = (char)(c[i] ^ k);
        }
        String decoded = new String(c);
        System.out.println("good");
        return decoded;
    }

    public static String unscramble(String arg){
        char[] c = new char[arg.length()];
        arg.getChars(0, arg.length(), c, 0);
        char b = 0;
        for(int i = 0; i < c.length; i++){
            // Subtracts one from each character, then XORs it with its position, because minus
            // binds tighter than XOR: 'B' at position 2 becomes 65 ^ 2 = 67, 'C'.
            c[i] = (char) (c[i] - 1 ^ b++);
        }
        return new String(c);
    }
}
