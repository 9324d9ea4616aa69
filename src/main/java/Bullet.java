/**
 * A shot fired by a ranged enemy (owner is its index in enemyActors). life is 2 while it flies and 1
 * once it hits; result tells the hit (1) from the miss (2).
 */
public final class Bullet {
	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;
	public int direction;
	public int owner;
	public int active;
	public int life;
	public int frame;
	public int result;
}
