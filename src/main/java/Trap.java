/**
 * A pick-up or trap on a combat map: slots 0-4 hold drops of defeated enemies, slots 5-9 the
 * map's own item boxes. active 1 means it is on the map.
 */
public final class Trap {
	public int tileX;
	public int tileY;
	public int active;
	public int type;
	public int amount;
	public int spawnedRandomly;
}
