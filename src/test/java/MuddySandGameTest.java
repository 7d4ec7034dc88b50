/*
 * Runs the MuddySandGame sketch for real under JUnit and checks its startup files, menu input,
 * drawing, particle rules, explosions, saving, loading and fullscreen handling. One shared
 * instance is started once for the class in a temporary folder, and tests that need other startup
 * files start their own instance in a new folder. start waits for the first frame, then calls
 * noLoop so each test drives draw, drawmenu, update and pset by hand. Tests that go through draw
 * push edits with updatePixels and read results after loadPixels, while pset and update work on
 * the pixels array directly.
 */
import static org.junit.Assert.*;
import static processing.core.PConstants.LEFT;
import static processing.core.PConstants.RIGHT;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/**
 * Drives the sketch as the program runs it: started by Processing's own runner in a temporary
 * working folder, then paused so each test calls its members from here.
 */
public class MuddySandGameTest {

  /**
   * As a class rule the folder exists before startGame runs and is deleted after stopGame, so
   * every folder made from it lasts the whole class run.
   */
  @ClassRule public static TemporaryFolder folders = new TemporaryFolder();
  /**
   * Static, because JUnit builds a new test object per test while the sketch must be started only
   * once.
   */
  static MuddySandGame game;
  /**
   * Shared by every sketch started here, so a test reading it sets it to zero first.
   */
  static int quits;

  /** Starts the game in folder; exit() only counts, so no test stops the JVM. */
  static MuddySandGame start(File folder) throws Exception {
    MuddySandGame started = new MuddySandGame() { public void exit() { quits++; } };
    // The sketch path points the game's settings.ini, loadingfile.ini and save files at this
    // folder; runSketch returns while the sketch keeps running on its own thread.
    PApplet.runSketch(new String[] {"--sketch-path=" + folder, "MuddySandGame"}, started);
    // Polls every 20 ms, at most 500 times (about ten seconds), until the first frame clears
    // first; on timeout it carries on and the later assertions fail.
    for (int i = 0; i < 500 && started.first; i++) Thread.sleep(20);
    // From here no frame is drawn unless a test calls draw, so the pixels only change when a test
    // acts.
    started.noLoop();
    // Gives a frame already under way time to finish before a test touches state.
    Thread.sleep(200);
    return started;
  }

  static void stop(MuddySandGame started) {
    // The window is disposed as a separate step after the sketch.
    started.dispose();
    started.frame.dispose();
  }

  @BeforeClass public static void startGame() throws Exception {
    game = start(folders.newFolder("game"));
  }

  @AfterClass public static void stopGame() {
    stop(game);
  }

  /**
   * Row-major index into pixels: with width 800, at(400, 300) is 300 * 800 + 400 = 240400.
   */
  static int at(int x, int y) { return y * game.width + x; }

  /** A blank play area, the default menu, and a fixed random sequence. */
  static void fresh() {
    game.initVar();
    // With a zero release flag and no press, drawmenu neither picks a material nor steps a value
    // left over from another test.
    game.mousePressed = false;
    game.mousewasreleased = 0;
    // Loads the buffer before filling it, so the fill lands in the array the game reads.
    game.loadPixels();
    Arrays.fill(game.pixels, game.BLANK);
    // Resets the random sequence so the loops in stepUntilChanged reach the same outcome on every
    // run.
    game.randomSeed(1);
  }

  /** Surrounds ix with wall, so only the neighbours a test sets are free. */
  static void walled(int ix) {
    // Writes all nine cells, ix included, so callers set ix afterwards; ix must be at least one
    // row and one column from every edge.
    for (int dy = -1; dy <= 1; dy++)
      for (int dx = -1; dx <= 1; dx++) game.pixels[ix + dy * game.width + dx] = game.WALL_COLOR;
  }

  /** Steps the pixel at ix until the pixel at watch changes. */
  static void stepUntilChanged(int ix, int watch) {
    int before = game.pixels[watch];
    // The cap of 1000 steps ends the loop if the reaction never happens, leaving the following
    // assertion to fail.
    for (int i = 0; i < 1000 && game.pixels[watch] == before; i++) game.pset(ix);
  }

