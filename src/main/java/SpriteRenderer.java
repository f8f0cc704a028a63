/*
 * Loads a packed animation resource and draws its frames onto an MIDP Graphics. The resource holds
 * image names, text tables, node start/end index tables, per-frame durations, aux bytes and layer
 * records. A node's nodeStart..nodeEnd range indexes child nodes, or layers for frame nodes, so
 * animation, variation and frame resolve to layers by chaining nodeStart lookups. Playback state
 * lives in a 15-short descriptor built by createSequence/initDrawDesc; drawSequence draws it
 * through drawFrameLayers and then steps it with advanceFrame, and isSequenceDone reads it.
 * loadAnimation must fill the tables before any draw or init call; loadImage fills images lazily
 * and freeResources drops them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each instance holds one set of tables; a second loadAnimation call replaces only the sections
 * present in the new file.
 */
public final class SpriteRenderer{
	/**
	 * Element 0 of a record is the layer type in its low 10 bits; 0x400 marks a link to
	 * layers[record[1]], and the upper 6 bits may hold a split index (see readValue). Records read
	 * with length zero or less stay null.
	 */
	short layers[][];
	/**
	 * For each node, the index of its first child: a node index on upper levels and a layer index
	 * for frame nodes. nodeEnd holds the inclusive last index, so a node has nodeEnd-nodeStart+1
	 * children.
	 */
	short nodeStart[];
	short nodeEnd[];
	/**
	 * Number of advanceFrame ticks each frame stays shown, indexed by absolute frame node minus
	 * baseFrame.
	 */
	byte frameDurations[];
	byte auxData[];
	/**
	 * Filled slot by slot by loadImage; loadAnimation sizes it to match imageFiles.
	 */
	Image images[];
	/**
	 * Resource paths, each prefixed with "/png/" at load time.
	 */
	String imageFiles[];
	/**
	 * Text tables; a type 4 layer picks one by index and draws a run of its lines.
	 */
	String texts[][];
	int baseFrame;
	/**
	 * Static, so it pauses every renderer; while true advanceFrame leaves all counters alone,
	 * desc[12] included.
	 */
	public static boolean paused=false;
	/**
	 * drawTiledImage resets to this rectangle for every tile, and drawLayer does too when gridMode
	 * is off.
	 */
	int clipX=0, clipY=0, clipWidth=240, clipHeight=240+20; // standard clip rectangle
	/**
	 * When true, drawLayer keeps the caller's clip and drawClippedImage clips to
	 * clips.tileClipRect (or clipRects[3] for image 1) instead of the image rectangle.
	 */
	public boolean gridMode=false;
	GameCanvas owner;
	/**
	 * Supplies tileClipRect and livesRect, read at indices 1..4 as x, y, width, height; it must be
	 * set before gridMode or clipRects[5][0] sends drawing through it.
	 */
	LevelData clips;
	public boolean cropEnabled=false;
	/**
	 * Used by type 6 layers when cropEnabled is set: x shift, y shift, replacement width,
	 * replacement height.
	 */
	public int crop[]=new int[4];
	public int clipRects[][]=new int[6][5];



