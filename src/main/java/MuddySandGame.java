/*
 * Runs a falling-sand simulation in which every pixel of the window is a material, identified only
 * by its exact colour. Each draw call does three things. It pens material with the mouse. It then
 * runs the chosen number of steps: particles, top spigots, then a bottom-up pass through update
 * and pset over the pixels array, where per-colour rules move or change pixels through neighbour
 * lookups. Last, it redraws the bottom menu. The colour fields and menu arrays are set by initVar
 * on the first draw and read by nearly every method. Saving writes a six-number header plus one
 * value per pixel; loading at another resolution writes loadingfile.ini and restarts, so that
 * setup picks the file up.
 */
import fullscreen.FullScreen;

import java.awt.FileDialog;
import java.io.File;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;

public class MuddySandGame  extends PApplet {

/**
 * Full-screen helper; setup creates it and sets it to the window size, and the menu and the q key
 * enter or leave full screen through it.
 */
FullScreen fs;
/**
 * Holds a save: four menu indices, width, height, then one value per pixel in screen order.
 */
int[] savearray;
/**
 * swidth and sheight are the window size read from the ini files; twidth and theight are copies
 * that setup and initVar compare with the actual size.
 */
int speedsd = 0, twidth = 800, theight = 600, swidth, sheight;
/**
 * mousewasreleased is set by mouseReleased and cleared at the end of every draw, so a menu choice
 * reacts once per release. runsimulation is the number of steps per frame, with 0 pausing. HEIGHT
 * is the first row of the menu strip; the play area is above it.
 */
int mousewasreleased = 0, runsimulation = 1, HEIGHT = 0;
boolean first = true;
/**
 * isloading is 1 only when setup found a pending restart load; runcount counts the steps done in
 * the current frame.
 */
int isloading = 0, extensionindex = 0, runcount;
/**
 * Frames left before the status line returns to its default text; it is decremented once per
 * drawmenu call.
 */
int consoletimer;
String loadingfilepath = "";
boolean isfscreen; 


/**
 * Mouse state of the previous frame, stored after drawmenu so that menu clicks act only on the
 * frame a press starts.
 */
boolean pmousePressed =false;
// a particle has a position and a velocity
Particle[] particles;
// pen_type is an index that indicates which resource the pen draws
int pen_type = 0;
// resource-text are names of text and colors to be used for the resources
String[] resource_text;
int[] resource_color;
// an array of menu-text is defined here so the code can be looped through 
// instead of looping through every case one at a time
String[] menu_text;
/**
 * menu_values[k] lists the choices for menu entry k, and menu_count[k] is the index of the chosen
 * one, so the live value is menu_values[k][menu_count[k]].
 */
int[][] menu_values;
int[] menu_count;
// menu_text2 holds the save/load/fullscreen entries and the status line
String[] menu_text2 ;
/**
 * These colours are set in initVar, and pset switches on the same values written as literals, so a
 * colour change must be made in both places.
 */
int SAND_COLOR;
int MUD_COLOR;
int SANDMK_COLOR;
int WATER_COLOR;
int FIRE_COLOR;
int WALL_COLOR;
int PLANT_COLOR;
int PLANTG_COLOR;
int SPOUT_COLOR;
int TORCH_COLOR;

int WELL_COLOR;
int NITRO_COLOR;
int NAPA_COLOR;
int GUNP_COLOR;
int CONC_COLOR;
int CONCT_COLOR;
int C4_COLOR;
int ICE_COLOR;
int CERA_COLOR; 
int CERA2_COLOR;
int OIL_COLOR;
int SALT_WATER_COLOR; 
int SALT_COLOR; 
int SALTMK_COLOR;
int PLANTMK_COLOR;
int NITROMK_COLOR;
int NAPAMK_COLOR;
int GUNPMK_COLOR;
int C4MK_COLOR;
int ICEMK_COLOR;
int CERAMK_COLOR;
int FLASH_COLOR;
/**
 * Empty space; it is opaque black, and update never passes it to pset.
 */
int BLANK;
/**
 * Temporary marker colour used only while floodSearch runs; it must differ from every material
 * colour.
 */
int ARBIT;
int speeds = 0;

/**
 * Picks the window size first. If loadingfile.ini holds exactly three lines (path, width, height)
 * left by a restart, those values are used and a load is queued. Otherwise the size comes from
 * settings.ini, which is created at 800x600 when missing. Then it sets the frame rate, full-screen
 * helper, icon, title and menu top.
 */
public void setup()
{	
        String[] loadtemp = loadStrings("loadingfile.ini");
        if(loadtemp != null && loadtemp.length == 3)
        {
          loadingfilepath = loadtemp[0];
          swidth = parseInt(loadtemp[1]);
          sheight = parseInt(loadtemp[2]);
          size(swidth, sheight);
          isloading = 1;
          // Overwrites the file with the two lines that split gives for " . ", so the next start
          // sees two lines rather than three and falls back to settings.ini.
          saveStrings("loadingfile.ini", split(" . ", '.'));
        }
        else
        {
          
          if(loadStrings("settings.ini") == null)
          {
            // Writes the four tokens one per line, so indices 1 and 3 hold the width and height
            // numbers read below.
            saveStrings("settings.ini", split("[WIDTH] 800 [HEIGHT] 600", ' '));
          } 
          String[] settings = loadStrings("settings.ini");
          // With fewer than four lines the size falls back to 800x600.
          if(settings.length >=4)
          {
            swidth = parseInt(settings[1]);
            sheight = parseInt(settings[3]);
          }
          else
          {
            swidth = 800;
            sheight = 600;
          }
          size(swidth, sheight);
        }
        
        // Thirty frames per second, so the 300-frame status timer shows a message for about ten
        // seconds.
        frameRate(30);
        // Material is drawn in its exact colours; anti-aliased edges would be pixels no rule knows.
        noSmooth();
    loop();
    
    fs = new FullScreen(this);  

  fs.setShortcutsEnabled( true );
  
  fs.setResolution( swidth, sheight );
  
  // 16x16 window icon drawn as a single thick vertical stroke.
  PGraphics iconImage = createGraphics( 16, 16, JAVA2D );
  
  iconImage.beginDraw();
  
  iconImage.noStroke();
  iconImage.fill(0xff55AAFF);
  iconImage.fill(0xffFFEE22);
  iconImage.stroke(0xffFFEE22);
  iconImage.strokeWeight(3);
  iconImage.line(6,6,6,12);
  iconImage.endDraw();
  
  frame.setIconImage( iconImage.image );
  frame.setTitle("Muddy Sand Game");
  
      // The bottom 90 pixel rows form the menu; at height 600 the play area is rows 0 to 509. The
      // rows below HEIGHT also give the downward neighbour lookups a valid row to read.
      HEIGHT = height - 90;
      twidth = swidth;
      theight = sheight;
      // wait until the window has the requested size
      while (twidth != width || theight != height) ;
}

// define Particle class 

class Particle {
  /**
   * Velocity in pixels per frame, added to the position on each draw; only type 0 gets a nonzero
   * value.
   */
  float xvel;
  float yvel;
  int strokecolor;
  int fillcolor;
  int xpos;
  int ypos;
  /**
   * Stroke weight for sparks or ellipse diameter for blasts; the particle frees itself once this
   * reaches 0.
   */
  int psize;
  /**
   * Frames drawn so far; it drives the gravity and shrink schedules.
   */
  int count = 0;
  /**
   * Inactive particles are free slots; explosion, doC4 and doGunpowder take the first one they
   * find.
   */
  boolean active;
  /**
   * 0 is a flying spark, 1 a gunpowder blast and 3 a C4 blast; type 2 is turned into 1 in
   * initiate.
   */
  int type;
  // create a method called initiate() to initialize the particle at position i
  public void initiate(int i, int init_type){
    type = init_type;
    xpos = i % width;
    ypos = i / width;
    active = true;
    
    switch(init_type){
    case 0:
      strokecolor=FIRE_COLOR;
      fillcolor=FIRE_COLOR;
      // Speed 5 to 15 in a random direction.
      float vel = 5 + random(0, 10);
      float ran = random(0, TWO_PI);
      // initiate an explosion that is offset from the central (x,y) location
      xvel = vel * cos(ran);
      yvel = vel * sin(ran);
      // Truncation gives a starting stroke weight of 2 to 8.
      psize = (int)( 1+random(1, 8) );    
      break;
    case 1:
      strokecolor=FIRE_COLOR;
      fillcolor=FIRE_COLOR;
      // Lets size the gunpowder ellipse by the number of gunpowder pixels
      // that are touching each other
      // Size is the shorter of the horizontal and vertical gunpowder runs through i, times 4 to 8.
      psize = (int) (min( compoundHor( i, pixels[i] ), compoundVer( i, pixels[i] ) ) * random(4, 8));
      xvel = 0;
      yvel = 0;
      break;
    case 2: 
      strokecolor=FIRE_COLOR;
      fillcolor=FIRE_COLOR;
      // Lets make the gunpowder size by the number of gunpowder pixels
      // that are touching each other
      psize = (int) (min(compoundHor(i, pixels[i]), compoundVer(i, pixels[i])) * random(4, 16));
      xvel = 0;
      yvel = 0;
      type = 1; 
      break;
    case 3:    
      strokecolor=FIRE_COLOR;
      fillcolor=FIRE_COLOR;
      // Find the size of the c4 space 
      // A brief explanation of how flood search works: there is a flood 
      // replace technique where one searches out the array in each cardinal
      // direction for a true value, and then once found, the process repeats.
      // It looks very much like the paint bucket tool from Photoshop/MS Paint
      int fsearch = floodSearch( i, C4_COLOR );
      // large c4 region
      if ( fsearch > 64 ) {
        psize = (int) (fsearch / random( 6, 12 ));
      }
      // small c4 region
      else {
        psize = (int) (fsearch*random( 1, 3 ));
      }
    
      xvel = 0;
      yvel = 0;
    break;
  }
} 
  /**
   * The particle is drawn onto the screen in fire colour before loadPixels in the same step, so
   * what it paints becomes fire pixels for the rules.
   */
  public void drawParticle(){ 
    if(active){
      // update the particle's position based upon the x and y velocity
    xpos = (int)( xpos + xvel );
    ypos = (int)( ypos + yvel );
    // initialize the stroke and fill color
    stroke(strokecolor);
    fill(fillcolor);
    count++;
    // switch case for explosion types
    switch(type){
    case 0:
      strokeWeight(psize);
      // draw explosions as a line along the current velocity
      line(xpos - xvel, ypos - yvel, xpos, ypos);
      // Gravity grows over time: yvel gains 4.9 at frame 15, 9.8 at frame 30, and so on.
      if(count%15==0){
        yvel = yvel + 4.9f * (count / 15);
      }
      if(count%5==0){
        // Shrinks by 1.5 with truncation every 5 frames: 8 becomes 5, 3, 2, 1, 0, so the spark
        // dies at frame 25.
        psize = (int)(psize/ 1.5f);
      }
      break;
    case 1:
      strokeWeight(1);
      ellipseMode(CENTER);
      ellipse(xpos, ypos, psize, psize);
      if(count%5==0){
        // Halving every 5 frames: 40 becomes 20, 10, 5, 2, 1, 0, so the blast ends at frame 30.
        psize = psize / 2;
      }
      break;
    case 3:
      strokeWeight(1);
      ellipseMode(CENTER);
      ellipse(xpos, ypos, psize, psize);
      if(count%3==0){
        // Thirds every 3 frames: 60 becomes 20, 6, 2, 0, so a C4 blast ends at frame 12.
        psize = psize / 3;
      }
      break;
    }
    // change stroke weight back to 1 else the screen will be consumed
    // with red circles that have a large radius
    strokeWeight(1);
    // deativate the particle if size equals zero 
    if (psize == 0){
      active = false;
    }
  }
  }
}

// Sets the stroke and fill to the spawner color of the selected resource

public void particle_spawn_color() {
    
    // The first match wins. WALL and ERASER have no spawner here, so the stroke stays the wall
    // colour that draw set just before calling this.
    if (resource_color[pen_type] == SAND_COLOR){
        stroke(SANDMK_COLOR);
        fill(SANDMK_COLOR);
    } else if(resource_color[pen_type] == OIL_COLOR){
        stroke(WELL_COLOR);
        fill(WELL_COLOR);
    } else if(resource_color[pen_type] == WATER_COLOR){
        stroke(SPOUT_COLOR);
        fill(SPOUT_COLOR);
    } else if(resource_color[pen_type] == FIRE_COLOR){
        stroke(TORCH_COLOR);
        fill(TORCH_COLOR);
    } else if(resource_color[pen_type] == CONC_COLOR){
        stroke(CONCT_COLOR);
        fill(CONCT_COLOR);
    } else if(resource_color[pen_type] == SALT_COLOR){
        stroke(SALTMK_COLOR);
        fill(SALTMK_COLOR);
    } else if(resource_color[pen_type] == PLANT_COLOR){
        stroke(PLANTMK_COLOR);
        fill(PLANTMK_COLOR);
    } else if(resource_color[pen_type] == NITRO_COLOR){
        stroke(NITROMK_COLOR);
        fill(NITROMK_COLOR);
    } else if(resource_color[pen_type] == NAPA_COLOR){
        stroke(NAPAMK_COLOR);
        fill(NAPAMK_COLOR);
    } else if(resource_color[pen_type] == GUNP_COLOR){
        stroke(GUNPMK_COLOR);
        fill(GUNPMK_COLOR);
    } else if(resource_color[pen_type] == C4_COLOR){
        stroke(C4MK_COLOR);
        fill(C4MK_COLOR);
    } else if(resource_color[pen_type] == ICE_COLOR){
        stroke(ICEMK_COLOR);
        fill(ICEMK_COLOR);
    } else if(resource_color[pen_type] == CERA_COLOR){
        stroke(CERAMK_COLOR);
        fill(CERAMK_COLOR);
    }
  }

/**
 * Turns pixels into codes, adds the header and writes one number per line to a file named from the
 * current month name, day, year and time; Processing writes names ending in .gz gzip-compressed.
 */
public void savegame(){
    int year = year();
    int day = day();
    int second = second();
    int minute = minute();
    int hour = hour();
    int month = month();
    String monthday = "Month";
    if(month == 1){              //IF-ELSEIF Statement to add the month's name
        monthday = "January";
    } else if( month == 2){
        monthday = "February";
    } else if( month == 3){
      monthday = "March";
    } else if( month == 4){
      monthday = "April";
    } else if( month == 5){
        monthday = "May";
    } else if( month == 6){
      monthday = "June";
    } else if( month == 7){
      monthday = "July";
    } else if( month == 8){
        monthday = "August";
    } else if( month == 9){
      monthday = "Septembar";
    } else if( month == 10){
      monthday = "October";
    } else if( month == 11){
        monthday = "November";
    } else if( month == 12){
        monthday = "December";
    }
    // Each pixel whose decimal text equals one of the eight listed values becomes a code 0 to 7;
    // any other pixel keeps its colour value.
    savearray = pixels;
    arrayCopy(pixels, savearray);
    
    // each color has a number assigned to it when it's saved
    for(int i=0; i<pixels.length; i++){
      // black is 0
      if(match(str(pixels[i]), "-16777216") != null){savearray[i] = 0;}
      // "-8355712" = "WALL" is 1
      else if(match(str(pixels[i]), "-8355712") != null){savearray[i] = 1;}
      // "-12829636" = dark grey is 2
      else if(match(str(pixels[i]), "-12829636") != null){savearray[i] = 2;}
      // "-14627808" = "PLANT" is 3
      else if(match(str(pixels[i]), "-14627808") != null){savearray[i] = 3;}
      // "-1127296" = "SAND" is 4
      else if(match(str(pixels[i]), "-1127296") != null){savearray[i] = 4;}
      // "-11523542" = "OIL" is 5
      else if(match(str(pixels[i]), "-11523542") != null){savearray[i] = 5;}
      // "-9395969" = water spout is 6
      else if(match(str(pixels[i]), "-9395969") != null){savearray[i] = 6;}
      // "-1127287" = sand spout is 7
      else if(match(str(pixels[i]), "-1127287") != null){savearray[i] = 7;}
    }
    
    // Reverse, append and reverse again put the six values in front: index 0 is menu_count[4], 1
    // to 3 are menu_count[3] down to [1], 4 is the width and 5 the height.
    savearray = reverse( savearray );
    savearray = append( savearray, sheight );
    savearray = append( savearray, swidth );
    savearray = append( savearray, menu_count[1] );
    savearray = append( savearray, menu_count[2] );
    savearray = append( savearray, menu_count[3] );
    savearray = append( savearray, menu_count[4] );
    
    savearray = reverse( savearray );
    saveStrings( monthday+"_"+day+",_"+year+"-"+hour+"-"+minute+"-"+second+".sandmsave.gz", str(savearray) );
    key = 0;
    println("Game " + monthday+"_"+day+",_"+year+"-"+hour+"-"+minute+"-"+second+".sandmsave.gz" + " Saved");
    menu_text2[3] = "    Game "+monthday+"_"+day+",_"+year+"-"+hour+"-"+minute+"-"+second+".sandmsave.gz" + " Saved";
    // Status line shows the saved name for 300 frames.
    consoletimer=300;
  }
                  
  
/**
 * A null or empty path opens the file dialog; otherwise the given path is loaded, as on a restart.
 */
public void loadgame(String savePath)
{
          key = 0;
          mousePressed = false;
          int exiting = 0;
          String selectedFile;
          if(savePath==null || savePath=="")
          {
            selectedFile = selectInput();
          }
          else
          {
            selectedFile = savePath;
          }
          if( selectedFile == null ) {
            isloading = 0;
          } else
          {
            // Only names containing .sandmsave.gz or .sandmsave past position 0 are loaded; any
            // other choice does nothing.
            extensionindex = selectedFile.indexOf(".sandmsave.gz");
            if(extensionindex <=0)
            {
              extensionindex = selectedFile.indexOf(".sandmsave");
            }
            if(extensionindex > 0)
            {
              // One integer per line, header first.
              savearray = parseInt(loadStrings( selectedFile ));
              
              // Pixel arrays only fit at the saved size. So it writes the path, width and height
              // as three lines for setup to read, launches the program's executable and exits.
              if(savearray[4] != swidth || savearray[5] != sheight)
              {
                saveStrings("loadingfile.ini", split(selectedFile+"<"+savearray[4]+"<"+savearray[5], '<'));
                open( "MuddySandGame.exe" );
                exit();
                // the game is restarted with the saved resolution and loads the file then
                exiting = 1;
              }
              if(exiting != 1){
              
                // Starts at 6 to skip the header. The separate ifs cannot map a value twice,
                // because each colour written has full alpha and is negative, so it never equals a
                // later code. Values outside 0 to 7 are raw colours and stay as they are.
                for(int im=6; im<savearray.length; im++){
                  // black is 0
                  if(savearray[im] == 0){savearray[im] = BLANK;}
                  // "-8355712" = "WALL" is 1
                  if(savearray[im] == 1){savearray[im] = WALL_COLOR;}
                  // "-12829636" = dark grey is 2
                  if(savearray[im] == 2){savearray[im] = 0xff3C3C3C;}
                  // "-14627808" = "PLANT" is 3
                  if(savearray[im] == 3){savearray[im] = PLANT_COLOR;}
                  // "-1127296" = "SAND" is 4
                  if(savearray[im] == 4){savearray[im] = SAND_COLOR;}
                  // "-11523542" = "OIL" is 5
                  if(savearray[im] == 5){savearray[im] = OIL_COLOR;}
                  // "-9395969" = water spout is 6
                  if(savearray[im] == 6){savearray[im] = SPOUT_COLOR;}
                  // "-1127287" = sand spout is 7 
                  if(savearray[im] == 7){savearray[im] = SANDMK_COLOR;}
                }
                
                // Header indices 0 to 3 go back to menus 4 down to 1, mirroring savegame.
                menu_count[4] = savearray[0];
                menu_count[3] = savearray[1];
                menu_count[2] = savearray[2];
                menu_count[1] = savearray[3];
                
                // Dropping six values from the end of the reversed array removes the header from
                // the front, leaving width*height values that match pixels.
                savearray = reverse(savearray);
                savearray = shorten(savearray);
                savearray = shorten(savearray);
                savearray = shorten(savearray);
                savearray = shorten(savearray);
                savearray = shorten(savearray);
                savearray = shorten(savearray);
                savearray = reverse(savearray);
                // at this point we're reloading the saved game
                for(int im=0; im<particles.length; im++){
                  particles[im].active = false;
                }
                // The restored array replaces the whole screen, menu strip included, until
                // drawmenu redraws the strip.
                loadPixels();
                arrayCopy(savearray, pixels);
                updatePixels();
                println("Game " + selectedFile + " Loaded");
              }
            }
            
          }
}

// Shows a file chooser over the game's window and returns the chosen file's full path, or null
// when cancelled.
public String selectInput()
{
  // The dialog is modal, so this blocks the draw thread until it closes.
  FileDialog dialog = new FileDialog(frame, "Load Game", FileDialog.LOAD);
  // start in the folder the saves are written to
  dialog.setDirectory(sketchPath);
  dialog.setVisible(true);
  // getFile is null when the dialog was cancelled.
  if(dialog.getFile() == null) return null;
  return new File(dialog.getDirectory(), dialog.getFile()).getAbsolutePath();
}

public void togglefullscreen()
{
  mousePressed = false;
  if(isfscreen)
    {
      fs.leave();
      isfscreen=false;
    }
    else
    {
      // this line makes the entire game go into fullscreen mode
      fs.enter();
      isfscreen=true;
    }
}

/**
 * The first call initialises state, clears the screen and handles a pending restart load. Every
 * call then pens, runs runsimulation steps, draws the menu and border, and checks for quit.
 */
public void draw()
{
    // We initialize the variables on the first call to draw
    if(first)
    {
      // we are initializing the variables on the first draw call
      initVar();
      // Fills the whole window with BLANK so every pixel starts as empty space.
      fill(BLANK);
      rect(0, 0, width, height);
      PFont f = loadFont("RotisSanSer-Bold.vlw.gz");
      textFont(f, 16);

    
      // Runs after initVar, because loadgame needs the colour fields and the particles.
      if(isloading ==1 )
      {
        loadgame(loadingfilepath);
      }
      drawmenu();
      // Do not fall into this case a second time.
      first = false;
    }
    // Copies the GameSpeed value into runsimulation; each value in menu_values[5] has a branch.
    // For example index 3 gives 4 steps per frame, and 0 skips particles, spigots and updates.
    if(menu_values[5][menu_count[5]]==0)
    {
      runsimulation = 0;
    } 
    else if(menu_values[5][menu_count[5]]==1)
    {
      runsimulation = 1;
    }
    else if(menu_values[5][menu_count[5]]==2)
    {
      runsimulation = 2;
    }
    else if(menu_values[5][menu_count[5]]==4)
    {
      runsimulation = 4;
    }
    else if(menu_values[5][menu_count[5]]==8)
    {
      runsimulation = 8;
    }
    else if(menu_values[5][menu_count[5]]==16)
    {
      runsimulation = 16;
    }
  // Draw with the pen in the play area
  if(mousePressed && mouseY<HEIGHT) {
    // Left button draws the resource, right button its spawner, and any other button keeps this
    // wall colour.
    stroke(WALL_COLOR);
    fill(WALL_COLOR);
    if(mouseButton == LEFT)
    {
      stroke(resource_color[pen_type]);
      fill(resource_color[pen_type]); 
    }
    else if(mouseButton == RIGHT)
    {
     particle_spawn_color();  
    }
    // Stroke width is twice the pen value; the starting index 1 gives value 2 and weight 4.
    strokeWeight(2*menu_values[0][menu_count[0]]); // Default
    line(pmouseX, pmouseY, mouseX, mouseY);
    strokeWeight(1);
  }
  // Run the simulation steps for this frame: particles, top spigots and the pixel update
  runcount = 0;
  // Each pass is one step. Drawing must come before loadPixels, because updatePixels would
  // otherwise overwrite it with the pixels array.
  while(runsimulation > runcount)
  {
    for(int j=0;j<particles.length;j++){
      particles[j].drawParticle();
    }
    
    // Slots 1 to 4 place the sand, water, salt and oil spigots; the width is 5 times the menu
    // value, so value 0 emits nothing.
    spigot(SAND_COLOR, 5*menu_values[1][menu_count[1]], 25, 10, width, 1);
    
    spigot(WATER_COLOR, 5*menu_values[2][menu_count[2]], 25, 10, width, 2);
    
    spigot(SALT_COLOR, 5*menu_values[3][menu_count[3]], 25, 10, width, 3);
    
    spigot(OIL_COLOR, 5*menu_values[4][menu_count[4]], 25, 10, width, 4);
    
      // loadPixels copies the screen, including this step's particles and spigot dots, into
      // pixels; update changes them there, and updatePixels writes them back.
      loadPixels();
    update();
      updatePixels();
      runcount++;
  }
  drawmenu();
  
  
          // Stored after drawmenu, so drawmenu always compares against the previous frame.
          pmousePressed = mousePressed;
  
  // Completely redraw the screen border:
  stroke(60, 120, 200);
  // The blue one-pixel columns at the left and right match no material, so no rule moves anything
  // into them.
  strokeWeight(1);
  rect(0, 0, 1, height);
  rect(width-1, 0, width-1, height);
  
  // Clears the release flag so a tool is chosen only on the frame of release.
  mousewasreleased = 0;
  // q or Q quits, leaving full screen first.
  if ((key == 'q')||(key == 'Q')){
    if(isfscreen)
    {
      fs.leave();
      isfscreen=false;
    }
    exit();
  }
}

/**
 * Processing calls this on release; drawmenu reads the flag during the next draw.
 */
public void mouseReleased()
{
  mousewasreleased = 1;
}


/**
 * Lays items out in columns of five 16-pixel rows, starting at HEIGHT+5. Resources take 80-pixel
 * columns; menu entries and menu_text2 continue in 90-pixel columns from pos2. It also handles
 * hover, selection and button clicks.
 */
public void drawmenu(){
  int pos = 0;
  fill(60, 60, 60);
  // Draw base menu box
  stroke(60, 120, 200);
  rect(0, HEIGHT, width, height - HEIGHT);
  // Counts down the status message and restores the default text when it reaches 0.
  if(consoletimer > 0)
  {
    consoletimer--;
    if(consoletimer == 0)
    {
      menu_text2[3] = "    A Game Over Games Productions Mind Control Device";
    }
  }
  // simple for loop to draw the text of the different tools in the toolbox
  for(int v=0; v < resource_text.length; v++){
    fill(resource_color[v]);
    textSize(16);
    // Item 7 lands in column 1 (x 80), row 2.
    text(resource_text[v], (pos/5) * 80, HEIGHT+5 +(pos%5)*16+16); // Displays the name on screen
    pos++;
  }

  // With 15 resources, three columns give pos2 = 3*80 + 80 = 320.
  int pos2 = (pos/5) * 80 + 80;
  pos = 0;
  // pos keeps counting into menu_text2, so with six menu entries Save, Load and Fullscreen fall in
  // the second column, rows 1 to 3. That matches the fixed click boxes at x 422 to 493.
  for(int v=0; v < menu_text.length; v++){
    fill(0xffFFFF80);
    textSize(16);
    // Shows the label followed by the current value, such as SAND: x1.
    text(menu_text[v]+""+menu_values[v][menu_count[v]], pos2 + (pos/5) * 90, HEIGHT+5 + (pos%5)*16+16); // Displays the name on screen
    pos++;
  }
  for(int v=0; v < menu_text2.length; v++){
    fill(0xffFFFF80);
    textSize(16);
    text(menu_text2[v], pos2 + (pos/5) * 90, HEIGHT+5 +(pos%5)*16+16); // Displays the name on screen
    pos++;
  }
  
  // allow for selection in the toolboxk and make the selection process interactive(mouse hovering)
  if(overRect(0, HEIGHT+5, resource_text.length/5*80, 80, mouseX, mouseY ))
  {
      // Column times 5 plus row: mouse (170, HEIGHT+40) gives 2*5 + 35/16 = 12, CONCRETE.
      int selected = (mouseX/80)*5+((mouseY-(HEIGHT+5))/16);
      if(selected<resource_text.length)
      {
        fill(BLANK);
        noStroke();
        rect((selected/5) * 80, HEIGHT+5 +(selected%5)*16, 80, 16);
        // The pen changes only on the frame the button is released; hovering just highlights.
        if(mousewasreleased == 1){
          pen_type = selected;
        }
        fill(255);
        textSize(16);
        text(resource_text[selected], (selected/5) * 80, HEIGHT+5 +(selected%5)*16+16); // Displays the name on screen
      }
  }
  
  else if(mousePressed && pmousePressed ==false)  
  {
      // Mouse (330, HEIGHT+22) gives (10/90)*5 + 17/16 = 1, the SAND spigot entry.
      int selected2 = ((mouseX-(pos2))/90*5)+((mouseY-(HEIGHT+5))/16);
      // Six entries fill two 90-pixel columns, so the box is (6/5+1)*90 = 180 wide.
      if(overRect(pos2, HEIGHT+5, (menu_count.length/5+1)*90, 80, mouseX, mouseY ))
      {  
        // Left click steps up and right click steps down, each stopping at the ends; the guards
        // mean the modulo never wraps.
        if(selected2 < menu_count.length && mouseButton==LEFT && menu_count[selected2]<(menu_values[selected2].length-1))
        {
          menu_count[selected2]=(menu_count[selected2]+1)%menu_values[selected2].length;
        }
        if(selected2 < menu_count.length && mouseButton==RIGHT && menu_count[selected2]>0)
        {
          menu_count[selected2]=(menu_count[selected2]-1)%menu_values[selected2].length;
        }
      }
      // The click boxes are measured from sheight, the configured window height.
      if(mouseX>=422 && mouseX<=493 && mouseY>=(sheight-64) && mouseY<=(sheight-52))
        savegame();
      // While in full screen this entry leaves full screen instead of opening the load dialog.
      if(mouseX>=422 && mouseX<=493 && mouseY>=(sheight-50) && mouseY<=(sheight-36))
      {
        if(isfscreen)
        {
           fs.leave();
           isfscreen=false;
        }
        else
        {
          loadgame("");
        }
      }
      if(mouseX>=422 && mouseX<=493 && mouseY>=(sheight-33) && mouseY<=(sheight-20))
        togglefullscreen();
  }
  // Outlines the current pen in white and redraws its name.
  noFill();
  stroke(255);
  rect( (pen_type/5) * 80, HEIGHT+5 +(pen_type%5)*16, 80, 16);
  fill(resource_color[pen_type]);
  textSize(16);
  text(resource_text[pen_type], (pen_type/5) * 80, HEIGHT+5 +(pen_type%5)*16+16); // Displays the name on screen
}

// this is a loop for spigot, which is a particle emission source

public void spigot(int spigotcolor, int spigotwidth, int spigotpadding, int spigotheight, int areawidth, int slot){
  float x;
  // With no stroke, a 1x1 rect colours exactly one pixel.
  noStroke();
  // define spigot color
  fill(spigotcolor);
  // define spigot height
  for(int i=0; i < spigotheight; i++)
  {
    // define spigot width
    for(int j = 0; j < spigotwidth; j++ )
    {
      x = random( 0, 1 );
      if(x < 0.1f)
      {
        // Spigot `slot` (1 to 4) sets the x offset. At width 800 with padding 25, each
        // slot is 165 pixels wide, so slot 1 starts at x = 140. Each cell in the top 10 rows gets
        // a 10% chance per step.
        rect(j-spigotpadding+(((areawidth-(spigotpadding*4))/5)+spigotpadding)*slot, i, 1, 1);
      }
    }
  }
}


/**
 * Visits every non-blank, non-wall pixel once per step, from row HEIGHT up to row 0. Going
 * bottom-up means a pixel that falls lands in an already visited row, so it moves at most one row
 * per step.
 */
public void update()
{
  for(int i=HEIGHT; i>=0; i--)
  {
    // Odd rows run left to right and even rows right to left, so sideways motion has no fixed
    // bias. The edge columns are never passed to pset, which keeps ix-1 and ix+1 beside ix.
    if( (i & 1) == 1)            // Update left to right every other line
    {
      for(int j=1; j < width-1; j++)
      {
        if(pixels[i*width+j]!=BLANK && pixels[i*width+j]!=WALL_COLOR)  // Ignore always static pixels
        {
          pset(i*width+j);
        }
      }
    }
    else
    {
      for(int j=width-2; j > 1; j--)
      {
        if(pixels[i*width+j]!=BLANK && pixels[i*width+j]!=WALL_COLOR)  // Ignore always static pixels
        {
          pset(i*width+j);
        }
      }
    }
  }
}

/**
 * Dispatches on the exact colour. Each case tries its rules in order and returns after one that
 * moves or swaps a pixel. Colours with no case, such as solid wax, stay put until another pixel's
 * rule changes them.
 */
public void pset(int ix)
{
  int p = 0;
  switch(pixels[ix])
  {
    case 0xFF2020FF: //water
      // Salt touching water at 25%: the water pixel empties and the salt turns into salt water.
      if(combineRule(ix, SALT_COLOR, SALT_WATER_COLOR, 0.25f)) return;
      if(densityRule(ix, OIL_COLOR, 0.25f)) return;
      if(fallingRule4(ix, true)) return;
      break;
    case 0xFF20CC20: //plant
      if(growRule(ix, WATER_COLOR, 0.18f)) return;
      break;
    case 0xFF347606: //nitro
      // Nitro touching fire, diagonals included, explodes 30% of the time; otherwise it may turn
      // into fire itself and keep going.
      if(random(0,1)<0.3f && touching(ix, FIRE_COLOR)>-1) { explosion(ix); return; }
      else if(random(0,1)<0.2f && touching(ix, FIRE_COLOR)>-1) { pixels[ix] = FIRE_COLOR; }
      if(densityRule(ix, OIL_COLOR, 0.25f)) return;
      if(densityRule(ix, WATER_COLOR, 0.25f)) return;
      if(fallingRule(ix, true)) return;
      break;
    case 0xFF20CC21: //growing plant
      // combineRule2 always passes at 2.0, turning touching water into plant; growRule then runs
      // only if that succeeded and needs a further water neighbour.
      if(combineRule2(ix, WATER_COLOR, PLANT_COLOR, 2.0f) && growRule( ix, WATER_COLOR, 2.0f ))  return;
      break;
    case 0xFF4080FF: //salt water
      if(fallingRule(ix, true)) return;
      if(densityRule(ix, WATER_COLOR, 0.5f)) return;
      break;
    case 0xFF3B1010: //oil well
      // Spawners only fill empty cross neighbours; see doSpigot.
      doSpigot(ix, OIL_COLOR, 0.1f);
      break;
    case 0xFF4B764B: //nitro spawner
      doSpigot(ix, NITRO_COLOR, 0.05f);
      break;
    case 0xFF502A2A: //oil
      // Oil touching fire directly turns its whole cross into fire.
      if(random(0,1)<0.3f && (p=touchingDirect(ix, FIRE_COLOR))!=-1) { doOilFire(ix); return; }
      if(fallingRule(ix, true)) return;
      break;
    case 0xFF70A0FF: //water spout
      doSpigot(ix, WATER_COLOR, 0.05f);
      break;
    case 0xFF7DFF7D: //plant spawner
      doSpigot(ix, PLANT_COLOR, 0.05f);
      break;
    case 0xFF815858: //mud
      // transformRule always returns false, so mud turned to sand near fire still falls in the
      // same call.
      if(transformRule(ix,FIRE_COLOR,SAND_COLOR,0.9f)) return;
      if(fallingRule(ix, true)) return;
      if(densityRule(ix, WATER_COLOR, 0.25f)) return;
      if(densityRule(ix, OIL_COLOR, 0.25f)) return;
      // The result is ignored, so a mud and sand swap does not end this pixel's turn.
      densityRule(ix, SAND_COLOR, 0.05f);
      // Mud with sand directly below turns into sand 3% of the time.
      if(transformRule3( ix, SAND_COLOR, SAND_COLOR, 0.03f )) return;
      break;
    case 0xFFF54B0F: //torch
      // Unlike other spawners, the torch overwrites its neighbours whatever they hold.
      doSpigot2(ix, FIRE_COLOR, 0.25f);
      break;


    case 0xFFC9E5FF: //ice spawner
      doSpigot(ix, ICE_COLOR, 0.05f);
      break;
    case 0xFF8BA2A2: //concrete
      if(densityRule(ix, WATER_COLOR, 0.35f)) return;
      // fallingRule3 returns true 95% of the time when concrete sits on concrete, which skips the
      // hardening below, so stacked concrete mostly hardens from walls.
      if(fallingRule3( ix, true )) return;
      // Concrete beside a wall or above one, diagonals included, becomes wall 10% of the time.
      if((belowD(ix, WALL_COLOR)>-1 || adjacent(ix, WALL_COLOR)>-1) && random( 0, 1 ) <0.1f) {
        pixels[ix] = WALL_COLOR;
      }
      if(random( 0, 1 ) <0.001f)
      {
        pixels[ix] = WALL_COLOR;
      }
      break;
    case 0xFF8BA2B9: //concrete spawner
      doSpigot(ix, CONC_COLOR, 0.1f);
      break;


    case 0xFFEEDDCE: //wax spawner
      doSpigot(ix, CERA_COLOR, 0.05f);
      break;
    case 0xFFEEDDCD: //melted wax
      // Melted wax falls into any empty pixel below, diagonals included, and sets as solid wax
      // once it cannot.
      if((p = belowD(ix, BLANK))!=-1) { change(ix, p); return; }
      pixels[ix] = CERA_COLOR;
      break;
    case 0xFFF0E1F0: //salt spawner
      doSpigot(ix, SALT_COLOR, 0.05f);
      break;
    case 0xFFEECC89: //sand spawner
      doSpigot(ix, SAND_COLOR, 0.05f);
      break;
    case 0xFFFFFAFA: //flash
      if(random(0,1)<0.3f) pixels[ix] = BLANK;
      break;
    case 0xFFFF4040: //fire
      // Fire spreads to plant at any touching position, diagonals included.
      if(random(0,1)<0.2f && (p=touching(ix, PLANT_COLOR))!=-1) { pixels[p] = FIRE_COLOR; return; }
      if(random(0,1)<0.2f && (p=touching(ix, PLANTG_COLOR))!=-1) { pixels[p] = FIRE_COLOR; return; }
      // 1% of the time fire and the wax it touches both burn. The empty pixel below the larger of
      // the two indices becomes melted wax.
      if(random(0,1)<0.01f && (p=touchingDirect(ix, CERA_COLOR))!=-1) {  pixels[ix] = FIRE_COLOR; pixels[p] = FIRE_COLOR;if((p=below(max(ix, p), BLANK))!=-1) { pixels[p] = CERA2_COLOR; } return; }
      // Fire with no plant or wax nearby dies out 40% of the time.
      if(random(0,1)<0.4f && touching(ix, PLANT_COLOR)==-1 && touchingDirect(ix, CERA_COLOR)==-1)  { pixels[ix] = BLANK; return; }
      // Water puts out fire: both pixels become empty.
      if(random(0,1)<0.8f && (p=touching(ix, WATER_COLOR))!=-1) { pixels[p] = BLANK; pixels[ix] = BLANK; return; }
      // Fire climbs into empty space above. In the top row, above returns a negative index, which
      // fails the > -1 test.
      if(random(0,1)<0.5f && (p=above(ix, BLANK))>-1)  { pixels[p] = FIRE_COLOR;  }
      break;
      
    case 0xFFFAF29C: //C4
      // C4 needs fire directly beside, above or below it.
      if(random(0,1)<0.6f && (p=touchingDirect(ix, FIRE_COLOR))>-1)
        doC4(ix);
      break;
    case 0xFF9D866E: //gunpowder
      // Gunpowder may ignite and still falls in the same call.
      if(random(0,1)<0.25f )
      {
        if((p=touchingDirect(ix, FIRE_COLOR))>-1){   
          doGunpowder(ix);
        }
      }
      if(fallingRule(ix, true)) return;
      break;
    case 0xFFE8A21E: //napalm
      // Napalm spreads on contact with fire or walls, and the wall test runs only when the fire
      // test fails.
      if(random(0,1)<0.95f && (p=touchingDirect(ix, FIRE_COLOR))>-1)
      {
        doNapalm(ix);  
        return;
      }  
      else if(random(0,1)<0.95f && (p=touchingDirect(ix, WALL_COLOR))>-1)
      {
        doNapalm(ix);  
        return;
      }  
      if(fallingRule(ix, true)) return;
      break;
    case 0xFFE8BA32: //napalm spawner
      doSpigot(ix, NAPA_COLOR, 0.05f);
      break;
    case 0xFFB6866E: //gunpowder spawner
      doSpigot(ix, GUNP_COLOR, 0.05f);
      break;
    case 0xFFB9D5FF: //ice
      // Fire near ice: the ice empties and the fire becomes water.
      if(combineRule(ix, FIRE_COLOR, WATER_COLOR, 1.0f) ) return;
      // Grows an icicle into the empty pixel below when water sits two rows down.
      if(icicleRule(ix, WATER_COLOR, 0.9f)) return;
      if(combineRule(ix, SALT_COLOR, SALT_WATER_COLOR, 0.1f)) return;
      // Ice freezes neighbouring water 5% of the time.
      if(growRule( ix, WATER_COLOR, 0.05f )) return;
      break;
    case 0xFFEECC80: //sand
      // Sand falls, sinks through water or oil, and with water beside it becomes mud, the water
      // pixel emptying.
      if(fallingRule(ix, true)) return;
      if(densityRule(ix, WATER_COLOR, 0.25f)) return;
      if(densityRule(ix, OIL_COLOR, 0.15f)) return;
      if(combineRule(ix, WATER_COLOR, MUD_COLOR, 0.25f)) return;
      // Sand under mud turns into mud 3% of the time; it returns false, so the break follows.
      if(transformRule2(ix, MUD_COLOR, MUD_COLOR, 0.03f)) return;
      
      break;
    case 0xFFFFFFFF: //salt
      if(fallingRule(ix, true)) return;
      break;
  }
}

/**
 * Sinks through a lighter material: with a 'with' pixel below or diagonally below, the two swap.
 * For example, sand over water swaps at 25%.
 */
public boolean densityRule(int ix, int with, float f) {
  int p=0; 
  if(random( 0, 1 ) < f && (p = belowD( ix, with )) != -1 ) { pixels[p] = pixels[ix]; pixels[ix] = with; return true; } 
  return false;
}

/**
 * ix empties and the first 'with' neighbour, checked below, then beside, then above, becomes 'to'.
 */
public boolean combineRule(int ix, int with, int to, float f) {
  int p=0;
  if(random( 0, 1 ) < f && ((p = below( ix, with ))!= -1 || (p = adjacent( ix, with ))!= -1 || (p = above( ix, with ))!= -1)) { pixels[ix] = BLANK; pixels[p] = to; return true; }
  return false;
}

/**
 * Changes ix itself and always returns false, so callers go on to their next rule.
 */
public boolean transformRule(int ix, int with, int to, float f) {
  if(random( 0, 1 ) < f && (below( ix, with )!= -1 || adjacent( ix, with )!= -1 || above( ix, with )!= -1)) { pixels[ix] = to; }
  return false;
}

public boolean transformRule2(int ix, int with, int to, float f) {
  if(random( 0, 1 ) < f && (above( ix, with )!= -1 )) { pixels[ix] = to; }
  return false;
}

public boolean transformRule3(int ix, int with, int to, float f) {
  if(random( 0, 1 ) < f && (below( ix, with )!= -1 )) { pixels[ix] = to; }
  return false;
}

/**
 * Like combineRule, but ix keeps its colour; any f of 1 or more always passes, since random(0,1)
 * stays below 1.
 */
public boolean combineRule2(int ix, int with, int to, float f) {
  int p=0; 
  if(random( 0, 1 ) < f && ((p = below( ix, with ))!= -1 || (p = adjacent( ix, with ))!= -1)) { pixels[p] = to; return true; }
  return false;
}

/**
 * Like combineRule, but ix keeps its colour, and it also checks above.
 */
public boolean combineRule3(int ix, int with, int to, float f) {
  int p=0;
  if(random( 0, 1 ) < f && ((p = below( ix, with ))!= -1 || (p = adjacent( ix, with ))!= -1 || (p = above( ix, with ))!= -1)) { pixels[p] = to; return true; }
  return false;
}

/**
 * Copies this pixel's own colour into one neighbour of 'with', diagonals below and above included.
 */
public boolean growRule(int ix, int with, float f) {
  int p=0; 
  if(random( 0, 1 ) < f && ((p = belowD( ix, with ))!= -1 || (p = adjacent( ix, with ))!= -1 || (p = aboveD( ix, with ))!= -1)) { pixels[p] = pixels[ix]; return true; }
  return false;
}

/**
 * 95% of the time it moves into empty space below (straight, then diagonal), otherwise beside.
 */
public boolean fallingRule(int ix, boolean side) {
  int p=0; 
  if(random( 0, 1 ) < 0.95f && ((p = belowD( ix, BLANK ))!= -1 || (p = adjacent( ix, BLANK ))!= -1)) { change(ix, p) ; return true;  } 
  return false;
}

/**
 * Stalls 5% of the time and reports a move; otherwise moves like fallingRule with no chance roll.
 */
public boolean fallingRule2(int ix, boolean side) {
  int p=0; 
  if(random( 0, 1 ) < 0.05f) return true;
  if(((p = belowD( ix, BLANK ))!= -1 || (p = adjacent( ix, BLANK ))!= -1)) { change(ix, p) ; return true;  } 
  return false;
}

/**
 * After the falling attempt, a concrete pixel resting on concrete reports true 95% of the time
 * without moving.
 */
public boolean fallingRule3(int ix, boolean side) {
  int p=0; 
  if(random( 0, 1 ) < 0.95f && ((p = belowD( ix, BLANK ))!= -1 || (p = adjacent( ix, BLANK ))!= -1)) { change(ix, p) ; return true;  } 
  if(random( 0, 1 ) < 0.95f && (p = belowD( ix, CONC_COLOR ))!= -1) {  return true;  } 
  return false;
}

/**
 * Water tries three moves in order: up into empty space, sideways, then down.
 */
public boolean fallingRule4(int ix, boolean side) {
  int p=0; 
  // Only when there is no empty space below or beside it does water swap into empty space above.
  // In the top row, aboveD gives a negative index, and change then erases the water.
  if(random( 0, 1 ) < 0.95f && (p = belowD( ix, BLANK ))==-1 && (p = adjacent( ix, BLANK ))==-1 && (p = aboveD( ix, BLANK ))!=-1) { change(ix, p) ; return true;  } 
  // When the pixel directly below is filled, sideways spreading tries adjacent4, then adjacent3,
  // then adjacent2. This does not return, so the third attempt can still move a pixel.
  if(random( 0, 1 ) < 0.95f && ((p = below( ix, BLANK ))==-1 && (p = adjacent4( ix, BLANK ))!= -1 || (p = below( ix, BLANK ))==-1 && (p = adjacent3( ix, BLANK ))!= -1 || (p = below( ix, BLANK ))==-1 && (p = adjacent2( ix, BLANK ))!= -1)) { change(ix, p) ;  } 
  // Same as fallingRule.
  if(random( 0, 1 ) < 0.95f && ((p = belowD( ix, BLANK ))!= -1 || (p = adjacent( ix, BLANK ))!= -1)) { change(ix, p) ; return true;  } 
  return false;
}

/**
 * With every particle in use nothing happens, so the nitro survives to try again.
 */
public void explosion(int ix)
{
  int i=0;
  // Search down the particle array and look for the next inactive particle
  for(i = 0; i<particles.length; i++) 
  {
    if(particles[i].active) continue;
    else break;
  } 
  
  // If we got to the end then couldn't find any free particles
  if(i==particles.length) return;
  // Burns the cross around the pixel, then launches a spark from it.
  doOilFire(ix);
  particles[i].initiate(ix, 0);   
}

/**
 * 40% of the time napalm ignites its cross through doOilFire2; otherwise it copies napalm into all
 * four neighbours. Only the upward write checks bounds; the menu rows lie below the play area.
 */
public void doNapalm(int ix) {
  boolean catchfire = false;
  if(random( 0, 1 )<0.4f) catchfire = true;
  if(ix-width>-1) { 
    if(catchfire) doOilFire2(ix-width, NAPA_COLOR); 
    else pixels[ix-width] = NAPA_COLOR; 
  }  
  if(catchfire) {
    doOilFire2(ix+width, NAPA_COLOR);
    doOilFire2(ix+1, NAPA_COLOR);
    doOilFire2(ix-1, NAPA_COLOR);
  }
  else { pixels[ix+width] = NAPA_COLOR;
  pixels[ix+1] = NAPA_COLOR;
  pixels[ix-1] = NAPA_COLOR; }
}


public void doC4(int ix) {
  int i=0;
  for(i = 0; i<particles.length; i++)
  {
    if(particles[i].active) continue;
    else break;
  } 
  // With no free particle, C4 only burns its cross.
  if(i==particles.length) {
    
    doOilFire(ix);
    
    return;
  }  
  particles[i].initiate(ix, 3);  
}

/**
 * With no free particle, gunpowder does nothing this step.
 */
public void doGunpowder(int ix) {
  int i=0;
  for(i = 0; i<particles.length; i++)
  {
    if(particles[i].active) continue;
    else break;
  } 
  if(i==particles.length) {    
    return;
  }  
  particles[i].initiate(ix, 1); 
}

/**
 * Sets the pixel and its four cross neighbours to fire; the pixel above is skipped in the top row.
 */
public void doOilFire(int ix) {
  if(ix-width>-1) pixels[ix-width] = FIRE_COLOR;
  pixels[ix+width] = FIRE_COLOR;
  pixels[ix+1] = FIRE_COLOR;
  pixels[ix-1] = FIRE_COLOR;
  pixels[ix] = FIRE_COLOR;
}

/**
 * Neighbours of colour cl turn to fire only 50% of the time; all others always do, so a napalm
 * pool burns through in stages.
 */
public void doOilFire2(int ix, int cl) {
  if(ix-width>-1 && (pixels[ix-width]!=cl || random( 0, 1 )<0.5f)) pixels[ix-width] = FIRE_COLOR;
  if((pixels[ix+width]!=cl || random( 0, 1 )<0.5f)) pixels[ix+width] = FIRE_COLOR;
  if((pixels[ix+1]!=cl || random( 0, 1 )<0.5f)) pixels[ix+1] = FIRE_COLOR;
  if((pixels[ix-1]!=cl || random( 0, 1 )<0.5f)) pixels[ix-1] = FIRE_COLOR;
  pixels[ix] = FIRE_COLOR;
}

// method to define the spigot and spigot emission generating method
public void doSpigot(int ix, int cl, float chance)
{
  // With chance 0.05 a spawner emits about once every 20 steps, only into empty neighbours.
  if(random(0,1)<chance)
  {
    if(ix-width>-1 && pixels[ix-width]==BLANK) pixels[ix-width] = cl;
    if(pixels[ix+width]==BLANK) pixels[ix+width] = cl;
    if(pixels[ix+1]==BLANK) pixels[ix+1] = cl;
    if(pixels[ix-1]==BLANK) pixels[ix-1] = cl;
  }
}

public void doSpigot2(int ix, int cl, float chance)
{
  if(random(0,1)<chance)
  {
    if(ix-width>-1) pixels[ix-width] = cl;
    pixels[ix+width] = cl;
    pixels[ix+1] = cl;
    pixels[ix-1] = cl;
  }
}

/**
 * Checks only beside, then below, then above, and returns the first match or -1.
 */
public int touchingDirect(int ix, int type)
{
  int p=0; 
  if((p = adjacent(ix, type))==-1 && (p = below(ix, type))==-1 && (p = above(ix, type))==-1) return -1; else return p;
}

/**
 * Like touchingDirect, but below and above include the diagonals.
 */
public int touching(int ix, int type)
{
  int p=0; 
  if((p = adjacent(ix, type))==-1 && (p = belowD(ix, type))==-1 && (p = aboveD(ix, type))==-1) return -1; else return p;
}

/**
 * When both sides match, it picks one at random.
 */
public int adjacent(int ix, int type) 
{
  int p=0; 
  if(pixels[p = ix-1]==type && pixels[p = ix+1]==type) return random( 0, 1 )<0.5f ? ix-1 : ix+1;
  else if(pixels[p = ix-1]==type) return p;
  else if(pixels[p = ix+1]==type) return p;
  else return -1;
}

/**
 * Finds a match only when exactly one side matches; both matching gives -1.
 */
public int adjacent2(int ix, int type) 
{
  int p=0; 
  if(pixels[p = ix-1]==type && pixels[p = ix+1]==type) return -1;
  else if(pixels[p = ix-1]==type) return p;
  else if(pixels[p = ix+1]==type) return p;
  else return -1;
}

public int adjacent3(int ix, int type) 
{
  int p=0; 
  // p holds the last index assigned, so a match returns the farther pixel: ix-2 or ix+2, not the
  // neighbour.
  if(pixels[p = ix-1]==type && pixels[p = ix+1]==type) return -1;
  else if(pixels[p = ix-1]==type && pixels[p = ix-2]==type) return p;
  else if(pixels[p = ix+1]==type && pixels[p = ix+2]==type) return p;
  else return -1;
}

public int adjacent4(int ix, int type) 
{
  int p=0; 
  // For the same reason a match returns the diagonal drop, ix+width-2 or ix+width+2.
  if(pixels[p = ix-1]==type && pixels[p = ix+1]==type) return -1;
  else if(pixels[p = ix-1]==type && pixels[p = ix-2]==type && pixels[p = ix+width-2]==type) return p;
  else if(pixels[p = ix+1]==type && pixels[p = ix+2]==type && pixels[p = ix+width+2]==type) return p;
  else return -1;
}

public int above(int ix, int type) 
{
  // In the top row, empty space above is reported as the negative index ix-width, which callers
  // read as off the play area.
  if(ix-width < 0) return type==BLANK ? ix-width : -1;
  if(pixels[ix-width]==type) return ix-width;
  else return -1;
}

public int below(int ix, int type) 
{
  // Near the bottom the menu rows count as empty. With width 800 and HEIGHT 510, any ix above
  // 407200 gets a result past the play area, and change then erases the moving pixel.
  if(ix+width > HEIGHT*width && type==BLANK) return ix+width;
  if(pixels[ix+width]==type) return ix+width;
  else return -1;
}

public int aboveD(int ix, int type) 
{
  // Same top-row rule as above; the extra -1 term also covers ix equal to width.
  if(ix-width-1 < 0) return type==BLANK ? ix-width : -1;
  if(pixels[ix-width]==type) return ix-width;
  else if(pixels[ix-width-1]==type) return ix-width-1;
  else if(pixels[ix-width+1]==type) return ix-width+1;
  else return -1;
}

public int belowD(int ix, int type) 
{
  if(ix+width > HEIGHT*width && type==BLANK) return ix+width;
  if(pixels[ix+width]==type) return ix+width;
  else if(pixels[ix+width-1]==type) return ix+width-1;
  else if(pixels[ix+width+1]==type) return ix+width+1;
  else return -1;
}


/**
 * Counts the pixel itself plus the matching run to its right and to its left; matches at ix-1, ix,
 * ix+1 and ix+2 give 4.
 */
public int compoundHor(int i, int searchcolor) {
  int count = 0;
  if (pixels[i] == searchcolor)
    count++;
  int n = 1;
  while (pixels[i + n] == searchcolor) {
    count++;
    n++;
  } 
  n = 1;
  while (i - n >= 0 && pixels[i - n] == searchcolor) {
    count++;
    n++;
  } 
  return count;
}

public int compoundVer(int i, int searchcolor) {
  int count = 0;
  if (pixels[i] == searchcolor)
    count++;
  int n = 1;
  while (pixels[i + n * width] == searchcolor) {
    count++;
    // Counting stops once the run reaches the menu's first row.
    if ((i + n * width) >= HEIGHT * width) {
      break;
    }
    n++;
  } 
  n = 1;
  while (i - n * width >= 0 && pixels[i - n * width] == searchcolor) {
    count++;
    if ((i - n * width) <= 0) {
      break;
    }
    n++;
  } 
  return count;
}

/**
 * x is the start pixel and y the colour. The first pass recolours connected y pixels to ARBIT,
 * each branch stopping 5% of the time and all of it stopping at 128. The second pass turns those
 * ARBIT pixels back into y with no chance of stopping and counts them, giving a result of 0 to
 * 128.
 */
public int floodSearch(int x, int y) {
  searchcount = 0;
  compoundFull(x, y, ARBIT, 0.95f);
  searchcount = 0;
  compoundFull(x, ARBIT, y, 1f);
  return searchcount;
}

/**
 * Counter shared by compoundFull's recursion; floodSearch resets it before each pass.
 */
int searchcount = 0;
/**
 * Recursive four-way fill, so its depth is bounded by the 128-pixel cap.
 */
public void compoundFull(int i, int searchcolor, int replacecolor, float chance) {


  if (i>=0 && i<=HEIGHT*width ){}
  else{ return;}
  if (pixels[i] == searchcolor) {
    if (random(0, 1) > chance) { 
    return; } 
    if(searchcount>=128){return;}
    pixels[i] = replacecolor; 
    searchcount++;
    compoundFull(i+1, searchcolor, replacecolor, chance);
    compoundFull(i-1, searchcolor, replacecolor, chance);
    compoundFull(i+width, searchcolor, replacecolor, chance);
    compoundFull(i-width, searchcolor, replacecolor, chance);
  } 
  else{ 
  return;}
}

/**
 * Swaps two pixels, so a pixel moving into empty space leaves empty space behind.
 */
public void change(int ix, int p) 
{
  // Positions outside the play area are cleared instead of swapped
  if(ix >= HEIGHT*width || ix <= 0) {  
    if(p < HEIGHT*width && p > 0) pixels[p] = BLANK;
    return;
  }
  if(p >= HEIGHT*width || p <= 0) {  
    // i must be valid from the above block
    pixels[ix] = BLANK;
    return;
  }
  
  int i = pixels[ix];
  pixels[ix] = pixels[p];
  pixels[p] = i;
}

public boolean icicleRule(int ix, int with, float f) {
  int p=0; 
  // p is two rows below ix, so p-width is the empty pixel directly under ix; with ix 1000 and
  // width 800, ice is copied to 1800.
  if(random( 0, 1 ) < f && (p = below2( ix, with ))!= -1) { pixels[p-width] = pixels[ix]; return true; }
  return false;
}

/**
 * Needs empty space directly below and type two rows below; near the bottom, empty space counts as
 * found.
 */
public int below2(int ix, int type) 
{
  if(ix+width > HEIGHT*width && type==BLANK) return ix+width;
  if(pixels[ix+width]==BLANK && pixels[ix+width+width]==type) return ix+width+width;
  else return -1;
}

/**
 * Must run before any rule or menu code, since all of them read these colours, menus and
 * particles; draw calls it on the first frame.
 */
public final void initVar()
{
      println(width + ":" + height);
            
      while (twidth != width || theight != height) ;
      SAND_COLOR=0xffEECC80;
      MUD_COLOR=0xff815858;
      WATER_COLOR=0xff2020FF;
      FIRE_COLOR=0xffFF4040;
      WALL_COLOR=0xff808080;
      PLANT_COLOR=0xff20CC20;
      PLANTG_COLOR=0xff20CC21;
      SPOUT_COLOR=0xff70A0FF;
      TORCH_COLOR=0xffF54B0F;
      WELL_COLOR=0xff3B1010;
      
      SANDMK_COLOR=0xffEECC89;
      CONCT_COLOR=0xff8BA2B9;
      NITRO_COLOR=0xff347606;
      NAPA_COLOR=0xffE8A21E;
      GUNP_COLOR=0xff9D866E;
      CONC_COLOR=0xff8BA2A2;
      C4_COLOR=0xffFAF29C;
      ICE_COLOR=0xffB9D5FF;
      CERA_COLOR=0xffEEDDCC;
      CERA2_COLOR=0xffEEDDCD;
      OIL_COLOR=0xff502A2A;
      SALT_WATER_COLOR = 0xff4080FF;
      SALT_COLOR = 0xffFFFFFF;
      SALTMK_COLOR = 0xffF0E1F0;
      PLANTMK_COLOR = 0xff7DFF7D;
      NITROMK_COLOR = 0xff4B764B;
      NAPAMK_COLOR = 0xffE8BA32;
      GUNPMK_COLOR = 0xffB6866E;
      // The C4 spawner colour equals C4, so the right-button C4 pen draws plain C4.
      C4MK_COLOR = 0xffFAF29C;
      ICEMK_COLOR = 0xffC9E5FF;
      CERAMK_COLOR = 0xffEEDDCE; 
      // Opaque black, matching the fill draw uses on its first frame.
      BLANK=0xFF000000;
      FLASH_COLOR=0XFFFFFAFA;
      ARBIT=0xFF7853CE;
     
      
      
      // set pen_type to 0, which is the first menu option
      pen_type = 0;
      // define all of the resources available and their associated colors
      resource_text = new String[] {
        "WALL", "FIRE", "WATER", "PLANT", "SAND", "WAX", "OIL", "SALT", "???", "NAPALM", "GUNPOWD", "C-4", "CONCRETE", "ICE", "ERASER"};
        // Parallel to resource_text: entry i holds the colour drawn for the name at index i.
        resource_color = new int[] { 
          WALL_COLOR, FIRE_COLOR, WATER_COLOR, PLANT_COLOR, SAND_COLOR, CERA_COLOR, OIL_COLOR, SALT_COLOR, NITRO_COLOR, NAPA_COLOR, GUNP_COLOR, C4_COLOR, CONC_COLOR, ICE_COLOR, BLANK};
        
        // define menu_text
        menu_text = new String[] {"PEN-size: x", "SAND: x", "WATER: x", "SALT: x", "OIL: x", "   GameSpeed: x"};
        // define menu text values
        menu_values = new int[6][];
        // Pen sizes; the stroke weight is twice the chosen value.
        menu_values[0] = new int[] {1,2,4,8,16,24,32,64};
        // Spigot widths for sand, water, salt and oil, each times 5 in pixels.
        menu_values[1] = new int[] {0,1,2,3,4,5};
        menu_values[2] = new int[] {0,1,2,3,4,5};
        menu_values[3] = new int[] {0,1,2,3,4,5};
        menu_values[4] = new int[] {0,1,2,3,4,5};
        // Steps per frame; 0 pauses.
        menu_values[5] = new int[] {0,1,2,4,8,16};  
        
          // Index 3 is the status line that savegame overwrites and drawmenu restores.
          menu_text2 = new String[] {"   Save Game", "   Load Game", "   Fullscreen", "    A Game Over Games Productions Mind Control Device"};
          // Every entry starts at index 1: pen 2, each spigot 1, speed 1.
          menu_count = new int[] {1, 1, 1, 1, 1, 1};
          // initiating a number of particles using a Particle array
          particles = new Particle[ 1000 ];
          for(int i=0; i<particles.length; i++){
            particles[i] = new Particle();
          }
}

/**
 * All edges count as inside; the width and height parameters hide PApplet's fields within this
 * method.
 */
public boolean overRect(float x, float y, float width, float height, float posx, float posy) {
  if (posx >= x && posx <= x + width &&
    posy >= y && posy <= y + height) {
    return true;
  } 
  else {
    return false;
  }
}



  /**
   * Starts the sketch by class name, with a background colour for the area around the window.
   */
  public static void main(String[] args) {
    PApplet.main(new String[] { "--bgcolor=#ECE9D8", "MuddySandGame" });
  }
}
