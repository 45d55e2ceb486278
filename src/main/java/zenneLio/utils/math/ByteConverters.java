/*
 * Converts ints and doubles to and from 4- and 8-byte arrays in ByteBuffer's default big-endian
 * order, the format Matrix and NeuralNetwork files use.
 */
package zenneLio.utils.math;

import java.nio.ByteBuffer;

/** Big-endian conversions between numbers and their bytes. */
public class ByteConverters{
	
	public static byte[] intToBytes(int i){
		return ByteBuffer.allocate(4).putInt(i).array();
	}
	
	public static int bytesToInt(byte[] bytes){
		// Reads the first four bytes; a shorter array throws BufferUnderflowException.
		return ByteBuffer.wrap(bytes).getInt();
	}
	
	public static byte[] doubleToBytes(double d){
		return ByteBuffer.allocate(8).putDouble(d).array();
	}
	
	public static double bytesToDouble(byte[] bytes){
		return ByteBuffer.wrap(bytes).getDouble();
	}
}
