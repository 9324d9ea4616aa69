import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameTables
{

	public boolean paused;
	public byte[] buffer2;
        public SaveStore menu;
        public GerSang game;
        public static Graphics graphics;
	public Image  backImage;
        public static int screenHeight;
        public static int screenWidth;
        public short mode2;
        public short scrollY;
        public byte stage;
        public byte enemyCount;
        public Image[] iconImages;
        public Image[] armImages;
        public Image[] barImages;
        public Image[] effectImages2;
        public Image[] tileImages;
        public Image[] buttonImages2;
        public Image[] hudImages2;
        public int[] charSlotIndex;
        public int[] extraIndices;
        public int[] counts;
        public int frameCounter;
        public int damage;
        public int actionTimer;
        public int actionType;
        public int nextScreen;
        public int countdown2;
        public byte difficulty2;
        public byte speed;
        public byte difficultyLevel;
        public int screenId;
        public int menuIndex2;
        public byte[] charMapData;
        public Image[] mainImages;
        public int chapter;
        public byte playerIndex;
        public MusicPlayer mainMenu;
        public ImageArchive firstLayer;
        public Image[] hudImages3;
        public int hudCount;
        public Font font;
        public int fontHeight;
        public int charWidth;
        public static short[] keyCodes;
        public static int angleLimit;
        public static int halfLength;
        public static int keyLimit;
        public static boolean keyDown;
        public Image[] exitImages;
        public boolean dirty;
        public static final int MAX_LEVEL;
	public  int gameTime;
	public  int gameSpeed;
	public  int gameScale;
	public PlayerRecord[] levels;
        public int cursorX2;
        public int cursorY2;
        public int cursorStep;
	public boolean autoTick;
	public int autoTimer;
    private static String[] stringTable;
    private static byte[] data;
	private int frameDelay;
	private long deadline;
	private static long baseTime;
    private static MIDlet host;
    private Image splashImage;
	private byte backAlpha;
    private final byte[] keyBuffer;
	private int keyHead;
	private int keyTail;
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int seedBase;
	private long bitCount;
	private int bufferLength;
	private byte[] buffer;
	private int[] keyInts;
    private static int cursorPos = 0;
	private static long checkValue1 = 318171201L;
    private static int checkValue16 = -500986963;
    public final void drawSplash(Graphics graphics) {
        if (this.hudCount == 0) {
            this.font = graphics.getFont();
            this.fontHeight = this.font.getHeight() + 1;
            this.charWidth = this.font.stringWidth("新");
            try {
                int i = 0;
                while (i < this.hudImages3.length) {{
                    this.hudImages3[i] = Image.createImage(new StringBuffer("/r/logo").append(i).append(".png").toString());
                    i++;
                }}
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (this.hudCount <= 14) {
            graphics.drawImage(this.hudImages3[0], screenWidth / 2, screenHeight / 2, 3);
        } else {
            graphics.drawImage(this.hudImages3[1], 5, 5, 0);
            if (this.hudCount - 15 <= 25) {
                drawImageWipe(graphics, this.hudCount - 15, 25, true, this.hudImages3[2], screenWidth - this.hudImages3[2].getWidth() >> 1, screenHeight - this.hudImages3[2].getHeight() >> 1, 3);
            } else {
                graphics.drawImage(this.hudImages3[2], screenWidth - this.hudImages3[2].getWidth() >> 1, screenHeight - this.hudImages3[2].getHeight() >> 1, 0);
            }
        }
        int i = this.hudCount;
        this.hudCount = i + 1;
        if (this.hudCount > 50) {
            int j = 0;
            while (j < this.hudImages3.length) {{
                this.hudImages3[j] = null;
                j++;
            }}
            this.hudImages3 = null;
            System.gc();
            this.hudCount = 0;
            this.screenId = -2;
            this.keyCodes = null;
            this.stage = 1;
            return;
        }
        return;
    }
    public final void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否开启声音?", screenWidth / 2, screenHeight / 2 - this.fontHeight / 2, 17);
        graphics.drawString("否", 2, screenHeight - 2, 36);
        graphics.drawString("是", screenWidth - 2, screenHeight - 2, 40);
        return;
    }
    
    private void setState(int className) {
        switch (className) {
           case -21: 
            case -8: {
                this.difficulty2 = 0;
                byte[] rs = new byte[]{this.difficulty2, this.speed, this.difficultyLevel};
                this.menu = new SaveStore();
                this.menu.writeRecord("GerSangOpt", rs);
                this.menu = null;
                this.screenId = 0;
                this.mode2 = 0;
                this.stage = 0;
                this.screenId = 33;
                break;
            }
            case -22:
            case -20:{
                if(this.difficulty2 == 0){
                    this.difficulty2 = 5;
                    byte[] rs = new byte[]{this.difficulty2, this.speed, this.difficultyLevel};
                    this.menu = new SaveStore();
                    this.menu.writeRecord("GerSangOpt", rs);
                    this.menu = null;
                }
                this.screenId = 0;
                this.mode2 = 0;
                this.stage = 0;
                this.screenId = 33;
               this.handleKey(20, true);
               break;
            }
            default:{
            }
        }
        System.out.println(new StringBuffer("iChangeState = ").append(mode2).append("sTemp").append(nextScreen).append("changeState").append(scrollY).toString());
        return;
    }
    
        public static final void initSinTable() {
        keyDown = true;
        halfLength = angleLimit >> 1;
        keyLimit = halfLength >> 1;
        keyCodes = new short[angleLimit];
        int i = angleLimit * 10000 / 2 / 31415;
        int j = 1024 * i;
        int k = 0;
        int l = 0;
        while (l < angleLimit) {{
            int i1 = k / i;
            keyCodes[l] = (short)i1;
            j -= i1;
            k += j / i;
            l++;
        }}
        keyCodes[180] = 0;
        keyCodes[270] = -1024;
        return;
    }
        
    public final void drawImageWipe(Graphics g, int curSlice, int totalSlice, boolean horz, Image image, int x, int y, int z) {
        int w1;
        int w2;
        if (horz == keyDown) {
            w1 = image.getWidth();
            w2 = image.getHeight();
        } else {
            w1 = image.getHeight();
            w2 = image.getWidth();
        }
        int wander = w1 / 2;
        int divideLine = w2;
        int spaceW = w1 * curSlice / totalSlice;
        int wonderAngle = (w1 * (totalSlice - curSlice)) / (totalSlice * 4);
        int angle = (360 * curSlice) / totalSlice;
        int dA = (360 * z) / divideLine;
        for (int i = 0; i < divideLine; i++) {
            int currentWonder = (getSin(angle) * wonderAngle) >> 10;
            if (horz == keyDown) {
                g.setClip(x + wander - (spaceW / 2) + currentWonder, (y + i) - currentWonder, spaceW, 1);
                g.drawImage(image, x + currentWonder, y - currentWonder, 0);
            } else {
                g.setClip(x + i - currentWonder, y + wander - (spaceW / 2) + currentWonder, 1, spaceW);
                g.drawImage(image, x - currentWonder, y + currentWonder, 0);
            }
            angle += dA;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        return;
    }

    public static final short getSin(int iAngle) {
        int iAngle2 = iAngle % 360;
        return keyCodes[iAngle2];
    }

    public final void drawExitScreen(Graphics graphics) {
        if (!this.dirty) {
            try {
                int i = 0;
                while (i < this.exitImages.length) {{
                    this.exitImages[i] = Image.createImage(new StringBuffer("/r/exit[").append(i).append("].png").toString());
                    i++;
                }}
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            this.dirty = true;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int i = 0;
        while (i < screenHeight / this.exitImages[1].getHeight()) {{
            graphics.drawImage(this.exitImages[1], 0, i * this.exitImages[1].getHeight(), 0);
            i++;
        }}

        graphics.drawImage(this.exitImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.drawImage(this.exitImages[2], 5, screenHeight - 5, 36);
        return;
    }

    public final void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -8:
            case -21:{
                this.game.quit();
                break;
            }
            case -22:
            case -20:{
            }
            default:{
            }
        }
        return;
    }
    
    public final void handleOptionKey(int keyCode) {
         switch (keyCode) {
             case -21:
            case -8:{{
                this.nextScreen = 40;
                this.stage = 0;
                this.menuIndex2 = 0;
                this.handleKey(21, false);
                return;
            }}
            case -1: {
                this.menuIndex2 = (this.menuIndex2 + 1) % 2;
                break;
            }
            case -6: {
                this.menuIndex2 = (this.menuIndex2 + 1) % 2;
                break;
            }
            case -20:
            case -22:{
                this.nextScreen = 101;
                break;
            }
        }
        return;
    }
    
    public final void handleLevelKey(int keyCode) {
        switch (keyCode) {
            case -21:
            case -8:{
                    {
                        this.nextScreen = 40;
                        this.stage = 0;
                        this.menuIndex2 = 0;
                        this.handleKey(21, false);
                        return;
                    }}
            case -1:
            {
                this.menuIndex2 = (this.menuIndex2 + this.gameTime - 1) % this.gameTime;
                if (this.menuIndex2 * 20 + this.gameScale < 0) {{
                    this.gameScale = -this.menuIndex2 * 20;
                }}
                if (this.menuIndex2 * 20 + this.gameScale > MAX_LEVEL - 10 - 20) {{
                    this.gameScale = (MAX_LEVEL - 30) / 20 * 20 - this.menuIndex2 * 20;
                }}
                break;
            }// up键
            case -6:
            {
                this.menuIndex2 = (this.menuIndex2 + 1) % this.gameTime;
                if (this.menuIndex2 * 20 + this.gameScale < 0) {{
                    this.gameScale = -this.menuIndex2 * 20;
                }}
                if (this.menuIndex2 * 20 + this.gameScale > MAX_LEVEL - 10 - 20) {{
                    this.gameScale = (MAX_LEVEL - 30) / 20 * 20 - this.menuIndex2 * 20;
                }}
                break;
            }// down键
            case -20:
            case -22:{
                this.nextScreen = 102;
                this.mode2 = 102;
                this.chapter = 1;
            }
            default:{
            }
        }
        return;
    }

     public final void drawLevelMenu(int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        BoxPainter.paintRoundBox(11184810, 16777215, 0, graphics, x, y, w, h);
        graphics.setClip(x + 5, y + 5, w - 5, h - 5);
        int i = 0;
        while (i < this.levels.length) {{
            if (this.menuIndex2 == i) {{
                this.gameSpeed = this.font.stringWidth(new StringBuffer(String.valueOf(this.levels[i].level)).append("级").append(this.levels[i].name).toString());
                drawClippedImage(this.mainImages[8], x + 5, y + 5 + this.menuIndex2 * 20 + this.gameScale, 100, 20, 0, 0);
                int j = 0;
                while (j < this.gameSpeed / 12 + 1) {{
                    drawClippedImage(this.mainImages[8], x + 5 + j * 12 + 12, y + 5 + this.menuIndex2 * 20 + this.gameScale, 12, 20, 12, 0);
                    j++;
                }}
                drawClippedImage(this.mainImages[8], x + 5 + (this.gameSpeed / 12 + 2) * 12, y + 5 + this.menuIndex2 * 20 + this.gameScale, 12, 20, 24, 0);
                graphics.setColor(16777215);
            }} else {
                graphics.setColor(0);
            }
            graphics.drawString(new StringBuffer(String.valueOf(this.levels[i].level)).append("级").toString(), x + 10, y + 5 - this.fontHeight / 2 + 10 + (i * 20) + this.gameScale, 0);
            graphics.drawString(new StringBuffer(String.valueOf(this.levels[i].name)).toString(), x + 10 + this.font.stringWidth(new StringBuffer(String.valueOf(this.levels[i].level)).append("级").toString()) + 5, y + 5 - this.fontHeight / 2 + 10 + (i * 20) + this.gameScale, 0);

            i++;
        }}

        graphics.setClip(0, 0, screenWidth, screenHeight);
        return;
    }
     
     public final void onActionKey(int keyCode) {
        switch (keyCode) {
            case -21:
            case -8:{
                {
                    this.nextScreen = 40;
                    this.stage = 0;
                    this.menuIndex2 = 0;
                    this.handleKey(21, false);
                    return;
                }
            }
            case -5:{
                this.cursorX2 += this.cursorStep;
                break;
            }// right键
            case -2:{
                this.cursorX2 -= this.cursorStep;
                break;
            }// left键
            case -1:{
                this.cursorY2 -= this.cursorStep;
                break;
            }// up键
            case -6:{
                this.cursorY2 += this.cursorStep;
                break;
            }// down键
            case 51:{
                this.cursorStep--;
                break;
            }// 3
            case 57:{
                this.cursorStep++;
                break;
            }// 9
            case -20:
            case -22:
            {
                this.nextScreen = 101;
                break;
            }
            default:{
            }
        }
        return;
    }
     
     public final void drawCursor() {

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int i = this.frameCounter % 2 == 0 ? 0 : 1;
        drawClippedImage(this.iconImages[10], this.cursorX2 - 9, this.cursorY2 - 38, 18, 33, i * 18, 0);
        drawClippedImage(this.iconImages[9], this.cursorX2 - 13, this.cursorY2 - 18, 27, 18, i * 27, 0);
        drawClippedImage(this.iconImages[0], this.cursorX2 - 6, this.cursorY2 - 18 - 8, 13, 12, i * 13 + 104, 0);
    }
        
    public final void loadImages() {
		try {
                    int i;
                    this.setResourceLoader(135, this.firstLayer);
                    if (this.chapter == 1 || this.chapter == 3) {
                        this.barImages = new Image[29];
                        i = 0;
                        while (i < 5) {{
                            this.barImages[i] = this.loadImage(98 + i);
                            i++;
                        }}
                    } else {
                        this.barImages = new Image[3];
                        this.barImages[2] = this.loadImage(100);
                    }
                    int offset;
                    if (this.playerIndex == 0) {
                        this.iconImages = new Image[14];
                        this.armImages = new Image[1];
                        offset = 77;
                        i = 0;
                        while (i < 10) {{
                            this.iconImages[i] = this.loadImage(offset + i);
                            i++;
                        }}
                        this.iconImages[10] = this.loadImage(88);
                        this.iconImages[11] = this.loadImage(136);
                        this.armImages[0] = this.loadImage(89);
                        offset = 103;
                        i = 5;
                        while (i < 29) {{
                            this.barImages[i] = this.loadImage(offset + i - 5);
                            i++;
                        }}
                    }else {
                        this.iconImages = new Image[14];
                        i = 0;
                        while (i < 5) {{
                            this.iconImages[i] = this.loadImage(93 + i);
                            i++;
                        }}
                        this.iconImages[5] = Image.createImage("/r/s12.png");
                        this.iconImages[6] = Image.createImage("/r/gun.png");
                        this.iconImages[7] = this.loadImage(19);
                        this.iconImages[8] = this.loadImage(20);
                        this.iconImages[9] = this.loadImage(21);
                    }
                    this.iconImages[12] = this.loadImage(145);
                    this.iconImages[13] = this.loadImage(146);
                } catch (IOException iOException) {
                }
                return;
	}

	public final void showNotify() {

		this.autoTick = true;
		if (this.mainMenu != null) {
			this.autoTimer = 10;
		}
                return;
	}

	public final void hideNotify() {

                if (cursorPos == 1) {
                    cursorPos++;
                    return;
                }
		this.autoTick = false;
		if (this.screenId == 0) {
			this.keyPressed(-21);
		}
		if (this.autoTimer < 0) {
			this.mainMenu.pause();
		}
                return;
	}

	// RC4 key schedule
	private void initRc4Key(byte[] key) {
		int i;
		for (i = 0; i < 256; ++i) {
			this.keyBuffer[i] = (byte) i;
		}
		int targetIndex = 0;
		for (i = 0; i < 256; ++i) {
			targetIndex = targetIndex + this.keyBuffer[i] + key[i % key.length] & 0xFF;
			final byte temp = this.keyBuffer[i];
			this.keyBuffer[i] = this.keyBuffer[targetIndex];
			this.keyBuffer[targetIndex] = temp;
		}
		this.keyHead = 0;
		this.keyTail = 0;
                return;
	}

	private static final int computeHash(final String s) {
		final byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			int index = bytes.length;
			while (index > 0) {
				index--;
				hash = hash * 147 ^ bytes[index];
			}
			return hash;
		}
		catch (Exception exception) {
			return hash;
		}
	}

	public static long getTime() {

                if (cursorPos < 1) {
                    return 0;
                }
		return System.currentTimeMillis();
	}

	public static   InputStream getResource(final Class class1, final String s) {

		if (cursorPos < 1) {
            return null;
        }
		if (class1 != null) {
			return class1.getResourceAsStream(s);
		}
		String path = s;
		if (!s.startsWith("/")) {
			path = new StringBuffer().append("/").append(s).toString();
		}
		return "".getClass().getResourceAsStream(path);
	}

	private   String decodeString(final String s) {
		final char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char mask = '\0';
		for (int i = 0; i < chars.length; ++i) {
			chars[i] = (char)(chars[i] - '\u0001' ^ mask++);
		}
		return new String(chars);
	}

	private   void rc4Crypt(final byte[] input, int inOffset, final byte[] output, int outOffset, final int length) {
		int keyHeadLocal = this.keyHead;
		int keyTailLocal = this.keyTail;
		for (int i = 0; i < length; ++i) {
			keyHeadLocal = (keyHeadLocal + 1 & 0xFF);
			keyTailLocal = (keyTailLocal + this.keyBuffer[keyHeadLocal] & 0xFF);
			final byte temp = this.keyBuffer[keyHeadLocal];
			this.keyBuffer[keyHeadLocal] = this.keyBuffer[keyTailLocal];
			this.keyBuffer[keyTailLocal] = temp;
			output[outOffset + i] = (byte)(input[inOffset + i] ^ this.keyBuffer[this.keyBuffer[keyHeadLocal] + this.keyBuffer[keyTailLocal] & 0xFF]);
		}
		this.keyHead = keyHeadLocal;
		this.keyTail = keyTailLocal;
                return;
	}

	private   void sha1Init() {
		this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
		this.seedBase = 0;
		this.bitCount = 0L;
		this.bufferLength = 0;
		this.seedBase = -1009589776;
		this.buffer = new byte[64];
		this.keyInts = new int[80];
                return;
	}

	private  static void writeInt(final byte[] target, final int targetOffset, final int intValue) {
		target[targetOffset] = (byte)(intValue >>> 24);
		target[targetOffset + 1] = (byte)(intValue >>> 16);
		target[targetOffset + 2] = (byte)(intValue >>> 8);
		target[targetOffset + 3] = (byte)intValue;
                return;
	}

	// SHA-1 compression of one 64-byte block
	private   void sha1Block(final byte[] input, int inOffset) {
		final int[] w = this.keyInts;
		int t = 0;
		while (t < 16) {{
			w[t] = (input[inOffset] << 24 | (input[inOffset + 1] & 0xFF) << 16 | (input[inOffset + 2] & 0xFF) << 8 | (input[inOffset + 3] & 0xFF));
			++t;
			inOffset += 4;
		}}
		t = 16;
		while (t < 80) {{
			final int temp = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = (temp << 1 | temp >>> 31);
			++t;
		}}
		int a = this.digestA;
		int b = this.digestB;
		int c = this.digestC;
		int d = this.digestD;
		int e = this.seedBase;
		t = 0;
		while (t < 20) {{
			final int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = temp;
			++t;
		}}
		while (t < 40) {{
			final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = temp;
			++t;
		}}
		while (t < 60) {{
			final int temp = (a << 5 | a >>> 27) + (b & c | (b & d | c & d)) + e + w[t] - 1894007588;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = temp;
			++t;
		}}
		while (t < 80) {{
			final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = temp;
			++t;
		}}
		this.digestA += a;
		this.digestB += b;
		this.digestC += c;
		this.digestD += d;
		this.seedBase += e;
		this.bitCount += 512L;
                return;
	}

	private   void sha1Finish(final byte[] output, int outOffset) {
		if (this.buffer != null) {
			int pos = this.bufferLength;
			final long totalBitsLen = this.bitCount + (pos << 3);
			this.buffer[pos++] = -128;
			if (pos > 56) {{
				while (pos < 64) {{
					this.buffer[pos++] = 0;
				}}
				this.sha1Block(this.buffer, 0);
				pos = 0;
			}}
			while (pos < 56) {{
				this.buffer[pos++] = 0;
			}}
			writeInt(this.buffer, 56, (int)(totalBitsLen >> 32));
			writeInt(this.buffer, 60, (int)totalBitsLen);
			this.sha1Block(this.buffer, 0);
			this.buffer = null;
			this.keyInts = null;
		}
		writeInt(output, outOffset, this.digestA);
		writeInt(output, outOffset + 4, this.digestB);
		writeInt(output, outOffset + 8, this.digestC);
		writeInt(output, outOffset + 12, this.digestD);
		writeInt(output, outOffset + 16, this.seedBase);
                return;
	}

	private   byte[] sha1Digest() {
		final byte[] out = new byte[20];
		this.sha1Finish(out, 0);
		return out;
	}

	private   void sha1Update(final byte[] input, int inOffset, int len) {
		if (this.bufferLength > 0) {
			final int need = 64 - this.bufferLength;
			if (len >= need) {
				System.arraycopy(input, inOffset, this.buffer, this.bufferLength, need);
				this.sha1Block(this.buffer, 0);
				this.bufferLength = 0;
				inOffset += need;
				len -= need;
			}
		}
		while (len >= 64) {{
			this.sha1Block(input, inOffset);
			inOffset += 64;
			len -= 64;
		}}
		System.arraycopy(input, inOffset, this.buffer, this.bufferLength, len);
		this.bufferLength += len;
                return;
	}

	public static Displayable getCurrentDisplayable() {

		return (Display.getDisplay(host).getCurrent()==null) ? null : (
                        (cursorPos < 1) ? null : Display.getDisplay(host).getCurrent()
                );
	}

	private void incrementStarted() {

                cursorPos++;
                return;
	}

	private static int readInt(final byte[] b, final int offset) {
		return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
	}

	// Decrypts with RC4 keyed by SHA-1 of the header and key, then checks the trailing SHA-1
	private   byte[] decryptData(final byte[] keyBase, final byte[] encrypted) {
		final int encryptedLen = encrypted.length;
		if (encryptedLen < 36 || encrypted[0] != this.backAlpha) {
			throw new IllegalArgumentException();
		}
		this.sha1Init();
		this.sha1Update(encrypted, 1, 7);
		this.sha1Update(keyBase, 0, keyBase.length);
		this.initRc4Key(this.sha1Digest());
		final byte[] decryptedBody = new byte[encryptedLen - 8];
		this.rc4Crypt(encrypted, 8, decryptedBody, 0, encryptedLen - 8);
		this.sha1Init();
		this.sha1Update(encrypted, 0, 8);
		this.sha1Update(decryptedBody, 0, encryptedLen - 28);
		final byte[] digest = this.sha1Digest();
		for (int i = 0; i < 20; ++i) {{
			if (digest[i] != decryptedBody[encryptedLen - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}}
		final int packedLen = readInt(decryptedBody, 0);
		final int check = readInt(decryptedBody, 4);
		final byte[] plainData = new byte[packedLen];
		if (check != -1) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(decryptedBody, 8, plainData, 0, encryptedLen - 36);
		return plainData;
	}

	private   byte[] loadData() {
                try {
                    final byte[] key = new byte[16];
                    System.arraycopy(decodeString("376gfa?7").getBytes(), 0, key, 0, 8);
                    System.arraycopy(decodeString("::23cb12").getBytes(), 0, key, 8, 8);
                    return decryptData(key, GameCanvas.data);
                } catch (Exception exception) {
                    return null;
                }
	}

   private   void loadResources() {
		try {
			GameCanvas.data = this.loadData();
			int offset = 0;
			for (int index = 0; index < GameCanvas.stringTable.length; ++index) {{
				GameCanvas.stringTable[index] = new StringBuffer().append("").append((GameCanvas.data[offset] & 0xFF) << 24 | (GameCanvas.data[offset + 1] & 0xFF) << 16 | (GameCanvas.data[offset + 2] & 0xFF) << 8 | (GameCanvas.data[offset + 3] & 0xFF)).toString();
				offset += 4;
			}}
			this.splashImage = Image.createImage(GameCanvas.data, 80, GameCanvas.data.length - 80);
			GameCanvas.data = null;
			if (this.splashImage == null) {
				GameCanvas.host.notifyDestroyed();
			}
		}
		catch (Exception exception) {
			GameCanvas.data = null;
			GameCanvas.host.notifyDestroyed();
		}
                return;
	}

    private static final void DrawEffect(final Graphics graphics, final String text, final int x, final int y) {
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

    public void startGame() throws Exception{
		((GerSang) host).restartGame();
		((GerSang) host).resumeApp();
    }

    private void init() {
        
    }
    
    public GameCanvas(final MIDlet midlet, final int n) {
		this.backAlpha = 2;
        this.keyBuffer = new byte[256];
		this.frameDelay = 64;
		this.deadline = 2048L;
		GameCanvas.baseTime = 0L;
		GameCanvas.host = midlet;
		this.loadResources();
		this.setFullScreenMode(true);
		Display.getDisplay(GameCanvas.host).setCurrent((Displayable)this);
	}

	public void start2() {
		new Thread(this).start();
                return;
	}

	public static boolean checkKeyA() {
		return GameCanvas.checkValue1 != computeHash(GameCanvas.stringTable[1]) - baseTime;
	}

    
   public static boolean checkKeyB() {
       return GameCanvas.checkValue16 != computeHash(GameCanvas.stringTable[16]) - baseTime;
   }
    
}