  static void press(int x, int y, int button) {
    game.mouseX = x;
    game.mouseY = y;
    game.mouseButton = button;
    game.mousePressed = true;
    // A press whose previous state was up counts as a new click, so one drawmenu call steps a
    // value once.
    game.pmousePressed = false;
    game.drawmenu();
    // Cleared so a later draw or drawmenu does not see the press again.
    game.mousePressed = false;
  }

  @Test public void startWritesSettingsAndOpensTheWindow() {
    assertFalse("first frame drawn, font loaded", game.first);
    // A fresh folder has no settings, so the game writes the default size in these four lines.
    assertArrayEquals(new String[] {"[WIDTH]", "800", "[HEIGHT]", "600"},
        PApplet.loadStrings(new File(game.sketchPath, "settings.ini")));
    assertEquals("Muddy Sand Game", game.frame.getTitle());
    assertEquals(800, game.width);
    assertEquals(600, game.height);
    // The play area is the top 510 rows; the menu uses the 90 rows below.
    assertEquals(510, game.HEIGHT);
    assertNotNull(game.g.textFont);
  }

  @Test public void settingsWithFewerThanFourLinesGive800x600() throws Exception {
    File folder = folders.newFolder();
    // Only two lines, so the game does not take the 640 and falls back to 800 by 600.
    PApplet.saveStrings(new File(folder, "settings.ini"), new String[] {"[WIDTH]", "640"});
    MuddySandGame started = start(folder);
    assertEquals(800, started.width);
    assertEquals(600, started.height);
    stop(started);
  }

  @Test public void releasingOverAMaterialPicksIt() {
    fresh();
    game.mouseX = 20;
    // Menu rows start at HEIGHT + 5 and are 16 pixels tall, plus 8 to hit a row's middle: 510 + 5
    // + 64 + 8 = 587, the fifth row, index 4.
    game.mouseY = game.HEIGHT + 5 + 4 * 16 + 8;
    game.drawmenu();
    // initVar leaves pen_type at 0, so still 0 means the hover changed nothing.
    assertEquals("hovering alone picks nothing", 0, game.pen_type);
    game.mousewasreleased = 1;
    game.drawmenu();
    assertEquals("SAND", game.resource_text[game.pen_type]);
  }

  @Test public void draggingDrawsTheMaterialOrItsSpawner() {
    fresh();
    // Puts the blank buffer on screen, since draw works on the displayed image.
    game.updatePixels();
    // Speed 0 keeps draw from stepping the grains, so the stroke stays where it was drawn.
    game.menu_count[5] = 0;
    game.pen_type = 4;
    // A horizontal stroke from x 100 to x 300 on row 200, so x 200 lies inside it.
    game.pmouseX = 100;
    game.pmouseY = 200;
    game.mouseX = 300;
    game.mouseY = 200;
    game.mousePressed = true;
    game.mouseButton = LEFT;
    game.draw();
    game.loadPixels();
    assertEquals(game.SAND_COLOR, game.pixels[at(200, 198)]);
    assertEquals(game.SAND_COLOR, game.pixels[at(200, 201)]);
    assertEquals("line is twice the pen size wide", game.BLANK, game.pixels[at(200, 203)]);
    // The right button draws the chosen material's spawner instead of the material.
    game.mouseButton = RIGHT;
    game.draw();
    game.loadPixels();
    assertEquals(game.SANDMK_COLOR, game.pixels[at(200, 200)]);
    game.pen_type = 0;
    game.draw();
    game.loadPixels();
    assertEquals("wall has no spawner", game.WALL_COLOR, game.pixels[at(200, 200)]);
    game.mousePressed = false;
  }

