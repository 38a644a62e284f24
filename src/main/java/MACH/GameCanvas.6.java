package MACH;

import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
	public int animFrame2;
	public long startTime2;

	public static int screenHeight=140;

	public Command exitCommand=null;
	public Command backCommand=null;

	public StringBuffer infoBuffer=null;
	
	public Graphics graphics;
	public Graphics bufferGraphics;
	public byte[] tileData;

	public AudioClip[] audioClips;
	
	public int animTick=0;
	
	public RandomSource currentScreen;
	public RandomSource rng;

	public int cameraX4;
	public int cameraPos;
	public int cameraX;
	public int cameraX3;
	public int skyColor;
	public int floorColor;
	public int bottomY;
	public int levelCount=0;

	public int[] bulletX;
	public int flags4;
	public int[] carState;
	public int[] attackTable,decayTable;
	public int[] speedTable;
	public int[] ghostX,ghostY;
	public int ghostState;
	public int bossPhase;
	public int bossHealth=54;
	public byte[] waveTable;
	public int fogStart;
	public int fogSlope;
	public int fogBase;
	public int baseX;
	public int baseY;
	public int barY;
	public int elapsedTicks;
	public int[] laneCounts;
	public int boardOffset;
	public int[] effectIds;
	public int[] segmentLengths;
	public int currentSegment;
	public int currentColumn;
	public int anchorX;
	public int anchorY;
	public int cellSize;
	public int[] aiParams;
	public int arrowIndex;
	public int[] laneX,laneY;
	public int deadline;
	public int lapOffset;
	
	public int[] brickX,brickY,brickTypes,activeList,objectIndices;
	public int ballAngle;
	public int ballCount;
	public boolean bonusSpawned;
	public boolean isReady;

	public void drawSegment(int x)
	{
		// Each car owns 27 consecutive ints in carState; car 0 is the player and cars 1..7 follow.
		x*=27;
		int extraAng=0;
		if(x==0)
		{
			int t1=ghostY[4+((carState[0+x]>>1)*12)+1];
			int t2=ghostY[10+((carState[0+x]>>1)*12)+1];
			if(carState[9]>(t2-384))
				extraAng=512;
			else if(carState[9]>(t1+96))
				extraAng=256;
		}

		// Keeps the angle within 0..131071 after the player's extra 256 or 512.
		if (projectPoint( carState[2+x], carState[3+x], (carState[4+x]+extraAng+131072)%131072,false))
		{
			int zOff = baseX;
			int o = baseY;
			int k1 = barY;

			// Size level from the scale, clamped to 0..4. Depth 0 (65536) gives 0, and depth 16
			// gives 22420/9165 = 2. The player can get one more level below, so 5 is possible and
			// is guarded later.
			int l2=(55188-elapsedTicks)/9165;
		
			if(l2<0)
				l2=0;
			else if(l2>=5)
				l2=4;

			if(x==0 && extraAng>0)
				l2++;
		
			int nextFrame;
			if(l2>0)
				nextFrame=65536+(l2-1)*7;
			else
				nextFrame=0;

			int carSprite=327680+l2;

			int i3=3;
			int j3=13;
			int i4=27;
			int tilt=carState[x+13]>>6;
			if(tilt>3)tilt=3;
			else if(tilt<-3)tilt=-3;
			// Tilt is clamped to -3..3 and shrinks with distance; the arithmetic shift rounds
			// negative tilts down.
			tilt=tilt*elapsedTicks>>16;
			
			if(getWidth2(carSprite)>1)
			drawSprite(zOff+(rng.next()&1),(k1+(rng.next()&1))-tilt,carSprite,graphics,bufferGraphics);
			if(l2<=2)
			{
				int carCt=carState[x+6];
				int steer2=carCt>>9;
				if(steer2<-3)
					steer2=-3;
				else if(steer2>3) 
					steer2=3;
				// Steering changes the frame only for the near sizes 0..2. i3 stays within 0..6,
				// j3 within 7..19 and i4 within 21..33.
				i3-=steer2;
				j3-=(steer2<<1);
				i4-=(steer2<<1);
			}
			
			// The jitter is 0 or -1 at every visible depth, because a negative value shifted right
			// by 16 rounds down.
			int off=(-(rng.next()&1)*elapsedTicks)>>16;
			if(x==0)
			{
				if(nextFrame==0 && carState[26]>0 )
				{
					if((carState[18]&0x40)==0 && ((carState[18]&0x200)==0))
					{
					int i5 = getWidth2(i4) >> 1;
					i5 -= getOriginX(i4);
					int i6 = getWidth2(i4 + 1) >> 1;
					i6 -= getOriginX(i4 + 1);
					int j6 = getHeight2(i4) >> 1;
					j6 -= getOriginY(i4);
					int k6 = getHeight2(i4 + 1) >> 1;
					k6 -= getOriginY(i4 + 1);
					if((animFrame2&1)==0)
					{
					drawSprite(zOff, (off + o)-tilt, i4, graphics,bufferGraphics);
					drawSprite(zOff, (off + o)-tilt, i4 + 1, graphics,bufferGraphics);
					if((animFrame2&2)==0)
					{
					drawSprite(zOff + i5 , ((off + o) + j6)-tilt, 131120, graphics,bufferGraphics);
					drawSprite(zOff + i6 , ((off + o) + k6)-tilt, 131120, graphics,bufferGraphics);
					
					}
					
					}
					}
				}
				if((carState[18]&0x200)!=0)
				{
					zOff+=rng.next()%4;
					o+=rng.next()%4;
				}
				
			}
			
			//draws car
			drawSprite(zOff, (off + o)-tilt, i3 + nextFrame, graphics,bufferGraphics);
			
			int i5 = getWidth2(j3) >> 1;
			i5 -= getOriginX(j3);
			int i6 = getWidth2(j3 + 1) >> 1;
			i6 -= getOriginX(j3 + 1);

			int j6 = getHeight2(j3) >> 1;
			j6 -= getOriginY(j3);
			int k6 = getHeight2(j3 + 1) >> 1;
			k6 -= getOriginY(j3 + 1);
			if((carState[x+18]&4096)!=0)
			{
			}
			
			if(x==0)
			{
				if((carState[18]&16384)!=0 || extraAng>0)
				{
					if(l2<5)
					{
					drawSprite(zOff, (off + o)-tilt, j3, graphics,bufferGraphics);
					drawSprite(zOff, (off + o)-tilt, j3 + 1, graphics,bufferGraphics);
					}
					
					if((animFrame2&1)==0 && x==0)
					{
						drawSprite(zOff + i5 , ((off + o) + j6)-tilt, 131072+l2, graphics,bufferGraphics);
						drawSprite(zOff + i6 , ((off + o) + k6)-tilt, 131072+l2, graphics,bufferGraphics);
					}
				}
				if(animFrame2>0 && carState[3]==0 )
				{
					int r=currentScreen.next()%3;
					int r2=currentScreen.next()%3;
					int i6a=getWidth2(i3) >> 1;
					int j6a=getHeight2(i3)-getOriginY(i3) ;
					drawSprite(zOff- i6a+r2, (off+o)-tilt+r+j6a, 393251+animFrame2%3, graphics,bufferGraphics);
					drawSprite(zOff+ i6a+r2, (off+o)-tilt+r+j6a, 393248 + animFrame2%3, graphics,bufferGraphics);
				}

				if((carState[18]&0x1000)==0&& (carState[x+18]&0x20000)==0)
				{
					// is any other car further along and still active?
					boolean canAttack=false;
					for(int i4a=1;i4a<8;i4a++)
					{
						if(carState[21+(i4a*27)]>carState[21] && carState[24+(i4a*27)]>0)
							canAttack=true;
					}
					
					if(carState[19+(((currentSegment+1)*27))]>4 && canAttack)
					{
						int mod=6;
						if(carState[14]==0) 
						{
							mod=2;
						}
						if(carState[12+((currentSegment+1)*27)]>=10)
							drawSprite(zOff+(animFrame2>>1)%mod, (off+o)-tilt+rng.next()%mod, 262159, graphics,bufferGraphics);
					}
				}
				l2 -=2;
				if(l2<0)l2=0;
				if((carState[18]&512)!=0)
				{
					for (int i5a = 0; i5a < 3; i5a++) 
					{
						int r1 = rng.next()%5;
						int r2 = rng.next()%5;
						drawSprite(zOff + r1, (off+o)-tilt+r2, 131120 + (l2+i5a%3), graphics,bufferGraphics);
						
					}
					return;
				}
			}
			else
			{
				if((carState[19]>4 || carState[19]==2) && carState[5]<carState[x+5])
				{
					int frameOffset=0;
					if(carState[19]==2 && carState[25]==5 || carState[19]>4 && (carState[18]&0x800)!=0)
						frameOffset=2;
					if((carState[18]&0x800)!=0)
						drawSprite(zOff + rng.next()%6, (off+o)-tilt+rng.next()%2, 262157 + frameOffset, graphics,bufferGraphics);
				}
				l2 -=2;
				if(l2<0)l2=0;
				if((carState[x+18]&0x200)!=0 && (animFrame2&1)==0)
				{
					for (int i5a = 0; i5a < 3; i5a++) 
					{
						int r1 = rng.next()%5;
						int r2 = rng.next()%5;
						drawSprite(zOff + r1, (off+o)-tilt+r2, 131120 + (l2+i5a%3), graphics,bufferGraphics);
					}
				}
				else if((carState[x+18]&0x40)!=0)
				{
					for (int i5a = 0; i5a < 3; i5a++) 
					{
						int r1 = rng.next()%5;
						int r2 = rng.next()%5;
						drawSprite(zOff + r1, o+r2, 131104 + (l2+i5a%3), graphics,bufferGraphics);
					}
				}
				graphics.setColor(0xff00);
				graphics.fillRect(zOff - 7, o - (getHeight2(i3 + nextFrame) + (6)), 14, 4);
				// The red part grows as carState[24+x] falls below the car's speedTable entry: the
				// full value gives 0 and half gives 7. The entry must be nonzero. A value above it
				// gives a negative width, so no red is drawn.
				int l1 = 14 - ((14 * carState[24+x]) / speedTable[carState[x]]);
				graphics.setColor(0xff0000);
				graphics.fillRect(zOff - 7, o - (getHeight2(i3 + nextFrame) + (6)), l1, 4);
			}
		}
	}

	// projects a world point to the screen into baseX, baseY and barY; false when it lies too far ahead
	public boolean projectPoint(int px,int py,int pz,boolean blend)
	{
		// 179/256 is about 0.7; advanceLoad scales bossPhase by the same factor.
		int sx=px*179>>8;
		int sy=py*179>>8;
		int depth=(pz>>8)-(cameraPos>>8);
		// The track wraps every 131072 units (512 steps of 256), so a point well behind the camera
		// is treated as far ahead.
		if(depth<=-16)
			depth+=512;
		if(depth>=96)
			return false;
		// bossHealth sets the horizon height. At depth 0 barY is 141, and as depth grows it
		// approaches 1+140-54=87; startLevel resets it to 54.
		barY=1+screenHeight-depth*bossHealth/(depth+16);
		baseY=screenHeight-depth*(bossHealth-(sy>>8))/(depth+16)-(sy>>8);
		int curve;
		if(depth<fogStart)
			curve=0;
		else
			curve=fogBase+fogSlope*(depth-fogStart);
		baseX=64+((curve>>10)-(cameraX4>>8)+(sx*16>>8)/(depth+16));
		if(blend)
		{
			// average of the flat and the perspective position
			baseX=64+(curve>>10)-(cameraX4>>8)+(sx>>8);
			int flatX=baseX;
			baseX=64+((curve>>10)-(cameraX4>>8)+(sx*16>>8)/(depth+16));
			// The shift binds after the subtraction, so baseX moves halfway toward the flat
			// position.
			baseX+=flatX-baseX>>1;
		}
		// Scale in 16.16 fixed point: depth 0 gives 65536 (1.0), depth 16 gives 32768 (0.5). With
		// both positions in 0..131071 the wrap above keeps depth+16 at least 1.
		elapsedTicks=1048576/(depth+16);
		return true;
	}

	/**
	 * Draws a 4-pixel-thick outline: 0 octagon, 1 diamond, 2 square, 3 triangle. Returns the y
	 * just below the shape, or 0 for any other type.
	 */
	public int drawShape(int x,int y,int rad,int type)
	{
		int i1=0;
		int j1=0;
		if(type==3)
		{
			for (int k1 = 0; k1 < 4; k1++)
			{
				graphics.drawLine(x - (rad>> 1) - k1, y + k1, (x + (rad>> 1)) + k1, y + k1);
				graphics.drawLine(x, y - rad - k1, x - (rad>> 1) - k1, y + k1);
				graphics.drawLine(x, y - rad - k1, (x + (rad>> 1)) + k1, y + k1);
			}


			return y + 4;
		}

		if (type==1)
		{
			for (int l1 = 0; l1 < 4; l1++)
			{
				graphics.drawLine(x - (rad>> 1) - l1, y, x, y - rad - l1);
				graphics.drawLine(x + (rad>> 1) + l1, y, x, y - rad - l1);
				graphics.drawLine(x - (rad>> 1) - l1, y, x, y + rad + l1);
				graphics.drawLine(x + (rad>> 1) + l1, y, x, y + rad + l1);
			}

			return y + rad + 4;
		}
		
		if (type==0)
		{
			for (int i2 = 0; i2 < 4; i2++)
			{
				graphics.drawLine(x - (rad>> 1), y - rad - i2, x + (rad>> 1), y - rad - i2);

				graphics.drawLine(x + (rad>> 1), y - rad - i2, x + rad + i2, y - (rad>> 1));
				graphics.drawLine(x + rad + i2, y - (rad>> 1), x + rad + i2, y + (rad>> 1));
				graphics.drawLine(x + rad + i2, y + (rad>> 1), x + (rad>> 1), y + rad + i2);

				graphics.drawLine(x + (rad>> 1), y + rad + i2, x - (rad>> 1), y + rad + i2);
				graphics.drawLine(x - (rad>> 1), y + rad + i2, x - rad - i2, y + (rad>> 1));
				graphics.drawLine(x - rad - i2, y + (rad>> 1), x - rad - i2, y - (rad>> 1));
				graphics.drawLine(x - rad - i2, y - (rad>> 1), x - (rad>> 1), y - rad - i2);
			}

			return y + rad + 4;
		}
		
		if (type==2)
		{
			for (int i2 = 0; i2 < 4; i2++)
			{
				graphics.drawLine(x - (rad>> 1) - i2, y - (rad>> 1) - i2, x + (rad>> 1) + i2, y - (rad>> 1) - i2);

				graphics.drawLine(x + (rad>> 1) + i2, y - (rad>> 1) - i2, x + (rad>> 1) + i2, y + (rad>> 1) + i2);
				graphics.drawLine(x + (rad>> 1) + i2, y + (rad>> 1) + i2, x - (rad>> 1) - i2, y + (rad>> 1) + i2);
				graphics.drawLine(x - (rad>> 1) - i2, y + (rad>> 1) + i2, x - (rad>> 1) - i2, y - (rad>> 1) - i2);
			}

			return y + (rad>> 1) + 4;
		}
		
		return i1;
	}
    
	/**
	 * Runs only one load step; the rest of the load goes through advanceLoad.
	 */
	public void startLevel(int level,int synthArg,int raceArg)
	{
		advanceLoad(level,synthArg,raceArg);
		bossHealth=54;
	}
	
    // loads the level step by step; returns the next step, or 100 when done
    public int advanceLoad(int level,int synthArg,int raceArg)
    {
    	// One step per call. arrowIndex must be 0 for a fresh load, and nothing here resets it, so
    	// a second level needs it cleared first.
    	if(arrowIndex==0)
    	{
			laneY = new int[35];
    		laneX = new int[24];
    		
			InputStream resourcestream=openResource("D15");
    		// The tables start 12550 bytes into D15: 24 ints, then 35 ints.
    		skipBytes(resourcestream,12550);
				readInts(resourcestream,laneX,0,24);
				readInts(resourcestream,laneY,0,35);
    		closeStream(resourcestream);
    			
			deadline = -16;
			animFrame2 = -16;
			waveTable = new byte[256];
			brickY = new int[12];
			brickTypes = new int[12];
			brickX = new int[24];
			activeList = new int[16];
			objectIndices = new int[12];
			laneCounts = new int[4];
			for(int i=0;i<4;i++)
			laneCounts[i]=0;
			segmentLengths = new int[7];
			currentColumn = 0;
			currentSegment = 0;
			anchorX=0;
			anchorY=2;
			cellSize=0;
			flags4&=~64;
			aiParams = new int[49];
			
			effectIds = new int[240];
			
	  		InputStream resourcestream2=openResource("D16");

	  		// skip the records of the earlier levels
	  		for(int i=0;i<level;i++)
	  		{
	  			// Each level record is one byte followed by 16-byte segments (a length byte plus
	  			// 15 more), ended by 255.
	  			readUnsignedByte(resourcestream2);
	  			int k=0;
	  			while(k != 255)
	  			{
	  				k = readUnsignedByte(resourcestream2);
	  				if(k != 255)
	  					skipBytes(resourcestream2,15);
	  			}
	    	}

	    // A fixed seed per level gives the same filler values on every load.
	    currentScreen.setSeed(151293+ (level<<7) );
	    for(int i=0;i<effectIds.length;)
	    {
	    	effectIds[i++]=currentScreen.next()%5<<24;
	    }
	    
	    boardOffset=0;
	    int i1 = readUnsignedByte(resourcestream2);
	    ghostState=i1<<1;
	    bossPhase=(ghostState*179)>>8; 
	    for(;;)
	    {
				i1 = readUnsignedByte(resourcestream2);
				if(i1==255)
					break;
				i1<<=1;
				// Lengths are stored halved, so a byte of 3 gives 6 rows. At most 7 segments fit
				// segmentLengths and aiParams (7 values each), and effectIds holds 60 rows of 4.
				segmentLengths[currentColumn]=i1;
				for(int i3=0; i3<4; i3++)
				{
					 effectIds[boardOffset*4+i3] = readUnsignedByte(resourcestream2) << 8;
					 effectIds[boardOffset*4+i3] |= readUnsignedByte(resourcestream2);
	    		}

	    		// Rows after the first copy that row's four values.
	    		for(int j3=1; j3<i1; j3++)
					for(int k3=0; k3<4; k3++)
				  effectIds[(boardOffset+j3)*4+k3] = effectIds[boardOffset*4+k3];


	    		int j4=currentColumn*7;
	    		aiParams[j4+5]=readUnsignedByte(resourcestream2);
	    		aiParams[j4+6]=readUnsignedByte(resourcestream2);
	    		aiParams[j4+2]=readUnsignedByte(resourcestream2);
	    		aiParams[j4+3]=readUnsignedByte(resourcestream2);
	    		aiParams[j4+4]=readUnsignedByte(resourcestream2);
	    		aiParams[j4+0]=readUnsignedByte(resourcestream2);
	    		aiParams[j4+1]=readUnsignedByte(resourcestream2);

	    		boardOffset+=i1;
	    		currentColumn++;
	    }
	    // Overrides the first entry once loading is done.
	    effectIds[0]=0x100;

	    closeStream(resourcestream2);
    			
    			currentColumn = 0;
    			arrowIndex++;

    		return arrowIndex;
    	}
    	else if(arrowIndex==1)
    	{
    		acquireSlot(6);
    		arrowIndex++;
    		return arrowIndex;
    	}
    	else if(arrowIndex==2)
    	{
    		acquireSlot(5);
    		arrowIndex++;
    		return arrowIndex;
    	}
    	else if(arrowIndex==3)
    	{
    		acquireSlot(4);
    		arrowIndex++;
    		return arrowIndex;
    	}
    	else if(arrowIndex==4)
    	{
    		// Converts the row count to 65536 units per row. The level needs at least one row, or
    		// the modulos here and in initRace divide by zero.
    		boardOffset <<= 16;
    		// For example, ghostState 40 gives -5<<7 = -640.
    		cameraX4 = -ghostState / 8 << 7;
    		cameraX = boardOffset % boardOffset;
    		cameraPos = cameraX % 131072;
            initSynth(synthArg);
			arrowIndex++;
    		return arrowIndex;
    	}
    	else if(arrowIndex==5)
    	{
    		initRace(raceArg);
    		arrowIndex++;
    		return arrowIndex;
    	}
    	else if(arrowIndex==6)
    	{
    		arrowIndex++;
    		return arrowIndex;
    	}
    	else if(arrowIndex==7)
    	{
    		arrowIndex++;
    		return arrowIndex;
    	}
    	else if(arrowIndex==8)
    	{
    		System.gc();
    		arrowIndex++;
    		return arrowIndex;
    	}
    	// Any step past 8 reports the load as done.
    	return 100;
    }
    
	public void releaseResources()
	{
		laneY=null;
		ghostY=null;
		ghostX=null;
		speedTable=null;
		attackTable=decayTable=null;
		waveTable=null; 
		carState=null; 
		brickY=null; 
		brickTypes=null; 
		brickX=null; 
		activeList=null; 
		objectIndices=null;
		segmentLengths=null;
		aiParams=null;
		effectIds=null;
		laneCounts = null;

		releaseSlot(1);
		// initRace always sets lapOffset to 0, so this releases slot 3, the one it acquired. Slots
		// 4..6 were taken in load steps 1..3.
		releaseSlot(3 + (lapOffset >> 16));
		releaseSlot(4);
		releaseSlot(6);
		releaseSlot(5);
		System.gc();
		System.gc();
	} 
	
    public void initRace(int flags3)
    {
        int j = 0;
        if (j == 0)
        {
        	acquireSlot(3);

            skyColor = 0x6eabe5;
            floorColor = 0x5eadb9;
            bottomY = 0xffffff;
        }
        lapOffset = j << 16;
        cameraX3 = 0;
        ballAngle = -1;
        ballCount = -1;
        bonusSpawned=false;
        isReady=false;
        // Prepares the current row block and the next one in the two alternating halves, wrapping
        // at the level length.
        advancePath((cameraPos >> 16) % 2,(cameraX) % boardOffset);
        advancePath((((cameraPos >> 16) + 1) % 2),((cameraX+65536) % boardOffset));
    }
}
