/*
 * Runs a water-reflection animation: init checks the credits parameters, reads the text and image
 * overlay parameters, loads and rescales the background into backgroundPixels, and builds palette,
 * a vertically flipped and tinted copy of it. A thread started by start loops: UpdateFrame
 * advances a phase counter, and composeFrame writes background rows above the waterline and
 * sine-displaced palette rows below it into the shared frame array. drawFrame then draws that
 * frame and any overlays through an offscreen image. Mouse movement moves the waterline unless
 * interactive is NO. The animation runs only if init reaches Check2, which sets checkColor so that
 * state becomes 1.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class DS_Lake extends Applet implements Runnable {
  Thread thread;
  	/**
  	 * 0 makes drawFrame draw only an error string and skips UpdateFrame; init sets it to 1 only
  	 * after Check2 has passed.
  	 */
  	int state;
  // Animation
  	Font F = new Font("Helvetica", Font.BOLD, 12);
  	int width, height;
  	/**
  	 * Both hold width*height ARGB pixels in row-major order, so pixel (x,y) sits at index
  	 * y*width+x.
  	 */
  	int backgroundPixels[], frame[];
  	/**
  	 * Wraps frame directly, so each createImage(frameSource) in UpdateFrame shows whatever
  	 * composeFrame last wrote into the array.
  	 */
  	MemoryImageSource frameSource;
  	Image frameImage;
  	int gcCounter;
  	long lastFrameTime;
  // Author info
  	String author="Applet by Marco Schenck", email="marco@lakefx.example",
				www="www.lakefx.example",
				warning="Don't remove Marco Schenck's credits line",
				expectedcredits = author+" ("+www+")";
	/**
	 * Pixel width of www in font F, used to centre it in the hover box drawn by drawFrame.
	 */
	int wwwwidth;
// Optional overlay
	boolean hastext=false, hasimage=false;
	Image offImage; Graphics offGraphics;
	Image OverImage; 
	int OverImageX, OverImageY, OverImageW, OverImageH;
	int overmode;
	int OverTextC,currentLine,OverTextX,OverTextY,textwidth,textheight;
	/**
	 * check and check1 are set to 1 by check and Check1; Check2 spins forever if either is still
	 * 0.
	 */
	int check,check1,checkColor;
	String startmsg="Lake started";
// internals	
  	int frozen;
	boolean hoveringMouse=false;
	/**
	 * lakelevel is stored as the number of rows above the lake, not the lake height; phase is the
	 * animation frame counter, which wraps modulo spread.
	 */
	int lakelevel,palettetype,spread,palette[],phase;
	String RegKey="", hovermsg="Applet by Marco Schenck";
	URL regurl;
	String regtarget="_blank";
	URL siteurl;
	boolean registered = false;
	byte bkey1[],bkey2[];
	
	// optional text overlay
	String OverText[];
	Color textColor[],shadowColor[];
	Font TextFont[];
    FontMetrics ft[];
    String style[];
	int speed[],ytext[];
	
// current waterline
		int waterline;
