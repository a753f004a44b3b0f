/**
 * Reads values one after another from a byte array, with position as the cursor that every read
 * moves forward. It reads single bytes, little-endian integers of up to four bytes, and UTF-16LE
 * strings led by a 2-byte length that counts itself. A failed or out-of-range string read returns
 * null.
 */
public final class BitReader
{
  public byte[] data = null;
  public int position = 0;

  public BitReader(byte[] data)
  {
    this.data = data;
  }

  public final byte readByte()
  {
    return this.data[(this.position++)];
  }

  /**
   * Byte j is shifted to bit 8*j, so the bytes 0x34,0x12 give 0x1234. If fewer than count bytes
   * remain, it returns 0 and leaves position unchanged.
   */
  public final int readInt(int count)
  {
    if (this.position + count > this.data.length)
      return 0;
    int value = 0;
    for (int j = 0; j < count; j++)
      value |= (0xFF & this.data[(this.position + j)]) << (j << 3);
    this.position += count;
    return value;
  }

  public final String readString()
  {
    // The prefix counts its own two bytes, so a prefix of 10 leaves 8 text bytes, which is four
    // characters.
    return readUtf16String(readInt(2) - 2);
  }

  private String readUtf16String(int length)
  {
    try {
      if (this.position + length > this.data.length)
        return null;
      // Length of the text up to the first 16-bit zero terminator
      int textLength = 0;
      for (int j = 0; j < length; j += 2)
      {
        if (this.position + j + 1 > this.data.length)
          break;
        if ((this.data[(this.position + j)] == 0) && (this.data[(this.position + j + 1)] == 0))
          break;
        textLength += 2;
      }
      if (textLength == 0)
      {
        this.position += length;
        return null;
      }

      StringBuffer buffer = new StringBuffer();
      int index = 0;
      while (index < textLength)
      {
        // Each odd index joins the low byte before it with its own high byte into one char.
        if (index % 2 != 0)
        {
          int hiIndex = index + this.position;
          buffer.append((char)((0xFF & this.data[(hiIndex - 1)]) | ((0xFF & this.data[hiIndex]) << 8)));
        }
        index++;
      }
      String result = buffer.toString();
      this.position += length;
      return result; } catch (Exception e) {
      e.printStackTrace(); }
    return null;
  }
}
