package MACH;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Key-state latching and key ring handling, saving and loading of settings, name entry,
// menu and title-bar drawing, and the start-up routine of the game canvas.
public class GameCanvas extends Canvas implements Runnable {

	public static int screenWidth=128;
	public static int screenHeight=140;

	public long startTime=0;

	public int pendingKey = 0;

	public long startTime2;
	public Command exitCommand = null;
	public Command backCommand = null;
	public Command selectCommand = null;	
	public Graphics graphics;
	public Graphics bufferGraphics;

	public int frameCounter = 0;
	public int cursorMode2=1;
	public int animTick = 0;
	public static int textMaxWidth;
	public static StringBuffer[] statusLines;
	public int keySlot;
	public int keyRingIndex;
	public int keyState;
	public int frameOffset;
	public int[] keyBits;
	public int[] keyMaskTable;
	public int inputFlags;
	public int cursorX;
	public int keyState2;
	public int inputCode;
	public int lastKeyFrame;
	public int frameCounter2;
	public int[] activeMenu;
	public RandomSource menuScreen;
	public int currentPage=1;
	public int lives=1; 
	public int cursorMode;

	public int flags2=0; 

	public byte drawEnabled=0; 
	public byte editMode=0; 
	public byte musicOn; 

	public byte menuBuilt=0; 
	public byte colorScheme = 0; 

	public int blinkTick=0; 
	public int pendingLevel=1; 
	public int contentOffset=0; 
	public int pendingTop=-1; 
	public int drawStep=0; 
	public int[] enemyX;
	public int[] enemyY;
	public Image[] imageCache;		
	public int[] itemSizes;
	public int[] scoreTable;
	public int levelCount=0;
	public int filledStars=0;
	public int blinkTimer=0;
	public int scrollOffset;
	public int playerY;
	public boolean isMoving;
	public int chainCount=0;
	public int[] bulletX;
	public int bulletY;
	
	public StringBuffer editBuffer;
	public int editStartTime;
	public int channelCount;
	public int prevMenuState[];
	public byte flipFlag = 0;
	public byte jumpFlag = 0;
	public int lastBoost;
	public int currentTile;
	public int alertLevel;
	public int cursorIndex;
	public int bonusTable[];
	public int itemCounts[];
	public int iconBase;
	public int hintIndex;
	public int animFrame;
	public char[] charBuffer;
	public int[] buttonTable;
	public char[][] stringTable;
	
	public char[][] defaultNames={
		{'S','P','I'},
		{'R','U','N'},
		{'C','A','R'},
		{'V','I','P'},
		{'B','E','A'},
		{'M','A','Y'},
		{'G','R','E'},
		{'P','H','O'}
	};
	public int[] frameTable;
	public int[] levelTimes;
	public int[] iconIds2;
	public int flags4;
	public int[] achievementMasks;
	public int lastTouch=-1;
	public byte defaultsUsed;
	public int[] emptyMenu;
	
	public void latchKeys(){
		// A queued key is pressed and released around the read of keyState, so it shows in
		// inputFlags for exactly this frame.
		if(this.pendingKey != 0){
			keyPressed(this.pendingKey);
			this.inputFlags = this.keyState;
			this.keyReleased(this.pendingKey);
			this.pendingKey=0;
		}else{
			this.inputFlags = this.keyState;
		}

		// keyState2 holds the bits that are set now but were clear last frame, because cursorX
		// still holds last frame's state. Each press counts once. Example: last frame 0x08, now
		// 0x18, gives keyState2 0x10.
		this.keyState2 = (this.inputFlags ^ this.cursorX) & this.inputFlags;
		this.cursorX = this.inputFlags;
	}

