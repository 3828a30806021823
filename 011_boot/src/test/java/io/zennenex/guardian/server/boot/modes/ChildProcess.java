package io.zennenex.guardian.server.boot.modes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A server the mode tests run in a process of its own, on loopback: the Guardian server (as the
 * README starts it, with guardian-site.xml settings changed and files put on the classpath ahead
 * of the server's own), a stand-in of stubs/ (its jar), or Debian's redis-server. The server runs
 * apart from the test JVM because its managers are JVM-wide singletons that read guardian-site.xml
 * (the LDAP type, the Redis address), because OPENLDAP mode's kadmin reads KRB5_CONFIG from the
 * environment, and because a Redis session must outlive the server process.
 */
final class ChildProcess implements AutoCloseable {
  static final Path ROOT = Paths.get("..").toAbsolutePath().normalize();
  private static final Path LOGS = Paths.get("target", "modes").toAbsolutePath();

  final int port;
  final String url;
  private final Process process;
  private final Path log;

  private ChildProcess(int port, Process process, Path log) {
    this.port = port;
    this.url = "http://127.0.0.1:" + port;
    this.process = process;
    this.log = log;
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /**
   * The Guardian server on the port, with these guardian-site.xml settings, these files (name to
   * content) on its classpath and these environment variables. Returns once it is up.
   */
  static ChildProcess guardian(String name, int port, Map<String, String> settings,
                               Map<String, String> files, Map<String, String> env)
      throws Exception {
    Path conf = Files.createTempDirectory("guardian-" + name + "-");
    Map<String, String> site = new LinkedHashMap<>(settings);
    site.putIfAbsent("guardian.server.bind.port", String.valueOf(port));
    site.putIfAbsent("guardian.server.address", "127.0.0.1:" + port);
    site.putIfAbsent("guardian.server.access.token.server.address", "127.0.0.1:" + port);
    writeSite(conf.resolve("guardian-site.xml"), site);
    for (Map.Entry<String, String> file : files.entrySet()) {
      Files.writeString(conf.resolve(file.getKey()), file.getValue());
    }
    String classpath = System.getProperty("surefire.test.class.path",
        System.getProperty("java.class.path"));
    ProcessBuilder builder = new ProcessBuilder(java(), "-Xmx768m",
        "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
        "-Djava.security.krb5.conf=" + ROOT.resolve("hosts/directory/krb5.conf"),
        "-cp", conf + File.pathSeparator + classpath,
        ModeServerMain.class.getName(), "--server.port=" + port);
    // From the project root, as the README starts it: guardian-site.xml names paths from there
    builder.directory(ROOT.toFile()).environment().putAll(env);
    ChildProcess child = start(name, port, builder);
    child.await(() -> Files.readString(child.log).contains(ModeServerMain.READY), 180);
    return child;
  }

  /** A stand-in of stubs/&lt;module&gt; (its jar) on the port, with its options. */
  static ChildProcess standIn(String module, String artifact, int port, String... options)
      throws Exception {
    Path path = ROOT.resolve("stubs/" + module + "/target/" + artifact + "-1.0.0-SNAPSHOT.jar");
    List<String> command = new ArrayList<>(Arrays.asList(java(), "-jar", path.toString(),
        "--host=127.0.0.1", "--port=" + port));
    command.addAll(Arrays.asList(options));
    ChildProcess child = start(module, port, new ProcessBuilder(command));
    child.await(() -> listens(port), 60);
    return child;
  }

  /** Debian's redis-server on the port, keeping nothing on disk. */
  static ChildProcess redis(int port) throws Exception {
    ChildProcess child = start("redis", port, new ProcessBuilder("redis-server", "--port",
        String.valueOf(port), "--bind", "127.0.0.1", "--save", "", "--appendonly", "no"));
    child.await(() -> listens(port), 30);
    return child;
  }

  @Override
  public void close() throws InterruptedException {
    process.destroy();
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly().waitFor();
    }
  }

  private static ChildProcess start(String name, int port, ProcessBuilder builder)
      throws IOException {
    Files.createDirectories(LOGS);
    Path log = LOGS.resolve(name + "-" + port + ".log");
    builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
    return new ChildProcess(port, builder.start(), log);
  }

  private interface Check {
    boolean ok() throws Exception;
  }

  private void await(Check check, int seconds) throws Exception {
    long deadline = System.currentTimeMillis() + seconds * 1000L;
    while (!check.ok()) {
      if (!process.isAlive() || System.currentTimeMillis() > deadline) {
        close();
        throw new IllegalStateException("Not up on port " + port + "; last lines of " + log
            + ":\n" + tail());
      }
      Thread.sleep(500);
    }
  }

  private String tail() throws IOException {
    List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
    return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
  }

  private static boolean listens(int port) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static String java() {
    return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  }

  /** The server's guardian-site.xml with these properties set (replaced or added). */
  private static void writeSite(Path target, Map<String, String> settings) throws Exception {
    Document site;
    try (InputStream in = ChildProcess.class.getResourceAsStream("/guardian-site.xml")) {
      site = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    Map<String, String> left = new LinkedHashMap<>(settings);
    NodeList properties = site.getElementsByTagName("property");
    for (int i = 0; i < properties.getLength(); i++) {
      Element property = (Element) properties.item(i);
      String name = property.getElementsByTagName("name").item(0).getTextContent().trim();
      if (left.containsKey(name)) {
        property.getElementsByTagName("value").item(0).setTextContent(left.remove(name));
      }
    }
    for (Map.Entry<String, String> setting : left.entrySet()) {
      Element property = site.createElement("property");
      Element name = site.createElement("name");
      name.setTextContent(setting.getKey());
      Element value = site.createElement("value");
      value.setTextContent(setting.getValue());
      property.appendChild(name);
      property.appendChild(value);
      site.getDocumentElement().appendChild(property);
    }
    TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(site), new StreamResult(target.toFile()));
  }
}