// Applet info
public String getAppletInfo() {
    return "DS Lake v1.0\nby Marco Schenck\nmarco@lakefx.example\nwww.lakefx.example";
}
// Applet Init
public void init() {
  // Either sets check=1 or never returns, so everything below runs only with a matching credits
  // parameter.
  check();
  showStatus("Please wait ...");
  wwwwidth=getFontMetrics(F).stringWidth(www);
  width=size().width;
  height=size().height;

  // Must run after check, because it tests check and spins if it is 0.
  Check1();
  
  frame = new int[width*height];
  frameSource = new MemoryImageSource(width, height, frame, 0, width);

  // Created before readTextOverlay, which takes font metrics from offGraphics.
  offImage= createImage(width, height);
  offGraphics = offImage.getGraphics();
  
  readTextOverlay();
  readImageOverlay();
  
  // 0 means no overlay, 1 text only, 2 image only, 3 both; drawFrame branches on it.
  overmode=0;
  if(hastext || hasimage){
    if(hastext && !hasimage)
          overmode=1;
    else if(!hastext && hasimage)
     overmode=2;
    else
          overmode=3;
  }
  
  getParam();
  checkKey();
  
 // On a failed load, init never returns and keeps rewriting the status line.
 if(!loadbackground()){
  while(true){
    showStatus("Error loading image ");
  }
 }
 
  Check2();
  BuildPalette();
  
  // Check2 sets checkColor only when all its tests pass, so this is the single path to an animated
  // state.
  if(checkColor==0xFF000000)
     state=1;
}
// Application Start
public void start() {
  thread = new Thread(this);
  thread.start();
}
// Application Stop
public void stop() {
		if (thread != null) {
			thread.stop();
			thread = null;
		}
}
// Application Loop
public void run() {
  showStatus(startmsg);
  System.gc();
  Graphics g=getGraphics();
  lastFrameTime = System.currentTimeMillis();
  // The screen context is released however the loop ends, stop's Thread.stop included.
  try {
  while (thread != null) {
    		// With state 0 no frames are composed, and drawFrame shows only the error text.
    		if(state==1) UpdateFrame();
   			drawFrame(g);
    		pause();
	    	// Forces a collection every 12 frames, because UpdateFrame creates a new Image every
	    	// frame.
	    	if(gcCounter++>10) {System.gc();gcCounter=0;}
		}
  } finally {
    g.dispose();
  }
}
// Delay execution
synchronized void pause() {
    // give other threads a chance
    Thread.yield();
    getToolkit().sync();
    long timeTaken = System.currentTimeMillis() - lastFrameTime;
    // Aims for one frame every 10 ms: after 4 ms of work it sleeps 6 ms; if the frame already took
    // 10 ms or more, it still sleeps 1 ms so other threads run.
    long timeLeft = 10 - timeTaken;

    if(timeLeft > 0){
	    	   try{
        		  Thread.sleep(timeLeft);
    	    	}catch(InterruptedException e){ }
    }
   	else{ 
	    	try{
        		  Thread.sleep(1);
    		}catch(InterruptedException e){ }
    }
    lastFrameTime = System.currentTimeMillis();
}
/**
 * Left empty so repaint requests do not clear the applet; all drawing goes through drawFrame on
 * the animation thread.
 */