	public void advanceKeySlot(){
		if(this.pendingKey != 0){
			keyPressed(this.pendingKey);
			this.keyReleased(this.pendingKey);
			this.pendingKey=0;
		}

		// The slot's release bits are cleared before its press bits are set. So a press and a
		// release queued in the same slot leave the key down for this frame. The slot is then
		// emptied for reuse.
		this.frameOffset &= (-1) - this.keyMaskTable[this.keySlot];
		this.frameOffset |= this.keyBits[this.keySlot];
		this.keyMaskTable[this.keySlot] = this.keyBits[this.keySlot] = 0;

		// The read position stops at keyRingIndex. The &0xf wraps 15 to 0 in the 16-slot ring.
		if(this.keySlot != this.keyRingIndex){
			this.keySlot = (this.keySlot + 1) & 0xf;
		}

		this.inputFlags = this.frameOffset;
		this.keyState2 = ((this.inputFlags ^ this.cursorX) & this.inputFlags);
		this.cursorX = this.inputFlags;
	}

	public void resetKeys(){
		for(this.keySlot = 0;this.keySlot < 16;this.keySlot++){
			this.keyBits[this.keySlot] = 0;
			this.keyMaskTable[this.keySlot] = 0;
		}

		this.lastKeyFrame=this.frameCounter2 = 0;
		this.keyState2 = this.cursorX = this.inputFlags = this.frameOffset = this.keyState = this.inputCode=0;
		this.keyRingIndex = 0;
		// Starting at 15 with the write index at 0 makes the first advance read the emptied slot
		// 15 and then step onto 0.
		this.keySlot = 15;
	}

	public void saveSettings(){
		// Layout: bytes 0-3 hold the length marker 190 and bytes 5-9 the options. Bytes 10-153
		// hold twelve rows of three 4-byte ints (12 bytes each), and bytes 154-189 hold twelve
		// three-letter names. Byte 4 stays zero.
		byte data[] = new byte[190];

		data[5] = (byte)this.cursorMode2;
		data[6] = this.colorScheme;
		data[7] = this.musicOn;
		data[8] = this.flipFlag;
		data[9] = this.jumpFlag;

		for(int i = 0;i < 12;i++){
			int base2 = i * 3;
			writeInt(buttonTable[base2] ,data, 10 + i * 12);
			writeInt(buttonTable[base2 + 1] ,data, 10 + i * 12 + 4);
			writeInt(buttonTable[base2 + 2] ,data, 10 + i * 12 + 4 +4);

			for(int j = 0;j < 3;j++){
				// Only the low 8 bits of each char are stored.
				data[154 + i * 3 + j] = (byte)stringTable[i][j];
			}
		}
		writeInt(190 ,data, 0);
		int written = saveRecord("S0", 0, 190, data);
		// On a short write the record is cut to a zero header, so loadSettings falls back to
		// defaults rather than reading a partial layout.
		if(written != 190){
			writeInt(0,data,0);
			saveRecord("S0",0,4,data);
		}
	}

	public void loadSettings(){
		// Loads only once per canvas; later calls keep the values in memory.
		if(lastTouch==1) return;
		lastTouch=1;

		byte data[] = loadRecord("S0",0);
		// A record is accepted only if its header holds 190. A missing, short or zeroed record
		// takes the defaults, and colorScheme then keeps its current value.
		if(data != null && readInt(data,0) == 190){
			// Bytes are signed, so a stored value above 127 comes back negative.
			cursorMode2=data[5];
			colorScheme=data[6];
			musicOn=data[7];
			flipFlag=data[8];
			jumpFlag=data[9];

			for(int i = 0;i < 12;i++){
				int base2 = i * 3;
				buttonTable[base2] = readInt(data,10 + i * 12 );
				buttonTable[base2 + 1] = readInt(data,10 + i * 12 + 4);
				buttonTable[base2 + 2] = readInt(data,10 + i * 12 + 4 +4);

				for(int j = 0;j < 3;j++){
					stringTable[i][j] = (char)data[154 + i * 3 + j];
				}
			}
			defaultsUsed=0;
		}else{
			//default
			cursorMode2 = 1;
			musicOn = 1;
			flipFlag = 0;
			jumpFlag = 0;
			for(int i = 0;i < 12;i++){
				int base2 = i * 3;
				
				// The default first value is 0 for rows 2, 6 and 10 and 5400 for the rest. Names
				// and second values repeat with period 8.
				if(((i / 1) % 4)==2){
					buttonTable[base2] = 0;
				}else{
					buttonTable[base2] = 5400;
				}
				buttonTable[base2 + 1] = (i % 8);
				buttonTable[base2 + 2] = 0;

				for(int j = 0;j < 3;j++){
					stringTable[i][j] = defaultNames[i % 8][j];
				}				
			}		
			defaultsUsed=1;
		}
		// Both paths reset the name-entry buffer to "AAA".
		for(int j = 0;j < 3;j++){
			charBuffer[j]='A';
		}
	}

