/*
 * Parses the decrypted shaders asset into a shared string blob and a program table, then returns
 * programs by name. load() must run before find(), because find() walks the programs array that
 * load() fills. Strings stay as raw bytes in one blob, each addressed by an entry with its length
 * in the high 16 bits and its offset in the low 16 bits.
 */
package mojo;

// Shader programs and their sources, loaded from the "shaders" asset by load().
// A program is linked on its first lookup through find().
public abstract class ShaderProgramBase
{
    static String stringAt(int i)
    {
        int packed = stringTable[i];
        // Example: the entry (10 << 16) | 300 gives 10 bytes from offset 300, decoded with the
        // platform default charset.
        return new String(blob, packed & 0xFFFF, packed >> 16);
    }

    public static ShaderProgram find(String name)
    {
        for(int i = 0; i < programs.length; i++)
        {
            ShaderProgram p = programs[i];

            if(Platform.safeEquals(name, p.name))
            {
                // linked is set before link() runs, so a program whose link fails is not retried
                // and keeps handle 0.
                if(!p.linked)
                {
                    p.linked = true;
                    p.link();
                }
                return p;
            }
        }

        return null;
    }

    public static void load()
    {
        ByteReader r = Platform.loadAsset("shaders");
        byte[] d = r.data;

        // Decrypts in place over the whole loaded range before any field is read.
        Manifest.decrypt(d, 0, r.limit);

        // String table: the first pass records offsets and lengths, the second copies the bytes.

        int stringCount = r.readUnsignedShort();
        stringTable = new int[stringCount];
        int blobSize = 0;

        for(int i = 0; i < stringCount; i++)
        {
            int len = r.readInt();
            // This packing holds only while each length and each running offset stay below 65536.
            stringTable[i] = (len << 16) | blobSize;
            blobSize += len;
            r.skip(len);
        }

        // Rewinds to just past the count read above, so the second pass walks the same
        // length-prefixed strings and copies their bytes.
        r.skipHeader();
        blob = new byte[blobSize];

        int blobPos = 0;
        for(int i = 0; i < stringCount; i++)
        {
            int len = r.readInt();
            r.readBytes(blob, blobPos, len);
            blobPos += len;
        }

        // Program table.

        int count = r.readShort();
        programs = new ShaderProgram[count];
        // Steps over count two-byte entries plus two more bytes, none of which load() uses.
        r.skip(count * 2 + 2);

        for(int i = 0; i < count; i++)
        {
            ShaderProgram p = new ShaderProgram();

            p.name = r.readLatin1String();
            p.vertexSourceIndex = (short)r.readShort();
            p.fragmentSourceIndex = (short)r.readShort();

            int nAttribs = r.readShort();
            p.attribNames = new String[nAttribs];
            p.attribSlots = new int[nAttribs];

            for(int j = 0; j < nAttribs; j++)
            {
                String attribName = r.readLatin1String();

                int slotAttrId = r.readUnsignedByte();
                int slotTypeId = r.readUnsignedByte();

                p.attribNames[j] = attribName;
                p.attribSlots[j] = (slotAttrId << 8) | slotTypeId;
            }

            int nUniforms = r.readShort();
            p.uniformNames = new String[nUniforms];
            p.uniformSlots = new int[nUniforms];

            for(int j = 0; j < nUniforms; j++)
            {
                String uniformName = r.readLatin1String();

                int slotAttrId = r.readUnsignedByte();
                int slotTypeId = r.readUnsignedByte();

                p.uniformNames[j] = uniformName;
                p.uniformSlots[j] = (slotAttrId << 8) | slotTypeId;
            }

            programs[i] = p;
        }

        // The reader is no longer needed once the string bytes sit in blob.
        r.release();
    }

    protected void link()
    {
    }

    private static byte[] blob;
    protected int fragmentSourceIndex;
    protected String[] attribNames;
    protected int[] attribSlots;
    protected String[] uniformNames;
    protected int[] uniformSlots;
    protected String name;
    protected int vertexSourceIndex;
    private static ShaderProgram[] programs;
    private static int[] stringTable;
    boolean linked;
}
