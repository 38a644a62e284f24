package MACH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the game's menus and level flow as a state machine. currentPage is the page
 * being shown and exitRequest is the page that was asked for.
 */
public class GameCanvas extends Canvas implements Runnable
{
	public long startTime2;
	public long startTime = 0L;
	
	public static int screenWidth = 128;
	public static int screenHeight = 140;
	
	public Command exitCommand = null;
	public Command backCommand = null;
	public Command selectCommand = null;
	
	public StringBuffer infoBuffer = null;
	
	/**
	 * Exit and menu commands are queued as key codes 32768 and 32769. Back and select commands
	 * produce nothing here.
	 */
	private CommandListener commandListener = new CommandListener()
	{
		public void commandAction(Command c, Displayable d)
		{
			if (c != backCommand && c != selectCommand) {
				if (c == exitCommand) {
					pendingKey = 32768;
				} else if (c == menuCommand) {
					pendingKey = 32769;
				}
			}
		}
	};

	public int phase = 0;
	
	public Graphics graphics;
	public Graphics bufferGraphics;
	
	public int cursorMode2 = 1;
	
	public StringBuffer [] labelTexts;
	
	public static Font font;
	public static StringBuffer [] menuItems;
	
	public int inputFlags;
	public int keyState2;
	public int inputCode;
	public int keyState;
	
	public int [] activeMenu;
	
	public RandomSource currentScreen;

	public byte flags3;
	
	public long elapsed;
	
	public int [] iconIds = {720896, -1, 720897};
	public int [] holdTimes = {2000,2000,2000};
	
	public RandomSource menuScreen;
	
	public int currentPage = 1;
	public int exitRequest = 1;
	
	public int cursorMode;
	public int flags2 = 0;
	
	public int fadeStep = 0;

	public byte drawEnabled = 0;
	public byte editMode = 0;

	public byte lastMenuItem;

	public byte difficulty = 0;

	public byte colorScheme = 0;
	
	public int blinkTick = 0;
	
	public int shotCount = 0;

	public int enemyCount = 0;

	public int bulletCount = 0;

	public int pendingLevel = 1;
	public int currentLevel = 1;

	public int contentOffset = 0;

	public int pendingTop = -1;

	public int drawStep = 0;

	public int [] enemyX;
	public int [] enemyY;
	public Image [] imageCache;
	public int [] itemSizes;
	public int [] scoreTable;

	public int levelCount = 0;

	public int filledStars = 0;

	public int blinkTimer = 0;

	public int scrollOffset;

	public int chainCount = 0;
	public int [] bulletX;
	public int bulletY;
	public StringBuffer editBuffer;
	
	// key codes of the unlock sequence
	public int [] codeTable = {56, 52, 56, 51, 54, 51, 49, 54};
	public int keyIndex;
	
	public byte flipFlag = 0;
	public byte jumpFlag = 0;

	public int selectedLevel = 0;
	
	public int attemptCount = 0;
	public int currentSlot;
	public int endY;
	public int lastBoost;

	public int currentTile;
	public int alertLevel;

	public int cursorIndex;
	public int [] bonusTable;
	public int [] itemCounts;

	public int rotation = 0;

	public int highlightColor;

	public int hintIndex;

	public int animFrame;
	
	public int [] blockSizes = {3,4,5,5,6, 6,8,8};
	public char [] charBuffer;
	public int [] buttonTable;
	public char [][] stringTable;
	public int [] frameTable;
	public int [] levelTimes;
	public int [] iconIds2;
	public int flags4;
	public int [] achievementMasks;
	public byte defaultsUsed;
	public byte [] waveTable;
	
	public int arrowIndex;
	public int animFrame2;

	public int clearFlag = 0;

	public int loadingFlag;

	public int hoverIndex = -1;

	public StringBuffer[] dotLabels = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."), new StringBuffer("...") };

	public int[] altMenuTable;

	public StringBuffer[][] menuLabels;

	public GameModel gameModel;