	/**
	 * cursorIndex (0-11) picks the row for both the name and the three values. Every store
	 * rewrites the whole record.
	 */
	public void storeSlot(int idx){
		int base = (this.cursorIndex*1);
		for(int j = 0;j < 3;j++){
			stringTable[base][j] = charBuffer[j];
		}
		base *= 3;
		buttonTable[base] = idx;
		buttonTable[base + 1] = currentTile;
		buttonTable[base + 2] = animFrame;

		saveSettings();
	}
	
	public void releaseImages(){
		for(int i=0;i<15;i++){
			imageCache[i]=null;
		}
		System.gc();
	}
	public void drawNamedItem(int resId,Graphics g,int cacheId,int y2,int w2,int color){
		StringBuffer name = getText(resId);
		drawWrappedText(name,g,imageCache[cacheId].getWidth() >> 1,y2 + 1,17 ,0,0,0,15,w2,0,color,1,0,0x7a6577);		
	}	

	public int renderItemText(Graphics g,int resId,int cacheId,int y,int destWidth,int height,int fullWidth){		
		StringBuffer name;

		if(currentPage == 7 || currentPage == 12 || currentPage == 23){
			height-=8;
		}

		name = getText(resId);
		// This pass, with no Graphics, only measures; h is the wrapped height plus one pixel.
		int h = 1+drawWrappedText(name,null, GameCanvas.screenWidth >> 1, 0, 17 ,0,0,0,15,height,0,-1,0,0,0);

		int base=( cacheId << 1);
		// Width is textMaxWidth plus 6, rounded up to a multiple of 8. Example: 51 gives 57, which
		// rounds to 64.
		int w = ((GameCanvas.textMaxWidth + 6+7) >> 3) << 3;

		// Items are at least half the screen wide unless bit 0 of flags2 is set. flags2 is cleared
		// at the end, so the bit applies to one item only.
		if((this.flags2&1) == 0 && w < GameCanvas.screenWidth/2){
			w = GameCanvas.screenWidth/2;
		}

		// enemyX holds the layout (x, y) pair per item; drawItem copies the drawn pair into
		// enemyY.
		this.enemyX[base] = (GameCanvas.screenWidth - w) >> 1;
		this.enemyX[base + 1] = y;

		// On pages 7, 12 and 23 the text was measured 8 pixels narrower. It now wraps to w, and
		// the image gets 4 extra pixels.
		if(currentPage == 7 || currentPage == 12 || currentPage == 23){
			height=w;
			w+=4;
		}

		int y2=0;

		this.imageCache[(base >> 1)] = Image.createImage(w,h);
		Graphics g2 = (this.imageCache[(base >> 1)]).getGraphics();
		g2.setColor(0x7a6577);
		g2.fillRect(0, 0, this.imageCache[(base >> 1)].getWidth(), this.imageCache[(base >> 1)].getHeight());

		drawNamedItem(resId, g2, (base >> 1),y2,height,0xeee7ec);

		this.itemSizes[(base >> 1)<<1] = w;
		this.itemSizes[((base >> 1)<<1) + 1] = h;

		this.flags2 = 0;	

		return h;
	}

