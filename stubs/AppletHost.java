/*
 * Stand-in for the browser's applet host (the Java plug-in or an applet viewer), which cannot be
 * had here. It reads the first <applet> tag of an HTML page, creates the applet class with a stub
 * and a context for it, shows it in a Frame with a status line under it, then calls init and
 * start. showDocument prints the URL and target instead of opening a browser window.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext {
  URL page;
  Map<String, String> params = new HashMap<String, String>();
  Applet applet;
  Label status = new Label();
  Frame frame;

  // Reads the page, creates the applet and shows it sized width x height; init is not called yet.
  AppletHost(String location) throws Exception {
    page = location.matches("[a-zA-Z]+:.*") ? new URL(location) : new File(location).toURI().toURL();
    String html;
    try (InputStream in = page.openStream()) {
      html = new String(in.readAllBytes(), "ISO-8859-1");
    }
    Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
    if (!tag.find()) throw new IllegalArgumentException("no <applet> tag in " + page);
    Map<String, String> attributes = attributes(tag.group(1));
    Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
    while (param.find()) {
      Map<String, String> p = attributes(param.group(1));
      if (p.get("name") != null) params.put(p.get("name").toLowerCase(), p.get("value"));
    }
    String code = attributes.get("code").replaceFirst("\\.class$", "");
    applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
        Integer.parseInt(attributes.get("height"))));
    frame = new Frame(page.toString());
    frame.add(applet, BorderLayout.CENTER);
    frame.add(status, BorderLayout.SOUTH);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    frame.pack();
    frame.setVisible(true);
  }

  // name=value pairs of a tag, names in lower case; values quoted with " or ', or bare.
  static Map<String, String> attributes(String text) {
    Map<String, String> map = new HashMap<String, String>();
    Matcher m = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(text);
    while (m.find())
      map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
    return map;
  }

  void run() {
    applet.init();
    applet.start();
    System.out.println(applet.getAppletInfo());
  }

  public static void main(String[] args) throws Exception {
    new AppletHost(args[0]).run();
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase() {
    try { return new URL(page, "."); } catch (Exception e) { return page; }
  }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  // AppletContext
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public void showStatus(String text) { status.setText(text); }
  public void showDocument(URL url) { showDocument(url, "_self"); }
  public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
