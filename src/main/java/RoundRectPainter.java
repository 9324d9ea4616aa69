import javax.microedition.lcdui.Graphics;

/**
* RoundRectPainter 类：自定义方法实现，用于绘制圆角矩形
*
*/
public final class RoundRectPainter {
	/**
	 * 绘制一个圆角矩形
	 *
	 * @param fillColor    矩形的填充颜色
	 * @param borderColor  矩形的边框颜色
	 * @param outlineColor 矩形的外边框颜色
	 * @param g            Graphics 对象，用于绘制图形
	 * @param x            矩形左上角的 x 坐标
	 * @param y            矩形左上角的 y 坐标
	 * @param width        矩形的宽度
	 * @param height       矩形的高度
	 */
	public static final void paintRoundBox(int fillColor, int borderColor, int outlineColor, Graphics g, int x, int y, int width, int height) {
		// 定义圆角矩形的圆角半径
		int arcWidth = 8;
		// Fill first, then the border inset by 1, then the outer outline on top. A drawn outline
		// covers width + 1 by height + 1, so it reaches one pixel past the fill.
		int arcHeight = 8;

		// 设置填充颜色
		g.setColor(fillColor);
		// 绘制填充的圆角矩形
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);

		// 设置边框颜色
		g.setColor(borderColor);
		// 绘制内边框的圆角矩形
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, arcWidth, arcHeight);

		// 设置外边框颜色
		g.setColor(outlineColor);
		// 绘制圆角矩形的外边框
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}
}