  @Test public void clicksStepMenuValuesAndStopAtTheEnds() {
    fresh();
    // Second menu row: 510 + 5 + 16 + 8 = 539; x 340 hits the control of menu_count[1].
    int sandRow = game.HEIGHT + 5 + 16 + 8;
    press(340, sandRow, LEFT);
    // initVar leaves 1 here; a left click adds one and a right click takes one away.
    assertEquals(2, game.menu_count[1]);
    press(340, sandRow, RIGHT);
    assertEquals(1, game.menu_count[1]);
    // 5 is the top value and 0 the bottom; clicks past either end leave it unchanged.
    game.menu_count[1] = 5;
    press(340, sandRow, LEFT);
    assertEquals(5, game.menu_count[1]);
    game.menu_count[1] = 0;
    press(340, sandRow, RIGHT);
    assertEquals(0, game.menu_count[1]);
  }

  @Test public void gameSpeedZeroRunsNoStep() {
    fresh();
    game.pixels[at(400, 100)] = game.SAND_COLOR;
    game.updatePixels();
    game.menu_count[5] = 0;
    game.draw();
    game.loadPixels();
    assertEquals(game.SAND_COLOR, game.pixels[at(400, 100)]);
    // Row 5 is where spigots pour; with speed 0 none of it may change.
    for (int x = 2; x < game.width - 2; x++) assertEquals("no spigot poured", game.BLANK, game.pixels[at(x, 5)]);
  }

  @Test public void spigotsPourAsWideAsFiveTimesTheirValue() {
    fresh();
    game.updatePixels();
    // Five spigot values and, last, the game speed.
    game.menu_count = new int[] {1, 1, 0, 0, 0, 1};
    // Three frames let the grains leave the spigot row; only sand inside x 137 to 147 and blank
    // elsewhere in the top 15 rows pass.
    for (int i = 0; i < 3; i++) game.draw();
    game.loadPixels();
    int sand = 0;
    for (int y = 0; y < 15; y++) {
      for (int x = 2; x < game.width - 2; x++) {
        int c = game.pixels[at(x, y)];
        if (c == game.SAND_COLOR) {
          sand++;
          assertTrue("sand at x " + x, x >= 137 && x <= 147);
        } else {
          assertEquals(game.BLANK, c);
        }
      }
    }
    assertTrue(sand > 0);
  }

  @Test public void aStepMovesGrainsDownAndDropsThemPastTheLastRow() {
    fresh();
    game.pixels[at(400, 100)] = game.SAND_COLOR;
    // The last play row, 509; a grain there is removed rather than moved into row 510.
    game.pixels[at(400, game.HEIGHT - 1)] = game.SALT_COLOR;
    game.update();
    assertEquals(game.BLANK, game.pixels[at(400, 100)]);
    // The grain falls to one of the three cells below, chosen at random.
    assertTrue(game.pixels[at(399, 101)] == game.SAND_COLOR || game.pixels[at(400, 101)] == game.SAND_COLOR
        || game.pixels[at(401, 101)] == game.SAND_COLOR);
    assertEquals(game.BLANK, game.pixels[at(400, game.HEIGHT - 1)]);
    assertNotEquals(game.SALT_COLOR, game.pixels[at(400, game.HEIGHT)]);
  }

  @Test public void waterDissolvesSaltAndSandTurnsToMudOrSinks() {
    fresh();
    int ix = at(400, 300);
    walled(ix);
    game.pixels[ix] = game.WATER_COLOR;
    game.pixels[ix + 1] = game.SALT_COLOR;
    // The walls leave the salt as the water's only neighbour.
    stepUntilChanged(ix, ix + 1);
    assertEquals(game.SALT_WATER_COLOR, game.pixels[ix + 1]);
    assertEquals(game.BLANK, game.pixels[ix]);

    game.pixels[ix] = game.SAND_COLOR;
    game.pixels[ix + 1] = game.WATER_COLOR;
    stepUntilChanged(ix, ix + 1);
    assertEquals(game.MUD_COLOR, game.pixels[ix + 1]);
    assertEquals(game.BLANK, game.pixels[ix]);

    // Wall to the right and water below leave sinking as the sand's only move.
    game.pixels[ix] = game.SAND_COLOR;
    game.pixels[ix + 1] = game.WALL_COLOR;
    game.pixels[ix + game.width] = game.WATER_COLOR;
    // Reseeded so this part does not depend on how many random numbers the earlier parts used.
    game.randomSeed(1);
    stepUntilChanged(ix, ix);
    assertEquals(game.WATER_COLOR, game.pixels[ix]);
    assertEquals(game.SAND_COLOR, game.pixels[ix + game.width]);
  }

