/**
 * 自定义帧数据类，用于存储游戏中的帧相关数据
 *
 */
public final class FrameData {
	/**
	 * 字节数组，存储原始的二进制数据
	 */
	public byte[] rawData;

	/**
	 * 二维整数数组，存储具体的计数信息
	 */
	public int[][] counters;

	/**
	 * 二维整数数组，存储历史数据或状态信息
	 */
	public int[][] histories;

	/**
	 * 帧条目数组，存储帧的具体内容条目
	 */
	public Entry[] entries;

	/**
	 * 名称列表，存储相关的名称信息
	 */
	public String[] names;

	/**
	 * 构造器，用于初始化FrameData类的实例
	 * 设置计数数组、历史数据数组和帧条目数组的初始状态
	 */
	public FrameData() {
		int i;
		int j;
		entries = new Entry[2];

		// 初始化计数数组，将所有元素设为0
		counters = new int[2][4];
		for (i = 0; i < 2; i++) {
			for (j = 0; j < 4; j++) {
				counters[i][j] = 0;
			}
		}

		// 初始化历史数据数组，将所有元素设为0
		histories = new int[3][76];
		for (i = 0; i < 3; i++) {
			for (j = 0; j < 76; j++) {
				histories[i][j] = 0;
			}
		}

		// 初始化第一个帧条目
		entries[0] = new Entry();
		// Both entries must exist before the grid and slot loops below, which walk entries[0] and
		// entries[1] together.
		entries[1] = new Entry();
		entries[0].pitch = 16;
		entries[0].mode = 0;
		entries[0].width = 4;
		entries[0].values[0] = 10;
		entries[0].values[1] = 6;
		entries[0].values[2] = 7;
		entries[0].values[3] = 4;
		entries[0].values[4] = 10;
		entries[0].values[5] = 3;
		entries[0].stride = 1;
		// base is stride plus four times values[2], here 1 + 7 * 4 = 29. It is computed once, so
		// later changes to stride or values do not update it.
		entries[0].base = entries[0].stride + (entries[0].values[2] * 4);
		// span is four times values[3]; both entries get 4 * 4 = 16.
		entries[0].span = entries[0].values[3] * 4;
		// current starts equal to base: 29 here, 82 for the second entry.
		entries[0].current = entries[0].base;
		entries[0].index = 0;
		entries[0].phase = 0;
		entries[0].count = 0;
		entries[0].delay = 0;
		entries[0].grid = new int[4][2];

		// 初始化网格数据，将所有元素设为0
		for (i = 0; i < 2; i++) {
			for (j = 0; j < 4; j++) {
				for (int k = 0; k < 2; k++) {
					entries[i].grid[j][k] = 0;
				}
			}
		}

		// 初始化槽位数据，将所有元素设为0
		for (i = 0; i < 2; i++) {
			for (j = 0; j < 6; j++) {
				entries[i].slots[j] = 0;
			}
		}

		// 初始化第二个帧条目
		entries[1].pitch = 16;
		entries[1].mode = 0;
		entries[1].width = 80;
		entries[1].values[0] = 21;
		entries[1].values[1] = 20;
		entries[1].values[2] = 19;
		entries[1].values[3] = 4;
		entries[1].values[4] = 24;
		entries[1].values[5] = 9;
		entries[1].stride = 6;
		// 6 + 19 * 4 = 82.
		entries[1].base = entries[1].stride + (entries[1].values[2] * 4);
		entries[1].span = entries[1].values[3] * 4;
		entries[1].current = entries[1].base;
		entries[1].index = 0;
		entries[1].phase = 0;
		entries[1].count = 0;
		entries[1].delay = 0;
	}

	/**
	 * 内部类，代表帧中的一个条目
	 */
	public static final class Entry {
		public int base;
		public int span;
		public int current;
		public int pitch;
		public int index;
		public int mode;
		public int width;
		public int[] values = new int[6];
		public int stride;
		public int phase;
		public int count;
		public int[][] grid = new int[4][2];
		public int[] slots = new int[6];
		public int delay;
	}
}