	/**
	 * All tables stay null until loadAnimation runs.
	 */
	public SpriteRenderer(GameCanvas owner) {
	 this.owner=owner;
	}

/*
	Draw descriptor layout
	0 x, 1 y (set by the caller)
	2 node
	3 page
	4 start frame within the page
	5 page node
	6 last drawn frame
	7 current frame
	8 first frame, 9 last frame
	10 tick counter of the current frame
	11 mode (0 stopped, >0 forwards, <0 backwards; bit 1 stops at the end, bit 2 loops, otherwise bounces)
	12 ticks since init
	13 loop counter (-1 once stopped)
	14 max loops
*/
	public final boolean initDrawDesc(short desc[], int page, int mode, int minframe, int maxframe, int maxloops){
		// desc[2] must already be a valid node; createSequence checks this before calling. Valid
		// pages run from 0 to nodeEnd-nodeStart inclusive, e.g. nodeStart[node]=10 and
		// nodeEnd[node]=13 allow pages 0..3, and page 2 sets desc[5]=12.
		int node=desc[2];
		// desc[5] becomes the node of the chosen page. Frame bounds below are relative to that
		// node, while desc[7..9] store absolute indices (nodeStart[desc[5]] + frame).
		if (!(page<0 || page>(nodeEnd[node]-nodeStart[node]))){
			desc[3]=(short)page;
			desc[5]=(short)(nodeStart[node]+page);
		} else {
			// Returning here leaves desc untouched; later failures return with page, mode and
			// counters already changed.
			System.out.println("ERROR: In JavaPhoneAnimation.ChangeDrawDescPage -> iPage Out of Range"+"("+(nodeEnd[node]-nodeStart[node])+") iNode="+desc[2]+"iPage="+page);
			return false;
		}
/*
  Set animation mode unless it is 65535, reset the tick counters
*/
		if(mode != 65535) {
			// Passing 65535 keeps the mode from an earlier init, for example when only the page
			// changes.
			desc[11]=(short)mode;
		}
		desc[10]=0;
		desc[12]=0;
/*
  Set max loop count
*/
		desc[14]=(short)maxloops;
/*
   Negative range bounds default to the last frame
*/
		if(minframe<0){
			// Example: a page node with nodeStart 40 and nodeEnd 47 has frames 0..7, so -1 becomes
			// 7, and maxframe must then also be 7 or negative to pass the next check.
			minframe=(nodeEnd[desc[5]]-nodeStart[desc[5]]);
		}
		if(minframe>(nodeEnd[desc[5]]-nodeStart[desc[5]])) {
			System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc iMinFrame="+minframe+" Out of range");
			return false;
		}
		if(maxframe<0){
			maxframe=(nodeEnd[desc[5]]-nodeStart[desc[5]]);
		}
		// maxframe below minframe fails here, so a range always holds at least one frame.
		if(!(maxframe>=minframe && maxframe<=(nodeEnd[desc[5]]-nodeStart[desc[5]]))) {
			System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc iMaxFrame="+maxframe+" Out of range");
			return false;
		}
/*
  Start at the first frame, or at the last one when playing backwards
*/
		if(desc[11]>=0){
			// desc[4] is relative to the page node; desc[7] below turns it into an absolute node
			// index.
			desc[4]=(short)minframe;
		} else {
			desc[4]=(short)maxframe;
		}
		// first frame
		desc[8]=(short)(minframe+nodeStart[desc[5]]);
		// last frame
		desc[9]=(short)(maxframe+nodeStart[desc[5]]);
		// current frame
		desc[7]=(short)(nodeStart[desc[5]]+desc[4]);
/*
  Reset loop counter
*/
		desc[13]=0;
		return true;
	}




/* move to next animation frame
   at the end of the range stop, loop or bounce depending on the mode
*/
	public final boolean advanceFrame(short desc[]) {
		// Returns false when paused, when already stopped, when a one-shot run ends on this tick,
		// or in mode 0 once its frame time is up; otherwise true, including ticks that keep the
		// same frame.
		if (paused)
			return false; // no advance
		// Saturates so the short never wraps to a negative count.
		if(desc[12]<32767)
			desc[12]++;
		// A stopped descriptor still counts desc[12] but never changes frame.
		if(desc[13]<0) {
			return false;
		}
		// The tick counter rises before the compare, so a duration of 3 shows a frame for 3 calls
		// (desc[10] reaches 1, 2, then 3 and resets) and a duration of 1 or 0 changes frame on
		// every call.
		if((++desc[10])>=frameDurations[desc[7]-baseFrame]) {
			desc[10]=0;
			// Mode bits are tested on the signed value: after negation, -2 still has bit 2 and
			// loops, -1 and -3 have bit 1 and stop, -4 has neither and bounces.
			if(desc[11]>0){
				desc[7]++;
				if((desc[7])>desc[9]) {
					if((desc[11] & 0x1) != 0){
						// one shot: stop
						desc[7]=desc[9];
						// -1 makes later calls return early at the desc[13] check and makes
						// isSequenceDone report one-shot modes as finished.
						desc[13]=-1;
						return false;
					}

					if((desc[11] & 0x2) != 0) {
						// loop
						desc[7]=desc[8];
						if(desc[13]<32766) {
							// Loop wraps add 2 and bounce turns add 1, so isSequenceDone's desc[13]>>1
							// counts a full wrap or a there-and-back trip as one loop. With max
							// loops 3, loop mode finishes after 3 wraps and bounce mode after 6
							// turns.
							desc[13]+=2;
						}
					}else{
						// bounce
						desc[11]=(short)-desc[11];
						// Turning back one before the end frame avoids showing it twice: with
						// range 5..8, frame 8 is followed by 7. A one-frame range is clamped to
						// desc[8].
						desc[7]=(short)(desc[9]-1);
						if(desc[7]<desc[8])
							desc[7]=desc[8];
						if(desc[13]<32767) {
							desc[13]++;
						}
					}
				}
			}else{
				// The same three end cases as the forward branch, mirrored at the first frame.
				if(desc[11]<0){
					desc[7]--;
					if(desc[7]<desc[8]) {
						if((desc[11] & 0x1) != 0) {
							desc[7]=desc[8];
							desc[13]=-1;
							return false;
						}
						if((desc[11] & 0x2) != 0) {
							// A backward loop wraps from the first frame to the last.
							desc[7]=desc[9];
							if(desc[13]<32766) {
								desc[13]+=2;
							}
						}else{
							desc[11]=(short)-desc[11];
							// Backward bounce turns at the first frame and resumes one past it,
							// clamped to the range.
							desc[7]=(short)(desc[8]+1);
							if(desc[7]>desc[9])
								desc[7]=desc[9];
							if(desc[13] < 32767) {
								desc[13]++;
							}
						}
					}
				} else {
					// Mode 0 shows its current frame for one duration and then marks itself
					// stopped.
					desc[13] = -1;
					return false;
				}
			}
		}
		return true;
	}



/************************************************************************************
Draw Method
*************************************************************************************/
	public final void drawTiledImage(Graphics GC, int x, int y, int imageIndex, int srcX, int srcY, int width, int height, int countx, int county) {
		// Draws the width by height source window at srcX, srcY countx times across and county
		// times down, each tile clipped to its own cell. Example: x=10 and width 16 with countx 3
		// place tiles at x 10, 26 and 42.
		int startx=x;
		// The image loads before the null check, so a call with a null Graphics still loads the
		// image.
		if(!loadImage(imageIndex)) {
			return;
		}
		if(GC==null) {
			return;
		}
		for(int row=0; row < county; row++) {
			x=startx;
			for(int column=0;column<countx;column++) {
				// draw the image onto the graphics
				GC.setClip(clipX, clipY, clipWidth, clipHeight);
				GC.clipRect(x, y, width, height);
				// Offsetting by the source origin lands pixel srcX, srcY at the cell's corner; the
				// clip hides the rest of the image.
				GC.drawImage(images[imageIndex],x-srcX,y-srcY,Graphics.TOP | Graphics.LEFT);
				x+=width;
			}
		y+=height;
		}
	}