  @Test public void plantsGrowAndFireBurnsDiesAndMeetsWater() {
    fresh();
    int ix = at(400, 300);
    walled(ix);
    game.pixels[ix] = game.PLANT_COLOR;
    game.pixels[ix + 1] = game.WATER_COLOR;
    stepUntilChanged(ix, ix + 1);
    assertEquals(game.PLANT_COLOR, game.pixels[ix + 1]);

    game.pixels[ix] = game.FIRE_COLOR;
    stepUntilChanged(ix, ix + 1);
    assertEquals("plant catches fire", game.FIRE_COLOR, game.pixels[ix + 1]);
    // Replacing the plant leaves the fire with nothing next to it to burn.
    game.pixels[ix + 1] = game.WALL_COLOR;
    stepUntilChanged(ix, ix);
    assertEquals("lone fire dies out", game.BLANK, game.pixels[ix]);

    game.pixels[ix] = game.FIRE_COLOR;
    game.pixels[ix + 1] = game.WATER_COLOR;
    stepUntilChanged(ix, ix + 1);
    assertEquals(game.BLANK, game.pixels[ix]);
    assertEquals(game.BLANK, game.pixels[ix + 1]);

    // Oil beside fire becomes fire, and fire also appears in the cell above.
    game.pixels[ix] = game.OIL_COLOR;
    game.pixels[ix + 1] = game.FIRE_COLOR;
    stepUntilChanged(ix, ix);
    assertEquals(game.FIRE_COLOR, game.pixels[ix]);
    assertEquals("oil fire spreads", game.FIRE_COLOR, game.pixels[ix - game.width]);
  }

  @Test public void concreteSetsAndIceMeltsFreezesAndGrowsIcicles() {
    fresh();
    int ix = at(400, 300);
    walled(ix);
    game.pixels[ix] = game.CONC_COLOR;
    stepUntilChanged(ix, ix);
    assertEquals(game.WALL_COLOR, game.pixels[ix]);

    game.pixels[ix] = game.ICE_COLOR;
    game.pixels[ix + 1] = game.WATER_COLOR;
    stepUntilChanged(ix, ix + 1);
    assertEquals("water freezes", game.ICE_COLOR, game.pixels[ix + 1]);

    game.pixels[ix + 1] = game.FIRE_COLOR;
    // A single step decides it, so no loop: the ice goes blank and the fire beside it turns to
    // water.
    game.pset(ix);
    assertEquals("ice melts", game.BLANK, game.pixels[ix]);
    assertEquals(game.WATER_COLOR, game.pixels[ix + 1]);

    // A free cell below with water two rows down lets ice grow an icicle into the gap.
    game.pixels[ix] = game.ICE_COLOR;
    game.pixels[ix + 1] = game.WALL_COLOR;
    game.pixels[ix + game.width] = game.BLANK;
    game.pixels[ix + 2 * game.width] = game.WATER_COLOR;
    stepUntilChanged(ix, ix + game.width);
    assertEquals("icicle", game.ICE_COLOR, game.pixels[ix + game.width]);
  }

  @Test public void aSpawnerFillsOnlyEmptyNeighbours() {
    fresh();
    int ix = at(400, 300);
    // Not walled: each blank neighbour becomes sand, while water and the spawner itself stay.
    game.pixels[ix] = game.SANDMK_COLOR;
    game.pixels[ix + 1] = game.WATER_COLOR;
    stepUntilChanged(ix, ix - 1);
    assertEquals(game.SAND_COLOR, game.pixels[ix - 1]);
    assertEquals(game.SAND_COLOR, game.pixels[ix - game.width]);
    assertEquals(game.SAND_COLOR, game.pixels[ix + game.width]);
    assertEquals(game.WATER_COLOR, game.pixels[ix + 1]);
    assertEquals(game.SANDMK_COLOR, game.pixels[ix]);
  }

