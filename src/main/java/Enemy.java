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
	public int rangeA;
	public int rangeB;
	public int hp;
	public int defense;
	public int kind;
	public int speed;
	public int drop;
	public int gold;
	public int type;
	public int level;
	public int maxHp;
	public int hpMax;
	public int active;
	public int visible;
	public int target;
	public int size;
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
	public int actionFlag;
	public int actionPhase;
	public int animDir;
	public int attackFrame;
	public int attackReady;
	public int attackState;
	public int attackTime;
	public int attacking;
	public int countdown;
	public int damage;
	public int damageTime;
	public int direction;
	public int drawType;
	public int frame;
	public int frameTimer;
	public int gearIndex;
	public int hasBadge;
	public int hitCount;
	public int hitDir;
	public int hitFlag;
	public int hitResult;
	public int hitType;
	public int holdPriority;
	public int holdTime;
	public int hurt;
	public int imageIndex;
	public int labelValue;
	public int nextDir;
	public int showDamage;
	public int showLabel;
	public int shownDamage;
	public int sightRange;
	public int statId;
	public int statusFrame;
	public int statusLimit;
	public int statusMode;
	public int statusPhase;
	public int statusStep;
	public int statusTick;
	public int statusType;
	public int strikeFlag;
	public int stunDuration;
	public int stunStart;
	public int targeted;
	public int typeId;
	public int variant;
	public int hitSkill;
	public int dotInterval;
}
