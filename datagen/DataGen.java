import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the program's data assets in their plainest working form, in the formats that the
 * loaders read (big-endian; strings as a u16 byte length and the bytes).
 * Run by the build: java -cp target/classes datagen/DataGen.java target/assets
 */
public class DataGen {
	static File out;

	public static void main(String[] args) throws Exception {
		out = new File(args[0]);
		out.mkdirs();
		writeNls();
	}

	/** "nls": the localized string keys; English needs no table, so there are none. */
	static void writeNls() throws IOException {
		Data d = new Data();
		d.writeShort(0);
		d.save("nls");
	}

	static class Data extends DataOutputStream {
		Data() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		void save(String name) throws IOException {
			try (FileOutputStream f = new FileOutputStream(new File(DataGen.out, name))) {
				f.write(bytes());
			}
		}
	}
}