	public void drawItem(int i){			
		if(this.lives==0 && this.blinkTick>=0) return;

		int x = this.enemyX[ i << 1];
		int y = this.enemyX[(i << 1)+1];
		int boxH = this.itemSizes[(i<<1)+1];

		if((this.chainCount&0x1000)!=0){
			int boxY = y-4 + scrollOffset;
			if(18 > boxH){
				boxH = 18;
			}
			boxH += 2;
			graphics.setColor(0x7a6577);
			graphics.fillRect(0,boxY, GameCanvas.screenWidth,boxH);
			graphics.setColor(0xffffff);
			graphics.drawLine(0,boxY-1, GameCanvas.screenWidth,boxY-1);
			graphics.drawLine(0,boxY+boxH, GameCanvas.screenWidth,boxY+boxH);
			y=boxY+((boxH-this.itemSizes[(i<<1)+1])>>1)-scrollOffset;
		}

		if(this.drawEnabled==1){
			if(currentPage != 22){			
				graphics.setColor(0xeee7ec);				
				graphics.drawLine(0,y - 2-1 + scrollOffset, GameCanvas.screenWidth,y - 2-1 + scrollOffset);
				graphics.setColor(0x7a6577);
				graphics.fillRect(0,y - 2 + scrollOffset, GameCanvas.screenWidth,this.itemSizes[(i<<1)+1] + 2);
				graphics.setColor(0xb5b6cf);
				graphics.drawLine(0,y+this.itemSizes[(i<<1)+1] + scrollOffset, GameCanvas.screenWidth,y + this.itemSizes[(i<<1)+1] + scrollOffset);
			}
			graphics.drawImage(this.imageCache[i],x,y + scrollOffset,0);
			if((this.chainCount & 4)!=0){
				if( (this.chainCount&0x10)==0 || i!=0 
				|| (this.chainCount & 4)==0
				){
					if(this.currentPage!=10 || this.cursorMode==4){
						drawSprite(0,y-2+scrollOffset,0x70002, graphics, bufferGraphics);
						drawSprite(1+(blinkTimer-1)*3,y-2+scrollOffset,0x70004, graphics, bufferGraphics);
						int iconX=1;
						for(int j=0;j<this.blinkTimer;j++){
							drawSprite(iconX,y-2+scrollOffset,0x70003, graphics, bufferGraphics);
							if(j < this.filledStars){
								drawSprite(iconX,y-2 + scrollOffset,0x70005, graphics, bufferGraphics);
							}else{
								drawSprite(iconX,y-2 + scrollOffset,0x70007, graphics, bufferGraphics);
							}
							iconX+=3;
						}										
						drawSprite(1+this.lastBoost*3,y-2 + scrollOffset,0x70006, graphics, bufferGraphics);
					}
				}
			}			
		}
		// An item reaching past the bottom edge sets isMoving, which makes handleMenu draw the
		// scroll arrows.
		if(this.drawEnabled == 1 && (y + scrollOffset + this.itemSizes[(i<<1)+1])>GameCanvas.screenHeight){
			this.isMoving = true;
		}
		this.enemyY[i << 1] = x;
		this.enemyY[(i << 1) + 1] = y;
		if((this.chainCount & 0x1000)!=0){
			int y2 = y-2 + scrollOffset+((boxH-18)>>1);

			int x2 = 0;
			if((this.chainCount & 0x10) !=0  && i==0) return;
			int cacheid = this.iconBase+((this.iconIds2[i-1])+this.currentTile)%8;
			if(this.iconIds2[i-1] == 0){
				drawSprite(x2-6+ ((this.blinkTick>>2)&1) + 6 ,y2+(getHeight2(cacheid)>>1), 0x70000, graphics, bufferGraphics);
			}
			drawSprite(x2,y2+getOriginY(cacheid)-0, cacheid, graphics, bufferGraphics);		
		}
		if((this.chainCount & 8)==0 && ((this.chainCount&0x10)==0 || this.pendingLevel!=0) && i == this.pendingLevel){
			int selY = y + ((this.itemSizes[(i << 1) +1]>>1) + scrollOffset);
		}
	}

