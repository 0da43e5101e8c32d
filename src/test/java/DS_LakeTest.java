/*
 * Opens DS_Lake through stubs/AppletHost on pages and pictures written into a temporary folder,
 * as the host's main does, and checks its jobs and the rules they rest on. Needs a display (Xvfb).
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DS_LakeTest {
  /**
   * The credits line every page carries by default; DS_Lake compares the page's credits against
   * it, and the hover and click tests expect the text before the parenthesis and the site inside
   * it.
   */
  static final String CREDITS = "Applet by Marco Schenck (www.lakefx.example)";
  /**
   * The exact status line that init keeps showing, without ever starting, when the credits are
   * missing or differ.
   */
  static final String WARNING = "Don't remove Marco Schenck's credits line";
  /**
   * JUnit gives each test a fresh folder; all pictures and the page are written here, and
   * AppletHost reads them back from here.
   */
  @TempDir Path dir;
  /**
   * Every opened host is kept so close can end its animation and dispose its frame, including
   * hosts whose init never returned.
   */
  List<AppletHost> hosts = new ArrayList<AppletHost>();
  /**
   * Threads still blocked in init from spins; they are stopped before the hosts are closed.
   */
  List<Thread> spinning = new ArrayList<Thread>();

  @BeforeEach
  void background() throws Exception {
    // Row y gets grey 40 + 3y, so rows 0..59 run from 40 to 217 and each row differs, which lets
    // the mirror test tell rows apart.
    picture("bg.png", 80, 60, (x, y) -> grey(40 + 3 * y));
  }

  @AfterEach
  void close() throws Exception {
    for (Thread t : spinning) t.stop();
    for (AppletHost host : hosts) {
      // Hosts that never started have a null thread, so end returns at once for them without
      // joining.
      end((DS_Lake) host.applet);
      host.frame.dispose();
    }
  }

  // Ends the animation through run's own loop condition: Thread.stop, which DS_Lake.stop uses, can
  // kill the thread inside an AWT lock and hang the rest of the run.
  static void end(DS_Lake lake) throws InterruptedException {
    // The reference is taken before the field is cleared, because the field is the loop condition
    // run reads; join then waits until run has left its loop.
    Thread animation = lake.thread;
    lake.thread = null;
    if (animation != null) animation.join();
  }

  /**
   * v must stay in 0..255, or its high bits spill into the neighbouring channel.
   */
  static int grey(int v) { return 0xFF000000 | v << 16 | v << 8 | v; }

  void picture(String name, int w, int h, IntBinaryOperator rgb) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) img.setRGB(x, y, rgb.applyAsInt(x, y));
    ImageIO.write(img, "png", dir.resolve(name).toFile());
  }

  // An 80x60 page with credits and image=bg.png, then the given name/value pairs; null drops one.
  String page(String... pairs) throws Exception {
    // Insertion order keeps credits and image first; a later pair with the same key replaces the
    // default in place, and a null value is skipped when writing.
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("credits", CREDITS);
    params.put("image", "bg.png");
    // pairs must have even length, or pairs[i + 1] runs off the end.
    for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
    // The applet size matches bg.png, so the default background is used without rescaling.
    StringBuilder html = new StringBuilder("<html><body>\n<applet code=\"DS_Lake.class\" width=80 height=60>\n");
    for (Map.Entry<String, String> p : params.entrySet())
      if (p.getValue() != null) html.append("<param name=\"" + p.getKey() + "\" value=\"" + p.getValue() + "\">\n");
    // Every call overwrites the same page.html; AppletHost reads it in its constructor, so a test
    // may write the next page once the previous host is open.
    Path file = dir.resolve("page.html");
    Files.writeString(file, html + "</applet>\n</body></html>\n");
    return file.toString();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 polls 20 ms apart, about ten seconds; the final assert makes a timeout fail the
    // test.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
    assertTrue(condition.getAsBoolean());
  }

  AppletHost open(String location) throws Exception {
    AppletHost host = new AppletHost(location);
    hosts.add(host);
    host.run();
    // Both are needed: the status text comes from start, and the first composed frame exists only
    // once frameImage is set.
    waitFor(() -> "Lake started".equals(host.status.getText()) && ((DS_Lake) host.applet).frameImage != null);
    return host;
  }

  // Opens the page and ends the animation thread, so the test can step frames itself.
  DS_Lake stopped(String location) throws Exception {
    DS_Lake lake = (DS_Lake) open(location).applet;
    end(lake);
    return lake;
  }

  // Runs init on a thread of the test and checks that it keeps spinning with this status line.
  void spins(String location, String message) throws Exception {
    // The host is built here; only init and start go to another thread, because init is expected
    // to block.
    AppletHost host = new AppletHost(location);
    hosts.add(host);
    Thread init = new Thread(host::run);
    spinning.add(init);
    init.start();
    waitFor(() -> message.equals(host.status.getText()));
    // After a further 300 ms the thread must still be in init with the same message and no
    // animation thread must exist.
    Thread.sleep(300);
    assertTrue(init.isAlive());
    assertEquals(message, host.status.getText());
    assertNull(((DS_Lake) host.applet).thread);
  }

  static void mouse(DS_Lake lake, int id, int y) {
    // The event is at x = 5 with click count 1; Component.dispatchEvent runs the listeners before
    // returning, so callers can assert right after.
    lake.dispatchEvent(new MouseEvent(lake, id, System.currentTimeMillis(), 0, 5, y, 1, false));
  }

  @Test
  void animationShowsBackgroundAboveAndMirroredPaletteBelowTheWaterline() throws Exception {
    DS_Lake lake = (DS_Lake) open(page("lakeheight", "30")).applet;
    // Waiting for phase to change proves the animation thread has composed at least one frame.
    int phase = lake.phase;
    waitFor(() -> lake.phase != phase);
    end(lake);
    // With the thread ended, one frame is composed on the test thread and cannot change while it
    // is read.
    lake.UpdateFrame();
    int w = lake.width, h = lake.height, wl = lake.waterline;
    assertEquals(30, wl);
    // Frame row y must equal background row h - wl - 1 + y: with h = 60 and wl = 30, frame row 0
    // shows background row 29 and row 29 shows row 58.
    for (int y = 0; y < wl; y++)
      assertArrayEquals(Arrays.copyOfRange(lake.backgroundPixels, (h - wl - 1 + y) * w, (h - wl + y) * w),
          Arrays.copyOfRange(lake.frame, y * w, (y + 1) * w));
    // Each row below the waterline must equal one of the h - wl palette rows, so the ripple only
    // chooses rows and never mixes pixels.
    for (int y = wl; y < h; y++) {
      int[] row = Arrays.copyOfRange(lake.frame, y * w, (y + 1) * w);
      boolean found = false;
      for (int k = 0; k < h - wl && !found; k++)
        found = Arrays.equals(row, Arrays.copyOfRange(lake.palette, k * w, (k + 1) * w));
      assertTrue(found, "row " + y + " is not a lake row of the palette");
    }
  }

  @Test
  void textLinesScrollInTurn() throws Exception {
    DS_Lake lake = stopped(page("overtext1", "One", "overtextspeed1", "3",
        "overtext2", "Two", "overTextType2", "scrollright", "overtexty2", "20"));
    lake.currentLine = 0;
    lake.resetpos();
    Graphics g = lake.getGraphics();
    assertEquals(80, lake.OverTextX);
    // Speed 3 moves the text left 3 pixels a frame: 80, then 77, then 74.
    lake.drawFrame(g);
    assertEquals(77, lake.OverTextX);
    lake.drawFrame(g);
    assertEquals(74, lake.OverTextX);
    // Frames are stepped until the first line has scrolled off, capped at 500.
    for (int i = 0; i < 500 && lake.currentLine == 0; i++) lake.drawFrame(g);
    assertEquals(1, lake.currentLine);
    int th = lake.ft[1].getHeight();
    // The second line scrolls right, so it starts one text width left of the edge; its Y is
    // overtexty plus half and an eighth of the font height, e.g. height 16 gives 20 + 8 + 2 = 30.
    assertEquals(-lake.ft[1].stringWidth("Two"), lake.OverTextX);
    assertEquals(20 + (th >> 1) + (th >> 3), lake.OverTextY);
  }

  @Test
  void overlayPictureIsCentredOrPlaced() throws Exception {
    picture("over.png", 10, 6, (x, y) -> 0xFFFF0000);
    DS_Lake centred = stopped(page("OverImage", "over.png"));
    // Centred means (80 - 10) / 2 = 35 across and (60 - 6) / 2 = 27 down.
    assertEquals(35, centred.OverImageX);
    assertEquals(27, centred.OverImageY);
    DS_Lake placed = stopped(page("OverImage", "over.png", "OverImageX", "5", "OverImageY", "7"));
    assertEquals(5, placed.OverImageX);
    assertEquals(7, placed.OverImageY);
    placed.drawFrame(placed.getGraphics());
    BufferedImage shown = (BufferedImage) placed.offImage;
    // Placed at (5, 7), the red picture covers x 5..14 and y 7..12, so (6, 8) is red and (4, 8),
    // left of it, is not.
    assertEquals(0xFFFF0000, shown.getRGB(6, 8));
    assertNotEquals(0xFFFF0000, shown.getRGB(4, 8));
  }

  @Test
  void mouseMovesTheWaterlineUnlessFrozen() throws Exception {
    DS_Lake lake = stopped(page());
    // A move sets the waterline to the mouse y, and a composed frame keeps it there.
    mouse(lake, MouseEvent.MOUSE_MOVED, 12);
    assertEquals(12, lake.waterline);
    lake.UpdateFrame();
    assertEquals(12, lake.waterline);
    DS_Lake frozen = stopped(page("interactive", "no"));
    mouse(frozen, MouseEvent.MOUSE_MOVED, 12);
    assertEquals(12, frozen.waterline);
    // With interactive=no the move still sets the waterline, but the next frame puts it back to
    // lakelevel.
    frozen.UpdateFrame();
    assertEquals(frozen.lakelevel, frozen.waterline);
    // Moves that land while a frame is composed must not break the running animation.
    DS_Lake running = (DS_Lake) open(page()).applet;
    // One second of moves alternating between the top row and the bottom row, all while the
    // animation thread composes frames.
    for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
      mouse(running, MouseEvent.MOUSE_MOVED, 0);
      mouse(running, MouseEvent.MOUSE_MOVED, 59);
    }
    assertTrue(running.thread.isAlive());
  }

  @Test
  void hoverShowsTheMessageAndClickOpensTheSite() throws Exception {
    AppletHost host = open(page());
    DS_Lake lake = (DS_Lake) host.applet;
    // Entering shows the credits text before the parenthesis; exiting clears the status line.
    mouse(lake, MouseEvent.MOUSE_ENTERED, 10);
    assertEquals("Applet by Marco Schenck", host.status.getText());
    assertTrue(lake.hoveringMouse);
    mouse(lake, MouseEvent.MOUSE_EXITED, 10);
    assertEquals("", host.status.getText());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // showDocument in AppletHost only prints, so System.out is captured; finally restores it even
    // if dispatch throws.
    System.setOut(new PrintStream(printed, true));
    try {
      mouse(lake, MouseEvent.MOUSE_PRESSED, 10);
    } finally {
      System.setOut(out);
    }
    assertEquals("showDocument http://www.lakefx.example _blank", printed.toString().trim());
  }

  @Test
  void creditsMissingOrWrongKeepInitSpinning() throws Exception {
    // A null value leaves the credits param off the page altogether.
    spins(page("credits", null), WARNING);
    spins(page("credits", "Applet by somebody else"), WARNING);
  }

  @Test
  void missingBackgroundReportsTheLoadError() throws Exception {
    // The status must match exactly, trailing space included, so nothing is appended after it.
    spins(page("image", "nothing.png"), "Error loading image ");
  }

  @Test
  void paletteTypesTintTheMirroredBottomRow() throws Exception {
    // Only the bottom row has a known colour, and palette row 0 is built from that mirrored row.
    picture("known.png", 80, 60, (x, y) -> y == 59 ? 0x336699 : 0xFFFFFF);
    AppletHost host = open(page("image", "known.png"));
    DS_Lake lake = (DS_Lake) host.applet;
    int[] expected = {0xFF336699, 0xFF002F5F, 0xFF005F5F, 0xFF19334C};
    for (int type = 1; type <= 4; type++) {
      // The new value goes into the host's map; getParam reads it again, and BuildPalette must
      // follow it to use the new type.
      host.params.put("palette", String.valueOf(type));
      lake.getParam();
      lake.BuildPalette();
      assertEquals(expected[type - 1], lake.palette[0], "palette " + type);
    }
  }

  @Test
  void lakeheightAndPaletteAreClamped() throws Exception {
    AppletHost host = open(page());
    DS_Lake lake = (DS_Lake) host.applet;
    // Each case gives lakeheight, palette, the expected lakelevel and the expected palettetype; at
    // height 60 the levels match height minus lakeheight kept within 0..59, and palette is held
    // within 1..4.
    String[][] cases = {{"0", "0", "59", "1"}, {"40", "3", "20", "3"}, {"200", "9", "0", "4"}};
    for (String[] c : cases) {
      host.params.put("lakeheight", c[0]);
      host.params.put("palette", c[1]);
      lake.getParam();
      assertEquals(Integer.parseInt(c[2]), lake.lakelevel, "lakeheight " + c[0]);
      assertEquals(Integer.parseInt(c[3]), lake.palettetype, "palette " + c[1]);
    }
    // With height raised to 300, an oversize lakeheight yields 44 rather than 0, so the clamp
    // depends on height.
    lake.height = 300;
    host.params.put("lakeheight", "1000");
    lake.getParam();
    assertEquals(44, lake.lakelevel);
  }

  @Test
  void backgroundOfAnotherSizeIsRescaledNearestNeighbour() throws Exception {
    // Red carries x and green carries y, so every pixel of the 50x35 picture is distinct.
    IntBinaryOperator colour = (x, y) -> 0xFF000000 | x << 16 | y << 8 | 0x80;
    picture("small.png", 50, 35, colour);
    DS_Lake lake = (DS_Lake) open(page("image", "small.png")).applet;
    for (int y = 0; y < 60; y++)
      for (int x = 0; x < 80; x++)
        assertEquals(colour.applyAsInt((int) (x * 50.0 / 80), (int) (y * 35.0 / 60)),
            lake.backgroundPixels[y * 80 + x], "pixel " + x + "," + y);
  }

  @Test
  void colourParametersNeedSixHexDigits() throws Exception {
    AppletHost host = open(page());
    DS_Lake lake = (DS_Lake) host.applet;
    // Only six hex digits are accepted; four digits, a non-hex digit or a missing param all give
    // the default.
    host.params.put("good", "FF8000");
    host.params.put("short", "FF80");
    host.params.put("bad", "GG8000");
    assertEquals(new Color(0xFF8000), lake.getColorParam("good", Color.blue));
    assertEquals(Color.blue, lake.getColorParam("short", Color.blue));
    assertEquals(Color.blue, lake.getColorParam("bad", Color.blue));
    assertEquals(Color.blue, lake.getColorParam("missing", Color.blue));
  }

  @Test
  void overtextCountStopsAtAGapAndBadSpeedsFallBackToTwo() throws Exception {
    DS_Lake lake = (DS_Lake) open(page("overtext1", "a", "overtextspeed1", "0", "overtext2", "b",
        "overtextspeed2", "9", "overtext3", "c", "overtextspeed3", "4", "overtext5", "e")).applet;
    // overtext4 is missing, so counting stops at three and overtext5 is never read.
    assertEquals(3, lake.OverTextC);
    // Speeds 0 and 9 both fall back to 2, while 4 is kept.
    assertArrayEquals(new int[] {2, 2, 4}, lake.speed);
  }

  @Test
  void wrongRegistrationKeyOverHttpStaysUnregistered() throws Exception {
    // Port 0 lets the system pick a free port on loopback.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The request path without its leading slash names a file in the temp folder, so the page
      // and bg.png are both served over HTTP.
      byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      page("regkey", "not-a-valid-key", "regstatusmsg", "Registered lake");
      AppletHost host = open("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
      DS_Lake lake = (DS_Lake) host.applet;
      assertEquals("127.0.0.1", lake.getDocumentBase().getHost());
      // An invalid key leaves the applet unregistered, yet hovering shows the page's regstatusmsg
      // instead of the credits text.
      assertFalse(lake.registered);
      mouse(lake, MouseEvent.MOUSE_ENTERED, 10);
      assertEquals("Registered lake", host.status.getText());
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }
}
