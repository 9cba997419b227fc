public interface ScriptTable
{
	
    static final short script01[][] = {
		{
			0, 153, 11, 0
		}, {
			0, 154, 10, 0
		}, {
			0, 155, 10, 0
		}, {
			3, 176
		}, {
			2, 0
		}, {
			4, 2005, 1, 4
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script02[][] = {
		{
			0, 153, 100, 0
		}, {
			0, 154, 50, 0
		}, {
			2, 0
		}, {
			4, 2005, 1, 4
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script03[][] = {
		{
			0, 204, 10, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script04[][] = {
		{
			0, 330, 10, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script05[][] = {
		{
			0, 331, 72, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script06[][] = {
		{
			0, 348, 5, 2
		}, {
			0, 350, 5, 2
		}, {
			0, 351, 2, 2
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script07[][] = {
		{
			0, 693, 40, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script08[][] = {
		{
			0, 460, 10, 0
		}, {
			0, 461, 32, 0
		}, {
			1, 0, 466
		}, {
			1, 1, 10
		}, {
			1, 1, 462
		}, {
			1, 1, 463
		}, {
			1, 1, 464
		}, {
			1, 1, 465
		}, {
			4, 450, 1, 0
		}, {
			5
		}
	};
    static final short script09[][] = {
		{
			0, 461, 32, 0
		}, {
			2, 0
		}, {
			1, 0, 467
		}, {
			1, 1, 10
		}, {
			1, 1, 463
		}, {
			1, 1, 464
		}, {
			1, 1, 465
		}, {
			5
		}
	};
    static final short script10[][] = {
		{
			0, 832, 5, 0
		}, {
			0, 834, 15, 0
		}, {
			3, 1473
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script11[][] = {
		{
			0, 1390, 15, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script12[][] = {
		{
			0, 833, 15, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script13[][] = {
		{
			0, 1150, 12, 0
		}, {
			0, 1487, 50, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script14[][] = {
		{
			3, 1151
		}, 
		{
			3, 491
		}, {
			0, 350, 5, 2
		}, {
			0, 351, 2, 2
		}, {
			0, 348, 5, 2
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script15[][] = {
		{
			0, 830, 32, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script16[][] = {
		{
			0, 1100, 30, 0
		}, {
			0, 1101, 30, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script17[][] = {
		{
			0, 204, 10, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script18[][] = {
		{
			0, 819, 11, 3
		}, {
			0, 820, 11, 3
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script19[][] = {
		{
			0, 153, 100, 0
		}, {
			0, 180, 50, 0
		}, {
			0, 181, 50, 0
		}, {
			0, 182, 50, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script20[][] = {
		{
			0, 154, 50, 0
		}, {
			0, 155, 50, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script21[][] = {
		{
			0, 180, 50, 0
		}, {
			0, 181, 50, 0
		}, {
			0, 182, 50, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script22[][] = {
		{
			0, 154, 50, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script23[][] = {
		{
			0, 1202, 5, 2
		}, {
			0, 1203, 2, 2
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script24[][] = {
		{
			0, 1268, 30, 0
		}, {
			4, 1269, 1, 1
		}, {
			0, 1270, 18, 0
		}, {
			4, 1271, 1, 2
		}, {
			0, 1272, 30, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script25[][] = {
		{
			0, 348, 5, 2
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script26[][] = {
		{
			0, 350, 5, 2
		}, {
			0, 351, 2, 2
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script27[][] = {
		{
			0, 348, 5, 2
		}, {
			3, 1367
		}, {
			3, 1931
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 0, 1932
		}, {
			1, 1, 10
		}
	};
    static final short script28[][] = {
		{
			0, 1386, 5, 2
		}, {
			2, 0
		}, {
			3, 0
		}, {
			3, 0
		}, {
			3, 0
		}, {
			3, 0
		}, {
			3, 0
		}, {
			3, 0
		}, {
			3, 0
		}, {
			3, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script29[][] = {
		{
			4, 847, 1, 3
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script30[][] = {
		{
			0, 1390, 15, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script31[][] = {
		{
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script32[][] = {
		{
			0, 400, 10, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script33[][] = {
		{
			0, 399, 10, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script34[][] = {
		{
			0, 1990, 100, 0
		}, 
		{
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short script35[][] = {
		{
			0, 2093, 140, 0
		}, 
		{
			6
		}, 
		{
			2, 0
		}, {
			1, 0, 2094
		}, {
			1, 1, 2095
		}, {
			1, 1, 717
		}
	};
    static final short script36[][] = {
		{
			0, 153, 100, 0
		}, {
			0, 154, 50, 0
		}, {
			2, 0
		}, {
			1, 0, 9
		}, {
			1, 1, 10
		}
	};
    static final short scripts[][][] = {
		script01, script02, script03, script04, script05, script06, script07, script08, script09, script10, 
		script11, script12, script13, script14, script15, script16, script17, script18, script19, script20, 
		script21, script22, script23, script24, script25, script26, script27, script28, script29, script30, 
		script31, script32, script33, script34, script35, script36
	};
}