	/**
	 * The clip path depends on the clipRects flags, gridMode and the image index. In the plain
	 * case (all flags 0, gridMode off) the clip becomes exactly the cell, replacing the standard
	 * clip.
	 */
	public final void drawClippedImage(Graphics GC, int x, int y, int imageIndex, int srcX, int srcY, int width, int height) {

		if(!loadImage(imageIndex)) {
			return;
		}
		if(GC==null) {
			return;
		}
		// This narrowing only lasts on paths where no setClip follows, such as an image other than
		// 1 while clipRects[0][0] is set.
		GC.clipRect(x, y, width, height);
		// Each clipRects row holds an enable flag at 0 and x, y, width, height at 1..4. Image 1
		// gets extra clip handling, and image 59 draws only through clips.livesRect.
		if (clipRects[5][0]==0) {
			if (clipRects[0][0]==0) {
				if (!gridMode) {
					// setClip replaces the clip entirely, so the cell is not limited by
					// clipX..clipHeight here.
					GC.setClip(x, y, width, height);
				} else if (imageIndex!=1) {
					GC.setClip(clips.tileClipRect[1], clips.tileClipRect[2], clips.tileClipRect[3], clips.tileClipRect[4]);
				} else {
					GC.setClip(clipRects[3][1], clipRects[3][2], clipRects[3][3], clipRects[3][4]);
				}
			}
			// A set row 2 flag takes precedence for image 1 over the row 0 and row 3 rectangles.
			if (clipRects[2][0]==0) {
				if (clipRects[0][0]==1 && imageIndex==1) {
					GC.setClip(clipRects[0][1], clipRects[0][2], clipRects[0][3], clipRects[0][4]);
				}
			} else if (imageIndex==1) {
				GC.setClip(clipRects[2][1], clipRects[2][2], clipRects[2][3], clipRects[2][4]);
			}
			GC.drawImage(images[imageIndex],x-srcX,y-srcY,Graphics.TOP | Graphics.LEFT);

			// draw image 1 a second time through clip set 1
			if (clipRects[2][0]==0 && clipRects[0][0]==1 && imageIndex==1) {
				// Image 1 is drawn a second time within the row 1 rectangle, so it shows in two
				// regions.
				GC.setClip(clipRects[1][1], clipRects[1][2], clipRects[1][3], clipRects[1][4]);
				GC.drawImage(images[imageIndex],x-srcX,y-srcY,Graphics.TOP | Graphics.LEFT);
			}
			// Callers on this path never reach the clips-based drawing below.
			return;
		}
		// Reached only when clipRects[5][0] is set; every image except 59 draws through the tile
		// rectangle.
		if (imageIndex!=59) {
			GC.setClip(clips.tileClipRect[1], clips.tileClipRect[2], clips.tileClipRect[3], clips.tileClipRect[4]);
			GC.drawImage(images[imageIndex],x-srcX,y-srcY,Graphics.TOP | Graphics.LEFT);
		}
		// back layers
		if (imageIndex==1){
			// Image 1 is therefore drawn twice on this path, once per rectangle.
			GC.setClip(clips.livesRect[1], clips.livesRect[2], clips.livesRect[3], clips.livesRect[4]);
			GC.drawImage(images[imageIndex],x-srcX,y-srcY,Graphics.TOP | Graphics.LEFT);
		} else if (imageIndex==59){
			GC.setClip(clips.livesRect[1], clips.livesRect[2], clips.livesRect[3], clips.livesRect[4]);
			GC.drawImage(images[imageIndex],x-srcX,y-srcY,Graphics.TOP | Graphics.LEFT);
		}
	}

/* draws the current frame of the descriptor and moves to the next frame
*/
	public final void drawSequence(Graphics GC,short desc[]) {
		// desc[6] records the frame actually drawn, since advancing changes desc[7].
		drawFrameLayers(GC, desc, desc[0],desc[1], desc[7]);
		desc[6]=desc[7];
		// Advancing after drawing means the first call shows the start frame set by initDrawDesc;
		// the return value is ignored, and callers use isSequenceDone to detect the end.
		advanceFrame(desc);
	}
/*
 *
 *	utility methods to draw frames
 *
 */
	public final void fillColorRect(Graphics GC,int x, int y, int width, int height, int color) {
		if(GC==null) {
			System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
			return;
		}
		GC.setColor(color);
		GC.fillRect(x, y, width, height);
	}

