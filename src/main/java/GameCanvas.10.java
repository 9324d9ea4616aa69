/*
 * Spawns traps into a pool of five slots and draws those traps and moving entities at positions
 * relative to the camera. spawnProjectile takes the first trap whose active is 0 and gives it the
 * tile of an actor in actors3 and a type from one of three tables, counting every spawn in costs
 * by category. drawProjectile draws one trap's HUD image on its tile. drawEntities is called for
 * one grid cell (row, layer) at a time and draws only the entities inside that cell, choosing
 * sheets and frames by kind and spriteType, then may add an objective marker. Camera fields,
 * offsetX/offsetY, levelId, eventId and frameCounter are state that these methods share.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants
{
    public boolean paused;

    public byte[] buffer2;

    public static Graphics graphics;
    public short mode2;
    public short scrollY;
    public int cameraX2;
    public int cameraY;
    public short[] spriteY;
    public Image[] frameImages;
    public Image[] buttonImages;
    public Image[] itemImages;
    public Image[] itemImages2;
    public Image[] boardImages;
    public Image[] effectImages;
    public Image[] hudImages2;
    public int[] charSlotIndex;
    public int[] imageIndexes;
    public int[] counts;
    public int frameCounter;
    public Random random;
    public Trap[] traps;
    public int[] costs;
    public int screenId;
    public int facing;
    public int chunkIndex;
    public int dialogFlag;
    public byte direction;
    public short levelId;
    public byte eventId;
    public Enemy[] actors3;
    public int offsetX;
    public int offsetY;

    private int seedBase;



    // Places a trap on the source actor's tile; a type of 0 picks a random category and type
    public final void spawnProjectile(int sourceActorId, int specificType)
    {
        int chosenType = 0;
        boolean inactiveFound = false;
        boolean spawnProjectile = false;
        int projectileCategory = 0;
        int safety = 0;
        // Indexed by nextInt() % 27, so repeated values are picked more often: 5 appears five
        // times, giving it a 5/27 chance.
        int[] tacticalPattern = { //Category 0
                5, 6, 20, 9, 5,
                10, 5, 20, 5, 5,
                73, 74, 75, 13, 20,
                23, 6, 24, 9, 9,
                73, 74, 75, 6, 35,
                43, 44
        };
        // 25 entries indexed by nextInt() % 25; 17 and 18 each appear three times, so each has a
        // 3/25 chance.
        int[] actorPattern = { //Category 1
                7, 8, 11, 17, 18,
                12, 13, 16, 17, 18,
                21, 25, 26, 27, 36,
                17, 18, 37, 38, 45,
                46, 52, 53, 60, 61
        };
        // All 25 values are distinct; 76 is lowered to 75 further down while eventId is below 20.
        int[] geometricPattern = { //Category 2
                14, 19, 22, 28, 29,
                30, 31, 39, 40, 41,
                42, 47, 48, 49, 50,
                51, 55, 56, 57, 58,
                62, 63, 64, 65, 76
        };
        if(specificType == 0)
        {
            random.setSeed(getTime());
            // nextInt() can be negative, so the remainder can be too (-7 % 3 is -1); Math.abs maps
            // it into 0..2.
            projectileCategory = Math.abs(random.nextInt() % 3);
            random.setSeed(getTime());
            // Level 10 always uses category 0, and the type is then fixed to 72 below.
            if(levelId == 10)
                projectileCategory = 0;
            if(projectileCategory == 0) //Category 0
            {
                // costs caps each category: 0 spawns while its count is under 5 with chance 1/2, 1
                // under 2 with 1/10, 2 under 1 with 1/20. With no cap reached, one call spawns
                // with chance 1/3·(1/2 + 1/10 + 1/20) ≈ 0.217.
                if(costs[0] < 5)
                {
                    if(Math.abs(random.nextInt() % 2) == 0) //50%
                        spawnProjectile = true;
                }
            }
            else if(projectileCategory == 1) //Category 1
            {
                if(costs[1] < 2)
                {
                    if(Math.abs(random.nextInt() % 10) == 9) //10%
                        spawnProjectile = true;
                }
            }
            else if(projectileCategory == 2) //Category 2
            {
                if(costs[2] < 1)
                {
                    if(Math.abs(random.nextInt() % 20) == 19) //5%
                        spawnProjectile = true;
                }
            }
            random.setSeed(getTime());
            if(spawnProjectile == true)
            {
                // Scans slots 0..4 in order; safety ends as the first free index, or at 5 with
                // inactiveFound false when every slot is busy, in which case nothing spawns on
                // this path.
                while(inactiveFound == false)
                {
                    if (safety < 5)
                    {
                        if (traps[safety].active == 0)
                            inactiveFound = true;
                        else
                            safety++;
                    }
                    else break;
                }
                if(inactiveFound == true)
                {
                    // The trap copies the source actor's tile, so sourceActorId must be a valid
                    // index into actors3.
                    traps[safety].tileX = actors3[sourceActorId].tileX;
                    traps[safety].tileY = actors3[sourceActorId].tileY;
                    if(projectileCategory == 0) //Category 0
                    {
                        if (levelId == 10)
                            traps[safety].type = 72;
                        else {
                            chosenType = Math.abs(random.nextInt() % 27);
                            traps[safety].type = tacticalPattern[chosenType];
                        }
                    }
                    else if(projectileCategory == 1) //Category 1
                    {
                        chosenType = Math.abs(random.nextInt() % 25);
                        traps[safety].type = actorPattern[chosenType];
                    }
                    else if(projectileCategory == 2) //Category 2
                    {
                        chosenType = Math.abs(random.nextInt() % 25);
                        traps[safety].type = geometricPattern[chosenType];
                        if(eventId < 20 && traps[safety].type == 76)
                            traps[safety].type--;
                    }
                    if(inactiveFound == true)
                    {
                        costs[projectileCategory]++;
                        traps[safety].active = 1;
                        // Only traps spawned on this random path have spawnedRandomly set; the
                        // given-type path leaves that field as it was.
                        traps[safety].spawnedRandomly = 1;
                    }
                }
            }
        }
        else { //Spawn the given type, reusing the last slot when all are taken
            // Same first-free scan over five slots; when all are active, slot 4 is overwritten
            // below instead of the call giving up.
            while(inactiveFound == false)
            {
                if (safety < 5)
                {
                    if (traps[safety].active == 0)
                        inactiveFound = true;
                    else
                        safety++;
                }
                else break;
            }
            if(inactiveFound == true)
            {
                traps[safety].tileX = actors3[sourceActorId].tileX;
                traps[safety].tileY = actors3[sourceActorId].tileY;
                    // The given type is stored as passed and is not checked against the three
                    // tables.
                    traps[safety].type = specificType;
                // Every given-type spawn is counted under category 0, whatever the type.
                costs[0]++;
                traps[safety].active = 1;
            }
            else {
                traps[4].tileX = actors3[sourceActorId].tileX;
                traps[4].tileY = actors3[sourceActorId].tileY;
                    traps[4].type = specificType;
                costs[0]++;
                traps[4].active = 1;
            }
        }
    }

    public final void drawProjectile(int index)
    {
        // spriteX is the tile's horizontal centre and spriteY its bottom edge, both in screen
        // space.
        int spriteX = traps[index].tileX * 16 - cameraX2 + 8;
        int spriteY = (traps[index].tileY + 1) * 16 - cameraY;
        // Subtracting 8 and 16 brings the point back to the tile's top-left corner: with tileX 3
        // and cameraX2 20, spriteX is 36 and the image lands at x 28 plus offsetX.
        drawImage(hudImages2[8], spriteX - 8 + offsetX, spriteY - 16 + offsetY);
    }


    /**
     * Swaps 0 with 1 and 2 with 3 (flipDirection(2) returns 3); any other value is returned
     * unchanged.
     */
    public final int flipDirection(int direction) {
        switch (direction)
        {
            case 0:
                direction = 1;
                break;
            case 1:
                direction = 0;
                break;
            case 2:
                direction = 3;
                break;
            case 3:
                direction = 2;
                break;
            default:
                break;
        }
        return direction;
    }
    public final void drawEntities(MovingSprite[] entities, int row, int layer, int entityCount, int reserved)
    {
        int spriteX2 = 0;
        int slotIndex = 0;
        int entityHeight = 0;
        int entityWidth = 0;
        for(int i = 0; i < entityCount; i++)
        {
            // Integer division picks the entities in this cell; y is shifted by 4 first, so an
            // entity at y 36 belongs to row 2 ((36-4)/16).
            if((entities[i].x / 16) == layer && ((entities[i].y - 4) / 16) == row)
            {
                int direction2 = entities[i].direction;
                int spriteX = entities[i].x - cameraX2 + offsetX;
                int spriteY = entities[i].y - cameraY + offsetY;
                slotIndex = 0;
                entityHeight = 0;
                entityWidth = 0;
                int spriteX3 = 0;
                int spriteY3 = 0;
                boolean drawExtras = false;
                // The direction field is a 1-based entity index, so 0 matches no entity; on screen
                // 4 that entity faces the reverse of facing, or of chunkIndex when it is not -1.
                if(direction - 1 == i && screenId == 4) {
                    int facingDirection = facing;
                    if (chunkIndex != -1)
                        facingDirection = chunkIndex;
                    direction2 = flipDirection(facingDirection);
                }
                spriteX2 = 0;
                // Keeps the facing before the spriteType switch may zero direction2, so button
                // overlays still follow the real facing; kind 1 shifts it by 3 to a later set of
                // button images.
                int baseDirection = direction2;
                // Kinds 2 and up are drawn 13 px left of and 30 px above the entity position.
                if(entities[i].kind >= 2)
                {
                    entityWidth = 13;
                    entityHeight = 30;
                }
                if (entities[i].kind < 2)
                {
                    // Kinds 0 and 1 look up their sheet through imageIndexes by spriteType and
                    // their overlay image through charSlotIndex by charSlot.
                    spriteX2 = imageIndexes[entities[i].spriteType];
                    slotIndex = charSlotIndex[entities[i].charSlot];
                    if(entities[i].kind == 1)
                        baseDirection += 3;
                    // Types 24 and 26 switch between two neighbouring sheets on alternate frames.
                    if(entities[i].spriteType == 24 || entities[i].spriteType == 26)
                        spriteX2 += frameCounter % 2;
                    int spriteWidth = itemImages2[spriteX2].getWidth();
                    int spriteHeight = itemImages2[spriteX2].getHeight();
                    // The listed types use a single frame with facing 0, and only type 16 keeps
                    // the overlays. Type 24 moves up by spriteX3 and left by spriteY3, 15 px on an
                    // even sheet index or 21 on an odd one.
                    switch(entities[i].spriteType)
                    {
                        case 6:
                        case 7:
                        case 11:
                        case 12:
                        case 16:
                        case 25:
                        case 26:
                        case 27:
                            drawExtras = false;
                            direction2 = 0;
                            if(entities[i].spriteType == 16)
                                drawExtras = true;
                            break;
                        case 24:
                            spriteX3 = 6;
                            if(spriteX2 % 2 == 0)
                                spriteY3 = -15;
                            else spriteY3 = -21;
                            break;
                        default:
                            // Sheet holds four frames side by side
                            spriteWidth = spriteWidth / 4;
                            drawExtras = true;
                            break;
                    }
                    // 20 | 4 is still 20, which is TOP | LEFT in MIDP Graphics.
                    if(entities[i].spriteType == 24)
                        drawImage(itemImages2[spriteX2], spriteX - (spriteWidth / 2) - spriteY3, spriteY - spriteHeight - spriteX3, 20 | 4);
                    else {
                        // A zero flag draws frame direction2 from itemImages2. Otherwise the board
                        // frame is direction2*2 + flag - 1 (direction2 1 with flag 2 gives frame
                        // 3), taken from a boardImages sheet chosen through counts, without the
                        // type-24 nudges.
                        if (GameConstants.flags[entities[i].flagIndex] == 0)
                            drawClippedImage(itemImages2[spriteX2], spriteX - (spriteWidth / 2) - spriteY3, spriteY - spriteHeight - spriteX3, spriteWidth, spriteHeight, spriteWidth * direction2, 0);
                        else
                        {
                            int boardFrame = (direction2 * 2) + GameConstants.flags[entities[i].flagIndex] - 1;
                            spriteX2 = counts[entities[i].spriteType];
                            drawClippedImage(boardImages[spriteX2], spriteX - (spriteWidth / 2), spriteY - spriteHeight, spriteWidth, spriteHeight, spriteWidth * boardFrame, 0);
                        }
                    }
                    if(drawExtras == true)
                    {
                        // Type 14 facing 0 draws the whole first button image. Otherwise an 11x15
                        // frame chosen by buttonFrame is drawn only when not facing 0, or always
                        // for type 16.
                        if(entities[i].spriteType == 14 && direction2 == 0)
                            graphics.drawImage(buttonImages[0], spriteX - 5, (spriteY + spriteX3) - spriteHeight - 10, 20);
                        else {
                            if(direction2 != 0 || entities[i].spriteType == 16)
                                drawClippedImage(buttonImages[baseDirection], spriteX - 5, (spriteY + spriteX3) - spriteHeight - 10, 11, 15, 11 * entities[i].buttonFrame, 0);
                        }
                        if(entities[i].spriteType != 14)
                        {
                            // Char slots 15 and 16 have their overlay drawn 5 px lower by
                            // shrinking the height used for placement.
                            if(entities[i].charSlot >= 15 && entities[i].charSlot <= 16)
                                spriteHeight -= 5;
                            // Overlay frames are 17 px wide and chosen by direction2.
                            drawClippedImage(itemImages[slotIndex], spriteX - 8, (spriteY - spriteHeight) - 15, 17, itemImages[slotIndex].getHeight(), 17 * direction2, 0);
                        }
                    }
                }
                if(entities[i].kind == 2)
                {
                    // The effect sheet index is the entity's flag value, with 27x34 frames; event
                    // 26 instead draws two fixed pieces of effect images 1 and 0.
                    if(eventId != 26)
                        drawClippedImage(effectImages[GameConstants.flags[entities[i].flagIndex]], spriteX - entityWidth, spriteY - entityHeight, 27, 34, direction2 * 27, 0);
                    else {
                        drawClippedImage(effectImages[1], spriteX - 13, spriteY - 18, 27, 18, 0, 0);
                        drawClippedImage(effectImages[0], spriteX - 6, spriteY - 18 - 8, 13, 12, 13, 0);
                    }
                }
                else if(entities[i].kind == 3)
                {
                    // Kind 3 always uses the last effect image: whole during event 30, otherwise
                    // an 18 px frame where an even flagIndex selects frame 1 and an odd one frame
                    // 0.
                    if(eventId == 30)
                        drawImage(effectImages[effectImages.length - 1], spriteX - entityWidth + 2, spriteY - entityHeight);
                    else drawClippedImage(effectImages[effectImages.length - 1], spriteX - entityWidth + 2, spriteY - entityHeight, 18, 33, (((entities[i].flagIndex + 1) % 2) * 18), 0);
                }
                else if(entities[i].kind == 6)
                {
                    // Snaps to the tile grid: with cameraX2 37 and tileX 5, (5-2)*16 - 5 gives 43,
                    // the same as 80 - 37.
                    drawImage(frameImages[this.spriteY[137]], (entities[i].tileX - (cameraX2 / 16)) * 16 - (cameraX2 % 16) + offsetX, (entities[i].tileY - (cameraY / 16)) * 16 - (cameraY % 16) + offsetX - 10);
                }
            }
        }
        // Drawn once per call after the loop, outside screen 3, above entities[0] or entities[11],
        // so for level 3 the array must hold at least 12 entities.
        if(screenId != 3)
        {
            boolean showObjective = false;
            int objectivePosition = 0;
            switch (levelId) {
                case 3:
                    if ((dialogFlag != 7) && (eventId == 1))
                    {
                        showObjective = true;
                        objectivePosition = 11;
                    }
                    break;
                case 18:
                    if (eventId == 26)
                    {
                        showObjective = true;
                        objectivePosition = 0;
                    }
                    break;
                case 31:
                    if ((eventId == 16) || (eventId == 18))
                    {
                        showObjective = true;
                        objectivePosition = 0;
                    }
                    break;
            }
            if(showObjective == true)
                drawImage(hudImages2[9], entities[objectivePosition].x - cameraX2 + offsetX - 4, entities[objectivePosition].y - cameraY + offsetY - 47);
        }
    }
}
