/**
 * Holds a name, a level and four int arrays that the constructor creates and fills with 0. Only
 * name and level come from the caller, and every element of slots, table, grid and flags starts at
 * 0.
 */
public final class PlayerRecord {
  public String name;

  public int[][] slots;   // 2x4
  public int[][] table;   // 3x76
  public int level;
  public int[] flags;     // 6
  public int[][] grid;   // 4x2

  public PlayerRecord(String name, int level){
    int i, j;
    this.name = name;
    this.level = level;
    this.grid = new int[4][2];
    this.flags = new int[6];
    this.slots = new int[2][4];
    for(i = 0; i < 2; i++){
      for(j = 0; j < 4; j++){
        this.slots[i][j] = 0;
      }
    }
    this.table = new int[3][76];
    for(i = 0; i < 3; i++){
      for(j = 0; j < 76; j++){
        this.table[i][j] = 0;
      }
    }
    for (i = 0; i < 4; i++){
      for(j = 0; j < 2; j++){
        this.grid[i][j] = 0;
      }
    }
    for(i = 0; i < 2; i++){
      for(j = 0; j < 6; j++){
        this.flags[j] = 0;
      } 
    }
  }
}
