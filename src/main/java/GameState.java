/**
 * 游戏状态类，用于管理游戏的状态信息
 *
 */
public final class GameState {
	/**
	 * 滚动坐标信息
	 * scrollX: 水平滚动偏移量
	 * scrollY: 垂直滚动偏移量
	 */
	public int originTileX = 0;
	public int originTileY = 0;

	/**
	 * 计数器信息
	 * counter: 通用计数器，用于各种计数需求
	 */
	public int blastShape = 0;

	/**
	 * 单元格数据，一个9x2的二维数组
	 * 用于存储游戏中的单元格状态信息
	 */
	public int[][] cells = new int[9][2];

	/**
	 * 与矩形框相关的状态
	 * selectedIndex: 当前选中的矩形框索引
	 */
	public int blastTime = 0;

	/**
	 * pageIndex: 当前页面索引
	 */
	public int fuseTime = 0;

	/**
	 * 标志位信息
	 * pending: 待处理标志位
	 */
	public int exploded = 0;

	/**
	 * phase: 游戏阶段标志位
	 */
	public int inUse = 0;
}
