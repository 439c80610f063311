/*
 * Loads and caches the game's images, and queues draw commands that are later replayed onto a
 * Graphics. Single images come from /images/<name>.png through getImage. Recolored variants are
 * made by editing the PNG palette bytes and recomputing the chunk CRC before decoding. Batches go
 * into numbered sheets, either read from a packed resource or cut as regions from one image. The
 * add* methods cull against the camera position held in TileScene, write a command's fields into
 * slot writeIndex of the parallel arrays, and call pushRecord to log the slot in history.
 * drawRecord later reads one slot back by kind and issues the matching Graphics call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderQueue {
	/**
	 * Lookup table for the table-driven CRC-32 in crc32, filled once by the static initializer;
	 * entry i is the remainder of byte i after eight shift steps.
	 */
	static int[] crcTable = new int[256];
	 /**
	  * Resource base names indexed by the img* constants; getImage loads "/images/" + name +
	  * ".png" from an entry. Entries 85 to 88 repeat earlier names, but getImage never loads them
	  * by name. The array length sets the size of imageCache.
	  */
	 public static final String[] imageNames = { "arrowhead", "blockhouse", "blockhousegun", "boat", "boom1", "boom2", "box1", "box2", "car1", "car2",
			"chair", "changegun", "cp", "dialog", "enemy_0", "firehitEff", "flag1", "flag2", "grass1", "grass2", "grenade", "hand1",
			"hand2", "house1", "house2", "icon", "interface", "interface1", "interface2", "interface3", "interface4", "interface5", "interface6",
			"interface7", "item1", "item2", "item3", "jerrican", "leaf1", "leaf2", "light", "load", "loadbg", "logo", "magazine",
			"menu", "menubg", "midmenu", "monternet", "npc", "num", "open1", "open2", "open3", "over", "piping1", "piping2", "piping3",
			"piping4", "pipingshadow1", "pipingshadow2", "plane", "planefire", "point", "roadblock", "role", "role2", "roledead", "rolefire", "rolefire2",
			"rolefire2Eff", "rolefireEff", "rolestop", "roofcorner", "rooftop", "seaside", "select", "sp", "tank", "tent", "tnt", "tree",
			"tree2", "wire1", "wire2", "role", "role2", "rolestop", "roledead", "fan", "win", "hand3" };
	
	/**
	 * Image ids at or above this value address sheets rather than single images: drawImageRegion
	 * sends them to getSheetImage, which splits the id into sheet id / 200 and slot id % 200.
	 */
	public static final int pageSize = 200;
	
	/**
	 * Filled lazily by getImage; a null slot means the image is not loaded yet or its load failed,
	 * and clearImage resets one slot.
	 */
	private static Image[] imageCache;
	private static Image[] scaledCache;
	/**
	 * Up to ten sheets, each an image array created by loadImageSheet or buildSheet; getSheetImage
	 * reads them without checking that the sheet exists.
	 */
	private static Image[][] sheetImages;
	/**
	 * Values callers pass as the transform argument. drawImageRegion maps them to MIDP Sprite
	 * codes: 1 becomes 2 (horizontal mirror), 2 becomes 1 (mirror plus 180-degree turn, a vertical
	 * flip), and 3 stays 3 (180-degree turn). Any other value draws untransformed.
	 */
	public static final byte transformNone = 0;
	public static final byte transformMirror = 1;
	public static final byte transformFlip = 2;
	public static final byte transformRotate180 = 3;
	
	
	short sentinelValue = 0x7fff;

	

	/**
	 * Indices into imageNames and imageCache; each value equals the position of the matching name.
	 */
	public static final byte imgArrowhead = 0;
	public static final byte imgBlockhouse = 1;
	public static final byte imgBlockhouseGun = 2;
	public static final byte imgBoat = 3;
	public static final byte imgBoom1 = 4;
	public static final byte imgBoom2 = 5;

	public static final byte imgBox1 = 6;

	public static final byte imgBox2 = 7;
	public static final byte imgCar1 = 8;
	public static final byte imgCar2 = 9;

    public static final byte imgChair = 10;
    public static final byte imgChangeGun = 11;
    public static final byte imgCp = 12;
    public static final byte imgDialog = 13;
    public static final byte imgEnemy0 = 14;
    public static final byte imgFireHitEff = 15;
    public static final byte imgFlag1 = 16;
    public static final byte imgFlag2 = 17;
    public static final byte imgGrass1 = 18;
    public static final byte imgGrass2 = 19;
    public static final byte imgGrenade = 20;
    public static final byte imgHand1 = 21;
    public static final byte imgHand2 = 22;
    public static final byte imgHouse1 = 23;
    public static final byte imgHouse2 = 24;
    public static final byte imgIcon = 25;
    public static final byte imgInterface = 26;
    public static final byte imgInterface1 = 27;
    public static final byte imgInterface2 = 28;
    public static final byte imgInterface3 = 29;
    public static final byte imgInterface4 = 30;
    public static final byte imgInterface5 = 31;
    public static final byte imgInterface6 = 32;
    public static final byte imgInterface7 = 33;
    public static final byte imgItem1 = 34;
    public static final byte imgItem2 = 35;
    public static final byte imgItem3 = 36;
    public static final byte imgJerrican = 37;
    public static final byte imgLeaf1 = 38;
    public static final byte imgLeaf2 = 39;
    public static final byte imgLight = 40;
    public static final byte imgLoad = 41;
    public static final byte imgLoadBg = 42;
    public static final byte imgLogo = 43;
    public static final byte imgMagazine = 44;
    public static final byte imgMenu = 45;
    public static final byte imgMenuBg = 46;
    public static final byte imgMidMenu = 47;
    public static final byte imgMonternet = 48;
    public static final byte imgNpc = 49;
    public static final byte imgNum = 50;
    public static final byte imgOpen1 = 51;
    public static final byte imgOpen2 = 52;
    public static final byte imgOpen3 = 53;
    public static final byte imgOver = 54;
    public static final byte imgPiping1 = 55;
    public static final byte imgPiping2 = 56;
    public static final byte imgPiping3 = 57;
    public static final byte imgPiping4 = 58;
    public static final byte imgPipingShadow1 = 59;
    public static final byte imgPipingShadow2 = 60;
    public static final byte imgPlane = 61;
    public static final byte imgPlaneFire = 62;
    public static final byte imgPoint = 63;
    public static final byte imgRoadblock = 64;
    public static final byte imgRole = 65;
    public static final byte imgRole2 = 66;
    public static final byte imgRoleDead = 67;
    public static final byte imgRoleFire = 68;
    public static final byte imgRoleFire2 = 69;
    public static final byte imgRoleFire2Eff = 70;
    public static final byte imgRoleFireEff = 71;
    public static final byte imgRoleStop = 72;
    public static final byte imgRoofCorner = 73;
    public static final byte imgRooftop = 74;
    public static final byte imgSeaside = 75;
    public static final byte imgSelect = 76;
    public static final byte imgSp = 77;
    public static final byte imgTank = 78;
    public static final byte imgTent = 79;
    public static final byte imgTnt = 80;
    public static final byte imgTree = 81;
    public static final byte imgTree2 = 82;
    public static final byte imgWire1 = 83;
    public static final byte imgWire2 = 84;
    /**
     * These four are recolored copies: getImage builds them from 65, 66, 72 and 67 by rewriting
     * palette entries with palette 0.
     */
    public static final byte imgRoleAlt = 85;
    public static final byte imgRole2Alt = 86;
    public static final byte imgRoleStopAlt = 87;
    public static final byte imgRoleDeadAlt = 88;
    public static final byte imgFan = 89;
    public static final byte imgWin = 90;
    public static final byte imgHand3 = 91;
    
	/**
	 * 20 is Graphics.TOP | LEFT (16 | 4) and 36 is BOTTOM | LEFT (32 | 4). isVisibleInMode culls
	 * only these two anchors, and the rect, round-rect and arc records move y up by the height for
	 * any anchor other than 20.
	 */
	public static final int modeTopAnchor = 20;
	public static final int modeBottomAnchor = 36;

	static 
	{
		// Each byte value is shifted right eight times, XORing in the reflected polynomial
		// 0xedb88320 whenever the low bit is set. This gives the standard CRC-32 table that PNG
		// chunk checksums use.
		for (int i = 0; i < 256; i++) {
			int c = i;
			int k = 8;
			while (--k >= 0) {
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[i] = c;
		}
		// Both caches are sized to imageNames so every img* index has a slot; all ten sheet slots
		// start null until a sheet is loaded or built.
		imageCache = new Image[imageNames.length];
		scaledCache = new Image[imageNames.length];
		sheetImages = new Image[10][];
	}

	/**
	 * True when the point lies inside a box around the camera: from 40 pixels left of and above
	 * it, out to 260 to the right and 350 below. That is the 240x320 screen plus 20 and 30 pixels
	 * extra. Example: cameraX 100 accepts x from 60 to 360.
	 */
	public static boolean isNearCamera(int x, int y) {
		if (x < TileScene.cameraX - 40 || x > TileScene.cameraX + 240 + 20 || y < TileScene.cameraY - 40 || y > TileScene.cameraY + 320 + 30) {
			return false;
		}
		return true;
	}


    /**
     * Rewrites colors of a PNG's PLTE chunk in place, then recomputes that chunk's CRC so
     * Image.createImage still accepts the bytes. It assumes PLTE directly follows the IHDR chunk.
     * Only palette 0 has a color mapping; any other value changes no colors, though the CRC is
     * still rewritten. An exception, such as an index past the array for a differently laid-out
     * PNG, is printed and leaves data possibly half patched.
     */
    private static void patchPaletteChecksum(byte[] data, int palette) {
		try {
		    //////////////////PLTE 块长度字段的偏移量（8 字节文件头 + 25 字节 IHDR 块）
			int offset = 33;

			// 从PNG字节数组中提取调色板数据的大小。PNG的调色板数据在文件中存储为一个长度+数据的格式。这个长度是以字节为单位的，而且是一个32位的无符号整数
			int paletteLength = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
					| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
			// Step over the 4-byte length and the 4-byte chunk type, so offset 41 points at the
			// first RGB triple.
			offset += 8;

		    //////////////////找出需要替换的调色板项
			for (int i = offset; i < offset + paletteLength; i += 3) {
				// One palette entry assembled as 0xRRGGBB; entries are 3 bytes each, so a length
				// of 48 covers 16 entries.
				int rgb = ((data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8 | data[i + 2] & 0xff) & 0xffffff;
				int newRgb = rgb;
				switch(palette)
				{
				// Palette 0 swaps seven specific colors for others; any color not listed keeps its
				// value.
				case 0: 
				switch (rgb) {
				case 3750168:
					newRgb = 2500393;
					break;
				case 3822874:
					newRgb = 2701124;
					break;
				case 7369529:
					newRgb = 2832961;
					break;
				case 7901192:
					newRgb = 2635582;
					break;
				case 9805123:
					newRgb = 7639737;
					break;
				case 13087319:
					newRgb = 9609136;
					break;
				case 16379049:
					newRgb = 15792632;
					break;
				default:
					break;
				}
				break;
				default:
					break;
				}
				// Only changed entries are written back. Shifting left and then arithmetically
				// right isolates a byte: for 0x123456, (v << 8 >> 16) & 0xff is 0x34 and (v << 16
				// >> 16) & 0xff is 0x56.
				if (newRgb != rgb) {
					data[i] = (byte) ((newRgb >> 16) & 0x0000ff);
					data[i + 1] = (byte) ((newRgb << 8 >> 16) & 0x0000ff);
					data[i + 2] = (byte) ((newRgb << 16 >> 16) & 0x0000ff);

				}
			}

			// CRC (Cyclic Redundancy Check) 循环冗余校验 的值也被更新了，确保了PNG文件的完整性
			int crcPos = 41 + paletteLength;
			// The chunk CRC covers the type bytes and the data, from offset 37 up to crcPos (4 +
			// paletteLength bytes). It is stored big-endian right after the data.
			long crc = crc32(data, 37, crcPos - 37);
			data[crcPos] = (byte) ((crc >>> 24) & 0xff);
			data[crcPos + 1] = (byte) ((crc >>> 16) & 0xff);
			data[crcPos + 2] = (byte) ((crc >>> 8) & 0xff);
			data[crcPos + 3] = (byte) (crc & 0xff);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts with all bits set, folds in each byte low bit first through crcTable, and inverts at
	 * the end. Masking with 0xffffffffL returns the 32-bit value as a non-negative long. A zero
	 * length returns 0.
	 */
	static long crc32(byte[] data, int offset, int length) {
		int crc = -1;
		while (--length >= 0) {
			// The data byte is sign-extended, but the & 0xff applied after the XOR keeps only the
			// low 8 bits, so the table index stays in 0..255.
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc & 0xffffffffL;
	}

	/**
	 * Reads the whole PNG for index into memory, patches its palette for the given palette id, and
	 * decodes the patched bytes. A missing resource or a decode failure reaches the caller as an
	 * exception.
	 */
	public static Image loadSprite(byte index, byte palette) throws Exception {

		InputStream in = "".getClass()
				.getResourceAsStream("/images/" + imageNames[index] + ".png");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int read;

		try {
			while ((read = in.read()) != -1) {
				out.write((byte) read);
			}
		} finally {
			// The stream is closed even when reading throws.
			in.close();
		}

		byte[] data = out.toByteArray();

		// Patching has to happen before decoding, because the Image is built from this byte array
		// and later edits to the bytes would not affect it.
		patchPaletteChecksum(data, palette);

		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Queues a filled, black, full 360-degree (0x168) arc through addShapeFull with the
	 * bottom-left anchor, so it is culled first. The y coordinate doubles as its layer. drawRecord
	 * draws it with its top at y - h.
	 */
	public static void queueArc(int x, int y, int w, int h) {
		addShapeFull((byte) 2, x, y, w, h, 0, 0x168, true,
				modeBottomAnchor, 0, y);
	}

	/**
	 * Big-endian: the first byte read becomes the high byte. The reads are not checked for the -1
	 * that read returns at end of stream.
	 */
	public static final int readInt(InputStream in) throws Exception {

		int value = 0;
		value = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();

		return value;
	}

	/**
	 * Big-endian two-byte read, truncated to short, so values above 0x7fff come back negative;
	 * toUnsignedShort reverses that.
	 */
	public static final short readShort(InputStream in) throws Exception {

		short value = 0;
		value = (short) (in.read() << 8 | in.read());

		return value;
	}
	/**
	 * names 为待截取图像文件列表
	 * 图像打包文件(imgMapPackage.dat)结构为 : 标识'A'(short) | 图片总数(short) | （单个 文件名长度（byte） |文件名）的数组 | 各个图片起止偏移量的无符号 short 数组 | 图片数据
	 * */
	public static void loadImageSheet(String[] names, int sheet) {
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(
				"/imgMapPackage.dat"));
		short count = 0;
		String[] packedNames = null;
		try {
			// The header must start with the short 'A'; otherwise, or on any read error below, the
			// method returns and sheetImages[sheet] keeps its old contents.
			if (((char) readShort(in)) != 'A') {
				System.out.println("map file format error");
				in.close();
				return;
			}
			count = readShort(in);
			packedNames = new String[count];
			// Each packed name is a length byte followed by that many UTF-8 bytes, so names are at
			// most 255 bytes.
			for (int i = 0; i < packedNames.length; i++) {
				byte[] nameBytes = new byte[in.read()];
				in.readFully(nameBytes);
				packedNames[i] = new String(nameBytes, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (Exception e2) {
			}
			return;
		}
		// The sheet is replaced only after the header has been read; slot i will receive the image
		// for names[i].
		sheetImages[sheet] = (Image[]) null;
		sheetImages[sheet] = new Image[names.length];
		int[] sortedIndices = new int[names.length];
		int[] packIndices = new int[names.length];
		// Maps each requested name to its position in the pack. A name that is not found leaves
		// position 0, the pack's first image. If packed names repeat, the last match wins.
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < packedNames.length; j++) {
				if (names[i].equals(packedNames[j])) {
					packIndices[i] = j;
					sortedIndices[i] = j;
				}
			}
		}
		// Sorts the pack positions ascending so the stream only ever moves forward; for example
		// {5, 2, 9} becomes {2, 5, 9}. i and j always differ, so the XOR swap never zeroes a
		// value.
		for (int i = 0; i < sortedIndices.length; i++) {
			for (int j = i + 1; j < sortedIndices.length; j++) {
				if (sortedIndices[i] > sortedIndices[j]) {
					sortedIndices[i] ^= sortedIndices[j];
					sortedIndices[j] ^= sortedIndices[i];
					sortedIndices[i] ^= sortedIndices[j];
				}
			}
		}
		try {
			// The offset table holds a start and end pair for every packed image, read as unsigned
			// shorts, so offsets go up to 65535. They count from the first byte after the table,
			// where position 0 begins.
			int[] offsets = new int[count << 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = toUnsignedShort(readShort(in));
			}
			int position = 0;
			for (int i = 0; i < sortedIndices.length; i++) {
				byte[] imageData = null;
				// Example: the pair (120, 300) with position at 100 skips 20 bytes and reads 180
				// bytes of image data.
				int start = offsets[(sortedIndices[i] << 1)];
				int size = offsets[(sortedIndices[i] << 1) + 1] - start;
				int gap = start - position;
				imageData = new byte[size];
				in.skipBytes(gap);
				in.readFully(imageData, 0, size);
				// The decoded image goes into the first requested slot that maps to this pack
				// position.
				for (int j = 0; j < packIndices.length; j++) {
					if (packIndices[j] == sortedIndices[i]) {
						sheetImages[sheet][j] = Image.createImage(imageData, 0, imageData.length);
						break;
					}
				}
				// The stream now sits at the end of this image's data, which is the base for the
				// next gap.
				position = size + start;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Undoes short sign extension: -1 becomes 65535, and 0 to 32767 are unchanged.
	 */
	public static int toUnsignedShort(short value) {
		int result = value;
		if (result < 0) {
			result += 65536;
		}
		return result;
	}

	/**
	 * Returns the cached image, loading it on first use: indices 85 to 88 are decoded as recolored
	 * copies through loadSprite, and every other index is loaded by name. When a load fails, the
	 * slot stays null, null is returned, and the next call tries again. The index must be below
	 * imageNames.length.
	 */
	public static Image getImage(int index) {
		Image image = imageCache[index];

		if (image == null) {
			int sourceIndex = index;

			// 85~88 为换色版本，从对应原图替换调色板得到
			if (index == 85 || index == 86 || index == 87 || index == 88) {
				switch (index) {
				case 85:
					sourceIndex = 65;
					break;
				case 86:
					sourceIndex = 66;
					break;
				case 87:
					sourceIndex = 72;
					break;
				case 88:
					sourceIndex = 67;
					break;
				}
				try {
					imageCache[index] = loadSprite((byte) sourceIndex, (byte)0);
				} catch (Exception e) {
					System.out.println("jb=" + e);
					e.printStackTrace();
				}
			}else {
				imageCache[index] = loadImageByName(imageNames[index]);
			}
			
			

			image = imageCache[index];
		}

		return image;
	}

	/**
	 * The last argument is the MIDP Sprite transform code: 2 mirrors horizontally, 1 flips
	 * vertically (mirror plus 180 degrees), and 3 turns the image 180 degrees.
	 */
	public static Image mirrorImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), 2);
	}

	public static Image flipVertical(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), 1);
	}

	public static Image rotate180Image(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(),
				image.getHeight(), 3);
	}

	/**
	 * Works only when the slot is empty: it loads the image, and for variants 1 to 3 stores the
	 * transformed copy in imageCache[index], so later getImage calls also return that copy. Once
	 * the slot is filled, variant is ignored and the cached image is returned. Variant 0 returns
	 * the plain loaded image.
	 */
	public static Image getImageVariant(int index, int variant) {
		Image image = null;
		if (imageCache[index] == null) {
			image = getImage(index);
			if (image == null) {
				return null;
			}
			switch (variant) {
			case 0:
				return image;
			case 1:
				imageCache[index] = mirrorImage(image);
				break;
			case 2:
				imageCache[index] = flipVertical(image);
				break;
			case 3:
				imageCache[index] = rotate180Image(image);
			}
		}
		return imageCache[index];
	}

	/**
	 * The sheet must already be built. Example: id 403 reads sheet 2, slot 3.
	 */
	public static Image getSheetImage(int id) {
		int sheet = id / pageSize;
		int slot = id % pageSize;
		return sheetImages[sheet][slot];
	}

	/**
	 * Returns a mutable image of the given size, which MIDP creates with all pixels white.
	 */
	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * Returns null after printing the name and stack trace when the resource cannot be loaded.
	 */
	public static Image loadImageByName(String name)
    {
        Image image = null;
		try {
			image = Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			System.out.println(name);
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Cuts each region {x, y, w, h} of one cached image into the sheet without transforming it.
	 * The source is removed from imageCache only after the loop, because every iteration calls
	 * getImage and would otherwise reload it.
	 */
	public static void buildSheet(int imageIndex, short[][] regions, int sheet) {
		sheetImages[sheet] = new Image[regions.length];
		for (int i = 0; i < regions.length; i++) {
			sheetImages[sheet][i] = Image.createImage(
					getImage(imageIndex), regions[i][0], regions[i][1],
					regions[i][2], regions[i][3], 0);
		}
		clearImage(imageIndex);
	}

	/**
	 * Reads a byte as unsigned: -1 becomes 255.
	 */
	public static int toUnsigned(byte value) {
		int result = value;
		if (result < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * Inverse of toUnsigned for 0..255: 200 becomes -56. Larger inputs wrap through the byte cast.
	 */
	public static byte toSignedByte(int value) {
		int result = value;
		if (value > 127) {
			result -= 256;
		}
		return (byte) result;
	}

	public static void clearImage(int index) {
		imageCache[index] = null;
	}

	/**
	 * Drops every cached single image and every sheet; the sheet array is replaced with ten empty
	 * slots.
	 */
	public static void clearAllImages() {
		for (int i = 0; i < imageCache.length; i++) {
			clearImage(i);
		}
		sheetImages = null;
		sheetImages = new Image[10][];
	}

    /**
     * Kind codes stored in recordKinds and switched on by drawRecord.
     */
    public static final byte recordRoundRect = 0;
    public static final byte recordRect = 1;
    public static final byte recordArc = 2;
    public static final byte recordLine = 3;
    public static final byte recordText = 4;
    public static final byte recordImage = 5;
   
    /**
     * Number of record slots. writeIndex wraps back to 0 after 399, so newer records overwrite
     * older ones.
     */
    public static final short capacity = 400;
    static short writeIndex=0;
	/**
	 * history[k] is the slot used by the k-th queued record; historyCount is the number of pushes
	 * logged so far.
	 */
	public static short[] history = new short[capacity];
	public static short historyCount = 0;

	/**
	 * Parallel per-slot arrays: the record in slot i keeps its fields at index i. A field that the
	 * record's kind does not set keeps whatever an earlier record in that slot left there.
	 */
	static short[] srcX = new short[capacity];
	static short[] srcY = new short[capacity];
	static short[] srcWidth = new short[capacity];
	static short[] srcHeight = new short[capacity];
	static short[] posX = new short[capacity];
	static short[] posY = new short[capacity];
	static short[] width = new short[capacity];
	static short[] height = new short[capacity];
	static short[] arcStart = new short[capacity];
	static short[] arcAngle = new short[capacity];
	static short[] layer = new short[capacity];
	static short[] imageId = new short[capacity];
	static int[] anchor = new int[capacity];
	static byte[] transform = new byte[capacity];
	static boolean[] filled = new boolean[capacity];
	static int[] color = new int[capacity];
	
	static String[] texts = new String[capacity];
	static byte[] recordKinds = new byte[capacity];
	
    /**
     * Layer values 0 to 15 that callers can pass as the layer or depth argument.
     */
    public static final byte depth15 = 0x000f;
    public static final byte depth14 = 0x000e;
    public static final byte depth13 = 0x000d;
    public static final byte depth12 = 0x000c;
    public static final byte depth11 = 0x000b;
    public static final byte depth10 = 0x000a;
    public static final byte depth9 = 0x0009;
    public static final byte depth8 = 0x0008;
    public static final byte depth7 = 0x0007;
    public static final byte depth6 = 0x0006;
    public static final byte depth5 = 0x0005;
    public static final byte depth4 = 0x0004;
    public static final byte depth3 = 0x0003;
    public static final byte depth2 = 0x0002;
    public static final byte depth1 = 0x0001;
    public static final byte depth0 = 0x0000;
    
    /**
     * Text records skip the visibility check, so they are always queued; width and height are not
     * set.
     */
    public static void addTextRecord(byte recordType, String text, int x, int y, int anchor, int color, int depth) {
    			
				texts[writeIndex]=text;
				recordKinds[writeIndex] = recordType;
				posX[writeIndex] = (short) x;
				posY[writeIndex] = (short) y;
				RenderQueue.anchor[writeIndex] = anchor;
				RenderQueue.color[writeIndex] = color;
				layer[writeIndex] = (short) depth;
				
				pushRecord();
			
    	
    }
    
    /**
     * The most general shape record. drawRecord uses sa and aa as the corner arc sizes for round
     * rects, and as the start angle and sweep in degrees for arcs. The record is queued only if
     * isVisibleInMode accepts it.
     */
    public static void addShapeFull(byte recordType, int x, int y, int width, int height, int sa, int aa, boolean filled, int anchor, int color, int layer) {
		
		
		if (isVisibleInMode(x, y, width, height, anchor)) {
		
			
			recordKinds[writeIndex] = recordType;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;

			RenderQueue.width[writeIndex] = (short) width;
			RenderQueue.height[writeIndex] = (short) height;
			
			arcStart[writeIndex] = (short) sa;
			arcAngle[writeIndex] = (short) aa;
			RenderQueue.filled[writeIndex] =	filled;
			
			RenderQueue.anchor[writeIndex] = anchor;
			RenderQueue.color[writeIndex] = color;
			RenderQueue.layer[writeIndex] = (short) layer;
			
			pushRecord();
		
	}
	}
    
	/**
	 * Records position, size, fill flag, anchor, color and layer, but no arc parameters; this fits
	 * recordRect.
	 */
	public static void addFilledShape(byte recordType, int x, int y, int w, int h, boolean isFilled, int anchor, int color, int layer) {
		if (isVisibleInMode(x, y, w, h, anchor)) {
					
					recordKinds[writeIndex] = recordType;
					posX[writeIndex] = (short) x;
					posY[writeIndex] = (short) y;

					width[writeIndex] = (short) w;
					height[writeIndex] = (short) h;
					
					RenderQueue.anchor[writeIndex] = anchor;
					RenderQueue.color[writeIndex] = color;
					
					RenderQueue.filled[writeIndex] = isFilled;
					
					RenderQueue.layer[writeIndex] = (short) layer;
					pushRecord();
			
		}
	}
	/**
	 * Records no fill flag and no arc values. For recordLine, drawRecord passes width and height
	 * as the line's end point.
	 */
	public static void addShape(byte recordType, int x, int y, int w, int h, int anchor, int color, int layer) {
		if (isVisibleInMode(x, y, w, h, anchor)) {
					
					recordKinds[writeIndex] = recordType;
					posX[writeIndex] = (short) x;
					posY[writeIndex] = (short) y;

					width[writeIndex] = (short) w;
					height[writeIndex] = (short) h;
					
					RenderQueue.anchor[writeIndex] = anchor;
					RenderQueue.color[writeIndex] = color;
					RenderQueue.layer[writeIndex] = (short) layer;
					pushRecord();
			
		}
	}
	
	/**
	 * Queues a whole image; the image's size, from getImage, drives both culling and the source
	 * region. The id must index imageCache, so sheet ids at or above pageSize do not fit here.
	 */
	public static void addImage(int imageId, int x, int y, int anchor, byte transform, int layer) {
		if (isVisibleInMode(x, y, getImage(imageId).getWidth(), getImage(imageId).getHeight(), anchor)) {
			RenderQueue.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			
			RenderQueue.srcX[writeIndex] = (short) 0;
			RenderQueue.srcY[writeIndex] = (short) 0;
			srcWidth[writeIndex] = (short) getImage(imageId).getWidth();
			srcHeight[writeIndex] = (short) getImage(imageId).getHeight();
			RenderQueue.anchor[writeIndex] = anchor;
			RenderQueue.transform[writeIndex] = transform;
			RenderQueue.layer[writeIndex] = (short) layer;
			recordKinds[writeIndex] = recordImage;
			
			pushRecord();
			
		}
	}

	/**
	 * Culling uses the region's size, not the full image size; the source rectangle is clipped to
	 * the image only at draw time.
	 */
	public static void addImageRegion(int imageId, int x, int y,
			int rx, int ry, int rw, int rh,
			int anchor, byte transform, int layer) {
		if (isVisibleInMode(x, y, rw, rh, anchor)) {
			RenderQueue.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			
			RenderQueue.srcX[writeIndex] = (short) rx;
			RenderQueue.srcY[writeIndex] = (short) ry;
			srcWidth[writeIndex] = (short) rw;
			srcHeight[writeIndex] = (short) rh;
			RenderQueue.anchor[writeIndex] = anchor;
			RenderQueue.transform[writeIndex] = transform;
			RenderQueue.layer[writeIndex] = (short) layer;
			
			recordKinds[writeIndex] = recordImage;
			pushRecord();
		}
	}
	
		/**
		 * region holds {x, y, w, h} as signed bytes, so any value above 127 is stored as a
		 * negative number.
		 */
		public static void addImageBytes(int imageId, int x, int y, byte[] region,
			int anchor,byte transform, int layer) {
	
		if (isVisibleInMode(x, y, region[2], region[3], anchor)) {
			RenderQueue.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			
			RenderQueue.srcX[writeIndex] = (short) region[0];
			RenderQueue.srcY[writeIndex] = (short) region[1];
			srcWidth[writeIndex] = (short) region[2];
			srcHeight[writeIndex] = (short) region[3];
			RenderQueue.anchor[writeIndex] = anchor;
			RenderQueue.transform[writeIndex] = transform;
			RenderQueue.layer[writeIndex] = (short) layer;
			
			recordKinds[writeIndex] = recordImage;
			pushRecord();
		}
	}
	/**
	 * region holds {x, y, w, h} as shorts and is copied into the slot as is.
	 */
	public static void addImageShorts(int imageId, int x, int y, short[] region,
			int anchor,byte transform, int layer) {
	
		if (isVisibleInMode(x, y, region[2], region[3], anchor)) {
			RenderQueue.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			
			RenderQueue.srcX[writeIndex] = region[0];
			RenderQueue.srcY[writeIndex] = region[1];
			srcWidth[writeIndex] = region[2];
			srcHeight[writeIndex] = region[3];
			RenderQueue.anchor[writeIndex] = anchor;
			RenderQueue.transform[writeIndex] = transform;
			RenderQueue.layer[writeIndex] = (short) layer;
			
			recordKinds[writeIndex] = recordImage;
			pushRecord();
		}
	}
	/**
	 * region holds {x, y, w, h} as ints, each truncated to short when stored.
	 */
	public static void addImageInts(int imageId, int x, int y, int[] region,
			int anchor,byte transform, int layer) {
	
		if (isVisibleInMode(x, y, region[2], region[3], anchor)) {
			RenderQueue.imageId[writeIndex] = (short) imageId;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			
			RenderQueue.srcX[writeIndex] = (short) region[0];
			RenderQueue.srcY[writeIndex] = (short) region[1];
			srcWidth[writeIndex] = (short) region[2];
			srcHeight[writeIndex] = (short) region[3];
			RenderQueue.anchor[writeIndex] = anchor;
			RenderQueue.transform[writeIndex] = transform;
			RenderQueue.layer[writeIndex] = (short) layer;
			
			recordKinds[writeIndex] = recordImage;
			pushRecord();
		}
	}
	
	/**
	 * Chooses the image source from the id range, maps the record transform to a Sprite code,
	 * shrinks the region so it ends at the image edge, and skips empty regions or ones with a
	 * negative origin. Example: image width 50, regionX 40, regionW 20 gives regionW 10.
	 */
	public static void drawImageRegion(Graphics g, int imageId,
			int x, int y, int regionX, int regionY, int regionW, int regionH,
			int anchor,  int transform) {

		Image img = null;
		if (imageId >= pageSize) 
			img = getSheetImage(imageId);
		else			
			img = getImage(imageId);

		// Transform 0 and any unknown value stay 0, so they draw untransformed.
		int realTransform = 0;
		switch (transform) {
		case 1:
			realTransform = 2;
			break;
		case 2:
			realTransform = 1;
			break;
		case 3:
			realTransform = 3;
		}
		
		// 裁剪到图片范围内
		if (regionX + regionW >= img.getWidth()) {
			regionW = img.getWidth() - regionX;
		}
		if (regionY + regionH >= img.getHeight()) {
			regionH = img.getHeight() - regionY;
		}
		// 跳过空区域或越界区域
		if (regionW <=0 || regionH <=0 || regionX<0 || regionY<0) {
			return;
		}		
			g.drawRegion(img, regionX, regionY, regionW, regionH, realTransform, x, y, anchor);
	}

	/**
	 * Only anchors 20 and 36 are culled, against a 240x320 view at the camera; every other anchor
	 * counts as visible. For 20, y is the top edge. For 36, y is the bottom edge: it must lie
	 * below the view's top, and y - height above the view's bottom. Example: with cameraX 0 and
	 * width 30, x from -29 to 239 passes.
	 */
	public static final boolean isVisibleInMode(int x, int y, int width, int height, int anchor) {
		switch (anchor) {
		//HCENTER|VCENTER
		case 3:
			return true;
		//TOP|LEFT
		case modeTopAnchor:
			if (x - TileScene.cameraX > -width && x - TileScene.cameraX < 240 && y - TileScene.cameraY > - height && y - TileScene.cameraY < 320 ) {
				return true;
			}
			break;
		//BOTTOM|HCENTER
		case 33:
			return true;
		//BOTTOM|LEFT
		case modeBottomAnchor:
			if (x - TileScene.cameraX > -width && x - TileScene.cameraX < 240 && y - TileScene.cameraY > 0 && y - TileScene.cameraY < 320 + height) {
				return true;
			}
			break;
		//BOTTOM|RIGHT
		case 40:
			return true;
		default:
			return true;
		}
		return false;
	}


	/**
	 * Both y values are bottom edges; subtracting the heights turns them into tops. The inclusive
	 * test counts touching edges as overlap: (0, 10, 5, 10) and (5, 20, 5, 10) meet at x = 5 and
	 * return true.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		y1 -= h1;
		y2 -= h2;
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}
	/**
	 * The rectangle uses the same bottom-edge y convention as the actor's position.
	 */
	public static boolean hitsRect(Actor a, int x, int y, int w, int h) {
		if (rectsOverlap(a.posX, a.posY, a.width, a.height, x, y, w, h)) 
			return true;
		return false;
	}
	/**
	 * Prints "hit" to the console on every overlap it reports.
	 */
	public static boolean collides(Actor a, Actor b) {
			if (rectsOverlap(a.posX, a.posY, a.width, a.height, b.posX, b.posY, b.width, b.height)) {
				System.out.println("hit");
				return true;
			}
		
		return false;
	}

	/**
	 * Color 0xFFFF00 selects a two-tone effect. The text is drawn in a bright orange clipped to a
	 * 20-pixel band starting at y, then drawn again in a darker orange clipped to a band 8 pixels
	 * lower, so the lower part of the glyphs ends up darker. The clip is then reset to the 240x320
	 * camera view.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		if (color != 0xFFFF00) {
			g.setColor(color);
			g.drawString(text, x, y, anchor);
		} else {
			g.setClip(TileScene.cameraX, y, 240,20);
			g.setColor(255, 180, 21);
			g.drawString(text, x, y, anchor);
			g.setClip(TileScene.cameraX, y + 8, 240,20);
			g.setColor(217, 128, 0);	
			g.drawString(text, x, y, anchor);
			g.setClip(TileScene.cameraX, TileScene.cameraY, 240,320);
		}
	}
	
	
    /**
     * Bit 0 is the least significant bit; isBitSet(5, 2) is true because 5 is binary 101.
     */
    public static boolean isBitSet(short value, byte bit) {
        return ((value >> bit) & 1) == 1;
    }   
    
    
    /**
     * Must run after a slot's fields are written: it logs the slot in history, then advances
     * writeIndex, wrapping at capacity so slot 399 is followed by slot 0.
     */
    private static void pushRecord() {
    	history[historyCount++] = writeIndex;
    	
    	writeIndex++;
    	if (writeIndex == capacity) {
    		writeIndex = 0;
    	}
    }
    
    /**
     * Replays one slot. For rect, round-rect and arc records, any anchor other than 20 means posY
     * is the bottom edge. Line records use width and height as the end point. Text records go
     * through drawText, and image records through drawImageRegion with the stored Graphics anchor.
     */
    public static void drawRecord(Graphics g, int index) {

			switch (recordKinds[index]) {
			case recordRoundRect:
				
				// Example: posY 200, height 40 and anchor 36 draw the shape from y 160 down to
				// 200.
				int Fcy=posY[index];
				if (anchor[index] != modeTopAnchor ) 
					Fcy=posY[index]-height[index];
				g.setColor(color[index]);
				if (filled[index]) {
					g.fillRoundRect(posX[index], Fcy, width[index], height[index], arcStart[index], arcAngle[index]);						
				} else {
					g.drawRoundRect(posX[index], Fcy, width[index], height[index], arcStart[index], arcAngle[index]);
				}				
				break;
			case recordRect:
				int rcy=posY[index];
								
				if (anchor[index] != modeTopAnchor ) 
					rcy=posY[index]-height[index];
				g.setColor(color[index]);
				if (filled[index]) {
					g.fillRect(posX[index], rcy, width[index], height[index]);						
				} else {
					g.drawRect(posX[index], rcy, width[index], height[index]);
				}				
				break;
			case recordArc:
				int acy=posY[index];

				if (anchor[index] != 20) 
					acy=posY[index]-height[index];
				g.setColor(color[index]);
				if (filled[index]) {
					g.fillArc(posX[index], acy, width[index], height[index], arcStart[index], arcAngle[index]);						
				} else {
					g.drawArc(posX[index], acy, width[index], height[index], arcStart[index], arcAngle[index]);
				}				
				break;
			case recordLine:
				g.setColor(color[index]);
				// For lines, width and height hold the second end point, not a size.
				g.drawLine(posX[index], posY[index], width[index], height[index]);
				break;
			case recordText:
				drawText(g, texts[index], posX[index], posY[index], anchor[index], color[index]);
				break;
			case recordImage:
	
				drawImageRegion(g, imageId[index], posX[index], posY[index], 
							srcX[index], srcY[index], srcWidth[index], srcHeight[index],
								anchor[index], transform[index]);
				break;
			}
	}
    
}
