/**
 * 移动精灵类，用于表示游戏中的移动精灵对象
 *
 */
public final class MovingSprite {
	/**
	 * 当前图块X坐标、图块PLAY_TOP坐标
	 */
	public int tileX;
	public int tileY;

	/**
	 * 当前像素X坐标、像素PLAY_TOP坐标
	 */
	public int pixelX;
	public int pixelY;

	/**
	 * 精灵的高度、宽度
	 */
	public int overlaySlot;
	public int buttonFrameIndex;

	/**
	 * 精灵的帧
	 */
	public int sheetType;

	/**
	 * 图像索引
	 */
	public int imageIndex;

	/**
	 * 移动方向
	 */
	public int direction;

	/**
	 * 步骤计数
	 */
	public int stepCount = 0;

	/**
	 * 移动速度
	 */
	public int stepSize = 4;

	/**
	 * 是否正在移动
	 */
	public boolean moving = false;

	/**
	 * 图块大小
	 */
	public int tileSize;

	public MovingSprite() {
	}

	public MovingSprite(int tileX, int tileY, int direction, int frame, int spriteWidth, int spriteHeight, int tileSize, int ignored, int imageIndex) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.direction = direction;
		this.sheetType = frame;
		this.buttonFrameIndex = spriteWidth;
		this.overlaySlot = spriteHeight;
		this.tileSize = tileSize;
		// Tile to pixel: x is 16 * tileX + 8 and y is the bottom edge of the tile row, so tile (2,
		// 3) gives pixel (40, 64).
		this.pixelX = (tileX * 16) + 8;
		this.pixelY = (tileY + 1) * 16;
		this.imageIndex = imageIndex;
		this.updateTileFromPixel();
	}

	/**
	 * 根据当前像素坐标更新图块坐标
	 */
	public final void updateTileFromPixel() {
		// Inverse of the tile-to-pixel formula, using truncating division: pixel (40, 64) returns
		// to tile (2, 3), and any pixelX from 40 to 55 gives tileX 2.
		this.tileX = (this.pixelX - 8) / 16;
		this.tileY = (this.pixelY / 16) - 1;
	}

	/**
	 * 根据当前图块坐标更新像素坐标
	 */
	public final void updatePixelFromTile() {
		this.pixelX = (this.tileX * 16) + 8;
		this.pixelY = (this.tileY + 1) * 16;
		this.updateTileFromPixel();
	}

	/**
	 * 执行移动逻辑，根据移动方向更新像素坐标
	 */
	public final void move() {
		// Only pixel coordinates change; tileX and tileY stay stale until updateTileFromPixel is
		// called. A direction outside 0 to 3 moves nothing but still advances stepCount.
		switch (this.direction) {
			case 0:
				this.pixelY -= this.stepSize; // 向上移动
				break;
			case 1:
				this.pixelY += this.stepSize; // 向下移动
				break;
			case 2:
				this.pixelX -= this.stepSize; // 向左移动
				break;
			case 3:
				this.pixelX += this.stepSize; // 向右移动
				break;
		}

		// 步骤计数逻辑
		if (this.stepCount == 3) {
			this.stepCount = 0;
		} else {
			this.stepCount++;
		}
	}
}