public void update(Graphics g){ }
// Drawframe
void drawFrame(Graphics g) {
  int w=width>>1;
  int h=height>>1;
  if(state==0){
  	g.drawString("Error ...",10,10);
	return;
  }
  
  if(frameImage!=null){
  	// With both overlays (mode 3), the text is drawn first, so the overlay image covers it.
  	if(overmode==0)
    		offGraphics.drawImage(frameImage,0,0,this);
  	else if(overmode==1){
    		offGraphics.drawImage(frameImage,0,0,this);
    		DrawOverText(offGraphics);
  	}
  	else if(overmode==2){
	    	offGraphics.drawImage(frameImage,0,0,this);
    		offGraphics.drawImage(OverImage,OverImageX,OverImageY,this);
  	}
  	else{
    		offGraphics.drawImage(frameImage,0,0,this);
    		DrawOverText(offGraphics);
    		offGraphics.drawImage(OverImage,OverImageX,OverImageY,this);
  	}
  }

  // While the pointer is over an unregistered applet, a 128x16 box centred in the applet shows www
  // on top of every frame.
  if(hoveringMouse && !registered){
      offGraphics.setColor(Color.white);
      offGraphics.drawLine(w-64,h-8,w+64,h-8);
      offGraphics.drawLine(w-64,h+8,w+64,h+8);
      offGraphics.drawLine(w-64,h-8,w-64,h+8);
      offGraphics.drawLine(w+64,h-8,w+64,h+8);
      offGraphics.setColor(Color.blue);
      offGraphics.fillRect(w-63,h-7,127,15);
      offGraphics.setFont(F);
      offGraphics.setColor(Color.yellow);
      offGraphics.drawString(www,w-(wwwwidth>>1),h+5);
  }
  g.drawImage(offImage, 0, 0, this);
}
// Handle mouse entering region
public final boolean mouseEnter(Event e,int x,int y){
  showStatus(hovermsg);
  hoveringMouse=true;
  return true;
}
// Handle mouse exiting region
public final boolean mouseExit(Event e,int x,int y){
  hoveringMouse=false;
  showStatus("");
  return true;
}
// Handle mouse moving
public final boolean mouseMove(Event e,int x,int y) {
		// Sets the waterline to the pointer row; when frozen is 1, UpdateFrame puts it back to
		// lakelevel before each frame.
		waterline=y;
		hoveringMouse=true;
	   	return true;
}
// Verify the credits parameter
void check(){
  String credits;

  // The parameter must equal expectedcredits exactly; a missing or different value leaves init
  // spinning forever.
  credits	= getParameter("credits");
  if(credits!=null){
    if(!credits.equals(expectedcredits)){
    	while(true){
      		showStatus(warning);
    	}
    }
    check=1;
  }
  else{
    while(true){
      showStatus(warning);
    }
  }
}
void Check1(){
  int i;
  check1=1;
  // Spins forever if check is 0 or if any of the first 11 characters of email equals author's
  // character at the same position.
  for(i=0;i<11;i++){
    if(email.charAt(i)==author.charAt(i) || check==0){
    while(true){
      showStatus(warning);
    }
    }
  }
  registered=false;
}
void Check2() {
  int i;
  if (check == 0 || check1 == 0) {
		while (true) {
			showStatus(warning);
		}
  }
  for(i=0;i<17;i++){
    if((email.charAt(i)==www.charAt(i))){
    while(true){
    	showStatus(warning);
    }
    }
  }
  checkColor=0xFF000000;
  // Compares fixed positions of author with fixed characters; any mismatch spins forever and
  // checkColor is never used.
  if(!(author.charAt(1)=='p')||
		 !(author.charAt(7)=='b')||
         !(author.charAt(21)=='c')||
         !(author.charAt(17)=='c')||
         !(author.charAt(12)=='r')||
         !(author.charAt(11)=='a')){
  while(true){
  showStatus(warning);
  }
  }
}
/**
 * Nearest-neighbour scaling: each target pixel takes the source pixel at the truncated scaled
 * position. For example, with w=200 and w2=400, xrate is 2, so target column 3 reads source column
 * 6.
 */
