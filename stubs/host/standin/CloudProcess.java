/*
 * Launcher of the stand-in for the AWS cloud services (stubs/cloud, cloud.CloudServer), written for this
 * project's tests and start command. start() runs the stand-in once per JVM as a child process on
 * -Dcloud.port (classes, key store and mailbox under -Dcloud.dir, its output in cloud.log there) and stops it
 * when the JVM ends; the child also ends by itself when this JVM dies (its standard input closes).
 * mailbox() and lastCode(user) read the codes the real service would have e-mailed; log() reads cloud.log.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudProcess {
    /** Set once the child runs; a System property because Robolectric loads this class in several loaders. */
    private static final String STARTED = "cloud.process.started";
    private static final Pattern MAIL = Pattern.compile("^MAIL to (.*) user (.*): code (\\d+)");

    private CloudProcess() {
    }

    public static void start() {
        synchronized ("standin.CloudProcess.lock".intern()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            File dir = dir();
            int port = Integer.parseInt(System.getProperty("cloud.port", "18443"));
            if (accepts(port)) {
                throw new IllegalStateException("Port " + port + " is taken (another cloud stand-in?); "
                        + "choose another with -Dcloud.port=...");
            }
            List<String> cmd = new ArrayList<String>();
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-Dcloud.storepass=" + System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
            cmd.add("-Dcloud.userpools=" + System.getProperty("cloud.userpools", ""));
            cmd.add("-cp");
            cmd.add(new File(dir, "classes").getPath());
            cmd.add("cloud.CloudServer");
            cmd.add(String.valueOf(port));
            cmd.add(new File(dir, "keystore.p12").getPath());
            cmd.add(new File(dir, "mailbox.txt").getPath());
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File(dir, "cloud.log"));
            final Process process;
            try {
                process = pb.start();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the cloud stand-in: " + cmd, e);
            }
            // The hook keeps the process (and so its standard input, which must stay open) reachable.
            Runtime.getRuntime().addShutdownHook(new Thread("cloud-stand-in-stop") {
                @Override
                public void run() {
                    process.destroy();
                }
            });
            long deadline = System.currentTimeMillis() + 60000;
            while (!accepts(port)) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("The cloud stand-in ended with " + process.exitValue()
                            + "; see " + new File(dir, "cloud.log"));
                }
                if (System.currentTimeMillis() > deadline) {
                    process.destroy();
                    throw new IllegalStateException("The cloud stand-in did not open port " + port);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            System.setProperty(STARTED, String.valueOf(port));
        }
    }

    /** All the mail the stand-in has sent since it started, one line a message. */
    public static String mailbox() {
        return read("mailbox.txt");
    }

    /** What the stand-in has logged since it started. */
    public static String log() {
        return read("cloud.log");
    }

    private static String read(String name) {
        File f = new File(dir(), name);
        if (!f.exists()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest code mailed for the user, or null when none was. */
    public static String lastCode(String user) {
        String code = null;
        for (String line : mailbox().split("\n")) {
            Matcher m = MAIL.matcher(line);
            if (m.find() && m.group(2).equals(user)) {
                code = m.group(3);
            }
        }
        return code;
    }

    private static File dir() {
        String dir = System.getProperty("cloud.dir");
        if (dir == null) {
            throw new IllegalStateException("-Dcloud.dir is not set (the pom's surefire argLine sets it)");
        }
        return new File(dir);
    }

    private static boolean accepts(int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
