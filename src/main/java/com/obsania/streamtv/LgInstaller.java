/*
 * Installs a packaged webOS app on a TV in developer mode, and finds such TVs on the local IPv4
 * subnet. All network work runs on background executors, and every callback is posted through a
 * main-looper Handler. startInstall fetches the TV's private key over HTTP with downloadKey, opens
 * a JSch SSH session with that key and the passphrase, and uploads the asset over SFTP. It then
 * runs luna-send commands through executeCommand to install, verify and launch the app, reporting
 * progress 15, 40, 60, 80, 95 in that order. scanSubnetForLgTv builds host addresses from
 * getSubnetPrefix and probes the key port on each one.
 */
package com.obsania.streamtv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LgInstaller {
    private static final String TAG = "LgInstaller";
    /**
     * Port of the developer-mode SSH server used for the command and SFTP session.
     */
    private static final int SSH_PORT = 9922;
    /**
     * Port serving the private key over HTTP; the subnet scan also probes it to detect a TV.
     */
    private static final int KEY_PORT = 9991;

    /**
     * Calls always arrive on the main thread, and each startInstall run ends with exactly one of
     * onSuccess or onError.
     */
    public interface InstallCallback {
        void onProgress(int percent, String message);
        void onSuccess(String message);
        void onError(String message);
    }

    /**
     * onTvFound is always followed by onScanComplete(true) in the same posted runnable, while a
     * failed scan gets only onScanComplete(false).
     */
    public interface ScanCallback {
        void onTvFound(String ip);
        void onScanComplete(boolean found);
    }

    /**
     * Returns at once; the executor is shut down right after queuing the task, so its single
     * thread ends when the install finishes or fails.
     */
    public static void startInstall(Context context, String ip, String passphrase, InstallCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            Session session = null;
            try {
                // Validation runs inside the task so that bad input reaches the caller through
                // onError instead of being thrown.
                if (ip == null || ip.trim().isEmpty()) {
                    throw new Exception("Informe o IP da TV LG (ex: 192.168.1.50).");
                }
                // Only a minimum is enforced: any trimmed passphrase of six or more characters
                // passes.
                if (passphrase == null || passphrase.trim().length() < 6) {
                    throw new Exception("Informe a Passphrase de 6 caracteres mostrada na TV.");
                }

                final String tvIp = ip.trim();
                final String pin = passphrase.trim();

                // 1. Download Key
                mainHandler.post(() -> callback.onProgress(15, "Obtendo chave de segurança da TV (" + tvIp + ")..."));
                byte[] keyBytes = downloadKey(tvIp);
                // downloadKey already throws on a non-200 status, so this check catches a 200
                // reply with an empty body.
                if (keyBytes == null || keyBytes.length == 0) {
                    throw new Exception("Não foi possível obter a chave da TV. Verifique se o 'Key Server' está 'ON' no app Developer Mode da TV.");
                }

                mainHandler.post(() -> callback.onProgress(40, "Autenticando conexão SSH com a TV..."));

                // 2. Configure JSch with RSA keys
                JSch.setConfig("server_host_key", "ssh-rsa,rsa-sha2-512,rsa-sha2-256,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
                // These static settings change JSch defaults for every later session in the
                // process; the per-session Properties below repeat them.
                JSch.setConfig("PubkeyAcceptedAlgorithms", "ssh-rsa,rsa-sha2-512,rsa-sha2-256");
                JSch.setConfig("PubkeyAcceptedKeyTypes", "ssh-rsa,rsa-sha2-512,rsa-sha2-256");
                JSch jsch = new JSch();
                jsch.removeAllIdentity();
                // The downloaded key is registered as the only identity, and the passphrase serves
                // as the key's decryption passphrase.
                jsch.addIdentity("webos_rsa", keyBytes, null, pin.getBytes(StandardCharsets.UTF_8));

                session = jsch.getSession("prisoner", tvIp, SSH_PORT);
                Properties config = new Properties();
                // No known_hosts entry is needed, so the first connection to any TV address goes
                // ahead without a host-key prompt.
                config.put("StrictHostKeyChecking", "no");
                config.put("server_host_key", "ssh-rsa,rsa-sha2-512,rsa-sha2-256,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
                config.put("PubkeyAcceptedAlgorithms", "ssh-rsa,rsa-sha2-512,rsa-sha2-256");
                config.put("PubkeyAcceptedKeyTypes", "ssh-rsa,rsa-sha2-512,rsa-sha2-256");
                // JSch offers these lists in order and uses the first entry the server also
                // supports.
                config.put("kex", "diffie-hellman-group14-sha256,diffie-hellman-group14-sha1,diffie-hellman-group1-sha1,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521");
                config.put("cipher.s2c", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
                config.put("cipher.c2s", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
                config.put("mac.s2c", "hmac-sha1,hmac-sha2-256,hmac-sha2-512,hmac-sha1-96,hmac-md5");
                config.put("mac.c2s", "hmac-sha1,hmac-sha2-256,hmac-sha2-512,hmac-sha1-96,hmac-md5");
                config.put("PreferredAuthentications", "publickey,password,keyboard-interactive");
                session.setConfig(config);
                // setTimeout is the socket read timeout, while the argument to connect below
                // bounds the handshake.
                session.setTimeout(15000);

                try {
                    // The original JSch message is kept inside the hint so the real cause still
                    // reaches the user.
                    session.connect(15000);
                } catch (Exception e) {
                    throw new Exception("Falha na conexão SSH com a TV: confira se a Passphrase está correta e a TV ligada no mesmo Wi-Fi (" + e.getMessage() + ")");
                }

                mainHandler.post(() -> callback.onProgress(60, "Enviando pacote oficial uPlay para a TV..."));

                // Clear temp first
                try {
                    // Emptying the temp directory removes earlier uploads, and a failure here is
                    // ignored because the upload can still proceed.
                    executeCommand(session, "rm -rf /media/developer/temp/* ; mkdir -p /media/developer/temp", 4000);
                } catch (Exception ignored) {}

                // Upload IPK via SFTP
                ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect(10000);
                try {
                    // mkdir throws when the directory already exists, which is the usual case
                    // after the command above.
                    sftp.mkdir("/media/developer/temp");
                } catch (Exception ignored) {}

                // The asset stream is closed by try-with-resources, and the SFTP channel is closed
                // in finally even if put fails, leaving the SSH session open.
                try (InputStream ipkStream = context.getAssets().open("com.obsania.stream.ipk")) {
                    sftp.put(ipkStream, "/media/developer/temp/com.obsania.stream.ipk");
                } finally {
                    sftp.disconnect();
                }

                try {
                    executeCommand(session, "chmod 777 /media/developer/temp/com.obsania.stream.ipk", 4000);
                } catch (Exception ignored) {}

                mainHandler.post(() -> callback.onProgress(80, "Instalando uPlay no sistema webOS da TV..."));

                // Exec Luna install
                // Test which luna-send binary exists on target
                String lunaSend = "/usr/bin/luna-send-pub";
                try {
                    // `which a || which b` prints the path of the first binary found; for example,
                    // an output of "/usr/bin/luna-send" lacks "-pub" and switches the path, while
                    // empty output keeps the default.
                    String which = executeCommand(session, "which luna-send-pub || which luna-send", 3000).trim();
                    if (!which.contains("luna-send-pub") && which.contains("luna-send")) {
                        lunaSend = "/usr/bin/luna-send";
                    }
                } catch (Exception ignored) {}

                // -i keeps the subscription open, so this call returns early only when
                // executeCommand sees a status marker; otherwise it waits the full 35 seconds.
                String installCommand = lunaSend + " -i 'luna://com.webos.appInstallService/dev/install' '{\"id\":\"com.ares.defaultName\",\"ipkUrl\":\"/media/developer/temp/com.obsania.stream.ipk\",\"subscribe\":true}'";
                String result = executeCommand(session, installCommand, 35000);
                Log.d(TAG, "Install output: " + result);

                // Success markers are plain substring checks on the combined stdout and stderr
                // text.
                if (!result.contains("SUCCESS") && !result.contains("installed")) {
                    // Try with application id com.obsania.stream as explicit fallback
                    String fallbackCommand = lunaSend + " -i -f 'luna://com.webos.appInstallService/dev/install' '{\"id\":\"com.obsania.stream\",\"ipkUrl\":\"/media/developer/temp/com.obsania.stream.ipk\",\"subscribe\":true}'";
                    String fallbackResult = executeCommand(session, fallbackCommand, 25000);
                    Log.d(TAG, "Alt install output: " + fallbackResult);
                    // Appending keeps both outputs visible to the success test and the error
                    // message below.
                    if (!fallbackResult.isEmpty()) {
                        result = result + "\n" + fallbackResult;
                    }
                }

                // Verify install via listApps
                String listResult = executeCommand(session, lunaSend + " -n 1 'luna://com.webos.applicationManager/dev/listApps' '{}'", 8000);
                Log.d(TAG, "List apps output: " + listResult);

                // Any one marker is enough; for example, install output without "SUCCESS" but a
                // listApps reply that contains the app id still counts as installed.
                boolean successInstalled = result.contains("SUCCESS") || result.contains("installed") || (listResult.contains("com.obsania.stream"));

                if (successInstalled) {
                    mainHandler.post(() -> callback.onProgress(95, "Iniciando uPlay na sua TV LG..."));
                    // Launch the app via Luna
                    String launchCommand = lunaSend + " -n 1 'luna://com.webos.applicationManager/launch' '{\"id\":\"com.obsania.stream\"}'";
                    String launchResult = executeCommand(session, launchCommand, 8000);
                    Log.d(TAG, "Launch output: " + launchResult);
                    
                    // The fallback always uses the plain luna-send path, and its output is
                    // ignored, so success is reported whichever way the launch goes.
                    if (launchResult.contains("\"returnValue\":false")) {
                        // Fallback launch
                        executeCommand(session, "/usr/bin/luna-send -n 1 -f 'luna://com.webos.applicationManager/launch' '{\"id\":\"com.obsania.stream\"}'", 5000);
                    }

                    session.disconnect();
                    mainHandler.post(() -> callback.onSuccess("🎉 uPlay instalado e iniciado com sucesso na sua Smart TV LG!"));
                } else {
                    // Prefers the install output, then the listApps output, then a fixed message
                    // when both are blank.
                    String errInfo = result.trim().isEmpty() ? listResult.trim() : result.trim();
                    if (errInfo.isEmpty()) errInfo = "A TV aceitou o arquivo mas não retornou confirmação de registro.";
                    throw new Exception("TV retornou: " + errInfo);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error installing on LG TV", e);
                // Exception messages, including the Portuguese ones built above, are shown to the
                // user unchanged.
                mainHandler.post(() -> callback.onError(e.getMessage() != null ? e.getMessage() : "Erro na instalação."));
            } finally {
                if (session != null) session.disconnect();
            }
        });
        executor.shutdown();
    }

    /**
     * Reads the whole body of GET /webos_rsa into memory; both connect and read time out after 6
     * seconds.
     */
    private static byte[] downloadKey(String ip) throws Exception {
        URL url = new URL("http://" + ip + ":" + KEY_PORT + "/webos_rsa");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        conn.setRequestMethod("GET");

        int code = conn.getResponseCode();
        if (code != 200) {
            throw new Exception("Código HTTP " + code + " ao baixar chave de segurança da TV.");
        }

        InputStream is = conn.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int bytesRead;
        // read returns -1 at end of stream, which ends the loop; it can return 0 only for an empty
        // buffer, which never happens here.
        while ((bytesRead = is.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);
        }
        is.close();
        return baos.toByteArray();
    }

    /**
     * Sends stdout and stderr into one buffer, then polls every 150 ms until the channel closes,
     * the timeout passes or a status marker appears. It returns whatever was collected and never
     * throws on timeout; the 10-second connect wait is not counted in timeoutMs.
     */
    private static String executeCommand(Session session, String command, int timeoutMs) throws Exception {
        ChannelExec exec = (ChannelExec) session.openChannel("exec");
        exec.setCommand(command);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        exec.setOutputStream(output);
        exec.setErrStream(output);
        exec.connect(10000);

        long start = System.currentTimeMillis();
        while (!exec.isClosed() && (System.currentTimeMillis() - start) < timeoutMs) {
            String currentOut = output.toString(StandardCharsets.UTF_8.name());
            // Subscribed commands never close on their own, so these markers are the only way they
            // finish before the timeout.
            if (currentOut.contains("\"status\":\"SUCCESS\"") || currentOut.contains("\"status\":\"FAILED\"") || currentOut.contains("\"returnValue\":false")) {
                // short pause before the final read
                Thread.sleep(400);
                break;
            }
            Thread.sleep(150);
        }
        exec.disconnect();
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Each call uses its own executors and found flag, so scans running at the same time do not
     * share state.
     */
    public static void scanSubnetForLgTv(ScanCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService scanner = Executors.newSingleThreadExecutor();

        scanner.execute(() -> {
            String subnet = getSubnetPrefix();
            if (subnet == null) {
                mainHandler.post(() -> callback.onScanComplete(false));
                return;
            }

            // With 254 hosts, 32 threads and a 350 ms connect timeout, the worst case is 8 rounds
            // of about 2.8 s, just inside the 3-second wait below.
            ExecutorService threadPool = Executors.newFixedThreadPool(32);
            AtomicBoolean found = new AtomicBoolean(false);

            for (int i = 1; i <= 254; i++) {
                final String host = subnet + i;
                threadPool.execute(() -> {
                    // Once a host has answered, probes still in the queue return without opening a
                    // socket.
                    if (found.get()) return;
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(host, KEY_PORT), 350);
                        // getAndSet lets only the first host that connects report, even when
                        // several connect at the same moment.
                        if (!found.getAndSet(true)) {
                            mainHandler.post(() -> {
                                callback.onTvFound(host);
                                callback.onScanComplete(true);
                            });
                        }
                    } catch (Exception ignored) {
                    }
                });
            }

            threadPool.shutdown();
            try {
                // Probes still running after 3 seconds are not cancelled; the getAndSet below
                // stops them from reporting.
                threadPool.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {}

            // Setting the flag here both detects "nothing found" and blocks late probes, so
            // onScanComplete runs exactly once per scan.
            if (!found.getAndSet(true)) {
                mainHandler.post(() -> callback.onScanComplete(false));
            }
        });
        scanner.shutdown();
    }

    private static String getSubnetPrefix() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback() || !networkInterface.isUp()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        String hostAddress = address.getHostAddress();
                        if (hostAddress.startsWith("192.168.") || hostAddress.startsWith("10.") || hostAddress.startsWith("172.")) {
                            return hostAddress.substring(0, hostAddress.lastIndexOf('.') + 1);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
