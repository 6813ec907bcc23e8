/*
 * Packs ints into a record and unpacks them again. A writing instance collects four byte
 * big-endian ints after a leading version, and commit stores them through DataReader.writeRecord
 * under recordId. A reading instance wraps stored bytes and skips that version. Each instance only
 * writes or only reads, since its constructor sets up just out or just in.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ints written to a record, and read back from its bytes.
 * The record starts with the format version.
 */
final class DataStream
{
	private int recordId;
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;
	private DataInputStream in;

	DataStream(int recordId, int version)
	{
		this.recordId = recordId;
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		writeInt(version);
	}

	DataStream(byte[] data)
	{
		in = new DataInputStream(new ByteArrayInputStream(data));
		// Drops the version so that the first readInt returns the first stored value.
		readInt();
	}

	void writeInt(int value)
	{
		try
		{
			out.writeInt(value);
		}
		catch (IOException e)
		{
			System.out.println("writeInt(): " + e);
		}
	}

	void writeInts(int[] values, int offset, int length)
	{
		for (int i = offset; i < offset + length; i++)
		{
			writeInt(values[i]);
		}
	}

	void commit()
	{
		DataReader.writeRecord(recordId, bytes.toByteArray());
	}

	int readInt()
	{
		try
		{
			return in.readInt();
		}
		catch (IOException e)
		{
			// Past the end of the record, every read gives 0.
			return 0;
		}
	}

	void readInts(int[] values, int offset, int length)
	{
		for (int i = offset; i < offset + length; i++)
		{
			values[i] = readInt();
		}
	}
}