	/**
	 * Builds one item image per call and returns 128 until all menuSize items exist, which spreads
	 * image creation over several frames. Once built, it returns -1 on back and the highlighted
	 * index on select. Otherwise it returns the index with 0x80 set, or 128 when chainCount bit
	 * 0x40 selects free scrolling.
	 */
	public int handleMenu(Graphics g,int[] menuData,int arrowTile,int menuSize,int w){
		int y;

		if(this.menuBuilt==0){

			// On the first frame (blinkTick 0) the image cache and layout counters are cleared
			// before building.
			if(this.blinkTick == 0){
				for(int i=0;i<15;i++){
					this.imageCache[i] = null;
				}
				this.drawStep=0;
				this.levelCount=0;
				this.isMoving = false;
				System.gc();

				if((this.chainCount&1)!=0){
					this.contentOffset = 15;
				}else{
					this.contentOffset = 4;
				}
			}
			y = this.contentOffset + 6;

			if(this.drawStep != 0){
				// Each item starts 10 pixels below the bottom of the one before.
				y = this.enemyX[((this.drawStep - 1)<<1)+1] + this.itemSizes[((this.drawStep - 1)<<1)+1] + 10;
			}

			// Items whose menuData entry is negative stay out of levelCount and can never be
			// highlighted.
			if(menuData[this.drawStep + arrowTile] >= 0){
				this.levelCount |= (1 << this.drawStep);
			}
			if((this.chainCount&0x1000)!=0 && this.drawStep!=0){
			}
			if(this.pendingTop != -1 && menuSize == 1){
				y = this.pendingTop;
				this.pendingTop = -1;
			}
			renderItemText(g,menuData[this.drawStep + arrowTile],this.drawStep,y,w, GameCanvas.screenWidth-10-10, GameCanvas.screenWidth);
			this.drawStep++;
			if(this.drawStep != menuSize) return 128;

			this.menuBuilt=1;
			// With bit 0x10, item 0 is a heading. It is never selectable, and the saved selection
			// for the page is at least 1.
			if((this.chainCount&0x10)!=0){
				this.levelCount&=~1;
				if(this.scoreTable[this.currentPage] == 0){
					this.scoreTable[this.currentPage] = 1;
				}
			}
			// centre the items vertically when they do not fill the screen
			if((this.chainCount&0x20)!=0){
				int limitY = GameCanvas.screenHeight-5;
				int lastIdx=((this.drawStep-1) <<1)+1;		
				if((this.enemyX[lastIdx] + this.itemSizes[lastIdx]) < limitY){
					int tmp = 0;
					if((this.chainCount&0x10)!=0){
						tmp++;
					}
					// Half the unused space goes above the items, and a heading is not moved.
					// Example: last bottom at 95 and limitY 135 give a gap of 40, so items move
					// down 20.
					int gap = limitY-(this.enemyX[lastIdx] + this.itemSizes[lastIdx]);
					for(;tmp < this.drawStep;tmp++){
						this.enemyX[(tmp<<1)+1] += gap>>1;
					}
				}
			}
			this.pendingLevel=this.scoreTable[this.currentPage];
			this.scrollOffset=this.playerY=0;
		}

		if(this.drawEnabled == 1){
			if((this.chainCount&0x40)==0){
				this.playerY = 0;
				// The target scroll keeps the highlighted item's bottom at screenHeight-5.
				int y3 = (this.pendingLevel << 1) +1;
				if((this.enemyX[y3] + this.itemSizes[y3]) > (GameCanvas.screenHeight-5)){
					this.playerY = GameCanvas.screenHeight-5 - (this.enemyX[y3] + this.itemSizes[y3]);
				}
			}
			int gap = this.scrollOffset - this.playerY;
			if(gap != 0){
				// The scroll covers half the remaining distance each frame.
				this.scrollOffset -= gap>>1;
			}
			for(int i=0;i<this.drawStep;i++){
				drawItem(i);
			}
			if(this.isMoving){
				int t = 0x80007;
				int x = GameCanvas.screenWidth -4;
				if(this.drawStep==1){
					x=GameCanvas.screenWidth-4;
				}
				drawSprite(x,this.contentOffset + 5 + 8, t , g, bufferGraphics);
				drawSprite(x,GameCanvas.screenHeight - 5 - 8, t + 1, g, bufferGraphics);
			}
		}

		if((this.chainCount & 0x40)==0){
			int v=0;

			if( (this.keyState2 & 0x80) != 0){
				return -1;
			}else if((this.keyState2 & 8) != 0){
				v++;
			}else if((this.keyState2 & 4) != 0){
				v--;
			}else if((this.keyState2 & 0x10) != 0){
				return this.pendingLevel;
			}
			// Steps at most menuSize times in the pressed direction, wrapping at both ends, until
			// a selectable item is found. With no movement key the highlight stays put.
			for(int i=0;i<menuSize;i++){
				this.pendingLevel += v;
				if(this.pendingLevel < 0){
					this.pendingLevel=menuSize-1;
				}else if(this.pendingLevel == menuSize){
					this.pendingLevel=0;
				}
				if((this.levelCount & (1 << this.pendingLevel))!=0) break;
			}

			return this.pendingLevel|0x80;
		}
		// Free scroll moves 8 pixels per new press and 2 per frame while a key is held.
		if(this.isMoving || this.drawStep > 1){
			if((this.keyState2 & 4)!=0){
				this.playerY += 8;
			}else if((this.keyState2 & 8)!=0){
				this.playerY -= 8;
			}else if((this.inputFlags & 4)!=0){
				this.playerY += 2;
			}else if((this.inputFlags & 8)!=0){
				this.playerY -= 2;
			}
		}
		if((this.keyState2 & 0x80)!=0){
			return -1;
		}else if((this.keyState2 & 0x10)!=0){
			return 1;
		}
		int last=((this.drawStep-1) << 1) + 1;
		// Clamps so the last item's bottom plus 10 stays at or below screenHeight-5, and content
		// never scrolls below its start.
		if((this.playerY + this.enemyX[last] + this.itemSizes[last]+10 + 5) < GameCanvas.screenHeight){
			this.playerY = GameCanvas.screenHeight-5 - this.enemyX[last] - this.itemSizes[last]-10;
		}
		if(this.playerY > 0) this.playerY = 0;

		return 128;
	}