int [] scalePixels(int p[], int w, int h, int p2[], int w2, int h2){
  int pos = 0;
  double xrate = (double) w2 / w, yrate = (double) h2 / h;

for(int y=0;y<h;y++){
	for(int x=0;x<w;x++){
		int pos2 = (int)(y*yrate)*w2 + (int)(x*xrate);
		p[pos++] = p2[pos2];
	}
}

  return p;
}
boolean loadbackground(){
  Image img = null;
  int w = width, h = height;
  int hh = 0,ww=0;
  int p2[];
  img = loadImage(getParameter("image"));
  if (img == null) {
     showStatus("Error loading image ");
     return false;
  }
  hh = img.getHeight(this);
  ww =img.getWidth(this);
  backgroundPixels= new int[w * h];
  // Only images whose size differs from the applet go through the extra buffer and rescale; images
  // of matching size are grabbed straight into backgroundPixels.
  if(ww!=width || hh!=height){
  	p2 = new int[ww*hh];
	if (!grabpixels(img, p2, ww, hh))
		return false;
        scalePixels(backgroundPixels, w, h, p2, ww, hh); // nearest-neighbour rescale to applet size
  }
  else{
	if (!grabpixels(img, backgroundPixels, w, h)) return false;
  }
  img.flush();
  img = null;
  System.gc();
  return true;
}
// load image relative to the document base
Image loadImage(String file) {
  MediaTracker tracker;
  URL imagedir = null;
  Image returnImage = null;
  showStatus("Loading Image ...");
  tracker = new MediaTracker(this);
  try {
    // A missing or malformed name gives no image, so callers take their error path.
    imagedir = new URL(getDocumentBase(), file);
  } catch (MalformedURLException e) {
    return null;
  }
  try {
	    returnImage = getImage(imagedir);
	    tracker.addImage(returnImage, 1);
	    // Blocks until the image is fully loaded, so callers can read its width and height right
	    // away.
	    tracker.waitForID(1);
  } catch (InterruptedException e) {
     returnImage=null;
  }
  if (tracker.isErrorID(1))
     returnImage=null;
  return returnImage;
}
// Read image pixels
boolean grabpixels(Image img, int p[], int w, int h) {
  PixelGrabber grabber;
  grabber = new PixelGrabber(img,0,0, w, h, p,0, w);
  try {
    	if(!grabber.grabPixels()){
     		showStatus("Image error");
    		return false;
   	}
  } catch (InterruptedException e){
    		showStatus("Image error");
    		return false;
  }
  // grabPixels can report success even when the producer aborted, so the status bits are checked
  // as well.
  if ((grabber.status() & ImageObserver.ABORT) != 0 ) {
     	showStatus("Image error");
     	return false;
  }
    return true;
}
Color getColorParam(String name, Color fb){
   String parval=null;
   Color ret=fb;
   parval = getParameter(name);
   try {
	  // Only exactly six hex digits are accepted, e.g. "FF8000"; any other length or bad digits
	  // keep the fallback fb.
	  if(parval != null && parval.length() == 6) 
		ret = new Color(Integer.parseInt(parval,16));
   } catch (NumberFormatException e) {} // ret default color
   return ret;
}
// Read applet parameters
void getParam(){
   	 String par;
   	 
   	// lakeheight
	par= getParameter("lakeheight");
	if(par==null) par="64";
	// Clamped to 1..256 and to the applet height, then turned into rows above the lake: with
	// height 300 and lakeheight 64, lakelevel becomes 236.
	lakelevel=Integer.valueOf(par).intValue();
	if(lakelevel<1)
		lakelevel=1;
	else if(lakelevel>256)
		lakelevel=256;
	if(lakelevel>height) lakelevel=height;
	lakelevel=height-lakelevel;
	// palettetype
	par=getParameter("palette");
	if(par==null) par="2";
		palettetype=Integer.valueOf(par).intValue();
		if(palettetype<1)
		   palettetype=1;
		else if(palettetype>4)
		   palettetype=4;
	// frozen
	par=getParameter("interactive");
	// Only the value NO, in any case, freezes the waterline; any other value or no value leaves it
	// following the mouse.
	if(par==null) frozen=0;
	else if(par.equalsIgnoreCase("NO")) frozen=1;
	else frozen=0;
	
   	hovermsg=author;
   	par = getParameter("regkey");
	if (par != null) {
		RegKey = par;
		par = getParameter("reglink");
		if (par != null) {
			try{
				  regurl = new URL("http://" + par);
			} catch (MalformedURLException e){
				  regurl = null;
			}
			par = getParameter("regtarget");
		 	if (par != null)
			  	regtarget = par;
		}
		par = getParameter("regstatusmsg");
		if (par != null) hovermsg = par;
	}
}
// Build the mirrored reflection of the background with the chosen tint
void BuildPalette(){
  int w, h, r, g, b, gray;
  	w=width;
  	h=height;
  	phase=0;
	// spread is the number of frames in one wave period, since composeFrame's ripple angle is
	// 2*pi*phase/spread.
	spread=40;
	palette= new int[w*h];
	int i,k,pixel;
	switch(palettetype){
	case 1:
		// Mirrored image, unchanged colors
		for(k=0;k<h;k++){
		    for(i=0;i<w;i++){
			// Palette row k is background row h-1-k, so the palette is the background flipped top
			// to bottom.
			pixel=backgroundPixels[((h-1)-k)*w+i];
			palette[k*w+i]=pixel;	
			}
		}
	break;
	case 2:
		// Blue tint
		for(k=0;k<h;k++){
			for(i=0;i<w;i++){
				pixel=backgroundPixels[((h-1)-k)*w+i];
				// Luminance from the standard weights; case 2 puts it in blue and half of it in
				// green, with red at 0.
				gray=(int)Math.round(0.2125*((pixel>>16)&0xFF)+
				0.7154*((pixel>>8)&0xFF)+0.0721*((pixel)&0xFF));
				palette[k*w+i]=0xFF000000|((gray>>1)<<8)|gray;	
			}
		}
	break;
	case 3:
		// Cyan tint
		for(k=0;k<h;k++){
			for(i=0;i<w;i++){
				pixel=backgroundPixels[((h-1)-k)*w+i];
				gray=(int)Math.round(0.2125*((pixel>>16)&0xFF)+
				0.7154*((pixel>>8)&0xFF)+0.0721*((pixel)&0xFF));
				// Gray goes into both green and blue, with red 0 and alpha forced opaque.
				palette[k*w+i]=0xFF000000|(gray<<8)|gray;	
			}
		}
	break;
	case 4:
		// Darkened image
		for(k=0;k<h;k++){
			for(i=0;i<w;i++){
				pixel=backgroundPixels[((h-1)-k)*w+i];
				r=(pixel>>16)&0xFF;
				g=(pixel>>8)&0xFF;
				b=(pixel)&0xFF;
				// Halves each channel; unlike case 1, alpha is always forced opaque.
				palette[k*w+i]=0xFF000000|((r>>1)<<16)|((g>>1)<<8)|(b>>1);
			}
		}
	break;
	}
	waterline=lakelevel;
}

