package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
    private boolean encode;
    private int chunkSize;
    private int lineLength;
    private boolean breakLines;
    private byte[] buffer;
    private int bufferLength;
    private int options;
    private byte[] alphabet;
    private boolean suppressEncoding;
    private byte[] outputBuffer;
    private static final String[] strings;

    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        boolean flag = BuildFlags.active;

        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        this.chunkSize = this.encode ? 3 : 4;
        this.buffer = new byte[this.chunkSize];
        this.bufferLength = 0;
        this.lineLength = 0;
        this.suppressEncoding = false;
        this.outputBuffer = new byte[4];            // Four byte buffer for da encodin'er
        this.options = options; // Record options
        this.alphabet = AssetUtil.alphabetFor(options);
        if (Logger.count != 0) {
            BuildFlags.active = !flag;
        }
    }

    @Override
    public void write(int theByte)
            throws IOException {
        boolean flag = BuildFlags.active;
        //Check for short-circuited output
        if (this.suppressEncoding) {
            this.out.write(theByte);
            return;
        }   // end if: short-circuited

        if (this.encode) { // Encoding
            this.buffer[this.bufferLength++] = (byte) theByte;
            if (this.bufferLength < this.chunkSize) {
                return;
            }
            this.out.write(AssetUtil.encodeChunk(this.outputBuffer, this.buffer, this.chunkSize, this.options));

            this.lineLength += 4;
            if (this.breakLines && this.lineLength >= 76) {
                this.out.write('\n');
                this.lineLength = 0;
            }   // end if: end of line

            this.bufferLength = 0;
            if (!flag) {
                return;
            }
        }   // end if: encoding

        // Meaningful Base64 character? (-5 marks white space)
        if (this.alphabet[theByte & 0x7f] > -5) {
            this.buffer[this.bufferLength++] = (byte) theByte;
            if (this.bufferLength < this.chunkSize) {
                return;
            }
            int len = AssetUtil.decodeChunk(this.buffer, 0, this.outputBuffer, 0, this.options);
            this.out.write(this.outputBuffer, 0, len);

            this.bufferLength = 0;
            if (!flag) {
                return;
            }
        }   // end if: meaningful base64 character

        if (this.alphabet[theByte & 0x7f] != -5) {
            throw new IOException(strings[1]);
        }   // end if: not white space either
    }

/* ********  W R I T E   M E T H O D  ******* */


    @Override
    public void write(byte[] theBytes, int off, int len) throws IOException {
        boolean flag = BuildFlags.active;
        //Check for short-circuited output
        if (this.suppressEncoding) {
            this.out.write(theBytes, off, len);
            return;
        }   // end if: short-circuited

        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
            if (flag) {
                break;
            }
        }   // end for: each byte written

    }   // end write


    public void flushBuffer()
            throws IOException {
        if (this.bufferLength > 0) {
            if (this.encode) { // Encoding
                this.out.write(AssetUtil.encodeChunk(this.outputBuffer, this.buffer, this.bufferLength, this.options));
                this.bufferLength = 0;
                if (!BuildFlags.active) {
                    return;
                }
            }   // end if: encoding

            throw new IOException(strings[0]);
        }   // end if


    }   // end flush


    @Override
    public void close()
            throws IOException {
        //1. Ensure that pending characters are written
        flushBuffer();

        //2. Actually close the stream
        //		Base class both flushes and closes.
        super.close();

        this.buffer = null;
        this.out = null;
    }   // end close

    // Decodes the string table.
    static {
        String[] encoded = {"", ""};
        int[] key = {91, 121, 48, 114, 90};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
    }

}