	/**
	 * A call with editMode 1 copies input and swaps in emptyMenu, keeping the old menu in
	 * prevMenuState. Later calls return 0 when a key changed the text, and -1 on cancel or 1 on
	 * confirm, both restoring the menu. Otherwise they return 128. bulletY is the cursor.
	 */
	public int editName(char[] input,int maxLen){
		StringBuffer s = null;

		if(this.editMode == 1){
			this.editStartTime = this.bulletY = 0;
			this.editBuffer = (new StringBuffer()).append(input);
			if(this.activeMenu != this.emptyMenu){
				this.resetKeys();
				this.prevMenuState = this.activeMenu;
				this.activeMenu = this.emptyMenu;
			}
			return 0;
		}
		if(this.keyState2!=0){
			this.editStartTime = this.blinkTick;
			if(this.inputCode >= '0' 
			&& this.inputCode <= '9'){
				// Digit keys work multi-tap: the text for that digit lists its letters, and
				// frameCounter2 picks one. A different digit first moves the cursor right, except
				// for the first digit typed.
				s = getText(327688 + this.inputCode - '0');
				
				if(this.channelCount != this.inputCode){
					if(this.channelCount!=0 && this.bulletY < (maxLen-1)){
						this.bulletY++;
					}
					this.frameCounter2=0;
					this.channelCount=this.inputCode;
				}
				this.editBuffer.setCharAt(this.bulletY,s.charAt(frameCounter2 % s.length())); 
				return 0;
			}else{
				this.channelCount=0;
			}
			if((this.keyState2 & 0x80)!=0){
				this.resetKeys();
				this.activeMenu=this.prevMenuState;
				return -1;
			}else if((this.keyState2 & 0x10)!=0){
				this.resetKeys(); 
				this.activeMenu=this.prevMenuState;
				return 1;
			}
			if(this.bulletY > 0){
				if((this.keyState2 & 1)!=0){
					this.bulletY--;
				}
			}
			if(this.bulletY < (maxLen-1)){
				if((this.keyState2 & 2)!=0){
					this.bulletY++;
				}
			}
			if((this.keyState2 & 0xc)!=0){
				s = getText(327687);
				// Stepping goes through text 327687 and wraps at both ends. A character not found
				// there gives the first entry going forward or the last going backward.
				int idx = s.toString().indexOf(this.editBuffer.charAt(this.bulletY));
				idx++;
				// Only a lone 4 steps backward; 4 and 8 together step forward.
				if(this.keyState2 == 4){
					idx -= 2;
				}
				if(idx >= s.length()) idx=0;
				if(idx < 0) idx = s.length()-1;
				
				this.editBuffer.setCharAt(this.bulletY,s.charAt(idx)); 
				return 0;
			}
		}else{
			// After more than 15 ticks without a key, a pending multi-tap letter is kept and the
			// cursor moves right.
			if((this.blinkTick - this.editStartTime) > 15 
			&& this.bulletY < (maxLen -1) && this.channelCount!=0){
				this.channelCount=0;
				this.frameCounter2=0;
				this.bulletY++;
			}
		}
		return 128;
	}

