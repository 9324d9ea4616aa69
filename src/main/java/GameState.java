/**
 * 游戏状态类，用于管理游戏的状态信息
 *
 */
public final class GameState {
	/**
	 * 炸弹位置
	 * originTileX: 炸弹所在格的列
	 * originTileY: 炸弹所在格的行
	 */
	public int originTileX = 0;
	public int originTileY = 0;

	/**
	 * 爆炸范围
	 * blastShape: 爆炸范围的形状
	 */
	public int blastShape = 0;

	/**
	 * 单元格数据，一个9x2的二维数组
	 * 用于存储游戏中的单元格状态信息
	 */
	public int[][] cells = new int[9][2];

	/**
	 * 与矩形框相关的状态
	 * blastTime: 当前选中的矩形框索引
	 */
	public int blastTime = 0;

	/**
	 * fuseTime: 当前页面索引
	 */
	public int fuseTime = 0;

	/**
	 * 标志位信息
	 * exploded: 待处理标志位
	 */
	public int exploded = 0;

	/**
	 * inUse: 游戏阶段标志位
	 */
	public int inUse = 0;
}