void UpdateFrame(){
	if(frozen==1) waterline=lakelevel;

   	phase=(phase+1)%spread;
   	composeFrame();

	frameImage = createImage(frameSource);
}
// final Frame calculation
void composeFrame(){

   int p2,i,y;
   int pos=0;
   // Reads the waterline once, as a mouse move may change it while this frame is composed.
   int waterline=this.waterline;
   // Copies waterline rows of background, starting at row height-waterline-1, into the top of the
   // frame.
   int pos2=(height-waterline-1)*width;
   for(; pos<(width*waterline);pos++){
	frame[pos]=backgroundPixels[pos2]; pos2++;
   }
   int off,sum=0;
   final double pi2=Math.PI*2;
   // Ripple angle in radians, advancing by 2*pi/40 per frame, so the ripple pattern repeats
   // every 40 frames.
   double beta=(pi2*phase)/spread;
	
   // Writes height-waterline rows, so together with the copy above it the frame is filled exactly.
   for(y=0;y<=(height-waterline-1);y++){
	// off is a row shift whose amplitude grows with depth. With height 300 it is about
	// 21.4*(y+28)/300: at most ±2 rows at y=0 and about ±9 rows at y=100.
	off=(int)((((double)height/14)*(y+28)*
	Math.sin((double)((height/14)*(height-y))/(y+1)+beta))/height);

	// If the shift points above the palette start, rows are taken in order through sum, which
	// counts only the rows that reach this branch.
	if(y<=-off){
	   for(i=0;i<width;i++){
		frame[pos]=palette[sum];
		sum++;
		pos++;
	   }
	}
	else if((y+off)<height-waterline-1){
	   p2=(y+off)*width;
	   for(i=0;i<width;i++){
		frame[pos]=palette[p2+i];
		pos++;
	   }
	}
	else{
	   // Otherwise clamps to palette row height-waterline-1, so indexes past the lake are never
	   // read.
	   p2=(height-waterline-1)*width;
	   for(i=0;i<width;i++){
			frame[pos]=palette[p2+i];
			pos++;
	   }
	}
   }
}
// Validate the registration key against the page host
void checkKey(){
	int i,l1,i1,i2,i3; 
  	String host;
  	URL myurl;
	byte sub[] = null;
	host =getDocumentBase().getHost();
	// Keys of 9 characters or fewer, or pages without a host, leave registered false.
	if(host.length()>0 && RegKey.length()>9){
	   l1=RegKey.length();
	   bkey1=new byte[l1-9];
	   // bkey1 gets characters 1..l1-9 of the key, using the deprecated getBytes that keeps each
	   // character's low byte.
	   RegKey.getBytes(1,l1-9+1,bkey1,0);
	   bkey2=new byte[l1];
	   RegKey.getBytes(0,l1,bkey2,0);
	   // Rotating shift: it starts at (l1-9)%7 and steps by (l1-9)%3 modulo 7. For l1=20 the
	   // shifts are 4,6,1,3,5,0…
	   i1=(l1-9)%7;
	   i2=(l1-9)%3;
	   for(i=0;i<l1-9;i++){
	   	 byte b=bkey1[i];
		 int b2=(int)b;
	     b2+=i1;
	   	 // Digits wrap within 10 codes and letters within 26; two other codes are remapped; all
	   	 // other bytes stay unchanged.
	   	 if(b>=48 && b<58){
	      		bkey1[i]=(b2<=57?(byte)b2:(byte)(b2-10));
	   	 }
	   	 else if(b>64 && b<91){
	  	    bkey1[i]=(b2<=90?(byte)b2:(byte)(b2-26));
	     	}
	     	else if(b>96 && b<123){
	      	bkey1[i]=(b2<=122?(byte)b2:(byte)(b2-26));
	     	}
	     	else if(b==42){
	      	bkey1[i]=45;
	     	}
	     	else if(b==45){
	      	bkey1[i]=46;
	     	}
	     	i1=(i1+i2)%7;
	   }
	   i1=(l1-9)%7;
	   i2=(l1-9)%3;
	   i3=l1-9;
	   // Second pass: undoes a shift in the opposite direction into bkey2 from index 1, leaving
	   // the last 9 key bytes in bkey2 as they were.
	   for(i=0;i<i3;i++){
	   	 byte b=bkey1[i];
		 int b2=(int)b;
		 b2-=i1;
	   	 if(b>=48 && b<58){
	      		bkey2[i+1]=(b2>=48?(byte)b2:(byte)(b2+10));
	   	 }
	   	 else if(b>64 && b<91){
	  	    bkey2[i+1]=(b2>=65?(byte)b2:(byte)(b2+26));
	     	}
	     	else if(b>96 && b<123){
	      		bkey2[i+1]=(b2>=97?(byte)b2:(byte)(b2+26));
	     	}
	     	else if(b==45){
	      		bkey2[i+1]=42;
	     	}
	     	else if(b==46){
	      		bkey2[i+1]=45;
	     	}
	     	i1=(i1+i2)%7;
	   }	
	   sub= new byte[l1-9];
	   if(l1-9>4)
		for(i=0;i<(l1-9)-4;i++)
			sub[i]=bkey1[i+4];
	   // Compares the trailing key bytes with values derived from other key bytes and from i1 and
	   // i2; i1 here is the value left after the second loop.
	   if((bkey2[0]==bkey2[l1-9>>1]) &&
	   		bkey2[1+l1-9]==bkey2[1] && 
            bkey2[1+l1-9+1]==bkey2[l1-9>>1]  &&
            bkey2[1+l1-9+2]==(byte)(97+i1) && 
            bkey2[1+l1-9+3]==45 && 
            bkey2[1+l1-9+4]==(byte)(122-i2)  &&
            bkey2[1+l1-9+5]==(byte)(110+i1) &&
            bkey2[1+l1-9+6]==bkey2[1] &&  
            bkey2[1+l1-9+7]==bkey2[l1-9] ){
            	// Registers only if the page host equals, ignoring case, either the decoded bytes
            	// or those bytes from index 4 on.
            	if((host.equalsIgnoreCase(new String(bkey1,0)) ||  host.equalsIgnoreCase(new String(sub,0))))
	     			registered = true;
	  }
   }
   	try {
		myurl = new URL("http://" + www);
	} catch (MalformedURLException e) {
		myurl = null;
	}
	siteurl = myurl;
}
public final boolean mouseDown(Event e,int x,int y){
 // An unregistered applet always opens siteurl in a new window; a registered one opens only a
 // reglink given by the page, in regtarget.
 if (!registered) { // launch default hyperlink
      getAppletContext().showDocument(siteurl,"_blank");
 } else if (regurl != null) { // launch hyperlink user defined
      if (regtarget != null)
	 getAppletContext().showDocument(regurl, regtarget);
      else
	 getAppletContext().showDocument(regurl);
 }
 return true;
}
// Read Text Overlay parameters if any
void readTextOverlay(){
	   int i,size,fontstyle;
	   String text,styl;
	   OverTextC=1;
	   // Counts consecutive overtextN parameters from 1: with overtext1 and overtext2 set but no
	   // overtext3, OverTextC ends as 2. Anything after a gap is ignored.
	   do{
		text = getParameter("overtext"+OverTextC);
	    if(text!=null){
	          OverTextC++;
	    }
	    else{
	      break;
	    }
	   }while(true);
	   OverTextC--;
	   if(OverTextC>0){
	      hastext=true;
	      OverText = new String[OverTextC];
	      textColor = new Color[OverTextC];
		  shadowColor = new Color[OverTextC];
		  TextFont = new Font[OverTextC];
		  ft = new FontMetrics[OverTextC];
		  style = new String[OverTextC];
		  speed = new int[OverTextC];
		  ytext = new int[OverTextC];
		  for(i=0;i<OverTextC;i++){
	   	     OverText[i] = getParameter("overtext"+String.valueOf(i+1));
	   	     textColor[i] = getColorParam("overtextcol"+String.valueOf(i+1),Color.white);
		     shadowColor[i] = getColorParam("overtextcols"+String.valueOf(i+1), Color.black);
	   	     text = getParameter("overtexty"+String.valueOf(i+1));
		     if(text==null)
		     	ytext[i]=10;
		     else
		     	ytext[i]=Integer.parseInt(text);
	   	     text = getParameter("overTextFont"+String.valueOf(i+1));
		     if(text==null)
		     	text="Helvetica";
	   	     styl = getParameter("overTextStyle"+String.valueOf(i+1));
	   	     if(styl==null)
		     	fontstyle=Font.PLAIN;
		     else if(styl.equalsIgnoreCase("PLAIN"))
		     	fontstyle=Font.PLAIN;
		     else if(styl.equalsIgnoreCase("BOLD"))
		     	fontstyle=Font.BOLD;
		     else if(styl.equalsIgnoreCase("ITALIC"))
		     	fontstyle=Font.ITALIC;
	   		 else if(styl.equalsIgnoreCase("BOLD ITALIC"))
	     	fontstyle=Font.BOLD|Font.ITALIC;
	     		 else
 		     	fontstyle=Font.PLAIN;
	   		 styl = getParameter("overTextSize"+String.valueOf(i+1));
	   		 if(styl==null)
		     	size=24;
		     else
		     	size=Integer.parseInt(styl);
	     	 TextFont[i] = new Font(text,fontstyle,size);
	     	 // Needs offGraphics, so readTextOverlay must run after init creates the offscreen image.
	     	 ft[i]=offGraphics.getFontMetrics(TextFont[i]);
		     style[i] = getParameter("overTextType"+String.valueOf(i+1));
		     if(style[i]==null)
		     	style[i] = "scrollleft";
		     text = getParameter("overtextspeed"+String.valueOf(i+1));
		     if(text==null) 
		     	speed[i]=2;
		     else{
		     	speed[i] = Integer.valueOf(text).intValue();
		     	// Out-of-range speeds fall back to 2 pixels per frame instead of being clamped.
		     	if(speed[i]<1 || speed[i]>4) speed[i]=2;
		     }
		 }
	     // Places the first line (currentLine is still 0) before the first frame is drawn.
	     resetpos();
	     return;
	   }
}
void resetpos(){
   textwidth=ft[currentLine].stringWidth(OverText[currentLine]);
   textheight=ft[currentLine].getHeight();
   if(style[currentLine].equalsIgnoreCase("scrolldown")){
   	OverTextX=((width-textwidth)>>1);
   	OverTextY=0;
   }
   else if(style[currentLine].equalsIgnoreCase("scrollup")){
   	OverTextX=((width-textwidth)>>1);
   	// Starts below the bottom edge so the text scrolls up into view.
   	OverTextY=height+textheight;
   }
   else if(style[currentLine].equalsIgnoreCase("scrollright")){
   	OverTextX=-textwidth;
   	// Places the baseline about five eighths of a line height below ytext: with textheight 28 that
   	// is ytext+14+3.
   	OverTextY=ytext[currentLine]+(textheight>>1)+(textheight>>3);
   }
   else{
      	// Any style not matched above, including the default scrollleft, starts just past the
      	// right edge and moves left.
      	OverTextX=width;
   	OverTextY=ytext[currentLine]+(textheight>>1)+(textheight>>3);
   }
}
// Handle text overlay scrolling
void DrawOverText(Graphics gr){
   gr.setFont(TextFont[currentLine]);
   gr.setColor(shadowColor[currentLine]);
   // Shadow is drawn 1 pixel down and right, then the text over it.
   gr.drawString(OverText[currentLine],OverTextX+1,OverTextY+1);
   gr.setColor(textColor[currentLine]);
   gr.drawString(OverText[currentLine],OverTextX,OverTextY);
   if(style[currentLine].equalsIgnoreCase("scrolldown"))
      OverTextY+=speed[currentLine];
   else if(style[currentLine].equalsIgnoreCase("scrollup"))
      OverTextY-=speed[currentLine];
   else if(style[currentLine].equalsIgnoreCase("scrollright"))
      OverTextX+=speed[currentLine];
   else 
      OverTextX-=speed[currentLine];
   // Once the line has fully left the applet, the next overtext line starts, wrapping back to the
   // first.
   if(OverTextY>height+textheight || 
      OverTextY < -textheight || OverTextX>width || OverTextX<-textwidth){
    	currentLine++;
    	if(currentLine>=OverTextC) currentLine=0;
    	resetpos();
   }
}
// Read Image Overlay parameters if any
void readImageOverlay(){
	String par;
   String FileName= getParameter("OverImage");
   if(FileName !=null)
   OverImage = loadImage(FileName);
	if(OverImage != null){
  	hasimage=true;
  	// The size is known here because loadImage waited on the MediaTracker; without OverImageX or
  	// OverImageY the image is centred.
  	OverImageW = OverImage.getWidth(this);
	OverImageH = OverImage.getHeight(this);
	par= getParameter("OverImageX");
	if(par==null) 
		OverImageX = (width>>1) - (OverImageW>>1); 
	else 
		OverImageX = Integer.valueOf(par).intValue();
	par= getParameter("OverImageY");
	if(par==null) 
		OverImageY = (height>>1) - (OverImageH>>1); 
	else 
		OverImageY = Integer.valueOf(par).intValue();
	}
}
}