	public void buildStatusLine(int param){
		int lineB = 327700; 
		// Worked cases: param 3 gives lineB 327700 and value 2, shown with the number 2. Param 6
		// with alertLevel 0 gives value 1. With alertLevel 1 it uses 327723 and shows no number.
		// Any value-2 case sets alertLevel to 3, which moves lineA to 327718 on the next call.
		int value = param % 4;
		int lineA = 327715 + this.alertLevel;

		if(value == 0){
			lineB = 327721;  
			value = 0;
		}
		if(value == 2){		
			lineA = 327720;
			lineB = 327722;
			if(this.alertLevel == 0){
				value--;
			}else if(this.alertLevel == 1){
				lineB++;
				value = 0;
			}
			this.alertLevel = 3;
		}

		if(lineB == 327700 
		&& value > 2){
			value--;
		}

		if(value == 0){
			GameCanvas.statusLines[0] = (new StringBuffer()).append((Object)getText(lineA)).append(" - ").append((Object)getText(lineB));
		}else{
			GameCanvas.statusLines[0] = (new StringBuffer()).append((Object)getText(lineA)).append(" - ").append((Object)getText(lineB)).append(" ").append(value).append(" ");
		}
	}


	public void drawTitleBar(int number, int rowIcon, int labelIcon, int rowY, int showCursor, int cacheId){
		int y = rowY;
		int x=(GameCanvas.screenWidth-16-30-18)>>1;
		int h = 23;
		int yOffset=0;
		// With cacheId -1 the bar is 21 pixels high and drawn 2 pixels lower, and no image is
		// drawn.
		if(cacheId == -1){
			h = 21;
			yOffset = -2;
		}
		graphics.setColor(0x7a6577);
		graphics.fillRect(0,y-yOffset, GameCanvas.screenWidth,h);
		graphics.setColor(0xffffff);
		graphics.drawLine(0,y-1-yOffset, GameCanvas.screenWidth,y-1-yOffset);
		graphics.drawLine(0,y+h-yOffset, GameCanvas.screenWidth,y+h-yOffset);
		if(cacheId != -1){
			x=5;
			x+=0;
			graphics.drawImage(this.imageCache[cacheId],x+16,y+((h-itemSizes[(cacheId<<1)+1])>>1),0);
		}
		if(showCursor == 1){
			// The cursor arrow shifts one pixel every 4 ticks.
			drawSprite(x - 7-6+ ((this.blinkTick>>2)&1),y-getOriginY(0x70008+rowIcon)+(getHeight2(0x70008+rowIcon)>>1), 0x70000, graphics, bufferGraphics);
		}
		drawSprite(x - 7, y + 0, 0x70008+rowIcon, graphics, bufferGraphics);

		if(this.hintIndex != -1){			
			int digitX = GameCanvas.screenWidth -6- 51 - 0;
			int digitY= y+(-getOriginY(0x70008+rowIcon)+(getHeight2(0x70008+rowIcon)>>1)-5);
			// Bits 2 or 4 of flags4 show number as a time. Otherwise it is drawn as two digits,
			// which holds only for 0-99.
			if((this.flags4&6)!=0){
				drawSprite(digitX, digitY, 0x70022, this.graphics, this.bufferGraphics);
				digitX+=51;
				digitY+=1;
				x=drawTime(number,digitX,digitY);
			}else{				
				digitX+=51;
				digitY+=1;

				// two digits drawn right to left
				digitX-=6;
				drawSprite(digitX, digitY, 0x70013 + (number % 10), this.graphics, this.bufferGraphics);

				digitX-=6;
				drawSprite(digitX, digitY, 0x70013 + (number / 10), this.graphics, this.bufferGraphics);

				digitX-=12;

				digitY+=3;
				if((this.flags4&0x10)!=0){
					drawSprite(digitX, digitY, 0x80009,graphics,bufferGraphics);
				}else{
					graphics.setColor(0x0000ff);
					drawShape(digitX,digitY,3,0);
				}			
				x=GameCanvas.screenWidth-6;

				x-=48;
			}
		}

		if ((this.currentPage != 21)) 
		{
			if ((this.cursorMode != 19))
			{
				int iconX = 0 + ((21 + this.itemSizes[cacheId << 1] + x - 6) >> 1) - 8;
				iconX--;
				drawSprite(iconX, rowY + 12 - 7,0x80002+labelIcon, this.graphics, this.bufferGraphics);
			}
		}
	}