	/**
	 * Runs one frame: updates and draws the current page, handles its input, and starts or
	 * completes a page change. The "editMode == 1" blocks are page setup, and they run only on
	 * frames where phase is 0.
	 */
	public void updateAndDraw()
	{
		editMode = 0;
		activeMenu = altMenuTable;

		startTime2 = 40L;
		
		if(phase == 0) {
			setLevel(colorScheme);
			blinkTick = 0;
			difficulty = 0;
			drawEnabled = 0;
			editMode = 1;
		}

		if(drawEnabled == 0)
		{
			if(chainCount == 1024) chainCount = 0;
			// chainCount is reloaded from bulletX for the current page every frame while input is
			// off, and its bits set the page's layout: 0x80 and 0x100 act on key input, 0x800
			// gives a full-height clip, and 1 draws the header sprite and moves contentOffset.
			chainCount = bulletX[currentPage];
			// Input is enabled only once blinkTick has passed 1, unless a key is pressed or bit
			// 0x80 is set. resetKeys drops keys still held from the previous page.
			if(difficulty == 1 && (blinkTick > 1 || keyState2 != 0 || (chainCount&0x80) != 0)) {
				resetKeys();
				drawEnabled = 1;
				keyState2 = 0;
			}
		}
		else if(drawEnabled == 2)
		{
			if(blinkTick == 1 || keyState2 != 0 || (chainCount&0x100) != 0)
			{
				blinkTick = 1 ;
				keyState2 = 0;
			}
		}
		
		int clipHeight = screenHeight;
		if((chainCount&0xA00) == 0) clipHeight = screenHeight;

		setClipRect(0,0,screenWidth,clipHeight);
		graphics.setClip(0,0,screenWidth,clipHeight);
	
		if(currentPage != 1 && currentPage != 29 
			 && currentPage != 27 && currentPage != 26 && currentPage != 17) {
			setClipRect(0,0,screenWidth,screenHeight);
			graphics.setClip(0,0,screenWidth,screenHeight);
			graphics.setColor(2427917);
			graphics.fillRect(0,0,screenWidth,clipHeight);
		}

		setClipRect(0,0,screenWidth,clipHeight);
		graphics.setClip(0,0,screenWidth,clipHeight);
		
		if((chainCount & 0x800) != 0) {
			clipHeight = screenHeight;
			graphics.setClip(0,0,screenWidth,clipHeight);
			setClipRect(0,0,screenWidth,clipHeight);
		} else { 
			// The content clip starts 4 pixels above contentOffset. For example contentOffset 15
			// clips from y 11 with height screenHeight - 11.
			clipHeight = screenHeight - (contentOffset - 4);
			graphics.setClip(0,contentOffset - 4,screenWidth,clipHeight);
			setClipRect(0,contentOffset - 4,screenWidth, clipHeight);
		}
		
		// per-state update and drawing
		if(currentPage == 26) {
			if(blinkTick == 0) {
				acquireSlot(11);	
			}
			else if(blinkTick == 2) {
				acquireSlot(10);
			}
			else if(blinkTick == 4) {
				exitRequest = 1;
			}
			loadingFlag = 1;
		}
		else if(currentPage == 1) 
		{
			if(flags3 == 3) {
				if(flags3 != 3) {
					flags3 = 0;
				}
				// With defaultsUsed 0 the colour page 13 is skipped and page 15 follows directly.
				exitRequest = 13;
				if(this.defaultsUsed == 0) {
					releaseText(1);
					setLevel(colorScheme);
					exitRequest = 15;
				}
			}
			else if(blinkTick == 1 && flags3 == 1) {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				Image image = loadImage("D.png");
				if(image != null) {
					graphics.drawImage(image,screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
				}
				
				elapsed = System.currentTimeMillis();
			} 
			else if(blinkTick == 1 && drawEnabled == 0 && flags3 != 1) {
				setLabels(null,null);
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				drawSprite(screenWidth>>1,screenHeight>>1,iconIds[flags3],
							graphics,bufferGraphics);
				
				elapsed = System.currentTimeMillis();
			} else if(blinkTick > 0) {
				// holdTimes is indexed by flags3 and has three entries. flags3 reaching 3 is
				// caught by the first branch before it is used as an index again.
				if(System.currentTimeMillis() - elapsed >= holdTimes[flags3]) {
					flags3++;
					blinkTick = 0;
				}
			}
		} 
		else if(currentPage == 2) 
		{
			if(editMode == 1) {
				setLabels(new StringBuffer(" "),new StringBuffer(" "));
			}
			
			drawSprite(screenWidth>>1,(screenHeight>>1) - 12, 655360, graphics, bufferGraphics);
			drawWrappedText(getText(7),graphics,screenWidth>>1,screenHeight - 15 - 4 - 15,65,0,0,0,15,screenWidth - 8,0,15656940,1,0,0);
			if(keyState2 != 0 || (keyState2 & 0x10) != 0 || (keyState2 & 0x80) != 0) {
				bulletCount = 3;
				exitRequest = 27;
			}
		} 
		else if(currentPage == 13) 
		{
			if(editMode == 1) {
				lastBoost = colorScheme;
				loadDefaultText();
				for(int i=2;i<7;i++) {
					// menuItems[2..6] hold the five choices. menuItems[1] refers to the chosen
					// StringBuffer itself and is not a copy.
					menuItems[i] = new StringBuffer().append(menuLabels[0][i-2]);
				}
				menuItems[1] = menuItems[lastBoost + 2];
				
				if(cursorMode == 5)
					setLabels(getText(2),getText(3));
				else 
					setLabels(getText(2),null);
				menuItems[0] = new StringBuffer().append(getText(15));
				endY = lastBoost;
				filledStars = 5;
				blinkTimer = 5;
			}
			
			// endY is the selection that was last drawn. Setup sets it to -1 so that the first
			// frame always draws the item.
			if(lastBoost != endY) {
				menuItems[1] = menuItems[lastBoost + 2];
				renderItemText(graphics,27,1,enemyX[3],1,screenWidth-10,screenWidth);
				endY = lastBoost;
			}
			
			enemyCount = handleMenu(graphics,getTableRow(25),0,2,1);
			if(drawEnabled == 1) {
				drawSprite(13+((blinkTick>>2) & 1)*2, enemyX[3]+(itemSizes[3]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, enemyX[3]+(itemSizes[3]>>1), 458752, graphics,bufferGraphics);
			}
			endY = lastBoost;
			
			if((keyState2 & 1) != 0) {
				lastBoost--;
				if(lastBoost < 0) {
					lastBoost = 4;
				}
			} else if((keyState2 & 2) != 0) {
				lastBoost = (lastBoost + 1) % 5;
			}
			
			// -1 has bit 0x80 set. Outside cursorMode 5 it therefore matches neither branch and
			// the page stays.
			if(enemyCount == -1 && cursorMode == 5) {
				releaseText(1);
				exitRequest = 5;
			} 
			else if((enemyCount & 0x80) == 0) {
				releaseText(1);
				colorScheme = (byte)lastBoost;
				setLevel(colorScheme);
				if(cursorMode == 5) {
					exitRequest = 5;
				} else { 
					exitRequest = 15;
				}
				saveSettings();
			}
		}
		else if(currentPage == 14) 
		{
			if(editMode == 1) {
				setLabels(getText(2),getText(3));
				blinkTimer = filledStars = getTableRow(5).length;
				endY = -1;
				lastBoost = lastMenuItem;
				difficulty = 1;
			}
			
			if(lastBoost != endY) {
				renderItemText(graphics,18+lastBoost,
						0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}
			drawItem(0);
			if(drawEnabled == 1) {
				drawSprite(13+((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			endY = lastBoost;
			if((keyState2 & 1) != 0) {
				lastBoost--;
				if(lastBoost < 0) {
					lastBoost = filledStars-1;
				}
			} else if((keyState2 & 2) != 0) {
				lastBoost = (lastBoost + 1) % filledStars;
			} else if(keyState2 == 16) {
				lastMenuItem = (byte)lastBoost;
				saveSettings();
				exitRequest = cursorMode;
			} else if(keyState2 == 128) {
				exitRequest = cursorMode;
			}
		}
		else if(currentPage == 15) 
		{
			if(editMode == 1) {
				if(cursorMode != 5 && cursorMode != 18)
					setLabels(getText(2),null);
				else 
					setLabels(getText(2),getText(3));
				// Stored value and selection index are inverted: cursorMode2 1 shows choice 0, and
				// cursorMode2 0 shows choice 1.
				lastBoost = (cursorMode2 + 1) % 2;
				menuItems[0] = new StringBuffer().append(getText(17));
				endY = lastBoost;
				menuItems[1] = new StringBuffer().append(getText(4+lastBoost));
				blinkTimer = filledStars = getTableRow(4).length;
			}
			
			if(lastBoost != endY) {
				menuItems[1] = new StringBuffer().append(getText(4+lastBoost));
				renderItemText(graphics,27,1,enemyX[3],1,screenWidth-10,screenWidth);
				endY = lastBoost;
			}

			enemyCount = handleMenu(graphics,getTableRow(25),0,2,1);
			if(drawEnabled == 1) {
				drawSprite(13+((blinkTick>>2) & 1)*2, enemyX[3]+(itemSizes[3]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, enemyX[3]+(itemSizes[3]>>1), 458752, graphics,bufferGraphics);
			}
			endY = lastBoost;
			
			if((keyState2 & 1) != 0) {
				lastBoost--;
				if(lastBoost < 0) {
					lastBoost = 1;
				}
			}
			if((keyState2 & 2) != 0) {
				lastBoost = (lastBoost + 1) % 2;
			}
			
			if(enemyCount == -1) {
				if (cursorMode == 5 || cursorMode == 18)
					exitRequest = cursorMode;
			} else if((enemyCount & 0x80) == 0) {
				cursorMode2 = (lastBoost + 1) % 2;
				// On the first pass, when not entered from pages 5 or 18, the music is restarted
				// and the flow continues at page 2.
				if (cursorMode != 5 && cursorMode != 18) {
					stopTrack(false);
					playTrack(0);
					hoverIndex = 0;
					exitRequest = 2;
				} else {
					exitRequest = cursorMode;
				}
				saveSettings();
			}
		}
		else if(currentPage == 27) {
			// Each frame performs one loading step keyed by blinkTick. Values 7..15 do nothing,
			// and at 19 the page jumps straight to bulletCount, bypassing the transition.
			if(blinkTick == 0) {
				acquireText(5);
				hoverIndex = -1;
				releaseSlot(11);
			} 
			else if (blinkTick == 1) {
				stopTrack(false);
			}
			else if (blinkTick == 2) {
				playTrack(-1);
			}
			else if (blinkTick == 3) {
				acquireSlot(0);
			}
			else if (blinkTick == 4) {
				acquireSlot(2);
			}
			else if (blinkTick == 5) {
				acquireSlot(9);
			} 
			else if (blinkTick == 6) {
				acquireSlot(7);
			}
			else if (blinkTick == 16) {
				acquireSlot(8);
			}
			else if (blinkTick == 17) {
				acquireSlot(4);
			}
			else if (blinkTick == 18) {
				hoverIndex=-1;
			}
			else if (blinkTick == 19) {
				currentPage = exitRequest = bulletCount;
			}
			loadingFlag = 1;
		}
		else if(currentPage == 3) 
		{
			if(editMode == 1) {
				setLabels(getText(2),null);
				keyIndex = 0;
				blinkTimer = filledStars = getTableRow(0).length;
				endY = -1;
				lastBoost = 0;
				difficulty = 1;
			}
			
			if(lastBoost != endY) {
				renderItemText(graphics,getTableRow(0)[lastBoost],
							0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}	
			
			drawItem(0);
			// entering the key sequence unlocks further levels
			if(keyState2 != 0) {
				// Each key press must match the next code entry. A wrong key restarts the sequence
				// at the first entry.
				if(inputCode == codeTable[keyIndex]) {
					keyIndex++; 
					if(keyIndex == 8) {
						flipFlag = 2;
						jumpFlag = 3;
						saveSettings();
						keyIndex = 0;
					}
				} else {
					keyIndex = 0;
				}
			}
			if(drawEnabled == 1) {
				drawSprite(13+((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			endY = lastBoost;
			
			if((keyState2 & 1) != 0) {
				lastBoost--;
				if(lastBoost < 0) {
					lastBoost = filledStars-1;
				}
			} else if((keyState2 & 2) != 0) {
				lastBoost = (lastBoost + 1) % filledStars;
			} else if(keyState2 == 16) {
				// Menu rows map to pages 4 onward, except rows 0, 3 and 4, which are redirected
				// below.
				exitRequest = 4 + lastBoost;
				
				if(lastBoost == 3) {
					shotCount = 11;
				} else if(lastBoost == 0 && this.defaultsUsed != 0) {
					acquireText(1);
					shotCount = 7;
					exitRequest = 12;
				} else if(lastBoost == 4) {
					menuItems[0] = getText(25);
					exitRequest = 16;
					bulletCount = -1;
				}
			}
		}
		else if(currentPage == 4) 
		{
			if(editMode == 1) {
				setLabels(getText(2),getText(3));
				blinkTimer = filledStars = getTableRow(1).length;
				endY = -1;
				lastBoost = 0;
				difficulty = 1;
				flags4 = 0;
			}
			
			if(lastBoost != endY) {
				renderItemText(graphics,327680+lastBoost,
							0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}
			drawItem(0);
			if(drawEnabled == 1) {
				drawSprite(13+((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			endY = lastBoost;
			if((keyState2 & 1) != 0) {
				lastBoost--;
				if(lastBoost < 0) {
					lastBoost = filledStars-1;
				}
			} else if((keyState2 & 2) != 0) {
				lastBoost = (lastBoost + 1) % filledStars;
			} else if(keyState2 == 16) {
				exitRequest = 8 + lastBoost;
			} else if(keyState2 == 128) {
				exitRequest = 3;
			}
		}
		else if(currentPage == 16) 
		{
			if(editMode == 1) {
				setLabels(getText(4),getText(5));
				// scoreTable is indexed by page number and keeps that page's selection. Page 9
				// restores it on entry.
				scoreTable[currentPage] = 0;
				pendingTop = (screenHeight>>1) - 12 + 25 + 7;
			}
			enemyCount = handleMenu(graphics,getTableRow(25),0,1,1);
			
			if(enemyCount == -1) {
				exitRequest = cursorMode;
			} else if(enemyCount == 0) {
				if(cursorMode == 18) {
					flags4 &= ~1;
					releaseResources();
					setLabels(null,null);
				}
				if(bulletCount == -1)
				{
					exitRequest = 29;
					currentPage = 29;
				} else {
					if(bulletCount == 3) {
						hintIndex = 0;
					}
					resetKeys();
					
					exitRequest = 27;
					currentPage = 27;
				}
			}
		}
		else if(currentPage == 20) 
		{
			int hit = 0;
			if(blinkTick == 0) {
				if(cursorMode == 19) {
					setLabels(getText(2),getText(3));
				} else {
					setLabels(getText(2),null);
				}
			}
			
			enemyCount = editCode(charBuffer,3);
			if((enemyCount & 0x80) == 0)
			{
				if((chainCount&1) != 0) contentOffset = 15; else contentOffset = 6;
				if(hintIndex != -1) 
				{
					renderItemText(graphics,327713,0,(screenHeight>>1) - 12 + 25 + 7+1,
								1,screenWidth-10,screenWidth);
				} else 
				{
					renderItemText(graphics,327719,0,(screenHeight>>1) - 12 + 25 + 7+1,
								1,screenWidth-10,screenWidth);
				}
				flags2 |= 1;
				int textY = enemyX[1]+itemSizes[1]+10;
				if(hintIndex != -1) {
					// The whole difference is halved before 25 is added. With screenHeight 140
					// this is ((65 - itemSizes[1]) >> 1) + 25.
					textY = ((screenHeight>>1) - 12 + 25 + 7-25-itemSizes[1]>>1)+25-0;
				}
				menuItems[1] = editBuffer;
				renderItemText(graphics,27,1,textY,1,screenWidth-10,screenWidth);
				enemyX[2] = 24;
				difficulty = 1;
			}
			
			drawItem(0);
			drawTitleBar(frameTable[currentSlot*3+1],frameTable[currentSlot*3],animFrame,((screenHeight>>1) - 12 + 25 + 7-25-itemSizes[1]>>1)+25-0,0,1);
			
			// draw text cursor
			if(drawEnabled == 1 && (blinkTick&2) == 2) {
				font = Font.getFont(0,0,0);
				graphics.setFont(font);
				int stringWidth = font.stringWidth(editBuffer.toString());
				int cursorXOffset = font.stringWidth(editBuffer.toString().substring(0,bulletY));
				int cursorBoxHeight = itemSizes[3];
				if(cursorBoxHeight < 17) cursorBoxHeight = 17;
				cursorBoxHeight += 2;
				int boxY = ((screenHeight>>1) - 12 + 25 + 7-25-itemSizes[1]>>1)+25-0+(cursorBoxHeight-itemSizes[3]>>1);
				int cursorXStart = cursorXOffset + (enemyX[2]-1+(itemSizes[2]-stringWidth>>1));
				graphics.setColor(-1);
				// Draws a 2-pixel bar under the character at bulletY, two pixels wider than it.
				// bulletY must be below editBuffer's length for the substring.
				graphics.fillRect(cursorXStart-0+0-3,boxY+1+itemSizes[3]-0,font.stringWidth(editBuffer.toString().substring(bulletY,bulletY+1))+2,2);
			}
			
			if(enemyCount == 1) {
				// Copies exactly three characters back, so editBuffer must hold at least three.
				for(int i=0;i<3;i++) charBuffer[i] = editBuffer.charAt(i);
				if(hintIndex == -1) {
					// attemptCount -1 marks a new series. Scores are cleared and iconIds2 returns
					// to identity order before the count becomes 0.
					if(this.attemptCount == -1) {
						for(int i=0;i<8;i++) {
							levelTimes[i] = 0;
							iconIds2[i] = i;
						}
					}
					this.attemptCount++;
					exitRequest = 24;
				} else {
					// hintIndex -1 means the name was entered before the first race. Any other
					// value is a result that is stored under the entered name.
					storeSlot(hintIndex);
					if ((flags4 & 0x3) != 0) {
						exitRequest = 21;
					} else {
						exitRequest = 10;
					}
				}
				
			} else if(enemyCount == -1 && cursorMode == 19) {
				exitRequest = 19;
			}
		}
		else if(currentPage == 28) 
		{
			// flipFlag is held at 2. A value of 3 instead sets rotation, which makes this page
			// skip the message and go to page 17.
			if(flipFlag == 3) {
				flipFlag = 2;
				rotation = 1;
			}
			
			saveSettings();
			menuItems[0] = new StringBuffer();
			if(rotation == 0) {
				menuItems[0].append(getText(327709)).append("@").append(getText(327712));
				shotCount = 25;
				exitRequest = 23;
			} else {
				exitRequest = 17;
			}
		}
		else if(currentPage == 29) 
		{
			if(editMode == 1) {
				setLabels(null,null);
				elapsed = System.currentTimeMillis();
				flags3 = 0;
				graphics.setClip(0,0,screenWidth,screenHeight);
				setClipRect(0,0,screenWidth,screenHeight);
				graphics.setColor(2427917);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				drawSprite(screenWidth>>1,4, 655360, graphics, bufferGraphics);
				drawWrappedText(getText(327698),graphics,screenWidth>>1,screenHeight>>1,65,0,0,0,15,screenWidth - 8,0,-1,1,0,0);
			}
			
			if(System.currentTimeMillis() - elapsed >= 2000L) {
				if(flags3 == 0) {
					blinkTick = 1;
					setLabels(null,getText(1));
					flags3++;
				}
				if(keyState2 == 128) {
					gameModel.mode = 0;
				}
			}
		}
		else if(currentPage == 23) 
		{
			if(editMode == 1) {
				setLabels(getText(2),null);
				scoreTable[currentPage] = -1;
				// shotCount 6..8 and 14..16 step through consecutive text pages on each entry. 9
				// and 17 are the last page and leave the sequence.
				if((6 <= shotCount && shotCount <= 8) || 
					(14 <= shotCount && shotCount <= 16)) { 
					shotCount++;
				}
			}
			
			enemyCount = handleMenu(graphics,getTableRow(shotCount),0,1,1);
			if(shotCount == 21 && drawEnabled == 1) {
				drawSprite(enemyX[0]+itemSizes[0],enemyX[1]+itemSizes[1],589825,graphics,bufferGraphics);
			}
			if(enemyCount == 0 || (keyState2 & 0x10) != 0) {
				if(shotCount == 9 || shotCount == 17) {
					releaseText(1);
					releaseText(2);
					exitRequest = 6;
					
					if(shotCount == 9 && this.defaultsUsed == 1) {
						this.defaultsUsed = 0;
						exitRequest = 4;
						cursorMode = 3;
					}
				} else if(shotCount == 12) {
					exitRequest = 3;
					releaseText(3);
				} else if(6 <= shotCount && shotCount <= 8 || 14 <= shotCount && shotCount <= 16) {
					currentPage = 12;
					exitRequest = 12;
				} else if(shotCount == 21) {
					rotation = 0;
					// Winning the currently highest unlocked level raises flipFlag and goes on to
					// page 28. Winning a lower level returns to page 3.
					if(selectedLevel == flipFlag) {
						flipFlag++;
						exitRequest = 28;
					} else {
						exitRequest = 3;
					}
				} else if(shotCount == 22) {
					exitRequest = 0;
				} else {
					if(rotation == 1) {
						exitRequest = 17;
					} else {
						exitRequest = 3;
					}
				}
			} 
		}
		else if(currentPage == 25) {
			if((flags4 & 1) != 0) {
				int punch = 10;
				int maxRounds = 0;
				// Points are handed out in frameTable order. punch runs 10, 8, 6, 4, 2, 1, -1, -3,
				// so only the first six entries score. Only entries whose third field is 0 score,
				// and that field is cleared afterwards.
				for(int i=0;i<8;i++) {
					// The tile is rotated so that currentTile maps to slot 0. Example: tile 2 with
					// currentTile 5 gives -3, which wraps to 5. Tiles must stay within 0..7 for
					// one +8 to be enough.
					int targetSlot = frameTable[i*3] - currentTile;
					if(targetSlot < 0) {
						targetSlot += 8;
					}
					if(frameTable[i*3+2] == 0 && punch > 0) {
						levelTimes[targetSlot] += punch;
					}
					frameTable[i*3+2] = 0;
					punch = punch == 2 ? punch - 1 : punch - 2;
				}
				// bubble sort of the slot order by accumulated points, descending
				int tmpAlert = 1;
				// Bubble sort of iconIds2, highest levelTimes first. The test is strict, so equal
				// scores keep their current order.
				while(tmpAlert == 1)
				{
					tmpAlert = 0;
					for(int j=0;j<7;j++) {
						if(levelTimes[iconIds2[j]] < levelTimes[iconIds2[j+1]]) {
							// XOR swap of iconIds2[j] and iconIds2[j+1]. It only works because j
							// and j+1 are always different indices; on a single index it would
							// zero the entry.
							iconIds2[j] = iconIds2[j] ^ iconIds2[j+1];
							iconIds2[j+1] = iconIds2[j+1] ^ iconIds2[j];
							iconIds2[j] = iconIds2[j] ^ iconIds2[j+1];
							tmpAlert = 1;
						}
					}
				}
				// index ends as the rank position of entry 0. On a tie for the highest score,
				// entry 0 is moved to first place and the entry that was first takes its position.
				int index = 0;
				int large = -1;
				for(int j=0;j<8;j++) {
					if(large < levelTimes[j]) {
						large = levelTimes[j];
					}
					if(iconIds2[j] == 0) {
						index = j;
					}
				}
				if(large == levelTimes[0] && iconIds2[0] != 0) {
					iconIds2[index] = iconIds2[0];
					iconIds2[0] = 0;
				}
			}
			
			boolean found = false;
			hintIndex = 0;
			// buttonTable holds three ints per cursorIndex. Field 0 is compared with hintIndex and
			// field 2 with animFrame.
			int loc2 = cursorIndex * 1;

			for(int i=0;i<8;i++) {
				if(currentTile == frameTable[i*3+0]) {
					currentSlot = i;
					hintIndex = frameTable[i*3+1];
				}
			}
			
			// flags4 bit 0x20 turns off the comparison. Bits 6 count a lower hintIndex as better,
			// and bits 0x18 count a higher one as better. In both cases an equal hintIndex wins
			// only when animFrame is larger than buttonTable's third field.
			if((flags4 & 0x20) == 0) {
				if((flags4 & 6) != 0) {
					if(hintIndex < buttonTable[loc2*3]) {
						found = true;
					} else if(hintIndex == buttonTable[loc2*3] && animFrame > buttonTable[loc2*3+2]) {
						found = true;
					}
				} 
				else if((flags4 & 0x18) != 0) {
					if(hintIndex > buttonTable[loc2*3]) {
						found = true;
					} else if(hintIndex == buttonTable[loc2*3] && animFrame > buttonTable[loc2*3+2]) {
						found = true;
					}
				}
				// When flags4 bit 1 is set, a qualifying result is stored directly and the
				// name-entry page is not opened.
				if((flags4 & 1) != 0 && found == true) {
					storeSlot(hintIndex);
					found = false;
				}
			}
			// This page sets currentPage as well as exitRequest, so the next frame starts on the
			// target page without the two-frame transition.
			if(found == true) {
				cursorMode = 25;
				currentPage = 20;
				exitRequest = 20;
			} else if((flags4 & 1) != 0) { 
				currentPage = 21;
				exitRequest = 21;
			} else if((flags4 & 2) != 0 && (flags4 & 0x20) == 0) {
				currentPage = 21;
				exitRequest = 21;
			} else {
				currentPage = 9;
				exitRequest = 9;
			}
		}
		else if(currentPage == 22) {
			if(editMode == 1) {
				setLabels(getText(2),getText(6));
				menuItems[0] = new StringBuffer().append(getText(327714));
				if(this.attemptCount == -1) {
					for(int j=0;j<8;j++) {
						levelTimes[j] = 0;
						iconIds2[j] = j;
					}
				}
				
				for(int j=0;j<8;j++) {
					menuItems[1+j] = new StringBuffer().append(levelTimes[iconIds2[j]]).append(" ").append(getText(327718));
				}
				highlightColor = 458760;
			}
			
			enemyCount = handleMenu(graphics,getTableRow(25),0,9,1);
			if(enemyCount == -1) {
				menuItems[0] = getText(23);
				exitRequest = 16;
				bulletCount = 3;
			} else if((enemyCount & 0x80) == 0) {
				pendingLevel = -1;
				// attemptCount 3 is the last of the four stages. The result screen is shown only
				// after it; otherwise the next stage is loaded through page 24.
				if(this.attemptCount == 3)
				{
					if(iconIds2[0] == 0) 
					{
						// jumpFlag only ever rises here. It is set to selectedLevel + 1 when entry
						// 0 finishes first.
						if(jumpFlag < (byte) (selectedLevel+1)) {
							jumpFlag = (byte)(selectedLevel + 1);
						}
						
						shotCount = 21;
						exitRequest = 23;
					} 
					else 
					{
						shotCount = 20;
						exitRequest = 23;
					} 
				} else {
					this.attemptCount++;
					exitRequest = 24;
				}
			}
		} 
		else if(currentPage == 21) {
			if(editMode == 1) {
				setLabels(getText(2),null);
				if((chainCount & 1) != 0) {
					contentOffset = 15;
				} else { 
					contentOffset = 4;
				}
				
				renderItemText(graphics,327724,0,contentOffset + 6,1,screenWidth-10,screenWidth);
				
				difficulty = 1;
				scrollOffset = 0;
			}
			
			if(drawEnabled == 1) {
				drawItem(0);
				int tmpY = enemyX[1]+itemSizes[1]+10+0;
				int maxItems = 3;
				for(int i=0;i<maxItems;i++) {
					int selected = 0;
					// Rows other than the player's get a random state of 2..4. Math.abs is applied
					// after %, so negative ints stay in range.
					int itemState = 2+Math.abs(menuScreen.nextInt()%3);
					if(frameTable[i*3] == currentTile) {
						selected++;
						itemState = animFrame;
					}
					
					drawTitleBar(frameTable[i*3+1],frameTable[i*3],itemState,tmpY + scrollOffset,selected,-1);
					tmpY += 27;
				}
				if(tmpY + scrollOffset > screenHeight) {
					drawSprite(screenWidth-4,screenHeight-5-8,524296,graphics,bufferGraphics);
					if(inputFlags == 8) {
						scrollOffset -= 2;
					}
				}
				if(scrollOffset < 0) {
					drawSprite(screenWidth-4,enemyX[1]+itemSizes[1]+10,524295,graphics,bufferGraphics);
					if(inputFlags == 4) {
						scrollOffset += 2;
					}
				}
			}
			
			if(keyState2 == 16) {
				if((flags4 & 1) != 0) {
					exitRequest = 22;
				} else {
					exitRequest = 9;
				}
			}
		} 
		else if(currentPage == 17) {
			rotation = 0;
			if(editMode == 1) {
				elapsed = System.currentTimeMillis();
				flags3 = 0;
				
				setLabels(getText(2),null);
				
				graphics.setClip(0,0,screenWidth,screenHeight);
				setClipRect(0,0,screenWidth,screenHeight);
				graphics.setColor(2427917);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				drawSprite(screenWidth>>1,screenHeight>>1, 786432, graphics, bufferGraphics);
			}
			if(System.currentTimeMillis() - elapsed >= 2000L && flags3 == 0) {
				drawWrappedText(getText(327699),graphics,screenWidth>>1,screenHeight>>2,65,0,0,0,
							15,screenWidth - 8,0,-1,1,0,0);
				flags3++;
			}
			if((keyState2 & 0x10) != 0) {
				exitRequest = 3;
			}
		} else if(currentPage == 18) {
			if(editMode == 1) {
				setLabels(getText(2),getText(3));
				bulletCount = 0;
				blinkTimer = filledStars = getTableRow(23).length;
				endY = -1;
				lastBoost = 0;
				difficulty = 1;
				hoverIndex = -1;
			}
			if(lastBoost != endY) {
				bulletCount = 23;
				renderItemText(graphics,getTableRow(bulletCount)[lastBoost],
							0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}
			drawItem(0);
			if(drawEnabled == 1) {
				drawSprite(13+((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			endY = lastBoost;
			if((keyState2 & 1) != 0) {
				lastBoost--;
				if(lastBoost < 0) {
					lastBoost = filledStars-1;
				}
			} else if((keyState2 & 2) != 0) {
				lastBoost = (lastBoost + 1) % filledStars;
			} else if(keyState2 == 16) {
				enemyCount = getTableRow(bulletCount)[lastBoost];
				bulletCount = 0;
				if(enemyCount == 12) {
					exitRequest = 0;
					hoverIndex = -1;
				} else if(enemyCount == 16) {
					exitRequest = 14;
				} else if(enemyCount == 13) {
					arrowIndex = 0;
					clearFlag = 0;
					startLevel(cursorIndex,currentTile,alertLevel);
					exitRequest = 0;
				} else if(enemyCount == 17) {
					exitRequest = 15;
				} else if(enemyCount == 14) {
					if((flags4 & 1) != 0) {
						menuItems[0] = getText(23);
					} else { 
						menuItems[0] = getText(24);
					} 
					exitRequest = 16;
					bulletCount = 3;
				} else if(enemyCount == 1) {
					menuItems[0] = getText(25);
					exitRequest = 16;
					bulletCount = -1;
				}
			} else if(keyState2 == 128) {
				exitRequest = 0;
				hoverIndex = -1;
			}
		} 
		else if(currentPage == 5) 
		{
			if(editMode == 1) {
				setLabels(getText(2),getText(3));
				blinkTimer = filledStars = getTableRow(3).length;
				endY = -1;
				lastBoost = 0;
				difficulty = 1;
			}
			
			if(lastBoost != endY) {
				renderItemText(graphics,15+lastBoost,
							0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}	
			drawItem(0);
			if(drawEnabled == 1) {
				drawSprite(13+((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			endY = lastBoost;
			if((keyState2 & 1) != 0) {
				lastBoost--;
				if(lastBoost < 0) {
					lastBoost = filledStars-1;
				}
			} else if((keyState2 & 2) != 0) {
				lastBoost = (lastBoost + 1) % filledStars;
			} else if(keyState2 == 16) {
				exitRequest = 13 + lastBoost;
			} else if(keyState2 == 128) {
				exitRequest = 3;
			}
		} 
		else if(currentPage == 6) 
		{
			if(editMode == 1) {
				setLabels(getText(2),getText(3));
				blinkTimer = filledStars = getTableRow(2).length;
				endY = -1;
				lastBoost = 0;
				difficulty = 1;
			}
			if(lastBoost != endY) {
				renderItemText(graphics,327684+lastBoost,0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}	
			drawItem(0);
			if(drawEnabled == 1) {
				drawSprite(13+((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, enemyX[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			endY = lastBoost;
			if((keyState2 & 1) != 0) {
				lastBoost--;
				if(lastBoost < 0) {
					lastBoost = filledStars-1;
				}
			} else if((keyState2 & 2) != 0) {
				lastBoost = (lastBoost + 1) % filledStars;
			} else if(keyState2 == 16) {
				shotCount = 6;
				// This only tests lastBoost. Row 1 gives shotCount 10, row 2 gives 14, and any
				// other row keeps 6 and clears defaultsUsed.
				if(327684 + lastBoost == 327685) {
					shotCount = 10;
				} else if(327684 + lastBoost == 327686) {
					shotCount = 14;
				} else {
					this.defaultsUsed = 0;
				}
				if(shotCount == 6) {
					acquireText(1);
				} else {
					acquireText(2);
				}
				
				cursorMode = currentPage;
				exitRequest = 12;
			} else if(keyState2 == 128) {
				exitRequest = 3;
			}
		} 
		
		if(currentPage != 12 && currentPage != 7) {
			if(currentPage == 8) {
				if(editMode == 1) {
					setLabels(getText(2),getText(3));
					endY = -1;
					lastBoost = 0;
					flags4 |= 1;
					if((chainCount & 1) != 0) {
						contentOffset = 15;
					} else {
						contentOffset = 6;
					}
					menuItems[0] = new StringBuffer().append(getText(327715 + lastBoost));
					fadeStep = renderItemText(graphics,26,0,screenHeight - (screenHeight>>2),1,screenWidth-10,screenWidth);
					// Shift binds looser than -, so the free space below the header is halved
					// before the offsets are added. Example: screenHeight 140 and contentOffset 6
					// give a header bottom of 62, (140 - 62) >> 1 = 39, plus 62 is 101, minus half
					// the text height.
					pendingTop = (screenHeight - (54 + contentOffset + 2) >> 1) + 54 + contentOffset + 2 - (fadeStep >> 1);
					blinkTimer = 3;
					filledStars = flipFlag + 1;
					difficulty = 1;
				}
				if(lastBoost != endY) {
					menuItems[0] = new StringBuffer().append(getText(327715 + lastBoost));
					renderItemText(graphics,26,0,(screenHeight - (54 + contentOffset + 2) >> 1) + 54 + contentOffset + 2 - (fadeStep >> 1),1,screenWidth-10,screenWidth);
					endY = lastBoost;
				}
				drawItem(0);
				int arrowY = enemyY[1] >> 1;
				int centerX = enemyY[0] + (itemSizes[0] >> 1);
				if(drawEnabled == 1 && filledStars > 1) {
					int arrowSprite = 458752;
					drawSprite(13+((blinkTick>>2) & 1)*2, arrowY, arrowSprite + 1, graphics,bufferGraphics);
					drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, arrowY, arrowSprite, graphics,bufferGraphics);
				}
				arrowY -= 27;
				drawSprite(centerX - 22, arrowY, 589824 + lastBoost % 1, graphics, bufferGraphics);
				if(lastBoost + 1 <= jumpFlag) {
					drawSprite(centerX + 22 - 5, arrowY + 54 - 7, 589825, graphics, bufferGraphics);
				}
				endY = lastBoost;
				if((keyState2 & 1) != 0) {
					lastBoost--;
					if(lastBoost < 0) {
						lastBoost = filledStars-1;
					}
				} else if((keyState2 & 2) != 0) {
					lastBoost = (lastBoost + 1) % filledStars;
				}
				if(keyState2 == 128) {
					exitRequest = 4;
				} else if(keyState2 == 16) {
					selectedLevel = lastBoost;
					this.attemptCount = -1;
					exitRequest = 19;
				}
			} else if(currentPage == 9) {
				if(editMode == 1) {
					setLabels(getText(2),getText(3));
					endY = -1;
					lastBoost = scoreTable[currentPage];
					flags4 = 0;
					if((chainCount & 1) != 0) {
						contentOffset = 15;
					} else {
						contentOffset = 6;
					}
					blinkTimer = 12;
					filledStars = 4 * (flipFlag + 1);
					difficulty = 1;
				}
				// Four stages per level. Example: lastBoost 6 is level 1 (alertLevel) and is
				// labelled stage 3.
				int stage = lastBoost % 4;
				if(editMode == 1) {
					menuItems[0] = new StringBuffer().append(getText(327715 + alertLevel)).append(" ").append(stage + 1);
					fadeStep = renderItemText(graphics,26,0,(screenHeight - (54 + contentOffset + 2) >> 1) + 54 + contentOffset + 2 - (fadeStep >> 1),1,screenWidth-10,screenWidth);
				}
				if(lastBoost != endY) {
					alertLevel = lastBoost / 4;
					loadLevelData(lastBoost);
					renderItemText(graphics,26,0,(screenHeight - (54 + contentOffset + 2) >> 1) + 54 + contentOffset + 2 - (fadeStep >> 1),1,screenWidth-10,screenWidth);
					endY = lastBoost;
				}
				drawItem(0);
				int centerX = enemyY[0] + (itemSizes[0] >> 1);
				int arrowY = enemyY[1] >> 1;
				if(drawEnabled == 1) {
					int arrowSprite = 458752;
					drawSprite(13+((blinkTick>>2) & 1)*2, arrowY, arrowSprite + 1, graphics,bufferGraphics);
					drawSprite(screenWidth-13-((blinkTick>>2) & 1)*2, arrowY, arrowSprite, graphics,bufferGraphics);
				}
				arrowY -= 27;
				if(alertLevel == 3) {
					drawSprite(centerX - 22, arrowY, 589824 + selectedLevel, graphics, bufferGraphics);
				} else {
					drawSprite(centerX - 22, arrowY, 589824 + alertLevel % 1, graphics, bufferGraphics);
				}
				if(drawEnabled == 1) {
					// The number of choices grows with flipFlag, four stages per level.
					// achievementMasks needs an entry for each of them.
					int stageCount = 4 * (flipFlag + 1);
					if(keyState2 == 1) {
						lastBoost--;
						if(lastBoost < 0) {
							lastBoost = stageCount - 1;
						}
					} else if(keyState2 == 2) {
						lastBoost = (lastBoost + 1) % stageCount;
					}
				}
				if(keyState2 == 128) {
					exitRequest = 4;
				} else if(keyState2 == 16) {
					scoreTable[currentPage] = lastBoost;
					cursorIndex = lastBoost;
					flags4 |= achievementMasks[lastBoost];
					exitRequest = 19;
				}
			} else if(currentPage == 24) {
				if(editMode == 1) {
					setLabels(getText(2),null);
					alertLevel = selectedLevel;
					int attempt = this.attemptCount;
					// Each level has four stages. attemptCount 0..3 selects the stage, e.g.
					// selectedLevel 1 with attemptCount 2 gives cursorIndex 6.
					cursorIndex = selectedLevel * 4 + this.attemptCount;
					// Clears flags4 bits 0x02 to 0x10 and keeps bit 0x01 and 0x20 before the
					// stage's mask is added.
					flags4 &= ~0x1e;
					flags4 |= achievementMasks[cursorIndex];
					loadLevelData(cursorIndex);
					pendingTop = (screenHeight>>1) - 12 + 25 + 7;
				}
				enemyCount = handleMenu(graphics,getTableRow(25),0,1,1);
				if(drawEnabled == 1) {
					int arrowY = enemyY[1] >> 1;
					arrowY -= 27;
					if(alertLevel == 3) {
						drawSprite((screenWidth>>1) - 22, arrowY, 589824, graphics, bufferGraphics);
					} else {
						drawSprite((screenWidth>>1) - 22, arrowY, 589824 + alertLevel % 1, graphics, bufferGraphics);
					}
				}
				if((enemyCount & 0x80) == 0) {
					arrowIndex = 0;
					clearFlag = 0;
					setLabels(null,null);
					exitRequest = 30;
				}
			} else if(currentPage == 30) {
				graphics.setClip(0,0,screenWidth,screenHeight);
				setClipRect(0,0,screenWidth,screenHeight);
				// animated dots
				menuItems[0] = dotLabels[phase%dotLabels.length];
				drawWrappedText(getText(22),graphics,screenWidth>>1,screenHeight - 15 - 4 + 0 - 15,65,0,0,0,15,screenWidth - 8,0,15656940,1,0,0);
				if(blinkTick > 4) {
					exitRequest = 0;
				}
			} else if(currentPage == 19) {
				// Shift binds looser than +, so this is (jumpFlag + 1) * 2. For example jumpFlag 3
				// gives 8 slots, which matches the length of blockSizes.
				int slotCount = jumpFlag + 1 << 1;
				if(editMode == 1) {
					setLabels(getText(2),getText(3));
					currentTile = -1;
					currentSlot = 0;
					difficulty = 1;
					if((chainCount & 1) != 0) {
						contentOffset = 15;
					} else {
						contentOffset = 6;
					}
					fadeStep = renderItemText(graphics,26,0,screenHeight - (screenHeight>>2),1,screenWidth-10,screenWidth);
					blinkTimer = 8;
					filledStars = slotCount;
				}
				int changed = 0;
				// currentTile starts at -1, so the first frame always counts as a change and draws
				// the slot label.
				if(currentTile != currentSlot) {
					currentTile = currentSlot;
					changed = 1;
				}
				if(drawEnabled == 1 && keyState2 == 16) {
					currentTile = 0;
					if((flags4 & 1) != 0) {
						hintIndex = -1;
						exitRequest = 20;
						frameTable[currentSlot * 3] = currentTile;
					} else {
						setLabels(null,null);
						arrowIndex = 0;
						clearFlag = 0;
						exitRequest = 0;
					}
				}
				if(changed == 1) {
					menuItems[0] = new StringBuffer().append(getText(327701 + currentSlot));
					renderItemText(graphics,26,0,screenHeight - 30 + 0,1,screenWidth-10,screenWidth);
				}
				drawItem(0);
				if(drawEnabled != 2) {
					// Tiles 6 pixels wide fill from x0 = centre - 32 to x0 + 65. With width 128
					// that is 32..97. The tile at 92 would end at 98, so it is cut to 5 pixels.
					for(int tileX = (screenWidth>>1) - 25 - 7; tileX < (screenWidth>>1) - 25 - 7 + 14 + 51; tileX += 6) {
						if(tileX + 6 > (screenWidth>>1) - 25 - 7 + 14 + 51) {
							drawSpriteRegion(tileX, (screenHeight>>1) - 0, 524288, graphics, bufferGraphics, 0, 0, (screenWidth>>1) - 25 - 7 + 14 + 51 - tileX, 28);
						} else {
							drawSprite(tileX, (screenHeight>>1) - 0, 524288, graphics, bufferGraphics);
						}
					}
					for(int i=0;i<3;i++) {
						drawSprite((screenWidth>>1) - 25 - 7 + 14 + 51, (screenHeight>>1) - 0 - 13 - 6 + 1 + i * 10 - i, 458769, graphics, bufferGraphics);
						drawSprite((screenWidth>>1) - 25 - 7, (screenHeight>>1) - 0 - 13 - 6 + 1 + i * 10 - i, 458768, graphics, bufferGraphics);
					}
					drawSprite((screenWidth>>1) - 25 - 7 - 9, (screenHeight>>1) - 0 - 13 - 16, 458768, graphics, bufferGraphics);
					drawSprite((screenWidth>>1) - 25 - 7 - 9, (screenHeight>>1) - 0 - 13 - 16, 458770, graphics, bufferGraphics);
					drawSprite((screenWidth>>1) - 25 - 7 - 9, (screenHeight>>1) - 0 - 13 - 16, 458760 + currentSlot, graphics, bufferGraphics);
					drawSprite((screenWidth>>1) - 25 - 7 - 9 + 28 - 5, (screenHeight>>1) - 0 - 13 - 16 + 12 - 5, 458786, graphics, bufferGraphics);
					for(int i=0;i<blockSizes[currentSlot];i++) {
						drawSprite((screenWidth>>1) - 25 - 7 - 9 + 28 - 5 + i * 6, (screenHeight>>1) - 0 - 13 - 16 + 12 - 5, 524289, graphics,
								bufferGraphics);
					}
					drawSprite(screenWidth>>1, (screenHeight>>1) - 0 + getSpriteOffset(3) - (getSpriteHeight(3) >> 1), 3, graphics, bufferGraphics);
					if(drawEnabled == 1) {
						drawSprite(13-((blinkTick>>2) & 1)*2, (screenHeight>>1) - 0, 458753, graphics, bufferGraphics);
						drawSprite(screenWidth-13+((blinkTick>>2) & 1)*2, (screenHeight>>1) - 0, 458752, graphics, bufferGraphics);
					}
				}
				if(keyState2 == 1) {
					currentSlot--;
					if(currentSlot < 0) {
						currentSlot = slotCount - 1;
					}
				} else if(keyState2 == 2) {
					currentSlot++;
					if(currentSlot == slotCount) {
						currentSlot = 0;
					}
				}
				lastBoost = currentSlot;
				if(keyState2 == 128) {
					if((flags4 & 1) == 0) {
						exitRequest = 9;
					} else {
						exitRequest = 8;
					}
				}
			} else if(currentPage == 10) {
				if(editMode == 1) {
					if(cursorMode == 4) {
						setLabels(null,getText(3));
					} else {
						setLabels(getText(2),null);
					}
					endY = -1;
					lastBoost = 0;
					difficulty = 0;
					drawStep = 0;
					scrollOffset = 0;
					hintIndex = 0;
					elapsed = System.currentTimeMillis();
					lastBoost = cursorIndex;
					menuItems[0] = new StringBuffer().append(getText(327715 + lastBoost / 3));
					renderItemText(graphics,26 + drawStep,drawStep,screenHeight - 15 - 6 - 4 + scrollOffset,1,screenWidth-10,screenWidth);
					blinkTimer = 12;
					filledStars = 4 * (flipFlag + 1);
				}
				int stage = lastBoost % 4;
				// the level view is built up over several frames
				if(lastBoost != endY) {
					flags4 = 0;
					flags4 |= achievementMasks[lastBoost];
					alertLevel = lastBoost / 4;
					if(drawStep == 0) {
						for(int i=0;i<15;i++) {
							imageCache[i] = null;
						}
						System.gc();
						loadLevelData(lastBoost);
						if((chainCount & 1) != 0) {
							contentOffset = 15;
						} else {
							contentOffset = 16;
						}
					} else {
						int row = lastBoost * 1;
						menuItems[drawStep] = new StringBuffer().append(stringTable[row + drawStep - 1][0]).append(stringTable[row + drawStep - 1][1])
								.append(stringTable[row + drawStep - 1][2]);
					}
					flags2 |= 1;
					renderItemText(graphics,26 + drawStep,drawStep,screenHeight - 30 - 6 - 4 + 0 + scrollOffset,1,screenWidth-10,screenWidth);
					drawStep++;
					if(drawStep == 2) {
						endY = lastBoost;
						difficulty = 1;
					}
				}
				int contentBottom = 0;
				if(difficulty == 1) {
					contentBottom = contentOffset + 10;
					int row = lastBoost * 1;
					int column = 0;
					int base = row * 3;
					drawTitleBar(buttonTable[base],buttonTable[base+1],buttonTable[base+2],contentOffset + 10 - 1 + scrollOffset + 1,0,1);
					drawItem(0);
				}
				if(drawEnabled == 1) {
					if(cursorMode == 4 && System.currentTimeMillis() - elapsed >= 750L && difficulty == 1) {
						drawSprite(7+((blinkTick>>2) & 1), (screenHeight>>1) + 1, 458753, graphics, bufferGraphics);
						drawSprite(screenWidth-7-((blinkTick>>2) & 1), (screenHeight>>1) + 1, 458752, graphics, bufferGraphics);
					}
					int stageCount = 4 * (flipFlag + 1);
					// Paging is ignored for 750 ms after each change. A change resets drawStep and
					// difficulty so the view is rebuilt.
					if(cursorMode == 4 && System.currentTimeMillis() - elapsed >= 750L) {
						if(keyState2 == 1) {
							difficulty = 0;
							drawStep = 0;
							elapsed = System.currentTimeMillis();
							lastBoost--;
							if(lastBoost < 0) {
								lastBoost = stageCount - 1;
							}
						} else if(keyState2 == 2) {
							difficulty = 0;
							drawStep = 0;
							elapsed = System.currentTimeMillis();
							lastBoost = (lastBoost + 1) % stageCount;
						}
					}
					if(contentBottom + scrollOffset > screenHeight) {
						drawSprite(screenWidth-4,screenHeight-5-8,524296,graphics,bufferGraphics);
						if(inputFlags == 8) {
							scrollOffset -= 2;
						}
					}
					if(scrollOffset < 0) {
						drawSprite(screenWidth-4,enemyX[1]+itemSizes[1]+10,524295,graphics,bufferGraphics);
						if(inputFlags == 4) {
							scrollOffset += 2;
						}
					}
				}
				if(cursorMode == 4) {
					if(keyState2 == 128) {
						exitRequest = 4;
					}
				} else if(keyState2 == 16) {
					exitRequest = 9;
				}
			} else if(currentPage == 11) {
				if(editMode == 1) {
					setLabels(null,getText(3));
					menuItems[0] = new StringBuffer().append(getText(327683));
					pendingTop = (screenHeight>>1) - 12 + 25 + 7;
				}
				enemyCount = handleMenu(graphics,getTableRow(25),0,1,1);
				drawSprite((screenWidth>>1) - 27, ((screenHeight>>1) - 12 + 25 + 7 - 25 - 11 >> 1) + 25, 458786, graphics, bufferGraphics);
				int total = 0;
				// Adds field 0 of buttonTable rows 1, 3, ..., 11, capped at 48600.
				for(int i=0;i<12;i++) {
					if(i % 2 == 1) {
						total += buttonTable[i * 3];
					}
				}
				if(total > 48600) {
					total = 48600;
				}
				drawNumber(total, (screenWidth>>1) - 27 + 54 - 3, ((screenHeight>>1) - 12 + 25 + 7 - 25 - 11 >> 1) + 25 + 1);
				if(keyState2 == 128) {
					exitRequest = 4;
				}
			}
		} else {
			if(editMode == 1) {
				setLabels(getText(2),null);
				scoreTable[currentPage] = -1;
				pendingTop = -1;
				if(currentPage == 7) {
					acquireText(3);
				}
			}
			if(shotCount == 11) {
				menuItems[0] = new StringBuffer().append("MACH");
				menuItems[1] = new StringBuffer().append("0.3.9");
			}
			
			enemyCount = handleMenu(graphics,getTableRow(shotCount),0,1,1);
			if(enemyCount == 1)
			{
				exitRequest = 23;
				if(shotCount == 10) {
					exitRequest = cursorMode;
					releaseText(2);
				} else if(shotCount == 11) {
					shotCount++;
				}
			}
		}

		if((chainCount & 1) != 0) {
			graphics.setClip(0,0,screenWidth,screenHeight);
			setClipRect(0,0,screenWidth,screenHeight);
			
			if((chainCount & 4) != 0 && (chainCount&4) == 0) {
				drawSprite(screenWidth>>1, (screenHeight>>1) - 12, 655360, graphics, bufferGraphics);
			} else { 
				drawSprite(screenWidth>>1,4, 655360, graphics, bufferGraphics);
			}
		}
		// switch to the requested state once the transition has started
		if(drawEnabled == 2 && blinkTick == 1) {
			scrollOffset = 0;
			difficulty = 0;
			cursorMode = currentPage;
			currentPage = exitRequest;
			blinkTick = 0;
			drawEnabled = 0;
			drawStep = 0;
		}
		
		blinkTick++;

		// Page 0 starts the level. The rest of the frame loads resources and picks the order, and
		// startLevel is skipped when coming from page 18.
		if(currentPage == 0) {
			chainCount = 1024;
			
			graphics.setClip(0,0,screenWidth,screenHeight);
			setClipRect(0,0,screenWidth,screenHeight);
			
			beginLoading();
			
			releaseText(5);
			if(cursorMode != 18) {
				setLabels(null,null);
			
				acquireText(4);
			
				// animated dots
				menuItems[0] = dotLabels[phase%dotLabels.length];
				drawWrappedText(getText(22),graphics,screenWidth>>1,screenHeight - 15 - 4 + 0 - 15,65,0,0,0,15,screenWidth - 8,0,15656940,1,0,0);
			
				releaseSlot(8);
				releaseSlot(9);
				releaseSlot(10);
				
				// shuffle the order of the other seven slots
				if((flags4 & 1) == 0 || this.attemptCount == 0) 
				{
					itemCounts[0] = currentTile;
					bonusTable[0] = 0;
					for(int i=1;i<8;i++) {
						itemCounts[i] = -1;
						// Draws again until the value differs from every earlier entry. Entry 0 is
						// currentTile, so entries 1..7 become the other seven values in random
						// order, and the loop always ends.
						while(itemCounts[i] == -1) {
							itemCounts[i] = Math.abs(menuScreen.nextInt())%8;
							for(int j=0;j<i && itemCounts[i] != -1;j++) {
								if(itemCounts[i] == itemCounts[j])
									itemCounts[i] = -1;
							}
						}
						if(i < 4) {
							bonusTable[i] = 0;
						}
					}
				}
			}
			
			if(cursorMode != 18) {
				startLevel(cursorIndex,currentTile,alertLevel);
			}
		} else if(exitRequest != currentPage) {
			if(drawEnabled != 2) {
				drawEnabled = 2;
				blinkTick = 0;
			}
		} else if(pendingLevel != currentLevel) {
			// The level number is taken over only on frames with no pending page change.
			currentLevel = pendingLevel;
		}
	}

}
