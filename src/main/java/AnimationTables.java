/**
 * Holds constant tables of short rows, where a row's first number goes with its length: rows
 * starting with 6 have 14 entries, rows starting with 7 or 8 have 7, rows starting with 11 have 10
 * and rows starting with 12 have 8. allSpriteData gathers the 25 tables into one array so code can
 * pick a table by index instead of by name. As interface fields they are implicitly public, static
 * and final, but only the references are final, so any code can change the numbers in place.
 */
public interface AnimationTables {

	/**
	 * spriteDataA is the last entry of allSpriteData, at index 24.
	 */
	public short[][] spriteDataA = new short[][] { {
		11, 2, 30, 2276, 12, -1, 19, 26, 3, 0
	} };

	/**
	 * B and C begin with the same four rows; after them C has two rows starting with 8 where B has
	 * one. Each table holds its own copy of the shared 14-entry first row, so editing one copy
	 * leaves the others unchanged.
	 */
	public short[][] spriteDataB = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 1466, 5, -1, 1466
	}, {
		7, 0, 30, 487, 6, -1, 487
	}, {
		8, 0, 30, 1338, 28, -1, 73
	}, {
		8, 0, 30, 512, 28, 5, 73
	} };

	public short[][] spriteDataC = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 1466, 5, -1, 1466
	}, {
		7, 0, 30, 487, 6, -1, 487
	}, {
		8, 0, 30, 1338, 28, -1, 73
	}, {
		8, 0, 30, 618, 28, -1, 73
	}, {
		8, 0, 30, 511, 28, 5, 73
	} };

	public short[][] spriteDataD = new short[][] { {
		11, 2, 30, 2164, 12, -1, 19, 26, 3, 1
	}, {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 1466, 5, -1, 1466
	}, {
		7, 0, 30, 1328, 6, -1, 477
	}, {
		8, 0, 30, 1329, 25, -1, 73
	}, {
		7, 0, 30, 1330, 25, -1, 48
	}, {
		6, 0, 30, 1332, 25, 19, -25, -19, 28, 22, -62, -40, 78, 40
	}
	};

	public short[][] spriteDataE = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 476, 5, -1, 476
	}, {
		7, 0, 30, 34, 6, -1, 34
	}, {
		8, 0, 30, 1323, 20, -1, 73
	} };

	/**
	 * This single row equals the first row of spriteDataD number for number but is a separate
	 * array.
	 */
	public short[][] spriteDataF = new short[][] { {
		11, 2, 30, 2164, 12, -1, 19, 26, 3, 1
	} };

	public short[][] spriteDataG = new short[][] { {
		11, 2, 30, 2165, 45, -1, 88, 89, 3, 1
	}, {
		11, 2, 30, 2166, 45, -1, 88, 97, 2, 1
	}, {
		11, 2, 30, 2167, 45, -1, 88, 155, 2, 1
	} };

	public short[][] spriteDataH = new short[][] { {
		11, 2, 30, 2181, 21, -1, 85, 50, 3, 1
	} };

	public short[][] spriteDataI = new short[][] { {
		11, 2, 30, 2176, 37, -1, 85, 50, 3, 1
	} };

	public short[][] spriteDataJ = new short[][] { {
		11, 2, 30, 2177, 30, -1, 112, 139, 1, 1
	} };

	public short[][] spriteDataK = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 1466, 5, -1, 1466
	}, {
		7, 0, 30, 1337, 6, -1, 477
	}, {
		8, 0, 30, 1339, 25, -1, 73
	}, {
		7, 0, 30, 1339, 25, -1, 43
	}, {
		6, 0, 30, 1332, 25, 19, -25, -19, 28, 22, -62, -32, 58, 40
	} };

	public short[][] spriteDataL = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 479, 5, -1, 479
	}, {
		7, 0, 30, 2175, 6, -1, 315
	} };

	public short[][] spriteDataM = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 1206, 5, -1, 1206
	}, {
		7, 0, 30, 1208, 6, -1, 1208
	} };

	public short[][] spriteDataN = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 480, 5, -1, 480
	}, {
		7, 0, 30, 375, 6, -1, 375
	}, {
		8, 0, 30, 2178, 32, -1, 73
	}, {
		7, 0, 30, 2179, 32, -1, 391
	} };

	public short[][] spriteDataO = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 480, 5, -1, 480
	}, {
		7, 0, 30, 383, 6, -1, 383
	}, {
		8, 0, 30, 2178, 33, -1, 73
	}, {
		7, 0, 30, 2180, 33, -1, 345
	} };

	public short[][] spriteDataP = new short[][] { {
		6, 0, 30, 1313, 12, 18, -2, -19, 28, 22, 36, -78, 102, 36
	}, {
		7, 0, 30, 1466, 5, -1, 1466
	}, {
		7, 0, 30, 1299, 6, -1, 1299
	}, {
		8, 0, 30, 2183, 68, -1, 73
	}, {
		7, 0, 30, 2182, 68, -1, 1297
	} };

	public short[][] spriteDataQ = new short[][] { {
		11, 2, 30, 2176, 53, -1, 85, 69, 3, 1
	} };

	public short[][] spriteDataR = new short[][] { {
		11, 2, 30, 2162, 12, -1, 19, 26, 3, 0
	} };

	public short[][] spriteDataS = new short[][] { {
		11, 2, 30, 2163, 12, -1, 19, 26, 3, 0
	} };

	/**
	 * T, U and V are the only tables with rows starting with 12, and their single rows differ only
	 * in the fourth and sixth entries.
	 */
	public short[][] spriteDataT = new short[][] { {
		12, 0, 30, 2168, 12, 13, 2, 0
	} };

	public short[][] spriteDataU = new short[][] { {
		12, 0, 30, 2171, 12, 13, 2, 0
	} };

	public short[][] spriteDataV = new short[][] { {
		12, 0, 30, 2173, 12, 14, 2, 0
	} };

	/**
	 * The first rows of W and X are the only rows whose third entry is 3000 instead of 30; X's
	 * first row otherwise repeats W's second row.
	 */
	public short[][] spriteDataW = new short[][] { {
		11, 1, 3000, 2184, 12, 5, 19, 26, 3, 0
	}, {
		11, 1, 30, 2185, 38, 18, 32, 192, 2, 1
	}, {
		11, 1, 30, 1325, 40, 18, 32, 192, 2, 1
	} };

	public short[][] spriteDataX = new short[][] { {
		11, 1, 3000, 2185, 38, 18, 32, 192, 2, 1
	}, {
		11, 1, 30, 1327, 40, 18, 32, 192, 2, 1
	} };

	public short[][] spriteDataY = new short[][] { {
		11, 1, 30, 2111, 12, 18, 49, 136, 3, 1
	} };
	
	/**
	 * The order is not alphabetical: index 0 is spriteDataR, 17 is spriteDataD and 22 to 24 are C,
	 * B and A. Inserting or moving an entry shifts the index of every entry after it.
	 */
	public short[][][] allSpriteData = new short[][][] { 
			spriteDataR,
			spriteDataE,
			spriteDataS,
			spriteDataT,
			spriteDataU,
			spriteDataV,
			spriteDataF,
			spriteDataH,
			spriteDataI,
			spriteDataJ,
			spriteDataG,
			spriteDataK,
			spriteDataL,
			spriteDataM,
			spriteDataN,
			spriteDataO,
			spriteDataP,
			spriteDataD,
			spriteDataQ,
			spriteDataW,
			spriteDataX,
			spriteDataY,
			spriteDataC,
			spriteDataB,
			spriteDataA 
	};

}