	/**
	 * Digits are drawn right to left from x: a fixed 0, then time%10, a separator, the two digits
	 * of (time/10)%60, a separator, and the two digits of (time/10)/60. Example: 7534 reads 12,
	 * 33, 40. At 100 or more in the leftmost part all digits show 9. Returns the leftmost x.
	 */
	public int drawTime(int time,int x,int y){
		int i=time%10;
		int b=time/10;
		if(i>10){
			i/=10;
		}
		int j=b%60;
		int k=j%10;
		int l=j/10;
		int n=b/60;
		int m=n%10;
		int o=n/10;
		if((n/100)!=0){
			o=m=l=k=i=9;
		}
		x-=6;drawSprite(x, y, 0x70013, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + i, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x7001d,this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + k, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + l, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x7001d,this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + m, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + o, this.graphics, this.bufferGraphics);
		return x;
	}

	public void initGame(GameCanvas canv){

		// Sizes pair up: 15 cached images each have an (x, y) pair in enemyX, enemyY and
		// itemSizes, and buttonTable holds 12 saved rows of 3 values.
		this.scoreTable = new int[31];
		this.enemyX = new int[30];
		this.enemyY = new int[30];
		this.itemSizes = new int[30];
		this.imageCache = new Image[15];
		this.buttonTable = new int[36];
		this.stringTable = new char[12][3];
		this.charBuffer= new char[3];
		this.frameTable = new int[(4 * 6)];
		this.bonusTable = new int[4];
		this.itemCounts = new int[8];
		this.levelTimes = new int[8];
		this.iconIds2 = new int[8];

		this.menuScreen = new RandomSource();
		this.menuScreen.setSeed(System.currentTimeMillis());

		// This must follow the allocations above, since loading fills buttonTable, stringTable and
		// charBuffer.
		this.loadSettings();

		this.bulletX = new int[31];


		// D0 holds 31 ints for bulletX followed by 12 for achievementMasks.
		InputStream is = openResource("D0");
		skipBytes(is, 0);
		readInts(is,this.bulletX,0,31);
		this.achievementMasks = new int[12];
		readInts(is,this.achievementMasks,0,12);
		closeStream(is);
	}
}
