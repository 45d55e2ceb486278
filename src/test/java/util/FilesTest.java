/*
 * Round-trips data through the util file helpers. An image is written as text and read back,
 * matrices are paged to a folder and overwritten in place, and a string with a newline, a tab and
 * a non-ASCII character goes through a file.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Random;

import matrix.Matrix;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FilesTest{
	@TempDir Path dir;

	@Test
	public void imageTextRoundTrip() throws Exception{
		BufferedImage im = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < 6; i++)
			im.setRGB(i % 3, i / 3, i * 0x2f0b31);
		File f = dir.resolve("im.txt").toFile();
		// The round trip must also work when no comment is given.
		for(String comment : new String[]{"made by a test", null}){
			ImageUtil.toText(im, f, comment);
			BufferedImage back = ImageUtil.toImage(f);
			assertEquals(3, back.getWidth());
			assertEquals(2, back.getHeight());
			for(int i = 0; i < 6; i++)
				assertEquals(im.getRGB(i % 3, i / 3), back.getRGB(i % 3, i / 3));
		}
	}

	@Test
	public void matrixPagefile() throws Exception{
		File folder = dir.resolve("pages").toFile();
		MatrixPagefile p = new MatrixPagefile(folder);
		Random r = new Random(1);
		Matrix[] m = new Matrix[3];
		for(int i = 0; i < 3; i++){
			m[i] = Matrix.rand(2 + i, 3 - i, 1, r);
			m[i].dw = Matrix.rand(2 + i, 3 - i, 1, r).w;
		}
		// writeMatrix hands out ids in order, starting at 1.
		assertEquals(1, p.writeMatrix(m[0]));
		assertEquals(2, p.writeMatrix(m[1]));
		// Id 1 is overwritten with a matrix of a different shape, so reading id i must return m[3
		// - i]: id 1 gives m[2] and id 2 gives m[1].
		p.updateMatrix(m[2], 1);
		for(int i = 1; i < 3; i++){
			Matrix back = p.readMatrix(i), want = m[3 - i];
			assertEquals(want.rows, back.rows);
			assertEquals(want.cols, back.cols);
			assertArrayEquals(want.w, back.w);
			assertArrayEquals(want.dw, back.dw);
		}
		// An id that was never written cannot be updated.
		assertThrows(FileNotFoundException.class, () -> p.updateMatrix(m[0], 3));
		// Building a new pagefile on the same folder leaves p unable to read its old page 1.
		new MatrixPagefile(folder);
		assertThrows(FileNotFoundException.class, () -> p.readMatrix(1));
	}

	@Test
	public void textRoundTrip() throws Exception{
		String f = dir.resolve("t.txt").toString(), s = "two lines,\n\tthen 'caf\u00e9'";
		FileIO.writeAllText(f, s);
		assertEquals(s, FileIO.readAllText(f));
	}
}
