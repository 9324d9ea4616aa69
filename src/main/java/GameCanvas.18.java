/*
 * A J2ME Canvas that also runs as a Runnable and draws on the GameTables interface, holding shared
 * game state in public fields. loadItem turns a 1-based item id and a quality level into display
 * text, writing its numbers into bonusTable and its text into itemName and itemDesc. handleKey4
 * moves menuCursor on a menu whose layout depends on mode, and on confirm or cancel it sets
 * nextScreen, phase and mode2 for the screen change. flushEquipSlots hands each filled entry of
 * the three-entry equipSlots list to addItem and then marks that entry empty with 99.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 
 * 游戏画布
 * 
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {

    public Image backImage;
    public short mode2;
    public int counter;
    public String[] menuLabels;
    /**
     * Result buffer of loadItem: index 0 and 1 get the item's two numbers and index 2 its price,
     * so it must hold at least three entries before that call.
     */
    public int[] slots;
    public int barWidth;
    /**
     * Only the first three entries are read by flushEquipSlots, where 99 means an empty entry.
     */
    public int[] equipSlots;
    public int menuCursor;
    public int mode;
    public int[] bonusTable;
    public String itemName;
    public String itemDesc;
    public int nextScreen;
    public int phase;
    public int collisionW;
    public int checksum;

    /**
     * 取得道具信息，返回道具说明的类别
     */
    public final int loadItem(int i, int j) {

        int[] Item_Text = new int[4];

        // 食物的恢复量（第9、10项为0）
        int[] RecoveryValue = {
                30, 80, 120, 240, 22, 68, 100, 210, 0, 0
        };

        // 武器的攻击力
        int[] PhysicsPowerL = {
                9, 15, 21, 27, 38, 46, 55, 67, 57, 100, 82, 90, 13, 16, 23, 38, 43, 48, 63, 68
        };
        // 武器的第二项数值
        int[] PhysicsPowerS = {
                4, 10, 16, 22, 28, 34, 40, 46, 52, 90, 72, 80, 3, 6, 13, 18, 23, 28, 33, 38
        };
        // 价格
        int[] Price = new int[77];
        Price[5] = 40;
        Price[6] = 90;
        Price[7] = 180;
        Price[8] = 300;

        Price[9] = 30;
        Price[10] = 70;
        Price[11] = 150;
        Price[12] = 350;
        Price[13] = 30;
        Price[14] = 800;

        Price[15] = 50;
        Price[16] = 60;
        Price[17] = 30;
        Price[18] = 40;
        Price[19] = 400;

        Price[20] = 30;
        Price[21] = 100;
        Price[22] = 210;
        Price[23] = 100;

        Price[24] = 700;
        Price[25] = 1000;
        Price[26] = 1600;
        Price[27] = 2500;
        Price[28] = 4800;
        Price[29] = 7000;
        Price[30] = 9000;
        Price[31] = 13000;
        Price[32] = 25000;
        Price[33] = 16000;
        Price[34] = 19000;
        Price[35] = 390;
        Price[36] = 1000;
        Price[37] = 1700;
        Price[38] = 2900;
        Price[39] = 3900;
        Price[40] = 5000;
        Price[41] = 7500;
        Price[42] = 9900;
        Price[43] = 350;
        Price[44] = 700;
        Price[45] = 1200;
        Price[46] = 2300;
        Price[47] = 4500;
        Price[48] = 6800;
        Price[49] = 8700;
        Price[50] = 9900;
        Price[51] = 15000;
        Price[52] = 1000;
        Price[53] = 2000;
        Price[54] = 3000;
        Price[55] = 4000;
        Price[56] = 5000;
        Price[57] = 6000;
        Price[58] = 7000;
        Price[59] = 9000;
        Price[60] = 400;
        Price[61] = 1000;
        Price[62] = 1600;
        Price[63] = 2400;
        Price[64] = 4600;
        Price[65] = 6800;

        // 盔甲、戒指、靴子的能力值
        int[] Range = {
                5, 13, 19, 23, 29, 37, 41, 47, 64,
                10, 20, 30, 40, 50, 60, 70, 100, 3, 16, 22, 31, 39, 47
        };
        int kind = 0;

        String[] temp = {
                "攻击术", "防御术", "恢复术", "捕获术",
                "苹果", "柿子", "干鱼", "狗肉", "沙参", "薄荷糖", "鹿茸", "十全大补汤", "甘草", "山参",
                "穿透弹", "天籁弹", "火田炮弹", "深水炮弹 ", "天棚炮弹", "弹匣10", "弹匣30", "弹匣50",
                "木剑", "短剑", "新剑", "铁剑", "长剑", "七星剑", "烽火剑", "阔剑", "鬼面刀", "星云剑", "流星剑", "冰川剑",
                "鸟枪", "金装鸟枪", "前锋鸟枪", "火枪", "金装火枪", "双管猎枪", "双管火枪", "龙头猎枪",
                "木头盔甲", "皮盔甲", "铁质盔甲", "千手武甲", "飞虎盔甲", "水龙王盔甲", "白盔甲", "龙鳞盔甲", "水晶盔甲",
                "梧桐戒指", "铜戒指", "银戒指", "金戒指", "九龙戒指", "明王戒指", "三天指环", "星云戒指",
                "极", "翡翠靴", "军靴", "钢铁鞋", "疾风靴", "无影风", "书信", "钱包裹", "归化的誓言", "斧子", "铲子",
                "樱花团纹章号牌", "蜜蜂针", "稀有的铁", "神秘的皮子", "奇怪的石头", "星云金属"
        };

        // 能力值
        String[] temp2 = {
                "体力 +", "魔法 +", "攻击力 +", "防御力 +", "智力 +", "敏捷 +", "状态恢复", // 0--6
                "全部恢复", // 7
                "穿心弹", "雷暴闪电弹", "大炮火药", "毒炮火药", "大范围爆药", "任务道具", "能力值 +10", "铁料", "皮料",
                "石料", "特殊材料", // 8--18
                "10发炮弹", "30发炮弹", "50发炮弹" // 19--21
        };

        // An id of 0 or less clears the numbers and itemDesc but leaves itemName unchanged, and
        // returns kind 0.
        if (i > 0) {

            // Ids 13 and 14 read the two zero entries, so their first number is 0. Ids 1 to 4
            // match no range and keep kind 0 with both numbers 0.
            if (i > 4 && i < 15) {
                Item_Text[0] = RecoveryValue[i - 5];
                Item_Text[1] = 0;
                if (i >= 5 && i <= 8) {
                    kind = 0;
                } else if (i >= 9 && i <= 12) {
                    kind = 1;
                } else if (i == 13) {
                    kind = 6;
                } else if (i == 14) {
                    kind = 7;
                }
            } else if (i >= 23 && i < 43) {

                // Quality 0 shows a tenth of the value, floored and raised to at least 1. Id 23
                // gives 9/10 = 0, shown as 1, and 4/10 shown as 1. Id 27 gives 38/10 = 3 and 28/10
                // = 2. Quality 2 adds 2 and 10, so id 23 becomes 11 and 14.
                if (j == 0) {
                    if (PhysicsPowerL[i - 23] / 10 != 0) {
                        Item_Text[0] = PhysicsPowerL[i - 23] / 10;
                    } else {
                        Item_Text[0] = 1;
                    }
                    if (PhysicsPowerS[i - 23] / 10 != 0) {
                        Item_Text[1] = PhysicsPowerS[i - 23] / 10;
                    } else {
                        Item_Text[1] = 1;
                    }
                } else if (j == 1) {
                    Item_Text[0] = PhysicsPowerL[i - 23];
                    Item_Text[1] = PhysicsPowerS[i - 23];
                } else if (j == 2) {
                    Item_Text[0] = PhysicsPowerL[i - 23] + 2;
                    Item_Text[1] = PhysicsPowerS[i - 23] + 10;
                }
                kind = 2;
            } else if (i >= 43 && i < 66) {

                if (i >= 43 && i <= 51) {
                    kind = 3;
                } else if (i >= 52 && i <= 59) {
                    kind = 4;
                } else if (i >= 60 && i <= 65) {
                    kind = 5;
                }

                // Same quality rule with one number only; Item_Text[1] stays 0. Id 60 with j == 0
                // gives Range[17] = 3, 3/10 = 0, shown as 1.
                if (j == 0) {
                    if (Range[i - 43] / 10 != 0) {
                        Item_Text[0] = Range[i - 43] / 10;
                    } else {
                        Item_Text[0] = 1;
                    }
                } else if (j == 1) {
                    Item_Text[0] = Range[i - 43];
                } else if (j == 2) {
                    Item_Text[0] = Range[i - 43] + 2;
                }
            } else if (i >= 66 && i <= 76) {

                if (i >= 66 && i <= 72) {
                    kind = 13;
                } else if (i <= 76) {
                    // Ids 73 to 76 give kinds 15 to 18. The ranges below give ids 15 to 19 kinds 8
                    // to 12 and ids 20 to 22 kinds 19 to 21.
                    kind = i - 58;
                }
            } else if (i >= 15 && i <= 19) {
                kind = i - 7;
            } else if (i >= 20 && i <= 22) {
                kind = i - 1;
            }

            // Only weapons and armour get a quality prefix; any j outside 0 to 2 leaves the prefix
            // empty.
            if (i >= 23 && i <= 65) {
                itemName = "";
                if (j == 0) {
                    itemName = "(破旧)";
                } else if (j == 1) {
                    itemName = "(普通)";
                } else if (j == 2) {
                    itemName = "(卓越)";
                }
            } else {
                itemName = "";
            }

            bonusTable[0] = Item_Text[0];
            bonusTable[1] = Item_Text[1];
            bonusTable[2] = Price[i];
            itemName = new StringBuffer(String.valueOf(itemName)).append(temp[i - 1]).toString();
            itemDesc = temp2[kind];
        } else {

            bonusTable[0] = 0;
            bonusTable[1] = 0;
            bonusTable[2] = 0;
            itemDesc = "";
        }
        return kind;
    }

    /**
     * 处理菜单的按键
     * 
     * @param i
     *            键码
     */
    public final void handleKey4(int i) {
        // flag means confirm, which goes to screen 51 or 48. flag1 means cancel, which goes to
        // screen 0. No path sets both.
        boolean flag = false;
        boolean flag1 = false;
        switch (i) {
        case -5: // '\ufffb'
            // In mode 5 the cursor cycles over 0, 1 and 3, stepping past 2 either way. Forward
            // goes 1 → 3 and 3 → 0; backward goes 0 → 3 and 3 → 1. The other modes, except mode 7,
            // just toggle between 0 and 1.
            if (mode == 5) {
                if (menuCursor < 3) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
                if (menuCursor == 2) {
                    menuCursor++;
                }
            } else if (mode != 7) {
                if (menuCursor == 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
            }
            break;
        case -2: // '\uFFFE'
            if (mode == 5) {
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = 3;
                }
                if (menuCursor == 2) {
                    menuCursor--;
                }
            } else if (mode != 7) {
                if (menuCursor == 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
            }
            break;
        case -1: // '\uFFFF'
        case -6: // '\uFFFA'
            // Jumps between 1 and 3 in mode 5; cursor 0 stays put, and no other mode reacts to
            // these keys.
            if (mode == 5) {
                if (menuCursor > 1) {
                    menuCursor -= 2;
                } else if (menuCursor != 0) {
                    menuCursor += 2;
                }
            }
            break;
        case -21:
        case -8:
            flag1 = true;
            break;
        case -22: // '\uFFEA'
        case -20: // '\uFFEC'
            // In mode 5, cursor 3 acts as cancel, and any other cursor is passed on as phase. Mode
            // 7 also reaches the branch below, though these keys never move its cursor.
            if (mode == 5) {
                if (menuCursor == 3) {
                    flag1 = true;
                } else {
                    flag = true;
                    phase = menuCursor;
                }
            } else if (menuCursor == 0) {
                if (mode == 4) {
                    // Mode 4 at cursor 0 changes screen only while checksum is positive; otherwise
                    // the key does nothing.
                    if (checksum > 0) {
                        collisionW = 0;
                        nextScreen = 50;
                        mode2 = 10;
                    }
                } else {
                    flag = true;
                    phase = 0;
                }
            } else {
                flag1 = true;
            }
            break;
        }
        if (flag1) {
            nextScreen = 0;
        }
        if (flag) {
            if (mode == 5) {
                nextScreen = 51;
            } else {
                nextScreen = 48;
                mode2 = 4;
            }
        }
    }

    /**
     * 清空随机物品列表并加入角色道具栏
     */
    public final void flushEquipSlots() {
        // Resetting each entry to 99 after it is handed over means a second call adds nothing
        // again. Ids below 70 pass barWidth as the second argument, and all others pass 0.
        for (int j = 0; j < 3; j++) {
            if (equipSlots[j] != 99) {
                if (equipSlots[j] < 70) {
                    addItem(equipSlots[j], barWidth, 1);
                } else {
                    addItem(equipSlots[j], 0, 1);
                }
                equipSlots[j] = 99;
            }
        }
    }

}