	/**
	 * Fills bands lineheight rows tall, stepping each channel once per band, and needs lineheight
	 * above 0 for the loop to advance.
	 */
	public final void fillBandGradient(Graphics GC, int x, int y, int width, int height, int red, int green, int blue, int changered, int changegreen, int changeblue, int lineheight) {
		if(GC==null) {
			System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
			return;
		}
		// The narrowed clip stays on the Graphics after return until something resets it, such as
		// drawLayer outside grid mode.
		GC.clipRect(x, y, width, height);
		for(int ly=y; ly<y+height; ly+=lineheight) {
			// If any channel leaves 0..255 the color is not changed, so the band repeats the last
			// valid color while the channels keep stepping. Example: red 250 with change 4 gives
			// 250, 254, then 254 again at 258.
			if(!(red<0||green<0||blue<0||red>255||green>255||blue>255)) {
				GC.setColor(red, green, blue);
			}
			GC.fillRect(x, ly, width, lineheight);
			red+=changered;
			green+=changegreen;
			blue+=changeblue;
		}
	}

	public final void drawDiagonalHatch(Graphics GC, int x, int y, int width, int height, int color) {
		if(GC==null) {
			System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
			return;
		}
		GC.setColor(color);
		GC.clipRect(x, y, width, height);
		// Starting height pixels to the left lets 45-degree lines that enter through the left or bottom edge
		// still cover the box. Lines are 2 pixels apart.
		for(int diagonalX=x-height; diagonalX < x+width+height; diagonalX+=2) {
			// With x=0, width 10 and height 4, starts run -4, -2, ..., 12: nine lines, each from
			// (d, y) to (d+4, y+4).
			GC.drawLine(diagonalX, y, diagonalX+height, y+height);
		}
	}

	/**
	 * Draws rows from y while below y+height, every interval rows; interval must be positive.
	 * Example: height 10 and interval 3 draw rows y, y+3, y+6 and y+9.
	 */
	public final void drawHorizontalLines(Graphics GC, int x, int y, int width, int height, int color, int interval) {
		if(GC==null) {
			System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
			return;
		}
		GC.clipRect(x, y, width, height);
		int maxy=height+y;
		int maxx=width+x;
		GC.setColor(color);
		for(int ly=y; ly < maxy; ly+=interval) {
			GC.drawLine(x, ly, maxx, ly);
		}
	}

	/**
	 * Unlike fillBandGradient the channels are passed to setColor unchecked, and MIDP setColor
	 * rejects values outside 0..255 with IllegalArgumentException, so the start values plus every
	 * step must stay in range.
	 */
	public final void drawGradientHLines(Graphics GC, int x, int y, int width, int height, int red, int green, int blue, int changered, int changegreen, int changeblue, int lineheight) {
		if(GC==null) {
			System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
			return;
		}
		GC.clipRect(x, y, width, height);
		int maxy=height+y;
		int maxx=width+x;
		for(int ly=y; ly < maxy; ly+=lineheight) {
			GC.setColor(red, green, blue);
			GC.drawLine(x, ly, maxx, ly);
			red+=changered;
			green+=changegreen;
			blue+=changeblue;
		}
	}

	/**
	 * Vertical counterpart of drawHorizontalLines: columns from x while below x+width, every
	 * interval pixels.
	 */
	public final void drawVerticalLines(Graphics GC, int x, int y, int width, int height, int color, int interval) {
		if(GC == null) {
			System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
			return;
		}
		GC.clipRect(x, y, width, height);
		int maxy=height+y;
		int maxx=width+x;
		GC.setColor(color);
		for(int lx=x; lx < maxx; lx+=interval) {
			GC.drawLine(lx, y, lx, maxy);
		}
	}

