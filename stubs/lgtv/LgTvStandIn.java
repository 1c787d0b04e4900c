/*
 * Stand-in for an LG webOS TV in developer mode (a device, so not rebuilt here), for LgInstaller to reach:
 * a key server on port 9991 (GET /webos_rsa gives an RSA private key locked with a six-character passphrase,
 * made at start and printed, as the TV shows it) and an SSH server on port 9922 (Apache MINA SSHD) that lets
 * in user prisoner with that key alone, takes SFTP uploads into a folder of its own (root/media/developer
 * stands for /media/developer) and answers rm, mkdir, chmod, which and luna-send / luna-send-pub for
 * dev/install, dev/listApps and launch from what was really uploaded and installed.
 * Run on its own: main(address), 127.0.0.1 when none is given.
 */
package lgtv;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LgTvStandIn implements Closeable {
    public static final int KEY_PORT = 9991;
    public static final int SSH_PORT = 9922;

    public final String address;
    public final String passphrase;
    /** The TV's file system; root/media/developer stands for /media/developer. */
    public final Path root;
    public final Set<String> installed = ConcurrentHashMap.newKeySet();
    public final List<String> launched = new CopyOnWriteArrayList<>();

    private final HttpServer keyServer;
    private final SshServer sshServer;

    private LgTvStandIn(String address) throws Exception {
        this.address = address;
        SecureRandom random = new SecureRandom();
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            pin.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        passphrase = pin.toString();
        root = Files.createTempDirectory("lgtv");
        Files.createDirectories(root.resolve("media/developer"));

        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        key.writePrivateKey(pem, passphrase.getBytes(StandardCharsets.UTF_8));
        byte[] keyFile = pem.toByteArray();
        PublicKey publicKey = new ByteArrayBuffer(key.getPublicKeyBlob()).getRawPublicKey();

        keyServer = HttpServer.create(new InetSocketAddress(address, KEY_PORT), 0);
        keyServer.createContext("/webos_rsa", exchange -> {
            exchange.sendResponseHeaders(200, keyFile.length);
            exchange.getResponseBody().write(keyFile);
            exchange.close();
        });

        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost(address);
        sshServer.setPort(SSH_PORT);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshServer.setPublickeyAuthenticator((user, offered, session) ->
                "prisoner".equals(user) && KeyUtils.compareKeys(publicKey, offered));
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshServer.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override
            public void run() {
                StringBuilder out = new StringBuilder();
                int status = runLine(getCommand(), out);
                try {
                    getOutputStream().write(out.toString().getBytes(StandardCharsets.UTF_8));
                    getOutputStream().flush();
                } catch (IOException ignored) {
                }
                onExit(status);
            }
        });

        keyServer.start();
        sshServer.start();
    }

    public static LgTvStandIn start(String address) throws Exception {
        return new LgTvStandIn(address);
    }

    @Override
    public void close() throws IOException {
        keyServer.stop(0);
        sshServer.stop(true);
        delete(root);
    }

    /** Runs a shell line: words split on blanks, single quotes kept together, then ';' and '||'. */
    int runLine(String line, StringBuilder out) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        words.add(";");
        int status = 0;
        boolean skip = false;
        List<String> command = new ArrayList<>();
        for (String word : words) {
            if (!word.equals(";") && !word.equals("||")) {
                command.add(word);
                continue;
            }
            if (!skip && !command.isEmpty()) {
                status = runCommand(command, out);
            }
            skip = word.equals("||") && (skip || status == 0);
            command.clear();
        }
        return status;
    }

    private int runCommand(List<String> command, StringBuilder out) {
        String name = command.get(0);
        // Every word that starts with "-" is dropped, so options have no effect. In this stub rm
        // removes directories recursively without -r, and mkdir creates parents and accepts an
        // existing directory without -p, unlike POSIX rm and mkdir, which refuse.
        List<String> args = command.subList(1, command.size()).stream()
                .filter(a -> !a.startsWith("-")).collect(Collectors.toList());
        try {
            switch (name) {
                case "rm":
                    for (String arg : args) {
                        if (arg.endsWith("/*")) {
                            Path dir = file(arg.substring(0, arg.length() - 2));
                            if (Files.isDirectory(dir)) {
                                try (Stream<Path> children = Files.list(dir)) {
                                    for (Path child : (Iterable<Path>) children::iterator) delete(child);
                                }
                            }
                        } else {
                            delete(file(arg));
                        }
                    }
                    return 0;
                case "mkdir":
                    for (String arg : args) Files.createDirectories(file(arg));
                    return 0;
                case "chmod":
                    // Only an octal mode works here; a symbolic mode such as u+x fails to parse
                    // and the command returns 1, while POSIX chmod accepts it.
                    int mode = Integer.parseInt(args.get(0), 8);
                    StringBuilder perms = new StringBuilder();
                    for (int bit = 8; bit >= 0; bit--) {
                        perms.append((mode >> bit & 1) == 0 ? '-' : "rwx".charAt((8 - bit) % 3));
                    }
                    Files.setPosixFilePermissions(file(args.get(1)), PosixFilePermissions.fromString(perms.toString()));
                    return 0;
                case "which":
                    // This which knows only these two names and never searches PATH; any other
                    // name returns 1 with no output.
                    if (args.get(0).equals("luna-send") || args.get(0).equals("luna-send-pub")) {
                        out.append("/usr/bin/").append(args.get(0)).append('\n');
                        return 0;
                    }
                    return 1;
                case "luna-send":
                case "luna-send-pub":
                case "/usr/bin/luna-send":
                case "/usr/bin/luna-send-pub":
                    int uri = 1;
                    while (uri < command.size() && !command.get(uri).startsWith("luna://")) uri++;
                    if (uri + 1 >= command.size()) {
                        out.append("usage: luna-send [-n count] [-i] [-f] uri payload\n");
                        return 1;
                    }
                    out.append(luna(command.get(uri), command.get(uri + 1))).append('\n');
                    return 0;
                default:
                    out.append("sh: ").append(name).append(": not found\n");
                    return 127;
            }
        } catch (Exception e) {
            out.append(name).append(": ").append(e.getMessage()).append('\n');
            return 1;
        }
    }

    private String luna(String uri, String payload) {
        switch (uri) {
            case "luna://com.webos.appInstallService/dev/install":
                Path ipk = file(field(payload, "ipkUrl"));
                if (!Files.isRegularFile(ipk)) {
                    return "{\"returnValue\":false,\"errorText\":\"FAILED_IPK_NOT_EXIST\"}";
                }
                String id;
                try {
                    id = packageOf(ipk);
                } catch (IOException e) {
                    return "{\"returnValue\":false,\"errorText\":\"FAILED_IPK_PARSE: " + e.getMessage() + "\"}";
                }
                installed.add(id);
                return "{\"returnValue\":true,\"id\":\"" + id + "\",\"details\":{\"state\":\"installed\"},\"status\":\"SUCCESS\"}";
            case "luna://com.webos.applicationManager/dev/listApps":
                return "{\"returnValue\":true,\"apps\":[" + installed.stream().sorted()
                        .map(app -> "{\"id\":\"" + app + "\"}").collect(Collectors.joining(",")) + "]}";
            case "luna://com.webos.applicationManager/launch":
                String app = field(payload, "id");
                if (!installed.contains(app)) {
                    return "{\"returnValue\":false,\"errorText\":\"" + app + " was not found\"}";
                }
                launched.add(app);
                return "{\"returnValue\":true,\"id\":\"" + app + "\"}";
            default:
                return "{\"returnValue\":false,\"errorText\":\"Unknown method " + uri + "\"}";
        }
    }

    /** The Package of an ipk: an ar archive whose control.tar.gz holds the control file. */
    private static String packageOf(Path ipk) throws IOException {
        try (ArArchiveInputStream ar = new ArArchiveInputStream(Files.newInputStream(ipk))) {
            for (ArArchiveEntry entry; (entry = ar.getNextEntry()) != null; ) {
                if (!entry.getName().equals("control.tar.gz")) continue;
                TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(ar));
                for (TarArchiveEntry file; (file = tar.getNextEntry()) != null; ) {
                    if (!file.getName().replaceFirst("^\\./", "").equals("control")) continue;
                    Matcher m = Pattern.compile("(?m)^Package:\\s*(\\S+)").matcher(new String(tar.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) return m.group(1);
                }
            }
        }
        throw new IOException("no Package in control.tar.gz");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private Path file(String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) throw new IllegalArgumentException("Permission denied: " + path);
        return file;
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> all = Files.walk(path)) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    public static void main(String[] args) throws Exception {
        LgTvStandIn tv = start(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("LG TV stand-in at " + tv.address + " (key server :" + KEY_PORT + ", SSH :" + SSH_PORT
                + "), passphrase: " + tv.passphrase);
        Thread.currentThread().join();
    }
}