  @Test public void explosivesTakeAFreeParticleOrBurnWithoutOne() {
    fresh();
    // A 5 by 5 block of C-4 at x 400 to 404, y 298 to 302; ix is the middle of its right edge,
    // with fire to its right.
    for (int y = 298; y <= 302; y++)
      for (int x = 400; x <= 404; x++) game.pixels[at(x, y)] = game.C4_COLOR;
    int ix = at(404, 300);
    game.pixels[ix + 1] = game.FIRE_COLOR;
    // Steps until particle slot 0 is taken, at most 100 times.
    for (int i = 0; i < 100 && !game.particles[0].active; i++) game.pset(ix);
    assertEquals(3, game.particles[0].type);
    game.particles[0].drawParticle();
    game.loadPixels();
    // ix - 4 is x 400, the block's left edge, four cells from the blast's start.
    assertEquals("the blast draws fire", game.FIRE_COLOR, game.pixels[ix - 4]);

    // Marking every slot active leaves no free particle for a blast.
    for (MuddySandGame.Particle p : game.particles) p.active = true;
    walled(ix);
    game.pixels[ix] = game.GUNP_COLOR;
    game.pixels[ix + 1] = game.FIRE_COLOR;
    for (int i = 0; i < 100; i++) game.pset(ix);
    assertEquals("gunpowder waits for a particle", game.GUNP_COLOR, game.pixels[ix]);
    game.pixels[ix] = game.C4_COLOR;
    stepUntilChanged(ix, ix);
    assertEquals("C-4 burns without one", game.FIRE_COLOR, game.pixels[ix]);
    assertEquals(game.FIRE_COLOR, game.pixels[ix - game.width]);

    // Freeing only slot 5 makes the next blast take that slot.
    game.particles[5].active = false;
    walled(ix);
    game.pixels[ix] = game.GUNP_COLOR;
    game.pixels[ix + 1] = game.FIRE_COLOR;
    for (int i = 0; i < 100 && !game.particles[5].active; i++) game.pset(ix);
    assertEquals(1, game.particles[5].type);
    // the blast is sized by the gunpowder runs through the grain, each grain counted once
    for (int y = 0; y < 6; y++)
      for (int x = 0; x < 3; x++) game.pixels[at(x, y)] = game.GUNP_COLOR;
    assertEquals(3, game.compoundHor(at(1, 0), game.GUNP_COLOR));
    assertEquals(6, game.compoundVer(at(1, 0), game.GUNP_COLOR));

    game.particles[5].active = false;
    walled(ix);
    game.pixels[ix] = game.NITRO_COLOR;
    game.pixels[ix + 1] = game.FIRE_COLOR;
    stepUntilChanged(ix, ix);
    assertEquals(0, game.particles[5].type);
    assertTrue(game.particles[5].active);
  }

  @Test public void napalmSpreadsFire() {
    fresh();
    int ix = at(400, 300);
    walled(ix);
    game.pixels[ix] = game.NAPA_COLOR;
    game.pixels[ix + 1] = game.FIRE_COLOR;
    stepUntilChanged(ix, ix);
    assertEquals(game.FIRE_COLOR, game.pixels[ix]);
    assertEquals(game.FIRE_COLOR, game.pixels[ix + game.width]);
  }

  static File saveScene() {
    fresh();
    game.pixels[at(10, 10)] = game.WATER_COLOR;
    game.pixels[at(12, 10)] = game.SPOUT_COLOR;
    game.updatePixels();
    game.menu_count = new int[] {1, 2, 3, 4, 5, 1};
    game.savegame();
    // savegame reports the name in menu_text2[3] as a padded "Game <name> Saved"; trimming and
    // cutting both ends gives the file name inside sketchPath.
    return new File(game.sketchPath, game.menu_text2[3].trim().replaceAll("^Game | Saved$", ""));
  }

