/**
 * One enemy of a combat map. loadStageData builds each from a 12-byte record of
 * /r/gusangdata.dat (each byte +127); the respawn in updateEnemies, initEvents and the event
 * scripts set them again. pixelX/pixelY follow the tile: the tile's horizontal centre and bottom
 * edge.
 */
public final class Enemy {
	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;
	public int hp;
	public int kind;
	public int speed;
	public int drop;
	public int type;
	public int level;
	public int maxHp;
	public int active;
	public int visible;
	public int target;
	public int mode;
	public int moveDelay;
	public int animFrame;
	public int attackTimer;
	public int stepTimer;
	public int waitTimer;
	public int spawnFrame;
	public int hitTimer;
	public int deathTimer;
	/** Record bytes 0, 1, 2 and 6: the spawn tile, the range and the hp factor. */
	public int[] params = new int[4];
	public int animDir;
	public int attackFrame;
	public int attackReady;
	public int attackTime;
	public int attacking;
	public int countdown;
	public int damage;
	public int damageTime;
	public int direction;
	public int frame;
	public int frameTimer;
	public int gearIndex;
	public int hasBadge;
	public int hitDir;
	public int hitFlag;
	public int hitResult;
	public int hitType;
	public int holdPriority;
	public int holdTime;
	public int hurt;
	public int imageIndex;
	public int nextDir;
	public int showDamage;
	public int shownDamage;
	public int sightRange;
	public int statId;
	public int stunDuration;
	public int stunStart;
	public int variant;
	public int hitSkill;
}
