package com.zalvizo.whatsapp;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import chatserver.ChatServer;

/** The phone as a user has it: the chat server stand-in with Alice and Bob, and the MIDlet in MicroEmulator. */
class Phone {

    static final String ALICE = "447700900123", BOB = "447700900456";
    static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
    static final StringBuffer out = new StringBuffer();
    static ChatServer server;
    static WhatsAppMidlet app;
    static Display display;
    static ServerSocket hanging;

    /** A new phone: empty folders, the server with Alice and Bob, the MIDlet on the screen. */
    static void start() throws Exception {
        if (ROOT.exists()) {
            Files.walk(ROOT.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        for (String folder : new String[] { "photos", "music", "videos", "private" }) {
            new File(ROOT, folder).mkdirs();
        }
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                out.append((char) b);
            }
        }, true));
        Map<String, String> users = new LinkedHashMap<>();
        users.put(ALICE, "Alice");
        users.put(BOB, "Bob");
        server = new ChatServer(0, users);
        System.setProperty("http.proxyHost", "127.0.0.1"); // for part 002's host
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "com.zalvizo.whatsapp.WhatsAppMidlet" });
        app = (WhatsAppMidlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(app);
        waitFor("the first screen", () -> current() != null);
    }

    static String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * A server that is down: it drops each connection after a moment. (One that refuses at once
     * can fail before MicroEmulator has shown the progress screen, which then hides the alert.)
     */
    static String downUrl() throws Exception {
        ServerSocket down = new ServerSocket(0);
        Thread dropper = new Thread(() -> {
            while (true) {
                try (Socket connection = down.accept()) {
                    Thread.sleep(300);
                } catch (Exception ex) {
                    return;
                }
            }
        });
        dropper.setDaemon(true);
        dropper.start();
        return "http://127.0.0.1:" + down.getLocalPort();
    }

    /** A server that takes requests and never answers. */
    static String hangingUrl() throws Exception {
        hanging = new ServerSocket(0);
        return "http://127.0.0.1:" + hanging.getLocalPort();
    }

    /** A web server that answers every request with a page, not with the chat server's JSON. */
    static String pageUrl() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>It works</body></html>".getBytes());
            exchange.close();
        });
        page.start();
        return "http://127.0.0.1:" + page.getAddress().getPort();
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static void shows(Displayable screen) {
        waitFor(screen.getTitle(), () -> current() == screen);
    }

    /** What the alert on the screen says, as "title: text". */
    static String alert() {
        waitFor("an alert", () -> current() instanceof Alert);
        Alert alert = (Alert) current();
        return alert.getTitle() + ": " + alert.getString();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            assertTrue("waited for " + what + ", screen: " + (current() == null ? null : current().getTitle()), System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** A list being filled while the condition reads it counts as not yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (IndexOutOfBoundsException ex) {
            return false;
        }
    }

    /** Presses the soft key of the command with this label on the current screen. */
    static void press(String label) throws Exception {
        Displayable screen = current();
        for (Object command : (Vector<?>) call(screen, "getCommands")) {
            if (((Command) command).getLabel().equals(label)) {
                fire((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + screen.getTitle());
    }

    /**
     * Fires the command once MicroEmulator's event queue is empty, so that the screen the command
     * shows is not queued behind paints while a fast answer's alert, which MicroEmulator shows at
     * once, comes first and is then hidden by it.
     */
    static void fire(Command command, Displayable screen) throws Exception {
        Object events = field(display, Display.class, "eventDispatcher");
        waitFor("an idle screen", () -> field(events, events.getClass(), "head") == null);
        ((CommandListener) call(screen, "getCommandListener")).commandAction(command, screen);
    }

    /** Selects the row of the list on the screen. */
    static void select(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        fire(List.SELECT_COMMAND, list);
    }

    static String row(int index) {
        return ((List) current()).getString(index);
    }

    /** The text field with this label on the form on the screen. */
    static TextField textField(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    static void type(String label, String text) {
        textField(label).setString(text);
    }

    private static Object field(Object object, Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Object call(Displayable screen, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    /** A request to the chat server's API, as Bob's own client would send it; returns the body. */
    static String api(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url() + path).openConnection();
        http.setRequestMethod(method);
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", type);
            http.getOutputStream().write(body);
        }
        return new String(http.getInputStream().readAllBytes(), "ISO-8859-1");
    }

    static void bobSays(String text) throws Exception {
        api("POST", "/api/messages/", "application/json", ("{\"sender\":\"" + BOB + "@c.us\",\"receiver\":\"" + ALICE + "@c.us\",\"message\":\"" + text + "\"}").getBytes());
    }

    static void bobSends(String fileName, String type, byte[] data) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b\r\nContent-Disposition: form-data; name=\"sender\"\r\n\r\n" + BOB + "\r\n--b\r\nContent-Disposition: form-data; name=\"receiver\"\r\n\r\n" + ALICE
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"media\"; filename=\"" + fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes());
        body.write(data);
        body.write("\r\n--b--\r\n".getBytes());
        api("POST", "/api/upload/", "multipart/form-data; boundary=b", body.toByteArray());
    }

    /**
     * On Bob's messages, the server goes down: the messages and then the chats show the error,
     * whose line selects nothing. Once the server answers again, both lists come back.
     */
    static void failedFetchesSelectNothingAndEnd(Consumer<String> server, int messages) throws Exception {
        server.accept(downUrl());
        waitFor("the messages' error", () -> app.messagesList.size() == 1 && app.messagesList.getString(0).startsWith("Unexpected end of file"));
        select(0);
        shows(app.messagesList);
        press("Back");
        shows(app.chatsList);
        assertTrue(row(0).startsWith("Unexpected end of file"));
        select(0);
        shows(app.chatsList);

        server.accept(url());
        waitFor("Bob's chat again", () -> app.chatsList.getString(0).startsWith("[Bob]"));
        select(0);
        shows(app.messagesList);
        waitFor("the messages again", () -> app.messagesList.size() == messages);
    }

    /** Logs Alice in from the Setup form; returns what the alert said, once dismissed. */
    static String login(String server, String forceWifi) throws Exception {
        type("Mobile", ALICE);
        type("Server", server);
        type("Force WiFi for Blackberry (Y/N)", forceWifi);
        press("Next");
        String said = alert();
        press("OK");
        return said;
    }
}