  @Test public void saveGameWritesHeaderAndPixels() {
    File save = saveScene();
    // A capitalised word, digits and four digits followed by three dash-separated numbers, then
    // the .sandmsave.gz ending.
    assertTrue(save.getName(), save.getName().matches("[A-Z][a-z]+_\\d+,_\\d{4}-\\d+-\\d+-\\d+\\.sandmsave\\.gz"));
    // loadStrings unpacks a .gz file while reading.
    String[] saved = PApplet.loadStrings(save);
    // Six header lines, menu_count[4] down to menu_count[1], then width and height, followed by
    // one line per pixel: 6 + 480000 lines, the seventh being pixel (0, 0).
    assertArrayEquals(new String[] {"5", "4", "3", "2", "800", "600", "0"}, Arrays.copyOf(saved, 7));
    assertEquals(6 + 800 * 600, saved.length);
    // At 1 the console timer runs out in this drawmenu call, which replaces the save message with
    // the default line.
    game.consoletimer = 1;
    game.drawmenu();
    assertEquals("    A Game Over Games Productions Mind Control Device", game.menu_text2[3]);
  }

  @Test public void loadGameBringsBackPixelsAndSpigotRates() throws Exception {
    File save = saveScene();
    game.loadPixels();
    int[] scene = game.pixels.clone();
    fresh();
    game.updatePixels();
    File notASave = folders.newFile("picture.png");
    // A file without the save ending leaves the pixels as they were.
    game.loadgame(notASave.getPath());
    game.loadPixels();
    assertEquals("another kind of file is ignored", game.BLANK, game.pixels[at(10, 10)]);
    game.loadgame(save.getPath());
    game.loadPixels();
    assertArrayEquals(scene, game.pixels);
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 1}, game.menu_count);
  }

  // After the restart: loadgame wrote loadingfile.ini and ran MuddySandGame.exe
  @Test public void aStartWithLoadingFileOpensAtTheSavedSizeAndLoadsIt() throws Exception {
    File save = saveScene();
    File folder = folders.newFolder();
    // The settings say 640 by 480, but the loading file's 800 by 600 wins.
    PApplet.saveStrings(new File(folder, "settings.ini"), new String[] {"[WIDTH]", "640", "[HEIGHT]", "480"});
    PApplet.saveStrings(new File(folder, "loadingfile.ini"), new String[] {save.getPath(), "800", "600"});
    MuddySandGame started = start(folder);
    assertEquals(800, started.width);
    assertEquals(600, started.height);
    assertEquals(5, started.menu_count[4]);
    started.loadPixels();
    assertEquals(game.SPOUT_COLOR, started.pixels[at(12, 10)]);
    // After loading, the file no longer holds the three lines written here.
    assertNotEquals(3, PApplet.loadStrings(new File(folder, "loadingfile.ini")).length);
    stop(started);
  }

  @Test public void fullscreenEntryTogglesAndLoadGameLeaves() {
    fresh();
    game.togglefullscreen();
    assertTrue(game.isfscreen);
    assertSame(game.frame, game.frame.getGraphicsConfiguration().getDevice().getFullScreenWindow());
    // A click at sheight - 43 leaves fullscreen and one at sheight - 27 enters it again; both rows
    // are measured from the screen height, not the window's.
    press(450, game.sheight - 43, LEFT);
    assertFalse(game.isfscreen);
    assertNull(game.frame.getGraphicsConfiguration().getDevice().getFullScreenWindow());
    press(450, game.sheight - 27, LEFT);
    assertTrue(game.isfscreen);
    game.togglefullscreen();
    assertFalse(game.isfscreen);
  }

  @Test public void qLeavesFullscreenAndQuits() {
    fresh();
    // Speed 0 so this draw only handles the key.
    game.menu_count[5] = 0;
    game.togglefullscreen();
    quits = 0;
    game.key = 'q';
    game.draw();
    // Cleared so later draws do not quit again; exit only counts, so the shared game keeps
    // running.
    game.key = 0;
    assertFalse(game.isfscreen);
    assertEquals(1, quits);
  }
}
