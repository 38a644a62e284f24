package MACH;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
    // --- Reset slot i (27 ints per slot) when its field 11 is zero ---
	public void releaseChannel(int channel)
	{
	    int base = channel * 27;
	    if (itemCounts[base + 11 ] == 0)
	    {
	        // --- Extra flag changes for slot 0 ---
	        if (channel == 0)
	        {
	            itemCounts[18] |= 0x0180;
	            itemCounts[18] &= ~0x10;
	        }
	        itemCounts[base + 26 ] = 10;
	        if (channel == 0)
	        {
	            // Slot 0 loses 10 on every release; other slots drop to 0.
	            itemCounts[base + 24 ] -= 10;
	        }
	        else
	        {
	            itemCounts[base + 24 ] = 0;
	        }
	        itemCounts[base + 18 ] &= ~0x4400;
	        itemCounts[base + 9 ] = 614;
	        itemCounts[base + 18 ] &= ~0x4400;
	        itemCounts[base + 18 ] |= 0x40;
	    }
	}

    // --- Signed table lookup, scaled by 655 ---
	public int readWaveSample(int idx)
	{
	    // The index wraps every 256 entries, and the sign flips only for idx above 256, so 257
	    // gives -waveTable[1] * 655.
	    int v = waveTable[idx & 0xFF];
	    if (idx > 256) v = -v;
	    return v * 655;
	}

	public void initSynth(int rngSeed)
	{
	    int startIdx;
	    int startPan;
	    // --- Load tables from resource D15 ---
	    attackTable = new int[8];
	    decayTable = new int[8];
	    speedTable = new int[8];
	    ghostX= new int[2];
	    ghostY= new int[48];
	    InputStream fis = openResource("D15");
	    skipBytes(fis, 11998);
	    readInts(fis, attackTable, 0, 8);
	    readInts(fis, decayTable, 0, 8);
	    readInts(fis, speedTable, 0, 8);
	    readInts(fis, ghostX, 0, 2);
	    readInts(fis, ghostY, 0, 48);
	    closeStream(fis);
	    // 16 slots of 27 ints each.
	    itemCounts = new int[432];
	    fis = openResource("D15");
	    skipBytes(fis, 12294);
	    // The stream was closed above, so it is reopened and skipped from the start; waveTable
	    // must already hold 256 bytes.
	    readBytes(fis, waveTable, 0, 256);
	    closeStream(fis);

	    startIdx = 0;
	    // boardOffset must be nonzero.
	    startPan = (cameraX + 768) % boardOffset;
	    bankIndex = 0;
	    colCount = 0;
	    flags4 &= -33;

	    // --- Clear all 16 slots ---
	    for (int i = 0, base = 0; i < 16; i++, base += 27)
	    {
	        itemCounts[base + 0 ] = 0;
	        itemCounts[base + 1 ] = 0;
	        itemCounts[base + 2 ] = 0;
	        itemCounts[base + 3 ] = 0;
	        itemCounts[base + 6 ] = 0;
	        itemCounts[base + 7 ] = 0;
	        itemCounts[base + 8 ] = 0;
	        itemCounts[base + 9 ] = 0;
	        itemCounts[base + 10 ] = 0;
	        itemCounts[base + 11 ] = 0;
	        itemCounts[base + 12 ] = 0;
	        itemCounts[base + 13 ] = 0;
	        itemCounts[base + 14 ] = 0;
	        itemCounts[base + 16 ] = 0;
	        itemCounts[base + 15 ] = 0;
	        itemCounts[base + 17 ] = 0;
	        itemCounts[base + 19 ] = 0;
	        itemCounts[base + 21 ] = 0;
	        itemCounts[base + 20 ] = -1;
	        itemCounts[base + 18 ] = 32768;
	        itemCounts[base + 4 ] = -1;
	        itemCounts[base + 5 ] = -1;
	    }

	    int targetFreq = rngSeed;

	    // --- Set up the first 8 slots ---
	    for (int i = 0, base = 0; i < 8; i++, base += 27)
	    {
	        // Slot 0 gets 7, and slot 7 gets 0.
	        itemCounts[base + 21 ] = 7 - i;
	        itemCounts[base + 0 ] = rngSeed;
	        itemCounts[base + 1 ] = targetFreq;
	        itemCounts[base + 2 ] = startIdx << 8;
	        itemCounts[base + 3 ] = 10240;
	        if (i == 0)
	        {
	            itemCounts[base + 9 ] = 608;
	        }
	        else
	        {
	            itemCounts[base + 9 ] = 0;
	        }
	        itemCounts[base + 5 ] = startPan;
	        // Java % keeps the sign of the dividend, so adding 131072 first brings values down to
	        // -131072 into 0..131071.
	        itemCounts[base + 4 ] = (itemCounts[base + 5 ] + 131072) % 131072;
	        // rngSeed indexes the 8-entry tables, so it and every unitKinds value must be 0..7.
	        itemCounts[base + 22 ] = attackTable[rngSeed];
	        itemCounts[base + 23 ] = decayTable[rngSeed];
	        itemCounts[base + 24 ] = speedTable[rngSeed];
	        // * binds before >>. With ghostState 64, each step adds 40 and the limit is 32, so the
	        // second step resets startIdx to -28 and pans later slots at Integer.MAX_VALUE.
	        startIdx += 5 * ghostState >> 3;
	        if (startIdx > ghostState >> 1)
	        {
	            startIdx = -7 * (ghostState >> 4);
	            startPan = Integer.MAX_VALUE;
	        }
	        rngSeed = unitKinds[(i + 1) % 8];
	        targetFreq= carState[(i + 1) % 4];
	    }

	    int firstGhost = 1;
	    // This overrides slot 1's position from the loop.
	    itemCounts[firstGhost * 27 + 5 ] = (cameraX + 18432) % boardOffset;
	    itemCounts[firstGhost * 27 + 4 ] = ((cameraX + 18432) % boardOffset + 131072) % 131072;

	    for (int i = 0; i < 4; i++)
	    {
	        // The four lanes sit 6144 apart past slot 0, up to +24576.
	        laneCounts[1 * i] = itemCounts[5 ] + (i + 1) * 24576 / 4;
	    }

	    acquireSlot(1);
	}

    public Command exitCommand = null;
    public Graphics graphics;
    public Graphics bufferGraphics;

    public int animTick = 0;
    public int cameraX;
    public int[] scoreTable;
    public int channelCount;
    public int[] carState;
    public int[] unitKinds;
    public int flags4;
    public int[] itemCounts;
    public int bankIndex;
    public int colCount;

    public int[] attackTable;
    public int[] decayTable;
    public int[] speedTable;
    public int[] ghostX;
    public int[] ghostY;
    public int ghostState;

    public byte[] waveTable;
    public int[] laneCounts;

    public int boardOffset;
}