	/**
	 * Vertical counterpart of drawGradientHLines, with the same channel range requirement.
	 */
	public final void drawGradientVLines(Graphics GC, int x, int y, int width, int height, int red, int green, int blue, int changered, int changegreen, int changeblue, int interval) {
		if(GC == null) {
			System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
			return;
		}
		GC.clipRect(x, y, width, height);
		int maxy=height+y;
		int maxx=width+x;
		for(int lx=x; lx < maxx; lx+=interval) {
			 GC.setColor(red, green, blue);
			 GC.drawLine(lx, y, lx, maxy);
			 red+=changered;
			 green+=changegreen;
			 blue+=changeblue;
		}
	}

	/**
	 * Draws text in color over a backdrop in backcolor. Bits 0-2 pick a direction from
	 * orientations, bit 3 doubles the step, and bits 4-7 choose one offset copy (0), two copies
	 * one pixel apart (0x10) or four copies around the text (0x20) per step; other values draw no
	 * backdrop.
	 */
	public final void drawRotatedText(Graphics GC, String text, int x, int y, int textangle, int globalzoom, int color, int backcolor, int anchor) {
		if(GC==null) {
			return;
		}
		int orientations[][]={{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1},{1,0}};
		int step[]={orientations[textangle&0x07][0],orientations[textangle&0x07][1]};
		// Taken before doubling, so the 0x10 style's second copy is always one pixel aside.
		int directionX=step[0];
		if((textangle&0x08)!=0) {
			step[0]=(step[0]<<1);
			step[1]=(step[1]<<1);
		}
		// Copies run from globalzoom steps out back to one step. Example: textangle 0 (direction
		// 1,1) with zoom 2 draws backcolor at (x+2,y+2) and (x+1,y+1), then the text in color at
		// (x,y). Zoom 0 or below draws no backdrop.
		int offsetX=globalzoom*step[0];
		int offsetY=globalzoom*step[1];
		int copies=globalzoom;
		GC.setColor(backcolor);
		while(copies > 0) {
			if((textangle&0xf0)==0) {
				GC.drawString(text, x + offsetX, y + offsetY, anchor );
			} else {
				if ((textangle&0xf0) == 0x10) {
					GC.drawString(text, x + offsetX, y + offsetY, anchor );
					GC.drawString(text, x + offsetX + directionX, y + offsetY, anchor );
				} else {
					if ((textangle&0xf0)==0x20) {
						GC.drawString(text, x - offsetX, y, anchor );
						GC.drawString(text, x, y - offsetY, anchor );
						GC.drawString(text, x + offsetX, y, anchor );
						GC.drawString(text, x, y + offsetY, anchor );
					}
				}
			}
			copies--;
			offsetY -= step[1];
			offsetX -= step[0];
		}
		GC.setColor(color);
		GC.drawString(text, x, y,anchor );
	}
	
	public final void drawTextLines(Graphics GC, String textLines[], int startx, int starty, int startline, int maxlines, int textangle, int globalzoom, int color, int backcolor, int anchor) {
		if(GC == null)
			return;
		if(textLines == null)
			return;
		if(maxlines <= 0) {
			maxlines=textLines.length;
		}
		for(int endLine=(startline+maxlines); (startline < endLine) && (startline < textLines.length); ++startline) {
			drawRotatedText(GC, textLines[startline], startx, starty, textangle, globalzoom, color, backcolor, anchor);
			starty+=GC.getFont().getHeight();
		}
	}

