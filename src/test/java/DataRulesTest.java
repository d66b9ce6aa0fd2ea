import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Rules the jobs rest on that need no MIDlet: strings, saved values, .zim images, rects. */
public class DataRulesTest {
	@Test
	public void stringTableSplitsLinesAndEmptiesTheRest() {
		StringTable.load(new ByteArrayInputStream("old\nold\nold\nold".getBytes()));
		StringTable.load(new ByteArrayInputStream("A\r\nB|C\nD".getBytes()));
		assertEquals("A", StringTable.getString(0));
		assertEquals("B\nC", StringTable.getString(1));
		assertEquals("D", StringTable.getString(2));
		assertEquals("", StringTable.getString(3));
		assertEquals("", StringTable.getString(201));
	}

	@Test
	public void dataUtilReadsBackWhatItWrites() {
		byte[] b = new byte[24];
		DataUtil.writeShort(b, 0, -2);
		assertEquals(-1, b[0]);
		assertEquals(-2, b[1]);
		assertEquals(-2, DataUtil.readShort(b, 0));
		DataUtil.writeShort(b, 2, 40000);
		assertEquals(40000 - 65536, DataUtil.readShort(b, 2));
		DataUtil.writeInt(b, 4, -123456789);
		assertEquals(-123456789, DataUtil.readInt(b, 4));
		DataUtil.writeInt(b, 8, 0x1234ABCD);
		assertEquals(0x1234ABCD, DataUtil.readInt(b, 8));
		TextBuffer s = new TextBuffer();
		s.set("A\u00e9\u8001");
		assertEquals(7, DataUtil.writeString(b, 12, s));
		assertEquals(3, b[12]);
		TextBuffer back = new TextBuffer();
		back.set("junk");
		assertEquals(7, DataUtil.readString(b, 12, back));
		assertEquals("A\u00e9\u8001", back.toString());
	}

	/** Packs value,width pairs most significant bit first, padding the last byte with zeros. */
	private static byte[] bits(int... vw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int acc = 0, n = 0;
		for (int i = 0; i < vw.length; i += 2) {
			for (int b = vw[i + 1] - 1; b >= 0; b--) {
				acc = acc << 1 | (vw[i] >> b & 1);
				if (++n == 8) {
					out.write(acc);
					acc = n = 0;
				}
			}
		}
		if (n > 0) {
			out.write(acc << (8 - n));
		}
		return out.toByteArray();
	}

	@Test
	public void textureDecodesRawAndCodedBlocksCopyRunsAndPalette() throws Exception {
		byte[] literals = bits(6, 3, 1, 8, 0, 8, 1, 8, // raw block of 2 bytes: 0 1
				1, 3, 2, 3, 3, 8, 1, 3, 1, 1, 1, 8, // coded: type 1, distBits 2, 4 symbols, codeLen 2, base 1
				0, 1, 1, 2, // prefix 0: slot 0, value 1 + 1 = 2
				2, 2, 0, 1, 0, 2, // prefix 10, 1 type bit: slot 1, value 0 + 1 = 1
				3, 2, 1, 2, 2, 2, // prefix 11, 2 dist bits: slot 4, value 2 + 1 = 3
				0, 1, // slot 0 again: 2, its value is not read twice
				7, 3);
		byte[] code = bits(3, 5, 2, 5, 2, 5, 0, 1, // lenWidth 3, distWidth 2, countWidth 2
				0, 1, 5, 3, // 6 literals: 0 1 2 1 3 2
				1, 1, 0, 2, 1, 2, // copy 2 of the last byte: 2 2
				1, 1, 3, 2, 3, 2); // copy 4 from 3 back: 3 2 2 2
		ByteArrayOutputStream zim = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(zim);
		d.writeInt(0);
		d.writeByte(3);
		for (int argb : new int[] { 0xFFFF00FF, 0xFF112233, 0x7FAABBCC, 0x80FFFFFF }) {
			d.writeInt(argb);
		}
		d.writeShort(4);
		d.writeShort(3);
		d.writeInt(12);
		d.writeInt(literals.length);
		d.write(literals);
		d.write(bits(6, 3, 3, 8, code[0], 8, code[1], 8, code[2], 8, code[3], 8, 7, 3));
		TextureLoader.names.addElement("/test.png");
		TextureLoader.textureData.addElement(zim.toByteArray());
		int[][] swap = { { 0x999999, 0 }, { 0x112233, 0x445566 } };

		// 4444: magenta loses its alpha, 0x112233 is swapped, alpha keeps its top four bits
		short[] px = TextureLoader.loadTexture("/test.png", swap, null, 4444);
		assertEquals(4, TextureLoader.textureWidth);
		assertEquals(3, TextureLoader.textureHeight);
		short m = 0x0F0F, s = (short) 0xF456, h = 0x7ABC, w = (short) 0x8FFF;
		assertArrayEquals(new short[] { m, s, h, s, w, h, h, h, w, h, h, h }, px);

		// 1555 into a given buffer: one alpha bit, set from alpha 128 up
		short[] given = new short[12];
		assertSame(given, TextureLoader.loadTexture("/test.png", swap, given, 1555));
		m = 0x7C1F;
		s = (short) 0xA14C;
		h = 0x56F9;
		w = (short) 0xFFFF;
		assertArrayEquals(new short[] { m, s, h, s, w, h, h, h, w, h, h, h }, given);
	}

	@Test
	public void rectGridIntersectionsAndInclusiveEdges() {
		Rect r = new Rect(100, 200, 300, 600);
		Point p = new Point();
		r.cellCenter(0, p);
		assertEquals(149, p.x);
		assertEquals(298, p.y);
		r.cellCenter(8, p);
		assertEquals(349, p.x);
		assertEquals(699, p.y);
		for (int i = 0; i < 9; i++) {
			r.cellCenter(i, p);
			assertEquals(i, r.cellIndex(p.x, p.y));
		}
		assertEquals(0, r.cellIndex(100, 200));
		assertEquals(8, r.cellIndex(r.getRight(), r.getBottom()));

		r.setEdges(2, 3, 5, 7);
		assertEquals(4, r.width);
		assertEquals(5, r.height);
		assertTrue(r.contains(5, 7));
		assertFalse(r.contains(6, 7));
		Rect a = new Rect(0, 0, 10, 10);
		a.intersect(new Rect(9, 9, 10, 10)); // shares one corner pixel
		assertEquals(9, a.x);
		assertEquals(1, a.width);
		assertEquals(1, a.height);
		a.intersectBounds(20, 20, 30, 30);
		assertTrue(a.isEmpty());

		MovingObject o = new MovingObject();
		o.court = new Rect(10, 20, 30, 40);
		o.setPosition(5, 100, 0);
		o.clampToCourt();
		assertEquals(10, o.posX);
		assertEquals(59, o.posY);
		o.setPosition(40, 25, 0);
		o.clampToCourt();
		assertEquals(39, o.posX);
		assertEquals(25, o.posY);
	}
}
