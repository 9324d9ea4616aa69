/**
 * 自定义帧数据类，用于存储游戏中的帧相关数据
 *
 */
public final class FrameData {
	/**
	 * 字节数组，存储原始的二进制数据
	 */
	public byte[] eventRecord;

	/**
	 * 二维整数数组，存储具体的计数信息
	 */
	public int[][] skillTable;

	/**
	 * 二维整数数组，存储历史数据或状态信息
	 */
	public int[][] bagItems;

	/**
	 * 帧条目数组，存储帧的具体内容条目
	 */
	public Entry[] entries;

	/**
	 * 名称列表，存储相关的名称信息
	 */
	public String[] textPages;

	/**
	 * 构造器，用于初始化FrameData类的实例
	 * 设置计数数组、历史数据数组和帧条目数组的初始状态
	 */
	public FrameData() {
		// Builds two preset Entry records and zero-filled tables; entries[1] starts at a higher
		// charLevel (6 vs 1), with larger baseStats and expToNext 80 instead of 4.
		int i;
		int j;
		entries = new Entry[2];

		// 初始化计数数组，将所有元素设为0
		skillTable = new int[2][4];
		for (i = 0; i < 2; i++) {
			for (j = 0; j < 4; j++) {
				skillTable[i][j] = 0;
			}
		}

		// 初始化历史数据数组，将所有元素设为0
		bagItems = new int[3][76];
		for (i = 0; i < 3; i++) {
			for (j = 0; j < 76; j++) {
				bagItems[i][j] = 0;
			}
		}

		// 初始化第一个帧条目
		entries[0] = new Entry();
		// Both entries must exist before the shared loops below, because those loops index
		// entries[0] and entries[1] alike.
		entries[1] = new Entry();
		// manaPoints starts at 16, equal to the maxManaPoints later derived as 4 * 4.
		entries[0].manaPoints = 16;
		entries[0].comboType = 0;
		entries[0].expToNext = 4;
		entries[0].baseStats[0] = 10;
		entries[0].baseStats[1] = 6;
		entries[0].baseStats[2] = 7;
		entries[0].baseStats[3] = 4;
		entries[0].baseStats[4] = 10;
		entries[0].baseStats[5] = 3;
		entries[0].charLevel = 1;
		// maxHitPoints is charLevel plus four times baseStats[2], here 1 + 7 * 4 = 29. It is computed once, so
		// later changes to charLevel or baseStats do not update it.
		entries[0].maxHitPoints = entries[0].charLevel + (entries[0].baseStats[2] * 4);
		// maxManaPoints is four times baseStats[3]; both entries get 4 * 4 = 16.
		entries[0].maxManaPoints = entries[0].baseStats[3] * 4;
		// hitPoints starts equal to maxHitPoints: 29 here, 82 for the second entry.
		entries[0].hitPoints = entries[0].maxHitPoints;
		entries[0].expPoints = 0;
		entries[0].statPoints = 0;
		entries[0].levelUpCount = 0;
		entries[0].delay = 0;
		// Only entries[0] gets a fresh equipGrid here; entries[1] keeps the 4x2 array from its
		// field initializer, so both grids are 4 rows by 2 columns for the loop below.
		entries[0].equipGrid = new int[4][2];

		// 初始化网格数据，将所有元素设为0
		for (i = 0; i < 2; i++) {
			// Loop bounds 2, 4, 2 and 6 mirror the array sizes declared in Entry; changing a size
			// there means changing these bounds too.
			for (j = 0; j < 4; j++) {
				for (int k = 0; k < 2; k++) {
					entries[i].equipGrid[j][k] = 0;
				}
			}
		}

		// 初始化槽位数据，将所有元素设为0
		for (i = 0; i < 2; i++) {
			for (j = 0; j < 6; j++) {
				entries[i].quickSlots[j] = 0;
			}
		}

		// 初始化第二个帧条目
		entries[1].manaPoints = 16;
		entries[1].comboType = 0;
		entries[1].expToNext = 80;
		entries[1].baseStats[0] = 21;
		entries[1].baseStats[1] = 20;
		entries[1].baseStats[2] = 19;
		entries[1].baseStats[3] = 4;
		entries[1].baseStats[4] = 24;
		entries[1].baseStats[5] = 9;
		entries[1].charLevel = 6;
		entries[1].maxHitPoints = entries[1].charLevel + (entries[1].baseStats[2] * 4);
		entries[1].maxManaPoints = entries[1].baseStats[3] * 4;
		entries[1].hitPoints = entries[1].maxHitPoints;
		entries[1].expPoints = 0;
		entries[1].statPoints = 0;
		entries[1].levelUpCount = 0;
		entries[1].delay = 0;
	}

	/**
	 * 内部类，代表帧中的一个条目
	 */
	public static final class Entry {
		public int maxHitPoints;
		public int maxManaPoints;
		public int hitPoints;
		public int manaPoints;
		public int expPoints;
		public int comboType;
		public int expToNext;
		/**
		 * The FrameData constructor sets all six baseStats slots; index 2 feeds maxHitPoints and
		 * index 3 feeds maxManaPoints.
		 */
		public int[] baseStats = new int[6];
		public int charLevel;
		public int statPoints;
		public int levelUpCount;
		/**
		 * Each Entry allocates its own equipGrid and quickSlots, so no two entries share these
		 * arrays.
		 */
		public int[][] equipGrid = new int[4][2];
		public int[] quickSlots = new int[6];
		public int delay;
	}
}