	/**
	 * Dispatches one layer record on its type. Links are followed recursively until a non-link
	 * record. Only type 6 is read through readValue, so only it can take fields from a split link;
	 * the other types compare the raw layer[0] and read their fields directly.
	 */
	public final void drawLayer(Graphics GC, short[] desc, int x, int y, short[] layer) {
		if(layer==null)
			return;
		if(layer[0]==0x400) { // link to another layer
			drawLayer(GC, desc, x, y, this.layers[layer[1]]);
			return;
		} else if(!(GC==null)) {
			if(!gridMode) { // keep a clip set from outside
				GC.setClip(clipX, clipY, clipWidth, clipHeight); // reset clip
			}
		}
		// Type 1: layer[1] image, [2],[3] offset, [4],[5] source origin, [6],[7] size.
		if(layer[0]==1) {
			x+=layer[2];
			y+=layer[3];
			short imageIndex = layer[1];
			drawClippedImage(GC, x, y, imageIndex,layer[4],layer[5],layer[6],layer[7]);
		} else if(layer[0]==2) {
				x+=layer[2];
				y+=layer[3];
			short imageIndex = layer[1];
			drawTiledImage(GC, x, y, imageIndex, layer[4],layer[5],layer[6],layer[7],layer[8],layer[9]);
		} else if(layer[0]==4) {
			/**
			*  text block if available
			*/
			short textTable = layer[1];
			short dx = layer[2];
			short dy = layer[3];
			short firstLine = layer[4];
			short maxLines = layer[5];
			short textangle = layer[6];
			short zoom = layer[7];
			short colorHigh = layer[8];
			short backcolorHigh = layer[9];
			short lowBytes = layer[10];
			// layer[10] holds the low bytes of both colors
			int color = (colorHigh << 8) + (lowBytes & 0xFF);
			// Each color is a 24-bit value: the short supplies the high two bytes and layer[10]
			// the low byte. Example: colorHigh=0x1234 and layer[10]=0xCD56 give foreground 0x123456 and
			// background (backcolorHigh<<8)+0xCD.
			int backcolor = (backcolorHigh << 8) + ((lowBytes & 0xFF00) >> 8);
			// A missing text table skips the layer instead of failing.
			if(texts == null || textTable >= texts.length) {
				return;
			}
			drawTextLines(GC, texts[textTable], x + dx, y + dy, firstLine, maxLines, textangle, zoom, color, backcolor, Graphics.TOP | Graphics.LEFT);
		} else if (layer[0]==5) { // layer types 5, 8 and 16 to 19 draw nothing
			return;
		} else if(GC==null) {
		 return;
		} else {
			if(layer[0]==16) {
				return;
			} else {
				if(layer[0]==17) {
					return;
				} else {
					if(layer[0]==18) {
						return;
					} else {
						if(layer[0]==19) {
							return;
						} else {
							// Type 6: filled rectangle at [1..4] with color ((field 5) << 8) +
							// field 6, e.g. 0x1234 and 0x56 give 0x123456.
							if(readValue(layer, 0)==6) {
								int rectX, rectY, rectWidth, rectHeight;
								if (!cropEnabled) {
									rectX = readValue(layer,1);
									rectY = readValue(layer,2);
									rectWidth = readValue(layer,3);
									rectHeight = readValue(layer,4);
								} else {
										 // Positive crop values shift x and y and replace width and
										 // height. Zero or negative ones leave the layer value.
										 rectX = crop[0] > 0 ? readValue(layer,1)+crop[0] : readValue(layer,1);
										 rectY = crop[1] > 0 ? readValue(layer,2)+crop[1] : readValue(layer,2);
										 rectWidth = crop[2] > 0 ? crop[2] : readValue(layer,3);
										 rectHeight =  crop[3] > 0 ? crop[3] : readValue(layer,4);
								}
								this.fillColorRect(GC,x+rectX, y+rectY,rectWidth,rectHeight,
									(((readValue(layer, 5) & 0xFFFF) << 8) + (readValue(layer, 6) & 0xFFFF)));
							} else {
								if(layer[0]==7) {
									// Each of [5],[6],[7] packs a start channel in the low byte
									// and a signed per-band step in the high byte: 0xFE10 starts
									// at 16 and steps by -2.
									fillBandGradient(GC, x + layer[1], y + layer[2], layer[3], layer[4],
									layer[5] & 0xFF, layer[6] & 0xFF, layer[7] & 0xFF,
									(byte)(layer[5] >> 8 & 0xFF), (byte)(layer[6] >> 8 & 0xFF), (byte)(layer[7] >> 8 & 0xFF), layer[8]);
								} else {
									if(layer[0]==8) {
										return;
									} else {
										if(layer[0]==9) {
											// Type 9 hatch; types 10 and 12 below use the same
											// (layer[5] << 8) + layer[6] color, with the line
											// interval in [7].
											drawDiagonalHatch(GC, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6]);
										} else {
											if(layer[0]==10) {
												drawHorizontalLines(GC, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6], layer[7]);
											} else {
												if(layer[0]==11) {
													// Type 11 uses the same channel packing as type 7,
													// with line spacing in [8]; type 13 does the same
													// for vertical lines. Any type not handled draws
													// nothing.
													drawGradientHLines(GC, x + layer[1], y + layer[2], layer[3], layer[4],
													layer[5] & 0xFF, layer[6] & 0xFF, layer[7] & 0xFF,
													(byte)(layer[5] >> 8 & 0xFF), (byte)(layer[6] >> 8 & 0xFF), (byte)(layer[7] >> 8 & 0xFF), layer[8]);
												} else {
													if(layer[0]==12) {
														drawVerticalLines(GC, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6], layer[7]);
													} else {
														if(layer[0]==13) {
															drawGradientVLines(GC, x + layer[1], y + layer[2], layer[3], layer[4], layer[5] & 0xFF, layer[6] & 0xFF, layer[7] & 0xFF,
															(byte)(layer[5] >> 8 & 0xFF), (byte)(layer[6] >> 8 & 0xFF), (byte)(layer[7] >> 8 & 0xFF),layer[8]);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Index 0 returns the type without its upper bits. A split index s in bits 10-15 sends indices
	 * s and above to layers[layer[s]] at the same index. Example: layer[0]=0x0C06 is type 6 with
	 * split 3, so fields 1 and 2 come from this record and 3 onward from the linked one.
	 */
	public final short readValue(short[] layer, int index) {
	 int split=0;
	 if(layer==null) {
				System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData Layer is null");
				return 0;
	 }
	 if(layer[0]==0x400) {
		 return readValue(layers[layer[1]],index);
		} else if(index==0) {
		 return (short)(layer[0]&0x3ff);
		} else if((split=(layer[0]&0xfc00)>>10)!=0 && index>=split) {
		 // values from this index on come from a linked layer
		 return readValue(layers[layer[split]],index);
		} else if(layer.length>index) {
			return layer[index];
		} else {
			System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData iIndex out of range, iIndex = "+index);
			for(int i=0; i<layer.length; ++i) {
				System.out.println("\tLayer["+i+"] = "+layer[i]);
			}
			// Out-of-range reads log the whole record and yield 0, so the drawing goes on with 0
			// in place of the value.
			return 0;
		}
	}
/*
 *	mode 0 is always finished
 *	one shot modes (bit 1) finish once stopped
 *	other modes finish after the max loop count, if one is set
 */
	public static final boolean isSequenceDone(short[] desc) {
	 if(desc[11]==0){
	 return true;
	} else if((desc[11]&1)!=0) {
	 if(desc[13]<0) {
		 return true;
	} else {
	  return false;
	}
	} else {
	 if(desc[14]>0) {
		// Example: max loops 2 in loop mode finishes once desc[13] reaches 4. advanceFrame never
		// reads desc[14], so the sequence keeps running after this reports true.
		if((desc[13]>>1)>=desc[14]) {
		 return true;
		} else {
		 return false;
	  }
	} else {
	 return false; // loop forever forwards or backwards
	}
	 }
	}

	/**
	 * imageFiles must be set; images that fail to load are logged and left null for a later retry.
	 */
	public final void preloadAll() {
		for(int i=0; i<this.imageFiles.length; i++)
		  loadImage(i);
	}

	/**
	 * Returns a ready descriptor or null on a bad node, page or frame range. startFrame is handed
	 * to initDrawDesc as its page argument.
	 */
	public final short[] createSequence(int x, int y, int node, int startFrame, int mode, int minFrame, int maxFrame, int maxLoops) {
	 short[] desc;
		(desc=new short[15])[0]=(short)x;
		desc[1]=(short)y;
		desc[2]=(short)node;
		// -1 means no frame has been drawn yet.
		desc[6]=-1;
		if(node < 0 || node >= this.nodeEnd.length) {
			System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc -> iNode Out of Range iNode="+node);
			return null;
		}
 	if(!initDrawDesc(desc,startFrame,mode,minFrame,maxFrame,maxLoops)) {
	 return null;
	 } else {
	  return desc;
	}
}

public final short[] getRecord(int anim, int variation, int frame, int layerIndex) {
	 // Three levels of nodeStart (animation, variation, frame), then the layerIndex offset, give
	 // a layer index. Only one link is followed.
	 layerIndex=this.nodeStart[this.nodeStart[this.nodeStart[anim]+variation]+frame]+layerIndex;
	 short[] ref;
	 // follow a link to another layer
	 if((ref=this.layers[layerIndex])[0]==0x400) {
	  return this.layers[ref[1]];
	} else {
	 return ref;
	}
	}

	// number of entries in the node
public final int getRecordCount(int anim, int variation, int frame) {
	 // Example: a frame node with nodeStart 20 and nodeEnd 23 has 4 layers.
	 frame=this.nodeStart[this.nodeStart[anim]+variation]+frame;
	 return this.nodeEnd[frame]-this.nodeStart[frame]+1;
	}

public final void draw(Graphics GC, short[] desc, int x, int y, int node, int variation, int frame) {
	// Resolves animation and variation to a frame node and draws all its layers; desc is not
	// advanced.
	drawFrameLayers(GC, desc, x, y,this.nodeStart[this.nodeStart[node]+variation]+frame);
}

public final void drawPart(Graphics GC, short[] desc, int x, int y, int node, int variation, int frame, int layerIndex) {
	 // Draws one layer of the frame; links are followed by drawLayer.
	 layerIndex=this.nodeStart[this.nodeStart[this.nodeStart[node]+variation]+frame]+layerIndex;
	 drawLayer(GC, desc, x, y,this.layers[layerIndex]);
	}

	public final void drawFrameLayers(Graphics GC, short desc[], int x, int y, int frame) {
	 // Inclusive range in stored order, so later layers paint over earlier ones.
	 for(int layerIndex=this.nodeStart[frame]; layerIndex<=this.nodeEnd[frame]; ++layerIndex) {
	  drawLayer(GC, desc, x, y,this.layers[layerIndex]);
	 }
	}

	/**
	 * Reads a DataInputStream (big-endian) stream: a short chunk count, then per chunk a type byte
	 * and its data. Returns true only if every chunk reads without exception; sections read before
	 * a failure stay assigned. A type byte outside 1..6 consumes no data, so the next byte is read
	 * as the following chunk's type.
	 */
	public final boolean loadAnimation(String filename) {
		boolean success;
		success = false;
		InputStream in;
		in = getClass().getResourceAsStream(filename);
		DataInputStream inputStream = null;
		try  {
			int count;
			inputStream = new DataInputStream(in);
			for(short chunkCount = inputStream.readShort(); chunkCount > 0; --chunkCount) {
				byte dataType;
				if(!((dataType=inputStream.readByte())==1)) {
				} else {
					// Type 1: short count, then per name a short length and one byte per
					// character.
					count = inputStream.readShort();
					this.imageFiles = new String[count];
					this.images = new Image[count];
					for(int i=0; i < count; ++i) {
						this.imageFiles[i] = "";
						for(short nameLength=inputStream.readShort(); nameLength > 0; --nameLength) {
							this.imageFiles[i] = (this.imageFiles[i])+((char)inputStream.readByte());
						}
					this.imageFiles[i] = ("/png/")+(this.imageFiles[i]);
					}
				}
				// text blocks
				if(dataType==2) {
					// Type 2: short table count, then per table a short line count and that many
					// UTF strings.
					count = inputStream.readShort();
					this.texts = new String[count][];
					for(int i=0; i < count; ++i) {
						short stringCount = inputStream.readShort();
						this.texts[i] = new String[stringCount];
						for(int j=0;j < stringCount; ++j) {
							this.texts[i][j] = inputStream.readUTF();
						}
					}
				}
				// node start and end tables
					if(dataType==3) {
					 count = inputStream.readShort();
					 this.nodeStart=new short[count];
					 for(int i=0; i<count; i++) {
					  this.nodeStart[i]=inputStream.readShort();
					 }
					 count=inputStream.readShort();
					 this.nodeEnd=new short[count];
					 for(int i=0; i<count; i++) {
					  this.nodeEnd[i]=inputStream.readShort();
					 }
					 // first frame index, subtracted when looking up frame durations
					 this.baseFrame = this.nodeStart[this.nodeStart[0]];
					}
					// durations
					if(dataType==4) {
             this.frameDurations = new byte[inputStream.readShort()];
             inputStream.readFully(this.frameDurations);
          }
          // aux data
          if (dataType==5) {
           this.auxData = new byte[inputStream.readShort()];
           inputStream.readFully(this.auxData);
          }
          // layers
          if(dataType==6) {
            count = inputStream.readShort();
            this.layers = new short[count][];
            for(int layerId=0; layerId < count; ++layerId) {
              short layerLength;
              // Null records are skipped by drawLayer and drawFrameLayers.
              if((layerLength=inputStream.readShort())>0) {
                this.layers[layerId]=new short[layerLength];
                for(int offset=0; offset < layerLength; ++offset) {
                  this.layers[layerId][offset]=inputStream.readShort();
                }
              }
            }
          }
        }
						success=true;
      }catch(Exception e) {
        System.out.println("ERROR: In JavaPhoneAnimation.LoadImage -> LoadAni File FileName = "+filename);
      } finally {
        try {
          // Close errors are ignored; the result depends only on whether every chunk was read.
          inputStream.close();
        } catch(Exception e) {
        }
      }
      return success;
    }

// Image stuff

		public final boolean loadImage(int imageIndex) {
    // Each failing condition is logged separately before returning false.
    if(this.images==null || imageIndex<0 || imageIndex>=this.images.length || this.imageFiles==null || imageIndex>=this.imageFiles.length) {
		 System.out.println("ERROR: In JavaPhoneAnimation.LoadImage >> ");
     if(this.images==null) {
      System.out.println("m_Image == null");
    }
      if(this.imageFiles==null) {
      System.out.println("m_ImageFileName == null");
    }
       if(this.images!=null && (imageIndex<0 || imageIndex>=this.images.length)) {
      System.out.println("iIndex out of m_Image Range("+this.images.length+") iIndex="+imageIndex);
    }
     if(this.imageFiles!=null && (imageIndex<0 || imageIndex>=this.imageFiles.length)) {
      System.out.println("iIndex out of m_ImageFileName Range("+this.imageFiles.length+") iIndex="+imageIndex);
    }
     return false;
	 } else {
      if(this.images[imageIndex]!=null) {
      return true;
    } else {
     try {
      // On failure the slot stays null, so the next call tries to load the file again.
      this.images[imageIndex]=Image.createImage(this.imageFiles[imageIndex]);
      } catch(Exception e) {
     System.out.println("ERROR: In JavaPhoneAnimation.LoadImage -> LoadImage "+this.imageFiles[imageIndex]+" Fail");
			}
      if(this.images[imageIndex]!=null) {
			return true;
			}
    return false;
  }
 }
}

/**
 * Only images are cleared; every table stays, and loadImage reloads each image on its next draw.
 */
public final void freeResources() {
    if(this.images==null) {
     System.out.println("ERROR: In JavaPhoneAnimation.FreeImage -> m_Image == null");
		} else {
     for(int i=0; i<this.images.length; ++i) {
      this.images[i]=null;
    }
  }
 }

}
